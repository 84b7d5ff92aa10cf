/*
 * Base class for undo actions on navigation tree resources. Subclasses supply an action key, an
 * object key and a count, and getDescription fills these into a localized phrase. The static
 * helper collects the project resources of the given nodes and their resource descendants, walking
 * the tree depth first with each parent listed before its children.
 */
package com.garvozo.ignition.designer.navtree.model;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.designer.UndoManager;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractResourceUndoAction implements UndoManager.UndoAction {
    protected AbstractResourceUndoAction() {}

    @Override
    public String getDescription() {
        String action = BundleUtil.get().getStringLenient(actionKey());
        String object = BundleUtil.get().getStringLenient(objectKey());
        return BundleUtil.get().getString("phrase.ActionNumberObject", action, actionSize(), object);
    }

    protected abstract int actionSize();

    protected abstract String objectKey();

    protected abstract String actionKey();

    public static List<Resource> extractProjectResources(List<AbstractResourceNavTreeNode> nodes) {
        List<Resource> list = new ArrayList<>();
        for (AbstractResourceNavTreeNode node : nodes)
            addAll(list, node);
        return list;
    }

    private static void addAll(List<Resource> list, AbstractResourceNavTreeNode node) {
        // A non-local node is skipped together with its whole subtree. A local node that has no
        // project resource also stops the descent, so its children are not collected.
        if (node.isLocal()) {
            node.getProjectResource().ifPresent(r -> {
                list.add(r);
                for (int i = 0; i < node.getChildCount(); i++) {
                    AbstractNavTreeNode child = node.getChildAt(i);
                    if (child instanceof AbstractResourceNavTreeNode) {
                        addAll(list, (AbstractResourceNavTreeNode) child);
                    }
                }
            });
        }
    }
}
