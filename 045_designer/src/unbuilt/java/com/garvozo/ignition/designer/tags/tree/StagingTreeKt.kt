/*
 * Builds StagingTree instances for tags and for definitions. Each one gets an anonymous
 * StagingTreeModel whose resetRoot chooses the root node from the provider properties. The title
 * comes from an i18n bundle key, and the same props go to both the model and the tree.
 */
package com.garvozo.ignition.designer.tags.tree

import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.tags.model.TagProviderProps
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.tree.node.EmptyRootNode

fun createTagStagingTree(context: DesignerContext, props: TagProviderProps?): StagingTree {
    val title = BundleUtil.i18n("Objects.Tag")
    return StagingTree(
        context = context,
        tagModel = object : StagingTreeModel(context, props) {
            override fun resetRoot() {
                // With no provider properties the tree shows an EmptyRootNode; otherwise the root
                // is the whole provider node.
                rootNode = (
                    if (props != null) StagingRootProviderNode(context, props)
                    else EmptyRootNode(context)
                    )
            }
        },
        title = title,
        props = props
    )
}

fun createUdtStagingTree(context: DesignerContext, props: TagProviderProps?): StagingTree {
    val title = BundleUtil.i18n("Objects.Definition")
    return StagingTree(
        context = context,
        tagModel = object : StagingTreeModel(context, props) {
            override fun resetRoot() {
                // Falls back to an EmptyRootNode both when props are null and when the provider
                // reports no complex type support, so the _types_ root is built only for providers
                // that support them.
                rootNode = (
                    if (props == null || !props.supportsComplexTypes()) EmptyRootNode(context)
                    else StagingRootUdtNode(context, props)
                    )
            }
        },
        title = title,
        props = props
    )
}
