/*
 * Edit handler for a JTable that acts on the text of the cell being edited, not on table rows.
 * Actions are enabled only while a cell editor is active. Each action fetches the editor component
 * and does nothing unless it is a JTextComponent.
 */
package com.garvozo.ignition.designer.model;

import java.awt.Component;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.JTable;
import javax.swing.text.JTextComponent;

public class JTableEditActionHandler extends CommonEditActionHandler<JTable> {
    private static final String EMPTY_STRING = "";

    public JTableEditActionHandler(JTable component) throws NullPointerException {
        super(component);
    }

    @Override
    public boolean canDelete() {
        // Overrides the inherited focus check: editing state alone decides, whether or not the
        // table itself owns focus. The copy and paste checks below follow the same rule.
        return getComponent().isEditing();
    }

    @Override
    public boolean canCopy() {
        return getComponent().isEditing();
    }

    @Override
    public boolean canPaste(Clipboard clipboard) {
        return getComponent().isEditing();
    }

    @Override
    public void doDelete() {
        Component c = getComponent().getEditorComponent();
        if(c instanceof JTextComponent) {
            ((JTextComponent)c).replaceSelection(EMPTY_STRING);
        }
    }

    @Override
    public Transferable doCopy() {
        // Starts empty so that a non-text editor yields a StringSelection of an empty string.
        String ret = EMPTY_STRING;
        Component c = getComponent().getEditorComponent();
        if(c instanceof JTextComponent) {
            ret = ((JTextComponent)c).getSelectedText();
        }

        return new StringSelection(ret);
    }

    @Override
    public void doPaste(Transferable clipboardContents) {
        // Non-string clipboard contents are skipped, and any exception while reading or inserting
        // abandons the paste.
        if  (clipboardContents != null && clipboardContents.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            try {
                Component c = getComponent().getEditorComponent();
                if(c instanceof JTextComponent) {
                    ((JTextComponent)c).replaceSelection((String)clipboardContents.getTransferData(DataFlavor.stringFlavor));
                }
            }
            catch (Exception e) {}
        }
    }
}
