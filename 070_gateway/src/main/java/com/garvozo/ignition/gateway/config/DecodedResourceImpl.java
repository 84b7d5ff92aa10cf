/*
 * Holds a Resource paired with its decoded settings and optional backup settings. The constructor
 * rejects a null resource or config, while the backup may be null and is exposed as an Optional.
 */
package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.resourcecollection.Resource;

import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

public class DecodedResourceImpl<S> implements DecodedResource<S> {

    private final Resource resource;
    private final S config;
    private final @Nullable S backupConfig;

    public DecodedResourceImpl(Resource resource, S config) {
        // This two-argument form leaves the backup unset, so backupConfig() returns an empty
        // Optional.
        this(resource, config, null);
    }

    public DecodedResourceImpl(Resource resource, S config, @Nullable S backupConfig) {
        this.resource = Objects.requireNonNull(resource, "resource is required");
        this.config = Objects.requireNonNull(config, "config object is required");
        this.backupConfig = backupConfig;
    }


    public Resource resource() {
        return resource;
    }

    public S config() {
        return config;
    }

    public Optional<S> backupConfig() {
        return Optional.ofNullable(backupConfig);
    }

}
