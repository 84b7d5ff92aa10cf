/*
 * Shows one query result as a sortable table, with a status label and a strip of refresh, edit,
 * apply and discard buttons, and lets the user edit rows and write them back to the database. The
 * owning QueryBrowser runs each query and hands the result to setData, together with the
 * primary-key info and the elapsed time; setData decides whether editing is allowed. Cell edits,
 * added rows and deleted rows pass through DataSetTableModel, which records them in DirtyCells as
 * TableRow and TableCol entries keyed by model index. Apply turns each dirty row into an INSERT,
 * DELETE or UPDATE prepared statement, sends it to the gateway, then clears the dirty state and
 * reruns lastQuery. EditButton is a custom-painted button whose toggle state holds the refresh and
 * edit modes.
 */
package com.garvozo.ignition.designer.querybrowser;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.gateway_interface.messages.RunPrepStmtMessage;
import com.garvozo.ignition.client.icons.VectorIcon;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.tablelayout.TableLayout;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.script.builtin.DatasetUtilities;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.jidesoft.grid.JideTable;
import com.jidesoft.grid.SortableTable;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import org.apache.commons.lang3.StringUtils;

/**
 * Serves as the ActionListener for its four buttons and as the MouseListener that opens the edit
 * popup on the table.
 */
public class ResultTable extends JPanel implements ActionListener, MouseListener {

    /**
     * Owner used to rerun lastQuery, to read the selected datasource and to open new tabs.
     */
    protected QueryBrowser browser;
    
    /**
     * A SortableTable, so view row indices can differ from model rows; code that writes to the
     * model converts them with getActualRowAt.
     */
    protected JideTable table;
    protected DataSetTableModel tableModel;
    protected JLabel info;

    protected EditButton refresh;
    protected EditButton edit;
    protected EditButton apply;
    protected EditButton discard;

    protected JPopupMenu editPopup;
    protected AbstractAction addRow;
    protected AbstractAction clearField;
    protected AbstractAction deleteRows;
    protected AbstractAction copyRows;

    /**
     * Zero-based position of this result tab; getTabName shows it plus one.
     */
    protected int index;
    /**
     * The query rerun on refresh, on discard and after apply.
     */
    protected String lastQuery;

    /**
     * True only when setCanEdit found pkInfo and every key column in the current dataset; combined
     * with the edit toggle in editAllowed.
     */
    protected boolean canEdit;
    /**
     * Set after apply so that the next setCanEdit turns the edit toggle back on once the reloaded
     * data is still editable.
     */
    protected boolean keepEdit = false;
    protected int refreshPeriod = 1000;
    /**
     * Target table and key columns used to build the WHERE clauses; when null, editing is refused.
     */
    protected PrimaryKeyInfo pkInfo;
    
    /**
     * Used by setSuccess to format the elapsed seconds.
     */
    protected static final String FORMAT_PATTERN = "#,###0.####";

    public ResultTable(QueryBrowser browser, int index) {
        // Two rows: the scroll pane goes in "0,0" and the button strip in "0,1".
        super(new TableLayout(new double[][]{{-1.0}, {-1.0, -2.0}}));
        this.browser = browser;
        this.index = index;
        // Editing stays off until a setData call supplies primary-key info that matches the data.
        this.canEdit = false;

        initComponents();
    }

    private void initComponents() {
        tableModel = new DataSetTableModel();
        
        table = new SortableTable(tableModel);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Column selection is allowed so that copy and clear work on the block of selected rows
        // times selected columns.
        table.setColumnSelectionAllowed(true);
        // With reordering off, view column indices equal model column indices, which clearField
        // and addEditorsAndRenderers rely on when they pass column indices straight to the model.
        table.getTableHeader().setReorderingAllowed(false);
        table.setRowHeight(18);
        
        // Keyboard mappings
        table.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "doClearSelection");
        // Escape drops the whole selection.
        table.getActionMap().put("doClearSelection", new AbstractAction("doClearSelection") {
            public void actionPerformed(ActionEvent e) {
                table.clearSelection();
            }
        });

        // Ctrl+C copies the selected block through the same path as the popup's copy item.
        table.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_C, MouseEvent.CTRL_DOWN_MASK), "copy");
        table.getActionMap().put("copy", new AbstractAction("copy") {
            public void actionPerformed(ActionEvent e) {
                copyFields();
            }
        });

        // Only mouseReleased does anything; it opens editPopup.
        table.addMouseListener(this);
        
        editPopup = new JPopupMenu();
        
        // Inserts a blank row at the end of the model; it is written as an INSERT on apply.
        addRow = new AbstractAction("Add Row", VectorIcons.get("row-add")) {
            public void actionPerformed(ActionEvent e) {
                addRow();
            }
        };
        editPopup.add(addRow);

        clearField = new AbstractAction("Clear Field", VectorIcons.get("clear-erase")) {
            public void actionPerformed(ActionEvent e) {
                clearField();
            }
        };
        // Disabled here; mouseReleased enables the next three items each time the popup opens with
        // at least one row selected.
        clearField.setEnabled(false);
        editPopup.add(clearField);

        deleteRows = new AbstractAction("Delete Row(s)", VectorIcons.get("delete")) {
            public void actionPerformed(ActionEvent e) {
                deleteRows();
            }
        };
        deleteRows.setEnabled(false);
        editPopup.add(deleteRows);

        copyRows = new AbstractAction("Copy Row Values", VectorIcons.get("copy")) {
            public void actionPerformed(ActionEvent e) {
                copyFields();
            }
        };
        copyRows.setEnabled(false);
        editPopup.add(copyRows);

        // Always enabled; it asks the browser for another result tab.
        AbstractAction newTab = new AbstractAction("New Tab", VectorIcons.get("add")) {

            @Override
            public void actionPerformed(ActionEvent arg0) {
                browser.createNewTab();
            }
        };
        editPopup.add(newTab);
        
        JScrollPane scrollPane = new JScrollPane(table);
        // Only a bottom line separates the table from the button strip.
        scrollPane.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, QueryBrowser.BORDER_COLOR));
        scrollPane.setViewportBorder(QueryBrowser.EMPTY_BORDER);
        
        add(scrollPane, "0,0");
        
        // The info label sits in column 1, between two narrow margin columns, and the four buttons
        // take columns 3 to 6.
        JPanel editPanel = new JPanel(new TableLayout(
                new double[][]{{2, -1, 2, -2, -2, -2, -2}, {-2}}));
        
        info = new JLabel("");
        editPanel.add(info, "1,0");
        
        // Refresh is the only button enabled from the start; edit waits for setCanEdit, and apply
        // and discard wait for madeEdit.
        refresh = getButton(BundleUtil.get().getString("Designer.Panels.QueryBrowser.RefreshTitle"), VectorIcons.get("refresh"), "refresh", true);
        refresh.setEnabled(true);
        editPanel.add(refresh, "3,0");

        edit = getButton(BundleUtil.get().getString("Designer.Panels.QueryBrowser.EditTitle"), VectorIcons.get("edit"), "edit", true);
        editPanel.add(edit, "4,0");

        // Apply and discard are plain buttons, while refresh and edit keep a toggled state.
        apply = getButton(BundleUtil.get().getString("Designer.Panels.QueryBrowser.ApplyTitle"), VectorIcons.get("check"), "apply", false);
        editPanel.add(apply, "5,0");

        discard = getButton(BundleUtil.get().getString("Designer.Panels.QueryBrowser.DiscardTitle"), VectorIcons.get("delete"), "discard", false);
        editPanel.add(discard, "6,0");

        add(editPanel, "0,1");
    }

    /**
     * Every button starts disabled and sends its command string to actionPerformed, which branches
     * on it.
     */
    private EditButton getButton(String text, VectorIcon vectIcon, String command, boolean toggle) {
        EditButton button = new EditButton(text, vectIcon, toggle);
        button.setActionCommand(command);
        button.addActionListener(this);
        button.setEnabled(false);
        return button;
    }

    /**
     * Passes no key info and zero ms, so on the stopRefreshing path setCanEdit finds pkInfo null
     * and disables editing.
     */
    public synchronized void setData(Dataset newDataset, boolean stopRefreshing) {
        setData(newDataset, null, 0, stopRefreshing);
    }

    /**
     * With stopRefreshing false (a periodic refresh), the data is replaced at once and any pending
     * edits are dropped without asking. Otherwise refreshing stops, and the data is replaced only
     * if checkDirty allows it; if the user keeps the edits, the new dataset and pkInfo are
     * ignored.
     */
    public synchronized void setData(Dataset newDataset, PrimaryKeyInfo pkInfo, long ms, boolean stopRefreshing) {
        if(!stopRefreshing) {
            //make sure we disable editing if it happens to be enabled
            if(isRefreshing()) {
                canEdit = false;
                edit.setEnabled(false);
                discard.setEnabled(false);
                apply.setEnabled(false);
            }
            // True fires a data-changed event, so the existing columns stay in place between
            // refreshes.
            tableModel.setData(newDataset, true);

            if(newDataset == null) {
                setError();
            } else {
                setSuccess(newDataset, ms);
            }
        }
        else {
            //make sure refresh is stopped in any case
            stopRefresh();

            // True when there were no edits, or when the user agreed to discard them, in which
            // case checkDirty has also requested a rerun of lastQuery.
            if(checkDirty()) {
                //set the primary key info for update queries
                this.pkInfo = pkInfo;

                //now make sure we set the edit flag if the query allows it
                setCanEdit(newDataset);

                // False fires a structure-changed event, rebuilding the columns for a query whose
                // shape may differ.
                tableModel.setData(newDataset, false);
                if (newDataset == null) {
                    setError();
                } else {
                    setSuccess(newDataset, ms);
                }
            }
        }
        
        // A structure change makes JTable recreate its TableColumn objects, so widths, editors and
        // renderers are set again on every call.
        addEditorsAndRenderers();
    }

    /**
     * Refresh state lives only in the refresh button's toggle; clearing it is all that stopping
     * means here.
     */
    public void stopRefresh() {
        refresh.setToggle(false);
    }

    public boolean isRefreshing() {
        return refresh.getToggle();
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getLastQuery() {
        return lastQuery;
    }

    public void setLastQuery(String lastQuery) {
        this.lastQuery = lastQuery;
    }

    public String getTabName() {
        // For example, index 0 gives the bundle title followed by " 1".
        return BundleUtil.get().getString("Designer.Panels.QueryBrowser.ResultsetTabTitle") + " " + (index + 1);
    }

    public void setError() {
        info.setText("The query could not be executed.");
    }

    /**
     * ms 2345 gives time 2.345 before formatting; the plural "s" is added only when rowCount is
     * greater than 1, so 0 and 1 both read "row".
     */
    public void setSuccess(Dataset data, long ms) {
        DecimalFormat df = FormatUtil.getDecimalFormat(FORMAT_PATTERN);
        int rowCount = data.getRowCount();
        double time = ms / 1000.0;
        info.setText(rowCount + " row" + (rowCount > 1 ? "s" : "") + 
                " fetched in " + df.format(time) + "s");
    }

    /**
     * Resets the edit toggle, then allows editing only if data and pkInfo exist and every key
     * column is present. For example, with keys [id], a dataset with columns id and name is
     * editable, while one with only name is not, because getColumnIndex throws
     * IndexOutOfBoundsException for a missing column and that sets foundError.
     */
    private void setCanEdit(Dataset data) {
        edit.setToggle(false);
        //if we got no data or pkInfo, we cannot edit.
        if (data == null || pkInfo == null) {
            canEdit = false;
            edit.setEnabled(false);
        } else {
            //check if we have all the primary key info we need
            List<String> keyCols = pkInfo.getKeyCols();

            // A PrimaryKeyInfo to which no key was ever added has null keyCols, and editing stays
            // off.
            if (keyCols != null) {
                boolean foundError = false;
                for (int i = 0; i < keyCols.size(); i++) {
                    try {
                        data.getColumnIndex(keyCols.get(i));
                    } catch (IndexOutOfBoundsException e) {
                        foundError = true;
                    }
                }

                //if not then no editing as well
                if (foundError) {
                    canEdit = false;
                    edit.setEnabled(false);
                } else {
                    canEdit = true;
                    edit.setEnabled(true);
                }
            } else {
                canEdit = false;
                edit.setEnabled(false);
            }
        }

        //now change the editing flag if we editing not allowed but we had our changes merged to db
        if (canEdit && keepEdit) {
            keepEdit = false;
            edit.setToggle(true);
        }
    }

    /**
     * Column i of the column model is used for model column i, which holds because reordering is
     * off; the resolver picks width, editor and renderer from the column's class.
     */
    public void addEditorsAndRenderers() {
        for (int i = 0; i < tableModel.getColumnCount(); i++) {
            Class<?> columnClass = tableModel.getColumnClass(i);
            TableColumn col = table.getColumnModel().getColumn(i);
            col.setPreferredWidth(ResultTableColumnResolver.getWidthForColumn(columnClass));
            col.setCellEditor(ResultTableColumnResolver.getEditorForColumn(columnClass, table));
            col.setCellRenderer(ResultTableColumnResolver.getRendererForColumn(columnClass, table, tableModel));
        }
    }

    /**
     * Commits the cell editor's pending value, or drops it if the editor rejects it, before the
     * model replaces its dataset.
     */
    private void stopTableEditing() {
        if (table.isEditing())
            if (!table.getCellEditor().stopCellEditing())
                table.getCellEditor().cancelCellEditing();
    }

    /**
     * Editing is stopped first so that an open editor does not write into the dataset that addRow
     * is about to replace.
     */
    private void addRow() {
        stopTableEditing();
        tableModel.addRow();
    }

    /**
     * Sets each selected cell to null through the model, so only cells that actually change become
     * dirty; rows are converted from view to model order, and columns need no conversion.
     */
    private void clearField() {
        int[] rowsselected = table.getSelectedRows();
        int[] colsselected = table.getSelectedColumns();

        if (rowsselected.length > 0 && colsselected.length > 0) {
            for (int i = 0; i < rowsselected.length; i++)
                for (int j = 0; j < colsselected.length; j++)
                    tableModel.setValueAt(null, table.getActualRowAt(rowsselected[i]), colsselected[j]);
        }
    }

    /**
     * Copies the selected block in view (sorted) order, with commas between columns and newlines
     * between rows; for a 2×2 selection it yields "a,b\nc,d", and a null cell appears as the text
     * "null".
     */
    private void copyFields() {
        StringBuilder sbf = new StringBuilder();
        int[] rowsselected = table.getSelectedRows();
        int[] colsselected = table.getSelectedColumns();

        if (rowsselected.length > 0 && colsselected.length > 0) {
            for (int i = 0; i < rowsselected.length; i++) {
                for (int j = 0; j < colsselected.length; j++) {
                    sbf.append(table.getValueAt(rowsselected[i], colsselected[j]));
                    if (j < colsselected.length - 1) {
                        sbf.append(",");
                    }
                }
                if (i < rowsselected.length - 1) {
                    sbf.append("\n");
                }
            }
            StringSelection stsel = new StringSelection(sbf.toString());
            // The selection itself is passed as clipboard owner; it has no owner callback here.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stsel, stsel);
        }
    }

    /**
     * Only flags each model row for deletion; the rows stay in the dataset until apply sends the
     * DELETE statements and the query reruns.
     */
    private void deleteRows() {
        int[] rowsselected = table.getSelectedRows();

        if (rowsselected.length > 0) {
            for (int i = 0; i < rowsselected.length; i++) {
                tableModel.deleteRow(table.getActualRowAt(rowsselected[i]));
            }
        }
    }

    /**
     * Returns true when nothing is dirty, or when the user confirms discarding; in that case the
     * dirty record is cleared and lastQuery rerun so the table shows the database values again.
     * Returns false and keeps every edit when the user answers No.
     */
    public boolean checkDirty() {
        if (tableModel.hasDirtyCells()) {
            int n = JOptionPane.showConfirmDialog(
                    this, "Do you really want to discard all changes?",
                    "User Confirmation", JOptionPane.YES_NO_OPTION,
                    JOptionPane.INFORMATION_MESSAGE, IconUtil.getIcon("about", IconUtil.S_24));

            if (n == JOptionPane.YES_OPTION) {
                tableModel.clearDirty(false);
                browser.runQuery(lastQuery, browser.getSelectedDSN(), this);

                return true;
            } else {
                return false;
            }
        }
        
        return true;
    }

    /**
     * Both the primary-key check and the edit toggle must agree; isCellEditable and the popup use
     * this.
     */
    public boolean editAllowed() {
        return canEdit && edit.getToggle();
    }

    /**
     * Called by the model each time it records a change, so apply and discard become available.
     */
    public void madeEdit() {
        apply.setEnabled(true);
        discard.setEnabled(true);
    }

    /**
     * Reads the current model values of the key columns for one model row, for example {id=5} for
     * keys [id]. Returns null for a row outside 0..rowCount-1. Needs pkInfo and its key list
     * whenever the row is in range. setValueAt calls it before applying a new value, which is how
     * original key values are kept.
     */
    public Map<String, Object> getPrimaryKeyValues(int row) {
        Map<String, Object> primaryKeys = null;

        if (row >= 0 && row < tableModel.getRowCount()) {

            List<String> keyCols = pkInfo.getKeyCols();
            // Sized to the key count with load factor 1.0, so filling it never triggers a rehash.
            primaryKeys = new HashMap<String, Object>(keyCols.size(), 1.0F);

            for (int i = 0; i < keyCols.size(); i++) {
                String columnName = keyCols.get(i);
                Object value = tableModel.getValueAt(row, tableModel.getColumnIndex(columnName));
                primaryKeys.put(columnName, value);
            }
        }

        return primaryKeys;
    }

    public void actionPerformed(ActionEvent e) {
        // An event with no command reruns lastQuery in refreshing mode.
        if (e.getActionCommand() == null) {
            browser.runRefreshingQuery(lastQuery, browser.getSelectedDSN(), this);
        } else if (e.getActionCommand().equals("refresh")) {
            // The toggle is flipped first, and the new state then decides whether to start
            // refreshing or to stop.
            refresh.toggle();

            if (refresh.getToggle()) {
                if (checkDirty()) {
                    browser.runRefreshingQuery(lastQuery, browser.getSelectedDSN(), this);
                }
            } else {
                // After refreshing stops, editing is re-evaluated against the data and pkInfo
                // already held.
                stopRefresh();
                setCanEdit(tableModel.getData());
            }
        } else if (e.getActionCommand().equals("edit")) {
            edit.toggle();

            // Leaving edit mode offers to discard pending changes; entering it needs no check.
            if (!edit.getToggle()) {
                checkDirty();
            }
        } else if (e.getActionCommand().equals("discard")) {
            checkDirty();
        } else if (e.getActionCommand().equals("apply")) {
            // Each dirty row becomes one statement, sent separately.
            List<TableRow> rows = tableModel.getDirtyRows();
            
            // Empty quotes are used unless the gateway returns quote characters for this
            // datasource, which the empty catch below leaves unchanged on failure.
            String colQuoteChar = "";
            String tblQuoteChar = "";
            String datasourceName = browser.getSelectedDSN();
            // An empty selection falls back to the browser's default datasource for the quote
            // lookup.
            if (StringUtils.isEmpty(datasourceName)) {
                datasourceName = browser.defaultDatasourceName;
            }

            try {
                colQuoteChar = (String) GatewayConnectionManager.getInstance().getGatewayInterface().invoke("DatasourceMeta.getColumnQuoteChar", new Serializable[]{datasourceName});
                tblQuoteChar = (String) GatewayConnectionManager.getInstance().getGatewayInterface().invoke("DatasourceMeta.getTableQuoteChar", new Serializable[]{datasourceName});
            } catch (GatewayException e1) {
            }

            for (int i = 0; i < rows.size(); i++) {
                TableRow row = rows.get(i);

                StringBuilder builder = new StringBuilder();
                List<Object> args = new ArrayList<Object>();

                // A row that was added and then flagged for delete is skipped.
                if(row.getAddFlag() && row.getDeleteFlag()) {
                    continue;
                }
                // Inserts every model column in order with one placeholder each, taking values
                // from the row's current model data; with columns id and name and a double-quote
                // character this builds INSERT INTO "t" ("id", "name") VALUES (?, ?).
                if(row.getAddFlag()) {
                    builder.append("INSERT INTO ");
                    builder.append(tblQuoteChar).append(pkInfo.getTable()).append(tblQuoteChar);
                    builder.append(" (");

                    //set the clause
                    for(int j = 0; j < tableModel.getColumnCount(); j++) {
                        String columnName = tableModel.getColumnName(j);

                        builder.append(colQuoteChar);
                        builder.append(columnName);
                        builder.append(colQuoteChar);

                        if(j+1 < tableModel.getColumnCount())
                            builder.append(", ");
                    }

                    builder.append(") VALUES (");

                    //set the clause
                    for(int j = 0; j < tableModel.getColumnCount(); j++) {
                        args.add(tableModel.getValueAt(row.getIndex(), j));

                        builder.append("?");

                        if(j+1 < tableModel.getColumnCount())
                            builder.append(", ");
                    }

                    builder.append(")");
                } else if(row.getDeleteFlag()) {
                    builder.append("DELETE FROM ");
                    builder.append(tblQuoteChar).append(pkInfo.getTable()).append(tblQuoteChar);


                } else {
                    builder.append("UPDATE ");
                    builder.append(tblQuoteChar).append(pkInfo.getTable()).append(tblQuoteChar);
                    builder.append(" SET ");

                    List<TableCol> cols = row.getCols();

                    //set the clause
                    for(int j = 0; j < cols.size(); j++) {
                        TableCol col = cols.get(j);
                        String columnName = tableModel.getColumnName(col.getIndex());
                        builder.append(colQuoteChar).append(columnName).append(colQuoteChar).append(" = ?");
                        args.add(col.getValue());

                        if(j+1 < cols.size())
                            builder.append(", ");
                    }
                }

                // Updates and deletes are matched by every key column, ANDed together; keys [id,
                // site] give WHERE "id" = ? AND "site" = ?, so args hold the SET values first and
                // then the key values.
                if(!row.getAddFlag()) {
                    builder.append(" WHERE ");

                    List<String> keyCols = pkInfo.getKeyCols();
                    Map<String, Object> primaryKeyMap = row.getPrimaryKeys();

                    Object columnValue;
                    for(int j = 0; j < keyCols.size(); j++) {
                        String columnName = keyCols.get(j);

                        builder.append(colQuoteChar).append(columnName).append(colQuoteChar).append(" = ?");

                        //for primarykeys we have to read the original value not the edited one.
                        if (primaryKeyMap != null) {
                            columnValue = row.getPrimaryKeys().get(columnName);
                        } else {
                            //note the active value of primary key fields, values active in dataset
                            columnValue = tableModel.getValueAt(row.getIndex(), tableModel.getColumnIndex(columnName));
                        }

                        args.add(columnValue);

                        if(j+1 < keyCols.size())
                            builder.append(" AND ");
                    }
                }

                String query = builder.toString();

                // A failed statement shows the SQL and the gateway message, marks the status
                // label, and the loop goes on with the next row.
                try {
                    RunPrepStmtMessage runPrepStmt = new RunPrepStmtMessage(query).database(browser.getSelectedDSN()).queryArgs(args.toArray());
                    GatewayConnectionManager.getInstance().getGatewayInterface().sendMessage(runPrepStmt);
                } catch (GatewayException ex) {
                    ErrorUtil.showError("<HTML>" + BundleUtil.get().getString("Designer.Panels.QueryBrowser.QueryError")
                                        + ":<br>" + query + "<br>" + ex.getMessage(), ex);
                    setError();
                }
            }

            // Afterwards edit mode is kept for the reload, dirty state is cleared and the query
            // reruns so the table shows what the database now holds.
            keepEdit = true;
            tableModel.clearDirty(false);
            browser.runQuery(lastQuery, browser.getSelectedDSN(), this);
        }
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    /**
     * The popup opens only in edit mode and when the result has columns; row-dependent items are
     * enabled only while rows are selected.
     */
    public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger() && editAllowed() && tableModel.getColumnCount() > 0) {
            if (table.getSelectedRows().length > 0) {
                clearField.setEnabled(true);
                deleteRows.setEnabled(true);
                copyRows.setEnabled(true);
            } else {
                clearField.setEnabled(false);
                deleteRows.setEnabled(false);
                copyRows.setEnabled(false);
            }

            editPopup.show(table, e.getX(), e.getY());
        }
    }

    /**
     * Table model over the current Dataset; a null dataset shows an empty table. Edits replace the
     * data with a new Dataset and record the change in dirtyCells, which apply later reads.
     */
    class DataSetTableModel extends AbstractTableModel {
        
        private Dataset data;
        private DirtyCells dirtyCells;

        public DataSetTableModel() {
            dirtyCells = new DirtyCells();
        }

        public Dataset getData() {
            return data;
        }

        /**
         * Replacing the data always drops pending edits; clearDirty is told to skip its event
         * because one of the two events below follows.
         */
        public synchronized void setData(Dataset data, boolean autoRefresh) {
            clearDirty(true);
            this.data = data;

            if(autoRefresh)
                fireTableDataChanged();
            else
                fireTableStructureChanged();
        }

        /**
         * Also disables apply and discard, since nothing is left to write; when ignoreChange is
         * false it repaints so the dirty markings disappear.
         */
        public void clearDirty(boolean ignoreChange) {
            dirtyCells.clear();

            apply.setEnabled(false);
            discard.setEnabled(false);

            if(!ignoreChange)
                fireTableDataChanged(); 
        }

        public boolean hasDirtyCells() {
            return dirtyCells.hasDirtyCells();
        }

        public boolean hasAddFlag(int row) {
            return dirtyCells.hasAddFlag(row);
        }

        public boolean hasDeleteFlag(int row) {
            return dirtyCells.hasDeleteFlag(row);
        }

        public boolean hasDirtyCell(int row, int col) {
            return dirtyCells.hasDirtyCell(row, col);
        }

        /**
         * Returns DirtyCells' own list, or a new empty list when nothing was ever recorded, so
         * callers can loop without a null check.
         */
        public List<TableRow> getDirtyRows() {
            List<TableRow> rows = dirtyCells.getRows();

            //make sure we return an empty list here
            if(rows == null)
                rows = new ArrayList<TableRow>();

            return rows;
        }

        public int getColumnCount() {
            if (data == null) {
                return 0;
            }

            return data.getColumnCount();
        }

        public int getRowCount() {
            if (data == null) {
                return 0;
            }

            return data.getRowCount();
        }

        public Object getValueAt(int row, int col) {
            if (data == null) {
                return null;
            }

            return data.getValueAt(row, col);
        }

        public Class<?> getColumnClass(int col) {
            if (data == null) {
                return null;
            }

            // Column types come from the dataset and drive the editors, renderers and new-row
            // initial values.
            return (Class) data.getColumnTypes().get(col);
        }

        public String getColumnName(int column) {
            if (data == null) {
                return null;
            }

            return data.getColumnNames().get(column);
        }

        /**
         * -1 when no data is loaded; a missing name is handled by the dataset's getColumnIndex.
         */
        public int getColumnIndex(String column) {
            if (data == null) {
                return -1;
            }

            return data.getColumnIndex(column);
        }

        /**
         * Every cell is editable exactly when editAllowed is true; there is no per-column rule.
         */
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return editAllowed();
        }

        /**
         * An assignment that TypeUtilities.equals finds equal to the old value is ignored and
         * never marked dirty. Key values are read before the dataset changes, so the row's first
         * recorded edit keeps its original keys, which the WHERE clause needs.
         */
        public void setValueAt(Object value, int rowIndex, int columnIndex) {
            if (data == null) {
                return;
            }

            Object oldValue = data.getValueAt(rowIndex, columnIndex);
            if(!TypeUtilities.equals(oldValue, value)) {
                Map<String, Object> primaryKeyValues = getPrimaryKeyValues(rowIndex);
                Dataset newData = DatasetUtilities.setValue(data, rowIndex, columnIndex, value);
                dirtyCells.updateCell(rowIndex, columnIndex, value, primaryKeyValues);
                madeEdit();
                data = newData;
                fireTableCellUpdated(rowIndex, columnIndex);
            }
        }

        /**
         * Rebuilds the dataset with one more row; the array is column-major ([column][row]). With
         * 3 rows and 2 columns, newData is [2][4], the old values fill rows 0 to 2, and row 3 gets
         * each column class's initial value. The new index is then recorded as an added row.
         */
        public void addRow() {
            if(data == null)
                return;

            int index = tableModel.getRowCount();
            Object[][] newData = new Object[data.getColumnCount()][data.getRowCount()+1];

            int cols = data.getColumnCount();
            for(int i = 0; i < data.getRowCount(); i++)
                for(int c = 0; c < cols; c++)
                    newData[c][i] = data.getValueAt(i, c);

            for(int c = 0; c < cols; c++)
                newData[c][index] = TypeUtilities.getInitValueForClass(tableModel.getColumnClass(c));

            this.data = new BasicDataset(data.getColumnNames(), data.getColumnTypes(), newData);

            dirtyCells.addRow(index);
            madeEdit();

            fireTableRowsInserted(index, index);
        }

        /**
         * The row stays in the dataset; only its delete flag is set, and an update event repaints
         * it.
         */
        public void deleteRow(int rowIndex) {
            dirtyCells.removeRow(rowIndex);
            madeEdit();

            fireTableRowsUpdated(rowIndex, rowIndex);
        }

    }

    /**
     * Target table name and its key column names, in insertion order and without duplicates;
     * keyCols stays null until the first key is added.
     */
    public static class PrimaryKeyInfo {
        private String table;
        private List<String> keyCols;

        public PrimaryKeyInfo(String table) {
            this.table = table;
        }

        public void addPrimaryKey(String colName) {
            if(keyCols == null)
                keyCols = new ArrayList<String>();

            if(!keyCols.contains(colName))
                keyCols.add(colName);
        }

        public String getTable() {
            return table;
        }

        public List<String> getKeyCols() {
            return keyCols;
        }
        
    }

    /**
     * Change record, one TableRow per model row index, searched linearly through TableRow.equals;
     * the list is created on first use, and null or empty means no pending changes.
     */
    public static class DirtyCells {
        List<TableRow> rows;

        /**
         * Records no key values, so a row edited only through this overload uses the model's
         * current key values in its WHERE clause.
         */
        @Deprecated
        public void updateCell(int row, int col, Object value) {
            updateCell(row, col, value, null);
        }

        /**
         * A second edit to the same row merges into its existing entry instead of adding another.
         */
        public void updateCell(int row, int col, Object value, Map<String, Object> primaryKeyValues) {
            if(rows == null)
                rows = new ArrayList<TableRow>();

            // A probe with only the index finds an existing entry, because TableRow equality
            // compares the index alone.
            int index = rows.indexOf(new TableRow(row));

            if(index != -1) {
                TableRow tmp = rows.get(index);
                tmp.updateCol(col, value, primaryKeyValues);
            } else {
                TableRow tmp = new TableRow(row);
                tmp.updateCol(col, value, primaryKeyValues);
                rows.add(tmp);
            }
        }

        /**
         * Marks a row as inserted, reusing an existing entry for that index if one exists.
         */
        public void addRow(int row) {
            if(rows == null)
                rows = new ArrayList<TableRow>();

            int index = rows.indexOf(new TableRow(row));

            if(index != -1) {
                TableRow tmp = rows.get(index);
                tmp.setAddFlag();
            } else {
                TableRow tmp = new TableRow(row);
                tmp.setAddFlag();
                rows.add(tmp);
            }
        }

        /**
         * Marks a row for deletion; earlier column edits stay recorded, and the add flag, if set,
         * makes apply skip the row.
         */
        public void removeRow(int row) {
            if(rows == null)
                rows = new ArrayList<TableRow>();

            int index = rows.indexOf(new TableRow(row));

            if(index != -1) {
                TableRow tmp = rows.get(index);
                tmp.setDeleteFlag();
            } else {
                TableRow tmp = new TableRow(row);
                tmp.setDeleteFlag();
                rows.add(tmp);
            }
        }

        /**
         * Empties the list but keeps the object, so hasDirtyCells turns false.
         */
        public void clear() {
            if(rows != null)
                rows.clear();
        }

        public boolean hasDirtyCell(int row, int col) {
            if(rows != null) {
                int index = rows.indexOf(new TableRow(row));

                if(index != -1) {
                    TableRow tmp = rows.get(index);
                    if(tmp.containsCol(col)) {
                        return true;
                    }
                }
            }

            return false;
        }

        public boolean hasDeleteFlag(int row) {
            if(rows != null) {
                int index = rows.indexOf(new TableRow(row));

                if(index != -1) {
                    TableRow tmp = rows.get(index);
                    if(tmp.getDeleteFlag()) {
                        return true;
                    }
                }
            }

            return false;
        }

        public boolean hasAddFlag(int row) {
            if(rows != null) {
                int index = rows.indexOf(new TableRow(row));

                if(index != -1) {
                    TableRow tmp = rows.get(index);
                    if(tmp.getAddFlag()) {
                        return true;
                    }
                }
            }

            return false;
        }

        /**
         * Any entry counts, including one that only carries an add or delete flag.
         */
        public boolean hasDirtyCells() {
            if(rows != null) {
                return rows.size() > 0;
            }

            return false;
        }

        public List<TableRow> getRows() {
            return rows;
        }
        
    }

    /**
     * Pending changes for one model row: the changed columns, the add and delete flags, and the
     * key values captured at its first edit.
     */
    public static class TableRow {
        private int index;
        private List<TableCol> cols;
        private boolean deleteFlag = false;
        private boolean addFlag = false;
        private Map<String, Object> primaryKeys = null;

        public TableRow(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        public List<TableCol> getCols() {
            return cols;
        }

        public void setAddFlag() {
            addFlag = true;
        }

        public boolean getAddFlag() {
            return addFlag;
        }

        public void setDeleteFlag() {
            deleteFlag = true;
        }

        public boolean getDeleteFlag() {
            return deleteFlag;
        }

        public boolean containsCol(int col) {
            if(cols != null && cols.contains(new TableCol(col, null))) {
                return true;
            }

            return false;
        }

        @Deprecated
        public void updateCol(int col, Object value) {
            updateCol(col, value, null);
        }

        /**
         * A second edit to the same column overwrites its value, while primaryKeys is kept from
         * the first call only. For example, changing id from 5 to 7 and then to 9 leaves
         * primaryKeys {id=5} and the column value 9.
         */
        public void updateCol(int col, Object value, Map<String, Object> primaryKeys) {
            if(cols == null)
                cols = new ArrayList<TableCol>();

            int index = cols.indexOf(new TableCol(col, null));

            if(index != -1) {
                cols.get(index).setValue(value);
            } else {
                cols.add(new TableCol(col, value));
            }

            if(this.primaryKeys == null)
                this.primaryKeys = primaryKeys;
        }

        public Map<String, Object> getPrimaryKeys() {
            return primaryKeys;
        }

        /**
         * Equality uses only the row index, which is what makes the indexOf probes in DirtyCells
         * work.
         */
        @Override
        public boolean equals(Object obj) {
            if(obj instanceof TableRow) {
                TableRow cell = (TableRow)obj;
                if(index == cell.getIndex())
                    return true;
            }

            return false;
        }
    }

    /**
     * New value for one column of a TableRow; equality compares only the column index, so
     * containsCol and updateCol can probe with a null value.
     */
    public static class TableCol {
        private int index;
        private Object value;

        public TableCol(int index, Object value) {
            this.index = index;
            this.value = value;
        }

        public int getIndex() {
            return index;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        @Override
        public boolean equals(Object obj) {
            if(obj instanceof TableCol) {
                TableCol cell = (TableCol)obj;
                if(index == cell.getIndex())
                    return true;
            }

            return false;
        }
    }

    /**
     * JButton drawn entirely in paintComponent; the mouse and focus fields below choose its
     * colors, and toggleVal holds the on state for refresh and edit.
     */
    private static class EditButton extends JButton implements MouseListener, FocusListener {

        /**
         * Whether toggleVal affects the paint; for apply and discard it is false, so they never
         * look pressed-in.
         */
        boolean toggle;
        boolean toggleVal = false;

        VectorIcon regIcon;
        VectorIcon disabledIcon;

        Rectangle rect;

        boolean isMouseOver = false;
        boolean isMouseDown = false;
        boolean isFocus = false;

        private static final Color BORDER_COLOR_FOCUS = new Color(191, 143, 41, 255);
        private static final Color BORDER_COLOR_OVER = new Color(234, 193, 105, 255);

        private static final Color DISABLED_COLOR = new Color(238, 236, 232, 255);

        private static final Color GRADIENT1_COLOR = new Color(255, 255, 255, 255);
        private static final Color GRADIENT2_COLOR = new Color(217, 214, 209, 255);

        private static final Color GRADIENT1_COLOR_DOWN = new Color(214, 211, 206, 255);
        private static final Color GRADIENT2_COLOR_DOWN = new Color(248, 247, 245, 255);

        private static final Color GRADIENT1_COLOR_TOGGLE = new Color(180, 180, 180, 255);
        private static final Color GRADIENT2_COLOR_TOGGLE = new Color(210, 210, 210, 255);

        public EditButton(String text, VectorIcon vectIcon, boolean toggle) {
            super(text);

            regIcon = vectIcon;
            // A recolored copy is kept for the disabled state, so the regular icon is left
            // unchanged.
            disabledIcon = vectIcon.copy().setColor(IgnitionLookAndFeel.Colors.DisabledForeground);
            this.toggle = toggle;

            // No Swing border; paintComponent draws its own edges.
            setBorder(null);
            setIconTextGap(2);
            addMouseListener(this);
            addFocusListener(this);
        }

        /**
         * Repaints only when the state actually changes.
         */
        public void setToggle(boolean toggleVal) {
            if(this.toggleVal != toggleVal) {
                this.toggleVal = toggleVal;

                repaint();
            }
        }

        public void toggle() {
            setToggle(!toggleVal);
        }

        public boolean getToggle() {
            return toggleVal;
        }

        /**
         * Adds room for the icon plus 11 px of padding, and 6 px of height; for example a 60×20
         * base with a 16 px icon becomes 87×26.
         */
        public Dimension getPreferredSize() {
            Dimension d = super.getPreferredSize();
            d.setSize(d.width + 10 + 1 + (regIcon != null ? regIcon.getIconWidth() : 0), d.height + 6);
            return d;
        }

        /**
         * The fill is chosen in order: pressed, hovered and toggled on, hovered, toggled on, then
         * the plain gradient.
         */
        protected void paintComponent(Graphics graphics) {
            rect = SwingUtilities.calculateInnerArea(this, rect);

            Graphics2D g2 = (Graphics2D)graphics;
            int h = rect.height;
            int w = rect.width;
            int x = rect.x;
            int y = rect.y;

            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            Color gr1;
            Color gr2;
            Color b1;

            if(isMouseDown) {
                gr1 = GRADIENT1_COLOR_DOWN;
                gr2 = GRADIENT2_COLOR_DOWN;

                b1 = null;
            } else if(isMouseOver && toggle && toggleVal) {
                gr1 = GRADIENT1_COLOR_TOGGLE;
                gr2 = GRADIENT2_COLOR_TOGGLE;

                b1 = BORDER_COLOR_OVER;
            } else if(isMouseOver) {
                gr1 = GRADIENT1_COLOR;
                gr2 = GRADIENT2_COLOR;

                b1 = BORDER_COLOR_OVER;
            } else if(toggle && toggleVal) {
                gr1 = GRADIENT1_COLOR_TOGGLE;
                gr2 = GRADIENT2_COLOR_TOGGLE;

                b1 = null;
            } else {
                gr1 = GRADIENT1_COLOR;
                gr2 = GRADIENT2_COLOR;

                b1 = null;
            }

            Color b2 = null;

            if(isFocus) {
                b2 = BORDER_COLOR_FOCUS;
            }

            if(isEnabled()) {
                Paint fillPaint = null;
                float x1 = x;
                float y1 = y;
                float x2 = x;
                // The gradient runs from the top to just past the middle; for h=26 it ends at
                // y+15, and below that the fill is the second color because the gradient is not
                // cyclic.
                float y2 = y + (h / 2) + 2;
                fillPaint = new GradientPaint(x1, y1, gr1, x2, y2, gr2, false);
                g2.setPaint(fillPaint);
                g2.fill(rect);
            } else {
                // A disabled button gets a flat fill, whatever its mouse or toggle state.
                g2.setPaint(DISABLED_COLOR);
                g2.fill(rect);
            }

            g2.setColor(QueryBrowser.BORDER_COLOR);
            g2.setStroke(new BasicStroke(1.0f));
            // A one-pixel separator on the left edge.
            g2.drawLine(rect.x, rect.y, rect.x, rect.height);

            if(b1 != null) {
                g2.setColor(b1);
                g2.setStroke(new BasicStroke(1.0f));
                // The hover border sits one pixel in, and the focus border below sits one pixel
                // further inside, so both can show at once.
                Rectangle rect2 = new Rectangle(rect.x + 1, rect.y, rect.width - 2, rect.height - 1);
                g2.draw(rect2);
            }

            if(b2 != null) {
                g2.setColor(b2);
                g2.setStroke(new BasicStroke(1.0f));
                Rectangle rect2 = new Rectangle(rect.x + 2, rect.y + 1, rect.width - 4, rect.height - 3);
                g2.draw(rect2);
            }

            Font font = getFont();
            FontMetrics fm = graphics.getFontMetrics(font);
            g2.setFont(font);
            g2.setPaint(getForeground());

            // Centers the icon, the gap and the text together; with w=80, text 40, icon 16 and gap
            // 2, fontX is 11, the text starts at 29, and its baseline is centered vertically by
            // the font metrics.
            int fontX = (w-fm.stringWidth(getText())-regIcon.getIconWidth()-getIconTextGap())/2;

            Icon icon;
            if (isEnabled()) {
                icon = regIcon;
            } else {
                icon = disabledIcon;
            }

            //Draw Image
            icon.paintIcon(this, g2, fontX, ((h-regIcon.getIconHeight())/2));
            //Draw String
            g2.drawString(getText(), fontX+regIcon.getIconWidth()+getIconTextGap(), ((h-fm.getHeight())/2)+fm.getAscent());
        }

        public void mouseClicked(MouseEvent e) {
        }

        /**
         * These flags are only read during the next paint.
         */
        public void mouseEntered(MouseEvent e) {
            isMouseOver = true;
        }

        public void mouseExited(MouseEvent e) {
            isMouseOver = false;
        }

        public void mousePressed(MouseEvent e) {
            isMouseDown = true;
        }

        public void mouseReleased(MouseEvent e) {
            isMouseDown = false;
        }

        /**
         * Focus adds the inner border in paintComponent.
         */
        public void focusGained(FocusEvent e) {
            isFocus = true;
        }

        public void focusLost(FocusEvent e) {
            isFocus = false;
        }
        
    }

}
