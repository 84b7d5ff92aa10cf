/*
 * Tracks whether tag history storage may run, based on the platform license, the license of the
 * module identified by FSQL_MODULE, and whether that module is installed. The constructor
 * registers the instance for platform and module license updates and for module add and remove
 * notifications. Each of these events recomputes the cached state through the static isActive and
 * logs when it flips. Callers read the cached flag through isActive() and call shutdown to detach
 * the listeners.
 */
package com.garvozo.ignition.gateway.sqltags.history.storage;

import com.garvozo.ignition.common.licensing.LicenseMode;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.gateway.licensing.LicenseManager;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateEvent;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.ModuleObserver;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Checks license state to see if storage is enabled.
 */
public class TagHistoryLicense implements LicenseStateUpdateListener, ModuleObserver {

    private static final String PLATFORM_TAG_LICENSE = "tag_history_enabled";
    private static final String FSQL_MODULE = "com.garvozo.sqlbridge";
    /**
     * Cached result of the last refresh. It starts true and changes only in refreshState, so it
     * reads true until the first relevant license or module event.
     */
    private boolean curState = true;
    private GatewayContext context;

    private TagHistoryLicense(GatewayContext context) {
        this.context = context;
        context.getLicenseManager().addPlatformLicenseStateUpdateListener(this);
        context.getLicenseManager().addLicenseStateUpdateListener(FSQL_MODULE, this);
        context.getModuleManager().addModuleObserver(this);
    }

    public static TagHistoryLicense create(GatewayContext context) {
        return new TagHistoryLicense(context);
    }

    public void shutdown() {
        // Each manager is null-checked before its listener is removed, so shutdown still completes
        // when a manager is no longer available.
        if (context.getLicenseManager() != null) {
            context.getLicenseManager().removePlatformLicenseStateUpdateListener(this);
            context.getLicenseManager().removeLicenseStateUpdateListener(FSQL_MODULE, this);
        }
        if (context.getModuleManager() != null) {
            context.getModuleManager().removeModuleObserver(this);
        }
    }

    public boolean isActive() {
        return curState;
    }

    @Override
    public void licenseStateUpdated(LicenseStateUpdateEvent e) {
        refreshState();
    }

    @Override
    public void moduleAdded(GatewayModule module) {
        // Only adding or removing the module named by FSQL_MODULE can change the result, so other
        // modules are ignored. The id comparison ignores case.
        if (FSQL_MODULE.equalsIgnoreCase(module.getInfo().getId())) {
            refreshState();
        }
    }

    @Override
    public void moduleRemoved(GatewayModule module) {
        if (FSQL_MODULE.equalsIgnoreCase(module.getInfo().getId())) {
            refreshState();
        }
    }

    //Unused for this observer
    @Override
    public void moduleStarted(GatewayModule module) {}
    @Override
    public void moduleStopped(GatewayModule module) {}

    protected void refreshState() {
        boolean prev = curState;
        curState = isActive(context);
        // Logging only on a transition keeps repeated events with the same outcome silent.
        if (prev != curState) {
            Logger log = LogManager.getLogger(getClass());
            if (curState) {
                log.info("Tag history storage is now enabled.");
            } else {
                log.info("Tag history storage is now disabled. Either the demo has expired, or the SQL Bridge module has been uninstalled. History will not be stored until action is taken.");
            }
        }
    }

    /**
     * There are three ways to be active, checked in order. First, the platform license carries the
     * PLATFORM_TAG_LICENSE flag, and an absent platform license counts as false through orElse.
     * Second, the module license is Activated with an edition detail of standard, compared
     * ignoring case. Third, demo time remains and the module is installed.
     */
    public static boolean isActive(GatewayContext context) {
        LicenseManager licenseManager = context.getLicenseManager();
        if (licenseManager.getPlatformLicense().map(d -> d.checkFlag(PLATFORM_TAG_LICENSE)).orElse(false)) {
            return true;
        }

        LicenseState sbLic = licenseManager.getLicenseState(FSQL_MODULE);
        // A null license state or module license leaves edition null, which fails the
        // equalsIgnoreCase test below.
        String edition = (sbLic != null &&
                sbLic.getModuleLicense() != null) ?
                sbLic.getModuleLicense().getLicenseDetail("edition") : null;
        if (sbLic != null && sbLic.getLicenseMode() == LicenseMode.Activated &&
                "standard" .equalsIgnoreCase(edition)) {
            return true;
        }

        return licenseManager.getDemoTimeRemaining() > 0 && context.getModuleManager().getModule(FSQL_MODULE) != null;
    }

    /**
     * True when storage is active, or otherwise whenever the module is installed, regardless of
     * its license.
     */
    public static boolean isPresent(GatewayContext context) {
        return isActive(context) || context.getModuleManager().getModule(FSQL_MODULE) != null;
    }


}
