/*
 * Converts a shelved path record to and from protobuf: the shelved path, the shelving user, the
 * shelve time, the expiration and the hit count. The path is written as a qualified-path string or
 * as a string-path part list, chosen by its runtime class, and any other Path class is rejected.
 * On read, the qualified form is checked first and parse failures are wrapped in
 * ProtobufDeserializationException. The hit count is replayed through incrementHitCount rather
 * than passed to the constructor.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.alarm;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.alarming.evaluation.ShelvedPath;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.QualifiedPathProto;
import com.garvozo.ignition.common.protocolbuffers.ShelvedPathProto.ShelvedPathPB;
import com.garvozo.ignition.common.protocolbuffers.StringPathProto;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.impl.protoserializers.ProtobufUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

public class ShelvedPathSerializer implements ProtobufSerializable<ShelvedPath, ShelvedPathPB> {

    @Override
    public ShelvedPathPB getProtoMsgInstance() {
        return ShelvedPathPB.getDefaultInstance();
    }

    @Override
    public ShelvedPathPB toProtobufMessage(ShelvedPath shelvedPath) throws ProtobufSerializationException {
        // The user is stored as its string form and re-parsed on read; both times are stored as
        // epoch milliseconds from Date.getTime().
        ShelvedPathPB.Builder builder = ShelvedPathPB.newBuilder()
            .setUser(QualifiedPathProto.QualifiedPathPB.newBuilder()
                         .setAsString(shelvedPath.getUser().toString())
                         .build())
            .setShelveTime(shelvedPath.getShelveTime().getTime())
            .setExpiration(shelvedPath.getExpiration().getTime())
            .setHitCount(shelvedPath.getHitCount());

        Path path = shelvedPath.getPath();
        // QualifiedPath is tested before StringPath, so this branch wins for any path that is a
        // QualifiedPath.
        if (path instanceof QualifiedPath qp) {
            builder
                .setQualifiedPath(QualifiedPathProto.QualifiedPathPB.newBuilder()
                                      .setAsString(qp.toString()));
        }
        else if (path instanceof StringPath sp) {
            builder
                .setStringPath(StringPathProto.StringPathPB.newBuilder()
                                   .addAllParts(Arrays.asList(sp.getParts()))
                                   .build());
        }
        else {
            // Any Path implementation other than the two handled above cannot be encoded, so
            // serialization stops here with an exception.
            throw new ProtobufSerializationException("Cannot serialize path '%s' implemented by class '%s'".formatted(path, path.getClass()));
        }

        return builder.build();
    }

    @Override
    public ShelvedPath fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        ShelvedPathPB pb = (ShelvedPathPB) theMessage;

        Path path;
        // The qualified form is checked first, so it is used whenever the message carries one.
        if (pb.hasQualifiedPath()) {
            QualifiedPathProto.QualifiedPathPB qpPb = pb.getQualifiedPath();

            try {
                path = QualifiedPath.parse(qpPb.getAsString());
            }
            catch (IOException e) {
                // The IOException from parsing is kept as the cause, and the offending string goes
                // into the message.
                throw new ProtobufDeserializationException("Could not parse path '%s' into a QualifiedPath".formatted(qpPb.getAsString()), e);
            }
        }
        else if (pb.hasStringPath()) {
            StringPathProto.StringPathPB spPb = pb.getStringPath();
            // The stored parts are copied into an array in their stored order to rebuild the
            // StringPath.
            path = new StringPath(spPb.getPartsList().toArray(new String[]{}));
        }
        else
            throw new ProtobufDeserializationException("No QualifiedPath or StringPath was available for deserialzation. ShelvedPathPB='%s'".formatted(
                ProtobufUtil.protobufMsgToJson(pb)
            ));

        QualifiedPath user;
        try {
            // A user string that will not parse aborts the whole read, even when the path itself
            // was valid.
            user = QualifiedPath.parse(pb.getUser().getAsString());
        }
        catch (IOException e) {
            throw new ProtobufDeserializationException("Could not parse user path '%s' into a QualifiedPath".formatted(pb.getUser().getAsString()), e);
        }

        // The expiration is passed as the raw millisecond value, while the shelve time is wrapped
        // back into a Date.
        ShelvedPath shelvedPath = new ShelvedPath(path, user, pb.getExpiration(), new Date(pb.getShelveTime()));
        // One increment is made per stored hit, so a stored count of 3 gives three calls; the
        // restored count matches the stored one when the new instance starts at zero.
        for (int i = 0; i < pb.getHitCount(); i++) {
            shelvedPath.incrementHitCount();
        }

        return shelvedPath;
    }
}
