/*
 * Publishes one sampling group's diagnostics as an OPC UA folder node holding live, read-only
 * variables. The folder is registered in the node manager as soon as the object is built, but its
 * children are added only in onStartup. Those children are an execution TimerObject, linked by a
 * HasComponent reference, and one variable per statistic. Each variable reads its value from the
 * sampling group and the two timers whenever a client reads it. getSamplingGroupStats returns the
 * same figures as a SamplingMetrics record for callers outside the address space.
 */
package com.garvozo.ignition.gateway.opcua.drivers.diagnostics

import com.codahale.metrics.Timer
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import com.garvozo.ignition.gateway.opcua.server.api.SamplingMetrics
import com.garvozo.ignition.gateway.opcua.server.api.diagnostics.SamplingGroup
import org.eclipse.milo.opcua.sdk.core.AccessLevel
import org.eclipse.milo.opcua.sdk.core.Reference
import org.eclipse.milo.opcua.sdk.server.AbstractLifecycle
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode
import org.eclipse.milo.opcua.sdk.server.nodes.UaNodeContext
import org.eclipse.milo.opcua.sdk.server.nodes.UaObjectNode
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode
import org.eclipse.milo.opcua.sdk.server.nodes.filters.AttributeFilters
import org.eclipse.milo.opcua.stack.core.Identifiers
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.uint

class SamplingGroupObject(
    private val deviceContext: DeviceContext,
    private val nodeContext: UaNodeContext,
    internal val samplingGroup: SamplingGroup,
    internal val queueTimer: Timer,
    internal val executionTimer: Timer
) : AbstractLifecycle() {
    /**
     * Set only in onStartup, so calling onShutdown before onStartup throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var timerObject: TimerObject<*>

    /**
     * The interval is part of the node id, browse name and display name, so each sampling group
     * gets its own folder per interval.
     */
    val node: UaObjectNode = UaFolderNode(
        nodeContext,
        deviceContext.nodeId("[Diagnostics]/Sampling/@${samplingGroup.samplingInterval}ms"),
        deviceContext.qualifiedName("${samplingGroup.samplingInterval}ms"),
        LocalizedText("${samplingGroup.samplingInterval}ms")
    ).also {
        nodeContext.nodeManager.addNode(it)
    }

    /**
     * Requests per second if every sample ran on schedule. For example, 10 requests at a 250 ms
     * interval give 10 × 4 = 40.
     */
    val idealThroughput: Double
        get() = samplingGroup.requestCount * (1000.0 / samplingGroup.samplingInterval)

    /**
     * Mean queue time in milliseconds; the timer's snapshot holds nanoseconds, so dividing by 1e6
     * turns 2,500,000 into 2.5.
     */
    val queueDuration: Double
        get() = queueTimer.snapshot.mean.div(1e6)

    /**
     * Mean queue time as a fraction of the interval. For example, a 50 ms mean at a 100 ms
     * interval gives 0.5, and values of 1 or more mean queueing takes at least a full interval.
     */
    val overloadFactor: Double
        get() = (queueTimer.snapshot.mean.div(1e6)) / (samplingGroup.samplingInterval)

    override fun onStartup() {
        // The child id is this folder's identifier with ".ExecutionTimer" appended. The timer is
        // started here so that its member variables exist before it is linked.
        timerObject = TimerObject(deviceContext, nodeContext, executionTimer, "ExecutionTimer", node.nodeId.derive("ExecutionTimer"))
            .apply { startup() }

        node.addReference(
            Reference(
                node.nodeId,
                Identifiers.HasComponent,
                timerObject.node.nodeId.expanded(),
                Reference.Direction.FORWARD
            )
        )

        // The requestCount lambda is re-run on every read, so RequestCount tracks changes to the
        // group.
        addMemberNode("QueueDuration", Identifiers.Double, QueueDurationValue(this))
        addMemberNode("RequestCount", Identifiers.UInt32) { uint(samplingGroup.requestCount) }
        addMemberNode("IdealThroughput", Identifiers.Double, IdealThroughputValue(this))
        addMemberNode("ActualThroughput", Identifiers.Double, ActualThroughputValue(this))
        addMemberNode("IdealSamplingInterval", Identifiers.Double, IdealSamplingIntervalValue(this))
        addMemberNode("ActualSamplingInterval", Identifiers.Double, ActualSamplingIntervalValue(this))
        addMemberNode("OverloadFactor", Identifiers.Double, OverloadFactorValue(this))
    }

    /**
     * Shuts the timer object down before deleting the folder that references it.
     */
    override fun onShutdown() {
        timerObject.shutdown()
        node.delete()
    }

    /**
     * Takes a snapshot of the current state. The interval is narrowed with toInt(), and
     * queueDuration and overloadFactor are recomputed from the queue timer at call time.
     */
    fun getSamplingGroupStats(): SamplingMetrics.SamplingGroupStats = SamplingMetrics.SamplingGroupStats(
        samplingGroup.requestCount,
        samplingGroup.samplingInterval.toInt(),
        queueDuration,
        overloadFactor,
        executionTimer.snapshot,
        executionTimer.meanRate,
        executionTimer.oneMinuteRate
    )

    /**
     * Builds one read-only child variable, attaches it to the folder with HasComponent, and
     * registers it. The name is used for the id suffix, the browse name and the English display
     * name.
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

        // The value filter calls getValue on every Value read instead of storing a value, so the
        // variable is always current.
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

        // The HasComponent reference is added to the folder before the variable is registered.
        nodeContext.nodeManager.addNode(memberNode)
    }

    // Child node id: same namespace, identifier suffixed with ".<id>".
    private fun NodeId.derive(id: String): NodeId = NodeId(namespaceIndex, "$identifier.$id")
}
