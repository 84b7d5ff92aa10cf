/*
 * Defines the events a migration writer receives: either a folder with its single configuration,
 * or a group of tag or type configurations that share one path.
 */
package com.garvozo.ignition.gateway.tags.config.storage.migration

import com.garvozo.ignition.common.StringPath
import com.garvozo.ignition.common.tags.config.TagConfiguration

/**
 * Receives folder, tag and type configuration events produced during tag configuration migration.
 */
fun interface TagConfigOutput {
    fun write(event: Event)

    /**
     * Sealed, so a when over Event covers exactly these three kinds.
     */
    sealed interface Event {
        val path: StringPath

        data class Folder(override val path: StringPath, val config: TagConfiguration) : Event

        data class TagConfigGroup(
            override val path: StringPath,
            val isUdt: Boolean,
            val configs: List<TagConfiguration>,
        ) : Event

        data class TypeConfigGroup(override val path: StringPath, val configs: List<TagConfiguration>) : Event
    }
}
