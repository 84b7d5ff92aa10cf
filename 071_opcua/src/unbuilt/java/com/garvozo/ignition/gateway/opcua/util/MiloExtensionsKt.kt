/*
 * Kotlin helpers over Milo types that resolve a reference's node id, wrap any value in a
 * DataValue, and read a DataValue's value back as a reified type, either strictly or with a
 * fallback.
 */
package com.garvozo.ignition.gateway.opcua.util

import java.util.function.Supplier
import org.eclipse.milo.opcua.stack.core.NamespaceTable
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.eclipse.milo.opcua.stack.core.types.structured.ReferenceDescription

fun ReferenceDescription.localNodeId(namespaceTable: NamespaceTable): NodeId? =
    nodeId.toNodeId(namespaceTable).orElse(null)

/**
 * Leaves the status and both timestamps null.
 */
fun Any.pack(): DataValue = DataValue(Variant(this), null, null, null)
fun Any.pack(status: StatusCode): DataValue = DataValue(Variant(this), status, null, null)

inline fun <reified T : Any?> DataValue.unpack(): T {
    // A value of a different type throws ClassCastException instead of falling back.
    return value
        ?.value as T
}

inline fun <reified T : Any?> DataValue.unpackOrElse(t: T): T {
    // Falls back to t on a missing variant, a null value or another type, so 5 read as String
    // gives t.
    return value
        ?.value as? T ?: t
}

inline fun <reified T : Any?> DataValue.unpackOrElse(supplier: Supplier<T>): T =
    value
        ?.value as? T ?: supplier.get()
