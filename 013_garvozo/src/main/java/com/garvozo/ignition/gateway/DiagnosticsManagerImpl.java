/*
 * Builds a zip of gateway diagnostic files on demand and reuses it while it is fresh.
 * getDiagnosticsBundle checks the current BundleImpl and, if it is absent, failed or expired,
 * schedules deletion of the old zip and creates a new one. The BundleImpl constructor submits
 * generateBundle to the executor, which makes a temp folder and asks each registered contributor
 * to write files into it. Once all their futures finish within the timeout, directoryReady zips
 * the folder and deletes it, and the bundle's future completes with the zip. The bundle field is
 * only read or replaced inside synchronized methods.
 */
package com.garvozo.ignition.gateway;

import com.google.common.io.InsecureRecursiveDeleteException;
import com.google.common.io.MoreFiles;
import com.google.common.io.RecursiveDeleteOption;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.util.FileNamingHelper;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ThreadDumpUtil;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManagerImpl;
import com.garvozo.ignition.gateway.logging.GatewayLoggingManagerImpl;
import com.garvozo.ignition.gateway.metrics.MetricHistoryManagerImpl;
import com.garvozo.ignition.gateway.model.DiagnosticsManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.ThreadInfo;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.management.MBeanServer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jspecify.annotations.NonNull;

/**
 * This class handles the generation and caching of diagnostic files used for remote troubleshooting.
 * This is accomplished via the following steps:
 * <ol>
 *     <li>Create a new BundleImpl object. This result is "cached" for some time period.</li>
 *     <li>Run the collection of Contributor tasks via asynchronous callbacks</li>
 *     <li>Once all contributors have finished, write their files to an overall zip file.</li>
 * </ol>
 *
 * <p>
 * Note that the database-backed logs are cloned through their managers rather than copied as files,
 * since copying an active database file gives no guarantee that partial, uncommitted data won't be copied.
 */
public class DiagnosticsManagerImpl implements DiagnosticsManager {

    private static final String VALIDITY_PERIOD_SYSPROP = "ignition.diagnostic-bundle.validity-period";
    private static final String BUNDLE_GENERATION_TIMEOUT_SYSPROP = "ignition.diagnostic-bundle.generation-timeout";

    /**
     * Long.getLong falls back to 120 when the property is missing or not a number; a finished
     * bundle is reused for this many seconds.
     */
    private static final long VALIDITY_PERIOD_SECONDS = Long.getLong(VALIDITY_PERIOD_SYSPROP, 120);

    /**
     * Shared by the non-static contributor classes and BundleImpl, which is why those are inner
     * classes rather than static nested ones.
     */
    private final LoggerEx log = LogUtil.getSystemLogger("DiagnosticBundle");

    /**
     * Holds both the per-bundle working folders ("bundle-<nanos>") and the finished zip files.
     */
    private final File tempDir;
    /**
     * Runs generateBundle and, through whenCompleteAsync, the zip assembly step, so neither runs
     * on the caller's thread.
     */
    private final ExecutorService executor;
    /**
     * Copy-on-write so generateBundle can stream over the list while other threads add or remove
     * contributors without a ConcurrentModificationException; each stream sees a snapshot taken
     * when it starts.
     */
    private final List<Contributor> contributors = new CopyOnWriteArrayList<>();

    /**
     * HTML escaping is off so characters such as <, > and = appear literally in the JSON files
     * rather than as unicode escapes.
     */
    private final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * The single current bundle, or null before the first request; getBundleState and
     * getDiagnosticsBundle are both synchronized on this manager, which keeps reads and
     * replacement consistent.
     */
    private BundleImpl bundle;

    /**
     * Registers the default contributors; generateBundle invokes them in this registration order
     * on one thread, so synchronous contributors run one after another.
     */
    DiagnosticsManagerImpl(GatewayContext context) {
        this(context.getExecutorService(), context.getSystemManager().getTempDir());

        // With no bundle, getBundleState reports Invalid, so the first getDiagnosticsBundle call
        // starts a generation.
        bundle = null;

        // Each thread in the dump is paired with the performance monitor's CPU usage for its
        // thread id.
        addContributor(DiagnosticsManager.newStringContributor("thread-dump.json", () -> {
            Function<ThreadInfo, Double> cpuUsage = (ti) ->
                    context.getPerformanceMonitor().getThreadCpuUsage(ti.getThreadId()) * 100; // to a percentage

            return gson.toJson(ThreadDumpUtil.threadDump(cpuUsage));
        }));

        // Writes the telemetry manager's data, serialized with the pretty-printing gson, as
        // gateway-info.json.
        addContributor(DiagnosticsManager.newStringContributor("gateway-info.json", () ->
                gson.toJson(context.getTelemetryManager().getTelemetryData())));

        // Gateway network metrics, live diagram and queues
        addContributor(new GatewayNetworkMetrics(context));
        addContributor(new GatewayNetworkLiveDiagram(context));
        addContributor(new GatewayNetworkQueueDump(context));


        // Log and Metric DB files are cloned through their managers instead of copied as files
        addContributor(new LogIdBFileContributor(context));
        addContributor(new MetricsIdBFileContributor(context));
        // Copies the raw wrapper log files as they are, unlike the two database contributors
        // above.
        addContributor(new WrapperLogFileContributor(context));

        // Heap dump, if enabled and disk space allows
        addContributor(new MemoryDumpContributor());

        // Jetty server
        addContributor(new ServerDumpContributor());
    }

    /**
     * The fields are assigned before the null checks, but a null argument still makes construction
     * fail with a NullPointerException carrying the given message; the context constructor goes
     * through here too.
     */
    DiagnosticsManagerImpl(ExecutorService executor, File tempDir) {
        this.executor = executor;
        this.tempDir = tempDir;
        Objects.requireNonNull(executor, "Missing executor");
        Objects.requireNonNull(tempDir, "Missing temp directory");
    }

    @Override
    public synchronized @NonNull BundleState getBundleState() {
        // Taken as a local so every check below works on the same bundle instance.
        BundleImpl existingBundle = bundle;

        if (existingBundle == null) {
            return BundleState.Invalid;
        }

        // Generating wins over the other checks; a done bundle is Valid only while it is within
        // the validity period, and anything else, including a failed bundle outside that period,
        // is Invalid.
        if (existingBundle.isGenerating()) {
            return BundleState.Generating;
        } else if (existingBundle.isDone() && !existingBundle.isExpired()) {
            return BundleState.Valid;
        }

        return BundleState.Invalid;
    }

    /**
     * Because this is synchronized, two callers racing on an Invalid state cannot both start a
     * generation: the second sees the first's new bundle as Generating and gets that same
     * instance.
     */
    @Override
    public synchronized @NonNull DiagnosticsBundle getDiagnosticsBundle() {
        BundleState state = getBundleState();
        BundleImpl existingBundle = bundle;

        if (state == BundleState.Invalid) {
            // Delete the old bundle's file
            if (existingBundle != null) {
                // Deletion is deferred until the old bundle's future completes successfully; a
                // bundle that failed has no zip to delete.
                existingBundle.cleanup();
            }
            // Build a new bundle
            BundleImpl newBundle = new BundleImpl();
            bundle = newBundle;
            return newBundle;
        } else {
            // Between generating and valid states, return the existing bundle
            return existingBundle;
        }
    }

    /**
     * A contributor added here is only seen by generations whose contributor stream starts
     * afterwards.
     */
    public void addContributor(@NonNull Contributor contributor) {
        contributors.add(contributor);
    }

    /**
     * Removes the first element equal to the given contributor; nothing happens if it is not
     * registered.
     */
    public void removeContributor(@NonNull Contributor contributor) {
        contributors.remove(contributor);
    }

    /**
     * Copies every file in the logs folder whose name starts with "wrapper.log" (for example a
     * rotated "wrapper.log.1"), skipping symbolic links so a link's target is never pulled into
     * the bundle.
     */
    private static class WrapperLogFileContributor implements Contributor {

        final GatewayContext context;

        WrapperLogFileContributor(GatewayContext context) {
            this.context = context;
        }

        @Override
        public CompletableFuture<Void> contributeDiagnosticFiles(File folder) {
            File logsDir = context.getSystemManager().getLogsDir();

            // listFiles returns null when the logs path is not a readable folder, in which case
            // nothing is copied.
            File[] wrapperLogFiles = logsDir.listFiles(
                (file -> file.getName().startsWith("wrapper.log") && !Files.isSymbolicLink(file.toPath())));

            if (wrapperLogFiles != null) {
                for (File wrapperLog : wrapperLogFiles) {
                    File destination = new File(folder, wrapperLog.getName());
                    try {
                        // A copy failure is ignored per file, so the remaining logs are still
                        // copied and the contributor always reports success.
                        FileUtils.copyFile(wrapperLog, destination);
                    } catch (IOException e) {
                        // do nothing.
                    }
                }
            }

            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Properly dumps out a point-in-time SQLite snapshot of the log database
     */
    private static class LogIdBFileContributor implements Contributor {

        final GatewayContext context;

        LogIdBFileContributor(GatewayContext context) {
            this.context = context;
        }

        @Override
        public CompletableFuture<Void> contributeDiagnosticFiles(File folder) {
            // The cast to the implementation class is needed for dumpLogsDbToFile; a different
            // manager type throws ClassCastException, which generateBundle turns into a failed
            // contributor future.
            GatewayLoggingManagerImpl glm = (GatewayLoggingManagerImpl) context.getLoggingManager();
            try {
                // A null result is treated as failure, as is an IOException from getCanonicalPath
                // or the dump itself; either one fails the whole bundle.
                File clonedDb = glm.dumpLogsDbToFile(folder.getCanonicalPath() + File.separator + "system_logs.idb");
                if (clonedDb != null) {
                    return CompletableFuture.completedFuture(null);
                } else {
                    return CompletableFuture.failedFuture(new Exception("Unable to copy system_logs.idb"));
                }
            } catch (IOException ex) {
                return CompletableFuture.failedFuture(ex);
            }
        }
    }

    /**
     * Properly dumps out a point-in-time SQLite snapshot of the metrics database
     */
    private static class MetricsIdBFileContributor implements Contributor {

        final GatewayContext context;

        MetricsIdBFileContributor(GatewayContext context) {
            this.context = context;
        }

        @Override
        public CompletableFuture<Void> contributeDiagnosticFiles(File folder) {
            MetricHistoryManagerImpl mhm = (MetricHistoryManagerImpl) context.getMetricHistoryManager();
            try {
                // Same contract as the log database: a null clone or an IOException becomes a
                // failed future and fails the bundle.
                File clonedDb = mhm.cloneMetricsDb(folder.getCanonicalPath() + File.separator + "metrics.idb");
                if (clonedDb != null) {
                    return CompletableFuture.completedFuture(null);
                } else {
                    return CompletableFuture.failedFuture(new Exception("Unable to copy metrics.idb"));
                }
            } catch (IOException ex) {
                return CompletableFuture.failedFuture(ex);
            }
        }
    }

    /**
     * Unlike most contributors, this one never fails the bundle over an IOException; it logs and
     * completes normally, so the zip is simply built without memory.hprof.
     */
    private class MemoryDumpContributor implements Contributor {

        @Override
        public CompletableFuture<Void> contributeDiagnosticFiles(File folder) {
            boolean heapDumpEnabled = SystemProps.DIAGNOSTIC_MEMORY_DUMP_ENABLED.getValue();
            if (heapDumpEnabled) {

                // Check if you have at least 2x heap size available,
                //  ie Max heap of 8GB needs 16GB available on disk.
                boolean diskSpaceAvailable = folder.getUsableSpace() >= (2 * getMaxMemory());

                if (!diskSpaceAvailable) {
                    log.info("Skipping memory dump for diagnostic bundle - available disk space insufficient.");
                } else {
                    try {
                        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
                        // The proxy targets the HotSpot diagnostic MBean by its standard object
                        // name through the platform MBean server.
                        HotSpotDiagnosticMXBean mxBean = ManagementFactory.newPlatformMXBeanProxy(server,
                                "com.sun.management:type=HotSpotDiagnostic", HotSpotDiagnosticMXBean.class);

                        if (mxBean != null) {
                            File destination = new File(folder, "memory.hprof");
                            long start = System.nanoTime();
                            // Passing false dumps all heap objects, not only reachable ones;
                            // dumpHeap refuses to overwrite an existing file, which does not arise
                            // here because each bundle writes into a freshly created folder.
                            mxBean.dumpHeap(destination.getCanonicalPath(), false);
                            log.debugf("Heap dump generated in %,dms, size=%,dkb",
                                    TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start), destination.length() / 1024);
                        }
                    } catch (IOException ex) {
                        // Only IOException is caught; a runtime exception from the MBean calls
                        // escapes, and generateBundle turns it into a failed future.
                        log.warn("Unable to generate memory dump", ex);
                    }
                }
            }

            return CompletableFuture.completedFuture(null);
        }

        private long getMaxMemory() {
            MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
            // Returns the heap's configured maximum in bytes, not its current use, so the disk
            // check is sized for a full heap.
            return memoryBean.getHeapMemoryUsage().getMax();
        }
    }

    /**
     * Writes the web server's state dump through the global gateway instance rather than a
     * context; any failure is logged and returned as a failed future, which fails the whole
     * bundle.
     */
    private class ServerDumpContributor implements Contributor {
        @Override
        public CompletableFuture<Void> contributeDiagnosticFiles(File folder) {
            try (BufferedWriter out = Files.newBufferedWriter(folder.toPath().resolve("jetty-server-dump.txt"))) {
                IgnitionGateway.get().getWebResourceManager().writeServerDump(out);
            } catch (Exception e) {
                log.error("Error creating server dump", e);
                return CompletableFuture.failedFuture(e);
            }
            return CompletableFuture.completedFuture(null);
        }
    }

    private class GatewayNetworkMetrics implements Contributor {

        final GatewayContext context;

        GatewayNetworkMetrics(GatewayContext context) { this.context = context; }

        @Override
        public CompletableFuture<Void> contributeDiagnosticFiles(File folder) {
            // The dump is fetched before the try, so an exception from getDiagnosticDump is not
            // logged here but is caught by generateBundle's catch around the contributor call.
            GatewayNetworkManagerImpl mgr = (GatewayNetworkManagerImpl) context.getGatewayNetworkManager();
            JsonObject json = mgr.getDiagnosticDump();
            try (BufferedWriter out = Files.newBufferedWriter(folder.toPath().resolve("gateway-network-metrics.json"))) {
                out.write(gson.toJson(json));
            } catch (Exception e) {
                log.error("Error creating gateway network metrics", e);
                return CompletableFuture.failedFuture(e);
            }
            return CompletableFuture.completedFuture(null);
        }
    }

    private class GatewayNetworkLiveDiagram implements Contributor {

        final GatewayContext context;

        GatewayNetworkLiveDiagram(GatewayContext context) { this.context = context; }

        @Override
        public CompletableFuture<Void> contributeDiagnosticFiles(File folder) {
            // Describes the local gateway (name, redundancy role, platform version, edition) next
            // to its connected gateways, so the diagram file names its own node.
            JsonObject json = new JsonObject();
            json.addProperty("localGatewayName", context.getSystemPropertiesManager().getSystemName());
            json.addProperty("redundantRole", context.getRedundancyManager().getCurrentState().getRole().toString());
            json.addProperty("version", BundleUtil.get().getPlatformVersion().toString());
            json.addProperty("edition", PlatformEdition.get().toString());

            GatewayNetworkManagerImpl mgr = (GatewayNetworkManagerImpl) context.getGatewayNetworkManager();
            JsonArray gateways = mgr.getLocallyConnectedGateways(new ArrayList<>(), false);
            json.add("connections", gateways);

            try (BufferedWriter out = Files.newBufferedWriter(folder.toPath().resolve("gateway-network-live-diagram.json"))) {
                out.write(gson.toJson(json));
            } catch (Exception e) {
                log.error("Error creating gateway network live diagram", e);
                return CompletableFuture.failedFuture(e);
            }
            return CompletableFuture.completedFuture(null);
        }
    }

    private class GatewayNetworkQueueDump implements Contributor {

        final GatewayContext context;

        GatewayNetworkQueueDump(GatewayContext context) { this.context = context; }

        @Override
        public CompletableFuture<Void> contributeDiagnosticFiles(File folder) {
            GatewayNetworkManagerImpl mgr = (GatewayNetworkManagerImpl) context.getGatewayNetworkManager();
            // The list is serialized by gson's reflection over ConnectionQueueDump; as with the
            // metrics contributor, only writing the file is covered by this contributor's error
            // handling.
            List<GatewayNetworkManagerImpl.ConnectionQueueDump> dump = mgr.dumpGatewayNetworkQueues();
            try (BufferedWriter out = Files.newBufferedWriter(folder.toPath().resolve("gateway-network-queue-dump.json"))) {
                out.write(gson.toJson(dump));
            } catch (Exception e) {
                log.error("Error creating gateway network queue dump", e);
                return CompletableFuture.failedFuture(e);
            }
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * One generation attempt: the future completes once, either with the zip file or with the
     * first problem, and a new BundleImpl is needed to try again.
     */
    private class BundleImpl implements DiagnosticsBundle {

        /**
         * Used both for the unique temp folder name and as the start time for the reported
         * generation duration.
         */
        final long birthNanos;
        final CompletableFuture<File> diagnosticBundle;

        /**
         * Volatile because it is written by the thread completing the future and read by isExpired
         * on a caller's thread; it is only set on success.
         */
        volatile long generatedNanos;

        BundleImpl() {
            birthNanos = System.nanoTime();
            diagnosticBundle = new CompletableFuture<>();

            // Registered in the constructor, before generation is submitted, so success always
            // records generatedNanos and logs the duration and size, and failure always logs a
            // warning.
            diagnosticBundle.whenComplete((file, problem) -> {
                if (problem != null) {
                    log.warn("Unable to generate diagnostic bundle.", problem);
                } else {
                    generatedNanos = System.nanoTime();
                    log.infof("Diagnostic bundle file generated in %s, size=%s",
                            FormatUtil.formatDuration(TimeUnit.NANOSECONDS.toMillis(generatedNanos - birthNanos)),
                            FormatUtil.formatByteSize(file.length()));
                }
            });

            log.trace("Submitting diagnostic bundle generation task");
            // The returned Future is not kept; results and errors travel only through
            // diagnosticBundle.
            executor.submit(this::generateBundle);
        }

        private void generateBundle() {
            // mkdirs returns false if the folder already exists or cannot be created, and the
            // bundle then fails before any contributor runs.
            File dir = new File(tempDir, "bundle-" + birthNanos);

            if (!dir.mkdirs()) {
                diagnosticBundle.completeExceptionally(new Exception("Unable to create bundle temp directory"));
            } else {

                String contributorNames = contributors.stream().map(Contributor::getName).collect(Collectors.joining(", "));
                log.tracef("Collecting diagnostics from %d contributors: [%s]", contributors.size(), contributorNames);

                // All durations are measured from this one start, so a contributor's logged time
                // includes the synchronous work of every contributor invoked before it in the
                // stream.
                long startNanos = System.nanoTime();
                // Start all contributors and wait for them to finish, up to the generation timeout
                CompletableFuture.allOf(contributors.stream().map(c -> {
                    try {
                        // contributeDiagnosticFiles runs right here on the executor thread while
                        // the stream is consumed, and the timeout is applied only after every
                        // contributor has been invoked and allOf has been built, so it bounds only
                        // the work still pending after that.
                        return c.contributeDiagnosticFiles(dir).whenComplete((v, problem) -> {
                            long duration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
                            if (problem != null) {
                                log.tracef("Contributor '%s' failed in %dms", c.getName(), duration, problem);
                            } else {
                                log.tracef("Contributor '%s' completed successfully in %dms", c.getName(), duration);
                            }
                        });
                    } catch (Throwable uncaught) {
                        // contributors that throw instead of returning a failed future
                        log.tracef("Contributor '%s' failed.", c.getName(), uncaught);
                        // Turning a thrown exception into a failed future keeps it inside allOf,
                        // so it fails the bundle like any other contributor failure.
                        return CompletableFuture.<Void>failedFuture(uncaught);
                    }
                }).toArray(CompletableFuture[]::new)).orTimeout(Long.getLong(BUNDLE_GENERATION_TIMEOUT_SYSPROP, 120), TimeUnit.SECONDS).whenCompleteAsync((v, problem) -> {
                    // Runs on the executor once all contributors finished or the timeout elapsed
                    if (problem != null) {
                        // problem is either the TimeoutException from orTimeout or a
                        // CompletionException around the first failing contributor's exception;
                        // the zip is not built in either case.
                        diagnosticBundle.completeExceptionally(problem);
                    } else {
                        try {
                            // Runs on the executor because of whenCompleteAsync, so zipping never
                            // happens on the thread that completed the last contributor.
                            diagnosticBundle.complete(directoryReady(dir));
                        } catch (Throwable uncaught) {
                            log.trace("Contributors finished, but unable to assemble diagnostic bundle.", uncaught);
                            diagnosticBundle.completeExceptionally(uncaught);
                        }
                    }
                }, executor);
            }
        }

        /**
         * The zip name combines the cleaned gateway name with the current time to the minute, so
         * two bundles built in the same minute share one file name and the later one truncates and
         * rewrites it.
         */
        private File directoryReady(File directory) throws Exception {
            // Compile a zip file containing all of the log information
            String gatewayName = IgnitionGateway.get().getSystemPropertiesManager().getSystemName();
            String cleanGatewayName = FileNamingHelper.stripIllegalCharacters(gatewayName);

            String formattedDate = new SimpleDateFormat("yyyyMMdd-HHmm").format(new Date());

            String name = cleanGatewayName + "_diagnostics_" + formattedDate + ".zip";
            File bundleZip = new File(tempDir, name);
            // If cleanup never deletes the zip, it is still removed when the JVM exits normally.
            bundleZip.deleteOnExit();

            try (FileOutputStream fout = new FileOutputStream(bundleZip);
                 ZipOutputStream zos = new ZipOutputStream(fout)) {

                // Top-level entries get an empty prefix, so paths inside the zip are relative to
                // the bundle folder; a null listing produces an empty zip.
                File[] files = directory.listFiles();
                if (files != null) {
                    for (File file : files) {
                        zip(zos, "", file);
                    }
                }

                // Delete the source directory once its files are in the zip.
                // This is necessary to avoid leaking potentially large data copies.
                try {
                    // Guava throws InsecureRecursiveDeleteException when the file system cannot
                    // delete through a secure directory stream, so the delete is retried with
                    // ALLOW_INSECURE; any other IOException propagates and fails the bundle.
                    MoreFiles.deleteRecursively(directory.toPath());
                } catch (InsecureRecursiveDeleteException e) {
                    MoreFiles.deleteRecursively(directory.toPath(), RecursiveDeleteOption.ALLOW_INSECURE);
                }
            }
            return bundleZip;
        }

        // This recursively copies files into the zip stream, prefixing entries with their folder path.
        private void zip(ZipOutputStream zipOut, String path, File file) throws IOException {
            // Folders add their name to the prefix: a folder "sub" holding "a.txt" yields the
            // entry "sub/a.txt", and empty folders produce no entries.
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null) {
                    for (File child : files) {
                        zip(zipOut, path + file.getName() + "/", child);
                    }
                }
            } else {
                try (FileInputStream fileIn = new FileInputStream(file)) {
                    // The input is opened before the entry starts, so an unreadable file throws
                    // without leaving a half-written entry.
                    zipOut.putNextEntry(new ZipEntry(path + file.getName()));
                    IOUtils.copy(fileIn, zipOut);
                    zipOut.closeEntry();
                }
            }
        }

        void cleanup() {
            // Deletion runs only if the future completes successfully, immediately if it already
            // has; the boolean result of delete is ignored.
            diagnosticBundle.thenAccept(File::delete);
        }

        @Override
        public @NonNull CompletableFuture<File> getBundleFile() {
            // Returns the shared future itself, so every caller waits on the same generation and
            // sees the same file or failure.
            return diagnosticBundle;
        }

        boolean isGenerating() {
            // True only while the future is still incomplete; once it completes, normally or
            // exceptionally, the bundle is no longer Generating.
            return !diagnosticBundle.isDone() && !diagnosticBundle.isCompletedExceptionally();
        }

        boolean isDone() {
            return diagnosticBundle.isDone();
        }

        boolean isExpired() {
            // toSeconds truncates, so with the default of 120 a bundle finished 120.9 s ago gives
            // 120, which is not greater than 120 and stays valid, while one finished 121 s ago is
            // expired.
            return diagnosticBundle.isDone() &&
                    (TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - generatedNanos) > VALIDITY_PERIOD_SECONDS);
        }
    }
}
