package com.garvozo.ignition.client.util;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.border.Border;

/**
 * For tracking the hover state of any {@link JComponent} and its children.
 * Allows you to specify code to run when hovered/not hovered. Simply use one of the utility methods like
 * {@link #installHoverBackground} or {@link #installHoverBorder}, or pass in your own Runnables for greater
 * customization!
 */
public class HoverTracker {

    /**
     * Root of a tracker tree built from the component's children at construction time. Children
     * added later are not tracked.
     */
    private ComponentTracker tracker;
    /**
     * Shared by every tracker in the tree, so an enter or exit anywhere re-evaluates hover for the
     * whole tree.
     */
    private final Runnable eval;

    /**
     * Set a color by default, set another on hovering.
     */
    public static HoverTracker installHoverBackground(
        JComponent component,
        Color normalColor,
        Color hoverColor
    ) {
        return new HoverTracker(
            component, () -> component.setBackground(hoverColor), () -> component.setBackground(normalColor)
        );
    }

    /**
     * Set a border by default, set another on hovering
     */
    public static HoverTracker installHoverBorder(
        JComponent component,
        Border normalBorder,
        Border hoverBorder
    ) {
        return new HoverTracker(component, () -> component.setBorder(hoverBorder), () -> component.setBorder(
            normalBorder));
    }

    public HoverTracker(JComponent component, Runnable onEnter, Runnable onExit) {
        this.tracker = new ComponentTracker(component);
        // Reads the combined state of the tree when it runs, not the flag from the triggering
        // event. Moving from a parent onto a child therefore still counts as hovered once the
        // child's enter is recorded.
        eval = () -> {
            if (tracker.isHover()) {
                onEnter.run();
            } else {
                onExit.run();
            }
        };
    }

    public void uninstall() {
        tracker.uninstall();
    }

    private class ComponentTracker extends MouseAdapter {
        JComponent component;
        boolean hover = false;
        List<ComponentTracker> children;

        ComponentTracker(JComponent component) {
            this.component = component;
            component.addMouseListener(this);
            // Recurses through all descendants. Every child must be a JComponent or the cast
            // throws ClassCastException.
            children = Arrays.stream(component.getComponents())
                .map(c -> new ComponentTracker((JComponent) c))
                .collect(Collectors.toList());
        }

        void uninstall() {
            component.removeMouseListener(this);
            for (ComponentTracker child : children) {
                child.uninstall();
            }
        }

        public boolean isHover() {
            boolean h = hover;
            // True if this component or any descendant is under the mouse.
            for (ComponentTracker child : children) {
                h |= child.isHover();
            }
            return h;
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            hover = true;
            EDTUtil.coalescingInvokeLater(eval);
        }

        @Override
        public void mouseExited(MouseEvent e) {
            hover = false;
            EDTUtil.coalescingInvokeLater(eval);
        }
    }
}
