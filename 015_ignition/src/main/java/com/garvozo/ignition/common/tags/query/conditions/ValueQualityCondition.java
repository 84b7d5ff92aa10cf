/*
 * Passes a quality code when any of its sub-conditions passes, each sub-condition requiring either
 * the same quality exactly or only the same quality level; with no sub-conditions nothing passes.
 * Sub-conditions are added through the chainable is method. The Gson adapter reads and writes the
 * private list directly: a plain string is a level match by name, while an object may give a code
 * or a name plus an exact flag. A list of one entry is written without the array wrapper.
 */
package com.garvozo.ignition.common.tags.query.conditions;

import com.garvozo.ignition.common.alarming.query.Condition;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.lang.reflect.Type;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * Requires that the value quality's code matches at least one of it's sub-conditions
 */
public class ValueQualityCondition implements Condition<QualityCode> {

    private static final long serialVersionUID = 7543246357207559852L;

    /**
     * The condition list
     */
    private final List<QualityCondition> conditions = new LinkedList<>();

    public List<QualityCondition> getConditions() {
        // Returns a copy, so adding to it leaves this condition unchanged.
        return new LinkedList<>(conditions);
    }

    /**
     * Adds a sub-condition. If exact is true, the quality must match exactly. False
     * means that the quality code is matched based on the level of the quality code.
     */
    public ValueQualityCondition is(QualityCode quality, boolean exact) {
        // Returns this so calls can be chained, for example is(a, true).is(b, false).
        conditions.add(new QualityCondition(quality, exact));
        return this;
    }

    public static class QualityCondition implements Condition<QualityCode> {
        public final QualityCode quality;
        public final boolean exact;

        private QualityCondition(QualityCode quality, boolean exact) {
            this.quality = quality;
            this.exact = exact;
        }

        @Override
        public boolean passes(QualityCode value) {
            // In level mode two different codes with the same level pass; in exact mode the check
            // is left to QualityCode.is.
            return exact ? quality.is(value) : quality.getLevel() == value.getLevel();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            QualityCondition that = (QualityCondition) o;
            return exact == that.exact &&
                    Objects.equals(quality, that.quality);
        }

        @Override
        public int hashCode() {
            return Objects.hash(quality, exact);
        }
    }

    @Override
    public boolean passes(QualityCode value) {
        // Stops at the first passing sub-condition, so later ones are not evaluated.
        return conditions.stream().filter(c -> c.passes(value)).findFirst().isPresent();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ValueQualityCondition that = (ValueQualityCondition) o;
        return Objects.equals(conditions, that.conditions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(conditions);
    }

    public static class GsonAdapter implements JsonSerializer<ValueQualityCondition>,
            JsonDeserializer<ValueQualityCondition>
    {
        @Override
        public ValueQualityCondition deserialize(
                JsonElement jsonElement,
                Type type,
                JsonDeserializationContext jsonDeserializationContext)
                throws JsonParseException {

            // Entries are added straight to the private list, since QualityCondition's constructor
            // is private and is would only add one at a time.
            ValueQualityCondition ret = new ValueQualityCondition();

            if (jsonElement.isJsonArray()) {
                //this may in the code or name format ...
                JsonArray arry = jsonElement.getAsJsonArray();
                arry.iterator().forEachRemaining(e -> {
                    ret.conditions.add(deserializeCondition(e));
                });
            } else {
                ret.conditions.add(deserializeCondition(jsonElement));
            }

            return ret;
        }

        /**
         * Accepts a string primitive, looked up by name, or an object; any other element,
         * including a JSON null or a nested array, throws a JsonParseException. exact stays false
         * unless the object sets it.
         */
        private QualityCondition deserializeCondition(JsonElement jsonElement) {
            QualityCode code;
            boolean exact = false;

            if (jsonElement.isJsonPrimitive()) {
                code = QualityCode.getQualityFor(jsonElement.getAsString());
            } else if (jsonElement.isJsonObject()){
                JsonObject obj = jsonElement.getAsJsonObject();
                if (obj.has("code")) {
                    // "code" takes precedence when an object holds both "code" and "name".
                    code = QualityCode.getQualityFor(obj.getAsJsonPrimitive("code").getAsInt());
                } else {
                    code = QualityCode.getQualityFor(obj.getAsJsonPrimitive("name").getAsString());
                }
                if (obj.has("exact")) {
                    exact = obj.getAsJsonPrimitive("exact").getAsBoolean();
                }
            } else {
                throw new JsonParseException("Unexpected element type.");
            }

            return new QualityCondition(code, exact);
        }

        @Override
        public JsonElement serialize(
                ValueQualityCondition valueQualityCondition,
                Type type,
                JsonSerializationContext jsonSerializationContext) {

            JsonElement ret;

            // One sub-condition is written without an array; none or several give an array sized
            // to the list.
            if (valueQualityCondition.conditions.size() == 1) {
                ret = serializeCondition(valueQualityCondition.conditions.get(0));
            } else {
                JsonArray arry = new JsonArray(valueQualityCondition.conditions.size());
                ret = arry;
                valueQualityCondition.conditions.stream().map(this::serializeCondition).forEach(arry::add);
            }
            return ret;
        }

        private JsonElement serializeCondition(QualityCondition c) {
            // Only exact sub-conditions need an object, because a bare name is read back as a
            // level match with exact false.
            if (c.exact) {
                //have to serialize as an object
                JsonObject obj = new JsonObject();
                String name = c.quality.getName();
                if (name.contains("(")) {
                    // Names containing parentheses are written by code instead of by name.
                    obj.add("code", new JsonPrimitive(c.quality.getCode()));
                } else {
                    obj.add("name", new JsonPrimitive(name));
                }
                // exact is only ever written as true, since reading treats a missing flag as
                // false.
                obj.add("exact", new JsonPrimitive(true));
                return obj;
            } else {
                //serialize only the name
                return new JsonPrimitive(c.quality.getName());
            }
        }
    }
}
