/*
 * Orders resources by the string form of their resource path, using String's natural order rather
 * than path depth.
 */
package com.garvozo.ignition.gateway.tags.config.storage.resource

import com.garvozo.ignition.common.resourcecollection.Resource

class ResourcePathTextComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        a as Resource
        b as Resource
        // The comparison is character by character and case-sensitive.
        return compareValues(
            a.resourcePath.path.toString(),
            b.resourcePath.path.toString()
        )
    }
}
