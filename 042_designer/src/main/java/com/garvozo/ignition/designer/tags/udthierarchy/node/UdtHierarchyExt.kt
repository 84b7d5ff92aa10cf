/*
 * Derives a type id string from the sub-path of a tag path that starts at element 1.
 */
package com.garvozo.ignition.designer.tags.udthierarchy.node

import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.tags.paths.BasicTagPath

fun TagPath.getAsTypeId(): String =
    BasicTagPath.subPath(this, 1, pathLength - 1).toStringPartial()
