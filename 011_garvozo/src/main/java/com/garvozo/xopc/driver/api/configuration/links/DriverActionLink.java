package com.garvozo.xopc.driver.api.configuration.links;

import com.garvozo.xopc.driver.api.Driver;

/**
 * A link that runs an action on the device's running driver.
 */
public interface DriverActionLink extends LinkEntry {

    /**
     * @param driver the running driver of the device.
     */
    void executeAction(Driver driver);

}
