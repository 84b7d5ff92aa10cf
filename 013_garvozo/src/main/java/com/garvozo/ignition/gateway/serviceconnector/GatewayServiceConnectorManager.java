/*
 * Keeps a map of resource name to Entry, fed by the config handler's add, update and remove
 * callbacks, which swap entries under one lock and then start or stop them outside it.
 * getConnectors both reads the map and starts entries still waiting for their extension point, so
 * a connector may first come up during a lookup. License changes reach the connectors of the
 * matching module, and start and stop events reach listeners registered for the connector's type.
 * setup must run before startup, since startup only starts the handler that setup built, and no
 * resources arrive without it.
 */
package com.garvozo.ignition.gateway.serviceconnector;

import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ExtensionPointCollection;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ModifiedResource;
import com.garvozo.ignition.gateway.config.NamedResourceHandler;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Runs one {@link ServiceConnector} for each enabled service connector resource
 * (ignition:service-connector). The connector is made by the extension point named by the
 * resource's type, which a module registers; a resource whose type is not (yet) registered waits
 * and is started the next time connectors of that type are asked for. Connectors follow their
 * resource: added, changed (restarted) and removed; they also hear of their module's license
 * state.
 */
public class GatewayServiceConnectorManager implements ServiceConnectorManager {

    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.ServiceConnectorManager");

    private final GatewayContext context;
    private final ExtensionPointCollection<ServiceConnectorExtensionPoint<?, ?>> extensionPoints;
    private final ResourceTypeMeta<ExtensionPointConfig<ServiceConnectorProfile, ?>> meta;
    /**
     * Guards entries and running only; each Entry's own state is guarded by that Entry's monitor.
     */
    private final Object lock = new Object();
    /**
     * Resource name to its entry, in the order the resources arrived.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    /**
     * Keyed by extension point id; copy-on-write lists let notifyListeners iterate while listeners
     * are added or removed concurrently.
     */
    private final Map<String, List<ServiceConnector.StateListener<ServiceConnector>>> listeners = new ConcurrentHashMap<>();
    /**
     * Held in a field so shutdown removes the same instance that startup added; a fresh method
     * reference would be a different object.
     */
    private final LicenseStateUpdateListener licenseListener = this::onLicenseStateChange;

    private @Nullable NamedResourceHandler<ExtensionPointConfig<ServiceConnectorProfile, ?>> handler;
    /**
     * While false, add drops incoming resources, so nothing starts before startup or after
     * shutdown.
     */
    private boolean running = false;

    private GatewayServiceConnectorManager(GatewayContext context) {
        this.context = Objects.requireNonNull(context, "context cannot be null");
        this.extensionPoints = new ModuleExtensionPoints();
        // The resource type resolves its types through ModuleExtensionPoints, so the config system
        // sees module-registered types as they are at each lookup.
        this.meta = ResourceTypeMeta.newExtensionPointBuilder(ServiceConnectorProfile.class)
            .extensionPointCollection(extensionPoints)
            .resourceType(ServiceConnectorExtensionPoint.RESOURCE_TYPE)
            .categoryNameKey("Resources.ServiceConnector")
            .build();
    }

    public static GatewayServiceConnectorManager create(GatewayContext context) {
        return new GatewayServiceConnectorManager(context);
    }

    /**
     * Registers the resource type and prepares the handler of its resources.
     */
    public void setup(GatewayContext context) {
        // Registration comes first, so the handler's resource type is known before it is built.
        context.getConfigurationManager().getResourceTypeMetaRegistry().register(meta);
        handler = NamedResourceHandler.newBuilder(meta)
            .context(context)
            .onInitialResources(resources -> resources.forEach(this::add))
            .onResourceAdded(this::add)
            .onResourceUpdated(this::update)
            .onResourceRemoved(resource -> remove(resource.name()))
            .build();
    }

    public void startup() {
        // Set before the handler starts, otherwise add would drop the initial resources it
        // delivers.
        synchronized (lock) {
            running = true;
        }
        context.getLicenseManager().addLicenseStateUpdateListener(licenseListener);
        if (handler != null) {
            handler.startup();
        }
    }

    public void shutdown() {
        // The handler stops first so no further add callbacks race with the clearing below.
        if (handler != null) {
            handler.shutdown();
        }
        context.getLicenseManager().removeLicenseStateUpdateListener(licenseListener);

        List<Entry> stopped;
        // running goes false in the same lock as the snapshot, so any later add returns instead of
        // inserting an entry that would never be stopped.
        synchronized (lock) {
            running = false;
            stopped = new ArrayList<>(entries.values());
            entries.clear();
        }
        // Connectors are shut down outside the lock, so their onShutdown and the listeners cannot
        // block other map operations.
        stopped.forEach(Entry::stop);
    }

    private void add(DecodedResource<ExtensionPointConfig<ServiceConnectorProfile, ?>> resource) {
        // A resource with an existing name replaces the old entry, which is stopped before the new
        // one starts; re-adding the same name therefore restarts the connector.
        Entry entry = new Entry(resource);
        Entry previous;
        synchronized (lock) {
            if (!running) {
                return;
            }
            previous = entries.put(resource.name(), entry);
        }
        if (previous != null) {
            previous.stop();
        }
        entry.tryStart();
    }

    private void update(ModifiedResource<ExtensionPointConfig<ServiceConnectorProfile, ?>> modified) {
        // For a rename the old name must be removed explicitly, or its connector would keep
        // running under the old key; without a rename, add's replacement does the restart.
        if (modified.isRename()) {
            remove(modified.oldResource().name());
        }
        add(modified.newResource());
    }

    /**
     * Removing an unknown name does nothing.
     */
    private void remove(String name) {
        Entry removed;
        synchronized (lock) {
            removed = entries.remove(name);
        }
        if (removed != null) {
            removed.stop();
        }
    }

    private void onLicenseStateChange(com.garvozo.ignition.gateway.licensing.LicenseStateUpdateEvent event) {
        List<Entry> current;
        synchronized (lock) {
            // The snapshot avoids holding the lock while connectors handle the event.
            current = new ArrayList<>(entries.values());
        }
        for (Entry entry : current) {
            ServiceConnector connector = entry.connector;
            // Entries that never started have a null connector and are skipped; a failure in one
            // connector is logged and the others still hear the event.
            if (connector != null && Objects.equals(entry.moduleId, event.getModuleId())) {
                try {
                    connector.onLicenseStateChange(event.getLicenseState());
                } catch (Exception e) {
                    LOG.warnf("Service connector '%s' failed to handle a license change", entry.resource.name(), e);
                }
            }
        }
    }

    private static String requireId(String extensionPointId) {
        if (StringUtils.isBlank(extensionPointId)) {
            throw new IllegalArgumentException("extensionPointId cannot be null or blank");
        }
        return extensionPointId;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <C extends ServiceConnector> @Nullable C getConnector(String extensionPointId) {
        // The first connector is the one whose resource arrived earliest, as entries keep arrival
        // order; like getConnectors, this may start waiting entries.
        List<C> connectors = getConnectors(extensionPointId);
        return connectors.isEmpty() ? null : connectors.get(0);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <C extends ServiceConnector> List<C> getConnectors(String extensionPointId) {
        // Blank ids fail here with IllegalArgumentException before any lookup.
        requireId(extensionPointId);
        List<Entry> ofType;
        synchronized (lock) {
            ofType = entries.values().stream()
                .filter(entry -> extensionPointId.equals(entry.typeId()))
                .toList();
        }
        List<C> connectors = new ArrayList<>();
        // tryStart runs outside the lock because creating a connector may take time; disabled
        // entries and entries whose start failed are skipped.
        for (Entry entry : ofType) {
            // a resource waiting for its module's extension point starts once it is there
            entry.tryStart();
            if (entry.connector != null) {
                // The cast is unchecked; the caller's chosen type must match the connector class
                // the extension point creates.
                connectors.add((C) entry.connector);
            }
        }
        return connectors;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <C extends ServiceConnector> void addLifecycleListener(String extensionPointId,
                                                                  ServiceConnector.StateListener<C> listener) {
        requireId(extensionPointId);
        Objects.requireNonNull(listener, "listener cannot be null");
        // Listeners hear only starts and stops after they register; connectors already running are
        // not replayed. The same listener added twice is called twice, and one remove drops one
        // registration.
        listeners.computeIfAbsent(extensionPointId, id -> new CopyOnWriteArrayList<>())
            .add((ServiceConnector.StateListener<ServiceConnector>) listener);
    }

    @Override
    public <C extends ServiceConnector> void removeLifecycleListener(String extensionPointId,
                                                                     ServiceConnector.StateListener<C> listener) {
        requireId(extensionPointId);
        Objects.requireNonNull(listener, "listener cannot be null");
        List<ServiceConnector.StateListener<ServiceConnector>> registered = listeners.get(extensionPointId);
        if (registered != null) {
            registered.remove(listener);
        }
    }

    /**
     * Called from Entry while that entry's monitor is held; a failing listener is logged and the
     * rest still run.
     */
    private void notifyListeners(String typeId, ServiceConnector connector, boolean started) {
        for (ServiceConnector.StateListener<ServiceConnector> listener : listeners.getOrDefault(typeId, List.of())) {
            try {
                if (started) {
                    listener.onStarted(connector);
                } else {
                    listener.onShutdown(connector);
                }
            } catch (Exception e) {
                LOG.warnf("Service connector listener failed for type '%s'", typeId, e);
            }
        }
    }

    /**
     * One resource and, once its extension point is there and it started, its connector.
     */
    private class Entry {
        private final DecodedResource<ExtensionPointConfig<ServiceConnectorProfile, ?>> resource;
        private volatile @Nullable ServiceConnector connector;
        private volatile @Nullable String moduleId;
        /**
         * Once true, this entry never starts again; only a new add creates a fresh entry. It is
         * also set when a start fails, so failed connectors are not retried on every lookup.
         */
        private boolean stopped = false;

        Entry(DecodedResource<ExtensionPointConfig<ServiceConnectorProfile, ?>> resource) {
            this.resource = resource;
        }

        String typeId() {
            return resource.config().type();
        }

        synchronized void tryStart() {
            // A disabled resource keeps its entry but never gets a connector.
            if (stopped || connector != null || !resource.enabled()) {
                return;
            }
            Optional<ServiceConnectorExtensionPoint<?, ?>> type = extensionPoints.getType(typeId());
            if (type.isEmpty()) {
                LOG.debugf("Service connector '%s' waits for type '%s'", resource.name(), typeId());
                return;
            }

            ServiceConnectorExtensionPoint<?, ?> extensionPoint = type.get();
            ServiceConnector created;
            try {
                created = extensionPoint.createServiceConnector(resource);
                // The connector starts with its module's current license state; later changes
                // arrive through onLicenseStateChange.
                LicenseState licenseState = context.getLicenseManager().getLicenseState(extensionPoint.moduleId());
                created.onStartup(licenseState);
            } catch (Exception e) {
                LOG.warnf("Unable to start service connector '%s' of type '%s'", resource.name(), typeId(), e);
                stopped = true;
                return;
            }
            // moduleId is written before connector, so a license handler that reads a non-null
            // connector also sees its module id; the connector is published only after onStartup
            // succeeded.
            moduleId = extensionPoint.moduleId();
            connector = created;
            notifyListeners(typeId(), created, true);
        }

        synchronized void stop() {
            // connector is cleared before onShutdown so lookups stop handing it out, and listeners
            // hear of the shutdown even when onShutdown threw.
            stopped = true;
            ServiceConnector current = connector;
            connector = null;
            if (current != null) {
                try {
                    current.onShutdown();
                } catch (Exception e) {
                    LOG.warnf("Error shutting down service connector '%s'", resource.name(), e);
                }
                notifyListeners(typeId(), current, false);
            }
        }
    }

    /**
     * The service connector extension points that modules have registered, looked up each time, as
     * modules come and go.
     */
    private class ModuleExtensionPoints implements ExtensionPointCollection<ServiceConnectorExtensionPoint<?, ?>> {

        @Override
        public boolean hasType(String typeId) {
            return getType(typeId).isPresent();
        }

        @Override
        public Optional<ServiceConnectorExtensionPoint<?, ?>> getType(String typeId) {
            // When several extension points share a type id, the first after sorting wins, with
            // ties kept in module manager order since the sort is stable.
            return getTypes().stream().filter(ep -> ep.typeId().equals(typeId)).findFirst();
        }

        @Override
        public List<ServiceConnectorExtensionPoint<?, ?>> getTypes() {
            List<ServiceConnectorExtensionPoint<?, ?>> types = new ArrayList<>();
            // Extension points of other classes registered under this resource type are skipped.
            for (ExtensionPoint<?> ep : context.getModuleManager().getExtensionPoints(ServiceConnectorExtensionPoint.RESOURCE_TYPE)) {
                if (ep instanceof ServiceConnectorExtensionPoint<?, ?> serviceConnectorType) {
                    types.add(serviceConnectorType);
                }
            }
            types.sort(Comparator.comparing(ExtensionPoint::typeId));
            return types;
        }
    }
}
