/*
 * Builds the expression editor that binds an alarm property to an expression, along with a tag
 * browser whose selections insert tag references relative to the edited tag. The constructor picks
 * the tag tree and fills the editor from any existing Expression binding. It also attaches the
 * alarm property menu, drag-and-drop handling and the controller's bindable parameters.
 * createBinding turns the current text back into a BoundAlarmProperty. Tag selections go through
 * one listener held in the companion object, which reads the tag path through pathDelegate.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.prop.alarm

import com.garvozo.ignition.client.icons.VectorIcon
import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.common.alarming.config.BoundAlarmProperty
import com.garvozo.ignition.common.expressions.ContextDelegateFunctionFactory
import com.garvozo.ignition.common.expressions.legacy.TagFunctionFactory
import com.garvozo.ignition.common.model.CommonContext
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.designer.gui.CustomMenu
import com.garvozo.ignition.designer.gui.CustomMenuPopupAction
import com.garvozo.ignition.designer.propertyeditor.config.api.CustomPropertyEditor
import com.garvozo.ignition.designer.tags.editing.RelativePathProvider
import com.garvozo.ignition.designer.tags.editing.TagEditController
import com.garvozo.ignition.designer.tags.editing.dialog.ExpressionEditorTransferHandler
import com.garvozo.ignition.designer.tags.editing.propeditors.expression.TagExpressionEditor
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionComponent
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionTreePanel
import com.garvozo.ignition.designer.tags.tree.selection.TagTreeReferenceSelectionListener
import com.jidesoft.swing.JideMenu
import java.util.function.Supplier
import javax.swing.tree.DefaultTreeModel

class ExpressionBindingPanel internal constructor(val context: AlarmPropContext): BindingEditPanel() {
    private val tagSelector: TagSelectionComponent
    val editor: TagExpressionEditor

    init {
        val tagTreeModel: DefaultTreeModel? = context
                .controller
                .contextProperties[TagEditController.TAG_TREE_MODEL]

        // A tabbed panel is only tried when the controller carries a tag tree model; without one,
        // or if tabbedPanel yields null, the gateway tags tree is used.
        tagSelector = (if (tagTreeModel != null) {
            TagSelectionTreePanel.tabbedPanel(context.designerContext)
        } else null) ?: TagSelectionTreePanel.gatewayTagsTree(context.designerContext)
        val function = TagFunctionFactory(ContextDelegateFunctionFactory(context.designerContext as CommonContext), null)

        editor = TagExpressionEditor(
                tagSelector, function, PathProvider()
        )

        CustomPropertyEditor.updateTagsPanelRoot(
                context.designerContext,
                context
                        .controller
                        .contextProperties[TagEditController.TAG_TREE_MODEL],
                tagSelector
        )

        // Only an existing Expression binding fills the editor; a Tag binding, for example, leaves
        // it empty rather than showing the tag path as an expression.
        context
                .alarmDef
                .getBoundProperty(context.prop)
                .let { property ->
                    if (property?.bindType == BoundAlarmProperty.BindType.Expression) {
                        editor.expression = property.stringRepresentation ?: ""
                    } else {
                        editor.expression = ""
                    }
                }

        val menu: JideMenu.PopupMenuCustomizer = AlarmPopupMenu(context, editor.codeEditor)
        val propertyKey = "TagEditor.Alarming.AlarmPropReference"
        val icon: VectorIcon? = VectorIcons.get("property")

        editor.addContextMenu(CustomMenu(propertyKey + ".Name", icon, menu))
        editor.addToolbarAction(CustomMenuPopupAction(propertyKey, icon, menu))

        val selectionListener: TagTreeReferenceSelectionListener = listenerInstance.selectionListener

        // pathDelegate lives in the companion, so every instance shares it and each new panel
        // replaces it. The shared listener then resolves paths through the controller of the panel
        // built last, and returns null when that controller has no parent path.
        pathDelegate = Supplier {
            context
                    .controller
                    .parentPath?.getChildPath(context.controller.target.getOrDefault(WellKnownTagProps.Name) as String)
        }

        selectionListener.listenTo(tagSelector)

        editor.codeEditor
                .transferHandler = ExpressionEditorTransferHandler(
                context.designerContext,
                editor.codeEditor
        ) {
            context.controller
        }

        editor.parameters = context.controller.bindables

        add(editor, "push, grow")
    }

    /**
     * Never returns null, so applying with this panel selected always stores an Expression
     * binding, even for empty text.
     */
    override fun createBinding(): BoundAlarmProperty? {
        return BoundAlarmProperty(editor.expression, BoundAlarmProperty.BindType.Expression)
    }

    /**
     * Gives the editor the edited tag's own path, which is its parent path plus its Name property,
     * and allows references to tags from other sources.
     */
    private inner class PathProvider: RelativePathProvider {
        override fun getTagPath(): TagPath? {
            val controller = context.controller
            val parent = controller.parentPath
            if (parent != null) {
                return parent.getChildPath(controller.target.getOrDefault(WellKnownTagProps.Name) as String)
            } else {
                return null
            }
        }

        override fun restrictToSameSource(): Boolean {
            return false
        }
    }

    companion object {
        /**
         * Starts as a supplier of null, so paths resolve to null until the first panel is
         * constructed.
         */
        private var pathDelegate: Supplier<TagPath?> = Supplier { null as TagPath? }
        private val listenerInstance = Listener()
    }

    private class Listener {
        val selectionListener: TagTreeReferenceSelectionListener =
                TagTreeReferenceSelectionListener(Supplier { pathDelegate.get() })
    }
}
