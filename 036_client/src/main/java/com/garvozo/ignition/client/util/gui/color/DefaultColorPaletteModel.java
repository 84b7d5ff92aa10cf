/*
 * Holds palette colors in one flat row-major list plus a column count, derives row count and cell
 * indexes from them, and notifies change listeners after every write. A new instance loads a
 * generated 8 by 7 palette: a grayscale row, then seven hue rows ramped over saturation and then
 * brightness.
 */
package com.garvozo.ignition.client.util.gui.color;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * The default {@link ColorPaletteModel} implementation for use in {@link ColorPalettePanel}.
 */
public class DefaultColorPaletteModel implements ColorPaletteModel
{
    /**
     * stored palette colors in row-major order
     */
    protected List<Color> colors;
    /**
     * Width of each row; bulkLoad only accepts lists whose size is a multiple of it.
     */
    protected int columnCount;

    /**
     * One event object shared by all notifications, created on the first fire.
     */
    protected transient ChangeEvent changeEvent = null;
    protected transient EventListenerList listenerList = new EventListenerList();

    public DefaultColorPaletteModel()
    {
        initDefaultColors();
    }

    /**
     * initialize with a default palette: a grayscale row followed by one row per hue
     */
    public void initDefaultColors()
    {
        // With 7 columns, halfCols below is 3, so each hue row has 3 saturation steps, the fully
        // saturated color, then 3 brightness steps.
        int cols = 7; // fixed at 7

        // Hue fractions in the 0 to 1 range taken by Color.getHSBColor, one per hue row.
        float[] hues = {0.0f, 0.09166667f, 0.16666667f, 0.33333334f, 0.5f, 0.6666667f, 0.8333333f};


        float minSat = 0.20f;
        float maxSat = 0.72f;

        float minBright = 0.5f;
        float maxBright = 0.85f;

        List<Color> colors = new ArrayList<Color>();

        float hue;
        float sat;
        float bright;

        // first row is just a grayscale bar
        hue = 0;
        sat = 0;
        for (int c = 0; c < cols; c++)
        {
            // Brightness runs from 1.0 down to 0.0 in steps of 1/6, from white in column 0 to
            // black in column 6.
            bright = c / (float) ((cols) - 1);
            colors.add(Color.getHSBColor(hue, sat, 1.0f - bright));
        }

        // one row per hue
        for (int hueIdx = 0; hueIdx < hues.length; hueIdx++)
        {
            // column 1 to 3, full brightness with increasing saturation
            int halfCols = (cols / 2);
            for (int c = 0; c < halfCols; c++)
            {
                // perc is 0, 0.5 and 1 for c = 0..2, giving saturation 0.20, 0.46 and 0.72 at full
                // brightness.
                float perc = c / (float) (halfCols - 1);
                float val = minSat + (perc * (maxSat - minSat));
                colors.add(Color.getHSBColor(hues[hueIdx], val, 1.0f));
            }

            // column 4, full sat and bright
            colors.add(Color.getHSBColor(hues[hueIdx], 1.0f, 1.0f));

            // column 5 to 7, decreasing brightness, max sat
            for (int c = halfCols + 1; c < cols; c++)
            {
                // c runs 4..6, so perc is 0, 0.5 and 1 and brightness is 0.85, 0.675 and 0.5 at
                // full saturation.
                float perc = (c - (halfCols + 1)) / (float) (halfCols - 1);
                float val = maxBright - (perc * (maxBright - minBright));
                colors.add(Color.getHSBColor(hues[hueIdx], 1.0f, val));
            }
        }

        // Loads 56 colors in 7 columns; during construction no listener exists yet, so the event
        // reaches nobody.
        bulkLoad(colors, cols);
    }


    @Override
    public int getColumnCount()
    {
        return columnCount;
    }

    @Override
    public int getRowCount()
    {
        // Integer division that is exact because bulkLoad rejects sizes that are not a multiple of
        // the column count.
        return colors.size() / columnCount;
    }

    @Override
    public Color getColor(int row, int column)
    {
        // Row-major index: row 2, column 3 with 7 columns reads element 17.
        return colors.get(row * columnCount + column);
    }

    @Override
    public void setColor(int row, int column, Color color)
    {
        colors.set(row * columnCount + column, color);
        fireStateChanged();
    }

    @Override
    public void bulkLoad(List<Color> colors, int columns)
    {
        // Rejects, for example, 20 colors in 7 columns; the list itself is kept rather than
        // copied, so later changes the caller makes to it show in the model without an event.
        if (colors.size() % columns != 0)
            throw new IllegalArgumentException(String.format("Palette model isn't valid for size=%d and columnCount=%d.", colors.size(), columns));

        this.columnCount = columns;
        this.colors = colors;
        fireStateChanged();
    }

    @Override
    public void addChangeListener(ChangeListener l)
    {
        listenerList.add(ChangeListener.class, l);
    }

    @Override
    public void removeChangeListener(ChangeListener l)
    {
        listenerList.remove(ChangeListener.class, l);
    }

    protected void fireStateChanged()
    {
        Object[] listeners = listenerList.getListenerList();
        // EventListenerList stores type and listener pairs in a flat array; stepping back two at a
        // time visits listeners newest first.
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == ChangeListener.class)
            {

                if (changeEvent == null)
                {
                    changeEvent = new ChangeEvent(this);
                }

                ((ChangeListener) listeners[i + 1]).stateChanged(changeEvent);
            }
        }
    }
}
