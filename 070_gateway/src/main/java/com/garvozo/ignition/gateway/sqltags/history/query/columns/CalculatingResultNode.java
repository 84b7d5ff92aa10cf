/*
 * Aggregates one series of history samples into fixed-size time blocks and serves the finished
 * block results by block start time. processValue feeds each sample to the Interpolator, closes
 * any blocks the sample has moved past, and passes the values just before and at the sample time
 * to the AggregationFunction. finishAggregationWindow closes a block by feeding the interpolated
 * value at its last millisecond, queues the result, and opens the next block with the value at its
 * boundary. getValue closes blocks up to the requested one, then pops queued results until it
 * reaches that block.
 */
package com.garvozo.ignition.gateway.sqltags.history.query.columns;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.AggregationFunction;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.BlockContext;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.Interpolator;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.ProcessedValue;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.QueryContext;

import java.util.Arrays;
import java.util.LinkedList;

import org.jspecify.annotations.Nullable;

/**
 * A {@link ValueBasedResultNode} that aggregates incoming values into blocks using an
 * {@link AggregationFunction}.
 */
public class CalculatingResultNode extends AbstractResultNode implements ValueBasedResultNode {

    private static final LoggerEx logger = LoggerEx.newBuilder()
        .build("tags.history.query.ColumnProcessor");

    private static final LoggerEx aggLogger = LoggerEx.newBuilder()
        .build("tags.history.query.ColumnProcessor.Aggregate");

    QueryController controller;
    LinkedList<BlockResult> results = new LinkedList<>();
    /**
     * Placeholder with block id -1 holding a stale value, so the first getValue call always pops
     * past it.
     */
    BlockResult curResult = new BlockResult(-1, new QualifiedValue[]{QualifiedValue.STALE.derive()}, false, false);
    AggregationFunction aggFunc;
    Interpolator interpolator;

    /**
     * Start time of the block being aggregated; 0 means no block has been opened yet and the next
     * window to close is the seed.
     */
    long currentBlock = 0;
    int currentBlockId = 0;
    /**
     * Counts real samples in the current block; a closed block with a count of zero is stored as
     * interpolated.
     */
    int rawValuesInBlock = 0;
    boolean finalized = false;

    ProcessedValue lastRaw;
    BlockContext blockContext;
    QueryContext queryContext;

    boolean blockHasProvisional = false;


    public CalculatingResultNode(String name, QueryController controller) {
        super(name);
        setController(controller);
    }


    public void setAggregationFunction(AggregationFunction func) {
        this.aggFunc = func;
    }

    public void setInterpolator(Interpolator value) {
        this.interpolator = value;
    }


    /**
     * Resets currentBlock to 0 and builds a first BlockContext spanning one block from query start
     * with id 0; results already queued are not cleared.
     */
    protected void setController(QueryController controller) {
        this.controller = controller;
        currentBlock = 0;

        blockContext = new BlockContext(
                controller.getQueryStart(),
                controller.getQueryStart() + controller.getBlockSize(),
                0,
                null, null);
        queryContext = new QueryContext(controller, aggLogger);
    }

    protected void logAggValue(long ts, ProcessedValue v) {
        if (aggLogger.isTraceEnabled()) {
            aggLogger.tracef("(id=%s) %s Aggregate: %s - %s", controller.getQueryId(), getName(), ts, v);
        }
    }

    protected boolean valueIsProvisional(@Nullable ProcessedValue value) {
        return value != null && QualityCode.Good_Provisional.equals(value.getQuality());
    }

    protected boolean valueInterpolated(@Nullable ProcessedValue v) {
        return v != null && v.isInterpolated();
    }




    /**
     * Example with query start 1000 and block size 500: the first call is the seed, closing at 999
     * and discarding its result, then opening block 1000. The next call closes at 1499, stores the
     * result under id 1000 and opens block 1500. The value at a window's end is passed to process
     * with true, and the opening value with false.
     */
    protected void finishAggregationWindow() {
        boolean isSeedBlock = currentBlock == 0;

        // The "id" of the current block is the absolute time
        // of the first timestamp contained in the block. For the very
        // first block this is the query start value
        long currentId = currentBlock;

        // end of block boundary is exclusive, so subtract 1 to get last ms in block
        long nextBlock = isSeedBlock ? controller.getQueryStart() : currentBlock + controller.getBlockSize();
        // last value in block
        ProcessedValue boundingValue = interpolator.getValueAt(Math.max(0L, nextBlock - 1));

        logAggValue(nextBlock - 1, boundingValue);

        QualifiedValue[] values = aggFunc.process(boundingValue, valueInterpolated(boundingValue), true, blockContext, queryContext);

        // The seed block's result is discarded. A block without raw values is marked as interpolated.
        blockHasProvisional = blockHasProvisional || valueIsProvisional(boundingValue);

        if (!isSeedBlock) {
            BlockResult newResult = new BlockResult(currentBlock, values, rawValuesInBlock == 0, blockHasProvisional);
            results.add(newResult);
        }


        // increment currentBlock to new block (which also now is the block start of the following block)
        currentBlock = nextBlock;
        rawValuesInBlock = 0;
        // The new context carries the last raw value and the closed block's results into the next
        // block's processing.
        blockContext = new BlockContext(currentBlock, currentBlock + controller.getBlockSize(), currentBlockId++, lastRaw, values);
        boundingValue = interpolator.getValueAt(nextBlock);
        boolean vInterpolated = valueInterpolated(boundingValue);

        // see if boundingValue was an actual value at this time or not; this drives interpolation status
        if (boundingValue != null && boundingValue.getTimestampMS() == nextBlock && !vInterpolated) {
            rawValuesInBlock++;
        }


        aggFunc.process(boundingValue, vInterpolated, false, blockContext, queryContext);
        // Assigned rather than or-ed, so the provisional flag restarts with the new block's
        // opening value.
        blockHasProvisional = valueIsProvisional(boundingValue);

        if (logger.isTraceEnabled()) {
            logger.tracef("(id=%s) Finished window %s (block %d). Resulting values: %s",
                          controller.getQueryId(), currentId, currentBlockId - 1, Arrays.toString(values));
        }
    }



    /**
     * blockId is a block start time, compared directly with currentBlock. The catch-up loop also
     * runs when currentBlock equals blockId, so the requested block itself is closed and queued
     * before the lookup. The data type must be set before a value is found, since the result is
     * coerced to the Java type of type.
     */
    @Override
    public Object getValue(long blockId, int level) {
        if (isErrored()) {
            return null;
        }

        /*****************
         * Catch up the aggregation state to the requested block
         */
        while (currentBlock <= blockId) {
            finishAggregationWindow();
        }



        /*****************
         * Pop any stale results off the front of the queue
         */
        while ((curResult == null || curResult.getBlockId() < blockId) && !results.isEmpty()) {
            curResult = results.pop();
        }

        /******************
         * If we get here, we've discarded any blocks with ids less than blockId, so we want to return
         * not found unless the head is >= blockId in specific
         */
        if (curResult != null && curResult.getBlockId() < blockId) {
            curResult = null;
        }

        logger.tracef("(id=%s) Retrieving value for block %s, level %d. Current block: %s",
                      controller.getQueryId(), blockId, level, curResult);
        // If the desired block/level is available then return it, otherwise not found
        return curResult == null ? null : TypeUtilities.coerce(curResult.getValue(level), type.getJavaType());
    }

    @Override
    public QualityCode getQuality() {
        if (isErrored()) {
            return getErrorCode();
        }

        // Quality reflects the level last read through getValue, combined with the block's
        // provisional flag.
        return curResult == null ? QualityCode.Bad_NotFound : curResult.getQuality();
    }

    @Override
    public boolean hasMore() {
        // True while the current block has levels beyond the one last read.
        return !isErrored() && curResult != null && curResult.hasMore();
    }

    @Override
    public boolean wasValueInterpolated() {
        return curResult != null && curResult.isInterpolated();
    }

    @Override
    public void processValue(QualifiedValue value) {
        if (finalized) {
            throw new IllegalArgumentException(String.format("The column '%s' cannot accept data, " +
                                                             "it has already been closed.", getName()));
        }

        long valueTS = value.getTimestamp().getTime();
        // The interpolator is updated before windows are closed, so a sample exactly on a block
        // boundary is already visible when finishAggregationWindow opens that block with it.
        interpolator.update(value);
        long incomingBlock = controller.getBlockId(valueTS);

        logger.tracef("(id=%s) Processing incoming value '%s' for block id '%s'", controller.getQueryId(),
                      value, incomingBlock);
        while (currentBlock < incomingBlock) {
            finishAggregationWindow();
        }

        if (currentBlock <= controller.getQueryEnd()) {
            ProcessedValue lastV;

            // the agg func doesn't need to know about pre-query-interval values, so
            // only start processing when ts > block
            if (valueTS > currentBlock) {
                // A sample exactly at block start is left out here because opening the window
                // already fed it. The point one millisecond before the sample gives the function
                // the value held up to the change, and it is skipped for a second sample with the
                // same timestamp. Example: two samples at 1200 feed 1199 and 1200, then only 1200.
                if (valueTS > lastProcessedTS) {
                    lastV = interpolator.getValueAt(valueTS - 1);
                    if (lastV != null) {
                        logAggValue(valueTS - 1, lastV);
                        aggFunc.process(lastV, valueInterpolated(lastV), false, blockContext, queryContext);

                        blockHasProvisional |= valueIsProvisional(lastV);
                    }
                }

                // Each sample counts as raw even if the interpolator returns null for it; lastRaw
                // changes only when a value is returned.
                lastV = interpolator.getValueAt(valueTS);
                rawValuesInBlock++;
                lastProcessedTS = valueTS;

                if (lastV != null) {
                    logAggValue(valueTS, lastV);
                    aggFunc.process(lastV, valueInterpolated(lastV), false, blockContext, queryContext);
                    lastRaw = lastV;

                    blockHasProvisional |= valueIsProvisional(lastV);
                }
            }
        }
    }

    /**
     * Time of the last sample fed to the aggregation; starts at 0.
     */
    long lastProcessedTS = 0;



    /**
     * One closed block's aggregate values, one entry per level, plus its interpolated and
     * provisional flags.
     */
    protected static class BlockResult {
        private QualifiedValue[] values;
        long blockId;
        int lastLevel = 0;
        boolean interpolated;
        boolean provisional;

        public BlockResult(long blockId, QualifiedValue[] values, boolean interpolated, boolean provisional) {
            this.blockId = blockId;
            this.values = values;
            this.interpolated = interpolated;
            this.provisional = provisional;

            // An empty array is stored as null, so such a block reads as a null value with
            // Bad_NotFound quality.
            if (values != null && values.length == 0) {
                this.values = null;
            }
        }

        public long getBlockId() {
            return blockId;
        }

        public boolean isInterpolated() {
            return interpolated;
        }

        protected QualifiedValue getValueInternal(int level) {
            QualifiedValue value = null;
            if (values != null) {
                // Levels past the end clamp to the last entry: with two values, level 5 returns
                // values[1].
                value = level >= values.length ? values[values.length - 1] : values[level];
            }
            return value;
        }

        public Object getValue(int level) {
            // Recording the level here ties getQuality and hasMore to the last value read.
            lastLevel = level;

            QualifiedValue qv = getValueInternal(level);
            return qv == null ? null : qv.getValue();
        }

        public QualityCode getQuality() {
            QualifiedValue qv = getValueInternal(lastLevel);
            return qv == null ? QualityCode.Bad_NotFound :
                    QualityCode.worstOf(qv.getQuality(), provisional ? QualityCode.Good_Provisional : QualityCode.Good);
        }

        public boolean hasMore() {
            // Example: three levels with lastLevel 1 gives true; with lastLevel 2 it gives false.
            return values != null && (values.length - 1) > lastLevel;
        }

        @Override
        public String toString() {
            return String.format("{id=%s, interpolated=%s, values=%s}", blockId, interpolated, Arrays.toString(values));
        }
    }
}
