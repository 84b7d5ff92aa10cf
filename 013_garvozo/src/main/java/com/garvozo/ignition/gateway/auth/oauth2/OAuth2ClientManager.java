/*
 * Keeps one wrapper per OAuth2 client configuration resource, in a map keyed by resource name
 * without regard to case. The configuration system keeps the map in step through the inner
 * handler's initial, add, update and remove callbacks. Each resource becomes a disabled, faulted
 * or running wrapper, and building a running one creates an HttpClient that runs on the shared
 * thread pool. The lifecycle goes from NEW through RUNNING to STOPPED: setup registers the
 * resource type, startup moves to RUNNING, and shutdown moves to STOPPED. A read-write lock guards
 * the map and the state, and every map access first requires RUNNING.
 */
package com.garvozo.ignition.gateway.auth.oauth2;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ModifiedResource;
import com.garvozo.ignition.gateway.config.NamedResourceHandler;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.secrets.SecretConfig;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.MDC;

/**
 * Manages the setup, startup, and shutdown of the OAuth2Client system.
 */
public class OAuth2ClientManager {

    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.OAuth2ClientManager");

    /**
     * Shared by every HttpClient built here: the cached pool creates threads on demand and reuses
     * idle ones, and it is shut down only at the end of shutdown.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool(
        TPC.newThreadFactory("shared-worker", "managed-oauth2-client")
    );
    /**
     * Writers are the lifecycle methods and the handler callbacks; getClients and getClient take
     * only the read lock, so lookups can run concurrently.
     */
    private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();

    /**
     * CASE_INSENSITIVE_ORDER makes "Google" and "google" the same key, which matches the handler's
     * isCaseSensitive returning false; adding "Google" while "google" exists replaces that entry.
     */
    private final Map<String, ManagedOAuth2Client> clients = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final GatewayContext gatewayContext;
    private final OAuth2ClientHandler handler;
    /**
     * Read and written only while the lock is held; setup neither checks nor changes it.
     */
    private State state = State.NEW;

    public OAuth2ClientManager(GatewayContext gatewayContext) {
        this.gatewayContext = Objects.requireNonNull(gatewayContext, "gatewayContext cannot be null");

        // The handler is only built here; it is started in startup and stopped in shutdown.
        this.handler = new OAuth2ClientHandler(gatewayContext, OAuth2ClientSettings.RESOURCE_TYPE_META);
    }

    /**
     * Only registers the resource type with the configuration registry; it takes no lock and does
     * not check or change state.
     */
    public void setup() {
        LOG.debug("Setting up...");
        long start = System.nanoTime();

        gatewayContext.getConfigurationManager().getResourceTypeMetaRegistry()
            .register(OAuth2ClientSettings.RESOURCE_TYPE_META);

        LOG.infof("Setup complete in %s", FormatUtil.formatDurationSinceNano(start));
    }

    /**
     * Sealed to exactly three variants, so callers can switch on the type; getClient either
     * returns a usable client or throws UnsupportedOperationException.
     */
    public abstract static sealed class ManagedOAuth2Client
        permits DisabledOAuth2Client, FaultedOAuth2Client, RunningOAuth2Client {

        private final DecodedResource<OAuth2ClientSettings> decodedResource;

        private ManagedOAuth2Client(DecodedResource<OAuth2ClientSettings> decodedResource) {
            this.decodedResource = Objects.requireNonNull(decodedResource, "decodedResource cannot be null");
        }

        public DecodedResource<OAuth2ClientSettings> getDecodedResource() {
            return decodedResource;
        }

        public abstract OAuth2Client getClient();
    }

    public static final class DisabledOAuth2Client extends ManagedOAuth2Client {

        private DisabledOAuth2Client(DecodedResource<OAuth2ClientSettings> decodedResource) {
            super(decodedResource);
        }

        /**
         * Always throws, so callers should check the variant before asking for a client.
         */
        @Override
        public OAuth2Client getClient() {
            String name = getDecodedResource().name();
            throw new UnsupportedOperationException("OAuth2Client %s is disabled".formatted(name));
        }
    }

    public static final class FaultedOAuth2Client extends ManagedOAuth2Client {

        /**
         * Kept so that the exception thrown by getClient carries the original build failure as its
         * cause.
         */
        private final Exception fault;

        private FaultedOAuth2Client(DecodedResource<OAuth2ClientSettings> decodedResource, Exception fault) {
            super(decodedResource);
            this.fault = Objects.requireNonNull(fault, "fault cannot be null");
        }

        @Override
        public OAuth2Client getClient() {
            String name = getDecodedResource().name();
            throw new UnsupportedOperationException("OAuth2Client %s is faulted".formatted(name), fault);
        }
    }

    public static final class RunningOAuth2Client extends ManagedOAuth2Client {

        private final OAuth2Client client;

        private RunningOAuth2Client(DecodedResource<OAuth2ClientSettings> decodedResource, OAuth2Client client) {
            super(decodedResource);
            this.client = Objects.requireNonNull(client, "client cannot be null");
        }

        @Override
        public OAuth2Client getClient() {
            return client;
        }
    }

    /**
     * A non-static inner class, so its callbacks use the manager's lock, map, executor and gateway
     * context directly.
     */
    private class OAuth2ClientHandler extends NamedResourceHandler<OAuth2ClientSettings> {

        private OAuth2ClientHandler(
            GatewayContext context,
            ResourceTypeMeta<OAuth2ClientSettings> meta
        ) {
            super(context, meta);
        }

        @Override
        protected boolean isCaseSensitive() {
            return false;
        }

        /**
         * Accepts every resource, including disabled ones, so those still appear in the map as
         * DisabledOAuth2Client.
         */
        @Override
        protected boolean filter(DecodedResource<OAuth2ClientSettings> resource) {
            return true;
        }

        /**
         * Never lets a build failure escape: any Exception becomes a FaultedOAuth2Client, so one
         * bad resource does not stop the rest of onInitialResources. The MDC key tags log lines
         * written during the build with the client name. The finally removes it even on the early
         * return for a disabled resource.
         */
        private ManagedOAuth2Client createManagedClient(DecodedResource<OAuth2ClientSettings> decodedResource) {
            String name = decodedResource.name();

            MDC.put("oauth2-client-name", name);

            try {
                if (!decodedResource.enabled()) {
                    LOG.info("OAuth2Client is disabled");
                    return new DisabledOAuth2Client(decodedResource);
                }

                // MUST be in a try/finally that removes 'oauth2-client-name' from MDC.
                OAuth2ClientSettings settings = decodedResource.config();
                String clientId = settings.getClientId();
                SecretConfig clientSecret = settings.getClientSecret();
                URI tokenUri = settings.getTokenUrl();
                HttpVersion httpVersion = settings.getHttpVersion();
                long httpConnectTimeoutMillis = settings.getHttpConnectTimeout();
                long httpRequestTimeoutMillis = settings.getHttpRequestTimeout();

                // The connect timeout is not part of this config; it is applied to the HttpClient
                // below.
                OAuth2ClientConfig config = OAuth2ClientConfig.builder()
                    .setClientId(clientId)
                    .setClientSecret(clientSecret)
                    .setTokenUri(tokenUri)
                    .setRequestTimeoutMillis(httpRequestTimeoutMillis)
                    .build();
                // NORMAL follows redirects except from HTTPS to HTTP, and each client gets its own
                // CookieManager, so cookies are not shared between clients.
                HttpClient.Builder httpClientBuilder = HttpClient.newBuilder()
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .cookieHandler(new CookieManager())
                    .executor(OAuth2ClientManager.this.executorService);
                // Any other value, including null, leaves the version unset, so the HttpClient
                // builder's default applies.
                if (HttpVersion.HTTP_2.equals(httpVersion)) {
                    httpClientBuilder.version(HttpClient.Version.HTTP_2);
                } else if (HttpVersion.HTTP_1_1.equals(httpVersion)) {
                    httpClientBuilder.version(HttpClient.Version.HTTP_1_1);
                }
                // Zero or a negative value sets no connect timeout. For example, 0 leaves it
                // unset, while 5000 becomes a 5-second timeout.
                if (httpConnectTimeoutMillis > 0L) {
                    httpClientBuilder.connectTimeout(Duration.ofMillis(httpConnectTimeoutMillis));
                }
                HttpClient httpClient = httpClientBuilder.build();
                // A per-client logger whose MDC context carries the name, so messages logged by
                // the client identify it.
                LoggerEx log = LoggerEx.newBuilder()
                    .mdcContext("name", name)
                    .build("gateway.ManagedOAuth2Client");
                OAuth2Client client = OAuth2Client.builder()
                    .setGatewayContext(OAuth2ClientManager.this.gatewayContext)
                    .setConfig(config)
                    .setHttpClient(httpClient)
                    .setLog(log)
                    .build();

                return new RunningOAuth2Client(decodedResource, client);
            } catch (Exception e) {
                LOG.warn("OAuth2Client is faulted", e);
                return new FaultedOAuth2Client(decodedResource, e);
            } finally {
                MDC.remove("oauth2-client-name");
            }
        }

        @Override
        protected void onInitialResources(List<DecodedResource<OAuth2ClientSettings>> decodedResources) {
            // If handler.startup delivers these on the same thread, the reentrant write lock lets
            // this proceed, and checkRunning passes because startup sets RUNNING before starting
            // the handler.
            readWriteLock.writeLock().lock();
            try {
                OAuth2ClientManager.this.checkRunning();

                for (var decodedResource : decodedResources) {
                    ManagedOAuth2Client client = createManagedClient(decodedResource);
                    // A later resource whose name differs only by case replaces the earlier entry
                    // without a warning here.
                    clients.put(decodedResource.name(), client);
                }
            } finally {
                readWriteLock.writeLock().unlock();
            }
        }

        @Override
        protected void onResourceAdded(DecodedResource<OAuth2ClientSettings> newResource) {
            readWriteLock.writeLock().lock();
            try {
                OAuth2ClientManager.this.checkRunning();

                String name = newResource.name();
                ManagedOAuth2Client newClient = createManagedClient(newResource);
                // put returns the displaced wrapper, which is only logged and then dropped from
                // the map.
                ManagedOAuth2Client oldClient = clients.put(name, newClient);
                // Even if the ManagedOAuth2Client is faulted, it should *not* collide with an existing client.
                if (oldClient != null) {
                    LOG.warnf("Added client '%s' collides with existing client", name);
                }
            } finally {
                readWriteLock.writeLock().unlock();
            }
        }

        @Override
        protected void onResourceUpdated(ModifiedResource<OAuth2ClientSettings> modifiedResource) {
            readWriteLock.writeLock().lock();
            try {
                OAuth2ClientManager.this.checkRunning();

                String name = modifiedResource.name();
                // The new wrapper is built from the updated resource. If no entry existed under
                // this name, one is still inserted after the warning.
                ManagedOAuth2Client newClient = createManagedClient(modifiedResource.newResource());
                ManagedOAuth2Client oldClient = clients.put(name, newClient);
                if (oldClient == null) {
                    LOG.warnf("Updating missing client '%s'", name);
                }
            } finally {
                readWriteLock.writeLock().unlock();
            }
        }

        @Override
        protected void onResourceRemoved(DecodedResource<OAuth2ClientSettings> removedResource) {
            readWriteLock.writeLock().lock();
            try {
                OAuth2ClientManager.this.checkRunning();

                String name = removedResource.name();
                // Removing an absent name changes nothing except the warning.
                ManagedOAuth2Client client = clients.remove(name);
                if (client == null) {
                    LOG.warnf("Removing missing client '%s'", name);
                }
            } finally {
                readWriteLock.writeLock().unlock();
            }
        }
    }

    private enum State {
        NEW,
        RUNNING,
        STOPPED
    }

    /**
     * Throws IllegalStateException naming both states, for example "expected state 'RUNNING' but
     * got 'STOPPED'".
     */
    private void checkState(State expected) {
        if (state != expected) {
            throw new IllegalStateException("expected state '%s' but got '%s'".formatted(expected, state));
        }
    }

    private void checkRunning() {
        checkState(State.RUNNING);
    }

    /**
     * Allowed only from NEW, so a second call throws. State becomes RUNNING before handler.startup
     * so that callbacks pass checkRunning. If handler.startup throws, the state stays RUNNING and
     * the finally still releases the lock.
     */
    public void startup() {
        LOG.debug("Starting up...");
        long start = System.nanoTime();

        readWriteLock.writeLock().lock();
        try {
            checkState(State.NEW);

            state = State.RUNNING;

            handler.startup();
        } finally {
            readWriteLock.writeLock().unlock();
        }

        LOG.infof("Startup complete in %s", FormatUtil.formatDurationSinceNano(start));
    }

    /**
     * Allowed only from RUNNING. STOPPED is set before handler.shutdown, so any callback that
     * arrives afterwards fails checkRunning instead of repopulating the map.
     */
    public void shutdown() {
        LOG.debug("Shutting down...");
        long start = System.nanoTime();

        readWriteLock.writeLock().lock();
        try {
            checkRunning();

            state = State.STOPPED;

            handler.shutdown();

            // Clear the references, even though we'll be going away soon.
            clients.clear();
        } finally {
            readWriteLock.writeLock().unlock();
        }

        // Done after the lock is released; shutdown lets tasks already submitted finish but
        // rejects new ones.
        executorService.shutdown();

        LOG.infof("Shutdown complete in %s", FormatUtil.formatDurationSinceNano(start));
    }

    /**
     * Returns an unmodifiable copy in case-insensitive name order, so later map changes do not
     * affect it. The copy accepts every value because createManagedClient never returns null.
     */
    public Collection<ManagedOAuth2Client> getClients() {
        readWriteLock.readLock().lock();
        try {
            checkRunning();

            return List.copyOf(clients.values());
        } finally {
            readWriteLock.readLock().unlock();
        }
    }

    /**
     * The lookup ignores case, and a null name throws NullPointerException from the comparator.
     * The result may be a disabled or faulted wrapper whose getClient throws, and an empty
     * Optional means no resource has that name.
     */
    public Optional<ManagedOAuth2Client> getClient(String name) {
        ManagedOAuth2Client client;

        readWriteLock.readLock().lock();
        try {
            checkRunning();

            client = clients.get(name);
        } finally {
            readWriteLock.readLock().unlock();
        }

        return Optional.ofNullable(client);
    }
}
