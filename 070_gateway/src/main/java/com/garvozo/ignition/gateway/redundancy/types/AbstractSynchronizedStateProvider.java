package com.garvozo.ignition.gateway.redundancy.types;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;

/**
 * A base implementations of a provider of synchronized state.
 *
 * @param <P> the type of the <em>payload</em> object
 * @param <F> the type of the <em>state <b>f</b>ragment</em> that matches the
 *         payload
 */
public abstract class AbstractSynchronizedStateProvider<P, F> implements SynchronizedStateProvider<P, F>, RestoreAware {

    /**
     * A pointer back to the {@link GatewayContext} under which the subclass instance is running.
     */
    GatewayContext context;

    /**
     * An instance of a {@link VersionToken} that is used to track changes and indicate version differences between providers.
     */
    VersionToken version;

    /**
     * An instance of the {@link SyncController} used to manage sync operations with the peer.
     */
    SyncController controller;

    /**
     * The {@link LoggerEx} used by this provider.
     */
    LoggerEx logger;

    /**
     * A {@link LoggerEx} sub-logger used by classes implementing digest management.
     */
    LoggerEx digestLogger;

    /**
     * A unique identifier for the provider.
     */
    String id;

    /**
     * Flag signalling that a restore process is in progress. Indicates that any state changes are really
     * restores and should not be treated as local changes that should be sent to the peer for synchronization.
     */
    boolean restoreInProgress = false;

    /**
     * Creates a new instance of {@link AbstractSynchronizedStateProvider}.
     *
     * @param context the {@link GatewayContext}; a pointer back to our gateway context instance
     * @param id a unique identifier for this provider
     */
    public AbstractSynchronizedStateProvider(final GatewayContext context, final String id) {
        // The controller stays null until init, so a new provider reports isStarted() false and
        // its sync requests do nothing.
        this.context = context;
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Default is one-way sync; subclasses that apply changes in both directions override this.
     */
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
     * Created lazily under the instance lock, so createLogger runs at most once even if several
     * threads ask for the logger at the same time.
     */
    protected synchronized LoggerEx getLogger() {
        if (logger == null) {
            logger = createLogger();
        }
        return logger;
    }

    /**
     * The nested getLogger call does not deadlock because Java monitors are reentrant. The digest
     * logger is always a sub-logger of the main one.
     */
    protected synchronized LoggerEx getDigestLogger() {
        if (digestLogger == null) {
            LoggerEx mainLogger = getLogger();
            digestLogger = mainLogger.createSubLogger("DigestBuilder");
        }
        return digestLogger;
    }

    protected abstract LoggerEx createLogger();

    /**
     * True only between init and shutdown.
     */
    protected boolean isStarted() {
        return controller != null;
    }

    protected boolean isMaster() {
        return context.getRedundancyManager().isMaster();
    }

    protected boolean isActive() {
        return context.getRedundancyManager().isActive();
    }

    /**
     * The version is written under the same lock that getVersion and setNewDataAvailable use, so
     * readers see a fully assigned token.
     */
    @Override
    public void init(final SyncController controller) {
        this.controller = controller;
        synchronized (this) {
            version = initializeVersion();
        }
    }

    @Override
    public void shutdown() {
        // After this, isStarted() is false and both requestSync variants become no-ops. The
        // current version token is kept.
        controller = null;
    }

    /**
     * Creates the version token used when the provider is initialized or given a new random version.
     * Subclasses may override this to supply their own starting version.
     *
     * @return the newly initialized version token
     */
    protected VersionToken initializeVersion() {
        return VersionToken.newToken();
    }

    /**
     * Before init the version may still be null. A sync is requested either way, and it does
     * nothing if no controller is set.
     */
    protected void setNewDataAvailable() {
        synchronized (this) {
            if (version != null) {
                version.setNewDataAvailable();
            }
            requestSync();
        }
    }

    /**
     * Whether local changes are pending. Providers that can detect local changes override this;
     * the default reports none.
     *
     * @return true if local changes are pending
     */
    protected boolean hasChanges() {
        return false;
    }

    @Override
    public VersionToken getVersion() {
        VersionToken ver;
        synchronized (this) {
            ver = version;
        }
        return ver;
    }

    protected void setVersion(final VersionToken version) {
        synchronized (this) {
            this.version = version;
        }
    }

    public void newRandomVersion() {
        version = initializeVersion();
    }

    /**
     * Does nothing when the provider is not started.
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

    @Override
    public void setRestoreInProgress(boolean inProgress) {
        restoreInProgress = inProgress;
    }

    @Override
    public boolean isRestoreInProgress() {
        return restoreInProgress;
    }

}
