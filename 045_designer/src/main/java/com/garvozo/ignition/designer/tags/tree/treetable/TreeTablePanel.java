/*
 * A Swing panel that sets a JTree beside a JTable whose rows mirror the tree's visible rows,
 * showing value, data type and traits columns for each node. RowModel maps table row r to tree row
 * r and rebuilds whenever the tree expands, collapses or changes structure. On each rebuild it
 * subscribes one change listener per visible tag's value path, so an updated value repaints only
 * the rows showing that tag. TabularizedLayoutManager places a header label, a drag resizer, the
 * tree scroller and the table scroller side by side. Both inner scroll panes have vertical
 * scrollbars disabled, and wheel events are handed to the enclosing JScrollPane.
 */
package com.garvozo.ignition.designer.tags.tree.treetable;

import com.google.common.collect.Lists;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.client.tags.tree.node.FolderNode;
import com.garvozo.ignition.client.tags.tree.node.TagProviderNode;
import com.garvozo.ignition.client.tags.tree.node.TagTreeNode;
import com.garvozo.ignition.client.tags.tree.node.ValueNode;
import com.garvozo.ignition.client.tags.tree.node.values.ArrayValueTreeNode;
import com.garvozo.ignition.client.util.gui.CommonMouseAdapter;
import com.garvozo.ignition.client.util.gui.table.NoListSelectionModel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagConstants;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath;
import com.garvozo.ignition.common.util.Futures;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.tags.util.TagUtilities;
import com.garvozo.ignition.designer.util.NumberCellEditor;
import com.jidesoft.swing.JideSplitButton;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.DefaultFocusTraversalPolicy;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.tree.TreePath;

public class TreeTablePanel extends JPanel implements Scrollable, MouseWheelListener {

    protected JTree tree;
    JScrollPane treeScroller;
    protected TagEditorTable table;
    protected RowModel tableModel;
    JScrollPane jsp;
    protected HeaderRenderer treeLabel;
    /**
     * Lays out the four child components by field reference. It also supplies the fixed column
     * width used by getPreferredScrollableViewportSize.
     */
    TabularizedLayoutManager layout;
    /**
     * setEditable swaps between these two models: the no-op model blocks row selection, and the
     * default model allows a single row.
     */
    NoListSelectionModel nullSelectionModel;
    ListSelectionModel selectableModel;
    boolean editable = true;

    protected DesignerContext context;

    JLabel treeResizer;
    /**
     * Accumulated horizontal drag offset in pixels from the resizer. It is added to the tree's
     * preferred width at layout time and may go negative; layoutContainer clamps the resulting
     * width to at least 5.
     */
    protected int treeResizeDelta = 0;

    public TreeTablePanel(DesignerContext context, JTree tree) {
        // Starts with no layout manager; TabularizedLayoutManager is installed only after all four
        // children have been added.
        super(null);

        setOpaque(true);
        setBackground(Color.WHITE);

        this.context = context;

        this.tree = tree;

        nullSelectionModel = new NoListSelectionModel();
        selectableModel = new DefaultListSelectionModel();
        selectableModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // The tree must already be assigned, because the RowModel constructor registers listeners
        // on it. The model must exist before createTable, which receives it.
        tableModel = new RowModel();
        table = createTable(tableModel);


        // Matching row heights keep table row r level with tree row r, since the row model maps
        // indices one to one.
        table.setRowHeight(tree.getRowHeight());
        table.setShowHorizontalLines(false);
        table.setSelectionModel(selectableModel);
        table.setDragEnabled(false);

        // Neither scrollbar is shown on the table, so it never scrolls independently of the tree.
        // Vertical movement is left to an enclosing scroll pane.
        jsp = new JScrollPane(table, ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        jsp.setBorder(new EmptyBorder(0, 0, 0, 0));
        jsp.addMouseWheelListener(this);

        table.getTableHeader().setDefaultRenderer(new HeaderRenderer());
        table.setBorder(new MatteBorder(0, 1, 0, 0, UIManager.getColor("Table.gridColor")));
        table.getTableHeader().setBorder(new MatteBorder(0, 1, 0, 0, UIManager.getColor("Table.gridColor")));

        treeLabel = new HeaderRenderer();
        treeLabel.setFocusable(false);
        treeLabel.setText(BundleUtil.i18n("Objects.Tag"));

        treeResizer = new JLabel("");
        treeResizer.setOpaque(true);
        treeResizer.setBackground(UIManager.getColor("Panel.background"));
        treeResizer.setBorder(new MatteBorder(0, 0, 1, 1, UIManager.getColor("Table.gridColor")));
        treeResizer.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));

        // Each drag event adds the x distance between the reported start and end points to
        // treeResizeDelta. For example, start.x 40 and end.x 52 add 12, and the tree column widens
        // by 12 px on the next layout.
        CommonMouseAdapter treeResizeListener = new CommonMouseAdapter() {
            @Override
            protected void onDrag(MouseEvent event, Point start, Point end, Rectangle rect, int modifiers) {
                int d = end.x - start.x;
                treeResizeDelta += d;
                revalidate();
                repaint();
            }
        };
        treeResizeListener.install(treeResizer);

        // Only horizontal scrolling is allowed inside the tree scroller, so wide tag names can
        // scroll while vertical position stays shared with the table.
        treeScroller = new JScrollPane(tree, ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        treeScroller.setBorder(new EmptyBorder(0, 0, 0, 0));
        treeScroller.addMouseWheelListener(this);

        add(treeLabel);
        add(treeResizer);
        add(treeScroller);
        add(jsp);

        layout = new TabularizedLayoutManager();

        setLayout(layout);

        // Focus entering the panel lands on the tree rather than on the table or header
        // components.
        setFocusTraversalPolicy(new DefaultFocusTraversalPolicy() {
            @Override
            public Component getDefaultComponent(Container aContainer) {
                return TreeTablePanel.this.tree;
            }
        });
        setFocusTraversalPolicyProvider(true);
    }

    /**
     * Check-box menu item bound to one model column of the table. It starts checked when that
     * column is visible, and toggling it hides or shows the column.
     */
    private static class ColumnSelector extends JCheckBoxMenuItem implements ItemListener {

        TagEditorTable table;
        int modelIdx;

        ColumnSelector(TagEditorTable table, int col) {
            super(table.getModel().getColumnName(col), !table.isColumnHidden(col));
            this.table = table;
            this.modelIdx = col;
            addItemListener(this);
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            table.setColumnHidden(modelIdx, e.getStateChange() != ItemEvent.SELECTED);
        }
    }

    /**
     * Factory hook for subclasses. It runs from the panel constructor, so an override cannot rely
     * on the subclass's own fields being initialised yet.
     */
    protected TagEditorTable createTable(RowModel tableModel) {
        return new TagEditorTable(tableModel);
    }

    /**
     * Builds one ColumnSelector per model column. Each item's checked state reflects the hidden
     * set at the moment the menu is built.
     */
    public JideSplitButton createColumnVisibilityMenu() {
        JideSplitButton btn = new JideSplitButton(VectorIcons.get("column-selection"));
        btn.setAlwaysDropdown(true);
        btn.setToolTipText(BundleUtil.get().getStringLenient("TreeTable.ColumnSelector.Tooltip"));
        btn.setFocusable(false);
        btn.setHorizontalAlignment(SwingConstants.LEFT);
        btn.setMargin(new Insets(3, 3, 3, 0));

        for (int c = 0; c < tableModel.getColumnCount(); c++) {
            btn.add(new ColumnSelector(table, c));
        }

        return btn;
    }

    /**
     * JTable that can hide model columns and picks a cell editor from the tag's data type. Every
     * cell value is the tree node for that row.
     */
    protected class TagEditorTable extends JTable {

        /**
         * Model indices of hidden columns. The renderers map is keyed by model index: 0 value, 1
         * data type, 2 traits.
         */
        Set<Integer> hiddenColumns = new HashSet<>();
        protected Map<Integer, TableCellRenderer> renderers = new HashMap<>();

        public TagEditorTable(TableModel dm) {
            super(dm);
            ((JTextField) ((DefaultCellEditor) getDefaultEditor(String.class)).getComponent())
                    .setHorizontalAlignment(SwingConstants.RIGHT);
            NumberCellEditor e = new NumberCellEditor();
            e.setShowBorder(true);
            setDefaultEditor(Number.class, e);
            renderers.put(0, new ValueRenderer(context));
            renderers.put(1, new DataTypeRenderer());
            renderers.put(2, new BadgeRenderer(context));


            // JTable's constructor already called createDefaultColumnsFromModel before these field
            // initialisers ran, which is why that override checks hiddenColumns for null. Calling
            // it again here rebuilds the columns with the renderers attached.
            createDefaultColumnsFromModel();
            getTableHeader().setReorderingAllowed(false);
        }

        public boolean isColumnHidden(int modelIndex) {
            return hiddenColumns.contains(modelIndex);
        }

        public void setColumnHidden(int modelIndex, boolean hidden) {
            if (hidden) {
                hiddenColumns.add(modelIndex);
            } else {
                hiddenColumns.remove(modelIndex);
            }

            createDefaultColumnsFromModel();
        }

        @Override
        public void createDefaultColumnsFromModel() {
            if (hiddenColumns == null) {
                super.createDefaultColumnsFromModel();
            } else {
                TableModel m = getModel();
                if (m != null) {
                    TableColumnModel cm = getColumnModel();
                    while (cm.getColumnCount() > 0) {
                        cm.removeColumn(cm.getColumn(0));
                    }

                    for (int i = 0; i < m.getColumnCount(); i++) {
                        if (!hiddenColumns.contains(i)) {
                            TableColumn newColumn = new TableColumn(i);
                            newColumn.setCellRenderer(renderers.get(i));
                            addColumn(newColumn);
                        }
                    }
                }
            }
        }

        @Override
        public Component prepareEditor(TableCellEditor editor, int row, int column) {
            // Converts the view column to a model index, so hidden columns do not shift which cell
            // is read.
            int col = getColumnModel().getColumn(column).getModelIndex();
            BrowseTreeNode node = (BrowseTreeNode) getModel().getValueAt(row, col);
            Object value;
            // A value node is unwrapped to the raw value inside its QualifiedValue, so the editor
            // sees a number, string or similar. A null QualifiedValue gives null. Any other node
            // is passed through unchanged.
            if (node instanceof ValueNode) {
                QualifiedValue qVal = ((ValueNode) node).getValue();
                if (qVal != null) {
                    value = qVal.getValue();
                } else {
                    value = null;
                }
            } else {
                value = node;
            }

            boolean isSelected = isCellSelected(row, column);
            return editor.getTableCellEditorComponent(this, value, isSelected, row, column);
        }

        @Override
        public TableCellEditor getCellEditor(int row, int column) {
            int col = getColumnModel().getColumn(column).getModelIndex();
            BrowseTreeNode node = (BrowseTreeNode) getModel().getValueAt(row, col);

            if (node.isMetaNode()) {
                throw new IllegalArgumentException("Cannot edit this node.");
            }

            // Allow value array nodes to pass through since we can edit those
            if (node instanceof ArrayValueTreeNode) {
                // An array element's grandparent is treated as the owning tag, and its data type
                // chooses the editor. Its component type gives the element type, e.g. Int4
                // elements get the Integer editor.
                BrowseTreeNode parent = node.getParent().getParent();
                if (parent.isMetaNode()) {
                    throw new IllegalArgumentException("Cannot edit this parent node.");
                } else {
                    node = parent;
                }
            }

            if (node instanceof TagTreeNode) {
                if (((TagTreeNode) node).getTagType() == TagObjectType.Folder) {
                    throw new IllegalArgumentException("Cannot edit folders.");
                }
                DataType type = ((TagTreeNode) node).getInfo().getDataType();
                if (type != null) {

                    // Int1, Int2 and Int4 all share the Integer editor. Int8 maps to Long, Float4
                    // to Float and Float8 to Double.
                    switch (type.getComponentDataType()) {
                        case Int1:
                        case Int4:
                        case Int2:
                            return this.getDefaultEditor(Integer.class);
                        case Int8:
                            return this.getDefaultEditor(Long.class);
                        case Float4:
                            return this.getDefaultEditor(Float.class);
                        case Float8:
                            return this.getDefaultEditor(Double.class);
                        case String:
                            return this.getDefaultEditor(String.class);
                        case Boolean:
                            return this.getDefaultEditor(Boolean.class);
                        case DateTime:
                            return this.getDefaultEditor(Date.class);
                        // No Unknown case.
                        default:
                            return null;
                    }
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Table model with no storage of its own. Rows are the tree's visible rows, and every column
     * of a row returns that row's tree node, leaving the renderers to pick what to show.
     */
    protected class RowModel extends AbstractTableModel implements TreeExpansionListener, TreeModelListener {

        boolean editable = true;
        /**
         * Only the length of this array is used, for the column count. Display names come from
         * getColumnProp and the resource bundle.
         */
        protected String[] columns = {"Value", "Datatype", "Traits"};


        public RowModel() {
            setOpaque(true);
            // Expansion, collapse and model events from the tree drive rebuildRows, keeping row
            // indices in step with the tree.
            tree.addTreeExpansionListener(this);
            tree.getModel().addTreeModelListener(this);
        }

        public int getColumnCount() {
            return columns.length;
        }

        public Class<?> getColumnClass(int columnIndex) {
            return Object.class;
        }

        /**
         * Resolves the bundle key "Tag.Prop." plus the property name. It returns null for a column
         * index outside 0 to 2.
         */
        public String getColumnName(int column) {
            String prop = getColumnProp(column);
            String ret = null;

            if (prop != null) {
                ret = BundleUtil.get().getStringLenient("Tag.Prop." + prop);
            }

            return ret;
        }

        protected String getColumnProp(int column) {
            switch (column) {
                case 0:
                    return "Value";
                case 1:
                    return "DataType";
                case 2:
                    return "Traits";
                default:
                    return null;
            }
        }

        /**
         * Only model column 0 is editable, and only while the model is editable. The row must hold
         * a tag or array element node that is not a folder, not a provider, and not under a type
         * path.
         */
        public boolean isCellEditable(int row, int col) {
            BrowseTreeNode node = (BrowseTreeNode) getValueAt(row, col);
            if (node != null && isEditable() && col == 0) {
                return (node instanceof TagTreeNode || node instanceof ArrayValueTreeNode) && !(node instanceof FolderNode )
                        && !(node instanceof TagProviderNode) && !TagConstants.isTypePath(node.getTagPath());
            } else {
                return false;
            }

        }

        /**
         * Writes go straight to the tag through TagUtilities, and nothing is stored in the model.
         * The displayed value updates when the subscribed value change arrives.
         */
        public void setValueAt(Object aValue, int row, int col) {
            if (col == 0) {
                BrowseTreeNode node = (BrowseTreeNode) getValueAt(row, col);
                if (node != null) {

                    if (node instanceof TagTreeNode) {
                        TagUtilities.modifyTag(context, (TagTreeNode) node, aValue);
                    } else if (node instanceof ArrayValueTreeNode) {
                        TagUtilities.writeTagArrayValue(context, (ArrayValueTreeNode) node, aValue);
                    }
                }
            }
        }

        public int getRowCount() {
            return tree.getRowCount();
        }

        @Nullable
        public Object getValueAt(int rowIndex, int columnIndex) {
            // A row index beyond the tree's visible rows yields a null path, and so a null cell.
            TreePath pathForRow = tree.getPathForRow(rowIndex);
            if (pathForRow == null) {
                return null;
            } else {
                return pathForRow.getLastPathComponent();
            }
        }

        /**
         * Maps each subscribed Browse_Value path to the single listener shared by every row
         * currently showing that path.
         */
        Map<TagPath, TagPathRowListener> listeningPaths = new HashMap<>();

        /*
         * Use one tag/row listener to fire update events for all matching rows.
         */
        protected void rebuildRows() {
            // Any open editor is cancelled because its row index may no longer point at the same
            // node after the rebuild.
            TableCellEditor editor = table.getCellEditor();
            if (editor != null) {
                editor.cancelCellEditing();
            }

            fireTableDataChanged();

            // Clear rows from active listeners.
            for (TagPathRowListener listener : listeningPaths.values()) {
                listener.rows.clear();
            }

            List<TagPath> modifiedPaths = Lists.newArrayList();
            List<TagChangeListener> modifiedListeners = Lists.newArrayList();

            int count = tree.getRowCount();
            // Rows are collected per value path. If tag A appears at rows 2 and 5, one listener
            // holds [2, 5] and one subscription serves both.
            for (int r = 0; r < count; r++) {
                BrowseTreeNode node = (BrowseTreeNode) getValueAt(r, 0);
                if (node instanceof TagTreeNode && !(node instanceof FolderNode)) {
                    TagPath path = node.getTagPath();
                    if (path != null) {
                        // The subscription targets the tag's Browse_Value property rather than the
                        // bare tag path.
                        TagPath valuePath = new PropertyAlteredTagPath(path, RuntimeTagProps.Browse_Value);
                        TagPathRowListener listener = listeningPaths.get(valuePath);
                        if (listener == null) {
                            listener = new TagPathRowListener(valuePath);
                            modifiedPaths.add(valuePath);
                            modifiedListeners.add(listener);
                            listeningPaths.put(valuePath, listener);
                        }
                        listener.rows.add(r);
                    }
                }
            }

            if (!modifiedPaths.isEmpty()) {
                Futures.getSafe(context.getTagManager().subscribeAsync(modifiedPaths,
                        modifiedListeners));
            }

            // The same lists are reused for the unsubscribe batch: listeners left with no rows are
            // removed from the map and unsubscribed together.
            modifiedPaths.clear();
            modifiedListeners.clear();
            Iterator<TagPathRowListener> iter = listeningPaths.values().iterator();
            while (iter.hasNext()) {
                TagPathRowListener listener = iter.next();
                if (listener.rows.size() == 0) {
                    modifiedPaths.add(listener.path);
                    modifiedListeners.add(listener);
                    iter.remove();
                }
            }

            if (!modifiedPaths.isEmpty()) {
                Futures.getSafe(context.getTagManager().unsubscribeAsync(
                        modifiedPaths, modifiedListeners));
            }

            revalidate();
            repaint();
        }

        public void treeCollapsed(TreeExpansionEvent event) {
            rebuildRows();
        }

        public void treeExpanded(TreeExpansionEvent event) {
            rebuildRows();
        }

        /**
         * Node changes do not alter which rows exist, so there is nothing to rebuild; value
         * updates reach the rows through the tag subscriptions.
         */
        public void treeNodesChanged(TreeModelEvent e) {
        }

        /**
         * Queues the rebuild on the event queue so it runs after the current model event has been
         * handled, once the tree's row count reflects the change.
         */
        private void rebuildRowsLater() {
            EventQueue.invokeLater(this::rebuildRows);
        }

        public void treeNodesInserted(TreeModelEvent e) {
            TreePath path = e.getTreePath();

            int count = path.getPathCount();
            // Changes beneath a hidden path add or remove no visible rows, so they are skipped.
            // Events at the root (path count 1) always rebuild.
            if (count > 1 && !tree.isVisible(path)) {
                return;
            }

            rebuildRowsLater();
        }

        public void treeNodesRemoved(TreeModelEvent e) {
            TreePath path = e.getTreePath();

            int count = path.getPathCount();
            if (count > 1 && !tree.isVisible(path)) {
                return;
            }

            rebuildRowsLater();
        }

        public void treeStructureChanged(TreeModelEvent e) {
            rebuildRowsLater();
        }

        public boolean isEditable() {
            return editable;
        }

        /**
         * Firing a data change makes the table query isCellEditable and repaint again under the
         * new flag.
         */
        public void setEditable(boolean editable) {
            this.editable = editable;
            fireTableDataChanged();
        }

        /**
         * Forwards a tag change to the rows listed for its path. The row list is refilled on every
         * rebuild, so the indices follow the current tree layout.
         */
        private class TagPathRowListener implements TagChangeListener {

            TagPath path;
            List<Integer> rows;

            public TagPathRowListener(TagPath path) {
                this.path = path;
                rows = new LinkedList<>();
            }

            public void tagChanged(TagChangeEvent e) {
                for (Integer row : rows) {
                    fireTableRowsUpdated(row, row);
                }
            }
        }
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        Dimension treeDim = tree.getPreferredScrollableViewportSize();
        // The width is the tree's viewport width plus the fixed 100 px column width from the
        // layout manager.
        return new Dimension(treeDim.width + layout.getColumnsPrefWidth(), treeDim.height);
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return tree.getScrollableBlockIncrement(visibleRect, orientation, direction);
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        // The panel stretches to the viewport's width only when the viewport is wider than the
        // panel's preferred width; otherwise the outer pane can scroll horizontally.
        return getParent() instanceof JViewport && getParent().getWidth() > getPreferredSize().width;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        return getParent() instanceof JViewport && getParent().getHeight() > getPreferredSize().height;
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return tree.getScrollableUnitIncrement(visibleRect, orientation, direction);
    }

    public void scrollToSelection() {
        TreePath[] paths = tree.getSelectionPaths();
        if (paths != null && paths.length > 0) {
            // The union of the first and last selected rows' bounds is scrolled into view. If
            // either path has no bounds, nothing scrolls.
            Rectangle startRect = tree.getPathBounds(paths[0]);
            Rectangle endRect = tree.getPathBounds(paths[paths.length - 1]);
            Rectangle rect = (startRect != null && endRect != null ? startRect.union(endRect) : null);
            if (rect != null) {
                // JComponent.scrollRectToVisible passes the request up through ancestors, so an
                // enclosing scroll pane can move even though the tree scroller has no vertical
                // bar.
                treeScroller.scrollRectToVisible(rect);
            }
        }
    }

    /**
     * Ignores add and remove calls and positions the four known children directly. The tree column
     * takes its preferred width plus the drag delta, and the table gets the rest.
     */
    private class TabularizedLayoutManager implements LayoutManager {

        /**
         * Fallback header height until a table header has been measured. It is kept while every
         * column is hidden, so the tree's header label keeps its last height.
         */
        int lastHeaderHeight = 20;

        private int getColumnsPrefWidth() {
            return 100;
        }

        private int getColumnsMinWidth() {
            return 40;
        }

        public TabularizedLayoutManager() {
        }

        public void addLayoutComponent(String name, Component comp) {
        }

        public void layoutContainer(Container parent) {
            int hGap = 5;

            Dimension size = parent.getSize();
            Dimension treeDim = tree.getPreferredSize();

            // For example, a preferred width of 180 with a delta of -30 gives a tree width of 150
            // and a table x of 155. A 400 px panel then leaves a table width of 245.
            int treeWidth = Math.max(5, treeDim.width + treeResizeDelta);
            int tableX = treeWidth + hGap;
            int tableW = Math.max(0, size.width - treeWidth - hGap);

            // The table scroller starts at y 0 because it includes the table header. The tree
            // scroller starts below a header of the same height, so the rows line up.
            jsp.setBounds(tableX, 0, tableW, size.height);

            int headerHeight = headerHeight();

            treeScroller.setBounds(0, headerHeight, treeWidth, size.height - headerHeight);

            // With a tree width of 150, the label covers x 0 to 152, the 3 px resizer covers 153
            // to 155, and the table starts at 155.
            int labelWidth = treeWidth + hGap + 1 - 3;

            treeLabel.setBounds(0, 0, labelWidth, headerHeight);
            treeResizer.setBounds(labelWidth, 0, 3, headerHeight);
        }

        public Dimension minimumLayoutSize(Container parent) {
            int headerHeight = headerHeight();
            Dimension treeDim = tree.getMinimumSize();
            return new Dimension(treeDim.width + getColumnsMinWidth(), treeDim.height + headerHeight);
        }

        public Dimension preferredLayoutSize(Container parent) {
            int headerHeight = headerHeight();
            Dimension treeDim = tree.getPreferredSize();
            int fudge = 35;
            // The preferred height is the tree's height plus the header height plus the fixed
            // extra of 35.
            return new Dimension(treeDim.width + getColumnsPrefWidth(), treeDim.height + headerHeight + fudge);
        }

        private int headerHeight() {
            // The header height is read only while at least one column exists.
            if (table.getColumnModel().getColumnCount() > 0) {
                lastHeaderHeight = table.getTableHeader().getHeight();
            }
            return lastHeaderHeight;
        }

        public void removeLayoutComponent(Component comp) {
        }
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * Disabling cancels any open edit, clears the selection and installs the no-op selection
     * model. Re-enabling restores the single-selection model with nothing selected. Either way the
     * row model is then told the new state.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
        if (editable) {
            table.setSelectionModel(selectableModel);
        } else {
            if(table.isEditing()) {
                table.getCellEditor().cancelCellEditing();
            }
            table.clearSelection();
            table.setSelectionModel(nullSelectionModel);
        }
        tableModel.setEditable(editable);
    }


    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        if (jsp != null) {
            // The search starts above the table scroller itself. Every wheel listener of the
            // nearest enclosing JScrollPane receives the event, so the wheel over either the tree
            // or the table drives that outer pane.
            Container c = SwingUtilities.getAncestorOfClass(JScrollPane.class, jsp);
            if (c != null) {
                MouseWheelListener[] arr = c.getMouseWheelListeners();
                for (MouseWheelListener l : arr) {
                    l.mouseWheelMoved(e);
                }
            }
        }
    }
}
