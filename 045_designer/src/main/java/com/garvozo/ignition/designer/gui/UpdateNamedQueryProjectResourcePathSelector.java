/*
 * Builds a path tree of one project's resources of a given type, keeping only those whose data
 * deserializes to a NamedQuery of type UpdateQuery. buildNodes reads the project from the designer
 * context, runs each resource through isUpdateQuery, and inserts the kept sub-paths under an
 * empty-named root. Every call re-deserializes every resource of the type, so the result always
 * reflects the current project content.
 */
package com.garvozo.ignition.designer.gui;

import com.google.common.collect.Maps;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.ignition.designer.util.TextlikeComponent;
import com.jidesoft.comparator.AlphanumComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * PathSelector for all @UpdateQuery@ NamedQuery objects in a project
 */
public class UpdateNamedQueryProjectResourcePathSelector extends ProjectResourcePathSelector {
    private transient DesignerContext context;

    public UpdateNamedQueryProjectResourcePathSelector(DesignerContext context, ResourceType resourceType, TextlikeComponent alsoExclude) {
        super(context, resourceType, alsoExclude);
        this.context = context;
    }

    @Override
    protected PathNode buildNodes(ResourceType resourceType, boolean isRoot) {
        DesignableProject currentProject = context.getProject();
        Collection<Resource> children = currentProject.getResourcesOfType(resourceType);
        Map<String, PathNode> nodes = Maps.newHashMap();
        PathNode root = new PathNode("");
        // Seeding the map with the root under "" gives addToPathNode a node to attach top-level
        // entries to.
        nodes.put("", root);
        List<String> pathList = new ArrayList<>(Math.max(1, children.size()));
        for (Resource r : children) {
            if (isUpdateQuery(r)) {
                pathList.add(ResourceUtil.subPath(r));
            }
        }

        if (isRoot) {
            // Ordering is alphanumeric, so "q2" sorts before "q10"; only root builds are sorted.
            pathList.sort(new AlphanumComparator(false));
        }

        for (String s : pathList) {
            addToPathNode(root, s, nodes);
        }
        return root;
    }

    private boolean isUpdateQuery(Resource r) {
        XMLDeserializer deserializer = context.createDeserializer();
        NamedQuery namedQuery = null;
        try {
            // A resource with no data is parsed as an empty byte array rather than skipped.
            DeserializationContext deserialized = deserializer.deserialize(r.getData().map(ImmutableBytes::getBytes).orElse(new byte[0]));
            namedQuery = (NamedQuery)deserialized.getRootObjects().get(0);
        } catch (SerializationException ignored) {
        }
        return namedQuery != null && NamedQuery.Type.UpdateQuery.equals(namedQuery.getType());
    }
}
