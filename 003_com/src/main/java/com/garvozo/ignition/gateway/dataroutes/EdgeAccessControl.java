package com.garvozo.ignition.gateway.dataroutes;

import com.garvozo.ignition.common.model.PlatformEdition;

/**
 * When registering data routes, this class contains predefined {@link RouteAccessControl} objects that check
 * whether the current platform elements pass a condition.
 */
public class EdgeAccessControl {

    /**
     * A {@link RouteAccessControl} implementation that returns true if the platform is NOT Edge edition.
     */
    public static final RouteAccessControl NOT_EDGE = reqContext -> !PlatformEdition.isEdge();
}
