/*
 * Declares the named query RPC service under package ID "NamedQueries". Parameters and results
 * travel as JavaSerializedPayload, which holds Java-serialized bytes. wrap produces these payloads
 * and unwrap restores them. The SERIALIZER registers a binary adapter so the payload's bytes pass
 * through as-is in both directions.
 */
package com.garvozo.ignition.common.rpc.impl;

import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.rpc.RpcInterface;
import com.garvozo.ignition.common.rpc.RpcSerializer;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.SerializationUtils;
import org.jspecify.annotations.NonNull;

@RpcInterface(packageId = "NamedQueries")
public interface NamedQueryRpc {
    /**
     * Encoding hands over the record's byte array and decoding wraps the received bytes, so no
     * further conversion happens on the wire.
     */
    RpcSerializer SERIALIZER = ProtoRpcSerializer.newBuilder()
            .addBinaryAdapter(JavaSerializedPayload.class,
                    (java, ctx) -> java.payload,
                    (proto, ctx) -> new JavaSerializedPayload(proto)
            )
            .build();

    /**
     * equals and hashCode are overridden because a record's default versions compare the array by
     * reference, so two payloads with the same bytes would differ.
     */
    record JavaSerializedPayload(byte[] payload) {
        @Override
        public boolean equals(Object o) {
            return o instanceof JavaSerializedPayload p && Arrays.equals(payload, p.payload);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(payload);
        }

        @Override
        public String toString() {
            // Prints only the byte count, for example "JavaSerializedPayload[payload=12 bytes]",
            // rather than the array contents.
            return "JavaSerializedPayload[payload=%d bytes]".formatted(payload.length);
        }
    }

    String beginTransaction(@NonNull String datasource, String propertiesJSON, int isolationLevel, long timeout) throws Exception;

    /**
     * transactionIdOrEmpty carries a transaction ID, or an empty string when none is passed.
     */
    JavaSerializedPayload execute(@NonNull String projectName, String path, JavaSerializedPayload params, String transactionIdOrEmpty, boolean rows) throws Exception;

    JavaSerializedPayload executeUnsaved(@NonNull String namedQueryPath, NamedQuery namedQuery, JavaSerializedPayload params,
                                         boolean flipSign, boolean discardResults, String inTxIDOrEmpty, boolean keyOnly) throws Exception;

    boolean executeSFQuery(@NonNull String datasource, String query, JavaSerializedPayload params) throws Exception;

    Set<String> getParameters(@NonNull String projectName, String path);

    void clearCache(@NonNull String projectName, List<String> queryPaths) throws Exception;

    /**
     * A Dataset is first converted to BasicDataset before serializing. Any other value must
     * implement Serializable, or the cast throws ClassCastException.
     */
    static JavaSerializedPayload wrap(Object o) {
        if (o instanceof Dataset ds) {
            o = new BasicDataset(ds);
        }

        return new JavaSerializedPayload(SerializationUtils.serialize((Serializable) o));
    }

    /**
     * The result is cast to whatever T the caller expects, so a mismatch surfaces as a
     * ClassCastException at the call site.
     */
    static <T> T unwrap(JavaSerializedPayload payload) {
        return SerializationUtils.deserialize(payload.payload);
    }

}
