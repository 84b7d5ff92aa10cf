// Stand-in for ACCON-AGLink 4 (de.deltalogic.accon.aglink4), the Siemens S7 communication library: no PLC is ever reached.
package de.deltalogic.accon.aglink4;

import java.util.List;

/**
 * A connection to PLC {@code plcNr} of a configured library device. The stand-in reaches no PLC:
 * connecting fails, so the connection stays closed and every call that needs the PLC throws
 * {@link AglNotConnectedException}.
 */
public class AglPlcConnection {

    private final int deviceNr;
    private final int plcNr;
    private final int rack;
    private final int slot;
    private final int timeout;
    private String password;

    public AglPlcConnection(int deviceNr, int plcNr, int rack, int slot, int timeout) {
        this.deviceNr = deviceNr;
        this.plcNr = plcNr;
        this.rack = rack;
        this.slot = slot;
        this.timeout = timeout;
    }

    /**
     * Opens the connection: fails with {@link AglErrorCodes#AGL40_PARAMETER_ERROR} when the device or
     * the PLC address is not configured, with {@link AglErrorCodes#AGL40_NO_SECURE_COMMUNICATION} for a
     * secure TIA connection (the stand-in has no TLS), and otherwise as not connected.
     */
    public void connect() {
        AglDeviceParas paras = AgLink.paras(deviceNr);
        Object address = paras == null ? null : paras.plcAddress(plcNr);
        if (address == null) {
            throw new AglIOException("device " + deviceNr + " has no PLC " + plcNr, AglErrorCodes.AGL40_PARAMETER_ERROR);
        }
        if (address instanceof AglS7_TcpIPTia_1 tia
            && (tia.GlobalFlags & AglGlobalFlags.SECURE_COMMUNICATION.getValue()) != 0) {
            throw new AglIOException("secure connection to " + address + " refused", AglErrorCodes.AGL40_NO_SECURE_COMMUNICATION);
        }
        throw new AglNotConnectedException("no connection to " + address + " (rack " + rack + ", slot " + slot
            + ", timeout " + timeout + " ms): " + AgLink.unreachableReason());
    }

    public boolean isConnected() {
        return false;
    }

    /** Closes the connection; the connection never opens, so there is nothing to close. */
    public void disConnect() {
    }

    public int getDeviceNr() {
        return deviceNr;
    }

    public int readMaxPacketSize() {
        throw notConnected();
    }

    public String readMLFBNr() {
        throw notConnected();
    }

    public boolean readMixEx(List<AglDataRw> accesses) {
        throw notConnected();
    }

    public boolean writeMixEx(List<AglDataRw> accesses) {
        throw notConnected();
    }

    public AglErrorCodes symbolic_ReadMixEx(List<AglSymbolicRW> accesses, AglSError sError, int timeout) {
        throw notConnected();
    }

    public AglErrorCodes symbolic_WriteMixEx(List<AglSymbolicRW> accesses, AglSError sError, int timeout) {
        throw notConnected();
    }

    /** Loads the PLC's symbol table and returns the handle of its root. */
    public long symbolic_LoadAGLinkSymbolsFromPLC() {
        throw notConnected();
    }

    /** Sets the password sent with the next accesses. */
    public void setPassword(String password) {
        this.password = password;
    }

    public void unSetPassword() {
        password = null;
    }

    private AglNotConnectedException notConnected() {
        return new AglNotConnectedException("PLC " + plcNr + " of device " + deviceNr + " is not connected");
    }
}
