/*
 * Describes the settings of a chart axis as enum constants, each pairing a display name with a
 * default value, and reads those settings from a Dataset row. The runtime class of each default
 * fixes the constant's value type, and getObject uses that class to pick one of five typed
 * getters. Each getter looks up the column named by the constant itself, such as "TICK_UNIT", and
 * converts the cell through TypeUtilities. It falls back to the default when the cell is null, the
 * lookup throws ArrayIndexOutOfBoundsException, or conversion throws ClassCastException.
 */
package com.garvozo.ignition.common.gui.chart;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;

import java.awt.Color;

import org.jfree.chart.axis.SymbolAxis;

public enum AxisAttribute{
	// General axis properties
	NAME("Name", "Default Axis"),
	LABEL("Label", "Value"),
	TYPE("Type", "Numeric"),
	LABEL_COLOR("Label Color", Color.BLACK),
	TICK_LABEL_COLOR("Tick Label Color", Color.BLACK),
	TICK_MARK_COLOR("Tick Mark Color", Color.BLACK),
	/**
	 * An int literal boxes to Integer, so this constant's type is Integer.class and only getInt or
	 * getObject can read it.
	 */
	POSITION("Position", 0),
	INVERT("Axis Inverted", Boolean.FALSE),

	AUTO_RANGE("Auto Range", Boolean.TRUE),
	AUTO_RANGE_INCL_ZERO("Auto Range Incl Zero", Boolean.FALSE),
	/**
	 * Defaults written with the D suffix box to Double, so these constants are read with
	 * getDouble.
	 */
	AUTO_RANGE_MARGIN("Auto Range Margin", 0.05D),
	LOWER_BOUND("Lower Bound", 0D),
	UPPER_BOUND("Upper Bound", 100D),
	AUTO_TICK_UNITS("Auto Tick Units", Boolean.TRUE),
	TICK_UNIT("Tick Unit", 5D),
	GRID_UNIT("Gridline Unit", 5D),
	/**
	 * An empty string default still makes the type String.class, so these constants are read with
	 * getString.
	 */
	NUMBER_FORMAT("Number Format", ""),
	LOG_LABEL_STYLE("Log Label Style", "normal"),
	
	SYMBOL_STRING("Symbols", ""),
	
	GRID_BANDS_VISIBLE("Grid Bands Visible", Boolean.FALSE),
	GRID_BAND_COLOR("Grid Band Color", SymbolAxis.DEFAULT_GRID_BAND_PAINT),
	GRID_BAND_ALTERNATE_COLOR("Alternate Grid Band Color", SymbolAxis.DEFAULT_GRID_BAND_ALTERNATE_PAINT);
	
	/**
	 * Set from def.getClass() in the constructor, so a null default would fail there, and a
	 * default of any class outside the five handled ones makes getObject throw.
	 */
	Class type;
	String desc;
	Object def;
	AxisAttribute(String desc, Object def){
		this.desc = desc;
		this.def = def;
		this.type = def.getClass();
	}
	
	public Object getDefault(){
		return def;
	}
	
	public Class getType(){
		return type;
	}
	
	/**
	 * Returns the display text such as "Tick Unit", not the constant name that the getters use as
	 * the Dataset column key.
	 */
	public String getName(){
		return desc;
	}
	
	/**
	 * Extracts an object from the given dataset. 
	 * @param row - The row number to extract from
	 * @param ds - The Dataset that holds attributes.
	 */
	public Object getObject(int row, Dataset ds){
		// Picks the getter by the type fixed in the constructor; for example LOWER_BOUND has a
		// Double default, so this returns getDouble's result boxed.
		if(type == Integer.class) return getInt(row, ds);
		else if (type == Double.class) return getDouble(row, ds);
		else if (type == Color.class) return getColor(row, ds);
		else if (type == Boolean.class) return getBoolean(row, ds);
		else if (type == String.class) return getString(row, ds);
		
		else throw new IllegalArgumentException(
				"Type " + type + " doesn't have a cast mapping");
	}
	
	/**
	 * Extracts an integer from the given dataset. An integer is never
	 * auto-translated into any other type even if that is possible.
	 * @param row - the row number to extract from
	 * @param ds - The dataset that holds the attribute values
	 */
	public int getInt(int row, Dataset ds){
		// The guard makes a mismatched call fail at once: getInt on TICK_UNIT, whose type is
		// Double, throws here before the dataset is read.
		if(type != Integer.class) throw new IllegalArgumentException(
			"Wrong type for AXIS." + this + ": " + type);
		
		// Declared outside the try so that the ClassCastException warning can print the raw cell
		// value.
		Object value = null;
		
		try{
			// The column is found by the constant name from toString, for example "POSITION", not
			// by the display name.
			value = ds.getValueAt(row,this.toString());
			if(value != null) return ((Integer)TypeUtilities.coerce(value, Integer.class)).intValue();
		}catch(ArrayIndexOutOfBoundsException aib){
			// Attribute not found: use the default.
		}catch(ClassCastException cce){
			System.err.println("Warning in AXIS." + this + ": " + 
					"unable to cast value [" + value + "] to an integer. Using default.");
		}
		
		// Reached on a null cell, a missing row or column, or a failed cast; for POSITION this
		// returns 0.
		return ((Integer)def).intValue();		
	}
	
	public String getString(int row, Dataset ds){
		if(type != String.class) throw new IllegalArgumentException(
			"Wrong type for AXIS." + this + ": " + type);
		
		Object value = null;
		
		try{
			value = ds.getValueAt(row,this.toString());
			// A non-null cell of any kind is turned into text through TypeUtilities.toString.
			if(value != null)  return TypeUtilities.toString(value);
		}catch(ArrayIndexOutOfBoundsException aib){
			// Attribute not found: use the default.
		}catch(ClassCastException cce){
			System.err.println("Warning in AXIS." + this + ": " + 
					"unable to cast value [" + value + "] to a string. Using default.");
		}
		
		return (String)def;		
	}
	
	public double getDouble(int row, Dataset ds){
		if(type != Double.class) throw new IllegalArgumentException(
			"Wrong type for AXIS." + this + ": " + type);
		
		Object value = null;
		
		try{
			value = ds.getValueAt(row,this.toString());
			if(value != null)  return ((Double)TypeUtilities.coerce(value, Double.class)).doubleValue();
		}catch(ArrayIndexOutOfBoundsException aib){
			// Attribute not found: use the default.
		}catch(ClassCastException cce){
			System.err.println("Warning in AXIS." + this + ": " + 
					"unable to cast value [" + value + "] to a double. Using default.");
		}
		
		// With a null TICK_UNIT cell this returns 5.0.
		return ((Double)def).doubleValue();		
	}
	
	public boolean getBoolean(int row, Dataset ds){
		if(type != Boolean.class) throw new IllegalArgumentException(
		"Wrong type for AXIS." + this + ": " + type);
		
		Object value = null;
		try{
			value = ds.getValueAt(row,this.toString());
			if(value != null) return ((Boolean)TypeUtilities.coerce(value, Boolean.class)).booleanValue();
		}catch(ArrayIndexOutOfBoundsException aib){
			// Attribute not found: use the default.
		}catch(ClassCastException cce){
			System.err.println("Warning in AXIS." + this + ": " + 
					"unable to cast value [" + value + "] to a boolean. Using default.");
		}
		
		return ((Boolean)def).booleanValue();	
	}
	
	public Color getColor(int row, Dataset ds){
		if(type != Color.class) throw new IllegalArgumentException(
			"Wrong type for AXIS." + this + ": " + type);
			
		Object value = null;
		try{
			value = ds.getValueAt(row,this.toString());
			// Unlike the primitive getters there is no unboxing, so the coerced object is returned
			// directly.
			if(value != null) return (Color)TypeUtilities.coerce(value, Color.class);
		}catch(ArrayIndexOutOfBoundsException aib){
			// Attribute not found: use the default.
		}catch(ClassCastException cce){
			System.err.println("Warning in AXIS." + this + ": " + 
					"unable to cast value [" + value + "] to a color. Using default.");
		}
		
		return (Color)def;	

	}
}
