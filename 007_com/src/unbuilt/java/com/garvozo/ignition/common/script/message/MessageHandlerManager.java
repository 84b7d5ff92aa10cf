/*
 * Holds one task per message handler of a project and runs incoming messages on the thread each
 * handler's key asks for. The constructor builds, for every key, an executor entry and a
 * MessageHandlerTask, both indexed by handler name. processRequest validates a call against those
 * maps and the key, then hands a MessageHandlerRunnable to Swing's event thread or to the
 * handler's executor. The latest report per key, recorded through reportExecution, feeds the
 * report and diagnostic getters. shutdown stops every executor and empties both maps.
 */
package com.garvozo.ignition.common.script.message;

import com.google.common.collect.Lists;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.script.IScriptsEnabled;
import com.garvozo.ignition.common.script.ProjectScriptDiagnostic;
import com.garvozo.ignition.common.script.ScriptExecutionReport;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.annotations.GuardedBy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrTokenizer;
import org.python.core.PyDictionary;

/**
 * <p>
 * The MessageHandlerManager class is responsible for queuing and processing messages on a per-project basis for both
 * the client and gateway contexts.
 */
public class MessageHandlerManager {

    /**
     * Guards the reports map, which is written through reportExecution and read by the getters.
     */
    private final Object reportsLock = new Object();

    /**
     * Every executor created here, dedicated or shared, has a single thread, so each executor runs
     * its handlers' messages one at a time.
     */
    private static final int EXECUTOR_THREAD_COUNT = 1;

    @GuardedBy("reportsLock")
    private Map<MessageHandlerKey, ScriptExecutionReport> reports = new HashMap<MessageHandlerKey, ScriptExecutionReport>();
    private String projectName;
    private volatile ScheduledThreadPoolExecutor sharedExecutor;
    private IScriptsEnabled scriptsEnabled;
    private LoggerEx log;

    //list of track message handlers
    private Map<String, MessageHandlerTask> handlersMap = new ConcurrentHashMap<String, MessageHandlerTask>();
    //list of executors that a message handler is assigned to
    private Map<String, ScheduledThreadPoolExecutor> executorsMap =
            new ConcurrentHashMap<String, ScheduledThreadPoolExecutor>();

    public MessageHandlerManager(String projectName, ScriptManager manager, IScriptsEnabled scriptsEnabled,
            Map<MessageHandlerKey, String> messageHandlerScripts) {

        this.projectName = projectName;
        this.scriptsEnabled = scriptsEnabled;
        this.log = LogUtil.getLogger("Scripting.Messaging.MessageHandlerManager");
        log.setIdentObject(new Object() {
            public String projectName = MessageHandlerManager.this.projectName;
        });

        //initialize a new messaging executor
        for (Map.Entry<MessageHandlerKey, String> entry : messageHandlerScripts.entrySet()) {
            MessageHandlerKey key = entry.getKey();
            String scriptCode = entry.getValue();
            createExecutor(key);

            MessageHandlerTask handlerTask =
                    new MessageHandlerTask(this, projectName, key, manager, scriptsEnabled, scriptCode);
            handlersMap.put(key.getName(), handlerTask);
        }

        log.debug("Successfully initialized message handlers");
    }

    /**
     * Only Dedicated and Shared keys get an executor entry. EDT keys are run via SwingUtilities in
     * processRequest instead, and a key with any other thread type gets neither, so its messages
     * fail with the no-executor error.
     */
    private void createExecutor(MessageHandlerKey key) {
        //create executor based off type
        if (MessageHandlerKey.THREAD_DEDICATED.equals(key.getThreadType())) {
            //create a new executor for this particular message handler
            ScheduledThreadPoolExecutor dedicatedExecutor = new ScheduledThreadPoolExecutor(EXECUTOR_THREAD_COUNT);
            dedicatedExecutor.setThreadFactory(createThreadFactory(key.getName()));
            executorsMap.put(key.getName(), dedicatedExecutor);
        } else if (MessageHandlerKey.THREAD_SHARED.equals(key.getThreadType())) {
            // The shared executor is created by the first Shared key and reused by all later ones,
            // so shared handlers queue behind each other on one thread.
            if (sharedExecutor == null) {
                sharedExecutor = new ScheduledThreadPoolExecutor(EXECUTOR_THREAD_COUNT);
                sharedExecutor.setThreadFactory(createThreadFactory("sharedThread"));
            }
            executorsMap.put(key.getName(), sharedExecutor);
        }
    }

    private ThreadFactory createThreadFactory(String threadName) {
        // For project P and handler h the thread name is the scope prefix followed by
        // -messagehandler-P-h; shared threads end in sharedThread.
        return TPC.newThreadFactory(String.format("%s-messagehandler-%s-%s", ApplicationScope.getScopePrefix(),
                projectName, threadName), "Scripts");
    }

    /**
     * Passing a null result handler makes this fire-and-forget: the runnable skips the result
     * callback.
     */
    public void processMessage(String handlerName, PyDictionary messagePayload)
            throws MessageHandlerException {
        processRequest(handlerName, messagePayload, null, null);
    }

    public void processMessage(String handlerName, PyDictionary messagePayload, Properties filterParams)
            throws MessageHandlerException {
        processRequest(handlerName, messagePayload, null, filterParams);
    }

    public void processRequest(String handlerName, PyDictionary messagePayload, MessageResultHandler resultHandlers)
            throws MessageHandlerException {
        processRequest(handlerName, messagePayload, resultHandlers, null);
    }

    public void processRequest(@Nonnull String handlerName, @Nonnull PyDictionary messagePayload,
            @Nullable MessageResultHandler resultHandler, @Nullable Properties filterParams)
            throws MessageHandlerException {
        // When scripts are disabled the call returns quietly after a debug log, without throwing
        // and without queuing anything.
        if (scriptsEnabled.isScriptsEnabled()) {
            if (handlerName == null) {
                throw new MessageHandlerException("The message handler name was empty!");
            }

            MessageHandlerTask handlerTask = handlersMap.get(handlerName);

            if (handlerTask == null) {
                throw new MessageHandlerException(String.format(
                        "The message handler \"%s\" could not be found! "
                                + "Check your event script message handlers.",
                        handlerName));
            }

            // Roles and zones come from the comma-separated filter properties. Missing or blank
            // values leave empty lists rather than null, so hasPermissions always receives
            // collections; for example "admin,ops" becomes [admin, ops].
            String rolesString = null;
            String zonesString = null;
            if (filterParams != null) {
                rolesString = filterParams.getProperty(MessageDispatchManager.SECURITY_USER_ROLES);
                zonesString = filterParams.getProperty(MessageDispatchManager.SECURITY_USER_ZONES);
            }

            List<String> rolesList = new LinkedList<String>();
            List<String> zonesList = new LinkedList<String>();

            if (StringUtils.isNotBlank(rolesString)) {
                StrTokenizer tokenizer = new StrTokenizer(rolesString, ",");
                rolesList = tokenizer.getTokenList();
            }

            if (StringUtils.isNotBlank(zonesString)) {
                StrTokenizer tokenizer = new StrTokenizer(zonesString, ",");
                zonesList = tokenizer.getTokenList();
            }

            // check the zone/role permissions of the message handler
            if (!handlerTask.getMessageHandlerKey().hasPermissions(rolesList, zonesList)) {
                throw new MessageHandlerException("User does not have required permissions.");
            }

            if (!handlerTask.getMessageHandlerKey().isEnabled()) {
                throw new MessageHandlerException(
                        String.format("The message handler \"%s\" is disabled!", handlerName));
            }

            // EDT handlers bypass the executor map and are queued on the Swing event dispatch
            // thread.
            if (MessageHandlerKey.THREAD_EDT.equals(handlerTask.getMessageHandlerKey().getThreadType())) {
                MessageHandlerRunnable runnable = new MessageHandlerRunnable(handlerTask, messagePayload, resultHandler);
                // if thread type is EDT, run this code on the EDT
                SwingUtilities.invokeLater(runnable);
            } else {
                ScheduledThreadPoolExecutor executor = executorsMap.get(handlerName);

                // Reached by a non-EDT handler whose thread type matched neither Dedicated nor
                // Shared in createExecutor.
                if (executor == null) {
                    //error out if cannot be found
                    throw new MessageHandlerException(
                            String.format("No executor found for handler \"%s\"!", handlerName));
                }

                MessageHandlerRunnable runnable = new MessageHandlerRunnable(handlerTask, messagePayload, resultHandler);
                // Failures inside the script surface in the runnable, not as exceptions from this
                // method; only the checks above throw.
                executor.submit(runnable);
            }
        } else {
            log.debug(
                    "Message handlers cannot receive messages in the Designer or if the user is not logged into a client");
        }
    }

    /**
     * Shutdown the message handler executors
     */
    public void shutdown() {
        log.debug("Stopping message handlers");
        // The shared executor can appear under several names; repeated shutdownNow calls on it are
        // harmless.
        Collection<ScheduledThreadPoolExecutor> allExecutors = executorsMap.values();
        for (ScheduledThreadPoolExecutor executor : allExecutors) {
            // shutdownNow interrupts running handlers and discards queued messages rather than
            // waiting for them.
            executor.shutdownNow();
            executor.purge();
        }

        // Once handlersMap is cleared, later processRequest calls fail with the handler-not-found
        // error.
        executorsMap.clear();
        sharedExecutor = null;
        handlersMap.clear();
    }

    /**
     * Reports on a message handler's execution.
     * 
     * @param key
     *            the key of the message handler that was run
     * @param report
     *            the execution report
     */
    public void reportExecution(MessageHandlerKey key, ScriptExecutionReport report) {
        synchronized (reportsLock) {
            // MessageHandlerKey equality is by name, so each handler keeps only its most recent
            // report.
            reports.put(key, report);
        }
    }

    public List<ScriptExecutionReport> getScriptExecutionReports() {
        List<ScriptExecutionReport> l;

        synchronized (reportsLock) {
            // Returns a copy made under the lock so callers can iterate without holding it.
            l = new ArrayList<ScriptExecutionReport>(reports.values());
        }

        return l;
    }

    public List<ProjectScriptDiagnostic> getScriptDiagnostics() {
        List<ProjectScriptDiagnostic> diagnostics = Lists.newArrayList();

        for (Map.Entry<String, MessageHandlerTask> handlers : handlersMap.entrySet()) {
            MessageHandlerKey key = handlers.getValue().getMessageHandlerKey();
            // The report is null for a handler that has not run since this manager was built.
            ProjectScriptDiagnostic d = new ProjectScriptDiagnostic(
                    ProjectScriptDiagnostic.DiagnosticType.MESSAGE_HANDLER, handlers.getKey(), projectName,
                    key.isEnabled(), reports.get(key));

            d.put("threadType", key.getThreadType());

            diagnostics.add(d);
        }

        return diagnostics;
    }


}
