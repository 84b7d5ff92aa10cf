/*
 * Wraps an AgLink connection to one Siemens S7 PLC, offering absolute and symbolic reads and
 * writes, symbol loading and the MLFB read. Every PLC call goes through withConnection under one
 * fair, reentrant lock. While shouldBeConnected is set, withConnection reconnects lazily and
 * spaces attempts with a doubling backoff capped at 32 seconds. Each connection claims an AgLink
 * device number from a JVM-wide set and releases its predecessor's number only after the new one
 * is configured. Symbolic connections are first requested secure and fall back to unsecure unless
 * forceSecureConnection is set. Callers use create, then connect(), and finally shutdown() to free
 * the device number.
 */
package com.garvozo.ignition.drivers.siemens;

import com.garvozo.ignition.common.functional.FragileFunction;
import com.garvozo.ignition.common.util.LoggerEx;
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

import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.util.Lazy;
import org.jetbrains.annotations.Nullable;

public class SiemensS7Client {

    /**
     * AgLink device numbers currently claimed by any client in this JVM, so two clients never
     * configure the same device slot.
     */
    private static final Set<Integer> USED_DEVICES = Collections.synchronizedSet(new HashSet<>());

    /**
     * Claims and returns the lowest free number in 0..getMaxDevices()-1. The check and the add
     * happen in one synchronized block, so concurrent callers cannot claim the same number. If
     * every number is taken, it throws IllegalStateException.
     */
    private static int findAvailableDevice() {
        synchronized (USED_DEVICES) {
            for (int i = 0; i < AgLink.getMaxDevices(); i++) {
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

    /**
     * Fills a Builder through the supplied callback, so unset fields keep the Builder defaults.
     * The constructor immediately allocates and configures an AgLink device but does not connect.
     */
    public static SiemensS7Client create(Consumer<Config.Builder> config, DeviceContext deviceContext) {
        Config.Builder builder = new Config.Builder();
        config.accept(builder);
        return new SiemensS7Client(builder.build(), deviceContext);
    }

    /**
     * Fair, so waiting threads acquire it roughly in arrival order. Reentrancy matters because
     * getMlfb and withConnection take it and then call withConnection or connect(), which take it
     * again.
     */
    private final Lock lock = new ReentrantLock(true);
    /**
     * Set by connect() and cleared by disconnect(). withConnection reconnects automatically only
     * while this is true.
     */
    private boolean shouldBeConnected = false;
    /**
     * Set once an SSL or crypto-related error shows that secure symbolic connections fail. Later
     * reconnects then request an unsecure connection unless security is forced.
     */
    private boolean secureNotSupported = false;
    private AglPlcConnection connection;
    /**
     * Backoff state for withConnection. The delay doubles per not-connected failure (1, 2, 4, 8,
     * 16, 32, 32 s) and returns to 1 after any successful call.
     */
    private long reconnectDelaySeconds = 1;
    private long nextConnectAttemptMs = 0;
    private static final long MAX_RECONNECT_DELAY_SECONDS = 32;
    private final Config config;
    /**
     * Cached MLFB string, cleared by every connect() so it is re-read after a reconnect.
     */
    private final Lazy<String> mlfb = new Lazy<>();
    /**
     * One of NotConnected, Connecting, Connected, Disconnected or ReconnectWait. It is atomic so
     * getStatus can read it without taking the lock.
     */
    private final AtomicReference<String> status = new AtomicReference<>("NotConnected");

    private final LoggerEx logger;

    public record Config(
            String hostname,
            int port,
            int timeout,
            int rack,
            int slot,
            DeviceType deviceType,
            AddressType addressType,
            String password,
            boolean forceSecureConnection
    ) {
        public static class Builder {
            public String hostname;
            /**
             * Builder defaults: port 102, rack 0, slot 0 and timeout 30000. The timeout goes to
             * AgLink both as the connection timeout and as the symbolic read/write timeout.
             */
            public int port = 102;
            public int timeout = 30000;
            public int rack = 0;
            public int slot = 0;
            public DeviceType deviceType;
            public AddressType addressType;
            public String password;
            public boolean forceSecureConnection;

            public Config build() {
                return new Config(hostname, port, timeout, rack, slot, deviceType, addressType, password, forceSecureConnection);
            }
        }
    }

    private SiemensS7Client(Config config, DeviceContext deviceContext) {
        this.config = config;
        logger = LoggerEx.newBuilder()
                .mdcContext("device-name", deviceContext.getName())
                .build(String.format("drivers.SiemensSymbolic.%s", getClass().getSimpleName()));
        // Requests a secure connection at first. For absolute addressing the flag is ignored, and
        // forceSecureConnection makes this throw IllegalArgumentException.
        createConnection(true);
    }

    /**
     * Never throws. On failure it tears down the connection and replaces it with a fresh one, so
     * the next withConnection call can retry. Status stays at Connecting in that case.
     */
    public void connect() {
        lock.lock();
        status.set("Connecting");
        shouldBeConnected = true;
        try {
            if (config.addressType() == AddressType.SYMBOLIC) {
                symbolicConnect();
            } else {
                connection.connect();
            }
            status.set("Connected");

            // The password is only set once the connection has been established.
            setPassword();

        } catch (Exception e) {
            logger.debug("Error connecting", e);
            safeDisconnect();

            // Recreate the connection, requesting a secure one only if it is forced or not known to be unsupported.
            createConnection(config.forceSecureConnection() || !secureNotSupported);
        } finally {
            mlfb.reset();
            lock.unlock();
        }
    }

    /**
     * Clearing shouldBeConnected stops withConnection from reconnecting. Status becomes
     * Disconnected even if disConnect throws.
     */
    public void disconnect() throws AglIOException {
        lock.lock();
        try {
            shouldBeConnected = false;
            connection.disConnect();
        } finally {
            status.set("Disconnected");
            lock.unlock();
        }
    }

    /**
     * Errors are ignored so the device number is still released for reuse by other clients.
     */
    public void shutdown() {
        lock.lock();
        try {
            try {
                disconnect();
            } catch (AglIOException e) {}
            try {
                int deviceNumber = connection.getDeviceNr();
                USED_DEVICES.remove(deviceNumber);
            } catch (AglIOException e) {}
        } finally {
            lock.unlock();
        }
    }

    public String getStatus() {
        return status.get();
    }

    public long loadSymbolsFromPlc() throws Exception {
        return withConnection(plc -> plc.symbolic_LoadAGLinkSymbolsFromPLC());
    }

    public boolean absoluteRead(List<AglDataRw> addresses) throws Exception {
        return withConnection(plc -> plc.readMixEx(addresses));
    }

    public boolean absoluteWrite(List<AglDataRw> addresses) throws Exception {
        return withConnection(plc -> plc.writeMixEx(addresses));
    }

    /**
     * Succeeds only if both the call's return code and the out-parameter error are AGL40_SUCCESS.
     * Per-symbol results are left in the AglSymbolicRW entries.
     */
    public boolean symbolicRead(List<AglSymbolicRW> symbols) throws Exception {
        AglSError out = new AglSError();
        AglErrorCodes result = withConnection(plc -> plc.symbolic_ReadMixEx(symbols, out, config.timeout()));
        return result == AglErrorCodes.AGL40_SUCCESS && out.Value == AglErrorCodes.AGL40_SUCCESS;
    }

    public boolean symbolicWrite(List<AglSymbolicRW> symbols) throws Exception {
        AglSError out = new AglSError();
        AglErrorCodes result = withConnection(plc -> plc.symbolic_WriteMixEx(symbols, out, config.timeout()));
        return result == AglErrorCodes.AGL40_SUCCESS && out.Value == AglErrorCodes.AGL40_SUCCESS;
    }

    /**
     * Reads the MLFB from the PLC only when no cached value exists. Holding the lock stops
     * concurrent callers from each issuing the read.
     */
    public String getMlfb() throws Exception {
        lock.lock();
        try {
            return mlfb.getOrThrow(() -> withConnection(plc -> plc.readMLFBNr()));
        } finally {
            lock.unlock();
        }
    }

    /**
     * Runs f on the current connection under the lock and translates AgLink failures into
     * reconnect state before rethrowing them unchanged.
     */
    private <T> T withConnection(FragileFunction<AglPlcConnection, T, Exception> f) throws Exception {
        lock.lock();
        try {
            // connect() reports no failure, so a failed reconnect shows up only when f runs
            // against the still-disconnected connection.
            if (!connection.isConnected() && shouldBeConnected) {
                long now = System.currentTimeMillis();
                // Inside the backoff window, it fails fast with a UaException giving the remaining
                // wait instead of contacting the PLC.
                if (now < nextConnectAttemptMs) {
                    throw new UaException(
                            2150694912L,
                            "Next reconnect attempt in %s ms".formatted(nextConnectAttemptMs - System.currentTimeMillis()));
                }
                connect();
            }
            T rtn = f.apply(connection);
            reconnectDelaySeconds = 1; // reset reconnect logic
            return rtn;
        } catch (AglNotConnectedException e) {
            status.set("ReconnectWait");
            // Example: with a delay of 4 s, the next attempt is allowed 4000 ms from now, and the
            // delay becomes 8 s.
            nextConnectAttemptMs = System.currentTimeMillis() + (reconnectDelaySeconds * 1000);
            reconnectDelaySeconds = Math.min(reconnectDelaySeconds * 2, MAX_RECONNECT_DELAY_SECONDS);
            throw e;
        } catch (AglIOException e) {
            AglErrorCodes errorCode = e.getErrorCode();
            // Lost or timed-out links are disconnected here, and the next call then reconnects
            // through the isConnected check above.
            if (errorCode == AglErrorCodes.AGL40_NOT_CONNECTED || errorCode == AglErrorCodes.AGL40_TIMEOUT) {
                safeDisconnect();
                logger.debug("Connection lost");
            } else if (errorCode == AglErrorCodes.AGL40_PASSWORD_NOT_REQUIRED) {
                logger.debug("Config contained password, but connection indicates password not needed. Unsetting password.");
                // The connection stays open; only the configured password is dropped, so later
                // calls proceed without it.
                connection.unSetPassword();
            } else if (errorCode == AglErrorCodes.AGL40_WRONG_KONTEXT) {
                safeDisconnect();
                logger.debug("Connection lost. If attempting to connect with Absolute addressing, check that PUT/GET access is enabled on the PLC, and that no password is required to connect (or use symbolic addressing).");
            } else if (errorCode == AglErrorCodes.AGL40_SYMBOLIC_PASSWORD_REQUIRED) {
                safeDisconnect();
                // Status is set explicitly because a password problem needs a configuration
                // change, not just a wait.
                status.set("Disconnected");
                logger.debug("This connection requires a password for symbolic access.", e);
            } else if (errorCode == AglErrorCodes.AGL40_PARAMETER_ERROR) {
                // Backoff applies only when the parameter error came with a dropped link;
                // otherwise the error simply propagates.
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
     * Replaces this.connection according to the address type. A null address type throws
     * NullPointerException from the switch.
     */
    private void createConnection(boolean secure) {
        lock.lock();
        try {
            switch (config.addressType()) {
                case ABSOLUTE -> {
                    if (config.forceSecureConnection()) {
                        throw new IllegalArgumentException("Can't create a secure connection for absolute addressing");
                    }
                    // The current connection is passed so that its device number is released only
                    // after the new device is configured.
                    this.connection = createAbsoluteConnection(connection);
                }
                case SYMBOLIC -> this.connection = createSymbolicConnection(connection, secure);
                default -> throw new IllegalArgumentException("Unknown address type");
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Configures a fresh AgLink device for TIA symbolic access (HMI connection type, automatic PLC
     * class, PLC number 2) and wraps it in a new, unconnected AglPlcConnection.
     */
    private AglPlcConnection createSymbolicConnection(@Nullable AglPlcConnection previous, boolean secure) {
        int aglDevice = findAvailableDevice();
        int plcNumber = 2;

        Agl_S7_TCPIP_TIA lanSettings = new Agl_S7_TCPIP_TIA();
        AglS7_TcpIPTia_1 tiaSettings = new AglS7_TcpIPTia_1();
        tiaSettings.Address = config.hostname();
        tiaSettings.wPortNr = config.port();
        tiaSettings.bConnTypeEx = AglConnTypeEx.CT_HMI;
        tiaSettings.bPLCClassEx = AglPlcClassEx.PLCEx_AUTO_TIA;
        tiaSettings.lTimeOut = config.timeout();
        tiaSettings.wPlcNr = plcNumber;

        if (secure) {
            tiaSettings.GlobalFlags = AglGlobalFlags.SECURE_COMMUNICATION.getValue();
        }

        lanSettings.addPlcAddress(tiaSettings);

        try {
            // If configuration fails, only the newly claimed number is released. The previous
            // connection and its number stay as they were, and the exception propagates.
            AgLink.setParas(aglDevice, lanSettings);
        } catch (Exception e) {
            logger.debug("Unable to configure AgLink device", e);
            removeDevice(aglDevice);
            throw e;
        }
        if (previous != null) {
            removeDevice(previous.getDeviceNr());
        }
        return new AglPlcConnection(aglDevice, plcNumber, config.rack(), config.slot(), config.timeout());
    }

    /**
     * Maps S7_300 and S7_400 to PLC_300_400. Any other value, including a null device type, maps
     * to PLC_1200_1500. PLC number 0 is used.
     */
    private AglPlcConnection createAbsoluteConnection(@Nullable AglPlcConnection previous) {
        int plcNumber = 0;
        int aglDevice = findAvailableDevice();
        AglPlcClass deviceType = (config.deviceType() == DeviceType.S7_300 || config.deviceType() == DeviceType.S7_400)
                ? AglPlcClass.PLC_300_400 : AglPlcClass.PLC_1200_1500;
        AglS7_TcpIp deviceSettings = new AglS7_TcpIp();
        AglS7_TcpIp_1 settings = new AglS7_TcpIp_1(deviceType, config.hostname(), config.timeout(), config.port());
        deviceSettings.addPlcAddress(plcNumber, settings);

        try {
            AgLink.setParas(aglDevice, deviceSettings);
        } catch (Exception e) {
            removeDevice(aglDevice);
            throw e;
        }
        if (previous != null) {
            removeDevice(previous.getDeviceNr());
        }
        return new AglPlcConnection(aglDevice, plcNumber, config.rack(), config.slot(), config.timeout());
    }

    /**
     * Tries the current, possibly secure, connection. Every failure, even one that is not security
     * related, ends in fallbackToUnsecureConnection.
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
                        // These codes mean the PLC or local SSL libraries cannot do secure
                        // communication. Remembering that stops connect() from requesting security
                        // again.
                        logger.debug("Secure connection not supported by the PLC, or missing required libs. Resolve issue then disable/re-enable this device connection in the Ignition gateway.", e);
                        secureNotSupported = true;
                    }
                default -> {
                    logger.debug("Error creating secure connection.", e);
                }
            }
            safeDisconnect();
            fallbackToUnsecureConnection(e);
        } catch (Exception e) {
            logger.debug("Error creating secure connection.", e);
            safeDisconnect();
            fallbackToUnsecureConnection(e);
        }
    }

    /**
     * With security forced, the original connect error is rethrown. Otherwise the connection is
     * rebuilt unsecure and connected once; a failure there propagates to connect().
     */
    private void fallbackToUnsecureConnection(Exception e) throws Exception {
        if (!config.forceSecureConnection()) {
            logger.debug("Falling back to unsecure connection");
            this.connection = this.createSymbolicConnection(this.connection, false);
            this.connection.connect();
        } else {
            throw e;
        }
    }

    /**
     * Runs after a successful connect. Null or blank passwords are skipped, and errors are logged
     * rather than failing the connection.
     */
    private void setPassword() {
        try {
            if (config.password() != null && !config.password().isBlank()) {
                connection.setPassword(config.password());
            }
        } catch (Exception e) {
            // Clear the password if the PLC rejected it or does not need one.
            if (e instanceof AglIOException io) {
                if (io.getErrorCode() == AglErrorCodes.AGL40_WRONG_PASSWORD || io.getErrorCode() == AglErrorCodes.AGL40_PASSWORD_NOT_REQUIRED) {
                    // Unsetting stops a rejected or unneeded password from being sent on later
                    // requests.
                    connection.unSetPassword();
                }
            }
            logger.debug("Error occurred while setting password for the PLC connection.", e);
        }
    }

    /**
     * Best-effort close used on error paths, where a second failure must not hide the original
     * one.
     */
    private void safeDisconnect() {
        try {
            connection.disConnect();
        } catch (Exception e) {
            logger.debug("Error disconnecting", e);
        }
    }
}
