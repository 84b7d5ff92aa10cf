/*
 * Remote service contract, exposed as Remote Tags, for reading, writing, browsing and editing the
 * tags and tag groups of providers on another gateway. VersionedEntity marks it as version 5 and
 * names TagProviderService2VersionAdapter, which rewrites calls and results for peers on older
 * versions. The adapter matches several methods by name and argument position, including the
 * SecurityContext methods, modifySubscription, saveTagConfigs, getProperties and getTagCount.
 * Renaming those methods or reordering their parameters therefore needs matching changes there.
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
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.SecurityTagPath;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.ignition.common.tags.status.TagDiagnostics;
import com.garvozo.metro.api.services.ServiceDescription;
import com.garvozo.metro.api.versioning.VersionedEntity;

import java.util.List;

/**
 * Version 5 here equals the adapter's CURRENT_VERSION. The adapter's thresholds at versions 2, 3,
 * 4 and 5 are compared against the peer's version.
 */
@VersionedEntity(version = 5, adapter = TagProviderService2VersionAdapter.class)
@ServiceDescription(name = "Remote Tags", description = "Provides functions to access and edit remote tags across the Gateway Network")
public interface TagProviderService2 {

    /**
     * For peers below version 2, the adapter rebuilds the returned properties with no edit rights.
     */
    @ServiceDescription(description = "Return a list of tag provider properties for a specified provider")
    TagProviderProps getProperties(String path);

    @ServiceDescription(description = "Return a list of tag providers")
    List<String> getProviders();

    /**
     * This and the other methods ending in a SecurityContext arrive from peers below version 4
     * without one. The adapter appends a null context to those incoming calls and strips the
     * context from outgoing calls to such peers.
     */
    @ServiceDescription(description = "Returns tag values")
    List<QualifiedValue> read(List<TagPath> tagPaths, SecurityContext ctx);

    @ServiceDescription(description = "Write tag values")
    List<QualityCode> write(List<TagPath> tagPaths, List<QualifiedValue> values, SecurityContext ctx);

    @ServiceDescription(description = "Return tags as browse results")
    Results<NodeDescription> browse(TagPath tagPath, BrowseFilter filter, SecurityContext ctx);

    @ServiceDescription(description = "Return tag data sources as browse results")
    Results<BrowseElement> browseTagDataSources(String providerName, BrowseElement webBrowseElement, BrowseFilter filter);

    @ServiceDescription(description = "Returns tag diagnostics under a specified path")
    TagDiagnostics getTagDiagnostics(TagPath tagPath);

    /**
     * The added and removed arrays sit at argument positions 3 and 4. For peers below version 4,
     * the adapter converts them between SecurityTagPath arrays and plain TagPath arrays by those
     * positions.
     */
    @ServiceDescription(description = "Modify a remote tag subscription")
    void modifySubscription(String subscriptionMode, String subscriptionName, long crc, SecurityTagPath[] added,
                            SecurityTagPath[] removed);

    @ServiceDescription(description = "Cancel a remote tag subscription")
    void cancelSubscription(String subscriptionMode, String subscriptionName);

    /**
     * Outcome reported by validateSubscription.
     */
    enum SubscriptionState {
        OK,
        UnknownSubscription,
        CRCMismatch
    }

    @ServiceDescription(description = "Validates that tag subscriptions between gateways is synchronized")
    SubscriptionState validateSubscription(String providerName, String subscriptionName, long checksum, long crc);

    @ServiceDescription(description = "Returns tag configurations in a remote provider")
    List<TagConfigurationModel> getTagConfigs(String providerName, List<TagPath> paths, boolean b, boolean b1);

    /**
     * For peers below version 3, the adapter first removes the context from this outgoing call. It
     * then wraps the call in its older Java serialization codec, which rewrites Parameter and
     * ParameterValue objects inside the configurations.
     */
    @ServiceDescription(description = "Saves tag configurations in a remote provider")
    List<QualityCode> saveTagConfigs(String providerName, List<TagConfiguration> config, CollisionPolicy policy,
                                     SecurityContext ctx);

    @ServiceDescription(description = "Moves tags in a remote provider")
    List<QualityCode> moveTags(String providerName, List<TagPath> paths, TagPath target, CollisionPolicy policy,
                               SecurityContext ctx);

    @ServiceDescription(description = "Remove tags in a remote provider")
    List<QualityCode> removeTagConfigs(String providerName, List<TagPath> paths, SecurityContext ctx);

    @ServiceDescription(description = "Return a list of tag groups in a remote provider")
    List<TagGroupConfiguration> getTagGroups(String providerName);

    @ServiceDescription(description = "Saves tag groups in a remote provider")
    List<QualityCode> saveTagGroups(String providerName, List<TagGroupConfiguration> config);

    @ServiceDescription(description = "Removes tag groups in a remote provider")
    List<QualityCode> removeTagGroups(String providerName, List<String> groups);

    @ServiceDescription(description = "Returns a tag group configuration model of a specified provider")
    ConfigurationPropertyModel getTagGroupConfigModel(String provider);

    @ServiceDescription(description = "Returns a tag configuration module of a specified provider")
    ConfigurationPropertyModel getTagConfigModel(String provider);

    /**
     * One of the SecurityContext methods the adapter adjusts for peers below version 4.
     */
    @ServiceDescription(description = "Imports tags into a remote provider")
    List<QualityCode> importTagsAsync(TagPath target, String fileName, String format, CollisionPolicy policy,
                                      SecurityContext ctx);

    /**
     * Not known to peers below version 5. The adapter returns null in place of this outgoing
     * invocation for them.
     */
    @ServiceDescription(description = "Returns the tag count for a given provider")
    Integer getTagCount(String remoteTagProvider);
}
