/*
 * A property table that lists only the tag properties whose descriptive category key equals
 * filterKey. Changing filterKey rebuilds the model from the filtered list.
 */
package com.garvozo.ignition.designer.tags.editing.dialog

import com.garvozo.ignition.common.config.DescriptiveProperty
import com.garvozo.ignition.common.config.Property
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.propertyeditor.config.table.ConfigPropTableModel
import com.garvozo.ignition.designer.propertyeditor.config.table.PropWrapper
import com.garvozo.ignition.designer.tags.editing.TagEditParent
import com.garvozo.ignition.designer.tags.editing.dialog.category.AbstractCategoryPropTable

/**
 * Edit tag configuration properties. Filtered by
 * the category key set in [filterKey]
 */
open class CategoryEditPanel(
    context: DesignerContext,
    val editParent: TagEditParent
) : AbstractCategoryPropTable(
    context,
    editParent
) {

    /**
     * The model is rebuilt only when the key actually changes, so assigning the same key again
     * does nothing.
     */
    var filterKey: String? = null
        set(newValue) {
            if (newValue != field) {
                field = newValue
                rebuildModel()
            }
        }

    init {
        pane.isShowToolBar = false
    }

    /**
     * A null filterKey matches properties that are not DescriptiveProperty or have no category,
     * because both sides of the comparison are then null.
     */
    override fun getPropertiesForTarget(): Collection<Property<*>> =
        super.getPropertiesForTarget().filter {
            (it as? DescriptiveProperty)?.category?.key == filterKey
        }

    override fun createModelFrom(newModel: List<PropWrapper<*>>?): ConfigPropTableModel<out PropWrapper<*>> =
        object : ConfigPropTableModel<PropWrapper<*>>(newModel) {
            init {
                order = 2
            }
        }

    fun clearSelection() {
        table.clearSelection()
    }

    fun scrollToTop() {
        pane.scrollPane.verticalScrollBar.value = 0
    }

    /**
     * Has no effect unless the pane is a TagPropertyPane.
     */
    fun updateDescription() {
        (pane as? TagPropertyEditPanel.TagPropertyPane)?.updateDescription()
    }
}
