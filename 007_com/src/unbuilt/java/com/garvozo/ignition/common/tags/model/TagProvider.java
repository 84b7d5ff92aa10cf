package com.garvozo.ignition.common.tags.model;

import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.config.ConfigurationPropertyModel;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.opc.BrowseElement;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;
import com.garvozo.ignition.common.tags.config.TagGroupConfiguration;
import com.garvozo.ignition.common.tags.status.TagDiagnostics;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * One tag source. Unlike TagManager, writes take QualifiedValue, and the overloads without a
 * context use the system context.
 */
public interface TagProvider {
    String getName();

    /**
     * A single Bad_Unsupported code is returned whatever the number of paths.
     */
    default CompletableFuture<List<QualityCode>> reinitializeTagsAsync(List<TagPath> paths) {
        //Unsupported unless overridden.
        return CompletableFuture.completedFuture(Collections.singletonList(QualityCode.Bad_Unsupported));
    }

    /**
     * Browses the parameters and types for Tag Data Sources.
     *
     * @param parentData the parent element to browse, if any.
     * @param filter     the browse filter.
     */
    CompletableFuture<Results<BrowseElement>> browseTagDataSourcesAsync(BrowseElement parentData, BrowseFilter filter);

    /**
     * The overload without an explicit security context.
     */
    CompletableFuture<Results<NodeDescription>> browseAsync(TagPath path, BrowseFilter filter);

    CompletableFuture<Results<NodeDescription>> browseAsync(TagPath path, BrowseFilter filter, SecurityContext securityContext);

    /**
     * Get the "Live" value of a Tag.
     *
     * @param paths The list paths to read.
     * @return A future whose value will be the tag's data.
     */
    CompletableFuture<List<QualifiedValue>> readAsync(List<TagPath> paths, SecurityContext securityContext);

    /**
     * Values are paired with paths by index.
     */
    CompletableFuture<List<QualityCode>> writeAsync(List<TagPath> paths, List<QualifiedValue> values, SecurityContext securityContext);

    /**
     * Get a list of tag configurations.
     *
     * @param paths      A list of tags to get configs for.
     * @param recursive  Expand subfolders.
     * @param allDetails If false, the returned configurations will not contain all details.
     * @return A future result that can be used to retrieve the list of tag configs.
     */
    CompletableFuture<List<TagConfigurationModel>> getTagConfigsAsync(List<TagPath> paths, boolean recursive, boolean allDetails);

    /**
     * Save a list of tag configurations. The return contains one QualityCode for each update.
     *
     * @param tagEdits A list of tag configs to be saved or updated.
     * @return A future result that can be used to retrieve the list of qualityCodes associated with each save operation.
     */
    CompletableFuture<List<QualityCode>> saveTagConfigsAsync(List<TagConfiguration> tagEdits, CollisionPolicy collisionPolicy, SecurityContext securityContext);

    /**
     * The convenience overload runs with the system context, not the empty one.
     */
    default CompletableFuture<List<QualityCode>> saveTagConfigsAsync(List<TagConfiguration> tagEdits, CollisionPolicy collisionPolicy) {
        return saveTagConfigsAsync(tagEdits, collisionPolicy, SecurityContext.systemContext());
    }

    /**
     * Delete tags at the given paths.
     *
     * @param paths A list of paths to delete.
     * @return A future result that can be used to retrieve the list of qualityCodes associated with each save operation.
     */
    CompletableFuture<List<QualityCode>> removeTagConfigsAsync(List<TagPath> paths, SecurityContext securityContext);

    /**
     * Removes with the system context.
     */
    default CompletableFuture<List<QualityCode>> removeTagConfigsAsync(List<TagPath> paths) {
        return removeTagConfigsAsync(paths, SecurityContext.systemContext());
    }

    /**
     * Get a list of tag group configurations.
     *
     * @return A future result containing a list of tag group configurations.
     */
    CompletableFuture<List<TagGroupConfiguration>> getTagGroupsAsync();

    /**
     * Save a list of tag groups.
     *
     * @param configs A list of tag group configurations to save.
     * @return A future result that can be used to retrieve the list of qualityCodes associated with each save operation.
     */
    CompletableFuture<List<QualityCode>> saveTagGroupsAsync(List<TagGroupConfiguration> configs);

    /**
     * Remove a list of tag groups.
     *
     * @param groupNames A list of tag group names to be deleted.
     * @return A future result that can be used to retrieve the list of qualityCodes associated with each operation.
     */
    CompletableFuture<List<QualityCode>> removeTagGroupsAsync(List<String> groupNames);

    /**
     * Gets the properties of the provider.
     *
     * @return The provider properties.
     */
    CompletableFuture<TagProviderProps> getPropertiesAsync();

    /**
     * Retrieve the configuration model for all tag groups.
     * This model describes the properties and property metadata, used for update or manipulation purposes.
     *
     * @return A QualifiedConfigurationPropertyModel.
     */
    CompletableFuture<ConfigurationPropertyModel> getTagGroupConfigModelAsync();

    /**
     * Retrieve the configuration model for all tags.
     * This model describes the properties and property metadata, used for update or manipulation purposes.
     *
     * @return A QualifiedConfigurationPropertyModel.
     */
    CompletableFuture<ConfigurationPropertyModel> getTagConfigModelAsync();

    CompletableFuture<TagDiagnostics> getDiagnosticsAsync(TagPath path);

    CompletableFuture<TagProviderInformation> getStatusInformation();

    /**
     * Imports the file at the given filePath in the given format into the tag path specified at tagDestination.
     *
     * @param tagDestination the path to the destination tag group.
     * @param filePath       the file or database path to import from.
     * @param format         the import/export type description from the provider's supported types.
     * @param policy         the CollisionPolicy that will be applied to imported tags that conflict with existing tags.
     * @return the list of QualityCodes that apply on a per tag basis, or any overall error.
     */

    CompletableFuture<List<QualityCode>> importTagsAsync(TagPath tagDestination, String filePath, String format, CollisionPolicy policy);

    /**
     * Same as the import overload above, but runs under the given security context.
     */
    CompletableFuture<List<QualityCode>> importTagsAsync(TagPath tagDestination, String filePath, String format, CollisionPolicy policy, SecurityContext securityContext);
}
