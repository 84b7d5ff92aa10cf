/*
 * Returns a string array's first element; an empty array throws.
 */
package com.garvozo.ignition.drivers.iec61850.opcua

internal object FirstStatusName : (Array<String>) -> String {
    override operator fun invoke(it: Array<String>): String {
        return it[0]
    }
}
