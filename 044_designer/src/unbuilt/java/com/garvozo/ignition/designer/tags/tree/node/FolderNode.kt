/*
 * Tree node for a tag folder that watches change events carrying a child config version, either
 * inside a BrowseValue or as a bare Long, and reloads its children when that version rises or the
 * folder reports Bad_NotFound. The first good event only records the baseline version. A reload
 * starts an async read of the folder's NodeDescription property to refresh info, and separately
 * queues a children reload on the Swing event thread. Description-only changes just repaint the
 * node.
 */
package com.garvozo.ignition.designer.tags.tree.node

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.model.values.QualifiedValue
import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.common.tags.browsing.BrowseValue
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo
import com.garvozo.ignition.common.tags.browsing.NodeDescription
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath

import javax.swing.SwingUtilities

class FolderNode(info: NodeBrowseInfo?, parent: BrowseTreeNode?) : TagTreeNode(info, parent) {
    var expanded = false

    /**
     * Stays false until the first good value arrives, so the first version seen sets the baseline
     * without reloading, and a Bad_NotFound before then is ignored.
     */
    private var initialized = false
    private var childConfigVersion: Long = 0

    // Reloads the children when the child config version advances or the folder is no longer found
    override fun tagChanged(e: TagChangeEvent) {
        var needsUpdate = false
        var infoChanged = false

        val value = e.value
        if (value.quality.isGood) {
            value.value?.let {
                var newChildVersion: Long = 0
                when (it) {
                    is BrowseValue -> {
                        newChildVersion = it.childrenConfigVersion
                        if (it.isInfoChange) {
                            info.updateDescription(it.info)
                            infoChanged = true
                        }
                    }
                    else -> {
                        // Any payload that is not a BrowseValue is read as a bare version number.
                        newChildVersion = it as Long
                    }
                }

                if (!initialized) {
                    initialized = true
                    childConfigVersion = newChildVersion
                } else if (childConfigVersion < newChildVersion) {
                    childConfigVersion = newChildVersion

                    needsUpdate = true
                }
            }
        } else if (initialized && e.value.quality != null && QualityCode.Bad_NotFound.code == e.value.quality.code) {
            needsUpdate = true
        }
        if (needsUpdate) {
            readAndReload()
        } else if (infoChanged) {
            // The tree model is notified through invokeLater so the update runs on the Swing event
            // thread.
            javax.swing.SwingUtilities.invokeLater { treeModel.nodeChanged(this@FolderNode) }
        }
    }

    private fun readAndReload() {
        treeModel.tagManager
            .readAsync(listOf(PropertyAlteredTagPath(tagPath, RuntimeTagProps.NodeDescription)))
            .whenCompleteAsync { vals: List<QualifiedValue>?, ex: Throwable? ->
                if (ex != null) {
                    log.error("Error retrieving browse info: ", ex)
                } else {
                    getNodeDesc(vals)?.let {
                        info = NodeBrowseInfo(tagPath, it)
                    }
                }
            }

        // The reload is queued at once rather than after the read completes, so it can run before
        // info is replaced.
        SwingUtilities.invokeLater {
            reload()
        }
    }

    private fun getNodeDesc(values: List<QualifiedValue>?): NodeDescription? =
        values?.takeIf { it.isNotEmpty() }?.let {
            // Only the first value is used, matching the single path that was read; a missing or
            // non-NodeDescription value yields null, and info is left as it was.
            it[0]?.value as? NodeDescription
        }

    /**
     * UDT type folders allow only new UDT types and folders; every other folder uses the parent's
     * set.
     */
    override fun getAllowedNewObjectTypes(): Set<TagTypeDescriptor>? =
        when (info.objectType) {
            TagObjectType.UdtType -> {
                setOf(TagTypeDescriptor.UDT_TYPE, TagTypeDescriptor.FOLDER)
            }
            else -> super.getAllowedNewObjectTypes()
        }
}
