/*
 * Each instance watches one label's ToolTipText property and, while a tooltip is set, forwards
 * that label's presses, exits and moves to the enclosing FlowPanel. Coordinates are converted to
 * the panel's space before dispatch. The panel is found by walking exactly four parents up from
 * the label, and that lookup happens once, on the first forwarded event.
 */
package com.garvozo.ignition.designer.gui.flowpane.render;

import com.garvozo.ignition.designer.gui.flowpane.FlowPanel;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Detects mouse events over a tooltip label that is nested within a {@link FlowPanel} and dispatches them to the
 * {@code FlowPanel} component, so the {@code FlowPanel} need not be aware of this fix at all.
 */
class FlowCellTooltipFix {

    private final JLabel label;
    private final Component content;

    private MouseEventAdapter mouseAdapter;
    private Component rootComponent;
    /**
     * A failed lookup caches null too, so this flag ensures the walk runs only once.
     */
    private boolean hasInitializedRootComponent;

    FlowCellTooltipFix(Component content, JLabel label) {
        this.content = content;
        this.label = label;
        // Runs on each tooltip change: null stops forwarding, and any non-null text starts it
        // again.
        label.addPropertyChangeListener("ToolTipText", e -> {
            if (e.getNewValue() == null) {
                unregisterListener();
            } else {
                registerListener();
            }
        });
    }

    private Component initializeRootComponent() {
        Component cellContent = label.getParent();
        // Expected chain is label in FlowCellContent, in FlowCellBody, in FlowCellRenderComponent,
        // in FlowPanel; any other parent ends the walk with null.
        if (!(cellContent instanceof FlowCellContent)) {
            return null;
        }

        Component cellBody = cellContent.getParent();
        if (!(cellBody instanceof FlowCellBody)) {
            return null;
        }

        Component cell = cellBody.getParent();
        if (!(cell instanceof FlowCellRenderComponent)) {
            return null;
        }

        Component flowPanel = cell.getParent();
        if (!(flowPanel instanceof FlowPanel)) {
            return null;
        }

        return flowPanel;
    }

    private void registerListener() {
        // Removing first keeps repeated non-null tooltip changes from adding the adapter twice.
        unregisterListener();
        label.addMouseListener(getMouseAdapter());
        label.addMouseMotionListener(getMouseAdapter());
    }

    private void unregisterListener() {
        // The same adapter instance is used for adding and removing, so removal matches what was
        // added; removing an absent listener does nothing.
        label.removeMouseListener(getMouseAdapter());
        label.removeMouseMotionListener(getMouseAdapter());
    }

    private Component getRootComponent() {
        if (hasInitializedRootComponent) {
            return rootComponent;
        }
        
        rootComponent = initializeRootComponent();
        hasInitializedRootComponent = true;
        return rootComponent;
    }

    private void dispatchMouseEvent(MouseEvent e) {
        Component root = getRootComponent();
        // Events are dropped when the label is not nested as expected.
        if (root == null) {
            return;
        }
        
        // The event is converted relative to the label, on which it was raised.
        root.dispatchEvent(SwingUtilities.convertMouseEvent(label, e, root));
    }

    private MouseEventAdapter getMouseAdapter() {
        if (mouseAdapter == null) {
            mouseAdapter = new MouseEventAdapter(this);
        }
        return mouseAdapter;
    }

    /**
     * Only press, exit and move are forwarded; drag is a no-op, and events not overridden here,
     * such as clicks and releases, are not passed on.
     */
    private static class MouseEventAdapter extends MouseAdapter implements MouseMotionListener {
        private final FlowCellTooltipFix fix;

        public MouseEventAdapter(FlowCellTooltipFix fix) {
            this.fix = fix;
        }

        @Override
        public void mousePressed(MouseEvent e) {
            dispatchMouseEvent(e);
        }

        @Override
        public void mouseExited(MouseEvent e) {
            dispatchMouseEvent(e);
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            dispatchMouseEvent(e);
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            // no-op
        }

        private void dispatchMouseEvent(MouseEvent e) {
            fix.dispatchMouseEvent(e);
        }
    }
}
