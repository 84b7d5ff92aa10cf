/*
 * Runs a tag query over the gateway's runtime tag tree one page at a time. The static factory
 * either builds a new executor or finds a cached one by its continuation id. Each execute call
 * pulls from a lazily built breadth-first node iterator and tests each tag against the query until
 * maxResults matches are collected. When a page fills, the executor caches itself under its random
 * id, returns that id as the continuation point and, if prefetching is on, starts a background
 * thread on the next page. The iterator, target wrapper and prefetch thread are per-executor
 * state, so pages must be requested one after another.
 */
package com.garvozo.ignition.gateway.tags.runtime.query;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;
import com.google.common.graph.SuccessorsFunction;
import com.google.common.graph.Traverser;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.config.BoundExtendedPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagConstants;
import com.garvozo.ignition.common.tags.query.TagQuery;
import com.garvozo.ignition.common.tags.query.TagQueryFilter;
import com.garvozo.ignition.common.tags.query.TagQueryProps;
import com.garvozo.ignition.common.tags.query.conditions.AnyOfCondition;
import com.garvozo.ignition.common.tags.query.conditions.TypeHierarchyCondition;
import com.garvozo.ignition.common.util.CloneUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.clientcomm.progress.GatewayProgressManager;
import com.garvozo.ignition.gateway.tags.evaluation.TagEvaluationManager;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.Node;
import com.garvozo.ignition.gateway.tags.model.TagLoggers;
import com.garvozo.ignition.gateway.tags.permissions.TagPermissionsUtil;
import com.garvozo.ignition.gateway.tags.runtime.ProviderRootNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.complex.TypesFolder;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.StructureNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.UdtNode;
import com.garvozo.ignition.gateway.tags.search.TagQueryTargetImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Wrapper class for implementing continuation support (paging) for tag searches.
 */
public class TagQueryExecutor {

    /**
     * Executors waiting for their next page, keyed by queryId. An entry expires one hour after its
     * last put and at most 1000 are kept, so an expired, evicted or unknown continuation point
     * makes createQuery return the error supplier.
     */
    private static final Cache<String, TagQueryExecutor> currentQueryCache = CacheBuilder.newBuilder()
        .expireAfterWrite(1, TimeUnit.HOURS)
        .maximumSize(1000L)
        .build();

    private static final LoggerEx Q_LOG = TagLoggers.MGMT_PROVIDER_QUERY;

    TagQuery query;

    /**
     * Zero or a negative value disables paging, because the limit check in execute only applies
     * when this is greater than zero.
     */
    private final int maxResults;

    GatewayProgressManager progressManager;

    private SecurityContext secContext;
    TagEvaluationManager evaluationManager;
    TagQueryTargetImpl targetWrapper;

    /**
     * Random UUID that serves both as the continuation point handed to the caller and as the cache
     * key.
     */
    private final String queryId;
    /**
     * Stays null until the first execute. After that it persists across pages, so each page
     * resumes exactly after the tag where the previous page stopped.
     */
    Iterator<TagNode> nodeIterator = null;
    /**
     * Requested return properties that NodeDescription does not carry itself; null when there are
     * none.
     */
    Set<Property<?>> extendedInfo = null;

    /**
     * Set only after a full page returned with prefetching on; the next execute(true) takes this
     * thread's page instead of searching itself.
     */
    private PrefetchThread prefetchThread = null;

    /**
     * Creates a supplier of query results for the given tag search filter. If the filter carries a
     * continuation point, the cached executor for that point is resumed; otherwise a new query is started.
     * <p>
     * Note: executors with a continuation point are cached for up to 1 hour.
     *
     * @param filter            the tag search filter
     * @param progressManager   the {@link GatewayProgressManager}
     * @param secContext        the {@link SecurityContext}
     * @param evaluationManager the {@link TagEvaluationManager}
     * @return A supplier of the next page of results for this filter
     */
    public static Supplier<Results<NodeDescription>> createQuery(
        TagQueryFilter filter,
        GatewayProgressManager progressManager,
        SecurityContext secContext,
        TagEvaluationManager evaluationManager
    ) {
        TagQueryExecutor exec;

        // A null or blank continuation point starts a fresh query; anything else must match a
        // cached executor.
        if (!StringUtils.isBlank(filter.getContinuationPoint())) {
            exec = currentQueryCache.getIfPresent(filter.getContinuationPoint());
        } else {
            // no continuation point, start a new query
            exec = new TagQueryExecutor(filter, progressManager, secContext, evaluationManager);
        }

        // A missing cache entry yields a supplier that returns the same error result on every
        // call.
        if (exec == null) {
            return () -> new Results<>(QualityCode.Error.derive("Invalid parameters or unknown continuation point."));
        }

        // Each get() runs one page with prefetching allowed.
        return () -> exec.execute(true);
    }

    private static void registerContinuation(String id, TagQueryExecutor executor) {
        currentQueryCache.put(id, executor);
    }

    private static void unregisterContinuation(String id) {
        currentQueryCache.invalidate(id);
    }


    /**
     * Instantiates a new TagQueryExecutor
     *
     * @param progressManager the {@link GatewayProgressManager}
     * @param secContext      the {@link SecurityContext}
     */
    private TagQueryExecutor(
        TagQueryFilter filter,
        GatewayProgressManager progressManager,
        SecurityContext secContext,
        TagEvaluationManager evaluationManager
    ) {
        this.progressManager = progressManager;
        this.query = CloneUtil.cloneBySerialization(filter.getQuery());
        this.maxResults = filter.getMaxResults();
        this.secContext = secContext;
        this.evaluationManager = evaluationManager;

        queryId = UUID.randomUUID().toString();

        // One wrapper is reused for every tested node, and setTarget replaces its target, so the
        // description must be built before the next node is set.
        targetWrapper = new TagQueryTargetImpl(evaluationManager.getRootNode().getTypeManager());

        // collect requested return properties that aren't built into the node description
        if (query.getReturnProperties() != null) {
            // Sets.difference returns a live view, so the result is copied before it is stored.
            Set<Property<?>> ex = Sets.difference(query.getReturnProperties(), NodeDescription.getBuiltInProperties());
            if (!ex.isEmpty()) {
                extendedInfo = new HashSet<>(ex);
            }
        }
    }

    /**
     * Describes whichever node targetWrapper currently holds, starting from a copy of its own
     * description.
     */
    private NodeDescription getReturnDescriptionForCurrentNode() {
        NodeDescription nd = targetWrapper.getNodeDescription();
        NodeDescription.NodeDescriptionBuilder builder = NodeDescription.newBuilder().copy(nd);

        boolean forceGoodQuality = false;
        // For folders and complex tags, an uncertain or Bad_Unsupported quality clears the value,
        // and a requested Quality property is then reported as Good.
        if (TagObjectType.Folder.equals(nd.getObjectType()) || nd.getObjectType().isComplexTag()) {
            QualityCode quality = (nd.getCurrentValue() != null) ? nd.getCurrentValue().getQuality() : null;
            if (quality != null && (quality.isUncertain() || QualityCode.Bad_Unsupported.is(quality))) {
                forceGoodQuality = true;
                builder.value(BasicQualifiedValue.fromObject(null));    // clear value
            }
        }

        // With no extra properties requested, the value adjustment above is the only change to the
        // copied description.
        if (extendedInfo == null || extendedInfo.isEmpty()) {
            return builder.build();
        }

        // Quality when not forced, and TagId when the node id is null, both fall through to the
        // generic branch and are read from the property model like any other property.
        for (Property<?> p : extendedInfo) {
            if (WellKnownTagProps.Quality.equals(p) && forceGoodQuality) {
                builder.extendedInfo(WellKnownTagProps.Quality, QualityCode.Good);
            } else if (TagQueryProps.Overrides.equals(p)) {
                BoundPropertySet propModel = targetWrapper.getPropertyModel();
                // Property models that are not BoundExtendedPropertySet report an empty overrides
                // string.
                String overrides = (propModel instanceof BoundExtendedPropertySet)
                    ? overriddenProps(targetWrapper.isInherited(), (BoundExtendedPropertySet) propModel)
                    : "";
                builder.extendedInfo(TagQueryProps.Overrides, overrides);
            } else if (TagQueryProps.TagId.equals(p) && targetWrapper.getNodeId() != null) {
                builder.extendedInfo(TagQueryProps.TagId, targetWrapper.getNodeId().toString());
            } else {
                // The builder needs matching property and value types, so the wildcard property is
                // cast to Property<Object>.
                @SuppressWarnings("unchecked")
                Property<Object> untyped = (Property<Object>) p;
                builder.extendedInfo(untyped, targetWrapper.getPropertyValue(p));
            }
        }

        return builder.build();
    }

    /**
     * Lists the names of properties the set marks as extended, leaving out those in the
     * complex-tag filter, joined with ", ". Because they are collected into a set, the names come
     * in no fixed order.
     */
    private String overriddenProps(boolean inherited, BoundExtendedPropertySet propSet) {
        Set<Property<?>> propFilter = getPropFilter(inherited, propSet);

        Set<String> props = propSet
            .getValues()
            .stream()
            .filter(pv -> !propFilter.contains(pv.getProperty()) && propSet.isExtended(pv.getProperty()))
            .map(pv -> pv.getProperty().getName())
            .collect(Collectors.toSet());

        return String.join(", ", props);
    }

    /**
     * Inherited complex tags use the smaller filter, which still lets Enabled count as an
     * override. Non-complex tags get an empty filter, so every extended property is listed.
     */
    private Set<Property<?>> getPropFilter(boolean inherited, BoundExtendedPropertySet propSet) {
        boolean isComplex = propSet.getOrDefault(WellKnownTagProps.TagType).isComplexTag();
        return (isComplex && inherited)
            ? complexFiltersInherited
            : (isComplex)
            ? complexFilters
            : Collections.emptySet();
    }

    /**
     * With a prefetch pending, this blocks until that page is ready and returns it. If that page
     * still has a continuation point, another prefetch starts for the page after it; otherwise the
     * cache entry is dropped.
     */
    public Results<NodeDescription> execute(boolean usePrefetch) {
        if (usePrefetch && prefetchThread != null) {
            Results<NodeDescription> results = prefetchThread.getResults();
            if (isLastQuery(results)) {
                unregisterContinuation(queryId);
            } else {
                prefetchThread = new PrefetchThread();
                prefetchThread.start();
            }

            return results;
        }

        // Synchronous search on the calling thread. PrefetchThread calls this with usePrefetch
        // false, so it never consumes or starts another prefetch.
        long start = System.currentTimeMillis();
        List<NodeDescription> results = new LinkedList<>();
        String cp = null;

        // Progress and cancellation come from the listener of whichever thread runs this,
        // including a prefetch thread.
        TaskProgressListener progress = progressManager.getProgressListenerForThread();
        Results<NodeDescription> r;

        try {
            if (nodeIterator == null) {
                Q_LOG.debugf("Beginning tag query, query=%s", query);
                nodeIterator = initializeQuery();
            } else {
                Q_LOG.debugf("Continuing tag query, query=%s", query);
            }

            progress.setIndeterminate(true);
            progress.setNote("Searching tags...");

            // Stops when the nodes run out, the task is cancelled, or the page is full. With
            // maxResults 100, the 100th match sets cp and breaks, and the iterator stays
            // positioned right after that tag.
            while (nodeIterator != null && nodeIterator.hasNext() && !progress.isCanceled()) {
                TagNode tag = nodeIterator.next();

                targetWrapper.setTarget(tag);

                boolean pass = query.passes(targetWrapper);
                if (pass) results.add(getReturnDescriptionForCurrentNode());

                Q_LOG.tracef("Tested tag '%s', result: %s", tag.getPath(), pass);

                if (maxResults > 0 && results.size() >= maxResults) {
                    Q_LOG.debugf("Max query limit hit, will return continuation point.");
                    cp = queryId;
                    break;
                }
            }

            // A cancelled search still returns the matches found so far, without a continuation
            // point.
            if (progress.isCanceled()) {
                Q_LOG.debugf("Query has been cancelled by the user. query=%s", query);
            }

            r = new Results<>(results);

            // A continuation exists only when the page filled. Each put refreshes the one-hour
            // expiry.
            if (cp != null) {
                r.setContinuationPoint(cp);
                registerContinuation(queryId, this);

                // The prefetch runs execute(false) on the same iterator after this page is
                // returned.
                if (usePrefetch) {
                    prefetchThread = new PrefetchThread();
                    prefetchThread.start();
                }
            }

            Q_LOG.debugf(
                "Query completed with %d results (out of %d), quality=%s in %s. Has continuation? %s. query=%s",
                r.getReturnedSize(),
                r.getTotalAvailableSize(),
                r.getResultQuality(),
                FormatUtil.formatDurationSince(start),
                r.getContinuationPoint() != null,
                query
            );
        } catch (Exception e) {
            // Any exception replaces the page with an error result that has no continuation point.
            Q_LOG.errorf("Unexpected error running tag information query.", e);
            r = new Results<>(QualityCode.Error_Exception.derive("See gateway log for more information."));
        }

        return r;
    }

    /**
     * A page without a continuation point ends the query.
     */
    private boolean isLastQuery(Results<NodeDescription> results) {
        return results.getContinuationPoint() == null;
    }

    protected Iterator<TagNode> initializeQuery() {
        boolean forceUdtTypes = false;
        // forceUdtTypes becomes true when the tag-type condition allows UdtType; the successor
        // function then descends into complex tags even when UDT members are excluded.
        if (query.hasConditionFor(TagQuery.TAG_TYPE)) {
            AnyOfCondition<TagObjectType> typesField = query.getConditionFor(TagQuery.TAG_TYPE);
            Set<TagObjectType> allowedValues = typesField.getAllowedValues();

            if (allowedValues.contains(TagObjectType.UdtType)) {
                forceUdtTypes = allowedValues.contains(TagObjectType.UdtType);
            }
        }

        Predicate<TagNode> permissionCheck = createPermissionCheck();

        Iterable<? extends Node> nodes;
        // With a type-hierarchy condition, traversal starts from the UDT nodes related to each
        // listed type and relationship instead of from the provider root.
        if (query.hasConditionFor(TagQuery.TYPE_HIERARCHY)) {
            // This gets a set of root nodes. If an instance path is used then
            // multiple root nodes may be required for a valid search
            TypeHierarchyCondition.TypeHierarchyClause clause = query.getConditionFor(TagQuery.TYPE_HIERARCHY);
            query.markOptimized(TagQuery.TYPE_HIERARCHY);

            Set<UdtNode> related = new HashSet<>();
            for (TypeHierarchyCondition c : clause.getConditions()) {
                related.addAll(
                    evaluationManager.getRootNode().getTypeManager().getRelatedNodes(c.getTypeId(), c.getRelationship())
                );
            }

            // Null options fall back to TagQuery.Options.DEFAULT.
            TagQuery.Options options = (query.getOptions() != null ? query.getOptions() : TagQuery.Options.DEFAULT);
            Set<UdtNode> roots = new HashSet<>();

            // Sorting by path length adds owners before their members. For example, with A (length
            // 2) and A/B (owner A, length 3), A becomes a root and A/B is skipped, since
            // traversing A reaches it. Only the direct owner is checked.
            related.stream()
                // inherited nodes will be returned as roots, and this will yield duplicates
                .filter(it -> options.includeUdtMembers || !it.isInheritedNode())
                .filter(it -> options.includeUdtDefinitions || !TagConstants.isTypePath(it.getPath()))
                .filter(permissionCheck)
                .sorted(Comparator.comparingInt(node -> node.getPath().getPathLength()))
                .forEach(node -> {
                    // keep only the shortest paths: a node whose owning UDT is already a root
                    // is reached by traversing that root
                    UdtNode owner = (node.getOwner() instanceof UdtNode) ? (UdtNode) node.getOwner() : null;

                    if (!roots.contains(owner)) {
                        roots.add(node);
                    }
                });

            // If no related node passes the filters, the list is empty and the query yields no
            // tags.
            nodes = new ArrayList<>(roots);
        } else {
            // Without a type-hierarchy condition, each permitted child of the provider root is a
            // separate starting point.
            ProviderRootNode startingPoint = evaluationManager.getRootNode();

            nodes = startingPoint
                .getChildren()
                .stream()
                .filter(permissionCheck)
                .collect(Collectors.toList());
        }

        SuccessorsFunction<Node> browseFunc = new TagQuerySuccessorFunction(
            query.getOptions(),
            forceUdtTypes,
            permissionCheck
        );
        // Each root is traversed breadth-first as a tree and the traversals are concatenated. The
        // stream is lazy, so nodes are visited only as execute pulls them.
        Traverser<Node> t = Traverser.forTree(browseFunc);

        // Nodes that are not TagNodes are still traversed for their children but never returned,
        // nor are invalid tags.
        return Streams.stream(nodes)
            .flatMap(n -> Streams.stream(t.breadthFirst(n)))
            .filter(n -> n instanceof TagNode)
            .filter(n -> ((TagNode) n).isValid())
            .map(n -> (TagNode) n)
            .iterator();
    }

    /**
     * The system context passes every node. Otherwise each PermissionsConfig is checked once per
     * query and cached, and a node without read permissions is allowed.
     */
    private Predicate<TagNode> createPermissionCheck() {
        HashMap<PermissionsConfig, Boolean> checkCache = new HashMap<>();
        return secContext.isSystem()
            ? (tagNode -> true)
            : (tagNode ->
                tagNode.getReadPermissions()
                    .map(permissions ->
                        checkCache.computeIfAbsent(permissions, p -> TagPermissionsUtil.hasAccess(secContext, p))
                    )
                    .orElse(true));
    }

    /**
     * Prunes the tree: the types folder unless UDT definitions are included, complex tags unless
     * UDT members are included or forced. Children are permission-filtered, so a denied node's
     * whole subtree is skipped.
     */
    protected static class TagQuerySuccessorFunction implements SuccessorsFunction<Node> {

        private final TagQuery.Options options;
        private final boolean forceUdtTypes;
        private final Predicate<TagNode> permissionCheck;

        public TagQuerySuccessorFunction(
            TagQuery.@Nullable Options options,
            boolean forceUdtTypes,
            Predicate<TagNode> permissionCheck
        ) {
            this.options = (options != null ? options : TagQuery.Options.DEFAULT);
            this.forceUdtTypes = forceUdtTypes;
            this.permissionCheck = permissionCheck;
        }

        @Override
        public Iterable<? extends Node> successors(Node n) {
            // Only TagNodes can count as complex; any other node is never pruned by the UDT-member
            // rule.
            boolean isComplex = n instanceof TagNode && ((TagNode) n).getCoreType().isComplexTag();

            if (!options.includeUdtDefinitions && n instanceof TypesFolder) {
                return Collections.emptyList();
            } else if (!options.includeUdtMembers && !forceUdtTypes && isComplex) {
                return Collections.emptyList();
            }
            return n instanceof StructureNode
                ? ((StructureNode) n).getChildren().stream().filter(permissionCheck).collect(Collectors.toList())
                : Collections.emptyList();
        }
    }

    /**
     * Computes the next page on a background thread, using the enclosing executor's iterator and
     * state.
     */
    class PrefetchThread extends Thread {

        private Results<NodeDescription> results;
        // starts without permits so readers block until the prefetch has finished
        private final Semaphore semaphore = new Semaphore(0);

        /**
         * The permit is released again after reading, so later calls return at once with the same
         * page.
         */
        public Results<NodeDescription> getResults() {
            semaphore.acquireUninterruptibly();
            try {
                return results;
            } finally {
                semaphore.release();
            }
        }

        @Override
        public void run() {
            try {
                // The release in finally keeps readers from blocking forever; if execute ends
                // abnormally, results stays null.
                results = execute(false);
            } finally {
                semaphore.release();
            }
        }
    }

    /**
     * Properties left out of the overrides list of complex tags
     */
    private static final Set<Property<?>> complexFilters = Set.of(
        WellKnownTagProps.Name,
        WellKnownTagProps.Enabled,
        WellKnownTagProps.ReadPermissions,
        WellKnownTagProps.WritePermissions,
        WellKnownTagProps.ReadOnly,
        WellKnownTagProps.TagGroup,
        WellKnownTagProps.TagType,
        WellKnownTagProps.DataType,
        WellKnownTagProps.TypeId,
        WellKnownTagProps.Value
    );

    /**
     * Properties left out of the overrides list of inherited complex tags
     */
    private static final Set<Property<?>> complexFiltersInherited = Set.of(
        WellKnownTagProps.Name,
        WellKnownTagProps.ReadPermissions,
        WellKnownTagProps.WritePermissions,
        WellKnownTagProps.ReadOnly,
        WellKnownTagProps.TagGroup,
        WellKnownTagProps.TagType,
        WellKnownTagProps.DataType,
        WellKnownTagProps.TypeId,
        WellKnownTagProps.Value
    );
}
