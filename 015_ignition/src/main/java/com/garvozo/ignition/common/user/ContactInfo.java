/*
 * Holds one contact entry of a user as a contact type string and a value string, with value
 * equality over both. The value can be changed in place, and a nested Gson adapter writes and
 * reads the entry as a two-key JSON object, mapping absent or JSON-null keys back to null fields.
 */
package com.garvozo.ignition.common.user;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Objects;

/**
 * One way of contacting a user: a contact type (such as "email", "phone" or "sms", see ContactType) and the
 * address or number for it. Two entries are equal when both type and value are.
 */
public class ContactInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String contactType;
    private String value;

    public ContactInfo(String contactType, String value) {
        this.contactType = contactType;
        this.value = value;
    }

    public String getContactType() {
        return contactType;
    }

    public String getValue() {
        return value;
    }

    /**
     * Changes the address or number; the user editor edits it in place.
     */
    public void setValue(String value) {
        // Changing the value also changes equals and hashCode, so an entry must not be changed
        // while it is held in a hash-based set or used as a map key.
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof ContactInfo that
            && Objects.equals(contactType, that.contactType)
            && Objects.equals(value, that.value));
    }

    @Override
    public int hashCode() {
        return Objects.hash(contactType, value);
    }

    @Override
    public String toString() {
        // A null field prints as "null", e.g. a contact with type "email" and no value prints
        // "email: null".
        return contactType + ": " + value;
    }

    /**
     * Writes a contact as {"contactType": ..., "value": ...}.
     */
    public static class GsonAdapter implements JsonSerializer<ContactInfo>, JsonDeserializer<ContactInfo> {

        private static final String CONTACT_TYPE = "contactType";
        private static final String VALUE = "value";

        @Override
        public JsonElement serialize(ContactInfo src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject object = new JsonObject();
            object.addProperty(CONTACT_TYPE, src.contactType);
            object.addProperty(VALUE, src.value);
            return object;
        }

        @Override
        public ContactInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
            // The input must be a JSON object.
            JsonObject object = json.getAsJsonObject();
            JsonElement type = object.get(CONTACT_TYPE);
            JsonElement value = object.get(VALUE);
            // A missing key and an explicit JSON null both give a null field. Present values are
            // read with getAsString, so a JSON number such as 5551234 gives the string "5551234".
            return new ContactInfo(
                type == null || type.isJsonNull() ? null : type.getAsString(),
                value == null || value.isJsonNull() ? null : value.getAsString());
        }
    }
}
