/*
 * A staging tag tree that turns each selection change into three boolean state flows saying
 * whether the selection may be renamed, edited or deleted, and drops the inherited edit listener
 * so the tree offers no in-place tag editing. Rename and delete both walk the parent chain through
 * notInUdt.
 */
package com.garvozo.ignition.designer.tags.tree

import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.model.TagProviderProps
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.tree.node.staging.StagedNode
import com.garvozo.ignition.designer.tags.tree.node.staging.StagingNode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class StagingTree(
    context: DesignerContext,
    tagModel: TagFrameTreeModel,
    title: String,
    props: TagProviderProps? = null,
) : TagFrameTree(context, tagModel, title, props = props) {

    private val _canRenameSelection = MutableStateFlow(true)
    private val _canEditSelection = MutableStateFlow(false)
    private val _canDeleteSelection = MutableStateFlow(false)

    /**
     * Throws ClassCastException during construction if the model's root is not a RootStagingNode.
     */
    val root: RootStagingNode = tagModel.root as RootStagingNode
    val canRenameSelection: StateFlow<Boolean> = _canRenameSelection
    val canEditSelection: StateFlow<Boolean> = _canEditSelection
    val canDeleteSelection: StateFlow<Boolean> = _canDeleteSelection

    init {
        // A provider named "client" gets VisionRenderer; any other name, or null props, gets
        // StagingRenderer.
        cellRenderer = if (props?.name == "client") VisionRenderer(context) else StagingRenderer()

        addTreeSelectionListener {
            val selected = selectionPaths?.map { it.lastPathComponent }

            // a node can only be renamed if none of its ancestors is a udt type or udt instance
            _canRenameSelection.value = if (selected?.size == 1 && selected[0] is StagedNode) {
                val node = selected[0] as StagedNode
                notInUdt(true, node, true)
            } else {
                false
            }

            // folders have nothing to be edited
            _canEditSelection.value = if (selected?.size == 1 && selected[0] is StagedNode) {
                val node = selected[0] as? StagedNode
                // Any single staged node that is not a Folder can be edited.
                node?.tagType != TagObjectType.Folder
            } else {
                false
            }

            // only staged nodes that are not inside a udt type can be deleted
            _canDeleteSelection.value = if (selected == null) false else selected.all {
                // Delete passes false for notInUdtInstance, so only UdtType ancestors block it,
                // not UdtInstance ones. For example, a staged tag inside a UdtInstance can be
                // deleted but not renamed.
                it is StagingNode && it.isStaged && notInUdt(true, it, false)
            }
        }

        // StagingTree shouldn't allow for any kind of tag editing
        removeTreeWillExpandListener(editListener)
        removeMouseListener(editListener)
    }

    companion object {
        /**
         * isRoot marks the starting node, whose own type is never checked. The walk returns true
         * when the parent is null or not a StagedNode.
         */
        private fun notInUdt(isRoot: Boolean, node: StagingNode?, notInUdtInstance: Boolean): Boolean {
            return if (node == null) {
                true
            } else if (!isRoot && node.tagType == TagObjectType.UdtType) {
                false
            } else if (!isRoot && notInUdtInstance && node.tagType == TagObjectType.UdtInstance) {
                false
            } else {
                notInUdt(false, node.parent as? StagedNode, notInUdtInstance)
            }
        }
    }
}
