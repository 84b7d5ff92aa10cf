package com.garvozo.ignition.common.sqltags.history.annotations;

import com.garvozo.ignition.common.BundleUtil;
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
import com.garvozo.ignition.common.script.hints.JythonElement;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.SystemLibrary;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Object that represents an annotation that various tag history providers can
 * store to label parts of a trend with text descriptions.
 */
@SystemLibrary(mountPath = "system.historian.annotation")
public class Annotation implements Serializable {
    /**
     * Fixed stream version so objects serialized by Java serialization keep reading back across
     * builds; change it only when the field layout changes incompatibly.
     */
    private static final long serialVersionUID = 2936570032030840052L;

    /**
     * Shared parser for all JSON conversion; Annotation itself is routed through
     * AnnotationDeserializer, so fromJson always goes through Builder.build() validation.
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
    private @Nullable String type;
    private @Nullable Date rangeStart;
    private @Nullable Date rangeEnd;
    private @Nullable Date lastUpdated;
    private @Nullable String data;
    private UUID storageId;
    private boolean deleted;

    static {
        // Registers the message bundle once per class load, keyed by the simple class name, so
        // script doc hints for the JythonElement methods can be resolved.
        BundleUtil.get().addBundle(Annotation.class.getSimpleName(), Annotation.class.getClassLoader(),
            Annotation.class.getName().replace('.', '/'));
    }

    /**
     * Private so instances come only from Builder, which is where the required-field checks live.
     */
    private Annotation() {
        // use builder only
    }

    /**
     * Creates a new builder object to edit an annotation.
     *
     * @param path The path at which to store the object.
     * @param storageId The unique identifier of the annotation.
     * @return A builder to use to edit annotation properties.
     * @throws IOException If the path cannot be parsed.
     */
    @JythonElement(docBundlePrefix = "Annotation")
    public static Builder newBuilder(@ScriptArg("path") String path, @ScriptArg("storageId") @Nullable String storageId)
            throws IOException {
        // A null storageId leaves the id unset; a malformed string makes UUID.fromString throw
        // IllegalArgumentException, and an unparsable path throws IOException.
        return Annotation.newBuilder().path(QualifiedPath.parse(path))
            .storageId(storageId == null ? null : UUID.fromString(storageId));
    }

    /**
     * Creates a new builder object to edit an annotation.
     *
     * @return A builder to use to edit annotation properties.
     */
    @NoHint
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Represents this annotation in a builder.
     *
     * @return This annotation pre-loaded as a builder to use to make edits.
     */
    public Builder toBuilder() {
        // Copies the dates and path into a fresh builder, so edits to the builder do not change
        // this instance's dates or path.
        return Annotation.newBuilder().copy(this);
    }

    /**
     * Constructs an annotation from a JSON string representation.
     *
     * @param json Representation of Annotation object.
     * @return The annotation.
     */
    @NoHint
    public static Annotation fromJson(String json) {
        // Goes through AnnotationDeserializer, so a missing type becomes the note type and invalid
        // content throws from build().
        return GSON.fromJson(json, Annotation.class);
    }

    /**
     * Constructs an annotation from a JSON element representation.
     *
     * @param json Representation of Annotation object.
     * @return The annotation.
     */
    @NoHint
    public static Annotation fromJson(JsonElement json) {
        // for use internally when you've got a json element, vs. a string (i.e. list)
        return GSON.fromJson(json, Annotation.class);
    }

    /**
     * Creates a new copy of this annotation.
     *
     * @return An exact copy of this annotation with all properties set.
     */
    public Annotation copy() {
        // Runs build() again, so copying an annotation that no longer passes validation throws
        // rather than returning a copy.
        return this.toBuilder().build();
    }

    /**
     * Obtain the path of this annotation.
     *
     * @return Qualified path that this annotation uses for historical storage.
     */
    public QualifiedPath getPath() {
        return path;
    }

    /**
     * Update the path where this annotation belongs.
     *
     * @param path The fully qualified path where this annotation should store.
     */
    public void updatePath(QualifiedPath path) {
        this.path = path;
    }

    /**
     * Obtains the type of annotation is represented by this object.
     *
     * @return The programmatic type of the annotation.
     */
    public @Nullable String getType() {
        return type;
    }

    /**
     * When does this annotation correspond? Technically, this represents the start time of annotations supporting
     * time ranges; otherwise, annotations only support a start time.
     *
     * @return When this annotation corresponded, or is explicitly {@code null} if not specified or ranges not supported.
     */
    public @Nullable Date getRangeStart() {
        return rangeStart;
    }

    /**
     * The end time of the annotation, if ranges are supported.
     *
     * @return When this annotation corresponded, or is explicitly {@code null} if not specified or ranges not supported.
     */
    public @Nullable Date getRangeEnd() {
        return rangeEnd;
    }

    /**
     * The data payload of the annotation.
     *
     * @return Explicitly {@code null} if undefined.
     */
    public @Nullable String getData() {
        return data;
    }

    /**
     * The unique storage ID for this annotation.
     *
     * @return Explicitly {@code null} if undefined.
     */
    public UUID getStorageId() {
        return storageId;
    }

    /**
     * Determines if the annotation has a storage ID explicitly defined.
     *
     * @return {@code true} if the storage id is valid.
     */
    public boolean hasStorageId() {
        // True for any non-null id; the value itself is not checked.
        return getStorageId() != null;
    }

    /**
     * Indicates whether or not this annotation should be deleted.
     *
     * @return Whether the annotation is marked for deletion.
     */
    public boolean isDeleted() {
        return deleted;
    }

    /**
     * Marks the annotation to be deleted.
     *
     * @throws IllegalStateException If there is no storage id set.
     */
    public void delete() {
        // Deletion is meaningful only for an annotation already in storage, which is identified by
        // its storage id.
        if (storageId == null) {
            throw new IllegalStateException("Cannot delete annotations that do not have a storage id set.");
        }

        deleted = true;
    }

    /**
     * Indicates if the annotation has been updated since construction, meaning that can be updated in storage.
     *
     * This value will only ever be {@code true} if the annotation has a storage ID as well.
     *
     * @return {@code true} if the annotation has been explicitly marked as updated.
     */
    public boolean isUpdated() {
        // Builder.lastUpdated can set this without a storage id, but build() then rejects it, so
        // built annotations keep the storage-id rule.
        return lastUpdated != null;
    }

    /**
     * When the annotation was last updated, or explicitly {@code null} if it hasn't been updated.
     *
     * @return The storage or retrieval time of the annotation, if known.
     */
    public @Nullable Date getLastUpdated() {
        return lastUpdated;
    }

    /**
     * Mark this annotation as updated. Typically used when modifying annotation data.
     *
     * @throws IllegalStateException if no storage id is set.
     */
    public void setLastUpdated() {
        if (storageId == null) {
            throw new IllegalStateException("Annotation cannot have been updated without storage id defined.");
        }

        // Uses the current wall-clock time, replacing any time given by a provider.
        this.lastUpdated = new Date();
    }

    /**
     * Obtains a JSON representation of the object.
     *
     * @return A standard JSON string representation of the object.
     */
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
        // Formats the id through TypeUtilities so a null id prints without failing.
        sb.append(", storageId=").append(TypeUtilities.toString(storageId));
        sb.append(", deleted=").append(deleted);
        sb.append(", lastUpdated=").append(lastUpdated);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Annotation that = (Annotation) o;
        // Identity compares only content fields; storageId, deleted and lastUpdated are ignored,
        // so the stored and unsaved copies of the same note are equal.
        return Objects.equals(path, that.path) &&
            Objects.equals(type, that.type) &&
            Objects.equals(rangeStart, that.rangeStart) &&
            Objects.equals(rangeEnd, that.rangeEnd) &&
            Objects.equals(data, that.data);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, keeping the two consistent.
        return Objects.hash(path, type, rangeStart, rangeEnd, data);
    }

    public static class Builder {
        private final Annotation obj;
        /**
         * Set only by the AnnotationType overload and never reset, so choosing a range type and
         * then a plain string id still requires an end time.
         */
        private boolean rangeRequired = false;

        private Builder() {
            obj = new Annotation();
        }

        /**
         * Set the path of the object this annotation relates to.
         *
         * @param path The fully qualified path designating where this annotation is stored.
         * @return The builder itself after updating the value, for method chaining.
         */
        public Builder path(QualifiedPath path) {
            obj.path = path;
            return this;
        }

        /**
         * Set the annotation type by the programmatic id. Use {@link AnnotationType} via the
         * {@link #type(AnnotationType)} overload to also pick up range requirements.
         *
         * @param typeId The programmatic type identifier.
         * @return The builder itself after updating the value, for method chaining.
         */
        public Builder type(String typeId) {
            obj.type = typeId;
            return this;
        }

        /**
         * Set the annotation type. If the type is a range type, an end time becomes required when building.
         *
         * @param type The type from the constant list of {@link AnnotationType values}.
         * @return The builder itself after updating the value, for method chaining.
         */
        public Builder type(AnnotationType type) {
            obj.type = type.getType();
            if (type.isRange()) {
                rangeRequired = true;
            }
            return this;
        }

        /**
         * Sets the start time for the annotation.
         *
         * @param time The start time of the annotation.
         * @return The builder itself after updating the value, for method chaining.
         */
        public Builder start(Date time) {
            obj.rangeStart = time;
            return this;
        }

        /**
         * Sets the time for the annotation.
         *
         * @param time The time of the annotation.
         * @return The builder itself after updating the value, for method chaining.
         */
        public Builder time(Date time) {
            obj.rangeStart = time;
            return this;
        }

        /**
         * Sets the end time for the annotation.
         *
         * @param time The end time of the annotation.
         * @return The builder itself after updating the value, for method chaining.
         */
        public Builder end(Date time) {
            obj.rangeEnd = time;
            return this;
        }

        /**
         * Defines the text content of the annotation itself as a raw string.
         *
         * @param value The data that indicates the content of the annotation.
         * @return The builder itself after updating the value, for method chaining.
         */
        public Builder data(String value) {
            obj.data = value;
            return this;
        }

        /**
         * The unique identifier that represents the annotation in storage;
         * need not be particularly pretty, machine-friendly or formatted in any way.
         *
         * @param storageId A unique UUID object representing whatever identification is appropriate.
         * @return The builder itself after updating the value, for method chaining.
         */
        public Builder storageId(UUID storageId) {
            obj.storageId = storageId;
            return this;
        }

        /**
         * The unique identifier that represents the annotation in storage;
         * need not be particularly pretty, machine-friendly or formatted in any way.
         *
         * @param storageId The UUID in string form representing whatever identification is appropriate.
         * @return The builder itself after updating the value, for method chaining.
         * @throws IllegalArgumentException if the string is not a UUID.
         */
        public Builder storageId(String storageId) throws IllegalArgumentException {
            obj.storageId = UUID.fromString(storageId);
            return this;
        }

        /**
         * Indicates to the provider that the annotation should be deleted.
         *
         * @return The builder itself after updating the value, for method chaining.
         */
        public Builder delete() {
            obj.deleted = true;
            return this;
        }

        /**
         * Set the explicit time of an update that has occurred.
         *
         * @param time The date/time of the update from either the provider or user.
         * @return The builder itself after updating the value, for method chaining.
         */
        public Builder lastUpdated(Date time) {
            obj.lastUpdated = time;
            return this;
        }

        /**
         * Copies values from an existing annotation into this builder.
         *
         * @param ann The annotation to copy from.
         * @return The builder itself after updating the value, for method chaining.
         */
        public Builder copy(@NonNull Annotation ann) {
            // Deep-copies the path and dates so the new annotation shares no mutable state with
            // the source; strings and UUID are immutable and are shared.
            obj.path = ann.getPath() == null ? null : ann.getPath().clone();
            obj.type = ann.getType();
            obj.rangeStart = ann.getRangeStart() == null ? null : new Date(ann.getRangeStart().getTime());
            obj.rangeEnd = ann.getRangeEnd() == null ? null : new Date(ann.getRangeEnd().getTime());
            obj.lastUpdated = ann.getLastUpdated() == null ? null : new Date(ann.getLastUpdated().getTime());
            obj.data = ann.getData();
            obj.storageId = ann.getStorageId();
            obj.deleted = ann.isDeleted();
            return this;
        }

        /**
         * Returns a final annotation at the specified path.
         *
         * @return Built annotation ready for storage to a compatible tag history provider.
         * @throws IllegalArgumentException if required annotation properties aren't set (path, type, time).
         */
        public Annotation build() {
            // Path is required in every case, including deletes and updates.
            if (obj.getPath() == null) {
                throw new IllegalArgumentException("Path not specified.");
            }

            String msg;
            // Deletes and updates skip the type and time checks because they target an existing
            // stored record by id; either without an id is an IllegalStateException, not
            // IllegalArgumentException.
            if (obj.isDeleted()) {
                if (obj.storageId == null) {
                    throw new IllegalStateException("Cannot delete annotation without setting storage id.");
                } else {
                    return obj;
                }
            } else if (obj.isUpdated()) {
                if (obj.storageId == null) {
                    throw new IllegalStateException("Annotation cannot have been updated without storage id defined.");
                } else {
                    return obj;
                }
            } else if (StringUtils.isBlank(obj.getType())) {
                msg = "Annotation type not specified.";
            } else if (obj.getRangeStart() == null) {
                msg = "Annotation time not specified.";
            } else if (rangeRequired && obj.getRangeEnd() == null) {
                // Example message: "Annotation type 'X' requires an ending date." for a range type
                // with only a start.
                msg = String.format("Annotation type '%s' requires an ending date.", obj.getType());
            } else {
                return obj;
            }

            throw new IllegalArgumentException(msg);
        }
    }

    /**
     * Dates are written as epoch milliseconds; reading accepts either a number or a string parsed
     * by TypeUtilities.
     */
    public static class DateAdapter implements JsonDeserializer<Date>, JsonSerializer<Date> {

        @Override
        public Date deserialize(final JsonElement jsonElement, final Type type,
                                final JsonDeserializationContext jsonDeserializationContext)
            throws JsonParseException {
            if (jsonElement.isJsonPrimitive()) {
                if (jsonElement.getAsJsonPrimitive().isNumber()) {
                    // A number is taken as epoch milliseconds, so 0 becomes the Unix epoch.
                    return new Date(jsonElement.getAsJsonPrimitive().getAsLong());
                } else {
                    return TypeUtilities.toDate(jsonElement.getAsString());
                }
            } else {
                // JSON null, objects and arrays are rejected as dates.
                throw new JsonParseException("Unable to parse as date.");
            }
        }

        @Override
        public JsonElement serialize(final Date date, final Type type, final JsonSerializationContext jsonSerializationContext) {
            return new JsonPrimitive(date.getTime());
        }
    }

    /**
     * Custom deserializer to make sure proper tag paths and other data gets populated when using JSON pass-through.
     */
    public static class AnnotationDeserializer implements JsonDeserializer<Annotation> {

        @Override
        public Annotation deserialize(final JsonElement element, final Type type,
                                      final JsonDeserializationContext context) throws JsonParseException {

            Builder builder = Annotation.newBuilder();

            // missing type = simple note marker
            builder.type(JsonUtilities.readString(element, "type", AnnotationType.NOTE.getType()));

            // have this handle deserialization bespoke for path instead of default gson use
            JsonUtilities.read(element, "path")
                .ifPresent(e -> builder.path(context.deserialize(e, QualifiedPath.class)));
            // A present rangeStart set to JSON null still sets null, so build() reports the
            // missing time.
            JsonUtilities.read(element, "rangeStart")
                .ifPresent(e -> builder.start(context.deserialize(e, Date.class)));
            JsonUtilities.read(element, "rangeEnd")
                .ifPresent(e -> builder.end(context.deserialize(e, Date.class)));
            // JSON null is skipped here because getAsString would fail on it.
            JsonUtilities.read(element, "data")
                .filter((e -> !e.isJsonNull()))
                .ifPresent(e -> builder.data(e.getAsString()));
            JsonUtilities.read(element, "storageId")
                .ifPresent(e -> builder.storageId((UUID) context.deserialize(e, UUID.class)));
            // Only a true value marks deletion; false or absent leaves it unset.
            JsonUtilities.read(element, "deleted")
                .filter(JsonElement::getAsBoolean)
                .ifPresent(e -> builder.delete());
            JsonUtilities.read(element, "lastUpdated")
                .ifPresent(e -> builder.lastUpdated(context.deserialize(e, Date.class)));

            // Validation happens here, so invalid JSON surfaces as an exception from build rather
            // than a partial object.
            return builder.build();
        }
    }
}
