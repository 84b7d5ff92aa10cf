/*
 * Publishes a metrics timer as an OPC UA object node whose read-only child variables expose its
 * count, rates and snapshot statistics. Constructing the object builds the parent node and
 * registers it with the node manager. Startup then adds one variable per statistic, each linked to
 * the parent by HasComponent and computing its value on every read. Shutdown deletes the parent
 * node. Durations are divided by 1e6, which turns a Dropwizard Timer's nanosecond samples into
 * milliseconds.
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

internal class TimerObject<T>(
    private val deviceContext: DeviceContext,
    private val nodeContext: UaNodeContext,
    private val timer: T,
    private val timerName: String,
    private val timerNodeId: NodeId
) : AbstractLifecycle() where T : Metered, T : Sampling {

    /**
     * The parent is built eagerly at construction, so it already exists when onStartup derives
     * child ids from its node id and adds references to it.
     */
    val node: UaObjectNode = run {
        val builder = UaObjectNode.builder(nodeContext).apply {
            nodeId = timerNodeId
            browseName = deviceContext.qualifiedName(timerName)
            displayName = LocalizedText.english(timerName)
            addReference(
                Reference(
                    timerNodeId,
                    Identifiers.HasTypeDefinition,
                    Identifiers.BaseObjectType.expanded(),
                    Reference.Direction.FORWARD
                )
            )
        }
        val node = builder.build()
        nodeContext.nodeManager.addNode(node)
        node
    }

    override fun onStartup() {
        addMemberNode("Count", Identifiers.Int64) { timer.count }
        addMemberNode("MeanRate", Identifiers.Double) { timer.meanRate }
        addMemberNode("OneMinuteRate", Identifiers.Double) { timer.oneMinuteRate }
        addMemberNode("FiveMinuteRate", Identifiers.Double) { timer.fiveMinuteRate }
        addMemberNode("Min", Identifiers.Int64) { timer.snapshot.min / 1e6 }
        addMemberNode("Max", Identifiers.Int64) { timer.snapshot.max / 1e6 }
        // For example, a mean of 2,500,000 ns is reported as 2.5.
        addMemberNode("Mean", Identifiers.Double) { timer.snapshot.mean / 1e6 }
        addMemberNode("75thPercentile", Identifiers.Double) { timer.snapshot.get75thPercentile() / 1e6 }
        addMemberNode("95thPercentile", Identifiers.Double) { timer.snapshot.get95thPercentile() / 1e6 }
        addMemberNode("98thPercentile", Identifiers.Double) { timer.snapshot.get98thPercentile() / 1e6 }
        addMemberNode("99thPercentile", Identifiers.Double) { timer.snapshot.get99thPercentile() / 1e6 }
    }

    override fun onShutdown() {
        node.delete()
    }

    /**
     * Builds one read-only variable for a statistic. Its id comes from derive, and getValue is
     * evaluated at read time rather than stored.
     */
    private fun addMemberNode(name: String, dataType: NodeId, getValue: () -> Any) {
        val builder = UaVariableNode.builder(nodeContext).apply {
            nodeId = derive(node.nodeId, name)
            browseName = deviceContext.qualifiedName(name)
            displayName = LocalizedText.english(name)
            setDataType(dataType)
            accessLevel = AccessLevel.READ_ONLY
            userAccessLevel = AccessLevel.READ_ONLY
        }

        val memberNode = builder.build()
        // The value filter wraps getValue() in a fresh DataValue on each Value read, so clients
        // always see the timer's current figures.
        memberNode.filterChain.addLast(AttributeFilters.getValue { DataValue(Variant(getValue())) })

        // The forward HasComponent reference lets clients browsing the parent object find this
        // member.
        node.addReference(
            Reference(
                node.nodeId,
                Identifiers.HasComponent,
                memberNode.nodeId.expanded(),
                Reference.Direction.FORWARD
            )
        )

        // Registering with the node manager makes the variable resolvable by its derived id.
        nodeContext.nodeManager.addNode(memberNode)
    }

    // Child node id: the parent's identifier followed by "." and the member name.
    private fun derive(parent: NodeId, id: String): NodeId =
        NodeId(parent.namespaceIndex, "${parent.identifier}.${id}")
}
