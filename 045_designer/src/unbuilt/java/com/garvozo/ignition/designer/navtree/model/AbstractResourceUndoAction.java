/*
 * Base for undo actions over project resources, where subclasses supply an action key, an object
 * key and a count. getDescription fills the bundle phrase phrase.ActionNumberObject with the
 * lenient lookups of both keys and the count. extractProjectResources gathers, depth first, the
 * resources of the given nodes and of their resource descendants.
 */
package com.garvozo.ignition.designer.navtree.model;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.designer.UndoManager;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractResourceUndoAction implements UndoManager.UndoAction {

    protected AbstractResourceUndoAction() {

    }

    @Override
    public String getDescription() {

        String action = BundleUtil.get().getStringLenient(actionKey());
        String object = BundleUtil.get().getStringLenient(objectKey());
        return BundleUtil.get().getString("phrase.ActionNumberObject", action, actionSize(), object);
    }

    protected abstract int actionSize();

    protected abstract String objectKey();

    protected abstract String actionKey();

    public static List<ProjectResource> extractProjectResources(List<AbstractResourceNavTreeNode> nodes) {

        List<ProjectResource> list = new ArrayList<>();
        for (AbstractResourceNavTreeNode node : nodes) {
            addAll(list, node);
        }
        return list;
    }

    /**
     * Parent comes before children. A node that is not local or has no resource is skipped
     * together with its whole subtree, even if a child is local. Children come from the tree node,
     * not from the project.
     */
    private static void addAll(List<ProjectResource> list,
                               AbstractResourceNavTreeNode node) {

        if (node.isLocal()) {
            node.getProjectResource().ifPresent(r -> {
                list.add(r);
                for (int i = 0; i < node.getChildCount(); i++) {
                    AbstractNavTreeNode child = node.getChildAt(i);
                    if (child instanceof AbstractResourceNavTreeNode) {
                        addAll(list, ((AbstractResourceNavTreeNode) child));
                    }
                }
            });
        }
    }
}
