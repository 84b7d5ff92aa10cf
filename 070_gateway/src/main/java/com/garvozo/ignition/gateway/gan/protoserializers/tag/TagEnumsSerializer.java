/*
 * Converts a single value from a fixed set of tag configuration and subscription enum types to and
 * from one TagEnumPB message, storing each type in its own numeric field. Every supported type is
 * written as its ordinal and read back by indexing values(), so each enum's declaration order must
 * match on both sides. Serialization picks the branch by runtime type, and deserialization picks
 * it by the first field present.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.tag;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.TagCreatorUtil;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.TagEnumPB;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.MemoryTagValuePersistence;
import com.garvozo.ignition.common.tags.config.SampleMode;
import com.garvozo.ignition.common.tags.config.TagExecutionMode;
import com.garvozo.ignition.common.tags.config.TagGroupMode;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.InheritanceRelationship;
import com.garvozo.ignition.gateway.tags.distributed.TagProviderService2.SubscriptionState;
import com.garvozo.metro.api.ProtobufSerializable;

/**
 * Typed on Object because one instance handles nine unrelated enum classes; callers cast the
 * decoded result themselves.
 */
public class TagEnumsSerializer implements ProtobufSerializable<Object, TagEnumPB> {

    @Override
    public TagEnumPB getProtoMsgInstance() {
        return TagEnumPB.getDefaultInstance();
    }

    @SuppressWarnings("DuplicatedCode")
    @Override
    public TagEnumPB toProtobufMessage(Object theObj) throws ProtobufSerializationException {

        TagEnumPB.Builder builder = TagEnumPB.newBuilder();

        // Exactly one field is set per call, and its ordinal encoding means reordering the
        // constants of any listed enum changes its wire value. For example, the first
        // SubscriptionState constant is written as 0.
        if (theObj instanceof SubscriptionState subState) {
            builder.setSubscriptionStateValue(subState.ordinal());
        } else if (theObj instanceof TagObjectType tagType) {
            builder.setTagObjectTypeValue(tagType.ordinal());
        } else if (theObj instanceof InheritanceRelationship ir) {
            builder.setInheritanceValue(ir.ordinal());
        } else if (theObj instanceof CollisionPolicy cp) {
            builder.setCollisionPolicyValue(cp.ordinal());
        } else if (theObj instanceof TagExecutionMode em) {
            builder.setTagExecutionModeValue(em.ordinal());
        } else if (theObj instanceof SampleMode sm) {
            builder.setSampleModeValue(sm.ordinal());
        } else if (theObj instanceof TagGroupMode tg) {
            builder.setTagGroupModeValue(tg.ordinal());
        } else if (theObj instanceof TagCreatorUtil.Modify.Type tp) {
            // The nested Modify.Type enum gets its own field, separate from the top-level enums.
            builder.setTagCreatorModifyTypeValue(tp.ordinal());
        } else if (theObj instanceof MemoryTagValuePersistence persistence) {
            builder.setMemoryTagValuePersistenceValue(persistence.ordinal());
        } else {
            // Unlisted types are rejected with the runtime class name, which shows what needs a
            // new field and branch.
            throw new ProtobufSerializationException(
                    "TagEnumsSerializer does not support enum class '%s'".formatted(theObj.getClass()));
        }
        return builder.build();
    }

    @Override
    public Object fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        TagEnumPB pb = (TagEnumPB) theMessage;

        Object obj = null;

        // Checks run in the same order as the serializer branches, and the first present field
        // decides the type. A stored 1 selects values()[1], the second constant; an index at or
        // past the constant count throws ArrayIndexOutOfBoundsException.
        if (pb.hasSubscriptionState()) {
            obj = SubscriptionState.values()[pb.getSubscriptionStateValue()];
        } else if (pb.hasTagObjectType()) {
            obj = TagObjectType.values()[pb.getTagObjectTypeValue()];
        } else if (pb.hasInheritance()) {
            obj = InheritanceRelationship.values()[pb.getInheritanceValue()];
        } else if (pb.hasCollisionPolicy()) {
            obj = CollisionPolicy.values()[pb.getCollisionPolicyValue()];
        } else if (pb.hasTagExecutionMode()) {
            obj = TagExecutionMode.values()[pb.getTagExecutionModeValue()];
        } else if (pb.hasSampleMode()) {
            obj = SampleMode.values()[pb.getSampleModeValue()];
        } else if (pb.hasTagGroupMode()) {
            obj = TagGroupMode.values()[pb.getTagGroupModeValue()];
        } else if (pb.hasTagCreatorModifyType()) {
            obj = TagCreatorUtil.Modify.Type.values()[pb.getTagCreatorModifyTypeValue()];
        } else if (pb.hasMemoryTagValuePersistence()) {
            obj = MemoryTagValuePersistence.values()[pb.getMemoryTagValuePersistenceValue()];
        } else {
            // Reached when no field is present, for example in the default TagEnumPB instance.
            throw new ProtobufDeserializationException(
                    "No enum class found for '%s'".formatted(pb));
        }
        return obj;
    }
}
