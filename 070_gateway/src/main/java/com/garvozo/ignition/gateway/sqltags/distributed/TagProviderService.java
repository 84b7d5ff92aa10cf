package com.garvozo.ignition.gateway.sqltags.distributed;

import com.garvozo.metro.api.services.ServiceDescription;
import com.garvozo.metro.api.versioning.VersionedEntity;

import java.util.List;

/**
 * An interface for providing the locally registered tag providers.
 *
 * @deprecated This is for version 7.x gateway compatibility only.
 *
 */
@Deprecated(since = "8.3.0")
@VersionedEntity(version = 4, adapter = TagProviderServiceVersionAdapter.class)
@ServiceDescription(
        name = "Remote Tags (v7)",
        description = "Provides functions to access remote tag values on Ignition 7.x Gateways"
)
public interface TagProviderService {
    /**
     * Only the names of the providers registered on this gateway are returned, with no further
     * detail about each provider.
     */
    @Deprecated(since = "8.3.0")
    @ServiceDescription(description = "Returns a list of tag providers")
    List<String> getProviders();
}
