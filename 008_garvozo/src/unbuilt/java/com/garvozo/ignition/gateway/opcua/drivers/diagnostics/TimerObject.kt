/*
 * Exposes a Codahale metric that is both Metered and Sampling as an OPC UA object with read-only
 * child variables. The object node is built with a BaseObjectType type definition and registered
 * at construction. onStartup adds the children: the count and rates as reported by the timer, and
 * snapshot statistics converted from nanoseconds to milliseconds. Every child computes its value
 * on each read. onShutdown deletes the object node.
 */
package com.garvozo.ignition.gateway.opcua.drivers.diagnostics

import com.codahale.metrics.Metered
import com.codahale.metrics.Sampling
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import org.eclipse.milo.opcua.sdk.core.AccessLevel
import org.eclipse.milo.opcua.sdk.core.Reference
import org.eclipse.milo.opcua.sdk.server.AbstractLifecycle
import org.eclipse.milo.opcua.sdk.server.nodes.UaNodeContext
import org.eclipse.milo.opcua.sdk.server.nodes.UaObjectNode
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode
import org.eclipse.milo.opcua.sdk.server.nodes.filters.AttributeFilters
import org.eclipse.milo.opcua.stack.core.Identifiers
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant

/**
 * T must implement both interfaces, because count and the rates come from Metered and snapshot
 * comes from Sampling.
 */
class TimerObject<T>(
        private val deviceContext: DeviceContext,
        private val nodeContext: UaNodeContext,
        private val timer: T,
        private val timerName: String,
        private val timerNodeId: NodeId
) : AbstractLifecycle() where T : Metered, T : Sampling {

    val node: UaObjectNode = UaObjectNode.builder(nodeContext).run {
        setNodeId(timerNodeId)
        setBrowseName(deviceContext.qualifiedName(timerName))
        setDisplayName(LocalizedText.english(timerName))
        // The type definition is declared on the builder, so it is present before the node is
        // registered.
        addReference(
                Reference(
                        timerNodeId,
                        Identifiers.HasTypeDefinition,
                        Identifiers.BaseObjectType.expanded(),
                        Reference.Direction.FORWARD
                )
        )
        build()
    }.also {
        nodeContext.nodeManager.addNode(it)
    }

    override fun onStartup() {
        // Count, MeanRate, OneMinuteRate and FiveMinuteRate are passed through from the timer
        // without conversion.
        addMemberNode("Count", Identifiers.Int64) { timer.count }
        addMemberNode("MeanRate", Identifiers.Double) { timer.meanRate }
        addMemberNode("OneMinuteRate", Identifiers.Double) { timer.oneMinuteRate }
        addMemberNode("FiveMinuteRate", Identifiers.Double) { timer.fiveMinuteRate }

        // Each snapshot figure is divided by 1e6 to turn nanoseconds into milliseconds. A fresh
        // snapshot is taken on every read, so the statistics reflect the timer's sample at that
        // moment.
        addMemberNode("Min", Identifiers.Int64) { timer.snapshot.min.div(1e6) }
        addMemberNode("Max", Identifiers.Int64) { timer.snapshot.max.div(1e6) }
        addMemberNode("Mean", Identifiers.Double) { timer.snapshot.mean.div(1e6) }
        // Percentiles are read from the same snapshot type. For example, a 95th percentile of
        // 8,000,000 ns reads as 8.0.
        addMemberNode("75thPercentile", Identifiers.Double) { timer.snapshot.get75thPercentile().div(1e6) }
        addMemberNode("95thPercentile", Identifiers.Double) { timer.snapshot.get95thPercentile().div(1e6) }
        addMemberNode("98thPercentile", Identifiers.Double) { timer.snapshot.get98thPercentile().div(1e6) }
        addMemberNode("99thPercentile", Identifiers.Double) { timer.snapshot.get99thPercentile().div(1e6) }
    }

    /**
     * Only the object node is deleted here.
     */
    override fun onShutdown() {
        node.delete()
    }

    /**
     * Creates a read-only variable whose id is this node's identifier plus "." and the name. It
     * links the variable with HasComponent, then registers it in the node manager.
     */
    private fun addMemberNode(name: String, dataType: NodeId, getValue: () -> Any) {
        val memberNode = UaVariableNode.builder(nodeContext).run {
            setNodeId(node.nodeId.derive(name))
            setBrowseName(deviceContext.qualifiedName(name))
            setDisplayName(LocalizedText.english(name))
            setDataType(dataType)
            setAccessLevel(AccessLevel.READ_ONLY)
            setUserAccessLevel(AccessLevel.READ_ONLY)
            build()
        }

        // getValue runs on each Value read and its result is wrapped in a Variant, so no value is
        // cached.
        memberNode.filterChain.addLast(AttributeFilters.getValue {
            DataValue(Variant(getValue()))
        })

        node.addReference(
                Reference(
                        node.nodeId,
                        Identifiers.HasComponent,
                        memberNode.nodeId.expanded(),
                        Reference.Direction.FORWARD
                )
        )

        nodeContext.nodeManager.addNode(memberNode)
    }

    // Child node id: same namespace, identifier suffixed with ".<id>".
    private fun NodeId.derive(id: String): NodeId = NodeId(namespaceIndex, "$identifier.$id")
}
