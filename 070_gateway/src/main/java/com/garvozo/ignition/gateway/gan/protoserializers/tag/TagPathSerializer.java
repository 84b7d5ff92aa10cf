/*
 * Converts tag path objects to and from a TagPathPB message that carries one of four path
 * variants. The source-altered, property-altered and simplified variants each hold their inner
 * path as a nested TagPathPB, so both directions recurse until they reach a basic path. A basic
 * path travels as its full string and is rebuilt by TagPathParser. An optional source or property
 * is written only when non-null and is read back as null when absent, so null survives a round
 * trip. Any other implementation class, or a message with no variant set, raises the matching
 * serialization exception.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.tag;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.BasicPropertyProto.BasicPropertyPB;
import com.garvozo.ignition.common.protocolbuffers.TagPathProto.BasicTagPathPB;
import com.garvozo.ignition.common.protocolbuffers.TagPathProto.PropertyAlteredTagPathPB;
import com.garvozo.ignition.common.protocolbuffers.TagPathProto.SimplifiedTagPathPB;
import com.garvozo.ignition.common.protocolbuffers.TagPathProto.SourceAlteredTagPathPB;
import com.garvozo.ignition.common.protocolbuffers.TagPathProto.TagPathPB;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath;
import com.garvozo.ignition.common.tags.paths.SourceAlteredTagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.tags.tagpaths.SimplifiedTagPath;
import com.garvozo.metro.api.MetroProtobufRegistry;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.api.ex.SerializableNotFoundException;
import com.garvozo.metro.impl.protoserializers.ProtobufUtil;

import java.io.IOException;

public class TagPathSerializer implements ProtobufSerializable<TagPath, TagPathPB> {

    @Override
    public TagPathPB getProtoMsgInstance() {
        return TagPathPB.getDefaultInstance();
    }

    @Override
    public TagPathPB toProtobufMessage(TagPath tagPath) throws ProtobufSerializationException {
        TagPathPB.Builder builder = TagPathPB.newBuilder();

        if (tagPath instanceof BasicTagPath) {
            BasicTagPath basicPath = (BasicTagPath) tagPath;
            // The basic path is flattened to toStringFull, and the read side parses that text
            // again, so the string must be one TagPathParser accepts.
            builder.setBasicPath(BasicTagPathPB.newBuilder()
                .setPathAsString(basicPath.toStringFull())
                .build());
        } else if (tagPath instanceof SourceAlteredTagPath) {
            SourceAlteredTagPath src = (SourceAlteredTagPath) tagPath;

            // The base path goes through this same method first, so an unsupported base path
            // throws here and aborts the whole outer path. For example, a source-altered path over
            // a basic path becomes srcAlteredPath{internalPath{basicPath{pathAsString}}, source}.
            TagPathPB basePathPb = toProtobufMessage(src.getBasePath());
            SourceAlteredTagPathPB.Builder srcPathBuilder = SourceAlteredTagPathPB.newBuilder()
                .setInternalPath(basePathPb);
            // A null source leaves the field unset, and fromProtobufMessage maps an unset source
            // back to null.
            if (src.getSource() != null) {
                srcPathBuilder.setSource(src.getSource());
            }
            builder.setSrcAlteredPath(srcPathBuilder.build());
        } else if (tagPath instanceof PropertyAlteredTagPath) {
            PropertyAlteredTagPath propPath = (PropertyAlteredTagPath) tagPath;

            TagPathPB basePathPb = toProtobufMessage(propPath.getBasePath());
            PropertyAlteredTagPathPB.Builder pathBuilder = PropertyAlteredTagPathPB.newBuilder()
                .setInternalPath(basePathPb);
            if (propPath.getProperty() != null) {
                // Only the property's name and type class name are sent, and the read side
                // rebuilds a BasicProperty from them, so any other state of the original property
                // object is not carried.
                pathBuilder.setProperty(buildPropertyPb(propPath.getProperty()));
            }
            builder.setPropAlteredPath(pathBuilder.build());
        } else if (tagPath instanceof SimplifiedTagPath) {
            SimplifiedTagPath stp = (SimplifiedTagPath) tagPath;
            // Only the delegate is stored; the simplified wrapper adds no fields of its own.
            TagPathPB basePathPb = toProtobufMessage(stp.getDelegate());
            builder.setSimplifiedPath(SimplifiedTagPathPB.newBuilder()
                .setInternalPath(basePathPb)
                .build());
        } else {
            // Reached for any TagPath class outside the four handled ones; the message names the
            // class and the path.
            throw new ProtobufSerializationException(
            String.format("Serializer not available for TagPath implementation class '%s' and path '%s'",
                tagPath.getClass().getName(), tagPath));
        }

        return builder.build();
    }

    @Override
    public TagPath fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        // The cast expects a TagPathPB; any other message type fails with ClassCastException
        // rather than the declared exception.
        TagPathPB pb = (TagPathPB) theMessage;
        try {

            if (pb.hasBasicPath()) {
                return TagPathParser.parse(pb.getBasicPath().getPathAsString());
            } else if (pb.hasSrcAlteredPath()) {
                SourceAlteredTagPathPB srcPb = pb.getSrcAlteredPath();
                TagPathPB internalPathPb = srcPb.getInternalPath();
                // A failure in the nested call is already a ProtobufDeserializationException,
                // which the catch below does not match, so it propagates unchanged.
                TagPath internalPath = fromProtobufMessage(internalPathPb);
                String source = srcPb.hasSource() ? srcPb.getSource() : null;

                return new SourceAlteredTagPath(internalPath, source);
            } else if (pb.hasPropAlteredPath()) {
                PropertyAlteredTagPathPB propPb = pb.getPropAlteredPath();
                TagPathPB internalPathPb = propPb.getInternalPath();
                TagPath internalPath = fromProtobufMessage(internalPathPb);
                BasicProperty<?> basicProp = null;

                if (propPb.hasProperty()) {
                    // The stored type string is resolved to a Java class through the shared
                    // MetroProtobufRegistry; a failed lookup surfaces as
                    // SerializableNotFoundException and is wrapped below.
                    var propValueClazz = MetroProtobufRegistry.get().getJavaClassFor(propPb.getProperty().getType());
                    basicProp = new BasicProperty<>(propPb.getProperty().getName(), propValueClazz);
                }

                // basicProp stays null when the message has no property, mirroring the writer,
                // which skips a null property.
                return new PropertyAlteredTagPath(internalPath, basicProp);
            } else if (pb.hasSimplifiedPath()) {
                SimplifiedTagPathPB simplifiedPb = pb.getSimplifiedPath();
                TagPathPB internalPathPb = simplifiedPb.getInternalPath();
                TagPath internalPath = fromProtobufMessage(internalPathPb);

                return new SimplifiedTagPath(internalPath);
            } else {
                throw new ProtobufDeserializationException(
                    "Deserializer not available for TagPath '%s'".formatted(ProtobufUtil.protobufMsgToJson(pb)));
            }
        } catch (IOException | SerializableNotFoundException e) {
            throw new ProtobufDeserializationException(
                "Could not deserialize TagPath '%s'".formatted(ProtobufUtil.protobufMsgToJson(pb)), e);
        }
    }

    /**
     * The type is written as the fully qualified name from Class.getName, which is the string the
     * registry lookup receives on the read side.
     */
    private BasicPropertyPB buildPropertyPb(Property<?> property) {
        return BasicPropertyPB.newBuilder()
            .setName(property.getName())
            .setType(property.getType().getName())
            .build();
    }
}
