package com.garvozo.ignition.designer.gui.tools

import com.garvozo.ignition.common.script.typing.CompletionDescriptor

// a tree structure representing available attributes
sealed interface TreeNode {
    val name: String

    /**
     * The location is supplied by the caller, so one node can be described under different paths.
     */
    fun toDescriptor(location: String): CompletionDescriptor.Attribute
}
