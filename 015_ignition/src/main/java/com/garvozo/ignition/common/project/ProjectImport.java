/*
 * Pairs a named project manifest with the set of imported resources; getName and getManifest read
 * their values straight from that pair.
 */
package com.garvozo.ignition.common.project;

import com.garvozo.ignition.common.resourcecollection.NamedManifest;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;

import java.util.Set;

import org.jspecify.annotations.NonNull;

public record ProjectImport(@NonNull NamedManifest namedManifest, @NonNull Set<Resource> resources) {

    public String getName() {
        return namedManifest.name();
    }

    public ResourceCollectionManifest getManifest() {
        return namedManifest.manifest();
    }
}
