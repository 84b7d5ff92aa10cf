/*
 * Gateway contract for storage profiles. Implementations register profile types, look profiles up
 * by boxed id or by name, and list the names of the profiles they hold.
 */
package com.garvozo.ignition.gateway.alert.storage;

import com.garvozo.ignition.gateway.model.ExtensionPointManager;

import java.util.List;

public abstract class AlertStorageManager implements ExtensionPointManager {

    public static final String LOG_BASE_NAME = "Alerting.Storage";

    public abstract void addAlertStorageProfileType(AlertStorageProfileType type) throws Exception;

    public abstract AlertStorageProfile getProfile(Long id);

    public abstract AlertStorageProfile getProfile(String name);

    public abstract List<String> getProfileNames();

}
