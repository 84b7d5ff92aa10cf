/*
 * Process-wide most-recently-used color list of fixed length 50, created on the first getInstance
 * call and prefilled with the look and feel's panel background. addColor moves or inserts a color
 * at the front and notifies the registered change listeners synchronously on the calling thread.
 */
package com.garvozo.ignition.client.util.gui.color;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class RecentColorList
{
    private static RecentColorList _instance;

    public static synchronized RecentColorList getInstance()
    {
        if (_instance == null)
        {
            _instance = new RecentColorList();
        }
        return _instance;
    }


    /**
     * The list length stays at this value because every insert of a new color evicts the last
     * entry.
     */
    private static int MAX_SIZE = 50;
    LinkedList<Color> list;
    List<ChangeListener> listeners = new ArrayList<ChangeListener>();

    private RecentColorList()
    {
        list = new LinkedList<Color>();
        Color defaultColor = UIManager.getColor("Panel.background");
        for (int i = 0; i < MAX_SIZE; i++)
            list.add(defaultColor);
    }

    public void addChangeListener(ChangeListener listener)
    {
        listeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener)
    {
        listeners.remove(listener);
    }


    public List<Color> getColors()
    {
        // Read-only view rather than a copy, so it tracks later addColor calls.
        return Collections.unmodifiableList(list);
    }

    public void addColor(Color c)
    {
        // Null is ignored, and a color that is already first causes no change and no event.
        if (c != null)
        {
            if (list.contains(c))
            {
                if (!list.get(0).equals(c))
                {
                    list.remove(c);
                    list.addFirst(c);
                    fireChangeEvent();
                }
            }
            else
            {
                // Dropping the oldest entry keeps the size at 50.
                list.removeLast();
                list.addFirst(c);
                fireChangeEvent();
            }
        }
    }

    private void fireChangeEvent()
    {
        ChangeEvent evt = new ChangeEvent(this);
        for (ChangeListener l : listeners)
            l.stateChanged(evt);
    }
}
