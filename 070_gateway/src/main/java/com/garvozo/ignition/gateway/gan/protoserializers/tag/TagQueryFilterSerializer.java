/*
 * Converts tag query filters between the Java TagQueryFilter model and the TagQueryFilterPB
 * protobuf message, in both directions. toProtobufMessage writes either just a continuation point,
 * or the max results, the options, the return properties and a map of conditions keyed by a
 * well-known tag property name or by one of the fixed keys below. fromProtobufMessage reads the
 * same keys back and replays each condition into a TagQuery.Builder. Each condition kind has a
 * private serialize/deserialize pair that shares one map key, so both sides must agree on keys and
 * on enum number mappings. Property conditions travel as JSON made by one shared static Gson
 * instance and are attached after the query is built.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.tag;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.ComparisonOperator;
import com.garvozo.ignition.common.alarming.query.Condition;
import com.garvozo.ignition.common.alarming.query.conditions.PropertyCondition;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.protocolbuffers.BasicPropertyProto.BasicPropertyPB;
import com.garvozo.ignition.common.protocolbuffers.ComparisonOperatorProto.ComparisonOperatorPB;
import com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.InheritanceRelationshipPB;
import com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.TagObjectTypePB;
import com.garvozo.ignition.common.protocolbuffers.TagQueryFilterProto.ComparisonConditionPB;
import com.garvozo.ignition.common.protocolbuffers.TagQueryFilterProto.ConditionPB;
import com.garvozo.ignition.common.protocolbuffers.TagQueryFilterProto.HierarchyItemPB;
import com.garvozo.ignition.common.protocolbuffers.TagQueryFilterProto.NodeIdConditionPB;
import com.garvozo.ignition.common.protocolbuffers.TagQueryFilterProto.OptionsPB;
import com.garvozo.ignition.common.protocolbuffers.TagQueryFilterProto.PropertyConditionPB;
import com.garvozo.ignition.common.protocolbuffers.TagQueryFilterProto.QualityConditionPB;
import com.garvozo.ignition.common.protocolbuffers.TagQueryFilterProto.SetConditionPB;
import com.garvozo.ignition.common.protocolbuffers.TagQueryFilterProto.TagObjectTypeConditionPB;
import com.garvozo.ignition.common.protocolbuffers.TagQueryFilterProto.TagPathWithoutSourceConditionPB;
import com.garvozo.ignition.common.protocolbuffers.TagQueryFilterProto.TagQueryFilterPB;
import com.garvozo.ignition.common.protocolbuffers.TagQueryFilterProto.TagQueryPB;
import com.garvozo.ignition.common.protocolbuffers.TagQueryFilterProto.TypeHierarchyConditionPB;
import com.garvozo.ignition.common.protocolbuffers.TagQueryFilterProto.ValueQualityConditionPB;
import com.garvozo.ignition.common.protocolbuffers.TagQueryFilterProto.ValueSourceConditionPB;
import com.garvozo.ignition.common.tags.browsing.NodeAttribute;
import com.garvozo.ignition.common.tags.config.TagPropertyDirectory;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.InheritanceRelationship;
import com.garvozo.ignition.common.tags.query.TagQuery;
import com.garvozo.ignition.common.tags.query.TagQueryFilter;
import com.garvozo.ignition.common.tags.query.conditions.AnyOfCondition;
import com.garvozo.ignition.common.tags.query.conditions.NodeIdCondition;
import com.garvozo.ignition.common.tags.query.conditions.SetCondition;
import com.garvozo.ignition.common.tags.query.conditions.TagPathWithoutSourceCondition;
import com.garvozo.ignition.common.tags.query.conditions.TypeHierarchyCondition;
import com.garvozo.ignition.common.tags.query.conditions.TypeHierarchyCondition.TypeHierarchyClause;
import com.garvozo.ignition.common.tags.query.conditions.ValueQualityCondition;
import com.garvozo.ignition.common.util.ProtoGsonUtils;
import com.garvozo.ignition.gateway.gan.protoserializers.QualityCodeSerializer;
import com.garvozo.metro.api.MetroProtobufRegistry;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.api.ex.SerializableNotFoundException;
import com.garvozo.metro.impl.protoserializers.AnyObjectSerializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Apart from the static Gson, each instance holds only final helpers and a logger set in the
 * constructor, so a call leaves no state behind between messages.
 */
public class TagQueryFilterSerializer implements ProtobufSerializable<TagQueryFilter, TagQueryFilterPB> {

    /**
     * These are the map keys for conditions that have no well-known tag property name. The writer
     * and the reader both use these same constants, so a condition written under one key is looked
     * up under that key again.
     */
    private static final String HIERARCHY_FIELD = "hierarchy";
    private static final String ATTRIBUTES_FIELD = "attributes";
    private static final String PROPERTIES_FIELD = "properties";
    private static final String NODE_ID_FIELD = "node-id";

    // Need to include properties here
    private final static Gson queryGson;

    static {
        // Builds the Gson once, when the class loads, and every instance shares it for property
        // conditions in both directions.
        GsonBuilder ret = new GsonBuilder();
        // Allows NaN and infinite float or double values inside condition JSON, which Gson
        // otherwise rejects when writing.
        ret.serializeSpecialFloatingPointValues();
        // PropertyCondition is written and read by its own GsonAdapter, built with the
        // TagPropertyDirectory singleton, rather than by Gson's default reflection.
        ret.registerTypeAdapter(PropertyCondition.class, new PropertyCondition.GsonAdapter(TagPropertyDirectory.getInstance()));
        queryGson = ret.create();
    }

    /**
     * Converts quality codes inside quality conditions in both directions.
     */
    private final QualityCodeSerializer qcSerializer;
    /**
     * Converts the default values of return properties to and from protobuf Any-style messages.
     */
    private final AnyObjectSerializer anyObjectSerializer;
    private final Logger logger;

    public TagQueryFilterSerializer() {
        qcSerializer = new QualityCodeSerializer();
        anyObjectSerializer = new AnyObjectSerializer();
        // The logger name is the fixed prefix plus the simple class name. It is used only when
        // attribute ids fail to resolve during deserialization.
        logger = LoggerFactory.getLogger("gateway.serializers." + getClass().getSimpleName());
    }

    @Override
    public TagQueryFilterPB getProtoMsgInstance() {
        // Empty prototype of the message type this serializer produces and accepts.
        return TagQueryFilterPB.getDefaultInstance();
    }

    @Override
    public TagQueryFilterPB toProtobufMessage(TagQueryFilter filter) throws ProtobufSerializationException {
        var builder = TagQueryFilterPB.newBuilder();

        // A continuation request carries only the continuation point, with no max results and no
        // query. fromProtobufMessage checks hasContinuationPoint first, which mirrors this early
        // return.
        if (filter.getContinuationPoint() != null) {
            builder.setContinuationPoint(filter.getContinuationPoint());
            return builder.build();
        }

        builder.setMaxResults(filter.getMaxResults());

        // Without a continuation point the filter must hold a query with non-null options. Both
        // are dereferenced without checks.
        TagQuery query = filter.getQuery();
        var queryBuilder = TagQueryPB.newBuilder();

        // Serialize Options
        OptionsPB optionsPb = OptionsPB.newBuilder()
            .setIncludeUdtDefinitions(query.getOptions().includeUdtDefinitions)
            .setIncludeUdtMembers(query.getOptions().includeUdtMembers)
            .build();
        queryBuilder.setOptions(optionsPb);

        // Serialize Return Properties
        Set<Property<?>> properties = query.getReturnProperties();
        // Each return property is written as its name, its type's Java class name (for example
        // "java.lang.String") and an optional default value. The reader resolves that class name
        // through the registry first and then through Class.forName.
        List<BasicPropertyPB> returnPropPbs = new ArrayList<>(properties.size());
        for (var prop: properties) {
            BasicPropertyPB.Builder propBuilder = BasicPropertyPB.newBuilder();
            propBuilder.setName(prop.getName());
            propBuilder.setType(prop.getType().getName());
            // A null default leaves the field unset, so hasDefaultValue is false on the reader and
            // the default comes back as null.
            if (prop.getDefaultValue() != null) {
                propBuilder.setDefaultValue(anyObjectSerializer.toProtobufMessage(prop.getDefaultValue()));;
            }
            returnPropPbs.add(propBuilder.build());
        }
        queryBuilder.addAllReturnProperties(returnPropPbs);

        // Each known key dispatches to one helper, which casts the stored condition to the type it
        // expects. A key holding a different condition type would throw ClassCastException. Keys
        // not listed here are not written at all.
        Map<String, Condition<?>> srcMap = query.getSerializableConditions();
        if (srcMap.containsKey(WellKnownTagProps.Path.getName()))
            serializePathFilter(srcMap, queryBuilder);

        if (srcMap.containsKey(WellKnownTagProps.Quality.getName()))
            serializeQualityFilter(srcMap, queryBuilder);

        if (srcMap.containsKey(WellKnownTagProps.ValueSource.getName()))
            serializeValueSourceFilter(srcMap, queryBuilder);

        if (srcMap.containsKey(WellKnownTagProps.TagType.getName()))
            serializeTagTypeFilter(srcMap, queryBuilder);

        if (srcMap.containsKey(HIERARCHY_FIELD))
            serializeHierarchyFilter(srcMap, queryBuilder);

        if (srcMap.containsKey(ATTRIBUTES_FIELD))
            serializeAttributesFilter(srcMap, queryBuilder);

        if (srcMap.containsKey(PROPERTIES_FIELD))
            serializePropertiesFilter(srcMap, queryBuilder);

        if (srcMap.containsKey(NODE_ID_FIELD))
            serializeNodeIdFilter(srcMap, queryBuilder);

        builder.setTagQuery(queryBuilder.build());
        return builder.build();
    }

    @Override
    public TagQueryFilter fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {

        // The cast assumes the registry passed this serializer's own message type. Any other
        // message throws ClassCastException.
        TagQueryFilterPB pb = (TagQueryFilterPB) theMessage;
        if (pb.hasContinuationPoint())
            return TagQueryFilter.newContinuation(pb.getContinuationPoint());

        TagQueryFilter filter = new TagQueryFilter();
        // If the message has no tag query, the protobuf getter returns the default instance. That
        // yields false options, no return properties and an empty conditions map.
        TagQueryPB queryPb = pb.getTagQuery();
        Map<String, ConditionPB> srcMap = queryPb.getConditionsMap();

        // Deserialize Options
        OptionsPB optionsPB = queryPb.getOptions();
        TagQuery.Options options = TagQuery.Options.builder()
            .includeUdtMembers(optionsPB.getIncludeUdtMembers())
            .includeUdtDefinitions(optionsPB.getIncludeUdtDefinitions())
            .build();

        var builder = TagQuery.newBuilder();

        // Deserialize Return Properties
        List<BasicPropertyPB> returnPropPbs = queryPb.getReturnPropertiesList();
        Property<?>[] returnProps = new Property<?>[returnPropPbs.size()];
        for (int i=0; i < returnPropPbs.size(); i++) {
            BasicPropertyPB returnPropPb = returnPropPbs.get(i);

            Class<?> clazz = null;
            // Type names are resolved in two steps: the Metro registry first, then a plain class
            // lookup. If both fail, the whole message fails, and the error names the property and
            // its type string.
            try {
                clazz = MetroProtobufRegistry.get().getJavaClassFor(returnPropPb.getType());
            } catch (SerializableNotFoundException ex) {
                // Ignore, we'll try a normal class lookup to cover the built-in types
                try {
                    clazz = Class.forName(returnPropPb.getType());
                } catch (ClassNotFoundException e) {
                    throw new ProtobufDeserializationException(String.format("Could not locate class for property with name '%s' and type '%s'", returnPropPb.getName(), returnPropPb.getType()));
                }
            }
            Object defaultValue = null;
            if (returnPropPb.hasDefaultValue()) {
                defaultValue = anyObjectSerializer.fromProtobufMessage(returnPropPb.getDefaultValue());
            }
            // The raw Class cast is needed because BasicProperty is generic and its type is known
            // only at runtime.
            Property<?> property = new BasicProperty(returnPropPb.getName(), (Class) clazz, defaultValue);
            returnProps[i] = property;
        }

        builder.returnProperties(returnProps);


        builder.options(options);

        // These keys and this order match the writer. The properties key is handled separately
        // below, because the builder has no method for it.
        if (srcMap.containsKey(WellKnownTagProps.Path.getName()))
            deserializePathFilter(srcMap, builder);

        if (srcMap.containsKey(WellKnownTagProps.Quality.getName()))
            deserializeQualityFilter(srcMap, builder);

        if (srcMap.containsKey(WellKnownTagProps.ValueSource.getName()))
            deserializeValueSourceFilter(srcMap, builder);

        if (srcMap.containsKey(WellKnownTagProps.TagType.getName()))
            deserializeTagTypeFilter(srcMap, builder);

        if (srcMap.containsKey(HIERARCHY_FIELD))
            deserializeHierarchyFilter(srcMap, builder);

        if (srcMap.containsKey(ATTRIBUTES_FIELD))
            deserializeAttributesFilter(srcMap, builder);

        if (srcMap.containsKey(NODE_ID_FIELD))
            deserializeNodeIdFilter(srcMap, builder);

        TagQuery tagQuery = builder.build();

        // PropertyConditions are not part of the tag query builder, but we can add them in afterwards
        if (srcMap.containsKey(PROPERTIES_FIELD)) {
            PropertyCondition propCondition = deserializePropertiesFilter(srcMap);
            tagQuery.and(TagQuery.PROPERTIES, propCondition);
        }

        filter.setQuery(tagQuery);
        // Max results is read only on this path. An unset field reads as 0.
        filter.setMaxResults(pb.getMaxResults());
        return filter;
    }

    private void serializePathFilter(Map<String, Condition<?>> srcMap, TagQueryPB.Builder builder) {
        String fieldName = WellKnownTagProps.Path.getName();
        TagPathWithoutSourceCondition condition = (TagPathWithoutSourceCondition) srcMap.get(fieldName);

        // Convert the TagPath objects to String for transmission
        List<String> stringPaths = new ArrayList<>(condition.getPaths().size());
        // Each sub-path is sent as its toString form. deserializePathFilter turns these strings
        // back into paths through builder.path.
        for (TagPathWithoutSourceCondition.SubPathCondition path : condition.getPaths()) {
            stringPaths.add(path.getPath().toString());
        }

        var pb = TagPathWithoutSourceConditionPB.newBuilder()
            .addAllPaths(stringPaths)
            .build();

        var conditionPB = ConditionPB.newBuilder()
            .setTagPathNoSourceCondition(pb)
            .build();
        builder.putConditions(fieldName, conditionPB);
    }

    /**
     * Each string path becomes one builder.path call, in the order received, so three transmitted
     * paths produce three calls.
     */
    private void deserializePathFilter(Map<String, ConditionPB> srcMap, TagQuery.Builder builder) {
        ConditionPB conditionPB = srcMap.get(WellKnownTagProps.Path.getName());
        TagPathWithoutSourceConditionPB pb = conditionPB.getTagPathNoSourceCondition();
        List<String> paths = pb.getPathsList();

        for (String stringPath : paths) {
            builder.path(stringPath);
        }
    }

    private void serializeQualityFilter(Map<String, Condition<?>> srcMap, TagQueryPB.Builder builder) throws ProtobufSerializationException {
        String fieldName = WellKnownTagProps.Quality.getName();
        ValueQualityCondition condition = (ValueQualityCondition) srcMap.get(fieldName);

        var subConditions = condition.getConditions();
        List<QualityConditionPB> conditionPbs = new ArrayList<>(subConditions.size());
        // Each sub-condition keeps its exact flag next to its serialized quality code. The reader
        // uses that flag to choose between an exact match and a level match.
        for (var subCondition : subConditions) {
            QualityConditionPB qcPb = QualityConditionPB.newBuilder()
                .setQuality(qcSerializer.toProtobufMessage(subCondition.quality))
                .setExact(subCondition.exact)
                .build();
            conditionPbs.add(qcPb);
        }

        var pb = ValueQualityConditionPB.newBuilder()
            .addAllQualityConditions(conditionPbs)
            .build();

        var conditionPb = ConditionPB.newBuilder()
            .setValueQualityCondition(pb)
            .build();
        builder.putConditions(fieldName, conditionPb);
    }

    private void deserializeQualityFilter(Map<String, ConditionPB> srcMap, TagQuery.Builder builder) throws ProtobufDeserializationException {
        ConditionPB conditionPB = srcMap.get(WellKnownTagProps.Quality.getName());

        ValueQualityConditionPB pb = conditionPB.getValueQualityCondition();
        List<QualityConditionPB> qcPbs = pb.getQualityConditionsList();
        for (QualityConditionPB qcPb : qcPbs) {
            QualityCode qc = qcSerializer.fromProtobufMessage(qcPb.getQuality());
            // Exact conditions go through qualityIs, and all others through qualityLevelIs. This
            // mirrors the exact flag written by serializeQualityFilter.
            if (qcPb.getExact()) {
                builder.qualityIs(qc);
            } else {
                builder.qualityLevelIs(qc);
            }
        }
    }

    private void serializeValueSourceFilter(Map<String, Condition<?>> srcMap, TagQueryPB.Builder builder) {
        String fieldName = WellKnownTagProps.ValueSource.getName();
        // Raw cast to AnyOfCondition. The allowed value sources are plain strings, sent unchanged.
        AnyOfCondition<String> condition =  (AnyOfCondition) srcMap.get(fieldName);

        var values = condition.getAllowedValues();
        ValueSourceConditionPB pb = ValueSourceConditionPB.newBuilder()
            .addAllStringValues(values)
            .build();

        var conditionPb = ConditionPB.newBuilder()
            .setValueSourceCondition(pb)
            .build();
        builder.putConditions(fieldName, conditionPb);
    }

    /**
     * Each received string becomes one builder.valueSource call, in message order.
     */
    private void deserializeValueSourceFilter(Map<String, ConditionPB> srcMap, TagQuery.Builder builder) {
        ConditionPB conditionPB = srcMap.get(WellKnownTagProps.ValueSource.getName());
        ValueSourceConditionPB pb = conditionPB.getValueSourceCondition();
        List<String> stringValues = pb.getStringValuesList();
        for (String val: stringValues) {
            builder.valueSource(val);
        }
    }

    private void serializeTagTypeFilter(Map<String, Condition<?>> srcMap, TagQueryPB.Builder builder) throws ProtobufSerializationException {
        String fieldName = WellKnownTagProps.TagType.getName();
        AnyOfCondition<TagObjectType> condition = (AnyOfCondition) srcMap.get(fieldName);

        // Convert the TagObjectType objects to PB for transmission
        var values = condition.getAllowedValues();
        List<TagObjectTypePB> tagTypePbs = new ArrayList<>(values.size());
        for (TagObjectType val : values) {
            // Mapped by position: the Java constant at ordinal n is sent as the protobuf value
            // numbered n. This relies on both enums listing the same kinds in the same order.
            tagTypePbs.add(TagObjectTypePB.forNumber(val.ordinal()));
        }
        TagObjectTypeConditionPB pb = TagObjectTypeConditionPB.newBuilder()
            .addAllTagObjectTypes(tagTypePbs)
            .build();

        var conditionPB = ConditionPB.newBuilder()
            .setTagObjectTypeCondition(pb)
            .build();
        builder.putConditions(fieldName, conditionPB);
    }

    private void deserializeTagTypeFilter(Map<String, ConditionPB> srcMap, TagQuery.Builder builder) throws ProtobufDeserializationException {
        ConditionPB conditionPB = srcMap.get(WellKnownTagProps.TagType.getName());
        TagObjectTypeConditionPB tagTypePb = conditionPB.getTagObjectTypeCondition();
        List<TagObjectTypePB> tagEnumPbs = tagTypePb.getTagObjectTypesList();
        for (TagObjectTypePB pb : tagEnumPbs) {
            // Read back by the protobuf constant's declaration position, used as an index into
            // TagObjectType.values(). This equals the number written above while the protobuf enum
            // numbers its values 0, 1, 2 and so on in order.
            TagObjectType tagType = TagObjectType.values()[pb.ordinal()];
            builder.tagObjectType(tagType);
        }
    }

    private void serializeHierarchyFilter(Map<String, Condition<?>> srcMap, TagQueryPB.Builder builder) throws ProtobufSerializationException {
        String fieldName = HIERARCHY_FIELD;
        // The hierarchy entry is a TypeHierarchyClause wrapping a list of conditions. Each one is
        // written as a type id plus a relationship, and the relationship is mapped by ordinal the
        // same way as tag types.
        TypeHierarchyClause clause = (TypeHierarchyClause) srcMap.get(fieldName);

        List<TypeHierarchyCondition> conditions = clause.getConditions();
        List<HierarchyItemPB> items = new ArrayList<>(conditions.size());
        for (TypeHierarchyCondition item : conditions) {
            InheritanceRelationshipPB relationship = InheritanceRelationshipPB.forNumber(item.getRelationship().ordinal());
            HierarchyItemPB pb = HierarchyItemPB.newBuilder()
                .setRelationship(relationship)
                .setTypeId(item.getTypeId())
                .build();
            items.add(pb);
        }
        TypeHierarchyConditionPB topPb = TypeHierarchyConditionPB.newBuilder()
            .addAllItems(items)
            .build();

        var conditionPb = ConditionPB.newBuilder()
            .setHierarchyCondition(topPb)
            .build();
        builder.putConditions(fieldName, conditionPb);
    }

    private void deserializeHierarchyFilter(Map<String, ConditionPB> srcMap, TagQuery.Builder builder) throws ProtobufDeserializationException {
        ConditionPB conditionPB = srcMap.get(HIERARCHY_FIELD);
        TypeHierarchyConditionPB pb = conditionPB.getHierarchyCondition();
        for (HierarchyItemPB itemPb: pb.getItemsList()) {
            // Here the protobuf number is the index into InheritanceRelationship.values(), so
            // number 1 selects the Java constant at ordinal 1.
            InheritanceRelationship relationship = InheritanceRelationship.values()[itemPb.getRelationship().getNumber()];
            builder.inheritanceHierarchy(itemPb.getTypeId(), relationship);
        }
    }

    private void serializeAttributesFilter(Map<String, Condition<?>> srcMap, TagQueryPB.Builder builder) {
        String fieldName = ATTRIBUTES_FIELD;
        SetCondition<NodeAttribute> condition = (SetCondition<NodeAttribute>) srcMap.get(fieldName);

        // Node attributes are sent only by their id strings. The reader resolves them back through
        // NodeDescriptionSerializer.
        List<String> attributesAsList = condition.getValues().stream().map(att -> att.getId()).toList();

        var pb = SetConditionPB.newBuilder()
            .addAllAttributes(attributesAsList)
            .build();

        var conditionPb = ConditionPB.newBuilder()
            .setSetCondition(pb)
            .build();
        builder.putConditions(fieldName, conditionPb);
    }

    private void deserializeAttributesFilter(Map<String, ConditionPB> srcMap, TagQuery.Builder builder) {
        ConditionPB conditionPB = srcMap.get(ATTRIBUTES_FIELD);
        SetConditionPB pb = conditionPB.getSetCondition();

        List<NodeAttribute> attributes = new ArrayList<>();
        List<String> attList = pb.getAttributesList();
        for (int i=0; i<attList.size(); i++) {
            // An unknown id is logged and skipped rather than failing the message, so the filter
            // can end up with fewer attributes than were sent. If none resolve, the builder gets
            // an empty array.
            NodeAttribute att = NodeDescriptionSerializer.getNodeAttribute(attList.get(i));
            if (att == null) {
                logger.warn("Tag attribute '%s' was not found, it will not be in the filter".formatted(attList.get(i)));
            } else {
                attributes.add(att);
            }
        }

        builder.attributes(attributes.toArray(new NodeAttribute[0]));
    }

    /**
     * The property condition is turned into a Gson JSON tree with the shared adapter.
     * ProtoGsonUtils then converts that tree into its protobuf form, and
     * deserializePropertiesFilter reverses both steps.
     */
    private void serializePropertiesFilter(Map<String, Condition<?>> srcMap, TagQueryPB.Builder builder) {
        String fieldName = PROPERTIES_FIELD;
        PropertyCondition condition = (PropertyCondition) srcMap.get(fieldName);

        JsonElement json = queryGson.toJsonTree(condition);

        PropertyConditionPB pb = PropertyConditionPB.newBuilder()
            .setJson(ProtoGsonUtils.toProto(json))
            .build();

        ConditionPB conditionPB = ConditionPB.newBuilder()
            .setPropCondition(pb)
            .build();
        builder.putConditions(fieldName, conditionPB);
    }

    /**
     * Returns the condition instead of taking a builder, because fromProtobufMessage attaches it
     * to the already built TagQuery.
     */
    private PropertyCondition deserializePropertiesFilter(Map<String, ConditionPB> srcMap) {
        ConditionPB conditionPB = srcMap.get(PROPERTIES_FIELD);
        PropertyConditionPB pb = conditionPB.getPropCondition();

        PropertyCondition condition = queryGson.fromJson(ProtoGsonUtils.toJson(pb.getJson()), PropertyCondition.class);
        return condition;
    }

    private void serializeNodeIdFilter(Map<String, Condition<?>> srcMap, TagQueryPB.Builder builder) {
        String fieldName = NODE_ID_FIELD;
        NodeIdCondition nodeIdCondition = (NodeIdCondition) srcMap.get(fieldName);

        // Each node id comparison is written as the node id plus its operator, with the operator
        // mapped by ordinal into ComparisonOperatorPB.
        List<ComparisonConditionPB> pbs = new ArrayList<>(nodeIdCondition.getConditions().size());

        for (NodeIdCondition.Condition condition : nodeIdCondition.getConditions()) {
            ComparisonOperatorPB opPB = ComparisonOperatorPB.forNumber(condition.op.ordinal());
            ComparisonConditionPB conditionPB = ComparisonConditionPB.newBuilder()
                .setNodeId(condition.nodeId)
                .setComparison(opPB)
                .build();
            pbs.add(conditionPB);
        }

        NodeIdConditionPB pb = NodeIdConditionPB.newBuilder()
            .addAllConditions(pbs)
            .build();

        ConditionPB conditionPB = ConditionPB.newBuilder()
            .setNodeIdCondition(pb)
            .build();
        builder.putConditions(fieldName, conditionPB);
    }

    private void deserializeNodeIdFilter(Map<String, ConditionPB> srcMap, TagQuery.Builder builder) {
        ConditionPB conditionPB = srcMap.get(NODE_ID_FIELD);
        NodeIdConditionPB pb = conditionPB.getNodeIdCondition();

        for (ComparisonConditionPB comparison : pb.getConditionsList()) {
            // The protobuf operator number indexes ComparisonOperator.values(), which reverses the
            // ordinal mapping used when writing.
            ComparisonOperator co = ComparisonOperator.values()[comparison.getComparison().getNumber()];
            builder.nodeId(comparison.getNodeId(), co);
        }
    }
}
