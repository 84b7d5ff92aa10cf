/*
 * Publishes a device's diagnostics as OPC UA variable nodes under its "[Diagnostics]" folder. The
 * constructor registers a startup task that builds five nodes: Name, Hostname, Port, Status and
 * Connected. Each node's value is computed on every read by an attribute filter that calls back
 * into the driver or device context, so reads show current driver state and no value is stored.
 * Requests reach this fragment only for node ids its node manager contains.
 */
package com.garvozo.ignition.drivers.omron.nj.diagnostics

import com.garvozo.ignition.drivers.omron.nj.NjDriver
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SampledAddressSpaceFragment
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext

import org.eclipse.milo.opcua.sdk.core.Reference
import org.eclipse.milo.opcua.sdk.server.AddressSpaceComposite
import org.eclipse.milo.opcua.sdk.server.AddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.OpcUaServer
import org.eclipse.milo.opcua.sdk.server.SimpleAddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode
import org.eclipse.milo.opcua.sdk.server.nodes.filters.AttributeFilterContext
import org.eclipse.milo.opcua.sdk.server.nodes.filters.AttributeFilters
import org.eclipse.milo.opcua.stack.core.NodeIds
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant

class NjDiagnosticsAddressSpace(
  server: OpcUaServer,
  composite: AddressSpaceComposite,
  private val driver: NjDriver,
  private val deviceContext: DeviceContext,
  ) : SampledAddressSpaceFragment(server, composite)
{
  /**
   * Matches only node ids held by nodeManager, so the composite routes to this fragment just the
   * nodes built below.
   */
  private val filter: SimpleAddressSpaceFilter = SimpleAddressSpaceFilter.create(nodeManager::containsNode)
  override fun getFilter(): AddressSpaceFilter = filter
  
  init {
    val diagnosticsFolderNodeId = deviceContext.nodeId("[Diagnostics]")
    // The folder id is resolved now, but the nodes are created only when the startup task runs.
    lifecycleManager.addStartupTask { addDiagnosticNodes(diagnosticsFolderNodeId) }
  }
  
  private fun addDiagnosticNodes(parentNodeId: NodeId) {
    addVariableNode(parentNodeId, "Name", NodeIds.String) { DataValue(Variant(deviceContext.name)) }
    addVariableNode(parentNodeId, "Hostname", NodeIds.String) { DataValue(Variant(driver.driverConfig.connectivity().hostname())) }
    // Port is a fixed constant, unlike Hostname, which is read from driverConfig on each read.
    addVariableNode(parentNodeId, "Port", NodeIds.Int32) { DataValue(Variant(44818)) }
    addVariableNode(parentNodeId, "Status", NodeIds.String) { DataValue(Variant(driver.driverStatus)) }
    // True only when the status string is exactly "Connected"; any other status, such as
    // "Connecting", reads false.
    addVariableNode(parentNodeId, "Connected", NodeIds.Boolean) { DataValue(Variant(driver.driverStatus == "Connected")) }
  }
  
  private fun addVariableNode(
    parentNodeId: NodeId,
    name: String,
    dataType: NodeId = NodeIds.String,
    getValue: (AttributeFilterContext) -> DataValue
  ) {
    UaVariableNode
      .build(nodeContext) {
        // The id is "[Diagnostics]/<name>", so two nodes with the same name would get the same id.
        it.nodeId = deviceContext.nodeId("[Diagnostics]/$name")
        it.browseName = deviceContext.qualifiedName(name)
        it.displayName = LocalizedText.english(name)
        it.dataType = dataType
        // The getValue lambda runs on every value read.
        it.addAttributeFilter(AttributeFilters.getValue(getValue))
        // An inverse HasComponent reference from the new node makes it a component of the parent
        // folder.
        it.addReference(
          Reference(
            it.nodeId,
            NodeIds.HasComponent,
            parentNodeId.expanded(),
            Reference.Direction.INVERSE
            )
          )
        it.buildAndAdd()
      }
  }
}
