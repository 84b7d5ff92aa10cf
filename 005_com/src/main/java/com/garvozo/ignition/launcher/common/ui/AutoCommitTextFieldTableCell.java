/*
 * Extends the text-field table cell so that an edit is committed when its text field loses focus,
 * not only through the usual commit key. Escape cancels the edit, while Tab, Shift+Tab, Up and
 * Down move the table selection. When a commit arrives after the cell has already left editing, it
 * fires the column's edit-commit event itself so the row value is still written.
 */
package com.garvozo.ignition.launcher.common.ui;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyEvent;
import javafx.util.Callback;
import javafx.util.StringConverter;
import javafx.util.converter.DefaultStringConverter;

/**
 * Text field table cell that commits its edit when the text field loses focus.
 *
 * @param <S> the table row type
 * @param <T> the cell value type
 */
public class AutoCommitTextFieldTableCell<S, T> extends TextFieldTableCell<S, T> {

    /**
     * The text field last seen as the cell's graphic, used to tell whether startEdit got a new
     * field that still needs its listeners.
     */
    private TextField textField;
    /**
     * Set on each startEdit and cleared by Escape, so the focus loss that follows a cancel does
     * not commit.
     */
    private boolean isEdit;

    public AutoCommitTextFieldTableCell() {
        this(null);
    }

    public AutoCommitTextFieldTableCell(StringConverter<T> conv) {
        super(conv);
    }

    public static <S> Callback<TableColumn<S, String>, TableCell<S, String>> forTableColumn() {
        return forTableColumn(new DefaultStringConverter());
    }

    public static <S, T> Callback<TableColumn<S, T>, TableCell<S, T>> forTableColumn(StringConverter<T> conv) {
        // The column argument is unused; every cell built by the returned factory shares the same
        // converter.
        return list -> new AutoCommitTextFieldTableCell<>(conv);
    }

    @Override
    public void startEdit() {
        super.startEdit();
        isEdit = true;

        // Listeners are attached only when the graphic is a different node from last time, so a
        // reused field does not collect duplicate focus listeners.
        if (isTextFieldUpdate()) {
            textField.focusedProperty().addListener(
                (value, oldValue, newValue) -> {
                    if (isEdit && !newValue) {
                        // Converts the field's current text through the cell's converter and
                        // commits it.
                        this.commitEdit(this.getConverter().fromString(textField.getText()));
                    }
                }
            );
            textField.setOnKeyPressed(this::onKeyPress);
        }

    }

    private boolean isTextFieldUpdate() {
        Node component = this.getGraphic();
        // True only for a non-null graphic that differs from the cached field. When true, the
        // cache is updated, and it becomes null if the graphic is not a TextField.
        boolean isUpdate = component != null && textField != component;
        if (isUpdate) {
            textField = component instanceof TextField ? (TextField)component : null;
        }
        return isUpdate;
    }

    private void onKeyPress(KeyEvent e) {
        switch (e.getCode()) {
            case ESCAPE:
                isEdit = false;
                cancelEdit();
                // Each handled key is consumed so the table does not also handle it; any other key
                // passes through unchanged.
                e.consume();
                break;
            case TAB:
                if (e.isShiftDown()) {
                    this.getTableView().getSelectionModel().selectPrevious();
                } else {
                    this.getTableView().getSelectionModel().selectNext();
                }

                e.consume();
                break;
            case UP:
                this.getTableView().getSelectionModel().selectAboveCell();
                e.consume();
                break;
            case DOWN:
                this.getTableView().getSelectionModel().selectBelowCell();
                e.consume();
                break;
        }
    }

    @Override
    public void commitEdit(T newValue) {
        // While the cell is still editing, the standard commit path is enough.
        if (this.isEditing()) {
            super.commitEdit(newValue);
        } else {
            // When editing has already ended, for example when focus loss fires the commit, this
            // builds the row and column position and fires an edit-commit event on the column so
            // its handler still gets the value.
            TableView<S> table = this.getTableView();
            if (table != null) {

                TablePosition<S, T> pos = new TablePosition<>(table, this.getTableRow().getIndex(),
                                                              this.getTableColumn());
                TableColumn.CellEditEvent<S, T> event = new TableColumn.CellEditEvent<>(table, pos,
                                                                                        TableColumn.editCommitEvent(),
                                                                                        newValue);
                Event.fireEvent(this.getTableColumn(), event);
            }

            // Shows the new value in the cell, then calls edit(-1, null) to clear any edit state
            // left on the table.
            this.updateItem(newValue, false);
            if (table != null) {
                table.edit(-1, null);
            }
        }
    }
}
