/*
 * Builds the expression-mode editor for binding an alarm property to an expression. Construction
 * picks a tag tree, wires a TagExpressionEditor with tag functions and a relative-path provider,
 * loads any existing expression binding, and adds an alarm-property reference menu, drop handling
 * and tree-selection listening. Relative references resolve against the edited tag's path, which
 * is the controller's parent path plus the target's Name. createBinding turns the current editor
 * text into an Expression binding.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.prop.alarm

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
import java.util.function.Supplier
import javax.swing.tree.DefaultTreeModel

class ExpressionBindingPanel(val context: AlarmPropContext) : BindingEditPanel() {
    val editor: TagExpressionEditor

    // Tree displaying valid paths.
    private val tagSelector: TagSelectionComponent

    /**
     * When the controller's context properties hold a tag tree model, the tabbed panel is used; if
     * there is no model, or tabbedPanel yields null, the gateway tags tree is the fallback.
     */
    init {

        // Assign a UDT parameters tab if the tag model exists
        val localTagTreeIsAvaiable = context.controller.contextProperties.get(
            TagEditController.TAG_TREE_MODEL
        ) != null

        // If the TagTree is loaded in the editor, check if we can provide a contextual UDT parameter tree
        tagSelector = (if (localTagTreeIsAvaiable) TagSelectionTreePanel.tabbedPanel(context.designerContext) else null)
            ?: TagSelectionTreePanel.gatewayTagsTree(context.designerContext)

        // The function factory wraps the designer context, and PathProvider supplies the base path
        // for relative tag references.
        editor = TagExpressionEditor(
            tagSelector,
            TagFunctionFactory(ContextDelegateFunctionFactory(context.designerContext as CommonContext?), null),
            PathProvider()
        )

        // Set the model for the UDT parameter tab
        CustomPropertyEditor.updateTagsPanelRoot(
            context.designerContext,
            context.controller.contextProperties.get(
                TagEditController.TAG_TREE_MODEL
            ) as DefaultTreeModel?, // could be null
            tagSelector
        )

        // Set the initial expression
        context.alarmDef.getBoundProperty(context.prop)
            ?.takeIf { it.bindType === BoundAlarmProperty.BindType.Expression }
            ?.stringRepresentation
            .let { editor.setExpression(it ?: "") }

        // Menu for inserting alarm property references into the expression.
        val popup = AlarmPopupMenu(context, editor.codeEditor)
        val key = "TagEditor.Alarming.AlarmPropReference"

        val icon = VectorIcons.get("property")

        editor.addContextMenu(CustomMenu("$key.Name", icon, popup))

        editor.addToolbarAction(CustomMenuPopupAction(key, icon, popup))

        // Resolve relative references against the edited tag's path
        pathDelegate = Supplier {
            // Reassigns the companion's shared delegate, so the one selection listener resolves
            // paths for whichever panel was constructed most recently; the result is null when the
            // controller has no parent path.
            context.controller.parentPath
                ?.getChildPath(context.controller.target.getOrDefault(WellKnownTagProps.Name) as String)
        }
        selectionListener.listenTo(tagSelector)

        // Drops onto the code editor go through this handler, which gets the controller from the
        // lambda.
        editor.codeEditor.transferHandler = ExpressionEditorTransferHandler(
            context.designerContext,
            editor.codeEditor
        ) { context.controller }

        add(editor, "push, grow")
    }

    /**
     * Returns a non-null Expression binding holding the editor's current text, even when that text
     * is empty; the frame compares it with the existing binding to decide whether anything
     * changed.
     */
    override fun createBinding(): BoundAlarmProperty? {
        return BoundAlarmProperty(editor.expression, BoundAlarmProperty.BindType.Expression)
    }

    private inner class PathProvider : RelativePathProvider {
        override fun getTagPath(): TagPath? {
            return context.controller.let {
                // For example, a parent path of Line1 and a target Name of Motor gives the child
                // path Motor under Line1; a null parent path gives null.
                it.parentPath?.getChildPath(it.target.getOrDefault(WellKnownTagProps.Name) as String)
            }
        }

        override fun restrictToSameSource(): Boolean {
            return false
        }
    }

    /**
     * Companion state is shared by every panel instance: one selection listener, whose path comes
     * from the delegate that the latest init assigned.
     */
    private companion object Listener {
        @Deprecated("Use property-bindables in expression editor")
        private var pathDelegate = Supplier<TagPath?> { null }

        @Deprecated("Use property-bindables in expression editor")
        val selectionListener: TagTreeReferenceSelectionListener =
            TagTreeReferenceSelectionListener(Supplier { pathDelegate.get() })
    }
}
