/*
 * Adapts the panel's trait icon generator into a function from a node attribute to an icon group,
 * which may be null.
 */
package com.garvozo.ignition.designer.tags.frame.tagreporttool

import com.garvozo.ignition.client.tags.attribute.TagAttributeManager
import com.garvozo.ignition.common.tags.browsing.NodeAttribute

internal class TraitsIconFunction(private val panel: SearchFiltersPanel) :
    Function1<NodeAttribute, TagAttributeManager.IconGroup?> {
    override fun invoke(attribute: NodeAttribute): TagAttributeManager.IconGroup? {
        return panel.traitsFilterPanelIconGenerator(attribute)
    }
}
