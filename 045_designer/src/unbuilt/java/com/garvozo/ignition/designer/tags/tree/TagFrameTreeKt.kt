/*
 * Builds TagFrameTree instances for either tags or UDT definitions, and adds a JTree helper for
 * hit-testing rows. Each factory passes an anonymous TagFrameTreeModel whose resetRoot chooses the
 * root node from the model's current props. When no suitable provider is available, the root is an
 * EmptyRootNode.
 */
@file:JvmName("TagFrameTreeKt")

package com.garvozo.ignition.designer.tags.tree

import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.tags.model.TagProviderProps
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.tree.node.EmptyRootNode
import com.garvozo.ignition.designer.tags.tree.node.newRootTagNode
import com.garvozo.ignition.designer.tags.tree.node.newRootUdtNode
import javax.swing.JTree

private const val NODE_MARGIN = 25

fun createTagTree(context: DesignerContext, initialProps: TagProviderProps? = null) = TagFrameTree(
    context,
    object : TagFrameTreeModel(context, initialProps) {
        override fun resetRoot() {
            // When props is null, the chain yields null, so execution falls through to the empty
            // root.
            props?.let { newRootTagNode(context, props) }?.let { setRootNode(it); return }
            setRootNode(EmptyRootNode(context))
        }
    },
    BundleUtil.i18n("Objects.Tag"),
    initialProps
)

fun createUdtTree(context: DesignerContext, initialProps: TagProviderProps? = null): TagFrameTree {
    return TagFrameTree(
        context,
        object : TagFrameTreeModel(context, initialProps) {
            override fun resetRoot() {
                setRootNode(
                    if (props?.supportsComplexTypes() == true) {
                        newRootUdtNode(context, props)
                    } else {
                        EmptyRootNode(context)
                    }
                )
            }
        },
        BundleUtil.i18n("Objects.Definition"),
        initialProps
    )
}

/**
 * True when no row lies under the point, since getRowForLocation returns -1 there.
 */
@Suppress("NOTHING_TO_INLINE")
inline fun JTree.rowNotFound(x: Int, y: Int) = getRowForLocation(x, y) == -1
