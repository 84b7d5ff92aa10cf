/*
 * Stores one chart axis's settings in a map keyed by AxisAttribute names, filled from a dataset
 * row, from defaults or from another Axis, and builds a JFreeChart axis from them. createAxis
 * picks a logarithmic, symbol or custom-tick numeric axis from TYPE. It then applies the label,
 * colour, inversion, range and visibility settings that all three share.
 */
package com.garvozo.ignition.common.gui.chart;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.FormatUtil;

import java.awt.Color;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.StandardTickUnitSource;
import org.jfree.chart.axis.SymbolAxis;

/**
 * An abstract representation of a chart <code>Axis</code>; includes specific properties associated with each aspect of the axis.
 */
public class Axis implements Comparable<Axis> {
	
	/**
	 * In auto tick mode, a bound span at or below 1E-6 or at or above 1E14 makes createAxis use
	 * StandardTickUnitSource tick units.
	 */
	public final static double SMALL_RANGE = Double.parseDouble("1E-6");
	public final static double LARGE_RANGE = Double.parseDouble("1E14");
	
	/**
	 * Keyed by enum name; the typed getters cast, so set must store values of the attribute's
	 * type.
	 */
	Map<String, Object> attributes;

	public Axis(Dataset ds, int row) {
		attributes = new HashMap<String, Object>();
		for(AxisAttribute attr: AxisAttribute.values()) {
			attributes.put(attr.toString(), attr.getObject(row, ds));
		}
	}

	public Axis() {
		attributes = new HashMap<String, Object>();
		for(AxisAttribute attr: AxisAttribute.values()) {
			attributes.put(attr.toString(), attr.getDefault());
		}
	}

	/** Copy Constructor */
	public Axis(Axis copy) {
		// Copies the map, not its values, so later set calls on one Axis don't affect the other.
		attributes = new HashMap<String, Object>(copy.attributes);
	}

	/**
	 * A missing or differently typed entry makes the cast or unboxing throw instead of returning a
	 * default.
	 */
	public int getInt(AxisAttribute attr) {
		return ((Integer)attributes.get(attr.toString())).intValue();
	}

	public double getDouble(AxisAttribute attr) {
		return ((Double)attributes.get(attr.toString())).doubleValue();
	}

	public String getString(AxisAttribute attr) {
		return (String)attributes.get(attr.toString());
	}

	public Color getColor(AxisAttribute attr) {
		return (Color)attributes.get(attr.toString());
	}

	public boolean getBoolean(AxisAttribute attr) {
		return ((Boolean)attributes.get(attr.toString())).booleanValue();
	}

	public void set(AxisAttribute attr, Object value) {
		attributes.put(attr.toString(), value);
	}

	public Object get(AxisAttribute attr) {
		return attributes.get(attr.toString());
	}

	/**
	 * Compares NAME ignoring case, so 'Flow' and 'flow' are equal.
	 */
	public int compareTo(Axis o) {
		String myName = getString(AxisAttribute.NAME);
		return myName.compareToIgnoreCase(o.getString(AxisAttribute.NAME));
	}

	public NumberAxis createAxis() {
		String name = getString(AxisAttribute.NAME);
		// Lowercased for matching; 'Numeric' and any unrecognised type take the numeric branch.
		String type = getString(AxisAttribute.TYPE).toLowerCase();
		boolean autorange = getBoolean(AxisAttribute.AUTO_RANGE);
		Object o = null;

		if ("logarithmic".equals(type)) {
			// With the strict flag off, zero or negative values are allowed rather than rejected.
			o = new LogarithmicAxis(null);
			((LogarithmicAxis)o).setStrictValuesFlag(false);
			String logStyle = getString(AxisAttribute.LOG_LABEL_STYLE);

			if (StringUtils.isNotBlank(logStyle)) {
				logStyle = logStyle.toLowerCase();
				if("sci".equals(logStyle))
					((LogarithmicAxis)o).setExpTickLabelsFlag(true);
				else if("exp".equals(logStyle))
					((LogarithmicAxis)o).setLog10TickLabelsFlag(true);
			}
		}
		else if ("symbol".equals(type)) {
			String symbolString = getString(AxisAttribute.SYMBOL_STRING);
			String[] symbolStrings;

			// A null symbol string leaves the axis null, so createAxis returns null;
			// 'Low,Mid,High' gives three symbols at 0, 1 and 2.
			if (symbolString != null) {
				symbolStrings = symbolString.split(",");

				o = new SymbolAxis(null, symbolStrings);
				((SymbolAxis)o).setGridBandsVisible(getBoolean(AxisAttribute.GRID_BANDS_VISIBLE));
				((SymbolAxis)o).setGridBandPaint(getColor(AxisAttribute.GRID_BAND_COLOR));
				((SymbolAxis)o).setGridBandAlternatePaint(getColor(AxisAttribute.GRID_BAND_ALTERNATE_COLOR));
			}
		}
		else {      // Numeric
			o = new CustomTickNumberAxis();

			// With manual units, TICK_UNIT is kept for tick marks and labels while the axis tick
			// unit becomes GRID_UNIT with auto selection off, which CustomTickNumberAxis needs to
			// swap them when drawing.
			if (!getBoolean(AxisAttribute.AUTO_TICK_UNITS)) {
				Double tickValue = getDouble(AxisAttribute.TICK_UNIT);
				Double gridlineValue = getDouble(AxisAttribute.GRID_UNIT);
				((CustomTickNumberAxis)o).setTickMarkUnit(new NumberTickUnit(tickValue));

				((NumberAxis)o).setTickUnit(new NumberTickUnit(gridlineValue), true, true);
			}
			else {
				// Uses the manual bounds even under auto range; the defaults 0 and 100 give a span
				// of 100, keeping the default units.
				Double currentRange =  Math.abs(getDouble(AxisAttribute.UPPER_BOUND) - getDouble(AxisAttribute.LOWER_BOUND));

				if(currentRange <= SMALL_RANGE || currentRange >= LARGE_RANGE)  {

					((NumberAxis)o).setStandardTickUnits(new StandardTickUnitSource());
				}
			}

			String nfOverride = getString(AxisAttribute.NUMBER_FORMAT);
			// An invalid pattern is logged and the built-in formatter is kept; a blank one gets a
			// plain DecimalFormat.
			if (StringUtils.isNotBlank(nfOverride)) {
				try {
					NumberFormat nf = FormatUtil.getDecimalFormat(nfOverride);
					((NumberAxis)o).setNumberFormatOverride(nf);
				}
				catch(IllegalArgumentException ex) {
					Logger.getLogger(Axis.class).warn(String.format("Number format \"%s\" is invalid on axis \"%s\".",nfOverride, name), ex);
				}
			}
			else {
				NumberFormat nf = new DecimalFormat();
				((NumberAxis)o).setNumberFormatOverride(nf);
			}
		}
        if(o != null) {
            ((NumberAxis)o).setLabel(getString(AxisAttribute.LABEL));
            ((NumberAxis)o).setLabelPaint(getColor(AxisAttribute.LABEL_COLOR));
            ((NumberAxis)o).setTickLabelPaint(getColor(AxisAttribute.TICK_LABEL_COLOR));
            ((NumberAxis)o).setInverted(getBoolean(AxisAttribute.INVERT));
            ((NumberAxis)o).setAutoRange(autorange);
            // The margin pads both ends, e.g. 0.05 adds 5% of the data range above and below.
            if (autorange) {
                ((NumberAxis)o).setAutoRangeStickyZero(true);
                ((NumberAxis)o).setAutoRangeIncludesZero(getBoolean(AxisAttribute.AUTO_RANGE_INCL_ZERO));
                ((NumberAxis)o).setUpperMargin(getDouble(AxisAttribute.AUTO_RANGE_MARGIN));
                ((NumberAxis)o).setLowerMargin(getDouble(AxisAttribute.AUTO_RANGE_MARGIN));
            }
            else {
                ((NumberAxis)o).setUpperBound(getDouble(AxisAttribute.UPPER_BOUND));
                ((NumberAxis)o).setLowerBound(getDouble(AxisAttribute.LOWER_BOUND));
            }

            int position = getInt(AxisAttribute.POSITION);

            if(position == 2) ((NumberAxis)o).setVisible(false);
        }

		return (NumberAxis)o;
	}
    /**
     * Only POSITION 0 gives bottom or left; any other value, including the hidden 2, gives top or
     * right.
     */
    public AxisLocation getAxisLocation() {
        if(getInt(AxisAttribute.POSITION)==0)
            return AxisLocation.BOTTOM_OR_LEFT;
        else
            return AxisLocation.TOP_OR_RIGHT;
    }
}
