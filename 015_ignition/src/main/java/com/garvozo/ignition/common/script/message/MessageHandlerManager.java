/*
 * Holds one project's message handlers and runs incoming messages on the thread each handler asks
 * for. The constructor builds a MessageHandlerTask and an executor entry for each enabled key.
 * processRequest checks that scripting is on, looks the handler up by name, checks the sender's
 * roles and zones and the enabled flag, picks the executor and submits a runnable of the legacy or
 * extension-function kind. Runnables report back through reportExecution, whose latest report per
 * handler feeds getScriptExecutionReports and getScriptDiagnostics. shutdown stops the executors
 * and forgets all handlers, after which a request to any handler fails as not found.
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringTokenizer;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.python.core.PyDictionary;

public class MessageHandlerManager {

    /**
     * Guards reports, a plain HashMap written from the handler threads.
     */
    private final Object reportsLock = new Object();

    /**
     * One thread per executor, so a dedicated handler runs its messages one at a time in
     * submission order, and all shared handlers queue behind each other on the single shared
     * thread.
     */
    private static final int EXECUTOR_THREAD_COUNT = 1;

    /**
     * Keyed by MessageHandlerKey, whose equality is the name alone, so each handler keeps only its
     * most recent report.
     */
    private Map<MessageHandlerKey, ScriptExecutionReport> reports = new HashMap<>();

    private String projectName;

    private volatile ScheduledThreadPoolExecutor sharedExecutor;

    private IScriptsEnabled scriptsEnabled;

    private LoggerEx log;

    /**
     * Both maps are keyed by handler name; executorsMap holds the same shared executor under every
     * Shared handler's name.
     */
    private Map<String, MessageHandlerTask> handlersMap = new ConcurrentHashMap<>();
    private Map<String, ScheduledThreadPoolExecutor> executorsMap = new ConcurrentHashMap<>();

    /**
     * When true processRequest builds a MessageHandlerRunnable, otherwise an
     * ExtensionFunctionMessageHandlerRunnable.
     */
    private final boolean legacy;
    public MessageHandlerManager(String projectName, ScriptManager manager, IScriptsEnabled scriptsEnabled,
                                 Map<MessageHandlerKey, String> messageHandlerScripts, boolean legacy) {
        this.projectName = projectName;
        this.scriptsEnabled = scriptsEnabled;
        this.legacy = legacy;

        log = LogUtil.getLogger("Scripting.Messaging.MessageHandlerManager");
        log.setIdentObject(new Object() {
            public String projectName = MessageHandlerManager.this.projectName;
        });

        for(Map.Entry<MessageHandlerKey, String> entry : messageHandlerScripts.entrySet()) {
            MessageHandlerKey key = entry.getKey();
            // Disabled keys get neither a task nor an executor, so messages sent to them fail with
            // "could not be found" rather than "is disabled".
            if (key.isEnabled()) {
                String scriptCode = entry.getValue();
                createExecutor(key);
                MessageHandlerTask handlerTask = new MessageHandlerTask(
                        this,
                        projectName,
                        key,
                        manager,
                        scriptsEnabled,
                        scriptCode);
                handlersMap.put(key.getName(), handlerTask);
            }
        }
        log.debug("Successfully initialized message handlers");
    }

    private void createExecutor(MessageHandlerKey key) {
        // Only Dedicated and Shared keys get an executor. EDT handlers go through Swing instead,
        // and any other thread type has no entry, so its requests fail with "No executor found".
        if (MessageHandlerKey.THREAD_DEDICATED.equals(key.getThreadType())) {
            ScheduledThreadPoolExecutor dedicatedExecutor = new ScheduledThreadPoolExecutor(EXECUTOR_THREAD_COUNT);
            dedicatedExecutor.setThreadFactory(createThreadFactory(key.getName()));
            executorsMap.put(key.getName(), dedicatedExecutor);
        } else if (MessageHandlerKey.THREAD_SHARED.equals(key.getThreadType())) {
            // Created by the first Shared key and reused for every later one.
            if (sharedExecutor == null) {
                sharedExecutor = new ScheduledThreadPoolExecutor(EXECUTOR_THREAD_COUNT);
                sharedExecutor.setThreadFactory(createThreadFactory("sharedThread"));
            }
            executorsMap.put(key.getName(), sharedExecutor);
        }
    }

    private ThreadFactory createThreadFactory(String threadName) {
        // Thread names take the form scope prefix, "messagehandler", project name and the handler
        // name (or "sharedThread"), joined by hyphens.
        return TPC.newThreadFactory(String.format("%s-messagehandler-%s-%s", ApplicationScope.getScopePrefix(), projectName, threadName), "Scripts");
    }

    /************ PUBLIC METHODS **************/

    /**
     * Queue up a new execution
     */
    public void processMessage(String handlerName, PyDictionary messagePayload) throws MessageHandlerException {
        // Sends no result handler and no filter params, so the permission check sees empty role
        // and zone lists.
        processRequest(handlerName, messagePayload, null, null);
    }

    public void processMessage(String handlerName, PyDictionary messagePayload, Properties filterParams) throws MessageHandlerException {
        processRequest(handlerName, messagePayload, null, filterParams);
    }

    /**
     * Queue up a new execution whose result is passed to the given result handler.
     *
     * @param handlerName    name of the message handler to include in the message
     * @param messagePayload key-value pairs from the sending client
     * @param resultHandlers storage of data returned from the message handler
     * @throws MessageHandlerException thrown when the message handler can not be found, is disabled, the user lacks
     *                                 the required permissions, or no executor exists for it
     */
    public void processRequest(String handlerName, PyDictionary messagePayload, MessageResultHandler resultHandlers)
        throws MessageHandlerException {
        processRequest(handlerName, messagePayload, resultHandlers, null);
    }

    public void processRequest(@NonNull String handlerName,
                               @NonNull PyDictionary messagePayload,
                               @Nullable MessageResultHandler resultHandler,
                               @Nullable Properties filterParams) throws MessageHandlerException {
        // With scripting disabled the message is dropped with only a debug log, and no exception
        // reaches the caller.
        if (scriptsEnabled.isScriptsEnabled()) {
            if (handlerName == null) {
                throw new MessageHandlerException("The message handler name was empty!");
            }
            MessageHandlerTask handlerTask = handlersMap.get(handlerName);
            if (handlerTask == null) {
                throw new  MessageHandlerException(
                        String.format("The message handler \"%s\" could not be found! " +
                                "Check your event script message handlers.", handlerName));
            }

            // verify security
            String rolesString = null;
            String zonesString = null;

            if (filterParams != null) {
                // Roles and zones arrive as comma-separated strings in the filter properties; for
                // example "Admin,Operator" becomes the list [Admin, Operator], and missing or
                // blank values leave empty lists.
                rolesString = filterParams.getProperty(MessageDispatchManager.SECURITY_USER_ROLES);
                zonesString = filterParams.getProperty(MessageDispatchManager.SECURITY_USER_ZONES);
            }

            List<String> rolesList = new LinkedList<>();
            List<String> zonesList = new LinkedList<>();

            if (StringUtils.isNotBlank(rolesString)){
                StringTokenizer tokenizer = new StringTokenizer(rolesString, ",");
               rolesList = tokenizer.getTokenList();
            }

            if (StringUtils.isNotBlank(zonesString)){
                StringTokenizer tokenizer = new StringTokenizer(zonesString, ",");
                zonesList = tokenizer.getTokenList();
            }

            // Permissions are checked before the enabled flag; a key with no permission list
            // passes any sender, even one with no roles or zones.
            if (!handlerTask.getMessageHandlerKey().hasPermissions(rolesList, zonesList)){
                throw new MessageHandlerException("User does not have required permissions.");
            }

            // handlersMap only holds keys that were enabled at construction, but the key object
            // can be changed later, so this catches a handler disabled since then.
            if (!handlerTask.getMessageHandlerKey().isEnabled()) {
                throw new MessageHandlerException(
                        String.format("The message handler \"%s\" is disabled!", handlerName));
            }

            Executor executor;

            if (MessageHandlerKey.THREAD_EDT.equals(handlerTask.getMessageHandlerKey().getThreadType())) {
                executor = SwingUtilities::invokeLater;
            } else {
                executor = executorsMap.get(handlerName);
                if (executor == null) {
                    throw new  MessageHandlerException(
                            String.format("No executor found for handler \"%s\"!", handlerName));
                }
            }

            Runnable runnable;
            if (legacy){
                 runnable = new MessageHandlerRunnable(handlerTask, messagePayload, resultHandler);
            }else{
                 runnable = new ExtensionFunctionMessageHandlerRunnable(handlerTask, messagePayload, resultHandler);
            }
            // Execution is asynchronous: this returns once the runnable is queued, and results or
            // errors reach resultHandler later from the runnable.
            executor.execute(runnable);
        } else {
            log.debug("Message handlers cannot receive messages in the Designer or if the user is not logged into a client");
        }
    }

    public void shutdown() {
        log.debug("Stopping message handlers");
        Collection<ScheduledThreadPoolExecutor> allExecutors = executorsMap.values();
        for (ScheduledThreadPoolExecutor executor : allExecutors) {
            // shutdownNow attempts to interrupt running scripts and discards queued messages, and
            // purge removes cancelled tasks. The shared executor is visited once for each Shared
            // handler.
            executor.shutdownNow();
            executor.purge();
        }
        executorsMap.clear();
        // Reports are kept, so getScriptExecutionReports still returns past runs after shutdown,
        // while getScriptDiagnostics returns an empty list.
        sharedExecutor = null;
        handlersMap.clear();
    }

    public void reportExecution(MessageHandlerKey key, ScriptExecutionReport report) {
        synchronized (reportsLock) {
            // A later report for the same handler name replaces the earlier one.
            reports.put(key, report);
        }
    }

    public List<ScriptExecutionReport> getScriptExecutionReports() {
        List<ScriptExecutionReport> reportList;
        synchronized (reportsLock) {
            // Copies the values under the lock, so callers get a snapshot that later reports do
            // not change.
            reportList = new ArrayList<>(reports.values());
        }
        return reportList;
    }

    public List<ProjectScriptDiagnostic> getScriptDiagnostics() {
        List<ProjectScriptDiagnostic> diagnostics = Lists.newArrayList();

        for (Map.Entry<String, MessageHandlerTask> handlers : handlersMap.entrySet()) {
            MessageHandlerKey key = handlers.getValue().getMessageHandlerKey();
            // Reports are matched by key name; a handler that never ran has no entry and gets a
            // null report.
            ProjectScriptDiagnostic d = new ProjectScriptDiagnostic(
                    ProjectScriptDiagnostic.DiagnosticType.MESSAGE_HANDLER,
                    handlers.getKey(),
                    projectName,
                    key.isEnabled(),
                    reports.get(key));
            // The thread type is added as an extra property on top of the constructor's fields.
            d.put("threadType", key.getThreadType());
            diagnostics.add(d);
        }
        return diagnostics;
    }
}
