/*
 * Turns a script package folder into a completion attribute whose type is built from its children,
 * each describing itself through toDescriptor. The type is a TypeSupplier lambda, so the mutable
 * children list is read when that supplier runs, not when the descriptor is created.
 */
package com.garvozo.ignition.designer.gui.tools

import com.garvozo.ignition.common.script.typing.CompletionDescriptor
import com.garvozo.ignition.common.script.typing.TypeDescriptor
import com.garvozo.ignition.common.script.typing.TypeSupplier

/** Represents a nested folder in the tree, with its own name and list of children. */
internal data class PackageNode(
    override val name: String,
    val children: MutableList<TreeNode> = mutableListOf(),
) : TreeNode {
    override fun toDescriptor(location: String): CompletionDescriptor.Attribute {
        return CompletionDescriptor.Attribute(
            name = name,
            location = location,
            description = "Project Script Package - \$$location.$name",
            kind = CompletionDescriptor.Kind.MODULE,
            type = TypeSupplier {
                TypeDescriptor
                    .Builder(location)
                    .apply {
                        // Children get only this package's name as their location, not the full
                        // dotted path.
                        attributes.addAll(children.map { it.toDescriptor(name) })
                    }.build()
            },
        )
    }

    override fun toString() =
        children.joinToString("\n", prefix = "PackageNode(name=$name, children=", postfix = ")")
}
