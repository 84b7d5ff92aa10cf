/*
 * Gives callers one way to read, write and focus several kinds of Swing editor. A static of
 * overload wraps the component in a matching subclass, and the overload is picked at compile time
 * by the argument's declared type. Each subclass maps getText and setText onto what counts as text
 * for its component. For the table that is one cell in the selected row, and for the code and
 * script editors it is the current selection. For a plain text component it is the whole document,
 * although writes into a text area are inserted rather than replacing. getInternalComponent
 * returns the wrapped component for layout or listeners.
 */
package com.garvozo.ignition.designer.util;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.designer.gui.tools.PythonTextArea;
import com.jidesoft.editor.CodeEditor;

import java.awt.Component;
import java.util.Objects;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

/**
 * Simple wrapper for a text component, code editor, combo box, or a column of a table, so that text can be read from
 * and written to any of them in the same way.
 */
public abstract class TextlikeComponent {

    public abstract void setText(String s);

    public abstract void requestFocus();

    public abstract String getText();

    public abstract Component getInternalComponent();

    public static TextlikeComponent of(CodeEditor comp) {
        return new TextLikeCodeEditor(comp);
    }

    public static TextlikeComponent of(PythonTextArea comp) {
        return new TextLikeScriptEditor(comp);
    }

    public static TextlikeComponent of(JTextComponent comp) {
        return new TextLikeTextComponent(comp);
    }

    public static TextlikeComponent of(JComboBox<?> comp) {
        return new TextLikeComboBox(comp);
    }

    /**
     * Defaults keepExistingText to false, so setText replaces the cell value instead of appending
     * to it.
     */
    public static TextlikeComponent of(JTable comp, int column) {
        return of(comp, column, false);
    }

    public static TextlikeComponent of(JTable comp, int column, boolean keepExistingText) {
        return new TableTextComponent(comp, column, keepExistingText);
    }

    //
    // Subclasses
    //

    public static class TableTextComponent extends TextlikeComponent {
        /**
         * The column index goes straight to JTable.getValueAt and setValueAt, which read it as a
         * view column, as they do the selected row.
         */
        JTable table;
        int column;

        private final boolean keepExistingText;

        private TableTextComponent(JTable table, int column, boolean keepExistingText) {
            this.table = table;
            this.column = column;
            this.keepExistingText = keepExistingText;
        }

        @Override
        public String getText() {
            // getSelectedRow returns -1 when no row is selected, and then there is no cell to
            // read, so the empty string is returned.
            int i = table.getSelectedRow();
            if (i != -1) {
                return TypeUtilities.toString(table.getValueAt(i, column));
            }

            return "";
        }

        @Override
        public void requestFocus() {

        }

        @Override
        public void setText(String s) {
            int i = table.getSelectedRow();

            // With no selected row the whole call does nothing.
            if (i != -1) {
                // respect cell editors
                if (table.getCellEditor() != null) {
                    table.getCellEditor().stopCellEditing();
                }

                if (keepExistingText) {
                    // Objects.toString turns a null result into "", so an old value "abc" with s
                    // "def" becomes "abcdef", and an empty cell simply becomes "def".
                    String old = Objects.toString(TypeUtilities.toString(table.getValueAt(i, column)), "");
                    s = old + s;
                }

                table.setValueAt(s, i, column);
            }
        }

        @Override
        public Component getInternalComponent() {
            return table;
        }
    }

    public static class TextLikeTextComponent extends TextlikeComponent {
        JTextComponent comp;

        private TextLikeTextComponent(JTextComponent comp) {
            this.comp = comp;
        }

        public void requestFocus() {
            comp.requestFocusInWindow();
        }

        public void setText(String text) {
            // A text area gets the string inserted at the selection start, leaving existing text,
            // including any selected text, in place; any other text component has its whole
            // contents replaced.
            if (comp instanceof JTextArea) {
                ((JTextArea) comp).insert(text, comp.getSelectionStart());
            } else {
                comp.setText(text);
            }

        }

        @Override
        public String getText() {
            return comp.getText();
        }

        @Override
        public Component getInternalComponent() {
            return comp;
        }
    }

    public static class TextLikeCodeEditor extends TextlikeComponent {
        final CodeEditor comp;

        public TextLikeCodeEditor(CodeEditor comp) {
            this.comp = comp;
        }

        public void requestFocus() {
            comp.requestFocusInWindow();
        }

        /**
         * Writes go through setSelectedText, and getText below returns getSelectedText, so this
         * wrapper works on the editor's selection rather than its full contents.
         */
        public void setText(String text) {
            comp.setSelectedText(text);
        }

        @Override
        public String getText() {
            return comp.getSelectedText();
        }

        @Override
        public Component getInternalComponent() {
            return comp;
        }
    }

    public static class TextLikeScriptEditor extends TextlikeComponent {
        final PythonTextArea comp;

        public TextLikeScriptEditor(PythonTextArea comp) {
            this.comp = comp;
        }

        @Override
        public void requestFocus() {
            comp.requestFocusInWindow();
        }

        /**
         * Uses the same selection-based read and write as the code editor wrapper, applied to the
         * script editor.
         */
        @Override
        public void setText(String text) {
            comp.setSelectedText(text);
        }

        @Override
        public String getText() {
            return comp.getSelectedText();
        }

        @Override
        public Component getInternalComponent() {
            return comp;
        }
    }

    public static class TextLikeComboBox extends TextlikeComponent {

        JComboBox<?> comp;

        private TextLikeComboBox(JComboBox<?> comp) {
            this.comp = comp;
        }

        @Override
        public void requestFocus() {
            comp.requestFocusInWindow();
        }

        @Override
        public void setText(String s) {
            // For a non-editable JComboBox, a string that does not equal one of the model's items
            // leaves the selection unchanged; an editable box takes the string as its selected
            // item.
            comp.setSelectedItem(s);
        }

        @Override
        public String getText() {
            Object selectedItem = comp.getSelectedItem();
            // A box with nothing selected reads as "" rather than null; otherwise the text is the
            // item's toString.
            if (selectedItem == null) {
                return "";
            }

            return selectedItem.toString();
        }

        @Override
        public Component getInternalComponent() {
            return comp;
        }

    }

}
