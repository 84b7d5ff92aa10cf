/*
 * Builds an autocomplete entry for a Python method from a CompletionDescriptor.Method. Base
 * completion behaviour comes from PythonCompletion, and parameter handling is delegated to a
 * MethodParameterizedCompletion built from the same descriptor, name and return type. The title,
 * subtitle and HTML description are computed once at construction. The tooltip is rebuilt on each
 * call from the title, the subtitle and the descriptor's description. The overrides at the end
 * settle members that exist on both the superclass and the delegate, sending them to the
 * superclass.
 */
package com.garvozo.ignition.designer.gui.tools.autocomplete

import com.garvozo.ignition.client.IgnitionLookAndFeel
import com.garvozo.ignition.common.TypeUtilities
import com.garvozo.ignition.common.script.typing.CompletionDescriptor
import javax.swing.Icon
import javax.swing.text.JTextComponent
import org.fife.ui.autocomplete.Completion
import org.fife.ui.autocomplete.CompletionProvider
import org.fife.ui.autocomplete.ParameterizedCompletion

class MethodCompletion(
    provider: CompletionProvider,
    alreadyEnteredText: String,
    descriptor: CompletionDescriptor.Method,
) : PythonCompletion<CompletionDescriptor.Method>(
    provider,
    descriptor.name,
    alreadyEnteredText,
    descriptor.returnType?.name,
    descriptor,
), ParameterizedCompletion by MethodParameterizedCompletion(
    descriptor,
    provider,
    descriptor.name,
    descriptor.returnType?.name,
) {

    /**
     * Label shown in the completion list, fixed at construction. A method with no parameters and
     * return type T gives "name(): T". With one to three parameters, each signature goes on its
     * own HTML line. With more than three, only three formatted names appear.
     */
    override val title: String = buildString {
        append(descriptor.name)
        when (val size = descriptor.parameters.size) {
            0 -> {
                append("()")
            }

            in 1..3 -> {
                // For one to three parameters, the open parenthesis, each
                // ParameterSignatureFormatter result and the close parenthesis are separated by
                // <br>, so every parameter sits on its own line.
                append("(")
                append("<br>")
                descriptor.parameters.joinTo(this, separator = "<br>", transform = ParameterSignatureFormatter)

                append("<br>")
                append(")")
            }

            else -> {
                append("(")

                // Parameters after the third are dropped, and the ", ..." that follows marks that
                // more exist. Five parameters still show just three names.
                descriptor.parameters.take(3).joinTo(this, separator = ", ", transform = ParameterNameFormatter)

                append(", ...")
                append(")")
            }
        }


        // Without a known return type the ": type" suffix is left off entirely.
        descriptor.returnType?.also { returnType ->
            append(": ")
            append(returnType.name)
        }
    }

    override val subtitle: String = "Method on ${descriptor.location} type"

    /**
     * HTML fragment with no html or body wrapper, made of an optional description paragraph, a
     * Parameters heading with a list, and an optional Returns section.
     */
    override val description: String = buildString {
        val pTag = "p"
        val bTag = "b"
        val ulTag = "ul"
        val liTag = "li"

        descriptor.computedDescription?.also { description ->
            append("<").append(pTag).append(">")
            append(description)
            append("</").append(pTag).append(">")
        }

        append("<").append(pTag).append(">")
        append("<").append(bTag).append(">")
        append("Parameters")
        append("</").append(bTag).append(">")
        append("</").append(pTag).append(">")

        append("<").append(ulTag).append(">")
        // An empty parameter list still produces one "No Parameters" item, so the ul is never
        // empty.
        if (descriptor.parameters.isEmpty()) {
            append("<").append(liTag).append(">")
            append("No Parameters")
            append("</").append(liTag).append(">")
        } else {
            // The prefix, separator and postfix give each parameter its own li. Two parameters
            // yield <li>A</li><li>B</li>.
            descriptor.parameters.joinTo(
                this,
                separator = "</li><li>",
                prefix = "<li>",
                postfix = "</li>",
                transform = { param ->
                    buildString {
                        // A parameter with a default is italic and tagged " - Optional". A
                        // parameter without one is bold.
                        val defaultTag = if (param.default != null) "i" else "b"
                        append("<").append(defaultTag).append(">")
                        append(param.name)
                        if (param.default != null) {
                            append(" - Optional")
                        }
                        append("</").append(defaultTag).append(">")
                        // The type appears in a code span only when the parameter carries one.
                        param.type?.also { type ->
                            val codeTag = "code"

                            append("<").append(codeTag).append(">")
                            append(": ")
                            append(type.name)
                            append("</").append(codeTag).append(">")
                        }

                        append("<br>")
                        // The nested list is opened only if there is a description or a default to
                        // put in it, so no empty ul is emitted.
                        if (param.computedDescription != null || param.default != null) {
                            append("<").append(ulTag).append(">")

                            param.computedDescription?.also { description ->
                                append("<").append(liTag).append(">")
                                append(description)
                                append("</").append(liTag).append(">")
                            }

                            param.default?.also { defaultValue ->
                                val codeTag = "code"
                                append("<").append(liTag).append(">")
                                append("Default: ")
                                append("<").append(codeTag).append(">")
                                append(defaultValue)
                                append("</").append(codeTag).append(">")
                                append("</").append(liTag).append(">")
                            }
                            append("</").append(ulTag).append(">")
                        }
                    }
                })
        }

        append("</").append(ulTag).append(">")

        descriptor.returnType?.also { returnType ->
            append("<").append(pTag).append(">")
            append("<").append(bTag).append(">")
            append("Returns")
            append("</").append(bTag).append(">")
            append("</").append(pTag).append(">")
            // The return type name follows the Returns paragraph as bare text, outside any tag.
            append(returnType.name)
        }
    }

    /**
     * Builds a complete HTML document on every call. An inline style sets the text color from the
     * look-and-feel palette and fixes the width at 300px. The title, including its <br> breaks,
     * goes in an h3.
     */
    override fun getToolTipText(): String = buildString {
        val htmlTag = "html"
        val styleTag = "style"
        val bodyTag = "body"
        val h3Tag = "h3"
        val h4Tag = "h4"
        val pTag = "p"
        append("<").append(htmlTag).append(">")
        append("<").append(styleTag).append(">")
        append(
            """
                    body { 
                        color: #${TypeUtilities.colorToHex(IgnitionLookAndFeel.Colors.Base100)};
                        width: 300px;
                    }
                    """.trimIndent(),
        )
        append("</").append(styleTag).append(">")
        append("<").append(bodyTag).append(">")
        append("<").append(h3Tag).append(">")
        append(title)
        append("</").append(h3Tag).append(">")
        append("<").append(h4Tag).append(">")
        append(subtitle)
        append("</").append(h4Tag).append(">")

        // Only the method's own description is added here; the parameter details from the
        // description property are not.
        descriptor.computedDescription?.also {
            append("<").append(pTag).append(">")
            append(it)
            append("</").append(pTag).append(">")
        }

        append("</").append(bodyTag).append(">")
        append("</").append(htmlTag).append(">")
    }

    // Members inherited from both the superclass and the delegated interface resolve to the superclass
    override fun compareTo(other: Completion?): Int = super.compareTo(other)

    override fun getAlreadyEntered(comp: JTextComponent?): String = super.getAlreadyEntered(comp)

    /**
     * The icon is read from the PythonCompletion side, so the delegate's icon is not used.
     */
    override fun getIcon(): Icon = super.getIcon()

    override fun getInputText(): String = super.getInputText()

    override fun getProvider(): CompletionProvider = super.getProvider()

    override fun getRelevance(): Int = super.getRelevance()

    override fun setIcon(icon: Icon?) {
        super.setIcon(icon)
    }

    override fun getReplacementText(): String = super.getReplacementText()

    override fun getSummary(): String = super.getSummary()

    override fun getDefinitionString(): String = super.getDefinitionString()
}
