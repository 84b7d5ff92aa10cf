/*
 * Builds the autocomplete entry for a subscript item, wrapping the name as ["name"] both in the
 * text given to the base constructor and in the title; the subtitle names the descriptor's
 * location.
 */
package com.garvozo.ignition.designer.gui.tools.autocomplete

import com.garvozo.ignition.common.script.typing.CompletionDescriptor
import org.fife.ui.autocomplete.CompletionProvider

class ItemCompletion(
    provider: CompletionProvider,
    alreadyEnteredText: String,
    descriptor: CompletionDescriptor.Item,
) : PythonCompletion<CompletionDescriptor.Item>(
    provider,
    """["${descriptor.name}"]""",
    alreadyEnteredText,
    type = descriptor.type?.name,
    descriptor,
) {
    override val title = """["${descriptor.name}"]"""
    override val subtitle = "Item of ${descriptor.location}"
}
