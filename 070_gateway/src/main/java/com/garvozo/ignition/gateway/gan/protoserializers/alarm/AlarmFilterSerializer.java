/*
 * Converts alarm filters to and from the AlarmFilterPB protobuf message in both directions.
 * toProtobufMessage copies the filter's flag bits and remote provider ids, then looks up eleven
 * fixed condition names in the filter's serializable conditions map and, for each one present, has
 * a helper encode that condition as a ConditionPB stored under the same name. fromProtobufMessage
 * rebuilds the filter from the flags, adds the parsed provider ids, and for each of the same
 * eleven names found in the message's conditions map has the matching helper decode it and and it
 * into the filter. Each serialize helper must write the same ConditionPB case and fields that its
 * deserialize partner reads. Both directions share the path serializers and the property-condition
 * Gson held in fields.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.alarm;

import com.google.protobuf.Message;
import com.google.protobuf.ProtocolStringList;
import com.garvozo.ignition.common.ComparisonOperator;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.AlarmFilterBuilder;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.AlarmState;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.alarming.config.WellKnownAlarmPropertyDirectory;
import com.garvozo.ignition.common.alarming.query.Condition;
import com.garvozo.ignition.common.alarming.query.conditions.DateTimeCondition;
import com.garvozo.ignition.common.alarming.query.conditions.DisplayThenSourceCondition;
import com.garvozo.ignition.common.alarming.query.conditions.EnumCondition;
import com.garvozo.ignition.common.alarming.query.conditions.PathCondition;
import com.garvozo.ignition.common.alarming.query.conditions.PropertyCondition;
import com.garvozo.ignition.common.alarming.query.conditions.SourceOrDisplayCondition;
import com.garvozo.ignition.common.alarming.query.conditions.StringCondition;
import com.garvozo.ignition.common.alarming.query.conditions.StringEnumCondition;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.AlarmEnumsProto;
import com.garvozo.ignition.common.protocolbuffers.AlarmFilterProto;
import com.garvozo.ignition.common.protocolbuffers.AlarmFilterProto.AlarmFilterPB.Builder;
import com.garvozo.ignition.common.protocolbuffers.AlarmFilterProto.ConditionPB;
import com.garvozo.ignition.common.protocolbuffers.AlarmFilterProto.PathConditionPB;
import com.garvozo.ignition.common.protocolbuffers.AlarmFilterProto.SourceConditionPB;
import com.garvozo.ignition.common.protocolbuffers.AlarmFilterProto.SourceOrDisplayPathConditionPB;
import com.garvozo.ignition.common.protocolbuffers.ComparisonOperatorProto;
import com.garvozo.ignition.common.protocolbuffers.QualifiedPathProto;
import com.garvozo.ignition.common.protocolbuffers.StringPathProto;
import com.garvozo.ignition.common.protocolbuffers.StringPathProto.StringPathPB;
import com.garvozo.ignition.common.util.ProtoGsonUtils;
import com.garvozo.ignition.gateway.gan.protoserializers.QualifiedPathSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.StringPathSerializer;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.impl.protoserializers.ProtobufUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless between calls: every field is set once at construction and only read afterwards, so
 * one instance can handle many filters in turn.
 */
public class AlarmFilterSerializer implements ProtobufSerializable<AlarmFilter, AlarmFilterProto.AlarmFilterPB> {

    /**
     * The logger name is the fixed prefix plus the simple class name, so a subclass would log
     * under its own name.
     */
    private final Logger logger = LoggerFactory.getLogger("gateway.serializers." + this.getClass().getSimpleName());
    /**
     * Used by serializePathConditionPB for both directions' string paths, and by
     * deserializePathCondition to rebuild them.
     */
    private final StringPathSerializer stringPathSerializer = new StringPathSerializer();
    /**
     * Only used when serializing; qualified paths are rebuilt on the read side by parsing their
     * string form.
     */
    private final QualifiedPathSerializer qualifiedPathSerializer = new QualifiedPathSerializer();

    /**
     * The property directory is shared by the Gson adapter below, so property conditions are
     * written and read against the same set of known alarm properties.
     */
    private final WellKnownAlarmPropertyDirectory alarmPropDirectory = new WellKnownAlarmPropertyDirectory();
    /**
     * A type hierarchy adapter applies to PropertyCondition and all its subclasses, so any
     * concrete property condition is routed through the directory-aware adapter instead of Gson's
     * default reflection.
     */
    private final PropertyCondition.GsonAdapter propGsonAdapter = new PropertyCondition.GsonAdapter(alarmPropDirectory);
    /**
     * The same Gson instance serves serializePropsFilter and deserializePropsFilter, which keeps
     * the JSON shape written and the shape expected on read in step.
     */
    private final Gson propConditionGson = new GsonBuilder()
            .registerTypeHierarchyAdapter(PropertyCondition.class, propGsonAdapter)
            .create();

    /**
     * Returns the empty default instance of the message type this serializer handles.
     */
    @Override
    public AlarmFilterProto.AlarmFilterPB getProtoMsgInstance() {
        return AlarmFilterProto.AlarmFilterPB.getDefaultInstance();
    }

    /**
     * Builds the whole message in one builder; each condition helper only adds one entry to the
     * conditions map, so the helpers do not depend on each other's output.
     */
    @Override
    public AlarmFilterProto.AlarmFilterPB toProtobufMessage(AlarmFilter filter) throws ProtobufSerializationException {
        // The guard avoids formatting the filter into a string when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("Serializing AlarmFilter '%s'".formatted(filter));
        }

        // Flags travel as their raw numeric value and are restored on read through
        // AlarmFilterBuilder.instantiateFlags.
        AlarmFilterProto.AlarmFilterPB.Builder builder = AlarmFilterProto.AlarmFilterPB.newBuilder()
                .setFlags(filter.getFlags().getRawValue());

        // Remote provider UUIDs travel as their standard string form, for example
        // 123e4567-e89b-12d3-a456-426614174000, and are parsed back with UUID.fromString.
        builder.addAllSourceIds(filter.getRemoteProviderIds().stream()
                .map(UUID::toString)
                .toList());

        // The map is keyed by condition name; only the eleven names tested below are carried, so a
        // condition stored under any other name is left out of the message.
        var srcMap = filter.getSerializableConditions();

        // Each test uses the name of the constant, which is also the key the helper writes, so the
        // sender's key and the receiver's lookup key are the same string.
        if (srcMap.containsKey(AlarmFilter.SOURCE.getName())) {
            serializeSourceFilter(srcMap, builder);
        }

        if (srcMap.containsKey(AlarmFilter.PROVIDER.getName())) {
            serializeProviderFilter(srcMap, builder);
        }

        if (srcMap.containsKey(AlarmFilter.SOURCE_OR_DISPPATH.getName())) {
            serializeSrcOrDispPathFilter(srcMap, builder);
        }

        if (srcMap.containsKey(AlarmFilter.DISPPATH_THEN_SOURCE.getName())) {
            serializeDispThenSrcFilter(srcMap, builder);
        }

        if (srcMap.containsKey(AlarmFilter.PRIORITY.getName())) {
            serializePriorityFilter(srcMap, builder);
        }

        if (srcMap.containsKey(AlarmFilter.STATE.getName())) {
            serializeAlarmStateFilter(srcMap, builder);
        }

        if (srcMap.containsKey(AlarmFilter.PROPS.getName())) {
            serializePropsFilter(srcMap, builder);
        }

        if (srcMap.containsKey(AlarmFilter.EVENTTIME.getName())) {
            serializeEventTimeFilter(srcMap, builder);
        }

        if (srcMap.containsKey(AlarmFilter.DISPPATH.getName())) {
            serializeDisplayPathFilter(srcMap, builder);
        }

        if (srcMap.containsKey(AlarmFilter.EVENTUUID.getName())) {
            serializeEventIdFilter(srcMap, builder);
        }

        if (srcMap.containsKey(AlarmFilter.LAST_STATE.getName())) {
            serializeLastState(srcMap, builder);
        }

        return builder.build();
    }


    /**
     * Builds the filter first from its flags and then adds each decoded condition, so conditions
     * are layered on top of the flag state.
     */
    @Override
    public AlarmFilter fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        // Converting the message to JSON is done only when debug logging is on, since it walks the
        // whole message.
        if (logger.isDebugEnabled()) {
            logger.debug("Deserializing AlarmFilter from Protobuf message '%s'".formatted(
                    ProtobufUtil.protobufMsgToJson(theMessage)));
        }

        // The cast assumes the caller passes an AlarmFilterPB; any other message type throws
        // ClassCastException here.
        AlarmFilterProto.AlarmFilterPB pb = (AlarmFilterProto.AlarmFilterPB) theMessage;

        AlarmFilterBuilder filterBuilder = new AlarmFilterBuilder();
        AlarmFilter filter = filterBuilder.instantiateFlags(pb.getFlags()).build();

        // A malformed id is logged and skipped rather than failing the whole filter, so a message
        // with ids ["bad", valid] yields a filter with one provider id.
        for (String sourceId : pb.getSourceIdsList()) {
            try {
                filter.addRemoteProviderId(UUID.fromString(sourceId));
            } catch (IllegalArgumentException e) {
                logger.warn("Ignoring malformed remote provider id '{}' in AlarmFilter", sourceId, e);
            }
        }

        // Same eleven names as in toProtobufMessage; a name absent from the message simply adds no
        // condition.
        var srcMap = pb.getConditionsMap();

        if (srcMap.containsKey(AlarmFilter.SOURCE.getName())) {
            deserializeSourceFilter(srcMap, filter);
        }

        if (srcMap.containsKey(AlarmFilter.PROVIDER.getName())) {
            deserializeProviderFilter(srcMap, filter);
        }

        if (srcMap.containsKey(AlarmFilter.SOURCE_OR_DISPPATH.getName())) {
            deserializeSrcOrDispPathFilter(srcMap, filter);
        }

        if (srcMap.containsKey(AlarmFilter.DISPPATH_THEN_SOURCE.getName())) {
            deserializeDispThenSrcFilter(srcMap, filter);
        }

        if (srcMap.containsKey(AlarmFilter.PRIORITY.getName())) {
            deserializePriorityFilter(srcMap, filter);
        }

        if (srcMap.containsKey(AlarmFilter.STATE.getName())) {
            deserializeAlarmStateFilter(srcMap, filter);
        }

        if (srcMap.containsKey(AlarmFilter.PROPS.getName())) {
            deserializePropsFilter(srcMap, filter);
        }

        // The display path is decoded before the event time here, the reverse of the write order;
        // each condition goes under its own name, so the two steps do not touch each other's data.
        if (srcMap.containsKey(AlarmFilter.DISPPATH.getName())) {
            deserializeDisplayPathFilter(srcMap, filter);
        }

        if (srcMap.containsKey(AlarmFilter.EVENTTIME.getName())) {
            deserializeEventTimeFilter(srcMap, filter);
        }

        if (srcMap.containsKey(AlarmFilter.EVENTUUID.getName())) {
            deserializeEventIdFilter(srcMap, filter);
        }

        if (srcMap.containsKey(AlarmFilter.LAST_STATE.getName())) {
            deserializeLastState(srcMap, filter);
        }

        return filter;
    }


    /**
     * Writes the SOURCE condition as a SourceConditionPB holding one string per sub-path
     * condition.
     */
    private void serializeSourceFilter(Map<String, Condition<?>> srcMap, AlarmFilterProto.AlarmFilterPB.Builder builder) {
        String fieldName = AlarmFilter.SOURCE.getName();

        // Generic casts are unchecked at run time, so this line accepts any PathCondition; a path
        // that is not a QualifiedPath would only fail when the loop below reads it.
        @SuppressWarnings("unchecked")
        // QualifiedPath is the only path type we ever expect for this
        PathCondition<QualifiedPath> condition = (PathCondition<QualifiedPath>) srcMap.get(fieldName);

        AlarmFilterProto.SourceConditionPB.Builder pathBuilder = AlarmFilterProto.SourceConditionPB.newBuilder();

        // Only the path of each sub-condition is written; nothing else in the sub-condition
        // reaches the message.
        List<PathCondition.SubPathCondition<QualifiedPath>> qualifiedPaths = condition.getPaths();

        List<String> pbPaths = new ArrayList<>(qualifiedPaths.size());
        for (var qualifiedPath : qualifiedPaths) {
            // The text comes from QualifiedPath.toString and is read back with QualifiedPath.parse
            // in deserializeSourceFilter, so those two formats must stay compatible for a round
            // trip.
            pbPaths.add(qualifiedPath.getPath().toString());
        }

        pathBuilder.addAllQualifiedPaths(pbPaths);

        AlarmFilterProto.ConditionPB conditionPB = AlarmFilterProto.ConditionPB.newBuilder()
                .setSourceConditionPB(pathBuilder.build())
                .build();

        builder.putConditions(fieldName, conditionPB);
    }


    /**
     * Rebuilds the SOURCE PathCondition from the strings written by serializeSourceFilter, keeping
     * their order.
     */
    private void deserializeSourceFilter(Map<String, ConditionPB> srcMap, AlarmFilter filter) throws ProtobufDeserializationException {
        ConditionPB conditionPB = srcMap.get(AlarmFilter.SOURCE.getName());

        SourceConditionPB sourcePB = conditionPB.getSourceConditionPB();

        ProtocolStringList pathPBs = sourcePB.getQualifiedPathsList();
        QualifiedPath[] qualifiedPaths = new QualifiedPath[pathPBs.size()];
        int i = 0;
        // The index advances only after a successful parse; a failed parse throws, so the loop
        // never repeats the same index. For ["a","b"] the array gets two parsed paths at 0 and 1.
        while (i < pathPBs.size()) {
            String path = pathPBs.get(i);
            try {
                qualifiedPaths[i] = QualifiedPath.parse(path);
                i++;
            } catch (IOException e) {
                // One unparsable path fails the whole deserialization, unlike a malformed provider
                // id, which is only skipped.
                throw new ProtobufDeserializationException(
                        String.format("Could not parse '%s' into a QualifiedPath", path), e);
            }
        }
        PathCondition<QualifiedPath> condition = new PathCondition<>(qualifiedPaths);
        filter.and(AlarmFilter.SOURCE, condition);
    }


    /**
     * The PROVIDER condition is a plain list of strings, copied in order into a
     * StringEnumConditionPB.
     */
    private void serializeProviderFilter(Map<String, Condition<?>> srcMap, Builder builder) {
        String fieldName = AlarmFilter.PROVIDER.getName();
        StringEnumCondition condition = (StringEnumCondition) srcMap.get(fieldName);

        AlarmFilterProto.StringEnumConditionPB stringPB = AlarmFilterProto.StringEnumConditionPB.newBuilder()
                .addAllValues(Arrays.asList(condition.getValues()))
                .build();

        AlarmFilterProto.ConditionPB conditionPB = AlarmFilterProto.ConditionPB.newBuilder()
                .setStringEnumConditionPB(stringPB)
                .build();

        builder.putConditions(fieldName, conditionPB);
    }


    private void deserializeProviderFilter(Map<String, ConditionPB> srcMap, AlarmFilter filter) {
        ConditionPB conditionPB = srcMap.get(AlarmFilter.PROVIDER.getName());

        AlarmFilterProto.StringEnumConditionPB stringPB = conditionPB.getStringEnumConditionPB();

        ProtocolStringList providerVals = stringPB.getValuesList();

        // The zero-length array is only a type hint for toArray; the result is sized to the list,
        // and an empty list gives an empty condition.
        StringEnumCondition condition = new StringEnumCondition(providerVals.toArray(new String[0]));
        filter.and(AlarmFilter.PROVIDER, condition);
    }


    /**
     * Source-or-display and display-then-source conditions share the same inner PathConditionPB
     * encoding and differ only in the ConditionPB case that wraps it.
     */
    private void serializeSrcOrDispPathFilter(Map<String, Condition<?>> srcMap, Builder builder)
            throws ProtobufSerializationException {
        String fieldName = AlarmFilter.SOURCE_OR_DISPPATH.getName();
        SourceOrDisplayCondition condition = (SourceOrDisplayCondition) srcMap.get(fieldName);

        // Can throw ProtobufSerializationException if a path is neither qualified nor a string
        // path; the exception propagates out of toProtobufMessage.
        AlarmFilterProto.PathConditionPB pathConditionPB = serializePathConditionPB(condition.getPathCondition());

        AlarmFilterProto.SourceOrDisplayPathConditionPB pathPB = AlarmFilterProto.SourceOrDisplayPathConditionPB.newBuilder()
                .setPathConditionPB(pathConditionPB)
                .build();

        AlarmFilterProto.ConditionPB conditionPB = AlarmFilterProto.ConditionPB.newBuilder()
                .setSourceOrDisplayPathConditionPB(pathPB)
                .build();

        builder.putConditions(fieldName, conditionPB);
    }


    /**
     * Reverses serializeSrcOrDispPathFilter; the wrapped PathCondition can hold a mix of string
     * and qualified paths.
     */
    private void deserializeSrcOrDispPathFilter(Map<String, ConditionPB> srcMap, AlarmFilter filter)
            throws ProtobufDeserializationException {
        ConditionPB conditionPB = srcMap.get(AlarmFilter.SOURCE_OR_DISPPATH.getName());

        SourceOrDisplayPathConditionPB srcOrDispPB = conditionPB.getSourceOrDisplayPathConditionPB();

        PathCondition<Path> pathCondition = deserializePathCondition(srcOrDispPB.getPathConditionPB());

        SourceOrDisplayCondition condition = new SourceOrDisplayCondition(pathCondition);

        filter.and(AlarmFilter.SOURCE_OR_DISPPATH, condition);
    }


    /**
     * Same inner encoding as serializeSrcOrDispPathFilter, but stored in the
     * DisplayThenSourceConditionPB case, which deserializeDispThenSrcFilter reads.
     */
    private void serializeDispThenSrcFilter(Map<String, Condition<?>> srcMap, Builder builder)
            throws ProtobufSerializationException {
        String fieldName = AlarmFilter.DISPPATH_THEN_SOURCE.getName();
        DisplayThenSourceCondition condition = (DisplayThenSourceCondition) srcMap.get(fieldName);

        AlarmFilterProto.PathConditionPB pathConditionPB = serializePathConditionPB(condition.getPathCondition());

        AlarmFilterProto.DisplayThenSourceConditionPB pathPB = AlarmFilterProto.DisplayThenSourceConditionPB.newBuilder()
                .setPathConditionPB(pathConditionPB)
                .build();

        AlarmFilterProto.ConditionPB conditionPB = AlarmFilterProto.ConditionPB.newBuilder()
                .setDisplayThenSourceConditionPB(pathPB)
                .build();

        builder.putConditions(fieldName, conditionPB);
    }


    /**
     * Wraps the decoded PathCondition in a DisplayThenSourceCondition so the filter gets back the
     * same condition type it was built with.
     */
    private void deserializeDispThenSrcFilter(Map<String, ConditionPB> srcMap, AlarmFilter filter)
            throws ProtobufDeserializationException {
        ConditionPB conditionPB = srcMap.get(AlarmFilter.DISPPATH_THEN_SOURCE.getName());

        AlarmFilterProto.DisplayThenSourceConditionPB dispSrcPB = conditionPB.getDisplayThenSourceConditionPB();

        PathCondition<Path> pathCondition = deserializePathCondition(dispSrcPB.getPathConditionPB());

        DisplayThenSourceCondition condition = new DisplayThenSourceCondition(pathCondition);

        filter.and(AlarmFilter.DISPPATH_THEN_SOURCE, condition);
    }


    /**
     * Splits a mixed list of paths into two repeated fields by concrete type, since the message
     * keeps qualified and string paths in separate lists.
     */
    private PathConditionPB serializePathConditionPB(PathCondition<Path> pathCondition)
            throws ProtobufSerializationException {
        List<PathCondition.SubPathCondition<Path>> paths = pathCondition.getPaths();

        List<StringPathProto.StringPathPB> stringPBs = new ArrayList<>();
        List<QualifiedPathProto.QualifiedPathPB> pbQualifiedPaths = new ArrayList<>();

        // Only the path of each sub-condition is written; whatever else a sub-condition holds is
        // left out of the message.
        for (var subCond : paths) {
            Path path = subCond.getPath();
            // QualifiedPath is tested before StringPath, so each path lands in exactly one of the
            // two lists.
            if (path instanceof QualifiedPath qp) {
                pbQualifiedPaths.add(qualifiedPathSerializer.toProtobufMessage(qp));
            } else if (path instanceof StringPath sp) {
                stringPBs.add(stringPathSerializer.toProtobufMessage(sp));
            } else {
                // Any other Path implementation aborts the whole filter serialization instead of
                // being dropped without notice.
                throw new ProtobufSerializationException(
                        "Path class '%s' and object '%s' is unsupported for alarm filter serialization".formatted(path.getClass().getName(), path));
            }
        }

        return PathConditionPB.newBuilder()
                .addAllQualifiedPaths(pbQualifiedPaths)
                .addAllStringPaths(stringPBs)
                .build();
    }


    /**
     * Rebuilds a single Path array from the two repeated fields written by
     * serializePathConditionPB.
     */
    private PathCondition<Path> deserializePathCondition(PathConditionPB pathConditionPB)
            throws ProtobufDeserializationException {
        List<QualifiedPathProto.QualifiedPathPB> qpPbs = pathConditionPB.getQualifiedPathsList();
        List<StringPathProto.StringPathPB> spPBs = pathConditionPB.getStringPathsList();

        // The array is sized for both lists, so every slot is filled once both loops finish or an
        // exception is thrown.
        Path[] combined = new Path[qpPbs.size() + spPBs.size()];

        // Fill in any string paths first
        int idx = 0;
        // With two string paths and one qualified path, indices 0 and 1 hold the string paths and
        // index 2 the qualified path, whatever their order was before serialization.
        for (var stringPB : spPBs) {
            combined[idx] = stringPathSerializer.fromProtobufMessage(stringPB);
            idx++;
        }

        // Then any qualified paths. They should be after the string paths in the abstract Path array
        for (var qpPb : qpPbs) {
            try {
                // Qualified paths are rebuilt by parsing their string form, not through
                // qualifiedPathSerializer, so that form must parse back into the same path.
                combined[idx] = QualifiedPath.parse(qpPb.getAsString());
                idx++;
            } catch (IOException e) {
                throw new ProtobufDeserializationException(
                        String.format("Could not parse '%s' into a QualifiedPath", qpPb.getAsString()), e);
            }
        }

        return new PathCondition<>(combined);
    }


    /**
     * Each priority is sent as the proto enum constant whose number equals the Java ordinal, which
     * relies on the two enums listing values in the same order.
     */
    private void serializePriorityFilter(Map<String, Condition<?>> srcMap, Builder builder) {
        String fieldName = AlarmFilter.PRIORITY.getName();
        EnumCondition<AlarmPriority> condition = (EnumCondition<AlarmPriority>) srcMap.get(fieldName);

        List<AlarmEnumsProto.AlarmPriorityPB> pbs = new ArrayList<>();
        for (AlarmPriority priority : condition.getValues()) {
            pbs.add(AlarmEnumsProto.AlarmPriorityPB.forNumber(priority.ordinal()));
        }

        AlarmFilterProto.EnumConditionPB enumConditionPB = AlarmFilterProto.EnumConditionPB.newBuilder()
                .addAllPriorities(pbs)
                .build();

        AlarmFilterProto.ConditionPB conditionPB = AlarmFilterProto.ConditionPB.newBuilder()
                .setEnumConditionPB(enumConditionPB)
                .build();

        builder.putConditions(fieldName, conditionPB);
    }


    /**
     * Decodes priority numbers with AlarmPriority.fromIntValue, so the numbers written as ordinals
     * in serializePriorityFilter must be values that fromIntValue maps back to the same priority.
     */
    private void deserializePriorityFilter(Map<String, ConditionPB> srcMap, AlarmFilter filter) {
        ConditionPB conditionPB = srcMap.get(AlarmFilter.PRIORITY.getName());

        AlarmFilterProto.EnumConditionPB enumConditionPB = conditionPB.getEnumConditionPB();

        List<AlarmEnumsProto.AlarmPriorityPB> priorityPBs = enumConditionPB.getPrioritiesList();

        AlarmPriority[] vals = priorityPBs.stream()
                .map(pb -> AlarmPriority.fromIntValue(pb.getNumber()))
                .toArray(AlarmPriority[]::new);

        EnumCondition<AlarmPriority> enumCondition = new EnumCondition<>(vals);
        filter.and(AlarmFilter.PRIORITY, enumCondition);
    }


    /**
     * Uses the same EnumConditionPB message as priority and last state, but fills its states
     * field, so each reader must pick the field matching its key.
     */
    private void serializeAlarmStateFilter(Map<String, Condition<?>> srcMap, AlarmFilterProto.AlarmFilterPB.Builder builder) {
        String fieldName = AlarmFilter.STATE.getName();
        EnumCondition<AlarmState> condition = (EnumCondition<AlarmState>) srcMap.get(fieldName);

        List<AlarmEnumsProto.AlarmStatePB> pbs = new ArrayList<>();
        for (AlarmState state : condition.getValues()) {
            pbs.add(AlarmEnumsProto.AlarmStatePB.forNumber(state.ordinal()));
        }

        AlarmFilterProto.EnumConditionPB enumConditionPB = AlarmFilterProto.EnumConditionPB.newBuilder()
                .addAllStates(pbs)
                .build();

        AlarmFilterProto.ConditionPB conditionPB = AlarmFilterProto.ConditionPB.newBuilder()
                .setEnumConditionPB(enumConditionPB)
                .build();

        builder.putConditions(fieldName, conditionPB);
    }


    private void deserializeAlarmStateFilter(Map<String, ConditionPB> srcMap, AlarmFilter filter) {
        ConditionPB conditionPB = srcMap.get(AlarmFilter.STATE.getName());

        AlarmFilterProto.EnumConditionPB enumConditionPB = conditionPB.getEnumConditionPB();

        List<AlarmEnumsProto.AlarmStatePB> statePBs = enumConditionPB.getStatesList();

        // The wire number is used directly as an index into AlarmState.values(); for example
        // number 2 maps to the third constant, and a number past the last constant throws
        // ArrayIndexOutOfBoundsException.
        AlarmState[] vals = statePBs.stream()
                .map(pb -> AlarmState.values()[pb.getNumber()])
                .toArray(AlarmState[]::new);

        EnumCondition<AlarmState> enumCondition = new EnumCondition<>(vals);
        filter.and(AlarmFilter.STATE, enumCondition);
    }


    /**
     * Property conditions are not modeled field by field in protobuf; they are turned into a Gson
     * JSON tree and carried as a protobuf-encoded JSON value.
     */
    private void serializePropsFilter(Map<String, Condition<?>> srcMap,
                                      AlarmFilterProto.AlarmFilterPB.Builder builder) {
        String fieldName = AlarmFilter.PROPS.getName();
        PropertyCondition propCondition = (PropertyCondition) srcMap.get(fieldName);

        // The type hierarchy adapter registered on propConditionGson produces this tree.
        JsonElement json = propConditionGson.toJsonTree(propCondition);

        AlarmFilterProto.PropertyConditionPB pb = AlarmFilterProto.PropertyConditionPB.newBuilder()
                .setJson(ProtoGsonUtils.toProto(json))
                .build();

        AlarmFilterProto.ConditionPB conditionPB = AlarmFilterProto.ConditionPB.newBuilder()
                .setPropertyConditionPB(pb)
                .build();

        builder.putConditions(fieldName, conditionPB);
    }


    /**
     * Reverses serializePropsFilter by turning the protobuf JSON value back into a Gson tree and
     * letting the same adapter build the PropertyCondition.
     */
    private void deserializePropsFilter(Map<String, ConditionPB> srcMap, AlarmFilter filter) {
        ConditionPB conditionPB = srcMap.get(AlarmFilter.PROPS.getName());

        AlarmFilterProto.PropertyConditionPB pb = conditionPB.getPropertyConditionPB();

        JsonElement json = ProtoGsonUtils.toJson(pb.getJson());

        PropertyCondition propertyCondition = propConditionGson.fromJson(json, PropertyCondition.class);

        filter.and(AlarmFilter.PROPS, propertyCondition);
    }


    /**
     * Times are written as epoch milliseconds from Date.getTime, together with the inclusive and
     * not-in flags.
     */
    private void serializeEventTimeFilter(Map<String, Condition<?>> srcMap, AlarmFilterProto.AlarmFilterPB.Builder builder) {
        String fieldName = AlarmFilter.EVENTTIME.getName();
        DateTimeCondition condition = (DateTimeCondition) srcMap.get(fieldName);

        AlarmFilterProto.DateTimeConditionPB.Builder conditionBuilder = AlarmFilterProto.DateTimeConditionPB.newBuilder()
                .setStartDate(condition.getStart().getTime())
                .setInclusive(condition.isInclusive())
                .setNotIn(condition.isNotIn());

        // The end date is optional: it is set only when present, and deserializeEventTimeFilter
        // uses hasEndDate to tell an open-ended range from one that ends at epoch zero.
        if (condition.getEnd() != null) {
            conditionBuilder.setEndDate(condition.getEnd().getTime());
        }

        AlarmFilterProto.ConditionPB conditionPB = AlarmFilterProto.ConditionPB.newBuilder()
                .setDateTimeConditionPB(conditionBuilder.build())
                .build();

        builder.putConditions(fieldName, conditionPB);
    }


    private void deserializeEventTimeFilter(Map<String, ConditionPB> srcMap, AlarmFilter filter) {
        ConditionPB conditionPB = srcMap.get(AlarmFilter.EVENTTIME.getName());

        AlarmFilterProto.DateTimeConditionPB datePB = conditionPB.getDateTimeConditionPB();

        // With startDate 1000 and no end date in the message, the condition is rebuilt as start
        // 1000 ms and end null.
        Date startDate = new Date(datePB.getStartDate());
        Date endDate = datePB.hasEndDate() ? new Date(datePB.getEndDate()) : null;

        // The constructor takes notIn before inclusive, the reverse of the order the builder sets
        // them in serializeEventTimeFilter.
        DateTimeCondition dateCondition = new DateTimeCondition(
                startDate, endDate, datePB.getNotIn(), datePB.getInclusive());
        filter.and(AlarmFilter.EVENTTIME, dateCondition);
    }


    /**
     * Writes each display path as a StringPathPB of its parts, built here directly rather than
     * through stringPathSerializer.
     */
    private void serializeDisplayPathFilter(Map<String, Condition<?>> srcMap, AlarmFilterProto.AlarmFilterPB.Builder builder) {
        String fieldName = AlarmFilter.DISPPATH.getName();
        PathCondition<StringPath> condition = (PathCondition<StringPath>) srcMap.get(fieldName);

        AlarmFilterProto.DisplayPathConditionPB.Builder pathBuilder = AlarmFilterProto.DisplayPathConditionPB.newBuilder();

        List<PathCondition.SubPathCondition<StringPath>> stringPaths = condition.getPaths();

        List<StringPathPB> pbPaths = new ArrayList<>(stringPaths.size());
        for (var stringPath : stringPaths) {
            // For a path with parts ["Area", "Tank1"] the message gets parts Area and Tank1 in
            // that order.
            StringPathPB pathPB = StringPathPB.newBuilder()
                    .addAllParts(Arrays.stream(stringPath.getPath().getParts()).toList())
                    .build();

            pbPaths.add(pathPB);
        }

        pathBuilder.addAllStringPaths(pbPaths);

        AlarmFilterProto.ConditionPB conditionPB = AlarmFilterProto.ConditionPB.newBuilder()
                .setDisplayPathConditionPB(pathBuilder.build())
                .build();

        builder.putConditions(fieldName, conditionPB);
    }


    /**
     * Reverses serializeDisplayPathFilter by copying each part list into a new String array and
     * building a StringPath from it.
     */
    private void deserializeDisplayPathFilter(Map<String, ConditionPB> srcMap, AlarmFilter filter) {
        ConditionPB conditionPB = srcMap.get(AlarmFilter.DISPPATH.getName());

        AlarmFilterProto.DisplayPathConditionPB displayPathPB = conditionPB.getDisplayPathConditionPB();

        List<StringPathPB> pbPaths = displayPathPB.getStringPathsList();

        StringPath[] stringPaths = new StringPath[pbPaths.size()];
        for (int i = 0; i < pbPaths.size(); i++) {
            StringPathPB pbPath = pbPaths.get(i);
            // Copies the parts one by one so the StringPath gets its own plain array rather than
            // the message's list.
            String[] parts = new String[pbPath.getPartsCount()];
            for (int j = 0; j < pbPath.getPartsCount(); j++) {
                parts[j] = pbPath.getParts(j);
            }
            StringPath stringPath = new StringPath(parts);
            stringPaths[i] = stringPath;
        }
        PathCondition<StringPath> pathCondition = new PathCondition<>(stringPaths);
        filter.and(AlarmFilter.DISPPATH, pathCondition);
    }


    /**
     * The EVENTUUID condition carries the compared string and the operator; the operator travels
     * as the proto constant whose number equals the Java ordinal.
     */
    private void serializeEventIdFilter(Map<String, Condition<?>> srcMap, Builder builder) {
        String fieldName = AlarmFilter.EVENTUUID.getName();
        StringCondition condition = (StringCondition) srcMap.get(fieldName);

        ComparisonOperatorProto.ComparisonOperatorPB opPB =
                ComparisonOperatorProto.ComparisonOperatorPB.forNumber(condition.getOperator().ordinal());

        AlarmFilterProto.StringConditionPB stringPB = AlarmFilterProto.StringConditionPB.newBuilder()
                .setBaseValue(condition.getValue())
                .setComparisonOperatorPB(opPB)
                .build();

        AlarmFilterProto.ConditionPB conditionPB = AlarmFilterProto.ConditionPB.newBuilder()
                .setStringConditionPB(stringPB)
                .build();

        builder.putConditions(fieldName, conditionPB);
    }


    private void deserializeEventIdFilter(Map<String, ConditionPB> srcMap, AlarmFilter filter) {
        ConditionPB conditionPB = srcMap.get(AlarmFilter.EVENTUUID.getName());

        AlarmFilterProto.StringConditionPB stringPB = conditionPB.getStringConditionPB();

        String baseValue = stringPB.getBaseValue();
        ComparisonOperatorProto.ComparisonOperatorPB opPB = stringPB.getComparisonOperatorPB();

        // The operator number indexes ComparisonOperator.values(), so both enums must keep the
        // same order; a number past the last constant throws ArrayIndexOutOfBoundsException.
        StringCondition condition = new StringCondition(baseValue, ComparisonOperator.values()[opPB.getNumber()]);
        filter.and(AlarmFilter.EVENTUUID, condition);
    }


    /**
     * Writes the LAST_STATE transitions into the transitions field of EnumConditionPB, again
     * matching proto numbers to Java ordinals.
     */
    private void serializeLastState(Map<String, Condition<?>> srcMap, Builder builder) {
        String fieldName = AlarmFilter.LAST_STATE.getName();
        EnumCondition<AlarmStateTransition> condition = (EnumCondition<AlarmStateTransition>) srcMap.get(fieldName);

        List<AlarmEnumsProto.AlarmStateTransitionPB> pbs = new ArrayList<>();
        for (AlarmStateTransition transition : condition.getValues()) {
            pbs.add(AlarmEnumsProto.AlarmStateTransitionPB.forNumber(transition.ordinal()));
        }

        AlarmFilterProto.EnumConditionPB enumConditionPB = AlarmFilterProto.EnumConditionPB.newBuilder()
                .addAllTransitions(pbs)
                .build();

        AlarmFilterProto.ConditionPB conditionPB = AlarmFilterProto.ConditionPB.newBuilder()
                .setEnumConditionPB(enumConditionPB)
                .build();

        builder.putConditions(fieldName, conditionPB);
    }


    private void deserializeLastState(Map<String, ConditionPB> srcMap, AlarmFilter filter) {
        ConditionPB conditionPB = srcMap.get(AlarmFilter.LAST_STATE.getName());

        AlarmFilterProto.EnumConditionPB enumConditionPB = conditionPB.getEnumConditionPB();

        List<AlarmEnumsProto.AlarmStateTransitionPB> transitionPBs = enumConditionPB.getTransitionsList();

        // Like the alarm state, each number indexes AlarmStateTransition.values() directly, so
        // number 0 becomes the first declared transition.
        AlarmStateTransition[] vals = transitionPBs.stream()
                .map(pb -> AlarmStateTransition.values()[pb.getNumber()])
                .toArray(AlarmStateTransition[]::new);

        EnumCondition<AlarmStateTransition> enumCondition = new EnumCondition<>(vals);
        filter.and(AlarmFilter.LAST_STATE, enumCondition);
    }


}
