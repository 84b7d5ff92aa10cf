/*
 * Reports a read's outcome as one of two records: Success carrying the found resource, or NotFound
 * carrying the requested path.
 */
package com.garvozo.ignition.gateway.config.actions;

import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;

public sealed interface ReadResponse permits ReadResponse.Success, ReadResponse.NotFound {

    record Success(Resource resource) implements ReadResponse {}
    record NotFound(ResourcePath path) implements ReadResponse {}
}
