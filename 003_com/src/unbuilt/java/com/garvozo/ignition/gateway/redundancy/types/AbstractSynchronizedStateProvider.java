/*
 * Base for synchronized state providers that keeps the gateway context, the id, the controller, a
 * version token and a lazily built logger. init must run before the version methods are used: it
 * records whether the gateway is master, stores the controller and creates the first version
 * token. shutdown clears the controller, so isStarted turns false and sync requests become no-ops.
 * Subclasses advance the version with incrementVersion or merge a peer's token with
 * updateBiDirectionalVersion, and both can ask the controller for a sync.
 */
package com.garvozo.ignition.gateway.redundancy.types;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;

public abstract class AbstractSynchronizedStateProvider<P, F> implements SynchronizedStateProvider<P, F> {

    GatewayContext context;
    VersionToken version;
    SyncController controller;

    LoggerEx logger;
    String id;
    /**
     * Captured once in init and not refreshed afterwards, unlike isActive, which asks the
     * redundancy manager on every call.
     */
    boolean isMaster;

    public AbstractSynchronizedStateProvider(GatewayContext context,
            String id) {
        this.context = context;
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean isBidirectional() {
        return false;
    }

    protected GatewayContext getContext() {
        return context;
    }

    protected SyncController getController() {
        return controller;
    }

    /**
     * Synchronized so that two threads reaching the first use cannot both call createLogger.
     */
    protected synchronized LoggerEx getLogger() {
        if (logger == null) {
            logger = createLogger();
        }

        return logger;
    }

    protected abstract LoggerEx createLogger();

    protected boolean isStarted() {
        return (controller != null);
    }

    protected boolean isMaster() {
        return isMaster;
    }

    protected boolean isActive() {
        return context.getRedundancyManager().isActive();
    }

    @Override
    public void init(SyncController controller) {
        isMaster = context.getRedundancyManager().isMaster();

        this.controller = controller;

        version = initializeVersion();
    }

    @Override
    public void shutdown() {
        controller = null;
    }

    protected VersionToken initializeVersion() {
        return VersionToken.newToken();
    }

    /**
     * Does nothing before init, while version is still null. incrementRevision changes the
     * existing token and returns it, so revision 3 becomes 4 on the same object, and then a sync
     * is requested.
     */
    protected void incrementVersion() {
        if (version != null) {
            setVersion(version.incrementRevision());

            requestSync();
        }
    }

    protected boolean hasChanges() {
        return false;
    }

    /**
     * Precondition: both tokens must be non-null, so call this only after init. Example: local (A,
     * 5) and incoming (A, 7), in a bidirectional provider with changes, gives (A, 8) and a sync
     * request. In every other case the incoming token is adopted as it is. Because the base class
     * returns false from isBidirectional and hasChanges, the base behaviour always adopts the
     * incoming token.
     */
    protected void updateBiDirectionalVersion(VersionToken incoming) {
        // If we have changes, and are bi-directional, and it's compatible, we increment
        if (version.compatible(incoming) && isBidirectional() && hasChanges()) {
            setVersion(new VersionToken(incoming.getStateId(),
                Math.max(version.getRevision(), incoming.getRevision()) + 1));
            requestSync();
        } else {
            setVersion(incoming);
        }
    }

    @Override
    public VersionToken getVersion() {
        return version;
    }

    protected void setVersion(VersionToken version) {
        this.version = version;
    }

    /**
     * Silently skipped when no controller is set, which is the case before init and after
     * shutdown.
     */
    protected void requestSync() {
        if (controller != null) {
            controller.requestSync();
        }
    }

    protected void requestForcedSync() {
        if (controller != null) {
            controller.requestForcedSync();
        }
    }

}
