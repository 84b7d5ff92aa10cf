/*
 * Callbacks that ReferenceLog fires around a tag reference query: beforeRefresh first, then
 * afterRefresh with the results.
 */
package com.garvozo.ignition.designer.tags.frame.tagdiagnostics.internal

import com.garvozo.ignition.common.tags.config.model.TagReference
import java.util.EventListener

interface ReferenceQueryListener : EventListener {
    fun beforeRefresh()

    fun afterRefresh(references: List<TagReference>)
}
