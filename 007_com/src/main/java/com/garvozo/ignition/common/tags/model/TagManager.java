package com.garvozo.ignition.common.tags.model;

import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.config.ConfigurationPropertyModel;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.opc.BrowseElement;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.TagGroupConfiguration;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.common.tags.status.TagDiagnostics;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * The public API for tag manipulation.
 * <p>
 * Overloads without a {@link SecurityContext} use {@link SecurityContext#emptyContext()}.
 *
 * @see SecurityContext
 */
public interface TagManager {
    /**
     * The name of the 'opc' tag data source.
     */
    String DATA_SOURCE_OPC = "opc";

    /**
     * If specified in the 'dataSources' parameter for a browse query from the tag editor, then the local system tags will
     * also be included in the browse.
     */
    String BROWSE_LOCAL_SYSTEM = "_system_";

    /**
     * Browses the parameters and types for Tag Data Sources.
     *
     * @param baseName   the name to browse under.
     * @param parentData the parent element to browse, if any.
     * @param filter     the browse filter.
     */
    CompletableFuture<Results<BrowseElement>> browseTagDataSourcesAsync(String baseName, BrowseElement
        parentData, BrowseFilter filter);

    /**
     * Retrieve the configuration model for all tag groups.
     * This model describes the properties and property metadata, used for update or manipulation purposes.
     *
     * @return A QualifiedConfigurationPropertyModel.
     */
    CompletableFuture<ConfigurationPropertyModel> getTagGroupConfigModelAsync(String providerName);

    /**
     * Retrieve the configuration model for all tags.
     * This model describes the properties and property metadata, used for update or manipulation purposes.
     *
     * @return A QualifiedConfigurationPropertyModel.
     */
    CompletableFuture<ConfigurationPropertyModel> getTagConfigModelAsync(String providerName);

    /**
     * Retrieve all tagGroups and their configurations for a provider. These do not necessarily contain every property
     * supported by the TagGroup.
     *
     * @param providerName the name of the tag provider whose tag groups we want to retrieve configurations for.
     */
    CompletableFuture<List<TagGroupConfiguration>> getTagGroupsAsync(String providerName);

    /**
     * Copy or move tags or folders from one location to another.
     *
     * @param sourcePaths The paths of tags to copy or move.
     * @param destPath    The destination path of the tags or folders.
     * @param copy        Whether the tags or folders are copied rather than moved.
     * @param policy      The collision policy to use if the destination already exists.
     * @return A future that resolves to a list of QualityCodes.
     */
    CompletableFuture<List<QualityCode>> moveTagsAsync(List<TagPath> sourcePaths, TagPath destPath, boolean copy, CollisionPolicy policy, SecurityContext securityContext);

    /**
     * Runs with the empty security context, not the system context.
     */
    default CompletableFuture<List<QualityCode>> moveTagsAsync(List<TagPath> sourcePaths, TagPath destPath, boolean copy, CollisionPolicy policy) {
        return moveTagsAsync(sourcePaths, destPath, copy, policy, SecurityContext.emptyContext());
    }

    CompletableFuture<Results<NodeDescription>> browseAsync(TagPath path, BrowseFilter filter);

    CompletableFuture<Results<NodeDescription>> browseAsync(TagPath path, BrowseFilter filter, SecurityContext securityContext);

    /**
     * Reads with the empty security context.
     */
    default CompletableFuture<List<QualifiedValue>> readAsync(List<TagPath> paths) {
        return readAsync(paths, SecurityContext.emptyContext());
    }

    /**
     * Get the "Live" value of a Tag.
     *
     * @param paths The list paths to read.
     * @return A future whose value will be the tag's current value.
     */
    CompletableFuture<List<QualifiedValue>> readAsync(List<TagPath> paths, SecurityContext securityContext);

    /**
     * Writes with the empty security context.
     */
    default CompletableFuture<List<QualityCode>> writeAsync(List<TagPath> paths, List<Object> values) {
        return writeAsync(paths, values, SecurityContext.emptyContext());
    }

    /**
     * Write a new "Live" value to a tag.
     *
     * @param paths  The paths to write to.
     * @param values The new values to write.
     * @return A future that will return when the write is complete. Result contain a status code.
     */
    CompletableFuture<List<QualityCode>> writeAsync(List<TagPath> paths, List<Object> values, SecurityContext securityContext);

    /**
     * Returns a single Bad_Unsupported code no matter how many paths are given, so the result size
     * need not match the input size.
     */
    default CompletableFuture<List<QualityCode>> reinitializeTags(List<TagPath> paths) {
        //Unsupported unless overridden.
        return CompletableFuture.completedFuture(Collections.singletonList(QualityCode.Bad_Unsupported));
    }

    /**
     * Wraps the path and listener in single-element lists. The lists are paired by index.
     */
    default CompletableFuture<Void> subscribeAsync(TagPath path, TagChangeListener listener) {
        return subscribeAsync(Collections.singletonList(path), Collections.singletonList(listener));
    }

    /**
     * Subscribe to changes in the values/quality/timestamp of a tag.
     *
     * @param paths The path of the tag to subscribe to.
     * @return A future that will return when the subscription is complete.
     */
    CompletableFuture<Void> subscribeAsync(List<TagPath> paths, List<TagChangeListener> listener);

    /**
     * Must pass the same path and listener pairing that was used to subscribe.
     */
    default CompletableFuture<Void> unsubscribeAsync(TagPath path, TagChangeListener listener) {
        return unsubscribeAsync(Collections.singletonList(path), Collections.singletonList(listener));
    }

    CompletableFuture<Void> unsubscribeAsync(List<TagPath> paths, List<TagChangeListener> listeners);

    /**
     * Gets diagnostics for a single tag path.
     */
    CompletableFuture<TagDiagnostics> getDiagnosticsAsync(TagPath path);

    //Tag import support

    /**
     * Imports with an empty security context.
     */
    default CompletableFuture<List<QualityCode>> importTagsAsync(TagPath path, String filePath, String format, CollisionPolicy policy) {
        return importTagsAsync(path, filePath, format, policy, SecurityContext.emptyContext());
    }

    /**
     * Same as the overload above, but runs under the given security context.
     */
    CompletableFuture<List<QualityCode>> importTagsAsync(TagPath path, String filePath, String format, CollisionPolicy policy, SecurityContext securityContext);

}
