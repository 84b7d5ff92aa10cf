/*
 * Single-method contract that turns one record context into the JSON element the strategies write
 * as config.json.
 */
package com.garvozo.ignition.gateway.config.migration;

import com.garvozo.ignition.common.gson.JsonElement;

@FunctionalInterface
public interface RecordEncodingDelegate {

    JsonElement encodeRecord(RecordEncodingContext context);

}
