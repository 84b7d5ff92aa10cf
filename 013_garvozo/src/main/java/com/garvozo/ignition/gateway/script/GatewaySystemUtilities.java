/*
 * Backs the gateway's system.util script functions: audit log queries and record writing, module
 * and session listings, asynchronous function calls, message dispatch, translations and version
 * lookup. Several methods reach gateway services through getContext, which prefers a context
 * stored in the WRAPPED_CONTEXT thread-local over the one given to the constructor. The
 * constructor registers the instance on the gateway event bus, so translation updates clear a
 * lazily loaded, synchronized translation cache. Message sends and requests first copy the current
 * thread's security zones and roles into the filter properties, then hand off to the gateway's
 * message dispatch manager.
 */
package com.garvozo.ignition.gateway.script;

import com.google.common.eventbus.Subscribe;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.HexUtils;
import com.garvozo.ignition.common.PyUtilities;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.audit.AuditUtil;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.i18n.LocaleUtils;
import com.garvozo.ignition.common.i18n.translation.TranslationPackage;
import com.garvozo.ignition.common.i18n.translation.TranslationPackageDiff;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.script.PyArgParser;
import com.garvozo.ignition.common.script.ScriptContext;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.builtin.KeywordArgs;
import com.garvozo.ignition.common.script.builtin.PyArgumentMap;
import com.garvozo.ignition.common.script.builtin.SystemUtilities;
import com.garvozo.ignition.common.script.hints.JythonElement;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.SystemLibrary;
import com.garvozo.ignition.common.script.message.MessageResultHandler;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.util.DatasetBuilder;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.audit.AuditLog;
import com.garvozo.ignition.gateway.audit.AuditManager;
import com.garvozo.ignition.gateway.audit.AuditProfile;
import com.garvozo.ignition.gateway.audit.AuditRecordBuilder;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.i18n.TranslationUpdateEvent;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.ModuleManager;
import com.garvozo.ignition.gateway.util.MutableDataset;

import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyIgnoreMethodTag;
import org.python.core.PyNone;
import org.python.core.PyObject;
import org.python.core.PyTuple;

@SystemLibrary(mountPath = "system.util")
public class GatewaySystemUtilities extends SystemUtilities {

    protected ScriptManager manager;
    protected String projectName;
    protected GatewayContext context;
    /**
     * Cached translation package, where null means it must be reloaded on next access; it is read
     * and cleared only under this object's monitor.
     */
    private TranslationPackage translationPackage;

    /**
     * Lets the current thread substitute a different gateway context for the calls it makes; this
     * class only reads it, in getContext.
     */
    @NoHint
    public static final ThreadLocal<GatewayContext> WRAPPED_CONTEXT = new ThreadLocal<>();

    static {
        // Registers this class's resource bundle under its simple name, located by its package
        // path with dots replaced by slashes.
        BundleUtil.get().addBundle(
            GatewaySystemUtilities.class.getSimpleName(),
            GatewaySystemUtilities.class.getClassLoader(),
            GatewaySystemUtilities.class.getName().replace('.', '/')
        );
    }

    public GatewaySystemUtilities(GatewayContext context, ScriptManager manager, String projectName) {
        this.manager = manager;
        this.projectName = projectName;
        this.context = context;
        // Registration lets onTranslationsUpdated receive TranslationUpdateEvent; from this point
        // the bus holds a reference to this instance.
        context.getEventBus().register(this);
    }

    private GatewayContext getContext() {
        // Falls back to the constructor's context when the current thread has no wrapped context.
        return Objects.requireNonNullElse(WRAPPED_CONTEXT.get(), context);
    }

    @JythonElement(docBundlePrefix = "GatewaySystemUtilities")
    @KeywordArgs(
        names = {
            "auditProfileName",
            "startDate",
            "endDate",
            "actorFilter",
            "actionFilter",
            "targetFilter",
            "valueFilter",
            "systemFilter",
            "contextFilter",
            "projectName"
        },
        types = {String.class, Date.class, Date.class, String.class, String.class, String.class, String.class,
            String.class, Integer.class, String.class}
    )
    public Dataset queryAuditLog(PyObject[] values, String[] keywords) {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(values, keywords, GatewaySystemUtilities.class, "queryAuditLog");
        // An absent profile name becomes the empty string rather than null.
        String auditProfileName = args.getStringArg("auditProfileName", "");
        Date startTime = args.getDateArg("startDate");

        if (startTime == null) {
            // By default, grab audit events for the past 8 hours...
            Calendar cal = Calendar.getInstance();
            // Example: with no startDate, a call at 14:00 queries from 06:00 the same day, and a
            // call at 03:00 queries from 19:00 the previous day, because Calendar rolls the date
            // back.
            cal.add(Calendar.HOUR_OF_DAY, -8);
            startTime = cal.getTime();
        }

        // endDate has no default and is passed as null when omitted.
        Date endTime = args.getDateArg("endDate");
        try {
            // A projectName keyword overrides this instance's project, omitted filters are passed
            // as null, and the rows are formatted with the JVM default locale.
            return AuditUtil.toDataset(AuditLog.query(
                getContext(),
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
            ), Locale.getDefault());
        } catch (Exception e) {
            // Any query failure reaches the script as a wrapped Java exception.
            throw Py.JavaError(e);
        }
    }

    @Override
    protected synchronized Thread _invokeAsyncImpl(PyObject fun, PyObject[] args, String[] kwargs, String userDesc) {
        // The script context is built on the calling thread but pushed only inside the new thread,
        // so the description travels with the async call.
        ScriptContext.ContextBuilder builder = ScriptContext.newBuilder();
        if (userDesc != null) {
            builder.description(userDesc);
        }

        ScriptContext.Context ctx = builder.build();

        Runnable runner = () -> {
            // try-with-resources pops the pushed context whether the function returns or throws.
            try (ScriptContext.ContextCloseable ignored = ScriptContext.push(ctx)) {
                manager.runFunction(fun, args, kwargs);
            } catch (Exception e) {
                // Errors are logged and not rethrown, so the caller never sees the function's
                // exception.
                LOG.error("Error running function from system.util.invokeAsynchronous", e);
            }
        };
        Thread t = new Thread(runner, "script-invoke-async");
        // Tagged before start() so the tag covers the thread's whole run.
        TPC.setSystem(t, "Scripts");
        t.start();
        // Returns the already started thread; callers may join it, but no result is passed back.
        return t;
    }

    @JythonElement(docBundlePrefix = "GatewaySystemUtilities")
    public String getProjectName(){
        return projectName;
    }
    
    @JythonElement(docBundlePrefix = "GatewaySystemUtilities")
    public Dataset getModules() {

        // All five columns are declared as String.
        DatasetBuilder builder = DatasetBuilder.newBuilder()
                .colNames("Id", "Name", "Version", "State", "Status")
                .colTypes(String.class, String.class, String.class, String.class, String.class);

        ModuleManager moduleManager = getContext().getModuleManager();
        List<GatewayModule> gwModules = moduleManager.getModules();

        for (GatewayModule module : gwModules) {
            // Adds one row per module returned by the module manager, with the version rendered by
            // getBasicString.
            builder.addRow(module.getInfo().getId(), module.getInfo().getName(),
                           module.getInfo().getVersion().getBasicString(), module.getState(),
                           module.getInfo().getLicenseState().getLicenseMode()
            );
        }

        return builder.build();
    }

    // Lists the gateway's client sessions, optionally filtered by case-insensitive
    // regular expressions on the username and project name.
    @NoHint
    public Dataset _getSessionInfo(String unameFilter, String projectFilter) {
        // Sessions are read from the constructor's context field, not through getContext.
        List<? extends ClientReqSession> sessionList = this.context.getGatewaySessionManager().findSessions();

        // Capacity is sized for every session, though the filters may leave fewer rows.
        MutableDataset ds = new MutableDataset(
            new String[] {"username", "project", "address", "isDesigner", "clientId", "creationTime"},
            new Class<?>[] {String.class, String.class, String.class, Boolean.class, String.class, Date.class},
            sessionList.size()
        );

        Pattern usernameFilter = null;
        if (unameFilter != null) {
            // Filters use matches(), so the pattern must cover the whole value: 'adm.*' matches
            // 'Admin', but 'adm' does not match 'sysadmin'.
            usernameFilter = Pattern.compile(unameFilter, Pattern.CASE_INSENSITIVE);
        }

        Pattern projFilterPattern = null;
        if (projectFilter != null) {
            projFilterPattern = Pattern.compile(projectFilter, Pattern.CASE_INSENSITIVE);
        }

        for (ClientReqSession s : sessionList) {
            String userName = (String) s.getAttribute("userName");
            // A session without a project is reported and filtered as the text None, so a project
            // filter of 'none' selects such sessions.
            String projectName = StringUtils.defaultString((String) s.getAttribute("projectName"), "None");
            boolean isDesigner = s.isDesigner();
            String remoteHost = (String) s.getAttribute("remoteHost");
            // clientId is the hexadecimal form of the session id's hash code, not the id itself.
            String clientId = HexUtils.toHexString(s.getId().hashCode());
            Date creationTime = new Date(s.getCreationTime());

            boolean pass = true;
            if (usernameFilter != null) {
                // A session with no username fails any username filter.
                pass &= userName != null && usernameFilter.matcher(userName).matches();
            }
            // The project check runs only when the username check passed.
            if (pass && projFilterPattern != null) {
                pass = projectName != null && projFilterPattern.matcher(projectName).matches();
            }

            if (pass) {
                ds.addRow(userName, projectName, remoteHost, isDesigner, clientId, creationTime);
            }
        }

        return ds;
    }


    /**
     * Mutates the caller's filterParams before dispatch; the returned list comes straight from the
     * dispatch manager.
     */
    @NoHint
    public List<String> sendMessageInternal(String project, String messageHandler, PyDictionary payload, Properties filterParams)
        throws Exception {
        // Apply the current security levels if possible.
        applySecurityLevels(filterParams);
        return IgnitionGateway.get()
                              .getMessageDispatchManager()
                              .dispatch(project, messageHandler, payload, filterParams);
    }

    /**
     * Applies the security level of the current thread if one is set.
     *
     * @param filterParams the {@linkplain Properties} object to which to apply the security levels
     */
    private static void applySecurityLevels(Properties filterParams) {
        // Reads the security context bound to the current thread; when there is none, filterParams
        // is left unchanged.
        SecurityContext securityContext = SecurityContext.THREAD_LOCAL.get();
        if (securityContext != null) {
            // Example: zones [Public, Plant] and roles [Operator] produce userZones 'Public,
            // Plant' and userRoles 'Operator', replacing any earlier values under those keys.
            String zones = String.join(", ", securityContext.getSecurityZones());
            String roles = String.join(", ", securityContext.getRoles());
            filterParams.put("userZones", zones);
            filterParams.put("userRoles", roles);
        }
    }

    @Override
    protected String translateImpl(@NonNull String term, @Nullable String locale, boolean strict) {
        // A blank locale falls back to the script's locale, then to the JVM default; an unparsable
        // locale raises ValueError inside getLocale.
        Locale actualLocale = getLocale(locale);
        if (actualLocale == null) {
            throw Py.ValueError(String.format("'%s' is not a valid locale definition", locale));
        }

        TranslationPackage translationPackage = this.getTranslationPackage();
        // Strict lookups use getStrict and the others use get; both read the same cached package.
        return strict ? translationPackage.getStrict(actualLocale, term) : translationPackage.get(actualLocale, term);
    }

    @Subscribe
    public synchronized void onTranslationsUpdated(TranslationUpdateEvent e) throws PyIgnoreMethodTag {
        // Only drops the cache; the package is reloaded on the next lookup.
        this.translationPackage = null;
    }

    protected synchronized TranslationPackage getTranslationPackage() {
        if (this.translationPackage == null) {
            // Loads on first use after construction or after an update event; because this
            // accessor and the event handler are both synchronized, clearing and loading never
            // interleave.
            translationPackage = IgnitionGateway.get().getLocalizationManager().loadFullPackage();
        }

        return translationPackage;
    }

    @Override
    protected void modifyTranslationImpl(@NonNull String term, @NonNull String translation, String locale) {
        final Locale actualLocale = getLocale(locale);

        final TranslationPackageDiff diff = new TranslationPackageDiff();
        // Builds a one-entry diff for the resolved locale, so a blank locale writes to the
        // script's locale or the default locale.
        diff.addTranslation(term, actualLocale, translation);

        try {
            ((IgnitionGateway) this.context).getLocalizationManager().applyDiff(diff);
        } catch (PushException e) {
            // A failed push reaches the script as a wrapped Java exception.
            throw Py.JavaError(e);
        }
    }

    private Locale getLocale(String locale) {
        if (StringUtils.isBlank(locale)) {
            // Blank covers null, empty and whitespace-only strings.
            return ScriptContext.getLocale().orElseGet(Locale::getDefault);
        } else {
            return LocaleUtils.parseLocale(locale)
                .orElseThrow(() -> Py.ValueError(String.format("'%s' is not a valid locale definition", locale)));
        }
    }

    /**
     * Turns the dispatch manager's callback into a CompletableFuture: a success completes it with
     * the handler's value, and an error completes it exceptionally. The future is returned before
     * any result arrives.
     */
    protected CompletableFuture<Object> sendRequestInternal(String project, String messageHandler, @Nullable PyDictionary payload,
        Properties params){

        applySecurityLevels(params);
        CompletableFuture<Object> future = new CompletableFuture<>();
        IgnitionGateway.get().getMessageDispatchManager()
            .dispatchRequest(project, messageHandler, payload, params,
                        new MessageResultHandler() {

                        @Override
                        public void errorResult(Exception e) {
                            future.completeExceptionally(e);
                        }


                        @Override
                        public void successResult(Object value) {
                            future.complete(value);
                        }
                    }
                );
        return future;
    }
    
    
    @NoHint
    protected Double _getCpuUsageString(ThreadInfo info) {
        // Scales the monitor's usage by 100 and clamps it at zero, so 0.25 becomes 25.0 and a
        // negative reading becomes 0.0.
        return Math.max(0, context.getPerformanceMonitor().getThreadCpuUsage(info.getThreadId()) * 100);
    }
    
    
    protected Version getVersionInternal() {
        return IgnitionGateway.get().getVersion();
    }

    /**
     * Record an event in an active audit profile.
     * <p>
     * This method can be called with or without keyword arguments.
     *
     * @param args a sequence of positional arguments. There are no valid positional arguments, but in order to support
     *             keyword arguments this argument must be present.
     * @param keywords a sequence of keyword arguments describing the fields of the record to create.
     */
    @KeywordArgs(
        names = {
            "action", "actionTarget", "actionValue", "auditProfile", "actor", "actorHost",
            "originatingSystem", "eventTimestamp", "originatingContext", "statusCode"
        },
        types = {
            String.class, String.class, String.class, String.class, String.class,
            String.class, List.class, Date.class, Integer.class, Integer.class
        }
    )
    @JythonElement(docBundlePrefix = "GatewaySystemUtilities")
    public void audit(final PyObject[] args, final String[] keywords) {
        // Parses the keywords against the names declared above; each field below is applied only
        // when supplied, on top of the values taken from the active audit context.
        PyArgParser parsedArgs = PyArgParser.parseArgs(args, keywords, GatewaySystemUtilities.class, "audit");
        final AuditManager auditManager = getContext().getAuditManager();

        // Resolution order: the named profile, else the gateway profile when this instance's
        // project name is empty, else the project's profile.
        AuditProfile optProfile = parsedArgs.getString("auditProfile")
            .map(name -> {
                try {
                    // A missing or failing lookup surfaces to the script as a ValueError naming
                    // the profile.
                    final @Nullable AuditProfile profile = auditManager.getProfile(name);
                    if (profile == null) {
                        throw Py.ValueError(String.format("audit(): No audit profile '%s' found", name));
                    } else {
                        return profile;
                    }
                } catch (Exception e) {
                    throw Py.ValueError(String.format("audit(): Error retrieving audit profile '%s'", name));
                }
            })
            .orElseGet(
                () -> {
                    if (projectName.isEmpty()) {
                        return auditManager.getGatewayAuditProfile();
                    } else {
                        return auditManager.getProfileForProject(projectName);
                    }
                }
            );

        // A null profile from the fallback goes to the else branch at the end.
        if (optProfile != null) {
            // Without an active audit context, the record starts from an unknown context.
            AuditContext auditContext = auditManager.getAuditContext().orElseGet(AuditContext.unknown(0));
            // Held in an AtomicReference because the lambdas below must replace the path, and
            // lambdas may capture only effectively final variables.
            AtomicReference<QualifiedPath> qualifiedPath = new AtomicReference<>(auditContext.getPath());

            AuditRecordBuilder recordBuilder = auditContext.toRecordBuilder();

            // Testing for the key rather than using an Optional getter lets an explicitly passed
            // None reach the builder as null, replacing the context's value.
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

            parsedArgs.getPyObject("originatingSystem").ifPresent(pyObject -> {
                if (pyObject instanceof PyNone) {
                    throw Py.ValueError("audit(): argument 'originatingSystem' cannot be None");
                }

                if (PyUtilities.isString(pyObject)) {
                    recordBuilder.setOriginatingSystem(pyObject.asString());
                } else if (PyUtilities.isSequence(pyObject)) {
                    ArrayList<PyObject> qualifiers = PyUtilities.stream(pyObject).collect(Collectors.toCollection(ArrayList::new));

                    // The qualifiers should represent pairs of strings - either pairs of actual strings, or, pairs of tuples
                    // containing strings.  If we make it that all strings must be given in this "flat" format, we can check
                    // that the number of elements is even, and break the operations into pairs.  If someone sends a flat list
                    // + tuples where a string isn't followed by another string, it'll throw a ValueError in the loop.
                    // It's not excluded that someone could call audit() with a series of tuples of strings of any length,
                    // though.  The loop below is designed to accommodate that correctly.

                    if (qualifiers.stream().allMatch(PyUtilities::isString) && qualifiers.size() % 2 != 0) {
                        throw Py.ValueError(String.format(
                            "audit(): Argument 'originatingSystem' requires an even-length list of strings' " +
                                "- supplied list had %s elements", qualifiers.size()
                        ));
                    }

                    // skipIndex marks the second string of a pair that has already been consumed.
                    boolean skipIndex = false;
                    for (int i = 0; i < qualifiers.size(); i++) {
                        if (skipIndex) {
                            skipIndex = false;
                            continue;
                        }

                        PyObject p = qualifiers.get(i);
                        if (p instanceof PyTuple pt) {
                            if (pt.size() != 2 || !Arrays.stream(pt.getArray()).allMatch(PyUtilities::isString)) {
                                throw Py.ValueError(
                                    "audit(): Argument 'originatingSystem' contains a tuple with non-string " +
                                        "types - tuples must contain pairs of strings."
                                );
                            }

                            // Each valid tuple extends the path by one key/value pair.
                            qualifiedPath.getAndUpdate(path -> path.extend(pt.get(0).toString(), pt.get(1).toString()));
                        } else if (PyUtilities.isString(p)) {

                            // If it's a string, we'd expect it to be pulled into pairs.

                            String p1 = p.toString();
                            // Example: ['gateway', ('project', 'p')] fails here because 'gateway'
                            // is followed by a tuple, while ['gateway', 'gw1', ('project', 'p')]
                            // extends the path twice.
                            if (i + 1 >= qualifiers.size() || !PyUtilities.isString(qualifiers.get(i + 1))) {
                                throw Py.ValueError(String.format(
                                    "audit(): Argument 'originatingSystem' requires pairs of strings - value " +
                                        "'%s' not followed by a string element.", p1
                                ));
                            }

                            String p2 = qualifiers.get(i + 1).toString();
                            qualifiedPath.getAndUpdate(path -> path.extend(p1, p2));

                            skipIndex = true;
                        } else {
                            throw Py.TypeError(String.format(
                                "audit(): Argument 'originatingSystem' encountered unexpected " +
                                    "type '%s' in sequence - expecting tuple of strings or pairs of strings.",
                                p.getType().getName()
                            ));
                        }
                    }

                    // The stored text is the audit context's own path followed by every pair added
                    // above.
                    recordBuilder.setOriginatingSystem(qualifiedPath.get().toString());
                } else {
                    throw Py.TypeError(
                        "audit(): argument 'originatingSystem' must be a string or a list of strings'"
                    );
                }
            });

            if (parsedArgs.containsKey("eventTimestamp")) {
                // An explicitly passed None timestamp also reaches the builder as null.
                recordBuilder.setTimestamp(parsedArgs.getNullableDate("eventTimestamp"));
            }

            // These integers are applied only when the parser returns a value.
            parsedArgs.getInteger("originatingContext")
                .ifPresent(recordBuilder::setOriginatingContext);

            parsedArgs.getInteger("statusCode")
                .ifPresent(recordBuilder::setStatusCode);

            // The record is written only after every argument has been validated, so any
            // ValueError or TypeError above leaves no record.
            optProfile.audit(recordBuilder.build());
        } else {
            // The message depends on whether this instance runs outside a project (empty name) or
            // inside one.
            if (projectName.isEmpty())
                throw Py.ValueError("audit(): No audit profile provided, and the gateway audit profile is not set in Gateway Settings");
            else
                throw Py.ValueError("audit(): No audit profile provided or found for the project");
        }
    }
}
