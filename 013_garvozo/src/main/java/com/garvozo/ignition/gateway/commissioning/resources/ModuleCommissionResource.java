package com.garvozo.ignition.gateway.commissioning.resources;

import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.config.EnvironmentVariable;
import com.garvozo.ignition.common.functional.FragileFunction;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.gateway.commissioning.CommissioningContext;
import com.garvozo.ignition.gateway.commissioning.utils.CommissioningModuleUtils;
import com.garvozo.ignition.gateway.commissioning.utils.CommissioningUtils;
import com.garvozo.ignition.gateway.modules.ModuleCertificate;
import com.garvozo.ignition.gateway.modules.ModuleConfiguration;
import com.garvozo.ignition.gateway.modules.ModuleConstants;
import com.garvozo.ignition.gateway.modules.ModuleUtil;
import com.garvozo.ignition.gateway.system.SystemManagerImpl;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

/**
 * Commissioning step for modules: builds the module configuration at construction, then reports
 * which enabled modules still need certificate or license acceptance and marks those disabled on
 * startup when saved.
 */
public class ModuleCommissionResource extends BaseCommissioningResource {

    public static final String NAME = "modules";
    private static final boolean ALLOW_UNSIGNED = SystemProps.ALLOW_UNSIGNED_MODULES.getValue();

    private final ModuleConfiguration configuration;
    private final boolean newModulesJson;
    private final String gatewayModulesEnabledEnvValue;
    private final Set<String> gatewayModulesEnabledEnvValueList;

    private Map<String, ModuleEntryAndInfo> idToDetail;
    private Map<String, Long> needLicenseAcceptance;
    private Map<String, String> needCertificateAcceptance;

    public static ModuleCommissionResource create() throws IOException {
        // Even if there are no modules accepted, we will have an empty configuration at this point
        // if the file exists
        ModuleConfiguration initialConfiguration = new ModuleConfiguration();
        EnvironmentVariable gatewayModulesEnabledEnv = EnvironmentVariable.newEnvVar("GATEWAY_MODULES_ENABLED")
            .transform(raw -> raw == null ? null : ModuleUtil.translateLegacyDockerModlIdentifiers(raw))
            .build();

        try {
            // Module files are only scanned from the default directories when the loaded
            // configuration has no entries; otherwise the existing entries are kept as they are
            // and the map stays empty.
            Map<String, ModuleInfo> moduleInfoMap = initialConfiguration.entries().isEmpty()
                ? CommissioningModuleUtils.readFromDefaultDirectories()
                : Collections.emptyMap();

            return new ModuleCommissionResource(
                initialConfiguration,
                gatewayModulesEnabledEnv.getValue(),
                moduleInfoMap,
                ModuleConfiguration::new,
                (config) -> CommissioningModuleUtils.updateFromConfigDb(config, moduleInfoMap)
            );
        } catch (IOException e) {
            // If we have an IOException creating the modules.json, we should just delete the file so that
            // we get a fresh start, since we know the upgrade path couldn't have completed properly
            File modulesJson = SystemManagerImpl.get()
                .getDataDir()
                .toPath()
                .resolve("modules.json")
                .toFile();
            // The file is deleted before rethrowing so the next start sees no modules.json and
            // takes the fresh-configuration path again.
            FileUtils.deleteQuietly(modulesJson);
            throw e;
        }
    }

    ModuleCommissionResource(
        ModuleConfiguration loadedConfiguration,
        String gatewayModulesEnabledEnvValue,
        Map<String, ModuleInfo> moduleInfoMap,
        Function<Map<String, ModuleConfiguration.Entry>, ModuleConfiguration> configConstructor,
        FragileFunction<ModuleConfiguration, ModuleConfiguration, Exception> configDbTransformer
    ) {
        ModuleConfiguration tempConfiguration = loadedConfiguration;
        // An empty configuration is treated as a new modules.json; this flag also feeds skipChecks
        // later, so it has to reflect the loaded state, not the rebuilt one.
        newModulesJson = tempConfiguration.entries().isEmpty();
        this.gatewayModulesEnabledEnvValue = gatewayModulesEnabledEnvValue;
        // Splitting on commas gives the set of listed module IDs; a null value becomes the set
        // holding one empty string, which getOnStartup never consults because it returns early on
        // null.
        this.gatewayModulesEnabledEnvValueList = Arrays.stream(Objects.requireNonNullElse(gatewayModulesEnabledEnvValue, "").split(","))
            .collect(Collectors.toSet());

        if (newModulesJson) {
            // Builds one install entry per discovered module, keyed by module ID, skipping IDs in
            // REMOVED_MODULES. Two files with the same module ID make toMap throw
            // IllegalStateException.
            tempConfiguration = configConstructor.apply(moduleInfoMap.entrySet().stream()
                .filter(entry -> !ModuleConstants.REMOVED_MODULES.contains(entry.getValue().getId()))
                .map(entry ->
                    Map.entry(
                        entry.getValue().getId(),
                        ModuleConfiguration.Entry.install(
                            entry.getKey(),
                            getOnStartup(entry.getValue().getId(), "enabled"),
                            null,
                            null
                        )
                    )
                ).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
            );

            try {
                // A failure here is only logged; the freshly built configuration is kept, so
                // affected modules fall back to needing acceptance again.
                tempConfiguration = configDbTransformer.apply(tempConfiguration);
            } catch (Exception e) {
                log.warnf("Unable to update the module configuration from the config database." +
                    " You may have to re-approve your modules");
            }
        } else {
            // Overwrite on-startup values in the module config with provided environment variable
            for (Map.Entry<String, ModuleConfiguration.Entry> entry : tempConfiguration.entries().entrySet()) {
                // An entry with no onStartup value is treated as enabled. Any result other than
                // "enabled" or "disabled" leaves the entry unchanged.
                switch (getOnStartup(entry.getKey(), Objects.requireNonNullElse(entry.getValue().onStartup(), "enabled"))) {
                    case "enabled":
                        tempConfiguration.markEnabledOnStartup(entry.getKey());
                        break;

                    case "disabled":
                        tempConfiguration.markDisabledOnStartup(entry.getKey());
                        break;

                    default:
                        break;
                }
            }
        }

        configuration = tempConfiguration;
    }

    /**
     * Determine the on-startup value of a module, taking the GATEWAY_MODULES_ENABLED env variable into account.
     *
     * @param moduleId The ID of the module to check.
     * @param currentOnStartup The value to use if the env variable is not set.
     * @return "enabled" if the env variable is "all" or lists the moduleId, "disabled" if it is set but doesn't
     * list the moduleId, otherwise currentOnStartup.
     */
    private String getOnStartup(String moduleId, String currentOnStartup) {
        // Unset variable keeps the existing value; "all" is matched case-insensitively, but listed
        // IDs must match exactly, including case.
        if (gatewayModulesEnabledEnvValue == null) {
            return currentOnStartup;
        }
        if ("all".equalsIgnoreCase(gatewayModulesEnabledEnvValue)) {
            return "enabled";
        }
        return gatewayModulesEnabledEnvValueList.contains(moduleId) ? "enabled" : "disabled";
    }

    /**
     * module configurations are seeded in the constructor, so seeding
     * environment variables for the base class is a no-op
     */
    @Override
    void seedEnvironmentVariables() {

    }

    @Override
    public void setValue(String name, Object value) {
    }

    @Override
    public Map<String, Object> getValues() {
        // Module settings live in the ModuleConfiguration, not in the base class values, so this
        // always reports none.
        return Map.of();
    }

    @Override
    public boolean needsCommissioning(Properties ignored) {
        // Create a view of all modules that are enabled at this point, and look up their ModuleInfo data
        idToDetail = configuration.stream()
            .filter(entry -> {
                // Only modules starting as enabled or being installed are checked; disabled ones
                // never need acceptance here.
                String onStartup = entry.getValue().onStartup();
                return "enabled".equalsIgnoreCase(onStartup) || "install".equalsIgnoreCase(onStartup);
            })
            .map(entry -> {
                var moduleEntry = entry.getValue();
                // A pending upgrade file takes precedence over the installed file, so acceptance
                // is checked against the file that will actually load.
                String modlFilePath = Objects.requireNonNullElse(moduleEntry.upgradeFilename(), moduleEntry.filename());
                File moduleFile = new File(modlFilePath);
                // Modules whose file is missing or unreadable drop out of idToDetail, so they are
                // never asked for acceptance and never marked disabled by saveProperties.
                if (!moduleFile.exists()) {
                    return null;
                }

                ModuleInfo info = ModuleUtil.readModuleInfo(moduleFile);

                // also bail if we can't read the module info, which should be pretty improbable
                if (info == null) {
                    return null;
                }
                info.setInstallPath(modlFilePath);
                return Map.entry(entry.getKey(), new ModuleEntryAndInfo(moduleEntry, info));
            })
            .filter(Objects::nonNull)
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        // If a module's license needs approval, collect a map of module ID -> license hash, so that
        // the resource is capable of saving the hash of a module which self-accepts its license.
        needLicenseAcceptance = idToDetail.entrySet().stream()
            .map(entry -> {
                var entryAndInfo = entry.getValue();
                var moduleEntry = entryAndInfo.entry;
                String modlFilePath = Objects.requireNonNullElse(moduleEntry.upgradeFilename(), moduleEntry.filename());
                // The hash is read before the check so a self-accepting or already accepted module
                // can have it stored directly in the configuration.
                Long licenseHash = ModuleUtil.readModuleLicenseHash(new File(modlFilePath), entryAndInfo.info());
                // We can also get out here if the ModuleInfo says that this module is exempt from checks
                if (CommissioningModuleUtils.skipChecks(newModulesJson, PlatformEdition.get(), entryAndInfo.info())
                    || ModuleUtil.licenseAccepted(entryAndInfo.info, configuration)
                ) {
                    // directly configure if we know the module is self-accepting
                    configuration.setLicenseHash(entry.getKey(), licenseHash);
                    return null;
                } else {
                    // A module with no readable license hash is still listed, with 0 as its hash.
                    return Map.entry(entry.getKey(), Objects.requireNonNullElse(licenseHash, 0L));
                }
            }).filter(Objects::nonNull)
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        // Collect a map of module ID -> certificate fingerprint for modules whose certificate needs approval
        needCertificateAcceptance = idToDetail.entrySet().stream()
            .map(entry -> {
                var entryAndInfo = entry.getValue();
                var moduleEntry = entryAndInfo.entry();
                String modlFilePath = Objects.requireNonNullElse(moduleEntry.upgradeFilename(), moduleEntry.filename());
                String actualFileCertFingerprint = ModuleUtil.readCertificateFingerprint(new File(modlFilePath));
                // We can get out here if the ModuleInfo says that this module is exempt from checks
                if ((CommissioningModuleUtils.skipChecks(newModulesJson, PlatformEdition.get(), entryAndInfo.info())
                    || ModuleUtil.certificateAccepted(entryAndInfo.info, configuration, ALLOW_UNSIGNED))
                ) {
                    // Accepted or exempt modules record the fingerprint of the file on disk, which
                    // may be null for an unsigned file.
                    configuration.setCertificateFingerprint(entry.getKey(), actualFileCertFingerprint);
                    return null;
                } else if (actualFileCertFingerprint == null) {
                    // For cases when the system property to allow unsigned modules is enabled.
                    if (ALLOW_UNSIGNED) {
                        // Unsigned modules appear with an empty fingerprint only when unsigned
                        // modules are allowed; otherwise they are dropped from the list and so
                        // never marked disabled here.
                        return Map.entry(entry.getKey(), "");
                    } else {
                        return null;
                    }
                }
                return Map.entry(entry.getKey(), actualFileCertFingerprint);
            })
            .filter(Objects::nonNull)
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        // Both maps are rebuilt on every call; the getters below and setAccepted depend on this
        // having run first, or they hit null maps.
        return !needCertificateAcceptance.isEmpty() || !needLicenseAcceptance.isEmpty();
    }

    /**
     * Package-private access to the certificate acceptance fingerprints
     * as of the most recent check for commissioning necessity
     *
     * @return members are the identifiers that require certificate acceptance to
     * enable in the current configuration
     */
    Set<String> getNeedsCertificateAcceptance() {
        return needCertificateAcceptance.keySet();
    }

    /**
     * Package-private access to the license acceptance hashes
     * as of the most recent check for commissioning necessity
     *
     * @return members are the identifiers that require license acceptance to
     * enable in the current configuration
     */
    Set<String> getNeedsLicenseAcceptance() {
        return needLicenseAcceptance.keySet();
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * If the platform edition is detected to be different, remove any modules that are incompatible with the new
     * edition. Modules whose certificate or license was not accepted are marked disabled on startup.
     */
    @Override
    public void saveProperties(Properties ignored) {
        // In the case that the edition as just changed, or if there's no commissioning.json, then trigger an update.
        boolean flagEditionChange = CommissioningUtils.editionWasChanged() || !CommissioningUtils.commissioningJsonExists();
        // Incompatible modules are removed before the remaining unaccepted ones are marked
        // disabled.
        removeIncompatibleModules(flagEditionChange, PlatformEdition.get());

        needCertificateAcceptance.forEach((moduleId, _entry) -> {
            log.warnf("Module %s did not have its certificate accepted. will start in the disabled state",
                moduleId
            );
            configuration.markDisabledOnStartup(moduleId);
        });

        needLicenseAcceptance.forEach((moduleId, _entry) -> {
            log.warnf("Module %s did not have its license accepted. will start in the disabled state",
                moduleId
            );
            configuration.markDisabledOnStartup(moduleId);
        });
    }

    void removeIncompatibleModules(boolean editionWasChanged, PlatformEdition platformEdition) {
        // Removal happens only after an edition change and only for the maker or edge editions;
        // standard and other editions keep all modules.
        if (editionWasChanged && !PlatformEdition.STANDARD.equals(platformEdition)) {
            if (PlatformEdition.MAKER.equals(platformEdition)) {
                configuration.remove(ModuleConstants.MAKER_MODULE_BLACKLIST);
            } else if (PlatformEdition.EDGE.equals(platformEdition)) {
                configuration.remove(ModuleConstants.EDGE_MODULE_BLACKLIST);
            }
        }
    }

    public Set<ModuleLicenseData> getNeedLicense() {
        return idToDetail.entrySet().stream()
            .filter(entry -> needLicenseAcceptance.containsKey(entry.getKey()))
            .map(entry -> ModuleLicenseData.from(entry.getValue(), needLicenseAcceptance.get(entry.getKey())))
            .collect(Collectors.toSet());
    }

    public Set<ModuleCertificateData> getNeedCertFingerprint() {
        return idToDetail.entrySet().stream()
            .filter(entry -> needCertificateAcceptance.containsKey(entry.getKey()))
            .map(entry -> ModuleCertificateData.from(entry.getValue(), needCertificateAcceptance.get(entry.getKey())))
            .collect(Collectors.toSet());
    }

    public void getLicense(String moduleId, OutputStream outputStream) throws ModuleResourceException {
        // The ID is matched case-insensitively, but only among modules still awaiting license
        // acceptance.
        Map.Entry<String, ModuleEntryAndInfo> idToEntry = idToDetail.entrySet().stream()
            .filter(it -> it.getKey().equalsIgnoreCase(moduleId) && needLicenseAcceptance.containsKey(it.getKey()))
            .findFirst()
            .orElse(null);

        if (idToEntry == null) {
            throw new ModuleResourceException("Module " + moduleId + " not found");
        }

        var entry = idToEntry.getValue().entry();
        var info = idToEntry.getValue().info();
        String filename = Objects.requireNonNullElse(entry.upgradeFilename(), entry.filename());
        File moduleFile = new File(filename);
        if (!moduleFile.exists()) {
            throw new ModuleResourceException("Module file not found for " + moduleId);
        }

        String licenseFile = info.getLicenseFile();
        // A module with no license file writes nothing and does not throw. A license path missing
        // from the archive passes a null entry to getInputStream.
        if (licenseFile != null && !licenseFile.isEmpty()) {
            try (ZipFile file = new ZipFile(moduleFile)) {
                file.getInputStream(file.getEntry(licenseFile)).transferTo(outputStream);
            } catch (IOException e) {
                log.errorf("Unable to read license file from module %s", moduleId, e);
                throw new ModuleResourceException("Unable to read license file from module " + moduleId);
            }
        }
    }

    public ModuleCertificate getCertificate(String moduleId) throws ModuleResourceException {
        Map.Entry<String, ModuleEntryAndInfo> idToEntry = idToDetail.entrySet().stream()
            .filter(it -> it.getKey().equalsIgnoreCase(moduleId) && needCertificateAcceptance.containsKey(it.getKey()))
            .findFirst()
            .orElse(null);

        if (idToEntry == null) {
            throw new ModuleResourceException("Module " + moduleId + " not found");
        }

        var entry = idToEntry.getValue().entry();
        String filename = Objects.requireNonNullElse(entry.upgradeFilename(), entry.filename());
        File moduleFile = new File(filename);
        if (!moduleFile.exists()) {
            throw new ModuleResourceException("Module file not found for " + moduleId);
        }

        // The catch also wraps the "certificate not found" exception thrown just above, so callers
        // always get the "Error reading" message with the cause attached.
        try {
            X509Certificate certificate = ModuleUtil.readModuleCertificate(moduleFile);
            if (certificate == null) {
                throw new ModuleResourceException("Module certificate not found for " + moduleId);
            }
            return ModuleCertificate.from(certificate);
        } catch (Exception e) {
            throw new ModuleResourceException("Error reading certificate for module " + moduleId, e);
        }
    }

    /**
     * Accepted IDs are removed from the pending maps, so saveProperties no longer disables them.
     * An ID that was not pending maps to null, which Collectors.toMap rejects with a
     * NullPointerException.
     */
    public void setAccepted(ModulesAcceptedData post) {
        configuration.setCertificateFingerprint(
            post.acceptedCertificates().stream()
                .map(it -> Map.entry(it, needCertificateAcceptance.remove(it)))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
        );

        configuration.setLicenseHash(
            post.acceptedLicenses().stream()
                .map(it -> Map.entry(it, needLicenseAcceptance.remove(it)))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
        );
    }

    @Override
    public CommissioningContext.StepType getStepType() {
        return CommissioningContext.StepType.modules;
    }

    public static class ModuleResourceException extends Exception {
        public ModuleResourceException(String message) {
            super(message);
        }

        public ModuleResourceException(String message, Exception e) {
            super(message, e);
        }
    }

    private record ModuleEntryAndInfo(ModuleConfiguration.Entry entry, ModuleInfo info) {}

    ModuleConfiguration getConfiguration() {
        return configuration;
    }

    public record ModuleLicenseData(
        String moduleId,
        String name,
        String description,
        String version,
        Long licenseHash
    ) {
        private static ModuleLicenseData from(ModuleEntryAndInfo pair, Long licenseHash) {
            var moduleInfo = pair.info();
            return new ModuleLicenseData(
                moduleInfo.getId(),
                moduleInfo.getName(),
                moduleInfo.getDescription(),
                moduleInfo.getVersion().toString(),
                licenseHash
            );
        }
    }

    public record ModuleCertificateData(
        String moduleId,
        String name,
        String description,
        String version,
        String fingerprint
    ) {
        private static ModuleCertificateData from(ModuleEntryAndInfo pair, String certFingerprint) {
            var moduleInfo = pair.info();
            return new ModuleCertificateData(
                moduleInfo.getId(),
                moduleInfo.getName(),
                moduleInfo.getDescription(),
                moduleInfo.getVersion().toString(),
                certFingerprint
            );
        }
    }

    public record ModulesAcceptedData(
        Set<String> acceptedLicenses,
        Set<String> acceptedCertificates
    ) {}
}
