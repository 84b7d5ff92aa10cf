/*
 * Partition manager that creates partitions of a fixed time width and derives each table's name
 * from the driver id, the partition's start time and its block size. A partition read from the
 * index counts as valid only if its stored name equals the name that would be generated for it
 * now. Any partition that fails this check is replaced by a new one through the parent's
 * query-or-create path.
 */
package com.garvozo.ignition.gateway.sqltags.history.partitions;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Calendar;

public class FixedSpanPartitionManager extends AbstractDirectorPartitionManager {

    private long partitionWidth;
    private String formatString;

    public FixedSpanPartitionManager(GatewayContext context, String datasource, int driverId, long partitionWidth) {
        super(context, datasource, driverId);
        this.partitionWidth = partitionWidth;
        
        // Widths under one day use the start time in epoch seconds (%ts), so that names stay
        // unique; wider spans use the start date as year, month and day.
        if (partitionWidth < TimeUnits.toMillis(1, TimeUnits.DAY)) {
            formatString = "sqlt_data_%d_%2$ts";
        } else {
            formatString =  "sqlt_data_%d_%2$tY%2$tm%2$td";
        }
    }

    public FixedSpanPartitionManager(GatewayContext context, String datasource, int driverId) {
        // The default width is 30 days.
        this(context, datasource, driverId, TimeUnits.toMillis(30, TimeUnits.DAY));
    }

    protected String getNameFor(Partition p) {
        // Calendar.getInstance uses the JVM default time zone, so the date part of a name depends
        // on that zone.
        Calendar cur = Calendar.getInstance();
        cur.setTimeInMillis(p.getStart());
        String name = String.format(formatString, getDriverId(), cur).toLowerCase();
        if (p.getBlockSize() > 0) {
            // Windowed partitions get the block size in seconds appended; for example, a 60000 ms
            // window adds "_60".
            name += "_" + TypeUtilities.toString(p.getBlockSize() / 1000);
        }
        
        return name;
    }

    @Override
    protected boolean isValid(Partition partition) {
        // A change to the naming rules makes existing entries invalid, and new partitions get
        // created in their place.
        return TypeUtilities.equals(partition.getName(), getNameFor(partition));
    }

    @Override
    protected Partition createNewPartition(long startTime, long window) {
        Partition retVal = new Partition();
        retVal.setStart(startTime);
        // The end is start plus the width, and queryOrCreatePartition may shorten it later to
        // avoid a later partition.
        retVal.setEnd(startTime + partitionWidth);
        retVal.setBlockSize(window);
        retVal.setName(getNameFor(retVal));
        
        return retVal;
    }
}
