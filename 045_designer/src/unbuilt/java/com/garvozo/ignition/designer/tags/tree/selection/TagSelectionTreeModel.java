/*
 * Tag tree model for selection dialogs whose root comes from a supplier and whose tag
 * subscriptions can be switched off.
 */
package com.garvozo.ignition.designer.tags.tree.selection;

import com.garvozo.ignition.client.tags.tree.node.RootTagManagerNode;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.tags.tree.TagTreeModelImpl;

import java.util.function.Supplier;

public class TagSelectionTreeModel extends TagTreeModelImpl {

    /**
     * False by default, so subscribe and unsubscribe do nothing until setSubscribe(true) is
     * called.
     */
    private boolean subscribe;
    private Supplier<RootTagManagerNode> rootSupplier;

    public TagSelectionTreeModel(DesignerContext context,
                                 Supplier<RootTagManagerNode> rootSupplier) {
        super(context);
        // Must be assigned before resetRoot below, which calls the supplier.
        this.rootSupplier = rootSupplier;
        resetRoot(); // set the initial root from the supplier
    }

    public void setSubscribe(boolean subscribe) {
        this.subscribe = subscribe;
    }

    @Override
    public void resetRoot() {
        // Each reset asks the supplier again, so the root is whatever node it returns at that
        // moment.
        setRootNode(rootSupplier.get());
    }

    @Override
    public void subscribe(TagPath path, TagChangeListener listener) {
        if (subscribe) {
            super.subscribe(path, listener);
        }
    }

    @Override
    public void unsubscribe(TagPath path, TagChangeListener listener) {
        if (subscribe) {
            super.unsubscribe(path, listener);
        }
    }
}
