/*
 * Contract for persisting tag definitions and tag groups. Save and delete take whole lists, loads
 * return whole lists, and deleteTagGroups answers with quality codes, one per name in the no-op
 * implementation.
 */
package com.garvozo.ignition.gateway.tags.config.storage;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.config.TagGroupConfiguration;
import com.garvozo.ignition.gateway.tags.config.TagConfigDefinition;

import java.util.List;

/**
 * Strategy interface for saving and loading tag configurations.
 */
public interface TagStorageManager {
    public void startup() throws Exception;

    public void shutdown();

    public void save(List<TagConfigDefinition> nodes) throws Exception;

    /**
     * Each target carries a scope beside its id, so an implementation can tell tag, folder and
     * inherited deletions apart.
     */
    public void delete(List<DeletionDescriptor> targets) throws Exception;

    public void saveTagGroups(List<TagGroupConfiguration> groups) throws Exception;

    public List<QualityCode> deleteTagGroups(List<String> groupNames) throws Exception;

    public List<TagConfigDefinition> loadTags();

    public List<TagGroupConfiguration> loadTagGroups();
}
