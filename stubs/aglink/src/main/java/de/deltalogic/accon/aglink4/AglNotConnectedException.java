// Stand-in for ACCON-AGLink 4 (de.deltalogic.accon.aglink4), the Siemens S7 communication library: no PLC is ever reached.
package de.deltalogic.accon.aglink4;

/** A call that needs an open PLC connection was made without one. */
public class AglNotConnectedException extends AglIOException {

    AglNotConnectedException(String message) {
        super(message, AglErrorCodes.AGL40_NOT_CONNECTED);
    }
}
