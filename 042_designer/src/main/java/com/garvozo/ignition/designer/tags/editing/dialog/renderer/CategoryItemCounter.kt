/*
 * Counts the alarms, parameters and event scripts on the target of the parent panel's controller,
 * for category list labels. Each count is fetched on first lookup and cached until clear() is
 * called.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.renderer

import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps
import com.garvozo.ignition.designer.tags.editing.dialog.CategoryListPanel

internal class CategoryItemCounter(
    val parent: CategoryListPanel,
    private val internal: MutableMap<String, Int> = mutableMapOf()
) : Map<String, Int> by internal {

    private val countFetcher = mapOf<String, () -> Int>(
        "alarms" to {
            parent.controller?.target?.getOrDefault(WellKnownTagProps.Alarms)?.count ?: 0
        },
        "parameters" to {
            parent.controller?.target?.getOrDefault(WellKnownTagProps.Parameters)?.count ?: 0
        },
        "scripting" to {
            parent.controller?.target?.getOrDefault(WellKnownTagProps.EventScripts)?.count ?: 0
        }
    )

    /**
     * Keys without a fetcher, or a missing controller or target, give 0, which is cached too; only
     * get fills the cache, so the other Map members see just keys already fetched.
     */
    override fun get(key: String): Int {
        return internal.computeIfAbsent(key) {
            countFetcher[it]?.invoke() ?: 0
        }
    }

    fun clear() {
        internal.clear()
    }
}
