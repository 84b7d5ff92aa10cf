/*
 * Converts a BrowseValue to and from a BrowseValuePB. The qualified value and the node description
 * are each delegated to their own serializer and are only written when non-null. The children
 * config version is always copied. When reading, an absent part stays null and all three parts are
 * passed to the BrowseValue builder.
 */
package com.garvozo.ignition.gateway.gan.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.protocolbuffers.BrowseValueProto;
import com.garvozo.ignition.common.tags.browsing.BrowseValue;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.gateway.gan.protoserializers.tag.NodeDescriptionSerializer;
import com.garvozo.metro.api.ProtobufSerializable;

/**
 * Serializer for BrowseValues.
 */
public class BrowseValueSerializer  implements ProtobufSerializable<BrowseValue, BrowseValueProto.BrowseValuePB>  {

    /**
     * The two delegate serializers are created once per instance and used in both directions.
     */
    private final QualifiedValueSerializer qvSerializer;
    private final NodeDescriptionSerializer nodeSerializer;

    public BrowseValueSerializer() {
        qvSerializer = new QualifiedValueSerializer();
        nodeSerializer = new NodeDescriptionSerializer();
    }

    @Override
    public BrowseValueProto.BrowseValuePB getProtoMsgInstance() {
        return BrowseValueProto.BrowseValuePB.getDefaultInstance();
    }

    /**
     * Fills only the parts that are non-null, so the reader can use the has checks to tell absent
     * parts apart.
     */
    @Override
    public BrowseValueProto.BrowseValuePB toProtobufMessage(BrowseValue browseValue)
            throws ProtobufSerializationException {
        BrowseValueProto.BrowseValuePB.Builder builder = BrowseValueProto.BrowseValuePB.newBuilder();

        if (browseValue.getValue() != null) {
            builder.setQualifiedValue(qvSerializer.toProtobufMessage(browseValue.getValue()));
        }

        if (browseValue.getInfo() != null) {
            builder.setNodeDescription(nodeSerializer.toProtobufMessage(browseValue.getInfo()));
        }

        // Always written; when reading, an unset field gives the protobuf default.
        builder.setChildrenConfigVersion(browseValue.getChildrenConfigVersion());

        return builder.build();
    }

    /**
     * Parts that are absent from the message are passed to the builder as null rather than as
     * empty objects.
     */
    @Override
    public BrowseValue fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        BrowseValueProto.BrowseValuePB pb = (BrowseValueProto.BrowseValuePB) theMessage;
        QualifiedValue qv = null;
        NodeDescription descr = null;

        if (pb.hasQualifiedValue()) {
            qv = qvSerializer.fromProtobufMessage(pb.getQualifiedValue());
        }

        if (pb.hasNodeDescription()) {
            descr = nodeSerializer.fromProtobufMessage(pb.getNodeDescription());
        }

        // Always returns a new BrowseValue, even for an empty message.
        return new BrowseValue.Builder()
                .value(qv)
                .info(descr)
                .childrenConfigVersion(pb.getChildrenConfigVersion())
                .build();
    }
}
