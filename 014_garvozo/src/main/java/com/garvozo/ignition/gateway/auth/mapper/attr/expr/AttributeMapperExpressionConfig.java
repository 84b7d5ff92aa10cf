/*
 * Holds the source text of an expression attribute mapper and converts it to and from a JSON
 * object with a single "source" property. The nested GsonAdapter does both directions: deserialize
 * builds the config from that property and serialize writes it back.
 * ExpressionAttributeMapperAdapter registers the adapter with its Gson instance.
 */
package com.garvozo.ignition.gateway.auth.mapper.attr.expr;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;

import javax.annotation.Nonnull;

public class AttributeMapperExpressionConfig {

    public final String source;

    /**
     * Private, so outside this class instances come only from the GsonAdapter's deserialize.
     */
    private AttributeMapperExpressionConfig(@Nonnull String source) {
        this.source = source;
    }

    public static class GsonAdapter implements JsonDeserializer<AttributeMapperExpressionConfig>,
            JsonSerializer<AttributeMapperExpressionConfig> {

        private static final String SOURCE = "source";

        @Override
        public AttributeMapperExpressionConfig deserialize(JsonElement json,
                                                           Type typeOfT,
                                                           JsonDeserializationContext context) {
            JsonObject jsonObject = json.getAsJsonObject();
            // A JSON object without "source" makes get return null, so getAsString fails with a
            // NullPointerException, which ExpressionAttributeMapperAdapter.create then wraps.
            String source = jsonObject.get(SOURCE).getAsString();

            return new AttributeMapperExpressionConfig(source);
        }

        @Override
        public JsonElement serialize(AttributeMapperExpressionConfig src,
                                     Type typeOfSrc,
                                     JsonSerializationContext context) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(SOURCE, src.source);

            return jsonObject;
        }
    }
}
