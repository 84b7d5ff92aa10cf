/*
 * Kotlin extension helpers for Milo types: they resolve a reference's expanded node id to a local
 * NodeId, wrap any value in a DataValue, and read a DataValue's variant back as a chosen type.
 */
package com.garvozo.ignition.gateway.opcua.util

import java.util.function.Supplier

import org.eclipse.milo.opcua.stack.core.NamespaceTable
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.eclipse.milo.opcua.stack.core.types.structured.ReferenceDescription

/**
 * Returns null when the expanded node id cannot be mapped through the namespace table, because
 * toNodeId then yields an empty Optional.
 */
fun ReferenceDescription.localNodeId(namespaceTable: NamespaceTable): NodeId? =
    nodeId.toNodeId(namespaceTable)
        .orElse(null)

/**
 * Server and source timestamps are left null, and the status is always GOOD.
 */
fun Any.pack(): DataValue {
    return DataValue(Variant(this), StatusCode.GOOD, null, null)
}

fun Any.pack(status: StatusCode): DataValue {
    return DataValue(Variant(this), status, null, null)
}

/**
 * The safe cast makes a missing variant, a null value or a value of another type all yield null
 * instead of throwing.
 */
inline fun <reified T> DataValue.unpack(): T? {
    return value?.value as? T
}

inline fun <reified T> DataValue.unpackOrElse(t: T): T {
    return (value?.value as? T) ?: t
}

/**
 * The supplier is called only when the cast gives null.
 */
inline fun <reified T> DataValue.unpackOrElse(supplier: Supplier<T>): T {
    return (value?.value as? T) ?: supplier.get()
}
