/*
 * Serves tag history requests from remote gateways by checking the platform edition, applying the
 * inherited class security config, and then calling the gateway's tag history manager. Every
 * public operation first calls isEditionAllowed and throws SecurityException with MISSING_PLUGIN
 * if it fails. Provider access goes through canAccessProvider, which asks the config whether a
 * provider name may be queried. Path checks take that name from the histprov or prov component,
 * and when canQueryAll is true, per-path checks are skipped. Raw history is streamed back through
 * a blocking dataset filled on a separate thread, while density and annotation queries return
 * their results directly.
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
import com.garvozo.ignition.gateway.historian.TagHistoryQueryInterface;
import com.garvozo.ignition.gateway.licensing.EdgePlugin;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.metro.api.Stream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class TagHistoryServiceImpl implements TagHistoryService, TagHistorySecurityMarker {
    private static final String MISSING_PLUGIN = "Plugin missing: an Edge plugin that allows remote history access is " +
            "not available on this Edge gateway.";

    private final GatewayContext context;
    private final LoggerEx logger = LoggerEx.newBuilder().build("GatewayNetwork.Local.TagHistory.Service");
    
    public TagHistoryServiceImpl(GatewayContext context) {
        this.context = context;
    }
    
    protected boolean canAccessProvider(String name) {
        return this.getClassSecurityConfig()
                .canQuery(name);
    }
    
    
    public List<String> getHistoricalProviders() {
        if (!isEditionAllowed()) {
            throw new SecurityException(MISSING_PLUGIN);
        }

        // Keeps only the providers the config permits and collects them into a new ArrayList, so
        // the caller gets a mutable list.
        return context.getTagHistoryManager().getTagHistoryProviders().stream()
                .filter(this::canAccessProvider)
                .collect(Collectors.toCollection(ArrayList::new));
    }

    public List<Aggregate> getAvailableAggregates(String historicalProvider) {
        if (!isEditionAllowed()) {
            throw new SecurityException(MISSING_PLUGIN);
        }

        // An unknown provider (null interface) and a null aggregate list both yield an empty list,
        // never null.
        TagHistoryQueryInterface p = context.getTagHistoryManager().getQueryInterface(historicalProvider);
        List<Aggregate> ret = (p == null) ? null : p.getAvailableAggregates();
        return ((ret == null) ? Collections.emptyList() : ret);
    }

    protected boolean canPathAccess(QualifiedPath p) {
        // histprov takes precedence over prov; for example, a path with histprov=db1 and
        // prov=default is checked against db1. A path with neither component is denied.
        String prov = p.hasPathComponent("histprov") ?
                p.getPathComponent("histprov") :
                p.getPathComponent("prov");
        
        return prov != null && canAccessProvider(prov);
    }
    
    protected void checkPathAccess(QualifiedPath p) throws SecurityException {
        if (!canPathAccess(p)) {
            throw new SecurityException(String.format(
                    "Security settings do not allow query access to path '%s'.",
                    p
            ));
        }
    }
    
    public BrowseResults browseHistoricalTags(QualifiedPath root, BrowseFilter filter) {
        if (!isEditionAllowed()) {
            throw new SecurityException(MISSING_PLUGIN);
        }

        long start = System.currentTimeMillis();
        logger.debugf("Starting historical tag browse: root=%s, filter=%s",
            root, filter
        );
        
        // Only a root that carries a provider component is checked before browsing; a null root is
        // handled by filtering the results afterwards.
        if (root != null && (root.hasPathComponent("histprov") || root.hasPathComponent("prov")) &&
            !this.getClassSecurityConfig().canQueryAll()) {
            checkPathAccess(root);
        }
        Results<Result> res = context.getTagHistoryManager().browseHistoricalTags(root, filter);

        // With a null root, each result is kept only if its path passes canPathAccess; a
        // bad-quality result set is passed through unchanged.
        if (root == null && res.getResultQuality().isGood() &&
            !this.getClassSecurityConfig().canQueryAll()) {

            // Filter out providers we don't have security access to.
            res = new Results<>(res.getResults().stream()
                    .filter(r -> canPathAccess(r.getPath()))
                    .collect(Collectors.toList())
            );
        }
        
        logger.debugf("Historical tag browse finished in '%s' with %d results (total available=%d)",
            FormatUtil.formatDurationSince(start), 
            (res == null) ? 0 : res.getReturnedSize(), 
            res.getTotalAvailableSize()
        );
        
        return BrowseResults.downgrade(res);
    }

    public Stream<StreamingDataset> queryTagHistory(TagHistoryQueryParams params) {
        if (!isEditionAllowed()) {
            throw new SecurityException(MISSING_PLUGIN);
        }

        long start = System.currentTimeMillis();
        logger.debugf("Executing history query from remote server. Parameters: %s", params);
        
        if (!this.getClassSecurityConfig().canQueryAll()) {
            for (Path p : params.getPaths()) {
                // Plain tag paths are parsed into qualified paths so the same provider check
                // applies; the first denied path aborts the query before any thread starts.
                checkPathAccess((p instanceof QualifiedPath) ? (QualifiedPath) p : QualifiedPathUtils.fromTagPath(TagPathParser.parseSafe(p.toString())));
            }
        }
        
        StreamingDataset ret = new StreamingDataset();
        // Blocking mode is set before the dataset reaches either the query thread or the caller,
        // so every write happens under it.
        ret.setBlockingWrites(true);

        // Run the query on its own thread so results are written into the blocking dataset
        // while it is being returned to the remote client.
        new Thread(() -> {
            // ret is passed to queryHistory as its writer, so anything the manager writes,
            // including errors it reports, reaches the remote client through the same dataset.
            context.getTagHistoryManager().queryHistory(params, ret);
            logger.debugf("History query finished in %s", 
                FormatUtil.formatDurationSince(start)
            );
        }).start();

        // Returns without waiting for the query thread to finish.
        return Stream.of(ret);
    }

    @Override
    public TimelineSet queryDensity(List<QualifiedPath> paths, Date start, Date end, String queryId) {
        if (!isEditionAllowed()) {
            throw new SecurityException(MISSING_PLUGIN);
        }

        // Access is checked outside the try block, so a denied path reaches the caller as a
        // SecurityException instead of being logged and swallowed.
        checkPathsAccess(paths);

        long startMS = System.currentTimeMillis();

        try {
            logger.debugf("(id=%s) Starting remote tag history density query for [%s->%s]: %s", queryId, start, end, paths);
            return context.getTagHistoryManager().queryHistoryDensity(paths, start, end);

        } catch (Exception ex) {
            // Any failure is logged and swallowed, and the method falls through to return the
            // empty TimelineSet below.
            logger.error("Error executing remote tag density query.", ex);

        } finally {
            // Runs on both success and failure, so every density query logs its duration with its
            // queryId.
            logger.debugf("(id=%s) Finished density query in %s", queryId, FormatUtil.formatDurationSince(startMS));
        }

        return new TimelineSet(new ArrayList<>());
    }

    @Override
    public List<Annotation> queryAnnotations(List<QualifiedPath> paths, Date start, Date end, TypeFilter filter, String queryId) {
        if (!isEditionAllowed()) {
            throw new SecurityException(MISSING_PLUGIN);
        }

        checkPathsAccess(paths);

        long startMS = System.currentTimeMillis();

        try {
            logger.debugf("(id=%s) Starting remote tag history annotation query for [%s->%s]: %s", queryId, start, end, paths);
            return context.getTagHistoryManager().queryAnnotations(paths, start, end, filter);

        } catch (Exception ex) {
            // Follows the same pattern as queryDensity: failures are logged and the caller gets an
            // empty mutable list.
            logger.error("Error executing remote annotation query.", ex);

        } finally {
            logger.debugf("(id=%s) Finished annotation query in %s", queryId, FormatUtil.formatDurationSince(startMS));
        }

        return new ArrayList<>();
    }

    private void checkPathsAccess(List<QualifiedPath> paths) throws SecurityException {
        // A null list passes without checks, and canQueryAll bypasses the per-path checks
        // entirely.
        if (paths != null && !this.getClassSecurityConfig().canQueryAll()) {
            for (QualifiedPath p : paths) {
                checkPathAccess(p);
            }
        }
    }

    protected boolean isEditionAllowed() {
        // Standard, Maker and Cloud editions always pass; any other edition needs one of the
        // ENTERPRISE, SYNC or IIOT Edge plugins to be available.
        return PlatformEdition.isStandard() || 
                PlatformEdition.isMaker() || 
                PlatformEdition.isCloud() || 
                EdgePlugin.ENTERPRISE.isAvailable(context) || 
                EdgePlugin.SYNC.isAvailable(context) || 
                EdgePlugin.IIOT.isAvailable(context);
    }
}
