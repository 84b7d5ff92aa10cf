/*
 * Wraps one value or array as a single-column dataset whose column is named "VALUES" unless a name
 * is given. The constructors fix the column type and the row data once, and every accessor then
 * reads those fields, ignoring any column index or column name argument. A scalar becomes one row,
 * an array becomes one row per element, and a null value gives zero rows.
 */
package com.garvozo.ignition.common;

import com.garvozo.ignition.common.model.values.QualityCode;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ArrayDataset implements Dataset {
	private static final String DEFAULT_NAME = "VALUES";
	
	String name;
	Object[] data;
	Class<?> componentType;

	public ArrayDataset() {
		this(DEFAULT_NAME, new Object[0]);
	}
	
	public ArrayDataset(Object data) {
		this(DEFAULT_NAME, data);
	}
	
	public ArrayDataset(Class<?> componentType) {
		this(DEFAULT_NAME, null);
		this.componentType = componentType;
	}
	
	/**
	 * Arrays keep their component type; primitive arrays are boxed into a new Object[], so
	 * int[]{1,2} gives type int and rows Integer 1 and Integer 2. Object arrays are cast, so the
	 * dataset shares the caller's array. A non-array value becomes a single row typed by its own
	 * class.
	 */
	public ArrayDataset(String name, Object data) {
		if( data != null ) {
			if( data.getClass().isArray() ) {
				componentType = data.getClass().getComponentType();
				this.data = componentType.isPrimitive() ? toObjectArray(data) : (Object[])data;
			}
			else {
				this.data = new Object[] {data};
				componentType = data.getClass();
			}
		}
		else componentType = Object.class;
		this.name = name;
	}
	
	/**
	 * Reflection reads each element as its boxed wrapper, so one loop handles every primitive
	 * component type.
	 */
	private static Object[] toObjectArray(Object array) {
		Object[] result = new Object[Array.getLength(array)];
		for( int i = 0; i < result.length; i++ )
			result[i] = Array.get(array, i);
		return result;
	}
	
	@Override
	public List<String> getColumnNames() {
		return Collections.singletonList(name);
	}

	@Override
	public List<Class<?>> getColumnTypes() {
		return Collections.singletonList(componentType);
	}

	@Override
	public int getColumnCount() {
		return 1;
	}

	@Override
	public int getRowCount() {
		return data == null ? 0 : data.length;
	}

    /**
     * There is only one column, so any name maps to index 0.
     */
    public int getColumnIndex(String name) { return 0; }

    public String getColumnName(int col) {
		return name;
	}

	public Class<?> getColumnType(int col) {
		return componentType;
	}	
	public Object getValueAt(int row, int col) {
		return data[row];
	}

    public QualityCode getQualityAt(int row, int col) {
        return QualityCode.Good;
    }


    public Object getValueAt(int row, String colName) {
		return data[row];
	}

    @Override
	public double getPrimitiveValueAt(int row, int col) {
		return TypeUtilities.toDouble(getValueAt(row, col));
	}

    /**
     * The column argument is ignored and the result follows the Arrays.binarySearch contract,
     * which needs the rows sorted in natural order.
     */
    @Override
    public int binarySearch(int column, Object key) {
        return Arrays.binarySearch(data, key);
    }

    @Override
	public String toString() {
		return Arrays.toString(data);
	}
}
