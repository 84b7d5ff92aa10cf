/*
 * Converts a localized string, made of a key, a default value and an array of parameters, to and
 * from its protobuf message. The key and default value are copied as strings, and each parameter
 * goes through an AnyObjectSerializer in array order. Nulls are never written to the message, and
 * fields absent from the message come back as null, so a null key or default value round-trips as
 * null.
 */
package com.garvozo.ignition.gateway.gan.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.AnyObjectProto.AnyObjectPB;
import com.garvozo.ignition.common.protocolbuffers.LocalizedStringProto.LocalizedStringPB;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.impl.protoserializers.AnyObjectSerializer;

import java.util.ArrayList;
import java.util.List;

public class LocalizedStringSerializer
    implements ProtobufSerializable<LocalizedString, LocalizedStringPB> {

    private final AnyObjectSerializer objectSerializer;

    public LocalizedStringSerializer() {
        this.objectSerializer = new AnyObjectSerializer();
    }

    @Override
    public LocalizedStringPB getProtoMsgInstance() {
        return LocalizedStringPB.getDefaultInstance();
    }

    @Override
    public LocalizedStringPB toProtobufMessage(LocalizedString theObject)
        throws ProtobufSerializationException {
        var builder = LocalizedStringPB.newBuilder();
        // Each setter call is guarded because protobuf builders throw on null.
        if (theObject.getKey() != null) {
            builder.setKey(theObject.getKey());
        }
        if (theObject.getDefaultVal() != null) {
            builder.setDefaultVal(theObject.getDefaultVal());
        }
        Object[] params = theObject.getParams();
        // A null array and an empty array are both written as no parameters.
        if (params != null && params.length > 0) {
            List<AnyObjectPB> paramList = new ArrayList<>(params.length);
            for (int i = 0; i < params.length; i++) {
                paramList.add(objectSerializer.toProtobufMessage(params[i]));
            }
            builder.addAllParams(paramList);
        }
        return builder.build();
    }

    @Override
    public LocalizedString fromProtobufMessage(Message theMessage)
        throws ProtobufDeserializationException {
        var pb = (LocalizedStringPB) theMessage;
        String key = null;
        if (pb.hasKey()) {
            key = pb.getKey();
        }
        String defaultValue = null;
        if (pb.hasDefaultVal()) {
            defaultValue = pb.getDefaultVal();
        }
        Object[] params = null;
        List<AnyObjectPB> paramPbs = pb.getParamsList();
        // With no parameters, params stays null, so an empty array that was sent out returns as
        // null rather than as an empty array.
        if (!paramPbs.isEmpty()) {
            params = new Object[paramPbs.size()];
            for (int i = 0; i < paramPbs.size(); i++) {
                // Index i keeps each parameter in its original position; for example, a
                // two-element message list fills params[0] and params[1] in the same order.
                params[i] = objectSerializer.fromProtobufMessage(paramPbs.get(i));
            }
        }
        // The result is built through setters on a fresh instance, and null values are passed to
        // them as they are.
        LocalizedString ls = new LocalizedString();
        ls.setKey(key);
        ls.setDefaultVal(defaultValue);
        ls.setParams(params);
        return ls;
    }
}
