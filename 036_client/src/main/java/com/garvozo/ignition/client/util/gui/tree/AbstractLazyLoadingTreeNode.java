package com.garvozo.ignition.client.util.gui.tree;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;
import javax.swing.tree.TreeNode;

/**
 * Loads children on first access, on the thread that asks. checkChildren calls loadChildren at
 * most once.
 */
public abstract class AbstractLazyLoadingTreeNode<T extends TreeNode> implements TreeNode {

    protected TreeNode parent;
    private List<T> children;

    protected AbstractLazyLoadingTreeNode(TreeNode parent) {
        this.parent = parent;
    }

    private boolean childrenLoaded = false;

    /**
     * Check if children are loaded, and if not, load them.
     */
    protected void checkChildren() {
        if (!childrenLoaded) {
            // A null result is allowed. setChildren maps it to an empty list, so later calls never
            // see null.
            setChildren(loadChildren());
        }
    }

    /**
     * Call this to set children to use but avoid calling loadChildren()
     */
    protected void setChildren(List<T> children) {
        // Collections.emptyList is immutable, so the children list cannot be changed after a null
        // load.
        this.children = Objects.requireNonNullElse(children, Collections.emptyList());
        this.childrenLoaded = true;
    }

    /**
     * @return will be put into the {@link #children} collection.
     * If null, {@link #children} will be set to an empty list.
     */
    @Nullable
    protected abstract List<T> loadChildren();

    public Optional<T> findChild(Predicate<T> predicate) {
        checkChildren();
        return this.children.stream().filter(predicate).findFirst();
    }

    @Override
    public TreeNode getChildAt(int index) {
        checkChildren();
        return children.get(index);
    }

    @Override
    public int getChildCount() {
        checkChildren();
        return children.size();
    }

    @Override
    public TreeNode getParent() {
        return parent;
    }

    @Override
    public int getIndex(TreeNode node) {
        checkChildren();
        return children.indexOf(node);
    }

    @Override
    public boolean getAllowsChildren() {
        return true;
    }

    @Override
    public boolean isLeaf() {
        checkChildren();
        // An empty list makes this a leaf even though getAllowsChildren is true.
        return children.isEmpty();
    }

    @Override
    public Enumeration<? extends TreeNode> children() {
        checkChildren();
        return Collections.enumeration(children);
    }
}
