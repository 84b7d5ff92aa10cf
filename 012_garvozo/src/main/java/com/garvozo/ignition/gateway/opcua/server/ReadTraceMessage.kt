/*
 * Formats a trace line for one read request, giving its node id and the attribute looked up from
 * its numeric id.
 */
package com.garvozo.ignition.gateway.opcua.server

import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId

internal object ReadTraceMessage : (ReadValueId) -> CharSequence {
    override fun invoke(p1: ReadValueId): CharSequence =
        "read ${p1.nodeId} attribute=${AttributeId.from(p1.attributeId)}"
}
