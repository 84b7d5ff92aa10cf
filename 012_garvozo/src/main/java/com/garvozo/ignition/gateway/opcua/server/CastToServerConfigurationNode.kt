package com.garvozo.ignition.gateway.opcua.server

import java.util.function.Function

import org.eclipse.milo.opcua.sdk.server.model.objects.ServerConfigurationTypeNode
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode

/**
 * The managed ServerConfiguration node is always a ServerConfigurationTypeNode; any other node
 * type fails the cast.
 */
internal object CastToServerConfigurationNode : Function<UaNode, ServerConfigurationTypeNode> {
    /**
     * A wrong node type throws ClassCastException here rather than yielding null, so the caller
     * fails at this point.
     */
    override fun apply(node: UaNode): ServerConfigurationTypeNode = node as ServerConfigurationTypeNode
}
