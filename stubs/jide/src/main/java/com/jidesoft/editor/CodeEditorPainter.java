// Stand-in for com.jidesoft.editor.CodeEditorPainter (JIDE Code Editor, commercial, no registry serves it): the component that shows and edits a code editor's text.
package com.jidesoft.editor;

import com.jidesoft.editor.action.InputHandler;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

import java.awt.event.KeyEvent;

/**
 * The text area inside a {@link CodeEditor}. Its key events go to the editor's input handler,
 * which passes on what it does not handle itself ({@link #processKeyEventDefault(KeyEvent)}).
 */
public class CodeEditorPainter extends RSyntaxTextArea {

    private final CodeEditor codeEditor;

    CodeEditorPainter(CodeEditor codeEditor) {
        this.codeEditor = codeEditor;
    }

    public CodeEditor getCodeEditor() {
        return codeEditor;
    }

    @Override
    protected void processKeyEvent(KeyEvent e) {
        InputHandler handler = codeEditor == null ? null : codeEditor.getInputHandler();
        if (handler == null) {
            super.processKeyEvent(e);
            return;
        }
        switch (e.getID()) {
            case KeyEvent.KEY_PRESSED -> handler.keyPressed(e);
            case KeyEvent.KEY_RELEASED -> handler.keyReleased(e);
            case KeyEvent.KEY_TYPED -> handler.keyTyped(e);
            default -> super.processKeyEvent(e);
        }
    }

    /**
     * Handles a key event the way the text area does by itself: its key listeners, then its key
     * bindings and those of its ancestors.
     */
    public void processKeyEventDefault(KeyEvent e) {
        super.processKeyEvent(e);
    }
}
