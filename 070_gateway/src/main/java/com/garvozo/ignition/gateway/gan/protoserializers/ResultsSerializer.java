/*
 * Converts a page of browse results, with its overall quality and optional continuation point, to
 * and from protobuf. The items can be of any class, so each one is sent as an Any-style argument
 * next to its class name in a parallel list; the argument serialize and deserialize builders
 * handle this and rebuild the items from both lists. On read, a quality that is not good produces
 * an error result, and the decoded items and continuation point are not used.
 */
package com.garvozo.ignition.gateway.gan.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.ResultsProto.ResultsPB;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.impl.protoserializers.AnyArgDeserializeBuilder;
import com.garvozo.metro.impl.protoserializers.AnyArgSerializeBuilder;
import com.garvozo.metro.impl.protoserializers.ProtobufUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResultsSerializer implements ProtobufSerializable<Results<?>, ResultsPB> {

    /**
     * The name is built from the simple class name, giving
     * "gateway.serializers.ResultsSerializer". The same logger is passed to both argument
     * builders.
     */
    private final Logger logger = LoggerFactory.getLogger("gateway.serializers." + getClass().getSimpleName());

    /**
     * Handles the overall result quality with the same null-diagnostic rules as elsewhere.
     */
    private final QualityCodeSerializer qcSerializer = new QualityCodeSerializer();

    @Override
    public ResultsPB getProtoMsgInstance() {
        return ResultsPB.getDefaultInstance();
    }

    @Override
    public ResultsPB toProtobufMessage(Results<?> browseResults) throws ProtobufSerializationException {
        var builder = ResultsPB.newBuilder();
        builder.setResultQuality(qcSerializer.toProtobufMessage(browseResults.getResultQuality()));
        List<Class<?>> classes;
        List<Object> values;
        if (browseResults.getResults() != null) {
            // Classes are taken from each element at runtime, so every item must be non-null. The
            // two lists stay index-aligned: item i is paired with class i.
            classes = new ArrayList<Class<?>>(browseResults.getResults().size());
            values = new ArrayList<Object>(browseResults.getResults());
            for (Object obj : browseResults.getResults()) {
                classes.add(obj.getClass());
            }
        } else {
            // A null results list is sent as zero items rather than failing.
            classes = Collections.<Class<?>>emptyList();
            values = Collections.<Object>emptyList();
        }
        if (browseResults.getContinuationPoint() != null) {
            builder.setContinuationPoint(browseResults.getContinuationPoint());
        }
        var argSerializer = AnyArgSerializeBuilder.newBuilder(logger).classes(classes).args(values).build();
        builder.addAllResults(argSerializer.getAnyArgs());
        builder.addAllResultClasses(argSerializer.getStringifiedArgClasses());
        return builder.build();
    }

    @Override
    public Results<?> fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        Results<?> results;
        // The guard skips the JSON conversion entirely when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("Decoding browse filter results: '%s'".formatted(ProtobufUtil.protobufMsgToJson(theMessage)));
        }
        var pb = (ResultsPB) theMessage;
        var qualityCode = qcSerializer.fromProtobufMessage(pb.getResultQuality());
        String continuationPoint = null;
        if (pb.hasContinuationPoint()) {
            continuationPoint = pb.getContinuationPoint();
        }
        var deserializer = AnyArgDeserializeBuilder
            .newBuilder(logger)
            .anyArgs(pb.getResultsList())
            .stringifiedArgClasses(pb.getResultClassesList())
            .build();
        if (qualityCode.isNotGood()) {
            results = Results.error(qualityCode);
        } else {
            results = Results.of(deserializer.getArgs());
            // The continuation point is set only on good results, and stays null when the message
            // lacks one.
            results.setContinuationPoint(continuationPoint);
        }
        return results;
    }

}
