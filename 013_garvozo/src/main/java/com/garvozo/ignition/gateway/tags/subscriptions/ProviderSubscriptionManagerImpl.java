/*
 * Keeps one tree of subscription nodes per tag provider, with one node per lowercased path
 * component, and links tag subscriptions from the gateway subscription model to live evaluation
 * nodes. startup registers this object as the model's listener and replays the provider's existing
 * subscriptions. Each added or removed subscription then passes through manage, which sends glob
 * patterns to a separate index and puts every other subscription into the tree, wrapping its
 * listener when the path has a sub-index or a remapped legacy property. register attaches
 * evaluation nodes to tree positions and installs any wildcard and glob subscriptions that apply.
 * Property subscriptions receive valueChanged from their nodes, sort listeners by a per-node
 * read-permission cache and queue deliveries on one publisher executor. The ReentrantLock
 * modelLock guards structural changes to the tree.
 */
package com.garvozo.ignition.gateway.tags.subscriptions;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.Streams;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.SubIndex;
import com.garvozo.ignition.common.TagPathUtils;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.TagPropertyDirectory;
import com.garvozo.ignition.common.tags.config.model.TagReference;
import com.garvozo.ignition.common.tags.config.model.TagReferencePath;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.InvalidListenerException;
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.tags.paths.GlobPattern;
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath;
import com.garvozo.ignition.common.util.CloneUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.tags.evaluation.LocateResult;
import com.garvozo.ignition.gateway.tags.evaluation.TagEvaluationManager;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.BrowsableNode;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.Node;
import com.garvozo.ignition.gateway.tags.evaluation.subscriptions.NodeSubscriptionDelegate;
import com.garvozo.ignition.gateway.tags.model.TagLoggers;
import com.garvozo.ignition.gateway.tags.model.TagSubscription;
import com.garvozo.ignition.gateway.tags.model.TagSubscriptionChangeEvent;
import com.garvozo.ignition.gateway.tags.model.TagSubscriptionChangeListener;
import com.garvozo.ignition.gateway.tags.model.TagSubscriptionModel;
import com.garvozo.ignition.gateway.tags.permissions.TagPermissionsUtil;
import com.garvozo.ignition.gateway.tags.reference.TagReferenceStore;
import com.garvozo.ignition.gateway.tags.runtime.nodes.BasicTagDefinition;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.Nullable;

public class ProviderSubscriptionManagerImpl implements ProviderSubscriptionManager,
    TagSubscriptionChangeListener {

    protected static final Property<Object> DEFAULT = new BasicProperty<>("_default_", Object.class);
    protected static final LoggerEx provLogger = TagLoggers.SUBSCRIPTIONS_PROVIDER;
    protected static final LoggerEx nodeLogger = TagLoggers.SUBSCRIPTIONS_PROVIDER_NODES;
    protected static final LoggerEx eventLogger = TagLoggers.SUBSCRIPTIONS_PROVIDER_EVENTS;
    String providerName;
    TagEvaluationManager evalMgr;
    TagSubscriptionModel gwModel;
    /**
     * Root of the tree for the provider path. Its source node is registered in the constructor, so
     * it is connected before any subscription arrives.
     */
    SubscriptionNode root;
    /**
     * Not called until startup, so a supplier set by the second constructor replaces the default
     * before any executor exists.
     */
    Supplier<ExecutorService> executorServiceSupplier;
    private final TagReferenceStore tagReferenceStore;
    /**
     * Set by startup and cleared by shutdown. While it is null, publishAsync returns without
     * queueing, so events produced after shutdown are dropped.
     */
    AtomicReference<ExecutorService> changePublisher = new AtomicReference<>();

    /**
     * Reentrant, so code that already holds the lock can call runSynchronized or another locked
     * method without deadlocking itself.
     */
    ReentrantLock modelLock = new ReentrantLock();

    /**
     * Glob subscriptions are kept here, outside the tree. Each matched tree node gets the
     * GlobSubscription object itself as an ordinary listener.
     */
    private final GlobSubscriptionIndex globIndex = new GlobSubscriptionIndex();

    /**
     * Read by every auth cache loader. The code tolerates null, and a null value is treated like
     * an empty config.
     */
    private final PermissionsConfig providerReadPermissions;

    /**
     * The root path is the bare provider name. The root's source node is whatever the evaluation
     * manager locates for a null path.
     */
    public ProviderSubscriptionManagerImpl(String providerName,
                                           TagEvaluationManager evalMgr,
                                           TagSubscriptionModel gatewayModel,
                                           PermissionsConfig providerReadPermissions,
                                           TagReferenceStore tagReferenceStore) {
        this.providerName = providerName;
        this.evalMgr = evalMgr;
        this.gwModel = gatewayModel;
        this.providerReadPermissions = providerReadPermissions;
        this.root = new SubscriptionNode(null, new BasicTagPath(providerName));
        this.root.registerSourceNode(evalMgr.locate(null).getNode());
        // A single-threaded executor delivers queued publishes one after another, in submission
        // order.
        this.executorServiceSupplier = () -> Executors.newSingleThreadExecutor(
            TPC.newThreadFactory("tag-provider-subs-" + providerName, "Tags")
        );

        this.tagReferenceStore = tagReferenceStore;
    }

    /**
     * The delegated constructor has already stored the default supplier. That supplier has not
     * been called yet, so swapping it here creates no extra executor.
     */
    public ProviderSubscriptionManagerImpl(String providerName,
                                           TagEvaluationManager evalMgr,
                                           TagSubscriptionModel gatewayModel,
                                           PermissionsConfig providerReadPermissions,
                                           Supplier<ExecutorService> executorServiceSupplier,
                                           TagReferenceStore tagReferenceStore) {
        this(providerName, evalMgr, gatewayModel, providerReadPermissions, tagReferenceStore);
        this.executorServiceSupplier = executorServiceSupplier;
    }

    public int nodeCount() {
        return nodeCount(root);
    }

    /**
     * Counts only nodes that hold listeners, not every node in the tree. Example: a root without
     * listeners, with one child that has a listener and one that has none, gives 0 + 1 + 0 = 1. A
     * null node counts as 0.
     */
    protected int nodeCount(SubscriptionNode node) {
        if (node == null) {
            return 0;
        }
        int children = node.hasListeners() ? 1 : 0;
        for (SubscriptionNode n : node.getChildren()) {
            children += nodeCount(n);
        }
        return children;
    }

    public void startup() {
        try (var ignored = provLogger.mdcPutClosable("provider", providerName)) {
            // The executor must exist before the replay below, because manage may publish initial
            // or error events while it runs.
            changePublisher.set(executorServiceSupplier.get());
            // The listener is added before the current subscriptions are read, so changes made
            // after this point arrive through subscriptionChanged.
            gwModel.addListener(providerName, this);
            Collection<TagSubscription> current = gwModel.getSubscriptions(providerName);
            if (current != null) {
                // Each existing subscription is added exactly as it would be if it had arrived in
                // a change event.
                current.forEach(ts -> manage(ts, false));
            }
            provLogger.debugf("Subscription manager started. Registered %d existing subscriptions",
                current == null ? 0 : current.size()
            );
            provLogger.debug("Subscription manager started.");

        }
    }

    public void shutdown() {
        try (var ignored = provLogger.mdcPutClosable("provider", providerName)) {
            // The listener is detached first, so no new subscription changes arrive while the
            // executor is being cleared.
            gwModel.removeListener(providerName, this);
            // getAndSet(null) makes any later publishAsync call a no-op. ExecutorService.shutdown
            // still runs tasks that were already queued.
            ExecutorService svc = changePublisher.getAndSet(null);
            if (svc != null) {
                svc.shutdown();
            }
            provLogger.debug("Subscription manager stopped.");

        }
    }

    protected boolean isWildcardSubscription(TagPath path) {
        return TagPathUtils.isWildcardPath(path);
    }

    protected boolean isGlobSubscription(TagPath path) {
        return TagPathUtils.isGlobPath(path);
    }

    /**
     * Acquires the model lock, to prevent changes to the subscription tree structure, and runs the runnable while
     * holding the lock.
     *
     * @param runnable the runnable to run with the model lock acquired
     */
    public void runSynchronized(Runnable runnable) {
        // The lock is released in finally, so a runnable that throws still leaves the tree
        // unlocked.
        modelLock.lock();
        try {
            runnable.run();
        } finally {
            modelLock.unlock();
        }
    }

    public void subscriptionChanged(TagSubscriptionChangeEvent event) {
        try (var ignored = provLogger.mdcPutClosable("provider", providerName)) {
            provLogger.debugf("Subscriptions changed: %s", event);
            long start = System.currentTimeMillis();

            // Removals are handled before additions. If the same subscription appears in both
            // lists of one event, it ends up present.
            if (event.getRemovedSubscriptions() != null) {
                event.getRemovedSubscriptions().forEach(s -> manage(s, true));
            }
            if (event.getAddedSubscriptions() != null) {
                event.getAddedSubscriptions().forEach(s -> manage(s, false));
            }
            provLogger.tracef("Subscription change took %s to process.", FormatUtil.formatDurationSince(start));
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void manage(TagSubscription subscription, boolean remove) {
        modelLock.lock();
        try {
            TagPath subscriptionPath = subscription.getPath();

            // Route glob patterns to the specialized glob index
            if (isGlobSubscription(subscriptionPath)) {
                if (remove) {
                    removeGlobSubscription(subscription);
                } else {
                    addGlobSubscription(subscription);
                }
                return;
            }

            // For a wildcard path the listener is attached to the parent path's node with the
            // wildcard flag. That node then applies it to its eligible descendants rather than to
            // itself.
            boolean wc = isWildcardSubscription(subscriptionPath);

            var prop = subscriptionPath.getProperty();
            TagChangeListener listener = subscription.getListener();

            TagPath path = wc ? subscriptionPath.getParentPath() : subscriptionPath;

            try {
                // if it has a sub-index, and we're not dealing with a wildcard, we must add special handling
                if (!wc && TagPathUtils.isSubIndexPath(path)) {
                    SubIndex ndx = TagPathUtils.getSubIndex(path).orElseThrow();
                    path = TagPathUtils.getNonSubIndexPath(path);
                    listener = new SubIndexListener(subscription.getPath(), ndx, listener);
                }

                // Runs after the sub-index step, so a remapped path can end up with a
                // LegacyRemappedListener wrapping a SubIndexListener. The property comes from the
                // remapped path, so the listener lands on the remapped property's subscription.
                if (!wc && TagPropertyDirectory.getInstance().isRemappedPath(path)) {
                    TagPath orig = path;
                    path = TagPropertyDirectory.getInstance().remapPath(path);
                    prop = path.getProperty();
                    listener = new LegacyRemappedListener(listener, orig);
                }

                // Removal never creates nodes. If the path has no node, there is nothing to remove
                // and the call ends quietly.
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
                    publishAsync(Collections.singleton(subscription.getListener()),
                        new TagChangeEvent(path,
                            new BasicQualifiedValue(null,
                                QualityCode.Error_Exception.derive(
                                    String.format(
                                        "Error occurred, see gateway log for more information. Message: %s",
                                        e.getMessage()
                                    )
                                )
                            )
                        )
                    );
                }
            }
        } finally {
            modelLock.unlock();
        }
    }

    /**
     * Adds the pattern to the index before installing it on existing nodes. Nodes registered later
     * are therefore matched through findMatchingPatterns in register, and nodes already in the
     * tree are covered by the walk.
     */
    private void addGlobSubscription(TagSubscription subscription) {
        TagPath path = subscription.getPath();
        Property<?> prop = path.getProperty();
        TagChangeListener listener = subscription.getListener();

        try {
            GlobPattern pattern = GlobPattern.parse(path);
            GlobSubscription globSub = new GlobSubscription(pattern, prop, listener, path);
            globIndex.addPattern(globSub);

            // Install on any already-registered nodes that match
            installGlobOnExistingNodes(globSub);

            provLogger.debugf("Added glob subscription: %s", path);
        } catch (Exception e) {
            provLogger.error("Error adding glob subscription.", e);
            // A pattern that fails to parse, or a failing install, reaches the listener as one
            // Error_Exception value instead of an exception.
            QualityCode errorQuality = QualityCode.Error_Exception.derive(
                String.format("Error occurred, see gateway log for more information. Message: %s", e.getMessage())
            );
            BasicQualifiedValue errorQv = new BasicQualifiedValue(null, errorQuality);
            publishAsync(Collections.singleton(listener), new TagChangeEvent(path, errorQv));
        }
    }

    /**
     * Removes a glob subscription from the index and then from every node where it was installed.
     * Failures here are only logged and nothing is sent to the listener.
     */
    private void removeGlobSubscription(TagSubscription subscription) {
        TagPath path = subscription.getPath();
        Property<?> prop = path.getProperty();
        TagChangeListener listener = subscription.getListener();

        try {
            GlobPattern pattern = GlobPattern.parse(path);
            // Create a temporary GlobSubscription for lookup
            GlobSubscription lookupKey = new GlobSubscription(pattern, prop, listener, path);
            GlobSubscription removed = globIndex.removePattern(lookupKey);

            if (removed != null) {
                // Remove from all matched nodes
                removeGlobFromMatchedNodes(removed);
                provLogger.debugf("Removed glob subscription: %s", path);
            }
        } catch (Exception e) {
            provLogger.error("Error removing glob subscription.", e);
        }
    }

    /**
     * Starts the walk at the tree node for the pattern's static prefix, or at the root when there
     * is none. The walk never creates that prefix node, so if the prefix has no node yet, nothing
     * is installed now and later registrations pick the pattern up through the index.
     */
    private void installGlobOnExistingNodes(GlobSubscription globSub) {
        GlobPattern pattern = globSub.getPattern();
        TagPath staticPrefix = pattern.getStaticPrefix(globSub.getOriginalPath());

        // Start from the static prefix node (or root if no prefix)
        SubscriptionNode startNode;
        if (staticPrefix == null || staticPrefix.getPathLength() == 0) {
            startNode = root;
        } else {
            startNode = locateSubscriptionNode(staticPrefix, null, CreateMode.No);
        }

        if (startNode != null) {
            installGlobDeep(globSub, startNode);
        }
    }

    /**
     * Walks the tree depth-first from the given node, loading each node's target first. The glob
     * is installed on every node whose path matches, and the walk goes on into browsed children
     * while the pattern could still match below. It creates and registers tree nodes for each
     * eligible child it visits, including children that do not match themselves.
     */
    private void installGlobDeep(GlobSubscription globSub, SubscriptionNode node) {
        node.ensureTargetLoaded();
        TagPath nodePath = node.getPath();

        // Check if this node matches the pattern
        if (nodePath.getPathLength() > 0 && globSub.getPattern().matches(nodePath)) {
            if (globSub.addMatchedPath(nodePath)) {
                node.addListener(globSub.getProperty(), globSub, false);
                nodeLogger.tracef("Installed glob subscription on existing node: %s", nodePath);
            }
        }

        // Check if we might need to descend further
        if (globSub.getPattern().couldMatchDescendant(nodePath)) {
            BrowsableNode browseTarget = node.getTagTargetAsBrowsableNode();
            if (browseTarget == null) {
                return;
            }

            TagObjectType type = getTypeForNode(browseTarget);
            if (supportsChildren(type)) {
                // browse(null) with a null argument is the call used here to list a node's direct
                // children. A missing or empty result ends the descent at this node.
                Results<NodeDescription> children = browseTarget.browse(null);
                Collection<NodeDescription> results = children != null ? children.getResults() : null;

                if (results == null || results.isEmpty()) {
                    return;
                }

                for (NodeDescription info : results) {
                    if (isGlobSubscriptionEligible(info.getObjectType())) {
                        String name = info.getName();
                        Node n = browseTarget.getChildNode(name);

                        if (n == null) {
                            continue;
                        }

                        // getOrCreate registers the browsed child node only when it creates the
                        // tree node. A tree node that already exists keeps its current target.
                        SubscriptionNode child = node.getOrCreate(name, n);
                        installGlobDeep(globSub, child);
                    }
                }
            }
        }
    }

    /**
     * Only folders, the provider itself and UDT instances are browsed for children during wildcard
     * and glob installation.
     */
    private boolean supportsChildren(TagObjectType type) {
        return TagObjectType.Folder == type
            || TagObjectType.Provider == type
            || TagObjectType.UdtInstance == type;
    }

    /**
     * Atomic tags, UDT instances and folders can receive glob listeners, and the same three types
     * are checked for wildcards.
     */
    private boolean isGlobSubscriptionEligible(TagObjectType type) {
        return TagObjectType.AtomicTag == type
            || TagObjectType.UdtInstance == type
            || TagObjectType.Folder == type;
    }

    /**
     * Uses the paths recorded at install time instead of matching the pattern again, so nodes are
     * found even if the pattern would now match differently. When a property subscription loses
     * its last listener this way, it can shut down and prune its node.
     */
    private void removeGlobFromMatchedNodes(GlobSubscription globSub) {
        for (TagPath matchedPath : globSub.getMatchedPaths()) {
            SubscriptionNode node = locateSubscriptionNode(matchedPath, null, CreateMode.No);
            if (node != null) {
                node.removeListener(globSub.getProperty(), globSub, false);
            }
        }
    }

    /**
     * A TagNode is checked before BrowsableNode, so its core type wins when a node is both. A null
     * node fails both instanceof tests and gives Unknown.
     */
    protected TagObjectType getTypeForNode(Node node) {
        if (node instanceof TagNode tn) {
            return tn.getCoreType();
        } else if (node instanceof BrowsableNode bn) {
            return bn.getBrowseInfo().getObjectType();
        } else {
            return TagObjectType.Unknown;
        }
    }

    private boolean isWildcardSubscriptionEligible(TagObjectType type) {
        return TagObjectType.AtomicTag == type || TagObjectType.UdtInstance == type || TagObjectType.Folder == type;
    }

    @Override
    public void register(TagPath path, Node node) {
        try (var ignored = nodeLogger.mdcPutClosable("provider", providerName)) {
            nodeLogger.debugf("Registering node for path '%s', node: %s", path, node);
            modelLock.lock();
            try {
                TagObjectType type = getTypeForNode(node);

                // A null list both turns off wildcard collection and keeps CreateMode.IfWildcard
                // from creating nodes, so ineligible types attach only to nodes that already
                // exist.
                List<WildcardSubscription> wc = isWildcardSubscriptionEligible(type) ? new ArrayList<>() : null;
                // Collects the wildcard subscriptions held by the root and by every existing node
                // along the path. Example: a wildcard declared on node A followed by registration
                // of A/B/C gives a non-empty list from A, so the missing nodes B and C are
                // created.
                SubscriptionNode subscription = locateSubscriptionNode(path, wc, CreateMode.IfWildcard);

                // Check for glob subscriptions that might match this path
                List<GlobSubscription> matchingGlobs = null;
                if (isGlobSubscriptionEligible(type)) {
                    matchingGlobs = globIndex.findMatchingPatterns(path);
                }

                boolean hasGlobsToInstall = matchingGlobs != null && !matchingGlobs.isEmpty();

                // Create the node if we need to install globs,
                // even if no actual subscriptions exist for this specific path
                if (subscription == null && hasGlobsToInstall) {
                    // Runs only when no node was found or created for wildcards, and creates the
                    // whole path unconditionally so the matching globs have somewhere to attach.
                    subscription = locateSubscriptionNode(path, null, CreateMode.Yes);
                }

                if (subscription != null) {
                    // A property path only retargets a property subscription that already exists
                    // on this node. Any other path replaces the source node, which reconnects the
                    // primary subscription and every property subscription.
                    if (path.getProperty() != null) {
                        subscription.registerPropertyNode(path.getProperty(), node);
                    } else {
                        subscription.registerSourceNode(node);
                    }

                    // Install applicable wildcards on newly-registered nodes.
                    if (wc != null && !wc.isEmpty()) {
                        nodeLogger.tracef(
                            "Installing %d wildcard subscriptions on registered node '%s'",
                            wc.size(),
                            path
                        );
                        for (WildcardSubscription w : wc) {
                            // The two-argument addListener installs the WildcardSubscription as an
                            // ordinary listener here. It does not declare a new wildcard on this
                            // node, so it is not spread further down.
                            subscription.addListener(w.getProperty(), w);
                        }
                    }

                    // Install applicable glob subscriptions on newly-registered nodes.
                    if (hasGlobsToInstall) {
                        nodeLogger.tracef(
                            "Installing %d glob subscriptions on registered node '%s'",
                            matchingGlobs.size(),
                            path
                        );
                        for (GlobSubscription globSub : matchingGlobs) {
                            // addMatchedPath guards against installing a glob that installGlobDeep
                            // has already placed on this path.
                            if (globSub.addMatchedPath(path)) {
                                subscription.addListener(globSub.getProperty(), globSub, false);
                            }
                        }
                    }
                }
            } finally {
                modelLock.unlock();
            }
        }
    }

    /**
     * No only looks up; IfWildcard creates missing nodes only while the collected wildcard list is
     * non-empty; Yes always creates.
     */
    protected enum CreateMode {
        No,
        IfWildcard,
        Yes
    }

    /**
     * Walks from the root one lowercased component at a time and returns the node for the last
     * component. It returns the root for an empty path, and null once a component is missing and
     * not created. When wc is given, it appends the wildcard lists of the root and of every
     * existing node passed.
     */
    protected SubscriptionNode locateSubscriptionNode(TagPath path, List<WildcardSubscription> wc, CreateMode createMode) {
        SubscriptionNode parent = root;
        SubscriptionNode node = parent;
        if (wc != null) {
            if (node.getWildcards() != null) {
                wc.addAll(node.getWildcards());
            }
        }

        int i = 0;
        while (parent != null && i < path.getPathLength()) {
            // Keys are lowercase, so lookups ignore case. A created node's path keeps the casing
            // of the path that first created it.
            String key = path.getPathComponent(i).toLowerCase();
            node = parent.get(key);
            if (node == null) {
                // && binds tighter than ||, so this reads as Yes, or IfWildcard with a non-null,
                // non-empty wildcard list.
                if (createMode == CreateMode.Yes || createMode == CreateMode.IfWildcard && wc != null && !wc.isEmpty()) {
                    node = new SubscriptionNode(parent, parent.getPath().getChildPath(path.getPathComponent(i)));
                    parent.put(key, node);
                }
            } else if (wc != null) {
                if (node.getWildcards() != null) {
                    wc.addAll(node.getWildcards());
                }
            }
            // When no node is found or created, parent becomes null, the loop stops and null is
            // returned.
            parent = node;
            i++;
        }
        return node;
    }

    /**
     * Returns the node only when LocateResult reports it as the requested one, and otherwise null.
     * Callers treat null as "no target yet".
     */
    protected Node locateTagNode(TagPath path) {
        LocateResult res = evalMgr.locate(path);
        return res.isRequestedNode() ? res.getNode() : null;
    }

    protected void publishAsync(
        Collection<TagChangeListener> listeners,
        TagChangeEvent event,
        @Nullable Consumer<TagChangeListener> badListenerHandler
    ) {
        ExecutorService publishSvc = changePublisher.get();
        if (listeners == null || listeners.isEmpty() || event == null || publishSvc == null) {
            return;
        }
        QualifiedValue originalValue = event.getValue();
        // CloneUtil returning the same instance marks the value as immutable, so the cheaper plain
        // publish can share it among all listeners.
        QualifiedValue clonedValue = CloneUtil.cloneQualifiedValue(originalValue);

        // If these are the same instance, then the value is immutable and we don't need to clone any data structures.
        TagChangePublish r;
        if (originalValue == clonedValue) {
            r = new TagChangePublish(listeners, event, badListenerHandler);
        } else {
            // This value has mutable data structures, so publish a cloned event which is cloned again on each read.
            TagChangeEvent clonedEvent = cloneTagChangeEvent(event, clonedValue);
            // For a mutable value the queued event holds a clone taken now. Each listener then
            // gets a fresh clone, so changes made by one listener or by the producer cannot reach
            // another listener.
            r = new CopyOnReadTagChangePublish(listeners, clonedEvent, badListenerHandler);
        }

        eventLogger.tracef("Queueing publish of change event '%s'", r);
        publishSvc.execute(r);
    }

    protected void publishAsync(Collection<TagChangeListener> listeners, TagChangeEvent event) {
        publishAsync(listeners, event, null);
    }

    /**
     * Builds SUB_ACTIVE references for the node at this path: one per listener of its primary
     * subscription and one per listener of every property subscription on it and on its
     * descendants. Each reference carries the listener's creation time. Traces with no reference
     * locations are skipped, and a path without a node gives an empty collection.
     */
    public List<TagReference> activeSubscriptions(TagPath path, @Nullable Long activeSince) {
        modelLock.lock();
        try {
            SubscriptionNode sub = locateSubscriptionNode(path, null, CreateMode.No);
            // Only this node's primary subscription is included. Descendant nodes contribute their
            // property subscriptions through getSubListeners but not their primary ones.
            Stream<Pair<Long, TagReferencePath>> primaryTraces = (sub != null && sub.primary != null)
                ? sub.primary.getLocations()
                : Stream.empty();
            // The streams are lazy, so the tree is actually walked during collect, which runs
            // before the lock is released in finally.
            Stream<SubscriptionNode.PropertySubscription> subListeners = getSubListeners(sub);

            // for each listener, get a trace
            return Stream.concat(
                    primaryTraces,
                    subListeners.flatMap(SubscriptionNode.PropertySubscription::getLocations)
                )
                // skip traces that have no reference locations
                .filter(p -> !p.getRight().getLocations().isEmpty())
                // turn them into a list of tag references
                .map((Pair<Long, TagReferencePath> timeTracePair) -> new TagReference(
                    path,
                    TagReferencePath.from(timeTracePair.getRight()),
                    TagReference.Type.SUB_ACTIVE,
                    timeTracePair.getLeft(),
                    QualityCode.Good,
                    1L
                ))
                .collect(ActiveSubCollector.INSTANCE);
        } finally {
            modelLock.unlock();
        }
    }

    /**
     * Recursively concatenates the property subscriptions of a node and of all its descendants
     * into one lazy stream. A null node or empty maps give an empty stream.
     */
    private Stream<SubscriptionNode.PropertySubscription> getSubListeners(@Nullable SubscriptionNode sub) {
        if (sub == null) {
            return Stream.empty();
        }

        Stream<SubscriptionNode.PropertySubscription> directListeners = sub.listeners != null
            ? sub.listeners.values().stream()
            : Stream.empty();

        if (sub.children != null) {
            Stream<SubscriptionNode.PropertySubscription> childListeners = sub.children.values()
                .stream()
                .flatMap(this::getSubListeners);
            return Stream.concat(directListeners, childListeners);
        } else {
            return directListeners;
        }
    }

    // Results of the read permission check for a security context
    private enum AuthCacheResult {
        /**
         * The security check passed, listener should receive updates.
         */
        AUTHORIZED,
        /**
         * The security check failed on the tag node itself, listener only gets a read-denied value on initial.
         */
        UNAUTHORIZED_TAG_NODE,
        /**
         * The security check failed on the provider, listener only gets a provider-read-denied value on initial.
         */
        UNAUTHORIZED_TAG_PROVIDER
    }

    // Tree structure representing the tag subscriptions of this provider, one node per path component.
    public class SubscriptionNode {

        /**
         * Keyed by lowercased child name. Reset to null when the last child is removed, so a null
         * map means no children.
         */
        private @Nullable Map<String, SubscriptionNode> children = null;
        /**
         * Keyed by a non-null property. Subscriptions without a property use the primary
         * subscription instead. Reset to null when empty.
         */
        private @Nullable Map<Property<?>, PropertySubscription> listeners = null;
        /**
         * Subscription for the node's own value. Its path is the node's path, and it never shuts
         * down by itself.
         */
        private final PrimaryTargetSubscription primary;

        /**
         * Wildcard subscriptions declared on this node, which apply to its descendants. register
         * gathers them for nodes that appear later. Null when none remain.
         */
        private List<WildcardSubscription> wildcards = null;

        /**
         * Null only for the root, which is why maybeShutdown never prunes the root.
         */
        final SubscriptionNode parent;

        /**
         * The evaluation node behind this path. It is null until a registration or
         * ensureTargetLoaded finds one, and cleared again on shutdown or when the target is
         * deleted.
         */
        Node primaryTarget;

        /**
         * Null means distributeWithChecks skips permission checks. Children inherit it through put
         * and registerSourceNode unless their own TagNode target builds a separate cache.
         */
        private LoadingCache<SecurityContext, AuthCacheResult> authCache;

        // This is a counter keeping track of how many WildcardLeasingTagChangeListener's will want to have this node
        // leased. To allow some of these lease-requesting listeners to be removed without requiring all of them
        // be removed before this node is allowed to return to an un-leased state, we keep track of which ones are
        // actually kicking off the lease state with this counter.
        private final AtomicInteger wildcardLeaseCounter = new AtomicInteger(0);

        /**
         * The node stores its path only inside the primary subscription, and getName and getPath
         * read it from there.
         */
        protected SubscriptionNode(SubscriptionNode parent, TagPath path) {
            this.parent = parent;
            this.primary = new PrimaryTargetSubscription(path);
        }

        protected String getName() {
            return primary.getPath().getItemName();
        }

        protected TagPath getPath() {
            return primary.getPath();
        }

        public void setAuthCache(LoadingCache<SecurityContext, AuthCacheResult> authCache) {
            this.authCache = authCache;
        }

        /**
         * Wildcards declared here count as listeners, so a node that only carries a wildcard for
         * its descendants is not pruned.
         */
        private boolean hasListeners() {
            return (listeners != null && !listeners.isEmpty())
                || (wildcards != null && !wildcards.isEmpty())
                || primary.hasListeners();
        }

        public List<WildcardSubscription> getWildcards() {
            return wildcards;
        }

        protected Node getTagTarget() {
            return primaryTarget;
        }

        private BrowsableNode getTagTargetAsBrowsableNode() {
            if (primaryTarget instanceof BrowsableNode bn) {
                return bn;
            } else {
                return null;
            }
        }

        @SuppressWarnings({"rawtypes", "unchecked"})
        private void installWildcardDeep(WildcardSubscription wc) {
            ensureTargetLoaded();
            BrowsableNode browseTarget = getTagTargetAsBrowsableNode();
            // browseTarget may be null here, and getTypeForNode returns Unknown for null, so a
            // non-browsable or missing target stops the walk.
            TagObjectType type = getTypeForNode(browseTarget);

            if (browseTarget != null
                && (type == TagObjectType.Folder
                || type == TagObjectType.Provider
                || type == TagObjectType.UdtInstance)
            ) {
                Results<NodeDescription> children = browseTarget.browse(null);
                if (children != null && children.getReturnedSize() > 0) {
                    Collection<NodeDescription> results = children.getResults();
                    if (results != null) {
                        for (NodeDescription info : children.getResults()) {
                            if (isWildcardSubscriptionEligible(info.getObjectType())) {
                                String name = info.getName();
                                Node n = browseTarget.getChildNode(name);
                                if (n != null) {
                                    SubscriptionNode child = getOrCreate(name, n);
                                    child.installWildcardDeep(wc);
                                    child.addListener(wc.getProperty(), wc, false);
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * The wildcard is stored before installation so that register can still hand it to nodes
         * that appear later.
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
         * Removes a wildcard declared here (inherited false) or inherited from an ancestor
         * (inherited true), then recurses into eligible children with inherited true. A new
         * WildcardSubscription with the same property and listener compares equal to the stored
         * one, so removal works with a fresh instance.
         */
        private void removeWildcardSubscription(WildcardSubscription wc, boolean inherited) {
            nodeLogger.tracef("[%s] Removing wildcard subscription %s, inherited = %s", getPath(), wc, inherited);
            if (wildcards != null) {
                wildcards.remove(wc);
                if (wildcards.isEmpty()) {
                    wildcards = null;
                }
            }

            // Only descendants received the wildcard as a plain listener. The declaring node never
            // had one, so removing it there would log a missing listener.
            if (inherited) {
                // if this has inherited, we also need to remove it from our props.
                removeListener(wc.getProperty(), wc);
            }

            if (children != null) {
                // Iterates over a copy, because removing the last listener can shut down a child,
                // and that child's removeChild call changes this map.
                for (SubscriptionNode c : new ArrayList<>(children.values())) {
                    if (isChildEligibleForWildcardRemoval(c)) {
                        c.removeWildcardSubscription(wc, true);
                    }
                }
            }
        }

        /**
         * Mirrors the install rule. A browsable child with no browse info is skipped, while a
         * child with a non-browsable or null target is always treated as eligible.
         */
        private boolean isChildEligibleForWildcardRemoval(SubscriptionNode child) {
            if (child.getTagTarget() instanceof BrowsableNode bn) {
                NodeDescription browseInfo = bn.getBrowseInfo();
                if (browseInfo == null) {
                    return false;
                }
                return isWildcardSubscriptionEligible(browseInfo.getObjectType());
            } else {
                return true;
            }
        }

        /**
         * Looks the target up on demand. If no node is found, registerSourceNode(null) sees
         * primaryTarget == null == node, takes the re-registration branch and connects nothing.
         */
        private void ensureTargetLoaded() {
            if (primaryTarget == null) {
                // this will register & connect the primary.
                registerSourceNode(locateTagNode(getPath()));
            }
        }

        /**
         * The target is loaded first, so a newly created property subscription can connect to a
         * real node right away.
         */
        private void addListener(Property<?> prop, TagChangeListener listener, boolean wc) {
            ensureTargetLoaded();
            if (wc) {
                addWildcardSubscription(new WildcardSubscription(prop, listener));
            } else {
                addListener(prop, listener);
            }
        }

        /**
         * True only for a WildcardSubscription that wraps a WildcardLeasingTagChangeListener.
         * These are the listeners tracked by wildcardLeaseCounter.
         */
        private boolean isWildcardLeasing(TagChangeListener listener) {
            return listener instanceof WildcardSubscription
                && ((WildcardSubscription) listener).listener instanceof WildcardLeasingTagChangeListener;
        }

        private void removeListener(Property<?> prop, TagChangeListener listener, boolean wc) {
            if (wc) {
                removeWildcardSubscription(new WildcardSubscription(prop, listener), false);
            } else {
                removeListener(prop, listener);
            }
        }

        /**
         * Adds a listener to the primary subscription when prop is null, and otherwise to the
         * property's subscription, creating and connecting that subscription on first use. The
         * counter is incremented before the listener is added, so the lease refresh below already
         * sees the new count.
         */
        private void addListener(Property<?> prop, TagChangeListener listener) {
            if (isWildcardLeasing(listener)) {
                wildcardLeaseCounter.incrementAndGet();
            }
            // The primary subscription (prop null) is never connected here. It connects when a
            // source node is registered.
            boolean newSub = prop != null && listeners == null;
            PropertySubscription sub = prop == null ? primary : getListeners().get(prop);
            if (sub == null) {
                TagPath propPath = prop == null ? getPath() : new PropertyAlteredTagPath(getPath(), prop);
                sub = new LeasingPropertySubscription(propPath);
                newSub = true;
                getListeners().put(prop, sub);
            }
            if (newSub) {
                sub.connect();
            }
            sub.addListener(listener);
            // A property-level add can change wildcardLeaseCounter, which feeds the primary's
            // lease decision, so the primary is refreshed as well.
            if (prop != null && primary != null) {
                primary.refreshLeasedState();
            }
        }

        private Map<Property<?>, PropertySubscription> getListeners() {
            if (listeners == null) {
                listeners = new HashMap<>();
            }
            return listeners;
        }

        /**
         * Mirrors addListener. The counter is decremented first, and a property subscription that
         * loses its last listener shuts itself down through removeSubscription, which may prune
         * this node.
         */
        private void removeListener(Property<?> prop, TagChangeListener listener) {
            if (isWildcardLeasing(listener)) {
                wildcardLeaseCounter.decrementAndGet();
            }
            PropertySubscription s = null;
            if (prop == null) {
                s = primary;
            } else if (listeners != null) {
                s = listeners.get(prop);
            }
            if (s != null) {
                s.removeListener(listener);
            }
            if (prop != null && primary != null) {
                primary.refreshLeasedState();
            }
        }

        /**
         * Called from PropertySubscription.shutdown after the subscription has detached from its
         * target. Removing it can leave this node empty, so maybeShutdown runs next.
         */
        private void removeSubscription(PropertySubscription subscription) {
            nodeLogger.debugf("Shut down and removed subscription: %s", subscription);
            if (listeners != null) {
                listeners.remove(subscription.getProperty());
                if (listeners.isEmpty()) {
                    listeners = null;
                }
            } else {
                nodeLogger.warnf(
                    "Attempted to remove non-existent subscription- node has no listeners. Subscription=%s",
                    subscription
                );
            }

            maybeShutdown();
        }

        /**
         * The name is lowercased to match the keys written by locateSubscriptionNode and
         * getOrCreate. Pruning cascades upward: when the last listener on A/B/C goes, C is
         * removed, then B and A if they have no listeners or other children.
         */
        private void removeChild(String name) {
            if (children != null) {
                children.remove(StringUtils.lowerCase(name));
                if (children.isEmpty()) {
                    children = null;
                }
                maybeShutdown();
            }
        }

        /**
         * A node is pruned only if it has no listeners, no wildcards, no children and a parent. It
         * detaches from its parent before disconnecting the primary, which also drops the
         * primary's lease on its target.
         */
        private void maybeShutdown() {
            if (!hasListeners() && parent != null && (children == null || children.isEmpty())) {
                parent.removeChild(getName());
                primary.disconnect();
                primaryTarget = null;
                nodeLogger.debugf("[%s] Shut down subscription node", getPath());
            }
        }

        /**
         * Returns a copy, so callers can iterate while children are removed during the loop.
         */
        protected Collection<SubscriptionNode> getChildren() {
            return children == null ? Collections.emptyList() : new ArrayList<>(children.values());
        }

        /**
         * A new child takes this node's current auth cache, if there is one.
         */
        protected void put(String key, SubscriptionNode node) {
            if (children == null) {
                children = new HashMap<>();
            }
            if (authCache != null) {
                node.setAuthCache(authCache);
            }
            children.put(key, node);
        }

        protected SubscriptionNode get(String key) {
            return children == null ? null : children.get(key);
        }

        /**
         * An existing tree node is returned unchanged and is not registered again. Only a newly
         * created one gets the given evaluation node as its source.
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

        /**
         * Only an existing property subscription is retargeted. Registering a node for a property
         * nobody watches creates nothing.
         */
        private void registerPropertyNode(Property<?> prop, Node node) {
            PropertySubscription ps = (listeners == null ? null : listeners.get(prop));
            if (ps != null) {
                ps.setTarget(node, true);
            }
        }

        /**
         * Sets the node as this tree node's source, connecting the primary and property
         * subscriptions when the target changes. It rebuilds the auth cache only when the node is
         * a TagNode and otherwise keeps the inherited one. For a browsable node it then
         * re-registers children against the browsed child nodes, which also happens when the same
         * node is registered again.
         */
        private void registerSourceNode(Node node) {
            LoadingCache<SecurityContext, AuthCacheResult> newAuthCache = authCache;
            if (node instanceof TagNode tagNode) {
                // build the security cache with the read permissions for this provider if we have a tag node target
                newAuthCache = createAuthCache(tagNode);
            }

            setAuthCache(newAuthCache);

            if (primaryTarget == node) {
                nodeLogger.tracef("Node re-registration on '%s'", getPath());
            } else {
                nodeLogger.tracef("[%s] Registering source node: %s", getPath(), node);
                primaryTarget = node;
                primary.connect();
                if (listeners != null) {
                    listeners.values().forEach(PropertySubscription::connect);
                }
            }
            // Now that source node has been registered (or re-registered), go through our children,
            // getting correct subnodes if the source node is a browse node. If we had previously been connected,
            // this will bring any orphaned subtrees back in line with the tree that just connected.
            if (node instanceof BrowsableNode browsable && children != null) {
                for (SubscriptionNode n : children.values()) {
                    Node childNode = browsable.getChildNode(n.getName());
                    // Children whose browsed child node is a TagNode are skipped here. Every other
                    // child gets this node's cache and its browsed child node, which may be null.
                    if (!(childNode instanceof TagNode)) {
                        n.setAuthCache(newAuthCache);
                        n.registerSourceNode(browsable.getChildNode(n.getName()));
                    }
                }
            }
        }

        /**
         * Returns null, meaning no checks, when both the provider's and the tag's read permissions
         * are empty. A tag without read permissions counts as an empty config. Results are cached
         * per SecurityContext with no size limit set.
         */
        private @Nullable LoadingCache<SecurityContext,AuthCacheResult> createAuthCache(TagNode node) {
            PermissionsConfig tagNodeReadPermissions = node.getReadPermissions().orElseGet(PermissionsConfig::of);
            LoadingCache<SecurityContext,AuthCacheResult> newAuthCache = null;
            if ((providerReadPermissions != null && !providerReadPermissions.isEmpty())
                    || !tagNodeReadPermissions.isEmpty()) {
                newAuthCache = CacheBuilder.newBuilder()
                    .build(new SecurityContextCacheLoader(tagNodeReadPermissions));
            }
            return newAuthCache;
        }

        /**
         * Runs after the primary subscription has already delivered Bad_NotFound to its listeners.
         * It clears the auth cache and target, drops property subscriptions left without listeners
         * and may prune this node. In recursive mode it also disconnects the children.
         */
        private void primaryTargetDeleted(boolean recursive) {
            nodeLogger.tracef("Primary target '%s' detached", getPath());

            // clear the auth cache
            authCache = null;

            // Remove refs to node, disconnect node's props. In recursive mode, clean up children node refs.
            primaryTarget = null;
            if (listeners != null) {
                Iterator<Map.Entry<Property<?>, PropertySubscription>> itr = listeners.entrySet().iterator();
                while (itr.hasNext()) {
                    PropertySubscription p = itr.next().getValue();
                    p.setTarget(null, recursive);
                    if (!p.hasListeners()) {
                        itr.remove();
                    }
                }
            }
            maybeShutdown();
            if (recursive) {
                getChildren().forEach(sub -> sub.parentNodeDisconnected(recursive));
            }
        }

        /**
         * Disconnects every property subscription and then the primary, recursing into children
         * when asked. The values are copied first, because a subscription that shuts down removes
         * itself from the listeners map.
         */
        protected void parentNodeDisconnected(boolean recursive) {
            if (this.listeners != null) {
                ArrayList<PropertySubscription> subscriptions = new ArrayList<>(listeners.values());
                subscriptions.forEach(sub -> sub.disconnectNodeInternal(recursive));
            }
            // Disconnecting the primary triggers handleTargetDisconnect and so
            // primaryTargetDeleted, but only if the primary still had a target.
            primary.disconnectNodeInternal(recursive);

            if (recursive) {
                getChildren().forEach(sub -> sub.parentNodeDisconnected(true));
            }
        }

        /**
         * Decides read access for one security context, using the provider's permissions and the
         * tag node's permissions captured when the cache was built.
         */
        private class SecurityContextCacheLoader extends CacheLoader<SecurityContext,AuthCacheResult> {

            private final PermissionsConfig tagNodeReadPermissions;

            private SecurityContextCacheLoader(PermissionsConfig tagNodeReadPermissions) {
                this.tagNodeReadPermissions = tagNodeReadPermissions;
            }

            @Override
            public AuthCacheResult load(SecurityContext securityContext) throws Exception {
                // A system context is always authorized and its security levels are never checked.
                if (securityContext.isSystem()) {
                    return AuthCacheResult.AUTHORIZED;
                }

                ImmutableCollection<SecurityLevelConfig> securityLevels = securityContext.getSecurityLevels();

                // The provider is checked first, so a context that fails both checks is reported
                // as UNAUTHORIZED_TAG_PROVIDER. Example: a context that lacks provider read rights
                // but has tag read rights still gets the provider denial.
                if (providerReadPermissions != null && !providerReadPermissions.isAuthorized(securityLevels)) {
                    return AuthCacheResult.UNAUTHORIZED_TAG_PROVIDER;
                } else if (!tagNodeReadPermissions.isAuthorized(securityLevels)) {
                    return AuthCacheResult.UNAUTHORIZED_TAG_NODE;
                } else {
                    return AuthCacheResult.AUTHORIZED;
                }
            }
        }

        /**
         * Connects one path, either the node's own value or one property of it, to a target node
         * and fans that node's value changes out to its listeners. The node calls valueChanged.
         * Listeners and their creation times live in parallel lists, and removeListener removes
         * the same index from both.
         */
        public class PropertySubscription implements NodeSubscription {

            /**
             * Copy-on-write, so distribute and the publisher can iterate a stable snapshot while
             * listeners are added or removed on other threads.
             */
            final List<TagChangeListener> listeners;

            /**
             * creationDates.get(i) is the time listener i was added. getLocations zips the two
             * lists by position.
             */
            final List<Long> creationDates;
            TagPath path;
            @Nullable Property<?> prop;
            Node target;
            /**
             * Null until the first value after connecting, and reset on disconnect. valueChanged
             * uses it to set the event's initial flag.
             */
            QualifiedValue lastValue = null;

            protected PropertySubscription(TagPath path) {
                this.listeners = new CopyOnWriteArrayList<>();
                this.creationDates = new ArrayList<>();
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
             * Drops every WildcardSubscription listener. setTarget calls this when the target goes
             * away, because without a target these listeners would never be cleared.
             */
            protected void removeAllWildcardListeners() {
                List<TagChangeListener> toRemove = new ArrayList<>();
                listeners.stream()
                    .filter(WildcardSubscription.class::isInstance)
                    .forEach(toRemove::add);

                if (!toRemove.isEmpty()) {
                    listeners.removeAll(toRemove);
                }

                nodeLogger.tracef("Clearing wildcard subscriptions, path=%s", path);
            }

            /**
             * Returns false and does nothing if the target is unchanged. Otherwise the old target
             * is unhooked before the new one is stored. A null target sends Bad_NotFound to
             * listeners and drops wildcard listeners. A non-null target is hooked to this
             * subscription, and a delegate target also gets the distribution callback and a
             * snapshot of the listeners.
             */
            protected boolean setTarget(final Node target, boolean recursive) {
                if (this.target == target) {
                    return false;
                }

                if (this.target != null) {
                    this.target.setSubscription(null);
                }

                this.target = target;
                if (this.target != null) {
                    if (target instanceof BasicTagDefinition bt) {
                        TagPath currentPath = bt.getPath();
                        // When the target's path equals the stored one, the target's own path
                        // instance replaces it.
                        if (Objects.equals(path, currentPath)) {
                            path = currentPath;
                        }
                    }
                    this.target.setSubscription(this);
                    if (this.target instanceof NodeSubscriptionDelegate delegate) {
                        delegate.onSubscriptionTargetSet(
                            this::distributeExternal,
                            new ArrayList<>(listeners)
                        );
                    }
                } else {
                    // target is null, so handle disconnecting properly
                    handleTargetDisconnect(recursive);
                    // Without a target, the wildcard listeners would never be cleared, so remove them now.
                    removeAllWildcardListeners();
                }
                nodeLogger.debugf(
                    "Property subscription target changed. Path=%s, Listeners=%d, target=%s",
                    path,
                    listeners.size(),
                    target
                );
                return true;
            }

            /**
             * Picks the target from the tree node's target. Without a property and with a
             * non-browsable target, that node itself is used. With a browsable target, its
             * property node for this property is used, including for the null property of the
             * primary. In every other case the target is null.
             */
            protected void connect() {
                // Try to grab the correct node
                Node propTarget = null;
                Node tagTarget = SubscriptionNode.this.getTagTarget();
                if (getProperty() == null && !(tagTarget instanceof BrowsableNode)) {
                    propTarget = SubscriptionNode.this.getTagTarget();
                } else if (tagTarget instanceof BrowsableNode browsable) {
                    propTarget = browsable.getPropertyNode(getProperty());
                }

                // On a first connect with no node found, setTarget(null) meets a target that is
                // already null, returns false and sends no Bad_NotFound event.
                setTarget(propTarget, true);
                nodeLogger.tracef("Connected prop '%s' to node: %s", getProperty(), propTarget);
            }

            /**
             * Unlike setTarget(null), this sends nothing to listeners. It clears the lease,
             * unhooks the target and forgets the last value.
             */
            protected void disconnect() {
                lastValue = null;
                if (target != null) {
                    target.setLeased(false);
                    target.setSubscription(null);
                    target = null;
                }
            }

            /**
             * Callback given to delegate targets, which decide for each event whether permission
             * checks apply.
             */
            private void distributeExternal(
                TagChangeEvent e, Collection<TagChangeListener> listeners, boolean includeSecurityChecks
            ) {
                if (includeSecurityChecks) {
                    distributeWithChecks(e, listeners);
                } else {
                    publishAsync(listeners, e);
                }
            }

            protected void distribute(TagChangeEvent e) {
                // Taking an array snapshot means listeners added during delivery do not receive
                // this event.
                TagChangeListener[] l = listeners.toArray(new TagChangeListener[]{});
                eventLogger.tracef("Firing change event=%s listeners=%s", e, l);

                if (l.length > 0) {
                    distributeWithChecks(e, Arrays.asList(l));
                }
            }

            /**
             * Sends the event to authorized listeners. On an initial event it also sends denial
             * values to listeners refused by the tag or by the provider. Checks run only when an
             * auth cache exists and the value is not Bad_NotFound. Example: with one listener of
             * each kind, a non-initial change reaches only the authorized one, while an initial
             * event also gives READ_DENIED to the second and TAG_PROVIDER_READ_DENIED to the
             * third.
             */
            public void distributeWithChecks(TagChangeEvent e, Collection<TagChangeListener> listeners) {
                if (listeners == null || listeners.isEmpty()) {
                    return;
                }

                // Check if we can bypass security entirely for this response.
                // It's ok to bypass security for Bad_NotFound values since no data is being returned.
                QualifiedValue qv = e.getValue();
                final Collection<TagChangeListener> authorizedListeners;
                final Collection<TagChangeListener> unauthorizedTagNodeListeners;
                final Collection<TagChangeListener> unauthorizedTagProviderListeners;

                if (authCache != null && (qv == null || !qv.getQuality().is(QualityCode.Bad_NotFound))) {
                    // We need to publish the event to all "authorized" listeners who will receive a normal event,
                    // then to all "unauthorized" listeners who will receive a DENIED event, which is only delivered
                    // on initial.
                    Map<AuthCacheResult,List<TagChangeListener>> groups = listeners.stream()
                        .collect(Collectors.groupingBy(listener -> authCache.getUnchecked(listener.getSecurityContext())));

                    authorizedListeners = groups.get(AuthCacheResult.AUTHORIZED);
                    unauthorizedTagNodeListeners = groups.get(AuthCacheResult.UNAUTHORIZED_TAG_NODE);
                    unauthorizedTagProviderListeners = groups.get(AuthCacheResult.UNAUTHORIZED_TAG_PROVIDER);
                } else {
                    // bypass all security checks, everyone is good.
                    authorizedListeners = listeners;
                    unauthorizedTagNodeListeners = Collections.emptyList();
                    unauthorizedTagProviderListeners = Collections.emptyList();
                }

                // publishAsync returns at once for a null or empty group. The handler runs on the
                // publisher thread, takes the model lock and removes a listener that threw
                // InvalidListenerException, but only if it is still registered here.
                publishAsync(authorizedListeners, e, l -> runSynchronized(() -> {
                    if (PropertySubscription.this.listeners.contains(l)) {
                        removeListener(l);
                    }
                }));

                // As discussed above, we only deliver updates to "unauthorized" listeners on initial.
                if (e.isInitial()) {
                    if (unauthorizedTagNodeListeners != null && !unauthorizedTagNodeListeners.isEmpty()) {
                        publishAsync(unauthorizedTagNodeListeners, new TagChangeEvent(
                            e.getTagPath(),
                            TagPermissionsUtil.READ_DENIED.toValue(),
                            e.isInitial()
                        ));
                    }
                    if (unauthorizedTagProviderListeners != null && !unauthorizedTagProviderListeners.isEmpty()) {
                        publishAsync(unauthorizedTagProviderListeners, new TagChangeEvent(
                            e.getTagPath(),
                            TagPermissionsUtil.TAG_PROVIDER_READ_DENIED.toValue(),
                            e.isInitial()
                        ));
                    }
                }
            }

            /**
             * Sends the last known value, or Bad_NotFound with a path-not-found message when there
             * is no target, or Uncertain_InitialValue when a target exists but has not reported
             * yet. The event is always flagged initial.
             */
            protected void fireInitialEvent(Collection<TagChangeListener> listeners) {
                QualifiedValue toSend = lastValue;
                if (toSend == null) {
                    if (target == null) {
                        toSend = QualityCode.Bad_NotFound.derive(
                            BundleUtil.i18n("TagQualities.PathNotFound", path)
                        ).toValue();
                    } else {
                        toSend = QualityCode.Uncertain_InitialValue.toValue();
                    }
                }
                distributeWithChecks(new TagChangeEvent(path, wrapQualityBadNotFound(toSend), true), listeners);
            }

            /**
             * Records the listener, its creation time and a SUB tag reference, then sends an
             * initial value unless the target is a delegate, which handles new listeners itself. A
             * failure in initial delivery is logged, and the listener stays registered.
             */
            protected void addListener(TagChangeListener listener) {
                listeners.add(listener);
                creationDates.add(new Date().getTime());
                tagReferenceStore.store(TagReference.forTag(
                    path,
                    listener.getSecurityContext(),
                    TagReference.Type.SUB,
                    QualityCode.Good
                ));

                if (target instanceof NodeSubscriptionDelegate delegate) {
                    delegate.addListener(listener);
                } else {
                    try {
                        fireInitialEvent(Collections.singleton(listener));
                    } catch (Exception e) {
                        eventLogger.error("Error delivering initial event to listener.", e);
                    }
                }
            }

            /**
             * The delegate target is told first. A listener that is not present is only logged.
             * When no listeners remain the subscription shuts down, except for the primary, which
             * overrides shouldShutdown.
             */
            protected void removeListener(TagChangeListener listener) {
                if (target instanceof NodeSubscriptionDelegate delegate) {
                    delegate.removeListener(listener);
                }

                int indexOfRemoval = listeners.indexOf(listener);
                if (indexOfRemoval >= 0) {
                    listeners.remove(indexOfRemoval);
                    creationDates.remove(indexOfRemoval);
                } else {
                    String propName = prop == null ? "null" : prop.getName();
                    nodeLogger.infof(
                        "Removing listener that doesn't exist. path=%s, property=%s, isWildcard=%s",
                        path,
                        propName,
                        isWildcard()
                    );
                }

                if (shouldShutdown()) {
                    shutdown();
                }
            }

            /**
             * Clears lastValue so the next value after reconnecting is flagged initial, and sends
             * a non-initial Bad_NotFound to the current listeners.
             */
            protected void handleTargetDisconnect(boolean recursive) {
                QualifiedValue wrapped = wrapQualityBadNotFound(
                    new BasicQualifiedValue(null, QualityCode.Bad_NotFound.derive(
                        BundleUtil.i18n("TagQualities.PathNotFound", path)))
                );
                lastValue = null;
                distribute(new TagChangeEvent(path, wrapped, false));
            }

            protected boolean shouldShutdown() {
                return listeners.isEmpty();
            }

            /**
             * Detaches from the target, then removes itself from the owning tree node, which may
             * prune that node.
             */
            protected void shutdown() {
                disconnect();
                removeSubscription(this);
            }

            @Override
            public void valueChanged(QualifiedValue value) {
                // The first value after connecting or disconnecting is marked initial, because
                // lastValue is null at that point.
                boolean initial = lastValue == null;
                lastValue = value;
                distribute(new TagChangeEvent(path, wrapQualityBadNotFound(value), initial));
            }

            /**
             * Public entry point that takes the model lock and disconnects recursively. The
             * overload below lets the caller choose recursion.
             */
            public void disconnectNode() {
                modelLock.lock();
                try {
                    disconnectNodeInternal(true);
                } finally {
                    modelLock.unlock();
                }
            }

            public void disconnectNode(boolean recursive) {
                modelLock.lock();
                try {
                    disconnectNodeInternal(recursive);
                } finally {
                    modelLock.unlock();
                }
            }

            /**
             * Losing the target may leave the subscription without listeners, because wildcard
             * listeners are dropped, and in that case it shuts down.
             */
            protected void disconnectNodeInternal(boolean recursive) {
                setTarget(null, recursive);
                if (shouldShutdown()) {
                    shutdown();
                }
            }

            @Override
            public boolean isLeased() {
                // Plain property subscriptions never lease their target. Leasing comes from
                // LeasingPropertySubscription.
                return false;
            }

            @Override
            public String toString() {
                return String.format("PropertySubscription[path=%s, nodePresent=%s]", path, target != null);
            }

            private QualifiedValue wrapQualityBadNotFound(QualifiedValue qv) {
                // if this subscription is referencing a non-existent node, and Quality is the property,
                // we want to intercept any Bad_NotFound statuses and instead return Good, because
                // Quality.Good is what the current Quality actually _is_ for the purposes of querying
                // tag quality
                if (WellKnownTagProps.Quality.equals(getProperty()) && target == null &&
                    qv.getQuality().is(QualityCode.Bad_NotFound)) {
                    // The new value holds the Bad_NotFound quality code itself, and its quality is
                    // Good. Example: a Quality-property subscription on a missing tag receives the
                    // value Bad_NotFound with quality Good.
                    return new BasicQualifiedValue(qv.getQuality(), QualityCode.Good);
                } else {
                    return qv;
                }
            }

            /**
             * Pairs each creation time with the listener's tag reference path, by position.
             * Guava's Streams.zip stops at the shorter stream.
             */
            protected Stream<Pair<Long, TagReferencePath>> getLocations() {
                return Streams.zip(
                    creationDates.stream(),
                    listeners.stream().map(listener -> listener.getSecurityContext().getTagReferencePath()),
                    Pair::of
                );
            }
        }

        /**
         * Leases its target while any non-lightweight listener is registered, pushing changes to
         * the target through setLeased.
         */
        protected class LeasingPropertySubscription extends PropertySubscription {

            /**
             * The lease state last applied, compared against shouldLease so setLeased is called
             * only on a change.
             */
            boolean leaseState = false;

            public LeasingPropertySubscription(TagPath path) {
                super(path);
            }

            @Override
            protected boolean setTarget(Node target, boolean recursive) {
                // When the target is lost, the lease is released while the old target is still
                // stored, so that target receives setLeased(false).
                if (target == null) {
                    // If we've lost our node, we need to remove our leasing
                    updateLeaseState(false);
                }

                boolean targetChanged = super.setTarget(target, recursive);

                // After a real target change the state is reset to unleased and recomputed, so the
                // new target gets setLeased(true) if any listener needs it.
                if (targetChanged) {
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

            protected void refreshLeasedState() {
                boolean shouldLease = shouldLease();
                if (leaseState != shouldLease) {
                    updateLeaseState(shouldLease);
                }
            }

            // Subclasses can override this to provide additional lease-requiring scenarios
            @SuppressWarnings("ReactiveStreamsUnusedPublisher")
            boolean shouldLease() {
                // WildcardSubscription reports itself as lightweight, so wildcard listeners never
                // lease a property subscription. The primary uses the lease counter for them
                // instead.
                return listeners.stream().anyMatch(Predicate.not(TagChangeListener::isLightweight));
            }

            /**
             * The state is stored even without a target. The refresh in setTarget applies it once
             * a target arrives.
             */
            private void updateLeaseState(boolean newLeaseState) {
                nodeLogger.debugf("[%s] Leased state changed to '%s'", path, newLeaseState);
                leaseState = newLeaseState;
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
         * Subscription for the node's own value. It stays alive with zero listeners, because the
         * tree node's lifecycle is handled by maybeShutdown.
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
            protected void handleTargetDisconnect(boolean recursive) {
                super.handleTargetDisconnect(recursive);
                // Listeners get the Bad_NotFound event first, and only then does the owning tree
                // node clear its target and prune or recurse.
                SubscriptionNode.this.primaryTargetDeleted(recursive);
            }

            @Override
            protected boolean shouldLease() {
                // Also leases while any wildcard-leasing listener is counted on this node, even if
                // every listener here is lightweight.
                return super.shouldLease() || wildcardLeaseCounter.get() > 0;
            }
        }
    }

    /**
     * Wraps a listener delivered from a wildcard or its propagation, tagged with the property it
     * watches. On the first InvalidListenerException the wrapped listener is logged and set to
     * null. The next delivery then throws InvalidListenerException, so a publish with a
     * bad-listener handler removes the wrapper.
     */
    public static class WildcardSubscription implements TagChangeListener {

        Property<?> property;
        TagChangeListener listener;

        public WildcardSubscription(Property<?> p, TagChangeListener listener) {
            this.property = p;
            this.listener = listener;
        }

        /**
         * Compares the listener by identity, unlike equals(Object), which uses the listener's
         * equals.
         */
        public boolean equals(Property<?> p, TagChangeListener sourceListener) {
            return property.equals(p) && listener == sourceListener;
        }

        protected Property<?> getProperty() {
            return property;
        }

        @Override
        public void tagChanged(TagChangeEvent e) throws InvalidListenerException {
            if (listener == null) {
                throw new InvalidListenerException();
            } else {
                try {
                    listener.tagChanged(e);
                } catch (InvalidListenerException ile) {
                    nodeLogger.error("Exception delivering event to listener", ile);
                    listener = null;
                }
            }
        }

        @Override
        public boolean isLightweight() {
            return true;
        }

        @Override
        public SecurityContext getSecurityContext() {
            // Read once into a local, so the null check and the call use the same reference even
            // if tagChanged nulls the field.
            TagChangeListener listener = this.listener;
            return listener != null ? listener.getSecurityContext() : SecurityContext.emptyContext();
        }

        /**
         * Value equality on property and listener lets removal code build a fresh wrapper and find
         * the stored one in lists and in the wildcards list.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            WildcardSubscription that = (WildcardSubscription) o;
            return Objects.equals(property, that.property)
                   && Objects.equals(listener, that.listener);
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

    /**
     * Listener for a sub-index subscription. It extracts one element from each value of the whole
     * tag and forwards it under the full subscribed path. A null extraction is ignored, and an
     * element equal to the last one sent, compared with equals(newVal, false), is not sent again.
     */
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
            QualifiedValue newVal = index.extractValue(e.getValue());
            if (newVal != null && (lastValue == null || !lastValue.equals(newVal, false))) {
                lastValue = newVal;
                final TagChangeEvent subEvent = new TagChangeEvent(fullPath, newVal, e.isInitial());
                // Forwarding queues a second task on the publisher executor instead of calling the
                // target directly during the current delivery.
                publishAsync(Collections.singleton(target), subEvent);
            }
        }

        protected boolean hasChanged(TagChangeEvent ignored) {
            return true;
        }

        @Override
        public boolean isLightweight() {
            return target.isLightweight();
        }

        @Override
        public SecurityContext getSecurityContext() {
            return target.getSecurityContext();
        }

        /**
         * Hash and equality use the target and the index, so the wrapper that manage builds for a
         * removal matches the stored one.
         */
        @Override
        public int hashCode() {
            return Objects.hash(target, index);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof SubIndexListener)) {
                return false;
            }
            return target.equals(((SubIndexListener) obj).target)
                   && index.equals(((SubIndexListener) obj).index);
        }
    }

    /**
     * Wraps a listener subscribed through a remapped legacy property and reports events under the
     * original path, calling the target directly on the delivering thread.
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
            TagChangeEvent modified = new TagChangeEvent(originalPath, e.getValue(), e.isInitial());
            target.tagChanged(modified);
        }

        @Override
        public SecurityContext getSecurityContext() {
            return target.getSecurityContext();
        }

        @Override
        public int hashCode() {
            // Uses the target's hash. That matches equals, which compares targets, including
            // against a SubIndexListener with the same target.
            return target.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            // in the case of sub-indexed listeners, they should take precedence and be canonical.
            if (obj instanceof SubIndexListener subIndexListener) {
                return target.equals(subIndexListener.target);
            } else if (obj instanceof LegacyRemappedListener remappedListener) {
                return target.equals(remappedListener.target);
            } else {
                return target.equals(obj);
            }
        }
    }

    /**
     * Source of increasing ids for queued publishes, used only in log output.
     */
    private final AtomicLong publishId = new AtomicLong(0);

    // This class must not modify the event or listener collection it is given, since they may be shared.
    // Any subclasses have the same restriction.
    protected class TagChangePublish implements Runnable {

        /**
         * Shared with other code and never changed here, so delivery walks the collection as it
         * was given.
         */
        Collection<TagChangeListener> listeners;
        @Nullable Consumer<TagChangeListener> badListenerHandler;
        TagChangeEvent evt;
        Long id;

        public TagChangePublish(
            Collection<TagChangeListener> listeners,
            TagChangeEvent event,
            @Nullable Consumer<TagChangeListener> badListenerHandler
        ) {
            this.listeners = listeners;
            this.evt = event;
            this.id = publishId.incrementAndGet();
            this.badListenerHandler = badListenerHandler;
        }

        public Long getId() {
            return id;
        }

        protected TagChangeEvent getEvt() {
            return evt;
        }

        /**
         * Delivers the event to each listener in turn. An InvalidListenerException goes to the
         * handler and is counted only when a handler exists, and is otherwise ignored. Any other
         * exception is logged and delivery continues with the next listener.
         */
        @Override
        public void run() {
            int badListeners = 0;
            for (TagChangeListener l : listeners) {
                try {
                    // getEvt is called for each listener, which lets the copy-on-read subclass
                    // hand every listener its own clone.
                    l.tagChanged(getEvt());
                } catch (InvalidListenerException ile) {
                    if (badListenerHandler != null) {
                        badListenerHandler.accept(l);
                        badListeners++;
                    }
                } catch (Exception e) {
                    eventLogger.errorf("Error publishing tag change event.", e);
                }
            }
            eventLogger.tracef("[%s] Finished delivery of value change.", id);
            if (badListeners > 0) {
                eventLogger.warnf(
                    "Tag value publish encountered %d listeners that were no longer valid. These listeners have "
                    + "been removed.",
                    badListeners
                );
            }
        }

        @Override
        public String toString() {
            return String.format("TagChangePublish[id=%s, evt=%s, listeners=%s]", id, evt, listeners);
        }

    }

    /**
     * Keeps the path, the changed array indexes and the initial flag, and swaps in the given
     * value.
     */
    private TagChangeEvent cloneTagChangeEvent(TagChangeEvent original, QualifiedValue clonedValue) {
        return new TagChangeEvent(original.getTagPath(), clonedValue, original.getChangedArrayIndexes(),
            original.isInitial());
    }

    /**
     * Clones the stored event's value again on each read. Example: three listeners produce three
     * clones, in addition to the one taken when the event was queued.
     */
    private class CopyOnReadTagChangePublish extends TagChangePublish {

        private CopyOnReadTagChangePublish(
            Collection<TagChangeListener> listeners,
            TagChangeEvent event,
            @Nullable Consumer<TagChangeListener> badListenerHandler
        ) {
            super(listeners, event, badListenerHandler);
        }

        @Override
        protected TagChangeEvent getEvt() {
            TagChangeEvent event = super.getEvt();
            QualifiedValue originalValue = event.getValue();
            QualifiedValue clonedValue = CloneUtil.cloneQualifiedValue(originalValue);
            return cloneTagChangeEvent(event, clonedValue);
        }

        @Override
        public String toString() {
            return String.format("CopyOnReadTagChangePublish[id=%s, evt=%s, listeners=%s]", id, evt, listeners);
        }
    }
}
