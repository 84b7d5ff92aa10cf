/*
 * Provides shared cut, copy and paste ActionListeners that find the CodeEditor behind an action
 * event and call its matching clipboard method. getCodeEditor walks up from the event source
 * through parents, hopping from a popup menu to the component that invoked it, so the same
 * listener works from a context menu or from a component nested inside the editor.
 */
package com.garvozo.ignition.designer.util;

import com.jidesoft.editor.CodeEditor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;

import javax.swing.JPopupMenu;

import org.jspecify.annotations.Nullable;

public class CodeEditorActions {

    private static final int TYPE_CUT = 0;
    private static final int TYPE_COPY = 1;
    private static final int TYPE_PASTE = 2;

    /**
     * Each listener holds only its operation code and finds the editor again on every event, so
     * one instance can serve many menu items and editors.
     */
    public static final ActionListener CUT = new CutCopyPaste(TYPE_CUT);
    public static final ActionListener COPY = new CutCopyPaste(TYPE_COPY);
    public static final ActionListener PASTE = new CutCopyPaste(TYPE_PASTE);


    public static class CutCopyPaste implements ActionListener {

        private int type;

        public CutCopyPaste(int type) {
            this.type = type;
        }

        public void actionPerformed(ActionEvent evt) {
            CodeEditor codeEditor = getCodeEditor(evt);
            if (codeEditor != null) {
                switch (type) {
                    case TYPE_CUT -> codeEditor.clipboardCut();
                    case TYPE_COPY -> codeEditor.clipboardCopy();
                    case TYPE_PASTE -> codeEditor.clipboardPaste();
                }
            }
        }
    }


    public static @Nullable CodeEditor getCodeEditor(@Nullable EventObject evt) {
        if (evt != null) {
            Object o = evt.getSource();
            if (o instanceof Component c) {
                // A popup menu's parent is not the editor it was opened over, so the loop follows
                // getInvoker() for menus and getParent() otherwise; reaching null ends the search
                // with no editor.
                while (!(c instanceof CodeEditor)) {
                    if (c == null) {
                        return null;
                    }
                    else if (c instanceof JPopupMenu) {
                        c = ((JPopupMenu) c).getInvoker();
                    }
                    else {
                        c = c.getParent();
                    }
                }

                return (CodeEditor) c;
            }
        }

        return null;
    }
}
