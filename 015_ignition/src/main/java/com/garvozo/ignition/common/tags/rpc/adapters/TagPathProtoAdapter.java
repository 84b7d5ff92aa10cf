/*
 * Converts tag paths to and from a protocol-buffer message. Encoding sends the path's full string
 * form inside the basic-path variant, and decoding parses that string back with TagPathParser. The
 * path therefore survives the round trip only as far as the string form and the parser agree.
 */
package com.garvozo.ignition.common.tags.rpc.adapters;

import com.google.protobuf.ByteString;
import com.garvozo.ignition.common.protocolbuffers.TagPathProto.BasicTagPathPB;
import com.garvozo.ignition.common.protocolbuffers.TagPathProto.TagPathPB;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.tags.rpc.TagProto;
import com.garvozo.ignition.common.tags.rpc.TagProto.DecodeContext;
import com.garvozo.ignition.common.tags.rpc.TagProto.EncodeContext;

public class TagPathProtoAdapter implements TagProto.Adapter<TagPathPB, TagPath> {

    @Override
    public TagPathPB parse(ByteString serialized) throws Exception {
        return TagPathPB.parseFrom(serialized);
    }

    @Override
    public TagPathPB encode(TagPath value, EncodeContext context) throws Exception {
        // Only the basic-path variant is ever written, which is also the only variant decode
        // accepts.
        return TagPathPB.newBuilder().setBasicPath(
            BasicTagPathPB.newBuilder().setPathAsString(value.toStringFull())
        ).build();
    }

    @Override
    public TagPath decode(TagPathPB message, DecodeContext context) throws Exception {
        // A message without a basic path cannot be decoded and raises IllegalArgumentException
        // rather than returning null.
        if (message.hasBasicPath()) {
            return TagPathParser.parse(message.getBasicPath().getPathAsString());
        }

        throw new IllegalArgumentException("Unable to parse TagPathPB, missing BasicTagPathPB");
    }
}
