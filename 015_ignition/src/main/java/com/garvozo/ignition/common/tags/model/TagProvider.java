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
 * The primary means of access for managing tag providers. This superset encompasses everything needed to be a tag
 * provider.
 */
public interface TagProvider {

    /**
     * Connectors can support browsing for child datasources for the given datasource name.
     *
     * @param dataSource the parent datasource to browse down from
     * @param filter the configurable BrowseFilter used to limit the browse results.
     * @return a Future to a Results<BrowseElement>
     */
    CompletableFuture<Results<BrowseElement>> browseTagDataSourcesAsync(BrowseElement dataSource, BrowseFilter filter);

    /**
     * Asynchronously browse the provider starting at the given path, matching the given BrowseFilter.
     *
     * @param path the path within the provider to start browsing. Null or empty string implies root folder
     * @param filter modifier used to configure the details of the returned descriptions.
     * @return A Future which will be complete with the requested nodes when the browse is complete.
     * @see #browseAsync(TagPath path, BrowseFilter filter, SecurityContext securityContext)
     */
    CompletableFuture<Results<NodeDescription>> browseAsync(TagPath path, BrowseFilter filter);

    /**
     * Asynchronously browse the provider starting at the given path, matching the given BrowseFilter.
     *
     * @param path the path within the provider to start browsing. Null or empty string implies root folder
     * @param filter modifier used to configure the details of the returned descriptions.
     * @param securityContext the security context to evaluate when validating operations
     * @return A Future which will be complete with the requested nodes when the browse is complete.
     */
    CompletableFuture<Results<NodeDescription>> browseAsync(TagPath path, BrowseFilter filter,
        SecurityContext securityContext);

    /**
     * Performs a generic reading operation, on a collection of paths, and returns a collection of qualified values
     * representing last, secure, or stored values, depending on the provider.
     *
     * @param path collection of paths for which to read values or specific tag properties.
     * @param securityContext the security context to evaluate when validating operations
     * @return a future to a collection of values representing the requested value in the same order as the request.
     */
    CompletableFuture<List<QualifiedValue>> readAsync(List<TagPath> path, SecurityContext securityContext);

    /**
     * Performs a generic writing operation, on a collection of paths, to provide new values for those inputs. The
     * method accepts a collection of tag paths (or tag properties), and a corresponding collection of values to be
     * written to those inputs. The returned collection represents the response to those writes.
     *
     * @param path a collection of paths for which to write values or specific tag properties.
     * @param params a parameter that represents the value to be written to the input paths.
     * @param securityContext the security context to evaluate when validating operations
     * @return a collection of quality codes representing the result of the write operation.
     */
    CompletableFuture<List<QualityCode>> writeAsync(List<TagPath> path, List<QualifiedValue> params,
        SecurityContext securityContext);

    /**
     * Get tag configurations for the given paths.
     *
     * @param path the paths to look up configuration.
     * @param recursive shall children tags should be returned as well?
     * @param fullProperties should property config elements be fully populated? This can be an expensive operation,
     *                       and providers should be wary when using this flag in using DB queries or otherwise
     *                       including this data when not requested by the caller.
     * @return a Future to a list of TagConfigurationModels
     */
    CompletableFuture<List<TagConfigurationModel>> getTagConfigsAsync(List<TagPath> path, boolean recursive,
        boolean fullProperties);

    /**
     * Save or modify a config object with the new values
     *
     * @return a Future to a list of QualityCodes
     */
    @SuppressWarnings({"UnusedDeclaration"})
    CompletableFuture<List<QualityCode>> saveTagConfigsAsync(List<TagConfiguration> configs,
        CollisionPolicy collisionPolicy, SecurityContext securityContext);

    /**
     * Save or modify a config object with the new values
     *
     * @return a Future to a list of QualityCodes
     */
    default CompletableFuture<List<QualityCode>> saveTagConfigsAsync(List<TagConfiguration> configs,
        CollisionPolicy collisionPolicy) {
        // Delegates with the system security context, so callers of this overload skip per-user
        // permission checks in the provider.
        return saveTagConfigsAsync(configs, collisionPolicy, SecurityContext.systemContext());
    }

    /**
     * Remove config objects.
     *
     * @return a Future to a list of QualityCodes
     */
    @SuppressWarnings({"UnusedDeclaration"})
    CompletableFuture<List<QualityCode>> removeTagConfigsAsync(List<TagPath> paths,
        SecurityContext securityContext);

    /**
     * Remove config objects.
     *
     * @return a Future to a list of QualityCodes
     */
    default CompletableFuture<List<QualityCode>> removeTagConfigsAsync(List<TagPath> paths) {
        // Uses the system security context, so removal is not limited by any user's rights.
        return removeTagConfigsAsync(paths, SecurityContext.systemContext());
    }

    /**
     * Get the list of all TagGroups of the provider
     *
     * @return a list of TagGroups looked up from the provider
     */
    CompletableFuture<List<TagGroupConfiguration>> getTagGroupsAsync();

    /**
     * Saving add or edit a TagGroup to the provider
     *
     * @return a Future to a list of QualityCodes
     */
    @SuppressWarnings({"UnusedDeclaration"})
    CompletableFuture<List<QualityCode>> saveTagGroupsAsync(List<TagGroupConfiguration> groups,
        SecurityContext securityContext);

    /**
     * Saving add or edit a TagGroup to the provider
     *
     * @return a Future to a list of QualityCodes
     */
    default CompletableFuture<List<QualityCode>> saveTagGroupsAsync(List<TagGroupConfiguration> groups)
    {
        // Uses the system security context; implementations only need to handle the overload that
        // takes a context.
        return saveTagGroupsAsync(groups, SecurityContext.systemContext());
    }

    /**
     * Remove TagGroups
     *
     * @return a Future to a list of QualityCodes
     */
    @SuppressWarnings({"UnusedDeclaration"})
    CompletableFuture<List<QualityCode>> removeTagGroupsAsync(List<String> groups,
        SecurityContext securityContext);

    /**
     * Remove TagGroups
     *
     * @return a Future to a list of QualityCodes
     */
    default CompletableFuture<List<QualityCode>> removeTagGroupsAsync(List<String> groups)
    {
        // Uses the system security context, so group removal is not limited by any user's rights.
        return removeTagGroupsAsync(groups, SecurityContext.systemContext());
    }

    /**
     * Get common provider and data source properties for the given tag provider.
     *
     * @return the properties for the provider.
     */
    CompletableFuture<TagProviderProps> getPropertiesAsync();

    /**
     * Get the definition of acceptable configuration parameters for tag groups.
     *
     * @return a Future to a ConfigurationPropertyModel representing all allowed tag group configuration values.
     */
    CompletableFuture<ConfigurationPropertyModel> getTagGroupConfigModelAsync();

    /**
     * Get the definition of acceptable configuration parameters for individual tags.
     *
     * @return a Future to a ConfigurationPropertyModel representing all allowed TagConfiguration values.
     */
    CompletableFuture<ConfigurationPropertyModel> getTagConfigModelAsync();

    /**
     * Get diagnostics information for the given path.
     *
     * @return Diagnostics information for the given TagPath
     */
    CompletableFuture<TagDiagnostics> getDiagnosticsAsync(TagPath path);

    /**
     * Gets general provider connection status information.
     *
     * @return a value bean containing information related to the status of the tag provider.
     */
    CompletableFuture<TagProviderInformation> getStatusInformation();

    /**
     * Import tags into the given path.
     *
     * @param path the path to receive the tag imports.
     * @param fileName the name, minus extension, of the importing file.
     * @param format the file format to use when parsing the file string.
     * @param collisionPolicy how should we handle tags that match existing tags?
     */
    CompletableFuture<List<QualityCode>> importTagsAsync(TagPath path, String fileName, String format,
        CollisionPolicy collisionPolicy);

    /**
     * Import tags into the given path.
     *
     * @param path the path to receive the tag imports.
     * @param fileName the name, minus extension, of the importing file.
     * @param format the file format to use when parsing the file string.
     * @param collisionPolicy how should we handle tags that match existing tags?
     * @param context the security context to evaluate when validating operations
     */
    CompletableFuture<List<QualityCode>> importTagsAsync(TagPath path, String fileName, String format,
        CollisionPolicy collisionPolicy, SecurityContext context);

    /**
     * Takes the import content as raw bytes rather than a file name; the returned codes report the
     * outcome of the import.
     */
    CompletableFuture<List<QualityCode>> importTagsZippedAsync(TagPath path, byte[] raw, String format,
        CollisionPolicy collisionPolicy, SecurityContext context);

    /**
     * Return the name of the provider. This should match what is seen
     * when looking up the provider through TagAggregate.
     */
    String getName();

    // Reinitializes the given tags; not supported by default.
    default CompletableFuture<List<QualityCode>> reinitializeTagsAsync(List<TagPath> paths) {
        // Returns one Bad_Unsupported code no matter how many paths were passed, so the result
        // size does not match the request size unless a provider overrides this.
        return CompletableFuture.completedFuture(Collections.singletonList(QualityCode.Bad_Unsupported));
    }

    /**
     * For tag providers which support groups, execute all tags in a group.
     * Attempts to execute groups that don't exist or providers which don't support
     * groups should be ignored.
     */
    void requestTagGroupExecution(String groupName);
}
