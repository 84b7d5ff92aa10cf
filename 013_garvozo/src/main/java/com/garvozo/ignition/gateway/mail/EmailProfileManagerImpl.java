/*
 * Manages the gateway's email profiles: it registers the email-profile resource type, turns each
 * configuration resource into a live profile through one of two built-in extension points, and
 * keeps those profiles in a map keyed by lower-cased name. The constructor builds the extension
 * points, the resource metadata and the handler; setup registers the metadata and creates the data
 * directory, and onStartup then starts the handler. The handler's add, update and remove callbacks
 * create, replace or shut down profiles while holding the manager's monitor, and the synchronized
 * public getters read the map under the same lock. Every profile is wrapped in one of four state
 * classes, each with its own health check, and onShutdown stops the handler, every profile and the
 * shared thread pools.
 */
package com.garvozo.ignition.gateway.mail;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheck;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.logging.MDCUtils;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.SecurePathUtils;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointCollection;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ImmutableExtensionPointCollection;
import com.garvozo.ignition.gateway.config.ModifiedResource;
import com.garvozo.ignition.gateway.config.NamedResourceHandler;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.mail.smtp.AbstractEmailProfileExtensionPoint;
import com.garvozo.ignition.gateway.mail.smtp.ClassicSmtpEmailProfileExtensionPoint;
import com.garvozo.ignition.gateway.mail.smtp.OAuth2SmtpEmailProfileExtensionPoint;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.util.LocalizedMessageException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.InstantSource;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.function.LongSupplier;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Receives the "email profile" resources as defined in the {@linkplain EmailProfileConfig resource type}.
 * Manages registering new types, and retrieving profile instances.
 * The available profile types are the built-in classic smtp and oauth2 smtp types.
 * See {@link AbstractEmailProfileExtensionPoint#createNewProfile(EmailProfileType.FactoryContext)} <br>
 */
public class EmailProfileManagerImpl extends AbstractLifecycle implements EmailProfileManager {

    /**
     * Shared by the manager and the nested state classes, which log profile shutdown failures
     * through it.
     */
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.EmailProfileManager");

    /**
     * MetricRegistry.name joins its parts with dots, so profile "Alerts" with part "status" gives
     * "email-profiles.email-profile-Alerts-status"; the constructor passes "%s" as the profile
     * name to get a template with the same shape.
     */
    public static String getMetricName(final String profileName, final String part) {
        return MetricRegistry.name("email-profiles", "email-profile-%s-%s".formatted(profileName, part));
    }

    /**
     * Every pool thread is built through TPC with the given name and the "email-profile" label.
     */
    private static ThreadFactory newThreadFactory(final String name) {
        return TPC.newThreadFactory(name, "email-profile");
    }

    // Shared thread pools
    final ExecutorService executorService = Executors.newCachedThreadPool(newThreadFactory("shared-worker"));
    /**
     * Both this single scheduler thread and the cached worker pool above are handed to every
     * profile through its factory context, and onShutdown shuts both down after all profiles have
     * stopped.
     */
    final ScheduledExecutorService scheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor(newThreadFactory("shared-scheduler"));

    /**
     * A plain HashMap, so every read and write happens while holding this manager's monitor,
     * either in synchronized methods or in the handler's synchronized blocks.
     */
    private final Map<String, ManagedEmailProfile> profiles = new HashMap<>();
    /**
     * Fixed at construction to the OAuth2 and classic SMTP types, and looked up by type id when a
     * profile is created.
     */
    private final ExtensionPointCollection<AbstractEmailProfileExtensionPoint<?>> extensionPoints;

    /**
     * Registered with the configuration manager in setup and also given to the handler, so both
     * see the same resource description.
     */
    final ResourceTypeMeta<ExtensionPointConfig<EmailProfileConfig, ?>> emailProfileConfigMeta;

    // where the config nodes are managed
    NamedResourceHandler<ExtensionPointConfig<EmailProfileConfig, ?>> emailProfileHandler;
    private final GatewayContext gatewayContext;
    /**
     * The clock gives wall time and the ticker gives nanosecond readings for measuring durations;
     * both are passed on to profiles through the factory context.
     */
    private final InstantSource clock;
    private final LongSupplier ticker;

    /**
     * Null arguments fail immediately with NullPointerException, before any extension point or
     * handler is built.
     */
    public EmailProfileManagerImpl(GatewayContext gatewayContext, InstantSource clock, LongSupplier ticker) {
        this.gatewayContext = Objects.requireNonNull(gatewayContext, "gatewayContext cannot be null");
        this.clock = Objects.requireNonNull(clock, "clock cannot be null");
        this.ticker = Objects.requireNonNull(ticker, "ticker cannot be null");

        // Built-in profile types
        this.extensionPoints = ImmutableExtensionPointCollection.build(getExtensionPointResourceType(),
            gatewayContext.getModuleManager(),
            new OAuth2SmtpEmailProfileExtensionPoint(),
            new ClassicSmtpEmailProfileExtensionPoint());

        // The status delegate's "%s" health-check template matches the per-profile names that
        // createMetrics registers, so each profile's check can be found by name.
        this.emailProfileConfigMeta = ResourceTypeMeta
            .newExtensionPointBuilder(EmailProfileConfig.class)
            .resourceType(EmailProfileConfig.RESOURCE_TYPE)
            .extensionPointCollection(extensionPoints)
            .categoryName("Email Profile Settings")
            .buildRouteDelegate(routes -> routes
                .profileSchema(EmailProfileConfig.class)
                .openApiGroupName("Ignition Platform")
                .openApiTagName("config-email-profile"))
            .buildStatusDelegate(
                builder -> builder.instanceHealthCheck("status", getMetricName("%s", "status")))
            .build();

        // Built last because it needs the finished metadata; it takes no action until onStartup
        // calls startup on it.
        this.emailProfileHandler = new EmailProfileHandler(gatewayContext, emailProfileConfigMeta);
    }

    /**
     * Root for all profile data, the absolute path of "email-profiles" under the system data
     * directory.
     */
    private Path getPathToDataDir() {
        return gatewayContext.getSystemManager().getDataDir().toPath()
            .resolve("email-profiles")
            .toAbsolutePath();
    }

    /**
     * The name is lower-cased so that every spelling of a profile name maps to one folder, in line
     * with the case-insensitive handler; "Alerts" resolves to ".../email-profiles/alerts", and a
     * null name stays null after lowerCase.
     */
    Path getPathToDataDir(final String profileName) {
        final Path pathToDataDir = getPathToDataDir();
        return SecurePathUtils.resolvePath(pathToDataDir, StringUtils.lowerCase(profileName));
    }

    public ResourceType getExtensionPointResourceType() {
        return EmailProfileConfig.RESOURCE_TYPE;
    }

    public ExtensionPointCollection<AbstractEmailProfileExtensionPoint<?>> getExtensionPointCollection() {
        return extensionPoints;
    }

    /**
     * Integer division drops anything below a millisecond: a start of 5_000_000_000 and an end of
     * 7_500_300_000 give 2_500_300_000 ns, which is formatted as 2500 ms.
     */
    private static String formatDurationSinceNano(LongSupplier ticker, long start) {
        final long end = ticker.getAsLong();
        final long durationMillis = (end - start) / 1_000_000;
        return FormatUtil.formatDuration(durationMillis);
    }

    /**
     * Registers the resource type and creates the data directory.
     */
    public void setup() throws IOException {
        LOG.debug("Setting up...");
        final long start = ticker.getAsLong();
        // The metadata must be registered before the handler starts, so setup is meant to run
        // before onStartup.
        gatewayContext.getConfigurationManager().getResourceTypeMetaRegistry().register(emailProfileConfigMeta);
        final Path pathToDataDir = getPathToDataDir();
        // Files.createDirectories does nothing if the directory already exists, but it throws if a
        // file that is not a directory sits at that path, and setup then fails with that
        // IOException.
        Files.createDirectories(pathToDataDir); // Ensure exists
        LOG.infof("Setup complete in %s", formatDurationSinceNano(ticker, start));
    }

    /**
     * Used by the getters and by profile creation and shutdown, so these calls throw
     * IllegalStateException whenever the lifecycle reports that it is not running.
     */
    private void checkRunning() {
        if (!isRunning()) {
            throw new IllegalStateException("not running");
        }
    }

    /**
     * Context handed to an email profile type when creating a specific email profile.
     */
    private class EmailProfileFactoryContext implements EmailProfileType.FactoryContext {
        /**
         * One context is built for each resource, holding its decoded resource, while the clock,
         * ticker, pools and gateway come from the enclosing manager.
         */
        private final DecodedResource<ExtensionPointConfig<EmailProfileConfig, ?>> decodedResource;

        private EmailProfileFactoryContext(final DecodedResource<ExtensionPointConfig<EmailProfileConfig, ?>> decodedResource) {
            this.decodedResource = decodedResource;
        }

        @Override
        public GatewayContext getGatewayContext() {
            return gatewayContext;
        }

        @Override
        public LoggerEx getLog(Object... mdcKeyValues) {
            // The default name and type pairs always come first, and the caller's pairs are
            // appended after them: getLog("host", "smtp1") gives name, <name>, type, <type>, host,
            // smtp1 as the MDC context.
            final Object[] defaultMdcKeyValues = new Object[]{
                "name", getName(),
                "type", getProfileType()
            };

            final Object[] combinedMdcKeyValues;

            // With no extra pairs the default array is used as it is, with no copy.
            if (mdcKeyValues.length < 1) {
                combinedMdcKeyValues = defaultMdcKeyValues;
            } else {
                combinedMdcKeyValues = new Object[defaultMdcKeyValues.length + mdcKeyValues.length];
                System.arraycopy(defaultMdcKeyValues, 0, combinedMdcKeyValues, 0, defaultMdcKeyValues.length);
                System.arraycopy(mdcKeyValues, 0, combinedMdcKeyValues, defaultMdcKeyValues.length, mdcKeyValues.length);
            }

            return LoggerEx.newBuilder().mdcContext(combinedMdcKeyValues).build("gateway.EmailProfile");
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
        public ExecutorService getExecutorService() {
            return executorService;
        }

        @Override
        public ScheduledExecutorService getScheduledExecutorService() {
            return scheduledExecutorService;
        }

        @Override
        public DecodedResource<ExtensionPointConfig<EmailProfileConfig, ?>> getDecodedResource() {
            return decodedResource;
        }

        @Override
        public Path getPathToDataDir() {
            // Calls the manager's per-profile overload with the context's own name, so a profile's
            // data directory follows the same lower-cased naming.
            return EmailProfileManagerImpl.this.getPathToDataDir(getName());
        }
    }

    /**
     * Base of the four state wrappers. Each isX method returns false and each getAsX throws
     * UnsupportedOperationException naming the concrete class, and each subclass overrides only
     * its own pair, so callers should check isX before calling getAsX.
     */
    public static abstract class ManagedEmailProfile implements EmailProfile.Managed {
        private final DecodedResource<ExtensionPointConfig<EmailProfileConfig, ?>> decodedResource;

        /**
         * The private constructor means only the nested state classes in this manager can extend
         * this type.
         */
        private ManagedEmailProfile(DecodedResource<ExtensionPointConfig<EmailProfileConfig, ?>> decodedResource) {
            this.decodedResource = decodedResource;
        }

        @Override
        public DecodedResource<ExtensionPointConfig<EmailProfileConfig, ?>> getDecodedResource() {
            return decodedResource;
        }

        // All shutdown functions must be error-tolerant
        void shutdown() {
        }

        public boolean isRunning() {
            return false;
        }

        public RunningEmailProfile getAsRunning() {
            throw new UnsupportedOperationException(getClass().getSimpleName());
        }

        public boolean isFailure() {
            return false;
        }

        public FailureEmailProfile getAsFailure() {
            throw new UnsupportedOperationException(getClass().getSimpleName());
        }

        public boolean isNoType() {
            return false;
        }

        public NoTypeEmailProfile getAsNoType() {
            throw new UnsupportedOperationException(getClass().getSimpleName());
        }

        public boolean isDisabled() {
            return false;
        }

        public DisabledEmailProfile getAsDisabled() {
            throw new UnsupportedOperationException(getClass().getSimpleName());
        }
    }

    /**
     * Email profile that will handle sending emails.
     */
    public final static class RunningEmailProfile extends ManagedEmailProfile {
        private final EmailProfile.Lifecycle profile;

        private RunningEmailProfile(
            final DecodedResource<ExtensionPointConfig<EmailProfileConfig, ?>> decodedResource,
            final EmailProfile.Lifecycle profile) {
            super(decodedResource);
            this.profile = profile;
        }

        /**
         * Runs inside the profile's MDC and catches every Exception, so one failing profile does
         * not stop the shutdown loop in onShutdown; Errors still propagate.
         */
        @Override
        void shutdown() {
            try (MDCUtils.MDCDetails ignored = EmailProfileConfig.newMdcDetails(getDecodedResource())) {
                profile.shutdown();
            } catch (Exception t) {
                LOG.error("Unexpected problem shutting down email profile", t);
            }
        }

        @Override
        public void sendEmail(EmailMessage message) throws Exception {
            // Delegates directly to the underlying profile; any exception it throws reaches the
            // caller unchanged.
            profile.sendEmail(message);
        }

        public EmailProfile.Lifecycle getProfile() {
            return profile;
        }

        /**
         * Empty when the underlying profile does not describe itself as SMTP.
         */
        public Optional<? extends SmtpEmailProfile> getAsSmtpEmailProfile() {
            // we're a delegator here; just pass through
            return profile.getAsSmtpEmailProfile();
        }

        @Override
        public boolean isRunning() {
            return true;
        }

        @Override
        public RunningEmailProfile getAsRunning() {
            return this;
        }
    }

    /**
     * Result of an unexpected problem creating or starting an email profile.
     */
    public final static class FailureEmailProfile extends ManagedEmailProfile {
        /**
         * Holds whatever creating or starting the profile threw, and is reported by the status
         * health check.
         */
        private final Throwable failure;

        private FailureEmailProfile(
            final DecodedResource<ExtensionPointConfig<EmailProfileConfig, ?>> decodedResource,
            final Throwable failure) {
            super(decodedResource);
            this.failure = failure;
        }

        @Override
        public void sendEmail(EmailMessage message) throws Exception {
            // Always throws, carrying the original failure as the cause and the profile name for
            // the message.
            throw new LocalizedMessageException("EmailProfileManager.FailToLoad", failure, getName());
        }

        public Throwable getFailure() {
            return failure;
        }

        @Override
        public boolean isFailure() {
            return true;
        }

        @Override
        public FailureEmailProfile getAsFailure() {
            return this;
        }
    }

    /**
     * Capture the error condition where a profile was configured to use a
     * non-existent profile type.
     */
    public final static class NoTypeEmailProfile extends ManagedEmailProfile {
        private NoTypeEmailProfile(
            final DecodedResource<ExtensionPointConfig<EmailProfileConfig, ?>> decodedResource) {
            super(decodedResource);
        }

        @Override
        public void sendEmail(EmailMessage message) throws Exception {
            // Always throws, reporting the configured type id that could not be found.
            throw new LocalizedMessageException("EmailProfileManager.NoProfileType", getProfileType());
        }

        @Override
        public boolean isNoType() {
            return true;
        }

        @Override
        public NoTypeEmailProfile getAsNoType() {
            return this;
        }
    }

    /**
     * Allows annotation for disabled profiles.
     */
    public final static class DisabledEmailProfile extends ManagedEmailProfile {
        private DisabledEmailProfile(
            final DecodedResource<ExtensionPointConfig<EmailProfileConfig, ?>> decodedResource) {
            super(decodedResource);
        }

        @Override
        public void sendEmail(EmailMessage message) throws Exception {
            // Always throws, so a disabled profile is still listed but can never send.
            throw new LocalizedMessageException("EmailProfileManager.DisabledProfileType", getName());
        }

        @Override
        public boolean isDisabled() {
            return true;
        }

        @Override
        public DisabledEmailProfile getAsDisabled() {
            return this;
        }
    }

    /**
     * Starting up the email profile manager
     */
    protected synchronized void onStartup() {
        // Runs while holding the manager's monitor, so handler callbacks coming from other threads
        // wait until startup has finished.
        LOG.debug("Starting up...");
        final long start = ticker.getAsLong();
        emailProfileHandler.startup();
        LOG.infof("Startup complete in %s", formatDurationSinceNano(ticker, start));
    }

    /**
     * Shutting down the email profile manager, will attempt to
     * close all managed email profile instances.
     * Subsequent usages will fail on "not running" check.
     * Uses of {@link com.garvozo.ignition.gateway.mail.EmailProfileManagerImpl.ManagedEmailProfile#shutdown}
     * must tolerate failures
     */
    protected synchronized void onShutdown() {
        LOG.debug("Shutting down...");
        final long start = ticker.getAsLong();
        // The handler is stopped before the profiles, and the pools are shut down last, so
        // profiles can still use the shared pools while they shut down; executor shutdown does not
        // interrupt tasks that are already running.
        emailProfileHandler.shutdown();
        for (ManagedEmailProfile profile : profiles.values()) {
            profile.shutdown();
        }
        profiles.clear();
        executorService.shutdown();
        scheduledExecutorService.shutdown();
        LOG.infof("Shutdown complete in %s", formatDurationSinceNano(ticker, start));
    }

    /**
     * Returns all managed email profiles
     */
    @Override
    public synchronized Collection<? extends ManagedEmailProfile> getProfiles() {
        checkRunning();
        // Returns an immutable snapshot that later map changes do not affect.
        return List.copyOf(profiles.values());
    }

    /**
     * Retrieves an email profile by name
     *
     * @param name the name of the managed email profile to retrieve
     * @return an optional that may contain the profile
     */
    @Override
    public synchronized Optional<? extends ManagedEmailProfile> getProfile(String name) {
        checkRunning();
        // Lookup ignores case because keys are lower-cased; a null name lowers to null, which
        // HashMap.get accepts, giving an empty Optional.
        final var profile = profiles.get(StringUtils.lowerCase(name));
        return Optional.ofNullable(profile);
    }

    /**
     * Turns resource lifecycle events into profile creation and shutdown, and every callback takes
     * the manager's monitor before touching the map.
     */
    protected class EmailProfileHandler extends NamedResourceHandler<ExtensionPointConfig<EmailProfileConfig, ?>> {

        protected EmailProfileHandler(GatewayContext context,
            ResourceTypeMeta<ExtensionPointConfig<EmailProfileConfig, ?>> meta) {
            super(context, meta);
        }

        // Profile names ignore casing
        protected boolean isCaseSensitive() {
            return false;
        }

        // Rename aware so we can easily move email profile directories.
        protected boolean isRenameAware() {
            return true;
        }

        // Accept every email profile resource
        @Override
        protected boolean filter(DecodedResource<ExtensionPointConfig<EmailProfileConfig, ?>> resource) {
            return true;
        }

        // Create on startup
        protected void onInitialResources(
            List<DecodedResource<ExtensionPointConfig<EmailProfileConfig, ?>>> decodedResources) {
            // Each resource is created in list order; creation failures become FailureEmailProfile
            // entries and do not stop the loop, but the IllegalStateException from checkRunning is
            // not caught and does stop it.
            synchronized (EmailProfileManagerImpl.this) {
                decodedResources.forEach(this::createEmailProfile);
            }
        }

        // Create new ones
        protected void onResourceAdded(final DecodedResource<ExtensionPointConfig<EmailProfileConfig, ?>> newResource) {
            synchronized (EmailProfileManagerImpl.this) {
                createEmailProfile(newResource);
            }
        }

        protected void onResourceUpdated(
            ModifiedResource<ExtensionPointConfig<EmailProfileConfig, ?>> modified) {
            // The old profile is found by its old name and shut down before the new one is built,
            // because put would otherwise replace it without shutting it down. Renaming "Alerts"
            // to "Ops" moves ".../alerts" to ".../ops"; a failed move is only logged, and the new
            // profile is still created.
            synchronized (EmailProfileManagerImpl.this) {
                shutdownEmailProfile(modified.oldResource().name());
                if (modified.isRename()) {
                    Path pathToOldDataDir = getPathToDataDir(modified.oldResource().name());
                    Path pathToNewDataDir = getPathToDataDir(modified.newResource().name());
                    try {
                        Files.move(pathToOldDataDir, pathToNewDataDir);
                    } catch (IOException e) {
                        LOG.debugf("Unable to move directory from '%s' to '%s'", pathToOldDataDir, pathToNewDataDir);
                    }
                }
                createEmailProfile(modified.newResource());
            }
        }

        // Shut down the profile and delete its data directory
        protected void onResourceRemoved(DecodedResource<ExtensionPointConfig<EmailProfileConfig, ?>> removedResource) {
            synchronized (EmailProfileManagerImpl.this) {
                // The profile is shut down before its data directory is deleted, so it is no
                // longer running when its files are removed.
                final String profileName = removedResource.name();
                shutdownEmailProfile(profileName);
                deleteDataDirectory(profileName);
            }
        }

        /**
         * The checks run in a fixed order: an unknown type gives NoTypeEmailProfile even when the
         * resource is disabled, a disabled resource gives DisabledEmailProfile, and otherwise the
         * extension point builds the profile and starts it. Any Exception from building or
         * starting becomes a FailureEmailProfile, so every resource ends up in the map.
         */
        private void createEmailProfile(
            DecodedResource<ExtensionPointConfig<EmailProfileConfig, ?>> decodedResource) {
            // Kept outside the try block, so a call while the manager is not running throws
            // instead of storing a FailureEmailProfile.
            checkRunning();

            ManagedEmailProfile profile;

            try (
                final MDCUtils.MDCDetails ignored = EmailProfileConfig.newMdcDetails(decodedResource)
            ) {
                final String typeId = decodedResource.config().profile().type();

                final Optional<AbstractEmailProfileExtensionPoint<?>> profileExtensionPointOpt =
                    extensionPoints.getType(typeId);

                if (profileExtensionPointOpt.isEmpty()) {
                    LOG.warn("Unable to create new email profile: type does not exist");
                    profile = new NoTypeEmailProfile(decodedResource);
                } else if (!decodedResource.enabled()) {
                    LOG.info("Email Profile '%s' is disabled.".formatted(decodedResource.name()));
                    profile = new DisabledEmailProfile(decodedResource);
                } else {
                    final var context = new EmailProfileFactoryContext(decodedResource);

                    final AbstractEmailProfileExtensionPoint<?> profileExtensionPoint = profileExtensionPointOpt.get();
                    final EmailProfile.Lifecycle lifecycle = profileExtensionPoint.createNewProfile(context);
                    lifecycle.startup();
                    profile = new RunningEmailProfile(decodedResource, lifecycle);
                }
            } catch (Exception t) {
                LOG.warn("Unexpected problem creating new email profile", t);
                profile = new FailureEmailProfile(decodedResource, t);
            }

            // Put it in the internal map for management
            profiles.put(StringUtils.lowerCase(decodedResource.name()), profile);
            // Each stored profile, in whatever state, gets a status health check registered under
            // its name as written.
            createMetrics(profile);
        }

        private void shutdownEmailProfile(final String name) {
            checkRunning();
            // Removal uses the lower-cased key, so any spelling of the name matches; an unknown
            // name leaves the map and the health checks untouched.
            final ManagedEmailProfile profile = profiles.remove(StringUtils.lowerCase(name));
            if (profile != null) {
                profile.shutdown();
                deleteMetrics(name);
            }
        }

        /**
         * FileUtils.deleteDirectory returns quietly when the directory does not exist; other I/O
         * failures are only logged at debug level, and removal goes on.
         */
        private void deleteDataDirectory(String profileName) {
            final Path pathToDataDir = getPathToDataDir(profileName);
            try {
                FileUtils.deleteDirectory(pathToDataDir.toFile());
            } catch (IOException e) {
                LOG.debugf("Unable to delete directory '%s'", pathToDataDir, e);
            }
        }

        private void createMetrics(ManagedEmailProfile emailProfile) {
            // Registered under the profile's name with the "status" part, the same name
            // deleteMetrics unregisters when it is given that name.
            gatewayContext.getHealthCheckRegistry().register(getMetricName(emailProfile.getName(),
                "status"), new StatusHealthCheck(emailProfile));
        }

        private void deleteMetrics(String profileName) {
            gatewayContext.getHealthCheckRegistry().unregister(getMetricName(profileName, "status"));
        }
    }

    /**
     * Reports one profile's state: missing type, startup failure and disabled each count as
     * unhealthy, and anything else counts as running.
     */
    private static class StatusHealthCheck extends HealthCheck {
        ManagedEmailProfile profile;

        StatusHealthCheck(ManagedEmailProfile profile) {
            this.profile = profile;
        }


        /**
         * The order of the checks sets the message; a failure reports the stored throwable as the
         * unhealthy cause.
         */
        protected Result check() throws Exception {
            ResultBuilder builder = Result.builder();
            if (profile.isNoType()) {
                builder.unhealthy().withMessage("Profile Type not found");
            } else if (profile.isFailure()) {
                final FailureEmailProfile failureProfile = profile.getAsFailure();
                builder.unhealthy(failureProfile.getFailure())
                    .withMessage("Profile failed to start");
            } else if (profile.isDisabled()) {
                builder.unhealthy().withMessage("Disabled");
            } else {
                builder.healthy().withMessage("Running");
            }
            return builder.build();
        }
    }
}
