package com.garvozo.ignition.gateway.dataroutes.openapi;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonNull;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.annotations.SerializedName;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValueKey;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DescriptionKey;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Enumeration;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ExampleValue;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormCategory;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormCategoryKey;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormChoices;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormField;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormId;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormReferenceType;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Hidden;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.IsNullable;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Label;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ListType;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.MaxLength;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Maximum;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.MinLength;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Minimum;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.NonSecret;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Pattern;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.RefSchema;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.SerializedType;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Title;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.TitleKey;
import com.garvozo.ignition.gateway.secrets.SecretConfig;
import com.garvozo.ignition.gateway.web.nav.FormSetting;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.time.Duration;
import java.time.ZoneId;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

/**
 * Builds the JSON schemas (draft-07 keywords, as OpenAPI 3.1 accepts them) that describe request and
 * response bodies of the gateway's data routes and the configuration of its resources.
 * <p>
 * Schemas are built either by hand with a {@link Builder}, or read from a class with
 * {@link #fromType(Class)}, which turns its fields into properties and reads the annotations of
 * {@code dataroutes.openapi.annotations} on them. Besides the standard keywords, a generated schema
 * may carry {@code "nonSecret": true} on fields that are not secrets although they may look like
 * one, and a {@code "formSettings"} object whose keys are the {@link FormSetting} names, telling the
 * web UI how to show the field in a form (label, category, field type, choices, reference type,
 * nullability and id).
 * <p>
 * Every call returns a new {@link JsonObject}, so callers may change the result freely.
 */
public final class SchemaUtil {

    public static final String FORM_SETTINGS = "formSettings";
    public static final String NON_SECRET = "nonSecret";

    private SchemaUtil() {
    }

    /**
     * @return a new, empty schema builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Reads a schema from a class: an object whose properties are the class's instance fields (the
     * record components of a record), named as Gson names them. Scalars, enums, arrays, collections
     * and maps get the matching schema types; other classes are described the same way, nested.
     * Fields annotated {@link Hidden}, static, transient and synthetic fields are left out.
     *
     * @param type the class to describe
     * @return the schema of the class
     */
    public static JsonObject fromType(Class<?> type) {
        return new TypeReader().topLevel(type);
    }

    /**
     * Reads the schema of a class as {@link #fromType(Class)} does, then lets the consumer change it
     * (add, replace or remove properties and keywords) before it is built.
     */
    public static JsonObject fromType(Class<?> type, Consumer<Builder> customizer) {
        // Because copy adds the class's properties in order, required() called first in the
        // customizer marks the class's last property.
        Builder builder = builder().copy(fromType(type));
        customizer.accept(builder);
        return builder.build();
    }

    /**
     * Builds an object schema for a set of {@link Property properties} that have no Java field of
     * their own. The field each property is mapped to carries the schema annotations (description,
     * default value, bounds and so on) and, through its generic type, the value type.
     *
     * @param properties the properties in the order they are to appear, each with its field
     * @param nameMapper maps a property name to its JSON property name
     * @param gson       serializes the properties' default values
     */
    public static JsonObject fromPropertyMap(
        Map<Property<?>, Field> properties,
        Function<String, String> nameMapper,
        Gson gson
    ) {
        TypeReader reader = new TypeReader();
        Builder builder = builder().type(JsonType.OBJECT);
        // Properties appear in the map's iteration order, so only an ordered map gives a stable
        // property order.
        properties.forEach((property, field) -> {
            if (field.isAnnotationPresent(Hidden.class)) {
                return;
            }
            Type valueType = property.getType();
            // A field such as BasicProperty<List<String>> tells the element type as well
            if (field.getGenericType() instanceof ParameterizedType parameterized
                && Property.class.isAssignableFrom(rawClass(parameterized.getRawType()))
                && parameterized.getActualTypeArguments().length == 1) {
                // The field's single type argument is more precise than the property's type, e.g.
                // List<String> gives an array of strings. Raw fields, or fields with another
                // number of arguments, keep property.getType().
                valueType = parameterized.getActualTypeArguments()[0];
            }
            JsonObject schema = reader.fieldSchema(field, valueType);
            Object defaultValue = property.getDefaultValue();
            if (defaultValue != null) {
                // The property's default replaces any default from DefaultValue or
                // DefaultValueKey, since it is added after fieldSchema.
                schema.add("default", gson.toJsonTree(defaultValue));
            }
            builder.putProperty(nameMapper.apply(property.getName()), schema);
            if (isRequired(field)) {
                builder.required();
            }
        });
        return builder.build();
    }

    private static boolean isRequired(Field field) {
        Required required = field.getAnnotation(Required.class);
        return required != null && required.value();
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class<?> c) {
            return c;
        } else if (type instanceof ParameterizedType p) {
            return rawClass(p.getRawType());
        } else if (type instanceof GenericArrayType g) {
            // A zero-length array is made only to get the array class, e.g. T[] with T bound to
            // Number gives Number[].class.
            return Array.newInstance(rawClass(g.getGenericComponentType()), 0).getClass();
        } else if (type instanceof WildcardType w) {
            // Only the first bound is used: "? extends Number" reads as Number, and an unbounded
            // variable reads as Object.
            return rawClass(w.getUpperBounds()[0]);
        } else if (type instanceof TypeVariable<?> v) {
            return rawClass(v.getBounds()[0]);
        }
        // Any other Type reads as Object.
        return Object.class;
    }

    /**
     * A value as JSON: JSON elements as they are, enums by their (serialized) name, numbers, booleans
     * and characters as primitives, anything else by its string form.
     */
    static JsonElement toJson(@Nullable Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        } else if (value instanceof JsonElement element) {
            // Copied so that later changes to the caller's element do not reach the schema.
            return element.deepCopy();
        } else if (value instanceof Enum<?> constant) {
            return new JsonPrimitive(enumName(constant));
        } else if (value instanceof Number number) {
            return new JsonPrimitive(number);
        } else if (value instanceof Boolean bool) {
            return new JsonPrimitive(bool);
        } else if (value instanceof Character character) {
            // A char becomes a one-character JSON string.
            return new JsonPrimitive(character);
        } else {
            // Anything else, e.g. a UUID or a Path, is written as its toString().
            return new JsonPrimitive(value.toString());
        }
    }

    /**
     * The name Gson writes for an enum constant: its {@link SerializedName} if it has one.
     */
    private static String enumName(Enum<?> constant) {
        try {
            // Enum constants are public fields of their enum class, so getField finds each one by
            // its name.
            Field field = constant.getDeclaringClass().getField(constant.name());
            SerializedName serializedName = field.getAnnotation(SerializedName.class);
            if (serializedName != null) {
                return serializedName.value();
            }
        } catch (NoSuchFieldException ignored) {
            // not possible for a declared constant
        }
        return constant.name();
    }

    /**
     * Reads a literal given as text in an annotation as a value of the schema's type. Text that
     * does not fit the type is kept as a string.
     */
    private static JsonElement literal(String text, JsonObject schema) {
        // The type is null when the keyword is missing or is not a single string, e.g. an array of
        // types. Then only text that starts like an object or array is parsed.
        String type = schema.has("type") && schema.get("type").isJsonPrimitive()
            ? schema.get("type").getAsString() : null;
        try {
            if (JsonType.BOOLEAN.toString().equals(type)) {
                // Other text, e.g. "yes", is not turned into false as parseBoolean would do; it
                // falls through to the string.
                if ("true".equalsIgnoreCase(text.trim()) || "false".equalsIgnoreCase(text.trim())) {
                    return new JsonPrimitive(Boolean.parseBoolean(text.trim()));
                }
            } else if (JsonType.INTEGER.toString().equals(type)) {
                // "1.5" for an integer throws NumberFormatException here and ends up as the string
                // "1.5".
                return new JsonPrimitive(new BigInteger(text.trim()));
            } else if (JsonType.NUMBER.toString().equals(type)) {
                return new JsonPrimitive(new BigDecimal(text.trim()));
            } else if (JsonType.ARRAY.toString().equals(type) || JsonType.OBJECT.toString().equals(type)
                || (type == null && (text.trim().startsWith("{") || text.trim().startsWith("[")))) {
                // A parse failure is a RuntimeException, so malformed JSON is caught and kept as
                // text.
                return JsonParser.parseString(text);
            }
        } catch (RuntimeException e) {
            // not a value of the schema's type: kept as text below
        }
        return new JsonPrimitive(text);
    }

    /**
     * Whole numbers become a BigInteger, while "1e3" or "0.5" go to BigDecimal. Text that is
     * neither throws NumberFormatException, which is not caught and ends the schema read.
     */
    private static JsonPrimitive number(String text) {
        String trimmed = text.trim();
        try {
            return new JsonPrimitive(new BigInteger(trimmed));
        } catch (NumberFormatException e) {
            return new JsonPrimitive(new BigDecimal(trimmed));
        }
    }

    /**
     * Builds one schema. Keywords set with the same name twice keep the last value. Properties
     * are kept in the order they were added; {@link #required()} marks the property added last.
     */
    public static class Builder {

        private final JsonObject keywords = new JsonObject();
        private final Map<String, JsonObject> properties = new LinkedHashMap<>();
        private final Set<String> required = new LinkedHashSet<>();
        private @Nullable String lastProperty;

        public Builder() {
        }

        /**
         * Sets the {@code type} keyword.
         */
        public Builder type(JsonType type) {
            return keyword("type", type == null ? null : new JsonPrimitive(type.toString()));
        }

        public Builder title(@Nullable String title) {
            return keyword("title", title == null ? null : new JsonPrimitive(title));
        }

        /**
         * Sets the title to the localized text of a bundle key.
         */
        public Builder titleKey(String titleKey) {
            return title(BundleUtil.i18n(titleKey));
        }

        public Builder description(@Nullable String description) {
            return keyword("description", description == null ? null : new JsonPrimitive(description));
        }

        /**
         * Sets the description to the localized text of a bundle key.
         */
        public Builder descriptionKey(String descriptionKey) {
            return description(BundleUtil.i18n(descriptionKey));
        }

        /**
         * Sets the {@code format} keyword, e.g. {@code "binary"}, {@code "date-time"}, {@code "uri"}.
         */
        public Builder format(@Nullable String format) {
            return keyword("format", format == null ? null : new JsonPrimitive(format));
        }

        /**
         * Sets the regular expression a string value must match.
         */
        public Builder pattern(@Nullable String pattern) {
            return keyword("pattern", pattern == null ? null : new JsonPrimitive(pattern));
        }

        /**
         * Sets how a string value encodes binary content, e.g. {@code "base64"}.
         */
        public Builder contentEncoding(@Nullable String contentEncoding) {
            return keyword("contentEncoding", contentEncoding == null ? null : new JsonPrimitive(contentEncoding));
        }

        /**
         * Makes this schema a reference to another one, e.g. {@code "#/components/schemas/Entity"}.
         */
        public Builder ref(String ref) {
            return keyword("$ref", new JsonPrimitive(ref));
        }

        /**
         * Allows exactly one value ({@code const}).
         */
        public Builder constant(Object value) {
            return keyword("const", toJson(value));
        }

        /**
         * Allows only the given values ({@code enum}). Enum constants stand for their names.
         */
        public Builder enumeration(Object... values) {
            JsonArray array = new JsonArray();
            for (Object value : values) {
                array.add(toJson(value));
            }
            return keyword("enum", array);
        }

        /**
         * Sets an example value.
         */
        public Builder example(JsonElement example) {
            return keyword("example", example == null ? null : example.deepCopy());
        }

        /**
         * Sets the default value.
         */
        public Builder defaultValue(Object defaultValue) {
            return keyword("default", toJson(defaultValue));
        }

        /**
         * Marks a value that is not secret although its name or type may suggest one, so that it
         * is shown and logged in clear.
         */
        public Builder nonSecret(boolean nonSecret) {
            // False removes the keyword rather than writing "nonSecret": false.
            return keyword(NON_SECRET, nonSecret ? new JsonPrimitive(true) : null);
        }

        /**
         * Adds a property of the given type.
         */
        public Builder property(String name, JsonType type) {
            return putProperty(name, builder().type(type).build());
        }

        /**
         * Adds a property of the given type, with a description.
         */
        public Builder property(String name, JsonType type, String description) {
            return putProperty(name, builder().type(type).description(description).build());
        }

        /**
         * Adds a property whose schema the consumer builds.
         */
        public Builder property(String name, Consumer<Builder> schema) {
            Builder builder = builder();
            schema.accept(builder);
            return putProperty(name, builder.build());
        }

        Builder putProperty(String name, JsonObject schema) {
            // Putting an existing name replaces its schema but keeps its first position, as
            // LinkedHashMap keeps insertion order on re-put.
            properties.put(name, schema);
            lastProperty = name;
            return this;
        }

        /**
         * Marks the property added last as required.
         *
         * @throws IllegalStateException if no property was added yet
         */
        public Builder required() {
            // Before any property is added, or after the last one was removed, there is nothing to
            // mark.
            if (lastProperty == null) {
                throw new IllegalStateException("required() must follow a property");
            }
            required.add(lastProperty);
            return this;
        }

        /**
         * Removes a property, and its required mark, if there is one.
         */
        public Builder removeProperty(String name) {
            properties.remove(name);
            required.remove(name);
            if (name.equals(lastProperty)) {
                // Clearing it makes a following required() throw instead of marking a removed
                // name.
                lastProperty = null;
            }
            return this;
        }

        /**
         * Sets the type of the items of an array.
         */
        public Builder items(JsonType type) {
            return keyword("items", builder().type(type).build());
        }

        /**
         * Sets the schema of the items of an array.
         */
        public Builder items(JsonObject schema) {
            return keyword("items", schema.deepCopy());
        }

        /**
         * Sets the schema of the items of an array, built by the consumer.
         */
        public Builder items(Consumer<Builder> schema) {
            return keyword("items", build(schema));
        }

        /**
         * Sets the schema that members of an object other than its named properties must match.
         */
        public Builder additionalProperties(Consumer<Builder> schema) {
            return keyword("additionalProperties", build(schema));
        }

        /**
         * Sets the schema that the member names of an object must match.
         */
        public Builder propertyNames(Consumer<Builder> schema) {
            return keyword("propertyNames", build(schema));
        }

        /**
         * A value must match exactly one of the given schemas.
         */
        @SafeVarargs
        public final Builder oneOf(Consumer<Builder>... schemas) {
            return oneOf(List.of(schemas));
        }

        /**
         * A value must match exactly one of the given schemas.
         */
        public Builder oneOf(List<Consumer<Builder>> schemas) {
            JsonArray array = new JsonArray();
            for (Consumer<Builder> schema : schemas) {
                array.add(build(schema));
            }
            return keyword("oneOf", array);
        }

        /**
         * Copies all of a schema into this builder: its properties are added (replacing those of
         * the same name), its required properties are marked, and its other keywords replace those
         * of this builder.
         */
        public Builder copy(@Nullable JsonObject schema) {
            if (schema == null) {
                return this;
            }
            for (Map.Entry<String, JsonElement> entry : schema.entrySet()) {
                JsonElement value = entry.getValue();
                switch (entry.getKey()) {
                    case "properties" -> {
                        if (value.isJsonObject()) {
                            value.getAsJsonObject().entrySet().forEach(property -> {
                                if (property.getValue().isJsonObject()) {
                                    // Only object schemas are taken; a boolean schema such as true
                                    // under "properties" is dropped. Since putProperty is used,
                                    // the last copied property becomes the one required() marks.
                                    putProperty(property.getKey(), property.getValue().getAsJsonObject().deepCopy());
                                }
                            });
                        }
                    }
                    case "required" -> {
                        if (value.isJsonArray()) {
                            // Names are added without checking that the property exists; build()
                            // filters them. A non-primitive entry throws.
                            value.getAsJsonArray().forEach(name -> required.add(name.getAsString()));
                        }
                    }
                    // Every other keyword, type included, replaces the builder's keyword of the
                    // same name.
                    default -> keywords.add(entry.getKey(), value.deepCopy());
                }
            }
            return this;
        }

        /**
         * Lets the consumer add to this builder, e.g. properties that several schemas share.
         */
        public Builder contribute(Consumer<Builder> contributor) {
            contributor.accept(this);
            return this;
        }

        /**
         * @return the schema; an object type is implied when properties were added and no type or
         * reference was set
         */
        public JsonObject build() {
            JsonObject schema = new JsonObject();
            // A $ref schema gets no implied type, as the referenced schema brings its own.
            if (!properties.isEmpty() && !keywords.has("type") && !keywords.has("$ref")) {
                schema.addProperty("type", JsonType.OBJECT.toString());
            }
            // Copies keep each build independent of the builder and of earlier builds, so the
            // builder can be changed and built again.
            keywords.entrySet().forEach(entry -> schema.add(entry.getKey(), entry.getValue().deepCopy()));
            if (!properties.isEmpty()) {
                JsonObject props = new JsonObject();
                properties.forEach((name, propertySchema) -> props.add(name, propertySchema.deepCopy()));
                schema.add("properties", props);
            }
            // Only properties that are still there are listed
            JsonArray requiredArray = new JsonArray();
            // With no properties in the builder, every required name is kept, so a schema copied
            // with only a "required" list keeps it. Once any property exists, names without a
            // property are dropped: required ["a", "b"] with only "a" added gives ["a"].
            required.stream()
                .filter(name -> properties.isEmpty() || properties.containsKey(name))
                .forEach(requiredArray::add);
            if (!requiredArray.isEmpty()) {
                schema.add("required", requiredArray);
            }
            return schema;
        }

        private Builder keyword(String name, @Nullable JsonElement value) {
            // Null removes the keyword, so each setter given null clears what was set before.
            if (value == null) {
                keywords.remove(name);
            } else {
                keywords.add(name, value);
            }
            return this;
        }

        private static JsonObject build(Consumer<Builder> schema) {
            Builder builder = builder();
            schema.accept(builder);
            return builder.build();
        }
    }

    /**
     * Reads schemas from Java types. A class met again while its own schema is being read (a
     * recursive structure) is described as a plain object.
     */
    private static final class TypeReader {

        private final Deque<Class<?>> reading = new ArrayDeque<>();

        JsonObject topLevel(Class<?> type) {
            // A bean is described by its fields right away, skipping the RefSchema lookup of
            // classSchema, so the class asked for is expanded even when annotated. Anything else,
            // e.g. String, gets its plain type schema.
            if (isBean(type)) {
                return objectSchema(type);
            }
            return schema(type);
        }

        JsonObject schema(Type type) {
            if (type instanceof ParameterizedType parameterized) {
                Class<?> raw = rawClass(parameterized.getRawType());
                Type[] arguments = parameterized.getActualTypeArguments();
                // This needs exactly one type argument: List<String> gives an array of strings. A
                // raw List arrives as a Class and gets items of any value.
                if (Iterable.class.isAssignableFrom(raw) && arguments.length == 1) {
                    return arraySchema(schema(arguments[0]));
                } else if (Map.class.isAssignableFrom(raw) && arguments.length == 2) {
                    JsonObject schema = builder().type(JsonType.OBJECT).build();
                    // The key type is not described. Map<String, Integer> gives
                    // additionalProperties {"type": "integer", "format": "int32"}.
                    schema.add("additionalProperties", schema(arguments[1]));
                    return schema;
                } else if (Optional.class.equals(raw) && arguments.length == 1) {
                    // Optional is unwrapped, so Optional<String> is just a string.
                    return schema(arguments[0]);
                }
                // Type arguments of other generic classes are dropped.
                return schema(raw);
            } else if (type instanceof GenericArrayType array) {
                return arraySchema(schema(array.getGenericComponentType()));
            } else if (type instanceof WildcardType wildcard) {
                return schema(wildcard.getUpperBounds()[0]);
            } else if (type instanceof TypeVariable<?> variable) {
                return schema(variable.getBounds()[0]);
            } else if (type instanceof Class<?> c) {
                return classSchema(c);
            }
            // The empty schema allows any value.
            return new JsonObject();
        }

        private JsonObject classSchema(Class<?> c) {
            if (c == UUID.class) {
                return builder().type(JsonType.STRING).format("uuid").build();
            } else if (c == String.class || c == char.class || c == Character.class || CharSequence.class.isAssignableFrom(c)
                || c == URI.class || c == URL.class || c == File.class || Path.class.isAssignableFrom(c)
                || c == Locale.class || Charset.class.isAssignableFrom(c) || c == java.util.regex.Pattern.class
                || TimeZone.class.isAssignableFrom(c) || ZoneId.class.isAssignableFrom(c) || c == Duration.class
                || Date.class.isAssignableFrom(c) || Calendar.class.isAssignableFrom(c)
                || TemporalAccessor.class.isAssignableFrom(c) || c == Class.class) {
                return builder().type(JsonType.STRING).build();
            } else if (c == boolean.class || c == Boolean.class) {
                return builder().type(JsonType.BOOLEAN).build();
            } else if (c == int.class || c == Integer.class || c == short.class || c == Short.class
                || c == byte.class || c == Byte.class || c == AtomicInteger.class) {
                return builder().type(JsonType.INTEGER).format("int32").build();
            } else if (c == long.class || c == Long.class || c == AtomicLong.class) {
                return builder().type(JsonType.INTEGER).format("int64").build();
            } else if (c == BigInteger.class) {
                return builder().type(JsonType.INTEGER).build();
            } else if (c == float.class || c == Float.class) {
                return builder().type(JsonType.NUMBER).format("float").build();
            } else if (c == double.class || c == Double.class) {
                return builder().type(JsonType.NUMBER).format("double").build();
            } else if (Number.class.isAssignableFrom(c)) {
                // Remaining numbers, e.g. BigDecimal, get no format.
                return builder().type(JsonType.NUMBER).build();
            } else if (c.isEnum()) {
                Object[] constants = c.getEnumConstants();
                // Constants go through toJson, so a SerializedName replaces the constant's name in
                // the enum list.
                return builder().type(JsonType.STRING).enumeration(constants).build();
            } else if (c == ImmutableBytes.class) {
                return builder().type(JsonType.STRING).contentEncoding("base64").build();
            } else if (SecretConfig.class.isAssignableFrom(c)) {
                // As a nested value type the secret is never nullable; for fields, fieldSchema
                // decides nullability itself.
                return SecretConfig.getJsonSchema(false);
            } else if (c == JsonObject.class) {
                // JsonObject and JsonArray are matched before the JsonElement branch, which would
                // make them any value.
                return builder().type(JsonType.OBJECT).build();
            } else if (c == JsonArray.class) {
                return builder().type(JsonType.ARRAY).build();
            } else if (JsonElement.class.isAssignableFrom(c) || c == Object.class) {
                // any JSON value
                return new JsonObject();
            } else if (c.isArray()) {
                // A byte[] becomes an array of int32 here; only ImmutableBytes gets base64 content
                // encoding.
                return arraySchema(schema(c.getComponentType()));
            } else if (Iterable.class.isAssignableFrom(c)) {
                return arraySchema(new JsonObject());
            } else if (Map.class.isAssignableFrom(c)) {
                return builder().type(JsonType.OBJECT).build();
            } else if (c == Optional.class) {
                return new JsonObject();
            }
            // The reference wins over the class's own fields, and it is checked before the
            // recursion guard, so an annotated class is never expanded here.
            RefSchema ref = c.getAnnotation(RefSchema.class);
            if (ref != null) {
                return builder().ref(ref.value()).build();
            }
            // A class already on the reading stack is described as a plain object and not expanded
            // again. This is what ends a recursive read: a Node with a List<Node> field gets items
            // {"type": "object"}. Classes whose fields do not describe them get the same plain
            // object.
            if (!isBean(c) || reading.contains(c)) {
                return builder().type(JsonType.OBJECT).build();
            }
            return objectSchema(c);
        }

        /**
         * Whether the fields of a class describe it: not for primitives, interfaces, abstract
         * classes or the classes of the Java and Kotlin runtimes.
         */
        private static boolean isBean(Class<?> c) {
            // Records count, as they are neither abstract nor interfaces. The name test keeps
            // runtime classes such as Thread from being expanded field by field.
            if (c.isPrimitive() || c.isArray() || c.isInterface() || c.isEnum()
                || Modifier.isAbstract(c.getModifiers())) {
                return false;
            }
            String name = c.getName();
            return !(name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("jdk.")
                || name.startsWith("sun.") || name.startsWith("kotlin."));
        }

        private JsonObject objectSchema(Class<?> c) {
            // The class stays on the stack while its fields are read, so a field of the same
            // class, at any depth, stops there. The pop in finally keeps the stack matching the
            // classes being read even when a field throws.
            reading.push(c);
            try {
                Builder builder = builder().type(JsonType.OBJECT);
                for (Field field : fields(c)) {
                    builder.putProperty(propertyName(field), fieldSchema(field, field.getGenericType()));
                    if (isRequired(field)) {
                        builder.required();
                    }
                }
                return builder.build();
            } finally {
                reading.pop();
            }
        }

        /**
         * The fields Gson writes, those of superclasses first.
         */
        private static List<Field> fields(Class<?> c) {
            List<Class<?>> hierarchy = new ArrayList<>();
            // Walks up to, but not including, Object and Record, inserting at the front so
            // superclass fields come first.
            for (Class<?> k = c; k != null && k != Object.class && k != Record.class; k = k.getSuperclass()) {
                hierarchy.add(0, k);
            }
            List<Field> fields = new ArrayList<>();
            for (Class<?> k : hierarchy) {
                for (Field field : k.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                        || field.getName().contains("$") || field.isAnnotationPresent(Hidden.class)) {
                        continue;
                    }
                    fields.add(field);
                }
            }
            return fields;
        }

        private static String propertyName(Field field) {
            SerializedName serializedName = field.getAnnotation(SerializedName.class);
            return serializedName != null ? serializedName.value() : field.getName();
        }

        /**
         * The schema of a field's value, with what the field's annotations add to it.
         */
        JsonObject fieldSchema(Field field, Type valueType) {
            SerializedType serializedType = field.getAnnotation(SerializedType.class);
            if (serializedType != null) {
                // SerializedType replaces the declared type entirely, generic arguments included.
                valueType = serializedType.value();
            }

            JsonObject schema;
            ListType listType = field.getAnnotation(ListType.class);
            Class<?> raw = rawClass(valueType);
            // Checked before ListType, so a secret field always gets the secret schema. It is
            // nullable as IsNullable says, otherwise exactly when the field is not required.
            if (SecretConfig.class.isAssignableFrom(raw)) {
                IsNullable nullable = field.getAnnotation(IsNullable.class);
                schema = SecretConfig.getJsonSchema(nullable != null ? nullable.value() : !isRequired(field));
            } else if (listType != null) {
                // ListType gives the element class, and the schema is an array of it whatever the
                // field's own type.
                schema = arraySchema(schema(listType.value()));
            } else {
                schema = schema(valueType);
            }

            Title title = field.getAnnotation(Title.class);
            TitleKey titleKey = field.getAnnotation(TitleKey.class);
            // A literal title wins over a bundle key when both are present; description, default
            // and category follow the same rule.
            if (title != null) {
                schema.addProperty("title", title.value());
            } else if (titleKey != null) {
                schema.addProperty("title", BundleUtil.i18n(titleKey.value()));
            }

            Description description = field.getAnnotation(Description.class);
            DescriptionKey descriptionKey = field.getAnnotation(DescriptionKey.class);
            if (description != null) {
                // Literal descriptions are stripped of surrounding whitespace; localized ones are
                // not.
                schema.addProperty("description", description.value().strip());
            } else if (descriptionKey != null) {
                schema.addProperty("description", BundleUtil.i18n(descriptionKey.value()));
            }

            DefaultValue defaultValue = field.getAnnotation(DefaultValue.class);
            DefaultValueKey defaultValueKey = field.getAnnotation(DefaultValueKey.class);
            if (defaultValue != null) {
                // The literal is read against the type already in the schema, so this must come
                // after the type is set. For example, "5" on an int field becomes 5, and "abc"
                // stays the string "abc".
                schema.add("default", literal(defaultValue.value(), schema));
            } else if (defaultValueKey != null) {
                schema.add("default", literal(BundleUtil.i18n(defaultValueKey.value()), schema));
            }

            ExampleValue example = field.getAnnotation(ExampleValue.class);
            if (example != null) {
                schema.add("example", literal(example.value(), schema));
            }

            Minimum minimum = field.getAnnotation(Minimum.class);
            if (minimum != null) {
                // The exclusive bounds are written as numbers, draft-07 style, under their own
                // keywords.
                schema.add(minimum.exclusive() ? "exclusiveMinimum" : "minimum", number(minimum.value()));
            }
            Maximum maximum = field.getAnnotation(Maximum.class);
            if (maximum != null) {
                schema.add(maximum.exclusive() ? "exclusiveMaximum" : "maximum", number(maximum.value()));
            }
            MinLength minLength = field.getAnnotation(MinLength.class);
            if (minLength != null) {
                schema.addProperty("minLength", minLength.value());
            }
            MaxLength maxLength = field.getAnnotation(MaxLength.class);
            if (maxLength != null) {
                schema.addProperty("maxLength", maxLength.value());
            }
            Pattern pattern = field.getAnnotation(Pattern.class);
            if (pattern != null) {
                schema.addProperty("pattern", pattern.value());
            }

            Enumeration enumeration = field.getAnnotation(Enumeration.class);
            if (enumeration != null) {
                JsonArray values = new JsonArray();
                // A new provider is made for each annotated field.
                for (Object value : provider(enumeration.provider()).values()) {
                    values.add(toJson(value));
                }
                // Replaces any enum the type gave, e.g. the constants of an enum class.
                schema.add("enum", values);
            }

            if (field.isAnnotationPresent(NonSecret.class)) {
                schema.addProperty(NON_SECRET, true);
            }

            JsonObject formSettings = formSettings(field);
            if (!formSettings.isEmpty()) {
                // Left out when no form annotation is present.
                schema.add(FORM_SETTINGS, formSettings);
            }
            return schema;
        }

        private static JsonObject formSettings(Field field) {
            JsonObject settings = new JsonObject();
            FormField formField = field.getAnnotation(FormField.class);
            if (formField != null) {
                settings.addProperty(FormSetting.fieldType.name(), formField.value().name());
            }
            FormCategory category = field.getAnnotation(FormCategory.class);
            FormCategoryKey categoryKey = field.getAnnotation(FormCategoryKey.class);
            if (category != null) {
                settings.addProperty(FormSetting.category.name(), category.value());
            } else if (categoryKey != null) {
                settings.addProperty(FormSetting.category.name(), BundleUtil.i18n(categoryKey.value()));
            }
            FormChoices choices = field.getAnnotation(FormChoices.class);
            if (choices != null) {
                // Ids and labels pair by index, so a length mismatch is rejected, and the whole
                // schema read fails.
                if (choices.ids().length != choices.labels().length) {
                    throw new IllegalArgumentException(
                        "@FormChoices of field '%s' has %d ids but %d labels".formatted(
                            field.getName(), choices.ids().length, choices.labels().length));
                }
                JsonArray array = new JsonArray();
                for (int i = 0; i < choices.ids().length; i++) {
                    JsonObject choice = new JsonObject();
                    choice.addProperty("id", choices.ids()[i]);
                    choice.addProperty("label", choices.labels()[i]);
                    array.add(choice);
                }
                settings.add(FormSetting.choices.name(), array);
            }
            FormReferenceType referenceType = field.getAnnotation(FormReferenceType.class);
            if (referenceType != null) {
                settings.addProperty(FormSetting.referenceType.name(), referenceType.value());
            }
            Label label = field.getAnnotation(Label.class);
            if (label != null) {
                settings.addProperty(FormSetting.label.name(), label.value());
            }
            IsNullable nullable = field.getAnnotation(IsNullable.class);
            if (nullable != null) {
                settings.addProperty(FormSetting.isNullable.name(), nullable.value());
            }
            FormId id = field.getAnnotation(FormId.class);
            if (id != null) {
                settings.addProperty(FormSetting.id.name(), id.value());
            }
            return settings;
        }

        private static Enumeration.Provider provider(Class<? extends Enumeration.Provider> type) {
            try {
                Constructor<? extends Enumeration.Provider> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                // setAccessible allows a private no-argument constructor. A provider without one
                // fails with IllegalArgumentException carrying the cause.
                return constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot create enumeration provider " + type.getName(), e);
            }
        }

        private static JsonObject arraySchema(JsonObject items) {
            // The items schema is attached without copying, so callers pass a freshly built
            // object.
            JsonObject schema = builder().type(JsonType.ARRAY).build();
            schema.add("items", items);
            return schema;
        }
    }
}
