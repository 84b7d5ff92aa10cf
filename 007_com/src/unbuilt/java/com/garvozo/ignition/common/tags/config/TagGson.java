/*
 * Converts tag configuration and related objects (alarms, event scripts, permissions, UDT
 * parameters, datasets, quality codes and tag values) to and from JSON by building Gson instances
 * with custom adapters. The central PropertySetTypeAdapter walks each member of a JSON object and
 * resolves its name to a Property through a PropertyResolver. It sends the value member, the tags
 * list, bound values and UDT parameters down dedicated paths and everything else through a generic
 * path. Values that carry a DataType are decoded by deserializeValue, and values without one are
 * typed from their JSON shape by deserializeUnknown. Writing mirrors this: datasets become JSON
 * strings, dates become epoch milliseconds, and bindings become nested objects.
 */
package com.garvozo.ignition.common.tags.config;

import com.google.common.collect.Sets;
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
import com.garvozo.ignition.common.document.DocumentArray;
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
import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel.ZoneRole;
import com.garvozo.ignition.common.sqltags.model.scripts.BasicTagEventScripts;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class TagGson {
    /**
     * Shared by all adapters; PropertySetTypeAdapter.deserializeJsonObject creates its own logger
     * per failure instead of using this one.
     */
    private static final LoggerEx logger = LoggerEx.newBuilder().build("tags.json");
    /**
     * Only its name is used, to spot the tags member while reading; the parsed list is stored
     * under EncodingProps.Tags, not under this property.
     */
    public static final Property<List> Tags = new BasicProperty<>("tags", List.class);

    /**
     * Builds a Gson for plain BasicPropertySet objects resolved against the caller's resolver,
     * with nulls written out. No other adapter is registered, so every other type falls back to
     * Gson's default handling.
     */
    public static Gson createTagGroup(PropertyResolver tagGroupProps) {
        GsonBuilder ret = new GsonBuilder();
        ret.setPrettyPrinting();
        ret.serializeNulls();
        ret.registerTypeAdapter(BasicPropertySet.class, new PropertySetTypeAdapter<>(BasicPropertySet.class, tagGroupProps));
        return ret.create();
    }

    /**
     * Builds the full tag Gson. It does not call serializeNulls, unlike createTagGroup.
     * serializeSpecialFloatingPointValues lets NaN and infinite doubles be written instead of
     * raising an error.
     */
    public static Gson create() {
        GsonBuilder ret = new GsonBuilder();
        ret.setPrettyPrinting();
        ret.serializeSpecialFloatingPointValues();

        // Interface types are read into the concrete classes named here. The Path exclusion set is
        // only consulted when writing, so a path member in incoming JSON is still read.
        ret.registerTypeAdapter(TagConfiguration.class, new PropertySetTypeAdapter<>(BasicTagConfiguration.class, TagPropertyDirectory.getInstance(), Sets.newHashSet(WellKnownTagProps.Path)));
        ret.registerTypeAdapter(StorageTagConfiguration.class, new PropertySetTypeAdapter<>(StorageTagConfiguration.class, TagPropertyDirectory.getInstance(), Sets.newHashSet(WellKnownTagProps.Path)));

        ret.registerTypeAdapter(AlarmDefinitions.class, new AlarmDefinitionsDeserializer());
        // A hierarchy adapter also matches subclasses such as BasicAlarmDefinition.
        // AlarmConfigurationAdapter and AlarmDefinitionsDeserializer both reach it through
        // context.deserialize(…, AlarmDefinition.class).
        ret.registerTypeHierarchyAdapter(AlarmDefinition.class, new AlarmDefinitionAdapter());

        ret.registerTypeHierarchyAdapter(TagEventScripts.class, new TagEventScriptsTypeAdapter());

        // PropertySet and BasicPropertySet both produce BasicPropertySet instances, and any
        // BoundPropertySet subtype produces BasicBoundPropertySet. Nested tags lists rely on the
        // BoundPropertySet registration.
        ret.registerTypeAdapter(PropertySet.class, new PropertySetTypeAdapter<>(BasicPropertySet.class, TagPropertyDirectory.getInstance()));
        ret.registerTypeHierarchyAdapter(BoundPropertySet.class, new PropertySetTypeAdapter<>(BasicBoundPropertySet.class, TagPropertyDirectory.getInstance()));
        ret.registerTypeAdapter(BasicPropertySet.class, new PropertySetTypeAdapter<>(BasicPropertySet.class, TagPropertyDirectory.getInstance()));

        ret.registerTypeAdapter(TagPermissionsModel.class, new PermissionModelTypeAdapter());
        ret.registerTypeAdapter(QualityCode.class, new QualityTypeAdapter());
        ret.registerTypeAdapter(AlarmConfiguration.class, new AlarmConfigurationAdapter());

        ret.registerTypeAdapter(Dataset.class, new DatasetTypeAdapter());

        ret.registerTypeHierarchyAdapter(DocumentElement.class, DocumentElementTypeAdapter.INSTANCE);

        // UdtParameterDeserializer is an empty class used only as a lookup key.
        // deserializeProperty requests this type for the Parameters property, which routes the
        // JSON to ParameterTypeAdapter; the object returned is a BoundPropertySet, not a marker
        // instance.
        ret.registerTypeAdapter(UdtParameterDeserializer.class, new ParameterTypeAdapter());
        ret.registerTypeAdapter(ParameterValue.class, new ParameterValueTypeAdapter());

        ret.registerTypeAdapter(SecurityLevelConfig.class, new SecurityLevelConfig.GsonAdapter());
        ret.registerTypeHierarchyAdapter(PermissionsConfig.class, new PermissionsConfig.GsonAdapter());

        return ret.create();
    }

    /**
     * Stores a Dataset as a single JSON string rather than a nested object.
     */
    protected static class DatasetTypeAdapter implements JsonSerializer<Dataset>, JsonDeserializer<Dataset> {
        @Override
        public Dataset deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Expects a string primitive. For an object or array, getAsString fails, and that
            // failure, like any parse error, surfaces as JsonParseException.
            try {
                return TypeUtilities.datasetFromJsonString(json.getAsString());
            } catch (Exception e) {
                throw new JsonParseException(e);
            }
        }

        @Override
        public JsonElement serialize(Dataset src, Type typeOfSrc, JsonSerializationContext context) {
            // Output the dataset as a JSON string
            String ds = TypeUtilities.datasetToJSON(src).toString();
            return new JsonPrimitive(ds);
        }
    }

    /**
     * Stores a QualityCode as its bare integer code; a non-numeric element makes getAsInt throw.
     */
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
     * Reads a JSON object whose members are parameter names. Each member's value takes one of
     * three forms: a bare value, an object holding a "binding" key, or a full {dataType, value}
     * object.
     */
    protected static class ParameterTypeAdapter implements JsonSerializer<BoundPropertySet>, JsonDeserializer<BoundPropertySet> {
        // parameters are serialized differently in this format than in our data model.
        @Override

        public BoundPropertySet deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
            JsonObject jsonObj = jsonElement.getAsJsonObject();
            BoundPropertySet params = new BasicBoundPropertySet();

            for (Map.Entry<String, JsonElement> e : jsonObj.entrySet()) {
                String paramName = e.getKey();
                JsonElement elem = e.getValue();

                ParameterValue pv;
                if(!elem.isJsonObject()) {
                    // Datatype not specified, so infer it from the value
                    Object v = deserializeUnknown(elem, context);
                    // The data type is inferred from the decoded Java class, and a JSON null
                    // defaults to Integer.
                    DataTypeClass dataType = v != null ? DataType.getTypeForClass(v.getClass()).getTypeClass() : DataTypeClass.Integer;

                    // A whole-valued number written with a decimal point still decodes as a
                    // Double. For example, 3.0 is classed as Float, equals its floor, and is
                    // stored as Integer 3, while 2.5 stays a Float.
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
                    // The data type for a bound parameter is always recorded as Integer, since the
                    // binding object carries none here.
                    if (joParamValue.has("binding")) {
                        BoundValue bv = context.deserialize(joParamValue, BoundValue.class);
                        pv = new ParameterValue(DataTypeClass.Integer, bv);
                    } else {
                        // Goes through ParameterValueTypeAdapter.
                        pv = context.deserialize(joParamValue, ParameterValue.class);
                    }
                }

                // Members are applied in JSON order, so a repeated parameter name leaves the last
                // value set.
                params.set(Parameter.get(paramName), pv);
            }

            return params;
        }

        @Override
        public JsonElement serialize(BoundPropertySet propertyValues, Type type, JsonSerializationContext jsonSerializationContext) {
            JsonObject ret = new JsonObject();
            // Parameters are upgraded first. Every value is then written as a full ParameterValue
            // object, so a bare value read in is written back as {dataType, value}.
            BoundPropertySet params = ParameterUtilities.ensureUpgraded(propertyValues);

            for (PropertyValue pv : params.getValues()) {
                ret.add(pv.getProperty().getName(), jsonSerializationContext.serialize(pv.getValue(), ParameterValue.class));
            }

            return ret;
        }
    }

    /**
     * Reads and writes a parameter as an object with optional dataType and value members.
     */
    protected static class ParameterValueTypeAdapter implements JsonSerializer<ParameterValue>, JsonDeserializer<ParameterValue> {
        @Override
        public ParameterValue deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject obj = json.getAsJsonObject();
            // Defaults used when members are missing: Integer data type and a null value.
            DataTypeClass dtype = DataTypeClass.Integer;
            Object v = null;

            if (obj.has("dataType")) {
                try {
                    // Only ClassCastException is caught, leaving the type as Integer; any other
                    // failure from coerceGeneric propagates.
                    dtype = TypeUtilities.coerceGeneric(obj.get("dataType").getAsString(), DataTypeClass.class);
                } catch (ClassCastException cce) {
                    logger.warnf("Could not convert '%s' to a valid Data Type", obj.get("dataType"));
                }
            }

            JsonElement jeVal = obj.get("value");
            if (jeVal != null) {
                // Unlike the other adapters, any object value here is taken as a binding, without
                // checking for a "binding" key.
                if (jeVal.isJsonObject()) {
                    // value is a binding....
                    v = context.deserialize(jeVal, BoundValue.class);
                } else {
                    try {
                        // Parse failures are logged and leave v null, so the parameter is still
                        // created, with an empty value.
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
            o.add("dataType", context.serialize(src.getDatatype()));
            o.add("value", context.serialize(src.getValue()));
            return o;
        }
    }

    /**
     * Writes an alarm configuration as a JSON array of definitions.
     */
    protected static class AlarmConfigurationAdapter implements JsonSerializer<AlarmConfiguration>, JsonDeserializer<AlarmConfiguration> {
        @Override
        public JsonElement serialize(AlarmConfiguration src, Type typeOfSrc, JsonSerializationContext context) {
            JsonArray ret = new JsonArray();
            for (AlarmDefinition d : src.getDefinitions()) {
                ret.add(context.serialize(d));
            }
            return ret;
        }

        @Override
        public AlarmConfiguration deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            AlarmConfiguration alarmConfig = new BasicAlarmConfiguration();
            // Only arrays are accepted here; a single object makes getAsJsonArray throw, whereas
            // AlarmDefinitionsDeserializer also accepts a single object.
            JsonArray jsonArray = json.getAsJsonArray();
            for (JsonElement elem : jsonArray) {
                alarmConfig.add(context.deserialize(elem, AlarmDefinition.class));
            }
            return alarmConfig;
        }
    }

    /**
     * Reuses the generic property-set reading, creating BasicAlarmDefinition instances and
     * resolving names through WellKnownAlarmPropertyDirectory. Bound alarm properties use their
     * own {bindType, value} shape in both directions. The excluded set is not consulted by this
     * serialize.
     */
    protected static class AlarmDefinitionAdapter extends PropertySetTypeAdapter<AlarmDefinition> {
        public AlarmDefinitionAdapter() {
            super(BasicAlarmDefinition.class, new WellKnownAlarmPropertyDirectory());
        }

        @Override
        public JsonElement serialize(AlarmDefinition src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject ret = new JsonObject();

            for (Property<?> p : src.getProperties()) {
                JsonElement propVal = null;

                // A bound property is written as its bind type's enum name plus its string form;
                // deserializeProperty below reads back exactly this shape.
                if (src.isPropertyBound(p)) {
                    JsonObject bound = new JsonObject();
                    BoundAlarmProperty bp = src.getBoundProperty(p);
                    bound.addProperty("bindType", bp.getBindType().name());
                    bound.addProperty("value", bp.getStringRepresentation());
                    propVal = bound;
                } else {
                    // Unbound values are serialized using the property's declared type, not the
                    // runtime class.
                    propVal = context.serialize(src.get(p), p.getType());
                }
                ret.add(p.getName(), propVal);
            }

            return ret;
        }

        @Override
        protected void deserializeProperty(AlarmDefinition target, Property<?> property, JsonElement value, boolean inUdtParameters, JsonDeserializationContext context) throws JsonParseException {
            // Primitives take the normal path. Anything else is treated as a binding object, so a
            // JSON null or array here makes getAsJsonObject throw.
            if (value.isJsonPrimitive()) {
                super.deserializeProperty(target, property, value, inUdtParameters, context);
            } else {
                JsonObject bound = value.getAsJsonObject();
                JsonElement valElem = bound.get("value");
                JsonElement btElem = bound.get("bindType");
                // An object without bindType is ignored and leaves the property unset. A missing
                // value becomes the empty string, and an unknown bind type name makes valueOf
                // throw IllegalArgumentException.
                if (btElem != null) {
                    BoundAlarmProperty bp = new BoundAlarmProperty(valElem == null ? "" : valElem.getAsString(), BoundAlarmProperty.BindType.valueOf(btElem.getAsString()));
                    target.setBoundProperty(property, bp);
                }
            }
        }
    }

    /**
     * Event scripts are written as an array of {eventid, script, enabled} objects. The enabled
     * flag is written only when false and is read as true when absent, so it round-trips.
     */
    protected static class TagEventScriptsTypeAdapter implements JsonSerializer<TagEventScripts>, JsonDeserializer<TagEventScripts> {
        @Override
        public TagEventScripts deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            BasicTagEventScripts ret = new BasicTagEventScripts();

            // A single object is accepted as well as an array.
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
            JsonArray arry = new JsonArray();
            for (String id : src.getDefinedEvents()) {
                JsonObject o = new JsonObject();
                o.addProperty("eventid", id);
                o.addProperty("script", src.get(id));
                if (!src.isEventEnabled(id)) {
                    o.addProperty("enabled", Boolean.FALSE);
                }
                arry.add(o);
            }
            return arry;
        }

        protected void process(JsonElement e, BasicTagEventScripts scripts, JsonDeserializationContext ctx) {
            JsonObject o = e.getAsJsonObject();
            // eventid and script are required. When either is missing, get returns null and the
            // getAsString call throws.
            String id = o.get("eventid").getAsString();
            String code = o.get("script").getAsString();
            Boolean enabled = Boolean.TRUE;
            if (o.has("enabled")) {
                enabled = o.get("enabled").getAsBoolean();
            }
            scripts.set(id, code, enabled);
        }
    }

    /**
     * Alarm definitions are always written as an array, but a lone object is also accepted on
     * read. Each element goes through the AlarmDefinition hierarchy adapter.
     */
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
                // Possible that we serialized a single alarm definition as an object rather than as an array.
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
     * Stores tag permissions as an array of {role, zone, writeAccess} entries keyed by ZoneRole.
     */
    protected static class PermissionModelTypeAdapter implements JsonDeserializer<TagPermissionsModel>, JsonSerializer<TagPermissionsModel> {

        @Override
        public TagPermissionsModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

            Map<ZoneRole, Boolean> roles = new HashMap<>();

            // A single object is also accepted.
            if (json.isJsonArray()) {
                for (JsonElement e : json.getAsJsonArray()) {
                    processElement(e, roles);
                }
            } else {
                processElement(json, roles);
            }

            return new BasicTagPermissions(roles);
        }

        protected void processElement(JsonElement e, Map<ZoneRole, Boolean> roles) {
            JsonObject obj = e.getAsJsonObject();
            String zone = null;
            Boolean write = false;

            // role is mandatory. The IllegalArgumentException thrown here is not wrapped in
            // JsonParseException.
            if (!obj.has("role")) {
                throw new IllegalArgumentException("Cannot locate expected member element 'role'");
            }
            String role = obj.get("role").getAsString();

            if (obj.has("zone")) {
                zone = obj.get("zone").getAsString();
            }

            // writeAccess defaults to false, and a missing zone stays null. When two entries form
            // equal ZoneRole keys, the later one replaces the earlier in the map.
            if (obj.has("writeAccess")) {
                write = obj.get("writeAccess").getAsBoolean();
            }

            roles.put(new ZoneRole(role, zone), write);
        }

        @Override
        public JsonElement serialize(TagPermissionsModel src, Type typeOfSrc, JsonSerializationContext context) {
            JsonArray perms = new JsonArray();
            for (Map.Entry<ZoneRole, Boolean> e : src.getAccessMap().entrySet()) {
                JsonObject p = new JsonObject();
                p.addProperty("role", e.getKey().getRole());
                // A blank zone is omitted. A zone of "" or only spaces is therefore read back as
                // null.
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
     * Generic reader and writer for PropertySet types. type is the class to instantiate; resolver
     * maps JSON member names to known properties and may be null, in which case every member
     * becomes an ad hoc Object property. excluded only filters output, and inUdtParameters changes
     * how Object-typed integers are stored.
     */
    protected static class PropertySetTypeAdapter<T extends PropertySet>
        implements JsonDeserializer<T>, JsonSerializer<T> {
        Class<? extends T> type;
        PropertyResolver resolver;
        Set<Property<?>> excluded;

        /**
         * Only the boolean constructor sets this flag; it is passed on to deserializeProperty for
         * every member.
         */
        private boolean inUdtParameters = false;

        public PropertySetTypeAdapter(Class<? extends T> type, PropertyResolver resolver) {
            this(type, resolver, (Set<Property<?>>) null);
        }

        public PropertySetTypeAdapter(Class<? extends T> type, PropertyResolver resolver, boolean inUdtParameters) {
            this(type, resolver, (Set<Property<?>>) null);
            this.inUdtParameters = inUdtParameters;
        }

        public PropertySetTypeAdapter(Class<? extends T> type, PropertyResolver resolver, Set<Property<?>> excluded) {
            this.type = type;
            this.resolver = resolver;
            // A null exclusion set is replaced with an empty one, so serialize can test membership
            // without a null check.
            this.excluded = excluded != null ? excluded : new HashSet<>();
        }

        @Override
        public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            T ret;

            // When the configured type is an interface, the class named by the requested type is
            // loaded and instantiated instead. That type must be loadable, concrete and have an
            // accessible no-arg constructor; each reflection failure is rethrown as
            // JsonParseException.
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

            // Only JSON objects are accepted at this point; any other element makes
            // getAsJsonObject throw.
            JsonObject jsonObj = json.getAsJsonObject();
            deserializeJsonObject(jsonObj, context, ret);
            return ret;
        }

        /**
         * Supplies a stand-alone property with the given name and class when the resolver does not
         * know the member. With Object.class, deserializeProperty later retypes it from the
         * decoded value.
         */
        protected Property<?> propCoalesce(Property<?> maybeNull, String name, Class<?> clazz) {
            return (maybeNull == null) ? new BasicProperty<>(name, clazz) : maybeNull;
        }


        /**
         * Dispatches each member by case-insensitive name: the Value property's name, then "tags",
         * then everything else. The resolved property is computed for every member but used only
         * in the last branch.
         */
        private void deserializeJsonObject(JsonObject jsonObj, JsonDeserializationContext context, T ret) {
            for (Map.Entry<String, JsonElement> e : jsonObj.entrySet()) {
                String propName = e.getKey();
                JsonElement elem = e.getValue();
                Property<?> prop = resolver == null ? null : resolver.resolve(propName);

                if (WellKnownTagProps.Value.getName().equalsIgnoreCase(propName)) {
                    JsonElement jsonVal = e.getValue();

                    // The data type member is looked up on the whole object, so it may appear
                    // before or after the value. It is also stored separately when the loop
                    // reaches it through the generic branch.
                    JsonElement datatypeElement = jsonObj.get(WellKnownTagProps.DataType.getName());

                    // A binding is kept only when the target is a BoundPropertySet. Otherwise a
                    // binding object falls through to the typed or inferred paths; without a data
                    // type, deserializeUnknown turns it into a DocumentElement.
                    BoundValue bv = maybeDeserializeBoundValue(context, jsonVal);
                    if (bv != null && ret instanceof BoundPropertySet) {
                        ((BoundPropertySet) ret).setBoundValue(WellKnownTagProps.Value, bv);
                    } else if (datatypeElement == null) {
                        Object value;

                        // Without a data type, an array becomes an Object[] of inferred elements.
                        // For example, [1, 2.5, "a"] gives {Integer 1, Double 2.5, "a"}.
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

                        ret.set(WellKnownTagProps.Value, BasicQualifiedValue.fromObject(value));
                    } else {
                        String datatypeStr = datatypeElement.getAsString();
                        // valueOf is outside the try block below, so an unknown data type name
                        // escapes this method with IllegalArgumentException.
                        DataType d = DataType.valueOf(datatypeStr);

                        // A decoding error is logged, and the Value property is simply left unset.
                        try {
                            ret.set(WellKnownTagProps.Value, BasicQualifiedValue.fromObject(deserializeValue(context, d, jsonVal)));
                        } catch (Exception e1) {
                            LoggerEx.newBuilder().build(this.getClass()).error(String.format("Error parsing value. Data type: %s, value: %s", d, jsonVal == null ? null : jsonVal), e1);
                        }
                    }
                } else if (TagGson.Tags.getName().equalsIgnoreCase(propName)) {
                    JsonElement jsonVal = e.getValue();
                    List<BoundPropertySet> tags = new ArrayList<>();
                    // Each element becomes a BoundPropertySet through whatever adapter the Gson
                    // has for that type. A non-array value yields an empty list that is still
                    // stored.
                    if (jsonVal.isJsonArray()) {
                        for (JsonElement t : jsonVal.getAsJsonArray()) {
                            tags.add(context.deserialize(t, BoundPropertySet.class));
                        }
                    }
                    ret.set(EncodingProps.Tags, tags);
                } else {
                    // Bindings on other members are only recognized for BoundPropertySet targets.
                    // bv serves only as a test, and the object is deserialized again as a
                    // BoundValue for the stored binding.
                    BoundValue bv = ret instanceof BoundPropertySet ? maybeDeserializeBoundValue(context, elem) : null;
                    if (bv != null) {
                        ((BoundPropertySet) ret).setBoundValue(propCoalesce(prop, propName, Object.class), context.deserialize(elem.getAsJsonObject(), BoundValue.class));
                    } else {
                        deserializeProperty(ret, propCoalesce(prop, propName, Object.class), elem, inUdtParameters, context);
                    }
                }
            }
        }

        /**
         * Recognizes a binding only as a JSON object containing a "binding" key; returns null for
         * everything else.
         */
        protected BoundValue maybeDeserializeBoundValue(JsonDeserializationContext context, JsonElement jsonVal) {
            if (jsonVal.isJsonObject() && jsonVal.getAsJsonObject().has("binding")) {
                return context.deserialize(jsonVal, BoundValue.class);
            }
            return null;
        }

        /**
         * First tries the Gson adapter for the property's declared type. If that throws, the value
         * is inferred with deserializeUnknown and coerced to the declared type, with the failure
         * logged only at debug level.
         */
        private Object deserializePropertySafe(Property<?> property, JsonElement value, JsonDeserializationContext context) {
            try {
                return context.deserialize(value, property.getType());
            } catch (Exception e) {
                if (logger.isDebugEnabled()) {
                    logger.debugf("Unable to deserialize property '%s' of type '%s'", property.getName(), property.getType(), e);
                }

                Object v = deserializeUnknown(value, context);
                return TypeUtilities.coerceNullSafe(v, property.getType());
            }
        }

        /**
         * Decodes one member in one of three ways: inference for Object-typed properties,
         * ParameterTypeAdapter for UDT parameters, or the declared type with a fallback. For
         * Object-typed properties, the stored property is then retyped to match the value.
         */
        protected void deserializeProperty(T target, Property<?> property, JsonElement value, boolean inUdtParameters, JsonDeserializationContext context) throws JsonParseException {
            Object v;

            if (property.getType() == Object.class) {
                // could be anything. Differentiate between a numeric 1(true) and a boolean true
                v = TagGson.deserializeUnknown(value, context);
            } else if (WellKnownTagProps.Parameters.equals(property)) {

                // Resolves only when the Gson has an adapter registered for
                // UdtParameterDeserializer, as create() does.
                v = context.deserialize(value, UdtParameterDeserializer.class);
            } else {
                v = deserializePropertySafe(property, value, context);
            }

            // The property type is unknown, so derive it from the deserialized value.
            if (property.getType() == Object.class) {
                // A null value is typed as String. For example, an unresolved member 5 decodes to
                // Integer 5, and the property is then typed by
                // PropertyType.getFor(Integer.class).getJavaType().
                Class<?> vType = v == null ? String.class : v.getClass();

                // Special case, dealing with UDT deserialization, in which we roll through these ints and have no coherent
                // datatype to use here, so drop them in like they're some kind of lightweight Objects (which they are)
                boolean intUdtParameter = inUdtParameters && vType == Integer.class;

                // only do this if we're certain it's not a UDT param.
                if (!intUdtParameter) {
                    // Inside UDT parameters, Integer values keep Integer.class instead of being
                    // mapped through PropertyType.
                    vType = PropertyType.getFor(vType).getJavaType();
                }

                // The new property only replaces the argument for the value stored here; the
                // resolver is not changed.
                property = new BasicProperty(property.getName(), vType);
            }

            target.set(new PropertyValue(property, v));
        }

        /**
         * Writes each property under its name. Excluded properties are skipped, bound properties
         * are written as their BoundValue, the Value property gets special typing, and empty
         * Countable values are dropped.
         */
        @Override
        public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject ret = new JsonObject();
            boolean boundPS = src instanceof BoundPropertySet;

            for (Property<?> p : src.getProperties()) {
                if (excluded.contains(p)) {
                    continue;
                }

                // A bound property is written as its binding, not its current value, and the
                // binding takes precedence even for the Value property.
                if (boundPS && ((BoundPropertySet)src).isBound(p)) {
                    ret.add(p.getName(), context.serialize(((BoundPropertySet) src).getBoundValue(p), BoundValue.class));

                } else if (WellKnownTagProps.Value.getName().equals(p.getName())) {
                    QualifiedValue qv = src.get(WellKnownTagProps.Value);

                    if (qv == null) {
                        // The value member is written as an explicit JSON null rather than being
                        // left out.
                        ret.add(p.getName(), JsonNull.INSTANCE);
                    } else if (qv.getValue() instanceof Dataset) {
                        // A Dataset becomes a JSON string. It reads back as a Dataset through
                        // deserializeValue's DataSet case, or without a data type only when the
                        // string contains both "columns": and "rows":.
                        String ds = TypeUtilities.datasetToJSON((Dataset) qv.getValue()).toString();
                        ret.add(p.getName(), context.serialize(ds));
                    } else if(qv.getValue() instanceof Date) {
                        // Epoch milliseconds need the DateTime data type to read back as a Date.
                        // Without it, deserializeUnknown returns a number, and a millisecond count
                        // larger than an int holds comes back as a Double.
                        long timestamp = ((Date)qv.getValue()).getTime();
                        ret.add(p.getName(), context.serialize(timestamp));
                    } else if (qv.getValue() instanceof Date[]) {
                        ret.add(p.getName(), dateArrayToJson((Date[])qv.getValue()));
                    } else {
                        ret.add(p.getName(), context.serialize(qv.getValue()));
                    }
                } else {
                    boolean writeProp = true;
                    Object v = src.get(p);

                    // An empty Countable is omitted, so it reads back as unset rather than empty.
                    if (v instanceof Countable && ((Countable) v).getCount() == 0) {
                        writeProp = false;
                    }
                    if (writeProp) {
                        ret.add(p.getName(), context.serialize(src.get(p), p.getType()));
                    }
                }
            }

            return ret;
        }

    }
    // Serializes dates as epoch milliseconds; null entries become JSON null
    private static JsonArray dateArrayToJson(Date[] dates) {
        JsonArray arr = new JsonArray();
        // A null array is written as an empty JSON array, so null and empty read back alike.
        if (dates == null) {
            return arr;
        }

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
     * Decodes one JSON element as the given DataType. It handles array types first, then scalars.
     * Number format problems on blank strings yield the type's initial value; other failures are
     * logged and yield null, while non-blank number format errors are rethrown to the caller.
     */
    private static Object deserializeValue(JsonDeserializationContext context, DataType dataType, JsonElement jsonVal) throws Exception {
        try {
            Object o;

            // DataSet is excluded from the array handling.
            if (dataType != DataType.DataSet && dataType.isArray()) {
                // Array types are decoded element by element as the component type. For example, a
                // two-element JSON array gives a Java array of length 2, each element decoded
                // recursively and coerced.
                Class<?> javaCompType = dataType.getComponentDataType().getJavaType();

                // An array value is either a JSON array, or a Dataset whose first column
                // contains the array values.

                if (!jsonVal.isJsonArray()) {
                    // A non-array value is tried as a Dataset; when that fails, the recursive call
                    // logs and returns null, which leads to the null below.
                    Object maybeDS = deserializeValue(context, DataType.DataSet, jsonVal);
                    if (maybeDS instanceof Dataset) {
                        Dataset ds = (Dataset) maybeDS;
                        // Only a Dataset with at least one column whose first column type fits the
                        // component type is used. Each of its rows becomes one array element.
                        if (ds.getColumnCount() > 0) {
                            if (TypeUtilities.isAssignable(javaCompType, ds.getColumnType(0))) {
                                Object ret = Array.newInstance(javaCompType, ds.getRowCount());
                                for (int i = 0; i < ds.getRowCount(); i++) {
                                    Array.set(ret, i, TypeUtilities.coerceNullSafe(ds.getValueAt(i, 0), javaCompType));
                                }

                                return ret;
                            }
                        }
                    }

                    // not convertible to an array
                    return null;
                }

                JsonArray arry = jsonVal.getAsJsonArray();
                Object ret = Array.newInstance(javaCompType, arry.size());
                for (int i = 0; i < arry.size(); i++) {
                    // Deserialize each element as the component type and coerce it into the array
                    Array.set(ret, i, TypeUtilities.coerceNullSafe(deserializeValue(context, dataType.getComponentDataType(), arry.get(i)), javaCompType));
                }
                return ret;
            }

            // Scalar types read the primitive directly. An incompatible element makes the getter
            // throw, and that is handled by the catch blocks below; types not listed return null.
            switch (dataType) {
                case Boolean:
                    // A string primitive is parsed with Boolean.parseBoolean, so "yes" becomes
                    // false.
                    return jsonVal.getAsBoolean();
                case Int1:
                    // A number out of range narrows without error; 300 becomes the byte 44.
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
                case Document:
                    o = context.deserialize(jsonVal, DocumentElement.class);
                    break;
                case DataSet:
                    // We could come from 2 different places here. If we're a json string, try to reinterpret it as a Dataset.
                    // Otherwise, we were probably serialized using the datasetToJson format, which is a keyed object, for which a parsed JsonObject toString will work fine.
                    String jsonString = jsonVal.isJsonPrimitive() ? jsonVal.getAsString() : jsonVal.toString();
                    o = TypeUtilities.datasetFromJsonString(jsonString);
                    break;
                case DateTime:
                    {
                        Date date;
                        try {
                            // easy if it's numeric
                            date = new Date(jsonVal.getAsLong());
                        } catch (NumberFormatException e) {
                            // if not, try manually parsing as a Timestamp
                            try {
                                // Timestamp.valueOf accepts only the JDBC timestamp escape format
                                // and throws for anything else.
                                Timestamp t = Timestamp.valueOf(jsonVal.getAsString());
                                date = new Date(t.getTime());
                            } catch (Exception e2) {
                                // if all else fails, employ fuzzy parsing.
                                date = TypeUtilities.toDate(jsonVal.getAsString());
                            }
                        }
                        return date;
                    }
                case String:
                case Text:
                    return jsonVal.getAsString();
                default:
                    return null;
            }

            return o;
        } catch (NumberFormatException nfe) {
            // if the string we want to be a number is blank, use the class's initial value
            if (StringUtils.isBlank(jsonVal.getAsString())) {
                return TypeUtilities.getInitValueForClass(dataType.getJavaType());
            }
            // Non-blank numeric errors are passed on; the callers in this file log them.
            throw nfe;
        } catch (Exception e) {
            // just set the thing to null at this point and log exception
            logger.debug("Error processing value", e);
        }

        return null;
    }

    /**
     * Types a JSON element with no declared data type. Numbers become Integer or Double, booleans
     * stay booleans, strings may become Datasets, objects become DocumentElement and arrays become
     * DocumentArray.
     */
    protected static Object deserializeUnknown(JsonElement value, JsonDeserializationContext context) {
        if (value.isJsonNull()) {
            return null;
        } else if (value.isJsonPrimitive()) {
            JsonPrimitive p = value.getAsJsonPrimitive();
            Object v;
            if (p.isNumber()) {
                // A number becomes Integer only when its text has no decimal point and the value
                // fits an int. For example, 7 gives Integer 7, 7.0 gives Double 7.0, and
                // 5000000000 gives Double because getAsInt differs from getAsDouble.
                if (!p.getAsString().contains(".") && p.getAsDouble() == p.getAsInt()) {
                    v = p.getAsInt();
                } else {
                    v = p.getAsDouble();
                }
            } else if (p.isBoolean()) {
                // Booleans are kept separate from numbers, so true never becomes 1.
                v = p.getAsBoolean();
            } else {
                String str = p.getAsString();
                try {
                    // Datasets are a little different, and can be serialized either way, depending on context.
                    // We have to guess if a String is a Dataset, by syntax.
                    if (!StringUtils.isBlank(str) && str.contains("\"columns\":") && str.contains("\"rows\":")) {
                        v = TypeUtilities.datasetFromJsonString(str);
                    } else {
                        v = str;
                    }
                } catch (Exception e) {
                    v = str;
                }
            }

            return v;
        } else if (value.isJsonObject()) {
            return DocumentElement.fromJson(value);
        } else if (value.isJsonArray()) {
            return DocumentArray.fromJson(value.getAsJsonArray());
        }

        // Reached only by an element that is none of null, primitive, object or array.
        return value.getAsString();
    }
    /**
     * Has no members; it exists only as a type key that routes UDT parameter JSON to
     * ParameterTypeAdapter.
     */
    private static class UdtParameterDeserializer {
    }
}
