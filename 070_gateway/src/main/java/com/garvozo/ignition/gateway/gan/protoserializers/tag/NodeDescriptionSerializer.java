/*
 * Converts tag browse results (NodeDescription) to and from NodeDescriptionPB messages for
 * gateway-to-gateway transport. The name, object type and child flag are always copied, and each
 * optional field is copied only when present. The value, full path and extended info are handed to
 * the QualifiedValue, TagPath and BasicPropertySet serializers held as fields. Attributes take one
 * of two wire forms, chosen by comparing the remote version with 8.3.2, and the read side applies
 * the same test to pick which list to read. The static helpers map single attributes to and from
 * those forms.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.tag;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.TagCreatorUtil;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.protocolbuffers.NodeAttributeProto.ExtendedInheritanceAttributePB;
import com.garvozo.ignition.common.protocolbuffers.NodeAttributeProto.NodeAttributePB;
import com.garvozo.ignition.common.protocolbuffers.NodeAttributeProto.TagColorAttributePB;
import com.garvozo.ignition.common.protocolbuffers.NodeDescriptionProto.NodeDescriptionPB;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.attribute.CommonTagAttributes;
import com.garvozo.ignition.common.tags.attribute.ExtendedInheritanceAttribute;
import com.garvozo.ignition.common.tags.attribute.TagColorAttribute;
import com.garvozo.ignition.common.tags.browsing.NodeAttribute;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.gateway.gan.protoserializers.BasicPropertySetSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.QualifiedValueSerializer;
import com.garvozo.metro.api.ProtobufSerializable;

import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

public class NodeDescriptionSerializer implements ProtobufSerializable<NodeDescription, NodeDescriptionPB> {
    /**
     * Threshold for the attribute wire format: remote versions at or above it get structured
     * nodeAttributes, while older or unknown versions get plain string ids.
     */
    private final static Version eightThreeTwo = Version.parse("8.3.2");

    private final QualifiedValueSerializer qvSerializer;
    private final TagPathSerializer pathSerializer;
    private final BasicPropertySetSerializer propSetSerializer;


    public NodeDescriptionSerializer() {
        qvSerializer = new QualifiedValueSerializer();
        pathSerializer = new TagPathSerializer();
        propSetSerializer = new BasicPropertySetSerializer();
    }

    @Override
    public NodeDescriptionPB getProtoMsgInstance() {
        return NodeDescriptionPB.getDefaultInstance();
    }

    @Override
    public NodeDescriptionPB toProtobufMessage(NodeDescription nodeDescription) throws ProtobufSerializationException {
        NodeDescriptionPB.Builder builder = NodeDescriptionPB.newBuilder();

        builder.setName(nodeDescription.getName());
        // The enum ordinal is the wire value, and fromProtobufMessage indexes
        // TagObjectType.values() with it, so the constant order must match on both peers.
        builder.setTagObjectTypeValue(nodeDescription.getObjectType().ordinal());
        if (nodeDescription.getSubTypeId() != null) {
            builder.setSubTypeId(nodeDescription.getSubTypeId());
        }

        // 8.3.2+ peers use a structured attribute pb; older ones use string ids. Remote version may be null.
        Version remoteVersion = getRemoteVersion();
        // A null version takes the legacy branch, and so does 8.3.1 for example; 8.3.2 and
        // anything later take the structured branch.
        if (remoteVersion != null && remoteVersion.compareTo(eightThreeTwo) >= 0) {
            nodeDescription.getAttributes()
                .stream()
                .map(NodeDescriptionSerializer::getNodeAttributePB)
                .forEach(builder::addNodeAttributes);
        } else {
            // The legacy form keeps only each attribute's id, so a tag colour or inheritance
            // parents are not sent, and attributes whose id is null are left out.
            nodeDescription.getAttributes()
                .stream()
                .map(NodeAttribute::getId)
                .filter(Objects::nonNull)
                .forEach(builder::addAttributes);
        }

        builder.setHasChildren(nodeDescription.hasChildren());
        // Optional fields are set only when non-null, so the reader can use the has-checks to
        // restore null for anything absent.
        if (nodeDescription.getDataType() != null) {
            builder.setDataTypeValue(nodeDescription.getDataType().getIntValue());
        }
        if (nodeDescription.getCurrentValue() != null) {
            builder.setQualifiedValue(qvSerializer.toProtobufMessage(nodeDescription.getCurrentValue()));
        }
        if (nodeDescription.getDisplayFormat() != null) {
            builder.setDisplayFormat(nodeDescription.getDisplayFormat());
        }
        if (nodeDescription.getTooltip() != null) {
            builder.setTooltip(nodeDescription.getTooltip());
        }
        if (nodeDescription.getFullPath() != null) {
            builder.setFullPath(pathSerializer.toProtobufMessage(nodeDescription.getFullPath()));
        }
        if (nodeDescription.getExtendedInfo() != null) {
            // Only BasicPropertySet has a serializer here. Any other extended info type aborts the
            // whole node with an exception naming its class and value.
            if (nodeDescription.getExtendedInfo() instanceof BasicPropertySet ps) {
                builder.setExtendedInfo(propSetSerializer.toProtobufMessage(ps));
            } else {
                throw new ProtobufSerializationException(String.format(
                    "ExtendedInfo in NodeDescription is not a BasicPropertySet, it is a '%s' with value '%s'. " +
                        "This node cannot be Protobuf serialized.",
                    nodeDescription.getExtendedInfo().getClass().getName(),
                    nodeDescription.getExtendedInfo()));
            }
        }

        return builder.build();
    }

    @Override
    public NodeDescription fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        NodeDescriptionPB pb = (NodeDescriptionPB) theMessage;
        // Reverse of the ordinal write. A number outside the enum's range throws
        // ArrayIndexOutOfBoundsException, not a ProtobufDeserializationException.
        TagObjectType type = TagObjectType.values()[pb.getTagObjectTypeValue()];

        String subTypeId = null;
        if (pb.hasSubTypeId()) {
            subTypeId = pb.getSubTypeId();
        }

        // 8.3.2+ peers use a structured attribute pb; older ones use string ids.
        NodeAttribute[] attributes;
        Version remoteVersion = getRemoteVersion();
        // Same version test as on write, picking which of the two repeated fields to read; the
        // other field is ignored.
        if (remoteVersion != null && remoteVersion.compareTo(eightThreeTwo) >= 0) {
            attributes = getAttributePb(pb.getNodeAttributesList());
        } else  {
            attributes = getStringAttributes(pb.getAttributesList());
        }

        DataType dataType = null;
        if (pb.hasDataType()) {
            // DataType goes through its own int value mapping rather than an ordinal, matching
            // getIntValue on the write side.
            dataType = DataType.fromIntValue(pb.getDataTypeValue());
        }

        QualifiedValue qv = null;
        if (pb.hasQualifiedValue()) {
            qv = qvSerializer.fromProtobufMessage(pb.getQualifiedValue());
        }

        String displayFormat = null;
        if (pb.hasDisplayFormat()) {
            displayFormat = pb.getDisplayFormat();
        }

        String tooltip = null;
        if (pb.hasTooltip()) {
            tooltip = pb.getTooltip();
        }

        TagPath fullPath = null;
        if (pb.hasFullPath()) {
            fullPath = pathSerializer.fromProtobufMessage(pb.getFullPath());
        }

        // Nulls from absent optional fields are passed straight to the builder.
        var builder = NodeDescription.newBuilder()
            .name(pb.getName())
            .objectType(type)
            .subTypeId(subTypeId)
            .attributes(attributes)
            .hasChildren(pb.getHasChildren())
            .dataType(dataType)
            .value(qv)
            .displayFormat(displayFormat)
            .tooltip(tooltip)
            .fullPath(fullPath);

        BasicPropertySet extendedInfo = null;
        if (pb.hasExtendedInfo()) {
            // The decoded set is not handed to the builder whole; its entries are copied in one
            // property at a time below.
            extendedInfo = propSetSerializer.fromProtobufMessage(pb.getExtendedInfo());

            // raw type so the property and its value can be passed together
            for (PropertyValue pv : extendedInfo.getValues()) {
                builder.extendedInfo(pv.getProperty(), pv.getValue());
            }
        }

        return builder.build();
    }

    /**
     * Legacy ids that getNodeAttribute does not know become null and are dropped, so the array can
     * be shorter than the list.
     */
    private NodeAttribute[] getStringAttributes(List<String> stringAttributes) {
        return stringAttributes.stream()
            .map(NodeDescriptionSerializer::getNodeAttribute)
            .filter(Objects::nonNull)
            .toArray(NodeAttribute[]::new);
    }

    /**
     * Entries with no attribute case set come back null from fromAttributePb and are dropped here.
     */
    private NodeAttribute[] getAttributePb(List<NodeAttributePB> nodeAttributesList) {
        return nodeAttributesList.stream()
            .map(NodeDescriptionSerializer::fromAttributePb)
            .filter(Objects::nonNull)
            .toArray(NodeAttribute[]::new);
    }

    /**
     * Maps a legacy string id to a shared attribute constant. For example, "udt-inheritance" gives
     * CommonTagAttributes.Inherited and "alarm" gives Alarms, while any id not listed returns
     * null. A null id makes the string switch throw NullPointerException.
     */
    public static @Nullable NodeAttribute getNodeAttribute(String id) {

        return switch (id) {
            case "disabled" -> CommonTagAttributes.Disabled;
            case "alarm" -> CommonTagAttributes.Alarms;
            case "security" -> CommonTagAttributes.Security;
            case "scaling" -> CommonTagAttributes.Scaling;
            case "scripting" -> CommonTagAttributes.Scripting;
            case "history" -> CommonTagAttributes.History;
            case "udt-inheritance" -> CommonTagAttributes.Inherited;
            case "override" -> CommonTagAttributes.Override;

            case "staged" -> TagCreatorUtil.Attributes.Staged;
            case "overwritten" -> TagCreatorUtil.Attributes.Overwritten;
            case "ignored" -> TagCreatorUtil.Attributes.Ignored;
            case "ignoredMember" -> TagCreatorUtil.Attributes.IgnoredMember;
            case "badParentType" -> TagCreatorUtil.Attributes.BadParentType;

            case "warningBar" -> TagCreatorUtil.Attributes.WarningBar;
            case "errorBar" -> TagCreatorUtil.Attributes.ErrorBar;

            default -> null;
        };
    }

    /**
     * Fills exactly one case of the attribute message. A TagColorAttribute writes only its color,
     * and an ExtendedInheritanceAttribute writes only its parents. Every other attribute is sent
     * as the basic case with its id.
     */
    public static NodeAttributePB getNodeAttributePB(NodeAttribute attribute) {
        NodeAttributePB.Builder builder = NodeAttributePB.newBuilder();

        if (attribute instanceof TagColorAttribute tagColor) {
            TagColorAttributePB.Builder tagColorPb = TagColorAttributePB.newBuilder()
                .setColor(tagColor.color);
            builder.setTagColor(tagColorPb);
        } else if (attribute instanceof ExtendedInheritanceAttribute extended) {
            ExtendedInheritanceAttributePB.Builder extendedPb = ExtendedInheritanceAttributePB.newBuilder()
                .setParents(extended.parents);
            builder.setExtendedInheritance(extendedPb);
        } else {
            builder.setBasic(attribute.getId());
        }

        return builder.build();
    }

    /**
     * Inverse of getNodeAttributePB. The basic case builds a new NodeAttribute from the id instead
     * of returning the shared constants that getNodeAttribute uses, and a message with no case set
     * yields null.
     */
    public static @Nullable NodeAttribute fromAttributePb(NodeAttributePB pb) {
        NodeAttribute attribute;
        switch (pb.getAttributeCase()) {
            case BASIC -> attribute = new NodeAttribute(pb.getBasic());
            case TAGCOLOR -> attribute = new TagColorAttribute(pb.getTagColor().getColor());
            case EXTENDEDINHERITANCE -> attribute = new ExtendedInheritanceAttribute(pb.getExtendedInheritance().getParents());
            case ATTRIBUTE_NOT_SET -> attribute = null;
            default -> throw new IncompatibleClassChangeError();
        }

        return attribute;
    }
}
