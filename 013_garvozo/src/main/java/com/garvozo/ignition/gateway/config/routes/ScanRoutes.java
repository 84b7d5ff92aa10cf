/*
 * Exposes HTTP routes that report on, trigger and temporarily block the filesystem scans of two
 * resource collections, configuration and projects. For the lock, scanLock parses LockOptions and
 * starts a dedicated ScanLockThread that tries the manager's scan lock and reports back through
 * the futures in ScanLockThreadControls. The request thread waits for that result, then stores the
 * controls in a per-collection ServletContext attribute and schedules a hold timeout. A later scan
 * POST or that timeout completes nextStep, after which the lock thread either runs a synchronous
 * scan or just unlocks, releasing the lock in its finally block. The servlet attribute is the
 * shared state that marks a held lock, and it is what the read, scan and lock routes check.
 */
package com.garvozo.ignition.gateway.config.routes;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.resourcecollection.ResourceCollectionManager;
import com.garvozo.ignition.gateway.resourcecollection.ResourceCollectionManagerImpl;
import com.garvozo.ignition.gateway.resourcecollection.ScanInformation;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides routes to manage the filesystem scans of configuration and project resources.
 * <p>
 * The routes allow a scan for file changes to be requested, and provide a mechanism to "lock" the
 * scanner so that changes can safely be made to the external filesystem while the lock is held.
 */
public class ScanRoutes {
    /**
     * Passed as the wait limit to concurrency(1, ...) on both POST routes, so one scan or lock
     * request per route runs at a time and others wait up to this amount.
     */
    private static final int ROUTE_CONCURRENCY_TIMEOUT = 10_000;

    private final GatewayContext context;
    /**
     * Registers custom adapters so that LockOptions is read with defaults for missing fields and
     * ScanLockInfo is written as timestamp, remaining and actor rather than as its record
     * components.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(LockOptions.class, new LockOptionParser())
            .registerTypeAdapter(ScanLockInfo.class, new ScanLockInfoSerializer())
            .setPrettyPrinting()
            .create();

    private static final Logger log = LoggerFactory.getLogger(ScanRoutes.class);

    public ScanRoutes(GatewayContext context) {
        this.context = context;
    }

    /**
     * Mounts the same four routes twice, once per collection; each supplier is called per request,
     * so the handler always gets the manager current at that time.
     */
    public void mount(RouteGroup routes) {
        mount(routes, "config", "Configuration", context::getConfigurationManager);
        mount(routes, "projects", "Project", context::getProjectManager);
    }

    /**
     * The url segment builds both route paths and the attribute key, and docNoun only feeds the
     * OpenAPI text, so the two collections differ just by these arguments and their manager
     * supplier.
     */
    private void mount(RouteGroup routes, String url, String docNoun, Supplier<ResourceCollectionManager> manager) {
        // For example "config" gives "config-scan-lock". This key names the ServletContext
        // attribute, the lock thread and log entries, so each collection has its own independent
        // lock state.
        String lockAttributeKey = url + "-scan-lock";

        // ScanInformation getScanInformation()
        routes.newRoute("/scan/" + url)
            .requirePermission(PermissionType.READ)
            .method(HttpMethod.GET)
            .type("application/json")
            .handler((req, res) -> getScanInformation(manager.get()))
            .renderer(gson::toJson)
            .openApi(api -> api
                    .summary(docNoun + " Scan Status")
                    .tag("config-management")
                    .description("Returns the status of the %s filesystem scan.".formatted(docNoun.toLowerCase()))
                    .response(HttpServletResponse.SC_OK, "Success", "application/json",
                            SchemaUtil.fromType(ScanInformation.class))
            )
            .mount();

        //  ScanInformation requestScan()
        routes.newRoute("/scan/" + url)
            .requirePermission(PermissionType.WRITE)
            .method(HttpMethod.POST)
            .concurrency(1, ROUTE_CONCURRENCY_TIMEOUT)
            .type("application/json")
            .handler((req, res) -> requestScan(req, manager.get(), lockAttributeKey))
            .renderer(gson::toJson)
            .openApi(api -> api
                    .summary("Request %s Scan".formatted(docNoun))
                    .tag("config-management")
                    .description("""
                        Prompts the system to scan the filesystem for %s changes. Will also release the scan lock, if
                        currently being held.""".formatted(docNoun.toLowerCase()))
                    .response(HttpServletResponse.SC_OK, "Success", "application/json",
                            SchemaUtil.fromType(ScanInformation.class))
            )
            .mount();

        // ScanLockInfo scanLockInfo()
        routes.newRoute("/scan-lock/" + url)
            .requirePermission(PermissionType.READ)
            .method(HttpMethod.GET)
            .type("application/json")
            .handler((req, res) -> scanLockInfo(req, res, lockAttributeKey))
            .renderer(gson::toJson)
            .openApi(api -> api
                    .summary("%s Scan Lock Info".formatted(docNoun))
                    .tag("config-management")
                    .description("Returns information about the currently held scan-lock, if any.")
                    .response(HttpServletResponse.SC_OK, "Information about the scan lock currently held",
                            "application/json",
                                SchemaUtil.builder()
                                        .type(JsonType.OBJECT)
                                        .property("timestamp", JsonType.INTEGER,
                                                "Time the lock was acquired")
                                        .property("remaining", JsonType.INTEGER,
                                                "Remaining seconds before lock expires")
                                        .property("actor", JsonType.STRING,
                                                "The user who acquired the lock")
                                        .build()
                    )
                    .response(HttpServletResponse.SC_NO_CONTENT, "If no lock is currently held")
            )
            .mount();

        // ScanLockInfo scanLock()
        routes.newRoute("/scan-lock/" + url)
            .requirePermission(PermissionType.WRITE)
            .method(HttpMethod.POST)
            .concurrency(1, ROUTE_CONCURRENCY_TIMEOUT)
            .type("application/json")
            .handler((req, res) -> scanLock(req, res, lockAttributeKey, manager.get()))
            .renderer(gson::toJson)
            .openApi(api -> api
                    .summary("Acquire %s Scan Lock".formatted(docNoun))
                    .tag("config-management")
                    .requestBody("Contains lock options, such as the time to hold lock before timing out.", true,
                            "application/json", SchemaUtil.fromType(LockOptions.class),
                            gson.toJsonTree(new LockOptions(10, 60)).getAsJsonObject())
                    .description("""
                            Prevents changes from being applied to the %s system for a limited time. Time may be specified
                            in the request body. While this lock is held, any other changes will be queued (block) until the
                            lock is released. While locked, it is safe to make external changes to the filesystem.
                            The next call to `POST /data/api/v1/scan/%s` will release the lock.""".formatted(docNoun.toLowerCase(), url))
                    .response(HttpServletResponse.SC_OK, "Success - lock acquired", "application/json",
                            SchemaUtil.builder()
                                    .type(JsonType.OBJECT)
                                    .property("timestamp", b -> b
                                            .type(JsonType.INTEGER)
                                            .description("Time the lock was acquired")
                                            .example(new JsonPrimitive(System.currentTimeMillis()))
                                    )
                                    .property("remaining", b -> b
                                            .type(JsonType.INTEGER)
                                            .description("Remaining seconds before lock expires")
                                            .example(new JsonPrimitive(60))
                                    )
                                    .property("actor", b -> b
                                            .type(JsonType.STRING)
                                            .description("The user who acquired the lock")
                                            .example(new JsonPrimitive("admin"))
                                    )
                                    .build()
                    )
                    .response(HttpServletResponse.SC_BAD_REQUEST, "Bad request body - unable to parse timeout option")
                    .response(HttpServletResponse.SC_CONFLICT, "Lock already held.")
                    .response(HttpServletResponse.SC_REQUEST_TIMEOUT, "Unable to acquire lock within timeout")
            )
            .mount();
    }

    /**
     * The manager is cast to the implementation class because scan information and scan control
     * are called on ResourceCollectionManagerImpl, not on the interface.
     */
    private ScanInformation getScanInformation(ResourceCollectionManager manager) {
        return ((ResourceCollectionManagerImpl) manager).getScanInformation();
    }

    /**
     * Chooses between two scan paths: if a lock is held, the waiting lock thread runs the scan
     * while still holding the lock; otherwise a plain scan request is made.
     */
    private ScanInformation requestScan(RequestContext request, ResourceCollectionManager manager, String attributeKey) {
        var managerImpl = (ResourceCollectionManagerImpl) manager;
        var servletContext = request.getRequest().getServletContext();
        var scanLockThreadControls = (ScanLockThreadControls) servletContext.getAttribute(attributeKey);
        // A present attribute means a lock thread has the lock and is blocked on nextStep, so a
        // plain requestScan here would have to wait behind that held lock.
        if (scanLockThreadControls != null) {
            log.debug("Scan lock thread '{}' is holding lock, beginning scan...", attributeKey);
            // Tell the scan lock thread to proceed with the scan, and wait until the scan has started
            scanLockThreadControls.proceedWithScan();
            // The scan lock thread will release the lock after the scan, remove the attribute
            servletContext.removeAttribute(attributeKey);
        } else {
            // Otherwise, just call requestScan regularly
            managerImpl.requestScan();
        }
        // When a lock was held, proceedWithScan has already waited for the scan to start, so the
        // returned information reflects the scan begun on behalf of this request.
        return managerImpl.getScanInformation();
    }

    /**
     * Reads the lock state only from the ServletContext attribute; no call is made to the manager.
     */
    private ScanLockInfo scanLockInfo(RequestContext request, HttpServletResponse response, String attributeKey) {
        var servletContext = request.getRequest().getServletContext();
        var scanLockThreadControls = (ScanLockThreadControls) servletContext.getAttribute(attributeKey);
        if (scanLockThreadControls != null) {
            return scanLockThreadControls.info;
        } else {
            // With no lock, the status becomes 204 and null is returned as the body value,
            // matching the documented no-content response.
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
            return null;
        }
    }

    /**
     * The request thread stays blocked in this method until the lock thread either gets the lock
     * or gives up after acquireTimeout seconds, then answers with lock info or an error status.
     */
    private ScanLockInfo scanLock(RequestContext request, HttpServletResponse response, String attributeKey, ResourceCollectionManager manager) {
        LockOptions lockOptions;
        try {
            // Fields missing from the body fall back to 10 and 60 via LockOptionParser, so
            // {"holdTimeout":120} becomes LockOptions(10, 120).
            lockOptions = gson.fromJson(request.readBody(), LockOptions.class);
            // A null result happens when the body holds no JSON value, such as an empty body, and
            // then both defaults are used.
            if (lockOptions == null) {
                lockOptions = new LockOptions(10, 60);
            }
        } catch (IOException ex) {
            log.warn("IO exception reading body of scan lock request", ex);
            return sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error reading request body");
        } catch (JsonParseException ex) {
            log.debug("Error parsing body of scan lock request", ex);
            return sendError(response, HttpServletResponse.SC_BAD_REQUEST, "Unable to parse request body");
        }

        // Zero or negative values are rejected before any thread starts; for example
        // {"acquireTimeout":0} yields a 400.
        if (lockOptions.acquireTimeout() <= 0 || lockOptions.holdTimeout() <= 0) {
            return sendError(response, HttpServletResponse.SC_BAD_REQUEST, "Timeouts must be positive.");
        }

        var servletContext = request.getRequest().getServletContext();
        var scanLockThreadControls = (ScanLockThreadControls) servletContext.getAttribute(attributeKey);

        // Only the attribute is checked here, so a second lock request while one is held returns
        // 409 naming the holder, without touching the scan lock itself.
        if (scanLockThreadControls != null) {
            // If a scan lock thread is already established, abort this request with a 409.
            return sendError(response, HttpServletResponse.SC_CONFLICT,
                    "Lock already held by " + scanLockThreadControls.info.actor);
        }

        // If we are not currently waiting on a lock, we can start this process.
        // Create info obj and a ScanLockThread instance, start dedicated lock thread.
        var info = new ScanLockInfo(attributeKey, System.nanoTime(), lockOptions.holdTimeout(), request.getActor());
        // The acquire time uses System.nanoTime, which getRemainingSeconds later compares against
        // to count down the hold time.
        var scanLockThread = new ScanLockThread((ResourceCollectionManagerImpl) manager, lockOptions, info);
        log.debug("Starting scan-lock thread '{}'", attributeKey);
        // The thread takes the attribute key as its name, e.g. "projects-scan-lock", which ties
        // thread dumps and logs to the collection.
        var thread = new Thread(scanLockThread, attributeKey);
        // The thread tries to acquire the lock within the acquire timeout.
        thread.start();

        try {
            // Blocks until run() completes the future. A normal completion means the lock is held;
            // an exceptional completion surfaces below as ExecutionException.
            scanLockThread.controls.lockAcquired.get();
            // After this point, the scan-lock thread holds the lock until either a scan is requested
            //  (by POSTing to the scan route) or the "holdTimeout" seconds have elapsed, whichever is first.
            log.debug("Scan-lock thread '{}' acquired lock", attributeKey);
            // 1. Store the scan info in a ServletContext attribute.
            servletContext.setAttribute(attributeKey, scanLockThread.controls);
            // 2. Schedule a timeout task. If it expires, we remove the attribute.
            context.getScheduledExecutorService().schedule(() -> {
                // timeout() returns true only if it was the one to choose the next step. If a scan
                // already took over, it returns false and the attribute, already removed by
                // requestScan, is left alone.
                boolean unlock = scanLockThread.controls.timeout();
                if (unlock) {
                    servletContext.removeAttribute(attributeKey);
                }
            }, lockOptions.holdTimeout(), TimeUnit.SECONDS);
            // 3. Send success response.
            return info;
        } catch (InterruptedException e) {
            log.warn("Scan lock thread interrupted", e);
            // Restores the interrupt flag on the request thread after catching the exception, so
            // code further up can still see it.
            Thread.currentThread().interrupt();
            return sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Interrupted while acquiring lock");
        } catch (ExecutionException e) {
            // A TimeoutException cause comes from run() failing tryLock within acquireTimeout and
            // maps to 408. An InterruptedException set by the lock thread has a different cause
            // and falls through to 500.
            if (e.getCause() instanceof TimeoutException) {
                log.debug("Scan lock request timed out");
                return sendError(response, HttpServletResponse.SC_REQUEST_TIMEOUT,
                        "Unable to acquire lock within timeout");
            }
            log.warn("Scan lock thread completed exceptionally", e);
            return sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error acquiring lock");
        }
    }

    /**
     * The type parameter lets one helper stand in for any handler return type, for example
     * ScanLockInfo, while it writes the error status and message.
     */
    private <T> T sendError(HttpServletResponse response, int code, String message) {
        try {
            // An exception while sending the error response is only logged, so we can error out safely.
            response.sendError(code, message);
        } catch (IOException ex) {
            log.trace("Error sending error response", ex);
        }
        return null;  // Returns null so callers can return the result of this call directly
    }

    /**
     * Both fields count seconds: acquireTimeout bounds the tryLock wait and holdTimeout sets both
     * the scheduled release delay and the remaining countdown.
     */
    record LockOptions(
            @Description("Time (in seconds) to wait before successfully acquiring the lock. Default: 10")
            long acquireTimeout,
            @Description("Time (in seconds) to hold the lock before timing out. Default: 60")
            long holdTimeout
    ) {}

    /**
     * Immutable snapshot of one lock grant, shared between the request thread, the lock thread and
     * later lock-info reads.
     */
    private record ScanLockInfo(
            String key,
            long acquiredTimestamp,
            long timeoutSeconds,
            String actor
    ) {
        /**
         * Counts down from the hold deadline in whole seconds. Acquired with timeoutSeconds 60,
         * after 15.4 s the difference is 44.6e9 ns, which truncates to 44.
         */
        long getRemainingSeconds() {
            long timeoutTimestamp = acquiredTimestamp + TimeUnit.SECONDS.toNanos(timeoutSeconds);
            // After the deadline the difference is negative, for example -10 s at 70 s elapsed,
            // and Math.max clamps it to 0.
            return Math.max(0, TimeUnit.SECONDS.convert(timeoutTimestamp - System.nanoTime(), TimeUnit.NANOSECONDS));
        }
    }

    /**
     * The handshake between request threads and the lock thread, built from three one-shot futures
     * and the info snapshot. Each future is completed at most once per lock grant.
     */
    private record ScanLockThreadControls(
            // Completes normally when lock is acquired. Completes EEX('TimeoutException') if the lock acquisition times out.
            // If the scan-lock thread gets interrupted, it completes EEX(InterruptedException).
            CompletableFuture<Void> lockAcquired,
            // Gets told whether to proceed with the scan or to time out.
            // It will complete with either PROCEED_WITH_SCAN or TIMEOUT.
            CompletableFuture<ScanLockThreadNextStep> nextStep,
            // Completed once the scan has started with scanSynchronous
            CompletableFuture<Void> scanStarted,
            ScanLockInfo info
    ) {
        /**
         * Each lock grant gets fresh, uncompleted futures, so state from an earlier lock never
         * leaks into a new one.
         */
        ScanLockThreadControls(ScanLockInfo info) {
            this(new CompletableFuture<>(), new CompletableFuture<>(), new CompletableFuture<>(), info);
        }

        /**
         * Both this method and proceedWithScan check nextStep.isDone() and complete it under the
         * same monitor, so the check and the completion cannot interleave between the timeout task
         * and a scan request.
         */
        synchronized boolean timeout() {
            if (!nextStep.isDone()) {
                // Only timeout if we haven't already proceeded with the scan
                nextStep.complete(ScanLockThreadNextStep.TIMEOUT);
                return true;
            }
            return false;
        }

        /**
         * Runs on a scan request thread and blocks it until scanStarted completes. If the timeout
         * already won, it returns at once and no scan is started here.
         */
        synchronized void proceedWithScan() {
            if (!nextStep.isDone()) {
                // Synchronized with timeout() so that only one of the two next steps is ever chosen.
                nextStep.complete(ScanLockThreadNextStep.PROCEED_WITH_SCAN);
                try {
                    // Only complete when the scan gets started. This allows us to return the originating request to
                    //  the caller after scanSynchronous is started.
                    scanStarted.get();
                } catch (InterruptedException e) {
                    log.warn("Scan lock thread interrupted", e);
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    // Should never happen...
                    log.warn("Scan lock thread scan request completed exceptionally", e);
                }
            }
        }
    }

    /**
     * The two outcomes a lock thread can receive through nextStep once it holds the lock.
     */
    private enum ScanLockThreadNextStep {
        TIMEOUT, PROCEED_WITH_SCAN
    }

    /**
     * Holds the scan lock on its own thread: the lock is taken and unlocked on this one thread,
     * which keeps holding it after the HTTP request that started it has returned.
     */
    private static class ScanLockThread implements Runnable {
        final ResourceCollectionManagerImpl manager;
        final LockOptions options;
        final ScanLockThreadControls controls;

        ScanLockThread(ResourceCollectionManagerImpl manager, LockOptions options, ScanLockInfo info) {
            this.manager = manager;
            this.options = options;
            this.controls = new ScanLockThreadControls(info);
        }

        @Override
        public void run() {
            try {
                log.debug("Attempting to acquire scan lock '{}'. Must acquire within {} sec",
                        controls.info.key, options.acquireTimeout());
                // The lock must be acquired within the acquire timeout given in the request.
                boolean acquired = manager.getScanLock().tryLock(options.acquireTimeout(), TimeUnit.SECONDS);
                // A false result means acquireTimeout seconds passed without getting the lock; the
                // exception is passed only through the future and nothing is unlocked, because
                // nothing was acquired.
                if (!acquired) {
                    log.debug("Unable to acquire scan lock '{}' within timeout period", controls.info.key);
                    controls.lockAcquired.completeExceptionally(new TimeoutException());
                    // The request thread gets the exception from the future and sends the error response
                    return;
                }
                log.info("Scan lock '{}' acquired by {}. Holding for {} sec",
                        controls.info.key, controls.info.actor, options.holdTimeout());
                // Completing this releases the request thread waiting in scanLock so that it can
                // publish the attribute and schedule the timeout.
                controls.lockAcquired.complete(null);
            } catch (InterruptedException e) {
                log.debug("Interrupted while trying to acquire scan lock '{}'", controls.info.key, e);
                controls.lockAcquired.completeExceptionally(e);
                // The exception is passed to the request thread through the future; this thread stays interrupted.
                Thread.currentThread().interrupt();
                return;
            }
            // From this point forward, we acquired the lock. Go wait until we get notified from nextStep
            try {
                // Parks the thread while the lock is held, until proceedWithScan or timeout()
                // completes the future.
                var next = controls.nextStep.get();
                if (next == ScanLockThreadNextStep.TIMEOUT) {
                    log.info("Scan lock '{}' timed out", controls.info.key);
                } else if (next == ScanLockThreadNextStep.PROCEED_WITH_SCAN) {
                    log.debug("Scan lock '{}' proceeding with scan", controls.info.key);
                    // The callback completes scanStarted once the scan has started, which unblocks
                    // proceedWithScan and lets the scan request return while this thread still
                    // holds the lock.
                    manager.scanSynchronous(() -> {
                        controls.scanStarted.complete(null);
                    });
                }
            } catch (InterruptedException e) {
                log.warn("Scan lock thread interrupted", e);
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                // Should never happen
                log.warn("Scan lock next step completed exceptionally", e);
            } finally {
                // Reached on every path after the lock was acquired, including timeout, finished
                // scan, interruption or a failed future, so the scan lock is always released once
                // it was taken here.
                manager.getScanLock().unlock();
                log.info("Scan lock '{}' released", controls.info.key);
            }
        }
    }

    /**
     * Writes the three properties named in the OpenAPI lock schema; the key and timeout fields are
     * not written.
     */
    private static class ScanLockInfoSerializer implements JsonSerializer<ScanLockInfo> {

        @Override
        public JsonElement serialize(ScanLockInfo src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject obj = new JsonObject();
            // acquiredTimestamp came from System.nanoTime, and this converts it to milliseconds,
            // e.g. 5,000,000,000 ns becomes 5000.
            obj.addProperty("timestamp", TimeUnit.NANOSECONDS.toMillis(src.acquiredTimestamp));
            // Computed at serialization time, so repeated GET requests show the value decreasing
            // toward 0.
            obj.addProperty("remaining", src.getRemainingSeconds());
            obj.addProperty("actor", src.actor);
            return obj;
        }
    }

    /**
     * Reads each timeout with its own default, so a body that sets only one field keeps the
     * default for the other.
     */
    private static class LockOptionParser implements JsonDeserializer<LockOptions> {
        /**
         * {@inheritDoc}
         *
         * @throws JsonParseException if json is not in the expected format of {@code T}
         */
        @Override
        public LockOptions deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            // Defaults 10 and 60 match those used in scanLock when the body is empty and the
            // example shown in the OpenAPI request body.
            return new LockOptions(
                    JsonUtilities.readInteger(json, "acquireTimeout", 10),
                    JsonUtilities.readInteger(json, "holdTimeout", 60)
            );
        }
    }
}
