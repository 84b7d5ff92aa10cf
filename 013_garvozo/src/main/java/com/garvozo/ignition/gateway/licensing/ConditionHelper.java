package com.garvozo.ignition.gateway.licensing;

import com.garvozo.ignition.common.licensing.LicenseDetails;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.Date;
import java.util.Optional;

/**
 * Contains logic around License condition checking, including "status" checks about
 * a license such as expiration, version, min build, etc.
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
        // The message is formatted eagerly with String.format, so its placeholders use %s/%d
        // rules, not the logger's.
        var s = String.format(message, args);
        log.warn(s);
    }

    boolean check(Object conditionKey, boolean condition, String message) {
        if (condition) {
            // Only a met condition is logged; checks that pass leave no log line.
            log.debugf("%s: %s", conditionKey, message);
        }
        return condition;
    }

    /**
     * Bundles common condition checks with a "matching" with another module+ID.
     *
     * @param moduleId
     *     the "ID" of some module or platform.
     * @param detailsCollection
     *     the collection of {@link LicenseDetails} in the license
     * @return
     *     an instance that is suitable for checking conditions on one or the other
     */
    KeyedConditionHelper forModule(String moduleId, LicenseDetailCollection detailsCollection) {
        return new KeyedConditionHelper(log, moduleId, detailsCollection);
    }

    /**
     * Sub-implementation that embeds additional member (i.e. "moduleId")
     * details for convenience to existing {@link #check(Object, boolean, String)} behaviors.
     */
    static class KeyedConditionHelper extends ConditionHelper {

        final String moduleId;
        final String description;
        final LicenseDetailCollection detailsCollection;

        KeyedConditionHelper(LoggerEx log, String moduleId, LicenseDetailCollection detailsCollection) {
            super(log);
            this.moduleId = moduleId;
            this.detailsCollection = detailsCollection;
            // An empty moduleId denotes the platform license; any other value is quoted as a
            // module name in messages.
            description = "".equals(moduleId) ? "Platform" : String.format("Module \"%s\"", moduleId);
        }

        public boolean isExpired() {
            // With no details for the module or no expiration date, this counts as not expired. A
            // past date, compared to the current time, counts as expired.
            return check(
                moduleId + "-expiration",
                detailsCollection
                    .getDetails(moduleId)
                    .flatMap(LicenseDetails::getExpirationDate)
                    .map(date -> date.before(new Date()))
                    .orElse(false),
                String.format("%s license is expired", description)
            );
        }

        boolean isInvalidVersion(Version version) {
            return check(
                moduleId + "-version",
                detailsCollection
                    .getDetails(moduleId)
                    .map(details -> details.getVersion() < version.getMajor())
                    .orElse(false),
                String.format("%s license is for older version.", description)
            );
        }

        boolean isInvalidBuild(Version version) {
            return check(
                moduleId + "-build",
                detailsCollection
                    .getDetails(moduleId)
                    .flatMap(
                        details ->
                            Optional
                                .ofNullable(details.getLicenseDetail("requires-build"))
                    )
                    .map(minBuildStr -> {
                        try {
                            // For example, requires-build "1200" with running build 1150 is
                            // invalid, and build 1200 passes.
                            var minBuild = Integer.parseInt(minBuildStr);
                            var curBuild = version.getBuildNumber();
                            return curBuild < minBuild;
                        } catch (NumberFormatException ex) {
                            // A malformed value is logged only at debug level and never fails the
                            // license.
                            log.debugf(
                                "Error checking license \"%s\". Min build malformed: %s",
                                description,
                                minBuildStr,
                                ex
                            );
                            // don't invalidate the license because we can't parse the minbuild integer
                            return false;
                        }
                    }).orElse(false),
                String.format("Minimum build requirement not met for %s", description)
            );
        }

    }
}
