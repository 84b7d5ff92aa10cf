/*
 * Renders XY series as steps and, when path drawing is on, joins each series into a single Java2D
 * path. The chart calls drawItem once per item per pass. On the line pass each item extends a path
 * held in the renderer state, and the item whose index equals the state's last item index strokes
 * the whole path and clears it. On the item pass shapes and entities are drawn through the
 * parent's secondary pass.
 */
package com.garvozo.ignition.common.gui.chart;

import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.chart.renderer.xy.XYStepRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleEdge;

/**
 * A step renderer that can draw each series as one continuous path (see
 * {@link #setDrawSeriesLineAsPath(boolean)}), so that a dash pattern runs on across the steps
 * instead of starting over on every segment. Missing values break the path. Without the path
 * option it draws like {@link XYStepRenderer}.
 */
public class IgnitionStepRenderer extends XYStepRenderer {
    private static final long serialVersionUID = 1L;

    @Override
    public void drawItem(Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info,
                         XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset, int series,
                         int item, CrosshairState crosshairState, int pass) {
        // Without the path option every call goes to the parent, which draws each step segment on
        // its own.
        if (!getDrawSeriesLineAsPath()) {
            super.drawItem(g2, state, dataArea, info, plot, domainAxis, rangeAxis, dataset, series, item,
                crosshairState, pass);
            return;
        }
        // An invisible item adds nothing to the path and draws no shape.
        if (!getItemVisible(series, item)) {
            return;
        }
        if (isLinePass(pass)) {
            // The cast relies on the state made by the parent renderer's initialisation, which
            // carries the series path and the last-point flag.
            drawStepAsPath((State) state, g2, plot, dataset, series, item, domainAxis, rangeAxis, dataArea);
        } else if (isItemPass(pass)) {
            // Entities are collected only when rendering info is given; a null info passes a null
            // collection on.
            EntityCollection entities = info == null ? null : info.getOwner().getEntityCollection();
            drawSecondaryPass(g2, plot, dataset, pass, series, item, domainAxis, dataArea, rangeAxis,
                crosshairState, entities);
        }
    }

    private void drawStepAsPath(State state, Graphics2D g2, XYPlot plot, XYDataset dataset, int series, int item,
                                ValueAxis domainAxis, ValueAxis rangeAxis, Rectangle2D dataArea) {
        PlotOrientation orientation = plot.getOrientation();
        RectangleEdge xEdge = plot.getDomainAxisEdge();
        RectangleEdge yEdge = plot.getRangeAxisEdge();
        double x = dataset.getXValue(series, item);
        double y = dataset.getYValue(series, item);
        double tx = domainAxis.valueToJava2D(x, dataArea, xEdge);
        double ty = rangeAxis.valueToJava2D(y, dataArea, yEdge);

        // A value the axis can't map to Java2D, such as a missing value, marks the last point bad,
        // so the next good point starts a new subpath with moveTo instead of joining across the
        // gap.
        if (Double.isNaN(tx) || Double.isNaN(ty)) {
            state.setLastPointGood(false);
        } else {
            GeneralPath path = state.seriesPath;
            if (state.isLastPointGood()) {
                // The path holds screen coordinates in drawing order, so for a horizontal plot the
                // domain coordinate is the path's y and is swapped back here.
                Point2D last = path.getCurrentPoint();
                double px = orientation == PlotOrientation.HORIZONTAL ? last.getY() : last.getX();
                double py = orientation == PlotOrientation.HORIZONTAL ? last.getX() : last.getY();
                // The riser sits at the step point's fraction of the way from the previous x to
                // the current one: with px 100, tx 200 and step point 0.5, stepX is 150, giving a
                // flat line to (150, py), a vertical line to (150, ty) and a flat line to (200,
                // ty).
                double stepX = px + getStepPoint() * (tx - px);
                lineTo(path, orientation, stepX, py);
                lineTo(path, orientation, stepX, ty);
                lineTo(path, orientation, tx, ty);
            } else if (orientation == PlotOrientation.HORIZONTAL) {
                path.moveTo((float) ty, (float) tx);
            } else {
                path.moveTo((float) tx, (float) ty);
            }
            state.setLastPointGood(true);
        }

        // Only the last item strokes the path, using that item's stroke and paint, so one dash
        // pattern runs over the series; the reset leaves the path empty for the next series or
        // redraw.
        if (item == state.getLastItemIndex()) {
            g2.setStroke(getItemStroke(series, item));
            g2.setPaint(getItemPaint(series, item));
            g2.draw(state.seriesPath);
            state.seriesPath.reset();
        }
    }

    /**
     * Appends a point given in domain and range terms, putting the range on the screen's x axis
     * for a horizontal plot.
     */
    private static void lineTo(GeneralPath path, PlotOrientation orientation, double domain, double range) {
        if (orientation == PlotOrientation.HORIZONTAL) {
            path.lineTo((float) range, (float) domain);
        } else {
            path.lineTo((float) domain, (float) range);
        }
    }
}
