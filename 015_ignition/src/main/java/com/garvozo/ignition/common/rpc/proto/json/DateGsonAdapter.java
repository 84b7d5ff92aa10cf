/*
 * Converts a java.util.Date to a JSON number of epoch milliseconds and back; a date one second
 * after 1970-01-01T00:00Z becomes 1000.
 */
package com.garvozo.ignition.common.rpc.proto.json;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonSerializationContext;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Writes a Date as its epoch milliseconds and reads it back from that number.
 */
public class DateGsonAdapter implements GsonAdapter<Date> {

    @Override
    public JsonElement serialize(Date date, Type type, JsonSerializationContext context) {
        return new JsonPrimitive(date.getTime());
    }

    @Override
    public Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context)
        throws JsonParseException {
        // Whatever getAsLong throws for an element that doesn't hold a long is rethrown as
        // JsonParseException naming the element, so callers handle a single exception type.
        try {
            return new Date(jsonElement.getAsLong());
        } catch (RuntimeException e) {
            throw new JsonParseException("Unable to parse date from " + jsonElement, e);
        }
    }
}
