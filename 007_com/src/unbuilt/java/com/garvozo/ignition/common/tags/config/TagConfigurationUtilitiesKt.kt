@file:JvmName("TagConfigurationUtilitiesKt")

package com.garvozo.ignition.common.tags.config

/**
 * Searches the direct children of this [TagConfiguration] for a child with the given name.
 *
 * @param name the name of the child tag to search for, compared ignoring case
 * @return the matching child configuration, or `null` if no child with that name exists
 */
fun TagConfiguration.childByName(name: String): TagConfiguration? = children.firstOrNull { it.name.equals(name, ignoreCase = true) }
