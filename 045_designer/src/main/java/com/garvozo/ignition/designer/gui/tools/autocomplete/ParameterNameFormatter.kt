package com.garvozo.ignition.designer.gui.tools.autocomplete

import com.garvozo.ignition.common.script.typing.CompletionDescriptor

// Reference to the name property of a parameter
internal object ParameterNameFormatter : (CompletionDescriptor.Parameter) -> String {

    /**
     * Maps a parameter to its name alone, with no type or default.
     */
    override fun invoke(param: CompletionDescriptor.Parameter): String = param.name
}
