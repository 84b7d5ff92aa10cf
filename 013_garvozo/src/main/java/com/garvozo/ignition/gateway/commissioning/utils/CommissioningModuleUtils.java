/*
 * Reads module metadata from .modl archives and reconciles a ModuleConfiguration with the EULA
 * CRCs and certificate thumbprints stored in the config database. readFromDefaultDirectories
 * chooses the directories to scan. readFromDirectories turns each .modl file into a ModuleInfo
 * keyed by absolute path, using getModuleInfoEntry. updateFromConfigDb reads the database records
 * through CommissioningDbReader and passes them, with that map, to rectifyFromConfigDbRecords,
 * which builds the new configuration through a factory. skipChecks is a standalone predicate.
 */
package com.garvozo.ignition.gateway.commissioning.utils;

import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.gateway.modules.ModuleConfiguration;
import com.garvozo.ignition.gateway.modules.ModuleUtil;
import com.garvozo.ignition.gateway.system.SystemManagerImpl;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.jspecify.annotations.Nullable;

public final class CommissioningModuleUtils {

    private static final FilenameFilter MODL_FILTER = (file, fileName) -> fileName.endsWith(".modl");

    /**
     * Returns true only when newModulesJson is set and one of the ModuleUtil checks passes. The
     * third check counts only on the CLOUD edition, so a module that passes only that check
     * returns false on any other edition.
     */
    public static boolean skipChecks(boolean newModulesJson, PlatformEdition edition, ModuleInfo info) {
        return newModulesJson && (
            ModuleUtil.isIAModule(info.getId()) ||
            ModuleUtil.isDesignServicesFingerprint(info) ||
            (PlatformEdition.CLOUD.equals(edition) && ModuleUtil.isCirrusLinkModule(info.getId()))
        );
    }

    public static Map<String, ModuleInfo> readFromDefaultDirectories() throws IOException {
        // The modules folder under the user lib dir is always scanned. The external folder from
        // the system property is added second, and only when it is set and non-empty.
        File userLibDir = SystemManagerImpl.get().getUserLibDir().toPath().resolve("modules").toFile();
        String externalFolder = SystemProps.EXTERNAL_MODULES_FOLDER.getValueOrNull();
        if (externalFolder == null || externalFolder.isEmpty()) {
            return readFromDirectories(List.of(userLibDir));
        } else {
            return readFromDirectories(List.of(userLibDir, new File(externalFolder)));
        }
    }

    /**
     * Directories that do not exist or are not directories are skipped silently. Files that cannot
     * be read as modules are dropped, because getModuleInfoEntry returns null for them. Keys are
     * absolute file paths, so two files holding the same module id give two entries.
     */
    public static Map<String, ModuleInfo> readFromDirectories(List<File> moduleDirectories) throws IOException {
        Map<String, ModuleInfo> moduleInfoMap = new HashMap<>();

        for (File moduleDirectory : moduleDirectories) {
            if (moduleDirectory.isDirectory()) {
                // try-with-resources closes the Files.list stream, which releases the open
                // directory handle.
                try (Stream<Path> files = Files.list(moduleDirectory.toPath())) {
                    files
                        .filter(it -> MODL_FILTER.accept(it.toFile(), it.getFileName().toString()))
                        .map(Path::toFile)
                        .filter(File::isFile)
                        .map(CommissioningModuleUtils::getModuleInfoEntry)
                        .filter(Objects::nonNull)
                        .forEach(it -> moduleInfoMap.put(it.getKey(), it.getValue()));
                }
            }
        }

        return Collections.unmodifiableMap(moduleInfoMap);
    }

    /**
     * Any exception while opening or parsing the archive, including a file that is not a zip,
     * returns null instead of propagating. The install path is set to the same absolute path that
     * becomes the key.
     */
    public static Map.@Nullable Entry<String, ModuleInfo> getModuleInfoEntry(File modlFile) {
        try (ZipFile zipFile = new ZipFile(modlFile)) {
            ModuleInfo info = ModuleUtil.extractModuleInfo(zipFile);
            info.setInstallPath(modlFile.getAbsolutePath());
            return Map.entry(modlFile.getAbsolutePath(), info);
        } catch (Exception e) {
            return null;
        }
    }

    public static ModuleConfiguration updateFromConfigDb(
        ModuleConfiguration configuration,
        Map<String, ModuleInfo> moduleInfoMap
    ) throws SQLException, IOException {
        // Uses the ModuleConfiguration constructor as the factory.
        return updateFromConfigDb(configuration, moduleInfoMap, ModuleConfiguration::new);
    }

    public static ModuleConfiguration updateFromConfigDb(
        ModuleConfiguration configuration,
        Map<String, ModuleInfo> moduleInfoMap,
        Function<Map<String, ModuleConfiguration.Entry>, ModuleConfiguration> configFactory
    ) throws SQLException, IOException {
        File configIdb = SystemManagerImpl.get().getDataDir().toPath()
            .resolve("db")
            .resolve("config.idb")
            .toFile();

        // With no config.idb the given configuration is returned unchanged; it is not rebuilt
        // through the factory.
        if (!configIdb.exists()) {
            return configuration;
        }

        List<CommissioningDbReader.EulasRecord> eulas;
        List<CommissioningDbReader.CertificateRecord> certificates;
        // Both tables are read inside the try, so the database connection is closed before any
        // reconciling starts.
        try (CommissioningDbReader configReader = new CommissioningDbReader(configIdb)) {
            eulas = configReader.readEulas();
            certificates = configReader.readCertificates();
        }

        return rectifyFromConfigDbRecords(eulas, certificates, configuration, moduleInfoMap, configFactory);
    }

    /**
     * The result holds only modules that appear in moduleInfoMap and already have an entry in
     * configuration. Modules without an existing entry are dropped, and configuration entries
     * without a module file are not carried over.
     */
    public static ModuleConfiguration rectifyFromConfigDbRecords(
        List<CommissioningDbReader.EulasRecord> eulas,
        List<CommissioningDbReader.CertificateRecord> certificates,
        ModuleConfiguration configuration,
        Map<String, ModuleInfo> moduleInfoMap,
        Function<Map<String, ModuleConfiguration.Entry>, ModuleConfiguration> configFactory
    ) {
        // Parallel stream: the lambda must only read the shared lists and configuration. When two
        // module files share an id, only one of their entries is kept.
        return configFactory.apply(moduleInfoMap.entrySet().stream().parallel()
            .map(module -> {
                ModuleInfo moduleInfo = module.getValue();

                // Finds this module's existing configuration entry with a linear scan that matches
                // on module id.
                ModuleConfiguration.Entry entry = configuration.stream()
                    .filter(it -> it.getKey().equals(moduleInfo.getId()))
                    .findFirst()
                    .map(Map.Entry::getValue)
                    .orElse(null);
                if (entry == null) {
                    return null;
                }

                // A null fingerprint becomes "x", because binding
                // certificateFingerprint::equalsIgnoreCase below on a null receiver would throw
                // NullPointerException.
                String certificateFingerprint = Objects.requireNonNullElse(
                    ModuleUtil.readCertificateFingerprint(new File(module.getKey())),
                    "x"
                );

                // The first EULAS row with this module id wins. If there is none, null is passed
                // to Entry.update unchanged.
                Long trueEulaCrc = eulas.stream()
                    .filter(it -> it.moduleId().equals(moduleInfo.getId()))
                    .findFirst()
                    .map(CommissioningDbReader.EulasRecord::crc)
                    .orElse(null);

                // Each stored thumbprint is hex-encoded and compared with the module file's
                // fingerprint, ignoring case. The result is null when no stored certificate
                // matches.
                String trueCertificateThumbprint = certificates.stream()
                    .map(CommissioningDbReader.CertificateRecord::hexThumbprint)
                    .filter(certificateFingerprint::equalsIgnoreCase)
                    .findFirst()
                    .orElse(null);

                return Map.entry(
                    moduleInfo.getId(),
                    ModuleConfiguration.Entry.update(entry, trueCertificateThumbprint, trueEulaCrc)
                );
            })
            .filter(Objects::nonNull)
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (first, second) -> first))
        );
    }

    private CommissioningModuleUtils() {
    }
}
