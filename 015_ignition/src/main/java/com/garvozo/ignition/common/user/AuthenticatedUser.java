package com.garvozo.ignition.common.user;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

/**
 * An Authenticated User is an object that represents a user that has been authenticated and has been granted valid
 * accessibility to the system. This type of object is returned when authentication succeeds.
 * <p>
 * Things to note about objects that implement AuthenticatedUser:
 * <ol><li>Should be immutable.</li>
 * <li>Should be serializable.</li>
 * </ol>
 * <p>
 * The only difference between an AuthenticatedUser and a User is the timestamp that represents when this object was
 * authenticated.
 */
public interface AuthenticatedUser extends User {

    /**
     * Raw List type; getZones in BasicAuthenticatedUser treats an absent value as an empty list.
     */
    public static final Property<List> SecurityZones = new BasicProperty<List>("securityZones", List.class);

    /**
     * The user's login name.
     */
    public String getUsername();


    public Date getAuthenticationTimestamp();

    public List<String> getZones();

    public static class GsonAdapter implements JsonSerializer<AuthenticatedUser>, JsonDeserializer<AuthenticatedUser> {

        @Override
        public JsonElement serialize(AuthenticatedUser authuser, Type type, JsonSerializationContext ctx) {
            // Serializes through the User type first, then adds the timestamp on top, so the JSON
            // is a User object plus "authTimestamp".
            JsonObject object = ctx.serialize(authuser, User.class).getAsJsonObject();
            object.add("authTimestamp", ctx.serialize(authuser.getAuthenticationTimestamp()));
            return object;
        }

        @Override
        public AuthenticatedUser deserialize(JsonElement json, Type type, JsonDeserializationContext ctx)
        throws JsonParseException {
            JsonObject obj = json.getAsJsonObject();
            // The same object is read back as a User, ignoring the extra "authTimestamp" field.
            Object objUser = ctx.deserialize(obj, User.class);

            if (objUser instanceof User user) {
                // The timestamp is read from the "authTimestamp" key written by serialize;
                // renaming one side breaks round trips.
                return new BasicAuthenticatedUser(user, (Date) ctx.deserialize(obj.get("authTimestamp"), Date.class));
            } else {
                // Returns null instead of throwing when the payload does not yield a User.
                return null;
            }
        }
    }

}
