/*
 * Converts a BasicUser to and from BasicUserPB, copying id, profile name, roles, contact entries,
 * schedule adjustments and the user's property values. ContactInfoSerializer and
 * ScheduleAdjustmentSerializer each convert one contact entry or adjustment at a time, and
 * BasicPropertySetSerializer converts the properties, taking the user directly as a property set.
 * Deserialization reverses the steps: it builds the user from profile name, id, roles and contact
 * info, then attaches the adjustments, then applies each stored property value.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.user;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.BasicUserProto.BasicUserPB;
import com.garvozo.ignition.common.protocolbuffers.ContactInfoProto.ContactInfoPB;
import com.garvozo.ignition.common.protocolbuffers.ScheduleAdjustmentProto.ScheduleAdjustmentPB;
import com.garvozo.ignition.common.user.BasicUser;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.schedule.ScheduleAdjustment;
import com.garvozo.ignition.gateway.gan.protoserializers.BasicPropertySetSerializer;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.impl.protoserializers.AnyObjectSerializer;

import java.util.ArrayList;
import java.util.List;

public class BasicUserSerializer implements ProtobufSerializable<BasicUser, BasicUserPB> {
    private final AnyObjectSerializer objSerializer = new AnyObjectSerializer();
    private final BasicPropertySetSerializer propSetSerializer = new BasicPropertySetSerializer();
    private final ContactInfoSerializer contactInfoSerializer = new ContactInfoSerializer();
    private final ScheduleAdjustmentSerializer scheduleSerializer = new ScheduleAdjustmentSerializer();

    @Override
    public BasicUserPB getProtoMsgInstance() {
        return BasicUserPB.getDefaultInstance();
    }

    @Override
    public BasicUserPB toProtobufMessage(BasicUser user) throws ProtobufSerializationException {
        var builder = BasicUserPB.newBuilder();
        // Passing the user itself works because BasicUser is handled as a property set here; the
        // whole set becomes one nested message.
        var props = propSetSerializer.toProtobufMessage(user);

        // Lists are pre-sized to the source count and keep element order, so the i-th contact
        // entry in the message matches the i-th on the user; an empty list yields no repeated
        // entries.
        List<ContactInfoPB> contactInfoPbs =
            new ArrayList<>(user.getContactInfo().size());
        for (ContactInfo contactInfo : user.getContactInfo()) {
            contactInfoPbs.add(contactInfoSerializer.toProtobufMessage(contactInfo));
        }

        List<ScheduleAdjustmentPB> adjustmentPbs =
            new ArrayList<>(user.getScheduleAdjustments().size());
        for (ScheduleAdjustment scheduleAdjustment : user.getScheduleAdjustments()) {
            adjustmentPbs.add(scheduleSerializer.toProtobufMessage(scheduleAdjustment));
        }

        // The addAll calls append to the repeated fields, which is correct only because the
        // builder is fresh on every call.
        return builder.setId(user.getId())
            .setProfileName(user.getProfileName())
            .setPropertySet(props)
            .addAllRoles(user.getRoles())
            .addAllContactInfo(contactInfoPbs)
            .addAllScheduleAdjustment(adjustmentPbs)
            .build();
    }

    @Override
    public BasicUser fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        BasicUserPB pb = (BasicUserPB) theMessage;

        List<ContactInfo> contactInfo = new ArrayList<>(pb.getContactInfoCount());
        for (ContactInfoPB contactInfoPB : pb.getContactInfoList()) {
            contactInfo.add(contactInfoSerializer.fromProtobufMessage(contactInfoPB));
        }

        List<ScheduleAdjustment> scheduleAdjustments =
            new ArrayList<>(pb.getScheduleAdjustmentCount());
        for (ScheduleAdjustmentPB scheduleAdjustmentPB : pb.getScheduleAdjustmentList()) {
            scheduleAdjustments.add(scheduleSerializer.fromProtobufMessage(scheduleAdjustmentPB));
        }

        // Roles are copied into a new ArrayList instead of handing the message's list to the
        // constructor, so the user holds its own list.
        List<String> roles = new ArrayList<>(pb.getRolesList().size());
        for (String role : pb.getRolesList()) {
            roles.add(role);
        }

        BasicUser user = new BasicUser(
            pb.getProfileName(),
            pb.getId(),
            roles,
            contactInfo
        );

        // Adjustments are not a constructor argument, so they are set after construction.
        user.setScheduleAdjustments(scheduleAdjustments);

        // Copy the serialized property values onto the user.
        BasicPropertySet props = propSetSerializer.fromProtobufMessage(pb.getPropertySet());
        // Each PropertyValue is applied through set in the set's iteration order; an empty set
        // leaves the user with only what the constructor gave it.
        for (PropertyValue pv : props) {
            user.set(pv);
        }
        return user;
    }
}
