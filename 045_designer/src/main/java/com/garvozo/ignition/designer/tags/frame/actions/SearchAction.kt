/*
 * Opens the search and replace dialog with the tag search provider. The search is limited to the
 * provider at the root of the current tree. If the root is not a RootFrameNode or has no name,
 * nothing opens.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.common.BundleUtil.i18n
import com.garvozo.ignition.designer.findreplace.SearchReplaceDialog
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.frame.TagBrowserFrame
import java.awt.event.ActionEvent
import java.beans.PropertyChangeSupport

class SearchAction(frame: TagBrowserFrame, support: PropertyChangeSupport) :
    TagAction(frame.context as DesignerContext, i18n("Actions.TagSearch.Name"), VectorIcons.get("search"), support) {

    override fun actionPerformed(e: ActionEvent) {
        // The scope is a one-element list holding the root's name, whatever nodes are selected.
        providerNode?.name?.also { currentProvider ->
            SearchReplaceDialog.open(context, context.getSearchProvider("ignition.tags"), listOf(currentProvider))
        }
    }
}
