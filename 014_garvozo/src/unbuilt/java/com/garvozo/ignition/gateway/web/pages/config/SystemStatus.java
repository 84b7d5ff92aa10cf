/*
 * Builds the system status panel, whose table rows are regenerated on each `getItems` call from
 * the live gateway context and JVM management beans. The rows cover gateway state, redundancy role
 * and activity level, version, Java runtime, CPU, heap, uptime, default time zone, locale and
 * library path. When trace logging is on, extra local-database queries add LOB counts and storage
 * sizes. After the table, the constructor adds a link to the console page and a redundancy status
 * panel. `MENU_ENTRY` places the page under the system category with search terms, and
 * `getMenuLocation` delegates to it.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.StringPair;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.RedundantStatusPanel;
import com.garvozo.ignition.gateway.web.components.SimpleInfoTable;
import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.DefaultConfigTab;
import com.garvozo.ignition.gateway.web.models.IConfigTab;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.ignition.gateway.web.pages.config.systemconsole.Console;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

public class SystemStatus extends ConfigPanel {

    /**
     * Shared menu registration. The terms list makes the page findable by searches such as
     * "uptime" or "timezone".
     */
    public static IConfigTab MENU_ENTRY = DefaultConfigTab.builder()
            .category(ConfigCategory.SYSTEM)
            .name("status")
            .i18n("Config.System.Status.MenuTitle")
            .page(com.garvozo.ignition.gateway.web.pages.config.SystemStatus.class)
            .terms("redundancy", "java version", "cpu", "memory", "uptime", "timezone", "locale", "java library path")
            .build();

    /**
     * Used twice: as the trace-level check that gates the database queries, and to report query
     * failures.
     */
    private static Logger log = Logger.getLogger(com.garvozo.ignition.gateway.web.pages.config.SystemStatus.class);

    public SystemStatus(IConfigPage configPage) {
        super("Config.System.Status.PanelTitle");

        add(new SimpleInfoTable("stat-table", "Config.System.Status.TableHeader") {

            @SuppressWarnings("unchecked")
            @Override
            protected List<StringPair> getItems() {
                // Fetched on every call, so the table reflects the gateway's current state each
                // time the table asks for rows.
                IgnitionGateway context = IgnitionGateway.get();
                TimeZone tz = TimeZone.getDefault();
                // Fallback text shown in the time zone row when no default zone is returned.
                String tzStr = "null";
                if (tz != null) {
                    // Integer division by one hour in milliseconds truncates toward zero. A raw
                    // offset of -12600000 (-3:30) gives -3.
                    int offset = tz.getRawOffset() / (60 * 60 * 1000);

                    // The remainder is taken on absolute values so the minutes come out positive.
                    // For -12600000, this is 12600000 - 10800000 = 1800000, and dividing by 60000
                    // gives 30, so the row shows GMT-3:30.
                    int minutes = (Math.abs(tz.getRawOffset()) - Math.abs(offset * (60 * 60 * 1000)));
                    minutes /= (60 * 1000);

                    // The zone ID is left-justified and padded to 18 characters. `%+d` always
                    // prints the hour's sign and `%02d` pads minutes, giving a result like
                    // "GMT+5:45".
                    tzStr = String.format("%-18s [GMT%+d:%02d]", tz.getID(), offset, minutes);

                }


                // A fresh list is returned each time, so the trace rows below append to this
                // call's rows only.
                List<StringPair> list = new ArrayList<StringPair>();
                MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();

                // Each label comes from a resource key resolved by `getString`. Values that have a
                // localized form use the panel's locale. CPU usage is multiplied by 100 and shown
                // with one decimal, so 0.237 displays as "23.7". Memory is heap used over heap
                // max.
                list.addAll(Arrays.asList(
                    new StringPair(getString("ContextState.Name"), context.getState().toString(getLocale())),
                    new StringPair(getString("RedundancyMode.Name"),
                        context.getRedundancyManager().getCurrentState().getRole().toString(getLocale())),
                    new StringPair(getString("RedundancyState.Name"),
                        context.getRedundancyManager().getCurrentState().getActivityLevel().toString(getLocale())),
                    new StringPair(getString("Version.Name"), context.getVersion().getVerboseString()),

                    new StringPair(getString("JavaVersion.Name"), System.getProperty("java.vendor") + " " + System.getProperty("java.version")),
                    new StringPair(getString("CPU.Name"), String.format("%.1f", context.getPerformanceMonitor().getCpuUsage() * 100)),
                    new StringPair(getString("Memory.Name"), FormatUtil.formatByteSize(memoryBean.getHeapMemoryUsage().getUsed()) + " / " + FormatUtil
                        .formatByteSize(memoryBean.getHeapMemoryUsage().getMax())),
                    new StringPair(getString("Uptime.Name"), FormatUtil.formatDuration(getLocale(), ManagementFactory.getRuntimeMXBean().getUptime())),
                    new StringPair(getString("Timezone.Name"), tzStr),
                    new StringPair(getString("Locale.Name"), getLocale().toString()),
                    new StringPair(getString("JavaLibraryPath.Name"), System.getProperty("java.library.path"))
                ));

                // These diagnostic rows cost several full-table aggregate queries, so they run
                // only when trace logging is enabled. Normal renders issue no extra database work.
                if (log.isTraceEnabled()) {
                    try {
                        // Counts of LOB-backed rows in the image table, the project resource table
                        // and the system LOB index. All three counts feed the orphan estimate
                        // below.
                        int lobsI = TypeUtilities.toInteger(context.getLocalDBInterface().runScalarQuery("SELECT COUNT(DATA) FROM IMAGES"));
                        int lobsP = TypeUtilities.toInteger(context.getLocalDBInterface().runScalarQuery("SELECT COUNT(DATA) FROM PROJECT_RESOURCES"));
                        int lobsT = TypeUtilities.toInteger(context.getLocalDBInterface().runScalarQuery("SELECT COUNT(LOB_ID) FROM SYSTEM_LOBS.LOB_IDS"));
                        // The orphan count is the total LOB IDs minus the two tables' references.
                        // With T=120, R=80 and I=30, the row reads "10 // T[120] - (R[80] +
                        // I[30])".
                        list.add(
                            new StringPair("Orphaned LOBs", String.format("%,d // T[%d] - (R[%d] + I[%d])", lobsT - (lobsI + lobsP), lobsT, lobsP, lobsI))
                        );

                        // The average byte length is divided by 1024 for kilobytes, so 2048 bytes
                        // prints as "2.00kb".
                        double avgSize = TypeUtilities.toDouble(context.getLocalDBInterface().runScalarQuery("SELECT AVG(OCTET_LENGTH(DATA)) FROM PROJECT_RESOURCES"));
                        list.add(
                            new StringPair("Avg R Size", String.format("%.2fkb", avgSize / 1024))
                        );

                        double maxSize = TypeUtilities.toDouble(context.getLocalDBInterface().runScalarQuery("SELECT MAX(OCTET_LENGTH(DATA)) FROM PROJECT_RESOURCES"));
                        list.add(
                            new StringPair("Max R Size", String.format("%.2fkb", maxSize / 1024))
                        );

                        // Summed byte lengths of both tables. The combined total is divided by
                        // 1024*1024 for megabytes, while each part is shown in kilobytes.
                        double totRSize = TypeUtilities.toDouble(context.getLocalDBInterface().runScalarQuery("SELECT SUM(OCTET_LENGTH(DATA)) FROM PROJECT_RESOURCES"));
                        double totISize = TypeUtilities.toDouble(context.getLocalDBInterface().runScalarQuery("SELECT SUM(OCTET_LENGTH(DATA)) FROM IMAGES"));
                        list.add(
                            new StringPair("Total Size", String.format("%.2fmb // R[%.2fkb] + I[%.2fkb]", (totRSize + totISize) / (1024 * 1024), totRSize / 1024, totISize / 1024))
                        );

                        // `GREATEST(32768, ...)` counts every row as at least 32768 bytes. A
                        // 1000-byte resource therefore contributes 32.00kb, which makes this total
                        // at least the plain total above.
                        totRSize = TypeUtilities.toDouble(context.getLocalDBInterface().runScalarQuery("SELECT SUM(GREATEST(32768,OCTET_LENGTH(DATA))) FROM PROJECT_RESOURCES"));
                        totISize = TypeUtilities.toDouble(context.getLocalDBInterface().runScalarQuery("SELECT SUM(GREATEST(32768,OCTET_LENGTH(DATA))) FROM IMAGES"));
                        list.add(
                            new StringPair("Total Size (actual)", String.format("%.2fmb // R[%.2fkb] + I[%.2fkb]", (totRSize + totISize) / (1024 * 1024), totRSize / 1024, totISize / 1024))
                        );


                    } catch (SQLException e) {
                        // A failed query stops the remaining diagnostic rows. Rows already added
                        // stay in the list, and the list is still returned.
                        log.error("Error getting orphaned LOB count", e);
                    }
                }

                return list;
            }
        });
        // Link to the console page, built through the owning config page so it navigates inside
        // the config frame.
        add(configPage.createLink("console-link", Console.class));

        // Receives this panel as its parent component.
        add(new RedundantStatusPanel(configPage, this, "redundant-status"));

    }

    @Override
    public Pair<String, String> getMenuLocation() {
        return MENU_ENTRY.getMenuLocation();
    }

}
