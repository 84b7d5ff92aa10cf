/*
 * Converts a contact type to and from its protobuf message. The contact type string and icon path
 * are copied directly, while the localized display name is handed to a LocalizedStringSerializer
 * that this instance owns.
 */
package com.garvozo.ignition.gateway.gan.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.ContactTypeProto.ContactTypePB;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.metro.api.ProtobufSerializable;

public class ContactTypeSerializer
    implements ProtobufSerializable<ContactType, ContactTypePB> {

    private final LocalizedStringSerializer localizedSerializer;

    public ContactTypeSerializer() {
        this.localizedSerializer = new LocalizedStringSerializer();
    }

    @Override
    public ContactTypePB getProtoMsgInstance() {
        return ContactTypePB.getDefaultInstance();
    }

    @Override
    public ContactTypePB toProtobufMessage(ContactType contactType)
        throws ProtobufSerializationException {
        var builder = ContactTypePB.newBuilder()
            .setContactType(contactType.getContactType())
            .setDisplayName(localizedSerializer.toProtobufMessage(contactType.getDisplayName()));
        // The icon path is optional on the object, so it is written only when present, and an
        // empty Optional leaves the field unset.
        contactType.getIconPath().ifPresent(builder::setIconPath);
        return builder.build();
    }

    @Override
    public ContactType fromProtobufMessage(Message theMessage)
        throws ProtobufDeserializationException {
        var pb = (ContactTypePB) theMessage;
        // The icon path getter is called whether or not the field was set, so an omitted path
        // comes back as the protobuf field default rather than as absent.
        return new ContactType(pb.getContactType(),
            localizedSerializer.fromProtobufMessage(pb.getDisplayName()),
            pb.getIconPath());
    }
}
