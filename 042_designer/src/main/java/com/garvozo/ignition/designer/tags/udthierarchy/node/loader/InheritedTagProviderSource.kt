/*
 * Builds the children of a tag path for a UDT hierarchy view by browsing the local path and
 * comparing it against a matching path under an inherited root. browse() maps the local path with
 * inheritedPath(). It then passes both child lists to setAttributes(), which moves children that
 * also exist in the inherited list to the front and rebuilds their display attributes. For a
 * complex tag under a UDT type, getParameterNode() adds a "Parameters" node built from the tag's
 * Parameters config, read through the tag manager. Tag nodes it creates are wrapped in
 * NoSubscribeTagTreeNode, and config reads and writes are stubbed to return nothing.
 */
package com.garvozo.ignition.designer.tags.udthierarchy.node.loader

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.browsing.BrowseFilter
import com.garvozo.ignition.common.config.BoundPropertySet
import com.garvozo.ignition.common.config.BoundPropertySetDiff
import com.garvozo.ignition.common.tags.attribute.CommonTagAttributes
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo
import com.garvozo.ignition.common.tags.browsing.NodeDescription
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.tags.paths.BasicTagPath
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.suspend
import com.garvozo.ignition.designer.tags.tree.node.TagConfigResult
import com.garvozo.ignition.designer.tags.tree.node.TagProviderSource
import com.garvozo.ignition.designer.tags.tree.node.TagTreeNode
import com.garvozo.ignition.designer.tags.udthierarchy.node.NoSubscribeTagTreeNode
import com.garvozo.ignition.designer.tags.udthierarchy.node.UdtHierarchyMemberRenderer
import com.garvozo.ignition.designer.tags.udthierarchy.node.UdtParameterNode

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope

/**
 * rootInheritedPath and rootLocalPath are paired roots, so a local path under rootLocalPath maps
 * to the same relative path under rootInheritedPath. When ignoreInherited is true, the Inherited
 * markers are left out.
 */
internal class InheritedTagProviderSource(
    context: DesignerContext,
    private val scope: CoroutineScope,
    private val rootInheritedPath: TagPath?,
    private val rootLocalPath: TagPath,
    private val ignoreInherited: Boolean
) : TagProviderSource(
    context,
    BrowseFilter().apply { meta = BrowseFilter.Meta(true) }
) {

    override suspend fun browse(
        parent: BrowseTreeNode,
        path: TagPath,
        single: Boolean
    ): List<BrowseTreeNode> {
        // Both browses pass false for single, whatever the caller asked.
        val local = super.browse(parent, path, false)
        val parameterNode = if (inUdt(parent) && parent.tagType.isComplexTag) {
            getParameterNode(parent, parent.tagPath)
        } else {
            null
        }

        val inheritedPath = inheritedPath(path)
        val inheritedChildren = if (inheritedPath == null) {
            emptyMap()
        } else {
            // Children are keyed by name, so a local child counts as inherited only if the
            // inherited path has a child with the same name. With duplicate names, the last one
            // wins.
            super.browse(parent, inheritedPath, false).associateBy { it.name }
        }

        val localChildren = setAttributes(local, inheritedChildren)
        return buildList {
            addAll(localChildren)
            // The parameter node, when present, always comes after all tag children.
            parameterNode?.also { add(it) }
        }
    }

    /**
     * Returns `true` if [parent] or any of its ancestors is a UDT type.
     */
    private fun inUdt(parent: BrowseTreeNode?): Boolean {
        // Walks up the parent chain, so the node itself or any ancestor of type UdtType makes this
        // true.
        return when {
            parent == null -> false
            parent.tagType == TagObjectType.UdtType -> true
            else -> inUdt(parent.parent)
        }
    }

    private suspend fun getParameterNode(parent: BrowseTreeNode, path: TagPath): BrowseTreeNode? {
        val set = getParameters(path) ?: return null
        var inherited = 0
        var printStarExtended = false

        // Inherited parameters are placed first, in their original order
        val children = mutableListOf<UdtParameterNode>()
        set
            .values
            .forEachIndexed { i: Int, pv ->
                var actualIndex = i
                val description = NodeDescription
                    .newBuilder()
                    .name(pv.property.name)
                    .hasChildren(false)
                    .objectType(TagObjectType.Node)
                    .let { builder ->
                        val paramInherited = set.isInherited(pv.property)

                        if (!ignoreInherited && paramInherited) {
                            builder.attributes(UdtHierarchyMemberRenderer.Inherited)
                            // Inherited parameters are inserted at the running count of inherited
                            // ones. For values [A local, B inherited, C inherited], the list grows
                            // [A], then [B, A], then [B, C, A]. With ignoreInherited set,
                            // actualIndex stays i, so the original order is kept.
                            actualIndex = inherited
                            inherited++
                        }

                        // Override is applied to extended inherited parameters even when
                        // ignoreInherited is true.
                        if (set.isExtended(pv.property) && paramInherited) {
                            builder.attributes(CommonTagAttributes.Override)
                            printStarExtended = true
                        } else if (!ignoreInherited && paramInherited) {
                            builder.attributes(CommonTagAttributes.Inherited)
                        }

                        builder
                    }
                    .build()
                    .let { nd ->
                        NodeBrowseInfo(path, nd)
                    }
                children.add(actualIndex, UdtParameterNode(scope, parent, description, emptyList()))
            }

        // The "Parameters" container shows Override if at least one child was marked
        // extended-and-inherited.
        val description = NodeDescription
            .newBuilder()
            .name("Parameters")
            .objectType(TagObjectType.Node)
            .hasChildren(true)
            .let { builder ->
                if (printStarExtended) {
                    builder.attributes(CommonTagAttributes.Override)
                }
                builder
            }
            .build()
            .let { NodeBrowseInfo(path, it) }

        return UdtParameterNode(scope, parent, description, children)
    }

    private suspend fun getParameters(path: TagPath?): BoundPropertySet? {
        return try {
            // A null path, a missing first result or any exception (including the 60-second wait
            // running out) yields null, and then no parameter node is added.
            context.tagManager
                .getTagConfigsAsync(listOf(path ?: return null), false, false)
                .suspend(60, TimeUnit.SECONDS)
                .getOrNull(0)
                ?.getOrDefault(WellKnownTagProps.Parameters)
        } catch (e: Exception) {
            null
        }
    }

    private fun inheritedPath(currentPath: TagPath): TagPath? {
        val root = rootInheritedPath ?: return null

        return try {
            // The part of currentPath that subPath derives relative to rootLocalPath is appended
            // to the inherited root. If either call throws, the inherited root itself is used.
            val relativePath = BasicTagPath.subPath(rootLocalPath, currentPath)
            BasicTagPath.append(root, relativePath)
        } catch (e: Exception) {
            root
        }
    }

    private fun setAttributes(
        local: List<BrowseTreeNode>,
        inherited: Map<String, BrowseTreeNode>
    ): MutableList<BrowseTreeNode> {
        val finalNodes = mutableListOf<BrowseTreeNode>()
        var finalIndex = 0
        // Each node's description has its attributes cleared and rebuilt from scratch. Of the old
        // attributes, only the Override flag is read.
        local.forEach { node ->
            val newDesc = NodeDescription.newBuilder().copy(node.info.description).clearAttributes()
            val containsOverride = node.info.attributes.contains(CommonTagAttributes.Override)
            val isComplexOrFolderType = node.tagType.isComplexTag || node.tagType == TagObjectType.Folder

            // Matched nodes are inserted at finalIndex, and unmatched ones are appended. For local
            // [x, y, z] with y and z inherited, the list becomes [x], then [y, x], then [y, z, x].
            if (inherited.containsKey(node.name)) {
                if (!ignoreInherited) {
                    newDesc.attributes(UdtHierarchyMemberRenderer.Inherited)
                }
                // An overridden complex tag or folder gets OverrideUnderline. It then gets
                // Inherited, or Override when inheritance is ignored. Other overridden nodes just
                // get Override.
                if (containsOverride && isComplexOrFolderType) {
                    newDesc.attributes(UdtHierarchyMemberRenderer.OverrideUnderline)
                    if (!ignoreInherited) {
                        newDesc.attributes(CommonTagAttributes.Inherited)
                    } else {
                        newDesc.attributes(CommonTagAttributes.Override)
                    }
                } else if (containsOverride) {
                    newDesc.attributes(CommonTagAttributes.Override)
                } else if (!ignoreInherited) {
                    newDesc.attributes(CommonTagAttributes.Inherited)
                }
                // The description is replaced on the existing node's info, so the caller's node
                // objects are changed in place.
                node.info.updateDescription(newDesc.build())
                finalNodes.add(finalIndex++, node)
            } else {
                if (containsOverride) {
                    newDesc.attributes(CommonTagAttributes.Override)
                }
                node.info.updateDescription(newDesc.build())
                finalNodes.add(node)
            }
        }
        return finalNodes
    }

    override fun createNode(childInfo: NodeBrowseInfo?, parent: BrowseTreeNode): BrowseTreeNode {
        return super.createNode(childInfo, parent).let {
            // Only TagTreeNode results are wrapped. Other node kinds are returned unchanged.
            if (it is TagTreeNode) {
                NoSubscribeTagTreeNode(it)
            } else {
                it
            }
        }
    }

    // No config is provided for any path, and updates are ignored.
    override suspend fun getConfig(path: TagPath) = TagConfigResult(null, emptyList())
    override suspend fun updateConfig(path: TagPath, config: BoundPropertySetDiff) {}
}
