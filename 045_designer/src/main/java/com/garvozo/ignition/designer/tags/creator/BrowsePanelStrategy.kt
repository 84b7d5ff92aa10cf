/*
 * Defines what a tag-creator strategy supplies: fixed Swing panels and import controls, flows for
 * the titles, browse tree, edited node and staging description, and a suspending import of browsed
 * nodes into staging. The default commit starts a one-shot listener on the session's staged
 * details in the session scope, then asks the session to commit staging. When that listener gets a
 * value, it may signal success and then reloads the staging root.
 */
package com.garvozo.ignition.designer.tags.creator

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.designer.tags.tree.node.staging.StagedNode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch
import java.util.function.Consumer
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTree
import javax.swing.tree.TreeNode

/**
 * Supplies the browse and staging panels of the tag creator and imports browsed nodes into staging.
 */
interface BrowsePanelStrategy<T : TreeNode> : Consumer<List<T>> {
    val session: TagCreatorSession
    val browsePanel: JPanel
    val stagingPanel: StagingTreeContainerPanel?
    val importActions: List<JComponent>
    val creatorTitle: String?
    val creatorSubtitle: String?
    val browseTitle: Flow<String?>
    val browseTree: Flow<JTree>
    val editNode: Flow<StagedNode>
    val stagingDescription: Flow<String>

    suspend fun importNodes(
        nodes: List<T>,
        dropNode: BrowseTreeNode?,
    )

    suspend fun commit(refresh: Boolean, onSuccess: (() -> Unit)?) {
        session.scope.launch {
            session.stagedDetails
                .take(1)
                .collect {
                    if (it.quality.none(QualityCode::isBadOrError)) {
                        onSuccess?.invoke()
                    }

                    reloadStagingRoot()
                }
        }

        session.commitStaging()
    }

    suspend fun reloadStagingRoot()
}
