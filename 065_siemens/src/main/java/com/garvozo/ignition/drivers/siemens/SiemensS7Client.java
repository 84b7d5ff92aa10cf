package com.garvozo.ignition.drivers.siemens;

import com.garvozo.ignition.common.functional.FragileFunction;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.siemens.requests.AbsoluteBatchConfig;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext;

import de.deltalogic.accon.aglink4.AgLink;
import de.deltalogic.accon.aglink4.AglConnTypeEx;
import de.deltalogic.accon.aglink4.AglDataRw;
import de.deltalogic.accon.aglink4.AglErrorCodes;
import de.deltalogic.accon.aglink4.AglGlobalFlags;
import de.deltalogic.accon.aglink4.AglIOException;
import de.deltalogic.accon.aglink4.AglNotConnectedException;
import de.deltalogic.accon.aglink4.AglPlcClass;
import de.deltalogic.accon.aglink4.AglPlcClassEx;
import de.deltalogic.accon.aglink4.AglPlcConnection;
import de.deltalogic.accon.aglink4.AglS7_TcpIPTia_1;
import de.deltalogic.accon.aglink4.AglS7_TcpIp;
import de.deltalogic.accon.aglink4.AglS7_TcpIp_1;
import de.deltalogic.accon.aglink4.AglSError;
import de.deltalogic.accon.aglink4.AglSymbolicRW;
import de.deltalogic.accon.aglink4.Agl_S7_TCPIP_TIA;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.util.Lazy;
import org.jspecify.annotations.Nullable;

/**
 * Client for a single Siemens S7 PLC connection through AgLink, using either absolute or symbolic addressing.
 */
public class SiemensS7Client {

    // AgLink device numbers currently in use by any client.
    private static final Set<Integer> USED_DEVICES = Collections.synchronizedSet(new HashSet<>());

    /**
     * Guards all access to the connection, which is not thread safe.
     * <p>
     * Utility methods such as createConnection rely on this lock being held or take it themselves.
     */
    private final Lock lock = new ReentrantLock(true);

    /**
     * The check and the add must happen under one lock on the set, so two clients can never both
     * claim the same free device number. Throws once all AgLink devices are in use.
     */
    private static int findAvailableDevice() {
        synchronized (USED_DEVICES) {
            for (var i = 0; i < AgLink.getMaxDevices(); i++) {
                if (!USED_DEVICES.contains(i)) {
                    USED_DEVICES.add(i);
                    return i;
                }
            }
        }

        throw new IllegalStateException("no available device");
    }

    private static void removeDevice(int deviceNumber) {
        synchronized (USED_DEVICES) {
            USED_DEVICES.remove(deviceNumber);
        }
    }

    public record Config(
        String hostname,
        int port,
        int timeout,
        int rack,
        int slot,
        DeviceType deviceType,
        AddressType addressType,
        String password,
        SecureConnectionMode secureConnectionMode
    ) {

        public static class Builder {
            public String hostname;
            /**
             * Defaults are port 102 and a 30000 timeout passed as-is to AgLink. Secure mode
             * defaults to PREFERRED, which falls back to unsecure.
             */
            public int port = 102;
            public int timeout = 30000;
            public int rack = 0;
            public int slot = 0;
            public DeviceType deviceType;
            public AddressType addressType;
            public String password;
            public SecureConnectionMode secureConnectionMode = SecureConnectionMode.PREFERRED;

            public Config build() {
                return new Config(hostname, port, timeout, rack, slot, deviceType, addressType, password, secureConnectionMode);
            }
        }

    }

    /**
     * Indicates if this client should attempt to reconnect on connection loss.
     * Set to true by connect(), set to false by disconnect().
     */
    private boolean shouldBeConnected = false;
    /**
     * Tracks if a secure connection attempt has failed because the PLC or the required SSL/crypto libraries
     * don't support secure communication.
     * Used to skip secure mode on later attempts in PREFERRED mode.
     */
    private boolean secureNotSupported = false;
    private AglPlcConnection connection;
    /** Seconds to wait before next reconnect attempt; doubles on each failure up to MAX. */
    private long reconnectDelaySeconds = 1;
    /** Timestamp (ms) after which reconnect attempts are permitted. 0 = no restriction. */
    private long nextConnectAttemptMs = 0;
    /** Maximum seconds between reconnect attempts. */
    private static final long MAX_RECONNECT_DELAY_SECONDS = 32;

    /**
     * The {@code MaxPDU} this PLC negotiated on its S7-Comm connection, in bytes, as reported by
     * {@link AglPlcConnection#readMaxPacketSize()}. Starts at 240 and is refreshed after an
     * absolute-addressing connection is established (see {@link #connect()}).
     */
    private volatile int negotiatedMaxPdu = 240;

    /**
     * Callback invoked when the negotiated {@code MaxPDU} has been read. Defaults to a no-op.
     */
    private volatile Runnable onMaxPduChanged = () -> {};

    private final Config config;
    private final Lazy<String> mlfb = new Lazy<>();
    private final AtomicReference<String> status = new AtomicReference<>("NotConnected");

    private final LoggerEx logger;

    /**
     * Creates a client for the PLC described by the given config and sets up its connection object.
     */
    private SiemensS7Client(Config config, DeviceContext deviceContext) {
        this.config = config;
        // Setup the driver's logging wrapper.
        logger = LoggerEx.newBuilder()
            .mdcContext("device-name", deviceContext.getName())
            .build("drivers.SiemensSymbolic." + this.getClass().getSimpleName());

        // This throws IllegalArgumentException at construction when absolute addressing is
        // combined with REQUIRED secure mode.
        createConnection(config.secureConnectionMode() != SecureConnectionMode.DISABLED);
    }

    /**
     * Connects to the PLC.
     */
    public void connect() {
        lock.lock();

        status.set("Connecting");

        // set this to true so that if the socket times out, we will attempt reconnects.
        shouldBeConnected = true;

        boolean useSecure;
        try {
            if (config.addressType() == AddressType.SYMBOLIC) {
                symbolicConnect();
            } else {
                connection.connect();
            }

            status.set("Connected");
            // Password errors are handled inside setPassword and never fail the connect.
            setPassword();

            // Read the negotiated S7-Comm MaxPDU from the open connection. Only absolute
            // addressing uses it, so symbolic connections skip the read.
            if (config.addressType() != AddressType.SYMBOLIC) {
                refreshNegotiatedMaxPdu();
            }
        } catch (Exception e) {
            logger.debug("Error connecting", e);
            safeDisconnect();
            // In PREFERRED mode, a secure attempt that has already failed for SSL or crypto
            // reasons is not retried.
            useSecure = switch (config.secureConnectionMode()) {
                case REQUIRED -> true;
                case PREFERRED -> !secureNotSupported; // Only use secure if not previously failed
                case DISABLED -> false;
            };

            // The failed connection is replaced with one on a fresh AgLink device.
            // createConnection takes the lock again, which works because the lock is reentrant.
            createConnection(useSecure);
            return;
        } finally {

            // Reset mlfb so getMlfb can re-fetch upon subsequent calls
            mlfb.reset();
            lock.unlock();
        }

    }

    /**
     * Disconnects from the PLC and stops further reconnect attempts.
     *
     * @throws AglIOException if the library fails to disconnect.
     */
    public void disconnect() throws AglIOException {
        lock.lock();
        try {
            // Cleared first so a concurrent withConnection does not reconnect after this returns.
            shouldBeConnected = false;
            connection.disConnect();
        } finally {
            // Status becomes Disconnected even if the library call throws.
            status.set("Disconnected");
            lock.unlock();
        }
    }

    /**
     * Disconnect and release the AgLink device without throwing exceptions.
     */
    public void shutdown() {
        lock.lock();
        try {
            try {
                disconnect();
            } catch (AglIOException ignore) {

            }
            try {
                var deviceNumber = connection.getDeviceNr();
                USED_DEVICES.remove(deviceNumber);
            } catch (AglIOException ignore) {

            }
        } finally {
            lock.unlock();
        }
    }

    public String getStatus() {
        return status.get();
    }

    /**
     * Loads the symbol table from the PLC.
     *
     * @return the value returned by the library's symbol load call
     * @throws Exception on connection failure (including a timed-out connection)
     */
    public long loadSymbolsFromPlc() throws Exception {
        return withConnection(plc -> plc.symbolic_LoadAGLinkSymbolsFromPLC());
    }

    /**
     * Reads the PLC directly via ABSOLUTE addressing.
     *
     * @param addresses the absolute read requests.
     * @return the result of the library's mixed read call.
     */
    public boolean absoluteRead(List<AglDataRw> addresses) throws Exception {
        return withConnection(plc -> plc.readMixEx(addresses));
    }

    /**
     * Write to the PLC's memory directly via absolute addressing.
     *
     * @param addresses the absolute write requests.
     * @return the result of the library's mixed write call.
     */
    public boolean absoluteWrite(List<AglDataRw> addresses) throws Exception {
        return withConnection(plc -> plc.writeMixEx(addresses));
    }

    /**
     * Returns the batching configuration derived from the negotiated {@code MaxPDU}.
     */
    public AbsoluteBatchConfig absoluteBatchConfig() {
        // This uses 240 bytes until a read from an absolute connection succeeds.
        return AbsoluteBatchConfig.fromNegotiatedMaxPdu(negotiatedMaxPdu);
    }

    /**
     * Register a callback fired whenever the negotiated {@code MaxPDU} has been read.
     */
    public void setOnMaxPduChanged(Runnable onMaxPduChanged) {
        this.onMaxPduChanged = onMaxPduChanged;
    }

    /**
     * Reads the negotiated {@code MaxPDU} from the live connection and publishes it. Called
     * after a successful {@link #connect()}. A failed or non-positive read keeps the previously
     * known value.
     */
    private void refreshNegotiatedMaxPdu() {
        try {
            int pdu = connection.readMaxPacketSize();
            if (pdu > 0) {
                negotiatedMaxPdu = pdu;
                logger.debugf("Negotiated S7-Comm MaxPDU = %d; absolute requests will be split to fit it", pdu);
                onMaxPduChanged.run();
            } else {
                logger.debugf("readMaxPacketSize returned %d; keeping MaxPDU %d", pdu, negotiatedMaxPdu);
            }
        } catch (Exception e) {
            logger.debug("Could not read negotiated MaxPDU; keeping " + negotiatedMaxPdu, e);
        }
    }

    /**
     * Reads from the PLC using symbolic addressing. Will attempt reconnects on connection loss.
     *
     * @param symbols the symbolic read requests, which also receive the read values.
     * @return true when there are no errors, false when there are partial errors.
     */
    public boolean symbolicRead(List<AglSymbolicRW> symbols) throws Exception {
        return withConnection(c -> {
            var out = new AglSError();
            AglErrorCodes result = c.symbolic_ReadMixEx(symbols, out, config.timeout());

            // A success return with any sub-error other than success or partial errors still
            // throws, carrying both codes.
            if (result == AglErrorCodes.AGL40_SUCCESS) {
                if (out.Value == AglErrorCodes.AGL40_SUCCESS) {
                    return true;
                } else if (out.Value == AglErrorCodes.AGL40_SYMBOLIC_PARTIAL_ERRORS) {
                    return false;
                }
            }
            throw new AglIOException("Symbolic read failed.", result.getValue(), out.Value.getValue());
        });
    }

    /**
     * Writes to the PLC using symbolic addressing. Will attempt reconnects on connection loss.
     *
     * @param symbols the symbolic write requests.
     * @return true when there are no errors, false when there are partial errors.
     */
    public boolean symbolicWrite(List<AglSymbolicRW> symbols) throws Exception {
        return withConnection(c -> {
            var out = new AglSError();
            AglErrorCodes result = c.symbolic_WriteMixEx(symbols, out, config.timeout());

            // Same outcome mapping as symbolicRead.
            if (result == AglErrorCodes.AGL40_SUCCESS) {
                if (out.Value == AglErrorCodes.AGL40_SUCCESS) {
                    return true;
                } else if (out.Value == AglErrorCodes.AGL40_SYMBOLIC_PARTIAL_ERRORS) {
                    return false;
                }
            }
            throw new AglIOException("Symbolic write failed.", result.getValue(), out.Value.getValue());

        });
    }

    public String getMlfb() throws Exception {
        lock.lock();
        try {
            // The model number is cached until the next connect resets it. Holding the lock keeps
            // that reset from interleaving with the fetch.
            return mlfb.getOrThrow(() -> withConnection(AglPlcConnection::readMLFBNr));
        } finally {
            lock.unlock();
        }
    }

    /**
     * Execute a connection operation with automatic reconnection logic.
     */
    private <T> T withConnection(FragileFunction<AglPlcConnection, T, Exception> f) throws Exception {
        lock.lock();
        try {
            if (!connection.isConnected() && shouldBeConnected) {

                // Apply exponential backoff: skip connect attempt if still in backoff window
                long now = System.currentTimeMillis();
                // Backoff gate. While a reconnect window is open, calls fail fast with
                // Bad_ConnectionRejected and do not touch the PLC. Example: after failures the
                // windows are 1 s, 2 s, 4 s and so on, capped at 32 s.
                if (now < nextConnectAttemptMs) {
                    throw new UaException(
                        StatusCodes.Bad_ConnectionRejected,
                        "Next reconnect attempt in %s ms".formatted((nextConnectAttemptMs - System.currentTimeMillis())));
                }

                // connect() swallows its own failures and rebuilds the connection, so f.apply
                // below is what surfaces a failed reconnect to the caller.
                connect();
            }

            T rtn = f.apply(connection);
            // Operation succeeded — reset exponential backoff
            reconnectDelaySeconds = 1;
            return rtn;
        } catch (AglNotConnectedException e) {
            status.set("ReconnectWait");
            // The current delay is used first and then doubled. Five straight failures give waits
            // of 1, 2, 4, 8 and 16 s, and every later failure waits 32 s.
            nextConnectAttemptMs = System.currentTimeMillis() + (reconnectDelaySeconds * 1000);
            reconnectDelaySeconds = Math.min(reconnectDelaySeconds * 2, MAX_RECONNECT_DELAY_SECONDS);
            throw e;
        } catch (AglIOException e) {
            var errorCode = e.getErrorCode();

            // After safeDisconnect, isConnected() is false, so the next call runs the reconnect
            // branch. No backoff window is set on this path.
            if (errorCode == AglErrorCodes.AGL40_NOT_CONNECTED || errorCode == AglErrorCodes.AGL40_TIMEOUT) {
                // these exceptions indicate a disconnection; the next call will attempt to reconnect.
                safeDisconnect();
                logger.debug("Connection lost");
            } else if (errorCode == AglErrorCodes.AGL40_PASSWORD_NOT_REQUIRED) {
                logger.debug("Config contained password, but connection indicates password not needed. Unsetting password.");
                // The call that failed is still rethrown, so the next call is the one that runs
                // without a password.
                connection.unSetPassword();
            } else if (errorCode == AglErrorCodes.AGL40_WRONG_KONTEXT) {
                safeDisconnect();
                logger.debug("Connection lost. If attempting to connect with Absolute addressing, check that PUT/GET access is enabled on the PLC, and that no password is required to connect (or use symbolic addressing).");
            } else if (errorCode == AglErrorCodes.AGL40_SYMBOLIC_PASSWORD_REQUIRED) {
                safeDisconnect();
                status.set("Disconnected");
                logger.debug("This connection requires a password for symbolic access.", e);
            } else if (errorCode == AglErrorCodes.AGL40_PARAMETER_ERROR) {
                // Parameter error may indicate connection issues; only back off if actually disconnected.
                if (!connection.isConnected()) {
                    status.set("ReconnectWait");
                    nextConnectAttemptMs = System.currentTimeMillis() + (reconnectDelaySeconds * 1000);
                    reconnectDelaySeconds = Math.min(reconnectDelaySeconds * 2, MAX_RECONNECT_DELAY_SECONDS);
                }
            }

            throw e;
        } finally {
            lock.unlock();
        }
    }


    /**
     * Swaps in a new connection object without connecting it. Throws for absolute addressing when
     * secure mode is REQUIRED.
     */
    private void createConnection(boolean secure) {
        lock.lock();
        try {
            switch (config.addressType()) {
                case ABSOLUTE -> {
                    if (config.secureConnectionMode() == SecureConnectionMode.REQUIRED) {
                        throw new IllegalArgumentException("Can't create a secure connection for absolute addressing");
                    }
                    connection = createAbsoluteConnection(connection);
                }
                case SYMBOLIC -> connection = createSymbolicConnection(connection, secure);
                default -> throw new IllegalArgumentException("Unknown address type");
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Creates a new symbolic PlcConnection from the config on a newly allocated AgLink device, and releases the
     * device of the previous connection.
     *
     * @param previous The previous connection we had. You can also pass in null for this.
     * @return the new instance we created.
     */
    private AglPlcConnection createSymbolicConnection(@Nullable AglPlcConnection previous, boolean secure) {
        // The new device is reserved before the old one is released, so the new connection never
        // gets the device number it replaces.
        var aglDevice = findAvailableDevice();

        int plcNumber = 2;

        var lanSettings = new Agl_S7_TCPIP_TIA();
        var tiaSettings = new AglS7_TcpIPTia_1();

        tiaSettings.Address = config.hostname;
        tiaSettings.wPortNr = config.port;
        tiaSettings.bConnTypeEx = AglConnTypeEx.CT_HMI;
        tiaSettings.bPLCClassEx = AglPlcClassEx.PLCEx_AUTO_TIA;
        tiaSettings.lTimeOut = config.timeout;
        // The same plcNumber must be passed to the AglPlcConnection constructor below so it
        // matches the address registered here.
        tiaSettings.wPlcNr = plcNumber; // This is the PlcNr. You use this to create the object!
        tiaSettings.Flags = 4;

        if (secure) {
            tiaSettings.GlobalFlags = AglGlobalFlags.SECURE_COMMUNICATION.getValue();
        }

        // Add our plc address to the lanSettings device.
        lanSettings.addPlcAddress(tiaSettings);

        try {
            // Configure the AgLink device with these settings.
            AgLink.setParas(aglDevice, lanSettings);
        } catch (Exception e) {
            logger.debug("Unable to configure AgLink device", e);
            removeDevice(aglDevice);
            throw e;
        }

        // The old device number is freed only after the new device has been configured. The
        // previous connection object itself is not disconnected here.
        if (previous != null) {
            removeDevice(previous.getDeviceNr());
        }

        return new AglPlcConnection(aglDevice, plcNumber, config.rack, config.slot, config.timeout);
    }

    /**
     * Creates a new absolute PlcConnection from the config on a newly allocated AgLink device, and releases the
     * device of the previous connection.
     *
     * @param previous The previous connection we had. You can also pass in null for this.
     * @return the new instance we created.
     */
    private AglPlcConnection createAbsoluteConnection(@Nullable AglPlcConnection previous) {

        int plcNumber = 0;

        // Reserved before setParas so no other client can configure the same device number in the
        // meantime.
        int aglDevice = findAvailableDevice();

        final AglPlcClass deviceType;
        // Only S7-300 and S7-400 map to the 300/400 class. Every other device type, including
        // null, is treated as 1200/1500.
        if (config.deviceType == DeviceType.S7_300 ||
            config.deviceType == DeviceType.S7_400
        ) {
            deviceType = AglPlcClass.PLC_300_400;
        } else {
            deviceType = AglPlcClass.PLC_1200_1500;
        }

        // Configure the S7 TCP/IP device settings
        var deviceSettings = new AglS7_TcpIp();

        var settings = new AglS7_TcpIp_1(deviceType, config.hostname, config.timeout, config.port);
        deviceSettings.addPlcAddress(plcNumber, settings);

        // Configure the AgLink device with these settings.
        try {
            AgLink.setParas(aglDevice, deviceSettings);
        } catch (Exception e) {
            removeDevice(aglDevice);
            throw e;
        }

        if (previous != null) {
            removeDevice(previous.getDeviceNr());
        }

        return new AglPlcConnection(aglDevice, plcNumber, config.rack, config.slot, config.timeout);
    }

    /**
     * Connects the symbolic connection. On failure, falls back to an unsecure connection unless a secure
     * connection is required; SSL/crypto related errors mark secure communication as unsupported.
     */
    private void symbolicConnect() throws Exception {

        try {
            connection.connect();
        } catch (AglIOException e) {
            switch (e.getErrorCode()) {
                case AGL40_INVALID_SSL_VERSION_FOUND,
                     AGL40_LIB_SSL_NOT_FOUND,
                     AGL40_LIB_SSL_NOT_LOADED,
                     AGL40_COULD_NOT_INIT_SSL,
                     AGL40_NOT_ALL_SSL_FUNCS_FOUND,
                     AGL40_OS_NOT_SUPPORTED_BY_LIB_SSL,
                     AGL40_LIB_CRYPTO_NOT_LOADED,
                     AGL40_NOT_ALL_CRYPTO_FUNCS_FOUND,
                     AGL40_NO_SECURE_COMMUNICATION -> {
                    logger.debug("Secure connection not supported by the PLC, or missing required libs. Resolve issue then " +
                        "disable/re-enable this device connection in the Ignition gateway.", e);
                    // Mark that secure is not available to avoid repeated attempts
                    secureNotSupported = true;
                }
                default -> {
                    logger.debug("Error creating secure connection.", e);
                }
            }
            // The failed connection is torn down before the fallback replaces it on a new device.
            safeDisconnect();
            fallbackToUnsecureConnection(e);
        } catch (Exception e) {
            logger.debug("Error creating secure connection.", e);
            safeDisconnect();
            fallbackToUnsecureConnection(e);
        }
    }

    /**
     * With REQUIRED mode the original error is rethrown. Otherwise an unsecure connection is built
     * and connected, and any failure from that connect propagates.
     */
    private void fallbackToUnsecureConnection(Exception e) throws Exception {
        if (config.secureConnectionMode() != SecureConnectionMode.REQUIRED) {
            logger.debug("Falling back to unsecure connection");
            connection = createSymbolicConnection(connection, false);
            connection.connect();
            return;
        }
        throw e;
    }

    /**
     * Sets or unsets password on the PLC connection.
     */
    private void setPassword() {
        try {
            // A null or blank password leaves the connection's password state unchanged.
            if (config.password() != null && !config.password().isBlank()) {
                connection.setPassword(config.password());
            }
        } catch (Exception e) {
            if (e instanceof AglIOException io) {
                // On these errors the password is cleared so later operations do not send it. The
                // error is still only logged.
                if (io.getErrorCode() == AglErrorCodes.AGL40_WRONG_PASSWORD || io.getErrorCode() == AglErrorCodes.AGL40_PASSWORD_NOT_REQUIRED) {
                    connection.unSetPassword();
                }
            }
            logger.debug("Error occurred while setting password for the PLC connection.", e);
        }
    }

    /**
     * Used on failure paths, where a secondary error must not hide the original one.
     */
    private void safeDisconnect() {
        try {
            connection.disConnect();
        } catch (Exception e) {
            logger.debug("Error disconnecting", e);
        }
    }

    /**
     * The builder starts from its defaults, and the consumer overrides fields before the immutable
     * Config is built.
     */
    public static SiemensS7Client create(Consumer<Config.Builder> config, DeviceContext deviceContext) {
        var builder = new Config.Builder();
        config.accept(builder);
        return new SiemensS7Client(builder.build(), deviceContext);
    }

}
