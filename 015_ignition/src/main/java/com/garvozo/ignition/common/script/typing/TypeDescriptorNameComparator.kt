/*
 * Orders values by their TypeDescriptor name. Each argument is cast first, so a non-descriptor
 * throws ClassCastException, and compareValues sorts null names first.
 */
package com.garvozo.ignition.common.script.typing

class TypeDescriptorNameComparator<T> : java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((a as TypeDescriptor).name, (b as TypeDescriptor).name)
    }
}
