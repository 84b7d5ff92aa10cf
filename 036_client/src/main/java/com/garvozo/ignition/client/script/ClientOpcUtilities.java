/*
 * Supplies the client implementations of the system.opc script functions, which the shared
 * AbstractOPCUtilities base calls. Each method gets the gateway connection and invokes a named
 * OPCSystem method on it, then casts the reply to the type the base expects. No state is kept
 * between calls. Writes pack each node with its value before sending. Browse results are changed
 * from gateway tag records into PyOPCTag objects.
 */
package com.garvozo.ignition.client.script;

import com.garvozo.ignition.client.gateway_interface.GatewayConnection;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.opc.ServerNodeId;
import com.garvozo.ignition.common.rpc.impl.OpcSystemRpc;
import com.garvozo.ignition.common.script.builtin.AbstractOPCUtilities;
import com.garvozo.ignition.common.script.builtin.PythonBuiltinLib;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@PythonBuiltinLib(mountPath = "system.opc", scope = "C")
public class ClientOpcUtilities extends AbstractOPCUtilities {

    @Override
    protected String getServerStateImpl(String opcServer) throws Exception {
        final GatewayConnection gcm = GatewayConnectionManager.getInstance();
        return (String) gcm.getGatewayInterface().invoke("OPCSystem.getServerState", opcServer);
    }

    @Override
    protected List<QualifiedValue> readValuesImpl(List<ServerNodeId> nodes) throws Exception {
        GatewayConnection gcm = GatewayConnectionManager.getInstance();
        // The node list is cast to Serializable so that it can be sent, so the list the caller
        // passes must be serializable.
        return (List<QualifiedValue>) gcm.getGatewayInterface().invoke("OPCSystem.readValues", (Serializable) nodes);
    }

    @Override
    protected List<QualityCode> writeValuesImpl(List<ServerNodeId> nodes,
        List<Object> objects, List<String> indexRanges) throws Exception {
        GatewayConnection gcm = GatewayConnectionManager.getInstance();
        // Each node goes with the value of the same index, and the gateway returns one quality
        // code per node.
        ArrayList<OpcSystemRpc.OutgoingOpcWrite> writes = new ArrayList<>(nodes.size());
        for (int i = 0; i < nodes.size(); i++) {
            writes.add(new OpcSystemRpc.OutgoingOpcWrite(nodes.get(i), objects.get(i)));
        }
        return (List<QualityCode>) gcm.getGatewayInterface().invoke("OPCSystem.writeValues",
            writes, (Serializable) indexRanges);
    }

    @Override
    protected List<String> getServersImpl(boolean includeDisabled) throws Exception {
        GatewayConnection gcm = GatewayConnectionManager.getInstance();
        return (List<String>) gcm.getGatewayInterface().invoke("OPCSystem.getServers", includeDisabled);
    }

    @Override
    protected List<PyOPCTag> browseServerImpl(String serverName, String nodeId) throws Exception {
        GatewayConnection gcm = GatewayConnectionManager.getInstance();
        List<OpcSystemRpc.OpcTagInfo> tags = gcm.getGatewayInterface().invoke("OPCSystem.browseServer", serverName, nodeId);
        return tags.stream().map(tag -> new PyOPCTag(tag.serverName(), tag.nodeId(), tag.displayName(),
            tag.elementType(), tag.dataType(), tag.description())).toList();
    }

    @Override
    protected void setServerEnabledImpl(String serverName, boolean enabled) throws Exception {
        GatewayConnection gcm = GatewayConnectionManager.getInstance();
        gcm.getGatewayInterface().invoke("OPCSystem.setServerEnabled", serverName, enabled);
    }

    @Override
    protected boolean isServerEnabledImpl(String serverName) throws Exception {
        GatewayConnection gcm = GatewayConnectionManager.getInstance();
        // Unboxes the gateway's Boolean reply, so a null reply would throw NullPointerException.
        return (Boolean) gcm.getGatewayInterface().invoke("OPCSystem.isServerEnabled", serverName);
    }

}
