/*
 * Describes a history aggregation by an int id, a name and a description, and declares reserved id
 * constants and a set of related classes. The nested GsonAdapter wraps any Aggregate in a JSON
 * object that holds the implementation's class name next to its serialized body. On read it
 * resolves that name, checks that the class is an Aggregate and parses the body as that class, so
 * the concrete type survives a round trip.
 */
package com.garvozo.ignition.common.sqltags.history;

import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Set;

public interface Aggregate extends Serializable {

    public static final int CUSTOM_RESERVED_ID = 0x80000000;

    public static final int AD_HOC_PYTHON_ID = 0x90000000;
    public static final int PYTHON_LIB_ID = 0x90000001;

    public static final Set<Class<?>> SERIALIZATION_WHITELIST =
        ImmutableSet.of(Aggregate.class,
                        AggregateInfo.class,
                        AdHocPythonAggregate.class,
                        AggregationMode.class);

    int getId();

    String getName();

    String getDesc();

    public static class GsonAdapter implements JsonDeserializer<Aggregate>, JsonSerializer<Aggregate> {

        private static final String CLASS_ID = "classId";
        private static final String AGGREGATE = "aggregate";
        /**
         * A fresh Gson with no registered adapters serializes the body, so it never calls back
         * into this adapter.
         */
        private final Gson gson = new Gson();

        @Override
        public JsonElement serialize(Aggregate mode, Type t, JsonSerializationContext jsonSerializationContext) {
            JsonObject object = new JsonObject();
            object.addProperty(CLASS_ID, mode.getClass().getName());
            object.add(AGGREGATE, gson.toJsonTree(mode));

            return object;
        }

        @Override
        public Aggregate deserialize(JsonElement json, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            JsonObject object = json.getAsJsonObject();

            // If the classId property is missing, get returns null and this line throws
            // NullPointerException rather than JsonParseException.
            String classId = object.get(CLASS_ID).getAsString();

            try {
                // Passing false loads the class without running its static initializers, so
                // nothing in it executes before the Aggregate check below.
                Class<?> clazz = Class.forName(classId, false, GsonAdapter.class.getClassLoader());
                // Rejects any resolvable class that does not implement Aggregate before the body
                // is turned into an instance of it.
                if (!Aggregate.class.isAssignableFrom(clazz)) {
                    throw new JsonParseException("Class '" + classId + "' is not an Aggregate");
                }

                return (Aggregate) gson.fromJson(object.get(AGGREGATE), clazz);
            } catch (ClassNotFoundException e) {
                // An unknown class name is reported as a parse failure, so callers only need to
                // handle JsonParseException here.
                throw new JsonParseException(e);
            }
        }
    }
}
