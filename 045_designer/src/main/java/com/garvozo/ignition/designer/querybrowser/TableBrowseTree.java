/*
 * A Swing panel that shows one datasource's tables and their columns as a tree filled in on
 * demand, and turns double-clicks into SELECT queries for the owning query browser. The root is a
 * DSNTreeNode built by createRootNode from the gateway's datasource list. It fetches table names
 * on a background thread and shows a MetaNode placeholder until they arrive, while each TableNode
 * fetches its columns on first access on the calling thread. Nodes move through a mode (new, then
 * loading, loaded or error) that their TreeNode accessors consult, and DSNTreeNode state is
 * guarded by the static checkTableLock. The tree stays empty until refreshTreeModel runs,
 * directly, through setDatasource or through the Refresh popup item, and each refresh discards
 * every loaded node.
 */
package com.garvozo.ignition.designer.querybrowser;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.tree.PanelBasedTreeCellRenderer;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.datasource.DatabaseVendor;
import com.garvozo.ignition.designer.gateway.DTGatewayInterface;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.gui.SearchUtility;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Tree control that provides a browsable tree interface for database tables and columns.
 */
public class TableBrowseTree extends JPanel implements MouseListener {
    /**
     * Name of the datasource whose tables are shown; when null or empty the root gets an empty
     * name and the generic vendor, and column double-clicks fall back to the browser's default
     * datasource name for quote lookups.
     */
    protected String datasource;
    /**
     * Owning query browser; double-clicks write queries into it, and its default datasource name
     * is used when datasource is empty.
     */
    protected QueryBrowser browser;
    protected JTree tree;
    protected DefaultTreeModel treeModel;
    /**
     * Current root, replaced wholesale on each refresh; it is null before the first refresh and
     * whenever the named datasource is not found or the lookup throws.
     */
    protected DSNTreeNode rootNode;
    /**
     * Context menu holding the single Refresh action, shown on a popup trigger anywhere over the
     * tree.
     */
    protected JPopupMenu refreshPopup;
    protected static Logger log = Logger.getLogger(TableBrowseTree.class);
    /**
     * Static, so this one lock serializes table-loading state changes for every DSNTreeNode of
     * every TableBrowseTree, not only this one.
     */
    protected static final Object checkTableLock = new Object();

    /**
     * Builds the UI only; no data is fetched until refreshTreeModel is called, directly or via
     * setDatasource or the Refresh menu.
     */
    public TableBrowseTree(QueryBrowser browser, String datasource) {
        this.browser = browser;
        this.datasource = datasource;
        initComponents();
    }

    protected void initComponents() {
        // rootNode is still null here, so the model starts with no root and the tree shows nothing
        // until refreshTreeModel sets one.
        treeModel = new DefaultTreeModel(rootNode);
        tree = new JTree(treeModel);
        tree.setEditable(false);
        // The datasource root is hidden and root handles are shown, so table nodes appear as the
        // top-level expandable rows.
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        tree.setCellRenderer(new TreeRenderer());
        // The panel itself listens for clicks; mouseClicked handles double-clicks, and its other
        // listener methods are empty.
        tree.addMouseListener(this);

        refreshPopup = new JPopupMenu();

        AbstractAction refresh = new AbstractAction("Refresh", VectorIcons.get("refresh")) {
            public void actionPerformed(ActionEvent e) {
                refreshTreeModel();
            }
        };
        refreshPopup.add(refresh);
        // The popup trigger is checked on both press and release because platforms report it on
        // different events; the flag carries a trigger seen on press over to release, where the
        // menu is shown.
        tree.addMouseListener(new MouseAdapter() {
            boolean popup = false;

            public void mousePressed(MouseEvent e) {
                popup = e.isPopupTrigger();
            }

            public void mouseReleased(MouseEvent e) {
                popup |= e.isPopupTrigger();
                if (popup) {
                    refreshPopup.show(tree, e.getX(), e.getY());
                }
            }
        });

        JPanel treePanel = new JPanel(new BorderLayout());
        JScrollPane scrollPane = new JScrollPane(tree);
        scrollPane.setBorder(QueryBrowser.EMPTY_BORDER);
        scrollPane.setViewportBorder(QueryBrowser.EMPTY_BORDER);
        treePanel.add(scrollPane, BorderLayout.CENTER);
        SearchUtility.install(tree, treePanel, false);

        this.setLayout(new BorderLayout());
        this.add(treePanel, BorderLayout.CENTER);


        this.setBorder(BorderFactory.createEtchedBorder());
        // Width is fixed at 175 for both preferred and minimum size; a height of 0 leaves the
        // height to the enclosing layout.
        this.setPreferredSize(new Dimension(175, 0));
        this.setMinimumSize(new Dimension(175, 0));
    }

    /**
     * Builds a fresh root and installs it, so the tree drops all old nodes; tables and columns are
     * fetched again on the next expansion, and nodes left in error mode get a new try.
     */
    public void refreshTreeModel() {
        rootNode = createRootNode();
        treeModel.setRoot(rootNode);
    }

    /**
     * Returns the root for the current datasource name, or null when the name matches none of the
     * gateway's datasources or the gateway call throws, after an error dialog in the latter case.
     * Matching is by exact, case-sensitive name, and the first match in the map's value order
     * wins.
     */
    protected DSNTreeNode createRootNode() {
        DSNTreeNode root;

        // A null or empty name skips the gateway datasource list and makes a root with an empty
        // name and the generic vendor; its tables are later requested under that same empty name.
        if (datasource == null || datasource.equals("")) {
            root = new DSNTreeNode(new DTGatewayInterface.DatasourceInfo("", DatabaseVendor.GENERIC, -1), treeModel);
        } else {
            root = null;
            try {
                Map<String, DTGatewayInterface.DatasourceInfo> dsns = DTGatewayInterface.getInstance().getDatasources(this);

                Iterator<DTGatewayInterface.DatasourceInfo> iter = dsns.values().iterator();
                while (iter.hasNext()) {
                    DTGatewayInterface.DatasourceInfo dsnInfo = iter.next();

                    if (dsnInfo.getName().equals(datasource)) {
                        root = new DSNTreeNode(dsnInfo, treeModel);
                        break;
                    }
                }
            } catch (GatewayException ex) {
                ErrorUtil.showError(ex);
                root = null;
            }
        }

        return root;
    }

    public String getDatasource() {
        return datasource;
    }

    /**
     * Changing the datasource rebuilds the tree at once, which calls the gateway on the calling
     * thread to resolve the name.
     */
    public void setDatasource(String datasource) {
        this.datasource = datasource;
        refreshTreeModel();
    }

    /**
     * Handles double-click events by putting a query for the selected table or column into the browser.
     */
    public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) {
            // Acts on the current selection rather than the clicked point; the first click of the
            // pair has normally selected the row already, and a null path means nothing is
            // selected.
            TreePath selPath = tree.getSelectionPath();
            Object comp = (selPath == null ? null : selPath.getLastPathComponent());
            if (comp == null) {
                return;
            } else if (comp instanceof TableNode) {
                String datasourceName = datasource;
                if (StringUtils.isEmpty(datasourceName)) {
                    datasourceName = browser.defaultDatasourceName;
                }

                // A table node's toString is its plain table name, so a table named orders yields
                // SELECT * FROM orders, with no quoting.
                browser.setQuery("SELECT * FROM " + ((TableNode) comp).toString());
            } else if (comp instanceof ColumnNode) {
                // Quote strings start empty so the query can still be built if a lookup throws.
                String colQuoteChar = "";
                String tableQuoteChar = "";
                String datasourceName = datasource;

                if (StringUtils.isEmpty(datasourceName)) {
                    datasourceName = browser.defaultDatasourceName;
                }

                // Both quote strings come from the gateway for this tree's datasource, or for the
                // browser's default name when this tree has none.
                try {
                    colQuoteChar = (String)
                            GatewayConnectionManager.getInstance().getGatewayInterface().invoke("DatasourceMeta.getColumnQuoteChar", new Serializable[]{datasourceName});
                    tableQuoteChar = (String)
                            GatewayConnectionManager.getInstance().getGatewayInterface().invoke("DatasourceMeta.getTableQuoteChar", new Serializable[]{datasourceName});
                } catch (GatewayException e1) {
                    return;
                } finally {
                    // The finally block runs even after the return in the catch, so a query is set
                    // even when a lookup fails. For column id in table users, with a double quote
                    // as both quote strings, the result is SELECT "id" FROM "users"; the table
                    // name comes from the parent node's toString.
                    browser.setQuery("SELECT " + colQuoteChar + ((ColumnNode) comp).getColumnName() + colQuoteChar + " FROM " +
                            tableQuoteChar + ((ColumnNode) comp).getParent().toString() + tableQuoteChar);
                }
            }
        }
    }

    public void mouseEntered(MouseEvent e) {/*N/A*/}

    public void mouseExited(MouseEvent e) {/*N/A*/}

    public void mousePressed(MouseEvent e) {/*N/A*/}

    public void mouseReleased(MouseEvent e) {/*N/A*/}

    // ****************************************************************
    //
    // Inner Classes
    //
    // ****************************************************************

    /**
     * The root TreeNode.  This also represents a top-level datasource.
     */
    class DSNTreeNode implements TreeNode {
        /**
         * Load states: NEW until a child accessor first runs, LOADING while the background fetch
         * is out, then LOADED or ERROR. Nothing leads back to NEW, so a failed load is retried
         * only by a refresh that builds a new root.
         */
        private static final int MODE_NEW = 0;
        private static final int MODE_LOADING = 1;
        private static final int MODE_LOADED = 2;
        private static final int MODE_ERROR = 3;
        /**
         * Holds the single placeholder child, a loading or error message, returned while mode is
         * not LOADED; this is why counts report 1 and every index maps to element 0.
         */
        private List<TreeNode> metaNodeList;
        private DTGatewayInterface.DatasourceInfo dsnInfo;
        /**
         * Null until the background fetch succeeds, and read only once mode is LOADED.
         */
        private List<TableNode> tables;
        /**
         * Model to notify when the table list arrives; this field shadows the enclosing panel's
         * treeModel of the same name.
         */
        private DefaultTreeModel treeModel;
        private int mode = MODE_NEW;

        public DSNTreeNode(DTGatewayInterface.DatasourceInfo info, DefaultTreeModel treeModel) {
            this.dsnInfo = info;
            this.treeModel = treeModel;
            metaNodeList = new ArrayList<TreeNode>(1);
        }

        /**
         * Starts the table fetch once, on the first child accessor call, and returns at once so
         * the tree is not blocked. The thread is started before the placeholder and LOADING mode
         * are set, but both happen while holding checkTableLock, which setTables also takes, so
         * LOADING can never overwrite the fetched result.
         */
        private void checkTables() {
            synchronized (checkTableLock) {
                if (mode == MODE_NEW) {
                    Runnable r = new Runnable() {
                        public void run() {
                            if (tables == null) {
                                try {
                                    // Runs on the new thread; a GatewayException becomes an error
                                    // dialog and a null list, which setTables turns into the error
                                    // placeholder.
                                    String[] tnames = DTGatewayInterface.getInstance().getTableList(null, dsnInfo.getName());
                                    setTables(tnames);
                                } catch (GatewayException ex) {
                                    ErrorUtil.showError(ex);
                                    setTables(null);
                                }
                            }
                        }
                    };
                    (new Thread(r)).start();
                    metaNodeList.add(new MetaNode(this, MetaNode.Type.LOADING, "Loading..."));
                    mode = MODE_LOADING;
                }
            }
        }

        /**
         * Installs the fetched names, one TableNode each in gateway order, or the error
         * placeholder when given null. In the loaded case the loading placeholder stays in
         * metaNodeList but is no longer returned. The model event is posted with invokeLater,
         * outside the lock, so the tree re-reads this node's children on the Swing event thread.
         */
        private void setTables(String[] tnames) {
            synchronized (checkTableLock) {
                if (tnames == null) {
                    metaNodeList.clear();
                    metaNodeList.add(new MetaNode(this, MetaNode.Type.ERROR, "Unable to list tables"));
                    mode = MODE_ERROR;
                } else {
                    tables = new ArrayList<TableNode>(tnames.length);
                    for (int i = 0; i < tnames.length; i++) {
                        tables.add(new TableNode(this, tnames[i], treeModel));
                    }
                    mode = MODE_LOADED;
                }
            }
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    treeModel.nodeStructureChanged(DSNTreeNode.this);
                }
            });
        }

        /**
         * True only between the start of the fetch and the arrival of its result or error.
         */
        public boolean isLoading() {
            synchronized (checkTableLock) {
                return (mode == MODE_LOADING);
            }
        }

        public String toString() {
            return dsnInfo.getName();
        }

        /**
         * Each child accessor first calls checkTables, so merely asking for children starts the
         * load; until it finishes the count is 1, for the placeholder.
         */
        public int getChildCount() {
            checkTables();

            if (mode != MODE_LOADED) {
                return 1;
            }
            return tables.size();
        }

        public boolean getAllowsChildren() {
            return true;
        }

        public boolean isLeaf() {
            return false;
        }

        public Enumeration children() {
            checkTables();

            if (mode != MODE_LOADED) {
                return Collections.enumeration(metaNodeList);
            }
            return Collections.enumeration(tables);
        }

        /**
         * Returns null because this node is only ever used as the model's root.
         */
        public TreeNode getParent() {
            return null;
        }

        public TreeNode getChildAt(int childIndex) {
            checkTables();

            if (mode != MODE_LOADED) {
                return metaNodeList.get(0);
            }
            return tables.get(childIndex);
        }

        /**
         * While not loaded, the only child is the placeholder at index 0, so 0 is returned for any
         * node; once loaded, indexOf gives -1 for a node not in the list.
         */
        public int getIndex(TreeNode node) {
            checkTables();

            if (mode != MODE_LOADED) {
                return 0;
            }
            return tables.indexOf(node);
        }

        public String getDsn() {
            return dsnInfo.getName();
        }

        public DatabaseVendor getType() {
            return dsnInfo.getType();
        }
    }


    /**
     * A TreeNode that represents a table in a database.
     */
    static class TableNode implements TreeNode {
        /**
         * Same mode values as DSNTreeNode but with no loading state, since columns are fetched
         * synchronously.
         */
        private static final int MODE_NEW = 0;
        private static final int MODE_LOADED = 2;
        private static final int MODE_ERROR = 3;
        private DSNTreeNode parent;
        String tableName;
        DefaultTreeModel treeModel;
        private int mode = MODE_NEW;
        private List<TreeNode> metaNodeList;
        private List<ColumnNode> columns;

        public TableNode(DSNTreeNode parent, String tableName, DefaultTreeModel treeModel) {
            this.parent = parent;
            this.tableName = tableName;
            this.treeModel = treeModel;
        }

        /**
         * Fetches the column list on the first child access, on whichever thread asks, usually the
         * Swing event thread during expansion, so the tree waits for the gateway call to finish.
         */
        private void checkColumns() {
            if (mode == MODE_NEW) {
                try {
                    Dataset ds = DTGatewayInterface.getInstance().getColumnList(null,
                            parent.getDsn(), tableName);
                    columns = new ArrayList<ColumnNode>(ds.getRowCount());
                    for (int i = 0; i < ds.getRowCount(); i++) {
                        // Key flags are read by position: index 4 becomes the primary-key flag and
                        // index 5 the column's key flag; both are cast to Boolean and unboxed,
                        // while the other fields are read by column name.
                        boolean colIsPK = (Boolean) ds.getValueAt(i, 4);
                        boolean colIsIdx = (Boolean) ds.getValueAt(i, 5);
                        columns.add(new ColumnNode(this, ds.getValueAt(i, "column_name").toString(),
                                ds.getValueAt(i, "type_name").toString(),
                                (Integer) ds.getValueAt(i, "column_size"),
                                (Integer) ds.getValueAt(i, "data_type"),
                                colIsPK,
                                colIsIdx));
                    }
                    // Sorts primary-key columns first, then by name ignoring case, as
                    // ColumnNode.compareTo defines.
                    Collections.sort(columns);
                    mode = MODE_LOADED;
                } catch (GatewayException ex) {
                    log.warn("Error listing columns.", ex);
                    // ERROR is final for this node because checkColumns loads only in NEW mode; a
                    // refresh builds new TableNodes and so retries.
                    mode = MODE_ERROR;
                    metaNodeList = new ArrayList<TreeNode>(1);
                    metaNodeList.add(new MetaNode(this, MetaNode.Type.ERROR, "Error listing columns"));
                }
            }
        }

        public int getChildCount() {
            checkColumns();
            if (mode != MODE_LOADED) {
                return 1;
            }
            return columns.size();
        }

        public boolean getAllowsChildren() {
            return true;
        }

        public boolean isLeaf() {
            return false;
        }

        public Enumeration children() {
            checkColumns();
            if (mode != MODE_LOADED) {
                return Collections.enumeration(metaNodeList);
            }
            return Collections.enumeration(columns);
        }

        public TreeNode getParent() {
            return parent;
        }

        public TreeNode getChildAt(int childIndex) {
            checkColumns();
            if (mode != MODE_LOADED) {
                return metaNodeList.get(0);
            }
            return columns.get(childIndex);
        }

        public int getIndex(TreeNode node) {
            checkColumns();
            if (mode != MODE_LOADED) {
                return 0;
            }
            return columns.indexOf(node);
        }

        /**
         * Looks up each requested name with an exact, case-sensitive match against columnName,
         * keeping request order and the first match; names with no column are dropped. Requesting
         * id and ID on a table holding only id returns one node.
         */
        public TreeNode[] getColumnNodes(String[] columnNames) {
            checkColumns();

            List<TreeNode> cols = new ArrayList<TreeNode>(columnNames.length);
            for (String name : columnNames) {
                for (ColumnNode colNode : columns) {
                    if (colNode.columnName.equals(name)) {
                        cols.add(colNode);
                        break;
                    }
                }
            }
            return cols.toArray(new TreeNode[cols.size()]);
        }

        /**
         * Returns the names of columns whose key flag is set, in sorted column order, or null when
         * columns could not be loaded; an empty array means loaded but with no key columns.
         */
        public String[] getKeyColumns() {
            checkColumns();

            if (mode == MODE_LOADED) {
                List<String> keys = new ArrayList<String>();
                for (ColumnNode colNode : columns) {
                    if (colNode.isKey()) {
                        keys.add(colNode.columnName);
                    }
                }

                return keys.toArray(new String[keys.size()]);
            } else {
                return null;
            }
        }

        public String toString() {
            return tableName;
        }
    }

    /**
     * A node type that represents a single column.
     */
    public static class ColumnNode implements TreeNode, Comparable<ColumnNode> {
        /**
         * When built by checkColumns this is the owning TableNode, whose toString supplies the
         * table name in double-click queries.
         */
        private TreeNode parent;
        String columnName, dbType;
        int dbTypeCode;
        Integer dbSize;
        /**
         * pk drives sort order, bold label text and the key icon; key comes from the index flag
         * and is what getKeyColumns reports and setKey changes.
         */
        boolean pk, key;

        enum Sort {
            ASC, DESC, NONE
        }

        /**
         * Size comes before type code in the argument order, matching the call in checkColumns.
         */
        ColumnNode(TreeNode parent, String columnName, String dbType, Integer dbSize, int dbTypeCode, boolean pk, boolean key) {
            this.parent = parent;
            this.columnName = columnName;
            this.dbType = dbType;
            this.dbSize = dbSize;
            this.dbTypeCode = dbTypeCode;
            this.pk = pk;
            this.key = key;
        }

        public int getChildCount() {
            return 0;
        }

        public boolean getAllowsChildren() {
            return false;
        }

        public boolean isLeaf() {
            return true;
        }

        public Enumeration children() {
            return null;
        }

        public TreeNode getParent() {
            return parent;
        }

        public TreeNode getChildAt(int childIndex) {
            return null;
        }

        /**
         * A leaf has no children, so 0 is returned for any node.
         */
        public int getIndex(TreeNode node) {
            return 0;
        }

        /**
         * Builds the HTML label: name in blue and bold for a primary key, then the type in green
         * italics. A primary-key column id of type int gives <HTML><font
         * color=blue><B>id</b></font><i>&nbsp;<font color=green>(int)</font></i>. Queries use
         * getColumnName, not this markup.
         */
        public String toString() {
            return "<HTML><font color=blue>" + (pk ? "<B>" : "")
                    + columnName + (pk ? "</b>" : "") + "</font><i>&nbsp;"
                    + "<font color=green>(" + dbType + ")</font></i>";
        }

        public boolean isKey() {
            return key;
        }

        public void setKey(boolean key) {
            this.key = key;
        }

        /**
         * Primary-key columns sort before all others; within the same group, names compare
         * ignoring case. So a primary-key zip precedes a plain Age, and a plain Age precedes a
         * plain bar.
         */
        public int compareTo(ColumnNode that) {
            if (this.pk == that.pk) {
                return this.columnName.compareToIgnoreCase(that.columnName);
            } else if (this.pk && !that.pk) {
                return -1;
            } else {
                return 1;
            }
        }

        public String getColumnName() {
            return columnName;
        }

        public Integer getDbSize() {
            return dbSize;
        }

        public String getDbType() {
            return dbType;
        }

        public int getDbTypeCode() {
            return dbTypeCode;
        }

        public boolean isPrimaryKey() {
            return pk;
        }
    }

    /**
     * An ugly UI-specific node class.
     */
    private static class MetaNode implements TreeNode {
        /**
         * Node whose children this placeholder stands in for while they load or after loading
         * fails.
         */
        TreeNode parent;

        enum Type {
            LOADING, ERROR
        }

        /**
         * Selects the renderer's icon: a clock for LOADING, the error status icon for ERROR.
         */
        Type type;
        String message;

        public MetaNode(TreeNode parent, Type type, String message) {
            this.parent = parent;
            this.type = type;
            this.message = message;
        }

        public int getChildCount() {
            return 0;
        }

        public boolean getAllowsChildren() {
            return false;
        }

        public boolean isLeaf() {
            return true;
        }

        public Enumeration children() {
            return null;
        }

        public TreeNode getParent() {
            return parent;
        }

        public TreeNode getChildAt(int childIndex) {
            return null;
        }

        public int getIndex(TreeNode node) {
            return 0;
        }

        public Type getType() {
            return type;
        }

        @Override
        public String toString() {
            return message;
        }
    }

    /**
     * Custom renderer for rendering nodes in the main tree. TreeNode objects that
     * get passed here are MetaNode, DSNTreeNode, TableNode, or ColumnNode.
     */
    public static class TreeRenderer extends PanelBasedTreeCellRenderer {

        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                                                      boolean leaf, int row, boolean hasFocus) {
            // The superclass call runs first so its default setup is in place before text and
            // icons are overridden for each node kind.
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

            if (value instanceof MetaNode) {
                MetaNode metaNode = (MetaNode) value;
                // Placeholder messages are shown in italics via HTML.
                setText("<HTML><I>" + metaNode.toString() + "</I>");

                switch (metaNode.getType()) {
                    case LOADING:
                        setIcon(IconUtil.getIcon("clock", IconUtil.S_16));
                        break;

                    case ERROR:
                        setIcon(IgnitionLookAndFeel.StatusIcons.ErrorIcon);
                        break;
                }
            } else if (value instanceof DSNTreeNode) {
                setIcon(VectorIcons.get("database"));
            } else if (value instanceof TableNode) {
                setIcon(VectorIcons.get("table"));
            } else if (value instanceof ColumnNode) {
                // Columns show no leading icon, and a primary key gets the key icon added.
                setIcon(null);
                ColumnNode node = (ColumnNode) value;
                if (node.isPrimaryKey()) {
                    addIcon(VectorIcons.get("key"));
                }
            }
            return this;
        }
    }
}
