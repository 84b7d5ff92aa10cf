/*
 * Paints XY bars like StandardXYBarPainter but leaves the shadow step empty, so bars drawn with it
 * never get a shadow.
 */
package com.garvozo.ignition.common.gui.chart;

import java.awt.Graphics2D;
import java.awt.geom.RectangularShape;

import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.ui.RectangleEdge;

public class NoShadowXYBarRenderer extends StandardXYBarPainter {

	// Draws no shadow.
	public void paintBarShadow(Graphics2D g2, XYBarRenderer renderer, int row, int column, RectangularShape bar, RectangleEdge base, boolean pegShadow) {
	}

}
