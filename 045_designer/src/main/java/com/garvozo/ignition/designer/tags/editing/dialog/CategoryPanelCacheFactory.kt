/*
 * Builds a fresh map from category key to a dedicated category panel each time it is invoked,
 * every panel sharing the same designer context and parent editor. The keys come from the shared
 * "all" and "custom" selections, from the well-known tag property categories and from the literal
 * "history". Callers look a category's simple key up in this map and fall back to the generic
 * panel for any key it lacks.
 */
package com.garvozo.ignition.designer.tags.editing.dialog

import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.editing.TagEditParent
import com.garvozo.ignition.designer.tags.editing.dialog.category.AbstractCategoryPanel
import com.garvozo.ignition.designer.tags.editing.dialog.category.AlarmCategoryPanel
import com.garvozo.ignition.designer.tags.editing.dialog.category.AllPropertiesPanel
import com.garvozo.ignition.designer.tags.editing.dialog.category.CustomCategoryPanel
import com.garvozo.ignition.designer.tags.editing.dialog.category.HistoryCategoryPanel
import com.garvozo.ignition.designer.tags.editing.dialog.category.MetaCategoryPanel
import com.garvozo.ignition.designer.tags.editing.dialog.category.ParameterCategoryPanel
import com.garvozo.ignition.designer.tags.editing.dialog.category.ScriptCategoryPanel
import com.garvozo.ignition.designer.tags.editing.dialog.category.SecurityCategoryPanel

/**
 * The categories that have a panel of their own, by the simple key of the category; the others are
 * shown by the generic panel.
 */
internal class CategoryPanelCacheFactory(
    private val context: DesignerContext,
    private val parentEditor: TagEditParent,
) : () -> Map<String, AbstractCategoryPanel> {
    /**
     * Each call constructs new panel instances rather than returning earlier ones, so a caller
     * that wants to reuse panels has to keep the returned map; mapOf keeps the entries in the
     * order written.
     */
    override fun invoke(): Map<String, AbstractCategoryPanel> = mapOf(
        allSelection.simpleKey to AllPropertiesPanel(context, parentEditor),
        customSelection.simpleKey to CustomCategoryPanel(context, parentEditor),
        WellKnownTagProps.CAT_ALARMS to AlarmCategoryPanel(context, parentEditor),
        WellKnownTagProps.CAT_PARAMETERS to ParameterCategoryPanel(context, parentEditor),
        WellKnownTagProps.CAT_SCRIPT to ScriptCategoryPanel(context, parentEditor),
        WellKnownTagProps.CAT_META to MetaCategoryPanel(context, parentEditor),
        WellKnownTagProps.CAT_SECURITY to SecurityCategoryPanel(context, parentEditor),
        "history" to HistoryCategoryPanel(context, parentEditor),
    )
}
