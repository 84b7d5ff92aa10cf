package com.garvozo.ignition.designer.tags.editing.dialog.component

import com.garvozo.ignition.common.config.Property
import com.garvozo.ignition.common.config.PropertyValue
import com.garvozo.ignition.designer.ext.getI18n
import com.garvozo.ignition.designer.tags.editing.OverrideControl
import com.garvozo.ignition.designer.tags.editing.TagEditParent
import com.garvozo.ignition.designer.tags.editing.dialog.isPropertyEditable

import java.awt.Font

import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * An abstract tag property editor.  Responsible for handling multi-edit mode, including 'locking' controls for
 * multi-edit so changes aren't made for individual tags in the list.
 * @param prop - the owning [Property] for this editor
 * @param editParent - the owning [TagEditParent] for this editor
 * @param editComponent - the actual [Component] used to interact with editable properties
 */
abstract class AbstractTagPropEditor<T : JComponent>(
    protected val prop: Property<*>,
    protected val editParent: TagEditParent,
    val editComponent: T,
) : JPanel(null) {
    /**
     * Checkbox to enable editing this property for multi-edit
     * Hidden when editing a single tag
     */
    val multiBox = JCheckBox()

    /**
     * Label displayed for this property.  The text is not set inside this class
     */
    val label = JLabel()

    /**
     * Control used to reset a property to the inherited value
     */
    val override = OverrideControl()

    /**
     * Set when ignoring the listeners.  Useful when the control needs to programmatically change state, while
     * avoiding the control performing an action based on the state change.
     */
    protected var paused = false
        private set

    init {
        multiBox.toolTipText = getI18n("TagEditor.MultiEditBox.Tooltip")
        // Unchecking the box, as opposed to checking it, undoes this property's pending change.
        // Programmatic unchecks done while paused are skipped.
        multiBox.addItemListener {
            if (!paused && !multiBox.isSelected) {
                revert()
            }
        }

        override.apply {
            isFocusPainted = false
            // Skipped while paused so that setting isSelected in initControls or revert does not
            // add or remove the property value.
            addItemListener { if (!paused) toggleOverride() }
        }
    }

    /**
     * Process that happens each time this component's value is initialized.  This method pauses the listeners,
     * sets the component's initial state, initializes the value of the control, and resumes the listeners.
     */
    open fun init() {
        // Listeners stay off so that resetting the checkboxes here cannot revert or override
        // anything.
        ignoringChanges {
            // Re-enabled first because updateOverrideState, called from initControls, may disable
            // it again for inherited tags.
            isEnabled = true
            /*
            Functionally cancels any signifiers that the property has been modified
             */
            showModified(false)
            initControls()
            initValue()
            revalidate()
        }
    }

    abstract fun initValue()

    protected open fun initControls() {
        val editorController = editParent.controller
        // With no controller, nothing is editable, so both the multi-edit box and the override
        // control stay hidden.
        val editable = editorController != null && editorController.run { isPropertyEditable(editorController, prop) }

        // The multi-edit box shows only when several tags are being edited, and it starts
        // unchecked for each init.
        multiBox.isVisible = editable && editorController?.isIntersection() == true
        multiBox.isSelected = false

        override.isVisible = editable && editorController != null && editorController.isInherited() && editorController.isPropertyInherited(prop)
        override.isSelected = editorController?.isPropertyExtended(prop) == true

        updateOverrideState()
    }

    /**
     * With delete true, the property is removed from the target, which drops an override.
     * Otherwise the controller restores the original value. Both paths reload the displayed value
     * and clear the modified look.
     */
    private fun revert(delete: Boolean = false) = ignoringChanges {
        if (delete) {
            editParent.target?.remove(prop)
        } else {
            editParent.controller?.revertProperty(prop)
        }

        initValue()

        showModified(false)
        override.isSelected = false

        updateOverrideState()
    }

    protected fun valueChanged() {
        // Any edit ticks the multi-edit box, so unchecking it later reverts that edit.
        multiBox.isSelected = true
        showModified(true)
    }

    private fun showModified(modified: Boolean) {
        label.font = label.font.deriveFont(if (modified) Font.ITALIC else Font.PLAIN)
    }

    private fun updateOverrideState() {
        editParent.controller?.let { c ->
            if (c.isInherited()) {
                // An inherited tag can be edited only while the override is selected. A
                // non-inherited tag keeps its current enabled state.
                isEnabled = override.isSelected
            }
        }
    }

    private fun toggleOverride() {
        val doOverride = override.isSelected

        editParent.controller?.let { c ->
            if (c.isInherited()) {
                if (doOverride) {
                    editParent.target?.apply {
                        set(PropertyValue(prop, getOrDefault(prop)))
                    }
                    updateOverrideState()
                } else {
                    // Clearing the override deletes a value only if one exists, either as an
                    // extension or as a multi-edit change.
                    if (c.isPropertyExtended(prop) || c.isIntersection() && c.isPropertyModified(prop)) {
                        revert(delete = true)
                    }
                }

                editParent.markModified()
            }
        }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        multiBox.isEnabled = enabled
        editComponent.isEnabled = enabled
    }

    /**
     * Helper method that allows setting internal values without causing effects on other state controls.
     */
    private inline fun ignoringChanges(block: () -> Unit) {
        // The flag is not reset if block throws, which would leave the listeners muted.
        paused = true
        block()
        paused = false
    }
}
