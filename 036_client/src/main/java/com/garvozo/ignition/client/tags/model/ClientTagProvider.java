package com.garvozo.ignition.client.tags.model;

import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.opc.BrowseElement;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProvider;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Client view of one tag provider; startup and shutdown bracket its use and subscriptions go
 * through the async pair.
 */
public interface ClientTagProvider extends TagProvider {

    /**
     * Subscribe to tag changes.
     *
     * @param paths paths to subscribe to
     * @param listeners that will be called with tag value updates
     * @return future, which completes when subscription is active
     */
    CompletableFuture<Void> subscribeAsync(List<TagPath> paths, List<TagChangeListener> listeners);

    /**
     * Unsubscribe from tag changes.
     *
     * @param paths originally subscribed paths
     * @param listeners subscribed listeners
     * @return future, which completes when subscription is deactivated
     */
    CompletableFuture<Void> unsubscribeAsync(List<TagPath> paths, List<TagChangeListener> listeners);

    CompletableFuture<QualityCode> importTagDataSourcesAsync(TagPath parentPath, List<BrowseElement> elements);

    /**
     * Moves tags using the given collision policy and security context.
     *
     * @param tags The tags to be moved
     * @param parentPath The target parent of the tags
     * @param overwriteSecurity <code>true</code> when administrative overwrite is necessary
     * @param collisionPolicy The tag collision policy to use
     * @param securityContext The security context to enforce move permissions
     * @return future with the quality code results of the move
     */
    CompletableFuture<List<QualityCode>> moveTagsAsync(
        List<TagPath> tags, TagPath parentPath, boolean overwriteSecurity,
        CollisionPolicy collisionPolicy, SecurityContext securityContext);

    /**
     * Ignores the security context and delegates to the two-argument browse; override to enforce
     * permissions.
     */
    default CompletableFuture<Results<NodeDescription>> browseAsync(
        TagPath tagPath,
        BrowseFilter browseFilter,
        SecurityContext securityContext) {

        // Default to ignoring security context
        return browseAsync(tagPath, browseFilter);
    }

    /**
     * Called before the provider is used; shutdown releases what startup acquired.
     */
    void startup();

    void shutdown();
}
