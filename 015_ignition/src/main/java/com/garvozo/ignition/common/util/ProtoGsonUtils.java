package com.garvozo.ignition.common.util;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.protocolbuffers.tags.JsonElementProto.JsonElementPB;
import com.garvozo.ignition.common.tags.rpc.adapters.JsonElementProtoAdapter;

/**
 * Converts Gson JSON trees to and from their protobuf form, {@link JsonElementPB}, for messages that carry a JSON
 * payload. The layout is the one of {@link JsonElementProtoAdapter}, which does the work.
 */
public final class ProtoGsonUtils {

    /**
     * One adapter serves every call. Both helpers pass it a null context.
     */
    private static final JsonElementProtoAdapter ADAPTER = new JsonElementProtoAdapter();

    private ProtoGsonUtils() {
    }

    /**
     * @return the protobuf form of the JSON element; JSON null becomes an empty message
     */
    public static JsonElementPB toProto(JsonElement json) {
        try {
            // The adapter does not use its context.
            return ADAPTER.encode(json, null);
        } catch (RuntimeException e) {
            // Runtime exceptions pass through unchanged. Only checked ones are wrapped, so neither
            // method declares a throws clause.
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to convert JSON to protobuf", e);
        }
    }

    /**
     * @return the JSON element held by the message; an empty message gives JSON null
     */
    public static JsonElement toJson(JsonElementPB proto) {
        try {
            // Null context, as in toProto.
            return ADAPTER.decode(proto, null);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to convert protobuf to JSON", e);
        }
    }
}
