/*
 * Collects find-and-replace search objects for the project's gateway event scripts.
 * retrieveSearchableObjects first loads the target object and, if one exists, migrates the event
 * scripts into resources through the workspace. It then walks every GatewayEventScriptType.
 * Startup, shutdown and update add at most one object each, tag-change and scheduled scripts are
 * grouped into one list cursor per type, and timer and message scripts are added one by one. The
 * workspace is cast to TabbedResourceWorkspace to build objects and to ScriptWorkspace to migrate,
 * so it must be both.
 */
package com.garvozo.ignition.designer.scripteditor;

import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.designer.findreplace.SearchObject;
import com.garvozo.ignition.designer.findreplace.SearchObjectAggregator;
import com.garvozo.ignition.designer.findreplace.SearchObjectCursor;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.ResourceWorkspace;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.ignition.designer.scripteditor.search.ScheduledScriptSearchObject;
import com.garvozo.ignition.designer.scripteditor.search.TagChangeScriptSearchObject;
import com.garvozo.ignition.designer.scripteditor.workspace.ScriptWorkspace;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedResourceWorkspace;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Search provider that collects {@link SearchObject}s for every gateway event script type of the project.
 */
public class ScriptConfigSearchProvider<T extends ScriptConfig> extends AbstractScriptSearchProvider<T> {
    protected ResourceWorkspace workspace;

    public ScriptConfigSearchProvider(
            DesignerContext context, String name, ResourceType resourceType, Runnable locateFunc, ResourceWorkspace workspace) {
        super(context, name, resourceType, locateFunc);
        this.workspace = workspace;
    }

    @Override
    public Iterator<SearchObject> retrieveSearchableObjects(
            Collection<Object> categories, List<Object> searchObjects, TaskProgressListener progress) {
        // The number of objects is not known in advance, so the progress bar is set to
        // indeterminate.
        progress.setIndeterminate(true);

        // Migration runs only when a target object loaded, before the project's resources are
        // read, so migrated scripts are included in the same search.
        loadTargetObject();
        if (getTargetObject() != null) {
            migrateToResources();
        }

        SearchObjectAggregator aggregator = new SearchObjectAggregator();
        DesignableProject project = getContext().getProject();
        for (GatewayEventScriptType scriptType : GatewayEventScriptType.values()) {
            switch (scriptType) {
                // These types have one resource per project; if it is absent, nothing is added.
                case STARTUP, SHUTDOWN, UPDATE -> {
                    project.getSingletonResource(scriptType.getResourceType())
                           .ifPresent(resource -> aggregator.add(scriptType.createSearchObject((TabbedResourceWorkspace) workspace, resource)));
                }
                // All resources of the type are wrapped in one cursor, and null search objects are
                // filtered out; a type with no resources adds nothing.
                case TAG_CHANGE, SCHEDULE -> {
                    List<Resource> resources = project.getResourcesOfType(scriptType.getResourceType());
                    if (!resources.isEmpty()) {
                        aggregator.add(new SearchObjectListCursor(resources.stream().map(resource -> scriptType.createSearchObject((TabbedResourceWorkspace) workspace, resource)).filter(Objects::nonNull).toList()));
                    }
                }
                // Each non-null search object is added to the aggregator separately.
                case TIMER, MESSAGE -> {
                    project.getResourcesOfType(scriptType.getResourceType())
                           .stream()
                           .map(resource -> scriptType.createSearchObject((TabbedResourceWorkspace) workspace, resource))
                           .filter(Objects::nonNull)
                           .forEach(aggregator::add);
                }
                default -> {
                }
            }
        }
        return aggregator;
    }

    protected void migrateToResources() {
        ((ScriptWorkspace)workspace).migrateEventScripts();
    }

    /**
     * Walks a fixed list and returns the inner cursor of each tag-change or scheduled-script
     * object. index starts at -1 so the first next() reads element 0; for two elements, the calls
     * return cursor 0, cursor 1, then null. Elements of any other type also yield null.
     */
    protected static class SearchObjectListCursor extends SearchObjectCursor {
        List<SearchObject> searchObjects;
        int index = -1;

        public SearchObjectListCursor(List<SearchObject> searchObjects) {
            this.searchObjects = searchObjects;
        }

        @Override
        public Object next() {
            if (searchObjects != null && (++index < searchObjects.size())) {
                Object so = searchObjects.get(index);
                if (so instanceof TagChangeScriptSearchObject tcsSo) {
                    return tcsSo.getCursor();
                }
                else if (so instanceof ScheduledScriptSearchObject scSO) {
                    return scSO.getCursor();
                }
            }
            return null;
        }
    }

}
