/*
 * Builds the autocomplete entry for a parameter, titled by its name, passing an empty string where
 * the other completions pass the caller's entered text.
 */
package com.garvozo.ignition.designer.gui.tools.autocomplete

import com.garvozo.ignition.common.script.typing.CompletionDescriptor
import org.fife.ui.autocomplete.CompletionProvider

class ParameterCompletion(
  provider: CompletionProvider,
  descriptor: CompletionDescriptor.Parameter,
) : PythonCompletion<CompletionDescriptor.Parameter>(
  provider,
  descriptor.name,
  "",
  type = descriptor.type?.name,
  descriptor,
) {
  override val title = descriptor.name
  override val subtitle = "Parameter of ${descriptor.location}"
}
