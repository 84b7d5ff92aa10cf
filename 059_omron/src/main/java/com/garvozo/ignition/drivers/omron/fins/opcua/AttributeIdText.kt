/*
 * Converts an AttributeId to text with its toString, as a plain function value.
 */
package com.garvozo.ignition.drivers.omron.fins.opcua

import org.eclipse.milo.opcua.stack.core.AttributeId

internal object AttributeIdText : (AttributeId) -> String {
    override fun invoke(id: AttributeId): String {
        return id.toString()
    }
}
