/*
 * Service contract for reaching tag providers across the Gateway Network. It covers reading,
 * writing and browsing tags, keeping remote subscriptions in step, editing tag and tag group
 * configurations, importing tags, and handling Tag Creator staged tags. Every call except
 * getProviders names a provider or carries a tag path that selects the target.
 */
package com.garvozo.ignition.gateway.tags.distributed;

import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.config.ConfigurationPropertyModel;
import com.garvozo.ignition.common.config.PropertySet;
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
import com.garvozo.ignition.common.tags.query.TagQueryFilter;
import com.garvozo.ignition.common.tags.status.TagDiagnostics;
import com.garvozo.metro.api.services.ServiceDescription;
import com.garvozo.metro.api.versioning.VersionedEntity;

import java.util.List;

/**
 * Marks the interface as version 9 and names TagProviderService2VersionAdapter as its adapter. The
 * per-method description strings are metadata and do not change behaviour.
 */
@VersionedEntity(version = 9, adapter = TagProviderService2VersionAdapter.class)
@ServiceDescription(
    name = "Remote Tags",
    description = "Provides functions to access and edit remote tags across the Gateway Network"
)
public interface TagProviderService2 {

    /**
     * Looks up properties for one provider by name; getProviders returns the available provider
     * names as plain strings.
     */
    @ServiceDescription(description = "Return a list of tag provider properties for a specified provider")
    TagProviderProps getProperties(String providerName);

    @ServiceDescription(description = "Return a list of tag providers")
    List<String> getProviders();

    /**
     * Reads and writes take a list of tag paths under one security context. Write also takes a
     * separate list of values and answers with quality codes instead of values.
     */
    @ServiceDescription(description = "Returns tag values")
    List<QualifiedValue> read(List<TagPath> tagPaths, SecurityContext context);

    @ServiceDescription(description = "Write tag values")
    List<QualityCode> write(List<TagPath> tagPaths, List<QualifiedValue> values, SecurityContext context);

    /**
     * browse walks tags under a tag path with a security context. browseTagDataSources instead
     * goes by provider name and BrowseElement and takes no security context.
     */
    @ServiceDescription(description = "Return tags as browse results")
    Results<NodeDescription> browse(TagPath path, BrowseFilter filter, SecurityContext context);

    @ServiceDescription(description = "Return tag data sources as browse results")
    Results<BrowseElement> browseTagDataSources(String providerName, BrowseElement browseElement, BrowseFilter filter);

    @ServiceDescription(description = "Returns tag diagnostics under a specified path")
    TagDiagnostics getTagDiagnostics(TagPath path);

    /**
     * A subscription is keyed by provider name and client id. Each change carries a crc together
     * with the tag paths to add and to remove.
     */
    @ServiceDescription(description = "Modify a remote tag subscription")
    void modifySubscription(
        String providerName,
        String clientId,
        long crc,
        SecurityTagPath[] addTagPaths,
        SecurityTagPath[] removeTagPaths
    );

    @ServiceDescription(description = "Cancel a remote tag subscription")
    void cancelSubscription(String providerName, String clientId);

    /**
     * Checks the subscription against the caller's crc and node count and answers with a
     * SubscriptionState.
     */
    @ServiceDescription(description = "Validates that tag subscriptions between gateways is synchronized")
    SubscriptionState validateSubscription(String providerName, String clientId, long crc, long numNodes);

    /**
     * internal and allProperties are boolean options on reading the configurations for the listed
     * paths.
     */
    @ServiceDescription(description = "Returns tag configurations in a remote provider")
    List<TagConfigurationModel> getTagConfigs(
        String providerName,
        List<TagPath> paths,
        boolean internal,
        boolean allProperties
    );

    /**
     * Saving and moving take a CollisionPolicy to settle clashes with existing tags; removal does
     * not. All three calls return quality codes.
     */
    @ServiceDescription(description = "Saves tag configurations in a remote provider")
    List<QualityCode> saveTagConfigs(
        String providerName,
        List<TagConfiguration> configs,
        CollisionPolicy collisionPolicy,
        SecurityContext context
    );

    @ServiceDescription(description = "Moves tags in a remote provider")
    List<QualityCode> moveTags(
        String providerName,
        List<TagPath> sourceTags,
        TagPath destParent,
        CollisionPolicy collisionPolicy,
        SecurityContext context
    );

    @ServiceDescription(description = "Remove tags in a remote provider")
    List<QualityCode> removeTagConfigs(String providerName, List<TagPath> configs, SecurityContext context);

    /**
     * Tag groups are read and saved as TagGroupConfiguration objects, while removal takes a list
     * of strings instead.
     */
    @ServiceDescription(description = "Return a list of tag groups in a remote provider")
    List<TagGroupConfiguration> getTagGroups(String providerName);

    @ServiceDescription(description = "Saves tag groups in a remote provider")
    List<QualityCode> saveTagGroups(String providerName, List<TagGroupConfiguration> configs, SecurityContext context);

    @ServiceDescription(description = "Removes tag groups in a remote provider")
    List<QualityCode> removeTagGroups(String providerName, List<String> configs, SecurityContext context);

    @ServiceDescription(description = "Returns a tag group configuration model of a specified provider")
    ConfigurationPropertyModel getTagGroupConfigModel(String providerName);

    @ServiceDescription(description = "Request execution of a tag group of a specified provider")
    void requestTagGroupExecution(String providerName, String tagGroupName);

    @ServiceDescription(description = "Returns a tag configuration module of a specified provider")
    ConfigurationPropertyModel getTagConfigModel(String providerName);

    /**
     * Two import routes: this one passes a file name and a string context, and the zipped variant
     * sends the bytes directly. Neither takes a provider name, so the target can only come from
     * parentPath.
     */
    @ServiceDescription(description = "Imports tags into a remote provider")
    List<QualityCode> importTagsAsync(
        TagPath parentPath,
        String fileName,
        String context,
        CollisionPolicy collisionPolicy,
        SecurityContext securityContext
    );

    @ServiceDescription(description = "Imports zipped tags into a remote provider")
    List<QualityCode> importTagsZippedAsync(
        TagPath parentPath,
        byte[] zippedData,
        String fileName,
        CollisionPolicy collisionPolicy,
        SecurityContext securityContext
    );

    /**
     * Tag Creator calls pick staged tags by provider name and creator id. Browse can list them
     * flat, and modify takes a PropertySet of changes and returns a PropertySet.
     */
    @ServiceDescription(description = "Browse Tag Creator staged tags on a remote provider")
    Results<NodeDescription> creatorBrowse(String providerName, String creatorId, TagPath parentPath, boolean flat,
        SecurityContext securityContext);

    @ServiceDescription(description = "Modify Tag Creator staged tags on a remote provider")
    PropertySet creatorModify(String providerName, String creatorId, PropertySet changes,
        SecurityContext securityContext);

    /**
     * Runs a TagQueryFilter against one provider and returns matches in the same Results form that
     * browse uses.
     */
    @ServiceDescription(description = "Returns query as browse results")
    Results<NodeDescription> query(String providerName, TagQueryFilter queryFilter, SecurityContext context);

    /**
     * Returns the count as a boxed Integer.
     */
    @ServiceDescription(description = "Returns the tag count for a given provider")
    Integer getTagCount(String providerName);

    /**
     * These three values are the only answers validateSubscription can give.
     */
    enum SubscriptionState {
        OK,
        UnknownSubscription,
        CRCMismatch
    }
}
