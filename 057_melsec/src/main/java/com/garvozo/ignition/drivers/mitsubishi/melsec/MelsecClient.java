/*
 * Abstract client that turns read and write calls into encoded request frames, sends them over a
 * TCP channel held by a channel state machine, and turns each frame response into a result or a
 * failure. Each public batch or random method builds a request object, encodes it into a fresh
 * buffer with a serializer chosen by the configured series, and hands it to sendRead or sendWrite,
 * which rely on the subclass's send to produce a FrameResponse. Inbound bytes pass through a
 * logging handler, the subclass's frame codec and a ResponseHandler that gives each decoded
 * message to receive, so matching responses to pending sends is left to the subclass. Opening and
 * closing the socket happen in MelsecChannelActions, which the state machine calls.
 */
package com.garvozo.ignition.drivers.mitsubishi.melsec;

import com.digitalpetri.fsm.FsmContext;
import com.digitalpetri.netty.fsm.ChannelActions;
import com.digitalpetri.netty.fsm.ChannelFsm;
import com.digitalpetri.netty.fsm.ChannelFsmConfig;
import com.digitalpetri.netty.fsm.ChannelFsmFactory;
import com.digitalpetri.netty.fsm.Event;
import com.digitalpetri.netty.fsm.State;
import com.google.common.base.Strings;
import com.garvozo.ignition.drivers.mitsubishi.melsec.cmd.BatchReadRequest;
import com.garvozo.ignition.drivers.mitsubishi.melsec.cmd.BatchWriteRequest;
import com.garvozo.ignition.drivers.mitsubishi.melsec.cmd.HeadDevice;
import com.garvozo.ignition.drivers.mitsubishi.melsec.cmd.RandomReadWordsRequest;
import com.garvozo.ignition.drivers.mitsubishi.melsec.cmd.RandomWriteBitsRequest;
import com.garvozo.ignition.drivers.mitsubishi.melsec.cmd.RandomWriteWordsRequest;
import com.garvozo.ignition.drivers.mitsubishi.melsec.frames.FrameResponse;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.util.concurrent.Future;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.jspecify.annotations.NonNull;
import org.slf4j.Logger;

public abstract class MelsecClient {

    /**
     * Owns the channel; connect, disconnect and getConnectionState all go through it, and it calls
     * MelsecChannelActions to open and close sockets.
     */
    protected final ChannelFsm channelFsm;

    protected final MelsecClientConfig config;

    public MelsecClient(MelsecClientConfig config) {
        this.config = config;

        // The logger name comes from the runtime subclass's package, so a subclass in another
        // package logs the state machine under its own package.
        ChannelFsmConfig fsmConfig =
            ChannelFsmConfig.newBuilder()
                .setLazy(config.isLazy())
                .setPersistent(config.isPersistent())
                .setMaxIdleSeconds(config.getMaxIdleSeconds())
                .setChannelActions(new MelsecChannelActions())
                .setExecutor(config.getExecutor())
                .setScheduler(config.getScheduler())
                .setLoggerName(getClass().getPackageName() + ".ChannelFsm")
                .build();

        channelFsm = ChannelFsmFactory.newChannelFsm(fsmConfig);
    }

    /**
     * Returns the state machine's future, which completes with the open channel.
     */
    public CompletableFuture<Channel> connect() {
        return channelFsm.connect();
    }

    public CompletableFuture<Void> disconnect() {
        return channelFsm.disconnect();
    }

    /**
     * Builds a bit-typed batch read; the future completes with the response data buffer only when
     * the end code is 0.
     */
    public CompletableFuture<ByteBuf> batchReadBitsAsync(
        HeadDevice headDevice,
        int numberOfPoints
    ) {

        BatchReadRequest request = new BatchReadRequest(
            headDevice,
            numberOfPoints,
            PointType.BIT
        );

        return batchReadAsync(request);
    }

    public CompletableFuture<ByteBuf> batchReadWordsAsync(
        HeadDevice headDevice,
        int numberOfPoints
    ) {

        BatchReadRequest request = new BatchReadRequest(
            headDevice,
            numberOfPoints,
            PointType.WORD
        );

        return batchReadAsync(request);
    }

    /**
     * Each request gets its own unpooled buffer filled by a serializer built for the configured
     * series, so the same request may encode differently per series.
     */
    private CompletableFuture<ByteBuf> batchReadAsync(BatchReadRequest request) {
        ByteBuf buffer = Unpooled.buffer();
        new BatchReadRequest.Serializer(config.getSeries()).encode(request, buffer);

        return sendRead(buffer);
    }

    /**
     * pointData is carried into the request as given; the future completes with null once the
     * response reports end code 0.
     */
    public CompletableFuture<Void> batchWriteBitsAsync(
        HeadDevice headDevice,
        int numberOfPoints,
        ByteBuf pointData
    ) {
        BatchWriteRequest request = new BatchWriteRequest(
            headDevice,
            numberOfPoints,
            pointData,
            PointType.BIT
        );

        return batchWriteAsync(request);
    }

    public CompletableFuture<Void> batchWriteWordsAsync(
        HeadDevice headDevice,
        int numberOfPoints,
        ByteBuf pointData
    ) {
        BatchWriteRequest request = new BatchWriteRequest(
            headDevice,
            numberOfPoints,
            pointData,
            PointType.WORD
        );

        return batchWriteAsync(request);
    }

    private CompletableFuture<Void> batchWriteAsync(BatchWriteRequest request) {
        ByteBuf buffer = Unpooled.buffer();
        new BatchWriteRequest.Serializer(config.getSeries()).encode(request, buffer);

        return sendWrite(buffer);
    }

    /**
     * Word and double-word devices travel as two lists in one request, and the result is the
     * response data as one buffer, not split per list.
     */
    public CompletableFuture<ByteBuf> randomReadWordsAsync(
        List<HeadDevice> wordHeadDevices,
        List<HeadDevice> dwordHeadDevices
    ) {

        RandomReadWordsRequest request =
            new RandomReadWordsRequest(wordHeadDevices, dwordHeadDevices);

        ByteBuf buffer = Unpooled.buffer();
        new RandomReadWordsRequest.Serializer(config.getSeries()).encode(request, buffer);

        return sendRead(buffer);
    }

    public CompletableFuture<Void> randomWriteBitsAsync(
        List<HeadDevice> headDevices,
        ByteBuf pointData
    ) {

        RandomWriteBitsRequest request = new RandomWriteBitsRequest(headDevices, pointData);

        ByteBuf buffer = Unpooled.buffer();
        new RandomWriteBitsRequest.Serializer(config.getSeries()).encode(request, buffer);

        return sendWrite(buffer);
    }

    /**
     * The two data buffers are passed in the same order as the two device lists, word data first
     * and double-word data second.
     */
    public CompletableFuture<Void> randomWriteWordsAsync(
        List<HeadDevice> wordHeadDevices,
        List<HeadDevice> dwordHeadDevices,
        ByteBuf wordPointData,
        ByteBuf dwordPointData
    ) {

        RandomWriteWordsRequest request =
            new RandomWriteWordsRequest(
                wordHeadDevices,
                dwordHeadDevices,
                wordPointData,
                dwordPointData
            );

        ByteBuf buffer = Unpooled.buffer();
        new RandomWriteWordsRequest.Serializer(config.getSeries()).encode(request, buffer);

        return sendWrite(buffer);
    }

    /**
     * A zero end code yields the response data; any other fails the future with
     * FrameRequestException holding the code and error bytes, e.g. end code 0xC051 gives "read
     * failed, endCode=c051, ..." because toHexString writes lowercase without padding. A failure
     * from send itself passes through unchanged, since thenCompose skips the lambda on exceptional
     * completion.
     */
    private CompletableFuture<ByteBuf> sendRead(ByteBuf buffer) {
        return send(buffer)
            .thenCompose(
                response -> {
                    if (response.getEndCode() == 0) {
                        return CompletableFuture.completedFuture(response.getResponseData());
                    } else {
                        return CompletableFuture.failedFuture(
                            new FrameRequestException(
                                "read failed, "
                                    + "endCode="
                                    + Integer.toHexString(response.getEndCode())
                                    + ", "
                                    + "errorInformation="
                                    + ByteBufUtil.hexDump(response.getErrorInformation()),
                                response.getEndCode(),
                                response.getErrorInformation()
                            )
                        );
                    }
                }
            );
    }

    /**
     * Same end-code check as sendRead, but success drops the response data and completes with
     * null.
     */
    private CompletableFuture<Void> sendWrite(ByteBuf buffer) {

        return send(buffer)
            .thenCompose(
                response -> {
                    if (response.getEndCode() == 0) {
                        return CompletableFuture.completedFuture(null);
                    } else {
                        return CompletableFuture.failedFuture(
                            new FrameRequestException(
                                "write failed, "
                                    + "endCode="
                                    + Integer.toHexString(response.getEndCode())
                                    + ", "
                                    + "errorInformation="
                                    + ByteBufUtil.hexDump(response.getErrorInformation()),
                                response.getEndCode(),
                                response.getErrorInformation()
                            )
                        );
                    }
                }
            );
    }

    /**
     * Text of the state machine's current state, taken from its toString.
     */
    public String getConnectionState() {
        return channelFsm.getState().toString();
    }

    protected abstract Logger getLogger();

    protected abstract ChannelHandler getFrameCodec();

    /**
     * Subclasses write the encoded message and return a future for its FrameResponse; sendRead and
     * sendWrite add the end-code check on top.
     */
    protected abstract CompletableFuture<FrameResponse> send(ByteBuf message);

    /**
     * Called on the channel's event loop for every message the codec passes up the pipeline.
     */
    protected abstract void receive(@NonNull Object message);

    /**
     * Last handler in the pipeline; exceptions are only logged here, so this handler neither
     * closes the channel nor fails any pending future.
     */
    private class ResponseHandler extends ChannelInboundHandlerAdapter {

        @Override
        public void channelRead(@NonNull ChannelHandlerContext ctx, @NonNull Object msg) {
            receive(msg);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            getLogger().warn("Exception caught: " + cause.getMessage(), cause);
        }
    }

    /**
     * Callbacks the state machine uses to open and close the socket.
     */
    private class MelsecChannelActions implements ChannelActions {

        @Override
        public CompletableFuture<Channel> connect(FsmContext<State, Event> ctx) {
            // Bridges the Netty ChannelFuture to a CompletableFuture the state machine can wait
            // on.
            CompletableFuture<Channel> future = new CompletableFuture<>();

            Bootstrap bootstrap = new Bootstrap();
            // Uses the config's event loop, pooled buffers, and TCP_NODELAY so small request
            // frames go out without Nagle delay; connectTimeout is read as milliseconds.
            bootstrap.channel(NioSocketChannel.class)
                .group(config.getEventLoop())
                .option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, config.getConnectTimeout())
                .option(ChannelOption.TCP_NODELAY, true)
                .handler(
                    new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(@NonNull SocketChannel socketChannel) {
                            // Order matters on inbound traffic: the logging handler sees raw bytes
                            // first, the codec frames them, and ResponseHandler gets only decoded
                            // messages.
                            socketChannel.pipeline()
                                .addLast(
                                    "melsec-client-logging-handler",
                                    new LoggingHandler(
                                        MelsecClient.class.getPackageName() +
                                            ".MelsecClientLoggingHandler",
                                        LogLevel.TRACE
                                    )
                                );

                            // getFrameCodec is called for every new channel, so a subclass that
                            // returns one shared instance needs it marked sharable, or Netty
                            // rejects adding it again.
                            socketChannel.pipeline()
                                .addLast("melsec-client-codec", getFrameCodec());

                            socketChannel.pipeline()
                                .addLast(
                                    new ResponseHandler()
                                );
                        }
                    }
                );

            // Binding with port 0 lets the operating system pick the local port, so only the local
            // interface is fixed.
            if (!Strings.isNullOrEmpty(config.getLocalAddress())) {
                // only set localAddress if it has a non-empty value
                bootstrap.localAddress(config.getLocalAddress(), 0);
            }

            ChannelFuture connectFuture = bootstrap.connect(config.getHostname(), config.getPort());
            // Runs when the connect attempt ends; a refused or timed-out connect fails the
            // returned future with Netty's cause.
            connectFuture.addListener(
                (ChannelFutureListener) cfl -> {
                    if (cfl.isSuccess()) {
                        future.complete(cfl.channel());
                    } else {
                        future.completeExceptionally(cfl.cause());
                    }
                }
            );

            return future;
        }

        @Override
        public CompletableFuture<Void> disconnect(FsmContext<State, Event> ctx, Channel channel) {
            CompletableFuture<Void> future = new CompletableFuture<>();

            // Added at the head of the pipeline; with the close listener as well, the future may
            // be completed twice, and the second complete is a no-op.
            channel.pipeline().addFirst(new ChannelInboundHandlerAdapter() {
                @Override
                public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
                    // an exception while disconnecting still completes the disconnect
                    future.complete(null);
                }
            });

            // The listener completes the future whether the disconnect succeeded or not, so a
            // failed close never fails the returned future.
            Future<?> closeFuture = channel.disconnect();
            closeFuture.addListener((f) -> future.complete(null));

            return future;
        }
    }

}
