/*
 * Declares the "Remote Tags" contract that lets one gateway read, write, browse, subscribe to and
 * edit tags and tag groups held in another gateway's providers. The interface is marked as version
 * 3 of a versioned entity, and calls between peers of different versions pass through
 * TagProviderService2VersionAdapter, which rewrites some outgoing invocations and returns. Most
 * editing calls name a provider and answer with a list of QualityCode results. Subscriptions are
 * keyed by provider and name and carry a CRC that validateSubscription compares.
 */
package com.garvozo.ignition.gateway.tags.distributed;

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
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.ignition.common.tags.status.TagDiagnostics;
import com.garvozo.metro.api.services.ServiceDescription;
import com.garvozo.metro.api.versioning.VersionedEntity;

import java.util.List;

/**
 * The version 3 declared here is the same number as the adapter's CURRENT_VERSION and the upper
 * bound of the thresholds it tests, so a peer reporting a lower version receives adapted returns.
 */
@VersionedEntity(
    version = 3,
    adapter = TagProviderService2VersionAdapter.class
)
@ServiceDescription(name = "Remote Tags",
                    description = "Provides functions to access " +
                                  "and edit remote tags across the Gateway Network")
public interface TagProviderService2 {

    /**
     * For a peer below version 2, the adapter rebuilds the returned properties with no edit rights
     * before sending them.
     */
    @ServiceDescription(description = "Return a list of tag provider properties " +
                                      "for a specified provider")
    TagProviderProps getProperties( String provider );

    @ServiceDescription(description = "Return a list of tag providers")
    List<String> getProviders();

    @ServiceDescription(description = "Returns tag values")
    List<QualifiedValue> read( List<TagPath> paths );

    /**
     * Paths and values arrive as two separate lists rather than as pairs, and the answer is a list
     * of QualityCode values.
     */
    @ServiceDescription(description = "Write tag values")
    List<QualityCode> write( List<TagPath> values, List<QualifiedValue> qvals );

    @ServiceDescription(description = "Return tags as browse results")
    Results<NodeDescription> browse( TagPath path, BrowseFilter filter );

    @ServiceDescription(description = "Return tag data sources as browse results")
    Results<BrowseElement> browseTagDataSources( String provider, BrowseElement parent, BrowseFilter filter );

    @ServiceDescription( description = "Returns tag diagnostics under a specified path")
    TagDiagnostics getTagDiagnostics( TagPath path );

    /**
     * The new and removed paths are passed as arrays, alongside the CRC of the subscription
     * identified by provider and name.
     */
    @ServiceDescription(description = "Modify a remote tag subscription")
    void modifySubscription( String provider, String name, long crc, TagPath[] newActiveSet, TagPath[] removalActiveSet );

    @ServiceDescription(description = "Cancel a remote tag subscription")
    void cancelSubscription( String provider, String name );

    /**
     * Both the current and the expected CRC are passed in, and the answer is one of the three
     * SubscriptionState values, so a caller can tell an unknown subscription apart from one whose
     * CRC differs.
     */
    @ServiceDescription(description = "Validates that tag subscriptions between " +
                                      "gateways is synchronized")
    SubscriptionState validateSubscription( String provider, String subscriptionId, long crc, long expectedCRC );

    /**
     * Two flags control the answer: recursive and calculateInheritance.
     */
    @ServiceDescription(description = "Returns tag configurations in a remote provider")
    List<TagConfigurationModel> getTagConfigs( String provider, List<TagPath> paths, boolean recursive, boolean calculateInheritance );

    /**
     * saveTagConfigs is the only call the adapter rewrites on the way out: sent to a peer below
     * version 3, its invocation is wrapped so it is written with the codec that replaces Parameter
     * and ParameterValue objects.
     */
    @ServiceDescription(description = "Saves tag configurations in a remote provider")
    List<QualityCode> saveTagConfigs( String provider, List<TagConfiguration> configs, CollisionPolicy collisionPolicy );

    @ServiceDescription(description = "Moves tags in a remote provider")
    List<QualityCode> moveTags( String provider, List<TagPath> path, TagPath sink, CollisionPolicy policy );

    @ServiceDescription(description = "Remove tags in a remote provider")
    List<QualityCode> removeTagConfigs( String provider, List<TagPath> paths );

    @ServiceDescription(description = "Return a list of tag groups in a remote provider")
    List<TagGroupConfiguration> getTagGroups( String provider );

    @ServiceDescription(description = "Saves tag groups in a remote provider")
    List<QualityCode> saveTagGroups( String provider, List<TagGroupConfiguration> groupConfigs );

    @ServiceDescription(description = "Removes tag groups in a remote provider")
    List<QualityCode> removeTagGroups( String provider, List<String> names );

    @ServiceDescription(description = "Returns a tag group configuration model of a specified provider")
    ConfigurationPropertyModel getTagGroupConfigModel( String provider );

    @ServiceDescription(description = "Returns a tag configuration module of a specified provider")
    ConfigurationPropertyModel getTagConfigModel( String provider );

    /**
     * Unlike the other editing calls this takes no provider name, only a parent TagPath, and the
     * import type and content are both plain strings.
     */
    @ServiceDescription(description = "Imports tags into a remote provider")
    List<QualityCode> importTagsAsync( TagPath parent, String type, String content, CollisionPolicy collisionPolicy );

    /**
     * Possible answers of validateSubscription: the subscription matches, it is unknown to the
     * remote side, or its CRC does not match.
     */
    enum SubscriptionState { OK, UnknownSubscription, CRCMismatch }

}
