/*
 * Represents a server itself as a browse node. Only the server name is stored, inside a
 * ServerNodeId with an empty node id, and every other getter returns a constant: empty
 * description, Object as datatype, SERVER as type. The Gson adapter writes and reads just the
 * server name, so the constants are recreated on load rather than stored.
 */
package com.garvozo.ignition.common.opc;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;

public class ServerBrowseElement implements OPCBrowseElement {
	ServerNodeId nodeId;

	public ServerBrowseElement(String serverName) {
		// An empty node id marks the server root; BrowseElement.toServerNodeId produces the same
		// shape for elements without an item id.
		this.nodeId = new ServerNodeId(serverName, "");
	}

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	public Class<?> getDatatype() {
		return Object.class;
	}

	@Override
	public String getDisplayName() {
		return nodeId.serverName();
	}

	@Override
	public BrowseElementType getElementType() {
		return BrowseElementType.SERVER;
	}

	@Override
	public ServerNodeId getServerNodeId() {
		return nodeId;
	}

	public static class GsonAdapter implements JsonSerializer<ServerBrowseElement>, JsonDeserializer<ServerBrowseElement> {
		@Override
		public ServerBrowseElement deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext ctx) throws JsonParseException {
			JsonObject object = jsonElement.getAsJsonObject();
			return new ServerBrowseElement(object.get("serverName").getAsString());
		}

		@Override
		public JsonElement serialize(ServerBrowseElement serverBrowseElement, Type type, JsonSerializationContext ctx) {
			JsonObject object = new JsonObject();
			object.addProperty("serverName", serverBrowseElement.getServerNodeId().serverName());
			return object;
		}
	}
}
