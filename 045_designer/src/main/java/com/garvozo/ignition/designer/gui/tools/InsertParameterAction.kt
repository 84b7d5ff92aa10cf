/*
 * Hyperlink action for one completion parameter, labelled with the parameter name. Clicking it
 * writes that name into the panel's editor through selectedText. If the parameter's type has
 * members, it then opens auto-completion.
 */
package com.garvozo.ignition.designer.gui.tools

import com.garvozo.ignition.common.script.typing.CompletionDescriptor
import java.awt.event.ActionEvent
import org.jdesktop.swingx.hyperlink.AbstractHyperlinkAction

class InsertParameterAction internal constructor(
    private val parameter: CompletionDescriptor.Parameter,
    private val panel: ExtensionFunctionPanel,
) : AbstractHyperlinkAction<String>() {

    init {
        with(parameter) {
            putValue(NAME, name)
            putValue(SHORT_DESCRIPTION, "Click here to insert '$name' into ${panel.descriptor?.name ?: ""} script")
        }
    }

    override fun actionPerformed(e: ActionEvent?) {
        panel.editor.selectedText = parameter.name
        // A null type, or a type with no members, skips completion.
        if (!parameter.type?.members.isNullOrEmpty())
            panel.editor.autoCompletion.doCompletion()
    }
}
