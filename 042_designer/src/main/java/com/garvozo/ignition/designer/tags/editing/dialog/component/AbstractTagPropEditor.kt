/*
 * Provides a base panel for editing one tag property, pairing a subclass's edit component with a
 * multi-edit checkbox, a label and an override control. Subclasses supply initValue and call
 * valueChanged after user edits, which checks the multi box and italicizes the label. Programmatic
 * updates run inside ignoringChanges, which sets paused so the two listeners skip them. Unchecking
 * the multi box reverts the property. Turning override on copies the current value onto the
 * target, and turning it off removes the property from the target.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.component

import com.garvozo.ignition.common.config.Property
import com.garvozo.ignition.common.config.PropertyValue
import com.garvozo.ignition.designer.ext.i18n
import com.garvozo.ignition.designer.tags.editing.OverrideControl
import com.garvozo.ignition.designer.tags.editing.TagEditParent
import com.garvozo.ignition.designer.tags.editing.dialog.isPropertyEditable
import java.awt.Font
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

@Suppress("LeakingThis")
abstract class AbstractTagPropEditor<T : JComponent>(
    protected val prop: Property<*>,
    protected val editParent: TagEditParent,
    val editComponent: T,
) : JPanel(null) {
    val multiBox: JCheckBox
    val label: JLabel
    val override: OverrideControl

    /**
     * Stays true only while an ignoringChanges block runs. Both listeners check it so that
     * code-driven selection changes don't trigger a revert or an override toggle.
     */
    protected var paused = false
        private set

    init {
        multiBox = JCheckBox().also { box ->
            box.toolTipText = "TagEditor.MultiEditBox.Tooltip".i18n
            box.addItemListener {
                // Only a user uncheck reverts. The check done by valueChanged runs outside
                // ignoringChanges, but a selected box never reaches revert.
                if (!paused && !box.isSelected) {
                    revert()
                }
            }
        }
        label = JLabel()
        override = OverrideControl().also {
            it.isFocusPainted = false
            it.addItemListener {
                if (!paused) {
                    toggleOverride()
                }
            }
        }
    }

    /**
     * Enabling first lets updateOverrideState in initControls disable the panel again for
     * inherited tags whose override is off.
     */
    open fun init() = ignoringChanges {
        setEnabled(true)
        showModified(false)
        initControls()
        initValue()
        revalidate()
    }

    abstract fun initValue()

    protected open fun initControls() {
        val c = editParent.controller
        val editable = c != null && c.isPropertyEditable(prop)
        
        multiBox.apply {
            isVisible = editable && c?.isIntersection ?: false
            isSelected = false
        }

        override.apply {
            // The override control is shown only for an editable property that the inherited tag
            // inherits. Its checked state reflects whether the property is already extended.
            isVisible = editable && c != null && c.isInherited && c.isPropertyInherited(prop)
            isSelected = c?.isPropertyExtended(prop) ?: false
        }

        updateOverrideState()
    }

    /**
     * With delete true, the property is removed from the target, as when an override is dropped.
     * Otherwise, the controller reverts it.
     */
    private fun revert(delete: Boolean = false) = ignoringChanges {
        if (delete) {
            editParent.target?.remove(prop)
        } else {
            editParent.controller?.revertProperty(prop)
        }

        initValue()
        showModified(false)

        // Because this runs while paused, unchecking here does not re-enter toggleOverride.
        override.isSelected = false
        updateOverrideState()
    }

    protected fun valueChanged() {
        multiBox.isSelected = true
        showModified(true)
    }

    private fun showModified(modified: Boolean) {
        label.font = label.font.deriveFont(if (modified) Font.ITALIC else Font.PLAIN)
    }

    private fun updateOverrideState() {
        val controller = editParent.controller

        // For non-inherited tags, the enabled state is left as init set it.
        if (controller?.isInherited == true) {
            setEnabled(override.isSelected)
        }
    }

    private fun toggleOverride() {
        val doOverride = override.isSelected
        val controller = editParent.controller

        if (controller?.isInherited == true) {
            // Writes the current value, or its default, explicitly onto the target, so the
            // property becomes local there.
            if (doOverride) {
                editParent.target?.let { target ->
                    target.set(PropertyValue(prop, target.getOrDefault(prop)))
                }

                updateOverrideState()
            } else if (
                controller.isPropertyExtended(prop) ||
                (controller.isIntersection && controller.isPropertyModified(prop))
            ) {
                // When neither condition holds, nothing is reverted, but the parent is still
                // marked modified.
                revert(true)
            }

            editParent.markModified()
        }
    }

    /**
     * The label and the override control are not disabled, so override stays clickable and can
     * re-enable the editor.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        multiBox.isEnabled = enabled
        editComponent.isEnabled = enabled
    }

    private fun ignoringChanges(block: () -> Unit) {
        paused = true
        block()
        paused = false
    }
}
