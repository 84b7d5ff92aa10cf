/*
 * Shows one custom property editor at a time inside a padded holder and reports edits back to the
 * owning dialog. setEditor swaps the holder's contents and initializes the new editor with the
 * target and property. commitEdit asks the editor to commit, and it notifies the dialog only when
 * commit returns true. A thrown exception is shown as an error dialog instead of being propagated.
 * Commit, cancel and discard all clear the current editor, so a later commit does nothing until
 * setEditor runs again.
 */
package com.garvozo.ignition.designer.tags.opc

import com.garvozo.ignition.client.util.gui.ErrorUtil
import com.garvozo.ignition.common.config.Property
import com.garvozo.ignition.designer.propertyeditor.config.api.CustomPropertyEditor
import com.garvozo.ignition.designer.tags.editing.TagEditController
import java.awt.BorderLayout
import javax.swing.BorderFactory
import javax.swing.JPanel
import net.miginfocom.swing.MigLayout

internal class CustomEditorPanel(val dialog: TagCreatorDialog) : JPanel(MigLayout("ins 0, " +
    "fill")) {
    var editorHolder: JPanel
    var currentEditor: CustomPropertyEditor<TagEditController>? = null
    var target: TagEditController? = null
    var currentProp: Property<*>? = null

    init {
        editorHolder = JPanel(BorderLayout()).also {
            it.border = BorderFactory.createEmptyBorder(16, 16, 16, 16)
        }
        add(editorHolder, "push, grow")
    }

    fun setEditor(prop: Property<*>?,
                  editor: CustomPropertyEditor<TagEditController>?,
                  target: TagEditController) {
        currentEditor = editor
        currentProp = prop
        this.target = target
        // Clearing the holder first keeps at most one editor in it.
        editorHolder.removeAll()
        // A null editor leaves the holder empty; the initialize call below is also skipped for
        // null.
        editor?.let { editorHolder.add(it, "Center") }
        currentEditor?.initialize(target, currentProp)
        editorHolder.revalidate()
    }

    fun commitAndClose() {
        commitEdit()
        // The dialog goes back to its property editor view even when the commit was rejected or
        // failed.
        dialog.showPropEditor()
    }

    fun commitEdit() {
        currentEditor?.let {
            try {
                if (it.commit(target, currentProp as Property<Any>?)) {
                    dialog.onPropertyChanged(currentProp)
                }
            } catch (e: Exception) {
                ErrorUtil.showError("Error committing edit value.", e)
            }
        }
        currentEditor = null
    }

    fun cancelEdit() {
        currentEditor = null
    }

    fun discard() {
        cancelEdit()
    }
}
