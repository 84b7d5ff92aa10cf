/*
 * Connects a PythonTextArea to the designer's edit actions through its selected-text accessors.
 * Delete writes an empty string over the selection, copy wraps the selection, and paste writes the
 * clipboard string over it. Enabling and cut are inherited.
 */
package com.garvozo.ignition.designer.model;

import com.garvozo.ignition.designer.gui.tools.PythonTextArea;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

public class PythonTextAreaEditActionHandler extends CommonEditActionHandler<PythonTextArea> {
    private static final String EMPTY_STRING = "";

    public PythonTextAreaEditActionHandler(PythonTextArea component) throws NullPointerException {
        super(component);
    }

    @Override
    public void doDelete() {
        getComponent().setSelectedText(EMPTY_STRING);
    }

    @Override
    public Transferable doCopy() {
        return new StringSelection(getComponent().getSelectedText());
    }

    @Override
    public void doPaste(Transferable clipboardContents) {
        // Paste requires the plain string flavor. Any exception while reading it abandons the
        // paste.
        if  (clipboardContents != null && clipboardContents.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            try {
                getComponent().setSelectedText((String)clipboardContents.getTransferData(DataFlavor.stringFlavor));
            }
            catch (Exception e) {
                // no op
            }
        }
    }
}
