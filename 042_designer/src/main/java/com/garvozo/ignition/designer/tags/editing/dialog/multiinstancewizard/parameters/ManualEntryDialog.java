/*
 * Provides a dialog where the user types one parameter value per instance in a two-column table,
 * and a cell editor for the outer parameter table that opens this dialog for parameters in
 * manual-entry mode. ManualEntryCellEditor builds the rows from the instance names and the
 * parameter's existing values and passes them in through setData. It gets back the edited list, or
 * null on cancel, through the consumer callback, and then writes the list of values into the outer
 * model. The dialog keeps OK disabled while any value is blank, and a paste handler spreads
 * clipboard text down the value column. ManualEntryCellRenderer draws manual-entry cells as a text
 * field with an edit icon.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.multiinstancewizard.parameters;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.InlineTipLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.tags.editing.dialog.multiinstancewizard.model.ParameterEntry;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.grid.JideTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import net.miginfocom.swing.MigLayout;

class ManualEntryDialog extends StandardDialog {
    private JideTable parameterTable;
    private ManualParamEntryModel manualEntryTableModel;
    private JButton okButton;
    /**
     * Receives the edited list on OK and null on Cancel or window close; both handlers call it
     * without a null check, so it must be set before the dialog is shown.
     */
    Consumer<List<ManualEntry>> onChangeConsumer;

    public ManualEntryDialog(StandardDialog frame) {
        super(frame, BundleUtil.i18n("UDTInstanceWizard.Labels.ManualEntry.Title"), false);

        this.setPreferredSize(new Dimension(600, 400));
        this.pack();

        // Closing through the window frame is routed to the cancel path so the consumer still gets
        // null and the caller can end its edit.
        this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                handleCancelAction();
            }
        });
    }

    @Override
    public JComponent createBannerPanel() {
        JPanel panel = new JPanel(new MigLayout("ins 16 16 0 16, fill"));
        panel.add(new InlineTipLabel(BundleUtil.i18n("UDTInstanceWizard.Labels.ManualEntry.TipLabel", "grow")));

        return panel;
    }

    @Override
    public JComponent createContentPanel() {
        JPanel mainContentPanel = new JPanel(new MigLayout("fill, ins 16, wrap"));

        parameterTable = new JideTable();
        parameterTable.getTableHeader().setReorderingAllowed(false);
        parameterTable.setRowHeight(24);
        parameterTable.setRowSelectionAllowed(false);
        manualEntryTableModel = new ManualParamEntryModel();
        parameterTable.setModel(manualEntryTableModel);
        // Replaces the table's default transfer handling so pasted text fills the value column
        // instead of going to the default JTable import.
        parameterTable.setTransferHandler(new ManualEntryPasteHandler());

        // Binds the platform menu shortcut plus V to the standard paste action at ancestor level,
        // so paste reaches ManualEntryPasteHandler even while a child of the table has focus.
        int menuKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        KeyStroke pasteKey = KeyStroke.getKeyStroke(KeyEvent.VK_V, menuKeyMask);
        InputMap inputMap = parameterTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = parameterTable.getActionMap();
        inputMap.put(pasteKey, TransferHandler.getPasteAction().getValue(Action.NAME));
        actionMap.put(TransferHandler.getPasteAction().getValue(Action.NAME), TransferHandler.getPasteAction());

        JScrollPane paramEntryScrollPane = new JScrollPane(parameterTable);
        paramEntryScrollPane.setBorder(BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.Base500));
        mainContentPanel.add(paramEntryScrollPane, "span, grow");

        // Every model change (a cell edit, a paste, or setData's data-changed event) re-evaluates
        // whether OK may be enabled.
        manualEntryTableModel.addTableModelListener(e -> updateConfirmButtonState());
        return mainContentPanel;
    }

    @Override
    public ButtonPanel createButtonPanel() {
        ButtonPanel buttonPanel = new ButtonPanel();

        Border buttonBorder = BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 0, 0, IgnitionLookAndFeel.Colors.Base500),
            BorderFactory.createEmptyBorder(7, 16, 8, 16)
        );
        buttonPanel.setBorder(buttonBorder);

        BaseAction okAction = new BaseAction("Actions.OK") {
            @Override
            public void actionPerformed(ActionEvent e) {
                handleOkAction();
            }
        };

        okButton = new JButton(okAction);
        okButton.setPreferredSize(new Dimension(76, 34));
        okButton.setEnabled(true);

        JButton cancelButton = new JButton(BundleUtil.i18n("words.cancel"));
        cancelButton.setPreferredSize(new Dimension(76, 34));
        cancelButton.addActionListener(e -> handleCancelAction());

        buttonPanel.addButton(this.okButton, ButtonPanel.AFFIRMATIVE_BUTTON);
        buttonPanel.addButton(cancelButton, ButtonPanel.CANCEL_BUTTON);

        return buttonPanel;
    }

    /**
     * The model adopts the given list itself, so edits change the caller's ManualEntry objects in
     * place; the button check runs again after the event.
     */
    public void setData(List<ManualEntry> data) {
        this.manualEntryTableModel.data = data;
        this.manualEntryTableModel.fireTableDataChanged();
        updateConfirmButtonState();
    }

    /**
     * Commits any cell still being edited first; without this, the value typed into the last cell
     * would not be in the list handed to the consumer.
     */
    private void handleOkAction() {
        stopTableEdits();
        onChangeConsumer.accept(manualEntryTableModel.data);
        dispose();
    }

    private void handleCancelAction() {
        onChangeConsumer.accept(null);
        dispose();
    }

    /**
     * A value counts as blank when it is null or only whitespace, so " " disables OK; an empty
     * list has no blank entries and leaves OK enabled.
     */
    private void updateConfirmButtonState() {
        boolean hasEmptyValues = manualEntryTableModel.data.stream()
            .anyMatch(entry -> entry.paramValue == null || entry.paramValue.trim().isEmpty());

        okButton.setEnabled(!hasEmptyValues);
    }

    /**
     * If the open edit cannot be committed, it is discarded so the table is never left in editing
     * state.
     */
    private void stopTableEdits() {
        if (parameterTable.isEditing() && !parameterTable.getCellEditor().stopCellEditing()) {
            parameterTable.getCellEditor().cancelCellEditing();
        }
    }

    public void setOnChangeConsumer(Consumer<List<ManualEntry>> onChangeConsumer) {
        this.onChangeConsumer = onChangeConsumer;
    }

    /**
     * Column 0 shows instance names read-only and column 1 holds the editable values, both read
     * straight from the ManualEntry objects.
     */
    private static class ManualParamEntryModel extends AbstractTableModel {
        List<ManualEntry> data;
        String[] columnNames =  {
            BundleUtil.i18n("UDTInstanceWizard.Labels.Table.Instances"),
            BundleUtil.i18n("UDTInstanceWizard.Labels.Table.Value")
        };

        public ManualParamEntryModel() {
            data = new ArrayList<>();
        }

        @Override
        public int getRowCount() {
            return data.size();
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public String getColumnName(int column) {
            return columnNames[column];
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            ManualEntry entry = data.get(rowIndex);
            return switch (columnIndex) {
                case 0 -> entry.instanceName;
                case 1 -> entry.paramValue;
                default -> null;
            };
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // Writes to column 0 are ignored here as well, so direct setValueAt calls such as the
            // paste handler's cannot rename an instance.
            if (columnIndex != 0) { // Prevent editing Name column
                ManualEntry entry = data.get(rowIndex);
                // String.valueOf stores any value as text, so a null argument becomes the
                // four-character text "null".
                entry.paramValue = String.valueOf(aValue);
                fireTableCellUpdated(rowIndex, columnIndex);
            }
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return columnIndex != 0; // Only allow editing the Value column
        }
    }

    /**
     * One dialog row; paramValue is changed in place by the table model.
     */
    static class ManualEntry {
        String instanceName;
        String paramValue;

        public ManualEntry(String instanceName, String paramValue) {
            this.instanceName = instanceName;
            this.paramValue = paramValue;
        }
    }

    /**
     * Cell editor for the outer parameter table. Manual-entry rows open ManualEntryDialog; other
     * rows edit as a plain text field. manualEntries holds the rows from the last dialog session,
     * and while it is non-empty the editor's value is that list of values rather than the field
     * text.
     */
    static class ManualEntryCellEditor extends DefaultCellEditor implements FocusListener {
        private final ParametersTabPanel parametersTabPanel;
        private final Border emptyBorder = BorderFactory.createEmptyBorder(0, 5, 0, 5);
        private final LineBorder errorBorder = new LineBorder(IgnitionLookAndFeel.Colors.IconNegative);
        private List<ManualEntry> manualEntries;

        public ManualEntryCellEditor(ParametersTabPanel parametersTabPanel) {
            super(new JTextField());
            this.parametersTabPanel = parametersTabPanel;
            this.manualEntries = new ArrayList<>();
            this.setClickCountToStart(1);
        }

        /**
         * Commits into the outer model itself, using the editing row and column of
         * parametersTabPanel's table. If the model throws, the field gets the error border and the
         * exception text as tooltip, and false keeps the edit open.
         */
        @Override
        public boolean stopCellEditing() {
            JTextField textField = (JTextField) getComponent();

            try {
                JideTable parameterTable = parametersTabPanel.parameterTable;
                if (parameterTable.isEditing()) {
                    parameterTable.getModel().setValueAt(getCellEditorValue(), parameterTable.getEditingRow(), parameterTable.getEditingColumn());
                }
                textField.setBorder(BorderFactory.createCompoundBorder(textField.getBorder(), emptyBorder));
                textField.setToolTipText(null);
                return super.stopCellEditing();
            }
            catch (Exception e) {
                textField.setBorder(BorderFactory.createCompoundBorder(errorBorder, emptyBorder));
                textField.setToolTipText(e.getMessage());
                return false;
            }
        }

        @Override
        public Object getCellEditorValue() {
            // For example, after the dialog returns rows with values "1" and "2", this yields the
            // list ["1", "2"]; with no rows it yields the typed text.
            return this.manualEntries.isEmpty() ?
                ((JTextField) editorComponent).getText() : this.manualEntries.stream().map(entry -> entry.paramValue).toList();
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            // Assumes the table's model is a ParameterTableModel; the row's pattern type decides
            // which editing mode applies.
            ParameterEntry entry = ((ParameterTableModel) table.getModel()).data.get(row);

            JTextField editorComponent = (JTextField) super.getTableCellEditorComponent(table, value, isSelected, row, column);

            if (entry.getPatternType() == ParameterEntry.PatternType.MANUAL_ENTRY) {
                // Deferred with invokeLater so the dialog opens only after this call has returned
                // the editor component to the table.
                SwingUtilities.invokeLater(() -> showPopup(table, row, column));
            }
            else {
                // Clearing the rows makes getCellEditorValue fall back to the typed text for
                // non-manual rows.
                this.manualEntries = new ArrayList<>();
                editorComponent.setBorder(emptyBorder);
            }

            return editorComponent;
        }

        @Override
        public void focusGained(FocusEvent e) {
            //currently do nothing
        }

        /**
         * Ends the edit when focus leaves by notifying the editor's listeners that editing
         * stopped.
         */
        @Override
        public void focusLost(FocusEvent e) {
            fireEditingStopped();
        }

        /**
         * Opens a modal dialog for one cell. The consumer runs while the dialog closes and before
         * setVisible returns, either cancelling the edit on null or writing the value list and
         * stopping the edit. The table's window ancestor must be a StandardDialog.
         */
        private void showPopup(JTable table, int row, int column) {
            ManualEntryDialog dialog = new ManualEntryDialog((StandardDialog) SwingUtilities.getWindowAncestor(table));

            dialog.setOnChangeConsumer(updatedManualEntries -> {
                try {
                    if (updatedManualEntries == null) {
                        cancelCellEditing();
                        return;
                    }

                    // Keeps a copy of the returned rows so getCellEditorValue yields this list on
                    // any later commit.
                    this.manualEntries = new ArrayList<>(updatedManualEntries);
                    var paramValues = this.manualEntries.stream().map(entry -> entry.paramValue).toList();
                    table.getModel().setValueAt(paramValues, row, column);
                    fireEditingStopped();
                }
                catch (Exception e) {
                    cancelCellEditing();
                }
            });

            ParameterEntry entry = ((ParameterTableModel) table.getModel()).data.get(row);
            // generateManualEntries clears the previous rows before this field is replaced with
            // the freshly built list.
            this.manualEntries = generateManualEntries(entry, parametersTabPanel.getInstanceNames());

            dialog.setData(this.manualEntries);
            dialog.setLocationRelativeTo(parametersTabPanel);

            // Made modal only here, so setVisible blocks until OK or Cancel disposes the dialog.
            dialog.setModal(true);
            dialog.setVisible(true);

            // Runs after the dialog is closed, committing whatever value the editor now reports.
            stopCellEditing();
        }

        /**
         * Rebuilds the value list of every manual-entry row to match a new set of instance names.
         * Values are matched by position, not by name: with existing values [a, b, c], two names
         * give [a, b] and four names give [a, b, c, ""].
         */
        public void updateManualEntries(List<String> instanceNames) {
            for (int row = 0; row < parametersTabPanel.parameterTableModel.getRowCount(); row++) {
                ParameterEntry entry = parametersTabPanel.parameterTableModel.data.get(row);

                if (entry.getPatternType() == ParameterEntry.PatternType.MANUAL_ENTRY) {
                    List<ManualEntry> manualEntries = generateManualEntries(entry, instanceNames);
                    var paramValues = manualEntries.stream().map(manualEntry -> manualEntry.paramValue).toList();
                    // Writes the values through the model directly and then fires the cell update
                    // itself.
                    parametersTabPanel.parameterTableModel.setValueAt(paramValues, row, ParameterTableColumns.Value.ordinal());
                    parametersTabPanel.parameterTableModel.fireTableCellUpdated(row, ParameterTableColumns.Value.ordinal());
                }
            }
        }

        /**
         * Pairs each instance name with the existing value at the same index, converted with
         * toString; names beyond the existing values get "" and surplus values are dropped. As a
         * side effect, it also empties this editor's current rows.
         */
        private List<ManualEntry> generateManualEntries(ParameterEntry entry, List<String> instanceNames) {
            this.manualEntries.clear();

            List<ManualEntry> manualEntries = new ArrayList<>();
            List<?> existingValues = entry.getParameter().getValues().limit(instanceNames.size()).toList();
            for (int i = 0; i < instanceNames.size(); i++) {
                // instances without an existing value start out empty
                String value = i >= existingValues.size() ? "" : existingValues.get(i).toString();
                manualEntries.add(new ManualEntry(instanceNames.get(i), value));
            }
            return manualEntries;
        }
    }

    /**
     * Manual-entry cells that are editable are drawn as a text field with an edit icon. Other
     * cells keep the default rendering, with a text-field background when editable and a darker
     * base color when not.
     */
    static class ManualEntryCellRenderer extends DefaultTableCellRenderer {
        private final Icon editIcon = VectorIcons.get("edit");

        public ManualEntryCellRenderer() {
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            ParameterEntry entry = ((ParameterTableModel) table.getModel()).data.get(row);
            Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            boolean isEditable = table.isCellEditable(row, column);
            if (isEditable) {
                c.setBackground(UIManager.getColor("TextField.background"));
            }
            else {
                c.setBackground(IgnitionLookAndFeel.Colors.Base700);
            }

            if (entry.getPatternType() == ParameterEntry.PatternType.MANUAL_ENTRY && isEditable) {
                JPanel panel = new JPanel(new BorderLayout());
                JPanel editorPanel = new JPanel(new BorderLayout());
                String text = value != null ? value.toString() : "";
                // A value list renders through toString as, say, "[1, 2]"; the brackets are
                // stripped to show "1, 2".
                if (text.startsWith("[") && text.endsWith("]")) {
                    text = text.substring(1, text.length() - 1);
                }
                JTextField textField = new JTextField(text);

                // Moves the field's own border to the wrapper panel so the edit icon sits inside
                // the same frame as the text.
                Border defaultBorder = textField.getBorder();
                textField.setBorder(null);

                editorPanel.add(textField, BorderLayout.CENTER);
                editorPanel.add(new JLabel(editIcon), BorderLayout.EAST);
                editorPanel.setBackground(UIManager.getColor("TextField.background"));
                editorPanel.setBorder(defaultBorder);

                panel.add(editorPanel, BorderLayout.CENTER);
                panel.setBackground(UIManager.getColor("TextField.background"));

                return panel;
            }

            return c;
        }
    }

    /**
     * Pastes clipboard text into column 1, starting at the selected row or at row 0 when none is
     * selected. Runs of tabs, carriage returns and newlines separate values. For example,
     * "a\tb\r\nc" pasted at row 1 of a three-row table sets rows 1 and 2 to a and b, and c is
     * dropped.
     */
    private class ManualEntryPasteHandler extends TransferHandler {
        @Override
        public boolean canImport(TransferSupport support) {
            return support.isDataFlavorSupported(DataFlavor.stringFlavor);
        }

        @Override
        public boolean importData(TransferSupport support) {
            if (!canImport(support)) {
                ErrorUtil.showError(BundleUtil.i18n("UDTInstanceWizard.Errors.ManualEntry.InvalidPaste"));
                return false;
            }

            try {
                String clipboardText = (String) support.getTransferable().getTransferData(DataFlavor.stringFlavor);

                int currentRow = parameterTable.getSelectedRow();

                // Ends any open edit first so the editor cannot later commit its own text over a
                // pasted cell.
                if (parameterTable.isEditing()) {
                    parameterTable.getCellEditor().stopCellEditing();
                }

                if (currentRow == -1) {
                    currentRow = 0;
                }

                String[] values = clipboardText.split("[\t\n\r]+");

                for (String value : values) {
                    if (currentRow >= manualEntryTableModel.getRowCount()) {
                        break;
                    }

                    // Goes through the table, so the change fires the model event that re-checks
                    // the OK button.
                    parameterTable.setValueAt(value, currentRow, 1);

                    currentRow++;
                }
            }
            catch (Exception ex) {
                ErrorUtil.showError(ex);
                return false;
            }
            return true;
        }
    }
}
