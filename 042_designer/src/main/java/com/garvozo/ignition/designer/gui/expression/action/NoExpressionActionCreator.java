/*
 * Builds actions that open a popup menu with one item that clears the target. For a text component
 * the item empties its text; for an expression editor it sets the expression to null. Each call to
 * either createAction builds its own menu and button action, so no menu is shared between targets.
 */
package com.garvozo.ignition.designer.gui.expression.action;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.designer.scripteditor.component.ExpressionEditor;
import com.garvozo.ignition.designer.util.TextlikeComponent;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public final class NoExpressionActionCreator implements ExpressionActionCreator {

    @Override
    public Action createAction(JComponent parent, TextlikeComponent target) {
        JPopupMenu menu = createMenu(() -> target.setText(""));
        return createPopupAction(menu);
    }

    @Override
    public Action createAction(ExpressionEditor target) {
        JPopupMenu menu = createMenu(() -> target.setExpression(null));
        return createPopupAction(menu);
    }

    private static Action createPopupAction(final JPopupMenu menu) {
        return new BaseAction("ExpressionField.NoExpression.Action", VectorIcons.get("property")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The source is cast to JComponent, so the action must be fired by a Swing
                // component, and the menu opens at the source's bottom-left corner because y is
                // set to the source's height.
                JComponent source = (JComponent) e.getSource();
                menu.show(source, 0, source.getHeight());
            }
        };
    }

    /**
     * The single menu item runs clearAction when chosen, and the clearing lambda comes from
     * whichever createAction built this menu.
     */
    private static JPopupMenu createMenu(Runnable clearAction) {
        BaseAction noExpressionAction =
                new BaseAction("ExpressionField.NoExpression", null) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        clearAction.run();
                    }
                };

        JMenuItem noExpressionMenuItem = new JMenuItem(noExpressionAction);

        JPopupMenu menu = new JPopupMenu("ExpressionField");
        menu.add(noExpressionMenuItem);
        return menu;
    }

}
