/*
 * Keeps a sink's accepting state tied to a remote gateway service reached through the gateway
 * network. onStartup looks up the server and service and registers three listeners: a service
 * state listener that initializes on Available, fails on NotDefined while the server is connected,
 * and uninitializes otherwise; a license listener; and a broadcast listener for service security
 * events. onShutdown removes those listeners, and onUninitialize clears the cached remote version
 * so it is read again from server metadata. getService, isAccepting and getInfo expose the service
 * only when the remote version meets the compatible version, and ensureRemoteServiceCompliance
 * throws on version, storage permission or Edge licensing problems.
 */
package com.garvozo.ignition.gateway.storeforward.sinks;

import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.gateway.licensing.EdgePlugin;
import com.garvozo.ignition.gateway.licensing.LicenseManager;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.ignition.gateway.storeforward.data.PersistentData;
import com.garvozo.ignition.gateway.storeforward.exceptions.DataStorageException;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;
import com.garvozo.ignition.gateway.storeforward.sinks.info.DefaultDataSinkInfo;
import com.garvozo.ignition.gateway.storeforward.sinks.info.SinkStatus;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.services.Service;
import com.garvozo.metro.api.services.ServiceState;
import com.garvozo.metro.api.services.ServiceStateListener;
import com.garvozo.metro.impl.Server;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.jspecify.annotations.Nullable;

/**
 * Abstract DataSink implementation that takes care of watching a remote service for changes,
 * and responding to that service state changing.
 */
public abstract class AbstractRemoteSink<T extends PersistentData, S> extends AbstractSink<T> {

    private static final String NO_EDGE_PLUGIN =
        "Neither the Enterprise plugin nor the Sync plugin is available on this Edge gateway. " +
        "Data cannot be synced to a remote gateway.\n";

    private static final String NO_SERVICE_FOUND =
        "Remote gateway does not have correct module or is not a compatible version for this service. " +
        "Data cannot be synced to this remote gateway.\n";

    /**
     * Remote platform version, read lazily from server metadata; null means it is not yet known,
     * and onUninitialize resets it so it is looked up again after the next connection.
     */
    private final AtomicReference<Version> remoteVersion;
    /**
     * Cached result of isEdgeAndUnlicensed(), refreshed at startup and on every platform license
     * update, so ensureRemoteServiceCompliance reads a flag instead of checking plugins on each
     * call.
     */
    private final AtomicBoolean isEdgeAndUnlicensed = new AtomicBoolean(false);
    private final LicenseStateUpdateListener licenseStateUpdateListener =
        lic -> isEdgeAndUnlicensed.set(isEdgeAndUnlicensed());

    private final String broadcastListenerId;
    /**
     * Minimum remote version required; when null, isVersionCompatible skips the check and always
     * returns true.
     */
    private final @Nullable Version compatibleVersion;

    private Server server;
    private ServiceStateListener stateListener;
    private Service<S> service;

    protected final ServerId serverId;
    protected final String remoteProfile;

    protected AbstractRemoteSink(GatewayContext context, StorageKey storageKey, ServerId serverId,
                                 PersistentFlavor<T> flavor, String remoteProfile, int batchSize,
                                 @Nullable Version compatibleVersion) {
        super(context, storageKey, flavor, batchSize);

        this.remoteVersion = new AtomicReference<>();

        this.serverId = Objects.requireNonNull(serverId, "serverId cannot be null");
        this.remoteProfile = Objects.requireNonNull(remoteProfile, "remoteProfile cannot be null");
        this.compatibleVersion = compatibleVersion;

        // Registration key for the broadcast listener, reused in onShutdown to unregister it;
        // combining server, sink id and flavor signature keeps listeners of different sinks on the
        // same topic apart.
        this.broadcastListenerId = serverId.toEncodedString() + ":" + id + ":" + flavor.signature();
    }


    protected synchronized void onStartup() {
        isEdgeAndUnlicensed.set(isEdgeAndUnlicensed());
        server = (Server) getContext().getGatewayNetworkManager().getServer(serverId);
        service = getContext().getGatewayNetworkManager()
                              .getServiceManager().getService(serverId, getServiceClass());
        getLogger().debugf("Remote sink service '%s' state is '%s'", service, service.getState());

        // NotDefined on a connected server means the remote gateway is reachable but does not
        // offer the service, so the sink is failed rather than only uninitialized; NotDefined
        // while disconnected, like any other non-Available state, just uninitializes.
        stateListener = state -> {
            getLogger().infof("Remote sink service state changed to '%s'", state);
            if (state == ServiceState.Available) {
                initialize();
            } else {
                if (state == ServiceState.NotDefined && server.getState().connected()) {
                    onFailure(new DataStorageException(NO_SERVICE_FOUND));
                } else {
                    uninitialize();
                }
            }
        };
        service.addStateChangeListener(stateListener);

        // Each license change recomputes the Edge flag used by ensureRemoteServiceCompliance.
        getContext().getLicenseManager().addPlatformLicenseStateUpdateListener(licenseStateUpdateListener);

        getContext().getGatewayNetworkManager().getBroadcastEventDispatcher().registerBroadcastEventListener(
            "gateway.ServiceSecurity", broadcastListenerId,
            (sourceServer, event) -> {
                getLogger().debugf("Broadcast event: %s modified", event.topic());
                // Events from servers not compatible for this sink's target server are ignored.
                if (!sourceServer.isCompatibleForTarget(serverId)) {
                    return;
                }

                // Re-initializes first and then checks compliance; any exception, not only
                // DataStorageException, is routed to onFailure.
                try {
                    initialize();
                    ensureRemoteServiceCompliance();

                } catch (Exception e) { // catch anything thrown by ensure, so that the failure handling is received
                    onFailure(e);
                }
            });
    }

    protected synchronized void onUninitialize() {
        // Clearing the cache makes getOrDetectRemoteVersion read the version again, so a different
        // version after reconnecting is picked up.
        remoteVersion.set(null);
    }

    @Override
    protected synchronized void onShutdown() {
        // The base shutdown runs before the listeners are removed; the null checks cover fields
        // left unset when onStartup failed partway.
        super.onShutdown();
        // Any of these could be null if an exception occurred early in onStartup()
        if (service != null) {
            service.removeStateChangeListener(stateListener);
        }
        LicenseManager licenseManager = getContext().getLicenseManager();
        if (licenseManager != null) {
            licenseManager.removePlatformLicenseStateUpdateListener(licenseStateUpdateListener);
        }

        // Uses the same topic and broadcastListenerId that onStartup registered with.
        getContext().getGatewayNetworkManager().getBroadcastEventDispatcher()
            .unregisterBroadcastEventListener("gateway.ServiceSecurity", broadcastListenerId);
    }

    /**
     * Returns empty when the version is incompatible even if the service itself is Available; the
     * check may trigger remote version detection.
     */
    protected Optional<Service<S>> getService() {
        // If the version is incompatible, never return the service
        return isVersionCompatible() ? Optional.of(service) : Optional.empty();
    }

    protected Server getServer() {
        return server;
    }

    protected boolean isEdgeAndUnlicensed() {
        return PlatformEdition.isEdge() &&
               !EdgePlugin.ENTERPRISE.isAvailable(getContext()) &&
               !EdgePlugin.SYNC.isAvailable(getContext());
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Private methods

    private boolean isVersionCompatible() {
        if (compatibleVersion == null) {
            return true;
        }
        var version = getOrDetectRemoteVersion();
        // An unknown version counts as incompatible; a remote version equal to compatibleVersion
        // gives compareTo 0 and passes, a lower one gives a negative result and fails.
        return version != null && version.compareTo(compatibleVersion) >= 0;
    }

    private boolean isServiceAvailable() {
        Optional<Service<S>> service = getService();
        // True only when the version is compatible and the service state is Available.
        return service.filter(AbstractRemoteSink::isServiceAvailable).isPresent();
    }

    private static boolean isServiceAvailable(@Nullable Service<?> service) {
        return service != null && service.getState() == ServiceState.Available;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Protected methods

    protected void ensureRemoteServiceCompliance() throws DataStorageException {
        // Checks run in order (version, storage permission, Edge licensing) and the first failure
        // throws; the message uses the cached version, so an undetected one prints as unknown.
        if (!isVersionCompatible()) {
            Version version = remoteVersion.get();
            String message = """
                The remote service is not available on the remote server '%s' or the version is incompatible.
                This gateway requires version %s or later, but the remote server is running version %s.
                """.formatted(serverId.getServerName(),
                    compatibleVersion == null
                        ? "unknown"
                        : compatibleVersion.toParseableString(),
                    version == null
                        ? "unknown"
                        : version.toParseableString()
                );
            throw new DataStorageException(message);
        }
        if (!isRemoteStorageAllowed()) {
            String message = "The remote service has reported " +
                             "that it will not accept storage requests to '%s'".formatted(remoteProfile);
            throw new DataStorageException(message);
        }
        if (isEdgeAndUnlicensed.get()) {
            throw new DataStorageException(NO_EDGE_PLUGIN);
        }
    }

    /**
     * Service type looked up through the service manager in onStartup.
     */
    protected abstract Class<S> getServiceClass();

    /**
     * Consulted on every compliance check, so the remote answer can change between calls.
     */
    protected abstract boolean isRemoteStorageAllowed();

    private @Nullable Version getOrDetectRemoteVersion() {
        Version version = remoteVersion.get();
        // Metadata is read only when nothing is cached and the server is connected; when
        // disconnected, null is returned without caching, and a missing platformVersion property
        // also leaves the cache empty so detection is retried later.
        if (version == null && server.getState().connected()) {
            version = server.getServerMetaProp("platformVersion")
                    .map(Version::parse)
                    .orElse(null);

            getLogger().debugf("Remote server version detected as '%s'", version);
            remoteVersion.set(version);
        }

        return version;
    }

    @Override
    public synchronized boolean isAccepting() {
        // Requires both the base sink's acceptance and an Available service with a compatible
        // version.
        return super.isAccepting() && isServiceAvailable();
    }

    @Override
    public DefaultDataSinkInfo getInfo() {
        var builder = DefaultDataSinkInfo.newBuilder(super.getInfo());

        ServiceState state = ServiceState.Unknown;
        // A stopped sink reports Unknown without touching the service; an incompatible version
        // also yields Unknown because getService is empty.
        if (status.get() != SinkStatus.STOPPED) {
            Optional<Service<S>> service = getService();
            if (service.isPresent()) {
                state = service.get().getState();
            }
        }
        // Any state other than Available adds a localized message built from the server
        // description and the state.
        if (state != ServiceState.Available) {
            LocalizedString message = new LocalizedString(getLocalizedServiceUnavailableKey(),
                serverId.toDescriptiveString(), state);
            builder.message(message);
        }

        return builder.build();
    }

    /**
     * Message key for the unavailable message, formatted with the server's descriptive string and
     * the service state.
     */
    protected abstract String getLocalizedServiceUnavailableKey();
}
