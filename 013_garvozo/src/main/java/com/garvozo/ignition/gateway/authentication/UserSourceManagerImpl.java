/*
 * Manages the gateway's user source profiles. It builds the list of profile types, registers the
 * user source resource type, and watches profile resources through a handler whose callbacks evict
 * cached profiles. Profiles are built lazily in getProfile and cached by name until a resource
 * event or shutdown discards them. The manager must go through the constructor, setup, startup and
 * shutdown in that order. Each step is checked against an atomic state, and a failed step leaves
 * the manager FAULTED. It also keeps synchronized registries of custom user properties and contact
 * types, and it owns the pending password resets.
 */
package com.garvozo.ignition.gateway.authentication;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.config.ConfigurationProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.role.Role;
import com.garvozo.ignition.common.user.AuthChallenge;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.authentication.records.InternalAuthenticationType;
import com.garvozo.ignition.gateway.authentication.resources.ADAuthPropertiesResource;
import com.garvozo.ignition.gateway.authentication.resources.ADHybridPropertiesResource;
import com.garvozo.ignition.gateway.authentication.resources.ADtoDBHybridAuthPropertiesResource;
import com.garvozo.ignition.gateway.authentication.resources.DBAuthPropertiesResource;
import com.garvozo.ignition.gateway.commissioning.CommissioningContext;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointCollection;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ImmutableExtensionPointCollection;
import com.garvozo.ignition.gateway.config.NamedResourceHandler;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.model.GatewaySystemProperties;
import com.garvozo.ignition.gateway.model.SystemPropertiesManager;
import com.garvozo.ignition.gateway.scim.rest.ScimRoutes;
import com.garvozo.ignition.gateway.user.AbstractUserSourceProfile;
import com.garvozo.ignition.gateway.user.UserSourceExtensionPoint;
import com.garvozo.ignition.gateway.user.UserSourceManager;
import com.garvozo.ignition.gateway.user.UserSourceProfile;
import com.garvozo.ignition.gateway.user.UserSourceProfileConfig;
import com.garvozo.ignition.gateway.user.UserSourceProfileKernelImpl;
import com.garvozo.ignition.gateway.web.util.LocalizedMessageException;

import java.net.InetAddress;
import java.time.InstantSource;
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
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * This class is some of the glue code for user source profiles.
 */
public class UserSourceManagerImpl implements UserSourceManager {

    // This is a map of built in user source types.
    static final Map<String, Class<? extends UserSourceExtensionPoint<?>>> BUILT_IN_USER_SOURCE_PROFILE_TYPES;

    static {
        // Map.of builds an immutable map and fails during class initialization on a duplicate key
        // or a null. Unlike getPlatformUserSourceExtensionPoints, this map lists all five type ids
        // whatever the edition.
        BUILT_IN_USER_SOURCE_PROFILE_TYPES = Map.of(
            "INTERNAL", InternalAuthenticationType.class,
            "DATASOURCE", DBAuthPropertiesResource.AuthType.class,
            "ADEASY", ADAuthPropertiesResource.AuthType.class,
            "ADHYBRID", ADHybridPropertiesResource.AuthType.class,
            "AD_DB_HYBRID", ADtoDBHybridAuthPropertiesResource.AuthType.class
        );
    }

    /**
     * Used as the name of the system logger that this manager writes to.
     */
    static final String LOG_BASE = "UserSourceManager";

    /**
     * Bundle key used when createProfile cannot find a resource; the profile name is passed as the
     * message argument.
     */
    private static final String ERROR_PROFILE_NOT_FOUND = "AuthenticationManager.ProfileNotFound";

    /**
     * Lifecycle state, starting at NEW. It is atomic so that tryStateTransition can check and
     * switch it without a lock.
     */
    private final AtomicReference<State> state = new AtomicReference<>(State.NEW);

    private final IgnitionGateway gateway;

    /**
     * Passed to every UserSourceWrapper that createProfile builds.
     */
    private final InstantSource clock;

    /**
     * Shared by the pending password resets and every UserSourceWrapper.
     */
    private final LongSupplier ticker;

    // Profiles that are currently in use.
    private final Map<String, ManagedUserSourceProfile> managedProfiles =
        Collections.synchronizedMap(new HashMap<>());

    /**
     * Built-in user properties keyed by name. Collectors.toMap would throw IllegalStateException
     * if two had the same name. findUserProperty looks here first, so a custom property registered
     * under one of these names is never returned by it.
     */
    private final Map<String, Property<String>> standardUserProperties = Stream.of(
            User.Username,
            User.FirstName,
            User.LastName,
            User.Notes,
            User.Schedule,
            User.Language,
            User.Badge
        )
        .collect(Collectors.toMap(
            Property::getName,
            Function.identity()));

    /**
     * Custom user properties keyed by name. Compound check-then-act sequences lock the multimap
     * object itself, which is the same monitor that Multimaps.synchronizedListMultimap uses
     * internally.
     */
    private final ListMultimap<String, ConfigurationProperty<?>> customUserProperties =
        Multimaps.synchronizedListMultimap(ArrayListMultimap.create());

    /**
     * Contact types keyed by their getContactType string; doSetup registers EMAIL, and doShutdown
     * clears the whole map.
     */
    private final ListMultimap<String, ContactType> contactTypes =
        Multimaps.synchronizedListMultimap(ArrayListMultimap.create());

    private final LoggerEx log = LogUtil.getSystemLogger(LOG_BASE);

    /**
     * Created in the constructor, started in doStartup and stopped in doShutdown.
     */
    private final PendingPasswordResets pendingPasswordResets;

    /**
     * Describes the user source resource type; doSetup registers it with the configuration
     * manager's registry.
     */
    private final ResourceTypeMeta<ExtensionPointConfig<UserSourceProfileConfig, ?>> resourceTypeMeta;

    /**
     * The profile types that createProfile can build, looked up by the type string stored in each
     * profile config.
     */
    private final ExtensionPointCollection<UserSourceExtensionPoint<?>> extensionPoints;

    /**
     * Finds profile resources by name and reports add, remove and update events. Its callbacks
     * keep managedProfiles consistent with the stored configuration.
     */
    private final NamedResourceHandler<ExtensionPointConfig<UserSourceProfileConfig, ?>> userProfileHandler;

    /**
     * Null arguments are rejected with NullPointerException. The resource handler is started at
     * the end of the constructor, so it is already running before setup is called.
     */
    public UserSourceManagerImpl(IgnitionGateway gateway, InstantSource clock, LongSupplier ticker) {
        this.gateway = Objects.requireNonNull(gateway, "gateway cannot be null");
        this.clock = Objects.requireNonNull(clock, "clock cannot be null");
        this.ticker = Objects.requireNonNull(ticker, "ticker cannot be null");

        this.pendingPasswordResets = new PendingPasswordResets(ticker);

        // The platform edition decides which built-in types are offered to the extension point
        // collection.
        UserSourceExtensionPoint<?>[] userSourceTypes = getPlatformUserSourceExtensionPoints();

        // Combines the platform types with the gateway's module manager under the user source
        // resource type.
        extensionPoints = ImmutableExtensionPointCollection.build(
            UserSourceExtensionPoint.RESOURCE_TYPE,
            gateway.getModuleManager(),
            userSourceTypes
        );

        // Disabling on restore is turned off, a default profile is declared, and failoverProfile
        // is marked as a reference to another user source. When a reference gets a new name,
        // onUpdate rebuilds the config record with only failoverProfile replaced. Any field added
        // to UserSourceProfileConfig must therefore be copied in that constructor call, or it will
        // be lost.
        resourceTypeMeta = ResourceTypeMeta.newExtensionPointBuilder(UserSourceProfileConfig.class)
            .extensionPointCollection(extensionPoints)
            .resourceType(UserSourceExtensionPoint.RESOURCE_TYPE)
            .allowDisableOnRestore(false)
            .categoryNameKey("Resources.UserSource")
            .withDefaultProfile(UserSourceProfileConfig.DEFAULT_PROFILE)
            .buildRouteDelegate((routes) -> routes
                .profileSchema(UserSourceProfileConfig.class)
                .openApiGroupName("Ignition Platform")
                .openApiTagName("config-user-source")
            )
            .buildReferenceDelegate((ref) -> ref
                .referenceProperty(
                    "failoverProfile",
                    b -> b
                        .targetType(UserSourceExtensionPoint.RESOURCE_TYPE)
                        .value(UserSourceProfileConfig::failoverProfile)
                        .onUpdate((config, newName) -> new UserSourceProfileConfig(
                            config.type(),
                            config.scheduleRestricted(),
                            newName,
                            config.failoverMode(),
                            config.cacheValidationTimeout(),
                            config.lockoutEnabled(),
                            config.lockoutAttempts(),
                            config.lockoutWindow()
                        ))
                )
            )
            .build();

        userProfileHandler = NamedResourceHandler.newBuilder(resourceTypeMeta)
            .configurationManager(gateway.getConfigurationManager())
            .onResourceAdded(r -> {
                // A newly added resource may reuse the name of a cached profile, so the cached one
                // is dropped and shut down; the next getProfile builds it from the new resource.
                ManagedUserSourceProfile profile = managedProfiles.remove(r.name());
                shutdownProfile(profile);
            })
            .onResourceRemoved(r -> {
                // After removal, the next getProfile for this name reaches createProfile again and
                // throws IllegalArgumentException if the handler no longer finds the resource.
                ManagedUserSourceProfile profile = managedProfiles.remove(r.name());
                shutdownProfile(profile);
            })
            .onResourceUpdated(r -> {
                // Old and new resources are compared by their raw data files rather than by the
                // decoded config.
                Resource oldResource = r.oldResource().resource();
                Resource newResource = r.newResource().resource();

                // True means the whole profile is discarded; that is the default whenever the
                // comparison below cannot show that only the users changed.
                boolean refreshUsers = true;

                // If we can't tell if the users changed, just assume they did.
                ImmutableBytes oldUsers = oldResource.getData("users.json").orElse(null);
                ImmutableBytes newUsers = newResource.getData("users.json").orElse(null);

                // When neither side has users.json, no comparison is made and the profile is
                // discarded.
                if (oldUsers != null || newUsers != null) {
                    ImmutableBytes oldConfig = oldResource.getData("config.json").orElse(null);
                    ImmutableBytes newConfig = newResource.getData("config.json").orElse(null);

                    // Only the users changed; the profile itself can be kept.
                    if (Objects.equals(oldConfig, newConfig) && !Objects.equals(oldUsers, newUsers)) {
                        refreshUsers = false;
                    }
                }

                if (!refreshUsers) {
                    // The profile is kept, but its cached users must be reloaded.
                    ManagedUserSourceProfile kept = managedProfiles.get(r.oldResource().name());
                    if (kept != null) {
                        kept.userSourceWrapper.invalidateUserCache();
                    }
                    return;
                }

                // The profile may have changed, so just destroy it and let it regenerate
                // on the next access.
                ManagedUserSourceProfile profile = managedProfiles.remove(r.oldResource().name());
                shutdownProfile(profile);
            })
            .build();

        // Starts watching resources; doShutdown stops the handler again.
        userProfileHandler.startup();
    }

    /**
     * The edge edition leaves out the DATASOURCE and AD_DB_HYBRID types and keeps the internal
     * type and both directory types.
     */
    private static UserSourceExtensionPoint<?>[] getPlatformUserSourceExtensionPoints() {
        if (PlatformEdition.isEdge()) {
            return new UserSourceExtensionPoint<?>[]{
                new InternalAuthenticationType(),
                new ADAuthPropertiesResource.AuthType(),
                new ADHybridPropertiesResource.AuthType()
            };
        } else {
            return new UserSourceExtensionPoint<?>[]{
                new InternalAuthenticationType(),
                new DBAuthPropertiesResource.AuthType(),
                new ADAuthPropertiesResource.AuthType(),
                new ADHybridPropertiesResource.AuthType(),
                new ADtoDBHybridAuthPropertiesResource.AuthType()
            };
        }
    }

    /**
     * The normal path runs from NEW through SETTING_UP, SETUP, STARTING_UP and RUNNING to
     * SHUTTING_DOWN and SHUTDOWN. A failing step sets FAULTED, and no transition starts from
     * FAULTED or SHUTDOWN.
     */
    private enum State {
        NEW,
        SETTING_UP,
        SETUP,
        STARTING_UP,
        RUNNING,
        SHUTTING_DOWN,
        SHUTDOWN,
        FAULTED,
    }


    /**
     * Pairs the decoded resource that a profile was built from with the wrapper that callers
     * receive.
     */
    private record ManagedUserSourceProfile(
        DecodedResource<ExtensionPointConfig<UserSourceProfileConfig, ?>> decodedResource,
        UserSourceWrapper userSourceWrapper
    ) {}

    /**
     * getAndUpdate switches the state only when it matches the expected state, and it returns the
     * previous value. Example: startup calls this with SETUP and STARTING_UP while the state is
     * NEW. The state stays NEW, NEW is returned, and IllegalStateException is thrown. The update
     * function may be retried under contention, so it must stay free of side effects.
     */
    private void tryStateTransition(State expectedCurrentState, State desiredNewState) {
        State actualCurrentState = this.state.getAndUpdate(currentState ->
            currentState == expectedCurrentState ? desiredNewState : currentState
        );

        if (expectedCurrentState != actualCurrentState) {
            throw new IllegalStateException(
                String.format(
                    "Unable to transition to state '%s': expected state = '%s', actual state = '%s'",
                    desiredNewState,
                    expectedCurrentState,
                    actualCurrentState
                )
            );
        }
    }

    private void doSetup() {
        // EMAIL is registered before anything else here, and unregisterContactType refuses to
        // remove it.
        registerContactType(ContactType.EMAIL);

        // Ensure the system name is set to something meaningful.
        SystemPropertiesManager mgr = getGatewayContext().getSystemPropertiesManager();

        // Only an empty system name, or one still equal to the property's default, is replaced; a
        // name set by the user is kept.
        if (StringUtils.isEmpty(mgr.getSystemName()) ||
            mgr.getSystemName().equals(GatewaySystemProperties.SystemName.getDefaultValue())) {
            String hostname;

            try {
                // getLocalHost can throw UnknownHostException, and any exception here falls back
                // to the name localhost.
                hostname = InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                hostname = "localhost";
            }

            String sysName;
            // With no host name, the platform name is followed by a random number from 0 to 999
            // with no separator. For example, a random value of 0.4237 times 1000 truncates to
            // 423.
            if (hostname == null || hostname.isEmpty()) {
                sysName = String.format(
                    "%s%d",
                    BundleUtil.get().getPlatformName(),
                    (int) (Math.random() * 1000.0)
                );
            } else {
                // The host name is passed through sanitizeSystemName before being joined to the
                // platform name with a dash.
                sysName = String.format(
                    "%s-%s",
                    BundleUtil.get().getPlatformName(),
                    GatewaySystemProperties.sanitizeSystemName(hostname)
                );
            }

            mgr.setPropertyValue(GatewaySystemProperties.SystemName, sysName);
        }

        // The resource type is registered last, after the system name has been settled.
        getGatewayContext().getConfigurationManager()
            .getResourceTypeMetaRegistry()
            .register(resourceTypeMeta);
    }

    /**
     * Allowed only from NEW. If doSetup throws, the state becomes FAULTED and the exception is
     * rethrown, so setup cannot be retried.
     */
    public void setup() throws Exception {
        tryStateTransition(State.NEW, State.SETTING_UP);

        try {
            doSetup();
            state.set(State.SETUP);
        } catch (Exception e) {
            state.set(State.FAULTED);
            throw e;
        }
    }

    private void doStartup() {
        log.info("Starting up...");

        // Starts the pending password resets before the routes are mounted.
        pendingPasswordResets.startup();

        RouteGroup apiRoutes = getGatewayContext()
            .getWebResourceManager()
            .getDataServlet()
            .getApiV1Routes();

        // Mounts the SCIM routes on the data servlet's API v1 route group.
        ScimRoutes.mount(gateway, apiRoutes);
    }

    /**
     * Acts only when the isCommissioned property equals COMMISSIONING; in any other state it does
     * nothing.
     */
    private void doCommissioning() throws Exception {
        Properties commissioningProperties = CommissioningContext.get().getCommissioningProperties();
        if (CommissioningContext.CommissioningState.COMMISSIONING.toString()
            .equals(commissioningProperties.getProperty("isCommissioned"))) {
            // Objects.toString with a null default turns a missing key into null rather than the
            // string "null", so the check below can catch it.
            String username = Objects.toString(commissioningProperties.get("authSetup.username"), null);
            String password = Objects.toString(commissioningProperties.get("authSetup.password"), null);

            //ensure the commissioning credentials are present.
            if (username == null || password == null) {
                // With credentials missing, the state is set back to NEEDS_COMMISSIONING and
                // written out before the exception is thrown, so a restart runs commissioning
                // again.
                commissioningProperties.setProperty(
                    "isCommissioned",
                    CommissioningContext.CommissioningState.NEEDS_COMMISSIONING.toString()
                );

                CommissioningContext.get().writeCommissioningProps();
                throw new RuntimeException("Commissioning Failure, Restart the gateway to Recommission.");
            }

            log.infof(
                "Password reset initiated via the Commissioning process for user '%s'",
                username
            );
            // The commissioning credentials are applied through the gateway's password reset.
            gateway.resetPassword(username, password, true);

            commissioningProperties.setProperty(
                "isCommissioned",
                CommissioningContext.CommissioningState.COMMISSIONED.toString()
            );
            // Both credential entries are removed before the properties are written back, so the
            // stored file no longer holds the password.
            commissioningProperties.remove("authSetup.username");
            commissioningProperties.remove("authSetup.password");
            CommissioningContext.get().writeCommissioningProps();
        }
    }

    /**
     * RUNNING is set after doStartup but before doCommissioning. A commissioning failure therefore
     * moves the state from RUNNING to FAULTED and rethrows, and getProfile then stops working.
     */
    public void startup() throws Exception {
        tryStateTransition(State.SETUP, State.STARTING_UP);

        try {
            doStartup();
            state.set(State.RUNNING);

            doCommissioning();
        } catch (Exception e) {
            state.set(State.FAULTED);
            throw e;
        }
    }

    private void doShutdown() {
        log.info("Shutting down...");

        // The map lock is held while iterating; each profile is shut down and then removed through
        // the iterator. shutdownProfile swallows errors, so one failing profile does not stop the
        // loop.
        synchronized (managedProfiles) {
            Iterator<ManagedUserSourceProfile> it = managedProfiles.values().iterator();
            while (it.hasNext()) {
                ManagedUserSourceProfile profile = it.next();
                shutdownProfile(profile);
                it.remove();
            }
        }
        // The registries are cleared too, which removes the EMAIL contact type that doSetup
        // registered.
        customUserProperties.clear();
        contactTypes.clear();

        // The resource handler is stopped last, after every cached profile has been shut down.
        pendingPasswordResets.shutdown();
        userProfileHandler.shutdown();
    }

    public void shutdown() {
        // Allowed only from RUNNING. A shutdown from any other state throws IllegalStateException
        // before anything is stopped.
        tryStateTransition(State.RUNNING, State.SHUTTING_DOWN);

        try {
            doShutdown();
            state.set(State.SHUTDOWN);
        } catch (RuntimeException e) {
            state.set(State.FAULTED);
            throw e;
        }
    }

    @Override
    public IgnitionGateway getGatewayContext() {
        return gateway;
    }

    private void shutdownProfile(ManagedUserSourceProfile removed) {
        // A null argument is allowed, since the map removals in the callbacks return null when
        // nothing was cached.
        if (removed != null) {
            try {
                removed.userSourceWrapper.shutdown();
            } catch (Exception ex) {
                // So that error recovery can occur, any exception shutting down the profile is swallowed.
                log.warn("Error shutting down user source profile", ex);
            }
        }
    }

    //
    // UserSourceManager
    //

    public void registerUserProperties(ConfigurationProperty<?>... properties) {
        // Properties are keyed by name. The first property under a name is stored, and a different
        // property with a name that is already taken is logged as a conflict and not stored.
        synchronized (customUserProperties) {
            for (ConfigurationProperty<?> property : properties) {
                String propertyName = property.getName();
                if (customUserProperties.containsKey(propertyName)) {
                    List<ConfigurationProperty<?>> props = customUserProperties.get(propertyName);
                    if (props.contains(property)) {
                        log.warnf("A duplicate custom user property \"%s\" is already registered.", property);
                        props.add(property);
                    } else {
                        log.warnf("A conflicting custom user property \"%s\" is already registered.", property);
                    }
                } else {
                    customUserProperties.put(propertyName, property);
                }
            }
        }
    }

    public void unregisterUserProperties(ConfigurationProperty<?>... properties) {
        synchronized (customUserProperties) {
            for (ConfigurationProperty<?> property : properties) {
                // The two-argument remove takes out a single matching name and property pair; it
                // returns false when no such pair exists.
                if (!customUserProperties.remove(property.getName(), property)) {
                    log.warnf("Cannot remove custom user property \"%s\" since it was not registered.", property);
                }
            }
        }
    }

    public Property<?> findUserProperty(String keyName) {
        // Built-in properties are checked first. For other names, get returns an empty list when
        // the name is missing, so an unknown name yields null.
        if (standardUserProperties.containsKey(keyName)) {
            return standardUserProperties.get(keyName);
        } else {
            return customUserProperties.get(keyName).stream().findAny().orElse(null);
        }
    }

    @Override
    public Set<ConfigurationProperty<?>> getRegisteredUserProperties() {
        synchronized (customUserProperties) {
            // Returns a copy made under the lock, so callers can iterate without holding it; equal
            // properties collapse into one entry of the set.
            return new HashSet<>(customUserProperties.values());
        }
    }

    public void registerContactType(ContactType contactType) {
        // Follows the same rules as registerUserProperties, keyed by the contact type string.
        String key = contactType.getContactType();
        synchronized (contactTypes) {
            if (contactTypes.containsKey(key)) {
                List<ContactType> types = contactTypes.get(key);
                if (types.contains(contactType)) {
                    log.warnf("A duplicate contact type \"%s\" is already registered.", key);
                    types.add(contactType);
                } else {
                    log.warnf("A conflicting contact type \"%s\" is already registered.", key);
                }
            } else {
                contactTypes.put(key, contactType);
            }
        }
    }

    public void unregisterContactType(ContactType contactType) {
        String type = contactType.getContactType();
        // The check compares only the type key, so any contact type with the same key as EMAIL is
        // refused, not just the EMAIL instance.
        if (StringUtils.equals(ContactType.EMAIL.getContactType(), type)) {
            throw new IllegalArgumentException("Cannot unregister built-in email contact type");
        } else if (!contactTypes.remove(type, contactType)) {
            log.warnf("Cannot remove contact type \"%s\" since it was not registered.", contactType);
        }
    }

    public ContactType findContactType(String contactTypeKey) {
        // Returns null when no contact type is registered under the key.
        return contactTypes.get(contactTypeKey)
            .stream()
            .findAny()
            .orElse(null);
    }

    @Override
    public Set<ContactType> getRegisteredContactTypes() {
        synchronized (contactTypes) {
            // Returns a copy made under the lock, so callers can iterate it freely.
            return new HashSet<>(contactTypes.values());
        }
    }

    @Override
    public UserSourceWrapper getProfile(String name) {
        // Throws unless the manager is RUNNING.
        checkState();

        ManagedUserSourceProfile managedProfile;
        // Lookup and creation share one lock, so concurrent callers for the same name get the same
        // wrapper. Profile creation runs while the lock is held and blocks other lookups in the
        // meantime. If createProfile throws, nothing is cached, and the next call tries again.
        synchronized (managedProfiles) {
            managedProfile = managedProfiles.get(name);
            if (managedProfile == null) {
                managedProfile = createProfile(name);
                managedProfiles.put(name, managedProfile);
            }
        }

        return managedProfile.userSourceWrapper;
    }

    private void checkState() {
        // Any state other than RUNNING fails, including SETUP and SHUTDOWN.
        if (this.state.get() != State.RUNNING) {
            throw new RuntimeException(
                BundleUtil.get().getString("AuthenticationManager.NotAvailable")
            );
        }
    }

    private ManagedUserSourceProfile createProfile(String name) {
        // A name the handler cannot find becomes IllegalArgumentException with a localized
        // message.
        DecodedResource<ExtensionPointConfig<UserSourceProfileConfig, ?>> decodedResource =
            userProfileHandler.findResource(name)
                .orElseThrow(() -> new IllegalArgumentException(
                    BundleUtil.get().getString(ERROR_PROFILE_NOT_FOUND, name)
                ));

        // A disabled resource throws instead of producing a placeholder, so nothing is cached for
        // it.
        if (!decodedResource.enabled()) {
            throw new UserSourceDisabledException(
                String.format("User Source '%s' is disabled.", decodedResource.name())
            );
        }

        String typeStr = (decodedResource.config()).type();
        // An unknown type string leads to NoTypeAuthProfile further down.
        UserSourceExtensionPoint<?> type = extensionPoints.getType(typeStr).orElse(null);

        UserSourceProfile profile;
        if (type != null) {
            try {
                // If creation or startup fails, the error is logged and FailureAuthProfile is used
                // instead. getProfile caches that placeholder, so creation is not retried until a
                // resource event evicts it.
                profile = type.createNewProfile(gateway, decodedResource);
                profile.startup(this);
            } catch (Exception e) {
                log.errorf("Error creating user source name=%s, type=%s", decodedResource.name(), typeStr, e);
                profile = new FailureAuthProfile(decodedResource.name(), e);
            }
        } else {
            profile = new NoTypeAuthProfile(decodedResource.name(), typeStr);
        }

        // The wrapper takes its schedule restriction and failover settings from the profile
        // config, and it shares this manager's clock and ticker.
        UserSourceWrapper wrapper = new UserSourceWrapper(
            this,
            profile,
            (decodedResource.config().profile()).scheduleRestricted(),
            (decodedResource.config().profile()).failoverMode(),
            (decodedResource.config().profile()).failoverProfile(),
            clock,
            ticker
        );

        // The wrapper is started before it is returned, so getProfile only ever caches started
        // wrappers.
        wrapper.startup(this);
        return new ManagedUserSourceProfile(decodedResource, wrapper);
    }

    public PendingPasswordResets getPendingPasswordResets() {
        return pendingPasswordResets;
    }

    /**
     * Stands in for a profile whose config names a type that is not in the extension point
     * collection. Authentication always throws a localized message with that type name, and the
     * profile reports no roles or users.
     */
    static class NoTypeAuthProfile extends AbstractUserSourceProfile {

        String profileTypeName;

        NoTypeAuthProfile(String profileName, String profileTypeName) {
            super(new UserSourceProfileKernelImpl(null, profileName, -1));
            this.profileTypeName = profileTypeName;
        }

        public AuthenticatedUser authenticate(AuthChallenge challenge) throws Exception {
            throw new LocalizedMessageException("AuthenticationManager.NoProfileType", profileTypeName);
        }

        public @NonNull Collection<Role> getRoles() {
            return Collections.emptyList();
        }

        public @NonNull Collection<User> getUsers() {
            return Collections.emptyList();
        }
    }

    /**
     * Stands in for a profile that failed to create or start. Authentication always throws a
     * localized message carrying the original failure and the profile name, and the profile
     * reports no roles or users.
     */
    static class FailureAuthProfile extends AbstractUserSourceProfile {

        Throwable failure;

        FailureAuthProfile(String profileName, Throwable failure) {
            super(new UserSourceProfileKernelImpl(null, profileName, -1));
            this.failure = failure;
        }

        public AuthenticatedUser authenticate(AuthChallenge challenge) throws Exception {
            throw new LocalizedMessageException("AuthenticationManager.FailToLoad", failure, getProfileName());
        }

        public @NonNull Collection<Role> getRoles() {
            return Collections.emptyList();
        }

        public @NonNull Collection<User> getUsers() {
            return Collections.emptyList();
        }
    }

    /**
     * Thrown by createProfile when the named user source resource is disabled.
     */
    public static class UserSourceDisabledException extends RuntimeException {

        public UserSourceDisabledException(String errorMessage) {
            super(errorMessage);
        }

    }

    public ResourceType getExtensionPointResourceType() {
        return UserSourceExtensionPoint.RESOURCE_TYPE;
    }

    public ExtensionPointCollection<UserSourceExtensionPoint<?>> getExtensionPointCollection() {
        return extensionPoints;
    }

    @Override
    public NamedResourceHandler<ExtensionPointConfig<UserSourceProfileConfig, ?>> getUserProfileHandler() {
        return userProfileHandler;
    }

    public ResourceTypeMeta<ExtensionPointConfig<UserSourceProfileConfig, ?>> getResourceTypeMeta() {
        return resourceTypeMeta;
    }

    /**
     * Unlike getProfile, this never creates a profile; it only invalidates the user cache of one
     * that is already cached.
     */
    public void clearProfileUserCache(String name) {
        checkState();

        ManagedUserSourceProfile managedProfile;
        synchronized (managedProfiles) {
            managedProfile = managedProfiles.get(name);
        }

        if (managedProfile != null) {
            managedProfile.userSourceWrapper.invalidateUserCache();
        }
    }
}
