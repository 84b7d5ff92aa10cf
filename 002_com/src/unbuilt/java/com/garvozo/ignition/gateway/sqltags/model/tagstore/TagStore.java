package com.garvozo.ignition.gateway.sqltags.model.tagstore;

import com.garvozo.ignition.common.sqltags.model.ScanClass;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.tags.TagDiff;
import com.garvozo.ignition.gateway.sqltags.model.TagStoreListener;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * A TagStore is where the tag configuration (not operational data) resides. This could be in an RDBMS, a Map (memory)
 * or anywhere else. It primarily manages the structure of the server-side world-view of tags, including scan
 * classes and tag configurations, but not actual VTQ data.
 * <p/>
 * Entities (Tags, ScanClasses) are identified by implementors of {@link EntityId}, as different implementations of
 * TagStores may use different ways to index and keep track of entities.
 */
public interface TagStore extends TagConfigProvider {

    /**
     * Add a listener that can be notified when changes occur in the tagstore. (add/remove/modify tags or scanclasses, etc)
     */
    void addConfigurationListener(TagStoreListener listener);

    /**
     * Remove a listener.
     */
    void removeConfigurationListener(TagStoreListener listener);

    /**
     * Allow the tagstore to perform any necessary startup work.
     */
    void startup() throws Exception;

    /**
     * Allow the tagstore to cleanup / perform shutdown work.
     */
    void shutdown();

    /**
     * Add a list of tag definitions to a parent path.
     */
    void addTags(TagPath parentPath, List<? extends Tag> tags) throws Exception;

    /**
     * Update a set of tags with the given modification.
     */
    void modifyTags(TagDiff diff, Collection<EntityId> tagIds) throws Exception;

    /**
     * Delete a set of tags, given their tagstore IDs.
     */
    void deleteTags(Collection<EntityId> tagIds) throws Exception;

    /**
     * Update the path for a list of tags with a list of new paths.
     */
    void modifyTagPaths(List<EntityId> tagIds, List<TagPath> paths) throws Exception;

    /**
     * Add a set of new scanclasses.
     */
    void addScanClasses(Collection<ScanClass> scanClasses) throws Exception;

    /**
     * Modify a single scan class with a new definition.
     */
    void modifyScanClass(EntityId scId, ScanClass scanClass) throws Exception;

    /**
     * Delete a set of ScanClasses, given their tagstore IDs.
     */
    void deleteScanClasses(Collection<EntityId> tagIds);

    /**
     * Store a list of tag property values.
     */
    void storeTagValues(Collection<TagPropertyValue> values);

    /**
     * Reloads the configuration of the given tags from the store.
     */
    void reloadTags(Set<EntityId> tagIds);

    /**
     * Report that the tagstore has encountered an unrecoverable or ongoing exception.
     */
    boolean isErrored();

    /**
     * Get the exception associated with the last reported error.
     */
    Exception getLastError();
}
