/*
 * Sends 4E-frame requests that carry a 16-bit serial number, so several requests can be
 * outstanding at once over the channel from the inherited channel state machine. send assigns the
 * next serial, registers the future under it in a concurrent map and writes a Frame4ERequest. It
 * arms a timeout after a successful write. receive looks up the future by the serial echoed in the
 * Frame4EResponse and completes it on the configured executor. Each path removes the entry before
 * completing, so only the first of reply, timeout or write failure acts on a given serial.
 */
package com.garvozo.ignition.drivers.mitsubishi.melsec;

import com.garvozo.ignition.drivers.mitsubishi.melsec.frames.Frame4ERequest;
import com.garvozo.ignition.drivers.mitsubishi.melsec.frames.Frame4EResponse;
import com.garvozo.ignition.drivers.mitsubishi.melsec.frames.FrameResponse;
import com.garvozo.ignition.drivers.mitsubishi.melsec.netty.Frame4EClientCodec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.Timeout;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.jspecify.annotations.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Melsec4EClient extends MelsecClient {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Next serial to hand out, kept within 0 to 0xFFFF by the wrap in send.
     */
    private final AtomicInteger serialNumber = new AtomicInteger(0);

    /**
     * A ConcurrentHashMap, because the write listener, the timer task and the executor all remove
     * entries from it.
     */
    private final Map<Integer, CompletableFuture<FrameResponse>> pending = new ConcurrentHashMap<>();

    public Melsec4EClient(MelsecClientConfig config) {
        super(config);
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected ChannelHandler getFrameCodec() {
        return new Frame4EClientCodec();
    }

    @Override
    protected CompletableFuture<FrameResponse> send(ByteBuf buffer) {
        var future = new CompletableFuture<FrameResponse>();

        channelFsm.getChannel(false).whenComplete((channel, ex) -> {
            if (channel != null) {
                // getAndUpdate returns the value from before the update, so a counter at 0xFFFF
                // gives this request 0xFFFF and stores 0 for the next one.
                int serialNumber = this.serialNumber.getAndUpdate(i -> i >= 0xFFFF ? 0 : i + 1);

                // The timer argument is the request timeout in 250 ms units rounded up; for
                // example 2000 ms gives 8.
                var request = new Frame4ERequest(
                    serialNumber,
                    new AccessRouteE(
                        config.getNetworkNumber(),
                        config.getPcNumber(),
                        config.getDestinationIoModuleNumber(),
                        config.getDestinationModuleStationNumber()
                    ),
                    (int) Math.ceil(config.getRequestTimeout() / 250.0),
                    buffer
                );

                // Registered before the write so that a reply arriving right after the frame goes
                // out finds its future.
                pending.put(serialNumber, future);
                channel.writeAndFlush(request).addListener((ChannelFutureListener) cf -> {
                    if (cf.isSuccess()) {
                        Timeout timeout = config.getWheelTimer().newTimeout(t -> {
                            if (!t.isCancelled()) {
                                // remove returns null when a reply has already taken the entry, so
                                // a timer that fires late completes nothing.
                                CompletableFuture<FrameResponse> f = pending.remove(serialNumber);

                                if (f != null) {
                                    var cause = new TimeoutException(
                                        "request timed out after " +
                                            config.getRequestTimeout() +
                                            "ms"
                                    );
                                    f.completeExceptionally(cause);
                                }
                            }
                        }, config.getRequestTimeout(), TimeUnit.MILLISECONDS);

                        // Cancels the timer as soon as the future completes by any path.
                        future.whenComplete((b, t) -> timeout.cancel());
                    } else {
                        // No timer exists on this path; removing the entry and failing it with an
                        // IOException keeps a later reply from completing it too.
                        CompletableFuture<FrameResponse> f = pending.remove(serialNumber);

                        if (f != null) {
                            f.completeExceptionally(new IOException("write failed", cf.cause()));
                        }
                    }
                });
            } else {
                future.completeExceptionally(ex);
            }
        });

        return future;
    }

    @Override
    protected void receive(@NonNull Object msg) {
        if (msg instanceof Frame4EResponse responseFrame) {
            config.getExecutor().execute(() -> {
                // Removing by the echoed serial matches the reply to its request and stops a later
                // timeout from completing it again. A null result means the serial is not in the
                // map, either never registered or already completed.
                CompletableFuture<FrameResponse> future = pending.remove(responseFrame.getSerialNumber());

                if (future != null) {
                    future.complete(responseFrame);
                } else {
                    logger.warn(String.format("Received response for unknown serial number: %d", responseFrame.getSerialNumber()));

                    // Don't pass the response data along and don't expect anyone else to release these either.
                    ReferenceCountUtil.safeRelease(responseFrame.getResponseData());
                    ReferenceCountUtil.safeRelease(responseFrame.getErrorInformation());
                }
            });
        } else {
            logger.warn(String.format("Received unexpected message: %s", msg));
        }
    }
}
