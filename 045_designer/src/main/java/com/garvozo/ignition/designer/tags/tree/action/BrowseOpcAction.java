/*
 * An abstract tag-tree action that opens the OPC Browser panel, with a localized name and
 * description and the OPC browse icon. Selection checks still run, but afterwards the action is
 * always set back to enabled.
 */
package com.garvozo.ignition.designer.tags.tree.action;

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.sqltags.opcbrowser.OPCBrowserPanel;

import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;

public abstract class BrowseOpcAction extends TagTreeAction {
    public static final String VALUE_COMMAND = "browseopc-command";
    public static final String VALUE_SHORT_DESCRIPTION = "Opens the OPC Browser panel.";
    public static final String VALUE_LONG_DESCRIPTION = "Opens the OPC Browser panel.";

    public BrowseOpcAction(DesignerContext context, JTree tree) {
        super(context, BundleUtil.get().getStringLenient("Actions.BrowseOPC.Name"), OPCBrowserPanel
            .getOPCBrowseIcon());
        putValue(ACTION_COMMAND_KEY, VALUE_COMMAND);
        putValue(SHORT_DESCRIPTION, BundleUtil.get().getStringLenient("Actions.BrowseOPC.Desc"));
        putValue(LONG_DESCRIPTION, BundleUtil.get().getStringLenient("Actions.BrowseOPC.Desc"));

        // Binds the action to the tree whose selection drives valueChanged.
        setTree(tree);
    }

    @Override
    protected int maxSelectionCount() { return Integer.MAX_VALUE; }

    @Override
    protected boolean shouldBeEnabled(BrowseTreeNode node) {
        return true;
    }

    @Override
    public void valueChanged(TreeSelectionEvent e) {
        // The superclass call still records the new selection before enabled is forced back on.
        super.valueChanged(e);

        // HACK: This action should always be enabled.
        setEnabled(true);
    }
}
