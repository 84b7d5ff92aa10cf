/*
 * Declares a gateway network service for file transfers with two calls, each taking an array of
 * path strings. Its annotations supply the service and method descriptions.
 */
package com.garvozo.ignition.gateway.gan.services;

import com.garvozo.metro.api.services.ServiceDescription;

@ServiceDescription(
        name = "File Services",
        description = "Provides functions that help manage file transfers over the gateway network"
)
public interface FileService {
    @ServiceDescription(
            description = "Returns the size of a partially transferred file"
    )
    public long getPartialFileSize(String[] paths);

    @ServiceDescription(
            description = "Deletes a temporary metro file"
    )
    public boolean deleteFile(String[] paths);
}
