// Stand-in for com.jidesoft.editor.action.InputHandler (JIDE Code Editor, commercial, no registry serves it): turns the keys typed into a code editor into its actions.
package com.jidesoft.editor.action;

import com.jidesoft.editor.CodeEditor;

import javax.swing.KeyStroke;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Receives every key event of a {@link CodeEditor}: what it does not pass on to the editor's
 * default key handling ({@link #processDefault(KeyEvent)}) does not happen. The named actions below
 * work on the editor the event came from.
 */
public abstract class InputHandler extends KeyAdapter {

    public static final ActionListener CLIP_COPY = new EditorAction("Copy", CodeEditor::clipboardCopy);
    public static final ActionListener CLIP_CUT = new EditorAction("Cut", CodeEditor::clipboardCut);
    public static final ActionListener CLIP_PASTE = new EditorAction("Paste", CodeEditor::clipboardPaste);
    public static final ActionListener SELECT_ALL = new EditorAction("Select All", CodeEditor::selectAll);
    /** breaks the line at the caret and leaves the caret where it was */
    public static final ActionListener SPLIT_LINE = new EditorAction("Split Line", editor -> {
        int caret = editor.getCaretPosition();
        editor.setSelectedText("\n");
        editor.setCaretPosition(caret);
    });

    private static final Map<String, ActionListener> ACTIONS = new LinkedHashMap<>();

    static {
        for (ActionListener a : new ActionListener[]{CLIP_COPY, CLIP_CUT, CLIP_PASTE, SELECT_ALL, SPLIT_LINE}) {
            ACTIONS.put(a.toString(), a);
        }
    }

    /**
     * @return the named action, or null
     */
    public static ActionListener getAction(String name) {
        return ACTIONS.get(name);
    }

    /**
     * @return the code editor an event came from (its source or an ancestor of it), or null
     */
    public static CodeEditor getCodeEditor(EventObject evt) {
        if (evt != null && evt.getSource() instanceof Component c) {
            for (Component p = c; p != null; p = p.getParent()) {
                if (p instanceof CodeEditor editor) {
                    return editor;
                }
            }
        }
        return null;
    }

    /**
     * @return the action bound to the key stroke (an {@link ActionListener}), or null
     */
    public abstract Object findAction(KeyStroke keyStroke);

    public void executeAction(ActionListener listener, Object source, String actionCommand) {
        listener.actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, actionCommand));
    }

    /**
     * Lets the editor handle the key event the way a text area does (typing, caret moves, its own
     * key bindings and those of its ancestors).
     */
    protected void processDefault(KeyEvent e) {
        CodeEditor editor = getCodeEditor(e);
        if (editor != null) {
            editor.getPainter().processKeyEventDefault(e);
        }
    }

    private static final class EditorAction implements ActionListener {
        private final String name;
        private final java.util.function.Consumer<CodeEditor> body;

        EditorAction(String name, java.util.function.Consumer<CodeEditor> body) {
            this.name = name;
            this.body = body;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            CodeEditor editor = getCodeEditor(e);
            if (editor != null) {
                body.accept(editor);
            }
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
