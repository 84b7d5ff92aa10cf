/*
 * Runs the gateway's module lifecycle. Startup goes in this order: finish pending uninstalls and
 * upgrades, build a ModuleInstance for each module file that passes the checks or quarantine it
 * with reason bits, then load the instances in dependency order. The later phases setup and
 * startup run in dependency order, and shutdown runs in reverse order. The `modules` map from id
 * to instance is the shared state, and compound reads and writes to it synchronize on the map
 * itself. At runtime the class handles install, upgrade, uninstall and enable or disable by
 * editing ModuleConfiguration, registering a required restart and auditing the action. Redundancy
 * messages repeat uninstalls and quarantine deletes on the backup node.
 */
package com.garvozo.ignition.gateway.modules;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Maps;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.config.EnvironmentVariable;
import com.garvozo.ignition.common.functional.FragileConsumer;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.licensing.DemoCountdownState;
import com.garvozo.ignition.common.licensing.LicenseMode;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.messages.RedundancyMessage;
import com.garvozo.ignition.common.messages.RedundancyMessageHandler;
import com.garvozo.ignition.common.model.ScopeVersionHash;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.modules.DependencyCycleException;
import com.garvozo.ignition.common.modules.ModuleDependencyGraph;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.modules.ModuleLoadException;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.ContextStartup;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.audit.AuditAction;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.audit.AuditManager;
import com.garvozo.ignition.gateway.audit.AuditProfile;
import com.garvozo.ignition.gateway.bootstrap.NonLockingUrlClassLoader;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.licensing.LicenseManagerImpl;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateEvent;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.GatewayModuleHook;
import com.garvozo.ignition.gateway.model.ModuleFaultCause;
import com.garvozo.ignition.gateway.model.ModuleManager;
import com.garvozo.ignition.gateway.model.ModuleState;
import com.garvozo.ignition.gateway.model.entity.EntityBuilder;
import com.garvozo.ignition.gateway.tasks.RestartTasksManager;
import com.garvozo.ignition.gateway.util.GatewayUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.log4j.Level;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class ModuleManagerImpl implements ModuleManager {
    /**
     * Property names for the per-module objects that getModuleInfoAsJson builds.
     */
    public static final String KEY_MODULE_ID = "moduleId";
    public static final String KEY_MODULE_NAME = "name";
    public static final String KEY_MODULE_CRC = "crc";
    public static final String KEY_MODULE_STATE = "state";
    public static final String KEY_MODULE_ENABLED = "enabled";

    /**
     * Redundancy message names. setup registers a handler for each, shutdown removes them, and the
     * master dispatches them so the backup repeats an immediate uninstall or quarantine delete.
     */
    private static final String MSG_UNINSTALL_MODULE = "UNINSTALL_MODL";
    private static final String MSG_QUARANTINE_DELETE_MODULE = "QUARANTINE_DELETE_MODL";

    /**
     * Subdirectory of the module root where an upgrade file waits until the next init, when
     * upgradeModules moves it into the module root.
     */
    private static final String PENDING_UPGRADE_DIR = "pending-upgrade";

    private static final LoggerEx log = new LoggerEx.Builder().build("gateway.ModuleManager");

    /**
     * Quarantined module info mapped to a reason bitmask: 0x1 means the license is not accepted,
     * 0x2 the certificate is not accepted, and 0x4 the module is unsigned while unsigned modules
     * are not allowed. For example, 5 means the license and signing checks failed.
     */
    private final Map<ModuleInfo, Integer> quarantinedModules = Maps.newConcurrentMap();
    /**
     * Snapshot of each loaded module's enabled flag, taken once during init.
     * updateRestartRequirement compares requested changes against it. Ids that are not in the map
     * read as not enabled.
     */
    private final Map<String, Boolean> enabledAtStartup = new ConcurrentHashMap<>();

    /**
     * Assigned in init; every later method depends on it.
     */
    IgnitionGateway context;
    private LicenseManagerImpl licenseManager;


    /**
     * Decides what createInstanceFromFile does with a module that passes its checks.
     * GATEWAY_STARTUP only registers the instance. USER_INSTALL also adds a config entry, calls
     * postInstall and reapplies the env var. USER_UPGRADE creates no instance and only marks the
     * upgrade for the next start.
     */
    public enum InstallType {
        GATEWAY_STARTUP,
        USER_INSTALL,
        USER_UPGRADE;
    }

    /**
     * Holds a comma-separated list of module ids, or the single word "all". The transform keeps an
     * unset variable as null, so getGatewayModulesEnabledIdentifiers reports it as empty.
     */
    private final EnvironmentVariable gatewayModulesEnabledEnvVar =
        EnvironmentVariable.newEnvVar("GATEWAY_MODULES_ENABLED")
            .transform(raw -> {
                if (raw == null) {
                    return null;
                }
                return ModuleUtil.translateLegacyDockerModlIdentifiers(raw);
            })
            .build();


    /**
     * Loaded instances keyed by module id. Single calls are synchronized by the wrapper, but
     * iteration and check-then-act sequences must hold the map's lock, as the methods below do.
     */
    private final Map<String, ModuleInstance> modules =
            Collections.synchronizedMap(new HashMap<>());

    /**
     * Module class loaders searched by resolveClass and findResources. shutdown clears them.
     */
    final CopyOnWriteArraySet<NonLockingUrlClassLoader> moduleClassloaders = new CopyOnWriteArraySet<>();
    /**
     * Caches each class-name lookup, including misses, which are stored as NotFoundPlaceholder
     * because a Guava LoadingCache cannot hold null values.
     */
    final LoadingCache<String, Class<?>> moduleClassCache = CacheBuilder.newBuilder().build(new ModuleCacheLoader());

    /**
     * Per-scope hashes built by updateVersionHashes and returned by getVersionHash. They stay null
     * until init computes them.
     */
    private ScopeVersionHash clientHash;
    private ScopeVersionHash designerHash;
    private ScopeVersionHash gatewayHash;
    private ScopeVersionHash allHash;

    /**
     * Set in startup. Until then updateVersionHashes has no resource cache to clear.
     */
    private ResourceServlet resourceLocator;

    private ModuleConfiguration moduleConfig;

    /**
     * The order matters. The license manager must exist before isAllowUnsigned is called during
     * loading. Uninstalls and upgrades finish before loading, so removed modules are skipped and
     * upgraded ones load from their new file.
     */
    public void init(ContextStartup startupState) throws Exception {
        context = startupState.getContext();

        licenseManager = new LicenseManagerImpl(context, this);
        licenseManager.setup();

        moduleConfig = new ModuleConfiguration(context.getSystemManager().getDataDir().toPath());

        uninstallModules();
        upgradeModules();

        // clean up the leftover toaster files that may be hanging around from previous version upgrades
        ModuleUtil.purgeJarCacheAll(context.getSystemManager().getDataDir());

        // The enabled snapshot is taken after loadModules, which has already applied the
        // GATEWAY_MODULES_ENABLED changes.
        loadModules();
        recordInitialEnabledStates();

        // Computes first hashes from the loaded modules. startup recomputes them once module
        // activity has changed.
        updateVersionHashes();
    }

    /**
     * Empty when the variable is absent, null or blank. Otherwise the value is split on commas
     * without trimming, and String.split drops trailing empty entries, so "a,b," gives [a, b]. The
     * result comes from Arrays.asList, so its size is fixed.
     */
    public Optional<List<String>> getGatewayModulesEnabledIdentifiers() {
        if (!gatewayModulesEnabledEnvVar.isFoundInEnv()
            || gatewayModulesEnabledEnvVar.getValue() == null
            || gatewayModulesEnabledEnvVar.getValue().isBlank()) {
            return Optional.empty();
        }
        return Optional.of(Arrays.asList(gatewayModulesEnabledEnvVar.getValue().split(",")));
    }

    /**
     * Clearing first keeps ids from an earlier call from lingering. Only ids present in the
     * modules map are recorded, so quarantined modules have no entry.
     */
    private void recordInitialEnabledStates() {
        enabledAtStartup.clear();
        modules.keySet().forEach(id -> enabledAtStartup.put(id, moduleConfig.isEnabled(id)));
    }

    /**
     * Applies the env var to every config entry, including quarantined ones. Ids listed in the
     * variable but absent from config are ignored. For example, with "a,b", a disabled a and an
     * enabled c, a becomes enabled, c becomes disabled and b is untouched.
     */
    private void processGatewayModulesEnabledEnvVar() {
        Optional<List<String>> optGatewayModulesEnabled = getGatewayModulesEnabledIdentifiers();
        if (optGatewayModulesEnabled.isEmpty()) {
            return;
        }

        List<String> enabledModuleIdentifiers = optGatewayModulesEnabled.get();

        log.debugf("Processing GATEWAY_MODULES_ENABLED environment variable: %s", enabledModuleIdentifiers.toString());

        // "all" counts only as the sole entry, matched case-insensitively. In "all,x" it is
        // treated as an ordinary id.
        if (enabledModuleIdentifiers.size() == 1 && enabledModuleIdentifiers.get(0).equalsIgnoreCase("all")) {
            log.info("Enabling all modules");
            moduleConfig.stream().forEach(e -> moduleConfig.markEnabledOnStartup(e.getKey()));
            return;
        }

        moduleConfig.stream().forEach(e -> {
            String id = e.getKey();
            ModuleConfiguration.Entry modl = e.getValue();
            if (!enabledModuleIdentifiers.contains(id)) {
                if (!modl.isDisabled()) {
                    log.infof("Disabling module %s", id);
                    moduleConfig.markDisabledOnStartup(id);
                } else {
                    log.debugf("Module %s is already disabled, skipping", id);
                }
            } else if (modl.isDisabled()) {
                log.infof("Enabling module %s", id);
                moduleConfig.markEnabledOnStartup(id);
            } else {
                log.debugf("Module %s is already enabled, skipping", id);
            }
        });
    }

    /**
     * Deletes the file of every entry flagged for uninstall. Ids are collected and their entries
     * removed in one call after the stream ends, so the configuration is not changed while it is
     * being streamed. When deleting a file fails, the error is logged and that entry stays
     * flagged, so the next init tries again.
     */
    private void uninstallModules() {
        ArrayList<String> toRemove = new ArrayList<>();
        moduleConfig.stream()
            .filter(e -> e.getValue().shouldUninstall())
            .forEach(e -> {
                String moduleId = e.getKey();
                String filename = e.getValue().filename();
                try {
                    log.infof("Uninstalling module %s", moduleId);
                    ModuleUtil.maybeDeleteModule(filename, context);
                    toRemove.add(moduleId);
                } catch (Exception ex) {
                    log.errorf("Error uninstalling module %s", moduleId, ex);
                }
            });

        // remove all module config entries that should be uninstalled
        moduleConfig.remove(toRemove);
    }

    /**
     * Finishes upgrades staged by markForUpgrade. The old file is deleted, the staged file is
     * moved into the module root under its own file name, and the entry is then pointed at the new
     * path. A failed delete or move is logged and the steps after it still run.
     */
    private void upgradeModules() {
        moduleConfig.stream()
            .filter(e -> e.getValue().shouldUpgrade())
            .forEach(e -> {
                String moduleId = e.getKey();
                ModuleConfiguration.Entry entry = e.getValue();
                String oldFileName = entry.filename();

                log.infof("Finalizing upgrade of module '%s'", moduleId);

                // Delete the old module file
                try {
                    ModuleUtil.maybeDeleteModule(oldFileName, context);
                } catch (Exception ex) {
                    log.errorf("Error deleting old module file '%s'", oldFileName, ex);
                }

                // Move the new module file from the 'pending-upgrade' directory to the `modules` directory,
                // overwriting the old mod file if it's still there.
                assert entry.upgradeFilename() != null;
                // The staged path lies in pending-upgrade, and only its file name is kept. For
                // example, "modules/pending-upgrade/x.modl" becomes "modules/x.modl".
                Path installPath = Path.of(entry.upgradeFilename());
                Path targetPath = ModuleUtil.getModuleRoot(context).toPath().resolve(installPath.toFile().getName());
                try {
                    Files.move(installPath, targetPath, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ex) {
                    log.errorf("Error moving new module file '%s'", installPath, ex);
                }

                // Update the module config to point to the new module file
                moduleConfig.markUpgradeComplete(moduleId, targetPath.toAbsolutePath().toString());
            });
    }

    /**
     * Creates an instance for each config entry whose file exists and logs entries whose file is
     * missing. It then sorts a copy of the instances with the dependency comparator and loads each
     * one. A dependency cycle is logged, and loading stops at that point.
     */
    private void loadModules() {
        log.info("Loading modules....");

        moduleConfig.stream().forEach(idToEntry -> {
                   File modl = new File(idToEntry.getValue().filename());
                   if (modl.exists()) {
                       addToModuleInstances(modl, InstallType.GATEWAY_STARTUP);
                   } else {
                       log.warnf("The file for module '%s' is missing and will not be loaded", idToEntry.getKey());
                   }
               });

        List<ModuleInstance> toLoad = getModuleInstances();

        // Runs after instance creation and before any load call, so the enabled and disabled flags
        // it writes are in place when each instance loads.
        processGatewayModulesEnabledEnvVar();

        try {
            toLoad.sort(ModuleInstance.comparator(toLoad));

            for (ModuleInstance mod : toLoad) {
                mod.load();
            }
        } catch (DependencyCycleException e) {
            log.error("Error in ModuleManager.loadModules()", e);
        }
    }

    /**
     * Handles exceptions for verifying modules and loading modules from files,
     * which in turn calls createInstanceFromFile; if there's an error it is logged here.
     * @param moduleFile The file which may have failed to be added
     * @param installType Whether the module is being added during startup or because it is being installed or upgraded.
     */
    private void addToModuleInstances(File moduleFile, InstallType installType) {
        // Logs the two checked failures instead of propagating them, so one bad file does not stop
        // other modules from loading. With debug logging on, a verification failure is logged with
        // its full stack trace; otherwise only its message is logged.
        try {
            createInstanceFromFile(moduleFile, installType);
        } catch (ModuleVerificationException e) {
            if (log.isDebugEnabled()) {
                log.error("Error verifying module from file " + moduleFile, e);
            } else {
                log.errorf("Cannot load unsigned module '%s'. Failure reason: %s", moduleFile, e.getMessage());
            }
        } catch (ModuleLoadException e) {
            log.error("Error loading module from file " + moduleFile, e);
        }
    }

    /**
     * Attempts to instantiate a ModuleInstance from a modl file.
     * @param modlFile The modl file to turn into a module instance.
     */
    private void createInstanceFromFile(File modlFile, InstallType installType) throws ModuleVerificationException, ModuleLoadException {
        // On success the module is stored in `modules` or marked for upgrade. If any of the three
        // checks fails, it goes to quarantine with a reason bitmask. IO failures and other
        // unexpected exceptions are wrapped in ModuleLoadException.
        log.debug("Preparing module instance: \"" + modlFile + "\"");

        // Starts true when unsigned modules are allowed, in which case the signature check is
        // skipped. Otherwise it becomes the result of verifying the zip's signatures.
        boolean devModeOrSigned = isAllowUnsigned();

        // try-with-resources closes the zip on every path, including the rethrows below.
        try (ZipFile moduleZip = new ZipFile(modlFile)) {

            if (!devModeOrSigned) {
                devModeOrSigned = ModuleUtil.verifyModuleSignatures(moduleZip);
            }

            ModuleInfo moduleInfo = ModuleUtil.extractModuleInfo(moduleZip);
            moduleInfo.setInstallPath(modlFile.getAbsolutePath());

            // The CRC32 is computed over the whole file and reported later as the "crc" JSON
            // property.
            long crc = FileUtils.checksumCRC32(modlFile);
            moduleInfo.setCrc(crc);

            boolean eulaAccepted = ModuleUtil.licenseAccepted(moduleInfo, moduleConfig);
            boolean certAccepted = ModuleUtil.certificateAccepted(moduleInfo, moduleConfig, isAllowUnsigned());

            // handle possible temp files for redundant installation
            if (context.getRedundancyManager().isRedundancyEnabled() && !context.getRedundancyManager().isMaster()) {
                if(!certAccepted) {
                    certAccepted = ModuleUtil.checkTempCertFile(moduleZip);
                }
                if(!eulaAccepted) {
                    eulaAccepted = ModuleUtil.checkTempLicenseFile(moduleInfo, moduleZip);
                }
            }

            // All three checks must pass. Any single failure quarantines the module and no
            // instance is created.
            if (eulaAccepted && certAccepted && devModeOrSigned) {
                String id = moduleInfo.getId();
                // Holding the lock makes markForUpgrade's lookup and the later put atomic with
                // respect to other users of the map.
                synchronized (modules) {
                    // An upgrade creates no new instance; the running instance stays in place
                    // until the restart.
                    if (installType == InstallType.USER_UPGRADE) {
                        markForUpgrade(moduleInfo);
                    } else {
                        ModuleInstance instance = new ModuleInstance(modlFile, moduleInfo, this);

                        // A fresh user install adds its config entry, with path, certificate
                        // fingerprint and license hash. At gateway startup the entry already
                        // exists.
                        if (installType == InstallType.USER_INSTALL) {
                            moduleConfig.add(
                                    moduleInfo,
                                    modlFile.getAbsolutePath(),
                                    ModuleUtil.readCertificateFingerprint(modlFile),
                                    ModuleUtil.readModuleLicenseHash(modlFile, moduleInfo)
                            );

                            instance.postInstall();

                            // Re-process the GATEWAY_MODULES_ENABLED environment variable,
                            // this way we disable the module on (re)install if necessary
                            processGatewayModulesEnabledEnvVar();
                        }
                        // A put replaces any existing instance that has the same id.
                        modules.put(id, instance);
                    }
                }
            } else {
                // Bits accumulate across the checks. For example, a missing license and a missing
                // signature give 0x1 | 0x4 = 5, which getQuarantineReasonString turns back into
                // text.
                int reason = 0;
                if (!eulaAccepted) {
                    log.warnf("Moving module %s to quarantine because license not yet accepted.", moduleInfo.getName());
                    reason = 0x1;
                }
                if (!certAccepted) {
                    log.warnf("Moving module %s to quarantine because certificate not yet accepted.", moduleInfo.getName());
                    reason |= 0x2;
                }
                if (!devModeOrSigned) {
                    log.warnf("Moving module %s to quarantine because module is unsigned and developer mode not enabled.", moduleInfo.getName());
                    reason |= 0x4;
                }
                quarantinedModules.put(moduleInfo, reason);
            }
        } catch (IOException ioe) {
            throw new ModuleLoadException("IOException occurred during module load: %s".formatted(ioe.toString()));
        } catch (ModuleVerificationException | ModuleLoadException mve) {
            throw mve;
        } catch (Exception e) {
            throw new ModuleLoadException("Error loading module from file \"%s\"".formatted(modlFile.getPath()), e);
        }
    }

    /**
     * Must follow init. It starts licensing, subscribes to license state updates and installs the
     * redundancy handlers, then runs each instance's setup in dependency order.
     */
    public void setup() {
        log.info("Setting up modules");
        licenseManager.startup();
        licenseManager.addLicenseStateUpdateListener(this::onLicenseStateUpdated);

        context.getRedundancyManager().addMessageHandler(MSG_UNINSTALL_MODULE, new UninstallInactiveModuleHandler(context));
        context.getRedundancyManager().addMessageHandler(MSG_QUARANTINE_DELETE_MODULE, new QuarantineDeleteModuleHandler(context));

        runStartupPhase(ModuleInstance::setup);
    }

    /**
     * Acts only when the module is already loaded. It flags the config entry so the next init runs
     * upgradeModules for it, and registers a required restart.
     */
    private void markForUpgrade(ModuleInfo upgrade) {
        ModuleInstance instance = modules.get(upgrade.getId());
        if (instance != null) {
            moduleConfig.markForUpgradeOnStartup(upgrade);
            context.getRestartTasksManager().registerRequiredRestart("Module Upgraded: %s".formatted(upgrade.getId()));
        }
    }

    /**
     * Runs each module's startup, then recomputes hashes because which modules are active has
     * changed. After that it attaches the resource servlet, whose cache later hash updates will
     * clear.
     */
    public void startup() {
        log.info("Starting up modules");

        runStartupPhase(ModuleInstance::startup);
        updateVersionHashes();

        context.getWebResourceManager().addServlet("moduledocs", ModuleDocServlet.class);

        resourceLocator = context.getWebResourceManager().getResourceServlet();
        resourceLocator.setModuleManager(this);

        licenseManager.setupTags();

        // Children are built from suppliers, so each query of the entity sees the current module
        // list. Each module's health check is named "modules.<id>.state", the same name
        // uninstallModule unregisters. A module counts as enabled unless it is INACTIVE.
        context.getEntityManager().getConfigurationEntity()
               .addChild("Modules", builder -> builder
                   .description("The modules installed on this gateway")
                   .navigation("Platform", b -> b.navAction("View Modules", "/app/platform/system/modules"))
                   .children(this::getModuleCount, () -> getModules()
                       .stream()
                       .map(module -> new EntityBuilder(module.getInfo().getName())
                           .description(b -> b.description(module.getInfo().getDescription())
                                              .addDetail("version", module.getInfo().getVersion().toString())
                                              .addDetail("vendor", module.getInfo().getVendorName()))
                           .diagnostics(context, b -> b.healthcheck(
                               "status",
                               "modules.%s.state".formatted(module.getInfo().getId())))
                           .enablement(() -> module.getState() != ModuleState.INACTIVE)
                           .build())));
    }

    /**
     * An exception from one module is logged and the phase continues with the next module. A
     * dependency cycle aborts the whole phase.
     */
    private void runStartupPhase(FragileConsumer<ModuleInstance, Exception> runner) {
        List<ModuleInstance> toRun = getModuleInstances();

        try {
            toRun.sort(ModuleInstance.comparator(toRun));

            for (ModuleInstance mod : toRun) {
                try {
                    runner.accept(mod);
                } catch (Exception ex) {
                    log.error("Error starting up module " + mod.getInfo().getId(), ex);
                }
            }
        } catch (DependencyCycleException e) {
            log.error("Error in ModuleManager.runStartupPhase()", e);
        }
    }

    /**
     * Modules shut down in reverse dependency order, so dependents stop before the modules they
     * depend on.
     */
    public void shutdown() {
        long start = System.currentTimeMillis();
        log.info("ModuleManager shutting down...");

        context.getWebResourceManager().removeServlet("moduledocs");

        List<ModuleInstance> toShutdown = getModuleInstances();

        try {
            toShutdown.sort(ModuleInstance.reverseComparator(toShutdown));

            for (ModuleInstance mod : toShutdown) {
                mod.shutdown();
            }
        } catch (DependencyCycleException e) {
            log.error("Error in ModuleManager.shutdown()", e);
        }

        // A size change since the snapshot means the map changed during shutdown. That is logged,
        // and the map is cleared either way.
        synchronized (modules) {
            if (modules.size() != toShutdown.size()) {
                log.warn("A module may not have been shutdown...");
            }
            modules.clear();
        }

        // Dropping the loaders together with the cache means resolveClass returns no class from a
        // shut-down module.
        moduleClassloaders.clear();
        moduleClassCache.invalidateAll();

        licenseManager.shutdown();

        context.getRedundancyManager().removeMessageHandler(MSG_UNINSTALL_MODULE);
        context.getRedundancyManager().removeMessageHandler(MSG_QUARANTINE_DELETE_MODULE);

        log.infof("ModuleManager shut down in %d ms", System.currentTimeMillis() - start);
    }

    /**
     * Names are sorted case-insensitively so the hash input order stays stable. Each active module
     * updates a scope hash at most once, and updates the all-scopes hash once per scope it covers.
     * For example, jars with scopes 1 and 3 update the gateway hash once, the designer hash once,
     * and the all-scopes hash twice.
     */
    private void updateVersionHashes() {
        synchronized (modules) {
            List<String> moduleNames = new ArrayList<>(modules.keySet());
            moduleNames.sort(String.CASE_INSENSITIVE_ORDER);

            // scope bits: 1 = gateway, 2 = designer, 4 = client, 7 = all scopes
            Version v = BundleUtil.get().getPlatformVersion();
            // New hashes are built in locals and assigned only after every module is processed,
            // all under the map lock.
            ScopeVersionHash clientHash = new ScopeVersionHash(4, v);
            ScopeVersionHash designerHash = new ScopeVersionHash(2, v);
            ScopeVersionHash gatewayHash = new ScopeVersionHash(1, v);
            ScopeVersionHash allScopesHash = new ScopeVersionHash(7, v);

            for (String s : moduleNames) {
                ModuleInstance module = modules.get(s);
                if (module.isActive()) {
                    boolean g = false;
                    boolean d = false;
                    boolean c = false;

                    ModuleInfo info = module.getInfo();

                    for (ModuleInfo.JarInfo jar : info.getJars()) {
                        if (!g && ((jar.getScope() & 1) == 1)) {
                            gatewayHash.update(info.getId(), info.getVersion().getBuildNumber());
                            allScopesHash.update(info.getId(), info.getVersion().getBuildNumber());
                            g = true;
                        }

                        if (!d && ((jar.getScope() & 2) == 2)) {
                            designerHash.update(info.getId(), info.getVersion().getBuildNumber());
                            allScopesHash.update(info.getId(), info.getVersion().getBuildNumber());
                            d = true;
                        }

                        if (!c && ((jar.getScope() & 4) == 4)) {
                            clientHash.update(info.getId(), info.getVersion().getBuildNumber());
                            allScopesHash.update(info.getId(), info.getVersion().getBuildNumber());
                            c = true;
                        }
                    }
                }
            }

            this.clientHash = clientHash;
            this.designerHash = designerHash;
            this.gatewayHash = gatewayHash;
            this.allHash = allScopesHash;

            // If the version hash changes rebuild the cache
            if (resourceLocator != null) {
                resourceLocator.clearCache();
            }
        }
    }

    /**
     * Events for ids that are not loaded are ignored. Objects.equals handles null states, so the
     * setter runs only on an actual change.
     */
    private void onLicenseStateUpdated(LicenseStateUpdateEvent e) {
        ModuleInstance module = modules.get(e.getModuleId());
        if (module != null) {
            LicenseState oldState = module.getLicenseState();
            LicenseState newState = e.getLicenseState();

            if (!Objects.equals(oldState, newState)) {
                String id = module.getInfo().getId();
                log.debugf("Module \"%s\" licence state = %s", id, newState);
                module.setLicenseState(newState);
            }
        }
    }

    /**
     * Copying under the lock lets callers sort and iterate without holding it.
     */
    private List<ModuleInstance> getModuleInstances() {
        synchronized (modules) {
            return new ArrayList<>(modules.values());
        }
    }

    /**
     * Returns null both for a class that no module loader has and for a lookup failure. A miss is
     * cached, so it is not searched again until shutdown invalidates the cache.
     */
    public Class<?> resolveClass(String className) {
        try {
            Class<?> clazz = moduleClassCache.get(className);
            return clazz == ModuleCacheLoader.NotFoundPlaceholder.class ? null : clazz;
        } catch (ExecutionException e) {
            log.errorf("Error loading class: %s", className, e);
            return null;
        }
    }

    /**
     * Adds every match from every module loader to the caller's set. The set removes duplicate
     * URLs, and a null enumeration is skipped.
     */
    public void findResources(String name, Set<URL> collection) throws IOException {
        for (NonLockingUrlClassLoader cl : moduleClassloaders) {
            Enumeration<URL> en = cl.findResources(name);
            while (en != null && en.hasMoreElements())
                collection.add(en.nextElement());
        }
    }

    /**
     * Only ACTIVE modules with a hook are returned, as an unmodifiable snapshot.
     */
    public List<GatewayModule> getGatewayModules() {
        synchronized (modules) {
            List<GatewayModule> list = new ArrayList<>(modules.size());

            for (GatewayModule module : modules.values()) {
                if (module.getState() == ModuleState.ACTIVE && module.getHook() != null) {
                    list.add(module);
                }
            }

            return Collections.unmodifiableList(list);
        }
    }

    /**
     * Covers every module that has a hook, whatever its state. A module whose hook throws, even an
     * Error, is reported through LogUtil.logOncePerMinute and contributes nothing.
     */
    public List<IdbMigrationStrategy> getAllMigrationStrategies() {
        synchronized (modules) {
            return modules.values()
                          .stream()
                          .filter(Objects::nonNull)
                          .flatMap(moduleInstance -> {
                              GatewayModuleHook hook = moduleInstance.getHook();
                              if (hook == null) {
                                  return Stream.empty();
                              }
                              try {
                                  return hook.getRecordMigrationStrategies().stream();
                              } catch (Throwable e) {
                                  String id = moduleInstance.getInfo().getId();
                                  LogUtil.logOncePerMinute(log, Level.ERROR, Level.TRACE,
                                          String.format("Error getting record migration strategies for module %s", id),
                                          e
                                  );
                                  return Stream.empty();
                              }
                          })
                          .toList();
        }
    }

    /**
     * Collects extension points the same way, then keeps only those whose resource type equals the
     * requested type.
     */
    public Collection<? extends ExtensionPoint<?>> getExtensionPoints(ResourceType type) {
        synchronized (modules) {
            return modules.values()
                .stream()
                .filter(Objects::nonNull)
                .flatMap(moduleInstance -> {
                    GatewayModuleHook hook = moduleInstance.getHook();
                    if (hook == null) {
                        return Stream.empty();
                    }
                    try {
                        return hook.getExtensionPoints().stream();
                    } catch (Throwable e) {
                        String id = moduleInstance.getInfo().getId();
                        LogUtil.logOncePerMinute(log, Level.ERROR, Level.TRACE,
                            String.format("Error getting extension points for module %s", id),
                            e
                        );
                        return Stream.empty();
                    }
                })
                .filter(ep -> ep.resourceType().equals(type))
                .toList();
        }
    }

    /**
     * Counts loaded instances only; quarantined modules are not included.
     */
    public int getModuleCount() {
        return modules.size();
    }

    /**
     * The copy is taken under the lock and sorted by name, case-insensitively, outside it.
     */
    @Override
    public List<GatewayModule> getModules() {
        List<GatewayModule> list;

        synchronized (modules) {
            list = new ArrayList<>(modules.values());
        }

        list.sort((o1, o2) -> o1.getInfo().getName().compareToIgnoreCase(o2.getInfo().getName()));
        return Collections.unmodifiableList(list);
    }

    /**
     * Returns info for active modules in a mutable list that the caller owns.
     */
    @Override
    public List<ModuleInfo> getActiveModules() {
        synchronized (modules) {
            List<ModuleInfo> list = new ArrayList<>(modules.size());

            for (ModuleInstance module : modules.values()) {
                if (module.isActive()) {
                    list.add(module.getInfo());
                }
            }

            return list;
        }
    }

    public ModuleConfiguration getConfiguration() {
        return moduleConfig;
    }

    /**
     * First adds one object per loaded module. Then getDisabledModules adds a second object,
     * without a name, for each disabled module that is loaded; its lookup finds an instance
     * because that method only returns loaded ids.
     */
    public JsonArray getModuleInfoAsJson() {
        JsonArray json = new JsonArray();
        synchronized (modules) {
            modules.values().forEach((theModule) -> {
                JsonObject moduleJson = new JsonObject();
                ModuleInfo moduleInfo = theModule.getInfo();
                String moduleId = moduleInfo.getId();
                moduleJson.addProperty(KEY_MODULE_ID, moduleId);
                moduleJson.addProperty(KEY_MODULE_NAME, moduleInfo.getName());
                moduleJson.addProperty(KEY_MODULE_CRC, moduleInfo.getCrc());
                moduleJson.addProperty(KEY_MODULE_STATE, theModule.getState().name());
                moduleJson.addProperty(KEY_MODULE_ENABLED, moduleConfig.isEnabled(moduleId));
                json.add(moduleJson);
            });
        }

        List<String> disabledModuleIds = getDisabledModules();
        disabledModuleIds.forEach((id) -> {
            ModuleInstance disabledModule = getLoadedModule(id);
            JsonObject moduleJson = new JsonObject();
            moduleJson.addProperty(KEY_MODULE_ID, id);
            moduleJson.addProperty(KEY_MODULE_STATE, disabledModule.getState().name());
            moduleJson.addProperty(KEY_MODULE_ENABLED, moduleConfig.isEnabled(id));
            moduleJson.addProperty(KEY_MODULE_CRC, disabledModule.getInfo().getCrc());
            json.add(moduleJson);
        });

        return json;
    }

    /**
     * Returns ids that are disabled in config and also loaded. Quarantined-only entries are
     * excluded.
     */
    public List<String> getDisabledModules() {
        return moduleConfig.stream()
                           .filter(e -> e.getValue().isDisabled() && getModule(e.getKey()) != null)
                           .map(Map.Entry::getKey)
                           .toList();
    }

    /**
     * && binds tighter than ||, so active modules are always included, and loadable or running
     * ones are added only when pendingModulesOk is true.
     */
    public List<ModuleInstance> getLoadedModulesFull(boolean pendingModulesOk) {
        synchronized (modules) {
            List<ModuleInstance> list = new ArrayList<>(modules.size());

            for (ModuleInstance module : modules.values()) {
                if (pendingModulesOk && module.isLoadableOrRunning() || module.isActive()) {
                    list.add(module);
                }
            }

            return list;
        }
    }

    /**
     * Hook calls run while holding the map lock. Each module's failure is logged without stopping
     * the rest.
     */
    public void initializeScriptManager(ScriptManager scriptManager) {
        synchronized (modules) {
            for (ModuleInstance module : modules.values()) {
                if (module.isLoadableOrRunning()) {
                    try {
                        if (module.getHook() != null) {
                            module.getHook().initializeScriptManager(scriptManager);
                        }
                    } catch (Exception ex) {
                        log.errorf("Module %s failed to initialize script environment.".formatted(module.getInfo().getName()), ex);
                    }
                }
            }
        }
    }

    public ModuleInstance getLoadedModule(String id) {
        synchronized (modules) {
            return modules.get(id);
        }
    }

    @Override
    public GatewayModule getModule(String id) {
        synchronized (modules) {
            return modules.get(id);
        }
    }

    /**
     * Only running modules are searched. A module matches on its hook's mount path alias, or on
     * its id when there is no alias. With several matches, the result depends on HashMap iteration
     * order; with none, it is null.
     */
    @Nullable
    GatewayModule findModuleByMountPath(String mountPath) {
        synchronized (modules) {
            return modules.values()
                .stream()
                .filter(ModuleInstance::isRunning)
                .filter(m -> {
                    return mountPath.equals(m.getHook().getMountPathAlias().orElse(m.getInfo().getId()));
                }).findFirst()
                .orElse(null);
        }
    }

    /**
     * Only 1, 2, 4 and 7 are accepted, so a combined value such as 3 throws. The result is null
     * until init has computed the hashes.
     */
    @Override
    public ScopeVersionHash getVersionHash(int scope) {
        // scope bits: 1 = gateway, 2 = designer, 4 = client, 7 = all scopes
        return switch (scope) {
            case 1 -> gatewayHash;
            case 2 -> designerHash;
            case 4 -> clientHash;
            case 7 -> allHash;
            default -> throw new IllegalArgumentException("Unknown scope: " + scope);
        };
    }

    /**
     * Includes every loaded module, whatever its state. A cycle throws DependencyCycleException.
     */
    ModuleDependencyGraph createModuleDependencyGraph() throws DependencyCycleException {
        List<ModuleInfo> allModules;
        synchronized (modules) {
            allModules = modules.values()
                                .stream()
                                .map(ModuleInstance::getInfo)
                                .toList();
        }
        return new ModuleDependencyGraph(allModules, 1);
    }

    /**
     * Either the system property or a "developer" flag on the platform license allows unsigned
     * modules. Without a platform license, only the property counts.
     */
    public boolean isAllowUnsigned() {
        return SystemProps.ALLOW_UNSIGNED_MODULES.getValue() ||
            licenseManager.getPlatformLicense()
                          .map(details -> details.checkFlag("developer"))
                          .orElse(false);
    }

    /**
     * A Map's keySet is backed by the map, so this view reflects later quarantine changes.
     */
    public Collection<ModuleInfo> getQuarantinedModules() {
        return quarantinedModules.keySet();
    }

    public @Nullable Integer getQuarantineReason(@NonNull ModuleInfo moduleInfo) {
        return quarantinedModules.get(moduleInfo);
    }

    /**
     * Texts are joined with single spaces in the order certificate, license, developer. For
     * example, reason 3 yields the NoCert text followed by the NoLicense text. A null or zero
     * reason yields an empty string.
     */
    public @NonNull String getQuarantineReasonString(@NonNull ModuleInfo moduleInfo) {
        StringBuilder reasonSB = new StringBuilder();
        Integer reason = getQuarantineReason(moduleInfo);
        if (reason != null) {
            if ((reason & 0x2) != 0) {
                reasonSB.append(BundleUtil.i18n("Config.Modules.Quarantine.Reason.NoCert"));
            }
            if ((reason & 0x1) != 0) {
                if (!reasonSB.isEmpty()) reasonSB.append(" ");
                reasonSB.append(BundleUtil.i18n("Config.Modules.Quarantine.Reason.NoLicense"));
            }
            if ((reason & 0x4) != 0) {
                if (!reasonSB.isEmpty()) reasonSB.append(" ");
                reasonSB.append(BundleUtil.i18n("Config.Modules.Quarantine.Reason.NoDev"));
            }
        }

        return reasonSB.toString();
    }

    /**
     * Replaces any reason already stored for an equal ModuleInfo.
     */
    public void addToQuarantine(ModuleInfo moduleInfo, int reason) {
        quarantinedModules.put(moduleInfo, reason);
    }

    /**
     * Returns the stored key rather than the argument. installModule relies on this, because the
     * stored info carries the install path of the quarantined file. Returns null when nothing
     * matches.
     */
    public ModuleInfo removeFromQuarantine(@NonNull ModuleInfo moduleInfo) {
        ModuleInfo modInfo = quarantinedModules.keySet()
                .stream()
                .filter((m) -> m.equals(moduleInfo))
                .findFirst()
                .orElse(null);
        if (modInfo != null) {
            quarantinedModules.remove(modInfo);
        }
        return modInfo;
    }

    public LicenseManagerImpl getLicenseManager() {
        return this.licenseManager;
    }

    /**
     * The license the gateway runs on, as the license manager reports it; null in trial mode.
     */
    public com.garvozo.ignition.common.licensing.License getLicense() {
        return this.licenseManager.getLicense();
    }

    /**
     * Counts the license modes of ACTIVE modules that have a license state. Every mode is
     * pre-filled with zero, so the lookups never hit a missing key. For example, 2 trial and 0
     * activated gives AllInDemo; 1 trial and 1 activated gives SomeInDemo.
     */
    @Override
    public DemoCountdownState getDemoCountdownState() {

        // First count up all of the licensing modes.
        EnumMap<LicenseMode, MutableInt> counters = new EnumMap<>(LicenseMode.class);
        for (LicenseMode mode : LicenseMode.values()) {
            counters.put(mode, new MutableInt(0));
        }

        getModules().stream().filter(theModule -> ModuleState.ACTIVE == theModule.getState())
                .map(GatewayModule::getInfo)
                .map(ModuleInfo::getLicenseState)
                .filter(Objects::nonNull)
                .forEach(state -> {
                    counters.get(state.getLicenseMode()).increment();
                });
        
        int activated = counters.get(LicenseMode.Activated).intValue();
        int trial = counters.get(LicenseMode.Trial).intValue();

        if (trial > 0 && activated == 0) {
            return DemoCountdownState.AllInDemo;
        } else if (trial > 0 && activated > 0) {
            return DemoCountdownState.SomeInDemo;
        } else {
            return DemoCountdownState.NoneInDemo;
        }
    }

    /**
     * Installs a module in the modules directory for the gateway.  The gateway will be restarted to load the new
     * module.
     *
     * @param moduleFileName the name of the module.
     * @param bytes          the data for the module.
     */
    public void installModule(@NonNull String moduleFileName, byte[] bytes) throws Exception {
        // An empty name or zero bytes is rejected before anything is written.
        if (moduleFileName.isEmpty() || bytes.length == 0) {
            throw new Exception("Cannot install module for empty file.");
        }

        File moduleRoot = ModuleUtil.getModuleRoot(context);

        // Temporarily install the module. This will allow createInstanceFromFile to throw an error so we can inform the
        // user before we actually restart the gateway. If it does error, we will remove the module before the restart.
        try {
            // Info is read from the bytes before writing, because whether the module is an upgrade
            // decides the target directory.
            ModuleInfo modInfo = ModuleUtil.extractModuleInfo(bytes);
            boolean isUpgrade = isModuleUpgrade(modInfo);
            // Note: InstallType.USER_INSTALL includes the no-upgrade use case
            InstallType installType = isUpgrade ? InstallType.USER_UPGRADE : InstallType.USER_INSTALL;

            if (isUpgrade) {
                moduleRoot = new File(moduleRoot, PENDING_UPGRADE_DIR);
            }

            Path absoluteModlFilePath;

            // A quarantined module's existing file is reused through the install path of its
            // stored info. The uploaded bytes are not written in that case.
            if (quarantinedModules.containsKey(modInfo)) {
                modInfo = removeFromQuarantine(modInfo);
                absoluteModlFilePath = Path.of(modInfo.getInstallPath());
            } else {
                GatewayUtils.createFile(moduleRoot, moduleFileName, bytes);
                absoluteModlFilePath = Paths.get(moduleRoot.getAbsolutePath(), moduleFileName);
            }

            // createInstanceFromFile throws verification and load errors, so the catch blocks below
            // remove the file before any restart is registered or the install is audited.
            createInstanceFromFile(absoluteModlFilePath.toFile(), installType);

            // Registered for both fresh installs and upgrades; the new code runs only after the
            // restart.
            context.getRestartTasksManager().registerRequiredRestart("Module Installed: %s".formatted(modInfo.getId()));

            maybeAuditAction("install", modInfo);
        }
        catch (ModuleVerificationException e) {
            // Removes moduleFileName from moduleRoot, which is the pending-upgrade directory for
            // upgrades, then rethrows so the caller sees the failure.
            GatewayUtils.removeFile(moduleRoot, moduleFileName);
            log.info(String.format("Module cannot be verified. Module %s has been uninstalled.", moduleFileName));
            throw e;
        } catch (ModuleLoadException e) {
            // Delete the module file in case it somehow was able to pass verification but still errored out.
            GatewayUtils.removeFile(moduleRoot, moduleFileName);
            log.info(String.format("Module load failed. Module %s has been uninstalled.", moduleFileName));
            throw e;
        }
    }

    /**
     * An upgrade means a module with the same id is already loaded.
     */
    private boolean isModuleUpgrade(ModuleInfo moduleInfo) {
        synchronized (modules) {
            return modules.containsKey(moduleInfo.getId());
        }
    }

    /**
     * Makes the same upgrade-or-install choice as installModule. It returns the pending-upgrade
     * subdirectory of the given root, or the root itself.
     */
    public File getModuleUpgradePathFor(File moduleRoot, byte[] bytes) throws Exception {
        ModuleInfo info = ModuleUtil.extractModuleInfo(bytes);

        if (isModuleUpgrade(info)) {
            return new File(moduleRoot, PENDING_UPGRADE_DIR);
        }

        return moduleRoot;
    }

    /**
     * Marks a module for uninstallation by its moduleId, or removes it right away if it is not in use.
     *
     * @param moduleId the module to uninstall
     * @return true if the module was marked for uninstall, false otherwise.
     */
    public boolean uninstallModule(String moduleId) {
        // An id that is not loaded but has a config entry is quarantine-only. Its entry is
        // removed, and its file is deleted: the staged upgrade file when one is pending, otherwise
        // the main file. The path is tried as given first, then relative to the module root. The
        // result is true even if no file was found, and false only on an IOException or when no
        // entry exists.
        synchronized (modules) {
            if (!modules.containsKey(moduleId)) {
                ModuleConfiguration.Entry entry = moduleConfig.getModuleConfigEntry(moduleId);
                if (entry != null) {
                    // This is a module that is in quarantine only

                    //Remove from config
                    moduleConfig.remove(moduleId);

                    // Need to delete the file from disk directly
                    String moduleFilePath = entry.shouldUpgrade() ? entry.upgradeFilename() : entry.filename();
                    try {
                        // check for both full and relative paths
                        if (moduleFilePath != null) {
                            File moduleFile = new File(moduleFilePath);
                            if (moduleFile.exists()) {
                                deleteFromQuarantine(moduleFile, ModuleUtil.readModuleInfo(moduleFile));
                            } else {
                                moduleFile = ModuleUtil.getModuleRoot(context).toPath().resolve(moduleFilePath).toFile();
                                if (moduleFile.exists()) {
                                    deleteFromQuarantine(moduleFile, ModuleUtil.readModuleInfo(moduleFile));
                                }
                            }
                        }

                        return true;
                    } catch (IOException e) {
                        log.errorf("Error deleting quarantined module file %s: %s", moduleFilePath, e.getMessage());
                        return false;
                    }
                }

                return false;
            }

            ModuleInstance instance = modules.get(moduleId);
            // The instance can refuse uninstallation; nothing is changed in that case.
            if (!instance.allowUninstall()) {
                log.warnf("Module '%s' cannot be uninstalled", moduleId);
                return false;
            }

            // In these states the module is removed right away: map entry, config entry and file.
            // A file delete failure is only logged. When this node is the redundancy master, the
            // backup is told to do the same, and the module's health check is unregistered.
            if (instance.getState() == ModuleState.PENDING
                || instance.getState() == ModuleState.INACTIVE
                || (instance.getState() == ModuleState.FAULTED && ModuleFaultCause.MissingDependency.equals(instance.getFaultCause()))) {

                modules.remove(moduleId);
                moduleConfig.remove(moduleId);

                String path = instance.getInfo().getInstallPath();
                try {
                    Files.delete(Path.of(path));
                } catch (Exception e) {
                    log.errorf("Error uninstalling module %s: File %s could not be deleted", moduleId, path);
                }

                if (context.getRedundancyManager().isRedundancyEnabled() && context.getRedundancyManager().isMaster()) {
                    try {
                        log.infof("Module '%s' is currently inactive, it will be immediately uninstalled on the backup node as well", moduleId);
                        context.getRedundancyManager().dispatchOneShotMsg(MSG_UNINSTALL_MODULE, new RedundancyMessage<>(moduleId));
                    } catch (Exception e) {
                        log.errorf("Could not send module uninstall message to redundant backup", e);
                    }
                }

                context.getHealthCheckRegistry().unregister("modules.%s.state".formatted(moduleId));
            } else {
                // Something is being used by this module, this means we need to perform a full restart

                // If the module we're uninstalling is in upgrade it means there is a orphaned upgrade file.
                // We should find it and clean it up.
                ModuleConfiguration.Entry moduleConfigEntry = moduleConfig.getModuleConfigEntry(moduleId);
                if (moduleConfigEntry != null && moduleConfigEntry.shouldUpgrade()) {
                    Path upgradeFilePath = Path.of(moduleConfigEntry.upgradeFilename());

                    try {
                        log.debugf("Deleting stale upgrade file '%s'", upgradeFilePath);
                        Files.deleteIfExists(upgradeFilePath);
                    } catch (IOException e) {
                        log.errorf("Error deleting pending upgrade file '%s'", upgradeFilePath, e);
                    }
                }

                // Set the module as 'uninstall' in the config and set a restart flag
                moduleConfig.markUninstallOnStartup(moduleId);
                // Every other state defers the removal: the config flag makes the next init delete
                // the file through uninstallModules.
                context.getRestartTasksManager().registerRequiredRestart("Module Uninstalled: %s".formatted(moduleId));
            }

            // Reached by both the immediate and the deferred path, and both report true.
            maybeAuditAction("uninstall", instance.getInfo());
            return true;
        }
    }

    /**
     * Deletes a previously uninstalled, quarantined module from disk
     *
     * @throws IOException if the file could not be deleted
     */
    public void deleteFromQuarantine(File moduleFile, @Nullable ModuleInfo moduleInfo) throws IOException {
        // Files.deleteIfExists returns false when the file is already gone, which is reported as
        // an IOException. With a null moduleInfo the file is deleted, but quarantine, backup and
        // audit cleanup are skipped.
        boolean success = Files.deleteIfExists(moduleFile.toPath());
        if (success) {
            if (moduleInfo == null) {
                // We've deleted the file but we can't handle further cleanup w/out a moduleInfo.
                return;
            }

            removeFromQuarantine(moduleInfo);

            if (context.getRedundancyManager().isRedundancyEnabled() && context.getRedundancyManager().isMaster()) {
                try {
                    log.infof("Module '%s' is currently quarantined, it will be immediately deleted on the backup node as well", moduleInfo.getId());
                    // Only the file name is sent; the backup's handler resolves it under its own
                    // module root.
                    context.getRedundancyManager().dispatchOneShotMsg(MSG_QUARANTINE_DELETE_MODULE, new RedundancyMessage<>(moduleFile.getName()));
                } catch (Exception e) {
                    log.errorf("Could not send module uninstall message to redundant backup", e);
                }
            }

            maybeAuditAction("delete from quarantine", moduleInfo);
        } else {
            throw new IOException(String.format("File %s could not be deleted", moduleFile.getAbsolutePath()));
        }
    }

    /**
     * Returns a copy, so callers can change it without affecting the manager.
     */
    Map<String, ModuleInstance> getInstanceMap() {
        synchronized (modules) {
            return new HashMap<>(modules);
        }
    }

    /**
     * Returns false for an unknown id or when the instance refuses. An already-disabled module
     * returns true with no change. Otherwise the config is flagged, the restart requirement is
     * adjusted and the action is audited.
     */
    public boolean disableModule(String moduleId) {
        if (!modules.containsKey(moduleId)) {
            return false;
        }

        ModuleInstance instance = modules.get(moduleId);
        if (!instance.allowEnableDisable()) {
            log.warnf("Module '%s' cannot be disabled", moduleId);
            return false;
        }

        if (!moduleConfig.isEnabled(moduleId)) {
            // Note - moduleConfig.isEnabled will be false prior to the module being loaded.
            // Given that it was loaded previously, re-affirm that it is disabled
            return true;
        }

        moduleConfig.markDisabledOnStartup(moduleId);
        updateRestartRequirement(instance, false);
        maybeAuditAction("disabled", modules.get(moduleId).getInfo());
        return true;
    }

    /**
     * The mirror image of disableModule: the same return rules, with the enabled flag set instead.
     */
    public boolean enableModule(String moduleId) {
        if (!modules.containsKey(moduleId)) {
            return false;
        }

        ModuleInstance instance = modules.get(moduleId);
        if (!instance.allowEnableDisable()) {
            log.warnf("Module '%s' cannot be enabled", moduleId);
            return false;
        }

        if (moduleConfig.isEnabled(moduleId)) {
            // Note - moduleConfig.isEnabled will be false until the module is loaded on startup.
            // Given that it was loaded previously, re-affirm that it is enabled
            return true;
        }

        moduleConfig.markEnabledOnStartup(moduleId);
        updateRestartRequirement(instance, true);
        maybeAuditAction("enabled", modules.get(moduleId).getInfo());
        return true;
    }

    /**
     * The opposite message is always withdrawn, and a restart is registered only when the request
     * differs from the startup snapshot. For example, a module enabled at startup that is disabled
     * registers "Module Disabled: x". Enabling it again withdraws that message, and since the
     * request now matches the startup state, nothing new is registered.
     */
    private void updateRestartRequirement(ModuleInstance instance, boolean toEnabled) {
        RestartTasksManager manager = context.getRestartTasksManager();
        String moduleId = instance.getInfo().getId();
        String enable = "Module Enabled: %s".formatted(moduleId);
        String disable = "Module Disabled: %s".formatted(moduleId);
        manager.unregisterRequiredRestart(toEnabled ? disable : enable);
        boolean initialEnabledState = Boolean.TRUE.equals(enabledAtStartup.get(moduleId));
        if (initialEnabledState != toEnabled) {
            manager.registerRequiredRestart(toEnabled ? enable : disable);
        }
    }

    ModuleConfiguration getModuleConfig() {
        return moduleConfig;
    }

    /**
     * Loaders are tried in the set's insertion order and the first that defines the class wins.
     * Class.forName with initialize true runs the class's static initializers. The placeholder is
     * returned when no loader has the class.
     */
    private class ModuleCacheLoader extends CacheLoader<String, Class<?>> {
        @Override
        public @NonNull Class<?> load(@NonNull String className) {
            for (ClassLoader cl : moduleClassloaders) {
                try {
                    return Class.forName(className, true, cl);
                } catch (ClassNotFoundException ignored) {
                } // try another classloader
            }

            return NotFoundPlaceholder.class;
        }

        /**
         * Private and empty, so it can never equal a module class. resolveClass turns it into
         * null.
         */
        private static final class NotFoundPlaceholder {
        }
    }

    /**
     * Acts only on a node that is not master, where it repeats the uninstall. On the master it
     * does nothing and returns "error".
     */
    public static class UninstallInactiveModuleHandler implements RedundancyMessageHandler<String> {
        private final GatewayContext gwContext;

        public UninstallInactiveModuleHandler(GatewayContext gwContext) {
            this.gwContext = gwContext;
        }

        @Override
        public String handle(RedundancyMessage<String> msg) throws Exception {
            boolean success = false;
            if (!gwContext.getRedundancyManager().isMaster()) {
                log.debugf("Uninstalling module '%s' on backup node", msg.getPayload());
                success = ((ModuleManagerImpl) gwContext.getModuleManager()).uninstallModule(msg.getPayload());
            }

            return success ? "success" : "error";
        }
    }

    /**
     * Resolves the file name under the backup's module root and refuses any path that normalizes
     * outside the root or to the root itself, for example "../x.modl". Returns "success", "File
     * not found" or "error", and null when this node is master.
     */
    public static class QuarantineDeleteModuleHandler implements RedundancyMessageHandler<String> {
        private final GatewayContext gwContext;

        public QuarantineDeleteModuleHandler(GatewayContext gwContext) {
            this.gwContext = gwContext;
        }

        @Override
        public String handle(RedundancyMessage<String> msg) throws Exception {
            if (!gwContext.getRedundancyManager().isMaster()) {
                log.debugf("Deleting module '%s' from quarantine on backup node", msg.getPayload());
                Path moduleRoot = ModuleUtil.getModuleRoot(gwContext).toPath().toAbsolutePath().normalize();
                Path targetPath = moduleRoot.resolve(msg.getPayload()).normalize();
                if (!targetPath.startsWith(moduleRoot) || targetPath.equals(moduleRoot)) {
                    log.warnf("Module file '%s' is not located in the modules directory, it cannot be deleted", msg.getPayload());
                    return "error";
                }
                boolean deleted = Files.deleteIfExists(targetPath);
                if (deleted) {
                    AuditManager auditManager = gwContext.getAuditManager();
                    AuditProfile gatewayAuditProfile = auditManager.getGatewayAuditProfile();
                    if (gatewayAuditProfile != null) {
                        recordAuditAction(auditManager, gatewayAuditProfile, "delete from module quarantine", msg.getPayload());
                    }
                    return "success";
                } else {
                    log.warnf("Module file '%s' not found on redundant backup, it cannot be deleted", targetPath);
                    return "File not found";
                }
            }

            return null;
        }
    }

    /**
     * Does nothing when no gateway audit profile exists. The target text has the form "module
     * <name> (<id>) <verbose version>".
     */
    private void maybeAuditAction(String moduleAction, ModuleInfo moduleInfo) {
        AuditManager auditManager = context.getAuditManager();
        AuditProfile gatewayAuditProfile = auditManager.getGatewayAuditProfile();
        if (gatewayAuditProfile != null) {
            String actionValue = String.format("module %s (%s) %s", moduleInfo.getName(), moduleInfo.getId(), moduleInfo.getVersion().getVerboseString());
            recordAuditAction(auditManager, gatewayAuditProfile, moduleAction, actionValue);
        }
    }

    /**
     * Falls back to AuditContext.unknown when no audit context is current. Each record is tagged
     * as GatewayConfigUpdated; the module description goes in the action target and the action
     * word ("install", "uninstall" and so on) in the action value.
     */
    private static void recordAuditAction(AuditManager auditManager, AuditProfile auditProfile, String moduleAction, String actionValue) {
        AuditContext auditContext = auditManager.getAuditContext().orElseGet(AuditContext.unknown(1));
        auditProfile.audit(
                auditContext.toRecordBuilder()
                        .setAction(AuditAction.GatewayConfigUpdated.toString())
                        .setActionTarget(actionValue)
                        .setActionValue(moduleAction)
                        .build()
        );
    }
}
