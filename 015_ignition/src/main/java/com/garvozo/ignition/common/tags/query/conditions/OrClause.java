/*
 * Combines conditions of one kind and passes a value when at least one of them passes, so an empty
 * clause never passes. Its Gson adapter is given the concrete clause class and the JSON type of
 * the inner conditions. Reading creates the clause through its no-argument constructor and adds
 * one condition per array element, or one for a bare element. Writing produces the bare form for a
 * single condition and an array otherwise.
 */
package com.garvozo.ignition.common.tags.query.conditions;

import com.garvozo.ignition.common.alarming.query.Condition;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * OrClause of an other clause type. Passes if any of the internal clauses pass.
 */
public class OrClause<T, C extends Condition<T>> implements Condition<T> {

    private static final long serialVersionUID = -9097104647359176013L;
    /**
     * Package-visible and mutable; getConditions hands out this same list, so changes through it
     * affect the clause.
     */
    List<C> conditions = new LinkedList<>();

    public void addCondition(C condition) {
        conditions.add(condition);
    }

    public List<C> getConditions() {
        return conditions;
    }

    @Override
    public boolean passes(T value) {
        // Stops at the first passing condition, so later conditions are not evaluated.
        return conditions.stream().filter(c -> c.passes(value)).findFirst().isPresent();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OrClause<?, ?> orClause = (OrClause<?, ?>) o;
        return Objects.equals(conditions, orClause.conditions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(conditions);
    }

    public static class GsonAdapter<T extends OrClause> implements JsonSerializer<T>,
            JsonDeserializer<T> {

        /**
         * Must name a class with an accessible no-argument constructor, because deserialize
         * creates it by reflection.
         */
        Class<?> clauseType;
        Type targetType;

        public GsonAdapter(Class<T> clauseType, Type targetType) {
            this.clauseType = clauseType;
            this.targetType = targetType;
        }

        @Override
        @SuppressWarnings("unchecked")
        public T deserialize(
                JsonElement jsonElement,
                Type type,
                JsonDeserializationContext jsonDeserializationContext)
                throws JsonParseException {

            // Any failure, from creating the instance to reading an element, is rethrown as a
            // JsonParseException wrapping the cause.
            try {
                T ret = (T)clauseType.getDeclaredConstructor(null).newInstance();
                if (jsonElement.isJsonArray()) {
                    jsonElement.getAsJsonArray().iterator().forEachRemaining(e -> {
                        ret.addCondition((Condition)jsonDeserializationContext.deserialize(e, targetType));
                    });
                } else {
                    ret.addCondition((Condition)jsonDeserializationContext.deserialize(jsonElement, targetType));
                }
                return ret;
            } catch (Exception e) {
                throw new JsonParseException(e);
            }
        }

        @Override
        public JsonElement serialize(
                T orClause,
                Type type,
                JsonSerializationContext jsonSerializationContext) {

            // A single condition is written without an array, which deserialize reads back as one
            // condition; an empty clause becomes [].
            if (orClause.getConditions().size() == 1) {
                //simplify
                return jsonSerializationContext.serialize(orClause.getConditions().get(0), targetType);
            }

            JsonArray arry = new JsonArray();
            for (Object c : orClause.getConditions()) {
                arry.add(jsonSerializationContext.serialize(c,targetType));
            }
            return arry;
        }
    }
}
