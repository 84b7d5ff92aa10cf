// Stand-in for com.jidesoft.tree.FilterableTreeModel (JIDE Grids, commercial, no registry serves it): shows the nodes of a tree model that pass filters.
package com.jidesoft.tree;

import com.jidesoft.filter.Filter;

import javax.swing.JTree;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A tree model showing the nodes of another model that pass all its filters (each filter is given
 * the node's text), the nodes above them, and, with {@link #setKeepAllChildren(boolean)}, all nodes
 * below a passing node. With {@link #setMatchesLeafNodeOnly(boolean)} only leaves can pass. The root
 * is always shown; without filters every node is. Changed filters apply to the nodes asked for
 * next; {@link #refresh()} tells the listeners. A change of the other model is shown at once.
 */
public class FilterableTreeModel implements TreeModel {

    private final TreeModel model;
    private final List<Filter<?>> filters = new ArrayList<>();
    private final EventListenerList listeners = new EventListenerList();
    private final Map<Object, List<Object>> visibleChildren = new IdentityHashMap<>();
    private boolean matchesLeafNodeOnly = true;
    private boolean keepAllChildren;
    private JTree tree;

    public FilterableTreeModel(TreeModel model) {
        this.model = model;
        model.addTreeModelListener(new TreeModelListener() {
            @Override
            public void treeNodesChanged(TreeModelEvent e) {
                updateTreeOnNodeChanged(e);
            }

            @Override
            public void treeNodesInserted(TreeModelEvent e) {
                updateTreeOnStructureChanged(e);
            }

            @Override
            public void treeNodesRemoved(TreeModelEvent e) {
                updateTreeOnStructureChanged(e);
            }

            @Override
            public void treeStructureChanged(TreeModelEvent e) {
                updateTreeOnStructureChanged(e);
            }
        });
    }

    public TreeModel getActualModel() {
        return model;
    }

    /**
     * @return the tree the model is shown in, if it was told
     */
    public JTree getTree() {
        return tree;
    }

    public void setTree(JTree tree) {
        this.tree = tree;
    }

    public Filter<?>[] getFilters() {
        return filters.toArray(new Filter<?>[0]);
    }

    public void addFilter(Filter<?> filter) {
        filters.add(filter);
        visibleChildren.clear();
    }

    public void removeFilter(Filter<?> filter) {
        filters.remove(filter);
        visibleChildren.clear();
    }

    public void clearFilters() {
        filters.clear();
        visibleChildren.clear();
    }

    public boolean isMatchesLeafNodeOnly() {
        return matchesLeafNodeOnly;
    }

    public void setMatchesLeafNodeOnly(boolean matchesLeafNodeOnly) {
        this.matchesLeafNodeOnly = matchesLeafNodeOnly;
    }

    public boolean isKeepAllChildren() {
        return keepAllChildren;
    }

    public void setKeepAllChildren(boolean keepAllChildren) {
        this.keepAllChildren = keepAllChildren;
    }

    /**
     * Applies the filters anew and tells the listeners that the whole tree changed.
     */
    public void refresh() {
        rebuild();
        fireStructureChanged();
    }

    /**
     * Called when nodes of the other model changed (their text, say); shows the tree anew.
     */
    protected void updateTreeOnNodeChanged(TreeModelEvent event) {
        refresh();
    }

    /**
     * Called when nodes of the other model were added, removed or rearranged; shows the tree anew.
     */
    protected void updateTreeOnStructureChanged(TreeModelEvent event) {
        refresh();
    }

    private void rebuild() {
        visibleChildren.clear();
        Object root = model.getRoot();
        if (root != null && getFilters().length > 0) {
            collect(root, false);
        }
    }

    /**
     * Records the visible children of the node.
     *
     * @return whether the node (or one below it) passes
     */
    private boolean collect(Object node, boolean ancestorPassed) {
        boolean passes = passes(node);
        boolean keepAll = ancestorPassed || (keepAllChildren && passes);
        List<Object> shown = new ArrayList<>();
        boolean anyBelow = false;
        int count = model.getChildCount(node);
        for (int i = 0; i < count; i++) {
            Object child = model.getChild(node, i);
            boolean below = collect(child, keepAll);
            if (below || keepAll) {
                shown.add(child);
                anyBelow |= below;
            }
        }
        visibleChildren.put(node, shown);
        return passes || anyBelow;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private boolean passes(Object node) {
        if (matchesLeafNodeOnly && !model.isLeaf(node)) {
            return false;
        }
        String text = node == null ? null : node.toString();
        for (Filter filter : getFilters()) {
            if (filter.isValueFiltered(text)) {
                return false;
            }
        }
        return true;
    }

    private List<Object> children(Object parent) {
        if (getFilters().length == 0) {
            return null;
        }
        if (visibleChildren.isEmpty()) {
            rebuild();
        }
        List<Object> shown = visibleChildren.get(parent);
        return shown == null ? List.of() : shown;
    }

    @Override
    public Object getRoot() {
        return model.getRoot();
    }

    @Override
    public Object getChild(Object parent, int index) {
        List<Object> shown = children(parent);
        return shown == null ? model.getChild(parent, index) : shown.get(index);
    }

    @Override
    public int getChildCount(Object parent) {
        List<Object> shown = children(parent);
        return shown == null ? model.getChildCount(parent) : shown.size();
    }

    @Override
    public boolean isLeaf(Object node) {
        return model.isLeaf(node);
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
        model.valueForPathChanged(path, newValue);
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        List<Object> shown = children(parent);
        return shown == null ? model.getIndexOfChild(parent, child) : shown.indexOf(child);
    }

    @Override
    public void addTreeModelListener(TreeModelListener l) {
        listeners.add(TreeModelListener.class, l);
    }

    @Override
    public void removeTreeModelListener(TreeModelListener l) {
        listeners.remove(TreeModelListener.class, l);
    }

    private void fireStructureChanged() {
        Object root = getRoot();
        TreeModelEvent e = new TreeModelEvent(this, root == null ? null : new TreePath(root));
        for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
            l.treeStructureChanged(e);
        }
    }
}
