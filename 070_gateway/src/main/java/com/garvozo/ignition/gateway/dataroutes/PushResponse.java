package com.garvozo.ignition.gateway.dataroutes;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ListType;
import com.garvozo.ignition.gateway.web.serializers.ThrowableSerializer;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Response object that provides information about the outcome of a request,
 * as well as any resource signatures that were changed.
 *
 * @param success whether the request was successful.
 * @param changes the signatures of the created or updated resource(s).
 * @param problem if unsuccessful, the Throwable that caused the problem.
 */
public record PushResponse(
    boolean success,
    @ListType(ChangedResource.class) List<ChangedResource> changes,
    @Nullable Throwable problem) {

    /**
     * Entries are produced only for changes whose getResourceFromChange is non-null, so changes
     * can be shorter than the input. An empty input still yields a success. The signature is
     * rendered as a hex string, and the resulting list is unmodifiable.
     */
    public static PushResponse success(List<? extends ChangeOperation> changes) {
        List<ChangedResource> signatures = changes.stream()
            .map(ChangeOperation::getResourceFromChange)
            .filter(Objects::nonNull)
            .map(r -> new ChangedResource(
                r.getResourceName(),
                r.getResourceType(),
                r.getDefiningCollectionName(),
                r.getResourceSignature().signature().getAsHexString())
            ).toList();

        // problem is always null on success.
        return new PushResponse(true, signatures, null);
    }

    public static PushResponse failure(Throwable problem) {
        // A failure always carries an empty changes list, never null.
        return new PushResponse(false, Collections.emptyList(), problem);
    }

    /**
     * The problem schema comes from ThrowableSerializer. Keep the success and changes properties
     * identical to the overload below.
     */
    public static JsonObject getJsonSchema() {
        return SchemaUtil.builder()
            .property("success", JsonType.BOOLEAN, "Indicates whether the resource(s) were successfully added or updated")
            .property("changes", sub -> sub.type(JsonType.ARRAY)
                .description("List of changed resources, with new signatures")
                .items(b -> b.copy(SchemaUtil.fromType(ChangedResource.class))))
            .property("problem", sub -> sub.copy(ThrowableSerializer.getJsonSchema()))
            .build();
    }

    /**
     * Same schema as above, but the caller supplies the schema for problem, for responses whose
     * problem is serialized some other way.
     */
    public static JsonObject getJsonSchema(JsonObject withProblemSchema) {
        return SchemaUtil.builder()
            .property("success", JsonType.BOOLEAN, "Indicates whether the resource(s) were successfully added or updated")
            .property("changes", sub -> sub.type(JsonType.ARRAY)
                .description("List of changed resources, with new signatures")
                .items(b -> b.copy(SchemaUtil.fromType(ChangedResource.class))))
            .property("problem", sub -> sub.copy(withProblemSchema))
            .build();
    }

    /**
     * A changed resource that describes the kind and name of the resource changed, the collection that defines the resource,
     * and the new signature of the resource after changes have been applied.
     *
     * @param name         the name of the resource.
     * @param type         the type of the resource.
     * @param collection   the collection that defines the changed resource.
     * @param newSignature the resource signature after the change was applied.
     */
    public record ChangedResource(
        @Description("Name of the changed resource") String name,
        @Description("Type of the changed resource") String type,
        @Description("The resource collection that the definition was changed in") String collection,
        @Description("The new resource signature after the change was applied") String newSignature) {

        /**
         * Stores the resource type as its toString form, so the record serializes as plain
         * strings.
         */
        public ChangedResource(String name, ResourceType type, String collection, String newSignature) {
            this(name, type.toString(), collection, newSignature);
        }
    }
}
