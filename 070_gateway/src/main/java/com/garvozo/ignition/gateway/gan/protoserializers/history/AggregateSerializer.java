/*
 * Converts history aggregates to and from AggregatePB, tagging each message with a type value that
 * picks which of three shapes is filled in. Python aggregates carry their definition and
 * library-reference flag. Info aggregates carry a name and description. Aggregation modes carry
 * only an id, which is mapped back to the enum constant through a lookup table built once in the
 * constructor. Decoding depends on the type value that toProtobufMessage writes, so the two
 * methods must change together.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.history;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.HistoryAggregateProto;
import com.garvozo.ignition.common.sqltags.history.AdHocPythonAggregate;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.AggregateInfo;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.metro.api.ProtobufSerializable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AggregateSerializer implements ProtobufSerializable<Aggregate, HistoryAggregateProto.AggregatePB> {

    /**
     * Lookup from AggregationMode id to constant, used on decode because only the id is sent for
     * that type.
     */
    private final Map<Integer, AggregationMode> aggregationModes;

    public AggregateSerializer() {
        aggregationModes = new HashMap<>();

        // Each enum constant is keyed by getId; if two constants shared an id, HashMap.put would
        // keep the later one.
        Arrays.stream(AggregationMode.values()).forEach( k -> aggregationModes.put(k.getId(), k) );
    }

    @Override
    public HistoryAggregateProto.AggregatePB getProtoMsgInstance() {
        return HistoryAggregateProto.AggregatePB.getDefaultInstance();
    }

    @Override
    public HistoryAggregateProto.AggregatePB toProtobufMessage(Aggregate agg) throws ProtobufSerializationException {
        HistoryAggregateProto.AggregatePB.Builder builder = HistoryAggregateProto.AggregatePB.newBuilder();
        // Subtypes are tested in this order and the first match wins; a null agg matches none and
        // reaches the else branch, where agg.getClass() throws NullPointerException.
        if (agg instanceof AdHocPythonAggregate) {
            AdHocPythonAggregate ap = (AdHocPythonAggregate) agg;
            builder.setType(HistoryAggregateProto.AggregateType.Type_AdHocPythonAggregate);
            builder.setAggregateId(ap.getId());
            HistoryAggregateProto.AdHocPythonAggregatePB apPb = HistoryAggregateProto.AdHocPythonAggregatePB.newBuilder().setDef(ap.getFunction()).setIsLibRef(ap.isLibraryReference()).build();
            builder.setPythonAggregate(apPb);
        } else if (agg instanceof AggregateInfo) {
            AggregateInfo ai = (AggregateInfo) agg;
            builder.setType(HistoryAggregateProto.AggregateType.Type_AggregateInfo);
            builder.setAggregateId(ai.getId());
            HistoryAggregateProto.AggregateInfoPB aiPb = HistoryAggregateProto.AggregateInfoPB.newBuilder().setName(ai.getName()).setDesc(ai.getDesc()).build();
            builder.setAggregateInfo(aiPb);
        } else if (agg instanceof AggregationMode) {
            AggregationMode am = (AggregationMode) agg;
            builder.setType(HistoryAggregateProto.AggregateType.Type_AggregationMode);
            builder.setAggregateId(am.getId());
        } else {
            throw new ProtobufSerializationException("Unknown aggregate type: " + agg.getClass().getName());
        }

        HistoryAggregateProto.AggregatePB newAgg = builder.build();

        return newAgg;
    }

    @Override
    public Aggregate fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        // The cast throws ClassCastException if a different message type is passed in.
        HistoryAggregateProto.AggregatePB pb = (HistoryAggregateProto.AggregatePB) theMessage;
        Aggregate ret;

        if (HistoryAggregateProto.AggregateType.Type_AdHocPythonAggregate == pb.getType()) {
            HistoryAggregateProto.AdHocPythonAggregatePB apPb = pb.getPythonAggregate();

            ret = new AdHocPythonAggregate(apPb.getDef(), apPb.getIsLibRef());
        } else if (HistoryAggregateProto.AggregateType.Type_AggregateInfo == pb.getType()) {
            HistoryAggregateProto.AggregateInfoPB aiPb = pb.getAggregateInfo();

            ret = new AggregateInfo(pb.getAggregateId(), aiPb.getName(), aiPb.getDesc());
        } else if (HistoryAggregateProto.AggregateType.Type_AggregationMode == pb.getType()) {
            // An id with no matching AggregationMode gets null from the map, so null is returned
            // rather than an exception being thrown.
            ret = aggregationModes.get(pb.getAggregateId());
        } else {
            // Reached for any type value without a branch above; the message's text form is put
            // into the error.
            throw new ProtobufDeserializationException("No Aggregate deserializer found for '%s'".formatted(pb));
        }

        return ret;
    }
}
