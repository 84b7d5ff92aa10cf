/*
 * Connects local tag subscriptions to a remote gateway's tag provider and routes the remote value
 * updates back to local listeners. A ProviderSubscriptionListener for each local provider turns
 * model changes into RemoteTagSubscription wrappers. CoalescedSubscriptionChangeOp batches these
 * and, after a short delay, applies them to exact-path holders keyed by SecurityTagPath and to
 * wildcard holders in a WildcardTree, sending added or removed keys to the remote service.
 * Incoming updates arrive through ReceiverIntent, are checked against the current session id and
 * fan out to the matching holders, which fire TagChangeEvents. A periodic validation
 * resynchronizes the whole key set when it is out of sync, and a lost connection pushes a stale
 * value to every listener.
 */
package com.garvozo.ignition.gateway.tags.distributed.client;

import com.garvozo.ignition.common.PathTree;
import com.garvozo.ignition.common.TagPathUtils;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.SecurityTagPath;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.InvalidListenerException;
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.tags.paths.SourceAlteredTagPath;
import com.garvozo.ignition.common.util.CRCUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.distributed.common.SubscriptionIntent;
import com.garvozo.ignition.gateway.tags.distributed.TagProviderService2;
import com.garvozo.ignition.gateway.tags.distributed.TagProviderService2.SubscriptionState;
import com.garvozo.ignition.gateway.tags.distributed.common.SecureSubscriptionUpdate;
import com.garvozo.ignition.gateway.tags.distributed.common.SecureValueChange;
import com.garvozo.ignition.gateway.tags.distributed.common.SubscriptionUpdate;
import com.garvozo.ignition.gateway.tags.model.TagSubscription;
import com.garvozo.ignition.gateway.tags.model.TagSubscriptionChangeEvent;
import com.garvozo.ignition.gateway.tags.model.TagSubscriptionChangeListener;
import com.garvozo.ignition.gateway.tags.model.TagSubscriptionModel;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.services.Service;
import com.garvozo.metro.api.services.ServiceState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Stream;

import static com.garvozo.ignition.common.FormatUtil.formatDurationSince;
import static com.garvozo.ignition.common.TagPathUtils.isWildcardPath;
import static com.garvozo.ignition.common.TypeUtilities.equalsIgnoreCase;

/**
 * Manages outgoing and incoming subscriptions for Provider-to-Provider transferSubscription. <p>
 */
class RemoteTagSubscriptionManager {

    /**
     * One shared instance, so holders can tell an already published disconnect by reference
     * comparison with lastPublished.
     */
    private static final QualifiedValue DISCONNECTED_VALUE = QualifiedValue.STALE.derive();

    // Default value to trigger subscription path model validation every x ms
    private static final int PATH_VALIDATION_DELAY = 10000;

    // Default value to wait to include modifications to the remote subscription model
    private static final int SUBSCRIPTION_UPDATE_DELAY = 250;

    /**
     * Wraps one local subscription with the same path re-targeted to the remote provider. The
     * security context and its hash are read lazily from the local listener on first use and then
     * cached.
     */
    protected class RemoteTagSubscription {

        TagSubscription localSub;
        TagPath remotePath;
        SecurityContext securityContext;
        /**
         * -1 means "not yet computed"; getSecurityHash fills it from the security context on first
         * call.
         */
        int securityContextHash = -1;

        public RemoteTagSubscription(TagSubscription localSub, String remoteProvider) {
            this.localSub = localSub;
            // Only the source of the path changes: folders, tag name and property stay the same,
            // and the provider becomes remoteProvider.
            remotePath = new SourceAlteredTagPath(localSub.getPath(), remoteProvider);
        }

        public TagPath getLocalPath() {
            return localSub.getPath();
        }

        public TagPath getPath() {
            return remotePath;
        }

        public SecurityContext getSecurityContext() {
            if (securityContext == null) {
                securityContext = localSub.getListener().getSecurityContext();
            }
            return securityContext;
        }

        public int getSecurityHash() {
            if (securityContextHash == -1) {
                securityContextHash = getSecurityContext().hashCode();
            }

            return securityContextHash;
        }

        /**
         * Checks if the given property matches the subscriptions property key. We need this check
         * because clients are not always good about specifying property keys. Eg, if a client subscribes to
         * "value" but a path with "alarm_state" is updated, we do not need to report that update.
         *
         * @param incoming the property to check.
         * @return true if the given property matches this subscriptions property.
         */
        protected boolean isApplicable(Property<?> incoming) {
            // Example: a subscription with no property and an update for the Value property gives
            // true. An update for any other property gives false unless this subscription names
            // that same property.
            Property<?> ourProp = getLocalPath().getProperty();

            // Incoming null property means "default value", ie value
            if (incoming == null || WellKnownTagProps.Value.equals(incoming)) {
                return (ourProp == null || WellKnownTagProps.Value.equals(ourProp));
            }

            return ourProp != null && ourProp.equals(incoming);
        }

        public void fireEvent(TagPath path, QualifiedValue value) throws InvalidListenerException {
            if (!isApplicable(path.getProperty())) {
                return;
            }

            // For a wildcard subscription, the incoming concrete path is moved back to the local
            // source, so the listener learns which tag changed. Otherwise the subscription's own
            // local path is reported.
            TagPath localPath = TagPathUtils.isWildcardPath(remotePath) ?
                    new SourceAlteredTagPath(path, localSub.getPath().getSource()) :
                    localSub.getPath();

            TagChangeEvent evt = new TagChangeEvent(localPath, value);

            if (logger.isTraceEnabled()) {
                logger.tracef("[%s] Firing tag change event on '%s' : %s", remoteGWName, localSub.getPath(), evt);
            }
            // An InvalidListenerException from the listener propagates to the holder, which drops
            // this subscription.
            localSub.getListener().tagChanged(evt);
        }
    }

    /**
     * Network intent, named after the remote gateway, that receives pushed value updates. It
     * returns 1 when the session id is stale and 0 otherwise, including for data types it does not
     * recognise.
     */
    protected class ReceiverIntent extends SubscriptionIntent {

        public ReceiverIntent(String id) {
            super(id);
        }

        @Override
        public Integer receive(ServerId sourceServerAddr, Object data) throws Exception {
            // started is set by startup and cleared by shutdown, so pushes that arrive after
            // shutdown are refused.
            if (!started) {
                throw new Exception("The tag subscription receiver has been shutdown.");
            }

            // Anonymous inline function to check subscription ids and log bad ids
            Function<Long, Boolean> badSubscriptionId = aLong -> {
                // invalidateSession increments sessionId on every resync or rejected batch, so
                // updates tagged with an older id are discarded here.
                if (sessionId.get() != aLong) {
                    logger.warnf("Subscription update received from server '%s' for invalid subscription id '%s'. " +
                            "Current id is '%s'", sourceServerAddr, aLong, sessionId.get());

                    return true;
                }
                return false;
            };

            SecureValueChange[] updates = null;

            if (data instanceof SecureSubscriptionUpdate) {
                SecureSubscriptionUpdate su = (SecureSubscriptionUpdate) data;
                if (badSubscriptionId.apply(su.getSubscriptionId())) {
                    return 1;
                }

                updates = su.getUpdates();
            } else if (data instanceof SubscriptionUpdate) {
                SubscriptionUpdate su = (SubscriptionUpdate) data;
                if (badSubscriptionId.apply(su.getSubscriptionId())) {
                    return 1;
                }

                // Convert to a secure subscription update with a security hash of zero
                updates = Arrays.stream(su.getUpdates())
                        .map(vc -> new SecureValueChange(vc, 0))
                        .toArray(SecureValueChange[]::new);
            } else {
                logger.tracef("Received unexpected data: %s", data);
            }

            if (updates != null) {
                remoteValuesUpdated(updates);
            }

            // Unrecognised data is only traced and still answered with 0.
            return 0;
        }
    }

    /**
     * Groups every RemoteTagSubscription that shares one key. Subclasses keep the last real and
     * last published values. The copy-on-write list lets the fire streams iterate a snapshot while
     * removeAll and remove change the list.
     */
    protected abstract class AbstractTagSubscriptionHolder {

        protected TagPath path;
        protected List<RemoteTagSubscription> listeners = new CopyOnWriteArrayList<>();

        public AbstractTagSubscriptionHolder(TagPath path) {
            this.path = path;
        }

        public abstract void markConnectionState(boolean isBad);

        public int size() {
            synchronized (this) {
                return listeners.size();
            }
        }

        /**
         * The base behaviour never replays a value to a newly added subscription.
         */
        protected boolean shouldFireForNewSubscription(TagPath path) {
            return false;
        }

        protected abstract QualifiedValue getLastPublished(TagPath path);

        public void add(RemoteTagSubscription sub) {
            synchronized (this) {
                // This is checked before the new listener is added. In TagSubscriptionHolder the
                // first subscriber of an empty holder gets no replay, while a second subscriber
                // receives the last published value at once.
                boolean fireEvent = shouldFireForNewSubscription(sub.getPath());
                listeners.add(sub);
                if (fireEvent) {
                    try {
                        sub.fireEvent(path, getLastPublished(sub.getPath()));
                    } catch (InvalidListenerException ile) {
                        logger.debugf("Tag subscription '%s' reported invalid listener.", sub);
                        listeners.remove(sub);
                    }
                }
            }
        }

        public void remove(RemoteTagSubscription sub) {
            synchronized (this) {
                listeners.remove(sub);
            }
        }

        public abstract void postUpdate(SecureValueChange change);

        protected abstract void saveLastPublished(TagPath path, QualifiedValue value);

        protected void fireEvent(TagPath path, QualifiedValue v, int securityHash) {
            // Only subscriptions whose own security hash equals the update's hash get it. For
            // example, an update converted from a plain SubscriptionUpdate carries hash 0 and
            // reaches only subscriptions whose context hashes to 0.
            fireEventTo(path, v, listeners.stream().filter(sub -> securityHash == sub.getSecurityHash()));
        }

        protected void fireEventIgnoreSecurity(TagPath path, QualifiedValue v) {
            fireEventTo(path, v, listeners.stream());
        }

        private void fireEventTo(TagPath path, QualifiedValue v, Stream<RemoteTagSubscription> toUpdate) {
            // The value is recorded as published before delivery, even if the filter lets no
            // subscription through.
            saveLastPublished(path, v);

            List<RemoteTagSubscription> badSubscriptions = new ArrayList<>();

            toUpdate.forEach(sub -> {
                try {
                    sub.fireEvent(path, v);
                } catch (InvalidListenerException ile) {
                    badSubscriptions.add(sub);
                } catch (Exception ex) {
                    logger.error(String.format("[%s] Error fire tag change event for tag '%s'", remoteGWName, path), ex);
                }
            });

            // Subscriptions that threw InvalidListenerException are removed after the loop; any
            // other exception is only logged, and that subscription stays.
            listeners.removeAll(badSubscriptions);
        }
    }

    /**
     * Holder for one exact key. lastRealValue is the latest value from the remote, and
     * lastPublished is the latest value delivered, whether real or disconnected.
     */
    protected class TagSubscriptionHolder extends AbstractTagSubscriptionHolder {

        QualifiedValue lastRealValue = DISCONNECTED_VALUE;
        QualifiedValue lastPublished = null;

        public TagSubscriptionHolder(TagPath path) {
            super(path);
        }

        @Override
        public void markConnectionState(boolean isBad) {
            synchronized (this) {
                QualifiedValue toSet;
                // Example: a disconnect while a real value is published fires DISCONNECTED_VALUE,
                // reconnecting fires lastRealValue, and a second disconnect fires nothing. A
                // holder that never received data publishes DISCONNECTED_VALUE on the first call
                // either way, because lastPublished starts as null.
                if (isBad) {
                    toSet = DISCONNECTED_VALUE;
                } else {
                    toSet = lastRealValue;
                }

                // Only fire if we've changed connection state
                if (toSet != lastPublished) {
                    fireEventIgnoreSecurity(path, toSet);
                }
            }
        }

        @Override
        protected boolean shouldFireForNewSubscription(TagPath path) {
            // Fire an event if there are listeners and a previously published value
            return !listeners.isEmpty() && lastPublished != null;
        }

        @Override
        protected QualifiedValue getLastPublished(TagPath path) {
            return lastPublished;
        }

        @Override
        protected void saveLastPublished(TagPath path, QualifiedValue v) {
            lastPublished = v;
        }

        @Override
        public void postUpdate(SecureValueChange e) {
            synchronized (this) {
                lastRealValue = e.getValue();
                // Security is ignored here because the holder's key already includes it, so every
                // listener of this holder gets the value.
                fireEventIgnoreSecurity(e.getPath(), lastRealValue);
            }
        }
    }

    /**
     * Holder for the tags under one wildcard. For each concrete path it caches the last real
     * value, the last published value and the security hash of the most recent update.
     */
    protected class WildcardTagSubscriptionHolder extends AbstractTagSubscriptionHolder {

        private final Map<TagPath, CachedValues> valueCache = new HashMap<>();

        public WildcardTagSubscriptionHolder(TagPath path) {
            super(path);
        }

        @Override
        public void markConnectionState(boolean isBad) {
            // Values are collected before firing, because firing writes lastPublished back into
            // valueCache through saveLastPublished while the map is being iterated.
            Map<TagPath, QualifiedValue> toFire = new HashMap<>();

            synchronized (this) {
                for (Entry<TagPath, CachedValues> e : valueCache.entrySet()) {
                    QualifiedValue toSet;
                    if (isBad) {
                        toSet = DISCONNECTED_VALUE;
                    } else {
                        toSet = e.getValue().lastRealValue;
                    }

                    // Only enqueue values that have changed since the last update
                    if (toSet != e.getValue().lastPublished) {
                        toFire.put(e.getKey(), toSet);
                    }
                }

                for (Entry<TagPath, QualifiedValue> e : toFire.entrySet()) {
                    // A disconnect ignores security, so every listener sees it regardless of
                    // context; a restored value goes only to listeners of its security hash.
                    if (isBad) {
                        fireEventIgnoreSecurity(e.getKey(), e.getValue());
                    } else {
                        // A restored value reuses the security hash stored with that path's most
                        // recent update.
                        fireEvent(e.getKey(), e.getValue(), valueCache.get(e.getKey()).securityHash);
                    }
                }
            }
        }

        @Override
        protected QualifiedValue getLastPublished(TagPath path) {
            CachedValues v = valueCache.get(path);
            return v == null ? null : v.lastPublished;
        }

        @Override
        protected void saveLastPublished(TagPath path, QualifiedValue v) {
            // Creates the cache entry if it is missing, so a path gets an entry the first time a
            // value is published for it.
            valueCache.computeIfAbsent(path, k -> new CachedValues()).lastPublished = v;
        }

        @Override
        public void postUpdate(SecureValueChange e) {
            synchronized (this) {
                // The first update for a concrete path creates its entry. From then on
                // markConnectionState covers that path on disconnect and reconnect.
                CachedValues cached = valueCache.computeIfAbsent(e.getPath(), k -> new CachedValues());
                cached.lastRealValue = e.getValue();
                cached.securityHash = e.getSecurityHash();
                fireEvent(e.getPath(), e.getValue(), e.getSecurityHash());
            }
        }

        protected class CachedValues {

            QualifiedValue lastRealValue = DISCONNECTED_VALUE;
            QualifiedValue lastPublished = null;
            int securityHash;
        }
    }

    /**
     * Path tree whose nodes hold wildcard holders, stored under the parent path of each wildcard
     * subscription.
     */
    protected static class WildcardTree extends PathTree<TagPath, WildcardTagSubscriptionHolder> {

        public WildcardTree() {
        }

        public void dispatchValueChange(SecureValueChange value) {
            TagPath vcPath = value.getPath();

            TreeNode n = getRoot();
            int i = 0;

            // Example: an update whose path has components a, b, c posts to holders at the root,
            // at a and at a/b. The loop then stops when i reaches 3, before checking the node for
            // the full path.
            while (n != null && i < vcPath.getPathLength()) {
                if (n.getLeafValue() != null) {
                    n.getLeafValue().postUpdate(value);
                }

                n = n.getChild(vcPath.getPathComponent(i));
                i++;
            }
        }

        public List<WildcardTagSubscriptionHolder> getAllValues() {
            List<WildcardTagSubscriptionHolder> values = new LinkedList<>();
            enumerateValues(getRoot(), values);
            return values;
        }

        /**
         * Depth-first: a node's holder is listed before the holders of its children.
         */
        protected void enumerateValues(TreeNode node, List<WildcardTagSubscriptionHolder> values) {
            if (node == null) {
                return;
            }

            if (node.getLeafValue() != null) {
                values.add(node.getLeafValue());
            }

            node.getChildNodes().values().forEach(n -> enumerateValues(n, values));
        }
    }

    /**
     * One listener per local provider. subMap keeps the wrapper created for each local
     * subscription, so a removal event hands back the same wrapper object that was added.
     */
    protected class ProviderSubscriptionListener implements TagSubscriptionChangeListener {

        Map<TagSubscription, RemoteTagSubscription> subMap = new HashMap<>();
        private final String localProvider;
        private final String remoteProvider;

        public ProviderSubscriptionListener(String local, String remote) {
            localProvider = local;
            remoteProvider = remote;
        }

        @Override
        public void subscriptionChanged(TagSubscriptionChangeEvent event) {
            // Additions are queued before removals within one change event.
            register(event.getAddedSubscriptions());
            unregister(event.getRemovedSubscriptions());

            if (logger.isDebugEnabled()) {
                logger.debugf("%s[%s/%s] Subscriptions modified. There are currently %d subscriptions",
                        localProvider, remoteGWName, remoteProvider, subMap.size());
            }
        }

        public void register(Collection<TagSubscription> subscriptions) {
            List<RemoteTagSubscription> changes = new ArrayList<>();
            for (TagSubscription s : subscriptions) {
                RemoteTagSubscription r = new RemoteTagSubscription(s, remoteProvider);
                changes.add(r);
                subMap.put(s, r);
            }

            if (!changes.isEmpty()) {
                addSubscriptions(changes);
            }
        }

        public void unregister(Collection<TagSubscription> subscriptions) {
            List<RemoteTagSubscription> changes = new ArrayList<>();
            for (TagSubscription s : subscriptions) {
                RemoteTagSubscription r = subMap.remove(s);
                if (r != null) {
                    changes.add(r);
                }
            }

            if (!changes.isEmpty()) {
                removeSubscriptions(changes, false);
            }
        }

        public void shutdown() {
            if (!subMap.isEmpty()) {
                List<RemoteTagSubscription> toRemove = new ArrayList<>(subMap.values());
                subMap.clear();
                // The shutdown flag makes each holder mark itself disconnected before these
                // subscriptions are removed.
                removeSubscriptions(toRemove, true);
            }
        }

        /**
         * Maps a path from the remote side back onto the local provider as its source.
         */
        protected TagPath transformPathFromRemote(TagPath path) {
            return new SourceAlteredTagPath(path, localProvider);
        }
    }

    /**
     * Buffers adds and removes from any thread and keeps at most one pending run scheduled. After
     * SUBSCRIPTION_UPDATE_DELAY ms, run applies the adds, then the removes, then the shutdown
     * removes.
     */
    protected class CoalescedSubscriptionChangeOp implements Runnable {

        List<RemoteTagSubscription> added = new ArrayList<>();
        List<RemoteTagSubscription> removed = new ArrayList<>();
        List<RemoteTagSubscription> shutdownRemoved = new ArrayList<>();

        volatile boolean scheduled = false;

        public void add(Collection<RemoteTagSubscription> subs) {
            if (subs == null || subs.isEmpty()) {
                return;
            }

            synchronized (this) {
                added.addAll(subs);
                maybeSchedule();
            }
        }

        public void remove(Collection<RemoteTagSubscription> subs, boolean shutdown) {
            if (subs == null || subs.isEmpty()) {
                return;
            }

            synchronized (this) {
                if (shutdown) {
                    shutdownRemoved.addAll(subs);
                } else {
                    removed.addAll(subs);
                }

                maybeSchedule();
            }
        }

        protected void maybeSchedule() {
            synchronized (this) {
                // Schedules only when nothing is pending and there is work. For example, three add
                // calls within 250 ms lead to a single run.
                if (!scheduled && (!added.isEmpty() || !removed.isEmpty() || !shutdownRemoved.isEmpty())) {
                    scheduled = true;
                    long delay = SUBSCRIPTION_UPDATE_DELAY;
                    logger.debugf("Scheduling subscription update for %d ms", delay);
                    context.getExecutionManager().executeOnce(this, delay);
                }
            }
        }

        @Override
        public void run() {
            try {
                List<RemoteTagSubscription> toAdd, toRem, toRemSD;
                // Callers keep appending to fresh lists while this run applies the old ones
                // outside the monitor.
                synchronized (this) {
                    // Swap the buffers
                    toAdd = added;
                    toRem = removed;
                    toRemSD = shutdownRemoved;

                    added = new ArrayList<>();
                    removed = new ArrayList<>();
                    shutdownRemoved = new ArrayList<>();
                }

                logger.debugf(
                    "Executing subscription update for %d added items, %d removed, %d shutdown",
                    toAdd.size(), toRem.size(), toRemSD.size());

                // Adds go first, so a subscription added and removed in the same window is
                // registered and then removed in this one run.
                addSubscriptionsInternal(toAdd);
                removeSubscriptionsInternal(toRem, false);
                removeSubscriptionsInternal(toRemSD, true);
            } catch (Exception e) {
                logger.error("Unexpected error managing remote provider subscriptions.", e);
            }

            // This runs even after an exception. It clears the flag and reschedules if items
            // arrived during the run.
            synchronized (this) {
                scheduled = false;
                maybeSchedule();
            }
        }
    }

    /**
     * Sent with each validate and modify call and compared with the id on incoming updates;
     * invalidateSession increments it.
     */
    AtomicLong sessionId = new AtomicLong();

    private final GatewayContext context;
    private Service<TagProviderService2> service;
    String remoteGWName;

    private boolean started = false;

    private TagSubscriptionModel model;

    private final LoggerEx logger;
    private final LoggerEx valueUpdateLogger;

    private final Object lock = new Object();

    /**
     * One holder per path-and-security key. This key set is what gets sent to the remote and
     * CRC'd.
     */
    private final Map<SecurityTagPath, TagSubscriptionHolder> subscriptions = new HashMap<>();
    private final WildcardTree wildcardSubscriptions = new WildcardTree();

    /**
     * Set true by a full resync or by connecting. Incremental remote changes and incoming values
     * are accepted only while it is true.
     */
    private boolean pathModelSynced = false;

    long lastSubUpdateTime = 0;

    /**
     * -1 until the first full resync computes a CRC of the key set.
     */
    long subscriptionCrc = -1;

    private Exception lastSyncException = null;

    private final CoalescedSubscriptionChangeOp subModOp = new CoalescedSubscriptionChangeOp();

    ReceiverIntent receiver;

    /**
     * Keyed by the lower-cased local provider name.
     */
    Map<String, ProviderSubscriptionListener> providerListeners = new HashMap<>();

    public RemoteTagSubscriptionManager(GatewayContext context, String remoteGWName, String loggerName) {
        this.context = context;

        logger = LoggerEx.newBuilder().build(loggerName);

        valueUpdateLogger = LoggerEx.newBuilder().build(loggerName + ".ValueUpdates");

        receiver = new ReceiverIntent(remoteGWName);

        this.remoteGWName = remoteGWName;
    }

    /**
     * Must run before registerProvider, which uses model. It also schedules validation every
     * PATH_VALIDATION_DELAY ms under a group name that shutdown later unregisters by the same
     * name.
     */
    public void startup(Service<TagProviderService2> service, TagSubscriptionModel model) {
        started = true;
        this.service = service;
        this.model = model;

        context.getGatewayAreaNetworkManager().registerIntent(receiver);

        context.getExecutionManager().register(
                String.format("remote_sub_mgr[%s]", remoteGWName),
                "sub_validation",
                this::executeSubscriptionValidation,
                PATH_VALIDATION_DELAY);
    }

    public void shutdown() {
        started = false;
        context.getExecutionManager().unRegisterAll(String.format("remote_sub_mgr[%s]", remoteGWName));
        context.getGatewayAreaNetworkManager().unregisterIntent(receiver.getName());

        service = null;

        logger.infof("[%s] Remote tag subscription stopped.", remoteGWName);
    }

    public void registerProvider(String localName, String remoteName) {
        // Duplicate checks ignore case, so "Default" and "default" count as the same provider.
        String key = localName.toLowerCase();

        if (providerListeners.containsKey(key)) {
            logger.warnf("Tried to registered remote provider '%s' multiple times.", localName);
            return;
        }

        ProviderSubscriptionListener listener = new ProviderSubscriptionListener(localName, remoteName);
        providerListeners.put(key, listener);

        // Existing subscriptions are loaded after the listener is attached, so they take the same
        // batched path as later changes.
        model.addListener(localName, listener);

        listener.register(model.getSubscriptions(localName));
    }

    public void unregisterProvider(String localName) {
        ProviderSubscriptionListener listener = providerListeners.remove(localName.toLowerCase());

        // model is null if startup never ran; in that case the listener is only dropped from the
        // map.
        if (model != null && listener != null) {
            model.removeListener(localName, listener);
            listener.shutdown();
        }
    }

    public SubscriptionIntent getSubscriptionIntent() {
        return receiver;
    }

    protected String getThisServerId() {
        return context.getGatewayAreaNetworkManager().getServerAddress().toEncodedString();
    }

    /**
     * value true means connected. markConnectionState takes isBad, hence the negation.
     */
    public void setConnected(boolean value) {
        // On connect, validate the path set
        synchronized (lock) {
            pathModelSynced = value;

            logger.debugf("setConnected called with value '%b'", value);

            subscriptions.values().forEach(tsh -> tsh.markConnectionState(!value));
            wildcardSubscriptions.getAllValues().forEach(wctsh -> wctsh.markConnectionState(!value));
        }

        if (value) {
            // Validation takes the lock itself, so it is called after the lock is released.
            executeSubscriptionValidation();
        }
    }

    protected void invalidateSession() {
        sessionId.incrementAndGet();
    }

    protected void executeSubscriptionValidation() {
        try {
            // If the service is unavailable nothing changes, and lastSyncException is still
            // cleared.
            boolean serviceAvailable = service.getState() == ServiceState.Available;

            logger.tracef("Execute subscription validation. Path model sync'd=%s, service available=%s",
                    pathModelSynced, serviceAvailable);

            if (serviceAvailable) {
                synchronized (lock) {
                    SubscriptionState state = null;
                    // When not synced, state stays null, which is not OK, so a full resync
                    // follows.
                    if (pathModelSynced) {
                        long start = System.currentTimeMillis();
                        state = service.get().validateSubscription(getThisServerId(), receiver.getName(), sessionId.get(), subscriptionCrc);
                        logger.tracef("Subscription path set validated in %s, result: %s", formatDurationSince(start), state);
                    }

                    if (state != SubscriptionState.OK) {
                        // Only warn if the path model was previously thought to be in sync
                        if (pathModelSynced) {
                            logger.warnf("[%s] Subscription path model set detected to be out of sync. " +
                                    "Will re-synchronize.", remoteGWName);
                            pathModelSynced = false;
                        }

                        // Full resync: cancel the old subscription, start a new session id so
                        // in-flight updates tagged with the old id are refused, then send every
                        // key.
                        service.get().cancelSubscription(getThisServerId(), receiver.getName());
                        invalidateSession();

                        SecurityTagPath[] paths = subscriptions.keySet().toArray(new SecurityTagPath[0]);
                        // The CRC of the key set is passed to validateSubscription on later runs.
                        subscriptionCrc = CRCUtil.crc(subscriptions.keySet());
                        service.get().modifySubscription(getThisServerId(), receiver.getName(), sessionId.get(), paths, null);
                        pathModelSynced = true;

                        logger.debugf( "Subscribed path set synchronized with remote server. Current path set size: %d",
                                subscriptions.size());

                        if (logger.isTraceEnabled()) {
                            logger.tracef("Subscribed path set: %s", Arrays.toString(paths));
                        }
                    }
                }
            }

            // Only reached when no exception occurred
            lastSyncException = null;
        } catch (Exception e) {
            pathModelSynced = false;
            // A repeat of the same message, compared ignoring case, is logged at debug level only;
            // a new message is logged as an error and remembered.
            if (lastSyncException != null &&
                    equalsIgnoreCase(lastSyncException.getMessage(), e.getMessage())) {
                logger.debug("Error validating remote subscriptions", e);
            } else {
                lastSyncException = e;
                logger.error("Error validating remote tag subscriptions. Repeat errors will be logged on " +
                        "debug. This may be caused by security settings on the remote gateway.", e);
            }

            // Mark all subscriptions as disconnected
            synchronized (lock) {
                // Every holder publishes the disconnected value, and since pathModelSynced is now
                // false the next run does a full resync.
                subscriptions.values().forEach(tsh -> tsh.markConnectionState(true));
                wildcardSubscriptions.getAllValues().forEach(wctsh -> wctsh.markConnectionState(true));
            }
        }
    }

    /**
     * Only queues the change; CoalescedSubscriptionChangeOp applies it later through
     * addSubscriptionsInternal.
     */
    public void addSubscriptions(Collection<RemoteTagSubscription> added) {
        logger.debugf("Add requested of %d subscriptions", added.size());
        subModOp.add(added);
    }

    private void addSubscriptionsInternal(Collection<RemoteTagSubscription> added) {
        if (added == null || added.isEmpty()) {
            return;
        }

        synchronized (lock) {
            Set<SecurityTagPath> toAdd = new HashSet<>();

            for (RemoteTagSubscription s : added) {
                SecurityTagPath key = createSubKey(s);

                AbstractTagSubscriptionHolder tsh = subscriptions.get(key);
                if (tsh == null) {
                    // The holder is created with the remote path, not the local one.
                    tsh = new TagSubscriptionHolder(s.getPath());
                    subscriptions.put(key, (TagSubscriptionHolder) tsh);
                    toAdd.add(key);
                }

                tsh.add(s);

                if (logger.isTraceEnabled()) {
                    logger.tracef("Added subscription, local=%s, remote=%s", s.getLocalPath(), s.getPath());
                }

                // Also add to the wildcard holders if we have one
                if (isWildcardPath(s.getPath())) {
                    // Wildcard subscriptions also get a holder in the tree under their parent
                    // path, so dispatchValueChange reaches them for updates below that folder.
                    TagPath wcPath = s.getPath().getParentPath();
                    tsh = wildcardSubscriptions.get(wcPath);
                    if (tsh == null) {
                        tsh = new WildcardTagSubscriptionHolder(s.getPath());
                        wildcardSubscriptions.put(wcPath, (WildcardTagSubscriptionHolder) tsh);
                    }

                    tsh.add(s);

                    if (logger.isTraceEnabled()) {
                        logger.tracef("Added wildcard subscription %s", s.getLocalPath());
                    }
                }
            }

            // Only keys new to the map are sent. When not synced, the next validation sends the
            // whole set instead.
            if (!toAdd.isEmpty() && pathModelSynced) {
                updateRemoteSubscription(toAdd.toArray(new SecurityTagPath[0]), true);
            }
        }
    }

    /**
     * Create a SecurityTagPath object for a subscription. For remote gateways older than version 4
     * the security context is left out, so subscriptions to the same path share one key.
     *
     * @param sub the subscription to create a path key for
     * @return the SecurityTagPath for the given subscription
     */
    private SecurityTagPath createSubKey(RemoteTagSubscription sub) {
        // For a remote version below 4 the context is null, so every subscriber to a path shares
        // one holder and one remote key.
        SecurityContext securityContext = service.getRemoteVersion() < 4 ? null : sub.getSecurityContext();
        return new SecurityTagPath(sub.getPath(), securityContext);
    }

    public void removeSubscriptions(Collection<RemoteTagSubscription> removed, boolean shutdown) {
        logger.debugf("Remove requested of %d subscriptions, shutdown=%s", removed.size(), shutdown);
        subModOp.remove(removed, shutdown);
    }

    private void removeSubscriptionsInternal(Collection<RemoteTagSubscription> removed, boolean shutdown) {
        if (removed == null || removed.isEmpty()) {
            return;
        }

        synchronized (lock) {
            Set<SecurityTagPath> toRemove = new HashSet<>();

            for (RemoteTagSubscription s : removed) {
                SecurityTagPath key = createSubKey(s);

                AbstractTagSubscriptionHolder tsh = subscriptions.get(key);

                boolean finalRemove = false;
                if (tsh != null) {
                    if (shutdown) {
                        // On shutdown the holder's listeners first receive the disconnected value,
                        // so the removed subscription's last event is stale.
                        tsh.markConnectionState(true);
                    }

                    tsh.remove(s);
                    // Only when the last subscriber of a key leaves is the key dropped and the
                    // remote told.
                    if (tsh.size() == 0) {
                        subscriptions.remove(key);
                        toRemove.add(key);
                        finalRemove = true;
                    }
                }

                if (logger.isTraceEnabled()) {
                    logger.tracef("Removed subscription (found=%s, lastSubscription=%s), local=%s, remote=%s",
                            tsh != null, finalRemove, s.getLocalPath(), s.getPath());
                }

                if (isWildcardPath(s.getPath())) {
                    TagPath wcPath = s.getPath().getParentPath();
                    tsh = wildcardSubscriptions.get(wcPath);
                    if (tsh != null) {
                        tsh.remove(s);
                        if (tsh.size() == 0) {
                            wildcardSubscriptions.removeIfEmpty(wcPath);
                        }
                    }
                }
            }

            if (!toRemove.isEmpty() && pathModelSynced) {
                updateRemoteSubscription(toRemove.toArray(new SecurityTagPath[0]), false);
            }
        }
    }


    /**
     * The keys go either as additions or as removals, with the other argument null. The CRC is
     * recomputed even when not synced. A failed call is only logged, and the updated CRC is passed
     * to the remote at the next periodic validation.
     */
    private void updateRemoteSubscription(SecurityTagPath[] keys, boolean isAdd) {
        if (keys == null) {
            return;
        }

        SecurityTagPath[] toAdd = isAdd ? keys : null;
        SecurityTagPath[] toRemove = isAdd ? null : keys;

        try {
            subscriptionCrc = CRCUtil.crc(subscriptions.keySet());
            if (pathModelSynced) {
                service.get().modifySubscription(getThisServerId(), receiver.getName(), sessionId.get(), toAdd, toRemove);

                logger.debugf("%s %d keys to the remote subscription.", isAdd ? "Added" : "Removed", keys.length);
                if (logger.isTraceEnabled()) {
                    logger.tracef("%s paths: %s", isAdd ? "Added" : "Removed", isAdd ? Arrays.toString(toAdd) : Arrays.toString(toRemove));
                }
            }
        } catch (Exception e) {
            logger.error("Error modifying remote tag subscription.", e);
        }
    }

    /**
     * Rejects the batch while not synced. Otherwise each event goes to the exact holder found by
     * path and security hash, and to every wildcard holder along its path.
     */
    public void remoteValuesUpdated(SecureValueChange[] events) {
        if (events == null) {
            return;
        }

        try {
            synchronized (lock) {
                if (!pathModelSynced) {
                    logger.warn("Remote values updates received, but subscription state cannot be confirmed. " +
                            "Rejecting value updates.");
                    // Bumping the session makes later pushes that carry the old id fail the check
                    // in ReceiverIntent.
                    invalidateSession();
                    return;
                }
            }

            if (valueUpdateLogger.isTraceEnabled()) {
                valueUpdateLogger.tracef("[%s] Received tag change events after %s: %s", remoteGWName, formatDurationSince(lastSubUpdateTime), Arrays.toString(events));
            } else if (valueUpdateLogger.isDebugEnabled()) {
                valueUpdateLogger.debugf("[%s] Received %d tag change events after %s.", remoteGWName, events.length, formatDurationSince(lastSubUpdateTime));
            }

            // Used only to log the time between batches.
            lastSubUpdateTime = System.currentTimeMillis();

            synchronized (lock) {
                for (SecureValueChange e : events) {
                    SecurityTagPath key = new SecurityTagPath(e.getPath(), e.getSecurityHash());
                    TagSubscriptionHolder sub = subscriptions.get(key);
                    if (sub != null) {
                        sub.postUpdate(e);
                    } else {
                        logger.debugf("No subscription for security tag path key '%s'", key);
                    }

                    // Every event also goes through the wildcard tree, whether or not an exact
                    // holder matched.
                    wildcardSubscriptions.dispatchValueChange(e);
                }
            }
        } catch (Exception e) {
            valueUpdateLogger.error("Error processing incoming remove values.", e);
        }
    }
}
