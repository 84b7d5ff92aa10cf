package com.garvozo.ignition.designer.tags.tree.node

import com.garvozo.ignition.common.tags.config.TagConfiguration

/**
 * Container for a tag's config, if any, and a list of UDT type names.
 */
data class TagConfigResult(val config: TagConfiguration?, val udtTypes: List<String>)
