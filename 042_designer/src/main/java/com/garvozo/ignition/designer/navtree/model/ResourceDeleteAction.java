/*
 * Undoable deletion of navigation tree resources. The constructor snapshots the project resources
 * of the given nodes and their local resource descendants, along with each node's parent node.
 * execute discards overrides on overridden paths, deletes the rest while ignoring missing
 * resources, and then recreates the parents. undo recreates each snapshotted resource and ignores
 * naming failures. The description uses the action key, which defaults to words.delete, together
 * with the object key and the resource count.
 */
package com.garvozo.ignition.designer.navtree.model;

import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceNamingException;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.project.ResourceNotFoundException;

import java.util.ArrayList;
import java.util.List;

public class ResourceDeleteAction extends AbstractResourceUndoAction {

    private final DesignerContext context;
    private final List<Resource> resources;

    private final List<AbstractNavTreeNode> parents;

    private final String actionKey;

    private final String objectKey;

    public ResourceDeleteAction(DesignerContext context, List<AbstractResourceNavTreeNode> nodes, String objectKey) {
        this(context, nodes, "words.delete", objectKey);
    }

    public ResourceDeleteAction(DesignerContext context,  List<AbstractResourceNavTreeNode> nodes, String actionKey, String objectKey) {
        this.context = context;
        // The snapshot is taken at construction, so later changes to these nodes do not change
        // what execute and undo act on.
        resources = extractProjectResources(nodes);
        parents = extractParentNodes(nodes);
        this.actionKey = actionKey;
        this.objectKey = objectKey;
    }

    private List<AbstractNavTreeNode> extractParentNodes(List<AbstractResourceNavTreeNode> nodes){
        ArrayList<AbstractNavTreeNode> parents = new ArrayList<>();
        // One entry is added per node, even when nodes share a parent, so a shared parent is
        // recreated once for each of its selected children.
        for(AbstractNavTreeNode node : nodes){
            if(node.getParent() == null){
                parents.add((AbstractNavTreeNode)node.pathToRoot().getLastPathComponent());
            }else {
                parents.add(node.getParent());
            }
        }
        return parents;
    }

    @Override
    public boolean execute() {
        for (Resource r : resources) {
            try {
                // The assert is only checked when assertions are enabled.
                assert context.getProject() != null;
                // For an overridden path only the overrides are discarded, rather than the
                // resource being deleted.
                if (context.getProject().isOverridden(r.getResourcePath())) {
                    context.getProject().discardOverrides(r.getResourcePath());
                }
                else {
                    context.getProject().deleteResource(r.getResourceId());
                }
            }
            catch (ResourceNotFoundException e) {
                //ignore
            }
        }
        // Parents are rebuilt only after every resource has been processed, so the tree reflects
        // all the deletions.
        for (AbstractNavTreeNode p : parents) {
            p.recreate();
        }
        return true;
    }

    @Override
    public boolean undo() {
        // Resources are recreated in snapshot order, in which each folder comes before its
        // contents.
        for (Resource r : resources) {
            try {
                context.getProject().createResource(r);
            }
            catch (ResourceNamingException e) {
                // ignore
            }
        }
        return true;
    }

    @Override
    protected String actionKey() {
        return actionKey;
    }

    @Override
    public String objectKey() {
        return objectKey;
    }

    @Override
    protected int actionSize() {
        return resources.size();
    }

    @Override
    public boolean isGroupSequenceIndependent() {
        return false;
    }
}
