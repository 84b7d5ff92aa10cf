/*
 * Runs one selector thread that carries out every socket operation for a set of channels, plus one
 * data-consumer thread that hands received bytes to each channel's NioCallback. Other threads
 * never touch the selector directly: send, disconnect and subclasses queue ChangeRequests and wake
 * the selector, and the selector thread applies them before each select. Outgoing bytes wait in
 * per-channel FIFOs in pendingData until the channel is writable. Reads fill one reusable buffer
 * per callback and queue a DataEvent for the consumer thread. Close and loss are reported through
 * the execution manager, and the channel's mappings are then dropped. Whenever changeRequestQueue
 * and pendingData are both locked, changeRequestQueue is taken first.
 */
package com.garvozo.ignition.common.nio;

import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.util.annotations.GuardedBy;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public abstract class AbstractNioManager implements NioManager {

    /**
     * Outgoing buffers per channel, in send order. send fills them, and write drains them on the
     * selector thread.
     */
    @GuardedBy("pendingData")
    protected final Map<SocketChannel, Queue<QueuedByteBuffer>> pendingData = new HashMap<SocketChannel, Queue<QueuedByteBuffer>>();

    /**
     * Requests from any thread that only the selector thread applies, at the top of each loop
     * pass. Registering a channel or changing its interest set from another thread can block while
     * select() is in progress.
     */
    @GuardedBy("changeRequestQueue")
    protected final Queue<ChangeRequest> changeRequestQueue = new LinkedList<ChangeRequest>();

    /**
     * One receive buffer per callback, created lazily by createBuffer on the first read and reused
     * for every later read.
     */
    protected final Map<NioCallback, ByteBuffer> buffers = Collections.synchronizedMap(new IdentityHashMap<NioCallback, ByteBuffer>());
    protected final Map<SocketChannel, NioCallback> nioCallbacks = Collections.synchronizedMap(new IdentityHashMap<SocketChannel, NioCallback>());
    /**
     * Maps a caller's handle to its channel. Keys are compared by identity, so only the exact
     * NioIdentifier instance that was handed out finds the channel.
     */
    protected final Map<NioIdentifier, SocketChannel> identifiers = Collections.synchronizedMap(new IdentityHashMap<NioIdentifier, SocketChannel>());
    protected final ExecutionManager executionManager;
    protected final Class<?> ownerClass;
    protected final Logger log;
    protected final Selector selector;

    /**
     * Monitor for the shutdown handshake: shutdown waits on it, and run notifies it after leaving
     * its loop.
     */
    private final Object doneSelecting = new Object();
    private final Thread selectorThread;
    private volatile boolean keepSelecting = true;

    public static class NioIdentifier {

        /**
         * Shared by every manager in the process, so each identifier gets a distinct id counting
         * up from 0.
         */
        private static final AtomicLong idAtomic = new AtomicLong();
        protected final long id = idAtomic.getAndIncrement();

        NioIdentifier() {
        }

        long getId() {
            return id;
        }

        @Override
        public String toString() {
            return "NioIdentifier(" + id + ")";
        }
    }

    public static class NioServerIdentifier extends NioIdentifier {
        InetSocketAddress address;

        public NioServerIdentifier(InetSocketAddress address) {
            super();
            this.address = address;
        }

        @Override
        public String toString() {
            return String.format("NioServerIdentifier(id=%s, address=%s\t)", id, address);
        }

    }

    @GuardedBy("dataQueue")
    private final LinkedBlockingQueue<DataEvent> dataQueue = new LinkedBlockingQueue<DataEvent>();

    private Thread dataConsumerThread;
    private DataConsumer dataConsumer;

    /**
     * The selector is opened before the selector thread starts because run calls select on it at
     * once. Both threads are running by the time the constructor returns.
     */
    AbstractNioManager(Class<?> ownerClass, ExecutionManager executionManager) throws IOException {
        this.ownerClass = ownerClass;
        this.executionManager = executionManager;
        log = Logger.getLogger(String.format("%s.%s", this.getClass().getSimpleName(), ownerClass.getSimpleName()));
        selector = Selector.open();
        selectorThread = new Thread(this, String.format("%s_SelectorThread", ownerClass.getSimpleName()));
        selectorThread.start();
        dataConsumer = new DataConsumer();
        dataConsumerThread = new Thread(dataConsumer, String.format("%s_DataConsumerThread", ownerClass.getSimpleName()));
        dataConsumerThread.start();
    }

    /**
     * Stops in order: the selector loop ends first, then the consumer thread, and only then is the
     * selector closed. wakeup makes a blocked select() return, so run sees keepSelecting is false,
     * and the wait lasts until run's final notify.
     */
    public void shutdown() {
        log.info("Shutting down NioManager for " + ownerClass.getName());

        synchronized (doneSelecting) {
            keepSelecting = false;
            selector.wakeup();
            try {
                doneSelecting.wait();
            } catch (InterruptedException e) {
                log.warn("Interrupted waiting for selection to finish.", e);
            }
        }

        // Clearing the flag before interrupting makes the InterruptedException from take() end the
        // consumer instead of restarting it.
        dataConsumer.keepConsuming = false;
        dataConsumerThread.interrupt();

        try {
            selector.close();
        } catch (IOException e) {
            log.warn("Error shutting down selector for " + ownerClass.getName(), e);
        }
    }

    /**
     * Queues the buffer as is, so the caller must have flipped it already. The OP_WRITE interest
     * change and the data are queued together under the request lock, and the wakeup lets the
     * selector thread apply the change without waiting for other activity.
     */
    public void send(ByteBuffer buffer, NioIdentifier identifier) {
        final SocketChannel channel = identifiers.get(identifier);
        if (channel == null) {
            log.warn(String.format("%s attempted send() with NioIdentifier(%s) but had no corresponding channel.",
                    ownerClass.getSimpleName(), identifier));
            return;
        }

        synchronized (changeRequestQueue) {
            changeRequestQueue.add(new ChangeRequest(ChangeRequest.ChangeRequestType.ChangeOps, channel, SelectionKey.OP_WRITE));
            synchronized (pendingData) {
                Queue<QueuedByteBuffer> buffers = pendingData.get(channel);
                if (buffers == null) {
                    buffers = new LinkedList<QueuedByteBuffer>();
                    pendingData.put(channel, buffers);
                }

                buffers.add(new QueuedByteBuffer(buffer));
            }
        }
        selector.wakeup();
    }

    public void disconnect(NioIdentifier identifier) {
        if (log.isDebugEnabled()) {
            log.debug(String.format("%s called disconnect() with NioIdentifier(%s)", this.ownerClass.getSimpleName(), identifier));
        }

        // Removing the identifier first means that a later send or disconnect with the same
        // identifier only logs a warning.
        SocketChannel channel = this.identifiers.remove(identifier);
        if (channel == null) {
            log.warn(String.format("%s attempted disconnect() with NioIdentifier(%s) but had no corresponding channel.",
                    ownerClass.getSimpleName(), identifier));
            return;
        }
        synchronized (changeRequestQueue) {
            changeRequestQueue.add(new ChangeRequest(ChangeRequest.ChangeRequestType.Disconnect, channel, 0));
        }
        selector.wakeup();
    }

    public void run() {
        while (keepSelecting) {
            try {
                synchronized (changeRequestQueue) {
                    while (!changeRequestQueue.isEmpty()) {
                        final ChangeRequest changeRequest = changeRequestQueue.poll();
                        final AbstractSelectableChannel channel = changeRequest.getChannel();
                        // The key is null if this channel has not yet been registered with this
                        // selector.
                        final SelectionKey key = channel.keyFor(selector);
                        final int ops;

                        switch (changeRequest.getType()) {
                            case Register:
                                ops = changeRequest.getOps();
                                channel.register(selector, ops);
                                break;
                            case ChangeOps:
                                ops = changeRequest.getOps();
                                // A ChangeOps request for a channel without a key is dropped.
                                if (key != null) {
                                    key.interestOps(ops);
                                }
                                break;
                            case Disconnect:
                                if (channel instanceof SocketChannel) {
                                    // reportClosed runs before close so the callback is still
                                    // mapped when it is looked up. It also removes the channel's
                                    // mappings.
                                    reportClosed((SocketChannel) channel);
                                }
                                if (channel != null) {
                                    try {
                                        channel.close();
                                    } catch (Exception ex) {
                                    } // don't complain if it was never opened/connected
                                }
                                if (key != null) {
                                    key.cancel();
                                }
                                break;
                        }
                    }
                }

                selector.select();

                // The selector never clears its selected-key set by itself, so each key is removed
                // here. Otherwise the same key would be handled again after the next select.
                final Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
                while (keys.hasNext()) {
                    final SelectionKey key = keys.next();
                    keys.remove();

                    if (!key.isValid()) {
                        continue;
                    }

                    // isValid is checked again before each handler because an earlier handler for
                    // the same key, such as read hitting end of stream, may already have cancelled
                    // it.
                    if (key.isValid() && key.isAcceptable()) {
                        accept(key);
                    }

                    if (key.isValid() && key.isConnectable()) {
                        finishConnect(key);
                    }

                    if (key.isValid() && key.isReadable()) {
                        read(key);
                    }

                    if (key.isValid() && key.isWritable()) {
                        write(key);
                    }
                }
            } catch (Exception e) {
                log.error(String.format("%s encountered error during selection loop.", ownerClass.getSimpleName()), e);
            }
        }

        synchronized (doneSelecting) {
            log.info(String.format("%s done selecting.", ownerClass.getSimpleName()));
            doneSelecting.notify();
        }
    }

    private void read(SelectionKey key) {
        final SocketChannel channel = (SocketChannel) key.channel();
        int numRead;

        NioCallback callback = this.nioCallbacks.get(channel);
        ByteBuffer buffer = this.buffers.get(callback);
        if (buffer == null) {
            buffer = callback.createBuffer();
            buffers.put(callback, buffer);
        }

        try {
            // Holding the buffer's lock keeps the consumer thread from reading it in dataArrived
            // while new bytes are written in.
            synchronized (buffer) {
                numRead = channel.read(buffer);
            }
        } catch (IOException e) {
            reportLost(channel, e);
            key.cancel();
            closeChannel(channel);
            return;
        }

        // -1 means the peer closed its side: the callback gets connectionClosed, mappings are
        // dropped and the key is cancelled.
        if (numRead == -1) {
            reportClosed(channel);
            closeChannel(channel);
            key.cancel();
            return;
        }

        if (log.isTraceEnabled()) {
            log.trace(String.format("%s read %s bytes.", ownerClass.getSimpleName(), numRead));
        }

        if (callback != null) {
            // The event holds a reference to the shared buffer, not a copy, and the buffer is not
            // flipped first. The callback sees the buffer as read() left it, with position at the
            // end of the bytes read so far.
            if (numRead > 0) {
                synchronized (dataQueue) {
                    dataQueue.add(new DataEvent(callback, buffer));
                }
            }
        } else {
            log.warn(String.format("NioCallback was null for SocketChannel(%s)", channel));
        }
    }

    private class DataConsumer implements Runnable {

        private volatile boolean keepConsuming = true;

        /**
         * Takes events one at a time and calls dataArrived under the buffer's lock, so each
         * callback runs on this thread and never overlaps a read into the same buffer.
         */
        public void run() {
            try {
                DataEvent dataEvent;
                while (keepConsuming) {
                    dataEvent = dataQueue.take();
                    final NioCallback callback = dataEvent.getCallback();
                    final ByteBuffer buffer = dataEvent.getBuffer();

                    synchronized (buffer) {
                        callback.dataArrived(buffer);
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt while keepConsuming is still true did not come from shutdown, so a
                // new thread runs this same runnable and the queue keeps draining.
                if (keepConsuming) {
                    log.error("DataConsumer was interrupted... Restarting thread.", e);
                    keepConsuming = true;
                    dataConsumerThread = new Thread(this);
                    dataConsumerThread.start();
                } else {
                    log.debug("DataConsumer was shutdown.");
                }
            } catch (Throwable t) {
                if (keepConsuming) {
                    log.error("DataConsumer caught an exception... Restarting thread.", t);
                    keepConsuming = true;
                    dataConsumerThread = new Thread(this);
                    dataConsumerThread.start();
                }
            }
        }
    }

    /**
     * Empty hooks called by the selector loop for connectable and acceptable keys. Subclasses
     * override the one they need.
     */
    protected void finishConnect(SelectionKey key) {
    }

    protected void accept(SelectionKey key) {
    }

    /**
     * The callback is captured before removeCallbacks runs, so the queued notification still
     * reaches it after the mappings are gone.
     */
    private void reportClosed(SocketChannel channel) {
        final NioCallback nioCallback = nioCallbacks.get(channel);
        if (nioCallback != null) {
            executionManager.executeOnce(new Runnable() {
                public void run() {
                    nioCallback.connectionClosed(new Exception("Connection closed."));
                }
            });
        }
        removeCallbacks(channel);
    }

    private void reportLost(SocketChannel channel, final Exception e) {
        final NioCallback nioCallback = nioCallbacks.get(channel);
        if (nioCallback != null) {
            executionManager.executeOnce(new Runnable() {
                public void run() {
                    nioCallback.connectionLost(e);
                }
            });
        }
        removeCallbacks(channel);
    }

    /**
     * Drops every trace of the channel: its callback, that callback's receive buffer, queued
     * outgoing data, and each identifier that maps to it.
     */
    protected void removeCallbacks(SocketChannel channel) {
        final NioCallback callback = nioCallbacks.remove(channel);
        if (callback != null) {
            buffers.remove(callback);
        }
        synchronized (pendingData) {
            pendingData.remove(channel);
        }
        identifiers.values().removeAll(Collections.singleton(channel));
    }

    private void write(SelectionKey key) {
        SocketChannel channel = (SocketChannel) key.channel();
        try {
            // Writes queued buffers from the head. A fully written buffer is removed and the next
            // one is tried. A partial write stops the loop, and the remainder goes first on the
            // next writable event.
            synchronized (pendingData) {
                Queue<QueuedByteBuffer> queue = pendingData.get(channel);
                while (queue != null && !queue.isEmpty()) {
                    ByteBuffer buffer = queue.peek().buffer;
                    channel.write(buffer);

                    if (buffer.remaining() > 0) {
                        // keep the unwritten bytes at the front, ready to be written next time
                        buffer.compact();
                        buffer.flip();
                        break;
                    } else {
                        final QueuedByteBuffer qbb = queue.poll();
                        if (log.isDebugEnabled()) {
                            long now = System.currentTimeMillis();
                            long delta = now - qbb.queuedAt;
                            // With debug on, only slow writes are logged. Queued at 1000 ms and
                            // written at 1700 ms gives delta 700, which is over 500, so it is
                            // logged.
                            if (delta > 500) {
                                log.debug("ByteBuffer written after being queued for " + (now - qbb.queuedAt) + " ms.");
                            }
                        }
                    }
                }

                // Write interest stays set only while bytes are left over. Once the queue is empty
                // or absent, the key goes back to read-only so select does not keep reporting a
                // writable socket.
                if (queue == null || ((queue != null) && queue.isEmpty())) {
                    key.interestOps(SelectionKey.OP_READ);
                }
            }
        } catch (IOException e) {
            // The key is cancelled and the channel closed before reportLost, which still finds the
            // callback because closeChannel leaves the maps untouched.
            channel.keyFor(selector).cancel();
            closeChannel(channel);
            reportLost(channel, e);
        }
    }

    /**
     * Each step has its own try so a failure, such as shutting down an unconnected socket, does
     * not skip the steps after it.
     */
    protected void closeChannel(SocketChannel channel) {
        try {
            if (channel != null) {
                channel.socket().shutdownOutput();
            }
        } catch (Exception ex) {
        }
        try {
            if (channel != null) {
                channel.socket().shutdownInput();
            }
        } catch (Exception ex) {
        }
        try {
            if (channel != null) {
                channel.close();
            }
        } catch (Exception ex) {
        }
    }

    protected void closeChannel(ServerSocketChannel channel) {
        try {
            if (channel != null) {
                channel.close();
            }
        } catch (Exception ex) {
        }
    }

    private static class DataEvent {
        private final NioCallback callback;
        private final ByteBuffer buffer;

        public DataEvent(NioCallback callback, ByteBuffer buffer) {
            this.callback = callback;
            this.buffer = buffer;
        }

        public NioCallback getCallback() {
            return callback;
        }

        public ByteBuffer getBuffer() {
            return buffer;
        }

    }

    private static class QueuedByteBuffer {
        final ByteBuffer buffer;
        /**
         * Set at construction, so it is the moment send queued the buffer.
         */
        final long queuedAt;

        public QueuedByteBuffer(ByteBuffer buffer) {
            this.buffer = buffer;
            this.queuedAt = System.currentTimeMillis();
        }
    }
}
