/*
 * Base partition manager that reads the partition index of one datasource for one driver id. Every
 * lookup opens a connection, runs a query that is cached per key and quoted for the datasource,
 * converts each row into a Partition and closes the connection. getPartitions merges overlapping
 * index entries into a set of partitions that do not overlap. deleteOldParitions drops each table
 * whose partition is older than a cutoff and removes its index row, committing each one on its
 * own. The initialize and shutdown lifecycle methods do nothing here.
 */
package com.garvozo.ignition.gateway.sqltags.history.partitions;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.history.STHTables;
import com.garvozo.ignition.gateway.util.DBUtilities;
import com.garvozo.ignition.gateway.util.QueryCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class BasicDatasourcePartitionManager implements PartitionManager {

    private GatewayContext context = null;
    /**
     * Driver id that every index query filters on; it is -1 until the constructor sets it.
     */
    private int driverId = -1;
    private String dataSource = null;
    private Logger log = null;
    private QueryCache qCache;
    /**
     * Optional id that is shown only in debug log lines, to tell managers apart.
     */
    private String queryId;

    public BasicDatasourcePartitionManager(GatewayContext context, String dataSource, int driverId) {
        this(context, null, dataSource, driverId);
    }

    public BasicDatasourcePartitionManager(GatewayContext context, String queryId, String dataSource, int driverId) {
        this.context = context;
        this.dataSource = dataSource;
        this.driverId = driverId;
        this.queryId = queryId;
        // The datasource may be absent when the manager is built, and then the query cache gets a
        // null quote character.
        Datasource ds = getDatasource();
        this.qCache = new QueryCache(ds == null ? null : ds.getTranslator().getColumnQuoteChar());
        
        // The logger name includes the datasource name, so that each datasource's manager logs
        // under its own category.
        log = LogManager.getLogger("History.SQLTags.PartitionManager." + dataSource + "_PMgr");
    }

    public Logger getLogger() {
        return log;
    }

    public QueryCache getQueryCache() {
        return qCache;
    }

    protected int getDriverId() {
        return driverId;
    }
    
    /**
     * Looked up by name on every call, so changes to the datasource take effect without rebuilding
     * the manager; the result is null when the name is unknown.
     */
    protected Datasource getDatasource() {
        return context.getDatasourceManager().getDatasource(dataSource);
    }
    
    @Override
    public void initialize() throws Exception {
    }

    @Override
    public void shutdown() {
    }

    @Override
    public Partition getPartition(long time,long windowSize) throws Exception{
        List<Partition> res = getPartitions(time, time, windowSize);
        return res == null || res.size() == 0 ? null : res.get(0);
    }

    @Override
    public List<Partition> getOlderPartitions(long time, long windowSize, int limit)throws Exception {
        String query = getQueryCache().getQuery("query_prev_partitions", STHTables.PARTITION_INDEX.queryPreviousPartitions());
        // A limit of zero or less leaves the query unlimited.
        if(limit > 0)
            query = getDatasource().getTranslator().applyLimit(query, limit);
        return runParititionQuery(query, getDriverId(), time, windowSize);
    }
    
	@Override
    public List<Partition> getPartitions(long start, long end, long windowSize) throws Exception {
        String query = getQueryCache().getQuery("query_partition", STHTables.PARTITION_INDEX.queryPartitionWithResolution());
        //note we're actually querying backwards and sending our end in as the first time
        List<Partition> res = runParititionQuery(query, getDriverId(), end, start, windowSize);
        List<Partition> ret = new ArrayList<Partition>();

        // This will step backwards through all the returned partitions, and if that partition
        // is superceded by another one, it chops off part or all of the previous partition, and
        // potentially throws it away.
        Partition previous = null;
        // Each row is compared with the last partition kept. A larger block size wins: the earlier
        // partition is removed, or its end is cut to cur's start. Otherwise cur keeps only the
        // part after previous's end. Example: previous 0 to 100 with block 0, and cur 80 to 200
        // with block 0, gives cur 100 to 200, kept if 100 is less than end. If cur instead has a
        // larger block size and starts at 50, previous becomes 0 to 50 and cur is kept whole.
        for (int i=0; i<res.size(); i++) {
            Partition cur = res.get(i);

            if (previous == null) {
                ret.add(cur);
            } else if (cur.getBlockSize() > previous.getBlockSize()) {
                // overlapping partitions favor the one with the larger block size
                if (cur.getStart() <= previous.getStart()) {
                    ret.remove(previous);
                } else if (cur.getStart() < previous.getEnd()){
                    previous.setEnd(cur.getStart());
                }
                ret.add(cur);
            } else if (cur.getEnd() > previous.getEnd()) {
                // cur extends past the end of previous, so trim its start to previous's end
                if (previous.getEnd() > cur.getStart()) {
                    cur.setStart(previous.getEnd());
                }
                
                if (cur.getStart() < end)
                    ret.add(cur);
            } else {
                // cur ends within previous, just drop it
                cur = null;
            }
            
            if (cur != null)
                previous = cur;
        }
        
        return ret;
    }
    
    /**
     * Closes the connection before logging. retVal is never null at the log line, because
     * loadPartitionsFromDS always returns a list.
     */
    protected List<Partition> runParititionQuery(String query, Object... params) throws Exception {
        List<Partition> retVal = null;
        SRConnection conn = null;
        long time = System.currentTimeMillis();
        try {
            conn = getDatasource().getConnection();
            
            Dataset data = conn.runPrepQuery(query, params);
            retVal = loadPartitionsFromDS(data);
        } finally {
            DBUtilities.close(conn, null);
        }

        if (getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("%sPartition query returning result set: %s Query: '%s' Params: [%s]",
                    queryId == null ? "" : "(id=" + queryId + ") ",
                    retVal.toString(),
                    query,
                    Arrays.toString(params)));
        }

        return retVal;
    }

    /**
     * Takes the first row only, and returns null when there are no rows or the data is null.
     */
    protected Partition loadPartitionFromDS(Dataset data) {
        List<Partition> temp = loadPartitionsFromDS(data);
        return temp.size() > 0 ? temp.get(0) : null;
    }

    /**
     * Expects the columns in this order: name, start, end, block size and flags. Null data gives
     * an empty list.
     */
    protected List<Partition> loadPartitionsFromDS(Dataset data) {
        List<Partition> retVal = new ArrayList<Partition>();
        if (data != null) {
            for (int row = 0; row < data.getRowCount(); row++) {
                Partition p = new Partition();
                p.setName((String)data.getValueAt(row, 0));
                p.setStart(TypeUtilities.toLong(data.getValueAt(row, 1)));
                p.setEnd(TypeUtilities.toLong(data.getValueAt(row, 2)));
                p.setBlockSize(TypeUtilities.toLong(data.getValueAt(row, 3)));
                p.setFlags(new Flags(TypeUtilities.toInteger(data.getValueAt(row, 4))));
                retVal.add(p);
            }
        }
        
        return retVal;
    }

    @Override
    public List<Partition> getMostRecentPartitions(int count, long windowSize) throws Exception {
        String query = getQueryCache().getQuery("query_recent_partitions", STHTables.PARTITION_INDEX.queryRecentPartitions());
        
        SRConnection conn = null;
        Dataset ds = null;
        try {
            conn = getDatasource().getConnection();
            ds = conn.runPrepLimitQuery(query, 1, getDriverId(), windowSize);
        } finally {
            DBUtilities.close(conn);
        }
        return loadPartitionsFromDS(ds);
    }

    @Override
    public void deleteOldParitions(long ageMS) throws Exception {
        long time = System.currentTimeMillis();
        String query = getQueryCache().getQuery("query_old_partitions", STHTables.PARTITION_INDEX.queryOldPartitions());
        
        time -= ageMS;
        List<Partition> toDelete = runParititionQuery(query, getDriverId(), time);
        if (toDelete != null && toDelete.size() > 0) {
            getLogger().info(String.format("Executing partition maintenance. Dropping Tag history partitions: %s", toDelete.toString()));
            
            // A connection is opened only when there is at least one partition to drop.
            SRConnection conn = getDatasource().getConnection();
            conn.setAutoCommit(false);
                    
            // The table name is put into the DROP statement with String.format, since a table name
            // can't be a bound parameter.
            String dropQuery = getQueryCache().getQuery("drop_partition", "DROP TABLE %s");
            String delRowQuery = getQueryCache().getQuery("drop_part_row", STHTables.PARTITION_INDEX.queryDeleteOldPartition());
            int driverId = getDriverId();
            // Each partition is dropped, unregistered and committed on its own. A failure is
            // logged and rolled back for that partition only, and the loop then goes on to the
            // next one.
            try {
                for (Partition p : toDelete) {
                    try {
                        conn.runUpdateQuery(String.format(dropQuery, p.getName()));
                        conn.runPrepUpdate(delRowQuery, driverId, p.getName());
                        conn.commit();
                        getLogger().debug(String.format("Partition '%s' deleted successfully.", p.getName()));
                    } catch (Exception e) {
                        getLogger().error(String.format("Error deleting partition '%s'.", p.getName()), e);
                        
                        try {
                            conn.rollback();
                        } catch (Exception ignore) {}
                    }
                }
            } finally {
                DBUtilities.close(conn, null);
            }
        } else {
            getLogger().debug("Tag History maintenance task ran and did not delete anything.");
        }
    }
    
    /**
     * Uses the index query directly, not through the query cache, and returns true when at least
     * one row matches this driver and name.
     */
    protected boolean partitionExists(String name) throws Exception {
        int driverId = getDriverId();
        SRConnection conn = null;
        
        try {
	        conn = getDatasource().getConnection();
	        
	        Dataset data = conn.runPrepQuery(STHTables.PARTITION_INDEX.queryPartitionByName(), driverId, name);
	        
	        return data != null && data.getRowCount() > 0;
        } finally {
        	DBUtilities.close(conn, null);
        }
    }
}
