/*
 * Writes a whole tag value through a connected CIP write service. The constructor encodes the
 * item's raw value with the tag's type and wraps it in a WriteTagService together with the tag's
 * type code. If encoding throws, the service stays null and sendRequest returns a failed future.
 * Otherwise sendRequest acquires a pooled connection, releases it on success and removes it on
 * failure.
 */
package com.garvozo.ignition.drivers.micro800.requests;

import com.digitalpetri.enip.cip.CipClient;
import com.digitalpetri.enip.cip.CipConnectionPool;
import com.digitalpetri.enip.logix.services.WriteTagService;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.micro800.tags.Micro800Tag;
import com.garvozo.ignition.drivers.micro800.util.Micro800ByteUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

public class WriteTagRequest extends AbstractWriteRequest {

    private final LoggerEx logger;
    private final CipClient client;
    private final CipConnectionPool connectionPool;
    private final Micro800WriteItem writeItem;
    private final Micro800Tag tag;
    private final @Nullable WriteTagService service;

    public WriteTagRequest(
        CipClient client, CipConnectionPool connectionPool,
        Micro800WriteItem writeItem, String deviceName
    ) {
        this.logger = LoggerEx.newBuilder()
            .mdcContext("device-name", deviceName)
            .build(WriteTagRequest.class);

        this.client = client;
        this.connectionPool = connectionPool;
        this.writeItem = writeItem;
        // Must be set before createService, which reads this field to encode the value.
        this.tag = writeItem.getTag();
        this.service = createService(writeItem);
    }

    private @Nullable WriteTagService createService(Micro800WriteItem writeItem) {
        try {
            // Unwraps the nested holders down to the raw value before encoding.
            Object value = writeItem.getWriteValue().getValue().getValue().getValue();

            ByteBuf data = Unpooled.buffer();
            Micro800ByteUtil.writeValue(data, tag, value);

            // The tag's own type code is sent with the data, so the encoded bytes must match that
            // type.
            return new WriteTagService(tag.getTagPath(), false, tag.getCipDataType().getCode(), data);
        } catch (Exception e) {
            logger.debug("failed to create service", e);
            return null;
        }
    }

    @Override
    protected CompletableFuture<Void> sendRequest() {
        // Fails fast without acquiring a connection.
        if (service == null) {
            return CompletableFuture.failedFuture(new Exception("service was not created"));
        }

        CompletableFuture<Void> future = new CompletableFuture<>();

        connectionPool.acquire().whenComplete((connection, ex1) -> {
            if (connection != null) {
                int connectionId = connection.getO2tConnectionId();

                client.invokeConnected(connectionId, service).whenComplete((v, ex2) -> {
                    // Success is judged only by the absence of an exception.
                    if (ex2 == null) {
                        future.complete(null);
                        connectionPool.release(connection);
                    } else {
                        future.completeExceptionally(ex2);
                        // The connection behind a failed call is removed from the pool rather than
                        // reused.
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
    protected Micro800WriteItem getWriteItem() {
        return writeItem;
    }

    @Override
    protected LoggerEx getLogger() {
        return logger;
    }

}
