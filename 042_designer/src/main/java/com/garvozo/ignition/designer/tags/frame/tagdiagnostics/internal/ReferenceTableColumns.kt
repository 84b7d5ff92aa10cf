/*
 * Lists the four reference-log columns in display order. Each has a value class, an extractor from
 * TagReference and a mutable width. The companion acts as a list indexed by ordinal, so
 * ReferenceTableColumns[i] turns a column index into its definition.
 */
package com.garvozo.ignition.designer.tags.frame.tagdiagnostics.internal

import com.garvozo.ignition.common.tags.config.model.TagReference
import com.garvozo.ignition.designer.ext.getI18n
import java.util.Date

internal enum class ReferenceTableColumns(val clazz: Class<*>, val getValue: (TagReference) -> Any?, var width: Int) {
    Reference(TagReference::class.java, { it }, 900),
    Type(TagReference.Type::class.java, TagReference::type, 140),
    /**
     * Date(long) reads the raw time as epoch milliseconds.
     */
    Time(Date::class.java, { Date(it.time) }, 240),
    Count(Long::class.java, { it.count }, 90);

    val title = getI18n("TagDiagnostics.Tab.ReferenceLog.Columns.${name}")
    val tooltip = getI18n("TagDiagnostics.Tab.ReferenceLog.Columns.${name}.Tooltip")

    companion object : List<ReferenceTableColumns> by values().toList()
}
