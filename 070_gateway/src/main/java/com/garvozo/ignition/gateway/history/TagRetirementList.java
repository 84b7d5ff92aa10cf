/*
 * Carries a list of tag paths to retire, labelled with a gateway name, as one store-and-forward
 * item. It is an ArrayList, so callers fill it with add, and getDataCount reports how many paths
 * it holds. The nested Serializer, exposed through FLAVOR, turns it into a RetirementTagsPB
 * message holding the gateway name and each path's full string. Bytes and JSON are both forms of
 * that message. Reading reverses these steps, parsing each string back into a TagPath.
 */
package com.garvozo.ignition.gateway.history;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;
import com.garvozo.ignition.gateway.history.encoding.HistoryDataProto;
import com.garvozo.ignition.gateway.storeforward.SubSystemIdentifiers;
import com.garvozo.ignition.gateway.storeforward.flavor.DefaultPersistentFlavor;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;
import com.garvozo.ignition.gateway.storeforward.serialization.DeserializationContext;
import com.garvozo.ignition.gateway.storeforward.serialization.PersistentSerializer;
import com.garvozo.ignition.gateway.storeforward.serialization.SerializationContext;
import com.garvozo.ignition.gateway.storeforward.serialization.exceptions.DeserializeException;
import com.garvozo.ignition.gateway.storeforward.serialization.exceptions.SerializeException;

import java.util.ArrayList;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class TagRetirementList extends ArrayList<TagPath> implements TagHistoryData {

    public static final PersistentFlavor<TagRetirementList> FLAVOR = new DefaultPersistentFlavor<>(
            "tag_retirement",
            new LocalizedString("PersistentFlavor.TagHistory.TagRetirement"),
            new Serializer(),
            SubSystemIdentifiers.TAG_HISTORY,
            TagRetirementList.class
    );

    private static final long serialVersionUID = 1L;
    /**
     * Not part of the list contents; equals and hashCode include it, and the serializer stores it
     * as the message's system name.
     */
    private final String gatewayName;

    public TagRetirementList(String gwName) {
        super();
        gatewayName = gwName;
    }

    public String getGatewayName() {
        return gatewayName;
    }


    @Override
    public @NonNull PersistentFlavor<TagRetirementList> getFlavor() {
        return FLAVOR;
    }


    /**
     * One count per tag path, so an empty list reports zero.
     */
    @Override
    public int getDataCount() {
        return super.size();
    }


    /**
     * Requires both sides to be TagRetirementList, then compares the paths in order through
     * ArrayList and finally the gateway names, which may both be null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TagRetirementList tagPaths)) return false;
        if (!super.equals(o)) return false;
        return Objects.equals(getGatewayName(), tagPaths.getGatewayName());
    }

    @Override
    public int hashCode() {
        // Mixes the list hash with the gateway name so that lists equal under equals hash alike.
        return Objects.hash(super.hashCode(), getGatewayName());
    }

    /**
     * Every format passes through RetirementTagsPB: bytes are its wire form and JSON is protobuf's
     * JSON rendering, so each carries the same name and path strings.
     */
    private static class Serializer implements PersistentSerializer<TagRetirementList, HistoryDataProto.RetirementTagsPB> {

        @Override
        public byte[] toBytes(TagRetirementList data, @Nullable SerializationContext context) {
            return fromTagRetirementToProto(data).toByteArray();
        }

        @Override
        public String toJson(TagRetirementList data, @Nullable SerializationContext context) throws SerializeException {
            try {
                return fromTagRetirementToJson(data);
            } catch (InvalidProtocolBufferException e) {
                throw new SerializeException("Unable to convert '%s' into a Json string!".formatted(getCompatibleClass().getSimpleName()), e);
            }
        }

        @Override
        public JsonElement toJsonElement(TagRetirementList data, @Nullable SerializationContext context) throws SerializeException {
            try {
                return JsonParser.parseString(fromTagRetirementToJson(data));
            } catch (InvalidProtocolBufferException e) {
                throw new SerializeException("Unable to convert '%s' into a JsonElement!".formatted(getCompatibleClass().getSimpleName()), e);
            }
        }

        @Override
        public HistoryDataProto.RetirementTagsPB toProtoMessage(TagRetirementList data, @Nullable SerializationContext context) {
            return fromTagRetirementToProto(data);
        }

        @Override
        public TagRetirementList fromBytes(byte[] bytes, @Nullable DeserializationContext context) throws DeserializeException {
            try {
                // Catches every exception raised while parsing the bytes or rebuilding the list
                // and rewraps it as DeserializeException.
                return fromProtoToTagRetirement(HistoryDataProto.RetirementTagsPB.parseFrom(bytes));
            } catch (Exception e) {
                throw new DeserializeException("Unable to create a '%s' from the provided bytes!".formatted(getCompatibleClass().getSimpleName()), e);
            }
        }

        @Override
        public TagRetirementList fromJson(String json, @Nullable DeserializationContext context) throws DeserializeException {
            try {
                return fromJsonToTagRetirement(json);
            } catch (InvalidProtocolBufferException e) {
                throw new DeserializeException("Unable to create a '%s' from the provided Json string!".formatted(getCompatibleClass().getSimpleName()), e);
            }
        }

        @Override
        public TagRetirementList fromJsonElement(JsonElement jsonElement, @Nullable DeserializationContext context) throws DeserializeException {
            try {
                return fromJsonToTagRetirement(jsonElement.toString());
            } catch (InvalidProtocolBufferException e) {
                throw new DeserializeException("Unable to create a '%s' from the provided JsonElement!".formatted(getCompatibleClass().getSimpleName()), e);
            }
        }

        @Override
        public TagRetirementList fromProtoMessage(HistoryDataProto.RetirementTagsPB message, @Nullable DeserializationContext context) {
            return fromProtoToTagRetirement(message);
        }

        @Override
        public @NonNull Class<TagRetirementList> getCompatibleClass() {
            return TagRetirementList.class;
        }

        private static String fromTagRetirementToJson(TagRetirementList retirementList) throws InvalidProtocolBufferException {
            return JsonFormat.printer().print(fromTagRetirementToProto(retirementList));
        }

        private static TagRetirementList fromJsonToTagRetirement(String json) throws InvalidProtocolBufferException {
            HistoryDataProto.RetirementTagsPB.Builder builder = HistoryDataProto.RetirementTagsPB.newBuilder();
            // The default parser throws InvalidProtocolBufferException on malformed text or
            // unknown fields; the callers rewrap it.
            JsonFormat.parser().merge(json, builder);
            return fromProtoToTagRetirement(builder.build());
        }

        private static HistoryDataProto.RetirementTagsPB fromTagRetirementToProto(TagRetirementList retirementList) {
            // A null gateway name is written as the empty string, because protobuf setters refuse
            // null; it therefore reads back as an empty name rather than null. Each path is
            // written with toStringFull so the stored text holds the full path for parsing on
            // read.
            return HistoryDataProto.RetirementTagsPB.newBuilder()
                    .setSystemName(StringUtils.defaultString(retirementList.getGatewayName()))
                    .addAllTagPaths(retirementList.stream().map(TagPath::toStringFull).toList())
                    .build();
        }

        private static TagRetirementList fromProtoToTagRetirement(HistoryDataProto.RetirementTagsPB retirementTagsPB) {
            // Paths are added in stored order, each string passing through
            // TagPathParser.parseSafe, and each result is added as returned.
            TagRetirementList retirementList = new TagRetirementList(retirementTagsPB.getSystemName());
            retirementTagsPB.getTagPathsList().stream()
                    .map(TagPathParser::parseSafe)
                    .forEach(retirementList::add);
            return retirementList;
        }
    }
}
