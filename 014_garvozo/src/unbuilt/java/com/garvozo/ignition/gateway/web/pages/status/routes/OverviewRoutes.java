/*
 * Serves the gateway status overview page as JSON over six routes, each limited to the status
 * section and cached for two seconds. Four handlers return objects that the shared Gson instance
 * renders: a snapshot of runtime state, and the problems, connections and systems gathered from
 * the platform contributor plus any module contributors. The network and name handlers build a
 * JsonObject and return it already converted to a string. OverviewObj reads all of its values in
 * its constructor, and Gson turns each of its fields, including the nested helper objects, into
 * JSON keys.
 */
package com.garvozo.ignition.gateway.web.pages.status.routes;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.util.FileNamingHelper;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.GatewayModuleHook;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.NodeRole;
import com.garvozo.ignition.gateway.redundancy.types.PeerStatus;
import com.garvozo.ignition.gateway.redundancy.types.ProjectState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.util.PerformanceMonitor;
import com.garvozo.ignition.gateway.web.pages.status.overviewmeta.ConnectionsEntry;
import com.garvozo.ignition.gateway.web.pages.status.overviewmeta.CriticalProblemDetector;
import com.garvozo.ignition.gateway.web.pages.status.overviewmeta.OverviewContributor;
import com.garvozo.ignition.gateway.web.pages.status.overviewmeta.SystemsEntry;
import com.garvozo.metro.api.ServerState;
import com.garvozo.metro.api.ServerStatus;
import com.garvozo.metro.common.ConnectionEvent;
import com.garvozo.metro.impl.ConnectionWatcher;

import java.io.File;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Type;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.servlet.http.HttpServletResponse;

class OverviewRoutes {

    /**
     * Pretty-printing converter shared by the route renderers and by the two handlers that build
     * their own JSON strings.
     */
    private final Gson gson;
    /**
     * Always placed first in the contributor stream, ahead of any module contributors.
     */
    private final OverviewContributor platformContributor;

    OverviewRoutes() {
        platformContributor = new OverviewPlatformContributor();
        // The hierarchy adapter makes every subclass of CriticalProblemDetector go through
        // ProblemSerializer. The Version adapter is registered for that exact type only.
        gson = new GsonBuilder()
            .registerTypeHierarchyAdapter(CriticalProblemDetector.class, new ProblemSerializer())
            .registerTypeAdapter(Version.class, new VersionSerializer())
            .setPrettyPrinting()
            .create();
    }


    /**
     * Every route gets the same content type, access restriction and two-second cache. Only the
     * last two routes have no renderer, because their handlers already return a JSON string.
     */
    public void mount(RouteGroup routes) {
        routes.newRoute("/overview")
            .handler((request, response) -> new OverviewObj(request, response))
            .renderer(gson::toJson)
            .type("application/json")
            .restrict(WicketAccessControl.STATUS_SECTION)
            .cache(2, TimeUnit.SECONDS)
            .mount();

        routes.newRoute("/overview/problems")
            .handler(this::getActiveProblems)
            .renderer(gson::toJson)
            .type("application/json")
            .restrict(WicketAccessControl.STATUS_SECTION)
            .cache(2, TimeUnit.SECONDS)
            .mount();

        routes.newRoute("/overview/connections")
            .handler(this::getConnectionEntries)
            .renderer(gson::toJson)
            .type("application/json")
            .restrict(WicketAccessControl.STATUS_SECTION)
            .cache(2, TimeUnit.SECONDS)
            .mount();

        routes.newRoute("/overview/systems")
            .handler(this::getSystemEntries)
            .renderer(gson::toJson)
            .type("application/json")
            .restrict(WicketAccessControl.STATUS_SECTION)
            .cache(2, TimeUnit.SECONDS)
            .mount();

        routes.newRoute("/overview/gan")
            .handler(this::getGatewayNetworkInfo)
            .type("application/json")
            .restrict(WicketAccessControl.STATUS_SECTION)
            .cache(2, TimeUnit.SECONDS)
            .mount();

        routes.newRoute("/overview/name")
            .handler(this::getGatewayName)
            .type("application/json")
            .restrict(WicketAccessControl.STATUS_SECTION)
            .cache(2, TimeUnit.SECONDS)
            .mount();
    }

    /**
     * Detectors are kept in contributor order and are not sorted. A contributor that returns a
     * null detector collection is skipped. Each detector's isActive is called again on every
     * request that passes the route cache, so only problems active at that moment are returned.
     */
    private List<CriticalProblemDetector> getActiveProblems(RequestContext request, HttpServletResponse response) {
        GatewayContext context = request.getGatewayContext();
        response.addHeader("Cache-Control", "no-cache");

        return getContributors(context)
            .map(OverviewContributor::getCriticalProblemDetectors)
            .filter(Objects::nonNull)
            .flatMap(detectors -> StreamSupport.stream(detectors.spliterator(), false))
            .filter(detector -> detector.isActive(context))
            .collect(Collectors.toList());
    }

    private List<ConnectionsEntry> getConnectionEntries(RequestContext request, HttpServletResponse response) {
        GatewayContext context = request.getGatewayContext();
        response.addHeader("Cache-Control", "no-cache");

        // Entries from all contributors are merged first and then sorted by title. Platform and
        // module entries can therefore interleave in the result.
        return getContributors(context)
            .map(contributor -> contributor.getConnectionsEntries(context))
            .filter(Objects::nonNull)
            .flatMap(connections -> StreamSupport.stream(connections.spliterator(), false))
            .sorted(Comparator.comparing(ConnectionsEntry::getTitle))
            .collect(Collectors.toList());
    }

    private List<SystemsEntry> getSystemEntries(RequestContext request, HttpServletResponse response) {
        GatewayContext context = request.getGatewayContext();
        response.addHeader("Cache-Control", "no-cache");

        // Built the same way as the connections list: null collections are dropped, the rest are
        // flattened, then sorted by title across all contributors.
        return getContributors(context)
            .map(contributor -> contributor.getSystemsEntries(context))
            .filter(Objects::nonNull)
            .flatMap(systems -> StreamSupport.stream(systems.spliterator(), false))
            .sorted(Comparator.comparing(SystemsEntry::getTitle))
            .collect(Collectors.toList());
    }

    /**
     * The module list is read again on each call. A hook may return null or an empty Optional;
     * both are filtered out by the null check and Optional::stream, so a module without a
     * contributor adds nothing.
     */
    private Stream<OverviewContributor> getContributors(GatewayContext context) {
        return Stream.concat(
            Stream.of(platformContributor),
            context.getModuleManager()
                .getGatewayModules()
                .stream()
                .map(GatewayModule::getHook)
                .map(GatewayModuleHook::getStatusOverviewContributor)
                .filter(Objects::nonNull)
                .flatMap(Optional::stream)
        );
    }

    private String getGatewayNetworkInfo(RequestContext request, HttpServletResponse response) {
        GatewayContext context = request.getGatewayContext();
        context.getMetricRegistry();
        JsonObject ret = new JsonObject();

        //Calculate metrics
        int runningConnections = 0;
        // Each counter starts at zero, so a gateway with no network connections reports all zeros
        // instead of leaving keys out.
        int totalConnections = 0;
        int remoteGateways = 0;
        double outgoingByteRate = 0;
        double incomingByteRate = 0;

        for (ConnectionWatcher cw : context.getGatewayAreaNetworkManager().getAvailableConnections()) {
            totalConnections++;
            // Only connections in the Running state add to the byte rates, and a missing
            // one-minute rate adds nothing. For example, three connections, two running with
            // outgoing rates 100.0 and 50.5: totalConnections 3, runningConnections 2,
            // outgoingByteRate 150.5.
            if ( ConnectionEvent.ConnectStatus.Running == cw.getState() ) {
                runningConnections++;
                if ( cw.getOutgoingOneMinRate().isPresent() ) {
                    outgoingByteRate += cw.getOutgoingOneMinRate().get();
                }
                if ( cw.getIncomingOneMinRate().isPresent() ) {
                    incomingByteRate += cw.getIncomingOneMinRate().get();
                }
            }
        }

        ret.addProperty("totalConnections", totalConnections);
        ret.addProperty("runningConnections", runningConnections);
        ret.addProperty("outgoingByteRate", outgoingByteRate);
        ret.addProperty("incomingByteRate", incomingByteRate);

        //Count currently-connected remote server instances
        List<ServerStatus> instances = context.getGatewayAreaNetworkManager().getServerStatus();
        // Counted separately from the connection watchers above, from the server status list. Only
        // entries whose state equals Connected raise the count.
        for (ServerStatus s : instances) {
            if (ServerState.Connected.equals(s.getState())) {
                remoteGateways++;
            }
        }
        ret.addProperty("remoteGateways", remoteGateways);
        response.addHeader("Cache-Control", "no-cache");
        return gson.toJson(ret);
    }

    /**
     * Returns both the raw system name and a copy with illegal file-name characters stripped. A
     * client can use the stripped copy when naming files after the gateway.
     */
    private String getGatewayName(RequestContext request, HttpServletResponse response) {
        GatewayContext context = request.getGatewayContext();
        JsonObject ret = new JsonObject();
        String gatewayName = context.getSystemProperties().getSystemName();
        String cleanedName = FileNamingHelper.stripIllegalCharacters(gatewayName, null);
        ret.addProperty("gatewayName", gatewayName);
        ret.addProperty("cleanGatewayName", cleanedName);
        response.addHeader("Cache-Control", "no-cache");
        return gson.toJson(ret);
    }

    /**
     * The four keys are title, description, resolution and url. The url key is left out entirely
     * when there is no resolution URL, rather than written as null.
     */
    private class ProblemSerializer implements JsonSerializer<CriticalProblemDetector> {
        @Override
        public JsonElement serialize(CriticalProblemDetector problem, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject ret = new JsonObject();
            ret.addProperty("title", problem.getTitle());
            ret.addProperty("description", problem.getDescription());
            ret.addProperty("resolution", problem.getResolutionText());
            Optional<String> optionalUrl = problem.getResolutionUrl();
            if (optionalUrl.isPresent()) {
                ret.addProperty("url", optionalUrl.get());
            }
            return ret;
        }
    }

    /**
     * Writes a Version as one JSON string holding its verbose text, not as an object with fields.
     */
    private class VersionSerializer implements JsonSerializer<Version> {
        @Override
        public JsonElement serialize(Version src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.getVerboseString());
        }
    }

    /**
     * Each field name becomes a key in the /overview response. The field initializers run before
     * the constructor body, so locale and time are set first. Time is formatted with the JVM's
     * default locale and time zone.
     */
    private class OverviewObj {

        final Version version;
        final Redundancy redundancy;
        final Java java = new Java();
        final OS os = new OS();
        final long uptime;
        final String timezone;
        final String locale = Locale.getDefault().toString();
        final String time = DateFormat.getTimeInstance().format(new Date());
        /**
         * Holds two values in fixed order: index 0 is current memory usage, index 1 is maximum
         * memory.
         */
        final long[] memory;
        final double cpu;
        final Disk disk;
        final License license;
        final String gatewayName;
        final String libPath = prop("java.library.path");
        final long processId;
        /**
         * Not final, because it is assigned in both the try block and its catch branch.
         */
        List<Nic> nics;
        final String gcNames;
        final double driftRate;

        OverviewObj(RequestContext request, HttpServletResponse response) {
            // This cast requires the request's context to be an IgnitionGateway. The License and
            // Redundancy helpers also depend on that type.
            IgnitionGateway context = (IgnitionGateway) request.getGatewayContext();

            this.version = context.getVersion();

            this.redundancy = new Redundancy(context);
            this.uptime = ManagementFactory.getRuntimeMXBean().getUptime();
            this.processId = context.getProcessId();

            TimeZone tz = TimeZone.getDefault();
            // The literal text "null" is written when no default time zone is available.
            String tzStr = "null";
            if ( tz != null ){
                // The hours are divided with truncation toward zero, and the leftover minutes are
                // always positive. For example, a raw offset of -12600000 ms gives offset -3 and
                // minutes (12600000 - 10800000) / 60000 = 30, which is shown as GMT-3:30. The zone
                // ID is left-aligned and padded to 18 characters.
                int offset = tz.getRawOffset() / 3600000;
                int minutes = (Math.abs(tz.getRawOffset()) - Math.abs(offset * 3600000)) / 60000;
                tzStr = String.format("%-18s [GMT%+d:%02d]", tz.getID(), offset, minutes);
            }
            this.timezone = tzStr;

            PerformanceMonitor perf = context.getPerformanceMonitor();
            this.memory = new long[]{
                perf.getCurrentMemoryUsage(),
                perf.getMaxMemory()
            };
            this.cpu = perf.getCpuUsage();
            // The timer must be registered under exactly this name, or the lookup returns nothing
            // and the call on it fails. The value is that timer's five-minute rate.
            this.driftRate = context.getMetricRegistry().getTimers().get("ClockDriftDetector.driftTimer").getFiveMinuteRate();

            // All garbage collector names reported by the JVM, joined with ", ", for example two
            // collectors give "A, B".
            this.gcNames = ManagementFactory.getGarbageCollectorMXBeans().stream()
                .map(GarbageCollectorMXBean::getName)
                .collect(Collectors.joining(", "));
            // Disk figures describe the volume that holds the gateway data directory.
            this.disk = new Disk(context.getSystemManager().getDataDir());
            this.gatewayName = context.getSystemProperties().getSystemName();
            this.license = new License(context);

            response.addHeader("Cache-Control", "no-cache");

            try {
                // Keeps only interfaces that are up, not virtual and not loopback. If one
                // interface's checks throw, only that interface is dropped. If listing the
                // interfaces throws, the list is empty.
                List<NetworkInterface> nicList = Collections.list(NetworkInterface.getNetworkInterfaces());
                nics = nicList.stream()
                    .filter(nic -> {
                        try {
                            return nic.isUp() && !nic.isVirtual() && !nic.isLoopback();
                        } catch (SocketException ex) {
                            return false;
                        }
                    })
                    .map(Nic::new)
                    .collect(Collectors.toList());
            } catch (SocketException e) {
                nics = Collections.emptyList();
            }

        }

        class OS {
            String name = prop("os.name");
            String arch = prop("os.arch");
            String version = prop("os.version");
        }

        class Java {
            String version = prop("java.runtime.version");
            String vendor = prop("java.vm.vendor");
            String name = prop("java.vm.name");
        }

        class Disk {
            long total;
            long used;

            Disk(File file) {
                // Values are in bytes. Used space is total minus usable space, so a 500 GB volume
                // with 200 GB usable reports 300 GB used.
                this.used = file.getTotalSpace() - file.getUsableSpace();
                this.total = file.getTotalSpace();
            }
        }

        class License {

            String state;
            /**
             * Stays 0 in the licensed case, because only the two demo cases read the remaining
             * time.
             */
            int trialRemaining = 0;

            License(IgnitionGateway context) {
                // All modules in demo gives "trial", some in demo gives "partial", none in demo
                // gives "licensed". Both demo states report the remaining demo time from the
                // license manager.
                switch (context.getModuleManager().getDemoCountdownState()) {
                    case AllInDemo:
                        this.state = "trial";
                        this.trialRemaining = context.getLicenseManager().getDemoTimeRemaining();
                        break;
                    case SomeInDemo:
                        this.state = "partial";
                        this.trialRemaining = context.getLicenseManager().getDemoTimeRemaining();
                        break;
                    case NoneInDemo:
                        this.state = "licensed";
                        break;
                }
            }
        }

        class Nic {
            String name;
            String displayName;
            String address;

            /**
             * The address is the first IPv4 address in the interface's own order. An interface
             * with only IPv6 addresses reports "n/a".
             */
            Nic(NetworkInterface nic) {
                this.name = nic.getName();
                this.displayName = nic.getDisplayName();
                this.address = Collections.list(nic.getInetAddresses())
                    .stream()
                    .filter(addr -> addr instanceof Inet4Address)
                    .map(InetAddress::getHostAddress)
                    .findFirst()
                    .orElse("n/a");
            }
        }

        class Redundancy {
            final NodeRole role;
            final ActivityLevel activityLevel;
            final ProjectState projectState;
            final String localAddress;
            final PeerStatus peerStatus;

            /**
             * Role, activity level and project state come from one state object returned by
             * getCurrentState, so the three match each other. The local address and peer status
             * are read from the manager separately.
             */
            Redundancy(IgnitionGateway context) {
                RedundancyManager mgr = context.getRedundancyManager();
                RedundancyState redundancyState = mgr.getCurrentState();

                this.role = redundancyState.getRole();
                this.activityLevel = redundancyState.getActivityLevel();
                this.projectState = redundancyState.getProjState();

                this.localAddress = mgr.getLocalAddress();
                this.peerStatus = mgr.getPeerConnectionStatus();
            }
        }
    }

    /**
     * Returns "n/a" instead of null when a system property is not set, so the OS, Java and library
     * path fields always hold a string.
     */
    static String prop(String name) {
        return System.getProperty(name, "n/a");
    }
}
