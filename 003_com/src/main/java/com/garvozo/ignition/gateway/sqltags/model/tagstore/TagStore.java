package com.garvozo.ignition.gateway.sqltags.model.tagstore;

import com.garvozo.ignition.common.NamedValue;
import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.common.sqltags.model.ScanClass;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.tags.TagDiff;
import com.garvozo.ignition.gateway.sqltags.model.TagStoreListener;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An abstract interface for storage & retrieval of tag configuration and runtime values.
 */
public interface TagStore extends TagConfigProvider {

    public void addConfigurationListener(TagStoreListener listener);

    public void removeConfigurationListener(TagStoreListener listener);

    /**
     * Starts up the tagstore.
     *
     * @throws Exception
     */
    public void startup() throws Exception;

    /**
     * Stops the tagstore.
     */
    public void shutdown();

    /**
     * Asks the TagStore to add a list of tags under the given parent path.
     *
     * @param parent The parent path. The given tag[s] will be written under the parent.
     * @param tags   tags to add
     * @throws Exception
     */
    void addTags(TagPath parent, List<? extends Tag> tags) throws Exception;

    /**
     * Asks the TagStore to apply the given configuration changes to tags.
     *
     * @param tagConfigDiffs   The configuration changes to apply.
     * @param expectedVersions IDs of tags the caller expects to be changed.
     * @throws Exception
     */
    void modifyTags(TagDiff tagConfigDiffs, Collection<EntityId> expectedVersions) throws Exception;


    /**
     * Remove the given tags from the store.
     *
     * @param tagIds
     * @throws Exception
     */
    public void deleteTags(Collection<EntityId> tagIds) throws Exception;

    /**
     * Change the parent association of the given list of EntityIds.
     *
     * @param tagIds     A collection of IDs that should be moved.
     * @param newParents An aligned list of where these IDs should move to.
     * @throws Exception
     */
    public void modifyTagPaths(List<EntityId> tagIds, List<TagPath> newParents) throws Exception;


    /**
     * Asks the TagStore to add a list of given scanclasses.
     *
     * @param scanClasses classes to add
     * @throws Exception
     */
    void addScanClasses(Collection<ScanClass> scanClasses) throws Exception;

    /**
     * Modifies a ScanClass settings.
     *
     * @param id
     * @param scanClass
     * @throws Exception
     */
    public void modifyScanClass(EntityId id, ScanClass scanClass) throws Exception;


    /**
     * Remove the given scanclass from the store.
     *
     * @param scanclassIds
     */
    public void deleteScanClasses(Collection<EntityId> scanclassIds);


    /**
     * Store tag values.
     *
     * @param tvs
     */
    public void storeTagValues(Collection<TagPropertyValue> tvs);


    /**
     * Reloads the given tags from the store.
     */
    public void reloadTags(Set<EntityId> tids);


    ////////////////////////////////////////////////////////////////////////
    // Statistics & Debugging
    public boolean isErrored();


    /**
     * Used with isErrored to report the store's error state.
     */
    public Exception getLastError();


    public void updateStatMetrics(Map<String, NamedValue<StatMetric>> values);


}
