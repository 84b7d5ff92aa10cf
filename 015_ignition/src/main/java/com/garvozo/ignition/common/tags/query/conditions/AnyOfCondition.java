/*
 * Holds a set of allowed values and passes a value only when it is non-null and in that set, with
 * a Gson adapter that writes the set as JSON and reads it back. Deserialization builds an empty
 * condition and fills it through add, taking the element type from the declared generic type. It
 * accepts either a JSON array or one bare element, matching the serializer, which drops the array
 * wrapper when the set holds exactly one value. Equality and hash code rest only on the set.
 */
package com.garvozo.ignition.common.tags.query.conditions;

import com.google.common.base.Preconditions;
import com.garvozo.ignition.common.alarming.query.Condition;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class AnyOfCondition<T> implements Condition<T> {

    private static final long serialVersionUID = 6154616653338159819L;
    private final Set<T> values;

    // For serialization
    public AnyOfCondition() {
        values = new HashSet<>();
    }

    /**
     * The given set is stored as is, not copied, so later changes the caller makes to it change
     * what this condition accepts; a null set is rejected at once.
     */
    public AnyOfCondition(Set<T> values) {
        Preconditions.checkNotNull(values);
        this.values = values;
    }

    /**
     * Returns the live backing set, so edits made through it alter the condition.
     */
    public Set<T> getAllowedValues() {
        return values;
    }

    public void add(T id) {
        values.add(id);
    }

    @Override
    public boolean passes(T value) {
        // A null value fails even if null is in the set. Membership uses the set's lookup, so it
        // depends on the element type's equals and hashCode.
        return (value != null && values.contains(value));
    }


    /**
     * Class for GSON and serialization.
     */
    public static class GsonAdapter implements JsonSerializer<AnyOfCondition<?>>,
            JsonDeserializer<AnyOfCondition<?>> {

        /**
         * For a declared type such as AnyOfCondition<String> this yields String; for a raw or
         * non-parameterized type it falls back to Object, leaving Gson to pick a default Java type
         * for each element.
         */
        protected Type getSubType(Type type) {
            //get the subtype
            Type subType = Object.class;
            if (type instanceof ParameterizedType) {
                ParameterizedType pt = (ParameterizedType) type;
                subType = pt.getActualTypeArguments()[0];
            }
            return subType;
        }

        @Override
        public AnyOfCondition<?> deserialize(
                JsonElement jsonElement,
                Type type,
                JsonDeserializationContext jsonDeserializationContext)
                throws JsonParseException {

            AnyOfCondition<?> condition = new AnyOfCondition<>();

            Type subType = getSubType(type);

            if (jsonElement.isJsonArray()) {
                // Each array element is read as one allowed value, so ["a","b"] gives the set {a,
                // b}.
                jsonElement.getAsJsonArray().iterator().forEachRemaining(e -> deserializeElement(condition, e, jsonDeserializationContext, subType));
            } else {
               deserializeElement(condition, jsonElement, jsonDeserializationContext, subType);
            }

            return condition;
        }


        protected void deserializeElement(AnyOfCondition condition,
                                    JsonElement element,
                                    JsonDeserializationContext context,
                                    Type subType) {
            Object v = context.deserialize(element,subType );
            condition.add(v);
        }

        @Override
        @SuppressWarnings("unchecked")
        public JsonElement serialize(
                AnyOfCondition<?> anyOfCondition,
                Type type,
                JsonSerializationContext jsonSerializationContext) {

            Object[] vals = anyOfCondition.getAllowedValues().toArray();

            if (vals == null) return null;

            // One value is written bare, for example "a" rather than ["a"]; zero or several values
            // produce an array, so an empty set becomes [].
            if (vals.length == 1) {
                return jsonSerializationContext.serialize(vals[0]);
            }

            JsonArray arry = new JsonArray();
            for (Object v : vals) {
                arry.add(jsonSerializationContext.serialize(v));
            }
            return arry;

        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AnyOfCondition<?> that = (AnyOfCondition<?>) o;
        return values.equals(that.values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(values);
    }
}
