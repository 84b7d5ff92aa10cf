package com.garvozo.ignition.common.tags.query;

import com.google.common.base.Preconditions;
import com.garvozo.ignition.common.ComparisonOperator;
import com.garvozo.ignition.common.alarming.query.AbstractFilter;
import com.garvozo.ignition.common.alarming.query.Condition;
import com.garvozo.ignition.common.alarming.query.Field;
import com.garvozo.ignition.common.alarming.query.conditions.PropertyCondition;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.browsing.NodeAttribute;
import com.garvozo.ignition.common.tags.config.TagPropertyDirectory;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.InheritanceRelationship;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.tags.query.conditions.AnyOfCondition;
import com.garvozo.ignition.common.tags.query.conditions.NodeIdCondition;
import com.garvozo.ignition.common.tags.query.conditions.OrClause;
import com.garvozo.ignition.common.tags.query.conditions.SetCondition;
import com.garvozo.ignition.common.tags.query.conditions.TagPathWithoutSourceCondition;
import com.garvozo.ignition.common.tags.query.conditions.TypeHierarchyCondition;
import com.garvozo.ignition.common.tags.query.conditions.TypeHierarchyContext;
import com.garvozo.ignition.common.tags.query.conditions.ValueQualityCondition;
import com.garvozo.ignition.common.util.LoggerEx;

import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * A "filter" to match Tags against complex queries. The filter is composed of multiple conditions, keyed by field,
 * along with {@link #getOptions() options} and an optional set of return properties.
 */
public class TagQuery extends AbstractFilter<TagQueryTarget> {

    private static final long serialVersionUID = 1L;

    // JSON Value labels
    private static final String KEY_CONDITION = "condition";
    private static final String KEY_RETURN = "returnProperties";

    // query options
    private Options options = Options.DEFAULT;

    // properties requested for the results; null if none were requested
    private Set<Property<?>> returnProperties = null;

    /**
     * Get the read-only options for this filter
     */
    public Options getOptions() {
        return options;
    }

    /**
     * Sets the options. Used by the builder and by JSON deserialization.
     */
    private void setOptions(Options options) {
        this.options = options;
    }

    // Returns the conditions keyed by the field name.
    public Map<String, Condition<?>> getSerializableConditions() {
        HashMap<String, Condition<?>> ret = new HashMap<>();
        Map<Field<TagQueryTarget, ?, ?>, Condition<?>> map = super.getRawConditions();
        // Conditions are keyed by field name; fields sharing a name would collapse to one entry.
        map.entrySet().forEach((entry) -> {
            Field field = entry.getKey();
            Condition<?> condition = entry.getValue();
            ret.put(field.getName(), condition);
        });
        return ret;
    }

    /**
     * The path must match the set of paths.
     */
    public static final Field<TagQueryTarget, TagPath, TagPathWithoutSourceCondition> PATH = new Field<TagQueryTarget, TagPath, TagPathWithoutSourceCondition>(
            WellKnownTagProps.Path.getName()) {
        @Override
        public TagPath getValueFor(TagQueryTarget target) {
            // this field is a TagPath context field; it is provided from the context as a field.
            return target.getPath();
        }
    };

    /**
     * Quality of the tag must match.
     */
    public static final Field<TagQueryTarget, QualityCode, ValueQualityCondition> QUALITY = new Field<TagQueryTarget, QualityCode, ValueQualityCondition>(
            WellKnownTagProps.Quality.getName()) {
        @Override
        public QualityCode getValueFor(TagQueryTarget target) {
            QualifiedValue v = target.getPropertyValue(WellKnownTagProps.Value);
            // A tag with no value reports Uncertain rather than null, so quality conditions always
            // have a code to compare.
            return (v == null) ? QualityCode.Uncertain : v.getQuality();
        }
    };

    /**
     * The source type of the tag must be one of the types.
     */
    public static final Field<TagQueryTarget, String, AnyOfCondition<String>> VALUE_SOURCE = new Field<TagQueryTarget, String, AnyOfCondition<String>>(
            WellKnownTagProps.ValueSource.getName()) {
        @Override
        public String getValueFor(TagQueryTarget target) {
            return target.getPropertyValue(WellKnownTagProps.ValueSource);
        }
    };

    /**
     * The tag type must match.
     */
    public static final Field<TagQueryTarget, TagObjectType, AnyOfCondition<TagObjectType>> TAG_TYPE = new Field<TagQueryTarget, TagObjectType, AnyOfCondition<TagObjectType>>(
            WellKnownTagProps.TagType.getName()) {
        @Override
        public TagObjectType getValueFor(TagQueryTarget target) {
            return target.getPropertyValue(WellKnownTagProps.TagType);
        }
    };

    /**
     * The inheritance hierarchy conditions.
     */
    public static final Field<TagQueryTarget, TypeHierarchyContext, TypeHierarchyCondition.TypeHierarchyClause> TYPE_HIERARCHY = new Field<TagQueryTarget, TypeHierarchyContext, TypeHierarchyCondition.TypeHierarchyClause>(
            "hierarchy") {
        @Override
        public TypeHierarchyContext getValueFor(TagQueryTarget target) {
            return target;
        }
    };

    /**
     * The attribute set must include a particular set of attributes.
     */
    public static final Field<TagQueryTarget, Set<NodeAttribute>, SetCondition<NodeAttribute>> NODE_ATTRIBUTES = new Field<TagQueryTarget, Set<NodeAttribute>, SetCondition<NodeAttribute>>(
            "attributes") {
        @Override
        public Set<NodeAttribute> getValueFor(TagQueryTarget target) {
            return target.getNodeDescription().getAttributes();
        }
    };

    /**
     * The tag properties must satisfy the property condition.
     */
    public static final Field<TagQueryTarget, PropertySet, PropertyCondition> PROPERTIES = new Field<TagQueryTarget, PropertySet, PropertyCondition>(
            "properties") {
        @Override
        public PropertySet getValueFor(TagQueryTarget target) {
            // Ensure that the NodeId is always returned in this result
            String nodeId = target.getNodeId().toString();
            // The wrapper answers the TagId property with the node id even though the underlying
            // property model may not hold it, so property conditions can match on TagId.
            return new NodeIdPropertySet(nodeId, target);
        }
    };

    /**
     * The node id must match.
     */
    public static final Field<TagQueryTarget, String, NodeIdCondition> NODE_ID = new Field<TagQueryTarget, String, NodeIdCondition>(
            "node-id") {
        @Override
        public String getValueFor(TagQueryTarget target) {
            return target.getNodeId().toString();
        }
    };


    /**
     * Return an instance of the builder that is used to create a tag filter
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    protected LoggerEx getLogger() {
        return LOGGER;
    }

    // Return the requested properties
    public Set<Property<?>> getReturnProperties() {
        /*
        if results are requested for properties, use those properties, otherwise return an empty set
         */
        return (this.returnProperties == null) ? Collections.emptySet() : returnProperties;
    }

    /**
     * Add properties to the return list.
     *
     * @param properties the properties to return. Properties from multiple calls are combined.
     */
    private synchronized void addReturnProperties(Property<?>... properties) {
        // The varargs array itself must be non-null; null elements are still added to the set.
        Preconditions.checkNotNull(properties);
        if (this.returnProperties == null) {
            // Created lazily so that "no properties requested" stays null, which
            // getReturnProperties turns into an empty set.
            this.returnProperties = new HashSet<>();
        }
        this.returnProperties.addAll(Arrays.asList(properties));
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        TagQuery tagQuery = (TagQuery) o;
        return Objects.equals(returnProperties, tagQuery.returnProperties);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), returnProperties);
    }

    public static class Builder {

        /**
         * The builder mutates and returns this same instance, so calls made on the builder after
         * build() also change the built query.
         */
        TagQuery filter = new TagQuery();

        private Builder() {
            // explicitly hide constructor for builder.
        }


        /**
         * Set the options of the query
         */
        public Builder options(Options options) {
            filter.setOptions(options);
            return this;
        }

        /**
         * Adds a path to the path condition of the query. Paths that cannot be parsed are ignored.
         *
         * @param path the path to match
         */
        public Builder path(String path) {
            // Unparseable paths are dropped silently; if every path fails, no path condition is
            // created and paths are not restricted at all.
            TagPath tp = TagPathParser.parseSafe(path);
            if (tp != null) {
                TagPathWithoutSourceCondition pc =
                    this.filter.getConditionFor(TagQuery.PATH);

                if (pc == null) {
                    // create an empty condition and add it
                    pc = new TagPathWithoutSourceCondition();
                    this.filter.and(TagQuery.PATH, pc);
                }
                pc.addPath(tp);
            }
            return this;
        }

        /**
         * filter for tags exactly matching the provided quality.
         */
        public Builder qualityIs(QualityCode code) {
            return quality(code, true);
        }

        /**
         * filter for tags matching the level of the provided quality.
         */
        public Builder qualityLevelIs(QualityCode level) {
            return quality(level, false);
        }


        /**
         * Filter for the quality of a tag, either matching the exact quality code or only its level.
         *
         * @param quality      provides the quality specifics
         * @param exactQuality true to match the exact quality code, false to match only the level
         * @return this builder
         */
        protected Builder quality(QualityCode quality, boolean exactQuality) {
            ValueQualityCondition qc =
                this.filter.getConditionFor(TagQuery.QUALITY);
            if (qc == null) {
                qc = new ValueQualityCondition();
                this.filter.and(TagQuery.QUALITY, qc);
            }
            qc.is(quality, exactQuality);
            return this;
        }

        /**
         * Add a tag type condition. These conditions are "ored" together. Therefore, IF the condition is used, one of the
         * values must be found.
         *
         * @param type the tag type to add
         * @return this builder
         */
        public Builder tagObjectType(TagObjectType type) {
            AnyOfCondition<TagObjectType> tc =
                this.filter.getConditionFor(TagQuery.TAG_TYPE);
            if (tc == null) {
                tc = new AnyOfCondition<>();
                this.filter.and(TagQuery.TAG_TYPE, tc);
            }
            tc.add(type);
            return this;

        }

        /**
         * Add a tag id condition.
         */
        public Builder nodeId(String nodeId, ComparisonOperator op) {
            NodeIdCondition condition = filter.getConditionFor(TagQuery.NODE_ID);
            if (condition == null) {
                condition = new NodeIdCondition();
                filter.and(TagQuery.NODE_ID, condition);
            }
            condition.add(nodeId, op);
            return this;
        }

        /**
         * Add a ValueSource that the tag must match to be returned.
         * Note: this implicitly sets the TagType condition to be "AtomicTag"
         *
         * @param id the value source identifier
         */
        public Builder valueSource(String id) {
            AnyOfCondition<String> c =
                this.filter.getConditionFor(TagQuery.VALUE_SOURCE);
            if (c == null) {
                c = new AnyOfCondition<>();
                this.filter.and(TagQuery.VALUE_SOURCE, c);
            }
            c.add(id);
            // A value source only exists on atomic tags, so the type condition is narrowed too. If
            // other tag types were added earlier, AtomicTag is just one more alternative in the
            // same any-of condition.
            tagObjectType(TagObjectType.AtomicTag);
            return this;
        }

        /**
         * Add an attribute set.
         */
        public Builder attributes(NodeAttribute... attributes) {
            Preconditions.checkNotNull(attributes);

            SetCondition<NodeAttribute> c =
                this.filter.getConditionFor(TagQuery.NODE_ATTRIBUTES);
            if (c == null) {
                c = new SetCondition<>();
                // Set only when the condition is first created, so every attribute passed in any
                // call must be present on the tag.
                c.setRequiresAllValues(true);
                this.filter.and(TagQuery.NODE_ATTRIBUTES, c);
            }
            Stream.of(attributes).forEach(c::add);

            return this;
        }

        /**
         * Add a match condition for a super Type Hierarchy clause.
         */
        public Builder superType(String typeId) {
            return inheritanceHierarchy(typeId, InheritanceRelationship.SuperType);
        }

        /**
         * Add a match condition for a arbitrary type Hierarchy clause.
         */
        public Builder inheritanceHierarchy(String typeId, InheritanceRelationship relationship) {
            // get the or/and type hierarchy clause
            TypeHierarchyCondition.TypeHierarchyClause clause = filter.getConditionFor(
                TagQuery.TYPE_HIERARCHY);
            if (clause == null) {
                clause = new TypeHierarchyCondition.TypeHierarchyClause();
                this.filter.and(TagQuery.TYPE_HIERARCHY, clause);
            }
            // add the type in
            clause.addCondition(new TypeHierarchyCondition(typeId, relationship));
            return this;
        }

        protected PropertyCondition getPropertyCondition() {
            PropertyCondition pc = this.filter.getConditionFor(TagQuery.PROPERTIES);
            if (pc == null) {
                pc = new PropertyCondition();
                this.filter.and(TagQuery.PROPERTIES, pc);
            }
            return pc;
        }

        /**
         * Add an required property condition to the query.
         */
        public Builder andProperty(Property<?> property, ComparisonOperator op, Object v) {
            getPropertyCondition().requiredProperty(property, v, op);
            return this;
        }


        /**
         * Add an required property condition to the query.
         */
        public Builder andProperty(String propertyName, ComparisonOperator op, Object v) {
            getPropertyCondition().requiredProperty(propertyName, v, op);
            return this;
        }

        /**
         * Add an alternate property condition to the query.
         */
        public Builder orProperty(Property<?> property, ComparisonOperator op, Object v) {
            // The Property overload is reduced to its name, so it behaves exactly like the String
            // form.
            return orProperty(property.getName(), op, v);
        }

        /**
         * Add an alternate property condition to the query.
         */
        public Builder orProperty(String propertyName, ComparisonOperator op, Object v) {
            getPropertyCondition().optionalProperty(propertyName, v, op);
            return this;
        }


        public Builder propertyDefined(Property<?> property) {
            getPropertyCondition().defined(property);
            return this;
        }

        public Builder propertyDefined(String propertyName) {
            getPropertyCondition().defined(propertyName);
            return this;
        }

        public Builder propertyNotDefined(Property<?> property) {
            getPropertyCondition().notDefined(property);
            return this;
        }

        public Builder propertyNotDefined(String propertyName) {
            getPropertyCondition().notDefined(propertyName);
            return this;
        }

        public Builder propertyOverridden(Property<?> property) {
            getPropertyCondition().overridden(property);
            return this;
        }

        public Builder propertyOverridden(String propertyName) {
            getPropertyCondition().overridden(propertyName);
            return this;
        }

        /**
         * Add properties to be returned with the results.
         */
        public Builder returnProperties(Property<?>... properties) {
            filter.addReturnProperties(properties);
            return this;
        }

        /**
         * Set the group condition that is evaluated over properties.
         */
        public Builder propertyGroup(PropertyCondition.GroupPropertyCondition condition) {
            getPropertyCondition().setGroupCondition(condition);
            return this;
        }

        public TagQuery build() {
            return filter;
        }
    }


    /**
     * Creates a Gson instance configured to serialize tag queries.
     */
    public static class TagQueryGson {

        public static Gson create() {
            GsonBuilder ret = new GsonBuilder();
            ret.setPrettyPrinting();
            ret.serializeSpecialFloatingPointValues();
            ret.registerTypeAdapter(TagQuery.class, new TagQueryTypeAdapter());
            ret.registerTypeAdapter(TagPathWithoutSourceCondition.class,
                new TagPathWithoutSourceCondition.GsonAdapter());
            ret.registerTypeAdapter(NodeAttribute.class,
                new NodeAttribute.GsonAdapter()
            );
            // Registered for the type hierarchy so subclasses of AnyOfCondition also use this
            // adapter.
            ret.registerTypeHierarchyAdapter(AnyOfCondition.class, new AnyOfCondition.GsonAdapter());
            ret.registerTypeAdapter(ValueQualityCondition.class, new ValueQualityCondition.GsonAdapter());
            ret.registerTypeAdapter(PropertyCondition.class,
                new PropertyCondition.GsonAdapter(TagPropertyDirectory.getInstance()));
            ret.registerTypeAdapter(TypeHierarchyCondition.TypeHierarchyClause.class,
                new OrClause.GsonAdapter<>(TypeHierarchyCondition.TypeHierarchyClause.class,
                    TypeHierarchyCondition.class));
            return ret.create();
        }

    }

    /**
     * Options controlling whether UDT members and definitions are included.
     */
    public static class Options implements Serializable {

        public final boolean includeUdtMembers;
        public final boolean includeUdtDefinitions;


        private Options(boolean includeUdtMembers, boolean includeUdtDefinitions) {
            this.includeUdtMembers = includeUdtMembers;
            this.includeUdtDefinitions = includeUdtDefinitions;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Options options = (Options) o;
            return includeUdtMembers == options.includeUdtMembers &&
                includeUdtDefinitions == options.includeUdtDefinitions;
        }

        @Override
        public int hashCode() {
            return Objects.hash(includeUdtMembers, includeUdtDefinitions);
        }

        public static Options.Builder builder() {
            return new Builder();
        }

        public static Builder builder(Options options) {
            return Options.builder().
                includeUdtDefinitions(options.includeUdtDefinitions).
                includeUdtMembers(options.includeUdtMembers);
        }

        /**
         * Mutable public static; reassigning it changes the default for every new TagQuery.
         */
        public static Options DEFAULT = builder().build();


        public static class Builder {

            private boolean includeUdtMembers = true;

            private boolean includeUdtDefinitions = false;


            public Builder includeUdtMembers(boolean includeUdtMembers) {
                this.includeUdtMembers = includeUdtMembers;
                return this;
            }

            public Builder includeUdtDefinitions(boolean includeUdtDefinitions) {
                this.includeUdtDefinitions = includeUdtDefinitions;
                return this;
            }

            public Options build() {
                return new Options(includeUdtMembers, includeUdtDefinitions);
            }
        }

    }

    /**
     * Serialization support for Tag Query filters.
     */
    protected static class TagQueryTypeAdapter implements JsonDeserializer<TagQuery>, JsonSerializer<TagQuery> {

        // define the set of field names
        static Map<String, FieldDescriptor> fieldIndex = new HashMap<>();

        static {
            // any static field that is assignable from Field<..> is declared as a filter field and added to the lookup index
            for (java.lang.reflect.Field f : TagQuery.class.getDeclaredFields()) {
                try {
                    // Only static fields typed exactly as Field (or a supertype of it) qualify, so
                    // each public query field constant must keep the declared type
                    // Field<TagQueryTarget, ?, ?>; a field declared as a subclass type is not
                    // indexed and its JSON key would be rejected as unknown.
                    if (f.getType().isAssignableFrom(Field.class) && Modifier.isStatic(f.getModifiers())) {
                        // This is a static Field belonging to the enclosing class
                        ParameterizedType ftype = (ParameterizedType) f.getGenericType();
                        Field<?, ?, ?> value = null;
                        // Passing null is valid only because the field is static.
                        value = (Field<?, ?, ?>) f.get(null);
                        // Keys are lower-cased here and at lookup, so "Path", "path" and "PATH"
                        // all resolve to the same field. Two fields whose names differ only by
                        // case would overwrite each other. The third type argument (the condition
                        // class) is what the deserializer uses to pick the condition type.
                        fieldIndex.put(value.getName().toLowerCase(),
                            new FieldDescriptor(value, ftype.getActualTypeArguments()[2]));
                    }
                } catch (IllegalAccessException e) {
                    // Not expected; only static field declarations of this class are read.
                    e.printStackTrace();
                }
            }
        }

        @Override
        public JsonElement serialize(TagQuery tagQuery, Type type, JsonSerializationContext context) {
            JsonObject ret = new JsonObject();
            ret.add("options", context.serialize(tagQuery.options));
            JsonObject conditions = new JsonObject();
            tagQuery.getRawConditions().forEach((v, c) -> {
                conditions.add(v.getName(), context.serialize(c));
            });

            ret.add(KEY_CONDITION, conditions);

            // The return list is written only when non-empty. Since null and empty both read back
            // as no entry, an empty requested set round-trips to null and the two queries may then
            // differ in equals.
            if (!tagQuery.getReturnProperties().isEmpty()) {
                JsonArray retProps = new JsonArray();
                tagQuery.getReturnProperties().stream().map(Property::getName).forEach(retProps::add);
                ret.add(KEY_RETURN, retProps);
            }

            return ret;
        }

        @Override
        public TagQuery deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context)
            throws JsonParseException {
            TagQuery ret = new TagQuery();
            JsonObject query = jsonElement.getAsJsonObject();
            // A missing "options" key gives the same values as Options.DEFAULT: UDT members
            // included, UDT definitions excluded.
            Options options = query.has("options") ?
                context.deserialize(query.get("options"), Options.class) :
                Options.builder().build();
            ret.setOptions(options);

            if (query.has(KEY_CONDITION)) {
                JsonObject conditions = query.getAsJsonObject(KEY_CONDITION);
                Iterator<Map.Entry<String, JsonElement>> iter = conditions.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, JsonElement> e = iter.next();
                    String field = e.getKey();
                    FieldDescriptor fd = fieldIndex.get(StringUtils.lowerCase(field));
                    if (fd == null) {
                        // Any unrecognized condition key fails the whole parse rather than being
                        // skipped, so an older reader cannot accept queries that use fields it
                        // does not define.
                        throw new JsonParseException(String.format("Unknown field type '%s'", field));
                    }
                    Condition<?> condition = context.deserialize(e.getValue(), fd.getConditionType());
                    ret.addRawCondition(fd.getField(), condition);
                }

                // Return properties are only read when a condition clause exists; a query without
                // "condition" is rejected below before they are looked at.
                if (query.has(KEY_RETURN)) {
                    // resolve each property name through the tag property directory
                    query.getAsJsonArray(KEY_RETURN)
                        .iterator()
                        .forEachRemaining(e -> {
                            // locateNotNull is expected to fail on a name the directory does not
                            // know, so one bad return property aborts deserialization.
                            ret.addReturnProperties(TagPropertyDirectory.getInstance().locateNotNull(e.getAsString()));
                        });
                }
                return ret;
            }
            // An empty "condition" object is accepted; only a missing key is an error.
            throw new JsonParseException("Query does not have a 'condition' clause");
        }

        // descriptor used for deserialization dispatching
        protected static class FieldDescriptor {
            Field<?, ?, ?> field;
            Type conditionClass;

            public FieldDescriptor(Field<?, ?, ?> field, Type conditionClass) {
                this.field = field;
                this.conditionClass = conditionClass;
            }

            public Field<?, ?, ?> getField() {
                return this.field;
            }

            public Type getConditionType() {
                return this.conditionClass;
            }
        }
    }

    /**
     * Field that reads a single property from the property model of the tag.
     *
     * @param <T> the property value type
     */
    public static class TagPropertyField<T> extends Field<TagQueryTarget, T, Condition<T>> {

        Property<T> targetProperty;

        public TagPropertyField(Property<T> property) {
            super(property.getName());
            this.targetProperty = property;
        }

        public Property<T> getTargetProperty() {
            return targetProperty;
        }

        @Override
        public T getValueFor(TagQueryTarget target) {
            return target.getPropertyModel().getOrDefault(targetProperty);
        }
    }

    /**
     * Implements an overlay property set that provides the nodeId to cross-reference.
     */
    private static class NodeIdPropertySet implements PropertySet {

        private final String nodeId;

        private final TagQueryTarget delegate;

        private final PropertySet properties;

        NodeIdPropertySet(String nodeId, TagQueryTarget delegate) {
            this.nodeId = nodeId;
            this.delegate = delegate;
            this.properties = delegate.getPropertyModel();
        }

        @Override
        public int getCount() {
            // Count, contents and iteration come from the underlying model and do not include the
            // overlaid TagId.
            return properties.getCount();
        }

        @Override
        public <T> void set(Property<T> prop, T value) {
            throw new UnsupportedOperationException("PropertySet is immutable.");
        }

        @Override
        public void set(PropertyValue propValue) {
            throw new UnsupportedOperationException("PropertySet is immutable.");
        }

        @Override
        public void remove(Property<?> prop) {
            throw new UnsupportedOperationException("PropertySet is immutable.");
        }

        @Override
        public boolean isExtended(Property<?> prop) {
            return properties.isExtended(prop);
        }

        @Override
        public boolean isInherited(Property<?> prop) {
            return properties.isInherited(prop);
        }


        @Override
        public Collection<Property<?>> getProperties() {
            return properties.getProperties();
        }

        @Override
        public <T> @Nullable T get(Property<T> prop) {
            if (TagQueryProps.TagId.equals(prop)) {
                return (T) nodeId;
            } else {
                return delegate.getPropertyValue(prop);
            }
        }

        @Override
        public boolean contains(Property<?> prop) {
            return properties.contains(prop);
        }

        @Override
        public <T> @Nullable T getOrElse(Property<T> prop, T value) {
            // Same TagId override as get, ignoring the supplied fallback.
            if (TagQueryProps.TagId.equals(prop)) {
                return (T) nodeId;
            } else {
                return delegate.getPropertyValueOrElse(prop, value);
            }
        }

        @NonNull
        @Override
        public Iterator<PropertyValue> iterator() {
            return properties.iterator();
        }
    }

    private static final LoggerEx LOGGER = LoggerEx.newBuilder().build("tags.query.filter");
}
