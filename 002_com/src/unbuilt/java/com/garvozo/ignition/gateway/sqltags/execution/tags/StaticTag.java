/*
 * Holds a value that is set from configuration or by writes and is never computed. configure puts
 * the data type's initial value in place of a configured value that is missing or not good.
 * setCurrentValue drops any null or not-good value unless internalWrite raised the one-shot
 * allowBadQual flag just before.
 */
package com.garvozo.ignition.gateway.sqltags.execution.tags;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.CommonQualities;
import com.garvozo.ignition.common.sqltags.BasicTagValue;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;
import com.garvozo.ignition.gateway.sqltags.model.AsyncWriteRequest;

public class StaticTag extends AbstractExecutableTag {

	/**
	 * One-shot flag: internalWrite sets it, and setCurrentValue clears it after every call,
	 * whether the value was accepted or not.
	 */
	boolean allowBadQual = false;
	
	public StaticTag() {
		
	}
	
	public StaticTag(StaticTag copy) {
		super(copy);
	}

	@Override
	public void configure(Tag def) {
		super.configure(def);
		TagValue val = def.getValue();
		if(val == null || !val.getQuality().isGood()) {
			// For example, a configured value with bad quality is replaced by the initial value
			// for the data type's Java class.
			val = new BasicTagValue(TypeUtilities.getInitValueForClass(def.getDataType().getJavaType()));
		}
		setValue(coerceAndCheck(val));
	}
		
	@Override
	public TagType getType() {
		return TagType.DB;
	}
	
	public boolean hasHintPersistent() {
		return true;
	}

	@Override
	public boolean supportsCurrentValueUpdate() {
		return true;
	}
	
	@Override
	public boolean isWritable() {
		return true;
	}
	
	protected void internalUpdateCurrentValue(TagValue value) {
		setCurrentValue(value);
	}
	
	@Override
	protected void setCurrentValue(TagValue value) {
		if(allowBadQual || (value != null && value.getQuality().isGood())) {
			super.setCurrentValue(value);
		}
		allowBadQual = false;
	}
	
	@Override
	protected void internalWrite(AsyncWriteRequest<TagPath> value) {
		allowBadQual = true;
		
		//aiieee!  oh the hax...
		Object v = value.getValue();
		// A TagValue that is written is stored as is and keeps its own quality; any other object
		// is wrapped with GOOD_DATA quality.
		setCurrentValue( (v != null && v instanceof TagValue) ? 
				(TagValue)v : new BasicTagValue(value.getValue(),DataQuality.GOOD_DATA));
		
		value.setResult(CommonQualities.GOOD);
	}

}
