/*
 * Lists every axis setting with a display name and a default, and reads each setting from a
 * Dataset row with a typed getter. The value type is the runtime class of the default, and
 * getObject dispatches on it to the matching getter, which Axis uses to fill its map. Each getter
 * looks up the column named after the constant and converts the cell with TypeUtilities. It
 * returns the default when the cell is null, the lookup goes out of bounds, or the conversion's
 * cast fails.
 */
package com.garvozo.ignition.common.gui.chart;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;

import java.awt.Color;

import org.jfree.chart.axis.SymbolAxis;

/**
 * A generic properties container for holding attributes of a plot axis in a datatable.
 *
 */
public enum AxisAttribute {

	/**
	 * Each entry gives its display name, then its default, whose class fixes the type.
	 */
	NAME("Name","Default Axis"),
	LABEL("Label","Value"),
	TYPE("Type","Numeric"),
	LABEL_COLOR("Label Color",Color.BLACK),
	TICK_LABEL_COLOR("Tick Label Color",Color.BLACK),
	TICK_MARK_COLOR("Tick Mark Color",Color.BLACK),
	POSITION("Position",0),			// Bottom_or_left seems the most sensisble default
	INVERT("Axis Inverted",Boolean.FALSE),
	AUTO_RANGE("Auto Range",Boolean.TRUE),
	AUTO_RANGE_INCL_ZERO("Auto Range Incl Zero",Boolean.FALSE),
	AUTO_RANGE_MARGIN("Auto Range Margin",new Double(0.05)),
	LOWER_BOUND("Lower Bound",new Double(0.0)),
	UPPER_BOUND("Upper Bound",new Double(100.0)),
	AUTO_TICK_UNITS("Auto Tick Units",Boolean.TRUE),
	TICK_UNIT("Tick Unit",new Double(5.0)),
	GRID_UNIT("Gridline Unit",new Double(5.0)),
	NUMBER_FORMAT("Number Format",""),
	LOG_LABEL_STYLE("Log Label Style", "normal"),
	SYMBOL_STRING("Symbols",""),
    GRID_BANDS_VISIBLE("Grid Bands Visible", Boolean.FALSE),
	GRID_BAND_COLOR("Grid Band Color", SymbolAxis.DEFAULT_GRID_BAND_PAINT),
    GRID_BAND_ALTERNATE_COLOR("Alternate Grid Band Color", SymbolAxis.DEFAULT_GRID_BAND_ALTERNATE_PAINT);

	/**
	 * Runtime class of the default, compared with == by getObject and the getters; e.g. POSITION's
	 * autoboxed 0 gives Integer.
	 */
	Class type;
	String desc;
	Object def;


	AxisAttribute(String desc, Object def) {
		this.desc = desc;
		this.def = def;
		// The default must not be null, since its class becomes the type.
		this.type = def.getClass();
	}

	public Object getDefault() {
		return def;
	}

	public Class getType() {
		return type;
	}

	public String getName() {
		return desc;
	}

	/**
	 * Returns the boxed value of the attribute's type; Axis's typed getters depend on that to cast
	 * it back.
	 */
	public Object getObject(int row,Dataset ds) {
		if (type == Integer.class)
			return getInt(row,ds);
		else if (type == Double.class)
			return getDouble(row,ds);
		else if (type == Color.class)
			return getColor(row,ds);
		else if (type == Boolean.class)
			return getBoolean(row,ds);
		else if (type == String.class)
			return getString(row,ds);
		else
			throw new IllegalArgumentException("Type " + type + " doesn't have a cast mapping");
	}

	public int getInt(int row,Dataset ds) {
		// Calling a getter of another type is an error, not a conversion.
		if (type != Integer.class) throw new IllegalArgumentException("Wrong type for AXIS." + this.toString() + ": " + type);
		Object o = null;
		int result;

		try {
			// The column is named by the enum name, e.g. AUTO_RANGE, not the display name 'Auto
			// Range'.
			o = ds.getValueAt(row, this.toString());
			if(o != null)
				return ((Integer)TypeUtilities.coerce(o, Integer.class)).intValue();
		} catch (ArrayIndexOutOfBoundsException e) {/* ok */}
		catch (ClassCastException cce) {
			// Cast failures print a warning and fall back to the default; out-of-bounds lookups
			// fall back silently.
			System.err.println("Warning in AXIS." + this.toString() + ": unable to cast value [" + o + "] to an integer. Using default.");
		}

		// Reached on a null cell or a caught exception, e.g. POSITION then returns 0.
		result = ((Integer) def).intValue();
		return result;
	}

	public String getString(int row, Dataset ds) {
		if (type != String.class) throw new IllegalArgumentException("Wrong type for AXIS." + this.toString() + ": " + type);
		Object o = null;
		String result;
		try {
			// Any non-null cell is turned into text, so only a null cell or a failed lookup yields
			// the default.
			o = ds.getValueAt(row, this.toString());
			if(o != null) {
				return TypeUtilities.toString(o);
			}
		}
		catch (ArrayIndexOutOfBoundsException e) {/* ok */}
		catch (ClassCastException cce) {
			System.err.println("Warning in AXIS." + this.toString() + ": unable to cast value [" + o + "] to a string. Using default.");
		}

		result = (String) def;
		return result;
	}

	public double getDouble(int row, Dataset ds) {
		if (type != Double.class) throw new IllegalArgumentException("Wrong type for AXIS." + this.toString() + ": " + type);
		Object o = null;
		double result;
		try {
			o = ds.getValueAt(row, this.toString());
			if(o != null)
				return ((Double)TypeUtilities.coerce(o, Double.class)).doubleValue();
		}
		catch (ArrayIndexOutOfBoundsException e) {/* ok */}
		catch (ClassCastException cce) {
			System.err.println("Warning in AXIS." + this.toString() + ": unable to cast value [" + o + "] to a double. Using default.");
		}

		result = ((Double) def).doubleValue();
		return result;
	}

	public boolean getBoolean(int row, Dataset ds) {
		if (type != Boolean.class) throw new IllegalArgumentException("Wrong type for AXIS." + this.toString() + ": " + type);
		Object o = null;
		boolean result;
		try {
			o = ds.getValueAt(row, this.toString());
			if(o != null)
				return ((Boolean)TypeUtilities.coerce(o, Boolean.class)).booleanValue();
		}
		catch (ArrayIndexOutOfBoundsException e) {/* ok */}
		catch (ClassCastException cce) {
			System.err.println("Warning in AXIS." + this.toString() + ": unable to cast value [" + o + "] to a boolean. Using default.");
		}

		result = ((Boolean) def).booleanValue();
		return result;
	}

	public Color getColor(int row, Dataset ds) {
		if (type != java.awt.Color.class) throw new IllegalArgumentException("Wrong type for AXIS." + this.toString() + ": " + type);
		Object o = null;
		Color result = null;
		try {
			o = ds.getValueAt(row, this.toString());
			if(o != null)
				return (Color)TypeUtilities.coerce(o, Color.class);
		}
		catch (ArrayIndexOutOfBoundsException e) {/* ok */}
		catch (ClassCastException cce) {
			System.err.println("Warning in AXIS." + this.toString() + ": unable to cast value [" + o + "] to a color. Using default.");
		}

		result = (Color) def;
		return result;
	}
}
