/*
 * Implements the gateway side of the script OPC helpers by forwarding each request to the
 * gateway's OPC connection manager, which every method fetches from the IgnitionGateway singleton
 * on each call. Reads and writes also have public static forms, which the instance overrides call,
 * so gateway code can use them without an instance. Writes pair each node with its value and an
 * optional index range into request objects, and browse results are converted into PyOPCTag
 * objects for scripts.
 */
package com.garvozo.ignition.gateway.script;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.opc.OPCBrowseElement;
import com.garvozo.ignition.common.opc.ServerNodeId;
import com.garvozo.ignition.common.script.builtin.AbstractOPCUtilities;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.opc.OpcConnection;
import com.garvozo.ignition.gateway.opc.OpcConnectionManagerImpl;
import com.garvozo.ignition.gateway.util.BasicWriteRequest;
import com.garvozo.ignition.gateway.util.IndexRange;
import com.garvozo.ignition.gateway.util.OPCWriteRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class GatewayOpcUtilities extends AbstractOPCUtilities {

    @Override
    protected String getServerStateImpl(String opcServer) {
        OpcConnection.State state = IgnitionGateway.get().getOpcManager().getConnectionState(opcServer);
        // A connection the manager reports no state for yields null rather than a state name.
        return state == null ? null : state.toString();
    }

    @Override
    protected List<QualifiedValue> readValuesImpl(List<ServerNodeId> nodes) throws Exception {
        return readValues(nodes);
    }

    @NoHint
    public static List<QualifiedValue> readValues(List<ServerNodeId> nodes) throws Exception {
        return IgnitionGateway.get().getOpcManager().read(nodes);
    }

    @Override
    protected List<QualityCode> writeValuesImpl(List<ServerNodeId> nodes, List<Object> values, List<String> indexRanges)
        throws Exception {
        return writeValues(nodes, values, indexRanges);
    }

    @NoHint
    public static List<QualityCode> writeValues(List<ServerNodeId> nodes, List<Object> values,
                                                List<String> indexRanges) throws Exception {

        // Nodes and values must pair one to one; indexRanges is read at the same positions, so it
        // needs at least as many entries as nodes.
        if (nodes.size() != values.size())
            throw new IllegalArgumentException("Address list size does not match object list size.");

        List<OPCWriteRequest> writeRequests = new ArrayList<>(nodes.size());
        for (int i = 0; i < nodes.size(); i++) {
            // When the range text yields no range, null is passed and the request carries no index
            // range.
            IndexRange indexRange = IndexRange.parse(indexRanges.get(i)).orElse(null);
            writeRequests.add(new BasicWriteRequest(nodes.get(i), values.get(i), indexRange));
        }

        // All requests go to the manager in one batch call, which returns the quality codes.
        return IgnitionGateway.get().getOpcManager().write(writeRequests);
    }

    @Override
    protected List<String> getServersImpl(boolean includeDisabled) {
        OpcConnectionManagerImpl opcManager = IgnitionGateway.get().getOpcManager();
        // Keeps every connection when includeDisabled is true and only enabled ones otherwise,
        // returning their resource names in the manager's order.
        return opcManager.getConnections().stream().filter(connection -> connection.resource().enabled() || includeDisabled)
            .map(connection -> connection.resource().name())
            .collect(Collectors.toList());
    }

    @Override
    protected List<PyOPCTag> browseServerImpl(String serverName, String nodeId) throws Exception {
        List<OPCBrowseElement> browseElements =
            IgnitionGateway.get().getOpcManager().browse(new ServerNodeId(serverName, nodeId));
        // Each browse element's server name, node id, display name, element type, datatype and
        // description are copied into a PyOPCTag in that order.
        return browseElements.stream().map(element -> new PyOPCTag(
            element.getServerNodeId().serverName(),
            element.getServerNodeId().nodeId(),
            element.getDisplayName(),
            element.getElementType(),
            element.getDatatype(),
            element.getDescription()
        )).collect(Collectors.toList());
    }

    @Override
    protected void setServerEnabledImpl(String serverName, boolean enabled) throws Exception {
        OpcConnectionManagerImpl opcManager = IgnitionGateway.get().getOpcManager();
        opcManager.setServerEnabled(serverName, enabled);
    }

    @Override
    protected boolean isServerEnabledImpl(String serverName) throws Exception {
        OpcConnectionManagerImpl opcManager = IgnitionGateway.get().getOpcManager();
        return opcManager.isServerEnabled(serverName);
    }

}
