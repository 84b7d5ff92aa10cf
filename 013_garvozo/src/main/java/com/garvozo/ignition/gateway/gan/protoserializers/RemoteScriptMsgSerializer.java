/*
 * Maps a RemoteScriptMsg to and from RemoteScriptMsgPB. The project and message handler are copied
 * as strings, and the filter Properties become a string map. The payload dictionary is delegated
 * to PyObjectSerializer, and a message without a payload reads back with an empty PyDictionary
 * rather than null.
 */
package com.garvozo.ignition.gateway.gan.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.gateway.clientcomm.scriptmsg.RemoteScriptMsg;
import com.garvozo.ignition.gateway.protocolbuffers.RemoteScriptMsgProto.RemoteScriptMsgPB;
import com.garvozo.metro.api.ProtobufSerializable;

import java.util.Map;
import java.util.Properties;

import org.python.core.PyDictionary;

public class RemoteScriptMsgSerializer
        implements ProtobufSerializable<RemoteScriptMsg, RemoteScriptMsgPB> {

    private final PyObjectSerializer pyObjectSerializer = new PyObjectSerializer();

    @Override
    public RemoteScriptMsgPB getProtoMsgInstance() {
        return RemoteScriptMsgPB.getDefaultInstance();
    }

    @Override
    public RemoteScriptMsgPB toProtobufMessage(RemoteScriptMsg remoteScriptMsg)
            throws ProtobufSerializationException {
        RemoteScriptMsgPB.Builder builder = RemoteScriptMsgPB.newBuilder();

        builder.setProject(remoteScriptMsg.project);
        builder.setMessageHandler(remoteScriptMsg.messageHandler);

        // stringPropertyNames includes only entries whose key and value are both strings, defaults
        // included, so any other entry is not sent.
        remoteScriptMsg.filterParams.stringPropertyNames().forEach(
                propName -> builder.putFilterParams(
                        propName,
                        remoteScriptMsg.filterParams.getProperty(propName)
                )
        );

        if (remoteScriptMsg.messagePayload != null) {
            // The payload must be a PyDictionary, and any other type fails this cast with
            // ClassCastException.
            builder.setPayload(
                    pyObjectSerializer.toProtobufMessage((PyDictionary) remoteScriptMsg.messagePayload));
        }

        return builder.build();
    }

    @Override
    public RemoteScriptMsg fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        RemoteScriptMsgPB pb = (RemoteScriptMsgPB) theMessage;

        Properties filter = new Properties();
        Map<String, String> pbParams = pb.getFilterParamsMap();
        // Each wire entry is restored with setProperty, so the rebuilt filter has no separate
        // defaults layer.
        pbParams.forEach(filter::setProperty);

        PyDictionary dict;

        if (pb.hasPayload()) {
            // The decoded object is cast back to PyDictionary, mirroring the cast on the sending
            // side.
            dict = (PyDictionary) pyObjectSerializer.fromProtobufMessage(pb.getPayload());
        } else {
            dict = new PyDictionary();
        }

        return new RemoteScriptMsg(
                pb.getProject(),
                pb.getMessageHandler(),
                dict,
                filter
        );
    }

}
