/*
 * Offers a function parameter as a completion that inserts its name with no prefix, titled by the
 * name and subtitled with the function location it belongs to.
 */
package com.garvozo.ignition.designer.gui.tools.autocomplete

import com.garvozo.ignition.common.script.typing.CompletionDescriptor
import org.fife.ui.autocomplete.CompletionProvider

class ParameterCompletion(
    provider: CompletionProvider,
    descriptor: CompletionDescriptor.Parameter
) : PythonCompletion<CompletionDescriptor.Parameter>(provider, descriptor.name, "", descriptor.type?.name, descriptor) {
    override val title: String = descriptor.name

    override val subtitle: String = "Parameter of ${descriptor.location} function"
}
