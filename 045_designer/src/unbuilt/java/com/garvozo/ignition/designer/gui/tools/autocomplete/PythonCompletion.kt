/*
 * Base for completion entries built from a descriptor. Construction ranks the entry by kind,
 * records where it is defined and prebuilds an HTML description fragment. Subclasses supply a
 * title and subtitle, and getSummary and getToolTipText wrap these with the description into one
 * HTML page, differing only in text colour. The inserted text is the given prefix followed by the
 * inherited replacement text.
 */
package com.garvozo.ignition.designer.gui.tools.autocomplete

import com.garvozo.ignition.client.IgnitionLookAndFeel
import com.garvozo.ignition.common.TypeUtilities
import com.garvozo.ignition.common.script.typing.CompletionDescriptor
import com.garvozo.ignition.common.script.typing.CompletionDescriptor.Attribute
import com.garvozo.ignition.common.script.typing.CompletionDescriptor.Item
import com.garvozo.ignition.common.script.typing.CompletionDescriptor.Kind
import org.fife.ui.autocomplete.CompletionProvider
import org.fife.ui.autocomplete.VariableCompletion
import java.awt.Color

sealed class PythonCompletion<T: CompletionDescriptor>(
    provider: CompletionProvider,
    value: String,
    private val alreadyEnteredText: String,
    type: String?,
    val descriptor: T
) : VariableCompletion(provider, value, type) {

    protected open val description: String

    init {
        // Relevance ranks entries: variables 100, Item members 80, other members 75 (or 60 if
        // underscore-named), modules 50, builtins 25 (or 20 for attributes), keywords 0.
        relevance = when (descriptor.kind) {
            Kind.VARIABLE -> 100
            Kind.KEYWORD -> 0
            Kind.BUILTIN -> if (descriptor is Attribute) 20 else 25
            Kind.MODULE -> 50
            Kind.INSTANCE_MEMBER -> when {
                descriptor is Item -> 80
                // This is checked only after Item, so an underscore-named Item still gets 80.
                descriptor.name.startsWith("_") -> 60
                else -> 75
            }
        }
        definedIn = descriptor.location
        description = buildString {
            descriptor.computedDescription?.let { description ->
                tag("p") {
                    append(description)
                }
            }
            // The break is appended even when there is no description or type, so the fragment is
            // never empty.
            append("<br>")
            descriptor.type?.let { type ->
                tag("p") {
                    tag("b") {
                        append("Type:")
                    }
                }
                append(type.name)
            }
        }
    }

    protected abstract val title: String

    protected abstract val subtitle: String

    override fun getReplacementText(): String {
        return alreadyEnteredText + super.getReplacementText()
    }

    /**
     * Wraps whatever the content lambda writes in an opening and closing tag of the given name,
     * and nested calls give nested elements.
     */
    protected inline fun StringBuilder.tag(tag: String, content: StringBuilder.() -> Unit) {
        append("<").append(tag).append(">")
        content()
        append("</").append(tag).append(">")
    }

    private fun summaryHtml(foreground: Color) = buildString {
        tag("html") {
            tag("style") {
                // The caller's colour goes into a CSS rule as hex, so all body text takes it.
                append("body { color: #${TypeUtilities.colorToHex(foreground)}; }")
            }
            tag("body") {
                tag("h3") {
                    append(title)
                }
                tag("h4") {
                    append(subtitle)
                }
                append(description)
            }
        }
    }

    override fun getSummary(): String {
        return summaryHtml(IgnitionLookAndFeel.Colors.Base900)
    }

    override fun getToolTipText(): String {
        return summaryHtml(IgnitionLookAndFeel.Colors.Base100)
    }
}
