/*
 * Holds a note attached to a tag path, either at one time or over a time range, and converts it to
 * and from JSON. Instances come from Builder, whose build checks the path, type, start time and,
 * for range types, the end time. newDelete instead makes a delete request that carries only a
 * storage id. The shared GSON writes dates as epoch milliseconds and routes all reading through
 * AnnotationDeserializer, which feeds the JSON fields into a Builder so that parsed annotations
 * pass the same checks.
 */
package com.garvozo.ignition.common.sqltags.history.annotations;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class Annotation implements Serializable {

    /**
     * Pretty-printed with nulls written, so toJson emits every field and writes absent values as
     * null.
     */
    private static final Gson GSON = new GsonBuilder()
        .setPrettyPrinting()
        .serializeNulls()
        .setVersion(1.0)
        .registerTypeAdapter(QualifiedPath.class, new QualifiedPath.QualifiedPathSimpleTypeAdapter())
        .registerTypeAdapter(Date.class, new DateAdapter())
        .registerTypeAdapter(Annotation.class, new AnnotationDeserializer())
        .create();

    private QualifiedPath path;
    private String type;
    /**
     * Also holds the single point in time for non-range types; both time and start set it.
     */
    private Date rangeStart;
    private Date rangeEnd;
    private String data;
    /**
     * Id given by the storage layer. It is a Long or a String when read from JSON, and it is
     * required for any delete.
     */
    private Serializable storageId;
    /**
     * Marks a delete request rather than an annotation to store.
     */
    private boolean deleted;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static Annotation newDelete(Serializable storageId) {
        // Built directly, skipping the Builder checks, so path, type and times stay null.
        Annotation a = new Annotation();
        a.storageId = storageId;
        a.deleted = true;
        return a;
    }

    public static Annotation fromJson(String json) {
        // Goes through AnnotationDeserializer, so JSON that lacks a path or start time fails the
        // builder's checks.
        return GSON.fromJson(json, Annotation.class);
    }

    public static Annotation fromJson(JsonElement json) {
        return GSON.fromJson(json, Annotation.class);
    }

    public QualifiedPath getPath() {
        return path;
    }

    /**
     * Replaces the path of this annotation.
     */
    public void updatePath(QualifiedPath path) {
        this.path = path;
    }

    public String getType() {
        return type;
    }

    public Date getRangeStart() {
        return rangeStart;
    }

    public Date getRangeEnd() {
        return rangeEnd;
    }

    public String getData() {
        return data;
    }

    public Serializable getStorageId() {
        return storageId;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * Mark this object for deletion. Requires a storage id to be set.
     */
    public void delete() {
        if (storageId == null) {
            throw new IllegalStateException("Cannot delete annotations that do not have a storage id set.");
        }
        deleted = true;
    }

    public String toJson() {
        return GSON.toJson(this);
    }

    @Override
    public String toString() {

        final StringBuffer sb = new StringBuffer("Annotation{");
        sb.append("path=").append(path);
        sb.append(", type='").append(type).append('\'');
        sb.append(", rangeStart=").append(rangeStart);
        sb.append(", rangeEnd=").append(rangeEnd);
        sb.append(", data='").append(data).append('\'');
        sb.append(", storageId=").append(TypeUtilities.toString(storageId));
        sb.append(", deleted=").append(deleted);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        // storageId and deleted are left out, so a stored annotation equals an unsaved one with
        // the same content; hashCode uses the same fields.
        Annotation that = (Annotation) o;
        return Objects.equals(path, that.path) &&
            Objects.equals(type, that.type) &&
            Objects.equals(rangeStart, that.rangeStart) &&
            Objects.equals(rangeEnd, that.rangeEnd) &&
            Objects.equals(data, that.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, type, rangeStart, rangeEnd, data);
    }

    public static class Builder {

        /**
         * build returns this same instance, so builder calls made after build still change the
         * returned annotation.
         */
        private final Annotation obj;
        /**
         * Set only by type(AnnotationType). type(String) leaves it false, so an end date is then
         * never required.
         */
        private boolean rangeRequired = false;

        private Builder() {
            obj = new Annotation();
        }

        public Builder path(QualifiedPath path) {
            obj.path = path;
            return this;
        }

        public Builder type(String typeId) {
            obj.type = typeId;
            return this;
        }

        public Builder type(AnnotationType type) {
            obj.type = type.getType();
            if (type.isRange()) {
                rangeRequired = true;
            }
            return this;
        }

        /**
         * start and time write the same field; the two names suit range types and point types
         * respectively.
         */
        public Builder start(Date time) {
            obj.rangeStart = time;
            return this;
        }

        public Builder time(Date time) {
            obj.rangeStart = time;
            return this;
        }

        public Builder end(Date time) {
            obj.rangeEnd = time;
            return this;
        }

        public Builder data(String value) {
            obj.data = value;
            return this;
        }

        public Builder storageId(Serializable id) {
            obj.storageId = id;
            return this;
        }

        public Builder delete() {
            obj.deleted = true;
            return this;
        }

        /**
         * A delete needs only its storage id, as newDelete makes it, so it skips the path, type and
         * time checks.
         */
        public Annotation build() {
            // The path check runs before the delete branch but is waived for deletes.
            if (obj.getPath() == null && !obj.isDeleted()) {
                throw new IllegalArgumentException("Path not specified.");
            }

            if (obj.isDeleted()) {
                if (obj.storageId == null) {
                    throw new IllegalStateException("Cannot delete annotation without setting storage id.");
                }
                return obj;
            }

            // Blank covers null, empty and whitespace-only ids.
            if (StringUtils.isBlank(obj.getType())) {
                throw new IllegalArgumentException("Annotation type not specified.");
            }

            if (obj.getRangeStart() == null) {
                throw new IllegalArgumentException("Annotation time not specified.");
            }

            // For example, type(AnnotationType.RANGE) with a start but no end fails here, while
            // type("range") passes.
            if (rangeRequired && obj.getRangeEnd() == null) {
                throw new IllegalArgumentException(
                    String.format("Annotation type '%s' requires an ending date.", obj.getType())
                );
            }

            return obj;
        }
    }


    public static class DateAdapter implements JsonDeserializer<Date>, JsonSerializer<Date> {

        @Override
        public Date deserialize(
            JsonElement jsonElement,
            Type type,
            JsonDeserializationContext jsonDeserializationContext
        ) throws JsonParseException {

            if (jsonElement.isJsonPrimitive()) {
                if (jsonElement.getAsJsonPrimitive().isNumber()) {
                    // Numbers are epoch milliseconds, matching what serialize writes; strings are
                    // left to TypeUtilities.toDate.
                    return new Date(jsonElement.getAsJsonPrimitive().getAsLong());
                } else {
                    return TypeUtilities.toDate(jsonElement.getAsString());
                }
            } else {
                // Objects, arrays and JSON null all land here.
                throw new JsonParseException("Unable to parse as date.");
            }
        }

        @Override
        public JsonElement serialize(Date date, Type type, JsonSerializationContext jsonSerializationContext) {
            // Written as epoch milliseconds so that deserialize reads it back through its number
            // branch.
            return new JsonPrimitive(date.getTime());
        }
    }

    public static class AnnotationDeserializer implements JsonDeserializer<Annotation> {

        @Override
        public Annotation deserialize(
            JsonElement element,
            Type type, JsonDeserializationContext context
        ) throws JsonParseException {

            Builder builder = Annotation.newBuilder();
            // A missing type defaults to the note id. Going through type(String) means a range
            // annotation read from JSON is not held to the end-date check.
            builder.type(JsonUtilities.readString(element, "type", AnnotationType.NOTE.getType()));
            JsonUtilities.read(element, "path").ifPresent(e -> builder.path(
                context.deserialize(e, QualifiedPath.class)));
            JsonUtilities.read(element, "rangeStart").ifPresent(e -> builder.start(
                context.deserialize(e, Date.class)));
            JsonUtilities.read(element, "rangeEnd").ifPresent(e -> builder.end(
                context.deserialize(e, Date.class)));
            // JSON null data is skipped, so data stays null instead of failing in getAsString.
            JsonUtilities.read(element, "data").filter(e -> !e.isJsonNull()).ifPresent(e -> builder.data(e.getAsString()));
            // Non-primitive ids are ignored. Numeric ids become a Long, so an id written as 5
            // comes back as 5L; any other primitive comes back as a String.
            JsonUtilities.read(element, "storageId")
                .filter(JsonElement::isJsonPrimitive)
                .map(JsonElement::getAsJsonPrimitive)
                .ifPresent(e -> {
                    if (e.isNumber()) {
                        builder.storageId(e.getAsLong());
                    } else {
                        builder.storageId(e.getAsString());
                    }
                });

            // Only a true value marks a delete; false or a missing field leaves it unset.
            JsonUtilities.read(element, "deleted").filter(JsonElement::getAsBoolean).ifPresent(e -> builder.delete());

            // Runs the same checks as hand-built annotations, so a delete parsed here needs only
            // its storage id to pass.
            return builder.build();
        }
    }
}
