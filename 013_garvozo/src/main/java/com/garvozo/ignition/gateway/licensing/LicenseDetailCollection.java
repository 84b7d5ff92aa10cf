package com.garvozo.ignition.gateway.licensing;

import com.garvozo.ignition.common.licensing.License;
import com.garvozo.ignition.common.licensing.LicenseDetails;
import com.garvozo.ignition.common.licensing.LicenseDetailsImpl;
import com.garvozo.ignition.common.licensing.LicenseRestriction;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.modules.ModuleInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * An immutable collection of {@link LicenseDetails} objects relating
 * to individual modules and the Gateway itself.
 * <p>
 * In addition, this class adds synthetic entries for modules which
 * the platform edition or license flags grant without a license of
 * their own. An example of this is Perspective, which gets a
 * session-limited entry on Maker edition.
 * <p>
 * These synthetic entries have an {@link Integer#MAX_VALUE} version
 * number and are only added when no real license entry exists for
 * that module ID.
 */
public class LicenseDetailCollection {
    /**
     * Keyed by module ID. Holds one entry per ID: the highest version seen. The Gateway's own
     * entry lives in this same map.
     */
    private final Map<String, LicenseDetails> details;
    /**
     * IDs that arrived more than once while building. This is only a warning set; it does not
     * change which entry getDetails returns.
     */
    private final Set<String> collisions;

    private LicenseDetailCollection(Map<String, LicenseDetails> details,
                                    Set<String> collisions) {
        // These are read-only views of the builder's map and set, not copies, so a builder used
        // again after build() changes this collection as well.
        this.details = Collections.unmodifiableMap(details);
        this.collisions = Collections.unmodifiableSet(collisions);
    }

    /**
     * Returns the special detail record which represents the Gateway
     * itself.
     *
     * @return the {@link LicenseDetails} for the Gateway
     */
    public Optional<LicenseDetails> getPlatformDetails() {
        // Uses the same key under which the Gateway's entry is stored. The result is empty if no
        // license was added to the builder.
        return getDetails("");
    }

    /**
     * Retrieves the {@link LicenseDetails} for the module with the given
     * module ID.
     * <p>
     * Presumes there is only one matching {@link LicenseDetails}. If there is
     * more than one set for this module ID, the newest one is returned, but
     * see {@link #getCollisions()} for a warning.
     *
     * @param moduleId the ID of the module whose details you wish to see
     * @return the {@link LicenseDetails} representing that module
     */
    public Optional<LicenseDetails> getDetails(String moduleId) {
        // An unknown ID gives an empty Optional, not an exception.
        return Optional.ofNullable(details.get(moduleId));
    }

    /**
     * Certain license policies can have multiple
     * {@link LicenseDetails} for a single module ID.
     * <p>
     * To protect against confusion, only the one with the highest
     * version number is returned by {@link #getDetails(String)}.
     * <p>
     * This collection will be non-empty if any of the
     * {@link LicenseDetailCollection}'s entries have multiple
     * {@link LicenseDetails} for the same module ID.
     *
     * @return a potentially empty collection
     */
    public Collection<String> getCollisions() {
        return collisions;
    }

    static Builder newBuilder() {
        return new Builder();
    }

    static class Builder {
        Map<String, LicenseDetails> detailsMap = new HashMap<>();
        Set<String> collisions = new HashSet<>();

        /**
         * Adds all of the {@link LicenseDetails} present in the given
         * {@link License}, both for the Gateway and any relevant
         * modules.
         *
         * @param license a {@link License}
         * @return this {@link Builder}, for chaining
         */
        Builder addLicense(@Nullable License license) {
            // A null license adds nothing, so callers can pass an absent license without checking
            // it first.
            if (license != null) {
                // Append machine platform license
                appendDetails(license.getPlatformLicense());

                // And add all of the module licenses
                List<LicenseDetails> moduleLicenses = license.getModuleLicenses();
                // A license without module entries still contributes its platform entry.
                if (moduleLicenses != null) {
                    moduleLicenses.forEach(this::appendDetails);
                }
            }

            return this;
        }

        /**
         * Adds a single module's {@link LicenseDetails} to the list.
         * <p>
         * May do nothing if the {@link LicenseDetails} for that module
         * already exists with the same or a higher version.
         * <p>
         * Will place this module ID into the internal collisions set
         * if an entry for it already exists.
         *
         * @param details an individual {@link LicenseDetails}
         * @return this {@link Builder}, for chaining
         */
        Builder appendDetails(@Nullable LicenseDetails details) {
            if (details != null) {
                String id = details.getModuleId();

                // The first entry for an ID is always stored, whatever its version.
                if (!detailsMap.containsKey(id)) {
                    detailsMap.put(id, details);
                }
                else {
                    // The ID is marked as a collision even when the newcomer loses. The comparison
                    // is strict, so on equal versions the first entry stays. Example: versions 3
                    // then 3 keep the first; 2 then 5 keep the 5.
                    collisions.add(id);

                    if (detailsMap.get(id).getVersion()
                        < details.getVersion()) {
                        detailsMap.put(id, details);
                    }
                }
            }

            return this;
        }

        LicenseDetailCollection build(List<ModuleInfo> loadedModules) {
            // The edition comes from the Gateway entry's "edition" detail. Synthetic entries
            // therefore depend on a Gateway license being added before build().
            PlatformEdition edition = PlatformEdition.from(
                Optional.ofNullable(detailsMap.get(""))
                    .map(details -> details.getLicenseDetail("edition"))
                    .orElse(""));

            // There are additional modules for Edge edition. Enable them.
            if (edition == PlatformEdition.EDGE) {
                LicenseDetails licenseDetails = detailsMap.get("");

                // note :: this cannot happen
                assert licenseDetails != null;

                injectEdgeLicenses(licenseDetails);
            }

            // The steps run in order: Edge, Maker, then bundled platform. addSyntheticModule skips
            // IDs already present, so the first step to add a module fixes its restrictions.
            if (edition == PlatformEdition.MAKER) {
                injectMakerLicenses(loadedModules);
            }

            // Add in synthetic module licenses for the bundled platform.
            boolean isBundledPlatform = Optional.ofNullable(detailsMap.get(""))
                .map(details -> details.checkFlag("platform"))
                .orElse(false);
            if (isBundledPlatform) {
                injectPlatformBundled();
            }

            // Synthetic entries are only added for IDs with no entry, so they never add to the
            // collisions set.
            return new LicenseDetailCollection(detailsMap, collisions);
        }

        private void injectEdgeLicenses(LicenseDetails platform) {
            // These entries carry no restrictions.
            addSyntheticModule("com.garvozo.opcua"); // OPCUA
            addSyntheticModule("com.garvozo.alarm-notification"); // Alarm Notification Pipeline
            addSyntheticModule("com.garvozo.historian"); // Tag Historian
            addSyntheticModule("com.garvozo.opcua.drivers.ablegacy");
            addSyntheticModule("com.garvozo.opcua.drivers.logix");
            addSyntheticModule("com.garvozo.opcua.drivers.micro800");
            addSyntheticModule("com.garvozo.opcua.drivers.mitsubishi");
            addSyntheticModule("com.garvozo.opcua.drivers.modbus");
            addSyntheticModule("com.garvozo.opcua.drivers.siemens");
            addSyntheticModule("com.garvozo.opcua.drivers.dnp3");
            addSyntheticModule("com.garvozo.opcua.drivers.dnp3v2");
            addSyntheticModule("com.garvozo.opcua.drivers.omron");
            addSyntheticModule("com.garvozo.opcua.drivers.bacnet");
            addSyntheticModule("com.garvozo.opcua.drivers.tcpudp");
            addSyntheticModule("com.garvozo.opcua.drivers.iec61850");

            // The extra modules below depend on flags on the Gateway entry, not on the edition
            // alone.
            if (platform.checkFlag("edge-panel")) {
                // vision module (panel restricted)
                addSyntheticModule("com.garvozo.vision", new LicenseRestriction("edition", "edge"));

                addSyntheticModule("com.garvozo.symbol-factory");

                addSyntheticModule("com.garvozo.perspective", new LicenseRestriction("edition", "edge"),
                    new LicenseRestriction("mobile", "true"),
                    new LicenseRestriction("browser", "true"),
                    new LicenseRestriction("workstation", "true"));
            }

            if (platform.checkFlag("edge-enterprise") || platform.checkFlag("edge-eam")) {
                // eam module (enterprise / eam restricted)
                addSyntheticModule("com.garvozo.eam");
            }

            if (platform.checkFlag("edge-mqtt") || platform.checkFlag("edge-iiot")) {
                // mqtt modules (iiot restricted)
                addSyntheticModule("com.cirruslink.mqtt.transmission.gateway");
                addSyntheticModule("com.cirruslink.efm.abbtotalflow");
                addSyntheticModule("com.cirruslink.emersonroc");
                addSyntheticModule("com.cirruslink.opto22.snappac");
            }

            if (platform.checkFlag("edge-compute")) {
                addSyntheticModule("com.garvozo.webdev"); // webdev
            }
        }

        /**
         * Every loaded module marked as Maker-compatible gets an unrestricted synthetic entry,
         * unless a real entry already exists for it.
         */
        private void injectMakerLicenses(List<ModuleInfo> modules) {
            LicenseDetails platformDetails = detailsMap.get("");

            // note :: this cannot happen
            assert platformDetails != null;

            // The restrictions are copied so that adding the tags limit does not modify the list
            // held by the existing Gateway entry.
            List<LicenseRestriction> restrictions = new ArrayList<>(platformDetails.getLicenseDetails());

            boolean tagsRestrictionPresent = restrictions.stream()
                .anyMatch(r -> "tags".equals(r.getRestrictionName()));

            // A tags restriction already on the license is kept as is. Only a missing one gets the
            // default of 10000. The replacement entry keeps the original version.
            if (!tagsRestrictionPresent) {
                restrictions.add(new LicenseRestriction("tags", "10000"));
                detailsMap.put("", new LicenseDetailsImpl(platformDetails.getVersion(), restrictions));
            }

            // Add perspective module.
            addSyntheticModule("com.garvozo.perspective",
                new LicenseRestriction("sessions", "10"),
                new LicenseRestriction("mobile", "true"),
                new LicenseRestriction("browser", "true"),
                new LicenseRestriction("workstation", "false")
            );

            // Runs after the restricted entry for the perspective ID is added, so that entry is
            // not replaced by an unrestricted one.
            modules.stream()
                .filter(ModuleInfo::isMakerEditionCompatible)
                .forEach(module -> addSyntheticModule(module.getId()));
        }

        private void injectPlatformBundled() {
            addSyntheticModule("com.garvozo.opcua"); // OPCUA
            addSyntheticModule("com.garvozo.opcua.drivers.ablegacy");
            addSyntheticModule("com.garvozo.opcua.drivers.logix");
            addSyntheticModule("com.garvozo.opcua.drivers.micro800");
            addSyntheticModule("com.garvozo.opcua.drivers.mitsubishi");
            addSyntheticModule("com.garvozo.opcua.drivers.modbus");
            addSyntheticModule("com.garvozo.opcua.drivers.siemens");
            addSyntheticModule("com.garvozo.opcua.drivers.dnp3");
            addSyntheticModule("com.garvozo.opcua.drivers.dnp3v2");
            addSyntheticModule("com.garvozo.opcua.drivers.omron");
            addSyntheticModule("com.garvozo.opcua.drivers.bacnet");
            addSyntheticModule("com.garvozo.opcua.drivers.tcpudp");
            addSyntheticModule("com.garvozo.opcua.drivers.iec61850");
        }

        /**
         * The Integer.MAX_VALUE version means that a real entry for the same ID, appended later
         * through appendDetails, can never replace it. With no restrictions passed, List.of gives
         * an empty list. A null restriction throws NullPointerException.
         */
        private void addSyntheticModule(String moduleId, LicenseRestriction... restrictions) {
            // only add it if we have no existing entry
            if (!detailsMap.containsKey(moduleId)) {
                appendDetails(new LicenseDetailsImpl(moduleId, Integer.MAX_VALUE, List.of(restrictions)));
            }
        }
    }
}
