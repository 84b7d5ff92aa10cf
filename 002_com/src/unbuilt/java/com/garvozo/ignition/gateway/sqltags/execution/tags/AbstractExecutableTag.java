package com.garvozo.ignition.gateway.sqltags.execution.tags;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.model.values.CommonQualities;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.model.values.QualityUtils;
import com.garvozo.ignition.common.sqltags.BasicTagValue;
import com.garvozo.ignition.common.sqltags.TagDefinition;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagDiagnostics;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.TagQualities;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.sqltags.model.types.AgeRestriction;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.DeadbandMode;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;
import com.garvozo.ignition.common.sqltags.model.types.TimestampSource;
import com.garvozo.ignition.gateway.alarming.evaluation.AlarmEvaluator;
import com.garvozo.ignition.gateway.alarming.evaluation.AlarmStateSummary;
import com.garvozo.ignition.gateway.history.HistoricalTagValue;
import com.garvozo.ignition.gateway.history.PackedHistoricalTagValue;
import com.garvozo.ignition.gateway.sqltags.contexts.TagEvaluationContext;
import com.garvozo.ignition.gateway.sqltags.contexts.TagInitializationContext;
import com.garvozo.ignition.gateway.sqltags.contexts.TagUninitializeContext;
import com.garvozo.ignition.gateway.sqltags.execution.Deadband;
import com.garvozo.ignition.gateway.sqltags.execution.ValueScaler;
import com.garvozo.ignition.gateway.sqltags.execution.history.AnalogFanCompressor;
import com.garvozo.ignition.gateway.sqltags.execution.history.DeadbandCompressor;
import com.garvozo.ignition.gateway.sqltags.execution.history.NonCompressor;
import com.garvozo.ignition.gateway.sqltags.execution.history.ValueCompressor;
import com.garvozo.ignition.gateway.sqltags.model.AsyncWriteRequest;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.BasicTagPropertyValue;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.EntityId;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.TagPropertyValue;
import com.garvozo.ignition.gateway.sqltags.providers.OrphanedTagExecutor;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * AbstractExecutableTag is a base class for implementing executable tags. It provides a historizer and an
 * AlarmEvaluator. 
 */
public abstract class AbstractExecutableTag extends AbstractGatewayTag implements TagPropertyValue {
    private boolean isInitialized = false;
    private boolean isEvaluated = false;
    private TagValue curValue = new BasicTagValue(null,DataQuality.UNKNOWN);
    private String tagProblem = null;
    private Exception tagProblemCause = null;
    protected Historizer historizer = null;
    protected AlarmEvaluator alarmEval = null;
    protected ValueScaler scaler = null;
    protected TagPermissions permissions = null;
    protected Deadband deadband = Deadband.NO_DEADBAND;
    private Map<TagProp, TagValue> runtimeProperties = null;
    private String driverName = null;

    protected AbstractExecutableTag() {

    }

    protected AbstractExecutableTag(AbstractExecutableTag copy) {
        setExecutor(copy.getExecutor());
    }

    protected TagEvaluationContext getContext() {
        return getExecutor().getEvaluationContext();
    }

    public TagDiagnostics getDiagnostics() {
        String prob = tagProblem;
        Exception probCause = tagProblemCause;

        // A missing or orphaned executor overrides any recorded problem.
        if (getExecutor() == null || getExecutor() instanceof OrphanedTagExecutor) {
            prob = "Scan class not specified or doesn't exist.";
            probCause = null;
        }

        // With no recorded problem, a bad value quality that has a description is reported as the
        // problem instead.
        if(StringUtils.isEmpty(prob)) {
            Quality q = getValue().getQuality();

            if(!q.isGood() && q.getDescription() != null) {
                prob = q.getDescription().toString();
                probCause = null;
            }
        }
        return new TagDiagnostics(getTagPath(),
                new TagDefinition(this),
                getValue(),
                prob,
                probCause,
                getExecutor() == null?null:getExecutor().getLastEvaluationTime());
    }

    /**
     * Update a property that is used at runtime.  If the internal value changes, then a change event will be 
     * fired for the property.
     * @param prop
     * @param value
     */
    protected void updateRuntimePropertyValue(TagProp prop, Object value) {
        // Only the lazy creation of the map is synchronized. The later get and put on the HashMap
        // run outside the lock.
        synchronized(this) {
            if(runtimeProperties == null)
                runtimeProperties = new HashMap<TagProp, TagValue>();
        }
        TagValue prev = runtimeProperties.get(prop);
        // An event fires only when the value actually differs. TypeUtilities.equals compares the
        // values, so a repeated update with the same value is silent.
        if(prev == null || !TypeUtilities.equals(prev.getValue(), value)) {
            runtimeProperties.put(prop, new BasicTagValue(value));
            fireChangeEvent(prop);
        }
    }

    /**
     * Gets a property value that is used at runtime.  If the property has not been set, then null is returned.
     * @param prop
     * @return
     */
    protected TagValue getRuntimeProperty(TagProp prop) {
        return runtimeProperties == null?null:runtimeProperties.get(prop);
    }

    public void setTagError(String message, Exception cause) {
        // A null cause always overwrites the stored problem. This is how callers clear the error
        // or set a message that has no exception.
        if(cause != null) {
            // The cause is logged only when there is no earlier cause, or when both the exception
            // class and the message differ from the earlier one. Otherwise the call returns before
            // storing anything, so a repeating error keeps its first message and cause and does
            // not flood the log.
            if(tagProblemCause == null || (tagProblemCause.getClass() != cause.getClass() && !TypeUtilities.equals(tagProblemCause.getMessage(), cause.getMessage()))) {
                Logger log;
                if(getExecutor() == null)
                    log = LogManager.getLogger("SQLTags.Tag");
                else
                    log = getExecutor().getTagErrorLogger();
                if(log.isDebugEnabled()) {
                    log.debug(String.format(
                            "[%s] Error occurred in tag%s",
                            getTagPath().toStringPartial(),
                            message == null?".":": "+message),
                            cause);
                }
            } else {
                return;
            }
        }
        tagProblem = message;
        tagProblemCause = cause;
    }


    public boolean isAlarmingSupported() {
        return true;
    }

    protected ValueScaler getScaler() {
        return scaler;
    }

    @Override
    public boolean isEvaluated() {
        return isEvaluated;
    }

    @Override
    public void resetEvaluation() {
        setIsEvaluated(false);
    }

    protected void setIsEvaluated(boolean value) {
        isEvaluated = value;
    }

    /**
     * Updates the current value of the tag without executing the tag. The value is coerced, checked, scaled and
     * passed through the deadband; if it changed, it is stored, a change event is fired and, once initialized,
     * the change is registered with the evaluation context (alarms are evaluated at once for async executors).
     *
     * @param value The new value.
     */
    protected void setCurrentValue(TagValue value) {
        TagValue coercedValue = null;

        coercedValue = coerceAndCheck(value);

        TagValue scaledValue = getScaler().scale(coercedValue);
        // The deadband compares the scaled new value with the stored current value. A change
        // inside the deadband is dropped completely: nothing is stored and no event fires.
        boolean curValChanged = deadband.hasChanged(getValue(), scaledValue);

        if(curValChanged) {
            setValue(scaledValue);
            fireChangeEvent(TagProp.Value);
            // Before initialize(), or without an executor, the value is stored but not registered
            // with the evaluation context. Alarms are evaluated inline only for async executors;
            // others evaluate them in evaluate().
            if(getExecutor() != null && isInitialized()) {
                getExecutor().getEvaluationContext().addValueChange(this);
                if(getExecutor().isAsyncExec())
                    evaluateAlerts();
            }
        }
    }

    /**
     * Triggers tag's dedicated alarm evaluator against tag's current value (if the evaluator was configured).
     * Any unexpected Exceptions during alarm evaluation are logged.
     */
    protected void evaluateAlerts() {
        if(alarmEval != null)  {
            try {
                alarmEval.evaluate(getValue());
            } catch (Exception e) {
                getTagLogger().error(String.format("(%s) Unexpected error evaluating alarms.", getTagPath()), e);
            }
            updateRuntimeAlertProperties(alarmEval.getState());
        }
    }

    protected TagValue coerceAndCheck(TagValue incoming) {
        TagValue coercedValue = null;


        try {
            coercedValue = new BasicTagValue(
                    TypeUtilities.coerceNullSafe(incoming.getValue(), getDataType().getJavaType()),
                    incoming.getQuality(),
                    incoming.getTimestamp());
            Object cvVal = coercedValue.getValue();
            // Float-class tags never hold Infinity or NaN. Such a value becomes null with
            // TAG_EXEC_ERROR quality and records a tag error.
            if(cvVal != null && getDataType().getTypeClass() == DataTypeClass.Float && (Double.isInfinite(TypeUtilities.toDouble(cvVal)) || Double.isNaN(TypeUtilities.toDouble(cvVal)))) {
                ((BasicTagValue)coercedValue).setValue(null);
                ((BasicTagValue)coercedValue).setQuality(DataQuality.TAG_EXEC_ERROR);
                setTagError("Invalid value: Tag value is Infinity or NaN.", null);
            }
        } catch(ClassCastException e) {
            // A value that cannot be converted becomes null with CONFIG_ERROR quality instead of
            // throwing. The raw incoming value is reported in the error message.
            coercedValue = new BasicTagValue(null, DataQuality.CONFIG_ERROR);
            setTagError(String.format("Unable to convert the incoming value [%s] to the datatype of the tag [%s].", TypeUtilities.toString(incoming.getValue()), getDataType()), e);
        }
        return coercedValue;
    }

    /**
     * <p>Configure is a bridge between the class variables as defined in the Tag interface and the configuration 
     * object that is tied to the persistence model. Subclasses call super.configure(def) and then perform
     * additional configuration specific to that class.</p>
     * <p>This base class sets up the historical, alarming, scaling, deadband and permission aspects. For
     * historical, it will call initialize on the Historizer.</p>
     * @param def a Tag object describing configuration.
     */
    @Override
    public void configure(Tag def) {
        super.configure(def);
        // A null definition resets the tag to defaults. The old alarm evaluator is released first
        // so its registration is not leaked. Read/write permissions are the default.
        if(def == null) {
            if(alarmEval != null)
                alarmEval.release();
            alarmEval = null;
            historizer = null;
            scaler = ValueScaler.configure(null);
            deadband = Deadband.NO_DEADBAND;
            permissions = RWPermissions.INSTANCE;
            return;
        }
        setDataType(def.getDataType());
        driverName = (String)def.getAttribute(TagProp.DriverName).getValue();

        // A configured starting value is applied only when it has good quality and the tag accepts
        // external value updates. It is set directly, with no deadband check and no change event.
        if(supportsCurrentValueUpdate() && def.getValue() != null && def.getValue().getQuality().isGood())
            setValue(coerceAndCheck(def.getValue()));

        AlarmConfiguration alarmConfig = def.getAlarmStates();
        if(alarmConfig != null && alarmConfig.getDefinitions().size() > 0) {
            alarmEval = new AlarmConfigHarness(alarmConfig);
        } else {
            alarmEval = null;
        }

        if(TypeUtilities.toBool(def.getAttribute(TagProp.HistoryEnabled).getValue())) {
            historizer = new Historizer();
            historizer.initialize(def);
        } else {
            historizer = null;
        }
        scaler = ValueScaler.configure(def);

        // The value deadband is rebuilt only for numeric types. For other types it keeps its
        // previous value, which starts as NO_DEADBAND.
        if(def.getDataType().isNumeric()) {
            double dbLimit = (Double)def.getAttribute(TagProp.Deadband).getValue();
            Integer dbMode = (Integer)def.getAttribute(TagProp.DeadbandMode).getValue();

            // A missing deadband mode is treated as Absolute. Integer types pass true so the
            // deadband works in whole steps. Percent mode is measured against the EngLow..EngHigh
            // span.
            if(dbMode == null || dbMode == DeadbandMode.Absolute.getIntValue()) {
                deadband = Deadband.createAbsolute(dbLimit, !def.getDataType().isFloatingPoint());
            } else {
                deadband = Deadband.createPercent(
                        TypeUtilities.toDouble(def.getAttribute(TagProp.EngLow).getValue()),
                        TypeUtilities.toDouble(def.getAttribute(TagProp.EngHigh).getValue()),
                        dbLimit);
            }
        }

        switch (def.getAccessRights()) {
            case Read_Only:
                permissions = ReadOnlyPermissions.INSTANCE;
                break;
            case Custom:
                permissions = new CustomPermissions(def.getPermissionModel());
                break;
            default:
                permissions = RWPermissions.INSTANCE;
                break;
        }

        // The runtime property is set when evaluation is disabled. An enabled state replaces an
        // earlier runtime value and is otherwise left to the stored default.
        boolean alertExecEnabled = TypeUtilities.toBool(def.getAttribute(TagProp.AlertExecEnabled).getValue());
        if(!alertExecEnabled || getRuntimeProperty(TagProp.AlertExecEnabled) != null)
            updateRuntimePropertyValue(TagProp.AlertExecEnabled, alertExecEnabled);
    }

    /**
     * Returns true if the initialize() function has been called.
     * @return
     */
    protected boolean isInitialized() {
        return isInitialized;
    }

    /**
     * <p>Initialize registers the configured alarms (or reattaches existing ones when this is not a transfer),
     * applies the alarm evaluation enabled state and marks the tag as initialized.</p>
     * @param context information on why the tag is being initialized.
     */
    @Override
    public void initialize(TagInitializationContext context) {
        // The harness built in configure() is swapped for the evaluator returned by the alarm
        // manager. Registration needs an executor, so it happens here and not in configure(). An
        // evaluator that is already live is reattached, except on a transfer.
        if(alarmEval != null) {
            if(alarmEval instanceof AlarmConfigHarness)
                alarmEval = ((AlarmConfigHarness)alarmEval).initialize();
            else if(!context.isTransfer())
                alarmEval.reattach();
            // The registered evaluator may be null, so it is checked again before it is used.
            if(alarmEval != null)
                alarmEval.setEvaluationEnabled(TypeUtilities.toBool(getAttribute(TagProp.AlertExecEnabled).getValue()));
        }
        isInitialized = true;
    }

    /**
     * <p>unInitialize is the opposite of initialize. It releases the alarms (unless this is a transfer), lets the
     * subclass release its resources and, if a shutdown quality is given, applies it to the current value.</p>
     * @param context
     */
    @Override
    public final void unInitialize(TagUninitializeContext context) {
        // Alarms are released and the subclass hook runs only if the tag was initialized and still
        // has an executor. A transfer keeps its alarms for the next owner.
        if(isInitialized && getExecutor() != null) {
            if(!context.isTransfer() && alarmEval != null)
                alarmEval.release();
            internalUninitialize(context);
        }
        isInitialized = false;
        // The shutdown quality goes through setCurrentValue after isInitialized is cleared.
        // Because of that order, it fires a change event but is not queued with the evaluation
        // context.
        if(context.getShutdownQuality() != null) {
            setCurrentValue(new BasicTagValue(getValue().getValue(), context.getShutdownQuality()));
        }
    }

    /**
     * Gives the class a chance to do any uninitialization. Called from unInitialize when the tag was initialized
     * and has an executor.
     */
    protected void internalUninitialize(TagUninitializeContext context) {

    }

    /**
     * <p>getAttribute is used to get the current value for various properties of this tag. Value, quality,
     * last change, name, history and driver properties are answered here, then runtime properties, and
     * everything else is passed to the superclass.</p>
     * @param prop the property to get the value for.
     * @return a TagValue representing the current value. The Quality code must represent whether or not the value is valid.
     */
    @Override
    public TagValue getAttribute(TagProp prop) {
        if(prop.equals(TagProp.Value)) {
            TagValue curVal = getValue();
            // A null current value falls through to the UNKNOWN result at the end.
            if(curVal != null)
                return curVal;
        }
        else if(prop.equals(TagProp.Quality)) {
            TagValue curVal = getValue();
            // The quality is returned as the value of a GOOD_DATA TagValue, so reading it always
            // succeeds.
            return new BasicTagValue(curVal == null?DataQuality.UNKNOWN:curVal.getQuality(), DataQuality.GOOD_DATA);
        }
        else if(prop.equals(TagProp.LastChange)) {
            TagValue curVal = getValue();
            if(curVal != null)
                return new BasicTagValue(curVal.getTimestamp(), DataQuality.GOOD_DATA);
        }
        else if(prop.equals(TagProp.Name)) {
            return new BasicTagValue(getName());
        }
        else if(prop.equals(TagProp.HistoryEnabled)) {
            return new BasicTagValue(historizer != null);
        }
        else if(prop.equals(TagProp.PrimaryHistoryProvider)) {
            return new BasicTagValue(historizer == null?TagProp.PrimaryHistoryProvider.getDefaultValue():historizer.provider);
        }
        else if(prop.equals(TagProp.HistoricalScanclass)) {
            return new BasicTagValue(historizer == null?TagProp.HistoricalScanclass.getDefaultValue():historizer.histSC);
        }
        else if(prop.equals(TagProp.DriverName)) {
            return new BasicTagValue(driverName);
        }
        else {
            // Runtime properties take precedence over the stored configuration in the superclass.
            TagValue v = getRuntimeProperty(prop);
            if(v != null)
                return v;
            return super.getAttribute(prop);
        }
        return new BasicTagValue(null, DataQuality.UNKNOWN);
    }

    /**
     * Evaluate is the main opportunity for a tag to execute. The class should perform its execution and update any
     * state (current value), and/or perform actions on external systems (drivers). If a tag is not initialized, then
     * this function does nothing.
     */
    @Override
    public final void evaluate() {
        try {
            // An uninitialized tag never runs. isEvaluated makes evaluate() run at most once until
            // resetEvaluation() is called.
            if(!isInitialized) {
                getTagLogger().trace(String.format("Won't execute tag '%s': tag has not yet been initialized.", getTagPath()));
                return;
            }
            if(isEvaluated()) {
                return;
            }
            // The tag is marked as evaluated before it runs. If the subclass throws, the tag still
            // counts as evaluated for this cycle, and the exception is recorded as the tag error.
            setIsEvaluated(true);
            internalEvaluate();
            evaluateAlerts();
        } catch (Exception e) {
            setTagError("Unexpected error executing tag.",e);
        }
    }

    /**
     * Hook for the subclass's execution, called from evaluate() before the alarms are evaluated.
     */
    protected void internalEvaluate() {

    }

    /**
     * Executes the historical compressor, if enabled.
     * @param context the evaluation context.
     */
    @Override
    public void evaluateHistory(TagEvaluationContext context) {
        if(historizer != null)
            historizer.evaluateHistory(context);
    }

    /**
     * Returns true if this tag supports having its value changed by an external source. This is based on the type of
     * tag that it is, and does not depend on the access rights.
     * @return
     */
    @Override
    public boolean supportsCurrentValueUpdate() {
        return false;
    }

    /**
     * <p>Updates the current value of the tag, if this tag supports current value updates.</p>
     * @param value
     */
    @Override
    public final void updateCurrentValue(TagValue value) {
        if(supportsCurrentValueUpdate())
            internalUpdateCurrentValue(value);
    }

    /**
     * <p>Called to handle the incoming value change, which will allow inner classes to handle the change in whatever
     * was easiest for them. By default, will call setCurrentValue which may or may not be desirable.</p>
     * <p>This function is only called for classes that return supportsCurrentValueUpdate() == true.</p>
     * @param value
     */
    protected void internalUpdateCurrentValue(TagValue value) {
        setCurrentValue(value);
    }

    /**
     * Returns true if a value write may occur, at least from the point of view of this class. Subclasses
     * override this.
     * @return
     */
    @Override
    public boolean isWritable() {
        return false;
    }

    /**
     * <p>Performs a write on this tag.</p>
     * <p>For value writes, we coerce and descale the value and then call the internalWrite function. In the event
     * of an exception, the write result is set to an internal error. Other properties are handled by
     * internalPropertyWrite.</p>
     * @param value
     */
    @Override
    public void write(AsyncWriteRequest<TagPath> value) {

        if(value.getTarget().getProperty().equals(TagProp.Value)) {
            if(isWritable()) {
                try {
                    Object writeValue = null;
                    Object coreValue = null;
                    boolean isQualWrite = false;
                    // A null request value skips coercion and scaling, so internalWrite receives
                    // the original request.
                    if(value != null) {
                        coreValue = value.getValue();
                        // For a QualifiedValue only the inner value is coerced and descaled. Its
                        // quality and timestamp are put back on the result afterwards.
                        if(coreValue instanceof QualifiedValue) {
                            isQualWrite = true;
                            coreValue = ((QualifiedValue)coreValue).getValue();
                        }
                        try {
                            writeValue = TypeUtilities.coerce(coreValue, getDataType().getJavaType());
                        } catch(ClassCastException cce) {
                            value.setResult(QualityUtils.derive(DataQuality.TYPE_CONVERSION_ERROR, "TagQualities.Errors.ValueCastError", value.getValue(), getDataType()));
                            return;
                        }
                    }
                    if(writeValue != null && getScaler().isEnabled()) {
                        TagValue tv = new BasicTagValue(writeValue);
                        tv = getScaler().deScale(tv);
                        // Descaling can report a limit exceeded. In that case the write is refused
                        // before internalWrite is called.
                        if(DataQuality.OPC_LIMIT_EXCEEDED.equals(tv.getQuality())) {
                            value.setResult(QualityUtils.derive(DataQuality.OPC_LIMIT_EXCEEDED, "TagQualities.Common.LIMIT_EXCEEDED"));
                            return;
                        }
                        writeValue = tv.getValue();
                    }
                    if(writeValue != null) {
                        if(isQualWrite) {
                            QualifiedValue qv = (QualifiedValue)value.getValue();
                            writeValue = new BasicTagValue(writeValue, qv.getQuality(), qv.getTimestamp());
                        }
                        // The coerced and descaled value is wrapped in a new request. The result
                        // is still reported through the original request.
                        value = new ModifiedValueAsyncWriteRequest<TagPath>(value, writeValue);
                    }
                    internalWrite(value);
                } catch(Exception e) {
                    value.setResult(QualityUtils.derive(CommonQualities.INTERNAL_ERROR, LocalizedString.createRaw(e.toString())));
                    // The stack trace is logged only when debug is enabled, but it is logged at
                    // error level.
                    if(getTagLogger().isDebugEnabled())
                        getTagLogger().error("Unexpected error executing write.", e);
                }
            } else {
                value.setResult(TagQualities.NO_WRITE_SUPPORT);
            }
        } else {
            internalPropertyWrite(value);
        }
    }

    protected void internalWrite(AsyncWriteRequest<TagPath> value) {
        value.setResult(TagQualities.NO_WRITE_SUPPORT);
    }


    /**
     * Implements write support for standard tag properties.
     * @param value
     */
    protected void internalPropertyWrite(AsyncWriteRequest<TagPath> value) {
        TagProp prop = value.getTarget().getProperty();
        TagValue coercedVal = null;
        BasicTagPropertyValue toStore = null;

        try {
            coercedVal = new BasicTagValue(
                    TypeUtilities.coerce(value.getValue(), prop.getType()));
        } catch(Exception e) {
            value.setResult(QualityUtils.derive(DataQuality.TYPE_CONVERSION_ERROR,
                    "CommonQualities.TYPE_CONVERSION_ERROR.Details",
                    value.getValue(),
                    prop.getTypeClass().name()));
            return;
        }
        toStore = new BasicTagPropertyValue(
                getEntityId(),
                coercedVal,
                prop);

        // hint 2 for persisted properties, hint 1 for runtime properties
        if(!prop.isRuntimeProperty()) {
            toStore.setHint(2, true);
        } else {
            toStore.setHint(1, true);
            updateRuntimePropertyValue(prop, coercedVal.getValue());
        }

        getContext().addValueChange(toStore);
        // Alarms are re-evaluated only when the enabled flag actually flips, so a repeated write
        // does nothing more.
        if(TagProp.AlertExecEnabled.equals(prop) && alarmEval != null) {
            boolean newVal = TypeUtilities.toBool(coercedVal.getValue());
            boolean oldVal = alarmEval.isEvaluationEnabled();
            alarmEval.setEvaluationEnabled(newVal);
            if(newVal != oldVal)
                evaluateAlerts();
        }
        value.setSuccess();
    }

    int lastSummaryHash = 0;

    /**
     * Updates the runtime AlertXXX properties.
     * We only update them if the hash code of the new summary is different from the previous.
     * @param summary
     */
    protected void updateRuntimeAlertProperties(AlarmStateSummary summary) {
        // The hash is used to detect change. Two different summaries with the same hash would skip
        // the update. A null summary never updates the properties.
        if(summary != null && lastSummaryHash != summary.hashCode()) {
            lastSummaryHash = summary.hashCode();
            updateRuntimePropertyValue(TagProp.AlertActive, summary.hasActive());
            // A missing time, name or priority is published as null. A missing priority is
            // published as -1.
            updateRuntimePropertyValue(TagProp.AlertActiveTime, summary.getMostRecentActiveTime() == null?null:new Date(summary.getMostRecentActiveTime()));
            updateRuntimePropertyValue(TagProp.AlertCurrentState, summary.getHighestActiveName());
            AlarmPriority prio = summary.getHighestActivePriority();
            updateRuntimePropertyValue(TagProp.AlertCurrentSeverity, prio == null?-1:prio.getIntValue());
            // The alarm counts as acknowledged only while it is active and has no unacknowledged
            // active alarms. With no active alarms it is false.
            updateRuntimePropertyValue(TagProp.AlertAcknowledged, summary.hasActive() && summary.getActiveUnacked() == 0);

            updateRuntimePropertyValue(TagProp.AlarmActiveAckCount, summary.getActiveAcked());
            updateRuntimePropertyValue(TagProp.AlarmActiveUnackCount, summary.getActiveUnacked());
            updateRuntimePropertyValue(TagProp.AlarmClearUnackCount, summary.getClearedUnacked());
            updateRuntimePropertyValue(TagProp.AlarmHighestAckName, summary.getHighestAckedName());
            prio = summary.getHighestAcked();
            updateRuntimePropertyValue(TagProp.AlarmHighestAckPriority, prio == null?-1:prio.getIntValue());
            updateRuntimePropertyValue(TagProp.AlarmHighestUnackName, summary.getHighestUnackedName());
            prio = summary.getHighestUnacked();
            updateRuntimePropertyValue(TagProp.AlarmHighestUnackPriority, prio == null?-1:prio.getIntValue());
        }
    }

    public TagValue getValue() {
        return curValue;
    }

    protected void setValue(TagValue value) {
        curValue = value;
    }

    public DataType getDataType() {
        return dType;
    }

    public void setDataType(DataType value) {
        dType = value;
    }

    DataType dType;

    public String getName() {
        return getTagPath().getItemName();
    }

    public TagPermissionsModel getPermissionModel() {
        return permissions.getPermissionModel();
    }

    public AccessRightsType getAccessRights() {
        return permissions.getRights();
    }

    public  boolean isEnabled() {
        return true;
    }

    public EntityId getId() {
        return getEntityId();
    }

    public DataTypeClass getDataTypeClass() {
        return getDataType().getTypeClass();
    }

    public TagProp getProperty() {
        return TagProp.Value;
    }

    public boolean hasHintConfig() {
        return false;
    }

    public boolean hasHintPersistent() {
        return false;
    }

    protected static abstract class TagPermissions {
        public abstract AccessRightsType getRights();
        public TagPermissionsModel getPermissionModel() {
            return null;
        }
    }

    protected static class ReadOnlyPermissions extends TagPermissions {
        public static final ReadOnlyPermissions INSTANCE = new ReadOnlyPermissions();
        public AccessRightsType getRights() {
            return AccessRightsType.Read_Only;
        }
    }

    protected static class RWPermissions extends TagPermissions {
        public static final RWPermissions INSTANCE = new RWPermissions();
        public AccessRightsType getRights() {
            return AccessRightsType.Read_Write;
        }
    }

    protected static class CustomPermissions extends TagPermissions {
        TagPermissionsModel model;
        public CustomPermissions(TagPermissionsModel model) {
            this.model = model;
        }
        public AccessRightsType getRights() {
            return AccessRightsType.Custom;
        }

        @Override
        public TagPermissionsModel getPermissionModel() {
            return model;
        }
    }



    protected class Historizer {
        ValueCompressor comp = null;
        private InterpolationMode queryMode;
        private String provider;
        private TimestampSource tsSource;
        private String histSC;
        private int histCycles = 0;
        private int maxAge = -1;
        private long lastTimestamp = 0;


        public void initialize(Tag def) {
            histSC = (String)def.getAttribute(TagProp.HistoricalScanclass).getValue();
            // HistoryMaxAge counts scan cycles and is used only when the age mode is Capped.
            // Otherwise it is -1, which means no limit.
            maxAge = (Integer)def.getAttribute(TagProp.HistoryMaxAgeMode).getValue() == AgeRestriction.Capped.getIntValue()?(Integer)def.getAttribute(TagProp.HistoryMaxAge).getValue():-1;
            double deadband = (Double)def.getAttribute(TagProp.HistoricalDeadband).getValue();

            queryMode = InterpolationMode.getTypeForValue((Integer)def.getAttribute(TagProp.InterpolationMode).getValue());
            // Plain Analog history is always stored as Analog_Compressed. getAttribute reports
            // queryMode indirectly through the packed values, so later readers see the compressed
            // mode.
            if(queryMode == InterpolationMode.Analog)
                queryMode = InterpolationMode.Analog_Compressed;

            provider = (String)def.getAttribute(TagProp.PrimaryHistoryProvider).getValue();
            if(StringUtils.isBlank(provider))
                provider = null;

            tsSource = TimestampSource.getTypeForValue((Integer)def.getAttribute(TagProp.HistoryTimestampSource).getValue());

            // Without a provider no compressor is built. evaluateHistory returns early on a null
            // provider, so comp is never touched while it is null.
            if(provider == null) {
                // if a provider isn't set, then the other variables don't matter.
            } else if(maxAge == 1 || deadband == 0) {
                comp = new NonCompressor(maxAge == 1);
            } else if(queryMode == InterpolationMode.Discrete || queryMode == InterpolationMode.Analog_Deadband || !getDataType().isNumeric()) {
                Integer dbMode = (Integer)def.getAttribute(TagProp.HistoricalDeadbandMode).getValue();
                Deadband d;
                // A non-numeric type cannot take a numeric deadband, so every change counts.
                if(!getDataType().isNumeric() || deadband == 0) {
                    d = Deadband.NO_DEADBAND;
                } else if(dbMode == null || dbMode == 0) {
                    d = Deadband.createAbsolute(deadband, !getDataType().isFloatingPoint());
                } else {
                    d = Deadband.createPercent((Double)def.getAttribute(TagProp.EngLow).getValue(), (Double)def.getAttribute(TagProp.EngHigh).getValue(), deadband);
                }
                comp = new DeadbandCompressor(d);
            } else {
                comp = new AnalogFanCompressor(deadband, getDataType());
            }
        }

        public String getHistoricalScanclass() {
            return histSC;
        }

        public String getProvider() {
            return provider;
        }

        public void evaluateHistory(TagEvaluationContext context) {
            if(provider == null)
                return;

            TagValue vs = getValue();
            if(tsSource == TimestampSource.System)
                vs = new BasicTagValue(vs.getValue(), vs.getQuality(), new Date());

            List<TagValue> toStore = comp.putValue(vs);

            // Counts only cycles where the compressor stored nothing. Once histCycles reaches
            // maxAge the compressor is flushed, so a value is forced out at least every maxAge
            // quiet cycles. With maxAge 3, two quiet cycles pass and the third one flushes. A
            // maxAge of -1 (uncapped) never forces a flush.
            if((toStore == null || toStore.size() == 0) && maxAge >= 0) {
                if(++histCycles >= maxAge) {
                    toStore = comp.flush();
                    histCycles = 0;
                }
            } else {
                histCycles = 0;
            }

            if(toStore != null) {
                for(TagValue v: toStore) {
                    // Values whose timestamp equals the last one stored are skipped. This keeps a
                    // flush from storing a point the compressor already returned, and keeps a
                    // System timestamp source from storing twice in the same millisecond.
                    // lastTimestamp is updated even for skipped values.
                    if(lastTimestamp != v.getTimestamp().getTime()) {
                        HistoricalTagValue val = new PackedHistoricalTagValue(getTagPath(), getDataType().getTypeClass(), queryMode, tsSource, v);
                        context.storeHistoricalValue(provider, val);
                    }
                    lastTimestamp = v.getTimestamp().getTime();
                }
            }
        }
    }

    /**
     * A placeholder that carries the configuration until initialize() registers the real
     * evaluator. Calling evaluate() on it throws, and that exception is logged by evaluateAlerts.
     */
    protected class AlarmConfigHarness implements AlarmEvaluator {
        AlarmConfiguration config;
        public AlarmConfigHarness(AlarmConfiguration config) {
            this.config = config;
        }
        public AlarmEvaluator initialize() {
            QualifiedPath path = getExecutor().getObjectPath();
            path = path.extend("tag", getTagPath().toStringPartial());
            return getExecutor().getGatewayContext().getAlarmManager().registerAlarm(path, config, getExecutor().createExpressionParseContext(getTagPath()));
        }

        @Override
        public void evaluate(QualifiedValue value) {
            throw new RuntimeException("Tag has not been properly initialized.");
        }

        @Override
        public void release() {
        }

        @Override
        public void reattach() {
        }

        @Override
        public AlarmStateSummary getState() {
            return null;
        }

        @Override
        public boolean isEvaluationEnabled() {
            return true;
        }

        @Override
        public void setEvaluationEnabled(boolean value) {
        }
    }

    /**
     * Wraps a write request so that only the value is replaced. The target and the result are
     * delegated to the original request.
     */
    protected class ModifiedValueAsyncWriteRequest<T> implements AsyncWriteRequest<T> {
        private final AsyncWriteRequest<T> internal;
        private final Object newVal;

        public ModifiedValueAsyncWriteRequest(AsyncWriteRequest<T> orig, Object newVal) {
            this.internal = orig;
            this.newVal = newVal;
        }

        public Object getValue() {
            return newVal;
        }

        public T getTarget() {
            return internal.getTarget();
        }

        public Quality getResult() {
            return internal.getResult();
        }

        public void setSuccess() {
            internal.setSuccess();
        }

        public void setResult(Quality value) {
            internal.setResult(value);
        }
    }
}
