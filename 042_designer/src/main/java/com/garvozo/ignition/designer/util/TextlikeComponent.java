/*
 * Adapts several text-bearing widgets to one interface for reading and writing text, focusing, and
 * reaching the wrapped component, with the static of overloads picking the wrapper by argument
 * type. What "text" means depends on the wrapper: the selection in code and script editors, an
 * insertion at the caret in a JTextArea, the whole content of other text components, the selected
 * item of a combo box, and the cell in a fixed column of a table's selected row.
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
 * Encapsulates common functionality among things that ultimately boil down to being a Text Area-type component.
 */
public abstract class TextlikeComponent {

    public abstract void setText(String text);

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

    public static TextlikeComponent of(JTable comp, int column) {
        return of(comp, column, false);
    }

    /**
     * When keepExistingText is true, setText splices the new text into the cell at the editing
     * caret instead of replacing the cell.
     */
    public static TextlikeComponent of(JTable comp, int column, boolean keepExistingText) {
        return new TableTextComponent(comp, column, keepExistingText);
    }


    public static class TableTextComponent extends TextlikeComponent {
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
            // With no selected row the table reports -1 and an empty string is returned rather
            // than reading a cell.
            int row = table.getSelectedRow();
            if (row != -1) {
                return TypeUtilities.toString(table.getValueAt(row, column));
            } else {
                return "";
            }
        }

        @Override
        public void requestFocus() {
            // TODO figure out how to edit the correct cell
        }


        @Override
        public void setText(String replacementText) {
            int row = table.getSelectedRow();

            if (row != -1) {

                // If the table cell being edited is a text component, then let's get the current position of the caret.
                // Stop cell editing
                // Then combine prefix and suffix of our injected text with prefix and suffix in the cell

                int cursor = 0;
                // The caret must be read before editing stops, because stopping removes the editor
                // component; if the editor is not a text component the splice point stays 0, so
                // the text goes in front.
                if (table.getEditorComponent() instanceof JTextComponent editor) {
                    cursor = editor.getSelectionStart();
                }

                if (table.getCellEditor() != null) {
                    // Stopping the editor commits the typed value to the table, so the read below
                    // sees the latest edit rather than the old cell value.
                    table.getCellEditor().stopCellEditing();
                }

                if (keepExistingText) {
                    String existingText = Objects.toString(TypeUtilities.toString(table.getValueAt(row, column)));
                    // Example: cell "abcdef", caret 3, replacement "XY" gives prefix "abc", suffix
                    // "def" and the cell "abcXYdef".
                    String prefix = existingText.substring(0, cursor);

                    String suffix = existingText.substring(cursor);
                    replacementText = prefix + replacementText + suffix;
                }

                table.setValueAt(replacementText, row, column);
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

        @Override
        public void requestFocus() {
            comp.requestFocusInWindow();
        }


        @Override
        public void setText(String text) {
            // A JTextArea gets the text inserted at the start of its selection, leaving any
            // selected text in place; other text components, such as a text field, have their
            // whole content replaced.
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

        @Override
        public void requestFocus() {
            comp.requestFocusInWindow();
        }


        @Override
        public void setText(String text) {
            // Reads and writes go through the editor's selection, not its full document.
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
            // Focus goes to the inner text area from getTextArea(), while getInternalComponent
            // still returns the wrapper.
            comp.getTextArea().requestFocusInWindow();
        }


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
        public void setText(String text) {
            // Writing selects the given string as the combo's item; reading turns a null selection
            // into an empty string.
            comp.setSelectedItem(text);
        }

        @Override
        public String getText() {
            Object item = comp.getSelectedItem();
            if (item == null) {
                return "";
            } else {
                return item.toString();
            }
        }

        @Override
        public Component getInternalComponent() {
            return comp;
        }
    }
}
