// Stand-in for com.jidesoft.editor.margin.LineNumberMargin (JIDE Code Editor, commercial, no registry serves it): line numbers beside a code editor.
package com.jidesoft.editor.margin;

import com.jidesoft.editor.CodeEditor;
import com.jidesoft.margin.RowNumberMargin;

/**
 * The line numbers of a {@link CodeEditor}; subclasses may change what
 * {@link #paintLineMargin(java.awt.Graphics, java.awt.Rectangle, int)} paints for a line.
 */
public class LineNumberMargin extends RowNumberMargin {

    private final CodeEditor codeEditor;

    public LineNumberMargin(CodeEditor codeEditor) {
        super(codeEditor.getPainter());
        this.codeEditor = codeEditor;
    }

    public CodeEditor getCodeEditor() {
        return codeEditor;
    }
}
