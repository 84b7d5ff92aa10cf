/*
 * Converts Aggregate values to and from protobuf bytes for RPC. encode writes the aggregate's id
 * and a type tag, plus the function definition and library flag for ad hoc Python aggregates, or
 * the name and description for AggregateInfo; decode reads the tag and rebuilds the matching
 * object. Built-in AggregationMode values travel as id only and are looked up again in a table
 * built once from all enum values. getInstance hands out one shared instance.
 */
package com.garvozo.ignition.common.historian.rpc.adapters;

import com.google.common.collect.ImmutableMap;
import com.garvozo.ignition.common.protocolbuffers.HistoryAggregateProto;
import com.garvozo.ignition.common.rpc.proto.BinaryAdapter;
import com.garvozo.ignition.common.rpc.proto.DeserializationContext;
import com.garvozo.ignition.common.rpc.proto.ProtoSerializationException;
import com.garvozo.ignition.common.rpc.proto.SerializationContext;
import com.garvozo.ignition.common.sqltags.history.AdHocPythonAggregate;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.AggregateInfo;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;

import java.util.Arrays;
import java.util.Map;

/**
 * {@link Aggregate} instances can be {@link AdHocPythonAggregate}, {@link AggregateInfo}, or one of the values of
 * {@link AggregationMode}, and there's no extra data aside from the function definition, so we can just directly
 * map to/from values and throw all else away.
 */
public class AggregateAdapter implements BinaryAdapter<Aggregate> {

    private static final AggregateAdapter INSTANCE = new AggregateAdapter();

    /**
     * Maps each mode id to its mode; Guava's builder fails at class load if two modes share an id.
     */
    private static final Map<Integer, AggregationMode> MODES = ImmutableMap.<Integer, AggregationMode>builder()
        .putAll(Arrays.stream(AggregationMode.values())
            .map(mode -> Map.entry(mode.getId(), mode))
            .toList())
        .build();

    public static AggregateAdapter getInstance() {
        return INSTANCE;
    }

    @Override
    public Aggregate decode(
        byte[] serialized,
        DeserializationContext context
    ) throws ProtoSerializationException {
        try {
            var aggPB = HistoryAggregateProto.AggregatePB.parseFrom(serialized);

            // The id field is read only for AggregateInfo and AggregationMode; for Python
            // aggregates it is ignored and the object is rebuilt from the definition and flag.
            return switch (aggPB.getType()) {
                case Type_AdHocPythonAggregate -> {
                    var pythonAggPB = aggPB.getPythonAggregate();
                    yield new AdHocPythonAggregate(pythonAggPB.getDef(), pythonAggPB.getIsLibRef());
                }
                case Type_AggregateInfo -> {
                    var aggInfoPB = aggPB.getAggregateInfo();
                    yield new AggregateInfo(aggPB.getAggregateId(), aggInfoPB.getName(), aggInfoPB.getDesc());
                }
                // An id with no matching mode yields null rather than an error.
                case Type_AggregationMode -> MODES.get(aggPB.getAggregateId());
                default ->
                    throw new ProtoSerializationException("Unknown aggregation type: " + aggPB.getType());
            };
        }
        catch (Exception e) {
            // Every failure, including parse errors and the unknown-type exception from the
            // default branch, is rethrown as this wrapper with the cause attached.
            throw new ProtoSerializationException("Failed to deserialize Aggregate", e);
        }
    }

    @Override
    public byte[] encode(Aggregate any, SerializationContext context) throws ProtoSerializationException {
        var builder = HistoryAggregateProto.AggregatePB.newBuilder();
        // Written for every kind, so an AggregationMode needs nothing else: a mode with id 3
        // round-trips as the mode type tag plus id 3.
        builder.setAggregateId(any.getId());

        if (any instanceof AdHocPythonAggregate pythonAgg) {
            builder.setType(HistoryAggregateProto.AggregateType.Type_AdHocPythonAggregate);
            builder.setPythonAggregate(HistoryAggregateProto.AdHocPythonAggregatePB.newBuilder()
                .setDef(pythonAgg.getFunction())
                .setIsLibRef(pythonAgg.isLibraryReference())
                .build());
        }
        else if (any instanceof AggregateInfo aggInfo) {
            builder.setType(HistoryAggregateProto.AggregateType.Type_AggregateInfo);
            builder.setAggregateInfo(HistoryAggregateProto.AggregateInfoPB.newBuilder()
                .setName(aggInfo.getName())
                .setDesc(aggInfo.getDesc())
                .build());
        }
        else if (any instanceof AggregationMode) {
            builder.setType(HistoryAggregateProto.AggregateType.Type_AggregationMode);
        }
        else {
            // Unlike decode, this method has no catch, so this exception and any runtime error
            // escape as thrown.
            throw new ProtoSerializationException("Unknown aggregation type: " + any.getClass().getName());
        }

        return builder.build().toByteArray();
    }
}
