package com.garvozo.ignition.gateway.gan.codecs;

import com.garvozo.ignition.common.StreamingDataset;
import com.garvozo.ignition.common.protocolbuffers.DatasetHeaderProto;
import com.garvozo.ignition.common.protocolbuffers.DatasetRowProto;
import com.garvozo.ignition.gateway.gan.protoserializers.StreamingDatasetHeaderSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.StreamingDatasetRowSerializer;
import com.garvozo.metro.api.MessageCodec;
import com.google.protobuf.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends a {@link StreamingDataset} over the gateway network while it is still being written, and
 * reads it back on the other side while it is still arriving.
 * <p>
 * The stream holds the dataset's header followed by its rows in batches of at most
 * {@code batchSize}, each as a length-delimited protobuf message; a batch without rows ends the
 * dataset. Rows are read from the source only as the receiving side consumes the stream.
 */
public class StreamingDatasetCodec implements MessageCodec {

    public static final String ID = "_sds_";

    private static final Logger logger = LoggerFactory.getLogger("gateway.codecs.StreamingDatasetCodec");

    /**
     * Column names and types of a dataset, sent ahead of its rows.
     */
    public record StreamingDatasetHeader(List<String> columnNames, List<Class<?>> columnTypes) {
    }

    private final int batchSize;
    private final boolean transientMode;

    private final StreamingDatasetHeaderSerializer headerSerializer = new StreamingDatasetHeaderSerializer();
    private final StreamingDatasetRowSerializer rowSerializer = new StreamingDatasetRowSerializer();

    /**
     * @param batchSize     the largest number of rows sent in one message
     * @param transientMode whether a received dataset drops its rows once they have been read, so
     *                      large results need not be held in memory
     */
    public StreamingDatasetCodec(int batchSize, boolean transientMode) {
        // A batch size of zero or less is raised to 1. With 0 no row could ever join a batch, so
        // the first row message would be empty and end the dataset at once.
        this.batchSize = Math.max(1, batchSize);
        this.transientMode = transientMode;
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public InputStream encode(Object data) throws Exception {
        if (!(data instanceof StreamingDataset dataset)) {
            throw new IllegalArgumentException("StreamingDatasetCodec cannot encode "
                + (data == null ? "null" : data.getClass().getName()));
        }
        StreamingDatasetHeader header = new StreamingDatasetHeader(dataset.getColumnNames(), dataset.getColumnTypes());
        return new EncodingStream(dataset, header);
    }

    @Override
    public Object decode(InputStream inputStream) throws Exception {
        DatasetHeaderProto.DatasetHeaderPB headerPB = DatasetHeaderProto.DatasetHeaderPB.parseDelimitedFrom(inputStream);
        if (headerPB == null) {
            throw new IOException("Streaming dataset ended before its header");
        }
        StreamingDatasetHeader header = headerSerializer.fromProtobufMessage(headerPB);

        StreamingDataset dataset = new StreamingDataset(60000, transientMode);
        dataset.initialize(
            header.columnNames().toArray(new String[0]),
            header.columnTypes().toArray(new Class<?>[0]),
            true,
            -1
        );

        // Rows are read on their own thread so decode can return the dataset as soon as the header
        // has arrived. The caller can then consume rows while later batches are still in transit.
        // As a daemon thread it does not keep the JVM running if the stream stalls.
        Thread reader = new Thread(() -> readRows(inputStream, header, dataset), "StreamingDatasetCodec-reader");
        reader.setDaemon(true);
        reader.start();
        return dataset;
    }

    private void readRows(InputStream inputStream, StreamingDatasetHeader header, StreamingDataset dataset) {
        // The stream is closed here, by the reader thread, once the end batch arrives or reading
        // fails.
        try (inputStream) {
            while (true) {
                DatasetRowProto.DatasetRowsPB rowsPB = DatasetRowProto.DatasetRowsPB.parseDelimitedFrom(inputStream);
                // parseDelimitedFrom returns null at end of stream. Ending without the empty batch
                // means the data was cut short, so it is reported as an error instead of finishing
                // a shorter dataset.
                if (rowsPB == null) {
                    throw new IOException("Streaming dataset ended before its last batch");
                }
                // The empty batch is the end marker written by EncodingStream.
                if (rowsPB.getRowsCount() == 0) {
                    break;
                }
                for (StreamingDataset.Row row : rowSerializer.fromProtobufMessage(rowsPB, header)) {
                    dataset.write(row);
                }
            }
            dataset.finish();
        } catch (Exception e) {
            logger.debug("Error reading streaming dataset", e);
            // Passing the failure to the dataset lets the consuming side see it instead of waiting
            // for rows that will never come.
            dataset.finishWithError(e);
        }
    }

    /**
     * Produces the encoded dataset one message at a time as it is read.
     */
    private class EncodingStream extends InputStream {
        private final StreamingDataset dataset;
        private final StreamingDatasetHeader header;

        private InputStream current;
        private int nextRow = 0;
        private boolean headerSent = false;
        private boolean finished = false;

        EncodingStream(StreamingDataset dataset, StreamingDatasetHeader header) {
            this.dataset = dataset;
            this.header = header;
            this.current = InputStream.nullInputStream();
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            int n = read(one, 0, 1);
            // Masking keeps a 0xFF byte as 255, so it is not mistaken for the end of stream (-1).
            return n < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // Without this, a zero-length read would never get n > 0. It would keep replacing
            // current with new chunks, dropping their unread bytes, until the dataset ended.
            if (len == 0) {
                return 0;
            }
            while (true) {
                int n = current.read(b, off, len);
                if (n > 0) {
                    return n;
                }
                // Checked only after current is drained, so the bytes of the final empty batch are
                // still delivered before -1 is returned.
                if (finished) {
                    return -1;
                }
                current = nextChunk();
            }
        }

        private InputStream nextChunk() throws IOException {
            Message message;
            if (!headerSent) {
                headerSent = true;
                try {
                    message = headerSerializer.toProtobufMessage(header);
                } catch (Exception e) {
                    throw new IOException("Unable to encode streaming dataset header", e);
                }
            } else {
                List<StreamingDataset.Row> batch = new ArrayList<>(batchSize);
                try {
                    // nextRow only moves past rows that were put in a batch, so rows are sent in
                    // order and each at most once.
                    while (batch.size() < batchSize && dataset.hasRow(nextRow)) {
                        StreamingDataset.Row row = dataset.getRow(nextRow);
                        if (row == null) {
                            break;
                        }
                        batch.add(row);
                        nextRow++;
                    }
                    message = rowSerializer.toProtobufMessage(batch.toArray(new StreamingDataset.Row[0]), header);
                } catch (Exception e) {
                    throw new IOException("Unable to encode streaming dataset rows", e);
                }
                // An empty batch tells the reader that the dataset has ended.
                if (batch.isEmpty()) {
                    // The empty message is still returned and read out; finished only stops
                    // further chunks.
                    finished = true;
                }
            }

            // Each message is length-delimited so the receiver's parseDelimitedFrom can split the
            // continuous stream back into the header and its batches.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            message.writeDelimitedTo(bytes);
            return new ByteArrayInputStream(bytes.toByteArray());
        }
    }
}
