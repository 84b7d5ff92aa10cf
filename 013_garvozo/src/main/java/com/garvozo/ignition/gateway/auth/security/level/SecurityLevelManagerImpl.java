/*
 * Maintains the gateway's security-level tree by combining a stored singleton resource of
 * user-defined levels with system nodes: Authenticated with a Roles child, and a Security Zones
 * node whose children follow the configured security zone resources plus a reserved "Default"
 * zone. Change callbacks on both resource handlers call resetSecurityLevels, which rebuilds the
 * merged tree and swaps it into one atomic reference; getSecurityLevelsConfig reads that
 * reference. System nodes are added when the tree is shown and removed before it is stored: the
 * route codec merges on encode and strips on decode, and updateSecurityLevelsConfig strips before
 * pushing. setup registers the resource type, and the lifecycle start and stop methods start and
 * stop both handlers.
 */
package com.garvozo.ignition.gateway.auth.security.level;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.authentication.securityzones.config.SecurityZoneResource;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.DecodingException;
import com.garvozo.ignition.gateway.config.JsonResourceCodec;
import com.garvozo.ignition.gateway.config.JsonResourceCodecWrapper;
import com.garvozo.ignition.gateway.config.NamedResourceHandler;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.config.SingletonResourceHandler;
import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;

import static com.google.common.collect.ImmutableSet.toImmutableSet;
import static com.garvozo.ignition.common.auth.security.level.ReservedSecurityLevel.Authenticated;
import static com.garvozo.ignition.common.auth.security.level.ReservedSecurityLevel.Roles;
import static com.garvozo.ignition.common.auth.security.level.ReservedSecurityLevel.SecurityZones;
import static java.util.concurrent.TimeUnit.NANOSECONDS;

public class SecurityLevelManagerImpl extends AbstractLifecycle implements SecurityLevelManager {
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.SecurityLevelManager");

    private final GatewayContext gatewayContext;
    /**
     * Returns nanosecond readings; the lifecycle methods use it only to time themselves,
     * converting each difference with NANOSECONDS.toMillis.
     */
    private final LongSupplier ticker;
    private final ResourceTypeMeta<SecurityLevelsResource> resourceTypeMeta;
    private final SingletonResourceHandler<SecurityLevelsResource> securityLevelsResourceHandler;
    private final NamedResourceHandler<SecurityZoneResource> securityZonesResourceHandler;
    /**
     * Holds the merged tree as one immutable set that is replaced whole, so each reader gets a
     * complete snapshot and never sees a tree that is half rebuilt.
     */
    private final AtomicReference<ImmutableSet<SecurityLevelConfig>> securityLevels;

    /**
     * Constructor for {@link SecurityLevelManagerImpl}.
     * @param gatewayContext the {@link GatewayContext}
     */
    public SecurityLevelManagerImpl(GatewayContext gatewayContext, LongSupplier ticker) {
        this.gatewayContext = Objects.requireNonNull(gatewayContext, "gatewayContext cannot be null");
        this.ticker = Objects.requireNonNull(ticker, "ticker cannot be null");
        // The route delegate wraps the default codec in RouteJsonResourceCodec, so API reads and
        // writes pass through the merge and strip steps below, and every stored resource is
        // checked by duplicateSiblingNameCheck.
        resourceTypeMeta = ResourceTypeMeta
            .newBuilder(SecurityLevelsResource.class)
            .resourceType(SecurityLevelsResource.RESOURCE_TYPE)
            .categoryNameKey("Resources.SecurityLevels")
            .defaultConfig(SecurityLevelsResource.DEFAULT_SETTINGS)
            .buildGson(gs ->
                gs.registerTypeAdapter(SecurityLevelConfig.class, new SecurityLevelConfig.GsonAdapter())
                    .registerTypeAdapter(SecurityLevelsResource.class, new SecurityLevelsResource.GsonAdapter()))
            .buildRouteDelegate(builder -> builder
                .openApiGroupName("Ignition Platform")
                .openApiTagName("config-security-levels")
                .configSchema(schema -> schema.property("securityLevels", security -> security
                    .type(JsonType.ARRAY)
                    .items(ref -> ref.ref("#/components/schemas/SecurityLevel"))
                    .description("A tree of security levels.")))
                .codec(RouteJsonResourceCodec::new))
            .buildValidator(SecurityLevelManagerImpl::duplicateSiblingNameCheck)
            .singleton()
            .build();
        // Any change to the stored levels rebuilds the merged tree.
        securityLevelsResourceHandler = SingletonResourceHandler
            .newBuilder(resourceTypeMeta)
            .context(this.gatewayContext)
            .onChange(decodedResource -> resetSecurityLevels())
            .build();
        // Both the first batch of zone resources and later updates rebuild the tree, so the
        // children of the Security Zones node follow the configured zones.
        securityZonesResourceHandler = NamedResourceHandler
            .newBuilder(SecurityZoneResource.META)
            .context(this.gatewayContext)
            .onInitialResources(resources -> resetSecurityLevels())
            .onResourcesUpdated(resources -> resetSecurityLevels())
            .build();
        // Serves as the tree until the first handler callback runs: Authenticated with an empty
        // Roles child, and Security Zones holding only the reserved Default zone.
        securityLevels = new AtomicReference<>(
            ImmutableSet.of(
                Authenticated.withChildren(Roles.withoutChildren()),
                SecurityZones.withChildren(new SecurityLevelConfig(
                    "Default",
                    "This zone cannot be edited, and will be used for zone-based settings when no other zone is matched.")))
        );
    }

    /**
     * Runs from handler callbacks and reads the current stored resource together with the current
     * zone resources, so whichever handler fires, the result reflects both.
     */
    private void resetSecurityLevels() {
        securityLevels.set(
            mergeSystemSecurityLevels(
                securityLevelsResourceHandler
                    .getResource()
                    .securityLevels()));
    }

    /**
     * Builds the displayed tree from the stored top-level levels. Example: stored
     * [Authenticated{Roles{Admin{X}}}, Custom] with zones A and Default gives
     * [Authenticated{Roles{Admin{Security Zones{A, Default}}}}, Custom, Security Zones{A,
     * Default}]. A stored Security Zones node is always discarded and rebuilt, a missing
     * Authenticated or Roles node is added, and the existing children of each role are replaced.
     */
    private ImmutableSet<SecurityLevelConfig> mergeSystemSecurityLevels(
        ImmutableCollection<SecurityLevelConfig> _securityLevels) {
        // The Security Zones node and the Roles node under Authenticated always exist
        List<DecodedResource<SecurityZoneResource>> securityZoneResources = securityZonesResourceHandler.getResources();
        ImmutableSet.Builder<SecurityLevelConfig> securityZoneChildrenBuilder =
            ImmutableSet.builderWithExpectedSize(securityZoneResources.size() + 1);
        // A zone resource named "Default" is skipped so the reserved entry appears exactly once,
        // and a null zone description becomes an empty string.
        securityZoneResources
            .stream()
            // The reserved zone "Default" is added separately below
            .filter(decodedResource -> !"Default".equals(decodedResource.name()))
            .map(decodedResource -> new SecurityLevelConfig(
                decodedResource.name(),
                Objects.requireNonNullElse(decodedResource.description(), "")))
            .forEach(securityZoneChildrenBuilder::add);
        // Added after the filtered zones, so the reserved Default zone is the last child.
        securityZoneChildrenBuilder.add(new SecurityLevelConfig(
            "Default",
            "This zone cannot be edited, and will be used for zone-based settings when no other zone is matched."));
        ImmutableSet<SecurityLevelConfig> securityZoneChildren = securityZoneChildrenBuilder.build();
        SecurityLevelConfig securityZones =
            new SecurityLevelConfig(SecurityZones.name(), SecurityZones.description(), securityZoneChildren);
        // The result is collected into a builder rather than a finished set so the rebuilt
        // Security Zones node can be appended before build. The combiner would run only for a
        // parallel stream.
        ImmutableSet<SecurityLevelConfig> securityLevelConfigs = Objects
            .requireNonNull(_securityLevels, "securityLevels cannot be null")
            .stream()
            // Remove the security zones
            .filter(securityLevelConfig -> !SecurityZones.matches(securityLevelConfig.getName()))
            .<ImmutableSet.Builder<SecurityLevelConfig>>collect(
                ImmutableSet::builder,
                ImmutableSet.Builder::add,
                (left, right) -> ImmutableSet.builder().addAll(left.build()).addAll(right.build()))
            .add(securityZones)
            .build();
        SecurityLevelConfig authenticated = securityLevelConfigs
            .stream()
            .filter(config -> Authenticated.matches(config.getName()))
            .findAny()
            .orElse(null);
        // With no Authenticated node, the default settings supply Authenticated with an empty
        // Roles child, appended after every other level.
        if (authenticated == null) {
            securityLevelConfigs = ImmutableSet
                .<SecurityLevelConfig>builder()
                .addAll(securityLevelConfigs)
                .addAll(SecurityLevelsResource.DEFAULT_SETTINGS.securityLevels())
                .build();
        } else {
            ImmutableCollection<SecurityLevelConfig> authenticatedChildren = authenticated.getChildren();
            SecurityLevelConfig roles = authenticatedChildren
                .stream()
                .filter(config -> Roles.matches(config.getName()))
                .findAny()
                .orElse(null);
            // Authenticated exists but has no Roles child. The nodes are immutable, so an empty
            // Roles child is appended, Authenticated is rebuilt, and the old Authenticated node is
            // filtered out before the new one is added at the end.
            if (roles == null) {
                roles = Roles.withoutChildren();
                authenticatedChildren =
                    ImmutableSet.<SecurityLevelConfig>builder().addAll(authenticatedChildren).add(roles).build();
                authenticated = Authenticated.withChildren(authenticatedChildren.toArray(SecurityLevelConfig[]::new));
                securityLevelConfigs = ImmutableSet
                    .<SecurityLevelConfig>builder()
                    .addAll(securityLevelConfigs
                        .stream()
                        .filter(config -> !Authenticated.matches(config.getName()))
                        .collect(toImmutableSet()))
                    .add(authenticated)
                    .build();
            } else {
                ImmutableCollection<SecurityLevelConfig> rolesChildren = roles.getChildren();
                ImmutableSet.Builder<SecurityLevelConfig> rolesChildrenBuilder = ImmutableSet.builder();
                // Each role keeps its name and description, but its children are replaced by the
                // single Security Zones node, so every role offers the same full zone list.
                for (SecurityLevelConfig rolesChild : rolesChildren) {
                    rolesChild = new SecurityLevelConfig(
                        rolesChild.getName(),
                        rolesChild.getDescription(),
                        ImmutableSet.of(securityZones));
                    rolesChildrenBuilder.add(rolesChild);
                }
                rolesChildren = rolesChildrenBuilder.build();
                roles = Roles.withChildren(rolesChildren.toArray(SecurityLevelConfig[]::new));
                // The old Roles node is removed before the rebuilt one is added, so Authenticated
                // ends up with only one Roles child.
                authenticatedChildren = authenticatedChildren.stream()
                    .filter(config -> !Roles.matches(config.getName()))
                    .collect(toImmutableSet());
                authenticatedChildren =
                    ImmutableSet.<SecurityLevelConfig>builder().addAll(authenticatedChildren).add(roles).build();
                authenticated = Authenticated.withChildren(authenticatedChildren.toArray(SecurityLevelConfig[]::new));
                securityLevelConfigs = securityLevelConfigs
                    .stream()
                    .filter(config -> !Authenticated.matches(config.getName()))
                    .collect(toImmutableSet());
                // In this branch the rebuilt Authenticated node is placed first, ahead of the
                // remaining levels.
                securityLevelConfigs =
                    ImmutableSet.<SecurityLevelConfig>builder().add(authenticated).addAll(securityLevelConfigs).build();
            }
        }
        return securityLevelConfigs;
    }

    /**
     * Turns any role that has children into a copy with only its name and description, which
     * removes the Security Zones subtree that the merge attached. Roles with no children pass
     * through unchanged.
     */
    private static ImmutableSet<SecurityLevelConfig> filterRoleSecurityLevels(
        ImmutableCollection<SecurityLevelConfig> roleSecurityLevels) {
        return roleSecurityLevels
            .stream()
            // Filter out any security zones from the user's role config
            .map(roleSecurityLevel ->
                     roleSecurityLevel.getChildren().isEmpty()
                         ? roleSecurityLevel
                         : new SecurityLevelConfig(roleSecurityLevel.getName(), roleSecurityLevel.getDescription()))
            .collect(toImmutableSet());
    }

    /**
     * Applies the role stripping only to the Roles child of Authenticated. The other children of
     * Authenticated are kept as they are.
     */
    private static ImmutableSet<SecurityLevelConfig> filterAuthenticatedSecurityLevels(
        ImmutableCollection<SecurityLevelConfig> authenticatedSecurityLevels) {
        return authenticatedSecurityLevels
            .stream()
            // Filter out any security zones from the user's Authenticated config
            .map(authenticatedSecurityLevel ->
                     Roles.matches(authenticatedSecurityLevel.getName())
                         ? new SecurityLevelConfig(
                         authenticatedSecurityLevel.getName(),
                         authenticatedSecurityLevel.getDescription(),
                         filterRoleSecurityLevels(authenticatedSecurityLevel.getChildren()))
                         : authenticatedSecurityLevel)
            .collect(toImmutableSet());
    }

    /**
     * Reverses the merge before storing: it drops top-level Security Zones nodes and strips role
     * children under Authenticated. The Authenticated and Roles nodes themselves are kept. For the
     * example at the merge, the result is [Authenticated{Roles{Admin}}, Custom].
     */
    private static ImmutableSet<SecurityLevelConfig> filterSystemSecurityLevels(
        ImmutableCollection<SecurityLevelConfig> securityLevels) {
        return Objects
            .requireNonNull(securityLevels, "securityLevels cannot be null")
            .stream()
            // Filter out any "Security Zones" from the configs persisted to disk
            .filter(securityLevel -> !SecurityZones.matches(securityLevel.getName()))
            // Strip the security zones from the role children under "Authenticated"
            .map(securityLevel ->
                     Authenticated.matches(securityLevel.getName())
                         ? new SecurityLevelConfig(
                         securityLevel.getName(),
                         securityLevel.getDescription(),
                         filterAuthenticatedSecurityLevels(securityLevel.getChildren()))
                         : securityLevel)
            .collect(toImmutableSet());
    }

    /**
     * A non-static inner class, because encoding calls the instance method
     * mergeSystemSecurityLevels, which reads the zone handler.
     */
    private class RouteJsonResourceCodec extends JsonResourceCodecWrapper<SecurityLevelsResource> {
        private RouteJsonResourceCodec(JsonResourceCodec<SecurityLevelsResource> codec) {
            super(codec);
        }

        @Override
        public JsonElement encodeToJson(SecurityLevelsResource entity) {
            // Outgoing API data shows the system nodes and the current zone list, even though the
            // stored resource does not contain them.
            return super.encodeToJson(new SecurityLevelsResource(mergeSystemSecurityLevels(entity.securityLevels())));
        }

        @Override
        public SecurityLevelsResource decodeFromJson(JsonElement json) throws DecodingException {
            SecurityLevelsResource securityLevelsResource = super.decodeFromJson(json);
            // Incoming API data has its system nodes stripped, so a client can send back the
            // merged tree it received without those nodes being stored.
            return new SecurityLevelsResource(filterSystemSecurityLevels(securityLevelsResource.securityLevels()));
        }
    }

    /**
     * Top-level names share one set, while checkNames gives each child list its own set. The same
     * name may therefore appear under different parents: a top-level "Admin" and a role "Admin" is
     * accepted, but two top-level "Admin" entries are an error.
     */
    private static void duplicateSiblingNameCheck(SecurityLevelsResource resource, ValidationErrors.Builder builder) {
        Set<String> names = new HashSet<>();
        resource.securityLevels().forEach(config -> checkNames(config, names, builder));
    }

    private static void checkNames(SecurityLevelConfig config, Set<String> names, ValidationErrors.Builder builder) {
        // Both checks report against the field "name" without saying which node failed.
        if (config.getName().contains("/")) {
            builder.addFieldMessage("name", "Name contains illegal character '/'.");
        }
        // The first occurrence of a name is recorded and each later one is reported, so a name
        // used three times among siblings yields two messages.
        if (!names.contains(config.getName())) {
            names.add(config.getName());
        } else {
            builder.addFieldMessage(
                "name",
                String.format(
                    "Config name '%s' already exists at this level. %s does not allow duplicate names among siblings. ",
                    config.getName(), SecurityLevelsResource.class.getSimpleName()
                )
            );
        }
        // Recursion follows the depth of the tree, and a node whose children are null or empty
        // ends it.
        if (config.getChildren() != null && !config.getChildren().isEmpty()) {
            Set<String> childNames = new HashSet<>();
            config.getChildren().forEach(c -> checkNames(c, childNames, builder));
        }
    }

    public ResourceTypeMeta<SecurityLevelsResource> getResourceTypeMeta() {
        return resourceTypeMeta;
    }

    // region lifecycle
    public void setup() {
        LOG.debug("Setting up...");
        long t0 = ticker.getAsLong();

        gatewayContext.getConfigurationManager().getResourceTypeMetaRegistry().register(resourceTypeMeta);

        // Elapsed nanoseconds are truncated to whole milliseconds, for example 2,500,000 ns is
        // logged as 2 ms.
        LOG.infof("Setup completed in %d ms", NANOSECONDS.toMillis(ticker.getAsLong() - t0));
    }

    protected void onStartup() {
        LOG.debug("Starting up...");
        long t0 = ticker.getAsLong();

        securityLevelsResourceHandler.startup();
        securityZonesResourceHandler.startup();

        LOG.infof("Startup completed in %d ms", NANOSECONDS.toMillis(ticker.getAsLong() - t0));
    }

    protected void onShutdown() {
        LOG.debug("Shutting down...");
        long t0 = ticker.getAsLong();

        securityLevelsResourceHandler.shutdown();
        securityZonesResourceHandler.shutdown();

        LOG.infof("Shutdown completed in %d ms", NANOSECONDS.toMillis(ticker.getAsLong() - t0));
    }
    // endregion

    @Override
    public ImmutableCollection<SecurityLevelConfig> getSecurityLevelsConfig() {
        // Returns the current merged snapshot, which is the initial tree from the constructor
        // until a handler callback has run.
        return securityLevels.get();
    }

    public void updateSecurityLevelsConfig(ImmutableCollection<SecurityLevelConfig> updatedSecurityLevelsConfig)
        throws PushException {
        // System nodes are stripped before pushing, and a PushException from the handler reaches
        // the caller. The merged tree is not changed here; resetSecurityLevels rebuilds it when
        // the handler's onChange callback runs.
        SecurityLevelsResource securityLevelsResource =
            new SecurityLevelsResource(filterSystemSecurityLevels(updatedSecurityLevelsConfig));
        securityLevelsResourceHandler.updateResource(securityLevelsResource);
    }
}
