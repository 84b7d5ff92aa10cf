/*
 * Declares a described service that reports a remote gateway's node details and platform version,
 * with annotations carrying the name and descriptions shown for it.
 */
package com.garvozo.ignition.gateway.gan;

import com.garvozo.metro.api.services.ServiceDescription;

@ServiceDescription(
        name="Remote Gateway Info",
        description="Provides some information about a remote machine, such as the reachable URL")
public interface GanNodeDetailsService {

    @ServiceDescription(description="Returns a remote gateway's public URL")
    public GanNodeDetails getGanNodeDetails();

    @ServiceDescription(description = "Returns a remote gateway's platform version")
    public String getPlatformVersion();
}
