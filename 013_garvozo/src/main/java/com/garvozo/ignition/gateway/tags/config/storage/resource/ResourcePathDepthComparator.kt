/*
 * Same ordering as the ResourceId variant, but applied to Resource elements, read through their
 * resource path.
 */
package com.garvozo.ignition.gateway.tags.config.storage.resource

import com.garvozo.ignition.common.resourcecollection.Resource

/**
 * Orders resources by path length, shallowest paths first.
 */
class ResourcePathDepthComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Because T is unchecked, an element that is not a Resource fails here with
        // ClassCastException.
        a as Resource
        b as Resource

        // Paths of equal length compare as 0, so a stable sort keeps such resources in their input
        // order.
        return compareValues(
            a.resourcePath.path.pathLength,
            b.resourcePath.path.pathLength
        )
    }
}
