/*
 * Supplies the small icon button that opens the binding editor for one property and shows whether
 * that property is bound. Owners call updateIcon and updateVisibility after their target or
 * controller changes. A click passes the owner's onApply callback to the binding frame, so the
 * owner can refresh once a binding is applied.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.component

import com.garvozo.ignition.common.config.Property
import com.garvozo.ignition.designer.ext.emptyBorder
import com.garvozo.ignition.designer.ext.onClick
import com.garvozo.ignition.designer.tags.editing.TagEditParent
import com.garvozo.ignition.designer.tags.editing.dialog.isPropertyEditable
import com.garvozo.ignition.designer.tags.editing.dialog.prop.TagPropEditFrame

import com.garvozo.ignition.client.IgnitionLookAndFeel
import com.garvozo.ignition.client.icons.VectorIcons
import javax.swing.JButton

// The binding icon, tinted with the primary color while the property is bound.
private val noBindingIcon = VectorIcons.get("binding")
private val hasBindingIcon = VectorIcons.get("binding").setColor(IgnitionLookAndFeel.Colors.Primary)

class PropertyBindingButton(
    val prop: Property<*>,
    val editParent: TagEditParent,
    private val onApply: Runnable? = null
) : JButton(noBindingIcon) {

    init {
        border = emptyBorder(4)
        text = ""
        isBorderPainted = false
        isFocusable = false
        putClientProperty("hideActionText", true)
        displayedMnemonicIndex = -1
        mnemonic = 0
        name = actionCommand
        // Nothing opens when the parent has no controller.
        onClick {
            editParent.controller?.let {
                TagPropEditFrame.Manager.openPropertyBinding(
                    this@PropertyBindingButton.prop,
                    it,
                    editParent.designerContext,
                    editParent.frame,
                    onApply
                )
            }
        }
    }

    fun updateIcon() {
        // A missing target counts as unbound, so the plain icon shows.
        icon = if (editParent.target?.isBound(prop) == true) hasBindingIcon else noBindingIcon
    }

    fun updateVisibility() {
        // Hidden when there is no controller, when bindings aren't supported, or when the property
        // isn't editable.
        isVisible = editParent.controller?.run {
            supportsBindings() && isPropertyEditable(prop)
        } ?: false
    }

}
