/*
 * Builds the result of a route that changes resources, in one of three shapes chosen by its
 * factory methods: success with the changed resources and the references that were updated,
 * failure carrying the thrown exception, or a confirmation request listing affected references.
 * Change operations are reduced to entries of name, type, collection and hex signature, and each
 * Reference becomes a RefRecord. getJsonSchema describes the same four fields by hand for the API
 * documentation, so it must be changed along with the record's components.
 */
package com.garvozo.ignition.gateway.config.routes;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.config.Reference;
import com.garvozo.ignition.gateway.dataroutes.PushResponse;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ListType;
import com.garvozo.ignition.gateway.web.serializers.ThrowableSerializer;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Common response for route operations that modify resources.
 */
public record PathModifyResponse(
        boolean success,
        @ListType(PushResponse.ChangedResource.class) List<PushResponse.ChangedResource> changes,
        @Nullable Throwable problem,
        /* References that will be updated, or will confirm the operation. */
        @Nullable List<RefRecord> references
) {

    /**
     * Requested operation was performed successfully.
     */
    public static PathModifyResponse success(List<ChangeOperation> changes, List<Reference> references) {
        // Operations that are not a create, modify or delete of a resource are dropped, so changes
        // can be shorter than the input list; problem is null on success.
        return new PathModifyResponse(true, getSignaturesFromChanges(changes), null,
                references.stream().map(RefRecord::new).toList());
    }

    /**
     * Requested operation failed with the specified exception.
     */
    public static PathModifyResponse failure(Throwable problem) {
        // Failure has no changes and null references, which tells it apart from confirm, where
        // problem is null and references is set.
        return new PathModifyResponse(false, Collections.emptyList(), problem, null);
    }

    /**
     * Requested operation would impact other resources, caller must confirm operation.
     */
    public static PathModifyResponse confirm(List<Reference> confirmUpdatesTo) {
        // success stays false although problem is null, so a client recognises a confirmation
        // request by a non-null references list with no problem.
        return new PathModifyResponse(false, Collections.emptyList(), null,
                confirmUpdatesTo.stream().map(RefRecord::new).toList());
    }

    /**
     * Maps each operation in input order and removes the nulls returned for unsupported kinds.
     */
    private static List<PushResponse.ChangedResource> getSignaturesFromChanges(List<ChangeOperation> changes) {
        return changes.stream()
                .map(PathModifyResponse::getChangedResourceFromOperation)
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * Gets the changed resource for the operation, or null if the operation does not change a resource.
     */
    private static PushResponse.ChangedResource getChangedResourceFromOperation(ChangeOperation change) {
        // For a delete, name and type come from the operation's resource id, and collection and
        // signature from the operation itself rather than from a Resource.
        if (change instanceof ChangeOperation.DeleteResourceOperation delete) {
            String name = delete.getResourceId().getResourcePath().getName();
            ResourceType type = delete.getResourceId().getResourceType();
            String mode = delete.getResourceCollectionName();
            // Every branch gives the signature as a hex string.
            String signature = delete.getResourceSignature().signature().getAsHexString();

            return new PushResponse.ChangedResource(name, type, mode, signature);
        } else if (change instanceof ChangeOperation.ModifyResourceOperation modify) {
            Resource resource = modify.getResource();
            return new PushResponse.ChangedResource(
                    resource.getResourceName(),
                    resource.getResourceType(),
                    resource.getDefiningCollectionName(),
                    resource.getResourceSignature().signature().getAsHexString());
        } else if (change instanceof ChangeOperation.CreateResourceOperation create) {
            Resource resource = create.getResource();
            return new PushResponse.ChangedResource(
                    resource.getResourceName(),
                    resource.getResourceType(),
                    resource.getDefiningCollectionName(),
                    resource.getResourceSignature().signature().getAsHexString());
        }
        // Any other operation kind yields null, which getSignaturesFromChanges filters out.
        return null;
    }

    /**
     * Assembled by hand: problem copies ThrowableSerializer's schema, and each references item
     * copies RefRecord's schema with its own description.
     */
    public static JsonObject getJsonSchema() {
        return SchemaUtil.builder()
                .property("success", JsonType.BOOLEAN)
                .property("changes", sub -> sub
                        .type(JsonType.ARRAY)
                        .description("List of changed resources, with new signatures")
                        .items(b -> b.copy(SchemaUtil.fromType(PushResponse.ChangedResource.class)))
                )
                .property("problem", sub -> sub
                        .copy(ThrowableSerializer.getJsonSchema())
                        .description("If the operation failed, this field will be populated with the exception that was thrown.")
                )
                .property("references", sub -> sub
                        .type(JsonType.ARRAY)
                        .items(item -> item
                                .copy(SchemaUtil.fromType(RefRecord.class))
                                .description("References from resources that would be changed if the operation is confirmed.")
                        )
                        .description("If the operation would impact other resources, this field will be populated with"
                                + " the paths of those resources. The operation will not be performed until the client"
                                + " confirms the operation by sending a request with the same parameters, including the"
                                + " confirm field set to true.")
                )
                .build();
    }

}
