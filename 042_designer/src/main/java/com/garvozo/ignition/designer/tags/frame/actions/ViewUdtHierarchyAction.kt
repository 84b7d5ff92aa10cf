/*
 * An action that opens the UDT hierarchy dialog for a UDT definition or UDT instance node. It is
 * enabled only when the frame's selected provider also passes ClientTagQueryRunner validation.
 * validatedProviders caches each provider's result by name. "client" is seeded as false, so that
 * provider is never validated and always disables the action.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.designer.ext.i18n
import com.garvozo.ignition.designer.tags.frame.TagBrowserFrame
import com.garvozo.ignition.designer.tags.frame.getSelectedProvider
import com.garvozo.ignition.designer.tags.frame.tagreporttool.ClientTagQueryRunner
import com.garvozo.ignition.designer.tags.udthierarchy.UdtHierarchyDialog

import java.awt.event.ActionEvent
import java.beans.PropertyChangeSupport

class ViewUdtHierarchyAction(
    private val frame: TagBrowserFrame,
    support: PropertyChangeSupport
) : TagAction(
    context = frame.context,
    name = "Actions.ViewUDTHierarchy.Name".i18n,
    icon = null,
    support = support
) {
    /**
     * Nothing in this class removes entries, so a provider keeps its first validation result for
     * the life of this action.
     */
    private val validatedProviders: MutableMap<String, Boolean> = mutableMapOf("client" to false)
    override fun shouldBeEnabled(node: BrowseTreeNode?): Boolean {
        // validProvider runs first, so the provider check happens even when the node is null.
        return validProvider() &&
            ((node?.tagType == TagObjectType.UdtType) || (node?.tagType == TagObjectType.UdtInstance))
    }

    private fun validProvider(): Boolean {
        val selectedProvider = frame.getSelectedProvider() ?: return false

        // getOrPut calls validateProvider only the first time a provider name is seen. Later calls
        // return the stored Boolean.
        return validatedProviders.getOrPut(selectedProvider) {
            val tagManager = frame.context.tagManager
            ClientTagQueryRunner.validateProvider(tagManager, selectedProvider)
        }
    }

    override fun actionPerformed(e: ActionEvent?) {
        // Inside apply, this is the tag path. A null node or path opens nothing.
        node?.tagPath?.apply { UdtHierarchyDialog.show(frame.context, this) }
    }
}
