/*
 * Deletes a set of project resources as an undoable action and recreates the tree nodes that held
 * them. The resources and their parent nodes are captured when the action is built, so execute and
 * undo work from that capture rather than from the tree's later state. Undo creates the same
 * resources again.
 */
package com.garvozo.ignition.designer.navtree.model;

import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourceNamingException;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.project.ResourceNotFoundException;

import java.util.ArrayList;
import java.util.List;

public class ResourceDeleteAction extends AbstractResourceUndoAction {

    private DesignerContext context;
    private List<ProjectResource> resources;
    private List<AbstractNavTreeNode> parents;
    private String actionKey;
    private String objectKey;

    public ResourceDeleteAction(final DesignerContext context, List<AbstractResourceNavTreeNode> nodes, String objectKey) {
        // Uses the bundle key words.delete as the action name.
        this(context, nodes, "words.delete", objectKey);
    }

    public ResourceDeleteAction(final DesignerContext context, List<AbstractResourceNavTreeNode> nodes, String actionKey, String objectKey) {
        this.context = context;
        resources = extractProjectResources(nodes);
        parents = extractParentNodes(nodes);
        this.actionKey = actionKey;
        this.objectKey = objectKey;
    }

    /**
     * Produces one entry per input node, in the same order; a node with no parent contributes the
     * last component of its pathToRoot() instead.
     */
    private List<AbstractNavTreeNode> extractParentNodes(List<AbstractResourceNavTreeNode> nodes) {
        ArrayList<AbstractNavTreeNode> parents = new ArrayList<>();

        for (AbstractNavTreeNode node : nodes) {
            if (node.getParent() == null) {
                parents.add((AbstractNavTreeNode) node.pathToRoot().getLastPathComponent());
            } else {
                parents.add(node.getParent());
            }
        }

        return parents;
    }


    @Override
    public boolean execute() {
        // A resource that is already gone is skipped, so execute continues with the rest and still
        // returns true.
        for (ProjectResource r : resources) {
            try {
                context.getProject().deleteResource(r.getResourceId());
            } catch (ResourceNotFoundException e) {
                // the resource is already gone; nothing to delete
            }
        }

        // Parents are recreated only after every delete has been attempted; a parent shared by
        // several deleted nodes is recreated once per node.
        for (AbstractNavTreeNode p : parents) {
            p.recreate();
        }

        return true;
    }

    @Override
    public boolean undo() {
        // Resources rejected with a naming error are skipped, the others are created again, and
        // undo still returns true.
        for (ProjectResource r : resources) {
            try {
                context.getProject().createResource(r);
            } catch (ResourceNamingException e) {
                // resources that cannot be recreated are skipped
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
        // Counts every resource captured at construction.
        return resources.size();
    }

    @Override
    public boolean isGroupSequenceIndependent() {
        return false;
    }

}
