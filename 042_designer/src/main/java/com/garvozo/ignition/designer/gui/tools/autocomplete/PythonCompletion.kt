/*
 * Builds Python autocomplete entries whose summary and tooltip are HTML pages assembled from a
 * CompletionDescriptor. Subclasses supply the title and subtitle, and the shared description
 * stacks any deprecation notice, the descriptor's computed description and its type name. The
 * summary and tooltip render the same page with different foreground colours, and each is built
 * once on first request. The inserted text is the text the user has already typed followed by the
 * completion's own value.
 */
package com.garvozo.ignition.designer.gui.tools.autocomplete

import com.garvozo.ignition.client.IgnitionLookAndFeel
import com.garvozo.ignition.common.TypeUtilities
import com.garvozo.ignition.common.script.typing.CompletionDescriptor
import com.garvozo.ignition.designer.ext.getI18n
import java.awt.Color
import org.fife.ui.autocomplete.CompletionProvider
import org.fife.ui.autocomplete.VariableCompletion

sealed class PythonCompletion<T : CompletionDescriptor>(
    provider: CompletionProvider,
    value: String,
    private val alreadyEnteredText: String,
    type: String?,
    val descriptor: T,
) : VariableCompletion(provider, value, type) {

    protected abstract val title: String
    protected abstract val subtitle: String
    /**
     * Built in the base constructor from the descriptor, so the trailing break appears even when
     * the description and type are both null.
     */
    protected open val description: String = buildString {
        addDeprecation(descriptor.deprecation)

        descriptor.computedDescription?.toHtml(this)

        append("<br>")

        descriptor.type?.let { type ->
            tag("p") {
                tag("b") { append("Type:") }
            }
            append(type.name)
        }

    }

    init {
        setDefinedIn(descriptor.location)
    }

    /**
     * For example, an already-entered "system." and a value of "tag" insert "system.tag".
     */
    override fun getReplacementText(): String {
        return alreadyEnteredText + super.getReplacementText()
    }

    protected inline fun StringBuilder.tag(tag: String, content: StringBuilder.() -> Unit) {
        append("<").append(tag).append(">")
        content(this)
        append("</").append(tag).append(">")
    }

    /**
     * Newlines become breaks and each tab becomes four non-breaking spaces, so line and indent
     * layout survives HTML rendering; all other characters are copied one by one unchanged.
     */
    protected fun String.toHtml(appendable: Appendable) {
        appendable.apply {
            for (char in this@toHtml) {
                when (char) {
                    '\n' -> append("<br>")
                    '\t' -> append("&nbsp;&nbsp;&nbsp;&nbsp;")
                    else -> append(char.toString())
                }
            }
        }
    }

    /**
     * Emits nothing for a null deprecation; otherwise the replacement paragraph is nested inside
     * the warning paragraph and a break follows it.
     */
    protected fun StringBuilder.addDeprecation(
        deprecation: CompletionDescriptor.Deprecation?,
    ) {
        if (deprecation != null) {
            tag("p") {
                tag("b") {
                    append(getI18n("CodeEditor.Warning.Deprecated"))
                    append(": ")
                }

                append(deprecation.message)

                deprecation.replacement?.let { replacement ->
                    tag("p") {
                        tag("b") {
                            append("Replace with: ")
                        }
                        tag("code") {
                            append(replacement)
                        }
                    }
                }
            }
            append("<br>")
        }
    }

    private fun summaryHtml(foreground: Color) = buildString {
        tag("html") {
            tag("style") {
                val color = "#${TypeUtilities.colorToHex(foreground)}"
                append("body { color: $color; }") // for dynamic foreground color
            }
            tag("body") {
                tag("h3") { append(title) }
                tag("h4") { append(subtitle) }
                append(description)
            }
        }
    }

    /**
     * Lazy, so each page is built only once; the summary uses the Base900 colour and the tooltip
     * uses Base100.
     */
    private val memoizedSummary: String by lazy { summaryHtml(IgnitionLookAndFeel.Colors.Base900) }
    private val memoizedTooltip: String by lazy { summaryHtml(IgnitionLookAndFeel.Colors.Base100) }

    override fun getSummary() = memoizedSummary
    override fun getToolTipText() = memoizedTooltip
}
