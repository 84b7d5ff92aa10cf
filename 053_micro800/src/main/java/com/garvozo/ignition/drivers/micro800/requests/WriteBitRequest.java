/*
 * Writes a single bit of a tag through a read-modify-write service, so the other bits of the tag
 * keep their current values. The constructor derives an OR mask and an AND mask from the item's
 * bit index and its value coerced to boolean, and takes the mask width from the tag's data type
 * size. If any of that throws, the service stays null and sendRequest returns a failed future
 * without touching the pool. Otherwise sendRequest acquires a pooled connection, releases it on
 * success and removes it on failure.
 */
package com.garvozo.ignition.drivers.micro800.requests;

import com.digitalpetri.enip.cip.CipClient;
import com.digitalpetri.enip.cip.CipConnectionPool;
import com.digitalpetri.enip.logix.services.ReadModifyWriteTagService;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.micro800.tags.Micro800Tag;
import com.garvozo.ignition.drivers.micro800.util.Micro800ByteUtil;

import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.Nullable;

public class WriteBitRequest extends AbstractWriteRequest {

    private final LoggerEx logger;
    private final CipClient client;
    private final CipConnectionPool connectionPool;
    private final Micro800WriteItem writeItem;
    private final Micro800Tag tag;
    /**
     * Null when createService failed; sendRequest checks for this before sending.
     */
    private final @Nullable ReadModifyWriteTagService service;

    public WriteBitRequest(
            CipClient client, CipConnectionPool connectionPool,
            Micro800WriteItem writeItem, String deviceName
    ) {
        this.logger = LoggerEx.newBuilder()
                .mdcContext("device-name", deviceName)
                .build(WriteBitRequest.class);

        this.client = client;
        this.connectionPool = connectionPool;
        this.writeItem = writeItem;
        this.tag = writeItem.getTag();
        // Must run after tag is assigned, because createService reads that field through
        // getMaskSize.
        this.service = createService(writeItem);
    }

    private @Nullable ReadModifyWriteTagService createService(Micro800WriteItem writeItem) {
        try {
            // A missing bit index throws here, which produces a null service instead of a thrown
            // constructor.
            int bitIndex = writeItem.getBitIndex()
                    .orElseThrow(() -> new IllegalArgumentException("missing bit index"));
            Object value = writeItem.getWriteValue().getValue().getValue().getValue();
            // A value that cannot be coerced to Boolean also ends in a null service.
            boolean bitValue = (boolean) TypeUtilities.coerceGeneric(value, Boolean.class);

            ReadModifyWriteTagService.MaskSize maskSize = getMaskSize(tag);
            long orMask = getOrMask(bitValue, bitIndex);
            long andMask = getAndMask(bitValue, bitIndex);

            return new ReadModifyWriteTagService(writeItem.getTag().getTagPath(), maskSize, orMask, andMask);
        } catch (Exception e) {
            logger.debug("failed to create service", e);
            return null;
        }
    }

    /**
     * Type sizes 1, 2 and 4 map to the matching mask width; any other size falls back to eight
     * bytes.
     */
    public static ReadModifyWriteTagService.MaskSize getMaskSize(Micro800Tag tag) {
        return switch(Micro800ByteUtil.getCipDataTypeSize(tag)) {
            case 1 -> ReadModifyWriteTagService.MaskSize.ONE_BYTE;
            case 2 -> ReadModifyWriteTagService.MaskSize.TWO_BYTE;
            case 4 -> ReadModifyWriteTagService.MaskSize.FOUR_BYTE;
            default -> ReadModifyWriteTagService.MaskSize.EIGHT_BYTE;
        };
    }

    /**
     * For true at index 3 this gives 8, setting bit 3; for false it gives 0, so the OR changes
     * nothing.
     */
    public static long getOrMask(boolean bitValue, int bitIndex) {
        return (bitValue ? 1L : 0L) << bitIndex;
    }

    /**
     * For false at index 3 this gives all ones except bit 3, clearing that bit; for true it gives
     * all ones, so the AND keeps every bit.
     */
    public static long getAndMask(boolean bitValue, int bitIndex) {
        return ~((bitValue ? 0L : 1L) << bitIndex);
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
                    // Success is judged only by the absence of an exception, because the write
                    // returns no data the caller uses.
                    if (ex2 == null) {
                        future.complete(null);
                        connectionPool.release(connection);
                    } else {
                        future.completeExceptionally(ex2);
                        // The connection behind a failed call is dropped from the pool.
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
