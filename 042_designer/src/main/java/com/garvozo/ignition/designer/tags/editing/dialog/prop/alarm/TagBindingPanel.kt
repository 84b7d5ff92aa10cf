/*
 * Lets the user bind an alarm property to a tag by picking it in a tag tree, and turns that pick
 * back into a binding. The constructor builds the selector. It then chooses a path to preselect:
 * an existing tag binding first, then the last path bound, then the edited tag's own path.
 * createBinding stores the selection relative to the parent path and records it in the shared
 * lastPathUsed.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.prop.alarm

import com.garvozo.ignition.common.alarming.config.BoundAlarmProperty
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps
import com.garvozo.ignition.common.tags.model.TagConstants
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser
import com.garvozo.ignition.designer.propertyeditor.config.api.CustomPropertyEditor
import com.garvozo.ignition.designer.tags.editing.TagEditController
import com.garvozo.ignition.designer.tags.tree.selection.ProviderFilteredRootNode
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionComponent
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionTreeModel
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionTreePanel

import java.awt.Component
import java.awt.EventQueue

internal class TagBindingPanel(val context: AlarmPropContext) : BindingEditPanel() {

    /**
     * A tabbed panel is used only when the controller's context properties carry a tag tree model;
     * otherwise the gateway tags tree is shown, and the same possibly null model is passed to
     * updateTagsPanelRoot.
     */
    private val tagSelector: TagSelectionComponent =
        (context.controller.contextProperties.get(TagEditController.TAG_TREE_MODEL)?.let {
            TagSelectionTreePanel.tabbedPanel(context.designerContext)
        } ?: TagSelectionTreePanel.gatewayTagsTree(context.designerContext)).also {
            CustomPropertyEditor.updateTagsPanelRoot(
                context.designerContext,
                context.controller.contextProperties.get(TagEditController.TAG_TREE_MODEL),
                it
            )
        }

    init {
        // A binding of any other type counts as none, so the else branch picks a default path.
        val currentBinding = context.alarmDef.getBoundProperty(context.prop).takeIf {
            it?.bindType == BoundAlarmProperty.BindType.Tag
        }

        val parentPath = context.controller.parentPath
        // Null when the controller has no parent path.
        val targetPath = parentPath?.getChildPath(context.controller.target.getOrDefault(WellKnownTagProps.Name))

        val selectedPath: TagPath? = if (currentBinding != null) {
            TagPathParser.derelativize(
                TagPathParser.parseSafe(currentBinding.stringRepresentation),
                context.controller.parentPath
            ).also { tagPath ->
                // Outside of type definitions, only browse the provider the bound tag lives in
                if (!TagConstants.isTypePath(targetPath) && tagSelector is TagSelectionTreePanel) {
                    // If the stored string does not parse to a path, the filter receives an empty
                    // provider list.
                    val source = tagPath?.let { listOf(it.source) } ?: emptyList()
                    tagSelector.setModel(TagSelectionTreeModel(context.designerContext) {
                        ProviderFilteredRootNode.filterFor(
                            context.designerContext,
                            source
                        )
                    })
                }
            }
        } else {
            // Example: after an earlier tag binding was created, a fresh panel preselects that
            // earlier absolute path; with none yet, the edited tag's own path.
            lastPathUsed ?: targetPath
        }

        EventQueue.invokeLater {
            tagSelector.selectedTagPath = selectedPath
        }

        add(tagSelector as Component, "push, grow")
    }

    override fun createBinding(): BoundAlarmProperty? {
        // The stored string is relative to the parent path, mirroring the derelativize step in
        // init; when relativize yields null, no binding is returned and lastPathUsed is left
        // unchanged.
        return TagPathParser.relativize(tagSelector.selectedTagPath, context.controller.parentPath)?.let { tagPath ->
            BoundAlarmProperty(tagPath.toStringFull(), BoundAlarmProperty.BindType.Tag).apply {
                // The absolute selection is remembered, not the relative string.
                lastPathUsed = tagSelector.selectedTagPath
            }
        }
    }
}
