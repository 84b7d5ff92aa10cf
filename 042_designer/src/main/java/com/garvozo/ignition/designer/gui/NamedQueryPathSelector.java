/*
 * Builds the selector's path tree from the project's named queries. buildNodes deserializes each
 * resource, keeps only update queries when updateOnly is set, and records the paths of disabled
 * queries before adding paths to the tree; createNode reads that set, so node enabled flags
 * reflect the latest build.
 */
package com.garvozo.ignition.designer.gui;

import com.google.common.collect.Maps;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.util.TextlikeComponent;
import com.jidesoft.comparator.AlphanumComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * A variant PathSelector that only allows for selecting named queries,
 * optionally limited to update queries.
 *
 * @see ProjectResourcePathSelector
 */
public class NamedQueryPathSelector extends ProjectResourcePathSelector {

    private final transient DesignerContext context;
    private final boolean updateOnly;
    private final Set<String> disabledQueries = new HashSet<>();

    public NamedQueryPathSelector(DesignerContext context, TextlikeComponent component, boolean updateQueriesOnly) {
        super(context, NamedQuery.RESOURCE_TYPE,component);
        this.context = context;
        this.updateOnly = updateQueriesOnly;
    }

    @Override
    protected PathNode buildNodes(ResourceType resourceType, boolean shouldSort) {
        ResourceCollection project = context.getProject();
        Collection<Resource> resources = project.getResourcesOfType(resourceType);
        Map<String,PathNode> nodes = Maps.newHashMap();
        PathNode root = new PathNode("");
        // The root is registered under the empty path in the node map passed to addToPathNode.
        nodes.put("",root);

        List<String> pathList = new ArrayList<>(Math.max(1, resources.size()));

        XMLDeserializer deserializer = context.createDeserializer();
        disabledQueries.clear();

        for (Resource r : resources) {
            // Resources that fail to deserialize give an empty Optional and are left out of the
            // tree.
            deserialize(r, deserializer)
                .ifPresent(q  -> {
                    if (!updateOnly || isUpdateQuery(q)) {
                        String queryPath = ResourceUtil.subPath(r);
                        pathList.add(queryPath);
                        if (!q.isEnabled()) {
                            disabledQueries.add(queryPath);
                        }
                    }
                });
        }
        if (shouldSort) {
            // Alphanumeric ordering compares digit runs by value, so a path like q2 sorts before
            // q10.
            pathList.sort(new AlphanumComparator(false));
        }

        for (String path : pathList) {
            addToPathNode(root, path, nodes);
        }
        return root;
    }

    @Override
    protected PathNode createNode(String path) {
        // Any path not in the disabled set, such as a folder path, is marked enabled.
        return new QueryPathNode(path, !disabledQueries.contains(path));
    }

    private Optional<NamedQuery> deserialize(Resource r, XMLDeserializer deserializer) {
        NamedQuery namedQuery = null;
        try {
            namedQuery = NamedQuery.fromResource(r, deserializer);
        } catch (Exception ex) {
        }
        return Optional.ofNullable(namedQuery);
    }

    private boolean isUpdateQuery(NamedQuery query) {
        // Compared with equals on the constant, so a query whose type is null counts as not an
        // update query.
        return NamedQuery.Type.UpdateQuery.equals(query.getType());
    }

    public static class QueryPathNode extends ProjectResourcePathSelector.PathNode {

        /**
         * Fixed when the node is created from the disabled set of that build.
         */
        public final boolean isEnabled;

        QueryPathNode(String path, boolean isEnabled) {
            super(path);
            this.isEnabled = isEnabled;
        }
    }
}
