/*
 * Builds one shared protobuf RPC serializer for calls whose parameters or results hold tag values.
 * PyObject instances go through a binary object adapter. Any other value goes through the fallback
 * adapter, which converts it to a TagValuePB with a single TagProto and carries the bytes in the
 * binary field of a Value message. Decoding reverses those steps, parsing the bytes and handing
 * the message back to the same TagProto.
 */
package com.garvozo.ignition.common.tags.rpc;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.protocolbuffers.tags.TagValueProto;
import com.garvozo.ignition.common.rpc.proto.DeserializationContext;
import com.garvozo.ignition.common.rpc.proto.ObjectSerializers;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.ignition.common.rpc.proto.ProtoSerializationException;
import com.garvozo.ignition.common.rpc.proto.SerializationContext;
import com.garvozo.ignition.common.rpc.proto.ValueAdapter;
import com.garvozo.ignition.common.rpc.proto.gen.Value;

import org.python.core.PyObject;

/**
 * RPC serializer for endpoints that carry tag values in data structures. The deserialization of PyObjects is a
 * significant security risk if used to deserialize data from an untrusted environment.
 */
public final class TagProviderRpcSerializer {

    /**
     * The constructor always throws, so the class exists only to hold INSTANCE.
     */
    private TagProviderRpcSerializer() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }
    /*
     * PyObjects get a binary adapter; all other values fall back to the tag value proto encoding.
     */
    public static final ProtoRpcSerializer INSTANCE = ProtoRpcSerializer.newBuilder()

            // PyObjects may show up in tag values created by scripts
            .addBinaryAdapter(PyObject.class, new ObjectSerializers.UnsafeObjectProtoSerializer(PyObject.class))
            .withFallbackSerializationStrategy(
                new ValueAdapter<Object>() {
                    // Created once with the anonymous adapter, so every encode and decode through
                    // INSTANCE shares this TagProto.
                    private final TagProto tagProto = new TagProto(true, BundleUtil.get().getPlatformVersion());

                    @Override
                    public Object decode(Value serialized, DeserializationContext context) throws ProtoSerializationException {
                        try {
                            // Reads back the bytes from the binary field that encode fills. A
                            // parse failure falls into the catch below.
                            TagValueProto.TagValuePB tagValue = TagValueProto.TagValuePB.parseFrom(serialized.getBinaryValue());
                            return tagProto.decodeValue(tagValue);
                        } catch (Exception e) {
                            // Any failure, whether in parsing or in value decoding, is rethrown as
                            // ProtoSerializationException with the cause kept.
                            throw new ProtoSerializationException("Unable to deserialize TagValuePB", e);
                        }
                    }

                    @SuppressWarnings("NullableProblems")
                    @Override
                    public Value encode(Object any,
                                        SerializationContext context) throws ProtoSerializationException {
                        try {
                            // Encoding runs in two steps: the value becomes a TagValuePB first,
                            // then its byte form goes into the Value message.
                            TagValueProto.TagValuePB tagValue = tagProto.encodeValue(any);
                            return Value.newBuilder()
                                    .setIdentifier("")
                                    .setBinaryValue(tagValue.toByteString())
                                    .build();
                        } catch (Exception e) {
                            // The error message names the runtime class of the value that could
                            // not be encoded.
                            throw new ProtoSerializationException("Unable to serialize " + any.getClass().getName(), e);
                        }

                    }
                }
            ).build();

}
