// Stand-in for com.jidesoft.editor.AbstractCodeEditorIntelliHints (JIDE Code Editor, commercial, no registry serves it): a popup of hints while typing in a code editor.
package com.jidesoft.editor;

import com.jidesoft.hints.AbstractIntelliHints;

/**
 * Intelli-hints (jide-oss's {@link AbstractIntelliHints}) on the text area of a code editor: while
 * typing, the hints for the text before the caret on its line pop up below the caret, and the one
 * accepted replaces that text.
 */
public abstract class AbstractCodeEditorIntelliHints extends AbstractIntelliHints {

    private final CodeEditor codeEditor;

    public AbstractCodeEditorIntelliHints(CodeEditor codeEditor) {
        super(codeEditor.getPainter());
        this.codeEditor = codeEditor;
    }

    public CodeEditor getCodeEditor() {
        return codeEditor;
    }
}
