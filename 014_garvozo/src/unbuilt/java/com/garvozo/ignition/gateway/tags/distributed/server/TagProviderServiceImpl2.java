/*
 * Serves tag requests from remote gateways on the network: reads, writes, browsing, tag and
 * tag-group configuration edits, and live value subscriptions, all against the local tag manager.
 * Every call first passes the platform edition check and the class security configuration, and
 * per-item results come back in the same order as the request. Blocking calls wrap the tag
 * manager's async calls and wait on their futures. A nested subscription manager keeps one
 * subscription per remote server and intent, forwards local tag changes to a message queue on that
 * server, and rechecks session age and security on a timer. Callers must invoke shutdown to stop
 * that timer and release every remote queue.
 */
package com.garvozo.ignition.gateway.tags.distributed.server;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TagPathUtils;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.config.ConfigurationPropertyModel;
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
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.SecurityTagPath;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProvider;
import com.garvozo.ignition.common.tags.model.TagProviderInformation;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.tags.status.TagDiagnostics;
import com.garvozo.ignition.common.util.CRCUtil;
import com.garvozo.ignition.common.util.Futures;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.authentication.securityzones.IdentityTraits;
import com.garvozo.ignition.gateway.gan.security.GatewayNetworkSecurityManager;
import com.garvozo.ignition.gateway.gan.security.SecuredEntityImplementation;
import com.garvozo.ignition.gateway.licensing.EdgePlugin;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.distributed.TagProviderService;
import com.garvozo.ignition.gateway.sqltags.distributed.server.TagProviderSecurityConfig;
import com.garvozo.ignition.gateway.sqltags.distributed.server.TagProviderServiceImpl;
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
import com.garvozo.metro.api.security.SecurityContextThreadLocal;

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
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;

/**
 * The security configuration comes from getClassSecurityConfig, which is inherited from
 * SecuredEntityImplementation. Each call casts it to TagProviderSecurityConfig, so the cast fails
 * if a different type is ever registered.
 */
public class TagProviderServiceImpl2 implements TagProviderService2, SecuredEntityImplementation<TagProviderSecurityConfig, Void> {
    /**
     * Session timeout in milliseconds, which is one hour. A subscription is dropped once this much
     * time passes since its last touch.
     */
    protected static final Long SESSION_TIMEOUT = 3600000L;
    protected static final int SUB_VALIDATION_TIMER = 10000;
    /**
     * Shared result for reads that fail the provider check, and the value sent for subscribed
     * paths that are denied. It has no value and a Bad_AccessDenied quality.
     */
    private static final QualifiedValue QV_ACCESS_DENIED = new BasicQualifiedValue(null, QualityCode.Bad_AccessDenied);
    /**
     * Quality returned for each item of an edit request when the named provider does not exist.
     */
    private static final QualityCode PROV_NOT_FOUND = QualityCode.Bad_NotFound;
    /**
     * Global counter. Each Subscription appends the next value to its log id, so a restarted or
     * recreated subscription with the same key can still be told apart in the logs.
     */
    protected static final AtomicLong SUB_ID = new AtomicLong();
    /**
     * Diagnostic id attached to every value-change message sent through a TagValueQueue.
     */
    protected static final DiagnosticIdentifier TAG_UPDATE_DIAG_ID = DiagnosticIdentifier.create().system("Remote Tags").task("Tag Value Change").description("Dispatches a tag value change event");
    GatewayContext context;
    /**
     * Created and started in the constructor, so the validation task is registered as soon as the
     * service exists.
     */
    SubscriptionManager subManager;
    LoggerEx logger = LoggerEx.newBuilder().build("GatewayNetwork.Local.Tags.Service");

    public TagProviderServiceImpl2(GatewayContext context) {
        this.context = context;
        this.subManager = new SubscriptionManager();
        this.subManager.startup();
    }

    public void shutdown() {
        this.subManager.shutdown();
    }

    public TagProviderProps getProperties(String provider) {
        TagProvider p = this.context.getTagManager().getTagProvider(provider);
        // An unknown provider is not an error here: the caller gets properties carrying the
        // requested name with enabled set to false.
        if (p == null) {
            return (new TagProviderProps.Builder()).name(provider).isEnabled(false).build();
        } else {
            return (TagProviderProps) Futures.getSafe(p.getPropertiesAsync());
        }
    }

    public List<String> getProviders() {
        this.logger.debugf("getProviders()");
        // Names the remote side cannot read are dropped. If the edition check fails, every
        // provider is dropped and the list is empty.
        return (List) this.context.getTagManager().getTagProviderNames().stream().filter(this::canAccessProvider).collect(Collectors.toList());
    }

    /**
     * Builds the identity used when remote security levels are not trusted. It uses the configured
     * impersonation role plus the security zones that the zone manager resolves for the current
     * thread's context.
     */
    protected SecurityContext getCurrentTagSecurityContext() {
        ImmutableSet<String> roles = ImmutableSet.of(((TagProviderSecurityConfig)this.getClassSecurityConfig()).getImpersonationRole());
        ImmutableSet<String> zones = ImmutableSet.copyOf(this.context.getSecurityZoneManager().getZonesForCurrentContext());
        return SecurityContext.fromRolesAndZones(roles, zones);
    }

    public List<QualifiedValue> read(List<TagPath> paths, SecurityContext security) {
        this.logger.debugf("read() : %s", new Object[]{paths});
        // Results are filled in two passes. Denied slots are set now, and the null slots left over
        // are filled from the bulk read in order.
        QualifiedValue[] ret = new QualifiedValue[paths.size()];
        List<TagPath> allowed = new ArrayList();

        int i;
        for(i = 0; i < paths.size(); ++i) {
            // Access is decided per provider, using the path's source, not per tag.
            if (!this.canAccessProvider(((TagPath) paths.get(i)).getSource())) {
                ret[i] = QV_ACCESS_DENIED;
            } else {
                allowed.add((TagPath) paths.get(i));
            }
        }

        List allowedRet;
        try {
            // Only the allowed paths go to the tag manager, so allowedRet lines up with allowed,
            // not with paths.
            allowedRet = (List) this.context.getTagManager().readAsync(allowed, this.securityContext(security)).get();
        } catch (Exception e) {
            this.logger.error("Error executing tag read for remote request.", e);
            QualityCode err = QualityCode.Error_Exception.derive(e.getMessage());
            // If the read fails, every allowed path gets the same Error_Exception quality carrying
            // the exception message. This keeps the list the same size as allowed, so the merge
            // below still lines up.
            allowedRet = Collections.nCopies(allowed.size(), new BasicQualifiedValue((Object) null, err));
        }

        i = 0;

        // For example, with paths [A denied, B, C], ret starts as [denied, null, null] and
        // allowedRet is [vB, vC]. The loop gives [denied, vB, vC]. This relies on the tag manager
        // returning one result per path in input order.
        for(int j = 0; j < ret.length; ++j) {
            if (ret[j] == null) {
                ret[j] = (QualifiedValue) allowedRet.get(i++);
            }
        }

        return Arrays.asList(ret);
    }

    /**
     * Remote service version 4 and later understand per-request security contexts and secure value
     * updates.
     */
    private static boolean isTrustRemoteSecuritySupported(int remoteVersion) {
        return remoteVersion >= 4;
    }

    /**
     * Uses the version of the caller on the current thread, so it is only meaningful during a
     * remote call.
     */
    private boolean isTrustRemoteSecuritySupported() {
        return isTrustRemoteSecuritySupported(getRemoteVersion());
    }

    /**
     * Chooses whose permissions the tag manager applies. With a remote version of 4 or more and
     * trust enabled in the config, the remote's own context is used. Otherwise the local
     * impersonation identity is used.
     */
    private SecurityContext securityContext(@Nullable SecurityContext security) {
        if (isTrustRemoteSecuritySupported()) {
            boolean trustRemoteSecurityLevels = ((TagProviderSecurityConfig)this.getClassSecurityConfig()).getTrustRemoteSecurityLevels();
            if (trustRemoteSecurityLevels) {
                // A trusted caller that sends no context gets the empty context, not the local
                // impersonation identity.
                return security == null ? SecurityContext.emptyContext() : security;
            }
        }

        return this.getCurrentTagSecurityContext();
    }


    public List<QualityCode> write(List<TagPath> writes, List<QualifiedValue> values, SecurityContext security) {
        this.logger.debugf("write() : %s", new Object[]{writes});
        QualityCode[] ret = new QualityCode[writes.size()];
        // allowedPath and allowedVal grow together, so index k in one matches index k in the
        // other.
        List<TagPath> allowedPath = new ArrayList();
        List<Object> allowedVal = new ArrayList();

        TagPath p;
        for(int i = 0; i < writes.size(); ++i) {
            p = (TagPath) writes.get(i);
            // Write access depends on the target. Value or null-property paths need write rights,
            // while any other property needs edit rights.
            if (!this.hasWriteAccess(p)) {
                ret[i] = QualityCode.Bad_AccessDenied;
            } else {
                allowedPath.add(p);
                // Each accepted value passes through updateTimestamp before it is written.
                allowedVal.add(BasicQualifiedValue.updateTimestamp((QualifiedValue) values.get(i)));
            }
        }

        List wr;
        try {
            wr = (List) this.context.getTagManager().writeAsync(allowedPath, allowedVal, this.securityContext(security)).get();
        } catch (Exception e) {
            this.logger.error("Error executing tag write for remote request.", e);
            QualityCode err = QualityCode.Error_Exception.derive(e.getMessage());
            // On failure, every accepted write reports the same Error_Exception quality, keeping
            // the count equal to allowedPath for the merge below.
            wr = Collections.nCopies(allowedPath.size(), err);
        }

        int i = 0;

        // Same merge as in read: denied slots keep Bad_AccessDenied, and each null slot takes the
        // next tag manager result in order.
        for (int j = 0; j < ret.length; ++j) {
            if (ret[j] == null) {
                ret[j] = (QualityCode) wr.get(i++);
            }
        }

        return Arrays.asList(ret);
    }

    public Results<NodeDescription> browse(TagPath tagPath, BrowseFilter filter, SecurityContext security) {
        // Throws SecurityException when the provider cannot be read, before any browse is started.
        this.checkProviderAccess(tagPath.getSource());
        this.logger.debugf("browse('%s')", new Object[]{tagPath});
        return (Results) Futures.getSafe(this.context.getTagManager().browseAsync(tagPath, filter, this.securityContext(security)));
    }


    /**
     * Browses the data sources available to the provider. Unlike browse, no remote security
     * context is passed on.
     */
    public Results<BrowseElement> browseTagDataSources(String provider, BrowseElement root, BrowseFilter filter) {
        this.checkProviderAccess(provider);
        return (Results) Futures.getSafe(this.context.getTagManager().browseTagDataSourcesAsync(provider, root, filter));
    }

    /**
     * Creates the subscription on first use, restarts it when the session id changes, then applies
     * the path changes.
     */
    public void modifySubscription(String callbackServer, String callbackIntent, long currentId, SecurityTagPath[] addedPaths, SecurityTagPath[] removedPaths) {
        this.subManager.modifySubscription(callbackServer, callbackIntent, currentId, addedPaths, removedPaths);
    }

    public void cancelSubscription(String callbackServer, String callbackIntent) {
        this.subManager.cancelSubscription(callbackServer, callbackIntent);
    }

    /**
     * Lets the remote side confirm that its view of the subscription matches this side's, by
     * session id and by a checksum of the paths.
     */
    public SubscriptionState validateSubscription(String callbackServer, String callbackIntent, long currentId, long crc) {
        return this.subManager.validateSubscription(callbackServer, callbackIntent, currentId, crc);
    }

    public TagDiagnostics getTagDiagnostics(TagPath tagPath) {
        this.checkProviderAccess(tagPath.getSource());
        return (TagDiagnostics) Futures.getSafe(this.context.getTagManager().getDiagnosticsAsync(tagPath));
    }

    /**
     * Read-style lookups throw this, while edit-style calls report PROV_NOT_FOUND per item
     * instead.
     */
    private static IllegalArgumentException providerNotFound(String provider) {
        return new IllegalArgumentException(String.format("Provider '%s' not found", provider));
    }

    public List<TagConfigurationModel> getTagConfigs(String provider, List<TagPath> tagPaths,
                                                     boolean recursive, boolean localPropsOnly) {
        // Passing false means only read access is needed. The provider may still be null after a
        // passing check, which is handled below.
        TagProvider p = this.getCheckedProvider(provider, false);
        if (p == null) {
            throw providerNotFound(provider);
        } else {
            return (List) Futures.getSafe(p.getTagConfigsAsync(tagPaths, recursive, localPropsOnly));
        }
    }

    public List<QualityCode> saveTagConfigs(String provider, List<TagConfiguration> tagEdits, CollisionPolicy collisionPolicy, SecurityContext security) {
        // Checks edit rights on the source of every tag being saved, not just the named provider,
        // so a batch that touches a provider without edit rights fails entirely with
        // SecurityException.
        checkAllForEdit((List) tagEdits.stream().map(TagConfiguration::getPath).collect(Collectors.toList()));
        TagProvider p = this.getCheckedProvider(provider, true);
        if (p == null) {
            return Collections.nCopies(tagEdits.size(), PROV_NOT_FOUND);
        } else {
            return (List) Futures.getSafe(p.saveTagConfigsAsync(tagEdits, collisionPolicy, this.securityContext(security)));
        }
    }

    public List<QualityCode> moveTags(String provider, List<TagPath> tags, TagPath destination,
                                      CollisionPolicy collisionPolicy, SecurityContext security) {
        TagProvider p = this.getCheckedProvider(provider, true);
        // Moving tags needs a GatewayTagProvider. A null provider, or a provider of any other
        // type, gets PROV_NOT_FOUND for every tag.
        if (!(p instanceof GatewayTagProvider)) {
            return Collections.nCopies(tags.size(), PROV_NOT_FOUND);
        } else {
            return (List) Futures.getSafe(((GatewayTagProvider) p).moveTagsAsync(tags, destination, collisionPolicy, this.securityContext(security)));
        }
    }

    /**
     * Needs edit rights. An unknown provider returns one PROV_NOT_FOUND per path instead of
     * throwing.
     */
    public List<QualityCode> removeTagConfigs(String provider, List<TagPath> tagPaths, SecurityContext security) {
        TagProvider p = this.getCheckedProvider(provider, true);
        if (p == null) {
            return Collections.nCopies(tagPaths.size(), PROV_NOT_FOUND);
        } else {
            return (List) Futures.getSafe(p.removeTagConfigsAsync(tagPaths, this.securityContext(security)));
        }
    }

    /**
     * Needs read access only. A missing provider throws IllegalArgumentException.
     */
    public List<TagGroupConfiguration> getTagGroups(String provider) {
        TagProvider p = this.getCheckedProvider(provider, false);
        if (p == null) {
            throw providerNotFound(provider);
        } else {
            return (List) Futures.getSafe(p.getTagGroupsAsync());
        }
    }

    /**
     * Needs edit rights. A missing provider yields PROV_NOT_FOUND once per group given.
     */
    public List<QualityCode> saveTagGroups(String provider, List<TagGroupConfiguration> tagGroups) {
        TagProvider p = this.getCheckedProvider(provider, true);
        if (p == null) {
            return Collections.nCopies(tagGroups.size(), PROV_NOT_FOUND);
        } else {
            return (List) Futures.getSafe(p.saveTagGroupsAsync(tagGroups));
        }
    }

    /**
     * Results line up one per group name. A missing provider yields PROV_NOT_FOUND for each name.
     */
    public List<QualityCode> removeTagGroups(String provider, List<String> tagGroupNames) {
        TagProvider p = this.getCheckedProvider(provider, true);
        if (p == null) {
            return Collections.nCopies(tagGroupNames.size(), PROV_NOT_FOUND);
        } else {
            return (List) Futures.getSafe(p.removeTagGroupsAsync(tagGroupNames));
        }
    }

    /**
     * Returns the property model used for editing tag groups. Needs read access, and throws if the
     * provider is missing.
     */
    public ConfigurationPropertyModel getTagGroupConfigModel(String provider) {
        TagProvider p = this.getCheckedProvider(provider, false);
        if (p == null) {
            throw providerNotFound(provider);
        } else {
            return (ConfigurationPropertyModel) Futures.getSafe(p.getTagGroupConfigModelAsync());
        }
    }

    /**
     * Returns the property model for tag configurations, under the same read-access and
     * missing-provider rules as getTagGroupConfigModel.
     */
    public ConfigurationPropertyModel getTagConfigModel(String provider) {
        TagProvider p = this.getCheckedProvider(provider, false);
        if (p == null) {
            throw providerNotFound(provider);
        } else {
            return (ConfigurationPropertyModel) Futures.getSafe(p.getTagConfigModelAsync());
        }
    }

    /**
     * The provider comes from the base path's source. Because an import has no known item count, a
     * missing provider returns a single PROV_NOT_FOUND.
     */
    public List<QualityCode> importTagsAsync(TagPath basePath, String importText, String importType, CollisionPolicy cp, SecurityContext security) {
        TagProvider p = this.getCheckedProvider(basePath.getSource(), true);
        if (p == null) {
            // One entry for the whole import, since the number of tags in the import text is
            // unknown at this point.
            return Collections.singletonList(PROV_NOT_FOUND);
        } else {
            return (List) Futures.getSafe(p.importTagsAsync(basePath, importText, importType, cp, this.securityContext(security)));
        }
    }

    public Integer getTagCount(String provider) {
        TagProvider p = this.getCheckedProvider(provider, false);
        if (p == null) {
            throw providerNotFound(provider);
        } else {
            // Takes the tag count from the provider's status information. The call blocks until
            // that result is ready.
            return (Integer) Futures.getSafe(p.getStatusInformation().thenApply(TagProviderInformation::getTagCount));
        }
    }

    /**
     * Reads the class security config on every call, so changes to the config apply to the next
     * request.
     */
    public boolean canAccessProvider(String name) {
        return this.canRead(name, (TagProviderSecurityConfig)this.getClassSecurityConfig());
    }

    /**
     * Throws SecurityException when the check fails. Otherwise returns the provider from the tag
     * manager, which may be null if the name is unknown.
     */
    public TagProvider getCheckedProvider(String name, boolean edit) {
        if (edit) {
            this.checkForEdit(name);
        } else {
            this.checkProviderAccess(name);
        }

        // The lookup happens only after the check, so an unauthorized caller cannot tell whether a
        // provider exists.
        return this.context.getTagManager().getTagProvider(name);
    }

    /**
     * Throws SecurityException instead of returning a flag. It is used by the browse, diagnostics
     * and config read paths.
     */
    public void checkProviderAccess(String name) {
        if (!this.canAccessProvider(name)) {
            throw new SecurityException(String.format("Security settings do not allow access to tag provider '%s'.", name));
        }
    }

    protected boolean hasWriteAccess(TagPath targetPath) {
        // With no suitable edition or Edge plugin, every write is refused. The warning is
        // rate-limited to once per minute, and repeats within that minute go to debug.
        if (!this.isEditionAllowed()) {
            LogUtil.logOncePerMinute(this.logger, Level.WARN, Level.DEBUG, "Plugin missing: an Edge plugin that allows remote tag writing is not available on this Edge gateway.");
            return false;
        } else {
            // For example, writing a tag's value goes through canWrite, while writing a property
            // such as its documentation goes through canEdit.
            return TagPathUtils.isValueOrNullProp(targetPath) ? ((TagProviderSecurityConfig)this.getClassSecurityConfig()).canWrite(targetPath.getSource())
                    : ((TagProviderSecurityConfig)this.getClassSecurityConfig()).canEdit(targetPath.getSource());
        }
    }

    protected void checkAllForEdit(List<TagPath> paths) {
        // Collecting the sources into a set means each provider is checked once, however many
        // paths share it.
        Set<String> provs = (Set) paths.stream().map(TagPath::getSource).collect(Collectors.toSet());
        Iterator<String> provIterator = provs.iterator();

        while (provIterator.hasNext()) {
            String prov = provIterator.next();
            this.checkForEdit(prov);
        }

    }

    protected void checkForEdit(TagPath path) {
        this.checkForEdit(path.getSource());
    }

    /**
     * Throws instead of returning false, so a failed check aborts the whole edit call.
     */
    protected void checkForEdit(String prov) {
        // The edition check comes first, so on a gateway without the needed plugin the error names
        // the missing plugin and not provider rights.
        if (!this.isEditionAllowed()) {
            throw new SecurityException("Plugin missing: an Edge plugin that allows remote tag editing is not available on this Edge gateway.");
        } else {
            if (!((TagProviderSecurityConfig)this.getClassSecurityConfig()).canEdit(prov)) {
                throw new SecurityException(String.format("Access Denied. Remote tag editing is not allowed for provider '%s'.", prov));
            }
        }
    }

    protected int getRemoteVersion() {
        com.garvozo.metro.api.security.SecurityContext sCtx = (com.garvozo.metro.api.security.SecurityContext) SecurityContextThreadLocal.instance().get();
        // If the caller's context carries no svc_version, Integer.MAX_VALUE is used, so the caller
        // is treated as the newest version and trusted-security features apply. This assumes a
        // context is set on the current thread.
        return (Integer) sCtx.getOrDefault("svc_version", Integer.MAX_VALUE);
    }

    /**
     * Takes the config as a parameter so validation can test a newly read config against providers
     * before it becomes the current one.
     */
    public boolean canRead(String provider, TagProviderSecurityConfig provSec) {
        if (!this.isEditionAllowed()) {
            LogUtil.logOncePerMinute(this.logger, Level.WARN, Level.DEBUG, "Plugin missing: an Edge plugin that allows remote tag reading is not available on this Edge gateway.");
            return false;
        } else {
            return provSec.canRead(provider);
        }
    }

    protected boolean isEditionAllowed() {
        // Standard and Maker editions always pass. On other editions one of the Enterprise, Sync
        // or IIoT Edge plugins must be present.
        return PlatformEdition.isStandard() || PlatformEdition.isMaker() || EdgePlugin.ENTERPRISE.isAvailable(this.context) || EdgePlugin.SYNC.isAvailable(this.context) || EdgePlugin.IIOT.isAvailable(this.context);
    }

    /**
     * Owns the live subscriptions, one per remote server and callback intent, and runs the
     * periodic validation that drops expired or no-longer-authorized ones.
     */
    protected class SubscriptionManager {
        LoggerEx logger;
        /**
         * Concurrent map from lowercased server_intent key to its subscription. Validation also
         * locks on it while iterating and removing entries.
         */
        final Map<String, Subscription> serverSubscriptions;

        protected SubscriptionManager() {
            this.logger = LoggerEx.newBuilder().build("GatewayNetwork.Local.Services.TagProviderService.SubscriptionManager");
            this.serverSubscriptions = Maps.newConcurrentMap();
        }

        /**
         * Registers internalValidation to run every 10000 ms. The null check allows construction
         * without a gateway context, for example in tests.
         */
        public void startup() {
            if (TagProviderServiceImpl2.this.context != null) {
                TagProviderServiceImpl2.this.context.getExecutionManager().register("GWNetwork-TagProviderService2", "SUB_VALIDATION", this::internalValidation, 10000);
            }
        }

        public void shutdown() {
            if (TagProviderServiceImpl2.this.context != null) {
                TagProviderServiceImpl2.this.context.getExecutionManager().unRegister("GWNetwork-TagProviderService2", "SUB_VALIDATION");
            }

            // Each subscription unsubscribes its tags and destroys its remote queue.
            this.serverSubscriptions.values().forEach(Subscription::shutdown);
        }

        public void modifySubscription(String callbackServer, String callbackIntent, long currentId, SecurityTagPath[] addedPaths, SecurityTagPath[] removedPaths) {
            // computeIfAbsent builds and starts a subscription only for an unseen key. The
            // Subscription constructor calls startup, and the remote version is read from the
            // calling thread here.
            Subscription s = (Subscription) this.serverSubscriptions.computeIfAbsent(this.key(callbackServer, callbackIntent),
                    (k) -> new Subscription(k, ServerId.fromString(callbackServer), callbackIntent, currentId, getRemoteVersion()));
            // A new session id from the remote side means it has restarted. The old paths and
            // queue are dropped before the paths in this call are applied.
            if (s.getSessionId() != currentId) {
                this.logger.debugf("Restarting session '%s/%s' for session id '%s'", new Object[]{callbackServer, callbackIntent, currentId});
                s.restart(currentId);
            }

            // After a restart, allPaths is empty, so every path in addedPaths is treated as new
            // and subscribed again.
            s.modifyPaths(addedPaths, removedPaths);
        }

        public void cancelSubscription(String callbackServer, String callbackIntent) {
            this.cancelSubscription(this.key(callbackServer, callbackIntent));
        }

        /**
         * Removing the entry before shutdown means a later validate for this key reports
         * UnknownSubscription, and a later modify builds a fresh subscription.
         */
        protected void cancelSubscription(String key) {
            Subscription s = (Subscription) this.serverSubscriptions.remove(key);
            if (s != null) {
                s.shutdown();
            }

        }

        public void internalValidation() {
            // Holds the map lock for the whole pass. Invalid entries are removed through the
            // iterator and then shut down, so a failing subscription does not stop the others from
            // being checked.
            synchronized (this.serverSubscriptions) {
                Iterator<Map.Entry<String, Subscription>> itr = this.serverSubscriptions.entrySet().iterator();

                while (itr.hasNext()) {
                    Subscription s = (Subscription) ((Map.Entry) itr.next()).getValue();
                    if (!s.internalValidation()) {
                        itr.remove();
                        s.shutdown();
                    }
                }

            }
        }

        public SubscriptionState validateSubscription(String callbackServer, String callbackIntent, Long currentId, long crc) {
            Subscription s = (Subscription) this.serverSubscriptions.get(this.key(callbackServer, callbackIntent));
            // An unknown key tells the remote side to rebuild its subscription from scratch.
            return s == null ? SubscriptionState.UnknownSubscription : s.validate(crc, currentId);
        }

        protected String key(String callbackServer, String callbackIntent) {
            // Lowercasing makes the key case-insensitive. For example, server "GW1" with intent
            // "Tags" and server "gw1" with intent "tags" both map to "gw1_tags".
            return (callbackServer + "_" + callbackIntent).toLowerCase();
        }

        /**
         * A single remote subscription. It tracks every requested path, keeps subscribed and
         * access-denied paths in separate listener groups per provider, and owns the remote queue
         * that updates are sent through.
         */
        protected class Subscription {
            String key;
            String logId;
            ServerId ssi;
            String callbackIntent;
            long currentId;
            MessageQueue updateQueue;
            /**
             * Every path the remote side asked for, whether readable or denied. Its checksum is
             * compared during validate.
             */
            Set<SecurityTagPath> allPaths;
            /**
             * Providers that passed the read check, whose paths are live in the tag manager.
             */
            private final ProviderListenerCollection okProviderListeners;
            /**
             * Providers that failed the read check. Their paths are kept, not subscribed, so they
             * can be moved to the ok group if access is granted later.
             */
            private final ProviderListenerCollection badProviderListeners;
            /**
             * Volatile because update callbacks read it outside the lock. It is set under the lock
             * during shutdown.
             */
            volatile boolean running;
            int remoteVersion;
            /**
             * Network security context captured from the thread of the latest remote call.
             * Timer-driven validation uses it, since no remote call context is present then.
             */
            com.garvozo.metro.api.security.SecurityContext secContext;
            /**
             * Config and derived identity seen at the last check. getAndSet swaps in the new
             * values while returning the old ones, which is how validation detects changes.
             */
            final AtomicReference<TagProviderSecurityConfig> tpscRef = new AtomicReference(null);
            final AtomicReference<SecurityContext> tagSecContextRef = new AtomicReference(null);
            /**
             * Last time the remote side touched this subscription, in epoch milliseconds. It
             * starts at creation time.
             */
            long lastValidation;

            public Subscription(String key, ServerId subId, String callbackIntent, long currentId, int remoteVersion) {
                this.allPaths = new HashSet();
                this.running = false;
                this.lastValidation = System.currentTimeMillis();
                this.key = key;
                // For example, key "gw1_tags" with counter value 7 gives the log id "gw1_tags:7".
                this.logId = String.format("%s:%s", key, TagProviderServiceImpl2.SUB_ID.incrementAndGet());
                this.ssi = subId;
                this.currentId = currentId;
                this.callbackIntent = callbackIntent;
                this.remoteVersion = remoteVersion;
                this.okProviderListeners = new ProviderListenerCollection(this);
                this.badProviderListeners = new ProviderListenerCollection(this);
                // Starts work in the constructor, so creation must happen on a thread carrying the
                // remote caller's security context.
                this.startup();
            }

            public long getSessionId() {
                return this.currentId;
            }

            /**
             * Drops all paths and the old queue, then builds a new queue tagged with the new
             * session id.
             */
            public void restart(long newSessionId) {
                this.shutdown();
                this.currentId = newSessionId;
                this.startup();
            }

            /**
             * Captures the caller's context from the current thread and counts the call as
             * activity for the session timeout.
             */
            protected void updateSecurityContext() {
                this.secContext = (com.garvozo.metro.api.security.SecurityContext) SecurityContextThreadLocal.instance().get();
                this.touchValidation();
            }

            protected void touchValidation() {
                this.lastValidation = System.currentTimeMillis();
            }

            /**
             * Captures the caller's security, caches the config and derived identity, then creates
             * the queue on the remote server.
             */
            public void startup() {
                this.updateSecurityContext();
                TagProviderSecurityConfig tpsc = (TagProviderSecurityConfig) TagProviderServiceImpl2.this.getClassSecurityConfig();
                this.tpscRef.set(tpsc);
                SecurityContext tagSecContext = this.getTagSecurityContext(tpsc, this.secContext);
                this.tagSecContextRef.set(tagSecContext);
                Properties updateQueueProps = new Properties();
                // These properties configure the remote queue: synchronous TagValueQueue delivery,
                // tagged with the session id and a flag for whether secure updates are used.
                updateQueueProps.setProperty("name", "_tagValuePublishing_");
                updateQueueProps.setProperty("synchronous", "true");
                updateQueueProps.setProperty("impl", TagValueQueue.class.getName());
                updateQueueProps.setProperty("_cur_sub_id", Long.toString(this.currentId));
                updateQueueProps.setProperty("_use_secure_values", Boolean.toString(this.useSecureUpdates()));
                updateQueueProps.setProperty("friendlyName", "Tag Value Publishing");
                updateQueueProps.setProperty("description", "Handles tag value change events");
                // The queue lives on the remote server's connection. Shutdown destroys it through
                // the same server.
                this.updateQueue = TagProviderServiceImpl2.this.context.getGatewayAreaNetworkManager().getServer(this.ssi).createQueue(updateQueueProps);
                // Set only after the queue exists, so postUpdate never sends on a half-built
                // subscription.
                this.running = true;
                SubscriptionManager.this.logger.debugf("[%s] Subscription created. Target queue is '%s'. Remote service version is: %s (current version: %s)", new Object[]{this.logId, this.updateQueue.getId(), this.remoteVersion, CallableEntityUtils.getCurrentVersion(TagProviderService.class)});
            }

            /**
             * Decided by the version recorded when the subscription was made, not by the thread
             * that later sends the update.
             */
            private boolean useSecureUpdates() {
                return TagProviderServiceImpl2.isTrustRemoteSecuritySupported(this.remoteVersion);
            }

            public void shutdown() {
                try {
                    // Unsubscribing and clearing run under the same lock that guards path changes,
                    // so modifyPaths and validate never see a half-cleared subscription.
                    synchronized (this) {
                        this.running = false;
                        // Only ok providers have live tag manager subscriptions. Denied groups are
                        // just cleared.
                        this.okProviderListeners.allValues().forEach((provider, allValue) -> {
                            TagProviderServiceImpl2.this.context.getTagManager().unsubscribeAsync(allValue.paths, allValue.listeners);
                        });
                        this.okProviderListeners.clear();
                        this.allPaths.clear();
                        this.badProviderListeners.clear();
                        if (this.updateQueue != null) {
                            TagProviderServiceImpl2.this.context.getGatewayAreaNetworkManager().getServer(this.ssi).destroyQueue(this.updateQueue);
                        }
                    }

                    SubscriptionManager.this.logger.debugf("[%s] Subscription canceled.", new Object[]{this.logId});
                } catch (Exception e) {
                    SubscriptionManager.this.logger.errorf("[%s] Error shutting down subscription.", new Object[]{this.logId, e});
                }

            }

            /**
             * Builds the local identity used when remote security levels are not trusted. A blank
             * impersonation role gives no roles, and a missing network context gives no zones.
             */
            private SecurityContext getTagSecurityContext(@Nullable TagProviderSecurityConfig tpsc, @Nullable com.garvozo.metro.api.security.SecurityContext secContext) {
                ImmutableSet roles;
                if (tpsc == null) {
                    roles = ImmutableSet.of();
                } else {
                    String impersonationRole = tpsc.getImpersonationRole();
                    roles = StringUtils.isBlank(impersonationRole) ? ImmutableSet.of() : ImmutableSet.of(impersonationRole);
                }

                ImmutableSet zones;
                if (secContext == null) {
                    zones = ImmutableSet.of();
                } else {
                    // Zones are resolved from the captured network context rather than the thread,
                    // since validation runs on a timer thread.
                    IdentityTraits identityTraits = GatewayNetworkSecurityManager.securityContextToIdentityTraits(secContext);
                    zones = ImmutableSet.copyOf(TagProviderServiceImpl2.this.context.getSecurityZoneManager().getZonesFor(identityTraits));
                }

                return SecurityContext.fromRolesAndZones(roles, zones);
            }

            /**
             * Returns false when the subscription should be dropped: either no activity for longer
             * than SESSION_TIMEOUT, or the captured context no longer passes the entity access
             * check.
             */
            public boolean internalValidation() {
                // For example, with lastValidation 4000000 ms ago, the elapsed time is more than
                // 3600000, so the session expires.
                if (System.currentTimeMillis() - this.lastValidation > TagProviderServiceImpl2.SESSION_TIMEOUT) {
                    SubscriptionManager.this.logger.warnf("[%s] The subscription session has expired, no activity has expired after %s", new Object[]{this.logId, FormatUtil.formatDurationSince(this.lastValidation)});
                    return false;
                } else {
                    try {
                        IgnitionGateway.get().getGatewayNetworkSecurityManager().checkEntityAccess(this.secContext, TagProviderServiceImpl.class);
                    } catch (Exception e) {
                        SubscriptionManager.this.logger.warn(String.format("[%s] Security validation exception occured, subscription is no longer valid.", this.logId), e);
                        return false;
                    }

                    // Reads the config as seen by the captured context, then swaps it and the
                    // derived identity into the cached references.
                    TagProviderSecurityConfig newTpsc = (TagProviderSecurityConfig) TagProviderServiceImpl2.this.getClassSecurityConfig(this.secContext);
                    TagProviderSecurityConfig oldTpsc = (TagProviderSecurityConfig) this.tpscRef.getAndSet(newTpsc);
                    SecurityContext newTagSecContext = this.getTagSecurityContext(newTpsc, this.secContext);
                    SecurityContext oldTagSecContext = (SecurityContext) this.tagSecContextRef.getAndSet(newTagSecContext);
                    // Access changes run under the subscription lock, so they cannot interleave
                    // with modifyPaths or shutdown.
                    synchronized (this) {
                        // Providers to move are collected first and moved after each loop, because
                        // providerAccessChanged removes entries from the same collections being
                        // iterated.
                        if (!Objects.equals(oldTpsc, newTpsc)) { // Overall Security settings have changed
                            List<String> toChange = new ArrayList();
                            Iterator providerIterator = this.badProviderListeners.providers().iterator();

                            String provider;
                            while (providerIterator.hasNext()) {
                                provider = (String) providerIterator.next();
                                if (TagProviderServiceImpl2.this.canRead(provider, newTpsc)) {
                                    SubscriptionManager.this.logger.debugf("Provider '%s' has been granted access rights, will subscribe tags to local system", new Object[]{provider});
                                    toChange.add(provider);
                                }
                            }

                            toChange.forEach((p) -> {
                                this.providerAccessChanged(p, true);
                            });
                            toChange.clear();
                            providerIterator = this.okProviderListeners.providers().iterator();

                            while (providerIterator.hasNext()) {
                                provider = (String) providerIterator.next();
                                if (!TagProviderServiceImpl2.this.canRead(provider, newTpsc)) {
                                    SubscriptionManager.this.logger.debugf("Provider '%s' access rights have been revoked, will unsubscribe tags from local system", new Object[]{provider});
                                    toChange.add(provider);
                                }
                            }

                            toChange.forEach((p) -> {
                                this.providerAccessChanged(p, false);
                            });
                            toChange.clear();
                            // Toggling trust switches whose context the tag manager applies, so
                            // every live group must be subscribed again. Moving from null to a
                            // config does not count as a toggle.
                            boolean trustRemoteSecurityLevelsChanged = oldTpsc != null && oldTpsc.getTrustRemoteSecurityLevels() != newTpsc.getTrustRemoteSecurityLevels();
                            // When not trusting, the derived identity is what the tag manager
                            // applies, so a change in roles or zones also forces a resubscribe.
                            if (trustRemoteSecurityLevelsChanged || !newTpsc.getTrustRemoteSecurityLevels() && !Objects.equals(oldTagSecContext, newTagSecContext)) {
                                this.resubscribe();
                            }
                        } else if (!Objects.equals(oldTagSecContext, newTagSecContext)) { // Overall Security Settings haven't changed, but the resulting identity has
                            this.resubscribe();
                        }

                        return true;
                    }
                }
            }

            /**
             * Unsubscribes then subscribes each ok group with the same listeners, so the tag
             * manager sets them up again under the current security. Denied groups are left alone.
             */
            private void resubscribe() {
                this.okProviderListeners.allValues().values().forEach((subGroup) -> {
                    TagProviderServiceImpl2.this.context.getTagManager().unsubscribeAsync(subGroup.paths, subGroup.listeners);
                    TagProviderServiceImpl2.this.context.getTagManager().subscribeAsync(subGroup.paths, subGroup.listeners);
                });
            }

            public SubscriptionState validate(long crc, long currentId) {
                // Validation calls count as activity and refresh the captured context before any
                // check.
                this.updateSecurityContext();
                synchronized (this) {
                    // The id is compared before the checksum, so a restarted remote side gets
                    // UnknownSubscription even if its paths happen to match.
                    if (this.currentId != currentId) {
                        SubscriptionManager.this.logger.warnf("[%s] The remote subscription id does not match, the tag subscriptions will be re-synchronized.", new Object[]{this.logId});
                        return SubscriptionState.UnknownSubscription;
                    } else if (CRCUtil.crc(this.allPaths) != crc) {
                        SubscriptionManager.this.logger.warnf("[%s] The remote subscription checksum does not match, the tag subscriptions will be re-synchronized.", new Object[]{this.logId});
                        return SubscriptionState.CRCMismatch;
                    } else {
                        return SubscriptionState.OK;
                    }
                }
            }

            public void modifyPaths(SecurityTagPath[] added, SecurityTagPath[] removed) {
                // Refreshing the context before the lock means later validation runs use this
                // caller's identity.
                this.updateSecurityContext();
                long start = System.currentTimeMillis();
                synchronized (this) {
                    // A call racing with shutdown or error cancellation is ignored rather than
                    // resubscribing on a dead queue.
                    if (!this.running) {
                        SubscriptionManager.this.logger.warnf("[%s] Attempted to modify subscription that has already been shut down.", new Object[]{this.logId});
                        return;
                    } else {
                        // Additions are applied before removals, so a path that is both added and
                        // removed in one call ends up removed.
                        this.addSubscriptions(added);
                        this.removeSubscriptions(removed);
                    }
                }

                // The size is read outside the lock, so it is only a snapshot for logging.
                if (SubscriptionManager.this.logger.isTraceEnabled()) {
                    SubscriptionManager.this.logger.tracef("[%s] Subscription modification took %s. Current path set size: %d", new Object[]{this.logId, FormatUtil.formatDurationSince(start), this.allPaths.size()});
                }

            }

            private void addSubscriptions(@Nullable SecurityTagPath[] added) {
                if (added != null) {
                    // Converting to a set removes duplicates in the input, and the difference with
                    // allPaths skips paths already subscribed.
                    Set<SecurityTagPath> addedSet = Sets.newHashSet(added);
                    Sets.SetView<SecurityTagPath> diff = Sets.difference(addedSet, this.allPaths);
                    List<SecurityTagPath> reallyNew = new ArrayList(diff);
                    if (!reallyNew.isEmpty()) {
                        this.allPaths.addAll(reallyNew);
                        // Groups the new paths by provider, because read access is decided per
                        // provider.
                        Map<String, Set<SecurityTagPath>> bySource = this.breakupBySource(reallyNew);
                        bySource.forEach((provider, tagPathSecurityContexts) -> {
                            // Uses the class config as it is now, not the cached tpscRef, for
                            // newly added paths.
                            if (TagProviderServiceImpl2.this.canAccessProvider(provider)) {
                                ProviderListenerCollection.ListenerGroup subGroup = this.okProviderListeners.add(provider, tagPathSecurityContexts);
                                TagProviderServiceImpl2.this.context.getTagManager().subscribeAsync(subGroup.paths, subGroup.listeners);
                                SubscriptionManager.this.logger.debugf("[%s] Subscribed to %d tag paths for provider '%s'.", new Object[]{this.logId, subGroup.size(), provider});

                            } else {
                                // Denied paths are kept in the bad group, and each one immediately
                                // gets an access-denied update, so the remote side shows bad
                                // quality instead of waiting.
                                ProviderListenerCollection.ListenerGroup subGroup = this.badProviderListeners.add(provider, tagPathSecurityContexts);
                                SubscriptionManager.this.logger.debugf("[%s] %d tag paths for provider '%s' do not have read access, will not be subscribed.", new Object[]{this.logId, subGroup.size(), provider});
                                // Each update carries the path's own security hash, so the remote
                                // side can match it to the requester.
                                subGroup.securityContexts.stream().map(this::accessDeniedEvent).forEach(this::postUpdate);

                            }
                        });
                    }
                }
            }

            private void removeSubscriptions(@Nullable SecurityTagPath[] removed) {
                if (removed != null) {
                    Set<SecurityTagPath> removedSet = Sets.newHashSet(removed);
                    // The intersection ignores paths that were never subscribed, so removing
                    // unknown paths is a no-op.
                    Sets.SetView<SecurityTagPath> diff = Sets.intersection(removedSet, this.allPaths);
                    List<SecurityTagPath> reallyRemoved = new ArrayList(diff);
                    if (!reallyRemoved.isEmpty()) {
                        this.allPaths.removeAll(reallyRemoved);
                        Map<String, Set<SecurityTagPath>> bySource = this.breakupBySource(reallyRemoved);
                        bySource.forEach((provider, tagPathSecurityContexts) -> {
                            // Removing from the ok group returns only the paths it actually held.
                            // An empty result means the paths were in the denied group.
                            ProviderListenerCollection.ListenerGroup subGroup = this.okProviderListeners.remove(provider, tagPathSecurityContexts);
                            if (!subGroup.isEmpty()) {
                                TagProviderServiceImpl2.this.context.getTagManager().unsubscribeAsync(subGroup.paths, subGroup.listeners);
                                SubscriptionManager.this.logger.debugf("[%s] Unsubscribed from %d tag paths for source '%s'.", new Object[]{this.logId, subGroup.size(), provider});
                            } else {
                                // Denied paths were never subscribed in the tag manager, so they
                                // are only dropped from the bad group.
                                this.badProviderListeners.remove(provider, tagPathSecurityContexts);
                            }

                        });
                    }
                }
            }

            /**
             * Groups paths by provider name. For example, paths [a]x, [a]y and [b]z give {a: {x,
             * y}, b: {z}}.
             */
            protected Map<String, Set<SecurityTagPath>> breakupBySource(Collection<SecurityTagPath> paths) {
                Map<String, Set<SecurityTagPath>> ret = new HashMap();
                Iterator pathIterator = paths.iterator();

                while (pathIterator.hasNext()) {
                    SecurityTagPath p = (SecurityTagPath) pathIterator.next();
                    ((Set) ret.computeIfAbsent(p.getPath().getSource(), (k) -> {
                        return new HashSet();
                    })).add(p);
                }

                return ret;
            }

            /**
             * Moves a provider's whole group between the ok and bad collections. Granting access
             * subscribes the group, and revoking it unsubscribes the group and sends access-denied
             * updates.
             */
            protected void providerAccessChanged(String provider, boolean toAllowed) {
                synchronized (this) {
                    // Removing the full group from the source side keeps each provider in only one
                    // of the two collections.
                    ProviderListenerCollection.ListenerGroup subGroup = toAllowed ? this.badProviderListeners.remove(provider) : this.okProviderListeners.remove(provider);
                    // An empty group means the provider was already moved or had no paths, so
                    // nothing is subscribed or sent.
                    if (subGroup.isEmpty()) {
                        SubscriptionManager.this.logger.warnf("Unable to find tags for provider '%s' after security rights changed.", new Object[]{provider});
                        return;
                    }

                    if (toAllowed) {
                        this.okProviderListeners.add(provider, subGroup);
                        TagProviderServiceImpl2.this.context.getTagManager().subscribeAsync(subGroup.paths, subGroup.listeners);
                        SubscriptionManager.this.logger.debugf("[%s] Subscribed to %d tag paths.", new Object[]{this.logId, subGroup.size()});
                    } else {
                        this.badProviderListeners.add(provider, subGroup);
                        TagProviderServiceImpl2.this.context.getTagManager().unsubscribeAsync(subGroup.paths, subGroup.listeners);
                        subGroup.securityContexts.stream().map(this::accessDeniedEvent).forEach(this::postUpdate);
                    }
                }

            }

            /**
             * Called for local tag changes. The context's hash goes into the update so the remote
             * side can route it to the matching requester.
             */
            public void tagChanged(TagChangeEvent tagChangeEvent, @Nullable SecurityContext securityContext) {
                SecureValueChange update = this.eventToUpdate(tagChangeEvent, securityContext);
                this.postUpdate(update);
            }

            /**
             * Picks the context the tag manager applies for a listener. It uses the
             * remote-supplied one only when secure updates are on and the cached config trusts
             * remote levels, and falls back to the empty context rather than null.
             */
            public SecurityContext getSecurityContext(@Nullable SecurityContext securityContext) {
                TagProviderSecurityConfig tpsc = (TagProviderSecurityConfig) this.tpscRef.get();
                SecurityContext ret;
                if (this.useSecureUpdates() && tpsc != null && tpsc.getTrustRemoteSecurityLevels()) {
                    ret = securityContext;
                } else {
                    ret = (SecurityContext) this.tagSecContextRef.get();
                }

                return ret == null ? SecurityContext.emptyContext() : ret;
            }

            protected void postUpdate(SecureValueChange update) {
                // Only the running check is done under the lock. The send happens after the lock
                // is released, so a slow queue call does not block path changes.
                synchronized (this) {
                    if (!this.running || this.updateQueue == null) {
                        SubscriptionManager.this.logger.tracef("[%s] Tag change event received on subscription that has already been shutdown.", new Object[]{this.logId});
                        return;
                    }
                }

                // A TagValueQueue takes one message per change, tagged with the diagnostic id.
                // Remotes without secure updates get a plain ValueChange without the security
                // hash.
                if (this.updateQueue instanceof TagValueQueue) {
                    this.updateQueue.call(Message.MessageBuilder.newMessage(this.callbackIntent).data((Object) (this.useSecureUpdates() ? update : new ValueChange(update.getPath(), update.getValue()))).diagnosticId(TagProviderServiceImpl2.TAG_UPDATE_DIAG_ID).timeoutMS(0).build(), this::handleUpdateResult);
                } else {
                    SubscriptionManager.this.logger.tracef("Sending update on non-optimal standard queue.", new Object[0]);
                    // For other queue types, the single change is wrapped in a one-element batch
                    // tagged with the current session id.
                    Object newUpdate = this.useSecureUpdates() ? new SecureSubscriptionUpdate(this.currentId, new SecureValueChange[]{update}) : new SubscriptionUpdate(this.currentId, new ValueChange[]{new ValueChange(update.getPath(), update.getValue())});
                    this.updateQueue.call(this.callbackIntent, newUpdate, this::handleUpdateResult, 0);
                }
            }

            protected SecureValueChange eventToUpdate(TagChangeEvent event, @Nullable SecurityContext security) {
                // Objects.hashCode gives 0 for a null context, so updates without a context all
                // share the hash 0.
                return new SecureValueChange(event.getTagPath(), event.getValue(), Objects.hashCode(security));
            }

            /**
             * Builds an update with the Bad_AccessDenied value, keyed by the path's stored
             * security hash.
             */
            protected SecureValueChange accessDeniedEvent(SecurityTagPath path) {
                return new SecureValueChange(path.getPath(), TagProviderServiceImpl2.QV_ACCESS_DENIED, path.getSecurityHash());
            }

            /**
             * Only a result of 0 with no error counts as delivered. Any other result or error
             * cancels the whole subscription while it is still running, and the remote side then
             * has to rebuild it.
             */
            protected void handleUpdateResult(Integer res, Throwable err) {
                try {
                    if (res != null && res == 0 && err == null) {
                        SubscriptionManager.this.logger.tracef("[%s] Subscription update delivered successfully.", new Object[]{this.logId});
                    } else {
                        if (err == null) {
                            SubscriptionManager.this.logger.debug(String.format("[%s] Error code '%s' received while delivering value updates. Running: %s", this.logId, res, this.running));
                        } else if (!this.running && err instanceof CancellationException) {
                            SubscriptionManager.this.logger.tracef("[%s] Message cancelled due to subscription cancellation.", new Object[]{this.logId});
                        } else {
                            SubscriptionManager.this.logger.debug(String.format("[%s] Error received while delivering value updates. Running: %s", this.logId, this.running), err);
                        }

                        if (this.running) {
                            SubscriptionManager.this.logger.infof("[%s] Error delivering subscription updates. The remote gateway may not be available, or the session may be expired. Turn this logger to debug for full error information.", new Object[]{this.logId});
                            // Cancelling removes the entry from the map, so the remote side's next
                            // validate returns UnknownSubscription and it re-sends its paths.
                            SubscriptionManager.this.cancelSubscription(this.key);
                        }

                    }
                } catch (Exception e) {
                    SubscriptionManager.this.logger.error("Unexpected error handling operation result.", e);
                }

            }
        }
    }
}
