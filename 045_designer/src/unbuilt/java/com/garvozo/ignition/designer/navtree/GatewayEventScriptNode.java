/*
 * A navigation tree node for the gateway event script resource, rooted at that resource type's
 * root path. Opening it opens the shared global script editor taken from the designer. Deleting is
 * allowed only while the resource is overridden. A delete closes that editor, runs a resource
 * delete action and records it for undo.
 */
package com.garvozo.ignition.designer.navtree;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.designer.IgnitionDesigner;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.icon.NavTreeIcon;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.ResourceDeleteAction;

import java.util.List;

import javax.swing.JPopupMenu;

public class GatewayEventScriptNode extends AbstractResourceNavTreeNode {
    private final IgnitionDesigner designer;

    public GatewayEventScriptNode(IgnitionDesigner designer, DesignerContext context) {
        super(context, ScriptConfig.RESOURCE_TYPE.rootPath());
        this.designer = designer;

        setName("GlobalScript");
        setText(BundleUtil.get().getString("Actions.GlobalEvents.Name"));
        setIcon(NavTreeIcon.createIcon("nav/event-scripts-gateway.png"));
        setTooltip(BundleUtil.get().getString("Actions.GlobalEvents.Desc"));
    }

    @Override
    public boolean isEditable() {
        // The node cannot be edited in the tree, although its menu can still offer delete.
        return false;
    }

    @Override
    protected void open() {
        designer.getGlobalScriptEditor().open();
    }

    @Override
    public boolean isEditActionHandler() {
        return true;
    }

    @Override
    public boolean canDelete(List<AbstractNavTreeNode> selectedChildren) {
        // Only an overridden copy can be deleted, whatever children are selected.
        return isOverridden();
    }

    @Override
    public void doDelete(List<? extends AbstractNavTreeNode> selectedChildren, DeleteReason reason) {
        // The editor is closed before the resource is removed, so it is not left open on a deleted
        // resource.
        designer.getGlobalScriptEditor().close();

        ResourceDeleteAction delete = new ResourceDeleteAction(
            context,
            List.of(this),
            reason.getActionWordKey(),
            "Actions.GlobalEvents.Name"
        );

        // Only a delete that reports success is added to the undo history, under this node's
        // resource type.
        if (delete.execute()) {
            UndoManager.getInstance().add(delete, resourcePath.getResourceType());
        }
    }


    @Override
    protected void addEditActions(JPopupMenu menu) {
        // Inherited nodes get the superclass actions, overridden nodes get only delete, and other
        // nodes get nothing.
        if (isInherited()) {
            super.addEditActions(menu);
        } else if (isOverridden()) {
            menu.add(deleteAction);
        }
    }

}
