/*
 * Converts browse Results to and from ResultsPB: each result goes through the context's value
 * codec, the result quality through the message codec, and the continuation point is copied only
 * when present. A separate nullResults flag tells a null result collection apart from an empty
 * one, since a repeated field can only be empty.
 */
package com.garvozo.ignition.common.tags.rpc.adapters;

import com.google.protobuf.ByteString;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.protocolbuffers.QualityCodeProto.QualityCodePB;
import com.garvozo.ignition.common.protocolbuffers.tags.ResultsProto.ResultsPB;
import com.garvozo.ignition.common.rpc.proto.ProtoSerializationException;
import com.garvozo.ignition.common.tags.rpc.TagProto.Adapter;
import com.garvozo.ignition.common.tags.rpc.TagProto.DecodeContext;
import com.garvozo.ignition.common.tags.rpc.TagProto.EncodeContext;

import java.util.Collection;
import java.util.List;

public class ResultsProtoAdapter implements Adapter<ResultsPB, Results> {
    @Override
    public ResultsPB parse(ByteString serialized) throws Exception {
        return ResultsPB.parseFrom(serialized);
    }


    @Override
    public ResultsPB encode(Results value, EncodeContext context) throws Exception {
        ResultsPB.Builder builder = ResultsPB.newBuilder();
        Collection results = value.getResults();
        if (results != null) {
            builder.setNullResults(false);
            for (Object result : results) {
                try {
                    // Only ProtoSerializationException is wrapped with the per-result message;
                    // other exceptions from encodeValue propagate as they are.
                    builder.addResults( context.encodeValue(result));
                } catch (ProtoSerializationException ex) {
                    throw new ProtoSerializationException("Failed to serialize result", ex);
                }
            }
        } else {
            builder.setNullResults(true);
        }
        builder.setQuality((QualityCodePB) context.encode(value.getResultQuality()));
        if (value.getContinuationPoint() != null) {
            builder.setContinuationPoint(value.getContinuationPoint());
        }
        return builder.build();
    }

    @Override
    public Results decode(ResultsPB message, DecodeContext context) throws Exception {
        try {
            List<Object> innerResults;
            if (message.getNullResults()) {
                innerResults = null;
            } else {
                // decodeValue throws checked exceptions, which a stream lambda cannot, so failures
                // are wrapped in RuntimeException here and then wrapped again into
                // ProtoSerializationException by the outer catch.
                innerResults = message.getResultsList().stream().map(result -> {
                    try {
                        return context.decodeValue(result);
                    } catch (Exception ex) {
                        throw new RuntimeException("Failed to deserialize result", ex);
                    }
                }).toList();
            }
            // Stream.toList gives an unmodifiable list, and when nullResults is set Results.of
            // receives null.
            Results<Object> results = Results.of(innerResults);
            results.setResultQuality((QualityCode) context.decode(message.getQuality()));
            if (message.hasContinuationPoint()) {
                results.setContinuationPoint(message.getContinuationPoint());
            }
            return results;
        } catch (Exception ex) {
            // Every failure, including the quality decode, ends up as a
            // ProtoSerializationException whose cause holds the original error.
            throw new ProtoSerializationException("Unable to parse ResultsPB", ex);
        }
    }
}
