/*
 * Key function giving the node class of a read target from its NodeDescription, converted through
 * the namespace's toNodeClass; a missing description yields null.
 */
package com.garvozo.ignition.gateway.opcua.server.extags

import com.garvozo.ignition.common.tags.browsing.NodeDescription

import org.eclipse.milo.opcua.stack.core.types.enumerated.NodeClass
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId

internal class ReadTargetNodeClassKey (
    private val namespace: ExposedTagsNamespace
): (Pair<ReadValueId, NodeDescription?>) -> NodeClass? {
    override fun invoke(p1: Pair<ReadValueId, NodeDescription?>): NodeClass? {
        return p1.second?.let { namespace.run { it.toNodeClass() } }
    }
}
