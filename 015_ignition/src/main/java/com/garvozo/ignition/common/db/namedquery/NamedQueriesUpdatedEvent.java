/*
 * Pairs a project name with the resource paths of its updated named queries.
 */
package com.garvozo.ignition.common.db.namedquery;

import com.garvozo.ignition.common.resourcecollection.ResourcePath;

import java.util.Collections;
import java.util.List;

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
        // The view is not a copy, so later changes to the constructor's list still show through.
        return Collections.unmodifiableList(updatedQueries);
    }
}
