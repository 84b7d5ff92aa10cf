/*
 * Runs a tag history query against a remote gateway service and feeds the streamed rows into one
 * result node per requested column. The constructor builds the nodes and, for tall results, a
 * name-to-node map; initialize() sends the query and reads column types; startReading() loads the
 * first row; then hasMore(), nextTime() and processData() are called in a loop; endReading()
 * closes the stream and records metrics. The fields currentRow, nextTime and dataStream form a
 * cursor that moveForward() advances and that each processing step reads. Any failure while the
 * stream is open closes it before the exception is rethrown.
 */
package com.garvozo.ignition.gateway.sqltags.history.distributed;

import com.codahale.metrics.Timer;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StreamingDataset;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.history.BasicTagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.historian.metric.QueryMetrics;
import com.garvozo.ignition.gateway.sqltags.history.query.ColumnQueryDefinition;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.NonCalculatingResultNode;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.ResultNode;
import com.garvozo.metro.api.Stream;
import com.garvozo.metro.api.services.Service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

public class RemoteTagHistoryQueryExecutor implements HistoryQueryExecutor {
    protected LoggerEx ganLogger =
        LoggerEx.newBuilder().build("GatewayNetwork.Remote.Services.RemoteHistorianProvider");

    LoggerEx logger;

    Service<TagHistoryService> service;
    List<ColumnQueryDefinition> paths;
    QueryController controller;

    /**
     * Holds one node per entry of paths, in the same order, so that wide column n (from 1) feeds
     * nodes[n-1].
     */
    List<ResultNode> nodes = new ArrayList<>();

    Stream<StreamingDataset> dataStream;
    /**
     * Starts at -1 so the first moveForward() reads row 0; after the last row it equals the number
     * of rows consumed.
     */
    int currentRow = -1;
    /**
     * Timestamp in millis of the row at currentRow, or -1 once the rows are used up, which makes
     * hasMore() return false.
     */
    long nextTime = -1;

    /**
     * Taken at construction, so the duration logged by endReading() covers setup, initialization
     * and reading.
     */
    long start = System.currentTimeMillis();

    private int pathCol;
    private int valueCol;
    private int timeCol;

    private final boolean isTall;

    /**
     * Keys are the unique names built by uniqueName(), matched against the path column of tall
     * rows.
     */
    private final Map<String, NonCalculatingResultNode> nodeMap = new HashMap<>();
    private final @Nullable QueryMetrics metrics;
    private Timer.Context timerContext;

    public RemoteTagHistoryQueryExecutor(
        Service<TagHistoryService> service,
        List<ColumnQueryDefinition> paths,
        QueryController controller,
        LoggerEx logger,
        @Nullable QueryMetrics metrics
    ) {
        this.service = service;
        this.paths = paths;
        this.controller = controller;
        this.logger = logger;
        this.metrics = metrics;

        // A block size of zero or less marks a raw query, which is passed to each node.
        isTall = controller.getQueryParameters().getReturnFormat() == ReturnFormat.Tall;

        boolean rawQuery = controller.getBlockSize() <= 0L;

        // Tall results are matched back to their column nodes by a unique tag name
        Set<String> usedKeys = new HashSet<>();
        for (ColumnQueryDefinition columnQueryDefinition : paths) {
            NonCalculatingResultNode node = new NonCalculatingResultNode(columnQueryDefinition.getColumnName(), rawQuery);
            this.nodes.add(node);

            QualifiedPath path = columnQueryDefinition.getPath();
            // Uses the "tag" path component when present, otherwise the last component of the
            // path.
            String base = path.getPathComponentOrElse("tag", path.getLastPathComponent());
            String unique = uniqueName(base, usedKeys);
            nodeMap.put(unique, node);
        }
    }

    /**
     * Appends an increasing number until the name is unused and then claims it; with "Ramp"
     * already taken the result is "Ramp1", and with both taken it is "Ramp2".
     */
    private static String uniqueName(String base, Set<String> used) {
        String unique = base;

        for (int suffix = 1; used.contains(unique); unique = base + suffix++);

        used.add(unique);
        return unique;
    }

    @Override
    public List<? extends ResultNode> getColumnNodes() {
        return nodes;
    }

    @Override
    public int getEffectiveWindowSizeMS() {
        return -1;
    }

    protected StreamingDataset data() {
        return dataStream.get();
    }

    /**
     * Safe to call more than once, because it nulls the stream after closing it; errors raised by
     * close are ignored.
     */
    protected void closeStream() {
        if (dataStream != null) {
            try {
                dataStream.close();
            } catch (Exception ignore) {
            }
            dataStream = null;
        }
    }

    protected NonCalculatingResultNode getColumn(int ndx) {
        return (NonCalculatingResultNode) nodes.get(ndx);
    }

    @Override
    public void initialize() throws Exception {
        long qStart = System.currentTimeMillis();
        if (metrics != null) {
            timerContext = metrics.operationTimer().time();
        }
        // Copies the controller's parameters and then swaps in the paths and per-column aggregates
        // in node order, so the remote columns line up with the nodes.
        BasicTagHistoryQueryParams params = new BasicTagHistoryQueryParams(controller.getQueryParameters());
        params.setAliases(null);
        params.setPaths(paths.stream().map(f -> f.getPath()).collect(Collectors.toList()));
        params.setColumnAggregationModes(paths.stream().map(f -> f.getAggregate()).collect(Collectors.toList()));
        // Any format other than Tall is sent as Wide, which matches how isTall selects
        // processWide().
        params.setReturnFormat(isTall ? ReturnFormat.Tall : ReturnFormat.Wide);
        logger.debugf("(id=%s) Starting remote history query: %s", controller.getQueryId(), params);
        try {
            dataStream = service.get().queryTagHistory(params);

            readColumnData();
            logger.debugf("(id=%s) Query started and column data received in %s",
                controller.getQueryId(), FormatUtil.formatDurationSince(qStart));
        } catch (Exception e) {
            closeStream();

            throw e;
        }
    }

    /**
     * Must run after the stream is opened, because it fixes the column indexes and node data types
     * that processing relies on. A tall result has one value column, so every node gets that
     * column's type; in wide mode, column 0 is skipped and column n sets the type of node n-1.
     */
    protected void readColumnData() throws Exception {
        StreamingDataset data = data();

        if (data == null) {
            throw new IOException(String.format("The query did not return the expected dataset. Problem: %s", "No data"));
        }
        if (controller.getQueryParameters().getReturnFormat() == ReturnFormat.Tall) {
            pathCol = data.getColumnIndex("path");
            valueCol = data.getColumnIndex("value");
            timeCol = data.getColumnIndex("timestamp");
            for (ResultNode node : nodes) {
                if (node instanceof NonCalculatingResultNode) {
                    ((NonCalculatingResultNode) node).setDataType(
                        Objects.requireNonNull(DataType.getTypeForClass(data.getColumnType(valueCol))).getTypeClass());
                }
            }
        } else {
            timeCol = data.getColumnIndex("t_stamp");
            for (int col = 1; col < data.getColumnCount(); col++) {
                getColumn(col - 1).setDataType
                    (DataType.getTypeForClass(data.getColumnType(col)).getTypeClass());
            }
        }
    }

    /**
     * Advances the cursor one row and caches that row's timestamp; past the last row it sets
     * nextTime to -1 and closes the stream, which ends hasMore().
     */
    protected void moveForward() {
        if (data().hasRow(++currentRow)) {
            nextTime = ((Date) data().getValueAt(currentRow, timeCol)).getTime();
        } else {
            nextTime = -1;
            logger.debugf("(id=%s) Last row encountered at id '%d', closing dataset.", controller.getQueryId(), currentRow);

            closeStream();
        }
    }

    @Override
    public void startReading() throws Exception {
        try {
            moveForward();
        } catch (Exception e) {
            closeStream();

            throw e;
        }
    }

    @Override
    public void endReading() {
        closeStream();

        if (metrics != null) {
            // currentRow here is the count of rows consumed, for example 3 after rows 0 to 2 and
            // the failed check of row 3.
            metrics.update(currentRow, timerContext.stop());
        }
        logger.debugf("(id=%s) Query completed in %s", controller.getQueryId(), FormatUtil.formatDurationSince(start));
    }

    @Override
    public boolean hasMore() {
        return dataStream != null && nextTime > 0;
    }

    @Override
    public long nextTime() {
        return nextTime;
    }

    @Override
    public long processData() throws Exception {
        try {
            return isTall ? processTall() : processWide();
        } catch (Exception e) {
            closeStream();

            throw e;
        }
    }

    /**
     * Consumes every consecutive row that shares the current timestamp, routing each row to its
     * node by path; for rows (A,100), (B,100), (A,200) the call fills A and B at 100, returns 100
     * and leaves nextTime at 200.
     */
    private long processTall() {
        long retTime = nextTime;

        // The dataStream check stops the loop once moveForward() has closed the stream after the
        // last row.
        while (dataStream != null && nextTime == retTime) {
            String path = data().getValueAt(currentRow, pathCol).toString();

            NonCalculatingResultNode node = nodeMap.get(path);
            if (node != null) {
                node.put(new BasicQualifiedValue(
                    data().getValueAt(currentRow, valueCol),
                    data().getQualityAt(currentRow, valueCol),
                    new Date(nextTime)
                ));
            } else {
                logger.warnf("(id=%s) No data found for path: %s", controller.getQueryId(), path);
            }
            moveForward();
        }

        return retTime;
    }

    /**
     * A wide row holds one value per column at a single timestamp, so exactly one row is consumed
     * per call.
     */
    private long processWide() {
        for (int col = 1; col < data().getColumnCount(); col++) {
            QualifiedValue v = new BasicQualifiedValue(data().getValueAt(currentRow, col), data().getQualityAt(currentRow, col), new Date(nextTime));
            logger.tracef("(id=%s) [%d, %d]=%s", controller.getQueryId(), currentRow, col, v);
            getColumn(col - 1).put(v);
        }

        // Saved before moveForward(), which replaces nextTime with the following row's timestamp.
        long retTime = nextTime;
        moveForward();

        return retTime;
    }
}
