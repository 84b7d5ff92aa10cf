/*
 * Formats a parameter as an indented HTML line: the name, then ': type' if it is typed, then ' =
 * default' if it has a default. For example, x of type int with default 0 gives 'x: int = 0'.
 */
package com.garvozo.ignition.designer.gui.tools.autocomplete

import com.garvozo.ignition.common.script.typing.CompletionDescriptor

internal object ParameterSignatureFormatter : (CompletionDescriptor.Parameter) -> CharSequence {

    override fun invoke(param: CompletionDescriptor.Parameter): CharSequence =
        buildString {
            // Non-breaking entities give the indent, since plain spaces would collapse in HTML.
            append("&nbsp;&nbsp;&nbsp;&nbsp;")
            append(param.name)
            param.type?.let { type ->
                append(": ")
                append(type.name)
            }
            param.default?.let { default ->
                append(" = ")
                append(default)
            }
        }
}
