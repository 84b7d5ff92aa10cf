/*
 * Builds the tag-binding editor for an alarm property and turns the chosen tag back into a
 * binding. The panel preselects a path in this order: the existing tag binding made absolute
 * against the edited tag's parent path, then the shared lastPathUsed, then the edited tag's own
 * path. createBinding records each successful selection in lastPathUsed, so the next panel opens
 * where the last binding left off.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.prop.alarm

import com.garvozo.ignition.client.tags.tree.node.RootTagManagerNode
import com.garvozo.ignition.common.alarming.config.BoundAlarmProperty
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps
import com.garvozo.ignition.common.tags.model.TagConstants
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser
import com.garvozo.ignition.designer.propertyeditor.config.api.CustomPropertyEditor
import com.garvozo.ignition.designer.tags.editing.TagEditController
import com.garvozo.ignition.designer.tags.tree.selection.ProviderFilteredRootNode
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionComponent
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionTreeModel
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionTreePanel
import java.awt.Component
import java.awt.EventQueue
import javax.swing.tree.DefaultTreeModel

class TagBindingPanel(val context: AlarmPropContext) : BindingEditPanel() {

    private val tagSelector: TagSelectionComponent

    init {
        // When the controller's context properties hold a tag tree model, a tabbed panel is used;
        // otherwise a gateway tags tree is used.
        tagSelector = (context.controller.contextProperties[TagEditController.TAG_TREE_MODEL] as DefaultTreeModel?)?.let { model ->
            TagSelectionTreePanel.tabbedPanel(context.designerContext)
        } ?: TagSelectionTreePanel.gatewayTagsTree(context.designerContext)

        CustomPropertyEditor.updateTagsPanelRoot(
            context.designerContext,
            context.controller.contextProperties[TagEditController.TAG_TREE_MODEL] as DefaultTreeModel?,
            tagSelector,
        )

        val currentBinding = context.alarmDef
            .getBoundProperty(context.prop)
            ?.takeIf { it.bindType == BoundAlarmProperty.BindType.Tag }

        // This is the edited tag's name as a child of its parent path, or null when the controller
        // has no parent path.
        val targetPath = context.controller.parentPath?.getChildPath(context.controller.target.getOrDefault(WellKnownTagProps.Name))

        val selectedPath = if (currentBinding != null) {
            currentBinding.run {
                TagPathParser.parseSafe(stringRepresentation).let { path ->
                    TagPathParser.derelativize(path, context.controller.parentPath).also { pathToDisplay ->
                        if (!TagConstants.isTypePath(targetPath) && tagSelector is TagSelectionTreePanel) {
                            // For a target that is not a type path, the tree is limited to the
                            // source of the bound path; with no derelativized path, the source
                            // list is empty.
                            val source = pathToDisplay?.let { listOf(it.source) } ?: emptyList()
                            (tagSelector as TagSelectionTreePanel).model =
                                TagSelectionTreeModel(context.designerContext) {
                                    ProviderFilteredRootNode.filterFor(
                                        context.designerContext,
                                        source,
                                    ) as RootTagManagerNode
                                }
                        }
                    }
                }
            }
        } else {
            lastPathUsed ?: targetPath
        }

        // The selection is applied on a later event-queue turn, after the component has been added
        // below.
        EventQueue.invokeLater {
            tagSelector.selectedTagPath = selectedPath
        }

        add(tagSelector as Component, "push, grow")
    }

    /**
     * The binding stores the selection relative to the parent path, and lastPathUsed changes only
     * when a binding is actually produced.
     */
    override fun createBinding(): BoundAlarmProperty? = tagSelector.selectedTagPath
        .let { path ->
            TagPathParser.relativize(path, context.controller.parentPath)
        }?.let { relative ->
            BoundAlarmProperty(relative.toStringFull(), BoundAlarmProperty.BindType.Tag)
        }?.also { lastPathUsed = tagSelector.selectedTagPath }
}
