/*
 * Stands in for another executable tag that it wraps, reading its type, data type, enabled flag,
 * access rights, permissions and alarm settings from the wrapped tag. Its value is always a fixed
 * null with TAG_LIMIT_EXCEEDED quality. Initialization, evaluation and current-value update calls
 * do nothing. Each write request is answered with TAG_LIMIT_EXCEEDED without writing anything. The
 * wrapped tag is kept as given and is returned by getWrappedTag.
 */
package com.garvozo.ignition.gateway.sqltags.execution.tags;

import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.sqltags.BasicTagValue;
import com.garvozo.ignition.common.sqltags.model.TagDiagnostics;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;
import com.garvozo.ignition.gateway.sqltags.contexts.TagEvaluationContext;
import com.garvozo.ignition.gateway.sqltags.contexts.TagInitializationContext;
import com.garvozo.ignition.gateway.sqltags.contexts.TagUninitializeContext;
import com.garvozo.ignition.gateway.sqltags.model.AsyncWriteRequest;
import com.garvozo.ignition.gateway.sqltags.model.ExecutableTag;

public class NotLicensedTag extends AbstractGatewayTag {
	/**
	 * One shared instance is returned by every wrapper, so all of them report the same null value
	 * and TAG_LIMIT_EXCEEDED quality, with no timestamp passed.
	 */
	private static final TagValue NOT_LICENSED = new BasicTagValue(null,DataQuality.TAG_LIMIT_EXCEEDED); 

	private ExecutableTag internalTag;
	
	/**
	 * @param wrappedTag The tag we're supposed to be, but exceeded (or are violating) the license limits.
	 */
	public NotLicensedTag(ExecutableTag wrappedTag) {
		// Rejecting a wrapper as input keeps nesting to one level, so getWrappedTag never returns
		// another wrapper.
		if(wrappedTag instanceof NotLicensedTag) {
			throw new IllegalArgumentException("Cannot wrap 'not licensed' tag type.");
		}
		
		this.internalTag = wrappedTag;
		// Config provider, entity id and tag path are copied from the wrapped tag so the wrapper
		// carries the same identity; getDiagnostics reads the path set here.
		this.setConfigProvider(wrappedTag.getConfigProvider());
		this.setEntityId(wrappedTag.getEntityId());
		this.setTagPath(wrappedTag.getTagPath());
	}
	
	public ExecutableTag getWrappedTag() {
		return internalTag;
	}
	
	@Override
	public void initialize(TagInitializationContext context) {
		// stubbed, we don't really care to initialize this tag.
	}

	@Override
	public void unInitialize(TagUninitializeContext context) {
		// stubbed, we don't care.
	}
	
	@Override
	public boolean isEvaluated() {
		// Because this returns false and evaluate and resetEvaluation do nothing, the tag never
		// leaves the unevaluated state.
		return false;
	}

	@Override
	public void resetEvaluation() {
		// does nothing
	}
	
	@Override
	public void evaluate() {
		// we don't execute
	}

	@Override
	public void evaluateHistory(TagEvaluationContext context) {
		//we don't evaluate
	}

	@Override
	public boolean isWritable() {
		return false;
	}
	
	@Override
	public boolean supportsCurrentValueUpdate() {
		return false;
	}

	@Override
	public void updateCurrentValue(TagValue value) {
		// do nothing
	}
	
	@Override
	public void write(AsyncWriteRequest<TagPath> value) {
		// don't write
		value.setResult(DataQuality.TAG_LIMIT_EXCEEDED);
	}

	@Override
	public TagDiagnostics getDiagnostics() {
		// The diagnostics pair this wrapper with its fixed value, not with the wrapped tag's own
		// value.
		TagDiagnostics ret = new TagDiagnostics(getTagPath(),this,this.getValue(),null);
		return ret;
	}

	@Override
	public TagType getType() {
		return this.internalTag.getType();
	}

	@Override
	public DataType getDataType() {
		return this.internalTag.getDataType();
	}

	@Override
	public boolean isEnabled() {
		return this.internalTag.isEnabled();
	}

	@Override
	public TagValue getValue() {
		return NOT_LICENSED;
	}
	
	@Override
	public AccessRightsType getAccessRights() {
		return this.internalTag.getAccessRights();
	}

	@Override
	public TagPermissionsModel getPermissionModel() {		
		return this.internalTag.getPermissionModel();
	}

	@Override
	public AlarmConfiguration getAlarmStates() {
		return this.internalTag.getAlarmStates();
	}
	
	@Override
	public boolean isAlarmingSupported() {
		return this.internalTag.isAlarmingSupported();
	}

}
