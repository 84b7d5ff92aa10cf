/*
 * Implements the gateway side of the OPC scripting functions by forwarding each call to the OPC
 * connection manager, which is fetched from the IgnitionGateway singleton on every call. Reads and
 * writes are also exposed as static methods so Java callers can use them without an instance; the
 * instance overrides simply delegate to them. Browse results are wrapped in PyOPCTagEx, which adds
 * each element's Java data type as a dataType attribute that Python can read.
 */
package com.garvozo.ignition.gateway.script;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.opc.BasicServerNodeId;
import com.garvozo.ignition.common.opc.BrowseElementType;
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

import org.python.core.PyJavaType;
import org.python.core.PyObject;

public class GatewayOpcUtilities extends AbstractOPCUtilities {
    @Override
    protected String getServerStateImpl(String opcServer) {
        // A null state from the manager is passed back as null instead of having toString called
        // on it.
        OpcConnection.State state =
            IgnitionGateway.get().getOpcManager().getConnectionState(opcServer);

        return state == null ? null : state.toString();
    }

    @Override
    protected List<QualifiedValue> readValuesImpl(List<ServerNodeId> nodes)
        throws Exception {

        return readValues(nodes);
    }

    @NoHint
    public static List<QualifiedValue> readValues(List<ServerNodeId> nodes)
        throws Exception {

        // The values come back from the manager as a list and are returned as given.
        List<QualifiedValue> l =
            IgnitionGateway.get().getOpcManager()
                .read(nodes);

        return l;
    }

    @Override
    protected List<QualityCode> writeValuesImpl(List<ServerNodeId> nodes, List<Object> values, List<String> indexRanges)
        throws Exception {

        return writeValues(nodes, values, indexRanges);
    }

    @NoHint
    public static List<QualityCode> writeValues(List<ServerNodeId> nodes, List<Object> values, List<String> indexRanges)
        throws Exception {

        // nodes and values must pair up one to one. indexRanges is also read at each node
        // position, so it must hold at least as many entries or List.get throws.
        if (nodes.size() != values.size()) {
            throw new IllegalArgumentException("Address list size does not match object list size.");
        }

        List<OPCWriteRequest> writeRequests = new ArrayList<>(nodes.size());

        for (int i = 0; i < nodes.size(); i++) {
            // Text that IndexRange.parse cannot turn into a range yields an empty Optional, and
            // that request then carries a null range.
            IndexRange indexRange = IndexRange.parse(indexRanges.get(i)).orElse(null);
            writeRequests.add(new BasicWriteRequest(nodes.get(i), values.get(i), indexRange));
        }

        // The quality code list from the manager is returned as is.
        List<QualityCode> codes =
            IgnitionGateway.get()
                .getOpcManager()
                .write(writeRequests);

        return codes;
    }

    @Override
    protected List<String> getServersImpl(boolean includeDisabled) {
        OpcConnectionManagerImpl opcManager = IgnitionGateway.get().getOpcManager();

        // Enabled connections are always listed; disabled ones are listed only when
        // includeDisabled is true.
        return opcManager.getConnections().stream()
            .filter(server -> server.isEnabled() || includeDisabled)
            .map(server -> server.getName())
            .collect(Collectors.toList());
    }


    @Override
    protected List<PyOPCTag> browseServerImpl(String serverName, String nodeId) throws Exception {
        // Browses the given node id on the named server; child elements are converted in the order
        // the manager returns them.
        List<OPCBrowseElement> browseElements = IgnitionGateway.get()
            .getOpcManager()
            .browse(new BasicServerNodeId(serverName, nodeId));

        return browseElements.stream()
            .map(element -> new PyOPCTagEx(
                element.getServerNodeId().getServerName(),
                element.getServerNodeId().getNodeId(),
                element.getDisplayName(),
                element.getElementType(),
                element.getDatatype()
            ))
            .collect(Collectors.toList());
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

    /**
     * Browse result that also keeps the element's Java data type.
     */
    public static class PyOPCTagEx extends PyOPCTag {
        private final Class<?> dataType;

        public PyOPCTagEx(String serverName, String nodeId, String displayName,
                          BrowseElementType elementType, Class<?> dataType) {
            super(serverName, nodeId, displayName, elementType);
            this.dataType = dataType;
        }

        public Class<?> getDataType() {
            return dataType;
        }

        /**
         * Jython attribute lookup hook: the name dataType returns the wrapped Class object, and
         * every other name is resolved by the parent class.
         */
        @Override
        public PyObject __findattr_ex__(String name) {
            if ("dataType".equals(name)) {
                return PyJavaType.wrapJavaObject(getDataType());
            }
            return super.__findattr_ex__(name);
        }
    }
}
