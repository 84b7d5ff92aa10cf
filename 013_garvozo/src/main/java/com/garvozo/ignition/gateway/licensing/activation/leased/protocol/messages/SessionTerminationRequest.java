/*
 * Holds the three string values of a session termination request, compares them by value, and
 * converts them to and from a JSON object through the nested GsonAdapter. Serialization reads each
 * getter and writes one property per field. Deserialization checks that all three keys are
 * present, then reads each one as a string into a new instance. Both directions use the same three
 * key names.
 */
package com.garvozo.ignition.gateway.licensing.activation.leased.protocol.messages;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.gson.LeasedActivationGson;

import java.lang.reflect.Type;
import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Data structure that represents a request to terminate a Session, identified by its sid.
 *
 * @see SessionTerminationResponse
 */
public class SessionTerminationRequest {

    /**
     * Fields are final and set only in the constructor, so an instance never changes after
     * creation. No null check is made on any of them.
     */
    private final String clientNonce;
    private final String serverNonce;
    private final String sid;

    public SessionTerminationRequest(String clientNonce, String serverNonce, String sid) {
        this.clientNonce = clientNonce;
        this.serverNonce = serverNonce;
        this.sid = sid;
    }

    public String getClientNonce() {
        return clientNonce;
    }

    public String getServerNonce() {
        return serverNonce;
    }

    public String getSid() {
        return sid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals an instance of this class, even when all three values match.
        if (o == null || getClass() != o.getClass())
            return false;
        SessionTerminationRequest that = (SessionTerminationRequest) o;
        return Objects.equals(clientNonce, that.clientNonce) && Objects.equals(serverNonce, that.serverNonce) && Objects.equals(sid, that.sid);
    }

    @Override
    public int hashCode() {
        // Built from the same three fields that equals compares, so equal requests give equal hash
        // codes.
        return Objects.hash(clientNonce, serverNonce, sid);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("clientNonce", clientNonce)
                .append("serverNonce", serverNonce)
                .append("sid", sid)
                .toString();
    }

    public static class GsonAdapter implements JsonSerializer<SessionTerminationRequest>, JsonDeserializer<SessionTerminationRequest> {

        /**
         * These key names match the field names and the labels used by toString, and both
         * serialize and deserialize use them, so renaming one changes the JSON format read and
         * written here.
         */
        private static final String CLIENT_NONCE = "clientNonce";
        private static final String SERVER_NONCE = "serverNonce";
        private static final String SID = "sid";

        @Override
        public SessionTerminationRequest deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            JsonObject jsonObject = json.getAsJsonObject();
            // The presence check is done once for all three keys, before any of them is read
            // below.
            LeasedActivationGson.checkRequiredProperties(jsonObject, CLIENT_NONCE, SERVER_NONCE, SID);

            String clientNonce = jsonObject.get(CLIENT_NONCE).getAsString();
            String serverNonce = jsonObject.get(SERVER_NONCE).getAsString();
            String sid = jsonObject.get(SID).getAsString();

            return new SessionTerminationRequest(clientNonce, serverNonce, sid);
        }

        @Override
        public JsonElement serialize(SessionTerminationRequest src, Type typeOfSrc, JsonSerializationContext context) {

            // Attributes
            String clientNonce = src.getClientNonce();
            String serverNonce = src.getServerNonce();
            String sid = src.getSid();

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(CLIENT_NONCE, clientNonce);
            jsonObject.addProperty(SERVER_NONCE, serverNonce);
            jsonObject.addProperty(SID, sid);

            return jsonObject;
        }
    }
}
