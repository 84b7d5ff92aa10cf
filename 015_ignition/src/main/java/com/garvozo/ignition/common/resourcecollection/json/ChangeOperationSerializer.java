/*
 * Converts change operations to and from JSON objects tagged with a "type" field that holds the
 * operation type's name. Each variant writes only its own fields: a create writes a resource, a
 * modify writes a resource plus its base signature, a delete writes a resource signature, and a
 * manifest change writes a collection name plus a manifest. Nested values go through the Gson
 * context, so the adapters registered for resources, signatures and manifests decide their shape.
 * The only state is the key that holds a manifest change's collection name, which is fixed by the
 * factory used, so a reader must be built with the same factory as the writer.
 */
package com.garvozo.ignition.common.resourcecollection.json;

import static com.garvozo.ignition.common.resourcecollection.ChangeOperation.newCreateOp;
import static com.garvozo.ignition.common.resourcecollection.ChangeOperation.newDeleteOp;
import static com.garvozo.ignition.common.resourcecollection.ChangeOperation.newManifestChangeOp;
import static com.garvozo.ignition.common.resourcecollection.ChangeOperation.newModifyOp;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSyntaxException;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation.CreateResourceOperation;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation.DeleteResourceOperation;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation.ManifestChangeOperation;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation.ModifyResourceOperation;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation.OperationType;
import com.garvozo.ignition.common.resourcecollection.ImmutableResource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.ignition.common.resourcecollection.ResourceSignature;
import com.garvozo.ignition.common.util.JsonHandler;

import java.lang.reflect.Type;

import org.jspecify.annotations.NonNull;

public class ChangeOperationSerializer implements JsonHandler<ChangeOperation> {

    private static final String PROJECT = "project";
    private static final String COLLECTION = "collection";
    private static final String TYPE = "type";
    private static final String RESOURCE = "resource";
    private static final String SIGNATURE = "signature";
    private static final String RESOURCE_SIGNATURE = "resourceSignature";
    private static final String MANIFEST = "manifest";

    /**
     * Set to either "collection" or "project" by the two factories, and used only by manifest
     * changes, on both write and read.
     */
    private final String collectionKey;

    /**
     * Returns a serializer which stores the collection name of manifest changes under the "collection" key.
     */
    public static ChangeOperationSerializer forCollection() {
        return new ChangeOperationSerializer(COLLECTION);
    }

    /**
     * Returns a serializer which stores the collection name of manifest changes under the "project" key.
     */
    public static ChangeOperationSerializer forProject() {
        return new ChangeOperationSerializer(PROJECT);
    }

    private ChangeOperationSerializer(String collectionKey) {
        this.collectionKey = collectionKey;
    }

    @Override
    public @NonNull JsonElement serialize(ChangeOperation src, @NonNull Type type, @NonNull JsonSerializationContext context) {
        // Each branch starts a fresh object and writes the type tag first, then adds the variant's
        // payload.
        if (src instanceof CreateResourceOperation create) {
            JsonObject object = new JsonObject();
            object.addProperty(TYPE, OperationType.CREATE.name());
            object.add(RESOURCE, context.serialize(create.getResource()));
            return object;
        }
        else if (src instanceof ModifyResourceOperation modify) {
            JsonObject object = new JsonObject();
            object.addProperty(TYPE, OperationType.MODIFY.name());
            object.add(RESOURCE, context.serialize(modify.getResource()));
            // Modify differs from create only by this base signature, which deserialize reads back
            // from the same "signature" key.
            object.add(SIGNATURE, context.serialize(modify.getBaseSignature()));
            return object;
        }
        else if (src instanceof DeleteResourceOperation delete) {
            JsonObject object = new JsonObject();
            object.addProperty(TYPE, OperationType.DELETE.name());
            // Delete stores its signature under "resourceSignature", not the "signature" key that
            // modify uses, and deserialize keeps the two apart in the same way.
            object.add(RESOURCE_SIGNATURE, context.serialize(delete.getResourceSignature()));
            return object;
        }
        else if (src instanceof ManifestChangeOperation manifest) {
            JsonObject object = new JsonObject();
            object.addProperty(TYPE, OperationType.MANIFEST.name());
            // The collection name is written as a plain string under collectionKey, so a
            // "project"-keyed document read by a "collection"-keyed serializer finds no name.
            object.addProperty(collectionKey, manifest.getResourceCollectionName());
            object.add(MANIFEST, context.serialize(manifest.getManifest()));
            return object;
        }

        // Reached only when src matches none of the four variants, and the failure is reported as
        // a JSON syntax error.
        throw new JsonSyntaxException("Unknown ChangeOperation type: " + src.getClass().getName());
    }

    @Override
    public ChangeOperation deserialize(@NonNull JsonElement element, @NonNull Type type, @NonNull JsonDeserializationContext context) {
        if (element instanceof JsonObject object) {
            // serialize wrote the tag with the constant's name(), and here it is decoded back
            // through the context into the enum.
            OperationType opType = context.deserialize(object.get(TYPE), OperationType.class);

            // This switch expression has no default, and Java accepts that only when these four
            // cases cover every OperationType constant, so adding a constant breaks compilation
            // until a case is added here.
            return switch (opType) {
                case CREATE -> newCreateOp(context.deserialize(object.get(RESOURCE), ImmutableResource.class));
                case MODIFY -> newModifyOp(
                    context.deserialize(object.get(RESOURCE), ImmutableResource.class),
                    context.deserialize(object.get(SIGNATURE), ResourceSignature.class));
                case DELETE -> newDeleteOp(
                    context.deserialize(object.get(RESOURCE_SIGNATURE), ResourceSignature.class));
                // Unlike the other fields, the collection name is read directly as a string rather
                // than through the context.
                case MANIFEST -> newManifestChangeOp(
                    object.get(collectionKey).getAsString(),
                    context.deserialize(object.get(MANIFEST), ResourceCollectionManifest.class));
            };
        }

        // Arrays, primitives and other non-object elements are rejected with their element class
        // name.
        throw new JsonSyntaxException("Expected object, got " + element.getClass().getSimpleName());
    }
}
