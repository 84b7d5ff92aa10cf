/*
 * Answers TagProvider calls for one provider name with not-found results instead of tag data.
 * Browse, read, write, save, remove and tag-group edits complete at once with a Bad_NotFound
 * quality whose message names the provider, with one entry per input item for the list calls.
 * getTagConfigsAsync returns one Unknown-typed model per path. Tag-group listing, properties,
 * config models, diagnostics, status and imports return futures that fail with
 * IllegalArgumentException. The quality code and the qualified value are built once in the
 * constructor and reused in every result.
 */
package com.garvozo.ignition.gateway.tags.provider;

import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.config.ConfigurationPropertyModel;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.opc.BrowseElement;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.BasicTagConfigurationModel;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;
import com.garvozo.ignition.common.tags.config.TagGroupConfiguration;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProvider;
import com.garvozo.ignition.common.tags.model.TagProviderInformation;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.ignition.common.tags.status.TagDiagnostics;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import static java.util.concurrent.CompletableFuture.completedFuture;

public class NotFoundProvider implements TagProvider {

    String name;
    /**
     * Shared quality placed in every list result; its message comes from the constructor.
     */
    QualityCode notFoundCode;
    QualifiedValue notFoundQV;

    public NotFoundProvider(String name) {
        this.name = name;
        // The derived message carries the name, e.g. name "north" gives "Tag provider 'north' not
        // found".
        notFoundCode = QualityCode.Bad_NotFound.derive(String.format("Tag provider '%s' not found", name));
        // A null value paired with the not-found quality, handed back unchanged for each path in
        // readAsync.
        notFoundQV = new BasicQualifiedValue(null, notFoundCode);
    }

    /**
     * The lambda throws inside supplyAsync, so error() itself returns normally. The exception
     * reaches callers through the failed future, wrapped by join or get, not as a direct throw.
     */
    protected <T> CompletableFuture<T> error() {
        return CompletableFuture.supplyAsync(() -> {
            throw new IllegalArgumentException(String.format("Provider '%s' does not exist.", name));
        });
    }

    @Override
    public CompletableFuture<Results<BrowseElement>> browseTagDataSourcesAsync(BrowseElement root, BrowseFilter filter) {
        return completedFuture(new Results<>(notFoundCode));
    }

    @Override
    public CompletableFuture<Results<NodeDescription>> browseAsync(TagPath tagPath, BrowseFilter filter) {
        // Uses an empty security context; the result is the same as the three-argument overload,
        // which ignores it.
        return browseAsync(tagPath, filter, SecurityContext.emptyContext());
    }

    @Override
    public CompletableFuture<Results<NodeDescription>> browseAsync(TagPath tagPath, BrowseFilter filter, SecurityContext securityContext) {
        return completedFuture(new Results<>(notFoundCode));
    }

    @Override
    public CompletableFuture<List<QualifiedValue>> readAsync(List<TagPath> tagPaths, SecurityContext security) {
        // nCopies gives a read-only list of the requested size holding the same object, e.g. 3
        // paths give 3 references to notFoundQV. An empty path list gives an empty list.
        return completedFuture(Collections.nCopies(tagPaths.size(), notFoundQV));
    }

    @Override
    public CompletableFuture<List<QualityCode>> writeAsync(List<TagPath> tagPaths, List<QualifiedValue> values, SecurityContext security) {
        // values is ignored; the answer length follows tagPaths only.
        return completedFuture(Collections.nCopies(tagPaths.size(), notFoundCode));
    }

    @Override
    public CompletableFuture<List<TagConfigurationModel>> getTagConfigsAsync(List<TagPath> tagPaths, boolean recursive, boolean localPropsOnly) {
        // Output order matches input order. Each path gets a model with its three flags false and
        // type Unknown, rather than a quality code.
        return completedFuture(tagPaths.stream().map(tp -> new BasicTagConfigurationModel(
            tp, false, false, false, TagObjectType.Unknown
        )).collect(Collectors.toList()));
    }

    @Override
    public CompletableFuture<List<QualityCode>> saveTagConfigsAsync(List<TagConfiguration> tagEdits, CollisionPolicy collisionPolicy, SecurityContext securityContext) {
        // One not-found code per submitted edit, whatever the collision policy.
        return completedFuture(Collections.nCopies(tagEdits.size(), notFoundCode));
    }

    @Override
    public CompletableFuture<List<QualityCode>> removeTagConfigsAsync(List<TagPath> tagPaths, SecurityContext securityContext) {
        return completedFuture(Collections.nCopies(tagPaths.size(), notFoundCode));
    }

    @Override
    public CompletableFuture<List<TagGroupConfiguration>> getTagGroupsAsync() {
        // Fails rather than returning an empty list, unlike saveTagGroupsAsync and
        // removeTagGroupsAsync, which answer per item.
        return error();
    }

    @Override
    public CompletableFuture<List<QualityCode>> saveTagGroupsAsync(List<TagGroupConfiguration> tagGroups) {
        return completedFuture(Collections.nCopies(tagGroups.size(), notFoundCode));
    }

    @Override
    public CompletableFuture<List<QualityCode>> removeTagGroupsAsync(List<String> tagGroupNames) {
        return completedFuture(Collections.nCopies(tagGroupNames.size(), notFoundCode));
    }

    @Override
    public CompletableFuture<TagProviderProps> getPropertiesAsync() {
        return error();
    }

    @Override
    public CompletableFuture<ConfigurationPropertyModel> getTagGroupConfigModelAsync() {
        return error();
    }

    @Override
    public CompletableFuture<ConfigurationPropertyModel> getTagConfigModelAsync() {
        return error();
    }

    @Override
    public CompletableFuture<TagDiagnostics> getDiagnosticsAsync(TagPath path) {
        return error();
    }

    @Override
    public CompletableFuture<TagProviderInformation> getStatusInformation() {
        return error();
    }

    @Override
    public CompletableFuture<List<QualityCode>> importTagsAsync(TagPath basePath, String importText, String importType, CollisionPolicy cp) {
        // Delegates with an empty context, so this overload fails the same way as the
        // five-argument one.
        return importTagsAsync(basePath, importText, importType, cp, SecurityContext.emptyContext());
    }

    @Override
    public CompletableFuture<List<QualityCode>> importTagsAsync(TagPath basePath, String importText, String importType, CollisionPolicy cp, SecurityContext securityContext) {
        return error();
    }

    @Override
    public String getName() {
        return name;
    }
}
