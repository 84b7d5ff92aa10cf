/*
 * Builds Gson instances that convert tag configuration between JSON and Java objects. Each create
 * variant sets output options and registers one adapter per configuration type, and those adapters
 * call back into the Gson context for nested values. PropertySetTypeAdapter does most of the work.
 * When reading, it builds an empty property set, walks the JSON members and resolves each name to
 * a property. Nested tag lists, bound values, the qualified value and default value, and ordinary
 * properties each take their own path. Two static helpers turn raw JSON into Java values:
 * deserializeValue when a data type is known, and deserializeUnknown when the type has to be
 * inferred from the JSON itself.
 */
package com.garvozo.ignition.common.tags.config;

import com.google.common.collect.Sets;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.AlarmDefinition;
import com.garvozo.ignition.common.alarming.config.BasicAlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.BasicAlarmDefinition;
import com.garvozo.ignition.common.alarming.config.BoundAlarmProperty;
import com.garvozo.ignition.common.alarming.config.WellKnownAlarmPropertyDirectory;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.BoundValue;
import com.garvozo.ignition.common.config.Countable;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyResolver;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyType;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.document.DocumentElement;
import com.garvozo.ignition.common.document.DocumentElementTypeAdapter;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonNull;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.BasicTagPermissions;
import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel;
import com.garvozo.ignition.common.sqltags.model.scripts.BasicTagEventScripts;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.tags.TagUtilities;
import com.garvozo.ignition.common.tags.config.properties.EncodingProps;
import com.garvozo.ignition.common.tags.config.properties.Parameter;
import com.garvozo.ignition.common.tags.config.properties.ParameterValue;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.util.LoggerEx;

import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * A customized {@link Gson} instance for working with tag configuration. Useful for conversion between JSON and Java
 * objects representing Tag Configuration.
 */
public class TagGson {

    /**
     * Shared by the static helpers and the adapters for warnings and debug output.
     */
    private static final LoggerEx logger = LoggerEx.newBuilder().build("tags.json");

    /**
     * PropertySetTypeAdapter matches this name case-insensitively to find a nested tag list, then
     * stores the list under EncodingProps.Tags rather than under this property.
     */
    public static final Property<List> Tags = new BasicProperty<>("tags", List.class);

    /**
     * Registers only a BasicPropertySet adapter, which resolves names through the given resolver.
     * Pretty printing and null output are always on, and nothing is excluded from output.
     */
    public static Gson createTagGroup(PropertyResolver tagGroupProps) {
        GsonBuilder ret = new GsonBuilder();

        ret.setPrettyPrinting();
        ret.serializeNulls();
        ret.registerTypeAdapter(BasicPropertySet.class, new PropertySetTypeAdapter<>(BasicPropertySet.class, tagGroupProps));

        return ret.create();
    }

    /**
     * Creates a new instance of Gson configured to work with Tag Configuration
     * @return the configured instance
     */
    public static Gson create() {
        // Turns on both pretty printing and null output. create(boolean) leaves null output off.
        return create(true, true);
    }

    /**
     * Creates a new instance of Gson configured to work with Tag Configuration and pretty print json
     * @param usePrettyPrinting If set to true the serialized json will use formatting
     * @return the configured instance
     */
    public static Gson create(boolean usePrettyPrinting) {
        // Null members are omitted from the output here, whatever usePrettyPrinting is set to.
        return create(usePrettyPrinting, false);
    }

    /**
     * registerTypeAdapter matches only the exact declared type, while registerTypeHierarchyAdapter
     * also matches subtypes. That is why Dataset and BasicDataset each need their own entry, and
     * why both PropertySet and BasicPropertySet are listed.
     */
    public static Gson create(boolean usePrettyPrinting, boolean serializeNulls) {
        GsonBuilder ret = new GsonBuilder();

        if (usePrettyPrinting) {
            ret.setPrettyPrinting();
        }

        if (serializeNulls) {
            ret.serializeNulls();
        }
        // Without this call, Gson refuses to write NaN or infinite doubles. With it, such values
        // can appear in tag values.
        ret.serializeSpecialFloatingPointValues();

        ret.registerTypeAdapter(Date.class, new CustomDateTypeAdapter());
        // A request for the TagConfiguration interface yields a BasicTagConfiguration. Path is in
        // the exclusion set, and that set is read only when serializing, so the path is left out
        // of written JSON but still read if present.
        ret.registerTypeAdapter(TagConfiguration.class, new PropertySetTypeAdapter<>(BasicTagConfiguration.class, TagPropertyDirectory.getInstance(), Sets.newHashSet(WellKnownTagProps.Path)));
        ret.registerTypeAdapter(StorageTagConfiguration.class, new PropertySetTypeAdapter<>(StorageTagConfiguration.class, TagPropertyDirectory.getInstance(), Sets.newHashSet(WellKnownTagProps.Path)));
        ret.registerTypeAdapter(AlarmDefinitions.class, new AlarmDefinitionsDeserializer());
        ret.registerTypeHierarchyAdapter(AlarmDefinition.class, new AlarmDefinitionAdapter());
        ret.registerTypeHierarchyAdapter(TagEventScripts.class, new TagEventScriptsTypeAdapter());
        ret.registerTypeAdapter(PropertySet.class, new PropertySetTypeAdapter<>(BasicPropertySet.class, TagPropertyDirectory.getInstance()));
        // Any BoundPropertySet subtype, including each nested tag in a tags list, is read into a
        // BasicBoundPropertySet.
        ret.registerTypeHierarchyAdapter(BoundPropertySet.class, new PropertySetTypeAdapter<>(BasicBoundPropertySet.class, TagPropertyDirectory.getInstance()));
        ret.registerTypeAdapter(BasicPropertySet.class, new PropertySetTypeAdapter<>(BasicPropertySet.class, TagPropertyDirectory.getInstance()));
        ret.registerTypeAdapter(TagPermissionsModel.class, new PermissionModelTypeAdapter());
        ret.registerTypeAdapter(QualityCode.class, new QualityTypeAdapter());
        ret.registerTypeAdapter(AlarmConfiguration.class, new AlarmConfigurationAdapter());
        ret.registerTypeAdapter(Dataset.class, new DatasetTypeAdapter());
        ret.registerTypeAdapter(BasicDataset.class, new DatasetTypeAdapter());
        ret.registerTypeHierarchyAdapter(DocumentElement.class, DocumentElementTypeAdapter.INSTANCE);
        ret.registerTypeAdapter(ParameterValue.class, new ParameterValueTypeAdapter());
        ret.registerTypeAdapter(SecurityLevelConfig.class, new SecurityLevelConfig.GsonAdapter());
        ret.registerTypeHierarchyAdapter(PermissionsConfig.class, new PermissionsConfig.GsonAdapter());

        return ret.create();
    }

    /**
     * Stores a dataset as a JSON string primitive that holds the dataset's own JSON text, not as a
     * nested object. On reading, any failure while parsing that text is rethrown as
     * JsonParseException.
     */
    @SuppressWarnings("unused")
    protected static class DatasetTypeAdapter implements JsonSerializer<Dataset>, JsonDeserializer<Dataset> {

        @Override
        public Dataset deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            try {
                return TypeUtilities.datasetFromJsonString(json.getAsString());
            } catch (Exception e) {
                throw new JsonParseException(e);
            }
        }

        @Override
        public JsonElement serialize(Dataset src, Type typeOfSrc, JsonSerializationContext context) {
            String ds = TypeUtilities.datasetToJSON(src).toString();
            return new JsonPrimitive(ds);
        }
    }

    /**
     * Writes a quality code as its bare integer code and rebuilds it from that integer.
     */
    @SuppressWarnings("unused")
    protected static class QualityTypeAdapter implements JsonSerializer<QualityCode>, JsonDeserializer<QualityCode> {

        @Override
        public QualityCode deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return new QualityCode(json.getAsInt());
        }

        @Override
        public JsonElement serialize(QualityCode src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.getCode());
        }
    }

    /**
     * Reads an object that maps parameter names to values into a BasicBoundPropertySet, keyed by
     * Parameter.get(name). A non-object value is inferred, an object with a "binding" member
     * becomes a BoundValue, and any other object is read as a {dataType, value} ParameterValue.
     */
    @SuppressWarnings("unused")
    protected static class ParameterTypeAdapter implements JsonSerializer<BoundPropertySet>, JsonDeserializer<BoundPropertySet> {

        @Override
        public BoundPropertySet deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
            JsonObject jsonObj = jsonElement.getAsJsonObject();
            BoundPropertySet params = new BasicBoundPropertySet();
            for (Map.Entry<String, JsonElement> e : jsonObj.entrySet()) {
                String paramName = e.getKey();
                JsonElement elem = e.getValue();
                final ParameterValue pv;
                if (!elem.isJsonObject()) {
                    Object v = deserializeUnknown(elem, context);
                    // A null value is typed as Integer. Whole-number floats are narrowed. For
                    // example, 3.0 contains a dot, so deserializeUnknown returns Double 3.0, and
                    // this step then turns it into Integer 3. A value of 3.5 stays Float.
                    DataTypeClass dataType = v == null ? DataTypeClass.Integer : DataType.getTypeForClass(v.getClass()).getTypeClass();
                    if (dataType == DataTypeClass.Float) {
                        Double d = TypeUtilities.toDouble(v);
                        if (d == Math.floor(d)) {
                            v = d.intValue();
                            dataType = DataTypeClass.Integer;
                        }
                    }
                    pv = new ParameterValue(dataType, v);
                } else {
                    JsonObject joParamValue = elem.getAsJsonObject();
                    if (joParamValue.has("binding")) {
                        BoundValue bv = context.deserialize(joParamValue, BoundValue.class);
                        // For a bound parameter the data type is fixed at Integer, whatever the
                        // binding holds.
                        pv = new ParameterValue(DataTypeClass.Integer, bv);
                    } else {
                        pv = context.deserialize(joParamValue, ParameterValue.class);
                    }
                }
                params.set(Parameter.get(paramName), pv);
            }
            return params;
        }

        @Override
        public JsonElement serialize(BoundPropertySet propertyValues, Type type, JsonSerializationContext jsonSerializationContext) {
            JsonObject ret = new JsonObject();
            // Each value is serialized with ParameterValue as its declared type, so
            // ParameterValueTypeAdapter writes it as a dataType/value object. Member names are the
            // property names.
            BoundPropertySet params = ParameterUtilities.ensureUpgraded(propertyValues);
            for (PropertyValue pv : params.getValues()) {
                ret.add(
                    pv.getProperty().getName(),
                    jsonSerializationContext.serialize(pv.getValue(), ParameterValue.class)
                );
            }
            return ret;
        }

    }

    /**
     * Reads {"dataType": ..., "value": ...}. A missing or unconvertible dataType leaves Integer in
     * place. A missing value, or one that fails to parse, leaves the value null but still returns
     * a ParameterValue.
     */
    @SuppressWarnings("unused")
    protected static class ParameterValueTypeAdapter implements JsonSerializer<ParameterValue>, JsonDeserializer<ParameterValue> {
        @Override
        public ParameterValue deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject obj = json.getAsJsonObject();
            DataTypeClass dtype = DataTypeClass.Integer;

            Object v = null;
            if (obj.has("dataType")) {
                try {
                    // Only a ClassCastException from the conversion is caught and logged. Any
                    // other exception propagates to the caller.
                    dtype = TypeUtilities.coerceGeneric(obj.get("dataType").getAsString(), DataTypeClass.class);
                } catch (ClassCastException cce) {
                    logger.warnf("Could not convert '%s' to a valid Data Type", obj.get("dataType"));
                }
            }

            JsonElement jeVal = obj.get("value");
            if (jeVal != null) {
                if (jeVal.isJsonObject()) {
                    // An object value is always treated as a BoundValue here, with no check for a
                    // "binding" member.
                    v = context.deserialize(jeVal, BoundValue.class);
                } else {
                    try {
                        // The value is parsed with the DataType of the chosen class. For example,
                        // with no dataType member, the text "5" is parsed as Integer's DataType.
                        v = deserializeValue(context, dtype.getDataType(), jeVal);
                    } catch (Exception e) {
                        logger.error(String.format("Error parsing value. Data type: %s, value: %s", dtype, jeVal), e);
                    }
                }
            }

            return new ParameterValue(dtype, v);
        }

        @Override
        public JsonElement serialize(ParameterValue src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject o = new JsonObject();

            // The data type goes through the context's default handling, and the value is
            // serialized by its runtime type.
            o.add("dataType", context.serialize(src.getDatatype()));
            o.add("value", context.serialize(src.getValue()));

            return o;
        }
    }

    /**
     * Reads and writes a bare JSON array of alarm definitions, each handled by
     * AlarmDefinitionAdapter through the context.
     */
    @SuppressWarnings("unused")
    protected static class AlarmConfigurationAdapter implements JsonSerializer<AlarmConfiguration>, JsonDeserializer<AlarmConfiguration> {
        @Override
        public JsonElement serialize(AlarmConfiguration src, Type typeOfSrc, JsonSerializationContext context) {
            JsonArray ret = new JsonArray();
            // Sorting works on a copy, so the source configuration keeps its order. Null names
            // sort as the empty string, which gives a stable output order whatever order the
            // definitions are stored in.
            List<AlarmDefinition> defs = new ArrayList<>(src.getDefinitions());
            defs.sort((a, b) -> TagUtilities.FOLDER_CHILD_COMPARATOR.compare(a.getName() == null ? "" : a.getName(),
                b.getName() == null ? "" : b.getName()));
            for (AlarmDefinition d : defs) {
                ret.add(context.serialize(d));
            }
            return ret;
        }

        @Override
        public AlarmConfiguration deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            AlarmConfiguration alarmConfig = new BasicAlarmConfiguration();
            JsonArray jsonArray = json.getAsJsonArray();
            for (JsonElement elem : jsonArray) {
                //noinspection unchecked
                alarmConfig.add(context.deserialize(elem, AlarmDefinition.class));
            }
            return alarmConfig;
        }
    }

    /**
     * Uses the base deserialize to build a BasicAlarmDefinition whose names resolve through
     * WellKnownAlarmPropertyDirectory. It overrides serialize and deserializeProperty so that
     * bound alarm properties appear as {"bindType", "value"} objects.
     */
    @SuppressWarnings("unused")
    protected static class AlarmDefinitionAdapter extends PropertySetTypeAdapter<AlarmDefinition> {
        public AlarmDefinitionAdapter() {
            super(BasicAlarmDefinition.class, new WellKnownAlarmPropertyDirectory());
        }

        @Override
        public JsonElement serialize(AlarmDefinition src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject ret = new JsonObject();

            for (Property<?> p : src.getProperties()) {
                JsonElement propVal = null;
                // A bound property writes its bind type's enum name and its string representation.
                // An unbound one is serialized against the property's declared type. The exclusion
                // set is not consulted here.
                if (src.isPropertyBound(p)) {
                    JsonObject bound = new JsonObject();
                    BoundAlarmProperty bp = src.getBoundProperty(p);
                    bound.addProperty("bindType", bp.getBindType().name());
                    bound.addProperty("value", bp.getStringRepresentation());
                    propVal = bound;
                } else {
                    propVal = context.serialize(src.get(p), p.getType());
                }
                ret.add(p.getName(), propVal);
            }

            return ret;
        }

        @Override
        protected void deserializeProperty(AlarmDefinition target, Property<?> property, JsonElement value, boolean inUdtParameters, JsonDeserializationContext context) throws JsonParseException {
            // Primitives and nulls go through the base handling. Any other element is read as the
            // bound form. An object without bindType sets nothing, and a missing value member
            // binds the empty string. Enum valueOf throws IllegalArgumentException for an unknown
            // bind type name.
            if (value.isJsonPrimitive() || value.isJsonNull()) {
                super.deserializeProperty(target, property, value, inUdtParameters, context);
            } else {
                JsonObject bound = value.getAsJsonObject();
                JsonElement valElem = bound.get("value");
                JsonElement btElem = bound.get("bindType");
                if (btElem != null) {
                    BoundAlarmProperty bp = new BoundAlarmProperty(valElem == null ? "" : valElem.getAsString(),
                        BoundAlarmProperty.BindType.valueOf(btElem.getAsString()));
                    target.setBoundProperty(property, bp);
                }
            }
        }
    }

    /**
     * Writes an array of {eventid, script, changeTypes?, enabled?} objects. On reading it also
     * accepts a single object in place of the array.
     */
    @SuppressWarnings("unused")
    protected static class TagEventScriptsTypeAdapter implements JsonSerializer<TagEventScripts>, JsonDeserializer<TagEventScripts> {

        @Override
        public TagEventScripts deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            BasicTagEventScripts ret = new BasicTagEventScripts();
            if (json.isJsonArray()) {
                for (JsonElement elem : json.getAsJsonArray()) {
                    process(elem, ret, context);
                }
            } else {
                process(json, ret, context);
            }
            return ret;
        }

        @Override
        public JsonElement serialize(TagEventScripts src, Type typeOfSrc, JsonSerializationContext context) {
            final JsonArray array = new JsonArray();
            // Event ids are sorted with the folder-child comparator, null ids sorting as empty, so
            // the output order does not depend on how the scripts store them.
            List<String> ids = new ArrayList<>(src.getDefinedEvents());
            ids.sort((a, b) -> TagUtilities.FOLDER_CHILD_COMPARATOR.compare(a == null ? "" : a,
                    b == null ? "" : b));
            for (String id : ids) {
                JsonObject o = new JsonObject();
                o.addProperty("eventid", id);
                o.addProperty("script", src.get(id));

                // Serialize change types
                EnumSet<TagEventScripts.ChangeType> changeTypes = src.getChangeTypes(id);
                // Both optional members are written only when they differ from the defaults that
                // process applies: no change types, and enabled true.
                if (!changeTypes.isEmpty()) {
                    JsonArray jsonArray = new JsonArray();
                    for (TagEventScripts.ChangeType changeType : changeTypes) {
                        jsonArray.add(changeType.name());
                    }
                    o.add("changeTypes", jsonArray);
                }

                // Serialize enabled property
                if (!src.isEventEnabled(id)) {
                    o.addProperty("enabled", Boolean.FALSE);
                }

                array.add(o);
            }
            return array;
        }

        /**
         * Requires eventid and script members. changeTypes is read only when it is an array, and
         * any other shape yields an empty set.
         */
        protected void process(JsonElement e, BasicTagEventScripts scripts, JsonDeserializationContext ctx) {
            JsonObject o = e.getAsJsonObject();
            String id = o.get("eventid").getAsString();
            String code = o.get("script").getAsString();

            EnumSet<TagEventScripts.ChangeType> changeTypes = EnumSet.noneOf(TagEventScripts.ChangeType.class);
            if (o.has("changeTypes") && o.get("changeTypes").isJsonArray()) {
                JsonArray changeTypesArray = o.get("changeTypes").getAsJsonArray();
                for (JsonElement changeTypeElement : changeTypesArray) {
                    String changeTypeStr = changeTypeElement.getAsString();
                    // Names are upper-cased before valueOf, so the input case is irrelevant for
                    // upper-case constants. A name with no matching constant throws
                    // IllegalArgumentException.
                    TagEventScripts.ChangeType changeType = TagEventScripts.ChangeType.valueOf(changeTypeStr.toUpperCase());
                    changeTypes.add(changeType);
                }
            }

            Boolean enabled = true; // default to true if no enabled property is found
            if (o.has("enabled")) {
                enabled = o.get("enabled").getAsBoolean();
            }

            scripts.set(id, code, changeTypes, enabled);
        }
    }

    /**
     * Accepts either an array or a single definition object. It always writes an array, in the
     * collection's own iteration order, with no sorting, unlike AlarmConfigurationAdapter.
     */
    @SuppressWarnings("unused")
    protected static class AlarmDefinitionsDeserializer implements JsonDeserializer<AlarmDefinitions>, JsonSerializer<AlarmDefinitions> {

        @Override
        public AlarmDefinitions deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            AlarmDefinitions ret = new AlarmDefinitions();
            if (json.isJsonArray()) {
                for (JsonElement e : json.getAsJsonArray()) {
                    AlarmDefinition d = context.deserialize(e, AlarmDefinition.class);
                    ret.add(d);
                }
            } else {
                AlarmDefinition d = context.deserialize(json, AlarmDefinition.class);
                ret.add(d);
            }
            return ret;
        }

        @Override
        public JsonElement serialize(AlarmDefinitions src, Type typeOfSrc, JsonSerializationContext context) {
            JsonArray ret = new JsonArray();
            for (AlarmDefinition d : src) {
                ret.add(context.serialize(d));
            }
            return ret;
        }
    }

    /**
     * Reads {role, zone?, writeAccess?} entries, either as an array or as a single object. A later
     * entry with an equal ZoneRole key replaces an earlier one in the map.
     */
    @SuppressWarnings("unused")
    protected static class PermissionModelTypeAdapter implements JsonDeserializer<TagPermissionsModel>, JsonSerializer<TagPermissionsModel> {

        @Override
        public TagPermissionsModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            Map<TagPermissionsModel.ZoneRole, Boolean> roles = new HashMap<>();

            if (json.isJsonArray()) {
                for (JsonElement e : json.getAsJsonArray()) {
                    processElement(e, roles);
                }
            } else {
                processElement(json, roles);
            }

            return new BasicTagPermissions(roles);
        }

        /**
         * A missing role throws IllegalArgumentException. A missing zone stays null and a missing
         * writeAccess is false, so {"role":"x"} grants read only with no zone.
         */
        protected void processElement(JsonElement e, Map<TagPermissionsModel.ZoneRole, Boolean> roles) {
            JsonObject obj = e.getAsJsonObject();
            String zone = null;
            Boolean write = false;

            if (!obj.has("role")) {
                throw new IllegalArgumentException("Cannot locate expected member element 'role'");
            }

            String role = obj.get("role").getAsString();
            if (obj.has("zone")) {
                zone = obj.get("zone").getAsString();
            }
            if (obj.has("writeAccess")) {
                write = obj.get("writeAccess").getAsBoolean();
            }
            roles.put(new TagPermissionsModel.ZoneRole(role, zone), write);
        }

        @Override
        public JsonElement serialize(TagPermissionsModel src, Type typeOfSrc, JsonSerializationContext context) {
            JsonArray perms = new JsonArray();
            for (Map.Entry<TagPermissionsModel.ZoneRole, Boolean> e : src.getAccessMap().entrySet()) {
                JsonObject p = new JsonObject();
                p.addProperty("role", e.getKey().getRole());
                // Blank zones are omitted, so a zone of "" is written without a zone member and
                // reads back as null.
                if (!StringUtils.isBlank(e.getKey().getZone())) {
                    p.addProperty("zone", e.getKey().getZone());
                }
                p.addProperty("writeAccess", e.getValue());
                perms.add(p);
            }
            return perms;
        }

    }

    /**
     * Generic reader and writer for property sets. type is the class to instantiate, resolver maps
     * JSON names to known properties, excluded filters output only, and inUdtParameters changes
     * how Object-typed integers are retyped.
     */
    @SuppressWarnings("WeakerAccess")
    protected static class PropertySetTypeAdapter<T extends PropertySet> implements JsonDeserializer<T>, JsonSerializer<T> {

        Class<? extends T> type;
        PropertyResolver resolver;
        Set<Property<?>> excluded;
        private boolean inUdtParameters = false;


        public PropertySetTypeAdapter(Class<? extends T> type, PropertyResolver resolver) {
            this(type, resolver, null);
        }

        /**
         * This constructor adds the UDT-parameter flag to the two-argument form and uses no
         * exclusions.
         */
        public PropertySetTypeAdapter(Class<? extends T> type, PropertyResolver resolver, boolean inUdtParameters) {
            this(type, resolver, null);
            this.inUdtParameters = inUdtParameters;
        }

        /**
         * A null exclusion set becomes an empty set, so serialize can call contains without a null
         * check.
         */
        public PropertySetTypeAdapter(Class<? extends T> type, PropertyResolver resolver, Set<Property<?>> excluded) {
            this.type = type;
            this.resolver = resolver;
            this.excluded = excluded == null ? new HashSet<>() : excluded;
        }

        @Override
        public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            T ret;
            // When type is an interface, the class to build is taken from the requested type's
            // name, so that name must denote a concrete class with a no-argument constructor. Each
            // reflection failure becomes a JsonParseException.
            if (type.isInterface()) {
                try {
                    ret = (T) Class.forName(typeOfT.getTypeName()).newInstance();
                } catch (InstantiationException e) {
                    throw new JsonParseException(e);
                } catch (IllegalAccessException e) {
                    throw new JsonParseException(e);
                } catch (ClassNotFoundException e) {
                    throw new JsonParseException(e);
                }
            } else {
                try {
                    ret = type.newInstance();
                } catch (InstantiationException e) {
                    throw new JsonParseException(e);
                } catch (IllegalAccessException e) {
                    throw new JsonParseException(e);
                }
            }

            // The element must be a JSON object. Its members are then applied to the new instance
            // one by one.
            JsonObject jsonObj = json.getAsJsonObject();
            deserializeJsonObject(jsonObj, context, ret);

            return ret;
        }

        /**
         * Names the resolver does not know get an ad-hoc property of the given class, so unknown
         * members are kept rather than dropped.
         */
        protected Property<?> propCoalesce(Property<?> maybeNull, String name, Class<?> clazz) {
            return maybeNull == null ? new BasicProperty<>(name, clazz) : maybeNull;
        }

        private void deserializeJsonObject(JsonObject jsonObj, JsonDeserializationContext context, T ret) {
            for (Map.Entry<String, JsonElement> e : jsonObj.entrySet()) {
                String propName = e.getKey();
                JsonElement elem = e.getValue();
                // With no resolver, every member becomes an ad-hoc property.
                Property<?> prop = resolver == null ? null : resolver.resolve(propName);

                boolean isValue = WellKnownTagProps.Value.getName().equalsIgnoreCase(propName);
                boolean isDefaultValue = WellKnownTagProps.DefaultValue.getName().equalsIgnoreCase(propName);

                // The value and defaultValue members, matched case-insensitively, take the
                // qualified-value path below. Alarm definitions are the exception and treat them
                // as ordinary properties.
                if (!(isValue || isDefaultValue) || ret instanceof AlarmDefinition) {
                    // nested tag list
                    if (TagGson.Tags.getName().equalsIgnoreCase(propName)) {
                        // Each array element is read as a BoundPropertySet. A non-array tags
                        // member yields an empty list.
                        JsonElement jsonVal = e.getValue();
                        List<BoundPropertySet> tags = new ArrayList<>();
                        if (jsonVal.isJsonArray()) {
                            for (JsonElement t : jsonVal.getAsJsonArray()) {
                                tags.add(context.deserialize(t, BoundPropertySet.class));
                            }
                        }
                        ret.set(EncodingProps.Tags, tags);
                        continue;
                    }

                    // if a defined property is bound to a BoundValue, we must set that element else continue
                    BoundValue bv = ret instanceof BoundPropertySet ? maybeDeserializeBoundValue(context,
                        elem) : null;
                    if (bv != null) {
                        //noinspection unchecked
                        ((BoundPropertySet) ret).setBoundValue(propCoalesce(prop, propName, Object.class),
                            context.deserialize(elem.getAsJsonObject(), BoundValue.class));
                    } else {
                        // The call goes through deserializeProperty so subclasses such as
                        // AlarmDefinitionAdapter can intercept it.
                        prop = propCoalesce(prop, propName, Object.class);
                        deserializeProperty(ret, prop, elem, inUdtParameters, context);
                    }
                    continue;
                }

                @SuppressWarnings("unchecked")
                Property<QualifiedValue> typedProp = (Property<QualifiedValue>) prop;
                JsonElement jsonVal = e.getValue();
                // The dataType member is looked up by exact name in the same object, so it applies
                // whether it comes before or after the value member.
                JsonElement datatypeElement = jsonObj.get(WellKnownTagProps.DataType.getName());

                // if the Value field is creating a BoundValue, we must set that element else continue
                BoundValue bv = maybeDeserializeBoundValue(context, jsonVal);
                // Bindings are kept only on BoundPropertySet targets. Elsewhere the binding object
                // is parsed as a plain value.
                if (bv != null && ret instanceof BoundPropertySet) {
                    ((BoundPropertySet) ret).setBoundValue(typedProp, bv);
                } else {
                    // A literal dataType is applied through DataType.valueOf, which sits outside
                    // the try block, so an unknown name propagates an IllegalArgumentException.
                    // For example, dataType "Int4" with value 5 stores a qualified Integer 5.
                    if (datatypeElement != null && maybeDeserializeBoundValue(context, datatypeElement) == null) {
                        String datatypeStr = datatypeElement.getAsString();
                        DataType d = DataType.valueOf(datatypeStr);

                        try {
                            ret.set(typedProp,
                                BasicQualifiedValue.fromObject(deserializeValue(context, d, jsonVal)));
                        } catch (Exception e1) {
                            LoggerEx.newBuilder().build(this.getClass()).error(String.format(
                                "Error parsing value. Data type: %s, value: %s", d, jsonVal == null ? null : jsonVal), e1);
                        }
                    } else {
                        // This path runs with no dataType or with a bound one. Arrays become
                        // Object[] of inferred elements; for example, [1, 2.5, "a"] becomes {1,
                        // 2.5, "a"} as Integer, Double and String.
                        Object value;
                        if (jsonVal.isJsonArray()) {
                            JsonArray jsonArray = jsonVal.getAsJsonArray();

                            Object[] objects = new Object[jsonArray.size()];

                            for (int i = 0; i < jsonArray.size(); i++) {
                                objects[i] = deserializeUnknown(jsonArray.get(i), context);
                            }

                            value = objects;
                        } else {
                            value = deserializeUnknown(jsonVal, context);
                        }

                        ret.set(typedProp, BasicQualifiedValue.fromObject(value));
                    }
                }
            }
        }

        /**
         * Only an object that has a "binding" member counts as bound. Callers treat null as not
         * bound.
         */
        protected BoundValue maybeDeserializeBoundValue(JsonDeserializationContext context, JsonElement jsonVal) {
            if (jsonVal.isJsonObject() && jsonVal.getAsJsonObject().has("binding")) {
                return context.deserialize(jsonVal, BoundValue.class);
            }

            return null;
        }

        /**
         * Tries the property's declared type first. On any failure it infers a value and coerces
         * it to that type. An exception from the coercion reaches deserializeProperty, which then
         * skips the property.
         */
        private Object deserializePropertySafe(Property<?> property, JsonElement value, JsonDeserializationContext context) {
            try {
                return context.deserialize(value, property.getType());
            } catch (Exception e) {
                if (logger.isDebugEnabled()) {
                    logger.debugf("Unable to deserialize property '%s' of type '%s'", property.getName(), property.getType(), e);
                }
                Object v = deserializeUnknown(value, context);
                // do a best-try coercion
                v = TypeUtilities.coerceNullSafe(v, property.getType());
                return v;
            }
        }

        /**
         * Object-typed properties are parsed and then retyped from their value. Other properties
         * are read against their declared type and dropped if that fails.
         */
        protected void deserializeProperty(T target, Property<?> property, JsonElement value, boolean inUdtParameters, JsonDeserializationContext context) throws JsonParseException {
            Object v;
            if (property.getType() == Object.class) {
                try {
                    String str = value.getAsString();
                    // Text containing both "columns": and "rows": is parsed as a dataset, and
                    // other text is inferred. For non-primitive elements getAsString fails, and
                    // the catch infers the value instead.
                    if (StringUtils.isBlank(str) || !(str.contains("\"columns\":") && str.contains("\"rows\":"))) {
                        v = deserializeUnknown(value, context);
                    } else {
                        v = TypeUtilities.datasetFromJsonString(str);
                    }
                } catch (Exception e) {
                    v = deserializeUnknown(value, context);
                }
            } else if (WellKnownTagProps.Parameters.equals(property)) {
                // Parameters are read by the ParameterTypeAdapter itself: Gson refuses an adapter's
                // result that is not of the type asked for, and no type names a parameter set alone.
                v = new ParameterTypeAdapter().deserialize(value, property.getType(), context);
            } else {
                try {
                    // On failure the target keeps whatever it already held for this property.
                    v = deserializePropertySafe(property, value, context);
                } catch (Exception e) {
                    // not mappable to the type
                    return;
                }
            }

            // interrogate the property type. If it indicates Object, the property type is derived from the value.
            if (property.getType() == Object.class) {
                // A null value counts as String for typing. Other classes are mapped through
                // PropertyType.getFor. For example, 5 read as Integer stays Integer inside UDT
                // parameters and is otherwise mapped through PropertyType.
                Class<?> vType = v == null ? String.class : v.getClass();
                // For parameters, we want to leave the property type as integer
                boolean intUdtParameter = inUdtParameters && vType == Integer.class;
                if (!intUdtParameter) {
                    vType = PropertyType.getFor(vType).getJavaType();
                }
                //noinspection unchecked
                property = new BasicProperty(property.getName(), vType);
            }

            // The possibly retyped property is stored with the value, so later lookups see the
            // concrete type.
            target.set(new PropertyValue(property, v));
        }

        /**
         * Writes each non-excluded property under its name. Bound properties are written as
         * BoundValue. For value and defaultValue a QualifiedValue is unwrapped, a dataset becomes
         * its JSON text and dates become epoch milliseconds. Other properties use their declared
         * type.
         */
        @Override
        public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject ret = new JsonObject();
            boolean boundPS = src instanceof BoundPropertySet;
            for (Property<?> p : src.getProperties()) {
                if (!excluded.contains(p)) {
                    if (boundPS  && ((BoundPropertySet)src).isBound(p)) {
                        ret.add(p.getName(), context.serialize(((BoundPropertySet)src).getBoundValue(p), BoundValue.class));
                    } else {
                        boolean isValue = WellKnownTagProps.Value.getName().equalsIgnoreCase(p.getName());
                        boolean isDefaultValue = WellKnownTagProps.DefaultValue.getName().equalsIgnoreCase(p.getName());

                        if (isValue || isDefaultValue) {
                            // serialize the value, unwrapping any QualifiedValue type
                            Object propValue = src.get(p);
                            Object value;
                            if (propValue instanceof QualifiedValue) {
                                value = ((QualifiedValue)propValue).getValue();
                            } else {
                                value = propValue;
                            }

                            if (value == null) {
                                ret.add(p.getName(), JsonNull.INSTANCE);
                            } else if (value instanceof Dataset) {
                                String ds = TypeUtilities.datasetToJSON((Dataset)value).toString();
                                ret.add(p.getName(), context.serialize(ds));
                            } else if (value instanceof Date) {
                                long timestamp = ((Date)value).getTime();
                                ret.add(p.getName(), context.serialize(timestamp));
                            } else if (value instanceof Date[]) {
                                ret.add(p.getName(), dateArrayToJson((Date[]) value));
                            } else {
                                ret.add(p.getName(), context.serialize(value));
                            }
                        } else {
                            boolean writeProp = true;
                            Object v = src.get(p);
                            // Countable values with a count of zero are omitted, so empty
                            // collections of that kind add no member to the output.
                            if (v instanceof Countable && ((Countable) v).getCount() ==  0) {
                                writeProp = false;
                            }
                            if (writeProp) {
                                ret.add(p.getName(), context.serialize(src.get(p), p.getType()));
                            }
                        }
                    }
                }
            }
            return ret;
        }
    }

    /**
     * Converts each date to epoch milliseconds and keeps null slots as JSON null, so a Date at
     * millisecond 0 followed by null gives [0, null]. A null array gives [].
     */
    private static JsonArray dateArrayToJson(Date[] dates) {
        JsonArray arr = new JsonArray();

        if (dates == null) return arr;

        for (int i = 0; i < dates.length; i++) {
            if (dates[i] == null) {
                arr.add(JsonNull.INSTANCE);
            } else {
                arr.add(dates[i].getTime());
            }
        }

        return arr;
    }

    /**
     * Converts JSON to the Java value for a DataType. A NumberFormatException on blank text yields
     * the type's initial value; otherwise the text is coerced, and the original exception is
     * rethrown if that also fails. Other errors are logged at debug and give null, as do types the
     * switch does not cover.
     */
    private static Object deserializeValue(JsonDeserializationContext context, DataType dataType, JsonElement jsonVal) throws Exception {
        try {
            // Array types other than DataSet are built either element by element from a JSON array
            // or from the first column of a dataset.
            if (dataType != DataType.DataSet && dataType.isArray()) {
                Class<?> javaCompType = dataType.getComponentDataType().getJavaType();

                if (!jsonVal.isJsonArray()) {
                    // For non-array input, the element is tried as a dataset. Its row count gives
                    // the array length, and column 0 must be assignable to the component type;
                    // otherwise the result is null.
                    Object maybeDS = deserializeValue(context, DataType.DataSet, jsonVal);
                    if (maybeDS instanceof Dataset) {
                        Dataset ds = (Dataset)maybeDS;
                        if (ds.getColumnCount() > 0 && TypeUtilities.isAssignable(javaCompType, ds.getColumnType(0))) {
                            Object ret = Array.newInstance(javaCompType, ds.getRowCount());
                            for (int i = 0; i < ds.getRowCount(); i++) {
                                Array.set(ret, i, TypeUtilities.coerceNullSafe(ds.getValueAt(i, 0), javaCompType));
                            }
                            return ret;
                        } else {
                            return null;
                        }
                    }
                    return null;
                } else {
                    JsonArray arry = jsonVal.getAsJsonArray();
                    Object ret = Array.newInstance(javaCompType, arry.size());
                    for (int i = 0; i < arry.size(); i++) {
                        // Each element is parsed with the component DataType and coerced to the
                        // component class, so a failure in one element is handled by that inner
                        // call.
                        Array.set(ret, i, TypeUtilities.coerceNullSafe(
                            deserializeValue(context, dataType.getComponentDataType(), arry.get(i)), javaCompType));
                    }
                    return ret;
                }
            }

            switch(dataType) {
                case Boolean:
                    return jsonVal.getAsBoolean();
                case Int1:
                    return jsonVal.getAsByte();
                case Int2:
                    return jsonVal.getAsShort();
                case Int4:
                    return jsonVal.getAsInt();
                case Int8:
                    return jsonVal.getAsLong();
                case Float4:
                    return jsonVal.getAsFloat();
                case Float8:
                    return jsonVal.getAsDouble();
                case Text:
                case String:
                    return jsonVal.getAsString();
                case Document:
                    return context.deserialize(jsonVal, DocumentElement.class);
                case DataSet:
                    // Accepts either dataset text in a string or a raw JSON object.
                    String jsonString = jsonVal.isJsonPrimitive() ? jsonVal.getAsString() : jsonVal.toString();
                    return TypeUtilities.datasetFromJsonString(jsonString);
                case DateTime:
                    // Dates are tried first as epoch milliseconds, then in java.sql.Timestamp's
                    // JDBC escape format, and finally through TypeUtilities.toDate.
                    try {
                        return new Date(jsonVal.getAsLong());
                    } catch (NumberFormatException e) { /* ignore */ }

                    try {
                        Timestamp t = Timestamp.valueOf(jsonVal.getAsString());
                        return new Date(t.getTime());
                    } catch (Exception e) { /* ignore */ }

                    return TypeUtilities.toDate(jsonVal.getAsString());
            }

        } catch(NumberFormatException nfe) {
            // For example, an Int4 value of "" fails getAsInt and returns the initial value for
            // Integer.
            if (StringUtils.isBlank(jsonVal.getAsString())) {
                return TypeUtilities.getInitValueForClass(dataType.getJavaType());
            }

            try {
                return TypeUtilities.coerce(jsonVal.getAsString(), dataType.getJavaType());
            } catch(Exception e) {
                throw nfe;
            }
        } catch (Exception e) {
            logger.debug("Error processing value", e);
        }

        return null;
    }

    /**
     * Infers a Java value from JSON alone. A number without a "." whose double and int readings
     * match becomes Integer, and any other number becomes Double. For example, 7 gives Integer 7
     * while 7.0 gives Double 7.0.
     */
    protected static Object deserializeUnknown(JsonElement value, JsonDeserializationContext context) {
        if (value.isJsonNull()) return null;

        Object v;

        if (value.isJsonPrimitive()) {
            JsonPrimitive p = value.getAsJsonPrimitive();
            if (p.isNumber()) {
                if (!p.getAsString().contains(".") && p.getAsDouble() == p.getAsInt()) {
                    v = p.getAsInt();
                } else {
                    v = p.getAsDouble();
                }
            } else if (p.isBoolean()) {
                v = p.getAsBoolean();
            } else {
                v = p.getAsString();
            }
        } else if (value instanceof JsonObject) {
            JsonObject valueAsObj = (JsonObject) value;
            // Only an object with exactly the two members columns and rows is tried as a dataset.
            // Any extra member makes it a document.
            if (valueAsObj.keySet().size() == 2 && valueAsObj.has("columns") && valueAsObj.has("rows")) {
                try {
                    v = TypeUtilities.datasetFromJsonString(valueAsObj.toString());
                } catch (Exception e) {
                    // fall back to a document
                    v = DocumentElement.fromJson(value);
                }
            } else {
                v = DocumentElement.fromJson(value);
            }
        } else if (value.isJsonArray()) {
            // Arrays are never turned into Java arrays here. They become document elements.
            v = DocumentElement.fromJson(value.getAsJsonArray());
        } else {
            v = value.getAsString();
        }
        return v;
    }

    /**
     * Stores dates as epoch milliseconds. Reading requires a numeric element and converts it
     * through TypeUtilities.coerceGeneric.
     */
    private static class CustomDateTypeAdapter implements JsonDeserializer<Date>, JsonSerializer<Date> {
        @Override
        public Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
            return TypeUtilities.coerceGeneric(jsonElement.getAsLong(), Date.class);
        }

        @Override
        public JsonElement serialize(Date date, Type type, JsonSerializationContext context) {
            long timestamp = date.getTime();
            return context.serialize(timestamp);
        }
    }

}
