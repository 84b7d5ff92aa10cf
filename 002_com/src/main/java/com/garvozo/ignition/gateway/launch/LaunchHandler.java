/*
 * Builds the launch descriptor for a named application, or throws when none matches.
 */
package com.garvozo.ignition.gateway.launch;

public interface LaunchHandler {

    LaunchDescriptor getLaunchDescriptor(String appName) throws ApplicationNotFoundException;

}
