/*
 * Runs one history query on a remote service and feeds its rows into local column nodes. Calls
 * must come in order: construct, initialize() to send the query and check the columns,
 * startReading() to move to the first row, then repeat hasMore(), nextTime() and processData(),
 * and finally endReading(). The dataset stream, currentRow and nextTime are shared state that each
 * step advances. Any failure while reading closes the stream before the exception is rethrown.
 */
package com.garvozo.ignition.gateway.sqltags.history.distributed;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.StreamingDataset;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.history.BasicTagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.sqltags.history.query.ColumnQueryDefinition;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryNode;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.ProcessedHistoryColumn;
import com.garvozo.metro.api.Stream;
import com.garvozo.metro.api.services.Service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class RemoteTagHistoryQueryExecutor implements HistoryQueryExecutor {

    protected LoggerEx ganLogger = LoggerEx.newBuilder().build("GatewayNetwork.Remote.Services.RemoteHistorianProvider");

    LoggerEx logger;
    Service<TagHistoryService> service;
    List<ColumnQueryDefinition> paths;
    QueryController controller;

    List<HistoryNode> nodes = new ArrayList<>();
    Stream<StreamingDataset> dataStream;

    /**
     * currentRow starts at -1 so the first pre-increment in moveForward lands on row 0, and
     * nextTime stays -1 while there is no current row.
     */
    int currentRow = -1;
    long nextTime = -1;
    /**
     * Taken at construction, so the duration logged by endReading covers the whole life of the
     * executor, not just the remote call.
     */
    long start = System.currentTimeMillis();

    public RemoteTagHistoryQueryExecutor(
        Service<TagHistoryService> service,
        List<ColumnQueryDefinition> paths,
        QueryController controller,
        LoggerEx logger
    ) {

        this.service = service;
        this.paths = paths;
        this.controller = controller;
        this.logger = logger;

        // A block size of zero or less marks a raw query. Each column node gets that flag and
        // takes its name from the matching definition, so node i always pairs with paths.get(i).
        boolean rawQuery = controller.getBlockSize() <= 0;
        for (int i = 0; i < paths.size(); i++)
            nodes.add(new ProcessedHistoryColumn(paths.get(i).getColumnName(), rawQuery));
    }

    @Override
    public List<? extends HistoryNode> getColumnNodes() {
        return nodes;
    }

    @Override
    public int getEffectiveWindowSizeMS() {
        return -1;
    }

    protected StreamingDataset data() {
        // Only valid while the stream is open, which is between initialize() and the point where
        // the last row is passed or the stream is closed.
        return dataStream.get();
    }

    protected void closeStream() {
        // Any error from close is ignored. The field is then set to null, so repeated calls do
        // nothing and hasMore() returns false.
        if (dataStream != null) {
            try {
                dataStream.close();
            }
            catch (Exception e) {}
            dataStream = null;
        }
    }

    protected ProcessedHistoryColumn getColumn(int ndx) {
        // The cast holds because the constructor fills nodes only with ProcessedHistoryColumn. ndx
        // is the zero-based path index, which is the dataset column minus one.
        return (ProcessedHistoryColumn) nodes.get(ndx);
    }

    @Override
    public void initialize() throws Exception {
        long qStart = System.currentTimeMillis();
        // Works on a copy of the controller's parameters. Aliases are cleared, and paths and
        // aggregation modes are rebuilt in node order. Wide format is requested so that each row
        // holds one timestamp followed by one value per path.
        BasicTagHistoryQueryParams params = new BasicTagHistoryQueryParams(controller.getQueryParameters());
        params.setAliases(null);
        params.setPaths(paths.stream().map(f -> f.getPath()).collect(Collectors.toList()));
        params.setColumnAggregationModes(
            paths.stream().map(f -> f.getAggregate()).collect(Collectors.toList()));
        params.setReturnFormat(ReturnFormat.Wide);

        logger.debugf("(id=%s) Starting remote history query: %s", controller.getQueryId(), params);
        try {
            dataStream = service.get().queryTagHistory(params);
            readColumnData();
            logger.debugf("(id=%s) Query started and column data received in %s", controller.getQueryId(), FormatUtil.formatDurationSince(qStart));
        }
        catch (Exception e) {
            // Closing here keeps a failed query from leaving the remote stream open.
            closeStream();
            throw e;
        }
    }

    protected void readColumnData() throws Exception {
        // With 3 requested paths the dataset must have exactly 4 columns. Column 1's Java type
        // then sets the data type of node 0, and so on through column 3 and node 2.
        StreamingDataset data = data();
        // first column holds the timestamp, the rest map to the requested paths
        if (data != null && data.getColumnCount() == paths.size() + 1)
            for (int col = 1; col < data.getColumnCount(); col++)
                getColumn(col - 1).setDataType(DataType.getTypeForClass(data.getColumnType(col)).getTypeClass());
        else
            throw new IOException(String.format("The query did not return the expected dataset. Problem: %s",
                data == null ? "No data" : "Invalid number of columns"));
    }

    protected void moveForward() throws Exception {
        // The row index is advanced before it is checked. Column 0 of the row is read as a Date to
        // get nextTime. When no row remains, nextTime is reset to -1 and the stream is closed,
        // which ends the loop that hasMore() drives.
        if (dataStream.get().hasRow(++currentRow))
            nextTime = ((Date) data().getValueAt(currentRow, 0)).getTime();
        else {
            nextTime = -1;
            logger.debugf("(id=%s) Last row encountered at id '%d', closing dataset.", controller.getQueryId(), currentRow);
            closeStream();
        }
    }

    @Override
    public void startReading() throws Exception {
        try {
            moveForward();
        }
        catch (Exception e) {
            closeStream();
            throw e;
        }
    }

    @Override
    public void endReading() {
        closeStream();
        logger.debugf("(id=%s) Query completed in %s", controller.getQueryId(), FormatUtil.formatDurationSince(start));
    }

    @Override
    public boolean hasMore() {
        // Both conditions are needed. After the last row, moveForward closes the stream and resets
        // nextTime to -1, so either one alone also signals that reading is over.
        return dataStream != null && nextTime > 0;
    }

    @Override
    public long nextTime() {
        return nextTime;
    }

    @Override
    public long processData() throws Exception {
        try {
            // Each value column col goes to node col-1, stamped with the current row's time. The
            // executor moves to the next row before returning, so the returned time belongs to the
            // row just processed. For rows at 1000 and 2000 ms, the first call returns 1000 and
            // leaves nextTime at 2000.
            for (int col = 1; col < data().getColumnCount(); col++) {
                QualifiedValue v = new BasicQualifiedValue(
                    data().getValueAt(currentRow, col),
                    data().getQualityAt(currentRow, col),
                    new Date(nextTime));

                logger.tracef("(id=%s) [%d, %d]=%s", controller.getQueryId(), currentRow, col, v);

                getColumn(col - 1).put(v);
            }

            long retTime = nextTime;
            moveForward();
            return retTime;
        }
        catch (Exception e) {
            closeStream();
            throw e;
        }
    }
}
