/*
 * A NumberAxis that can draw tick marks and labels with a unit separate from the one used for
 * gridlines; Axis.createAxis sets that unit when auto tick units are off.
 */
package com.garvozo.ignition.common.gui.chart;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.AxisState;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.ui.RectangleEdge;

public class CustomTickNumberAxis extends NumberAxis {

    NumberTickUnit tickMarkUnit;

    public NumberTickUnit getTickMarkUnit() {
        return tickMarkUnit;
    }

    public void setTickMarkUnit(NumberTickUnit tickMarkUnit) {
        this.tickMarkUnit = tickMarkUnit;
    }

	// Tick marks and labels are drawn with the tick mark unit; the gridline unit is restored afterwards.
	protected AxisState drawTickMarksAndLabels(Graphics2D g2, double cursor, Rectangle2D plotArea, Rectangle2D dataArea,  RectangleEdge edge) {
		NumberTickUnit oldUnit=null;
        // Swaps only with manual tick units and a tick mark unit set; otherwise the normal drawing
        // runs.
        if(!isAutoTickUnitSelection() && tickMarkUnit != null) {
            oldUnit = getTickUnit();
            setTickUnit(tickMarkUnit,false,false);
        }
        AxisState state =  super.drawTickMarksAndLabels(g2, cursor, plotArea, dataArea, edge);

        if(oldUnit != null) {
            setTickUnit(oldUnit,false,false);
            // Ticks are recomputed with the gridline unit so the returned state carries gridline
            // ticks.
            state.setTicks(refreshTicks(g2, state, dataArea, edge));
        }
        return state;
	}
}
