/*
 * Orders resource ids by the length of their resource path, shorter paths first. Elements that are
 * not ResourceId make the casts throw ClassCastException.
 */
package com.garvozo.ignition.gateway.tags.config.storage.resource

import com.garvozo.ignition.common.resourcecollection.ResourceId

class ResourceIdPathDepthComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        a as ResourceId
        b as ResourceId
        return compareValues(
            a.resourcePath.path.pathLength,
            b.resourcePath.path.pathLength
        )
    }
}
