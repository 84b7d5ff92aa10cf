/*
 * Registers gateway-side expression functions in a factory that chains to a parent factory: two
 * alarm-state checks, a user role check, a translation lookup and a script runner. The two alarm
 * functions subscribe to a tag path derived from the alarm's source tag. When that tag changes,
 * tagChanged notifies the connected interaction listener, and execute then queries the alarm
 * manager for the current status. Each alarm function instance remembers the tag path and alarm
 * name it last subscribed to, and replaces the subscription only when one of them changes. The
 * translate function caches a translation package until an event-bus update clears it. The static
 * isAlarmActive helpers run the same alarm queries outside an expression.
 */
package com.garvozo.ignition.gateway.expressions;

import com.google.common.eventbus.Subscribe;
import com.garvozo.ignition.common.QualifiedPathUtils;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilterBuilder;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.expressions.AbstractFunctionFactory;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.expressions.functions.AbstractFunction;
import com.garvozo.ignition.common.expressions.functions.ExpressionUpdateListener;
import com.garvozo.ignition.common.expressions.functions.Function;
import com.garvozo.ignition.common.i18n.LocaleUtils;
import com.garvozo.ignition.common.i18n.translation.TranslationPackage;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.rpc.impl.AlarmingRpc;
import com.garvozo.ignition.common.script.ScriptContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.InvalidListenerException;
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.authentication.UserSourceWrapper;
import com.garvozo.ignition.gateway.expressions.functions.GatewayScriptFunction;
import com.garvozo.ignition.gateway.i18n.TranslationUpdateEvent;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tags.actors.factories.alarming.AlarmRuntimeProps;

import java.util.Collection;
import java.util.IllformedLocaleException;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class GatewayFunctionFactory
    extends AbstractFunctionFactory {
    private final GatewayContext context;
    /**
     * initFunctions runs inside the constructor after context is assigned, so the alarm and role
     * functions get a non-null context; an override in a subclass runs before that subclass's own
     * field initializers.
     */
    public GatewayFunctionFactory(GatewayContext context, FunctionFactory parent) {
        super(parent);
        this.context = context;
        this.initFunctions();
    }

    protected GatewayContext getGatewayContext() {
        return this.context;
    }

    /**
     * Each entry pairs an expression name with a category label and the instance that implements
     * it; only the alarm and role functions take the gateway context.
     */
    protected void initFunctions() {
        this.addFunction("isAlarmActive", "Alarming", new IsAlarmActiveFunction(this.context));
        this.addFunction("isAlarmActiveFiltered", "Alarming", new IsAlarmActiveFilteredFunction(this.context));
        this.addFunction("hasRole", "Users", new HasRoleFunction(this.context));
        this.addFunction("translate", "Translation", new TranslateFunction());
        this.addFunction("runScript", "Advanced", new GatewayScriptFunction());
    }

    /**
     * Takes a tag path and an optional alarm name and returns a Boolean; it keeps one tag
     * subscription so that alarm state changes trigger re-evaluation.
     */
    public static class IsAlarmActiveFunction extends AbstractFunction implements TagChangeListener {
        private static final LoggerEx log = LoggerEx.newBuilder().build("expressions.functions.IsAlarmActiveFunction");

        GatewayContext gwcontext;
        protected CommonContext context;
        private InteractionListener updateListener;

        /**
         * These two fields are set together in subscribe and cleared together in unsubscribe; both
         * being non-null means a subscription is currently registered.
         */
        private TagPath lastKnownTagPath = null;
        private String lastKnownAlarmName = null;

        /**
         * Holds Uncertain_InitialValue until the first execute, then the most recent query result.
         */
        private QualifiedValue value = new BasicQualifiedValue(false, QualityCode.Uncertain_InitialValue);

        public IsAlarmActiveFunction(GatewayContext gwcontext) {
            this.gwcontext = gwcontext;
        }

        /**
         * Synchronized with execute, because execute reads updateListener when it resolves
         * relative paths.
         */
        @Override
        public synchronized void connect(CommonContext context, InteractionListener updateListener) {
            log.debugf("[%s] Connecting: listener=%s", System.identityHashCode(this), updateListener);
            super.connect(context, updateListener);
            this.context = context;
            this.updateListener = updateListener;
        }

        @Override
        public synchronized void disconnect() {
            log.debugf("[%s] Disconnecting...", System.identityHashCode(this));
            super.disconnect();
            this.context = null;
            this.updateListener = null;
        }

        /**
         * Drops the subscription and parks the value at Uncertain, so a later read does not report
         * a stale alarm state.
         */
        @Override
        public synchronized void shutdown() {
            log.debugf("[%s] Shutting down...", System.identityHashCode(this));
            this.unsubscribe();
            this.value = new BasicQualifiedValue(false, QualityCode.Uncertain);
        }

        @Override
        public Class<?> getType() {
            return Boolean.class;
        }

        @Override
        public String getArgDocString() {
            return "tagPath, [alarmName]";
        }

        @Override
        protected boolean validateNumArgs(int num) {
            return (num == 1 || num == 2);
        }

        /**
         * The copy starts with no subscription, no listener and the initial value; only the
         * gateway context is shared.
         */
        @Override
        public Function copy() {
            return new IsAlarmActiveFunction(gwcontext);
        }

        @Override
        protected String getFunctionDisplayName() {
            return "isAlarmActive";
        }

        @Override
        public QualifiedValue execute(final Expression[] args) throws ExpressionException {

            // The argument expressions are evaluated before the lock is taken; only the
            // subscription state and the cached value are updated under the lock.
            QualifiedValue tagQV = args[0].execute();
            QualifiedValue alarmQV = (args.length > 1) ? args[1].execute() : null;

            synchronized (this) {
                // A missing alarm argument counts as good. A bad-quality tag path or alarm name
                // falls through to the else branch.
                if (tagQV.getQuality().isGood() && (alarmQV == null || alarmQV.getQuality().isGood())) {

                    String pathStr = TypeUtilities.toString(tagQV.getValue());
                    String alarmName = (alarmQV == null) ? null : TypeUtilities.toString(alarmQV.getValue());
                    // ensureFullPath throws ExpressionException when a relative path has no
                    // enclosing tag to resolve against, and that exception leaves execute.
                    TagPath tagPath = ensureFullPath(updateListener, TagPathParser.parseSafe(pathStr));
                    // A blank or absent alarm name becomes "*", which getHasActiveTagPath maps to
                    // the tag's aggregate HasActive property rather than one alarm's IsActive.
                    alarmName = StringUtils.isBlank(alarmName) ? "*" : alarmName;

                    // The subscription is replaced only when the path or name differs. The name
                    // comparison ignores case, so changing "HighTemp" to "hightemp" keeps the
                    // existing subscription and its original casing.
                    if (lastKnownTagPath == null ||
                        !lastKnownTagPath.equals(tagPath) ||
                        lastKnownAlarmName == null ||
                        !lastKnownAlarmName.equalsIgnoreCase(alarmName)) {
                        unsubscribe();
                        if (tagPath != null) {
                            subscribe(tagPath, alarmName);
                        }
                    }

                    // The query uses the stored fields, not the locals. If parsing produced a null
                    // path, unsubscribe has left them null and isActive returns a derived
                    // NOT_FOUND value.
                    this.value = isActive(gwcontext, lastKnownTagPath, lastKnownAlarmName);


                } else {
                    // Bad input quality also drops the subscription, so no change events arrive
                    // for a path the expression no longer names.
                    unsubscribe();
                    this.value = new BasicQualifiedValue(false, QualityCode.Uncertain);
                }

                return this.value;
            }
        }

        /**
         * Events are matched against the path derived from the current subscription. Late events
         * for an earlier subscription, which was removed asynchronously, are ignored. The new
         * status itself is computed in execute, not here.
         */
        @Override
        public void tagChanged(TagChangeEvent e) throws InvalidListenerException {
            log.tracef("[%s] Received alarm state change event. tagPath=\"%s\", alarmName=\"%s\"",
                System.identityHashCode(this), lastKnownTagPath, lastKnownAlarmName);

            if (lastKnownTagPath != null && lastKnownAlarmName != null) {
                if (!getHasActiveTagPath(lastKnownTagPath, lastKnownAlarmName).equals(e.getTagPath())) {
                    log.tracef("[%s] Ignoring alarm state change for old tagPath: \"%s\"",
                        System.identityHashCode(this), e.getTagPath().toStringPartial());
                    return;
                }
                if (updateListener != null) {
                    updateListener.childInteractionUpdated();
                }
            } else {
                log.tracef(
                    "[%s] Ignoring alarm state change for already removed subscription.",
                    System.identityHashCode(this)
                );
            }
        }

        /**
         * The fields are recorded immediately after the asynchronous subscribe is requested, so
         * tagChanged accepts events for this path from then on.
         */
        private void subscribe(TagPath tagPath, String alarmName) {
            log.tracef(
                "[%s] subscribing to tagPath=\"%s\",  alarmName=\"%s\"",
                System.identityHashCode(this),
                tagPath,
                alarmName
            );
            gwcontext.getTagManager().subscribeAsync(getHasActiveTagPath(tagPath, alarmName), this);
            lastKnownTagPath = tagPath;
            lastKnownAlarmName = alarmName;
        }

        /**
         * With no recorded subscription, this only logs and resets the fields. The unsubscribe
         * path is rebuilt from the same two fields that built the subscribe path, so it matches.
         */
        private void unsubscribe() {
            log.tracef("[%s] unsubscribing from tagPath=\"%s\", alarmName=\"%s\"",
                System.identityHashCode(this),
                lastKnownTagPath,
                lastKnownAlarmName
            );
            if (lastKnownTagPath != null && lastKnownAlarmName != null) {
                gwcontext.getTagManager()
                    .unsubscribeAsync(getHasActiveTagPath(lastKnownTagPath, lastKnownAlarmName), this);
            }
            lastKnownTagPath = null;
            lastKnownAlarmName = null;
        }

        /**
         * @param context the context of where these tags originate.
         * @param path the TagPath of the alarm source
         * @param almName the name of the alarm
         * @return a qualified value that is true when the given tag and alarm is active.
         */
        public static QualifiedValue isActive(GatewayContext context, TagPath path, String almName) {
            // A null path or blank name returns a derived NOT_FOUND instead of querying the alarm
            // manager.
            if (path == null || StringUtils.isBlank(almName)) {
                return QualifiedValue.NOT_FOUND.derive();
            }

            // The source filter is the tag path extended with an "alm" segment and the alarm name.
            // Shelved alarms are included in the query so that they count as found, even though
            // the loop below never treats them as active.
            var builder = new AlarmFilterBuilder()
                .sourceFilter(List.of(QualifiedPathUtils.fromTagPathNew(path).extend("alm", almName)))
                .allowShelved();
            // The provider filter is added only when the path names a concrete source; an empty
            // source or "*" searches all providers.
            if (!StringUtils.isBlank(path.getSource()) && !"*".equals(path.getSource())) {
                builder = builder.providerFilter(path.getSource());
            }

            final var res = context.getAlarmManager().queryStatus(builder.build());

            // Quality stays Bad_NotFound only when the query returns no events. Example: events
            // [cleared, active] give Good and true; a single cleared event gives Good and false.
            QualityCode qual = QualityCode.Bad_NotFound;
            boolean value = false;
            for (final AlarmEvent e : res) {
                qual = QualityCode.Good;
                if (!e.isCleared() && !e.isShelved()) {
                    value = true;
                    break;
                }
            }
            return new BasicQualifiedValue(value, qual);

        }
    }

    /**
     * Same subscription scheme as IsAlarmActiveFunction, but it takes exactly eight arguments that
     * also filter by display path, priority range and cleared, acknowledged or shelved state.
     */
    public static class IsAlarmActiveFilteredFunction extends AbstractFunction implements TagChangeListener {
        private static final LoggerEx log = LoggerEx.newBuilder()
            .build("expressions.functions.IsAlarmActiveFilteredFunction");

        GatewayContext gwcontext;
        protected CommonContext context;
        private InteractionListener updateListener;

        private TagPath lastKnownTagPath = null;
        private String lastKnownAlarmName = null;

        private QualifiedValue value = new BasicQualifiedValue(false, QualityCode.Uncertain_InitialValue);

        public IsAlarmActiveFilteredFunction(GatewayContext gwcontext) {
            this.gwcontext = gwcontext;
        }

        @Override
        public synchronized void connect(CommonContext context, InteractionListener updateListener) {
            log.debugf("[%s] Connecting: listener=%s", System.identityHashCode(this), updateListener);
            super.connect(context, updateListener);
            this.context = context;
            this.updateListener = updateListener;
        }

        @Override
        public synchronized void disconnect() {
            log.debugf("[%s] Disconnecting...", System.identityHashCode(this));
            super.disconnect();
            this.context = null;
            this.updateListener = null;
        }

        @Override
        public synchronized void shutdown() {
            log.debugf("[%s] Shutting down...", System.identityHashCode(this));
            this.unsubscribe();
            this.value = new BasicQualifiedValue(false, QualityCode.Uncertain);
        }

        @Override
        public Class<?> getType() {
            return Boolean.class;
        }

        @Override
        public String getArgDocString() {
            return "tagPath, alarmName, displayPath, minPriority, maxPriority, allowCleared, allowAcked, allowShelved";
        }

        @Override
        protected boolean validateNumArgs(int num) {
            return (num == 8);
        }

        @Override
        public Function copy() {
            return new IsAlarmActiveFilteredFunction(gwcontext);
        }

        @Override
        protected String getFunctionDisplayName() {
            return "isAlarmActiveFiltered";
        }

        @Override
        public QualifiedValue execute(final Expression[] args) throws ExpressionException {

            // All eight arguments are evaluated outside the lock, but only the tag path and alarm
            // name qualities are checked below; the other six values are used whatever their
            // quality.
            QualifiedValue tagQV = args[0].execute();
            QualifiedValue alarmQV = args[1].execute();
            QualifiedValue displayPathQV = args[2].execute();
            QualifiedValue minPrioQV = args[3].execute();
            QualifiedValue maxPrioQV = args[4].execute();
            QualifiedValue allowClearQV = args[5].execute();
            QualifiedValue allowAckedQV = args[6].execute();
            QualifiedValue allowShelvedQV = args[7].execute();

            synchronized (this) {
                if (tagQV.getQuality().isGood() && alarmQV.getQuality().isGood()) {

                    String pathStr = TypeUtilities.toString(tagQV.getValue());
                    String alarmName = TypeUtilities.toString(alarmQV.getValue());
                    String displayPath = TypeUtilities.toString(displayPathQV.getValue());
                    // If any of these conversions yields null, unboxing it into isActive's int or
                    // boolean parameters throws NullPointerException.
                    Integer minPrio = TypeUtilities.toInteger(minPrioQV.getValue());
                    Integer maxPrio = TypeUtilities.toInteger(maxPrioQV.getValue());
                    Boolean allowClear = TypeUtilities.toBool(allowClearQV.getValue());
                    Boolean allowAcked = TypeUtilities.toBool(allowAckedQV.getValue());
                    Boolean allowShelved = TypeUtilities.toBool(allowShelvedQV.getValue());

                    TagPath tagPath = ensureFullPath(updateListener, TagPathParser.parseSafe(pathStr));
                    alarmName = StringUtils.isBlank(alarmName) ? "*" : alarmName;

                    if (lastKnownTagPath == null ||
                        !lastKnownTagPath.equals(tagPath) ||
                        lastKnownAlarmName == null ||
                        !lastKnownAlarmName.equalsIgnoreCase(alarmName)) {
                        unsubscribe();
                        if (tagPath != null) {
                            subscribe(tagPath, alarmName);
                        }
                    }

                    // This query uses the freshly parsed path and name, not the stored fields; the
                    // subscription only decides when re-evaluation is triggered.
                    this.value = isActive(
                        gwcontext,
                        tagPath,
                        alarmName,
                        displayPath,
                        minPrio,
                        maxPrio,
                        allowClear,
                        allowAcked,
                        allowShelved
                    );

                } else {
                    unsubscribe();
                    this.value = new BasicQualifiedValue(false, QualityCode.Uncertain);
                }

                return this.value;
            }
        }

        @Override
        public void tagChanged(TagChangeEvent e) throws InvalidListenerException {
            log.tracef("[%s] Received alarm state change event. tagPath=\"%s\", alarmName=\"%s\"",
                System.identityHashCode(this), lastKnownTagPath, lastKnownAlarmName);

            if (lastKnownTagPath != null && lastKnownAlarmName != null) {
                if (!getHasActiveTagPath(lastKnownTagPath, lastKnownAlarmName).equals(e.getTagPath())) {
                    log.tracef("[%s] Ignoring alarm state change for old tagPath: \"%s\"",
                        System.identityHashCode(this), e.getTagPath().toStringPartial());
                    return;
                }
                if (updateListener != null) {
                    updateListener.childInteractionUpdated();
                }
            } else {
                log.tracef(
                    "[%s] Ignoring alarm state change for already removed subscription.",
                    System.identityHashCode(this)
                );
            }
        }

        private void subscribe(TagPath tagPath, String alarmName) {
            log.tracef(
                "[%s] subscribing to tagPath=\"%s\",  alarmName=\"%s\"",
                System.identityHashCode(this),
                tagPath,
                alarmName
            );
            gwcontext.getTagManager().subscribeAsync(getHasActiveTagPath(tagPath, alarmName), this);
            lastKnownTagPath = tagPath;
            lastKnownAlarmName = alarmName;
        }

        private void unsubscribe() {
            log.tracef("[%s] unsubscribing from tagPath=\"%s\", alarmName=\"%s\"",
                System.identityHashCode(this),
                lastKnownTagPath,
                lastKnownAlarmName
            );
            if (lastKnownTagPath != null && lastKnownAlarmName != null) {
                gwcontext.getTagManager()
                    .unsubscribeAsync(getHasActiveTagPath(lastKnownTagPath, lastKnownAlarmName), this);
            }
            lastKnownTagPath = null;
            lastKnownAlarmName = null;
        }

        public static QualifiedValue isActive(
            GatewayContext context,
            TagPath path,
            String almName,
            String displayPath,
            int minPrio,
            int maxPrio,
            boolean allowClear,
            boolean allowAcked,
            boolean allowShelved
        ) {
            // Returns a plain false with Bad_NotFound here, unlike the single-alarm variant's
            // derived NOT_FOUND.
            if (path == null || StringUtils.isBlank(almName)) {
                return new BasicQualifiedValue(false, QualityCode.Bad_NotFound);
            }

            var builder = new AlarmFilterBuilder()
                .sourceFilter(List.of(QualifiedPathUtils.fromTagPathNew(path).extend("alm", almName)));
            // Shelved alarms are queried only when allowed; otherwise the filter builder's default
            // applies.
            if (allowShelved) {
                builder = builder.allowShelved();
            }
            if (!StringUtils.isBlank(path.getSource()) && !"*".equals(path.getSource())) {
                builder = builder.providerFilter(path.getSource());
            }
            // "*" skips the display path filter; any other value, including an empty string, is
            // applied as a filter.
            if (!"*".equals(displayPath)) {
                builder = builder.displayPathFilter(displayPath);
            }

            // Both integer bounds are mapped to AlarmPriority values, and the query keeps alarms
            // whose priority falls between them.
            builder = builder.priority_between(AlarmPriority.fromIntValue(minPrio), AlarmPriority.fromIntValue(maxPrio));

            final var res = context.getAlarmManager().queryStatus(builder.build());

            QualityCode qual = QualityCode.Bad_NotFound;
            boolean value = false;
            for (final AlarmEvent e : res) {
                qual = QualityCode.Good;
                // An event counts when each of its states is either absent or allowed. Example:
                // with allowAcked false, an active but acknowledged alarm is skipped; if it is the
                // only match, the result is false with Good quality.
                if ((!e.isCleared() || allowClear) && (!e.isAcked() || allowAcked) && (!e.isShelved() || allowShelved)) {
                    value = true;
                    break;
                }
            }

            return new BasicQualifiedValue(value, qual);
        }
    }


    /**
     * Returns true when the named user's roles include the given role. It takes exactly three
     * arguments and ignores their qualities.
     */
    public static class HasRoleFunction extends AbstractFunction {
        GatewayContext gwcontext;
        public HasRoleFunction(GatewayContext context) {
            this.gwcontext = context;
        }

        @Override
        protected boolean validateNumArgs(int num) {
            return num == 3;
        }

        @Override
        public Class<?> getType() {
            return Boolean.class;
        }

        @Override
        public String getArgDocString() {
            return "role, username, usersource";
        }

        @Override
        public Function copy() {
            return new HasRoleFunction(this.gwcontext);
        }

        @Override
        protected String getFunctionDisplayName() {
            return "hasRole";
        }

        @Override
        public QualifiedValue execute(final Expression[] args) throws ExpressionException {

            String soughtRole = TypeUtilities.toString(args[0].execute().getValue());
            String username = TypeUtilities.toString(args[1].execute().getValue());
            String usersource = TypeUtilities.toString(args[2].execute().getValue());

            boolean hasRole = false;

            // An unknown user makes getRoles throw, so execute fails with an exception rather than
            // returning false.
            Collection<String> roles = getRoles(username, usersource);
            for (String role : roles) {
                // The role match ignores case, so "Admin" matches "admin".
                if (StringUtils.equalsIgnoreCase(role, soughtRole)){
                    hasRole = true;
                    break;
                }
            }

            return new BasicQualifiedValue(hasRole);
        }

        /**
         * Any failure during lookup, including a missing user source, is wrapped in an
         * ExpressionException that carries the cause.
         */
        private Collection<String> getRoles(String username, String usersource) throws ExpressionException {

            Collection<String> roles = null;

            try {

                // The user source manager comes from the gateway singleton, not from gwcontext.
                UserSourceWrapper profile = IgnitionGateway.get().getUserSourceManager().getProfile(usersource);
                Optional<User> user = profile.getUser(username, usersource, true);

                if (user.isPresent()) {
                    roles = user.get().getRoles();
                }
            } catch (Exception e) {
                throw new ExpressionException("Error retrieving users from gateway.", e);
            }

            // Null roles, whether from an absent user or from getRoles returning null, produce the
            // "not found" error.
            if (roles != null) {
                return roles;
            } else {
                throw new ExpressionException (String.format("User '%s' not found in user source '%s'", username, usersource));
            }
        }
    }


    public static class TranslateFunction extends AbstractFunction {
        protected InteractionListener il;
        protected CommonContext context;

        /**
         * Loaded lazily by getTranslationPackage and reset to null by onTranslationsUpdated; reads
         * and writes happen under the instance lock.
         */
        @Nullable
        protected TranslationPackage translationPackage;

        TranslateFunction() {
        }

        protected TranslateFunction(@Nullable TranslationPackage loadedPackage) {
            translationPackage = loadedPackage;
        }

        @Override
        public QualifiedValue execute(final Expression[] args) throws ExpressionException {
            final QualifiedValue keyQv = args[0].execute();

            final Object key = keyQv.getValue();
            // A null key returns an evaluation error with no value, because there is no key string
            // to fall back on.
            if (key == null) {
                return QualifiedValue.EXPRESSION_EVAL_ERROR.derive("term argument to 'translate' cannot be null");
            }

            final String keyStr = TypeUtilities.toString(key);

            try {
                final Locale locale;

                if (args.length > 1) {
                    final Object localeValue = args[1].execute().getValue();
                    // A null locale returns the untranslated key with an error quality instead of
                    // using the default locale.
                    if (localeValue == null) {
                        return new BasicQualifiedValue(
                            keyStr,
                            QualityCode.Error_ExpressionEval.derive("locale argument to 'translate' cannot be null")
                        );
                    }
                    // An unparseable locale throws IllformedLocaleException, and the catch below
                    // turns it into the key plus an error quality.
                    locale = parseProvidedLocale(localeValue);

                } else {
                    locale = getDefaultLocale();
                }

                final TranslationPackage pack = getTranslationPackage();
                // The key argument's quality is carried onto the translated string.
                return new BasicQualifiedValue(pack.get(locale, keyStr), keyQv.getQuality());

            } catch (Exception e) {
                // On failure the untranslated key is returned with an error quality
                return new BasicQualifiedValue(keyStr, QualityCode.Error_ExpressionEval.derive(e.getMessage()));
            }
        }

        protected Locale parseProvidedLocale(Object locale) throws Exception {
            String localeString = TypeUtilities.toString(locale);
            return LocaleUtils.parseLocale(localeString)
                .orElseThrow(
                    () -> new IllformedLocaleException(
                        String.format(
                            "'%s' is not a valid locale definition",
                            localeString
                        )
                    )
                );
        }

        /**
         * Uses the locale bound to the current script context if there is one, otherwise the JVM
         * default locale.
         */
        protected Locale getDefaultLocale() {
            return ScriptContext.getLocale().orElseGet(Locale::getDefault);
        }

        @Override
        public Class<?> getType() {
            return String.class;
        }

        @Override
        public String getArgDocString() {
            return "stringKey, [languageString]";
        }

        @Override
        protected String getFunctionDisplayName() {
            return "translate";
        }

        @Override
        protected boolean validateNumArgs(int num) {
            return (num == 1 || num == 2);
        }

        @Override
        public Function copy() {
            // The copy shares the already loaded package, so it skips reloading until it receives
            // an update event itself.
            return new TranslateFunction(translationPackage);
        }

        /**
         * Registering on the event bus is what lets onTranslationsUpdated receive
         * TranslationUpdateEvent; the context passed in must be non-null.
         */
        @Override
        public void connect(CommonContext context, InteractionListener updateListener) {
            super.connect(context, updateListener);
            this.context = context;
            this.il = updateListener;
            this.context.getEventBus().register(this);
        }

        @Override
        public void disconnect() {
            // A function that was never connected has no context and nothing to unregister.
            if (context != null) {
                context.getEventBus().unregister(this);
            }
        }

        /**
         * The cache is cleared under the lock and the listener is notified afterwards, so the
         * re-evaluation this triggers reaches getTranslationPackage and loads a fresh package.
         */
        @Subscribe
        public void onTranslationsUpdated(TranslationUpdateEvent e) {
            synchronized (this) {
                translationPackage = null;
            }
            if (il != null) {
                il.childInteractionUpdated();
            }
        }

        /**
         * Loading happens under the lock, so concurrent callers after an update trigger a single
         * load and all see the same package.
         */
        protected TranslationPackage getTranslationPackage() {
            synchronized (this) {
                if (translationPackage == null) {
                    translationPackage = IgnitionGateway.get().getLocalizationManager().loadFullPackage();
                }
                return translationPackage;
            }
        }
    }

    /**
     * Unpacks an RPC request into the filtered alarm query for a given tag path.
     */
    public static QualifiedValue isAlarmActive(
        GatewayContext context,
        TagPath tagPath,
        AlarmingRpc.IsAlarmActiveFilteredRequest request
    ) {
        return isAlarmActive(context, tagPath, request.alarmName(), request.displayPath(), request.minPriority(),
                             request.maxPriority(), request.allowClear(), request.allowAcked(), request.allowShelved());
    }

    /**
     * Delegates to the filtered function's static query without any subscription or expression
     * state.
     */
    public static QualifiedValue isAlarmActive(
        GatewayContext context,
        TagPath path,
        String almName,
        String displayPath,
        int minPrio,
        int maxPrio,
        boolean allowClear,
        boolean allowAcked,
        boolean allowShelved
    ) {
        return IsAlarmActiveFilteredFunction.isActive(
            context,
            path,
            almName,
            displayPath,
            minPrio,
            maxPrio,
            allowClear,
            allowAcked,
            allowShelved
        );
    }

    /**
     * Delegates to the single-alarm query; a blank name returns NOT_FOUND and is not treated as
     * "*" here.
     */
    public static QualifiedValue isAlarmActive(
        GatewayContext context,
        TagPath path,
        String almName
    ) {
        return IsAlarmActiveFunction.isActive(context, path, almName);
    }

    /**
     * Absolute paths are returned unchanged. Relative paths are resolved against the parent of the
     * tag that owns the expression, which works only when the listener is an
     * ExpressionUpdateListener that reports that tag path.
     */
    private static TagPath ensureFullPath(
        InteractionListener interactionListener,
        TagPath path
    )
    throws ExpressionException {

        if (!TagPathParser.isRelativePath(path)) {
            return path;
        }

        if (interactionListener instanceof ExpressionUpdateListener listener) {

            // Example: an expression on "[default]Area/Motor/Running" has the parent
            // "[default]Area/Motor", and the relative path is resolved against that.
            if (listener.getExpressionTagPath() != null && listener.getExpressionTagPath().getParentPath() != null) {
                TagPath parentPath = listener.getExpressionTagPath().getParentPath();
                TagPath fullPath = TagPathParser.derelativize(path, parentPath);
                if (fullPath != null) {
                    return fullPath;
                }
            }
        }

        // Reached when the listener type does not match, when there is no owning tag or parent, or
        // when derelativize returns null.
        throw new ExpressionException(
            String.format("Invalid relative tag path '%s'. No enclosing tag could be found.", path));
    }

    /**
     * Builds the path that the alarm functions subscribe to. Example: for a tag whose full string
     * is P, "*" gives P + "/Alarms." + the HasActive property name, and "HighTemp" gives P +
     * "/Alarms/HighTemp." + the IsActive property name.
     */
    private static TagPath getHasActiveTagPath(TagPath tagPath, String alarmName) {
        String hasActiveTagPath = tagPath.toStringFull() + "/Alarms";
        if (alarmName.equals("*")) {
            hasActiveTagPath += "." + AlarmRuntimeProps.HasActive.getName();
        } else {
            hasActiveTagPath += "/" + alarmName + "." + CommonAlarmProperties.IsActive.getName();
        }
        return TagPathParser.parseSafe(hasActiveTagPath);
    }
}
