package com.garvozo.ignition.common.resourcecollection;

import com.google.errorprone.annotations.CheckReturnValue;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.resourcecollection.json.ProjectEncoder;

import java.util.Date;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The record holds the actor and time of the last change, stored as a resource attribute and
 * guarded by a digest-based signature.
 */
public record LastModification(String actor, Date timestamp) {
    private static final String KEY_LAST_MODIFICATION = "lastModification";
    private static final String KEY_SIGNATURE = "lastModificationSignature";

    private static final Logger LOG = LoggerFactory.getLogger(LastModification.class);

    public static Optional<LastModification> of(Resource r) {
        // Empty when the attribute is absent; the attribute is decoded by the shared project
        // encoder.
        return r.getAttribute(KEY_LAST_MODIFICATION)
            .map(e -> ProjectEncoder.get().lastModificationFromGson(e));
    }

    /**
     * Mark a resource as having been modified by a new actor
     */
    @CheckReturnValue
    public static Resource update(Resource resource, String actor) {
        // Folders get no last-modification mark; the same instance comes back unchanged and a
        // warning is logged.
        if (resource.isFolder()) {
            LOG.warn("Cannot set LastModification on folder resource {}", resource.getResourcePath());
            return resource;
        }

        // The timestamp is the current wall-clock time when this method runs.
        var lastModification = new LastModification(actor, new Date());
        Resource updated = resource.copyWithAttribute(
            KEY_LAST_MODIFICATION,
            ProjectEncoder.get().lastModificationToGson(lastModification)
        );

        // The signature is taken over the resource that already carries the new attribute, so
        // verify() sees the same input.
        return updated.copyWithAttribute(KEY_SIGNATURE, new JsonPrimitive(calculateSignature(updated)));
    }

    /**
     * Verify that the signature for a resource is correct. This does NOT ensure that the actor attribution is the same
     * as the actor who initially applied the signature; calculating the signature without omitting the actor would
     * be impossible, as this would be stored within the signature itself. It does, however, prevent users from
     * modifying other last modification attributes without updating the signature.
     */
    public static boolean verify(Resource resource) {
        JsonElement lastModification = resource.getAttribute(KEY_LAST_MODIFICATION).orElse(null);
        JsonElement signature = resource.getAttribute(KEY_SIGNATURE).orElse(null);

        // If either attribute is missing, the resource fails verification.
        if ((lastModification == null) || (signature == null)) {
            return false;
        } else {
            return Objects.equals(signature.getAsString(), calculateSignature(resource));
        }
    }

    private static String calculateSignature(Resource resource) {
        // Every attribute except the signature itself goes into the digest, since the signature
        // cannot cover its own value.
        return Resource.calculateContentDigest(resource, attrKey -> !KEY_SIGNATURE.equals(attrKey))
            .getAsHexString();
    }
}
