/*
 * Both properties check the tag type only on a BasicTagConfigurationModel, so any other
 * BoundPropertySet reports false, never null.
 */
package com.garvozo.ignition.designer.ext

import com.garvozo.ignition.common.config.BoundPropertySet
import com.garvozo.ignition.common.tags.config.BasicTagConfigurationModel
import com.garvozo.ignition.common.tags.config.types.TagObjectType

val BoundPropertySet.isUdt get() = (this as? BasicTagConfigurationModel)?.type == TagObjectType.UdtType

val BoundPropertySet.isFolder get() = (this as? BasicTagConfigurationModel)?.type == TagObjectType.Folder
