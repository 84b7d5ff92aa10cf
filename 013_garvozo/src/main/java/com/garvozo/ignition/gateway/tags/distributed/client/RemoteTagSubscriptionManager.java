package com.garvozo.ignition.gateway.tags.distributed.client;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.PathTree;
import com.garvozo.ignition.common.TagPathUtils;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.config.model.TagReference;
import com.garvozo.ignition.common.tags.config.model.TagReferencePath;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.SecurityTagPath;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.InvalidListenerException;
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.tags.paths.GlobPattern;
import com.garvozo.ignition.common.tags.paths.SourceAlteredTagPath;
import com.garvozo.ignition.common.util.CRCUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.distributed.common.SubscriptionIntent;
import com.garvozo.ignition.gateway.tags.distributed.TagProviderService2;
import com.garvozo.ignition.gateway.tags.distributed.common.SecureSubscriptionUpdate;
import com.garvozo.ignition.gateway.tags.distributed.common.SecureValueChange;
import com.garvozo.ignition.gateway.tags.distributed.common.SubscriptionUpdate;
import com.garvozo.ignition.gateway.tags.model.TagSubscription;
import com.garvozo.ignition.gateway.tags.model.TagSubscriptionChangeEvent;
import com.garvozo.ignition.gateway.tags.model.TagSubscriptionChangeListener;
import com.garvozo.ignition.gateway.tags.model.TagSubscriptionModel;
import com.garvozo.ignition.gateway.tags.reference.TagReferenceStore;
import com.garvozo.ignition.gateway.tags.subscriptions.ActiveSubCollector;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.services.Service;
import com.garvozo.metro.api.services.ServiceState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

class RemoteTagSubscriptionManager {

    private static final int PATH_VALIDATION_DELAY = 10000;
    private static final int SUBSCRIPTION_UPDATE_DELAY = 250;
    private final AtomicLong sessionId = new AtomicLong();

    private final GatewayContext context;
    private final String remoteGWName;
    private final ExecutionManager executionManager;
    private final LoggerEx logger;
    private final LoggerEx valueUpdateLogger;
    private final ReceiverIntent receiver;

    private final Map<SecurityTagPath, TagSubscriptionHolder> subscriptions = new HashMap<>();
    private final WildcardTree wildcardTree = new WildcardTree();
    private final CoalescedSubscriptionChangeOp subModOp = new CoalescedSubscriptionChangeOp();
    private final Map<String, ProviderSubscriptionListener> providerListeners = new HashMap<>();
    private final Map<TagPath, GlobSubscriptionHolder> globSubscriptions = new HashMap<>();

    private final Object lock = new Object();
    private boolean started = false;
    private boolean pathModelSynced = false;
    private long lastSubUpdateTime = 0L;
    private long subscriptionCrc = -1L;
    private Exception lastSyncException = null;
    private ScheduledFuture<?> changeOpFuture;

    private TagSubscriptionModel model;
    private Service<TagProviderService2> service;
    private @Nullable TagReferenceStore tagReferenceStore;



    public RemoteTagSubscriptionManager(GatewayContext context, ExecutionManager executionManager, String remoteGWName, String loggerName) {
        this.context = context;
        this.executionManager = executionManager;
        this.logger = LoggerEx.newBuilder().build(loggerName);
        this.valueUpdateLogger = LoggerEx.newBuilder().build(loggerName + ".ValueUpdates");
        this.receiver = new ReceiverIntent(remoteGWName);
        this.remoteGWName = remoteGWName;
    }


    public void startup(Service<TagProviderService2> service, TagSubscriptionModel model) {
        // started is set before the receiver is registered, so receive() does not reject the first
        // updates.
        started = true;

        this.service = service;
        this.model = model;

        // register the receiver
        context.getGatewayNetworkManager().registerIntent(receiver);

        context.getExecutionManager().register(
            "remote_sub_mgr[%s]".formatted(remoteGWName), "sub_validation",
                        this::executeSubscriptionValidation, PATH_VALIDATION_DELAY);
    }


    public void shutdown() {
        started = false;

        context.getExecutionManager().unRegisterAll( String.format("remote_sub_mgr[%s]", remoteGWName));
        context.getGatewayNetworkManager().unregisterIntent(receiver.getName());

        try {
            ScheduledFuture<?> pending;
            synchronized (subModOp) {
                pending = changeOpFuture;
            }
            if (pending != null) {
                // This waits up to 10 seconds for a pending coalesced change to finish. The op
                // coalescer's monitor is not held meanwhile, so the change can run to completion.
                pending.get(10, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // After an interrupt the scheduled flag is cleared so later ops are not blocked behind
            // a future that will never be awaited.
            subModOp.scheduled = false;
            logger.error("Interrupted while waiting for subscription change operation", e);
        } catch (TimeoutException e) {
            logger.error("Timeout attempting to shutdown subscriptions", e);
        } catch (Exception e) {
            logger.error("Error while waiting for subscription change operation", e);
        }
        this.service = null;

        logger.infof("[%s] Remote tag subscription stopped.", remoteGWName);
    }


    public void registerProvider(String localName, String remoteName) {
        // Provider names are keyed in lower case, so registrations differing only in case count as
        // duplicates.
        String key = localName.toLowerCase();
        if( providerListeners.containsKey(key)) {
            logger.warnf("Tried to registered remote provider '%s' multiple times.", localName);
            return;
        }

        ProviderSubscriptionListener listener = new ProviderSubscriptionListener(localName, remoteName);
        this.providerListeners.put(key, listener);

        model.addListener(localName, listener);
        // Subscriptions that existed before the listener was attached would otherwise never be
        // sent to the remote.
        listener.register(model.getSubscriptions(localName)); // register existing subscription sub
    }


    public void unregisterProvider(String localName) {
        ProviderSubscriptionListener listener = this.providerListeners.remove(localName.toLowerCase());
        if( this.model != null && listener != null) {
            model.removeListener(localName, listener);

            // remove any subscriptions this listener knows about
            listener.shutdown();
        }
    }

    public SubscriptionIntent getSubscriptionIntent() {
        return this.receiver;
    }


    /**
     * @return ServerId of "us", this gateway
     */
    protected String getThisServerId() {
        return context.getGatewayNetworkManager().getServerAddress().toEncodedString();
    }


    /**
     * Set the synchronized state flag. When set to true, will immediately attempt to synchronize subscription state.
     * As a side effect, updates the connection state of all existing subscriptions.
     *
     * @param value value
     */
    public void setConnected(boolean value) {
        synchronized(lock) {
            pathModelSynced = value;
            logger.debugf("setConnected called with value '%b'", value);
            // Connection state is marked as the inverse of the flag, so true clears the
            // disconnected state on every exact, wildcard and glob holder.
            subscriptions.values().forEach(tsh -> tsh.markConnectionState(!value));
            wildcardTree.getAllValues().forEach(wctsh -> wctsh.markConnectionState(!value));
            globSubscriptions.values().forEach(gsh -> gsh.markConnectionState(!value));
        }

        // Validation runs outside the lock so the flag change and holder updates become visible
        // before the remote calls. Validation takes the lock again itself.
        if( value) {
            executeSubscriptionValidation();
        }
    }

    /**
     * Set tag reference store
     *
     * @param tagReferenceStore store
     */
    public void setTagReferenceStore(@Nullable TagReferenceStore tagReferenceStore) {
        this.tagReferenceStore = tagReferenceStore;
    }


    protected void invalidateSession() {
        sessionId.incrementAndGet();
    }


    /**
     * Validates local subscription state.
     */
    protected void executeSubscriptionValidation() {
        try {
            // service must be set by startup() before this runs; a null service throws here, and
            // the catch block handles it like any other sync failure.
            boolean serviceAvailable= service.getState() == ServiceState.Available;
            logger.tracef("Execute subscription validation. Path model sync'd=%s, service available=%s", pathModelSynced, serviceAvailable);

            if( serviceAvailable) {
                synchronized(lock) {
                    TagProviderService2.SubscriptionState state = null;
                    if( pathModelSynced) {
                        long start = System.currentTimeMillis();

                        // check out subscription paths against remote
                        state = service.get().validateSubscription(getThisServerId(), receiver.getName(), sessionId.get(), subscriptionCrc);
                        logger.tracef("Subscription path set validated in %s, result: %s",
                            FormatUtil.formatDurationSince(start), state);

                    }

                    // A null state (path model not synced) is treated like any non-OK result and
                    // forces a full resync.
                    if( state != TagProviderService2.SubscriptionState.OK) {
                        if( pathModelSynced) {
                            logger.warnf("[%s] Subscription path model set detected to be out of sync. Will re-synchronize.", remoteGWName);
                        }

                        pathModelSynced = false;

                        // first clear the server subscriptions to make sure there are no stray listeners on the remote
                        service.get().cancelSubscription(getThisServerId(), receiver.getName());

                        //Invalidate our sessionId and set the subscription
                        this.invalidateSession();
                        SecurityTagPath[] paths = subscriptions.keySet().toArray(new SecurityTagPath[0]);
                        // The CRC is taken over the same key set that is sent, so the next
                        // validateSubscription call compares the remote against exactly this set.
                        subscriptionCrc = CRCUtil.crc(subscriptions.keySet());

                        service.get().modifySubscription(getThisServerId(), receiver.getName(), sessionId.get(), paths, null);
                        // The synced flag is set only after modifySubscription returns. If that
                        // call throws, the catch block leaves the flag false and marks every
                        // holder disconnected.
                        pathModelSynced = true;

                        logger.debugf("Subscribed path set synchronized with remote server. Current path set size: %d", subscriptions.size());
                        if( logger.isTraceEnabled()) {
                            logger.tracef("Subscribed path set: %s", Arrays.toString(paths));
                        }
                    }
                }
            }

            lastSyncException = null;

        } catch (Exception e) {
            pathModelSynced = false;

            // if we get an exception and it's different than the last one logged, log error, otherwise debug
            if( lastSyncException != null && TypeUtilities.equalsIgnoreCase(lastSyncException.getMessage(), e.getMessage())) {
                logger.debug("Error validating remote subscriptions", e);
            } else {
                lastSyncException = e;
                logger.error("Error validating remote tag subscriptions. Repeat errors will be logged on debug. This may be caused by security settings on the remote gateway.", e);
            }

            // mark all subs as disconnected
            synchronized(lock) {
                subscriptions.values().forEach(tsh -> tsh.markConnectionState(true));
                wildcardTree.getAllValues().forEach(wctsh -> wctsh.markConnectionState(true));
                globSubscriptions.values().forEach(gsh -> gsh.markConnectionState(true));
            }
        }
    }


	/**
	 *
	 * @param added new unique subscriptions
	 */
    public void addSubscriptions(Collection<RemoteTagSubscription> added) {
        logger.debugf("Add requested of %d subscriptions", added.size());
        subModOp.add(added);
    }


	/**
	 *
	 * @param added new unique subscriptions
	 */
    private void addSubscriptionsInternal(Collection<RemoteTagSubscription> added) {
		if (added == null || added.isEmpty())
			return;

		synchronized(lock) {
            // Changes coalesced before shutdown can still run afterwards. They fail here instead
            // of re-adding paths, and the coalescer's catch block logs the exception.
            if( !started) {
                throw new IllegalStateException("Failed to add %d remote tag subscription(s)".formatted(added.size()) +
                    "because RemoteTagSubscriptionManager has already been shutdown.");
            }

            Set<SecurityTagPath> toAdd = new HashSet<>();
            for (RemoteTagSubscription s : added) {
                TagPath tagPath = s.getPath();

                SecurityTagPath key = createSubKey(s);

                TagSubscriptionHolder tagHolder = subscriptions.get(key);
                // Only the first subscriber of a path and security context adds a remote key.
                // Later subscribers just join the existing holder.
                if( tagHolder == null) {
                    // no existing holder. create a new one
                    tagHolder = new TagSubscriptionHolder(logger, remoteGWName, s.getPath());
                    subscriptions.put(key, tagHolder);
                    toAdd.add(key);
                }

                tagHolder.add(s);

                if( logger.isTraceEnabled()) {
                    logger.tracef("Added subscription, local=%s, remote=%s", s.getLocalPath(), s.getPath());
                }

                // add any wildcard subscriptions to the wildcard tree
                if( TagPathUtils.isWildcardPath(tagPath)) {
                    // A wildcard is indexed by its parent path. WildcardTree.dispatchValueChange
                    // walks down the received path, so any change under that parent reaches the
                    // holder.
                    TagPath wcPath = tagPath.getParentPath();
                    WildcardSubscriptionHolder wildcardHolder = wildcardTree.get(wcPath);

                    if( wildcardHolder == null) {
                        // no existing holder. create a new one
                        wildcardHolder = new WildcardSubscriptionHolder(logger, remoteGWName, s.getPath());
                        wildcardTree.put(wcPath, wildcardHolder);
                    }

                    wildcardHolder.add(s);

                    if( logger.isTraceEnabled()) {
                        logger.tracef("Added wildcard subscription %s", s.getLocalPath());
                    }
                }
                // add any glob pattern subscriptions
                if (TagPathUtils.isGlobPath(tagPath)) {
                    // A glob is keyed by its full pattern path, and that holder matches incoming
                    // paths against the parsed pattern.
                    TagPath globPath = tagPath;
                    GlobSubscriptionHolder globHolder = globSubscriptions.get(globPath);

                    if (globHolder == null) {
                        // no existing holder. create a new one
                        globHolder = new GlobSubscriptionHolder(logger, remoteGWName, s.getPath());
                        globSubscriptions.put(globPath, globHolder);
                    }

                    globHolder.add(s);

                    if( logger.isTraceEnabled()) {
                        logger.tracef("Added glob subscription %s", s.getLocalPath());
                    }
                }
            }

            // If something changed, notify remote end.
            if( !toAdd.isEmpty() && pathModelSynced) {
                updateRemoteSubscription(toAdd.toArray(new SecurityTagPath[0]), true);
            }
        }
    }


    private SecurityTagPath createSubKey(RemoteTagSubscription sub) {
        return new SecurityTagPath(sub.getPath(), sub.getSecurityContext());
    }


	/**
	 * remove existing subscription
	 * @param removed removed/canceled subscription
     * @param shutdown true if the subscription(s) are to be removed due to shutdown of the originating provider listener,
     *                 false otherwise.
	 */
    public void removeSubscriptions(Collection<RemoteTagSubscription> removed, boolean shutdown) {
        logger.debugf("Remove requested of %d subscriptions, shutdown=%s", removed.size(), shutdown);
        subModOp.remove(removed, shutdown);
    }


	/**
	 *
	 * @param removed removed/canceled subscription
     * @param shutdown true if the subscription(s) are to be removed due to shutdown of the originating provider listener,
     *                 false otherwise.
	 */
    private void removeSubscriptionsInternal(Collection<RemoteTagSubscription> removed, boolean shutdown) {
		if( removed == null || removed.isEmpty())
			return;

		synchronized( lock) {
            Set<SecurityTagPath> toRemove = new HashSet<>();
			for (RemoteTagSubscription s : removed) {
                SecurityTagPath key = createSubKey(s);

                boolean finalRemove = false;
                TagSubscriptionHolder tagHolder = subscriptions.get(key);
                if (tagHolder != null) {
                    if (shutdown) {
                        // On provider shutdown the holder is marked disconnected before the
                        // subscription leaves, so its listeners get a disconnected state rather
                        // than a silent stop.
                        tagHolder.markConnectionState(true);
                    }

                    tagHolder.remove(s);
                    // A remote key is removed only when its last local subscriber goes. Shared
                    // paths stay subscribed on the remote.
                    if (tagHolder.size() == 0) {
                        subscriptions.remove(key);
                        toRemove.add(key);
                        finalRemove = true;
                    }
                }

                if (logger.isTraceEnabled()) {
                    logger.tracef("Removed subscription (found=%s, lastSubscription=%s), local=%s, remote=%s",
                        tagHolder != null, finalRemove, s.getLocalPath(), s.getPath());
                }

                if (TagPathUtils.isWildcardPath(s.getPath())) {
                    TagPath wcPath = s.getPath().getParentPath();
                    WildcardSubscriptionHolder wildcardHolder = wildcardTree.get(wcPath);
                    if (wildcardHolder != null) {
                        wildcardHolder.remove(s);
                        if (wildcardHolder.size() == 0) {
                            wildcardTree.removeIfEmpty(wcPath);
                        }
                    }
                }
                if (TagPathUtils.isGlobPath(s.getPath())) {
                    TagPath globPath = s.getPath();
                    GlobSubscriptionHolder globHolder = this.globSubscriptions.get(globPath);
                    if (globHolder != null) {
                        globHolder.remove(s);
                        if (globHolder.size() == 0) {
                            this.globSubscriptions.remove(globPath);
                        }
                    }
                }
            }

            // If something changed, notify remote end.
            if( !toRemove.isEmpty() && pathModelSynced) {
                updateRemoteSubscription(toRemove.toArray(new SecurityTagPath[0]), false);
            }
		}
	}


	private void updateRemoteSubscription(SecurityTagPath[] keys, boolean isAdd) {
        if (keys == null) {
            return;
        }
        SecurityTagPath[] toAdd = isAdd ? keys : null;
        SecurityTagPath[] toRemove = isAdd ? null : keys;

        try {
            // recompute the CRC when pathset changes
            subscriptionCrc = CRCUtil.crc(subscriptions.keySet());

            // Only bother to modify the remote subscription if we're subscribed
            if( pathModelSynced) {
                service.get().modifySubscription(getThisServerId(), receiver.getName(), sessionId.get(), toAdd, toRemove);

                logger.debugf("%s %d keys to the remote subscription.",
                    (isAdd ? "Added" : "Removed"), keys.length);

                if (logger.isTraceEnabled()) {
                    logger.tracef("%s paths: %s",
                        (isAdd ? "Added" : "Removed"),
                        isAdd ? Arrays.toString(toAdd) : Arrays.toString(toRemove));
                }
            }

        } catch (Exception e) {
            logger.error("Error modifying remote tag subscription.", e);
        }
    }


    /**
	 * process incoming updates from service
	 * @param events array of TagChangeEvent objects
	 */
	public void remoteValuesUpdated(SecureValueChange[] events) {
        if( events == null)
            return;

		try {
			synchronized(lock) {
                // Values are only accepted while the remote path set is known to match ours.
                // Otherwise the session is invalidated so further updates for the old id are
                // rejected in receive(), and the next validation pass resynchronises.
                if( !pathModelSynced) {
                    logger.warn("Remote values updates received, but subscription state cannot be confirmed. Rejecting value updates.");
                    invalidateSession();
                    return;
                }
            }

			if(valueUpdateLogger.isTraceEnabled())
				valueUpdateLogger.tracef("[%s] Received tag change events after %s: %s",
                        remoteGWName, FormatUtil.formatDurationSince(lastSubUpdateTime), Arrays.toString(events));
			else if( valueUpdateLogger.isDebugEnabled())
				valueUpdateLogger.debugf("[%s] Received %d tag change events after %s.",
                        remoteGWName, events.length, FormatUtil.formatDurationSince(lastSubUpdateTime));

			// update the timestamp of last sub update
			lastSubUpdateTime = System.currentTimeMillis();

            synchronized(lock) {
                for( SecureValueChange e : events) {
                    // The lookup key pairs the path with the sender's security hash, so the same path
                    // subscribed under two security contexts is kept and dispatched separately.
                    SecurityTagPath key = new SecurityTagPath(e.getPath(), e.getSecurityHash());
                    TagSubscriptionHolder sub = subscriptions.get(key);

                    if( sub != null) {
                        sub.postUpdate(e);
                    } else {
                        logger.debugf("No subscription for security tag path key '%s'", key);
                    }

                    // Handle wildcard subs
                    wildcardTree.dispatchValueChange(e);
                }
            }

            // Glob dispatch runs once for the whole batch, on a snapshot of the glob holders taken
            // under the lock.
            dispatchGlobValueChange(events);
		} catch(Exception e) {
			valueUpdateLogger.error("Error processing incoming remove values.",e);
		}
	}

    /**
     * Builds active subscription references for subscriptions whose remote path matches the given path.
     */
    public List<TagReference> activeSubscriptions(TagPath path, @Nullable Long activeSince) {
        String partialPath = path.toStringPartial();
        // Matching compares partial path strings, so the security context in the key is ignored
        // and all contexts for the path are included.
        return subscriptions.entrySet().stream()
            .filter(entry -> entry.getKey().getPath().toStringPartial().equals(partialPath))
            .flatMap(entry -> entry.getValue().getListeners().map(sub -> {
                TagReferencePath refPath = sub.localSub.getListener().getSecurityContext().getTagReferencePath();
                return new TagReference(sub.localSub.getPath(), TagReferencePath.from(refPath),
                    TagReference.Type.SUB_ACTIVE, sub.creationDate, QualityCode.Good, 1L);
            }))
            .filter(ref -> !ref.getReferencePath().getLocations().isEmpty())
            .collect(ActiveSubCollector.INSTANCE);
    }

    protected class ReceiverIntent extends SubscriptionIntent {
        public ReceiverIntent(String id) {
            super(id);
        }

        @Override
        public Integer receive(ServerId sourceServerAddr, Object data) throws Exception {
            if(!started)
                throw new Exception("The tag subscription receiver has been shutdown.");

            SecureValueChange[] updates = null;
            if( data instanceof SecureSubscriptionUpdate secureSubUpdated) {
                // A stale subscription id returns 1 without processing the payload; 0 is returned
                // for accepted or unrecognised data.
                if(validateSubscriptionId(sourceServerAddr, secureSubUpdated.getSubscriptionId()))
                    return 1;

                updates = secureSubUpdated.getUpdates();
            }
            else if (data instanceof SubscriptionUpdate subUpdate) {
                if(validateSubscriptionId(sourceServerAddr, subUpdate.getSubscriptionId()))
                    return 1;

                // Plain SubscriptionUpdate values carry no security hash, so they are wrapped with
                // hash 0. They will only match subscription keys whose security context hash is 0.
                updates = Arrays.stream(subUpdate.getUpdates())
                    .map(vc -> new SecureValueChange(vc, 0))
                    .toArray(SecureValueChange[]::new);
            } else {
                logger.tracef("Received unexpected data: %s", data);
            }

            if( updates != null)
                remoteValuesUpdated(updates);

            return 0;
        }

        private boolean validateSubscriptionId(ServerId sourceId, Long id) {
            // Any mismatch with the current session id is rejected, so an update from a session
            // that was invalidated after a resync is dropped rather than applied to the new path
            // set. Returning true means "reject".
            if(RemoteTagSubscriptionManager.this.sessionId.get() != id) {
                logger.warnf("Subscription update received from server '%s' for invalid subscription id '%s'. Current id is '%s'",
                        sourceId, id, sessionId.get());
                return true;
            }
            return false;
        }
    }


    protected class ProviderSubscriptionListener implements TagSubscriptionChangeListener {
        Map<TagSubscription,RemoteTagSubscription> subMap = new HashMap<>();

        private final String localProvider;
        private final String remoteProvider;

        public ProviderSubscriptionListener(String local, String remote) {
            this.localProvider = local;
            this.remoteProvider = remote;
        }

        @Override
        public void subscriptionChanged(TagSubscriptionChangeEvent event) {
            register(event.getAddedSubscriptions());
            unregister(event.getRemovedSubscriptions());

            if(logger.isDebugEnabled())
                logger.debugf("%s[%s/%s] Subscriptions modified. There are currently %d subscriptions",
                    this.localProvider, remoteGWName, this.remoteProvider, subMap.size());
        }

        public void register(Collection<TagSubscription> subscriptions) {
            List<RemoteTagSubscription> changes = new ArrayList<>();
            for( TagSubscription s : subscriptions) {
                RemoteTagSubscription r = new RemoteTagSubscription(s, this.remoteProvider);
                changes.add(r);
                subMap.put(s, r);

                if (tagReferenceStore != null) {
                    tagReferenceStore.store(new TagReference(
                        r.getPath(), r.localSub.getListener().getSecurityContext().getTagReferencePath(),
                        TagReference.Type.SUB, r.creationDate, QualityCode.Good, 1L
                    ));
                }
            }

            if( !changes.isEmpty())
                addSubscriptions(changes);
        }

        public void unregister(Collection<TagSubscription> subscriptions) {
            List<RemoteTagSubscription> changes = new ArrayList<>();
            for( TagSubscription s : subscriptions) {
                RemoteTagSubscription r = subMap.remove(s);
                if( r != null)
                    changes.add(r);
            }

            if( !changes.isEmpty())
                removeSubscriptions(changes, false);
        }

        /**
         * Destroys this object and removes any subscriptions it knows about
         */
        public void shutdown() {
            if( !subMap.isEmpty()) {
                List<RemoteTagSubscription> toRemove = new ArrayList<>(subMap.values());
                subMap.clear();
                removeSubscriptions(toRemove, true);
            }
        }
    }


    public class RemoteTagSubscription {
        TagSubscription localSub;
        TagPath remotePath;
        SecurityContext securityContext;
        /**
         * -1 marks "not yet computed". A context whose real hashCode is -1 is simply recomputed on
         * every call.
         */
        int securityContextHash = -1;
        final long creationDate;

        public RemoteTagSubscription(TagSubscription localSub, String remoteProvider) {
            this.localSub = localSub;
            this.remotePath = new SourceAlteredTagPath(localSub.getPath(), remoteProvider);

            creationDate = (new Date()).getTime();
        }

        public TagPath getLocalPath() {
            return this.localSub.getPath();
        }

        public TagPath getPath() {
            return this.remotePath;
        }

        public SecurityContext getSecurityContext() {
            if (securityContext == null) {
                // The tag reference path is stripped from the security context, so subscriptions
                // that differ only in that path share one key and one remote subscription.
                securityContext = localSub.getListener().getSecurityContext().replaceTagReferencePath(null);
            }
            return securityContext;
        }

        public int getSecurityHash() {
            if( securityContextHash == -1) {
                securityContextHash = getSecurityContext().hashCode();
            }
            return securityContextHash;
        }


        protected boolean isApplicable(Property<?> incoming) {
            Property<?> ourProp = getLocalPath().getProperty();

            // A missing or Value property on either side counts as a Value update. Any other
            // property must match exactly.
            if( incoming == null || WellKnownTagProps.Value.equals(incoming)) {
                // if we know about an alternate property, ignore value updates
                return ourProp == null || WellKnownTagProps.Value.equals(ourProp);

            } else {
                // incoming property exists, only apply if we have a matching known property
                return ourProp != null && ourProp.equals(incoming);

            }
        }


        public void fireEvent(TagPath path, QualifiedValue value) throws InvalidListenerException {
            // Check property already before doing any further work
            if( !isApplicable(path.getProperty()))
                return;

            // For glob subscriptions, an event on the glob path itself is forwarded only when its
            // quality is bad and it is not the synthetic disconnect value, so only real failures
            // of the pattern reach the listener.
            if (TagPathUtils.isGlobPath(path) && TagPathUtils.isGlobPath(this.remotePath)) {
                boolean syntheticDisconnectStale = value == SubscriptionHolder.DISCONNECTED_VALUE;
                if (value.getQuality().isGood() || syntheticDisconnectStale) {
                    return;
                }
            }
            // If this is a top-level wildcard sub, change the received path to the sub path
            // by making a new path that has the local source name. Ex: [local] replaced with [remote]
            TagPath localPath = !TagPathUtils.isWildcardPath(remotePath) && !TagPathUtils.isGlobPath(this.remotePath)
                ? localSub.getPath()
                : new SourceAlteredTagPath(path, localSub.getPath().getSource());

            TagChangeEvent evt = new TagChangeEvent(localPath, value);

            if( logger.isTraceEnabled())
                logger.tracef("[%s] Firing tag change event on '%s' : %s", remoteGWName, this.localSub.getPath(), evt);

            localSub.getListener().tagChanged(evt);
        }
    }


    /**
     * Op coalescer that accumulates subscription change operations into larger, unified collection of
     * add/remove ops after a brief wait time.<br/>
     *
     * There are several important aspects of this class to be aware of:
     * <ul>
     *     <li>
     *         The op list, {@link #ops}, is built up over time in response to client app activity. As this
     *         list grows, all remove/add/shutdown ops are always appended in discrete ops. This class will
     *         never try to coalesce ops in the list via subsequent inspection.
     *     </li>
     *     <li>
     *         A new ops list will be swapped in the instant the coalesced runnable starts and {@link #run()}
     *         is called. This new list will be used to accumulate update operations while the subscription
     *         state is actually updated (which includes all logging, event subscription operations, and the
     *         final validations and modify calls that ultimately end in blocking i/o operations).
     *     </li>
     *     <li>
     *         Every new op triggers {@link #maybeSchedule()} which ensures a coalesced op will be
     *         scheduled for execution focus {@link #SUBSCRIPTION_UPDATE_DELAY}
     *         from the time of the first op is added to the new op list.
     *     </li>
     *     <li>
     *         The coalesced run() method itself will consume the first set of ops, preventing the the ops in
     *         that list from changing. Any ops added while this list is being processed will be scheduled for
     *         execution upon completion of the subscription processing in a new op list. Once the run method
     *         completes, that new list is consumed in the subsequent execution.
     *     </li>
     *     <li>
     *         When the app is not subscribing to or unsubscribing from remote paths, there is 0
     *         overhead in this system.
     *     </li>
     * </ul>
     */
    protected class CoalescedSubscriptionChangeOp implements Runnable {
        List<SubscriptionOp> ops = new ArrayList<>();
        volatile boolean scheduled = false;

        public CoalescedSubscriptionChangeOp() {}

        public void add(Collection<RemoteTagSubscription> subs) {
            if( subs == null || subs.isEmpty()) {
                return;
            }

            synchronized( this) {
                ops.addAll(SubscriptionOp.add(subs));
                maybeSchedule();
            }
        }

        public void remove(Collection<RemoteTagSubscription> subs, boolean shutdown) {
            if( subs == null || subs.isEmpty()) {
                return;
            }

            synchronized( this) {
                if(shutdown) {
                    ops.addAll(SubscriptionOp.shutdown(subs));
                } else{
                    ops.addAll(SubscriptionOp.remove(subs));
                }

                maybeSchedule();
            }
        }

        protected void maybeSchedule() {
            synchronized(this) {
                if(!(scheduled || ops.isEmpty())) {
                    scheduled = true;
                    long delay = SUBSCRIPTION_UPDATE_DELAY;

                    logger.debugf("Scheduling subscription update for %d ms", delay);
                    try {
                        // Only the first op after an idle period schedules a run. Later ops within
                        // 250 ms ride along in the same batch because scheduled is already true.
                        changeOpFuture = executionManager.executeOnce(this, delay, TimeUnit.MILLISECONDS);
                    } catch( RejectedExecutionException e){
                        logger.warn("Unable to schedule subscription execution, executing update immediately", e);
                        // If the executor rejects the task, the batch runs on the caller's thread
                        // while this monitor is held. Ops are swapped out under the same monitor,
                        // so this is re-entrant rather than a deadlock.
                        run();
                    }
                }
            }
        }

        @Override
        public void run() {
            try {
                List<SubscriptionOp> ops;
                synchronized( this) {
                    // The op list is swapped under the monitor so new ops collect in a fresh list
                    // while this batch does its blocking remote calls outside it.
                    ops = this.ops;
                    this.ops = new ArrayList<>();
                }


                HashMap<TagSubscription,RemoteTagSubscription> add = new HashMap<>();
                ArrayList<RemoteTagSubscription> remove = new ArrayList<>();
                ArrayList<RemoteTagSubscription> shutdown = new ArrayList<>();

                for(SubscriptionOp op : ops) {
                    TagSubscription localSub = op.sub().localSub;

                    switch (op.action()) {
                        // add is keyed by local subscription, so an add followed by a remove or
                        // shutdown in the same batch cancels the add. The remove is still applied
                        // and finds nothing if the add was never processed.
                        case ADD -> add.put(localSub, op.sub());
                        case REMOVE -> {
                            add.remove(localSub);
                            remove.add(op.sub());
                        }
                        case SHUTDOWN  -> {
                            add.remove(localSub);
                            shutdown.add(op.sub());
                        }
                    }
                }

                logger.debugf("Executing subscription update for %d added items, %d removed, %d shutdown",
                    add.size(), remove.size(), shutdown.size());

                // Removals run before additions. A subscription removed then re-added in one batch
                // ends up added, and a freed remote key is released before any new keys are
                // requested.
                removeSubscriptionsInternal(remove, false);
                removeSubscriptionsInternal(shutdown, true);
                addSubscriptionsInternal(add.values());

            } catch(Exception e) {
                logger.error("Unexpected error managing remote provider subscriptions.",e);
            }

            synchronized( this) {
                // reset scheduled flag before checking ops again
                scheduled = false;
                maybeSchedule();
            }
        }
    }


    private record SubscriptionOp(RemoteTagSubscription sub, Action action) {
        enum Action {ADD, REMOVE, SHUTDOWN}
        static Collection<SubscriptionOp> add(Collection<RemoteTagSubscription> subs) {
            return subs.stream().map(sub -> new SubscriptionOp(sub, Action.ADD)).collect(Collectors.toList());
        }
        static Collection<SubscriptionOp> remove(Collection<RemoteTagSubscription> subs) {
            return subs.stream().map(sub -> new SubscriptionOp(sub, Action.REMOVE)).collect(Collectors.toList());
        }
        static Collection<SubscriptionOp> shutdown(Collection<RemoteTagSubscription> subs) {
            return subs.stream().map(sub -> new SubscriptionOp(sub, Action.SHUTDOWN)).collect(Collectors.toList());
        }
    }


    protected static class WildcardTree extends PathTree<TagPath, WildcardSubscriptionHolder> {
        public WildcardTree() {
            super();
        }

        /**
         * Traverses the wildcard tree and notifies any upstream nodes that match aspects of the path.
         * @param value change value to check upstream of
         */
        public void dispatchValueChange(SecureValueChange value) {
            TagPath vcPath = value.getPath();
            TreeNode n = this.getRoot();
            int i = 0;

            // loop under two cases:
            //  - We have a tree node and haven't not reached the end of the value change path
            //  - We have a tree node and have exhausted components in this table
            // Reason being that our tree may have wildcard paths, so we could still have subscriptions
            // that apply to the received path without perfectly being the same length. Ex: rec=T/wc=T/*/*
            while(n != null && i < vcPath.getPathLength()) {
                if( n.getLeafValue() != null)
                    n.getLeafValue().postUpdate(value);

                n = n.getChild(vcPath.getPathComponent(i));
                i++;
            }
        }


        /**
         * Returns a list of all WildcardSubscriptionHolder instances currently in the tree.
         *
         * @return list of all values in the wildcard subscription tree
         */
        public List<WildcardSubscriptionHolder> getAllValues() {
            List<WildcardSubscriptionHolder> values = new LinkedList<>();
            enumerateValues(getRoot(), values);
            return values;
        }


        /**
         * Recursively enumerates all values in the tree and adds them to the values list.
         *
         * @param node current node in recursion or null for termination
         * @param values output list of all values in tree
         */
        protected void enumerateValues(TreeNode node, List<WildcardSubscriptionHolder> values) {
            if( node == null)
                return;

            if( node.getLeafValue() != null)
                values.add(node.getLeafValue());

            node.getChildNodes().values().forEach(n -> enumerateValues(n, values));
        }
    }

    /**
     * Class to hold subscriptions that match glob patterns.
     *
     */
    protected static class GlobSubscriptionHolder extends WildcardSubscriptionHolder {
        // glob pattern this holder represents
        private final GlobPattern pattern;

        public GlobSubscriptionHolder(LoggerEx logger, String remoteGwName, TagPath path) {
            super(logger, remoteGwName, path);
            this.pattern = GlobPattern.parse(path);
        }

        /**
         * Dispatches a value change event to the glob subscription holder. Ignores events for
         * paths that match the glob pattern itself, but others conforms to the glob pattern.
         *
         * @param value change to patch against the glob pattern
         */
        public void dispatchValueChange(SecureValueChange value) {
            // An event whose path is exactly this glob pattern is not posted here. Such events
            // reach subscribers through the exact-path holder instead.
            if(TagPathUtils.isGlobPath(value.getPath()) && value.getPath().equals(remotePath)) {
                // Never post glob patterns that match our glob sub path
                return;
            }
            if (pattern.matches(value.getPath())) {
                postUpdate(value);
            }
        }
    }

    private void dispatchGlobValueChange(SecureValueChange[] events) {
        List<GlobSubscriptionHolder> holders;
        // Holders are copied under the lock and dispatched outside it, so slow listeners do not
        // block subscription changes. A holder removed during dispatch may still receive this
        // batch.
        synchronized(this.lock) {
            if (this.globSubscriptions.isEmpty()) {
                return;
            }
            holders = new ArrayList<>(this.globSubscriptions.values());
        }

        for (SecureValueChange event : events) {
            for (GlobSubscriptionHolder holder : holders) {
                holder.dispatchValueChange(event);
            }
        }
    }
}
