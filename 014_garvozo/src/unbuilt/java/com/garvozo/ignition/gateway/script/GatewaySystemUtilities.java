/*
 * Exposes gateway-side script functions under system.util: querying and writing audit records,
 * starting functions on background threads, listing gateway sessions, sending messages and
 * requests, and reading or changing translations. Every instance is bound to one script manager,
 * one project name and one gateway context. getContext() lets a per-thread WRAPPED_CONTEXT
 * override the stored context, but only queryAuditLog and audit go through it; the other methods
 * use the field directly. Request dispatch creates a SendRequestHandle that the dispatcher
 * completes as result handler. The caller gets back the RequestImpl inside that handle.
 */
package com.garvozo.ignition.gateway.script;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.HexUtils;
import com.garvozo.ignition.common.PyUtilities;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.i18n.LocaleUtils;
import com.garvozo.ignition.common.i18n.translation.TranslationPackageDiff;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.script.PyArgParser;
import com.garvozo.ignition.common.script.ScriptContext;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.builtin.ComposedRequest;
import com.garvozo.ignition.common.script.builtin.DatasetUtilities;
import com.garvozo.ignition.common.script.builtin.KeywordArgs;
import com.garvozo.ignition.common.script.builtin.PyArgumentMap;
import com.garvozo.ignition.common.script.builtin.PythonBuiltinLib;
import com.garvozo.ignition.common.script.builtin.SystemUtilities;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptFunction;
import com.garvozo.ignition.common.script.message.MessageResultHandler;
import com.garvozo.ignition.common.script.message.Request;
import com.garvozo.ignition.common.script.message.RequestWatcher;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.audit.AuditLog;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.Gateway;
import com.garvozo.ignition.gateway.util.MutableDataset;

import java.lang.management.ThreadInfo;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.util.string.Strings;
import org.jetbrains.annotations.NotNull;
import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyFunction;
import org.python.core.PyNone;
import org.python.core.PyObject;

/**
 * Publishes the script-visible members in gateway scope ("G") at the system.util mount path, on
 * top of the shared SystemUtilities functions.
 */
@PythonBuiltinLib(scope = "G", mountPath = "system.util")
public class GatewaySystemUtilities extends SystemUtilities {

    protected ScriptManager manager;
    /**
     * An empty string here means gateway scope: audit() then falls back to the gateway audit
     * profile instead of a project profile, and picks its error message from it.
     */
    protected String projectName;
    /**
     * Used directly by session listing, translation and CPU formatting. The audit functions reach
     * it through getContext() instead.
     */
    protected GatewayContext context;

    /**
     * Locale used when translate or modifyTranslation gets a blank locale. Each thread starts with
     * the JVM default locale at its first read.
     */
    public static final ThreadLocal<Locale> LOCAL_LOCALE = ThreadLocal.withInitial(Locale::getDefault);

    /**
     * Per-thread override of the stored context. It has no initial value, so get() returns null
     * unless a caller has set it on this thread.
     */
    public static final ThreadLocal<GatewayContext> WRAPPED_CONTEXT = new ThreadLocal<>();

    static {
        // Runs once at class load. It registers the resource bundle under the key
        // "GatewaySystemUtilities", which matches the docBundlePrefix used below. The bundle path
        // is the qualified name with slashes, e.g.
        // com/garvozo/ignition/gateway/script/GatewaySystemUtilities.
        BundleUtil.get().addBundle(GatewaySystemUtilities.class.getSimpleName(),
            GatewaySystemUtilities.class.getClassLoader(),
            GatewaySystemUtilities.class.getName().replace('.', '/'));
    }

    public GatewaySystemUtilities(GatewayContext context, ScriptManager manager, String projectName) {
        this.manager = manager;
        this.projectName = projectName;
        this.context = context;
    }

    private GatewayContext getContext() {
        // Returns the thread-local context when one is set, otherwise the stored field.
        // requireNonNullElse throws NullPointerException if both are null.
        return Objects.requireNonNullElse(WRAPPED_CONTEXT.get(), context);
    }

    @ScriptFunction(docBundlePrefix = "GatewaySystemUtilities")
    @KeywordArgs(names = {"auditProfileName", "startDate", "endDate", "actorFilter",
        "actionFilter", "targetFilter", "valueFilter", "systemFilter", "contextFilter", "projectName"}, types = {
            String.class, Date.class, Date.class, String.class, String.class, String.class, String.class, String.class,
            Integer.class, String.class})
    public Dataset queryAuditLog(PyObject[] values, String[] keywords) {
        // Maps positional and keyword arguments onto the names and types declared in @KeywordArgs
        // above.
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(values, keywords, GatewaySystemUtilities.class,
            "queryAuditLog");
        // A missing profile name becomes an empty string, not null.
        var auditProfileName = args.getStringArg("auditProfileName", "");
        var startTime = args.getDateArg("startDate");
        // With no start date the query window opens eight hours before now, e.g. a call at 16:00
        // searches from 08:00. The end date is passed on even when it is null.
        if (startTime == null) {
            var cal = Calendar.getInstance();
            cal.add(Calendar.HOUR_OF_DAY, -8);
            startTime = cal.getTime();
        }

        var endTime = args.getDateArg("endDate");
        try {
            // The projectName keyword wins when given; when it is null, this instance's project is
            // used. The locale is always the JVM default, not LOCAL_LOCALE.
            var result = AuditLog.query(
                getContext(),
                Locale.getDefault(),
                StringUtils.defaultString(args.getStringArg("projectName"), projectName),
                auditProfileName,
                startTime,
                endTime,
                args.getStringArg("actorFilter"),
                args.getStringArg("actionFilter"),
                args.getStringArg("targetFilter"),
                args.getStringArg("valueFilter"),
                args.getStringArg("systemFilter"),
                args.getIntArg("contextFilter")
            );
            return result;
        } catch (Exception e) {
            // Wraps any checked or unchecked failure in a Python-level Java error so the script
            // can catch it.
            throw Py.JavaError(e);
        }
    }

    /**
     * Synchronizing on the instance serializes only thread creation; the function itself runs on
     * the new thread after this returns. The description is read on the calling thread and
     * reinstalled on the worker, so the worker keeps the caller's description unless userDesc
     * overrides it.
     */
    protected synchronized Thread _invokeAsyncImpl(PyObject fun, PyObject[] args, String[] kwargs, String userDesc) {
        var description = userDesc != null ? userDesc : ScriptContext.description();

        var runner = ((Runnable) () -> {
            try {
                ScriptContext.setDescription(description);
                manager.runFunction(fun, args, kwargs);
            } catch (Exception e) {
                // Failures are only logged. The caller receives just the Thread and never sees the
                // exception.
                LOG.error("Error running function from system.util.invokeAsynchronous", e);
            } finally {
                // Runs on success and on failure, so the worker's script context is always cleared
                // when the function ends.
                ScriptContext.clear();
            }
        });

        var t = new Thread(runner, "script-invoke-async");
        TPC.setSystem(t, "Scripts");
        // Started only after naming and registration, so the returned thread is already running.
        t.start();

        return t;
    }

    @ScriptFunction(docBundlePrefix = "GatewaySystemUtilities")
    @Override
    public String getProjectName() {
        return projectName;
    }

    @NoHint
    @Override
    public DatasetUtilities.PyDataSet _getSessionInfo(String unameFilter, String projectFilter) {
        var sessionList = context.getGatewaySessionManager().findSessions();
        // Initial size is the session count, or zero when findSessions returns null.
        var ds = new MutableDataset(
            new String[]{"username", "project", "address", "isDesigner", "clientId", "creationTime"},
            new Class<?>[]{String.class, String.class, String.class, Boolean.class, String.class, Date.class},
            sessionList == null ? 0 : sessionList.size()
        );

        Pattern usernameFilter = null;
        if (unameFilter != null) {
            // Both filters are case-insensitive and use matches(), so they must match the whole
            // value: "adm" does not match "admin", but "ADM.*" does. An invalid pattern throws
            // PatternSyntaxException to the caller.
            usernameFilter = Pattern.compile(unameFilter, Pattern.CASE_INSENSITIVE);
        }

        Pattern projFilterPattern = null;
        if (projectFilter != null) {
            projFilterPattern = Pattern.compile(projectFilter, Pattern.CASE_INSENSITIVE);
        }

        if (sessionList != null) {
            for (var session : sessionList) {
                var username = (String) session.getAttribute("userName");
                // Sessions without a project attribute are reported as "None", so a project filter
                // of "none" selects them.
                var projName = StringUtils.defaultString(
                    (String) session.getAttribute("projectName"), "None");
                var designer = Gateway.isSessionDesigner(session);
                var host = (String) session.getAttribute("remoteHost");
                // The client id is the hex form of the session id's hash code, not the id itself.
                var clientId = HexUtils.toHexString(session.getId().hashCode());
                var creationDate = new Date(session.getCreationTime());

                var pass = true;
                if (usernameFilter != null) {
                    // When a username filter is given, sessions with no username are always
                    // excluded. With no filter they are kept.
                    pass &= username != null && usernameFilter.matcher(username).matches();
                }
                // The project pattern is checked only for sessions that passed the username
                // filter.
                if (pass && projFilterPattern != null) {
                    pass &= projName != null && projFilterPattern.matcher(projName).matches();
                }

                if (pass) {
                    ds.addRow(new Object[]{username, projName, host, designer, clientId, creationDate});
                }
            }
        }

        try {
            return DatasetUtilities.toPyDataSet(ds);
        } catch (Exception ex) {
            throw Py.JavaError(ex);
        }
    }

    @NoHint
    @Override
    public List<String> sendMessageInternal(String project, String messageHandler, PyDictionary payload, Properties filterParams) throws Exception {
        // Writes the caller's zones and roles into the caller's own Properties object before
        // dispatch.
        applySecurityLevels(filterParams);
        return IgnitionGateway.get().getMessageDispatchManager().dispatch(project, messageHandler, payload, filterParams);
    }

    private static void applySecurityLevels(Properties filterParams) {
        // With no security context on this thread the params are left as they are, including any
        // userZones or userRoles already present.
        var securityContext = SecurityContext.THREAD_LOCAL.get();
        if (securityContext != null) {
            // Values are joined with ", ", e.g. zones A and B become "A, B".
            String zones = Strings.join(", ", securityContext.getSecurityZones().asList());
            String roles = Strings.join(", ", securityContext.getRoles().asList());
            filterParams.put("userZones", zones);
            filterParams.put("userRoles", roles);
        }
    }

    @Override
    protected String translateImpl(@Nonnull String term, @Nullable String locale, boolean strict) {
        // A blank locale falls back to this thread's LOCAL_LOCALE. Any other value is parsed, and
        // an unparseable one becomes null, which raises the ValueError below.
        var actualLocale = getLocale(locale);
        if (actualLocale == null) {
            throw Py.ValueError(String.format("'%s' is not a valid locale definition", locale));
        }

        // Casts the stored context to IgnitionGateway, so another context type fails with
        // ClassCastException. The full package is loaded on every call.
        var translationPackage = ((IgnitionGateway) context).getLocalizationManager().loadFullPackage();
        return strict
                ? translationPackage.getStrict(actualLocale, term)
                : translationPackage.get(actualLocale, term);
    }

    @Override
    protected void modifyTranslationImpl(@NotNull String term, @NotNull String translation, String locale) {
        var actualLocale = getLocale(locale);
        if (actualLocale == null) {
            throw Py.ValueError(String.format("'%s' is not a valid locale definition", locale));
        }

        // Builds a one-entry diff and hands it to the localization manager to apply.
        var diff = new TranslationPackageDiff();
        diff.addTranslation(term, actualLocale, translation);

        ((IgnitionGateway) context).getLocalizationManager().applyDiff(diff);
    }

    private Locale getLocale(String locale) {
        if (StringUtils.isBlank(locale)) {
            return LOCAL_LOCALE.get();
        } else {
            return LocaleUtils.parseLocale(locale).orElse(null);
        }
    }

    @Override
    protected Request sendRequestInternal(String project, String messageHandler, PyDictionary payload,
                                          Properties params, boolean async) {
        // Add the caller's security zones and roles to the params
        applySecurityLevels(params);

        // Reads "timeout" from params, defaulting to 30000 when absent. A non-numeric value throws
        // NumberFormatException.
        SendRequestHandle sr = new SendRequestHandle(Integer.parseInt(params.getProperty("timeout", "30000")));
        // sr goes in as the result handler. Its successResult and errorResult complete the
        // RequestImpl that is returned below.
        IgnitionGateway.get().getMessageDispatchManager().dispatchRequest(project, messageHandler, payload, params, sr);

        return sr.getRequest();
    }

    @Override
    @NoHint
    protected String _getCpuUsageString(ThreadInfo info) {
        // Negative usage values are clamped to zero
        return String.format("\n  CPU: %.2f%%",
            Math.max(0.0, context.getPerformanceMonitor().getThreadCpuUsage(info.getThreadId())) * 100.0);
    }

    @Override
    protected Version getVersionInternal() {
        return IgnitionGateway.get().getVersion();
    }

    @KeywordArgs(names = {"action",
        "actionTarget", "actionValue", "auditProfile", "actor", "actorHost", "originatingSystem", "eventTimestamp", "originatingContext",
        "statusCode"},
        types = {String.class, String.class, String.class, String.class, String.class, String.class, List.class, Date.class,
            Integer.class, Integer.class})
    @ScriptFunction(docBundlePrefix = "GatewaySystemUtilities")
    @Override
    public void audit(PyObject[] args, String[] keywords) {
        // Parses the call against the keyword names and types declared above.
        var parsedArgs = PyArgParser.parseArgs(args, keywords, GatewaySystemUtilities.class, "audit");
        var auditManager = getContext().getAuditManager();
        // A ValueError thrown inside the try is caught by the catch as well. The script therefore
        // sees the "Error retrieving" message both for a missing profile and for a lookup failure.
        var optProfile = parsedArgs.getString("auditProfile").map(name -> {
            try {
                var profile = auditManager.getProfile(name);
                if (profile == null) {
                    throw Py.ValueError(String.format("audit(): No audit profile '%s' found", name));
                }
                return profile;
            } catch (Exception e) {
                throw Py.ValueError(String.format("audit(): Error retrieving audit profile '%s'", name));
            }
        }).orElseGet( () -> {
            // With no explicit profile, an empty project name selects the gateway profile;
            // otherwise the project's profile is used, which may be null.
            if (projectName.isEmpty()) {
                return auditManager.getGatewayAuditProfile();
            } else {
                return auditManager.getProfileForProject(projectName); //nullable
            }
        });
        if (optProfile != null) {
            // Falls back to AuditContext.UNKNOWN when the manager has no current audit context.
            // The builder starts from that context.
            var auditContext = auditManager.getAuditContext().orElseGet(AuditContext.UNKNOWN);
            // A holder the originatingSystem lambda below can update, since lambdas cannot
            // reassign a local variable.
            var qualifiedPath = new AtomicReference<>(auditContext.getPath());

            var recordBuilder = auditContext.toRecordBuilder();
            // containsKey is used so that an explicit None clears a field. An absent keyword keeps
            // the value taken from the audit context.
            if (parsedArgs.containsKey("action")) {
                recordBuilder.setAction(parsedArgs.getNullableString("action"));
            }

            if (parsedArgs.containsKey("actionTarget")) {
                recordBuilder.setActionTarget(parsedArgs.getNullableString("actionTarget"));
            }

            if (parsedArgs.containsKey("actionValue")) {
                recordBuilder.setActionValue(parsedArgs.getNullableString("actionValue"));
            }

            if (parsedArgs.containsKey("actor")) {
                recordBuilder.setActor(parsedArgs.getNullableString("actor"));
            }

            if (parsedArgs.containsKey("actorHost")) {
                recordBuilder.setActorHost(parsedArgs.getNullableString("actorHost"));
            }

            // A string is stored verbatim. A sequence must hold pairs, and each pair extends the
            // context path, e.g. [["a","b"],["c","d"]] extends it twice. Items past the second in
            // a pair are ignored, and a pair with fewer than two items throws
            // NoSuchElementException. The string check comes before the sequence check.
            parsedArgs.getPyObject("originatingSystem").ifPresent(qualifiers -> {
                if (qualifiers instanceof PyNone) {
                    throw Py.ValueError("audit(): argument 'originatingSystem' cannot be None");
                }

                if (PyUtilities.isString(qualifiers)) {
                    recordBuilder.setOriginatingSystem(qualifiers.asString());
                } else if (PyUtilities.isSequence(qualifiers)) {
                    PyUtilities.stream(qualifiers).forEach(element -> {
                        var elementIter = PyUtilities.stream(element).iterator();
                        qualifiedPath.getAndUpdate(path -> path.extend(
                            elementIter.next().asString(),
                            elementIter.next().asString()
                        ));
                    });
                    recordBuilder.setOriginatingSystem(qualifiedPath.get().toString());
                } else {
                    throw Py.TypeError("audit(): argument 'originatingSystem' must be a string or a list of strings'");
                }
            });

            if (parsedArgs.containsKey("eventTimestamp")) {
                // An explicit None sets a null timestamp.
                recordBuilder.setTimestamp(parsedArgs.getNullableDate("eventTimestamp"));
            }

            // The two integers are set only when present; absent ones keep the values from the
            // audit context.
            parsedArgs.getInteger("originatingContext").ifPresent(recordBuilder::setOriginatingContext);
            parsedArgs.getInteger("statusCode").ifPresent(recordBuilder::setStatusCode);

            optProfile.audit(recordBuilder.build());
        } else {
            // The message depends on whether this instance is in gateway scope or in a project.
            if (projectName.isEmpty()) {
                throw Py.ValueError(
                    "audit(): No audit profile provided, and the gateway audit profile is not set in Gateway Settings");
            } else
                throw Py.ValueError("audit(): No audit profile provided or found for the project");
        }
    }

    /**
     * Serves as both the dispatcher's result handler and a Request, forwarding each call to one
     * RequestImpl created with the given timeout.
     */
    public static class SendRequestHandle implements Request, MessageResultHandler {
        RequestImpl request;

        public SendRequestHandle(int timeout) {
            request = new RequestImpl(timeout);
        }

        public Request getRequest() {
            // Returns the inner RequestImpl, not this handle.
            return request;
        }

        @Override
        public boolean block() {
            return request.block();
        }

        @Override
        public void errorResult(Exception e) {
            request.finishExceptionally(e);
        }

        @Override
        public void successResult(Object v) {
            request.finishSuccessfully(v);
        }

        @Override
        public Object get() throws Exception {
            return request.get();
        }

        @Override
        public void cancel() {
            request.cancel();
        }

        @Override
        public Exception getError() {
            return request.getError();
        }

        @Override
        public void onSuccess(PyFunction func) {
            request.onSuccess(func);
        }

        @Override
        public void onError(PyFunction func) {
            request.onError(func);
        }

        @Override
        public RequestWatcher compose(RequestWatcher... requestWatchers) {
            // Builds a new ComposedRequest from the given watchers only; this handle's own request
            // is not included.
            var r = new ComposedRequest();
            return r.compose(requestWatchers);
        }
    }
}
