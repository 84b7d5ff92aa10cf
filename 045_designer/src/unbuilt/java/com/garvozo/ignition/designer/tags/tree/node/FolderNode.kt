/*
 * A folder node in the tag tree that watches change events for its own tag and decides when its
 * children must be reloaded. Each good event carries either a BrowseValue or a plain Long that
 * holds the children's config version. The first good event only records that version. Later
 * events cause a reload when the version rises, or when the tag is reported as not found. A reload
 * starts an async re-read of the node description, which replaces the browse info when it arrives,
 * and it also queues a reload of the children on the Swing thread. Changes that affect only the
 * info just tell the tree model that the node changed.
 */
package com.garvozo.ignition.designer.tags.tree.node

import com.garvozo.ignition.client.tags.tree.node.AbstractBrowseNode
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.model.values.QualifiedValue
import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.common.tags.browsing.BrowseValue
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo
import com.garvozo.ignition.common.tags.browsing.NodeDescription
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.model.event.InvalidListenerException
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath
import javax.swing.SwingUtilities

class FolderNode(
    info: NodeBrowseInfo?, tagSource: TagSource,
    parent: BrowseTreeNode
) : TagTreeNode(info, tagSource, parent) {
    /**
     * Set by the first good event, so the first version seen becomes the baseline and does not
     * count as a change.
     */
    private var initialized = false

    var expanded: Boolean = false

    /**
     * This is the highest children config version seen so far. With 4 stored, an event carrying 5
     * causes a reload, while events carrying 4 or 3 do not.
     */
    private var childConfigVersion: Long = 0
    @Throws(InvalidListenerException::class)
    public override fun tagChanged(e: TagChangeEvent) {
        var needUpdate = false
        var changed = false

        var configVersion: Long = 0
        // Bad or null values skip version tracking. Of those, only a Bad_NotFound quality seen
        // after initialization forces a reload.
        if (e.value.quality.isGood && e.value.value != null) {
            val value = e.value.value
            if (value is BrowseValue) {
                configVersion = value.childrenConfigVersion
                if (value.isInfoChange) {
                    info.updateDescription(value.info)
                    changed = true
                }
            } else {
                // Any value that is not a BrowseValue is read as the version number itself.
                configVersion = (value as Long)
            }
            if (!initialized) {
                initialized = true
                childConfigVersion = configVersion
            } else if (childConfigVersion < configVersion) {
                childConfigVersion = configVersion
                needUpdate = true
            }
        } else if (initialized && e.value.quality != null && QualityCode.Bad_NotFound.code == e.value.quality.code) {
            needUpdate = true
        }

        // A reload takes priority. nodeChanged is posted to the Swing thread only when the info
        // changed without a version increase.
        if (needUpdate) {
            readAndReload()
        } else if (changed) {
            SwingUtilities.invokeLater(Runnable { treeModel.nodeChanged(this) })
        }
    }

    private fun readAndReload() {
        treeModel.getTagManager()
            .readAsync(listOf(PropertyAlteredTagPath(tagPath, RuntimeTagProps.NodeDescription))) // re-read the node desc
            .whenCompleteAsync { vals: List<QualifiedValue?>?, ex: Throwable? ->
                if (ex != null) {
                    AbstractBrowseNode.log.error("Error retrieving browse info: ", ex)
                } else {
                    val nodeDesc = getNodeDesc(vals)
                    if (nodeDesc != null) {
                        info = NodeBrowseInfo(tagPath, nodeDesc)
                    }
                }
            }
        // The reload is queued at once rather than after the read completes, so the new info and
        // the reload can finish in either order.
        SwingUtilities.invokeLater(Runnable { reload() })
    }

    private fun getNodeDesc(values: List<QualifiedValue?>?): NodeDescription? {
        // Only a first value that is a NodeDescription is returned. Null, empty or other values
        // give null, and the info is then left as it was.
        return if ((values != null) && !values.isEmpty()) (values.get(0)?.value as? NodeDescription) else null
    }

    override fun getAllowedNewObjectTypes(): Set<TagTypeDescriptor>? {
        // a UDT folder only offers UDT instances and folders; anything else uses the default set.
        val objectType = info.objectType
        if (objectType === TagObjectType.UdtType) {
            return setOf(
                TagTypeDescriptor.UDT_TYPE,
                TagTypeDescriptor.FOLDER
            )
        }
        return super.getAllowedNewObjectTypes()
    }
}
