/*
 * Gives clients access to OPC connections: browsing nodes, reading and writing values, listing
 * servers, and reading or toggling their state. Browsing, connection state and server listing go
 * through the context's OPC manager, while reads, writes and enable flags go through
 * GatewayOpcUtilities. Only writeValues and setServerEnabled carry the @ClientProtected "opc"
 * marker. The session and projectName parameters are not used in any method body.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.opc.BasicOPCBrowseElement;
import com.garvozo.ignition.common.opc.OPCBrowseElement;
import com.garvozo.ignition.common.opc.ServerNodeId;
import com.garvozo.ignition.gateway.clientcomm.ClientProtected;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.opc.OpcConnection;
import com.garvozo.ignition.gateway.opc.OpcConnectionManagerImpl;
import com.garvozo.ignition.gateway.script.GatewayOpcUtilities;
import com.garvozo.ignition.gateway.servlets.gateway.AbstractGatewayFunction;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayFunction;

import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpSession;

public class OPCSystem extends AbstractGatewayFunction {
    @GatewayFunction(asyncInvocation = true)
    public List<OPCBrowseElement> browse(
        GatewayContext context,
        HttpSession session,
        String projectName,
        ServerNodeId nodeId
    ) throws Exception {
        // Browsing runs with asyncInvocation set on the annotation. The manager's results are then
        // filtered and re-wrapped.
        List<OPCBrowseElement> browseElements = context.getOpcManager().browse(nodeId);
        // An element is kept unless its datatype class lives in a package beginning with
        // org.eclipse.milo. Each kept element is copied into a BasicOPCBrowseElement.
        return browseElements.stream().filter(e -> {
            Class<?> datatype = e.getDatatype();
            //Exclude elements whose datatype is a Milo class
            return !datatype.getPackageName().startsWith("org.eclipse.milo");
        }).map(BasicOPCBrowseElement::new).collect(Collectors.toList());
    }

    @GatewayFunction
    public String getServerState(
        GatewayContext context,
        HttpSession session,
        String projectName,
        String serverName
    ) throws Exception {
        OpcConnection.State serverState = context.getOpcManager().getConnectionState(serverName);

        // When the manager has no state for the name, null is returned instead of a string.
        return serverState == null ? null : serverState.toString();
    }

    @GatewayFunction
    public List<String> getServers(
        GatewayContext context,
        HttpSession session,
        String projectName,
        boolean includeDisabled
    ) {
        // The cast is needed to reach getConnections. It throws ClassCastException if the context
        // holds a different manager implementation.
        OpcConnectionManagerImpl opcManager = (OpcConnectionManagerImpl) context.getOpcManager();
        // With includeDisabled true every connection is listed; with false only enabled ones are.
        // Only connection names are returned.
        return opcManager.getConnections().stream().filter(server -> server.isEnabled() || includeDisabled)
            .map(server -> server.getName()).collect(Collectors.toList());
    }

    @GatewayFunction
    public List<QualifiedValue> readValues(
        GatewayContext context,
        HttpSession session,
        String projectName,
        List<ServerNodeId> nodes
    ) throws Exception {
        // Values are read through GatewayOpcUtilities rather than the context's OPC manager.
        return GatewayOpcUtilities.readValues(nodes);
    }

    @GatewayFunction
    @ClientProtected(id = "opc")
    public List<QualityCode> writeValues(
        GatewayContext context,
        HttpSession session,
        String projectName,
        List<ServerNodeId> nodes,
        List<Object> values,
        List<String> indexRanges
    ) throws Exception {
        // The three lists are forwarded as given; this method does not compare their lengths.
        return GatewayOpcUtilities.writeValues(nodes, values, indexRanges);
    }

    @GatewayFunction
    @ClientProtected(id = "opc")
    public void setServerEnabled(
        GatewayContext context,
        HttpSession session,
        String projectName,
        String serverName,
        boolean enabled
    ) throws Exception {
        // A fresh GatewayOpcUtilities instance is created for each call; isServerEnabled below
        // does the same.
        new GatewayOpcUtilities().setServerEnabled(serverName, enabled);
    }

    @GatewayFunction
    public boolean isServerEnabled(
        GatewayContext context,
        HttpSession session,
        String projectName,
        String serverName
    ) throws Exception {
        return new GatewayOpcUtilities().isServerEnabled(serverName);
    }
}
