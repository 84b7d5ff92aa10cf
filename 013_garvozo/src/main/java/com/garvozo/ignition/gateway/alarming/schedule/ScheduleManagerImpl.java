/*
 * Manages alarm schedules and holidays that are stored as gateway configuration resources, and
 * answers whether a named schedule is active at a given time. The constructor builds the schedule
 * extension point collection and both resource type descriptions. setup registers those types and
 * a built-in "Always" schedule, and startup may create an "Example" schedule and then starts the
 * holiday and schedule handlers. The two inner handlers replace immutable snapshots in the atomic
 * references scheduleMap and holidays, which checkSchedule and the per-schedule health checks read
 * without locking. Add, edit and remove calls push changes through the handlers, block on the
 * returned future, and report the outcome through a UICallback.
 */
package com.garvozo.ignition.gateway.alarming.schedule;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheck;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gui.UICallback;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.user.schedule.AbstractScheduleModel;
import com.garvozo.ignition.common.user.schedule.HolidayModel;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.config.ConfigurationManager;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.DefaultResourceEntityDelegate;
import com.garvozo.ignition.gateway.config.ExtensionPointCollection;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ImmutableExtensionPointCollection;
import com.garvozo.ignition.gateway.config.NamedResourceHandler;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Each catch below that groups InterruptedException with other exceptions restores the thread's
 * interrupt flag through an instanceof check rather than in a separate catch clause.
 */
@SuppressWarnings("squid:S2142")
public class ScheduleManagerImpl implements ScheduleManager {

    private final GatewayContext context;

    private final LoggerEx log = LogUtil.getSystemLogger("ScheduleManager");

    /**
     * Shared by all instances because it depends on no instance state. The validator rejects any
     * holiday config whose date is null before it is stored.
     */
    private static final ResourceTypeMeta<HolidayConfig> HOLIDAY_META =
        ResourceTypeMeta.newBuilder(HolidayConfig.class)
            .resourceType(HOLIDAY_RESOURCE_TYPE)
            .categoryNameKey("Resources.Holiday")
            .buildRouteDelegate(routes ->
                routes.configSchema(HolidayConfig.class)
                    .openApiGroupName("Ignition Platform")
                    .openApiTagName("config-alarm")
            )
            .buildValidator((config, validation) -> validation.requireNotNull("date", config.date()))
            .withEntityDelegate(new DefaultResourceEntityDelegate(false, false))
            .build();

    /**
     * Built in the constructor rather than statically because it needs the per-instance
     * extensionPoints collection.
     */
    private final ResourceTypeMeta<ExtensionPointConfig<ScheduleProfileConfig, ?>> scheduleMeta;
    private final ExtensionPointCollection<ScheduleExtensionPoint<?>> extensionPoints;

    private final NamedResourceHandler<ExtensionPointConfig<ScheduleProfileConfig, ?>> scheduleHandler;
    private final NamedResourceHandler<HolidayConfig> holidayHandler;

    /**
     * Keys are lower-cased schedule names. The whole map is swapped on each handler callback and
     * never mutated in place. Until the first callback it is empty, so checkSchedule returns false
     * for every name.
     */
    private final AtomicReference<Map<String, Schedule>> scheduleMap = new AtomicReference<>(Collections.emptyMap());
    /**
     * Swapped as a whole by HolidayHandler.updateList. Empty until the first holiday callback, so
     * early schedule checks see no holidays.
     */
    private final AtomicReference<List<Holiday>> holidays = new AtomicReference<>(Collections.emptyList());


    public ScheduleManagerImpl(GatewayContext context) {
        this.context = context;

        // The two built-in schedule types are supplied directly, together with the module manager.
        this.extensionPoints = ImmutableExtensionPointCollection.build(
            SCHEDULE_RESOURCE_TYPE,
            context.getModuleManager(),
            new BasicScheduleExtensionPoint(),
            new CompositeScheduleExtensionPoint()
        );

        // The instance health check name is "schedules.%s.status", the same pattern
        // getScheduleStatusKey fills in with a schedule name.
        this.scheduleMeta = ResourceTypeMeta.newExtensionPointBuilder(ScheduleProfileConfig.class)
            .categoryNameKey("Resources.Schedule")
            .extensionPointCollection(extensionPoints)
            .resourceType(SCHEDULE_RESOURCE_TYPE)
            .buildStatusDelegate(status -> status
                .instanceHealthCheck(
                    "status",
                    MetricRegistry.name("schedules", "%s", "status")
                )
            )
            .buildRouteDelegate(routes -> routes
                .openApiGroupName("Ignition Platform")
                .openApiTagName("config-alarm")
                .profileSchema(ScheduleProfileConfig.class)
            )
            .withEntityDelegate(new DefaultResourceEntityDelegate(false, false))
            .build();

        // ScheduleHandler's constructor hands the outer scheduleMeta field to its superclass, so
        // these lines must stay after the assignment above; otherwise the handler would receive
        // null.
        this.scheduleHandler = new ScheduleHandler(context);
        this.holidayHandler = new HolidayHandler(context);
    }

    public void setup() {
        // Both resource types are registered here so the configuration manager can decode schedule
        // and holiday resources.
        context.getConfigurationManager().getResourceTypeMetaRegistry()
            .register(scheduleMeta)
            .register(HOLIDAY_META);

        // The "Always" schedule lives in the "system" collection and is marked not overridable.
        // Its config.json is a Gson-serialized map with a "profile" entry and a "settings" entry,
        // the same shape the editing methods produce.
        context.getConfigurationManager().addSystemResources(
            List.of(
                Resource.newBuilder()
                    .setResourceCollectionName("system")
                    .setResourcePath(SCHEDULE_RESOURCE_TYPE.subPath("Always"))
                    .setOverridable(false)
                    .setDocumentation("Built-in schedule that is always available: 24x7x365")
                    .putData(
                        "config.json",
                        new Gson().toJson(
                            Map.of(
                                "profile", new ScheduleProfileConfig("basic schedule"),
                                "settings", BasicScheduleConfig.Companion.getAlways()
                            )
                        )
                    )
                    .build()
            )
        );
    }

    public void startup() throws Exception {
        ConfigurationManager configManager = context.getConfigurationManager();

        // The Example schedule is created only on a fresh install, and only when no schedule named
        // "Example" already exists, so a restart does not try to create it twice.
        if (configManager.getStartupState() == ConfigurationManager.StartupState.FRESH_INSTALL
            && configManager.getNamedResource(SCHEDULE_RESOURCE_TYPE, "Example").isEmpty())
        {
            try {
                // get() blocks until the push completes. Any failure is only logged, and startup
                // goes on to start the handlers regardless.
                configManager.push(
                    List.of(
                        ChangeOperation.newCreateOp(
                            Resource.newBuilder()
                                .setResourceCollectionName("core")
                                .setResourcePath(SCHEDULE_RESOURCE_TYPE.subPath("Example"))
                                .setDocumentation("An example of a M-F 8am-5pm schedule with a lunch break")
                                .putAttribute("uuid", UUID.randomUUID().toString())
                                .putAttribute("enabled", true)
                                .putData(
                                    "config.json",
                                    new Gson().toJson(
                                        Map.of(
                                            "profile", new ScheduleProfileConfig("basic schedule"),
                                            "settings", BasicScheduleConfig.Companion.getExample()
                                        )
                                    )
                                )
                                .build()
                        )
                    )
                ).get();

            } catch (PushException | ExecutionException | InterruptedException ex) {
                log.warn ("Unable to create 'Example' schedule.", ex);
                if (ex instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        // Handlers begin delivering resources only from here, which is when scheduleMap and
        // holidays first fill.
        holidayHandler.startup();
        scheduleHandler.startup();
    }

    public void shutdown() {
    }

    public ExtensionPointCollection<ScheduleExtensionPoint<?>> getExtensionPointCollection() {
        return extensionPoints;
    }

    /**
     * Finds the resource through the schedule handler, then picks the extension point by the
     * config's type to build the model. An unknown name or an unknown type throws
     * IllegalArgumentException instead of returning null.
     */
    @Override
    public AbstractScheduleModel getScheduleModel(String schedule) throws IllegalArgumentException {

        DecodedResource<ExtensionPointConfig<ScheduleProfileConfig, ?>> resource =
            scheduleHandler.findResource(schedule)
                .orElseThrow(() -> new IllegalArgumentException("No schedule named " + schedule));

        ScheduleExtensionPoint<?> extensionPoint = extensionPoints.getType(resource.config().type())
            .orElseThrow(() -> new IllegalArgumentException("No extension point for schedule type: " + resource.config().type()));

        return extensionPoint.createScheduleModel(context, resource);
    }

    @Override
    public @NonNull List<HolidayModel> getHolidays() {
        // Converts the current holiday snapshot to models. The result is empty before the holiday
        // handler has loaded anything.
        return holidays.get().stream().map(Holiday::getModel).toList();
    }

    @Override
    public @Nullable HolidayModel getHoliday(@NonNull String holidayName) {
        // Matching is exact and case-sensitive on the model name. If several holidays share a
        // name, the first one in the snapshot wins, and null is returned when none matches.
        return holidays.get().stream()
            .filter(h -> h.model.getName().equals(holidayName))
            .map(Holiday::getModel)
            .findFirst()
            .orElse(null);
    }

    /**
     * Lets every public method call the callback unconditionally. A null callback becomes
     * UICallback.NOOP.
     */
    private @NonNull UICallback nullSafe(@Nullable UICallback ui) {
        return ui != null ? ui : UICallback.NOOP;
    }

    @Override
    public void addHoliday(HolidayModel newHoliday, @Nullable UICallback uiCallback) {
        // The actor is "unknown" when no audit context is present.
        String actor = context.getAuditManager().getAuditContext().map(AuditContext::getActor).orElse("unknown");
        UICallback ui = nullSafe(uiCallback);
        HolidayConfig config = new HolidayConfig(newHoliday.getDate(), newHoliday.isRepeatAnnually());
        String name = newHoliday.getName();
        try {
            // Waiting on the future means the success message is sent only after the push has
            // completed. Failures go to both the UI and the log.
            holidayHandler.create(name, config, actor).get();

            ui.info("New holiday '%s' added.", name);
        } catch (PushException | ExecutionException | InterruptedException ex) {
            ui.error("Error adding holiday '%s': %s", name, ex.toString());
            log.warnf("Error adding holiday '%s'", name, ex);
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void addSchedule(AbstractScheduleModel newSchedule, @Nullable UICallback uiCallback) {
        UICallback ui = nullSafe(uiCallback);
        // A null model is reported as a warning. An unsupported schedule type, by contrast, throws
        // IllegalArgumentException before anything is pushed.
        if (newSchedule == null) {
            ui.warn("No schedule provided.");
            return;
        }

        ScheduleExtensionPoint<?> extensionPoint = extensionPoints.getType(newSchedule.getType())
            .orElseThrow(() -> new IllegalArgumentException("No extension point for schedule type: " + newSchedule.getType()));

        // The profile type is taken from the model's type, and the settings object comes from that
        // type's extension point.
        ExtensionPointConfig<ScheduleProfileConfig, ?> newConfig = new ExtensionPointConfig<>(
            new ScheduleProfileConfig(newSchedule.getType()),
            extensionPoint.createSettingsObject(newSchedule)
        );

        String actor = context.getAuditManager().getAuditContext().map(AuditContext::getActor).orElse("unknown");
        try {

            // The builder customizer copies the model's description into the resource
            // documentation.
            scheduleHandler.create(
                newSchedule.getName(),
                newConfig,
                actor,
                builder -> builder.setDocumentation(newSchedule.getDescription())
            ).get();

            ui.info("New schedule '%s' added.", newSchedule.getName());
        } catch (PushException | ExecutionException | InterruptedException ex) {
            ui.error("Error adding schedule '%s': %s", newSchedule.getName(), ex.toString());
            log.debugf("Error adding schedule '%s'", newSchedule.getName(), ex);
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void editHoliday(String originalName, HolidayModel holiday, @Nullable UICallback uiCallback) {
        UICallback ui = nullSafe(uiCallback);

        // Editing a missing holiday warns and returns without pushing anything.
        if (holidayHandler.findResource(originalName).isEmpty()) {
            ui.warn("Holiday '%s' not found.", originalName);
            return;
        }

        String newName = holiday.getName();
        HolidayConfig newConfig = new HolidayConfig(holiday.getDate(), holiday.isRepeatAnnually());
        String actor = context.getAuditManager().getAuditContext().map(AuditContext::getActor).orElse("unknown");
        try {
            // equals is case-sensitive, so changing only the case, for example "Xmas" to "xmas",
            // goes through renameAndModify.
            if (originalName.equals(newName))  {

                holidayHandler.modify(originalName, newConfig, actor).get();
                ui.info("Holiday '%s' updated.", originalName);
            }
            else  {
                holidayHandler.renameAndModify(originalName, newName, newConfig, actor).get();
                ui.info("Holiday '%s' updated; renamed to '%s'", originalName, newName);
            }
        } catch (PushException | ExecutionException | InterruptedException ex) {
            ui.error("Error editing holiday '%s': %s", originalName, ex.toString());
            log.debugf("Error editing holiday '%s'", originalName, ex);
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void editSchedule(String originalName, AbstractScheduleModel schedule, @Nullable UICallback uiCallback) {
        UICallback ui = nullSafe(uiCallback);

        // ScheduleHandler reports itself as case-insensitive, so the lookup can return a resource
        // whose stored spelling differs from originalName. Mapping to DecodedResource::name
        // recovers that stored spelling. If nothing is found, originalName itself is used for the
        // existence check below.
        String trueName = scheduleHandler.findResource(originalName)
            .map(DecodedResource::name)
            .orElse(originalName);

        // Existence is checked directly against the configuration manager under the resolved name.
        // A miss warns and returns before any config is built.
        if (context.getConfigurationManager().getNamedResource(SCHEDULE_RESOURCE_TYPE, trueName).isEmpty()) {
            ui.warn("Schedule '%s' not found.", originalName);
            return;
        }

        // An unsupported schedule type throws IllegalArgumentException here, before any change is
        // pushed.
        ExtensionPointConfig<ScheduleProfileConfig, ?> newConfig = new ExtensionPointConfig<>(
            new ScheduleProfileConfig(schedule.getType()),
            extensionPoints.getType(schedule.getType())
                .orElseThrow(() -> new IllegalArgumentException("No extension point for schedule type: " + schedule.getType()))
                    .createSettingsObject(schedule)
        );

        String actor = context.getAuditManager().getAuditContext().map(AuditContext::getActor).orElse("unknown");

        // Compared against the stored spelling, so "example" edited to "Example" modifies in
        // place, while a case change away from the stored name takes the rename path.
        if (trueName.equals(schedule.getName())) {
            try {
                scheduleHandler.modify(trueName, newConfig, actor, builder -> builder.setDocumentation(schedule.getDescription())).get();
                ui.info("Schedule '%s' updated.", schedule.getName());
            } catch (PushException | ExecutionException | InterruptedException ex) {
                ui.error("Error editing schedule '%s': %s", originalName, ex.toString());
                log.debugf("Error editing schedule '%s'", originalName, ex);
                if (ex instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
            }
        } else {
            try {
                scheduleHandler.renameAndModify(trueName, schedule.getName(), newConfig, actor, builder ->
                    builder.setDocumentation(schedule.getDescription())
                ).get();
                // The message shows the caller's originalName, not the resolved trueName.
                ui.info("Schedule '%s' updated; renamed to '%s'", originalName, schedule.getName());
            } catch (PushException | ExecutionException | InterruptedException ex) {
                ui.error("Error editing schedule '%s': %s", originalName, ex.toString());
                log.debugf("Error editing schedule '%s'", originalName, ex);
                if (ex instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    @Override
    public void removeHoliday(String holidayName, @Nullable UICallback uiCallback) {
        UICallback ui = nullSafe(uiCallback);

        // Deleting a missing holiday only warns. No push is attempted.
        if (holidayHandler.findResource(holidayName).isEmpty()) {
            ui.warn("Holiday '%s' not found.", holidayName);
        } else {
            try {
                holidayHandler.delete(holidayName).get();

                ui.info("Holiday '%s' deleted.", holidayName);
            } catch (PushException | ExecutionException | InterruptedException ex) {
                ui.error("Error deleting holiday '%s': %s", holidayName, ex.toString());
                log.debugf("Error deleting holiday '%s'", holidayName, ex);
                if (ex instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    @Override
    public void removeSchedule(String scheduleName, @Nullable UICallback uiCallback) {
        UICallback ui = nullSafe(uiCallback);

        // The name is resolved the same way as in editSchedule, so deletion targets the stored
        // spelling.
        String trueName = scheduleHandler.findResource(scheduleName)
            .map(DecodedResource::name)
                .orElse(scheduleName);

        if (context.getConfigurationManager().getNamedResource(SCHEDULE_RESOURCE_TYPE, trueName).isEmpty()) {
            ui.warn("Schedule '%s' not found.", scheduleName);
            return;
        }

        // A schedule that a composite schedule references is never deleted here. The membership
        // test compares against the stored spelling.
        if (isCompositeScheduleMember(trueName)) {
            ui.warn("Schedule \"%s\" is used in a composite schedule.", scheduleName);
            return;
        }

        try {
            scheduleHandler.delete(trueName).get();
            ui.info("Schedule '%s' deleted.", scheduleName);
        } catch (PushException | ExecutionException | InterruptedException ex) {
            ui.error("Error deleting schedule '%s': %s", scheduleName, ex.toString());
            log.debugf("Error deleting schedule '%s'", scheduleName, ex);
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * True only if the schedule handler finds a resource under this name.
     */
    public boolean isScheduleDefined(String schedule) {
        return scheduleHandler.findResource(schedule).isPresent();
    }

    @Override
    public List<String> getSchedules() {
        // Sorted case-insensitively with a null-safe comparator. toList returns an unmodifiable
        // list.
        return scheduleHandler.getResources().stream()
            .map(DecodedResource::name)
            .sorted(TypeUtilities.NULL_SAFE_CASE_INSENSITIVE_ORDER)
            .toList();
    }

    public boolean checkSchedule(String schedule, Date date) {
        // A new NullPointerException is logged only to capture a stack trace for the caller. The
        // method returns false rather than throwing.
        if (date == null) {
            log.warn("Attempted to check schedule for null date", new NullPointerException());
            return false;
        } else {
            return checkSchedule(schedule, date.getTime());
        }
    }

    @Override
    public boolean checkSchedule(String schedule, long date) {

        // The name is lower-cased to match the map's keys, so "EXAMPLE" finds the schedule stored
        // as "Example" under "example". A blank or unknown name returns false. The current holiday
        // snapshot is passed along so the schedule can take holidays into account.
        if (StringUtils.isBlank(schedule)) {
            log.debug("checkSchedule() was given a blank schedule, returning false.");
            return false;
        } else {
            Schedule s = scheduleMap.get().get(schedule.toLowerCase());
            if (s == null) {
                log.debugf("Attempted to check schedule for '%s', which doesn't exist.", schedule);
                return false;
            } else {
                return s.contains(date, holidays.get());
            }
        }
    }

    /**
     * Scans every resource the handler holds, on each call. Only profiles typed exactly "composite
     * schedule" whose settings are a CompositeScheduleConfig are inspected. The name comparison is
     * exact and case-sensitive against schedule1 and schedule2.
     */
    public boolean isCompositeScheduleMember(String targetName) {
        for (DecodedResource<ExtensionPointConfig<ScheduleProfileConfig, ?>> resource : scheduleHandler.getResources()) {
            ExtensionPointConfig<ScheduleProfileConfig, ?> config = resource.config();

            if ("composite schedule".equals(config.profile().type())) {
                Object settings = config.settings().orElse(null);
                if (settings instanceof CompositeScheduleConfig cfg) {
                    if (targetName.equals(cfg.schedule1()) || targetName.equals(cfg.schedule2())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * MetricRegistry.name joins the parts with dots, so "Example" gives
     * "schedules.Example.status".
     */
    private static String getScheduleStatusKey(String name) {
        return MetricRegistry.name("schedules", name, "status");
    }

    /**
     * Receives schedule resources from the configuration system and rebuilds scheduleMap from
     * them. It also keeps one health check per schedule name.
     */
    private class ScheduleHandler extends NamedResourceHandler<ExtensionPointConfig<ScheduleProfileConfig, ?>> {

        ScheduleHandler(GatewayContext context) {
            super(context, scheduleMeta);
        }

        @Override
        protected boolean isCaseSensitive() {
            return false;
        }

        @Override
        protected boolean filter(DecodedResource<ExtensionPointConfig<ScheduleProfileConfig, ?>> resource) {
            return resource.enabled()
                && extensionPoints.hasType(resource.config().profile().type());
        }

        /**
         * Builds the runtime Schedule through the extension point matching the config type. It
         * throws IllegalStateException when no such extension point exists.
         */
        private Schedule createSchedule(DecodedResource<ExtensionPointConfig<ScheduleProfileConfig, ?>> resource) {
            String type = resource.config().type();
            return extensionPoints.getType(type)
                .map(ep -> ep.createSchedule(context, resource))
                .orElseThrow(() -> new IllegalStateException("No extension point for schedule type: " + type));
        }

        @Override
        protected void onInitialResources(List<DecodedResource<ExtensionPointConfig<ScheduleProfileConfig, ?>>> decodedResources) {
            // Each resource is built separately. A failure is logged and mapped to null, then
            // filtered out, so one bad schedule does not stop the others from loading.
            // toUnmodifiableMap throws IllegalStateException if two names differ only in case,
            // because both lower-case to the same key.
            Map<String, Schedule> initialSchedules = decodedResources.stream()
                .map(resource -> {
                    try {
                        String name = resource.name().toLowerCase();
                        Schedule schedule = createSchedule(resource);
                        return Map.entry(name, schedule);
                    } catch (Exception e) {
                        logger.error("Failed to create schedule '{}'", resource.name(), e);
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, Map.Entry::getValue));

            // Health checks are registered only for schedules that built successfully, which the
            // lower-cased key lookup detects.
            decodedResources.forEach(resource -> {
                if (initialSchedules.containsKey(resource.name().toLowerCase())) {
                    context.getHealthCheckRegistry().register(
                        getScheduleStatusKey(resource.name()),
                        new StatusHealthCheck(resource.name())
                    );
                }
            });

            // Published last, so checkSchedule sees either the empty map or the complete initial
            // one.
            scheduleMap.set(initialSchedules);
        }

        @Override
        protected void onResourceAdded(DecodedResource<ExtensionPointConfig<ScheduleProfileConfig, ?>> newResource) {
            context.getHealthCheckRegistry().register(
                getScheduleStatusKey(newResource.name()),
                new StatusHealthCheck(newResource.name())
            );
        }

        @Override
        protected void onResourceRemoved(DecodedResource<ExtensionPointConfig<ScheduleProfileConfig, ?>> removedResource) {
            // Unregisters under the same key format used at registration.
            context.getHealthCheckRegistry().unregister(getScheduleStatusKey(removedResource.name()));
        }

        @Override
        protected void onResourcesUpdated(List<DecodedResource<ExtensionPointConfig<ScheduleProfileConfig, ?>>> decodedResources) {
            // Rebuilds the whole map from the full list. Unlike the initial load, an exception
            // from createSchedule is not caught here, so it propagates and the previous map stays
            // in place.
            Map<String, Schedule> updatedSchedules = decodedResources.stream()
                .collect(Collectors.toUnmodifiableMap(
                    res -> res.name().toLowerCase(),
                    this::createSchedule
                ));

            scheduleMap.set(updatedSchedules);
        }
    }

    /**
     * Keeps the holidays snapshot in sync with the stored holiday resources. The initial load and
     * later updates both replace the entire list.
     */
    private class HolidayHandler extends NamedResourceHandler<HolidayConfig> {
        HolidayHandler(GatewayContext context) {
            super(context, HOLIDAY_META);
        }

        @Override
        protected void onInitialResources(List<DecodedResource<HolidayConfig>> decodedResources) {
            updateList(decodedResources);
        }

        @Override
        protected void onResourcesUpdated(List<DecodedResource<HolidayConfig>> decodedResources) {
            updateList(decodedResources);
        }

        private void updateList(List<DecodedResource<HolidayConfig>> decodedResources) {
            // Each remaining resource is wrapped in a Holiday, and the result is an unmodifiable
            // list that replaces the previous snapshot.
            holidays.set(decodedResources.stream()
                .filter(res -> res.config().date() != null) // should be prevented by validation step but let's be safe
                .map(Holiday::new)
                .toList());
        }
    }

    /**
     * Health here means the schedule is currently active. "Inactive" is reported as unhealthy even
     * when the schedule is configured correctly. The check also reports unhealthy if the name is
     * no longer in scheduleMap.
     */
    private class StatusHealthCheck extends HealthCheck {

        private final String scheduleName;

        StatusHealthCheck(String scheduleName) {
            this.scheduleName = scheduleName;
        }

        @Override
        protected Result check() {
            // Each run evaluates the current time through the case-insensitive lookup in
            // checkSchedule.
            if (checkSchedule(scheduleName, System.currentTimeMillis())) {
                return HealthCheck.Result.healthy("Active");
            } else {
                return HealthCheck.Result.unhealthy("Inactive");
            }
        }
    }
}
