package com.garvozo.ignition.designer.gui;

import com.jidesoft.editor.CodeEditor;

import javax.swing.Action;

/**
 * A factory that is used to create actions for the CodeEditor.
 */
public interface ExpressionActionFactory {
    /**
     * Create an action for the given editor
     * @param editor the editor on which the action will be acting.
     * @return the configured action
     */
    Action createAction(CodeEditor editor);
}
