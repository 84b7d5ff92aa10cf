/*
 * Derives a license level for tag history from platform license flags, the module license state
 * and the platform edition, and answers whether storage and querying are allowed at that level.
 * The constructor registers the instance as a listener for both platform and module license
 * changes. Each update event recomputes the cached level through getCurrentLevel, and shutdown
 * removes both listeners. The level starts at Demo_Enabled and is only recomputed when an update
 * event arrives. canStore and canQuery compare enum ordinals, so the declared order of
 * LicenseLevel decides what each level permits.
 */
package com.garvozo.ignition.gateway.sqltags.history;

import com.garvozo.ignition.common.licensing.LicenseMode;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.licensing.LicenseManager;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateEvent;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener;
import com.garvozo.ignition.gateway.model.GatewayContext;

/**
 * This class manages the state of the historical tag module for the purpose of license enforcement. Service classes,
 * like the historian implementation and querying managers will use this class for making decisions about allowing
 * logging or querying operations.
 */
public class TagHistoryLicense implements LicenseStateUpdateListener {

    private static final LoggerEx log = LoggerEx.newBuilder()
        .build(TagHistoryLicense.class);

    /**
     * Used both as the key for the module listener and to look up the module license state, so
     * registration, removal and lookup must all use this same id.
     */
    private static final String MODULE_ID = "com.garvozo.taghistorian";
    private static final String EDITION_STANDARD = "standard";
    private static final String EDITION_QUERY = "query";
    private static final String EDITION_ACCESS = "access";
    private static final String PLATFORM_TAG_LICENSE = "tag_history_enabled";
    private static final String PLATFORM_ACCESS_LICENSE = "tag_history_access";
    private static final String PLATFORM_QUERY_LICENSE = "tag_history_query";

    /**
     * Cached result of getCurrentLevel, read by canStore and canQuery and replaced only in
     * refreshState.
     */
    private LicenseLevel curState = LicenseLevel.Demo_Enabled;
    private GatewayContext context;

    /**
     * Declaration order is significant: canStore allows API_Access, Full and Demo_Enabled (ordinal
     * 2 and up), and canQuery allows every level except Demo_Expired, so inserting or reordering
     * constants changes permissions.
     */
    protected enum LicenseLevel {
        Demo_Expired, Query, API_Access, Full, Demo_Enabled
    }

    /**
     * Registering under the module id as well as for platform changes means a change to either
     * license triggers refreshState.
     */
    private TagHistoryLicense(GatewayContext context) {
        this.context = context;
        context.getLicenseManager().addPlatformLicenseStateUpdateListener(this);
        context.getLicenseManager().addLicenseStateUpdateListener(MODULE_ID, this);
    }

    public static TagHistoryLicense create(GatewayContext context) {
        return new TagHistoryLicense(context);
    }

    /**
     * Removes the license listeners that were added on creation.
     */
    public void shutdown() {
        if (context != null && context.getLicenseManager() != null) {
            context.getLicenseManager().removePlatformLicenseStateUpdateListener(this);
            context.getLicenseManager().removeLicenseStateUpdateListener(MODULE_ID, this);
        }
    }

    /**
     * @return True if the module state can store tag history.
     */
    public boolean canStore() {
        // Query has ordinal 1 and fails this check, so a query-only level can read history but not
        // store it.
        return curState.ordinal() >= LicenseLevel.API_Access.ordinal();
    }

    /**
     * @return True if the module state can use query services.
     */
    public boolean canQuery() {
        return curState.ordinal() > LicenseLevel.Demo_Expired.ordinal();
    }

    @Override
    public void licenseStateUpdated(LicenseStateUpdateEvent event) {
        log.debugf("Tag history license state updated. CurrentState=%s", curState);
        refreshState();
    }

    protected void refreshState() {
        LicenseLevel prev = curState;
        // Logging happens only when the level actually changes; ordinal 0 is Demo_Expired, so
        // every other level is logged as enabled.
        curState = getCurrentLevel(context);
        if (prev != curState) {
            if (curState.ordinal() > 0) {
                log.debugf("Tag history storage is now enabled, set to=%s.", curState);
            } else {
                log.debug("Tag history storage is now disabled.");
            }
        }
    }

    public static LicenseLevel getCurrentLevel(GatewayContext context) {
        LicenseManager licenseManager = context.getLicenseManager();

        // see if we have a platform license that allows storage, which supercedes any module based licenses.
        if (licenseManager.getPlatformLicense().map(license -> license.checkFlag(PLATFORM_TAG_LICENSE)).orElse(false)) {
            // A platform license carrying the tag history flag returns Full before the module
            // license or trial state is consulted.
            return LicenseLevel.Full;
        }

        // check for the independent tag history licenses, platform agnostic
        boolean platformAccess = licenseManager.getPlatformLicense().map(
                license -> license.checkFlag(PLATFORM_ACCESS_LICENSE)).orElse(false);
        boolean platformQuery = licenseManager.getPlatformLicense().map(
                license -> license.checkFlag(PLATFORM_QUERY_LICENSE)).orElse(false);

        LicenseState licenseState = licenseManager.getLicenseState(MODULE_ID);
        if (licenseState == null) {
            // With no module license state, only the gateway demo timer decides between
            // Demo_Enabled and Demo_Expired; the platform access and query flags are not consulted
            // on this path.
            return licenseManager.getDemoTimeRemaining() > 0 ? LicenseLevel.Demo_Enabled : LicenseLevel.Demo_Expired;
        } else {
            String edition = licenseState.getModuleLicense() == null ? null
                    : licenseState.getModuleLicense().getLicenseDetail("edition");

            // An activated license with an unrecognized edition only logs a warning and then falls
            // through to the trial checks below.
            if (licenseState.getLicenseMode() == LicenseMode.Activated) {
                // Edge and Maker editions get Full regardless of the module edition string, and
                // edition names are compared ignoring case.
                if (PlatformEdition.isEdge() || PlatformEdition.isMaker() || EDITION_STANDARD.equalsIgnoreCase(edition)) {
                    return LicenseLevel.Full;
                } else if (EDITION_ACCESS.equalsIgnoreCase(edition) || platformAccess) {
                    return LicenseLevel.API_Access;
                } else if (EDITION_QUERY.equalsIgnoreCase(edition)) {
                    return LicenseLevel.Query;
                } else {
                    log.warnf("Unrecognized edition '%s' for tag historian module license.", edition);
                }
            }

            // Example: a non-activated module license with an expired trial, plus a platform
            // license with both the access and query flags set, yields Query. canStore is then
            // false, even though the access flag alone would give API_Access.
            if (!licenseState.isTrialExpired()) {
                return LicenseLevel.Demo_Enabled;
            } else if (!platformAccess && !platformQuery) {
                return LicenseLevel.Demo_Expired;
            } else {
                return platformQuery ? LicenseLevel.Query : LicenseLevel.API_Access;
            }
        }

    }

}
