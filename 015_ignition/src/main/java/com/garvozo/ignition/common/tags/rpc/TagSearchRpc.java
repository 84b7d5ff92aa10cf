/*
 * Declares two remote calls, find and replace, under the package id "tag-search". It also declares
 * a serializer that moves their arguments and results with Java object serialization instead of
 * protobuf. On the sending side, the argument array is wrapped in a List and written as one
 * object. The receiving side reads that object through a class filter and casts it back to a List.
 * Return values travel the same way, as single Serializable objects.
 */
package com.garvozo.ignition.common.tags.rpc;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.rpc.RpcCall;
import com.garvozo.ignition.common.rpc.RpcInterface;
import com.garvozo.ignition.common.rpc.RpcSerializer;
import com.garvozo.ignition.common.search.TagReplacementOp;
import com.garvozo.ignition.common.search.TagSearchParameters;
import com.garvozo.ignition.common.tags.search.TagSearchResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.SerializationUtils;
import org.jspecify.annotations.NonNull;

/**
 * Should be used to implement replacement and tag search functionality within the client or gateway.
 * Useful if there is a component in one context and you want to tell the other to perform the operation,
 * such as Designer telling the gateway to perform a replacement operation.
 *
 */
@RpcInterface(packageId = "tag-search")
public interface TagSearchRpc {
    List<TagSearchResult> find(TagSearchParameters params);
    List<QualityCode> replace(List<TagReplacementOp> operations);

    RpcSerializer SERIALIZER = new RpcSerializer() {
        @Override
        public void writeParameters(@NonNull OutputStream stream,
                                    @NonNull RpcCall call,
                                    @NonNull Object @NonNull ... parameters) throws SerializationException {
            // Arrays.asList gives a serializable List view of the varargs array, which
            // readParameters expects as the single object in the stream.
            SerializationUtils.serialize((Serializable)Arrays.asList(parameters), stream);
        }

        @Override
        public @NonNull Object readReturnValue(@NonNull InputStream stream, @NonNull RpcCall call)
            throws SerializationException {
            // Reads back the single object written by writeReturnValue.
            return SerializationUtils.deserialize(stream);
        }

        @Override
        public void writeReturnValue(@NonNull OutputStream stream,
                                     @NonNull RpcCall call, @NonNull Object value) throws SerializationException {
            // The cast throws ClassCastException if a result does not implement Serializable.
            SerializationUtils.serialize((Serializable)value, stream);
        }

        @Override
        public @NonNull List<Object> readParameters(@NonNull InputStream stream,
                                                    @NonNull RpcCall call) throws SerializationException {
            // Closing this stream at the end of the try also closes the underlying input stream.
            try (ObjectInputStream in = new ObjectInputStream(stream)) {
                // The pattern allows classes of the java.base module and of com.garvozo packages
                // and their subpackages. The trailing !* rejects every other class.
                in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.base/*;com.garvozo.**;!*"));
                Object deserialized = in.readObject();
                // A payload that is not a List fails this cast with a ClassCastException, which
                // the catch below does not wrap.
                return (List<Object>)deserialized;
            } catch (IOException | ClassNotFoundException e) {
                // A filter rejection surfaces as InvalidClassException, which is an IOException,
                // so it is wrapped here too.
                throw new SerializationException(e);
            }
        }
    };
}
