/*
 * Converts a Version to a VersionPB message and back. Encoding a dev version sets only the dev
 * flag. Any other version gets its four numbers, plus an rc or beta number recovered from its
 * parseable string. Decoding rebuilds a parseable string from the fields and hands it to
 * Version.parse, so the two directions meet only through that string form.
 */
package com.garvozo.ignition.gateway.gan.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.VersionProto.VersionPB;
import com.garvozo.metro.api.ProtobufSerializable;

/**
 * Converts a {@link Version} by its parts: major, minor, revision and build number, the beta or
 * release candidate number (-1 for none) and the dev flag.
 */
public class VersionSerializer implements ProtobufSerializable<Version, VersionPB> {

    @Override
    public VersionPB getProtoMsgInstance() {
        return VersionPB.getDefaultInstance();
    }

    @Override
    public VersionPB toProtobufMessage(Version version) throws ProtobufSerializationException {
        // Beta and rc both start at -1, so a dev version, or one with no suffix, carries -1, which
        // fromProtobufMessage reads as having no suffix.
        VersionPB.Builder builder = VersionPB.newBuilder()
            .setDev(version.isDev())
            .setBeta(-1)
            .setRc(-1);
        if (!version.isDev()) {
            builder.setMajor(version.getMajor())
                .setMinor(version.getMinor())
                .setRev(version.getRevision())
                .setBuild(version.getBuildNumber());

            // The beta and rc numbers are only exposed through the parseable form, e.g. "8.3.0.1-rc2".
            String parseable = version.toParseableString();
            int rcIndex = parseable.indexOf("-rc");
            int betaIndex = parseable.indexOf("-beta");
            // The offsets 3 and 5 skip past "-rc" and "-beta", so everything after the marker must
            // be digits. Otherwise parseInt fails and the error is rethrown as a
            // ProtobufSerializationException. Rc is checked before beta.
            try {
                if (rcIndex != -1) {
                    builder.setRc(Integer.parseInt(parseable.substring(rcIndex + 3)));
                } else if (betaIndex != -1) {
                    builder.setBeta(Integer.parseInt(parseable.substring(betaIndex + 5)));
                }
            } catch (NumberFormatException e) {
                throw new ProtobufSerializationException(e);
            }
        }
        return builder.build();
    }

    @Override
    public Version fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        VersionPB pb = (VersionPB) theMessage;
        // A dev message ignores every numeric field and yields the same "dev" version.
        if (pb.getDev()) {
            return Version.parse("dev");
        }

        String base = String.format("%d.%d.%d.%d", pb.getMajor(), pb.getMinor(), pb.getRev(), pb.getBuild());
        if (pb.getRc() >= 0) {
            return Version.parse(base + "-rc" + pb.getRc());
        } else if (pb.getBeta() >= 0) {
            return Version.parse(base + "-beta" + pb.getBeta());
        }
        return Version.parse(base);
    }
}
