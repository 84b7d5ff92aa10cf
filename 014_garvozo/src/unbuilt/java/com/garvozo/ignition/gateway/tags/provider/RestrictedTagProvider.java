/*
 * Passes calls through to a wrapped GatewayTagProvider, including structure listeners and setup,
 * startup and shutdown. Three operations are checked first against the edit rights in the wrapped
 * provider's properties: moves and removals need the delete right, and imports need the create
 * right. A refused call completes at once with Bad_Unsupported and the wrapped provider is not
 * called. For moves and removals there is one code per path; for imports the list has one element.
 * The properties are fetched on the first checked call, kept in a field and not fetched again
 * while that field is non-null.
 */
package com.garvozo.ignition.gateway.tags.provider;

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
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProviderInformation;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.ignition.common.tags.status.TagDiagnostics;
import com.garvozo.ignition.common.util.Futures;
import com.garvozo.ignition.gateway.tags.model.GatewayTagProvider;
import com.garvozo.ignition.gateway.tags.model.TagStructureListener;
import com.garvozo.ignition.gateway.tags.model.TagSubscriptionModel;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import static java.util.concurrent.CompletableFuture.completedFuture;

/**
 * Wraps a provider and refuses deletes, moves and imports that the provider's edit rights don't allow.
 */
public class RestrictedTagProvider implements GatewayTagProvider {

    /**
     * Target of every forwarded call, including the checked ones once their check passes.
     */
    private final GatewayTagProvider internal;
    /**
     * Null until getProperties first fills it; read only by the three checked operations.
     */
    private TagProviderProps properties;

    public RestrictedTagProvider(GatewayTagProvider internal) {
        this.internal = internal;
    }

    @Override
    public void addStructureListener(TagStructureListener listener) {
        internal.addStructureListener(listener);
    }

    @Override
    public void removeStructureListener(TagStructureListener listener) {
        internal.removeStructureListener(listener);
    }

    @Override
    public CompletableFuture<Results<BrowseElement>> browseTagDataSourcesAsync(BrowseElement root, BrowseFilter filter) {
        return internal.browseTagDataSourcesAsync(root, filter);
    }

    @Override
    public CompletableFuture<Results<NodeDescription>> browseAsync(TagPath tagPath, BrowseFilter filter, SecurityContext securityContext) {
        return internal.browseAsync(tagPath, filter, securityContext);
    }

    @Override
    public CompletableFuture<List<QualifiedValue>> readAsync(List<TagPath> tagPaths, SecurityContext security) {
        return internal.readAsync(tagPaths, security);
    }

    @Override
    public CompletableFuture<List<QualityCode>> writeAsync(List<TagPath> tagPaths, List<QualifiedValue> values, SecurityContext security) {
        return internal.writeAsync(tagPaths, values, security);
    }

    @Override
    public CompletableFuture<List<TagConfigurationModel>> getTagConfigsAsync(List<TagPath> tagPaths, boolean recursive, boolean localPropsOnly) {
        return internal.getTagConfigsAsync(tagPaths, recursive, localPropsOnly);
    }

    @Override
    public CompletableFuture<List<QualityCode>> saveTagConfigsAsync(List<TagConfiguration> tagEdits, CollisionPolicy collisionPolicy, SecurityContext securityContext) {
        return internal.saveTagConfigsAsync(tagEdits, collisionPolicy, securityContext);
    }

    @Override
    public CompletableFuture<List<QualityCode>> moveTagsAsync(List<TagPath> tags, TagPath destination, CollisionPolicy collisionPolicy, SecurityContext securityContext) {
        // A move is checked against the delete right, the same test as removal, not the create
        // right. For example, 4 tags with delete refused give four Bad_Unsupported codes.
        if (!getProperties().getEditRights().canDelete()) {
            return completedFuture(Collections.nCopies(tags.size(), QualityCode.Bad_Unsupported));
        }
        return internal.moveTagsAsync(tags, destination, collisionPolicy, securityContext);
    }

    @Override
    public CompletableFuture<List<QualityCode>> removeTagConfigsAsync(List<TagPath> tagPaths, SecurityContext securityContext) {
        // Refusal gives one Bad_Unsupported per path, so callers can match codes to paths by
        // index.
        if (!getProperties().getEditRights().canDelete()) {
            return completedFuture(Collections.nCopies(tagPaths.size(), QualityCode.Bad_Unsupported));
        }
        return internal.removeTagConfigsAsync(tagPaths, securityContext);
    }

    @Override
    public CompletableFuture<List<TagGroupConfiguration>> getTagGroupsAsync() {
        return internal.getTagGroupsAsync();
    }

    @Override
    public CompletableFuture<List<QualityCode>> saveTagGroupsAsync(List<TagGroupConfiguration> tagGroups) {
        return internal.saveTagGroupsAsync(tagGroups);
    }

    @Override
    public CompletableFuture<List<QualityCode>> removeTagGroupsAsync(List<String> tagGroupNames) {
        return internal.removeTagGroupsAsync(tagGroupNames);
    }

    @Override
    public CompletableFuture<TagProviderProps> getPropertiesAsync() {
        // Goes straight to the wrapped provider each time and neither reads nor fills the cached
        // properties.
        return internal.getPropertiesAsync();
    }

    @Override
    public CompletableFuture<ConfigurationPropertyModel> getTagGroupConfigModelAsync() {
        return internal.getTagGroupConfigModelAsync();
    }

    @Override
    public CompletableFuture<ConfigurationPropertyModel> getTagConfigModelAsync() {
        return internal.getTagConfigModelAsync();
    }

    @Override
    public CompletableFuture<TagDiagnostics> getDiagnosticsAsync(TagPath path) {
        return internal.getDiagnosticsAsync(path);
    }

    @Override
    public CompletableFuture<TagProviderInformation> getStatusInformation() {
        return internal.getStatusInformation();
    }

    @Override
    public CompletableFuture<List<QualityCode>> importTagsAsync(TagPath basePath, String importText, String importType, CollisionPolicy cp, SecurityContext securityContext) {
        // The number of tags inside importText is not known here, so a refusal returns a
        // single-element list rather than one code per tag.
        if (!getProperties().getEditRights().canCreate()) {
            return completedFuture(Collections.singletonList(QualityCode.Bad_Unsupported));
        }
        return internal.importTagsAsync(basePath, importText, importType, cp, securityContext);
    }

    @Override
    public String getName() {
        // Reports the wrapped provider's name, so the wrapper appears under the same name.
        return internal.getName();
    }

    @Override
    public void setup(TagSubscriptionModel model) {
        // The wrapper keeps no subscription state of its own; lifecycle calls only reach the
        // wrapped provider.
        internal.setup(model);
    }

    @Override
    public void startup() {
        internal.startup();
    }

    @Override
    public void shutdown() {
        internal.shutdown();
    }

    // Fetched once from the wrapped provider and cached afterwards.
    private TagProviderProps getProperties() {
        if (properties == null) {
            // This waits on the wrapped provider's future. If the result is null, the field stays
            // null and the next checked call fetches again; a null result would then fail on
            // getEditRights.
            properties = (TagProviderProps) Futures.getSafe(internal.getPropertiesAsync());
        }
        return properties;
    }
}
