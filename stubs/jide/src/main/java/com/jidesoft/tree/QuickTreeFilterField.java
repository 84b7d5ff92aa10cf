// Stand-in for com.jidesoft.tree.QuickTreeFilterField (JIDE Grids, commercial, no registry serves it): a search field that filters a tree.
package com.jidesoft.tree;

import com.jidesoft.grid.QuickFilterField;

import java.awt.EventQueue;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

/**
 * A {@link QuickFilterField} over a tree model: {@link #getDisplayTreeModel()} shows the nodes
 * whose text passes the field's filter (see {@link FilterableTreeModel}); the tree is refreshed
 * after the event that applied the filter.
 */
public class QuickTreeFilterField extends QuickFilterField {

    private TreeModel treeModel;
    private FilterableTreeModel displayTreeModel;
    private JTree tree;
    private boolean matchesLeafNodeOnly = true;
    private boolean keepAllChildren;

    public QuickTreeFilterField() {
        this(new DefaultTreeModel(null));
    }

    public QuickTreeFilterField(TreeModel treeModel) {
        setTreeModel(treeModel);
    }

    public TreeModel getTreeModel() {
        return treeModel;
    }

    /**
     * Filters another tree model; the display model is made anew for it.
     */
    public void setTreeModel(TreeModel treeModel) {
        this.treeModel = treeModel;
        displayTreeModel = createDisplayTreeModel(treeModel);
        displayTreeModel.setMatchesLeafNodeOnly(matchesLeafNodeOnly);
        displayTreeModel.setKeepAllChildren(keepAllChildren);
        displayTreeModel.setTree(tree);
        applyFilter(getSearchingText());
    }

    /**
     * @return the filtered model of the tree model, to show in the tree
     */
    public FilterableTreeModel getDisplayTreeModel() {
        return displayTreeModel;
    }

    protected FilterableTreeModel createDisplayTreeModel(TreeModel treeModel) {
        return new FilterableTreeModel(treeModel);
    }

    public JTree getTree() {
        return tree;
    }

    public void setTree(JTree tree) {
        this.tree = tree;
        if (displayTreeModel != null) {
            displayTreeModel.setTree(tree);
        }
    }

    public boolean isMatchesLeafNodeOnly() {
        return matchesLeafNodeOnly;
    }

    public void setMatchesLeafNodeOnly(boolean matchesLeafNodeOnly) {
        this.matchesLeafNodeOnly = matchesLeafNodeOnly;
        if (displayTreeModel != null) {
            displayTreeModel.setMatchesLeafNodeOnly(matchesLeafNodeOnly);
        }
    }

    public boolean isKeepAllChildren() {
        return keepAllChildren;
    }

    public void setKeepAllChildren(boolean keepAllChildren) {
        this.keepAllChildren = keepAllChildren;
        if (displayTreeModel != null) {
            displayTreeModel.setKeepAllChildren(keepAllChildren);
        }
    }

    @Override
    public void applyFilter(String text) {
        if (displayTreeModel == null) {
            return;
        }
        FilterableTreeModel display = displayTreeModel;
        display.clearFilters();
        if (text != null && !text.isEmpty()) {
            display.addFilter(getFilter());
        }
        // the tree is told once the current event is over, so that subclasses may finish
        // their part of applying the filter first
        EventQueue.invokeLater(display::refresh);
    }
}
