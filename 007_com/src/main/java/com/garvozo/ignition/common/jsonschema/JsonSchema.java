package com.garvozo.ignition.common.jsonschema;

import com.google.common.collect.Lists;
import com.garvozo.ignition.common.JsonPath;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Schema node whose top-level keys are each turned into a validator, keyed by the validator's
 * schema path so that lookups match on path plus keyword.
 */
public class JsonSchema extends BaseJsonValidator {

    private static final Logger logger = LoggerFactory.getLogger(JsonSchema.class);
    private static final Pattern intPattern = Pattern.compile("^[0-9]+$");

    /**
     * Keys have the form "<schemaPath>/<keyword>", e.g. "#/properties" or "#/$ref"; the map keeps
     * declaration order, so validation runs in the order keywords appear.
     */
    protected Map<String, JsonValidator> validators;

    private String title;
    private String description;
    private String format;
    private JsonElement defaultValue;

    private List<JsonElement> examples = Collections.emptyList();
    private JsonElement exampleValue;
    private boolean deprecated = false;

    public static final String IGNITION_SCHEMA_URN = "urn:ignition-schema:";

    // Allow for any number of "/" separated string path components (URL safe characters) inside the "urn:ignition-schema:" urn namespace
    public static final Pattern IGNITION_SCHEMA_PATTERN = Pattern.compile("(" + IGNITION_SCHEMA_URN + ")([a-zA-Z0-9_-]+/)*([a-zA-Z0-9_.-]+)+");


    /**
     * Creates {@link JsonSchema} based on given input stream.
     */
    public static JsonSchema parse(InputStream stream) {
        // The stream is read as UTF-8 and parsed at path "#" with no parent and the reference
        // cache on.
        return new JsonSchemaBuilder()
                .withNode(new JsonParser().parse(new InputStreamReader(stream, StandardCharsets.UTF_8)))
                .build();
    }

    /**
     * Create a schema item for a given json node
     */
    public JsonSchema(JsonElement schemaNode) {
        this("#", schemaNode, null);
    }

    /**
     * Creates a {@link JsonSchema} given a schema path, node and parent.
     */
    JsonSchema(String schemaPath, JsonElement schemaNode, JsonSchema parent) {
        super(schemaPath, schemaNode, parent, null);
        init(schemaNode);
    }

    /**
     * Creates a {@link JsonSchema} given a schema path, node and parent and sub schema.
     */
    JsonSchema(String schemaPath, JsonElement schemaNode, JsonSchema parent, JsonSchema subSchema) {
        super(schemaPath, schemaNode, parent, null, subSchema);
        init(schemaNode);
    }

    JsonSchema(String schemaPath, JsonElement schemaNode, JsonSchema parent, JsonSchema subSchema, boolean useRefCache) {
        super(schemaPath, schemaNode, parent, null, subSchema, useRefCache);
        init(schemaNode);
    }

    JsonSchema(String schemaPath, JsonElement schemaNode, JsonSchema parent, boolean useRefCache) {
        super(schemaPath, schemaNode, parent, null, useRefCache);
        init(schemaNode);
    }

    /**
     * Every constructor ends here, so the node must be a JSON object; arrays, primitives and null
     * are rejected with a JsonSchemaException.
     */
    private void init(JsonElement schemaNode) throws JsonSchemaException {
        validators = new LinkedHashMap<>();
        if (schemaNode.isJsonObject()) {
            read(schemaNode.getAsJsonObject());
        } else {
            throw new JsonSchemaException("Cannot read schema, value is not an object: \"" + schemaNode + "\"");
        }
    }

    /**
     * Create a schema item for a given json node
     */
    public JsonSchema(JsonElement schemaNode, JsonSchema subSchema) {
        this("#", schemaNode, null, subSchema);
    }

    /**
     * Finds the schema object specified by the given path. Finds nested values in objects (via matching property names)
     * and arrays (via matching array index)
     * Note that the values from the path can be string or num, doesn't really matter; both mean the same thing anyhow:
     * <code>["someProperty"]["0"]</code> finds the same as <code>["someProperty"][0]</code>
     *
     * <br>---<br>
     * When no properties are declared, this method also searches the possible schemas of a {@link MetaValidator},
     * so it can pick up properties of union/superset combined schemas which {@link #getSchemasForProperties()}
     * skips over.
     *
     * @param path json path to be checked
     * @return the sub schema found for given {@link JsonPath path}
     */
    public Optional<JsonSchema> findSchemaForPath(JsonPath path) {
        return findSchemaForPath(path.getAsLinkedList());
    }

    /**
     * Consumes the path front to back, one key per level. String keys descend through properties
     * and number keys through items; an empty path resolves to this schema.
     */
    private Optional<JsonSchema> findSchemaForPath(Deque<JsonPath> path) {
        if (path.isEmpty()) {
            return Optional.of(this);
        }

        JsonPath element = path.pop();
        Object key = element.getKey();
        if (key instanceof String) {
            PropertiesValidator props = (PropertiesValidator) findValidator(ValidatorTypeCode.PROPERTIES);
            if (props != null) {
                return props.findSchemaForProperty((String) key).flatMap(schema -> schema.findSchemaForPath(path));
            } else {
                // Without declared properties, only the first MetaValidator is searched, and only
                // the first possible schema that declares the key is followed, even if that branch
                // then fails deeper down.
                return this.getEffectiveSchema().validators.values().stream()
                        .filter(v -> v instanceof MetaValidator)
                        .map(v -> (MetaValidator) v)
                        .findFirst()
                        .flatMap(metaValidator -> {
                            for (JsonSchema possible : metaValidator.getPossibleSchemas()) {
                                PropertiesValidator possibleProps = (PropertiesValidator) possible.findValidator(ValidatorTypeCode.PROPERTIES);
                                if (possibleProps != null) {
                                    Optional<JsonSchema> possibleMatch = possibleProps.findSchemaForProperty((String) key);
                                    if (possibleMatch.isPresent()) {
                                        return possibleMatch.get().findSchemaForPath(path);
                                    }
                                }
                            }
                            return Optional.empty();
                        });
            }
        } else if (key instanceof Number) {
            // Fractional numeric keys are truncated by intValue, so 1.7 looks up index 1.
            int index = ((Number) key).intValue();
            ItemsValidator items = (ItemsValidator) findValidator(ValidatorTypeCode.ITEMS);
            if (items != null) {
                return items.findSchemaForIndex(index).flatMap(schema -> schema.findSchemaForPath(path));
            }
        }

        // Also reached for a numeric key with no items validator, or a key that is neither a
        // string nor a number.
        return Optional.empty();
    }


    /**
     * Finds the schema node that the given ref url describes.
     * Url can be <code>#/path/separated/by/slashes/descending/in/schema</code>
     * or <code>urn:ignition-schema:org/ignition/tags/model/EndpointConfig</code>
     *
     * @param ref ref representing path to ref of desired sub-schema
     * @return the schema node referenced by the ref
     */
    public JsonElement getRefSchemaNode(String ref) {
        // Fragment refs always resolve against the root schema, not against this node.
        JsonSchema schema = this.findAncestor();
        JsonElement node = schema.getSchemaNode();
        if (ref.startsWith(IGNITION_SCHEMA_URN)) {
            JsonSchema subSchema = resolveIgnitionUrn(ref);
            if (subSchema != null) {
                node = subSchema.getSchemaNode();
            }
        } else if (ref.startsWith("#/")) {
            // Each "/" segment is URL-decoded, so "#/definitions/a%20b" looks up key "a b". Only
            // keys made up entirely of digits are treated as array indexes.
            List<String> keys = Arrays.stream(ref.substring(2).split("/"))
                    .map(k -> URLDecoder.decode(k, StandardCharsets.UTF_8))
                    .collect(Collectors.toList());

            for (String key : keys) {
                Matcher matcher = intPattern.matcher(key);
                if (matcher.matches()) {
                    // A digit-only key on a node that is not an array throws from getAsJsonArray
                    // rather than returning null.
                    node = node.getAsJsonArray().get(Integer.parseInt(key));
                } else {
                    node = node.getAsJsonObject().get(key);
                }

                // If we didn't find it here, try in the sub schema (as if it were a sub-schema after the "#" anchor)
                if (node == null && schema.hasSubSchema()) {
                    // The whole ref is retried from the start in the sub schema, not just the
                    // remaining segments. Its result replaces the node and the walk then goes on
                    // with the next segment.
                    node = schema.getSubSchema().getRefSchemaNode(ref);
                }

                if (node == null) {
                    break;
                }
            }
        }
        // If the ref has no recognised prefix or cannot be resolved, the root schema node is
        // returned unchanged, not null.
        return node;
    }

    @Nullable
    JsonSchema resolveIgnitionUrn(String urn) {
        JsonSchema resolvedSchema = null;
        if (IGNITION_SCHEMA_PATTERN.matcher(urn).matches()) {

            if (useRefCache()) {
                JsonSchema schema = JsonSchemaFactory.getFromCache(urn);
                if (schema != null) {
                    resolvedSchema = schema;
                }
            }

            if (resolvedSchema == null) {
                // The text after the urn prefix is used as a context-classloader resource path,
                // e.g. "urn:ignition-schema:a/b.json" loads "a/b.json".
                String resourcePath = urn.substring(IGNITION_SCHEMA_URN.length());
                URL schemaUrl = Thread.currentThread().getContextClassLoader().getResource(resourcePath);
                if (schemaUrl != null) {
                    try (Reader reader = new InputStreamReader(schemaUrl.openStream(), StandardCharsets.UTF_8)) {
                        // The loaded schema is cached even when useRefCache is off; the flag only
                        // controls whether the cache is read first.
                        resolvedSchema = new JsonSchema(new JsonParser().parse(reader));
                        JsonSchemaFactory.addToCache(urn, resolvedSchema);
                    } catch (IOException e) {
                        logger.warn("JsonSchema failed to resolve schema element at '{}'.", schemaUrl, e);
                    }
                }
            }
        } else {
            logger.warn("Requested schema urn '{}' invalid!  Must match pattern '{}'", urn, IGNITION_SCHEMA_PATTERN);
        }
        return resolvedSchema;
    }

    /**
     * Find ancestor schema with matching path.  The root schema/self will be checked for matches before stopping.
     */
    public Optional<JsonSchema> findAncestorMatchingPath(String matchingPath) {
        JsonSchema schema = this;
        // Parent chains that point at themselves or end in null stop the walk, so a loop of length
        // one cannot spin forever.
        while (!matchingPath.equals(schema.getSchemaPath())) {
            JsonSchema parent = schema.getParentSchema();
            if (parent == null || parent == schema) {
                return Optional.empty();
            }
            schema = parent;
        }
        return Optional.of(schema);
    }

    /**
     * Get the root schema node. If {@link #isRootSchema()}, will check self before stopping.
     *
     * @return the ancestor schema node
     */
    public JsonSchema findAncestor() {
        JsonSchema schema = this;
        while (!schema.isRootSchema()) {
            JsonSchema parent = schema.getParentSchema();
            if (parent == schema || parent == null) {
                break;
            }
            schema = parent;
        }
        return schema;
    }

    /**
     * @return whether this node is the root json schema node.
     */
    private boolean isRootSchema() {
        JsonElement node = getSchemaNode();
        // A node counts as a root only if it declares "$schema"; otherwise findAncestor goes on to
        // the topmost reachable parent.
        return node != null && node.isJsonObject() && node.getAsJsonObject().has("$schema");
    }

    /**
     * Loads the json schema from the given node into the "reference" combined json schema.
     *
     * @param schemaNode the schema node to be read into "reference" schema
     */
    private void read(JsonObject schemaNode) {
        // Annotation keywords are stored and skipped. "format" is stored but falls through, so it
        // can also get a validator.
        for (String name : schemaNode.keySet()) {
            JsonElement element = schemaNode.get(name);

            if ("title".equals(name)) {
                this.title = asText(element);
                continue;
            } else if ("description".equals(name)) {
                this.description = asText(element);
                continue;
            } else if ("default".equals(name)) {
                this.defaultValue = element;
                continue;
            } else if ("examples".equals(name)) {
                this.examples = Lists.newArrayList(element.getAsJsonArray());
                continue;
            } else if ("example".equals(name)) {
                this.exampleValue = element;
                continue;
            } else if ("deprecated".equals(name)) {
                this.deprecated = element.getAsBoolean();
                continue;
            } else if ("format".equals(name)) {
                this.format = asText(element);
            }

            // "$ref" becomes "ref" for the class lookup, while the map key keeps the "$", matching
            // validatorKey("$ref").
            final String shortClassName = StringUtils.removeStart(name, "$");

            try {
                // check the type first; will throw IAE if unsupported name found on schema
                ValidatorTypeCode.fromValue(shortClassName);

                // Reflection relies on a naming rule: keyword "minItems" loads MinItemsValidator,
                // which needs a (String, JsonElement, JsonSchema) constructor.
                final String className = String.format("com.garvozo.ignition.common.jsonschema.%sValidator", StringUtils.capitalize(shortClassName));
                String schemaPath = getSchemaPath() + "/" + name;
                Class<JsonValidator> clazz = (Class<JsonValidator>) Class.forName(className);
                Constructor<JsonValidator> c = clazz.getConstructor(String.class, JsonElement.class, JsonSchema.class);
                validators.put(schemaPath, c.newInstance(schemaPath, element, this));

            } catch (IllegalArgumentException ignored) {
                logger.trace("Unsupported schema node: {}", name);
            } catch (InvocationTargetException e) {
                // Schema errors raised inside a validator constructor are rethrown, so a malformed
                // child fails the whole parse. Any other failure only skips that keyword.
                if (e.getTargetException() instanceof JsonSchemaException) {
                    throw (JsonSchemaException) e.getTargetException();
                } else {
                    logger.info("Could not load validator {}", name, e);
                }
            } catch (Exception e) {
                logger.info("Could not load validator {}", name, e);
            }
        }
    }

    /**
     * Checks reference schema and the sub schemas against the given json node and returns a set of all
     * {@link ValidationMessage validation messages}. Messages include all errors and warnings.
     */
    @Override
    public Set<ValidationMessage> validate(JsonElement jsonElement, JsonElement rootNode, String at) {
        // Messages from every validator are collected with no short-circuit; duplicate messages
        // merge in the set.
        Set<ValidationMessage> errors = new HashSet<>();
        for (JsonValidator v : validators.values()) {
            errors.addAll(v.validate(jsonElement, rootNode, at));
        }

        return errors;
    }

    @Nullable
    public String getTitle() {
        return getEffectiveSchema().title;
    }

    @Nullable
    public String getDescription() {
        return getEffectiveSchema().description;
    }

    /**
     * Starting point for a default JsonElement generated from a given JsonSchema.
     *
     * @return default value, one derived from the schema, or null if none is possible
     */
    @Nullable
    public JsonElement getDefaultValue() {
        return getDefaultValue(false);
    }

    /**
     * Starting point for a default JsonElement generated from a given JsonSchema.
     *
     * @param includeExamples whether this schema's examples should take precedence over defaults
     * @return default value, one derived from the schema, or null if none is possible
     */
    @Nullable
    public JsonElement getDefaultValue(boolean includeExamples) {
        // Precedence is example (only when asked for), then the explicit default, then a value
        // derived from properties or items, then the $ref target's default.
        if (includeExamples && exampleValue != null) {
            return exampleValue;
        }

        if (defaultValue != null) {
            return defaultValue;
        }

        TypeValidator type = getTypeValidator();
        // Reads this schema's own validators, not the $ref target's, so a pure $ref schema falls
        // through to the last branch.
        if (type != null && type.getAcceptedTypes().contains(JsonType.OBJECT) && validators.containsKey(validatorKey("properties"))) {
            PropertiesValidator properties = ((PropertiesValidator) validators.get(validatorKey("properties")));
            return properties.deriveDefaultObject(includeExamples);
        } else if (type != null && type.getAcceptedTypes().contains(JsonType.ARRAY) && validators.containsKey(validatorKey("items"))) {
            ItemsValidator items = (ItemsValidator) validators.get(validatorKey("items"));
            return items.deriveDefaultArray(includeExamples);
        } else {
            // if no type or it's not an object, get the defaultValue from the ref schema
            return getRefSchema().map((schema) -> schema.getDefaultValue(includeExamples)).orElse(null);
        }
    }

    /**
     * Gets a default for use when a child of a parent is added. This
     * only has meaning if the parent json node is an array.
     *
     * @param type type of child; only {@link JsonType#ARRAY} is handled
     * @return default value for child; empty if no items validator found
     */
    public Optional<JsonElement> getChildDefaultValue(JsonType type) {
        Optional<JsonElement> optional = Optional.empty();

        if (type == JsonType.ARRAY) {
            ItemsValidator itemsValidator = (ItemsValidator) this.findValidator(ValidatorTypeCode.ITEMS);
            if (itemsValidator != null && itemsValidator.getDefaultItem().isPresent()) {
                optional = itemsValidator.getDefaultItem();
            }
        }
        return optional;
    }

    /**
     * @return List of examples, which may be primitives or complex objects.
     */
    @Nonnull
    public List<JsonElement> getExamples() {
        return getEffectiveSchema().examples;
    }

    /**
     * Unlike the other accessors, this reads this node's flag and does not follow $ref.
     */
    public boolean isDeprecated() {
        return deprecated;
    }

    @Nonnull
    public Optional<JsonElement> getExampleValue() {
        JsonElement exampleVal = getEffectiveSchema().exampleValue;
        if (exampleVal != null) {
            return Optional.of(exampleVal);
        }
        return Optional.empty();
    }

    /**
     * Returns the format of the schema; techncially should be able to have a format validator
     * and just check strings against it, but that's not objectively how json schema works...
     *
     * @return format
     */
    @Nullable
    public String getFormat() {
        return getEffectiveSchema().format;
    }

    /**
     * returns the json element under the {@link ValidatorTypeCode#EXTENSION extension} property for the key provided.
     * Only works if an {@link ExtensionValidator extensionValidator} is found.
     *
     * @param key property name under extensions
     * @return element if found, otherwise empty
     */
    @Nonnull
    public Optional<JsonElement> getExtension(String key) {
        ExtensionValidator validator = (ExtensionValidator) findValidator(ValidatorTypeCode.EXTENSION);

        if (validator != null) {
            return validator.getExtension(key);
        }

        return Optional.empty();
    }

    @Nullable
    public TypeValidator getTypeValidator() {
        return (TypeValidator) findValidator(ValidatorTypeCode.TYPE);
    }

    @Nullable
    public ItemsValidator getItemsValidator() {
        return (ItemsValidator) findValidator(ValidatorTypeCode.ITEMS);
    }

    /**
     * If the schema is of a single type it returns a boolean as to whether the schema type is of a given {@link JsonType}.
     * Go to the {@link #acceptsType(JsonType)} version of this method if you don't care if the type validator includes
     * multiple types (not null is required).
     *
     * @param type type to check
     * @return whether this schema is of input type
     */
    public boolean isType(JsonType type) {
        TypeValidator validator = getTypeValidator();
        // must have a validator to be of a given type
        return validator != null
                // must have only one accepted type
                && (validator.getAcceptedTypes().size() == 1)
                // and that accepted type must be the given type to check
                && validator.getAcceptedTypes().contains(type);
    }

    /**
     * Returns a boolean as to whether this schema accepts the given json type.
     *
     * @param type type to check
     * @return whether this schema will accept the json type
     */
    public boolean acceptsType(JsonType type) {
        TypeValidator validator = getTypeValidator();
        return validator != null && validator.getAcceptedTypes().contains(type);
    }

    public Map<String, JsonElement> getEnumChoices() {
        EnumValidator validator = (EnumValidator) findValidator(ValidatorTypeCode.ENUM);
        if (validator != null) {
            return validator.getEnumValues();
        }
        return Collections.emptyMap();
    }

    public Map<String, JsonElement> getSuggestions() {
        SuggestionsValidator validator = (SuggestionsValidator) findValidator(ValidatorTypeCode.SUGGESTIONS);
        if (validator != null) {
            return validator.getSuggestionsValues();
        }
        return Collections.emptyMap();
    }

    @Nullable
    public String getDynamicSuggestionPath() {
        DynamicSuggestionsValidator validator = (DynamicSuggestionsValidator) findValidator(ValidatorTypeCode.DYNAMIC_SUGGESTIONS);
        if (validator != null) {
            return validator.getPath();
        }
        return null;
    }

    public Optional<Pair<String, List<JsonElement>>> getVisibleWhenCondition() {
        VisibleWhenValidator validator = (VisibleWhenValidator) findValidator(ValidatorTypeCode.VISIBLE_WHEN);
        if (validator != null) {
            return Optional.of(Pair.of(validator.getDrivingProperty(), validator.getEqualsValues()));
        }
        return Optional.empty();
    }

    /**
     * @return all the property names declared in this schema object
     */
    public List<String> getDeclaredProperties() {
        PropertiesValidator properties = (PropertiesValidator) findValidator(ValidatorTypeCode.PROPERTIES);
        if (properties != null) {
            return properties.getPropertyNames();
        }
        return Collections.emptyList();
    }

    /**
     * Get schemas for all the different object properties declared in this schema object
     *
     * @return the schemas keyed by the property names declared in this schema object
     */
    public Map<String, JsonSchema> getSchemasForProperties() {
        PropertiesValidator properties = (PropertiesValidator) findValidator(ValidatorTypeCode.PROPERTIES);
        HashMap<String, JsonSchema> map = new HashMap<>();
        if (properties != null) {
            for (String propertyName : properties.getPropertyNames()) {
                properties.findSchemaForProperty(propertyName).ifPresent((jsonSchema) -> map.put(propertyName, jsonSchema));
            }
        }
        return map;
    }

    /**
     * Get the schemas for the items in an array
     *
     * @return the schemas for the items in the array, or an empty list if there is no items validator
     */
    public List<JsonSchema> getSchemasForItems() {
        ItemsValidator itemValidator = (ItemsValidator) findValidator(ValidatorTypeCode.ITEMS);
        if (itemValidator != null) {
            return itemValidator.getSchemas();
        }
        return Collections.emptyList();
    }

    public boolean hasChildren() {
        return findValidator(ValidatorTypeCode.ITEMS) != null || findValidator(ValidatorTypeCode.PROPERTIES) != null;
    }

    /**
     * Once a $ref has loaded, the target's validators and annotations stand in for this node's.
     */
    private JsonSchema getEffectiveSchema() {
        return getRefSchema().orElse(this);
    }

    private Optional<JsonSchema> getRefSchema() {
        // Looked up by this node's own path, since the $ref validator always lives on the
        // referring schema.
        RefValidator refValidator = (RefValidator) validators.get(validatorKey("$ref"));
        if (refValidator != null) {
            return Optional.ofNullable(refValidator.schema);
        }
        return Optional.empty();
    }

    @Nullable
    private JsonValidator findValidator(ValidatorTypeCode anEnum) {
        // The key uses the effective schema's path, because the target's validators are keyed
        // under its own path.
        JsonSchema schema = getEffectiveSchema();
        return getEffectiveSchema().validators.get(schema.validatorKey(anEnum.getValue()));
    }

    private String validatorKey(String validatorType) {
        return String.format("%s/%s", getSchemaPath(), validatorType);
    }

    @Override
    public String toString() {
        return '"' + getSchemaPath() + '"' + " : " + getSchemaNode().toString();
    }
} // End JsonSchema
