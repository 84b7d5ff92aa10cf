/*
 * Sends a QualifiedPath as its string form and rebuilds it with QualifiedPath.parse, so only what
 * toString writes and parse can read back survives the round trip.
 */
package com.garvozo.ignition.common.tags.rpc.adapters;

import com.google.protobuf.ByteString;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.protocolbuffers.QualifiedPathProto.QualifiedPathPB;
import com.garvozo.ignition.common.tags.rpc.TagProto.Adapter;
import com.garvozo.ignition.common.tags.rpc.TagProto.DecodeContext;
import com.garvozo.ignition.common.tags.rpc.TagProto.EncodeContext;

public class QualifiedPathAdapter implements Adapter<QualifiedPathPB, QualifiedPath> {
    @Override
    public QualifiedPathPB parse(ByteString serialized) throws Exception {
        return QualifiedPathPB.parseFrom(serialized);
    }

    @Override
    public QualifiedPathPB encode(QualifiedPath value, EncodeContext context) {
        // A null path fails here with a NullPointerException from toString rather than being sent
        // as empty.
        return QualifiedPathPB
                .newBuilder()
                .setAsString(value.toString())
                .build();
    }

    @Override
    public QualifiedPath decode(QualifiedPathPB message, DecodeContext context) throws Exception {
        return QualifiedPath.parse(message.getAsString());
    }
}
