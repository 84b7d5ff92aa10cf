/*
 * Checks a qualified value against low and high limits, where the constant chosen decides which
 * limits apply. Null values pass through unchanged, arrays are scanned element by element, and
 * scalars are converted to double. Any violation returns a new value with Bad_OutOfRange quality
 * that keeps the original value and timestamp.
 */
package com.garvozo.ignition.common.sqltags.model.types;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.lang.reflect.Array;

public enum ClampMode {
	No_Clamp(0),
	Clamp_Low(1),
	Clamp_High(2),
	Clamp_Both(3);
	
	int intVal;
	
	private ClampMode(int val) {
		intVal = val;
	}
	
	public int getIntValue() {
		return intVal;
	}
	
	public QualifiedValue checkBounds(QualifiedValue qv,double low,double high) {	
		if(qv==null || qv.getValue()==null) {			
			return qv;
		} else if (qv.getValue().getClass().isArray()) {
			return checkArrayBounds(qv, low, high);
		} else {
			double value = TypeUtilities.toDouble(qv.getValue());
			if(!isOk(value,low,high)) {
				return new BasicQualifiedValue(qv.getValue(),QualityCode.Bad_OutOfRange,qv.getTimestamp());
			}
		}
		
		return qv;
	}
	
	private QualifiedValue checkArrayBounds(QualifiedValue qv,double low,double high) {
		int length = Array.getLength(qv.getValue());

		for(int i=0;i<length;i++) {
			Object value = Array.get(qv.getValue(),i);
			// Null elements are skipped, and the first element out of range ends the scan.
			if(value!=null && !isOk(TypeUtilities.toDouble(value), low, high)) {
				return new BasicQualifiedValue(qv.getValue(),QualityCode.Bad_OutOfRange,qv.getTimestamp());
			}
		}
		
		return qv;
	}
	
	private boolean isOk(double value,double low,double high) {
		boolean isOK = true;
		// No_Clamp leaves isOK true. For Clamp_Both with value 5, low 0 and high 3, the low test
		// gives true, then &= with 5<=3 gives false.
		if(this==Clamp_Low || this==Clamp_Both) {
			isOK = value>=low;
		}
		if(this==Clamp_High || this==Clamp_Both) {
			isOK &= value<=high;
		}
		
		return isOK;
	}
	
	/**
	 * Indexes by ordinal, which matches intVal because the constants are declared with codes 0 to
	 * 3 in order. Other codes return null.
	 */
	public static ClampMode getTypeForValue(int val) {
		ClampMode[] allTypes = ClampMode.values();
		if(val>=0 && val<allTypes.length) {
			return allTypes[val];
		} else {
			return null;
		}
	}
}
