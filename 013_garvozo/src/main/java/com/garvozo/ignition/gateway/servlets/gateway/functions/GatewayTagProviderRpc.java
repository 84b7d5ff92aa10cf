/*
 * Serves remote tag-system calls from clients and designers on the gateway. Each call resolves a
 * tag manager or provider, starts that provider's asynchronous operation and blocks on its future
 * with get(). Most mutating calls (write, paste, save, move, rename, remove) keep their per-path
 * QualityCodes where a finally block can see them, and hand them to getStatus and audit so an
 * audit record is written per path even when the operation throws. Callers' permissions reach
 * providers through getSecurityContext, and blank provider names fall back to the project's
 * default provider through coalesceProviderName. OPC import and transfer requests go through the
 * nested OpcImportManager. It caches work per request so that a count call and a later import,
 * tree or cancel call with the same arguments reach the same cached object.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.google.common.base.Suppliers;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.audit.AuditRecord;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.config.ConfigurationPropertyModel;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.opc.BrowseElement;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionNotFoundException;
import com.garvozo.ignition.common.rpc.PushNotificationSerializer;
import com.garvozo.ignition.common.script.ScriptContext;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;
import com.garvozo.ignition.common.tags.config.TagGroupConfiguration;
import com.garvozo.ignition.common.tags.config.TagGson;
import com.garvozo.ignition.common.tags.config.model.TagReference;
import com.garvozo.ignition.common.tags.config.model.TagReferenceLocation;
import com.garvozo.ignition.common.tags.config.model.TagReferenceQuery;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProvider;
import com.garvozo.ignition.common.tags.model.TagProviderInformation;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.tags.paths.SourceAlteredTagPath;
import com.garvozo.ignition.common.tags.query.TagQueryFilter;
import com.garvozo.ignition.common.tags.query.TagReportSearch;
import com.garvozo.ignition.common.tags.rpc.TagProviderRpc;
import com.garvozo.ignition.common.tags.status.TagDiagnostics;
import com.garvozo.ignition.common.user.ZoneRoleRequirement;
import com.garvozo.ignition.common.util.AggregationSet;
import com.garvozo.ignition.common.util.AuditStatus;
import com.garvozo.ignition.common.util.IndexedValue;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.OperationAggregator;
import com.garvozo.ignition.gateway.audit.AuditAction;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.audit.AuditProfile;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.clientcomm.MutabilityMode;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.rpc.RpcDelegate;
import com.garvozo.ignition.gateway.script.GatewayTagUtilities;
import com.garvozo.ignition.gateway.tags.TagCreatorProvider;
import com.garvozo.ignition.gateway.tags.TagExport;
import com.garvozo.ignition.gateway.tags.TagReportSearchLogic;
import com.garvozo.ignition.gateway.tags.model.GatewayTagProvider;
import com.garvozo.ignition.gateway.tags.model.TagLoggers;
import com.garvozo.ignition.gateway.tags.reference.TagSystemTagReferenceLocation;
import com.garvozo.ignition.gateway.tags.subscriptions.ClientSessionSubscriptionManager;
import com.garvozo.ignition.gateway.util.GroupMapCollate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.IntFunction;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.python.core.PyObject;

public class GatewayTagProviderRpc implements TagProviderRpc {
    /**
     * Sub-logger under the core tag execution logger, shared by every static and instance method
     * here.
     */
    private static final LoggerEx subLog = TagLoggers.EXEC_CORE.createSubLogger("TagProviderRpc");
    /**
     * Quality reported for each non-Value property write when the caller lacks tag edit
     * permission, derived from Bad_AccessDenied with a readable reason.
     */
    private static final QualityCode DENIED_TAG_EDIT = QualityCode.Bad_AccessDenied.derive("Insufficient tag edit permissions");
    private static final Gson TAG_GSON = TagGson.create();
    /**
     * Static, so the cache inside is shared by every instance of this class and every session that
     * calls the OPC import methods.
     */
    private static final OpcImportManager OPC_IMPORT_MANAGER = new OpcImportManager();
    private final GatewayContext context;
    /**
     * Memoized supplier: the search logic is built on the first report-search call and the same
     * instance is reused after that.
     */
    private final Supplier<TagReportSearchLogic> tagReportSearch;
    private final TagExport tagExport;

    /**
     * The export helper is passed in, while the report-search logic is built lazily from the
     * context's configuration and redundancy managers.
     */
    public GatewayTagProviderRpc(GatewayContext context, TagExport tagExport) {
        this.context = context;
        this.tagReportSearch = Suppliers.memoize(() -> new TagReportSearchLogic(context.getConfigurationManager(), context.getRedundancyManager()));
        this.tagExport = tagExport;
    }

    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    public Results<NodeDescription> browse(TagPath path, BrowseFilter filter) {
        try {
            return (Results) this.getTagManager().browseAsync(path, filter, getSecurityContext()).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Results.error(QualityCode.Error_Exception.derive(e.getMessage()));
        } catch (ExecutionException e) {
            return Results.error(QualityCode.Error_Exception.derive(e.getMessage()));
        }
    }

    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    public Results<NodeDescription> query(String providerName, TagQueryFilter queryFilter) {
        // getTagProvider throws IllegalArgumentException for an unknown name, and that is not
        // caught here. Only InterruptedException and ExecutionException become error results.
        TagProvider provider = this.getTagProvider(providerName);

        try {
            // queryAsync is reached through the GatewayTagProvider type, so the resolved provider
            // is cast to it before the query runs.
            return (Results) ((GatewayTagProvider) provider).queryAsync(queryFilter, getSecurityContext()).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Results.error(QualityCode.Error_Exception.derive(e.getMessage()));
        } catch (ExecutionException e) {
            return Results.error(QualityCode.Error_Exception.derive(e.getMessage()));
        }
    }

    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    public List<QualifiedValue> read(List<TagPath> tagPaths) throws ExecutionException, InterruptedException {
        return (List) this.getTagManager().readAsync(tagPaths, getSecurityContext()).get();
    }

    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    @RpcDelegate.RequiredMutabilityMode(MutabilityMode.READ_WRITE)
    public List<QualityCode> write(List<TagPath> tagPaths, List<Object> values) {
        // The security context is captured once on the calling thread, so every group lambda below
        // uses the same context.
        SecurityContext security = getSecurityContext();
        List<QualityCode> results = null;
        try {
            if (isDesigner()) {
                TagManager tagManager = this.getTagManager();
                results = (List) tagManager.writeAsync(tagPaths, values, security).get();
            } else {
                // Writes to properties other than Value require tag edit permission; value writes get a fresh timestamp
                results = (List) GroupMapCollate.groupMapCollateIndexed(tagPaths, path -> Optional.of(path).map(TagPath::getProperty), prop -> {
                    // An empty Optional (getProperty returned null) and the Value property both
                    // fall to the value-write branch. For example, paths A, A.Value and
                    // A.Documentation put the first two in value writes and only the third under
                    // the permission check.
                    if (!prop.isEmpty() && !Objects.equals(WellKnownTagProps.Value, prop.get())) {
                        return (token) -> {
                            List<TagPath> groupPaths = token.stream().map(IndexedValue::getValue).toList();
                            List<Object> groupValues = token.stream().map(IndexedValue::getIndex).map(values::get).toList();
                            // Permission is checked once per property group, not once per path, so
                            // a denied group yields denial codes for all of its paths together.
                            boolean hasTagEditPermission = this.hasTagEditPermission();
                            if (hasTagEditPermission) {
                                TagManager groupTagManager = this.getTagManager();
                                return groupTagManager.writeAsync(groupPaths, groupValues, security);
                            } else {
                                // Returns one DENIED_TAG_EDIT per path in the group, so the number
                                // of codes matches the number of paths that were grouped.
                                return CompletableFuture.completedFuture(Collections.nCopies(token.size(), DENIED_TAG_EDIT));
                            }
                        };
                    } else {
                        return (token) -> {
                            List<TagPath> groupPaths = token.stream().map(IndexedValue::getValue).toList();
                            // Before writing, each value is passed through updateTimestampIfQV.
                            // Plain values pass through untouched, and only QualifiedValue inputs
                            // get a fresh timestamp.
                            List<Object> groupValues = token.stream().map(IndexedValue::getIndex).map(values::get).map(this::updateTimestampIfQV).toList();
                            TagManager groupTagManager = this.getTagManager();
                            return groupTagManager.writeAsync(groupPaths, groupValues, security);
                        };
                    }
                }).get();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Collections.nCopies(tagPaths.size(), QualityCode.Error_Exception.derive(e.getMessage()));
        } catch (ExecutionException e) {
            return Collections.nCopies(tagPaths.size(), QualityCode.Error_Exception.derive(e.getMessage()));
        } finally {
            // Runs on success and on failure. Each audit value is the written value as a string,
            // with QualifiedValue inputs unwrapped to their inner value first.
            this.audit(getStatus(results), AuditAction.TagWrite, tagPaths, (i) -> {
                Object value = values.get(i);
                if (value instanceof QualifiedValue) {
                    QualifiedValue qualifiedValue = (QualifiedValue) value;
                    value = qualifiedValue.getValue();
                }

                return TypeUtilities.toString(value);
            });
        }

        return results;
    }

    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    public List<TagConfigurationModel> getTagConfigs(List<TagPath> tagPaths, boolean recursive, boolean localPropsOnly) throws ExecutionException, InterruptedException {
        List<TagConfigurationModel> editModels = new ArrayList(tagPaths.size());
        Map<String, List<TagPath>> providerMap = mapToProvider(tagPaths);
        Iterator iterator = providerMap.keySet().iterator();

        while (iterator.hasNext()) {
            String providerName = (String) iterator.next();
            TagProvider provider = this.getTagProvider(providerName);
            List<TagConfigurationModel> providerModels = (List) provider.getTagConfigsAsync(providerMap.get(providerName), recursive, localPropsOnly).get();
            editModels.addAll(providerModels);
        }

        return editModels;
    }

    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    public void copyTagsToClipboard(List<TagPath> tagPaths, boolean removeOriginalTags) {
        SessionTagClipboard clipboard = SessionTagClipboard.getOrCreate(RpcDelegate.session());
        clipboard.setCopyOrCut(this.context.getTagManager(), tagPaths, removeOriginalTags);
    }

    @RpcDelegate.RunsOnClient(
            clientPermissionId = "tag-edit"
    )
    public List<QualityCode> pasteFromClipboard(TagPath destination) {
        // Pastes the session clipboard into destination using the gateway-wide tag manager. Any
        // exception is swallowed and turned into an empty list.
        SecurityContext security = getSecurityContext();
        List<TagPath> paths = Collections.emptyList();
        // Held in a reference so the finally block can tell a completed paste (non-null) from one
        // that threw (null).
        AtomicReference<List<QualityCode>> results = new AtomicReference(null);
        boolean isCut = false;

        try {
            SessionTagClipboard clipboard = SessionTagClipboard.getOrCreate(RpcDelegate.session());
            results.set(clipboard.paste(this.context.getTagManager(), destination, security));
            // The paths and the cut flag are read only after paste succeeds. If paste throws,
            // paths stays empty and the audit below writes no records.
            paths = clipboard.getPaths();
            isCut = clipboard.isCut();
            return results.get();
        } catch (Exception e) {
            return Collections.emptyList();
        } finally {
            List<QualityCode> codes = (List) results.get();
            // An empty code list means nothing was pasted, so auditing is skipped. A null list,
            // from a failed paste, still goes to audit.
            if (codes == null || !codes.isEmpty()) {
                String actionString = String.format("dest=%s, cut=%b", destination, isCut);
                this.audit(getStatus(codes), AuditAction.TagMove, paths, (i) -> {
                    return actionString;
                });
            }

        }
    }

    @RpcDelegate.RunsOnClient(clientPermissionId = "tag-edit")
    public List<QualityCode> saveTagConfigs(String providerName, List<TagConfiguration> tagEdits, CollisionPolicy collisionPolicy) throws ExecutionException, InterruptedException {
        AtomicReference<List<QualityCode>> results = new AtomicReference(null);
        SecurityContext security = getSecurityContext();

        try {
            TagProvider provider = this.getTagProvider(providerName);
            results.set((List) provider.saveTagConfigsAsync(tagEdits, collisionPolicy, security).get());
        } finally {
            // getStatus indexes the provider's codes by position in tagEdits, so the audit relies
            // on one code per edit in the same order.
            this.audit(getStatus((List) results.get()), AuditAction.TagEdit, (List) tagEdits.stream().map((c) -> {
                return new SourceAlteredTagPath(c.getPath(), providerName);
            }).collect(Collectors.toList()), (i) -> {
                return tagEdits.get(i).toString();
            });
        }

        return (List) results.get();
    }

    @RpcDelegate.RunsOnClient(clientPermissionId = "tag-edit")
    public List<QualityCode> moveTags(List<TagPath> tagPaths, TagPath destination, Boolean copy, CollisionPolicy collisionPolicy) throws ExecutionException, InterruptedException {
        AtomicReference<List<QualityCode>> results = new AtomicReference(null);
        SecurityContext security = getSecurityContext();

        try {
            results.set((List) this.context.getTagManager().moveTagsAsync(tagPaths, destination, copy, collisionPolicy, security).get());
        } finally {
            String actionString = String.format("dest=%s, copy=%b, policy=%s", destination, copy, collisionPolicy);
            this.audit(getStatus((List) results.get()), AuditAction.TagMove, tagPaths, (i) -> {
                return actionString;
            });
        }

        return (List) results.get();
    }

    @RpcDelegate.RunsOnClient(clientPermissionId = "tag-edit")
    public QualityCode renameTag(TagPath tagPath, String newName, CollisionPolicy collisionPolicy) throws ExecutionException, InterruptedException {
        AtomicReference<QualityCode> results = new AtomicReference((Object) null);
        SecurityContext security = getSecurityContext();

        try {
            List<QualityCode> qc = (List) this.context.getTagManager().renameTag(tagPath, newName, collisionPolicy, security).get();
            results.set(qc.isEmpty() ? null : qc.get(0));
        } finally {
            String actionString = String.format("tag=%s, newName=%s, policy=%s", tagPath.toStringFull(), newName, collisionPolicy);
            // The status function ignores its index because exactly one path is audited. A null
            // result maps to BAD_INTERNAL_ERROR, a good code to GOOD and anything else to BAD.
            this.audit((i) -> {
                return results.get() == null ? AuditStatus.BAD_INTERNAL_ERROR : results.get().isGood() ? AuditStatus.GOOD : AuditStatus.BAD;
            }, AuditAction.TagRename, Collections.singletonList(tagPath), (i) -> {
                return actionString;
            });
        }

        return results.get();
    }

    @RpcDelegate.RunsOnClient(clientPermissionId = "tag-edit")
    public List<QualityCode> removeTagConfigs(List<TagPath> tagPaths) throws ExecutionException, InterruptedException {
        AtomicReference<List<QualityCode>> results = new AtomicReference(null);
        SecurityContext security = getSecurityContext();

        try {
            OperationAggregator<TagPath, String, QualityCode> opAgg = new OperationAggregator();
            // Paths are grouped by their raw source. getTagProvider later maps a blank source to
            // the project's default provider.
            opAgg.put(tagPaths, (path) -> {
                return path.getSource();
            });
            Iterator iterator = opAgg.iterator();

            while (iterator.hasNext()) {
                AggregationSet<TagPath, String, QualityCode> aggregation = (AggregationSet) iterator.next();
                try {
                    TagProvider provider = this.getTagProvider(aggregation.getKey());
                    aggregation.setResults((List) provider.removeTagConfigsAsync(aggregation.getValues(), security).get());
                } catch (IllegalArgumentException notFound) {
                    String message = String.format("Provider '%s' not found", aggregation.getKey());
                    aggregation.setErrorResult(QualityCode.Bad_NotFound.derive(message));
                }
            }

            results.set(opAgg.getResults());
        } finally {
            this.audit(getStatus((List) results.get()), AuditAction.TagDelete, tagPaths, (i) -> {
                return "";
            });
        }

        return (List) results.get();
    }

    @RpcDelegate.RunsOnClient(
            clientPermissionId = "tag-edit"
    )
    public List<QualityCode> reinitializeTags(List<TagPath> tagPaths) throws ExecutionException, InterruptedException {
        ArrayList<QualityCode> results = new ArrayList();
        Map<String, List<TagPath>> providerMap = mapToProvider(tagPaths);

        for (Map.Entry<String, List<TagPath>> entry : providerMap.entrySet()) {
            TagProvider provider = this.getTagProvider(entry.getKey());
            results.addAll((Collection) provider.reinitializeTagsAsync(entry.getValue()).get());
        }

        return results;
    }

    @RpcDelegate.RunsOnClient(
            clientPermissionId = "unrestricted"
    )
    public List<TagGroupConfiguration> getTagGroups(String providerName) throws ExecutionException, InterruptedException {
        return (List) this.getTagProvider(providerName).getTagGroupsAsync().get();
    }

    @RpcDelegate.RunsOnClient(
            clientPermissionId = "unrestricted"
    )
    public List<QualityCode> saveTagGroups(String providerName, List<TagGroupConfiguration> tagGroups) throws ExecutionException, InterruptedException {
        List<QualityCode> results = (List) this.getTagProvider(providerName).saveTagGroupsAsync(tagGroups, getSecurityContext()).get();
        List<String> groupNames = tagGroups.stream().map(TagGroupConfiguration::getOriginalName).toList();
        String failureMessage = createTagGroupFailureMessage(groupNames, results);
        if (StringUtils.isNotEmpty(failureMessage)) {
            throw new IllegalArgumentException(failureMessage);
        } else {
            return results;
        }
    }

    @RpcDelegate.RunsOnClient(
            clientPermissionId = "unrestricted"
    )
    public List<QualityCode> removeTagGroups(String providerName, List<String> tagGroupNames) throws Exception {
        List<QualityCode> results = (List) this.getTagProvider(providerName).removeTagGroupsAsync(tagGroupNames, getSecurityContext()).get();
        String failureMessage = createTagGroupFailureMessage(tagGroupNames, results);
        if (StringUtils.isNotEmpty(failureMessage)) {
            throw new Exception(failureMessage);
        } else {
            return results;
        }
    }

    @RpcDelegate.RunsOnClient(
            clientPermissionId = "unrestricted"
    )
    public TagProviderProps getProperties(String providerName) throws ExecutionException, InterruptedException {
        return this.getTagProvider(providerName).getPropertiesAsync().get();
    }

    @RpcDelegate.RunsOnClient(
            clientPermissionId = "unrestricted"
    )
    public List<TagProviderProps> getAllProperties() {
        return (List) this.context.getTagManager().getTagProviders().stream().map(this::providerToProps).filter(Objects::nonNull).toList();
    }

    /**
     * Returns null on any failure so the stream filter can drop that provider. On an interrupt it
     * also restores the interrupt flag.
     */
    private TagProviderProps providerToProps(TagProvider provider) {
        try {
            return provider.getPropertiesAsync().get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            subLog.error("Error retrieving tag provider properties.", e);
        } catch (Exception e) {
            subLog.error("Error retrieving tag provider properties.", e);
        }

        return null;
    }

    @RpcDelegate.RunsOnClient(
            clientPermissionId = "unrestricted"
    )
    public TagDiagnostics getTagDiagnostics(TagPath path) throws ExecutionException, InterruptedException {
        return this.getTagProvider(path.getSource()).getDiagnosticsAsync(path).get();
    }

    @RpcDelegate.RunsOnClient(
            clientPermissionId = "unrestricted"
    )
    public TagProviderInformation getStatusInformation(String providerName) throws ExecutionException, InterruptedException {
        return this.getTagProvider(providerName).getStatusInformation().get();
    }

    @RpcDelegate.RunsOnClient(
            clientPermissionId = "unrestricted"
    )
    public ConfigurationPropertyModel getTagConfigModel(String providerName) throws ExecutionException, InterruptedException {
        return this.getTagManager().getTagConfigModelAsync(providerName).get();
    }

    @RpcDelegate.RunsOnClient(
            clientPermissionId = "unrestricted"
    )
    public ConfigurationPropertyModel getTagGroupConfigModel(String provider) throws ExecutionException, InterruptedException {
        return this.getTagManager().getTagGroupConfigModelAsync(provider).get();
    }

    @RpcDelegate.RunsOnClient(
            clientPermissionId = "tag-edit"
    )
    public List<QualityCode> importTags(TagPath tagPath, String importText, String importType, CollisionPolicy policy) throws ExecutionException, InterruptedException {
        return (List) this.getTagProvider(tagPath.getSource()).importTagsAsync(tagPath, importText, importType, policy, getSecurityContext()).get();
    }

    @RpcDelegate.RunsOnClient(
            clientPermissionId = "tag-edit"
    )
    public List<QualityCode> importTagsZipped(TagPath tagPath, byte[] importData, String importType, CollisionPolicy policy) throws ExecutionException, InterruptedException, IOException {
        return (List) this.getTagProvider(tagPath.getSource()).importTagsZippedAsync(tagPath, importData, importType, policy, getSecurityContext()).get();
    }

    @RpcDelegate.RunsOnClient(
            clientPermissionId = "unrestricted"
    )
    public String getTagExport(List<TagPath> tagPaths, boolean recursive, String exportType) throws Exception {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        TagExport.Result result = this.tagExport.exportTags(tagPaths, recursive, exportType, true, this::getTagProvider, outputStream);
        if (result instanceof TagExport.Result.Success) {
            return outputStream.toString(StandardCharsets.UTF_8);
        } else if (result instanceof TagExport.Result.MissingProvider) {
            throw new IllegalArgumentException("Provider not found.");
        } else if (result instanceof TagExport.Result.InvalidExportType) {
            TagExport.Result.InvalidExportType invalidExportType = (TagExport.Result.InvalidExportType) result;
            throw new IllegalArgumentException("Invalid export type: '" + invalidExportType.getExportType() + "'");
        } else if (result instanceof TagExport.Result.Failure) {
            TagExport.Result.Failure failure = (TagExport.Result.Failure) result;
            throw new Exception(failure.getThrowable());
        } else {
            throw new IllegalStateException("Error exporting tags");
        }
    }

    @RpcDelegate.RunsOnClient(
            clientPermissionId = "tag-edit"
    )
    public Results<NodeDescription> creatorBrowse(String providerName, String importSession, TagPath path, boolean single) throws ExecutionException, InterruptedException {
        TagProvider provider = this.getTagProvider(providerName);
        if (!(provider instanceof TagCreatorProvider creator)) {
            QualityCode error = QualityCode.Bad_Unsupported.derive("Provider '%s' does not support interactive import.".formatted(providerName));
            return Results.error(error);
        } else {
            return (Results) creator.creatorBrowse(importSession, path, single, getSecurityContext()).get();
        }
    }

    @RpcDelegate.RunsOnClient(
            clientPermissionId = "tag-edit"
    )
    public PropertySet creatorModify(String providerName, String importSession, PropertySet changes) throws ExecutionException, InterruptedException, UnsupportedOperationException {
        TagProvider provider = this.getTagProvider(providerName);
        if (!(provider instanceof TagCreatorProvider creator)) {
            throw new UnsupportedOperationException("Provider '%s' does not support interactive import.".formatted(providerName));
        } else {
            return creator.creatorModify(importSession, changes, getSecurityContext()).get();
        }
    }

    @RpcDelegate.RunsOnClient(
            clientPermissionId = "unrestricted"
    )
    public long manageSubscriptions(List<TagPath> tagPaths, boolean isRemove, boolean isFullDefinition) {
        ClientReqSession session = RpcDelegate.session();
        String projectName = RpcDelegate.projectName();
        ClientSessionSubscriptionManager tagSubs = ClientSessionSubscriptionManager.get(this.context);
        return tagSubs.manageSubscriptions(session, projectName, tagPaths, isRemove, isFullDefinition);
    }

    @RpcDelegate.RunsOnClient(
            clientPermissionId = "unrestricted"
    )
    public void cancelSubscription() {
        ClientReqSession session = RpcDelegate.session();
        String projectName = RpcDelegate.projectName();
        ClientSessionSubscriptionManager tagSubs = ClientSessionSubscriptionManager.get(this.context);
        tagSubs.cancelSubscription(session, projectName);
    }

    @RpcDelegate.RunsOnClient(
            clientPermissionId = "unrestricted"
    )
    public boolean canEditProvider(String providerName) throws Exception {
        if (!RpcDelegate.session().isDesigner()) {
            return true;
        } else {
            TagProviderProps props = this.getTagProvider(providerName).getPropertiesAsync().get();
            return props.getEditRights().canModify();
        }
    }

    @RpcDelegate.RunsOnClient(
            clientPermissionId = "tag-edit"
    )
    public Results<BrowseElement> browseTagDataSources(String providerName, BrowseElement root, BrowseFilter filter) throws Exception {
        return (Results) this.context.getTagManager().browseTagDataSourcesAsync(this.coalesceProviderName(providerName), root, filter).get();
    }

    @RpcDelegate.RunsOnClient(
            clientPermissionId = "tag-edit"
    )
    public void importReferenceTags(TagPath folderPath, CollisionPolicy policy, List<BrowseElement> elements) throws Exception {
        folderPath = this.coalesceProviderName(folderPath);
        if (this.canEditProvider(folderPath.getSource())) {
            SecurityContext securityContext = getSecurityContext();
            OPC_IMPORT_MANAGER.importItems(this.context, folderPath, policy, elements, securityContext);
        } else {
            this.showWarning(BundleUtil.i18n("Tags.NotAllowedToAddTags"));
            OPC_IMPORT_MANAGER.cancelImport(this.context, folderPath, policy, elements);
        }

    }

    @RpcDelegate.RunsOnClient(
            clientPermissionId = "unrestricted"
    )
    public void requestTagGroupExecution(String providerName, String tagGroup) throws Exception {
        TagProvider tagProvider = this.context.getTagManager().getTagProvider(this.coalesceProviderName(providerName));
        if (tagProvider == null) {
            throw new Exception(String.format("Tag provider '%s' not found", providerName));
        } else {
            tagProvider.requestTagGroupExecution(tagGroup);
            subLog.debugf("Requested execution of tag group '%s'", new Object[]{tagGroup});
        }
    }

    @RpcDelegate.RunsOnClient(
            clientPermissionId = "tag-history"
    )
    public void storeTagHistory(PyObject[] pyArgs, String[] keywords) throws Exception {
        new GatewayTagUtilities(this.context).storeTagHistory(pyArgs, keywords);
    }

    @RpcDelegate.RunsOnClient(
            clientPermissionId = "tag-history"
    )
    public List<QualifiedValue> storeAnnotations(List<Annotation> annotations) {
        subLog.tracef("Store annotations: %s", new Object[]{annotations});
        List<QualifiedValue> res = this.context.getTagHistoryManager().storeAnnotations(annotations);
        subLog.debugf("Annotations stored: %s, results: %s", new Object[]{annotations, res});
        return res;
    }

    @RpcDelegate.RunsOnClient(
            clientPermissionId = "tag-history"
    )
    public List<Annotation> queryAnnotations(List<Path> paths, Date start, Date end, TypeFilter filter) {
        long opStart = System.currentTimeMillis();
        subLog.tracef("Starting queryAnnotations. Paths=%s, Start=%s, End=%s, Filter=%s", new Object[]{paths, start, end, filter});

        List<Annotation> annotations;
        try {
            annotations = this.context.getTagHistoryManager().queryAnnotations(paths, start, end, filter);
        } finally {
            subLog.tracef("Finished annotation query in %s", new Object[]{FormatUtil.formatDurationSince(opStart)});
        }

        return annotations;
    }

    @RpcDelegate.RunsOnClient(
            clientPermissionId = "unrestricted"
    )
    public int getImportOpcCount(TagPath folderPath, CollisionPolicy policy, List<BrowseElement> elements) throws Exception {
        int count = 0;
        folderPath = this.coalesceProviderName(folderPath);
        if (this.canEditProvider(folderPath.getSource())) {
            count = OPC_IMPORT_MANAGER.getImportCount(this.context, folderPath, policy, elements);
        } else {
            this.showWarning(BundleUtil.i18n("Tags.NotAllowedToAddTags"));
        }

        return count;
    }

    @RpcDelegate.RunsOnClient(
            clientPermissionId = "unrestricted"
    )
    public int getOpcTransferCount(String source, List<BrowseElement> elements) {
        if (source == null) {
            source = this.getDefaultProvider();
        }

        return OPC_IMPORT_MANAGER.getElementCount(this.context, source, elements);
    }

    @RpcDelegate.RunsOnClient(
            clientPermissionId = "unrestricted"
    )
    public void cancelOpcTransfer(String source, List<BrowseElement> elements) {
        if (source == null) {
            source = this.getDefaultProvider();
        }

        OPC_IMPORT_MANAGER.cancelTransfer(this.context, new BasicTagPath(source), elements);
    }

    @RpcDelegate.RunsOnClient(
            clientPermissionId = "unrestricted"
    )
    public void cancelOpcImport(TagPath folderPath, CollisionPolicy policy, List<BrowseElement> elements) {
        OPC_IMPORT_MANAGER.cancelImport(this.context, this.coalesceProviderName(folderPath), policy, elements);
    }

    @RpcDelegate.RunsOnClient(
            clientPermissionId = "unrestricted"
    )
    public @Nullable String getElementTreeJson(String source, List<BrowseElement> elements) throws Exception {
        if (source == null) {
            source = this.getDefaultProvider();
        }

        return OPC_IMPORT_MANAGER.getElementTreeJson(this.context, new BasicTagPath(source), elements);
    }

    @RpcDelegate.RunsOnClient(
            clientPermissionId = "unrestricted"
    )
    public List<String> getTagProviders() {
        return new ArrayList(this.context.getTagManager().getTagProviderNames());
    }

    @RpcDelegate.RunsOnClient(
            clientPermissionId = "unrestricted"
    )
    public Results<Result> browseHistoricalTags(QualifiedPath root, BrowseFilter filter) {
        return this.context.getTagHistoryManager().browseHistoricalTags(root, filter);
    }

    @RpcDelegate.RunsOnClient(
            clientPermissionId = "unrestricted"
    )
    public Results<TagReportSearch> getTagReportSearches() {
        try {
            List<TagReportSearch> searches = this.tagReportSearch.get().getAll();
            return Results.of(searches);
        } catch (Exception e) {
            return Results.error(QualityCode.Error_Exception.derive(e.getMessage()));
        }
    }

    @RpcDelegate.RunsOnClient(
            clientPermissionId = "unrestricted"
    )
    public Results<TagReportSearch> updateTagReportSearch(TagReportSearch search, boolean delete) {
        try {
            if (delete) {
                this.tagReportSearch.get().delete(search);
            } else {
                this.tagReportSearch.get().save(search);
            }

            return Results.of(Collections.singletonList(search));
        } catch (Exception e) {
            return Results.error(QualityCode.Error_Exception.derive(e.getMessage()));
        }
    }

    @RpcDelegate.RunsOnClient(
            clientPermissionId = "unrestricted"
    )
    public Results<TagReference> getTagReferences(TagReferenceQuery query) {
        try {
            TagProvider provider = this.getTagProvider(query.getPath().getSource());
            return provider instanceof GatewayTagProvider ? Results.of((Collection) ((GatewayTagProvider) provider).getTagReferences(query).get()) : Results.error(QualityCode.Bad_Unsupported.derive("Tag References not supported."));
        } catch (InterruptedException e) {
            subLog.error("Thread was interrupted during processing: ", e);
            Thread.currentThread().interrupt();
            return Results.error(QualityCode.Error_Exception.derive(e.getMessage()));
        } catch (Exception e) {
            return Results.error(QualityCode.Error_Exception.derive(e.getMessage()));
        }
    }

    @RpcDelegate.RunsOnClient(
            clientPermissionId = "unrestricted"
    )
    public QualityCode deleteTagReferences(TagPath path, Long afterTime, Long beforeTime) {
        try {
            TagProvider provider = this.getTagProvider(path.getSource());
            return provider instanceof GatewayTagProvider ? ((GatewayTagProvider) provider).deleteTagReferences(path, afterTime, beforeTime).get() : QualityCode.Bad_Unsupported.derive("Tag References not supported.");
        } catch (InterruptedException e) {
            subLog.error("Thread was interrupted during processing: ", e);
            Thread.currentThread().interrupt();
            return QualityCode.Error_Exception.derive(e.getMessage());
        } catch (Exception e) {
            return QualityCode.Error_Exception.derive(e.getMessage());
        }
    }

    @RpcDelegate.RunsOnClient(
            clientPermissionId = "unrestricted"
    )
    public QualityCode deleteAllTagReferences(String providerName) {
        try {
            TagProvider provider = this.getTagProvider(providerName);
            return provider instanceof GatewayTagProvider ? ((GatewayTagProvider) provider).deleteAllTagReferences().get() : QualityCode.Bad_Unsupported.derive("Tag References not supported.");
        } catch (InterruptedException e) {
            subLog.error("Thread was interrupted during processing: ", e);
            Thread.currentThread().interrupt();
            return QualityCode.Error_Exception.derive(e.getMessage());
        } catch (Exception e) {
            return QualityCode.Error_Exception.derive(e.getMessage());
        }
    }

    /**
     * Prefers the tag manager of the calling project and falls back to the gateway-wide manager
     * when the project has none. Several methods here call context.getTagManager() directly and so
     * bypass this choice.
     */
    protected TagManager getTagManager() {
        TagManager projectTagManager = this.context.getProjectManager().getProjectTagManager(RpcDelegate.projectName());
        return projectTagManager == null ? this.context.getTagManager() : projectTagManager;
    }

    /**
     * Every context gets a tag reference location built from the current project and session. With
     * no session, or no "authUser" attribute on it, the context carries no security levels.
     * Otherwise it is built from the user's security levels.
     */
    public static @NonNull SecurityContext getSecurityContext() {
        String projectName = RpcDelegate.projectName();
        ClientReqSession session = RpcDelegate.session();
        TagReferenceLocation path = TagSystemTagReferenceLocation.rpc(projectName, session);
        if (session == null) {
            return SecurityContext.emptyContext().addTagReferencePath(path);
        } else {
            ClientReqSession.User clientUser = (ClientReqSession.User) session.getAttribute("authUser");
            if (clientUser == null) {
                return SecurityContext.emptyContext().addTagReferencePath(path);
            } else {
                ImmutableCollection<SecurityLevelConfig> securityLevels = clientUser.getSecurityLevels();
                return SecurityContext.fromSecurityLevels(securityLevels).addTagReferencePath(path);
            }
        }
    }

    /**
     * Only the exact string "true" counts. A missing attribute or any other value is treated as a
     * non-designer session.
     */
    private static boolean isDesigner() {
        return "true".equals(RpcDelegate.session().getAttribute("isDesigner"));
    }

    /**
     * Grants tag-edit only when the project has that permission enabled and either lists no
     * required roles or has at least one zone/role requirement that returns GRANTED for the user.
     * A missing project returns false without a warning. Every other denial is logged with the
     * user name.
     */
    private boolean hasTagEditPermission() {
        ClientReqSession.User clientUser = (ClientReqSession.User) RpcDelegate.session().getAttribute("authUser");
        GlobalProps props;
        try {
            props = this.context.getProjectManager().getProjectProps(RpcDelegate.projectName());
        } catch (ResourceCollectionNotFoundException e) {
            subLog.error("Project not found", e);
            return false;
        }

        if (props.isPermissionEnabled("tag-edit")) {
            List<ZoneRoleRequirement> requiredRoles = props.getRequiredClientRolesAsList("tag-edit");
            if (requiredRoles.isEmpty()) {
                return true;
            }

            // A copy of the user's security zones is taken as a list to pass to each requirement
            // check.
            Collection<String> userRoles = clientUser.getRoles();
            List<String> userZones = new ArrayList(clientUser.getSecurityZones());
            Iterator iterator = requiredRoles.iterator();

            while (iterator.hasNext()) {
                ZoneRoleRequirement requirement = (ZoneRoleRequirement) iterator.next();
                ZoneRoleRequirement.PermissionResult result = requirement.checkAccess(userRoles, userZones);
                if (ZoneRoleRequirement.PermissionResult.GRANTED.equals(result)) {
                    return true;
                }
            }
        }

        subLog.warn(String.format("Client permission denied for user %s: key=%s", clientUser.getUserName(), "tag-edit"));
        return false;
    }

    /**
     * Used only on non-designer value writes. It swaps a QualifiedValue for one with an updated
     * timestamp, and any other object passes through unchanged.
     */
    protected Object updateTimestampIfQV(Object value) {
        if (value instanceof QualifiedValue) {
            QualifiedValue qualifiedValue = (QualifiedValue) value;
            return BasicQualifiedValue.updateTimestamp(qualifiedValue);
        } else {
            return value;
        }
    }

    /**
     * Writes one audit record per path, and only when the project has an audit profile and an
     * audit context is present. Each record uses the path as target, valueAtIndex for the value,
     * the audit context path extended with the project as the origin, and statusAtIndex for the
     * status.
     */
    private void audit(IntFunction<AuditStatus> statusAtIndex, AuditAction action, List<TagPath> paths, IntFunction<String> valueAtIndex) {
        String projectName = RpcDelegate.projectName();
        AuditProfile audit = this.context.getAuditManager().getProfileForProject(projectName);
        if (audit != null) {
            Optional<AuditContext> auditContextOpt = this.context.getAuditManager().getAuditContext();
            if (!auditContextOpt.isEmpty()) {
                AuditContext auditContext = auditContextOpt.get();
                String qualifiedPath = auditContext.getPath().extend("project", projectName).toString();
                IntStream.range(0, paths.size()).forEach((i) -> {
                    AuditRecord auditRecord = auditContext.toRecordBuilder().setAction(action.toString()).setActionTarget(paths.get(i).toString()).setActionValue(valueAtIndex.apply(i)).setOriginatingSystem(qualifiedPath).setStatusCode(statusAtIndex.apply(i).getRawValue()).build();

                    try {
                        audit.audit(auditRecord);
                    } catch (Exception ex) {
                        subLog.error("Error auditing: " + auditRecord, ex);
                    }

                });
            }
        }
    }

    /**
     * A null list, meaning the operation did not complete, gives BAD_INTERNAL_ERROR for every
     * index. Otherwise index i is GOOD when code i is good and BAD otherwise, so the list must
     * have an entry for each audited path.
     */
    private static @NonNull IntFunction<AuditStatus> getStatus(@Nullable List<QualityCode> codes) {
        return (i) -> {
            if (codes == null) {
                return AuditStatus.BAD_INTERNAL_ERROR;
            } else {
                return codes.get(i).isGood() ? AuditStatus.GOOD : AuditStatus.BAD;
            }
        };
    }

    /**
     * Groups paths by raw source name, keeping their relative order within each group. Blank
     * sources are not coalesced here, so "" and the default provider's real name form separate
     * groups that resolve to the same provider.
     */
    private static Map<String, List<TagPath>> mapToProvider(List<TagPath> tagPaths) {
        Map<String, List<TagPath>> providerMap = new HashMap();
        Iterator iterator = tagPaths.iterator();

        while (iterator.hasNext()) {
            TagPath path = (TagPath) iterator.next();
            String provider = path.getSource();
            List<TagPath> paths = providerMap.getOrDefault(path.getSource(), new ArrayList());
            paths.add(path);
            providerMap.put(provider, paths);
        }

        return providerMap;
    }

    /**
     * Blank names become the project's default provider. An unresolved name throws
     * IllegalArgumentException, which several callers catch to report Bad_NotFound or error
     * results.
     */
    private @NonNull TagProvider getTagProvider(String providerName) {
        providerName = this.coalesceProviderName(providerName);
        TagProvider provider = this.context.getTagManager().getTagProvider(providerName);
        if (provider == null) {
            throw new IllegalArgumentException("Provider not found: " + providerName);
        } else {
            return provider;
        }
    }

    /**
     * Logs the message at error level and pushes it as a warning notification to the current RPC
     * session.
     */
    protected void showWarning(String errorMessage) {
        subLog.error(errorMessage);
        RpcDelegate.session().addNotification("", "warning", errorMessage, PushNotificationSerializer.asString());
    }

    /**
     * Returns "" when no project is in scope or the project cannot be found. Callers then look up
     * a provider named "", which normally fails in getTagProvider.
     */
    public String getDefaultProvider() {
        String projectName = this.getProjectName();
        if (StringUtils.isBlank(projectName)) {
            subLog.error("Cannot determine default provider: no project in scope");
            return "";
        } else {
            try {
                return this.context.getProjectManager().getProjectProps(projectName).getDefaultSQLTagsProviderName();
            } catch (ResourceCollectionNotFoundException e) {
                subLog.error("Project not found", e);
                return "";
            }
        }
    }

    /**
     * Outside an RPC call, projectName throws IllegalStateException. The script context's default
     * project is used instead, or "" when there is none.
     */
    private String getProjectName() {
        try {
            return RpcDelegate.projectName();
        } catch (IllegalStateException e) {
            return ScriptContext.getDefaultProject().orElse("");
        }
    }

    /**
     * Treats null, empty and whitespace-only names as "use the default provider".
     */
    protected String coalesceProviderName(String provider) {
        return StringUtils.isBlank(provider) ? this.getDefaultProvider() : provider;
    }

    /**
     * Keeps the rest of the path and swaps in the default provider as its source only when the
     * source is blank.
     */
    protected TagPath coalesceProviderName(TagPath path) {
        return StringUtils.isBlank(path.getSource()) ? new SourceAlteredTagPath(path, this.getDefaultProvider()) : path;
    }

    /**
     * Builds one "name = code" line per non-good code, taking the name at the same index. For
     * names [a, b] with codes [good, bad], the result is "b = <code of b>" followed by a newline.
     * An all-good list gives "", which callers treat as success.
     */
    private static String createTagGroupFailureMessage(List<String> tagGroupNames, List<QualityCode> qualityCodes) {
        StringBuilder failureMessage = new StringBuilder();

        for (int i = 0; i < qualityCodes.size(); ++i) {
            if (qualityCodes.get(i).isNotGood()) {
                failureMessage.append(String.format("%s = %s", tagGroupNames.get(i), qualityCodes.get(i))).append("\n");
            }
        }

        return failureMessage.toString();
    }

    /**
     * Caches OPC import and transfer work between calls that share the same gateway, root path,
     * policy and element list. Imports use a non-null policy, while transfers use a null policy
     * with the source provider as a path.
     */
    private static class OpcImportManager {
        private static final long CACHE_EXPIRATION = 1L;
        /**
         * Entries expire one minute after last access and are weakly held, so an entry nobody else
         * references may be collected early. A later get then rebuilds an OpcItemImport through
         * the loader, and getIfPresent returns null.
         */
        private static final LoadingCache<OpcItemImportKey, OpcItemImport> CACHE = CacheBuilder.newBuilder().weakValues().expireAfterAccess(1L, TimeUnit.MINUTES).build(new CacheLoader<OpcItemImportKey, OpcItemImport>() {
            public @NonNull OpcItemImport load(@NonNull OpcItemImportKey key) {
                return new OpcItemImport(key.context, key.rootFolder, key.policy, key.elements);
            }
        });

        void cancelImport(GatewayContext context, TagPath folderPath, CollisionPolicy policy, List<BrowseElement> elements) {
            // The key is rebuilt from the same arguments, so it only matches an entry created with
            // an equal folder, policy and element list.
            OpcItemImportKey key = new OpcItemImportKey(context, folderPath, policy, elements);
            CACHE.invalidate(key);
            // cleanUp runs pending maintenance, such as expiry and collected weak values, right
            // away rather than waiting for later cache activity.
            CACHE.cleanUp();
        }

        public int getImportCount(GatewayContext context, TagPath folderPath, CollisionPolicy policy, List<BrowseElement> elements) throws Exception {
            OpcItemImportKey key = new OpcItemImportKey(context, folderPath, policy, elements);
            // get loads through the cache loader on a miss, so calling the count first prepares
            // the same object that importItems will execute.
            OpcItemImport importItem = CACHE.get(key);
            return importItem.getTotalCount();
        }

        public void importItems(GatewayContext context, TagPath folderPath, CollisionPolicy policy, List<BrowseElement> elements, SecurityContext securityContext) throws Exception {
            OpcItemImportKey key = new OpcItemImportKey(context, folderPath, policy, elements);
            // The entry is removed only after execute returns normally. If execute throws, it
            // stays cached until it expires or is collected.
            OpcItemImport importItem = CACHE.get(key);
            importItem.execute(securityContext);
            CACHE.invalidate(key);
            CACHE.cleanUp();
        }

        public int getElementCount(GatewayContext context, String source, List<BrowseElement> elements) {
            // Transfers use the source as the root path and a null policy, which keeps their keys
            // apart from import keys. put replaces any earlier entry for the same key.
            OpcItemImportKey key = new OpcItemImportKey(context, new BasicTagPath(source), (CollisionPolicy) null, elements);
            // The transfer is stored in a cache of OpcItemImport values, so getElementTreeJson
            // must check the cached object's type before reusing it.
            OpcElementTransfer transfer = new OpcElementTransfer(context, source, elements);
            CACHE.put(key, transfer);
            return transfer.getTotalCount();
        }

        public void cancelTransfer(GatewayContext context, TagPath sourcePath, List<BrowseElement> elements) {
            OpcItemImportKey key = new OpcItemImportKey(context, sourcePath, (CollisionPolicy) null, elements);
            CACHE.invalidate(key);
            CACHE.cleanUp();
        }

        public String getElementTreeJson(GatewayContext context, TagPath sourcePath, List<BrowseElement> elements) throws Exception {
            // Must build the key the same way as getElementCount (BasicTagPath of the source, null
            // policy) or the cached transfer is not found.
            OpcItemImportKey key = new OpcItemImportKey(context, sourcePath, (CollisionPolicy) null, elements);
            OpcItemImport cached = CACHE.getIfPresent(key);
            // Reuses the cached object only when it is a transfer. Otherwise a new transfer is
            // built from the path's source and the same elements.
            OpcElementTransfer transfer = cached instanceof OpcElementTransfer cachedTransfer ? cachedTransfer : new OpcElementTransfer(context, sourcePath.getSource(), elements);
            // The entry is removed before the JSON is built, so each transfer's tree is produced
            // at most once from the cache.
            CACHE.invalidate(key);
            CACHE.cleanUp();
            return transfer.getElementTreeJson();
        }

        /**
         * Cache key for import and transfer entries. The element list is copied so later changes
         * to the caller's list do not alter a stored key.
         */
        private static record OpcItemImportKey(GatewayContext context, TagPath rootFolder, CollisionPolicy policy, List<BrowseElement> elements) {
            private OpcItemImportKey(GatewayContext context, TagPath rootFolder, CollisionPolicy policy, List<BrowseElement> elements) {
                this.context = context;
                this.rootFolder = rootFolder;
                this.policy = policy;
                if (elements == null) {
                    this.elements = null;
                } else {
                    this.elements = new ArrayList(elements);
                }

            }

            /**
             * Gateway contexts are compared by instance token rather than identity. Folder, policy
             * and elements use Objects.equals, so null fields compare equal to null.
             */
            public boolean equals(Object obj) {
                boolean equal = false;
                if (obj instanceof OpcItemImportKey importKey) {
                    equal = Objects.equals(this.context.getInstanceToken(), importKey.context.getInstanceToken());
                    equal &= Objects.equals(importKey.rootFolder, this.rootFolder);
                    equal &= Objects.equals(this.policy, importKey.policy);
                    equal &= Objects.equals(this.elements, importKey.elements);
                }

                return equal;
            }

            /**
             * Combines the same four parts as equals with the usual 31 multiplier, giving 0 for
             * any null part. The folder is hashed through its full string form and the context
             * through its instance token.
             */
            public int hashCode() {
                int hash = 17;
                hash = 31 * hash + (this.context.getInstanceToken() == null ? 0 : this.context.getInstanceToken().hashCode());
                hash = 31 * hash + (this.rootFolder == null ? 0 : this.rootFolder.toStringFull().hashCode());
                hash = 31 * hash + (this.policy == null ? 0 : this.policy.hashCode());
                hash = 31 * hash + (this.elements == null ? 0 : this.elements.hashCode());
                return hash;
            }
        }
    }
}
