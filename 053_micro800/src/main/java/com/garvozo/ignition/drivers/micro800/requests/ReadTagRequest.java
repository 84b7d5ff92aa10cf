/*
 * Reads one tag over a pooled connected CIP session and hands the decoded value to every read item
 * attached to that tag. sendRequest acquires a connection and invokes the ReadTagService built in
 * the constructor. It returns the connection to the pool on success and removes it on failure.
 * onSendSuccess reads a two-byte type code, decodes the rest of the buffer, and gives each item
 * either the whole value or one bit of it. The buffer is released on every path.
 */
package com.garvozo.ignition.drivers.micro800.requests;

import com.digitalpetri.enip.cip.CipClient;
import com.digitalpetri.enip.cip.CipConnectionPool;
import com.digitalpetri.enip.logix.services.ReadTagService;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.micro800.cip.CipDataType;
import com.garvozo.ignition.drivers.micro800.tags.Micro800Tag;
import com.garvozo.ignition.drivers.micro800.util.Micro800ByteUtil;

import io.netty.buffer.ByteBuf;
import io.netty.util.ReferenceCountUtil;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;

public class ReadTagRequest extends AbstractReadRequest {

    private final LoggerEx logger;
    private final CipClient client;
    private final CipConnectionPool connectionPool;
    /**
     * All of these items share the single tag path that the service reads.
     */
    private final List<? extends Micro800ReadItem> readItems;
    private final ReadTagService service;

    public ReadTagRequest(
        CipClient client, CipConnectionPool connectionPool,
        Micro800Tag tag, List<? extends Micro800ReadItem> readItems, String deviceName
    ) {
        this.logger = LoggerEx.newBuilder()
            .mdcContext("device-name", deviceName)
            .build(ReadTagRequest.class);

        this.client = client;
        this.connectionPool = connectionPool;
        this.readItems = readItems;
        // Built once from the tag path and reused on each send.
        this.service = new ReadTagService(tag.getTagPath());
    }

    @Override
    protected CompletableFuture<ByteBuf> sendRequest() {
        CompletableFuture<ByteBuf> future = new CompletableFuture<>();

        connectionPool.acquire().whenComplete((connection, ex1) -> {
            // A null connection means acquiring from the pool failed, so the acquire exception is
            // passed straight to the caller.
            if (connection != null) {
                int connectionId = connection.getO2tConnectionId();

                client.invokeConnected(connectionId, service).whenComplete((buffer, ex2) -> {
                    // A null buffer counts as failure, and the connection is then removed rather
                    // than released, so it is not handed out again.
                    if (buffer != null) {
                        future.complete(buffer);
                        connectionPool.release(connection);
                    } else {
                        future.completeExceptionally(ex2);
                        connectionPool.remove(connection);
                    }
                });
            } else {
                future.completeExceptionally(ex1);
            }
        });

        return future;
    }


    @Override
    protected void onSendSuccess(ByteBuf buffer) {
        try {
            // The first two bytes are the CIP type code; readShort is signed, so codes above
            // 0x7FFF come out negative and will not match.
            int tagType = buffer.readShort();
            Optional<CipDataType> cipDataTypeOptional = CipDataType.fromCode(tagType);
            if (cipDataTypeOptional.isPresent()) {

                // All remaining bytes are copied out and decoded from offset 0 as a single value
                // of the reported type.
                byte[] bytes = new byte[buffer.readableBytes()];
                buffer.readBytes(bytes);
                Object value = Micro800ByteUtil.readValue(bytes, 0, cipDataTypeOptional.get());

                readItems.forEach(readItem -> {
                    try {
                        // Items with a bit index receive only that bit of the shared value; items
                        // without one receive the whole value.
                        readItem.getBitIndex().ifPresentOrElse(
                            bitIndex -> {
                                boolean bitValue = Micro800ByteUtil.readBit(value, bitIndex);
                                readItem.setValue(bitValue);
                            },
                            () -> readItem.setValue(value)
                        );
                    } catch (Exception e) {
                        // A failure on one item marks only that item BAD; the remaining items are
                        // still set.
                        logger.errorf("Exception while setting value for read item: %s",
                            readItem.getReadValueId().getNodeId().getIdentifier(), e);
                        readItem.setError(StatusCode.BAD);
                    }
                });

            } else {
                // An unknown type code fails the whole request; the return still passes through
                // finally, so the buffer is released.
                onSendFailure(new Exception("Unknown tag type %d: ".formatted(tagType)));
                return;
            }
        } catch (Exception e) {
            onSendFailure(e);
        } finally {
            // Runs on success, on an unknown type and on exceptions, so the buffer is released
            // exactly once here.
            ReferenceCountUtil.release(buffer);
        }
    }

    @Override
    protected List<? extends Micro800ReadItem> getReadItems() {
        return readItems;
    }

    @Override
    protected LoggerEx getLogger() {
        return logger;
    }

}
