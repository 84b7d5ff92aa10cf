/*
 * Keeps the gateway's live set of identity providers in step with their stored configuration and
 * lets other code look them up by name. The constructor wires the built-in provider types, the
 * attribute-mapper and security-level-rule factories, and a resource type description whose
 * profile validator checks mapper and rule settings field by field. setup registers that
 * description, and startup then moves the state from NEW to RUNNING. From then on the inner
 * resource handler turns each added, updated or removed resource into either a running provider or
 * a broken placeholder, stored in a case-insensitive map guarded by a read-write lock. Each change
 * queues notifications to listeners registered for that name, and shutdown moves the state to
 * STOPPED for good.
 */
package com.garvozo.ignition.gateway.auth.idp;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.lifecycle.Lifecycle;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.util.ExecutionQueue;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.authn.methods.AuthenticationMethodRegistry;
import com.garvozo.ignition.gateway.auth.idp.internal.InternalIdentityProviderType;
import com.garvozo.ignition.gateway.auth.idp.oidc.OIDCIdentityProviderType;
import com.garvozo.ignition.gateway.auth.idp.saml.SAMLIdentityProviderType;
import com.garvozo.ignition.gateway.auth.mapper.attr.AttributeMapper;
import com.garvozo.ignition.gateway.auth.mapper.attr.AttributeMapperConfig;
import com.garvozo.ignition.gateway.auth.mapper.attr.AttributeMapperFactory;
import com.garvozo.ignition.gateway.auth.mapper.attr.AttributeMapperRegistry;
import com.garvozo.ignition.gateway.auth.mapper.attr.AttributeMapperType;
import com.garvozo.ignition.gateway.auth.mapper.attr.direct.DirectAttributeMapperType;
import com.garvozo.ignition.gateway.auth.mapper.attr.expr.ExpressionAttributeMapperType;
import com.garvozo.ignition.gateway.auth.mapper.attr.user.UserAttributeMapper;
import com.garvozo.ignition.gateway.auth.mapper.attr.user.UserAttributeMapperConfig;
import com.garvozo.ignition.gateway.auth.security.level.SecurityLevelEvaluationContext;
import com.garvozo.ignition.gateway.auth.security.level.rules.SecurityLevelRuleConfig;
import com.garvozo.ignition.gateway.auth.security.level.rules.SecurityLevelRuleFactory;
import com.garvozo.ignition.gateway.auth.security.level.rules.SecurityLevelRuleNodeConfig;
import com.garvozo.ignition.gateway.auth.security.level.rules.SecurityLevelRuleRegistry;
import com.garvozo.ignition.gateway.auth.security.level.rules.SecurityLevelRuleType;
import com.garvozo.ignition.gateway.auth.security.level.rules.SecurityLevelRules;
import com.garvozo.ignition.gateway.auth.security.level.rules.SecurityLevelRulesConfig;
import com.garvozo.ignition.gateway.auth.security.level.rules.expr.ExpressionSecurityLevelRuleType;
import com.garvozo.ignition.gateway.auth.user.grants.UserGrants;
import com.garvozo.ignition.gateway.auth.web.attr.AttributeSource;
import com.garvozo.ignition.gateway.auth.web.response.WebAuthResponseContext;
import com.garvozo.ignition.gateway.auth.web.state.WebAuthState;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointCollection;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ExtensionPointManager;
import com.garvozo.ignition.gateway.config.ImmutableExtensionPointCollection;
import com.garvozo.ignition.gateway.config.ModifiedResource;
import com.garvozo.ignition.gateway.config.NamedResourceHandler;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.net.URI;
import java.time.InstantSource;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.LongSupplier;

import org.slf4j.MDC;

/**
 * The manager that manages all identity providers configured on the gateway.
 */
public class IdentityProviderManager implements ExtensionPointManager<IdentityProviderType<?>> {

    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.IdentityProviderManager");

    /**
     * Guards identityProviders and state. Lifecycle methods and resource callbacks take the write
     * lock, and lookups take the read lock. Because the lock is reentrant, a handler callback can
     * lock again on a thread that already holds the write lock.
     */
    private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    /**
     * Keyed by resource name with case-insensitive ordering, so "Main" and "MAIN" address the same
     * entry. Values are never null, because createIdentityProvider returns a placeholder on every
     * handled failure.
     */
    private final Map<String, AbstractManagedIdentityProvider> identityProviders =
        new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Listeners per provider name, matched ignoring case like the provider map. List values keep
     * registration order and allow duplicates, so a listener added twice runs twice per change. It
     * is not guarded by readWriteLock: every read and write in this class happens inside a task
     * submitted to changeNotificationQueue.
     */
    private final Multimap<String, Runnable> changeListeners = MultimapBuilder
        .treeKeys(String.CASE_INSENSITIVE_ORDER)
        .linkedListValues()
        .build();
    private final GatewayContext gatewayContext;
    private final InstantSource clock;
    /**
     * Supplies nanosecond readings. Only the difference between two readings is used here, for
     * timing logs, and the same supplier is handed to each provider through its context.
     */
    private final LongSupplier ticker;
    private final WebAuthCallbackUriCreator webAuthCallbackUriCreator;
    private final BrokerRedirectRequestUriCreator brokerRedirectRequestUriCreator;
    private final ExecutionQueue changeNotificationQueue;
    private final AttributeMapperFactory attributeMapperFactory;
    private final SecurityLevelRuleFactory securityLevelRuleFactory;
    private final ExtensionPointCollection<IdentityProviderType<?>> extensionPoints;
    private final ResourceTypeMeta<ExtensionPointConfig<IdentityProviderConfig, ?>> identityProviderMeta;
    private final IdentityProviderHandler identityProviderHandler;

    /**
     * Moves only from NEW to RUNNING (startup) and from RUNNING to STOPPED (shutdown). It is read
     * and written only under readWriteLock.
     */
    private State state = State.NEW;

    public IdentityProviderManager(
        GatewayContext gatewayContext,
        InstantSource clock,
        LongSupplier ticker,
        WebAuthCallbackUriCreator webAuthCallbackUriCreator,
        BrokerRedirectRequestUriCreator brokerRedirectRequestUriCreator,
        AuthenticationMethodRegistry authenticationMethodRegistry
    ) {

        // Each dependency is checked here, so a null fails at construction rather than later
        // inside a provider's context.
        this.gatewayContext = Objects.requireNonNull(gatewayContext, "gatewayContext cannot be null");
        this.clock = Objects.requireNonNull(clock, "clock cannot be null");
        this.ticker = Objects.requireNonNull(ticker, "ticker cannot be null");
        this.webAuthCallbackUriCreator =
            Objects.requireNonNull(webAuthCallbackUriCreator, "webAuthCallbackUriCreator cannot be null");
        this.brokerRedirectRequestUriCreator =
            Objects.requireNonNull(brokerRedirectRequestUriCreator, "brokerRedirectRequestUriCreator cannot be null");

        // Built on the gateway's executor service, so listener bookkeeping and notifications run
        // there rather than on the thread that changed the configuration.
        changeNotificationQueue = new ExecutionQueue(this.gatewayContext.getExecutorService());

        // Prepare the extension point collection of identity provider types.
        extensionPoints = ImmutableExtensionPointCollection.build(
            IdentityProviderConfig.RESOURCE_TYPE,
            this.gatewayContext.getModuleManager(),
            new InternalIdentityProviderType(authenticationMethodRegistry),
            new OIDCIdentityProviderType(),
            new SAMLIdentityProviderType()
        );

        // Prepare the attribute-mapper factory.
        var attributeMapperRegistry = new AttributeMapperRegistry(
            new DirectAttributeMapperType(),
            new ExpressionAttributeMapperType()
        );
        // Mapper creation in createIdentityProvider and type lookup in
        // validateAttributeMapperConfig both go through this factory's registry, so both resolve
        // type ids against the same two registered mapper types.
        this.attributeMapperFactory = new AttributeMapperFactory(attributeMapperRegistry);

        // Prepare the security-level-rule factory.
        var securityLevelRuleRegistry = new SecurityLevelRuleRegistry(
            new ExpressionSecurityLevelRuleType()
        );
        // Only the expression rule type is registered, so a rule config naming any other type id
        // is reported as missing during validation.
        this.securityLevelRuleFactory = new SecurityLevelRuleFactory(securityLevelRuleRegistry);

        // Prepare the identity-provider resource type.
        identityProviderMeta = ResourceTypeMeta
            .newExtensionPointBuilder(IdentityProviderConfig.class)
            .extensionPointCollection(extensionPoints)
            .resourceType(IdentityProviderConfig.RESOURCE_TYPE)
            .allowDisableOnRestore(false)
            .preferredResourceCollection("core")
            .categoryNameKey("Resources.IdentityProvider")
            .buildRouteDelegate(builder -> {
                // The profile JSON schema is generated from the same mapper registry that the
                // validator and the factory use.
                builder.openApiGroupName("Ignition Platform")
                    .openApiTagName("config-identity-provider")
                    .profileSchema(IdentityProviderConfig.getJsonSchema(attributeMapperRegistry));
            })
            .buildGson(IdentityProviderConfig::customizeGson)
            .buildProfileValidator((config, errors) -> {
                // Runs when a profile is validated, which is after construction, so both factory
                // fields are already assigned. Mapper errors are added before rule errors, into
                // the same builder.
                validateUserAttributeMapperConfig(config.userAttributeMapper(), errors);
                validateSecurityLevelRulesConfig(config.securityLevelRules(), errors);
            })
            .build();

        // Created last because its constructor passes identityProviderMeta to the base handler;
        // created any earlier, it would receive null.
        identityProviderHandler = new IdentityProviderHandler(gatewayContext);
    }

    /**
     * An unknown type id is reported on the field itself and the nested config is skipped, since
     * there is no type to check it. Otherwise the type validates into a fresh builder and every
     * message is re-attached under the field plus ".config". For example, with field
     * "userAttributeMapper.email", a general message lands on "userAttributeMapper.email.config",
     * and a message for a type field x lands on "userAttributeMapper.email.config.x".
     */
    private void validateAttributeMapperConfig(
        AttributeMapperConfig config,
        ValidationErrors.Builder errors,
        String field
    ) {
        String typeId = config.getType();

        Optional<AttributeMapperType> optType = attributeMapperFactory.registry().get(typeId);
        if (optType.isEmpty()) {
            errors.addFieldMessage(field, "Attribute mapper type '%s' does not exist".formatted(typeId));
            return;
        }

        AttributeMapperType type = optType.get();

        ValidationErrors.Builder typeErrorsBuilder = new ValidationErrors.Builder();
        type.validate(config.getConfig(), typeErrorsBuilder);

        ValidationErrors typeErrors = typeErrorsBuilder.build();

        if (!typeErrors.isEmpty()) {
            String configField = String.format("%s.%s", field, "config");

            typeErrors.messages().forEach(message -> errors.addFieldMessage(configField, message));

            typeErrors.fieldMessages().forEach(fieldValidationErrors -> {
                String fieldName = String.format("%s.%s", configField, fieldValidationErrors.fieldName());
                fieldValidationErrors.messages().forEach(message -> errors.addFieldMessage(fieldName, message));
            });
        }
    }

    /**
     * The id and userName mappers are always validated. First name, last name, email and roles are
     * optional and are checked only when present, each under its own userAttributeMapper path.
     */
    private void validateUserAttributeMapperConfig(
        UserAttributeMapperConfig config,
        ValidationErrors.Builder errors
    ) {
        validateAttributeMapperConfig(config.getId(), errors, "userAttributeMapper.id");
        validateAttributeMapperConfig(config.getUserName(), errors, "userAttributeMapper.userName");
        config.getFirstName().ifPresent(firstNameAttributeMapperConfig -> {
            validateAttributeMapperConfig(
                firstNameAttributeMapperConfig,
                errors,
                "userAttributeMapper.firstName"
            );
        });
        config.getLastName().ifPresent(lastNameAttributeMapperConfig -> {
            validateAttributeMapperConfig(
                lastNameAttributeMapperConfig,
                errors,
                "userAttributeMapper.lastName"
            );
        });
        config.getEmail().ifPresent(emailAttributeMapperConfig -> {
            validateAttributeMapperConfig(
                emailAttributeMapperConfig,
                errors,
                "userAttributeMapper.email"
            );
        });
        config.getRoles().ifPresent(rolesAttributeMapperConfig -> {
            validateAttributeMapperConfig(
                rolesAttributeMapperConfig,
                errors,
                "userAttributeMapper.roles"
            );
        });
    }

    /**
     * Uses the same two-step scheme as validateAttributeMapperConfig, but against the
     * security-level-rule registry. An unknown type stops at the field, and a known type's
     * messages are prefixed with the field plus ".config".
     */
    private void validateSecurityLevelRuleConfig(
        SecurityLevelRuleConfig config,
        ValidationErrors.Builder errors,
        String field
    ) {
        String typeId = config.getType();

        Optional<SecurityLevelRuleType> optType = securityLevelRuleFactory.registry().get(typeId);
        if (optType.isEmpty()) {
            errors.addFieldMessage(field, "Security level rule type '%s' does not exist".formatted(typeId));
            return;
        }

        SecurityLevelRuleType type = optType.get();

        ValidationErrors.Builder typeErrorsBuilder = new ValidationErrors.Builder();
        type.validate(config.getConfig(), typeErrorsBuilder);

        ValidationErrors typeErrors = typeErrorsBuilder.build();

        if (!typeErrors.isEmpty()) {
            String configField = String.format("%s.%s", field, "config");

            typeErrors.messages().forEach(message -> errors.addFieldMessage(configField, message));

            typeErrors.fieldMessages().forEach(fieldValidationErrors -> {
                String fieldName = String.format("%s.%s", configField, fieldValidationErrors.fieldName());
                fieldValidationErrors.messages().forEach(message -> errors.addFieldMessage(fieldName, message));
            });
        }
    }

    /**
     * Walks the rule tree depth-first, building an indexed path for each node. A node's rule is
     * optional, but its children are checked either way. For example, the first child of the
     * second top-level node gets the path "securityLevelRules.nodes[1].children[0]", and its rule
     * errors go under that path plus ".rule". Recursion depth equals the nesting depth, and an
     * empty collection adds nothing.
     */
    private void validateSecurityLevelRuleNodeConfigs(
        ImmutableCollection<SecurityLevelRuleNodeConfig> configs,
        ValidationErrors.Builder errors,
        String field
    ) {
        if (!configs.isEmpty()) {
            int i = 0;
            for (var config : configs) {
                String configField = String.format("%s[%d]", field, i);

                config.getRule().ifPresent(rule -> {
                    validateSecurityLevelRuleConfig(rule, errors, String.format("%s.%s", configField, "rule"));
                });

                validateSecurityLevelRuleNodeConfigs(
                    config.getChildren(),
                    errors,
                    String.format("%s.%s", configField, "children")
                );

                // The index counts every node in iteration order, including nodes without a rule,
                // so each path matches the node's position.
                i += 1;
            }
        }
    }

    private void validateSecurityLevelRulesConfig(
        SecurityLevelRulesConfig config,
        ValidationErrors.Builder errors
    ) {
        validateSecurityLevelRuleNodeConfigs(config.getNodes(), errors, "securityLevelRules.nodes");
    }

    @Override
    public ResourceType getExtensionPointResourceType() {
        return IdentityProviderConfig.RESOURCE_TYPE;
    }

    public SecurityLevelRuleFactory getSecurityLevelRuleFactory() {
        return securityLevelRuleFactory;
    }

    public ResourceTypeMeta<ExtensionPointConfig<IdentityProviderConfig, ?>> getIdentityProviderMeta() {
        return identityProviderMeta;
    }

    /**
     * There is no transition out of STOPPED, so a stopped manager cannot be started again: startup
     * requires NEW.
     */
    private enum State {
        NEW,
        RUNNING,
        STOPPED
    }

    /**
     * Throws IllegalStateException naming both states. For example, a second startup call reports
     * expected 'NEW' but got 'RUNNING'. Callers hold readWriteLock, so the read of state is
     * consistent.
     */
    private void checkState(State expected) {
        if (state != expected) {
            throw new IllegalStateException("expected state '%s' but got '%s'".formatted(expected, state));
        }
    }

    /**
     * Used by lookups and by every resource callback, so after shutdown both reads and late
     * configuration events fail with IllegalStateException.
     */
    private void checkRunning() {
        checkState(State.RUNNING);
    }

    /**
     * Subtracts the given start reading from a fresh one and formats the nanosecond difference.
     * For a start of 1000 and an end of 3500000, it formats 3499000 ns.
     */
    private static String formatDurationSinceNano(LongSupplier ticker, long start) {
        long end = ticker.getAsLong();
        return FormatUtil.formatNanoDuration(end - start);
    }

    /**
     * Registers the resource type description so identity provider resources can be decoded and
     * validated. It must run while the state is NEW, and it leaves the state at NEW so that
     * startup can follow. Timing starts only after the lock is taken.
     */
    public void setup() {
        readWriteLock.writeLock().lock();
        try {
            checkState(State.NEW);
            LOG.debug("Setting up...");
            long start = ticker.getAsLong();
            gatewayContext.getConfigurationManager().getResourceTypeMetaRegistry().register(identityProviderMeta);
            LOG.infof("Setup complete in %s", formatDurationSinceNano(ticker, start));
        } finally {
            readWriteLock.writeLock().unlock();
        }
    }

    /**
     * Timing starts before the lock is acquired, so the logged duration includes any wait for it.
     */
    public void startup() {
        LOG.debug("Starting up...");
        long start = ticker.getAsLong();
        readWriteLock.writeLock().lock();
        try {
            checkState(State.NEW);
            // State becomes RUNNING before the handler starts, because handler callbacks such as
            // onInitialResources call checkRunning. If those callbacks arrive on this thread, the
            // reentrant write lock is entered again instead of deadlocking.
            state = State.RUNNING;
            identityProviderHandler.startup();
        } finally {
            readWriteLock.writeLock().unlock();
        }
        LOG.infof("Startup completed in %s", formatDurationSinceNano(ticker, start));
    }

    public void shutdown() {
        LOG.debug("Shutting down...");
        long start = ticker.getAsLong();

        readWriteLock.writeLock().lock();
        try {
            checkRunning();
            // Set before the handler shuts down, so any callback that still arrives fails
            // checkRunning instead of building providers.
            state = State.STOPPED;
            identityProviderHandler.shutdown();
        } finally {
            readWriteLock.writeLock().unlock();
        }

        LOG.infof("Shutdown completed in %s", formatDurationSinceNano(ticker, start));
    }

    /**
     * Common base for every map value; each holds the decoded resource it was built from. The
     * sealed hierarchy limits values to the running wrapper and three broken placeholders, so
     * callers can tell them apart by type.
     */
    public sealed abstract static class AbstractManagedIdentityProvider implements ManagedIdentityProvider
        permits BrokenIdentityProvider, RunningIdentityProvider {

        private final DecodedResource<ExtensionPointConfig<IdentityProviderConfig, ?>> resource;

        private AbstractManagedIdentityProvider(
            DecodedResource<ExtensionPointConfig<IdentityProviderConfig, ?>> resource
        ) {
            this.resource = Objects.requireNonNull(resource, "resource cannot be null");
        }

        @Override
        public DecodedResource<ExtensionPointConfig<IdentityProviderConfig, ?>> resource() {
            return resource;
        }

    }

    /**
     * Placeholder for a resource that produced no usable provider. Every provider operation throws
     * the exception from newException, so a call never silently does nothing.
     */
    public sealed abstract static class BrokenIdentityProvider extends AbstractManagedIdentityProvider
        permits DisabledIdentityProvider, FaultedIdentityProvider, NoTypeIdentityProvider {

        private BrokenIdentityProvider(
            DecodedResource<ExtensionPointConfig<IdentityProviderConfig, ?>> resource
        ) {
            super(resource);
        }

        /**
         * Each subclass builds a new exception on every call, with a message naming the resource
         * and the reason.
         */
        abstract UnsupportedOperationException newException();

        @Override
        public URI createLoginRequestUri(
            URI requestUri,
            WebAuthState.Builder webAuthStateBuilder,
            boolean useBroker,
            boolean forceAuth
        ) {
            throw newException();
        }

        @Override
        public AttributeSource parseLoginResponse(WebAuthResponseContext context) {
            throw newException();
        }

        @Override
        public Optional<WebAuthUser> mapUser(AttributeSource attributeSource) {
            throw newException();
        }

        @Override
        public ImmutableCollection<SecurityLevelConfig> grantSecurityLevels(
            SecurityLevelEvaluationContext context
        ) {
            throw newException();
        }

        @Override
        public URI createLogoutRequestUri(
            URI requestUri,
            WebAuthState.Builder webAuthStateBuilder,
            String signedAttributesDocument,
            boolean useBroker
        ) {
            throw newException();
        }

        @Override
        public void parseLogoutResponse(WebAuthResponseContext context) {
            throw newException();
        }
    }

    /**
     * Stored for a resource whose enabled flag is false; no mapper, rules or provider are built
     * for it.
     */
    public final static class DisabledIdentityProvider extends BrokenIdentityProvider {

        private DisabledIdentityProvider(
            DecodedResource<ExtensionPointConfig<IdentityProviderConfig, ?>> resource
        ) {
            super(resource);
        }

        @Override
        UnsupportedOperationException newException() {
            String name = resource().name();
            return new UnsupportedOperationException("Identity Provider %s is disabled".formatted(name));
        }

    }

    /**
     * Stored when mapper creation, rule creation, provider creation or provider startup throws.
     * getFault exposes the original exception.
     */
    public final static class FaultedIdentityProvider extends BrokenIdentityProvider {

        private final Exception fault;

        private FaultedIdentityProvider(
            DecodedResource<ExtensionPointConfig<IdentityProviderConfig, ?>> resource,
            Exception fault
        ) {
            super(resource);
            this.fault = Objects.requireNonNull(fault, "fault cannot be null");
        }

        public Exception getFault() {
            return fault;
        }

        @Override
        UnsupportedOperationException newException() {
            String name = resource().name();
            // The fault becomes the cause, so the caller's stack trace shows why the provider
            // could not be built.
            return new UnsupportedOperationException("Identity Provider %s is faulted".formatted(name), fault);
        }

    }

    /**
     * Stored when the configured type id matches no registered identity provider type; the message
     * quotes that type id from the resource.
     */
    public final static class NoTypeIdentityProvider extends BrokenIdentityProvider {

        private NoTypeIdentityProvider(
            DecodedResource<ExtensionPointConfig<IdentityProviderConfig, ?>> resource
        ) {
            super(resource);
        }

        @Override
        UnsupportedOperationException newException() {
            DecodedResource<ExtensionPointConfig<IdentityProviderConfig, ?>> resource = resource();
            String name = resource.name();
            String type = resource.config().type();
            return new UnsupportedOperationException(
                "Identity Provider %s has missing type %s".formatted(name, type));
        }

    }

    /**
     * Wraps a provider that was created and, if it implements Lifecycle, started without error. It
     * is not static, so each instance keeps a reference to the enclosing manager. The handler
     * reads identityProvider directly to shut it down on replacement or removal.
     */
    public final class RunningIdentityProvider extends AbstractManagedIdentityProvider
        implements IdentityProviderWrapper {

        private final IdentityProvider identityProvider;

        private RunningIdentityProvider(
            DecodedResource<ExtensionPointConfig<IdentityProviderConfig, ?>> resource,
            IdentityProvider identityProvider
        ) {
            super(resource);
            this.identityProvider = Objects.requireNonNull(identityProvider, "identityProvider cannot be null");
        }

        @Override
        public IdentityProvider unwrap() {
            return identityProvider;
        }
    }

    /**
     * Per-provider context handed to the type's create method. Manager-wide values (gateway
     * context, clock, ticker, URI creators) come from the enclosing instance, while the resource,
     * mapper, grants and rules belong to this provider alone.
     */
    private class IdentityProviderContextImpl implements IdentityProviderContext {

        private final DecodedResource<ExtensionPointConfig<IdentityProviderConfig, ?>> resource;
        private final AttributeMapper<WebAuthUser> userAttributeMapper;
        private final UserGrants userGrants;
        private final SecurityLevelRules securityLevelRules;

        private IdentityProviderContextImpl(
            DecodedResource<ExtensionPointConfig<IdentityProviderConfig, ?>> resource,
            AttributeMapper<WebAuthUser> userAttributeMapper,
            UserGrants userGrants,
            SecurityLevelRules securityLevelRules
        ) {
            this.resource = Objects.requireNonNull(resource, "resource cannot be null");
            this.userAttributeMapper =
                Objects.requireNonNull(userAttributeMapper, "userAttributeMapper cannot be null");
            this.userGrants = Objects.requireNonNull(userGrants, "userGrants cannot be null");
            this.securityLevelRules =
                Objects.requireNonNull(securityLevelRules, "securityLevelRules cannot be null");
        }

        @Override
        public DecodedResource<ExtensionPointConfig<IdentityProviderConfig, ?>> getResource() {
            return resource;
        }

        @Override
        public GatewayContext getGatewayContext() {
            return gatewayContext;
        }

        @Override
        public InstantSource getClock() {
            return clock;
        }

        @Override
        public LongSupplier getTicker() {
            return ticker;
        }

        @Override
        public AttributeMapper<WebAuthUser> getUserAttributeMapper() {
            return userAttributeMapper;
        }

        @Override
        public UserGrants getUserGrants() {
            return userGrants;
        }

        @Override
        public SecurityLevelRules getSecurityLevelRules() {
            return securityLevelRules;
        }

        @Override
        public URI createWebAuthCallbackUri(URI requestUri) throws IdentityProviderException {
            try {
                // The callback creator receives the provider's type id rather than its name, while
                // the broker URI below uses getName(). Any exception, checked or not, is wrapped
                // as IdentityProviderException with the original as its cause.
                return webAuthCallbackUriCreator.create(resource.config().type(), requestUri);
            } catch (Exception e) {
                throw new IdentityProviderException("Unable to create web auth callback URI", e);
            }
        }

        @Override
        public URI createBrokerRedirectRequestUri(
            URI requestUri,
            URI authUri,
            WebAuthState.Builder webAuthStateBuilder
        ) throws IdentityProviderException {
            try {
                // Passes the request URI, the auth URI, the name from getName() and the state
                // builder. Failures are wrapped in the same way as for the callback URI.
                return brokerRedirectRequestUriCreator
                    .create(requestUri, authUri, getName(), webAuthStateBuilder);
            } catch (Exception e) {
                throw new IdentityProviderException("Unable to create broker redirect request URI", e);
            }
        }
    }

    private class IdentityProviderHandler extends NamedResourceHandler<ExtensionPointConfig<IdentityProviderConfig, ?>> {

        protected IdentityProviderHandler(GatewayContext context) {
            super(context, identityProviderMeta);
        }

        /**
         * Matches the case-insensitive ordering of identityProviders.
         */
        @Override
        protected boolean isCaseSensitive() {
            return false;
        }

        /**
         * Accepts every resource, so disabled ones still reach createIdentityProvider and are
         * stored as DisabledIdentityProvider.
         */
        @Override
        protected boolean filter(DecodedResource<ExtensionPointConfig<IdentityProviderConfig, ?>> resource) {
            return true;
        }

        /**
         * Never returns null. Every failure path becomes a placeholder, so one bad resource cannot
         * block the others. The checks run in order: disabled, unknown type, mapper creation,
         * security level rule creation, provider creation, provider startup.
         */
        private AbstractManagedIdentityProvider createIdentityProvider(
            DecodedResource<ExtensionPointConfig<IdentityProviderConfig, ?>> newResource
        ) {
            var newExtensionPointConfig = newResource.config();
            var newExtensionPointConfigTypeId = newExtensionPointConfig.type();

            // These tags mark every log line written during creation, including lines from type
            // and mapper code, with the provider name and type. The finally block removes them so
            // pooled threads do not carry them into unrelated logs.
            MDC.put("idp-name", newResource.name());
            MDC.put("idp-type", newExtensionPointConfigTypeId);

            try {
                // Check to see if the resource is disabled.
                if (!newResource.enabled()) {
                    LOG.info("Identity Provider is disabled");
                    return new DisabledIdentityProvider(newResource);
                }

                // Get the type of this identity provider.
                var optNewIdentityProviderType = extensionPoints.getType(newExtensionPointConfigTypeId);
                if (optNewIdentityProviderType.isEmpty()) {
                    LOG.warn("Unable to create new Identity Provider: type does not exist");
                    return new NoTypeIdentityProvider(newResource);
                }
                var newIdentityProviderType = optNewIdentityProviderType.get();

                // Get the profile for this identity provider, which may contain user attribute mapper
                // configuration, user grants configuration, and security level rules configuration.
                var newIdentityProviderConfig = newExtensionPointConfig.profile();

                // Create the user-attribute mapper.
                UserAttributeMapper newUserAttributeMapper;
                {
                    var newUserAttributeMapperConfig = newIdentityProviderConfig.userAttributeMapper();
                    try {
                        newUserAttributeMapper = UserAttributeMapper.create(
                            gatewayContext,
                            newUserAttributeMapperConfig,
                            attributeMapperFactory
                        );
                    } catch (Exception e) {
                        // A mapper failure becomes a FaultedIdentityProvider without logging here;
                        // the exception stays available through getFault.
                        return new FaultedIdentityProvider(newResource, e);
                    }
                }

                // Create the user grants.
                UserGrants newUserGrants;
                {
                    var newUserGrantsConfig = newIdentityProviderConfig.userGrants();
                    newUserGrants = new UserGrants(newUserGrantsConfig);
                }

                // Create the security level rules.
                SecurityLevelRules newSecurityLevelRules;
                {
                    var newSecurityLevelRulesConfig = newIdentityProviderConfig.securityLevelRules();
                    try {
                        newSecurityLevelRules = SecurityLevelRules.create(
                            gatewayContext,
                            newSecurityLevelRulesConfig,
                            securityLevelRuleFactory
                        );
                    } catch (Exception e) {
                        LOG.warn("Unexpected problem creating security level rules", e);
                        return new FaultedIdentityProvider(newResource, e);
                    }
                }

                // Built only after all three per-provider parts exist, since its constructor
                // rejects null for each of them.
                var newContext = new IdentityProviderContextImpl(
                    newResource,
                    newUserAttributeMapper,
                    newUserGrants,
                    newSecurityLevelRules
                );

                IdentityProvider newIdentityProvider;
                try {
                    // A type that returns null counts as a failure: requireNonNull throws inside
                    // the try, and the resource becomes a FaultedIdentityProvider.
                    newIdentityProvider = Objects.requireNonNull(
                        newIdentityProviderType.create(newContext),
                        "Identity Provider is null"
                    );
                } catch (Exception e) {
                    LOG.warn("Unexpected problem creating new Identity Provider", e);
                    return new FaultedIdentityProvider(newResource, e);
                }

                // Only providers that implement Lifecycle are started. This is the counterpart of
                // the shutdown calls the handler makes when a provider is replaced or removed.
                if (newIdentityProvider instanceof Lifecycle lifecycle) {
                    try {
                        lifecycle.startup();
                    } catch (Exception e) {
                        LOG.warn("Unexpected problem starting new Identity Provider", e);
                        return new FaultedIdentityProvider(newResource, e);
                    }
                }

                return new RunningIdentityProvider(newResource, newIdentityProvider);
            } finally {
                MDC.remove("idp-name");
                MDC.remove("idp-type");
            }
        }

        /**
         * Fills the map from the initial resource list under the write lock. A later resource
         * whose name equals an earlier one, ignoring case, overwrites it. No change notifications
         * are fired for this initial load.
         */
        @Override
        protected void onInitialResources(
            List<DecodedResource<ExtensionPointConfig<IdentityProviderConfig, ?>>> initialResources
        ) {
            readWriteLock.writeLock().lock();
            try {
                checkRunning();

                for (var newResource : initialResources) {
                    var newName = newResource.name();
                    var newIdentityProvider = createIdentityProvider(newResource);
                    identityProviders.put(newName, newIdentityProvider);
                }
            } finally {
                readWriteLock.writeLock().unlock();
            }
        }

        /**
         * Queues one task per change. The listener collection is read when the task runs, not when
         * it is submitted, so registrations made by tasks queued earlier are taken into account.
         * An exception from one listener is logged and the remaining listeners still run. The MDC
         * tags are removed in finally blocks so they do not stay on the queue's thread.
         */
        private void fireChangeNotification(String name) {
            changeNotificationQueue.submit(() -> {
                MDC.put("identity-provider", name);
                try {
                    Collection<Runnable> changeListenerCollection = changeListeners.get(name);
                    for (Runnable changeListener : changeListenerCollection) {
                        MDC.put("change-listener", Objects.toString(changeListener));
                        try {
                            changeListener.run();
                        } catch (Exception e) {
                            logger.error("Change listener threw uncaught exception", e);
                        } finally {
                            MDC.remove("change-listener");
                        }
                    }
                } finally {
                    MDC.remove("identity-provider");
                }
            });
        }

        @Override
        protected void onResourceAdded(
            DecodedResource<ExtensionPointConfig<IdentityProviderConfig, ?>> newResource
        ) {
            String name = newResource.name();
            readWriteLock.writeLock().lock();
            try {
                checkRunning();

                // compute replaces the entry in one step under the write lock. A colliding running
                // provider is shut down before its replacement is created, so two started
                // instances never exist for one name. Broken entries are simply replaced. A failed
                // shutdown is only logged and does not stop the new entry from being built.
                identityProviders.compute(name, (key, oldIdentityProvider) -> {
                    if (oldIdentityProvider != null) {
                        LOG.warnf("Added Identity Provider '%s' collides with existing Identity Provider", key);

                        if (oldIdentityProvider instanceof RunningIdentityProvider runningIdentityProvider) {
                            var innerIdentityProvider = runningIdentityProvider.identityProvider;

                            if (innerIdentityProvider instanceof Lifecycle lifecycle) {
                                try {
                                    lifecycle.shutdown();
                                } catch (Exception e) {
                                    LOG.warnf("Unexpected problem shutting down Identity Provider '%s'", key, e);
                                }
                            }
                        }
                    }

                    return createIdentityProvider(newResource);
                });

                // Submitted after the map holds the new entry, so a listener that looks up this
                // name sees that entry or a later one.
                fireChangeNotification(name);
            } finally {
                readWriteLock.writeLock().unlock();
            }
        }

        @Override
        protected void onResourceUpdated(
            ModifiedResource<ExtensionPointConfig<IdentityProviderConfig, ?>> modifiedResource
        ) {
            String name = modifiedResource.name();
            readWriteLock.writeLock().lock();
            try {
                checkRunning();

                // Mirrors onResourceAdded. A missing entry is only logged and the new resource is
                // still built, while a running provider is shut down before its replacement is
                // created from newResource().
                identityProviders.compute(name, (key, currentIdentityProvider) -> {
                    if (currentIdentityProvider == null) {
                        LOG.warnf("Updating missing Identity Provider '%s'", key);
                    } else if (currentIdentityProvider instanceof RunningIdentityProvider runningIdentityProvider) {
                            var innerIdentityProvider = runningIdentityProvider.identityProvider;

                            if (innerIdentityProvider instanceof Lifecycle lifecycle) {
                                try {
                                    lifecycle.shutdown();
                                } catch (Exception e) {
                                    LOG.warnf("Unexpected problem shutting down Identity Provider '%s'", key, e);
                                }
                            }
                        }

                    var newResource = modifiedResource.newResource();
                    return createIdentityProvider(newResource);
                });

                fireChangeNotification(name);
            } finally {
                readWriteLock.writeLock().unlock();
            }
        }

        @Override
        protected void onResourceRemoved(
            DecodedResource<ExtensionPointConfig<IdentityProviderConfig, ?>> oldResource
        ) {
            String name = oldResource.name();
            readWriteLock.writeLock().lock();
            try {
                checkRunning();

                // remove returns the previous value. Only a RunningIdentityProvider whose wrapped
                // provider implements Lifecycle gets a shutdown call.
                var identityProvider = identityProviders.remove(name);

                if (identityProvider == null) {
                    LOG.warnf("Removing missing Identity Provider '%s'", name);
                } else if (identityProvider instanceof RunningIdentityProvider runningIdentityProvider) {
                    var innerIdentityProvider = runningIdentityProvider.identityProvider;

                    if (innerIdentityProvider instanceof Lifecycle lifecycle) {
                        try {
                            lifecycle.shutdown();
                        } catch (Exception e) {
                            LOG.warnf("Unexpected problem shutting down Identity Provider '%s'", name, e);
                        }
                    }
                }

                // Listeners are notified even when nothing was stored under the name.
                fireChangeNotification(name);
            } finally {
                readWriteLock.writeLock().unlock();
            }
        }

    }

    /**
     * Returns an unmodifiable copy taken under the read lock, so later map changes do not affect
     * it. The copy includes broken placeholders as well as running providers.
     */
    public Collection<? extends ManagedIdentityProvider> getIdentityProviders() {
        readWriteLock.readLock().lock();
        try {
            checkRunning();
            return List.copyOf(identityProviders.values());
        } finally {
            readWriteLock.readLock().unlock();
        }
    }

    /**
     * The lookup ignores case. An absent name gives an empty Optional, while a broken placeholder
     * is returned like any other entry. The Optional is built after the lock is released because
     * it only wraps the value already captured.
     */
    public Optional<? extends ManagedIdentityProvider> getIdentityProvider(String name) {
        readWriteLock.readLock().lock();
        ManagedIdentityProvider identityProvider;
        try {
            checkRunning();
            identityProvider = identityProviders.get(name);
        } finally {
            readWriteLock.readLock().unlock();
        }
        return Optional.ofNullable(identityProvider);
    }

    @Override
    public ExtensionPointCollection<IdentityProviderType<?>> getExtensionPointCollection() {
        return extensionPoints;
    }

    /**
     * Registration runs as a queued task rather than at once, which keeps every access to
     * changeListeners on that queue. Names match ignoring case.
     */
    public void addChangeListener(String name, Runnable listener) {
        changeNotificationQueue.submit(() -> changeListeners.put(name, listener));
    }

    /**
     * Removes one matching name-listener pair, also as a queued task. If the same listener was
     * added twice, one registration remains.
     */
    public void removeChangeListener(String name, Runnable listener) {
        changeNotificationQueue.submit(() -> changeListeners.remove(name, listener));
    }

}
