package com.garvozo.ignition.gateway.modules;

import com.codahale.metrics.health.HealthCheck;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.licensing.LicenseMode;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.licensing.LicenseUpdatedMessage;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.modules.DependencyCycleException;
import com.garvozo.ignition.common.modules.ModuleDependencyGraph;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.modules.ModuleLoadException;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.Platform;
import com.garvozo.ignition.gateway.bootstrap.NonLockingUrlClassLoader;
import com.garvozo.ignition.gateway.dataroutes.RouteGroupImpl;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.GatewayModuleHook;
import com.garvozo.ignition.gateway.model.ModuleFaultCause;
import com.garvozo.ignition.gateway.model.ModuleState;
import com.garvozo.ignition.gateway.util.GatewayUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.MDC;

/**
 * This class is a module loaded within a {@link ModuleManager}.
 */
public class ModuleInstance implements GatewayModule
{
    // ========================= Class Variables ========================= //

    private static final LoggerEx log = new LoggerEx.Builder().build(ModuleInstance.class.getSimpleName());

    // ========================= Instance Variables ========================= //

    /**
     * The module file.
     */
    private final File moduleFile;

    /**
     * The cache of extracted resources. An empty Optional indicates an {@link IOException} encountered previously.
     */
    private final Map<String, Optional<byte[]>> resources = Maps.newConcurrentMap();

    private final ModuleContextWrapper contextWrapper;

    /**
     * The gateway ModuleManager responsible for managing the lifecycle of this module. This field must not be null.
     */
    private final ModuleManagerImpl manager;

    /**
     * The current state.
     */
    private ModuleState state = ModuleState.PENDING;

    private final Map<ModuleState, LocalDateTime> stateTimestamp = Maps.newConcurrentMap();

    /**
     * reason if module state is faulted
     */
    private Throwable faultReason;

    /**
     * cause (if applicable) of FAULT'ed Module state
     */
    private ModuleFaultCause faultCause = ModuleFaultCause.Other;

    /**
     * The module information; should not be null so that the module can be identified.
     */
    private final ModuleInfo info;

    /**
     * The module's classloader. Will be null if the module is disabled, or failed at some point during its lifecycle.
     */
    private ModuleClassLoader classloader;

    /**
     * The hook to the internal module functionality; will be null if the module is disabled, or failed at some point
     * during its lifecycle.
     */
    private GatewayModuleHook hook;

    private RouteGroupImpl routes;

    /**
     * Map containing the jar files of a module that have client or designer scope.
     * <b>Key</b> is the {@link JarFile#getName() name} of the jar file.
     */
    private Map<String, JarFile> externalJarFiles;

    ModuleInstance(File moduleFile, ModuleInfo info, ModuleManagerImpl manager) throws IOException, ModuleLoadException {
        this.manager = manager;
        this.moduleFile = moduleFile;
        this.info = Preconditions.checkNotNull(info, "ModuleInfo cannot be null.");

        if (info.getId() == null || info.getId().isEmpty()) {
            ModuleLoadException exception = new ModuleLoadException("Module id cannot be empty");
            faulted(exception, ModuleFaultCause.Other);
            throw exception;
        }

        String moduleId = info.getId();

        String certCN = ModuleUtil.readModuleCertCommonName(moduleFile);
        String vendorName = "Unknown Author";

        if (certCN != null) {
            vendorName = certCN;
        } else if (!manager.isAllowUnsigned()) {
            // Faulting here does not stop construction: the instance is still built so the module
            // can be listed with its fault, and later lifecycle steps skip it because the state is
            // FAULTED.
            faulted(new ModuleLoadException("Unsigned modules not allowed"), ModuleFaultCause.Other);
        } else if (ModuleUtil.isIAModule(moduleId)) {
            // no cert to read
            vendorName = "Northwind Controls Co.";
        } else if (ModuleUtil.isSepasoftModule(moduleId)) {
            vendorName = "Harbor Works Co.";
        } else if (ModuleUtil.isCirrusLinkModule(moduleId)) {
            vendorName = "Lantern Peak Systems Co.";
        } else if (ModuleUtil.isDesignServicesFingerprint(info)) {
            vendorName = "Northwind Controls - Field Team";
        } else if (info.getVendorName() != null) {
            vendorName = info.getVendorName();
        } else {
            vendorName = "Unknown Author";
        }

        info.setVendorInfo(info.getVendorId(), vendorName, info.getVendorContactInfo());

        // A failure while checking the signature faults the module, but construction carries on so
        // the instance stays identifiable.
        try {
            if (ModuleUtil.isSelfSigned(moduleFile)) {
                info.setSelfSigned();
            }
        }
        catch (Exception e) {
            // Failed to evaluate whether module is self-signed
            faulted(e, ModuleFaultCause.Other);
        }

        this.externalJarFiles = new HashMap<>();
        this.contextWrapper = new ModuleContextWrapper(manager.context);

        // Verify that the gateway is at least the required version
        Version requiredVersion = info.getRequiredIgnitionVersion();
        Version actualVersion = BundleUtil.get().getPlatformVersion();
        // Dev builds on either side skip the version check. Otherwise the major and minor numbers
        // must match exactly, so a module requiring 8.1 on an 8.3 gateway faults with a
        // major-version cause. Only a newer patch level within the same major and minor faults as
        // too old.
        if (!requiredVersion.isDev() && !actualVersion.isDev()) {

            if (actualVersion.getMajor() != requiredVersion.getMajor() ||
                actualVersion.getMinor() != requiredVersion.getMinor() ) {

                String faultMessage = BundleUtil.i18n("ModuleManager.MajorVersionMismatch", info.getName(), requiredVersion, actualVersion);
                log.warn(faultMessage);
                this.faulted(new ModuleLoadException(faultMessage), ModuleFaultCause.IgnitionMajorVersionDifference);
            }
            else if (requiredVersion.compareTo(actualVersion) > 0) {
                String faultMessage = BundleUtil.i18n("ModuleManager.VersionMismatch", info.getName(), requiredVersion);
                log.warn(faultMessage);
                this.faulted(new ModuleLoadException(faultMessage), ModuleFaultCause.IgnitionVersionTooOld);
            }
        }

        // The health check reads state and faultCause without holding the lock, so it can report a
        // slightly stale value. It is registered per module id.
        manager.context.getHealthCheckRegistry().register("modules.%s.state".formatted(info.getId()), new HealthCheck() {
            @Override
            protected Result check() throws Exception {
                if (state == ModuleState.FAULTED) {
                    return Result.unhealthy(faultCause.toString());
                }
                else {
                    return Result.healthy(state.toString());
                }
            }
        });
    }

    /**
     * State is set before reason and cause. All three are written under the instance lock, so
     * synchronized readers never see a FAULTED state paired with a mismatched reason.
     */
    private synchronized void faulted(Throwable reason, ModuleFaultCause cause){
        setState(ModuleState.FAULTED);
        this.faultReason = reason;
        this.faultCause = cause;
    }

    /* Returns a given resource from the module file.
     *
     * @param   path the resource path
     * @return  the contents of the resource file
     * @throws  IOException if the resource cannot be read
     */
    @Override
    public byte[] extractResource(String path) throws IOException {
        byte[] theResource;
        // Look in the cache first
        if (resources.containsKey(path)) {
            Optional<byte[]> cachedResource = resources.get(path);
            return cachedResource.orElseThrow(() -> new IOException("Resource '%s' not found".formatted(path)));
        }
        // Nothing in the cache
        try {
            theResource = GatewayUtils.unzipFile(moduleFile, path);
            resources.put(path, Optional.of(theResource));
            return theResource;
        }
        catch (IOException e) {
            resources.put(path, Optional.empty());
            throw e;
        }
    }

    /**
     * A user-friendly string representation of this module, intended for logs/errors/debug
     */
    @Override
    public String toString() {
        String id = info == null ? "n/a" : info.getId();
        return "ModuleInstance[id=\"%s\", state=\"%s\"]".formatted(id, state);
    }


    /**
     * Gets the state of this module.
     */
    @Override
    public synchronized ModuleState getState() {
        return state;
    }

    /**
     * Running needs both ACTIVE and a hook. A module with no gateway hook can be ACTIVE, but it
     * never counts as running.
     */
    public synchronized boolean isRunning() {
        return state == ModuleState.ACTIVE && hook != null;
    }

    /** @return whether this module can be disabled/enabled */
    public boolean allowEnableDisable() {
        // Only permit disabling/enabling if no staged enabled modules exist.
        return manager.getGatewayModulesEnabledIdentifiers().isEmpty();
    }
    /**
     * Uninstall is refused whenever enable/disable is refused. When an external modules folder is
     * set, the module file's canonical parent must equal that folder exactly; subfolders do not
     * qualify. A path that cannot be resolved denies the uninstall.
     */
    public boolean allowUninstall() {
        if (!allowEnableDisable()) {
            // No uninstall if enable/disable disallowed
            return false;
        }

        String externalFolder = SystemProps.EXTERNAL_MODULES_FOLDER.getValueOrNull();

        if (externalFolder == null || externalFolder.isEmpty()) {
            // No external module folder configured; so it's allowed to uninstall
            return true;
        }

        try {
            File externalFolderCanonicalFile   = new File(externalFolder).getCanonicalFile();
            File moduleFileCanonicalParentDir  = moduleFile.getCanonicalFile().getParentFile();

            // Only modules held directly in the external modules folder may be uninstalled
            return moduleFileCanonicalParentDir.equals(externalFolderCanonicalFile);
        }
        catch (IOException e) {
            log.error("Error resolving module canonical paths during uninstall permit check", e);
            return false;
        }
    }

    /**
     * Returns whether the module is loadable or currently running.
     * Loadable means not previously faulted i.e. PENDING or ACTIVE.
     */
    public synchronized boolean isLoadableOrRunning() {
        return state == ModuleState.PENDING || state == ModuleState.ACTIVE;
    }

    public synchronized boolean isActive() {
        return state == ModuleState.ACTIVE;
    }

    /**
     * Get throwable fault reason (if state is faulted).
     */
    @Override
    public synchronized Throwable getFaultReason() {
        return faultReason;
    }

    /**
     * get enumerated fault cause (if state is faulted).
     */
    @Override
    public synchronized ModuleFaultCause getFaultCause() {
        return faultCause;
    }

    // ========================= Module Flow Methods ========================= //
    /*
     * These methods control the lifecycle of the module. They are all package-private as they should only be used by
     * the internal lifecycle methods of the module manager.
     */
    /**
     * Called after a reboot finishes if this module was newly installed.
     */
    void postInstall() {
        setState(ModuleState.INACTIVE);
    }

    /**
     * Loads the module's classloader and hook. If the module isn't enabled, it is set INACTIVE.
     * If the module fails to load, it will be faulted - no further actions should be taken.
     */
    void load() {
        // A disabled module becomes INACTIVE without a classloader or hook, and setup, startup and
        // shutdown then skip it.
        if (!manager.getModuleConfig().isEnabled(info.getId())) {
            setState(ModuleState.INACTIVE);
            return;
        }

        // initialize the classloader so we can find dependencies
        try {
            initClassloader();
        } catch (ModuleLoadException e) {
            log.error("Error loading classloader for module \"" + info.getId() + "\".", e);
            // initClassloader has already faulted the module before throwing, so loading the hook
            // is skipped here.
            return;
        }

        // load hook classes
        try {
            loadHook();
        } catch (ModuleLoadException e) {
            log.error("Error loading hook classes for module \"" + info.getId() + "\".", e);
        }
    }

    /**
     * Internal method, initializes and sets this module's ClassLoader.
     * <p/>
     * After this method has executed, the module will either be PENDING or in a FAULTED state.
     * It expects to be called by the {@link #load()} method.
     */
    private void initClassloader() throws ModuleLoadException {
        // keeping for cleanliness, but be a little careful of de-bloating, it is very useful for debugging sometimes.
        ModuleState state = getState();
        log.debugf("LoadedModule['%s'].initClassloader() (state=%s)", info.getId(), state);

        // A module faulted earlier, in the constructor or by a version or signature check, never
        // gets a classloader.
        if (state == ModuleState.FAULTED) {
            return;
        }

        assert state == ModuleState.PENDING;

        // Actively load the module
        final String moduleId = info.getId();
        try {
            final List<ModuleClassLoader> supportingClassloaders = new ArrayList<>();
            final Map<String, ModuleInstance> modules = manager.getInstanceMap();
            final ModuleDependencyGraph graph = manager
                .createModuleDependencyGraph()
                .detectVersionMismatch(moduleId);
            // Missing dependencies fault the module only when they are required. Optional ones are
            // ignored. Faulting here does not abort the method, so the classloader is still built
            // and set.
            graph.getMissingDependencies(moduleId).forEach(missingModuleId -> {
                if (missingModuleId.required()) {
                    String message = BundleUtil.i18n("ModuleManager.MissingDependency", moduleId, missingModuleId.depId());
                    log.warn(message);
                    faulted(new ModuleLoadException(message), ModuleFaultCause.MissingDependency);
                }
            });
            // A required dependency that is present but neither ACTIVE nor PENDING (for example
            // INACTIVE or FAULTED) faults this module. A dependency with no instance is handled by
            // the missing-dependency check above.
            info.getDependencies().forEach(dep -> {
                ModuleInstance dependency = modules.get(dep.getModuleId());

                if (dep.isRequired()) {
                    // inactive or not loaded is a "fault" state, but only for required dependencies
                    if (dependency != null &&
                        !dependency.isActive() &&
                        dependency.getState() != ModuleState.PENDING) {

                        String message = BundleUtil.i18n("ModuleManager.InactiveDependency", moduleId,
                            dependency, dependency.getState());

                        log.warn(message);
                        faulted(new ModuleLoadException(message), ModuleFaultCause.MissingDependency);
                    }
                }
            });
            // Only supporting modules that are ACTIVE or PENDING give their classloaders as
            // parents. This relies on dependencies having their classloaders set before this
            // module, which is the dependency ordering given by the comparators below.
            graph.findRequiredModules(moduleId)
                .stream()
                .map(mi -> modules.get(mi.getId()))
                .forEach(supportingModule -> {
                    if (supportingModule.isActive() || supportingModule.getState() == ModuleState.PENDING) {
                        supportingClassloaders.add(supportingModule.getClassloader());
                    }
                });

            File jarFolder = GatewayUtils.getSubDir(
                manager.context.getSystemManager().getDataDir(),
                "jar-cache" + File.separator + moduleId);
            if (!jarFolder.exists() && !jarFolder.mkdirs()) {
                throw new ModuleLoadException("Unable to create jar cache folder for module \"" + moduleId + "\"");
            }

            final ModuleClassLoader newClassloader = new ModuleClassLoader(
                manager.context.getModuleExportsClassLoader(),
                supportingClassloaders, jarFolder, moduleId, true);

            // The return value says whether the cached CRC matched. processExports reuses that
            // flag so exports are read from the same cache generation as the jars.
            boolean wasInCache = processJarFiles(newClassloader);
            processExports(wasInCache, newClassloader.getJarDir());

            // Clean up any old jar files we find laying around
            ModuleUtil.purgeJarCache(newClassloader.getJarDir(), info.getCrc());

            // the last thing we do should be setting the classloader
            setClassloader(newClassloader);

        } catch (ModuleLoadException ex) {
            faulted(ex, ModuleFaultCause.Other);
            throw ex;
        }

        // The map is frozen after the first load. A later call to initClassloader on the same
        // instance would fail when putting into it.
        externalJarFiles = Collections.unmodifiableMap(externalJarFiles);
    }

    private boolean processJarFiles(final NonLockingUrlClassLoader newClassloader) throws ModuleLoadException {
        final Platform gatewayPlatform = Platform.getCurrent();

        File crcFile = new File(newClassloader.getJarDir() + File.separator + info.getId() + ".crc");
        // The cache is trusted only when the stored CRC is positive and equals the module's CRC. A
        // missing, unreadable or non-numeric CRC file leaves existingCrc at 0, which forces every
        // jar to be extracted again.
        long existingCrc = 0;
        boolean lookInCache = false;
        if (crcFile.exists()) {
            try {
                String crcStr = FileUtils.readFileToString(crcFile, StandardCharsets.UTF_8.displayName());
                existingCrc = Long.parseLong(crcStr);
            } catch (IOException | NumberFormatException e) {
                log.warnf("Unable to read crc from module \"%s\" modl file.", info.getId(), e);
            }
        }

        if ( existingCrc > 0 && existingCrc == info.getCrc() ) {
            // Good
            lookInCache = true;
        }
        else {
            // Otherwise, (re)write the crc file
            try {
                // A failure to write is only logged. The next load then finds no matching CRC and
                // extracts again.
                Files.writeString(crcFile.toPath(), Long.toString(info.getCrc()),
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            } catch (IOException e) {
                log.warnf("Unable to write crc from module \"%s\" modl file.", info.getId(), e);
            }
        }

        for (ModuleInfo.JarInfo jar : info.getJars()) {
            byte[] jarSource = null;
            String jarFileName = null;

            File cachedJarFile = new File(newClassloader.getJarDir() + File.separator + ModuleUtil
                .getCachedFileName(jar.getPath(), info.getCrc()));

            boolean loadedFromCache = false;
            // A cached jar that cannot be read falls back to extracting from the module file, so a
            // bad cache never stops the load. Only a failed extraction does.
            if ( lookInCache && cachedJarFile.exists() ) {
                try {
                    jarSource = FileUtils.readFileToByteArray(cachedJarFile);
                    jarFileName = cachedJarFile.getName();
                    loadedFromCache = true;
                } catch (IOException e) {
                    log.warnf("Unable to read '%s' from cache. The jar will be extracted from the module instead.",
                        cachedJarFile.getPath(), e);
                }
            }

            if ( !loadedFromCache ) {
                try {
                    jarSource = GatewayUtils.unzipFile(moduleFile, jar.getPath());
                    jarFileName = ModuleUtil.zipEntryNameToFileName(jar.getPath(), info.getCrc());
                } catch (IOException e) {
                    throw new ModuleLoadException(
                        "Unable to read jar file \"%s\" from module \"%s\" modl file.".formatted(jar.getPath(), info.getId()), e);
                }
            }

            // Process 'internal' jars, specifically those that the gateway will be using.
            boolean savedInCache = false;
            // Gateway jars go into the module classloader only when they match the current
            // platform's architecture and OS. Jars for other platforms are skipped for the gateway
            // but may still be kept below for clients.
            if (        ApplicationScope.isGateway(jar.getScope()) &&
                        jar.isRequiredArchitecture(gatewayPlatform.getArchitecture()) &&
                        jar.isRequiredOS(gatewayPlatform.getOperatingSystem()))
            {
                try {
                    if ( loadedFromCache ) {
                        newClassloader.addCachedJarFile(cachedJarFile);
                    } else {
                        newClassloader.addJarFile(jarFileName, new ByteArrayInputStream(jarSource));
                        // addJarFile is taken to have written the jar into the cache folder, so
                        // the client/designer branch does not write the same bytes again.
                        savedInCache = true;
                    }
                } catch (IOException e) {
                    throw new ModuleLoadException("Unable to load jar file \"%s\" for module \"%s\".".formatted(jar.getPath(), info.getId()), e);
                }
            }

            // Process 'external' jars, specifically those for clients/designers.
            if (ApplicationScope.isClient(jar.getScope()) || ApplicationScope.isDesigner(jar.getScope())) {
                try {
                    String requiredArch = jar.getRequiredArch();
                    String requiredOS = jar.getRequiredOS();
                    boolean isNative = jar.isNativeLib();

                    JarFile jf = new JarFile(jarFileName, jar.getScope(), isNative, requiredOS, requiredArch,
                        new ByteArrayInputStream(jarSource), cachedJarFile);

                    // Client or designer jars not already in the cache are written there, because
                    // the JarFile entry points at cachedJarFile.
                    if ( !loadedFromCache && !savedInCache ) {
                        FileUtils.writeByteArrayToFile(cachedJarFile, jarSource, false );
                    }
                    // The map is keyed by the jar's name, so two jars with the same name keep only
                    // the last one.
                    externalJarFiles.put(jf.getName(), jf);
                } catch (IOException e) {
                    throw new ModuleLoadException(
                        "Unable to copy jar file \"%s\" for module \"%s\" to working cache.".formatted(jar.getPath(), info.getId()), e);
                }
            }
        }
        return lookInCache;
    }

    private void processExports(boolean lookInCache, File jarDir) throws ModuleLoadException {
        for(ModuleInfo.JarInfo jar: info.getExports()) {
            File cachedJarFile = new File(jarDir.getPath() + File.separator + ModuleUtil
                .getCachedFileName(jar.getPath(), info.getCrc()));

            boolean loadFromCache = false;
            // An export is loaded from the cache only if the jars' CRC matched and the cached file
            // exists. Otherwise it is extracted again into the shared exports classloader.
            if ( lookInCache && cachedJarFile.exists() ) {
                loadFromCache = true;
            }

            int jarScope = jar.getScope();

            // Add all exports with gateway scope to the export classloader
            if (ApplicationScope.isGateway(jarScope)) {
                try {
                    if ( loadFromCache ) {
                        // Add to exports classloader
                        manager.context.getModuleExportsClassLoader().addCachedJarFile(cachedJarFile);
                    }
                    else {
                        addJarFile(jar);
                    }
                }
                catch (IOException e) {
                    throw new ModuleLoadException("Unable to load jar file \"%s\" for module \"%s\".".formatted(jar.getPath(),info.getId()), e);
                }
            }
        }
    }

    private void addJarFile(ModuleInfo.JarInfo jar) throws IOException, ModuleLoadException {
        byte[] jarSource;
        String jarFileName;
        try {
            jarSource = GatewayUtils.unzipFile(moduleFile, jar.getPath());
            jarFileName = ModuleUtil.zipEntryNameToFileName(jar.getPath(), info.getCrc());
        } catch (IOException e) {
            throw new ModuleLoadException("Unable to load jar file \"%s\" from module \"%s\" modl file.".formatted(jar.getPath(), info.getId()), e);
        }
        // Add to exports classloader
        manager.context.getModuleExportsClassLoader().addJarFile(jarFileName, new ByteArrayInputStream(jarSource));
    }

    public Map<String,JarFile> getExternalJarFiles() {
        return externalJarFiles;
    }

    private void loadHook() throws ModuleLoadException {
        // keeping for cleanliness, but be a little careful of de-bloating, it is very useful for debugging sometimes.
        ModuleState state = getState();
        log.debugf("LoadedModule['%s'].loadHook() (state=%s)", info.getId(), state);
        if (state == ModuleState.FAULTED)
            return;

        // Reached only after initClassloader succeeded, so the classloader is non-null. A fault
        // inside initClassloader makes it throw, and load returns before reaching this point.
        assert state == ModuleState.PENDING;

        // A module with no gateway hook class keeps a null hook and can still become ACTIVE in
        // startup.
        String className = info.getHooks().get(ApplicationScope.GATEWAY);

        if (className != null) {
            String id = info.getId();

            try {
                // Load the hook class from the module's classloader, and create a new instance
                log.tracef("Loading hook class \"%s\" for module \"%s\".", className, id);
                NonLockingUrlClassLoader classloader = getClassloader();
                Class<?> clazz = classloader.loadClass(className);
                GatewayModuleHook hook = (GatewayModuleHook) clazz.getDeclaredConstructor().newInstance();

                // The hook is stored before bundles and flags are processed, so a failure after
                // this point faults the module while the hook is still set.
                setHook(hook);

                // Register resource bundles if the module provides them
                String propFilename = clazz.getSimpleName() + ".properties";
                if (clazz.getResource(propFilename) != null) {
                    BundleUtil.get().addBundle(clazz);
                }
                if (classloader.findResource(id + ".properties") != null) {
                    BundleUtil.get().addBundle(id, classloader, id);
                }

                // The free and maker-compatible flags come from the hook. setup checks maker
                // compatibility, so the hook must be loaded before setup.
                if (hook.isFreeModule()) {
                    info.setFree();
                }

                if (hook.isMakerEditionCompatible()) {
                    info.setMakerEditionCompatible();
                }
            } catch (Exception | NoClassDefFoundError e) {
                ModuleLoadException ex = new ModuleLoadException(BundleUtil.i18n("ModuleManager.LoadHookFailed", className, id), e);
                faulted(ex, ModuleFaultCause.Other);
                throw ex;
            }
        }
    }

    /**
     * Hand the module the {@link LicenseState} for the module, told to set up the module.
     */
    void setup() {
        // The maker-edition check runs before the INACTIVE check, so even a disabled module faults
        // on the maker edition when it is not compatible.
        if (PlatformEdition.isMaker() && !info.isMakerEditionCompatible()) {
            faulted(
                new ModuleLoadException(BundleUtil.i18n("ModuleManager.MakerIncompatible")),
                ModuleFaultCause.Other
            );
            return;
        }

        String moduleId = info.getId();
        if (getState() == ModuleState.INACTIVE) {
            log.debugf("ModuleInstance['%s'] INACTIVE.  Skipping setup", moduleId);
            return;
        }

        // keeping for cleanliness, but be a little careful of de-bloating, it is very useful for debugging sometimes.
        log.debugf("ModuleInstance['%s'].setup()", moduleId);

        LicenseState licenseState = manager.context.getLicenseManager().getLicenseState(moduleId);
        if (licenseState == null) {
            log.warnf("No license state computed for module \"%s\"", moduleId);
            faulted(new NullPointerException("Null license state"), ModuleFaultCause.Other);
        } else if (PlatformEdition.isEdge() && licenseState.getLicenseMode() == LicenseMode.Invalid) {
            log.infof("Module '%s' has invalid license; marking FAULTED", info.getId());
            faulted(new IllegalStateException("Invalid License"), ModuleFaultCause.Other);
        } else {
            // setLicenseState may itself fault the module on the edge edition, which is why the
            // state is checked again below.
            setLicenseState(licenseState);
        }

        if (getState() == ModuleState.FAULTED) {
            // Abort!
            return;
        }

        log.debugf("ModuleInstance['%s'].setup(), licenseState=%s", moduleId, licenseState);
        GatewayModuleHook hook = getHook();
        if (hook != null) {
            try {
                // Run module setup method
                hook.setup(contextWrapper);

            } catch (Throwable ex) {
                log.warnf("Module \"%s\" threw exception during setup()", moduleId, ex);
                faulted(ex, ModuleFaultCause.Other);
            }
        }
    }

    /**
     * Starts the module unless it is INACTIVE or FAULTED.
     */
    void startup() {
        // keeping for cleanliness, but be a little careful of de-bloating, it is very useful for debugging sometimes.
        ModuleState state = getState();
        log.debugf("ModuleInstance['%s'].startup() (state=%s)", info.getId(), state);

        if (state == ModuleState.INACTIVE || state == ModuleState.FAULTED) {
            // don't start if inactive, or faulted
            return;
        }

        MDC.put("module-name", getInfo().getName());
        log.infof("Starting up module '%s' v%s...", getInfo().getId(), getInfo().getVersion());
        assert state == ModuleState.PENDING;

        GatewayModuleHook hook = getHook();
        if (hook != null) {
            try {
                // Run module startup method
                hook.startup(info.getLicenseState());
                // ACTIVE is set before the routes are mounted. A route failure is logged inside
                // mountRoutes and does not fault the module.
                setState(ModuleState.ACTIVE);

                mountRoutes();
            } catch (Exception | LinkageError ex) {
                log.error("Error starting module " + info.getId(), ex);
                faulted(
                    new Exception(BundleUtil.i18n("ModuleManager.ModuleStartupFailed", info.getId()), ex),
                    ModuleFaultCause.Other
                );
            }
        } else {
            log.debugf("Gateway module hook for %s was null.", info.getName());
            // permit the no-hook case to still be ACTIVE
            setState(ModuleState.ACTIVE);
        }

        // This removal is skipped if something outside the caught types escapes, so the MDC key
        // could remain on this thread.
        MDC.remove("module-name");
    }

    void mountRoutes() {
        // Any previous route group is shut down first, so remounting never leaves two groups for
        // the same module.
        unmountRoutes();

        GatewayModuleHook hook = getHook();
        if (hook != null) {
            String moduleId = getInfo().getId();
            String mountPath = hook.getMountPathAlias().orElse(moduleId);

            RouteGroupImpl routes = null;

            try {
                log.debugf("Mounting routes for module \"%s\" under /data/%s/*", moduleId, mountPath);
                routes = manager.context.getWebResourceManager().getDataServlet().createRouteGroup(mountPath);
                hook.mountRouteHandlers(routes);

                // An empty route group is shut down at once instead of being kept. The routes
                // field is published under the lock, and unmountRoutes swaps it out atomically.
                if (routes.getSize() > 0) {
                    synchronized (this) {
                        this.routes = routes;
                    }
                } else {
                    routes.shutdown();
                }
            } catch (Exception ex) {
                log.warnf("Unable to mount routes for module \"%s\"", getInfo().getId(), ex);
                if (routes != null) {
                    routes.shutdown();
                }
            }
        }
    }

    void unmountRoutes() {
        RouteGroupImpl routes;
        synchronized (this) {
            routes = this.routes;
            this.routes = null;
        }
        if (routes != null) {
            routes.shutdown();
        }
    }

    /**
     * If this module is not INACTIVE, it will stop. Otherwise, does nothing.
     */
    void shutdown() {
        // keeping for cleanliness, but be a little careful of de-bloating, it is very useful for debugging sometimes.
        ModuleState state = getState();
        String moduleId = info.getId();
        // FAULTED modules still come through here so their routes, hook and classloader are
        // released. Only an ACTIVE module has hook.shutdown called.
        if (state != ModuleState.INACTIVE) { // don't try to shutdown inactive or already shutdown
            log.debugf("ModuleInstance['%s'].shutdown() (state=%s)", moduleId, state);

            assert state != ModuleState.PENDING;

            try {
                MDC.put("module-name", getInfo().getName());

                unmountRoutes();

                GatewayModuleHook hook = getHook();
                if (hook != null) {
                    // only try to shutdown modules that are actually ACTIVE
                    if (state == ModuleState.ACTIVE) {
                        long start = System.currentTimeMillis();
                        log.infof("Shutting down module '%s' v%s...", moduleId, info.getVersion());
                        hook.shutdown();
                        log.infof("Shutdown of module \"%s\" completed in %s", moduleId, FormatUtil.formatDurationSince(start));
                    }
                }
            }
            catch (Throwable ex) {
                log.warnf("Error stopping module \"%s\".", moduleId, ex);
            }
            finally {
                // tear down our references to module code regardless
                setHook(null);
                setClassloader(null);
                MDC.remove("module-name");
            }
        } else {
            log.debugf("ModuleInstance['%s'] (state=%s)...skipping shutdown", moduleId, state);
        }
    }

    // ========================= Accessors ========================= //

    /**
     * Gets the ModuleInfo for this module.
     * Callers should take care not to corrupt the internal state of ModuleInstance.
     */
    @Override
    public synchronized ModuleInfo getInfo() {
        return info;
    }

    /**
     * The timestamp records only the first entry into a state. Repeated sets of the same state
     * keep the earlier time, and re-entering a state later overwrites it.
     */
    private synchronized void setState(ModuleState state) {
        // The equality check is to avoid polluting the timestamps with noise from multiple, consecutive fault events
        if (!this.state.equals(state)) {
            stateTimestamp.put(state, LocalDateTime.now());
        }
        this.state = state;
    }

    @Override
    public LocalDateTime getStateTimestamp(ModuleState state) {
        return stateTimestamp.get(state);
    }

    @Override
    public synchronized GatewayModuleHook getHook() {
        return hook;
    }

    private synchronized void setHook(GatewayModuleHook hook) {
        this.hook = hook;
    }

    /**
     * Gets the license state for the module, can be null.
     */
    public synchronized LicenseState getLicenseState() {
        return info.getLicenseState();
    }

    /**
     * Sets the license state. Can be null.
     */
    public synchronized void setLicenseState(LicenseState newLicenseState) {
        // The hook is notified only when it is ACTIVE and present. Notification and the session
        // push happen after the snapshot block, but the method itself is synchronized, so the
        // instance lock is held throughout, including during hook callbacks.
        try {
            MDC.put("module-name", getInfo().getName());

            LicenseState oldLicenseState;
            ModuleState state;
            GatewayModuleHook hook;
            synchronized (this) {
                oldLicenseState = info.getLicenseState();
                info.setLicenseState(newLicenseState);
                state = this.state;
                hook = this.hook;
            }

            if (state == ModuleState.ACTIVE && hook != null) {
                hook.notifyLicenseStateChanged(newLicenseState);
            }

            handleEdgeLicenseStateChange(oldLicenseState, newLicenseState, state); // Fault or queue restart, if applicable

            manager.context.getGatewaySessionManager().sendNotification(
                6,
                info.getId(),
                "module-license-updated",
                new LicenseUpdatedMessage(info.getId(), newLicenseState),
                ProtoRpcSerializer.DEFAULT_INSTANCE.asPushNotificationSerializer()
            );
        }
        catch (Exception e) {
            log.warnf("Error updating license state for module \"%s\"", info.getId(), e);
        }
        finally {
            MDC.remove("module-name");
        }
    }

    /**
     * Uses the state captured before this change. shutdown runs before the fault is set, so an
     * ACTIVE module's hook is actually shut down before it is marked FAULTED.
     */
    private void handleEdgeLicenseStateChange(LicenseState oldLicenseState, LicenseState newLicenseState, ModuleState state) {
        if (!PlatformEdition.isEdge()) {
            return;
        }

        // Invalid license
        if (newLicenseState != null && newLicenseState.getLicenseMode() == LicenseMode.Invalid && state == ModuleState.ACTIVE) {
            log.infof("Module '%s' has invalid license; marking FAULTED", info.getId());

            shutdown();
            faulted(new IllegalStateException("Invalid License"), ModuleFaultCause.Other);
        }

        // If a faulted module's license went from INVALID to not INVALID, schedule a restart to clear the faulted state.
        if (state == ModuleState.FAULTED) {
            boolean previouslyInvalid = (oldLicenseState != null && oldLicenseState.getLicenseMode() == LicenseMode.Invalid);
            boolean nowValid = (newLicenseState == null || newLicenseState.getLicenseMode() != LicenseMode.Invalid);
            if (previouslyInvalid && nowValid) {
                String msg = BundleUtil.i18n("ModuleManager.EdgeInvalidLicenseRestart", info.getId());
                manager.context.getRestartTasksManager().registerRequiredRestart(msg);
            }
        }
    }

    /**
     * May be null for a variety of reasons, including not being loaded or being unloaded.
     */
    public synchronized ModuleClassLoader getClassloader() {
        return classloader;
    }

    /**
     * The manager's class cache is cleared on every change, including setting null, so classes
     * resolved through an old loader are not served again.
     */
    private synchronized void setClassloader(ModuleClassLoader cl) {
        if (classloader != null) {
            manager.moduleClassloaders.remove(classloader);
        }

        classloader = cl;

        if (cl != null) {
            manager.moduleClassloaders.add(cl);
        }

        manager.moduleClassCache.invalidateAll();
    }

    public static Comparator<ModuleInstance> comparator(List<ModuleInstance> list) throws DependencyCycleException {
        return new ModuleInstanceComparator(list, false);
    }

    public static Comparator<ModuleInstance> reverseComparator(List<ModuleInstance> list) throws DependencyCycleException {
        return new ModuleInstanceComparator(list, true);
    }

    // =============================== Helpers =================================== //

    private static class ModuleInstanceComparator implements Comparator<ModuleInstance> {

        List<String> sortedIds;

        ModuleInstanceComparator(List<ModuleInstance> list, boolean reverse) throws DependencyCycleException {
            List<ModuleInfo> subList = new ArrayList<>(list.size());
            for (ModuleInstance lm : list)
                subList.add(lm.getInfo());
            subList = ModuleInfo.sortDependencyOrder(subList, ApplicationScope.GATEWAY, reverse);

            assert subList.size() == list.size();

            sortedIds = new ArrayList<>(subList.size());
            for (ModuleInfo mi : subList)
                sortedIds.add(mi.getId());
        }

        @Override
        public int compare(ModuleInstance o1, ModuleInstance o2) {
            // indexOf is linear and returns -1 for an id not in the sorted list, so unknown
            // modules sort before all known ones.
            Integer idx1 = sortedIds.indexOf(o1.getInfo().getId());
            Integer idx2 = sortedIds.indexOf(o2.getInfo().getId());
            return idx1.compareTo(idx2);
        }
    }
}
