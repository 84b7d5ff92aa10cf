/*
 * Serves tag requests that arrive from other servers over the gateway network: reads, writes,
 * browsing, diagnostics, tag and tag-group configuration, imports, queries and value
 * subscriptions. Each public operation first checks provider access or edit rights against the
 * class security config, then chooses a tag security context and forwards the call to the local
 * tag manager or provider. Reads, writes and moves split their inputs into allowed and denied
 * items and merge the results back by position. Writes, config saves, moves and deletions each
 * produce one audit record per path. Subscriptions live in an inner SubscriptionManager, keyed by
 * callback server and intent; a periodic validation task expires them, re-checks security and
 * pushes value changes back to the caller through a message queue.
 */
package com.garvozo.ignition.gateway.tags.distributed.server;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TagPathUtils;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.audit.AuditRecord;
import com.garvozo.ignition.common.auth.security.level.ReservedSecurityLevel;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.ConfigurationPropertyModel;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.opc.BrowseElement;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;
import com.garvozo.ignition.common.tags.config.TagGroupConfiguration;
import com.garvozo.ignition.common.tags.config.model.TagReferencePath;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.SecurityTagPath;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProvider;
import com.garvozo.ignition.common.tags.model.TagProviderInformation;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.tags.paths.SourceAlteredTagPath;
import com.garvozo.ignition.common.tags.query.TagQueryFilter;
import com.garvozo.ignition.common.tags.status.TagDiagnostics;
import com.garvozo.ignition.common.util.AuditStatus;
import com.garvozo.ignition.common.util.CRCUtil;
import com.garvozo.ignition.common.util.Futures;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.audit.AuditAction;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.audit.AuditProfile;
import com.garvozo.ignition.gateway.audit.AuditRecordBuilder;
import com.garvozo.ignition.gateway.authentication.securityzones.IdentityTraits;
import com.garvozo.ignition.gateway.gan.security.GatewayNetworkSecurityManager;
import com.garvozo.ignition.gateway.gan.security.SecuredEntity;
import com.garvozo.ignition.gateway.gan.security.SecuredEntityImplementation;
import com.garvozo.ignition.gateway.licensing.EdgePlugin;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.distributed.server.TagProviderSecurityConfig;
import com.garvozo.ignition.gateway.sqltags.distributed.server.TagProviderSecurityConfigFactory;
import com.garvozo.ignition.gateway.sqltags.distributed.server.TagProviderSecurityDescFactory;
import com.garvozo.ignition.gateway.tags.TagCreatorProvider;
import com.garvozo.ignition.gateway.tags.distributed.TagProviderService2;
import com.garvozo.ignition.gateway.tags.distributed.common.SecureSubscriptionUpdate;
import com.garvozo.ignition.gateway.tags.distributed.common.SecureValueChange;
import com.garvozo.ignition.gateway.tags.distributed.common.SubscriptionUpdate;
import com.garvozo.ignition.gateway.tags.distributed.common.ValueChange;
import com.garvozo.ignition.gateway.tags.model.GatewayTagProvider;
import com.garvozo.metro.api.CallableEntityUtils;
import com.garvozo.metro.api.DiagnosticIdentifier;
import com.garvozo.metro.api.Message;
import com.garvozo.metro.api.MessageQueue;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerInterface;
import com.garvozo.metro.api.security.SecurityContextThreadLocal;
import com.garvozo.metro.impl.Server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

@SecuredEntity(
    id = "TagProvider",
    nameKey = "gan.security.services.tagprovider.name",
    configPropDescriptionFactory = TagProviderSecurityDescFactory.class,
    configFactory = TagProviderSecurityConfigFactory.class
)
public class TagProviderServiceImpl2 implements TagProviderService2,
                                                SecuredEntityImplementation<TagProviderSecurityConfig, Void> {

    /**
     * Idle limit for a subscription, in milliseconds: 3600000 ms is one hour.
     * Subscription.internalValidation drops a subscription when more time than this has passed
     * since its last modify or validate call.
     */
    protected static final Long SESSION_TIMEOUT = 3600000L;

    /**
     * Period handed to the execution manager for the periodic SUB_VALIDATION task; 10 * 1000 gives
     * 10000.
     */
    protected static final int SUB_VALIDATION_TIMER = 10 * 1000;

    /**
     * One shared value with no payload and Bad_AccessDenied quality. It is returned in read
     * results and pushed to subscribers for paths whose provider may not be read.
     */
    private static final QualifiedValue QV_ACCESS_DENIED = new BasicQualifiedValue(null, QualityCode.Bad_AccessDenied);
    /**
     * Per-item result used when a provider lookup gives nothing, or gives a provider of the wrong
     * kind.
     */
    private static final QualityCode PROV_NOT_FOUND = QualityCode.Bad_NotFound;

    /**
     * Process-wide counter that gives each Subscription instance a distinct suffix in its log id,
     * so a restarted or re-created subscription with the same key can be told apart in logs.
     */
    protected static final AtomicLong SUB_ID = new AtomicLong();


    /**
     * Every tag manager, audit, security zone and network call in this class and its inner classes
     * goes through this gateway context.
     */
    GatewayContext context;
    /**
     * Owns all value subscriptions. It is created and started in the constructor and stopped by
     * shutdown().
     */
    SubscriptionManager subManager;
    LoggerEx logger = LoggerEx.newBuilder().build("GatewayNetwork.Local.Tags.Service");

    public TagProviderServiceImpl2(GatewayContext context) {
        this.context = context;

        // The manager is started straight away, so its periodic validation task is registered as
        // soon as the service exists.
        subManager = new SubscriptionManager();
        subManager.startup();
    }

    /**
     * Unregisters the validation task and tears down every live subscription, which unsubscribes
     * their tags and destroys their queues.
     */
    public void shutdown() {
        subManager.shutdown();
    }

    @Override
    public TagProviderProps getProperties(String provider) {
        // An unknown provider is not an error here: the caller gets properties that carry only the
        // requested name, marked as disabled.
        TagProvider p = context.getTagManager().getTagProvider(provider);
        if (p == null) {
            return new TagProviderProps.Builder().name(provider).isEnabled(false).build();
        }
        return Futures.getSafe(p.getPropertiesAsync());
    }

    @Override
    public List<String> getProviders() {
        logger.debugf("getProviders()");
        // Lists only the provider names the current caller may read. If the edition check in
        // isEditionAllowed fails, canRead denies everything and the list is empty.
        return context.getTagManager().getTagProviderNames().stream().filter(this::canAccessProvider)
            .collect(Collectors.toList());
    }

    /**
     * Builds the local tag security context for the calling thread. Without an impersonation role
     * it holds only the SecurityZones reserved level, with the caller's current zones as children.
     * With a role it holds that single role plus the same zones.
     */
    protected SecurityContext getCurrentTagSecurityContext() {
        String impersonationRole = getClassSecurityConfig().getImpersonationRole();

        // The zones are copied once and used in both branches.
        ImmutableSet<String> zones = ImmutableSet.copyOf(context.getSecurityZoneManager().getZonesForCurrentContext());
        if (StringUtils.isBlank(impersonationRole)) {
            SecurityLevelConfig securityZonesNode =
                ReservedSecurityLevel.SecurityZones.withChildren(zones.toArray(String[]::new));
            return SecurityContext.fromSecurityLevels(ImmutableSet.of(securityZonesNode));
        }
        ImmutableSet<String> roles = ImmutableSet.of(impersonationRole);
        return SecurityContext.fromRolesAndZones(roles, zones);
    }

    @Override
    public List<QualifiedValue> read(List<TagPath> paths, SecurityContext security) {
        logger.debugf("read() : %s", paths);
        // Results are assembled by position. Denied slots are filled now, and null slots are
        // filled later from the batch result in order.
        QualifiedValue[] ret = new QualifiedValue[paths.size()];
        List<TagPath> allowed = new ArrayList<>();
        // Example: for paths [a, b, c] where b's provider may not be read, ret becomes [null,
        // DENIED, null] and allowed becomes [a, c].
        for (int i = 0; i < paths.size(); i++) {
            if (!canAccessProvider(paths.get(i).getSource())) {
                ret[i] = QV_ACCESS_DENIED;
            }
            else {
                allowed.add(paths.get(i));
            }
        }

        List<QualifiedValue> allowedRet;

        try {
            // All allowed paths go to the tag manager in one batch. The merge below expects one
            // result per allowed path, in the same order.
            allowedRet = context.getTagManager().readAsync(allowed, securityContext(security)).get();
        }
        catch (Exception e) {
            logger.error("Error executing tag read for remote request.", e);
            // Any failure, whether from the read itself or from waiting on it, turns into the same
            // Error_Exception quality for every allowed path, carrying the exception message.
            QualityCode err = QualityCode.Error_Exception.derive(e.getMessage());
            allowedRet = Collections.nCopies(allowed.size(), new BasicQualifiedValue(null, err));
        }

        // pos walks allowedRet while i walks ret. In the example, slot 0 gets allowedRet[0] and
        // slot 2 gets allowedRet[1], so the result is [va, DENIED, vc].
        int pos = 0;
        for (int i = 0; i < ret.length; i++) {
            if (ret[i] == null) {
                ret[i] = allowedRet.get(pos++);
            }
        }

        return Arrays.asList(ret);
    }

    /**
     * Remote service versions 4 and above may send their own security levels. The same threshold
     * decides whether subscription updates carry a security hash.
     */
    private static boolean isTrustRemoteSecuritySupported(int remoteVersion) {
        return remoteVersion >= 4;
    }

    /**
     * Reads the version from the calling thread's network security context. A caller that sends no
     * version is reported as Integer.MAX_VALUE, so it counts as supporting this.
     */
    private boolean isTrustRemoteSecuritySupported() {
        return isTrustRemoteSecuritySupported(getRemoteVersion());
    }

    /**
     * Chooses the tag security context for a forwarded call. The caller's own context is used only
     * when its version supports it and the provider security config is set to trust remote
     * security levels. In every other case the locally built zone or role context is used.
     */
    private SecurityContext securityContext(@Nullable SecurityContext security) {
        if (isTrustRemoteSecuritySupported()) {
            boolean trustRemoteSecurityLevels = getClassSecurityConfig().getTrustRemoteSecurityLevels();
            if (trustRemoteSecurityLevels) {
                // Strip out the tag reference path
                return security == null ? SecurityContext.emptyContext() : security.replaceTagReferencePath(null);
            }
        }
        return getCurrentTagSecurityContext();
    }

    @Override
    public List<QualityCode> write(List<TagPath> writes, List<QualifiedValue> values, SecurityContext security) {
        logger.debugf("write() : %s", writes);

        // Same positional merge as read(), but each slot holds a write result code.
        QualityCode[] ret = new QualityCode[writes.size()];

        List<TagPath> allowedPath = new ArrayList<>();
        List<Object> allowedVal = new ArrayList<>();


        for (int i = 0; i < writes.size(); i++) {
            TagPath p = writes.get(i);
            // Value writes and property writes are checked against different permissions in
            // hasWriteAccess, so one batch can come back partly denied.
            if (!hasWriteAccess(p)) {
                ret[i] = QualityCode.Bad_AccessDenied;
            }
            else {
                allowedPath.add(p);
                // Allowed values go through updateTimestamp before they are written. The audit
                // below records the original values.
                allowedVal.add(BasicQualifiedValue.updateTimestamp(values.get(i)));
            }
        }

        List<QualityCode> wr;
        try {
            wr = context.getTagManager().writeAsync(allowedPath, allowedVal, securityContext(security)).get();
        }
        catch (Exception e) {
            logger.error("Error executing tag write for remote request.", e);
            QualityCode err = QualityCode.Error_Exception.derive(e.getMessage());
            // A failed batch marks every allowed write with the exception's Error_Exception code.
            // Denied slots keep Bad_AccessDenied.
            wr = Collections.nCopies(allowedPath.size(), err);
        }

        int pos = 0;
        for (int i = 0; i < ret.length; i++) {
            if (ret[i] == null) {
                ret[i] = wr.get(pos++);
            }
        }

        List<QualityCode> qualityCodes = Arrays.asList(ret);

        // The audit covers every requested path, not only the allowed ones. Denied writes are
        // therefore recorded with BAD status from their Bad_AccessDenied code.
        audit(context,
            security,
            logger,
            getStatus(qualityCodes),
            AuditAction.TagWrite,
            writes,
            (index) -> TypeUtilities.toString(values.get(index)));
        return qualityCodes;
    }

    /**
     * Writes one audit record for each path. The record takes its status and value from the
     * index-based functions, and its origin details from the network security context bound to the
     * current thread. An exception from one record is logged and does not stop the others.
     */
    private static void audit(GatewayContext context,
                              SecurityContext securityContext,
                              LoggerEx logger,
                              Function<Integer, AuditStatus> statusAtIndex,
                              AuditAction action,
                              List<TagPath> paths,
                              Function<Integer, String> valueAtindex) {
        // Without a gateway audit profile, nothing is recorded at all.
        AuditProfile audit = context.getAuditManager().getGatewayAuditProfile();
        if (audit != null) {
            // Source server id, hostname and IP are keys the network layer puts into the thread's
            // security context. Each is used only if it is a String.
            Object source = SecurityContextThreadLocal.instance().get().get("src_id");
            Object sourceHostname = SecurityContextThreadLocal.instance().get().get("src_hostname");
            Object sourceIp = SecurityContextThreadLocal.instance().get().get("src_ip");
            // If no audit context is present, an unknown(0) context is used as the base for every
            // record.
            AuditContext auditContext = context.getAuditManager().getAuditContext().orElseGet(AuditContext.unknown(0));
            // The actor is the first non-null "user" entry found across the reference maps of the
            // tag reference path's locations. With no reference path, or no user entry, the record
            // has no actor.
            Optional<String> actor = Optional
                .ofNullable(securityContext.getTagReferencePath())
                .map(TagReferencePath::getLocations)
                .stream()
                .flatMap(Collection::stream)
                .map(location -> location.getCompleteReferenceMap().get("user"))
                .filter(Objects::nonNull)
                .findFirst();

            // Requests made with a system-level context are never audited, even though the details
            // above have already been gathered.
            if (securityContext.isSystem()) {
                return; // skip auditing system level operations
            }

            IntStream.range(0, paths.size())
                .forEach(i -> {

                    AuditRecordBuilder builder = auditContext.toRecordBuilder()
                        .setAction(action.toString())
                        .setActionTarget(paths.get(i).toString())
                        .setActionValue(valueAtindex.apply(i))
                        .setOriginatingContext(1)
                        .setStatusCode(statusAtIndex.apply(i).getRawValue());

                    if (source instanceof String origSystem) {
                        builder.setOriginatingSystem(ServerId.fromString(origSystem).getServerName());
                    }
                    // A hostname takes precedence over an IP address when both are present.
                    if (sourceHostname instanceof String hostname) {
                        builder.setActorHost(hostname);
                    }
                    else if (sourceIp instanceof String hostIp) {
                        builder.setActorHost(hostIp);
                    }

                    actor.ifPresent(builder::setActor);

                    AuditRecord record = builder.build();
                    try {
                        audit.audit(record);
                    }
                    catch (Exception ex) {
                        logger.error("Error auditing: " + record, ex);
                    }

                });
        }
    }

    /**
     * Returns a per-index status lookup for audit(). A null result list maps every index to
     * BAD_INTERNAL_ERROR. Otherwise a good quality code maps to GOOD and any other code maps to
     * BAD.
     */
    private static @NonNull Function<Integer, AuditStatus> getStatus(@Nullable List<QualityCode> codes) {
        return (i) -> {
            if (codes == null) {
                return AuditStatus.BAD_INTERNAL_ERROR;
            }
            return codes.get(i).isGood() ? AuditStatus.GOOD : AuditStatus.BAD;
        };
    }

    @Override
    public Results<NodeDescription> browse(TagPath tagPath, BrowseFilter filter, SecurityContext security) {
        // Throws SecurityException before any browsing when the provider may not be read.
        checkProviderAccess(tagPath.getSource());

        logger.debugf("browse('%s')", tagPath);
        return Futures.getSafe(context.getTagManager().browseAsync(tagPath, filter, securityContext(security)));
    }

    @Override
    public Results<BrowseElement> browseTagDataSources(String provider,
                                                       BrowseElement root,
                                                       BrowseFilter filter) {
        // The provider must be readable, but this browse passes no security context to the tag
        // manager.
        checkProviderAccess(provider);
        return Futures.getSafe(context.getTagManager().browseTagDataSourcesAsync(provider, root, filter));
    }

    /**
     * modifySubscription, cancelSubscription and validateSubscription are thin pass-throughs. All
     * subscription state and locking live in SubscriptionManager.
     */
    @Override
    public void modifySubscription(String callbackServer,
                                   String callbackIntent,
                                   long currentId,
                                   SecurityTagPath[] addedPaths,
                                   SecurityTagPath[] removedPaths) {
        subManager.modifySubscription(callbackServer, callbackIntent, currentId, addedPaths, removedPaths);
    }

    @Override
    public void cancelSubscription(String callbackServer, String callbackIntent) {
        subManager.cancelSubscription(callbackServer, callbackIntent);
    }

    @Override
    public SubscriptionState validateSubscription(String callbackServer, String callbackIntent, long currentId,
                                                  long crc) {
        return subManager.validateSubscription(callbackServer, callbackIntent, currentId, crc);
    }

    @Override
    public TagDiagnostics getTagDiagnostics(TagPath tagPath) {
        checkProviderAccess(tagPath.getSource());
        return Futures.getSafe(context.getTagManager().getDiagnosticsAsync(tagPath));
    }

    /**
     * Builds, but does not throw, the exception the config methods use when a provider is missing
     * or of an unsupported kind.
     */
    private static IllegalArgumentException providerNotFound(String provider) {
        return new IllegalArgumentException(String.format("Provider '%s' not found", provider));
    }

    // ==============================================================================================
    // Tag configuration
    // ==============================================================================================

    @Override
    public List<TagConfigurationModel> getTagConfigs(String provider,
                                                     List<TagPath> tagPaths,
                                                     boolean recursive,
                                                     boolean localPropsOnly) {
        // A read-only operation: getCheckedProvider checks read access and throws
        // SecurityException if it is denied. A provider that passes the check but is not
        // registered becomes an IllegalArgumentException.
        TagProvider p = getCheckedProvider(provider, false);
        if (p == null) throw providerNotFound(provider);
        return Futures.getSafe(p.getTagConfigsAsync(tagPaths,
            recursive,
            localPropsOnly));
    }

    @Override
    public List<QualityCode> saveTagConfigs(String provider,
                                            List<TagConfiguration> tagEdits,
                                            CollisionPolicy collisionPolicy,
                                            SecurityContext security) {
        // The check runs before any security check. Every edit gets the same Bad_Unsupported code,
        // so the result list still has one entry per edit.
        if (isEightOneRequest()) {
            // Tag config edits coming from an 8.1 gateway are rejected.
            return eightOneUnsupportedEdit(tagEdits.size());
        }

        // Edit rights are checked for each distinct provider named inside the edited paths, and
        // then for the provider argument itself. The first provider that fails throws
        // SecurityException, and no edits are applied.
        checkAllForEdit(tagEdits.stream()
            .map(TagConfiguration::getPath)
            .collect(Collectors.toList()));
        TagProvider p = getCheckedProvider(provider, true);
        // An unknown provider yields PROV_NOT_FOUND for every edit rather than an exception.
        if (p == null) return Collections.nCopies(tagEdits.size(), PROV_NOT_FOUND);

        List<QualityCode> results = Futures.getSafe(p.saveTagConfigsAsync(tagEdits,
            collisionPolicy, securityContext(security)));

        audit(context, security, logger,
            getStatus(results),
            AuditAction.TagEdit,
            tagEdits.stream()
                .map(c -> new SourceAlteredTagPath(c.getPath(), provider))
                .collect(Collectors.toList()),
            (i) -> tagEdits.get(i).toString());

        return results;
    }

    /**
     * Builds one Bad_Unsupported code per edit, all carrying the same message.
     */
    private List<QualityCode> eightOneUnsupportedEdit(int count) {
        return Collections.nCopies(count,
            QualityCode.Bad_Unsupported.derive("Editing tag configs from 8.1 is not supported."));
    }

    /**
     * True only when the calling server's id is present in the thread's security context, that
     * server is known to the network manager as a Server, and its serializer is "java". A missing
     * id, an unknown server or another ServerInterface type all leave "UNKNOWN", so the answer is
     * false.
     */
    public boolean isEightOneRequest() {
        com.garvozo.metro.api.security.SecurityContext sCtx = SecurityContextThreadLocal.instance().get();
        String serverIdStr = (String)sCtx.get("src_id");
        String serializer = "UNKNOWN";
        if (serverIdStr != null) {
            ServerId sourceId = ServerId.fromString(serverIdStr);
            ServerInterface si = IgnitionGateway.get().getGatewayNetworkManager().getServerIfKnown(sourceId);

            if (si instanceof Server server) {
                serializer = server.getSerializer();
            }
        }
        return "java".equals(serializer);
    }

    @Override
    public List<QualityCode> moveTags(String provider,
                                      List<TagPath> tags,
                                      TagPath destination,
                                      CollisionPolicy collisionPolicy,
                                      SecurityContext security) {
        TagProvider p = getCheckedProvider(provider, true);
        // Moving is only done through GatewayTagProvider. A null provider fails this instanceof
        // test too, so both cases give PROV_NOT_FOUND for every tag.
        if (!(p instanceof GatewayTagProvider)) return Collections.nCopies(tags.size(), PROV_NOT_FOUND);
        List<QualityCode> results =
            Futures.getSafe(((GatewayTagProvider)p).moveTagsAsync(tags, destination, collisionPolicy,
                securityContext(security)));
        // Built once and used as the audit value for every moved tag; copy is always recorded as
        // false here.
        String actionString = String.format("dest=%s, copy=%b, policy=%s", destination, false, collisionPolicy);
        audit(context, security, logger,
            getStatus(results),
            AuditAction.TagMove,
            tags,
            (i) -> actionString);
        return results;
    }

    @Override
    public List<QualityCode> removeTagConfigs(String provider,
                                              List<TagPath> tagPaths,
                                              SecurityContext security) {
        TagProvider p = getCheckedProvider(provider, true);
        // A missing provider gives one PROV_NOT_FOUND per path. Deletions are audited with an
        // empty value string.
        if (p == null) return Collections.nCopies(tagPaths.size(), PROV_NOT_FOUND);
        List<QualityCode> results = Futures.getSafe(p.removeTagConfigsAsync(tagPaths, securityContext(security)));
        audit(context, security, logger,
            getStatus(results),
            AuditAction.TagDelete,
            tagPaths,
            (i) -> "");
        return results;
    }

    @Override
    public List<TagGroupConfiguration> getTagGroups(String provider) {
        TagProvider p = getCheckedProvider(provider, false);
        if (p == null) throw providerNotFound(provider);
        return Futures.getSafe(p.getTagGroupsAsync());
    }

    @Override
    public List<QualityCode> saveTagGroups(String provider,
                                           List<TagGroupConfiguration> tagGroups,
                                           SecurityContext security) {
        // Group saves and removals need edit rights, like tag edits. Unlike tag edits, they write
        // no audit records.
        TagProvider p = getCheckedProvider(provider, true);
        if (p == null) return Collections.nCopies(tagGroups.size(), PROV_NOT_FOUND);
        return Futures.getSafe(p.saveTagGroupsAsync(tagGroups, securityContext(security)));
    }

    @Override
    public List<QualityCode> removeTagGroups(String provider,
                                             List<String> tagGroupNames,
                                             SecurityContext security) {
        TagProvider p = getCheckedProvider(provider, true);
        if (p == null) return Collections.nCopies(tagGroupNames.size(), PROV_NOT_FOUND);
        return Futures.getSafe(p.removeTagGroupsAsync(tagGroupNames, securityContext(security)));
    }

    @Override
    public ConfigurationPropertyModel getTagGroupConfigModel(String provider) {
        TagProvider p = getCheckedProvider(provider, false);
        if (p == null) throw providerNotFound(provider);
        return Futures.getSafe(p.getTagGroupConfigModelAsync());
    }

    @Override
    public void requestTagGroupExecution(String provider, String tagGroupName) {
        TagProvider p = getCheckedProvider(provider, false);
        if (p == null) throw providerNotFound(provider);
        p.requestTagGroupExecution(tagGroupName);
    }

    @Override
    public ConfigurationPropertyModel getTagConfigModel(String provider) {
        TagProvider p = getCheckedProvider(provider, false);
        if (p == null) throw providerNotFound(provider);
        return Futures.getSafe(p.getTagConfigModelAsync());
    }

    @Override
    public List<QualityCode> importTagsAsync(TagPath basePath, String importText, String importType,
                                             CollisionPolicy cp, SecurityContext security) {
        TagProvider p = getCheckedProvider(basePath.getSource(), true);
        // Imports return a single PROV_NOT_FOUND, not one code per item, because the number of
        // tags in the import text is unknown at this point.
        if (p == null) return Collections.singletonList(PROV_NOT_FOUND);
        return Futures.getSafe(p.importTagsAsync(basePath, importText, importType,
            cp, securityContext(security)));
    }

    @Override
    public List<QualityCode> importTagsZippedAsync(TagPath basePath, byte[] importData, String importType,
                                                   CollisionPolicy cp, SecurityContext security) {
        // The provider is taken from the base path's source, and edit rights are checked for it,
        // as in importTagsAsync.
        TagProvider p = getCheckedProvider(basePath.getSource(), true);
        if (p == null) return Collections.singletonList(PROV_NOT_FOUND);
        CompletableFuture<List<QualityCode>> result =
            p.importTagsZippedAsync(basePath, importData, importType, cp,
                securityContext(security));
        return Futures.getSafe(result);
    }

    @Override
    public Results<NodeDescription> creatorBrowse(String provider, String session, TagPath tagPath, boolean single, SecurityContext security) {
        TagProvider p = getCheckedProvider(provider, true);
        if (p == null) throw providerNotFound(provider);
        // Only providers that implement TagCreatorProvider support creator sessions. Any other
        // provider is reported as not found.
        if (p instanceof TagCreatorProvider tagCreatorProvider) {
            CompletableFuture<Results<NodeDescription>> future =
                tagCreatorProvider.creatorBrowse(session, tagPath, single, securityContext(security));
            // A null browse result is replaced with an Error_Exception result, so callers always
            // receive a Results object.
            return Objects.requireNonNullElseGet(Futures.getSafe(future),
                () -> Results.error(QualityCode.Error_Exception));
        }
        throw providerNotFound(provider);
    }

    @Override
    public PropertySet creatorModify(String provider, String session, PropertySet changes, SecurityContext security) {
        TagProvider p = getCheckedProvider(provider, true);
        if (p == null) throw providerNotFound(provider);
        if (p instanceof TagCreatorProvider tagCreatorProvider) {
            CompletableFuture<PropertySet> future =
                tagCreatorProvider.creatorModify(session, changes, securityContext(security));
            // A null modify result is replaced with a new, empty BasicPropertySet.
            return Objects.requireNonNullElseGet(Futures.getSafe(future),
                BasicPropertySet::new);
        }
        throw providerNotFound(provider);
    }

    @Override
    public Integer getTagCount(String provider) {
        TagProvider p = getCheckedProvider(provider, false);
        if (p == null) throw providerNotFound(provider);
        // The count comes from the provider's status information, not from browsing the tags.
        return Futures.getSafe(p.getStatusInformation().thenApply(TagProviderInformation::getTagCount));
    }

    @Override
    public Results<NodeDescription> query(String provider, TagQueryFilter filter,
                                          SecurityContext security) {
        TagProvider p = getCheckedProvider(provider, false);
        if (p == null) throw providerNotFound(provider);
        // Queries are only supported on GatewayTagProvider. Other providers give an error result,
        // not an exception.
        if (p instanceof GatewayTagProvider) {
            return Futures.getSafe(((GatewayTagProvider)p).queryAsync(filter,
                securityContext(security)));
        }
        return Results.error(PROV_NOT_FOUND);
    }

    /**
     * Read access for the current caller, using the class-level security config. It also fails on
     * any edition or plugin combination that isEditionAllowed rejects.
     */
    public boolean canAccessProvider(String name) {
        return canRead(name, this.getClassSecurityConfig());
    }

    /**
     * Runs the access check matching the operation, edit rights or read rights, and throws
     * SecurityException on failure. After the check passes it can still return null when no
     * provider of that name is registered.
     */
    public TagProvider getCheckedProvider(String name, boolean edit) {
        if (edit) {
            checkForEdit(name);
        }
        else {
            checkProviderAccess(name);
        }
        return context.getTagManager().getTagProvider(name);
    }

    public void checkProviderAccess(String name) {
        if (!canAccessProvider(name)) {
            throw new SecurityException(
                String.format("Security settings do not allow access to tag provider '%s'.", name));
        }
    }

    /**
     * Decides write rights for one target path. A value write, or a write to the path with no
     * property, needs write permission on the provider. A write to any other property needs edit
     * permission. A failed edition check denies everything and is logged through logOncePerMinute.
     */
    protected boolean hasWriteAccess(TagPath targetPath) {
        if (!isEditionAllowed()) {
            LogUtil.logOncePerMinute(logger, Level.WARN, Level.DEBUG,
                "Plugin missing: an Edge plugin that allows remote tag writing is not available on this Edge gateway.");
            return false;
        }
        if (TagPathUtils.isValueOrNullProp(targetPath)) {
            // value writes need write permission, other properties need edit permission
            return getClassSecurityConfig().canWrite(targetPath.getSource());
        }
        else {
            return getClassSecurityConfig().canEdit(targetPath.getSource());
        }
    }

    /**
     * Providers are deduplicated first, so each one is checked only once, no matter how many paths
     * name it.
     */
    protected void checkAllForEdit(List<TagPath> paths) {
        Set<String> provs = paths.stream().map(TagPath::getSource).collect(Collectors.toSet());
        for (String prov : provs) {
            checkForEdit(prov);
        }
    }

    protected void checkForEdit(TagPath path) {
        checkForEdit(path.getSource());
    }

    /**
     * Throws SecurityException, with a message specific to the failure, when the edition lacks a
     * qualifying plugin or the provider denies editing.
     */
    protected void checkForEdit(String prov) {
        if (!isEditionAllowed()) {
            throw new SecurityException(
                "Plugin missing: an Edge plugin that allows remote tag editing is not available on this Edge gateway.");
        }
        if (!getClassSecurityConfig().canEdit(prov)) {
            throw new SecurityException(String.format(
                "Access Denied. Remote tag editing is not allowed for provider '%s'.", prov));
        }
    }

    /**
     * @return the remote version. If this is not found, we assume the remote is newest.
     */
    protected int getRemoteVersion() {
        com.garvozo.metro.api.security.SecurityContext sCtx = SecurityContextThreadLocal.instance().get();
        // The stored value is cast straight to int. When "svc_version" is absent, the result is
        // Integer.MAX_VALUE.
        return (int)sCtx.getOrDefault("svc_version", Integer.MAX_VALUE);
    }

    /**
     * Takes the security config as a parameter so subscriptions can test a freshly loaded config
     * against a provider name, instead of the calling thread's config.
     */
    public boolean canRead(String provider, TagProviderSecurityConfig provSec) {
        if (!isEditionAllowed()) {
            LogUtil.logOncePerMinute(logger, Level.WARN, Level.DEBUG,
                "Plugin missing: an Edge plugin that allows remote tag reading is not available on this Edge gateway.");
            return false;
        }
        return provSec.canRead(provider);
    }

    /**
     * Remote tag access requires a non-Edge edition, or an Edge gateway with a qualifying plugin.
     */
    protected boolean isEditionAllowed() {
        // Any one condition is enough: one of the three editions, or one of the three plugins
        // being available in this context.
        return PlatformEdition.isStandard() ||
            PlatformEdition.isMaker() ||
            PlatformEdition.isCloud() ||
            EdgePlugin.ENTERPRISE.isAvailable(context) ||
            EdgePlugin.SYNC.isAvailable(context) ||
            EdgePlugin.IIOT.isAvailable(context);
    }

    /**
     * Holds all value subscriptions, one per callback server and intent. The map is concurrent.
     * Periodic validation also holds the map's monitor while it iterates and removes entries.
     */
    protected class SubscriptionManager {
        LoggerEx logger = LoggerEx.newBuilder()
            .build("GatewayNetwork.Local.Services.TagProviderService.SubscriptionManager");

        /**
         * Keys come from key(), which lower-cases the key, so server and intent names are matched
         * case-insensitively.
         */
        final Map<String, Subscription> serverSubscriptions = Maps.newConcurrentMap();


        /**
         * Registers internalValidation to run every SUB_VALIDATION_TIMER. Without a context
         * nothing is scheduled, and subscriptions then never expire on their own.
         */
        public void startup() {
            if (context != null) {
                context.getExecutionManager()
                    .register("GWNetwork-TagProviderService2", "SUB_VALIDATION", this::internalValidation,
                        SUB_VALIDATION_TIMER);
            }
        }

        /**
         * Shuts down every subscription but leaves them in the map.
         */
        public void shutdown() {
            if (context != null) {
                context.getExecutionManager()
                    .unRegister("GWNetwork-TagProviderService2", "SUB_VALIDATION");
            }
            serverSubscriptions.values().forEach(Subscription::shutdown);
        }

        /**
         * Creates the subscription on first use. The constructor immediately builds its update
         * queue, using the remote version read from the calling thread. A different session id
         * means the remote side started over: restart() drops all paths and the queue, and then
         * the added and removed paths are applied to the fresh state.
         */
        public void modifySubscription(String callbackServer,
                                       String callbackIntent,
                                       long currentId,
                                       SecurityTagPath[] addedPaths,
                                       SecurityTagPath[] removedPaths) {
            Subscription s = serverSubscriptions.computeIfAbsent(key(callbackServer, callbackIntent),
                (k) -> new Subscription(k, ServerId.fromString(callbackServer), callbackIntent, currentId,
                    getRemoteVersion()));

            if (s.getSessionId() != currentId) {
                logger.debugf("Restarting session '%s/%s' for session id '%s'", callbackServer, callbackIntent,
                    currentId);
                s.restart(currentId);
            }

            s.modifyPaths(addedPaths, removedPaths);
        }

        public void cancelSubscription(String callbackServer, String callbackIntent) {
            cancelSubscription(key(callbackServer, callbackIntent));
        }

        /**
         * Removing the entry first means a concurrent lookup cannot find a subscription that is
         * being shut down. This method is also reached from a failed update delivery.
         */
        protected void cancelSubscription(String key) {
            Subscription s = serverSubscriptions.remove(key);
            if (s != null) {
                s.shutdown();
            }
        }

        /**
         * Called by the scheduled task. A subscription that reports invalid, because it expired or
         * failed a security check, is removed through the iterator and then shut down.
         */
        public void internalValidation() {
            synchronized (serverSubscriptions) {
                Iterator<Map.Entry<String, Subscription>> itr = serverSubscriptions.entrySet().iterator();

                while (itr.hasNext()) {
                    Subscription s = itr.next().getValue();
                    if (!s.internalValidation()) {
                        itr.remove();
                        s.shutdown();
                    }
                }
            }
        }

        /**
         * The Long id is unboxed when passed on to Subscription.validate. An unknown key tells the
         * remote side to rebuild its subscription.
         */
        public SubscriptionState validateSubscription(String callbackServer, String callbackIntent,
                                                      Long currentId, long crc) {

            Subscription s = serverSubscriptions.get(key(callbackServer, callbackIntent));
            return (s == null) ? SubscriptionState.UnknownSubscription : s.validate(crc, currentId);
        }

        /**
         * Example: ("GW-A", "Tags") gives "gw-a_tags".
         */
        protected String key(String callbackServer, String callbackIntent) {
            return (callbackServer + "_" + callbackIntent).toLowerCase();
        }

        /**
         * One remote subscriber's state. allPaths is every path it asked for. Paths whose provider
         * may be read are grouped in okProviderListeners and subscribed with the tag manager.
         * Denied paths are held in badProviderListeners, unsubscribed, so they can be moved over
         * if rights change. Changes to these collections happen under this object's monitor.
         */
        protected class Subscription {
            /**
             * key matches the manager's map key. logId adds a SUB_ID counter to it so log lines
             * from different instances can be told apart.
             */
            String key, logId;
            ServerId ssi;
            String callbackIntent;
            /**
             * Session id supplied by the remote side. It is compared in modifySubscription and
             * validate, and sent with every update.
             */
            long currentId;

            MessageQueue updateQueue;

            Set<SecurityTagPath> allPaths = new HashSet<>();
            private final ProviderListenerCollection okProviderListeners;
            private final ProviderListenerCollection badProviderListeners;

            /**
             * Cleared under the monitor in shutdown(). postUpdate and handleUpdateResult read it
             * to stop sending updates, or trying to cancel, once the subscription is closing.
             */
            volatile boolean running = false;

            int remoteVersion;
            /**
             * The network security context captured from the most recent request thread. Periodic
             * validation has no request thread of its own, so it uses this one.
             */
            com.garvozo.metro.api.security.SecurityContext secContext;

            /**
             * Last security config and tag context seen. internalValidation swaps in new ones and
             * compares them with the old to decide whether access moved or a resubscribe is
             * needed.
             */
            final AtomicReference<TagProviderSecurityConfig> tpscRef = new AtomicReference<>(null);
            final AtomicReference<SecurityContext> tagSecContextRef = new AtomicReference<>(null);

            /**
             * Updated on every modify or validate call. If it is older than SESSION_TIMEOUT, the
             * subscription is expired.
             */
            long lastValidation = System.currentTimeMillis();

            public Subscription(String key, ServerId subId, String callbackIntent, long currentId, int remoteVersion) {
                this.key = key;
                this.logId = String.format("%s:%s", key, SUB_ID.incrementAndGet());
                this.ssi = subId;
                this.currentId = currentId;
                this.callbackIntent = callbackIntent;
                this.remoteVersion = remoteVersion;
                // The listener collections must exist before startup() runs at the end of the
                // constructor.
                this.okProviderListeners = new ProviderListenerCollection(this);
                this.badProviderListeners = new ProviderListenerCollection(this);
                startup();
            }

            public long getSessionId() {
                return currentId;
            }

            /**
             * shutdown() clears all paths and listeners and destroys the queue, so after a restart
             * the subscription is empty. The next validate reports a CRC mismatch until the remote
             * side adds its paths again.
             */
            public void restart(long newSessionId) {
                shutdown();
                currentId = newSessionId;
                startup();
            }

            /**
             * Captures the caller's security context from the thread and counts the call as
             * activity for the session timeout.
             */
            protected void updateSecurityContext() {
                this.secContext = SecurityContextThreadLocal.instance().get();
                touchValidation();
            }

            protected void touchValidation() {
                lastValidation = System.currentTimeMillis();
            }

            /**
             * Captures the security context, config and tag context, then asks the remote server
             * for a queue built from TagValueQueue. The queue properties carry the session id and
             * the encoding flags that depend on the remote version. running is set only after the
             * queue exists.
             */
            public void startup() {
                updateSecurityContext();
                TagProviderSecurityConfig tpsc = getClassSecurityConfig();
                tpscRef.set(tpsc);
                SecurityContext tagSecContext = getTagSecurityContext(tpsc, secContext);
                tagSecContextRef.set(tagSecContext);
                Properties updateQueueProps = new Properties();
                updateQueueProps.setProperty("name", "_tagValuePublishing_");
                updateQueueProps.setProperty("synchronous", "true");
                updateQueueProps.setProperty("impl", TagValueQueue.class.getName());
                updateQueueProps.setProperty("_cur_sub_id", Long.toString(currentId));
                updateQueueProps.setProperty("_use_secure_values", Boolean.toString(useSecureUpdates()));
                updateQueueProps.setProperty("_use_ext_doc_codec", Boolean.toString(useExtDocCodec()));
                updateQueueProps.setProperty("friendlyName", "Tag Value Publishing");
                updateQueueProps.setProperty("description", "Handles tag value change events");
                updateQueue = context.getGatewayNetworkManager().getServer(ssi).createQueue(updateQueueProps);
                running = true;

                logger.debugf(
                    "[%s] Subscription created. Target queue is '%s'. Remote service version is: %s (current version: %s)",
                    logId, updateQueue.getId(), remoteVersion,
                    CallableEntityUtils.getCurrentVersion(TagProviderService2.class));
            }

            /**
             * Secure updates carry a security hash. Example: a remote at version 3 gets plain
             * ValueChange data, while version 4 or higher, or a remote with no reported version
             * (Integer.MAX_VALUE), gets SecureValueChange.
             */
            private boolean useSecureUpdates() {
                return isTrustRemoteSecuritySupported(remoteVersion);
            }

            /**
             * Example: version 5 gets the extended codec flag set to true. A remote with no
             * reported version (Integer.MAX_VALUE) gets false.
             */
            private boolean useExtDocCodec() {
                return remoteVersion < 8;
            }

            /**
             * running goes false first, under the monitor, so concurrent postUpdate calls stop
             * sending before the listeners and the queue are torn down. Only readable groups are
             * unsubscribed, since denied groups were never subscribed. Failures are logged, not
             * thrown.
             */
            public void shutdown() {
                try {
                    synchronized (this) {
                        running = false;

                        okProviderListeners.allValues()
                            .forEach((provider, allValue) -> context.getTagManager()
                                .unsubscribeAsync(
                                    allValue.tagPaths(), allValue.tagChangeListeners()));
                        okProviderListeners.clear();
                        allPaths.clear();

                        badProviderListeners.clear();

                        if (updateQueue != null) {
                            context.getGatewayNetworkManager().getServer(ssi)
                                .destroyQueue(updateQueue);
                        }
                    }

                    logger.debugf("[%s] Subscription canceled.", logId);
                }
                catch (Exception e) {
                    logger.errorf("[%s] Error shutting down subscription.", logId, e);
                }
            }

            /**
             * Same construction as getCurrentTagSecurityContext, but based on the stored network
             * context instead of the current thread. Example: with no config, the role is "", and
             * with no stored context the zone set is empty, so the result is a SecurityZones level
             * with no children.
             */
            private SecurityContext getTagSecurityContext(
                @Nullable TagProviderSecurityConfig tpsc,
                com.garvozo.metro.api.security.@Nullable SecurityContext secContext) {
                String impersonationRole = tpsc == null ? "" : tpsc.getImpersonationRole();
                final ImmutableSet<String> zones;
                if (secContext == null) {
                    zones = ImmutableSet.of();
                }
                else {
                    IdentityTraits identityTraits =
                        GatewayNetworkSecurityManager.securityContextToIdentityTraits(secContext);
                    zones =
                        ImmutableSet.copyOf(context.getSecurityZoneManager().getZonesFor(identityTraits));
                }
                if (StringUtils.isBlank(impersonationRole)) {
                    SecurityLevelConfig securityZonesNode =
                        ReservedSecurityLevel.SecurityZones.withChildren(zones.toArray(String[]::new));
                    return SecurityContext.fromSecurityLevels(ImmutableSet.of(securityZonesNode));
                }
                else {
                    ImmutableSet<String> roles = ImmutableSet.of(impersonationRole);
                    return SecurityContext.fromRolesAndZones(roles, zones);
                }
            }

            /**
             * Runs on the validation timer. It returns false when the session has expired or the
             * stored context no longer passes the entity access check, and the manager then
             * removes the subscription. Otherwise it reloads the security config and tag context
             * and applies any change to the live subscriptions before returning true.
             */
            public boolean internalValidation() {
                if (System.currentTimeMillis() - lastValidation > SESSION_TIMEOUT) {
                    logger.warnf(
                        "[%s] The subscription session has expired, no activity has expired after %s",
                        logId, FormatUtil.formatDurationSince(lastValidation));
                    return false;
                }

                try {
                    IgnitionGateway.get()
                        .getGatewayNetworkSecurityManager()
                        .checkEntityAccess(secContext, TagProviderServiceImpl2.class);
                }
                catch (Exception e) {
                    logger.warn(
                        String.format(
                            "[%s] Security validation exception occured, subscription is no longer valid.",
                            logId), e);
                    return false;
                }

                // The config is loaded for the stored network context, not for the thread running
                // the timer.
                TagProviderSecurityConfig newTpsc = getClassSecurityConfig(secContext);
                TagProviderSecurityConfig oldTpsc = tpscRef.getAndSet(newTpsc);
                SecurityContext newTagSecContext = getTagSecurityContext(newTpsc, secContext);
                SecurityContext oldTagSecContext = tagSecContextRef.getAndSet(newTagSecContext);

                // Access moves are gathered into toChange first and applied afterwards, so neither
                // collection is changed while its provider list is being iterated.
                synchronized (this) {
                    if (!Objects.equals(oldTpsc, newTpsc)) {
                        List<String> toChange = new ArrayList<>();

                        // Denied providers that the new config allows are subscribed; readable
                        // providers it now denies are unsubscribed and sent access-denied values.
                        for (String provider : badProviderListeners.providers()) {
                            if (canRead(provider, newTpsc)) {
                                logger.debugf(
                                    "Provider '%s' has been granted access rights, will subscribe tags to local system",
                                    provider);
                                toChange.add(provider);
                            }
                        }
                        toChange.forEach((p) -> providerAccessChanged(p, true));
                        toChange.clear();

                        for (String provider : okProviderListeners.providers()) {
                            if (!canRead(provider, newTpsc)) {
                                logger.debugf(
                                    "Provider '%s' access rights have been revoked, will unsubscribe tags from local system",
                                    provider);
                                toChange.add(provider);
                            }
                        }
                        toChange.forEach((p) -> providerAccessChanged(p, false));
                        toChange.clear();

                        // A change in the trust flag only counts when there was an earlier config
                        // to compare with. The first pass, with oldTpsc null, cannot trigger it.
                        boolean trustRemoteSecurityLevelsChanged =
                            (oldTpsc != null) &&
                                (oldTpsc.getTrustRemoteSecurityLevels() != newTpsc.getTrustRemoteSecurityLevels());

                        // If we've trusted the remote security context and that has changed, all bets are off.
                        // If we're now using our internal context or it has otherwise changed, unsubscribe
                        // from the old context and subscribe with the new.
                        if (trustRemoteSecurityLevelsChanged ||
                            (!newTpsc.getTrustRemoteSecurityLevels()
                                && !Objects.equals(oldTagSecContext,
                                newTagSecContext))) {
                            resubscribe();
                        }
                    }
                    else {
                        // With the config unchanged, a resubscribe happens only when the locally
                        // built tag context differs, for example after the caller's zones changed.
                        if (!Objects.equals(oldTagSecContext, newTagSecContext)) {
                            resubscribe();
                        }
                    }
                }

                return true;
            }

            /**
             * Unsubscribes and then subscribes each readable group with the same paths and
             * listeners, in that order. Denied groups are left alone.
             */
            private void resubscribe() {
                okProviderListeners.allValues()
                    .values()
                    .forEach((subGroup) -> {
                        context.getTagManager()
                            .unsubscribeAsync(subGroup.tagPaths(),
                                subGroup.tagChangeListeners());
                        context.getTagManager()
                            .subscribeAsync(subGroup.tagPaths(),
                                subGroup.tagChangeListeners());
                    });
            }

            /**
             * Refreshes the stored context and activity time before answering. A session id
             * mismatch is checked before the CRC, so a restarted remote side always gets
             * UnknownSubscription, not CRCMismatch.
             */
            public SubscriptionState validate(long crc, long currentId) {
                updateSecurityContext();

                synchronized (this) {
                    if (this.currentId != currentId) {
                        logger.warnf(
                            "[%s] The remote subscription id does not match, the tag subscriptions will be re-synchronized.",
                            logId);
                        return SubscriptionState.UnknownSubscription;
                    }

                    // The remote side sends a CRC of its own path set. Any difference from the
                    // local allPaths means the two sides have drifted apart.
                    if (CRCUtil.crc(allPaths) != crc) {
                        logger.warnf(
                            "[%s] The remote subscription checksum does not match, the tag subscriptions will be re-synchronized.",
                            logId);
                        return SubscriptionState.CRCMismatch;
                    }

                    return SubscriptionState.OK;
                }
            }

            /**
             * Refreshes the stored context first, so the access checks below use the caller of
             * this request. Additions are applied before removals: a path found in both arrays
             * ends up removed.
             */
            public void modifyPaths(SecurityTagPath[] added,
                                    SecurityTagPath[] removed) {
                updateSecurityContext();
                long start = System.currentTimeMillis();
                synchronized (this) {
                    if (!running) {
                        logger.warnf("[%s] Attempted to modify subscription that has already been shut down.",
                            logId);
                        return;
                    }

                    addSubscriptions(added);
                    removeSubscriptions(removed);
                }

                if (logger.isTraceEnabled()) {
                    logger.tracef("[%s] Subscription modification took %s. Current path set size: %d", logId,
                        FormatUtil.formatDurationSince(start), allPaths.size());
                }
            }

            /**
             * Only paths not already in allPaths are handled, and duplicates in the array collapse
             * into the set, so no path is subscribed twice. New paths are grouped by provider.
             * Each group is subscribed if the caller may read that provider. Otherwise it is held
             * in the denied collection, and each path gets an access-denied value straight away.
             */
            private void addSubscriptions(@Nullable SecurityTagPath[] added) {
                if (added == null) return;

                Set<SecurityTagPath> addedSet = Sets.newHashSet(added);
                List<SecurityTagPath> reallyNew = new ArrayList<>(Sets.difference(addedSet, allPaths));
                if (!reallyNew.isEmpty()) {
                    allPaths.addAll(reallyNew);

                    Map<String, Set<SecurityTagPath>> bySource = breakupBySource(reallyNew);
                    bySource.forEach((provider, tagPathSecurityContexts) -> {
                        if (canAccessProvider(provider)) {
                            ProviderListenerCollection.ListenerGroup subGroup =
                                okProviderListeners.add(provider, tagPathSecurityContexts);
                            context.getTagManager()
                                .subscribeAsync(subGroup.tagPaths(),
                                    subGroup.tagChangeListeners());
                            logger.debugf("[%s] Subscribed to %d tag paths for provider '%s'.", logId,
                                subGroup.size(), provider);
                        }
                        else {
                            ProviderListenerCollection.ListenerGroup subGroup =
                                badProviderListeners.add(provider, tagPathSecurityContexts);

                            logger.debugf(
                                "[%s] %d tag paths for provider '%s' do not have read access, will not be subscribed.",
                                logId, subGroup.size(), provider);
                            subGroup.securityTagPaths().stream()
                                .map(this::accessDeniedEvent)
                                .forEach(this::postUpdate);
                        }
                    });
                }
            }

            /**
             * Only paths this subscription actually holds are removed. For each provider the
             * readable collection is tried first. If it gives back an empty group, the paths are
             * removed from the denied collection instead, which needs no unsubscribe.
             */
            private void removeSubscriptions(@Nullable SecurityTagPath[] removed) {
                if (removed == null) return;

                Set<SecurityTagPath> removedSet = Sets.newHashSet(removed);
                List<SecurityTagPath> reallyRemoved = new ArrayList<>(Sets.intersection(removedSet, allPaths));
                if (!reallyRemoved.isEmpty()) {
                    allPaths.removeAll(reallyRemoved);

                    Map<String, Set<SecurityTagPath>> bySource = breakupBySource(reallyRemoved);
                    bySource.forEach((provider, tagPathSecurityContexts) -> {
                        ProviderListenerCollection.ListenerGroup subGroup =
                            okProviderListeners.remove(provider, tagPathSecurityContexts);
                        if (!subGroup.isEmpty()) {
                            context.getTagManager()
                                .unsubscribeAsync(subGroup.tagPaths(),
                                    subGroup.tagChangeListeners());
                            logger.debugf("[%s] Unsubscribed from %d tag paths for source '%s'.", logId,
                                subGroup.size(), provider);
                        }
                        else {
                            badProviderListeners.remove(provider, tagPathSecurityContexts);
                        }
                    });
                }
            }

            /**
             * Groups paths by provider name. Example: [P1/a, P2/b, P1/c] gives {P1: {a, c}, P2:
             * {b}}.
             */
            protected Map<String, Set<SecurityTagPath>> breakupBySource(Collection<SecurityTagPath> paths) {

                Map<String, Set<SecurityTagPath>> ret = new HashMap<>();
                for (SecurityTagPath p : paths) {
                    ret.computeIfAbsent(p.getPath().getSource(), (k) -> new HashSet<>()).add(p);
                }
                return ret;
            }

            /**
             * Moves a provider's whole group between the collections. Toward allowed, the group is
             * subscribed. Toward denied, it is unsubscribed and every path is sent an
             * access-denied value. An empty group means nothing was held for the provider, and
             * only a warning is logged.
             */
            protected void providerAccessChanged(String provider, boolean toAllowed) {
                synchronized (this) {

                    ProviderListenerCollection.ListenerGroup subGroup =
                        toAllowed ? badProviderListeners.remove(provider) : okProviderListeners.remove(provider);

                    if (subGroup.isEmpty()) {
                        logger.warnf(
                            "Unable to find tags for provider '%s' after security rights changed.", provider);
                    }
                    else {
                        if (toAllowed) {
                            okProviderListeners.add(provider, subGroup);

                            context.getTagManager()
                                .subscribeAsync(subGroup.tagPaths(),
                                    subGroup.tagChangeListeners());
                            logger.debugf("[%s] Subscribed to %d tag paths.", logId, subGroup.size());
                        }
                        else {
                            badProviderListeners.add(provider, subGroup);
                            context.getTagManager()
                                .unsubscribeAsync(subGroup.tagPaths(),
                                    subGroup.tagChangeListeners());
                            subGroup.securityTagPaths().stream()
                                .map(this::accessDeniedEvent)
                                .forEach(this::postUpdate);
                        }
                    }
                }
            }

            /**
             * Turns a tag change into a secure update tagged with the given security context's
             * hash, and queues it for the remote side.
             */
            public void tagChanged(TagChangeEvent tagChangeEvent,
                                   @Nullable SecurityContext securityContext) {
                postUpdate(eventToUpdate(tagChangeEvent, securityContext));
            }

            /**
             * The context tied to delivered values. The remote side's own context is used only
             * when secure updates are in use and the current config trusts remote levels.
             * Otherwise the locally built tag context is used. A null result becomes the empty
             * context.
             */
            public SecurityContext getSecurityContext(@Nullable SecurityContext securityContext) {
                TagProviderSecurityConfig tpsc = tpscRef.get();
                SecurityContext ret;
                if (useSecureUpdates() && tpsc != null && tpsc.getTrustRemoteSecurityLevels()) {
                    ret = securityContext;
                }
                else {
                    ret = tagSecContextRef.get();
                }
                return (ret == null) ? SecurityContext.emptyContext() : ret;
            }

            /**
             * Only the running check is under the monitor. The send happens outside it, so a slow
             * queue call does not hold up modify or validate. For remote versions below 4 the
             * security hash is dropped and a plain ValueChange is sent.
             */
            protected void postUpdate(SecureValueChange update) {
                synchronized (this) {
                    if (!running || updateQueue == null) {
                        logger.tracef(
                            "[%s] Tag change event received on subscription that has already been shutdown.",
                            logId);
                        return;
                    }
                }

                // The TagValueQueue path sends one message per change. Any other queue gets the
                // change wrapped in a single-element update array that carries the session id.
                // Both pass a timeout of 0.
                if (updateQueue instanceof TagValueQueue) {
                    DiagnosticIdentifier diagnosticId = DiagnosticIdentifier
                        .create()
                        .system("Remote Tags")
                        .task("Tag Value Change")
                        .description("Dispatches tag value change events");

                    updateQueue.call(
                        Message
                            .MessageBuilder
                            .newMessage(callbackIntent)
                            .data(useSecureUpdates() ? update :
                                new ValueChange(update.getPath(), update.getValue()))
                            .diagnosticId(diagnosticId)
                            .timeoutMS(0)
                            .build(), this::handleUpdateResult);
                }
                else {
                    logger.tracef("Sending update on non-optimal standard queue.");
                    Object newUpdate = useSecureUpdates() ?
                        new SecureSubscriptionUpdate(currentId, new SecureValueChange[]{update}) :
                        new SubscriptionUpdate(currentId,
                            new ValueChange[]{new ValueChange(update.getPath(),
                                update.getValue())});
                    updateQueue.call(callbackIntent, newUpdate, this::handleUpdateResult, 0);
                }
            }

            protected SecureValueChange eventToUpdate(TagChangeEvent event,
                                                      @Nullable SecurityContext security) {
                // Objects.hashCode gives 0 for a null context, so such updates carry hash 0.
                return new SecureValueChange(event.getTagPath(), event.getValue(), Objects.hashCode(security));
            }

            protected SecureValueChange accessDeniedEvent(SecurityTagPath path) {
                // Keeps the path's own security hash, so the remote side can match the denial to
                // the context the path was requested with.
                return new SecureValueChange(path.getPath(), QV_ACCESS_DENIED, path.getSecurityHash());
            }

            /**
             * Delivery counts as successful only when the result is 0 and there is no error. A
             * cancellation after shutdown is expected and is traced. Any other failure while still
             * running cancels this whole subscription through the manager, so the remote side must
             * create it again. Exceptions in this handling are only logged.
             */
            protected void handleUpdateResult(Integer res, Throwable err) {
                try {
                    if (res == null || res != 0 || err != null) {
                        if (err == null) {
                            logger.debug(
                                String.format(
                                    "[%s] Error code '%s' received while delivering value updates. Running: %s",
                                    logId, res, running));
                        }
                        else if (!running && err instanceof CancellationException) {
                            logger.tracef(
                                "[%s] Message cancelled due to subscription cancellation.", logId);
                        }
                        else {
                            logger.debug(
                                String.format(
                                    "[%s] Error received while delivering value updates. Running: %s",
                                    logId, running), err);
                        }

                        if (running) {
                            logger.infof(
                                "[%s] Error delivering subscription updates. The remote gateway may not be available, or the session may be expired. Turn this logger to debug for full error information.",
                                logId);
                            cancelSubscription(key);
                        }
                    }
                    else {
                        logger.tracef("[%s] Subscription update delivered successfully.", logId);
                    }
                }
                catch (Exception e) {
                    logger.error("Unexpected error handling operation result.", e);
                }
            }
        }
    }
}
