/*
 * Writes a last modification as an object holding the actor and a timestamp formatted in UTC as
 * "yyyy-MM-dd'T'HH:mm:ss'Z'", and parses the same shape back. One static formatter is shared by
 * every instance and thread, and each use of it is synchronized on the formatter itself. The
 * pattern has no milliseconds, so a round trip truncates to whole seconds: a timestamp 750 ms past
 * a second is written without those 750 ms and reads back exactly on that second.
 */
package com.garvozo.ignition.common.resourcecollection.json;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.resourcecollection.LastModification;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class LastModificationSerializer implements JsonSerializer<LastModification>, JsonDeserializer<LastModification> {
    // SimpleDateFormat instances are not thread safe. The synchronized blocks below guard access to the
    // ISO_8601_UTC_DATE_FORMAT instance used for serialization and deserialization.
    private static final DateFormat ISO_8601_UTC_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    static {
        // The 'Z' in the pattern is literal text, so without this UTC zone the time would be
        // rendered in the JVM's default zone but still labelled Z.
        ISO_8601_UTC_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public JsonElement serialize(LastModification src, Type typeOfSrc, JsonSerializationContext context) {
        var obj = new JsonObject();
        obj.addProperty("actor", src.actor());
        // DateFormat classes are not safe for concurrent access.
        synchronized (ISO_8601_UTC_DATE_FORMAT) {
            obj.addProperty("timestamp", ISO_8601_UTC_DATE_FORMAT.format(src.timestamp()));
        }
        return obj;
    }

    @Override
    public LastModification deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        var object = json.getAsJsonObject();

        // Both fields are required, and the timestamp must match the pattern exactly.
        String actor = object.get("actor").getAsString();
        String utc = object.get("timestamp").getAsString();

        // DateFormat classes are not safe for concurrent access.
        Date timestamp;
        try {
            synchronized (ISO_8601_UTC_DATE_FORMAT) {
                timestamp = ISO_8601_UTC_DATE_FORMAT.parse(utc);
            }
        } catch (ParseException e) {
            // A malformed timestamp surfaces as a JSON parse error that includes the text that
            // failed.
            throw new JsonParseException("unable to parse utc timestamp: " + utc);
        }

        return new LastModification(actor, timestamp);
    }
}
