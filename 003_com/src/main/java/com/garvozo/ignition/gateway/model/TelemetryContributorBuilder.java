/*
 * Builds a TelemetryContributor that writes keyed JSON values under a nested object of the
 * telemetry root. path and the add methods record a location and an ordered list of key, condition
 * and value suppliers. The contributor returned by build reads these builder fields on every run,
 * so suppliers are evaluated at collection time and later builder calls still affect a contributor
 * already built. The typed overloads only wrap their result in a JsonPrimitive and delegate to add
 * or addConditional.
 */
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

public class TelemetryContributorBuilder {

    /**
     * Default condition for the unconditional add methods, so their entries are written on every
     * collection.
     */
    private static Supplier<Boolean> NO_CONDITION = () -> true;

    /**
     * Empty by default, which makes the built contributor write directly into the root object.
     */
    private String[] path = new String[]{};
    private List<KeyedSupplier> suppliers = new ArrayList<>();

    /**
     * Keeps the given array reference and replaces any earlier path.
     */
    public TelemetryContributorBuilder path(String... path) {
        this.path = path;
        return this;
    }

    public TelemetryContributorBuilder add(String key, Supplier<JsonElement> supplier) {
        suppliers.add(new KeyedSupplier(key, NO_CONDITION, supplier));
        return this;
    }

    public TelemetryContributorBuilder add(String key, IntSupplier supplier) {
        return add(key, () -> new JsonPrimitive(supplier.getAsInt()));
    }

    public TelemetryContributorBuilder add(String key, LongSupplier supplier) {
        return add(key, () -> new JsonPrimitive(supplier.getAsLong()));
    }

    public TelemetryContributorBuilder add(String key, DoubleSupplier supplier) {
        return add(key, () -> new JsonPrimitive(supplier.getAsDouble()));
    }

    public TelemetryContributorBuilder add(String key, StringSupplier supplier) {
        return add(key, () -> new JsonPrimitive(supplier.getAsString()));
    }

    /**
     * The condition is checked on each collection, just before its value supplier; when it returns
     * false the value supplier is not called and the key is left out.
     */
    public TelemetryContributorBuilder addConditional(String key, Supplier<Boolean> condition, Supplier<JsonElement> supplier) {
        suppliers.add(new KeyedSupplier(key, condition, supplier));
        return this;
    }

    public TelemetryContributorBuilder addConditional(String key, Supplier<Boolean> condition, IntSupplier supplier) {
        return addConditional(key, condition, () -> new JsonPrimitive(supplier.getAsInt()));
    }

    public TelemetryContributorBuilder addConditional(String key, Supplier<Boolean> condition, LongSupplier supplier) {
        return addConditional(key, condition, () -> new JsonPrimitive(supplier.getAsLong()));
    }

    public TelemetryContributorBuilder addConditional(String key, Supplier<Boolean> condition, DoubleSupplier supplier) {
        return addConditional(key, condition, () -> new JsonPrimitive(supplier.getAsDouble()));
    }

    public TelemetryContributorBuilder addConditional(String key, Supplier<Boolean> condition, StringSupplier supplier) {
        return addConditional(key, condition, () -> new JsonPrimitive(supplier.getAsString()));
    }

    public TelemetryManager.TelemetryContributor build() {
        return (JsonObject root) -> {
            JsonObject parent = root;

            // Walks or creates one JsonObject per path element, e.g. path("a","b") on root {"a":5}
            // replaces the 5 with an empty object and makes root.a.b the target.
            for (String name : path) {
                JsonElement child = parent.get(name);
                if (child == null || !child.isJsonObject()) {
                    child = new JsonObject();
                    parent.add(name, child);
                }
                parent = child.getAsJsonObject();
            }

            // Entries are written in the order they were added, each calling its condition and
            // then its supplier.
            for (KeyedSupplier supplier : suppliers) {
                if (supplier.condition.get()) {
                    parent.add(supplier.key, supplier.value.get());
                }
            }
        };
    }

    /**
     * String-returning counterpart to the primitive supplier interfaces, whose value the builder
     * stores as a JSON string primitive.
     */
    @FunctionalInterface
    public interface StringSupplier {
        String getAsString();
    }

    /**
     * One recorded entry: the key to write, the guard evaluated on each collection and the
     * supplier of the value.
     */
    private class KeyedSupplier {
        final String key;
        final Supplier<Boolean> condition;
        final Supplier<JsonElement> value;

        private KeyedSupplier(String key, Supplier<Boolean> condition, Supplier<JsonElement> value) {
            this.key = key;
            this.condition = condition;
            this.value = value;
        }
    }

}
