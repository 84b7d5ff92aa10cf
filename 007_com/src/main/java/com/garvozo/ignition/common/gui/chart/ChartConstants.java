/*
 * Shared chart constants: integer codes 0 to 10 for the drawing styles and a list of standard
 * series shapes.
 */
package com.garvozo.ignition.common.gui.chart;

import java.awt.Shape;

import org.jfree.chart.plot.DefaultDrawingSupplier;

/*
 * Common constants usable by any component that's capable of displaying a chart.
 *
 */
public interface ChartConstants {

    public static final int STYLE_LINE = 0;
    public static final int STYLE_LINE_DISCONTINUOUS = 1;
    public static final int STYLE_3D_LINE = 2;
    public static final int STYLE_AREA = 3;
    public static final int STYLE_STEP = 4;
    public static final int STYLE_STEP_AREA = 5;
    public static final int STYLE_SHAPE = 6;
    public static final int STYLE_LINE_AND_SHAPE = 7;
    public static final int STYLE_DOT = 8;
    public static final int STYLE_BAR = 9;
    public static final int STYLE_BAR_NO_SHADOW = 10;

	/**
	 * JFreeChart's standard series shapes, built once when the interface loads, for picking a
	 * shape per series.
	 */
	final public static Shape[] SHAPE_LIST = DefaultDrawingSupplier.createStandardSeriesShapes();


}
