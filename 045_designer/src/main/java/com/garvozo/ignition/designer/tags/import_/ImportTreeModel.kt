/*
 * Builds the Swing tree model for one import browse tab, rooted at a provider node named by the
 * session key at the given tag path. The root folder node receives the session, this model and a
 * filter; on the tags tab the filter drops the "_types_" folder and UDT definitions, while other
 * tabs pass every node.
 */
package com.garvozo.ignition.designer.tags.import_

import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo
import com.garvozo.ignition.common.tags.browsing.NodeDescription
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.designer.tags.creator.TagCreatorSession
import com.garvozo.ignition.designer.tags.import_.ImportBrowsePanel.TabSelection

import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel

class ImportTreeModel(tab: TabSelection, session: TagCreatorSession, val path: TagPath) :
    DefaultTreeModel(DefaultMutableTreeNode()) {
    init {
        // On the tags tab, the UDT types folder and UDT definitions are hidden
        fun filter(desc: NodeDescription): Boolean {
            return if (tab == TabSelection.TAGS) {
                "_types_" != desc.name && TagObjectType.UdtType != desc.objectType
            } else {
                true
            }
        }

        // The synthetic root description is a provider flagged as having children.
        val desc = NodeDescription.NodeDescriptionBuilder()
            .objectType(TagObjectType.Provider)
            .name(session.key)
            .hasChildren(true)
            .build()
        val info = NodeBrowseInfo(path, desc)
        // The root needs a reference to this model, so it is built here rather than in the
        // superclass call.
        val root = ImportFolderTreeNode(session, this, null, { desc: NodeDescription -> filter(desc) }, info)
        // Replaces the empty placeholder node given to the DefaultTreeModel constructor.
        setRoot(root)
    }
}
