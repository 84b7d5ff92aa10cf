/*
 * Carries tag event scripts across the protobuf boundary as a single JSON string field. One JSON
 * codec from TagGson.create(false) handles both directions.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.tag;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.BasicEventScriptsProto.BasicTagEventScriptsPB;
import com.garvozo.ignition.common.sqltags.model.scripts.BasicTagEventScripts;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.garvozo.ignition.common.tags.config.TagGson;
import com.garvozo.metro.api.ProtobufSerializable;

import java.io.IOException;

public class BasicTagEventScriptsSerializer
    implements ProtobufSerializable<BasicTagEventScripts, BasicTagEventScriptsPB> {

    /**
     * A single codec instance is shared by writing and reading, so both directions use the same
     * type adapters.
     */
    private final Gson tagGson = TagGson.create(false);

    @Override
    public BasicTagEventScriptsPB getProtoMsgInstance() {
        return BasicTagEventScriptsPB.getDefaultInstance();
    }

    @Override
    public BasicTagEventScriptsPB toProtobufMessage(BasicTagEventScripts eventScripts) throws ProtobufSerializationException {
        return BasicTagEventScriptsPB.newBuilder()
            .setJson(tagGson.toJson(eventScripts))
            .build();
    }

    @Override
    public BasicTagEventScripts fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        var pb = (BasicTagEventScriptsPB) theMessage;
        try {
            // Reads through the adapter registered for the TagEventScripts interface and then
            // casts, so the decoded object must be a BasicTagEventScripts or the cast throws
            // ClassCastException.
            return (BasicTagEventScripts) tagGson.getAdapter(TagEventScripts.class).fromJson(pb.getJson());
        } catch (IOException e) {
            // IO failures from the adapter are rethrown with the offending JSON text included in
            // the message, which helps diagnosis.
            throw new ProtobufDeserializationException("Could not deserialize tag event scripts object '%s'".formatted(pb.getJson()), e);
        }
    }

}
