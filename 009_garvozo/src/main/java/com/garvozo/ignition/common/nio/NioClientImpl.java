/*
 * Client side of the manager: opens non-blocking socket channels to a remote address and, once
 * connected, binds each to a new NioIdentifier and to the NioCallback that the connect callback
 * supplies. connect finishes an immediate connection itself. Otherwise it queues a registration
 * for OP_CONNECT, and finishConnect, called from the selector loop, completes the handshake and
 * switches the channel to reading. connectCallbacks holds each connect callback from connect until
 * the connection succeeds or fails. Both outcomes reach the caller through small Runnables run by
 * the execution manager, off the selector thread.
 */
package com.garvozo.ignition.common.nio;

import com.garvozo.ignition.common.execution.ExecutionManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

final class NioClientImpl extends AbstractNioManager implements NioClient {

    /**
     * Connect callbacks for connections still in progress, keyed by channel identity.
     */
    private final Map<SocketChannel, NioConnectCallback> connectCallbacks = Collections.synchronizedMap(new IdentityHashMap<SocketChannel, NioConnectCallback>());

    NioClientImpl(Class<?> ownerClass, ExecutionManager executionManager) throws IOException {
        super(ownerClass, executionManager);
    }

    public void connect(InetSocketAddress address, NioConnectCallback connectCallback) {
        SocketChannel channel = null;
        boolean connectedImmediately = false;
        try {
            channel = SocketChannel.open();
            channel.configureBlocking(false);
            channel.socket().setReuseAddress(true);
            // Ranks low latency highest, then bandwidth, and short connection time lowest.
            channel.socket().setPerformancePreferences(0, 2, 1);
            // On a non-blocking channel this returns true only when the connection is set up at
            // once. Otherwise the selector reports OP_CONNECT later and finishConnect completes
            // it.
            connectedImmediately = channel.connect(address);
        } catch (Exception e) {
            // If opening, configuring or connecting fails, nothing is registered: the channel is
            // closed if it was opened, and connectFailed runs asynchronously.
            if (channel != null) {
                closeChannel(channel);
            }
            executionManager.executeOnce(new NioConnectErrorCallbackMessenger(connectCallback, e));
            return;
        }

        // Stored before the registration is queued so that finishConnect on the selector thread
        // always finds it.
        connectCallbacks.put(channel, connectCallback);

        if (!connectedImmediately) {
            synchronized (changeRequestQueue) {
                changeRequestQueue.add(new ChangeRequest(ChangeRequest.ChangeRequestType.Register, channel, SelectionKey.OP_CONNECT));
            }
            selector.wakeup();
        } else {
            // Immediate case: the identifier and callback are mapped before read registration is
            // queued and before connectDone runs, so a send from inside connectDone finds the
            // channel.
            connectCallbacks.remove(channel);
            NioIdentifier identifier = new NioIdentifier();
            identifiers.put(identifier, channel);
            NioCallback nioCallback = connectCallback.getNioCallback();
            nioCallbacks.put(channel, nioCallback);
            log.debug(String.format("%s connected immediately to %s", ownerClass.getSimpleName(), address));

            synchronized (changeRequestQueue) {
                changeRequestQueue.add(new ChangeRequest(ChangeRequest.ChangeRequestType.Register, channel, SelectionKey.OP_READ));
            }
            selector.wakeup();
            executionManager.executeOnce(new NioConnectCallbackMessenger(connectCallback, identifier));
        }
    }

    @Override
    protected void finishConnect(SelectionKey key) {
        final SocketChannel channel = (SocketChannel) key.channel();
        NioConnectCallback connectCallback;

        try {
            // finishConnect returns false while the connection is still pending, and the caller
            // then gets connectFailed with a generic exception.
            boolean connected = channel.finishConnect();
            connectCallback = connectCallbacks.remove(channel);

            if (connectCallback != null) {
                if (connected) {
                    NioIdentifier identifier = new NioIdentifier();
                    identifiers.put(identifier, channel);
                    NioCallback nioCallback = connectCallback.getNioCallback();
                    nioCallbacks.put(channel, nioCallback);
                    executionManager.executeOnce(new NioConnectCallbackMessenger(connectCallback, identifier));
                } else {
                    executionManager.executeOnce(new NioConnectErrorCallbackMessenger(connectCallback, new Exception("Could not connect.")));
                }
            }
        } catch (IOException e) {
            // On failure the key is cancelled, any mappings are dropped and the channel is
            // closed.
            connectCallback = connectCallbacks.remove(channel);
            if (connectCallback != null) {
                executionManager.executeOnce(new NioConnectErrorCallbackMessenger(connectCallback, new Exception(e)));
            }
            key.cancel();
            removeCallbacks(channel);
            closeChannel(channel);
            return;
        }

        // Runs on the selector thread, but the interest change still goes through the queue, so it
        // takes effect at the top of the next loop pass after the wakeup.
        synchronized (changeRequestQueue) {
            changeRequestQueue.add(new ChangeRequest(ChangeRequest.ChangeRequestType.ChangeOps, channel, SelectionKey.OP_READ));
        }
        selector.wakeup();
    }

    /**
     * Carries the success result to the execution manager so connectDone runs off the selector
     * thread.
     */
    private static class NioConnectCallbackMessenger implements Runnable {
        private final NioConnectCallback callback;
        private final NioIdentifier identifier;

        public NioConnectCallbackMessenger(NioConnectCallback callback, NioIdentifier identifier) {
            this.callback = callback;
            this.identifier = identifier;
        }

        public void run() {
            callback.connectDone(identifier);
        }

    }

    private static class NioConnectErrorCallbackMessenger implements Runnable {
        private final NioConnectCallback callback;
        private final Exception e;

        public NioConnectErrorCallbackMessenger(NioConnectCallback callback, Exception e) {
            this.callback = callback;
            this.e = e;
        }

        public void run() {
            callback.connectFailed(e);
        }

    }

}
