/*
 * Converts a RemoteProfileDetails, which holds a profile's notification properties and contact
 * types, to and from its protobuf message. Properties go through BasicNotifyPropSerializer in
 * collection order. Contact types are written by building each ContactTypePB inline, while
 * decoding hands each entry to ContactTypeSerializer, so the two paths must agree on the
 * ContactTypePB fields.
 */
package com.garvozo.ignition.alarming.distributed.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.alarm_notification.protocolbuffers.BasicNotifyProfilePropProto.BasicNotifyProfilePropPB;
import com.garvozo.alarm_notification.protocolbuffers.RemoteProfileDetailsProto.RemoteProfileDetailsPB;
import com.garvozo.ignition.alarming.common.notification.BasicNotificationProfileProperty;
import com.garvozo.ignition.alarming.common.notification.NotificationProfileProperty;
import com.garvozo.ignition.alarming.distributed.common.RemoteProfileDetails;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.ContactTypeProto.ContactTypePB;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.gateway.gan.protoserializers.ContactTypeSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.LocalizedStringSerializer;
import com.garvozo.metro.api.ProtobufSerializable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RemoteProfileDetailsSerializer
    implements ProtobufSerializable<RemoteProfileDetails, RemoteProfileDetailsPB> {

    private final BasicNotifyPropSerializer notifyPropSerializer = new BasicNotifyPropSerializer();
    private final ContactTypeSerializer contactTypeSerializer = new ContactTypeSerializer();
    private final LocalizedStringSerializer localStringSerializer = new LocalizedStringSerializer();

    @Override
    public RemoteProfileDetailsPB getProtoMsgInstance() {
        return RemoteProfileDetailsPB.getDefaultInstance();
    }

    @Override
    public RemoteProfileDetailsPB toProtobufMessage(RemoteProfileDetails details)
        throws ProtobufSerializationException {

        RemoteProfileDetailsPB.Builder builder = RemoteProfileDetailsPB.newBuilder();

        // Both collections are asked for their size before iteration, so getProperties and
        // getContactTypes must return non-null values.
        Collection<NotificationProfileProperty<?>> props = details.getProperties();
        List<BasicNotifyProfilePropPB> notifyPropPbs = new ArrayList<>(props.size());
        for(NotificationProfileProperty<?> prop : props) {
            // Only BasicNotificationProfileProperty instances have a serializer; any other class
            // stops the whole conversion with an exception naming that class. For example, two
            // basic properties and one contact type produce two profileProps entries and one
            // contactTypes entry.
            if(prop instanceof BasicNotificationProfileProperty<?> basicProp) {
                notifyPropPbs.add(notifyPropSerializer.toProtobufMessage(basicProp));
            } else {
                throw new ProtobufSerializationException(String.format(
                    "No serializer available for NotificationProfileProperty class '%s'", prop.getClass().getName()));
            }
        }
        builder.addAllProfileProps(notifyPropPbs);

        Collection<ContactType> contactTypes = details.getContactTypes();
        List<ContactTypePB> contactPbs = new ArrayList<>(contactTypes.size());
        for(ContactType contact : contactTypes) {
            // Each contact type contributes only its type value and its display name, with the
            // display name converted by LocalizedStringSerializer.
            contactPbs.add(ContactTypePB.newBuilder()
                .setContactType(contact.getContactType())
                .setDisplayName(localStringSerializer.toProtobufMessage(contact.getDisplayName()))
                .build());
        }
        builder.addAllContactTypes(contactPbs);

        return builder.build();
    }

    @Override
    public RemoteProfileDetails fromProtobufMessage(Message theMessage)
        throws ProtobufDeserializationException {

        RemoteProfileDetailsPB pb = (RemoteProfileDetailsPB) theMessage;

        // Decoded properties always come back as BasicNotificationProfileProperty instances, since
        // that is the only kind the message can hold.
        List<NotificationProfileProperty<?>> props = new ArrayList<>(pb.getProfilePropsCount());
        List<BasicNotifyProfilePropPB> notifyPropPbs = pb.getProfilePropsList();
        for(BasicNotifyProfilePropPB pbProp : notifyPropPbs) {
            BasicNotificationProfileProperty<?> prop = notifyPropSerializer.fromProtobufMessage(pbProp);
            props.add(prop);
        }

        // Both result lists are always created, so a message with no entries yields empty
        // collections rather than null.
        Collection<ContactType> contactTypes = new ArrayList<>(pb.getContactTypesCount());
        List<ContactTypePB> contactPbs = pb.getContactTypesList();
        for(ContactTypePB contactPb : contactPbs) {
            contactTypes.add(contactTypeSerializer.fromProtobufMessage(contactPb));
        }

        return new RemoteProfileDetails(props, contactTypes);
    }
}
