package com.garvozo.ignition.common.db.namedquery;

import com.google.common.reflect.TypeToken;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.gui.NamedTheme;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.user.ZoneRoleRequirement;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * <b>NamedQuery</b> is a named, user defined query, possibly with parameters.
 * This class encapsulates the data and metadata of such entity.
 * <p>
 * It can be stored as a resource and provides a {@linkplain GsonSerializer}.
 * No manipulation of SQL text happens in this class.
 */
public class NamedQuery implements Serializable {
    public static final ResourceType RESOURCE_TYPE =
        new ResourceType("ignition", "named-query");

    public static final int LEGACY_RESOURCE_VERSION = 1;
    /**
     * Version 2 stores attributes plus a query.sql data file; fromResource throws for any version
     * other than these two.
     */
    public static final int CURRENT_RESOURCE_VERSION = LEGACY_RESOURCE_VERSION + 1;

    public static final Set<DataType> PARAMETER_TYPES =
        Collections.unmodifiableSet(EnumSet.of(DataType.Int1, DataType.Int2, DataType.Int4, DataType.Int8, DataType.Float4, DataType.Float8,
            DataType.Boolean, DataType.String, DataType.DateTime, DataType.ByteArray));
    /**
     * Name of the parameter carrying the expected query type; isValidParamName does not reserve
     * it.
     */
    public static final String QUERY_TYPE_PARAM = "__EXPECTED_QUERY_TYPE";
    public static final String DATABASE_PARAM_IDENTIFIER = "database";
    public static final String DATABASE_PARAM_OPTION = "{}";

    private Type type;
    private String query;
    private String fallbackValue;
    private boolean fallbackEnabled = false;
    private String description;
    private boolean useMaxReturnSize = false;
    private long maxReturnSize = 100;

    private boolean enabled = true;
    private boolean cachingEnabled = false;
    private int cacheAmount = 1;
    private TimeUnits cacheUnit = TimeUnits.SEC;
    private boolean autoBatchEnabled = false;
    private String syntaxProvider;
    private String database = "";
    /**
     * Defaults to a single empty zone/role requirement rather than an empty list, so a new query
     * starts with one permission entry.
     */
    private List<ZoneRoleRequirement> permissions = Arrays.asList(ZoneRoleRequirement.getEmptyZoneRoleRequirement());
    private List<Parameter> parameters = new ArrayList<>();

    public NamedQuery() {
    }

    /**
     * Shallow copy: the permissions and parameters lists are shared with the source, so mutating
     * one query's lists changes the other.
     */
    public NamedQuery(@NonNull NamedQuery nq) {
        this.type = nq.type;
        this.query = nq.query;
        this.fallbackValue = nq.fallbackValue;
        this.fallbackEnabled = nq.fallbackEnabled;
        this.description = nq.description;
        this.useMaxReturnSize = nq.useMaxReturnSize;
        this.maxReturnSize = nq.maxReturnSize;
        this.enabled = nq.enabled;
        this.cachingEnabled = nq.cachingEnabled;
        this.cacheAmount = nq.cacheAmount;
        this.cacheUnit = nq.cacheUnit;
        this.autoBatchEnabled = nq.autoBatchEnabled;
        this.syntaxProvider = nq.syntaxProvider;
        this.database = nq.database;
        this.permissions = nq.permissions;
        this.parameters = nq.parameters;
    }

    /**
     * Transient and not part of the copy constructor or either serialized form, so a copy or a
     * decoded query always starts writable.
     */
    private transient boolean isReadOnly = false;

    public boolean isReadOnly() {
        return isReadOnly;
    }

    public void setReadOnly(boolean isReadOnly) {
        this.isReadOnly = isReadOnly;
    }


    /**
     * @return One type from {@link Type} indicating the type of this NamedQuery.
     */
    public Type getType() {
        return type;
    }
    /**
     * Set a specific type {@link Type} to this NamedQuery
     */
    public void setType(Type type) {
        this.type = type;
    }

    /**
     * @return The SQL query string.
     */
    public String getQuery() {
        return query;
    }
    /**
     * The SQL query that this NamedQuery represents.
     */
    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * @return The value to use in case the query operation fails.
     */
    public @Nullable String getFallbackValue() {
        return fallbackValue;
    }
    /**
     * Set the fallback value to use in case the query operation fails.
     *
     * @param fallbackValue the value to use in case the NamedQuery throws an error at runtime
     */
    public void setFallbackValue(String fallbackValue) {
        this.fallbackValue = fallbackValue;
    }

    /**
     * Whether this operation has a fallback value in case of failure.
     *
     * @return true if this query has a fallback value the NamedQuery, otherwise false.
     */
    public boolean isFallbackEnabled() {
        return fallbackEnabled;
    }
    /**
     * Set if this NamedQuery can or cannot have fallback values.
     *
     * @param fallbackEnabled whether to enable or disable the ability of this NamedQuery to have fallback values.
     */
    public void setFallbackEnabled(boolean fallbackEnabled) {
        this.fallbackEnabled = fallbackEnabled;
    }

    /**
     * @return The name of the database instance to execute this query against.
     */
    public String getDatabase() {
        return database;
    }
    /**
     * Sets the specific database instance to run the query against.
     */
    public void setDatabase(String database) {
        this.database = database;
    }

    /**
     * A FULL description of what this query does.
     *
     * @return a description of the query this NamedQuery operation represents.
     */
    public @Nullable String getDescription() {
        return description;
    }
    /**
     * Set a FULL textual description of what this NamedQuery represents.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * If this NamedQuery is usable or not.
     */
    public boolean isEnabled() {
        return enabled;
    }
    /**
     * Enable or disable this NamedQuery.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return If the results of the query should be cached.
     */
    public boolean isCachingEnabled() {
        return cachingEnabled;
    }
    /**
     * If the Resulset should be cached once this NamedQuery executes its SQL request.
     */
    public void setCachingEnabled(boolean cachingEnabled) {
        this.cachingEnabled = cachingEnabled;
    }

    /**
     * If Caching for this NamedQuery is enabled, returns the amount of time until
     * cache is invalid.
     */
    public int getCacheAmount() {
        return cacheAmount;
    }
    /**
     * Set the amount of time until an invalidating caching occurs.
     *
     * @param cacheAmount of time
     */
    public void setCacheAmount(int cacheAmount) {
        this.cacheAmount = cacheAmount;
    }

    /**
     * If caching for this NamedQuery is enabled, this is the time units applied to
     * {@link #getCacheAmount()} that determines the time until a caching invalidation
     * occurs.
     */
    public TimeUnits getCacheUnit() {
        return cacheUnit;
    }
    /**
     * Set the time units of measure for the {@link #getCacheAmount()} amount.
     *
     * @param cacheUnit time unit.
     */
    public void setCacheUnit(TimeUnits cacheUnit) {
        // Null is rejected here because getCacheInMillis and toResource dereference the unit.
        this.cacheUnit = Objects.requireNonNull(cacheUnit);
    }



    /**
     * @return Calculated cache time in millisecond resolution.
     */
    public long getCacheInMillis() {
        // Product of the unit's multiplier and the amount; for example 5 with a 1000 ms multiplier
        // gives 5000. The amount is widened only if the multiplier is a long, so very large
        // amounts may overflow.
        return cacheUnit.getMilliMultiplier() * cacheAmount;
    }

    /**
     * If this NamedQuery handles auto-batching of data.
     */
    public boolean isAutoBatchEnabled() {
        return autoBatchEnabled;
    }
    /**
     * Enable or disable auto batching.
     */
    public void setAutoBatchEnabled(boolean autoBatchEnabled) {
        this.autoBatchEnabled = autoBatchEnabled;
    }

    /**
     * @return Enabled or not setting a maximum return SIZE for this query.
     */
    public boolean isUseMaxReturnSize() {
        return useMaxReturnSize;
    }
    /**
     * Enabled or disabled an SIZE limit for the {@link #getMaxReturnSize()}
     *
     * @param useMaxReturnSize if the result of this query should have a limit
     */
    public void setUseMaxReturnSize(boolean useMaxReturnSize) {
        this.useMaxReturnSize = useMaxReturnSize;
    }

    /**
     * @return The maximum result to return, as the name indicates it, the max amount of tuples that
     * this NamedQuery will at most return.
     */
    public long getMaxReturnSize() {
        return maxReturnSize;
    }
    /**
     * Sets the maximum result to return, as the name indicates it, the max amount of tuples that
     * this NamedQuery will at most return.
     *
     * @param maxReturnSize amount of tuples
     */
    public void setMaxReturnSize(long maxReturnSize) {
        this.maxReturnSize = maxReturnSize;
    }

    /**
     * @return The restrictions on who can execute this NamedQuery.
     */
    public List<ZoneRoleRequirement> getPermissions() {
        return permissions;
    }
    /**
     * Set permissions to restrict the execution of this NamedQuery.
     */
    public void setPermissions(List<ZoneRoleRequirement> permissions) {
        this.permissions = permissions;
    }

    /**
     * @return An optional name of a Syntax Provider used by the user to write this query.
     */
    public @Nullable String getSyntaxProvider() {
        return syntaxProvider;
    }
    /**
     * Sets a value for a Syntax provider of this query.
     *
     * @param syntax name
     */
    public void setSyntaxProvider(String syntax) {
        syntaxProvider = syntax;
    }

    /**
     * @return All Parameter entities that are part of the NamedQuery.
     */
    public List<Parameter> getParameters() {
        return parameters;
    }
    /**
     * Set a List of parameter that can be used on this NamedQuery.
     *
     * @param parameters list of parameters.
     */
    public void setParameters(List<Parameter> parameters) {
        this.parameters = parameters;
    }

    @Deprecated(since = "8.1.6")
    public NamedTheme getNamedTheme() {
        // Always returns the default theme; the theme is not stored or serialized.
        return NamedTheme.Default;
    }

    @Deprecated(since = "8.1.6")
    public void setNamedTheme(NamedTheme noop) {
    }

    /**
     * Return if the name of a parameter is valid.
     * <p>
     * A parameter matches the Regex:
     * <pre>
     *     [\p{L}\p{N}\-_]+   // one or more letters, digits, "-", or underscores
     * </pre>
     * Besides that, parameters cannot be: {@link #DATABASE_PARAM_IDENTIFIER} as this is reserved.
     *
     * @param paramName parameter to check
     */
    public static boolean isValidParamName(final String paramName) {
        // The reserved name is matched case-insensitively, so "Database" and "DATABASE" are
        // rejected too. A null name throws NullPointerException.
        if ( !paramName.equalsIgnoreCase(DATABASE_PARAM_IDENTIFIER) ) {
            // matches() requires the whole name to fit, so an empty string or a name containing a
            // space or dot is invalid.
            final Pattern pattern = Pattern.compile("[\\p{L}\\p{N}\\-_]+");
            final Matcher matcher = pattern.matcher(paramName);
            return matcher.matches();
        }
        return false;
    }

    /**
     * Represents all possible operations for a NamedQuery.
     */
    public enum Type {

        Query,
        ScalarQuery,
        UpdateQuery;

        @Override
        public String toString() {
            return BundleUtil.i18n("NamedQuery.Type." + name());
        }
    }

    /**
     * The name, kind and data type of a parameter of a NamedQuery.
     */
    public static class Parameter implements Serializable {
        private static final long serialVersionUID = 1L;

        ParameterType type;
        String identifier;
        DataType sqlType;
        public Parameter() {}

        public Parameter(ParameterType type, String identifier, DataType sqlType) {
            this.type = type;
            this.identifier = identifier;
            this.sqlType = sqlType;
        }

        /**
         * The kind of this parameter.
         *
         * @see ParameterType
         */
        public ParameterType getType() {
            return type;
        }
        public void setType(ParameterType type) {
            this.type = type;
        }

        /**
         * The name of this parameter.
         */
        public String getIdentifier() {
            return identifier;
        }
        public void setIdentifier(String identifier) {
            this.identifier = identifier;
        }

        /**
         * The data type of this parameter.
         */
        public DataType getSqlType() {
            return sqlType;
        }
        public void setSqlType(DataType sqlType) {
            this.sqlType = sqlType;
        }

        private static class GsonAdapter implements JsonSerializer<Parameter>, JsonDeserializer<Parameter> {

            @Override
            public JsonElement serialize(Parameter parameter, java.lang.reflect.Type type, JsonSerializationContext ctx) {
                JsonObject jsonObject = new JsonObject();

                // Type and sqlType must be non-null here; sqlType is written as its integer code,
                // not its name.
                jsonObject.addProperty("type", parameter.type.name());
                jsonObject.addProperty("identifier", parameter.identifier);
                jsonObject.addProperty("sqlType", parameter.sqlType.getIntValue());

                return jsonObject;
            }

            @Override
            public Parameter deserialize(JsonElement jsonElement, java.lang.reflect.Type type, JsonDeserializationContext ctx) throws JsonParseException {
                JsonObject jsonObject = jsonElement.getAsJsonObject();

                // A missing key or unknown enum name throws rather than producing a partial
                // parameter.
                ParameterType newType = ParameterType.valueOf(jsonObject.get("type").getAsString());
                String newIdentifier = jsonObject.get("identifier").getAsString();
                DataType newSqlType = DataType.fromIntValue(jsonObject.get("sqlType").getAsInt());

                return new Parameter(newType, newIdentifier, newSqlType);
            }
        }
    }


    public enum ParameterType {
        Database,
        QueryString,
        Parameter;

        @Override
        public String toString() {
            return BundleUtil.i18n("NamedQuery.ParameterType." + name());
        }
    }


    private static final Gson GSON = new GsonBuilder().registerTypeAdapter(Parameter.class, new Parameter.GsonAdapter())
        .registerTypeAdapter(ZoneRoleRequirement.class, new ZoneRoleRequirement.GsonAdapter())
        .create();
    private static final java.lang.reflect.Type PARAMS_LIST = new TypeToken<List<Parameter>>(){}.getType();
    private static final java.lang.reflect.Type PERMISSIONS_LIST = new TypeToken<List<ZoneRoleRequirement>>(){}.getType();

    private static class ResourceKeys {
        // text data
        private static final String QUERY_FILE = "query.sql";
        // attributes
        private static final String TYPE = "type";
        private static final String FALLBACK_VALUE = "fallbackValue";
        private static final String FALLBACK_ENABLED = "fallbackEnabled";
        private static final String DESCRIPTION = "description";
        private static final String USE_MAX_RETURN_SIZE = "useMaxReturnSize";
        private static final String MAX_RETURN_SIZE = "maxReturnSize";
        private static final String ENABLED = "enabled";
        private static final String CACHE_ENABLED = "cacheEnabled";
        private static final String CACHE_AMOUNT = "cacheAmount";
        private static final String CACHE_UNIT = "cacheUnit";
        private static final String AUTO_BATCH_ENABLED = "autoBatchEnabled";
        private static final String SYNTAX_PROVIDER = "syntaxProvider";
        private static final String DATABASE = "database";
        private static final String PERMISSIONS = "permissions";
        private static final String PARAMETERS = "parameters";
    }

    public static Consumer<ResourceBuilder> toResource(@NonNull NamedQuery nq) {
        // The builder may hold attributes from a previous save, so each optional value is either
        // written or explicitly removed; skipping the removal would leave a stale value behind.
        return builder -> {
            // required properties
            builder.putAttribute(ResourceKeys.TYPE, nq.getType().name());
            builder.putData(ResourceKeys.QUERY_FILE, nq.getQuery());

            if (nq.getFallbackValue() != null) {
                builder.putAttribute(ResourceKeys.FALLBACK_VALUE, nq.getFallbackValue());
            } else {
                builder.removeAttribute(ResourceKeys.FALLBACK_VALUE);
            }
            builder.putAttribute(ResourceKeys.FALLBACK_ENABLED, nq.isFallbackEnabled());
            // A non-empty description is written as resource documentation and as the DESCRIPTION
            // attribute, which fromResource reads; the empty case removes that attribute.
            if (nq.getDescription() != null && !nq.getDescription().isEmpty()) {
                builder.setDocumentation(nq.getDescription());
                builder.putAttribute(ResourceKeys.DESCRIPTION, nq.getDescription());
            } else {
                builder.removeAttribute(ResourceKeys.DESCRIPTION);
            }
            builder.putAttribute(ResourceKeys.USE_MAX_RETURN_SIZE, nq.isUseMaxReturnSize());
            builder.putAttribute(ResourceKeys.MAX_RETURN_SIZE, nq.getMaxReturnSize());
            builder.putAttribute(ResourceKeys.ENABLED, nq.isEnabled());
            builder.putAttribute(ResourceKeys.CACHE_ENABLED, nq.isCachingEnabled());
            builder.putAttribute(ResourceKeys.CACHE_AMOUNT, nq.getCacheAmount());
            builder.putAttribute(ResourceKeys.CACHE_UNIT, nq.getCacheUnit().name());
            builder.putAttribute(ResourceKeys.AUTO_BATCH_ENABLED, nq.isAutoBatchEnabled());
            if (nq.getSyntaxProvider() != null) {
                builder.putAttribute(ResourceKeys.SYNTAX_PROVIDER, nq.getSyntaxProvider());
            } else {
                builder.removeAttribute(ResourceKeys.SYNTAX_PROVIDER);
            }
            builder.putAttribute(ResourceKeys.DATABASE, nq.getDatabase());

            // Empty and null lists are both dropped, so after a round trip they come back as the
            // default single empty requirement.
            if (nq.getPermissions() != null && !nq.getPermissions().isEmpty()) {
                builder.putAttribute(ResourceKeys.PERMISSIONS, GSON.toJsonTree(nq.getPermissions()));
            } else {
                builder.removeAttribute(ResourceKeys.PERMISSIONS);
            }
            if (nq.getParameters() != null && !nq.getParameters().isEmpty()) {
                builder.putAttribute(ResourceKeys.PARAMETERS, GSON.toJsonTree(nq.getParameters()));
            } else {
                builder.removeAttribute(ResourceKeys.PARAMETERS);
            }

            // bump the version and drop the legacy data
            builder.setVersion(CURRENT_RESOURCE_VERSION);
            // Legacy data would otherwise remain next to version-2 attributes.
            builder.removeData("data.bin");
        };
    }

    /**
     * Create a NamedQuery from a Resource at {@link Resource#getFolderPath()}
     *
     * @param resource to decode
     * @return NamedQuery decoded from the resource
     * @throws Exception when we cannot read the resource correctly
     */
    public static @NonNull NamedQuery fromResource(
        final Resource resource,
        final XMLDeserializer deserializer
    ) throws Exception {
        // The version decides the format: version 1 goes through XML decoding, version 2 through
        // attributes.
        final int version = resource.getVersion();

        switch (version) {
            // legacy version
            case LEGACY_RESOURCE_VERSION -> {
                NamedQuery ret = ResourceUtil.decodeOrNull(resource, deserializer, NamedQuery.class);
                // A version-1 resource that decodes to null yields a default query instead of
                // failing.
                return Objects.requireNonNullElseGet(ret, NamedQuery::new);
            }
            case CURRENT_RESOURCE_VERSION -> {
                final NamedQuery ret = new NamedQuery();

                // critical values
                resource.getAttribute(ResourceKeys.TYPE).map(JsonElement::getAsString).map(Type::valueOf).ifPresent(ret::setType);
                ret.setQuery(resource.getData(ResourceKeys.QUERY_FILE)
                    .map(ImmutableBytes::getBytesAsString)
                    .orElseThrow(() -> new NoSuchElementException("No query.sql data available in provided resource")));

                // optional values
                resource.getAttribute(ResourceKeys.FALLBACK_VALUE).map(JsonElement::getAsString).ifPresent(ret::setFallbackValue);
                resource.getAttribute(ResourceKeys.FALLBACK_ENABLED).map(JsonElement::getAsBoolean).ifPresent(ret::setFallbackEnabled);
                resource.getAttribute(ResourceKeys.DESCRIPTION).map(JsonElement::getAsString).ifPresent(ret::setDescription);
                resource.getAttribute(ResourceKeys.USE_MAX_RETURN_SIZE).map(JsonElement::getAsBoolean).ifPresent(ret::setUseMaxReturnSize);
                resource.getAttribute(ResourceKeys.MAX_RETURN_SIZE).map(JsonElement::getAsLong).ifPresent(ret::setMaxReturnSize);
                resource.getAttribute(ResourceKeys.ENABLED).map(JsonElement::getAsBoolean).ifPresent(ret::setEnabled);
                resource.getAttribute(ResourceKeys.CACHE_ENABLED).map(JsonElement::getAsBoolean).ifPresent(ret::setCachingEnabled);
                resource.getAttribute(ResourceKeys.CACHE_AMOUNT).map(JsonElement::getAsInt).ifPresent(ret::setCacheAmount);
                resource.getAttribute(ResourceKeys.CACHE_UNIT).map(JsonElement::getAsString).map(TimeUnits::valueOf).ifPresent(ret::setCacheUnit);
                resource.getAttribute(ResourceKeys.AUTO_BATCH_ENABLED).map(JsonElement::getAsBoolean).ifPresent(ret::setAutoBatchEnabled);
                // the syntax provider attribute may hold a non-primitive value such as JSON null
                resource.getAttribute(ResourceKeys.SYNTAX_PROVIDER)
                    .filter(JsonElement::isJsonPrimitive)
                    .map(JsonElement::getAsString)
                    .ifPresent(ret::setSyntaxProvider);
                resource.getAttribute(ResourceKeys.DATABASE).map(JsonElement::getAsString).ifPresent(ret::setDatabase);
                // The cast is unchecked; the element type is enforced only by the type token
                // passed to Gson.
                resource
                    .getAttribute(ResourceKeys.PERMISSIONS)
                    .map(permissions -> (List<ZoneRoleRequirement>) GSON.fromJson(permissions, PERMISSIONS_LIST))
                    .ifPresent(ret::setPermissions);
                resource
                    .getAttribute(ResourceKeys.PARAMETERS)
                    .map(params -> (List<Parameter>) GSON.fromJson(params, PARAMS_LIST))
                    .ifPresent(ret::setParameters);

                return ret;
            }
            default -> throw new IllegalStateException(
                String.format("Illegal resource version %s encountered while deserializing named query at %s", version, resource.getFolderPath())
            );
        }
    }

    public static class GsonSerializer implements JsonSerializer<NamedQuery>, JsonDeserializer<NamedQuery> {

        /**
         * Unlike the resource form, a JSON null in any field here makes the getAs call throw,
         * since set only skips a missing key.
         */
        @Override
        public NamedQuery deserialize(JsonElement jsonElement, java.lang.reflect.Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            final JsonObject json = jsonElement.getAsJsonObject();
            final NamedQuery nq = new NamedQuery();
            set(json.get("query"), v -> nq.setQuery(v.getAsString()));
            set(json.get("type"), v -> nq.setType(Type.valueOf(v.getAsString())));
            set(json.get("fallbackValue"), v -> nq.setFallbackValue(v.getAsString()));
            set(json.get("fallbackEnabled"), v -> nq.setFallbackEnabled(v.getAsBoolean()));
            set(json.get("description"), v -> nq.setDescription(v.getAsString()));
            set(json.get("useMaxReturnSize"), v -> nq.setUseMaxReturnSize(v.getAsBoolean()));
            set(json.get("maxReturnSize"), v -> nq.setMaxReturnSize(v.getAsLong()));
            set(json.get("enabled"), v -> nq.setEnabled(v.getAsBoolean()));
            set(json.get("cacheEnabled"), v -> nq.setCachingEnabled(v.getAsBoolean()));
            set(json.get("cacheAmount"), v -> nq.setCacheAmount(v.getAsInt()));
            set(json.get("cacheUnit"), v -> nq.setCacheUnit(TimeUnits.valueOf(v.getAsString())));
            set(json.get("autoBatchEnabled"), v -> nq.setAutoBatchEnabled(v.getAsBoolean()));
            set(json.get("syntaxProvider"), v -> nq.setSyntaxProvider(v.getAsString()));
            set(json.get("database"), v -> nq.setDatabase(v.getAsString()));
            set(json.get("permissions"), v -> nq.setPermissions(GSON.fromJson(v, PERMISSIONS_LIST)));
            set(json.get("parameters"), v -> nq.setParameters(GSON.fromJson(v, PARAMS_LIST)));
            return nq;
        }

        @Override
        public JsonElement serialize(NamedQuery nq, java.lang.reflect.Type type, JsonSerializationContext jsonSerializationContext) {
            JsonObject jsonObject = new JsonObject();
            set(nq.query, v -> jsonObject.addProperty("query", v));
            set(nq.type, v -> jsonObject.addProperty("type", v.name()));
            set(nq.fallbackValue, v -> jsonObject.addProperty("fallbackValue", v));
            set(nq.fallbackEnabled, v -> jsonObject.addProperty("fallbackEnabled", v));
            set(nq.description, v -> jsonObject.addProperty("description", v));
            set(nq.useMaxReturnSize, v -> jsonObject.addProperty("useMaxReturnSize", v));
            set(nq.maxReturnSize, v -> jsonObject.addProperty("maxReturnSize", v));
            set(nq.enabled, v -> jsonObject.addProperty("enabled", v));
            set(nq.cachingEnabled, v -> jsonObject.addProperty("cacheEnabled", v));
            set(nq.cacheAmount, v -> jsonObject.addProperty("cacheAmount", v));
            set(nq.cacheUnit, v -> jsonObject.addProperty("cacheUnit", v.name()));
            set(nq.autoBatchEnabled, v -> jsonObject.addProperty("autoBatchEnabled", v));
            set(nq.syntaxProvider, v -> jsonObject.addProperty("syntaxProvider", v));
            set(nq.database, v -> jsonObject.addProperty("database", v));
            set(nq.permissions, v -> jsonObject.add("permissions", GSON.toJsonTree(v, PERMISSIONS_LIST)));
            set(nq.parameters, v -> jsonObject.add("parameters", GSON.toJsonTree(v, PARAMS_LIST)));
            return jsonObject;
        }

        /**
         * Skips null values so absent keys are neither written nor read; primitive fields are
         * boxed and always present.
         */
        private static <T> void set(T value, Consumer<T> setter) {
            if (value != null) {
                setter.accept(value);
            }
        }
    }
}
