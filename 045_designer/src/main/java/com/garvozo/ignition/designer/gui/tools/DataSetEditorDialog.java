/*
 * Shows a modal dialog in which the user edits a copy of a Dataset in a table, and returns a new
 * Dataset on OK or null on Cancel. The inner panel keeps the copy column by column in three
 * parallel lists: names, types and one value list per column. Its table model reads and writes
 * those lists directly, and each row or column add or delete goes through the panel's actions and
 * ends with a model update that rebuilds the table. editDataSet loads the copy through editModel,
 * blocks while the modal dialog is shown, then builds the result from the lists. Copy and paste
 * move the whole dataset through the clipboard as CSV.
 */
package com.garvozo.ignition.designer.gui.tools;

import com.garvozo.ignition.client.util.gui.DefaultToolBar;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.FormPanel;
import com.garvozo.ignition.client.util.gui.color.ColorEditor;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.script.builtin.DatasetUtilities;
import com.garvozo.ignition.designer.IgnitionDesigner;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.gui.table.ArbitraryEditorTableCellRenderer;
import com.garvozo.ignition.designer.util.ClipboardUtil;
import com.jidesoft.grid.BooleanCellEditor;
import com.jidesoft.grid.ByteCellEditor;
import com.jidesoft.grid.DoubleCellEditor;
import com.jidesoft.grid.FloatCellEditor;
import com.jidesoft.grid.IntegerCellEditor;
import com.jidesoft.grid.LongCellEditor;
import com.jidesoft.grid.ShortCellEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import org.jetbrains.annotations.NotNull;

public class DataSetEditorDialog extends JDialog {

    /**
     * Preferred width given to every column, also used as the threshold for horizontal scrolling:
     * 6 columns need 600 pixels, so in a 500-pixel-wide panel automatic resizing is turned off.
     */
    static int MIN_COLUMN_WIDTH = 100;
    private DatasetEditorPanel panel;
    /**
     * Only the OK button sets this to false, so closing the window or pressing Cancel both leave
     * it true and make editDataSet return null.
     */
    boolean cancel = true;

    public DataSetEditorDialog() {
        // Uses the designer frame's root pane so that the Frame lookup in the other constructor
        // finds that frame as the owner.
        this(IgnitionDesigner.getFrame().getRootPane());
    }

    public DataSetEditorDialog(JComponent parent) {
        // The owner is the nearest Frame above the parent, and the dialog is modal, so
        // setVisible(true) in editDataSet blocks until OK, Cancel or the window's close button
        // hides it.
        super((Frame) SwingUtilities.getAncestorOfClass(Frame.class, parent), "Dataset Viewer", true);
        setLayout(new BorderLayout());
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setSize(500, 500);
        setLocation(200, 200);
        initComponents();
    }

    protected void initComponents() {
        panel = new DatasetEditorPanel();
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
        JButton okButton = new JButton("OK");
        okButton.setMnemonic('O');

        okButton.addActionListener(e -> {
            // Commits a cell still being edited into the column lists before getDataSet reads
            // them; if the editor rejects its text, the edit is dropped and the old value is kept.
            panel.stopTableEditing(); //be sure to commit any edits in progress
            cancel = false;
            setVisible(false);
        });

        JButton cancelButton = new JButton("Cancel");
        cancelButton.setMnemonic('C');
        // Editing is ended here too, so the table is not left with an open editor when the dialog
        // is reused.
        cancelButton.addActionListener(e -> {
            //be sure to commit any edits in progress
            panel.stopTableEditing();
            cancel = true;
            setVisible(false);
        });

        buttons.add(okButton);
        buttons.add(cancelButton);
        add(panel, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);

        // Pressing Enter in the dialog triggers OK.
        getRootPane().setDefaultButton(okButton);
    }

    /**
     * Resets the flag on every call so a reused dialog does not carry over an earlier OK. The
     * panel must be loaded before setVisible, because that call does not return until the dialog
     * is hidden.
     */
    public Dataset editDataSet(Dataset dataSet) {
        cancel = true;
        panel.editModel(dataSet);
        super.setVisible(true);
        if (cancel)
            return null;
        else
            return panel.getDataSet();
    }


    /**
     * Holds the editable copy of a dataset. columnNames, columnTypes and data must stay the same
     * size, and every list inside data must have the same length, the row count. The lists and the
     * model are null until editModel is first called, so the toolbar actions only work after that.
     */
    public static class DatasetEditorPanel extends JPanel implements ListSelectionListener {

        JTable table;
        DSTableModel model;

        /**
         * Dataset mode allows adding and deleting columns; setMode turns those actions off for
         * Array mode.
         */
        Mode mode = Mode.Dataset;


        // display components
        JLabel colName;
        JLabel colType;


        List<String> columnNames;
        List<Class<?>> columnTypes;
        /**
         * Column-major storage: data.get(c).get(r) is the value at row r, column c.
         */
        List<List<Object>> data;

        public DatasetEditorPanel() {
            initComponents();
        }

        /**
         * Inserts one row just after the first selected row, or appends it when nothing is
         * selected. With rows 0 to 4 and row 2 selected the new row goes at index 3; with no
         * selection it goes at index 5. Each cell gets the initial value for its column type. With
         * no columns nothing is stored and the row count stays 0.
         */
        void addRow() {
            stopTableEditing();
            int index = table.getSelectedRow();
            if (index == -1)
                index = model.getRowCount();
            else
                index++;
            for (int c = 0; c < model.getColumnCount(); c++) {
                List<Object> column = data.get(c);
                column.add(index, TypeUtilities.getInitValueForClass(columnTypes.get(c)));
            }
            model.update();
        }

        void deleteRow() {
            stopTableEditing();
            int sel[] = table.getSelectedRows();
            if (sel.length > 0)
                if (Boolean.TRUE.equals(ErrorUtil.showConfirm(this, (sel.length > 1 ?
                        "<HTML>Are you sure you want to<BR>delete these " + sel.length + " rows?" : "Are you sure you want to delete this row?"), "Confirm"))) {

                    // Removes rows from the highest selected index down, because removing a lower
                    // row first would shift the ones still to be removed. With rows 1 and 3
                    // selected, row 3 goes first, then row 1. This relies on JTable returning
                    // selected rows in ascending order.
                    for (int i = sel.length - 1; i >= 0; i--) {
                        for (int c = 0; c < model.getColumnCount(); c++) {
                            List<Object> column = data.get(c);
                            column.remove(sel[i]);
                        }
                    }
                    model.update();
                }
        }

        /**
         * Empties every column list but keeps the columns themselves, leaving a dataset with no
         * rows.
         */
        void clear() {
            stopTableEditing();
            if (Boolean.TRUE.equals(ErrorUtil.showConfirm(this, "<HTML>Are you sure you want to delete all rows?", "Confirm"))) {
                for (int c = 0; c < model.getColumnCount(); c++)
                    data.get(c).clear();
                model.update();
            }
        }

        void copy() {
            Dataset ds = getDataSet();
            if (ds != null) {
                // Serializes the current table contents, not the dataset first passed in, so
                // unsaved edits are included.
                String csv = DatasetUtilities.toCSVJava(ds, false, true, false);
                ClipboardUtil.doCopyTransferableToClipboard(new StringSelection(csv));
            }
        }

        /**
         * Replaces the whole table with the dataset parsed from clipboard text. A parse failure
         * throws before editModel runs, so the table stays as it was. A successful paste also
         * resets the mode to Dataset.
         */
        void paste() {
            String csv = ClipboardUtil.doPasteTransferableFromClipboard();
            if (csv != null) {
                try {
                    Dataset ds = DatasetUtilities.fromCSVJava(csv);
                    editModel(ds);
                } catch (Exception ex) {
                    ErrorUtil.showError("Error pasting dataset from clipboard.", ex);
                }
            }
        }

        /**
         * Linear membership test for an index in a selection array; an empty array always gives
         * false.
         */
        boolean isSel(int idx, int[] sel) {
            for (int i = 0; i < sel.length; i++)
                if (sel[i] == idx) return true;
            return false;
        }

        /**
         * The column types offered in the add-column list, shown in this order by their simple
         * names.
         */
        private final static Class[] columnClasses = {
                Date.class, String.class,
                Integer.class, Long.class,
                Short.class, Float.class,
                Double.class, Boolean.class
        };
        private AbstractAction addCol;
        private AbstractAction delCol;


        /**
         * Shows each column class in the type list by its simple name.
         */
        static class ClassListCellRenderer extends DefaultListCellRenderer {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof Class) {
                    String typeName = ((Class) value).getSimpleName();
                    setText(typeName);
                }
                return this;
            }
        }


        /**
         * Asks for a name, a position and a type, then inserts a new column filled with the type's
         * initial value. The position list runs from 0 to the column count. With 3 columns and
         * column 1 selected it holds 0 to 3 and starts on 2; with no selection it starts on 3, the
         * end.
         */
        void addCol() {
            stopTableEditing();
            int col = table.getSelectedColumn();
            JPanel optionPnl = new JPanel(new BorderLayout());
            FormPanel namePnl = new FormPanel();
            JTextField nameTxt = new JTextField(15);
            namePnl.addPair("Column Name:", nameTxt);


            Object[] positions = new Integer[model.getColumnCount() + 1];
            for (int i = 0; i < positions.length; i++) positions[i] = new Integer(i);
            JComboBox position = new JComboBox(positions);
            position.setEditable(false);
            position.setSelectedIndex(col == -1 ? model.getColumnCount() : col + 1);
            namePnl.addPair("Column Position:", position);

            namePnl.createForm();
            optionPnl.add(namePnl, BorderLayout.NORTH);
            JList list = new JList(columnClasses);
            list.setCellRenderer(new ClassListCellRenderer());
            optionPnl.add(new JScrollPane(list));
            // With no custom options the pane shows OK and Cancel, and only OK returns OK_OPTION;
            // closing the pane is treated like Cancel.
            int result = JOptionPane.showOptionDialog(this, optionPnl, "Choose Column Type", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
            if (result == JOptionPane.OK_OPTION) {
                String name = nameTxt.getText();
                Class colClass = (Class) list.getSelectedValue();
                // The name must be non-empty and not already used, compared as an exact,
                // case-sensitive string.
                if (name == null || name.equals("") || columnNames.contains(name)) {
                    ErrorUtil.showWarning("You must choose a unique name for the new column.", "Choose legal name");
                } else if (colClass == null) {
                    ErrorUtil.showWarning("You must choose a class for the new column.", "Choose class");
                } else {
                    // insert at this location
                    Integer location = (Integer) position.getSelectedItem();
                    // create the new column
                    List<Object> newCol = new ArrayList<Object>(model.getRowCount());
                    // The whole column is built before anything is inserted, so an error on any
                    // row leaves the model unchanged. With zero rows the loop does not run and the
                    // null check never applies.
                    for (int i = 0; i < model.getRowCount(); i++) {
                        Object value = TypeUtilities.getInitValueForClass(colClass);
                        if (value == null) {
                            ErrorUtil.showError("Unable to create new: " + colClass);
                            return;
                        } else
                            newCol.add(value);
                    }
                    int newIdx = location.intValue();
                    // Name, type and values go in at the same index so the three lists stay
                    // parallel.
                    columnNames.add(newIdx, name);
                    columnTypes.add(newIdx, colClass);
                    data.add(location.intValue(), newCol);
                    model.update();
                }
            }
        }

        /**
         * Deletes the one selected column after confirmation; zero or several selected columns
         * only produce a warning.
         */
        void deleteCol() {
            stopTableEditing();
            int col = table.getSelectedColumn();
            if (table.getSelectedColumnCount() != 1) {
                ErrorUtil.showWarning("Please select exactly one column to delete.", "Select a column");
            } else {
                if (Boolean.TRUE.equals(ErrorUtil.showConfirm(this, "Are you sure you want to delete column '" + model.getColumnName(col) + "'?", "Confirm"))) {
                    // Clearing the selection makes valueChanged reset the name and type labels
                    // before the column disappears.
                    table.clearSelection();
                    // let the model process the deletion
                    columnNames.remove(col);
                    columnTypes.remove(col);
                    data.remove(col);
                    model.update();
                }
            }
        }


        public void editModel(@NotNull Dataset dataSet) {
            editModel(dataSet, Mode.Dataset);
        }

        /**
         * Copies names and types into new lists and transposes the dataset's rows into per-column
         * lists, so edits never change the Dataset passed in. The first call creates the model and
         * attaches it to the table; later calls only fire a structure change, since the model
         * reads whichever lists the panel holds.
         */
        @SuppressWarnings({"unchecked"})
        public void editModel(@NotNull Dataset dataSet, Mode mode) {

            setMode(mode);
            columnNames = new ArrayList<>(dataSet.getColumnNames());
            columnTypes = new ArrayList<>(dataSet.getColumnTypes());

            data = new ArrayList(dataSet.getColumnCount());
            for (int c = 0; c < dataSet.getColumnCount(); c++) {
                List<Object> row = new ArrayList(dataSet.getRowCount());
                data.add(row);
                for (int r = 0; r < dataSet.getRowCount(); r++) {
                    row.add(dataSet.getValueAt(r, c));
                }
            }
            if (model == null) {
                model = new DSTableModel();
                table.setModel(model);
            } else {
                model.update();
            }

            int windowWidth = getWidth();
            //if there are a lot of columns, possibly > the window then
            //do horizontal scroll
            if (model.getColumnCount() * MIN_COLUMN_WIDTH > windowWidth) {
                table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            } else {
                table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
            }

            // Widths are set after the model update, because the update rebuilds the table columns
            // and discards earlier widths.
            for (int c = 0; c < model.getColumnCount(); c++) {
                table.getColumnModel().getColumn(c).setPreferredWidth(MIN_COLUMN_WIDTH);
            }
        }

        /**
         * Copies the model into a column-major array, objData[c][r], matching the lists' layout,
         * and pairs it with the current names and types. With no columns both sizes are 0.
         */
        public Dataset getDataSet() {
            Object[][] objData = new Object[model.getColumnCount()][model.getRowCount()];
            for (int c = 0; c < model.getColumnCount(); c++)
                for (int r = 0; r < model.getRowCount(); r++)
                    objData[c][r] = model.getValueAt(r, c);
            return new BasicDataset(columnNames, columnTypes, objData);
        }

        @SuppressWarnings({"ObjectEquality", "RefusedBequest"})
        private void stopTableEditing() {
            if (table.isEditing() &&
                    !table.getCellEditor().stopCellEditing()) {
                table.getCellEditor().cancelCellEditing();
            }
        }

        @SuppressWarnings({"UnnecessaryBoxing"})
        protected void initComponents() {
            setLayout(new BorderLayout());
            table = new JTable() {
                @Override
                public TableCellRenderer getDefaultRenderer(Class<?> columnClass) {

                    // A column whose type is null falls back to the Object renderer rather than
                    // passing null to JTable.
                    if (columnClass == null)
                        return getDefaultRenderer(Object.class);
                    return super.getDefaultRenderer(columnClass);

                }
            };

            // Color cells are drawn with a color editor component, so they look the same whether
            // or not they are being edited.
            table.setDefaultRenderer(Color.class,
                    new ArbitraryEditorTableCellRenderer(ColorEditor.createTableCellEditor()));

            table.setDefaultEditor(Color.class, ColorEditor.createTableCellEditor());


            // These editors are keyed on primitive classes such as int.class, so they apply only
            // to columns whose type is primitive, not to boxed types like Integer.
            setPrimitiveEditors();
            table.setDefaultRenderer(Date.class, new DateCellRenderer());
            table.setDefaultEditor(Date.class, new DateCellEditor());

            table.getSelectionModel().addListSelectionListener(this);
            // Listening to both the row and the column selection models keeps the labels current
            // when either changes.
            table.getColumnModel().getSelectionModel().addListSelectionListener(this);

            // With reordering off, view column indexes equal model indexes, which deleteCol and
            // valueChanged rely on when they pass a table column straight to the lists.
            table.getTableHeader().setReorderingAllowed(false);
            // Cell selection lets the user pick a column as well as rows, which deleteCol and the
            // labels need.
            table.setCellSelectionEnabled(true);
            table.setAutoCreateColumnsFromModel(true);
            table.setRowHeight(18);

            DefaultToolBar tbar = new DefaultToolBar(JToolBar.VERTICAL);
            tbar.setRollover(true);
            tbar.setFloatable(false);

            AbstractAction addRow = new AbstractAction("Add Row", IconUtil.getIcon("row_add", IconUtil.S_24)) {
                public void actionPerformed(ActionEvent e) {
                    addRow();
                }
            };
            AbstractAction delRow = new AbstractAction("Delete Row", IconUtil.getIcon("row_delete", IconUtil.S_24)) {
                public void actionPerformed(ActionEvent e) {
                    deleteRow();
                }
            };
            addCol = new AbstractAction("Add Column", IconUtil.getIcon("column_add", IconUtil.S_24)) {
                public void actionPerformed(ActionEvent e) {
                    addCol();
                }
            };
            delCol = new AbstractAction("Delete Column", IconUtil.getIcon("column_delete", IconUtil.S_24)) {
                public void actionPerformed(ActionEvent e) {
                    deleteCol();
                }
            };
            AbstractAction clear = new AbstractAction("Clear DataSet", IconUtil.getIcon("delete2", IconUtil.S_24)) {
                public void actionPerformed(ActionEvent e) {
                    clear();
                }
            };
            AbstractAction copy = new AbstractAction("Copy DataSet", IconUtil.getIcon("copy", IconUtil.S_24)) {
                public void actionPerformed(ActionEvent e) {
                    copy();
                }
            };
            AbstractAction paste = new AbstractAction("Paste DataSet", IconUtil.getIcon("paste", IconUtil.S_24)) {
                public void actionPerformed(ActionEvent e) {
                    paste();
                }
            };

            // The Delete key runs the same action as the toolbar button, including its
            // confirmation, but only while the table has focus.
            table.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
            table.getActionMap().put("delete", delRow);
            // Escape clears the selection, which also resets the name and type labels.
            table.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
            table.getActionMap().put("escape", new AbstractAction("escape") {
                public void actionPerformed(ActionEvent ae) {
                    table.clearSelection();
                }
            });
            table.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke("ctrl A"), "selectAll");
            table.getActionMap().put("selectAll", new AbstractAction("selectAll") {
                public void actionPerformed(ActionEvent ae) {
                    table.selectAll();
                }
            });


            addRow.putValue(Action.SHORT_DESCRIPTION, "Add Row (after selection or at end)");
            delRow.putValue(Action.SHORT_DESCRIPTION, "Delete selected rows");
            addCol.putValue(Action.SHORT_DESCRIPTION, "Add Column (after selection or at end)");
            delCol.putValue(Action.SHORT_DESCRIPTION, "Delete selected column");
            clear.putValue(Action.SHORT_DESCRIPTION, "Delete all rows");
            copy.putValue(Action.SHORT_DESCRIPTION, "Copy dataset to clipboard");
            paste.putValue(Action.SHORT_DESCRIPTION, "Paste dataset from clipboard");


            tbar.add(addRow);
            tbar.add(delRow);
            tbar.add(addCol);
            tbar.add(delCol);
            tbar.add(clear);
            tbar.add(copy);
            tbar.add(paste);

            JPanel columnIndicators = new JPanel();
            colName = new JLabel("Column Name: ----");
            colType = new JLabel("Column Type: ----");

            columnIndicators.add(colName);
            columnIndicators.add(colType);

            add(new JScrollPane(table), BorderLayout.CENTER);
            add(tbar, BorderLayout.EAST);
            add(columnIndicators, BorderLayout.SOUTH);
        }

        public Mode getMode() {
            return mode;
        }

        /**
         * Only the column actions depend on the mode; row, clear, copy and paste stay enabled. The
         * toolbar buttons built from these actions follow their enabled state.
         */
        public void setMode(Mode m) {
            this.mode = m;
            if (m == Mode.Dataset) {
                addCol.setEnabled(true);
                delCol.setEnabled(true);
            } else {
                addCol.setEnabled(false);
                delCol.setEnabled(false);
            }
        }

        protected void setPrimitiveEditors() {
            table.setDefaultEditor(Integer.TYPE, new IntegerCellEditor());
            table.setDefaultEditor(Short.TYPE, new ShortCellEditor());
            table.setDefaultEditor(Long.TYPE, new LongCellEditor());
            table.setDefaultEditor(Float.TYPE, new FloatCellEditor());
            table.setDefaultEditor(Double.TYPE, new DoubleCellEditor());
            table.setDefaultEditor(Boolean.TYPE, new BooleanCellEditor());
            table.setDefaultEditor(Byte.TYPE, new ByteCellEditor());
        }


        /**
         * Shows the name and type only when exactly one column is selected. The index check covers
         * selection events fired while the column count is shrinking.
         */
        public void valueChanged(ListSelectionEvent e) {
            int col = table.getSelectedColumn();
            if (table.getSelectedColumnCount() != 1) {
                colName.setText("Column Name: ----");
                colType.setText("Column Type: ----");
            } else {
                if (col < model.getColumnCount()) {
                    colName.setText("Column Name: " + model.getColumnName(col));
                    String typeName = model.getColumnClass(col).getSimpleName();
                    colType.setText("Column Type: " + typeName);
                }
            }
        }


        /**
         * Shows dates with a short date and medium time in the default locale; for null it keeps
         * the text set by the default renderer.
         */
        private static class DateCellRenderer extends DefaultTableCellRenderer {
            private final DateFormat dateFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                JLabel l = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                Date d = (Date) value;
                if (d != null) {
                    String formattedDate = dateFormatter.format(d);
                    setText(formattedDate);
                }
                return l;
            }
        }

        /**
         * Uses the same date format as the renderer, so text shown in a cell parses back
         * unchanged. Empty text becomes null; text that fails to parse comes back as the raw
         * string, which stopCellEditing then rejects.
         */
        private static class DateCellEditor extends DefaultCellEditor {
            private final DateFormat dateFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
            private final LineBorder clearBorder = new LineBorder(Color.WHITE);
            private final LineBorder errorBorder = new LineBorder(Color.RED);

            @SuppressWarnings({"FeatureEnvy", "FeatureEnvy"})
            public DateCellEditor() {
                super(new JTextField());
            }

            @SuppressWarnings({"WeakerAccess"})
            @Override
            public Object getCellEditorValue() {
                String cellEditorValue = (String) super.getCellEditorValue();
                Object answer;
                try {
                    if (cellEditorValue == null || cellEditorValue.equals(""))
                        answer = null;
                    else
                        answer = dateFormatter.parse(cellEditorValue);
                } catch (ParseException e) {
                    // Returning the string instead of throwing lets stopCellEditing tell a bad
                    // entry apart: "abc" fails to parse, comes back as "abc", and the editor stays
                    // open with a red border.
                    answer = cellEditorValue;
                }
                return answer;
            }

            @Override
            public boolean isCellEditable(EventObject anEvent) {
                // Any event may start editing, including a single click; DefaultCellEditor with a
                // text field would otherwise need two clicks.
                return true;
            }

            @Override
            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
                Component editor = super.getTableCellEditorComponent(table, value, isSelected, row, column);
                JTextField dateEditor = (JTextField) editor;
                // The border is reset each time editing starts so a red border from an earlier
                // rejected entry does not carry over.
                dateEditor.setBorder(clearBorder);
                if (value == null)
                    return editor;
                // Replaces the default toString text with the formatted date so that accepting it
                // without changes parses back to the same date.
                dateEditor.setText(dateFormatter.format(value));
                return editor;
            }

            @Override
            public boolean stopCellEditing() {
                Object result = getCellEditorValue();
                if (result instanceof Date || result == null) {
                    ((JTextField) getComponent()).setBorder(clearBorder);
                    // Only a Date or an empty cell reaches the model; anything else keeps the
                    // editor open.
                    return super.stopCellEditing();
                } else {
                    ((JTextField) getComponent()).setBorder(errorBorder);
                    return false;
                }
            }
        }

        /**
         * A non-static inner class, so it always reads the panel's current lists, including new
         * ones installed by editModel, without being recreated.
         */
        private class DSTableModel extends AbstractTableModel {

            public int getColumnCount() {
                return DatasetEditorPanel.this.columnNames.size();
            }

            public void update() {
                // A structure change makes the table rebuild its columns from the model; every row
                // and column edit calls this.
                fireTableStructureChanged();
            }

            public int getRowCount() {
                // The row count is taken from the first column list, which assumes all column
                // lists have the same length; with no columns the count is 0.
                return DatasetEditorPanel.this.data == null || DatasetEditorPanel.this.data.isEmpty() ? 0 :
                        (data.get(0).size());
            }

            public Object getValueAt(int rowIndex, int columnIndex) {
                return data.get(columnIndex).get(rowIndex);
            }


            public Class<?> getColumnClass(int col) {
                return columnTypes.get(col);
            }

            public String getColumnName(int column) {
                return columnNames.get(column);
            }

            public boolean isCellEditable(int row, int col) {
                return true;
            }

            public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
                // Writes straight into the column list, so getDataSet sees the value as soon as
                // editing stops.
                DatasetEditorPanel.this.data.get(columnIndex).set(rowIndex, aValue);
            }
        }

        /**
         * Array mode disables adding and deleting columns in setMode; Dataset mode allows both.
         */
        public enum Mode {
            Dataset,
            Array
        }

    }
}
