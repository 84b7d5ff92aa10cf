/*
 * Holds the source text of an expression-based security level policy and converts it to and from
 * JSON. The private constructor leaves GsonAdapter as the only way to create an instance.
 * deserialize reads the "source" string from a JSON object, and serialize writes it back under the
 * same key, so a round trip produces an object with only that one property.
 */
package com.garvozo.ignition.gateway.auth.security.level.policy.expr;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;

import javax.annotation.Nonnull;

/**
 * The configuration for a {@link DerivedSecurityLevelPolicyExpression}.
 */
public class DerivedSecurityLevelPolicyExpressionConfig {
    /**
     * Handed unparsed to DerivedSecurityLevelPolicyExpression.create by the policy adapter, so
     * nothing checks the expression until then.
     */
    public final String source;

    private DerivedSecurityLevelPolicyExpressionConfig(@Nonnull String source) {
        this.source = source;
    }

    public static class GsonAdapter implements
        JsonDeserializer<DerivedSecurityLevelPolicyExpressionConfig>, JsonSerializer<DerivedSecurityLevelPolicyExpressionConfig> {
        /**
         * Both directions use this key, so JSON that serialize writes can be read back by
         * deserialize.
         */
        private static final String SOURCE = "source";

        @Override
        public DerivedSecurityLevelPolicyExpressionConfig deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            JsonObject jsonObject = json.getAsJsonObject();

            String source = jsonObject.get(SOURCE).getAsString();

            return new DerivedSecurityLevelPolicyExpressionConfig(source);
        }

        @Override
        public JsonElement serialize(DerivedSecurityLevelPolicyExpressionConfig src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(SOURCE, src.source);
            return jsonObject;
        }
    }
}
