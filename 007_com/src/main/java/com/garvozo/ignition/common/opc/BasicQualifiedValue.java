/*
 * Adds nothing of its own: each of the four constructors passes its arguments unchanged to the
 * superclass in model.values, so instances behave as that class does while code naming this
 * package still compiles.
 */
package com.garvozo.ignition.common.opc;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.util.Date;

/**
 * Deprecated alias of the BasicQualifiedValue in the model.values package.
 */
@Deprecated
public class BasicQualifiedValue extends com.garvozo.ignition.common.model.values.BasicQualifiedValue {
	@Deprecated
	public BasicQualifiedValue() {
		super();
	}
	
	@Deprecated
	public BasicQualifiedValue(Object value, QualityCode quality, Date timeStamp) {
		super(value, quality, timeStamp);
	}
	
	@Deprecated
	public BasicQualifiedValue(Object value, QualityCode quality) {
		super(value, quality);
	}
	
	@Deprecated
	public BasicQualifiedValue(QualifiedValue copy) {
		super(copy);
	}
}
