/*
 * Combines several schedule models into one schedule. For a given day it asks each child model for
 * its timeline, folds the results into the first non-null one and then merges the segments. The
 * holiday flag is not stored here: it is read from the children and pushed down to them. The
 * nested Gson adapter writes the name, type, description and child list. Each child is wrapped
 * with its runtime class name, so on read it can be rebuilt as its concrete subclass.
 */
package com.garvozo.ignition.common.user.schedule;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.util.Timeline;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.jspecify.annotations.NonNull;

public class CompositeScheduleModel extends AbstractScheduleModel {
    public static final String COMPOSITE_SCHEDULE = "composite schedule";

    /**
     * Child schedules, held as the very list passed to the constructor; the day lookup and the
     * holiday methods all work on this same list.
     */
    private final List<AbstractScheduleModel> models;

    public CompositeScheduleModel(List<AbstractScheduleModel> models) {
        this.models = models;
    }

    /**
     * @return A string defining the type of schedule, for example, "basic schedule" or "annual schedule".
     */
    @Override
    public String getType() {
        return COMPOSITE_SCHEDULE;
    }

    @Override
    public Timeline getScheduleForDay(@NonNull Calendar cal) throws Exception {
        // The first non-null child result becomes the accumulator and later results are added into
        // it, so the returned Timeline is the object that child returned. With an empty list, or
        // when every child returns null, the method returns null.
        Timeline timeline = null;
        for (AbstractScheduleModel model : getModels()) {
            if (timeline != null) {
                timeline.add(model.getScheduleForDay(cal));
            } else {
                timeline = model.getScheduleForDay(cal);
            }
        }

        // Merged once, after every child has been added, rather than after each add.
        if (timeline != null) {
            timeline.mergeSegments();
        }

        return timeline;
    }

    @Override
    public boolean isObserveHolidays() {
        // True as soon as any child observes holidays; a null list counts as not observing.
        if (models == null) return false;

        for (AbstractScheduleModel model : models) {
            if (model.isObserveHolidays()) return true;
        }

        return false;
    }

    @Override
    public void setObserveHolidays(boolean observeHolidays) {
        // The value is written into every child, so a later isObserveHolidays reads back whatever
        // the children now hold.
        if (models == null) return;

        for (AbstractScheduleModel model : models) {
            model.setObserveHolidays(observeHolidays);
        }
    }

    public List<AbstractScheduleModel> getModels() {
        return models;
    }

    public static class GsonAdapter implements JsonSerializer<CompositeScheduleModel>, JsonDeserializer<CompositeScheduleModel> {
        private static final String MODELS = "models";
        private static final String NAME = "name";
        private static final String TYPE = "type";
        private static final String DESCRIPTION = "description";

        @Override
        public JsonElement serialize(CompositeScheduleModel model, Type type, JsonSerializationContext context) {
            JsonObject object = new JsonObject();
            object.addProperty(NAME, model.getName());
            object.addProperty(TYPE, model.getType());
            object.addProperty(DESCRIPTION, model.getDescription());
            // Children go through the typed-array helpers so each entry carries its concrete class
            // name alongside its JSON.
            object.add(MODELS, CompositeScheduleModel.serializeToTypedArray(model.getModels(), context));

            return object;
        }

        @Override
        public CompositeScheduleModel deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
            JsonObject object = jsonElement.getAsJsonObject();
            JsonArray array = object.getAsJsonArray(MODELS);

            // Each child must resolve to an AbstractScheduleModel subtype; the type property
            // written by serialize is not read back here.
            List<AbstractScheduleModel> models = CompositeScheduleModel.deserializeFromTypedArray(array, context, AbstractScheduleModel.class);
            CompositeScheduleModel model = new CompositeScheduleModel(models);

            // Name and description are optional on read and are left unset when absent.
            if (object.has(NAME)) {
                String name = object.get(NAME).getAsString();
                model.setName(name);
            }

            if (object.has(DESCRIPTION)) {
                String description = object.get(DESCRIPTION).getAsString();
                model.setDescription(description);
            }

            return model;
        }
    }

    /**
     * Envelope that pairs a child's already serialized JSON with its fully qualified class name.
     */
    private record TypedJsonElement(JsonElement element, String classId) {}

    public static <T> JsonArray serializeToTypedArray(List<T> list, JsonSerializationContext context) {
        JsonArray array = new JsonArray();
        for (T item : list) {
            array.add(serializeToTypedElement(item, context));
        }
        return array;
    }

    /**
     * Serializes in two steps: first the object under its runtime type, then that JSON and the
     * class name together as the envelope record.
     */
    public static JsonElement serializeToTypedElement(Object object, JsonSerializationContext context) {
        JsonElement element = context.serialize(object);
        TypedJsonElement typedElement = new TypedJsonElement(element, object.getClass().getName());
        return context.serialize(typedElement);
    }

    /**
     * Keeps the array order; an element whose class cannot be found or does not match aborts the
     * whole list by throwing.
     */
    public static <T> List<T> deserializeFromTypedArray(JsonArray array, JsonDeserializationContext context, Class<T> clazz) {
        ArrayList<T> list = new ArrayList<>();
        for (JsonElement element : array) {
            list.add(deserializeFromTypedElement(element, context, clazz));
        }
        return list;
    }

    public static <T> T deserializeFromTypedElement(JsonElement element, JsonDeserializationContext context, Class<T> clazz) {
        TypedJsonElement typedElement = context.deserialize(element, TypedJsonElement.class);
        try {
            Class<?> itemClass = Class.forName(typedElement.classId());
            // reject foreign types before any instance of them is built
            if (!clazz.isAssignableFrom(itemClass)) {
                throw new JsonParseException("Deserialized object is not of type " + clazz.getName());
            }
            Object item = context.deserialize(typedElement.element(), itemClass);
            // Checks the built object as well: a null result, for example from a JSON null
            // element, fails isInstance and is rejected here too.
            if (!clazz.isInstance(item)) {
                throw new JsonParseException("Deserialized object is not of type " + clazz.getName());
            }
            return clazz.cast(item);
        } catch (ClassNotFoundException e) {
            throw new JsonParseException(e);
        }
    }

}
