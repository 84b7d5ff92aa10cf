/*
 * Serves the gateway's configuration as resource collections on top of the inherited collection
 * manager. It adds an in-memory "system" collection and treats "core", "local" and the mode
 * collections according to the gateway's redundancy role. It also records push, pull and
 * per-change metrics, decides which resources stay enabled after a restore, and writes the
 * configuration tree into backup zips. The constructor registers the metrics. setup() picks the
 * active mode and registers module migration strategies, and onStartup() mounts the API routes.
 * verifyConfigurationSetup() fixes the startup state that getStartupState() and
 * isNewConfiguration() later read. The inherited forcePush flag widens canPush only while that
 * verification runs.
 */
package com.garvozo.ignition.gateway.config;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Meter;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.PullException;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionDiff;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.resourcecollection.Snapshot;
import com.garvozo.ignition.common.resourcecollection.json.ConfigModeEncoder;
import com.garvozo.ignition.common.resourcecollection.json.Encoder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.authentication.securityzones.config.SecurityZoneResource;
import com.garvozo.ignition.gateway.config.migration.IdbMigrator;
import com.garvozo.ignition.gateway.config.migration.MigratedTableRecord;
import com.garvozo.ignition.gateway.config.migration.MigrationStrategyRegistry;
import com.garvozo.ignition.gateway.config.migration.MigrationStrategyRegistryImpl;
import com.garvozo.ignition.gateway.config.routes.HomepageNotesRoute;
import com.garvozo.ignition.gateway.config.routes.ModeRoutes;
import com.garvozo.ignition.gateway.config.routes.ResourceRoutes;
import com.garvozo.ignition.gateway.config.routes.ScanRoutes;
import com.garvozo.ignition.gateway.dataroutes.DataServlet;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.localdb.SchemaUpdater;
import com.garvozo.ignition.gateway.metrics.MetricBuilder;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.modules.ModuleManagerImpl;
import com.garvozo.ignition.gateway.resourcecollection.PartialPushResult;
import com.garvozo.ignition.gateway.resourcecollection.PushOperation;
import com.garvozo.ignition.gateway.resourcecollection.ResourceCollectionFileTree;
import com.garvozo.ignition.gateway.resourcecollection.ResourceCollectionManagerImpl;
import com.garvozo.ignition.gateway.resourcecollection.ResourceTreeFileWatcher;
import com.garvozo.ignition.gateway.util.BackupRestoreDelegate;
import com.garvozo.ignition.gateway.web.WebResourceManagerImpl;
import com.garvozo.ignition.gateway.web.pages.config.routes.api.v1.BackupRoutes;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.SystemUtils;
import org.jspecify.annotations.NonNull;

public class ConfigurationManagerImpl extends ResourceCollectionManagerImpl implements ConfigurationManager {

    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.ConfigurationManager");

    /** The encoder and decoder used to write the json files. */
    private static final Encoder ENCODER = ConfigModeEncoder.get();


    private final GatewayContext context;

    /** Deployment mode for this running Gateway, e.g. 'prod', 'dev', etc. */
    private final AtomicReference<String> configMode = new AtomicReference<>(null);

    /**
     * Map of installed ResourceTypeMetas.
     */
    private final ResourceTypeMetaRegistry typeMetaRegistry = new ResourceTypeMetaRegistryImpl();

    /**
     * Created from the gateway context in the constructor. setup() fills it with strategies from
     * the module manager, and migrateInternalDatabaseConfiguration() reads its record metas and
     * hands it to the migrator.
     */
    private final MigrationStrategyRegistryImpl migrationStrategyRegistry;

    /**
     * Holds the resources passed to addSystemResources. getResources returns this very list for
     * the "system" collection, so these resources are never read from or written to the file tree.
     * The copy-on-write list lets readers iterate while more system resources are appended.
     */
    private final List<Resource> systemResources = new CopyOnWriteArrayList<>();


    /**
     * Incremented at the start of push and pushPartial, before the push runs, so pushes that later
     * fail are counted too.
     */
    private final Counter pushCounter;
    /**
     * Incremented by both pull overloads before they delegate to the superclass.
     */
    private final Counter pullCounter;
    /**
     * Marked once per create operation, either in a push whose future completes without error or
     * among the successful changes of a partial push. The modify and delete meters below follow
     * the same rule.
     */
    private final Meter resourceCreateMeter;
    private final Meter resourceModifyMeter;
    private final Meter resourceDeleteMeter;
    /**
     * Marked with the number of failed changes reported by pushPartial. A failing push() marks
     * nothing here.
     */
    private final Meter failedChangesMeter;

    /**
     * Starts as NORMAL and is replaced only by verifyConfigurationSetup, so reads made before that
     * call report NORMAL.
     */
    private final AtomicReference<ConfigurationManager.StartupState> startupState = new AtomicReference<>(
            StartupState.NORMAL);

    /**
     * Returned by getManifest for the in-memory "system" collection in place of a manifest read
     * from disk.
     */
    private static final ResourceCollectionManifest SYSTEM_MANIFEST =
        ResourceCollectionManifest.newBuilder()
            .setTitle("System")
            .setDescription("Immutable configuration added by Ignition and installed modules.")
            .setInheritable(true)
            .build();

    /**
     * A set of {@link ResourcePath}s that are exempt from being disabled after restore - such as the
     * Default Security Zone
     */
    private static final Set<ResourcePath> resourcesExemptFromDisable = Set.of(
        SecurityZoneResource.RESOURCE_TYPE.childPath("Default")
    );


    /**
     * Delegates to the inherited resolveRootDir helper, passing the CONFIG_DIRECTORY property and
     * the relative path "config/resources".
     */
    public static Path resolveConfigDirPath(GatewayContext context) {
        return resolveRootDir(context, SystemProps.CONFIG_DIRECTORY, "config/resources", LOG.getLoggerSLF4J());
    }


    /**
     * Uses the root directory resolved from the context and system properties.
     */
    public ConfigurationManagerImpl(GatewayContext context) {
        this(context, resolveConfigDirPath(context));
    }

    /**
     * The superclass receives the root and a file watcher over the same root that is given
     * "config-mode.json" and the shared encoder. It also receives the context's executor,
     * redundancy manager, metric registry and a supplier for the audit manager.
     */
    public ConfigurationManagerImpl(GatewayContext context, Path rootDir) {
        super(
            "configuration",
            rootDir,
            true,
            new ResourceTreeFileWatcher(
                rootDir,
                context.getExecutorService(),
                "config-mode.json",
                ENCODER),
            ENCODER,
            context::getAuditManager,
            context.getExecutorService(),
            context.getRedundancyManager(),
            context.getMetricRegistry()
        );
        this.context = context;

        migrationStrategyRegistry = new MigrationStrategyRegistryImpl(context);

        // Registers a "push" timer that delegates to the inherited pushTimer. The disk-scan and
        // notification timers below are wired the same way to getScanTimer() and
        // notificationTimer.
        MetricBuilder timerMetricBuilder = MetricBuilder.newBuilder()
            .registry(context.getMetricRegistry())
            .name("configuration", "push")
            .description("Configuration Changes");
        timerMetricBuilder.addDelegateTimer(pushTimer);

        MetricBuilder pushCountBuilder = MetricBuilder.newBuilder()
            .registry(context.getMetricRegistry())
            .name("configuration", "push-count")
            .description("Configuration Push Operations")
            .units("pushes");
        // Registered under the names "configuration" and "push-count". The pull counter and the
        // four meters below use the same builder pattern with their own names and units.
        pushCounter = pushCountBuilder.getOrAddCounter();

        MetricBuilder pullCountBuilder = MetricBuilder.newBuilder()
            .registry(context.getMetricRegistry())
            .name("configuration", "pull-count")
            .description("Configuration Pull Operations")
            .units("pulls");
        pullCounter = pullCountBuilder.getOrAddCounter();

        MetricBuilder resourceCreatesBuilder = MetricBuilder.newBuilder()
            .registry(context.getMetricRegistry())
            .name("configuration", "resource-creates")
            .description("Resource Create Operations")
            .units("resources/sec");
        resourceCreateMeter = resourceCreatesBuilder.getOrAddMeter();

        MetricBuilder resourceModifiesBuilder = MetricBuilder.newBuilder()
            .registry(context.getMetricRegistry())
            .name("configuration", "resource-modifies")
            .description("Resource Modify Operations")
            .units("resources/sec");
        resourceModifyMeter = resourceModifiesBuilder.getOrAddMeter();

        MetricBuilder resourceDeletesBuilder = MetricBuilder.newBuilder()
            .registry(context.getMetricRegistry())
            .name("configuration", "resource-deletes")
            .description("Resource Delete Operations")
            .units("resources/sec");
        resourceDeleteMeter = resourceDeletesBuilder.getOrAddMeter();

        MetricBuilder failedChangesBuilder = MetricBuilder.newBuilder()
            .registry(context.getMetricRegistry())
            .name("configuration", "failed-changes")
            .description("Failed Resource Change Operations")
            .units("failures/sec");
        failedChangesMeter = failedChangesBuilder.getOrAddMeter();

        MetricBuilder diskScanTimerBuilder = MetricBuilder.newBuilder()
            .registry(context.getMetricRegistry())
            .name("configuration", "disk-scan")
            .description("Configuration Disk Scans");
        diskScanTimerBuilder.addDelegateTimer(getScanTimer());

        MetricBuilder notificationHandlerTimerBuilder = MetricBuilder.newBuilder()
            .registry(context.getMetricRegistry())
            .name("configuration", "notification-handlers")
            .description("Configuration Change Notifications");
        notificationHandlerTimerBuilder.addDelegateTimer(notificationTimer);

        MetricBuilder notificationQueueGaugeBuilder = MetricBuilder.newBuilder()
            .registry(context.getMetricRegistry())
            .name("configuration", "notification-queue")
            .description("Configuration Notification Queue");
        // The gauge reads the notification queue length through the method reference each time it
        // is sampled.
        notificationQueueGaugeBuilder.getOrAddGauge(this::getNotificationQueueLength);

        MetricBuilder resourceCountBuilder = MetricBuilder.newBuilder()
            .registry(context.getMetricRegistry())
            .name("configuration", "resource-count")
            .description("Total Resources")
            .units("resources");

        // Reports getResourceCount() on each read, so the value follows inserts and deletes
        // without extra bookkeeping.
        resourceCountBuilder.getOrAddGauge(this::getResourceCount);

        MetricBuilder configChangesQueueBuilder = MetricBuilder.newBuilder()
            .registry(context.getMetricRegistry())
            .name("configuration", "push-queue")
            .description("Config Change Queue")
            .units("operations");

        // The push-queue metric delegates to the inherited pushesInProgress counter rather than
        // keeping its own count.
        configChangesQueueBuilder.addDelegateCounter(pushesInProgress);
    }

    @Override
    public ResourceTypeMetaRegistry getResourceTypeMetaRegistry() {
        return typeMetaRegistry;
    }

    /**
     * Returns the registry that setup() fills and that migrateInternalDatabaseConfiguration()
     * passes to the migrator.
     */
    public MigrationStrategyRegistry getMigrationStrategyRegistry() {
        return migrationStrategyRegistry;
    }

    @Override
    public void setup() {
        // Runs before the mode check, because getModes() is built from the collection names that
        // the superclass provides.
        super.setup();

        String configModeSetting = SystemProps.CONFIG_MODE.getValueOrNull();
        if (configModeSetting != null) {
            if (getModes().contains(configModeSetting)) {
                // compareAndSet stores the mode only while none is set, so a later setup() call
                // keeps the first mode. Example: with collections core, local, system and dev,
                // getModes() is {dev}, so a CONFIG_MODE of "dev" becomes active.
                configMode.compareAndSet(null, configModeSetting);
                LOG.infof("Config mode set to \"%s\"", configModeSetting);
            } else {
                // An unknown mode name is only logged, and getActiveMode() stays empty.
                LOG.warnf("Config mode set to \"%s\", but no such mode exists. Ignoring.", configModeSetting);
            }
        } else {
            // No mode is stored, so getActiveMode() returns empty.
            LOG.infof("Config mode not set, loading '%s'", "core");
        }

        // register the migration strategies provided by all modules
        ((ModuleManagerImpl) context.getModuleManager()).getAllMigrationStrategies()
            .forEach(migrationStrategyRegistry::register);
    }

    @Override
    protected void onStartup() {
        // Routes are mounted after the superclass startup. The web resource manager must be
        // WebResourceManagerImpl for the cast below, or a ClassCastException is thrown.
        super.onStartup();

        // mount API routes on the v1 API route group
        DataServlet ds = ((WebResourceManagerImpl) context.getWebResourceManager()).getDataServlet();
        RouteGroup apiRoutes = ds.getApiV1Routes();

        // ResourceRoutes is built with this manager, while the scan and mode routes are built with
        // the gateway context.
        new ResourceRoutes(this).mount(apiRoutes);
        new ScanRoutes(context).mount(apiRoutes);
        new ModeRoutes(context).mount(apiRoutes);
        new HomepageNotesRoute().mount(apiRoutes);

    }

    /**
     * Verifies that the core and associated collections exist, and derives the startup state from the result.
     */
    public void verifyConfigurationSetup(boolean restoredFromBackup, boolean isUpgradeFromInstaller)
            throws ConfigurationSetupException {
        // The finally block clears forcePush even when verification throws, so the relaxed push
        // rule in canPush lasts only for this call.
        try {
            // Allow pushes to any collection while the setup is verified.
            forcePush.set(true);

            // we need to know if we are creating a new configuration up front to compute the startup state
            boolean isNewConfiguration = new ConfigurationSetupHelper(this).verifyConfigurationSetup();

            // Example: a restored backup with existing configuration and no installer upgrade
            // gives RESTORED.
            startupState.set(deriveStartupState(restoredFromBackup, isNewConfiguration, isUpgradeFromInstaller));

        } finally {
            forcePush.set(false);
        }
    }

    public void migrateInternalDatabaseConfiguration() throws SQLException {
        // The two schema updates run before the migrator so that the tracking table and the
        // strategy tables exist when it migrates.
        SchemaUpdater schemaUpdater = context.getSchemaUpdater();

        // ensure the table that tracks migrated tables exists
        schemaUpdater.updatePersistentRecords(MigratedTableRecord.META);

        // update the tables used by the registered migration strategies
        schemaUpdater.updatePersistentRecords(migrationStrategyRegistry.getAllRecordMetas());

        // migrate the internal database configuration
        new IdbMigrator(context, migrationStrategyRegistry).migrate();
    }

    public boolean isNewConfiguration() {
        // The switch expression has no default branch, so it must list every StartupState
        // constant. FRESH_INSTALL and UPGRADE count as new configuration, while NORMAL and
        // RESTORED do not.
        return switch (getStartupState()) {
            case FRESH_INSTALL, UPGRADE -> true;
            case NORMAL, RESTORED -> false;
        };
    }

    /**
     * Add a {@link Resource} to the {@code system} collection. This will only be applied at runtime on each startup and
     * will not persist system resources to disk.
     *
     * @throws IllegalArgumentException if the resources passed are not in the system collection
     */
    @Override
    public void addSystemResources(List<Resource> resources) {
        // Counts the resources whose collection name is not exactly "system". Comparing from the
        // literal means a null collection name also counts as a violation.
        long nonSystemResources = resources.stream()
            .filter(r -> !"system".equals(r.getCollectionName()))
            .count();

        // A single violation rejects the whole list before anything is stored, so no resources are
        // added in that case.
        if (nonSystemResources > 0) {
            throw new IllegalArgumentException(
                "System resources must be added to the 'system' collection: found %d violations"
                    .formatted(nonSystemResources)
            );
        }

        // The resources are kept in systemResources so the "system" collection can be rebuilt from
        // them, and they are also inserted into the live collections right away.
        systemResources.addAll(resources);
        super.insertResources(resources);
    }

    @Override
    protected List<String> getCollectionNames(ResourceCollectionFileTree tree) {
        // Prepends "system" so the in-memory collection is listed alongside the names found in the
        // file tree.
        return Stream.concat(Stream.of("system"), super.getCollectionNames(tree).stream()).toList();
    }

    @Override
    protected List<Resource> getResources(ResourceCollectionFileTree tree, String collectionName) throws IOException {
        if ("system".equals(collectionName)) {
            // Returns the live list itself, not a copy.
            return systemResources;
        }
        return super.getResources(tree, collectionName);
    }

    @Override
    protected ResourceCollectionManifest getManifest(ResourceCollectionFileTree tree, String collectionName) {
        if ("system".equals(collectionName)) {
            return SYSTEM_MANIFEST;
        }

        return super.getManifest(tree, collectionName);
    }

    @Override
    public Optional<Resource> getResource(ResourcePath path) {
        // Finds the "local" collection with a filter built from the path's resource type, then
        // asks it for the path. The result is empty if either lookup finds nothing.
        return find("local", path.getResourceType().toFilter()).flatMap(collection -> collection.getResource(path));
    }

    public List<Resource> getResources(ResourceType resourceType) {
        // Falls back to an empty list when find returns nothing.
        return find("local", resourceType.toFilter())
                .map(rc -> rc.getResourcesOfType(resourceType))
                .orElse(Collections.emptyList());
    }

    @Override
    public @NonNull ResourceCollection getConfigCollection(@NonNull ResourceFilter filter) {
        // orElseThrow throws NoSuchElementException when no "local" collection matches the filter.
        return find("local", filter).orElseThrow();
    }

    @Override
    public Optional<String> getActiveMode() {
        return Optional.ofNullable(configMode.get());
    }

    @Override
    public Set<String> getModes() {
        // Modes are all collection names except the reserved "external", "local", "core" and
        // "system". Example: the names {core, local, system, dev, prod} give {dev, prod}.
        return getNames().stream()
                .filter(name -> !(name.equals("external") || name.equals("local") ||
                        name.equals("core") || name.equals("system")))
                .collect(Collectors.toSet());
    }

    @Override
    protected boolean canPush(String resourceCollection) {
        // On the master, or while the gateway is starting, pushes may go to core, local or any
        // mode. Otherwise only local is accepted. In both cases forcePush allows any collection.
        if (context.getRedundancyManager().isMaster() || ContextState.STARTING.equals(context.getState())) {
            // getModes() is recomputed on every call, so newly added mode collections become
            // pushable at once.
            return forcePush.get() || "core".equals(resourceCollection) ||
                    "local".equals(resourceCollection) ||
                    this.getModes().contains(resourceCollection);
        } else {
            // Can't push core config if this isn't the master gateway
            return forcePush.get() || "local".equals(resourceCollection);
        }
    }

    @Override
    public CompletableFuture<Void> push(PushOperation operation) throws PushException {
        pushCounter.inc();

        // The change meters are marked only when the push future completes without an error,
        // whereas pushCounter was already incremented.
        return super.push(operation)
            .whenComplete((result, error) -> {
                if (error == null) {
                    trackChangeOperations(operation.getChanges());
                }
            });
    }

    @Override
    public PartialPushResult pushPartial(PushOperation operation) {
        // Unlike push(), the result here is synchronous, so the successes and failures can be
        // metered right away.
        pushCounter.inc();

        PartialPushResult result = super.pushPartial(operation);

        // only track successful operations
        trackChangeOperations(result.successfulChanges());

        // track failed operations with the failed changes meter
        if (!result.failedChanges().isEmpty()) {
            // The size is widened to long for Meter.mark(long), so one call records all the
            // failures.
            failedChangesMeter.mark((long) result.failedChanges().size());
        }

        return result;
    }

    @Override
    public List<ResourceCollectionDiff.AbsoluteDiff> pull(List<Snapshot> snapshots) throws PullException {
        // The count is taken before delegating, so pulls that throw PullException are still
        // counted.
        pullCounter.inc();

        return super.pull(snapshots);
    }

    @Override
    public List<ResourceCollectionDiff.AbsoluteDiff> pull(List<Snapshot> snapshots, ResourceFilter resourceFilter)
        throws PullException {
        // Counted the same way as the unfiltered pull.
        pullCounter.inc();

        return super.pull(snapshots, resourceFilter);
    }

    /**
     * Each operation marks at most one meter. Operations that are not a create, modify or delete
     * are ignored.
     */
    private void trackChangeOperations(List<? extends ChangeOperation> changes) {
        for (ChangeOperation changeOp : changes) {
            if (changeOp instanceof ChangeOperation.CreateResourceOperation) {
                resourceCreateMeter.mark();
            } else if (changeOp instanceof ChangeOperation.ModifyResourceOperation) {
                resourceModifyMeter.mark();
            } else if (changeOp instanceof ChangeOperation.DeleteResourceOperation) {
                resourceDeleteMeter.mark();
            }
        }
    }

    /**
     * Disable resources on restore, in the collections covered by the scope of the restore.
     *
     * @param scope scope of the restore, i.e. current/configuration or all.
     */
    public void disableAllResources(BackupRestoreDelegate.BackupType scope) throws IOException {
        // Example: scope ALL with modes {dev} gives {core, local, dev}. Any other scope leaves
        // local enabled.
        Set<String> modesToDisable = new HashSet<>();

        // always disable core
        modesToDisable.add("core");

        // if the restore is of the full Ignition Config, we also need to disable Local Config
        if (BackupRestoreDelegate.BackupType.ALL == scope) {
            modesToDisable.add("local");
        }

        // always disable modes, in either case.
        modesToDisable.addAll(getModes());

        // Passes the gathered collection names to the inherited disableNonExemptResources.
        disableNonExemptResources(modesToDisable);
    }

    @Override
    protected boolean isRestoreDisabledExempt(Resource resource) {
        // Checks run in this order. An unregistered type is not exempt. A type that disallows
        // disabling on restore is exempt. A path on the exempt list is exempt. A non-folder
        // extension point resource is exempt only if its profile's extension point type disallows
        // disabling. Anything else is not exempt.
        Optional<ResourceTypeMeta<?>> typeMetaOpt = getResourceTypeMetaRegistry().find(resource.getResourceType());
        if (typeMetaOpt.isEmpty()) {
            return false;
        }

        ResourceTypeMeta<?> typeMeta = typeMetaOpt.get();

        boolean isExempt = false;

        // respect the allowDisableOnRestore configuration in the ResourceTypeMeta, unless we have the resource path
        // on our exempt list
        if (!typeMeta.allowDisableOnRestore()) {
            isExempt = true;
        }
        else if (exemptByPath(resource)) {
            isExempt = true;
        }

        // continue further checks if we're still not exempt and are an extension point type
        else if (typeMeta.isExtensionPoint() && !resource.isFolder()) {
            // The resource is decoded only to read the extension point type named in its profile.
            try {
                @SuppressWarnings("unchecked")
                DecodedResource<ExtensionPointConfig<?, ?>> decoded =
                    ((ResourceTypeMeta<ExtensionPointConfig<?, ?>>) typeMeta).getCodec().decode(resource);

                String extensionPointType = decoded.config().profile().type();

                //noinspection unchecked
                isExempt = typeMeta.getExtensionPointCollection()
                    .flatMap(collection -> collection.getType(extensionPointType))
                    .map(extensionPoint -> !extensionPoint.allowDisableOnRestore())
                    .orElse(false);

            }
            catch (DecodingException e) {
                // A decoding failure is logged and leaves isExempt false, so such a resource is
                // still disabled.
                LOG.warn(
                    "Resource '%s' could not be decoded, skipping disable check"
                        .formatted(resource.getResourcePath()),
                    e
                );
            }
        }

        return isExempt;
    }

    /**
     * Matches an exempt path itself or any of its descendants, for example the Default security
     * zone and anything beneath it.
     */
    protected boolean exemptByPath(Resource resource) {
        final var resourcePath = resource.getResourcePath();
        return resourcesExemptFromDisable.stream()
            .anyMatch(exempt -> exempt.equals(resourcePath) || exempt.isAncestorOf(resourcePath));
    }

    /**
     * Add all resource configurations to the zip file being written. This encompasses entire collections, not
     * just specified types/resources.
     */
    public void addToGwbk(ZipOutputStream zipOut) throws IOException, InterruptedException {
        // Collection directories are written under config/resources, while other top-level config
        // files go under config.
        Path parentPath = Path.of("config");
        Path p = parentPath.resolve("resources");
        // If the lock is not granted, an IOException is thrown before anything is written. Once
        // the lock is held, the finally block always releases it.
        boolean locked = requestResourceLock();
        if (!locked) throw new IOException("Could not acquire resource lock");
        try {
            // Add core
            Path coreDirPath = getCollectionDir("core");
            // Core is added without the existence check that the modes and local get.
            addZipEntry(zipOut, coreDirPath.toFile(), p);

            // Add modes
            Set<String> modes = getModes();
            for (String mode : modes) {
                Path modeDirPath = getCollectionDir(mode);
                if (Files.exists(modeDirPath))
                    addZipEntry(zipOut, modeDirPath.toFile(), p);
            }

            // Add local
            Path localDirPath = getCollectionDir("local");
            if (Files.exists(localDirPath)) {
                // On a non-master gateway, the filtered contents of local go under
                // config/resources/local-backup instead of config/resources/local.
                if (!context.getRedundancyManager().isMaster()) {
                    Path backupLocalPath = Path.of("config", "resources", "local-backup");
                    File[] files = localDirPath.toFile().listFiles(BackupRoutes.backupFileFilter);
                    if (files != null) {
                        for (File file : files) {
                            addZipEntry(zipOut, file, backupLocalPath);
                        }
                    }
                } else {
                    // On the master, the whole local directory is added, so its entries start with
                    // config/resources/local.
                    addZipEntry(zipOut, localDirPath.toFile(), p);
                }
            }

            // Also add other top level files contained in the config directory.
            File configDir = context.getSystemManager().getConfigDir().toFile();
            // Skips names starting with "resources" or "migration-log" and applies the backup
            // filter. listFiles returns null when the directory cannot be listed, and that becomes
            // an IOException.
            File[] otherConfigFiles = Optional.ofNullable(configDir.listFiles(f ->
                                    !f.getName().startsWith("resources") &&
                                    !f.getName().startsWith("migration-log") &&
                                        BackupRoutes.backupFileFilter.accept(f)))
                            .orElseThrow(() -> new IOException("Unable to list config files"));

            // The config/local directory is recognised by comparing full paths.
            Path configLocalPath = configDir.toPath().resolve("local");
            for (File otherConfigFile : otherConfigFiles) {
                if (!context.getRedundancyManager().isMaster() && configLocalPath.equals(otherConfigFile.toPath())) {
                    // On a non-master gateway, config/local is written under config/local-backup.
                    // Every other file keeps the parent path config.
                    p = Path.of("config", "local-backup");
                    File[] files = otherConfigFile.listFiles(BackupRoutes.backupFileFilter);
                    if (files != null) {
                        for (File file : files) {
                            addZipEntry(zipOut, file, p);
                        }
                    }
                } else {
                    addZipEntry(zipOut, otherConfigFile, parentPath);
                }
            }
        } finally {
            requestResourceUnlock();
        }
    }

    /**
     * Recurses into directories, extending the parent path with each directory name and filtering
     * children with the backup filter. Only regular files become entries, so empty directories add
     * nothing. The file passed in at the top level is not filtered here.
     */
    private void addZipEntry(ZipOutputStream zipOut, File theFile, Path parentPath) throws IOException {
        if (theFile.isDirectory()) {
            File[] files = theFile.listFiles(BackupRoutes.backupFileFilter);
            if (files != null) {
                for (File file : files) {
                    addZipEntry(zipOut, file, parentPath.resolve(theFile.getName()));
                }
            }
        } else {
            // Example: the parent config/resources/core and the file a.json give the entry
            // "config/resources/core/a.json".
            String entryName = parentPath.resolve(theFile.getName()).toString();
            // On Windows, Path.toString uses backslashes, but zip entry names need forward
            // slashes.
            if (SystemUtils.IS_OS_WINDOWS) {
                entryName = entryName.replace('\\', '/');
            }
            ZipEntry ze = new ZipEntry(entryName);
            zipOut.putNextEntry(ze);
            try (FileInputStream fis = new FileInputStream(theFile)) {
                byte[] bytes = new byte[4096];
                int bytesRead;
                // Copies through a 4096-byte buffer until read returns -1 at end of stream.
                while ((bytesRead = fis.read(bytes)) >= 0) {
                    zipOut.write(bytes, 0, bytesRead);
                }
            }
            // Each entry is closed before the next putNextEntry. The input stream is already
            // closed by try-with-resources.
            zipOut.closeEntry();
        }
    }

    /**
     * Registry for mapping {@link ResourceTypeMeta} to associated type.
     */
    protected static class ResourceTypeMetaRegistryImpl implements ResourceTypeMetaRegistry {

        /**
         * Keyed by resource type, so registering a second meta for the same type replaces the
         * first.
         */
        private final Map<ResourceType, ResourceTypeMeta<?>> registry = new ConcurrentHashMap<>();

        @Override
        public ResourceTypeMetaRegistry register(ResourceTypeMeta<?> meta) {
            registry.put(meta.getResourceType(), meta);
            return this;
        }

        @Override
        public Optional<ResourceTypeMeta<?>> find(ResourceType type) {
            return Optional.ofNullable(registry.get(type));
        }

        @Override
        public List<ResourceTypeMeta<?>> getAllTypes() {
            // Returns an unmodifiable snapshot of the registered metas at the time of the call.
            return registry.values().stream().toList();
        }
    }

    @Override
    public ConfigurationManager.StartupState getStartupState() {
        return startupState.get();
    }

    /**
     * Derive the correct startup state based on some advance known and discovered conditions at startup.
     *
     * @see ConfigurationManager.StartupState for the possible states
     */
    private static ConfigurationManager.StartupState deriveStartupState(boolean restoredFromBackup,
                                                                        boolean isNewConfig,
                                                                        boolean isUpgradeFromInstaller
    ) {
        // An installer upgrade outranks the other flags. Otherwise new configuration gives UPGRADE
        // if restored and FRESH_INSTALL if not, and existing configuration gives RESTORED if
        // restored and NORMAL if not.
        if (isUpgradeFromInstaller) {
            return StartupState.UPGRADE;
        } else if (isNewConfig) {
            return restoredFromBackup ? StartupState.UPGRADE : StartupState.FRESH_INSTALL;
        } else {
            return restoredFromBackup ? StartupState.RESTORED : StartupState.NORMAL;
        }
    }
}
