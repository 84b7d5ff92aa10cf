/*
 * Builds the rows of the gateway statistics table as label/value pairs. Each call to getItems
 * reads fresh values from the running gateway, the JVM and the default time zone. The
 * SimpleInfoTable superclass gets the table title's resource key from the constructor.
 */
package com.garvozo.ignition.gateway.web.pages.status;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.StringPair;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.web.components.SimpleInfoTable;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

public class StatsPanel extends SimpleInfoTable {

    public StatsPanel(String id) {
        super(id, "Status.Statistics.Table.Title");
    }

    @Override
    protected List<StringPair> getItems() {
        IgnitionGateway context = IgnitionGateway.get();

        TimeZone tz = TimeZone.getDefault();
        String tzStr = "null";
        if (tz != null) {
            // Integer division truncates toward zero, so a raw offset of -19 800 000 ms (minus
            // five and a half hours) gives offset -5 here.
            int offset = tz.getRawOffset() / (60 * 60 * 1000);
            // Minutes are what is left after the whole hours, taken on absolute values so the sign
            // lives only in offset. For the same zone, (19 800 000 - 18 000 000) / 60 000 = 30,
            // which the format prints as GMT-5:30 after the zone id padded to 18 characters.
            int minutes = (Math.abs(tz.getRawOffset()) - Math.abs(offset * (60 * 60 * 1000))) / (60 * 1000);
            tzStr = String.format("%-18s [GMT%+d:%02d]", tz.getID(), offset, minutes);
        }

        // The memory row sets Runtime.totalMemory, the heap the JVM currently holds, against
        // maxMemory, the most the heap may grow to.
        return Arrays.asList(new StringPair("Context State", context.getState().toString()),
                new StringPair("Redundancy Mode", context.getRedundancyManager().getCurrentState().getRole().toString()),
                new StringPair("Redundancy State", context.getRedundancyManager().getCurrentState().getActivityLevel().toString()),
                new StringPair("Version", context.getVersion().getVerboseString()),
                new StringPair("Java Version", System.getProperty("java.vendor") + " " + System.getProperty("java.version")),
                new StringPair("Memory (used/max)", FormatUtil.formatByteSize(Runtime.getRuntime().totalMemory()) + " / " + FormatUtil.formatByteSize(Runtime.getRuntime().maxMemory())),
                new StringPair("Uptime", FormatUtil.formatDuration(ManagementFactory.getRuntimeMXBean().getUptime())),
                new StringPair("Timezone", tzStr));
    }
}
