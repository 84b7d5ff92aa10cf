package com.garvozo.ignition.designer.tags.frame.tagreporttool

import com.garvozo.ignition.client.util.gui.PlaceholderTextField
import com.garvozo.ignition.common.BundleUtil
import com.jidesoft.swing.JideButton
import javax.swing.Icon
import javax.swing.JPanel
import net.miginfocom.swing.MigLayout

/**
 * A text field with an icon beside it, on the side given by [alignment]. With [onClick] the icon
 * is a button that runs its action.
 */
class IconTextField(
    icon: Icon,
    alignment: Alignment = Alignment.Right,
    onClick: OnClick? = null,
    placeholder: String = "",
) : JPanel(MigLayout("ins 0, gap 2, fillx")) {

    enum class Alignment { Left, Right }

    /**
     * What the icon button does: [action] runs on a click, and [tooltipKey] is the bundle key of
     * its tooltip.
     */
    class OnClick(val tooltipKey: String, val action: () -> Unit)

    val textField = PlaceholderTextField(20, placeholder)

    val iconButton = JideButton(icon).apply {
        /**
         * Without an action the icon shows disabled, as a plain marker.
         */
        isEnabled = onClick != null
        onClick?.let { click ->
            toolTipText = BundleUtil.i18n(click.tooltipKey)
            addActionListener { click.action() }
        }
    }

    init {
        when (alignment) {
            Alignment.Left -> {
                add(iconButton)
                // The text field takes all spare width while the icon keeps its own size.
                add(textField, "growx, pushx")
            }
            Alignment.Right -> {
                add(textField, "growx, pushx")
                add(iconButton)
            }
        }
    }
}
