/*
 * Declares the remote OPC operations under the "OpcSystem" package id: browsing a server, reading
 * and writing node values, listing servers, and checking or toggling connections. It also declares
 * the two records that travel over the wire and the serializer that carries them. Each record
 * nests its own Gson adapter. SERIALIZER registers those adapters alongside ones from the browse,
 * tag, alarm and quality classes, plus a binary adapter for PyObject arrays. A write's value has
 * no fixed type, so it is turned into bytes before JSON carries it.
 */
package com.garvozo.ignition.common.rpc.impl;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.opc.BasicOPCBrowseElement;
import com.garvozo.ignition.common.opc.BrowseElementType;
import com.garvozo.ignition.common.opc.ServerNodeId;
import com.garvozo.ignition.common.rpc.RpcInterface;
import com.garvozo.ignition.common.rpc.proto.ObjectSerializers;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.ignition.common.rpc.proto.ProtoSerializationException;
import com.garvozo.ignition.common.script.builtin.ialabs.BrowseTag;
import com.garvozo.ignition.common.script.builtin.ialabs.OPCBrowseTag;
import com.garvozo.ignition.common.script.builtin.ialabs.TagAlarmDefinition;

import java.lang.reflect.Type;
import java.util.List;

import org.apache.commons.lang3.ClassUtils;
import org.jspecify.annotations.Nullable;
import org.python.core.PyObject;

@RpcInterface(packageId = "OpcSystem")
public interface OpcSystemRpc {

    /**
     * A single write request: the target node and the value to write. The value's type is not
     * fixed, so the adapter below moves it as opaque bytes.
     */
    record OutgoingOpcWrite(
        ServerNodeId id,
        Object value
    ) {
        public static class GsonAdapter implements JsonSerializer<OutgoingOpcWrite>,
            JsonDeserializer<OutgoingOpcWrite> {

            @Override
            public OutgoingOpcWrite deserialize(
                JsonElement jsonElement,
                Type type,
                JsonDeserializationContext ctx
            ) throws JsonParseException {
                // Expects an object with "id" and "value" keys, the layout serialize produces. The
                // value is read as a byte array and then decoded into an object by the same
                // ObjectSerializers codec that encoded it.
                JsonObject object = jsonElement.getAsJsonObject();
                ServerNodeId id = ctx.deserialize(object.get("id"), ServerNodeId.class);
                byte[] valueData = ctx.deserialize(object.get("value"), byte[].class);
                Object value = ObjectSerializers.UNSAFE_OBJECT.decode(valueData);

                return new OutgoingOpcWrite(id, value);
            }

            @Override
            public JsonElement serialize(
                OutgoingOpcWrite outgoingOpcWrite,
                Type type,
                JsonSerializationContext ctx
            ) {
                JsonObject object = new JsonObject();

                object.add("id", ctx.serialize(outgoingOpcWrite.id));
                // The value is encoded to a byte array first and the context serializes that
                // array, so deserialize must read "value" as byte[] before decoding it.
                object.add("value", ctx.serialize(ObjectSerializers.UNSAFE_OBJECT.encode(outgoingOpcWrite.value)));

                return object;
            }
        }
    }

    /**
     * Describes one result of browseServer. dataType may be null and travels as a class name
     * string, and description may also be null.
     */
    record OpcTagInfo(
        String serverName,
        String nodeId,
        String displayName,
        BrowseElementType elementType,
        @Nullable Class<?> dataType,
        @Nullable String description
    ) {
        public static class GsonAdapter
            implements JsonSerializer<OpcTagInfo>, JsonDeserializer<OpcTagInfo> {

            @Override
            public OpcTagInfo deserialize(
                JsonElement jsonElement,
                Type type,
                JsonDeserializationContext ctx
            ) throws JsonParseException {
                JsonObject object = jsonElement.getAsJsonObject();
                // A blank class name stands for a null dataType, matching serialize, which writes
                // "" when dataType is null. Any other name is resolved with ClassUtils through the
                // current thread's context class loader.
                String className = object.get("dataType").getAsString();
                Class<?> dataType;

                try {
                    dataType = className.isBlank() ? null :
                        ClassUtils.getClass(Thread.currentThread().getContextClassLoader(), className);
                } catch (Exception e) {
                    // Any lookup failure, such as a class that loader cannot see, is rethrown as
                    // ProtoSerializationException with the original cause kept.
                    throw new ProtoSerializationException(
                        "Unable to deserialize %s; no deserializer found".formatted(className),
                        e
                    );
                }

                String serverName = object.get("serverName").getAsString();
                String nodeId = object.get("nodeId").getAsString();
                String displayName = object.get("displayName").getAsString();
                BrowseElementType elementType =
                    ctx.deserialize(object.get("elementType"), BrowseElementType.class);

                // description is optional on read, and a missing key gives null.
                String description = object.has("description") ? object.get("description").getAsString() : null;

                return new OpcTagInfo(serverName, nodeId, displayName, elementType, dataType, description);
            }

            @Override
            public JsonElement serialize(
                OpcTagInfo opcTagInfo,
                Type type,
                JsonSerializationContext ctx
            ) {
                JsonObject object = new JsonObject();

                // Classes are sent by canonical name, e.g. java.lang.Integer. An absent type
                // becomes the empty string, which deserialize turns back into null.
                String dataType = opcTagInfo.dataType() == null ? "" : opcTagInfo.dataType().getCanonicalName();

                object.addProperty("serverName", opcTagInfo.serverName());
                object.addProperty("nodeId", opcTagInfo.nodeId());
                object.addProperty("displayName", opcTagInfo.displayName());
                object.add("elementType", ctx.serialize(opcTagInfo.elementType()));
                object.addProperty("dataType", dataType);
                object.addProperty("description", opcTagInfo.description());

                return object;
            }
        }
    }

    /**
     * Shared serializer for this interface. PyObject arrays go through the binary adapter as raw
     * bytes, and each registered Gson adapter is keyed by the class it converts.
     */
    ProtoRpcSerializer SERIALIZER = ProtoRpcSerializer.newBuilder()
        .addBinaryAdapter(PyObject[].class, ObjectSerializers.forUnsafeObject(PyObject[].class))
        .addGsonAdapter(BasicOPCBrowseElement.class, new BasicOPCBrowseElement.GsonAdapter())
        .addGsonAdapter(BrowseTag.class, new BrowseTag.GsonAdapter())
        .addGsonAdapter(OPCBrowseTag.class, new OPCBrowseTag.GsonAdapter())
        .addGsonAdapter(OpcTagInfo.class, new OpcTagInfo.GsonAdapter())
        .addGsonAdapter(OutgoingOpcWrite.class, new OutgoingOpcWrite.GsonAdapter())
        .addGsonAdapter(TagAlarmDefinition.class, new TagAlarmDefinition.GsonAdapter())
        .addGsonAdapter(QualityCode.class, new QualityCode.GsonAdapter())
        .build();

    /**
     * Attempts to connect to the OPC server on the provided nodeId path and returns a list
     * of results.
     */
    List<OpcTagInfo> browseServer(String serverName, String nodeId) throws Exception;

    /**
     * Get the startup state (running, failed, suspended, etc) for a particular OPC server.
     * If the server was not found, returns null.
     */
    @Nullable String getServerState(String serverName) throws Exception;

    /**
     * {@return a list of the configured OPC connections}
     */
    List<String> getServers(boolean includeDisabled);

    /**
     * Reads the values from the provided {@code ServerNodeId}s
     */
    List<QualifiedValue> readValues(List<ServerNodeId> nodeIds) throws Exception;

    /**
     * Writes the values from the provided {@code ServerNodeId}s
     */
    List<QualityCode> writeValues(List<OutgoingOpcWrite> nodeIds, List<String> timeout) throws Exception;


    /**
     * Enable or disable an OPC connection.
     *
     * @param serverName The name of the OPC server as defined in the unified configuration.
     * @param enabled Whether to enable the OPC connection.
     */
    void setServerEnabled(String serverName, boolean enabled) throws Exception;

    /**
     * Get whether an OPC connection is enabled or disabled.
     *
     * @param serverName The name of the OPC server as defined in the unified configuration.
     * @return Whether the OPC connection is enabled.
     */
    boolean isServerEnabled(String serverName) throws Exception;
}
