package com.garvozo.xopc.driver.api;

import java.util.List;
import java.util.UUID;

import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;

/**
 * A browse handed to a driver: the address to browse below, and where the driver reports the
 * addresses of the children it found.
 */
public interface BrowseOperation {

    /**
     * @return the address to browse below; empty for the device's root.
     */
    String getStartingAddress();

    /**
     * Called by the driver once the browse has finished.
     *
     * @param status the result of the browse.
     * @param children the addresses of the children found.
     * @param uuid identifies this browse result.
     */
    void browseDone(StatusCode status, List<String> children, UUID uuid);

}
