/*
 * Builds, edits and reads JSON form descriptions held as plain JsonObjects. A form has a
 * "standard" and an "advanced" section, each an object mapping category names to arrays of field
 * objects, plus a "categoryKeys" array giving the category order. Builder assembles a whole form
 * from multimaps and Field.Builder produces single field objects. The static put, remove, merge
 * and get methods work in place on the object passed in and return that same object, so no state
 * is kept between calls.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonNull;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;

import java.util.Collections;
import java.util.List;

public class ReactEditForm {

    /**
     * Name of the ordering array inside each section; put, remove and get all rely on it listing
     * exactly the category names present.
     */
    public static final String KEYS = "categoryKeys";

    public static final String STANDARD = "standard";
    public static final String ADVANCED = "advanced";

    /**
     * Standard comes before advanced, so the remove methods act on the standard section first and
     * merge handles it first.
     */
    public static final List<String> CATEGORY_TYPES = Lists.newArrayList(STANDARD, ADVANCED);

    public static Builder newBuilder() {
        return new Builder();
    }

    public static JsonObject put(JsonObject form, String category, List<JsonObject> fields) {
        return put(form, STANDARD, category, fields);
    }

    public static JsonObject putAdvanced(JsonObject form, String category, List<JsonObject> fields) {
        return put(form, ADVANCED, category, fields);
    }

    /**
     * A null or empty field list returns the form untouched, so no empty category is ever created
     * here. A missing or null section is created, a new category name is appended to the key list,
     * and an existing category just gets the fields appended. Example: put on an empty form with
     * "General" and [f1] gives {"standard":{"categoryKeys":["General"],"General":[f1]}}.
     */
    private static JsonObject put(JsonObject form, String type, String category, List<JsonObject> fields) {
        if (fields == null || fields.isEmpty()) {
            return form;
        }

        if (!form.has(type) || form.get(type).isJsonNull()) {
            form.add(type, new JsonObject());
        }

        JsonObject o = form.getAsJsonObject(type);

        JsonArray catArray;
        if (o.has(category)) {
            catArray = o.getAsJsonArray(category);
        } else {
            JsonArray keys;
            if (o.has(KEYS)) {
                keys = o.getAsJsonArray(KEYS);
            } else {
                keys = new JsonArray();
                o.add(KEYS, keys);
            }

            keys.add(new JsonPrimitive(category));
            catArray = new JsonArray();
            o.add(category, catArray);
        }

        // Fields are appended in list order with no duplicate check, so calling put twice with the
        // same field stores it twice.
        fields.forEach(catArray::add);
        return form;
    }

    /**
     * Removes the category and its entry in the key list from the first section, standard before
     * advanced, that holds it; anyMatch stops on that first true, so a same-named category in the
     * other section stays.
     */
    public static JsonObject remove(JsonObject form, String category) {
        // Created once outside the lambda; this works because at most one section is rebuilt
        // before anyMatch stops.
        final JsonArray newKeys = new JsonArray();
        CATEGORY_TYPES.stream().anyMatch(type -> {
            JsonElement t = form.get(type);
            if (t != null && !t.isJsonNull()) {
                JsonObject cat = t.getAsJsonObject();
                if (cat.has(category)) {
                    cat.remove(category);

                    JsonArray keys = cat.getAsJsonArray(KEYS);
                    // Returning from the lambda skips only that element, so the list is rebuilt
                    // without the name: ["A","B","C"] with "B" removed becomes ["A","C"].
                    keys.forEach(k -> {
                        if (k.getAsString().equals(category)) {
                            return;
                        }
                        newKeys.add(k);
                    });
                    cat.add(KEYS, newKeys);

                    return true;
                }
            }
            return false;
        });
        return form;
    }

    public static List<String> getCategories(JsonObject form) {
        return get(form, STANDARD);
    }

    public static List<String> getAdvancedCategories(JsonObject form) {
        return get(form, ADVANCED);
    }

    /**
     * Reads names from the key list, so the result follows that order rather than the object's
     * entry order; a missing or null section gives an empty immutable list.
     */
    private static List<String> get(JsonObject form, String type) {
        JsonElement e = form.get(type);
        if (e == null || e.isJsonNull()) {
            return Collections.emptyList();
        }

        List<String> keys = Lists.newArrayList();
        e.getAsJsonObject().getAsJsonArray(KEYS).forEach(key -> {
            keys.add(key.getAsString());
        });
        return keys;
    }

    /**
     * Adds form2's content into form1 section by section. A section absent or null in form2 is
     * skipped, one absent in form1 is taken whole from form2, and otherwise each entry of form2's
     * section is either added as new or concatenated onto form1's array. The key list is itself
     * such an entry, so it is concatenated the same way: standard keys ["A"] and ["B"] merge to
     * ["A","B"].
     */
    public static JsonObject merge(JsonObject form1, JsonObject form2) {
        CATEGORY_TYPES.forEach(type -> {
            JsonElement type1 = form1.get(type);
            JsonElement type2 = form2.get(type);

            if (type2 == null || type2.isJsonNull()) {
                return;
            }

            if (type1 == null || type1.isJsonNull()) {
                form1.add(type, type2.getAsJsonObject());
            } else {
                JsonObject o = type1.getAsJsonObject();
                type2.getAsJsonObject().entrySet().forEach(e -> {
                    if (!o.has(e.getKey())) {
                        o.add(e.getKey(), e.getValue());
                    } else {
                        // Every shared entry is read as an array, which holds for both the key
                        // list and the category field arrays.
                        JsonArray a1 = o.get(e.getKey()).getAsJsonArray();
                        JsonArray a2 = e.getValue().getAsJsonArray();
                        a2.forEach(a1::add);
                    }
                });
            }
        });

        return form1;
    }

    /**
     * Replaces the field array of the first section, standard before advanced, that has the
     * category with a filtered copy; the key list is left as is.
     */
    public static JsonObject remove(JsonObject form, String category, List<String> fieldIds) {
        CATEGORY_TYPES.stream().anyMatch(type -> {
            JsonElement t = form.get(type);
            if (t != null && !t.isJsonNull()) {
                JsonObject catType = t.getAsJsonObject();
                if (catType.has(category)) {
                    JsonArray newFields = removeFields(catType.getAsJsonArray(category), fieldIds);
                    catType.add(category, newFields);
                    return true;
                }
            }
            return false;
        });

        return form;
    }

    /**
     * Keeps fields that have no "id" and drops those whose id is in fieldIds, preserving order;
     * with fields with ids "x", "y" and fieldIds ["y"], only "x" remains.
     */
    private static JsonArray removeFields(JsonArray fields, List<String> fieldIds) {
        final JsonArray newFields = new JsonArray();
        fields.forEach(f -> {
            JsonObject field = f.getAsJsonObject();
            if (field.has("id")) {
                if (fieldIds.contains(field.get("id").getAsString())) {
                    return;
                }
            }
            newFields.add(f);
        });
        return newFields;
    }

    /**
     * Collects fields per category name in two multimaps, one per section; build turns each into a
     * section object in the same shape put produces.
     */
    public static class Builder {

        Multimap<String, JsonObject> categories = ArrayListMultimap.create();
        Multimap<String, JsonObject> advancedCategories = ArrayListMultimap.create();

        /**
         * An empty multimap becomes JsonNull, which get, put and merge treat as an absent section.
         * Key order follows the multimap's key set, while fields within a category keep the order
         * they were added.
         */
        private static JsonElement buildCategoryObject(Multimap<String, JsonObject> categories) {
            if (categories.isEmpty()) {
                return JsonNull.INSTANCE;
            }

            JsonObject json = new JsonObject();
            JsonArray keys = new JsonArray();
            categories.keySet().forEach(cat -> {
                JsonArray catArray = new JsonArray();
                categories.get(cat).forEach(catArray::add);
                keys.add(new JsonPrimitive(cat));
                json.add(cat, catArray);
            });
            json.add(KEYS, keys);

            return json;
        }

        /**
         * putAll with an empty list adds nothing, so such a category does not appear in the
         * output; repeated calls with one name append to that category.
         */
        public Builder category(String name, List<JsonObject> fields) {
            categories.putAll(name, fields);
            return this;
        }

        public Builder advancedCategory(String name, List<JsonObject> fields) {
            advancedCategories.putAll(name, fields);
            return this;
        }

        public JsonElement build() {
            JsonObject json = new JsonObject();
            json.add(STANDARD, buildCategoryObject(categories));
            json.add(ADVANCED, buildCategoryObject(advancedCategories));
            return json;
        }
    }

    public static class Field {
        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * toString gives the string stored in a field's "type", and build compares against
         * DROPDOWN's string to apply the empty-value rule.
         */
        public enum Type {
            TEXT_FIELD("textField"),
            TEXT_AREA("textArea"),
            PASSWORD("password"),
            CHECKBOX("checkbox"),
            DROPDOWN("dropdown");

            private String name;

            private Type(String name) {
                this.name = name;
            }

            @Override
            public String toString() {
                return name;
            }
        }

        public static class Builder {
            private String id;
            private String type;
            private String name;
            private JsonElement value;
            private String validatorPattern;
            private String description;
            private String defaultValue;
            private List<String> invalidOptions;
            private List<String> options;
            private boolean includeNullOption;

            /**
             * Turns null into JsonNull so that id, type and name are always present as keys in the
             * built object.
             */
            private static JsonElement v(String value) {
                if (value == null) {
                    return JsonNull.INSTANCE;
                }
                return new JsonPrimitive(value);
            }

            /**
             * Unlike id, type and name, these keys are left out entirely when the value is null.
             */
            private static void optional(JsonObject o, String key, String value) {
                if (value != null) {
                    o.add(key, v(value));
                }
            }

            private static void optional(JsonObject o, String key, List<String> value) {
                optional(o, key, value, false);
            }

            /**
             * With includeNullOption the array starts with a JsonNull entry, so ["a","b"] becomes
             * [null,"a","b"]; nothing is written when the list itself is null.
             */
            private static void optional(JsonObject o, String key, List<String> value, boolean includeNullOption) {
                if (value != null) {
                    JsonArray a = new JsonArray();
                    if (includeNullOption) {
                        a.add(JsonNull.INSTANCE);
                    }
                    value.forEach(val -> a.add(v(val)));
                    o.add(key, a);
                }
            }

            public Builder id(String id) {
                this.id = id;
                return this;
            }

            public Builder type(String type) {
                this.type = type;
                return this;
            }

            public Builder name(String name) {
                this.name = name;
                return this;
            }

            public Builder value(JsonElement value) {
                this.value = value;
                return this;
            }

            public Builder validatorPattern(String validatorPattern) {
                this.validatorPattern = validatorPattern;
                return this;
            }

            public Builder description(String description) {
                this.description = description;
                return this;
            }

            public Builder defaultValue(String defaultValue) {
                this.defaultValue = defaultValue;
                return this;
            }

            public Builder invalidOptions(List<String> invalidOptions) {
                this.invalidOptions = invalidOptions;
                return this;
            }

            public Builder options(List<String> options) {
                this.options = options;
                return this;
            }

            public Builder includeNullOption() {
                this.includeNullOption = true;
                return this;
            }

            /**
             * Works on the very list passed to options, removing its first matching element, so
             * options must be set before this call.
             */
            public Builder removeOption(String option) {
                if (option != null) {
                    options.remove(option);
                }
                return this;
            }

            public JsonObject build() {
                JsonObject object = new JsonObject();
                object.add("id", v(id));
                object.add("type", v(type));
                object.add("name", v(name));
                // The value is checked for null and JsonNull before getAsString, so the string
                // test only runs on a real element.
                if (Type.DROPDOWN.toString().equals(type)
                        && !(value instanceof JsonNull) && value != null
                        && value.getAsString().isEmpty()) {
                    // an empty-string dropdown value is sent as null
                    object.add("value", null);
                } else {
                    object.add("value", value);
                }

                optional(object, "description", description);
                optional(object, "default", defaultValue);
                optional(object, "invalidOptions", invalidOptions);
                optional(object, "options", options, includeNullOption);
                optional(object, "validatorPattern", validatorPattern);

                return object;
            }
        }
    }
}
