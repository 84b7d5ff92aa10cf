/*
 * Reads the device's browse hash, an unsigned 32-bit value returned by a Get Attribute Single
 * service, allowing up to three retries. The result goes to a future or to a consumer, depending
 * on which public constructor was used. Failure completes the future exceptionally or passes null
 * to the consumer. The request is allowed to run after the trial expires.
 */
package com.garvozo.ignition.drivers.micro800.requests;

import com.digitalpetri.enip.cip.epath.EPath;
import com.digitalpetri.enip.cip.epath.EPathSegment;
import com.digitalpetri.enip.cip.epath.LogicalSegment;
import com.digitalpetri.enip.cip.services.GetAttributeSingleService;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.micro800.Micro800Device;

import io.netty.buffer.ByteBuf;
import io.netty.util.ReferenceCountUtil;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * A Get Attribute Single request for Class ID 107, Instance ID 0, Attribute ID 8.
 * Returns the current browse hash of the device.
 */
public class ReadBrowseHashRequest extends AbstractRequest<ByteBuf> {

    private static final GetAttributeSingleService SERVICE = new GetAttributeSingleService(
        // Class ID: 107, Instance ID: 0, Attribute ID: 8
        new EPath.PaddedEPath(new EPathSegment[]{
            new LogicalSegment.ClassId(0x6b),
            new LogicalSegment.InstanceId(0x00),
            new LogicalSegment.AttributeId(0x08)
        })
    );

    private static final int MAX_RETRIES = 3;

    private final Micro800Device device;
    private final LoggerEx logger;
    /**
     * Each public constructor sets one of these two fields and leaves the other null, so both
     * handlers null-check before use.
     */
    private CompletableFuture<Long> readFuture;
    private Consumer<Long> readConsumer;

    public ReadBrowseHashRequest(Micro800Device device, CompletableFuture<Long> readFuture) {
        this(device);
        this.readFuture = readFuture;
    }

    public ReadBrowseHashRequest(Micro800Device device, Consumer<Long> readConsumer) {
        this(device);
        this.readConsumer = readConsumer;
    }

    /**
     * Shared setup for the device and the device-scoped logger. It leaves both result sinks null.
     */
    private ReadBrowseHashRequest(Micro800Device device) {
        this.device = device;
        this.logger = LoggerEx.newBuilder()
            .mdcContext("device-name", device.getDeviceContext().getName())
            .build(String.format("drivers.micro800.requests.%s", getClass().getSimpleName()));
    }

    @Override
    protected CompletableFuture<ByteBuf> sendRequest() {
        return device.getClient().invoke(SERVICE, MAX_RETRIES);
    }

    @Override
    protected void onSendSuccess(ByteBuf response) {
        try {
            // Read as unsigned 32-bit into a long, so values above Integer.MAX_VALUE stay
            // positive.
            long browseHash = response.readUnsignedInt();

            logger.tracef("Read browse hash: %s", browseHash);
            if (readFuture != null) {
                readFuture.complete(browseHash);
            }
            if (readConsumer != null) {
                readConsumer.accept(browseHash);
            }
        } finally {
            // The reply buffer is released even if completing the future or running the consumer
            // throws.
            ReferenceCountUtil.release(response);
        }
    }

    @Override
    protected void onSendFailure(Throwable ex) {
        logger.debugf("Error reading browse hash: %s", ex.getMessage(), ex);
        if (readFuture != null) {
            readFuture.completeExceptionally(ex);
        }
        if (readConsumer != null) {
            // Consumers receive null as the failure signal, so they must handle a null hash.
            readConsumer.accept(null);
        }
    }

    @Override
    protected boolean isTrialExempt() {
        return true;
    }

}
