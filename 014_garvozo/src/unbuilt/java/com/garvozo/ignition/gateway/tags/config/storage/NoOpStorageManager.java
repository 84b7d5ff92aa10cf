/*
 * Implements the storage strategy by keeping nothing. Startup, shutdown, save and delete return
 * without effect, and both loads return empty immutable lists, so a provider using it starts with
 * no stored tags or groups.
 */
package com.garvozo.ignition.gateway.tags.config.storage;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.config.TagGroupConfiguration;
import com.garvozo.ignition.gateway.tags.config.TagConfigDefinition;

import java.util.Collections;
import java.util.List;

public class NoOpStorageManager implements TagStorageManager {

    public NoOpStorageManager() {
        super();
    }

    @Override
    public void startup() throws Exception {
    }

    @Override
    public void shutdown() {
    }

    /**
     * No op.
     */
    @Override
    public void save(List<TagConfigDefinition> nodes) throws Exception {
    }

    /**
     * No op.
     */
    @Override
    public void delete(List<DeletionDescriptor> targets) throws Exception {
    }

    /**
     * No op.
     */
    @Override
    public void saveTagGroups(List<TagGroupConfiguration> groups) throws Exception {
    }

    @Override
    public List<QualityCode> deleteTagGroups(List<String> groupNames) throws Exception {
        // Returns one Good code per requested name, so callers that pair results with inputs by
        // index still line up; an empty request yields an empty list.
        return Collections.nCopies(groupNames.size(), QualityCode.Good);
    }

    @Override
    public List<TagConfigDefinition> loadTags() {
        return Collections.emptyList();
    }

    @Override
    public List<TagGroupConfiguration> loadTagGroups() {
        return Collections.emptyList();
    }
}
