package com.garvozo.ignition.designer.tags.editing.dialog

import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.editing.TagEditParent
import com.garvozo.ignition.designer.tags.editing.dialog.category.GenericCategoryPanel

/**
 * Builds the panel that shows the properties of any category without a panel of its own.
 */
internal class GenericCategoryPanelFactory(
    private val context: DesignerContext,
    private val parentEditor: TagEditParent,
) : () -> GenericCategoryPanel {
    /**
     * Each call returns a new panel; a caller that wants one shared panel must keep the first
     * result.
     */
    override fun invoke(): GenericCategoryPanel = GenericCategoryPanel(context, parentEditor)
}
