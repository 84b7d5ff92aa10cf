/*
 * Adapts a method descriptor into a function completion. Its fillable parameters are only the
 * descriptor's parameters that have no default, and each carries its computed description and type
 * name.
 */
package com.garvozo.ignition.designer.gui.tools.autocomplete

import com.garvozo.ignition.common.script.typing.CompletionDescriptor
import com.garvozo.ignition.common.script.typing.TypeDescriptor
import org.fife.ui.autocomplete.CompletionProvider
import org.fife.ui.autocomplete.FunctionCompletion
import org.fife.ui.autocomplete.ParameterizedCompletion

class MethodParameterizedCompletion(
    private val descriptor: CompletionDescriptor.Method,
    private val provider: CompletionProvider,
    name: String,
    returnType: String?
) : FunctionCompletion(provider, name, returnType) {

    init {
        setParams(
            descriptor.parameters
                .filter { it.default == null }
                .map { param ->
                    object : ParameterizedCompletion.Parameter(param.type, param.name) {
                        init {
                            description = param.computedDescription
                        }

                        // The type object passed to the constructor is the descriptor's type, so
                        // its name is reported here, or null when there is none.
                        override fun getType(): String? = (typeObject as? TypeDescriptor)?.name
                    }
                })
    }
}
