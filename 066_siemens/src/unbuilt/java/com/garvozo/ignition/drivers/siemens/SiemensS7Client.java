/*
 * Manages one Siemens S7 PLC connection through the AgLink library, offering absolute and symbolic
 * reads and writes, symbol loading and a cached order-number query. A static registry hands out
 * AgLink device numbers so each client configures its own device slot, and the connection object
 * is rebuilt whenever its settings must change. Every PLC operation runs through withConnection
 * under one fair reentrant lock, which reconnects on demand once connect() has been called and
 * spaces failed attempts with an exponential backoff. Symbolic connections try a secure link first
 * and fall back to an unsecured one unless the config forces security.
 */
package com.garvozo.ignition.drivers.siemens;

import com.garvozo.ignition.common.functional.FragileFunction;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.siemens.aglink.AglIOExceptionUtil;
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
import org.jetbrains.annotations.Nullable;

public class SiemensS7Client {

    /**
     * Device numbers taken by any client in this JVM; a number is added when a connection is
     * configured and removed when that connection is replaced or shut down.
     */
    private static final Set<Integer> USED_DEVICES = Collections.synchronizedSet(new HashSet<>());

    /**
     * Fair, so waiting threads get the lock in arrival order; reentrant because connect() and
     * createConnection() are called while withConnection already holds it.
     */
    private final Lock lock = new ReentrantLock(true);
    /**
     * Set by connect() and cleared by disconnect(); withConnection only reconnects on its own
     * while this is true.
     */
    private boolean shouldBeConnected = false;
    /**
     * Once true, later rebuilds in connect() create unsecured symbolic connections unless the
     * config forces security.
     */
    private boolean secureNotSupported = false;
    private AglPlcConnection connection;

    // Manual exponential backoff for reconnection attempts
    private long reconnectDelaySeconds = 1;
    /**
     * Wall-clock time in milliseconds before which withConnection refuses to reconnect; the
     * initial 0 lets the first attempt through at once.
     */
    private long nextConnectAttemptMs = 0;
    private static final long MAX_RECONNECT_DELAY_SECONDS = 32;

    private final Config config;
    /**
     * Holds the order number read from the PLC; reset after each connect() so it is read again
     * from the new session.
     */
    private final Lazy<String> mlfb = new Lazy<>();
    /**
     * One of NotConnected, Connecting, Connected, Disconnected or ReconnectWait, read without
     * taking the lock.
     */
    private final AtomicReference<String> status = new AtomicReference<>("NotConnected");
    private final LoggerEx logger;

    /**
     * Scans from 0 up to AgLink.getMaxDevices() and claims the lowest free number, so with 0 and 1
     * taken it returns 2; the whole check-and-add runs under the set's monitor so two clients
     * cannot claim the same number.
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
     * Builds the connection object straight away with secure set to true, which the absolute path
     * ignores; no network connection is opened until connect() is called.
     */
    private SiemensS7Client(Config config, DeviceContext deviceContext) {
        this.config = config;
        this.logger = LoggerEx.newBuilder()
            .mdcContext("device-name", deviceContext.getName())
            .build(String.format("drivers.SiemensSymbolic.%s", getClass().getSimpleName()));
        createConnection(true);
    }

    /**
     * Never throws for a failed connection: the error is logged, the connection is torn down and
     * rebuilt, and callers see the failure only through status and later operations.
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
            this.status.set("Connected");
            // Runs only after a successful connect; its own errors are swallowed, so status stays
            // Connected even if the password is rejected.
            setPassword();
        } catch (Exception e) {
            logger.debug("Error connecting", e);
            safeDisconnect();
            // Rebuilds a fresh connection for the next attempt, secure unless a secure link was
            // found unsupported and security is not forced.
            createConnection(config.forceSecureConnection() || !secureNotSupported);
        } finally {
            mlfb.reset();
            lock.unlock();
        }
    }

    /**
     * Status becomes Disconnected even when disConnect throws, and clearing shouldBeConnected
     * stops withConnection from reconnecting by itself.
     */
    public void disconnect() throws AglIOException {
        lock.lock();
        try {
            shouldBeConnected = false;
            connection.disConnect();
        } finally {
            this.status.set("Disconnected");
            lock.unlock();
        }
    }

    /**
     * Disconnects and then frees this client's device number so another client can reuse it;
     * errors from either step are ignored.
     */
    public void shutdown() {
        lock.lock();
        try {
            try {
                disconnect();
            } catch (AglIOException ignored) {
            }

            try {
                int deviceNumber = connection.getDeviceNr();
                USED_DEVICES.remove(deviceNumber);
            } catch (AglIOException ignored) {}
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

    public boolean symbolicRead(List<AglSymbolicRW> symbols) throws Exception {
        // The PLC call goes through withConnection first, so reconnect and backoff handling apply
        // before AglIOExceptionUtil sees any error.
        return AglIOExceptionUtil.handlePartialErrors(() -> withConnection(plc -> plc.symbolic_ReadMixEx(symbols, config.timeout())));
    }

    public boolean symbolicWrite(List<AglSymbolicRW> symbols) throws Exception {
        return AglIOExceptionUtil.handlePartialErrors(() -> withConnection(plc -> plc.symbolic_WriteMixEx(symbols, config.timeout())));
    }

    /**
     * Holds the lock across the lazy lookup so two threads cannot both read the number from the
     * PLC at once.
     */
    public String getMlfb() throws Exception {
        lock.lock();
        try {
            return mlfb.getOrThrow(() -> withConnection(AglPlcConnection::readMLFBNr));
        } finally {
            lock.unlock();
        }
    }

    /**
     * Runs f on the connection under the lock, reconnecting first when needed, and maps failures
     * to a reconnect plan before rethrowing them unchanged.
     */
    private <T> T withConnection(FragileFunction<AglPlcConnection, T, Exception> f) throws Exception {
        lock.lock();
        try {
            if (!connection.isConnected() && shouldBeConnected) {
                long now = System.currentTimeMillis();
                // Inside the backoff window the PLC is not touched and the caller gets
                // Bad_CommunicationError instead.
                if (now < nextConnectAttemptMs) {
                    throw new UaException(
                        StatusCodes.Bad_CommunicationError,
                        "Next reconnect attempt in %s ms"
                            .formatted(nextConnectAttemptMs - System.currentTimeMillis())
                    );
                }
                // connect() does not throw on failure, so f still runs afterwards and its own
                // failure drives the handling below.
                connect();
            }
            T rtn = f.apply(connection);
            // Any successful call resets the backoff so the next outage starts again at one
            // second.
            reconnectDelaySeconds = 1;
            return rtn;
        } catch (AglNotConnectedException e) {
            this.status.set("ReconnectWait");
            // Schedules the next attempt and doubles the delay up to the cap: successive failures
            // wait 1, 2, 4, 8, 16, 32, then 32 seconds again.
            nextConnectAttemptMs = System.currentTimeMillis() + reconnectDelaySeconds * 1000L;
            reconnectDelaySeconds = Math.min(reconnectDelaySeconds * 2, MAX_RECONNECT_DELAY_SECONDS);
            throw e;
        } catch (AglIOException e) {
            AglErrorCodes errorCode = e.getErrorCode();

            // After disconnecting, the connection reports not connected, so the next call made
            // while shouldBeConnected is set reconnects.
            if (errorCode == AglErrorCodes.AGL40_NOT_CONNECTED || errorCode == AglErrorCodes.AGL40_TIMEOUT) {
                safeDisconnect();
                logger.debug("Connection lost");
            } else if (errorCode == AglErrorCodes.AGL40_PASSWORD_NOT_REQUIRED) {
                logger.debug("Config contained password, but connection indicates password not needed. Unsetting password.");
                // Clears the configured password so later calls stop sending it; the error is
                // still rethrown to this caller.
                connection.unSetPassword();
            } else if (errorCode == AglErrorCodes.AGL40_WRONG_KONTEXT) {
				safeDisconnect();
				logger.debug("Connection lost. If attempting to connect with Absolute addressing, check that PUT/GET access is enabled on the PLC, and that no password is required to connect (or use symbolic addressing).");
			} else if (errorCode == AglErrorCodes.AGL40_SYMBOLIC_PASSWORD_REQUIRED) {
                safeDisconnect();
                this.status.set("Disconnected");
                logger.debug("This connection requires a password for symbolic access.", e);
            } else if (errorCode == AglErrorCodes.AGL40_PARAMETER_ERROR && !connection.isConnected()) {
                this.status.set("ReconnectWait");
                nextConnectAttemptMs = System.currentTimeMillis() + reconnectDelaySeconds * 1000L;
                reconnectDelaySeconds = Math.min(reconnectDelaySeconds * 2, MAX_RECONNECT_DELAY_SECONDS);
            }
            throw e;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Replaces the connection field with one built for the configured address type; the builders
     * free the old device number only after the new one is configured.
     */
    private void createConnection(boolean secure) {
        lock.lock();
        try {
            switch (config.addressType()) {
                case ABSOLUTE -> {
                    // Absolute connections are never secure, so a forced secure config is rejected
                    // here and thrown from the constructor.
                    if (config.forceSecureConnection()) {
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
     * Claims a new device number, fills the TIA settings from the config, and registers them with
     * AgLink before building the connection on that device.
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
            // Without this flag the settings leave GlobalFlags at its default, giving an unsecured
            // link.
            tiaSettings.GlobalFlags = AglGlobalFlags.SECURE_COMMUNICATION.getValue();
        }

        lanSettings.addPlcAddress(tiaSettings);

        try {
            AgLink.setParas(aglDevice, lanSettings);
        } catch (Exception e) {
            logger.debug("Unable to configure AgLink device", e);
            removeDevice(aglDevice);
            throw e;
        }

        if (previous != null) {
            removeDevice(previous.getDeviceNr());
        }

        // Passes the same plcNumber that was written into the TIA settings, so the connection
        // matches the registered address.
        return new AglPlcConnection(aglDevice, plcNumber, config.rack(), config.slot(), config.timeout());
    }

    private AglPlcConnection createAbsoluteConnection(@Nullable AglPlcConnection previous) {
        int plcNumber = 0;
        int aglDevice = findAvailableDevice();

        // S7-300 and S7-400 use the 300/400 class; any other device type, including null, uses the
        // 1200/1500 class.
        AglPlcClass deviceType = config.deviceType() == DeviceType.S7_300 || config.deviceType() == DeviceType.S7_400
            ? AglPlcClass.PLC_300_400
            : AglPlcClass.PLC_1200_1500;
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
     * Any connect error ends in fallbackToUnsecureConnection; SSL, crypto and
     * no-secure-communication codes also set secureNotSupported so later rebuilds skip the secure
     * attempt.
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
                    logger.debug(
                        "Secure connection not supported by the PLC, or missing required libs. "
                        + "Resolve issue then disable/re-enable this device connection in the Ignition gateway.",
                        e
                    );

                    secureNotSupported = true;
                }

                default -> logger.debug("Error creating secure connection.", e);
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
     * Builds and connects an unsecured replacement when security is not forced, otherwise rethrows
     * the original error; a failure here propagates to connect()'s catch.
     */
    private void fallbackToUnsecureConnection(Exception e) throws Exception {
        if (!config.forceSecureConnection()) {
            logger.debug("Falling back to unsecure connection");
            connection = createSymbolicConnection(connection, false);
            connection.connect();
        } else {
            throw e;
        }
    }

    private void setPassword() {
        try {
            // A null or blank password is treated as no password and nothing is sent.
            if (config.password() != null && !config.password().isBlank()) {
                connection.setPassword(config.password());
            }
        } catch (Exception e) {
            if (e instanceof AglIOException io &&
                (io.getErrorCode() == AglErrorCodes.AGL40_WRONG_PASSWORD
                    || io.getErrorCode() == AglErrorCodes.AGL40_PASSWORD_NOT_REQUIRED)
            ) {
                // A wrong or unneeded password is unset so it is not used again on this
                // connection.
                connection.unSetPassword();
            }
            logger.debug("Error occurred while setting password for the PLC connection.", e);
        }
    }

    private void safeDisconnect() {
        try {
            connection.disConnect();
        } catch (Exception e) {
            logger.debug("Error disconnecting", e);
        }
    }

    /**
     * The consumer fills a Builder whose defaults are port 102, timeout 30000, rack 0 and slot 0;
     * addressType must be set because createConnection switches on it.
     */
    public static SiemensS7Client create(Consumer<Config.Builder> config, DeviceContext deviceContext) {
        Config.Builder builder = new Config.Builder();
        config.accept(builder);
        return new SiemensS7Client(builder.build(), deviceContext);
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
        boolean forceSecureConnection
    ) {

        public static class Builder {

            public String hostname;
            public int port = 102;
            public int timeout = 30000;
            public int rack = 0;
            public int slot = 0;
            public DeviceType deviceType;
            public AddressType addressType;
            public String password;
            public boolean forceSecureConnection;

            public Config build() {
                return new Config(
                    hostname,
                    port,
                    timeout,
                    rack,
                    slot,
                    deviceType,
                    addressType,
                    password,
                    forceSecureConnection
                );
            }
        }
    }
}
