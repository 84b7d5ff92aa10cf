/*
 * Presents one named tag history provider as a TagHistoryQueryInterface. Each call looks the
 * provider up again through the gateway's tag history manager and rewrites incoming paths with the
 * optional transform before delegating. When no provider has that name, each delegating method
 * fails with an IllegalArgumentException naming the provider.
 */
package com.garvozo.ignition.gateway.historian;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.QualifiedPathTransform;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;
import com.garvozo.ignition.common.util.TimelineSet;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.history.query.ColumnQueryDefinition;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class AssociatedHistoryQueryInterface implements TagHistoryQueryInterface {

    GatewayContext context;
    String historyProvider;
    QualifiedPathTransform transform;

    public AssociatedHistoryQueryInterface(
        GatewayContext context,
        String historyProvider,
        QualifiedPathTransform transform) {
        this.context = context;
        this.historyProvider = historyProvider;
        this.transform = transform;
    }

    /**
     * Looks the provider up on every call rather than caching it, so a provider that is added or
     * removed later is seen by the next call; the Optional is empty when the manager returns null.
     */
    protected Optional<TagHistoryQueryInterface> get() {
        return Optional.ofNullable(context.getTagHistoryManager().getQueryInterface(historyProvider));
    }

    /**
     * Throws inside the orElseThrow supplier instead of returning, so callers receive this
     * IllegalArgumentException either way.
     */
    private RuntimeException unknownProviderException() {
        throw new IllegalArgumentException(String.format("Unknown history provider '%s'", historyProvider));
    }

    private List<QualifiedPath> adaptPaths(List<QualifiedPath> paths) {
        List<QualifiedPath> ret;
        // A null transform or a null list passes through unchanged; a null list stays null, which
        // the query interface treats as no path filter.
        if (transform != null && paths != null) {
            ret = paths.stream().map(transform::transform).collect(Collectors.toList());
        } else {
            ret = paths;
        }
        return ret;
    }

    private QualifiedPath adaptPath(QualifiedPath path) {
        if (transform != null && path != null) {
            return transform.transform(path);
        }
        return path;
    }


    @Override
    public List<Aggregate> getAvailableAggregates() {
        // Aggregates do not depend on paths, so no transform is applied here.
        return get().orElseThrow(this::unknownProviderException).getAvailableAggregates();
    }

    @Override
    public Results<? extends Result> browse(QualifiedPath root, BrowseFilter filter) {
        // A null root is passed to the provider unchanged.
        return get().orElseThrow(this::unknownProviderException).browse(adaptPath(root), filter);
    }

    @Override
    public List<Annotation> queryAnnotations(List<QualifiedPath> paths, Date start, Date end, TypeFilter filter, String queryId) throws Exception {
        return get().orElseThrow(this::unknownProviderException).queryAnnotations(adaptPaths(paths), start, end, filter, queryId);
    }

    @Override
    public HistoryQueryExecutor createQuery(List<ColumnQueryDefinition> columns, QueryController controller) {
        // Rewrites the path on the caller's own column objects, and does so before the provider
        // lookup, so the columns are changed even if the provider turns out to be unknown.
        columns.forEach((c) -> c.setPath(adaptPath(c.getPath())));
        return get().orElseThrow(this::unknownProviderException).createQuery(columns, controller);
    }

    @Override
    public TimelineSet queryDensity(List<QualifiedPath> paths, Date start, Date end, String queryId) throws Exception {
        // Start, end and queryId are forwarded as given; only the paths are rewritten.
        return get().orElseThrow(this::unknownProviderException).queryDensity(adaptPaths(paths), start, end, queryId);
    }
}
