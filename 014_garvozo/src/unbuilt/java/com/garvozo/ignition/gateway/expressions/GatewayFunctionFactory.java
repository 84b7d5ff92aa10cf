/*
 * Registers four gateway-scope expression functions on top of a parent function factory: two
 * alarm-status checks, a user role lookup and a translation lookup. Each function evaluates its
 * argument expressions and converts the values with TypeUtilities. It returns a QualifiedValue
 * whose quality tells the caller how far the answer can be relied on. The alarm functions resolve
 * relative tag paths through the shared ensureFullPath helper, using the update listener captured
 * in connect, and then query the gateway alarm manager. The translation function caches a loaded
 * translation package and drops it when a translation update arrives on the context's event bus.
 */
package com.garvozo.ignition.gateway.expressions;

import com.google.common.eventbus.Subscribe;
import com.garvozo.ignition.common.QualifiedPathUtils;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilterBuilder;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;
import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.expressions.AbstractFunctionFactory;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.expressions.functions.AbstractFunction;
import com.garvozo.ignition.common.expressions.functions.ExpressionUpdateListener;
import com.garvozo.ignition.common.expressions.functions.Function;
import com.garvozo.ignition.common.i18n.translation.TranslationPackage;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.i18n.TranslationUpdateEvent;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.script.GatewaySystemUtilities;
import com.garvozo.ignition.gateway.user.UserSourceProfile;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A {@link FunctionFactory} providing functions specific to the Gateway scope.
 */
public class GatewayFunctionFactory extends AbstractFunctionFactory {

    private GatewayContext context;

    /**
     * The context is stored before initFunctions runs because initFunctions hands this field to
     * the function constructors; reversing the two steps would give those functions a null gateway
     * context.
     */
    public GatewayFunctionFactory(GatewayContext context, FunctionFactory parent) {
        super(parent);
        this.context = context;
        initFunctions();
    }

    protected GatewayContext getGatewayContext() {
        return context;
    }

    /**
     * Each function is registered under its expression name and a category; TranslateFunction is
     * created without a package and loads one on first use.
     */
    protected void initFunctions() {
        addFunction("isAlarmActive", "Alarming", new IsAlarmActiveFunction(context));
        addFunction("isAlarmActiveFiltered", "Alarming", new IsAlarmActiveFilteredFunction(context));
        addFunction("hasRole", "Users", new HasRoleFunction(context));
        addFunction("translate", "Translation", new TranslateFunction());
    }

    /**
     * Implements the {@code isAlarmActive} expression function.
     * Returns true if and only if the alarm is active (not cleared and not shelved).
     */
    public static class IsAlarmActiveFunction extends AbstractFunction {

        GatewayContext gwcontext;

        protected CommonContext context;

        /**
         * Captured in connect and read by execute, so ensureFullPath can find the tag that owns
         * the expression when a relative path is given.
         */
        private InteractionListener updateListener;

        public IsAlarmActiveFunction(GatewayContext gwcontext) {
            super();
            this.gwcontext = gwcontext;
        }

        @Override
        public void connect(CommonContext context, InteractionListener updateListener) {
            super.connect(context, updateListener);
            this.context = context;
            this.updateListener = updateListener;
        }

        @Override
        public void disconnect() {
            super.disconnect();
            this.context = null;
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
            return num == 1 || num == 2;
        }

        /**
         * The copy shares only the gateway context; its CommonContext and listener stay unset
         * until it is connected itself.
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
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue tagQV = args[0].execute();
            // The alarm name is optional; with one argument alarmQV stays null and later becomes
            // the "*" name.
            QualifiedValue alarmQV = args.length > 1 ? args[1].execute() : null;

            // good starts true when no alarm name was given, and becomes true only if a supplied
            // alarm name has good quality.
            boolean good = null == alarmQV;
            if (null != alarmQV && alarmQV.getQuality().isGood()) {
                good = true;
            }

            // Any non-good input quality yields false with Uncertain quality rather than a bad
            // quality, so the caller can tell an unreliable answer from a missing alarm.
            if (tagQV.getQuality().isGood() && good) {
                String pathStr = TypeUtilities.toString(tagQV.getValue());
                String almName = null == alarmQV ? null : TypeUtilities.toString(alarmQV.getValue());

                // parseSafe returns null for an unparsable path, which is reported as false with
                // Bad_NotFound instead of throwing.
                TagPath path = TagPathParser.parseSafe(pathStr);
                if (path == null) {
                    return new BasicQualifiedValue(false, QualityCode.Bad_NotFound);
                }

                if (StringUtils.isBlank(almName)) {
                    almName = "*";
                }

                // ensureFullPath throws ExpressionException for a relative path that has no
                // enclosing tag, so that case surfaces as an evaluation error.
                return isActive(gwcontext, ensureFullPath(updateListener, path), almName);
            } else {
                return new BasicQualifiedValue(false, QualityCode.Uncertain);
            }
        }

        /**
         * Static so callers outside expressions can run the same check. The source filter is the
         * tag path extended with an "alm" segment holding the alarm name, and shelved alarms are
         * allowed into the query so they still count as found. Example: a single matched alarm
         * that is shelved gives false with Good quality, and no match gives false with
         * Bad_NotFound.
         */
        public static QualifiedValue isActive(GatewayContext context, TagPath path, String almName) {
            if (path == null || StringUtils.isBlank(almName)) {
                return QualifiedValue.NOT_FOUND.derive();
            }

            AlarmFilterBuilder builder = new AlarmFilterBuilder()
                .sourceFilter(List.of(QualifiedPathUtils.fromTagPathNew(path).extend("alm", almName)))
                .allowShelved();

            // The provider filter is added only when the path names a concrete source; a blank
            // source or "*" leaves the provider unrestricted.
            if (!StringUtils.isBlank(path.getSource()) && !"*".equals(path.getSource())) {
                builder = builder.providerFilter(path.getSource());
            }

            AlarmQueryResult res = context.getAlarmManager().queryStatus(builder.build());

            QualityCode qual = QualityCode.Bad_NotFound;
            boolean value = false;
            // Any returned event upgrades quality to Good; the loop stops at the first event that
            // is neither cleared nor shelved.
            for (AlarmEvent e : res) {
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
     * Implements the {@code isAlarmActiveFiltered} expression function
     */
    public static class IsAlarmActiveFilteredFunction extends AbstractFunction {

        GatewayContext gwcontext;

        protected CommonContext context;

        private InteractionListener updateListener;

        public IsAlarmActiveFilteredFunction(GatewayContext gwcontext) {
            super();
            this.gwcontext = gwcontext;
        }

        @Override
        public void connect(CommonContext context, InteractionListener updateListener) {
            super.connect(context, updateListener);
            this.context = context;
            this.updateListener = updateListener;
        }

        @Override
        public void disconnect() {
            super.disconnect();
            this.context = null;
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
            // Every one of the eight arguments is required; there are no optional trailing
            // parameters here.
            return num == 8;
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
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            // All arguments are evaluated before any check, but only the tag path's quality is
            // examined afterwards.
            QualifiedValue tagQV = args[0].execute();
            QualifiedValue alarmQV = args[1].execute();
            QualifiedValue displayPathQV = args[2].execute();
            QualifiedValue minPrioQV = args[3].execute();
            QualifiedValue maxPrioQV = args[4].execute();
            QualifiedValue allowClearQV = args[5].execute();
            QualifiedValue allowAckedQV = args[6].execute();
            QualifiedValue allowShelvedQV = args[7].execute();

            String pathStr = TypeUtilities.toString(tagQV.getValue());
            String alarmName = TypeUtilities.toString(alarmQV.getValue());
            String displayPath = TypeUtilities.toString(displayPathQV.getValue());
            Integer minPrio = TypeUtilities.toInteger(minPrioQV.getValue());
            Integer maxPrio = TypeUtilities.toInteger(maxPrioQV.getValue());
            Boolean allowClear = TypeUtilities.toBool(allowClearQV.getValue());
            Boolean allowAcked = TypeUtilities.toBool(allowAckedQV.getValue());
            Boolean allowShelved = TypeUtilities.toBool(allowShelvedQV.getValue());

            if (!tagQV.getQuality().isGood()) {
                return new BasicQualifiedValue(false, QualityCode.Uncertain);
            }

            TagPath path = TagPathParser.parseSafe(pathStr);
            if (path == null) {
                return new BasicQualifiedValue(false, QualityCode.Bad_NotFound);
            }

            // Blank alarm name and display path both become "*"; for the display path, "*" later
            // means no display-path filter at all.
            if (StringUtils.isBlank(alarmName)) {
                alarmName = "*";
            }
            if (StringUtils.isBlank(displayPath)) {
                displayPath = "*";
            }

            return isActive(gwcontext, ensureFullPath(updateListener, path), alarmName, displayPath, minPrio, maxPrio,
                allowClear, allowAcked, allowShelved);
        }

        /**
         * Unlike the simpler isActive, this query contains shelved alarms only when allowShelved
         * is true, and it also narrows by display path and priority range before the per-event
         * checks.
         */
        public static QualifiedValue isActive(GatewayContext context, TagPath path, String almName, String displayPath,
                                              int minPrio, int maxPrio, boolean allowClear, boolean allowAcked,
                                              boolean allowShelved) {
            if (path == null || StringUtils.isBlank(almName)) {
                return new BasicQualifiedValue(false, QualityCode.Bad_NotFound);
            }

            AlarmFilterBuilder builder = new AlarmFilterBuilder()
                .sourceFilter(List.of(QualifiedPathUtils.fromTagPathNew(path).extend("alm", almName)));

            if (allowShelved) {
                builder = builder.allowShelved();
            }
            if (!StringUtils.isBlank(path.getSource()) && !"*".equals(path.getSource())) {
                builder = builder.providerFilter(path.getSource());
            }
            if (!"*".equals(displayPath)) {
                builder = builder.displayPathFilter(displayPath);
            }
            // Both bounds are converted with AlarmPriority.fromIntValue and passed to
            // priority_between as the lower and upper limit.
            builder = builder.priority_between(AlarmPriority.fromIntValue(minPrio), AlarmPriority.fromIntValue(maxPrio));

            AlarmQueryResult res = context.getAlarmManager().queryStatus(builder.build());

            QualityCode qual = QualityCode.Bad_NotFound;
            boolean value = false;

            // Each condition lets a state through only if it is absent or explicitly allowed.
            // Example: an unacked, active, unshelved alarm passes with all three flags false; an
            // acked one with allowAcked false is skipped, yet quality is still Good because the
            // alarm was found.
            for (AlarmEvent e : res) {
                qual = QualityCode.Good;
                if ((!e.isCleared() || allowClear)
                    && (!e.isAcked() || allowAcked)
                    && (!e.isShelved() || allowShelved)) {
                    value = true;
                    break;
                }
            }
            return new BasicQualifiedValue(value, qual);
        }
    }

    public static class HasRoleFunction extends AbstractFunction {

        GatewayContext gwcontext;

        public HasRoleFunction(GatewayContext context) {
            gwcontext = context;
        }

        @Override
        protected boolean validateNumArgs(int num) {
            // Exactly three arguments: role, user name and user source name.
            return (num == 3);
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
            return new HasRoleFunction(gwcontext);
        }

        @Override
        protected String getFunctionDisplayName() {
            return "hasRole";
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            // Argument qualities are ignored here; only the converted values are used.
            String soughtRole = TypeUtilities.toString(args[0].execute().getValue());
            String username = TypeUtilities.toString(args[1].execute().getValue());
            String usersource = TypeUtilities.toString(args[2].execute().getValue());

            Collection<String> roles = getRoles(username, usersource);
            BasicQualifiedValue rtn;
            boolean hasRole = false;
            // Roles match case-insensitively, so "Admin" and "admin" are the same role.
            for (String role : roles) {
                if (StringUtils.equalsIgnoreCase(role, soughtRole)) {
                    hasRole = true;
                    break;
                }
            }
            rtn = new BasicQualifiedValue(hasRole);

            return rtn;
        }

        /**
         * Fetches the named user source profile and scans its users in order, comparing user names
         * case-insensitively; the first match supplies the roles. Any exception while fetching the
         * profile or its users becomes an ExpressionException.
         */
        private Collection<String> getRoles(String username, String usersource) throws ExpressionException {

            Collection<String> roles = null;
            boolean foundUser = false;
            try {
                UserSourceProfile profile = gwcontext.getUserSourceManager().getProfile(usersource);

                for (User user : profile.getUsers()) {
                    if (StringUtils.equalsIgnoreCase(user.get(User.Username), username)) {
                        roles = user.getRoles();
                        foundUser = true;
                        break;
                    }
                }
            } catch (Exception e) {
                throw new ExpressionException("Error retrieving users from gateway.", e);
            }

            // This throw sits outside the try block, so a missing user produces its own message
            // and is not rewrapped as a retrieval error.
            if (foundUser) {
                return roles;
            } else {
                throw new ExpressionException(String.format("User '%s' not found in user source '%s'", username, usersource));
            }
        }
    }

    public static class TranslateFunction extends AbstractFunction {
        protected InteractionListener il;
        protected CommonContext context;
        @Nullable
        protected TranslationPackage translationPackage;

        /**
         * Starts with no package; getTranslationPackage loads one on first use.
         */
        TranslateFunction() {

        }

        protected TranslateFunction(@Nullable TranslationPackage loadedPackage) {
            this.translationPackage = loadedPackage;
        }

        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue keyQv = args[0].execute();
            Object key = keyQv.getValue();
            // A null key cannot be converted to a term, so the result carries the
            // expression-evaluation error quality rather than the key.
            if (key == null) {
                return QualifiedValue.EXPRESSION_EVAL_ERROR.derive(
                    "term argument to 'translate' cannot be null");
            }

            String keyStr = TypeUtilities.toString(key);

            Locale locale;
            try {
                // With a second argument the locale comes from it; otherwise the gateway's local
                // locale is used.
                if (args.length > 1) {
                    Object localeValue = args[1].execute().getValue();

                    // A null locale still returns the key text, marked with an error quality, so
                    // displays can show the untranslated term.
                    if (localeValue == null) {
                        return new BasicQualifiedValue(keyStr,
                            QualityCode.Error_ExpressionEval.derive("locale argument to 'translate' cannot be null"));
                    }

                    // LocaleUtils.toLocale parses strings such as "en_US"; a malformed string
                    // throws, and the catch below turns that into the key with an error quality.
                    locale = parseProvidedLocale(localeValue);
                } else {
                    locale = getDefaultLocale();
                }

                TranslationPackage pack = getTranslationPackage();
                // The translated text keeps the quality of the key argument.
                return new BasicQualifiedValue(pack.get(locale, keyStr), keyQv.getQuality());
            } catch (Exception e) {
                // Every failure inside the try, including package loading, falls back to the
                // untranslated key string with the exception message attached to the error
                // quality.
                return new BasicQualifiedValue(keyStr, QualityCode.Error_ExpressionEval.derive(e.getMessage()));
            }
        }

        protected Locale parseProvidedLocale(Object locale) throws Exception {
            return LocaleUtils.toLocale(TypeUtilities.toString(locale));
        }

        protected Locale getDefaultLocale() {
            return GatewaySystemUtilities.LOCAL_LOCALE.get();
        }

        public Class<?> getType() {
            return String.class;
        }

        public String getArgDocString() {
            return "stringKey, [languageString]";
        }

        protected String getFunctionDisplayName() {
            return "translate";
        }

        protected boolean validateNumArgs(int num) {
            return (num == 1 || num == 2);
        }

        public Function copy() {
            // The copy starts with the same loaded package reference, so it can skip a reload
            // until an update clears it.
            return new TranslateFunction(translationPackage);
        }

        @Override
        public void connect(CommonContext context, InteractionListener updateListener) {
            super.connect(context, updateListener);
            this.context = context;
            this.il = updateListener;
            // Registration lets onTranslationsUpdated receive TranslationUpdateEvent posts on this
            // context's event bus.
            context.getEventBus().register(this);
        }

        @Override
        public void disconnect() {
            // Unregisters only if connect stored a context.
            if (context != null)
                context.getEventBus().unregister(this);
        }

        /**
         * Clearing the cached package forces the next execute to reload it; notifying the listener
         * afterwards asks the owning binding to re-evaluate, which picks up the new translations.
         */
        @Subscribe
        public void onTranslationsUpdated(TranslationUpdateEvent e) {
            // Shares the lock with getTranslationPackage so a clear cannot interleave with a
            // load-and-return.
            synchronized (this) {
                translationPackage = null;
            }


            // The listener is called outside the lock, so re-evaluation can take the lock again in
            // getTranslationPackage.
            if (il != null) {
                il.childInteractionUpdated();
            }
        }

        /**
         * Lazily loads the full package from the gateway's translation manager and caches it until
         * the next update event clears it.
         */
        protected TranslationPackage getTranslationPackage() {
            synchronized (this) {
                if (translationPackage == null) {
                    translationPackage =
                        IgnitionGateway.get().getTranslationManager().loadFullPackage();
                }

                return translationPackage;
            }
        }
    }

    /**
     * Absolute paths come back unchanged. A relative path is resolved against the parent path of
     * the tag that owns the expression, taken from an ExpressionUpdateListener. If the listener is
     * of another type, has no tag path or parent, or derelativize returns null, an
     * ExpressionException naming the path is thrown.
     */
    private static TagPath ensureFullPath(InteractionListener interactionListener, TagPath path) throws ExpressionException {
        if (!TagPathParser.isRelativePath(path)) {
            return path;
        }

        if (interactionListener instanceof ExpressionUpdateListener) {
            ExpressionUpdateListener listener = (ExpressionUpdateListener) interactionListener;

            if (listener.getExpressionTagPath() != null && listener.getExpressionTagPath().getParentPath() != null) {
                TagPath parentPath = listener.getExpressionTagPath().getParentPath();

                TagPath fullPath = TagPathParser.derelativize(path, parentPath);
                if (fullPath != null) {
                    return fullPath;
                }
            }
        }

        throw new ExpressionException(String.format("Invalid relative tag path '%s'. No enclosing tag could be found.", path));
    }
}
