/*
 * Designer-side implementation of the script system functions: project name, audit logging and
 * queries, asynchronous invocation, translation, session info, version and script messaging.
 * initialize must run first, because it sets the context and script manager and creates the
 * SendRequestManager that every sendRequest goes through. That manager receives push notifications
 * and is run every OP_TIMEOUT_CHECKRATE milliseconds by the execution manager; shutdown removes
 * both registrations. A request is stored in opMap under a random UUID, dispatched to the gateway,
 * and finished by the gateway reply, a matching push result or a timeout. Finishing its future
 * removes it from opMap.
 */
package com.garvozo.ignition.client.script;

import com.garvozo.ignition.client.gateway_interface.FilteredPushNotificationListener;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.client.model.AbstractClientContext;
import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.client.model.ClientLocalizationManager;
import com.garvozo.ignition.client.rpc.PlatformRpcInstances;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.PyUtilities;
import com.garvozo.ignition.common.audit.AuditUtil;
import com.garvozo.ignition.common.gateway.messages.PushNotification;
import com.garvozo.ignition.common.i18n.LocaleUtils;
import com.garvozo.ignition.common.i18n.translation.TranslationPackageDiff;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.rpc.impl.SwingRpc;
import com.garvozo.ignition.common.script.PyArgParser;
import com.garvozo.ignition.common.script.ScriptContext;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.rpc.ScriptMessageEncoding;
import com.garvozo.ignition.common.script.rpc.ScriptMessagingRpc;
import com.garvozo.ignition.common.script.builtin.DatasetUtilities;
import com.garvozo.ignition.common.script.builtin.KeywordArgs;
import com.garvozo.ignition.common.script.builtin.PyArgumentMap;
import com.garvozo.ignition.common.script.builtin.SendRequestResult;
import com.garvozo.ignition.common.script.builtin.SystemUtilities;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.ScriptFunction;
import com.garvozo.ignition.common.util.DatasetBuilder;

import java.awt.EventQueue;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyNone;
import org.python.core.PyObject;

/**
 * Designer-specific implementation of the SystemUtilities base class.
 */
public class DesignerSystemUtilities extends SystemUtilities
{
    static
    {
        // Registers this class's resource bundle under its simple name, which is the prefix of the
        // i18n keys used in the error dialogs below.
        BundleUtil.get().addBundle(DesignerSystemUtilities.class.getSimpleName(),
                                   DesignerSystemUtilities.class.getClassLoader(),
                                   DesignerSystemUtilities.class.getName().replace('.', '/'));
    }

    /**
     * The 'heartbeat' interval for checking on sendRequest calls.
     */
    private static final int OP_TIMEOUT_CHECKRATE = 5000;

    /**
     * Supplies a process-wide, increasing id for each ClientRequest, used to match log lines for
     * one request.
     */
    private static final AtomicLong MSGID_GENERATOR = new AtomicLong();

    /**
     * These three fields are null until initialize runs; methods that use them before then fail.
     */
    private SendRequestManager srMgr;
    private ScriptManager scriptManager;
    private ClientContext context;


    @NoHint
    public void initialize(ClientContext context)
    {
        this.context = context;
        // The script manager is cached here because asynchronous invocation reads it from the
        // worker thread.
        this.scriptManager = context.getScriptManager();
        srMgr = new SendRequestManager();
        // The manager is registered as a push listener before the timeout daemon starts, so
        // results for new requests can be routed as soon as requests exist.
        GatewayConnectionManager.getInstance().addPushNotificationListener(srMgr);
        // The execution manager calls srMgr.run every 5000 ms, and that call performs the timeout
        // check.
        context.getExecutionManager().register("DesignerSystemUtilities", "TimeoutDaemon", srMgr,
                                               OP_TIMEOUT_CHECKRATE);
    }

    @NoHint
    public void shutdown()
    {
        GatewayConnectionManager.getInstance().removePushNotificationListener(srMgr);
        // The owner and task names must match those used in initialize, or the daemon keeps
        // running.
        context.getExecutionManager().unRegister("DesignerSystemUtilities", "TimeoutDaemon");
    }

    @ScriptFunction(docBundlePrefix = "DesignerSystemUtilities")
    public String getProjectName()
    {
        // Reads the project from the context on each call, so the current project name is
        // returned.
        return context.getProject().getName();
    }

    @ScriptFunction(docBundlePrefix = "DesignerSystemUtilities")
    @KeywordArgs(names = {"auditProfileName", "startDate", "endDate", "actorFilter", "actionFilter", "targetFilter",
            "valueFilter", "systemFilter", "contextFilter"},
            types = {String.class, Date.class, Date.class, String.class, String.class, String.class, String.class,
                    String.class, Integer.class})
    public Dataset queryAuditLog(PyObject[] values, String[] keywords)
    {
        // Arguments can be given by position or by keyword; any argument not supplied reads as
        // null, except where a default is set below.
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(values, keywords, DesignerSystemUtilities.class, "queryAuditLog");
        // An absent profile name becomes the empty string rather than null.
        String auditProfileName = args.getStringArg("auditProfileName", "");

        Date startTime = args.getDateArg("startDate");
        if (startTime == null)
        {
            //Default start time of 8 hours ago
            Calendar cal = Calendar.getInstance();
            // Example: a call at 14:00 with no startDate queries from 06:00 the same day. A
            // missing endDate is passed to the gateway as null.
            cal.add(Calendar.HOUR_OF_DAY, -8);
            startTime = cal.getTime();
        }
        Date endTime = args.getDateArg("endDate");

        try
        {
            // The raw gateway reply is turned into a Dataset using the client's default locale.
            return AuditUtil.toDataset(GatewayConnectionManager.getInstance().getGatewayInterface()
                            .invoke("QueryAuditLog", auditProfileName, startTime, endTime,
                                       args.getStringArg("actorFilter"), args.getStringArg("actionFilter"),
                                       args.getStringArg("targetFilter"), args.getStringArg("valueFilter"),
                                       args.getStringArg("systemFilter"), args.getIntArg("contextFilter")), Locale.getDefault());
        }
        catch (GatewayException e)
        {
            // Gateway failures reach the script as a Python-wrapped Java error rather than a
            // checked exception.
            throw Py.JavaError(e);
        }
    }

    protected synchronized Thread _invokeAsyncImpl(@ScriptArg("function") PyObject fun, PyObject[] args,
                                                   String[] keywords, @Nullable String userDescription)
    {
        // A description passed in replaces the caller's own.
        final String description = userDescription != null ? userDescription : ScriptContext.description();

        Runnable runner = () -> {
            try
            {
                ScriptContext.setDescription(description);
                // Keyword arguments are passed through with the positional ones, so the function
                // is called exactly as the script called invokeAsynchronous.
                scriptManager.runFunction(fun, args, keywords);
            }
            catch (final Exception e)
            {
                // Errors are not thrown back to the caller, which has already returned; they
                // appear as a dialog queued on the Swing event thread.
                EventQueue.invokeLater(() -> {
                    ErrorUtil.showError(BundleUtil.i18n("DesignerSystemUtilities.Error.InvokeAsynch"), e);
                });
            }
            finally
            {
                // Clearing in finally keeps the script context from outliving the call, whether
                // the function succeeds or fails.
                ScriptContext.clear();
            }
        };

        Thread t = new Thread(runner);
        // The thread is started before it is returned, so the caller gets a thread that is already
        // running.
        t.start();

        return t;
    }

    @Nullable
    protected String translateImpl(@Nonnull String term, @Nullable String locale, boolean strict)
    {
        Locale actualLocale;
        if (locale == null)
        {
            // A null locale means the designer's current locale, while a string that does not
            // parse raises a Python ValueError naming it.
            actualLocale = context.getLocalizationManager().getCurrentLocale();
        }
        else
        {
            actualLocale = LocaleUtils.parseLocale(locale)
                                      .orElseThrow(() ->
                                                           Py.ValueError(String.format("'%s' is not a valid locale definition", locale)));
        }

        ClientLocalizationManager mgr = context.getLocalizationManager();

        // strict selects getStrict instead of get on the localization manager; the result may be
        // null, as the return annotation allows.
        return strict ?
                mgr.getStrict(actualLocale, term) :
                mgr.get(actualLocale, term);
    }

    protected void modifyTranslationImpl(@Nonnull final String term, @Nonnull final String translation,
                                         @Nullable final String locale)
    {

        Locale actualLocale;
        // Unlike translateImpl, this also treats empty or whitespace-only strings as the current
        // locale, not only null.
        if (StringUtils.isBlank(locale))
        {
            actualLocale = context.getLocalizationManager().getCurrentLocale();
        }
        else
        {
            actualLocale = LocaleUtils.parseLocale(locale)
                                      .orElseThrow(() ->
                                                           Py.ValueError(String.format("'%s' is not a valid locale definition", locale)));
        }

        TranslationPackageDiff diff = new TranslationPackageDiff();
        // The single term is wrapped in a diff so it can be sent through the localization RPC's
        // storeDiff call.
        diff.addTranslation(term, actualLocale, translation);

        try
        {
            PlatformRpcInstances.LOCALIZATION_RPC.storeDiff(diff);
        }
        catch (Exception e)
        {
            // A save failure is shown in a dialog on the event thread and not rethrown, so the
            // script carries on as if the call succeeded.
            EventQueue.invokeLater(() -> ErrorUtil.showError(BundleUtil.i18n("DesignerSystemUtilities.Error.Save.Translation"), e));
        }
    }

    @NoHint
    public DatasetUtilities.PyDataSet _getSessionInfo(String unameFilter, String projectFilter)
    {
        try
        {
            // Both filters are passed to the gateway unchanged; any filtering happens there.
            List<SwingRpc.SwingSessionInfo> sessions = GatewayConnectionManager.getInstance().getGatewayInterface().
                    invoke("GetSessionInfo.getSessionInfo", unameFilter, projectFilter);
            DatasetBuilder builder = DatasetBuilder.newBuilder()
                .colNames("username", "project", "address", "isDesigner", "clientId", "creationTime")
                .colTypes(String.class, String.class, String.class, Boolean.class, String.class, Date.class);
            // creationTime is a long passed to new Date, so it is read as epoch milliseconds. An
            // empty session list gives a dataset with the six columns and no rows.
            sessions.forEach(s -> builder.addRow(s.username(), s.project(), s.address(), s.isDesigner(), s.clientId(),
                new Date(s.creationTime())));
            return DatasetUtilities.toPyDataSet(builder.build());
        }
        catch (Exception ex)
        {
            throw Py.JavaError(ex);
        }
    }


    @NoHint
    public List<String> sendMessageInternal(String project, String messageHandler, PyDictionary payload,
                                            Properties filterParams)
            throws Exception
    {
        GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();
        // The gateway's list is returned unchanged; its contents come from the gateway's dispatch.
        return (List<String>) gi.invoke("ScriptMessaging.dispatchMessage", project, messageHandler, payload,
                filterParams);
    }

    protected CompletableFuture<Object> sendRequestInternal(String project, String messageHandler, PyDictionary payload,
                                                            Properties params)
    {
        // Always dispatched asynchronously: the result comes back as a push notification, and
        // sendRequest blocks on the future while sendRequestAsync does not.
        return srMgr.invokeRequest(project, messageHandler, payload, params, true);
    }

    protected Version getVersionInternal() throws Exception
    {
        GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();
        // The version is asked of the gateway on each call, not cached here.
        return gi.getGatewayVersion();
    }

    @KeywordArgs(names = {"action", "actionTarget", "actionValue", "auditProfile", "actor", "actorHost",
            "originatingSystem", "eventTimestamp", "originatingContext", "statusCode"},
                 types = {String.class, String.class, String.class, String.class, String.class, String.class,
                         List.class, Date.class, Integer.class, Integer.class})
    @ScriptFunction(docBundlePrefix = "DesignerSystemUtilities")
    public void audit(PyObject[] args, String[] keywords)
    {
        PyArgParser parsedArgs = PyArgParser.parseArgs(args, keywords, DesignerSystemUtilities.class, "audit");

        // An explicit auditProfile keyword wins. Otherwise the project's global audit profile is
        // used, and if neither exists a ValueError is raised further down.
        Optional<String> profile = parsedArgs.getString("auditProfile")
                .or(() -> Optional.ofNullable(((AbstractClientContext) context).getGlobalProps().getAuditProfileName()));
        if (profile.isPresent())
        {
            String action = parsedArgs.getString("action").orElse(null);
            String actionTarget = parsedArgs.getString("actionTarget").orElse(null);
            String actionValue = parsedArgs.getString("actionValue").orElse(null);
            String actor = parsedArgs.getString("actor").orElse(null);
            String actorHost = parsedArgs.getString("actorHost").orElse(null);
            Date eventTimestamp = parsedArgs.getDate("eventTimestamp").orElse(null);
            // Example: "sys" is kept as a string, and ["site","A","line","3"] becomes a
            // four-string list. ["a","b","c"] raises a ValueError for its odd length, None raises
            // a ValueError, and a number raises a TypeError. An absent argument gives null.
            Serializable originatingSystem = parsedArgs.getPyObject("originatingSystem").map(pyObject -> {
                if (pyObject instanceof PyNone)
                    throw Py.ValueError("audit(): argument 'originatingSystem' cannot be None");
                if (PyUtilities.isString(pyObject))
                    return pyObject.asString();
                if (PyUtilities.isSequence(pyObject))
                {
                    ArrayList<String> qualifiers = PyUtilities.stream(pyObject).map(PyObject::asString).collect(Collectors.toCollection(ArrayList::new));
                    if (qualifiers.size() % 2 != 0)
                        throw Py.ValueError(String.format("audit(): Argument 'originatingSystem' requires an even-length list of strings' - supplied list had %s elements", qualifiers.size()));
                    return qualifiers;
                }
                else
                {
                    throw Py.TypeError(String.format("audit(): Argument 'originatingSystem' expected a string or a list of strings, got %s", pyObject.getType()));
                }
            }).orElse(null);
            // A missing context defaults to the global application scope, and a missing statusCode
            // defaults to 0.
            int originatingContext = parsedArgs.getInteger("originatingContext").orElse(ApplicationScope.getGlobalScope());
            int statusCode = parsedArgs.getInteger("statusCode").orElse(0);

            try
            {
                // The argument order here must match what the "Audit" gateway function expects:
                // profile, timestamp, actor, host, action, target, value, status, context, system.
                GatewayConnectionManager.getInstance().getGatewayInterface().invoke("Audit",
                        profile.get(), eventTimestamp, actor, actorHost, action, actionTarget, actionValue, statusCode,
                        originatingContext, originatingSystem);
            }
            catch (GatewayException e)
            {
                throw Py.JavaError(e);
            }
        }
        else
        {
            throw Py.ValueError("No audit profile specified or found for the project");
        }

    }

    /**
     * Manages sendRequest operations on the client: invokes them against the gateway, routes
     * their push-notification results back to the pending requests and checks for timeouts.
     */
    protected class SendRequestManager extends FilteredPushNotificationListener implements Runnable
    {
        /**
         * Outstanding operation IDs mapped to their pending ClientRequest instances. Entries are
         * added by invokeRequest and removed through operationFinished.
         */
        final Map<UUID, ClientRequest> opMap = Collections.synchronizedMap(new HashMap<UUID, ClientRequest>());


        public SendRequestManager()
        {
            // The two strings set the superclass filter for which push notifications reach
            // receive; results of sendRequest arrive through it.
            super("", "send-req-result");
        }

        /**
         * Called on each 'heartbeat' of the execution manager; checks the remaining
         * operations for exceeded timeouts.
         */
        @Override
        public void run()
        {
            // Locked on the map so the check doesn't conflict with receive()
            synchronized(opMap)
            {
                if (opMap.size() > 0)
                {
                    // The keys are copied first because a timeout completes the future, and
                    // completion removes its entry from opMap. Iterating the live key set while
                    // that happens would fail. The map's lock is re-entrant, so the removal runs
                    // on this thread while the block holds the lock.
                    Collection<UUID> ids = new ArrayList<UUID>(opMap.keySet());
                    for (UUID id : ids)
                        opMap.get(id).checkTimeout();
                }
            }
        }

        @Override
        protected boolean dispatchOnEDT()
        {
            // Returning false keeps receive off the Swing event thread, so completing a request's
            // future never waits on the GUI.
            return false;
        }

        public CompletableFuture<Object> invokeRequest(String project, String messageHandler, PyDictionary payload, Properties params, boolean async)
        {
            GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();

            // Timeouts are in milliseconds, with 30000 when none is given. A value that is not a
            // number throws NumberFormatException, and 0 or a negative value turns the timeout
            // check off.
            int timeoutMS = Integer.parseInt(params.getProperty("timeout", "30000"));
            ClientRequest req = new ClientRequest(timeoutMS);
            // The request is stored before dispatch, so a quick reply, push result or timeout can
            // always find it in the map.
            opMap.put(req.getId(), req);
            // The Gateway answers a request only synchronously, so an async request waits for it
            // on another thread; a Java-serialized result is read back, any other comes as it is.
            Runnable dispatch = () -> {
                try
                {
                    MSGLOG.debugf("[%s] Invoking against gateway (uuid=%s). Async=%s, timeout=%s", req.getLongId(), req.getId(), async, timeoutMS);
                    // The gateway reply is unwrapped with Java serialization before it completes
                    // the future.
                    Object ret = ScriptMessagingRpc.unwrap(gi.invoke("ScriptMessaging.dispatchRequest", project,
                            messageHandler, payload, params), ScriptMessageEncoding.JavaSerialization);
                    MSGLOG.debugf("[%s] invoked and received: %s", req.getLongId(), ret);
                    // The result comes straight back from invoke, so the request is completed here
                    // instead of in receive().
                    req.finishSuccessfully(ret);
                }
                catch (GatewayException ge)
                {
                    // Only GatewayException is caught here; any other exception leaves the request
                    // open until a push result arrives or the timeout check fires.
                    LOG.error("Error invoking sendRequest from client.", ge);
                    req.finishExceptionally(ge);
                }
            };
            if (async)
            {
                // runAsync uses the common ForkJoinPool, so the caller gets the pending future
                // straight away.
                CompletableFuture.runAsync(dispatch);
            }
            else
            {
                // A synchronous dispatch runs on the caller's thread, so the returned future has
                // already completed.
                dispatch.run();
            }

            return req.future;
        }

        @Override
        protected void receive(PushNotification notification)
        {
            // A null notification or a null message is ignored.
            SendRequestResult res = notification == null ? null : (SendRequestResult) notification.getMessage();
            if (res != null)
            {
                DesignerSystemUtilities.SendRequestManager.ClientRequest req = opMap.get(res.getOpId());

                // This happens, for example, when a request has already timed out and left the
                // map; its late result is dropped.
                if (req == null)
                {
                    MSGLOG.debugf("Received sendRequest result for unknown operation id '%s'", res.getOpId());
                }
                else
                {
                    MSGLOG.debugf("Received sendRequest result for operation id '%s'", res.getOpId());
                    // If the result carries an exception, that takes precedence and any value with
                    // it is ignored.
                    if (res.getException() != null)
                        req.finishExceptionally(res.getException());
                    else
                        req.finishSuccessfully(res.getResult());
                }
            }
        }

        /**
         * Callback from a ClientRequest instance indicating that its work is done
         * and it can be discarded.
         */
        protected void operationFinished(UUID id)
        {
            // Removing an id that is not present does nothing, so repeated completion is harmless.
            opMap.remove(id);
        }

        /**
         * One pending sendRequest operation. Its future completes once, with the first result,
         * error, timeout or cancellation; completion removes it from opMap.
         */
        protected class ClientRequest
        {
            /**
             * The random UUID is the opMap key that results are matched against; the long id is
             * only for log lines.
             */
            UUID opId = UUID.randomUUID();
            final long id = MSGID_GENERATOR.incrementAndGet();
            final CompletableFuture<Object> future = new CompletableFuture<>();
            /**
             * Time is measured from construction, so the timeout covers the gateway dispatch as
             * well as waiting for a push result.
             */
            final long startTime = System.currentTimeMillis();
            final int timeoutMS;

            public ClientRequest(int timeout)
            {
                timeoutMS = timeout;
                // The hook is attached in the constructor, so every way of completing the future
                // (success, error, timeout or cancellation) removes the request from opMap.
                future.whenComplete((value, error) -> internalOperationCompleted());
            }

            protected UUID getId()
            {
                return opId;
            }

            /**
             * Process-wide increasing id, used to match log lines for one request.
             */
            public long getLongId()
            {
                return id;
            }

            public void checkTimeout()
            {
                // Example: with timeoutMS 30000, a check 30001 ms after start fails the request.
                // Checks run every 5000 ms, so expiry can be noticed up to about 5 seconds late.
                if (timeoutMS > 0 && System.currentTimeMillis() - startTime > timeoutMS)
                {
                    MSGLOG.debugf("[id=%s] Timeout has expired.", id);
                    finishExceptionally(new TimeoutException("Timeout has expired for sendRequest operation"));
                }
            }

            public void finishSuccessfully(Object value)
            {
                // A CompletableFuture completes only once, so whichever result, error or timeout
                // comes first wins and later calls have no effect.
                future.complete(value);
            }

            public void finishExceptionally(Exception e)
            {
                future.completeExceptionally(e);
            }

            protected void internalOperationCompleted()
            {
                // This delegates to the enclosing manager, which removes this request's UUID from
                // opMap.
                operationFinished(opId);
            }
        }
    }


}
