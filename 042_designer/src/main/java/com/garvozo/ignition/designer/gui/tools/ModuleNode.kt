package com.garvozo.ignition.designer.gui.tools

import com.garvozo.ignition.common.resourcecollection.Resource
import com.garvozo.ignition.common.script.ModuleLibrary
import com.garvozo.ignition.common.script.typing.CompletionDescriptor

/** Tree node for a project script module [Resource], named after the resource. */
internal data class ModuleNode(val resource: Resource) : TreeNode {
    override val name = resource.resourceName

    override fun toDescriptor(location: String): CompletionDescriptor.Attribute {
        // Throws if the resource holds no deserializable script; callers only build module nodes
        // for script resources.
        val script = ModuleLibrary.deserializeScript(resource)!!
        val moduleDescription =
            if (script.startsWith("\"\"\"")) {
                // The docstring ends at the next closing quotes, whether on their own line or on
                // the same line as the text, as in a one-line docstring like """Helpers""".
                script.removePrefix("\"\"\"").substringBefore("\"\"\"").trim()
            } else {
                "Project Script Library - ${resource.folderPath.replace('/', '.')}"
            }
        return CompletionDescriptor.Attribute(
            name = name,
            location = location,
            description = moduleDescription,
            kind = CompletionDescriptor.Kind.MODULE,
            type = ScriptIndexer.parse(resource.resourceName, script),
        )
    }

    /**
     * Prints the folder path, not the full resource, so tree dumps stay readable.
     */
    override fun toString() = "ModuleNode(resource=${resource.folderPath})"
}
