package com.garvozo.ignition.drivers.siemens.aglink;

import de.deltalogic.accon.aglink4.AgLink;
import de.deltalogic.accon.aglink4.AglErrorCodes;
import de.deltalogic.accon.aglink4.AglIOException;
import de.deltalogic.accon.aglink4.AglNotConnectedException;

import org.eclipse.milo.opcua.stack.core.UaException;

/** Helper to normalize {@link AglIOException} handling for consistent logging and checks. */
public final class AglIOExceptionUtil {

    private AglIOExceptionUtil() {
    }

    /**
     * Formats exception information from an {@link AglIOException}.
     *
     * <p>Formats as: "Error: '<message>', '0x<hex_error_code>' SError: '<message>','0x<hex_s_error>'"
     */
    public static String exceptionInfo(final AglIOException e) {
        // The error code enum is reduced to its raw int so both codes share the one hex formatter.
        final int errorCode = e.getErrorCode().getValue();
        final int sError = e.getSError();

        return resultInfo(errorCode, sError);
    }

    /**
     * Formats a result info string given raw error codes.
     *
     * <p>Formats as: String.format("Error: '%s', '0x%X' SError: '%s','0x%X'")
     */
    public static String resultInfo(int errorValue, int sError) {
        // Both values go through the same message lookup; %X shows the raw ints in hex, negative
        // ones as their 32-bit two's-complement form.
        return String.format("Error: '%s', '0x%X' SError: '%s','0x%X'",
                AgLink.getErrorMsg(errorValue), errorValue,
                AgLink.getErrorMsg(sError), sError);
    }

    /**
     * Checks whether the given throwable (or one of its causes) indicates a connectivity failure
     * that warrants reconnect logic (e.g. {@code AglNotConnectedException}, OPC UA status 0x80310000, or
     * {@code AglIOException} with connection-related error codes (NOT_CONNECTED, TIMEOUT, WRONG_KONTEXT)).
     */
    public static boolean isConnectionError(Throwable ex) {
        // Walks the whole cause chain so a connection failure wrapped in other exceptions is still
        // recognised.
        Throwable cause = ex;

        while (cause != null) {
            if (cause instanceof AglNotConnectedException) {
                return true;
            }

            if (cause instanceof UaException ua) {
                // The status code is compared as an unsigned 32-bit value held in a long, so the
                // literal needs the L suffix to match.
                long code = ua.getStatusCode().getValue();
                // OPC UA status code 0x80310000L
                if (code == 0x80310000L) {
                    return true;
                }
            }

            if (cause instanceof AglIOException aglEx) {
                var errorCode = aglEx.getErrorCode();

                // Check for connection-related error codes
                if (errorCode == AglErrorCodes.AGL40_NOT_CONNECTED
                        || errorCode == AglErrorCodes.AGL40_TIMEOUT
                        || errorCode == AglErrorCodes.AGL40_WRONG_KONTEXT) {
                    return true;
                }
            }

            Throwable next = cause.getCause();

            // Avoid infinite loop if cause chain is broken
            if (next == cause) {
                break;
            }

            cause = next;
        }

        return false;
    }
}
