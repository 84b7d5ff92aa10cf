package com.garvozo.ignition.designer.tags.tree.node

import com.garvozo.ignition.client.tags.tree.TagTreeModel
import com.garvozo.ignition.client.tags.tree.node.AbstractBrowseNode
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.client.tags.tree.node.ErrorNode
import com.garvozo.ignition.client.tags.tree.node.InfoNode
import com.garvozo.ignition.client.tags.tree.node.ValueNode
import com.garvozo.ignition.common.model.values.QualifiedValue
import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.common.tags.browsing.BrowseValue
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo
import com.garvozo.ignition.common.tags.config.EditRights
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent
import com.garvozo.ignition.common.tags.model.event.TagChangeListener
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath

import javax.swing.SwingUtilities
import javax.swing.tree.DefaultTreeModel

/**
 * The tree node implementation in the Designer.
 */
open class TagTreeNode(
    nodeInfo: NodeBrowseInfo?,
    private val parentNode: BrowseTreeNode?
) : AbstractTagTreeNode(nodeInfo), InfoNode, TagChangeListener, ValueNode {
    /**
     * Subscribes to the node's browse-value property rather than the tag itself, so events arrive
     * as BrowseValue updates; null when the node has no path.
     */
    protected open val subscriptionPath: TagPath? by lazy {
        tagPath?.let { PropertyAlteredTagPath(it, RuntimeTagProps.Browse_Value) }
    }

    protected open var cachedAllowedTypes: Set<TagTypeDescriptor>? = null

    protected open var subscribed = false

    /**
     * Null or Uncertain_InitialValue quality collapses to a fresh derivation of INITIAL_VALUE, so
     * getValue never returns null once assigned.
     */
    protected open var currentValue: QualifiedValue? = nodeInfo?.currentValue
        set(newValue) {
            field =
                if (newValue == null || newValue.quality.`is`(QualityCode.Uncertain_InitialValue)) {
                    QualifiedValue.INITIAL_VALUE.derive()
                } else {
                    newValue
                }
        }

    override fun getValue(): QualifiedValue? = currentValue

    override fun getEditRights(): EditRights? = parentNode?.editRights

    override fun getTagPath(): TagPath? = info?.fullPath

    override fun getTagType(): TagObjectType? = info?.objectType

    override fun getParent(): BrowseTreeNode? = parentNode

    /**
     * Reaches into our provider properties to find whether the provider has any restrictions on the config types
     * allowed anywhere in the provider.
     */
    override fun getAllowedNewObjectTypes(): Set<TagTypeDescriptor>? {
        // Attempt to cache whether or not we can create anything under us.
        if (cachedAllowedTypes == null) {
            // Nothing can be created under a node whose parent is a complex tag.
            cachedAllowedTypes = if (parentNode?.info?.objectType?.isComplexTag() != true) {
                // Uses info without a null check, so this assumes browse info is present for
                // non-complex parents.
                if (info.objectType === TagObjectType.UdtType) {
                    // If we're creating a child UDT, we don't want to allow users to nest UDTs in the same UDT.
                    getAllowedTypes()?.apply { remove(TagTypeDescriptor.UDT_TYPE) }
                } else {
                    null
                }
            } else {
                BrowseTreeNode.NO_TYPES
            }
        }

        // Request information from ourselves, then from the parent node.
        return cachedAllowedTypes ?: parentNode?.allowedNewObjectTypes
    }

    protected open fun getAllowedTypes(): MutableSet<TagTypeDescriptor>? {
        return (treeModel as? DefaultTreeModel)
            ?.root
            ?.let { it as? RootFrameNode }
            ?.providerProps
            ?.allowedTypes
            ?.toMutableSet()
    }

    /**
     * A node that isn't subscribed yet should subscribe unless its parent is an uninstalled root frame node or a
     * collapsed folder node.
     *
     * @return whether this node should subscribe now
     */
    private fun shouldSubscribe() =
        if (!subscribed) {
            // Nodes under an uninstalled root frame or a collapsed folder stay unsubscribed until
            // notifyVisibilityChange runs them again.
            if (parentNode is RootFrameNode) !parentNode.uninstalled
            else if (parentNode is FolderNode) parentNode.expanded
            else true
        } else {
            // If we're already subscribed, we're done here.
            false
        }

    override fun install(model: TagTreeModel, index: Int) {
        super.install(model, index)
        // Subscription follows installation so treeModel is set before unsubscribe can later use
        // it.
        subscribe(model)
    }

    override fun uninstall() {
        super.uninstall()
        unsubscribe()
    }

    private fun subscribe(model: TagTreeModel) {
        if (shouldSubscribe()) {
            model.subscribe(subscriptionPath, this)
            // The flag makes subscribe and unsubscribe idempotent; unsubscribe does nothing if
            // subscribe was skipped.
            subscribed = true
        }
    }

    private fun unsubscribe() {
        if (subscribed) {
            treeModel.unsubscribe(subscriptionPath, this)
            subscribed = false
        }
    }

    override fun createChildNode(childInfo: NodeBrowseInfo?): BrowseTreeNode {
        val childType = childInfo?.objectType
        // A child without an object type cannot be classified and is shown as an error node.
        return if (childType == null) {
            ErrorNode(this)
        } else if (folderTypes.contains(childType)) {
            FolderNode(childInfo, this)
        } else if (TagObjectType.Property == childType) {
            PropertyNode(childInfo, this)
        } else {
            TagTreeNode(childInfo, this)
        }
    }

    @Suppress("unused")
    protected open fun notifyVisibilityChange() {

        // Only subscribe if we can and we should.
        // Note that if the tree isn't visible at all, `visible` will be false, and this method will be
        //   a no-op.
        if (visible && shouldSubscribe()) {
            subscribe(treeModel)
            updateDescription()
        } else if (!visible) {
            // Hidden nodes drop their subscription; a visible, already-subscribed node falls
            // through with no change.
            unsubscribe()
        }
    }

    protected open fun updateDescription() {
        nodeDescriptionUpdater.add(this)
    }

    private fun updateTreeModel() {
        // The model must be notified on the event dispatch thread.
        if (SwingUtilities.isEventDispatchThread()) {
            treeModel.nodeChanged(this)
        } else {
            SwingUtilities.invokeLater { treeModel.nodeChanged(this) }
        }
    }

    override fun isLeaf(): Boolean {
        // if we don't have an info object yet, we're a leaf.
        return info == null || (tagType != TagObjectType.AtomicTag && !info!!.hasChildren())
    }

    override fun tagChanged(e: TagChangeEvent) {
        log.tracef("Tag tree node '%s' received tag change event: %s", this, e)

        // A BrowseValue can carry children, info and value changes at once; each flag is handled
        // independently below, and any other value is treated as a plain tag value.
        val value = e.value.value
        if (value is BrowseValue) {
            if (value.isChildrenConfigChange) {
                // reload children of this node if it is a "real" folder-like node
                if (allowsChildren && childStatus == AbstractBrowseNode.LoadingStatus.LOADED) {
                    log.debug("Reloading children due to node version change (value=${value.childrenConfigVersion})")
                    // Reload is deferred to the event dispatch thread because tag events arrive on
                    // other threads.
                    SwingUtilities.invokeLater { reload() }
                }
            }

            if (value.isInfoChange) {
                val newInfo = value.info
                if (newInfo != null) {
                    // Assumes info is already set whenever an info change arrives; a null info
                    // here throws.
                    info!!.updateDescription(newInfo)

                    // We only update the current value from the info if the
                    // browse value doesn't include a current value
                    if (!value.isValueChange) {
                        // Info changes without a value change take the value from the refreshed
                        // info; null or initial quality is normalised by the setter.
                        currentValue = info!!.currentValue
                    }

                    if (isVisible) {
                        updateTreeModel()
                    }
                } else {
                    log.debug("Invalid node info received for '$subscriptionPath'")
                }
            }

            // Runs after the info branch so a value carried in the event wins over the one taken
            // from the info.
            if (value.isValueChange) {
                currentValue = value.value
                if (isVisible) {
                    updateTreeModel()
                }
            }
        } else {
            currentValue = e.value
            if (isVisible) {
                updateTreeModel()
            }
        }
    }

    companion object {
        /**
         * Collects nodes whose descriptions should be updated.
         */
        interface NodeUpdater {
            fun add(node: TagTreeNode)
        }


        /**
         * Shared updater used by all [TagTreeNode] instances.
         */
        val nodeDescriptionUpdater: NodeUpdater = TagTreeNodeCompanionNodeDescriptionUpdaterClosure()
    }
}
