/*
 * Renders a read item as text giving its node id and the attribute looked up from its numeric
 * attribute id.
 */
package com.garvozo.ignition.gateway.opcua.server

import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId

internal object DriverAdapterReadClosure1x1 : (ReadValueId) -> String {

    override fun invoke(it: ReadValueId): String = "read ${it.nodeId} attribute=${AttributeId.from(it.attributeId)}"
}
