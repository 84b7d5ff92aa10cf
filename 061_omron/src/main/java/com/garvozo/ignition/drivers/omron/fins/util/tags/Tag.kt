/*
 * Immutable record pairing a tag path with its address and optional description.
 */
package com.garvozo.ignition.drivers.omron.fins.util.tags

data class Tag(
    val path: String,
    val address: String,
    val description: String?,
)
