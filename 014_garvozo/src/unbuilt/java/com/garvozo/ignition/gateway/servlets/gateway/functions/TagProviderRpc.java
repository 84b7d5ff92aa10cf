/*
 * Gateway-side handlers for tag operations requested by client sessions: browsing, reading and
 * writing values, editing, moving, renaming and deleting tag configurations, tag groups, export
 * and import, subscriptions, annotations and OPC element import. Most handlers build a
 * SecurityContext from the session's "authUser" attribute, resolve a tag manager or provider, and
 * block on the returned future with get(). A blank provider name falls back to the project's
 * default provider. The write, paste, save, move, rename and remove handlers write one audit
 * record per path in a finally block, so records are kept even when the operation throws. OPC
 * import and transfer state lives in one static cache whose keys are built from the call's
 * arguments, so count, import and cancel calls with equal arguments all reach the same entry.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.config.ConfigurationPropertyModel;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.opc.BrowseElement;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.project.ProjectNotFoundException;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;
import com.garvozo.ignition.common.tags.TagUtilities;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;
import com.garvozo.ignition.common.tags.config.TagGroupConfiguration;
import com.garvozo.ignition.common.tags.config.TagGson;
import com.garvozo.ignition.common.tags.config.properties.EncodingProps;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProvider;
import com.garvozo.ignition.common.tags.model.TagProviderInformation;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.tags.paths.SourceAlteredTagPath;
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
import com.garvozo.ignition.gateway.audit.AuditRecord;
import com.garvozo.ignition.gateway.clientcomm.AsyncFunction;
import com.garvozo.ignition.gateway.clientcomm.ClientProtected;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.Gateway;
import com.garvozo.ignition.gateway.servlets.gateway.AbstractGatewayFunction;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayFunction;
import com.garvozo.ignition.gateway.tags.TagProviderImpl;
import com.garvozo.ignition.gateway.tags.importexport.XmlExporter;
import com.garvozo.ignition.gateway.tags.model.TagLoggers;
import com.garvozo.ignition.gateway.tags.subscriptions.ClientSessionSubscriptionManager;
import com.garvozo.ignition.gateway.util.GroupMapCollate;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;

public class TagProviderRpc  extends AbstractGatewayFunction {
    private static final LoggerEx LOG = TagLoggers.EXEC_CORE.createSubLogger("TagProviderRpc");


    /**
     * Returned once for every path in a property-write group when the session lacks tag-edit
     * permission, so the result list still has one code per requested path.
     */
    private static final QualityCode DENIED_TAG_EDIT = QualityCode.Bad_AccessDenied.derive("Insufficient tag edit permissions");

    /**
     * Serializer for the JSON branch of getTagExport.
     */
    private static final Gson TAG_GSON = TagGson.create();

    /**
     * Prefers the project's own tag manager; a null from the project manager means the project has
     * none, and the gateway-wide manager is used instead.
     */
    protected TagManager getTagManager(GatewayContext context, String projectName) {
        TagManager tagManager = context.getProjectManager().getProjectTagManager(projectName);
        if (tagManager == null) {
            return context.getTagManager();
        }
        else{
            return tagManager;
        }
    }

    /**
     * Returns an empty context when there is no session or no "authUser" attribute. Otherwise the
     * context is built from that user's security levels. Every handler that passes security to the
     * tag system gets it from here.
     */
    @Nonnull
    private static SecurityContext getSecurityContext(@Nullable final HttpSession session) {
        if (session == null) {
            return SecurityContext.emptyContext();
        }
        ClientReqSession.User clientUser = (ClientReqSession.User) session.getAttribute("authUser");
        if (clientUser == null) {
            return SecurityContext.emptyContext();
        }
        ImmutableCollection<SecurityLevelConfig> securityLevels = clientUser.getSecurityLevels();
        return SecurityContext.fromSecurityLevels(securityLevels);
    }

    /**
     * Blocks until the asynchronous browse finishes. A failure inside the future surfaces as
     * ExecutionException.
     */
    @GatewayFunction
    public Results<NodeDescription> browse(GatewayContext context, HttpSession session, String projectName, TagPath tagPath, BrowseFilter filter)
        throws ExecutionException, InterruptedException {

        final SecurityContext security = getSecurityContext(session);

        return getTagManager(context, projectName).browseAsync(tagPath, filter, security).get();
    }

    /**
     * Reads through the project-resolved tag manager and blocks for the values.
     */
    @GatewayFunction
    public List<QualifiedValue> read(GatewayContext context, HttpSession session, String projectName, List<TagPath> tagPaths)
        throws ExecutionException, InterruptedException {

        final SecurityContext security = getSecurityContext(session);

        return getTagManager(context, projectName).readAsync(tagPaths, security).get();
    }

    /**
     * Only an attribute equal to the String "true" counts. A Boolean attribute does not match, and
     * the session must not be null.
     */
    private static boolean isDesigner(HttpSession session) {
        return "true".equals(session.getAttribute("isDesigner"));
    }

    /**
     * Returns false, after logging, when the project is missing. When the "tag-edit" permission is
     * enabled, it returns true if no roles are required or if any requirement reports GRANTED for
     * the user's roles and zones. In every other case, including a disabled permission, it logs a
     * warning and returns false.
     */
    private static boolean hasTagEditPermission(GatewayContext context, HttpSession session, String project) {
        ClientReqSession.User clientUser = (ClientReqSession.User) session.getAttribute("authUser");
        GlobalProps props;
        try {
            props = context.getProjectManager().getProjectProps(project);
        }
        catch (ProjectNotFoundException e){
            LOG.error("Project not found", e);
            return false;
        }

        // If the permission is not enabled, control skips this block and reaches the warning and
        // false.
        if (props.isPermissionEnabled("tag-edit")) {
            List<ZoneRoleRequirement> requiredRoles = props.getRequiredClientRolesAsList("tag-edit");
            if (requiredRoles.isEmpty()) {
                return true;
            }
            Collection<String> userRoles = clientUser.getRoles();
            // Zones are copied into a List because checkAccess is given a list.
            List<String> userZones = new ArrayList<>(clientUser.getSecurityZones());

            for (ZoneRoleRequirement requirement : requiredRoles) {
                if (ZoneRoleRequirement.PermissionResult.GRANTED.equals(requirement.checkAccess(userRoles, userZones))) {
                    return true;
                }
            }
        }
        LOG.warn(String.format(
            "Client permission denied for user %s: key=%s",
            clientUser.getUserName(),
                "tag-edit")
        );
        return false;
    }

    /**
     * Gives QualifiedValue inputs a refreshed timestamp through
     * BasicQualifiedValue.updateTimestamp. Any other object is returned unchanged.
     */
    protected Object updateTimestampIfQV(Object value) {
        if (value instanceof QualifiedValue) {
            return BasicQualifiedValue.updateTimestamp((QualifiedValue) value);
        }
        else {
            return value;
        }
    }


    /**
     * Designer sessions write every path in one tagManager call. Other sessions have their paths
     * grouped by property. Groups whose property is present and not Value need tag-edit
     * permission. Value writes, meaning no property or the Value property, get QualifiedValue
     * timestamps refreshed first. Group results are combined by GroupMapCollate. Every path is
     * audited in the finally block whether or not the write succeeded.
     */
    @GatewayFunction
    public List<QualityCode> write(GatewayContext context, HttpSession session, String projectName, List<TagPath> tagPaths, List<Object> values)
        throws ExecutionException, InterruptedException {

        final SecurityContext security = getSecurityContext(session);

        // Stays null if anything throws before a result arrives. getStatus then reports
        // BAD_INTERNAL_ERROR for every audited path.
        List<QualityCode> results = null;
        try {
            if (isDesigner(session)) {
                TagManager tagManager = getTagManager(context, projectName);
                results = tagManager.writeAsync(tagPaths, values, security).get();
            }
            else {
                results =  GroupMapCollate.groupMapCollateIndexed(
                    tagPaths,
                    (path) -> Optional.of(path).map(TagPath::getProperty),
                    (prop) -> {
                        // Worked cases: a path whose property is Value, and a path with no
                        // property, both take the else branch below. A path with any other
                        // property takes this branch and needs tag-edit permission.
                        if (!prop.isEmpty() && (!Objects.equals(WellKnownTagProps.Value, prop.get()))) {
                            return (items) -> {
                                // Each item keeps its original index, so values are fetched by
                                // that index. The values list must line up with tagPaths by
                                // position.
                                List<TagPath> groupPaths = items.stream().map(IndexedValue::getValue).collect(Collectors.toList());
                                List<Object> groupValues =
                                    items.stream().map(IndexedValue::getIndex).map(values::get).collect(Collectors.toList());

                                // Permission is checked once per group, not once per path.
                                boolean hasTagEditPermission = hasTagEditPermission(context, session, projectName);

                                if (hasTagEditPermission) {
                                    TagManager tagManager = getTagManager(context, projectName);
                                    return tagManager.writeAsync(groupPaths, groupValues, security);
                                }
                                else {
                                    // Example: a denied group of 3 paths yields 3 copies of
                                    // DENIED_TAG_EDIT, and nothing is written for them.
                                    return CompletableFuture.completedFuture(Collections.nCopies(items.size(), DENIED_TAG_EDIT));
                                }
                            };
                        }
                        else {
                            return (items) -> {
                                List<TagPath> groupPaths = items.stream().map(IndexedValue::getValue).collect(Collectors.toList());
                                List<Object> groupValues =
                                    items.stream().map(IndexedValue::getIndex).map(values::get).map(this::updateTimestampIfQV).collect(
                                        Collectors.toList());
                                TagManager tagManager = getTagManager(context, projectName);

                                return tagManager.writeAsync(groupPaths, groupValues, security);
                            };
                        }
                    }).get();
            }
        } finally {
            // audit
            audit(
                context,
                projectName,
                session,
                getStatus(results),
                AuditAction.TagWrite,
                tagPaths,
                i -> {
                    // The audit value is the bare value inside a QualifiedValue, or the object
                    // itself, turned into a string.
                    Object value = values.get(i);
                    if (value instanceof QualifiedValue) {
                        value = ((QualifiedValue) value).getValue();
                    }
                    return TypeUtilities.toString(value);
                });
        }
        return results;
    }

    /**
     * Does nothing when the project has no audit profile. Otherwise it builds one record for each
     * index of paths. statusAtIndex and valueAtindex are called with that same index, so both must
     * cover paths.size() entries.
     */
    private static void audit(
        GatewayContext context,
        String projectName,
        HttpSession session,
        Function<Integer, AuditStatus> statusAtIndex,
        AuditAction action,
        List<TagPath> paths,
        Function<Integer, String> valueAtindex
    ) {
        AuditProfile audit = context.getAuditManager()
            .getProfileForProject(projectName);

        if (audit != null) {
            // Falls back to AuditContext.UNKNOWN when the audit manager has no current context.
            AuditContext auditContext = context.getAuditManager().getAuditContext().orElseGet(AuditContext.UNKNOWN);
            // The originating system is the audit context path extended with the project name.
            String qualifiedPath = auditContext.getPath()
                .extend("project", projectName)
                .toString();

            IntStream.range(0, paths.size()).forEach(i -> {
                AuditRecord record = auditContext.toRecordBuilder()
                    .setAction(action.toString())
                    .setActionTarget(paths.get(i).toString())
                    .setActionValue(valueAtindex.apply(i))
                    .setOriginatingSystem(qualifiedPath)
                    .setStatusCode(statusAtIndex.apply(i).getRawValue())
                    .build();

                // A failure on one record is logged with the project in the MDC, and the remaining
                // records are still attempted.
                try {
                    audit.audit(record);
                }
                catch (Exception ex) {
                    try (LoggerEx.MDCClosable c = LOG.mdcPutClosable("project", projectName)) {
                        LOG.error("Error auditing: " + record, ex);
                    }
                }
            });
        }
    }

    /**
     * A null code list means the operation failed before producing results, so every index maps to
     * BAD_INTERNAL_ERROR. Otherwise a good code maps to GOOD and any other code to BAD. An index
     * past the list's end throws.
     */
    @Nonnull
    private static Function<Integer, AuditStatus> getStatus(@Nullable List<QualityCode> codes) {
        return i -> {
            if (codes == null) {
                return AuditStatus.BAD_INTERNAL_ERROR;
            }
            else {
                return codes.get(i).isGood() ? AuditStatus.GOOD : AuditStatus.BAD;
            }
        };
    }

    /**
     * Paths are split by source through mapToProvider and sent as one request per provider. The
     * models are concatenated in HashMap key order, which is not the input order. A missing
     * provider throws IllegalArgumentException from getTagProvider.
     */
    @GatewayFunction
    public List<TagConfigurationModel> getTagConfigs(GatewayContext context, HttpSession session, String projectName, List<TagPath> tagPaths, boolean recursive)
        throws Exception {

        List<TagConfigurationModel> editModels = new ArrayList<>(tagPaths.size());

        Map<String, List<TagPath>> providerMap = mapToProvider(tagPaths);

        for (String providerName : providerMap.keySet()) {
            TagProvider provider = getTagProvider(context, providerName, projectName);
            List<TagConfigurationModel> providerModels = provider.getTagConfigsAsync(providerMap.get(providerName), recursive, false).get();
            editModels.addAll(providerModels);
        }

        return editModels;
    }

    /**
     * Records the paths and the cut flag in this session's clipboard, using the gateway-wide tag
     * manager.
     */
    @GatewayFunction
    public void copyTagsToClipboard(GatewayContext context, HttpSession session, String projectName, List<TagPath> tagPaths, boolean removeOriginalTags) {
        final SessionTagClipboard clipboard = SessionTagClipboard.getOrCreate(session);
        clipboard.setCopyOrCut(context.getTagManager(), tagPaths, removeOriginalTags);
    }

    /**
     * Any exception is swallowed and an empty list is returned, but the finally block audits
     * first. Trace: if getOrCreate throws, paths is still the empty list and codes is null, so
     * audit is called with no paths and writes no records. If paste returns an empty list,
     * auditing is skipped entirely.
     */
    @GatewayFunction
    @ClientProtected(id = "tag-edit")
    public List<QualityCode> pasteFromClipboard(GatewayContext context, HttpSession session, String projectName, TagPath destination) {
        final SecurityContext security = getSecurityContext(session);

        List<TagPath> paths = Collections.emptyList();
        // Holds null until paste returns, which lets the finally block tell a failed paste apart
        // from a completed one.
        AtomicReference<List<QualityCode>> results = new AtomicReference<>(null);
        boolean isCut = false;
        try {
            SessionTagClipboard clipboard = SessionTagClipboard.getOrCreate(session);
            results.set(clipboard.paste(context.getTagManager(), destination, security));
            paths = clipboard.getPaths();
            // A clipboard that reports no cut state is audited as cut=false.
            isCut = clipboard.isCut().orElse(false);
        }
        catch (Exception ex) {
            return Collections.emptyList();
        }
        finally {
            // audit
            List<QualityCode> codes = results.get();
            // Audits when paste failed (null) or produced at least one code. An empty code list
            // writes nothing.
            if (codes == null || !codes.isEmpty()) {
                String actionString = String.format("dest=%s, cut=%b", destination, isCut);
                audit(
                    context,
                    projectName,
                    session,
                    getStatus(codes),
                    AuditAction.TagMove,
                    paths,
                    i -> actionString);
            }
        }
        return results.get();
    }

    /**
     * Saves through the provider resolved by providerName. Audit targets are each configuration's
     * path with its source replaced by providerName, and the audited value is the configuration's
     * toString.
     */
    @GatewayFunction
    @ClientProtected(id = "tag-edit")
    public List<QualityCode> saveTagConfigs(GatewayContext context, HttpSession session, String projectName, String providerName, List<TagConfiguration> tagEdits, CollisionPolicy collisionPolicy)
        throws Exception {
        AtomicReference<List<QualityCode>> results = new AtomicReference<>(null);

        final SecurityContext security = getSecurityContext(session);

        try {
            TagProvider provider = getTagProvider(context, providerName, projectName);
            results.set(provider.saveTagConfigsAsync(tagEdits, collisionPolicy, security).get());
        } finally {
            audit(
                context,
                projectName,
                session,
                getStatus(results.get()),
                AuditAction.TagEdit,
                tagEdits.stream()
                    .map(c -> new SourceAlteredTagPath(c.getPath(), providerName))
                    .collect(Collectors.toList()),
                i -> tagEdits.get(i).toString());
        }
        return results.get();
    }

    /**
     * Uses the gateway-wide tag manager rather than the project-resolved one. Every audit record
     * shares one string that describes destination, copy flag and policy.
     */
    @GatewayFunction
    @ClientProtected(id = "tag-edit")
    public List<QualityCode> moveTags(GatewayContext context, HttpSession session, String projectName, List<TagPath> tagPaths, TagPath destination, Boolean copy, CollisionPolicy collisionPolicy)
        throws Exception {
        AtomicReference<List<QualityCode>> results = new AtomicReference<>(null);

        final SecurityContext security = getSecurityContext(session);

        try {
            results.set(context.getTagManager().moveTagsAsync(
                tagPaths,
                destination,
                copy,
                collisionPolicy,
                security
            ).get());
        } finally {
            String actionString = String.format("dest=%s, copy=%b, policy=%s", destination, copy, collisionPolicy);
            audit(
                context,
                projectName,
                session,
                getStatus(results.get()),
                AuditAction.TagMove,
                tagPaths,
                i -> actionString);
        }

        return results.get();

    }


    /**
     * Only the first code of the rename result is kept. An empty list leaves the result null,
     * which is audited as BAD_INTERNAL_ERROR and returned as null.
     */
    @GatewayFunction
    @ClientProtected(id = "tag-edit")
    public QualityCode renameTag(GatewayContext context, HttpSession session, String projectName, TagPath tagPath, String newName, CollisionPolicy collisionPolicy)
        throws Exception {
        // Wrapped in AtomicReference because the audit status lambda below reads it, and a
        // captured local must be effectively final.
        AtomicReference<QualityCode> results = new AtomicReference<>(null);

        final SecurityContext security = getSecurityContext(session);

        try {
            List<QualityCode> qc = context.getTagManager().renameTag(
                tagPath,
                newName,
                collisionPolicy,
                security
            ).get();
            results.set(qc.isEmpty() ? null : qc.get(0));
        } finally {
            String actionString = String.format("tag=%s, newName=%s, policy=%s", tagPath.toStringFull(), newName, collisionPolicy);
            audit(
                context,
                projectName,
                session,
                i -> results.get() == null
                    ? AuditStatus.BAD_INTERNAL_ERROR
                    : (results.get().isGood() ? AuditStatus.GOOD : AuditStatus.BAD),
                AuditAction.TagRename,
                Collections.singletonList(tagPath),
                i -> actionString);
        }

        return results.get();
    }

    /**
     * Paths are aggregated by source, and each provider removes its own set. A missing provider
     * gives that set a Bad_NotFound result while the other sets still run. Any other exception
     * leaves results null, so every path is audited as BAD_INTERNAL_ERROR.
     */
    @GatewayFunction
    @ClientProtected(id = "tag-edit")
    public List<QualityCode> removeTagConfigs(GatewayContext context, HttpSession session, String projectName, List<TagPath> tagPaths)
        throws Exception {
        AtomicReference<List<QualityCode>> results = new AtomicReference<>(null);
        final SecurityContext security = getSecurityContext(session);

        try {
            OperationAggregator<TagPath, String, QualityCode> opAgg = new OperationAggregator<>();

            opAgg.put(tagPaths, TagPath::getSource);

            for (AggregationSet<TagPath, String, QualityCode> aggregationSet : opAgg) {
                try {
                    TagProvider provider = getTagProvider(context, aggregationSet.getKey(), projectName);
                    aggregationSet.setResults(provider.removeTagConfigsAsync(aggregationSet.getValues(), security).get());
                }
                catch (IllegalArgumentException notFound) {
                    aggregationSet.setErrorResult(QualityCode.Bad_NotFound.derive(String.format("Provider '%s' not found", aggregationSet.getKey())));
                }
            }
            results.set(opAgg.getResults());
        } finally {
            audit(
                context,
                projectName,
                session,
                getStatus(results.get()),
                AuditAction.TagDelete,
                tagPaths,
                i -> "");
        }

        return results.get();
    }

    /**
     * Same per-provider split as getTagConfigs. Codes are concatenated in HashMap key order, and
     * no audit is written.
     */
    @GatewayFunction
    @ClientProtected(id = "tag-edit")
    public List<QualityCode> reinitializeTags(GatewayContext context, HttpSession session, String projectName, List<TagPath> tagPaths)
        throws Exception {

        List<QualityCode> results = new ArrayList<>();

        Map<String, List<TagPath>> providerMap = mapToProvider(tagPaths);

        for (String providerName : providerMap.keySet()) {
            TagProvider provider = getTagProvider(context, providerName, projectName);
            results.addAll(provider.reinitializeTagsAsync(providerMap.get(providerName)).get());
        }

        return results;
    }

    /**
     * Example: paths with sources a, b, a give {a=[first, third], b=[second]}. Input order is kept
     * within each list. A blank source forms its own key, and getTagProvider later resolves it to
     * the project default.
     */
    private static Map<String,List<TagPath>> mapToProvider(List<TagPath> tagPaths) {
        Map<String, List<TagPath>> providerMap = new HashMap<>();

        // group each tag path by their provider name to bulk these requests
        for (TagPath path : tagPaths) {
            String provider = path.getSource();
            // A new list is created for the first path of each source. Putting back a list that is
            // already mapped is harmless.
            List<TagPath> paths = providerMap.getOrDefault(path.getSource(), new ArrayList<>());
            paths.add(path);
            providerMap.put(provider, paths);
        }
        return providerMap;
    }


    @GatewayFunction
    public List<TagGroupConfiguration> getTagGroups(GatewayContext context, HttpSession session, String projectName, String providerName)
        throws Exception {
        // A blank providerName resolves to the project's default provider.
        TagProvider provider = getTagProvider(context, providerName, projectName);
        return provider.getTagGroupsAsync().get();
    }

    @GatewayFunction
    @ClientProtected(id = "tag-edit")
    public List<QualityCode> saveTagGroups(GatewayContext context, HttpSession session, String projectName, String providerName, List<TagGroupConfiguration> tagGroups)
        throws Exception {
        // Not audited, unlike tag configuration edits.
        TagProvider provider = getTagProvider(context, providerName, projectName);
        return provider.saveTagGroupsAsync(tagGroups).get();
    }

    @GatewayFunction
    @ClientProtected(id = "tag-edit")
    public List<QualityCode> removeTagGroups(GatewayContext context, HttpSession session, String projectName, String providerName, List<String> tagGroupNames)
        throws Exception {
        TagProvider provider = getTagProvider(context, providerName, projectName);
        return provider.removeTagGroupsAsync(tagGroupNames).get();
    }

    @GatewayFunction
    public TagProviderProps getProperties(GatewayContext context, HttpSession session, String projectName, String providerName)
        throws Exception {
        TagProvider provider = getTagProvider(context, providerName, projectName);
        return provider.getPropertiesAsync().get();
    }

    /**
     * Providers whose properties cannot be fetched are logged and dropped, so the list can be
     * shorter than the number of providers.
     */
    @GatewayFunction
    public List<TagProviderProps> getAllProperties(GatewayContext context, HttpSession session, String projectName) {
        return context.getTagManager().getTagProviders().stream().map(p -> {
            try {
                return p.getPropertiesAsync().get();
            }
            catch (Exception e) {
                try (LoggerEx.MDCClosable c = LOG.mdcPutClosable("project", projectName)) {
                    LOG.error("Error retrieving tag provider properties.", e);
                }
                return null;
            }
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    @GatewayFunction
    public TagDiagnostics getTagDiagnostics(GatewayContext context, HttpSession session, String projectName, TagPath path)
        throws Exception {
        // The provider comes from the path's own source, which falls back to the default when
        // blank.
        TagProvider provider = getTagProvider(context, path.getSource(), projectName);
        return provider.getDiagnosticsAsync(path).get();
    }

    @GatewayFunction
    public TagProviderInformation getStatusInformation(GatewayContext context, HttpSession session, String projectName, String providerName)
        throws Exception {
        TagProvider provider = getTagProvider(context, providerName, projectName);
        return provider.getStatusInformation().get();
    }



    /**
     * Resolves a blank name to the project default. Throws IllegalArgumentException instead of
     * returning null, which removeTagConfigs relies on.
     */
    @Nonnull
    private TagProvider getTagProvider(GatewayContext context, String providerName, String projectName) {
        String p = coalesceProviderName(context, projectName, providerName);
        TagProvider provider = context.getTagManager().getTagProvider(p);
        if (provider == null) {
            throw new IllegalArgumentException(String.format("Provider not found: %s", p));
        }
        return provider;
    }

    @GatewayFunction
    public ConfigurationPropertyModel getTagConfigModel(GatewayContext context, HttpSession session, String projectName, String provider)
        throws Exception {
        // Passes the provider name straight through, without coalescing it to the default.
        return getTagManager(context, projectName).getTagConfigModelAsync(provider).get();
    }

    @GatewayFunction
    public ConfigurationPropertyModel getTagGroupConfigModel(GatewayContext context, HttpSession session, String projectName, String provider)
        throws Exception {
        return getTagManager(context, projectName).getTagGroupConfigModelAsync(provider).get();
    }

    /**
     * Returns the provider's future without blocking, so the import completes asynchronously.
     */
    @GatewayFunction
    @ClientProtected(id = "tag-edit")
    @AsyncFunction
    public CompletableFuture<List<QualityCode>> importTags(GatewayContext context, HttpSession session, String projectName, TagPath tagPath, String importText, String importType, CollisionPolicy policy) {
        TagProvider provider = getTagProvider(context, tagPath.getSource(), projectName);
        final SecurityContext security = getSecurityContext(session);

        return provider.importTagsAsync(tagPath, importText, importType, policy, security);
    }

    /**
     * tagPaths must be non-empty and share one parent folder. The provider is taken from the first
     * path only. The "xml" export type writes XML; any other value produces JSON.
     */
    @GatewayFunction
    public String getTagExport(GatewayContext context, HttpSession session, String projectName, List<TagPath> tagPaths, boolean recursive, String exportType) throws Exception {
        JsonArray rootObject = new JsonArray();
        TagPath parentPath = null;
        TagProvider provider = null;
        boolean isSingle = (tagPaths.size() == 1);

        // All selected paths must share the same parent folder; the provider is taken from the first one.
        for (TagPath tagPath : tagPaths) {
            // The first path sets the reference parent and the provider. Every later path is only
            // compared against that parent.
            if (parentPath == null) {
                parentPath = tagPath.getParentPath();
                provider = getTagProvider(context, tagPath.getSource(), projectName);
            }
            else if (!tagPath.getParentPath().equals(parentPath)) {
                throw new Exception(String.format("For export, all selected tags must be located under the same parent folder. Exception thrown on tag path '%s'", tagPath.toStringFull()));
            }
        }

        // All paths go to the first path's provider.
        List<TagConfigurationModel> editModels = provider.getTagConfigsAsync(tagPaths, recursive, true).get();

        String ret;
        if ("xml".equals(exportType)) {
            XmlExporter exporter = new XmlExporter();
            StringWriter writer = new StringWriter();
            exporter.exportTags(writer, editModels);
            ret = writer.toString();
        }
        else {
            // Models whose JSON conversion returns null are left out of the export.
            for (TagConfigurationModel editModel : editModels) {
                JsonObject editJson = TagUtilities.toJsonObject(editModel);
                if (editJson != null) {
                    rootObject.add(editJson);
                }
            }

            JsonObject json;

            // Example: one selected path produces that tag's object alone. Two or more produce an
            // object holding the array under the EncodingProps.Tags name.
            if (isSingle) {
                json = rootObject.get(0).getAsJsonObject();
            }
            else {
                json = new JsonObject();
                json.add(EncodingProps.Tags.getName(), rootObject);
            }

            ret = TAG_GSON.toJson(json);
        }

        return ret;
    }

    @GatewayFunction
    public long manageSubscriptions(GatewayContext context, HttpSession session, String projectName, List<TagPath> tagPaths, boolean isRemove, boolean isFullDefinition) {
        // The subscription state belongs to the ClientSessionSubscriptionManager tied to this
        // gateway context. This call only forwards the request.
        return ClientSessionSubscriptionManager.get(context).manageSubscriptions(session, projectName, tagPaths, isRemove, isFullDefinition);
    }

    @GatewayFunction
    public void cancelSubscription(GatewayContext context, HttpSession session, String projectName) {
        ClientSessionSubscriptionManager.get(context).cancelSubscription(session, projectName);
    }

    /**
     * Returns true immediately for any session scope other than 2. With scope 2 it resolves the
     * provider and fetches its properties, then returns true. A missing provider or a failed fetch
     * throws instead.
     */
    @GatewayFunction
    public boolean canEditProvider(GatewayContext context, HttpSession session, String projectName, String providerStr)
        throws Exception {
        final int applicationScope = getSessionScope(session);
        if (applicationScope != 2) {
            return true;
        }
        TagProvider provider = getTagProvider(context, providerStr, projectName);
        if (provider != null) {
            TagProviderProps props = provider.getPropertiesAsync().get();
        }

        return true;
    }

    @GatewayFunction
    @ClientProtected(id = "tag-edit")
    public Results<BrowseElement> browseTagDataSources(GatewayContext context, HttpSession session, String projectName, String provider, BrowseElement root, BrowseFilter filter)
        throws Exception {

        return context.getTagManager()
            .browseTagDataSourcesAsync(coalesceProviderName(context, projectName, provider), root, filter).get();
    }


    /**
     * Shared by every session, so OPC import entries from all clients live in one cache.
     */
    private static final OpcImportManager OPC_IMPORT_MANAGER = new OpcImportManager();

    /**
     * Resolves a blank folder source to the default provider, then checks canEditProvider. If not
     * permitted, it shows a warning and drops any cached import for these arguments. Otherwise it
     * runs the cached import with the session's security context.
     */
    @GatewayFunction
    @ClientProtected(id = "tag-edit")
    public void importReferenceTags(GatewayContext context, HttpSession session, String projectName, TagPath folderPath, CollisionPolicy policy, List<BrowseElement> elements)
        throws Exception {

        // Check to see if we have permissions to add an OPC tag to this provider
        folderPath = coalesceProviderName(context, projectName, folderPath);
        // The folder's source is used here because it has already been coalesced, so it is never
        // blank unless the project is missing.
        boolean permitted = canEditProvider(context, session, projectName, folderPath.getSource());
        if (!permitted) {
            // Display error
            try (LoggerEx.MDCClosable c = LOG.mdcPutClosable("project", projectName)) {
                showWarning(BundleUtil.i18n("Tags.NotAllowedToAddTags"), session);
            }
        }

        if (permitted) {
            final SecurityContext securityContext = getSecurityContext(session);
            // Needs the same folder, policy and elements as a prior getImportOpcCount call to
            // reuse that cached import. Otherwise a new one is loaded.
            OPC_IMPORT_MANAGER.importItems(context, folderPath, policy, elements, securityContext);
        }
        else {
            OPC_IMPORT_MANAGER.cancelImport(context, folderPath, policy, elements);
        }
    }


    @GatewayFunction
    public void requestTagGroupExecution(GatewayContext context, HttpSession session, String projectName, String providerName, String tagGroup)
        throws Exception {
        // The cast requires the provider to be a TagProviderImpl, and a different provider type
        // throws ClassCastException. The error message below reports the name as passed, not the
        // coalesced one.
        TagProviderImpl tagProvider = (TagProviderImpl) context.getTagManager().getTagProvider(coalesceProviderName(context, projectName, providerName));
        if (tagProvider == null) {
            throw new Exception(String.format("Tag provider '%s' not found", providerName));
        }
        tagProvider.getTagGroupManager().requestExecution(tagGroup);
        try (LoggerEx.MDCClosable c = LOG.mdcPutClosable("project", projectName)) {
            LOG.debugf("Requested execution of tag group '%s'", tagGroup);
        }
    }

    @GatewayFunction
    public List<QualifiedValue> storeAnnotations(GatewayContext context, HttpSession session, String projectName, List<Annotation> annotations) {
        // Annotations are logged at trace before storing and at debug with the results after.
        LOG.tracef("Store annotations: %s", annotations);
        List<QualifiedValue> res = context.getTagHistoryManager().storeAnnotations(annotations);
        LOG.debugf("Annotations stored: %s, results: %s", annotations, res);
        return res;
    }

    /**
     * The finally block logs the elapsed time even when the query throws.
     */
    @GatewayFunction
    public List<Annotation> queryAnnotations(GatewayContext context, HttpSession session, String projectName, List<Path> paths, Date start, Date end, TypeFilter filter) {
        final long opStart = System.currentTimeMillis();
        LOG.tracef("Starting queryAnnotations. Paths=%s, Start=%s, End=%s, Filter=%s",
            paths, start, end, filter);
        try {
            return context.getTagHistoryManager().queryAnnotations(paths, start, end, filter);
        } finally {
            LOG.tracef("Finished annotation query in %s", FormatUtil.formatDurationSince(opStart));
        }

    }

    /**
     * Always logs at error level. Only a ClientReqSession session also receives a warning
     * notification.
     */
    protected void showWarning(String errorMessage, HttpSession session) {
        LOG.error(errorMessage);
        if (session instanceof ClientReqSession) {
            ((ClientReqSession) session).addNotification("", "warning", errorMessage);
        }
    }

    /**
     * Returns the empty string, after logging, when the project does not exist.
     */
    public static String getDefaultProvider(GatewayContext context, String projectName) {
        try {
            return context.getProjectManager().getProjectProps(projectName).getDefaultSQLTagsProviderName();
        } catch (ProjectNotFoundException e) {
            LOG.error("Project not found", e);
            return "";
        }
    }

    /**
     * Null, empty and whitespace-only names all fall back to the project default.
     */
    protected String coalesceProviderName(GatewayContext context, String projectName, String provider) {
        if (StringUtils.isBlank(provider)) {
            return getDefaultProvider(context, projectName);
        }
        else {
            return provider;
        }
    }

    /**
     * A path with a blank source is wrapped so that its source becomes the project default; other
     * paths are returned as is.
     */
    protected TagPath coalesceProviderName(GatewayContext context, String projectName, TagPath path) {
        if (StringUtils.isBlank(path.getSource())) {
            return new SourceAlteredTagPath(path, getDefaultProvider(context, projectName));
        }
        else {
            return path;
        }
    }

    protected int getSessionScope(HttpSession session) {
        return Gateway.getSessionScope(session);
    }

    /**
     * Returns 0, after showing a warning, when editing is not permitted. Otherwise it loads or
     * reuses the cached import for these exact arguments and returns its total count, so a
     * following importReferenceTags with equal arguments uses the same entry.
     */
    @GatewayFunction
    public int getImportOpcCount(GatewayContext context, HttpSession session, String projectName, TagPath folderPath, CollisionPolicy policy, List<BrowseElement> elements)
        throws Exception {
        int count = 0;
        // Check to see if we have permissions to add an OPC tag to this provider
        folderPath = coalesceProviderName(context, projectName, folderPath);
        boolean permitted = canEditProvider(context, session, projectName, folderPath.getSource());
        if (!permitted) {
            // Display error
            try (LoggerEx.MDCClosable c = LOG.mdcPutClosable("project", projectName)) {
                showWarning(BundleUtil.i18n("Tags.NotAllowedToAddTags"), session);
            }
        }

        if (permitted) {
            count = OPC_IMPORT_MANAGER.getImportCount(context, folderPath, policy, elements);
        }
        return count;
    }

    /**
     * Only a null source falls back to the default; a blank string is used as given. This builds a
     * new transfer and caches it, replacing any entry with an equal key.
     */
    @GatewayFunction
    public int getOpcTransferCount(GatewayContext context, HttpSession session, String projectName, String source, List<BrowseElement> elements) {
        if (source == null) {
            source = getDefaultProvider(context, projectName);
        }
        return OPC_IMPORT_MANAGER.getElementCount(context, source, elements);
    }

    /**
     * Removes the cached transfer keyed by source and elements with a null policy, the same key
     * getOpcTransferCount used.
     */
    @GatewayFunction(asyncInvocation = true)
    public void cancelOpcTransfer(GatewayContext context, HttpSession session, String projectName, String source, List<BrowseElement> elements) {
        if (source == null) {
            source = getDefaultProvider(context, projectName);
        }
        OPC_IMPORT_MANAGER.cancelTransfer(context, new BasicTagPath(source), elements);
    }

    @GatewayFunction(asyncInvocation = true)
    public void cancelOpcImport(GatewayContext context, HttpSession session, String projectName, TagPath folderPath, CollisionPolicy policy, List<BrowseElement> elements) {
        // Coalesces the folder the same way importReferenceTags does, so both build equal keys for
        // the same request.
        OPC_IMPORT_MANAGER.cancelImport(context, coalesceProviderName(context, projectName, folderPath), policy, elements);
    }

    @GatewayFunction
    @Nullable
    public String getElementTreeJson(GatewayContext context, HttpSession session, String projectName, String source, List<BrowseElement> elements)
        throws Exception {

        // Only a null source is replaced here, matching getOpcTransferCount, so both build the
        // same cache key.
        if (source == null) {
            source = getDefaultProvider(context, projectName);
        }
        return OPC_IMPORT_MANAGER.getElementTreeJson(context, new BasicTagPath(source), elements);
    }

    @GatewayFunction
    public List<String> getTagProviders(GatewayContext context, HttpSession session, String projectName) {
        return context.getTagManager().getTagProviderNames();
    }

    @GatewayFunction
    public Results<Result> browseHistoricalTagsAsync(GatewayContext context, HttpSession session, String projectName, QualifiedPath root, BrowseFilter filter) {
        return context.getTagHistoryManager().browseHistoricalTags(root, filter);
    }


    /**
     * Import flow: getImportCount loads an OpcItemImport into CACHE, and importItems executes it
     * and then removes it. Transfer flow uses keys with a null policy: getElementCount stores an
     * OpcElementTransfer, and getElementTreeJson takes it out or builds a new one.
     */
    private static class OpcImportManager {
        /**
         * Measured in minutes by the cache builder.
         */
        private static final long CACHE_EXPIRATION = 1;

        void cancelImport(GatewayContext context, TagPath folderPath, CollisionPolicy policy, List<BrowseElement> elements) {
            OpcItemImportKey key = new OpcItemImportKey(context, folderPath, policy, elements);
            // cleanUp runs the cache's pending maintenance now instead of waiting for later cache
            // activity.
            CACHE.invalidate(key);
            CACHE.cleanUp();
        }

        public int getImportCount(GatewayContext context, TagPath folderPath, CollisionPolicy policy, List<BrowseElement> elements)
            throws Exception {
            OpcItemImportKey key = new OpcItemImportKey(context, folderPath, policy, elements);
            // Loads through the CacheLoader when no equal key is cached. A loader failure surfaces
            // as an exception from get.
            OpcItemImport itemImport = CACHE.get(key);
            return itemImport.getTotalCount();
        }

        public void importItems(GatewayContext context, TagPath folderPath, CollisionPolicy policy, List<BrowseElement> elements, SecurityContext securityContext) throws Exception {
            OpcItemImportKey key = new OpcItemImportKey(context, folderPath, policy, elements);

            OpcItemImport itemImport = CACHE.get(key);

            // If execute throws, the invalidation below is skipped and the entry stays until it
            // expires.
            itemImport.execute(securityContext);

            CACHE.invalidate(key);
            CACHE.cleanUp();
        }

        public int getElementCount(GatewayContext context, String source, List<BrowseElement> elements) {
            OpcItemImportKey key = new OpcItemImportKey(context, new BasicTagPath(source), null, elements);
            // Stored in a cache typed for OpcItemImport, so OpcElementTransfer must be a subtype
            // of it.
            OpcElementTransfer transfer = new OpcElementTransfer(context, source, elements);
            CACHE.put(key, transfer);

            return transfer.getTotalCount();
        }

        public void cancelTransfer(GatewayContext context, TagPath sourcePath, List<BrowseElement> elements) {
            OpcItemImportKey key = new OpcItemImportKey(context, sourcePath, null, elements);
            CACHE.invalidate(key);
            CACHE.cleanUp();
        }

        public String getElementTreeJson(GatewayContext context, TagPath sourcePath, List<BrowseElement> elements) throws Exception {
            OpcItemImportKey key = new OpcItemImportKey(context, sourcePath, null, elements);

            // The entry is read and then removed, so each cached transfer serves at most one tree
            // request.
            OpcElementTransfer transfer = (OpcElementTransfer) CACHE.getIfPresent(key);
            CACHE.invalidate(key);
            CACHE.cleanUp();

            // A missing transfer (expired, collected, or never counted) is rebuilt from the source
            // and elements.
            if (transfer == null) {
                transfer = new OpcElementTransfer(context, sourcePath.getSource(), elements);
            }

            return transfer.getElementTreeJson();
        }

        /**
         * Key for the cache.
         */
        private static class OpcItemImportKey {
            private final GatewayContext context;
            private final TagPath rootFolder;
            private final CollisionPolicy policy;
            private final List<BrowseElement> elements;

            OpcItemImportKey(GatewayContext context, TagPath rootFolder, CollisionPolicy policy, List<BrowseElement> elements) {
                this.context = context;
                this.rootFolder = rootFolder;
                this.policy = policy;
                if (elements == null) {
                    this.elements = null;
                } else {
                    // The list is copied so that later changes to the caller's list cannot change
                    // this key's equality or hash.
                    this.elements = new ArrayList<>(elements);
                }
            }

            @Override
            public boolean equals(Object obj) {
                boolean equal = false;
                if (obj instanceof OpcItemImportKey) {
                    OpcItemImportKey importKey = (OpcItemImportKey) obj;
                    // Contexts are compared by instance token rather than by identity.
                    equal = Objects.equals(context.getInstanceToken(), importKey.context.getInstanceToken());
                    equal &= Objects.equals(importKey.rootFolder, rootFolder);
                    equal &= Objects.equals(policy, importKey.policy);
                    equal &= Objects.equals(elements, importKey.elements);
                }
                return equal;
            }

            @Override
            public int hashCode() {
                int hash = 17;
                hash = 31 * hash + (context.getInstanceToken() == null ? 0 : context.getInstanceToken().hashCode());
                // The folder is hashed through toStringFull while equals uses TagPath.equals.
                // Folders that are equal must share a full string for cache lookups to find the
                // entry.
                hash = 31 * hash + (rootFolder == null ? 0 : rootFolder.toStringFull().hashCode());
                hash = 31 * hash + (policy == null ? 0 : policy.hashCode());
                hash = 31 * hash + (elements == null ? 0 : elements.hashCode());
                return hash;
            }
        }

        /**
         * A loading cache for validating and importing tags. Entries expire once they have not been accessed for
         * {@link #CACHE_EXPIRATION} minutes.
         */
        private static final LoadingCache<OpcItemImportKey, OpcItemImport> CACHE = CacheBuilder.newBuilder()
            .weakValues()
            .expireAfterAccess(CACHE_EXPIRATION, TimeUnit.MINUTES)
            .build(
                new CacheLoader<OpcItemImportKey, OpcItemImport>() {
                    @Override
                    public OpcItemImport load(@Nonnull OpcItemImportKey key) {
                        // Builds the import from the key's own fields, including its copied
                        // element list. Because the cache holds weak values, an entry can vanish
                        // once nothing else references it, and the next get loads a fresh one.
                        return new OpcItemImport(key.context, key.rootFolder, key.policy, key.elements);
                    }
                });
    }
}
