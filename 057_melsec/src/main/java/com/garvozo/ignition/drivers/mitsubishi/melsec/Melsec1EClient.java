/*
 * Sends 1E-frame requests over the channel from the inherited channel state machine and matches
 * each reply to one tracked request. send wraps the payload in a Frame1ERequest and records the
 * request and its future in pending. It then writes the frame and arms a timer. receive completes
 * the pending future on the configured executor when the reply subheader matches. Whichever of
 * reply, timeout or write failure runs first clears pending, and later paths find it null.
 */
package com.garvozo.ignition.drivers.mitsubishi.melsec;

import com.garvozo.ignition.drivers.mitsubishi.melsec.frames.Frame1ERequest;
import com.garvozo.ignition.drivers.mitsubishi.melsec.frames.Frame1EResponse;
import com.garvozo.ignition.drivers.mitsubishi.melsec.frames.FrameResponse;
import com.garvozo.ignition.drivers.mitsubishi.melsec.netty.Frame1EClientCodec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.Timeout;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kotlin.Pair;

import org.jspecify.annotations.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Melsec1EClient extends MelsecClient {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Holds only the one in-flight request and its future, and each send replaces it. It is read
     * and cleared from the write listener, the timer task and the executor, hence volatile.
     */
    private volatile Pair<Frame1ERequest, CompletableFuture<FrameResponse>> pending;

    public Melsec1EClient(MelsecClientConfig config) {
        super(config);
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected ChannelHandler getFrameCodec() {
        return new Frame1EClientCodec();
    }

    @Override
    protected CompletableFuture<FrameResponse> send(ByteBuf buffer) {
        var future = new CompletableFuture<FrameResponse>();

        channelFsm.getChannel(false).whenComplete((channel, ex) -> {
            if (channel != null) {
                // readByte consumes the payload's first byte and passes it as the first frame
                // argument, so the buffer handed on starts one byte later. The timer argument
                // counts 250 ms units rounded up, so 1000 ms gives 4 and 1100 ms gives 5.
                var request = new Frame1ERequest(
                    buffer.readByte(),
                    config.getPcNumber(),
                    (int) Math.ceil(config.getRequestTimeout() / 250.0),
                    buffer
                );

                pending = new Pair<>(request, future);
                channel.writeAndFlush(request).addListener((ChannelFutureListener) cf -> {
                    if (cf.isSuccess()) {
                        // The timer is armed only after a successful write, so the timeout counts
                        // from when the request went out, not from the wait for the channel.
                        Timeout timeout = config.getWheelTimer().newTimeout(t -> {
                            if (!t.isCancelled() && pending != null) {
                                var cause = new TimeoutException(
                                    "request timed out after " +
                                        config.getRequestTimeout() +
                                        "ms: " +
                                        pending.getFirst()
                                );
                                var f = pending.getSecond();
                                pending = null;
                                f.completeExceptionally(cause);
                            }
                        }, config.getRequestTimeout(), TimeUnit.MILLISECONDS);

                        // Cancels the timer as soon as the future completes by any path.
                        future.whenComplete((b, t) -> timeout.cancel());
                    } else {
                        // No timer was armed on this path; the pending future fails with an
                        // IOException that wraps the write cause.
                        if (pending != null) {
                            pending.getSecond().completeExceptionally(new IOException("write failed", cf.cause()));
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
        if (msg instanceof Frame1EResponse responseFrame) {
            // Completion runs on the configured executor, so stages chained on the future run
            // there rather than on the thread that delivered the message.
            config.getExecutor().execute(() -> {
                // Matching compares the reply subheader with the one the request expects. A
                // mismatch, or a reply that arrives after a timeout has cleared pending, goes to
                // the else branch.
                if (pending != null
                    && pending.getFirst().getExpectedResponseSubheader() == responseFrame.getSubheader()
                ) {
                    var f = pending.getSecond();
                    pending = null;
                    f.complete(responseFrame);
                } else {
                    logger.warn(String.format("Received response for unknown request: %s", responseFrame));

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
