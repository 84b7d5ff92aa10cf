package com.garvozo.ignition.gateway.sqltags.history.query.columns;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.util.TimelineList;
import com.garvozo.ignition.gateway.sqltags.history.query.AbstractHistoryNode;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoricalValue;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;
import com.garvozo.ignition.gateway.sqltags.history.query.SCExecMap;
import com.garvozo.ignition.gateway.sqltags.history.query.SCExecRecord;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.DataWindow;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.LastValueWindow;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.MinMaxAggWindow;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.NumericalAvgAggWindow;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.SeedValueWindow;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.SumAggWindow;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.TimeWeightAvgWindow;

import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * Models an individual column inside a query response.
 *
 * Values are grouped into data windows, one per block. The value for a window is determined by:
 *  1) size of the window
 *  2) configured interpolation mode (eg analog, discrete, etc)
 *  3) configured aggregation mode (eg min/max, sum, average, etc)
 */
public class HistoryColumn extends AbstractHistoryNode implements DSHistoryColumn {

    /**
     * Shared fallback returned when no scan class record can be found, so callers never get null
     * from the lookup.
     */
    private final static SCExecRecord EMPTY_SCE = new SCExecRecord();
    private DataTypeClass typeClass = null;
    private QueryController controller;
    private long queryEnd;
    private boolean validateSCE = true;
    
    LinkedList<DataWindow> values = new LinkedList<DataWindow>();
    TimelineList<InterpolationMode> interpTimeline;
    TimelineList<Integer> scTimeline;
    SCExecMap scMap;
    /**
     * Defaults to time-weighted average unless setAggregationMode is called.
     */
    Aggregate aggregationMode = AggregationMode.Average;
    boolean preventInterpolation = false;

    /**
     * Block time whose quality is cached in lockedQuality; getQuality reuses it only when asked
     * for this same time.
     */
    private long lockedTime = 0;
    private DataQuality lockedQuality = DataQuality.UNKNOWN;
    private boolean hasMore = false;
    private final Logger log;

    /**
     * Initializes a new instance of HistoryColumn with the specified column name
     *
     * @param name the column name
     * @param queryLogger query log
     */
    public HistoryColumn(String name, Logger queryLogger) {
        super(name);
        this.log = queryLogger;
    }

    /**
     * Initializes a new instance of HistoryColumn with the specified column name and data type class
     *
     * @param name the column name
     * @param type the data type class
     * @param queryLogger query log
     */
    protected HistoryColumn(String name, DataTypeClass type, Logger queryLogger) {
        this(name, queryLogger);
        this.typeClass = type;
    }

    /**
     * Initializes a new instance of HistoryColumn with the specified column name and data type class
     *
     * @param name the column name
     * @param type the data type class
     */
    protected HistoryColumn(String name, DataTypeClass type) {
        this(name, type, null);
    }
    
    /**
     * Sets the query controller for this column
     *
     * @param controller query controller
     */
    public void setQueryController(QueryController controller) {
        // Must be called before updateValue or getValue, since both read the controller without a
        // null check.
        this.controller = controller;
        queryEnd = controller.getQueryParameters().getEndDate().getTime();
        // Query flag 4 turns off scan class execution validation
        validateSCE = !controller.getQueryParameters().getQueryFlags().hasFlag(4);
    }

    @Override
    public void setInterpolationModeTimeline(TimelineList<InterpolationMode> value) {
        interpTimeline = value;
    }

    @Override
    public void setScanClassIdTimeline(TimelineList<Integer> value) {
        this.scTimeline = value;
    }

    @Override
    public void setScanClassExecutionMap(SCExecMap map) {
        this.scMap = map;
    }

    @Override
    public DataTypeClass getDataType(){
        // An unset type reads as Integer, so callers always get a non-null type.
        return typeClass == null ? DataTypeClass.Integer: typeClass;
    }

    @Override
    public void setDataType(DataTypeClass value) {
        // Conflicting types widen: Float wins over anything, then Integer, otherwise String. For
        // example, Integer then Float gives Float, and String then DateTime gives String.
        if (typeClass == null || typeClass == value)
            typeClass = value;
        else {
            // If the value already has a type set and it's not equal to what it's
            // being set to now.. then alter it.
            if (typeClass == DataTypeClass.Float || value == DataTypeClass.Float) {
                value = DataTypeClass.Float;
            } else if (typeClass == DataTypeClass.Integer || value == DataTypeClass.Integer) {
                value = DataTypeClass.Integer;
            } else {
                value = DataTypeClass.String;
            }
            if(log != null && log.isDebugEnabled()) {
                log.debug(String.format("Multiple types registered for column '%s'. Data will be returned using type class '%s'", getName(), value.name()));
            }
            typeClass = value;
        }
    }

    /**
     * Determine if a specified time corresponds to an initial seed value
     *
     * @param time the time
     * @return true if the specified time is a seed value
     */
    protected boolean isSeedValue(long time) {
        // Times at or before the query start count as seed values, including the start instant
        // itself.
        return time <= controller.getQueryParameters().getStartDate().getTime();
    }

    /**
     * Determines if interpolation is supported on this column
     *
     * @return true if interpolation is supported on this column
     */
    protected boolean canInterpolate() {
        // Query flag 8 turns off interpolation
        return typeClass != null &&
                (typeClass == DataTypeClass.Integer || typeClass == DataTypeClass.Float) &&
                !(controller.getQueryParameters().getQueryFlags().hasFlag(8));
    }

    @Override
    public void setErrored(DataQuality code) {
        super.setErrored(code);
        // An errored column with no type still gets Integer, so getValue's coercion and
        // getDataType have a type.
        if(typeClass == null)
            this.typeClass = DataTypeClass.Integer;
    }

    /**
     * Sets the aggregation mode for this column
     *
     * @param mode the aggregation mode
     */
    public void setAggregationMode(Aggregate mode) {
        aggregationMode = mode;
    }

    /**
     * Gets the interpolation mode applied to the specified timestamp
     *
     * @param time the timestamp
     * @return the interpolation mode
     */
    protected InterpolationMode getInterpolationModeAt(long time) {
        if (!canInterpolate())
            return InterpolationMode.Discrete;
        // A missing timeline or no closest entry falls back to Discrete.
        InterpolationMode ret = interpTimeline == null ? null : interpTimeline.getClosest(time);
        return ret == null ? InterpolationMode.Discrete : ret;
    }

    /**
     * Gets the scan class execution record for the specified timestamp
     *
     * @param time the timestamp
     * @return the scan class execution record
     */
    protected SCExecRecord getScanClassRecordAt(long time) {
        Integer id = scTimeline == null ? null : scTimeline.getClosest(time);
        SCExecRecord ret = id == null || scMap == null ? null : scMap.get(id);
        return ret == null ? EMPTY_SCE : ret;
    }

    /**
     * Creates a aggregation window that ends at the specified block id. The size of the window is specified
     * by the sample size
     *
     * @param blockId the ending block id
     * @param sampleSize the window size
     * @return the data window
     */
    protected DataWindow createAggregationWindow(long blockId, long sampleSize) {
        // The window covers the sampleSize milliseconds ending at blockId; for example, block
        // 60000 with size 10000 gives 50000 to 60000.
        long start = blockId - sampleSize;
        boolean seedValue = isSeedValue(blockId);

        // Sum is built here only for non-seed blocks on columns that are not String or DateTime;
        // other Sum cases fall through to the last-value rules.
        if (AggregationMode.Sum.getId() == aggregationMode.getId() && sampleSize >= 0 && !seedValue
                && typeClass != DataTypeClass.String && typeClass != DataTypeClass.DateTime)
            return new SumAggWindow(start, blockId);

        // A negative size, a seed block, LastValue mode, or a String or DateTime column cannot be
        // aggregated numerically, so a single value is kept instead.
        if (  sampleSize < 0
           || seedValue
           || aggregationMode.equals(AggregationMode.LastValue)
           || typeClass == DataTypeClass.String
           || typeClass == DataTypeClass.DateTime
           ) {
                return seedValue ?
                       new SeedValueWindow(controller.getQueryParameters().getStartDate().getTime()) :
                       new LastValueWindow(blockId - sampleSize, blockId);
        }

        int aggId = aggregationMode.getId();

        if (AggregationMode.MinMax.getId() == aggId)
            return new MinMaxAggWindow(start, blockId);

        if (AggregationMode.Minimum.getId() == aggId)
            return new MinMaxAggWindow.MinAggregationWindow(start, blockId);

        if (AggregationMode.Maximum.getId() == aggId)
            return new MinMaxAggWindow.MaxAggregationWindow(start, blockId);

        if (AggregationMode.Average.getId() == aggId)
            return new TimeWeightAvgWindow(start, blockId);

        if (AggregationMode.Sum.getId() == aggId)
           return new SumAggWindow(start, blockId);

        // Any mode not matched above falls back to a plain numerical average.
        return new NumericalAvgAggWindow(start, blockId);
    }

    @Override
    public void updateValue(HistoricalValue value) {
        long blockId = controller.getBlockId(value.getTimestamp());
        long blockSize = controller.getBlockSize();
        
        // Windows are appended in time order, so only the last one can still take the incoming
        // value.
        DataWindow cur = values.size() == 0 ? null : values.getLast();
        
        // A value past the current window's end opens a new window. The old window is finalized
        // with that value, and its exit value seeds the new window's entry.
        if(cur == null || cur.getEndTime() < blockId) {
            DataWindow next = createAggregationWindow(blockId, blockSize);
            values.add(next);
            
            if(cur != null) {
                cur.finalize(value);
                next.initialize(cur.getExitValue());
            }

            cur = next;
        }
        
        long valTimestamp = value.getTimestamp();
        cur.addValue(value);

        // A zero next-available time appears to ask for further data when interpolating; discrete
        // columns report none with Long.MAX_VALUE.
        if(getInterpolationModeAt(valTimestamp) == InterpolationMode.Discrete || !canInterpolate()) {
            setNextAvailableTime(Long.MAX_VALUE);
        } else {
            long time = value.getTimestamp();
            setNextAvailableTime(0);
        }
    }

    /**
     * Rollup's the data blocks such that the specified block id is within the first window
     *
     * @param blockId the block id
     */
    protected void adjustDataBlocksTo(long blockId) {        
        // Drops earlier windows until the second window ends after blockId, then puts the last
        // dropped one back at the front. Windows before the requested block are discarded for
        // good, so block ids must be asked for in non-decreasing order.
        DataWindow first = values.poll();
        DataWindow second = values.peek();
        
        while(second != null && second.getEndTime() <= blockId) {
            first = values.poll();
            second = values.peek();
        }
        
        values.addFirst(first);
    }
    
    public boolean isInterpolatedAt(long blockId) {
        if(isErrored())
            return false;

        adjustDataBlocksTo(blockId);
        
        DataWindow first = values.peek();
        
        // True when no window exists or blockId falls outside the first window's span.
        return first == null || first.getEndTime() < blockId || first.getStartTime() >= blockId;
    }
    
    public Object getValue(long blockId, int level) {
        if(isErrored())
            return null;

        boolean preventHasMore = false;
        // A deeper level is only served while the previous call reported more values; otherwise it
        // falls back to level 0 and hasMore is forced off.
        if (level > 0 && !hasMore) {
            level = 0;
            preventHasMore = true;
        }
        
        Object retVal = null;

        adjustDataBlocksTo(blockId);

        DataWindow first = values.poll();
        DataWindow second = values.peek();
        values.addFirst(first);
        
        // If there are no values available, bail early
        lockedTime = blockId;
        // Blocks before the first window ends, or blocks in the future, have no value; the quality
        // is set to UNKNOWN and cached for this block.
        if(first == null || blockId < first.getEndTime() || blockId > System.currentTimeMillis()) {
            lockedQuality = DataQuality.UNKNOWN;
            hasMore = false;
            return null;
        }

        SCExecRecord execRec = getScanClassRecordAt(blockId);
        // A rate of Integer.MAX_VALUE means the interpolation spans the whole gap between windows.
        int scrate = execRec == null ? 0 : execRec.getRate(blockId);

        // At level 0, blocks at/before the start of the query or past the end of the first window
        // are interpolated, or take the window's exit value.
        boolean isInterpWindow = (blockId <= controller.getQueryParameters().getStartDate().getTime() || blockId > first.getEndTime()) && level == 0;
        boolean fullRangeInterpolation = false;

        InterpolationMode interpMode = getInterpolationModeAt(blockId);
        boolean doInterpolate = isInterpWindow && interpMode != InterpolationMode.Discrete;
        
        if (interpMode == InterpolationMode.Analog_Compressed || scrate == Integer.MAX_VALUE) {
            fullRangeInterpolation = true;
        }

        // Interpolation only happens toward a next window whose entry value has good quality;
        // otherwise the exit value is held.
        if (doInterpolate && second != null && second.getEntryValue().getQuality().isGood()) {
            // Without full-range interpolation, the ramp starts one scan period before the next
            // window ends. For example, an end of 20000 with a rate of 1000 starts at 19000.
            long interpStartTS = fullRangeInterpolation ? first.getEndTime() : (second.getEndTime() - scrate);
            hasMore = false;

            Object val = first.getExitValue().getValue();
            DataQuality qual = DataQuality.worstOf(first.getExitValue().getQuality(), second.getEntryValue().getQuality());

            // Before the interpolation start, the previous value is held.
            if (blockId < interpStartTS) {
                retVal = val;
            } else {
                Double v1 = TypeUtilities.toDouble(val);
                Double dV = TypeUtilities.toDouble(second.getEntryValue().getValue()) - v1;
                // This is the fraction of the ramp elapsed. For example, a start of 19000, an end
                // of 20000 and a block of 19500 give 0.5, so the result lands halfway between the
                // two values.
                Double dT = (double) (blockId - interpStartTS) / (second.getEndTime() - interpStartTS);
                retVal = v1 + (dV * dT);
            }
            
            lockedQuality = qual;
        } else if (isInterpWindow) {
            HistoricalValue lastVal = first.getExitValue();
            lockedQuality = lastVal == null ? DataQuality.UNKNOWN : lastVal.getQuality();
            retVal = lastVal == null ? null : lastVal.getValue();
            hasMore = false;
        } else {
            HistoricalValue val = first.getValue(level);
            // A non-interpolated block reads the window's value at the requested level; level 0 is
            // the primary value.
            lockedQuality = val.getQuality();
            retVal = val.getValue();
            hasMore = first.hasMore(level) && !preventHasMore;
        }

        if (validateSCE) {
            // When validation is on, a block whose scan class was not executing is downgraded to
            // STALE.
            lockedQuality = DataQuality.worstOf(lockedQuality,
                    execRec != null && execRec.isGoodAt(blockId) ? lockedQuality : DataQuality.STALE);
        }

        // Values without a following block inside the query range are marked provisional.
        if (second == null || second.getEndTime() > queryEnd) {
            lockedQuality = DataQuality.worstOf(DataQuality.GOOD_PROVISIONAL, lockedQuality);
        }

        // The result is coerced to the column's type, so a column that widened to Float returns
        // doubles even for integer samples.
        return TypeUtilities.coerce(retVal, typeClass.getJavaType());
    }

    public DataQuality getQuality(long timestamp) {
        if(isErrored())
            return getErrorCode();
        
        // Recomputes only for a new time; this call updates lockedQuality as a side effect and
        // also resets the window list.
        if(timestamp != lockedTime) {
            getValue(timestamp, 0);
        }
        
        return lockedQuality;
    }

    public boolean hasMore() {
        if(isErrored())
            return false;

        return hasMore;
    }
}
