/*
 * Gives a driver a TCP transport. connect opens a blocking Socket, binding it to a local address
 * when one is given, and wraps it in an AsyncSocketIOSession. That session's handler gathers
 * incoming bytes into whole messages using the driver's messageLength and hands each one to the
 * driver's executor. Writing, disconnecting and cleanup after a failed connect all take
 * ioSessionLock, so they work on the same session reference. Lost connections and read timeouts
 * are also sent to the executor, and a read timeout makes the driver reconnect. writeToIO expects
 * connect to have set up the session first.
 */
package com.garvozo.xopc.driver.api;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.util.ByteArrayPool;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.iosession.async.IOEventHandler;
import com.garvozo.iosession.socket.AsyncSocketIOSession;
import com.garvozo.iosession.socket.IOTimeoutHandler;
import com.garvozo.xopc.driver.util.ByteUtilities;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

public class SocketIODelegate implements DriverIODelegate {

    // Defaults to 0 (infinite timeout)
    public static final int DEFAULT_TIMEOUT = 0;
    // Defaults to 0 (infinite timeout)
    public static final int DEFAULT_SO_TIMEOUT = 0;
    /**
     * Guards the assignment and use of ioSession across connect, writes, disconnect and
     * connect-failure cleanup.
     */
    private final Object ioSessionLock = new Object();

    /**
     * Null until the first connect. Each connect replaces it, and stopping the session does not
     * clear it.
     */
    private AsyncSocketIOSession ioSession;

    private final LoggerEx log;

    private final AbstractIODelegatingDriver driver;

    private final String hostname;
    private final int port;
    private final String localAddress;

    /**
     * timeout is passed to Socket.connect and soTimeout to setSoTimeout. Both are in milliseconds.
     */
    private final int timeout;
    private final int soTimeout;

    public SocketIODelegate(AbstractIODelegatingDriver driver, String hostname, int port, String localAddress) {
        this(driver, hostname, port, localAddress, DEFAULT_TIMEOUT, DEFAULT_SO_TIMEOUT);
    }

    public SocketIODelegate(AbstractIODelegatingDriver driver, String hostname, int port, String localAddress,
                            int timeout, int soTimeout) {
        this.driver = driver;
        this.hostname = hostname;
        this.port = port;
        this.localAddress = localAddress;

        this.timeout = timeout;
        this.soTimeout = soTimeout;

        log = driver.log.createSubLogger(getClass());
        log.setIdentObject(new Object() {
            final String hostname = SocketIODelegate.this.hostname;
            final int port = SocketIODelegate.this.port;
        });
    }

    public void connect() throws IOException {
        log.debug("Opening TCP connection...");

        // Name resolution can block, and an unknown host fails with an IOException.
        InetAddress ip = InetAddress.getByName(hostname);
        InetSocketAddress hostAddress = new InetSocketAddress(ip, port);

        InetSocketAddress bindAddress = null;
        // Port 0 lets the operating system pick the local port. With no localAddress, bind(null)
        // picks both the port and the address.
        if (!TypeUtilities.isNullOrEmpty(localAddress)) {
            bindAddress = new InetSocketAddress(localAddress, 0);
        }

        Socket socket = new Socket();

        socket.bind(bindAddress);
        socket.connect(hostAddress, timeout);
        socket.setKeepAlive(true);
        socket.setSoTimeout(soTimeout);

        synchronized (ioSessionLock) {
            // The handler is set before start, so any data read after start already has a handler.
            // Doing this under the lock keeps writers from seeing a session that is only half set
            // up.
            ioSession = new AsyncSocketIOSession(socket, TPC.newThreadFactory(String.format("AsyncSocketIOSession[%s]", driver.getName()), "OPC"));
            ioSession.setEventHandler(new DriverIOEventHandler());
            ioSession.start();
        }

        log.debug("TCP connection successfully opened.");
    }

    @Override
    public void disconnect() {
        synchronized (ioSessionLock) {
            if (ioSession != null) {
                ioSession.stop();
            }
        }
    }

    @Override
    public void writeToIO(ByteBuffer... buffers) {
        if (buffers == null || buffers.length < 1) {
            return;
        }
        // The lock is held across all buffers, so one call's buffers are written together and are
        // not mixed with another writeToIO call.
        synchronized (ioSessionLock) {
            for (ByteBuffer buf : buffers) {
                if (log.isTraceEnabled()) {
                    log.trace("Sending ByteBuffer " + ByteUtilities.toString(new ByteBuffer[]{buf}));
                }
                ioSession.write(buf);
            }
        }
    }

    @Override
    public void onNotifyConnectSucceeded() {
        // nop
    }

    @Override
    public void onNotifyConnectFailed(Exception connectError) {
        // Ensure AsyncSocketIOSession is stopped
        synchronized (ioSessionLock) {
            // connect may fail before a new session exists, so this stops whichever session is
            // stored, if there is one.
            if (ioSession != null) {
                ioSession.stop();
            }
        }
    }

    @Override
    public void onNotifyConnectionLost() {
        // nop
    }

    @Override
    public void onNotifyDisconnectDone() {
        // nop
    }

    private class DriverIOEventHandler implements IOEventHandler, IOTimeoutHandler {

        /**
         * Holds any partial message between calls. The leftover bytes plus each new chunk must fit
         * in 8 KB, or ByteBuffer.put throws BufferOverflowException.
         */
        private static final int BUFFER_SIZE = 8 * 1024; /* 8k */
        private final ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
        private final ByteArrayPool arrayPool = new ByteArrayPool();

        /**
         * Appends the chunk, flips the buffer to read, pulls out every complete message, then
         * compacts so the unfinished tail stays for the next call. Example: length 10 with 25
         * bytes buffered delivers two messages and leaves 5 bytes at the front. A length of zero
         * or less stops the loop until more data arrives.
         */
        @Override
        public final void dataArrived(byte[] data, int bytesRead) {

            buffer.put(data, 0, bytesRead);

            buffer.flip();
            int length = getLengthAndResetPosition(buffer);

            while (true) {
                if (length <= 0 || buffer.remaining() < length) {
                    break;
                }

                // This will return an array that was allocated from [arrayPool] and will be returned after messageArrived is invoked
                byte[] msg = arrayPool.takeArray(length);

                // Reads exactly msg.length bytes, which moves the buffer on to the start of the
                // next message.
                buffer.get(msg);

                deliverMessage(msg);
                if (buffer.hasRemaining()) {
                    length = getLengthAndResetPosition(buffer);
                } else {
                    break;
                }
            }

            buffer.compact();
        }

        /**
         * Determines the length of the message at the current position, then moves the
         * buffer's position back & returns the determined length.
         */
        private final int getLengthAndResetPosition(ByteBuffer buffer) {
            int p = buffer.position();
            // Resetting the position afterwards lets messageLength read ahead freely without
            // taking any bytes.
            int length = driver.messageLength(buffer);
            buffer.position(p);
            return length;
        }

        /**
         * Uses the driver's executor to invoke
         * {@link AbstractIODelegatingDriver#messageArrived(byte[])}.
         * <p>
         * On completion, the #arrayPool is used to return the msg object to the pool for reuse.
         *
         * @param msg byte[]
         */
        private final void deliverMessage(final byte[] msg) {

            // The message is handled on the driver's executor, not on the IO thread. The finally
            // block returns the array to the pool even when messageArrived throws.
            driver.executor.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        driver.messageArrived(msg);
                    } catch (Throwable t) {
                        String message = String.format("Uncaught Throwable during messageArrived(). msg=%s", ByteUtilities.toString(msg));
                        log.error(message, t);
                    } finally {
                        arrayPool.returnArray(msg);
                    }
                }

            });
        }

        @Override
        public void connectionLost(IOException e) {
            // Logs the error here, then lets the driver's executor run notifyConnectionLost so the
            // IO thread is not held up.
            log.error(String.format("Socket connection closed, DriverState was %s.", driver.getDriverState()), e);

            // Inform the driver that the connection was lost.
            driver.executor.execute(driver::notifyConnectionLost);
        }

        @Override
        public void readTimeout(final SocketTimeoutException e) {
            // The reconnect runs on the driver's executor, not on the thread that reported the
            // timeout.
            driver.executor.execute(new Runnable() {
                @Override
                public void run() {
                    log.warn("Reconnecting due to read inactivity.", e);
                    driver.reconnect();
                }
            });
        }
    }

}
