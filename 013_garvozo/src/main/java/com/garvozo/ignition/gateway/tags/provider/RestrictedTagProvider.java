/*
 * Wraps the provider owned by a managed tag provider and passes almost every call straight through
 * to it. Only four operations are gated on the provider's edit rights: moves and removals need
 * delete rights, and text and zipped imports need create rights. Those rights come from properties
 * fetched on the first gated call and then cached for the life of the wrapper. Later changes
 * therefore don't reach the gates, although getPropertiesAsync still forwards to the wrapped
 * provider each time. A refused call gets a completed future holding Bad_Unsupported rather than a
 * failed one. Listeners and lifecycle calls (setup, startup, shutdown) are forwarded unchanged.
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
import com.garvozo.ignition.common.tags.config.model.TagReference;
import com.garvozo.ignition.common.tags.config.model.TagReferenceQuery;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProviderInformation;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.ignition.common.tags.query.TagQueryFilter;
import com.garvozo.ignition.common.tags.status.TagDiagnostics;
import com.garvozo.ignition.common.util.Futures;
import com.garvozo.ignition.gateway.historian.TagHistoryQueryInterface;
import com.garvozo.ignition.gateway.tags.managed.ManagedTagProviderImpl;
import com.garvozo.ignition.gateway.tags.managed.ManagedTagProviderInternal;
import com.garvozo.ignition.gateway.tags.model.GatewayTagProvider;
import com.garvozo.ignition.gateway.tags.model.TagStructureListener;
import com.garvozo.ignition.gateway.tags.model.TagSubscriptionModel;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Wraps the provider of a managed tag provider, refusing moves, removals and imports that the provider's edit rights
 * don't allow.
 **/
public class RestrictedTagProvider implements GatewayTagProvider {
    /**
     * The constructor takes the concrete implementation, but the field keeps only the internal
     * interface, and it is exposed only through getManagedTagProvider.
     */
    private final ManagedTagProviderInternal managedTagProvider;
    /**
     * The wrapped provider is captured once at construction, and every forwarded call goes to this
     * one reference.
     */
    private final GatewayTagProvider internal;

    /**
     * This field is null until the first gated call fills it through getProperties.
     */
    private TagProviderProps properties;

    public RestrictedTagProvider(ManagedTagProviderImpl managedTagProvider) {
        this.managedTagProvider = managedTagProvider;
        this.internal = managedTagProvider.getProvider();
    }

    /**
     * This getter is protected, so subclasses can reach the managed provider that the wrapper was
     * built from.
     */
    protected ManagedTagProviderInternal getManagedTagProvider() {
        return managedTagProvider;
    }

    @Override
    public void addStructureListener(TagStructureListener listener) {
        this.internal.addStructureListener(listener);
    }

    @Override
    public void removeStructureListener(TagStructureListener listener) {
        this.internal.removeStructureListener(listener);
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
    public CompletableFuture<Results<NodeDescription>> queryAsync(TagQueryFilter filter, SecurityContext securityContext) {
        return internal.queryAsync(filter, securityContext);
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
        // A move is gated on delete rights, not create rights. A refusal gives one Bad_Unsupported
        // per requested tag, so moving 4 tags without delete rights returns 4 codes and the
        // wrapped provider is never called.
        if (getProperties().getEditRights().canDelete())
            return internal.moveTagsAsync(tags, destination, collisionPolicy, securityContext);
        else
            return CompletableFuture.completedFuture(Collections.nCopies(tags.size(), QualityCode.Bad_Unsupported));
    }

    @Override
    public CompletableFuture<List<QualityCode>> removeTagConfigsAsync(List<TagPath> tagPaths, SecurityContext securityContext) {
        // Removal uses the same delete-rights gate and the same per-path refusal list as a move.
        if (getProperties().getEditRights().canDelete())
            return internal.removeTagConfigsAsync(tagPaths, securityContext);
        else
            return CompletableFuture.completedFuture(Collections.nCopies(tagPaths.size(), QualityCode.Bad_Unsupported));
    }

    @Override
    public CompletableFuture<List<TagGroupConfiguration>> getTagGroupsAsync() {
        return internal.getTagGroupsAsync();
    }

    @Override
    public CompletableFuture<List<QualityCode>> saveTagGroupsAsync(List<TagGroupConfiguration> tagGroups, SecurityContext securityContext) {
        return internal.saveTagGroupsAsync(tagGroups, securityContext);
    }

    @Override
    public CompletableFuture<List<QualityCode>> removeTagGroupsAsync(List<String> tagGroupNames, SecurityContext securityContext) {
        return internal.removeTagGroupsAsync(tagGroupNames, securityContext);
    }

    @Override
    public CompletableFuture<TagProviderProps> getPropertiesAsync() {
        // This call is not served from the cached properties; it asks the wrapped provider each
        // time, so it can show values newer than the ones the gates use.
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
        // A refused import returns a single-element list whatever the size of the import, because
        // the text is never parsed here to count tags.
        if (getProperties().getEditRights().canCreate())
            return internal.importTagsAsync(basePath, importText, importType, cp, securityContext);
        else
            return CompletableFuture.completedFuture(Collections.singletonList(QualityCode.Bad_Unsupported));
    }

    @Override
    public CompletableFuture<List<QualityCode>> importTagsZippedAsync(TagPath basePath, byte[] importData, String importType, CollisionPolicy cp, SecurityContext securityContext) {
        // Zipped imports use the same create-rights gate and the same single-code refusal as text
        // imports.
        if (getProperties().getEditRights().canCreate())
            return internal.importTagsZippedAsync(basePath, importData, importType, cp, securityContext);
        else
            return CompletableFuture.completedFuture(Collections.singletonList(QualityCode.Bad_Unsupported));
    }

    @Override
    public String getName() {
        return internal.getName();
    }

    @Override
    public void requestTagGroupExecution(String tagGroup) {
        internal.requestTagGroupExecution(tagGroup);
    }

    @Override
    public void setup(TagSubscriptionModel model, boolean isNew) {
        // The isNew flag passes through unchanged, so the wrapped provider decides on its own how
        // a first setup differs from a later one.
        internal.setup(model, isNew);
    }

    @Override
    public void startup() {
        internal.startup();
    }

    @Override
    public void shutdown() {
        internal.shutdown();
    }

    // Fetched once from the wrapped provider and cached
    private TagProviderProps getProperties() {
        // The properties are fetched only while the field is null. If the fetch yields null, the
        // field stays null and the next gated call fetches again.
        if (properties == null) {
            // Futures.getSafe turns the asynchronous properties into a value on the calling
            // thread, so the first gated call depends on the wrapped provider's future before it
            // can decide.
            properties = Futures.getSafe(internal.getPropertiesAsync());
        }
        return properties;
    }

    @Override
    public CompletableFuture<List<TagReference>> getTagReferences(TagReferenceQuery query) {
        return internal.getTagReferences(query);
    }

    @Override
    public CompletableFuture<QualityCode> deleteTagReferences(TagPath path, Long afterTime, Long beforeTime) {
        return internal.deleteTagReferences(path, afterTime, beforeTime);
    }

    @Override
    public CompletableFuture<QualityCode> deleteAllTagReferences() {
        return internal.deleteAllTagReferences();
    }

    @Override
    public Optional<TagHistoryQueryInterface> getHistoryQueryInterface() {
        return internal.getHistoryQueryInterface();
    }

}
