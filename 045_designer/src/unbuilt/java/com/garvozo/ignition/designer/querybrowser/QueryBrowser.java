/*
 * Builds a docked Designer panel where the user picks a datasource, writes SQL in an editor and
 * runs it through the gateway, with results shown in tabbed ResultTable views beside a schema tree
 * and a query history. The constructor only creates the top-level split pane; lazyInit builds
 * everything else, so the editor, tab pane and history stay null until then, and several methods
 * check for that. A run starts from the editor text, or from setQuery or runDefaultView, and goes
 * through runQuery. runQuery records the query on the selected tab and in history, then on a new
 * thread looks up primary keys, runs a limited select or an update, and hands the Dataset back to
 * the Swing thread. Each tab keeps its own last query: edits are copied into the selected tab, and
 * switching tabs copies that tab's query back into the editor. Refreshing tabs reschedule
 * themselves through the designer context's execution manager, so setDesignerContext must be
 * called before runRefreshingQuery.
 */
package com.garvozo.ignition.designer.querybrowser;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.LazyInitPopupWindowContents;
import com.garvozo.ignition.client.util.gui.tablelayout.TableLayout;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.DockableFramePopupWindowParent;
import com.garvozo.ignition.designer.gateway.DTGatewayInterface;
import com.garvozo.ignition.designer.gui.DatasourceComboBox;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.scripteditor.component.CodeEditorFactory;
import com.jidesoft.docking.DockingManager;
import com.jidesoft.editor.CodeEditor;
import com.jidesoft.editor.DefaultSettings;
import com.jidesoft.editor.action.DefaultInputHandler;
import com.jidesoft.shortcut.ShortcutSchemaManager;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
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
 * QueryBrowser provides an interface for database information discovery. It exposes the database
 * table structures and provides a query execution system.
 * 
 */
public class QueryBrowser extends DockableFramePopupWindowParent implements LazyInitPopupWindowContents, ItemListener, ActionListener, ChangeListener, DocumentListener
{
	/**
	 * Only used as the initial text of the limit field. getLimitFor reads the field, so whatever
	 * the user types there takes over from this value.
	 */
	private static final int DEFAULT_LIMIT = 1000;
	/**
	 * Used only by displayDSWarning for info messages; getLimitFor warns through the separate
	 * LoggerEx below.
	 */
	protected Logger log = Logger.getLogger(getClass());

	// DATA
	protected JSplitPane main;

	protected DatasourceComboBox datasources;
	protected TableBrowseTree tables;
	protected CodeEditor queryArea;
	protected JideTabbedPane resultPane;
	protected JButton executeBtn;

	protected JCheckBox queryLmtCheckbox;
	protected JFormattedTextField queryLmtField;

	protected JPopupMenu tabPopup;

	protected HistoryTree history;

	/**
	 * Stays null until setDesignerContext is called. runRefreshingQuery schedules work through its
	 * execution manager, so it needs this set first.
	 */
	protected DesignerContext designerContext;

	/**
	 * Set by updateDefaultDatasource. Null or empty counts as having no default in
	 * defaultDatasourceExists.
	 */
	protected String defaultDatasourceName;
		
	public static final Color BORDER_COLOR = new Color(200, 200, 200, 255);
	public static final Border EMPTY_BORDER = new EmptyBorder(0,0,0,0); 

	
	LoggerEx logger = LoggerEx.newBuilder().build("Designer.QueryBrowser");

	/**
	 * Constructor
	 * @param manager the dock manager
	 */
	public QueryBrowser(DockingManager manager)
	{
		super("QueryBrowser", VectorIcons.get("db-query-browser"), manager);

		setTitle(BundleUtil.get().getString("Designer.Panels.QueryBrowser.Title"));
		setTabTitle(BundleUtil.get().getString("Designer.Panels.QueryBrowser.TabTitle"));
		setSideTitle(BundleUtil.get().getString("Designer.Panels.QueryBrowser.SideTitle"));

		// set up the main split pane
		main = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		// A 125-pixel divider keeps the editor strip at the top small and leaves most of the
		// height for results.
		main.setDividerLocation(125);
		// Passes this object, which implements LazyInitPopupWindowContents, as the contents;
		// getComponent hands back the split pane built here.
		setContents(this);
	}

	/**
	 * lazyInit - lazy initialize the rest of the UI
	 */
	public void lazyInit() 
	{
		initComponents();
	}

	@Override
	protected void notifyOpened()
	{
		super.notifyOpened();

		// A selected datasource or a non-empty default is enough to load the schema tree.
		// Otherwise the warning disables Execute and replaces the editor text with a message.
		if(selectedDatasourceExists()) {
			tables.refreshTreeModel();
		} else {
			displayDSWarning();
		}
		// This runs after the warning, so a tab with a saved query puts that query back over the
		// warning text.
		if(getSelectedTab().getLastQuery() != null)
		{
			queryArea.setText(getSelectedTab().getLastQuery());
		}
	}

	@Override
	public void notifyClosed()
	{
		// Stops every tab's refresh loop so that no query keeps rescheduling while the panel is
		// closed.
		stopAllRefreshing();
	}

	/**
	 * Initializes the UI components and adds them to the parent
	 *  container.
	 */
	protected void initComponents()
	{
		// Build order matters here. datasources must exist before TableBrowseTree reads
		// getSelectedDSN, and history must exist before createDefaultTabs clears it.
		main.setPreferredSize(new Dimension(800, 500));

		// set up the datasource select box
		datasources = new DatasourceComboBox(false);
		datasources.setName("querybrowser-datasourcelist");
		datasources.addItemListener(this);
		JPanel queryPnl = new JPanel(new MigLayout("fill", "[fill][pref]", "[fill]"));
		queryArea = CodeEditorFactory.newSQLEditor();
		// Copies every edit into the selected tab's last query; see insertUpdate and the other two
		// document methods below.
		queryArea.getDocument().addDocumentListener(this);
		queryArea.setBorder(BorderFactory.createLineBorder(BORDER_COLOR, 1));
		// Any edit, including setText from tab switches or setQuery, stops refreshing on the
		// selected tab, so it never keeps re-running a query that differs from the editor text.
		queryArea.getDocument().addDocumentListener(new DocumentListener() {
			public void changedUpdate(DocumentEvent e) { clearToggle(); }
			public void insertUpdate(DocumentEvent e) { clearToggle(); }
			public void removeUpdate(DocumentEvent e) { clearToggle(); }
			private void clearToggle() {
				ResultTable table = getSelectedTab();
				if(table != null)
				{
					table.stopRefresh();
				}
			}
		});
		// Gives the editor the highest grow priority in the row, so it takes all the space the
		// Execute button doesn't need.
		queryPnl.add(queryArea, "push 100 100");

		executeBtn = new JButton(BundleUtil.get().getString("Designer.Panels.QueryBrowser.ExecuteTitle"));
		executeBtn.setToolTipText(BundleUtil.get().getString("Designer.Panels.QueryBrowser.ExecuteTitle.Desc"));
		executeBtn.setName("querybrowser-executionbutton");
		executeBtn.setIcon(VectorIcons.get("preview").scaleToSize(24));
		executeBtn.setHorizontalAlignment(SwingConstants.CENTER);
		executeBtn.setHorizontalTextPosition(SwingConstants.CENTER);
		executeBtn.setVerticalAlignment(SwingConstants.CENTER);
		executeBtn.setVerticalTextPosition(SwingConstants.BOTTOM);
		executeBtn.setActionCommand("execute");
		executeBtn.addActionListener(this);
		
		// Clear the editor's "Split Line" shortcut so it doesn't compete with the execute keystrokes
		DefaultInputHandler inputHandler = (DefaultInputHandler)DefaultSettings.getDefaults().getInputHandler();
		ShortcutSchemaManager shortcutManager = inputHandler.getShortcutSchemaManager();
		shortcutManager.getActiveShortcutSchema().clearShortcuts("Split Line");
		
		AbstractAction doExecute = new AbstractAction("execute") {
			private static final long serialVersionUID = 8781522998440129464L;
			public void actionPerformed(ActionEvent e) {
				runQuery();
			}
		};
		// Both keystrokes go into main's WHEN_ANCESTOR_OF_FOCUSED_COMPONENT map. That lets them
		// fire while focus is anywhere inside the panel, editor included, and they run the same
		// no-argument runQuery as the button.
		KeyStroke ctrlE = KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.CTRL_DOWN_MASK);
		KeyStroke ctrlEnter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK);
		main.getInputMap(JSplitPane.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ctrlE, "execute");
		main.getInputMap(JSplitPane.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ctrlEnter, "execute");
		main.getActionMap().put("execute", doExecute);

		
		// The button is pinned to its preferred size at the top, so the editor alone stretches.
		queryPnl.add(executeBtn, "grow 0 0, width pref!, height pref!, aligny top");

		// add the limit checkbox and limit textfield
		queryLmtCheckbox = new JCheckBox();
		queryLmtCheckbox.setText(BundleUtil.get().getString("Designer.Panels.QueryBrowser.LimitLabel"));
		// The limit is on by default; itemStateChanged enables or disables the number field
		// whenever this box is toggled.
		queryLmtCheckbox.setSelected(true);
		queryLmtCheckbox.addItemListener(this);

		// The field parses and shows integers in the default locale. The starting text "1000" is
		// parsed into a value only when getLimitFor calls commitEdit.
		NumberFormat amountFormat = FormatUtil.getIntegerInstance(Locale.getDefault());
		queryLmtField = new JFormattedTextField(amountFormat);
		queryLmtField.setText(Integer.toString(DEFAULT_LIMIT));

		// split 3 puts the checkbox, the field and the trailing label together on one new row
		// spanning both columns.
		queryPnl.add(queryLmtCheckbox, "newline, span, split 3");
		queryPnl.add(queryLmtField, "wmin 50");
		queryPnl.add(new JLabel(BundleUtil.get().getString("Designer.Panels.QueryBrowser.LimitLabel2")), "gapafter push");

		main.setTopComponent(queryPnl);

		// set up the table/column layout
		tables = new TableBrowseTree(this, getSelectedDSN());
		tables.setName("querybrowser-tablebrowser");
		history = new HistoryTree(this);
		history.setName("querybrowser-historytree");
		
		// Right-clicking the result tab area offers only a New Tab action, which appends a tab
		// through createNewTab.
		tabPopup = new JPopupMenu();
		AbstractAction newTab = new AbstractAction("New Tab", VectorIcons.get("add")) {
			public void actionPerformed(ActionEvent e) {
				createNewTab();
			}
		};
		tabPopup.add(newTab);
		JPanel resultPnl = new JPanel(new TableLayout(new double[][] {
				/* columns */ {5, TableLayout.FILL, 2}, 
				/* rows */ {TableLayout.FILL}
		}));
		resultPane = new JideTabbedPane();
		resultPane.setName("querybrowser-resultpane");
		resultPane.setBoldActiveTab(true);
		// Close buttons stay hidden while only one tab exists. createNewTab turns them on once
		// there are two, and deleteTab turns them off again at one.
		resultPane.setShowCloseButtonOnTab(false);
		resultPane.setShowCloseButton(false);
		// Tab switches reach stateChanged, which loads the newly selected tab's last query into
		// the editor.
		resultPane.addChangeListener(this);
		// The event source is cast to ResultTable by deleteTab, so the close action relies on the
		// source being the tab component itself.
		resultPane.setCloseAction(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				deleteTab(e);
			}
		});
		resultPane.setComponentPopupMenu(tabPopup);
		// Needs both resultPane and history to exist, since it clears history and then inserts tab
		// 0 into resultPane.
		createDefaultTabs();
		resultPnl.add(resultPane, "1,0");
		// Rows: the datasource combo at preferred height, a 5-pixel gap, then the schema and
		// history tabs filling the rest.
		JPanel infoPnl = new JPanel(new TableLayout(new double[][] { /* columns */{2, TableLayout.FILL, 5}, /* rows */{TableLayout.PREFERRED, 5, TableLayout.FILL}}));
		infoPnl.add(datasources, "1,0");
		
		JideTabbedPane infoPane = new JideTabbedPane();
		infoPane.setBoldActiveTab(true);
		infoPane.insertTab(BundleUtil.get().getString("Designer.Panels.QueryBrowser.SchemaTitle"), null, tables, "", 0);
		infoPane.insertTab(BundleUtil.get().getString("Designer.Panels.QueryBrowser.HistoryTitle"), null, history, "", 1);
		
		infoPnl.add(infoPane, "1,2");

		JSplitPane dbSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, resultPnl, infoPnl);
		dbSplitPane.setOneTouchExpandable(true);
		// A resize weight of 1 gives all extra width to the results side, so the info column keeps
		// its size when the panel widens.
		dbSplitPane.setResizeWeight(1);
		main.setBottomComponent(dbSplitPane);

		// refresh the datasource list
		datasources.refresh();
	}

	/**
	 * Get the main component
	 */
	@Override
	public JComponent getComponent()
	{
		return main;
	}

	/**
	 * getSelectedDSN - gets the currently selected datasource name
	 */
	public String getSelectedDSN()
	{
		// Returns "" before initComponents has created the combo box; callers treat a blank name
		// as no selection.
		return(datasources == null) ? "" : datasources.getSelectedItem();
	}

	/**
	 * Get the currently selected tab index 
	 * @return -1 if no tab selected
	 */
	public int getSelectedIndex()
	{
		if(resultPane != null) return resultPane.getSelectedIndex();
		else return -1;
	}

	public ResultTable getSelectedTab()
	{
		// Each tab this class inserts is a ResultTable, so the cast holds. The result is null only
		// before the tab pane exists.
		if(resultPane != null) return (ResultTable)resultPane.getComponentAt(getSelectedIndex());
		else return null;
	}

	/**
	 * Set the query text, or run it if it is already the current text
	 * @param query text to set
	 */
	public synchronized void setQuery(String query)
	{
		// When the editor already holds exactly this text, the query runs right away. Otherwise
		// only the text is set, which through the document listeners updates the tab's last query
		// and stops its refresh. Calling twice with the same string sets it first, then runs it.
		if(queryArea.getText().equals(query))
			runQuery();
		else queryArea.setText(query);
	}

	/**
	 * Opens the panel, selects the datasource and runs a full-table select. The table name is
	 * inserted unquoted, so "orders" gives "SELECT * FROM orders".
	 */
	public void runDefaultView(String dataSource, String tableName) {
		open();
		setSelectedDatabase(dataSource);
		setQuery(String.format("SELECT * FROM %s", tableName));
		runQuery();
	}
	
	/** Set the selected datasource 
	 * @param database Datasource to set
	 */
	public void setSelectedDatabase(String database){
		datasources.setSelectedDatasource(database);
	}
	
	/** Create the 'default' tab */
	private void createDefaultTabs() {
		// Refreshing is stopped before the tabs are removed, so no detached tab keeps
		// rescheduling. Because a datasource change calls this, switching datasources wipes all
		// tabs and the history and leaves a single tab 0.
		stopAllRefreshing();
		history.clearHistory();
		resultPane.removeAll();
		ResultTable tab = new ResultTable(this, 0);
		resultPane.insertTab(tab.getTabName(), VectorIcons.get("execute"), tab, "", tab.getIndex());
		resultPane.setShowCloseButtonOnTab(false);
		resultPane.setShowCloseButton(false);
	}
	
	/** Create a new result tab
	 */
	public void createNewTab()
	{
		// The new tab's index equals the current tab count, so it is appended at the end: with two
		// tabs it gets index 2.
		int newIndex = resultPane.getTabCount();;
		ResultTable tab = new ResultTable(this, newIndex);
		resultPane.insertTab(tab.getTabName(), VectorIcons.get("execute"), tab, "", tab.getIndex());
		
		if(resultPane.getTabCount() > 1) {
			resultPane.setShowCloseButtonOnTab(true);
			resultPane.setShowCloseButton(true);
		}
	}
	
	/** Delete a tab
	 * @param e the close event, whose source is the tab to remove
	 */
	private void deleteTab(ActionEvent e)
	{
		if(getSelectedIndex() != -1)
		{
			ResultTable selectedTab = (ResultTable)e.getSource();
			selectedTab.stopRefresh();
			// Removal uses the tab's stored index, which works because the loop below renumbers
			// tabs after every delete to match their position.
			int indexToRemove = selectedTab.getIndex();
			resultPane.remove(indexToRemove);
			// Loads the query of whichever tab the pane now selects, so the editor matches the
			// visible tab.
			queryArea.setText(getSelectedTab().getLastQuery());

			// Renumbers and retitles the tabs after a removal. For example, deleting tab 1 of tabs
			// 0, 1 and 2 turns the old tab 2 into index 1 with the matching title.
			for(int i = 0; i < resultPane.getTabCount(); i++) {
				ResultTable tab = (ResultTable)resultPane.getComponentAt(i);
				tab.setIndex(i);
				resultPane.setTitleAt(i, tab.getTabName());
			}
			if(resultPane.getTabCount() == 1) {
				resultPane.setShowCloseButtonOnTab(false);
				resultPane.setShowCloseButton(false);
			}
		}
	}
	
	/** Stop refreshing on all tabs */
	private void stopAllRefreshing() {
		if(resultPane != null) {
			for(int i = 0; i < resultPane.getTabCount(); i++)
				((ResultTable)(resultPane.getComponentAt(i))).stopRefresh();
		}
	}
	
	/**
	 * getLimitFor - gets the limit amount written in the limit field
	 * @return the limit to use for the specified query string
	 */
	protected int getLimitFor(String query)
	{
		// Returns 0 unless the query is a select and the limit box is checked. commitEdit parses
		// the field's text and throws a ParseException if it is not an integer; that failure is
		// logged and 0 is returned. For example, "select * from t" with "500" in the field gives
		// 500, and any UPDATE gives 0.
		int ret = 0;

		if(isSelectQuery(query) && queryLmtCheckbox.isSelected())
		{
			try
			{
				queryLmtField.commitEdit();
				ret = TypeUtilities.toInteger(queryLmtField.getValue());
			}
			catch(Exception e)
			{
				logger.warnf("Failed to get limit for query '%s'", new Object[] { query, e });
			}
		}

		return ret;
	}

	public void setDesignerContext(DesignerContext context)
	{
		designerContext = context;
	}

	/**
	 * runRefreshingQuery - does a Refreshing query asynchronually
	 * @param table The ResultTable to populate with refreshing data
	 */
	public void runRefreshingQuery(final String query, final String dsn, final ResultTable table)
	{
		final String queryStr = query;
		final String dsnStr = dsn;
		final ResultTable resultTable = table;
		// Only null or "" is rejected here; text made of spaces passes and goes on to
		// isSelectQuery.
		if(queryStr == null || queryStr.equals(""))
		{
			ErrorUtil.showError(BundleUtil.get().getString("Designer.Panels.QueryBrowser.BlankQueryError"));
			return;
		}
		final boolean isSelect = isSelectQuery(queryStr);
		final int queryLimit = getLimitFor(queryStr);
		// Only select queries are scheduled; anything else returns without a message.
		if(isSelect) // non-select tables cannot refresh
		{
			// Runs on the designer's execution manager instead of a new thread, so it can
			// reschedule itself later.
			Runnable r = new Runnable()
			{
				public void run()
				{
					try
					{
						final long before = System.currentTimeMillis();
						// this always runs a limit query. No unlimited refreshing at this point.
						final Dataset table = GatewayConnectionManager.getInstance().getGatewayInterface().runLimitQuery(queryStr, dsnStr, null, queryLimit, null, null);
						final long timeTaken = System.currentTimeMillis() - before;
						// Holds the outer Runnable, since this inside the invokeLater class below
						// would refer to the inner one. It is needed to reschedule the same query.
						final Runnable queryRunnable = this;
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								resultTable.setData(table, null, timeTaken, false);
								// Reschedules after the data is shown, forming a loop with
								// refreshPeriod delay. The loop ends once isRefreshing is false,
								// for example after stopRefresh from an edit, a close or a
								// datasource change.
								if(resultTable.isRefreshing()) 
								{
									designerContext.getExecutionManager().executeOnce(queryRunnable, resultTable.refreshPeriod);
								}
							}
						});
					}
					catch(final GatewayException exception)
					{
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								ErrorUtil.showError(new StringBuffer().append("<HTML>")
										.append(BundleUtil.get().getString("Designer.Panels.QueryBrowser.QueryError"))
										.append(":<br>")
										.append(queryStr)
										.append("<br>")
										.append(exception.getMessage()).toString(), exception);

								// After a gateway error the data is cleared and nothing is
								// rescheduled, so a failed refresh also ends the loop.
								resultTable.setData(null, false);
							}
						});
					}
				}
			};
			designerContext.getExecutionManager().executeOnce(r);
		}
	}
	/**
	 * runQuery - does a query asynchronously.
	 */
	public void runQuery()
	{
		// Runs the editor text against the selected datasource into the selected tab; the button,
		// both keystrokes and setQuery all come here.
		runQuery(queryArea.getText(), getSelectedDSN(), getSelectedTab());
	}

	/**
	 * runQuery - does a query asynchronously.
	 * @param table The ResultTable whose results pane we are executing on
	 */
	public void runQuery(final String query, final String dsn, final ResultTable table)
	{
		final String queryStr = query;
		final String dsnStr = dsn;
		final ResultTable resultTable = table;
		if(queryStr == null || queryStr.equals(""))
		{
			ErrorUtil.showError(BundleUtil.get().getString("Designer.Panels.QueryBrowser.BlankQueryError"));
			return;
		}
		// The tab's last query and the history are recorded before anything runs, so even queries
		// that later fail appear in history.
		resultTable.setLastQuery(queryStr);
		
		history.add(queryStr);
		
		final String tableName;
		// The parsed table name is used only for the primary-key lookup below; a null or empty
		// name skips that lookup.
		tableName = parseQueryForTableName(queryStr);
		final boolean isSelect = isSelectQuery(queryStr);
		final int queryLimit = getLimitFor(queryStr);
		Runnable r = new Runnable()
		{
			public void run()
			{
				// The button is disabled from the worker thread through invokeLater, and
				// re-enabled the same way at the end after either the success or the
				// GatewayException path.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						executeBtn.setEnabled(false);
					}
				});
				try
				{
					ResultTable.PrimaryKeyInfo pkInfo = null;

					// The column list is read with column 4 treated as a Boolean primary-key flag
					// and column_name as the name. pkInfo is created only when the first key
					// column is found, so a table without keys leaves it null. A failed lookup
					// also leaves it null and the query still runs.
					if(isSelect && tableName != null && tableName.length() > 0)
					{
						try
						{
							Dataset ds = DTGatewayInterface.getInstance().getColumnList(null, dsnStr, tableName);
							for(int i = 0; i < ds.getRowCount(); i++)
							{
								boolean colIsPK = ((Boolean) ds.getValueAt(i, 4)).booleanValue();
								String colName = ds.getValueAt(i, "column_name").toString();
								if(colIsPK)
								{
									if(pkInfo == null) pkInfo = new ResultTable.PrimaryKeyInfo(tableName);
									pkInfo.addPrimaryKey(colName);
								}
							}
						}
						catch(GatewayException ignored)
						{
							pkInfo = null;
						}
					}

					// The timing covers only the main query, not the key lookup above it.
					long before = System.currentTimeMillis();
					Dataset table;
					// Selects go through runLimitQuery with the computed limit; anything else is
					// sent as an update through runUpdateQuery.
					if(isSelect)
					{
						table = GatewayConnectionManager.getInstance().getGatewayInterface().runLimitQuery(queryStr, dsnStr, null, queryLimit, null, null);
					}
					else
					{
						table = GatewayConnectionManager.getInstance().getGatewayInterface().runUpdateQuery(queryStr, dsnStr);
					}
					long after = System.currentTimeMillis();
					final ResultTable.PrimaryKeyInfo keyInfo = pkInfo;
					final Dataset data = table;
					final long timeTaken = after - before;
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							// Hands the results to the tab on the Swing thread; refreshing runs
							// pass false as the last argument where this path passes true.
							resultTable.setData(data, keyInfo, timeTaken, true);
						}
					});
				}
				catch(final GatewayException exception)
				{
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							ErrorUtil.showError(new StringBuffer().append("<HTML>")
									.append(BundleUtil.get().getString("Designer.Panels.QueryBrowser.QueryError"))
									.append(":<br>")
									.append(queryStr)
									.append("<br>")
									.append(exception.getMessage()).toString(), exception);

							resultTable.setData(null, true);
						}
					});
				}
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						executeBtn.setEnabled(true);
					}
				});
			}
		};

		// Each run gets its own new thread, unlike runRefreshingQuery, which uses the execution
		// manager.
		new Thread(r).start();
	}

	/**
	 * parseQueryForTableName - parses a query for the table that is being selected from
	 *
	 * @param query The query to parse
	 * @return The table name
	 */
	public static String parseQueryForTableName(String query) 
	{
		// Matching is done on an uppercase copy, but the name is cut from the original so its case
		// is kept. Unlike isSelectQuery, the query is not trimmed, so leading spaces give null.
		// "select id from Orders where x=1" gives "Orders", "SELECT * FROM orders" gives "orders",
		// and "SELECT 1" gives null.
		if(query == null || query.length() < 6) return null;

		String upperQuery = query.toUpperCase();

		if(upperQuery.startsWith("SELECT"))
		{
			int fromIndex = upperQuery.indexOf("FROM ");
			if(fromIndex != -1)
			{
				final String tableQuoteChars = "`\"[";
				// If the character after the first "FROM " is not one of the quote characters, the
				// name runs up to the next space or to the end of the query.
				if(!tableQuoteChars.contains(upperQuery.substring(fromIndex + 5, fromIndex + 6)))
				{
					int spaceIndex = upperQuery.indexOf(" ", fromIndex + 5);
					if(spaceIndex != -1)
					{
						return query.substring(fromIndex + 5, spaceIndex);
					}
					else
					{
						return query.substring(fromIndex + 5);
					}
				}
				else
				{
					String endQuote;
					// For a quoted name, "[" is closed by "]" and the other quote characters by
					// themselves. "SELECT * FROM [My Table]" gives "My Table", and an unclosed
					// quote gives null.
					endQuote = upperQuery.substring(fromIndex + 5, fromIndex + 6);
					if(endQuote.equals("["))
						endQuote = "]";
					int endIndex = upperQuery.indexOf(endQuote, fromIndex + 6);
					if(endIndex != -1)
					{
						String tmp = query.substring(fromIndex + 6, endIndex);
						return query.substring(fromIndex + 6, endIndex);
					}
				}
			}
		}

		return null;
	}

	/**
	 * isSelectQuery - returns if 'query' is a select query
	 *
	 * @param  query the query to check.
	 * @return boolean  whether the query is a select query
	 */
	public static boolean isSelectQuery(String query)
	{
		// The length check runs before trimming; then the check is a case-insensitive prefix test.
		// "  select x" is a select, and so is "select" by itself. Text beginning with anything
		// else, such as WITH, is sent through runUpdateQuery by runQuery and is skipped by
		// runRefreshingQuery.
		if(query == null || query.length() < 6) return false;

		String upperQuery = query.trim().toUpperCase();

		return upperQuery.startsWith("SELECT");
	}

	public void updateDefaultDatasource(String dsn) {
		defaultDatasourceName = dsn;
		// A warning is shown only when nothing is selected and no default exists. Otherwise
		// displayDSWarning(false) re-enables Execute and empties the editor.
		boolean showWarning = StringUtils.isBlank(getSelectedDSN()) && !defaultDatasourceExists();
		displayDSWarning(showWarning);
	}
	
	public boolean selectedDatasourceExists() {
		// True when either a non-blank selection or a non-empty default exists.
		return !StringUtils.isBlank(getSelectedDSN()) || defaultDatasourceExists();
	}
	
	public boolean defaultDatasourceExists() {
		return defaultDatasourceName != null && !defaultDatasourceName.equals("");
	}
	
	protected void displayDSWarning() {
		displayDSWarning(true);
	}
	
	protected void displayDSWarning(boolean showWarning) {
		
		// Each part is checked for null, because this can run before lazyInit has built the button
		// and editor. Hiding the warning sets the editor to "", which also clears the selected
		// tab's last query through the document listener.
		if(executeBtn != null) executeBtn.setEnabled(!showWarning);
		if(queryArea != null) {
			if(showWarning) queryArea.setText(BundleUtil.get().getString("Designer.Panels.QueryBrowser.NoDefaultSourceError"));
			else queryArea.setText("");
		}
		if(showWarning) log.info(BundleUtil.get().getString("Designer.Panels.QueryBrowser.NoDefaultSourceError"));
	}
	
	// ################################## ITEMLISTENER METHODS ###################################
	// ###########################################################################################


	/**
	 * itemStateChanged - handles item events
	 * @param e The triggering event
	 */
	public void itemStateChanged(ItemEvent e)
	{
		Object source = e.getItemSelectable();

		// The limit checkbox enables or disables the field on both check and uncheck. Every other
		// source, here the datasource combo, is handled only when an item becomes SELECTED.
		if(source == queryLmtCheckbox)
		{
			queryLmtField.setEnabled(queryLmtCheckbox.isSelected());
		}
		else if(e.getStateChange() == ItemEvent.SELECTED)
		{
			String dsn = getSelectedDSN();
			// With a blank selection but an existing default, this branch still runs, so the tree
			// receives the blank name.
			if(StringUtils.isBlank(dsn) && !defaultDatasourceExists()) 
			{
				displayDSWarning();
			}
			else
			{
				executeBtn.setEnabled(true);
				tables.setDatasource(dsn);
				// A datasource change resets the result tabs and clears the history.
				createDefaultTabs();
			}
		}
	}
	// ################################## CHANGELISTENER METHODS ###################################
	// ###############################################################################################

	/**
	 * stateChanged - a change of state on the result tab pane occurred
	 * @param e The ChangeEvent that occured
	 */
	public void stateChanged(ChangeEvent e)
	{
		if(getSelectedIndex() != -1)
		{
			// setText fires the document listeners, which write the same text back to this tab and
			// stop its refresh. Switching to a refreshing tab therefore stops that tab's refresh.
			queryArea.setText(getSelectedTab().getLastQuery());
		}
	}
	
	// ################################## DOCUMENTLISTENER METHODS #################################
	// #############################################################################################
	
	public void changedUpdate(DocumentEvent e) 
	{
		ResultTable selectedTab = getSelectedTab();
		// Keeps the selected tab's last query equal to the editor text on each change, so
		// switching tabs or deleting a tab can restore it.
		if(selectedTab != null) selectedTab.setLastQuery(queryArea.getText());
	}
	public void insertUpdate(DocumentEvent e) 
	{
		ResultTable selectedTab = getSelectedTab();
		if(selectedTab != null) selectedTab.setLastQuery(queryArea.getText());
	}
	public void removeUpdate(DocumentEvent e) 
	{
		ResultTable selectedTab = getSelectedTab();
		if(selectedTab != null) selectedTab.setLastQuery(queryArea.getText());
	}
	
	
	// ################################## ACTIONLISTENER METHODS #################################
	// ###########################################################################################
	
	/**
	 * actionPerformed - handles action events (such as button press)
	 * @param e The triggering event
	 */
	public void actionPerformed(ActionEvent e) 
	{
		// Only the Execute button sets the command "execute"; the keyboard shortcuts call runQuery
		// through their own action.
		if(e.getActionCommand() == "execute") runQuery();
	}
}
