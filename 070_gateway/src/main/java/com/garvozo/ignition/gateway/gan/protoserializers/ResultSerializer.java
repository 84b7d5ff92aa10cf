/*
 * Converts browse results to and from a protobuf message holding one of two variants: a plain
 * basic result, or a tag result that wraps the same basic fields plus a tag type. One pair of
 * helpers handles the basic fields (qualified path, has-children flag, optional display path,
 * optional type), and they pass paths to the two path serializers given at construction. The tag
 * type is written as either a custom sub-type or a core type integer, and is read back by checking
 * which of those is set. Any other result class, or a message with no variant or no tag type set,
 * raises the matching serialization exception.
 */
package com.garvozo.ignition.gateway.gan.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.browsing.BasicResult;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.TagResult;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.BasicResultProto.BasicResultPB;
import com.garvozo.ignition.common.protocolbuffers.ExtendedTagTypeProto.CustomTagTypePB;
import com.garvozo.ignition.common.protocolbuffers.ExtendedTagTypeProto.ExtendedTagTypePB;
import com.garvozo.ignition.common.protocolbuffers.ExtendedTagTypeProto.TagTypePB;
import com.garvozo.ignition.common.protocolbuffers.ResultProto.ResultPB;
import com.garvozo.ignition.common.protocolbuffers.TagResultProto.TagResultPB;
import com.garvozo.ignition.common.sqltags.model.CustomTagType;
import com.garvozo.ignition.common.sqltags.model.types.ExtendedTagType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.impl.protoserializers.ProtobufUtil;

public class ResultSerializer implements ProtobufSerializable<Result, ResultPB> {

    /**
     * Encodes and decodes the optional display path of each result.
     */
    private final PathSerializer pathSerializer;

    /**
     * Encodes and decodes the qualified path, which every result carries.
     */
    private final QualifiedPathSerializer qualifiedPathSerializer;

    public ResultSerializer(PathSerializer pathSerializer, QualifiedPathSerializer qualifiedPathSerializer) {
        this.pathSerializer = pathSerializer;
        this.qualifiedPathSerializer = qualifiedPathSerializer;
    }

    @Override
    public ResultPB getProtoMsgInstance() {
        return ResultPB.getDefaultInstance();
    }

    @Override
    public ResultPB toProtobufMessage(Result result) throws ProtobufSerializationException {
        ResultPB.Builder builder = ResultPB.newBuilder();
        // TagResult is tested before BasicResult, so an object that passes both checks is written
        // as the tag variant and keeps its tag type.
        if (result instanceof TagResult tr) {
            TagResultPB.Builder trPb = TagResultPB.newBuilder();
            BasicResultPB basicPb = buildBasicResultPb(tr);
            trPb.setBasicResult(basicPb);
            ExtendedTagType tt = tr.getTagType();
            // Stays empty if the tag type is neither a CustomTagType nor a TagType. Reading such a
            // message back falls into the ExtendedTagType error branch.
            ExtendedTagTypePB.Builder ttPb = ExtendedTagTypePB.newBuilder();
            if (tt instanceof CustomTagType ctt) {
                CustomTagTypePB.Builder customPb = CustomTagTypePB.newBuilder();
                customPb.setSubType(ctt.getSubType());
                ttPb.setCustomTagType(customPb.build());
            } else if (tt instanceof TagType typeEnum) {
                TagTypePB.Builder typePb = TagTypePB.newBuilder();
                // The core type is sent as its integer value and mapped back on read with
                // TagType.getTypeForValue.
                typePb.setCoreType(typeEnum.getIntValue());
                ttPb.setTagTypeEnum(typePb.build());
            }
            trPb.setExtendedTagType(ttPb.build());
            builder.setTagResult(trPb.build());
        } else if (result instanceof BasicResult br) {
            builder.setBasicResult(buildBasicResultPb(br));
        } else {
            throw new ProtobufSerializationException("No serializer available for Result class '%s'".formatted(result.getClass().getName()));
        }
        return builder.build();
    }

    @Override
    public Result fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        var pb = (ResultPB) theMessage;
        Result result;
        if (pb.hasBasicResult()) {
            result = deserializeBasicResult(pb.getBasicResult());
        } else if (pb.hasTagResult()) {
            var trPb = pb.getTagResult();
            // The shared fields are decoded into a temporary BasicResult only to collect them;
            // they are then copied onto the new TagResult and the temporary object is dropped.
            var basicResult = deserializeBasicResult(trPb.getBasicResult());
            var ettPb = trPb.getExtendedTagType();
            ExtendedTagType tagType;
            if (ettPb.hasCustomTagType()) {
                var customPb = ettPb.getCustomTagType();
                // The sub-type travels as a string and is parsed as a decimal int, so "12" becomes
                // 12. Non-numeric text makes parseInt throw NumberFormatException, which is not
                // wrapped in a ProtobufDeserializationException.
                int subType = Integer.parseInt(customPb.getSubType());
                tagType = new CustomTagType(subType);
            } else if (ettPb.hasTagTypeEnum()) {
                var tagTypePb = ettPb.getTagTypeEnum();
                tagType = TagType.getTypeForValue(tagTypePb.getCoreType());
            } else {
                throw new ProtobufDeserializationException(
                    "Could not deserialize ExtendedTagType from message '%s'".formatted(
                        ProtobufUtil.protobufMsgToJson(ettPb)
                    )
                );
            }
            // The basic part's hasChildren, display path and type are carried over, as the writer
            // sent them.
            var tagResult = new TagResult(basicResult.getPath(), tagType);
            tagResult.setHasChildren(basicResult.hasChildren());
            tagResult.setDisplayPath(basicResult.getDisplayPath());
            tagResult.setType(basicResult.getExplicitType());
            result = tagResult;
        } else {
            throw new ProtobufDeserializationException(
                "No deserializer available for Result message '%s'".formatted(
                    ProtobufUtil.protobufMsgToJson(pb)
                )
            );
        }
        return result;
    }

    /**
     * Both variants use this helper, so the basic fields have a single layout; it takes the Result
     * interface so a TagResult can be passed too. The display path and type are set only when
     * non-null, because protobuf builders reject null. Their absence is what
     * deserializeBasicResult detects with its has-checks.
     */
    private BasicResultPB buildBasicResultPb(Result result) throws ProtobufSerializationException {
        var basic = BasicResultPB.newBuilder();
        basic.setQualifiedPath(qualifiedPathSerializer.toProtobufMessage(result.getPath()));
        basic.setHasChildren(result.hasChildren());
        if (result.getDisplayPath() != null) {
            basic.setDisplayPath(pathSerializer.toProtobufMessage(result.getDisplayPath()));
        }
        if (result.getType() != null) {
            basic.setType(result.getType());
        }
        return basic.build();
    }

    /**
     * Mirrors buildBasicResultPb. The has-checks leave an unset display path or type as null in
     * the rebuilt result instead of a protobuf default value.
     */
    private BasicResult deserializeBasicResult(BasicResultPB basic) throws ProtobufDeserializationException {
        var qp = qualifiedPathSerializer.fromProtobufMessage(basic.getQualifiedPath());
        var hasChildren = basic.getHasChildren();
        var br = new BasicResult(qp, hasChildren);
        if (basic.hasDisplayPath()) {
            var dp = pathSerializer.fromProtobufMessage(basic.getDisplayPath());
            br.setDisplayPath(dp);
        }
        if (basic.hasType()) {
            br.setType(basic.getType());
        }
        return br;
    }

}
