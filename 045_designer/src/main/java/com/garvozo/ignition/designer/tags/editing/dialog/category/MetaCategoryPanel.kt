/*
 * Edits a tag's tooltip and documentation with dedicated text editors. For UDT targets only, it
 * also shows a table of the remaining meta-category properties below them. All three are stacked
 * in one bordered panel. Change events from elsewhere refresh the matching editor. Typing in the
 * documentation editor raises its own change event with this panel as the source, so this panel's
 * handleEvent ignores that event. Selecting the panel asks the editor to hide the docs and
 * description areas.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.category

import com.garvozo.ignition.common.config.Property
import com.garvozo.ignition.common.config.PropertyConfigurationController
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps
import com.garvozo.ignition.designer.ext.getI18n
import com.garvozo.ignition.designer.ext.isUdt
import com.garvozo.ignition.designer.ext.jPanel
import com.garvozo.ignition.designer.ext.lineBorder
import com.garvozo.ignition.designer.ext.x
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.editing.TagEditParent
import com.garvozo.ignition.designer.tags.editing.dialog.CategoryEditPanel
import com.garvozo.ignition.designer.tags.editing.dialog.component.AbstractTagPropEditor
import com.garvozo.ignition.designer.tags.editing.dialog.component.TextAreaPropEditor
import com.garvozo.ignition.designer.tags.editing.dialog.component.TextFieldPropEditor
import com.garvozo.ignition.designer.tags.editing.event.HideMetaEvent
import com.garvozo.ignition.designer.tags.editing.event.PropertyChangedEvent
import com.garvozo.ignition.designer.tags.editing.event.TagEditorEvent

class MetaCategoryPanel(c: DesignerContext, editParent: TagEditParent) :
    AbstractCategoryPanel(c, editParent) {

    private val editorPanel = jPanel("ins 8, fill")
    private val tooltip = TooltipEditor()
    private val documentation = DocumentationEditor()

    private inner class TooltipEditor : TextFieldPropEditor(WellKnownTagProps.Tooltip, editParent) {
        init {
            label.text = getI18n("tags.editing.prop.tooltip")
        }
    }

    private inner class DocumentationEditor :
        TextAreaPropEditor(WellKnownTagProps.Documentation, editParent) {

        init {
            label.text = getI18n("tags.editing.prop.documentation")
        }

        /**
         * The event is raised on every text change, so other listeners see documentation edits as
         * they are typed.
         */
        override fun onTextChange() {
            super.onTextChange()
            editParent.fireEvent(PropertyChangedEvent(this@MetaCategoryPanel, WellKnownTagProps.Documentation))
        }
    }

    private val tablePanel = MetaEditPanel(c, editParent)

    init {
        editorPanel.apply {
            border = lineBorder()
            add(tooltip, "growx, wrap 4")
            add(documentation, "push, grow, wrap")
            // The hidemode 3 setting lets a hidden table take no space, so non-UDT tags show only
            // the two text editors.
            add(tablePanel, "gaptop 8, hidemode 3, growx")
        }
        add(editorPanel, "push, grow")
    }

    override fun handleEvent(e: TagEditorEvent) {
        // Only tooltip and documentation changes concern this panel; all other properties fall
        // through the when without effect.
        if (e is PropertyChangedEvent && !e.isSource(this)) {
            when (e.prop) {
                WellKnownTagProps.Tooltip -> tooltip.updateValue()
                WellKnownTagProps.Documentation -> documentation.updateValue()
            }
        }
    }

    override fun initPanel() {
        // With no controller, neither the editors nor the table are touched.
        editParent.controller?.let { c ->
            listOf(tooltip, documentation).forEach(AbstractTagPropEditor<*>::init)

            // Both text editors are initialized for every tag before this check; only a UDT target
            // gives the table a controller and makes it visible.
            if (c.target.isUdt) {
                tablePanel.target = editParent.controller
                tablePanel.isVisible = true
            } else {
                tablePanel.isVisible = false
            }
        }
    }

    override fun onPanelSelected() {
        // A single event combines both areas to hide.
        editParent.fireEvent(HideMetaEvent.Panel.docs.and(HideMetaEvent.Panel.description))
    }

    private inner class MetaEditPanel(c: DesignerContext, editParent: TagEditParent) :
        CategoryEditPanel(c, editParent) {

        init {
            filterKey = WellKnownTagProps.categoryKey("meta")
            pane.apply {
                minimumSize = x(20, 20)
                preferredSize = x(100, 22)
            }
        }

        /**
         * Tooltip and documentation are removed because the text editors above already edit them,
         * so they never appear twice.
         */
        override fun getPropertiesForTarget(): Collection<Property<*>> =
            super.getPropertiesForTarget().filter {
                it != WellKnownTagProps.Documentation && it != WellKnownTagProps.Tooltip
            }
    }
}
