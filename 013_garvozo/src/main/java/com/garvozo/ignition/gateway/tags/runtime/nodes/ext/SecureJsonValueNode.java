/*
 * Publishes a tag's child tags as one JSON-style document value, kept separately for each listener
 * security context. The outer node maps each listener to its security context and each context to
 * an inner JsonValueNode. Each inner node subscribes to the root's ConfigurationVersion property
 * and to the Value of every direct child, stores incoming values in a path tree, and after a short
 * debounce rebuilds a Document and distributes it to its own listeners. Inner nodes run only while
 * the outer node is both subscribed and leased. Reads and writes are served from the live node
 * tree instead: with no sub-index, a read browses children under the caller's context; with a
 * DocumentIndex, the path is walked to a target node, permissions are checked, and the call is
 * delegated.
 */
package com.garvozo.ignition.gateway.tags.runtime.nodes.ext;

import com.garvozo.ignition.common.ArrayIndex;
import com.garvozo.ignition.common.DocumentIndex;
import com.garvozo.ignition.common.JsonPath;
import com.garvozo.ignition.common.PathTree;
import com.garvozo.ignition.common.SubIndex;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.document.Document;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.model.TagReferenceLocation;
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
import com.garvozo.ignition.gateway.tags.evaluation.subscriptions.NodeSubscriptionDelegate;
import com.garvozo.ignition.gateway.tags.evaluation.subscriptions.NodeValueDistributor;
import com.garvozo.ignition.gateway.tags.evaluation.subscriptions.SubscriptionMonitor;
import com.garvozo.ignition.gateway.tags.permissions.TagPermissionsUtil;
import com.garvozo.ignition.gateway.tags.reference.TagSystemTagReferenceLocation;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;
import com.garvozo.ignition.gateway.tags.subscriptions.NodeSubscription;
import com.garvozo.ignition.gateway.tags.subscriptions.WildcardLeasingTagChangeListener;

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

import org.jspecify.annotations.Nullable;

public class SecureJsonValueNode implements Node, NodeSubscriptionDelegate {

    /**
     * The property name is also used in JsonValueNode.getSecurityContext to build the tag
     * reference path for the jsonValues sub-property.
     */
    public static final Property<Document> PROPERTY = new BasicProperty<>("jsonValues", Document.class);
    private static final LoggerEx LOGGER = LoggerEx.newBuilder().build("tags.execution.nodes.ext.jsonvalues");
    private static final LoggerEx SUB_LOGGER =
        LoggerEx.newBuilder().build("tags.execution.nodes.ext.jsonvalues.subscription");
    /**
     * Only children of these object types are included by the browse-based visit used for reads;
     * every other child type is skipped.
     */
    private static final EnumSet<TagObjectType> WILDCARD_ELIGIBLE_TYPES = EnumSet.of(
        TagObjectType.AtomicTag,
        TagObjectType.UdtInstance,
        TagObjectType.Folder
    );

    private final GatewayContext context;
    private final TagNode node;
    private final SubscriptionMonitor subscriptionMonitor;
    /**
     * Records the context each listener was filed under, so removeListener can find its inner node
     * and addListener can move the listener when its context changes.
     */
    private final Map<TagChangeListener, SecurityContext> listeners = new LinkedHashMap<>();
    /**
     * Holds one inner node per distinct security context; listeners with a null context share the
     * empty-context entry.
     */
    private final Map<SecurityContext, JsonValueNode> nodes = new LinkedHashMap<>();

    private boolean leased;
    private boolean started;
    /**
     * Set by startup and cleared by shutdown; getPaths and the inner nodes read it, so inner nodes
     * may only start after it is set.
     */
    private TagPath rootPath;
    /**
     * Stays null until onSubscriptionTargetSet is called; while it is null, events are built but
     * sent to no one.
     */
    private @Nullable NodeValueDistributor distributor;


    public SecureJsonValueNode(GatewayContext context, TagNode rootNode, SubscriptionMonitor subscriptionMonitor) {
        this.context = context;
        this.node = rootNode;
        this.subscriptionMonitor = subscriptionMonitor;
    }


    /**
     * If the root path or context is missing, this returns with started still false, so a later
     * manageLifecycle call will try again.
     */
    protected void startup() {
        rootPath = node.getPath();
        if (rootPath == null) {
            LOGGER.warnf("Cannot start tag document node, root path is not set.");
            return;
        }

        if (context == null) {
            LOGGER.warnf("Invalid state for jsonValues node '%s'", rootPath);
            return;
        }

        // Inner nodes created before startup were left stopped by addListener and are started
        // here, after rootPath is set.
        nodes.values().forEach(JsonValueNode::startup);
        started = true;
    }

    protected void shutdown() {
        LOGGER.debugf("Shutdown.");
        started = false;

        // Inner shutdown calls getPaths, which reads rootPath, so rootPath is cleared only after
        // all inner nodes have unsubscribed.
        nodes.values().forEach(JsonValueNode::shutdown);
        rootPath = null;
    }


    protected boolean requireLeaseToRun() {
        return true;
    }


    protected void manageLifecycle() {
        boolean shouldBeStarted;
        // Because requireLeaseToRun returns true, the node runs only when it is both subscribed
        // and leased, for example subscribed=true and leased=false means stopped.
        shouldBeStarted = subscriptionMonitor.subscribed() && (!requireLeaseToRun() || leased);

        // The node acts only on a state transition; repeating a call with an unchanged state does
        // nothing.
        if (!started && shouldBeStarted) {
            startup();
        } else if (started && !shouldBeStarted) {
            shutdown();
        }
    }


    @Override
    public void setLeased(boolean value) {
        this.leased = value;
        manageLifecycle();

        LOGGER.tracef("Set leased = %s", value);
    }

    @Override
    public void setSubscription(NodeSubscription subscription) {
        subscriptionMonitor.setSubscription(subscription);

        // manageLifecycle runs before the maps are cleared, so any shutdown it triggers still
        // finds and unsubscribes every inner node.
        if (subscription == null) {
            manageLifecycle();
            listeners.clear();
            nodes.clear();
            distributor = null;
        }
    }

    protected List<TagPath> getPaths() {
        // The ConfigurationVersion quality tells whether the root tag exists, and the "*" wildcard
        // covers the Value of every direct child; rootPath must be non-null here.
        TagPath thisPath = new PropertyAlteredTagPath(rootPath, RuntimeTagProps.ConfigurationVersion);
        TagPath wcPath = rootPath.getChildPath("*").getChildPath(WellKnownTagProps.Value);
        return Arrays.asList(thisPath, wcPath);
    }

    private static SecurityContext getSecurityContext(@Nullable SecurityContext securityContext) {
        // Mapping null to the empty context keeps null out of the context map's keys.
        return (securityContext == null) ? SecurityContext.emptyContext() : securityContext;
    }

    @Override
    public void onSubscriptionTargetSet(NodeValueDistributor distributor, List<TagChangeListener> initialListeners) {
        // The distributor is stored before listeners are added so that replays from
        // already-started inner nodes can be sent; manageLifecycle runs last so startup sees every
        // inner node.
        this.distributor = distributor;
        initialListeners.forEach(this::addListener);
        manageLifecycle();
    }


    @Override
    public void addListener(TagChangeListener listener) {
        // A listener re-added under a different context is first attached to the new inner node
        // and only then detached from the old one, so it keeps receiving updates while it moves.
        SecurityContext newSecurityContext = getSecurityContext(listener.getSecurityContext());
        SecurityContext oldSecurityContext = listeners.put(listener, newSecurityContext);

        JsonValueNode newNode = nodes.computeIfAbsent(newSecurityContext, JsonValueNode::new);
        // A newly created inner node starts at once only if the outer node is running; otherwise
        // startup will start it later with the others.
        if (started && !newNode.started) {
            newNode.startup();
        }
        newNode.addListener(listener);

        if (oldSecurityContext != null && !Objects.equals(oldSecurityContext, newSecurityContext)) {
            JsonValueNode oldNode = nodes.get(oldSecurityContext);
            if (oldNode != null) {
                oldNode.removeListener(listener);
                // An old inner node left with no listeners is shut down and dropped, so its
                // subscriptions do not linger.
                if (oldNode.isEmpty()) {
                    if (started && oldNode.started) {
                        oldNode.shutdown();
                    }
                    // The two-argument remove deletes the entry only if it still maps to this
                    // exact inner node.
                    nodes.remove(oldSecurityContext, oldNode);
                }
            }
        }
    }


    @Override
    public void removeListener(TagChangeListener listener) {
        // If no inner node exists for the recorded context, only the stale mapping is dropped.
        SecurityContext securityContext = listeners.get(listener);

        if (securityContext != null) {
            JsonValueNode node = nodes.get(securityContext);
            if (node == null) {
                listeners.remove(listener);
                return;
            }
            node.removeListener(listener);
            // A listener added twice to the same inner node appears twice in its list, so the
            // outer mapping is kept until no copy remains.
            if (!node.contains(listener)) {
                listeners.remove(listener);
            }
            if (node.isEmpty()) {
                if (started && node.started) {
                    node.shutdown();
                }
                nodes.remove(securityContext, node);
            }
        }
    }

    /**
     * Collects one context's subscribed child values and republishes them as a single Document to
     * that context's listeners.
     */
    private class JsonValueNode implements WildcardLeasingTagChangeListener {

        // Must be a copyOnWriteArrayList because we iterator over it without locking.
        private final List<TagChangeListener> listeners = new CopyOnWriteArrayList<>();
        private final SecurityContext securityContext;
        private final PathTree<TagPath, QualifiedValue> valueTree;
        /**
         * This holds the last ConfigurationVersion quality; Bad_NotFound makes generateValue
         * return a null value with that quality.
         */
        private QualityCode lastQual = QualityCode.Uncertain_InitialValue;
        /**
         * This stays null until the first publish; addListener then replays
         * Uncertain_InitialValue, and publish marks its first event as initial.
         */
        private QualifiedValue lastValue;
        /**
         * This is true between queueUpdate and publish, so that several changes are merged into
         * one publish.
         */
        private boolean scheduled;
        private boolean started;

        private JsonValueNode(SecurityContext securityContext) {
            this.securityContext = securityContext;
            valueTree = new PathTree<>();
            valueTree.setCaseSensitive(true);
        }


        /**
         * The listener is added before the started check, so a stopped node still includes it in
         * later publishes. A running node replays its last value to this listener alone, building
         * the event under the lock and distributing it outside the lock.
         */
        private void addListener(TagChangeListener listener) {
            listeners.add(listener);

            TagChangeEvent event;
            synchronized (this) {
                if (!started) {
                    return;
                }

                QualifiedValue value =
                    Optional.ofNullable(lastValue).orElseGet(QualityCode.Uncertain_InitialValue::toValue);
                event = new TagChangeEvent(rootPath, value, true);
            }

            if (distributor != null) {
                distributor.distribute(event, Collections.singletonList(listener), true);
            }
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


        // Delay used to debounce subscription publishing
        protected int getDebounceTimeMS() {
            return 100;
        }

        // True if the path has any branches
        private boolean visit(Document parent, TagPath path) {
            // This works depth-first: a branch with its own branches becomes a nested Document,
            // and a leaf becomes its stored raw value, or null if nothing is stored. A value
            // stored two levels below path ends up as parent[branch][leaf].
            var branches = valueTree.getBranches(path);

            for (String branch: branches) {
                var childElem = new Document();
                var child = path.getChildPath(branch);

                if (visit(childElem, child)) {
                    parent.add(branch, childElem);
                } else {
                    var val = valueTree.get(child);
                    parent.addProperty(branch, val == null ? null : val.getValue());
                }
            }
            return !branches.isEmpty();
        }


        private QualifiedValue generateValue() {
            // A missing root short-circuits, so listeners see Bad_NotFound instead of an empty
            // document.
            if (QualityCode.Bad_NotFound.equals(lastQual)) {
                return new BasicQualifiedValue(null, QualityCode.Bad_NotFound);
            }

            try {
                var root = new Document();
                visit(root, rootPath);
                LOGGER.tracef("[%s] Generated new value: %s", rootPath, root);
                return BasicQualifiedValue.fromObject(root);
            } catch (Exception e) {
                LOGGER.error("Error generating json value", e);
                return new BasicQualifiedValue(null, QualityCode.Error_Exception.derive(e.getMessage()));
            }
        }

        /**
         * This is the debounce: the first change schedules publish 100 ms later, and further
         * changes in that window only update the tree. For example, changes at 0, 30 and 80 ms
         * produce one publish at about 100 ms.
         */
        private synchronized void queueUpdate() {
            if (started && !scheduled) {
                scheduled = true;
                context.getExecutionManager().executeOnce(this::publish, getDebounceTimeMS());
                LOGGER.tracef("Updated queued.");
            }
        }

        private void publish() {
            TagChangeEvent event;
            synchronized (this) {
                // scheduled is cleared before the value is generated, so a change that arrives
                // during generation queues another publish.
                scheduled = false;
                if (!started) {
                    return;
                }
                boolean initial = lastValue == null;
                lastValue = generateValue();
                event = new TagChangeEvent(rootPath, lastValue, initial);
            }

            if (distributor != null) {
                // Listeners get a copy of the list, so additions during distribution do not affect
                // this event.
                distributor.distribute(event, List.copyOf(listeners), true);
            }
        }

        private synchronized void reset() {
            valueTree.clear();
            lastQual = QualityCode.Uncertain_InitialValue;
            lastValue = null;
        }

        /**
         * The node is reset before subscribing, so values from an earlier run never appear.
         * started is set before queueUpdate, which requires it, so one publish happens even if no
         * events arrive.
         */
        private void startup() {
            reset();

            List<TagPath> paths = getPaths();
            context.getTagManager().subscribeAsync(paths, Collections.nCopies(paths.size(), this));
            LOGGER.debugf("Subscribed to '%s'", paths);
            LOGGER.debugf("Starting up...");
            synchronized (this) {
                started = true;
                queueUpdate();
            }
        }

        /**
         * started is cleared first, so a publish already scheduled returns without distributing;
         * the tree is reset only after unsubscribing.
         */
        private void shutdown() {
            synchronized (this) {
                started = false;
            }

            if (context != null) {
                List<TagPath> paths = getPaths();
                context.getTagManager().unsubscribeAsync(paths, Collections.nCopies(paths.size(), this));
                LOGGER.debugf("Unsubscribed from '%s'", paths);
            }

            reset();
        }

        @Override
        public synchronized void tagChanged(TagChangeEvent event) {
            SUB_LOGGER.tracef("[%s] Change received: %s", rootPath, event);
            if (RuntimeTagProps.ConfigurationVersion.equals(event.getTagPath().getProperty())) {
                lastQual = event.getValue().getQuality();
            } else {
                if (event.getValue().getQuality().is(QualityCode.Bad_NotFound)) {
                    valueTree.remove(event.getTagPath());
                    LOGGER.debugf("[%s] Tag removed: %s", rootPath, event.getTagPath());
                } else {
                    if (LOGGER.isDebugEnabled() && valueTree.get(event.getTagPath()) == null) {
                        LOGGER.debugf("[%s] Tag added: %s", rootPath, event.getTagPath());
                    }
                    valueTree.put(event.getTagPath(), event.getValue());
                }
            }
            queueUpdate();
        }

        @Override
        public SecurityContext getSecurityContext() {
            // This returns the stored context with a reference path added for the root tag's
            // jsonValues property; this listener passes that context with its subscriptions.
            var path = TagSystemTagReferenceLocation.propertySub(
                rootPath.getSource(),
                rootPath.toStringPartial(),
                PROPERTY.getName()
            );
            return securityContext.addTagReferencePath(path);
        }
    }

    /**
     * Holds the node that locate reached and the sub-index to hand it; the index is null when the
     * node itself is addressed.
     */
    private record OpTarget(Node node, SubIndex index) {
    }

    /**
     * This returns null when pos is past the end. For example, elements [a, b, c] with pos 1 give
     * the path b/c, built from ROOT.
     */
    protected JsonPath subPath(JsonPath[] elements, int pos) {
        if (pos >= elements.length) {
            return null;
        }
        JsonPath newPath = JsonPath.ROOT;

        while (pos < elements.length) {
            newPath = newPath.createChildPath(elements[pos]);
            pos++;
        }
        return newPath;
    }

    /**
     * For example, with Motor/Cfg/x where Cfg is a Document tag, the result is the Cfg node with
     * DocumentIndex(x). A numeric key on an array tag gives an ArrayIndex into that tag. A numeric
     * key on any other node stops there with no index. A non-browsable node before the end gives a
     * null node. A Document tag as the last element gets DocumentIndex(null).
     */
    private OpTarget locate(DocumentIndex docIndex) {
        // walk down the path, trying to find the node.
        // a document tag or array tag along the way receives the rest of the path as its sub index
        Node currentNode = this.node;
        JsonPath[] elements = docIndex.getPath().getPathElements();
        SubIndex found = null;

        for (int pos = 0; pos < elements.length; pos++) {
            if (currentNode instanceof BrowsableNode browsable) {
                JsonPath currentPath = elements[pos];
                Object currentKey = currentPath.getKey();
                if (currentKey instanceof Number numIndex) {
                    if (isArrayTag(currentNode)) {
                        found = new ArrayIndex(numIndex.intValue());
                    }
                    break;
                }
                currentNode = browsable.getChildNode(TypeUtilities.toString(currentKey));

                if (currentNode == null) {
                    break;
                }

                if (isDocumentTag(currentNode)) {
                    found = new DocumentIndex(subPath(elements, pos + 1));
                    break;
                }
            } else {
                currentNode = null;
                break;
            }
        }
        LOGGER.tracef("[%s] Location result for sub index '%s': node=%s, newSubIndex=%s",
            rootPath, docIndex, currentNode, found);
        return new OpTarget(currentNode, found);
    }

    private boolean isArrayTag(Node node) {
        return (node instanceof TagNode tagNode) && tagNode.getDataType().isArray();
    }

    private boolean isDocumentTag(Node node) {
        return (node instanceof TagNode tagNode) && tagNode.getDataType() == DataType.Document;
    }

    /**
     * This browses children under the caller's context, so the result holds only what that browse
     * returns. Atomic tags become their current value. Folders and UDT instances become nested
     * documents, or their own current value if they yield no entries.
     */
    private static void visit(Document document, Node node, SecurityContext securityContext) {
        if (!(node instanceof BrowsableNode browsableNode)) {
            return;
        }

        Results<NodeDescription> children = browsableNode.browse(null, securityContext);
        if (!containsValidChildren(children)) {
            return;
        }

        for (NodeDescription childNodeDescription : children.getResults()) {
            if (isWildcardEligible(childNodeDescription)) {
                String childName = childNodeDescription.getName();
                Node childNode = browsableNode.getChildNode(childName);
                processChildNode(childNodeDescription, childNode, childName, document, securityContext);
            }
        }
    }

    private static boolean containsValidChildren(Results<NodeDescription> children) {
        // An empty or missing browse result leaves the document unchanged, rather than adding
        // empty entries.
        return children != null && children.getReturnedSize() > 0 && children.getResults() != null;
    }

    private static boolean isWildcardEligible(NodeDescription nodeDescription) {
        return WILDCARD_ELIGIBLE_TYPES.contains(nodeDescription.getObjectType());
    }

    private static void processChildNode(
        NodeDescription childNodeDescription,
        Node childNode,
        String childName,
        Document document,
        SecurityContext securityContext) {

        QualifiedValue childValue = childNodeDescription.getCurrentValue();
        if (childNode != null && !TagObjectType.AtomicTag.equals(childNodeDescription.getObjectType())) {
            Document childDocument = new Document();
            visit(childDocument, childNode, securityContext);
            if (childDocument.entrySet().isEmpty()) {
                document.addProperty(childName, childValue == null ? null : childValue.getValue());
            } else {
                document.add(childName, childDocument);
            }
        } else {
            document.addProperty(childName, childValue == null ? null : childValue.getValue());
        }
    }

    @Override
    public void read(CompletableFuture<QualifiedValue> future, SecurityContext securityContext, Optional<SubIndex> subIndex) {
        String subIndexStr = subIndex.isEmpty() ? "empty" : subIndex.get().toString();
        LOGGER.debugf("[%s] Read requested, subIndex=%s", rootPath, subIndexStr);
        // Without a sub-index, the whole document is rebuilt from the live node tree on each read,
        // not taken from a cached inner-node value.
        if (subIndex.isEmpty()) {
            var document = new Document();
            visit(document, node, securityContext);
            QualifiedValue value = BasicQualifiedValue.fromObject(document);
            future.complete(value);
        } else {
            // Only DocumentIndex is accepted; any other sub-index type completes with
            // Bad_Unsupported.
            if (!(subIndex.get() instanceof DocumentIndex index)) {
                future.complete(QualityCode.Bad_Unsupported.derive("Unsupported sub-index.").toValue());
                return;
            }

            var target = locate(index);

            if (target.node == null) {
                future.complete(QualityCode
                    .Bad_NotFound
                    .derive(String.format("Could not locate the node indicated by %s", index.toEncodedString()))
                    .toValue()
                );

            } else if (target.node instanceof TagNode) {
                Optional<PermissionsConfig> readPermissions = ((TagNode)target.node).getReadPermissions();
                // Read permissions are checked only when the target is a TagNode; other targets
                // are delegated to directly.
                if (TagPermissionsUtil.hasAccess(securityContext, readPermissions.orElse(null))) {
                    target.node.read(future, securityContext, Optional.ofNullable(target.index));
                } else {
                    future.complete(TagPermissionsUtil.READ_DENIED.toValue());
                }
            } else {
                target.node.read(future, securityContext, Optional.ofNullable(target.index));
            }
        }
    }

    @Override
    public void write(
        CompletableFuture<QualityCode> future, SecurityContext securityContext, Object value, Optional<SubIndex> subIndex) {
        // A write must address a child through a DocumentIndex; the document as a whole cannot be
        // written.
        if (subIndex.isEmpty() || !(subIndex.get() instanceof DocumentIndex index)) {
            future.complete(QualityCode.Bad_Unsupported.derive("Cannot write to root node."));
            return;
        }

        LOGGER.debugf("[%s] Write requested, value=%s, subIndex=%s", rootPath, value, subIndex.get());
        var target = locate(index);

        if (target.node == null) {
            future.complete(QualityCode
                .Bad_NotFound
                .derive(String.format("Could not locate the node indicated by %s", index.toEncodedString()))
            );

        } else if (target.node instanceof TagNode tagNode) { // wrote to an existing location
            Optional<PermissionsConfig> writePermissions = tagNode.getWritePermissions();
            // Read-only is checked before permissions, so a read-only tag reports READ_ONLY even
            // to a caller that lacks write access.
            if (tagNode.isReadOnly().orElse(false)) {
                future.complete(TagPermissionsUtil.READ_ONLY);
            } else {
                if (TagPermissionsUtil.hasAccess(securityContext, writePermissions.orElse(null))) {
                    tagNode.write(future, securityContext, value, Optional.ofNullable(target.index));
                } else {
                    future.complete(TagPermissionsUtil.WRITE_DENIED);
                }
            }
        } else {
            // Non-tag targets receive the write without a permission or read-only check here.
            target.node.write(future, securityContext, value, Optional.ofNullable(target.index));
        }
    }

    @Override
    public String toString() {
        // rootPath prints as null while the node is stopped, because shutdown clears it.
        return "SecureJsonValueNode[rootPath=" + rootPath + "]";
    }
}
