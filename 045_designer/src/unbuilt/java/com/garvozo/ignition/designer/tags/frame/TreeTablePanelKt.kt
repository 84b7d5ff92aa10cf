/*
 * Stores hidden columns as a bit mask under a preference key for each tree. hiddenFlag encodes the
 * mask and hiddenTagColumns decodes it. For example, hiding columns 0 and 2 gives 1 or 4 = 5, and
 * decoding 5 over 3 columns gives {0, 2}.
 */
@file:JvmName("TreeTablePanelKt")

package com.garvozo.ignition.designer.tags.frame

import com.garvozo.ignition.common.PersistentProperties
import java.util.Locale

private const val valueCol = 0

const val HIDDEN_COLS_PREF = "tagBrowser.hiddenColumns"

/**
 * A null tree title adds the literal suffix "null".
 */
val TreeTablePanel.hiddenPref: String
    get() = HIDDEN_COLS_PREF + "." + tree.title?.lowercase(Locale.getDefault())

val TreeTablePanel.hiddenFlag: Int
    get() {
        var flag = 0
        tableModel.columns.indices.forEach {
            if (table.isColumnHidden(it)) flag = flag or (1 shl it)
        }
        return flag
    }

// Decodes the stored bit mask; without a stored value the data type column is hidden
internal fun hiddenTagColumns(props: PersistentProperties, panel: TreeTablePanel, columns: Int): MutableSet<Int> =
    props[panel.hiddenPref]?.let { maskVal ->
        val mask: Int = maskVal.toString().toIntOrNull() ?: 0
        (0 until columns).filter {
            ((mask shr it) and 0x01) == 1
        }.toMutableSet()
    } ?: mutableSetOf(1)
