package com.garvozo.ignition.designer.gui.tools.autocomplete

import com.garvozo.ignition.common.script.typing.CompletionDescriptor
import org.fife.ui.autocomplete.CompletionProvider

/**
 * Essentially all the same as an [AttributeCompletion], but for items accessed by key.
 */
class ItemCompletion(
    provider: CompletionProvider,
    alreadyEnteredText: String,
    descriptor: CompletionDescriptor.Item,
) : PythonCompletion<CompletionDescriptor.Item>(
    provider,
    """["${descriptor.name}"]""",
    alreadyEnteredText,
    descriptor.type?.name,
    descriptor,
) {
    /**
     * The title repeats the bracketed key form, so a key "foo" lists and inserts as ["foo"].
     */
    override val title: String = """["${descriptor.name}"]"""
    override val subtitle: String = "Item of ${descriptor.location} type"
}
