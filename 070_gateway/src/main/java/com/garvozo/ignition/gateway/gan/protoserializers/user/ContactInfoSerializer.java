/*
 * Converts a ContactInfo to and from ContactInfoPB by copying its contact type and value straight
 * across, with no checks or transformation.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.user;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.ContactInfoProto.ContactInfoPB;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.metro.api.ProtobufSerializable;

public class ContactInfoSerializer
    implements ProtobufSerializable<ContactInfo, ContactInfoPB> {

    @Override
    public ContactInfoPB getProtoMsgInstance() {
        return ContactInfoPB.getDefaultInstance();
    }

    @Override
    public ContactInfoPB toProtobufMessage(ContactInfo contactInfo)
        throws ProtobufSerializationException {

        // Both fields are written unconditionally, and generated protobuf setters reject null, so
        // contact type and value must be present.
        return ContactInfoPB.newBuilder()
            .setContactType(contactInfo.getContactType())
            .setValue(contactInfo.getValue())
            .build();
    }

    @Override
    public ContactInfo fromProtobufMessage(Message theMessage)
        throws ProtobufDeserializationException {

        // The cast throws ClassCastException for any message that is not a ContactInfoPB.
        ContactInfoPB pb = (ContactInfoPB) theMessage;

        return new ContactInfo(pb.getContactType(), pb.getValue());
    }
}
