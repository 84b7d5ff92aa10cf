package com.garvozo.ignition.designer.propertyeditor.config.table.editor

import com.garvozo.ignition.client.IgnitionLookAndFeel
import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.common.config.Property
import com.garvozo.ignition.common.config.PropertyConfigurationController
import com.garvozo.ignition.designer.ext.jPanel
import com.garvozo.ignition.designer.ext.onClick
import com.garvozo.ignition.designer.propertyeditor.config.table.PropWrapper
import com.garvozo.ignition.designer.tags.editing.OverrideControl
import net.miginfocom.swing.MigLayout
import java.awt.Component
import java.awt.event.ActionEvent
import javax.swing.Box
import javax.swing.Icon
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * Layout:
 * ```
 * [ ] [ V ] (hidden spacer) [ editor ] [ other editors ] ...
 *
 * ```
 * @param parentEditor The parent editor that this editor will be added to.
 */
open class CompositeEditor<T : PropertyConfigurationController>(val parentEditor: ParentConfigEditor<T>)
    : JPanel(MigLayout("ins 0 8 0 8, gap 0 0, fill, hidemode 3")) {

    /**
     * Use to pause action listener events, etc... if we need to temporarily
     * mess with a control in order for it to look a certain way.
     */
    var paused: Boolean = false

    /**
     * This value is a reference to the `Property` or cell value object that is being edited
     * by this editor at any one time. It will be different depending on whether we are editing a table
     * or a single property.
     */
    var currentProperty: PropWrapper<*>? = null

    /**
     * A property editor can contain any number of components - a comboBox, a checkbox, etc...
     * However, we always target one at a time. This is that target.
     */
    open var currentComp: Component? = null

    /**
     * The editor for a property, if available.  For example: Font chooser, color picker, etc...
     */
    open var editorAction: CompositeEditorAction<T>? = null
        set(action) {
            // Configuring on assignment lets the action set the button icon right away; assigning
            // null leaves the previous icon and visibility as they were.
            field = action
            action?.configure(this)
        }

    /**
     * An editor that can set up a binding or script for a property value, based
     * on what context this is loaded in.
     */
    open var bindingAction: CompositeEditorAction<T>? = null
        set(action) {
            field = action
            action?.configure(this)
        }

    /**
     * Holds only the single current editing component; setComponent clears it before adding.
     */
    protected val holder: JPanel = jPanel("ins 0, gap 0 0, fill", content = CompositeEditorHolderBackground)

    private val intersectControl = JCheckBox().apply {
        background = IgnitionLookAndFeel.Colors.Base000
        addItemListener { toggleIntersection() }
    }

    /**
     * An override editor represents a value whose value is inherited by its parent. It allows overriding the value but doesn't force it.
     */
    private val overrideControl = OverrideControl().apply {
        background = IgnitionLookAndFeel.Colors.Base000
        addItemListener { toggleOverride() }
    }

    private val editorButton = EditorButton().apply {
        background = IgnitionLookAndFeel.Colors.Base000
        onClick(::editorButtonClicked)
    }

    private val bindingButton = EditorButton().apply {
        background = IgnitionLookAndFeel.Colors.Base000
        onClick(::bindingButtonClicked)
    }

    private val warningIcon: JLabel =
        JLabel(VectorIcons.get("warning").setColor(IgnitionLookAndFeel.Colors.IconWarning))

    private val intersectionSpacer: Component = Box.createHorizontalStrut(6)
    private val overrideSpacer: Component = Box.createHorizontalStrut(8)

    /**
     * The following component is a "swap" in and out for `overrideSpacer` when the override
     * checkbox shouldn't be shown. This exists to ensure that such a cell's table component
     * displays in the same location as one that *does* have the override checkbox.
     */
    private val overrideReplacement = Box.createHorizontalStrut(18)

    /**
     * Add order fixes the left-to-right layout, so the spacers and replacement strut must stay
     * between the checkboxes and the holder to keep cells aligned.
     */
    init {
        isFocusable = false
        background = IgnitionLookAndFeel.Colors.Base000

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

    /**
     * Returning null keeps the panel itself from showing tooltips over its children.
     */
    override fun getToolTipText(): String? {
        return null
    }

    open val isEditorButtonVisible: Boolean
        get() = editorButton.isVisible

    open val isBindingButtonVisible: Boolean
        get() = bindingButton.isVisible

    open val isOverrideEnabled: Boolean
        get() = overrideControl.isVisible

    open val isIntersectionEnabled: Boolean
        get() = intersectControl.isVisible

    open fun setIntersected(value: Boolean) {
        intersectControl.isSelected = value
    }

    open fun setWarningVisible(isVisible: Boolean) {
        warningIcon.isVisible = isVisible
    }

    open fun setEditorIcon(icon: Icon?) {
        editorButton.icon = icon
        editorButton.isVisible = icon != null
    }

    open fun setBindingIcon(icon: Icon?) {
        bindingButton.icon = icon
        bindingButton.isVisible = icon != null
    }

    /**
     * Helper method which can take a component, set it up for use in this CompositeEditor,
     * and add it to the control flow.
     */
    open fun setComponent(c: Component?, isText: Boolean) {
        // A null component leaves the holder empty but keeps the previous currentComp.
        holder.removeAll()

        if (c != null) {
            val constraints = buildString {
                append("growx, alignx l")
                // A zero minimum width lets text fields shrink to the cell instead of forcing the
                // row wider.
                if (isText) append(", w 0::100%")
            }

            holder.add(c, constraints)
            currentComp = c
            c.isEnabled = true
        }
    }

    protected open fun editorButtonClicked(e: ActionEvent) {
        editorAction?.actionPerformed(e.source as Component, currentProperty)
    }

    protected open fun bindingButtonClicked(e: ActionEvent) {
        bindingAction?.actionPerformed(e.source as Component, currentProperty)
    }

    open fun setIntersectionEnabled(value: Boolean) {
        with(intersectControl) {
            isVisible = value
        }
        intersectionSpacer.isVisible = value
    }

    protected open fun toggleIntersection() {
        // Ignores item events caused by programmatic selection while paused, and events on a
        // hidden checkbox.
        if (paused || !isIntersectionEnabled)
            return

        intersectionToggled(intersectControl.isSelected, currentProperty)
    }

    protected open fun intersectionToggled(selected: Boolean, prop: PropWrapper<*>?) {
        // Unchecking reverts the property through the controller and cancels the edit; checking
        // does nothing here.
        if (!selected) {
            parentEditor.configController?.revertProperty(prop?.property)
            parentEditor.fireEditingCanceled()
        }
    }

    protected open fun overrideToggled(selected: Boolean, prop: PropWrapper<*>) {
        // Selecting writes the current value back with the override flag, making the inherited
        // value explicit; deselecting removes the property from the target so it inherits again.
        if (selected) {
            prop.setValue(prop.value, true)
        } else {
            parentEditor.configController?.apply {
                target?.remove(prop.property)
            }
            prop.onValueChange()
        }

        parentEditor.fireEditingCanceled()
    }

    open fun setOverridden(value: Boolean) {
        overrideControl.isSelected = value
    }

    protected open fun toggleOverride() {
        // Without a current component there is no edit in progress, so the toggle is ignored; with
        // one, currentProperty is assumed non-null.
        if (paused || !isOverrideEnabled || currentComp == null)
            return

        val v = overrideControl.isSelected
        currentComp?.isEnabled = v
        overrideToggled(v, currentProperty!!)
    }

    open fun disableOverride() {
        with(overrideControl) { isVisible = false }
        overrideSpacer.isVisible = false
        // The 18px replacement strut is shown only in inherited contexts, so rows without an
        // override box still line up with rows that have one.
        overrideReplacement.isVisible = parentEditor.configController?.isInherited == true
    }

    open fun setOverrideEnabled(prop: Property<*>?) {

        // Override box and spacer appear only when the controller is inherited and this property
        // is inheritable; otherwise the replacement takes their place, or nothing is shown when
        // not inherited at all.
        parentEditor.configController
            ?.takeIf { it.isInherited }
            ?.let {
                val overrideVisible = it.isPropertyInherited(prop)
                with(overrideControl) { isVisible = overrideVisible }
                overrideSpacer.isVisible = overrideVisible
                overrideReplacement.isVisible = !overrideVisible
            }
            ?: run {
                with(overrideControl) { isVisible = false }
                overrideSpacer.isVisible = false
                overrideReplacement.isVisible = false
            }
    }
}
