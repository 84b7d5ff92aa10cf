/*
 * Adapts a method descriptor to the library's function completion so that parameters can be filled
 * in after the method is chosen. Each parameter kept becomes a library parameter with its own
 * plain HTML description, and keyword-only parameters insert their name followed by an equals
 * sign. When the completion is inserted, the initial selection is collapsed so no parameter stays
 * highlighted.
 */
package com.garvozo.ignition.designer.gui.tools.autocomplete

import com.garvozo.ignition.common.script.typing.CompletionDescriptor
import com.garvozo.ignition.designer.ext.getI18n
import com.garvozo.ignition.designer.gui.tools.PythonTextArea
import javax.swing.text.JTextComponent
import org.fife.ui.autocomplete.CompletionProvider
import org.fife.ui.autocomplete.FunctionCompletion
import org.fife.ui.autocomplete.ParameterizedCompletion
import org.fife.ui.autocomplete.ParameterizedCompletionInsertionInfo

private class RSyntaxFunctionCompletionDelegate(
    provider: CompletionProvider,
    descriptor: CompletionDescriptor.Method,
) : FunctionCompletion(
    provider, descriptor.name, descriptor.returnType?.name,
) {
    init {

        // Optional parameters are dropped unless the global flag is set; for parameters (a, b
        // optional) only a remains.
        val params = descriptor.parameters.let {
            it.filter { param -> PythonTextArea.COMPLETE_ALL_PARAMETERS || !param.optional }
        }.map { param ->
            val toInsert = if (param.keywordOnly) {
                "${param.name}="
            } else param.name

            // A keyword-only parameter named timeout is inserted as "timeout=".
            val parameter = ParameterizedCompletion.Parameter(param.type?.name, toInsert)

            // The order is an optional prefix, then the deprecation message and replacement joined
            // by breaks only, then the raw description.
            val text = StringBuilder()
                .apply {
                    if (param.optional) {
                        append(getI18n("words.optional"))
                        append(" - ")
                    }

                    // Add custom deprecation syntax, using only <br> for line breaks
                    param.deprecation?.let { deprecation ->
                        append(getI18n("CodeEditor.Warning.Deprecated"))
                        append(": ")

                        append(deprecation.message)

                        append("<br><br>")

                        deprecation.replacement?.let { replacement ->
                            append("Replace with: ")
                            append(replacement)
                            append("<br>")
                        }

                    }

                    // Append the computed description as-is
                    param.computedDescription?.let { description ->
                        append(description)
                    }

                }.toString()

            parameter.apply { this.description = text }
        }

        // Replaces the library's parameter list with the filtered, described list.
        setParams(params)
    }

    override fun getInsertionInfo(
        tc: JTextComponent,
        replaceTabsWithSpaces: Boolean,
    ): ParameterizedCompletionInsertionInfo {
        return super.getInsertionInfo(tc, replaceTabsWithSpaces).apply {
            // Place the caret at the end of the inserted text
            val selection = selectionEnd
            // Using selectionEnd as both bounds means no text is selected.
            setInitialSelection(selection, selection)
        }
    }
}
