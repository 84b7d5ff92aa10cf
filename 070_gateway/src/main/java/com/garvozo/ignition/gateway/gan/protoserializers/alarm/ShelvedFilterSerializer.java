/*
 * Converts a shelved filter to and from protobuf, carrying only its PROVIDER and SYSTEM path
 * conditions. Each condition becomes an optional submessage holding a list of string paths, and
 * each path is stored as its list of parts. Reading starts from an empty filter and adds back only
 * the conditions whose submessage is present.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.alarm;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.alarming.ShelvedFilter;
import com.garvozo.ignition.common.alarming.query.conditions.PathCondition;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.ShelvedFilterProto.ShelvedFilterPB;
import com.garvozo.ignition.common.protocolbuffers.ShelvedFilterProto.StringPathConditionPB;
import com.garvozo.ignition.common.protocolbuffers.StringPathProto.StringPathPB;
import com.garvozo.metro.api.ProtobufSerializable;

import java.util.List;

public class ShelvedFilterSerializer implements ProtobufSerializable<ShelvedFilter, ShelvedFilterPB> {

    @Override
    public ShelvedFilterPB getProtoMsgInstance() {
        return ShelvedFilterPB.getDefaultInstance();
    }

    @Override
    public ShelvedFilterPB toProtobufMessage(ShelvedFilter filter) throws ProtobufSerializationException {
        ShelvedFilterPB.Builder builder = ShelvedFilterPB.newBuilder();

        // A null condition leaves the field unset, so hasProviderCondition is false on read and no
        // provider condition is added back.
        PathCondition<StringPath> providerCondition = filter.getConditionFor(ShelvedFilter.PROVIDER);
        if (providerCondition != null) {
            builder.setProviderCondition(serializeStringPathCondition(providerCondition));
        }

        PathCondition<StringPath> systemCondition = filter.getConditionFor(ShelvedFilter.SYSTEM);
        if (systemCondition != null) {
            builder.setSystemCondition(serializeStringPathCondition(systemCondition));
        }

        return builder.build();
    }

    @Override
    public ShelvedFilter fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        ShelvedFilterPB pb = (ShelvedFilterPB) theMessage;
        // The filter starts empty, so conditions that were absent when written stay absent after
        // reading.
        ShelvedFilter filter = new ShelvedFilter();

        if (pb.hasProviderCondition()) {
            // and attaches the rebuilt condition under the same key it was read from when writing.
            filter.and(ShelvedFilter.PROVIDER, deserializeStringPathCondition(pb.getProviderCondition()));
        }

        if (pb.hasSystemCondition()) {
            filter.and(ShelvedFilter.SYSTEM, deserializeStringPathCondition(pb.getSystemCondition()));
        }
        return filter;
    }

    // Serialize a PathCondition<StringPath> into a StringPathConditionPB
    private StringPathConditionPB serializeStringPathCondition(PathCondition<StringPath> condition) {
        // Only the path parts of each sub-condition are written; nothing else the sub-condition
        // holds is read here.
        StringPathConditionPB.Builder builder = StringPathConditionPB.newBuilder();

        for (PathCondition.SubPathCondition<StringPath> subCondition : condition.getPaths()) {
            StringPathPB stringPathProto = StringPathPB.newBuilder()
                .addAllParts(List.of(subCondition.getPath().getParts()))
                .build();

            builder.addStringPaths(stringPathProto);
        }

        return builder.build();
    }

    // Deserialize a StringPathConditionPB back into a PathCondition<StringPath>
    private PathCondition<StringPath> deserializeStringPathCondition(StringPathConditionPB pb) {
        List<StringPathPB> stringPathPBs = pb.getStringPathsList();
        // The array is sized to the stored list, so two stored paths give an array of length 2,
        // filled in the same order.
        StringPath[] stringPaths = new StringPath[stringPathPBs.size()];

        for (int i = 0; i < stringPathPBs.size(); i++) {
            StringPathPB stringPathPb = stringPathPBs.get(i);
            // The parts list is copied into a new array, which keeps the parts in their stored
            // order.
            StringPath stringPath = new StringPath(stringPathPb.getPartsList().toArray(new String[]{}));
            stringPaths[i] = stringPath;
        }

        return new PathCondition<>(stringPaths);
    }
}
