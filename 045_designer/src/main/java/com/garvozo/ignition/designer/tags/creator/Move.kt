/*
 * Pairs the moved tag paths with the browse tree node they were dropped on.
 */
package com.garvozo.ignition.designer.tags.creator

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.tags.model.TagPath

data class Move(val paths: List<TagPath>, val dropNode: BrowseTreeNode)
