/*
 * Builds the autocomplete entry for an attribute from its descriptor, using the name as title; the
 * subtitle reads "Member of … package" for module kinds and "Attribute of …" for all other kinds.
 */
package com.garvozo.ignition.designer.gui.tools.autocomplete

import com.garvozo.ignition.common.script.typing.CompletionDescriptor
import org.fife.ui.autocomplete.CompletionProvider

class AttributeCompletion(
  provider: CompletionProvider,
  alreadyEnteredText: String,
  descriptor: CompletionDescriptor.Attribute,
) : PythonCompletion<CompletionDescriptor.Attribute>(
  provider,
  descriptor.name,
  alreadyEnteredText,
  type = descriptor.type?.name,
  descriptor,
) {
  override val title = descriptor.name
  override val subtitle = if (descriptor.kind == CompletionDescriptor.Kind.MODULE) {
    "Member of ${descriptor.location} package"
  } else {
    "Attribute of ${descriptor.location}"
  }
}
