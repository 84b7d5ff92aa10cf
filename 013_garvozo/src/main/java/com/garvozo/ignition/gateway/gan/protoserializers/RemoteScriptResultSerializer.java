/*
 * Maps a SendRequestResult to and from SendRequestResultPB. The operation id always goes through
 * UuidSerializer. The result goes to the py field when it is a PyObject and to the generic field
 * otherwise, and a present exception is encoded with ExceptionSerializer. Decoding reads whichever
 * result field is set and rebuilds the exception, wrapping a decoded Error.
 */
package com.garvozo.ignition.gateway.gan.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.script.builtin.SendRequestResult;
import com.garvozo.ignition.gateway.protocolbuffers.RemoteScriptResultProto;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.impl.protoserializers.AnyObjectSerializer;
import com.garvozo.metro.impl.protoserializers.generic.ExceptionSerializer;
import com.garvozo.metro.impl.protoserializers.generic.UuidSerializer;

import java.util.UUID;

import org.python.core.PyObject;

/**
 * A serializer specific to the {@link SendRequestResult} implementation, whose parts are:
 * <ol>
 *     <li>a python result, which requires {@link PyObjectSerializer} to interpret.</li>
 *     <li>any other result, for which we can use {@link AnyObjectSerializer}.</li>
 *     <li>an optional exception</li>
 * </ol>
 */
public class RemoteScriptResultSerializer
        implements ProtobufSerializable<SendRequestResult, RemoteScriptResultProto.SendRequestResultPB> {

    private final AnyObjectSerializer objectSerializer = new AnyObjectSerializer();
    private final PyObjectSerializer pySerializer = new PyObjectSerializer();
    private final ExceptionSerializer exceptionSerializer = new ExceptionSerializer();
    private final UuidSerializer uuidSerializer = new UuidSerializer();

    @Override
    public RemoteScriptResultProto.SendRequestResultPB getProtoMsgInstance() {
        return RemoteScriptResultProto.SendRequestResultPB.getDefaultInstance();
    }

    @Override
    public RemoteScriptResultProto.SendRequestResultPB toProtobufMessage(SendRequestResult result)
            throws ProtobufSerializationException {
        RemoteScriptResultProto.SendRequestResultPB.Builder builder =
                RemoteScriptResultProto.SendRequestResultPB.newBuilder()
                        .setOpId(uuidSerializer.toProtobufMessage(result.getOpId()));

        // The PyObject test comes first, so Python values never go through AnyObjectSerializer.
        if (result.getResult() instanceof PyObject py) {
            builder.setPyResult(pySerializer.toProtobufMessage(py));
        } else if (result.getResult() != null) {
            builder.setResult(objectSerializer.toProtobufMessage(result.getResult()));
        }

        if (result.getException() != null) {
            builder.setException(exceptionSerializer.toProtobufMessage(result.getException()));
        }

        return builder.build();
    }

    @Override
    public SendRequestResult fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        RemoteScriptResultProto.SendRequestResultPB pb = (RemoteScriptResultProto.SendRequestResultPB) theMessage;
        UUID opId = uuidSerializer.fromProtobufMessage(pb.getOpId());

        Object result = null;
        Exception ex = null;

        // hasResult is checked before hasPyResult, and the encoder above sets at most one of the
        // two.
        if (pb.hasResult()) {
            result = objectSerializer.fromProtobufMessage(pb.getResult());
        } else if (pb.hasPyResult()) {
            result = pySerializer.fromProtobufMessage(pb.getPyResult());
        }

        if (pb.hasException()) {
            var throwable = exceptionSerializer.fromProtobufMessage(pb.getException());

            // SendRequestResult holds an Exception, so a decoded Error is wrapped in a new
            // Exception with the Error as its cause, while any other throwable is cast directly.
            if (throwable instanceof Error) {
                ex = new Exception("java.lang.Error thrown", throwable);
            } else {
                ex = (Exception) throwable;
            }
        }

        return new SendRequestResult(opId, result, ex);
    }

}
