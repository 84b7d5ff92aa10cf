/*
 * Contract for a design tool installed on a DesignPanel. The tool receives mouse input as a point
 * plus modifier flags, drags as start and current points plus a rectangle, and key events with a
 * flag. In turn it supplies the cursor, status text, actions, drag highlight, a new selection
 * control and toolbar setup.
 */
package com.garvozo.ignition.designer.designable;

import com.garvozo.ignition.designer.designable.highlights.IHighlight;
import com.garvozo.ignition.designer.gui.DesignerToolbar;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;

/**
 * Common interface for all design toolbox tools.
 */
public interface IDesignTool {

    Cursor getCursor(Point mousePoint, int modifiers);

    String getStatusBarText(List<JComponent> selection, Point mousePoint, int modifiers);


    void onClick(Point mousePoint, int modifiers);


    void onDoubleClick(Point mousePoint, int modifiers);


    void onPress(Point mousePoint, int modifiers);


    void onRelease(Point mousePoint, int modifiers);


    void onPopupTrigger(Point mousePoint, int modifiers);


    void onMove(Point mousePoint, int modifiers);


    void onDragStart(Point start, Point current, Rectangle intermediate, int modifiers);


    void onDrag(Point start, Point current, Rectangle intermediate, int modifiers);

    void onDragEnd(Point start, Point current, Rectangle intermediate, int modifiers);

    public void onKeyEvent(KeyEvent event, boolean pressed);


    Action getAction(Object key);

    IHighlight getDragHighlight();


    /**
     * Create a new handler that will be used to select and manipulate on-screen components in the design workspace
     * when this tool is active.
     */
    ISelectionControl newSelectionControl();

    /**
     * Listeners are registered and removed per property name.
     */
    void addPropertyChangeListener(String propName, PropertyChangeListener listener);

    void removePropertyChangeListener(String propName, PropertyChangeListener listener);


    ToolbarInitializer getToolbarInitializer();


    /**
     * install receives the panel while uninstall takes none, so an implementation must keep the
     * panel itself if it needs it when uninstalling.
     */
    void install(DesignPanel source);

    void uninstall();

    /**
     * Single-method interface, so a lambda or method reference can serve as a toolbar initializer.
     */
    interface ToolbarInitializer {

        void initializeToolbar(DesignerToolbar bar);
    }

}
