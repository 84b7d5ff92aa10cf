package com.garvozo.ignition.gateway.redundancy.types;

import com.garvozo.ignition.common.MetricValue;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * An interface that your particular state providers should implement to allow pulling portions, applying state, etc.
 * <br>
 * <p>
 * The implementation of this interface determines:
 * <ul>
 * <li>What type of {@link VersionToken} is produced, for consumption by your data pull
 * <li>What type of objects you accept to a partial data pull (primarily {@link RedundancySnapshot})
 * <li>What type of data you supply on a full data pull
 * <li>What type of data gets deserialized and applied to the {@link #applyPartialState} method
 * <li>What type of data gets deserialized and applied to the {@link #applyFullState} method
 * </ul>
 * <p>
 * Most of the time, {@link AbstractSynchronizedStateProvider} is a better choice for implementing this, 
 * it encapsulates more of common idioms to make implementation easier.
 *
 * @param <P> The type of data exact data your {@link #pullPartial} method supplies, and your {@link #applyPartialState}
 *            methods accept- usually a {@link RedundancyDiff}.
 *
 * @param <F> The type of data exact data your {@link #pullFull} method supplies, and your {@link #applyFullState}
 *           methods accept.
 */
public interface SynchronizedStateProvider<P, F> {
	/**
	 * Called to initialize this state provider with its controller.
	 *
	 * @param controller
	 * 		the SyncController that received this registration
	 */
	void init(SyncController controller);

	/**
	 * Called during gateway shutdown for any extensions that implement this interface.
	 */
	void shutdown();

	/**
	 * Gets the id of this state provider.
	 * @return the ID of the state provider.  This should not be null.
	 */
	String getId();

	/**
	 * Gets the friendly name for this state provider to be used in logging. Implementors can provide a more
	 * descriptive name if the {@link #getId() id} is unwieldy and/or not unique.
	 * @return the friendly name of the provider, defaulting to the {@link #getId() id}, if the user did not
	 * implement this interface.
	 */
	default String getFriendlyName() {
		// Falls back to the id, so logging always has a name when the provider supplies none.
		return getId();
	}

	/**
	 * @return TRUE this provider is bi-directional and synchronization will occur outward and inward.
	 */
	boolean isBidirectional();

	/**
	 * By default applying a full state needs no restart.
	 */
	default boolean fullRequiresRestart() {
		return false;
	}

	/**
	 * This method may be polled frequently.
	 * @return the current version, relative to what's been pulled or broadcasted previously
	 */
	VersionToken getVersion();

	/**
	 * This method is called to perform a partial pull.
	 *
	 * @param mySideVersion       the local state data's version object, corresponding to the remote state data
	 * @param remoteStateCurrent  the remote state data, may be null
	 * @return the item(s) that make up the difference observed- usually a {@link RedundancyDiff}
	 */
	State<P> pullPartial(VersionToken mySideVersion, @Nullable RedundancySnapshot remoteStateCurrent) throws RedundancySyncException;

	/**
	 * This method is called to perform a full pull.
	 *
	 * @param remoteStateCurrent  the remote state data, may be null
	 * @return the current state.
	 */
	State<F> pullFull(@Nullable RedundancySnapshot remoteStateCurrent) throws RedundancySyncException;

	/**
	 * This method is called to apply the difference from a partial pull.
	 *
	 * @param state
	 * 		the difference that must now be applied to the local gateway
	 */
	void applyPartialState(State<P> state) throws RedundancySyncException;

	/**
	 * This method is called to apply the state from a full pull.
	 *
	 * @param state
	 * 		the current full state of the remote gateway
	 */
	void applyFullState(State<F> state) throws RedundancySyncException;

	/**
	 * Not all providers are going to need to add metrics, so don't force them.
	 * @param metrics the list to append metrics to
	 */
	default void appendMetrics(List<MetricValue> metrics) {
		// no-op
	}

	/**
	 * Implemented by providers that can supply snapshots of their state.
     */
    public interface SnapshotSupplier {

        /**
         * Builds a snapshot of this system's current state.
         *
         * @param transfer TRUE if the snapshot should be partial (non-important parts excluded for performance)
         */
        public RedundancySnapshot getSnapshot(boolean transfer) throws RedundancySyncException;
    }
}
