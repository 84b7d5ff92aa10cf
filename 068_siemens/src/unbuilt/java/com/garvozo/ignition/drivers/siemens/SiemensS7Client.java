/*
 * Wraps one AgLink PLC connection for a device and serialises all use of it through one fair
 * reentrant lock. Each connection object reserves a device number from a static set that all
 * clients share. When a connection is rebuilt, it takes a new number and frees the old one.
 * connect() enables automatic reconnection. After that, withConnection reconnects lazily before a
 * read, write or MLFB query, and backs off from 1 to 32 seconds after not-connected errors.
 * Symbolic connections try a secure link as the configured mode allows, and fall back to an
 * unsecure one unless the mode is REQUIRED.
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
import org.jspecify.annotations.Nullable;

import static de.deltalogic.accon.aglink4.AglErrorCodes.*;

public class SiemensS7Client {

    /**
     * Device numbers are shared by every client in the process; each live connection object holds
     * exactly one.
     */
    private static final Set<Integer> USED_DEVICES =
        Collections.synchronizedSet(new HashSet<>());

    /**
     * Reserves the lowest AgLink device number that is not in use,
     * up to AgLink.getMaxDevices().
     */
    private static int findAvailableDevice() {
        // Locking the set itself makes the contains-then-add step atomic; when every number from 0
        // to getMaxDevices() - 1 is taken, the loop ends and the method throws.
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

    /**
     * Frees a device number so it can be reserved again.
     */
    private static void removeDevice(int deviceNumber) {
        synchronized (USED_DEVICES) {
            USED_DEVICES.remove(deviceNumber);
        }
    }

    /**
     * The lock is reentrant on purpose: getMlfb, connect and createConnection take it and then
     * call methods that take it again.
     */
    private final Lock lock = new ReentrantLock(true);
    /**
     * Set by connect and cleared by disconnect; withConnection reconnects only while it is true.
     */
    private boolean shouldBeConnected = false;
    /**
     * Once true, a PREFERRED-mode rebuild after a failed connect stays unsecure.
     */
    private boolean secureNotSupported = false;
    private AglPlcConnection connection;
    /**
     * Backoff state: the delay doubles after each not-connected failure, and nextConnectAttemptMs
     * is the earliest time withConnection may reconnect.
     */
    private long reconnectDelaySeconds = 1;
    private long nextConnectAttemptMs = 0;
    private static final long MAX_RECONNECT_DELAY_SECONDS = 32;

    private final Config config;

    /**
     * Cached MLFB string; it is cleared on every connect attempt.
     */
    private final Lazy<String> mlfb = new Lazy<>();
    private final AtomicReference<String> status = new AtomicReference<>("NotConnected");

    private final LoggerEx logger;

    private SiemensS7Client(Config config, DeviceContext deviceContext) {
        this.config = config;
        this.logger = LoggerEx.newBuilder()
                .mdcContext("device-name", deviceContext.getName())
                .build(String.format("drivers.SiemensSymbolic.%s", getClass().getSimpleName()));

        // The constructor only builds and configures the connection object and does not connect;
        // with ABSOLUTE addressing and REQUIRED mode it throws IllegalArgumentException.
        createConnection(config.secureConnectionMode() != SecureConnectionMode.DISABLED);
    }

    public void connect() {
        lock.lock();
        status.set("Connecting");
        // Set before the attempt, so a failed connect still lets later withConnection calls retry.
        shouldBeConnected = true;
        try {
            if (config.addressType() == AddressType.SYMBOLIC) {
                symbolicConnect();
            } else {
                connection.connect();
            }
            status.set("Connected");
            // Password problems are logged inside setPassword and never fail the connect.
            setPassword();
        } catch (Exception e) {
            logger.debug("Error connecting", e);
            // connect does not rethrow a connection failure; the caller sees it only in the log,
            // unless rebuilding the connection throws.
            safeDisconnect();

            // Chooses the next attempt's security: REQUIRED stays secure, PREFERRED stays secure
            // until secureNotSupported is set, and DISABLED uses plain.
            boolean useSecure = false;
            switch (config.secureConnectionMode()) {
                case REQUIRED -> useSecure = true;
                case PREFERRED -> useSecure = !secureNotSupported;
                case DISABLED -> { }
            }
            // Rebuilding reserves a fresh device number and frees the old one after the old link
            // was disconnected above.
            createConnection(useSecure);
        } finally {
            // Runs on success and failure, so the next getMlfb reads the value again from the PLC.
            mlfb.reset();
            lock.unlock();
        }
    }

    public void disconnect() throws AglIOException {
        lock.lock();
        try {
            shouldBeConnected = false;
            connection.disConnect();
        } finally {
            // Status becomes Disconnected even when disConnect throws.
            status.set("Disconnected");
            lock.unlock();
        }
    }

    public void shutdown() {
        lock.lock();
        try {
            // make sure we're disconnected, ignoring any errors
            try {
                // disconnect also clears shouldBeConnected, so no later call reconnects on its
                // own.
                disconnect();
            } catch (AglIOException ignored) { }

            // make sure we clean up the session resources, ignoring any errors
            try {
                // Frees this client's device number so another connection can reserve it.
                int deviceNumber = connection.getDeviceNr();
                USED_DEVICES.remove(deviceNumber);
            } catch (AglIOException ignored) { }
        } finally {
            lock.unlock();
        }
    }

    public String getStatus() {
        return status.get();
    }

    public long loadSymbolsFromPlc() throws Exception {
        return withConnection(c -> c.symbolic_LoadAGLinkSymbolsFromPLC());
    }

    public boolean absoluteRead(List<AglDataRw> addresses) throws Exception {
        return withConnection(c -> c.readMixEx(addresses));
    }

    public boolean absoluteWrite(List<AglDataRw> addresses) throws Exception {
        return withConnection(c -> c.writeMixEx(addresses));
    }

    public boolean symbolicRead(List<AglSymbolicRW> symbols) throws Exception {
        // Returns true when every symbol succeeded and false when the call succeeded with partial
        // errors. Any other pair of codes throws an AglIOException carrying both codes, which
        // withConnection then handles like any other I/O error.
        return withConnection(c -> {
            AglSError out = new AglSError();
            AglErrorCodes result = c.symbolic_ReadMixEx(symbols, out, config.timeout());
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

    public boolean symbolicWrite(List<AglSymbolicRW> symbols) throws Exception {
        return withConnection(c -> {
            AglSError out = new AglSError();
            AglErrorCodes result = c.symbolic_WriteMixEx(symbols, out, config.timeout());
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
            // The MLFB is read over the connection only when nothing is cached; holding the lock
            // keeps two callers from both reading it.
            return mlfb.getOrThrow(() -> withConnection(AglPlcConnection::readMLFBNr));
        } finally {
            lock.unlock();
        }
    }

    /**
     * Executes a function with the PLC connection.
     *
     * @param f   the callback to execute while holding a lock on the connection.
     * @param <T> the type of the value returned by {@code f}.
     * @return the value returned by {@code f}.
     * @throws Exception if {@code f} throws an Exception or if the connection is not available.
     */
    private <T> T withConnection(FragileFunction<AglPlcConnection, T, Exception> f) throws Exception {
        lock.lock();
        try {
            // Reconnects only when the link is down and connect() was called. Before the backoff
            // time it fails at once and reports the remaining wait in milliseconds.
            if (!connection.isConnected() && shouldBeConnected) {
                long now = System.currentTimeMillis();
                if (now < nextConnectAttemptMs) {
                    throw new UaException(2150694912L,
                            "Next reconnect attempt in %s ms".formatted(nextConnectAttemptMs - System.currentTimeMillis()));
                }
                // connect swallows its own failure, so f still runs; if the link is still down,
                // the resulting not-connected error arms the backoff.
                connect();
            }

            var rtn = f.apply(connection);
            // Any successful call resets the backoff to 1 second.
            reconnectDelaySeconds = 1;
            return rtn;
        } catch (AglNotConnectedException e) {
            status.set("ReconnectWait");
            // The delay doubles up to the cap: successive failures wait 1, 2, 4, 8, 16, 32, 32
            // seconds.
            nextConnectAttemptMs = System.currentTimeMillis() + (reconnectDelaySeconds * 1000);
            reconnectDelaySeconds = Math.min(reconnectDelaySeconds * 2, MAX_RECONNECT_DELAY_SECONDS);
            throw e;
        } catch (AglIOException e) {
            AglErrorCodes errorCode = e.getErrorCode();

            // Not-connected and timeout errors drop the link so that the next call reconnects.
            if (errorCode == AGL40_NOT_CONNECTED || errorCode == AGL40_TIMEOUT) {
                safeDisconnect();
                logger.debug("Connection lost");
            } else if (errorCode == AGL40_PASSWORD_NOT_REQUIRED) {
                logger.debug("Config contained password, but connection indicates password not needed. Unsetting password.");
                // The connection is kept; only the password is removed before the error is
                // rethrown.
                connection.unSetPassword();
            } else if (errorCode == AGL40_WRONG_KONTEXT) {
                safeDisconnect();
                logger.debug("Connection lost. If attempting to connect with Absolute addressing, check that PUT/GET access is enabled on the PLC, and that no password is required to connect (or use symbolic addressing).");
            } else if (errorCode == AGL40_SYMBOLIC_PASSWORD_REQUIRED) {
                safeDisconnect();
                status.set("Disconnected");
                logger.debug("This connection requires a password for symbolic access.", e);
            } else if (errorCode == AGL40_PARAMETER_ERROR && !this.connection.isConnected()) {
                status.set("ReconnectWait");
                nextConnectAttemptMs = System.currentTimeMillis() + (reconnectDelaySeconds * 1000);
                reconnectDelaySeconds = Math.min(reconnectDelaySeconds * 2, MAX_RECONNECT_DELAY_SECONDS);
            }
            // Every AglIOException is rethrown after handling, so callers always see the failure.
            throw e;
        } finally {
            lock.unlock();
        }
    }

    private void createConnection(boolean secure) {
        lock.lock();
        try {
            switch (config.addressType()) {
                case ABSOLUTE -> {
                    // The REQUIRED check runs before a device number is reserved; PREFERRED mode
                    // with absolute addressing simply connects unsecured.
                    if (config.secureConnectionMode() == SecureConnectionMode.REQUIRED) {
                        throw new IllegalArgumentException("Can't create a secure connection for absolute addressing");
                    }
                    this.connection = createAbsoluteConnection(connection);
                }
                case SYMBOLIC -> this.connection = createSymbolicConnection(connection, secure);
                // Switching on a null address type throws NullPointerException before this branch,
                // so addressType must be set in the builder.
                default -> throw new IllegalArgumentException("Unknown address type");
            }
        } finally {
            lock.unlock();
        }
    }

    private AglPlcConnection createSymbolicConnection(@Nullable AglPlcConnection previous, boolean secure) {
        // The new number is reserved before configuration. On success the previous number is
        // freed; on failure the new one is released and the exception propagates. Callers
        // disconnect the previous connection before calling this.
        int aglDevice = findAvailableDevice();
        // The same plcNumber goes into the TIA settings and the connection object so both name one
        // PLC entry on the device.
        int plcNumber = 2;

        Agl_S7_TCPIP_TIA lanSettings = new Agl_S7_TCPIP_TIA();

        AglS7_TcpIPTia_1 tiaSettings = new AglS7_TcpIPTia_1();
        tiaSettings.Address = config.hostname();
        tiaSettings.wPortNr = config.port();
        tiaSettings.bConnTypeEx = AglConnTypeEx.CT_HMI;
        tiaSettings.bPLCClassEx = AglPlcClassEx.PLCEx_AUTO_TIA;
        tiaSettings.lTimeOut = config.timeout();
        tiaSettings.wPlcNr = plcNumber;
        tiaSettings.Flags = 4;
        // Secure mode changes only GlobalFlags; all other settings match the unsecure connection.
        if (secure) {
            tiaSettings.GlobalFlags = AglGlobalFlags.SECURE_COMMUNICATION.getValue();
        }

        lanSettings.addPlcAddress(tiaSettings);
        try {
            // If configuration fails the newly reserved device number is released and the
            // previous connection stays in place.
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

    private AglPlcConnection createAbsoluteConnection(@Nullable AglPlcConnection previous) {
        int plcNumber = 0;
        int aglDevice = findAvailableDevice();
        AglPlcClass deviceType;

        // Only S7_300 and S7_400 map to the 300/400 class; every other type, including an unset
        // one, uses the 1200/1500 class.
        if (config.deviceType() == DeviceType.S7_300 || config.deviceType() == DeviceType.S7_400) {
            deviceType = AglPlcClass.PLC_300_400;
        } else {
            deviceType = AglPlcClass.PLC_1200_1500;
        }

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

    private void symbolicConnect() throws Exception {
        try {
            // Any connect failure below ends in safeDisconnect and then
            // fallbackToUnsecureConnection.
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
                    logger.debug("Secure connection not supported by the PLC, or missing required libs. Resolve issue then disable/re-enable this device connection in the Ignition gateway.", e);
                    // Recording the SSL or crypto failure makes later PREFERRED rebuilds in
                    // connect() skip the secure attempt.
                    secureNotSupported = true;
                }
                default -> {
                    logger.debug("Error creating secure connection.", e);
                }
            }

            safeDisconnect();
            fallbackToUnsecureConnection(e);
        } catch (Exception e) {
            // Error not in AglIOException category
            logger.debug("Error creating secure connection.", e);
            safeDisconnect();
            fallbackToUnsecureConnection(e);
        }
    }

    private void fallbackToUnsecureConnection(Exception e) throws Exception {
        // In REQUIRED mode the original error is rethrown. Otherwise the client rebuilds an
        // unsecure connection on a new device number and connects once. This also happens when the
        // failed link was already unsecure, and a second failure propagates to connect().
        if (config.secureConnectionMode() != SecureConnectionMode.REQUIRED) {
            logger.debug("Falling back to unsecure connection");
            connection = createSymbolicConnection(connection, false);
            connection.connect();
        } else {
            throw e;
        }
    }

    private void setPassword() {
        try {
            // A null or blank password leaves the connection's password unset.
            if (config.password() != null && !config.password().isBlank()) {
                connection.setPassword(config.password());
            }
        } catch (Exception e) {
            if (e instanceof AglIOException io) {
                // A wrong or unneeded password is removed so later requests go out without it; the
                // error is logged and not rethrown.
                if (io.getErrorCode() == AGL40_WRONG_PASSWORD
                    || io.getErrorCode() == AGL40_PASSWORD_NOT_REQUIRED) {
                    connection.unSetPassword();
                }
            }
            logger.debug("Error occurred while setting password for the PLC connection.", e);
        }
    }

    private void safeDisconnect() {
        try {
            // Errors are logged and swallowed, so cleanup paths can call this on a link that is
            // already down.
            connection.disConnect();
        } catch (Exception e) {
            logger.debug("Error disconnecting", e);
        }
    }

    public static SiemensS7Client create(
        Consumer<Config.Builder> config,
        DeviceContext deviceContext
    ) {
        // The caller fills a builder that starts with defaults; the built Config is fixed for the
        // client's life.
        var builder = new Config.Builder();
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
        SecureConnectionMode secureConnectionMode
    ) {
        public static class Builder {
            public String hostname;
            /**
             * Defaults: port 102, timeout 30000, rack 0, slot 0, PREFERRED secure mode. hostname,
             * deviceType, addressType and password start as null.
             */
            public int port = 102;
            public int timeout = 30_000;
            public int rack = 0;
            public int slot = 0;
            public DeviceType deviceType;
            public AddressType addressType;
            public String password;
            public SecureConnectionMode secureConnectionMode = SecureConnectionMode.PREFERRED;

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
                    secureConnectionMode
                );
            }
        }
    }
}
