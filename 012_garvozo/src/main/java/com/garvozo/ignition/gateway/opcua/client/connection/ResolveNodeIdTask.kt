package com.garvozo.ignition.gateway.opcua.client.connection

import com.garvozo.ignition.gateway.opcua.util.ktx.ServerNodeId

import kotlinx.coroutines.CoroutineScope

import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId

/**
 * Resolve NodeId from subscription node item.
 *
 * Yields the resolved node ID or [NodeId.NULL_VALUE] if it could not be resolved.
 */
internal class ResolveNodeIdTask(
    private val nodeItem: OpcUaSubscriptionManager.IgnitionSubscriptionNodeItem,
    private val manager: OpcUaSubscriptionManager,
) : suspend (CoroutineScope) -> NodeId {

    /**
     * Suspends only for ServerNodeId.toNodeId; an empty result maps to NodeId.NULL_VALUE instead
     * of throwing.
     */
    override suspend fun invoke(scope: CoroutineScope): NodeId {
        // The node's subscription definition scopes serverNodeId, resolved against the manager's
        // client.
        return with(ServerNodeId) {
            // The scope parameter is unused; nodeItem's definition and manager.client are read
            // when the task runs, not when it is built.
            nodeItem.node.nodeSubscriptionDefinition.serverNodeId.toNodeId(manager.client)
        }.orElse(NodeId.NULL_VALUE)
    }
}
