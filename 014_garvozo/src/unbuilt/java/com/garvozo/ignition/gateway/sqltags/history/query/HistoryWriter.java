package com.garvozo.ignition.gateway.sqltags.history.query;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.StreamingDatasetWriter;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.TimestampColumn;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Manages the reading of data from tag historians and writing the results of this
 * data to the result set.
 *
 */
public class HistoryWriter implements QueryController {

    /**
     * Column 0 is always the timestamp column, and subclasses index data columns from 1 on that
     * basis.
     */
    public HistoryWriter(String queryId, StreamingDatasetWriter writer, TagHistoryQueryParams params) {
        this.queryId = queryId;
        this.params = params;
        this.columns = new ArrayList<>();
        this.columns.add(new TimestampColumn());
        this.writer = writer;
        
        // The maximum row write limit is the greatest of 1000, return_size * 4 and 3 x the query range in ms.
        this.maxRowLimit =  this.calculateMaxRowLimit();

        // Query flag 8: don't include purely interpolated rows
        this.noPureInterpRows = params.getQueryFlags().hasFlag(8);
        this.blockIdGenerator = new ModernBlockIdGenerator();
        this.calculateBlockSize();
    }

    protected long calculateMaxRowLimit() {
        // The range is taken as an absolute value, so a reversed start and end still gives a
        // positive limit.
        return Math.max(1000, Math.max(this.params.getReturnSize() * 4, Math.abs((this.params.getEndDate().getTime() - this.params.getStartDate().getTime()) * 3)));
    }
    
    protected Logger getLogger() {
        // The logger is created lazily under the instance lock so concurrent first calls share one
        // instance.
        synchronized (this) {
            if (this.log == null) {
                this.log = LogManager.getLogger("tags.history.query.ResultWriter");
            }
            return this.log;
        }
    }

    @Override
    public String getQueryId() {
        return this.queryId;
    }

    @Override
    public long getQueryStart() {
        return queryStart;
    }

    @Override
    public long getQueryEnd() {
        return queryEnd;
    }

    /**
     * Get the tick time (block boundary) that contains the given timestamp.
     * 
     * @param time a timestamp value
     * @return The boundary time stamp of the block boundary that ensues before the given time stamp.
     */
    public long getBlockId(long time) {
        return this.blockIdGenerator.getBlockId(time);
    }

    public void setQueryExecutor(HistoryQueryExecutor executor) {
        this.executor = executor;
    }

    /**
     * Add a new column to receive scan results. It is inserted into the linked
     * list sorted by its max available time.
     * 
     * @param column the new column to be added
     */
    protected void registerColumn(HistoryNode column) {
        this.columns.add(column);
        // Columns are kept both in registration order for row layout and in the time-sorted linked
        // list for the scan loop.
        this.insertInList(column);
    }
    
    protected List<HistoryNode> getColumns() {
        return this.columns;
    }

    /**
     * The executor must be initialized before its column nodes are read and registered.
     */
    protected void initLoader() throws Exception {
        this.executor.initialize();
        for(HistoryNode n : this.executor.getColumnNodes()) {
            this.registerColumn(n);
        }
    }
    
    /**
     * Initialize the individual columns. The
     * default implementation sizes the row buffers to the registered columns (the first one is the timestamp column).
     * @throws Exception
     */
    protected void initColumns() throws Exception {
        this.rowData = new Object[this.columns.size()];
        this.rowQuality = new QualityCode[this.columns.size()];
    }

    protected long getRowCount() {
        return this.rowCount;
    }
    
    protected void incrementRowCount() {
      this.rowCount++;
      // Throws once the count passes the limit, which aborts execute() and finishes the writer
      // with the error.
      if (this.rowCount > this.maxRowLimit) {
          throw new IllegalStateException(String.format("The maximum row limit (%d) has been reached for this query.", this.rowCount));
      }
    }

    public TagHistoryQueryParams getQueryParameters() {
        return this.params;
    }

    /**
     * Size in ms of a single result block (row window).
     */
    public long getBlockSize() {
        return this.blockWindowMS;
    }

    /**
     * True if no block window is used, indicating no aggregation is required
     */
    protected boolean isRawQuery() {
			return this.blockWindowMS <= 0;
    }

    protected void calculateBlockSize() {
        /*
         * Note: block size is determined from query parameters. subclasses may override this method to
         * change how the block size is calculated.
         */

        this.queryStart = params.getStartDate().getTime();
        this.queryEnd = params.getEndDate().getTime();

        // An empty range is widened by one ms so the block window and loop bounds are never zero.
        if(this.queryStart == this.queryEnd) {
            this.queryEnd++;
        }

        // A negative return size means raw output with no block window. A zero return size is
        // resolved later.
        if( this.params.getReturnSize() < 0 ) {
            this.blockWindowMS = -1;
        } else if ( this.params.getReturnSize() == 0 ) {
            // Resolved to the executor's effective window size in execute()
            this.blockWindowMS = 0;
        } else {
            // Rounds up, so the blocks cover the range. Example: a 1000 ms range with return size
            // 3 gives 334 ms blocks.
            this.blockWindowMS = (long) Math.ceil(1D*(this.queryEnd - this.queryStart) / this.params.getReturnSize());
        }

        this.blockId = this.queryStart;
    }

    public void setWriter(StreamingDatasetWriter writer) {
        this.writer = writer;
    }

    /**
     * Initializes the data loader and the columns, and resolves the block
     * window size if it wasn't given.<br><br>
     * <p>
     * Then reads the data and writes the result; if anything fails the result set is 
     * closed with an error.
     */
    public void execute() {
        try {
            // Loader first, because initColumns may size buffers from the registered columns.
            initLoader();
            initColumns();
            
            // The effective size from the executor is floored at 100 ms unless it is negative,
            // which leaves a raw query.
            if (this.blockWindowMS == 0) {
                this.blockWindowMS = executor.getEffectiveWindowSizeMS();
                if (this.blockWindowMS >= 0) 
                    this.blockWindowMS = Math.max(this.blockWindowMS, 100);
            }
            if (getLogger().isDebugEnabled())
                getLogger().debug(String.format("(id=%s) Using block window size of %s [%d ms].", 
                        getQueryId(), 
                        this.blockWindowMS == Integer.MAX_VALUE ? "MAX_VALUE (natural result set, no valid scan class data, raw query will be used)" : FormatUtil.formatDuration(this.blockWindowMS),
                        blockWindowMS));
            // This check must come after the zero resolution, because the executor can return
            // Integer.MAX_VALUE as a no-data marker.
            if(this.blockWindowMS == Integer.MAX_VALUE) {
                // No scan class data could be found, fall back to a raw query
                this.blockWindowMS = -1;
            }
            
            readData();
            
            // Write the last bit of data
            finalizeWriter();

        } catch (Exception e) {
            getLogger().error(String.format("%sError executing historical tag read.", 
                    getLogger().isDebugEnabled() ? "(id=" + getQueryId() + ") " : ""), e);

            // Return any error to an already open result
            writer.finishWithError(e);
        }
    }



    /**
     * Initializes the result dataset with the column names and types. Aliases, when
     * given, are used as column names; if there is one more alias than paths, the
     * first alias names the timestamp column.
     */
    protected void initializeWriter() {
        String[] names = new String[this.columns.size()];
        Class<?>[] types = new Class[this.columns.size()];
        
        // If aliased labels were sent in, use those instead for prettier column headers
        List<String> aliases = this.params.getAliases();
        boolean aliasTS = false;
        // Same convention as the subclasses, where an alias list longer than the path list starts
        // with a timestamp alias.
        if (aliases != null && aliases.size() > getQueryParameters().getPaths().size())
           aliasTS = true;      // Assume first alias column is the timestamp column label
        
        names[0] = aliasTS && !StringUtils.isBlank(aliases.get(0)) ? aliases.get(0) : columns.get(0).getName();
        types[0] = this.columns.get(0).getDataType().getJavaType();
        
        for(int i=1; i < this.columns.size(); i++) {
           // Without a timestamp alias, data column i uses alias i-1.
           int aliasNdx = aliasTS ? i : i-1;   // account for possible timestamp alias
           if (aliases == null || aliases.size() <= aliasNdx || StringUtils.isBlank(aliases.get(aliasNdx)) )
              names[i] = this.columns.get(i).getName();
           else
              names[i] = aliases.get(aliasNdx); 
            types[i] = this.columns.get(i).getDataType().getJavaType();
        }

        if (getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("(id=%s) Result dataset initialized with the following columns/data types: [%s]/[%s]", 
                    getQueryId(), Arrays.toString(names), Arrays.toString(types)));
        }
        this.writer.initialize(names, types, true, -1);
    }

    /**
     * Writes out the remaining blocks up to the query end time for non-raw queries,
     * then finishes the writer.
     * @throws IOException 
     */
    protected void finalizeWriter() throws IOException {
        // Read through the rest of the data pulling rows that are not filled
        if( !this.isRawQuery() ) {
            long oldRowCnt = this.getRowCount();
            long opStart = System.currentTimeMillis();
            
            // Fills every remaining block up to queryEnd, so aggregate results have one row per
            // block even where no source data arrived.
            while(this.blockId < this.queryEnd ) {
                this.commitRows();  // clamp the current block in all tags
                this.advanceBlockEnd();
            }
            
            if (getLogger().isDebugEnabled())
                getLogger().debug(String.format("(id=%s) %d additional rows where written as part of the dataset finalization, and took %s.", getQueryId(), this.getRowCount() - oldRowCnt, FormatUtil.formatDurationSince(opStart)));
        }
        
        // Raw queries skip the fill, because they only emit rows at actual data timestamps.
        this.writer.finish();
    }
    
    /**
     * Marks all columns as completed up to the given time.
     */
    protected void markCompletedTo(long time) {
        // Includes the timestamp column and lets each node release data at or before the time.
        for(HistoryNode n : this.columns) {
            n.markCompleted(time);
        }
    }

    /**
     * Read all of the data from the source tags historian and
     * initializes the write to the dataset.
     * @throws Exception
     */
    private void readData() throws Exception {
        long opStart = System.currentTimeMillis();

        if(this.executor == null) {
            throw new Exception("Historical data loader not properly instantiated.");
        }

        try {
            this.executor.startReading();
            // The writer is initialized only after reading has started, so column data types may
            // be known by then.
            this.initializeWriter();
            
            while(this.blockId <= this.queryEnd && this.executor.hasMore()) {
                // Query until all data in range is read in all columns on this loop
                long lastTime = this.executor.processData();
                
                if (this.isRawQuery()) {
                    // We can write directly from the source data. Look at each data point in order of the minimum available time over all registered columns.
                    // ALL columns will be sampled every time.
                    long curTime = this.colList.getNext().maxAvailableTime();
                    // Stops at a non-positive time or at data beyond what this processing pass has
                    // loaded.
                    while(curTime > 0 && curTime <= lastTime) {
                        // ALL data points will be returned regardless of quality or how many aggregates are being returned
                        this.blockId = curTime;
                        this.commitRows();
                        // Marking completion must follow the commit so the next getNext() yields a
                        // later timestamp. Without it the loop would repeat the same time forever.
                        this.markCompletedTo(curTime);
                        curTime = this.colList.getNext().maxAvailableTime();
                    }
                } else {
                    // Aggregate queries will only sample each column if it receives a value in the data window read from remote services
                    while((this.blockId < lastTime) && (this.blockId <= this.colList.getNext().maxAvailableTime()) && (this.blockId <= this.queryEnd)) {
                        this.commitRows();
                        this.advanceBlockEnd();
                    }
                
                }
            }
            
        } finally {
            // Reading is always ended, even when processing or writing throws.
            this.executor.endReading();
        }
        
        if (getLogger().isDebugEnabled())
            getLogger().debug(String.format("(id=%s) Write of %d rows took %s. More rows may be written to fill in requested result size.", 
                    getQueryId(), getRowCount(), FormatUtil.formatDurationSince(opStart)));
    }

    protected Object[] rowData;
    protected QualityCode[] rowQuality;
    
    /**
     * Writes one or more rows for the current block. Each level takes the next stacked value, and
     * levels continue while any column reports more.
     */
    protected void commitRows() throws IOException 
    {
        boolean anyHasMore = true;
        int level = -1;
        boolean interpRow = true;
        while( anyHasMore ) {
            anyHasMore = false;
            level++;
            for(int i=0; i<this.columns.size(); i++) {
                this.rowData[i] = this.columns.get(i).getValue( this.blockId, level );
                this.rowQuality[i] = this.columns.get(i).getQuality();
                // A row counts as purely interpolated only if every column, including the
                // timestamp, reports interpolation.
                interpRow = interpRow && this.columns.get(i).wasValueInterpolated();
                anyHasMore = anyHasMore || this.columns.get(i).hasMore();
            }
            
            if (interpRow && this.noPureInterpRows) {
                if (getLogger().isTraceEnabled()) {
                    getLogger().trace(String.format("(id=%s) Skipping purely interpolated row: [%s]/[%s]", 
                            getQueryId(), Arrays.toString(rowData), Arrays.toString(rowQuality)));
                }
                // A skipped interpolated row also ends the levels for this block, so later levels
                // are dropped too.
                anyHasMore = false;
                continue;
            }
            
            if (getLogger().isTraceEnabled()) {
                getLogger().trace(String.format("(id=%s) Writing result row: [%s]/[%s]", 
                        getQueryId(), Arrays.toString(rowData), Arrays.toString(rowQuality)));
            }
            
            this.writer.write( this.rowData, this.rowQuality );
            this.incrementRowCount();
        }
    }
    
		protected void advanceBlockEnd() {
			  // Only valid for a positive window. In raw mode blockId is set directly from data
			  // times instead.
			  this.blockId += this.blockWindowMS;
		}
    
    /**
     * Any column that can be updated independently should be added to this list
     * so that the scan loop knows to check to see if this column has more data.
     * This means that any column that may contain secondary or +1 present values
     * should be in this list.
     * 
     * The list starts at the colList head node and is sorted by max available time;
     * the last node's next pointer is null.
     */
    protected void insertInList(HistoryNode node) {
        // advance current to the last node whose next column has a MaxTS smaller than the new column, or the end
        HistoryNode cur = colList;
        // The list is kept in ascending max available time. A new node goes before the first node
        // whose time is equal or later, so ties insert ahead of existing nodes.
        for( ; cur.getNext() != null; cur = cur.getNext() ) 
            if( cur.getNext().maxAvailableTime() >= node.maxAvailableTime() )
                break;
        
        node.setPrevious(cur);
        node.setNext(cur.getNext());
        cur.setNext(node);
        if (node.getNext() != null) 
           node.getNext().setPrevious(node);
    }

    // ===================== Protected State =====================
    
    String queryId;
    TagHistoryQueryParams params;
    StreamingDatasetWriter writer;
    HistoryQueryExecutor executor = null;
    long queryStart;
    long queryEnd;
    long blockWindowMS;  // Maximum size in ms to put into a single row
    long blockId = 0;
    BlockIdGenerator blockIdGenerator;
    boolean noPureInterpRows = false;
    protected Set<Integer> scSet = null;

    protected List<HistoryNode> columns;
    protected HistoryNode colList = new ListHead();

    // Keep track of row counts so we can throw an error if we exceed the max row threshold
    private long rowCount = 0;
    /**
     * Replaced in the constructor by the computed limit.
     */
    private long maxRowLimit = Integer.MAX_VALUE;
    
    protected Logger log;

    protected static interface BlockIdGenerator {
        public long getBlockId(long time);
    }

    protected class LegacyBlockIdGenerator implements BlockIdGenerator {
            public long getBlockId(long time) {
                long incBlockId;
                if (params.getReturnSize() == 1) {
                    // With a single return value every time maps to the query end.
                    return queryEnd;
                } else if (blockWindowMS > 0) {
                    // Times between the start and the current block stay in the current block.
                    if (time >= queryStart && time <= blockId)
                        incBlockId = blockId;
                    else {
                        double multiple = 0;
                        if (time >= queryStart) {
                            // Rounds up to the next boundary. Example: start 0, window 100, time
                            // 250 maps to 300.
                            multiple = Math.floor((time - queryStart) / blockWindowMS);
                            if ((time - queryStart) % blockWindowMS != 0)
                                multiple++;
                        }
                        incBlockId = queryStart + blockWindowMS * (long) multiple;
                    }
                } else
                    incBlockId = time;
                return incBlockId;
        }
    } 

    protected class ModernBlockIdGenerator implements BlockIdGenerator {
        public long getBlockId(long time) {
            // A zero id marks times before the start, which cannot be told apart from a real block
            // id of 0.
            if (time < queryStart) return 0;
            if (params.getReturnSize() == 1)
                return time < queryEnd ? queryStart : queryEnd;
            // Times past the end clamp to the end.
            if (time > queryEnd) return queryEnd;
            if (blockWindowMS > 0) {
                double multiple = 0;
                if (time >= queryStart) {
                    // Rounds down, unlike the legacy generator. Example: start 0, window 100, time
                    // 250 maps to 200.
                    multiple = Math.floor((time - queryStart) / blockWindowMS);
                }
                return queryStart + blockWindowMS * (long) multiple;
            }
            return time;
        }
    }
    
    protected class ListHead implements HistoryNode {
        private HistoryNode next;
        
        /**
         * The head delegates to the first node, so colList.getNext() gives the earliest column. An
         * empty list reports Long.MAX_VALUE.
         */
        public long maxAvailableTime() { return this.next==null ? Long.MAX_VALUE : this.next.maxAvailableTime(); }
        public void setNext(HistoryNode node) { this.next = node; }
        public HistoryNode getNext() { return this.next; }
        public HistoryNode getPrevious() { return null; }
        public void setPrevious(HistoryNode node) {}
        public String getName() { return this.next==null ? null : this.next.getName(); }
        public DataTypeClass getDataType() { return this.next==null ? null : this.next.getDataType(); }
        public boolean wasValueInterpolated() { return this.next==null ? false : this.next.wasValueInterpolated(); }
        public Object getValue(long timestamp, int level) { return this.next==null ? null : this.next.getValue( timestamp, level ); }
        public QualityCode getQuality() { return this.next==null ? null : this.next.getQuality(); }
        public boolean hasMore() { return this.next==null ? false : this.next.hasMore(); }
        public void markCompleted(long time) {}
        
        public void printList() {
            StringBuilder b = new StringBuilder();
            for(HistoryNode n = this.next; n != null; n = n.getNext()) {
                b.append(n.getName()).append("[")
                    .append(n.getPrevious() == null || n.getPrevious().getPrevious() == null ? "NULL/HEAD" : n.getPrevious().getName()).append(",")
                    .append(n.getNext() == null ? "null" : n.getNext().getName()).append("],");
            }
            System.out.println(b.toString());
        }
    }
}
