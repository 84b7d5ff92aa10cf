package com.garvozo.ignition.gateway.sqltags.execution.tags;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.sqltags.BasicTagValue;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagDiagnostics;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.TagQualities;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;
import com.garvozo.ignition.gateway.sqltags.contexts.TagEvaluationContext;
import com.garvozo.ignition.gateway.sqltags.contexts.TagInitializationContext;
import com.garvozo.ignition.gateway.sqltags.contexts.TagUninitializeContext;
import com.garvozo.ignition.gateway.sqltags.model.AsyncWriteRequest;
import com.garvozo.ignition.gateway.sqltags.model.TagExecutor;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.BasicTagPropertyValue;

import org.apache.log4j.Logger;

/**
 * Stands in for a tag that is disabled.  This object exists to isolate the disabled tag functionality
 * from other tag types;
 * 
 */
public class DisabledTag extends AbstractGatewayTag {

	/**
	 * These fields are copied from the definition at configure time and then returned as they are.
	 */
	private TagType type;
	private DataType dType;
	private AccessRightsType accessRights;
	private AlarmConfiguration alarmStates;
	private TagPermissionsModel permModel;
	/**
	 * Held here in place of the base class's owner field, since both accessors are overridden.
	 */
	private TagExecutor executor;

	/**
	 * Disabled tags have no tag logger.
	 */
	protected Logger getTagLogger() {
		// Returning null also keeps the base getAttribute from logging its config-provider
		// warning.
		return null;
	}

    @Override
    public void configure(Tag def) {
		super.configure(def);
		// A null definition gives default type, data type and access, and leaves alarm states and
		// the permission model null.
		if (def == null) {
			// these are just sane defaults.
			type = TagType.DB;
			dType = DataType.String;
			accessRights = AccessRightsType.Read_Only;
		}
		else {
			this.type = def.getType();
			this.dType = def.getDataType();
			this.accessRights = def.getAccessRights();
			this.alarmStates = def.getAlarmStates();
			this.permModel = def.getPermissionModel();
		}
	}

	/**
	 * Reports the value, quality and last change as disabled, and the tag as not enabled.
	 */
	public TagValue getAttribute(TagProp prop) {
        // Value, quality, last change and enabled come from here; any other property falls to the
        // base class.
        if (TagProp.Value.equals(prop))
            return new BasicTagValue(null, DataQuality.DISABLED);
        if (TagProp.Quality.equals(prop))
            return new BasicTagValue(DataQuality.DISABLED, DataQuality.GOOD_DATA);
        if (TagProp.LastChange.equals(prop))
            return new BasicTagValue((Object)(null), DataQuality.DISABLED);
        if (TagProp.Enabled.equals(prop)) {
        	return new BasicTagValue((Object)Boolean.FALSE, DataQuality.GOOD_DATA);
        }
        return super.getAttribute(prop);
    }

	/**
	 * Trivial implementation of enabled check.
	 */
	public boolean isEnabled() {
		return false;
	}

	/**
	 * Trivial implementation
	 */
	public TagValue getValue() {
		return TagValue.DISABLED;
	}

	/**
	 * Trivial implementation.
	 */
	public void initialize(TagInitializationContext cic) {
		// nothing to do.
	}

	/**
	 * Trivial implementation
	 */
	public TagType getType() {
		return type;
	}

	/**
	 * Trivial implementation
	 */
	public DataType getDataType() {
		return dType;
	}

	/**
	 * Trivial implementation.
	 */
	public void unInitialize(TagUninitializeContext uic) {
		// nothing to do.
	}

	/**
	 * Trivial implementation
	 */
	public void setExecutor(TagExecutor value) {
		executor = value;
	}

	/**
	 * Trivial implementation
	 */
	public TagExecutor getExecutor() {
		return executor;
	}

	/**
	 * Trivial implementation.
	 */
	public boolean isEvaluated() {
		return false;
	}

	/**
	 * Trivial implementation
	 */
	public void resetEvaluation() {
		// nothing to do.
	}

	/**
	 * Trivial implementation
	 */
	public void evaluate() {
		// nothing to do.
	}

	/**
	 * Trivial implementation
	 */
	public void evaluateHistory(TagEvaluationContext context) {
		// nothing to do.
	}

	/**
	 * Always false.
	 */
	public boolean isWritable() {
		return false;
	}

	/**
	 * Always false.
	 */
	public boolean supportsCurrentValueUpdate() {
		return false;
	}

	/**
	 * No implementation required.
	 */
	public void updateCurrentValue(TagValue value) {
		// nothing to do.
	}

	/**
	 * Will disallow any write operations except of the enabled property, in which case the
	 * new enabled value is queued as a value change on the evaluation context.
	 */
	public void write(AsyncWriteRequest<TagPath> value) {

    	// Only the Enabled property may be written; every other target fails with NOT_ENABLED.
    	if (value.getTarget().getProperty() == TagProp.Enabled) {

			// The value is converted to a boolean before it is queued.
			BasicTagPropertyValue toStore = new BasicTagPropertyValue(getEntityId(),
					new BasicTagValue(TypeUtilities.toBool(value.getValue())), TagProp.Enabled);
			// hint keys 1 and 2
			toStore.setHint(1, true);
			toStore.setHint(2, true);
			// Requires an executor to be set; the change is queued on its evaluation context, not
			// applied here.
			getExecutor().getEvaluationContext().addValueChange(toStore);
    		// Success means the change was queued, not that the tag is enabled yet.
    		value.setSuccess();
    	}
    	else {
    		value.setResult(TagQualities.NOT_ENABLED);
    	}
	}

	/**
	 * Diagnostics report the disabled value.
	 */
	public TagDiagnostics getDiagnostics() {
		// Diagnostics carry the constant disabled value.
		return new TagDiagnostics(getTagPath(), this, getValue(), null);
	}

    public boolean isAlarmingSupported() {
        return false;
    }

	/**
	 * Returns the alarm states.
	 */
	public AlarmConfiguration getAlarmStates() {
		return alarmStates;
	}

	public TagPermissionsModel getPermissionModel() {
		return permModel;
	}

	public AccessRightsType getAccessRights() {
		return accessRights;
	}

}
