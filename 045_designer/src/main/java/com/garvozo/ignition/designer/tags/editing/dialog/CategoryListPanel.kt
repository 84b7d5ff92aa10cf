/*
 * A single-selection list of property categories drives the detail panel: when a selection
 * settles, the chosen key is passed to categoryDetailPanel.showCategory. update rebuilds the
 * entries from the controller's applicable properties and restores the earlier selection when
 * possible. refresh clears the item-count cache and repaints so the renderer recomputes what it
 * draws. handleEvent calls refresh on table-model or item-count events, and moves the selection
 * when a SelectCategoryEvent names a DescriptiveProperty.
 */
package com.garvozo.ignition.designer.tags.editing.dialog

import com.garvozo.ignition.common.config.DescriptiveProperty
import com.garvozo.ignition.designer.ext.getI18n
import com.garvozo.ignition.designer.tags.editing.TagEditController
import com.garvozo.ignition.designer.tags.editing.dialog.renderer.CategoryItemCounter
import com.garvozo.ignition.designer.tags.editing.dialog.renderer.CategoryListRenderer
import com.garvozo.ignition.designer.tags.editing.event.ItemCountChangedEvent
import com.garvozo.ignition.designer.tags.editing.event.PropertyTableModelChangedEvent
import com.garvozo.ignition.designer.tags.editing.event.SelectCategoryEvent
import com.garvozo.ignition.designer.tags.editing.event.TagEditorEvent
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.ListSelectionModel
import net.miginfocom.swing.MigLayout

class CategoryListPanel(
    private val categoryDetailPanel: CategoryDetailPanel
) : JPanel(MigLayout("ins 0 0 0 4")) {

    val list = JList<CategoryListKey>()
    private val itemCache = CategoryItemCounter(this)
    private val renderer = CategoryListRenderer(itemCache)

    /**
     * Starts true so the first update selects allSelection. update clears it again, and reset()
     * sets it back for the next rebuild.
     */
    var reset = true
    var controller: TagEditController? = null

    init {
        list.apply {
            selectionModel.selectionMode = ListSelectionModel.SINGLE_SELECTION
            border = null
            cellRenderer = renderer
            // Only settled changes reach showCategory. A null selection, such as the moment
            // setListData empties the list, is ignored.
            addListSelectionListener { e ->
                if (!e.valueIsAdjusting) {
                    list.selectedValue?.also { pi ->
                        categoryDetailPanel.showCategory(pi)
                    }
                }
            }
        }

        add(TagDialogHeader(getI18n("tags.editing.category.header")), "wrap")
        add(JScrollPane(list), "push, grow")
    }

    fun update(controller: TagEditController) {
        this.controller = controller

        // The header list will only show categories for which one or more property are configurable...
        val props = controller.model.getApplicableProperties(controller.target)
        // Properties are mapped to category keys, and properties with no key are dropped. distinct
        // keeps one entry per key, using CategoryListKey equality.
        val categories: MutableList<CategoryListKey> = props.asSequence()
            .mapNotNull(CategoryListKeyMapper(PropertyCategoryAdapter))
            .distinct()
            .toMutableList()

        // If we have a list, add the "All" category first and the "Custom" category last.
        if (categories.isNotEmpty()) {
            categories.add(0, allSelection)
            categories.add(customSelection)
        }

        // If we reloaded or we don't exist during our next refresh, select "All" by default
        val selected = when {
            // Example: the user picks a category and update runs again with reset false. That
            // category stays selected if it is still in the new list, otherwise allSelection is
            // chosen.
            reset -> {
                reset = false
                allSelection
            }
            else -> list.selectedValue?.let {
                // Verify that the previously selected item is still available
                if (it !in categories) null else it
            } ?: allSelection
        }

        list.setListData(categories.toTypedArray())
        // setListData clears the selection, so it is set again here without scrolling. If the
        // value is not in the list, for example when the list is empty, nothing ends up selected.
        list.setSelectedValue(selected, false)
        refresh()
    }

    fun reset() {
        reset = true
    }

    fun refresh() {
        // Cleared so item counts are recomputed on the next paint instead of reusing stale values.
        itemCache.clear()
        revalidate()
        repaint()
    }

    fun handleEvent(e: TagEditorEvent) = when (e) {
        is PropertyTableModelChangedEvent,
        is ItemCountChangedEvent -> {
            refresh()
        }

        is SelectCategoryEvent -> {
            when (e.prop) {
                is DescriptiveProperty<*> -> {
                    val pi = PropertyCategoryAdapter.toCategoryListKey(e.prop)
                    // Passing true scrolls the entry into view. The resulting selection change
                    // fires the listener, which calls showCategory.
                    list.setSelectedValue(pi, true)
                }

                else -> {}
            }
        }

        else -> {}
    }
}
