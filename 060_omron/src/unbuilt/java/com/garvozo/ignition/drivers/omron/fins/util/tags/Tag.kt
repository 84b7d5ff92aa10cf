/*
 * One tag row: its path, its address text and an optional description.
 */
package com.garvozo.ignition.drivers.omron.fins.util.tags

data class Tag(
  val path: String,
  val address: String,
  val description: String?,
)
