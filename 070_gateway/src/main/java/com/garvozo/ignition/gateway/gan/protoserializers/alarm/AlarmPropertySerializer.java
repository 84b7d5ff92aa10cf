/*
 * Serializes alarm property definitions of three kinds, basic, common and alarm-mode, into one
 * message. newAlarmPropBuilder builds a header shared by all kinds: the name, the bindable flag,
 * the value type's class name and an optional default value. Each kind then adds its own
 * sub-message. Deserializing first loads the value class by name and decodes the default, then
 * picks the constructor by which sub-message is present. Optional keys that were left unset come
 * back as null.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.alarm;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.alarming.config.AlarmModeProperties;
import com.garvozo.ignition.common.alarming.config.AlarmProperty;
import com.garvozo.ignition.common.alarming.config.BasicAlarmProperty;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.BasicAlarmPropertyProto.AlarmModePropPB;
import com.garvozo.ignition.common.protocolbuffers.BasicAlarmPropertyProto.AlarmPropPB;
import com.garvozo.ignition.common.protocolbuffers.BasicAlarmPropertyProto.BasicAlarmPropPB;
import com.garvozo.ignition.common.protocolbuffers.BasicAlarmPropertyProto.CommonAlarmPropPB;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.impl.protoserializers.AnyObjectSerializer;
import com.garvozo.metro.impl.protoserializers.ProtobufUtil;

public class AlarmPropertySerializer
    implements ProtobufSerializable<AlarmProperty<?>, AlarmPropPB> {

    /**
     * A property's default may be any object of its declared class, so default values go through a
     * serializer that handles any type.
     */
    private final AnyObjectSerializer objectSerializer = new AnyObjectSerializer();

    @Override
    public AlarmPropPB getProtoMsgInstance() {
        return AlarmPropPB.getDefaultInstance();
    }

    @Override
    @SuppressWarnings("rawtypes")
    public AlarmPropPB toProtobufMessage(AlarmProperty<?> alarmProp) throws ProtobufSerializationException {
        AlarmPropPB.Builder builder;

        // The header is built inside each branch, not before the checks, so an unsupported type
        // throws before any builder work.
        if (alarmProp instanceof BasicAlarmProperty<?> basicProp) {
            builder = newAlarmPropBuilder(alarmProp);

            // The three keys are set without null checks, so a basic property needs non-null
            // category, display and description keys, since protobuf builder setters reject null.
            var basicPb = BasicAlarmPropPB
                    .newBuilder()
                    .setAdvanced(basicProp.isAdvanced())
                    .setCategoryKey(basicProp.getCategoryKey())
                    .setDisplayKey(basicProp.getDisplayKey())
                    .setDescriptionKey(basicProp.getDescKey())
                    .build();

            builder.setBasicAlarmProp(basicPb);
        }
        else if (alarmProp instanceof CommonAlarmProperties<?> commonProp) {
            builder = newAlarmPropBuilder(alarmProp);

            CommonAlarmPropPB.Builder commonBuilder = CommonAlarmPropPB.newBuilder();

            // A null category is left unset so the reader can tell it from a set value and restore
            // null.
            if (commonProp.getCategoryKey() != null) {
                commonBuilder.setCategory(commonProp.getCategoryKey());
            }

            builder.setCommonAlarmProp(commonBuilder.build());
        }
        else if (alarmProp instanceof AlarmModeProperties<?> modeProp) {
            builder = newAlarmPropBuilder(alarmProp);

            AlarmModePropPB.Builder alarmModeBuilder = AlarmModePropPB.newBuilder();

            if (modeProp.getDisplayName() != null) {
                // Only the display name's key is sent, and the reader gets it back as a plain
                // string.
                alarmModeBuilder.setDisplayKey(modeProp.getDisplayName().getKey());
            }

            builder.setAlarmModeProp(alarmModeBuilder.build());
        }
        else {
            throw new ProtobufSerializationException("No AlarmProperty implementation available for '%s'"
                    .formatted(alarmProp));
        }

        return builder.build();
    }

    private AlarmPropPB.Builder newAlarmPropBuilder(AlarmProperty<?> alarmProp) throws ProtobufSerializationException {
        AlarmPropPB.Builder builder = AlarmPropPB.newBuilder()
                    .setName(alarmProp.getName())
                    .setBindable(alarmProp.isBindable())
                    .setDtype(alarmProp.getType().getName());

        // A null default is left out, so hasDefaultVal is false on the reading side and the
        // default stays null.
        if (alarmProp.getDefaultValue() != null) {
            builder.setDefaultVal(this.objectSerializer.toProtobufMessage(alarmProp.getDefaultValue()));
        }

        return builder;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public AlarmProperty<?> fromProtobufMessage(Message theMessage)
            throws ProtobufDeserializationException {
        AlarmPropPB pb = (AlarmPropPB)theMessage;
        // The value class is known only at run time and is passed to generic constructors, so raw
        // types are used here.
        Class clazz;

        try {
            // Resolves the name through this class's class loader, so the value type must be
            // visible to it. This runs before the kind check, so an unloadable type fails even
            // when the sub-message is well formed.
            clazz = Class.forName(pb.getDtype());
        }
        catch (ClassNotFoundException e) {
            throw new ProtobufDeserializationException("Could not locate class '%s' for alarm property '%s'"
                .formatted(pb.getDtype(), pb.getName()),
                e
                );
        }

        Object defaultVal = null;
        if (pb.hasDefaultVal()) {
            defaultVal = this.objectSerializer.fromProtobufMessage(pb.getDefaultVal());
        }

        String name = pb.getName();
        boolean bindable = pb.getBindable();

        if (pb.hasBasicAlarmProp()) {
            var basicPb = pb.getBasicAlarmProp();
            // The constructor takes the display key before the category key, then the description
            // key, which differs from the serializer's setter order.
            return new BasicAlarmProperty(
                    name,
                    clazz,
                    defaultVal,
                    basicPb.getDisplayKey(),
                    basicPb.getCategoryKey(),
                    basicPb.getDescriptionKey(),
                    bindable,
                    basicPb.getAdvanced()
                    );
        }
        else if (pb.hasCommonAlarmProp()) {
            var commonPb = pb.getCommonAlarmProp();
            // An unset category maps back to null, matching the null check in toProtobufMessage.
            String categoryKey = (commonPb.hasCategory()) ? commonPb.getCategory() : null;

            return new CommonAlarmProperties(
                    name,
                    categoryKey,
                    clazz,
                    defaultVal,
                    bindable
                    );
        }
        else if (pb.hasAlarmModeProp()) {
            var alarmModePb = pb.getAlarmModeProp();
            String displayKey = null;

            if (alarmModePb.hasDisplayKey()) {
                displayKey = alarmModePb.getDisplayKey();
            }

            return new AlarmModeProperties(
                    name,
                    displayKey,
                    clazz,
                    defaultVal,
                    bindable
                    );
        }
        else {
            // With no sub-message set, the kind is unknown; the message is shown as JSON in the
            // error.
            throw new ProtobufDeserializationException("Deserializer does not support alarm object '%s'"
                    .formatted(ProtobufUtil.protobufMsgToJson(pb)));
        }
    }
}
