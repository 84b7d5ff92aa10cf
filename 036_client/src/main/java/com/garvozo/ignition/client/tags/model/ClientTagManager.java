package com.garvozo.ignition.client.tags.model;

import com.garvozo.ignition.client.sqltags.impl.SystemTagManager;
import com.garvozo.ignition.client.tags.attribute.TagAttributeManager;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.opc.BrowseElement;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.browsing.UdtDefinitionInfo;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;
import com.garvozo.ignition.common.tags.config.model.TagReference;
import com.garvozo.ignition.common.tags.config.model.TagReferenceQuery;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.query.TagQueryFilter;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProviderProps;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/**
 * Client-side tag manager adding provider lookup, clipboard copy/paste, async config edits and
 * polling/value-change metrics to the common TagManager.
 */
public interface ClientTagManager extends TagManager {

    void addClientTagProvider(ClientTagProvider provider);

    ClientTagProvider getClientTagProvider(String providerName);

    List<TagProviderProps> getProviderProperties();

    ClientTagProvider getDefaultProvider();

    TagProviderProps getProviderProperties(String providerName);

    UdtDefinitionInfo getTypeDefinition(TagPath udtType);

    boolean isAncestorOf(TagPath instancePath, TagPath udtDefinitionPath);

    void requestTagGroupExecution(String providerName, String groupPath) throws Exception;

    /**
     * isCut marks the copied paths as a cut, which a later paste can act on.
     */
    void copyTagsToClipboard(List<TagPath> tagPaths, boolean isCut);

    /**
     * Each returned quality code reports the outcome of one pasted item.
     */
    CompletableFuture<List<QualityCode>> pasteFromClipboard(TagPath destination);

    /**
     * inheritProps and includeGenerated are passed through to decide which properties the returned
     * models carry.
     */
    CompletableFuture<List<TagConfigurationModel>> getTagConfigsAsync(
        List<TagPath> paths, boolean inheritProps, boolean includeGenerated);

    CompletableFuture<List<QualityCode>> saveTagConfigsAsync(
        List<TagConfiguration> configurations, CollisionPolicy collisionPolicy, SecurityContext context);

    CompletableFuture<List<QualityCode>> removeTagsAsync(List<TagPath> tagPaths, SecurityContext context);

    /**
     * Imports tags from a zipped export under the path, through the provider of the path.
     */
    CompletableFuture<List<QualityCode>> importTagsZippedAsync(
        TagPath path, byte[] raw, String importType, CollisionPolicy collisionPolicy, SecurityContext context);

    /**
     * Runs a tag query against the provider on the Gateway, returning the tags it selects.
     */
    Results<NodeDescription> query(String provider, TagQueryFilter filter)
        throws ExecutionException, InterruptedException;

    /**
     * The references to tags that the query selects, as the Gateway records them.
     */
    Results<TagReference> getTagReferences(TagReferenceQuery query);

    /**
     * Deletes the references to the tag recorded between the two times, in milliseconds.
     */
    QualityCode deleteTagReferences(TagPath tagPath, long afterTime, long beforeTime);

    /**
     * Browses a tag creator session of the provider: its staged tree, or its import source.
     */
    CompletableFuture<Results<NodeDescription>> creatorBrowse(
        String provider, String sessionKey, TagPath path, boolean single);

    /**
     * Applies a change to a tag creator session of the provider, or starts one; the changes and
     * the answer are in the config form of the tag creator's messages.
     */
    CompletableFuture<PropertySet> creatorModify(String provider, String sessionKey, PropertySet changes);

    CompletableFuture<QualityCode> importTagDataSourcesAsync(TagPath parentPath, List<BrowseElement> elements);

    CompletableFuture<Results<Result>> browseHistoricalTagsAsync(QualifiedPath parentPath, BrowseFilter filter);

    TagAttributeManager getAttributeManager();

    CompletableFuture<List<QualityCode>> reinitializeTagsAsync(List<TagPath> paths);

    SystemTagManager getSystemTagManager();

    StatMetric getPollingMetric();

    StatMetric getValueChangeMetric();

    CompletableFuture<QualityCode> renameTagAsync(
        TagPath tag, String newName, CollisionPolicy collisionPolicy, SecurityContext context);

    /**
     * Convenience overload: passes an empty security context, so callers that do not hold a user
     * context still reach the four-argument rename.
     */
    default CompletableFuture<QualityCode> renameTagAsync(TagPath tag, String newName, CollisionPolicy collisionPolicy) {
        return renameTagAsync(tag, newName, collisionPolicy, SecurityContext.emptyContext());
    }

    /**
     * The security context is dropped and the two-argument browse is used, so results are
     * unfiltered unless an implementation overrides this.
     */
    default CompletableFuture<Results<NodeDescription>> browseAsync(
        TagPath tagPath,
        BrowseFilter browseFilter,
        SecurityContext securityContext) {

        // Default to ignoring security context
        return browseAsync(tagPath, browseFilter);
    }
}
