/*
 * Supplies per-category item counts as a map, reading each count from the parent panel's
 * controller target on first lookup. clear empties the cache so that counts are read again.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.renderer

import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps
import com.garvozo.ignition.designer.tags.editing.dialog.CategoryListPanel

/**
 * Members other than get delegate straight to the cache, so they only see counts that have already
 * been fetched.
 */
class CategoryItemCounter(
    val parent: CategoryListPanel,
    private val `internal`: MutableMap<String, Int> = mutableMapOf(),
) : Map<String, Int> by `internal` {

    private val countFetcher: Map<String, () -> Int> = mapOf(
        "alarms" to {
            parent.controller?.target?.getOrDefault(WellKnownTagProps.Alarms)?.count ?: 0
        },
        "parameters" to {
            parent.controller?.target?.getOrDefault(WellKnownTagProps.Parameters)?.count ?: 0
        },
        "scripting" to {
            parent.controller?.target?.getOrDefault(WellKnownTagProps.EventScripts)?.count ?: 0
        },
    )

    // Counts are fetched once per category and cached until cleared
    override fun get(key: String): Int = `internal`.computeIfAbsent(key) {
        // An unknown key, or a missing controller or target, yields 0, and that 0 is cached too.
        countFetcher[key]?.invoke() ?: 0
    }

    fun clear() {
        `internal`.clear()
    }
}
