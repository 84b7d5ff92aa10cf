/*
 * Bundles the shared resources a gateway connection needs: the launch context, a cached worker
 * pool, a single-thread scheduler, a nanosecond ticker and a Jetty WebSocket client whose
 * HttpClient also serves plain HTTP. Instances come from builder(launchContext). Optional
 * SystemProp settings on the builder tune the WebSocket limits, and build then creates fresh
 * executors and clients. The compact constructor rejects every null component.
 */
package com.garvozo.ignition.client.gateway_interface;

import com.garvozo.ignition.client.launch.LaunchContext;
import com.garvozo.ignition.client.util.HttpClientUtils;
import com.garvozo.ignition.common.SystemProp;
import com.garvozo.ignition.common.execution.TPC;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.function.LongSupplier;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.websocket.client.WebSocketClient;

public record GatewayConnectionContext(LaunchContext launchContext,
                                       ExecutorService worker,
                                       ScheduledExecutorService scheduler,
                                       LongSupplier ticker,
                                       WebSocketClient webSocketClient)
{
    /**
     * This runs for every instance, including ones made without the Builder, so a missing
     * component fails fast with a NullPointerException that names it.
     */
    public GatewayConnectionContext
    {
        Objects.requireNonNull(launchContext, "launchContext cannot be null");
        Objects.requireNonNull(worker, "worker cannot be null");
        Objects.requireNonNull(scheduler, "scheduler cannot be null");
        Objects.requireNonNull(ticker, "ticker cannot be null");
        Objects.requireNonNull(webSocketClient, "webSocketClient cannot be null");
    }

    /**
     * Delegates to the WebSocket client, so for built instances this is the client from
     * HttpClientUtils.createHttpClient, shared by HTTP and WebSocket traffic.
     */
    public HttpClient getHttpClient()
    {
        return webSocketClient.getHttpClient();
    }

    /**
     * The name is prefixed, so "worker" yields threads under "connection-worker".
     */
    private static ThreadFactory newThreadFactory(String name)
    {
        return TPC.newThreadFactory(
            "connection-" + name,
            "Platform"
        );
    }

    public static final class Builder
    {
        /**
         * Converts the kilobyte settings into the byte counts Jetty's size setters take.
         */
        private static final int KB = 1024;

        private final LaunchContext launchContext;
        /**
         * Each setting is optional: a null prop, or a prop whose value is null, leaves the
         * WebSocket client's own default in place.
         */
        private SystemProp<Integer> maxBinaryMessageSizeKb;
        private SystemProp<Integer> maxTextMessageSizeKb;
        private SystemProp<Long> idleTimeoutMs;

        private Builder(LaunchContext launchContext)
        {
            this.launchContext = launchContext;
        }

        public Builder setMaxBinaryMessageSizeKb(SystemProp<Integer> maxBinaryMessageSizeKb)
        {
            this.maxBinaryMessageSizeKb = maxBinaryMessageSizeKb;
            return this;
        }

        public Builder setMaxTextMessageSizeKb(SystemProp<Integer> maxTextMessageSizeKb)
        {
            this.maxTextMessageSizeKb = maxTextMessageSizeKb;
            return this;
        }

        public Builder setIdleTimeoutMs(SystemProp<Long> idleTimeoutMs)
        {
            this.idleTimeoutMs = idleTimeoutMs;
            return this;
        }

        /**
         * Each call creates a new worker pool, scheduler, HttpClient and WebSocketClient, so
         * separate builds share no threads or connections.
         */
        public GatewayConnectionContext build()
        {
            var worker = Executors.newCachedThreadPool(
                GatewayConnectionContext.newThreadFactory("worker")
            );
            var scheduler = Executors.newSingleThreadScheduledExecutor(
                GatewayConnectionContext.newThreadFactory("scheduler")
            );
            var httpClient = HttpClientUtils.createHttpClient();

            var webSocketClient = new WebSocketClient(httpClient);
            if (maxBinaryMessageSizeKb != null)
            {
                var maxBinaryMessageSizeKb =
                    this.maxBinaryMessageSizeKb.getValueOrNull();
                if (maxBinaryMessageSizeKb != null)
                {
                    // Casting to long before multiplying avoids int overflow: 3,000,000 KB times
                    // 1024 is 3,072,000,000, which is above Integer.MAX_VALUE but fits in a long.
                    webSocketClient.setMaxBinaryMessageSize((long) maxBinaryMessageSizeKb * KB);
                }
            }

            if (maxTextMessageSizeKb != null)
            {
                var maxTextMessageSizeKb =
                    this.maxTextMessageSizeKb.getValueOrNull();
                if (maxTextMessageSizeKb != null)
                {
                    webSocketClient.setMaxTextMessageSize((long) maxTextMessageSizeKb * KB);
                }
            }

            if (idleTimeoutMs != null)
            {
                var idleTimeoutMs = this.idleTimeoutMs.getValueOrNull();
                if (idleTimeoutMs != null)
                {
                    // The property value is read as milliseconds.
                    webSocketClient.setIdleTimeout(Duration.ofMillis(idleTimeoutMs));
                }
            }

            // System::nanoTime gives a monotonic ticker for measuring elapsed intervals, not
            // wall-clock time.
            return new GatewayConnectionContext(
                launchContext,
                worker,
                scheduler,
                System::nanoTime,
                webSocketClient
            );
        }
    }

    /**
     * The builder's three settings start as null, so calling build right away uses only defaults.
     */
    public static Builder builder(LaunchContext launchContext)
    {
        return new Builder(launchContext);
    }
}
