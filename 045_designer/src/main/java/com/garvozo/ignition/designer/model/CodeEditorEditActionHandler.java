/*
 * Adapts a JIDE CodeEditor to the designer's delete, copy and paste actions by working on its
 * current selection. Cut and the focus-based checks are inherited from CommonEditActionHandler.
 */
package com.garvozo.ignition.designer.model;

import com.jidesoft.editor.CodeEditor;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

public class CodeEditorEditActionHandler extends CommonEditActionHandler<CodeEditor> {
    private static final String EMPTY_STRING = "";

    public CodeEditorEditActionHandler(CodeEditor component) throws NullPointerException {
        super(component);
    }

    @Override
    public void doDelete() {
        // Writing an empty string over the selection removes the selected text without touching
        // the clipboard.
        getComponent().setSelectedText(EMPTY_STRING);
    }

    @Override
    public Transferable doCopy() {
        return new StringSelection(getComponent().getSelectedText());
    }

    @Override
    public void doPaste(Transferable clipboardContents) {
        // Only plain-string clipboard contents are pasted. Other flavors, null contents or a
        // failed read leave the editor unchanged.
        if  (clipboardContents != null && clipboardContents.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            try {
                getComponent().setSelectedText((String) clipboardContents.getTransferData(DataFlavor.stringFlavor));
            }
            catch (Exception e) {
                // no op
            }
        }
    }
}
