/*
 * Represents one tag in the designer's tag tree as a Swing tree node that keeps its shown value
 * current through a tag subscription. The node subscribes to its Browse_Value property when
 * installed or made visible, if its parent permits, and drops the subscription on uninstall or
 * when hidden. Change events may reload children and refresh the node's info and value, then
 * notify the tree model on the event dispatch thread. A shared updater collects nodes that became
 * visible and reads their NodeDescription properties in one asynchronous batch, applying the
 * results on the event dispatch thread.
 */
package com.garvozo.ignition.designer.tags.tree.node

import com.garvozo.ignition.client.tags.model.ClientTagManager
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
    override val parent: BrowseTreeNode?
) : AbstractTagTreeNode(info, tagSource), InfoNode, TagChangeListener, ValueNode {

    /**
     * The initializer writes the backing field directly, so the setter's normalization applies
     * only to later assignments and the starting value can still be null.
     */
    protected open var currentValue: QualifiedValue? = info?.currentValue
        // null or initial-value updates are replaced by a derived initial value
        set(newValue) {
            field = if (newValue == null || newValue.quality.`is`(QualityCode.Uncertain_InitialValue)) {
                QualifiedValue.INITIAL_VALUE.derive()
            } else {
                newValue
            }
        }

    override val value: QualifiedValue? get() = currentValue
    /**
     * Edit rights come from the parent, so a node without a parent reports null.
     */
    override val editRights: EditRights? get() = parent?.editRights
    override val tagPath: TagPath? get() = info?.fullPath

    override val tagType: TagObjectType? get() = info?.objectType

    protected open var cachedAllowedTypes: Set<TagTypeDescriptor>? = null

    override val allowedNewObjectTypes: Set<TagTypeDescriptor>?
        get() = (if (cachedAllowedTypes == null) {
            // True unless the parent is known to be a complex tag; a missing parent or unknown
            // type counts as allowing children.
            val parentChildrenAllowed = parent?.info?.objectType?.isComplexTag != true

            cachedAllowedTypes = when {
                !parentChildrenAllowed -> BrowseTreeNode.NO_TYPES
                // A UDT definition gets the provider's allowed types minus UDT_TYPE; allowedTypes
                // hands back a fresh copy, so the removal leaves the provider's set intact.
                info.objectType == TagObjectType.UdtType -> allowedTypes?.apply {
                    remove(TagTypeDescriptor.UDT_TYPE)
                }
                else -> null
            }
            cachedAllowedTypes
        } else {
            cachedAllowedTypes
        }) ?: parent?.allowedNewObjectTypes

    protected open var subscribed = false
    /**
     * Computed once, so unsubscribe uses the same path that subscribe registered even if the
     * node's info later changes.
     */
    protected open val subscriptionPath: TagPath? by lazy {
        tagPath?.let {
            PropertyAlteredTagPath(it, RuntimeTagProps.Browse_Value)
        }
    }

    private val shouldSubscribe: Boolean
        get() = when {
            subscribed -> false
            parent is RootFrameNode -> !(parent as RootFrameNode).uninstalled
            parent is FolderNode -> (parent as FolderNode).expanded
            else -> true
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
        if (shouldSubscribe) {
            model.subscribe(subscriptionPath, this)
            subscribed = true
        }
    }

    private fun unsubscribe() {
        if (subscribed) {
            treeModel.unsubscribe(subscriptionPath, this)
            subscribed = false
        }
    }

    override fun isLeaf(): Boolean =
        info == null || (tagType !== TagObjectType.AtomicTag && !info.hasChildren())

    /**
     * A visible node that is already subscribed, or whose parent blocks subscription, is left as
     * it is.
     */
    override fun notifyVisibilityChange() {
        if (visible && shouldSubscribe) { // subscribe if necessary
            subscribe(treeModel)
            // A newly subscribed visible node also queues a batched NodeDescription read.
            updateDescription()
        } else if (!visible) { // unsubscribe if we're no longer visible
            unsubscribe()
        }
    }

    override fun tagChanged(e: TagChangeEvent) {
        log.tracef("Tag tree node '%s' received tag change event: %s", this, e)
        val value = e.value.value
        if (value is BrowseValue) {
            // Children are reloaded only if they were already loaded, and the reload is posted to
            // the Swing event thread.
            if (value.isChildrenConfigChange && allowsChildren && (childStatus == AbstractBrowseNode.LoadingStatus.LOADED)) {
                log.debug("Reloading children due to node version change (value=" + value.childrenConfigVersion + ")")
                SwingUtilities.invokeLater { reload() }
            }
            if (value.isInfoChange) {
                // we can get a new info without a new value
                if (value.info == null) {
                    log.debug("Invalid node info received for '$subscriptionPath'")
                } else {
                    info.updateDescription(value.info)

                    // If the same event also carries a new value, that value is applied below;
                    // otherwise the value comes from the fresh info and passes through the
                    // currentValue setter.
                    if (!value.isValueChange) {
                        currentValue = info.currentValue
                    }
                    if (isVisible) {
                        updateTreeModel()
                    }
                }
            }
            // Handled after the info change, so an explicit value in the event overrides the one
            // in the new info.
            if (value.isValueChange) {
                currentValue = value.value
                if (isVisible) {
                    updateTreeModel()
                }
            }
        } else {
            // A non-browse event carries the qualified value itself, which replaces the current
            // value.
            currentValue = e.value
            if (isVisible) {
                updateTreeModel()
            }
        }
    }

    protected open fun updateDescription() {
        nodeDescriptionUpdater.add(this)
    }

    private fun updateTreeModel() {
        // nodeChanged must run on the event dispatch thread, so calls from other threads are
        // posted with invokeLater.
        if (SwingUtilities.isEventDispatchThread()) {
            treeModel.nodeChanged(this)
        } else {
            SwingUtilities.invokeLater { treeModel.nodeChanged(this) }
        }
    }

    protected open val allowedTypes: MutableSet<TagTypeDescriptor>?
        get() = ((treeModel as? DefaultTreeModel)?.root as? RootFrameNode)?.providerProps?.allowedTypes?.toMutableSet()

    companion object {
        // batches description reads for nodes that became visible
        val nodeDescriptionUpdater: NodeUpdater = object : NodeUpdater {
            // Set by the first add of a batch and cleared when execute finishes, so one execution
            // is scheduled per batch.
            @Volatile
            private var scheduled = false
            private val nodesToUpdate = mutableSetOf<TagTreeNode>()

            @Synchronized
            override fun add(node: TagTreeNode) {
                nodesToUpdate.add(node)
                // Nodes added before execute runs join the pending set without scheduling again.
                if (!scheduled) {
                    scheduled = true
                    node.treeModel.context.executionManager.executeOnce(this::execute, 250)
                }
            }

            private fun execute() {
                synchronized(this) {
                    try {
                        log.trace("Executing NodeDescriptionUpdate for ${nodesToUpdate.size} nodes")

                        val context = nodesToUpdate.first().treeModel.context
                        val tagManager: ClientTagManager = context.tagManager
                        // The snapshot fixes the order, so the read result at index i is applied
                        // to nodes[i] even after the pending set is cleared below.
                        val nodes = nodesToUpdate.toList()
                        val readPaths = nodes.map { PropertyAlteredTagPath(it.tagPath, RuntimeTagProps.NodeDescription) }
                        tagManager.readAsync(readPaths).whenComplete { values, e ->
                            if (e != null) {
                                log.debug("Error executing NodeDescription update: ", e)
                            } else {
                                EventQueue.invokeLater {
                                    values.forEachIndexed { i, v ->
                                        if (v.quality.isGood) {
                                            // Only good-quality results holding a NodeDescription
                                            // are applied; any other result skips just that node.
                                            val description = v.value as? NodeDescription ?: return@forEachIndexed
                                            nodes[i].info?.updateDescription(description)
                                            // loaded atomic tags below a complex tag are reloaded after a description update
                                            if (nodes[i].tagType === TagObjectType.AtomicTag && nodes[i].childStatus == AbstractBrowseNode.LoadingStatus.LOADED && isChildOfComplexNode(nodes[i].parent)) {
                                                nodes[i].reload()
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        log.debug("Error executing NodeDescription update: ", e)
                    } finally {
                        // This runs right after the read is issued, not when it completes, so new
                        // adds can schedule the next batch while results are pending; the
                        // completion handler works on its own snapshot.
                        scheduled = false
                        nodesToUpdate.clear()
                    }
                }
            }

            // Walks up the ancestors and returns true at the first complex tag; it returns false
            // at the root or at the first ancestor with a null tag type, even if a higher ancestor
            // is complex.
            private fun isChildOfComplexNode(parent: BrowseTreeNode?): Boolean {
                if (parent == null) {
                    return false
                }
                val type = parent.tagType ?: return false
                return if (type.isComplexTag) {
                    true
                } else isChildOfComplexNode(parent.parent)
            }
        }

        // Receives nodes whose descriptions should be refreshed; the shared implementation above
        // batches them.
        interface NodeUpdater {
            fun add(node: TagTreeNode)
        }
    }
}
