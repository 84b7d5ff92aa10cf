package com.garvozo.ignition.designer.tags.tree.node

import com.garvozo.ignition.client.tags.tree.TagTreeModel
import com.garvozo.ignition.client.tags.tree.node.AbstractBrowseNode
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.client.tags.tree.node.InfoNode
import com.garvozo.ignition.client.tags.tree.node.ValueNode
import com.garvozo.ignition.common.model.values.QualifiedValue
import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.common.tags.browsing.BrowseValue
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo
import com.garvozo.ignition.common.tags.browsing.NodeDescription
import com.garvozo.ignition.common.tags.config.EditRights
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent
import com.garvozo.ignition.common.tags.model.event.TagChangeListener
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath

import java.awt.EventQueue

import javax.swing.SwingUtilities
import javax.swing.tree.DefaultTreeModel

open class TagTreeNode(
    info: NodeBrowseInfo?,
    tagSource: TagSource,
    private val parent: BrowseTreeNode?,
) : AbstractTagTreeNode(info, tagSource), InfoNode, TagChangeListener, ValueNode {
    protected open var cachedAllowedTypes: Set<TagTypeDescriptor>? = null
    protected open var subscribed = false

    /**
     * Lazy, so the path is fixed from the first access; a later change to the node's info does not
     * move an existing subscription.
     */
    protected open val subscriptionPath: TagPath? by lazy {
        tagPath?.let { PropertyAlteredTagPath(it, RuntimeTagProps.Browse_Value) }
    }

    override fun getValue(): QualifiedValue? = currentValue

    override fun getEditRights(): EditRights? = parent?.editRights

    override fun getTagPath(): TagPath? = info?.fullPath

    override fun getTagType(): TagObjectType? = info?.objectType

    override fun getParent(): BrowseTreeNode? = parent

    override fun getAllowedNewObjectTypes(): Set<TagTypeDescriptor>? {
        // optimize lookups by caching results if possible
        if (cachedAllowedTypes == null) {
            // The result is cached only when it is non-null; a null result leaves the cache empty,
            // so the parent's answer is looked up again on each call and can follow later changes.
            cachedAllowedTypes = if (parent?.info?.objectType?.isComplexTag == true) {
                // if our parent is a complex tag, we aren't allowed to create anything new
                BrowseTreeNode.NO_TYPES
            } else if (info.objectType == TagObjectType.UdtType) {
                // use the tag provider's own restrictions of supported types, minus UDTs
                getAllowedTypes()?.apply { remove(TagTypeDescriptor.UDT_TYPE) }
            } else {
                null
            }
        }

        // Falling back to the parent means ordinary nodes inherit the nearest ancestor's
        // restriction.
        return cachedAllowedTypes ?: parent?.getAllowedNewObjectTypes()
    }

    protected open fun getAllowedTypes(): MutableSet<TagTypeDescriptor>? {
        val defaultTreeModel = treeModel as? DefaultTreeModel
        val rootFrameNode = defaultTreeModel?.root as? RootFrameNode
        // A copy is returned, so removing the UDT type from it leaves the provider's own set
        // unchanged.
        return rootFrameNode?.providerProps?.allowedTypes?.toMutableSet()
    }

    /**
     * Determine if this node should subscribe to value updates for this node.
     *
     * Returns `false` if this node is already subscribed.
     *
     * Defaults to `true` unless this node is contained within a [FolderNode] whose
     * `expanded` state is `false`.
     *
     * If this node is contained within a [RootFrameNode] whose provider has been
     * uninstalled, this will return `false` as well.
     *
     * @return true if this node should subscribe, false otherwise
     * @see [RootFrameNode]
     */
    open fun shouldSubscribe(): Boolean =
        !subscribed && (parent?.let { parent ->
            when (parent) {
                is RootFrameNode -> !parent.uninstalled
                is FolderNode -> parent.expanded
                else -> true
            }
        } ?: true)

    protected open var currentValue = info?.currentValue
        set(newValue) {
            // A null value or one still carrying the initial-value quality is replaced with a
            // fresh derived initial value, so the field is never null after assignment.
            field = if (newValue != null && !newValue.quality.`is`(QualityCode.Uncertain_InitialValue)) {
                // not the initial placeholder quality, so use it
                newValue
            } else {
                QualifiedValue.INITIAL_VALUE.derive()
            }
        }

    override fun install(model: TagTreeModel, index: Int) {
        super.install(model, index)
        subscribe(model)
    }

    override fun uninstall() {
        super.uninstall()
        unsubscribe()
    }

    private fun subscribe(model: TagTreeModel) {
        if (shouldSubscribe()) {
            // The flag is set only after subscribing, and shouldSubscribe checks it, so repeated
            // installs or visibility changes never register the same listener twice.
            model.subscribe(subscriptionPath, this)
            subscribed = true
        }
    }

    private fun unsubscribe() {
        if (subscribed) {
            // Uses the stored tree model rather than a passed one, so this must run before the
            // node loses its model.
            treeModel.unsubscribe(subscriptionPath, this)
            subscribed = false
        }
    }

    override fun notifyVisibilityChange() {
        // Becoming visible both subscribes and queues a batched description refresh; becoming
        // hidden only drops the subscription, and the description is left as it was.
        if (visible && shouldSubscribe()) {
            subscribe(treeModel)
            updateDescription()
        } else if (!visible) {
            unsubscribe()
        }
    }

    protected open fun updateDescription() {
        // postpone basic update of node, if many are expanded at once they can be grouped together
        nodeDescriptionUpdater.add(this)
    }

    private fun updateTreeModel() {
        // nodeChanged touches Swing state, so calls from tag threads are moved onto the event
        // dispatch thread.
        if (SwingUtilities.isEventDispatchThread()) {
            treeModel.nodeChanged(this)
        } else {
            SwingUtilities.invokeLater {
                treeModel.nodeChanged(this)
            }
        }
    }

    /**
     * Atomic tags are never leaves, even without children, so they stay expandable.
     */
    override fun isLeaf(): Boolean = info == null || (TagObjectType.AtomicTag != tagType && !info.hasChildren())

    override fun tagChanged(e: TagChangeEvent) {
        log.tracef("Tag tree node '%s' received tag change event: %s", this, e)

        val value = e.value.value
        if (value is BrowseValue) {
            if (value.isChildrenConfigChange) {
                // A change to the children before they have loaded is ignored, since the first
                // load will read the current children anyway.
                if (allowsChildren && childStatus === AbstractBrowseNode.LoadingStatus.LOADED) {
                    // version bump on the children portion of browsed node.  We can re-browse
                    log.debug("Reloading children due to node version change (value=${value.childrenConfigVersion})")
                    SwingUtilities.invokeLater { reload() }
                } // else, don't care.  we haven't loaded yet anyways
            }
            if (value.isInfoChange) {
                if (value.info == null) {
                    log.debug("Invalid node info received for '$subscriptionPath'")
                } else {
                    info.updateDescription(value.info)
                    // When the same event carries a value, that value is applied below and wins
                    // over the one in the new info.
                    if (!value.isValueChange) {
                        // if a value update was not also delivered, default to the node's existing value (tag browse)
                        currentValue = info.currentValue
                    } // else defer to that value
                    if (isVisible) {
                        updateTreeModel()
                    }
                }
            }
            // A browse value change refreshes the visible row so the new value is shown at once.
            if (value.isValueChange) {
                currentValue = value.value
                if (isVisible) {
                    updateTreeModel()
                }
            }
        } else {
            // plain value update
            currentValue = e.value
            if (isVisible) {
                updateTreeModel()
            }
        }
    }

    companion object {
        /** The shared browse-node logger, for the batch helpers outside the class. */
        internal val logger get() = log

        /**
         * Shared by every node: a single pending batch serves all trees, and the set drops repeat
         * requests for the same node within one window.
         */
        val nodeDescriptionUpdater: NodeUpdater = object : NodeUpdater {
            @Volatile
            private var scheduled = false
            private val nodesToUpdate = mutableSetOf<TagTreeNode>()

            // Synchronized with execute, so a node added while a batch runs waits and then lands
            // in a fresh set with a new schedule, not in the batch being cleared.
            @Synchronized
            override fun add(node: TagTreeNode) {
                nodesToUpdate.add(node)
                if (!scheduled) {
                    scheduled = true
                    // schedule incoming updates after a delay. This allows multiple request
                    // to be rolled into one single read request to the underlying tag provider.
                    node.treeModel.context.executionManager.executeOnce(::execute, 250)
                }
            }

            @Synchronized
            private fun execute() {
                val logError: (Throwable) -> Unit = NodeDescriptionUpdateErrorLogger
                try {
                    log.trace("Executing NodeDescriptionUpdate for ${nodesToUpdate.size} nodes")

                    // Grab an arbitrary TagTreeNode from the set. We just need a
                    // reference to get a `TagManager` from the `TreeModel`.
                    val tagManager = nodesToUpdate.first().treeModel.context.tagManager

                    // Snapshot the list of nodes we'll update since we clear the
                    // `nodesToUpdate` list directly after forming our request.
                    val nodes = nodesToUpdate.toList()

                    // Asynchronously fetch the updated node description
                    val readPaths =
                        nodes.map { node -> PropertyAlteredTagPath(node.tagPath, RuntimeTagProps.NodeDescription) }
                    val future = tagManager.readAsync(readPaths)

                    // The callback runs on whatever thread completes the future, after the lock is
                    // released and the shared set cleared, so it works only from the snapshot
                    // taken above.
                    future.whenComplete { values, e ->
                        if (e != null) {
                            logError(e)
                        } else {
                            // ensure our updates are applied on the swing thread
                            EventQueue.invokeLater {
                                // The read returns one value per requested path in order, so index
                                // i maps back to nodes[i] from the snapshot.
                                values.forEachIndexed { i, value ->
                                    if (value.quality.isGood) {
                                        (value.value as? NodeDescription)?.let { nodeDescription ->
                                            // Attempt to update this node
                                            val nodeToUpdate = nodes[i]

                                            // update current info instance
                                            nodeToUpdate.info?.updateDescription(nodeDescription)

                                            // reload loaded atomic tags that sit below a complex tag
                                            if (nodeToUpdate.tagType === TagObjectType.AtomicTag &&
                                                nodeToUpdate.childStatus === AbstractBrowseNode.LoadingStatus.LOADED &&
                                                nodeToUpdate.parent.isChildOfComplexNode()
                                            ) {
                                                nodeToUpdate.reload()
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    logError(e)
                } finally {
                    // reset incoming in preparation for next grouped update
                    scheduled = false
                    // Clearing in finally lets a failed batch still reset the state; otherwise
                    // scheduled would stay true and no later add would ever schedule another read.
                    nodesToUpdate.clear()
                }
            }

            // Walks up the parents until one is a complex tag; a parent with no tag type or no
            // parent ends the walk with false.
            private fun BrowseTreeNode?.isChildOfComplexNode(): Boolean =
                this?.let { parent ->
                    parent.tagType?.run { isComplexTag || parent.parent.isChildOfComplexNode() } ?: false
                } ?: false
        }

        /**
         * Groups node description updates into batches. Since many nodes can be
         * expanded or collapsed in rapid succession, performing node description
         * updates one at a time can quickly lead to a number of redundant calls
         * for the same node(s). This allows them to be grouped and executed all
         * at once. This implementation ignores duplicate requests for the same node.
         */
        interface NodeUpdater {
            fun add(node: TagTreeNode)
        }
    }
}
