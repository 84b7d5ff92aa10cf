/*
 * Declares the remote tag operations one gateway can call on another. These cover provider
 * information, reading and writing values, browsing, managing scan classes and tags, OPC browsing
 * and editor resources, and upkeep of subscriptions between providers. The @VersionedEntity
 * annotation sets the service to TagProviderServiceVersionAdapter.CURRENT_VERSION and names that
 * adapter. The adapter strips the extra arguments of read and write for targets below version 2.
 * It also cleans getInformation, getTag and browse results for targets below version 3. All other
 * methods cross versions unchanged.
 */
package com.garvozo.ignition.gateway.sqltags.distributed;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.BrowseResults;
import com.garvozo.ignition.common.browsing.TagInfoResult;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.opc.BrowseElement;
import com.garvozo.ignition.common.sqltags.model.ScanClass;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagDiagnostics;
import com.garvozo.ignition.common.sqltags.model.TagEditResources;
import com.garvozo.ignition.common.sqltags.model.TagManagerBase;
import com.garvozo.ignition.common.sqltags.model.TagNode;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagProviderMeta;
import com.garvozo.ignition.common.sqltags.tags.TagDiff;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.gateway.sqltags.model.WriteRequest;
import com.garvozo.metro.api.services.ServiceDescription;
import com.garvozo.metro.api.versioning.VersionedEntity;

import java.util.List;

/**
 * A service that gives access to remote tag values.
 */
@VersionedEntity(version = TagProviderServiceVersionAdapter.CURRENT_VERSION, adapter = TagProviderServiceVersionAdapter.class)
@ServiceDescription(name = "Remote Tags (v7)", description = "Provides functions to access remote tag values on Ignition 7.x Gateways")
public interface TagProviderService {
    /**
     * Indicates whether the state of a subscription between gateways is synchronized
     */
    public enum SubscriptionState {
        // Neither the instigating gateway or target are in an invalid state - should not have any effect
        OK,
        // The instigating gateway has a subscription that the target is not aware of
        UnknownSubscription,
        // The instigating gateway has a subscription that the target has a different CRC value for
        CRCMismatch
    }

    //
    // Information and meta info on the provider
    //
    @ServiceDescription(description = "Returns information about a tag provider")
    TagProviderMeta getInformation(String providerName);

    /**
     * Returns names only; getInformation takes one of those names to return its meta.
     */
    @ServiceDescription(description = "Returns a list of tag providers")
    List<String> getProviders();


    //
    // Values
    //
    @ServiceDescription(description = "Returns tag values")
    public List<QualifiedValue> read(final List<TagPath> paths);

    /**
     * For a target below version 2, the adapter sends this call as read(paths), so user and
     * dubiousWasBad do not reach that gateway.
     */
    @ServiceDescription(description = "Returns tag values and passes a user name")
    public List<QualifiedValue> read(final List<TagPath> paths, AuthenticatedUser user, final boolean dubiousWasBad);

    /**
     * This one-argument form is what a target below version 2 receives when the three-argument
     * write is called.
     */
    @ServiceDescription(description = "Writes tag values")
    public List<Quality> write(List<WriteRequest<TagPath>> writeRequests);

    /**
     * Like the three-argument read, this call is reduced to write(writeRequests) for targets below
     * version 2.
     */
    @ServiceDescription(description = "Writes tag values and passes a user name")
    public List<Quality> write(List<WriteRequest<TagPath>> writeRequests, AuthenticatedUser user, boolean dubiousWasBad);


    //
    // Browsing
    //
    @ServiceDescription(description = "Returns a tag")
    Tag getTag(TagPath path);

    /**
     * For targets below version 3, each returned tag is cleaned in place by the adapter, so
     * DERIVED tags arrive as Custom without their derive properties.
     */
    @ServiceDescription(description = "Returns a list of tags under a specified tag path")
    List<Tag> browse(TagPath path);

    /**
     * Unlike browse, this takes a QualifiedPath with a recursive flag and filter, and the adapter
     * returns its results unchanged at every version.
     */
    @ServiceDescription(description = "Returns a list of tags under a specified tag path as browse results")
    BrowseResults<TagInfoResult> browseTagInfo(QualifiedPath path, boolean recursive, BrowseFilter filter);


    //
    // Managing
    //
    @ServiceDescription(description = "Returns a list of scan classes under a specified provider")
    public List<ScanClass> getScanClasses(String providerName);

    /**
     * Declares throws Exception, while removeScanClasses declares no checked exception.
     */
    @ServiceDescription(description = "Adds scan classes under a specified provider")
    public void addScanClasses(String providerName, List<ScanClass> scanClasses) throws Exception;

    /**
     * The existing scan class is named by scanClassName, separately from the ScanClass value that
     * is passed.
     */
    @ServiceDescription(description = "Modifies scan classes under a specified provider")
    public void modifyScanClass(String providerName, String scanClassName, ScanClass scanClass) throws Exception;

    /**
     * Removal is by names only, within the given provider.
     */
    @ServiceDescription(description = "Removes scan classes under a specified provider")
    public void removeScanClasses(String providerName, List<String> scanClassNames);

    /**
     * basePath gives where the nodes are added, and collisionPolicy is passed along unchanged by
     * the adapter.
     */
    @ServiceDescription(description = "Adds tags to the remote provider")
    public void addTags(TagPath basePath, List<TagNode> tagNodes, TagManagerBase.CollisionPolicy collisionPolicy) throws Exception;

    /**
     * A single TagDiff is applied to every path in the list.
     */
    @ServiceDescription(description = "Modifies tags in a remote provider")
    public void editTags(List<TagPath> paths, TagDiff diff) throws Exception;

    /**
     * Despite its singular name, the parameter is a list, so several tags can be removed in one
     * call.
     */
    @ServiceDescription(description = "Removes tags from a remote provider")
    public void removeTags(List<TagPath> tagPath) throws Exception;


    //
    // OPC
    //
    @ServiceDescription(description = "Returns OPC tags as browse elements")
    public List<BrowseElement> browseOPC(String providerName, String iodName, BrowseElement be) throws Exception;


    //
    // OPC Editor Related
    //
    @ServiceDescription(description = "Return a list of drivers")
    public List<String> getDrivers(String providerName);

    /**
     * Takes a name and a driver; the adapter does not alter this call or its result.
     */
    @ServiceDescription(description = "Returns tag edit resources under a specified provider and driver")
    public TagEditResources getTagEditResources(String name, String driver);
    
    /**
     * Diagnostics are requested for a single TagPath at a time.
     */
    @ServiceDescription(description = "Returns tag diagnostics under a specified path")
    public TagDiagnostics getTagDiagnostics(final TagPath path);
    
    /**
     * One call carries both the paths to add and the paths to drop for the subscription identified
     * by the two provider names and subscriptionId.
     */
    @ServiceDescription(description = "Modify a remote tag subscription")
    public void modifySubscription(final String fromProvider, final String toProvider, final long subscriptionId, final TagPath[] subcribedPaths,
            final TagPath[] unsubscribedPaths);

    /**
     * Cancellation is keyed only by the two provider names, with no subscription id.
     */
    @ServiceDescription(description = "Cancel a remote tag subscription")
    public void cancelSubscription(final String fromProvider, final String toProvider);
    
    /**
     * The caller passes its crc and subscribed path count for the link between the two providers,
     * and gets back one of the three SubscriptionState values.
     */
    @ServiceDescription(description = "Validates that tag subscriptions between gateways is synchronized")
    public TagProviderService.SubscriptionState validateSubscription(final String fromProvider, final String toProvider, final long crc,
            final long subscribedPathsCount);
}
