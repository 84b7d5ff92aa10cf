package com.garvozo.ignition.designer.gui.expression.action;

import com.garvozo.ignition.designer.scripteditor.component.ExpressionEditor;
import com.garvozo.ignition.designer.util.TextlikeComponent;

import javax.swing.Action;
import javax.swing.JComponent;

/**
 * Used for providing additional actions for the various expression and binding components
 */
public interface ExpressionActionCreator {
    /**
     * Builds an action that edits a plain text component; parent is the component the action is
     * attached to, target is where text is written.
     */
    Action createAction(JComponent parent, TextlikeComponent target);
    /**
     * Builds an action that writes into an expression editor directly.
     */
    Action createAction(ExpressionEditor target);
}
