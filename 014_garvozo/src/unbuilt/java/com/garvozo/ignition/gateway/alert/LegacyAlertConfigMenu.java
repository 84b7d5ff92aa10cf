package com.garvozo.ignition.gateway.alert;

import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.licensing.LicenseManagerImpl;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.DefaultConfigTab;

/**
 * A config tab wrapper around legacy config tabs to determine whether
 * they should be visible in the config sidebar based on whether the user has
 * the right license, has them enabled explicitly via the "allow legacy" system
 * property, or if there are legacy profiles configured already.
 */
public class LegacyAlertConfigMenu extends DefaultConfigTab {

    /**
     * Which legacy page this tab guards; it decides which manager's profiles are counted in
     * isVisible.
     */
    Category cat;

    public LegacyAlertConfigMenu(final Category category, String pathKey, String displayKey, Class<? extends ConfigPanel> panelClass) {
        super(ConfigCategory.ALARMING, pathKey, displayKey, panelClass);

        this.cat = category;
    }

    /**
     * The system property short-circuits the license lookup; otherwise the platform license flag
     * decides, and a missing license means disabled.
     */
    public static boolean isLegacyEnabled() {
        boolean returnValue = false;
        if (Boolean.getBoolean("ignition.alarm.allowlegacy")) {
            returnValue = true;
        } else {
            LicenseManagerImpl licenseManager = IgnitionGateway.get().getLicenseManager();
            // note: we use orElse(false) to catch the case where the platform license is not found.
            returnValue = licenseManager.getPlatformLicense().map(d -> d.checkFlag("enablealerts")).orElse(false);
        }
        return returnValue;
    }

    @Override
    public boolean isVisible() {
        // Without legacy enabled, the tab stays visible only while profiles of its own category
        // already exist, so existing setups remain reachable.
        if (isLegacyEnabled()) {
            return true;
        } else {
            switch(cat) {
                case Notification:
                    return IgnitionGateway.get().getAlertNotificationManager().getProfiles().size() > 0;
                case Storage:
                    return IgnitionGateway.get().getAlertStorageManager().getProfileNames().size() > 0;
            }
        }
        // Reached only for a category with no case above.
        return false;
    }

    /**
     * Enumerates the different legacy alarm pages: storage and notification.
     */
    public enum Category {
        Storage,
        Notification;
    }
}
