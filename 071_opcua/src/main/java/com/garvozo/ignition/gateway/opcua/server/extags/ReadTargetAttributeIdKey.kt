package com.garvozo.ignition.gateway.opcua.server.extags

import com.garvozo.ignition.common.tags.browsing.NodeDescription

import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId

/**
 * Groups stage-3 read targets by attribute; stage 1 has already refused invalid attribute ids.
 */
internal object ReadTargetAttributeIdKey : (Pair<ReadValueId, NodeDescription?>) -> AttributeId {
    /**
     * orElseThrow throws NoSuchElementException for an unknown attribute id, so only targets that
     * passed stage 1 may reach this key.
     */
    override fun invoke(target: Pair<ReadValueId, NodeDescription?>): AttributeId =
        AttributeId.from(target.first.attributeId).orElseThrow()
}
