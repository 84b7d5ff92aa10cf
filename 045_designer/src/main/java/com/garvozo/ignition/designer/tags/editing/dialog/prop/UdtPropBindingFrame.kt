/*
 * Lets the user edit one property of the tag controller's target as a string expression with
 * references, starting from the property's current binding or value. The toolbar's Params button
 * opens a popup, filled once from the controller's bindables. Picking an entry inserts that name
 * into the code editor through the reference handler. On apply, the editor text either clears an
 * extended property, is stored as a possibly parameter-bound value, or is dropped when unchanged.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.prop

import com.garvozo.ignition.client.util.gui.InlineTipLabel
import com.garvozo.ignition.common.TypeUtilities
import com.garvozo.ignition.common.config.DescriptiveProperty
import com.garvozo.ignition.common.config.PropertyUtils
import com.garvozo.ignition.common.model.values.BasicQualifiedValue
import com.garvozo.ignition.designer.ext.getI18n
import com.garvozo.ignition.designer.ext.i18n
import com.garvozo.ignition.designer.ext.jPanel
import com.garvozo.ignition.designer.gui.ExpressionEditorContextMenu
import com.garvozo.ignition.designer.gui.IconUtil
import com.garvozo.ignition.designer.scripteditor.component.ExpressionEditor
import com.garvozo.ignition.designer.tags.editing.TagEditController

import java.awt.Component
import java.awt.event.ActionEvent

import javax.swing.AbstractAction
import javax.swing.JMenuItem
import javax.swing.JPopupMenu

class UdtPropBindingFrame(val context: PropContext<TagEditController>, onApply: Runnable?) :
    TagPropEditFrame(context.prop, onApply) {
    val paramMenu = JPopupMenu(getI18n("tags.editing.prop.parameters"))
    val editor = ExpressionEditor(context.designerContext.expressionFunctionFactory,
        ExpressionEditor.Mode.StringWithReferences)
    val handler = ExpressionEditorContextMenu.CodeEditorItemReferenceSelectionHandler(editor.codeEditor)

    init {
        title = i18n("TagEditor.PropertyBinding.Udt.FrameTitle",
            getTagPathFrameTitle(context.controller),
            (prop as? DescriptiveProperty)?.displayName ?: prop.name)

        editor.addToolbarAction(object : AbstractAction("Params", IconUtil.getIcon("braces")) {
            override fun actionPerformed(e: ActionEvent) {
                val source = e.source as Component
                paramMenu.show(source, 16, source.y)
            }
        })
        editor.expression = getBinding()

        // When bindables is null no items are added, so the Params button opens an empty menu.
        context.controller.bindables?.forEach {
            paramMenu.add(JMenuItem(ParamAction(it)))
        }

        content.add(jPanel("fill, ins 16") {
            add(InlineTipLabel(getI18n("TagEditor.Binding.BalloonTip")),
                "gapbottom 8, hidemode 3, wrap")
            add(editor, "push, grow")
        }, "push, grow")
    }

    private fun getBinding(): String {
        return context.controller.target.run {
            // A bound property shows its binding text, or an empty string if the bound value is
            // null; otherwise the stored or default value is unwrapped from any qualified value
            // and turned into a string, with null becoming empty.
            if (isBound(prop)) {
                getBoundValue(prop)?.binding ?: ""
            } else {
                TypeUtilities.toString(BasicQualifiedValue.unwrap(getOrDefault(prop))) ?: ""
            }
        }
    }

    override fun doApply(): Boolean {
        val value = editor.expression
        // An empty expression on an extended property removes the override instead of writing an
        // empty value, and counts as applied.
        return if (value.isNullOrEmpty() && context.controller.target.isExtended(prop)) {
            context.controller.target.remove(prop)
            true
        } else if (context.controller.target.get(prop) ?: "" != value) {
            PropertyUtils.setPotentialParameterBoundValue(context.controller.target, prop, value)
            true
        } else {
            false
        }
    }

    private inner class ParamAction(val param: String) : AbstractAction(param) {
        override fun actionPerformed(e: ActionEvent?) {
            handler.itemSelected(param)
        }
    }
}
