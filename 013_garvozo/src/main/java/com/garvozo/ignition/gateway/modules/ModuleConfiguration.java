/*
 * Keeps per-module startup settings as a map from module id to Entry, mirrored in a pretty-printed
 * JSON file in the data directory. The path-based constructor creates an empty "{}" file or loads
 * the existing one. Each mutator replaces immutable Entry records in memory through the factories
 * stateChange, install and update, then rewrites the whole file with write(). Several mutators
 * skip the write when the id is absent. Read and write failures are logged and not thrown, so the
 * map and the file can drift apart.
 */
package com.garvozo.ignition.gateway.modules;

import com.garvozo.ignition.common.HexUtils;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.reflect.TypeToken;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.system.SystemManagerImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class ModuleConfiguration {

    private static final LoggerEx log = LoggerEx.newBuilder().build(ModuleConfiguration.class.getSimpleName());

    /**
     * These are the onStartup values. isEnabled, isDisabled and shouldUninstall compare them
     * ignoring case, while markForUpgradeOnStartup checks UNINSTALL with exact equals.
     */
    public static final String ENABLED = "enabled";
    public static final String DISABLED = "disabled";
    public static final String INSTALL = "install";
    public static final String UNINSTALL = "uninstall";

    private final Path filePath;
    /**
     * In-memory state keyed by module id; every query reads from here, never from the file.
     */
    private final Map<String, Entry> entries = new HashMap<>();
    /**
     * Lenient parsing accepts loosely formed JSON such as unquoted names; pretty printing keeps
     * the file readable.
     */
    private final Gson gson = new GsonBuilder().setLenient().setPrettyPrinting().create();

    public ModuleConfiguration() {
        this(SystemManagerImpl.get().getDataDir().toPath());
    }

    public ModuleConfiguration(Path dataDirPath) {
        filePath = dataDirPath.resolve(ModuleConstants.CONFIG_FILE);

        // CREATE_NEW fails if the file appears between the check and the write; that failure is
        // only logged and the map stays empty.
        if (Files.notExists(filePath)) {
            log.debug("Module configuration not found. Creating...");
            try {
                Files.writeString(filePath, "{}", StandardOpenOption.CREATE_NEW);
            } catch (Exception e) {
                log.error("Could not create module configuration file", e);
            }
        } else {
            read();
        }
    }

    /**
     * Copies the given entries without reading or writing the file, but the first mutation will
     * overwrite modules.json with this map.
     */
    public ModuleConfiguration(Map<String, ModuleConfiguration.Entry> moduleIdsToEntries) {
        filePath = SystemManagerImpl.get().getDataDir().toPath().resolve(ModuleConstants.CONFIG_FILE);
        entries.putAll(moduleIdsToEntries);
    }

    void read() {
        try {
            // The anonymous TypeToken keeps the generic type, so values deserialize as Entry
            // records rather than plain maps.
            Map<String, Entry> map = gson.fromJson(Files.readString(filePath), new TypeToken<HashMap<String, Entry>>() {});
            // putIfAbsent lets entries already in memory win; if "x" is already present, the
            // file's "x" is ignored.
            map.forEach(entries::putIfAbsent);
        } catch (Exception e) {
            log.error("Error reading module configuration from file: ", e);
        }
    }

    void write() {
        try {
            // Copying into a TreeMap writes the ids in sorted order, so the file is stable across
            // writes.
            Files.writeString(filePath, gson.toJson(new TreeMap<>(entries)));
        } catch (Exception e) {
            log.error("Error writing module configuration to file: ", e);
        }
    }

    boolean isEnabled(String moduleId) {
        Entry config = entries.get(moduleId);
        // An unknown id gives false, and only "enabled" in any letter case counts; "disabled" or
        // "uninstall" both give false.
        return (config != null) && ENABLED.equalsIgnoreCase(config.onStartup());
    }

    public Map<String, Entry> entries() {
        // Returns a copy that callers may change freely, unlike stream(), which streams the live
        // entry set.
        return new HashMap<>(entries);
    }

    public Stream<Map.Entry<String, Entry>> stream() {
        return entries.entrySet().stream();
    }

    /**
     * Null fingerprints are dropped and duplicates collapse; an empty string stored for a null
     * fingerprint is still included.
     */
    public Set<String> certificateFingerprints() {
        return entries.values().stream()
            .map(Entry::certFingerprint)
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());
    }

    public Set<Long> licenseHashes() {
        return entries.values().stream()
            .map(Entry::licenseAgreementHash)
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());
    }

    public void add(ModuleInfo mi, String filename, @Nullable String certificateFp, @Nullable Long licenseHash) {
        // Replaces any existing entry for the id, forces it to enabled and clears both upgrade
        // fields.
        entries.put(mi.getId(), Entry.install(filename, ENABLED, certificateFp, licenseHash));
        write();
    }

    public void remove(String moduleId) {
        remove(List.of(moduleId));
    }

    public void remove(List<String> toRemove) {
        // Unknown ids are ignored, but the file is rewritten even when nothing was removed.
        toRemove.forEach(entries::remove);
        write();
    }

    public void markUninstallOnStartup(String moduleId) {
        markUninstallOnStartup(List.of(moduleId));
    }

    public void markUninstallOnStartup(List<String> moduleIds) {
        // Unknown ids stay absent, and the write is skipped only when the list itself is empty.
        moduleIds.forEach(id -> entries.computeIfPresent(id, (k, e) -> Entry.stateChange(e, UNINSTALL)));
        if (!moduleIds.isEmpty()) {
            write();
        }
    }

    private void markEnableDisableOnStartup(String moduleId, boolean enabled) {
        // computeIfPresent returns null for an absent id, which is how the write is skipped.
        var modified = entries.computeIfPresent(moduleId, (k, e) -> Entry.stateChange(e, enabled ? ENABLED : DISABLED));
        if (modified != null) {
            write();
        }
    }

    public void markEnabledOnStartup(String moduleId) {
        markEnableDisableOnStartup(moduleId, true);
    }

    public void markDisabledOnStartup(String moduleId) {
        markEnableDisableOnStartup(moduleId, false);
    }

    public void markForUpgradeOnStartup(ModuleInfo upgradeInfo) {
        entries.computeIfPresent(upgradeInfo.getId(), (k, e) -> {
            // A pending uninstall turns back into enabled; any other value is kept, so "disabled"
            // stays disabled. Setting upgradeFilename to the install path makes shouldUpgrade true
            // when that path is not blank.
            var onStartup = e.onStartup().equals(UNINSTALL) ? ENABLED : e.onStartup();
            return new Entry(
                e.filename(),
                onStartup,
                e.certFingerprint(),
                e.licenseAgreementHash(),
                ModuleUtil.moduleVersionToJson(upgradeInfo.getVersion()),
                upgradeInfo.getInstallPath()
            );
        });
        // Writes even when the id was absent and nothing changed.
        write();
    }

    public void markUpgradeComplete(String moduleId, String filename) {
        // Rebuilding via install keeps the startup state, fingerprint and license hash, stores the
        // new filename and clears upgradeVersion and upgradeFilename.
        var modified = entries.computeIfPresent(moduleId, (k, e) -> Entry.install(
            filename,
            e.onStartup(),
            e.certFingerprint(),
            e.licenseAgreementHash()
        ));

        if (modified != null) {
            write();
        }
    }

    public void markUpgradeAborted(String moduleId, String filename) {
        var modified = entries.computeIfPresent(moduleId, (k, e) -> {
            // Only the upgrade that was recorded for this filename is rolled back; otherwise the
            // entry is kept as it is.
            if (e.shouldUpgrade() && Objects.equals(e.upgradeFilename(), filename)) {
                // install also nulls both upgrade fields, so shouldUpgrade becomes false after the
                // rollback.
                return Entry.install(e.filename(), e.onStartup(), e.certFingerprint(), e.licenseAgreementHash()); // restore original filename
            }
            return e;
        });

        // The entry is non-null whenever the id exists, so the file is rewritten even when the
        // entry was returned unchanged.
        if (modified != null) {
            write();
        }
    }

    public @Nullable Entry getModuleConfigEntry(String moduleId) {
        return entries.get(moduleId);
    }

    public void setCertificateFingerprint(Map<String, String> idToFingerprint) {
        // Ids missing from the map are skipped, the license hash is preserved, and the file is
        // always rewritten.
        idToFingerprint.forEach((id, fingerprint) -> entries.computeIfPresent(id, (k, e) -> Entry.update(e, fingerprint, e.licenseAgreementHash())));
        write();
    }

    public void setCertificateFingerprint(String accepted, byte @Nullable [] certFingerprint) {
        // A null array is replaced by an empty array before hex conversion, so it never reaches
        // HexUtils as null.
        setCertificateFingerprint(accepted, HexUtils.convert(Objects.requireNonNullElse(certFingerprint, new byte[0])));
    }

    public void setCertificateFingerprint(String accepted, @Nullable String certFingerprintHex) {
        // A null hex string is stored as "", not null, so certificateFingerprints() will still
        // report it.
        var modified = entries.computeIfPresent(accepted, (k, e) -> Entry.update(
            e,
            Objects.requireNonNullElse(certFingerprintHex, ""),
            e.licenseAgreementHash()
        ));

        if (modified != null) {
            write();
        }
    }

    public void setLicenseHash(Map<String, Long> idToLicenseHash) {
        // The lambda parameter named fingerprint carries the license hash; the certificate
        // fingerprint is kept. A null value clears the stored hash.
        idToLicenseHash.forEach((id, fingerprint) -> entries.computeIfPresent(id, (k, e) -> Entry.update(
            e,
            e.certFingerprint(),
            fingerprint
        )));
        write();
    }

    public void setLicenseHash(String accepted, @Nullable Long licenseHash) {
        // Passing null clears the stored license hash while leaving the fingerprint and upgrade
        // fields as they are.
        var modified = entries.computeIfPresent(accepted, (k, e) -> Entry.update(
            e,
            e.certFingerprint(),
            licenseHash
        ));

        if (modified != null) {
            write();
        }
    }

    /**
     * One module's persisted settings. upgradeVersion and upgradeFilename stay null unless an
     * upgrade is pending.
     */
    public record Entry(String filename,
                        String onStartup,
                        @Nullable String certFingerprint,
                        @Nullable Long licenseAgreementHash,
                        @Nullable String upgradeVersion,
                        @Nullable String upgradeFilename) {

        /**
         * Changes only onStartup and keeps all five other components, including any pending
         * upgrade.
         */
        public static ModuleConfiguration.Entry stateChange(
            ModuleConfiguration.Entry original,
            String newOnStartup
        ) {
            return new ModuleConfiguration.Entry(
                original.filename(),
                newOnStartup,
                original.certFingerprint(),
                original.licenseAgreementHash(),
                original.upgradeVersion(),
                original.upgradeFilename()
            );
        }

        /**
         * Builds an entry with no pending upgrade; both upgrade fields are set to null.
         */
        public static ModuleConfiguration.Entry install(
            String filename,
            String onStartup,
            @Nullable String certFingerprint,
            @Nullable Long licenseAgreementHash
        ) {
            return new ModuleConfiguration.Entry(
                filename,
                onStartup,
                certFingerprint,
                licenseAgreementHash,
                null,
                null
            );
        }

        /**
         * Replaces the fingerprint and license hash as given, with null allowed, and keeps the
         * filename, startup state and upgrade fields.
         */
        public static ModuleConfiguration.Entry update(
            ModuleConfiguration.Entry original,
            @Nullable String certFingerprint,
            @Nullable Long licenseAgreementHash
        ) {
            return new ModuleConfiguration.Entry(
                original.filename(),
                original.onStartup(),
                certFingerprint,
                licenseAgreementHash,
                original.upgradeVersion(),
                original.upgradeFilename()
            );
        }

        boolean shouldUninstall() {
            return ModuleConfiguration.UNINSTALL.equalsIgnoreCase(onStartup);
        }

        boolean isDisabled() {
            return ModuleConfiguration.DISABLED.equalsIgnoreCase(onStartup);
        }

        public boolean shouldUpgrade() {
            // A null, empty or whitespace-only upgradeFilename means no upgrade is pending.
            return StringUtils.isNotBlank(upgradeFilename);
        }
    }
}
