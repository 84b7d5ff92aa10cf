/*
 * Sends a SecurityContext as JSON inside SecurityContextPB. A Gson instance built once per
 * serializer turns the context into a JSON tree, and ProtoGsonUtils converts that tree to its
 * proto form. Reading runs the same two steps in reverse.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.tag;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.SecurityContextProto.SecurityContextPB;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.json.ResourceIdSerializer;
import com.garvozo.ignition.common.tags.config.model.TagReferencePath;
import com.garvozo.ignition.common.tags.config.model.TagReferencePathSerializer;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.util.ProtoGsonUtils;
import com.garvozo.metro.api.ProtobufSerializable;

public class SecurityContextSerializer implements ProtobufSerializable<SecurityContext, SecurityContextPB> {
    private final Gson gson;

    public SecurityContextSerializer() {
        // The context adapter is registered for the type hierarchy, so subclasses of
        // SecurityContext also use it. The other adapters handle SecurityLevelConfig,
        // TagReferencePath and ResourceId wherever Gson meets them.
        gson = new GsonBuilder()
                .registerTypeAdapter(SecurityLevelConfig.class, new SecurityLevelConfig.GsonAdapter())
                .registerTypeHierarchyAdapter(SecurityContext.class, new SecurityContext.GsonAdapter())
                .registerTypeAdapter(TagReferencePath.class, new TagReferencePathSerializer())
                .registerTypeAdapter(ResourceId.class, ResourceIdSerializer.forCollection())
                .create();
    }

    @Override
    public SecurityContextPB getProtoMsgInstance() {
        return SecurityContextPB.getDefaultInstance();
    }

    @Override
    public SecurityContextPB toProtobufMessage(SecurityContext securityContext) throws ProtobufSerializationException {
        JsonElement json = gson.toJsonTree(securityContext);

        return SecurityContextPB.newBuilder()
                .setSecurityContextJson(ProtoGsonUtils.toProto(json))
                .build();
    }

    @Override
    public SecurityContext fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        SecurityContextPB pb = (SecurityContextPB) theMessage;
        // Deserializes against the base SecurityContext type, so the registered hierarchy adapter
        // produces the returned object.
        return gson.fromJson(ProtoGsonUtils.toJson(pb.getSecurityContextJson()), SecurityContext.class);
    }
}
