/*
 * Pastes or drops text so that each imported line takes the leading whitespace of the caret's
 * current line.
 */
package com.garvozo.ignition.designer.gui.tools

import java.io.Reader
import javax.swing.text.JTextComponent
import org.fife.ui.rsyntaxtextarea.RSyntaxUtilities
import org.fife.ui.rtextarea.RTATextTransferHandler

class IndentingTransferHandler : RTATextTransferHandler() {
    override fun handleReaderImport(input: Reader, c: JTextComponent) {
        val textArea = (c as DisplayTrackingSyntaxTextArea)

        val indent = RSyntaxUtilities.getLeadingWhitespace(
            textArea.document,
            textArea.lineStartOffsetOfCurrentLine,
        )

        val indented = input.readLines().joinToString("\n") { "$indent$it" }

        // Only lines after the first keep the indent. For example, indent "    " and input "a\nb"
        // insert "a\n    b" at the selection.
        textArea.replaceSelection(
            indented.removePrefix(indent),
        )
    }
}
