/*
 * Starts a Swing drag through a component's own TransferHandler once the mouse has moved more than
 * five pixels from where it was pressed. A press records the event and component; a later drag on
 * that same component picks COPY when Ctrl is held and MOVE otherwise, falls back to the handler's
 * supported actions, and calls exportAsDrag with the original press event.
 */
package com.garvozo.ignition.designer.gui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * A "shortcut" way of getting dragging working for cases where we have a properly configured TransferHandler.
 */
public class DragInitiatorListener extends MouseAdapter implements MouseMotionListener {
    /**
     * One listener is shared by every installed component, so the press state belongs to whichever
     * component was pressed last.
     */
    private static DragInitiatorListener _instance;

    public static void install(JComponent component) {
        if ( _instance == null )
            _instance = new DragInitiatorListener();
        component.addMouseListener(_instance);
        component.addMouseMotionListener(_instance);
    }

    MouseEvent firstMouseEvent = null;
    Component component;

    @Override
    public void mousePressed(MouseEvent e) {
        firstMouseEvent = e;
        component = e.getComponent();
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (firstMouseEvent != null && component == e.getSource() ) {
            e.consume();

            final int ctrlMask = MouseEvent.CTRL_DOWN_MASK;
            int action = ((e.getModifiersEx() & ctrlMask) == ctrlMask)
                ? TransferHandler.COPY : TransferHandler.MOVE;
            int dx = Math.abs(e.getX() - firstMouseEvent.getX());
            int dy = Math.abs(e.getY() - firstMouseEvent.getY());
            // Example: a press at (10,10) and a drag to (14,16) gives dy 6, so the drag starts; a
            // drag to (14,14) does nothing yet.
            if (dx > 5 || dy > 5) {
                JComponent c = (JComponent)e.getSource();
                TransferHandler handler = c.getTransferHandler();

                int availActions = handler.getSourceActions(c);
                if ((action & availActions) == 0) {
                    // Change the action if the operation specified by the
                    // gesture doesn't match a source action.
                    action = availActions;
                }
                handler.exportAsDrag(c, firstMouseEvent, action);
                // Clearing the press stops the rest of the same gesture from exporting again.
                firstMouseEvent = null;
            }
        }
    }

    @Override
    public void mouseMoved(MouseEvent e) {}
}
