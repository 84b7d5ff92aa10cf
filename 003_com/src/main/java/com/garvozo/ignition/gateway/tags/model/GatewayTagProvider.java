package com.garvozo.ignition.gateway.tags.model;

import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.model.TagReference;
import com.garvozo.ignition.common.tags.config.model.TagReferenceQuery;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProvider;
import com.garvozo.ignition.common.tags.query.TagQueryFilter;
import com.garvozo.ignition.gateway.historian.TagHistoryQueryInterface;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Extends the {@link TagProvider} api for Gateway-specific tag operations.
 */
public interface GatewayTagProvider extends TagProvider {

    /**
     * Adds a listener to the root of the tag provider in order to receive structure updates.
     * @param listener A listener that can handle tag structure updates.
     */
    public void addStructureListener(TagStructureListener listener);

    /**
     * Removes a listener from the root of the tag provider.
     * @param listener The listener to remove.
     */
    public void removeStructureListener(TagStructureListener listener);

    /**
     * Receives the subscription model before startup is called.
     */
    public default void setup(TagSubscriptionModel subscriptionModel) {
        setup(subscriptionModel, false);
    }

    /**
     * Receives the subscription model before startup is called; isNew is true for a provider that
     * was just created rather than loaded from its saved configuration.
     */
    public void setup(TagSubscriptionModel subscriptionModel, boolean isNew);

    public void startup();

    public void shutdown();

    //Asynchronous API that the tag provider must implement.

    /**
     * Searches the provider's tags; a result with a continuation point is continued by a later
     * query with that point.
     */
    public CompletableFuture<Results<NodeDescription>> queryAsync(TagQueryFilter filter, SecurityContext securityContext);

    /**
     * @return the recorded references to this provider's tags (or its active subscriptions) that
     * match the query
     */
    public CompletableFuture<List<TagReference>> getTagReferences(TagReferenceQuery query);

    /**
     * Deletes the recorded references to the tag between the two times (either may be null).
     */
    public CompletableFuture<QualityCode> deleteTagReferences(TagPath path, Long afterTime, Long beforeTime);

    public CompletableFuture<QualityCode> deleteAllTagReferences();

    /**
     * @return the interface that answers history queries for this provider's tags, if it has one
     */
    public Optional<TagHistoryQueryInterface> getHistoryQueryInterface();

    public CompletableFuture<List<QualityCode>> moveTagsAsync(List<TagPath> filepaths, TagPath destination, CollisionPolicy collisionPolicy, SecurityContext securityContext);

    /**
     * Browses with an empty security context.
     */
    public default CompletableFuture<Results<NodeDescription>> browseAsync(TagPath parentPath, BrowseFilter filter) {
        return browseAsync(parentPath,filter,SecurityContext.emptyContext());
    }

    /**
     * Imports with an empty security context; the text in tagsString is read according to
     * fileFormat.
     */
    public default CompletableFuture<List<QualityCode>> importTagsAsync(TagPath parentPath, String tagsString, String fileFormat, CollisionPolicy collisionPolicy) {
        return importTagsAsync(parentPath, tagsString, fileFormat, collisionPolicy, SecurityContext.emptyContext());
    }


}
