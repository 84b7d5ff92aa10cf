package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.IgnitionLookAndFeel.Colors;
import com.garvozo.ignition.client.util.gui.AntialiasButton;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DragSource;
import java.util.Arrays;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * Small helpers shared by the designer's panels and dialogs: accessory and toolbar buttons, window
 * centring, cursors and the cancel-button look.
 */
public final class CommonUI {

    /**
     * Background of read-only cells and panels.
     */
    public static final Color BACKGROUND_COLOR = Colors.Background;

    /**
     * No instances: only static helpers.
     */
    private CommonUI() {
    }

    /**
     * A small icon-only button for the edge of a list or table (add, delete, refresh). The
     * action's name becomes the tooltip; an action without an icon shows its name instead.
     */
    public static JButton createAccessoryButton(Action action) {
        JButton button = new JButton(action);
        // A null icon leaves the action's text showing on the button.
        Icon icon = (Icon) action.getValue(Action.SMALL_ICON);
        if (icon != null) {
            button.setHideActionText(true);
            // A tooltip the action already supplies, from its short description, is kept.
            if (button.getToolTipText() == null) {
                button.setToolTipText((String) action.getValue(Action.NAME));
            }
        }
        // Not focusable, so clicking it leaves focus in the list or table it serves.
        button.setFocusable(false);
        button.setMargin(new java.awt.Insets(1, 1, 1, 1));
        return button;
    }

    /**
     * An icon-only, non-focusable toolbar button; the action's name becomes its tooltip.
     */
    public static JButton createToolbarButton(Action action) {
        JButton button = new JButton(action);
        // Text is hidden only when there is an icon, so an icon-less action still shows its name.
        button.setHideActionText(action.getValue(Action.SMALL_ICON) != null);
        if (button.getToolTipText() == null) {
            button.setToolTipText((String) action.getValue(Action.NAME));
        }
        button.setFocusable(false);
        button.setRolloverEnabled(true);
        return button;
    }

    /**
     * As {@link #createToolbarButton(Action)}, with a component name (used to find the button in
     * tests and layouts).
     */
    public static JButton createToolbarButton(Action action, String name) {
        JButton button = createToolbarButton(action);
        button.setName(name);
        return button;
    }

    /**
     * Centres a component (usually a window) on the screen.
     */
    public static void centerComponent(Component c) {
        centerComponent(c, null);
    }

    /**
     * Centres a component (usually a window) over another one; over the screen when the other one
     * is null or not showing. The result is kept on the screen.
     */
    public static void centerComponent(Component c, Component over) {
        // Maximum window bounds leave out screen insets such as a taskbar.
        Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        Rectangle target;
        if (over != null && over.isShowing()) {
            // getLocationOnScreen throws unless the component is showing, hence the isShowing
            // check.
            Point p = over.getLocationOnScreen();
            target = new Rectangle(p, over.getSize());
        } else {
            target = screen;
        }
        Dimension size = c.getSize();
        int x = target.x + (target.width - size.width) / 2;
        int y = target.y + (target.height - size.height) / 2;
        // Clamped so the component stays on screen; one larger than the screen is pinned to its
        // left or top edge. Example: screen 0 to 1920, a 600-wide window over a 400-wide frame at
        // x = 1700 gives x = 1600, clamped to 1320.
        x = Math.max(screen.x, Math.min(x, screen.x + screen.width - size.width));
        y = Math.max(screen.y, Math.min(y, screen.y + screen.height - size.height));
        c.setLocation(x, y);
    }

    /**
     * The opening of an HTML tooltip or tip label whose text wraps at the given width in pixels.
     */
    public static String getTooltipPrefix(int width) {
        // Only the opening tags; the caller appends the text after it.
        return "<html><div style='width: " + width + "px'>";
    }

    public static void setWaitCursor(Component c) {
        c.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    public static void setDefaultCursor(Component c) {
        c.setCursor(Cursor.getDefaultCursor());
    }

    /**
     * The cursor shown while something may be dropped on the component.
     */
    public static void setDropCursor(Component c) {
        c.setCursor(DragSource.DefaultCopyDrop);
    }

    /**
     * Gives a button the secondary, "cancel" look: light background, dark text and a thin border,
     * with hover and pressed shades.
     */
    public static void setupCancelButton(AntialiasButton button) {
        button.setDefaultBackground(Colors.Base000);
        button.setHoverBackground(Colors.Base100);
        button.setActiveBackground(Colors.Base200);
        button.setBackground(Colors.Base000);
        button.setForeground(Colors.Base800);
        button.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Colors.Border),
            BorderFactory.createEmptyBorder(4, 12, 4, 12)
        ));
        // The button listens to its own mouse events; the check keeps repeated calls from
        // registering it twice.
        if (!Arrays.asList(button.getMouseListeners()).contains(button)) {
            button.addMouseListener(button);
        }
    }
}
