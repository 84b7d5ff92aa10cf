package com.garvozo.ignition.gateway.sqltags.providers;

import com.garvozo.ignition.common.sqltags.model.TagCollection;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.gateway.sqltags.model.GatewayTag;

/**
 * A tag collection that can also provide the running GatewayTag for a path.
 */
public interface ExecutableTagCollection extends TagCollection {
    
    /**
     * Returns the live gateway-side tag for the given path.
     */
    GatewayTag getRunningTag(TagPath path);
}
