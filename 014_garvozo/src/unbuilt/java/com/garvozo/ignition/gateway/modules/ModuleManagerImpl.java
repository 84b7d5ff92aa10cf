/*
 * Loads, verifies and runs the gateway's plug-in modules, which are zip archives kept in the
 * user-lib modules folder. init restores any backup, loads every archive (signature and acceptance
 * checks either quarantine a module or register it in the id-keyed modules map) and calls load in
 * dependency order. setup and startup then move each LoadedModule from NEW through LOADED to
 * RUNNING, and any failure leaves a module FAULTED. Install, uninstall and restart run under
 * moduleAlterLock inside executeModuleOperation, which stops dependents, runs the change, restarts
 * the dependents and recomputes the per-scope version hashes. Install and uninstall commands also
 * travel over the redundancy link, where Receiver replays them on the peer.
 */
package com.garvozo.ignition.gateway.modules;

import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Maps;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.licensing.DemoCountdownState;
import com.garvozo.ignition.common.licensing.InvalidLicenseState;
import com.garvozo.ignition.common.licensing.LicenseMode;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.licensing.LicenseUpdatedMessage;
import com.garvozo.ignition.common.messages.MessageReceiver;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.model.ScopeVersionHash;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.modules.DependencyCycleException;
import com.garvozo.ignition.common.modules.ModuleDependencyGraph;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.modules.ModuleInfoParser;
import com.garvozo.ignition.common.modules.ModuleLoadException;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.Platform;
import com.garvozo.ignition.common.util.SecurityUtils;
import com.garvozo.ignition.common.util.annotations.GuardedBy;
import com.garvozo.ignition.gateway.ContextStartup;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.audit.AuditAction;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.audit.AuditManager;
import com.garvozo.ignition.gateway.audit.AuditProfile;
import com.garvozo.ignition.gateway.bootstrap.NonLockingUrlClassLoader;
import com.garvozo.ignition.gateway.dataroutes.RouteGroupImpl;
import com.garvozo.ignition.gateway.licensing.LicenseManagerImpl;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateEvent;
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.GatewayModuleHook;
import com.garvozo.ignition.gateway.model.ModuleFaultCause;
import com.garvozo.ignition.gateway.model.ModuleManager;
import com.garvozo.ignition.gateway.model.ModuleObserver;
import com.garvozo.ignition.gateway.model.ModuleState;
import com.garvozo.ignition.gateway.util.GatewayUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.wicket.core.util.lang.PropertyResolver;
import org.jetbrains.annotations.NotNull;

import fenmevik.dataset.SQuery;

public class ModuleManagerImpl implements ModuleManager {

    /**
     * Base64 text of an X.509-encoded RSA public key. verifyModuleSignatures decodes it for every
     * entry it checks in the older "module-signatures" format.
     */
    private static final String iaModuleSigningPublicKey =
        "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCi7qwqtBGL2veUNI01+hMhgzBcFWtpHg" +
            "kEXXQQSsz5z641vYQN65dZ/LHjwOQ9NPmfRbHx0UlduaXl8rkEr+RJVfbvTriCjTHMCfn" +
            "AaoE74zdgiHZ/sXe4IjUn16+R8WQ2Pva9hnxwZh6L/QkVphMAy8xvqVQKv/TEDe4RVANj" +
            "jQIDAQAB";

    /**
     * Entry names for the newer signing format checked by verifyModuleSignatures2. The properties
     * file maps "/" plus an entry name to a Base64 signature, and the first certificate in the
     * certificate file supplies the verifying key. Neither entry is itself signed.
     */
    private static final String SIG_PROPS_FILE  = "signatures.properties";
    private static final String CERT_FILE       = "certificates.p7b";

    /**
     * Protocol key shared by both sides of the redundancy link: setup registers Receiver under it,
     * and installModule and uninstallModule send their commands with it.
     */
    private static final String _PROTOCOL = "__MODULE_INSTALL_PROTOCOL";

    /**
     * Matches lower-cased backup entry names for module files directly inside user-lib/modules.
     * The class [^/\\] stops at any slash or backslash, so "user-lib/modules/a.<ext>" matches
     * while "user-lib/modules/sub/a.<ext>" does not. The extension text from the bundle is placed
     * into the regex unescaped.
     */
    private static final Pattern modlBackupFile = Pattern.compile(
        "user-lib/modules/[^/\\\\]+\\." + BundleUtil.get().getString("Extensions.Module"));

    /**
     * Per-module jar cache folders live under the data dir as jar-cache/<id>. A folder holding a
     * file named by JAR_CACHE_DELETE is deleted by purgeJarCacheAll during the next init, not
     * immediately.
     */
    private static final String JAR_CACHE = "jar-cache";
    private static final String JAR_CACHE_DELETE = "to_be_deleted";

    /**
     * Accepts module files by extension, compared without regard to case.
     */
    private static final FilenameFilter modlFilter =
        (dir, name) -> name.toLowerCase().endsWith("." + BundleUtil.get().getString("Extensions.Module"));

    /**
     * Fixed module id lists. Ids on either list skip the EULA check and the accepted-certificate
     * check in loadModule, unless the module was signed with its own certificate. isEdgeWhitelist
     * also tests these lists.
     */
    public static final List<String> IA_MODULES;
    public static final List<String> SEPASOFT_MODULES;
    static{
        String[] ia = {"fpmi", "com.garvozo.vision", "fsql", "com.garvozo.sqlbridge",
                       "rept", "com.garvozo.reporting", "com.garvozo.opcua",
                       "com.garvozo.opcua.drivers.ablegacy", "com.garvozo.opcua.drivers.bacnet",
                       "com.garvozo.opcua.drivers.dnp3", "com.garvozo.opcua.drivers.logix",
                       "com.garvozo.opcua.drivers.modbus", "com.garvozo.opcua.drivers.omron",
                       "com.garvozo.opcua.drivers.siemens", "com.garvozo.opcua.drivers.tcpudp",
                       "mobile", "opccom", "com.garvozo.opccom", "symfact",
                       "com.garvozo.symbol-factory", "help",
                       "com.garvozo.serial-support-gateway", "com.garvozo.serial-support-client",
                       "com.garvozo.alarm-notification", "com.garvozo.sms-notification",
                       "com.garvozo.phone-notification", "com.garvozo.ceretts",
                       "com.garvozo.perspective", "ia.voice.de_alex", "ia.voice.de_hans",
                       "ia.voice.de_marlene", "ia.voice.en_au_nicole", "ia.voice.en_gb_amy", "ia.voice.en_us_eric",
                       "ia.voice.en_us_katherine", "ia.voice.en_us_salli", "ia.voice.es_conchita",
                       "ia.voice.es_enrique", "ia.voice.es_sara", "ia.voice.es_us_miguel", "ia.voice.es_us_penelope",
                       "ia.voice.fr_celine", "ia.voice.fr_suzanne", "ia.voice.it_carla", "ia.voice.it_giorgio",
                       "ia.voice.it_laura", "ia.voice.nl_ruben", "ia.voice.ru_tatyana", "com.garvozo.webbrowser",
                       "com.garvozo.vision.web-browser", "com.garvozo.sfc",
                       "com.garvozo.webdev", "com.garvozo.eam", "com.garvozo.taghistorian",
                       "com.garvozo.ialabs.ganmodule", "secsgem", "com.garvozo.secsgem",
                       "com.garvozo.barcode-scanner", "com.garvozo.pdfviewer", "ialabs-scripting",
                       "com.garvozo.taghistorysplitter", "com.digitalpetri.twilio-integration",
                       "com.garvozo.twilio", "opccomtunnel", "com.garvozo.opcua.drivers.com-tunnel"};

        // Arrays.asList gives a fixed-size list backed by the array, so contains is a linear scan
        // over the ids.
        IA_MODULES = Arrays.asList(ia);

        String[] sepasoft = {"oeedtinstaller", "oeedtgateway", "oeedt2gateway", "productiongateway", "qualityinstaller",
                             "qualitygateway", "instrumentgateway", "recipeinstaller", "recipegateway", "schedulegateway",
                             "productionsimulator", "traceinstaller", "tracegateway", "webservicegateway", "bcscannergateway",
                             "meshelp"};

        SEPASOFT_MODULES = Arrays.asList(sepasoft);
    }


    /**
     * Fixed 20-byte certificate thumbprint. When a module's leaf certificate has exactly this
     * thumbprint, isCertificateAccepted treats it as accepted without looking up a stored record.
     */
    public static final byte[] DESIGN_SERVICES_THUMBPRINT = {
        -74, -100, -101, 77, 70, 54, 32, 40, -91, -100,
        114, -34, -91, 108, 31, 120, -88, -3, 45, -23
    };

    /**
     * Modules that failed acceptance checks, mapped to a bitmask of QUARANTINE_* flags. loadModule
     * adds entries, and removeFromQuarantine drops them.
     */
    private final Map<ModuleInfo, Integer> quarantinedModules = Maps.newConcurrentMap();

    /**
     * Flags are ORed together, so a module whose EULA is not accepted and that is also unsigned
     * gets 0x1 | 0x4 = 0x5.
     */
    public static final int QUARANTINE_LICENSE = 0x1;
    public static final int QUARANTINE_CERT = 0x2;
    public static final int QUARANTINE_UNSIGNED = 0x4;

    /**
     * Zip entry name for the older signature format. Each line of that entry is
     * "entryName:base64Signature".
     */
    public static final String OLD_MODULE_SIG = "module-signatures";
    public static final String MODULE_CERT = "certificates.p7b";

    private final LoggerEx log;

    /**
     * Both fields are set only in init, so every other method here depends on init having run
     * first.
     */
    private IgnitionGateway context;
    private LicenseManagerImpl licenseManager;

    /**
     * Guarded by synchronizing on the list itself. notifyModuleObservers works from a copy.
     */
    private final List<ModuleObserver> moduleObservers = new ArrayList<>();

    /**
     * Keyed by module id. Single get/put calls rely on the synchronized wrapper, but every
     * iteration or check-then-act sequence must hold the map's monitor, as the methods below do.
     */
    @GuardedBy("modules")
    private final Map<String,LoadedModule> modules =
        Collections.synchronizedMap(new HashMap<>());
    /**
     * Holds the class loader of each module that currently has one. LoadedModule.setClassloader
     * maintains it, and the class cache and findResources read it without taking a lock.
     */
    private final CopyOnWriteArraySet<NonLockingUrlClassLoader> moduleClassloaders =
        new CopyOnWriteArraySet<>();
    /**
     * Caches class-name lookups across all module loaders. A miss is cached as NotFoundPlaceholder
     * because a LoadingCache cannot hold null. Every classloader change and shutdown clear the
     * whole cache, so stale hits and misses do not outlive a module.
     */
    private final LoadingCache<String, Class<?>> moduleClassCache =
        CacheBuilder.newBuilder().build(
            new CacheLoader<String, Class<?>>() {
                @Override
                public Class<?> load(@NotNull String className) {
                    // Tries each module loader in set iteration order, and the first one that
                    // knows the class wins.
                    for (NonLockingUrlClassLoader cl : moduleClassloaders) {
                        try {
                            // initialize=true runs the class's static initializers on the first
                            // successful lookup.
                            return Class.forName(className, true, cl);
                        } catch (ClassNotFoundException ignored) {
                        }
                    }

                    return NotFoundPlaceholder.class;
                }
            }
        );

    /**
     * Rebuilt together by updateVersionHashes, and returned by scope from getVersionHash.
     */
    private ScopeVersionHash clientHash;
    private ScopeVersionHash designerHash;
    private ScopeVersionHash gatewayHash;
    /**
     * Replaced with a fresh random UUID on every version-hash update, so any change to the module
     * set produces a new value.
     */
    private UUID configMenuVersion = UUID.randomUUID();

    /**
     * Serializes install, uninstall and restart so two module operations never interleave their
     * stop, change and restart sequences.
     */
    private final Object moduleAlterLock = new Object();

    /**
     * Ids whose license-update events are ignored while startupModule runs, because
     * LoadedModule.setup applies the license state itself during that window.
     */
    private Set<String> licenseUpdatesInhibited = Collections.synchronizedSet(new HashSet<>());

    /**
     * Set at the end of startup. Until then updateVersionHashes has no resource cache to clear.
     */
    private ResourceServlet resourceLocator;

    public ModuleManagerImpl() {
        log = new LoggerEx.Builder().build("gateway.ModuleManager");
    }

    /**
     * The order of steps here matters. The backup is restored before any module file is read, the
     * license manager exists before loadModule consults it through isAllowUnsigned, and marked
     * cache folders are purged before modules rebuild their caches.
     */
    public void init(ContextStartup startupState) throws Exception {
        context = startupState.getContext();

        File backupFile = startupState.getBackupFile();
        // The backup replaces the modules folder contents, so the modules loaded below are the
        // restored ones.
        if (backupFile != null) {
            try {
                loadServerState(backupFile);
            } catch (IOException e) {
                throw new Exception("Error restoring module state from backup.", e);
            }
        }

        addGatewayToLibraryPath(context.getLibDirPath());

        // Must come before loadModules, because isAllowUnsigned and the setup calls read the
        // platform license from this manager.
        licenseManager = new LicenseManagerImpl(context, this);
        licenseManager.setup();

        try {
            // A failure here is only logged. The EULA and certificate lookups in loadModule query
            // these records later.
            context.getSchemaUpdater().updatePersistentRecords(ModuleEulaRecord.META, CertificateRecord.META);
        }
        catch (Exception e) {
            log.error("Unable to initialize EULA and certificate records.", e);
        }

        //remove any old leftover files if they exist
        purgeJarCacheAll();

        //loads all the modules
        loadModules();

        // Computed after loading so the hashes include every module that reached LOADED.
        updateVersionHashes();
    }

    public void setup() {
        log.info("Setting up modules");

        // Registered before any module work, so commands from the redundancy peer can be replayed
        // on this gateway through Receiver.
        context.getRedundancyManager().addMessageReceiver(_PROTOCOL, new Receiver());
        licenseManager.startup();
        // While startupModule is running for a module id, events for that id are dropped here.
        licenseManager.addLicenseStateUpdateListener(event -> {
            if (!licenseUpdatesInhibited.contains(event.getModuleId()))
                onLicenseStateUpdated(event);
        });

        // Sorted so that each module's dependencies come before it. A dependency cycle skips setup
        // for every module.
        List<LoadedModule> toSetup = findModules();

        try {
            toSetup.sort(new LoadedModuleComparator(toSetup, false));
            for (LoadedModule mod : toSetup) {
                mod.setup();
            }
        } catch (DependencyCycleException e) {
            // An exception from one module's setup other than a hook exception, which
            // LoadedModule.setup catches itself, also ends the loop, so later modules stay unset.
            log.error("Dependency Cycle error in ModuleManager.setup()", e);
        } catch (Exception e) {
            log.error("Unexpected exception in ModuleManager.setup()", e);
        }
    }

    public void startup() {
        log.info("Starting up...");

        // Same dependency order as setup. Each startup failure is caught per module, so one bad
        // module does not stop the rest.
        List<LoadedModule> toStartup = findModules();

        try {
            toStartup.sort(new LoadedModuleComparator(toStartup, false));
            for (LoadedModule mod : toStartup) {
                try {
                    mod.startup();
                } catch (Exception ex) {
                    log.error("Error starting up module " + mod.getInfo().getId(), ex);
                }
            }
        } catch (DependencyCycleException e) {
            log.error("Error in ModuleManager.startup()", e);
        }

        // Recomputed after startup because module states, and with them the hash inputs, may have
        // changed.
        updateVersionHashes();

        // Doc servlet and resource locator are wired up only after all modules have started. From
        // now on updateVersionHashes also clears the locator's cache.
        context.getWebResourceManager().addServlet("moduledocs", ModuleDocServlet.class);

        resourceLocator = context.getWebResourceManager().getResourceServlet();
        resourceLocator.setModuleManager(this);
    }

    /**
     * Acts only when the license state actually changed. Two transitions force a restart: a loaded
     * or running module becoming Invalid, and a module that is not loaded coming out of Invalid.
     * For example, a module faulted by an Invalid license that turns Trial is restarted. Any other
     * change is applied in place through setLicenseState.
     */
    private void onLicenseStateUpdated(LicenseStateUpdateEvent e) {
        LoadedModule module = modules.get(e.getModuleId());
        if (module == null)
            return;

        LicenseState oldState = module.getLicenseState();
        LicenseState newState = e.getLicenseState();
        if (!Objects.equals(oldState, newState)) {
            String id = module.getInfo().getId();
            log.debugf("Module \"%s\" licence state = %s", id, newState);
            if ((module.isLoadedOrRunning() && newState.getLicenseMode() == LicenseMode.Invalid)
                ||
                (!module.isLoadedOrRunning() && (oldState.getLicenseMode() == LicenseMode.Invalid))) {

                // Either the module was running but the license becomes invalid or the module wasn't
                // running because the license was invalid but is now valid or not present
                try {
                    // restartModule checks that the id is known and takes moduleAlterLock, so this
                    // runs on the listener's thread and can block behind another module operation.
                    restartModule(id);
                }
                catch (Exception ex) {
                    // log the failure, then swallow it--there's nothing so we can do anymore here

                    log.warnf("Failed to restart module \"%s\" due to license stat change.", id, ex);
                }
            }
            else {
                // If the license state changed but nothing "major" happened, just update the module info
                module.setLicenseState(newState);
            }
        }
    }

    /**
     * Returns a snapshot copy, so callers may sort or iterate it while the map changes.
     */
    public List<LoadedModule> findModules() {
        synchronized (modules) {
            return new ArrayList<>(modules.values());
        }
    }

    /**
     * Adds the gateway's "core/gateway" native library folder to java.library.path and to the
     * class loader's cached user paths.
     *
     * @param gatewayHomePath The gateway home folder the native library folder is resolved against
     */
    private void addGatewayToLibraryPath(String gatewayHomePath) {
        // Adds <home>/core/gateway to the native library search path. For example, with home
        // "/opt/gw", a ':' separator and an existing path "/usr/lib", the property becomes
        // "/usr/lib:/opt/gw/core/gateway".
        String libPath = System.getProperty("java.library.path", "");
        String pathSep = System.getProperty("path.separator");
        String fileSep = System.getProperty("file.separator");

        // have to adjust value so JVM can actually find the dir
        if (!gatewayHomePath.endsWith(fileSep)) {
            gatewayHomePath += fileSep;
        }

        gatewayHomePath += "core";
        gatewayHomePath += fileSep;
        gatewayHomePath += "gateway";

        // The separator is added only when a path already exists, so an empty property becomes
        // just the gateway folder.
        if (libPath.length() > 0) {
            libPath += pathSep;
        }

        libPath += gatewayHomePath;

        System.setProperty("java.library.path", libPath);

        try {
            // ClassLoader keeps its own copy of the user library paths in the private static field
            // usr_paths, so changing the system property alone is not seen by native library
            // loading. The folder is appended to that array unless it is already present.
            Field field = ClassLoader.class.getDeclaredField("usr_paths");
            field.setAccessible(true);
            String[] paths = (String[]) field.get(null);

            // When the field holds null, only the system property is updated.
            if (paths != null) {
                boolean skip = false;

                for (String path : paths) {
                    if (gatewayHomePath.equals(path)) {
                        skip = true;
                    }
                }

                if (!skip) {
                    String[] tmp = new String[paths.length + 1];
                    System.arraycopy(paths, 0, tmp, 0, paths.length);
                    tmp[paths.length] = gatewayHomePath;
                    field.set(null, tmp);
                }
            }
        }
        catch (IllegalAccessException e) {
            // On a JVM without this field, or when access is refused, init fails with a
            // RuntimeException.
            throw new RuntimeException("Failed to get permissions to set library path");
        }
        catch (NoSuchFieldException e) {
            throw new RuntimeException("Failed to get field handle to set library path");
        }
    }

    /**
     * Cache misses come back as the placeholder class and are reported as null. Loader errors are
     * logged and also return null.
     */
    @Override
    public Class<?> resolveClass(String className) {
        try {
            Class<?> clazz = moduleClassCache.get(className);
            return clazz == NotFoundPlaceholder.class ? null : clazz;
        }
        catch (ExecutionException e) {
            log.errorf("Error loading class: %s", className, e);
            return null;
        }
    }

    public void findResources(String name, Set<URL> collection) throws IOException {
        // Collects matching resources from every module loader into the caller's set, so the same
        // URL from two loaders appears once.
        for (NonLockingUrlClassLoader cl : moduleClassloaders) {
            Enumeration<URL> en = cl.findResources(name);

            while (en != null && en.hasMoreElements()) {
                collection.add(en.nextElement());
            }
        }
    }

    /**
     * Returns only modules that are RUNNING and have a hook, as an unmodifiable snapshot.
     */
    @Override
    public List<GatewayModule> getGatewayModules() {
        synchronized (modules) {
            List<GatewayModule> list = new ArrayList<>(modules.size());
            for (GatewayModule module : modules.values()) {
                if ((module.getState() == ModuleState.RUNNING) && (module.getHook() != null))
                    list.add(module);
            }
            return Collections.unmodifiableList(list);
        }
    }

    /**
     * Counts every module in the map in any state, including FAULTED and STOPPED ones.
     */
    @Override
    public int getModuleCount() {
        return modules.size();
    }

    /**
     * Covers all states, sorted by display name without regard to case. The copy is taken under
     * the lock and sorted outside it.
     */
    @Override
    public List<GatewayModule> getModules() {
        List<GatewayModule> list;
        synchronized(modules) {
            list = new ArrayList<>(modules.values());
        }

        list.sort((o1, o2) -> o1.getInfo().getName().compareToIgnoreCase(o2.getInfo().getName()));
        return Collections.unmodifiableList(list);
    }

    /**
     * Includes only modules in LOADED or RUNNING state, and getLoadedModulesFull below applies the
     * same filter.
     */
    public List<ModuleInfo> getLoadedModules() {
        synchronized (modules) {
            List<ModuleInfo> list = new ArrayList<>(modules.size());
            for (LoadedModule module : modules.values()) {
                if (module.isLoadedOrRunning())
                    list.add(module.getInfo());
            }
            return list;
        }
    }

    public List<LoadedModule> getLoadedModulesFull() {
        synchronized (modules) {
            List<LoadedModule> list = new ArrayList<>(modules.size());
            for (LoadedModule module : modules.values()) {
                if (module.isLoadedOrRunning())
                    list.add(module);
            }
            return list;
        }
    }

    /**
     * Hooks are called while the modules lock is held. Each module's failure is logged on its own,
     * so the others still initialize.
     */
    public void initializeScriptManager(ScriptManager scriptManager) {
        synchronized (modules) {
            for (LoadedModule module : modules.values()) {
                if (module.isLoadedOrRunning()) {
                    try {
                        if (module.getHook() != null) {
                            module.getHook().initializeScriptManager(scriptManager);
                        }
                    }
                    catch (Exception ex) {
                        log.error(String.format("Module %s failed to initialize script environment.", module.getInfo().getName()), ex);
                    }
                }
            }
        }
    }

    /**
     * Returns null for an unknown id, as getModule below also does.
     */
    public LoadedModule getLoadedModule(String id) {
        return modules.get(id);
    }

    @Override
    public GatewayModule getModule(String id) {
        return modules.get(id);
    }

    /**
     * Compares the path with each running module's mount alias, or with its id when the hook has
     * no alias. If two modules match, the first in map iteration order wins.
     */
    GatewayModule findModuleByMountPath(String mountPath) {
        synchronized(modules) {
            return modules.values().stream()
                .filter(LoadedModule::isRunning)
                .filter(m -> mountPath.equals(
                    m.getHook().getMountPathAlias().orElse(m.getInfo().getId())))
                .findFirst()
                .orElse(null);
        }
    }

    /**
     * Empty input is rejected first. A gateway that is not the master installs directly. The
     * master hands an InstallCommand to the redundancy manager's executeTask under _PROTOCOL, and
     * on the receiving side Receiver replays it through installModuleInternal.
     */
    public void installModule(String filename, byte[] bytes) throws Exception {
        if ((filename == null) || filename.isEmpty() || (bytes == null) || (bytes.length == 0)) {
            throw new Exception("Cannot install module for empty file.");
        }
        if (!context.getRedundancyManager().isMaster())
            installModuleInternal(filename, bytes);
        else
            context.getRedundancyManager().executeTask(_PROTOCOL, new InstallCommand(filename, bytes));
    }

    public void installModule(String filename, File tempModuleLocation) throws Exception {
        // Reads the whole temporary file into memory before delegating.
        installModule(filename, FileUtils.readFileToByteArray(tempModuleLocation));
    }

    /**
     * Installs a module directly on a redundant backup, without going through the redundancy task mechanism.
     *
     * @param filename The file name.
     * @param bytes    The module contents.
     * @throws Exception An error occurred.
     */
    public void installOnRedundantBackup(String filename, byte[] bytes) throws Exception {
        if (context.getRedundancyManager().isMaster()) {
            throw new Exception("This method can only be called on a redundant backup");
        }

        if ((filename == null) || filename.isEmpty() || (bytes == null) || (bytes.length == 0)) {
            throw new Exception("Cannot install module for empty file.");
        }

        installModuleInternal(filename, bytes);
    }

    /**
     * Uninstalls a module directly on a redundant backup, without going through the redundancy task mechanism.
     *
     * @param moduleId The ID of the module to uninstall.
     * @throws Exception An error occurred.
     */
    public void uninstallOnRedundantBackup(String moduleId) throws Exception {
        if (context.getRedundancyManager().isMaster()) {
            throw new Exception("This method can only be called on a redundant backup");
        }

        if (!modules.containsKey(moduleId)) {
            throw new Exception("Module \"" + moduleId + "\" not known.");
        }

        uninstallModuleInternal(moduleId);
    }


    /**
     * Installs a new module to the modules folder, replacing any module with the same id.
     *
     * @throws Exception if the module cannot be parsed, verified, loaded or started.
     */
    private void installModuleInternal(String filename, byte[] bytes) throws Exception {
        log.debug("Installing module from file: " + filename);

        // module.xml is parsed before the lock is taken, so an unreadable file fails without
        // disturbing the installed module with the same id.
        ModuleInfo modInfo = parseModuleInfo(GatewayUtils.unzipFile(new ByteArrayInputStream(bytes), "module.xml"));

        // Runs as an "install" operation, so dependents of this id are stopped first and restarted
        // afterwards.
        synchronized (moduleAlterLock) {
            executeModuleOperation(modInfo.getId(), new ModuleOperation("install") {
                @Override
                public Void call() throws Exception {
                    log.info("Installing module: \"" + modInfo.getId() + "\"");

                    // If we currently have a module in place with this id, remove it
                    LoadedModule existing = modules.remove(modInfo.getId());
                    // The old instance is removed from the map before the new file loads. Without
                    // this, loadModule's duplicate-id rule would keep the old entry whenever the
                    // new version is equal or lower.
                    if (existing != null) {
                        log.debug("Shutting down existing module instance...");
                        existing.shutdown();

                        // Make sure the shut-down module wasn't just installed from a file of the same name.  If it was,
                        // don't remove the file!
                        if (!filename.equals(existing.modlFilename)) {
                            // Removes the old file only when its name differs. When the name is
                            // the same, the write below overwrites it.
                            GatewayUtils.removeFile(context.getSystemManager().getUserLibDir(), "modules/" + existing.modlFilename);
                        }
                    }
                    try {
                        // check for a jar folder marker that wasn't deleted,
                        // and delete it before the folder is recreated. In context of uninstall/install
                        final File toDeleteFile = GatewayUtils.getSubDir(context.getSystemManager().getDataDir(), JAR_CACHE, modInfo.getId(), JAR_CACHE_DELETE);
                        FileUtils.deleteQuietly(toDeleteFile);

                        // Write the new file to disk
                        GatewayUtils.createFile(context.getSystemManager().getUserLibDir(), "modules/" + filename, bytes);

                        // Load then start the module
                        loadModule(GatewayUtils.getSubFile(context.getSystemManager().getUserLibDir(), "modules/" + filename));
                        // If loadModule quarantined the module rather than registering it, no
                        // entry exists and startupModule only logs an error.
                        startupModule(modInfo.getId());
                        //module was installed successfully so we can safely remove any stale
                        //quarantine entries
                        removeFromQuarantine(modInfo);
                    } catch(ModuleVerificationException e) {
                        // On verification or load failure, the new file is deleted and the error
                        // rethrown. By then the previous instance is already removed, so no module
                        // with this id remains.
                        GatewayUtils.removeFile(context.getSystemManager().getUserLibDir(), "modules/" + filename);
                        log.info(String.format("Module cannot be verified. Module %s has been uninstalled.",filename));
                        //rethrow after removing the module file
                        throw e;
                    } catch(ModuleLoadException e) {
                        GatewayUtils.removeFile(context.getSystemManager().getUserLibDir(), "modules/" + filename);
                        log.info(String.format("Module load failed. Module %s has been uninstalled.",filename));
                        //rethrow after removing the module file
                        throw e;
                    }

                    return null;
                }
            });
        }
    }

    /**
     * Unlike install, this always goes through executeTask, whether or not this gateway is the
     * master.
     */
    public void uninstallModule(String moduleId) throws Exception {
        if (!modules.containsKey(moduleId)) {
            throw new Exception("Module \"" + moduleId + "\" not known.");
        }

        context.getRedundancyManager().executeTask(_PROTOCOL, new UninstallCommand(moduleId));
    }

    /**
     * An unknown id does nothing. For a known id, the module is removed and shut down, observers
     * are told it stopped, its file is deleted and its cache folder is marked for deletion, and
     * finally observers are told it was removed.
     */
    private void uninstallModuleInternal(String moduleId) throws Exception {
        log.info("Uninstalling module \"" + moduleId + "\"");

        synchronized (moduleAlterLock) {
            executeModuleOperation(moduleId, new ModuleOperation("uninstall") {
                @Override
                public Void call() throws Exception {

                    LoadedModule module;

                    synchronized (modules) {
                        module = modules.remove(moduleId);
                    }

                    if (module != null) {
                        module.shutdown();
                        notifyModuleObservers(o -> o.moduleStopped(module));

                        GatewayUtils.removeFile(context.getSystemManager().getUserLibDir(), "modules/" + module.modlFilename);

                    	// The cache folder is not deleted now. The marker makes purgeJarCacheAll
                    	// remove it during the next init.
                    	File jarFolder = GatewayUtils.getSubDir(context.getSystemManager().getDataDir(), JAR_CACHE + File.separator + moduleId);
                        if (jarFolder.exists()) {
                            File deleteFile = new File(jarFolder.getPath() + File.separator + JAR_CACHE_DELETE);
                            deleteFile.createNewFile();
                        }
                        notifyModuleObservers(o -> o.moduleRemoved(module));
                    }

                    return null;
                }
            });
        }
    }

    /**
     * Rejects unknown ids before taking moduleAlterLock.
     */
    public void restartModule(String moduleId) throws Exception {
        if (!modules.containsKey(moduleId)) {
            throw new Exception("Module \"" + moduleId + "\" not known.");
        }

        synchronized (moduleAlterLock) {
            restartModuleInternal(moduleId);
        }
    }

    /**
     * Restarts a single module from its module file; its dependents are stopped before and started again after.
     *
     * @param moduleId The id of the module to restart.
     * @throws Exception An error occurred.
     */
    private void restartModuleInternal(String moduleId) throws Exception {
        log.info("Restarting module \"" + moduleId + "\"");
        executeModuleOperation(moduleId, new ModuleOperation("restart") {
            @Override
            public Void call() throws Exception {
                // A shut-down LoadedModule has its zip closed and its state set to STOPPED, so it
                // cannot be loaded again. A fresh instance is therefore built from the same file
                // and the same ModuleInfo.
                LoadedModule module = modules.remove(moduleId);
                if (module != null) {
                    ModuleInfo mi = module.getInfo();
                    module.shutdown();

                    File modlFile = GatewayUtils.getSubFile(context.getSystemManager().getUserLibDir(), "modules/" + module.modlFilename);
                    if (modlFile.exists()) {
                        modules.put(mi.getId(), new LoadedModule(modlFile, mi));
                    } else {
                        // If the file is gone, the module stays out of the map and the exception
                        // reaches executeModuleOperation.
                        throw new Exception("Cannot find module's \"" + BundleUtil.i18n("Extensions.Module") + "\" file: " + module.modlFilename);
                    }

                    startupModule(moduleId);
                }
                return null;
            }
        });
    }

    /**
     * A named operation on a single module, run by executeModuleOperation, which stops the module's
     * dependents before the operation and starts them again afterwards.
     */
    private static abstract class ModuleOperation implements Callable<Void> {

        /**
         * Used in error logs and in the audit record, as "module <name>".
         */
        private final String name;

        ModuleOperation(String name) {
            Objects.requireNonNull(name);
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public abstract Void call() throws Exception;
    }

    /**
     * Steps: stop the dependents, run op, start the dependents again with fresh instances, restart
     * project scripting if any module involved has scripting, audit the change, rethrow any
     * failure, and always recompute the version hashes.
     */
    private void executeModuleOperation(String moduleId, ModuleOperation op) throws Exception {
        Exception encounteredException = null;
        try {
            boolean scriptingAffected = false;

            List<LoadedModule> deps = Collections.emptyList();
            GatewayModule gwModule = getModule(moduleId);
            if (gwModule != null) {
                // Dependents are collected only when the module is not FAULTED. Dependents of a
                // faulted module are neither stopped nor restarted.
                if (!ModuleState.FAULTED.equals(gwModule.getState())) {
                    deps = findDependents(moduleId);
                }

                // Dependents are stopped from the end of the list backwards and later started from
                // the front, so the stop order is the reverse of the start order.
                ListIterator<LoadedModule> iter = deps.listIterator(deps.size());
                while (iter.hasPrevious()) {
                    LoadedModule dep = iter.previous();
                    scriptingAffected |= dep.hasScripting();

                    String id = dep.getInfo().getId();
                    log.infof("Stopping dependent module \"%s\"", id);
                    try {
                        dep.shutdown();
                    } catch (Exception ex) {
                        log.errorf("Error shutting down module \"%s\"", id, ex);
                    }
                }
            }

            // Checked both before and after op, because op may remove the module or replace it
            // with a new instance.
            LoadedModule module = getLoadedModule(moduleId);
            if (module != null) {
                scriptingAffected |= module.hasScripting();
            }

            try {
                // The failure is kept rather than thrown, so the dependents are still restarted
                // and the change is audited. It is rethrown at the end.
                op.call();
            } catch (Exception ex) {
                log.errorf("Error running \"%s\" operation for module \"%s\".", op.getName(), moduleId, ex);
                encounteredException = ex;
            }

            module = getLoadedModule(moduleId);
            if (module != null) {
                scriptingAffected |= module.hasScripting();
            }

            for (LoadedModule dep : deps) {
                String id = dep.getInfo().getId();
                log.infof("Starting dependent module \"%s\"", id);
                try {
                    // Each stopped dependent is replaced by a new LoadedModule built from its
                    // original file and ModuleInfo, because a stopped instance cannot be reloaded.
                    modules.put(id, new LoadedModule(dep.sourceModuleFile, dep.getInfo()));
                    startupModule(id);
                } catch (Exception ex) {
                    log.errorf("Error starting up module \"%s\"", id, ex);
                }
            }

            if (scriptingAffected) {
                context.getProjectManager().restartScripting();
            }

            // Audited even when op failed. After an uninstall, module is null and the audit target
            // is just the id.
            audit(moduleId, op, module);

            if (encounteredException != null) {
                throw encounteredException;
            }
        } finally {
            // Runs even when op threw, so the hashes always match what is in the map.
            updateVersionHashes();
        }
    }

    /**
     * Records nothing when no gateway audit profile exists. For a live module the target reads
     * "Name (id) <verbose version>" and the value "module install", "module uninstall" or "module
     * restart".
     */
    private void audit(String moduleId, ModuleOperation op, LoadedModule module) {
        AuditManager auditManager = context.getAuditManager();
        AuditProfile gatewayAuditProfile = auditManager.getGatewayAuditProfile();
        if (gatewayAuditProfile != null) {
            String actionValue;
            if (module != null) {
                ModuleInfo info = module.getInfo();
                actionValue = String.format("%s (%s) %s",
                    info.getName(), info.getId(), info.getVersion().getVerboseString());
            } else {
                actionValue = moduleId;
            }

            AuditContext auditContext = auditManager.getAuditContext().orElseGet(AuditContext.UNKNOWN);

            // record the module operation (install, uninstall or restart)
            gatewayAuditProfile.audit(auditContext.toRecordBuilder()
                .setAction(AuditAction.GatewayConfigUpdated.toString())
                .setActionTarget(actionValue)
                .setActionValue("module " + op.getName())
                .build());
        }
    }

    private void updateVersionHashes() {
        synchronized (modules) {
            // Ids are sorted without regard to case so the hash input order does not depend on
            // HashMap iteration order.
            List<String> moduleNames = new ArrayList<>(modules.keySet());
            moduleNames.sort(String.CASE_INSENSITIVE_ORDER);

            Version v = BundleUtil.get().getPlatformVersion();
            ScopeVersionHash clientHash = new ScopeVersionHash(ApplicationScope.CLIENT, v);
            ScopeVersionHash designerHash = new ScopeVersionHash(ApplicationScope.DESIGNER, v);
            ScopeVersionHash gatewayHash = new ScopeVersionHash(ApplicationScope.GATEWAY, v);

            // Each loaded or running module adds its id and build number at most once per scope,
            // and only to scopes in which it has at least one jar. For example, jars scoped
            // GATEWAY and DESIGNER|CLIENT add it to all three hashes, once each.
            for (String s : moduleNames) {
                LoadedModule module = modules.get(s);
                if (module.isLoadedOrRunning()) {
                    boolean g, d, c;
                    g = d = c = false;

                    ModuleInfo info = module.getInfo();
                    for (ModuleInfo.JarInfo jar : info.getJars()) {

                        // Only want to add a module to the hash ONCE
                        if (!g && ((jar.getScope() & ApplicationScope.GATEWAY) == ApplicationScope.GATEWAY)) {
                            gatewayHash.update(info.getId(), info.getVersion().getBuildNumber());
                            g = true;
                        }

                        if (!d && ((jar.getScope() & ApplicationScope.DESIGNER) == ApplicationScope.DESIGNER)) {
                            designerHash.update(info.getId(), info.getVersion().getBuildNumber());
                            d = true;
                        }

                        if (!c && ((jar.getScope() & ApplicationScope.CLIENT) == ApplicationScope.CLIENT)) {
                            clientHash.update(info.getId(), info.getVersion().getBuildNumber());
                            c = true;
                        }
                    }
                }
            }

            // Built in locals and then assigned to the fields together, after which the menu
            // version and the resource cache are refreshed.
            this.clientHash = clientHash;
            this.designerHash = designerHash;
            this.gatewayHash = gatewayHash;
            updateMenuVersion();

            if (resourceLocator != null)
                resourceLocator.clearCache();
        }
    }

    @Override
    public ScopeVersionHash getVersionHash(int scope) {
        // Only exact scope constants are accepted. A combined mask such as GATEWAY|CLIENT throws
        // IllegalArgumentException.
        switch (scope) {
            case ApplicationScope.GATEWAY:
                return gatewayHash;
            case ApplicationScope.DESIGNER:
                return designerHash;
            case ApplicationScope.CLIENT:
                return clientHash;
            default:
                throw new IllegalArgumentException("Unknown scope: " + scope);
        }
    }

    @Override
    public UUID getMenuVersion() {
        return configMenuVersion;
    }

    public void updateMenuVersion() {
        configMenuVersion = UUID.randomUUID();
    }

    /**
     * Deletes each jar-cache subfolder that holds the JAR_CACHE_DELETE marker. listFiles returns
     * null when the cache folder is missing, and returns null for a plain file inside it, so both
     * cases are skipped.
     */
    private void purgeJarCacheAll() {
        File jarCache = GatewayUtils.getSubDir(context.getSystemManager().getDataDir(), JAR_CACHE);
        File[] cachedFolders = jarCache.listFiles();
        if (cachedFolders != null) {
            List<File> foldersToDelete = new ArrayList<>();

            for (File cachedFolder : cachedFolders) {
                File[] deleteFiles = cachedFolder.listFiles((file, fileName) -> JAR_CACHE_DELETE.equals(fileName));
                if (deleteFiles != null && deleteFiles.length > 0) {
                    foldersToDelete.add(cachedFolder);
                }
            }
            for (File oldFolder : foldersToDelete) {
                FileUtils.deleteQuietly(oldFolder);
            }
        }
    }

    /**
     * This comparator will sort the modules using the dependency requirements. During shutting down, modules will be
     * sorted in reverse so those with no dependencies will be shutdown last, whereas those with dependencies will be
     * shutdown first.
     */
    private static class LoadedModuleComparator implements Comparator<LoadedModule> {

        /**
         * Module ids in the order given by sortDependencyOrder. compare ranks each module by its
         * position here, so sorting a list reproduces that order.
         */
        List<String> sortedIds;

        LoadedModuleComparator(List<LoadedModule> list, boolean reverse) throws DependencyCycleException {
            List<ModuleInfo> subList = new ArrayList<>(list.size());
            for (LoadedModule lm : list) {
                subList.add(lm.getInfo());
            }

            // With reverse false, dependencies come before their dependents. With reverse true,
            // dependents come first, which shutdown uses.
            subList = ModuleInfo.sortDependencyOrder(subList, ApplicationScope.GATEWAY, reverse);
            // Checked only when assertions are enabled. An id missing from the list would get
            // index -1 and sort first.
            assert subList.size() == list.size();

            sortedIds = new ArrayList<>(subList.size());
            for (ModuleInfo mi : subList) {
                sortedIds.add(mi.getId());
            }
        }

        @Override
        public int compare(LoadedModule o1, LoadedModule o2) {
            Integer idx1 = sortedIds.indexOf(o1.getInfo().getId());
            Integer idx2 = sortedIds.indexOf(o2.getInfo().getId());
            return idx1.compareTo(idx2);
        }
    }

    /**
     * Built from every module in the map in any state, using gateway-scope dependencies.
     */
    private ModuleDependencyGraph createModuleDependencyGraph() throws DependencyCycleException {
        List<ModuleInfo> allModules;
        synchronized (modules) {
            allModules = modules.values().stream().map(LoadedModule::getInfo).collect(Collectors.toList());
        }

        return new ModuleDependencyGraph(allModules, ApplicationScope.GATEWAY);
    }

    private List<LoadedModule> findDependents(String parentId) throws DependencyCycleException {
        synchronized (modules) {
            ModuleDependencyGraph graph = createModuleDependencyGraph();

            // The graph comes from the same map under the same lock, so each returned ModuleInfo
            // maps back to its LoadedModule.
            return graph.findDependentModules(parentId).stream()
                .map(moduleInfo -> modules.get(moduleInfo.getId()))
                .collect(Collectors.toList());
        }
    }

    /**
     * Modules are shut down in reverse dependency order, then the map, loader set and class cache
     * are cleared and the license manager is shut down.
     */
    public void shutdown() {
        long start = System.currentTimeMillis();
        log.info("ModuleManager shutting down...");

        context.getWebResourceManager().removeServlet("moduledocs");

        List<LoadedModule> toShutdown;
        synchronized (modules) {
            toShutdown = new ArrayList<>(modules.values());
        }

        try {
            // A dependency cycle skips every module's shutdown, but the map and loaders are still
            // cleared below.
            toShutdown.sort(new LoadedModuleComparator(toShutdown, true));
            for (LoadedModule mod : toShutdown) {
                mod.shutdown();
            }
        } catch (DependencyCycleException e) {
            log.error("Error in ModuleManager.shutdown()", e);
        }

        synchronized (modules) {
            // A size difference means modules were added after the snapshot was taken, and those
            // were not shut down.
            if (modules.size() != toShutdown.size()) {
                log.warn("A module may not have been shutdown...");
            }
            modules.clear();
        }

        moduleClassloaders.clear();
        moduleClassCache.invalidateAll();
        licenseManager.shutdown();

        log.info("ModuleManager shut down in " + (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * Runs the full lifecycle for a module already in the map: load, setup and startup, with
     * observers told of the load and of the start. moduleStarted is sent even if the module ended
     * up FAULTED.
     */
    protected void startupModule(String moduleId) {
        LoadedModule mod = modules.get(moduleId);
        if (mod != null) {
            try {
                // Suppresses license events for this id during the lifecycle, since setup applies
                // the license itself. The finally block lifts the suppression even when a step
                // throws.
                licenseUpdatesInhibited.add(moduleId);
                mod.load();
                notifyModuleObservers(o -> o.moduleLoaded(mod));

                mod.setup();
                mod.startup();
                notifyModuleObservers(o -> o.moduleStarted(mod));
            }
            finally {
                licenseUpdatesInhibited.remove(moduleId);
            }
        } else {
            log.error("Cannot start up module \"" + moduleId + "\", it doesn't exist.");
        }
    }

    protected void loadModules() {
        log.info("Loading modules....");
        File moduleFolder = GatewayUtils.getSubDir(context.getSystemManager().getUserLibDir(), "modules");
        // This local array shadows the modules field.
        File[] modules = moduleFolder.listFiles(modlFilter);

        //here we load up any modl files we find in the user-lib modules folder
        if (modules != null) {
            // Files load in parallel. loadModule makes its map puts under the map lock and keeps
            // the higher version for a duplicate id, so the result does not depend on file order.
            Arrays.stream(modules).parallel().forEach(this::loadModuleInternal);
        }

        // call load so modules can verify dependencies
        List<LoadedModule> toLoad = findModules();
        try {
            if (toLoad != null) {
                // load runs in dependency order, because initClassloader links only required
                // modules that are already LOADED or RUNNING. A cycle leaves every module in NEW.
                toLoad.sort(new LoadedModuleComparator(toLoad, false));
                for (LoadedModule mod : toLoad) {
                    mod.load();
                    notifyModuleObservers(o -> o.moduleLoaded(mod));
                }
            }
        } catch (DependencyCycleException e) {
            log.error("Error in ModuleManager.loadModules()", e);
        }
    }

    /**
     * Any verification or load failure deletes the module file from the modules folder. The full
     * stack trace is logged only when debug is enabled.
     */
    protected void loadModuleInternal(File moduleFile) {
        try {
            loadModule(moduleFile);
        } catch(ModuleVerificationException e) {
            if(log.isDebugEnabled()) {
                log.error("Error verifying module from file " + moduleFile, e);
            }
            else {
                log.error(String.format("Cannot load unsigned module '%s'. Failure reason: %s", moduleFile, e.getMessage()));
            }
            //delete the modl file that failed verification
            GatewayUtils.removeFile(context.getSystemManager().getUserLibDir(), "modules/" + moduleFile.getName());

            log.info(String.format("Module %s has been uninstalled.",moduleFile));
        } catch (ModuleLoadException e) {
            log.error("Error loading module from file " + moduleFile, e);
            GatewayUtils.removeFile(context.getSystemManager().getUserLibDir(), "modules/" + moduleFile.getName());
            log.info(String.format("Module %s has been uninstalled.",moduleFile));
        }
    }

    /**
     * With unsigned modules allowed, every signature check is skipped. Otherwise the older
     * fixed-key format is tried first and the module's own certificate second. The second check
     * returns false when its files are absent, which quarantines the module as unsigned, but
     * throws on a bad signature, which makes callers delete the file.
     */
    protected void loadModule(File modlFile) throws ModuleVerificationException, ModuleLoadException {
        log.debug("Loading module \"" + modlFile + "\"");

        boolean devModeOrSigned = isAllowUnsigned();
        boolean signedWithModuleCert = false;

        try (ZipFile moduleZip = new ZipFile(modlFile)) {

            if(!devModeOrSigned) {
                try {
                    verifyModuleSignatures(moduleZip);
                    devModeOrSigned = true;
                } catch(ModuleVerificationException ve) {
                    devModeOrSigned = verifyModuleSignatures2(moduleZip);
                    signedWithModuleCert = devModeOrSigned;
                }
            }

            ModuleInfo moduleInfo = ModuleManagerImpl.parseModuleInfo(GatewayUtils.unzipFile(moduleZip, "module.xml"));
            moduleInfo.setInstallPath(modlFile.getAbsolutePath());
            // The CRC of the whole file names jar cache files and tells processJarFiles whether
            // its cache is still valid.
            long crc = FileUtils.checksumCRC32(modlFile);
            moduleInfo.setCrc(crc);

            boolean eulaAccepted = true;
            boolean certAccepted = true;
            // For ids outside the fixed lists, the EULA is accepted only when the CRC of the
            // license file in the archive equals the stored record. With no record, the lookup
            // gives null, which never equals a CRC.
            if (!ModuleManagerImpl.isIAModule(moduleInfo) && !ModuleManagerImpl.isSepasoftModule(moduleInfo)) {
                if (StringUtils.isNotBlank(moduleInfo.getLicenseFile())) {
                    byte[] eulaBytes = GatewayUtils.unzipFile(moduleZip, moduleInfo.getLicenseFile());
                    CRC32 eulaCrc = new CRC32();
                    eulaCrc.update(eulaBytes);
                    eulaAccepted = Objects.equals(eulaCrc.getValue(), ModuleManagerImpl.lookupEulaCrc(moduleInfo));
                }
                // A module without certificates yields a null chain, which isCertificateAccepted
                // counts as accepted.
                List<X509Certificate> certChain = getCertsFromFile(moduleZip, CERT_FILE);
                certAccepted = isCertificateAccepted(certChain);
            } else if (signedWithModuleCert) {
                // modules with a reserved id, signed with their own certificate, need a chain to a trusted
                // issuer or a certificate that has been accepted
                List<X509Certificate> certChain = getCertsFromFile(moduleZip, CERT_FILE);
                // A fixed-list id signed with its own certificate needs a chain that either builds
                // to the JVM trust store or matches an accepted certificate record. An empty or
                // absent chain is rejected.
                if (certChain == null || certChain.isEmpty()) {
                    certAccepted = false;
                } else {
                    try {
                        validateSigningCertificates(certChain);
                    } catch (Exception e) {
                        log.debug(String.format("Signing certificate chain of module %s not validated.", moduleInfo.getId()), e);
                        certAccepted = isCertificateAccepted(certChain);
                    }
                }
            }

            // The reasons are combined as bits. For example, an unaccepted EULA plus an unsigned
            // module stores 0x1 | 0x4 = 0x5. A quarantined module is not placed in the map, and
            // its file stays on disk.
            if(!eulaAccepted || !certAccepted || !devModeOrSigned) {
                int reason = 0;
                if(!eulaAccepted) {
                    log.warn(String.format("Moving module %s to quarantine because license not yet accepted.", moduleInfo.getName()));
                    reason = QUARANTINE_LICENSE;
                }
                if(!certAccepted) {
                    log.warn(String.format("Moving module %s to quarantine because certificate not yet accepted.", moduleInfo.getName()));
                    reason|=QUARANTINE_CERT;
                }
                if(!devModeOrSigned) {
                    log.warn(String.format("Moving module %s to quarantine because module is unsigned and developer. mode not enabled.", moduleInfo.getName()));
                    reason|=QUARANTINE_UNSIGNED;
                }

                quarantinedModules.put(moduleInfo, reason);
            } else {
                // Constructing the LoadedModule opens the archive and may mark it FAULTED on a
                // platform version mismatch. A faulted module is still registered.
                LoadedModule module = new LoadedModule(modlFile, moduleInfo);
                String moduleId = moduleInfo.getId();

                synchronized (modules) {
                    if (modules.containsKey(moduleId)) {
                        ModuleInfo alreadyLoaded = modules.get(moduleId).getInfo();
                        // For a duplicate id, only a strictly higher version replaces the loaded
                        // one. An equal or lower version is dropped without notifying observers.
                        if (alreadyLoaded.getVersion().compareTo(module.getInfo().getVersion()) < 0) {
                            modules.put(moduleInfo.getId(), module);
                            notifyModuleObservers(o -> o.moduleAdded(module));
                        }
                    } else {
                        modules.put(moduleInfo.getId(), module);
                        notifyModuleObservers(o -> o.moduleAdded(module));
                    }
                }

                // Written even when the new instance was dropped in favour of an equal or newer
                // one.
                moduleInfoToFile(moduleInfo);
            }
        } catch(IOException ioe) {
            // IO failures become a ModuleLoadException carrying only the message. Verification
            // failures pass through unchanged, so callers can tell the two apart.
            throw new ModuleLoadException(String.format("IOException occurred during module load: %s",ioe.getMessage()));
        } catch(ModuleVerificationException mve) {
            throw mve;
        } catch (Exception e) {
            throw new ModuleLoadException(String.format("Error loading module from file \"%s\"", modlFile.getPath()), e);
        }
    }

    /**
     * Returns true for a null or empty chain, a null thumbprint, or the fixed thumbprint.
     * Otherwise the result is true only when a CertificateRecord with the leaf certificate's
     * thumbprint exists.
     */
    private boolean isCertificateAccepted(@Nullable List<X509Certificate> certChain) {
        if (certChain != null && !certChain.isEmpty()) {
            byte[] thumbprint = SecurityUtils.getCertificateThumbprintBytes(certChain.get(0));
            if (thumbprint != null && !isDesignServicesThumbprint(thumbprint)) {
                SQuery<CertificateRecord> query =
                    new SQuery<>(CertificateRecord.META).eq(CertificateRecord.Thumbprint, thumbprint);
                CertificateRecord record = IgnitionGateway.get().getPersistenceInterface().queryOne(query);
                return record != null;
            }
        }
        return true;
    }

    /**
     * True when the system property "ignition.allowunsignedmodules" is "true" (ignoring case), or
     * when the platform license carries the "developer" flag. With no platform license, only the
     * property counts.
     */
    public boolean isAllowUnsigned() {
        return Boolean.getBoolean("ignition.allowunsignedmodules") | licenseManager.getPlatformLicense().
                map(details->details.checkFlag("developer")).orElse(false);
    }

    /**
     * True for ids on either fixed list or ids with the fixed prefix tested in isCirrusLinkModule.
     */
    public static boolean isEdgeWhitelist(ModuleInfo moduleInfo) {
        return isIAModule(moduleInfo) || isSepasoftModule(moduleInfo) || isCirrusLinkModule(moduleInfo);
    }

    /**
     * Writes <data>/module-info/<name>-module.txt. Slashes and backslashes in the name become '_',
     * so "A/B" gives "A_B-module.txt" holding "version=<basic>" and then "license=trial",
     * "license=free" or "license=activated".
     */
    private void moduleInfoToFile(ModuleInfo moduleInfo) throws IOException {

        String infoFolderPath = (context.getSystemManager().getDataDir().getPath() + "/module-info");

        File infoFolder = new File(infoFolderPath);
        if (!infoFolder.exists()) {
            // mkdir creates only the last folder level, and a failure is only logged. The write
            // below then fails with an IOException.
            boolean success = infoFolder.mkdir();
            if (!success) {
                log.error(String.format("Could not create %s", infoFolderPath));
            }
        }

        String moduleName = moduleInfo.getName();
        moduleName = moduleName.replace("\\", "_");
        moduleName = moduleName.replace("/", "_");

        String infoFilePath = infoFolderPath + File.separator + moduleName + "-module.txt";

        File infoFile = new File(infoFilePath);
        try (FileWriter writer = new FileWriter(infoFile)) {
            String sticker = moduleInfo.getVersion().getBasicString();
            writer.write("version=" + sticker);

            if (moduleInfo.isTrialMode()) {
                writer.write("\nlicense=trial");
            } else if (moduleInfo.isFree()) {
                writer.write("\nlicense=free");
            } else {
                writer.write("\nlicense=activated");
            }
        }
    }

    /**
     * The leaf certificate at index 0 must allow digital signatures (keyUsage bit 0) and list the
     * code-signing extended key usage OID. The chain is then built from that leaf to a JVM default
     * trust anchor, with the chain itself serving as the store of intermediates. A failure at any
     * step throws.
     */
    public static void validateSigningCertificates(List<X509Certificate> chain) throws Exception {
        Logger logger = Logger.getLogger(ModuleManagerImpl.class);

        // chain, from leaf, should always be [0]
        X509Certificate certificate = chain.get(0);
        boolean[] keyUsage = certificate.getKeyUsage();

        if (keyUsage != null && keyUsage[0]) {
            List<String> extendedKeyUsage = certificate.getExtendedKeyUsage();
            if (extendedKeyUsage != null && extendedKeyUsage.contains("1.3.6.1.5.5.7.3.3")) {
                // Trust anchors are taken from the JVM's default trust store.

                Set<TrustAnchor> trustAnchors = new HashSet<>();

                TrustManagerFactory trustManagerFactory =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // Initializing with a null KeyStore makes the factory use the JVM's default trust
                // store.
                trustManagerFactory.init((KeyStore) null);

                for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
                    if (trustManager instanceof X509TrustManager) {
                        X509TrustManager x509TrustManager = ((X509TrustManager) trustManager);
                        for (X509Certificate anchor : x509TrustManager.getAcceptedIssuers()) {
                            logger.debug(anchor.getIssuerX500Principal());
                            trustAnchors.add(new TrustAnchor(anchor, null));
                        }
                    }
                }

                X509CertSelector selector = new X509CertSelector();
                selector.setCertificate(chain.get(0));
                // Supplies the module's own certificates as candidate intermediates for path
                // building.
                CertStore intermediateCerts = CertStore.getInstance("Collection", new CollectionCertStoreParameters(chain));

                PKIXBuilderParameters params = new PKIXBuilderParameters(trustAnchors, selector);
                params.addCertStore(intermediateCerts);
                // Revocation is not checked, so building the path needs no CRL or OCSP access.
                params.setRevocationEnabled(false);
                CertPathBuilder builder = CertPathBuilder.getInstance("PKIX");
                // build throws when no path from the leaf to a trust anchor can be formed, and
                // that exception reaches the caller.
                PKIXCertPathBuilderResult result = ((PKIXCertPathBuilderResult) builder.build(params));

                // builder implementation has validated the chain
                logger.debug("Validated certificate chain: ");
                for (Certificate c : result.getCertPath().getCertificates()) {
                    X509Certificate x509Certificate = (X509Certificate) c;
                    logger.debug(x509Certificate.getSubjectX500Principal());
                }
            } else {
                throw new Exception("Certificate does not indicate code signing extended key usage.");
            }
        } else {
            throw new Exception("Certificate does not indicate digital signing key usage.");
        }
    }

    /**
     * Returns false when the properties file or certificate file is missing, or when any entry
     * lacks a signature. Throws when a signature fails to verify. Every non-directory entry except
     * the two signing files is checked with the first certificate's public key. That certificate
     * is not validated here; loadModule checks it afterwards.
     */
    private boolean verifyModuleSignatures2(ZipFile moduleZip)
            throws ModuleVerificationException {

        Properties signatures = new Properties();
        InputStream sis = null;
        InputStream cis = null;
        try {
            ZipEntry sigProps = moduleZip.getEntry(SIG_PROPS_FILE);
            if(sigProps==null) return false;

            sis = moduleZip.getInputStream(sigProps);
            signatures.load(sis);

            ZipEntry cert = moduleZip.getEntry(CERT_FILE);
            List<X509Certificate> certificates;

            if(cert==null) {
                return false;
            } else {
                cis = moduleZip.getInputStream(cert);
                certificates = SecurityUtils.parseX509Certificates(cis);
            }

            Signature signature = Signature.getInstance("SHA256withRSA");
            PublicKey publicKey = certificates.get(0).getPublicKey();

            Enumeration ze = moduleZip.entries();
            while( ze.hasMoreElements() ) {
                ZipEntry e = (ZipEntry)ze.nextElement();

                // For example, entry "lib/a.jar" is looked up under the property key "/lib/a.jar".
                if( !e.isDirectory()) {

                    // anything that isn't the signature properties or certificate file must be signed
                    if ( e.getName().equals(SIG_PROPS_FILE) || e.getName().equals(CERT_FILE) ) continue;

                    // since ZipEntries are relative and Properties file require absolute paths
                    String fileName = "/" + e.getName();

                    log.debug("--- verifying ---");
                    log.debug("filename: " + fileName);
                    String b64 = signatures.getProperty(fileName);
                    if(b64 == null || b64.isEmpty()) {
                        return false;
                    }

                    byte[] fbs = IOUtils.toByteArray(moduleZip.getInputStream(e));
                    byte[] sig = Base64.getDecoder().decode(b64);

                    log.debug("signature_b64: " + b64);
                    log.debug("signature: " + Arrays.toString(sig));

                    try {
                        // Re-initialized for each entry, so every entry is verified against its
                        // own signature. The IOExceptions thrown here are wrapped by the outer
                        // catch into a ModuleVerificationException.
                        signature.initVerify(publicKey);
                        signature.update(fbs);

                        if(!signature.verify(sig)) {
                            throw new IOException("signature verification failed");
                        }
                    } catch (SignatureException | InvalidKeyException ex) {
                        throw new IOException("signature verification failed", ex);
                    }

                }
            }
        } catch(Exception e) {
            throw new ModuleVerificationException("module verification failed", e);
        } finally {
            IOUtils.closeQuietly(sis);
            IOUtils.closeQuietly(cis);
        }

        return true;
    }

    /**
     * Older format: every entry except the signature file, directories included, must carry a
     * valid signature under the fixed public key. A missing entry, a bad line or a failed check
     * throws ModuleVerificationException.
     */
    private void verifyModuleSignatures(ZipFile moduleFile) throws ModuleVerificationException {
        Map<String, String> signatures = new HashMap<>();
        ZipEntry signaturesFile = moduleFile.getEntry(OLD_MODULE_SIG);

        if (signaturesFile == null) {
            throw new ModuleVerificationException("Module signature not present.");
        }

        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(moduleFile.getInputStream(signaturesFile)));
            String line;
            while ((line = br.readLine()) != null) {
                // A line with no ':' makes s[1] throw, which is reported as a corrupted signature
                // file. Only the text before the second ':' is used as the signature.
                String[] s = line.split(":");
                signatures.put(s[0], s[1]);
            }
        } catch(Exception e) {
            throw new ModuleVerificationException("Corrupted module signature file.", e);
        } finally {
            IOUtils.closeQuietly(br);
        }

        Enumeration ze = moduleFile.entries();
        while (ze.hasMoreElements()) {

            ZipEntry entry = (ZipEntry)ze.nextElement();

            //the module-signatures must be unsigned so we skip it
            if(OLD_MODULE_SIG.equalsIgnoreCase(entry.getName())) {
                // Matched without regard to case, so the signature entry is skipped in any letter
                // case.
                continue;
            }

            byte[] fileBytes;
            try {
                fileBytes = IOUtils.toByteArray(moduleFile.getInputStream(entry));
            } catch(Exception e) {
                throw new ModuleVerificationException(String.format("Error reading \"%s\".", entry.getName()), e);
            }

            byte[] signatureBytes;
            try {
                signatureBytes = com.garvozo.ignition.common.Base64.decode(signatures.get(entry.getName()));
            } catch(Exception e) {
                throw new ModuleVerificationException(String.format("Error reading signature for \"%s\".", entry.getName()), e);
            }
            if(signatureBytes == null) {
                throw new ModuleVerificationException("Module signature missing for " + entry.getName());
            }

            try {
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                RSAPublicKey key = (RSAPublicKey) keyFactory.generatePublic(
                    new X509EncodedKeySpec(
                        com.garvozo.ignition.common.Base64.decode(iaModuleSigningPublicKey)));

                boolean verified = SecurityUtils.asymmetricVerify(key, fileBytes, 0, fileBytes.length, signatureBytes, 0, signatureBytes.length);
                if (!verified) {
                    throw new ModuleVerificationException(String.format("Signature invalid for \"%s\"", entry.getName()));
                }
            } catch(Exception e) {
                // This catch also receives the "Signature invalid" exception thrown just above and
                // replaces it with a generic message.
                throw new ModuleVerificationException(String.format("Error verifying signature for \"%s\"", entry.getName()));
            }
        }

    }

    /**
     * Extract the {@link ModuleInfo} from the given .modl file.
     *
     * @throws Exception if there was an exception extracting the file, or parsing the XML.
     */
    public static ModuleInfo extractModuleInfo(ZipFile moduleZip) throws Exception {
        return ModuleManagerImpl.parseModuleInfo(GatewayUtils.unzipFile(moduleZip, "module.xml"));
    }

    /**
     * Wraps any parse failure, so callers see one exception type that mentions module.xml.
     */
    public static ModuleInfo parseModuleInfo(byte[] moduleXml) throws Exception {
        try {
            return ModuleInfoParser.fromXML(new ByteArrayInputStream(moduleXml));
        } catch (Exception e) {
            throw new Exception("Exception parsing \"module.xml\"", e);
        }
    }

    public static boolean isIAModule(@Nonnull ModuleInfo moduleInfo) {
        return ModuleManagerImpl.IA_MODULES.contains(moduleInfo.getId());
    }

    public static boolean isSepasoftModule(@Nonnull ModuleInfo moduleInfo) {
        return ModuleManagerImpl.SEPASOFT_MODULES.contains(moduleInfo.getId());
    }

    /**
     * StringUtils.startsWith returns false for a null id.
     */
    public static boolean isCirrusLinkModule(@Nonnull ModuleInfo moduleInfo) {
        return StringUtils.startsWith(moduleInfo.getId(), "com.cirruslink");
    }

    /**
     * Arrays.equals compares byte by byte and is false for a null thumbprint.
     */
    public static boolean isDesignServicesThumbprint(byte[] thumbprint) {
        return Arrays.equals(thumbprint, DESIGN_SERVICES_THUMBPRINT);
    }

    /**
     * A live key view of the concurrent map, so it reflects later quarantines and removals.
     */
    public Collection<ModuleInfo> getQuarantinedModules() {
        return quarantinedModules.keySet();
    }

    @Nullable
    public Integer getQuarantineReason(@Nonnull ModuleInfo moduleInfo) {
        return quarantinedModules.get(moduleInfo);
    }

    /**
     * Texts are always added in the order cert, license, unsigned, separated by spaces. For
     * example, 0x3 gives the NoCert text followed by the NoLicense text. A module that is not
     * quarantined gives "".
     */
    @Nonnull
    public String getQuarantineReasonString(@Nonnull ModuleInfo moduleInfo) {
        StringBuilder reasonSB = new StringBuilder();
        Integer reason = getQuarantineReason(moduleInfo);
        if(reason!= null) {
            if((reason&QUARANTINE_CERT)!=0) {
                reasonSB.append(BundleUtil.i18n("Config.Modules.Quarantine.Reason.NoCert"));
            }
            if((reason&QUARANTINE_LICENSE)!=0) {
                if(reasonSB.length()>0)
                    reasonSB.append(" ");
                reasonSB.append(BundleUtil.i18n("Config.Modules.Quarantine.Reason.NoLicense"));
            }
            if((reason&QUARANTINE_UNSIGNED)!=0) {
                if(reasonSB.length()>0)
                    reasonSB.append(" ");
                reasonSB.append(BundleUtil.i18n("Config.Modules.Quarantine.Reason.NoDev"));
            }
        }
        return reasonSB.toString();
    }

    public void removeFromQuarantine(@Nonnull ModuleInfo moduleInfo) {
        quarantinedModules.remove(moduleInfo);
    }

    /**
     * Returns null when no EULA record exists for the id, and loadModule then treats the EULA as
     * not accepted.
     */
    @Nullable
    public static Long lookupEulaCrc(@Nonnull ModuleInfo moduleInfo) {
        Long crc = null;
        SQuery<ModuleEulaRecord> query = new SQuery<>(ModuleEulaRecord.META)
                .eq(ModuleEulaRecord.ModuleId, moduleInfo.getId());
        ModuleEulaRecord eulaRecord = IgnitionGateway.get().getPersistenceInterface().queryOne(query);
        if (eulaRecord != null)
            crc = eulaRecord.getCrc();
        return crc;
    }

    /**
     * Returns null when reading or parsing fails or the entry is empty. Callers treat null like an
     * empty chain.
     */
    @Nullable
    private List<X509Certificate> getCertsFromFile(@Nonnull ZipFile modlZip, String certFileName) {
        List<X509Certificate> certChain = null;
        try {
            byte[] certBytes = GatewayUtils.unzipFile(modlZip, certFileName);
                if (certBytes.length > 0) {
                    certChain = SecurityUtils.parseX509Certificates(certBytes);
                }
        } catch (IOException | CertificateException e) {
            // not all modules have certificates so this is not an error condition
            log.debug(String.format("certificates.p7b not found in module %s", modlZip.getName()), e);
        }
        return certChain;
    }


    /**
     * Called during gateway startup to restore the modules from a backup. All currently installed modules are
     * removed first, then every module file found in the backup is written to the modules folder.
     *
     * @throws java.io.IOException if the backup file cannot be read.
     */
    protected void loadServerState(File backupFile) throws IOException {
        // Does nothing when the backup has no "user-lib/modules/" entry. Otherwise the modules
        // folder is emptied so restored files are not mixed with old ones.
        if (backupFile != null) {
            if (!GatewayUtils.zipEntryExists(new FileInputStream(backupFile), "user-lib/modules/")) {
                log.info("Skipping restoration of modules - not present in backup file.");
                return;
            }

            log.info("Restoring modules from backup file.");

            // clear the existing directory so old and restored modules don't get mixed
            GatewayUtils.clearDirectory(GatewayUtils.getSubDir(context.getSystemManager().getUserLibDir(), "modules"));

            byte[] buf = new byte[4096];
            // Streams the backup and copies each matching module entry into the modules folder.
            try(ZipInputStream zipIn = new ZipInputStream(new FileInputStream(backupFile))) {
                ZipEntry entry;
                while ((entry = zipIn.getNextEntry()) != null) {
                    String name = entry.getName();
                    // The pattern is applied to the lower-cased name, but the original name is
                    // then cut with substring(17), the length of "user-lib/modules/", so the file
                    // keeps its original case.
                    if (!entry.isDirectory() && modlBackupFile.matcher(name.toLowerCase()).matches()) {

                        // Remove: "user-lib/modules/"
                        name = name.substring(17);

                        log.trace("  restoring \"" + name + "\"");

                        // Read the file...
                        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                        int bytesRead;
                        // ZipInputStream.read returns -1 at the end of the current entry, so this
                        // loop copies exactly one file.
                        while ((bytesRead = zipIn.read(buf)) >= 0) {
                            bOut.write(buf, 0, bytesRead);
                        }
                        bOut.close();
                        GatewayUtils.createFile(context.getSystemManager().getUserLibDir(), "modules/" + name, bOut.toByteArray());
                    }
                }
            }
        }
    }

    /**
     * Custom message receiver for module changes. The receiver here will be the redundant slave, which
     * will need to re-execute the received command to update the module state of the slave.
     */
    private class Receiver implements MessageReceiver {

        @Override
        public Serializable receiveCall(Serializable msg) throws Exception {
            // A message that is not a ModuleCommand fails with ClassCastException.
            return ((ModuleCommand)msg).execute(ModuleManagerImpl.this);
        }
    }

    /**
     * Commands must be Serializable so they can cross the redundancy link. execute runs them
     * against the receiving gateway's manager.
     */
    @FunctionalInterface
    private static interface ModuleCommand extends Serializable {
        public Serializable execute(ModuleManagerImpl manager) throws Exception;
    }

    /**
     * A command sent to the slave to execute a module removal.
     */
    private static class UninstallCommand implements ModuleCommand {

        private final String moduleId;

        public UninstallCommand(String moduleId) {
            this.moduleId = moduleId;
        }

        @Override
        public Serializable execute(ModuleManagerImpl manager) throws Exception {
            // Calls the internal method directly, skipping the unknown-id check that
            // uninstallModule performs.
            manager.uninstallModuleInternal(moduleId);
            return Boolean.TRUE;
        }
    }

    private static class InstallCommand implements ModuleCommand {

        private final String filename;
        /**
         * The whole module archive travels inside the command when it is serialized.
         */
        private final byte[] bytes;

        InstallCommand(String filename, byte[] bytes) {
            this.filename = filename;
            this.bytes = bytes;
        }

        @Override
        public Serializable execute(ModuleManagerImpl manager) throws Exception {
            manager.installModuleInternal(filename, bytes);
            return Boolean.TRUE;
        }
    }

    /**
     * Wraps one module archive for a single lifecycle: NEW, then LOADED, RUNNING and STOPPED, or
     * FAULTED from any step. shutdown closes the archive and clears the loader, so restarting a
     * module means building a new instance.
     */
    public class LoadedModule implements GatewayModule {
        /**
         * File name inside the modules folder, used to delete or reopen the file.
         */
        private final String modlFilename;
        private final File sourceModuleFile;
        /**
         * Opened in the constructor and kept open for extractResource and jar extraction until
         * shutdown closes it.
         */
        private final ZipFile modlFile;

        private final ModuleContextWrapper contextWrapper;

        private ModuleState state = ModuleState.NEW;

        /**
         * The time each state was last entered, written only on an actual change of state.
         */
        private Map<ModuleState, LocalDateTime> stateTimestamp = Maps.newConcurrentMap();

        private Throwable faultReason;
        private ModuleFaultCause faultCause = ModuleFaultCause.Other;

        private final ModuleInfo info;

        private ModuleClassLoader classloader;
        private GatewayModuleHook hook;
        private RouteGroupImpl routes;

        /**
         * Set by loadHook when the hook class overrides initializeScriptManager. Read by
         * executeModuleOperation to decide whether to restart project scripting.
         */
        boolean hasScripting = false;

        /**
         * Client and designer jars keyed by file name. Made unmodifiable once initClassloader
         * succeeds.
         */
        private Map<String, JarFile> externalJarFiles;

        /**
         * Opens the archive, so an IOException here prevents the module from being registered. The
         * id must be non-empty.
         */
        private LoadedModule(File modlFile, ModuleInfo info) throws IOException {
            this.sourceModuleFile = modlFile;
            this.modlFile = new ZipFile(modlFile);
            this.modlFilename = modlFile.getName();

            this.info = Preconditions.checkNotNull(info, "ModuleInfo cannot be null.");
            if (info.getId() == null || info.getId().isEmpty())
                throw new NullPointerException("Module id cannot be empty.");

            externalJarFiles = new HashMap<>();
            contextWrapper = new ModuleContextWrapper(context);

            Version requiredVersion = info.getRequiredIgnitionVersion();
            Version actualVersion = BundleUtil.get().getPlatformVersion();

            // Dev builds skip the version check. A different major version faults the module, and
            // so does a required version newer than the platform. For example, requiring 8.1.5 on
            // 8.1.3 is too old, and requiring 7.x on 8.x is a major mismatch. The instance is
            // still built, and every later lifecycle step returns early.
            if(requiredVersion.isDev() || actualVersion.isDev()) {
                // DONT CHECK
            } else if (actualVersion.getMajor() != requiredVersion.getMajor()) {
                String faultMessage = BundleUtil.i18n("ModuleManager.MajorVersionMismatch",
                    info.getName(), requiredVersion, actualVersion);
                log.warn(faultMessage);
                faulted(new ModuleLoadException(faultMessage),
                    ModuleFaultCause.IgnitionMajorVersionDifference);
            } else if (requiredVersion.compareTo(actualVersion) > 0) {
                String faultMessage = BundleUtil.i18n("ModuleManager.VersionMismatch",
                    info.getName(), requiredVersion);
                log.warn(faultMessage);
                faulted(new ModuleLoadException(faultMessage),
                    ModuleFaultCause.IgnitionVersionTooOld);
            }
        }

        private synchronized void faulted(Throwable reason, ModuleFaultCause cause) {
            setState(ModuleState.FAULTED);
            this.faultReason = reason;
            this.faultCause = cause;
        }

        /**
         * Reads from the archive opened in the constructor, so this fails after shutdown has
         * closed it.
         */
        @Override
        public byte[] extractResource(String path) throws IOException {
            return GatewayUtils.unzipFile(modlFile, path);
        }

        @Override
        public String toString() {
            String id = info == null ? "n/a" : info.getId();
            return String.format("ModuleManagerImpl$LoadedModule[id=\"%s\", state=\"%s\"]", id, state);
        }

        @Override
        public synchronized ModuleState getState() {
            return state;
        }

        public synchronized boolean isRunning() {
            return state == ModuleState.RUNNING;
        }

        public synchronized boolean isLoadedOrRunning() {
            return state == ModuleState.LOADED || state == ModuleState.RUNNING;
        }

        @Override
        public synchronized Throwable getFaultReason() {
            return faultReason;
        }

        @Override
        public synchronized ModuleFaultCause getFaultCause() {
            return faultCause;
        }

        /**
         * Only the module manager is allowed to call this.
         */
        void load() {
            // A classloader failure returns before the hook is loaded. Both failures are only
            // logged here, because the helpers have already marked the module FAULTED.
            try {
                initClassloader();
            } catch(ModuleLoadException e) {
                log.error("Error loading classloader for module \"" + info.getId() + "\".", e);
                return;
            }

            try {
                loadHook();
            } catch(ModuleLoadException e) {
                log.error("Error loading hook classes for module \"" + info.getId() + "\".", e);
            }
        }

        /**
         * A module that is already FAULTED returns at once. Otherwise the loader is built on the
         * shared exports loader plus the loaders of required modules, the jars and exports are
         * unpacked or taken from the cache, stale cache files are purged, and the new loader is
         * installed.
         */
        private void initClassloader() throws ModuleLoadException {
            ModuleState state = getState();
            log.debugf("LoadedModule['%s'].initClassloader() (state=%s)", info.getId(), state);
            if (state == ModuleState.FAULTED) {
                return;
            }
            assert(state == ModuleState.NEW);

            final String moduleId = info.getId();

            try {
                List<ModuleClassLoader> supportingClassloaders = new ArrayList<>();

                // Find all the other modules that this one requires
                synchronized (modules) {
                    // The graph is built and the required modules are walked under the map lock,
                    // so the set of supporting loaders is consistent.
                    ModuleDependencyGraph graph = createModuleDependencyGraph().detectVersionMismatch(moduleId);

                    graph.getMissingDependencies(moduleId).forEach(
                        missingModuleId -> log.warnf(
                            "Module \"%s\" depends on \"%s\", but it doesn't exist.",
                            moduleId, missingModuleId
                        )
                    );

                    graph.findRequiredModules(moduleId).stream()
                        .map(mi -> modules.get(mi.getId()))
                        .forEach(supportingModule -> {
                            // A required module that is not yet LOADED or RUNNING only causes a
                            // warning. This module still loads, without access to that module's
                            // classes.
                            if (!supportingModule.isLoadedOrRunning()) {
                                log.warnf(
                                    "Module \"%s\" depends on \"%s\", but it is not started. (state=%s)",
                                    moduleId, supportingModule, supportingModule.getState()
                                );
                            } else {
                                supportingClassloaders.add(supportingModule.getClassloader());
                            }
                        });
                }

                File jarFolder = GatewayUtils.getSubDir(context.getSystemManager().getDataDir(), JAR_CACHE + File.separator + moduleId);

                if(!jarFolder.exists()) {
                    if(!jarFolder.mkdirs()) {
                        throw new ModuleLoadException("Unable to create jar cache folder for module \"" + moduleId + "\"");
                    }
                }

                ModuleClassLoader newClassloader = new ModuleClassLoader(
                    context.getModuleExportsClassLoader(),
                    supportingClassloaders,
                    jarFolder,
                    moduleId,
                    true);

                // The return value says whether the cached CRC matched, and processExports uses it
                // to decide whether to reuse cached export jars.
                boolean wasInCache = processJarFiles(newClassloader);
                processExports(wasInCache, newClassloader.getJarDir());

                // Runs before the loader is swapped in, removing cache files left by earlier
                // module CRCs.
                purgeJarCache(newClassloader.getJarDir(), info.getCrc());

                // Unload the old classloader and set the new one
                setClassloader(newClassloader);
            } catch (ModuleLoadException ex) {
                // The module is faulted before the exception is rethrown, so load sees the state
                // and skips the hook.
                faulted(ex, ModuleFaultCause.Other);
                throw ex;
            }
            // Reached only on success. After a failure the map stays modifiable.
            externalJarFiles = Collections.unmodifiableMap(externalJarFiles);
        }

        /**
         * The file <id>.crc in the jar folder holds the CRC of the archive last extracted there. A
         * match with a non-zero value lets cached jars be reused. Otherwise the new CRC is written
         * and every jar is extracted from the archive.
         */
        private boolean processJarFiles(NonLockingUrlClassLoader newClassloader) throws ModuleLoadException {
            Platform gatewayPlatform = Platform.getCurrent();

            File crcFile = new File(newClassloader.getJarDir() + File.separator + info.getId() + ".crc");

            long existingCrc = 0L;
            boolean lookInCache = false;

            if(crcFile.exists()) {
                try {
                    String crcStr = FileUtils.readFileToString(crcFile);
                    existingCrc = Long.parseLong(crcStr);
                } catch (IOException e) {
                    log.warnf("Unable to read crc from module \"%s\" modl file.", info.getId(), e);
                }
            }

            if(existingCrc > 0L && existingCrc == info.getCrc()) {
                lookInCache = true;
            } else {
                try {
                    FileUtils.writeStringToFile(crcFile, Long.toString(info.getCrc()), false);
                } catch (IOException e) {
                    log.warnf("Unable to write crc from module \"%s\" modl file.", info.getId(), e);
                }
            }

            // Gateway jars for this platform are added to the module's class loader.
            // Client and designer jars are kept in the working cache.
            for (ModuleInfo.JarInfo jar : info.getJars()) {
                // Cache names prefix the CRC. For example, CRC 12345 and jar "a.jar" give
                // "__12345__a.jar".
                File cachedJarFile = new File(newClassloader.getJarDir() + File.separator + getCachedFileName(jar.getPath(), info.getCrc()));

                byte[] jarSource = null;
                String jarFileName = null;
                boolean loadedFromCache = false;
                if (lookInCache && cachedJarFile.exists()) {
                    try {
                        jarSource = FileUtils.readFileToByteArray(cachedJarFile);
                        jarFileName = cachedJarFile.getName();
                        loadedFromCache = true;
                    } catch (IOException e) {
                        log.warnf("Unable to read '%s' from cache. The jar will be extracted from the module instead.",
                                cachedJarFile.getPath(), e);
                    }
                }

                // Used when the cache is stale or unreadable. The jar is taken from the archive
                // under a name with any directory part stripped.
                if(!loadedFromCache) {
                    try {
                        jarSource = GatewayUtils.unzipFile(modlFile, jar.getPath());
                        jarFileName = zipEntryNameToFileName(jar.getPath(), info.getCrc());
                    } catch (IOException e) {
                        throw new ModuleLoadException(String.format("Unable to read jar file \"%s\" from module \"%s\" modl file.",
                            jar.getPath(), info.getId()), e);
                    }
                }

                boolean savedInCache = false;

                // Gateway jars go on this module's loader only when their required architecture
                // and OS match the running platform.
                if (ApplicationScope.isGateway(jar.getScope())
                    &&
                    jar.isRequiredArchitecture(gatewayPlatform.getArchitecture())
                    &&
                    jar.isRequiredOS(gatewayPlatform.getOperatingSystem())) {

                    try {
                        if (loadedFromCache)  // Added to the classpath
                            newClassloader.addCachedJarFile(cachedJarFile);
                        else {
                            newClassloader.addJarFile(jarFileName, new ByteArrayInputStream(jarSource));
                            // A jar handed to the loader from the archive counts as already
                            // cached, so the client and designer branch does not write it a second
                            // time.
                            savedInCache = true;
                        }
                    } catch (IOException e) {
                        throw new ModuleLoadException(
                            String.format("Unable to load jar file \"%s\" for module \"%s\".", jar.getPath(), info.getId()), e);
                    }
                }

                // A jar scoped for both gateway and client or designer passes through both
                // branches. Here it is recorded for later download and written to the cache unless
                // it is already there.
                if (ApplicationScope.isClient(jar.getScope()) || ApplicationScope.isDesigner(jar.getScope())) {
                    try {
                        String requiredArch = jar.getRequiredArch();
                        String requiredOS = jar.getRequiredOS();
                        boolean isNative = jar.isNativeLib();
                        JarFile cachedFile = new JarFile(
                            jarFileName,
                            jar.getScope(),
                            isNative,
                            requiredOS,
                            requiredArch,
                            new ByteArrayInputStream(jarSource),
                            cachedJarFile);

                        if(!loadedFromCache && !savedInCache) {
                            FileUtils.writeByteArrayToFile(cachedJarFile, jarSource, false);
                        }
                        externalJarFiles.put(cachedFile.getName(), cachedFile);
                    } catch (IOException e) {
                        throw new ModuleLoadException(
                            String.format("Unable to copy jar file \"%s\" for module \"%s\" to working cache.", jar.getPath(), info.getId()), e);
                    }
                }
            }
            // Reports whether the CRC matched, not whether every jar was actually found in the
            // cache.
            return lookInCache;
        }

        /**
         * Gateway-scope exports go into the shared exports loader, which is the parent of each
         * module loader created afterwards. Exports of other scopes are ignored here.
         */
        private void processExports(boolean lookInCache, File jarDir) throws ModuleLoadException {
            // Add the exports to the class loader...
            for(ModuleInfo.JarInfo jar : info.getExports()) {
                File cachedJarFile = new File(jarDir.getPath() + File.separator + getCachedFileName(jar.getPath(), info.getCrc()));

                boolean loadFromCache = lookInCache && cachedJarFile.exists();

                int jarScope = jar.getScope();
                if (ApplicationScope.isGateway(jarScope)) {
                    try {
                        if (loadFromCache)
                            context.getModuleExportsClassLoader().addCachedJarFile(cachedJarFile);
                        else {
                            byte[] jarSource;
                            String jarFileName;
                            try {
                                jarSource = GatewayUtils.unzipFile(modlFile, jar.getPath());
                                jarFileName = zipEntryNameToFileName(jar.getPath(), info.getCrc());
                            } catch (IOException e) {
                                throw new ModuleLoadException(String.format("Unable to load jar file \"%s\" from module \"%s\" modl file.",
                                    jar.getPath(), info.getId()), e);
                            }
                            context.getModuleExportsClassLoader().addJarFile(jarFileName, new ByteArrayInputStream(jarSource));
                        }
                    } catch (IOException e) {
                        throw new ModuleLoadException(
                            String.format("Unable to load jar file \"%s\" for module \"%s\".", jar.getPath(), info.getId()), e);
                    }
                }
            }
        }

        /**
         * Purge old jars from the cache dir. This will clear out older __# jars that correspond to this module.
         *
         * @param jarDir The jar directory.
         * @param newCrc The new CRC.
         */
        private void purgeJarCache(File jarDir, long newCrc) {
            // Keeps only files carrying the current CRC prefix. With newCrc 42, "__17__a.jar" and
            // "__421__a.jar" are deleted, "__42__a.jar" is kept, and "<id>.crc" is left alone
            // because it lacks the "__" prefix.
            final String preamble = "__" + newCrc + "__";
            File[] files = jarDir.listFiles((file, fileName) -> {
                return fileName.startsWith("__") && !fileName.startsWith(preamble);
            });
            if (files != null) {
                for (File oldFile : files) {
                    oldFile.delete();
                }
            }
        }

        public Map<String, JarFile> getExternalJarFiles() {
            return externalJarFiles;
        }

        /**
         * With no gateway hook class named in module.xml, the module goes straight to LOADED.
         * Otherwise the hook is instantiated through its no-argument constructor, its bundles are
         * registered, its scripting and edition flags are recorded, and the module is marked
         * LOADED.
         */
        private void loadHook() throws ModuleLoadException {
            ModuleState state = getState();
            log.debugf("LoadedModule['%s'].loadHook() (state=%s)", info.getId(), state);
            if (state == ModuleState.FAULTED) {
                return;
            }
            assert(state == ModuleState.NEW);

            String className = info.getHooks().get(ApplicationScope.GATEWAY);
            if (className != null) {
                String id = info.getId();
                try {
                    log.tracef("Loading hook class \"%s\" for module \"%s\".", className, id);

                    NonLockingUrlClassLoader classloader = getClassloader();

                    Class<?> clazz = classloader.loadClass(className);
                    GatewayModuleHook hook = (GatewayModuleHook) clazz.getDeclaredConstructor().newInstance();
                    setHook(hook);

                    // Add the bundle named after the hook class if it exists.
                    String propFilename = clazz.getSimpleName() + ".properties";
                    if (clazz.getResource(propFilename) != null) {
                        BundleUtil.get().addBundle(clazz);
                    }

                    // Look for a <module-id>.properties resource to include as a bundle.
                    if (classloader.findResource(id + ".properties") != null) {
                        BundleUtil.get().addBundle(id, classloader, id);
                    }

                    // getMethod finds the public method, and its declaring class differs from the
                    // abstract base exactly when the hook or a class between them overrides it.
                    Method scriptManagerInit = clazz.getMethod("initializeScriptManager", ScriptManager.class);
                    this.hasScripting = scriptManagerInit.getDeclaringClass() != AbstractGatewayModuleHook.class;

                    if (hook.isFreeModule())
                        info.setFree();

                    if (hook.isMakerEditionCompatible())
                        info.setMakerEditionCompatible();

                    setState(ModuleState.LOADED);
                }
                catch (Exception | NoClassDefFoundError e) {
                    // NoClassDefFoundError is caught alongside exceptions because a class missing
                    // at link time surfaces as that error, not as an exception.
                    ModuleLoadException ex = new ModuleLoadException(BundleUtil.i18n("ModuleManager.LoadHookFailed", className, id), e);

                    // This is just the local state of the module, so even though it may leave the module in condition
                    // where the user must remove it, it doesn't affect any of the other modules/platform.
                    faulted(ex, ModuleFaultCause.Other);
                    throw ex;
                }
            } else {
                setState(ModuleState.LOADED);
            }
        }

        /**
         * Applies the current license first. A null or Invalid license faults the module before
         * the hook runs. A hook setup failure of any Throwable also faults it. A successful setup
         * leaves the state at LOADED.
         */
        void setup() {
            final String moduleId = info.getId();
            log.debugf("LoadedModule['%s'].setup()", moduleId);

            LicenseState licenseState = licenseManager.getLicenseState(moduleId);
            if (licenseState == null) {
                log.warnf("No license state computed for module \"%s\"", moduleId);
                faulted(new NullPointerException("Null license state"), ModuleFaultCause.Other);
            }
            else {
                setLicenseState(licenseState);
                if (licenseState.getLicenseMode() == LicenseMode.Invalid) {
                    log.warnf("Module \"%s\" license state is invalid, aborting setup.", moduleId);

                    // An Invalid license mode is expected to come with an InvalidLicenseState,
                    // whose cause becomes the fault message.
                    String faultMessage = ((InvalidLicenseState) licenseState).getCause();
                    faulted(new ModuleLoadException(faultMessage), ModuleFaultCause.Other);
                }
            }

            ModuleState state = getState();
            if (state == ModuleState.FAULTED) {
                return;
            }
            assert(state == ModuleState.LOADED);
            log.debugf("LoadedModule['%s'].setup(), licenseState=%s", moduleId, licenseState);

            GatewayModuleHook hook = getHook();
            if (hook != null) {
                try {
                    hook.setup(contextWrapper);
                } catch (Throwable ex) {
                    log.warnf("Module \"%s\" threw exception during setup()", moduleId, ex);
                    faulted(ex, ModuleFaultCause.Other);
                }
            }
        }

        /**
         * Only a module with a hook can reach RUNNING. Without one it stays LOADED and
         * getGatewayModules never lists it. MDC tags this thread's log lines with the module name
         * while startup runs.
         */
        void startup() {
            ModuleState state = getState();
            log.debugf("LoadedModule['%s'].startup() (state=%s)", info.getId(), state);
            if (state == ModuleState.FAULTED) {
                return;
            }
            MDC.put("module-name", getInfo().getName());
            log.infof("Starting up module '%s' v%s...", getInfo().getId(), getInfo().getVersion());

            assert(state == ModuleState.LOADED);

            GatewayModuleHook hook = getHook();
            if (hook != null) {
                try {
                    hook.startup(info.getLicenseState());
                    // RUNNING is set before the routes mount, and a route failure only logs a
                    // warning, so the module stays RUNNING.
                    setState(ModuleState.RUNNING);
                    mountRoutes();
                } catch (Exception | LinkageError ex) {
                    log.error("Error starting module " + info.getId(), ex);
                    faulted(new Exception(BundleUtil.i18n("ModuleManager.ModuleStartupFailed", info.getId()), ex), ModuleFaultCause.Other);
                }
            } else {
                log.debugf("Gateway module hook for %s was null.", info.getName());
            }
            MDC.remove("module-name");
        }

        /**
         * Drops any earlier routes first so a remount replaces them. The group is mounted under
         * /data/<alias or id>, and it is kept only if the hook registered at least one handler. An
         * empty or failed group is shut down.
         */
        void mountRoutes() {
            unmountRoutes();

            GatewayModuleHook hook = getHook();
            if (hook != null) {
                String moduleId = getInfo().getId();
                String mountPath = hook.getMountPathAlias().orElse(moduleId);

                RouteGroupImpl routes = null;
                try {
                    log.debugf("Mounting routes for module \"%s\" under /data/%s/*", moduleId, mountPath);
                    routes = context.getWebResourceManager().getDataServlet().createRouteGroup(mountPath);
                    hook.mountRouteHandlers(routes);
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

            // The field is swapped under the lock and the old group is shut down outside it, so
            // concurrent callers shut a group down at most once.
            synchronized (this) {
                routes = this.routes;
                this.routes = null;
            }

            if (routes != null) {
                routes.shutdown();
            }
        }

        /**
         * Only the module manager is allowed to call this.
         */
        void shutdown() {
            // A second call on a STOPPED module only warns. The hook's shutdown runs only from
            // RUNNING, while LOADED and FAULTED modules just release their resources. The finally
            // block clears the hook and loader, sets STOPPED and closes the archive even if the
            // hook threw.
            ModuleState state = getState();
            String moduleId = info.getId();
            log.debugf("LoadedModule['%s'].shutdown() (state=%s)", moduleId, state);

            if (state == ModuleState.STOPPED) {
                log.warnf("Trying to stop already stopped module: %s", moduleId);
                return;
            }

            // This should only be called if this module was actually loaded (whether or not we made it to running).
            assert(state != ModuleState.NEW);

            try {
                MDC.put("module-name", getInfo().getName());

                unmountRoutes();

                GatewayModuleHook hook = getHook();
                if (hook != null && state == ModuleState.RUNNING) {
                    long start = System.currentTimeMillis();
                    log.infof("Shutting down module '%s' v%s...", moduleId, info.getVersion());
                    hook.shutdown();
                    log.infof("Shutdown of module \"%s\" completed in %s", moduleId, FormatUtil.formatDurationSince(start));
                }
            } catch (Throwable ex) {
                log.warnf("Error stopping module \"%s\".", moduleId, ex);
            } finally {
                setHook(null);
                // Passing null removes the loader from the shared set and invalidates the class
                // cache.
                setClassloader(null);
                setState(ModuleState.STOPPED);

                try {
                    if (modlFile != null)
                        modlFile.close();
                } catch (Exception exc) {
                    // ignored
                }

                // clear Wicket's cached property lookups for the web application
                PropertyResolver.destroy(context.getWebResourceManager().getWebApplication());

                MDC.remove("module-name");
            }
        }

        @Override
        public synchronized ModuleInfo getInfo() {
            return info;
        }

        private synchronized void setState(ModuleState state) {
            // Setting the same state again keeps the earlier timestamp.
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

        public synchronized LicenseState getLicenseState() {
            return info.getLicenseState();
        }

        public synchronized boolean hasScripting() {
            return hasScripting;
        }

        /**
         * Stores the license in the ModuleInfo under the lock, then notifies a running hook,
         * gateway sessions and the module-info file outside the lock. Failures are logged, not
         * thrown.
         */
        public void setLicenseState(LicenseState newLicenseState) {
            try {
                MDC.put("module-name", getInfo().getName());

                final ModuleState state;
                final GatewayModuleHook hook;
                synchronized (this) {
                    info.setLicenseState(newLicenseState);
                    state = this.state;
                    hook = this.hook;
                }

                if ((state == ModuleState.RUNNING) && (hook != null))
                    hook.notifyLicenseStateChanged(newLicenseState);

                // Notify gateway sessions of the new license state
                context.getGatewaySessionManager().sendNotification(6, info.getId(),
                    "module-license-updated", new LicenseUpdatedMessage(info.getId(), newLicenseState));

                moduleInfoToFile(info);
            } catch (Exception e) {
                log.warnf("Error updating license state for module \"%s\"", info.getId(), e);
            } finally {
                MDC.remove("module-name");
            }
        }

        public synchronized ModuleClassLoader getClassloader() {
            return classloader;
        }

        /**
         * Keeps the shared loader set in step with this module: the old loader is removed, the new
         * one added, and the class cache invalidated whenever the loader changes.
         */
        private synchronized void setClassloader(ModuleClassLoader cl) {
            if (classloader != null) {
                moduleClassloaders.remove(classloader);
            }

            classloader = cl;

            if (cl != null) {
                moduleClassloaders.add(cl);
            }

            // invalidate the class cache now that classloaders have changed
            moduleClassCache.invalidateAll();
        }
    }

    /**
     * Strips any directory part from a zip entry name and prefixes it with the module CRC,
     * giving the file name used in the jar cache.
     */
    private static String zipEntryNameToFileName(String name, long crc) {

        // Get rid of '/' or '\' names
        if (name.contains("/"))
            name = name.substring(name.lastIndexOf('/') + 1);
        // Strips directory parts of either separator. For example, "lib\\x86\\a.jar" with CRC 99
        // becomes "__99__a.jar".
        if (name.contains("\\")) {
            name = name.substring(name.lastIndexOf('\\') + 1);
        }
        
        return getCachedFileName(name, crc);
    }

    /**
     * Prefix format "__<crc>__", which purgeJarCache relies on to tell files from older CRCs
     * apart.
     */
    private static String getCachedFileName(String name, long crc) {
        return "__" + crc + "__" + name;
    }

    public LicenseManagerImpl getLicenseManager() {
        return licenseManager;
    }


    /**
     * Marker the class cache stores for a miss. resolveClass turns it back into null, and it is
     * never instantiated.
     */
    private static final class NotFoundPlaceholder {
    }

    @Override
    public DemoCountdownState getDemoCountdownState() {
        // Counts modules of every state by license mode, skipping null license states. For
        // example, two Trial and none Activated gives AllInDemo, one Trial and three Activated
        // gives SomeInDemo, and no Trial gives NoneInDemo whatever else is present.
        EnumMap<LicenseMode,MutableInt> counters = new EnumMap<>(LicenseMode.class);
        for (LicenseMode mode : LicenseMode.values())
            counters.put(mode, new MutableInt(0));

        getModules().stream()
            .map(GatewayModule::getInfo)
            .map(ModuleInfo::getLicenseState)
            .filter(Objects::nonNull)
            .forEach(state -> counters.get(state.getLicenseMode()).increment());

        int activated = counters.get(LicenseMode.Activated).intValue();
        int trial = counters.get(LicenseMode.Trial).intValue();

        if (trial > 0 && activated == 0) return DemoCountdownState.AllInDemo;
        if (trial > 0 && activated > 0) return DemoCountdownState.SomeInDemo;
        else /* trial == 0 */ return DemoCountdownState.NoneInDemo;
    }

    @Override
    public void addModuleObserver(ModuleObserver observer) {
        synchronized (moduleObservers) {
            moduleObservers.add(observer);
        }
    }

    @Override
    public void removeModuleObserver(ModuleObserver observer) {
        synchronized (moduleObservers) {
            moduleObservers.remove(observer);
        }
    }

    /**
     * Observers are called on a copy taken under the lock, so an observer may add or remove
     * observers during notification. An exception from one observer is logged and does not stop
     * the others.
     */
    protected void notifyModuleObservers(Consumer<ModuleObserver> notification) {
        List<ModuleObserver> listeners;
        synchronized (moduleObservers) {
            listeners = new ArrayList<>(moduleObservers);
        }
        for (ModuleObserver observer : listeners) {
            try {
                notification.accept(observer);
            } catch (Exception ex) {
                log.warn("Unexpected error notifying module observer", ex);
            }
        }
    }
}
