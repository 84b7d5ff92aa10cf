package com.garvozo.ignition.gateway.config.migration;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.cobranding.CoBrandingRecord;

/**
 * Custom delegate that sets the correct enabled boolean value in the encoded json payload.
 */
class CoBrandingRecordEncodingDelegate extends DefaultRecordEncodingDelegate {
    @Override
    public JsonElement encodeRecord(RecordEncodingContext context) {
        var json = (JsonObject) super.encodeRecord(context);
        // The enabled flag is overwritten from the record's boolean so the JSON carries the
        // record's own value whatever the default encoding produced.
        json.addProperty(
            "enabled",
            context.getPersistentRecord().getBoolean(CoBrandingRecord.ENABLED)
        );
        return json;
    }
}
