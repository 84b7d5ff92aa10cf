/*
 * Opens the multi-instance wizard for the folder found from the tree selection, or from the tree
 * root when the selection is not a BrowseTreeNode. It first checks that this folder exists, allows
 * children and lists UDT instances among its allowed new types; if not, a warning dialog appears
 * instead. Enabling is tied to the provider node's tag source being a NoUdtTagSource.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.client.util.gui.ErrorUtil
import com.garvozo.ignition.common.BundleUtil.i18n
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.editing.dialog.MultiInstanceWizard
import com.garvozo.ignition.designer.tags.frame.TagBrowserFrame
import com.garvozo.ignition.designer.tags.tree.node.NoUdtTagSource
import com.garvozo.ignition.designer.tags.tree.node.RootFrameNode
import java.awt.event.ActionEvent
import java.beans.PropertyChangeSupport

class MultiInstanceWizardAction(
    frame: TagBrowserFrame,
    support: PropertyChangeSupport
) : TagAction(
    frame.context as DesignerContext,
    i18n("UDTInstanceWizard.MenuItem.Name"),
    VectorIcons.get("multi-instance-wizard"),
    support
) {

    override fun actionPerformed(e: ActionEvent) {
        // Falls back to the model's root when the last selected component is not a BrowseTreeNode,
        // for example when nothing is selected.
        val selectedNode = tree?.getLastSelectedPathComponent() as? BrowseTreeNode ?: tree?.getModel()?.root as RootFrameNode
        val folder = findViableParent(selectedNode, TagTypeDescriptor.UDT_INST, false)

        // The null check comes first and short-circuits, so the property reads after it and the
        // folder!! below run only on a non-null folder.
        val canHaveInstance = folder != null &&
            folder.allowsChildren &&
            folder.allowedNewObjectTypes!!.contains(TagTypeDescriptor.UDT_INST)

        if (canHaveInstance) {
            MultiInstanceWizard.open(context, folder!!.tagPath)
        } else {
            ErrorUtil.showWarning("The selected location does not allow new UDT instances.", "Invalid Location")
        }
    }

    /**
     * The node argument is not consulted here; the result depends on the provider node's tag
     * source alone.
     */
    override fun shouldBeEnabled(node: BrowseTreeNode?): Boolean {
        return providerNode?.tagSource is NoUdtTagSource
    }
}
