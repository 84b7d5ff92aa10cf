package com.garvozo.xopc.driver.api;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.util.ByteArrayPool;
import com.garvozo.iosession.async.IOEventHandler;
import com.garvozo.iosession.socket.AsyncSocketIOSession;
import com.garvozo.iosession.socket.IOTimeoutHandler;
import com.garvozo.xopc.driver.api.requests.Request;
import com.garvozo.xopc.driver.util.ByteUtilities;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;

/**
 * Base for drivers over one TCP socket. It splits the incoming stream into messages using
 * messageLength and passes each to messageArrived.
 */
public abstract class AbstractSocketDriver extends AbstractDriver<byte[]> {

    private static final int bufferSize = 8192;

    private final Object ioSessionLock = new Object();
    private AsyncSocketIOSession ioSession;

    // Connection info
    private volatile String hostname;
    private volatile int port;
    private volatile String localAddress;
    private volatile int timeout;
    private volatile int soTimeout = 0;

    protected AbstractSocketDriver(
        DriverContext driverContext,
        String hostname,
        int port,
        String localAddress,
        int timeout
    ) {
        super(driverContext);
        this.hostname = hostname;
        this.port = port;
        this.localAddress = localAddress;
        this.timeout = timeout;
    }

    /**
     * Retrieves the hostname of the {@link Socket socket} that this {@link AbstractSocketDriver driver} is connected to.
     *
     * @return the hostname of the {@link Socket socket} that this {@link AbstractSocketDriver driver} is connected to.
     */
    public String getHostname() {
        return hostname;
    }

    /**
     * Retrieves the port that the {@link Socket socket} that this {@link AbstractSocketDriver driver}
     * is connected to opens when accepting connections.
     *
     * @return the port that the {@link Socket socket} that this {@link AbstractSocketDriver driver}
     * is connected to opens when accepting connections.
     */
    public int getPort() {
        return port;
    }

    /**
     * Retrieves the local source address of the {@link Socket socket} opened by this {@link AbstractSocketDriver driver}.
     *
     * @return the local source address of the {@link Socket socket} opened by this {@link AbstractSocketDriver driver}
     */
    public String getLocalAddress() {
        return localAddress;
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * Retrieves the SO_TIMEOUT of the {@link Socket socket} opened by this {@link AbstractSocketDriver driver}.
     *
     * @return the SO_TIMEOUT of the {@link Socket socket} opened by this {@link AbstractSocketDriver driver}.
     */
    public int getSoTimeout() {
        return soTimeout;
    }

    /**
     * Set the hostname of the {@link Socket socket} that this {@link AbstractSocketDriver driver} is connected to.
     *
     * @param hostname the hostname of the {@link Socket socket} that this {@link AbstractSocketDriver driver} is connected to.
     */
    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    /**
     * Set the port that the {@link Socket socket} that this {@link AbstractSocketDriver driver}
     * is connected to opens when accepting connections.
     *
     * @param port the port that the {@link Socket socket} that this {@link AbstractSocketDriver driver}
     *             is connected to opens when accepting connections.
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Set the local source address of the {@link Socket socket} opened by this {@link AbstractSocketDriver driver}.
     *
     * @param localAddress the local source address of the {@link Socket socket} opened by this {@link AbstractSocketDriver driver}
     */
    public void setLocalAddress(String localAddress) {
        this.localAddress = localAddress;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Sets the SO_TIMEOUT of the {@link Socket socket} opened by this {@link AbstractSocketDriver driver}.
     *
     * By default the SO_TIMEOUT is 0.
     *
     * @param soTimeout the SO_TIMEOUT of the {@link Socket socket} opened by this {@link AbstractSocketDriver driver}
     */
    public void setSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
    }

    @Override
    protected void connect() {
        log.debug(String.format("[%s] Opening TCP connection...", getName()));

        setState(DriverState.Connecting);

        InetSocketAddress hostAddress;

        try {
            InetAddress ip = InetAddress.getByName(getHostname());
            hostAddress = new InetSocketAddress(ip, getPort());
        } catch (UnknownHostException e) {
            String message = String.format("Error resolving hostname \"%s\".", getHostname());

            log.debug(message);

            notifyConnectFailed(new Exception(message, e));
            return;
        }

        InetSocketAddress bindAddress;

        // A null bind address lets Socket.bind pick an ephemeral local address and port. Otherwise
        // the socket binds to localAddress with port 0, so the OS picks the port.
        if (TypeUtilities.isNullOrEmpty(localAddress)) {
            // Don't bind to anything specific - fall back on default OS/network stack behavior
            bindAddress = null;
        } else {
            bindAddress = new InetSocketAddress(getLocalAddress(), 0);
        }

        try {
            Socket socket = new Socket();

            socket.bind(bindAddress);
            // Connects using the configured timeout field.
            socket.connect(hostAddress, getTimeout());
            socket.setKeepAlive(true);
            socket.setSoTimeout(getSoTimeout());

            // ioSession is replaced under this lock, but stop and write read the field without it.
            synchronized (ioSessionLock) {
                String threadName = String.format(
                    "drivers-%s[%s]-asyncsocketiosession",
                    getClass().getSimpleName(),
                    getName()
                );

                ioSession = new AsyncSocketIOSession(
                    socket,
                    TPC.newThreadFactory(threadName, "OPC")
                );

                ioSession.setEventHandler(new DriverIOEventHandler());
                ioSession.start();
            }

            log.debug(String.format("[%s] TCP connection successfully opened.", getName()));

            // A null request means the protocol needs no handshake. Otherwise success must be
            // reported by whatever handles the request's response.
            Request<byte[]> request = createConnectRequest();

            if (request == null) {
                notifyConnectSucceeded();
            } else {
                postRequest(request, 0);
            }
        } catch (IOException e) {
            String message = String.format("Error connecting to \"%s\".", getHostname());

            log.debug(message, e);

            notifyConnectFailed(new Exception(message, e));
        }
    }

    @Override
    public void notifyConnectFailed(Exception connectError) {
        // Stops any session opened by this or an earlier attempt, so a failed handshake does not
        // leave a reader thread running.
        if (ioSession != null) {
            ioSession.stop();
        }
        super.notifyConnectFailed(connectError);
    }

    @Override
    protected void disconnect() {
        setState(DriverState.Disconnecting);

        if (ioSession != null) {
            ioSession.stop();
        }

        notifyDisconnectDone();
    }

    /**
     * Fair single permit. Reconnects that arrive while one is in progress are dropped rather than
     * queued.
     */
    private final Semaphore reconnectSemaphore = new Semaphore(1, true);

    protected void reconnect() {
        // Only a connected driver reconnects; read timeouts in other states are ignored.
        if (getDriverState() != DriverState.Connected) return;

        log.debug("Reconnecting...");

        boolean acquired = reconnectSemaphore.tryAcquire();

        if (acquired) {
            try {
                disconnect();
                connect();
            } finally {
                reconnectSemaphore.release();
            }
        }
    }

    /**
     * Logs the received message at trace level and passes it on to {@link AbstractDriver}.
     *
     * @param message the bytes of the received message.
     */
    @Override
    protected void messageArrived(byte[] message) {
        if (log.isTraceEnabled()) {
            log.trace("[" + getName() + "] Received " + message.length + " " + ByteUtilities.toString(message));
        }

        super.messageArrived(message);
    }

    /**
     * Writes the given {@link ByteBuffer ByteBuffers} to this {@link AbstractDriver driver}'s asynchronous, channel-based
     * connection to the socket.
     *
     * @param bufs the {@link ByteBuffer ByteBuffers} to write to this {@link AbstractDriver driver}'s
     *             asynchronous, channel-based connection to the socket.
     *             <b>NOTE:</b> If no buffers are given, nothing will be written to the
     *             underlying channel.
     * @return always {@code true}.
     */
    public boolean writeToChannel(ByteBuffer... bufs) {
        if (bufs == null || bufs.length < 1) {
            return true;
        }

        for (ByteBuffer buf : bufs) {
            if (log.isTraceEnabled()) {
                log.trace("[" + getName() + "] Sent ByteBuffer " + ByteUtilities.toString(new ByteBuffer[]{buf}));
            }
            // Throws NullPointerException if called before any connection attempt has created a
            // session.
            ioSession.write(buf);
        }

        return true;
    }

    /**
     * Create a {@link Request} that can be used by this {@link AbstractSocketDriver driver} upon initial connection.
     * <p>
     * <b>NOTE:</b> If a non-{@code null} connect {@link Request} is returned by this method, then
     * {@link #notifyConnectSucceeded()} is not automatically called.
     *
     * @return the connect {@link Request}, or {@code null} to have {@link #notifyConnectSucceeded()} called
     * right after the socket is opened.
     */
    protected abstract Request<byte[]> createConnectRequest();

    /**
     * Returns the length of the next message in the provided {@link ByteBuffer}, starting at its current position.
     * <p>
     * This method is only used internally by this {@link AbstractSocketDriver}'s {@link DriverIOEventHandler}.
     *
     * @param buffer the {@link ByteBuffer} to retrieve the data from
     * @return the length of the next message, which is found when calling this method
     */
    protected abstract int messageLength(ByteBuffer buffer);

    private class DriverIOEventHandler implements IOEventHandler, IOTimeoutHandler {

        private final ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
        private final ByteArrayPool arrayPool = new ByteArrayPool();

        @Override
        public final void dataArrived(byte[] data, int bytesRead) {
            // Appends new bytes after any partial message kept from the previous call. Overflows
            // with BufferOverflowException if the unconsumed data grows past bufferSize (8192).
            buffer.put(data, 0, bytesRead);
            buffer.flip();

            // messageLength may read ahead, so the position is restored before slicing. A result
            // of zero or less means the length is not yet known.
            int length = getLengthAndResetPosition(buffer);

            // Delivers every complete message that is buffered. A partial message stays for the
            // next read.
            while (length > 0 && buffer.remaining() >= length) {
                // Pooled arrays must be exactly length long, because buffer.get(msg) fills the
                // whole array.
                byte[] msg = arrayPool.takeArray(length);
                buffer.get(msg);

                deliverMessage(msg);

                // -1 stops the loop once the buffer is exactly consumed.
                length = buffer.hasRemaining() ? getLengthAndResetPosition(buffer) : -1;
            }

            // Moves the leftover bytes to the front and reopens the buffer for writing, ready for
            // the next dataArrived.
            buffer.compact();
        }

        private int getLengthAndResetPosition(ByteBuffer buffer) {
            int p = buffer.position();
            int length = messageLength(buffer);
            buffer.position(p);
            return length;
        }

        /**
         * Handles the message on the executor so parsing does not block the socket reader. The
         * array goes back to the pool afterwards, so handlers must not keep a reference to it.
         */
        private void deliverMessage(byte[] msg) {
            executor.execute(() -> {
                try {
                    messageArrived(msg);
                } catch (Throwable t) {
                    String message = String.format(
                        "Uncaught Throwable during messageArrived(). msg=%s",
                        ByteUtilities.toString(msg)
                    );

                    log.error(message, t);
                } finally {
                    arrayPool.returnArray(msg);
                }
            });
        }

        @Override
        public void connectionLost(IOException e) {
            log.error(
                String.format("Socket connection closed; DriverState was %s.", getDriverState()),
                e
            );
            notifyConnectionLost();
        }

        @Override
        public void readTimeout(SocketTimeoutException e) {
            // Reconnects on the executor because reconnect disconnects and then connects again,
            // which would otherwise run on the session's own thread.
            executor.execute(() -> {
                log.error("Reconnecting due to read inactivity.", e);
                reconnect();
            });
        }

    }

    /**
     * Diagnostic tag addresses with their OPC UA types for the socket IO statistics.
     */
    enum IOStat {

        ReadThroughput("[Diagnostics]/IO/Read Throughput", OpcUaDataType.Double),
        WriteThroughput("[Diagnostics]/IO/Write Throughput", OpcUaDataType.Double),
        TotalBytesRead("[Diagnostics]/IO/Bytes Read", OpcUaDataType.UInt64),
        TotalBytesWritten("[Diagnostics]/IO/Bytes Written", OpcUaDataType.UInt64),

        CreationTime("[Diagnostics]/IO/Created", OpcUaDataType.DateTime),
        LastReadTime("[Diagnostics]/IO/Last Read", OpcUaDataType.DateTime),
        LastWriteTime("[Diagnostics]/IO/Last Write", OpcUaDataType.DateTime);

        final String address;
        final OpcUaDataType dataType;

        IOStat(String address, OpcUaDataType dataType) {
            this.address = address;
            this.dataType = dataType;
        }

        public String getAddress() {
            return address;
        }

        public OpcUaDataType getDataType() {
            return dataType;
        }

    }

}
