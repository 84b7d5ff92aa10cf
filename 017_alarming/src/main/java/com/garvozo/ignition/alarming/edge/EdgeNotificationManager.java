/*
 * Restricts the notification manager to the one-way email and remote profile types and makes sure
 * one profile of each exists after startup, under the two fixed names below. Startup runs the base
 * startup, then looks each name up through the profile handler and creates only the missing ones,
 * so a restart never duplicates or overwrites a stored profile. Each new profile is created
 * disabled with default settings, and creation is awaited with join. A failure is logged as a
 * warning and does not stop startup.
 */
package com.garvozo.ignition.alarming.edge;

import com.garvozo.ignition.alarming.distributed.client.RemoteNotificationProfileConfig;
import com.garvozo.ignition.alarming.distributed.client.RemoteNotificationProfileExtensionPoint;
import com.garvozo.ignition.alarming.notification.AlarmNotificationManagerImpl;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileConfig;
import com.garvozo.ignition.alarming.notification.email.OneWayNotificationProfileConfig;
import com.garvozo.ignition.alarming.notification.email.OneWayNotificationProfileExtensionPoint;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EdgeNotificationManager extends AlarmNotificationManagerImpl {
    /**
     * The edge routes also use both names to find these profiles, so renaming one breaks those
     * lookups.
     */
    public static final String EDGE_NOTIFICATION_PROFILE_NAME = "EdgeEmailNotification";
    public static final String EDGE_REMOTE_PROFILE_NAME = "EdgeRemoteNotification";

    /**
     * Edge offers only the one-way email and remote profile types.
     */
    public EdgeNotificationManager(GatewayContext context) {
        super(context, new OneWayNotificationProfileExtensionPoint(), new RemoteNotificationProfileExtensionPoint());
    }

    @Override
    public void startup() throws Exception {
        // The base startup runs first, so the profile resources are known before the lookups and
        // creations below.
        super.startup();

        // An empty result means no resource has this name yet; an existing one is left as it is,
        // including its enabled flag.
        if (getProfileHandler().findResource(EDGE_NOTIFICATION_PROFILE_NAME).isEmpty()) {
            setupEdgeNotificationProfile();
        }

        if (getProfileHandler().findResource(EDGE_REMOTE_PROFILE_NAME).isEmpty()) {
            setupRemoteProfile();
        }
    }

    /**
     * Creates the email profile resource with the default one-way settings. Any failure is logged
     * and swallowed so startup continues.
     */
    private void setupEdgeNotificationProfile() {
        try {
            Logger.getLogger(EdgeNotificationManager.class.getName()).info("Creating default Edge notification profile.");

            // The last argument edits the new resource before it is stored, setting enabled to
            // false so the profile stays inactive until configured; join blocks until creation
            // finishes, so a failure reaches the catch below.
            getProfileHandler().create(
                EDGE_NOTIFICATION_PROFILE_NAME,
                new ExtensionPointConfig<>(
                    new AlarmNotificationProfileConfig(OneWayNotificationProfileExtensionPoint.TYPE_ID),
                    OneWayNotificationProfileConfig.DEFAULT_SETTINGS),
                null,
                resource -> resource.putAttribute("enabled", false)
            ).join();

        } catch (Exception e) {
            Logger.getLogger(EdgeNotificationManager.class.getName())
                  .log(Level.WARNING, "Error occured creating default Edge notification profile: ", e);
        }

    }

    /**
     * Follows the email profile's pattern, with a freshly constructed remote settings object as
     * the defaults and no info log before creating.
     */
    private void setupRemoteProfile() {
        try {
            getProfileHandler().create(
                EDGE_REMOTE_PROFILE_NAME,
                new ExtensionPointConfig<>(
                    new AlarmNotificationProfileConfig(RemoteNotificationProfileExtensionPoint.TYPE_ID),
                    new RemoteNotificationProfileConfig()),
                null,
                resource -> resource.putAttribute("enabled", false)
            ).join();

        } catch (Exception e) {
            Logger.getLogger(EdgeNotificationManager.class.getName())
                  .log(Level.WARNING, "Error occured creating Edge remote notification profile: ", e);
        }
    }
}
