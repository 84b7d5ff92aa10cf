/*
 * A dockable designer panel where the user writes SQL, runs it against a chosen datasource, and
 * sees the results in tabbed result tables, with a schema tree and a query history beside them.
 * The constructor builds only the outer split pane, and lazyInit builds every other widget, so
 * most fields stay null until then. Each result tab remembers its last query: the editor's
 * document listeners write the editor text into the selected tab, and switching tabs loads that
 * tab's text back into the editor. runQuery reads the editor text, the query type and the row
 * limit on the calling thread, runs the RPC on a new thread, and hands the results to the Swing
 * thread with invokeLater. runRefreshingQuery instead runs on the designer's execution manager and
 * reschedules itself while its tab keeps refreshing.
 */
package com.garvozo.ignition.designer.querybrowser;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.rpc.PlatformRpcInstances;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.LazyInitPopupWindowContents;
import com.garvozo.ignition.client.util.gui.tablelayout.TableLayout;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.rpc.impl.DatasourceRpc;
import com.garvozo.ignition.common.sqltags.model.types.SQLQueryType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.DockableFramePopupWindowParent;
import com.garvozo.ignition.designer.gui.DatasourceComboBox;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.scripteditor.component.CodeEditorFactory;
import com.garvozo.plaf.ComboListCellRenderer;
import com.jidesoft.docking.DockingManager;
import com.jidesoft.editor.CodeEditor;
import com.jidesoft.editor.DefaultSettings;
import com.jidesoft.editor.action.DefaultInputHandler;
import com.jidesoft.shortcut.ShortcutSchemaManager;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * The panel is its own listener for several widgets: item events from the datasource list and the
 * limit checkbox, action events from the execute button, change events from the result tabs, and
 * document events from the query editor.
 */
public class QueryBrowser extends DockableFramePopupWindowParent implements LazyInitPopupWindowContents, ItemListener, ActionListener,
                                                                            ChangeListener, DocumentListener {
    /**
     * Only seeds the text of the row-limit field; getLimitFor reads the field's value, not this
     * constant.
     */
    private static final int DEFAULT_LIMIT = 1000;

    protected Logger log = Logger.getLogger(getClass());
    protected JSplitPane main;

    //Datasource Panel
    protected DatasourceComboBox datasources;
    protected TableBrowseTree tables;

    //Query Panel
    protected CodeEditor queryArea;

    //Result Panel
    protected JideTabbedPane resultPane;

    protected JButton executeBtn;
    protected JLabel queryTypeLabel;
    protected JComboBox<SQLQueryType> queryType;
    protected JCheckBox queryLmtCheckbox;
    protected JFormattedTextField queryLmtField;

    //Right Click Results Panel
    protected JPopupMenu tabPopup;

    //History Panel
    protected HistoryTree history;

    protected DesignerContext designerContext;

    /**
     * Set by updateDefaultDatasource. A non-empty value counts as having a datasource even when
     * the combo box selection is blank.
     */
    protected String defaultDatasourceName;

    public static final Color BORDER_COLOR = new Color(200, 200, 200, 255);
    public static final Border EMPTY_BORDER = new EmptyBorder(0, 0, 0, 0);

    /**
     * Used for the limit-parsing warning in getLimitFor; the missing-datasource notice goes
     * through log instead.
     */
    LoggerEx logger = LoggerEx.newBuilder().build("Designer.QueryBrowser");

    /**
     * Builds only the outer split pane and registers this panel as its own lazily built contents;
     * the editor, tabs and trees are created later in initComponents.
     */
    public QueryBrowser(DockingManager manager) {
        super("QueryBrowser", VectorIcons.get("db-query-browser"), manager);
        setTitle(BundleUtil.i18n("Designer.Panels.QueryBrowser.Title"));
        setTabTitle(BundleUtil.i18n("Designer.Panels.QueryBrowser.TabTitle"));
        setSideTitle(BundleUtil.i18n("Designer.Panels.QueryBrowser.SideTitle"));

        main = new JSplitPane(SwingConstants.HORIZONTAL);
        main.setDividerLocation(125);
        setContents(this);
    }

    @Override
    public void lazyInit() {
        initComponents();
    }

    /**
     * Uses tables, queryArea and the selected tab without null checks, so lazyInit must already
     * have run.
     */
    @Override
    protected void notifyOpened() {
        super.notifyOpened();
        if (selectedDatasourceExists()) {
            tables.refreshTreeModel();
        } else {
            displayDSWarning();
        }
        // Restores the selected tab's remembered query into the editor when the panel reopens.
        if (getSelectedTab().getLastQuery() != null) {
            queryArea.setText(getSelectedTab().getLastQuery());
        }
    }

    /**
     * Calls stopRefresh on every tab; runRefreshingQuery reschedules itself only while its table
     * reports isRefreshing.
     */
    @Override
    public void notifyClosed() {
        stopAllRefreshing();
    }

    protected void initComponents() {
        main.setPreferredSize(new Dimension(800, 500));
        datasources = new DatasourceComboBox(false);
        datasources.setName("querybrowser-datasourcelist");

        datasources.addItemListener(this);

        JPanel queryPnl = new JPanel(new MigLayout("fill", "[fill][pref]","[fill]"));

        queryArea = CodeEditorFactory.newSQLEditor();
        // This panel's own listener methods copy the editor text into the selected tab's last
        // query on every edit.
        queryArea.getDocument().addDocumentListener(this);
        queryArea.setBorder(BorderFactory.createLineBorder(BORDER_COLOR, 1));
        // Any edit stops auto-refresh on the selected tab, because a refreshing run keeps
        // re-running the query text it captured when it started.
        queryArea.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent e) {
                clearToggle();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                clearToggle();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                clearToggle();
            }

            private void clearToggle() {
                ResultTable table = getSelectedTab();
                if (table != null) {
                    table.stopRefresh();
                }
            }
        });
        // Repainting the type combo makes its renderer recompute the AutoDetect label from the new
        // editor text.
        queryArea.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                queryType.repaint();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                queryType.repaint();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });
        queryPnl.add(queryArea, "push 100 100");

        executeBtn = new JButton(BundleUtil.i18n("Designer.Panels.QueryBrowser.ExecuteTitle"));
        executeBtn.setToolTipText(BundleUtil.i18n("Designer.Panels.QueryBrowser.ExecuteTitle.Desc"));
        executeBtn.setName("querybrowser-executionbutton");
        executeBtn.setIcon(VectorIcons.get("preview").scaleToSize(24));
        executeBtn.setHorizontalAlignment(SwingConstants.CENTER);
        executeBtn.setHorizontalTextPosition(SwingConstants.CENTER);
        executeBtn.setVerticalAlignment(SwingConstants.CENTER);
        executeBtn.setVerticalTextPosition(SwingConstants.BOTTOM);
        executeBtn.setActionCommand("execute");
        executeBtn.addActionListener(this);

        DefaultSettings defaultSettings = DefaultSettings.getDefaults();
        DefaultInputHandler inputHandler = (DefaultInputHandler) defaultSettings.getInputHandler();
        ShortcutSchemaManager shortcutManager = inputHandler.getShortcutSchemaManager();
        // The active shortcut schema comes from the editor's default settings, not from queryArea;
        // bindings for the Split Line action are cleared there.
        shortcutManager.getActiveShortcutSchema().clearShortcuts("Split Line");

        AbstractAction doExecute = new AbstractAction("execute") {
            private static final long serialVersionUID = 8781522998440129464L;

            @Override
            public void actionPerformed(ActionEvent e) {
                runQuery();
            }
        };

        // The menu shortcut mask is Ctrl on most platforms and Command on macOS. Both keystrokes
        // are bound on the outer split pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so they reach
        // doExecute while focus is anywhere inside the panel.
        int menuShortcutMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        KeyStroke ctrlE = KeyStroke.getKeyStroke(KeyEvent.VK_E, menuShortcutMask);
        KeyStroke ctrlEnter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, menuShortcutMask);
        main.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ctrlE, "execute");
        main.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ctrlEnter, "execute");
        main.getActionMap().put("execute", doExecute);
        queryPnl.add(executeBtn, "grow 0 0, width pref!, height pref!, aligny top");

        queryTypeLabel = new JLabel();
        queryTypeLabel.setText(BundleUtil.i18n("Designer.Panels.QueryBrowser.QueryTypeLabel"));
        queryTypeLabel.setToolTipText(BundleUtil.i18n("Designer.Panels.QueryBrowser.QueryTypeDesc"));
        queryType = new JComboBox<>(SQLQueryType.values());
        // The renderer changes only the AutoDetect entry. An empty editor, or one that shows the
        // no-datasource warning text, gives the plain auto label. Otherwise isSelectQuery picks
        // the select or update label, so " select 1" shows the select label and "UPDATE t SET a=1"
        // shows the update label.
        queryType.setRenderer(new ComboListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value == SQLQueryType.AutoDetect) {
                    String query = queryArea.getText();
                    if (query.equals(BundleUtil.i18n("Designer.Panels.QueryBrowser.NoDefaultSourceError")) || query.isEmpty()) {
                        setText(BundleUtil.i18n("Designer.Panels.QueryBrowser.QueryTypeAuto"));
                    } else if (isSelectQuery(query)) {
                        setText(BundleUtil.i18n("Designer.Panels.QueryBrowser.QueryTypeAutoSelect"));
                    } else {
                        setText(BundleUtil.i18n("Designer.Panels.QueryBrowser.QueryTypeAutoUpdate"));
                    }
                }
                return this;
            }
        });
        queryType.setSelectedItem(SQLQueryType.AutoDetect);

        queryLmtCheckbox = new JCheckBox();
        queryLmtCheckbox.setText(BundleUtil.i18n("Designer.Panels.QueryBrowser.LimitLabel"));
        queryLmtCheckbox.setSelected(true);
        queryLmtCheckbox.addItemListener(this);

        NumberFormat amountFormat = FormatUtil.getIntegerInstance(Locale.getDefault());
        queryLmtField = new JFormattedTextField(amountFormat);
        // setText leaves the field's value unset until getLimitFor calls commitEdit.
        queryLmtField.setText(Integer.toString(DEFAULT_LIMIT));

        // "split 5" puts the label, combo, checkbox, field and trailing label in one cell on a new
        // row spanning both columns; "gapafter push" on the last label keeps the group
        // left-aligned.
        queryPnl.add(queryTypeLabel, "newline, span, split 5");
        queryPnl.add(queryType, "wmin 120, gapright 20");
        queryPnl.add(queryLmtCheckbox);
        queryPnl.add(queryLmtField, "wmin 50");
        queryPnl.add(new JLabel(BundleUtil.i18n("Designer.Panels.QueryBrowser.LimitLabel2")), "gapafter push");
        main.setTopComponent(queryPnl);

        // datasources already exists here, so the tree starts with the combo's current selection
        // rather than "".
        tables = new TableBrowseTree(this, getSelectedDSN());
        tables.setName("querybrowser-tablebrowser");

        history = new HistoryTree(this);
        history.setName("querybrowser-historytree");

        tabPopup = new JPopupMenu();
        AbstractAction newTab = new AbstractAction("New Tab", VectorIcons.get("add")) {

            @Override
            public void actionPerformed(ActionEvent e) {
                createNewTab();
            }
        };
        tabPopup.add(newTab);

        // Columns are a 5-pixel gap, the filling result pane, and a 2-pixel gap.
        JPanel resultPnl = new JPanel(new TableLayout(new double[][]{{5, TableLayout.FILL, 2}, {TableLayout.FILL}}));
        resultPane = new JideTabbedPane();
        resultPane.setName("querybrowser-resultpane");
        resultPane.setBoldActiveTab(true);
        resultPane.setShowCloseButtonOnTab(false);
        resultPane.setShowCloseButton(false);
        resultPane.addChangeListener(this);
        // deleteTab casts the event source to ResultTable and removes the tab at that table's
        // stored index.
        resultPane.setCloseAction(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                deleteTab(e);
            }
        });
        resultPane.setComponentPopupMenu(tabPopup);
        // Must follow the creation of history, because createDefaultTabs clears it.
        createDefaultTabs();

        resultPnl.add(resultPane, "1,0");

        JPanel infoPnl = new JPanel(new TableLayout(new double[][]{{2, TableLayout.FILL, 5}, {TableLayout.PREFERRED, 5, TableLayout.FILL}}));
        infoPnl.add(datasources, "1,0");

        JideTabbedPane infoPane = new JideTabbedPane();
        infoPane.setBoldActiveTab(true);
        infoPane.insertTab(BundleUtil.i18n("Designer.Panels.QueryBrowser.SchemaTitle"), null, tables, null, 0);
        infoPane.insertTab(BundleUtil.i18n("Designer.Panels.QueryBrowser.HistoryTitle"), null, history, null, 1);

        infoPnl.add(infoPane, "1,2");

        JSplitPane dbSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, resultPnl, infoPnl);
        dbSplitPane.setOneTouchExpandable(true);
        // A resize weight of 1 gives all extra width to the results side, so the schema and
        // history side keeps its size.
        dbSplitPane.setResizeWeight(1D);
        main.setBottomComponent(dbSplitPane);

        // Runs after every widget that itemStateChanged touches exists, so a selection event
        // raised by the refresh finds them built.
        datasources.refresh();
    }

    @Override
    public JComponent getComponent() {
        return main;
    }

    public String getSelectedDSN() {
        // Returns "" before lazyInit has created the combo box.
        return datasources == null ? "" : datasources.getSelectedItem();
    }

    public int getSelectedIndex() {
        if (resultPane != null) {
            return resultPane.getSelectedIndex();
        } else {
            return -1;
        }
    }

    public ResultTable getSelectedTab() {
        if (resultPane != null) {
            // Every tab inserted by this class is a ResultTable, which is what makes the cast
            // hold.
            return (ResultTable) resultPane.getComponentAt(getSelectedIndex());
        } else {
            return null;
        }
    }

    /**
     * If the editor already holds this exact text, the query runs at once. Otherwise only the text
     * is replaced, and the document listeners then store it in the selected tab and stop that
     * tab's refresh.
     */
    public synchronized void setQuery(String query) {
        if (queryArea.getText().equals(query)) {
            runQuery();
        } else {
            queryArea.setText(query);
        }
    }

    /**
     * The table name is inserted verbatim, so "orders" gives "SELECT * FROM orders".
     */
    public void runDefaultView(String dataSource, String tableName) {
        // 'ensure' the query browser is open
        open();
        setSelectedDatabase(dataSource);
        setQuery(String.format("SELECT * FROM %s", tableName));
        runQuery();
    }

    public void setSelectedDatabase(String database) {
        datasources.setSelectedDatasource(database);
    }

    /**
     * Stops every refresh, clears the history, removes all tabs and leaves a single tab at index 0
     * with the close buttons hidden. itemStateChanged also calls this, so choosing another
     * datasource discards the existing tabs and history.
     */
    private void createDefaultTabs() {
        stopAllRefreshing();
        history.clearHistory();
        resultPane.removeAll();
        ResultTable tab;
        tab = new ResultTable(this, 0);
        resultPane.insertTab(tab.getTabName(), VectorIcons.get("execute"), tab, null, tab.getIndex());
        resultPane.setShowCloseButtonOnTab(false);
        resultPane.setShowCloseButton(false);
    }

    /**
     * The new tab's index equals the current tab count, so it is appended at the end. Close
     * buttons appear once more than one tab exists.
     */
    public void createNewTab() {
        int newIndex = resultPane.getTabCount();
        ResultTable tab = new ResultTable(this, newIndex);
        resultPane.insertTab(tab.getTabName(), VectorIcons.get("execute"), tab, null, tab.getIndex());
        if (resultPane.getTabCount() > 1) {
            resultPane.setShowCloseButtonOnTab(true);
            resultPane.setShowCloseButton(true);
        }
    }

    /**
     * After the removal, each remaining tab's index is reset to its position and its title
     * refreshed. For example, closing tab 1 of tabs 0, 1 and 2 renumbers the old tab 2 to 1.
     * createNewTab relies on these indexes matching the positions, and hiding the close buttons at
     * one tab keeps the last tab from being closed.
     */
    private void deleteTab(ActionEvent e) {
        if (getSelectedIndex() != -1) {
            ResultTable selectedTab = (ResultTable) e.getSource();
            selectedTab.stopRefresh();
            int indexToRemove = selectedTab.getIndex();
            resultPane.remove(indexToRemove);
            // Loads the query of whichever tab is now selected into the editor.
            queryArea.setText(getSelectedTab().getLastQuery());

            for (int i=0; i< resultPane.getTabCount(); i++) {
                ResultTable tab = (ResultTable) resultPane.getComponentAt(i);
                tab.setIndex(i);
                resultPane.setTitleAt(i, tab.getTabName());
            }
            if (resultPane.getTabCount() == 1) {
                resultPane.setShowCloseButtonOnTab(false);
                resultPane.setShowCloseButton(false);
            }
        }
    }

    /**
     * The null check covers calls made before lazyInit, such as the panel closing before it was
     * ever built.
     */
    private void stopAllRefreshing() {
        if (resultPane != null) {
            for (int i=0; i<resultPane.getTabCount(); i++ ) {
                ((ResultTable) resultPane.getComponentAt(i)).stopRefresh();
            }
        }
    }

    /**
     * Returns 0 for text that does not start with SELECT, when the limit checkbox is cleared, or
     * when the field text cannot be committed or converted. The test uses the text, not the type
     * combo, so a query forced to Select whose text starts otherwise also gets 0.
     */
    protected int getLimitFor(String query) {
        int ret = 0;

        if (isSelectQuery(query) && queryLmtCheckbox.isSelected()) {
            try {
                // commitEdit parses the typed text into the field's value and throws when the text
                // does not parse; the catch then logs and leaves 0.
                queryLmtField.commitEdit();
                ret = TypeUtilities.toInteger(queryLmtField.getValue());
            } catch (Exception e) {
                logger.warnf("Failed to get limit for query '%s'", query, e);
            }
        }

        return ret;
    }

    public void setDesignerContext(DesignerContext context) {
        designerContext = context;
    }

    /**
     * Acts only on select queries; an update query passes validation and then does nothing. Unlike
     * runQuery, it records neither history nor the tab's last query. Each successful run sets the
     * data on the Swing thread and, if the table is still refreshing, schedules the same runnable
     * again after refreshPeriod. A failed run shows the error and is not rescheduled.
     */
    public void runRefreshingQuery(String query, String dsn, ResultTable table) {
        final String queryStr = query;
        final String dsnStr = dsn;
        final ResultTable resultTable = table;

        if (queryStr == null || queryStr.equals("")) {
            ErrorUtil.showError(BundleUtil.i18n("Designer.Panels.QueryBrowser.BlankQueryError"));
            return;
        }

        // Select if chosen explicitly; in auto-detect mode, decided by the query text.
        final boolean isSelect = queryType.getSelectedItem() == SQLQueryType.Select || (queryType.getSelectedItem() != SQLQueryType.Update
                && isSelectQuery(queryStr));
        final int queryLimit = getLimitFor(queryStr);

        if (isSelect) {
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        final long before = System.currentTimeMillis();
                        final Dataset table = PlatformRpcInstances.QUERY_RPC.query(queryStr, dsnStr, queryLimit, null);
                        final long timeTaken = System.currentTimeMillis() - before;

                        // Captured here because inside the lambda below "this" would mean the
                        // QueryBrowser, not this runnable.
                        final Runnable queryRunnable = this;
                        SwingUtilities.invokeLater(() -> {
                            resultTable.setData(table, null, timeTaken, false);
                            if (resultTable.isRefreshing()) {
                                designerContext.getExecutionManager().executeOnce(queryRunnable, resultTable.refreshPeriod);
                            }
                        });

                    } catch (Exception exception) {
                        SwingUtilities.invokeLater(() -> {
                            ErrorUtil.showError("<HTML>" + BundleUtil.i18n("Designer.Panels.QueryBrowser.QueryError", queryStr, exception.getMessage()), exception);
                            resultTable.setData(null, false);
                        });
                    }
                }
            };
            designerContext.getExecutionManager().executeOnce(r);
        }
    }

    /**
     * Uses the editor text, the combo's datasource and the selected tab as they are when the call
     * is made.
     */
    public void runQuery() {
        runQuery(queryArea.getText(), getSelectedDSN(), getSelectedTab());
    }

    /**
     * Validation, the tab's last query and the history entry are handled on the calling thread.
     * The rest runs on a new thread: disable the execute button, look up primary keys, run the
     * query or update, pass the result to the Swing thread, and re-enable the button.
     */
    public void runQuery(String query, String dsn, ResultTable table) {
        final String queryStr = query;
        final String dsnStr = dsn;
        final ResultTable resultTable = table;



        if (queryStr == null || queryStr.equals("")) {
            ErrorUtil.showError(BundleUtil.i18n("Designer.Panels.QueryBrowser.BlankQueryError"));
            return;
        }

        // Stored before running, so the tab keeps the text even if the query fails.
        resultTable.setLastQuery(queryStr);
        history.add(queryStr);

        //Parse the table name, used to look up its primary keys
        final String tableName = parseQueryForTableName(queryStr);

        // Select if chosen explicitly; in auto-detect mode, decided by the query text.
        final boolean isSelect = queryType.getSelectedItem() == SQLQueryType.Select || (queryType.getSelectedItem() != SQLQueryType.Update
                && isSelectQuery(queryStr));
        // Worked case: with AutoDetect and "UPDATE t SET a=1", isSelect is false and the limit is
        // 0, so the update RPC runs and the primary-key lookup is skipped.
        final int queryLimit = getLimitFor(queryStr);

        Runnable r = () -> {
        // The button is disabled from the worker thread through invokeLater. Success and failure
        // both fall through to the re-enable at the end, because exceptions are caught in between.
        SwingUtilities.invokeLater(() -> executeBtn.setEnabled(false));
        try {
            ResultTable.PrimaryKeyInfo pkInfo = null;

            // Only try to get table meta data for SELECT queries.
            if (isSelect && tableName != null && !tableName.isEmpty()) {
                try {
                    // Only columns flagged as primary keys are kept; pkInfo stays null when the
                    // table has none.
                    List<DatasourceRpc.ColumnMetaInfo> ds = PlatformRpcInstances.DATASOURCE_RPC.listColumns(dsnStr, tableName);
                    for (DatasourceRpc.ColumnMetaInfo meta : ds) {
                        boolean colIsPK = meta.primaryKey();
                        String colName = meta.columnName();

                        if (colIsPK) {
                            if (pkInfo == null) {
                                pkInfo = new ResultTable.PrimaryKeyInfo(tableName);
                            }

                            pkInfo.addPrimaryKey(colName);
                        }
                    }
                } catch (Exception e) {
                    //Primary key info is optional; the query still runs without it
                }
            }

            final long before = System.currentTimeMillis();
            final Dataset table1;

            if (isSelect) {
                table1 = PlatformRpcInstances.QUERY_RPC.query(queryStr, dsnStr, queryLimit, null);
            } else {
                table1 = PlatformRpcInstances.QUERY_RPC.update(queryStr, dsnStr, null, false, false);
            }

            final long after = System.currentTimeMillis();
            final ResultTable.PrimaryKeyInfo keyInfo = pkInfo;
            SwingUtilities.invokeLater(() -> {
                resultTable.setData(table1, keyInfo, after - before, true);
            });

        } catch (Exception exception) {
            SwingUtilities.invokeLater(() -> {
                ErrorUtil.showError("<HTML>" + BundleUtil.i18n("Designer.Panels.QueryBrowser.QueryError", queryStr, exception.getMessage()), exception);
                resultTable.setData(null, true);
            });
        }
        SwingUtilities.invokeLater(() -> executeBtn.setEnabled(true));
    };
    // Each run gets its own plain thread rather than the designer's execution manager.
    new Thread(r).start();
}

    /**
     * @param query - the query we will run
     * @return a table name if available OR null if we cant parse for one.
     */
    public static String parseQueryForTableName(String query) {
        // Checks that the upper-cased, untrimmed text starts with SELECT, then finds the first
        // "FROM ". An unquoted name runs up to the next space or to the end. For "SELECT * FROM
        // orders WHERE id=1", "FROM " is at 9, the name starts at 14 and ends at the space at 20,
        // giving "orders". A name opened by a backtick, double quote or "[" runs to the matching
        // closer, so "SELECT * FROM [my table]" gives "my table". Substrings are cut from the
        // original text, so the name's case is kept.
        if (query != null && query.length() >= 6) {
            String upperQuery = query.toUpperCase();
            if (upperQuery.startsWith("SELECT")) {
                int fromIndex = upperQuery.indexOf("FROM ");
                // Ensures there is a character after "FROM " before it is read as the possible
                // opening quote.
                if (fromIndex != -1 && fromIndex + 6 <= upperQuery.length()) {
                    String tableQuoteChars = "`\"[";
                    String quote = upperQuery.substring((fromIndex + 5), (fromIndex + 6));
                    if (!tableQuoteChars.contains(quote)) {
                        int spaceIndex = upperQuery.indexOf(" ", (fromIndex + 5));
                        if (spaceIndex != -1) {
                            return query.substring((fromIndex + 5), spaceIndex);
                        } else {
                            return query.substring(fromIndex + 5);
                        }
                    } else {
                        String endQuote = quote;
                        if (endQuote.equals("[")) {
                            endQuote = "]";
                        }
                        int endIndex = upperQuery.indexOf(endQuote, (fromIndex + 6));
                        if (endIndex != -1) {
                            return query.substring((fromIndex + 6), endIndex);
                        }
                    }
                }
            }
        }
        return null;
    }

    public static boolean isSelectQuery(String query) {
        // The length test uses the untrimmed text, and the prefix test uses the trimmed text. For
        // example, " select 1" is true, while "SELEC" fails the length test.
        if (query != null && query.length() >= 6) {
            String upperQuery = query.trim().toUpperCase();
            return upperQuery.startsWith("SELECT");
        }
        return false;
    }

    /**
     * The warning shows only when both the combo selection and the default name are blank. Either
     * outcome rewrites the editor: the warning text, or an empty editor when there is no warning.
     */
    public void updateDefaultDatasource(String dsn) {
        defaultDatasourceName = dsn;

        boolean showWarning = StringUtils.isBlank(getSelectedDSN()) && !defaultDatasourceExists();
        displayDSWarning(showWarning);
    }

    public boolean selectedDatasourceExists() {
        return !StringUtils.isBlank(getSelectedDSN()) || defaultDatasourceExists();
    }

    public boolean defaultDatasourceExists() {
        return defaultDatasourceName != null && !defaultDatasourceName.equals("");
    }

    protected void displayDSWarning() {
        displayDSWarning(true);
    }

    /**
     * The null checks allow calls before lazyInit. The warning text placed in the editor is the
     * same text that the type renderer treats like an empty query.
     */
    protected void displayDSWarning(boolean showWarning) {
        if (executeBtn != null) {
            executeBtn.setEnabled(!showWarning);
        }

        if (queryArea != null) {
            if (showWarning) {
                queryArea.setText(BundleUtil.i18n("Designer.Panels.QueryBrowser.NoDefaultSourceError"));
            } else {
                queryArea.setText("");
            }
        }

        if (showWarning) {
            log.info(BundleUtil.i18n("Designer.Panels.QueryBrowser.NoDefaultSourceError"));
        }
    }

    /**
     * Events from any source other than the limit checkbox come from the datasource combo. Only
     * SELECTED events are handled there, so each datasource switch acts once. A usable datasource
     * re-enables execute, points the schema tree at it, and resets the tabs and history.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        Object source = e.getItemSelectable();
        if (source == queryLmtCheckbox) {
            queryLmtField.setEnabled(queryLmtCheckbox.isSelected());
        } else {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                String dsn = getSelectedDSN();
                if (StringUtils.isBlank(dsn) && !defaultDatasourceExists()) {
                    displayDSWarning();
                } else {
                    executeBtn.setEnabled(true);
                    tables.setDatasource(dsn);
                    createDefaultTabs();
                }
            }
        }
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // setText fires the editor's document listeners, which write the same text back into this
        // tab.
        if (getSelectedIndex() != -1) {
            queryArea.setText(getSelectedTab().getLastQuery());
        }
    }

    /**
     * All three document callbacks store the full editor text as the selected tab's last query;
     * the null check covers a moment with no selected tab.
     */
    @Override
    public void changedUpdate(DocumentEvent e) {
        ResultTable selectedTab = getSelectedTab();
        if (selectedTab != null) {
            selectedTab.setLastQuery(queryArea.getText());
        }
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        ResultTable selectedTab = getSelectedTab();
        if (selectedTab != null) {
            selectedTab.setLastQuery(queryArea.getText());
        }
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        ResultTable selectedTab = getSelectedTab();
        if (selectedTab != null) {
            selectedTab.setLastQuery(queryArea.getText());
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the execute button sets this action command; the keyboard shortcuts go through
        // doExecute instead.
        if ("execute".equals(e.getActionCommand())) {
            runQuery();
        }
    }

}
