package com.garvozo.ignition.gateway.sqltags.execution.tags;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.sqltags.BasicTagValue;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagDiagnostics;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;
import com.garvozo.ignition.gateway.sqltags.contexts.TagEvaluationContext;
import com.garvozo.ignition.gateway.sqltags.contexts.TagInitializationContext;
import com.garvozo.ignition.gateway.sqltags.contexts.TagUninitializeContext;
import com.garvozo.ignition.gateway.sqltags.model.AsyncWriteRequest;

/**
 * An ExternalTag is a tag whose value is fed to it from outside instead of being
 * evaluated by the tag itself. It is not writable and does not support alarming.
 */
public class ExternalTag extends AbstractGatewayTag {
    protected TagType tagType;
    /**
     * Starts stale, so values fed before setStale(false) report STALE.
     */
    protected boolean isStale = true;
    protected Quality trueQuality = DataQuality.UNKNOWN;
    protected TagValue value = new BasicTagValue(null, DataQuality.UNKNOWN);
    protected DataType dType = DataType.String;
    protected String scanClass;
    protected String driver;

    public ExternalTag(TagType tagType) {
        this.tagType = tagType;
    }

    public ExternalTag(ExternalTag copy) {
        // Only the tag type is copied; value, quality and configuration start at defaults.
        this.tagType = copy.getType();
    }

    public boolean isEnabled() {
        //yeah, we're enabled. intrinsically.
        return true;
    }

    public TagValue getValue() {
        return value;
    }

    /**
     * Configure the driver-based implementation
     *
     * @param def the tag definition
     */
    public void configure(Tag def) {
        super.configure(def);
        dType = def.getDataType();
        scanClass = (String) def.getAttribute(TagProp.ScanClass).getValue();
        driver = (String) def.getAttribute(TagProp.DriverName).getValue();

        //if the def has a value, use it
        if(def.getValue() != null) {
            // Passed as external input, so its quality becomes trueQuality.
            setCurrentValue(def.getValue(), false);
        }
    }

    /**
     * Setting the staleness on the tag. While stale, the tag reports STALE quality;
     * otherwise the last quality that was fed in.
     *
     * @param isStale is the tag stale?
     */
    public void setStale(boolean isStale) {
        if(this.isStale != isStale) {
            this.isStale = isStale;
            TagValue v = getValue();
            setCurrentValue(new BasicTagValue(v.getValue(), (isStale ? DataQuality.STALE : trueQuality), v.getTimestamp()), true);
        }
    }

    /**
     * Update the current value of the tag.
     *
     * @param value value to set as the current value
     */
    public void updateCurrentValue(TagValue value) {
        setCurrentValue(value, false);
    }

    protected void setCurrentValue(TagValue value, boolean internal) {
        // Internal calls come from setStale and must not overwrite the fed quality with STALE.
        if(!internal)
            trueQuality = value.getQuality();
        // While stale, any incoming quality is replaced by STALE, but trueQuality keeps the fed
        // quality so setStale(false) restores it.
        if(isStale && !DataQuality.STALE.equals(value.getQuality()))
            value = new BasicTagValue(value.getValue(), DataQuality.STALE, value.getTimestamp());
        value = coerceAndCheck(value);
        //update our current value
        if(!getValue().equals(value, true)) { //byValue...
            this.value = value;
            fireChangeEvent(TagProp.Value);
        }
    }

    /**
     * Method to coerce a value to an appropriate Java type
     *
     * @param incoming  tag value with original value
     */
    protected TagValue coerceAndCheck(TagValue incoming) {
        TagValue coercedValue = null;
        try {
            coercedValue = new BasicTagValue(TypeUtilities.coerceNullSafe(incoming.getValue(), getDataType().getJavaType()),
                incoming.getQuality(), incoming.getTimestamp());
            Object cvVal = coercedValue.getValue();

            // For float types, infinite or NaN results become null with TAG_EXEC_ERROR, for
            // example 1.0/0.0 coerced to Double.
            if(cvVal != null && getDataType().getTypeClass() == DataTypeClass.Float && (Double.isInfinite(TypeUtilities.toDouble(cvVal)) || Double.isNaN(TypeUtilities.toDouble(cvVal)))){
                ((BasicTagValue)coercedValue).setValue(null);
                ((BasicTagValue)coercedValue).setQuality(DataQuality.TAG_EXEC_ERROR);
            }

        } catch(ClassCastException e) {
            //couldn't convert the value to correct type
            coercedValue = new BasicTagValue(null, DataQuality.CONFIG_ERROR);
        }
        return coercedValue;
    }

    public TagType getType() {
        return tagType;
    }

    public DataType getDataType() {
        return dType;
    }

    public TagValue getAttribute(TagProp prop) {
        if(prop == TagProp.Value)
            return getValue();
        else if(prop == TagProp.DataType)
            return new BasicTagValue(getDataType());
        else if(prop == TagProp.ScanClass)
            return new BasicTagValue(scanClass);
        else if(prop == TagProp.HistoryEnabled)
            return new BasicTagValue(false);
        else if(prop == TagProp.DriverName)
            return new BasicTagValue(driver);
        else
            return super.getAttribute(prop);
    }

    public boolean supportsCurrentValueUpdate() {
        return true;
    }

    @Override
    public TagDiagnostics getDiagnostics() {
        return null;
    }

    //methods that no-ops or return true for evaluation-related
    public void initialize(TagInitializationContext context) {
    }

    public void unInitialize(TagUninitializeContext context) {

    }

    public boolean isEvaluated() {
        return true;
    }

    @Override
    public void resetEvaluation() {
    }

    @Override
    public void evaluate() {
        //no op -- we're fed
    }

    public void evaluateHistory(TagEvaluationContext context) {
        //no op
    }

    @Override
    public boolean isWritable() {
        return false;
    }

    @Override
    public void write(final AsyncWriteRequest<TagPath> value) {
        //no write
    }

    /**
     * Returns the access rights held in the tag's AccessRights attribute.
     */
    public AccessRightsType getAccessRights() {
        return (AccessRightsType) getAttribute(TagProp.AccessRights).getValue();
    }

    @Override
    public TagPermissionsModel getPermissionModel() {
        Tag def = getConfigProvider().getDefinition(getEntityId());
        return def == null ? null : def.getPermissionModel();
    }

    @Override
    public AlarmConfiguration getAlarmStates() {
        Tag def = getConfigProvider().getDefinition(getEntityId());
        return def == null ? null: def.getAlarmStates();
    }

    @Override
    public boolean isAlarmingSupported() {
        return false;
    }
}
