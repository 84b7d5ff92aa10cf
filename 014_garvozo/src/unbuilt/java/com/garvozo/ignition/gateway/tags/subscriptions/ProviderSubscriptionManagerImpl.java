/*
 * Keeps, for one tag provider, a tree of subscription nodes that mirrors tag paths and ties
 * subscribed listeners to runtime tag nodes found through the evaluation manager. Subscriptions
 * arrive from the gateway model through manage, which rewrites wildcard, sub-index and remapped
 * paths, then walks or builds the tree under modelLock and attaches the listener to a per-property
 * subscription. Runtime nodes that appear later reach the tree through register, which also
 * carries inherited wildcard subscriptions down to them. Values reach a property subscription
 * through valueChanged, are filtered by a per-node read-permission cache and are handed to a
 * single-thread executor created in startup; while that executor is absent, events are dropped.
 * Tree nodes prune themselves once they hold no listeners and no children.
 */
package com.garvozo.ignition.gateway.tags.subscriptions;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.SubIndex;
import com.garvozo.ignition.common.TagPathUtils;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.TagPropertyDirectory;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.InvalidListenerException;
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.tags.evaluation.LocateResult;
import com.garvozo.ignition.gateway.tags.evaluation.TagEvaluationManager;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.BrowsableNode;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.Node;
import com.garvozo.ignition.gateway.tags.model.TagLoggers;
import com.garvozo.ignition.gateway.tags.model.TagSubscription;
import com.garvozo.ignition.gateway.tags.model.TagSubscriptionChangeEvent;
import com.garvozo.ignition.gateway.tags.model.TagSubscriptionChangeListener;
import com.garvozo.ignition.gateway.tags.model.TagSubscriptionModel;
import com.garvozo.ignition.gateway.tags.runtime.nodes.BasicTagDefinition;
import com.garvozo.ignition.gateway.tags.runtime.nodes.ext.SecureJsonValueNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

/**
 * Tracks subscriptions for a single provider.
 */
public class ProviderSubscriptionManagerImpl implements ProviderSubscriptionManager, TagSubscriptionChangeListener {
    protected static final Property<Object> DEFAULT = new BasicProperty<>("_default_", Object.class);

    /**
     * Three separate loggers split provider lifecycle messages, per-node tree changes and event
     * delivery, so each can be tuned on its own.
     */
    protected static final LoggerEx provLogger = TagLoggers.SUBSCRIPTIONS_PROVIDER;
    protected static final LoggerEx nodeLogger = TagLoggers.SUBSCRIPTIONS_PROVIDER_NODES;
    protected static final LoggerEx eventLogger = TagLoggers.SUBSCRIPTIONS_PROVIDER_EVENTS;

    /**
     * Quality sent to listeners that fail a node's read-permission check, but only on initial
     * events; later changes simply skip those listeners.
     */
    private static final QualityCode READ_DENIED = QualityCode.Bad_AccessDenied.derive("Insufficient Read Permissions");

    String providerName;
    TagEvaluationManager evalMgr;
    TagSubscriptionModel gwModel;
    /**
     * Root of the subscription tree; its path holds only the provider name, and its parent is
     * null, which is what keeps it from ever pruning itself.
     */
    SubscriptionNode root;
    /**
     * Held in an AtomicReference so shutdown can take and clear it in one step; publishAsync reads
     * it on every call and returns early while it is null.
     */
    AtomicReference<ExecutorService> changePublisher = new AtomicReference<>();

    /**
     * Guards every change to the subscription tree; manage, register, runSynchronized and
     * disconnectNode all take it, while delivery to listeners runs on the executor thread without
     * it.
     */
    ReentrantLock modelLock = new ReentrantLock();

    public ProviderSubscriptionManagerImpl(String providerName, TagEvaluationManager evalMgr,
                                           TagSubscriptionModel gatewayModel) {
        this.providerName = providerName;
        this.evalMgr = evalMgr;
        this.gwModel = gatewayModel;
        // The root's child path segments are built from this provider-only path, so every node
        // path starts with the provider name.
        root = new SubscriptionNode(null, new BasicTagPath(providerName));
        // The evaluation manager is asked for the node at a null path, and that node becomes the
        // root's source, letting children be resolved by name from it.
        root.registerSourceNode(evalMgr.locate(null).getNode());
    }

    /**
     * Counts tree nodes that currently hold listeners, not every node in the tree.
     */
    public int nodeCount() {
        return nodeCount(root);

    }

    protected int nodeCount(SubscriptionNode node) {
        if (node == null)
            return 0;

        // A node adds one only if it has listeners itself; for a listener-free root with child A
        // holding listeners and A's child B holding listeners, the result is 2.
        int children = node.hasListeners() ? 1 : 0;
        for (SubscriptionNode n : node.getChildren()) {
            children += nodeCount(n);
        }
        return children;
    }

    public void startup() {
        try (var ignored = provLogger.mdcPutClosable("provider", providerName);) {
            // The executor is created before existing subscriptions are replayed, because adding a
            // listener fires an initial event through publishAsync, which would otherwise drop it.
            changePublisher.set(Executors.newSingleThreadExecutor(r -> new Thread(r, "tag-provider-subs-" + providerName)));
            // The change listener is registered before the current subscriptions are read, and
            // each existing subscription is then managed as an addition.
            gwModel.addListener(providerName, this);
            Collection<TagSubscription> current = gwModel.getSubscriptions(providerName);
            if (current != null) {
                current.forEach(ts -> manage(ts, false));
            }
            provLogger.debugf("Subscription manager started. Registered %d existing subscriptions", current == null ? 0 : current.size());

            provLogger.debug("Subscription manager started.");
        }
    }

    public void shutdown() {
        try (var ignored = provLogger.mdcPutClosable("provider", providerName)) {
            // Stops receiving subscription changes first; the tree itself is left as it is.
            gwModel.removeListener(providerName, this);
            // Clearing the reference makes later publishAsync calls return early, while
            // ExecutorService.shutdown still lets already queued publish tasks run and refuses new
            // ones.
            ExecutorService svc = changePublisher.getAndSet(null);
            if (svc != null) {
                svc.shutdown();
            }
            provLogger.debug("Subscription manager stopped.");

        }
    }

    protected boolean isWildcardSubscription(TagPath path) {
        return path.getLastPathComponent().equals("*");
    }

    /**
     * Runs a task under modelLock; the bad-listener handler uses it so removals made from the
     * executor thread are serialised with tree changes, and the lock is reentrant, so nested calls
     * from locked code do not block.
     */
    public void runSynchronized(Runnable runnable) {
        modelLock.lock();
        try {
            runnable.run();
        } finally {
            modelLock.unlock();
        }
    }

    /**
     * Removals are handled before additions, so a subscription listed in both ends up present.
     */
    public void subscriptionChanged(TagSubscriptionChangeEvent event) {
        try (var ignored = provLogger.mdcPutClosable("provider", providerName)) {
            provLogger.debugf("Subscriptions changed: %s", event);

            if (event.getRemovedSubscriptions() != null) {
                event.getRemovedSubscriptions().forEach(s -> manage(s, true));
            }

            if (event.getAddedSubscriptions() != null) {
                event.getAddedSubscriptions().forEach(s -> manage(s, false));
            }
        }

    }

    public void manage(TagSubscription subscription, boolean remove) {

        modelLock.lock();
        try {
            // The wildcard flag, property and listener are taken from the path as subscribed; the
            // sub-index and remap steps below may replace all but the flag.
            boolean wc = isWildcardSubscription(subscription.getPath());
            Property<?> prop = subscription.getPath().getProperty();
            TagChangeListener listener = subscription.getListener();

            //Wildcard subscriptions are managed as regular listeners on the parent level, but with a special listener registered
            //so that we can intercept when the tree is traversed downward.
            TagPath path = wc ? subscription.getPath().getParentPath() : subscription.getPath();

            try {
                // A sub-index path subscribes to the whole value at the non-indexed path, and the
                // listener is wrapped so that it receives only the indexed element under the full
                // original path.
                if (!wc && TagPathUtils.isSubIndexPath(path)) {
                    // isSubIndexPath has just confirmed an index is present, so the Optional is
                    // expected to hold one.
                    SubIndex ndx = TagPathUtils.getSubIndex(path).get();
                    path = TagPathUtils.getNonSubIndexPath(path);
                    listener = new SubIndexListener(subscription.getPath(), ndx, listener);
                }

                // A remapped property path is moved to its new path and property; the wrapper
                // rewrites events back to the original path, and its equals defers to the inner
                // listener, so a later removal built the same way finds the registered wrapper.
                if (!wc && TagPropertyDirectory.getInstance().isRemappedPath(path)) {
                    TagPath orig = path;
                    path = TagPropertyDirectory.getInstance().remapPath(path);
                    prop = path.getProperty();
                    listener = new LegacyRemappedListener(listener, orig);
                }

                // Removal never creates nodes; a missing node means there is nothing to remove, so
                // the null result is simply skipped.
                SubscriptionNode n = locateSubscriptionNode(path, null, remove ? CreateMode.No : CreateMode.Yes);
                if (n != null) {
                    if (remove) {
                        n.removeListener(prop, listener, wc);
                    } else {
                        n.addListener(prop, listener, wc);
                    }
                }
            } catch (Exception e) {
                provLogger.error("Error when managing tag subscriptions.", e);
                if (!remove) {
                    // On a failed add, the original listener, not any wrapper, is told
                    // asynchronously with an Error_Exception quality that carries the message;
                    // failures during removal are only logged.
                    publishAsync(Collections.singleton(subscription.getListener()), new TagChangeEvent(path, new BasicQualifiedValue(null, QualityCode.Error_Exception.derive(String.format("Error occurred, see gateway log for more information. Message: %s", e.getMessage())))));
                }
            }
        } finally {
            modelLock.unlock();
        }

    }

    /**
     * Only TagNode instances report a real type; every other node reads as Unknown, which makes it
     * ineligible for wildcards.
     */
    protected TagObjectType getTypeForNode(Node node) {
        if (node instanceof TagNode) {
            return ((TagNode) node).getCoreType();
        }

        return TagObjectType.Unknown;
    }

    /**
     * Only atomic tags, UDT instances and folders receive wildcard subscriptions.
     */
    private boolean isWildcardSubscriptionEligible(TagObjectType type) {
        return TagObjectType.AtomicTag == type
                || TagObjectType.UdtInstance == type
                || TagObjectType.Folder == type;
    }

    /**
     * Called when a runtime node appears at a path; attaches it to the matching tree node,
     * creating that node only when an ancestor carries a wildcard, then installs the collected
     * wildcards on it.
     */
    @Override
    public void register(TagPath path, Node node) {
        try (var ignored = nodeLogger.mdcPutClosable("provider", providerName)) {
            nodeLogger.debugf("Registering node for path '%s', node: %s", path, node);

            modelLock.lock();
            try {
                TagObjectType type = getTypeForNode(node);

                // A null list means the walk gathers no wildcards, so under IfWildcard no tree
                // nodes are created for ineligible node types.
                List<WildcardSubscription> wc = isWildcardSubscriptionEligible(type) ? new ArrayList<>() : null;
                SubscriptionNode subscription = locateSubscriptionNode(path, wc, CreateMode.IfWildcard);

                if (subscription != null) {
                    // A property path only retargets the existing subscription for that property;
                    // a plain path replaces the node's source, which also reconnects all its
                    // property subscriptions and its children.
                    if (path.getProperty() != null) {
                        subscription.registerPropertyNode(path.getProperty(), node);
                    } else {
                        subscription.registerSourceNode(node);
                    }

                    // Every wildcard gathered along the walk, from the root down to and including
                    // the located node, is added as an ordinary listener for its property, not as
                    // a wildcard of this node.
                    if (wc != null && !wc.isEmpty()) {
                        nodeLogger.tracef("Installing %d wildcard subscriptions on registered node '%s'", wc.size(), path);
                        for (WildcardSubscription w : wc) {
                            subscription.addListener(w.getProperty(), w);
                        }

                    }
                }
            } finally {
                modelLock.unlock();
            }
        }

    }


    /**
     * No never creates nodes, Yes always does, and IfWildcard does so only after the walk has
     * gathered at least one wildcard.
     */
    protected enum CreateMode {No,  IfWildcard, Yes}

    protected SubscriptionNode locateSubscriptionNode(TagPath path, List<WildcardSubscription> wc, CreateMode createMode) {
        // Both start at the root, so an empty path returns the root itself.
        SubscriptionNode parent = root, node = parent;
        if (wc != null && node.getWildcards() != null)
            wc.addAll(node.getWildcards());

        int i = 0;
        while (parent != null && i < path.getPathLength()) {
            // Keys are lowercased, so lookups ignore case, while new nodes keep the original
            // casing in their path.
            String key = path.getPathComponent(i).toLowerCase();
            node = parent.get(key);
            if (node == null) {


                // For Plant/Line1/Motor where only plant exists, No breaks at line1 and returns
                // null; Yes creates line1 and motor and returns motor.
                if (createMode == CreateMode.Yes || (createMode == CreateMode.IfWildcard && wc != null && !wc.isEmpty())) {
                    node = new SubscriptionNode(parent, parent.getPath().getChildPath(path.getPathComponent(i)));
                    parent.put(key, node);
                } else {
                    // Breaking here leaves node null, so any missing component without creation
                    // yields null rather than the deepest existing node.
                    break;
                }
            } else {
                // Newly created nodes have no wildcards, so only existing nodes on the walk
                // contribute to the list.
                if (wc != null && node.getWildcards() != null)
                    wc.addAll(node.getWildcards());
            }

            parent = node;
            i++;
        }
        return node;
    }

    protected Node locateTagNode(TagPath path) {
        // Null is returned unless the evaluation manager found exactly the requested node, so a
        // nearest-ancestor result never becomes a target.
        LocateResult res = evalMgr.locate(path);
        return res.isRequestedNode() ? res.getNode() : null;
    }

    /**
     * Queues delivery on the single publisher thread, so events reach listeners in the order they
     * are submitted; nothing is queued for null or empty listener sets, a null event or a missing
     * executor.
     */
    protected void publishAsync(Collection<TagChangeListener> listeners, TagChangeEvent event, Consumer<TagChangeListener> badListenerHandler) {
        ExecutorService publishSvc = changePublisher.get();
        if (listeners == null || listeners.isEmpty() || event == null || publishSvc == null)
            return;

        TagChangePublish r = new TagChangePublish(listeners, event, badListenerHandler);
        eventLogger.tracef("Queueing publish of change event '%s'", r);

        publishSvc.submit(r);
    }

    /**
     * Without a handler, an InvalidListenerException from these listeners is caught and ignored,
     * with nothing removed.
     */
    protected void publishAsync(Collection<TagChangeListener> listeners, TagChangeEvent event) {
        publishAsync(listeners, event, null);
    }

    /**
     * One tree entry per path component, holding a primary subscription for the whole tag,
     * per-property subscriptions, wildcards, children keyed by lowercased name, its runtime target
     * and its permission cache. Maps and lists are created on demand and reset to null when
     * emptied, so null and empty both mean none.
     */
    public class SubscriptionNode {
        private Map<String, SubscriptionNode> children = null;
        private Map<Property<?>, PropertySubscription> listeners = null;
        private PrimaryTargetSubscription primary;
        private List<WildcardSubscription> wildcards = null;
        final SubscriptionNode parent;
        Node primaryTarget;
        /**
         * Built from the source TagNode's read permissions; null means no read check at this node.
         * Children inherit it through put and on re-registration unless their own TagNode replaces
         * it.
         */
        private LoadingCache<SecurityContext, Boolean> authCache;

        protected SubscriptionNode(final SubscriptionNode parent, TagPath path) {
            this.parent = parent;
            // The primary subscription exists from construction but has no target until
            // registerSourceNode connects it.
            primary = new PrimaryTargetSubscription(path);
        }

        /**
         * Last item name of the node path in its original case; removeChild lowercases it to match
         * the child key.
         */
        protected String getName() {
            return primary.getPath().getItemName();
        }

        protected TagPath getPath() {
            return primary.getPath();
        }

        public void setAuthCache(LoadingCache<SecurityContext, Boolean> authCache) {
            this.authCache = authCache;
        }

        private boolean hasListeners() {
            // A node counts as in use if it has property subscriptions, wildcards it owns, or
            // listeners on its primary subscription.
            return (listeners != null && !listeners.isEmpty()) || (wildcards != null && !wildcards.isEmpty()) || primary.hasListeners();
        }

        public List<WildcardSubscription> getWildcards() {
            return wildcards;
        }

        protected Node getTagTarget() {
            return primaryTarget;
        }

        private BrowsableNode getTagTargetAsBrowsableNode() {
            // The instanceof test already rejects null, so the separate null check adds nothing to
            // the result.
            if (primaryTarget != null && primaryTarget instanceof BrowsableNode) {
                return (BrowsableNode) primaryTarget;
            }
            return null;
        }


        private boolean hasWildcardSubscription(WildcardSubscription wc) {
            // Matching uses WildcardSubscription.equals, so a fresh instance with an equal
            // property and listener is found.
            return wildcards != null && wildcards.contains(wc);
        }

        /**
         * Walks the existing runtime children of this node's target, creating tree nodes for
         * eligible ones and recursing before adding the wildcard to each, so it reaches eligible
         * descendants at every depth, not just direct children.
         */
        private void installWildcardDeep(WildcardSubscription wc) {
            //Install the wildcard on all children

            //After this point, any new nodes that are registered with this provider will collect wildcard
            //subscriptions in place. We need to issue wildcards for any nodes that we already have.

            ensureTargetLoaded();
            BrowsableNode browseTarget = getTagTargetAsBrowsableNode();
            if (browseTarget != null) {
                Results<NodeDescription> children = browseTarget.browse(null); //browse and check if any are eligible wildcard targets
                if (children != null && children.getReturnedSize() > 0) {
                    for (NodeDescription info : children.getResults()) {
                        if (isWildcardSubscriptionEligible(info.getObjectType())) {
                            String name = info.getName();
                            Node n = browseTarget.getChildNode(name);
                            if (n != null) {
                                // Existing child nodes are reused as they are; only a newly
                                // created child is registered with the runtime node found here.
                                SubscriptionNode child = getOrCreate(name, n);
                                child.installWildcardDeep(wc);
                                // Added as a plain listener through the non-wildcard path, so the
                                // child does not list it as a wildcard of its own.
                                child.addListener(wc.getProperty(), wc, false);
                            }
                        }
                    }
                }
            }

        }

        /**
         * The list accepts duplicates, so adding the same wildcard twice stores it twice, and each
         * removal drops one entry.
         */
        private void addWildcardSubscription(WildcardSubscription wc) {
            nodeLogger.tracef("[%s] Adding wildcard subscription %s", getPath(), wc);
            if (wildcards == null) {
                wildcards = new LinkedList<>();
            }
            wildcards.add(wc);
            installWildcardDeep(wc);
        }

        /**
         * Called with inherited false on the node that owns the wildcard and true on descendants,
         * where it was installed as a listener, so only those descendants also have that listener
         * removed.
         */
        private void removeWildcardSubscription(WildcardSubscription wc, boolean inherited) {
            nodeLogger.tracef("[%s] Removing wildcard subscription %s, inherited = %s", getPath(), wc, inherited);
            if (wildcards != null) {
                wildcards.remove(wc);
                if (wildcards.isEmpty()) {
                    wildcards = null;
                }
            }

            if (inherited) {
                removeListener(wc.getProperty(), wc);
            }

            if (children != null) {
                // A copy is iterated because removing a listener can prune a child, which removes
                // it from this map through removeChild.
                for (SubscriptionNode c : new ArrayList<>(children.values())) {
                    c.removeWildcardSubscription(wc, true);
                }
            }
        }

        /**
         * The target is located lazily; when nothing is found the primary is connected to null and
         * the lookup is retried on the next add.
         */
        private void ensureTargetLoaded() {
            if (primaryTarget == null) {
                registerSourceNode(locateTagNode(getPath()));
            }
        }

        private void addListener(Property<?> prop, TagChangeListener listener, boolean wc) {
            // Loading the target first means a new subscription connects to a real node and the
            // initial event reports it, not a not-found value.
            ensureTargetLoaded();
            if (wc) {
                addWildcardSubscription(new WildcardSubscription(prop, listener));
            } else {
                addListener(prop, listener);
            }
        }

        private void removeListener(Property<?> prop, TagChangeListener listener, boolean wc) {
            if (wc) {
                removeWildcardSubscription(new WildcardSubscription(prop, listener), false);
            } else {
                removeListener(prop, listener);
            }
        }

        private void addListener(Property<?> prop, TagChangeListener listener) {
            boolean newSub = false;
            // Creating the map marks a new subscription, and the lookup below then finds nothing
            // and builds one; a null property always uses the primary, which registerSourceNode
            // connects.
            if (prop != null && listeners == null) {
                listeners = new HashMap<>();
                newSub = true;
            }
            PropertySubscription sub = prop == null ? primary : listeners.get(prop);

            if (sub == null) {
                TagPath propPath = prop == null ? getPath() : new PropertyAlteredTagPath(getPath(), prop);
                // Property subscriptions get a path altered to their property, for example the tag
                // path with Quality, and start out leasing-capable.
                sub = new LeasingPropertySubscription(propPath);
                newSub = true;
                listeners.put(prop, sub);
            }

            // Only new subscriptions connect here, and they do so before the listener is added, so
            // its initial event reflects whether a property node was found.
            if (newSub) {
                sub.connect();
            }
            sub.addListener(listener);
        }

        /**
         * The subscription may shut itself down once its last listener leaves; primary
         * subscriptions never shut down, so removing a primary listener does not by itself prune
         * this node.
         */
        private void removeListener(Property<?> prop, TagChangeListener listener) {
            PropertySubscription s = null;
            if (prop == null) {
                s = primary;
            } else if (listeners != null) {
                s = listeners.get(prop);
            }

            if (s != null) {
                s.removeListener(listener);
            }
        }

        /**
         * Callback from PropertySubscription.shutdown; the entry is removed by its property key
         * and the node then checks whether it should prune itself.
         */
        private void removeSubscription(PropertySubscription subscription) {
            nodeLogger.debugf("Shut down and removed subscription: %s", subscription);
            if (listeners != null) {
                listeners.remove(subscription.getProperty());
                if (listeners.isEmpty()) {
                    listeners = null;
                }
            } else {
                nodeLogger.warnf("Attempted to remove non-existent subscription- node has no listeners. Subscription=%s", subscription);
            }

            maybeShutdown();
        }

        private void removeChild(String name) {
            if (children != null) {
                // Keys are lowercased, matching how locateSubscriptionNode and getOrCreate store
                // them.
                children.remove(StringUtils.lowerCase(name));
                if (children.isEmpty()) {
                    children = null;
                }
                // Pruning cascades upward: when the last listener under A/B/C goes and A and B
                // hold nothing else, C leaves B, B leaves A and A leaves the root.
                maybeShutdown();
            }
        }

        private void maybeShutdown() {
            // The root has no parent and is never pruned; other nodes go only with no listeners
            // and no children.
            if (!hasListeners() && parent != null && (children == null || children.isEmpty())) {
                parent.removeChild(getName());
                // Disconnecting the primary clears its last value, releases the lease on its
                // target and unlinks the target's back-reference.
                primary.disconnect();
                primaryTarget = null;
                nodeLogger.debugf("[%s] Shut down subscription node", getPath());
            }
        }

        protected Collection<SubscriptionNode> getChildren() {
            // A copy is returned so callers can iterate while children are added or pruned.
            return children == null ? Collections.emptyList() : new ArrayList<>(children.values());
        }

        protected void put(String key, SubscriptionNode node) {
            if (children == null) {
                children = new HashMap<>();

            }

            // A child created under a restricted node starts with the same permission cache; a
            // child whose source is a TagNode later replaces it with one built from its own
            // permissions, or with null.
            if (authCache != null) {
                node.setAuthCache(authCache);
            }

            children.put(key, node);
        }


        protected SubscriptionNode get(String key) {
            return children == null ? null : children.get(key);
        }

        /**
         * Used when installing wildcards; a new child is registered with the given runtime node,
         * while an existing child keeps its current target.
         */
        protected SubscriptionNode getOrCreate(String name, Node node) {
            String key = name.toLowerCase();
            SubscriptionNode n = get(key);
            if (n == null) {
                n = new SubscriptionNode(this, getPath().getChildPath(name));
                put(key, n);
                n.registerSourceNode(node);
            }
            return n;
        }


        private void registerPropertyNode(Property<?> prop, Node node) {
            // Only an already existing property subscription is retargeted; a property node with
            // no subscribers is ignored.
            PropertySubscription ps = listeners == null ? null : listeners.get(prop);

            if (ps != null) {
                ps.setTarget(node);
            }
        }

        private void registerSourceNode(Node node) {
            if (node instanceof TagNode) {
                // Each TagNode registration drops any inherited cache, so only the node's own read
                // permissions apply from here down, until children are handed this new value.
                authCache = null;
                PermissionsConfig readPermissions = ((TagNode) node).getReadPermissions().orElse(null);
                if (readPermissions != null && !readPermissions.isEmpty()) {
                    // The cache has no size bound and keeps one answer per security context until
                    // the node re-registers or loses its target.
                    authCache = CacheBuilder.newBuilder().build(new CacheLoader<>() {
                        @Override
                        public Boolean load(@Nonnull SecurityContext securityContext) {
                            // System contexts always pass; others pass when the permission config
                            // authorises their security levels.
                            if (securityContext.isSystem()) {
                                return true;
                            }

                            ImmutableCollection<SecurityLevelConfig> securityLevels = securityContext.getSecurityLevels();

                            return readPermissions.isAuthorized(securityLevels);
                        }
                    });
                }
            }


            if (primaryTarget == node) {
                //it may be safe to bail here- this should only have been triggered by a primary re-register after the node has already been attached
                //but there are some situations where it might yet to be fully attached- what happens when we register an alias and then de-register the node with new path info?
                //so log for now
                nodeLogger.tracef("Node re-registration on '%s'", getPath());
            }

            nodeLogger.tracef("[%s] Registering source node: %s", getPath(), node);
            primaryTarget = node;
            // The primary and then every property subscription are reconnected, so they attach to
            // the new target's nodes even if they were bound before.
            primary.connect();

            if (listeners != null) {
                listeners.values().forEach(PropertySubscription::connect);
            }


            //Also register any children that have listeners
            if (node instanceof BrowsableNode && children != null) {
                // Each child gets this node's cache and is re-registered with the same-named
                // runtime child, which recurses down the whole subtree; a child with no runtime
                // match is given null.
                BrowsableNode bn = (BrowsableNode) node;
                for (SubscriptionNode n : children.values()) {
                    n.setAuthCache(authCache);
                    n.registerSourceNode(bn.getChildNode(n.getName())); //TODO:A browse would do here, if multiple children did not exist with same name in different case
                }
            }
        }

        /**
         * Called when the primary loses its target. Permission data and target are cleared,
         * property subscriptions are told their target is gone, those with no listeners are
         * dropped, and the node may prune itself before the children are told their parent
         * disconnected.
         */
        private void primaryTargetDeleted() {
            nodeLogger.tracef("Primary target '%s' detached", getPath());
            authCache = null;
            primaryTarget = null;

            //As long as the rest of the path isn't orphaned, we should notify the property subscriptions as well.
            if (listeners != null) {
                Iterator<Map.Entry<Property<?>, PropertySubscription>> itr = listeners.entrySet().iterator();
                while (itr.hasNext()) {
                    PropertySubscription p = itr.next().getValue();
                    // Setting a null target sends listeners a not-found event and strips wildcard
                    // listeners, but does not shut the subscription down, so removal goes through
                    // the iterator here.
                    p.setTarget(null);

                    if (!p.hasListeners()) {
                        itr.remove();
                    }
                }
            }

            maybeShutdown();
            // getChildren returns a copy, so children pruning themselves during the cascade does
            // not disturb the loop.
            getChildren().forEach(SubscriptionNode::parentNodeDisconnected);
        }

        protected void parentNodeDisconnected() {
            if (listeners != null) {
                // A copy is used because a subscription left with no listeners shuts down and
                // removes itself from this map during the loop.
                ArrayList<PropertySubscription> subscriptions = new ArrayList<>(listeners.values());
                subscriptions.forEach(PropertySubscription::disconnectNodeInternal);
            }
            primary.disconnectNodeInternal();
            getChildren().forEach(SubscriptionNode::parentNodeDisconnected);
        }

        /**
         * Binds one runtime node to the listeners of one property, or of the whole tag for the
         * primary; the node calls valueChanged, and each value is fanned out through the
         * permission check to the publisher thread.
         */
        public class PropertySubscription implements NodeSubscription {
            /**
             * Copy-on-write lets distribute snapshot the list while the executor thread's
             * bad-listener handler removes entries.
             */
            final List<TagChangeListener> listeners = new CopyOnWriteArrayList<>();
            TagPath path;
            Property<?> prop;
            Node target;
            /**
             * Null means no value has arrived since connecting, which marks the next value as
             * initial and makes new listeners get a placeholder value.
             */
            QualifiedValue lastValue = null;


            protected PropertySubscription(TagPath path) {
                this.path = path;
                this.prop = path.getProperty();
            }

            public List<TagChangeListener> getListeners() {
                return List.copyOf(listeners);
            }

            public boolean isWildcard() {
                return false;
            }

            protected TagPath getPath() {
                return path;
            }

            protected Property<?> getProperty() {
                return prop;
            }

            protected boolean hasListeners() {
                return !listeners.isEmpty();
            }

            /**
             * Removes all wildcard subscriptions from this node, without disconnecting it.
             * Used when a target is removed- we should keep any actual listeners, but the wildcard trackers
             * shouldn't hang around any longer.
             */
            protected void removeAllWildcardListeners() {
                // Called after a target is lost, once listeners have been told of the disconnect;
                // real listeners stay attached and only wildcard trackers are dropped.
                List<TagChangeListener> toRemove = new ArrayList<>();
                listeners.stream().filter(l -> l instanceof WildcardSubscription).forEach(toRemove::add);
                if (!toRemove.isEmpty()) {
                    listeners.removeAll(toRemove);
                }

                nodeLogger.tracef("Clearing wildcard subscriptions, path=%s", path);

            }

            protected boolean setTarget(Node target) {
                // Returns whether the target changed; reassigning the same node does nothing and
                // fires nothing.
                if (this.target == target) {
                    return false;
                }

                if (this.target != null) {
                    // The old node's back-reference is cleared first so it stops calling this
                    // subscription.
                    this.target.setSubscription(null);
                }

                this.target = target;

                if (this.target != null) {
                    if(target instanceof BasicTagDefinition){
                        TagPath currentPath = ((BasicTagDefinition) target).getPath();
                        // The stored path is replaced by the target's path object only when the
                        // two are equal, so its value is unchanged by this step.
                        if(Objects.equals(this.path, currentPath)){
                            //We've connected to a new tag- update the path to its current path.
                            //This might be unaltered
                            this.path = currentPath;
                        }
                    }
                    this.target.setSubscription(this);
                } else {
                    // Listeners hear a non-initial not-found event before wildcard trackers are
                    // removed; the primary's override also cascades to its node.
                    handleTargetDisconnect();
                    removeAllWildcardListeners();
                }

                nodeLogger.debugf("Property subscription target changed. Path=%s, Listeners=%d, target=%s", path, listeners.size(), target);
                return true;
            }

            /**
             * Connects this subscription to the node for its property on the current tag target.
             */
            protected void connect() {
                // With no property and a non-browsable target, the target itself is used; a
                // browsable target is asked for the property node, even for a null property; a
                // property on a non-browsable or missing target gets null.
                Node propTarget = null;
                Node tagTarget = getTagTarget();
                if (getProperty() == null && !(tagTarget instanceof BrowsableNode)) {
                    propTarget = getTagTarget();
                } else if (tagTarget instanceof BrowsableNode) {
                    propTarget = ((BrowsableNode) tagTarget).getPropertyNode(getProperty());
                }

                setTarget(propTarget);
                nodeLogger.tracef("Connected prop '%s' to node: %s", getProperty(), propTarget);
            }

            protected void disconnect() {
                // Clearing the last value makes the first value after any reconnect count as
                // initial. Unlike setTarget with null, listeners are not notified here.
                lastValue = null;
                if (target != null) {
                    target.setLeased(false);
                    target.setSubscription(null);
                    target = null;
                }
            }

            protected void distribute(TagChangeEvent e) {
                // The listeners are snapshotted so additions or removals during delivery do not
                // affect this event.
                TagChangeListener[] l = listeners.toArray(new TagChangeListener[0]);
                eventLogger.tracef("Firing change event=%s listeners=%s", e, l);

                if (l.length > 0) {
                    distributeWithChecks(e, Arrays.asList(l));
                }
            }

            /**
             * Splits listeners by the node's permission cache, giving null-context listeners no
             * access. Authorised ones get the event on the publisher thread; unauthorised ones
             * hear only an initial READ_DENIED. For three listeners, two passing, two receive the
             * value, and the third gets READ_DENIED once, then nothing.
             */
            public void distributeWithChecks(TagChangeEvent e, Collection<TagChangeListener> listeners) {
                if (listeners == null || listeners.isEmpty()) {
                    return;
                }
                Collection<TagChangeListener> authorizedListeners;
                Collection<TagChangeListener> unauthorizedListeners;

                if (authCache == null) {
                    authorizedListeners = listeners;
                    unauthorizedListeners = Collections.emptyList();
                } else {
                    Map<Boolean, List<TagChangeListener>> groups = listeners.stream().collect(
                            Collectors.groupingBy(listener -> {
                                SecurityContext sc = listener.getSecurityContext();
                                return sc != null && authCache.getUnchecked(sc);
                            })
                    );

                    // groupingBy omits a key with no members, so either list can be null, and both
                    // uses below treat null as none.
                    authorizedListeners = groups.get(Boolean.TRUE);
                    unauthorizedListeners = groups.get(Boolean.FALSE);
                }

                // The handler runs on the publisher thread, takes modelLock and removes an invalid
                // listener only if still present, which can shut the subscription down and prune
                // the node.
                publishAsync(authorizedListeners, e, l -> runSynchronized(() -> {
                    if (PropertySubscription.this.listeners.contains(l)) {
                        removeListener(l);
                    }
                }));

                //Change had no access, and is an initial listen
                if (e.isInitial() && unauthorizedListeners != null && !unauthorizedListeners.isEmpty()) {
                    //Pub notification of now-no-access
                    publishAsync(unauthorizedListeners,
                            new TagChangeEvent(e.getTagPath(),
                                    new BasicQualifiedValue(null, READ_DENIED),
                                    e.isInitial()));
                }
            }

            protected void badListener(TagChangeListener listener) {
                // Removes the listener and shuts the subscription down when none remain.
                listeners.remove(listener);

                nodeLogger.tracef("The tag listener is no longer valid, and will be removed. Listener: %s", listener);

                if (shouldShutdown()) {
                    shutdown();
                }
            }

            protected void fireInitialEvent(Collection<TagChangeListener> listeners) {
                QualifiedValue toSend = lastValue;

                // Without a value so far, a new listener gets not found when no target is bound,
                // and uncertain initial value when a target exists but has not reported yet.
                if (toSend == null) {
                    if (target == null) {
                        toSend = QualityCode.Bad_NotFound.derive(BundleUtil.i18n("TagQualities.PathNotFound", path)).toValue();
                    } else {
                        // If we have a target, but never got an initial value for whatever reason, send this
                        toSend = QualityCode.Uncertain_InitialValue.toValue();
                    }
                }

                // Sent as initial, so a listener without read access is told READ_DENIED right
                // away.
                distributeWithChecks(new TagChangeEvent(path, wrapQualityBadNotFound(toSend), true),
                        listeners);
            }

            protected void addListener(TagChangeListener listener) {
                listeners.add(listener);

                // Secure JSON value nodes take the listener themselves and handle its delivery;
                // all other targets send an initial event at once.
                if (target instanceof SecureJsonValueNode) {
                    ((SecureJsonValueNode) target).addListener(listener);
                } else {
                    try {
                        fireInitialEvent(Collections.singleton(listener));
                    } catch (Exception e) {
                        // A failure here is only logged, so the listener stays subscribed.
                        eventLogger.error("Error delivering initial event to listener.", e);
                    }
                }
            }

            protected void removeListener(TagChangeListener listener) {
                if (target instanceof SecureJsonValueNode) {
                    ((SecureJsonValueNode) target).removeListener(listener);
                }
                this.listeners.remove(listener);

                // Shutting down disconnects and detaches this subscription from its node; the
                // primary overrides the check and never shuts down.
                if (shouldShutdown()) {
                    shutdown();
                }
            }

            protected void handleTargetDisconnect() {
                //Notify all listeners that this property is now offline.
                QualifiedValue wrapped = wrapQualityBadNotFound(new BasicQualifiedValue(null,
                        QualityCode.Bad_NotFound.derive(BundleUtil.i18n("TagQualities.PathNotFound", path))));

                // Cleared before distributing, so the next value after a reconnect is marked
                // initial; the event itself is not initial, so unauthorised listeners hear
                // nothing.
                lastValue = null;
                distribute(new TagChangeEvent(path, wrapped, false));
            }

            protected boolean shouldShutdown() {
                return this.listeners.isEmpty();
            }

            protected void shutdown() {
                // Disconnects first, then leaves the owning node, which may prune the node and its
                // empty ancestors.
                disconnect();
                SubscriptionNode.this.removeSubscription(this);
            }


            @Override
            public void valueChanged(QualifiedValue value) {
                // The first value after connecting is flagged initial, so listeners without access
                // get READ_DENIED once per connection, not on every change.
                boolean initial = lastValue == null;
                lastValue = value;
                distribute(new TagChangeEvent(path, wrapQualityBadNotFound(value), initial));
            }

            public void disconnectNode() {
                // Entry point for callers outside the tree, so it takes modelLock; the internal
                // version is for code that already holds it.
                modelLock.lock();
                try {
                    disconnectNodeInternal();
                } finally {
                    modelLock.unlock();
                }

            }


            protected void disconnectNodeInternal() {
                setTarget(null);
                if (shouldShutdown()) {
                    shutdown();
                }
            }

            @Override
            public boolean isLeased() {
                // Plain subscriptions never lease their target; the leasing subclass reports its
                // real state.
                return false;
            }

            @Override
            public String toString() {
                return String.format("PropertySubscription[path=%s, nodePresent=%s]", path, target != null);
            }


            /**
             * A node with property quality should default to Good when no target exists, rather than Bad Not Found.
             *
             * @param qv a quality value.
             * @return return the provided quality value, unless this is a quality property and the quality is bad not found, in which case
             * we will return a Good value with the same quality code.
             */
            private QualifiedValue wrapQualityBadNotFound(QualifiedValue qv) {
                // For the Quality property with no target, a bad not-found value becomes a Good
                // value whose payload is that not-found quality code, so a missing quality reads
                // as Good.
                if (WellKnownTagProps.Quality.equals(getProperty()) && target == null && qv.getQuality().is(QualityCode.Bad_NotFound)) {
                    return new BasicQualifiedValue(qv.getQuality(), QualityCode.Good);
                } else {
                    return qv;
                }
            }
        }

        /**
         * Keeps the target leased while at least one listener is not lightweight; leaseState
         * records the last state pushed to a target.
         */
        protected class LeasingPropertySubscription extends PropertySubscription {
            boolean leaseState = false;

            public LeasingPropertySubscription(TagPath path) {
                super(path);
            }

            @Override
            protected boolean setTarget(Node target) {
                if (target == null) {
                    // The lease is released on the old target before super unlinks it, because
                    // updateLeaseState acts on whatever target is still set.
                    updateLeaseState(false);
                }

                boolean targetChanged = super.setTarget(target);

                if (targetChanged) {
                    // After a real change the state resets to false and is recomputed, so a new
                    // target is leased only if a non-lightweight listener exists.
                    leaseState = false;
                    refreshLeasedState();
                }
                return targetChanged;
            }

            @Override
            public void addListener(TagChangeListener listener) {
                super.addListener(listener);

                refreshLeasedState();
            }

            @Override
            public void removeListener(TagChangeListener listener) {
                super.removeListener(listener);


                refreshLeasedState();
            }

            private void refreshLeasedState() {
                boolean leased = false;
                if (listeners != null) {
                    // For listeners [a wildcard, a normal listener], wildcards are lightweight but
                    // the other is not, so the target is leased.
                    leased = listeners.stream().anyMatch(Predicate.not(TagChangeListener::isLightweight));
                }

                // The target is updated only on a change of state, not on every add or remove.
                if (leaseState != leased) {
                    updateLeaseState(leased);
                }
            }

            private void updateLeaseState(boolean newLeaseState) {
                nodeLogger.debugf("[%s] Leased state changed to '%s'", path, newLeaseState);
                this.leaseState = newLeaseState;
                // With no target, the state is kept and pushed to the next target through
                // setTarget.
                if (target != null) {
                    target.setLeased(leaseState);
                }
            }

            @Override
            public boolean isLeased() {
                return leaseState;
            }
        }

        /**
         * The primary never shuts down, so a node keeps its whole-tag subscription for life;
         * losing the target also cascades through the node via primaryTargetDeleted.
         */
        protected class PrimaryTargetSubscription extends LeasingPropertySubscription {

            public PrimaryTargetSubscription(TagPath path) {
                super(path);
            }

            @Override
            protected boolean shouldShutdown() {
                return false;
            }

            @Override
            protected void handleTargetDisconnect() {
                // Runs the base not-found notification and last-value reset first, then tears down
                // this node's property subscriptions and children.
                super.handleTargetDisconnect();

                //Constrain this so we don't fire multiple terminal node events the farther up the tree that we navigate
                // We pass this on so that it will handle our lastVal cleanup, but we use it
                // in this way to prevent a cascade until disconnect is complete down the entire tree.
                SubscriptionNode.this.primaryTargetDeleted();
            }

        }
    }

    /**
     * A Wildcard Subscription is installed in place, but then when the tree is traversed downwards, we use
     * it to install additional subscriptions on any eligible children that do not have a subscription already.
     */
    public static class WildcardSubscription implements TagChangeListener {
        /**
         * Property the wildcard subscribes to on each eligible node; it can be null for whole-tag
         * wildcards.
         */
        Property<?> property;
        TagChangeListener listener;

        public WildcardSubscription(Property<?> p, TagChangeListener listener) {
            this.property = p;
            this.listener = listener;
        }

        /**
         * Unlike equals(Object), this compares the listener by identity, and it requires a
         * non-null property.
         */
        public boolean equals(Property<?> p, TagChangeListener sourceListener) {
            return this.property.equals(p) && listener == sourceListener;
        }


        protected Property<?> getProperty() {
            return property;
        }

        @Override
        public void tagChanged(TagChangeEvent e) throws InvalidListenerException {
            // After an earlier delivery cleared the listener, this throw lets the publisher's
            // bad-listener handler remove the wildcard from that subscription.
            if (listener == null) {
                throw new InvalidListenerException();
            }

            try {
                listener.tagChanged(e);

            } catch (InvalidListenerException ile) {
                // The first invalid report is absorbed: for example, event one makes the inner
                // listener throw and it is cleared; event two then throws here.
                listener = null;
            }
        }

        @Override
        public boolean isLightweight() {
            // Wildcards are always lightweight, so on their own they never lease a target.
            return true;
        }

        @Override
        public SecurityContext getSecurityContext() {
            // Returns null once the wrapped listener has been cleared.
            return listener == null ? null : listener.getSecurityContext();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            WildcardSubscription that = (WildcardSubscription) o;
            return Objects.equals(property, that.property) && Objects.equals(listener, that.listener);
        }

        @Override
        public int hashCode() {
            return Objects.hash(property, listener);
        }

        @Override
        public String toString() {
            return String.format("Wildcard[prop=%s, listener=%s]", getProperty(), listener);
        }
    }

    protected class SubIndexListener implements TagChangeListener {
        TagPath fullPath;
        TagChangeListener target;
        SubIndex index;
        QualifiedValue lastValue = null;

        public SubIndexListener(TagPath fullPath, SubIndex index, TagChangeListener listener) {
            this.fullPath = fullPath;
            this.target = listener;
            this.index = index;
        }
        
        @Override
        public void tagChanged(TagChangeEvent e) throws InvalidListenerException {
            // Extracts the indexed element from the whole value; null results and values equal to
            // the last one sent are dropped, so only changes of the element are forwarded.
            QualifiedValue newVal = index.extractValue(e.getValue());
            if (newVal != null && (lastValue == null || !lastValue.equals(newVal, false))) {
                lastValue = newVal;
                TagChangeEvent subEvent = new TagChangeEvent(fullPath, newVal, e.isInitial());
                // Forwarded under the full sub-index path through another asynchronous publish,
                // without a bad-listener handler.
                publishAsync(Collections.singleton(target), subEvent);
            }

        }
        
        /**
         * Detect if this event is actually new info, or if it matters to listeners of the subindex path.
         */
        protected boolean hasChanged(TagChangeEvent e) {
            //TODO: See if the qualified value equality is sufficient
            return true;
        }
        
        @Override
        public boolean isLightweight() {
            // Lightweight and security checks use the wrapped listener's answers, so leasing and
            // read permission behave as for that listener.
            return target.isLightweight();
        }

        @Override
        public SecurityContext getSecurityContext() {
            return target.getSecurityContext();
        }

        @Override
        public int hashCode() {
            // Identity is the wrapped listener plus the index; path and last value are left out,
            // so a wrapper built again for removal matches the registered one.
            return Objects.hash(target, index);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof SubIndexListener)) return false;
            return target.equals(((SubIndexListener)obj).target) && index.equals(((SubIndexListener)obj).index);
        }
    }

    /**
     * A wrapper holds a listener for a path that was remapped from its original path as part of property
     * migration. We keep it in case we need to equals/hashcode on the target, so we can still remove
     * this listener after remapping.
     */
    protected class LegacyRemappedListener implements TagChangeListener {
        TagChangeListener target;
        TagPath originalPath;

        public LegacyRemappedListener(TagChangeListener target, TagPath originalPath) {
            this.target = target;
            this.originalPath = originalPath;
        }

        @Override
        public boolean isLightweight() {
            return target.isLightweight();
        }

        @Override
        public void tagChanged(TagChangeEvent e) throws InvalidListenerException {
            // Listeners see events under the path they originally subscribed to, not the remapped
            // one.
            TagChangeEvent modified = new TagChangeEvent(originalPath, e.getValue(), e.isInitial());
            target.tagChanged(modified);
        }

        @Override
        public SecurityContext getSecurityContext() {
            return target.getSecurityContext();
        }

        @Override
        public int hashCode() {
            // Hashes like the wrapped listener so lookups match a bare listener or another wrapper
            // around it.
            return target.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            // Matches another remapped wrapper or a SubIndexListener by its wrapped listener, and
            // otherwise compares the wrapped listener with the object itself.
            if (obj instanceof LegacyRemappedListener) {
                return target.equals(((LegacyRemappedListener) obj).target);
            } else if (obj instanceof SubIndexListener) {
                return target.equals(((SubIndexListener) obj).target);
            } else {
                return target.equals(obj);
            }
        }
    }


    /**
     * Shared counter giving each publish a rising id, starting at 1, used in trace logs.
     */
    private AtomicLong publishId = new AtomicLong(0);
    /**
     * One queued delivery of an event to a fixed set of listeners, run on the provider's publisher
     * thread.
     */
    protected class TagChangePublish implements Runnable {
        Collection<TagChangeListener> listeners;
        Consumer<TagChangeListener> badListenerHandler;
        TagChangeEvent evt;
        Long id;


        public TagChangePublish(Collection<TagChangeListener> listeners, TagChangeEvent event, Consumer<TagChangeListener> badListenerHandler) {
            this.listeners = listeners;
            this.evt = event;
            this.id = publishId.incrementAndGet();
            this.badListenerHandler = badListenerHandler;
        }

        public Long getId() {
            return id;
        }

        @Override
        public void run() {
            int badListeners = 0;
            // Each listener is called in turn, and a failure in one does not stop delivery to the
            // rest.
            for (TagChangeListener l : listeners) {
                try {
                    l.tagChanged(evt);
                } catch (InvalidListenerException ile) {
                    // Invalid listeners are handed to the handler and counted only when one was
                    // supplied; otherwise they are ignored.
                    if (badListenerHandler != null) {
                        badListenerHandler.accept(l);
                        badListeners++;
                    }
                } catch (Exception e) {
                    // Any other exception is logged and the loop continues.
                    eventLogger.errorf("Error publishing tag change event.", e);
                }
            }
            eventLogger.tracef("[%s] Finished delivery of value change.", id);
            if (badListeners > 0) {
                eventLogger.warnf("Tag value publish encountered %d listeners that were no longer valid. These listeners have been removed.", badListeners);
            }
        }

        @Override
        public String toString() {
            return String.format("TagChangePublish[id=%s, evt=%s, listeners=%s]", id, evt, listeners);
        }
    }
}
