/*
 * Builds a single-column MigLayout panel of icon buttons and separators; only fromActions can
 * create one, since the constructor is private.
 */
package com.garvozo.ignition.client.util.gui;

import java.awt.LayoutManager;

import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import net.miginfocom.swing.MigLayout;

/**
 * A simple utility class for making a vertical toolbar with proper styling for our theme.
 */
public class VerticalToolbar extends JPanel
{
    public static VerticalToolbar fromActions(Action ... actions)
    {
        // ins 0 removes the panel insets, wrap 1 puts each component on its own row, and hidemode
        // 3 lets hidden buttons take no space.
        VerticalToolbar toolbar = new VerticalToolbar(new MigLayout("ins 0, hidemode 3, wrap 1"));
        for (Action a : actions) {
            toolbar.addAction(a);
        }
        return toolbar;
    }

    private VerticalToolbar(LayoutManager lm)
    {
        super(lm);
    }

    public void addSeparator()
    {
        // The separator is fixed at 2 pixels high and spans the full toolbar width.
        add(new JSeparator(), "h 2!, w 100%");
    }

    public void addAction(Action action)
    {
        // Size group a gives every action button the same size, whatever its icon.
        add(new IconButton(action), "sg a");
    }

    public void addActions(Action[] actions)
    {
        for (Action a : actions) {
            addAction(a);
        }
    }

    public void addAction(Action action, int index)
    {
        add(new IconButton(action), "sg a", index);
    }
}
