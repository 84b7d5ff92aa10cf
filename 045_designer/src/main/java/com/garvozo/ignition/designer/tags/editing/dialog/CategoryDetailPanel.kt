/*
 * Shows a header and, under it, the panel for the selected tag-edit category. A dedicated panel is
 * looked up in the cache by the category's simple key; otherwise one shared generic panel,
 * filtered by the long key, is used. The cache and the generic panel are built lazily on first
 * use. Panels are swapped only after update has stored a non-null controller; before that,
 * showCategory changes only the header. Events and close notices go to every panel, while stop and
 * cancel reach only the visible one.
 */
package com.garvozo.ignition.designer.tags.editing.dialog

import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.designer.ext.jPanel
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.editing.TagEditController
import com.garvozo.ignition.designer.tags.editing.TagEditParent
import com.garvozo.ignition.designer.tags.editing.dialog.category.AbstractCategoryPanel
import com.garvozo.ignition.designer.tags.editing.dialog.category.GenericCategoryPanel
import com.garvozo.ignition.designer.tags.editing.event.TagEditorEvent
import javax.swing.JPanel
import net.miginfocom.swing.MigLayout

class CategoryDetailPanel(
    context: DesignerContext,
    parentEditor: TagEditParent
) : JPanel(MigLayout("ins 0 4 0 0")) {

    private var controller: TagEditController? = null

    //a cache of panels to display
    private val panelCache: Map<String, AbstractCategoryPanel> by lazy(
        CategoryPanelCacheFactory(context, parentEditor)
    )

    /**
     * Replaces whatever the detail area holds; null leaves it empty.
     */
    private var currentPanel: AbstractCategoryPanel? = null
        set(value) {
            field = value
            detail.removeAll()
            value?.also {
                detail.add(it, "push, grow")
            }
        }

    private val genericCategory: GenericCategoryPanel by lazy(
        GenericCategoryPanelFactory(context, parentEditor)
    )

    private val header = TagDialogHeader()
    private val detail = jPanel("ins 0").apply {
        border = null
    }

    init {
        add(header, "wrap")
        add(detail, "push, grow")
    }

    /**
     * A null controller skips panel initialization, and later showCategory calls then stop
     * swapping panels.
     */
    fun update(controller: TagEditController?) {
        this.controller = controller
        controller?.also {
            panelCache.values.forEach {
                it.initPanel()
            }
            genericCategory.initPanel()
        }
        revalidate()
        repaint()
    }

    fun showCategory(category: CategoryListKey) {
        // Falls back to the key's toString when the bundle lookup returns null.
        header.text = BundleUtil.get().getString("tags.editing.header.${category.simpleKey}") ?: category.toString()
        controller?.also {
            // The old panel is told it is hidden before it is replaced, and the new one is told it
            // is selected only after it is installed.
            currentPanel?.onPanelHidden()
            // For example, CategoryListKey("custom") with no cache entry for "custom" shows the
            // generic panel filtered on "tags.editing.category.custom".
            currentPanel = panelCache[category.simpleKey] ?:
                    genericCategory.also {
                        it.filterOn(category.longKey)
                    }
            currentPanel?.onPanelSelected()
        }

        revalidate()
        repaint()
    }

    fun handleEvent(e: TagEditorEvent) {
        panelCache.values.forEach {
            it.handleEvent(e)
        }
        genericCategory.handleEvent(e)
    }

    fun onClose() {
        panelCache.values.forEach {
            it.onEditorClose()
        }
        genericCategory.onEditorClose()
    }

    fun stopEditing() {
        currentPanel?.stopEditing()
    }

    fun cancelEdit() {
        currentPanel?.cancelEdit()
    }

}
