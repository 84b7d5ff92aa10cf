/*
 * Tests RPC serializers round-tripping parameter lists: one call holds a qualified value, a nested
 * list and map, and a null; another sends an OPC browse element with no description through the
 * OPC system serializer.
 */
package com.garvozo.ignition.common.rpc.proto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.opc.BasicOPCBrowseElement;
import com.garvozo.ignition.common.opc.BrowseElementType;
import com.garvozo.ignition.common.opc.ServerNodeId;
import com.garvozo.ignition.common.rpc.RpcCall;
import com.garvozo.ignition.common.rpc.impl.OpcSystemRpc;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class ProtoRpcSerializerTest {

    @Test
    void qualifiedValueRoundTripsThroughRpcMessages() throws Exception {
        RpcCall call = new RpcCall("tags", "provider", "write");
        // The quality has a non-default level, an explicit code and a diagnostic message, so each
        // of these has to be encoded.
        QualifiedValue qv = new BasicQualifiedValue(42.5,
            new QualityCode(QualityCode.Level.Uncertain, 0x101, "last known"), new Date(1_700_000_000_000L));
        ProtoRpcSerializer serializer = ProtoRpcSerializer.DEFAULT_INSTANCE;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Three parameters follow the call: the value; a list holding a string, a long and a map;
        // and a null.
        serializer.writeParameters(out, call, qv, List.of("Tank", 3L, Map.of("ok", true)), null);
        List<Object> back = serializer.readParameters(new ByteArrayInputStream(out.toByteArray()), call);

        QualifiedValue read = (QualifiedValue) back.get(0);
        assertEquals(42.5, read.getValue());
        assertEquals(qv.getQuality(), read.getQuality());
        assertEquals("last known", read.getQuality().getDiagnosticMessage());
        assertEquals(qv.getTimestamp(), read.getTimestamp());
        // For the list to equal the original, 3L must come back as a Long and true as a Boolean.
        assertEquals(List.of("Tank", 3L, Map.of("ok", true)), back.get(1));
        // The null parameter keeps its place as the third entry.
        assertNull(back.get(2));
    }

    @Test
    void browseElementWithoutDescriptionRoundTrips() throws Exception {
        RpcCall call = new RpcCall("opc", "OpcSystem", "browse");
        BasicOPCBrowseElement element = new BasicOPCBrowseElement(new ServerNodeId("Ignition OPC UA Server", "ns=1;s=Tank"),
            BrowseElementType.DATAVARIABLE, Integer.class, "Tank", null);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The OPC system call uses its own serializer rather than the default instance.
        OpcSystemRpc.SERIALIZER.writeParameters(out, call, element);
        BasicOPCBrowseElement read = (BasicOPCBrowseElement) OpcSystemRpc.SERIALIZER
            .readParameters(new ByteArrayInputStream(out.toByteArray()), call).get(0);

        assertEquals("Tank", read.getDisplayName());
        // A missing description must read back as null, not as an empty string.
        assertNull(read.getDescription());
    }
}
