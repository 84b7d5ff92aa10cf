/*
 * Tag tree model whose root node is built by a supplier on each reset, and whose tag subscribe and
 * unsubscribe calls reach the base model only while subscribing is switched on.
 */
package com.garvozo.ignition.designer.tags.tree.selection;

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.tags.tree.TagTreeModelImpl;

import java.util.function.Supplier;

/**
 * a TagTreeModelImpl that only subscribes to tag events when subscribing has been enabled.
 */
public class TagSelectionTreeModel extends TagTreeModelImpl {
    private boolean subscribe;
    private Supplier<BrowseTreeNode> rootSupplier;

    public TagSelectionTreeModel(final DesignerContext context, final Supplier<BrowseTreeNode> rootSupplier) {
        super(context);
        this.rootSupplier = rootSupplier;
        // rootSupplier is assigned before this call, because resetRoot dereferences it.
        resetRoot();
    }

    public void setSubscribe(boolean subscribe) {
        this.subscribe = subscribe;
    }

    @Override
    public void resetRoot() {
        setRootNode(rootSupplier.get());
    }

    @Override
    public void subscribe(TagPath path, TagChangeListener listener) {
        // While switched off, subscription requests are silently dropped.
        if (subscribe) {
            super.subscribe(path, listener);
        }
    }

    @Override
    public void unsubscribe(TagPath path, TagChangeListener listener) {
        // Also gated: a listener subscribed while enabled is not unsubscribed if subscribing is
        // switched off before this call.
        if (subscribe) {
            super.unsubscribe(path, listener);
        }
    }
}
