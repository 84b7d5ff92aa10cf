/*
 * Defines a settable property made of a name, a value type and a default, whose equality and hash
 * use only the name, ignoring case. A nested Gson adapter writes it and its descriptive and
 * configuration subclasses as one JSON object. Reading it back builds the most specific subclass
 * that the JSON members or the requested type call for. The type class is resolved before anything
 * else, because the default value and the option values are decoded as that class.
 */
package com.garvozo.ignition.common.config;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.i18n.LocalizedString;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.apache.commons.lang3.ClassUtils;
import org.jspecify.annotations.Nullable;

/**
 * The basic, mutable implementation of {@link Property}: a name, a value type and an optional
 * default value.
 * <p>
 * Like the other property implementations, equality looks only at the name and ignores its
 * case, so any {@link Property} with the same name is equal to this one.
 */
public class BasicProperty<T> implements Property<T> {
    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * This may be a subclass of T. When it is null, the adapter writes and reads it as Object.
     */
    private Class<? extends T> type;
    private T defaultValue;

    /**
     * All fields stay null here. Such an instance equals only itself and hashes to zero.
     */
    public BasicProperty() {
    }

    /**
     * Copies the name, type and default value of another property.
     */
    public BasicProperty(Property<T> copy) {
        // Values come through the Property getters, so any implementation can be copied, but only
        // the name, type and default carry over.
        this(copy.getName(), copy.getType(), copy.getDefaultValue());
    }

    public BasicProperty(String name, Class<? extends T> type) {
        this(name, type, null);
    }

    public BasicProperty(String name, Class<? extends T> type, T defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    /**
     * Creates a property of the given name that takes values of any type, for use where only the
     * name of a property is known.
     */
    @SuppressWarnings("unchecked")
    public static <T> BasicProperty<T> of(String name) {
        // The unchecked cast is needed because Object.class is not a Class of T. The result still
        // equals any property of the same name.
        return new BasicProperty<>(name, (Class<? extends T>) Object.class);
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Class<? extends T> getType() {
        return type;
    }

    public void setType(Class<? extends T> type) {
        this.type = type;
    }

    /**
     * Same as {@link #getType()}, with the type widened to a raw class.
     */
    @SuppressWarnings("rawtypes")
    public Class getClazz() {
        return type;
    }

    @Override
    public @Nullable T getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(T defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Chaining forms of the setters, for building a property in one expression.
     */
    public BasicProperty<T> setName_(String name) {
        setName(name);
        return this;
    }

    public BasicProperty<T> setClazz_(Class<? extends T> clazz) {
        setType(clazz);
        return this;
    }

    public BasicProperty<T> setDefaultValue_(T defaultValue) {
        setDefaultValue(defaultValue);
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // A null name matches nothing but the same instance, not even another property whose name
        // is also null.
        if (!(obj instanceof Property<?> other) || name == null) {
            return false;
        }
        // For example, a property named "Port" equals one named "PORT", whatever their types or
        // defaults.
        return name.equalsIgnoreCase(other.getName());
    }

    @Override
    public int hashCode() {
        // Lower-casing keeps the hash in line with the case-insensitive equals, so "Port" and
        // "PORT" hash alike.
        return name == null ? 0 : name.toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Writes a BasicProperty, or one of its descriptive and configuration subclasses, as a JSON
     * object: name, value type (class name) and default value, plus the localization keys, options,
     * custom editor and value display base key where the property has them. Reading builds an
     * instance of the requested class, falling back to the most specific of BasicProperty,
     * BasicDescriptiveProperty and BasicConfigurationProperty that the JSON describes.
     */
    public static class GsonAdapter implements JsonSerializer<BasicProperty<?>>, JsonDeserializer<BasicProperty<?>> {
        /**
         * These member names are the stored format. Renaming one leaves that member unread in JSON
         * that already exists.
         */
        private static final String NAME = "name";
        private static final String TYPE = "type";
        private static final String DEFAULT_VALUE = "defaultValue";
        private static final String DISPLAY_NAME = "displayNameKey";
        private static final String CATEGORY = "categoryKey";
        private static final String DESCRIPTION = "descriptionKey";
        private static final String OPTIONS = "options";
        private static final String OPTION_VALUE = "value";
        private static final String OPTION_DISPLAY_NAME = "displayName";
        private static final String EDITOR = "editor";
        private static final String EDITOR_CLASS = "className";
        private static final String EDITOR_VERSION = "version";
        private static final String BASE_KEY = "baseKey";

        @Override
        public JsonElement serialize(BasicProperty<?> prop, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject obj = new JsonObject();
            obj.addProperty(NAME, prop.getName());
            // A null type is written as Object, so the reader always finds a class name to load.
            Class<?> type = prop.getType() == null ? Object.class : prop.getType();
            obj.addProperty(TYPE, type.getName());
            if (prop.getDefaultValue() != null) {
                // The default is encoded as the declared type, not its runtime class. A null
                // default is left out.
                obj.add(DEFAULT_VALUE, context.serialize(prop.getDefaultValue(), type));
            }

            // The reader takes a displayNameKey member as the mark of a descriptive property.
            if (prop instanceof BasicDescriptiveProperty<?> descriptive) {
                obj.addProperty(DISPLAY_NAME, descriptive.getDisplayNameKey());
                obj.addProperty(CATEGORY, descriptive.getCategoryKey());
                obj.addProperty(DESCRIPTION, descriptive.getDescriptionKey());
            }

            // Options, editor and base key are written only when present. Their presence is what
            // makes the reader rebuild a configuration property.
            if (prop instanceof ConfigurationProperty<?> config) {
                config.getOptions().ifPresent(options -> {
                    JsonArray array = new JsonArray();
                    for (ConfigurationProperty.Option<?> option : options) {
                        JsonObject optionObj = new JsonObject();
                        if (option.getOptionValue() != null) {
                            // Option values are encoded with the property's type, like the
                            // default. The display name is stored as its localization key, not as
                            // translated text.
                            optionObj.add(OPTION_VALUE, context.serialize(option.getOptionValue(), type));
                        }
                        if (option.getOptionDisplayName() != null) {
                            optionObj.addProperty(OPTION_DISPLAY_NAME, option.getOptionDisplayName().getKey());
                        }
                        array.add(optionObj);
                    }
                    obj.add(OPTIONS, array);
                });
                config.getCustomEditor().ifPresent(editor -> {
                    JsonObject editorObj = new JsonObject();
                    editorObj.addProperty(EDITOR_CLASS, editor.getClassName());
                    editorObj.addProperty(EDITOR_VERSION, editor.getVersion());
                    obj.add(EDITOR, editorObj);
                });
                config.getValueDisplayBaseKey().ifPresent(key -> obj.addProperty(BASE_KEY, key));
            }
            return obj;
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public BasicProperty<?> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
            JsonObject obj = json.getAsJsonObject();
            String name = getString(obj, NAME);
            Class type = Object.class;
            String typeName = getString(obj, TYPE);
            if (typeName != null) {
                try {
                    // The class is loaded through the class loader of BasicProperty. A name it
                    // cannot find fails the whole parse with a JsonParseException.
                    type = ClassUtils.getClass(BasicProperty.class.getClassLoader(), typeName);
                } catch (ClassNotFoundException e) {
                    throw new JsonParseException("Unknown type '" + typeName + "' for property " + name, e);
                }
            }
            // The default is decoded only after the type is resolved, since it is read as that
            // class. A missing or JSON null default gives null.
            Object defaultValue = obj.has(DEFAULT_VALUE) && !obj.get(DEFAULT_VALUE).isJsonNull()
                ? context.deserialize(obj.get(DEFAULT_VALUE), type)
                : null;

            // The requested class can raise the choice: asking for a BasicConfigurationProperty
            // builds one even when the JSON has no options, editor or base key.
            Class<?> requested = rawClass(typeOfT);
            boolean configuration = obj.has(OPTIONS) || obj.has(EDITOR) || obj.has(BASE_KEY)
                || (requested != null && BasicConfigurationProperty.class.isAssignableFrom(requested));
            // Every configuration property also counts as descriptive, which is why configuration
            // is tested first below. For example, JSON with only name, type and displayNameKey,
            // requested as BasicProperty, yields a BasicDescriptiveProperty.
            boolean descriptive = configuration || obj.has(DISPLAY_NAME)
                || (requested != null && BasicDescriptiveProperty.class.isAssignableFrom(requested));

            if (configuration) {
                BasicConfigurationProperty prop = new BasicConfigurationProperty(
                    name,
                    getString(obj, DISPLAY_NAME),
                    getString(obj, CATEGORY),
                    getString(obj, DESCRIPTION),
                    getString(obj, BASE_KEY),
                    type,
                    defaultValue
                );
                // Each option value is decoded with the property's type, and its key becomes a
                // LocalizedString. A missing key gives a null display name.
                if (obj.has(OPTIONS)) {
                    for (JsonElement element : obj.getAsJsonArray(OPTIONS)) {
                        JsonObject optionObj = element.getAsJsonObject();
                        Object value = optionObj.has(OPTION_VALUE) && !optionObj.get(OPTION_VALUE).isJsonNull()
                            ? context.deserialize(optionObj.get(OPTION_VALUE), type)
                            : null;
                        String displayKey = getString(optionObj, OPTION_DISPLAY_NAME);
                        prop.addOption(new ConfigurationProperty.Option<>(
                            value, displayKey == null ? null : new LocalizedString(displayKey)));
                    }
                }
                // An editor member that is not a JSON object is skipped rather than failing the
                // parse.
                if (obj.has(EDITOR) && obj.get(EDITOR).isJsonObject()) {
                    JsonObject editorObj = obj.getAsJsonObject(EDITOR);
                    prop.setCustomEditor(new ConfigurationProperty.CustomEditorDescriptor(
                        getString(editorObj, EDITOR_CLASS), getString(editorObj, EDITOR_VERSION)));
                }
                return prop;
            } else if (descriptive) {
                // Reaching this branch means no options, editor or base key were present, so only
                // the three localization keys, type and default are kept.
                return new BasicDescriptiveProperty(
                    name,
                    getString(obj, DISPLAY_NAME),
                    getString(obj, CATEGORY),
                    getString(obj, DESCRIPTION),
                    type,
                    defaultValue
                );
            } else {
                // This fallback keeps just the name, type and default, and any other members in
                // the JSON are ignored.
                return new BasicProperty(name, type, defaultValue);
            }
        }

        private static @Nullable String getString(JsonObject obj, String key) {
            JsonElement element = obj.get(key);
            // Absent keys and JSON nulls both read as null, which lets optional keys pass straight
            // into the constructors above.
            return element == null || element.isJsonNull() ? null : element.getAsString();
        }

        /**
         * This gives the class for a plain or parameterized type such as BasicProperty of String.
         * For any other kind of type it returns null, and then only the JSON members decide the
         * subclass.
         */
        private static @Nullable Class<?> rawClass(Type type) {
            if (type instanceof Class<?> c) {
                return c;
            } else if (type instanceof ParameterizedType p && p.getRawType() instanceof Class<?> c) {
                return c;
            }
            return null;
        }
    }
}
