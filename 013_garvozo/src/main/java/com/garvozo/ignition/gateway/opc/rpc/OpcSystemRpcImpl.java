/*
 * Exposes the gateway's OPC connection manager to remote clients, turning each call into a manager
 * call and reshaping the results into the types the client API expects. Browsing, reads, server
 * listing and enable-state queries go straight to the manager. Writes are instead split into
 * parallel node and value lists and passed to GatewayOpcUtilities. The only state is the manager
 * reference taken once from the context at construction.
 */
package com.garvozo.ignition.gateway.opc.rpc;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.opc.OPCBrowseElement;
import com.garvozo.ignition.common.opc.ServerNodeId;
import com.garvozo.ignition.common.rpc.impl.OpcSystemRpc;
import com.garvozo.ignition.gateway.clientcomm.MutabilityMode;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.opc.OpcConnection;
import com.garvozo.ignition.gateway.opc.OpcConnectionManagerImpl;
import com.garvozo.ignition.gateway.rpc.RpcDelegate;
import com.garvozo.ignition.gateway.script.GatewayOpcUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Every method here is exposed to clients that hold the "opc" permission; writeValues and
 * setServerEnabled additionally require read-write mutability.
 */
@RpcDelegate.RunsOnClient(clientPermissionId = "opc")
public class OpcSystemRpcImpl implements OpcSystemRpc {

    /**
     * Cast once at construction so that every RPC call reaches the concrete manager type directly.
     */
    private final OpcConnectionManagerImpl opcManager;

    public OpcSystemRpcImpl(GatewayContext context) {
        // Fails with ClassCastException if the context's OPC manager is not an
        // OpcConnectionManagerImpl.
        this.opcManager = (OpcConnectionManagerImpl) context.getOpcManager();
    }

    @Override
    public List<OpcSystemRpc.OpcTagInfo> browseServer(String serverName, String nodeId) throws Exception {
        List<OPCBrowseElement> browseElements = opcManager.browse(new ServerNodeId(serverName, nodeId));
        // Each browse element becomes one OpcTagInfo, in the order the manager returned them, with
        // the server and node id taken from the element's own ServerNodeId.
        return browseElements.stream()
            .map(element ->
                new OpcSystemRpc.OpcTagInfo(
                element.getServerNodeId().serverName(),
                element.getServerNodeId().nodeId(),
                element.getDisplayName(),
                element.getElementType(),
                element.getDatatype(),
                element.getDescription()
                )
            ).toList();
    }

    public String getServerState(String serverName) throws Exception {
        OpcConnection.State state = opcManager.getConnectionState(serverName);
        // A server the manager has no state for yields null rather than a string such as "null".
        return state == null ? null : state.toString();
    }

    @Override
    public List<String> getServers(boolean includeDisabled) {
        // With includeDisabled true every connection passes the filter; with false only those
        // whose resource is enabled remain, and only their resource names are returned.
        return opcManager
            .getConnections()
            .stream()
            .filter(server -> server.resource().enabled() || includeDisabled)
            .map(cc -> cc.resource().name())
            .toList();
    }

    @Override
    public List<QualifiedValue> readValues(List<ServerNodeId> nodes) {
        return opcManager.read(nodes);
    }

    @RpcDelegate.RequiredMutabilityMode(MutabilityMode.READ_WRITE)
    @Override
    public List<QualityCode> writeValues(List<OpcSystemRpc.OutgoingOpcWrite> writes, List<String> indexRanges)
        throws Exception {
        List<ServerNodeId> nodes;
        List<Object> values;

        nodes = new ArrayList<>(writes.size());
        values = new ArrayList<>(writes.size());

        // Keeps index i of nodes and values referring to the same write, so the utility can pair
        // them by position.
        for (OpcSystemRpc.OutgoingOpcWrite write : writes) {
            nodes.add(write.id());
            values.add(write.value());
        }
        // indexRanges is forwarded unchanged, so any pairing it has with writes is by the caller's
        // ordering.
        return GatewayOpcUtilities.writeValues(nodes, values, indexRanges);
    }

    @RpcDelegate.RequiredMutabilityMode(MutabilityMode.READ_WRITE)
    @Override
    public void setServerEnabled(String serverName, boolean enabled) throws Exception {
        opcManager.setServerEnabled(serverName, enabled);
    }

    @Override
    public boolean isServerEnabled(String serverName) throws Exception {
        return opcManager.isServerEnabled(serverName);
    }
}
