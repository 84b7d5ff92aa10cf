package com.garvozo.ignition.drivers.siemens.aglink;

import com.garvozo.ignition.common.functional.FragileSupplier;

import de.deltalogic.accon.aglink4.AgLink;
import de.deltalogic.accon.aglink4.AglErrorCodes;
import de.deltalogic.accon.aglink4.AglIOException;

public final class AglIOExceptionUtil {

    private AglIOExceptionUtil() {}

    /**
     * Formats both the primary error and the SError with their messages and hex codes.
     */
    public static String exceptionInfo(AglIOException e) {
        return resultInfo(e.getErrorCode().getValue(), e.getSError());
    }

    public static String resultInfo(int errorCode, int sErrorCode) {
        return String.format(
                "Error: '%s', '0x%X' SError: '%s','0x%X'",
                AgLink.getErrorMsg(errorCode), errorCode, AgLink.getErrorMsg(sErrorCode), sErrorCode);
    }

    /**
     * Execute a block that might throw an {@link AglIOException}. A partial error thrown by the block is
     * suppressed and reported as false; any other exception is re-thrown.
     *
     * @param supplier the block that may throw an exception.
     * @return the supplier's value, or false if the supplier threw a partial error.
     * @throws Exception any exception that isn't a partial error
     */
    public static Boolean handlePartialErrors(FragileSupplier<Boolean, Exception> supplier) throws Exception {
        try {
            return supplier.get();
        } catch (AglIOException e) {
            // Only the SError code is checked; a partial error is signalled there, not in the
            // primary error code.
            if (e.getSError() == AglErrorCodes.AGL40_SYMBOLIC_PARTIAL_ERRORS.getValue()) {
                // Partial errors mean some items failed; the caller gets false and must inspect
                // per-item results.
                return false;
            }

            throw e;
        }
    }
}
