/*
 * Supplies the platform's part of the gateway status overview: three critical-problem detectors,
 * summary system entries and connection entries. getSystemsEntries reads performance, redundancy,
 * module and tag data from the context and turns each into a titled line that links to a
 * /web/status/ page, flagging errors such as a lost redundancy peer or faulted modules.
 * getConnectionsEntries counts designer sessions, databases, gateway network connections, OPC
 * connections and store-and-forward quarantine, and picks an image folder by platform edition. The
 * detectors share i18n key handling and each runs its own check: JVM deadlocks, low disk space in
 * the data directory, or memory use above a threshold.
 */
package com.garvozo.ignition.gateway.web.pages.status.routes;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.datasource.DatasourceStatus;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.tags.model.TagProvider;
import com.garvozo.ignition.common.tags.model.TagProviderInformation;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.history.QuarantinedDataInfo;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.ModuleManager;
import com.garvozo.ignition.gateway.model.ModuleState;
import com.garvozo.ignition.gateway.opc.OpcConnection;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.NodeRole;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.util.PerformanceMonitor;
import com.garvozo.ignition.gateway.web.pages.status.overviewmeta.ConnectionsEntry;
import com.garvozo.ignition.gateway.web.pages.status.overviewmeta.CriticalProblemDetector;
import com.garvozo.ignition.gateway.web.pages.status.overviewmeta.InfoLine;
import com.garvozo.ignition.gateway.web.pages.status.overviewmeta.OverviewContributor;
import com.garvozo.ignition.gateway.web.pages.status.overviewmeta.SystemsEntry;
import com.garvozo.metro.common.ConnectionEvent;
import com.garvozo.metro.impl.ConnectionWatcher;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class OverviewPlatformContributor implements OverviewContributor {

    /**
     * This list is fixed in size, built once in the constructor, and the same instance is returned
     * to every caller.
     */
    private final List<CriticalProblemDetector> platformDetectors;

    public OverviewPlatformContributor() {
        platformDetectors = Arrays.asList(
            new DeadlockDetector(),
            new FullDiskDetector(),
            new HighMemoryDetector()
        );
    }

    @Override
    public Iterable<CriticalProblemDetector> getCriticalProblemDetectors() {
        return platformDetectors;
    }

    @Override
    public Iterable<SystemsEntry> getSystemsEntries(GatewayContext context) {

        List<SystemsEntry> list = new LinkedList<>();

        PerformanceMonitor perf = context.getPerformanceMonitor();
        double cpu = perf.getCpuUsage();
        // Dividing by 1024 twice turns bytes into whole megabytes, truncated: 1,610,612,736 bytes
        // gives 1536.
        long mem = perf.getCurrentMemoryUsage() / 1024 / 1024;

        // cpu is read as a fraction from 0 to 1, so 0.237 prints as 24% CPU. The doubled percent
        // sign yields a literal percent.
        list.add(systems("Performance", "sys.performance", false, "%.0f%% CPU | %dmb", cpu * 100, mem));

        RedundancyManager redundancy = context.getRedundancyManager();
        RedundancyState redundancyState = redundancy.getCurrentState();
        NodeRole role = redundancyState.getRole();
        // An independent node has no peer, so only the other roles ask for the peer connection
        // status. A lost peer marks the line as an error.
        if (role == NodeRole.Independent) {
            list.add(systems("Redundancy", "sys.redundancy", false, "Not configured"));
        } else {
            ActivityLevel activity = redundancyState.getActivityLevel();
            boolean connected = redundancy.getPeerConnectionStatus().isConnected();

            list.add(systems("Redundancy", "sys.redundancy", !connected, "%s, %s", activity, connected ? "Connected" : "Not connected"));
        }

        ModuleManager moduleManager = context.getModuleManager();
        int moduleCount = moduleManager.getModuleCount();
        // The installed count and the faulted count come from two separate calls on the module
        // manager.
        long faultedModules = moduleManager.getModules().stream()
            .filter(m -> m.getState() == ModuleState.FAULTED)
            .count();

        if (faultedModules > 0) {
            list.add(systems("Modules", "sys.modules", true, "%d installed, %d faulted", moduleCount, faultedModules));
        } else {
            list.add(systems("Modules", "sys.modules", false, "%d installed", moduleCount));
        }

        int tagCount = 0;
        try {
            // Each provider's status is awaited in turn for up to ten seconds, so one slow
            // provider delays the whole page. The first timeout or other exception also stops the
            // loop for every provider after it.
            for (TagProvider provider : context.getTagManager().getTagProviders()) {
                TagProviderInformation info = provider.getStatusInformation().get(10, TimeUnit.SECONDS);
                tagCount += info.getTagCount();
            }
        } catch (Exception e) {
            // On failure the count summed so far is shown
        }
        // %,d adds grouping separators, so 12345 prints as 12,345 in an English locale.
        list.add(systems("Tags", "sys.tags", false, "%,d tags", tagCount));

        return list;
    }

    /**
     * text is a format string, so a literal percent sign must be doubled. url is appended to
     * /web/status/ to form the link.
     */
    private static SystemsEntry systems(String title, String url, boolean error, String text, Object... args) {
        return new SystemsEntry(title, new InfoLine(String.format(text, args), error), "/web/status/" + url);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public Iterable<ConnectionsEntry> getConnectionsEntries(GatewayContext context) {
        List<ConnectionsEntry> connectionsList = new ArrayList<>();

        // Any edition other than Edge or Maker leaves this empty, which selects the base image
        // folder.
        String editionPath = "";

        PlatformEdition edition = PlatformEdition.get();
        if (edition == PlatformEdition.EDGE) {
            editionPath = "/edge";
        } else if (edition == PlatformEdition.MAKER) {
            editionPath = "/maker";
        }
        String pathPrefix = "/res/sys/img/status" + editionPath;

        // 2 selects designer sessions
        int designerCount = context.getGatewaySessionManager().findSessions(2).size();

        ConnectionsEntry designers = new ConnectionsEntry("Designer Sessions", "/web/status/con.designers", pathPrefix + "/c_designer-sessions.png")
            .addLine(String.format("*%d* open", designerCount), false);
        connectionsList.add(designers);

        // Databases are left out entirely when isEdge() is true, so the list then has four entries
        // instead of five.
        if (!PlatformEdition.isEdge()) {
            List<Datasource> dbList = context.getDatasourceManager().getDatasources();

            // Datasources in states other than VALID or FAULTED count toward the total but toward
            // neither tally. With 3 valid, 1 faulted and 1 in another state, this shows "3 / 5
            // connected" and "1 databases faulted".
            long databaseConnected = dbList.stream().filter((d) -> d.getStatus() == DatasourceStatus.VALID).count();
            long databaseFaulted = dbList.stream().filter((d) -> d.getStatus() == DatasourceStatus.FAULTED).count();
            int databaseCount = dbList.size();

            ConnectionsEntry databases = new ConnectionsEntry("Databases", "/web/status/con.databases", pathPrefix + "/c_databases.png")
                .addLine(String.format("*%d / %d* connected", databaseConnected, databaseCount), false);

            if (databaseFaulted > 0) {
                databases.addLine(String.format("%d databases faulted", databaseFaulted), true);
            }

            connectionsList.add(databases);
        }

        Collection<ConnectionWatcher> ganConnections = context.getGatewayAreaNetworkManager().getAvailableConnections();
        // Only Running counts as up, while the total shown covers every available connection,
        // whatever its state.
        long ganRunning = ganConnections.stream().filter((c) -> ConnectionEvent.ConnectStatus.Running.equals(c.getState())).count();
        long ganFaulted = ganConnections.stream().filter((c) -> ConnectionEvent.ConnectStatus.Faulted.equals(c.getState())).count();

        ConnectionsEntry gan = new ConnectionsEntry("Gateway Network Connections", "/web/status/con.gan", pathPrefix + "/c_gateway-network.png")
            .addLine(String.format("*%d / %d* connections", ganRunning, ganConnections.size()), false);

        if (ganFaulted > 0) {
            gan.addLine(String.format("%d connections faulted", ganFaulted), true);
        }

        connectionsList.add(gan);

        List<OpcConnection> opcServers = context.getOpcManager().getConnections();
        long opcConnected = opcServers.stream().filter((s) -> s.getState() == OpcConnection.State.CONNECTED).count();
        long opcFaulted = opcServers.stream().filter((s) -> s.getState() == OpcConnection.State.FAULTED).count();

        ConnectionsEntry opc = new ConnectionsEntry("OPC Connections", "/web/status/con.opc", pathPrefix + "/c_opc.png")
            .addLine(String.format("*%d / %d* connected", opcConnected, opcServers.size()), false);

        if (opcFaulted > 0) {
            opc.addLine(String.format("%d connections faulted", opcFaulted), true);
        }

        connectionsList.add(opc);

        // Stores with an empty quarantine list are dropped, so quarantined.size() counts the
        // stores that hold quarantined data, not all stores.
        List<List<QuarantinedDataInfo>> quarantined = context.getHistoryManager().getStores(null).stream()
            .map((s) -> context.getHistoryManager().getQuarantinedDataInfo(s))
            .filter(quarantinedDataInfos -> !quarantinedDataInfos.isEmpty())
            .collect(Collectors.toList());

        // Sums the data count of every quarantined entry across all stores. Two stores with
        // entries of 10, 5 and 7 give 22 items.
        long totalItems = quarantined.stream()
            .flatMap(Collection::stream)
            .mapToLong(QuarantinedDataInfo::getDataCount).sum();

        ConnectionsEntry storeForward = new ConnectionsEntry("Store & Forward", "/web/status/con.history", pathPrefix + "/c_store-forward.png")
            .addLine(String.format("*%d* stores quarantined", quarantined.size()), false);

        if (totalItems > 0) {
            storeForward.addLine(String.format("%d total quarantined items", totalItems), true);
        }

        connectionsList.add(storeForward);

        return connectionsList;
    }

    /**
     * Builds title, description and resolution text from the keys Status.Problems.<keyBase>.Title,
     * .Description and .Resolution, so each subclass supplies only a key base and its own isActive
     * check.
     */
    private static abstract class AbstractI18NDetector implements CriticalProblemDetector {
        private final String keyBase;

        AbstractI18NDetector(String keyBase) {
            this.keyBase = keyBase;
        }

        @Override
        public String getTitle() {
            return BundleUtil.i18n(String.format("Status.Problems.%s.Title", keyBase));
        }

        @Override
        public String getDescription() {
            return BundleUtil.i18n(String.format("Status.Problems.%s.Description", keyBase));
        }

        @Override
        public String getResolutionText() {
            return BundleUtil.i18n(String.format("Status.Problems.%s.Resolution", keyBase));
        }
    }

    private static class DeadlockDetector extends AbstractI18NDetector {

        DeadlockDetector() {
            super("Deadlock");
        }

        @Override
        public boolean isActive(GatewayContext context) {
            ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
            // findDeadlockedThreads returns null when no thread is deadlocked, hence the null
            // check before length is read.
            long[] ids = threadBean.findDeadlockedThreads();
            return ids != null && ids.length > 0;
        }

        @Override
        public Optional<String> getResolutionUrl() {
            return Optional.of("/web/status/diag.threadviewer");
        }
    }

    private static class HighMemoryDetector extends AbstractI18NDetector {

        /**
         * Read from a system property each time a detector is created, as a fraction of maximum
         * memory with a default of 0.9. A non-numeric value throws NumberFormatException, which
         * surfaces in the contributor's constructor.
         */
        double threshold =
            Double.parseDouble(System.getProperty("status.highmemory.threshold", "0.9"));

        HighMemoryDetector() {
            super("Memory");
        }

        @Override
        public String getDescription() {
            // The fraction is shown as a whole percent, so 0.9 becomes 90, and is passed as an
            // argument into the bundle text.
            String thresholdStr = String.format("%.0f", threshold * 100);
            return BundleUtil.i18n("Status.Problems.Memory.Description", thresholdStr);
        }

        @Override
        public boolean isActive(GatewayContext context) {
            PerformanceMonitor perf = context.getPerformanceMonitor();
            double current = perf.getCurrentMemoryUsage();
            double max = perf.getMaxMemory();
            // The comparison is strict: 950 MB used of 1000 MB gives 0.95, which is above 0.9 and
            // triggers, while exactly 0.9 does not.
            return current / max > threshold;
        }
    }

    private static class FullDiskDetector extends AbstractI18NDetector {

        /**
         * The property is in megabytes and is converted to bytes with long arithmetic. The default
         * 1024 gives 1,073,741,824 bytes.
         */
        long minBytes = Long.parseLong(System.getProperty("status.disk.minmbremaining", "1024")) * 1024 * 1024;

        FullDiskDetector() {
            super("Disk");
        }

        @Override
        public boolean isActive(GatewayContext context) {
            File home = context.getSystemManager().getDataDir();
            // getUsableSpace returns 0 when the path does not name a partition, and that 0 would
            // make the detector report the disk as full.
            long remaining = home.getUsableSpace();
            return remaining < minBytes;
        }
    }

}
