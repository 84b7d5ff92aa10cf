/*
 * Drives the first-run Quick Start. setup registers the config resource type and HTTP routes and
 * decides once whether Quick Start is shown, calling finish right away when it isn't. start
 * unpacks a bundled zip into the transient directory and pushes its database connections, then its
 * other configuration resources, into the core collection. It then imports each project zip, runs
 * an initialization SQL script and marks the auto-completed steps. Completion state lives in a
 * singleton QuickStartConfig resource, read through a lazily built handler with a cached finished
 * flag in front of it, and finish shuts down the temporary collection manager that start creates.
 */
package com.garvozo.ignition.gateway.quickstart;

import com.garvozo.ignition.common.config.EnvironmentVariable;
import com.garvozo.ignition.common.datasource.DatasourceStatus;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.project.ProjectFileUtil;
import com.garvozo.ignition.common.project.ProjectImport;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.LastModification;
import com.garvozo.ignition.common.resourcecollection.NameInUseException;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionInvalidException;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.common.resourcecollection.json.ConfigModeEncoder;
import com.garvozo.ignition.common.resourcecollection.json.Encoder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.common.util.ZipMap;
import com.garvozo.ignition.common.util.ZipMapFile;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.commissioning.CommissioningContext;
import com.garvozo.ignition.gateway.config.ConfigurationManager;
import com.garvozo.ignition.gateway.config.SingletonResourceHandler;
import com.garvozo.ignition.gateway.dataroutes.DataServlet;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.datasource.config.DatabaseConnectionResource;
import com.garvozo.ignition.gateway.modules.ModuleInstance;
import com.garvozo.ignition.gateway.resourcecollection.ResourceCollectionManagerImpl;
import com.garvozo.ignition.gateway.resourcecollection.ResourceTreeFileWatcher;
import com.garvozo.ignition.gateway.system.SystemManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.SetUtils;
import org.apache.commons.io.FilenameUtils;
import org.xml.sax.SAXException;

public class QuickStart {
    public static final String STARTER_PROJECT_NAME = "samplequickstart";
    public static final String STARTER_DATABASE_NAME = "Sample_SQLite_Database";
    public static final List<String> NEXT_STEPS = List.of("forum", "university", "design");

    /**
     * Keys are the module ids that must all be loadable or running for Quick Start to show; the
     * values are used only to name missing modules in the log.
     */
    private static final Map<String, String> REQUIRED_MODULE_IDS = Map.of(
        "com.garvozo.perspective", "Perspective",
        "com.garvozo.reporting", "Reporting",
        "com.garvozo.historian.sql", "SQL Historian",
        "com.garvozo.opcua", "OPC UA"
    );

    static final LoggerEx LOG = LoggerEx.newBuilder().build("QuickStart");

    private final IgnitionGateway context;
    private final EnvironmentVariable disableQuickstartEnv;
    /**
     * Set only by setup; until then it is false, so getCurrentStep returns empty.
     */
    private boolean showQuickstart;

    /**
     * Cache for isFinished that only moves from false to true; once it is true, the persisted
     * config is no longer read.
     */
    private boolean finished = false;
    /**
     * Created on first use by loadQuickStartResources and reused by later start calls; finish
     * shuts it down and clears it so a new one can be made.
     */
    private ResourceCollectionManagerImpl quickStartConfigManager;
    private SingletonResourceHandler<QuickStartConfig> configHandler;

    public QuickStart(IgnitionGateway context) {
        this.context = context;

        // The pattern is anchored and case-insensitive, so only a whole value of true in any
        // letter case matches; the substitution rewrites it to lowercase, and false is the default
        // value.
        Pattern truePattern = Pattern.compile("^true$", Pattern.CASE_INSENSITIVE);
        disableQuickstartEnv = EnvironmentVariable.newEnvVar("DISABLE_QUICKSTART")
            .pattern(truePattern)
            .substitution(truePattern, "true")  // normalize
            .defaultValue("false")
            .build();
    }

    EnvironmentVariable getDisableQuickstartEnv() {
        return disableQuickstartEnv;
    }

    public SingletonResourceHandler<QuickStartConfig> getConfigHandler() {
        // Built and started on the first call only; every later caller gets the same handler,
        // already started.
        if (configHandler == null) {
            configHandler = SingletonResourceHandler.newBuilder(QuickStartConfig.META)
                .context(context)
                .build();
            configHandler.startup();
        }
        return configHandler;
    }

    public void setup() {
        // Register Quick Start ResourceTypeMeta so resources of this type
        // end up in the correct directory and can be imported/exported
        ConfigurationManager configManager = context.getConfigurationManager();
        configManager.getResourceTypeMetaRegistry().register(QuickStartConfig.META);

        // Add endpoints to track user progress in Quick Start
        DataServlet servlet = context.getWebResourceManager().getDataServlet();
        new QuickStartRoutes().mount(servlet.getApiV1Routes());

        // Decided once per setup. When Quick Start is not shown, finish persists the finished
        // config, so isFinished, inProgress and isCompleted all treat it as done.
        showQuickstart = shouldShowQuickstart();
        if (!showQuickstart) {
            // finish Quick Start to let everyone know nothing is blocked
            finish();
        }
    }

    /**
     * The env flag is checked first: DISABLE_QUICKSTART=true returns false before any module
     * check. Otherwise the result is true only on the Maker or Standard edition with none of the
     * four required modules missing. The missing-module log is written whatever the edition; for
     * example, lacking only the OPC UA module logs 'OPC UA'.
     */
    private boolean shouldShowQuickstart() {
        if (Boolean.parseBoolean(disableQuickstartEnv.getValue()))
            return false;

        // Only modules that are loadable or running count as present; a module in any other state
        // counts as missing.
        Set<String> allModules = context.getModuleManager().getModules().stream()
            .map(ModuleInstance.class::cast)
            .filter(ModuleInstance::isLoadableOrRunning)
            .map(moduleInstance -> moduleInstance.getInfo().getId())
            .collect(Collectors.toSet());

        SetUtils.SetView<String> missingModules = SetUtils.difference(REQUIRED_MODULE_IDS.keySet(), allModules);
        if (!missingModules.isEmpty()) {
            StringJoiner moduleNames = new StringJoiner(", ");
            for (String missingModule : missingModules)
                moduleNames.add(REQUIRED_MODULE_IDS.get(missingModule));
            LOG.infof("Skipped Quick Start feature; missing required module(s): '%s'", moduleNames);
        }

        return (PlatformEdition.isMaker() || PlatformEdition.isStandard()) && missingModules.isEmpty();
    }

    /**
     * While not yet finished, each call reads the persisted resource again, so a finish written
     * through the handler is picked up on the next check.
     */
    private boolean isFinished() {
        if (finished) return true;

        finished = getConfigHandler().getResource().finished();
        return finished;
    }

    /**
     * Synchronized with finish, so a start run and a finish call never overlap on the same
     * instance. Does nothing once finished.
     */
    public synchronized void start() {
        if (isFinished()) {
            LOG.debug("Tried to start Quick Start after it's already been initialized");
            return;
        }

        try {
            SystemManager system = context.getSystemManager();
            Path quickStartRootDir = system.getPlatformTransientDir().resolve("quick-start");
            // Extraction happens only when the directory is absent. If it already exists, even
            // from an earlier run that failed midway, the files on disk are reused as they are.
            if (!Files.exists(quickStartRootDir)) {
                Files.createDirectories(quickStartRootDir);
                extractQuickStart(quickStartRootDir);
            }

            Path resourceRootDir = quickStartRootDir.resolve("resourcecollections");
            // load all QuickStart resources
            RuntimeResourceCollection quickStartResources = loadQuickStartResources(resourceRootDir);
            // apply configuration resources, waiting for db connections
            applyConfiguration(quickStartResources);

            Path projectsDir = quickStartRootDir.resolve("projects");

            try (Stream<Path> projectExports = Files.walk(projectsDir)) {

                // Keys are zip base names used as project names; for example,
                // projects/samplequickstart.zip imports as samplequickstart. The walk is
                // recursive, so two zips with the same base name in different folders make toMap
                // throw IllegalStateException.
                Map<String, Path> projectExportsMap = projectExports
                    .filter(Files::isRegularFile)
                    .filter(projectExport -> projectExport.getFileName().toString().endsWith(".zip"))
                    .collect(Collectors.toMap(
                        project -> FilenameUtils.getBaseName(project.getFileName()
                            .toString()),
                        project -> project
                    ));

                // An IOException from addProject leaves this loop and skips the SQL script and
                // step marking; an existing project name does not.
                for (Map.Entry<String, Path> projectEntry : projectExportsMap.entrySet())
                    addProject(projectEntry.getKey(), projectEntry.getValue());
            }

            String query = Files.readString(quickStartRootDir.resolve("initialization.sql"));

            Datasource database = context.getDatasourceManager().getDatasource(STARTER_DATABASE_NAME);
            // Without the starter datasource the method returns before running the script, so no
            // steps are auto-completed.
            if (database == null) {
                LOG.error("Unable to retrieve Quick Start database connection to run DB initialization");
                return;
            }

            try (SRConnection connection = database.getConnection();
                 Statement statement = connection.createStatement()
            ) {
                // Each semicolon-separated piece, trimmed, becomes one batch entry, so a script
                // "CREATE ...; INSERT ..." runs as two statements in a single executeBatch call.
                for (String command : query.split(";")) {
                    statement.addBatch(command.trim());
                }
                statement.executeBatch();
            }

            // Reached only when every earlier stage finished without an exception.
            for (QuickStartStep autoCompletedStep : QuickStartStep.AUTO_COMPLETED_STEPS) {
                autoCompletedStep.markCompleted(context);
            }

        } catch (Exception e) {
            // Restores the interrupt flag only when the thread was interrupted.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            // Every failure ends here and is only logged. finished is left unchanged, so a later
            // start call runs again from the top.
            LOG.error("Error preparing Quick Start resources", e);
        }
    }

    private void extractQuickStart(Path rootDir) throws IOException {
        InputStream quickstartZip = getClass().getResourceAsStream("/quickstart.zip");
        ZipMap zipMap = new ZipMap(quickstartZip);
        // Entry names are resolved against rootDir, so each entry keeps its relative path from
        // inside the zip.
        for (Map.Entry<String, ZipMapFile> zipEntry : zipMap.entrySet()) {
            String name = zipEntry.getKey();
            ZipMapFile file = zipEntry.getValue();
            Path targetPath = rootDir.resolve(name);
            if (file.isDirectory()) {
                Files.createDirectories(targetPath);
            } else {
                // Creates the parent first because a file entry can come without a separate
                // directory entry for its folder.
                Files.createDirectories(targetPath.getParent());
                Files.write(targetPath, file.getBytes());
            }
        }
    }

    private RuntimeResourceCollection loadQuickStartResources(Path resourceRootDir) {
        // Built only when absent and reused by later calls until finish clears it; setup runs
        // before startup.
        if (quickStartConfigManager == null) {
            Encoder encoder = ConfigModeEncoder.get();
            quickStartConfigManager = new ResourceCollectionManagerImpl(
                "configuration",
                resourceRootDir,
                true,
                new ResourceTreeFileWatcher(
                    resourceRootDir,
                    context.getExecutorService(),
                    "config-mode.json",
                    encoder
                ),
                encoder,
                context::getAuditManager,
                context.getExecutorService(),
                context.getRedundancyManager(),
                context.getMetricRegistry()
            );
            quickStartConfigManager.setup();
            quickStartConfigManager.startup();
        }
        // A collection named quickstart must exist under resourceRootDir. Otherwise the
        // IllegalStateException reaches start's catch and ends that run.
        return quickStartConfigManager.find("quickstart")
            .orElseThrow(() -> new IllegalStateException(
                "Quick Start Resource collection not found under path %s".formatted(resourceRootDir)
            ));
    }

    /**
     * Can run more than once: the manager is shut down only if present, and the config is pushed
     * only when it differs from FINISHED_CONFIG, so a second call writes nothing. It does not set
     * the finished field; isFinished picks up the change on its next read.
     */
    public synchronized void finish() {
        try {
            if (quickStartConfigManager != null) {
                quickStartConfigManager.shutdown();
                quickStartConfigManager = null;
            }

            if (!QuickStartConfig.FINISHED_CONFIG.equals(getConfigHandler().getResource())) {
                getConfigHandler().updateResource(QuickStartConfig.FINISHED_CONFIG);
            }

        } catch (PushException e) {
            // A failed push is only logged, which leaves the persisted config unfinished.
            LOG.errorf("Unable to mark Quick Start as bypassed/completed", e);
        }
    }

    /**
     * Returns the first step in VALUES order that is not completed, and only while isCompleted and
     * isShowQuickstart both hold. For example, with the first two steps done it returns the third.
     */
    public Optional<QuickStartStep> getCurrentStep() {
        if (isCompleted() && isShowQuickstart())
            return QuickStartStep.VALUES.stream()
                .filter(step -> !step.isCompleted())
                .findFirst();

        return Optional.empty(); // we are done.
    }

    public boolean isShowQuickstart() {
        return showQuickstart;
    }

    // true on first run while Quick Start is not finished and at least one step is still incomplete
    public boolean isCompleted() {
        return CommissioningContext.get().isFirstRun() &&
            !isFinished() &&
            QuickStartStep.VALUES.stream().anyMatch(step -> !step.isCompleted());
    }

    /**
     * Unlike isCompleted, this ignores step state: it is true on first run until Quick Start is
     * finished, even when every step is completed.
     */
    public boolean inProgress() {
        return CommissioningContext.get().isFirstRun() && !isFinished();
    }

    /**
     * Databases go first so their connections can come up before the resources pushed after them.
     * A validation timeout only logs a warning, and stage 2 is pushed anyway.
     */
    private void applyConfiguration(RuntimeResourceCollection resources) throws PushException, InterruptedException {
        // two stages: first databases, then everything else

        // stage 1: databases
        List<Resource> dbResources = resources.getResourcesOfType(DatabaseConnectionResource.RESOURCE_TYPE);
        List<ChangeOperation> dbOperations = dbResources.stream()
            .map(this::stageResource)
            .toList();
        context.getConfigurationManager().push(dbOperations);
        // wait for 5 seconds in .5 second increments, then move on
        boolean allValid = waitForDatabaseValid(dbResources);
        if (!allValid)
            LOG.warn("Database connections failed to validate within 5 seconds");

        // stage 2: everything else
        List<ChangeOperation> otherOperations = resources.getResources().stream()
            .filter(res -> !res.getResourceType().equals(DatabaseConnectionResource.RESOURCE_TYPE))
            .filter(res -> !res.isFolder()) // skip folders
            .sorted(Comparator.comparing(Resource::getResourcePath))
            .map(this::stageResource)
            .toList();
        context.getConfigurationManager().push(otherOperations);
    }

    private boolean waitForDatabaseValid(List<Resource> dbResources) throws InterruptedException {
        // wait for 5 seconds
        long startTime = System.nanoTime();
        boolean allValid = false;
        // Checks every 500 ms for at most 5 seconds, about ten checks, and returns true on the
        // first check where all connections are valid. An empty list is valid at once, since
        // allMatch on an empty stream is true. nanoTime keeps wall-clock changes from moving the
        // deadline, and an interrupt during sleep propagates.
        while ((System.nanoTime() - startTime) < TimeUnit.SECONDS.toNanos(5)) {
            if (dbResources.stream().allMatch(resource -> checkDatasourceValid(resource.getResourceName()))) {
                allValid = true;
                break;
            }
            Thread.sleep(500);
        }
        return allValid;
    }

    private ChangeOperation stageResource(Resource resource) {
        ConfigurationManager configManager = context.getConfigurationManager();
        Optional<Resource> existingResource = configManager.getResource(resource.getResourcePath());
        LOG.debugf(
            "%s resource '%s'",
            existingResource.isPresent() ? "Updating existing" : "Creating new",
            resource.getResourcePath()
        );

        ResourceBuilder builder = Resource.newBuilder()
            .copyFrom(resource)
            .setResourceCollectionName("core");

        String actor = "quickstart";
        // An existing resource at the same path gets a modify op carrying its current signature;
        // otherwise a create op is made. Either way the copy is moved into the core collection and
        // recorded with the actor quickstart.
        if (existingResource.isPresent()) {
            return ChangeOperation.newModifyOp(
                LastModification.update(builder.build(), actor),
                ResourceUtil.getTrueSignature(existingResource.get())
            );
        } else {
            return ChangeOperation.newCreateOp(LastModification.update(builder.build(), actor));
        }
    }

    private boolean checkDatasourceValid(String datasourceName) {
        Datasource datasource = context.getDatasourceManager().getDatasource(datasourceName);
        // A missing datasource counts as not valid, so waitForDatabaseValid keeps polling.
        return datasource != null && datasource.getStatus() == DatasourceStatus.VALID;
    }

    /**
     * Imports one project zip under the given name, and an empty result from fromProjectFile
     * creates nothing and raises nothing. Read and parse errors are wrapped in an IOException
     * naming the project. A name already in use is logged and skipped, so repeated start calls
     * don't fail here.
     */
    private void addProject(String projectName, Path projectExport) throws IOException {
        try {
            Optional<ProjectImport> maybeImport = ProjectFileUtil.fromProjectFile(projectExport.toFile(), projectName);

            if (maybeImport.isPresent()) {
                ProjectImport projectImport = maybeImport.get();

                context.getProjectManager().create(
                    projectName,
                    projectImport.getManifest(),
                    new ArrayList<>(projectImport.resources())
                );
            }

        } catch (IOException | SAXException | ResourceCollectionInvalidException e) {
            throw new IOException("Unable to read file at provided location '" + projectName + "' as a project", e);
        } catch (NameInUseException e) {
            LOG.infof("Project '%s' already exists, skipping import", projectName);
        }
    }
}
