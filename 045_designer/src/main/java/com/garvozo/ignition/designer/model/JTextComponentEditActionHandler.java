/*
 * Delete, copy and paste for any Swing text component, operating on its selection through
 * replaceSelection and getSelectedText. Focus-based enabling and cut come from
 * CommonEditActionHandler.
 */
package com.garvozo.ignition.designer.model;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.text.JTextComponent;

public class JTextComponentEditActionHandler extends CommonEditActionHandler<JTextComponent> {
    private static final String EMPTY_STRING = "";

    public JTextComponentEditActionHandler(JTextComponent component) throws NullPointerException {
        super(component);
    }

    @Override
    public void doDelete() {
        // With no selection, replaceSelection inserts the empty string at the caret, so nothing
        // changes.
        getComponent().replaceSelection(EMPTY_STRING);
    }

    @Override
    public Transferable doCopy() {
        return new StringSelection(getComponent().getSelectedText());
    }

    @Override
    public void doPaste(Transferable clipboardContents) {
        // Non-string or unreadable clipboard data is skipped without changing the text.
        if  (clipboardContents != null && clipboardContents.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            try {
                getComponent().replaceSelection((String)clipboardContents.getTransferData(DataFlavor.stringFlavor));
            }
            catch (Exception e) {
                // no op
            }
        }
    }
}
