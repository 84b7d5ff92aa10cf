/*
 * Specializes NewTagAction to create folders by passing a Folder descriptor with no sub id, and
 * gives the action a localized name plus one localized text used for both its short and long
 * descriptions.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.common.BundleUtil.i18n
import com.garvozo.ignition.common.i18n.LocalizedString
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.designer.tags.tree.TagFrameTree
import javax.swing.Action

class NewFolderAction(
    tree: TagFrameTree
) : NewTagAction(
    tree,
    i18n("Actions.NewFolder.Name"),
    TagTypeDescriptor(TagObjectType.Folder, null, LocalizedString("Actions.NewFolder.Name"))
) {
    init {
        i18n("Actions.NewFolder.Desc").also { desc ->
            putValue(Action.SHORT_DESCRIPTION, desc)
            putValue(Action.LONG_DESCRIPTION, desc)
        }
    }
}
