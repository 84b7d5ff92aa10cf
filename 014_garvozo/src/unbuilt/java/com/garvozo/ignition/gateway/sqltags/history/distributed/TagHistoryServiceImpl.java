/*
 * Serves tag history browsing, history queries, density and annotation lookups to remote callers,
 * delegating each to the gateway's tag history manager. Every public method first checks
 * isEditionAllowed and throws a SecurityException with the missing-plugin message when it fails.
 * Unless the security config allows querying every provider, paths are checked, or results
 * filtered, by provider name through canPathAccess and canAccessProvider. History queries return a
 * streaming dataset that a background thread fills. Density and annotation queries run
 * synchronously and turn manager failures into empty results.
 */
package com.garvozo.ignition.gateway.sqltags.history.distributed;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.QualifiedPathUtils;
import com.garvozo.ignition.common.StreamingDataset;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.BrowseResults;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.TimelineSet;
import com.garvozo.ignition.gateway.gan.security.RemoteServiceSecurityConfig;
import com.garvozo.ignition.gateway.licensing.EdgePlugin;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryProvider;
import com.garvozo.metro.api.Stream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class TagHistoryServiceImpl implements TagHistoryService, TagHistorySecurityMarker {
    private static final String MISSING_PLUGIN =
        "Plugin missing: an Edge plugin that allows remote history access is not available on this Edge gateway.";

    private final GatewayContext context;
    private final LoggerEx logger = LoggerEx.newBuilder().build("GatewayNetwork.Local.TagHistory.Service");

    public TagHistoryServiceImpl(GatewayContext context) {
        this.context = context;
    }

    /**
     * The config from getClassSecurityConfig is cast to RemoteServiceSecurityConfig here and at
     * every canQueryAll check, so a config of any other type would throw ClassCastException.
     */
    @SuppressWarnings("deprecation")
    protected boolean canAccessProvider(String name) {
        return ((RemoteServiceSecurityConfig) getClassSecurityConfig()).canQuery(name);
    }

    public List<String> getHistoricalProviders() {
        if (!isEditionAllowed()) {
            throw new SecurityException(MISSING_PLUGIN);
        }

        // Only providers this caller may query are returned, collected into a new mutable
        // ArrayList.
        return context.getTagHistoryManager().getTagHistoryProviders().stream()
            .filter(this::canAccessProvider)
            .collect(Collectors.toCollection(ArrayList::new));
    }

    public List<Aggregate> getAvailableAggregates(String historicalProvider) {
        if (!isEditionAllowed()) {
            throw new SecurityException(MISSING_PLUGIN);
        }

        TagHistoryProvider p = context.getTagHistoryManager().getTagHistoryProvider(historicalProvider);
        // An unknown provider name, or a provider that returns null, yields an empty list rather
        // than null.
        List<Aggregate> aggregates = (p == null) ? null : p.getAvailableAggregates();
        return aggregates == null ? Collections.emptyList() : aggregates;
    }

    /**
     * The provider is taken from the "histprov" component when present, otherwise from "prov". A
     * path with neither component yields null and is denied.
     */
    protected boolean canPathAccess(QualifiedPath p) {
        //If it was possible to accelerate this, we should. Checking per-result typically does not scale with big lists.
        String provider = p.hasPathComponent("histprov") ? p.getPathComponent("histprov") : p.getPathComponent("prov");
        return provider != null && canAccessProvider(provider);
    }

    protected void checkPathAccess(QualifiedPath p) throws SecurityException {
        if (!canPathAccess(p)) {
            throw new SecurityException(String.format("Security settings do not allow query access to path '%s'.", p));
        }
    }

    public BrowseResults browseHistoricalTags(QualifiedPath root, BrowseFilter filter) {
        if (!isEditionAllowed()) {
            throw new SecurityException(MISSING_PLUGIN);
        }

        long start = System.currentTimeMillis();
        logger.debugf("Starting historical tag browse: root=%s, filter=%s", root, filter);
        // The root is checked only when it names a provider and access is restricted; a non-null
        // root without either component is passed to the manager unchecked.
        if (root != null && (root.hasPathComponent("histprov") || root.hasPathComponent("prov"))
                && !((RemoteServiceSecurityConfig) getClassSecurityConfig()).canQueryAll()) {
            checkPathAccess(root);
        }
        Results<Result> res = context.getTagHistoryManager().browseHistoricalTags(root, filter);

        //add filtering if there is permissions granted such that only a subset of our providers can be queried.
        if (root == null && res.getResultQuality().isGood()
                && !((RemoteServiceSecurityConfig) getClassSecurityConfig()).canQueryAll()) {
            // With a null root, results are filtered by their own paths, and only when the result
            // quality is good. A rejected result is silently dropped rather than raising an error.
            res = new Results<>(res.getResults().stream()
                .filter(r -> canPathAccess(r.getPath()))
                .collect(Collectors.toList()));
        }
        logger.debugf("Historical tag browse finished in '%s' with %d results (total available=%d)",
                FormatUtil.formatDurationSince(start), (res == null ? 0 : res.getReturnedSize()),
                res.getTotalAvailableSize());

        return BrowseResults.downgrade(res);
    }

    public Stream<StreamingDataset> queryTagHistory(TagHistoryQueryParams params) {
        if (!isEditionAllowed()) {
            throw new SecurityException(MISSING_PLUGIN);
        }

        final long start = System.currentTimeMillis();
        logger.debugf("Executing history query from remote server. Parameters: %s", params);
        // A single inaccessible path fails the whole request before any query thread is started,
        // instead of streaming an incomplete result.
        if (!((RemoteServiceSecurityConfig) getClassSecurityConfig()).canQueryAll()) {
            //pre-check for erroneous paths so we don't just stream no data when some is requested but inaccessible.
            for (Path p : params.getPaths()) {
                // Paths that are not already qualified are parsed from their string form with
                // parseSafe and converted before the provider check.
                checkPathAccess((p instanceof QualifiedPath) ? (QualifiedPath) p
                    : QualifiedPathUtils.fromTagPath(TagPathParser.parseSafe(p.toString())));
            }
        }

        // The dataset is set to blocking writes before it is handed to the query thread that fills
        // it.
        StreamingDataset dataset = new StreamingDataset();
        dataset.setBlockingWrites(true);
        new Thread(() -> {
            context.getTagHistoryManager().queryHistory(params, dataset);
            logger.debugf("History query finished in %s", FormatUtil.formatDurationSince(start));
        }).start();

        // The caller receives the dataset immediately, possibly before the thread has written any
        // rows.
        return Stream.of(dataset);
    }

    @Override
    public TimelineSet queryDensity(List<QualifiedPath> paths, Date start, Date end, String queryId) {
        if (!isEditionAllowed()) {
            throw new SecurityException(MISSING_PLUGIN);
        }

        // A null path list skips the access check and is passed to the manager as is.
        if (paths != null && !((RemoteServiceSecurityConfig) getClassSecurityConfig()).canQueryAll()) {
            for (QualifiedPath p : paths) {
                checkPathAccess(p);
            }
        }

        long startMS = System.currentTimeMillis();
        // Access failures are thrown before this try, so they reach the caller. Only exceptions
        // from the manager query are caught, logged and replaced by the empty TimelineSet below,
        // and the finally block logs the duration in both cases.
        try {
            logger.debugf("(id=%s) Starting remote tag history density query for [%s->%s]: %s",
                queryId, start, end, paths);
            return context.getTagHistoryManager().queryDensity(paths, start, end);
        } catch (Exception ex) {
            logger.error("Error executing remote tag density query.", ex);
        } finally {
            logger.debugf("(id=%s) Finished density query in %s", queryId, FormatUtil.formatDurationSince(startMS));
        }

        return new TimelineSet(new ArrayList<>());
    }

    @Override
    public List<Annotation> queryAnnotations(List<QualifiedPath> paths, Date start, Date end, TypeFilter filter, String queryId) {
        if (!isEditionAllowed()) {
            throw new SecurityException(MISSING_PLUGIN);
        }

        // Same access rules as queryDensity: a null list is unchecked, and any inaccessible path
        // throws before the query runs.
        if (paths != null && !((RemoteServiceSecurityConfig) getClassSecurityConfig()).canQueryAll()) {
            for (QualifiedPath p : paths) {
                checkPathAccess(p);
            }
        }

        long startMS = System.currentTimeMillis();
        try {
            logger.debugf("(id=%s) Starting remote tag history annotation query for [%s->%s]: %s",
                queryId, start, end, paths);
            return context.getTagHistoryManager().queryAnnotations(paths, start, end, filter);
        } catch (Exception ex) {
            logger.error("Error executing remote annotation query.", ex);
        } finally {
            logger.debugf("(id=%s) Finished annotation query in %s", queryId, FormatUtil.formatDurationSince(startMS));
        }

        // Reached only when the manager call threw, so callers see the same empty list as for a
        // query that matched no annotations.
        return new ArrayList<>();
    }

    protected boolean isEditionAllowed() {
        // Allowed on Standard or Maker editions, or when any one of the ENTERPRISE, SYNC or IIOT
        // Edge plugins is available in this context.
        return PlatformEdition.isStandard() || PlatformEdition.isMaker()
            || EdgePlugin.ENTERPRISE.isAvailable(context)
            || EdgePlugin.SYNC.isAvailable(context)
            || EdgePlugin.IIOT.isAvailable(context);
    }
}
