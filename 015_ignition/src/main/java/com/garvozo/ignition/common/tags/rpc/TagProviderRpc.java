/*
 * Declares, under the RPC package id "tag-provider", the remote calls used to browse and query
 * tags, read and write values, and create, move, rename, remove, import and export tag and tag
 * group configuration, along with subscriptions, OPC imports, annotations, historical browsing and
 * tag reference records. Calls name their target either by a TagPath or, for provider-wide work,
 * by a provider name string. Some calls depend on earlier ones. pasteFromClipboard receives only a
 * destination, so it relies on a prior copyTagsToClipboard. cancelSubscription takes no id, unlike
 * manageSubscriptions, which returns one.
 */
package com.garvozo.ignition.common.tags.rpc;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.config.ConfigurationPropertyModel;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.opc.BrowseElement;
import com.garvozo.ignition.common.rpc.RpcInterface;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;
import com.garvozo.ignition.common.tags.config.TagGroupConfiguration;
import com.garvozo.ignition.common.tags.config.model.TagReference;
import com.garvozo.ignition.common.tags.config.model.TagReferenceQuery;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProviderInformation;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.ignition.common.tags.query.TagQueryFilter;
import com.garvozo.ignition.common.tags.query.TagReportSearch;
import com.garvozo.ignition.common.tags.status.TagDiagnostics;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.jspecify.annotations.Nullable;
import org.python.core.PyObject;

/**
 * This class contains miscellaneous RPC endpoints for accessing both tag providers and individual tag configuration.
 */
@RpcInterface(packageId = "tag-provider")
public interface TagProviderRpc {

    /**
     * Browses one parent path, narrowed by the filter, and returns the nodes wrapped in a Results
     * container rather than a bare list.
     */
    Results<NodeDescription> browse(TagPath parent, BrowseFilter filter);

    /**
     * Searches a whole provider, named by string, with a TagQueryFilter instead of walking a
     * single parent as browse does.
     */
    Results<NodeDescription> query(String providerName, TagQueryFilter filter)
        throws ExecutionException, InterruptedException;

    /**
     * Reads a batch of paths in one call and answers with QualifiedValue objects rather than raw
     * values.
     */
    List<QualifiedValue> read(List<TagPath> path) throws ExecutionException, InterruptedException;

    /**
     * Paths and values arrive as two separate lists. Unlike read, this call declares no checked
     * exceptions.
     */
    List<QualityCode> write(List<TagPath> paths, List<Object> values);

    /**
     * Both flags are plain booleans, so every caller must choose recursion and default handling
     * explicitly.
     */
    List<TagConfigurationModel> getTagConfigs(List<TagPath> paths,
                                      boolean recursive,
                                      boolean returnDefaults) throws ExecutionException, InterruptedException;


    /**
     * Returns nothing; what was copied is only reachable through a later pasteFromClipboard.
     */
    void copyTagsToClipboard(List<TagPath> tagPaths, boolean includeTypeLinks);

    List<QualityCode> pasteFromClipboard(TagPath destination);

    /**
     * The provider is named by string here, while the tags to save are full TagConfiguration
     * objects.
     */
    List<QualityCode> saveTagConfigs(String provider, List<TagConfiguration> tags, CollisionPolicy collisionPolicy)
        throws ExecutionException, InterruptedException;

    /**
     * Moves a list of tags to the given destination.
     *
     * @param tagPaths Tags that must exist
     * @param destination The parent to move all of the tags into
     * @param allowProviderOverrides If overrides that point to a tag should have their reference updated, within the
     *                               same source tag provider
     * @param collisionPolicy What to do if a tag already exists at the given destination with the same name
     */
    List<QualityCode> moveTags(List<TagPath> tagPaths, TagPath destination, Boolean allowProviderOverrides,
                               CollisionPolicy collisionPolicy)
            throws ExecutionException, InterruptedException;

    /**
     * Renames a single tag, keeping it under its current parent.
     */
    QualityCode renameTag(TagPath tagPath, String newName, CollisionPolicy collisionPolicy)
            throws ExecutionException, InterruptedException;

    /**
     * Removes configurations for a batch of paths and reports through QualityCode values.
     */
    List<QualityCode> removeTagConfigs(List<TagPath> paths)
            throws ExecutionException, InterruptedException;

    List<QualityCode> reinitializeTags(List<TagPath> paths) throws ExecutionException, InterruptedException;

    List<TagGroupConfiguration> getTagGroups(String providerName) throws ExecutionException, InterruptedException;

    /**
     * Declares a bare Exception, unlike getTagGroups, so callers must handle any checked
     * exception.
     */
    List<QualityCode> saveTagGroups(String providerName, List<TagGroupConfiguration> tagGroups) throws Exception;

    /**
     * Groups are identified only by name within the named provider.
     */
    List<QualityCode> removeTagGroups(String providerName, List<String> groups) throws Exception;

    /**
     * Reads the properties of one provider; getAllProperties below covers every provider and
     * declares no checked exceptions.
     */
    TagProviderProps getProperties(String providerName) throws ExecutionException, InterruptedException;

    List<TagProviderProps> getAllProperties();

    TagDiagnostics getTagDiagnostics(TagPath tag) throws ExecutionException, InterruptedException;

    TagProviderInformation getStatusInformation(String providerName) throws ExecutionException, InterruptedException;

    /**
     * Returns the property model for tag configurations of one provider; the next call does the
     * same for tag groups.
     */
    ConfigurationPropertyModel getTagConfigModel(String providerName) throws ExecutionException, InterruptedException;

    ConfigurationPropertyModel getTagGroupConfigModel(String providerName) throws ExecutionException, InterruptedException;


    /**
     * Import content arrives as a String in the format named by importType.
     */
    List<QualityCode> importTags(TagPath parentPath, String importType, String content, CollisionPolicy policy)
            throws ExecutionException, InterruptedException;
    /**
     * The zipped variant takes bytes and also declares IOException. Its parameter order differs
     * from importTags: the content comes before importType.
     */
    List<QualityCode> importTagsZipped(TagPath parentPath,
                                       byte[] contentZipped,
                                       String importType,
                                       CollisionPolicy policy) throws ExecutionException, InterruptedException, IOException;
    /**
     * Exports the given paths as a single String in the format named by exportType.
     */
    String getTagExport(List<TagPath> paths, boolean includeDefaults, String exportType) throws Exception;
    Results<NodeDescription> creatorBrowse(String providerName,
                                                   String configTypeId,
                                                   TagPath parentPath,
                                                   boolean recursive) throws ExecutionException, InterruptedException;
    /**
     * UnsupportedOperationException is unchecked, so listing it only documents that the call may
     * refuse the request.
     */
    PropertySet creatorModify(String providerName,
                              String configTypeId,
                              PropertySet properties) throws ExecutionException, InterruptedException, UnsupportedOperationException;

    /**
     * Adds or removes subscriptions to events for a list of specific paths.
     *
     * @param paths The paths where events are sought
     * @param subscribeMode True if they should be subscribed, false if they should be removed
     * @param recursive If child paths should be subscribed separately from the paths themselves
     * @return The subscription id
     */
    long manageSubscriptions(List<TagPath> paths, boolean subscribeMode, boolean recursive);
    /**
     * Takes no subscription id.
     */
    void cancelSubscription();

    boolean canEditProvider(String providerName) throws Exception;

    Results<BrowseElement> browseTagDataSources(String providerName, BrowseElement parent, BrowseFilter filter) throws Exception;

    /**
     * Takes the same three parameters as getImportOpcCount and cancelOpcImport, so one set of
     * arguments serves counting, importing and cancelling.
     */
    void importReferenceTags(TagPath tagPath,
                             CollisionPolicy collisionPolicy,
                             List<BrowseElement> matchList) throws Exception;

    void requestTagGroupExecution(String providerName, String tagGroupName) throws Exception;

    /**
     * Tag values arrive as PyObject rows, with column names given in a separate array.
     */
    void storeTagHistory(PyObject[] values, String[] columnNames) throws Exception;

    List<QualifiedValue> storeAnnotations(List<Annotation> annotations);
    /**
     * Annotations are selected by paths, a start and end date, and a TypeFilter.
     */
    List<Annotation> queryAnnotations(List<Path> paths,
                                      Date startDate,
                                      Date endDate,
                                      TypeFilter typeFilter);

    int getImportOpcCount(TagPath tagPath,
                           CollisionPolicy collisionPolicy,
                           List<BrowseElement> matchList) throws Exception;

    /**
     * Counting and cancelling an OPC transfer both key on the provider name and the same element
     * list.
     */
    int getOpcTransferCount(String providerName, List<BrowseElement> elements);

    void cancelOpcTransfer(String providerName, List<BrowseElement> elements);
    void cancelOpcImport(TagPath tagPath, CollisionPolicy forward, List<BrowseElement> elements);
    /**
     * Returns the root elements in a tree format, for the UI
     */
    @Nullable
    String getElementTreeJson(String provider, List<BrowseElement> elements) throws Exception;

    List<String> getTagProviders();
    /**
     * Historical browsing uses a QualifiedPath, not the TagPath used by browse.
     */
    Results<Result> browseHistoricalTags(QualifiedPath parent, BrowseFilter filter);

    Results<TagReportSearch> getTagReportSearches();
    /**
     * Returns a Results container after the update rather than a single search object.
     */
    Results<TagReportSearch> updateTagReportSearch(TagReportSearch ts, boolean disableChange);

    Results<TagReference> getTagReferences(TagReferenceQuery query);

    /**
     * Both dates are boxed Long values, so null can be passed for either.
     */
    QualityCode deleteTagReferences(TagPath tagPath, Long cutoffDate, Long replacementDate);
    /**
     * Deletes all TagReference information for a provider.
     */
    QualityCode deleteAllTagReferences(String providerName);
}
