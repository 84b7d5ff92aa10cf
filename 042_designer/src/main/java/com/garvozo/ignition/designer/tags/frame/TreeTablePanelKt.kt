package com.garvozo.ignition.designer.tags.frame

import com.garvozo.ignition.common.PersistentProperties

/**
 * Number of the value column in the tag table
 */
private const val valueCol = 0
/**
 * Persistent prop prefix for storing the hidden columns, will be `tagBrowser.hiddenColumns.memory`, with the
 * last portion from whichever tree is being displayed.
 */
const val HIDDEN_COLS_PREF =  "tagBrowser.hiddenColumns"
/**
 * Property key for storing/retrieving the hidden columns. Will be, for example, `tagBrowser.hiddenColumns.memory`
 */
val TreeTablePanel.hiddenPref get() = "$HIDDEN_COLS_PREF.${tree.title?.lowercase()}"

/**
 * Bit n set means column n is hidden; e.g. hiding columns 1 and 3 gives 0b1010 = 10.
 */
val TreeTablePanel.hiddenFlag: Int get() = tableModel.columns.indices.fold(0) { tot, column ->
    tot or (if (table.isColumnHidden(column)) 1.shl(column) else 0)
}

/**
 * With no stored preference, column 1 is hidden by default.
 */
internal fun hiddenTagColumns(prefs: PersistentProperties, panel: TreeTablePanel, columns: Int): MutableSet<Int> = prefs[panel.hiddenPref].let {
    if (it != null) {
        // An unparseable stored value counts as 0, showing every column.
        val flag = it.toString().toIntOrNull() ?: 0
        (0 until columns).filter { col -> flag shr col and 1 == 1 }.toMutableSet()
    }
    else mutableSetOf(valueCol.inc())
}
