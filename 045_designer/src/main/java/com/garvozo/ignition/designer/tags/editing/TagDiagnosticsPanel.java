/*
 * Shows a tag's diagnostics as a tree table: setting a path clears the table, fetches diagnostics
 * asynchronously and rebuilds the model from the returned path tree. Folder rows expand lazily
 * into sub-folders or leaf metric rows. Children are sorted with folders first, then by name.
 * Three columns show name, value and a level icon, and the icon column gets its renderer through
 * an editor context that the model hands out only for that column.
 */
package com.garvozo.ignition.designer.tags.editing;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.VectorIcon;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.PathTree;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.status.TagDiagnostics;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.gui.OverflowCellEditorRenderer;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.jidesoft.comparator.AlphanumComparator;
import com.jidesoft.grid.AbstractExpandableRow;
import com.jidesoft.grid.CellRendererManager;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.grid.TreeTableModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class TagDiagnosticsPanel extends JPanel {

    /**
     * Shared by every folder row to order its children once, when they are first loaded.
     */
    private static final RowComparator DIAG_ROW_COMPARATOR = new RowComparator();

    TreeTable diagTable;
    TagPath currentPath = null;
    DesignerContext context;

    /**
     * Builds a single-selection tree table without tree lines inside a borderless scroll pane; it
     * starts with no model until a path is set.
     */
    public TagDiagnosticsPanel(DesignerContext context) {
        super(new BorderLayout());
        this.context = context;

        JPanel tree = new JPanel(new BorderLayout());
        diagTable = new TreeTable();
        diagTable.setShowLeafNodeTreeLines(false);
        diagTable.setShowTreeLines(false);
        diagTable.setDoubleClickEnabled(true);
        diagTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        JScrollPane tablePane = new JScrollPane(diagTable);
        tablePane.setBorder(BorderFactory.createEmptyBorder());
        tree.add(tablePane, BorderLayout.CENTER);
        add(tree, BorderLayout.CENTER);
        setMinimumSize(new Dimension(300, 100));
    }

    /**
     * A null path leaves the table empty and starts no fetch.
     */
    public void setCurrentPath(TagPath path) {
        currentPath = path;
        refreshDisplay();
    }

    /**
     * Clears the display, then asynchronously fetches the diagnostics for the current path and shows them. Errors
     * are reported to the user.
     */
    protected void refreshDisplay() {
        // Runs synchronously before the fetch, so rows from the previous path are gone while the
        // request is pending.
        clearDisplay();
        if (currentPath != null) {
            // The fetch runs off the UI thread and the callback is applied on the event thread; a
            // result for a path that is no longer current is discarded.
            final TagPath requestedPath = currentPath;
            EDTUtil.invokeWhenComplete(context.getTagManager().getDiagnosticsAsync(requestedPath), (d, e) -> {
                if (requestedPath != currentPath) {
                    return;
                }
                if (e != null) {
                    ErrorUtil.showError("Error retrieving diagnostics", e);
                } else {
                    updateDisplay(d);
                }
            });
        }
    }

    protected void clearDisplay() {
        diagTable.setModel(new DiagnosticSampleModel(new ArrayList<Row>()));
    }

    public void updateDisplay(TagDiagnostics diags) {
        // Ties DiagnosticLevel cells in the DIAG_TYPE_CTX context to the icon renderer; the model
        // returns that context only for column 2.
        CellRendererManager.registerRenderer(DiagnosticsSample.DiagnosticLevel.class, new DiagnosticLevelRenderer(), DiagnosticSampleModel.DIAG_TYPE_CTX);
        DiagTreeRow root = null;

        if (diags != null && diags.getDiagnostics() != null) {
            // The root row gets a null path, so its children are the top-level branches of the
            // diagnostics tree.
            root = new DiagTreeRow(null, diags.getDiagnostics().getDiagnostics());
        }
        // Calling getChildren here loads and sorts the top level; the root row itself is never
        // shown. Null diagnostics give an empty table.
        diagTable.setModel(new DiagnosticSampleModel(root == null ? new ArrayList<Row>() : (List<Row>) root.getChildren()));
        diagTable.setColumnAutoResizable(true);

        // Column 2 holds only the level icon, so it is pinned to 24 pixels.
        diagTable.getColumnModel().getColumn(2).setPreferredWidth(24);
        diagTable.getColumnModel().getColumn(2).setMaxWidth(24);
        // Column 1 is editable (see isCellEditable), so the overflow component is set as both
        // renderer and editor for long values.
        diagTable.getColumnModel().getColumn(1).setCellRenderer(new OverflowCellEditorRenderer());
        diagTable.getColumnModel().getColumn(1).setCellEditor(new OverflowCellEditorRenderer());
    }


    protected static class DiagnosticSampleModel extends TreeTableModel<Row> {
        protected static final EditorContext DIAG_TYPE_CTX = new EditorContext("_diag_type_");

        public DiagnosticSampleModel(List<Row> rootRows) {
            super(rootRows);
            // Auto-expand makes the table open the lazily loaded folder rows as it builds them.
            setAutoExpand(true);
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            switch (columnIndex) {
                case 0: return String.class;
                case 1: return Object.class;
                // Column 2 reports DiagnosticLevel so that the renderer registered for that class
                // and context is chosen.
                case 2: return DiagnosticsSample.DiagnosticLevel.class;
                default: return String.class;
            }
        }

        @Override
        public EditorContext getEditorContextAt(int row, int col) {
            if (col == 2) return DIAG_TYPE_CTX;
            return super.getEditorContextAt(row, col);
        }

        @Override
        public String getColumnName(int column) {
            switch (column) {
                case 0: return "Name";
                case 1: return "Value";
                // Column 2 has an empty header because it shows only an icon.
                default: return "";
            }
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public boolean isCellEditable(int r, int c) {
            // Value cells are always editable so the overflow editor can open on them; other
            // columns follow the base model.
            return c == 1 || super.isCellEditable(r, c);
        }
    }

    /**
     * Draws a centred icon and no text. INFO gets no icon, and WARN, ERROR and FATAL each have a
     * normal icon and a selected icon.
     */
    protected static class DiagnosticLevelRenderer extends DefaultTableCellRenderer {
        /**
         * Icons are built once per class as 12-pixel copies. Each selected variant is a further
         * copy recoloured with the Active color.
         */
        private static final Icon WARN = IgnitionLookAndFeel.StatusIcons.WarningIcon.copy().scaleToSize(12);
        private static final Icon WARN_SEL = ((VectorIcon)WARN).copy().setColor(IgnitionLookAndFeel.Colors.Active);
        private static final Icon ERROR = IgnitionLookAndFeel.StatusIcons.ErrorIcon.copy().scaleToSize(12);
        private static final Icon ERROR_SEL = ((VectorIcon)ERROR).copy().setColor(IgnitionLookAndFeel.Colors.Active);
        private static final Icon FATAL = VectorIcons.get("delete").scaleToSize(12);
        private static final Icon FATAL_SEL = ((VectorIcon)FATAL).copy().setColor(IgnitionLookAndFeel.Colors.Active);

        LoggerEx log = LoggerEx.newBuilder().build("TagDiagnosticsDialog", "DiagnosticsLevelRenderer");

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean sel, boolean hasFocus, int row, int column) {
            JLabel comp = (JLabel) super.getTableCellRendererComponent(table, value, sel, hasFocus, row, column);

            comp.setText("");
            comp.setHorizontalAlignment(SwingConstants.CENTER);
            Icon ico = null;
            if (value instanceof DiagnosticsSample.DiagnosticLevel) {
                DiagnosticsSample.DiagnosticLevel level = (DiagnosticsSample.DiagnosticLevel) value;
                switch (level) {
                    case INFO: ico = null; break;
                    case WARN: ico = sel ? WARN_SEL : WARN; break;
                    case ERROR: ico = sel ? ERROR_SEL : ERROR; break;
                    case FATAL: ico = sel ? FATAL_SEL : FATAL; break;
                    default:
                        log.infof("Unrecognized DiagnosticLevel enum value '%s' in switch statement.", level.name());
                }
            }
            // A null value, such as a metric without a value, or INFO clears any icon left on the
            // reused label.
            comp.setIcon(ico);
            return comp;
        }
    }

    /**
     * Leaf row for one diagnostic metric: column 0 is the last path segment, column 1 is the raw
     * value and column 2 is the level.
     */
    protected class DiagMetricRow extends AbstractExpandableRow {

        DiagnosticsSample.Diagnostic diag;
        StringPath path;

        public DiagMetricRow(StringPath path, DiagnosticsSample.Diagnostic d) {
            this.path = path;
            diag = d;
        }

        public DiagnosticsSample.Diagnostic getDiagnostic() {
            return diag;
        }

        @Nullable
        @Override
        public Object getValueAt(int ndx) {
            switch (ndx) {
                case 0: return path.getLastPathComponent();
                case 1: return diag.getValue();
                case 2:
                    // no level icon for diagnostics without a value
                    if (diag.getValue() == null) return null;
                    return diag.getLevel();
                default: return "";
            }
        }

        public List<?> getChildren() {
            return Collections.emptyList();
        }

        public void setChildren(List<?> list) {
            // nop - metrics have no children
        }

        public boolean hasChildren() {
            // metrics are always childless
            return false;
        }
    }

    /**
     * Folder row over a shared path tree. It builds its children the first time getChildren is
     * called and keeps them afterwards.
     */
    protected class DiagTreeRow extends AbstractExpandableRow {
        PathTree<StringPath, DiagnosticsSample.Diagnostic> tree;
        StringPath path;
        List<Row> children = null;
        boolean childrenLoaded = false;


        public DiagTreeRow(StringPath path, PathTree<StringPath, DiagnosticsSample.Diagnostic> tree) {
            this.tree = tree;
            this.path = path;
        }

        @Override
        public List<?> getChildren() {
            if (!childrenLoaded) {
                childrenLoaded = true;
                children = new ArrayList<>();

                // The branch names are the direct child segments of this row's path; a null path
                // means the tree's top level.
                List<String> branches = tree.getBranches(path);

                for (String s : branches) {
                    StringPath p = StringPath.extend(path, s);
                    DiagnosticsSample.Diagnostic d = tree.get(p);
                    // A path with no diagnostic stored on it is treated as a folder, and one with
                    // a diagnostic becomes a leaf metric.
                    if (d == null) {
                        children.add(new DiagTreeRow(p, tree));
                    } else {
                        children.add(new DiagMetricRow(p, d));
                    }
                }
                // Sorting happens once, when the children are built. For example, metrics named
                // "v10" and "v2" end up as v2 before v10, after all folders.
                children.sort(DIAG_ROW_COMPARATOR);
            }
            return children;
        }

        @Override
        public void setChildren(List<?> list) {
            // children are loaded lazily from the tree
        }

        @Override
        public Object getValueAt(int col) {
            if (col == 0) {
                // Only the null-path root shows "root". Folder rows that are not the root show
                // their last path segment.
                return path == null ? "root" : path.getLastPathComponent();
            }
            return "";
        }
    }

    /**
     * Orders mixed child rows: different row classes put DiagTreeRow first, and rows of the same
     * class are compared alphanumerically on their column 0 text.
     */
    protected static class RowComparator implements Comparator<Row> {

        private AlphanumComparator internal = new AlphanumComparator();

        @Override
        public int compare(Row o1, Row o2) {
            if (o1.getClass() != o2.getClass()) {
                // tree rows sort above DiagMetrics
                return o1 instanceof DiagTreeRow ? -1 : 1;
            }
            return internal.compare(o1.getValueAt(0).toString(), o2.getValueAt(0).toString());
        }
    }
}
