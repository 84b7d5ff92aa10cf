/*
 * Wraps an attribute descriptor as a Python completion: the descriptor's name is the inserted
 * text, and the name of its type, or null when it has none, is passed up to PythonCompletion.
 */
package com.garvozo.ignition.designer.gui.tools.autocomplete

import com.garvozo.ignition.common.script.typing.CompletionDescriptor
import org.fife.ui.autocomplete.CompletionProvider

/**
 * Completions that represent attributes of a type.
 */
class AttributeCompletion(
    provider: CompletionProvider,
    alreadyEnteredText: String,
    descriptor: CompletionDescriptor.Attribute,
) : PythonCompletion<CompletionDescriptor.Attribute>(
    provider,
    descriptor.name,
    alreadyEnteredText,
    descriptor.type?.name,
    descriptor,
) {
    override val title: String = descriptor.name
    /**
     * The subtitle is built from the descriptor's location, so it names the type that owns the
     * attribute.
     */
    override val subtitle: String = "Attribute of ${descriptor.location} type"
}
