/*
 * Builds the list of binding modes for an alarm property and shows an editing panel for whichever
 * mode is chosen. Tag and expression modes are always listed, while the parameter mode appears
 * only when the controller's bindables are not null. The panel maker maps each mode item to a new
 * editing panel built on the shared alarm context. The holder is given a NoBindingPanel that says
 * no binding is set. A footer button removes the binding and is visible only while a mode is
 * selected.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.prop.alarm

import com.garvozo.ignition.client.IgnitionLookAndFeel
import com.garvozo.ignition.client.util.gui.AntialiasLabel
import com.garvozo.ignition.client.util.gui.HolderPanel
import com.garvozo.ignition.client.util.gui.ItemSelectionPanel
import com.garvozo.ignition.client.util.gui.Listen
import com.garvozo.ignition.designer.ext.getI18n
import com.garvozo.ignition.designer.ext.onClick
import com.garvozo.ignition.designer.tags.editing.dialog.TagDialogHeader

import java.awt.Insets

import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel

import net.miginfocom.swing.MigLayout

internal class AlarmBindingSelectionPanel(val context: AlarmPropContext) :
    ItemSelectionPanel<BindingItem, BindingEditPanel>() {
    init {
        left.background = IgnitionLookAndFeel.Colors.Base400

        addItemHeader(TagDialogHeader(getI18n("TagEditor.Alarming.PropertyBinding.Mode.Title")))
        addItem(tagItem)
        addItem(expressionItem)
        if (context.controller.bindables != null) {
            addItem(parameterItem)
        }
        addItemFooter(RemoveBindingButton())

        // Items other than the three modes map to null, so no editing panel is built for them.
        setPanelMaker({ item: BindingItem ->
            when (item) {
                tagItem -> TagBindingPanel(context)
                expressionItem -> ExpressionBindingPanel(context)
                parameterItem -> ParameterBindingPanel(context)
                else -> null
            }
        }, true)
    }

    override fun configureItemLabel(item: BindingItem?, label: JLabel?) {
        super.configureItemLabel(item, label)
        label?.apply {
            icon = item?.icon
            font = font.deriveFont(10f)
        }
    }

    override fun createHolderPanel() = HolderPanel<BindingEditPanel>(NoBindingPanel())

    private class NoBindingPanel : JPanel(MigLayout("align 50% 50%")) {
        init {
            val title = AntialiasLabel(getI18n("TagEditor.PropertyBinding.None.Title")).apply {
                font = font.deriveFont(16f)
                foreground = IgnitionLookAndFeel.Colors.Base800
            }
            // Wrapping the text in HTML with a centered body style lets the label wrap and center
            // the paragraph; the 600px maximum width set when it is added forces that wrap.
            val description = JLabel("<html><body style=\"text-align: center;\">" +
                getI18n("TagEditor.PropertyBinding.None.Paragraph")).apply {
                font = font.deriveFont(10f)
                foreground = IgnitionLookAndFeel.Colors.Base800
            }
            add(title, "ax 50%, wrap 16px")
            add(description, "wmax 600px")
        }
    }

    inner class RemoveBindingButton : JButton(getI18n("TagEditor.Alarming.PropertyBinding.RemoveBinding")) {
        init {
            margin = Insets(0, 0, 0, 0)
            onClick(RemoveBindingClickHandler(this@AlarmBindingSelectionPanel))
            // Follows the panel's selectedItem property so the button hides whenever the selection
            // becomes null.
            Listen.toProperty(this@AlarmBindingSelectionPanel, "selectedItem") {
                isVisible = it != null
            }
        }
    }
}
