package com.garvozo.ignition.designer.gui.tools

import java.awt.event.ActionEvent
import javax.swing.Action
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea
import org.fife.ui.rsyntaxtextarea.RSyntaxTextAreaEditorKit
import org.fife.ui.rsyntaxtextarea.modes.PythonTokenMaker
import org.fife.ui.rtextarea.RTextArea

/**
 * This class extends [PythonTokenMaker] and installs a subclass of [RSyntaxTextAreaEditorKit.InsertBreakAction]
 * that scrolls a character beyond the visible boundary to trigger a scroll if necessary.
 */
class CustomBreakHandlingPythonTokenMaker : PythonTokenMaker() {
    /**
     * One shared action instance, so every request for the break action gets this same object.
     */
    private val customBreakAction: RSyntaxTextAreaEditorKit.InsertBreakAction =
        object : RSyntaxTextAreaEditorKit.InsertBreakAction() {
            override fun actionPerformedImpl(e: ActionEvent, textArea: RTextArea) {
                // True only when nothing is selected; passed on so the break logic knows whether a
                // selection is being replaced.
                val noSelection = textArea.selectionStart == textArea.selectionEnd

                // The cast throws if this action is bound to a text area that is not an
                // RSyntaxTextArea.
                super.handleInsertBreak(textArea as RSyntaxTextArea, noSelection)

                // get the bounds of the character before the caret
                val previousCharacter = textArea.modelToView(textArea.caretPosition - 1)

                // Scrolls that character's rectangle into view, bringing the line end into view
                // when the break lands near the edge.
                textArea.scrollRectToVisible(previousCharacter)
            }
        }

    override fun getInsertBreakAction(): Action {
        return customBreakAction
    }
}
