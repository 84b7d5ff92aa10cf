// Stand-in for ACCON-AGLink 4 (de.deltalogic.accon.aglink4), the Siemens S7 communication library: no PLC is ever reached.
package de.deltalogic.accon.aglink4;

/** A failed library call: its result code and the PLC's sub-error. */
public class AglIOException extends RuntimeException {

    private final int errorCode;
    private final int sError;

    public AglIOException(String message, int errorCode, int sError) {
        super(message + " (" + AgLink.getErrorMsg(errorCode) + ")");
        this.errorCode = errorCode;
        this.sError = sError;
    }

    AglIOException(String message, AglErrorCodes errorCode) {
        this(message, errorCode.getValue(), 0);
    }

    /** The result code; {@link AglErrorCodes#AGL40_PARAMETER_ERROR} for a value the library does not know. */
    public AglErrorCodes getErrorCode() {
        AglErrorCodes code = AglErrorCodes.fromValue(errorCode);
        return code != null ? code : AglErrorCodes.AGL40_PARAMETER_ERROR;
    }

    public int getSError() {
        return sError;
    }
}
