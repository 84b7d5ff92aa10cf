/*
 * Sends 3E-frame requests over the channel from the inherited channel state machine, tracking a
 * single in-flight future. send builds a Frame3ERequest with an AccessRouteE taken from the
 * configuration and stores the future in pending. It then writes the frame and arms a timeout once
 * the write succeeds. receive completes whatever future is pending with the next Frame3EResponse,
 * on the configured executor. Reply, timeout and write failure each clear pending before
 * completing, so a later path finds it null.
 */
package com.garvozo.ignition.drivers.mitsubishi.melsec;

import com.garvozo.ignition.drivers.mitsubishi.melsec.frames.Frame3ERequest;
import com.garvozo.ignition.drivers.mitsubishi.melsec.frames.Frame3EResponse;
import com.garvozo.ignition.drivers.mitsubishi.melsec.frames.FrameResponse;
import com.garvozo.ignition.drivers.mitsubishi.melsec.netty.Frame3EClientCodec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.Timeout;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jspecify.annotations.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Melsec3EClient extends MelsecClient {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Future of the one outstanding request; it is read and cleared from the write listener, the
     * timer task and the executor, hence volatile.
     */
    private volatile CompletableFuture<FrameResponse> pending;

    public Melsec3EClient(MelsecClientConfig config) {
        super(config);
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected ChannelHandler getFrameCodec() {
        return new Frame3EClientCodec();
    }

    @Override
    protected CompletableFuture<FrameResponse> send(ByteBuf buffer) {
        var future = new CompletableFuture<FrameResponse>();

        channelFsm.getChannel(false).whenComplete((channel, ex) -> {
            if (channel != null) {
                // Builds a new AccessRouteE from configuration on each send. The timer argument is
                // the request timeout in 250 ms units rounded up, so 750 ms gives 3 and 800 ms
                // gives 4.
                var request = new Frame3ERequest(
                    new AccessRouteE(
                        config.getNetworkNumber(),
                        config.getPcNumber(),
                        config.getDestinationIoModuleNumber(),
                        config.getDestinationModuleStationNumber()
                    ),
                    (int) Math.ceil(config.getRequestTimeout() / 250.0),
                    buffer
                );

                // Set before the write so that a reply arriving right after the frame goes out
                // finds the future.
                pending = future;
                channel.writeAndFlush(request).addListener((ChannelFutureListener) cf -> {
                    if (cf.isSuccess()) {
                        // The task fails the pending future with a TimeoutException unless the
                        // timer was cancelled or pending was already cleared.
                        Timeout timeout = config.getWheelTimer().newTimeout(t -> {
                            if (!t.isCancelled() && pending != null) {
                                var cause = new TimeoutException(
                                    "request timed out after " +
                                        config.getRequestTimeout() +
                                        "ms"
                                );
                                var f = pending;
                                pending = null;
                                f.completeExceptionally(cause);
                            }
                        }, config.getRequestTimeout(), TimeUnit.MILLISECONDS);

                        // Cancels the timer as soon as the future completes by any path.
                        future.whenComplete((b, t) -> timeout.cancel());
                    } else {
                        // A failed write arms no timer and fails the pending future with an
                        // IOException that wraps the write cause.
                        if (pending != null) {
                            pending.completeExceptionally(new IOException("write failed", cf.cause()));
                            pending = null;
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
        if (msg instanceof Frame3EResponse responseFrame) {
            config.getExecutor().execute(() -> {
                // No correlation check is made, so any 3E response completes the pending future. A
                // response that arrives with nothing pending, such as after a timeout, is logged
                // and its buffers are released.
                if (pending != null) {
                    var f = pending;
                    pending = null;
                    f.complete(responseFrame);
                } else {
                    logger.warn("Received response for unknown request");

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
