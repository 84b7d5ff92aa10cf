/*
 * Converts BrowseResults to and from a BrowseResultsPB. The result quality goes into one of two
 * slots: a structured message for BasicQuality, or an int for DataQuality. The result objects
 * travel as parallel lists of encoded values and class-name strings produced by Metro's AnyArg
 * builders. When reading, a quality that is not good produces results carrying only that quality.
 * A good quality produces results rebuilt from the decoded values, plus the continuation point if
 * one was sent.
 */
package com.garvozo.ignition.gateway.gan.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.browsing.BrowseResults;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.model.values.BasicQuality;
import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.protocolbuffers.BasicQualityProto;
import com.garvozo.ignition.common.protocolbuffers.BrowseResultsProto;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.impl.protoserializers.AnyArgDeserializeBuilder;
import com.garvozo.metro.impl.protoserializers.AnyArgSerializeBuilder;
import com.garvozo.metro.impl.protoserializers.ProtobufUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serializes and deserializes BrowseResults instances.
 */
public class BrowseResultsSerializer  implements ProtobufSerializable<BrowseResults<?>, BrowseResultsProto.BrowseResultsPB> {

    /**
     * Logger named under "gateway.serializers." plus the simple class name; it is handed to the
     * AnyArg builders.
     */
    private final Logger logger;
    /**
     * Encodes and decodes the localized description of a BasicQuality.
     */
    private final LocalizedStringSerializer localizedSerializer;

    public BrowseResultsSerializer() {
        logger = LoggerFactory.getLogger("gateway.serializers." + this.getClass().getSimpleName());
        localizedSerializer = new LocalizedStringSerializer();
    }

    @Override
    public BrowseResultsProto.BrowseResultsPB getProtoMsgInstance() {
        return BrowseResultsProto.BrowseResultsPB.getDefaultInstance();
    }

    /**
     * Writes the quality first, so a quality of an unsupported class fails before any results are
     * encoded.
     */
    @Override
    public BrowseResultsProto.BrowseResultsPB toProtobufMessage(BrowseResults<?> browseResults)
            throws ProtobufSerializationException {
        BrowseResultsProto.BrowseResultsPB.Builder builder = BrowseResultsProto.BrowseResultsPB.newBuilder();

        // Get the quality result type
        Quality quality = browseResults.getResultQuality();
        // BasicQuality
        if (quality instanceof BasicQuality bq) {
            // The level is written as its enum ordinal, and the reader indexes
            // Quality.Level.values() with it. Both sides therefore need the same declaration order
            // of the Level constants.
            BasicQualityProto.BasicQualityPB qualityPB =
                    BasicQualityProto.BasicQualityPB.newBuilder()
                            .setId(bq.getName())
                            .setLocalizedString(localizedSerializer.toProtobufMessage(bq.getDescription()))
                            .setLevelValue(bq.getLevel().ordinal())
                            .build();
            builder.setBasicQuality(qualityPB);
        }
        // DataQuality
        else if (quality instanceof DataQuality dq) {
            // DataQuality is carried only as its int value and rebuilt with
            // DataQuality.fromIntValue.
            builder.setDataQuality(dq.getIntValue());
        } else {
            // Every Quality class other than these two is rejected, and the message names its
            // runtime class.
            throw new ProtobufSerializationException(
                    String.format("Cannot serialize Quality class '%s'", quality.getClass().getName()));
        }

        // Create a list of classes and values to stringify
        List<Class<?>> classes;
        List<Object> values;
        // For each result, its runtime class is recorded at the same index as the result in a
        // copied value list. The AnyArg builder needs the two lists to line up.
        if (browseResults.getResults() != null) {
            classes = new ArrayList<>(browseResults.getResults().size());
            values = new ArrayList<>(browseResults.getResults());
            for (Object obj : browseResults.getResults()) {
                classes.add(obj.getClass());
            }
        } else {
            // Null results are written the same way as an empty result list.
            classes = Collections.emptyList();
            values = Collections.emptyList();
        }

        // The continuation point is written whenever it is non-null, but the reader only applies
        // it when the quality is good.
        if (browseResults.getContinuationPoint() != null) {
            builder.setContinuationPoint(browseResults.getContinuationPoint());
        }

        // Create the AnyArgs
        AnyArgSerializeBuilder argSerializer = AnyArgSerializeBuilder.newBuilder(logger)
                .classes(classes)
                .args(values)
                .build();
        // The encoded values and their stringified classes are added as two parallel repeated
        // fields. Element i of one list describes element i of the other.
        builder.addAllResults(argSerializer.getAnyArgs());
        builder.addAllResultClasses(argSerializer.getStringifiedArgClasses());

        return builder.build();
    }

    /**
     * Decodes the quality first, then the parallel result lists, then picks the BrowseResults
     * constructor according to whether the quality is good.
     */
    @Override
    public BrowseResults<?> fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        BrowseResultsProto.BrowseResultsPB pb = (BrowseResultsProto.BrowseResultsPB) theMessage;

        Quality quality;
        if (pb.hasBasicQuality()) {
            BasicQualityProto.BasicQualityPB qualityPB = pb.getBasicQuality();
            // The level int is used directly as an index into Quality.Level.values(). For example,
            // a value of 0 selects the first declared level.
            quality = new BasicQuality(qualityPB.getId(),
                    localizedSerializer.fromProtobufMessage(qualityPB.getLocalizedString()),
                    Quality.Level.values()[qualityPB.getLevelValue()]);
        } else if (pb.hasDataQuality()) {
            quality = DataQuality.fromIntValue(pb.getDataQuality());
        } else {
            // Neither quality slot is set. The whole message is rendered as JSON in the error
            // message.
            throw new ProtobufDeserializationException(
                    "Cannot deserialize Quality class. PB='%s'".formatted(ProtobufUtil.protobufMsgToJson(pb)));
        }

        // Determine if we have a continuation point
        String continuationPoint = null;
        // Read up front, but applied only in the good-quality branch below.
        if (pb.hasContinuationPoint()) {
            continuationPoint = pb.getContinuationPoint();
        }

        // Create the arg deserializer and deserialize the args
        AnyArgDeserializeBuilder deserializer = AnyArgDeserializeBuilder.newBuilder(logger)
                .anyArgs(pb.getResultsList())
                .stringifiedArgClasses(pb.getResultClassesList())
                .build();

        // Create the BrowseResults
        BrowseResults<?> browseResults;
        // A quality that is not good yields results carrying only that quality. Any serialized
        // results and the continuation point are dropped.
        if (!quality.isGood()) {
            browseResults = new BrowseResults<>(quality);
        } else {
            // With a good quality, the quality itself is not passed on; only the decoded result
            // objects are used.
            browseResults = new BrowseResults<>(deserializer.getArgs());
            // Add the continuation point if one was serialized
            if (pb.hasContinuationPoint()) {
                browseResults.setContinuationPoint(continuationPoint);
            }
        }
        return browseResults;
    }
}
