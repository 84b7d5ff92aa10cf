package com.garvozo.ignition.gateway.sqltags.history.query.columns;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.sqltags.history.query.AbstractHistoryNode;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoricalValue;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.AggregationFunction;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.BlockContext;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.BlockResult;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.Interpolator;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.ProcessedValue;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.QueryContext;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * A class for managing the desired data processing (aggregation, interpolation).
 */
public class DefaultHistoryColumn extends AbstractHistoryNode implements HistoryColumn {
    private static final LoggerEx logger = LoggerEx.newBuilder().build("tags.history.query.ColumnProcessor");
    private static final LoggerEx aggLogger = LoggerEx.newBuilder()
            .build("tags.history.query.ColumnProcessor.Aggregate");
    QueryController controller;    // The parent controller
    LinkedList<BlockResult> results; // contains all of the carryover values from aggregating across blocks.
    BlockResult curResult; // The most recently completed values.
    AggregationFunction aggFunc;    // Function used to actually do agggregation.
    Interpolator intrp;     // Value manager to handle all interpolation strategies.
    long currentBlock;                      // Agg/Interpolation scratchpad values...
    int currentBlockId;
    int rawValuesInBlock;
    boolean finalized;
    ProcessedValue lastRaw; // The last raw value, before it started its aggregation window
    BlockContext blockContext;    // Manager for switching contexts
    QueryContext queryContext;      // A scope for the agg/interpolation data to run in
    boolean blockHasProvisional;    // A flag for tracking if any of the raw values in the current block have a quality of Good_provisional
    long lastProcessedTS;   // The timestamp of the last raw processed. for choosing what raw to process.

    public DefaultHistoryColumn(String name, QueryController controller) {
        super(name);
        results = new LinkedList<BlockResult>();
        // Placeholder result with block id -1 and a stale value, so the first getValue call always
        // pops a real block from the queue.
        curResult = new BlockResult(
                -1L,
                new QualifiedValue[]{QualifiedValue.STALE.derive()},
                false,
                false
        );
        currentBlock = 0;
        currentBlockId = 0;
        rawValuesInBlock = 0;
        finalized = false;
        blockHasProvisional = false;
        lastProcessedTS = 0;

        setController(controller);
    }

    public void setAggregationFunction(AggregationFunction func) {
        this.aggFunc = func;
    }

    public void setInterpolator(Interpolator value) {
        this.intrp = value;
    }

    protected void setController(QueryController controller) {
        this.controller = controller;
        this.currentBlock = 0; // First block will always start at zero...
        // Seed window covering the first block from the query start; finishing it records no
        // result.
        this.blockContext = new BlockContext(controller.getQueryStart(), controller.getQueryStart() + controller.getBlockSize(), 0, null, null);
        this.queryContext = new QueryContext(controller, aggLogger);
    }

    protected void logAggValue(long ts, ProcessedValue v) {
        if (aggLogger.isTraceEnabled()) {
            aggLogger.tracef("(id=%s) %s Aggregate: %s - %s", controller.getQueryId(), getName(), ts, v);
        }
    }

    protected boolean valueIsProvisional(ProcessedValue value) {
        return value != null && QualityCode.Good_Provisional.equals(value.getQuality());
    }

    protected boolean valueInterpolated(ProcessedValue v) {
        return v == null ? false : v.isInterpolated();
    }

    @Override
    public void process(HistoricalValue value) {
        if (finalized) {
            throw new IllegalArgumentException(String.format("The column '%s' cannot accept data, it has already been closed.", this.getName()));
        }
        long valueTS = value.getTimestamp();
        // The interpolator must see the sample before the getValueAt lookups below.
        intrp.update(value);

        long incomingBlock = controller.getBlockId(valueTS);
        logger.tracef("(id=%s) Processing incoming value '%s' for block id '%s'", controller.getQueryId(), value, incomingBlock);

        // Closes every window before the incoming value's block, including windows with no
        // samples, so each one still gets a result from its bounding values.
        while (currentBlock < incomingBlock) {
            finishAggregationWindow();
        }


        // Ugh, ok, this gets tricky. We need to find the last and current value at these bounds.
        if (currentBlock <= controller.getQueryEnd()) {
            // Only values after the start of the current block are processed
            if (valueTS > currentBlock) {

                // (only do alignment processing in new blocks). If we miss multiple blocks, we'll ignore the last value in each of the blocks, except the block with the current sample

                // If we haven't processed an instance of this sample, process the last value...
                //lookup the last value:
                ProcessedValue lastV;
                // A repeated timestamp skips this, so the value just before a sample is fed to the
                // aggregate only once.
                if (valueTS > lastProcessedTS) {
                    // Value in effect one millisecond before the sample; for a sample at 5000 the
                    // interpolator is asked for 4999.
                    lastV = intrp.getValueAt(valueTS - 1);
                    if (lastV != null) {
                        logAggValue(valueTS - 1, lastV);
                        aggFunc.process(lastV, this.valueInterpolated(lastV), false, blockContext, queryContext);
                        this.blockHasProvisional = this.blockHasProvisional || valueIsProvisional(lastV);
                    }
                }

                // Then we process this value...
                lastV = intrp.getValueAt(valueTS);
                // Counted even when the interpolator returns nothing, so an empty block means no
                // samples arrived, not that none were aggregated.
                rawValuesInBlock++;
                lastProcessedTS = valueTS;
                if (lastV != null) {
                    logAggValue(valueTS, lastV);
                    aggFunc.process(lastV, this.valueInterpolated(lastV), false, blockContext, queryContext);
                    lastRaw = lastV;
                    this.blockHasProvisional = this.blockHasProvisional || this.valueIsProvisional(lastV);
                }
            }
        }
    }

    // When we transition to a new block, we need to record the previous block,
    // then create a new one.
    protected void finishAggregationWindow() {

        // currentBlock starts at 0 for the seed window.
        boolean isSeedBlock = currentBlock == 0;

        long currentId = currentBlock;

        // The seed window jumps straight to the query start; later windows advance by one block,
        // e.g. 120000 with a 60000 block size gives 180000.
        long nextBlock = isSeedBlock ? controller.getQueryStart() : currentBlock + controller.getBlockSize();

        // The value we're looking for now is the the value just before the next block.
        ProcessedValue boundingValue = intrp.getValueAt(nextBlock - 1);

        logAggValue(nextBlock - 1, boundingValue);

        // The last value before the next block closes the window (final flag true), and the
        // returned values become the block's result.
        QualifiedValue[] vals = aggFunc.process(boundingValue, this.valueInterpolated(boundingValue), true, blockContext, queryContext);
        this.blockHasProvisional = this.blockHasProvisional || this.valueIsProvisional(boundingValue);

        // The seed window's values only prime the next window and are never queued as a result.
        if (!isSeedBlock) {
            results.add(new BlockResult(currentBlock, vals, rawValuesInBlock == 0, this.blockHasProvisional));
        }

        // Setup the next aggregation window.
        currentBlock = nextBlock;
        rawValuesInBlock = 0;
        // The new window carries the last raw value and the closed window's values; the first
        // window after the seed gets id 0.
        blockContext = new BlockContext(currentBlock, currentBlock + controller.getBlockSize(), currentBlockId++, lastRaw, vals);

        boundingValue = intrp.getValueAt(nextBlock);

        aggFunc.process(boundingValue, this.valueInterpolated(boundingValue), false, blockContext, queryContext);
        // Assigned, not OR'ed: provisional tracking restarts with the opening value of the new
        // block.
        this.blockHasProvisional = this.valueIsProvisional(boundingValue);

        if (logger.isTraceEnabled()) {
            logger.tracef("(id=%s) Finished window %s (block %d). Resulting values: %s", controller.getQueryId(), currentId, currentBlockId - 1, Arrays.toString(vals));
        }
    }

    @Override
    public Object getValue(long blockId, int level) {
        if (isErrored()) {
            return null;
        }

        // Process up until we have data for the given block.
        while (currentBlock <= blockId) {
            finishAggregationWindow();
        }

        // If the most recent block is before the requested block, keep popping values until the curResult is updated.
        // It's legit for a call to pop multiple items, if seek()'ing to the desired block
        while ((curResult == null || curResult.getBlockId() < blockId) && !results.isEmpty()) {
            // Results are queued in block order, so popping discards every earlier block; those
            // cannot be read again.
            curResult = results.pop();
        }

        // If the new current value is still not > the given block id, it's not in the set...
        if (curResult != null && curResult.getBlockId() < blockId) {
            // Invalid block, clear results
            curResult = null;
        }

        logger.tracef("(id=%s) Retrieving value for block %s, level %d. Current block: %s", controller.getQueryId(), blockId, level, curResult);
        // A requested block that is absent yields null; values are coerced to the column's data
        // type.
        return curResult == null ? null : TypeUtilities.coerce(curResult.getValue(level), type.getJavaType());
    }

    @Override
    public QualityCode getQuality() {
        if (isErrored()) {
            return getErrorCode();
        }
        // new block results... won't have a quality, but do a null check since it should always be there
        return curResult == null ? QualityCode.Bad_NotFound : curResult.getQuality();
    }

    @Override
    public boolean hasMore() {
        // Parsed as (!isErrored() && curResult != null) ? ... : false.
        return !isErrored() && curResult != null ? curResult.hasMore() : false;
    }

    @Override
    public boolean wasValueInterpolated() {
        return curResult == null ? false : curResult.isInterpolated();
    }
}
