/*
 * Static Swing helpers: an ancestor lookup that also accepts the component itself, flattening of
 * several borders into nested compound borders, console logging of focus events, ending a table
 * edit, and binding Escape to close a dialog. The methods share no state apart from the Escape key
 * stroke and action key used by installEscapeCloseAction.
 */
package com.garvozo.ignition.client.util.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

public class IgnitionSwingUtilities {

    public static <T> T getAncestorOfClass(Class<T> c, Component comp) throws NullPointerException {
        if (comp == null) return null;
        // Unlike SwingUtilities.getAncestorOfClass, which looks only at parents, this returns the
        // component itself when it is already of the class; a null class throws.
        if (c.isAssignableFrom(comp.getClass())) return (T) comp;
        return (T) SwingUtilities.getAncestorOfClass(c, comp);
    }

    public static Border compoundBorder(Border... borders) {
        if (borders == null || borders.length < 1) {
            return null;
        }
        // Null entries are dropped, so an argument list of only nulls returns null just like an
        // empty one.
        final List<Border> nonNullBorders =
            Arrays.stream(borders)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());

        if (nonNullBorders.size() == 0) {
            return null;
        } else if (nonNullBorders.size() == 1) {
            return nonNullBorders.get(0);
        } else {
            // Borders nest from outside in: for A, B, C the result is
            // CompoundBorder(CompoundBorder(A, B), C), so A is outermost and C innermost.
            Border compound = new CompoundBorder(nonNullBorders.get(0), nonNullBorders.get(1));
            int x = 2;
            while (x < nonNullBorders.size()) {
                compound = new CompoundBorder(compound, nonNullBorders.get(x++));
            }
            return compound;
        }
    }

    @SuppressWarnings("unused")
    public static void enableFocusLogging() {
        // Raises the AWT focus logger to ALL and adds a console handler also at ALL, so every
        // focus record is printed to standard error.
        Logger focusLog = Logger.getLogger("java.awt.focus.Component");
        focusLog.setLevel(Level.ALL);
        ConsoleHandler handler = new ConsoleHandler();
        handler.setLevel(Level.ALL);
        focusLog.addHandler(handler);
    }
    public static void stopEditing(JTable table) {
        // Nothing happens when the table is not editing; otherwise the edit is committed, and if
        // the editor rejects the value it is discarded.
        if (table.isEditing() && !table.getCellEditor().stopCellEditing()) {
            //Stopping failed, so cancel the edit instead
            table.getCellEditor().cancelCellEditing();
        }
    }

    // Generate a window closing on an ESC press

    private static final KeyStroke escapeStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    private static final String dispatchWindowClosing = "close-dialog-on-esc";

    public static void installEscapeCloseAction(final JDialog dialog) {
        JRootPane root = dialog.getRootPane();

        // WHEN_IN_FOCUSED_WINDOW lets Escape work whichever component in the dialog has focus.
        InputMap windowInputMap = root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        windowInputMap.put(escapeStroke, dispatchWindowClosing);

        root.getActionMap().put(dispatchWindowClosing, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Posting WINDOW_CLOSING makes Escape behave like the title-bar close button, so
                // the dialog's default close operation and window listeners decide what happens.
                dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
            }
        });
    }
}
