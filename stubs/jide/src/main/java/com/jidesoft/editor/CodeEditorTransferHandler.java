// Stand-in for com.jidesoft.editor.CodeEditorTransferHandler (JIDE Code Editor, commercial, no registry serves it): drags and drops text in a code editor.
package com.jidesoft.editor;

import com.jidesoft.editor.action.InputHandler;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.EventObject;

/**
 * Moves or copies the selected text of a code editor and takes in dropped or pasted text at the
 * drop point (or the caret).
 */
public class CodeEditorTransferHandler extends TransferHandler {

    private final CodeEditor codeEditor;

    /**
     * @param codeEditor the editor; null to work on the editor of the component being dragged
     *                   from or dropped on
     */
    public CodeEditorTransferHandler(CodeEditor codeEditor) {
        this.codeEditor = codeEditor;
    }

    private CodeEditor editorOf(java.awt.Component c) {
        return codeEditor != null ? codeEditor : InputHandler.getCodeEditor(new EventObject(c));
    }

    @Override
    public int getSourceActions(JComponent c) {
        CodeEditor editor = editorOf(c);
        return editor != null && editor.isEditable() ? COPY_OR_MOVE : COPY;
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
        CodeEditor editor = editorOf(c);
        String selected = editor == null ? null : editor.getSelectedText();
        return selected == null || selected.isEmpty() ? null : new StringSelection(selected);
    }

    @Override
    protected void exportDone(JComponent source, Transferable data, int action) {
        CodeEditor editor = editorOf(source);
        if (action == MOVE && editor != null && data != null) {
            editor.setSelectedText("");
        }
    }

    @Override
    public boolean canImport(TransferSupport support) {
        CodeEditor editor = editorOf(support.getComponent());
        return editor != null && editor.isEditable() && editor.isEnabled()
            && support.isDataFlavorSupported(DataFlavor.stringFlavor);
    }

    @Override
    public boolean importData(TransferSupport support) {
        if (!canImport(support)) {
            return false;
        }
        CodeEditor editor = editorOf(support.getComponent());
        try {
            String text = (String) support.getTransferable().getTransferData(DataFlavor.stringFlavor);
            if (support.isDrop() && support.getDropLocation() instanceof javax.swing.text.JTextComponent.DropLocation loc) {
                editor.setCaretPosition(loc.getIndex());
            }
            editor.setSelectedText(text);
            return true;
        } catch (UnsupportedFlavorException | IOException e) {
            return false;
        }
    }
}
