/*
 * Declares a versioned remote service contract with two no-argument queries, one returning a
 * string and one a string array. The annotations give the service framework descriptive text, plus
 * version 1 handled by a generic version adapter.
 */
package com.garvozo.ignition.gateway.gan;

import com.garvozo.metro.api.services.ServiceDescription;
import com.garvozo.metro.api.versioning.GenericVersionAdapter;
import com.garvozo.metro.api.versioning.VersionedEntity;

@ServiceDescription(
    name = "Remote Gateway Info",
    description = "Provides some information about a remote machine, such as the reachable URL"
)
@VersionedEntity(version = 1, adapter = GenericVersionAdapter.class)
public interface GanNodeDetailsService {

    @ServiceDescription(
        description = "Returns a remote gateway's platform version"
    )
    String getPlatformVersion();

    @ServiceDescription(
        description = "Returns a remote gateway's platform version and edition"
    )
    String[] getVersionAndEdition();
}
