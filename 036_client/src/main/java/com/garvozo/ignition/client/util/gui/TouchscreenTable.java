/*
 * A JTable that also keeps two plain settings for TouchscreenEnabledTable: a touchscreen mode, 1
 * by default, and the number of clicks needed to start editing, 2 by default, each read and
 * replaced through its getter and setter.
 */
package com.garvozo.ignition.client.util.gui;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public class TouchscreenTable extends JTable implements TouchscreenEnabledTable
{
    protected int clickCountToStart = 2;

    protected int touchScreenMode = 1;

    public TouchscreenTable(TableModel model)
    {
        super(model);
    }

    @Override
    public int getTouchscreenMode()
    {
        return touchScreenMode;
    }

    public void setTouchScreenMode(int touchScreenMode)
    {
        this.touchScreenMode = touchScreenMode;
    }

    @Override
    public int getClickCountToStart()
    {
        return clickCountToStart;
    }

    public void setClickCountToStart(int i)
    {
        clickCountToStart = i;
    }


    /**
     * Returns 0 unchanged for mode 0 and -1 for any other mode, including the default 1.
     */
    public int getConvertedMode(int tmlMode)
    {
        if (tmlMode == 0)
        {
            return tmlMode;
        }
        else
            return -1;
    }

}
