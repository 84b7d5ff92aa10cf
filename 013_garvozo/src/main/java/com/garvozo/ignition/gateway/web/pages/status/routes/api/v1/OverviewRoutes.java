/*
 * Registers the gateway's status HTTP routes and builds each response from live gateway state:
 * version, uptime, memory and CPU, redundancy, licensing, network interfaces, gateway network
 * traffic, critical health checks, diagnostic entities, locales and UI banners. mount binds every
 * path to a private handler, and most handlers return plain records that one shared Gson instance
 * turns into JSON. That Gson's adapters render versions, metrics and banner types as compact
 * values. The banner handler calls the critical-problem handler, so a failing critical health
 * check appears both in the problems list and as a performance-warning banner. Handlers hold no
 * state between calls, and each request re-reads the gateway.
 */
package com.garvozo.ignition.gateway.web.pages.status.routes.api.v1;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.i18n.LocaleUtils;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.licensing.DemoCountdownState;
import com.garvozo.ignition.common.licensing.LicenseDetails;
import com.garvozo.ignition.common.licensing.LicenseMode;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.util.FileNamingHelper;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.dataroutes.AccessControlStrategy;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ListType;
import com.garvozo.ignition.gateway.licensing.LicenseManager;
import com.garvozo.ignition.gateway.metrics.CriticalHealthCheck;
import com.garvozo.ignition.gateway.metrics.DescriptiveGauge;
import com.garvozo.ignition.gateway.metrics.DescriptiveRatioGauge;
import com.garvozo.ignition.gateway.metrics.IdentifiedMetric;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.entity.DiagnosticComponent;
import com.garvozo.ignition.gateway.model.entity.Entity;
import com.garvozo.ignition.gateway.model.entity.NavigationComponent;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.NodeRole;
import com.garvozo.ignition.gateway.redundancy.types.PeerStatus;
import com.garvozo.ignition.gateway.redundancy.types.ProjectState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.util.PerformanceMonitor;
import com.garvozo.ignition.gateway.web.WebUiRoutes;
import com.garvozo.ignition.gateway.web.nav.NavLocation;
import com.garvozo.ignition.gateway.web.nav.NavigationModel;
import com.garvozo.ignition.gateway.web.serializers.MetricCounterSerializer;
import com.garvozo.ignition.gateway.web.serializers.MetricGaugeSerializer;
import com.garvozo.ignition.gateway.web.serializers.MetricMeterSerializer;
import com.garvozo.ignition.gateway.web.serializers.MetricSnapshotSerializer;
import com.garvozo.ignition.gateway.web.serializers.MetricTimerSerializer;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerState;
import com.garvozo.metro.api.ServerStatus;
import com.garvozo.metro.common.ConnectionEvent;
import com.garvozo.metro.impl.ConnectionWatcher;
import com.garvozo.metro.utils.StringUtils;

import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryManagerMXBean;
import java.lang.reflect.Type;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class OverviewRoutes {
    /**
     * Tag that groups every route here in the generated OpenAPI description.
     */
    public static final String API_GROUP = "overview";
    /**
     * Hierarchy adapters also match subclasses, so any Gauge, Counter, Meter, Timer or Snapshot
     * implementation uses the metric serializers. serializeNulls keeps null record fields as
     * explicit JSON nulls instead of dropping them, so clients always see the same keys.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Version.class, new VersionSerializer())
            .registerTypeHierarchyAdapter(Gauge.class, new MetricGaugeSerializer())
            .registerTypeHierarchyAdapter(Counter.class, new MetricCounterSerializer())
            .registerTypeHierarchyAdapter(Meter.class, new MetricMeterSerializer())
            .registerTypeHierarchyAdapter(Timer.class, new MetricTimerSerializer())
            .registerTypeHierarchyAdapter(Snapshot.class, new MetricSnapshotSerializer())
            .registerTypeHierarchyAdapter(BannerType.class, new BannerType.BannerTypeSerializer())
            .setPrettyPrinting()
            .serializeNulls()
            .create();

    /**
     * Every route except banners requires READ permission. Only /overview is cached, for two
     * seconds; problems, connections, gan and name are marked nocache.
     */
    public void mount(RouteGroup routes) {
        routes.newRoute("/overview")
                .handler(this::getOverview)
                .renderer(gson::toJson)
                .type("application/json")
                .requirePermission(PermissionType.READ)
                .cache(2, TimeUnit.SECONDS)
                .openApi(api -> api
                        .tag(API_GROUP)
                        .summary("Gateway Overview")
                        .description("General status information about this Ignition Gateway.")
                        .response(HttpServletResponse.SC_OK, "Overview information retrieved successfully.",
                                "application/json", SchemaUtil.fromType(OverviewRecord.class)))
                .mount();


        // The handler returns a List of records, and gson is passed as the serializer for its
        // items, with the item schema taken from the record type.
        routes.newRoute("/overview/problems")
                .itemListHandler(this::getCriticalProblems)
                .itemSerializer(gson)
                .itemSchema(SchemaUtil.fromType(CriticalProblemRecord.class))
                .requirePermission(PermissionType.READ)
                .openApi(api -> api
                        .tag(API_GROUP)
                        .summary("Problems Overview")
                        .description("A list of objects representing problems on the gateway that are considered 'critical'")
                        .response(HttpServletResponse.SC_OK, "Problems retrieved successfully."))
                .nocache()
                .mount();

        routes.newRoute("/overview/connections")
                .itemListHandler(this::getConnectionInfo)
                .itemSerializer(gson)
                .itemSchema(SchemaUtil.fromType(EntityRecord.class))
                .requirePermission(PermissionType.READ)
                .openApi(api -> api
                        .tag(API_GROUP)
                        .summary("Connections Overview")
                        .description("A list of various connections (DB, OPC, etc.) on this Ignition Gateway.")
                        .response(HttpServletResponse.SC_OK, "Connections retrieved successfully."))
                .nocache()
                .mount();

        routes.newRoute("/overview/gan")
                .handler(this::getGatewayNetworkInfo)
                .renderer(gson::toJson)
                .type("application/json")
                .requirePermission(PermissionType.READ)
                .openApi(api -> api
                        .tag(API_GROUP)
                        .summary("Gateway Network")
                        .description("Information about the Gateway Network.")
                        .response(HttpServletResponse.SC_OK, "Gateway Network information retrieved successfully.",
                                "application/json", SchemaUtil.fromType(GatewayNetworkInfoRecord.class)))
                .nocache()
                .mount();

        routes.newRoute("/overview/name")
                .handler(this::getGatewayName)
                .renderer(gson::toJson)
                .type("application/json")
                .requirePermission(PermissionType.READ)
                .openApi(api -> api
                        .tag(API_GROUP)
                        .summary("Gateway Name")
                        .description("This Ignition Gateway's name.")
                        .response(HttpServletResponse.SC_OK, "Gateway name retrieved successfully.",
                                "application/json", SchemaUtil.fromType(GatewayNameRecord.class)))
                .nocache()
                .mount();
        // The includeVariants query parameter is documented as optional with a default of true.
        // getLocales applies that default itself when the parameter is absent or blank.
        routes.newRoute("/locales")
                .handler(this::getLocales)
                .renderer(gson::toJson)
                .type("application/json")
                .requirePermission(PermissionType.READ)
                .openApi(api -> api
                        .tag(API_GROUP)
                        .summary("Get All Available Locales")
                        .description("Returns codes and display names for all languages available for use by the gateways.")
                        .queryParameter("includeVariants",
                                """
                                        Include local variants in results, defaults to true. When true, there will be multiple entries for some languages, `value` will include the variant code, and `label` will include the location name in parentheses.
                                        For example French would include variants for France and for Canada (amongst others), resulting in codes with the format fr_FR, fr_CA, etc., and labels French (France) and French (Canada), etc.""",
                                false, JsonType.BOOLEAN, new JsonPrimitive(true))
                        .response(HttpServletResponse.SC_OK, "Locales successfully retrieved.",
                                "application/json", SchemaUtil.fromType(LocalesRecord.class)))
                .mount();
        // Uses the OPEN_ROUTE strategy instead of requiring a permission. getBanners checks the
        // caller's read permission itself before adding restart and performance banners, while
        // license-related banners are built for any caller.
        routes.newRoute("/overview/banners")
                .handler(this::getBanners)
                .renderer(gson::toJson)
                .accessControl(AccessControlStrategy.OPEN_ROUTE)
                .openApi(api -> api.internal().tag(API_GROUP)
                        .summary("Gateway Banners")
                        .description("Get the informational banners for the Ignition Gateway")
                        .response(HttpServletResponse.SC_OK, "Banner(s) returned successfully.", "application/json", SchemaUtil.fromType(BannerResponse.class)))
                .mount();

    }

    /**
     * Identifies and builds up a list of banners that should be displayed.
     *
     * @param req The gateway-wide request context.
     * @param res The response to send back to the browser.
     * @return A record containing all the context information about the banners.
     */
    private BannerResponse getBanners(RequestContext req, HttpServletResponse res) {
        GatewayContext context = req.getGatewayContext();
        LicenseManager licenseManager = context.getLicenseManager();
        Optional<LicenseDetails> platformLicense = licenseManager.getPlatformLicense();
        // Each banner carries an order number, and the list is sorted by it at the end: 0 expired
        // trial, 1 emergency activation, 2 restart required, 3 performance warning, 4 development
        // license, 5 trial with time left, 6 incomplete license.
        List<BannerObject> banners = new ArrayList<>();
        // When there is no platform license, the Optional is empty and the flag counts as false,
        // so neither the emergency banner nor the development banner is added.
        boolean emergency = platformLicense.map(details -> details.checkFlag("emergency")).orElse(false);
        if (emergency) {
            // The emergency banner's expiry is the license expiration date in epoch milliseconds,
            // or null when the license has no expiration date.
            banners.add(new BannerObject(1, BannerType.EMERGENCY_ACTIVATION,
                    new BannerData("error",
                            nullableDateToLong(platformLicense.flatMap(LicenseDetails::getExpirationDate).orElse(null)),
                            Collections.emptySet(), Collections.emptySet())));
        }

        boolean development = platformLicense.map(details -> details.checkFlag("development")).orElse(false);
        if (development) {
            banners.add(new BannerObject(4, BannerType.DEVELOPMENT_LICENSE,
                    new BannerData("info", null, Collections.emptySet(), Collections.emptySet())));
        }
        // Permissions are fetched once and reused to decide which navigation actions and which
        // permission-gated banners this caller sees.
        WebUiRoutes.PermissionResponse permissions = WebUiRoutes.getPermissions(req);
        // A license counts as incomplete when the platform license is activated but the module
        // manager reports that some modules are still in demo.
        boolean isIncompleteLicense = LicenseMode.Activated.equals(licenseManager.getPlatformLicenseState().getLicenseMode()) && DemoCountdownState.SomeInDemo.equals(context.getModuleManager().getDemoCountdownState());
        // Collects the info of every module whose own license state is in Trial mode; a module
        // with no license state is left out.
        Set<ModuleInfo> trialModules = context.getModuleManager().getModules().stream()
                .map(GatewayModule::getInfo)
                .filter(moduleInfo -> {
                    LicenseState state = licenseManager.getLicenseState(moduleInfo.getId());
                    if (state != null) {
                        return LicenseMode.Trial.equals(state.getLicenseMode());
                    }
                    return false;
                })
                .collect(Collectors.toSet());
        if (isIncompleteLicense) {
            Long expirationDate = null;
            // Only the first module of this unordered set supplies the expiry shown. Any failure
            // reading its trial date leaves the expiry null instead of failing the whole response.
            if (!trialModules.isEmpty()) {
                ModuleInfo info = trialModules.stream().findFirst().get();
                try {
                    expirationDate = nullableDateToLong(context.getLicenseState(info.getId()).getTrialExpirationDate());
                } catch (Exception e) {
                    // leave null
                }
            }
            Set<BannerAction> actions = new HashSet<>();
            NavigationModel navModel = context.getWebResourceManager().getNavigationModel();
            // The View Modules action is added only when the nav model has a system/modules page
            // and the caller holds that page's required permission; otherwise the banner carries
            // no actions.
            Optional<NavLocation> location = navModel.findNavLocationForPage(navModel.getPlatform(), "system", "modules");
            location.ifPresent(navLocation -> {
                if (WebUiRoutes.isAllowed(navLocation.requiredPermission(), permissions)) {
                    actions.add(new BannerAction("View Modules", navLocation.mount().url()));
                }
            });
            // The incomplete-license banner's tooltips are the names of the trial modules.
            banners.add(new BannerObject(6, BannerType.INCOMPLETE_LICENSE,
                    new BannerData("info", expirationDate,
                            trialModules.stream().map(ModuleInfo::getName).collect(Collectors.toSet()), actions)));
        }
        LicenseState licenseState = licenseManager.getPlatformLicenseState();
        // A platform license in Trial mode produces exactly one banner, whose form depends on the
        // remaining demo time.
        if (licenseState != null && LicenseMode.Trial.equals(licenseState.getLicenseMode())) {
            boolean hasDemoTimeLeft = licenseManager.getDemoTimeRemaining() > 0;
            Set<BannerAction> actions = new HashSet<>();
            NavigationModel navModel = context.getWebResourceManager().getNavigationModel();
            Optional<NavLocation> location = navModel.findNavLocationForPage(navModel.getPlatform(), "system", "licensing");
            location.ifPresent(navLocation -> {
                if (WebUiRoutes.isAllowed(navLocation.requiredPermission(), permissions)) {
                    actions.add(new BannerAction("Activate Ignition", navLocation.mount().url()));
                }
            });
            // While time is left, it is an info banner at order 5 that carries the trial expiry.
            // Once demo time reaches zero, it becomes a warning with no expiry at order 0, which
            // puts it first after sorting.
            banners.add(new BannerObject(hasDemoTimeLeft ? 5 : 0, BannerType.TRIAL,
                    new BannerData(hasDemoTimeLeft ? "info" : "warning",
                            hasDemoTimeLeft ? nullableDateToLong(licenseManager.getPlatformLicenseState().getTrialExpirationDate()) : null,
                            Collections.emptySet(), actions)));
        }


        // get 'restart-requested' banners to display
        if (permissions.read()) {
            // All pending restart messages become tooltips of a single restart-required banner; an
            // empty set adds no banner.
            Set<String> pending = req.getGatewayContext().getRestartTasksManager().getRestartRequiredMessages();
            if (!pending.isEmpty()) {
                banners.add(new BannerObject(2, BannerType.RESTART_REQUIRED,
                        new BannerData("warning", null, pending, Collections.emptySet())));
            }
        }

        // get critical warnings
        if (permissions.read()) {
            // Runs the critical health checks again through getCriticalProblems and keeps only the
            // problems whose description, the result message, is present.
            List<CriticalProblemRecord> problems = getCriticalProblems(req, res).stream().filter(p -> p.description != null).toList();
            if (!problems.isEmpty()) {
                // TreeSets sort tooltips alphabetically and drop duplicate titles. Actions are
                // ordered and de-duplicated by label through BannerAction.compareTo, so two
                // problems with the same action label yield one action that keeps the first URL
                // added.
                Set<String> tooltips = new TreeSet<>();
                Set<BannerAction> actions = new TreeSet<>();
                problems.forEach(p -> {
                    tooltips.add(p.title);
                    if (p.actionLabel != null) {
                        actions.add(new BannerAction(p.actionLabel, p.url));
                    }
                });

                banners.add(new BannerObject(3, BannerType.PERFORMANCE_WARNING,
                        new BannerData("warning", null, tooltips, actions)));
            }
        }
        // Ascending order number decides the display position. Each banner type is added at most
        // once with its own number, so no two banners share an order.
        banners.sort(Comparator.comparing(BannerObject::order));
        return new BannerResponse(banners);
    }

    /**
     * Converts a date to epoch milliseconds and passes null through, so the JSON field becomes
     * null.
     */
    private @Nullable Long nullableDateToLong(@Nullable Date date) {
        return date == null ? null : date.getTime();
    }

    /**
     * The list of known banner types; serialized using their lowercase-dash labels.
     */
    private enum BannerType {
        EMERGENCY_ACTIVATION("emergency-activation"),
        RESTART_REQUIRED("restart-required"),
        PERFORMANCE_WARNING("performance-warning"),
        DEVELOPMENT_LICENSE("development-license"),
        TRIAL("trial"),
        INCOMPLETE_LICENSE("incomplete-license");
        /**
         * Wire label, returned by toString and written by the serializer.
         */
        private final String label;

        BannerType(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }

        /**
         * Writes the label, so INCOMPLETE_LICENSE becomes "incomplete-license", instead of Gson's
         * default of the constant name.
         */
        private static class BannerTypeSerializer implements JsonSerializer<BannerType> {
            @Override
            public JsonElement serialize(BannerType src, Type typeOfSrc, JsonSerializationContext context) {
                return new JsonPrimitive(src.toString());
            }
        }
    }

    /**
     * A simple record to contain a list of banner objects
     *
     * @param banners the list of {@link BannerObject}s
     */
    private record BannerResponse(
            @ListType(BannerObject.class)
            List<BannerObject> banners) {
    }

    /**
     * Represents a single banner message and all the relevant related data. This is primarily json-serialized and
     * sent to the frontend.
     *
     * @param order the display order
     * @param type  the banner type; serialized using the lowercase-dash version (keys in {@link BannerType} enum are uppercase)
     * @param data  the banner data
     * @see BannerData
     * @see BannerType
     */
    private record BannerObject(int order, BannerType type, BannerData data) {
    }

    /**
     * Represents actual data for a single banner and the actions that go with it. This is mostly intended for the
     * frontend to use.
     *
     * <p>This should be immutable.
     *
     * @param severity   the banner severity, such as "info", "warning" or "error"
     * @param expireTime the time the banner expires, as milliseconds since epoch. May be null
     * @param toolTips   an expanded description of the banner, as a list of strings
     * @param actions    a list of actions
     */
    private record BannerData(String severity, @Nullable Long expireTime, @ListType(String.class) Set<String> toolTips, @ListType(BannerAction.class) Set<BannerAction> actions) {
    }

    /**
     * Represents an action for a single banner; frontend-only.
     *
     * <p>This should be immutable.
     *
     * @param label the label
     * @param url   the url target
     */
    private record BannerAction(String label, String url) implements Comparable<BannerAction> {
        @Override
        public int compareTo(@NonNull BannerAction action) {
            // Compares by label only, case-sensitively. The TreeSet in getBanners uses this
            // comparison, so actions with equal labels but different URLs count as one element
            // there.
            return this.label.compareTo(action.label);
        }
    }

    private GatewayNetworkInfoRecord getGatewayNetworkInfo(RequestContext request, HttpServletResponse response) {
        GatewayContext context = request.getGatewayContext();
        // Every available connection adds to the total, but only running ones add to the running
        // count and to the byte rates.
        int runningConnections = 0;
        int totalConnections = 0;
        double outgoingByteRate = 0;
        double incomingByteRate = 0;
        for (ConnectionWatcher cw : context.getGatewayNetworkManager().getAvailableConnections()) {
            totalConnections += 1;
            if (ConnectionEvent.ConnectStatus.Running == cw.getState()) {
                runningConnections += 1;
                // Each one-minute rate is optional, and a missing rate simply contributes nothing
                // to the sum.
                if (cw.getOutgoingOneMinRate().isPresent()) {
                    outgoingByteRate += cw.getOutgoingOneMinRate().get();
                }
                if (cw.getIncomingOneMinRate().isPresent()) {
                    incomingByteRate += cw.getIncomingOneMinRate().get();
                }
            }
        }

        // Counts remote gateways among the servers in Connected state. For example, two known
        // servers both named A with an Unspecified role each find two name matches and are
        // skipped, while a lone unspecified server named B finds one match and counts.
        int remoteGateways = (int) context.getGatewayNetworkManager().getServerStatus().stream()
                .filter(s -> ServerState.Connected.equals(s.getState()))
                .map(ServerStatus::getServerId)
                .filter(s -> {
                    final ServerId.Role role = s.getRole();
                    if (role != ServerId.Role.Unspecified) {
                        return true;
                    }
                    // without a role, count the server only if its name is not shared by several known servers
                    return context.getGatewayNetworkManager().getKnownServers().stream()
                            .filter(id -> id.getServerName().equals(s.getServerName()))
                            .count() <= 1;
                }).count();
        return new GatewayNetworkInfoRecord(totalConnections, runningConnections, outgoingByteRate, incomingByteRate,
                remoteGateways);
    }

    /**
     * Returns the configured system name together with a copy that has file-name-illegal
     * characters stripped; the second field is declared nullable.
     */
    private GatewayNameRecord getGatewayName(RequestContext request, HttpServletResponse response) {
        GatewayContext context = request.getGatewayContext();
        String gatewayName = context.getSystemPropertiesManager().getSystemName();
        String cleanedName = FileNamingHelper.stripIllegalCharacters(gatewayName, null);
        return new GatewayNameRecord(gatewayName, cleanedName);
    }


    /**
     * Makes Version values serialize as their verbose string instead of an object of fields.
     */
    private static class VersionSerializer implements JsonSerializer<Version> {
        @Override
        public JsonElement serialize(Version src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.getVerboseString());
        }
    }

    private OverviewRecord getOverview(RequestContext request, HttpServletResponse response) {
        // Reads the static gateway instance instead of the request's context; the License helper
        // below takes this concrete type.
        var context = IgnitionGateway.get();
        String version = context.getVersion().toString();
        Redundancy redundancy = Redundancy.getRedundancy(context);
        long uptime = ManagementFactory.getRuntimeMXBean().getUptime();
        long processId = context.getProcessId();
        // Cloud environment details are fetched only on cloud editions; elsewhere an empty map is
        // sent.
        Map<String, String> cloudEnv = new HashMap<>();
        if (PlatformEdition.isCloud()) {
            cloudEnv = context.getLicenseManager().getCloudEnvironmentDetails();
        }
        TimeZone tz = TimeZone.getDefault();
        String tzStr = "null";
        if (tz != null) {
            // Hours are the raw offset divided by 3,600,000 ms, truncated toward zero, and minutes
            // are what remains of the absolute offset. For example, -12,600,000 ms gives -3 hours
            // and (12,600,000 - 10,800,000) / 60,000 = 30 minutes. The raw offset leaves out
            // daylight saving.
            int offset = (tz.getRawOffset() / (1000 * 60 * 60));
            int minutes = (Math.abs(tz.getRawOffset()) - Math.abs((offset * 1000 * 60 * 60))) / (1000 * 60);
            // The zone ID is left-justified in 18 characters and followed by the signed hour and
            // the two-digit minutes, as in GMT-3:30.
            tzStr = String.format("%-18s [GMT%+d:%02d]", tz.getID(), offset, minutes);
        }
        String timezone = tzStr;
        PerformanceMonitor perf = context.getPerformanceMonitor();
        // Memory is sent as a two-element array: current usage first, then maximum.
        long[] memory = new long[]{perf.getCurrentMemoryUsage(), perf.getMaxMemory()};
        double cpu = perf.getCpuUsage();
        // Five-minute rate of the clock drift timer, looked up in the metric registry by its
        // registered name.
        double driftRate = context.getMetricRegistry().getTimers().get("ClockDriftDetector.driftTimer").getFiveMinuteRate();
        String gcNames = ManagementFactory.getGarbageCollectorMXBeans()
                .stream()
                .map(MemoryManagerMXBean::getName)
                .collect(Collectors.joining(", "));
        // Disk figures come from the file system that holds the data directory.
        Disk disk = Disk.getDisk(context.getSystemManager().getDataDir());
        String gatewayName = context.getSystemPropertiesManager().getSystemName();
        License license = License.getLicense(context);
        List<Nic> nics;
        try {
            // Keeps interfaces that are up, not virtual, not loopback and carry at least one IPv4
            // address. An interface whose flags cannot be read is dropped, and a failure listing
            // the interfaces yields an empty list.
            List<NetworkInterface> nicList = Collections.list(NetworkInterface.getNetworkInterfaces());
            nics = nicList.stream()
                    .filter(nic -> {
                        try {
                            boolean hasIPV4 = nic.inetAddresses().anyMatch(Inet4Address.class::isInstance);
                            return nic.isUp() && !nic.isVirtual() && !nic.isLoopback() && hasIPV4;
                        } catch (SocketException ex) {
                            return false;
                        }
                    }).map(Nic::getNic)
                    .toList();
        } catch (SocketException e) {
            nics = Collections.emptyList();
        }

        // JVM, OS and library-path details go through prop, so a missing system property shows as
        // "n/a". The time field is the current time formatted in the default locale's time style.
        return new OverviewRecord(version, redundancy, Java.getJava(), OS.getOs(), cloudEnv, uptime, timezone,
                Locale.getDefault().toString(), DateFormat.getTimeInstance().format(new Date()), memory, cpu, disk,
                license, gatewayName, prop("java.library.path"), processId, nics, gcNames, driftRate);
    }

    private List<CriticalProblemRecord> getCriticalProblems(RequestContext req, HttpServletResponse res) {
        List<CriticalProblemRecord> records = new ArrayList<>();
        HealthCheckRegistry registry = IgnitionGateway.get().getHealthCheckRegistry();
        // Only checks that are CriticalHealthCheck instances are run; other registered checks are
        // skipped without running.
        registry.getNames().forEach(n -> {
            HealthCheck check = registry.getHealthCheck(n);
            if (check instanceof CriticalHealthCheck healthCheck) {
                HealthCheck.Result result = registry.runHealthCheck(n);
                // Healthy results are dropped. An unhealthy result records the check's title, the
                // result message as description, and the check's resolution text, URL and action
                // label.
                if (!result.isHealthy()) {
                    records.add(new CriticalProblemRecord(
                            healthCheck.getTitle(),
                            result.getMessage(),
                            healthCheck.getResolutionText(),
                            healthCheck.getResolutionUrl().orElse(null),
                            healthCheck.getActionLabel()
                    ));
                }
            }
        });
        // Sorting by title gives the list, and the banner tooltips derived from it, a stable
        // order.
        records.sort(Comparator.comparing(CriticalProblemRecord::title));
        return records;
    }

    private List<EntityRecord> getConnectionInfo(RequestContext req, HttpServletResponse res) {
        // Depth defaults to 1 when the parameter is absent; a value that is not an integer makes
        // parseInt throw NumberFormatException.
        int depth = Optional.ofNullable(req.getParameter("depth"))
                .map(Integer::parseInt)
                .orElse(1);

        // Entities are gathered for these five section names, down to the requested depth.
        List<Pair<StringPath, Entity>> entities = req.getGatewayContext()
                .getEntityManager()
                .getEntitiesForSection(
                        Set.of("Home", "Platform", "Connections", "Network", "Services"),
                        depth);

        // buildEntity returns null for entities not meant for the overview, so nulls and untitled
        // records are filtered out before sorting by title.
        return entities.stream()
                .map(p -> buildEntity(p.getRight()))
                .filter(e -> e != null && e.title != null)
                .sorted(Comparator.comparing(EntityRecord::title))
                .toList();
    }

    private EntityRecord buildEntity(Entity entity) {
        List<NavAction> actions = new ArrayList<>();
        // An entity is included only if it has a navigation component tagged diagnostics-overview;
        // every other entity yields null.
        if (entity.getNavigation().isPresent()) {
            NavigationComponent nav = entity.getNavigation().get();

            Set<String> uiTags = nav.getUiTags();
            if (!uiTags.contains("diagnostics-overview")) {
                return null;
            }

            for (NavigationComponent.NavigationAction navigationAction : nav.getActions()) {
                actions.add(new NavAction(navigationAction.action(), navigationAction.url()));
            }

            // The icon URL is replaced by the description component's icon URL when that component
            // exists.
            String iconUrl = "";
            if (entity.getDescription().isPresent()) {
                iconUrl = entity.getDescription().get().getIconUrl().orElse(null);
            }
            ArrayList<InfoLine> metrics = new ArrayList<>();
            if (entity.getDiagnostics().isPresent()) {
                DiagnosticComponent diagnostics = entity.getDiagnostics().get();
                List<String> metricNames = diagnostics.getOverviewMetrics();
                // Of the listed overview metrics, only the one named active contributes lines.
                // buildLines adds nothing when the diagnostics have no metric under that name.
                for (String name : metricNames) {
                    if ("active".equals(name)) {
                        metrics.addAll(buildLines(diagnostics.getMetrics().get(name)));
                    }
                }
            }
            // A placeholder line ensures that every returned record has at least one line.
            if (metrics.isEmpty()) {
                metrics.add(new InfoLine("--", false));
            }
            return new EntityRecord(entity.getName(), iconUrl, actions, metrics);
        }
        return null;
    }

    private static ArrayList<InfoLine> buildLines(IdentifiedMetric identifiedMetric) {
        ArrayList<InfoLine> lines = new ArrayList<>();
        if (identifiedMetric != null) {
            // A ratio gauge gives a health line and, when errors exist, a second line flagged as
            // an error. For example, ratio 3/4 with units "connections" and error value 1 gives
            // "3/4 healthy connections" and "1 item requires attention"; with 2 errors the second
            // line reads "2 items require attention".
            if (identifiedMetric.metric() instanceof DescriptiveRatioGauge active) {
                var ratio = active.getRatio();
                String value = "%s/%s healthy %s".formatted(Math.round(ratio.numerator), Math.round(ratio.denominator), active.getUnits());
                lines.add(new InfoLine(value, false));
                long errors = Math.round(active.getErrorValue().doubleValue());
                if (errors > 0) {
                    String item = errors == 1 ? "item" : "items";
                    String require = errors == 1 ? "requires" : "require";
                    lines.add(new InfoLine("%s %s %s attention".formatted(errors, item, require), true));
                }
            } else if (identifiedMetric.metric() instanceof DescriptiveGauge<?> gauge) {
                lines.add(new InfoLine("%s %s".formatted(gauge.getValue(), gauge.getUnits()), false));
            }
        }
        return lines;
    }

    /**
     * JSON body of /overview; each component name becomes a key. uptime is JVM uptime in
     * milliseconds, and memory holds current usage, then maximum.
     */
    private record OverviewRecord(
            String version,
            Redundancy redundancy,
            Java java,
            OS os,
            Map<String, String> cloudEnv,
            long uptime,
            String timezone,
            String locale,
            String time,
            @ListType(Long.class)
            long[] memory,
            double cpu,
            Disk disk,
            License license,
            String gatewayName,
            String libPath,
            long processId,
            @ListType(Nic.class)
            List<Nic> nics,
            String gcNames,
            double driftRate) {
    }

    private record OS(
            String name,
            String arch,
            String version) {
        /**
         * Reads the operating system name, architecture and version from system properties, each
         * defaulting to n/a.
         */
        private static OS getOs() {
            return new OS(prop("os.name"),
                    prop("os.arch"),
                    prop("os.version"));
        }
    }

    private record Java(
            String version,
            String vendor,
            String name) {
        /**
         * Reads the runtime version and the VM vendor and name from system properties, each
         * defaulting to n/a.
         */
        private static Java getJava() {
            return new Java(prop("java.runtime.version"),
                    prop("java.vm.vendor"),
                    prop("java.vm.name"));
        }
    }

    private record Disk(
            long total,
            long used) {
        private static Disk getDisk(File file) {
            // Used space is total space minus space usable by this JVM. For example, 500 GB total
            // with 120 GB usable reports 380 GB used.
            return new Disk(file.getTotalSpace(),
                    file.getTotalSpace() - file.getUsableSpace());
        }
    }

    private record License(
            @Nullable
            String state,
            int trialRemaining) {

        private static License getLicense(IgnitionGateway context) {
            String state = null;
            int trialRemaining = 0;
            // Maps the demo countdown state to a label: all modules in demo is trial, some is
            // partial, none is licensed. The first two also report the remaining demo time, while
            // licensed keeps trialRemaining at 0.
            switch (context.getModuleManager().getDemoCountdownState()) {
                case AllInDemo -> {
                    state = "trial";
                    trialRemaining = context.getLicenseManager().getDemoTimeRemaining();
                }
                case SomeInDemo -> {
                    state = "partial";
                    trialRemaining = context.getLicenseManager().getDemoTimeRemaining();
                }
                case NoneInDemo -> state = "licensed";
            }
            return new License(state, trialRemaining);
        }
    }

    private record Nic(
            String name,
            String displayName,
            String address) {
        private static Nic getNic(NetworkInterface nic) {
            String name = nic.getName();
            String displayName = nic.getDisplayName();
            // Uses the first IPv4 address the interface lists, or n/a when it has none.
            String address = Collections.list(nic.getInetAddresses()).stream()
                    .filter(Inet4Address.class::isInstance)
                    .map(InetAddress::getHostAddress)
                    .findFirst()
                    .orElse("n/a");
            return new Nic(name, displayName, address);
        }
    }

    private record Redundancy(
            NodeRole role,
            ActivityLevel activityLevel,
            ProjectState projectState,
            String localAddress,
            PeerStatus peerStatus) {

        /**
         * Role, activity level and project state come from one current-state snapshot, while the
         * local address and peer status are read separately from the manager.
         */
        private static Redundancy getRedundancy(GatewayContext context) {
            RedundancyManager mgr = context.getRedundancyManager();
            RedundancyState redundancyState = mgr.getCurrentState();
            NodeRole role = redundancyState.getRole();
            ActivityLevel activityLevel = redundancyState.getActivityLevel();
            ProjectState projectState = redundancyState.getProjState();
            String localAddress = mgr.getLocalAddress();
            PeerStatus peerStatus = mgr.getPeerConnectionStatus();
            return new Redundancy(role, activityLevel, projectState, localAddress, peerStatus);
        }
    }

    /**
     * Body of /overview/gan: connection counts, summed one-minute byte rates of running
     * connections, and the count of remote gateways.
     */
    private record GatewayNetworkInfoRecord(
            int totalConnections,
            int runningConnections,
            double outgoingByteRate,
            double incomingByteRate,
            int remoteGateways) {
    }

    private record GatewayNameRecord(String gatewayName, @Nullable String cleanGatewayName) {
    }

    /**
     * description holds the failed result's message; getBanners skips problems whose description
     * is null.
     */
    private record CriticalProblemRecord(
            String title,
            String description,
            @Nullable String resolution,
            @Nullable String url,
            @Nullable String actionLabel) {
    }

    /**
     * One overview entry per diagnostic entity: its name, its icon URL, its navigation actions and
     * its metric lines.
     */
    private record EntityRecord(
            String title,
            @Nullable
            String img,
            @ListType(NavAction.class)
            List<NavAction> actions,
            @ListType(InfoLine.class)
            List<InfoLine> lines) {
    }

    private record NavAction(String label, String url) {
    }

    /**
     * error marks lines that need attention, such as the error-count line built in buildLines.
     */
    private record InfoLine(String text, boolean error) {
    }

    private LocalesRecord getLocales(RequestContext request, HttpServletResponse response) {
        List<LocaleRecord> locales = new ArrayList<>();
        String includeVariants = request.getParameter("includeVariants");
        // Variants are included when the parameter is absent or blank, and otherwise only when it
        // parses as true; any other text, such as "yes", excludes them.
        boolean includeLocalVariants = includeVariants == null || StringUtils.isBlank(includeVariants) || Boolean.parseBoolean(includeVariants);
        for (Locale locale : LocaleUtils.getAvailableLocales(includeLocalVariants)) {
            // Language tags are rewritten with underscores, so fr-CA becomes fr_CA, and the label
            // is the locale's display name in the default locale.
            locales.add(new LocaleRecord(locale.toLanguageTag().replace('-', '_'), locale.getDisplayName()));
        }
        return new LocalesRecord(locales);
    }

    private record LocalesRecord(
            @ListType(LocaleRecord.class)
            List<LocaleRecord> locales) {
    }

    private record LocaleRecord(String value, String label) {
    }

    /**
     * Reads a system property and substitutes "n/a" when it is not set.
     */
    static String prop(String name) {
        return System.getProperty(name, "n/a");
    }
}
