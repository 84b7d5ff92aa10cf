/*
 * Shows one query result set in a sortable table, with a toolbar that can auto-refresh the query
 * or switch on an edit mode. In edit mode, cell changes, added rows and deleted rows are recorded
 * in DirtyCells as TableRow and TableCol entries keyed by model row and column index. Apply turns
 * each recorded row into a parameterized INSERT, UPDATE or DELETE against the PrimaryKeyInfo
 * table, sends it through the query RPC, then reruns the last query. Data arrives through setData,
 * either from auto-refresh or from a user-run query. EditButton paints the toolbar buttons and
 * keeps the toggle state that the refresh and edit modes are read from.
 */
package com.garvozo.ignition.designer.querybrowser;

import static com.garvozo.ignition.client.util.gui.ErrorUtil.showConfirm;
import static com.garvozo.ignition.client.util.gui.ErrorUtil.showError;
import static com.garvozo.ignition.common.BundleUtil.i18n;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.VectorIcon;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.rpc.PlatformRpcInstances;
import com.garvozo.ignition.client.util.ClipboardUtil;
import com.garvozo.ignition.client.util.gui.CommonMouseAdapter;
import com.garvozo.ignition.client.util.gui.tablelayout.TableLayout;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.script.builtin.DatasetUtilities;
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
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("serial")
public class ResultTable extends JPanel implements ActionListener {

	/**
	 * Owning browser, used to run queries, read the selected datasource and open new tabs.
	 */
	protected QueryBrowser browser;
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
	 * Zero-based; getTabName shows it plus one.
	 */
	protected int index;
	/**
	 * Query that refresh, discard and apply run again through the browser.
	 */
	protected String lastQuery;
	/**
	 * Editing needs both this flag and the edit button's toggle, as combined in editAllowed.
	 */
	protected boolean canEdit;
	/**
	 * Set after apply so that the setCanEdit run by the reload turns the edit toggle back on.
	 * setCanEdit clears it again.
	 */
	protected boolean keepEdit = false;

	protected int refreshPeriod = 1000;
	/**
	 * Replaced only by a user-initiated setData that gets past checkDirty. Null disables editing.
	 * Apply and getPrimaryKeyValues read the table name and key columns from it.
	 */
	protected PrimaryKeyInfo pkInfo;

	public ResultTable(QueryBrowser browser, int index) {
		// The scroll pane takes cell 0,0 and the button bar takes cell 0,1 below it.
		super(new TableLayout(new double[][]{{-1.0}, {-1.0, -2.0}}));
		this.browser = browser;
		this.index = index;
		canEdit = false;
		initComponents();
	}

	private void initComponents() {

		tableModel = new DataSetTableModel();
		// The sortable table's view rows can differ from model rows, so row-based edits map
		// through getActualRowAt.
		table = new SortableTable(tableModel);
		// With auto-resize off, the preferred widths set in addEditorsAndRenderers hold, and wide
		// results scroll sideways.
		table.setAutoResizeMode(JideTable.AUTO_RESIZE_OFF);
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.setColumnSelectionAllowed(true);
		// Column reordering stays off, so selected view column indices can be passed straight to
		// the model.
		table.getTableHeader().setReorderingAllowed(false);
		table.setRowHeight(18);
		// Drag and clipboard export send the selected cells as comma-separated text. COPY only, so
		// nothing is removed from the table.
		table.setTransferHandler(new TransferHandler(null) {

			@Override
			protected Transferable createTransferable(JComponent c) {
				return dataToTransferable(',');
			}

			@Override
			public int getSourceActions(JComponent c) {
				return TransferHandler.COPY;
			}
		});
		// Escape clears the current selection.
		table.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "doClearSelection");
		table.getActionMap().put("doClearSelection", new AbstractAction("doClearSelection") {
			public void actionPerformed(ActionEvent e) {
				table.clearSelection();
			}
		});

		// The platform menu shortcut key plus C copies the cells comma-separated. Adding Shift
		// copies them tab-separated instead.
		int menuShortcutMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
		table.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_C, menuShortcutMask), "copy");
		table.getActionMap().put("copy", copyRows);
		table.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_C, menuShortcutMask | InputEvent.SHIFT_DOWN_MASK), "copyTSV");
		table.getActionMap().put("copyTSV", new AbstractAction("copyTSV") {
			@Override
			public void actionPerformed(ActionEvent e) {
				ClipboardUtil.doCopyTransferableToClipboard(dataToTransferable('\t'));
			}
		});

		table.addMouseListener(new CommonMouseAdapter() {
			@Override
			protected void onPopupTrigger(MouseEvent event, Point point, int modifiers) {

				// The popup opens only in edit mode with loaded columns. The three selection-based
				// actions are enabled only while rows are selected.
				if (editAllowed() && tableModel.getColumnCount() > 0) {
					if (table.getSelectedRows().length > 0) {
						clearField.setEnabled(true);
						deleteRows.setEnabled(true);
						copyRows.setEnabled(true);
					} else {
						clearField.setEnabled(false);
						deleteRows.setEnabled(false);
						copyRows.setEnabled(false);
					}
					editPopup.show(table, point.x, point.y);
				}
			}
		});

		editPopup = new JPopupMenu();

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
			@Override
			public void actionPerformed(ActionEvent e) {
				ClipboardUtil.doCopyTransferableToClipboard(dataToTransferable(','));
			}
		};
		copyRows.setEnabled(false);
		editPopup.add(copyRows);

		// New Tab has no selection condition, but it is reachable only through the edit popup.
		AbstractAction newTab = new AbstractAction("New Tab", VectorIcons.get("add")) {
			public void actionPerformed(ActionEvent e) {
				browser.createNewTab();
			}
		};
		editPopup.add(newTab);

		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, QueryBrowser.BORDER_COLOR));
		scrollPane.setViewportBorder(QueryBrowser.EMPTY_BORDER);
		add(scrollPane, "0,0");

		// The info label fills column 1 and the four buttons sit in columns 3 to 6.
		JPanel editPanel = new JPanel(new TableLayout(new double[][]{{2.0, -1.0, 2.0, -2.0, -2.0, -2.0, -2.0}, {-2.0}}));
		info = new JLabel("");

		editPanel.add(info, "1,0");

		// Refresh and edit act as toggles, while apply and discard are plain buttons. Refresh is
		// enabled at once; edit waits for setCanEdit.
		refresh = getButton(i18n("Designer.Panels.QueryBrowser.RefreshTitle"), VectorIcons.get("refresh"), "refresh", true);
		refresh.setEnabled(true);
		editPanel.add(refresh, "3,0");

		edit = getButton(i18n("Designer.Panels.QueryBrowser.EditTitle"), VectorIcons.get("edit"), "edit", true);
		editPanel.add(edit, "4,0");

		apply = getButton(i18n("Designer.Panels.QueryBrowser.ApplyTitle"), VectorIcons.get("check"), "apply", false);
		editPanel.add(apply, "5,0");

		discard = getButton(i18n("Designer.Panels.QueryBrowser.DiscardTitle"), VectorIcons.get("delete"), "discard", false);
		editPanel.add(discard, "6,0");

		add(editPanel, "0,1");

	}
	
	/**
	 * Every button starts disabled and reports to this panel's actionPerformed, which dispatches
	 * on the command string.
	 */
	private EditButton getButton(String text, VectorIcon icon, String command, boolean toggle) {
		EditButton button = new EditButton(text, icon, toggle);
		button.setActionCommand(command);
		button.addActionListener(this);
		button.setEnabled(false);
		return button;
	}

	/**
	 * Passes no key info and zero elapsed time. On the user path that leaves pkInfo null, so
	 * editing stays disabled.
	 */
	public synchronized void setData(Dataset newDataset, boolean stopRefreshing) {
		setData(newDataset, null, 0, stopRefreshing);
	}

	/**
	 * Two paths. Auto-refresh results replace the data in place, keep pkInfo and block editing
	 * while refresh is on. A user-initiated result stops refresh and first asks checkDirty. If
	 * pending edits exist and the user keeps them, nothing changes; if the user discards them,
	 * checkDirty also reruns lastQuery.
	 */
	public synchronized void setData(Dataset newDataset, PrimaryKeyInfo pkInfo, long ms, boolean stopRefreshing) {

		if (!stopRefreshing) {
			if (isRefreshing()) {
				canEdit = false;
				edit.setEnabled(false);
				discard.setEnabled(false);
				apply.setEnabled(false);
			}

			// Auto Refresh Update
			tableModel.setData(newDataset, true);

			if (newDataset == null) {
				setError();
			} else {
				setSuccess(newDataset, ms);
			}

		} else {

			// User Initiated Update
			stopRefresh();
			if (checkDirty()) {

				this.pkInfo = pkInfo;
				setCanEdit(newDataset);
				tableModel.setData(newDataset, false);

				if (newDataset == null) {
					setError();
				} else {
					setSuccess(newDataset, ms);
				}

			}
		}

		// Runs on both paths, because a structure change rebuilds the table columns and drops
		// their editors and renderers.
		addEditorsAndRenderers();
	}

	/**
	 * Only clears the refresh toggle; isRefreshing reads that same toggle.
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
		return i18n("Designer.Panels.QueryBrowser.ResultsetTabTitle") + " " + (index + 1);
	}

	public void setError() {
		info.setText(i18n("Designer.Panels.QueryBrowser.ResultsetError"));
	}

	/**
	 * Fills the localized summary with the row count and the elapsed milliseconds in abbreviated
	 * duration form.
	 */
	public void setSuccess(Dataset data, long ms) {
		int rowCount = data.getRowCount();
		String time = FormatUtil.formatDuration(ms, FormatUtil.DurationFormatStyle.ABBREVIATED);
		info.setText(i18n("Designer.Panels.QueryBrowser.ResultsetSummary", rowCount, time));
	}

	/**
	 * Editing needs data, key info with a key list, and every key column present in the result.
	 * For example, keys [id] against a result without an id column disable editing. The edit
	 * toggle is reset first and turned back on only when keepEdit is pending.
	 */
	private void setCanEdit(Dataset data) {
		//Determine if this table can be edited based on the data and the PrimaryKeyInfo
		edit.setToggle(false);

		if (data == null || pkInfo == null) {
			canEdit = false;
			edit.setEnabled(false);
			return;
		}

		List<String> keyCols = pkInfo.getKeyCols();

		if (keyCols == null) {
			canEdit = false;
			edit.setEnabled(false);
			return;
		}

		boolean foundError = false;
		for (String keyCol : keyCols) {
			try {
				// A missing column shows up as IndexOutOfBoundsException here. The loop checks
				// every key, and any single miss disables editing.
				data.getColumnIndex(keyCol);
			} catch (IndexOutOfBoundsException ignored) {
				foundError = true;
			}
		}

		if (foundError) {
			canEdit = false;
			edit.setEnabled(false);
		} else {
			canEdit = true;
			edit.setEnabled(true);
		}

		if (canEdit && keepEdit) {
			keepEdit = false;
			edit.setToggle(true);
		}

	}
	
	/**
	 * Width, editor and renderer are chosen by the column's class. Without data the count is zero
	 * and nothing is set.
	 */
	public void addEditorsAndRenderers() {
		for(int i = 0; i < tableModel.getColumnCount(); i++) {
			Class<?> columnClass = tableModel.getColumnClass(i);

			TableColumn col = table.getColumnModel().getColumn(i);
			col.setPreferredWidth(ResultTableColumnResolver.getWidthForColumn(columnClass));
			col.setCellEditor(ResultTableColumnResolver.getEditorForColumn(columnClass, table));
			col.setCellRenderer(ResultTableColumnResolver.getRendererForColumn(columnClass, table, tableModel));
		}	
	}

	/**
	 * Commits a cell edit still in progress so its value goes through setValueAt before addRow
	 * replaces the dataset. If the editor rejects the value, the edit is cancelled and that value
	 * is dropped.
	 */
	private void stopTableEditing() {
		if (table.isEditing())
			if (!table.getCellEditor().stopCellEditing())
				table.getCellEditor().cancelCellEditing();
	}

	private void addRow() {
		stopTableEditing();
		tableModel.addRow();
	}

	/**
	 * Sets every selected cell to null. View rows are mapped to model rows, while columns are used
	 * as they are. Cells that are already null are skipped by setValueAt.
	 */
	private void clearField() {
		int[] rowsselected = table.getSelectedRows();
		int[] colsselected = table.getSelectedColumns();
		if ((rowsselected.length > 0) && (colsselected.length > 0)) {
			for (int i : rowsselected) {
				for (int j : colsselected) {
					tableModel.setValueAt(null, table.getActualRowAt(i), j);
				}
			}
		}
	}

	/**
	 * Rows are joined by newlines and cells by the delimiter, in view order. For example, selected
	 * rows 0 and 2 with columns 1 and 3 and a comma give "a,b\nc,d". A null from
	 * TypeUtilities.toString becomes the text "null".
	 */
	private StringSelection dataToTransferable(char delimiter) {
		int[] rowsToCopy = table.getSelectedRows();
		int[] colsToCopy = table.getSelectedColumns();

		StringJoiner rows = new StringJoiner("\n");
		for (int row : rowsToCopy) {
			StringJoiner columns = new StringJoiner(String.valueOf(delimiter));
			for (int col : colsToCopy) {
				columns.add(Objects.toString(TypeUtilities.toString(table.getValueAt(row, col))));
			}
			rows.merge(columns);
		}

		return new StringSelection(rows.toString());
	}

	/**
	 * Only flags the rows. They stay in the data until apply runs and the query reloads.
	 */
	private void deleteRows() {
		for (int i : table.getSelectedRows()) {
			tableModel.deleteRow(table.getActualRowAt(i));
		}
	}

	/**
	 * Returns true when nothing is pending or the user confirms discarding. Confirming also clears
	 * the changes, fires a data change and reruns lastQuery. False means the caller should leave
	 * its current state alone.
	 */
	public boolean checkDirty() {
		if (tableModel.hasDirtyCells()) {
			if (Boolean.TRUE.equals(showConfirm(this, i18n("phrase.AreYouSure"), i18n("phrase.Discard")))) {
				tableModel.clearDirty(false);
				browser.runQuery(lastQuery, browser.getSelectedDSN(), this);
				return true;
			} else
				return false;
		} else {
			return true;
		}
	}

	/**
	 * Also decides cell editability in the model and whether the popup opens.
	 */
	public boolean editAllowed() {
		return canEdit && edit.getToggle();
	}

	/**
	 * Enables apply and discard; clearDirty disables them again.
	 */
	public void madeEdit() {
		apply.setEnabled(true);
		discard.setEnabled(true);
	}
	
	/**
	 * Reads the current key column values of a model row into a map. A row outside 0 to rowCount-1
	 * gives null. Callers reach this only in edit mode, where setCanEdit has made sure pkInfo and
	 * its key list exist. A capacity of the key count with load factor 1 fits every key without
	 * resizing.
	 */
	public Map<String, Object> getPrimaryKeyValues(int row) {
		Map<String, Object> primaryKeys = null;
		if(row >= 0 && row < tableModel.getRowCount()) {
			List<String> keyCols = pkInfo.getKeyCols();
			primaryKeys = new HashMap<String, Object>(keyCols.size(), 1);
			for(String columnName : keyCols) {
				Object value = tableModel.getValueAt(row, tableModel.getColumnIndex(columnName));
				primaryKeys.put(columnName, value);
			}
		}
		return primaryKeys;
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		// Events without an action command re-run the refreshing query
		if (e.getActionCommand() == null) {
			browser.runRefreshingQuery(lastQuery, browser.getSelectedDSN(), this);
			return;
		}

		if (e.getActionCommand().equals("refresh")) {

			// The toggle is flipped first, and the new state decides which branch runs.
			refresh.toggle();

			if (refresh.getToggle()) {
				// Refresh ON
				if (checkDirty()) {
					browser.runRefreshingQuery(lastQuery, browser.getSelectedDSN(), this);
				}
			} else {
				// Refresh OFF
				stopRefresh();

				// Give the opportunity to edit once refreshing has
				// stopped.
				setCanEdit(tableModel.getData());
			}

			return;
		}

		// Turning edit mode off offers to discard pending changes. If the user declines, the
		// changes stay recorded while edit mode is off.
		if (e.getActionCommand().equals("edit")) {
			edit.toggle();
			if (!edit.getToggle()) {
				checkDirty();
			}

			return;
		}

		// If the user confirms, the changes are cleared and the last query reruns.
		if (e.getActionCommand().equals("discard")) {
			checkDirty();
			return;
		}

		// Builds and sends one statement per dirty row. A failed statement is reported and the
		// loop moves on. Afterwards the changes are always cleared and the query reruns.
		if (e.getActionCommand().equals("apply")) {

			List<TableRow> rows = tableModel.getDirtyRows();
			String colQuoteChar = "";
			String tblQuoteChar = "";
			String datasourceName = browser.getSelectedDSN();
			// The fallback name is used only for the quote-character lookup below; prepUpdate
			// takes getSelectedDSN.
			if (StringUtils.isEmpty(datasourceName)) {
				datasourceName = browser.defaultDatasourceName;
			}

			try {
				// If the lookup throws, colQuoteChar stays "" and column names go in unquoted.
				colQuoteChar = PlatformRpcInstances.DATASOURCE_RPC.getColumnQuoteChar(datasourceName);
			} catch (Exception e1) {;}

			for (TableRow row : rows) {
				StringBuilder builder = new StringBuilder();
				List<Object> args = new ArrayList<Object>();


				// A row that was added and then flagged for delete is skipped. Otherwise an added
				// row is inserted, with every column's current value.
				if (row.getAddFlag() && row.getDeleteFlag()) {
					continue;
				}
				// Inserts every column. For example, columns id and name build "INSERT INTO t (id,
				// name) VALUES (?, ?)" with the row's two current values as arguments.
				if (row.getAddFlag()) {
					builder.append("INSERT INTO ");
					builder.append(tblQuoteChar).append(pkInfo.getTable()).append(tblQuoteChar);
					builder.append(" (");

					for (int j = 0; j < tableModel.getColumnCount(); j++) {
						String columnName = tableModel.getColumnName(j);
						builder.append(colQuoteChar);
						builder.append(columnName);
						builder.append(colQuoteChar);
						if (j + 1 < tableModel.getColumnCount()) {
							builder.append(", ");
						}
					}
					builder.append(") VALUES (");
					for (int j = 0; j < tableModel.getColumnCount(); j++) {
						args.add(tableModel.getValueAt(row.getIndex(), j));
						builder.append("?");
						if (j + 1 < tableModel.getColumnCount()) {
							builder.append(", ");
						}
					}
					builder.append(")");
				} else if (row.getDeleteFlag()) {
					builder.append("DELETE FROM ");
					builder.append(tblQuoteChar).append(pkInfo.getTable()).append(tblQuoteChar);
				} else {
					builder.append("UPDATE ");
					builder.append(tblQuoteChar).append(pkInfo.getTable()).append(tblQuoteChar);
					builder.append(" SET ");

					List<TableCol> cols = row.getCols();

					for (int j=0; j < cols.size(); j++) {
						TableCol col = cols.get(j);
						String columnName = tableModel.getColumnName(col.getIndex());
						builder.append(colQuoteChar).append(columnName).append(colQuoteChar).append(" = ?");
						args.add(col.getValue());
						if (j + 1 < cols.size()) {
							builder.append(", ");
						}

					}

				}
				// Updates and deletes match on every key column. Key values saved at the row's
				// first edit are used when present, so a row whose key was changed still matches
				// its stored row. A row only flagged for delete has no saved map and uses the
				// model's current values.
				if (!row.getAddFlag()) {
					builder.append(" WHERE ");
					List<String> keyCols = pkInfo.getKeyCols();
					Map<String, Object> primaryKeyMap = row.getPrimaryKeys();

					for (int j=0; j < keyCols.size(); j++) {
						Object columnValue;
						String columnName = keyCols.get(j);
						builder.append(colQuoteChar).append(columnName).append(colQuoteChar);
						builder.append(" = ?");
						if(primaryKeyMap != null) {
							columnValue = row.getPrimaryKeys().get(columnName);
						} else {
							columnValue = tableModel.getValueAt(row.getIndex(), tableModel.getColumnIndex(columnName));
						}
						
						args.add(columnValue);
						if (j + 1 < keyCols.size()) {
							builder.append(" AND ");
						}

					}
				}


				String query = builder.toString();

				try {
					// Arguments follow placeholder order: SET or VALUES values first, then key
					// values.
					PlatformRpcInstances.QUERY_RPC.prepUpdate(query, browser.getSelectedDSN(), args.toArray(), null, false, false);
				} catch (Exception ex) {
					showError("<HTML>" + i18n("Designer.Panels.QueryBrowser.QueryError", query, ex.getMessage()), ex);
					setError();
				}

			}

			// Keep edit mode switched on once the table has been reloaded.
			keepEdit = true;
			// Firing a data change here repaints the table before the reload arrives.
			tableModel.clearDirty(false);

			browser.runQuery(lastQuery, browser.getSelectedDSN(), this);
			return;
		}

	}

	/**
	 * Wraps a Dataset for the table. Every edit builds a new Dataset and swaps it in, while
	 * DirtyCells records what changed by model index. With no data, counts are zero and lookups
	 * return null or -1.
	 */
	class DataSetTableModel extends AbstractTableModel {
		private Dataset data;
		private final DirtyCells dirtyCells = new DirtyCells();

		public DataSetTableModel() {
			super();
		}

		public Dataset getData() {
			return data;
		}

		/**
		 * Pending changes are dropped quietly because a table event follows anyway. Auto-refresh
		 * fires a data change that keeps the columns; otherwise a structure change rebuilds them.
		 */
		public synchronized void setData(Dataset data, boolean autoRefresh) {
			clearDirty(true);
			this.data = data;

			if (autoRefresh) {
				fireTableDataChanged();
			} else {
				fireTableStructureChanged();
			}
		}

		/**
		 * ignoreChange suppresses the event for callers that fire their own.
		 */
		public void clearDirty(boolean ignoreChange) {
			dirtyCells.clear();
			apply.setEnabled(false);
			discard.setEnabled(false);
			if (!ignoreChange)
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
		 * Never returns null, so apply can loop over the result without checking.
		 */
		public List<TableRow> getDirtyRows() {
			List<TableRow> rows = dirtyCells.getRows();
			if (rows == null) {
				rows = new ArrayList<TableRow>();
			}
			return rows;
		}

		@Override
		public int getColumnCount() {
			if (data == null)
				return 0;
			return data.getColumnCount();
		}

		@Override
		public int getRowCount() {
			if (data == null)
				return 0;
			return data.getRowCount();
		}

		@Override
		public Object getValueAt(int row, int col) {
			if (data == null)
				return null;
			return data.getValueAt(row, col);
		}

		@SuppressWarnings("unchecked")
		@Override
		public Class<?> getColumnClass(int col) {
			if (data == null)
				return null;
			return data.getColumnTypes().get(col);
		}

		@Override
		public String getColumnName(int column) {
			if (data == null)
				return null;
			return data.getColumnNames().get(column);
		}

		public int getColumnIndex(String column) {
			if (data == null)
				return -1;
			return data.getColumnIndex(column);
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// When editing is allowed, every cell is editable, key columns included.
			return editAllowed();
		}

		/**
		 * No-op when TypeUtilities sees the values as equal. Key values are read before the new
		 * dataset is swapped in, so the record holds the row's keys as they were before this
		 * change.
		 */
		@Override
		public void setValueAt(Object value, int rowIndex, int columnIndex) {

			if (data == null)
				return;
			Object oldValue = data.getValueAt(rowIndex, columnIndex);

			if (!TypeUtilities.equals(oldValue, value)) {
				Map<String, Object> primaryKeyValues = getPrimaryKeyValues(rowIndex);
				Dataset newData = DatasetUtilities.setValue(data, rowIndex, columnIndex, value);
				dirtyCells.updateCell(rowIndex, columnIndex, value, primaryKeyValues);

				madeEdit();
				data = newData;
				fireTableCellUpdated(rowIndex, columnIndex);
			}
		}

		/**
		 * Copies the data into a column-major array one row longer and fills the new row with each
		 * column class's initial value. For example, 3 rows give an array of [cols][4] and a new
		 * row at index 3, which is flagged as added.
		 */
		public void addRow() {
			if (data == null)
				return;

			int index = ResultTable.this.tableModel.getRowCount();
			Object[][] newData = new Object[data.getColumnCount()][data.getRowCount() + 1];
			int cols = data.getColumnCount();
			for (int i = 0; i < data.getRowCount(); i++) {
				for (int c = 0; c < cols; c++) {
					newData[c][i] = data.getValueAt(i, c);
				}
			}

			for (int c = 0; c < cols; c++) {
				newData[c][index] = TypeUtilities.getInitValueForClass(ResultTable.this.tableModel.getColumnClass(c));
			}

			data = new BasicDataset(data.getColumnNames(), data.getColumnTypes(), newData);
			dirtyCells.addRow(index);
			madeEdit();
			fireTableRowsInserted(index, index);

		}

		/**
		 * Leaves the data untouched and fires a row update so the row repaints with its flag.
		 */
		public void deleteRow(int rowIndex) {
			dirtyCells.removeRow(rowIndex);
			madeEdit();
			fireTableRowsUpdated(rowIndex, rowIndex);
		}

	}

	/**
	 * Target table name and an ordered key-column list. The list stays null until the first
	 * addPrimaryKey, which setCanEdit treats as not editable. A repeated name is ignored.
	 */
	public static class PrimaryKeyInfo {

		private final String table;
		private List<String> keyCols;

		public PrimaryKeyInfo(String table) {
			super();
			this.table = table;
		}

		public void addPrimaryKey(String colName) {
			if (keyCols == null) {
				keyCols = new ArrayList<String>();
			}
			if (!keyCols.contains(colName)) {
				keyCols.add(colName);
			}
		}

		public String getTable() {
			return table;
		}

		public List<String> getKeyCols() {
			return keyCols;
		}

	}

	/**
	 * Rows are found with indexOf, using TableRow equality on index alone. The list is created on
	 * first use; null and empty both mean no changes.
	 */
	public static class DirtyCells {
		List<TableRow> rows;

		/**
		 * Records the change with no key map.
		 */
		@Deprecated
		public void updateCell(int row, int col, Object value) {
			updateCell(row, col, value, null);
		}
		
		/**
		 * Merges into an existing entry for the row or adds a new one. The key map kept is the
		 * first one TableRow receives.
		 */
		public void updateCell(int row, int col, Object value, Map<String, Object> primaryKeyValues) {
			if (rows == null) {
				rows = new ArrayList<TableRow>();
			}
			int index = rows.indexOf(new TableRow(row));
			if (index != -1) {
				TableRow tmp = rows.get(index);
				tmp.updateCol(col, value, primaryKeyValues);
				return;
			} else {
				TableRow tmp = new TableRow(row);
				tmp.updateCol(col, value, primaryKeyValues);
				rows.add(tmp);
			}

		}

		/**
		 * The add and delete flags are kept separately. A row carrying both is skipped by apply.
		 */
		public void addRow(int row) {
			if (rows == null) {
				rows = new ArrayList<TableRow>();
			}
			int index = rows.indexOf(new TableRow(row));
			if (index != -1) {
				TableRow tmp = rows.get(index);
				tmp.setAddFlag();
				return;
			} else {
				TableRow tmp = new TableRow(row);
				tmp.setAddFlag();
				rows.add(tmp);
			}
		}

		public void removeRow(int row) {
			if (rows == null) {
				rows = new ArrayList<TableRow>();
			}
			int index = rows.indexOf(new TableRow(row));
			if (index != -1) {
				TableRow tmp = rows.get(index);
				tmp.setDeleteFlag();
				return;
			} else {
				TableRow tmp = new TableRow(row);
				tmp.setDeleteFlag();
				rows.add(tmp);
			}

		}

		/**
		 * Empties the list but keeps it.
		 */
		public void clear() {
			if (rows != null) {
				rows.clear();
			}
		}

		public boolean hasDirtyCell(int row, int col) {
			if (rows != null) {
				int index = rows.indexOf(new TableRow(row));
				if (index != -1) {
					TableRow tmp = rows.get(index);
					return tmp.containsCol(col);
				}
			}
			return false;
		}

		public boolean hasDeleteFlag(int row) {
			if (rows != null) {
				int index = rows.indexOf(new TableRow(row));
				if (index != -1) {
					TableRow tmp = rows.get(index);
					return tmp.getDeleteFlag();
				}
			}
			return false;
		}

		public boolean hasAddFlag(int row) {
			if (rows != null) {
				int index = rows.indexOf(new TableRow(row));
				if (index != -1) {
					TableRow tmp = rows.get(index);
					return tmp.getAddFlag();
				}
			}
			return false;
		}

		public boolean hasDirtyCells() {
			if (rows != null) {
				return !rows.isEmpty();
			}
			return false;
		}

		/**
		 * May return null, and otherwise returns the live list.
		 */
		public List<TableRow> getRows() {
			return rows;
		}

	}

	/**
	 * Pending changes for one model row. Equality compares only the index. Flags are only ever
	 * set, and an entry leaves only when DirtyCells is cleared.
	 */
	public static class TableRow {
		private final int index;
		private List<TableCol> cols;
		private boolean deleteFlag = false;
		private boolean addFlag = false;
		private Map<String, Object> primaryKeys = null;

		public TableRow(int index) {
			super();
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

		/**
		 * Uses a probe with a null value, since TableCol equality ignores the value.
		 */
		public boolean containsCol(int col) {
			if (cols != null) {
				return cols.contains(new TableCol(col, null));
			}
			return false;
		}

		@Deprecated
		public void updateCol(int col, Object value) {
			updateCol(col, value, null);
		}
		
		/**
		 * A repeated edit of a column overwrites its value, so each column yields one SET entry.
		 * Key values are kept from the first call only. For example, editing id from 5 to 6 and
		 * then name still matches WHERE id = 5.
		 */
		public void updateCol(int col, Object value, Map<String, Object> primaryKeys) {
			if (cols == null) {
				cols = new ArrayList<TableCol>();
			}
			int index = cols.indexOf(new TableCol(col, null));
			if (index != -1) {
				cols.get(index).setValue(value);
			} else {
				cols.add(new TableCol(col, value));
			}
			if(this.primaryKeys == null) {
				this.primaryKeys = primaryKeys;
			} 
			
		}
		
		public Map<String, Object> getPrimaryKeys() {
			return primaryKeys;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof TableRow) {
				TableRow cell = (TableRow) obj;
				return index == cell.getIndex();
			}
			return false;
		}
	}

	/**
	 * One changed column of a row with its newest value. Equality compares only the index.
	 */
	public static class TableCol {
		private final int index;
		private Object value;

		public TableCol(int index, Object value) {
			super();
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
			if (obj instanceof TableCol) {
				TableCol cell = (TableCol) obj;
				return index == cell.getIndex();
			}
			return false;
		}

	}

	/**
	 * Custom-painted toolbar button. toggle says whether the button may show a toggled look;
	 * toggleVal holds the state. A click does not flip toggleVal by itself; actionPerformed calls
	 * toggle().
	 */
	@SuppressWarnings("serial")
	private static class EditButton extends JButton implements MouseListener, FocusListener {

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

		public EditButton(String text, VectorIcon icon, boolean toggle) {
			super(text);
			regIcon = icon;
			// A recolored copy of the icon is painted while the button is disabled.
			disabledIcon = icon.copy().setColor(IgnitionLookAndFeel.Colors.DisabledForeground);
			this.toggle = toggle;
			// No border, because paintComponent draws all outlines itself.
			setBorder(null);
			setIconTextGap(2);
			addMouseListener(this);
			addFocusListener(this);
		}

		/**
		 * Repaints only when the state actually changes.
		 */
		public void setToggle(boolean toggleVal) {
			if (this.toggleVal != toggleVal) {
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

		@Override
		public Dimension getPreferredSize() {
			Dimension d = super.getPreferredSize();
			// For example, a 16-pixel icon adds 27 to the width; the height grows by 6.
			d.setSize(d.width + 10 + 1 + (regIcon != null ? regIcon.getIconWidth() : 0), d.height + 6);
			return d;
		}

		@Override
		protected void paintComponent(Graphics graphics) {

			// Reuses rect on each paint for the area inside the insets.
			rect = SwingUtilities.calculateInnerArea(this, rect);
			Graphics2D g2 = (Graphics2D) graphics;

			int h = rect.height;
			int w = rect.width;
			int x = rect.x;
			int y = rect.y;

			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			Color gr1;
			Color gr2;
			Color b1;

			// Precedence is pressed, then hovered and toggled, then hovered, then toggled, then
			// plain. Hover adds the b1 outline; pressing removes it.
			if (isMouseDown) {
				gr1 = GRADIENT1_COLOR_DOWN;
				gr2 = GRADIENT2_COLOR_DOWN;
				b1 = null;
			} else if (isMouseOver && toggle && toggleVal) {
				gr1 = GRADIENT1_COLOR_TOGGLE;
				gr2 = GRADIENT2_COLOR_TOGGLE;
				b1 = BORDER_COLOR_OVER;
			} else if (isMouseOver) {
				gr1 = GRADIENT1_COLOR;
				gr2 = GRADIENT2_COLOR;
				b1 = BORDER_COLOR_OVER;
			} else if (toggle && toggleVal) {
				gr1 = GRADIENT1_COLOR_TOGGLE;
				gr2 = GRADIENT2_COLOR_TOGGLE;
				b1 = null;
			} else {
				gr1 = GRADIENT1_COLOR;
				gr2 = GRADIENT2_COLOR;
				b1 = null;
			}

			Color b2 = null;
			// Focus adds a second, inner outline.
			if (isFocus)
				b2 = BORDER_COLOR_FOCUS;

			if (isEnabled()) {
				// A vertical gradient from the top to just below the middle, with gr2 solid beyond
				// that. For example, h = 24 ends the gradient at y + 14.
				float x1 = x, x2 = x, y1 = y, y2 = y + (h >> 1) + 2;
				Paint fillPaint = new GradientPaint(x1, y1, gr1, x2, y2, gr2, false);
				g2.setPaint(fillPaint);
				g2.fill(rect);
			} else {
				g2.setPaint(DISABLED_COLOR);
				g2.fill(rect);
			}

			g2.setColor(QueryBrowser.BORDER_COLOR);
			g2.setStroke(new BasicStroke(1.0f));
			// Left divider line, ending at rect.height.
			g2.drawLine(rect.x, rect.y, rect.x, rect.height);

			if (b1 != null) {
				g2.setColor(b1);
				g2.setStroke(new BasicStroke(1.0f));
				Rectangle rect2 = new Rectangle(rect.x + 1, rect.y, rect.width - 2, rect.height - 1);
				g2.draw(rect2);
			}

			if (b2 != null) {
				g2.setColor(b2);
				g2.setStroke(new BasicStroke(1.0f));
				Rectangle rect2 = new Rectangle(rect.x + 2, rect.y + 1, rect.width - 4, rect.height - 3);
				g2.draw(rect2);
			}

			Font font = getFont();
			FontMetrics fm = graphics.getFontMetrics(font);
			g2.setFont(font);
			g2.setPaint(getForeground());

			// Centers icon, gap and text as one block. For example, w = 100, text 40, icon 16 and
			// gap 2 give 21.
			int fontX = (w - fm.stringWidth(getText()) - regIcon.getIconWidth() - getIconTextGap()) / 2;
			Icon icon;

			if (isEnabled()) {
				icon = regIcon;
			} else {
				icon = disabledIcon;
			}

			// Placement uses regIcon's size for either icon. The text baseline centers the font
			// height vertically.
			icon.paintIcon(this, g2, fontX, (h - regIcon.getIconHeight()) / 2);
			g2.drawString(getText(), fontX + regIcon.getIconWidth() + getIconTextGap(), ((h - fm.getHeight()) / 2) + fm.getAscent());

		}

		@Override
		public void mouseClicked(MouseEvent e) {
		}

		@Override
		public void mouseEntered(MouseEvent e) {
			// Hover, press and focus flags are only stored here; paintComponent reads them on the
			// next paint.
			isMouseOver = true;
		}

		@Override
		public void mouseExited(MouseEvent e) {
			isMouseOver = false;
		}

		@Override
		public void mousePressed(MouseEvent e) {
			isMouseDown = true;
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			isMouseDown = false;
		}

		@Override
		public void focusGained(FocusEvent e) {
			isFocus = true;
		}

		@Override
		public void focusLost(FocusEvent e) {
			isFocus = false;
		}

	}
}
