/*
 * Folder node in the tag tree that uses change events on its own tag to decide when to refresh.
 * tagChanged takes a children config version from each good event: the first one sets a baseline,
 * and later higher versions trigger a reload. A Bad_NotFound quality after initialization also
 * triggers a reload. A reload is a delayed background job that re-reads the node description and
 * then calls reload on the Swing event thread. Info-only changes just repaint the node.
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
import com.garvozo.ignition.common.tags.model.event.InvalidListenerException
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath
import java.awt.EventQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

open class FolderNode(
    info: NodeBrowseInfo?,
    tagSource: TagSource,
    parent: BrowseTreeNode
) : TagTreeNode(info, tagSource, parent) {

    private val scope = CoroutineScope(Dispatchers.Default)
    /**
     * Highest children config version seen so far; it only ever increases.
     */
    private var childConfigVersion: Long = 0
    /**
     * Stays false until the first good event, which only records its version, so the initial value
     * never triggers a reload.
     */
    private var initialized = false
    /**
     * Pending reload job; each new reload cancels the previous one, so a burst of changes
     * collapses into one reload.
     */
    private var reloadingJob: Job? = null
    var expanded: Boolean = false

    @Throws(InvalidListenerException::class)
    override fun tagChanged(e: TagChangeEvent) {
        var needUpdate = false
        var changed = false
        var configVersion: Long = 0
        // With good quality and a value present, a BrowseValue supplies the version and any info
        // change; any other value is cast directly to the version.
        if (e.value.getQuality()
                .isGood() && e.value.getValue() != null
        ) {
            if (e.value.getValue() is BrowseValue) {
                val v: BrowseValue = e.value.getValue() as BrowseValue
                configVersion = v.getChildrenConfigVersion()
                if (v.isInfoChange()) {
                    info.updateDescription(v.getInfo())
                    changed = true
                }
            } else {
                // A value that is neither a BrowseValue nor a Long makes this cast throw out of
                // the handler.
                configVersion = e.value.getValue() as Long
            }
            if (!initialized) {
                initialized = true
                childConfigVersion = configVersion
            } else if (childConfigVersion < configVersion) {
                childConfigVersion = configVersion
                needUpdate = true
            }
        } else if (initialized && QualityCode.Bad_NotFound.getCode() == e.value.getQuality().getCode()) {
            needUpdate = true
        }
        if (needUpdate) {
            if (reloadingJob != null) {
                reloadingJob!!.cancel()
            }

            reloadingJob = scope.launch {
                // The 100 ms delay gives a following event time to cancel this job before any read
                // starts.
                delay(100)
                executeReadAndReload().await()

                // reload is posted to the Swing event thread, after the read has completed,
                // because it touches the tree.
                EventQueue.invokeLater({ this@FolderNode.reload() });
            }
        } else if (changed) {
            // An info change with no version bump only repaints this node, on the event thread.
            EventQueue.invokeLater {
                treeModel.nodeChanged(this@FolderNode)
            }
        }
    }

    private fun executeReadAndReload(): Deferred<Unit> {
        return scope.async {
            try {
                // Blocks a Default-dispatcher thread for up to 5 seconds while reading this tag's
                // NodeDescription property.
                val list: MutableList<QualifiedValue?>? = treeModel.tagManager.readAsync(
                    listOf(
                        PropertyAlteredTagPath(
                            this@FolderNode.tagPath,
                            RuntimeTagProps.NodeDescription
                        )
                    )
                )
                    .get(5, TimeUnit.SECONDS)
                // A null or empty result, or a value that is not a NodeDescription, leaves info as
                // it is.
                val desc = list?.firstOrNull()
                    ?.value as? NodeDescription

                if (desc != null) {
                    info = NodeBrowseInfo(tagPath, desc)
                }
            } catch (e: TimeoutException) {
                // a timed-out read keeps the current info
            } catch (e: Exception) {
                // Other failures are logged and swallowed, so the Deferred completes normally and
                // the reload still follows.
                log.error("Error retrieving browse info: ", e)
            }
        }
    }

    override fun getAllowedNewObjectTypes(): Set<TagTypeDescriptor>? {
        // A UDT-type folder allows only UDT types and folders to be created inside it; any other
        // folder uses the parent class's rules.
        if (info.getObjectType() == TagObjectType.UdtType) {
            return setOf(TagTypeDescriptor.UDT_TYPE, TagTypeDescriptor.FOLDER)
        } else {
            return super.allowedNewObjectTypes
        }
    }
}
