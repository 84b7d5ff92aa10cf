/*
 * Keeps the diagnostics for one sampling group as a folder node in the OPC UA address space. The
 * folder is registered when the object is constructed. Startup adds an execution-timer child and
 * seven read-only variables whose values are computed from the shared timers and the group on
 * every read. Shutdown stops the timer child and deletes the folder, so it must follow startup.
 * getSamplingGroupStats gives the same figures to the event consumer.
 */
package com.garvozo.ignition.gateway.opcua.drivers.diagnostics

import com.codahale.metrics.Timer
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import com.garvozo.ignition.gateway.opcua.server.api.SamplingMetrics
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

/**
 * Creates member nodes for each of the metrics that we track for the sampling group
 * and add it under the Diagnostics/Sampling/@${SamplingGroup.samplingInterval}ms folder node
 */
class SamplingGroupObject internal constructor(
    private val deviceContext: DeviceContext,
    private val nodeContext: UaNodeContext,
    internal val samplingGroup: SamplingGroup,
    internal val queueTimer: Timer,
    internal val executionTimer: Timer,
) : AbstractLifecycle() {

    val node: UaObjectNode = UaFolderNode(
        nodeContext,
        deviceContext.nodeId("[Diagnostics]/Sampling/@${samplingGroup.samplingInterval}ms"),
        deviceContext.qualifiedName("${samplingGroup.samplingInterval}ms"),
        LocalizedText("${samplingGroup.samplingInterval}ms")
    ).also(nodeContext.nodeManager::addNode)

    /**
     * This is assigned only in onStartup. onShutdown reads it, so calling shutdown first would
     * throw UninitializedPropertyAccessException.
     */
    private lateinit var timerObject: TimerObject<*>

    /**
     * This is the expected reads per second. For example, 10 requests every 500 ms gives 10 × 2.0
     * = 20.
     */
    val idealThroughput: Double
        get() = samplingGroup.requestCount * (1000.0 / samplingGroup.samplingInterval)

    val queueDuration: Double
        get() = queueTimer.snapshot.mean / 1e6 //Snapshot time is in nanos, convert to millis

    /**
     * This is the mean queue wait as a fraction of the interval: a 50 ms mean at a 100 ms interval
     * gives 0.5. A value above 1 means requests wait longer than one interval on average.
     */
    val overloadFactor: Double
        get() = (queueTimer.snapshot.mean / 1e6) / samplingGroup.samplingInterval

    override fun onStartup() {
        timerObject = TimerObject(
            deviceContext,
            nodeContext,
            executionTimer,
            "ExecutionTimer",
            node.nodeId.derive("ExecutionTimer")
        ).also(TimerObject<*>::startup)
        // A forward HasComponent reference lets clients browse from the folder to the timer
        // object.
        node.addReference(Reference(node.nodeId, Identifiers.HasComponent, timerObject.node.nodeId.expanded(), Reference.Direction.FORWARD))

        // Each value object is passed as the read function, so reads reflect the live group and
        // timer state.
        addMemberNode("QueueDuration", Identifiers.Double, QueueDurationValue(this))
        addMemberNode("RequestCount", Identifiers.UInt32, RequestCountValue(this))
        addMemberNode("IdealThroughput", Identifiers.Double, IdealThroughputValue(this))
        addMemberNode("ActualThroughput", Identifiers.Double, ActualThroughputValue(this))
        addMemberNode("IdealSamplingInterval", Identifiers.Double, IdealSamplingIntervalValue(this))
        addMemberNode("ActualSamplingInterval", Identifiers.Double, ActualSamplingIntervalValue(this))
        addMemberNode("OverloadFactor", Identifiers.Double, OverloadFactorValue(this))
    }

    override fun onShutdown() {
        // The timer child is stopped before the folder that references it is deleted.
        timerObject.shutdown()
        node.delete()
    }

    /**
     * Add a member node with the given name and function to read its value
     */
    private fun addMemberNode(name: String, dataType: NodeId, getValue: () -> Any?) {
        val memberNode = UaVariableNode.builder(nodeContext).run {
            nodeId = node.nodeId.derive(name)
            browseName = deviceContext.qualifiedName(name)
            displayName = LocalizedText.english(name)
            this.dataType = dataType
            setAccessLevel(AccessLevel.READ_ONLY)
            setUserAccessLevel(AccessLevel.READ_ONLY)

            build()
        }.apply {
            // The value filter calls getValue on every read instead of storing a value, so nothing
            // needs refreshing.
            filterChain.addLast(AttributeFilters.getValue {
                DataValue(Variant(getValue()))
            })
        }
        // Without this reference the variable would exist in the node manager but not appear
        // beneath the folder.
        node.addReference(Reference(node.nodeId, Identifiers.HasComponent, memberNode.nodeId.expanded(), Reference.Direction.FORWARD))
        nodeContext.nodeManager.addNode(memberNode)
    }

    fun getSamplingGroupStats(): SamplingMetrics.SamplingGroupStats {
        with(samplingGroup) {
            return SamplingMetrics.SamplingGroupStats(
                requestCount,
                samplingInterval.toInt(),
                queueDuration,
                overloadFactor,
                executionTimer.snapshot,
                executionTimer.meanRate,
                executionTimer.oneMinuteRate
            )
        }
    }

    /**
     * Child NodeId in the same namespace: "<identifier>.<id>"
     */
    private fun NodeId.derive(id: String): NodeId {
        // The child id keeps the parent's namespace and appends ".id" to its identifier, so
        // identifier X with id "QueueDuration" becomes "X.QueueDuration".
        return NodeId(namespaceIndex, "$identifier.$id")
    }
}
