/*
 * Builds tag-tree children by browsing the designer's tag manager asynchronously with an optional
 * filter, waiting up to 60 seconds. A failure is logged and shown as a single ErrorNode instead of
 * being thrown. Successful descriptions pass through the overridable createNode and are then
 * sorted with TAG_COMP. Config access does nothing here: getConfig returns an empty result and
 * updateConfig ignores its input.
 */
package com.garvozo.ignition.designer.tags.tree.node

import com.garvozo.ignition.client.tags.tree.node.AbstractBrowseNode
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.client.tags.tree.node.ErrorNode
import com.garvozo.ignition.common.browsing.BrowseFilter
import com.garvozo.ignition.common.browsing.Results
import com.garvozo.ignition.common.config.BoundPropertySetDiff
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo
import com.garvozo.ignition.common.tags.browsing.NodeDescription
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.suspend
import org.apache.log4j.Logger
import java.util.concurrent.TimeUnit

open class TagProviderSource(
    val context: DesignerContext,
    private val filter: BrowseFilter = BrowseFilter.NONE
) : TagSource {

    override suspend fun browse(parent: BrowseTreeNode, path: TagPath, single: Boolean): List<BrowseTreeNode> {
        var tags: Results<NodeDescription>? = null
        var loadingEx: Exception? = null
        try {
            val cf = context.tagManager.browseAsync(PropertyAlteredTagPath(path, null), filter)
            // Any exception from starting or awaiting the browse is caught below.
            tags = cf.suspend(60, TimeUnit.SECONDS)
        } catch (ex: Exception) {
            Logger.getLogger(javaClass).error("Error loading tags underneath $path", ex)
            loadingEx = ex
        }

        // The capacity comes from totalAvailableSize, or 1 when no results arrived, which fits the
        // lone ErrorNode.
        val nodes = ArrayList<BrowseTreeNode>(tags?.totalAvailableSize ?: 1)
        if (loadingEx != null) {
            nodes.add(ErrorNode(parent, loadingEx.message))
        } else {
            // Null results leave the list empty without reporting an error.
            tags?.results?.let { results ->
                for (descriptor in results) {
                    nodes.add(createNode(NodeBrowseInfo.create(path, descriptor), parent))
                }
                nodes.sortWith(AbstractBrowseNode.TAG_COMP)
            }
        }

        return nodes
    }

    /**
     * A null info or object type gives an ErrorNode, folder types give a FolderNode, a Property
     * gives a PropertyNode, and anything else gives a TagTreeNode.
     */
    open fun createNode(childInfo: NodeBrowseInfo?, parent: BrowseTreeNode): BrowseTreeNode =
        when (childInfo?.objectType) {
            null -> ErrorNode(parent)
            in AbstractBrowseNode.folderTypes -> FolderNode(childInfo, this, parent)
            TagObjectType.Property -> PropertyNode(childInfo, this, parent)
            else -> TagTreeNode(childInfo, this, parent)
        }

    /**
     * This always returns no configuration and an empty UDT type list.
     */
    override suspend fun getConfig(path: TagPath): TagConfigResult = TagConfigResult(null, listOf())

    override suspend fun updateConfig(path: TagPath, config: BoundPropertySetDiff) {
        // no-op
    }
}
