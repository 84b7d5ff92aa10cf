/*
 * Publishes a timer that is both Metered and Sampling as an OPC UA object node whose read-only
 * variable children report its statistics. Construction builds the parent object and registers it
 * at once. onStartup then adds one child per statistic, and each child reads the timer again
 * whenever it is read. onShutdown deletes the parent node. Child ids are made from the parent's
 * identifier, so the parent must exist before onStartup runs.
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
import org.eclipse.milo.opcua.stack.core.NodeIds
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant

class TimerObject<T>(
    private val deviceContext:DeviceContext,
    private val nodeContext:UaNodeContext,
    private val timer:T,
    private val timerName:String,
    private val timerNodeId:NodeId
):
    AbstractLifecycle()
    where T:Metered, T:Sampling {

    val node:UaObjectNode = UaObjectNode.builder(nodeContext)
        .apply {
            nodeId = timerNodeId
            browseName = deviceContext.qualifiedName(timerName)
            displayName = LocalizedText.english(timerName)
            // Marks the node as a plain BaseObjectType instance, because it has no custom type
            // definition.
            addReference(Reference(timerNodeId, NodeIds.HasTypeDefinition, NodeIds.BaseObjectType.expanded(), Reference.Direction.FORWARD))
        }
        .build()

    init {
        // Registers the node when the object is constructed, so it is browsable even before
        // onStartup adds any children.
        nodeContext.nodeManager.addNode(node)
    }

    override fun onStartup() {
        addMemberNode("Count",NodeIds.Int64){ timer.count }
        addMemberNode("MeanRate",NodeIds.Double){ timer.meanRate }
        addMemberNode("OneMinuteRate",NodeIds.Double){ timer.oneMinuteRate }
        addMemberNode("FiveMinuteRate",NodeIds.Double){ timer.fiveMinuteRate }
        // The snapshot readings are divided by 1e6, so a raw value of 2,500,000 is reported as
        // 2.5.
        addMemberNode("Min",NodeIds.Int64){ timer.snapshot.min/1e6 }
        addMemberNode("Max",NodeIds.Int64){ timer.snapshot.max/1e6 }
        addMemberNode("Mean",NodeIds.Double){ timer.snapshot.mean/1e6 }
        addMemberNode("75thPercentile",NodeIds.Double){ timer.snapshot.get75thPercentile()/1e6 }
        addMemberNode("95thPercentile",NodeIds.Double){ timer.snapshot.get95thPercentile()/1e6 }
        addMemberNode("98thPercentile",NodeIds.Double){ timer.snapshot.get98thPercentile()/1e6 }
        addMemberNode("99thPercentile",NodeIds.Double){ timer.snapshot.get99thPercentile()/1e6 }
    }

    override fun onShutdown() {
        node.delete()
    }

    /**
     * Builds one read-only variable and links it under the parent; getValue runs on every read
     * instead of once.
     */
    private fun addMemberNode(name:String,dataType:NodeId,getValue:()->Any) {
        val memberNode = UaVariableNode.builder(nodeContext)
            .apply {
                nodeId = derive(node.nodeId, id = name)
                browseName = deviceContext.qualifiedName(name)
                displayName = LocalizedText.english(name)
                this.dataType = dataType
                setAccessLevel(AccessLevel.READ_ONLY)
                setUserAccessLevel(AccessLevel.READ_ONLY)
            }
            .build()
            .apply {
                // The value filter takes the place of a stored value, so each read calls getValue
                // and wraps whatever it returns in a Variant.
                this.filterChain.addLast(AttributeFilters.getValue {
                    DataValue(Variant(getValue()))
                })
            }

        // Adds a forward HasComponent reference from the parent so clients can browse to the
        // child.
        node.addReference(
            Reference(
                node.nodeId,
                NodeIds.HasComponent,
                memberNode.nodeId.expanded(),
                Reference.Direction.FORWARD
            )
        )

        nodeContext.nodeManager.addNode(memberNode)
    }

    private fun derive(nodeId:NodeId, id:String):NodeId {
        // Keeps the parent's namespace index and appends ".id" to its identifier, so "Dev.Timer"
        // and "Count" give "Dev.Timer.Count".
        return NodeId(nodeId.namespaceIndex, "${nodeId.identifier}.$id")
    }

}
