/*
 * Publishes a tag's child values as one Document, keeping a separate aggregator per distinct
 * security context so each group of listeners gets values built under its own context.
 * setSubscription and setLeased feed manageLifecycle, which starts or stops the aggregators
 * together; startup must set rootPath first because each aggregator builds its subscription paths
 * from it. A running aggregator subscribes to the root's ConfigurationVersion property and to a
 * wildcard child path's Value property, stores incoming values in a path tree, and publishes a
 * rebuilt Document after a debounce delay. Reads with no sub-index instead browse the live node
 * tree, and reads or writes with a DocumentIndex walk the path down to a child node and delegate
 * to it with whatever index remains.
 */
package com.garvozo.ignition.gateway.tags.runtime.nodes.ext;

import com.garvozo.ignition.common.ArrayIndex;
import com.garvozo.ignition.common.DocumentIndex;
import com.garvozo.ignition.common.JsonPath;
import com.garvozo.ignition.common.PathTree;
import com.garvozo.ignition.common.SubIndex;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.document.Document;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.BrowsableNode;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.Node;
import com.garvozo.ignition.gateway.tags.evaluation.subscriptions.SubscriptionMonitor;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;
import com.garvozo.ignition.gateway.tags.subscriptions.NodeSubscription;
import com.garvozo.ignition.gateway.tags.subscriptions.ProviderSubscriptionManagerImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

/**
 * An extension node that represents a Document property on a tag.
 * This implementation simply merges all tags as-is to the Document.
 *
 */
public class SecureJsonValueNode implements Node {

    public static final Property<Document> PROPERTY = new BasicProperty<>("jsonValues", Document.class);

    private static final LoggerEx LOGGER = LoggerEx.newBuilder().build("tags.execution.nodes.ext.jsonvalues");

    private static final LoggerEx SUB_LOGGER = LoggerEx.newBuilder().build("tags.execution.nodes.ext.jsonvalues.subscription");

    /**
     * Only browse entries of these object types go into the Document built by the static visit;
     * entries of any other object type are skipped.
     */
    private static final EnumSet<TagObjectType> WILDCARD_ELIGIBLE_TYPES = EnumSet.of(
            TagObjectType.AtomicTag, TagObjectType.UdtInstance, TagObjectType.Folder);

    private final GatewayContext context;
    private final TagNode node;
    private final SubscriptionMonitor subscriptionMonitor;

    /**
     * Maps each listener to the context it was registered under, with a null context stored as the
     * empty context, so removeListener can find the owning aggregator.
     */
    private final Map<TagChangeListener, SecurityContext> listeners = new LinkedHashMap<>();
    /**
     * One aggregator per distinct context, keyed by SecurityContext equality; listeners whose
     * contexts are equal share a single aggregator.
     */
    private final Map<SecurityContext, JsonValueNode> nodes = new LinkedHashMap<>();

    /**
     * Non-null only while the last setSubscription call received a PropertySubscription; the
     * aggregators distribute their events through it.
     */
    private ProviderSubscriptionManagerImpl.SubscriptionNode.PropertySubscription subscription;
    private boolean leased, started;
    /**
     * Set by startup and cleared by shutdown, so it is null whenever this node is not running;
     * getPaths and the aggregators depend on it.
     */
    private TagPath rootPath;

    public SecureJsonValueNode(GatewayContext context, TagNode node, SubscriptionMonitor subscriptionMonitor) {
        this.context = context;
        this.node = node;
        this.subscriptionMonitor = subscriptionMonitor;
    }

    /**
     * Called once this is known to be ready to run.
     */
    protected void startup() {
        rootPath = node.getPath();
        // Returning without setting started lets a later manageLifecycle call try again once the
        // path exists.
        if (rootPath == null) {
            LOGGER.warnf("Cannot start tag document node, root path is not set.");
            return;
        }

        if (context == null) {
            LOGGER.warnf("Invalid state for jsonValues node '%s'", rootPath);
            return;
        }

        // Aggregators created before this point were left stopped by addListener, so they are
        // started here after rootPath is set.
        nodes.values().forEach(node -> node.startup());

        started = true;
    }

    /**
     * Called whenever this is no longer suitable to be started
     * and previously was.
     */
    protected void shutdown() {
        LOGGER.debugf("Shutdown.");
        // started is cleared first so addListener stops starting new aggregators while the
        // existing ones are being shut down.
        started = false;
        nodes.values().forEach(node -> node.shutdown());
        // Cleared only after the aggregators have unsubscribed, because their shutdown calls
        // getPaths, which reads rootPath.
        rootPath = null;
    }

    /**
     * This may be overridden in sub-classes to indicate whether this node requires a lease
     * to be held in order to start running.
     * @return true here means a lease holder will cause the node to start, false means that
     * just having a subscription will cause it to start.
     */
    protected boolean requireLeaseToRun() {
        return true;
    }

    /**
     * Checks the current state of things and decides whether to start up or shutdown based on
     * the state of subscriptions and leases.
     */
    protected void manageLifecycle() {
        // Example: a subscription is present, requireLeaseToRun returns true and leased is false,
        // so shouldBeStarted is false and a running node shuts down; once the lease arrives it
        // starts again.
        final boolean shouldBeStarted = subscription != null && (!requireLeaseToRun() || leased);
        if(!started && shouldBeStarted) {
            startup();
        }
        else if(started && !shouldBeStarted) {
            shutdown();
        }

    }

    @Override
    public void setLeased(boolean value) {
        leased = value;
        manageLifecycle();
        LOGGER.tracef("Set leased = %s", value);
    }

    @Override
    public void setSubscription(NodeSubscription subscription) {
        // The subscription's existing listeners are registered before manageLifecycle, so their
        // aggregators exist when startup starts them.
        if(subscription instanceof ProviderSubscriptionManagerImpl.SubscriptionNode.PropertySubscription) {
            this.subscription = (ProviderSubscriptionManagerImpl.SubscriptionNode.PropertySubscription)subscription;
            final List<TagChangeListener> listeners = this.subscription.getListeners();
            for(var listener : listeners) {
                addListener(listener);
            }
        }
        else {
            this.subscription = null;
        }
        // The lifecycle is settled before the maps are cleared, so a lost subscription shuts the
        // aggregators down while they are still reachable.
        manageLifecycle();

        if(this.subscription == null) {
            this.listeners.clear();
            this.nodes.clear();
        }

        // The monitor receives the argument as given, even when it is not a PropertySubscription.
        if(subscriptionMonitor != null) {
            subscriptionMonitor.setSubscription(subscription);
        }
    }

    /**
     * Defines the set subscriptions that need to be established.
     * @return A list of {@link TagPath}.
     */
    protected List<TagPath> getPaths() {
        // The root's ConfigurationVersion is subscribed so its quality tells the aggregator
        // whether the root tag exists at all.
        final TagPath thisPath = new PropertyAlteredTagPath(rootPath, RuntimeTagProps.ConfigurationVersion);

        // A wildcard child segment followed by the Value property, meant to report the values of
        // the tags under the root.
        final TagPath wcPath = rootPath.getChildPath("*")
                .getChildPath(WellKnownTagProps.Value);

        return Arrays.asList(thisPath, wcPath);
    }

    private static SecurityContext getSecurityContext(@Nullable SecurityContext securityContext) {
        // Mapping null to the empty context lets all listeners without a context share one
        // aggregator key.
        return securityContext == null ? SecurityContext.emptyContext() : securityContext;
    }

    public void addListener(TagChangeListener listener) {
        final SecurityContext newSecurityContext = getSecurityContext(listener.getSecurityContext());

        // put returns the listener's previous context, which shows whether it is moving from
        // another aggregator.
        final SecurityContext oldSecurityContext = listeners.put(listener, newSecurityContext);

        final JsonValueNode newNode = nodes.computeIfAbsent(
                newSecurityContext,
                securityContext -> new JsonValueNode(securityContext));

        // A new aggregator is started here only when the parent is already running; otherwise
        // startup will start it later.
        if(started && !newNode.started)
            newNode.startup();

        // The listener joins the new aggregator before leaving the old one, so at every moment
        // some aggregator holds it.
        newNode.addListener(listener);
        // When the context changed, the old aggregator loses the listener and, once it has no
        // listeners left, is stopped and dropped.
        if(oldSecurityContext != null && !Objects.equals(oldSecurityContext, newSecurityContext)) {
            final JsonValueNode oldNode = nodes.get(oldSecurityContext);
            if(oldNode != null) {
                oldNode.removeListener(listener);
                if(oldNode.isEmpty()) {
                    if(started && oldNode.started)
                        oldNode.shutdown();

                    // The two-argument remove drops the entry only if the key still maps to this
                    // same aggregator.
                    nodes.remove(oldSecurityContext, oldNode);
                }
            }
        }
    }

    public void removeListener(TagChangeListener listener) {
        final SecurityContext securityContext = listeners.get(listener);
        // A listener that was never added here has no mapping and is ignored.
        if(securityContext != null) {
            final JsonValueNode node = nodes.get(securityContext);
            // A mapping whose aggregator is already gone is simply dropped.
            if(node == null) {
                listeners.remove(listener);
            }
            else {
                node.removeListener(listener);
                // The list removes one occurrence, so a listener added more than once keeps its
                // mapping until every copy is removed.
                if(!node.contains(listener)) {
                    listeners.remove(listener);
                }
                // An aggregator left with no listeners is stopped if running and removed, so its
                // tag subscriptions are released.
                if(node.isEmpty()) {
                    if(started && node.started)
                        node.shutdown();

                    nodes.remove(securityContext, node);
                }
            }
        }
    }

    /**
     * Aggregator for one security context; it is the tag-change listener for the subscribed paths,
     * folds changes into valueTree, and publishes a debounced Document to its own listeners.
     */
    private class JsonValueNode implements TagChangeListener {

        /**
         * Copy-on-write lets publish and addListener work with the list without taking this
         * object's lock.
         */
        private final List<TagChangeListener> listeners = new CopyOnWriteArrayList<>();
        private final SecurityContext securityContext;
        /**
         * Holds the last value received for each subscribed tag path, keyed by full path and
         * matched case-sensitively.
         */
        private final PathTree<TagPath, QualifiedValue> valueTree;

        /**
         * Quality of the latest ConfigurationVersion event; Bad_NotFound here makes generateValue
         * report the root as missing.
         */
        private QualityCode lastQual = QualityCode.Uncertain_InitialValue;
        @GuardedBy("this")
        private QualifiedValue lastValue;
        @GuardedBy("this")
        private boolean scheduled, started;

        private JsonValueNode(SecurityContext securityContext) {
            this.securityContext = securityContext;
            this.valueTree = new PathTree<>();
            valueTree.setCaseSensitive(true);
        }

        private void addListener(TagChangeListener listener) {
            // The listener is stored even while stopped, so it receives the publishes that follow
            // a later startup.
            listeners.add(listener);

            final TagChangeEvent event;
            synchronized (this) {
                if(!started)
                    return;

                // A listener that joins before the first publish gets an Uncertain_InitialValue
                // quality value instead of waiting.
                final QualifiedValue value = Optional.ofNullable(lastValue)
                        .orElseGet(QualityCode.Uncertain_InitialValue::toValue);

                // Send an initial event to the new listener.
                event = new TagChangeEvent(rootPath, value, true);
            }

            // The event is built under the lock but sent outside it, so listener callbacks never
            // run while holding this aggregator's monitor.
            subscription.distributeWithChecks(event, Collections.singletonList(listener));
        }

        private void removeListener(TagChangeListener listener) {
            listeners.remove(listener);
        }

        private boolean contains(TagChangeListener listener) {
            return listeners.contains(listener);
        }

        private boolean isEmpty() {
            return listeners.isEmpty();
        }

        protected int getDebounceTimeMS() {
            // Changes that arrive within 100 ms of the one that scheduled a publish are folded
            // into that single publish.
            return 100;
        }

        /**
         * Rebuilds the Document below pos and returns whether pos has branches. A branch with
         * children becomes a nested Document; a leaf takes its stored value. Example: values at
         * root/A/B and root/C yield {"A":{"B":...},"C":...}, and any value stored at A itself is
         * not included.
         */
        private boolean visit(Document elem, TagPath pos) {
            final List<String> branches = valueTree.getBranches(pos);
            for (String branch : branches) {
                final Document branchElem = new Document();
                final TagPath child = pos.getChildPath(branch);
                if(visit(branchElem, child)) {
                    elem.add(branch, branchElem);
                }
                else {
                    final QualifiedValue val = valueTree.get(child);
                    elem.addProperty(branch, val == null ? null : val.getValue());
                }
            }

            return !branches.isEmpty();
        }

        private QualifiedValue generateValue() {

            // A missing root yields a Bad_NotFound value with no payload instead of an empty
            // Document.
            if(QualityCode.Bad_NotFound.equals(lastQual)) {
                return new BasicQualifiedValue(null, QualityCode.Bad_NotFound);
            }

            try {
                final Document root = new Document();
                visit(root, rootPath);

                LOGGER.tracef("[%s] Generated new value: %s", rootPath, root);

                return BasicQualifiedValue.fromObject(root);
            }
            catch (Exception e) {
                LOGGER.error("Error generating json value", e);
                return new BasicQualifiedValue(
                        null,
                        QualityCode.Error_Exception.derive(e.getMessage()));
            }
        }

        /**
         * Schedules a debounced publish if one is not already pending.
         */
        private synchronized void queueUpdate() {
            // At most one publish is pending at a time; later changes are picked up by the pending
            // one, since it rebuilds from the whole tree.
            if(!started || scheduled)
                return;

            scheduled = true;
            // The publish runs once on the execution manager after the debounce delay, not on the
            // thread that reported the change.
            context.getExecutionManager().executeOnce(this::publish, getDebounceTimeMS());

            LOGGER.tracef("Updated queued.");
        }

        /**
         * Distribute the currently queued update.
         */
        private void publish() {
            final TagChangeEvent event;
            synchronized (this) {
                // Cleared before building, so any change arriving after this point schedules a
                // fresh publish.
                scheduled = false;
                // A publish that was pending when shutdown ran finds started false and is dropped.
                if(!started)
                    return;

                // The first publish after a reset is flagged as the initial event.
                final boolean initial = lastValue == null;
                lastValue = generateValue();
                event = new TagChangeEvent(rootPath, lastValue, initial);
            }

            // Listeners receive a snapshot, so listeners added or removed during distribution do
            // not affect this event.
            subscription.distributeWithChecks(event, List.copyOf(listeners));
        }

        /**
         * Run at both startup and shutdown so a restarted aggregator never publishes values left
         * from an earlier run.
         */
        private synchronized void reset() {
            valueTree.clear();
            lastQual = QualityCode.Uncertain_InitialValue;
            lastValue = null;
        }

        /**
         * Common set of code for starting up the tag execution node. This is to be called once it has been established
         * that this node is properly configured and the below checks and operations have not been performed already.
         */
        private void startup() {
            reset();

            final List<TagPath> paths = getPaths();
            // The aggregator itself is passed once per path, so one tagChanged method handles both
            // the ConfigurationVersion and the child value updates.
            context.getTagManager().subscribeAsync(paths, Collections.nCopies(paths.size(), this));

            LOGGER.debugf("Subscribed to '%s'", paths);

            LOGGER.debugf("Starting up...");

            synchronized (this) {
                started = true;
                // A first publish is queued right away, so listeners get a value after the
                // debounce delay even if no tag change arrives.
                queueUpdate();
            }
        }

        /**
         * Common set of code for shutting down the tag execution node.
         */
        private void shutdown() {
            synchronized (this) {
                // Cleared before unsubscribing so publishes and queueUpdate calls that come in
                // meanwhile do nothing.
                started = false;
            }

            if (context != null) {
                final List<TagPath> paths = getPaths();
                // The same paths and listener that startup used are passed here; getPaths is
                // recomputed, so rootPath must still be set.
                context.getTagManager().unsubscribeAsync(paths, Collections.nCopies(paths.size(), this));
                LOGGER.debugf("Unsubscribed from '%s'", paths);
            }

            // The tree is cleared after unsubscribing.
            reset();
        }

        @Override
        public synchronized void tagChanged(TagChangeEvent e) {
            SUB_LOGGER.tracef("[%s] Change received: %s", rootPath, e);
            // ConfigurationVersion events only record the root's quality; they are not stored in
            // the tree.
            if (RuntimeTagProps.ConfigurationVersion.equals(e.getTagPath().getProperty())) {
                lastQual = e.getValue().getQuality();
            }
            else if (e.getValue().getQuality().is(QualityCode.Bad_NotFound)) {
                // The tag no longer exists; remove it from the tree.
                valueTree.remove(e.getTagPath());
                LOGGER.debugf("[%s] Tag removed: %s", rootPath, e.getTagPath());
            }
            else {
                // The lookup only runs when debug logging is on, so the added-tag message costs
                // nothing otherwise.
                if(LOGGER.isDebugEnabled() && valueTree.get(e.getTagPath()) == null) {
                    LOGGER.debugf("[%s] Tag added: %s", rootPath, e.getTagPath());
                }
                valueTree.put(e.getTagPath(), e.getValue());
            }
            // Every change queues a publish; this does nothing if one is already pending or the
            // aggregator is stopped.
            queueUpdate();
        }

        @Override
        public SecurityContext getSecurityContext() {
            return securityContext;
        }
    }

    /**
     * Result of locate: node is null when the path could not be resolved, and ndx is the sub-index
     * to pass on, or null when none remains.
     */
    private static class OpTarget {
        private final Node node;
        private final SubIndex ndx;

        private OpTarget(Node node, SubIndex ndx) {
            this.node = node;
            this.ndx = ndx;
        }
    }

    /**
     * Example: elements [a, b, c] with pos 1 give ROOT/b/c; pos at or past the end returns null,
     * meaning nothing remains.
     */
    protected JsonPath subPath(JsonPath[] elements, int pos) {
        if(pos >= elements.length)
            return null;

        JsonPath newPath = JsonPath.ROOT;
        for (; pos < elements.length; pos++) {
            newPath = newPath.createChildPath(elements[pos]);
        }
        return newPath;
    }

    /**
     * Walks the DocumentIndex path element by element from this tag's node. Example: a/b/0 with b
     * an array tag gives node b with ArrayIndex 0; a/doc/x/y with doc a Document tag gives node
     * doc with DocumentIndex x/y; a path fully consumed by child names gives the last child with
     * no index.
     */
    protected OpTarget locate(DocumentIndex ndx) {
        Node current = node;
        final JsonPath[] elements = ndx.getPath().getPathElements();
        SubIndex newSubIndex = null;
        for (int pos = 0; pos < elements.length; pos++) {
            // A node that cannot be browsed cannot have children, so the remaining path cannot be
            // resolved and the result is not found.
            if(!(current instanceof BrowsableNode)) {
                current = null;
                break;
            }

            final JsonPath jp = elements[pos];
            // A numeric key is an array index, not a child name, so the walk stops at the current
            // node, which takes it as its index when it is an array tag.
            if(jp.getKey() instanceof Number) {
                if(current instanceof TagNode && ((TagNode)current).getBrowseInfo().getDataType().isArray())
                    newSubIndex = new ArrayIndex(((Number)jp.getKey()).intValue());
                // On a node that is not an array tag the numeric key is dropped, and the node
                // itself is returned with no index.
                break;
            }

            current = ((BrowsableNode)current).getChildNode(TypeUtilities.toString(jp.getKey()));
            if(current == null) {
                break;
            }

            if(current instanceof TagNode) {
                final TagNode tagNode = (TagNode)current;
                if(tagNode.getBrowseInfo().getDataType() == DataType.Document) {
                    // Remaining path is relative to this node.
                    final JsonPath rest = subPath(elements, pos + 1);
                    newSubIndex = rest == null ? null : new DocumentIndex(rest);
                    break;
                }
            }
        }

        LOGGER.tracef("[%s] Location result for sub index '%s': node=%s, newSubIndex=%s",
                rootPath, ndx, current, newSubIndex);

        return new OpTarget(current, newSubIndex);
    }

    /**
     * Builds the Document by browsing the live node tree under the caller's security context, so
     * it includes only what that context can browse. A child with no node, or whose node yields no
     * eligible entries, such as an atomic tag, contributes its current value; any other child
     * becomes a nested Document.
     */
    private static void visit(Document document, Node node, SecurityContext securityContext) {
        if(node instanceof BrowsableNode) {
            final BrowsableNode browsableNode = (BrowsableNode)node;
            final Results<NodeDescription> children = browsableNode.browse(null, securityContext);
            if(children != null && children.getReturnedSize() > 0) {
                for(final NodeDescription childNodeDescription : children.getResults()) {
                    if(WILDCARD_ELIGIBLE_TYPES.contains(childNodeDescription.getObjectType())) {
                        // Throw out UDT defs, etc.
                        String childName = childNodeDescription.getName();
                        final Node childNode = browsableNode.getChildNode(childName);
                        if(childNode == null) {
                            final QualifiedValue childValue = childNodeDescription.getCurrentValue();
                            document.addProperty(childName, childValue == null ? null : childValue.getValue());
                        }
                        else {
                            final Document childDocument = new Document();
                            visit(childDocument, childNode, securityContext);
                            if(childDocument.entrySet().isEmpty()) {
                                final QualifiedValue childValue = childNodeDescription.getCurrentValue();
                                document.addProperty(childName, childValue == null ? null : childValue.getValue());
                            }
                            else {
                                document.add(childName, childDocument);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void read(CompletableFuture<QualifiedValue> cf, SecurityContext securityContext, Optional<SubIndex> subIndex) {
        final String subIndexStr = subIndex.isEmpty() ? "empty" : subIndex.get().toString();
        LOGGER.debugf("[%s] Read requested, subIndex=%s", rootPath, subIndexStr);

        // With no sub-index the whole tree is built on demand rather than returned from an
        // aggregator's published value.
        if (subIndex.isEmpty()) {
            // Read the value tree
            final Document document = new Document();
            visit(document, this.node, securityContext);
            final QualifiedValue value = BasicQualifiedValue.fromObject(document);
            cf.complete(value);
        }
        else if(subIndex.get() instanceof DocumentIndex) {
            final DocumentIndex ndx = (DocumentIndex)subIndex.get();

            // A DocumentIndex read is handed to the node it resolves to, along with any index left
            // over.
            final OpTarget target = locate(ndx);

            if(target.node == null) {
                cf.complete(QualityCode.Bad_NotFound
                        .derive(String.format("Could not locate the node indicated by %s", ndx.toEncodedString()))
                        .toValue());
            }
            else {
                target.node.read(cf, securityContext, Optional.ofNullable(target.ndx));
            }
        }
        else {
            // Sub-index kinds other than DocumentIndex, such as a bare ArrayIndex, are rejected
            // here.
            cf.complete(QualityCode.Bad_Unsupported
                    .derive("Unsupported sub-index.")
                    .toValue());
        }
    }

    @Override
    public void write(CompletableFuture<QualityCode> cf, SecurityContext securityContext, Object value, Optional<SubIndex> subIndex) {
        // Writes need a DocumentIndex naming a target below the root; writing the whole Document
        // is rejected.
        if (subIndex.isEmpty() || !(subIndex.get() instanceof DocumentIndex)) {
            cf.complete(QualityCode.Bad_Unsupported.derive("Cannot write to root node."));
            return;
        }

        LOGGER.debugf("[%s] Write requested, value=%s, subIndex=%s", rootPath, value, subIndex.get());
        final DocumentIndex ndx = (DocumentIndex)subIndex.get();

        final OpTarget target = locate(ndx);

        if(target.node == null) {
            cf.complete(QualityCode.Bad_NotFound
                    .derive(String.format("Could not locate the node indicated by %s", ndx.toEncodedString())));
        }
        else {
            // The write is delegated with any leftover index, so a Document tag or array tag
            // receives the part of the path it handles.
            target.node.write(cf, securityContext, value, Optional.ofNullable(target.ndx));
        }
    }

    @Override
    public String toString() {
        return "SecureJsonValueNode[" +
                "rootPath=" + rootPath +
                ']';
    }
}
