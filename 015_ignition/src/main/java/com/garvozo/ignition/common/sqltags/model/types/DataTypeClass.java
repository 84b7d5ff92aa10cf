/*
 * Groups data types into five coarse classes, each with a canonical Java class and DataType.
 * getCompatibleType picks a common class for two of them.
 */
package com.garvozo.ignition.common.sqltags.model.types;

import java.sql.Timestamp;

public enum DataTypeClass {
	Integer(0),
	Float(1),
	String(2),
	DateTime(3),
	DataSet(4);
	
	final int intVal;
	private DataTypeClass(int val) {
		intVal = val;
	}
	
	public int getIntValue() {
		return intVal;
	}
	
	public boolean isNumeric() {
		// True only for Integer (0) and Float (1).
		return intVal<=1;
	}
	
	public static DataTypeClass getTypeForValue(int val) {
		DataTypeClass[] allTypes = DataTypeClass.values();
		// Ordinal lookup, valid because codes 0 to 4 follow declaration order.
		if(val>=0 && val<allTypes.length) {
			return allTypes[val];
		} else {
			return null;
		}
	}
	
	public Class<?> getJavaType() {
		Class<?> c;
		switch(this) {
		case Integer:
			c=Long.class;
			break;
		case Float:
			c=Double.class;
			break;
		case String:
			c=java.lang.String.class;
			break;
		case DateTime:
			c=Timestamp.class;
			break;
		default:
			// Only DataSet reaches the default, so it maps to Object.
			c=Object.class;
		}		
		return c;
	}
	
	public DataType getDataType() {
		DataType t;
		switch(this) {
		case Integer:
			t=DataType.Int8;
			break;
		case Float:
			t=DataType.Float8;
			break;
		case String:
			t=DataType.String;
			break;
		case DateTime:
			t=DataType.DateTime;
			break;
		default:
			t=DataType.DataSet;
		}		
		return t;
	}
        
    public DataTypeClass getCompatibleType(DataTypeClass in) {
    	// For example, Integer with Float gives Float, Integer with DateTime gives String, and a
    	// null argument returns this.
    	if(in==null || this==in) return this;
    	else if(this.isNumeric() && in.isNumeric()) {
    		return DataTypeClass.Float;
    	}
    	else {
    		return DataTypeClass.String;
    	}
    }
}
