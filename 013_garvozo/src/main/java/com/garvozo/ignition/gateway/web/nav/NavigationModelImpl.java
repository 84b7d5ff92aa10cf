/*
 * Builds the gateway web interface's navigation tree of six sections, each holding categories,
 * pages and tabs, once in the constructor, and answers lookups against it. Every section gets the
 * same read-write lock and SystemJS module registry, and visit holds that lock's read side while a
 * Visitor walks sections, categories, enabled pages and enabled tabs, building a StringPath from
 * their labels. Resource-type lookups run such a walk through a cache, so each type is resolved
 * once and the answer reused. Page lookups instead search one section directly by case-insensitive
 * category and page labels.
 */
package com.garvozo.ignition.gateway.web.nav;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.alarming.journal.AlarmJournalConfig;
import com.garvozo.ignition.gateway.alarming.schedule.ScheduleManager;
import com.garvozo.ignition.gateway.audit.AuditProfileType;
import com.garvozo.ignition.gateway.auth.apitoken.ApiTokenManager;
import com.garvozo.ignition.gateway.auth.idp.IdentityProviderConfig;
import com.garvozo.ignition.gateway.auth.oauth2.OAuth2ClientSettings;
import com.garvozo.ignition.gateway.auth.security.level.SecurityLevelsResource;
import com.garvozo.ignition.gateway.authentication.securityzones.config.SecurityZoneResource;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.datasource.config.DatabaseConnectionResource;
import com.garvozo.ignition.gateway.datasource.config.DbTranslatorResource;
import com.garvozo.ignition.gateway.datasource.config.JdbcDriverResource;
import com.garvozo.ignition.gateway.gan.IncomingConnectionResource;
import com.garvozo.ignition.gateway.gan.WSChannelSettingsResource;
import com.garvozo.ignition.gateway.gan.WSConnectionSettingsResource;
import com.garvozo.ignition.gateway.licensing.LicenseUtil;
import com.garvozo.ignition.gateway.mail.EmailProfileConfig;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.secrets.SecretProviderConfig;
import com.garvozo.ignition.gateway.serviceconnector.ServiceConnectorExtensionPoint;
import com.garvozo.ignition.gateway.storeforward.resource.StoreAndForwardEngineSettings;
import com.garvozo.ignition.gateway.tags.api.TagProviderProfileConfig;
import com.garvozo.ignition.gateway.user.UserSourceExtensionPoint;
import com.garvozo.ignition.gateway.web.systemjs.SystemJsModuleRegistryImpl;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jspecify.annotations.NonNull;

public class NavigationModelImpl implements NavigationModel {

    /**
     * Shared Gson instance with custom serializers registered for ReactComponentInfo and
     * ExtensionPointResourceForm; it is static and public, so it is built once per class load and
     * can be used without an instance.
     */
    public static final Gson GSON = new GsonBuilder()
        .registerTypeAdapter(ReactComponentInfo.class, new ReactComponentInfo.Serializer())
        .registerTypeAdapter(ExtensionPointResourceForm.class, new ExtensionPointResourceForm.Serializer())
        .create();

    /**
     * Handed to every SectionImpl built below; it must be assigned before any build method runs.
     */
    private final SystemJsModuleRegistryImpl systemJsModuleRegistry;
    /**
     * One lock instance shared by this model and all six SectionImpl objects; visit takes its read
     * side for the whole walk.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Built once in the constructor and never reassigned; getSections returns them in the order
     * declared here.
     */
    private final Section home;
    private final Section platform;
    private final Section connections;
    private final Section network;
    private final Section services;
    private final Section diagnostics;

    /**
     * Maps a resource type to the navigation node that lists it. No expiry or size limit is set,
     * so a loaded entry, including an empty one, stays until invalidated and is not rebuilt when
     * the tree or the enabled checks change.
     */
    private final LoadingCache<ResourceType, Optional<NavLocation>> resourceTypeNavCache = CacheBuilder.newBuilder()
        .build(new CacheLoader<>() {
            @Override
            public @NonNull Optional<NavLocation> load(@NonNull ResourceType resourceType) throws Exception {
                // The anonymous Visitor cannot assign a local variable, so matches go into this
                // holder; each match overwrites the previous one, so the last match in walk order
                // wins.
                AtomicReference<NavLocation> result = new AtomicReference<>(null);
                visit(new Visitor() {
                    @Override
                    protected void category(Category category, StringPath path) {
                        // A category counts only when it has a mount and lists the type; the
                        // location takes the category's own path, mount and required permission.
                        if (category.mount() != null && category.associatedResourceTypes().contains(resourceType)) {
                            result.set(new NavLocation(path, category.mount(), category.requiredPermission()));
                        }
                    }

                    @Override
                    protected void page(Page page, StringPath path) {
                        // Pages reach this callback only when their enabled predicate passed in
                        // visitCategory, so a disabled page can never be the result.
                        if (page.mount() != null && page.associatedResourceTypes().contains(resourceType)) {
                            result.set(new NavLocation(path, page.mount(), page.requiredPermission()));
                        }
                    }

                    @Override
                    protected void tab(Page parent, Tab tab, StringPath path) {
                        // Tabs are matched without a mount check, and their location carries the
                        // parent page's required permission, not one of the tab's own.
                        if (tab.associatedResourceTypes().contains(resourceType)) {
                            result.set(new NavLocation(path, tab.mount(), parent.requiredPermission()));
                        }
                    }
                });
                // Guava loading caches reject null values, so a missing match is stored as an
                // empty Optional instead of null.
                return Optional.ofNullable(result.get());
            }
        });

    /**
     * Builds every section eagerly; the tree is complete before the constructor returns, and the
     * cache is filled lazily on first lookup.
     */
    public NavigationModelImpl(@NonNull SystemJsModuleRegistryImpl systemJsModuleRegistry) {
        // Assigned first because every build method passes this field into its SectionImpl.
        this.systemJsModuleRegistry = systemJsModuleRegistry;

        // The build order has no effect on lookups; getSections fixes the order in which sections
        // are visited.
        home = buildHome();
        platform = buildPlatform();
        connections = buildConnections();
        network = buildNetwork();
        services = buildServices();
        diagnostics = buildDiagnostics();
    }

    /**
     * Delegates to the cache, so the first call for a type runs a full visit and later calls
     * return the stored result. Enabled checks are evaluated against the gateway context at that
     * first call only.
     */
    public Optional<NavLocation> findNavLocationForResourceType(ResourceType type) {
        try {
            return resourceTypeNavCache.get(type);
        } catch (ExecutionException ignored) {
            // A loader failure reported as ExecutionException is turned into an empty result
            // instead of being thrown to the caller.
            return Optional.empty();
        }
    }

    /**
     * Walks all six sections in getSections order while holding the read lock, releasing it in
     * finally even if a visitor callback throws. The cache loader calls this method too, so a
     * resource-type lookup also takes the read lock.
     */
    public void visit(Visitor visitor) {
        lock.readLock().lock();
        try {
            getSections().forEach(visitor::visitSection);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Matches the section by equals, then the first category whose label equals the given text
     * ignoring case, then the first page in that category with a matching label. Labels are
     * compared, not the keys given to addCategory: for the Connections section, "databases" finds
     * the category labelled "Databases", while its key "database" finds nothing.
     */
    @Override
    public Optional<NavLocation> findNavLocationForPage(Section s, String category, String page) {
        Optional<NavLocation> result = Optional.empty();
        // Unlike visit, this search neither takes the read lock nor evaluates enabled predicates,
        // so a disabled page can still be returned.
        var targetSection = getSections().stream()
            .filter(s::equals)
            .findFirst().orElse(null);

        if (targetSection != null) {
            var targetCat = targetSection.getCategories().stream()
                .filter(n -> n.label().equalsIgnoreCase(category))
                .findFirst();
            if (targetCat.isPresent()) {
                var targetPage = targetCat.get().pages().stream()
                    .filter(p -> p.label().equalsIgnoreCase(page))
                    .findFirst();

                if (targetPage.isPresent()) {
                    var ret = targetPage.get();

                    // When the page has no mount the path text is null; otherwise it is the mount
                    // URL, for example "/platform/security/levels" for Platform, "security",
                    // "levels".
                    var path = targetPage.get().mount() != null ? ret.mount().url() : null;

                    // The returned path is parsed from the mount URL, while resource-type lookups
                    // return a path built from labels, so the two methods give differently shaped
                    // paths for the same page.
                    return Optional.of(new NavLocation(
                        StringPath.parse(path), ret.mount(), ret.requiredPermission()
                    ));
                }
            }
        }
        // Reached only when section, category or page was not found; a match returns early above.
        return result;
    }

    /**
     * Creates a new immutable list on each call; this fixed order decides visit order and
     * therefore which match wins in the resource-type cache.
     */
    @Override
    public List<Section> getSections() {
        return List.of(home, platform, connections, network, services, diagnostics);
    }

    public Section getHome() {
        return home;
    }

    @Override
    public Section getPlatform() {
        return platform;
    }

    public Section getConnections() {
        return connections;
    }

    public Section getNetwork() {
        return network;
    }

    public Section getServices() {
        return services;
    }

    public Section getDiagnostics() {
        return diagnostics;
    }

    /**
     * Home section: a welcome category mounted directly and a Designer category with download and
     * connection pages.
     */
    private Section buildHome() {
        Section section = new SectionImpl(
            systemJsModuleRegistry,
            lock,
            "Home"
        );

        // The welcome category has its own mount, so it is a navigable entry with no pages; its
        // position of -1000 is the lowest in this section.
        section.addCategory("welcome", cat -> cat
            .label("Welcome")
            .mount(
                "/home",
                "HomeWelcomePage"
            )
            .position(-1000)
            .requiredPermission(PermissionType.ACCESS)
        );

        // The download page is enabled only when LicenseUtil reports the Designer as not
        // unlicensed for the gateway context. The connections page's search delegate looks up
        // sessions through the gateway session manager and matches each session id against the
        // query.
        section.addCategory("designer", cat -> cat
            .label("Designer")
            .addPage("Download", page -> page
                .position(20)
                .mount(
                    "/home/designer/download",
                    "DownloadDesigner"
                )
                .enabled(context -> !LicenseUtil.isDesignerUnlicensed(context))
                .requiredPermission(PermissionType.ACCESS)
            )
            .addPage("Connections", page -> page
                .position(30)
                .title("Designer Connections")
                .mount(
                    "/home/designer/connections",
                    "DesignerSessions"
                )
                .searchDelegate(query -> query
                    .getGatewayContext()
                    .getGatewaySessionManager()
                    .findSessions(2)
                    .stream()
                    .flatMap(s -> query.matchItemName(s.getId()))
                )
                .requiredPermission(PermissionType.READ)
            )
            .requiredPermission(PermissionType.ACCESS)
        );

        return section;
    }

    /**
     * Platform section: an overview plus System and Security categories at positions -900 and
     * -800, with pages ordered by position 10 upward.
     */
    private Section buildPlatform() {
        Section platform = new SectionImpl(
            systemJsModuleRegistry,
            lock,
            "Platform"
        );

        // This category sets no required permission, unlike both Home categories.
        platform.addCategory("overview", cat -> cat
            .label("Overview")
            .mount(
                "/platform/overview",
                "PlatformOverviewPage"
            )
            .position(-1000)
        );

        // Store & Forward is enabled only when the platform is not Edge and the Ignition Edge page
        // only when it is, so at most one of them is visited. The Edge sync tabs are enabled
        // through LicenseUtil with the gateway context, and the Projects and Modules search
        // delegates match project names and module display names against the query.
        platform.addCategory("system", cat -> cat
            .label("System")
            .position(-900)
            .addPage("Gateway Settings", page -> page
                .position(10)
                .mount(
                    "/platform/system/gateway/settings",
                    "GatewaySettingsPage"
                )
            )
            .addPage("Projects", page -> page
                .position(20)
                .mount(
                    "/platform/system/projects",
                    "ProjectsPage"
                )
                .searchDelegate(query -> query
                    .getGatewayContext()
                    .getProjectManager()
                    .getNames()
                    .stream()
                    .flatMap(query::matchItemName)
                )
            )
            .addPage("Modules", page -> page
                .position(30)
                .mount(
                    "/platform/system/modules",
                    "ModulesPage"
                )
                .searchDelegate(query -> query
                    .getGatewayContext()
                    .getModuleManager()
                    .getModules()
                    .stream()
                    .map(module -> module.getInfo().getName())
                    .flatMap(query::matchItemName)
                )
            )
            .addPage("Licensing", page -> page
                .position(40)
                .mount(
                    "/platform/system/licensing",
                    "LicensingPage"
                )
            )
            .addPage("Redundancy", page -> page
                .position(50)
                .mount(
                    "/platform/system/redundancy",
                    "RedundancyPage"
                )
                .requiredPermission(PermissionType.READ)
            )
            .addPage("Modes", page -> page
                .title("Deployment Modes")
                .position(60)
                .mount(
                    "/platform/system/deployment-modes",
                    "ModesPage"
                )
            )
            .addPage("Store & Forward", page -> page
                .enabled(context -> !PlatformEdition.isEdge())
                .position(70)
                .addAssociatedResourceType(StoreAndForwardEngineSettings.getType())
                .mount(
                    "/platform/system/store-and-forward",
                    "StoreAndForward"
                )
            )
            .addPage("Ignition Edge", page -> page
                .enabled(context -> PlatformEdition.isEdge())
                .position(80)
                .title("Ignition Edge")
                .addTab("Edge Settings", tab -> tab
                    .customHeader(true)
                    .position(10)
                    .mount(
                        "/platform/system/ignition-edge/edge-settings",
                        "EdgeSettingsPage"
                    )
                )
                .addTab("Sync Settings", tab -> tab
                    .customHeader(true)
                    .position(20)
                    .mount(
                        "/platform/system/ignition-edge/sync-settings",
                        "SyncSettingsPage"
                    )
                    .enabled(LicenseUtil::isEdgeSyncSettingsAllowed)
                )
                .addTab("Sync Reset", tab -> tab
                    .position(30)
                    .mount(
                        "/platform/system/ignition-edge/sync-reset",
                        "SyncResetPage"
                    )
                    .enabled(LicenseUtil::isEdgeSyncSettingsAllowed)
                )
                .addTab("Products & Modules", tab -> tab
                    .position(40)
                    .mount(
                        "/platform/system/ignition-edge/products-and-modules",
                        "EdgeProductsAndModulesPage"
                    )
                )
            )
            .addPage("Ignition Exchange", page -> page
                .position(90)
                .mount("/platform/system/ignition-exchange", "IgnitionExchangePage")
            )
            .addPage("Backup & Restore", page -> page
                .position(100)
                .title("Backup & Restore")
                .addTab("Backup", tab -> tab
                    .position(10)
                    .mount(
                        "/platform/system/backup-restore/backup",
                        "BackupPage"
                    )
                )
                .addTab("Restore", tab -> tab
                    .position(20)
                    .customHeader(true)
                    .mount(
                        "/platform/system/backup-restore/restore",
                        "RestorePage"
                    )
                )
            )
        );

        // Each page listing a resource type here is a possible result of
        // findNavLocationForResourceType; for example the API key resource type resolves to the
        // path Platform/Security/API Keys with mount "/platform/security/api-keys".
        platform.addCategory("security", cat -> cat
            .label("Security")
            .position(-800)
            .addPage("General Settings", page -> page
                .position(10)
                .mount(
                    "/platform/security/settings",
                    "SecuritySettingsPage"
                )
            )
            .addPage("User Sources", page -> page
                .position(20)
                .mount(
                    "/platform/security/user-sources",
                    "UserSourcesPage"
                )
                .addAssociatedResourceType(UserSourceExtensionPoint.RESOURCE_TYPE)
            )
            .addPage("Identity Providers", page -> page
                .position(30)
                .mount(
                    "/platform/security/idps/*",
                    "IdentityProviders"
                )
                .addAssociatedResourceType(IdentityProviderConfig.RESOURCE_TYPE)
            )
            .addPage("Secret Providers", page -> page
                .position(40)
                .mount(
                    "/platform/security/secret-providers",
                    "SecretProvidersPage"
                )
                .addAssociatedResourceType(SecretProviderConfig.RESOURCE_TYPE)
            )
            .addPage("Audit Profiles", page -> page
                .position(50)
                .mount(
                    "/platform/security/audit-profiles",
                    "AuditProfilesPage"
                )
                .addAssociatedResourceType(AuditProfileType.RESOURCE_TYPE)
            )
            .addPage("Levels", page -> page
                .position(60)
                .mount(
                    "/platform/security/levels",
                    "SecurityLevelsPage"
                )
                .addAssociatedResourceType(SecurityLevelsResource.RESOURCE_TYPE)
            )
            .addPage("Zones", page -> page
                .position(70)
                .title("Security Zones")
                .mount(
                    "/platform/security/zones",
                    "SecurityZonesPage"
                )
                .addAssociatedResourceType(SecurityZoneResource.RESOURCE_TYPE)
            )
            .addPage("API Keys", page -> page
                .position(80)
                .addAssociatedResourceType(ApiTokenManager.RESOURCE_TYPE)
                .mount(
                    "/platform/security/api-keys",
                    "ApiKeysPage"
                )
            )
            .addPage("OAuth2 Clients", page -> page
                .position(100)
                .addAssociatedResourceType(OAuth2ClientSettings.RESOURCE_TYPE)
                .mount(
                    "/platform/security/oauth2/*",
                    "OAuth2ClientsPage"
                )
            )
        );

        return platform;
    }

    /**
     * Connections section: an overview, Databases, OPC and Service Connectors categories.
     */
    private Section buildConnections() {
        Section connections = new SectionImpl(
            systemJsModuleRegistry,
            lock,
            "Connections"
        );

        // The only category configurer in this model that calls build() at the end of its chain.
        connections.addCategory("overview", cat -> cat
            .label("Overview")
            .mount(
                "/connections/overview",
                "ConnectionsOverviewPage"
            )
            .position(-1000)
            .build()
        );

        // The Settings page has no mount of its own; its tabs carry the mounts and resource types.
        // A JDBC driver resource therefore resolves through the tab callback to path
        // Connections/Databases/Settings/Drivers, mount
        // "/connections/databases/settings/drivers-jdbc" and the Settings page's permission. Both
        // pages are disabled on Edge, where lookups for these three types return empty.
        connections.addCategory("database", cat -> cat
            .label("Databases")
            .position(100)
            .addPage("Settings", page -> page
                .enabled(context -> !PlatformEdition.isEdge())
                .position(0)
                .title("Database Settings")
                .addTab("Drivers", tab -> tab
                    .position(10)
                    .mount(
                        "/connections/databases/settings/drivers-jdbc",
                        "JdbcDriversPage"
                    )
                    .addAssociatedResourceType(JdbcDriverResource.RESOURCE_TYPE)
                )
                .addTab("Translators", tab -> tab
                    .position(20)
                    .mount(
                        "/connections/databases/settings/translators",
                        "DatabaseTranslatorsPage"
                    )
                    .addAssociatedResourceType(DbTranslatorResource.RESOURCE_TYPE)
                )
            )
            .addPage("Connections", page -> page
                .enabled(context -> !PlatformEdition.isEdge())
                .position(20)
                .title("Database Connections")
                .mount(
                    "/connections/databases",
                    "DatabaseConnectionsPage"
                )
                .addAssociatedResourceType(DatabaseConnectionResource.RESOURCE_TYPE)
            )
        );

        // Quick Client requires WRITE permission, which no other page in this model requires.
        connections.addCategory("OPC", cat -> cat
            .label("OPC")
            .position(110)
            .addPage("Quick Client", page -> page
                .position(40)
                .requiredPermission(PermissionType.WRITE)
                .mount(
                    "/connections/quick-client",
                    "QuickClientPage"
                )
            )
        );

        // The page is enabled only when the platform is not Edge and the configuration manager's
        // resource type registry holds an extension-point collection for service connectors with
        // at least one type; any missing link in that chain yields false.
        connections.addCategory("services", cat -> cat
            .label("Service Connectors")
            .position(100)
            .addPage("Connections", page -> page
                .addAssociatedResourceType(ServiceConnectorExtensionPoint.RESOURCE_TYPE)
                .enabled(context -> !PlatformEdition.isEdge() &&
                        context.getConfigurationManager()
                            .getResourceTypeMetaRegistry()
                            .find(ServiceConnectorExtensionPoint.RESOURCE_TYPE)
                            .flatMap(ResourceTypeMeta::getExtensionPointCollection)
                            .map(e -> !e.getTypes().isEmpty())
                            .orElse(false)
                )
                .position(10)
                .title("Service Connectors")
                .mount(
                    "/connections/services",
                    "ServicesConnectionsPage"
                )
            )
        );

        return connections;
    }

    /**
     * Network section: overview, network settings, and Gateway Network categories at positions
     * -1000, -900 and -800.
     */
    private Section buildNetwork() {
        SectionImpl network = new SectionImpl(
            systemJsModuleRegistry,
            lock,
            "Network"
        );

        // Mounted directly with no pages, like the other overview categories.
        network.addCategory("overview", cat -> cat.label("Overview")
            .mount(
                "/network/overview",
                "NetworkOverviewPage"
            )
            .position(-1000)
        );

        // Email Settings lists the email profile resource type, so email profile lookups resolve
        // to Network/Network Settings/Email Settings.
        network.addCategory("network-settings", cat -> cat
            .label("Network Settings")
            .position(-900)
            .addPage("Web Server", page -> page
                .mount(
                    "/network/settings/web-server",
                    "WebServerPage"
                )
                .position(10)
            )
            .addPage("Email Settings", page -> page
                .mount(
                    "/network/settings/email/*",
                    "EmailProfilesPage"
                )
                .position(20)
                .addAssociatedResourceType(EmailProfileConfig.RESOURCE_TYPE)
            )
        );

        // Neither page here has a mount; the channel settings, outgoing connection and incoming
        // connection resource types are attached to tabs, so their locations use each page's
        // required permission. Three tabs list no resource type and can be found only by walking
        // the tree.
        network.addCategory("gateway-network", cat -> cat
            .label("Gateway Network")
            .position(-800)
            .addPage("Settings", page -> page
                .position(0)
                .title("Gateway Network Settings")
                .addTab("General Settings", tab -> tab
                    .position(10)
                    .customHeader(true)
                    .mount(
                        "/network/gateway/settings",
                        "GatewayNetworkSettingsPage"
                    )
                    .addAssociatedResourceType(WSChannelSettingsResource.RESOURCE_TYPE)
                )
                .addTab("Diagnostics", tab -> tab
                    .position(20)
                    .mount(
                        "/network/gateway/diagnostics",
                        "GatewayNetworkDiagnosticsPage"
                    )
                )
            )
            .addPage("Connections", page -> page
                .position(20)
                .title("Gateway Network Connections")
                .addTab("Outgoing Connections", tab -> tab
                    .position(10)
                    .mount(
                        "/network/gateway/connections/outgoing",
                        "OutgoingConnectionsPage"
                    )
                    .addAssociatedResourceType(WSConnectionSettingsResource.RESOURCE_TYPE)
                )
                .addTab("Incoming Connections", tab -> tab
                    .position(20)
                    .mount(
                        "/network/gateway/connections/incoming",
                        "IncomingConnectionsPage"
                    )
                    .addAssociatedResourceType(IncomingConnectionResource.RESOURCE_TYPE)
                )
                .addTab("Remote Gateways", tab -> tab
                    .position(30)
                    .mount(
                        "/network/gateway/connections/remote",
                        "RemoteGatewaysPage"
                    )
                )
                .addTab("Queue Management", tab -> tab
                    .position(40)
                    .mount(
                        "/network/gateway/connections/queue-management",
                        "QueueManagementPage"
                    )
                )
                .addTab("Proxy Rules", tab -> tab
                    .position(50)
                    .mount(
                        "/network/gateway/connections/proxy",
                        "ProxyRulesPage"
                    )
                )
            )
        );

        return network;
    }

    /**
     * Services section: overview, Tags and Alarming categories.
     */
    private Section buildServices() {
        SectionImpl services = new SectionImpl(
            systemJsModuleRegistry,
            lock,
            "Services"
        );

        // Services overview with its own mount and no pages.
        services.addCategory("overview", cat -> cat
            .label("Overview")
            .mount(
                "/services/overview",
                "ServicesOverviewPage"
            )
            .position(-1000)
        );

        // Tags is a mounted category with the tag provider resource type, so that type is matched
        // by the category callback and resolves to path Services/Tags.
        services.addCategory("tags", cat -> cat
            .label("Tags")
            .mount(
                "/services/tags",
                "TagsPage"
            )
            .addAssociatedResourceType(TagProviderProfileConfig.TAG_PROVIDER_RESOURCE_TYPE)
            .position(20)
        );

        // Journals lists the alarm journal type on the page; Scheduling has no mount and attaches
        // schedule and holiday types to its two tabs instead.
        services.addCategory("alarming", cat -> cat
            .label("Alarming")
            .position(30)
            .addPage("Settings", page -> page
                .position(0)
                .title("Alarming Settings")
                .mount(
                    "/services/alarming/settings",
                    "AlarmingSettingsPage"
                )
            )
            .addPage("Journals", page -> page
                .position(20)
                .title("Alarming Journals")
                .mount(
                    "/services/alarming/journals",
                    "AlarmingJournalsPage"
                )
                .addAssociatedResourceType(AlarmJournalConfig.RESOURCE_TYPE)
            )
            .addPage("Scheduling", page -> page
                .position(50)
                .title("Alarm Scheduling")
                .addTab("Schedules", tab -> tab
                    .position(10)
                    .mount(
                        "/services/alarming/scheduling/schedules",
                        "SchedulesPage"
                    )
                    .addAssociatedResourceType(ScheduleManager.SCHEDULE_RESOURCE_TYPE)
                )
                .addTab("Holidays", tab -> tab
                    .position(20)
                    .mount(
                        "/services/alarming/scheduling/holidays",
                        "HolidaysPage"
                    )
                    .addAssociatedResourceType(ScheduleManager.HOLIDAY_RESOURCE_TYPE)
                )
            )
        );

        return services;
    }

    /**
     * Diagnostics section; its category keys repeat their labels, and positions run from -900 to
     * -300 in steps of 100.
     */
    private Section buildDiagnostics() {
        Section diagnostics = new SectionImpl(
            systemJsModuleRegistry,
            lock,
            "Diagnostics"
        );

        // Unlike the other sections' overviews, this one sits at -900 rather than -1000.
        diagnostics.addCategory("Overview", cat -> cat
            .label("Overview")
            .position(-900)
            .mount(
                "/diagnostics/overview",
                "DiagnosticsOverviewPage"
            )
        );

        // Metrics dashboard category, mounted directly with no pages.
        diagnostics.addCategory("Metrics Dashboard", cat -> cat
            .label("Metrics Dashboard")
            .position(-800)
            .mount(
                "/diagnostics/metrics-dashboard",
                "MetricsDashboard"
            )
        );

        // Logs category, mounted directly with no pages.
        diagnostics.addCategory("Logs", cat -> cat
            .label("Logs")
            .position(-700)
            .mount(
                "/diagnostics/logs",
                "LogsPage"
            )
        );

        // This category has both its own mount and an Execution page whose Shared and Private tabs
        // carry their own mounts; the page itself has no mount.
        diagnostics.addCategory("Execution", cat -> cat
            .label("Execution")
            .position(-600)
            .addPage("Execution", page -> page
                .title("Execution")
                .addTab("Shared", tab -> tab
                    .position(10)
                    .mount(
                        "/diagnostics/execution/shared",
                        "ExecutionSharedPage"
                    )
                )
                .addTab("Private", tab -> tab
                    .position(20)
                    .mount(
                        "/diagnostics/execution/private",
                        "ExecutionPrivatePage"
                    )
                )
            )
            .mount(
                "/diagnostics/execution",
                "ExecutionEnginePage"
            )
        );

        // Performance category, mounted directly with no pages.
        diagnostics.addCategory("Performance", cat -> cat
            .label("Performance")
            .position(-500)
            .mount(
                "/diagnostics/performance",
                "PerformancePage"
            )
        );

        // Running Scripts is a single mounted page, while Gateway Scripts has no mount and spreads
        // its views over seven tabs positioned 10 to 70.
        diagnostics.addCategory("Scripts", cat -> cat
            .label("Scripts")
            .position(-400)
            .addPage("Running", page -> page
                .title("Running Scripts")
                .position(10)
                .mount(
                    "/diagnostics/scripts/running",
                    "RunningScriptsPage"
                )
            )
            .addPage("Gateway Scripts", page -> page
                .position(20)
                .title("Gateway Scripts")
                .addTab("Startup", tab -> tab
                    .position(10)
                    .mount(
                        "/diagnostics/scripts/gateway/startup",
                        "GatewayScriptsStartupPage"
                    )
                )
                .addTab("Update", tab -> tab
                    .position(20)
                    .mount(
                        "/diagnostics/scripts/gateway/update",
                        "GatewayScriptsUpdatePage"
                    )
                )
                .addTab("Shutdown", tab -> tab
                    .position(30)
                    .mount(
                        "/diagnostics/scripts/gateway/shutdown",
                        "GatewayScriptsShutdownPage"
                    )
                )
                .addTab("Timer", tab -> tab
                    .position(40)
                    .mount(
                        "/diagnostics/scripts/gateway/timer",
                        "GatewayScriptsTimerPage"
                    )
                )
                .addTab("Tag Change", tab -> tab
                    .position(50)
                    .mount(
                        "/diagnostics/scripts/gateway/tag-change",
                        "GatewayScriptsTagChangePage"
                    )
                )
                .addTab("Messages", tab -> tab
                    .position(60)
                    .mount(
                        "/diagnostics/scripts/gateway/messages",
                        "GatewayScriptsMessagesPage"
                    )
                )
                .addTab("Scheduled", tab -> tab
                    .position(70)
                    .mount(
                        "/diagnostics/scripts/gateway/scheduled",
                        "GatewayScriptsScheduledPage"
                    )
                )
            )
        );

        // Threads category, mounted directly with no pages; at -300 it has the highest position in
        // this section.
        diagnostics.addCategory("Threads", cat -> cat
            .label("Threads")
            .position(-300)
            .mount(
                "/diagnostics/threads",
                "ThreadsPage"
            )
        );

        return diagnostics;
    }

    /**
     * Template for walking the tree: visit calls visitSection for each section, which descends to
     * categories, then enabled pages, then enabled tabs, calling the matching hook at each level
     * with the path of labels down to that node. Subclasses must implement the category, page and
     * tab hooks; the section hook is optional.
     */
    public abstract static class Visitor {

        /**
         * The section hook runs before any category of that section is visited, and the root path
         * is the section label alone.
         */
        void visitSection(Section section) {
            section(section);

            StringPath path = StringPath.of(section.getLabel());
            section.getCategories().forEach(category -> visitCategory(category, path));
        }

        /**
         * Does nothing by default; override it to react to each section.
         */
        protected void section(Section section) {
        }

        /**
         * Categories are always visited; only their pages are filtered, each by testing its
         * enabled predicate against the current gateway context. For category "Security" under
         * "Platform" the hook receives Platform/Security.
         */
        void visitCategory(Category category, StringPath path) {
            // The context comes from the static IgnitionGateway instance rather than from the
            // model, so walks depend on the gateway being available.
            GatewayContext context = IgnitionGateway.get();
            StringPath categoryPath = path.getChildPath(category.label());

            // The category hook fires before its pages are visited, so within one category a page
            // match overwrites a category match in the resource-type loader.
            category(category, categoryPath);
            category.pages().stream()
                .filter(page -> page.enabled().test(context))
                .forEach(page -> visitPage(page, categoryPath));
        }

        /**
         * Called once per category, with the path ending in the category label.
         */
        protected abstract void category(Category category, StringPath path);

        /**
         * Public, so a caller can start a walk at a single page given its parent path; the page
         * hook receives the page's path before its enabled tabs are visited.
         */
        public void visitPage(Page page, StringPath path) {
            StringPath pagePath = path.getChildPath(page.label());

            page(page, pagePath);

            // Each tab's enabled predicate, such as the Edge sync license check, is tested here;
            // disabled tabs get no tab callback.
            GatewayContext context = IgnitionGateway.get();
            page.tabs().stream()
                .filter(t -> t.enabled().test(context))
                .forEach(tab -> visitTab(page, tab, pagePath));
        }

        /**
         * Called once per page whose enabled predicate passed, with the path ending in the page
         * label.
         */
        protected abstract void page(Page page, StringPath path);

        /**
         * Passes the parent page along so hooks can use its settings, as the resource-type loader
         * does for the required permission.
         */
        public void visitTab(Page page, Tab tab, StringPath path) {
            tab(page, tab, path.getChildPath(tab.label()));
        }

        /**
         * Called once per enabled tab, with the path ending in the tab label, for example
         * Diagnostics/Execution/Execution/Shared.
         */
        protected abstract void tab(Page page, Tab tab, StringPath path);
    }
}
