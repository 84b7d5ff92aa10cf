/*
 * Runs a tag's event scripts when its value, quality or timestamp changes, and passes the value
 * itself through untouched. configure compiles the EventScripts property through the
 * TagScriptManager into a TagScriptEvaluator, first rewriting parameter references when the
 * scripts use them. observeValue compares each new value with the previous one and invokes the
 * matching events through doInvoke. The evaluator reports back through onScriptSuccess and
 * onScriptError, which maintain a per-event error map that sampleDiagnostics reports. isFirstEvent
 * makes the first observation after deployment count as a change.
 */
package com.garvozo.ignition.gateway.tags.actors.factories.scripting;

import com.google.common.collect.Sets;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Diagnosable;
import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.PropertyValueSource;
import com.garvozo.ignition.common.config.VersionedPropertySet;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.garvozo.ignition.common.sqltags.scripts.CommonTagScripts;
import com.garvozo.ignition.common.sqltags.scripts.TagScriptMonitor;
import com.garvozo.ignition.common.tags.attribute.CommonTagAttributes;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.util.CloneUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.tags.evaluation.ActorClassification;
import com.garvozo.ignition.gateway.tags.evaluation.ShutdownReason;
import com.garvozo.ignition.gateway.tags.evaluation.TagActor;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;
import com.garvozo.ignition.gateway.tags.model.TagLoggers;
import com.garvozo.ignition.gateway.tags.model.TagProviderLicenseManager;
import com.garvozo.ignition.gateway.tags.scripting.TagScriptEvaluator;
import com.garvozo.ignition.gateway.tags.scripting.TagScriptManager;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Actor to monitor value changes and invoke event scripts as necessary.
 * Scripts are not run once the trial period reported by the
 * {@link TagProviderLicenseManager} has expired.
 */
public class EventScriptActor implements TagActor, TagScriptMonitor, Diagnosable {

    private static final LoggerEx logger = TagLoggers.EXEC_ACTORS.createSubLogger("eventscripts");

    /**
     * Private instance of the license manager.
     */
    private final TagProviderLicenseManager licenseManager;

    /**
     * The current script manager for this object
     */
    private final TagScriptManager scriptManager;

    /**
     * The current target of our scripting events.
     */
    private @Nullable TagScriptEvaluator target;
    /**
     * Null while no event has a recorded error. It is created on the first error and set back to
     * null once the last error clears.
     */
    private Map<String, String> errorMsgs = null;

    /**
     * Change types the qualified-value-change script is configured for. observeValue invokes that
     * script only when the detected changes include at least one of them.
     */
    private EnumSet<TagEventScripts.ChangeType> tvqTypes;

    /**
     * Indicates whether event handlers have been invoked for the first event for this node context
     * since its deployment to the actor host.
     */
    private volatile boolean isFirstEvent = true;

    /**
     * Indicates whether the current event scripts configuration is using parameters.
     */
    private volatile boolean paramsInUse;

    public EventScriptActor(TagProviderLicenseManager licenseManager, TagScriptManager scriptManager) {
        tvqTypes = EnumSet.noneOf(TagEventScripts.ChangeType.class);
        this.licenseManager = licenseManager;
        this.scriptManager = scriptManager;
    }

    @Override
    public ActorClassification actorClassification() {
        return ActorClassification.SCRIPTING;
    }

    @Override
    public void initialize(NodeContext context, BoundPropertySet configuration) {
        configure(context, configuration.get(WellKnownTagProps.EventScripts));
    }

    @Override
    public void destroy(NodeContext context, ShutdownReason reason) {
        // With target cleared, scriptDefined returns false and doInvoke does nothing for any later
        // event.
        target = null;
        logger.debugf("[%s] Actor destroyed", context.getPath());
    }

    @Override
    public boolean attemptConfiguration(NodeContext context, VersionedPropertySet config) {
        // Any change to the scripts themselves is declined, whether or not they use parameters.
        if (config.isModified(WellKnownTagProps.EventScripts)) {
            return false;
        }

        //  only scripts that use parameters can be affected by a change in parameter(s)
        return !(config.isModified(WellKnownTagProps.Parameters) && paramsInUse);
    }

    @Override
    public void addBrowseTraits(NodeDescription.NodeDescriptionBuilder desc) {
        desc.attributes(CommonTagAttributes.Scripting);
    }

    /**
     * State is reset first, so null scripts leave the actor with no target and paramsInUse false,
     * and no event will run.
     */
    protected void configure(NodeContext context, TagEventScripts scripts) {
        paramsInUse = false;
        target = null;
        if (scripts == null) return;

        Optional<PropertyValueSource> params = context.getExpressionBindablePropertyModel();
        // When the scripts reference parameters, they are compiled against the current parameter
        // model. paramsInUse then makes a later parameter change rebuild the actor.
        if (params.isPresent() && EventScriptUtils.hasParameterReferences(scripts, params.get())) {
            scripts = EventScriptUtils.compileParameterReferences(this, scripts, params.get());
            paramsInUse = true;
        }

        // Must be read from the possibly rewritten scripts before compiling, since observeValue
        // filters on it.
        tvqTypes = scripts.getChangeTypes(CommonTagScripts.QUALIFIED_VALUE_CHANGE.getId());

        target = scriptManager.compile(scripts, this);
    }

    @Nullable
    public Set<String> getDefinedIds() {
        // Null means nothing is compiled, which scriptDefined treats as no event being defined.
        return target == null ? null : target.getDefinedIds();
    }

    public void invoke(String id, Object source, TagPath sourcePath, Object... params) {
        if (scriptDefined(id)) {
            doInvoke(id, source, sourcePath, params);
        }
    }

    private void doInvoke(String id, Object source, TagPath sourcePath, Object... params) {
        // Reads the field once, so the null check and the call use the same evaluator even if
        // destroy or configure replaces it in between.
        TagScriptEvaluator target = this.target;
        if (target == null) return;

        if (logger.isTraceEnabled()) {
            logger.tracef("[%s] Invoking event '%s', src=%s, params=%s",
                sourcePath,
                id,
                source,
                Arrays.toString(params));
        }

        target.invoke(id, source, sourcePath, this, params);
    }

    @Override
    public void sampleDiagnostics(DiagnosticsSample sample) {
        Set<String> defined = getDefinedIds();
        if (defined == null) {
            defined = new HashSet<>();
        }

        // "Is Scripted" is reported only when at least one event is compiled.
        if (!defined.isEmpty()) {
            sample.addInfo("Is Scripted", Boolean.TRUE.toString());
        }

        if (errorMsgs != null) {
            // Events with a recorded error are listed even when they are no longer defined.
            defined.addAll(errorMsgs.keySet());
        }

        for (String s : defined) {
            // Each event is labelled with the bundle key sqltags.tagevents.<id>.Name. Events
            // without a stored message are reported as having no error.
            String name = BundleUtil.i18n("sqltags.tagevents." + s + ".Name");
            String err = errorForEvent(s);
            if (err == null) {
                sample.addInfo(name, "<no error>");
            }
            else {
                sample.addError(name, err);
            }
        }
    }

    @Override
    public void onScriptSuccess(String id) {
        synchronized (this) {
            if (errorMsgs != null) {
                errorMsgs.remove(id);
                if (errorMsgs.isEmpty()) {
                    errorMsgs = null;
                }
            }
        }

        logger.tracef("Script success. Id=%s", id);
    }

    @Override
    public void onScriptError(String id, String message, Exception error) {
        boolean setFlag = false;
        synchronized (this) {
            if (errorMsgs == null) {
                errorMsgs = new HashMap<>();
                setFlag = true;
            }
            // The text is the script message, followed by a newline and the exception's string
            // form when an exception is given.
            String msg = String.format("%s%s",
                message,
                error == null ? "" : "\n" + error);
            errorMsgs.put(id, msg);
        }

        if (logger.isDebugEnabled()) {
            // The error is logged only when debug logging is enabled, though it is written at
            // error level.
            logger.errorf("Script error occurred: id=%s, message=%s", id, message, error);
        }
    }

    @Override
    @Nullable
    public QualifiedValue processValue(QualifiedValue value) {
        //  we don't mess w/ values. Just return the incoming value.
        return value;
    }

    /**
     * Invokes the defined event scripts for a tag value change. Nothing is invoked while the provider is
     * inactive, after the trial period has expired, or for backfilled values.
     */
    @Override
    public void observeValue(NodeContext context, @Nullable QualifiedValue previousValue, QualifiedValue newValue, ValueMeta meta) {
        // An early return here leaves isFirstEvent set, so the first event that gets past this
        // check is still treated as the first one.
        if (isNotActive(context) || trialExpired() || meta.isBackFill()) {
            return;
        }

        if (scriptDefined(CommonTagScripts.VALUE_CHANGE)
            && (valueChanged(previousValue, newValue, meta) || isFirstEvent)) {
            // Example: on the first observation, previous Good 5 and new Good 5 with non-initial
            // meta do not differ, but isFirstEvent is true. invokeFirstEvent then runs the script
            // with ValueMeta.get(false, true) in place of meta. When the previous value is null or
            // the Uncertain_InitialValue placeholder, nothing runs.
            if (!meta.isInitial() && isFirstEvent) {
                if (invokeFirstEvent(previousValue)) {
                    invokeScript(CommonTagScripts.VALUE_CHANGE, context, previousValue, newValue,
                        ValueMeta.get(false, true));
                }
            }
            else {
                // Reached when meta is marked initial or this is no longer the first event.
                invokeScript(CommonTagScripts.VALUE_CHANGE, context, previousValue, newValue, meta);
            }
        }

        // QualityChange
        if (scriptDefined(CommonTagScripts.QUALITY_CHANGE)) {
            if (qualityChanged(previousValue, newValue)) {
                invokeScript(CommonTagScripts.QUALITY_CHANGE, context, previousValue, newValue, meta);
            }
        }

        // QualifiedValueChange
        if (scriptDefined(CommonTagScripts.QUALIFIED_VALUE_CHANGE)) {
            // On a first event with a usable previous value, all three change types are forced on.
            boolean considerFirstEvent = isFirstEvent && invokeFirstEvent(previousValue);
            EnumSet<TagEventScripts.ChangeType> changed = EnumSet.noneOf(TagEventScripts.ChangeType.class);

            if (valueChanged(previousValue, newValue, meta) || considerFirstEvent) {
                changed.add(TagEventScripts.ChangeType.VALUE);
            }

            if (qualityChanged(previousValue, newValue) || considerFirstEvent) {
                changed.add(TagEventScripts.ChangeType.QUALITY);
            }

            if (timestampChanged(previousValue, newValue) || considerFirstEvent) {
                changed.add(TagEventScripts.ChangeType.TIMESTAMP);
            }

            // Example: with tvqTypes {QUALITY}, a change in timestamp alone gives an empty
            // intersection and no call. A change in value and quality passes the full changed set
            // {VALUE, QUALITY} to the script, not just the intersection.
            Sets.SetView<TagEventScripts.ChangeType> intersect = Sets.intersection(changed, tvqTypes);
            if (!intersect.isEmpty()) {
                HashSet<String> stringSet = new HashSet<>(intersect.size());
                changed.forEach(change -> stringSet.add(change.name()));
                // The replacement meta is used on any first event, even when considerFirstEvent
                // was false.
                ValueMeta actualMeta = isFirstEvent ? ValueMeta.get(false, true) : meta;
                invokeQualifiedValueChangeScript(context, previousValue, newValue, actualMeta, stringSet);
            }
        }

        // LegacyValueChange
        if (scriptDefined(CommonTagScripts.LEGACY_VALUE_CHANGE)) {
            // Unlike valueChanged, this compares the whole QualifiedValue without unwrapping it
            // first.
            if (legacyValueChanged(previousValue, newValue, meta)) {
                invokeScript(CommonTagScripts.LEGACY_VALUE_CHANGE, context, previousValue, newValue, meta);
            }
        }

        // Cleared after every event that got past the early return, whether or not any script ran.
        isFirstEvent = false;
    }

    private boolean scriptDefined(String id) {
        Set<String> definedIds = getDefinedIds();
        if (definedIds == null) return false;
        return definedIds.contains(id);
    }

    private boolean scriptDefined(CommonTagScripts.EventDescriptor descriptor) {
        return scriptDefined(descriptor.getId());
    }

    private boolean isNotActive(NodeContext context) {
        return !context.getProviderContext().isActive();
    }

    private boolean trialExpired() {
        return licenseManager.isTrialExpired();
    }

    private boolean valueChanged(QualifiedValue previousValue, QualifiedValue newValue, ValueMeta meta) {
        // A value marked initial always counts as changed. Otherwise only the unwrapped values are
        // compared, so a change in quality or timestamp alone does not count.
        return meta.isInitial() || !TypeUtilities.deepEquals(
            BasicQualifiedValue.unwrap(previousValue),
            BasicQualifiedValue.unwrap(newValue),
            true);
    }

    private boolean qualityChanged(QualifiedValue previousValue, QualifiedValue newValue) {
        // a missing previous value counts as a change
        return previousValue == null ||
            !previousValue.getQuality().equals(newValue.getQuality());
    }

    private boolean timestampChanged(QualifiedValue previousValue, QualifiedValue newValue) {
        // Timestamps are compared with equals, and a missing previous value counts as a change.
        return previousValue == null ||
            !previousValue.getTimestamp().equals(newValue.getTimestamp());
    }

    private boolean legacyValueChanged(QualifiedValue previousValue, QualifiedValue newValue, ValueMeta meta) {
        return meta.isInitial() || !TypeUtilities.deepEquals(previousValue, newValue, true);
    }

    private boolean invokeFirstEvent(QualifiedValue previousValue) {
        // The previous value must exist and must not carry the Uncertain_InitialValue quality that
        // a fresh tag starts with.
        return previousValue != null && !previousValue.getQuality().is(QualityCode.Uncertain_InitialValue);
    }

    private void invokeQualifiedValueChangeScript(
        NodeContext context,
        QualifiedValue previousValue,
        QualifiedValue newValue,
        ValueMeta meta,
        Set<String> changeTypes) {
        // Same arguments as invokeScript, with the set of change-type names added at the end.
        doInvoke(CommonTagScripts.QUALIFIED_VALUE_CHANGE.getId(),
            context,
            context.getPath(),
            CloneUtil.cloneQualifiedValue(previousValue),
            CloneUtil.cloneQualifiedValue(newValue),
            meta.isInitial(),
            changeTypes);
    }

    private void invokeScript(CommonTagScripts.EventDescriptor descriptor,
                              NodeContext context,
                              QualifiedValue previousValue,
                              QualifiedValue newValue,
                              ValueMeta meta) {
        doInvoke(descriptor.getId(),
            context,
            context.getPath(),
            CloneUtil.cloneQualifiedValue(previousValue),
            CloneUtil.cloneQualifiedValue(newValue),
            meta.isInitial());
    }

    private String errorForEvent(String id) {
        // Returns null when the map is absent or holds no entry for the id.
        return errorMsgs == null ? null : errorMsgs.get(id);
    }
}
