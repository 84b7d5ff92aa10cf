/*
 * Holds one named holiday: a date and whether it recurs every year. It is a bindable model whose
 * setters call update() after each change. Annual holidays sort ahead of one-off ones, each group
 * ordered by date, and equality covers all three fields. The nested Gson adapter writes and reads
 * the same three properties.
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

public final class HolidayModel extends DefaultBindableModel implements Comparable<HolidayModel> {
    private String name;
    private Date date;
    private boolean repeatAnnually;

    public HolidayModel(String name, Date date, boolean repeatAnnually) {
        this.name = name;
        this.date = date;
        this.repeatAnnually = repeatAnnually;
    }

    

    /**
     * Copies all three fields and then fires a single update, rather than one update per field as
     * the individual setters would.
     */
    public void set(HolidayModel that) {
        this.name = that.name;
        this.date = that.date;
        this.repeatAnnually = that.repeatAnnually;

        update();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        update();
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
        update();
    }

    public boolean isRepeatAnnually() {
        return repeatAnnually;
    }

    public void setRepeatAnnually(boolean repeatAnnually) {
        this.repeatAnnually = repeatAnnually;
        update();
    }

    /**
     * The new instance shares this one's Date object, since the constructor stores the reference
     * it is given.
     */
    public HolidayModel copy() {
        return new HolidayModel(
                this.name,
                this.date,
                this.repeatAnnually
        );
    }


    @Override
    public int compareTo(HolidayModel that) {
        // Within one group, earlier dates come first. Across groups, an annual holiday on a later
        // date still sorts before a one-off holiday on an earlier date. Names are not compared, so
        // two holidays in the same group and on the same date compare as 0 even when their names
        // differ.
        if (this.repeatAnnually == that.repeatAnnually) {
            return this.date.compareTo(that.date);
        }

        if (this.repeatAnnually) {
            return -1;
        } else {
            return 1;
        }
    }

    @Override
    public boolean equals(Object o) {
        // Compares exact classes rather than using instanceof; because the class is final, both
        // give the same answer.
        if (o == null || getClass() != o.getClass()) return false;
        HolidayModel that = (HolidayModel) o;
        return repeatAnnually == that.repeatAnnually &&
                name.equals(that.name) &&
                date.equals(that.date);
    }


    @Override
    public int hashCode() {
        // Combines the same three fields as equals with the usual multiply-by-31 scheme, so equal
        // holidays hash alike.
        int result = name.hashCode();
        result = 31 * result + date.hashCode();
        result = 31 * result + Boolean.hashCode(repeatAnnually);
        return result;
    }

    public static class GsonAdapter implements JsonSerializer<HolidayModel>, JsonDeserializer<HolidayModel> {
        public static final String NAME = "name";
        public static final String DATE = "date";
        public static final String REPEAT_ANNUALLY = "repeatAnnually";

        @Override
        public JsonElement serialize(HolidayModel model, Type type, JsonSerializationContext context) {
            JsonObject object = new JsonObject();

            object.addProperty(NAME, model.getName());
            // The date goes through the context, so its JSON form follows the Date handling of the
            // Gson instance in use; deserialize reads it back the same way.
            object.add(DATE, context.serialize(model.getDate()));
            object.addProperty(REPEAT_ANNUALLY, model.isRepeatAnnually());

            return object;
        }

        @Override
        public HolidayModel deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
            JsonObject object = jsonElement.getAsJsonObject();

            // All three properties are read without any presence check, unlike the note handling
            // in ScheduleAdjustment.
            String name = object.get(NAME).getAsString();
            Date date = context.deserialize(object.get(DATE), Date.class);
            boolean repeatAnnually = object.get(REPEAT_ANNUALLY).getAsBoolean();

            return new HolidayModel(name, date, repeatAnnually);
        }
    }

}
