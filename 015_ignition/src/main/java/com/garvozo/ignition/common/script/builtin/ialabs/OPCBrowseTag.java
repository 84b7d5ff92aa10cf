/*
 * Describes one element returned by an OPC browse: the server, item path, element type, display
 * name and path, and the Java class of its data. All fields are final and set once in the
 * constructor; getType exposes the element type only as its toString text. GsonAdapter turns the
 * tag into a flat JSON object of strings, storing the data type as a class name, and rebuilds the
 * Class from that name on the way back.
 */
package com.garvozo.ignition.common.script.builtin.ialabs;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.opc.BrowseElementType;
import com.garvozo.ignition.common.rpc.proto.ProtoSerializationException;

import java.io.Serializable;
import java.lang.reflect.Type;

import org.apache.commons.lang3.ClassUtils;

public class OPCBrowseTag implements Serializable {

    private final String opcServer;
    private final String opcItemPath;

    private final BrowseElementType type;
    private final String displayName;
    private final String displayPath;
    /**
     * Held as a Class object, so the serialized form carries a class name that must be loadable
     * wherever it is read.
     */
    private final Class<?> dataType;

    /**
     * Constructs a new OPCBrowseTag object.
     * @param opcServer The OPC server this tag is associated with.
     * @param type The BrowseElementType this OPCItem is associated with.
     * @param displayName The display name of this element.
     * @param displayPath The display path of this element.
     * @param dataType The data type of this element.
     * @param opcItemPath The path of this OPC item.
     */
    public OPCBrowseTag(String opcServer, BrowseElementType type, String displayName, String displayPath,
        Class<?> dataType, String opcItemPath) {
        this.opcServer = opcServer;
        this.type = type;
        this.displayName = displayName;
        this.displayPath = displayPath;
        this.dataType = dataType;
        this.opcItemPath = opcItemPath;
    }

    public String getOpcServer() {
        return opcServer;
    }

    public String getOpcItemPath() {
        return opcItemPath;
    }

    public String getType() {
        // type must not be null, since toString is called on it with no check; serialize relies on
        // this too.
        return type.toString();
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDisplayPath() {
        return displayPath;
    }

    public Class<?> getDataType() {
        return dataType;
    }

    public static class GsonAdapter implements JsonSerializer<OPCBrowseTag>,
                                               JsonDeserializer<OPCBrowseTag> {

        @Override
        public OPCBrowseTag deserialize(JsonElement jsonElement,
            Type type,
            JsonDeserializationContext ctx) throws JsonParseException {
            final JsonObject object = jsonElement.getAsJsonObject();
            // The class name is read first, so an unloadable type fails before any other field is
            // parsed.
            final String className = object.get("dataType").getAsString();
            Class<?> dataType;
            try {
                // Resolution uses the current thread's context class loader, so the class must be
                // visible to that loader on the receiving side; ClassUtils.getClass also accepts
                // primitive names such as int.
                dataType =
                    ClassUtils.getClass(Thread.currentThread()
                        .getContextClassLoader(), className);
            } catch (Exception e) {
                // Any lookup failure, including a class that is not found, is rethrown as
                // ProtoSerializationException with the name in its message and the original
                // exception as cause.
                throw new ProtoSerializationException(
                    "Unable to deserialize %s; no deserializer found".formatted(className),
                    e);
            }
            final String opcServer = object.get("opcServer").getAsString();
            final String opcItemPath = object.get("opcItemPath").getAsString();
            final BrowseElementType elementType =
                ctx.deserialize(object.get("type"), BrowseElementType.class);
            final String displayName = object.get("displayName").getAsString();
            final String displayPath = object.get("displayPath").getAsString();

            return new OPCBrowseTag(opcServer, elementType, displayName, displayPath,
                dataType, opcItemPath);
        }

        @Override
        public JsonElement serialize(OPCBrowseTag opcBrowseTag,
            Type type,
            JsonSerializationContext ctx) {

            final JsonObject object = new JsonObject();

            object.addProperty("opcServer", opcBrowseTag.getOpcServer());
            object.addProperty("opcItemPath", opcBrowseTag.getOpcItemPath());
            object.addProperty("type", opcBrowseTag.getType());
            object.addProperty("displayName", opcBrowseTag.getDisplayName());
            object.addProperty("displayPath", opcBrowseTag.getDisplayPath());
            // getCanonicalName gives the name that deserialize reads back, for example
            // java.lang.String; dataType must be non-null here.
            object.addProperty("dataType",
                opcBrowseTag.getDataType().getCanonicalName());

            return object;
        }
    }
}
