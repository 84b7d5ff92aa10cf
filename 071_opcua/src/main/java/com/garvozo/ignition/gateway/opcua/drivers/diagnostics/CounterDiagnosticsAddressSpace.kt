/*
 * Keeps four atomic counters of a device's read and write outcomes, fed only through
 * diagnosticsBus, and exposes each counter as a read-only UInt64 variable under a Counters folder
 * in the device's diagnostics tree. Startup builds the folder, links it to the [Diagnostics]
 * folder with an inverse Organizes reference, and adds one node per counter; shutdown deletes the
 * folder. Each node reads its counter through a value filter when it is read, so the nodes hold no
 * copy of the counts. The address space filter claims exactly the node ids held by the node
 * manager.
 */
package com.garvozo.ignition.gateway.opcua.drivers.diagnostics

import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import java.util.concurrent.atomic.AtomicLong
import org.eclipse.milo.opcua.sdk.core.AccessLevel
import org.eclipse.milo.opcua.sdk.core.Reference
import org.eclipse.milo.opcua.sdk.server.AddressSpaceComposite
import org.eclipse.milo.opcua.sdk.server.AddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.OpcUaServer
import org.eclipse.milo.opcua.sdk.server.SimpleAddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode.UaVariableNodeBuilder
import org.eclipse.milo.opcua.sdk.server.nodes.filters.AttributeFilters
import org.eclipse.milo.opcua.stack.core.NodeIds
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned

/**
 * Counts a device's successful and failed reads and writes and shows the counts as read-only
 * UInt64 nodes under [Diagnostics]/Counters; a ResetCounters event sets them all back to zero.
 */
class CounterDiagnosticsAddressSpace(
    server: OpcUaServer,
    composite: AddressSpaceComposite,
    internal val deviceContext: DeviceContext
) : SampledAddressSpaceFragment(server, composite) {

    /**
     * The filter answers for a node id only while the node manager holds it, so this fragment
     * claims nothing until startup adds its nodes.
     */
    private val filter: SimpleAddressSpaceFilter = SimpleAddressSpaceFilter.create { nodeId ->
        nodeManager.containsNode(nodeId)
    }

    /**
     * Atomic counters let bus events and node reads touch the counts without a lock.
     */
    private val readSuccess = AtomicLong(0)
    private val readFailure = AtomicLong(0)
    private val writeSuccess = AtomicLong(0)
    private val writeFailure = AtomicLong(0)

    /**
     * send only changes counters and never touches nodes; reads pick up new counts through the
     * value filters.
     */
    val diagnosticsBus: CounterDiagnosticsBus = object : CounterDiagnosticsBus {
        override fun send(event: CounterDiagnosticsEvent) {
            when (event) {
                CounterDiagnosticsEvent.ReadSuccess -> readSuccess.incrementAndGet()
                CounterDiagnosticsEvent.ReadFailure -> readFailure.incrementAndGet()
                CounterDiagnosticsEvent.WriteSuccess -> writeSuccess.incrementAndGet()
                CounterDiagnosticsEvent.WriteFailure -> writeFailure.incrementAndGet()
                CounterDiagnosticsEvent.ResetCounters -> {
                    readSuccess.set(0)
                    readFailure.set(0)
                    writeSuccess.set(0)
                    writeFailure.set(0)
                }
            }
        }
    }

    /**
     * lateinit: assigned in onStartup, so the shutdown task and addCounterNode require startup to
     * have run first.
     */
    private lateinit var countersFolder: UaFolderNode

    init {
        // Registered in init, so startup and shutdown run when the inherited lifecycle manager
        // starts and stops this fragment.
        lifecycleManager.addStartupTask { onStartup() }
        lifecycleManager.addShutdownTask { countersFolder.delete() }
    }

    private fun onStartup() {
        // The folder hangs under the device's [Diagnostics] folder, which the sampling
        // diagnostics address space provides.
        countersFolder = UaFolderNode(
            nodeContext,
            deviceContext.nodeId("[Diagnostics]/Counters"),
            deviceContext.qualifiedName("Counters"),
            LocalizedText("Counters")
        )
        // With INVERSE direction the reference reads as [Diagnostics] organizes Counters, which
        // places the folder under the diagnostics folder when a client browses.
        countersFolder.addReference(
            Reference(
                countersFolder.nodeId,
                NodeIds.Organizes,
                deviceContext.nodeId("[Diagnostics]").expanded(),
                Reference.Direction.INVERSE,
            )
        )
        // countersFolder is assigned before the addCounterNode calls below, because each counter
        // node's reference uses its node id.
        nodeManager.addNode(countersFolder)

        addCounterNode("ReadSuccess", readSuccess)
        addCounterNode("ReadFailure", readFailure)
        addCounterNode("WriteSuccess", writeSuccess)
        addCounterNode("WriteFailure", writeFailure)
    }

    /**
     * Node id and browse name come from the device context; for example ReadSuccess becomes
     * [Diagnostics]/Counters/ReadSuccess, placed under the counters folder.
     */
    private fun addCounterNode(name: String, counter: AtomicLong) {
        val node = UaVariableNodeBuilder(nodeContext).run {
            val nodeId = deviceContext.nodeId("[Diagnostics]/Counters/$name")
            setNodeId(nodeId)
            setBrowseName(deviceContext.qualifiedName(name))
            setDisplayName(LocalizedText.english(name))
            setDataType(NodeIds.UInt64)
            // Both access levels are read-only, so clients cannot write the counts; only the bus
            // changes them.
            setAccessLevel(AccessLevel.READ_ONLY)
            setUserAccessLevel(AccessLevel.READ_ONLY)

            addReference(
                Reference(
                    nodeId,
                    NodeIds.Organizes,
                    countersFolder.nodeId.expanded(),
                    Reference.Direction.INVERSE,
                )
            )

            build()
        }

        // The value filter answers every value read with the counter's current count, converted to
        // an unsigned long to match the UInt64 data type.
        node.filterChain.addLast(
            AttributeFilters.getValue {
                DataValue(Variant(Unsigned.ulong(counter.get())))
            }
        )
        nodeManager.addNode(node)
    }

    override fun getFilter(): AddressSpaceFilter = filter
}
