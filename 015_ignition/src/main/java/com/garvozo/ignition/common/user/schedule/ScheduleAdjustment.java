/*
 * Describes a time window from start to end, marked as available or not, with an optional note. It
 * is a bindable model whose setters call update(). contains tests a timestamp against the window,
 * and value equality covers all four fields. The nested Gson adapter maps the fields to JSON
 * properties and accepts a null start, end and note.
 */
package com.garvozo.ignition.common.user.schedule;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.palantir.ptoss.cinch.core.DefaultBindableModel;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

public class ScheduleAdjustment extends DefaultBindableModel{
    private Date start;
    private Date end;
    private boolean available;
    private String note;

    /**
     * Every field except available may be null, and a window missing either end never contains any
     * timestamp.
     */
    public ScheduleAdjustment(@Nullable Date start, @Nullable Date end, boolean available, @Nullable String note) {
        this.start = start;
        this.end = end;
        this.available = available;
        this.note = note;
    }

    public @Nullable Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
        update();
    }

    public @Nullable Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
        update();
    }

    /**
     * Both ends are inclusive. With start at 1000 ms and end at 2000 ms, timestamps 1000 and 2000
     * return true and 2001 returns false. A reversed window, with start after end, matches
     * nothing.
     */
    public boolean contains(long timestamp) {
        return this.start != null && this.end != null && this.start.getTime() <= timestamp && this.end.getTime() >= timestamp;
    }


    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
        update();
    }

    public @Nullable String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
        update();
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof ScheduleAdjustment that) {
            // Objects.equals copes with the nullable fields; the available comparison boxes both
            // booleans but still compares by value.
            return Objects.equals(this.start, that.start)
                    && Objects.equals(this.end, that.end)
                    && Objects.equals(this.available, that.available)
                    && Objects.equals(this.note, that.note);
            } else return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal adjustments hash alike.
        return Objects.hash(start, end, available, note);
    }

    public static class GsonAdapter implements JsonSerializer<ScheduleAdjustment>, JsonDeserializer<ScheduleAdjustment> {

        private static final String START = "start",
            END = "end",
            AVAILABLE = "available",
            NOTE = "note";

        @Override
        public JsonElement serialize(ScheduleAdjustment adj, Type type, JsonSerializationContext context) {
            JsonObject object = new JsonObject();

            // The fields are read directly rather than through the getters; the dates go through
            // the context so they share the Date format the reader below uses.
            object.add(START, context.serialize(adj.start));
            object.add(END, context.serialize(adj.end));
            object.addProperty(AVAILABLE, adj.available);
            // The reader accepts either an absent note key or an explicit JSON null here, and both
            // give a null note.
            object.addProperty(NOTE, adj.note);

            return object;
        }

        @Override
        public ScheduleAdjustment deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
            JsonObject object = jsonElement.getAsJsonObject();
            // start, end and note may have been written as JSON null
            JsonElement note = object.get(NOTE);

            // available must be a JSON primitive holding a boolean; it is read without the null
            // check applied to note.
            return new ScheduleAdjustment(
                context.deserialize(object.get(START), Date.class),
                context.deserialize(object.get(END), Date.class),
                object.getAsJsonPrimitive(AVAILABLE).getAsBoolean(),
                note == null || note.isJsonNull() ? null : note.getAsString()
            );
        }
    }
}
