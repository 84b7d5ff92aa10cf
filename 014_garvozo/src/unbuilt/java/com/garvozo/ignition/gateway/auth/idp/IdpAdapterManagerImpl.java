/*
 * Manages identity-provider adapters. Their configurations are checked and stored through a config
 * service, and live adapter objects are built from those configurations on demand and cached by
 * name. Building an adapter looks up a web auth strategy, attribute mappers and derived security
 * level policy factories in three adapter registries, then combines them with the direct policies
 * and the two URI creators. Adding or updating a config first lets the strategy adapter rewrite
 * its JSON, then does a trial build, so a config that cannot be built is rejected before it is
 * stored. After onStartup registers the listener, config service change events invalidate the
 * cached adapter for that name and are re-posted on this manager's own event bus.
 */
package com.garvozo.ignition.gateway.auth.idp;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.garvozo.ignition.common.auth.idp.IdpAdapterMeta;
import com.garvozo.ignition.common.auth.security.level.ReservedSecurityLevel;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.adapter.registry.AdapterRegistry;
import com.garvozo.ignition.gateway.auth.mapper.attr.AttributeMapper;
import com.garvozo.ignition.gateway.auth.mapper.attr.AttributeMapperAdapter;
import com.garvozo.ignition.gateway.auth.mapper.attr.AttributeMapperAdapterException;
import com.garvozo.ignition.gateway.auth.mapper.attr.AttributeMapperConfig;
import com.garvozo.ignition.gateway.auth.mapper.attr.user.UserAttributeMapper;
import com.garvozo.ignition.gateway.auth.mapper.attr.user.UserAttributeMapperConfig;
import com.garvozo.ignition.gateway.auth.security.level.policy.AuthenticatedDerivedSecurityLevelPolicyNode;
import com.garvozo.ignition.gateway.auth.security.level.policy.DerivedPolicySecurityLevelConfig;
import com.garvozo.ignition.gateway.auth.security.level.policy.DerivedSecurityLevelPolicy;
import com.garvozo.ignition.gateway.auth.security.level.policy.DerivedSecurityLevelPolicyAdapter;
import com.garvozo.ignition.gateway.auth.security.level.policy.DerivedSecurityLevelPolicyAdapterException;
import com.garvozo.ignition.gateway.auth.security.level.policy.DerivedSecurityLevelPolicyConfig;
import com.garvozo.ignition.gateway.auth.security.level.policy.DerivedSecurityLevelPolicyNode;
import com.garvozo.ignition.gateway.auth.security.level.policy.DirectSecurityLevelPolicy;
import com.garvozo.ignition.gateway.auth.security.level.policy.DirectSecurityLevelPolicyConfigCollection;
import com.garvozo.ignition.gateway.auth.user.UserAttribute;
import com.garvozo.ignition.gateway.auth.web.session.WebAuthSession;
import com.garvozo.ignition.gateway.auth.web.state.WebAuthState;
import com.garvozo.ignition.gateway.auth.web.strategy.WebAuthStrategy;
import com.garvozo.ignition.gateway.auth.web.strategy.WebAuthStrategyAdapter;
import com.garvozo.ignition.gateway.auth.web.strategy.WebAuthStrategyAdapterException;
import com.garvozo.ignition.gateway.auth.web.strategy.WebAuthStrategyConfig;
import com.garvozo.ignition.gateway.auth.web.strategy.WebAuthStrategyContext;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.log4j.Level;
import org.slf4j.MDC;

public class IdpAdapterManagerImpl extends AbstractLifecycle implements IdpAdapterManager {

    /**
     * One shared logger for all instances; the MDC keys below add per-operation context to its
     * output.
     */
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.IdpAdapterManager");

    /**
     * MDC keys: the slash-joined path of the derived policy being built, the public operation in
     * progress, and the adapter name it concerns. Each is put before work starts and removed in a
     * finally block, so the context never outlives its operation.
     */
    private static final String DERIVED_SECURITY_LEVEL_POLICY = "derived-security-level-policy";
    private static final String IDP_ADAPTER_MANAGER_OPERATION = "idp-adapter-manager-operation";
    private static final String IDP_ADAPTER_NAME = "idp-adapter-name";

    private final GatewayContext gatewayContext;

    private final EventBus eventBus;
    /**
     * Runs user attribute history inserts off the calling thread; see the callback built in
     * createIdentityProvider.
     */
    private final ExecutorService executorService;

    private final IdpAdapterConfigService configService;
    private final IdpAdapterUserHistoryService historyService;

    private final AdapterRegistry<WebAuthStrategyAdapter> authStrategyFactoryRegistry;
    private final AdapterRegistry<AttributeMapperAdapter> attributeMapperAdapterRegistry;
    private final AdapterRegistry<DerivedSecurityLevelPolicyAdapter> derivedSecurityLevelPolicyAdapterRegistry;

    private final WebAuthCallbackUriCreator webAuthCallbackUriCreator;
    private final BrokerRedirectRequestUriCreator brokerRedirectRequestCreator;

    /**
     * Built adapters keyed by IdpAdapterName. An entry is filled on the first get by
     * IdpAdapterCacheLoader and dropped only when ConfigServiceListener invalidates that key.
     */
    private final LoadingCache<IdpAdapterName, IdpAdapter> cache;
    /**
     * A single instance, so onShutdown unregisters the same object that onStartup registered.
     */
    private final ConfigServiceListener configServiceListener;

    public IdpAdapterManagerImpl(@Nonnull GatewayContext gatewayContext,
                                 @Nonnull EventBus eventBus,
                                 @Nonnull ExecutorService executorService,
                                 @Nonnull IdpAdapterConfigService configService,
                                 @Nonnull IdpAdapterUserHistoryService historyService,
                                 @Nonnull AdapterRegistry<WebAuthStrategyAdapter> authStrategyFactoryRegistry,
                                 @Nonnull AdapterRegistry<AttributeMapperAdapter> attributeMapperAdapterRegistry,
                                 @Nonnull AdapterRegistry<DerivedSecurityLevelPolicyAdapter> slpAdapterRegistry,
                                 @Nonnull WebAuthCallbackUriCreator webAuthCallbackUriCreator,
                                 @Nonnull BrokerRedirectRequestUriCreator brokerRedirectRequestCreator) {
        this.gatewayContext = gatewayContext;

        this.eventBus = eventBus;
        this.executorService = executorService;
        this.configService = configService;
        this.historyService = historyService;

        this.authStrategyFactoryRegistry = authStrategyFactoryRegistry;
        this.attributeMapperAdapterRegistry = attributeMapperAdapterRegistry;
        this.derivedSecurityLevelPolicyAdapterRegistry = slpAdapterRegistry;

        this.webAuthCallbackUriCreator = webAuthCallbackUriCreator;
        this.brokerRedirectRequestCreator = brokerRedirectRequestCreator;

        // No expiry or maximum size is set, so an entry stays until it is invalidated. Removal is
        // only logged.
        this.cache = CacheBuilder.newBuilder()
            .removalListener(new IdpAdapterRemovalListener())
            .build(new IdpAdapterCacheLoader());
        this.configServiceListener = new ConfigServiceListener();
    }

    /**
     * Logs the key and the RemovalCause of each dropped entry at debug level. It does not release
     * anything held by the adapter.
     */
    private static class IdpAdapterRemovalListener implements RemovalListener<IdpAdapterName, IdpAdapter> {
        @Override
        public void onRemoval(@Nonnull RemovalNotification<IdpAdapterName, IdpAdapter> notification) {
            IdpAdapterName key = notification.getKey();
            RemovalCause cause = notification.getCause();
            LOG.debugf("Invalidating cache for IdP '%s': %s", key, cause);
        }
    }

    /**
     * Builds an adapter from the currently stored config. An unknown name throws
     * NotFoundException. LoadingCache wraps errors thrown here and does not cache a failed load,
     * so the next get for that name tries again.
     */
    private class IdpAdapterCacheLoader extends CacheLoader<IdpAdapterName, IdpAdapter> {
        @Override
        public IdpAdapter load(@Nonnull IdpAdapterName key) throws NotFoundException, WebAuthStrategyAdapterException {
            String name = key.toString();
            IdpAdapterConfig config = getConfig(name).orElseThrow(NotFoundException::new);
            return createIdentityProvider(config);
        }
    }

    /**
     * Handed to WebAuthStrategyAdapter.create so the strategy can read its own IdP config and
     * reach the gateway context of the enclosing manager.
     */
    private class WebAuthStrategyContextImpl implements WebAuthStrategyContext {
        private final IdpAdapterConfig config;

        private WebAuthStrategyContextImpl(@Nonnull IdpAdapterConfig config) {
            this.config = config;
        }

        public IdpAdapterConfig getConfig() {
            return config;
        }

        @Override
        public GatewayContext getGatewayContext() {
            return gatewayContext;
        }
    }

    @Nonnull
    private WebAuthStrategy createAuthStrategy(@Nonnull IdpAdapterConfig config) throws WebAuthStrategyAdapterException {
        String type = config.getWebAuthStrategyConfig().getType();
        Optional<WebAuthStrategyAdapter> factory = authStrategyFactoryRegistry.get(type);
        if (factory.isPresent()) {
            WebAuthStrategyAdapter webAuthStrategyAdapter = factory.get();
            WebAuthStrategyContextImpl context = new WebAuthStrategyContextImpl(config);
            return webAuthStrategyAdapter.create(context);
        } else {
            throw new IllegalStateException(String.format("There exists no factory registered with auth strategy type '%s'", type));
        }
    }

    @Nonnull
    private <T> AttributeMapper<T> createAttributeMapper(@Nonnull AttributeMapperConfig attributeMapperConfig,
                                                         @Nonnull Class<T> clazz,
                                                         @Nonnull String attributeName) {
        String type = attributeMapperConfig.getType();
        AttributeMapperAdapter adapter = attributeMapperAdapterRegistry.get(
            type).orElseThrow(() -> new IllegalStateException(String.format("Attribute mapper factory for type '%s' does not exist", type)));

        JsonElement jsonElement = attributeMapperConfig.getConfig();

        try {
            return adapter.create(jsonElement, clazz);
        } catch (AttributeMapperAdapterException ex) {
            throw new IllegalStateException(String.format("Unable to create attribute mapper for %s",
                                                          attributeName), ex);
        }
    }

    @Nonnull
    private UserAttributeMapper createUserAttributeMapper(@Nonnull UserAttributeMapperConfig config,
                                                          @Nonnull BiConsumer<UserAttribute, String> history) {

        AttributeMapperConfig idMapperConfig = config.getId();
        AttributeMapperConfig userNameMapperConfig = config.getUserName();
        AttributeMapperConfig firstNameMapperConfig = config.getFirstName().orElse(null);
        AttributeMapperConfig lastNameMapperConfig = config.getLastName().orElse(null);
        AttributeMapperConfig emailMapperConfig = config.getEmail().orElse(null);
        AttributeMapperConfig rolesMapperConfig = config.getRoles().orElse(null);

        AttributeMapper<String> idMapper = createAttributeMapper(idMapperConfig,
                                                                 String.class,
                                                                 "id");

        AttributeMapper<String> userNameMapper = createAttributeMapper(userNameMapperConfig,
                                                                       String.class,
                                                                       "userName");

        AttributeMapper<String> firstNameMapper;
        if (firstNameMapperConfig == null) {
            firstNameMapper = null;
        } else {
            firstNameMapper = createAttributeMapper(firstNameMapperConfig,
                                                    String.class,
                                                    "firstName");
        }

        AttributeMapper<String> lastNameMapper;
        if (lastNameMapperConfig == null) {
            lastNameMapper = null;
        } else {
            lastNameMapper = createAttributeMapper(lastNameMapperConfig,
                                                   String.class,
                                                   "lastName");
        }

        AttributeMapper<String> emailMapper;
        if (emailMapperConfig == null) {
            emailMapper = null;
        } else {
            emailMapper = createAttributeMapper(emailMapperConfig,
                                                String.class,
                                                "email");
        }

        // Roles map to a collection of strings rather than a single string, so this mapper has a
        // different target type from the others.
        AttributeMapper<Collection<String>> rolesMapper;
        if (rolesMapperConfig == null) {
            rolesMapper = null;
        } else {
            // The target class is ArrayList's runtime class, raw-cast to fit
            // Class<Collection<String>>, because a generic collection type has no class literal.
            rolesMapper = createAttributeMapper(rolesMapperConfig,
                                                (Class) ((new ArrayList<String>()).getClass()),
                                                "roles");
        }

        return new UserAttributeMapper(history,
                                       idMapper,
                                       userNameMapper,
                                       firstNameMapper,
                                       lastNameMapper,
                                       emailMapper,
                                       rolesMapper);
    }

    @Nonnull
    private DirectSecurityLevelPolicy createDirectSecurityLevelPolicy(@Nonnull DirectSecurityLevelPolicyConfigCollection config) {
        return new DirectSecurityLevelPolicy(config);
    }

    /**
     * Builds one policy through the factory registered for its type. path holds the node's name
     * segments from the root and is checked against the reserved levels first. For example,
     * [Authenticated] is rejected, [Authenticated, Operators] is allowed, and [Authenticated,
     * Roles, Admin] and [SecurityZones, Plant] are rejected.
     */
    @Nonnull
    private DerivedSecurityLevelPolicy createDerivedPolicy(@Nonnull DerivedSecurityLevelPolicyConfig config,
                                                           @Nonnull String... path) throws DerivedSecurityLevelPolicyAdapterException {
        // Only the bare /Authenticated level is refused here. Its other children pass this check,
        // and /Authenticated/Roles is caught below.
        if (path.length == 1 && ReservedSecurityLevel.Authenticated.matches(path[0])) {
            throw new IllegalArgumentException("Derived security level policies cannot be set for /Authenticated");
        }

        if (path.length > 0 && ReservedSecurityLevel.SecurityZones.matches(path[0])) {
            throw new IllegalArgumentException("Derived security level policies cannot be set for /SecurityZones or its descendants");
        }

        if (path.length > 1 && ReservedSecurityLevel.Authenticated.matches(path[0]) && ReservedSecurityLevel.Roles.matches(path[1])) {
            throw new IllegalArgumentException("Derived security level policies cannot be set for /Authenticated/Roles or its descendants");
        }

        String type = config.getType();

        DerivedSecurityLevelPolicyAdapter factory = derivedSecurityLevelPolicyAdapterRegistry.get(type)
            .orElseThrow(() -> new IllegalArgumentException(String.format("There exists no factory registered with security level policy type '%s'", type)));

        JsonElement jsonElement = config.getConfig();
        return factory.create(jsonElement);
    }

    /**
     * Recursively turns one config node and its children into a policy node. The path is extended
     * with this node's name; for example, path [] plus name Authenticated gives [Authenticated],
     * whose child Operators gets [Authenticated, Operators]. The method returns empty when the
     * node is under a reserved subtree, or when it ends up with neither a policy nor any surviving
     * child.
     */
    @Nonnull
    private Optional<DerivedSecurityLevelPolicyNode> createDerivedPolicyNode(@Nonnull DerivedPolicySecurityLevelConfig config,
                                                                             @Nonnull String... path) {
        String name = config.getName();
        final String[] thisPath = ArrayUtils.add(path, name);

        // The whole SecurityZones and Authenticated/Roles subtrees are dropped without visiting
        // their children, so nothing beneath them is built or logged.
        if (ReservedSecurityLevel.SecurityZones.matches(thisPath[0])) {
            return Optional.empty();
        } else if (thisPath.length > 1 && ReservedSecurityLevel.Authenticated.matches(thisPath[0]) && ReservedSecurityLevel.Roles.matches(thisPath[1])) {
            return Optional.empty();
        } else {
            DerivedSecurityLevelPolicy policy;
            try {
                // The MDC is set before creation because the catch block logs before finally runs.
                // The warning therefore still carries the node's path.
                MDC.put(DERIVED_SECURITY_LEVEL_POLICY, StringUtils.join(thisPath, "/"));
                DerivedSecurityLevelPolicyConfig policyConfig = config.getPolicy().orElse(null);
                if (policyConfig == null) {
                    policy = null;
                } else {
                    policy = createDerivedPolicy(policyConfig);
                }
            } catch (Exception e) {
                LOG.warn("Skipping derived security level policy", e);
                policy = null;
            } finally {
                MDC.remove(DERIVED_SECURITY_LEVEL_POLICY);
            }

            // Children receive thisPath so their own paths and reserved checks are computed from
            // their full position. ImmutableSet keeps encounter order and collapses equal nodes.
            ImmutableCollection<DerivedSecurityLevelPolicyNode> children = config.getChildren().stream()
                .map(child -> createDerivedPolicyNode(child, thisPath))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(ImmutableSet.toImmutableSet());

            // Pruning empty nodes bottom-up means a branch survives only if it holds at least one
            // policy somewhere inside it.
            if (policy == null && children.isEmpty()) {
                return Optional.empty();
            } else {
                DerivedSecurityLevelPolicyNode node;
                // Authenticated nodes get their own node class. At the root (path length 1) only
                // the children are kept, and any policy built for it is not passed to the node.
                if (ReservedSecurityLevel.Authenticated.matches(thisPath[0])) {
                    if (thisPath.length == 1) {
                        node = new AuthenticatedDerivedSecurityLevelPolicyNode(children);
                    } else {
                        node = new AuthenticatedDerivedSecurityLevelPolicyNode(name, policy, children);
                    }
                } else {
                    node = new DerivedSecurityLevelPolicyNode(name, policy, children);
                }
                return Optional.of(node);
            }
        }
    }

    /**
     * Entry point for the derived policy tree. The method reference calls createDerivedPolicyNode
     * with an empty path, so each top-level config name becomes the first path segment.
     */
    @Nonnull
    private ImmutableCollection<DerivedSecurityLevelPolicyNode> createDerivedSecurityLevelPolicies(@Nonnull ImmutableCollection<DerivedPolicySecurityLevelConfig> configs) {
        return configs.stream()
            .map(this::createDerivedPolicyNode)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .collect(ImmutableSet.toImmutableSet());
    }

    @Nonnull
    private IdpAdapter createIdentityProvider(@Nonnull IdpAdapterConfig config) throws WebAuthStrategyAdapterException {
        String name = config.getName();

        WebAuthStrategy authStrategy = createAuthStrategy(config);

        // Each attribute value the mapper reports is stored against this IdP's name by a task
        // submitted to executorService. The Future is not kept, so mapping never waits for the
        // insert.
        UserAttributeMapper userAttributeMapper = createUserAttributeMapper(config.getUserAttributeMapperConfig(),
                                                                            (attributeName, attributeValue) -> executorService.submit(() -> historyService.insert(name,
                                                                                                                                                                  attributeName,
                                                                                                                                                                  attributeValue)));

        DirectSecurityLevelPolicy directSecurityLevelPolicy = createDirectSecurityLevelPolicy(config.getDirectPolicies());

        // Derived policies that fail to build are skipped inside createDerivedPolicyNode, so a bad
        // policy never fails the whole adapter build.
        ImmutableCollection<DerivedSecurityLevelPolicyNode> derivedSecurityLevelPolicies = createDerivedSecurityLevelPolicies(config.getDerivedPolicies());

        return new IdpAdapter(config,
                              authStrategy,
                              userAttributeMapper,
                              directSecurityLevelPolicy,
                              derivedSecurityLevelPolicies,
                              webAuthCallbackUriCreator,
                              brokerRedirectRequestCreator);
    }

    @Override
    protected void onStartup() {
        LOG.debug("Starting up...");
        long t0 = System.nanoTime();

        configService.getEventBus().register(configServiceListener);

        LOG.infof("Started up in %d ms", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - t0));
    }

    @Override
    protected void onShutdown() {
        LOG.debug("Shutting down...");
        long t0 = System.nanoTime();

        // Guava's EventBus.unregister throws IllegalArgumentException for a listener that is not
        // registered. That case is logged so shutdown still finishes and reports its time.
        try {
            configService.getEventBus().unregister(configServiceListener);
        } catch (IllegalArgumentException e) {
            LOG.warn("Problem unregistering listener from the IdP Adapter Config Service's event bus", e);
        }

        LOG.infof("Shut down in %d ms", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - t0));
    }

    @Override
    @Nonnull
    public ImmutableCollection<Triple<String, String, String>> getAllTypes() {
        return authStrategyFactoryRegistry.getAll().values().stream()
            .map(adapter -> Triple.of(adapter.getType(), adapter.getName(), adapter.getDescription()))
            .collect(ImmutableSet.toImmutableSet());
    }

    @Nonnull
    private static IdpAdapterMeta createIdpAdapterMeta(IdpAdapterConfig config) {
        String name = config.getName();
        String description = config.getDescription();
        String type = config.getWebAuthStrategyConfig().getType();
        return IdpAdapterMeta.of(name, description, type);
    }

    @Override
    @Nonnull
    public ImmutableCollection<IdpAdapterMeta> getAllConfigs() {
        return configService.getAll().values().stream()
            .map(IdpAdapterManagerImpl::createIdpAdapterMeta)
            .collect(ImmutableSet.toImmutableSet());
    }

    @Override
    @Nonnull
    public Optional<IdpAdapterConfig> getConfig(@Nonnull String name) {
        return configService.get(name);
    }

    @Nonnull
    private IdpAdapterConfig processUserConfig(@Nonnull IdpAdapterConfig config) throws IdpAdapterManagerException {
        WebAuthStrategyConfig oldWebAuthStrategyConfig = config.getWebAuthStrategyConfig();
        String type = oldWebAuthStrategyConfig.getType();
        WebAuthStrategyAdapter webAuthStrategyAdapter = authStrategyFactoryRegistry.get(type).orElse(null);
        if (webAuthStrategyAdapter == null) {
            throw new IdpAdapterManagerException(String.format("There exists no factory registered with auth strategy type '%s'", type));
        }

        JsonElement oldJsonElement = oldWebAuthStrategyConfig.getConfig();
        JsonElement newJsonElement;
        try {
            newJsonElement = webAuthStrategyAdapter.onConfigChange(oldJsonElement);
        } catch (WebAuthStrategyAdapterException e) {
            throw new IdpAdapterManagerException("Unable to process WebAuthStrategy config change", e);
        }

        WebAuthStrategyConfig newWebAuthStrategyConfig = new WebAuthStrategyConfig(type, newJsonElement);
        return IdpAdapterConfig.builder(config)
            .authStrategyConfig(newWebAuthStrategyConfig)
            .build();
    }

    @Override
    public void addConfig(@Nonnull IdpAdapterConfig config) throws IdpAdapterManagerException {
        try {
            MDC.put(IDP_ADAPTER_MANAGER_OPERATION, "add-config");
            // The MDC uses the name inside the new config, since there is no separate key
            // argument.
            MDC.put(IDP_ADAPTER_NAME, config.getName());
            LOG.trace("Received request to add IdP adapter config");

            // The processed config replaces the argument, so the stored config and the trial build
            // both use the rewritten strategy JSON.
            config = processUserConfig(config);
            createIdentityProvider(config);
            configService.add(config);
        } catch (IdpAdapterConfigService.NameCollisionException e) {
            throw new NameCollisionException();
        } catch (Exception e) {
            throw new IdpAdapterManagerException("Problem adding new IdP config", e);
        } finally {
            MDC.remove(IDP_ADAPTER_NAME);
            MDC.remove(IDP_ADAPTER_MANAGER_OPERATION);
        }
    }

    @Override
    public void updateProviderConfig(@Nonnull String name, @Nonnull IdpAdapterConfig config) throws IdpAdapterManagerException {
        try {
            MDC.put(IDP_ADAPTER_MANAGER_OPERATION, "update-config");
            MDC.put(IDP_ADAPTER_NAME, name);
            LOG.tracef("Received request to update IdP adapter config");

            config = processUserConfig(config);
            createIdentityProvider(config);
            configService.update(name, config);
        } catch (IdpAdapterConfigService.NameCollisionException e) {
            throw new NameCollisionException();
        } catch (IdpAdapterConfigService.NotFoundException e) {
            throw new NotFoundException();
        } catch (Exception e) {
            throw new IdpAdapterManagerException(String.format("Problem updating IdP config for '%s'", name), e);
        } finally {
            MDC.remove(IDP_ADAPTER_NAME);
            MDC.remove(IDP_ADAPTER_NAME);
            MDC.remove(IDP_ADAPTER_MANAGER_OPERATION);
        }
    }

    @Override
    public void removeProviderConfig(@Nonnull String name) throws IdpAdapterManagerException {
        try {
            MDC.put(IDP_ADAPTER_MANAGER_OPERATION, "remove-config");
            MDC.put(IDP_ADAPTER_NAME, name);
            LOG.trace("Received request to remove IdP adapter config");

            IdpAdapterName targetIdpNameKey = IdpAdapterName.of(name);
            String systemIdpName = gatewayContext.getSystemProperties().getString(SystemPropertiesRecord.SystemIdentityProvider);
            // Both names are compared as IdpAdapterName values, the same form used for cache keys.
            // An unset system property gives a null key, which does not equal the key built from
            // name.
            IdpAdapterName systemIdpNameKey = systemIdpName == null ? null : IdpAdapterName.of(systemIdpName);
            if (Objects.equals(systemIdpNameKey, targetIdpNameKey)) {
                throw new IdpAdapterManagerException((String.format("Unable to remove IdP config for '%s': it is currently set as the system IdP",
                                                                    name)));
            }

            configService.remove(name);
        } catch (IdpAdapterConfigService.NotFoundException e) {
            throw new NotFoundException();
        } catch (IdpAdapterManagerException e) {
            throw e;
        } catch (Exception e) {
            throw new IdpAdapterManagerException(String.format("Problem removing IdP config for '%s'", name), e);
        } finally {
            MDC.remove(IDP_ADAPTER_NAME);
            MDC.remove(IDP_ADAPTER_MANAGER_OPERATION);
        }
    }

    /**
     * Subscribed to the config service's bus for changes to a single named config. It invalidates
     * the cached adapter before re-posting the name on the manager bus, so an adapter fetched
     * after the event is rebuilt from the stored config.
     */
    private class ConfigServiceListener {
        @Subscribe
        public void onConfigChange(@Nonnull IdpAdapterConfigServiceChangeEvent event) {
            String name = event.getName();
            IdpAdapterName key = IdpAdapterName.of(name);
            cache.invalidate(key);
            eventBus.post(new IdpAdapterManagerChangeEventImpl(name));
        }
    }

    /**
     * Carries only the adapter name. Listeners call back into the manager for current data.
     */
    private static class IdpAdapterManagerChangeEventImpl implements IdpAdapterManagerChangeEvent {
        private final String name;

        private IdpAdapterManagerChangeEventImpl(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    @Override
    @Nonnull
    public URI generateWebAuthRequestUri(@Nonnull String name,
                                         @Nonnull URI requestUri,
                                         @Nonnull WebAuthState.Builder webAuthStateBuilder,
                                         boolean useBroker,
                                         boolean forceAuth) throws IdpAdapterManagerException {

        // A name with no stored config and a config whose adapter fails to build both produce
        // NotFoundException, because getIdpAdapter returns empty in either case.
        IdpAdapter idp = getIdpAdapter(name).orElseThrow(NotFoundException::new);

        try {
            return idp.generateWebAuthRequestUri(requestUri, webAuthStateBuilder, useBroker, forceAuth);
        } catch (IdpAdapterException e) {
            throw new IdpAdapterManagerException("Unable to generate the web auth request URI", e);
        }
    }

    @Nonnull
    public URI generateLogoutRequestUri(@Nonnull String name,
                                        @Nonnull URI requestUri,
                                        @Nonnull WebAuthState.Builder webAuthStateBuilder,
                                        @Nullable String signedAttributesDocument,
                                        boolean useBroker) throws IdpAdapterManagerException {

        IdpAdapter idp = getIdpAdapter(name).orElseThrow(NotFoundException::new);

        try {
            return idp.generateWebAuthEndSessionRequestUri(requestUri, webAuthStateBuilder, signedAttributesDocument, useBroker);
        } catch (IdpAdapterException e) {
            throw new IdpAdapterManagerException("Unable to generate the logout request URI", e);
        }
    }

    @Override
    @Nonnull
    public WebAuthSession createSession(@Nullable String name,
                                        @Nonnull ImmutableCollection<String> securityZones) {
        // The session is given this manager, so it can reach adapters through the same cache. The
        // name may be null.
        return new WebAuthSessionImpl(name, this, securityZones);
    }

    @Override
    @Nonnull
    public ImmutableCollection<String> search(@Nonnull String name,
                                              @Nonnull UserAttribute attributeName,
                                              @Nonnull String attributeValue) {
        // Queries the history that the user attribute mapper's callback writes asynchronously, so
        // a value recorded moments ago may not be found yet.
        return historyService.search(name, attributeName, attributeValue);
    }

    @Nonnull
    Optional<IdpAdapter> getIdpAdapter(@Nonnull String name) {
        IdpAdapterName key = IdpAdapterName.of(name);
        IdpAdapter idpAdapter;
        try {
            idpAdapter = cache.get(key);
        } catch (Exception e) {
            LogUtil.logOncePerMinute(LOG, Level.ERROR, Level.DEBUG,
                                     String.format("Unable to get IdP with name '%s' from cache", name),
                                     e);
            idpAdapter = null;
        }
        return Optional.ofNullable(idpAdapter);
    }

    @Override
    @Nonnull
    public EventBus getEventBus() {
        return this.eventBus;
    }
}
