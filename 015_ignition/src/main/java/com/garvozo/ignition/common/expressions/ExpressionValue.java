/*
 * Pairs a string with a flag that says whether it is literal text or an expression, and converts
 * that pair to and from a JSON object with data and type fields.
 */
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Container that holds a value that is either static data or an expression.
 * <p>
 * Instances are immutable.
 */
public record ExpressionValue(String data, Type type) {

    public enum Type {
        STATIC, EXPRESSION
    }

    private static final String DATA_KEY = "data";
    private static final String TYPE_KEY = "type";

    /**
     * A null element yields an empty static value, a JSON object is read at the given key and
     * decoded from its data and type fields, and any other element is taken as static text through
     * getAsString.
     */
    public static ExpressionValue fromJson(@Nullable final JsonElement json, final String key) {
        if (json == null) {
            return new ExpressionValue("", Type.STATIC);
        }
        if (json.isJsonObject()) {
            return fromJson(JsonUtilities.readObject(json, key).orElse(null));
        }
        return new ExpressionValue(json.getAsString(), Type.STATIC);
    }

    private static ExpressionValue fromJson(@Nullable final JsonObject json) {
        // Missing fields default to empty data and STATIC; Type.valueOf throws
        // IllegalArgumentException for a type string that names no constant.
        return new ExpressionValue(
            JsonUtilities.readString(json, DATA_KEY, ""),
            Type.valueOf(JsonUtilities.readString(json, TYPE_KEY, Type.STATIC.name()))
        );
    }

    public static ExpressionValue staticField(final String data) {
        return new ExpressionValue(data, Type.STATIC);
    }

    public static ExpressionValue expressionField(final String data) {
        return new ExpressionValue(data, Type.EXPRESSION);
    }

    public boolean isBlank() {
        return StringUtils.isBlank(data);
    }

    public boolean isNotBlank() {
        return !isBlank();
    }

    public JsonObject toJson() {
        final JsonObject json = new JsonObject();
        json.addProperty(DATA_KEY, data);
        json.addProperty(TYPE_KEY, type.name());
        return json;
    }
}
