/*
 * Moves lists of Resource through the data-transfer API as a Gson JSON tree. toTransferable
 * serializes the list and wraps it under DATA_FLAVOR, and fromTransferable reads that flavor back,
 * deserializes it and keeps only resources of the requested types. Both directions share one Gson
 * instance, so its adapters decide the wire format on both ends.
 */
package com.garvozo.ignition.client.util;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.reflect.TypeToken;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.resourcecollection.json.ImmutableResourceSerializer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class ResourceTransferUtil {

    /**
     * Both directions use this flavor, so fromTransferable succeeds only for transferables that
     * offer it.
     */
    public static final DataFlavor DATA_FLAVOR = SerializableTransferable.flavorForClass(JsonElement.class);

    /**
     * The hierarchy adapter covers Resource and every subtype, and byte arrays get their own
     * adapter.
     */
    private static final Gson Gson = new GsonBuilder()
        .registerTypeHierarchyAdapter(Resource.class, new ImmutableResourceSerializer())
        .registerTypeAdapter(byte[].class, new JsonUtilities.ByteArrayAdapter())
        .disableHtmlEscaping()
        .setPrettyPrinting()
        .create();

    private ResourceTransferUtil() {}

    public static Transferable toTransferable(@Nonnull List<Resource> resources) {
        JsonElement json = Gson.toJsonTree(resources);
        return new SerializableTransferable(json, JsonElement.class);
    }

    @Nonnull
    public static List<Resource> fromTransferable(
        @Nonnull Transferable transferable,
        ResourceType... resourceTypes
    ) throws ResourceTransferException {

        List<Resource> resources;
        try {
            // A missing flavor, a failed cast or malformed JSON all surface as
            // ResourceTransferException through the catch below.
            JsonElement transferData = (JsonElement) transferable.getTransferData(DATA_FLAVOR);
            Type immutableResourceList = new TypeToken<List<Resource>>() {
            }.getType();
            // Always rebuilt as an immutable resource, whatever concrete type was written.
            resources = Gson.fromJson(transferData, immutableResourceList);
        } catch (Exception e) {
            throw new ResourceTransferException(e);
        }

        if (resources.isEmpty()) {
            // prevent unnecessary operations on empty collection
            return resources;
        }

        // This sits outside the try, so its errors are not wrapped: duplicate types in the varargs
        // make Set.of throw, and passing no types yields an empty set that filters out every
        // resource.
        Set<ResourceType> typeSet = Set.of(resourceTypes);
        return resources.stream()
            .filter(r -> typeSet.contains(r.getResourceType()))
            .collect(Collectors.toList());
    }

    public static class ResourceTransferException extends Exception {
        ResourceTransferException(Throwable cause) {
            super(cause);
        }
    }
}
