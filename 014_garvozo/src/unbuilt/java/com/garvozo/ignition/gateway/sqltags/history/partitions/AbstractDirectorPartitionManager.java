/*
 * Partition manager that finds or creates the history partition table covering a given time. It
 * caches the current partition and a separate backfill partition, so that repeated lookups for
 * nearby times skip the database. On a cache miss it queries the partition index. When no valid
 * entry exists, it builds a new partition through the subclass's createNewPartition and shortens
 * it so it does not overlap a later partition. It then creates the physical table, registers it,
 * closes the previous entry and commits the whole step as one transaction. Subclasses supply the
 * naming and validity rules.
 */
package com.garvozo.ignition.gateway.sqltags.history.partitions;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.db.schema.ColumnProperty;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.db.schema.DBTableSchema;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.history.STHTables;
import com.garvozo.ignition.gateway.util.DBUtilities;

import java.util.EnumSet;

public abstract class AbstractDirectorPartitionManager extends BasicDatasourcePartitionManager {

    /**
     * Cache for the partition that holds the newest times seen; lookups for later times replace
     * it.
     */
    private Partition current = null;
    private Partition next = null;
    /**
     * Cache for the most recent lookup that fell before current's start, reused while it still
     * matches the time and window.
     */
    private Partition lastBackfill = null;

    public AbstractDirectorPartitionManager(GatewayContext context, String dsName, int driverId) {
        // Passes a null query id, so debug logs from this manager carry no id prefix.
        super(context, null, dsName, driverId);
    }

    /**
     * A partition that fails this check is treated as missing, and queryOrCreatePartition creates
     * a replacement.
     */
    protected abstract boolean isValid(Partition p);

    protected abstract Partition createNewPartition(long startTime, long window);

    @Override
    public Partition getPartition(long time, long windowSize) throws Exception {
        if (current == null || time > current.getEnd()) {
            if (next != null && next.getEnd() >= time) {
                current = next;
            } else {
                current = queryOrCreatePartition(time, windowSize);
            }
            next = null;
        }

        if (time < current.getStart()) {
            if (lastBackfill == null || !lastBackfill.isMatch(time, windowSize)) {
                lastBackfill = queryOrCreatePartition(time, windowSize);
            }
            return lastBackfill;
        } else {
            return current;
        }
    }

    /**
     * A window size of 0 selects the raw-resolution queries; any other value matches partitions of
     * exactly that block size.
     */
    protected Partition queryOrCreatePartition(long time, long windowSize) throws Exception {
        Partition retVal = null;
        SRConnection conn = null;
        String query = null;
        if (windowSize == 0) {
            query = getQueryCache().getQuery("query_partition_raw", STHTables.PARTITION_INDEX.queryPartitionRawResolution());
        } else {
            query = getQueryCache().getQuery("query_partition_exactres", STHTables.PARTITION_INDEX.queryPartitionExactResolution());
        }
        try {
            conn = getDatasource().getConnection();
            // Auto-commit is off, so that creating, registering and closing a partition commit
            // together at the end, and a failure rolls all of it back.
            conn.setAutoCommit(false);
            
            Dataset data = null;
            if (windowSize == 0) {
                data = conn.runPrepQuery(query, getDriverId(), time, time);
            } else {
                data = conn.runPrepQuery(query, getDriverId(), time, time, windowSize);
            }
            retVal = loadPartitionFromDS(data);
            if (retVal == null || !isValid(retVal)) {
                String insQuery = getQueryCache().getQuery("create_partition", STHTables.PARTITION_INDEX.queryCreatePartition());
                Partition newPart = createNewPartition(time, windowSize);
                
                //if a later partition already exists, truncate the new one to end where it starts
                Partition next = getNextPartition(conn, time, windowSize);
                if (next != null && newPart.getEnd() > next.getStart()) {
                    newPart.setEnd(next.getStart());
                }
                
                //create the physical table
                createPartitionTable(newPart.getName(), conn, windowSize > 0);

                //register it and commit
                conn.runPrepUpdate(insQuery, newPart.getName(), getDriverId(), newPart.getStart(), newPart.getEnd(), windowSize);
                
                //close it out, if it wasn't null
                if (retVal != null) {
                    getLogger().info("Closing previous partition '" + retVal.getName() + "'");
                    String closePartitionQuery = getQueryCache().getQuery("close_partition", STHTables.PARTITION_INDEX.queryClosePartition());
                    // Sets the old partition's end to one millisecond before the new start,
                    // matching the row by name, driver and its previously stored end.
                    conn.runPrepUpdate(closePartitionQuery, newPart.getStart() - 1, retVal.getName(), getDriverId(), retVal.getEnd());
                }
                
                retVal = newPart;
                conn.commit();
            }
        } catch (Exception e) {
            // Rolls back the partial work and then rethrows, so callers see the original
            // exception; errors from the rollback itself are dropped.
            if (conn != null) {
                try {
                    conn.rollback();
                } catch (Exception ignore) {
                }
            }
            throw e;
        } finally {
            DBUtilities.close(conn, null);
        }

        return retVal;
    }

    /**
     * Finds the first partition that starts after the given time for this driver and resolution,
     * or returns null when the query gives no rows.
     */
    protected Partition getNextPartition(SRConnection conn, long time, long windowSize) throws Exception {
        String query = null;
        if (windowSize == 0) {
            query = getQueryCache().getQuery("query_future_partition_raw", STHTables.PARTITION_INDEX.queryNextPartitionRaw());
        } else {
            query = getQueryCache().getQuery("query_future_partition_exactres", STHTables.PARTITION_INDEX.queryNextPartitionExactResolution());
        }
        
        Dataset data = null;
        if (windowSize == 0)
            data = conn.runPrepQuery(query, getDriverId(), time);
        else 
            data = conn.runPrepQuery(query, getDriverId(), time, windowSize);
        
        return loadPartitionFromDS(data);
    }
    
    //includeVType adds a vtype column to the primary key
    protected void createPartitionTable(String name, SRConnection conn, boolean includeVType) throws Exception {
        DBTableSchema schema = new DBTableSchema(name, conn.getParentDatasource().getTranslator());
        schema.addRequiredColumn("tagid", DataType.Int4, EnumSet.of(ColumnProperty.PrimaryKey));
        schema.addRequiredColumn("intvalue", DataType.Int8, null);
        schema.addRequiredColumn("floatvalue", DataType.Float8, null);
        schema.addRequiredColumn("stringvalue", DataType.String, null);
        schema.addRequiredColumn("datevalue", DataType.DateTime, null);
        schema.addRequiredColumn("dataintegrity", DataType.Int4, null);
        schema.addRequiredColumn("t_stamp", DataType.Int8, EnumSet.of(ColumnProperty.PrimaryKey, ColumnProperty.Indexed));

        if (includeVType) {
            schema.addRequiredColumn("vtype", DataType.Int4, EnumSet.of(ColumnProperty.PrimaryKey));
        }
        
        schema.verifyAndUpdate(conn);

        getLogger().info("Created Tag history partition " + name);
    }
}
