/*
 * Extends the auth token manager so that its token records stay in step with a redundant peer
 * gateway. Each local change event is tagged with the provider's current version token. After
 * local persistence, the event is counted as a pending update, and the provider signals that new
 * data is available. On a pull, the inner provider compares SHA-256 signature snapshots of every
 * record to build a diff; incoming diffs become additions, touches and removals, which are applied
 * under the manager's monitor and fired as remote events. A restore flag makes a master discard
 * the first full state it receives from its backup and request a forced sync.
 */
package com.garvozo.ignition.gateway.auth.token;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.garvozo.ignition.common.BasicMetricValue;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.MetricValue;
import com.garvozo.ignition.common.auth.web.WebAuthUserContext;
import com.garvozo.ignition.common.util.DigestBuilder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.token.AuthTokenRecord.ChangeEvent;
import com.garvozo.ignition.gateway.auth.token.AuthTokenRecord.ChangeEvent.Addition;
import com.garvozo.ignition.gateway.auth.token.AuthTokenRecord.ChangeEvent.Context.Redundant;
import com.garvozo.ignition.gateway.auth.token.AuthTokenRecord.ChangeEvent.Context.Redundant.Local;
import com.garvozo.ignition.gateway.auth.token.AuthTokenRecord.ChangeEvent.Context.Redundant.Remote;
import com.garvozo.ignition.gateway.auth.token.AuthTokenRecord.ChangeEvent.Removal;
import com.garvozo.ignition.gateway.auth.token.AuthTokenRecord.ChangeEvent.Touch;
import com.garvozo.ignition.gateway.metrics.MetricBuilder;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.BasicRedundancyDiff;
import com.garvozo.ignition.gateway.redundancy.types.BasicRedundancySnapshot;
import com.garvozo.ignition.gateway.redundancy.types.ClusterPeerConnectionStatus;
import com.garvozo.ignition.gateway.redundancy.types.NodeRole;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyChangeOp;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyDiff;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySignature;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySnapshot;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySyncException;
import com.garvozo.ignition.gateway.redundancy.types.SnapshotStateProvider;
import com.garvozo.ignition.gateway.redundancy.types.State;
import com.garvozo.ignition.gateway.redundancy.types.VersionToken;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;

public abstract class RedundantAuthTokenManager<RecordT extends AuthTokenRecord, BuilderT extends AuthTokenRecord.Builder<RecordT, BuilderT>>
extends AuthTokenManager<RecordT, BuilderT, Redundant<RecordT>> {

	/**
	 * Registered with the redundancy manager while this manager runs; it holds the version token
	 * and the pending-update count that the methods below read and reset.
	 */
	final SynchronizedStateProvider synchronizedStateProvider;

	protected RedundantAuthTokenManager(
			final Context context,
			final Config config,
			final AuthTokenRecordStore<RecordT> authTokenRecordStore,
			final boolean restore) {

		super(context, config, authTokenRecordStore);

		// When restore is true, start() adds a redundancy state listener, and the first full state
		// applied on a master is discarded instead of being saved.
		this.synchronizedStateProvider = new SynchronizedStateProvider(context.getGatewayContext(), restore);
	}

	@Override
	protected synchronized void onStartup() {

		// The base startup runs before the provider is registered, and shutdown unregisters it
		// before the base shutdown, so the provider is only registered while the base manager is
		// started.
		super.onStartup();

		this.synchronizedStateProvider.start();
	}

	@Override
	protected synchronized void onShutdown() {

		this.synchronizedStateProvider.stop();

		super.onShutdown();
	}

	@Override
	List<RecordT> clean() {

		// Only a node that the redundancy manager reports as active runs the expiry clean; any
		// other node returns an empty list without touching its records.
		boolean redundancyActive = this.context.getRedundancyManager().isActive();
		LoggerEx log = this.context.getLog();

		if (redundancyActive) {
			log.debugf("Proceeding with clean: redundancy is active");
			return super.clean();
		} else {
			log.debugf("Aborting clean: redundancy is not active");
			return Collections.emptyList();
		}
	}

	/**
	 * This is a stricter check than the one clean() uses: the node must have a role other than
	 * Independent and an Active activity level before its local changes are posted to the peer.
	 */
	private boolean redundancyActive() {

		RedundancyState redundancyState = this.context.getRedundancyManager().getCurrentState();
		return (redundancyState.getRole() != NodeRole.Independent) && (redundancyState.getActivityLevel() == ActivityLevel.Active);
	}

	@Override
	void processChangeEventPersistenceOperations(List<Redundant<RecordT>> batch) {

		// Let the superclass handle local persistence operations
		super.processChangeEventPersistenceOperations(batch);

		// Local persistence has already happened above; a standalone or inactive node simply posts
		// nothing.
		if (!redundancyActive()) {
			return;
		}

		// Collect the local changes to post to the redundant peer
		List<Local<RecordT>> localEventContexts = new LinkedList<>();
		// Only Local contexts are forwarded. Remote contexts are created by the apply*Ops methods
		// from the peer's diff, so forwarding them would send the peer's own changes back to it.
		for (Redundant<RecordT> eventContext : batch) {
			if (eventContext.isLocal()) {
				Local<RecordT> localEventContext = eventContext.getAsLocal();
				localEventContexts.add(localEventContext);
			}
		}

		if (!localEventContexts.isEmpty()) {
			this.synchronizedStateProvider.postRuntimeUpdate(localEventContexts);
		}

	}

	@Override
	Redundant<RecordT> getChangeEventContext(ChangeEvent<RecordT> changeEvent) {

		// The token captured here travels with the event and is checked in postRuntimeUpdate; if a
		// pull replaces the version in between, the event is no longer counted as pending.
		VersionToken versionToken = this.synchronizedStateProvider.getVersion();
		return Local.of(changeEvent, versionToken);
	}

	/**
	 * Feeds created and touched times (epoch millis) and, when a web user is present, its
	 * timestamp, id and name into the digest. The result is the per-record signature that
	 * getSnapshot compares with the peer. Subclasses may override this to include more fields.
	 */
	protected void customizeDigest(DigestBuilder digestBuilder, RecordT authTokenRecord) {

		digestBuilder.update(authTokenRecord.getCreated().toEpochMilli());
		digestBuilder.update(authTokenRecord.getTouched().toEpochMilli());

		WebAuthUserContext userContext = authTokenRecord.getWebAuthUserContext();
		userContext.getWebAuthUser().ifPresent(user -> {
			digestBuilder.update(user.getTimestamp().getTime());
			digestBuilder.update(user.getId());
			digestBuilder.update(user.getUserName());
		});
	}

	class SynchronizedStateProvider
	extends SnapshotStateProvider<RecordT>
	implements RedundancyStateListener {

		/**
		 * Each format pattern below is filled in with getTypeMetricName(), giving one provider id,
		 * display name and metric set per token type.
		 */
		static final String PROV_ID = "%s_auth_token_runtime_provider";
		static final String FRIENDLY_NAME = "%s Auth Tokens";

		static final String METRIC_PENDING_UPDATES = "redundancy.runtime-updates.%s-auth-token-runtime-provider.pendingUpdates";
		static final String METRIC_QUEUED_UPDATE_RATE = "redundancy.runtime-updates.%s-auth-token-runtime-provider.queuedUpdatesPerSec";
		static final String METRIC_DISPATCHED_UPDATE_RATE = "redundancy.runtime-updates.%s-auth-token-runtime-provider.dispatchedUpdatesPerSec";

		static final String METRIC_FRIENDLY_NAME = "redundancy.metric.%sAuthTokens.sysName";

		/**
		 * compareAndSet on this flag ensures that only one of applyFullState,
		 * maybeClearRestoreFlag or stop removes the state listener.
		 */
		private final AtomicBoolean restore;
		/**
		 * Guarded by the outer manager's monitor rather than the provider's: it is incremented in
		 * postRuntimeUpdate and reset to zero in pullInternal.
		 */
		private int pendingUpdatesCount;
		private final BasicMetricValue mvPendingUpdates;
		private final BasicMetricValue mvQueuedUpdatesPerSec;
		private final BasicMetricValue mvDispatchedUpdatesPerSec;
		private final Gauge<Integer> queueSize;
		private final Meter queuedUpdateThroughput;
		private final Meter dispatchedUpdateThroughput;

		private SynchronizedStateProvider(GatewayContext context, boolean restore) {

			super(context, String.format(PROV_ID, getTypeMetricName()));

			this.pendingUpdatesCount = 0;
			this.mvPendingUpdates = new BasicMetricValue("redundancy.metrics.authTokenRuntimeProvider.pendingUpdates", "redundancy.metrics.units.pendingUpdates");
			this.mvQueuedUpdatesPerSec = new BasicMetricValue("redundancy.metrics.authTokenRuntimeProvider.queuedUpdatesPerSec", "redundancy.metrics.units.queuedUpdatesPerSec");
			this.mvDispatchedUpdatesPerSec = new BasicMetricValue("redundancy.metrics.authTokenRuntimeProvider.dispatchedUpdatesPerSec", "redundancy.metrics.units.dispatchedUpdatesPerSec");

			this.restore = new AtomicBoolean(restore);

			MetricRegistry registry = context.getMetricRegistry();

			// Remove any preexisting metrics with identical names
			String metricPendingUpdates = String.format(METRIC_PENDING_UPDATES, getTypeMetricName());

			// Dropping an existing registration first means a newly built manager starts with its
			// own gauge and meters rather than ones left from an earlier instance.
			registry.remove(metricPendingUpdates);
			MetricBuilder metricBuilder = MetricBuilder.newBuilder().registry(registry);

			String friendlyName = BundleUtil.i18n(String.format(METRIC_FRIENDLY_NAME, getTypeMetricName()));
			// The gauge value is computed on each read through sizeOfPendingUpdates, which takes
			// the manager monitor.
			this.queueSize = metricBuilder
					.name(metricPendingUpdates)
					.units(friendlyName)
					.getOrAddGauge(this::sizeOfPendingUpdates);

			// We track how many runtime updates we queue for sending to the peer
			String metricQueuedUpdateRate = String.format(METRIC_QUEUED_UPDATE_RATE, getTypeMetricName());
			registry.remove(metricQueuedUpdateRate);
			this.queuedUpdateThroughput = registry.meter(metricQueuedUpdateRate);

			// We also track how many runtime updates we send to the peer as part of a pull
			String metricDispatchedUpdateRate = String.format(METRIC_DISPATCHED_UPDATE_RATE, getTypeMetricName());
			registry.remove(metricDispatchedUpdateRate);
			this.dispatchedUpdateThroughput = registry.meter(metricDispatchedUpdateRate);
		}

		protected LoggerEx createLogger() {

			return RedundantAuthTokenManager.this.context.getLog().createSubLogger("AuthTokenStateProvider");
		}

		@Override
		public boolean isBidirectional() {

			// Both nodes may post local changes, so state is synchronized in either direction.
			return true;
		}

		@Override
		public String getFriendlyName() {

			return String.format(FRIENDLY_NAME, StringUtils.capitalize(getTypeMetricName()));
		}

		private void postRuntimeUpdate(List<Local<RecordT>> changeEventsContexts) {

			LoggerEx logger = getLogger();
			// The restore check is made before taking the monitor; while it holds, local changes
			// are not counted or signalled.
			if (isRestoreInProgress()) {
				logger.info("Restore operation is currently being performed on the backup, skipping this update.");
				return;
			}

			// Only change events with a version token compatible with the current
			// version are counted as pending.
			synchronized (RedundantAuthTokenManager.this) {

				// For example, with 3 pending and a batch of 2 events whose tokens are compatible,
				// the count becomes 5 and count is 2. If neither is compatible, count is 0 and the
				// method returns without signalling.
				VersionToken version = getVersion();
				int originalSize = this.pendingUpdatesCount;

				for (Local<RecordT> changeEventContext : changeEventsContexts) {

					VersionToken eventVersion = changeEventContext.getVersionToken();
					if (version.compatible(eventVersion)) {
						this.pendingUpdatesCount++;
						this.queuedUpdateThroughput.mark(); // metrics
					}
				}

				int count = (this.pendingUpdatesCount - originalSize);
				if (count < 1) {
					return;
				} else {
					logger.debugf("%d pending change event(s) added, %d change(s) are now pending", count, this.pendingUpdatesCount);
				}
			}
			// Called outside the synchronized block, and only reached when at least one event was
			// counted.
			setNewDataAvailable();
		}

		public boolean hasChanges() {

			synchronized (RedundantAuthTokenManager.this) {
				// Reads under the same monitor that postRuntimeUpdate and pullInternal use to
				// write the count.
				return this.pendingUpdatesCount > 0;
			}
		}

		private int sizeOfPendingUpdates() {

			synchronized (RedundantAuthTokenManager.this) {
				return this.pendingUpdatesCount;
			}
		}

		@Override
		public State<RedundancyDiff> pullPartial(VersionToken version, RedundancySnapshot snapshot) {

			// A partial pull keeps the version token supplied by the caller, whereas pullFull
			// mints a new one before building the same kind of diff.
			synchronized (RedundantAuthTokenManager.this) {
				return pullInternal(version, snapshot);
			}
		}

		@Override
		public State<RedundancyDiff> pullFull(RedundancySnapshot remoteSnapshot) {

			synchronized (RedundantAuthTokenManager.this) {

				VersionToken newVersion = VersionToken.newToken();

				return pullInternal(newVersion, remoteSnapshot);
			}
		}

		private State<RedundancyDiff> pullInternal(VersionToken theVersion, RedundancySnapshot remoteSnapshot) {

			// Obtain a fresh snapshot.
			RedundancySnapshot newLocalSnapshot = getSnapshot(true);

			// Diff the local and remote snapshots, then attach the diff to the state.
			BasicRedundancyDiff diff = calculateDiff(newLocalSnapshot, remoteSnapshot);

			if (getLogger().isTraceEnabled()) {
				getLogger().tracef("Providing auth token record state for redundancy. Version=%s, diff=%s", theVersion, diff);
			} else if (getLogger().isDebugEnabled()) {
				getLogger().debugf("Providing auth token record state for redundancy. Version=%s, diff=%d entries", theVersion, diff.getChangeOps().size());
			}

			// We dispatched our runtime updates, reset the counter
			this.dispatchedUpdateThroughput.mark(this.pendingUpdatesCount);
			this.pendingUpdatesCount = 0;

			// Later calls to postRuntimeUpdate compare each event's token with this version.
			super.setVersion(theVersion);

			// Provide the state up to our partner.
			return new State<>(diff, theVersion);
		}

		@Override
		public void applyPartialState(State<RedundancyDiff> state) throws RedundancySyncException {

			synchronized (RedundantAuthTokenManager.this) {

				getLogger().debugf("applyPartialState() called for %s", state.getVersion());

				// The monitor is reentrant, so taking it again inside applyFullState is harmless;
				// partial and full states are applied in the same way.
				applyFullState(state);
			}
		}

		@Override
		public void applyFullState(State<RedundancyDiff> state) throws RedundancySyncException {

			synchronized (RedundantAuthTokenManager.this) {

				LoggerEx logger = getLogger();

				if (logger.isDebugEnabled()) {
					logger.debugf("applyFullState() called for %s", state.getVersion());
				}

				// Only a master with the flag still set takes this branch, and compareAndSet
				// clears the flag, so only the first full state after a restore is discarded.
				// Later states are applied normally, and a non-master node keeps the flag.
				if (this.isMaster() && this.restore.compareAndSet(true, false)) {
					// we don't need to listen to the redundancy state anymore
					this.getContext()
							.getRedundancyManager()
							.removeRedundancyStateListener(this);

					// A gwbk was just restored to this master, so the backup's state
					// is not applied.
					logger.warn("Ignoring applyFullState from backup since a GWBK has just been restored to this master");

					// Ignore their updates
					setVersion(VersionToken.newToken());
					// The fresh token stops the backup's state from being treated as current, and
					// the forced sync asks for a new synchronization with the peer.
					requestForcedSync();

					return;
				}

				// Save the snapshot onto our provider.
				RedundancySnapshot updatedSnapshot = applyDiff(getSnapshot(false), state.getData());
				saveSnapshot(updatedSnapshot);
				setVersion(new VersionToken(state.getVersion().getStateId()));
			}
		}

		@Override
		public void appendMetrics(List<MetricValue> metrics) {

			// Reports the gauge's current pending count and the one-minute rates of the two
			// meters.
			metrics.add(this.mvPendingUpdates.updateValue(this.queueSize.getValue()));
			metrics.add(this.mvQueuedUpdatesPerSec.updateValue(this.queuedUpdateThroughput.getOneMinuteRate()));
			metrics.add(this.mvDispatchedUpdatesPerSec.updateValue(this.dispatchedUpdateThroughput.getOneMinuteRate()));
		}

		@Override
		public RedundancySnapshot getSnapshot(boolean snapshotRegenerationRequired) {

			RedundancySnapshot savedSnapshot = getSavedSnapshot();
			// A saved snapshot is reused unless the caller asks for regeneration or none has been
			// saved yet.
			if (!snapshotRegenerationRequired && savedSnapshot != null) {
				return savedSnapshot;
			}

			BasicRedundancySnapshot snapshot = new BasicRedundancySnapshot(false);

			Set<AuthTokenRecord.Id> ids = getRecordIds();
			DigestBuilder digestBuilder = DigestBuilder.sha256();

			for (AuthTokenRecord.Id id : ids) {

				String encoded = id.encode();
				// The id set and the stored records must agree; an id with no record makes
				// orElseThrow throw NoSuchElementException and aborts the whole snapshot.
				RecordT theRecord = doGet(id).orElseThrow();

				customizeDigest(digestBuilder, theRecord);

				// Each signature pairs the encoded record id with the digest bytes, and this id is
				// what newCreateOp, newModifyOp and applyDeleteOps later decode.
				RedundancySignature sig = new RedundancySignature(encoded, ImmutableBytes.copyOf(digestBuilder.build()));

				if (getLogger().isTraceEnabled()) {
					getLogger().tracef("Generating auth token snapshot: added snapshot id '%s' and value %s", id, theRecord);
				}

				snapshot.addSignature(sig);
			}

			saveSnapshot(snapshot);

			getLogger().tracef("getSnapshot() called: returning snapshot %s", snapshot);

			return snapshot;
		}

		protected RedundancyChangeOp.CreateOp<RecordT> newCreateOp(Comparable<?> id) {

			// The id is cast to String because snapshot signatures are keyed by the encoded record
			// id; any other type throws ClassCastException.
			String encodedId = (String) id;
			AuthTokenRecord.Id authTokenRecordId = AuthTokenRecord.Id.decode(encodedId);
			RecordT theRecord = get(authTokenRecordId).orElseThrow();

			return new RedundancyChangeOp.CreateOp<>(theRecord);
		}

		protected RedundancyChangeOp.ModifyOp<RecordT> newModifyOp(Comparable<?> id, RedundancySignature remoteSig) {

			String encodedId = (String) id;
			AuthTokenRecord.Id authTokenRecordId = AuthTokenRecord.Id.decode(encodedId);
			// The record is read through doGet and sent together with the peer's signature, so the
			// peer receives this node's current copy of the record.
			RecordT theRecord = doGet(authTokenRecordId).orElseThrow();

			return new RedundancyChangeOp.ModifyOp<>(theRecord, remoteSig);
		}

		protected void applyCreateOps(List<RedundancyChangeOp.CreateOp<RecordT>> createOps) {

			// Every create is applied first and the remote events are fired together after the
			// loop; if applyAdd throws, the batch stops and none of its events are fired.
			List<Remote<RecordT>> changeEventContexts = new LinkedList<>();

			for (RedundancyChangeOp.CreateOp<RecordT> createOp : createOps) {

				RecordT theRecord = createOp.getValue();
				Addition<RecordT> changeEvent = Addition.of(theRecord);
				applyAdd(changeEvent);

				Remote<RecordT> changeEventContext = Remote.of(changeEvent);

				changeEventContexts.add(changeEventContext);
			}

			fireChangeEvents(changeEventContexts);
		}

		protected void applyModifyOps(List<RedundancyChangeOp.ModifyOp<RecordT>> modifyOps) {

			List<Remote<RecordT>> changeEventContexts = new LinkedList<>();

			for (RedundancyChangeOp.ModifyOp<RecordT> modifyOp : modifyOps) {

				RecordT newAuthTokenRecord = modifyOp.getValue();
				// Only the id and touched time are taken from the incoming record, so any other
				// field of the local copy is kept unchanged.
				Touch<RecordT> changeEvent = Touch.of(newAuthTokenRecord.getId(), newAuthTokenRecord.getTouched());
				applyTouch(changeEvent);

				Remote<RecordT> changeEventContext = Remote.of(changeEvent);

				changeEventContexts.add(changeEventContext);
			}

			fireChangeEvents(changeEventContexts);
		}

		protected void applyDeleteOps(List<RedundancyChangeOp.DeleteOp> deleteOps) {

			List<Remote<RecordT>> changeEventContexts = new LinkedList<>();

			for (RedundancyChangeOp.DeleteOp deleteOp : deleteOps) {

				// A delete carries only the peer's signature, whose id is the encoded record id.
				String encodedId = (String) deleteOp.getSignature().id();
				AuthTokenRecord.Id authTokenRecordId = AuthTokenRecord.Id.decode(encodedId);
				Removal<RecordT> removeEvent = Removal.of(authTokenRecordId);
				applyRemove(removeEvent);

				Remote<RecordT> changeEventContext = Remote.of(removeEvent);

				changeEventContexts.add(changeEventContext);
			}

			fireChangeEvents(changeEventContexts);
		}

		private void applyAdd(Addition<RecordT> addition) {

			// Requires the manager monitor, which the applyFullState path holds.
			assert Thread.holdsLock(RedundantAuthTokenManager.this);

			RecordT authTokenRecord = addition.getAuthTokenRecord();
			Optional<RecordT> oldAuthTokenRecord = doAdd(authTokenRecord);
			// Adding an id that already exists is treated as a synchronization error, not as an
			// overwrite.
			if (oldAuthTokenRecord.isPresent()) {
				throw new IllegalStateException(String.format("AuthTokenRecord collision when applying addition of '%s'", authTokenRecord));
			}
		}

		private void applyTouch(Touch<RecordT> touch) {

			assert Thread.holdsLock(RedundantAuthTokenManager.this);

			AuthTokenRecord.Id authTokenRecordId = touch.getAuthTokenRecordId();
			Instant timestamp = touch.getTimestamp();

			RecordT oldAuthTokenRecord;
			RecordT newAuthTokenRecord;

			do {
				oldAuthTokenRecord = doGet(authTokenRecordId).orElse(null);
				if (oldAuthTokenRecord == null) {
					throw new IllegalArgumentException(String.format("Touch failed: AuthTokenRecord with ID '%s' does not exist", authTokenRecordId));
				}

				Instant touched = oldAuthTokenRecord.getTouched();
				// The incoming time must be strictly later than the stored one: with 1000 ms
				// stored, 1000 is rejected and 1001 is accepted.
				if (timestamp.isBefore(touched) || timestamp.equals(touched)) {
					throw new IllegalArgumentException(String.format("Touch failed: AuthTokenRecord w/ID '%s' has touch value '%s' which is greater than '%s'", authTokenRecordId, touched, timestamp));
				}

				// Copies the old record, changing only its touched time.
				newAuthTokenRecord = builder(oldAuthTokenRecord)
						.setTouched(timestamp)
						.build();
			} while (update(authTokenRecordId, oldAuthTokenRecord, newAuthTokenRecord));
		}

		private void applyRemove(Removal<RecordT> removal) {

			assert Thread.holdsLock(RedundantAuthTokenManager.this);

			AuthTokenRecord.Id authTokenRecordId = removal.getAuthTokenRecordId();
			Optional<RecordT> oldAuthTokenRecord = doRemove(authTokenRecordId);
			// Removing an id that is not stored throws, just as a duplicate addition does in
			// applyAdd.
			if (oldAuthTokenRecord.isEmpty()) {
				throw new IllegalStateException(String.format("AuthTokenRecord missing when applying removal of '%s'", authTokenRecordId));
			}
		}

		// The restore flag and listener are cleared either when a full state is applied
		// to a master node, or here once this node is an active master.
		private void maybeClearRestoreFlag() {

			// The flag is cleared only when this node is master and active, and compareAndSet
			// ensures the listener is removed at most once.
			if (isMaster() && isActive() && this.restore.compareAndSet(true, false)) {
				// we don't need to listen to the redundancy state anymore
				getContext()
						.getRedundancyManager()
						.removeRedundancyStateListener(this);
			}
		}

		@Override
		public void redundancyStateChanged(RedundancyState newState) {

			// Every state change re-checks whether the restore flag can now be cleared.
			maybeClearRestoreFlag();
		}

		@Override
		public void redundancyConnStatusChanged(ClusterPeerConnectionStatus status) {

			// Connection status changes take the same path, so a node that becomes an active
			// master clears the flag on whichever event comes first.
			maybeClearRestoreFlag();
		}

		private void start() {

			RedundancyManager redundancyManager = getContext().getRedundancyManager();

			// While restoring, listen for redundancy changes so the restore flag can be cleared
			if (this.restore.get()) {
				redundancyManager.addRedundancyStateListener(this);
			}

			// The provider is registered whether or not a restore is pending; the listener is
			// added only while the flag is set.
			redundancyManager.registerSynchronizedStateProvider(this);
		}

		private void stop() {

			RedundancyManager redundancyManager = getContext().getRedundancyManager();

			// Unregistering happens first. The listener is removed only if the flag is still set,
			// because the other two clearing paths have already removed it.
			redundancyManager.unregisterSynchronizedStateProvider(getId());

			if (this.restore.compareAndSet(true, false)) {
				redundancyManager.removeRedundancyStateListener(this);
			}
		}
	}

	public abstract static class Builder<
	RecordT extends AuthTokenRecord,
	RecordBuilderT extends AuthTokenRecord.Builder<RecordT, RecordBuilderT>,
	ManagerT extends RedundantAuthTokenManager<RecordT, RecordBuilderT>,
	ManagerBuilderT extends Builder<RecordT, RecordBuilderT, ManagerT, ManagerBuilderT>>
	extends AuthTokenManager.Builder<RecordT, RecordBuilderT, Redundant<RecordT>, ManagerT, ManagerBuilderT> {

		/**
		 * Stays false unless setRestore is called before build.
		 */
		private boolean restore;

		protected Builder() {}

		public ManagerBuilderT setRestore(boolean restore) {

			this.restore = restore;
			return doGetThis();
		}

		/**
		 * Each concrete builder implements this four-argument form to construct its own manager
		 * type.
		 */
		protected abstract ManagerT build(
				final AuthTokenManager.Context context,
				final AuthTokenManager.Config config,
				final AuthTokenRecordStore<RecordT> authTokenRecordStore,
				final boolean restore);

		@Override
		protected ManagerT build(
				final AuthTokenManager.Context context,
				final AuthTokenManager.Config config,
				final AuthTokenRecordStore<RecordT> authTokenRecordStore) {

			// The base class's three-argument build is routed here, so every manager receives the
			// restore flag stored by setRestore.
			return build(context, config, authTokenRecordStore, this.restore);
		}
	}
}
