/*
 * Pairs a possibly null tag configuration with a list of UDT type names.
 */
package com.garvozo.ignition.designer.tags.tree.node

import com.garvozo.ignition.common.tags.config.TagConfiguration

data class TagConfigResult(val config: TagConfiguration?, val udtTypes: List<String>)
