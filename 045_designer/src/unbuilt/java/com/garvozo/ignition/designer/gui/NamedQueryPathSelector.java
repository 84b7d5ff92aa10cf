/*
 * Resource path selector limited to named queries. buildNodes deserializes each query resource,
 * leaves out any that fail, keeps only update queries when updateOnly is set, and records disabled
 * ones in disabledQueries before the inherited addToPathNode builds the tree. createNode, which
 * addToPathNode calls for each query path, reads that set to tag the leaf with its enabled flag,
 * so a renderer can set disabled queries apart.
 */
package com.garvozo.ignition.designer.gui;

import com.google.common.collect.Maps;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourceType;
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

public class NamedQueryPathSelector extends ProjectResourcePathSelector {

    private final transient DesignerContext context;
    private final boolean updateOnly;
    /**
     * Cleared and refilled on each buildNodes call, which the base class makes every time the
     * popup opens, so it matches the current project.
     */
    private final Set<String> disabledQueries = new HashSet<>();

    public NamedQueryPathSelector(DesignerContext context, TextlikeComponent component, boolean updateQueriesOnly) {
        super(context, NamedQuery.RESOURCE_TYPE, component);
        this.context = context;
        this.updateOnly = updateQueriesOnly;
    }

    @Override
    protected PathNode buildNodes(ResourceType resourceType, boolean shouldSort) {
        Project project = context.getProject();
        Collection<ProjectResource> resources = project.getResourcesOfType(resourceType);

        Map<String, PathNode> nodes = Maps.newHashMap();
        PathNode root = new PathNode("");
        nodes.put("", root);

        List<String> pathList = new ArrayList<>(Math.max(1, resources.size()));
        XMLDeserializer deserializer = context.createDeserializer();
        disabledQueries.clear();

        for (ProjectResource r : resources) {
            // Resources that fail to deserialize produce an empty Optional and are left out of the
            // tree.
            deserialize(r, deserializer)
                .ifPresent(q -> {
                    if (!updateOnly || isUpdateQuery(q)) {
                        String resourcePath = ResourceUtil.subPath(r);
                        pathList.add(resourcePath);
                        if (!q.isEnabled()) {
                            disabledQueries.add(resourcePath);
                        }
                    }
                });
        }

        if (shouldSort) {
            // AlphanumComparator compares digit runs by value, so q2 sorts before q10.
            pathList.sort(new AlphanumComparator(false));
        }

        for (String path : pathList) {
            addToPathNode(root, path, nodes);
        }

        return root;
    }

    @Override
    protected PathNode createNode(String path) {
        // Only query paths reach createNode; folder nodes are plain PathNode and carry no flag.
        return new QueryPathNode(path, !disabledQueries.contains(path));
    }

    private Optional<NamedQuery> deserialize(ProjectResource r, XMLDeserializer deserializer) {
        NamedQuery namedQuery = null;
        try {
            namedQuery = NamedQuery.fromResource(r, deserializer);
        } catch (Exception e) {
        }
        // Any exception from fromResource ends as an empty Optional.
        return Optional.ofNullable(namedQuery);
    }

    private boolean isUpdateQuery(NamedQuery query) {
        return NamedQuery.Type.UpdateQuery.equals(query.getType());
    }

    static public class QueryPathNode extends PathNode {

        public final boolean isEnabled;

        QueryPathNode(String path, boolean enabled) {
            super(path);
            this.isEnabled = enabled;
        }
    }
}
