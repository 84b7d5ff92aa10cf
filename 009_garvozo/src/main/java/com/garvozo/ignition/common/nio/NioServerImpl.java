/*
 * Runs non-blocking TCP listeners on the selector from AbstractNioManager. accept(address,
 * callback) binds a ServerSocketChannel, maps a new NioServerIdentifier to it and the channel to
 * the callback, and queues a Register request for OP_ACCEPT. When a connection is ready,
 * accept(SelectionKey) takes it, gets a per-connection NioCallback from acceptDone and registers
 * the socket for OP_READ. stop closes a listener by its identifier.
 */
package com.garvozo.ignition.common.nio;

import com.garvozo.ignition.common.execution.ExecutionManager;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

final class NioServerImpl extends AbstractNioManager implements NioServer {

    /**
     * Both are identity maps, so keys match by reference: stop finds a listener only when it is
     * given the very NioServerIdentifier instance that accept returned. The synchronized wrapper
     * makes each single get, put or remove atomic.
     */
    private final Map<ServerSocketChannel, NioAcceptCallback> acceptCallbacks = Collections.synchronizedMap(new IdentityHashMap<ServerSocketChannel, NioAcceptCallback>());
    private final Map<NioServerIdentifier, ServerSocketChannel> serverChannels = Collections.synchronizedMap(new IdentityHashMap<NioServerIdentifier, ServerSocketChannel>());


    NioServerImpl(Class<?> ownerClass, ExecutionManager executionManager) throws IOException {
        super(ownerClass, executionManager);
    }


    public NioServerIdentifier accept(InetSocketAddress address, NioAcceptCallback acceptCallback) throws BindException {
        ServerSocketChannel serverChannel = null;

        NioServerIdentifier serverIdentifier = new NioServerIdentifier(address);

        try {
            serverChannel = ServerSocketChannel.open();
            serverChannel.configureBlocking(false);
            serverChannel.socket().bind(address);
            serverChannels.put(serverIdentifier, serverChannel);
        } catch (BindException be) {
            // A bind conflict, such as a port already in use, is rethrown to the caller after the
            // channel is closed. Other I/O errors go to the callback instead, and the method
            // returns null.
            closeChannel(serverChannel);
            throw be;
        } catch (IOException e) {
            closeChannel(serverChannel);
            executionManager.executeOnce(new NioAcceptErrorCallbackMessenger(acceptCallback, e));
            return null;
        }
        // This line and the register request below run only after a successful bind.
        acceptCallbacks.put(serverChannel, acceptCallback);

        // Install a REGISTER change request in the channel change queue
        synchronized (changeRequestQueue) {
            changeRequestQueue.add(new ChangeRequest(ChangeRequest.ChangeRequestType.Register, serverChannel, SelectionKey.OP_ACCEPT));
        }
        // Wakes a blocked select so that the queued request is picked up without waiting for other
        // selector activity.
        selector.wakeup();

        return serverIdentifier;
    }


    public void stop(NioServerIdentifier serverIdentifier) {

        ServerSocketChannel serverChannel = serverChannels.remove(serverIdentifier);
        if (null != serverChannel)
            closeChannel(serverChannel);
        else
            log.warn(String.format("%s no ServerSocketChannel found for NioServerIdentifier(%s)", ownerClass.getSimpleName(), serverIdentifier));
    }


    protected void accept(SelectionKey key) {
        ServerSocketChannel serverChannel = (ServerSocketChannel) key.channel();
        NioAcceptCallback acceptCallback = acceptCallbacks.get(serverChannel);

        SocketChannel socketChannel = null;
        try {
            // On a non-blocking channel, accept returns null when no connection is pending, and
            // the call then ends having done nothing.
            socketChannel = serverChannel.accept();
            if (null == socketChannel)
                return;
            socketChannel.configureBlocking(false);
            NioIdentifier identifier = new NioIdentifier();
            identifiers.put(identifier, socketChannel);
            // The identifier mapping exists before acceptDone runs. The NioCallback it returns is
            // stored under the socket channel before read interest is registered.
            NioCallback nioCallback = acceptCallback.acceptDone(identifier);
            nioCallbacks.put(socketChannel, nioCallback);
            socketChannel.register(selector, SelectionKey.OP_READ);
        } catch (IOException e) {
            executionManager.executeOnce(new NioAcceptErrorCallbackMessenger(acceptCallback, e));
            // Undoes partial setup: cancels the key if registration got that far, drops the
            // callback entries and closes the socket. socketChannel is still null when
            // serverChannel.accept itself failed.
            if (null != socketChannel && null != socketChannel.keyFor(selector))
                socketChannel.keyFor(selector).cancel();
            removeCallbacks(socketChannel);
            closeChannel(socketChannel);
        }
    }


    /**
     * Wraps one accept failure as a Runnable for executeOnce; run passes the stored exception to
     * acceptFailed.
     */
    private static class NioAcceptErrorCallbackMessenger implements Runnable {

        private final NioAcceptCallback callback;
        private final Exception e;

        public NioAcceptErrorCallbackMessenger(NioAcceptCallback callback, Exception e) {
            this.callback = callback;
            this.e = e;
        }


        public void run() {
            callback.acceptFailed(e);
        }
    }
}
