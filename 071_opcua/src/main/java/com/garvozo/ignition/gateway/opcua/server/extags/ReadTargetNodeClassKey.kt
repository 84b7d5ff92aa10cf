package com.garvozo.ignition.gateway.opcua.server.extags

import com.garvozo.ignition.common.tags.browsing.NodeDescription

import kotlin.Pair

import org.eclipse.milo.opcua.stack.core.types.enumerated.NodeClass
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId

// Resolves the NodeClass of a read target from its description, if it has one.
internal class ReadTargetNodeClassKey(private val namespace: ExposedTagsNamespace) :
    Function1<Pair<ReadValueId, NodeDescription?>, NodeClass?> {
    /**
     * A null description gives a null NodeClass.
     */
    override fun invoke(it: Pair<ReadValueId, NodeDescription?>): NodeClass? {
        // As a grouping key, every target without a description falls under the same null key,
        // apart from all NodeClass groups.
        return it.second?.let(namespace::toNodeClass)
    }
}
