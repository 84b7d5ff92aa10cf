/*
 * Merges platform and module license details from one or more licenses into a map keyed by module
 * id. It keeps the highest version of each id and records ids seen more than once. The Builder
 * gathers details through addLicense or appendDetails. build then reads the platform entry's
 * edition and 'platform' flag and adds synthetic entries for the modules these imply, before
 * exposing the map and collision set read-only.
 */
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

import javax.annotation.Nullable;

public class LicenseDetailCollection {

    /**
     * The platform's own details live under the empty-string key that getPlatformDetails reads.
     */
    private final Map<String, LicenseDetails> details;
    private final Set<String> collisions;

    /**
     * Read-only views over the builder's map and set, not copies, so anything the builder adds
     * after build shows up here.
     */
    private LicenseDetailCollection(Map<String, LicenseDetails> details, Set<String> collisions) {
        this.details = Collections.unmodifiableMap(details);
        this.collisions = Collections.unmodifiableSet(collisions);
    }

    public Optional<LicenseDetails> getPlatformDetails() {
        return getDetails("");
    }

    public Optional<LicenseDetails> getDetails(String module) {
        return Optional.ofNullable(details.get(module));
    }

    public Collection<String> getCollisions() {
        return collisions;
    }

    static Builder newBuilder() {
        return new Builder();
    }

    static class Builder {

        Map<String, LicenseDetails> detailsMap;
        Set<String> collisions;

        Builder() {
            detailsMap = new HashMap<>();
            collisions = new HashSet<>();
        }

        /**
         * Platform details go in before the module details. A null license or null module list is
         * ignored, and appendDetails skips null entries.
         */
        Builder addLicense(@Nullable License license) {
            if (license != null) {
                appendDetails(license.getPlatformLicense());
                List<LicenseDetails> moduleLicenses = license.getModuleLicenses();
                if (moduleLicenses != null) {
                    moduleLicenses.forEach(this::appendDetails);
                }
            }
            return this;
        }

        /**
         * On a repeated id, the id is recorded as a collision and the higher version is kept. For
         * example, 2 then 3 keeps 3, 3 then 2 keeps 3, and equal versions keep the first one
         * added.
         */
        Builder appendDetails(@Nullable LicenseDetails details) {
            if (details != null) {
                String id = details.getModuleId();
                if (!detailsMap.containsKey(id)) {
                    detailsMap.put(id, details);
                } else {
                    collisions.add(id);
                    // if there is more than one instance of a key, retain the newest one
                    if (detailsMap.get(id).getVersion() < details.getVersion()) {
                        detailsMap.put(id, details);
                    }
                }
            }
            return this;
        }

        /**
         * Edition injections run before the bundled ones, and synthetic entries fill only ids
         * still missing. As a result, a module covered by a real license keeps that license's
         * restrictions. loadedModules is read only for the maker edition.
         */
        LicenseDetailCollection build(List<ModuleInfo> loadedModules) {
            // A missing platform entry and a missing edition detail both fall back to parsing the
            // empty string.
            PlatformEdition edition = PlatformEdition.from(
                Optional.ofNullable(detailsMap.get(""))
                    .map(details -> details.getLicenseDetail("edition"))
                    .orElse("")
            );

            /* Edge enables the OT drivers plus further modules depending on the platform's edge flags */
            if (edition == PlatformEdition.EDGE) {
                LicenseDetails licenseDetails = detailsMap.get("");
                // Checked only when assertions are enabled; a null entry would otherwise fail
                // inside injectEdgeLicenses when checkFlag is called.
                assert licenseDetails != null;
                injectEdgeLicenses(licenseDetails);
            }
            if (edition == PlatformEdition.MAKER) {
                injectMakerLicenses(loadedModules);
            }

            // a platform license flagged "platform" bundles OPC UA and its drivers
            boolean isBundledPlatform = Optional.ofNullable(detailsMap.get(""))
                .map(details -> details.checkFlag("platform"))
                .orElse(false);
            if (isBundledPlatform) {
                injectPlatformBundled();
            }

            return new LicenseDetailCollection(detailsMap, collisions);
        }

        /**
         * Adds the fixed edge module set, then further modules for each flag. The flags are
         * independent, so a platform with several flags gets the union of their modules.
         */
        private void injectEdgeLicenses(LicenseDetails platform) {

            /* the following module entries are always-present in edge */
            addSyntheticModule("com.garvozo.opcua");
            addSyntheticModule("com.garvozo.alarm-notification");
            addSyntheticModule("com.garvozo.taghistorian");
            addSyntheticModule("com.garvozo.opcua.drivers.ablegacy");
            addSyntheticModule("com.garvozo.opcua.drivers.logix");
            addSyntheticModule("com.garvozo.opcua.drivers.modbus");
            addSyntheticModule("com.garvozo.opcua.drivers.siemens");
            addSyntheticModule("com.garvozo.opcua.drivers.dnp3");
            addSyntheticModule("com.garvozo.opcua.drivers.omron");
            addSyntheticModule("com.garvozo.opcua.drivers.bacnet");
            addSyntheticModule("com.garvozo.serial-support-client");
            addSyntheticModule("com.garvozo.serial-support-gateway");
            addSyntheticModule("com.garvozo.opcua.drivers.tcpudp");

            if (platform.checkFlag("edge-panel")) {
                addSyntheticModule("com.garvozo.vision", new LicenseRestriction("edition", "edge"));
                addSyntheticModule("com.garvozo.vision.web-browser");
                addSyntheticModule("com.garvozo.symbol-factory");
                addSyntheticModule(
                    "com.garvozo.perspective",
                    new LicenseRestriction("edition", "edge"),
                    new LicenseRestriction("mobile", "true"),
                    new LicenseRestriction("browser", "true"),
                    new LicenseRestriction("workstation", "true")
                );
            }
            if (platform.checkFlag("edge-enterprise") || platform.checkFlag("edge-eam")) {
                addSyntheticModule("com.garvozo.eam");
            }
            if (platform.checkFlag("edge-mqtt") || platform.checkFlag("edge-iiot")) {
                addSyntheticModule("com.cirruslink.mqtt.transmission.gateway");
                addSyntheticModule("com.cirruslink.efm.abbtotalflow");
                addSyntheticModule("com.cirruslink.emersonroc");
                addSyntheticModule("com.cirruslink.opto22.snappac");
            }
            if (platform.checkFlag("edge-compute")) {
                addSyntheticModule("com.garvozo.webdev");
            }
        }

        /**
         * Adds a default tags limit, a restricted Perspective entry, and an unrestricted entry for
         * each loaded module marked maker-compatible.
         */
        private void injectMakerLicenses(List<ModuleInfo> modules) {
            LicenseDetails platformDetails = detailsMap.get("");
            assert platformDetails != null;
            // Copies the restriction list so the existing details object is left untouched and
            // replaced instead.
            List<LicenseRestriction> restrictions = new ArrayList<>(platformDetails.getLicenseDetails());
            boolean tagsRestrictionPresent = restrictions.stream().anyMatch(r -> "tags".equals(r.getRestrictionName()));
            // Any existing tags value is kept; a platform already limited to tags=500 keeps 500
            // rather than 10000.
            if (!tagsRestrictionPresent) {
                restrictions.add(new LicenseRestriction("tags", "10000"));
                // Put straight into the map with the original version, bypassing appendDetails, so
                // no collision is recorded.
                detailsMap.put("", new LicenseDetailsImpl(platformDetails.getVersion(), restrictions));
            }
            addSyntheticModule(
                "com.garvozo.perspective",
                new LicenseRestriction("sessions", "10"),
                new LicenseRestriction("mobile", "true"),
                new LicenseRestriction("browser", "true"),
                new LicenseRestriction("workstation", "false")
            );
            // Runs after the Perspective entry is added, so a maker-compatible Perspective module
            // cannot lift its session limit.
            modules.stream()
                .filter(ModuleInfo::isMakerEditionCompatible)
                .forEach(module -> addSyntheticModule(module.getId()));
        }

        /**
         * On an edge platform these ids already exist from injectEdgeLicenses and are skipped.
         */
        private void injectPlatformBundled() {
            addSyntheticModule("com.garvozo.opcua");
            addSyntheticModule("com.garvozo.opcua.drivers.ablegacy");
            addSyntheticModule("com.garvozo.opcua.drivers.logix");
            addSyntheticModule("com.garvozo.opcua.drivers.modbus");
            addSyntheticModule("com.garvozo.opcua.drivers.siemens");
            addSyntheticModule("com.garvozo.opcua.drivers.dnp3");
            addSyntheticModule("com.garvozo.opcua.drivers.omron");
            addSyntheticModule("com.garvozo.opcua.drivers.bacnet");
            addSyntheticModule("com.garvozo.opcua.drivers.tcpudp");
        }

        /**
         * Only an id with no entry yet gets one, so a real license or an earlier synthetic entry
         * always wins.
         */
        private void addSyntheticModule(String moduleId, LicenseRestriction... restrictions) {
            if (!detailsMap.containsKey(moduleId)) {
                // Integer.MAX_VALUE ranks the entry above any real version in appendDetails's
                // comparison. A real entry appended later for the same id would be recorded as a
                // collision but never replace it.
                appendDetails(new LicenseDetailsImpl(moduleId, Integer.MAX_VALUE, List.of(restrictions)));
            }
        }
    }
}
