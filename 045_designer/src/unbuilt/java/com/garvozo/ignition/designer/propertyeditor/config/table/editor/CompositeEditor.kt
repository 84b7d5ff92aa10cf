/*
 * Table-cell panel that lays out, left to right, an intersection checkbox, an override checkbox
 * with its spacers, a warning icon, the actual editor component and two optional action buttons.
 * Callers place the editor with setComponent, set currentProperty, then shape the row with the
 * visibility setters. The editor and binding buttons appear only when given an icon, for example
 * by an assigned action's configure. The checkbox listeners write back through the parent editor's
 * configuration controller and then cancel editing, unless paused is set, which lets code change
 * checkbox state without triggering those writes.
 */
package com.garvozo.ignition.designer.propertyeditor.config.table.editor

import com.garvozo.ignition.client.IgnitionLookAndFeel.Colors
import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.common.config.Property
import com.garvozo.ignition.common.config.PropertyConfigurationController
import com.garvozo.ignition.designer.ext.checkBox
import com.garvozo.ignition.designer.ext.jPanel
import com.garvozo.ignition.designer.ext.onClick
import com.garvozo.ignition.designer.propertyeditor.config.table.PropWrapper
import com.garvozo.ignition.designer.tags.editing.OverrideControl
import java.awt.Component
import java.awt.event.ActionEvent
import javax.swing.Box
import javax.swing.Icon
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JPanel
import net.miginfocom.swing.MigLayout

open class CompositeEditor<T : PropertyConfigurationController>(val parentEditor: ParentConfigEditor<T>) : JPanel(MigLayout("ins 0 8 0 8, gap 0 0, fill, hidemode 3")) {
    /**
     * While true, item events from the intersection and override checkboxes are ignored, so
     * setIntersected and setOverridden can update state silently.
     */
    var paused = false
    var currentProperty: PropWrapper<*>? = null
    open var currentComp: Component? = null
    /**
     * Assigning an action immediately lets it configure this editor, for example by choosing the
     * button icon.
     */
    open var editorAction: CompositeEditorAction<T>? = null
        set(action) {
            field = action
            action?.configure(this)
        }

    open var bindingAction: CompositeEditorAction<T>? = null
        set(action) {
            field = action
            action?.configure(this)
        }

    protected val holder: JPanel = jPanel(
        "ins 0, gap 0 0, fill",
    ) {
        background = Colors.Base000
        border = null
    }

    private val intersectControl: JCheckBox = checkBox {
        background = Colors.Base000
        addItemListener { toggleIntersection() }
    }

    protected val overrideControl: OverrideControl = OverrideControl().apply {
        background = Colors.Base000
        addItemListener { toggleOverride() }
    }

    private val editorButton: EditorButton = EditorButton().apply {
        background = Colors.Base000
        onClick(this, ::editorButtonClicked)
    }

    private val bindingButton: EditorButton = EditorButton().apply {
        background = Colors.Base000
        onClick(this, ::bindingButtonClicked)
    }

    private val warningIcon = JLabel(
        VectorIcons.get("warning")
            .setColor(Colors.IconWarning),
    )

    private val intersectionSpacer = Box.createHorizontalStrut(6)
    private val overrideSpacer = Box.createHorizontalStrut(8)
    /**
     * Shown in place of the override checkbox when the controller is inherited but the checkbox
     * itself is hidden.
     */
    private val overrideReplacement = Box.createHorizontalStrut(18)

    init {
        isFocusable = false

        background = Colors.Base000

        add(intersectControl)
        add(intersectionSpacer)
        add(overrideReplacement)
        add(overrideControl)
        add(overrideSpacer)
        add(warningIcon)
        add(holder, "growx, push, alignx l")
        add(editorButton, "right")
        add(bindingButton, "right")
    }

    override fun getToolTipText(): String? = null // don't want to get default tooltip behavior from superclass

    fun setComponent(
        c: Component?,
        isText: Boolean,
    ) {
        // The holder keeps only one component; passing null just clears it and leaves currentComp
        // unchanged.
        holder.removeAll()

        if (c != null) {
            val s =
                buildString {
                    append("growx, alignx l")
                    // Text components get a zero minimum width capped at the holder's width, so
                    // long text shrinks instead of widening the row.
                    if (isText) append(", w 0::100%")
                }

            holder.add(c, s)
            currentComp = c
            // Re-enabled on every placement because toggleOverride disables the component while
            // the override is unchecked.
            c.isEnabled = true
        }
    }

    protected open fun editorButtonClicked(e: ActionEvent) {
        editorAction?.actionPerformed((e.source as Component), currentProperty)
    }

    protected open fun bindingButtonClicked(e: ActionEvent) {
        bindingAction?.actionPerformed((e.source as Component), currentProperty)
    }

    open fun setIntersectionEnabled(value: Boolean) {
        intersectControl.isVisible = value
        intersectionSpacer.isVisible = value
    }

    protected open fun toggleIntersection() {
        // Reacts only to toggles on a visible checkbox while not paused; hidden or paused
        // checkboxes change nothing.
        if (!paused && isIntersectionEnabled()) {
            intersectionToggled(intersectControl.isSelected, currentProperty)
        }
    }

    protected open fun intersectionToggled(
        selected: Boolean,
        prop: PropWrapper<*>?,
    ) {
        // Unchecking reverts the property through the controller; checking does nothing here.
        if (!selected) {
            parentEditor.configController?.revertProperty(prop?.property)
            parentEditor.fireEditingCanceled()
        }
    }

    protected open fun overrideToggled(
        selected: Boolean,
        prop: PropWrapper<*>,
    ) {
        // Checking writes the current value back with the flag set. Unchecking removes the
        // property from the controller's target and signals a value change. Both paths end
        // editing.
        if (selected) {
            prop.setValue(prop.value, true)
        } else {
            parentEditor.configController?.run { target?.remove(prop.property) }
            prop.onValueChange()
        }

        parentEditor.fireEditingCanceled()
    }

    open fun setOverridden(value: Boolean) {
        overrideControl.isSelected = value
    }

    protected open fun toggleOverride() {
        // The edited component is enabled only while the override is checked; currentProperty must
        // be non-null whenever this branch runs.
        if (!paused && isOverrideEnabled() && currentComp != null) {
            val v = overrideControl.isSelected
            currentComp?.isEnabled = v

            overrideToggled(v, currentProperty!!)
        }
    }

    open fun disableOverride() {
        overrideControl.isVisible = false
        overrideSpacer.isVisible = false
        // With no controller, the replacement strut stays hidden.
        overrideReplacement.isVisible = parentEditor.configController?.isInherited()
            ?: false
    }

    open fun setOverrideEnabled(prop: Property<*>?) {
        val controller = parentEditor.configController
        if (controller == null || !controller.isInherited()) {
            overrideControl.isVisible = false
            overrideSpacer.isVisible = false
            overrideReplacement.isVisible = false
        } else {
            // When the controller is inherited, exactly one of the override checkbox (with its
            // spacer) or the replacement strut shows.
            val overrideVisible = controller.isPropertyInherited(prop as Property<Any?>)
            overrideControl.isVisible = overrideVisible
            overrideSpacer.isVisible = overrideVisible
            overrideReplacement.isVisible = !overrideVisible
        }
    }

    open fun isEditorButtonVisible() = editorButton.isVisible
    open fun isBindingButtonVisible() = bindingButton.isVisible
    open fun isOverrideEnabled() = overrideControl.isVisible
    open fun isIntersectionEnabled() = intersectControl.isVisible

    open fun setIntersected(value: Boolean) {
        intersectControl.isSelected = value
    }

    open fun setWarningVisible(isVisible: Boolean) {
        warningIcon.isVisible = isVisible
    }

    open fun setEditorIcon(icon: Icon?) {
        editorButton.icon = icon
        // A null icon hides the button, which is how actions such as BindingNonEditorAction remove
        // it.
        editorButton.isVisible = icon != null
    }

    open fun setBindingIcon(icon: Icon?) {
        bindingButton.icon = icon
        bindingButton.isVisible = icon != null
    }
}
