/*
 * Writes a ProfileStatus as a JSON object with its state and its message, each converted to text
 * through toString.
 */
package com.garvozo.ignition.gateway.web.pages.status.serializers;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.gateway.model.ProfileStatus;

import java.lang.reflect.Type;

public class ProfileStatusSerializer implements JsonSerializer<ProfileStatus> {

	@Override
	public JsonElement serialize(ProfileStatus src, Type typeOfSrc, JsonSerializationContext context) {
		JsonObject obj = new JsonObject();
		obj.addProperty("state", src.getState().toString());
		// The message is sent as its toString text whatever its type, so clients always get a
		// plain string.
		obj.addProperty("message", src.getMessage().toString());

		return obj;
	}
}
