/*
 * Discards data: one shared instance whose writer passes each batch to storeData, which logs the
 * item count at trace level and keeps nothing. It accepts every batch, reports no info and no
 * supported flavor, and its flush, batch-size and close operations do nothing.
 */
package com.garvozo.ignition.gateway.storeforward.sinks;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.storeforward.BatchWriter;
import com.garvozo.ignition.gateway.storeforward.data.PersistentData;
import com.garvozo.ignition.gateway.storeforward.exceptions.DataStorageException;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;
import com.garvozo.ignition.gateway.storeforward.sinks.info.DataSinkInformation;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The default singleton prune sink to use when the data policy is the default prune.
 */
public class PruneSink implements DataSink<PersistentData> {

    /**
     * Created lazily by getInstance under the class lock and never reset.
     */
    private static PruneSink INSTANCE = null;

    private static final LoggerEx LOG =
            LoggerEx.newBuilder().build("store.forward.sink.prune");
    private final PruneWriter writer = new PruneWriter();

    private PruneSink() {
    }

    @Override
    public @Nullable DataSinkInformation getInfo() {
        return null;
    }

    @Override
    public boolean isAccepting() {
        return true;
    }

    @Override
    public @Nullable PersistentFlavor<PersistentData> getSupportedFlavor() {
        return null;
    }

    @Override
    public BatchWriter<PersistentData> getWriter() {
        return this.writer;
    }

    /**
     * Only the item count is logged; the records themselves are dropped.
     */
    public void storeData(List<PersistentData> data) throws DataStorageException {
        LOG.tracef("Prune sink accepted %d data items.", data.size());
    }


    /**
     * Synchronized on the class, so concurrent first calls still create a single instance.
     */
    public static synchronized PruneSink getInstance() {
        if (PruneSink.INSTANCE == null) {
            PruneSink.INSTANCE = new PruneSink();
        }

        return PruneSink.INSTANCE;
    }

    private class PruneWriter implements BatchWriter<PersistentData> {
        @Override
        public boolean queueData(List<PersistentData> records) throws Exception {
            // Delegates to the outer sink's storeData, which only logs the batch size, then
            // returns false.
            PruneSink.this.storeData(records);
            return false;
        }

        @Override
        public void flush() throws Exception {
        }

        @Override
        public void setBatchSize(int batchSize) {
        }

        @Override
        public void close() throws Exception {
        }
    }
}
