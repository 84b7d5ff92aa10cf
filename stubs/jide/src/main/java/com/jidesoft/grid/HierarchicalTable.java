// Stand-in for com.jidesoft.grid.HierarchicalTable (JIDE Grids, commercial, no registry serves it): a table whose rows open a component below them.
package com.jidesoft.grid;

import javax.swing.table.TableModel;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A table of a {@link HierarchicalTableModel} (in its chain of models): expanding a row that has a
 * child puts the component its {@link HierarchicalTableComponentFactory} makes below the row, and
 * the row grows by the component's height; collapsing takes the component away (and tells the
 * factory). A double click on a row expands or collapses it. With single expansion, expanding a row
 * collapses the others.
 */
public class HierarchicalTable extends JideTable {

    private HierarchicalTableComponentFactory componentFactory;
    private boolean singleExpansion;
    /** the child components of the expanded rows, by row of the hierarchical model */
    private final Map<Integer, Component> children = new LinkedHashMap<>();

    public HierarchicalTable() {
        super();
        init();
    }

    public HierarchicalTable(TableModel model) {
        super(model);
        init();
    }

    private void init() {
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int row = rowAtPoint(e.getPoint());
                if (e.getClickCount() == 2 && row >= 0) {
                    if (isExpanded(row)) {
                        collapseRow(row);
                    } else {
                        expandRow(row);
                    }
                }
            }
        });
    }

    public HierarchicalTableComponentFactory getComponentFactory() {
        return componentFactory;
    }

    public void setComponentFactory(HierarchicalTableComponentFactory componentFactory) {
        this.componentFactory = componentFactory;
    }

    public boolean isSingleExpansion() {
        return singleExpansion;
    }

    public void setSingleExpansion(boolean singleExpansion) {
        this.singleExpansion = singleExpansion;
    }

    private HierarchicalTableModel hierarchicalModel() {
        return findModel(HierarchicalTableModel.class);
    }

    private int modelRow(int row) {
        HierarchicalTableModel model = hierarchicalModel();
        int r = row;
        for (TableModel m = getModel(); m != model && m instanceof TableModelWrapper w && r >= 0; m = w.getActualModel()) {
            r = w.getActualRowAt(r);
        }
        return r;
    }

    private int viewRow(int modelRow) {
        return getSortedRowAt(modelRow);
    }

    public boolean isExpanded(int row) {
        return children.containsKey(modelRow(row));
    }

    public void expandRow(int row) {
        HierarchicalTableModel model = hierarchicalModel();
        int m = modelRow(row);
        if (model == null || componentFactory == null || m < 0 || children.containsKey(m)
            || !model.hasChild(m) || !model.isExpandable(m)) {
            return;
        }
        if (singleExpansion) {
            collapseAllRows();
        }
        Component child = componentFactory.createChildComponent(this, model.getChildValueAt(m), m);
        if (child == null) {
            return;
        }
        children.put(m, child);
        add(child);
        updateRowHeights();
    }

    public void collapseRow(int row) {
        int m = modelRow(row);
        Component child = children.remove(m);
        if (child != null) {
            remove(child);
            if (componentFactory != null) {
                componentFactory.destroyChildComponent(this, child, m);
            }
            updateRowHeights();
        }
    }

    public void collapseAllRows() {
        for (Integer m : children.keySet().toArray(new Integer[0])) {
            int row = viewRow(m);
            if (row >= 0) {
                collapseRow(row);
            } else {
                Component child = children.remove(m);
                remove(child);
                if (componentFactory != null) {
                    componentFactory.destroyChildComponent(this, child, m);
                }
            }
        }
        updateRowHeights();
    }

    public void expandAllRows() {
        for (int row = 0; row < getRowCount(); row++) {
            expandRow(row);
        }
    }

    private int baseRowHeight() {
        return super.getRowHeight();
    }

    private void updateRowHeights() {
        int base = baseRowHeight();
        for (int row = 0; row < getRowCount(); row++) {
            Component child = children.get(modelRow(row));
            int height = child == null ? base : base + child.getPreferredSize().height;
            if (super.getRowHeight(row) != height) {
                super.setRowHeight(row, height);
            }
        }
        revalidate();
        repaint();
    }

    @Override
    public void tableChanged(javax.swing.event.TableModelEvent e) {
        if (children != null && !children.isEmpty()) {
            collapseAllRows();
        }
        super.tableChanged(e);
    }

    @Override
    public void doLayout() {
        super.doLayout();
        int base = baseRowHeight();
        for (Map.Entry<Integer, Component> e : children.entrySet()) {
            int row = viewRow(e.getKey());
            if (row < 0) {
                e.getValue().setBounds(0, 0, 0, 0);
                continue;
            }
            Rectangle r = getCellRect(row, 0, true);
            e.getValue().setBounds(0, r.y + base, getWidth(), r.height - base);
        }
    }

    /**
     * The cell of an expanded row, where its renderer paints, is the row's own line; with the
     * spacing, its rectangle takes in the child component below it too.
     */
    @Override
    public Rectangle getCellRect(int row, int column, boolean includeSpacing) {
        Rectangle r = super.getCellRect(row, column, includeSpacing);
        if (!includeSpacing && children != null && children.containsKey(modelRow(row))) {
            r.height -= getRowHeight(row) - baseRowHeight();
        }
        return r;
    }
}
