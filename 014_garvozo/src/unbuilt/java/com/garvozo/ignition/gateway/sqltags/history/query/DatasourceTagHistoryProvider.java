/*
 * Serves tag history that is stored in a named datasource: it reports status, lists the available
 * aggregates, builds queries, browses stored tags and reports data density. Query columns and
 * density paths are grouped by their "drv" path component, read as "system:provider". Each group
 * gets its own loader, and the results are combined. Browsing uses a per-system tree of tag paths
 * built from DatasourceTagLister and cached in the cache field. That tree is rebuilt when browsing
 * starts from the top level.
 */
package com.garvozo.ignition.gateway.sqltags.history.query;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.ignition.common.PathTree;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.browsing.BasicResult;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.BrowseResults;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.TagResult;
import com.garvozo.ignition.common.datasource.DatasourceStatus;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagPathTree;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;
import com.garvozo.ignition.common.util.AggregationSet;
import com.garvozo.ignition.common.util.OperationAggregator;
import com.garvozo.ignition.common.util.TimelineSet;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.ignition.gateway.sqltags.history.DatasourceTagLister;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryProvider;
import com.garvozo.ignition.gateway.sqltags.history.processing.GatewayContextConnectionProvider;
import com.garvozo.ignition.gateway.sqltags.history.query.loaders.AggregateHistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.loaders.DatasourceHistoryInterface;
import com.garvozo.ignition.gateway.sqltags.history.query.loaders.DatasourceHistoryLoader;
import com.garvozo.ignition.gateway.sqltags.history.storage.TagHistoryLicense;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;

public class DatasourceTagHistoryProvider implements TagHistoryProvider {
    private static final ProfileStatus DATASOURCE_UNAVAILABLE = new ProfileStatus(ProfileStatus.State.Errored,
            new LocalizedString("SQLTagHistoryProvider.Status.DatasourceUnavailable"));
    String name;
    GatewayContext context;

    public DatasourceTagHistoryProvider(GatewayContext context, String name) {
        this.context = context;
        this.name = name;
    }

    public void startup() {

    }

    public void shutdown() {

    }

    public String getName() {
        return name;
    }

    /**
     * Checks in order: a missing or invalid datasource gives the unavailable status before the
     * license is checked.
     */
    public ProfileStatus getStatus() {
        Datasource ds = context.getDatasourceManager().getDatasource(name);
        if (ds == null || ds.getExtendedStatus() != DatasourceStatus.VALID)
            return DATASOURCE_UNAVAILABLE;

        if (!TagHistoryLicense.isActive(context))
            return ProfileStatus.DEMO_EXPIRED;

        return ProfileStatus.RUNNING;
    }

    /**
     * Every AggregationMode value is offered.
     */
    public List<Aggregate> getAvailableAggregates() {
        List<Aggregate> ret = new ArrayList<Aggregate>();
        ret.addAll(Arrays.asList(AggregationMode.values()));
        return ret;
    }

    public HistoryQueryExecutor createQuery(List<ColumnQueryDefinition> cols, QueryController controller) {
        List<HistoryQueryExecutor> executors = new ArrayList<HistoryQueryExecutor>();

        OperationAggregator<ColumnQueryDefinition, String, HistoryNode> opAgg = new OperationAggregator<ColumnQueryDefinition, String, HistoryNode>();

        // Columns are grouped by their "drv" component; a missing component becomes the empty
        // string, so those columns share one group.
        opAgg.put(cols, new OperationAggregator.KeyProvider<ColumnQueryDefinition, String>() {
            public String getKey(ColumnQueryDefinition value) {
                return StringUtils.defaultString(value.getPath().getPathComponent("drv"));
            }
        });

        for (AggregationSet<ColumnQueryDefinition, String, HistoryNode> set : opAgg) {
            List<ColumnQueryDefinition> provCols = set.getValues();
            ProviderId pId = ProviderId.parse(set.getKey());
            // A group with no system part queries the gateway's own system name.
            String system = StringUtils.isBlank(pId.getSystem()) ? context.getSystemProperties().getSystemName() : pId.getSystem();

            HistoryQueryExecutor hqe = new DatasourceHistoryLoader(context, controller, provCols, name, system, pId.getProvider());
            executors.add(hqe);
            // The loader's column nodes become this group's results, and opAgg.getResults gathers
            // them with the other groups' results for the combined executor.
            set.setResults(new ArrayList<HistoryNode>(hqe.getColumnNodes()));
        }

        return AggregateHistoryQueryExecutor.create(executors, opAgg.getResults());
    }

    /**
     * Lister errors are logged and yield an empty list, so callers never get null.
     */
    public List<TagPath> browseTags() {
        List<TagPath> retVal = new ArrayList<TagPath>();
        try {
            DatasourceTagLister lister = new DatasourceTagLister(this.context, name);
            Set<TagPath> temp = lister.getTags();
            if (temp != null && temp.size() > 0)
                retVal.addAll(temp);
        } catch (Exception e) {
            LogManager.getLogger(this.getClass()).error(String.format("Error retrieving available Tag History tags from '%s'.", name), e);
        }
        return retVal;
    }

    /**
     * Lowercased system name mapped to a tree of that system's tag paths; it stays null until the
     * first browse.
     */
    Map<String, BrowseResultCacheTree> cache = null;

    private void buildCache() {
        List<TagPath> paths = browseTags();
        cache = new HashMap<String, BrowseResultCacheTree>();

        for (TagPath p : paths) {
            // Paths with no system share the "" key; keys are lowercased so systems that differ
            // only in case are merged.
            String sys = (p.getSystem() == null) ? "" : p.getSystem();
            BrowseResultCacheTree provCache = cache.get(sys.toLowerCase());
            if (provCache == null) {
                provCache = new BrowseResultCacheTree();
                cache.put(sys.toLowerCase(), provCache);
            }

            // Each path is stored as its own leaf value, so a node with a leaf value is a tag and
            // one without is a folder.
            provCache.put(p, p);
        }
    }

    public BrowseResults browse(QualifiedPath root, BrowseFilter filter) {
        // The cache is rebuilt on a null root, before first use, and when browsing the "histprov"
        // top level, so browsing that level refreshes the tag list.
        if (root == null || cache == null || "histprov".equals(root.getLastPathComponentId()))
            buildCache();

        List<Result> results;

        if (root != null && !"histprov".equals(root.getLastPathComponentId())) {
            String tagPart = root.getPathComponent("tag");
            TagPath tp = StringUtils.isBlank(tagPart) ? null : TagPathParser.parseSafe(tagPart);
            // The "drv" component is used as given to look up the lowercased cache keys.
            BrowseResultCacheTree provCache = cache.get(root.getPathComponent("drv"));
            results = (provCache == null) ? null : provCache.getResults(root, tp);
            // Only leaf results are removed by the name filters; folders are always kept so they
            // stay browsable.
            if (results != null && filter != null && filter.getNameFilters() != null) {
                Iterator<Result> rItr = results.iterator();
                while (rItr.hasNext()) {
                    Result r = rItr.next();
                    if (!r.hasChildren() && !filter.checkNameFilters(r.getPath()))
                        rItr.remove();
                }
            }
        } else {
            // At the top level, each cached system is listed as a "drv" child that can be
            // expanded.
            results = new ArrayList<Result>();
            for (String prov : cache.keySet()) {
                QualifiedPath provPath = root.extend("drv", prov);
                if (filter == null || filter.checkNameFilters(provPath))
                    results.add(new BasicResult(provPath, true));
            }
        }

        return new BrowseResults(results);
    }

    /**
     * Returns null when paths is empty, because the first provider's timeline is used as the base
     * that the others merge into.
     */
    public TimelineSet queryDensity(List<QualifiedPath> paths, Date start, Date end, String queryId) throws Exception {
        String defaultSysName = context.getSystemProperties().getSystemName();
        Multimap<ProviderId, String> breakup = HashMultimap.create();
        for (QualifiedPath p : paths) {
            String system = p.getPathComponent("drv");
            // A path whose "drv" has no system part falls back to the gateway's system name.
            ProviderId pId = ProviderId.parse(system, defaultSysName);
            // Tag paths are lowercased before loading; HashMultimap drops duplicate tags within a
            // provider.
            breakup.put(pId, p.getPathComponent("tag").toLowerCase());
        }

        TimelineSet timelines = null;
        for (ProviderId pId : breakup.keySet()) {
            DatasourceHistoryInterface ifc = new DatasourceHistoryInterface(new GatewayContextConnectionProvider(context, name), pId.getSystem(),
                    pId.getProvider(), queryId, String.format("%s.DataLoader.%s_Loader", "History.SQLTags", name));

            TimelineSet tempTL = ifc.loadDataHistogram(breakup.get(pId), start.getTime(), end.getTime());

            if (timelines == null)
                timelines = tempTL;
            else
                timelines.merge(tempTL);
        }

        return timelines;
    }

    /**
     * Per-system tree of stored tag paths that answers a browse for one folder with its direct
     * children.
     */
    protected class BrowseResultCacheTree extends TagPathTree<TagPath> {
        public BrowseResultCacheTree() {
        }

        public List<Result> getResults(QualifiedPath path, TagPath folder) {
            PathTree.TreeNode n = findNode(folder, false);
            Map<String, PathTree.TreeNode> children = (n == null) ? null : n.getChildNodes();

            List<Result> ret = new ArrayList<Result>();
            if (children != null) {
                for (Map.Entry<String, PathTree.TreeNode> e : children.entrySet()) {
                    String objName = e.getKey();
                    String id = "";

                    // A child gets a new "tag" component unless the path already ends in one; in
                    // that case it is added with an empty id.
                    if (!"tag".equals(path.getLastPathComponentId()))
                        id = "tag";

                    QualifiedPath qp = path.extend(id, objName);
                    ret.add(new TagResult(qp, e.getValue().getLeafValue() == null ? TagType.Folder : TagType.DB));
                }
            }
            return ret;
        }
    }

    protected static class ProviderId {
        String system, provider;

        public ProviderId(String sys, String prov) {
            this.system = sys;
            this.provider = prov;
        }

        public static ProviderId parse(String driverName) {
            return parse(driverName, null);
        }

        /**
         * "SysA:Prov" gives system "sysa" and provider "prov"; "SysA" and "SysA:" give "sysa" with
         * a null provider; ":Prov" and a blank name use defaultSystem as the system.
         */
        public static ProviderId parse(String driverName, String defaultSystem) {
            int ndx = StringUtils.isBlank(driverName) ? -1 : driverName.lastIndexOf(":");
            String systemName, providerName;
            if (ndx >= 0) {
                String tmp = driverName.substring(0, ndx);
                systemName = (tmp == null) ? null : tmp.toLowerCase();
                tmp = driverName.length() > ndx + 1 ? driverName.substring(ndx + 1) : null;
                providerName = (tmp == null) ? null : tmp.toLowerCase();
            } else {
                systemName = (driverName == null) ? null : driverName.toLowerCase();
                providerName = null;
            }
            return new ProviderId(StringUtils.isBlank(systemName) ? defaultSystem : systemName, providerName);
        }

        public String getSystem() {
            return system;
        }

        public String getProvider() {
            return provider;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ProviderId that = (ProviderId) o;

            // Both parts are compared ignoring case, and a null matches only a null.
            if (provider != null ? !provider.equalsIgnoreCase(that.provider) : that.provider != null) return false;
            if (system != null ? !system.equalsIgnoreCase(that.system) : that.system != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // parse lowercases both parts, so equal ids produced by parse also have the same hash.
            int result = system != null ? system.hashCode() : 0;
            result = 31 * result + (provider != null ? provider.hashCode() : 0);
            return result;
        }
    }
}
