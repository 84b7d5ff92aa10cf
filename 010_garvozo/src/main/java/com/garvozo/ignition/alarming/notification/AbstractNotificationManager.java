package com.garvozo.ignition.alarming.notification;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheck;
import com.garvozo.ignition.alarming.notification.email.OneWayNotificationProfileExtensionPoint;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ExtensionPointCollection;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ImmutableExtensionPointCollection;
import com.garvozo.ignition.gateway.config.ModifiedResource;
import com.garvozo.ignition.gateway.config.NamedResourceHandler;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.ProfileStatus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.MDC;
import org.jspecify.annotations.Nullable;

/**
 * Creates, starts and keeps the alarm notification profiles, one per alarm notification profile
 * resource, and keeps them in step with changes to those resources. Each profile is built by the
 * extension point named by its resource's type: the ones this module brings, and those that other
 * modules register for the same resource type.
 */
public abstract class AbstractNotificationManager implements AlarmNotificationManager {

    protected final LoggerEx log = LoggerEx.newBuilder().build("alarm.AlarmNotificationManager");

    protected final GatewayContext context;

    /**
     * The profile types this module brings. These are what the module hook reports as its own
     * extension points.
     */
    private final ExtensionPointCollection<AlarmNotificationProfileExtensionPoint<?>> extensionPoints;

    /**
     * The profile types of this module together with those of other modules, looked up on each
     * use, as modules come and go.
     */
    private final ExtensionPointCollection<AlarmNotificationProfileExtensionPoint<?>> allExtensionPoints =
        new AllExtensionPoints();

    private final ResourceTypeMeta<ExtensionPointConfig<AlarmNotificationProfileConfig, ?>> resourceTypeMeta;

    private final ProfileHandler profileHandler;

    /**
     * The name of a profile's status health check, which the resource routes show as its "status".
     */
    private static String statusCheckName(String profileName) {
        // Names are joined with dots, so "Pager" gives "alarm-notification-profiles.Pager.status";
        // the status delegate below passes "%s" to get a pattern to fill with each profile's name.
        return MetricRegistry.name("alarm-notification-profiles", profileName, "status");
    }

    /**
     * Running profiles keyed by lower-cased name, so lookups ignore case. Compound operations lock
     * on the map itself.
     */
    private final Map<String, AlarmNotificationProfile> profiles = new HashMap<>();

    protected AbstractNotificationManager(
        GatewayContext context,
        AlarmNotificationProfileExtensionPoint<?>... types
    ) {
        this.context = context;
        this.extensionPoints = ImmutableExtensionPointCollection.build(types);

        resourceTypeMeta = ResourceTypeMeta.newExtensionPointBuilder(AlarmNotificationProfileConfig.class)
            .resourceType(AlarmNotificationProfileConfig.RESOURCE_TYPE)
            .extensionPointCollection(allExtensionPoints)
            .categoryName("Alarm Notification Profiles")
            .buildRouteDelegate(builder -> builder
                .profileSchema(AlarmNotificationProfileConfig.class)
                .openApiGroupName("Alarm Notification")
                .openApiTagName("alarm-notification-profile"))
            .buildStatusDelegate(status -> status.instanceHealthCheck("status", statusCheckName("%s")))
            .build();

        // Built after resourceTypeMeta, which it needs.
        profileHandler = new ProfileHandler(context, resourceTypeMeta);
    }

    /**
     * Registers the profile resource type, so that it is known before {@link #startup()} starts
     * reading the profile resources.
     */
    public void setup() throws Exception {
        context.getConfigurationManager().getResourceTypeMetaRegistry().register(resourceTypeMeta);
    }

    /**
     * Creates and starts a profile for each profile resource, and from then on follows the changes
     * to them.
     */
    public void startup() throws Exception {
        profileHandler.startup();
    }

    /**
     * Stops following the profile resources, then shuts every profile down. A profile that fails
     * to shut down is logged and the rest still are.
     */
    public void shutdown() {
        // Resource events stop first, so no change can load a new profile while the running ones
        // are shut down.
        profileHandler.shutdown();

        List<AlarmNotificationProfile> running;
        synchronized (profiles) {
            // Copied and cleared under the lock, then shut down outside it, so a slow onShutdown
            // never holds up getProfile.
            running = new ArrayList<>(profiles.values());
            profiles.clear();
        }
        running.forEach(profile -> {
            context.getHealthCheckRegistry().unregister(statusCheckName(profile.getName()));
            shutdownProfile(profile);
        });
    }

    /**
     * The handler of the profile resources, for subclasses that create or change profiles.
     */
    protected NamedResourceHandler<ExtensionPointConfig<AlarmNotificationProfileConfig, ?>> getProfileHandler() {
        return profileHandler;
    }

    @Override
    public @Nullable AlarmNotificationProfile getProfile(String profileName) {
        // Blank or null names find nothing; other names match regardless of case.
        if (StringUtils.isBlank(profileName)) {
            return null;
        }
        synchronized (profiles) {
            // Keys are stored with the same toLowerCase call, so "Pager" and "PAGER" find the same
            // profile.
            return profiles.get(profileName.toLowerCase());
        }
    }

    /**
     * The names of the profiles that pipelines can notify through, sorted: one-way profiles are
     * left out, and so are profiles whose type is not installed.
     */
    @Override
    public List<String> getProfileNames() {
        synchronized (profiles) {
            return profiles.values().stream()
                .filter(p -> !OneWayNotificationProfileExtensionPoint.TYPE_ID.equals(p.getProfileType()))
                .filter(p -> allExtensionPoints.hasType(p.getProfileType()))
                .map(AlarmNotificationProfile::getName)
                .sorted()
                .toList();
        }
    }

    @Override
    public ResourceType getExtensionPointResourceType() {
        return AlarmNotificationProfileConfig.RESOURCE_TYPE;
    }

    /**
     * The profile types this module brings; types that other modules register are not included.
     */
    @Override
    public ExtensionPointCollection<AlarmNotificationProfileExtensionPoint<?>> getExtensionPointCollection() {
        return extensionPoints;
    }

    /**
     * Builds the profile of a resource. A resource whose type is not installed gets a profile that
     * sends nothing, so its name still resolves; a disabled resource's profile is created but not
     * started, and fails every notification.
     */
    private AlarmNotificationProfile createProfile(
        DecodedResource<ExtensionPointConfig<AlarmNotificationProfileConfig, ?>> resource
    ) throws Exception {
        String type = resource.config().type();
        Optional<AlarmNotificationProfileExtensionPoint<?>> extensionPoint = allExtensionPoints.getType(type);

        // A NoOpProfile is neither started nor wrapped as disabled, whatever the resource's
        // enabled flag says.
        if (extensionPoint.isEmpty()) {
            log.errorf("No alarm notification profile type '%s' found for profile '%s', using NoOpProfile.",
                type, resource.name());
            return new AlarmNotificationProfile.NoOpProfile(resource.name());
        }

        AlarmNotificationProfile profile = extensionPoint.get().createNewProfile(context, resource);
        if (resource.enabled()) {
            // If onStartup throws, the exception reaches loadProfile, which logs it and leaves the
            // profile out of the map.
            profile.onStartup();
        } else {
            log.debugf("Alarm notification profile '%s' is disabled, and won't be started.", resource.name());
            // shutdownProfile skips any profile whose status is DISABLED, on the grounds that it
            // was never started.
            profile = new AlarmNotificationProfile.DisabledProfile(profile);
        }
        return profile;
    }

    /**
     * Creates the resource's profile and puts it in place of any profile of the same name, which is
     * shut down. A profile that cannot be created is logged and left out.
     */
    private void loadProfile(DecodedResource<ExtensionPointConfig<AlarmNotificationProfileConfig, ?>> resource) {
        String name = resource.name();
        // Tags the log lines written while the profile is created; the finally block removes the
        // tag even when creation fails.
        MDC.put("alarm-notification-profile", name);
        try {
            // The old profile of this name is shut down and its health check removed before the
            // new one is created, so two profiles of one name never run together. If creation then
            // fails, the name has no profile at all.
            unloadProfile(name);

            AlarmNotificationProfile profile = createProfile(resource);
            synchronized (profiles) {
                profiles.put(name.toLowerCase(), profile);
            }
            // The health check registry refuses a name already in use; unloadProfile freed this
            // one first.
            context.getHealthCheckRegistry().register(statusCheckName(name), new StatusHealthCheck(profile));
        } catch (Exception e) {
            log.error(String.format("Error creating/starting alarm notification profile '%s'.", name), e);
        } finally {
            MDC.remove("alarm-notification-profile");
        }
    }

    private void unloadProfile(String name) {
        // Runs even when no profile of this name is loaded.
        context.getHealthCheckRegistry().unregister(statusCheckName(name));
        AlarmNotificationProfile profile;
        synchronized (profiles) {
            profile = profiles.remove(name.toLowerCase());
        }
        if (profile != null) {
            shutdownProfile(profile);
        }
    }

    /**
     * Disabled profiles were never started, so they are not shut down.
     */
    private void shutdownProfile(AlarmNotificationProfile profile) {
        if (profile.getStatus() == ProfileStatus.DISABLED) {
            return;
        }
        try {
            profile.onShutdown();
        } catch (Exception e) {
            log.errorf("Error shutting down alarm notification profile '%s'.", profile.getName(), e);
        }
    }

    /**
     * A profile's status: healthy while it runs (such as an SMS profile whose modem link is open),
     * unhealthy with its message otherwise.
     */
    private static class StatusHealthCheck extends HealthCheck {
        private final AlarmNotificationProfile profile;

        StatusHealthCheck(AlarmNotificationProfile profile) {
            this.profile = profile;
        }

        @Override
        protected Result check() {
            ProfileStatus status = profile.getStatus();
            String message = status.getMessage().toString();
            return status.getState() == ProfileStatus.State.Good ? Result.healthy(message) : Result.unhealthy(message);
        }
    }

    private class ProfileHandler extends NamedResourceHandler<ExtensionPointConfig<AlarmNotificationProfileConfig, ?>> {

        ProfileHandler(
            GatewayContext context,
            ResourceTypeMeta<ExtensionPointConfig<AlarmNotificationProfileConfig, ?>> meta
        ) {
            super(context, meta);
        }

        /**
         * Disabled profiles are kept too, so that notifying through one fails with a message
         * saying it is disabled rather than that it does not exist.
         */
        @Override
        protected boolean filter(DecodedResource<ExtensionPointConfig<AlarmNotificationProfileConfig, ?>> resource) {
            // Keeps every resource, enabled or not.
            return true;
        }

        @Override
        protected boolean isCaseSensitive() {
            // Matches the lower-cased keys of the profiles map.
            return false;
        }

        @Override
        protected boolean isRenameAware() {
            // A rename arrives as an update carrying the old name, so onResourceUpdated can unload
            // the profile under that name.
            return true;
        }

        @Override
        protected void onInitialResources(
            List<DecodedResource<ExtensionPointConfig<AlarmNotificationProfileConfig, ?>>> resources
        ) {
            resources.forEach(AbstractNotificationManager.this::loadProfile);
        }

        @Override
        protected void onResourceAdded(DecodedResource<ExtensionPointConfig<AlarmNotificationProfileConfig, ?>> resource) {
            loadProfile(resource);
        }

        /**
         * The old profile, under its old name when renamed, is shut down before the new one is
         * created.
         */
        @Override
        protected void onResourceUpdated(
            ModifiedResource<ExtensionPointConfig<AlarmNotificationProfileConfig, ?>> modified
        ) {
            unloadProfile(modified.oldResource().name());
            loadProfile(modified.newResource());
        }

        @Override
        protected void onResourceRemoved(DecodedResource<ExtensionPointConfig<AlarmNotificationProfileConfig, ?>> resource) {
            unloadProfile(resource.name());
        }
    }

    /**
     * This module's profile types, and after them those that modules register for the alarm
     * notification profile resource type. A type id this module already brings is not taken from
     * another module.
     */
    private class AllExtensionPoints implements ExtensionPointCollection<AlarmNotificationProfileExtensionPoint<?>> {

        @Override
        public boolean hasType(String typeId) {
            return getType(typeId).isPresent();
        }

        @Override
        public Optional<AlarmNotificationProfileExtensionPoint<?>> getType(String typeId) {
            // This module's types are looked up first, so a module registering the same type id
            // never replaces one of them.
            Optional<AlarmNotificationProfileExtensionPoint<?>> own = extensionPoints.getType(typeId);
            if (own.isPresent()) {
                return own;
            }
            // When several modules register one type id, the first in the module manager's order
            // wins.
            return fromModules().stream().filter(ep -> ep.typeId().equals(typeId)).findFirst();
        }

        @Override
        public List<AlarmNotificationProfileExtensionPoint<?>> getTypes() {
            Map<String, AlarmNotificationProfileExtensionPoint<?>> types = new LinkedHashMap<>();
            extensionPoints.getTypes().forEach(ep -> types.put(ep.typeId(), ep));
            // putIfAbsent keeps this module's type on a clashing id; the result is sorted by type
            // id, not by source.
            fromModules().forEach(ep -> types.putIfAbsent(ep.typeId(), ep));
            List<AlarmNotificationProfileExtensionPoint<?>> sorted = new ArrayList<>(types.values());
            sorted.sort(Comparator.comparing(ExtensionPoint::typeId));
            return sorted;
        }

        private List<AlarmNotificationProfileExtensionPoint<?>> fromModules() {
            List<AlarmNotificationProfileExtensionPoint<?>> types = new ArrayList<>();
            // Asked on every call, so types of modules installed or removed later are seen without
            // a restart.
            for (ExtensionPoint<?> ep : context.getModuleManager().getExtensionPoints(getExtensionPointResourceType())) {
                // Extension points of other kinds registered for this resource type are skipped.
                if (ep instanceof AlarmNotificationProfileExtensionPoint<?> profileType) {
                    types.add(profileType);
                }
            }
            return types;
        }
    }
}
