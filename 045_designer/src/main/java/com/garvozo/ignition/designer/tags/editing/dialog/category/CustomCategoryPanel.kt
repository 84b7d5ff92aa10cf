/*
 * Builds the custom-properties page of the tag editor: toolbar add and delete buttons above a
 * content area that holds either the property table or an empty-state panel. initPanel binds the
 * table to the parent's controller. Adding creates a BasicProperty with the type's initial value
 * on the edit target, and deleting removes the selected properties from it. Both then rebuild the
 * table, refresh the delete button and content, mark the parent modified and fire
 * CustomPropertyChangedEvent. TableRefreshEvents from other sources trigger the same rebuild.
 * updateContent reads the table's emptiness, so it must run after the table is rebuilt.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.category

import com.garvozo.ignition.client.IgnitionLookAndFeel
import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.client.util.gui.popup.AbstractJidePopupButton
import com.garvozo.ignition.common.TypeUtilities
import com.garvozo.ignition.common.config.BasicProperty
import com.garvozo.ignition.common.config.Property
import com.garvozo.ignition.common.config.PropertyType
import com.garvozo.ignition.common.config.PropertyValue
import com.garvozo.ignition.designer.ext.emptyBorder
import com.garvozo.ignition.designer.ext.getI18n
import com.garvozo.ignition.designer.ext.jPanel
import com.garvozo.ignition.designer.ext.onClick
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.propertyeditor.config.table.ConfigPropTableModel
import com.garvozo.ignition.designer.propertyeditor.config.table.PropWrapper
import com.garvozo.ignition.designer.tags.editing.TagEditController
import com.garvozo.ignition.designer.tags.editing.TagEditParent
import com.garvozo.ignition.designer.tags.editing.dialog.CategoryEditPanel
import com.garvozo.ignition.designer.tags.editing.dialog.category.custom.NoCustomPropsPanel
import com.garvozo.ignition.designer.tags.editing.dialog.category.custom.PopupAddPanel
import com.garvozo.ignition.designer.tags.editing.event.CustomPropertyChangedEvent
import com.garvozo.ignition.designer.tags.editing.event.HideMetaEvent
import com.garvozo.ignition.designer.tags.editing.event.TableRefreshEvent
import com.garvozo.ignition.designer.tags.editing.event.TagEditorEvent
import com.jidesoft.grid.CellStyle
import com.jidesoft.popup.JidePopup
import com.jidesoft.swing.JideButton

/**
 * The panel that hosts the [CustomPropsTable] Editing component.
 */
internal class CustomCategoryPanel(context: DesignerContext, editParent: TagEditParent) :
    AbstractTablePanel(context, editParent) {
    /**
     * Holds exactly one child at a time, swapped by updateContent.
     */
    private val contentPanel = jPanel()

    internal val table = CustomPropsTable(context, editParent)
    private val noPropsPanel = NoCustomPropsPanel()

    private val addButton = AddButton()
    private val delButton = DeleteButton()

    init {
        toolbar.add(addButton)
        toolbar.add(delButton)

        add(contentPanel, "push, grow")
    }

    override fun initPanel() {
        // When the parent has no controller, nothing is bound and the content area stays empty.
        editParent.controller?.also {
            table.setTarget(it)
            updateButtons()
            updateContent()
        }
    }

    override fun onPanelSelected() {
        // need to toast the metadata panel
        editParent.fireEvent(HideMetaEvent.Panel.description)
    }

    override fun onPanelHidden() {
        // Hiding the panel discards a pending cell edit.
        table.cancelEdit()
    }

    override fun onEditorClose() {
        // Closing the editor also drops the selection, so nothing stays selected.
        table.cancelEdit()
        table.clearSelection()
    }

    override fun stopEditing() {
        table.stopCellEditing()
    }

    override fun cancelEdit() {
        table.cancelEdit()
    }

    override fun handleEvent(e: TagEditorEvent) {
        when (e) {
            is TableRefreshEvent -> {
                // Refreshes that came from this table are skipped, so only changes made elsewhere
                // rebuild it here.
                if (!e.isSource(table)) {
                    table.rebuildNow()
                    updateContent()
                    updateButtons()
                }
            }

            else -> {}
        }
    }

    internal fun updateContent() {
        // Clearing first keeps the panel to a single child.
        contentPanel.removeAll()

        // Shows the empty-state panel when the table has no rows, and otherwise shows the table.
        contentPanel.add(if (table.isEmpty) noPropsPanel else table, "push, grow")

        contentPanel.revalidate()
        contentPanel.repaint()
    }

    fun updateButtons() {
        // Delete is enabled only when rows exist, while add stays enabled.
        delButton.isEnabled = !table.isEmpty
    }

    private inner class AddButton : AbstractJidePopupButton(VectorIcons.get("add")) {
        init {
            toolTipText = getI18n("words.add")
            alignEdge = 2
        }

        override fun initPopup(popup: JidePopup?) {
            popup?.run {
                // The popup panel calls addProp with the entered name and type, and uses the
                // lambda to close the popup.
                val addPanel = PopupAddPanel(editParent, ::addProp, { hidePopup() })
                popup.contentPane = addPanel
                popup.defaultFocusComponent = addPanel.nameField.field
            }
        }

        fun addProp(name: String, type: PropertyType) {
            hidePopup()

            // Captured before the property is added, because the rebuild below makes the table
            // non-empty.
            val firstRowAdd = table.isEmpty

            val newProp = BasicProperty(name, type.javaType)
            // The new property starts with the initial value for its Java type.
            val defVal = TypeUtilities.getInitValueForClass(type.javaType)
            // If the parent has no target, nothing is added, yet the rebuild, modified mark and
            // event below still happen.
            editParent.target?.also { it.set(PropertyValue(newProp, defVal)) }

            table.rebuildNow()
            updateButtons()
            // the table replaces the empty-state panel on the first add
            if (firstRowAdd) {
                updateContent()
            }

            editParent.markModified()
            editParent.fireEvent(CustomPropertyChangedEvent(table))
        }
    }

    private inner class DeleteButton : JideButton(VectorIcons.get("delete")) {
        init {
            toolTipText = getI18n("words.delete")
            onClick {
                // removeSelection rebuilds the table. The following updateContent switches to the
                // empty-state panel when the last row was deleted. With no selection, the parent
                // is still marked modified.
                table.removeSelection()
                updateButtons()
                updateContent()

                editParent.markModified()
                editParent.fireEvent(CustomPropertyChangedEvent(table))
            }
        }
    }

    internal class CustomPropsTable(c: DesignerContext, p: TagEditParent) : CategoryEditPanel(c, p) {
        /**
         * True when the table has zero rows.
         */
        val isEmpty
            get() = table.rowCount == 0

        init {
            pane.scrollPane.border = emptyBorder()
        }

        override fun setTarget(target: TagEditController?) {
            this.target = target
            // Rebuilds immediately, so the rows reflect the new target before the panel is shown.
            rebuildNow()
        }

        fun rebuildNow() {
            rebuildInternal()
        }

        fun removeSelection() {
            // Selected rows are resolved through the model, and any entry that is not a
            // PropWrapper is dropped by mapNotNull. Each remaining property is removed from the
            // parent's target.
            table.selectedRows.asSequence()
                .mapNotNull { ((table.model as ConfigPropTableModel<*>).getPropertyAt(it) as? PropWrapper<*>)?.property }
                .forEach { editParent.target?.remove(it) }
            rebuildInternal()
        }

        override fun onPropertyChanged(prop: Property<*>?) {
            super.onPropertyChanged(prop)
            // Every edit made in the table also announces a custom-property change to the parent.
            editParent.fireEvent(CustomPropertyChangedEvent(table))
        }

        /**
         * Only the custom properties of the target are shown.
         */
        override fun getPropertiesForTarget(): Collection<Property<*>> =
            super.getPropertiesForTarget().filterTo(mutableListOf(), ::isCustomProperty)

        override fun createModelFrom(newModel: List<PropWrapper<*>>?): ConfigPropTableModel<out PropWrapper<*>> =
            object : ConfigPropTableModel<PropWrapper<*>>(newModel) {
                init {
                    setOrder(2)
                }

                override fun getCellStyleAt(row: Int, col: Int): CellStyle? {
                    // Only non-category rows in the first column get the Base900 foreground, and
                    // every other cell gets a null style.
                    return if (col <= 0 && !isCategoryRow(row)) {
                        super.getCellStyleAt(row, col).apply {
                            foreground = IgnitionLookAndFeel.Colors.Base900
                        }
                    } else null
                }
            }
    }
}
