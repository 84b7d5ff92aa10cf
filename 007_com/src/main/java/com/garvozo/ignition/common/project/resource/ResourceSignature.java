/*
 * Pairs a ProjectResourceId with a byte array signature. Equality and hashing compare the array by
 * content, and toString shows it as hex. The nested GsonAdapter writes the id through
 * ProjectResourceId.toJson and the bytes as a Base64 string, and reads them back the same way.
 */
package com.garvozo.ignition.common.project.resource;

import com.google.common.base.MoreObjects;
import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.commons.codec.binary.Hex;

public class ResourceSignature implements Serializable {
    private static final long serialVersionUID = 1L;

    private final ProjectResourceId resourceId;
    /**
     * Stored and returned as the same array object, so equals and hashCode follow its current
     * contents.
     */
    private final byte[] signature;

    public ResourceSignature(@Nonnull ProjectResourceId resourceId, @Nonnull byte[] signature) {
        this.resourceId = resourceId;
        this.signature = signature;
    }

    @Nonnull
    public ProjectResourceId getResourceId() {
        return resourceId;
    }

    @Nonnull
    public byte[] getSignature() {
        return signature;
    }

    @Override
    public String toString() {

        return MoreObjects.toStringHelper(this)
            .add("resourceId", resourceId)
            .add("signature", Hex.encodeHexString(signature))
            .toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        ResourceSignature that = (ResourceSignature) o;
        // Arrays.equals compares bytes, so two signatures with equal contents in different arrays
        // are equal.
        return Objects.equals(resourceId, that.resourceId) &&
            Arrays.equals(signature, that.signature);
    }

    @Override
    public int hashCode() {
        // Objects.hash of a single value gives 31 plus that value's hash, which is then mixed with
        // the array's content hash to match the content comparison in equals.
        int result = Objects.hash(resourceId);
        result = 31 * result + Arrays.hashCode(signature);
        return result;
    }

    public static final class GsonAdapter implements JsonSerializer<ResourceSignature>,
        JsonDeserializer<ResourceSignature> {

        @Override
        public JsonElement serialize(ResourceSignature src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject obj = new JsonObject();
            obj.add("resourceId", src.resourceId.toJson());
            obj.addProperty("signature", Base64.encodeBytes(src.signature));

            return obj;
        }

        /**
         * Expects an object with resourceId and signature entries. An id that is not an object
         * makes fromJson throw IllegalStateException, and a missing signature entry leads to a
         * NullPointerException from getAsString on the absent element.
         */
        @Override
        public ResourceSignature deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
            JsonObject object = json.getAsJsonObject();

            ProjectResourceId resourceId = ProjectResourceId.fromJson(object.get("resourceId"));
            byte[] signature = Base64.decode(object.get("signature").getAsString());

            return new ResourceSignature(resourceId, signature);
        }
    }
}
