/*
 * Table cell renderer that previews a pen style by drawing a small chart of random sample data in
 * each cell. The constructor builds one plot with hidden axes sized to the sample data. For each
 * cell, getTableCellRendererComponent asks the subclass for a renderer matching the value,
 * installs it in the plot and sets the plot background from the row's selection state.
 * paintComponent then draws the plot inside the cell border. The sample data are generated once
 * per instance, so every cell and every repaint shows the same curve.
 */
package com.garvozo.ignition.common.gui.chart;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.AbstractXYDataset;
import org.jfree.data.xy.IntervalXYDataset;
import org.jfree.ui.RectangleInsets;

/**
 * Base class for pen style rendering in a table.
 * Derivatives will provide a method to convert the objects in 
 * that column into a default definition of a rendering style.
 */
@SuppressWarnings("serial")
public abstract class AbstractPenStyleRenderer extends DefaultTableCellRenderer {

    protected XYItemRenderer renderer;
    protected SillyDataset data;
    protected XYPlot plot;
    Rectangle rect;

    public AbstractPenStyleRenderer() {
        this(15);
    }

    /**
     * numDatapoints must be at least one, because the dataset writes its first element
     * unconditionally.
     */
    public AbstractPenStyleRenderer(int numDatapoints) {
        setText("");
        renderer = new StandardXYItemRenderer();
        data = new SillyDataset(numDatapoints);
        setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
        NumberAxis xAxis = new NumberAxis();
        // The domain runs from the first to the last index, so the points fill the cell width; the
        // range uses the padded data bounds.
        xAxis.setRange(0,data.getItemCount(0)-1);
        xAxis.setVisible(false);
        NumberAxis yAxis = new NumberAxis();
        yAxis.setRange(data.getLow(),data.getHigh());
        yAxis.setVisible(false);
        plot = new XYPlot(data,xAxis,yAxis,renderer);
        plot.setInsets(new RectangleInsets(0,0,0,0));
        plot.setDomainGridlinesVisible(false);
        plot.setRangeGridlinesVisible(false);
        plot.setOutlinePaint(null);
    }
    
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column)
    {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // The parent call sets the text from the value; clearing it leaves only the chart visible.
        setText("");
        setPenObject(value);
        plot.setBackgroundPaint(isSelected?table.getSelectionBackground():table.getBackground());
        return this;
    }
    
    public void setPenObject(Object pen) {  
        // A null pen keeps whatever renderer the previous cell installed.
        if (pen != null)
            plot.setRenderer(createRenderer(pen));
    }
    
    /**
     * Create a renderer for the provided value.
     */
    protected abstract XYItemRenderer createRenderer(Object pen);

    /**
     * Marks the whole component dirty through the RepaintManager directly, because
     * DefaultTableCellRenderer overrides repaint to do nothing.
     */
    public void superRepaint() {
        RepaintManager.currentManager(this).addDirtyRegion(this, 0, 0, getWidth(), getHeight());
    }
    
    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        Graphics2D g = (Graphics2D)graphics;
        Stroke s = g.getStroke();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
            RenderingHints.VALUE_ANTIALIAS_ON);
        // Passing the previous rect lets calculateInnerArea refill it instead of allocating a new
        // one; the inner area excludes the border.
        rect = SwingUtilities.calculateInnerArea(this,rect);
        plot.draw(g,rect,null,null,null);
        // The stroke is restored because the plot's renderer may change it while drawing.
        g.setStroke(s);
    }
    
    /*
     * Provide some data to use for the preview.
     */
    private class SillyDataset extends AbstractXYDataset implements IntervalXYDataset {
        
        double[] data;
        double low = Double.MAX_VALUE;
        double high = Double.MIN_VALUE;
        
        SillyDataset(int numPoints) {
            Random rand = new Random();
            double seed = 5;
            data = new double[numPoints];
            data[0] = seed;
            for (int i=0; i < data.length; i++) {
                // Each step adds a uniform amount in [-3, 3) and clamps the result to [0, 10]; for
                // example, seed 5 with nextDouble 0.9 becomes 7.4.
                seed = Math.abs(seed + rand.nextDouble()*6-3.0);
                seed = Math.max(0,seed);
                seed = Math.min(10,seed);
                low = Math.min(low,seed);
                high = Math.max(high,seed);
                data[i] = seed;
            }
        }

        public int getSeriesCount() {
            return 1;
        }

        public Comparable getSeriesKey(int series) {
            return "Demo";
        }

        public int getItemCount(int series) {
            return data.length;
        }

        public Number getX(int series, int item) {
            return item;
        }

        public Number getY(int series, int item) {
            return data[item];
        }
        
        public double getHigh() {
            // Pads the top by 5 percent, so a high of 8 gives 8.4.
            return high + high * 0.05; 
        }
        
        public double getLow() {
            // Pads the bottom by 5 percent, so a low of 2 gives 1.9.
            return low - low * 0.05; 
        }

        public Number getStartX(int series, int item) {
            return getStartXValue(series,item);
        }

        public double getStartXValue(int series, int item) {
            // The interval bounds put each item in a bar 0.4 wide centred on its index, with start
            // and end Y equal to the value, so bar-style renderers can also draw the preview.
            return item - 0.2;
        }

        public double getEndXValue(int series, int item) {
            return item + 0.2;
        }

        public Number getEndX(int series, int item) {
            return getEndXValue(series,item);
        }

        public Number getStartY(int series, int item) {
            return getY(series,item);
        }

        public double getStartYValue(int series, int item) {
            return getY(series,item).doubleValue();
        }

        public Number getEndY(int series, int item) {
            return getY(series,item);
        }

        public double getEndYValue(int series, int item) {
            return getY(series,item).doubleValue();
        } 
    }    
}
