package com.garvozo.ignition.gateway.sqltags;

import com.garvozo.ignition.common.StreamingDatasetWriter;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.model.TagManager;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.gateway.sqltags.config.SQLTagHistoryProviderType;
import com.garvozo.ignition.gateway.sqltags.config.SQLTagProviderType;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryProvider;
import com.garvozo.ignition.gateway.sqltags.model.WriteRequest;
import com.garvozo.ignition.gateway.sqltags.simple.CustomTagStore;
import com.garvozo.ignition.gateway.sqltags.system.GatewaySystemTags;

import java.util.Date;
import java.util.List;

/**
 * This service provides a mechanism for other modules to interface with tag
 * providers.
 */
public interface SQLTagsManager extends TagManager {

    /**
     * Providers are later looked up by name through getTagProvider and unregisterTagProvider, so
     * each registered provider needs a name that distinguishes it.
     */
    public void registerTagProvider(TagProvider provider);

    /**
     * Unregister a tag provider. This should not be called without error checking by the
     * implementing class. It is also possible to throw a NullPointException if the
     * provider does not truly exist.
     *
     * @throws NullPointerException
     *             if the tag provider doesn't exist
     */
    public void unregisterTagProvider(String name);

    /**
     * Return a register tag provider. It is possible for there to be tag providers
     * that are null based on race conditions with the provider registration and does not
     * signify an error condition.
     *
     * @return the tag provider. Note: this does not return TagPluginProviders, the SQLTags system should
     * be marshalled for managing basic utility operations.
     */
    public TagProvider getTagProvider(String name);

    /**
     * Register a new tag history provider. This should not be called with the same name
     * of a tag provider that already exists, its likely to result in data corruption or Exceptions
     */
    public void registerTagHistoryProvider(TagHistoryProvider provider);

    /**
     * Removes the history provider registered under this name, the same key getTagHistoryProvider
     * uses.
     */
    public void unregisterTagHistoryProvider(String name);

    /**
     * Returns the history provider registered under this name, looked up the same way as
     * getTagProvider.
     */
    public TagHistoryProvider getTagHistoryProvider(String name);

    /**
     * Return a new empty implementing {@link CustomTagStore} object.
     *
     * @return instance of implementing CustomTagStore objects.
     * @throws Exception if creation fails
     */
    public CustomTagStore createTagStore(long databaseColumnId) throws Exception;


    /**
     * Adding a provider type lets configuration records whose Type matches it be turned into
     * providers by createNewProvider; adding can fail and is declared to throw.
     */
    public void addSQLTagProviderType(SQLTagProviderType type) throws Exception;

    /**
     * Removing a type takes it out of the set of available provider types; this can fail and is
     * declared to throw.
     */
    public void removeSQLTagProviderType(SQLTagProviderType type) throws Exception;

    /**
     * Counterpart of addSQLTagProviderType for history provider types, whose records are built by
     * createHistoryProvider.
     */
    public void addSQLTagHistoryProviderType(SQLTagHistoryProviderType type) throws Exception;

    /**
     * Counterpart of removeSQLTagProviderType for history provider types.
     */
    public void removeSQLTagHistoryProviderType(SQLTagHistoryProviderType type) throws Exception;

    /**
     * This command reads the tag value and qualities of the tags identified by the provided
     * paths. The paths should be in string form without the provider or history information.
     * They will be delimited by slashes '/' and provider names such as [provider]folder1/folder2/tag would only be read for provider.
     * Tag hierarchies should follow: <br />
     * root tag: element <br />
     * tag parent folders: element/subelement/subelement.
     *
     * @param paths the path the paths of the tags to read. These will be in the following format: "[provider]folder1/folder2/tag"
     * @param requester the user requesting the read operation
     * @param registerSubscription whether or not a call to this method should count as a gateway subscription to the elements
     * @return the values and qualities of the of the tag at the time of read
     */
    @Deprecated
    List<QualifiedValue> read(List<TagPath> paths, AuthenticatedUser requester, boolean registerSubscription);

    /**
     * Returns one Quality per write request. The last flag states whether paths are
     * slash-delimited, unlike the read contract above.
     */
    List<Quality> write(List<WriteRequest<TagPath>> writeRequests, AuthenticatedUser user, boolean pathsDelimitedBySlashes);

    /**
     * This command reads the history based on the supplied criteria. This feature will read one provider at a time
     * and should only return datasets with valid dataTypes. Using tagPath globs assist the user to avoid false
     * positives and provide a starting point for browsing the historical tag information.
     *
     * @param params the parameters for the history query
     * @param writer the writer for the results of the query
     */
    void queryHistory(TagHistoryQueryParams params, StreamingDatasetWriter writer);

    /**
     * This command reads the density of the history based on desired period from the historical tag store
     * to find where data exists in time.
     *
     * @param dsWriter the writer responsible for pushing the the dataset, contained inside the row
     * @param tagPaths the paths for the tags. Some implementations will be limited by the tagPaths. The
     * tag path should be root minimal, this will directly affect the quality of the data returned.
     * See the specific {@link TagHistoryProvider} implementation for any implementation rules on tag paths.
     * @param startDate the query start date. This time will not be included in the calculation to limit volume. The query
     * start time should be on a boundary for the providing {@link TagHistoryProvider}.
     * @param endDate the query end date.  This time will be included in the calculation to limit volume.  The query
     * end time should be on a boundary for the providing {@link TagHistoryProvider}.
     */
    void queryHistoryDensity(StreamingDatasetWriter dsWriter, List<TagPath> tagPaths, Date startDate, Date endDate) throws Exception;

    /**
     * This command returns the paths of the tags for which history can be queried.
     *
     * @return the list of non ambiguous paths that history can be queried from.
     * @throws Exception if there is any failure reading the tag structure
     */
    List<TagPath> browseHistoricalTags() throws Exception;

    /**
     * Shuts down the manager as a whole, separately from unregistering individual providers.
     */
    public void shutdown();

    /**
     * Returns the gateway system tags held by this manager.
     */
    public GatewaySystemTags getSystemTags();
}
