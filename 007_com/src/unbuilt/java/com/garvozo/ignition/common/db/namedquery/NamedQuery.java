/*
 * Models a named query and converts it to and from a project resource. It holds the SQL text,
 * result type, fallback, size limit, cache, batching, database, permissions and parameters.
 * toResource returns a builder callback that writes scalar settings as attributes, the SQL as
 * UTF-8 data, and the lists as JSON trees through a Gson instance with custom element adapters.
 * fromResource reverses this for the current version or hands legacy resources to an XML decoder.
 * Reading starts from the no-argument constructor's defaults, so any attribute the writer dropped
 * comes back as its default.
 */
package com.garvozo.ignition.common.db.namedquery;

import com.google.common.reflect.TypeToken;
import com.garvozo.ignition.common.BundleUtil;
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
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceBuilder;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.user.ZoneRoleRequirement;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class NamedQuery implements Serializable {

  /**
   * Type identifier for named-query project resources.
   */
  public static final ResourceType RESOURCE_TYPE = new ResourceType("ignition", "named-query");

  /**
   * xml blob based format
   */
  public static final int LEGACY_RESOURCE_VERSION = 1;

  /**
   * attribute and data based format
   */
  public static final int CURRENT_RESOURCE_VERSION = 2;

  /**
   * Data types listed for query parameters, wrapped unmodifiable so the shared set cannot be
   * changed through this reference.
   */
  public static final Set<DataType> PARAMETER_TYPES = Collections.unmodifiableSet(
      EnumSet.of(
          DataType.Int1,
          DataType.Int2,
          DataType.Int4,
          DataType.Int8,
          DataType.Float4,
          DataType.Float8,
          DataType.Boolean,
          DataType.String,
          DataType.DateTime,
          DataType.ByteArray));

  /**
   * Reserved name: isValidParamName rejects it in any letter case, so no user parameter can be
   * called database.
   */
  public static final String DATABASE_PARAM_IDENTIFIER = "database";
  public static final String DATABASE_PARAM_OPTION = "{}";

    /**
     * Left null by the default constructor, and toResource calls name() on it, so it must be set
     * before a resource is written.
     */
    private Type type;
    /**
     * Also null until set; toResource encodes it as UTF-8 bytes, so a null value fails there.
     */
    private String query;
    private String fallbackValue;
    private boolean fallbackEnabled;
    private String description;
    private boolean useMaxReturnSize;
    /**
     * Defaults to 100 and is written and read back as a long attribute.
     */
    private long maxReturnSize;
    private boolean enabled;
    private boolean cachingEnabled;
    /**
     * Combined with cacheUnit in getCacheInMillis.
     */
    private int cacheAmount;
    private TimeUnits cacheUnit;
    private boolean autoBatchEnabled;
    private String syntaxProvider;
    /**
     * Defaults to an empty string rather than null, and toResource always writes it.
     */
    private String database;
    private List<ZoneRoleRequirement> permissions;
    private List<Parameter> parameters;

    /**
     * Sets the defaults that fromResource relies on for any attribute missing from a resource;
     * type, query, fallbackValue, description and syntaxProvider stay null.
     */
    public NamedQuery() {
    this.fallbackEnabled = false;
    this.useMaxReturnSize = false;
    this.maxReturnSize = 100L;
    this.enabled = true;
    // default cache settings
    this.cachingEnabled = false;
    this.cacheAmount = 1;
    this.cacheUnit = TimeUnits.SEC;
    // default auto-batch setting
    this.autoBatchEnabled = false;
    // default database to empty string
    this.database = "";
    // Arrays.asList gives a fixed-size list, so add or remove on this default throws
    // UnsupportedOperationException; replace it through setPermissions instead.
    this.permissions = Arrays.asList(ZoneRoleRequirement.getEmptyZoneRoleRequirement());
    // Mutable empty list, which is also what a resource without a parameters attribute reads back
    // as.
    this.parameters = new ArrayList<>();
  }

  /**
   * Field-by-field copy. The permissions and parameters lists are shared, not duplicated, so
   * changing one copy's list contents changes the other's.
   */
  public NamedQuery(@Nonnull NamedQuery nq) {
    type = nq.type;
    query = nq.query;
    fallbackValue = nq.fallbackValue;
    fallbackEnabled = nq.fallbackEnabled;
    description = nq.description;
    useMaxReturnSize = nq.useMaxReturnSize;
    maxReturnSize = nq.maxReturnSize;
    enabled = nq.enabled;
    cachingEnabled = nq.cachingEnabled;
    cacheAmount = nq.cacheAmount;
    cacheUnit = nq.cacheUnit;
    autoBatchEnabled = nq.autoBatchEnabled;
    syntaxProvider = nq.syntaxProvider;
    database = nq.database;
    permissions = nq.permissions;
    parameters = nq.parameters;
  }

  public Type getType() {
    return type;
  }

    public void setType(Type type) {
    this.type = type;
    }

    public String getQuery() {
    return query;
  }

    public void setQuery(String query) {
    this.query = query;
  }

    /**
   * Get the fallback value.
   */
    @Nullable
    public String getFallbackValue() {
    return fallbackValue;
  }

  /**
   * Set the fallback value for the query.
   *
   * @param fallbackValue the fallback value
   */
  public void setFallbackValue(String fallbackValue) {
    this.fallbackValue = fallbackValue;
  }

  public boolean isFallbackEnabled() {
    return fallbackEnabled;
  }

    public void setFallbackEnabled(boolean fallbackEnabled) {
    this.fallbackEnabled = fallbackEnabled;
    }

  public String getDatabase() {
    return database;
    }

  public void setDatabase(String database) {
    this.database = database;
    }

    @Nullable
    public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isCachingEnabled() {
    return cachingEnabled;
  }

  public void setCachingEnabled(boolean cachingEnabled) {
    this.cachingEnabled = cachingEnabled;
  }

  public int getCacheAmount() {
    return cacheAmount;
  }

  public void setCacheAmount(int cacheAmount) {
    this.cacheAmount = cacheAmount;
  }

  public TimeUnits getCacheUnit() {
    return cacheUnit;
  }

  public void setCacheUnit(TimeUnits cacheUnit) {
    // Rejects null, so a unit set here cannot break getCacheInMillis or the name() call in
    // toResource.
    this.cacheUnit = Objects.requireNonNull(cacheUnit);
  }

  /**
   * Multiplies the unit's millisecond multiplier by the amount; for example, an amount of 3 with a
   * multiplier m gives 3m. It depends on cacheUnit being non-null.
   */
  public long getCacheInMillis() {
      return cacheUnit.getMilliMultiplier() * cacheAmount;
  }

    public boolean isAutoBatchEnabled() {
    return autoBatchEnabled;
  }

    public void setAutoBatchEnabled(boolean autoBatchEnabled) {
    this.autoBatchEnabled = autoBatchEnabled;
  }

    public boolean isUseMaxReturnSize() {
    return useMaxReturnSize;
  }

    public void setUseMaxReturnSize(boolean useMaxReturnSize) {
    this.useMaxReturnSize = useMaxReturnSize;
  }

  public long getMaxReturnSize() {
    return maxReturnSize;
  }

  public void setMaxReturnSize(long maxReturnSize) {
    this.maxReturnSize = maxReturnSize;
  }

  public List<ZoneRoleRequirement> getPermissions() {
    return permissions;
  }

  public void setPermissions(List<ZoneRoleRequirement> permissions) {
    this.permissions = permissions;
  }

    @Nullable
    public String getSyntaxProvider() {
        return syntaxProvider;
    }

  public void setSyntaxProvider(String syntax) {
    this.syntaxProvider = syntax;
    }

  public List<Parameter> getParameters() {
    return parameters;
    }

  public void setParameters(List<Parameter> parameters) {
    this.parameters = parameters;
    }

    /**
   * @deprecated This field was removed in 8.1.6 so it is no longer used.
   */
  @Deprecated(since = "8.1.6")
  public NamedTheme getNamedTheme() {
    // Returns the default theme regardless of any earlier set call, because the setter below
    // discards its argument.
    return NamedTheme.Default;
    }

    /**
   * @deprecated This field was removed in 8.1.6 so it is no longer used.
   */
  @Deprecated(since = "8.1.6")
    public void setNamedTheme(NamedTheme ignored) {
  }

  /**
   * toString yields localized display text, so persisted values use name() and valueOf instead, as
   * toResource and fromResource do.
   */
  public enum Type {
    Query, ScalarQuery, UpdateQuery;

      @Override
      public String toString() {
          // Looks up bundle key NamedQuery.Type.<NAME>, for example NamedQuery.Type.ScalarQuery.
          return BundleUtil.i18n("NamedQuery.Type." + name());
   }
  }

  /**
   * Like Type, its toString is localized, so the Gson adapter stores name() and reads the value
   * back with valueOf.
   */
  public enum ParameterType {
    Database,
    QueryString,
    Parameter;

      @Override
      public String toString() {
          return BundleUtil.i18n("NamedQuery.ParameterType." + name());
      }
  }

  /**
   * Rejects the reserved database name case-insensitively, then requires one or more letters,
   * digits, hyphens or underscores from any script. For example, my-param_1 and é2 pass, while my
   * param, an empty string and DATABASE fail. A null name throws NullPointerException.
   */
  public static boolean isValidParamName(String paramName) {
    if (paramName.equalsIgnoreCase(DATABASE_PARAM_IDENTIFIER)) {
      return false;
    } else {
      // Compiled on every call; matches() requires the whole name to fit the pattern, not just a
      // substring.
      Pattern pattern = Pattern.compile("[\\p{L}\\p{N}\\-_]+");
      Matcher matcher = pattern.matcher(paramName);
      return matcher.matches();
    }
  }

  /**
   * One declared parameter: its kind, name and data type, as a mutable bean.
   */
  public static class Parameter implements Serializable {
    /**
     * Fixed so serialized Parameter instances stay readable as long as the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;
    ParameterType type;
    String identifier;
    DataType sqlType;

    /**
     * Leaves type, identifier and sqlType null; the setters or Gson fill them in.
     */
    public Parameter() {
    }

    public Parameter(ParameterType type, String identifier, DataType sqlType) {
      this.type = type;
      this.identifier = identifier;
      this.sqlType = sqlType;
    }

      public ParameterType getType() {
      return type;
    }

      public void setType(ParameterType type) {
      this.type = type;
    }

      public String getIdentifier() {
      return identifier;
    }

      public void setIdentifier(String identifier) {
      this.identifier = identifier;
    }

      public DataType getSqlType() {
      return sqlType;
    }

      public void setSqlType(DataType sqlType) {
      this.sqlType = sqlType;
    }

    // DataType is stored by its int value.
    private static class GsonAdapter implements JsonSerializer<Parameter>, JsonDeserializer<Parameter> {

      @Override
      public JsonElement serialize(Parameter parameter, java.lang.reflect.Type type, JsonSerializationContext ctx) {
        JsonObject jsonObject = new JsonObject();
        // Stored by name() rather than the localized toString so that deserialize can read it back
        // with valueOf. A null type or sqlType throws here.
        jsonObject.addProperty("type", parameter.type.name());
        jsonObject.addProperty("identifier", parameter.identifier);
        // Written as its integer code and read back by DataType.fromIntValue.
        jsonObject.addProperty("sqlType", parameter.sqlType.getIntValue());

        return jsonObject;
      }

      @Override
      public Parameter deserialize(JsonElement jsonElement, java.lang.reflect.Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        // All three properties must be present: a missing one makes get return null and the
        // following call throw. An unknown type name makes valueOf throw IllegalArgumentException.
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        ParameterType newType = ParameterType.valueOf(jsonObject.get("type").getAsString());
        String newIdentifier = jsonObject.get("identifier").getAsString();
        DataType newSqlType = DataType.fromIntValue(jsonObject.get("sqlType").getAsInt());

        return new Parameter(newType, newIdentifier, newSqlType);
      }
    }
  }

  /**
   * Shared converter for the permissions and parameters attributes; the registered adapters
   * control how each list element is written and read.
   */
  private static final Gson GSON = new GsonBuilder()
      .registerTypeAdapter(Parameter.class, new Parameter.GsonAdapter())
      .registerTypeAdapter(ZoneRoleRequirement.class, new ZoneRoleRequirement.GsonAdapter())
      .create();

  /**
   * Captures List<Parameter> with its element type, so fromJson builds Parameter objects through
   * the adapter instead of generic JSON maps.
   */
  private static final java.lang.reflect.Type PARAMS_LIST = new TypeToken<List<Parameter>>() {
  }.getType();

  /**
   * Same capture for the permissions list, routing each element through the ZoneRoleRequirement
   * adapter.
   */
  private static final java.lang.reflect.Type PERMISSIONS_LIST = new TypeToken<List<ZoneRoleRequirement>>() {}.getType();

  // Resource Keys
  private static class ResourceKeys {

    /**
     * Name of the data entry holding the SQL text; the other keys are attribute names. Renaming
     * any of them stops existing resources from being read back.
     */
    private static final String QUERY_FILE = "query.sql";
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


  /**
   * Returns a callback rather than writing immediately, and the NamedQuery is read only when the
   * callback runs, so changes made to nq before then are included.
   */
  public static Consumer<ProjectResourceBuilder> toResource(@Nonnull NamedQuery nq) {
    return (builder) -> {
      // type and query must be non-null when the callback runs, or name() and getBytes throw
      // NullPointerException.
      builder.putAttribute(ResourceKeys.TYPE, nq.getType().name());
      builder.putData(ResourceKeys.QUERY_FILE, nq.getQuery().getBytes(StandardCharsets.UTF_8));

      // Absent optional values are removed so that a builder seeded from an existing resource does
      // not keep a stale value.
      if (nq.getFallbackValue() != null) {
        builder.putAttribute(ResourceKeys.FALLBACK_VALUE, nq.getFallbackValue());
      } else {
        builder.removeAttribute(ResourceKeys.FALLBACK_VALUE);
      }
      builder.putAttribute(ResourceKeys.FALLBACK_ENABLED, nq.isFallbackEnabled());
      // An empty description counts as absent and is removed; fromResource then leaves description
      // null, so an empty string round-trips to null.
      if (nq.getDescription() != null && !nq.getDescription().isEmpty()) {
        builder.putAttribute(ResourceKeys.DESCRIPTION, nq.getDescription());
      } else {
        builder.removeAttribute(ResourceKeys.DESCRIPTION);
      }
      builder.putAttribute(ResourceKeys.USE_MAX_RETURN_SIZE, nq.isUseMaxReturnSize());
      builder.putAttribute(ResourceKeys.MAX_RETURN_SIZE, nq.getMaxReturnSize());
      builder.putAttribute(ResourceKeys.ENABLED, nq.isEnabled());

      builder.putAttribute(ResourceKeys.CACHE_ENABLED, nq.isCachingEnabled());
      builder.putAttribute(ResourceKeys.CACHE_AMOUNT, nq.getCacheAmount());
      // Stored by enum name and read back with TimeUnits.valueOf.
      builder.putAttribute(ResourceKeys.CACHE_UNIT, nq.getCacheUnit().name());

      builder.putAttribute(ResourceKeys.AUTO_BATCH_ENABLED, nq.isAutoBatchEnabled());

      if(nq.getSyntaxProvider() != null){
        builder.putAttribute(ResourceKeys.SYNTAX_PROVIDER, nq.getSyntaxProvider());
      } else{
        builder.removeAttribute(ResourceKeys.SYNTAX_PROVIDER);
      }

      // Written unconditionally; the default empty string is stored as is.
      builder.putAttribute(ResourceKeys.DATABASE, nq.getDatabase());

      // Null or empty lists are dropped. On read, a missing permissions attribute yields the
      // constructor's one-element default, so an empty list written here comes back with one
      // entry, while missing parameters yield an empty list.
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

      // Marks the resource as CURRENT_RESOURCE_VERSION, which fromResource reads attribute by
      // attribute.
      builder.setVersion(CURRENT_RESOURCE_VERSION);
      // Drop the legacy data blob
      builder.removeData("data.bin");
    };
  }

/**
 * Dispatches on the stored format version; it never returns null and throws for any version it
 * does not know.
 */
@Nonnull
  public static NamedQuery fromResource(ProjectResource resource, XMLDeserializer deserializer) throws Exception {
    int version = resource.getVersion();
    switch (version) {
      case LEGACY_RESOURCE_VERSION -> {
        // Legacy resources go through the XML deserializer; if that yields null, a
        // default-constructed query is returned, keeping the non-null contract.
        NamedQuery ret = ResourceUtil.decodeOrNull(resource, deserializer, NamedQuery.class);
        return Objects.requireNonNullElseGet(ret, NamedQuery::new);
      }
      case CURRENT_RESOURCE_VERSION -> {
        // Starts from defaults. Each attribute below overrides its field only if present, so a
        // missing key keeps the constructor value; for example, no maxReturnSize attribute gives
        // 100.
        NamedQuery ret = new NamedQuery();
        // An unknown type name makes valueOf throw IllegalArgumentException; a missing attribute
        // leaves type null.
        resource.getAttribute(ResourceKeys.TYPE).map(JsonElement::getAsString).map(Type::valueOf).ifPresent(ret::setType);
        // The SQL data entry is mandatory: without it NoSuchElementException is thrown and nothing
        // is returned.
        ret.setQuery(Optional.ofNullable(resource.getData(ResourceKeys.QUERY_FILE))
            .map(bytes -> new String(bytes, StandardCharsets.UTF_8))
            .orElseThrow(() -> new NoSuchElementException("No " + ResourceKeys.QUERY_FILE + " data available in provided resource")));

        resource.getAttribute(ResourceKeys.FALLBACK_VALUE).map(JsonElement::getAsString).ifPresent(ret::setFallbackValue);
        resource.getAttribute(ResourceKeys.FALLBACK_ENABLED).map(JsonElement::getAsBoolean).ifPresent(ret::setFallbackEnabled);

        resource.getAttribute(ResourceKeys.DESCRIPTION).map(JsonElement::getAsString).ifPresent(ret::setDescription);
        resource.getAttribute(ResourceKeys.USE_MAX_RETURN_SIZE).map(JsonElement::getAsBoolean).ifPresent(ret::setUseMaxReturnSize);
        resource.getAttribute(ResourceKeys.MAX_RETURN_SIZE).map(JsonElement::getAsLong).ifPresent(ret::setMaxReturnSize);
        resource.getAttribute(ResourceKeys.ENABLED).map(JsonElement::getAsBoolean).ifPresent(ret::setEnabled);

        resource.getAttribute(ResourceKeys.CACHE_ENABLED).map(JsonElement::getAsBoolean).ifPresent(ret::setCachingEnabled);
        resource.getAttribute(ResourceKeys.CACHE_AMOUNT).map(JsonElement::getAsInt).ifPresent(ret::setCacheAmount);
        // Goes through setCacheUnit, whose null check cannot trip here because valueOf never
        // returns null; an unrecognized unit name throws instead.
        resource.getAttribute(ResourceKeys.CACHE_UNIT).map(JsonElement::getAsString).map(TimeUnits::valueOf).ifPresent(ret::setCacheUnit);

        resource.getAttribute(ResourceKeys.AUTO_BATCH_ENABLED).map(JsonElement::getAsBoolean).ifPresent(ret::setAutoBatchEnabled);

        // Only primitive values are accepted, so a JSON null or object under this key is skipped
        // and syntaxProvider stays null.
        resource.getAttribute(ResourceKeys.SYNTAX_PROVIDER)
            .filter(JsonElement::isJsonPrimitive)
            .map(JsonElement::getAsString)
            .ifPresent(ret::setSyntaxProvider);

        resource.getAttribute(ResourceKeys.DATABASE)
            .map(JsonElement::getAsString)
            .ifPresent(ret::setDatabase);

        // Unchecked cast: fromJson with the captured list type returns elements built by the
        // registered ZoneRoleRequirement adapter.
        resource.getAttribute(ResourceKeys.PERMISSIONS)
            .map(permissions -> (List<ZoneRoleRequirement>) GSON.fromJson(permissions, PERMISSIONS_LIST))
            .ifPresent(ret::setPermissions);

        // Replaces the default empty parameter list only when the attribute exists, with each
        // element built by Parameter.GsonAdapter.
        resource.getAttribute(ResourceKeys.PARAMETERS)
            .map(params -> (List<Parameter>) GSON.fromJson(params, PARAMS_LIST))
            .ifPresent(ret::setParameters);

        return ret;
      }
      // Any other version, for example 0 or 3, fails with both the version and the resource folder
      // path in the message.
      default -> throw new IllegalStateException(String.format("Illegal resource version %s encountered while " +
          "deserializing named query at %s", version, resource.getFolderPath()));
    }
  }
}
