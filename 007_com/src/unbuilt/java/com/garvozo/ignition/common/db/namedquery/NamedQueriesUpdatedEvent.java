package com.garvozo.ignition.common.db.namedquery;

import com.garvozo.ignition.common.project.resource.ResourcePath;

import java.util.Collections;
import java.util.List;

/**
 * Notification event that is fired when a named query is added, updated or deleted.
 */
public class NamedQueriesUpdatedEvent {
    private final String projectName;
    private final List<ResourcePath> updatedQueries;

    public NamedQueriesUpdatedEvent(String projectName, List<ResourcePath> updatedQueries) {
        this.projectName = projectName;
        this.updatedQueries = updatedQueries;
    }

    public String getProjectName() {
        return projectName;
    }

    public List<ResourcePath> getUpdatedQueries() {
        // A read-only view over the list passed in: callers cannot modify it, but changes made to
        // the original list still show through.
        return Collections.unmodifiableList(updatedQueries);
    }
}
