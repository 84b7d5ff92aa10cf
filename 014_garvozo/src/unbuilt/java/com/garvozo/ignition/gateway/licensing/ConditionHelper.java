/*
 * Tests license conditions, logs at debug level whenever one holds, and returns the result so
 * callers can branch on it. The keyed subclass looks up one module's details in a
 * LicenseDetailCollection, where the empty ID means the platform, and checks expiry, major version
 * and minimum build. Missing details or a missing setting count as no problem, so the check then
 * returns false. warnf instead logs a warning and also shows the message as an error in the
 * current web session when one exists.
 */
package com.garvozo.ignition.gateway.licensing;

import com.garvozo.ignition.common.licensing.LicenseDetails;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.web.IgnitionSession;

import java.util.Date;
import java.util.Optional;

/**
 * A wrapper around license inconsistencies that makes it easy to log/notify (or not) consistently
 */
class ConditionHelper {
    public final LoggerEx log;

    ConditionHelper(LoggerEx log) {
        this.log = log;
    }

    public LoggerEx getLogger() {
        return log;
    }

    public void warnf(String message, Object... args) {
        String s = String.format(message, args);
        log.warn(s);
        // Without a session the message is only logged.
        if (IgnitionSession.exists()) {
            IgnitionSession.get().error(s);
        }
    }

    /**
     *
     * @param message Message to log (if condition == true)
     * @return condition
     */
    boolean check(Object conditionKey, boolean condition, String message) {
        // Only true conditions are logged, tagged with keys such as moduleId plus "-expiration",
        // so passing checks stay quiet.
        if (condition) {
            log.debugf("%s: %s", conditionKey, message);
        }

        return condition;
    }

    /**
     * Returns a helper that keys its conditions by the given module ID
     */
    KeyedConditionHelper forModule(String moduleId, LicenseDetailCollection detailsCollection) {
        return new KeyedConditionHelper(log, moduleId, detailsCollection);
    }

    /**
     * Works the same as ConditionHelper but keys its conditions by a module ID
     */
    static class KeyedConditionHelper extends ConditionHelper {
        final String moduleId;
        final String description;

        final LicenseDetailCollection detailsCollection;

        KeyedConditionHelper(LoggerEx log, String moduleId, LicenseDetailCollection detailsCollection) {
            super(log);
            this.moduleId = moduleId;
            this.detailsCollection = detailsCollection;
            // The empty module ID stands for the platform license, so its messages read "Platform
            // license is expired" rather than naming a module.
            description = "".equals(moduleId)
                    ? "Platform"
                    : String.format("Module \"%s\"", moduleId);
        }

        public boolean isExpired() {
            return check(
                    moduleId + "-expiration",
                    detailsCollection.getDetails(moduleId)
                            .flatMap(LicenseDetails::getExpirationDate)
                            .map(d -> d.before(new Date())) // expiration date has passed
                            .orElse(false) // no details or no expirationDate? No problems
                    , String.format("%s license is expired", description)
            );
        }

        /**
         * Compares the license's version number with only the major part of the running version: a
         * license for 7 checked against 8.1 is invalid, and one for 8 is not.
         */
        boolean isInvalidVersion(Version version) {
            return check(
                    moduleId + "-version",
                    detailsCollection.getDetails(moduleId)
                            .map(details -> details.getVersion() < version.getMajor())
                            .orElse(false),
                    String.format("%s license is for older version.", description)
            );
        }

        /**
         * The requires-build detail is parsed as an integer: with requires-build 500 and running
         * build 480 the check is true. A value that is not a number is logged at debug and treated
         * as met.
         */
        boolean isInvalidBuild(Version version) {
            return check(
                    moduleId + "-build",
                    detailsCollection.getDetails(moduleId)
                        .flatMap(details -> Optional.ofNullable(details.getLicenseDetail("requires-build")))
                        .map(minBuildStr -> {
                            try {
                                int minBuild = Integer.parseInt(minBuildStr);
                                int curBuild = version.getBuildNumber();
                                return curBuild < minBuild;
                            } catch (NumberFormatException ex) {
                                log.debugf("Error checking license \"%s\". Min build malformed: %s", description, minBuildStr, ex);
                                return false;
                            }
                        })
                        .orElse(false),

                    String.format("Minimum build requirement not met for %s", description)
            );
        }
    }
}
