/*
 * Provides icon-only, non-focusable toolbar buttons built on JideButton, shared icons for common
 * toolbar actions, and a helper that stacks buttons for several actions in one column.
 */
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.jidesoft.swing.JideButton;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class JideToolbarButton extends JideButton {

    public static final Icon
        ADD_ICON = VectorIcons.get("add"),
        EDIT_ICON = VectorIcons.get("edit"),
        DELETE_ICON = VectorIcons.get("delete"),
        REFRESH_ICON = VectorIcons.get("refresh"),
        MOVE_UP_ICON = VectorIcons.get("arrow-up"),
        MOVE_DOWN_ICON = VectorIcons.get("arrow-down"),
        MOVE_LEFT_ICON = VectorIcons.get("arrow-left"),
        MOVE_RIGHT_ICON = VectorIcons.get("arrow-right"),
        IMPORT_ICON = VectorIcons.get("import"),
        EXPORT_ICON = VectorIcons.get("export"),
        TAG_ICON = VectorIcons.get("tag"),
        DIAGNOSTICS_ICON = VectorIcons.get("diagnostics");


    public static JComponent newVerticalToolbar(Action... actions) {
        JPanel p = new JPanel(new MigLayout("ins 0"));
        p.setOpaque(false);

        for (int i = 0; i < actions.length; i++) {
            // Every button joins size group a, so all share one size, and each one except the last
            // wraps to a new row with a related gap; for three actions the first two get "sg a,
            // wrap r" and the third "sg a".
            p.add(new JideToolbarButton(actions[i]), i < actions.length - 1 ? "sg a, wrap r" : "sg a");
        }

        return p;
    }

    public JideToolbarButton(Action action) {
        super(action);
        // The action's name moves to the tooltip and the text is cleared, so only the icon shows;
        // because the button is not focusable, clicking it leaves focus where it was.
        setToolTipText((String) action.getValue(Action.NAME));
        setText("");
        setFocusable(false);
    }
    
    public JideToolbarButton(Icon icon, String tooltip) {
        super(icon);
        setToolTipText(tooltip);
        setFocusable(false);
    }
}
