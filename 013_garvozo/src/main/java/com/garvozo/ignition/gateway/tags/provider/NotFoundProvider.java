/*
 * Answers tag provider calls for a provider name that has no real provider, reporting Bad_NotFound
 * in the shape each method's result expects. The constructor builds the quality code and the
 * qualified value once, and every call then reuses them. Per-item calls return one code or value
 * per input item, and browse calls return a Results that carries only the code. Calls that return
 * provider metadata, diagnostics or import results get a future that completes exceptionally
 * through error(). The object holds no other state and never changes after construction.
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

public class NotFoundProvider implements TagProvider {
    String name;
    QualityCode notFoundCode;
    QualifiedValue notFoundQV;

    public NotFoundProvider(String name) {
        this.name = name;
        // The derived code carries a message that names the missing provider, and every result
        // this class returns reuses this one instance.
        notFoundCode = QualityCode.Bad_NotFound.derive(String.format("Tag provider '%s' not found", name));
        // The value is null and paired with the not-found code, so readers get a bad-quality empty
        // value instead of an exception.
        notFoundQV = new BasicQualifiedValue(null, notFoundCode);
    }

    /**
     * The lambda runs asynchronously on the common pool and always throws, so the future completes
     * exceptionally with the IllegalArgumentException wrapped in a CompletionException. The type
     * parameter lets every metadata method share this helper whatever its result type.
     */
    protected <T> CompletableFuture<T> error() {
        return CompletableFuture.supplyAsync(() -> {
            throw new IllegalArgumentException(String.format("Provider '%s' does not exist.", name));
        });
    }

    @Override
    public CompletableFuture<Results<BrowseElement>> browseTagDataSourcesAsync(BrowseElement root, BrowseFilter filter) {
        return CompletableFuture.completedFuture(new Results<>(notFoundCode));
    }

    @Override
    public CompletableFuture<Results<NodeDescription>> browseAsync(TagPath tagPath, BrowseFilter filter) {
        // The overload without a context passes an empty security context, so both browse
        // overloads return the same not-found Results.
        return browseAsync(tagPath, filter, SecurityContext.emptyContext());
    }

    @Override
    public CompletableFuture<Results<NodeDescription>> browseAsync(TagPath tagPath, BrowseFilter filter, SecurityContext securityContext) {
        return CompletableFuture.completedFuture(new Results<>(notFoundCode));
    }

    @Override
    public CompletableFuture<List<QualifiedValue>> readAsync(List<TagPath> tagPaths, SecurityContext security) {
        // The result holds one entry per requested path, all pointing to the same shared value, so
        // 3 paths give 3 references to notFoundQV. The list from nCopies is immutable, and an
        // empty request gives an empty list.
        return CompletableFuture.completedFuture(Collections.nCopies(tagPaths.size(), notFoundQV));
    }

    @Override
    public CompletableFuture<List<QualityCode>> writeAsync(List<TagPath> tagPaths, List<QualifiedValue> values, SecurityContext security) {
        return CompletableFuture.completedFuture(Collections.nCopies(tagPaths.size(), notFoundCode));
    }

    @Override
    public CompletableFuture<List<TagConfigurationModel>> getTagConfigsAsync(List<TagPath> tagPaths, boolean recursive, boolean localPropsOnly) {
        // Builds one model per path, in the same order as the input, with all four flags false and
        // type Unknown, so callers get a placeholder entry for each path rather than an error.
        return CompletableFuture.completedFuture(tagPaths.stream()
            .map(tp -> new BasicTagConfigurationModel(tp, false, false, false, false, TagObjectType.Unknown))
            .collect(Collectors.toList())
        );
    }

    @Override
    public CompletableFuture<List<QualityCode>> saveTagConfigsAsync(List<TagConfiguration> tagEdits, CollisionPolicy collisionPolicy, SecurityContext securityContext) {
        return CompletableFuture.completedFuture(Collections.nCopies(tagEdits.size(), notFoundCode));
    }

    @Override
    public CompletableFuture<List<QualityCode>> removeTagConfigsAsync(List<TagPath> tagPaths, SecurityContext securityContext) {
        return CompletableFuture.completedFuture(Collections.nCopies(tagPaths.size(), notFoundCode));
    }

    @Override
    public CompletableFuture<List<TagGroupConfiguration>> getTagGroupsAsync() {
        // Reading tag groups fails exceptionally, while saving and removing tag groups below
        // return per-item not-found codes.
        return error();
    }

    @Override
    public CompletableFuture<List<QualityCode>> saveTagGroupsAsync(List<TagGroupConfiguration> tagGroups, SecurityContext securityContext) {
        return CompletableFuture.completedFuture(Collections.nCopies(tagGroups.size(), notFoundCode));
    }

    @Override
    public CompletableFuture<List<QualityCode>> removeTagGroupsAsync(List<String> tagGroupNames, SecurityContext securityContext) {
        return CompletableFuture.completedFuture(Collections.nCopies(tagGroupNames.size(), notFoundCode));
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

    public CompletableFuture<List<QualityCode>> importTagsAsync(TagPath basePath, String importText, String importType,
                                                                CollisionPolicy cp) {
        return importTagsAsync(basePath, importText, importType, cp, SecurityContext.emptyContext());
    }

    @Override
    public CompletableFuture<List<QualityCode>> importTagsAsync(TagPath basePath, String importText, String importType,
                                                                CollisionPolicy cp, SecurityContext securityContext) {
        return error();
    }

    @Override
    public CompletableFuture<List<QualityCode>> importTagsZippedAsync(TagPath basePath, byte[] importData, String importType, CollisionPolicy cp, SecurityContext security) {
        return error();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void requestTagGroupExecution(String tagGroup) {
        // No-op
    }
}
