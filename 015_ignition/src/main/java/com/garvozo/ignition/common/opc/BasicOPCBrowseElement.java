/*
 * Holds a fixed set of browse-node attributes (server node id, element type, datatype class,
 * display name, description) and converts them to and from JSON. The copy constructor captures any
 * OPCBrowseElement through its getters. GsonAdapter writes the datatype as a canonical class name
 * and resolves it back to a Class through the context class loader when reading. Element type and
 * id are left to the Gson context's own adapters.
 */
package com.garvozo.ignition.common.opc;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.rpc.proto.ProtoSerializationException;

import java.lang.reflect.Type;

import org.apache.commons.lang3.ClassUtils;

public class BasicOPCBrowseElement implements OPCBrowseElement {
	/**
	 * The fields are package-private and have no setters, so code outside this package cannot
	 * change an instance after construction.
	 */
	Class<?> datatype;
	String description;
	String displayName;
	BrowseElementType elementType;
	ServerNodeId serverNodeId;

	public BasicOPCBrowseElement(ServerNodeId serverNodeId,
	                             BrowseElementType elementType,
	                             Class<?> datatype,
	                             String displayName,
	                             String description) {
		this.serverNodeId = serverNodeId;
		this.elementType = elementType;
		this.datatype = datatype;
		this.displayName = displayName;
		this.description = description;
	}

	/**
	 * Copies the five getter results into a standalone instance, so later reads no longer go
	 * through elm.
	 */
	public BasicOPCBrowseElement(OPCBrowseElement elm) {
		this(elm.getServerNodeId(),
				elm.getElementType(),
				elm.getDatatype(),
				elm.getDisplayName(),
				elm.getDescription());
	}

	@Override
	public Class<?> getDatatype() {
		return datatype;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public BrowseElementType getElementType() {
		return elementType;
	}

	@Override
	public ServerNodeId getServerNodeId() {
		return serverNodeId;
	}

	@Override
	public String toString() {
		return String.format("BasicOPCBrowseElement[type=%s, name=%s, desc=%s, datatype=%s, serverpath=%s]",
				getElementType(), getDisplayName(), getDescription(), getDatatype(), getServerNodeId());
	}

	public static class GsonAdapter implements JsonSerializer<BasicOPCBrowseElement>, JsonDeserializer<BasicOPCBrowseElement> {
		@Override
		public BasicOPCBrowseElement deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext ctx) throws JsonParseException {
			JsonObject object = jsonElement.getAsJsonObject();

			String className = object.get("dataType").getAsString();
			Class<?> dataType;
			try {
				// ClassUtils accepts canonical names such as int, java.lang.String[] or nested
				// classes written with a dot, which matters because serialize writes
				// getCanonicalName.
				dataType = ClassUtils.getClass(Thread.currentThread().getContextClassLoader(), className);
			} catch (Exception e) {
				// Any lookup failure is rethrown as ProtoSerializationException carrying the class
				// name.
				throw new ProtoSerializationException("Unable to deserialize %s; no deserializer found".formatted(className), e);
			}

			// Missing or JSON-null description or displayName are read back as null, since serialize
			// may write null for them.
			String description = optString(object, "description");
			String displayName = optString(object, "displayName");
			BrowseElementType elementType = ctx.deserialize(object.get("elementType"), BrowseElementType.class);
			ServerNodeId serverNodeId = ctx.deserialize(object.get("id"), ServerNodeId.class);
			return new BasicOPCBrowseElement(serverNodeId, elementType, dataType, displayName, description);
		}

		private static String optString(JsonObject object, String key) {
			JsonElement element = object.get(key);
			// An absent key and a JSON null both map to null; otherwise the element's string form
			// is returned.
			return element == null || element.isJsonNull() ? null : element.getAsString();
		}

		@Override
		public JsonElement serialize(BasicOPCBrowseElement basicOPCBrowseElement, Type type, JsonSerializationContext ctx) {

			JsonObject object = new JsonObject();
			object.addProperty("description", basicOPCBrowseElement.getDescription());
			object.addProperty("displayName", basicOPCBrowseElement.getDisplayName());
			// Requires a non-null datatype, and getCanonicalName is null for anonymous and local
			// classes.
			object.addProperty("dataType", basicOPCBrowseElement.getDatatype().getCanonicalName());
			// Element type and id go through the context, so their JSON shape comes from the
			// adapters registered on the Gson instance.
			object.add("elementType", ctx.serialize(basicOPCBrowseElement.getElementType()));
			object.add("id", ctx.serialize(basicOPCBrowseElement.getServerNodeId()));
			return object;
		}
	}
}
