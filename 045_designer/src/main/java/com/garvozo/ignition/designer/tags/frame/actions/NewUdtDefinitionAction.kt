/*
 * Specializes the new-tag action for creating a UDT definition. It passes the tree, the localized
 * name and a descriptor of object type UdtType to the base action, then sets the description
 * texts.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.common.BundleUtil.i18n
import com.garvozo.ignition.common.i18n.LocalizedString
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.designer.tags.tree.TagFrameTree
import javax.swing.Action

class NewUdtDefinitionAction(tree: TagFrameTree) : NewTagAction(
    tree,
    i18n("Actions.NewUDTType.Name"),
    TagTypeDescriptor(TagObjectType.UdtType, null, LocalizedString("Actions.NewUDTType.Name"))
) {
    init {
        // The same localized text serves as both the short description, which Swing shows as a
        // tooltip, and the long description.
        val desc = i18n("Actions.NewUDTType.Desc")
        putValue(Action.SHORT_DESCRIPTION, desc)
        putValue(Action.LONG_DESCRIPTION, desc)
    }
}
