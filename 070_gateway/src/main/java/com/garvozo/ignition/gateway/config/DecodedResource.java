package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.util.ResourceUtil;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Interface for a pair of settings with associated {@link Resource Resource}.
 *
 * @param <S> underlying settings type
 */
public interface DecodedResource<S> {

    Resource resource();

    S config();

    Optional<S> backupConfig();

    /**
     * Name, description and enablement all come from the resource metadata, never from the decoded
     * config.
     */
    default String name() {
        return resource().getResourceName();
    }

    default @Nullable String description() {
        return resource().getDocumentation();
    }

    default boolean enabled() {
        return ResourceUtil.isEnabled(resource());
    }


}
