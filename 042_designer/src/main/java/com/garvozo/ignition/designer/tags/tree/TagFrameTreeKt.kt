/*
 * Builds the two TagFrameTree flavors, a tag tree and a UDT definition tree. They differ in how
 * the model builds its root from the provider props, in their title, and in the type filter behind
 * allowedTypes. The file also adds a row lookup helper for JTree.
 */
@file:JvmName("TagFrameTreeKt")

package com.garvozo.ignition.designer.tags.tree

import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.model.TagProviderProps
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.tree.node.EmptyRootNode
import com.garvozo.ignition.designer.tags.tree.node.newRootTagNode
import com.garvozo.ignition.designer.tags.tree.node.newRootUdtNode

import javax.swing.JTree

private const val NODE_MARGIN = 25

fun createTagTree(context: DesignerContext, initialProps: TagProviderProps? = null) : TagFrameTree =
    TagFrameTree(
        context,
        object : TagFrameTreeModel(context, initialProps) {
            override fun resetRoot() {
                // Null props fall through to an EmptyRootNode.
                props?.let { newRootTagNode(context, it) }
                    ?.let(::setRootNode)
                    ?: setRootNode(EmptyRootNode(context))
            }
        },
        BundleUtil.i18n("Objects.Tag"),
        { it.objectType != TagObjectType.UdtType },
        initialProps
    )

fun createUdtTree(context: DesignerContext, initialProps: TagProviderProps? = null) = TagFrameTree(
    context,
    object : TagFrameTreeModel(context, initialProps) {
        // Null props, or a provider without complex type support, yield an empty root.
        override fun resetRoot() {
            val root =
                if (props?.supportsComplexTypes() == true) newRootUdtNode(context, props)
                else EmptyRootNode(context)

            setRootNode(root)
        }
    },
    BundleUtil.i18n("Objects.Definition"),
    {
        // Only UDT types and folders pass, so folders are allowed in both trees while UDT types
        // are allowed only here.
        it.objectType == TagObjectType.UdtType ||
            it.objectType == TagObjectType.Folder
    },
    initialProps
)

/*
 * Whether no row lies at the given location.
 */
fun JTree.rowNotFound(x: Int, y: Int): Boolean = getRowForLocation(x, y) == -1
