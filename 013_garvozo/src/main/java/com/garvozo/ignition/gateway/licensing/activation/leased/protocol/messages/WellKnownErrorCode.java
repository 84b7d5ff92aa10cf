package com.garvozo.ignition.gateway.licensing.activation.leased.protocol.messages;

import java.util.Optional;

/**
 * Enumeration of error codes that are expected to be errors shared across all communication between Gateways
 * and the License Server. Also contains defined behavior for some error codes to clarify the resulting behavior.
 *
 * Note: the error code is the ordinal, so when adding an error code make sure to "append" it to the
 * enumeration and do not reorder the existing ones.
 */
public enum WellKnownErrorCode {

    // !!!! Don't change these, else you'll break back-compat !!!!
    INVALID_LICENSE_KEY, INVALID_NONCE, INVALID_ACTIVATION_TOKEN, ACTIVATION_REQUEST_TOO_EARLY,
    NO_SESSIONS_AVAILABLE, LICENSE_SUSPENDED, INVALID_SESSION_ID
    // !!!! Remember the above...                                !!!!
    ;

    /**
     * Codes from a peer may be newer than this enum; any value outside 0 to length minus 1 yields
     * empty rather than throwing.
     */
    public static Optional<WellKnownErrorCode> fromOrdinal(int ordinal) {
        if (ordinal < 0)
            return Optional.empty();

        WellKnownErrorCode[] wellKnownErrorCodes = values();

        if (ordinal >= wellKnownErrorCodes.length)
            return Optional.empty();

        WellKnownErrorCode wellKnownErrorCode = wellKnownErrorCodes[ordinal];
        return Optional.of(wellKnownErrorCode);
    }

    public ErrorResponse toErrorResponse(String message) {
        // The wire code is the ordinal, so INVALID_LICENSE_KEY is sent as 0 and INVALID_SESSION_ID
        // as 6; reordering constants changes every code.
        int code = this.ordinal();
        return new ErrorResponse(code, message);
    }

    /**
     * Only these four codes are terminal; INVALID_NONCE, INVALID_ACTIVATION_TOKEN and
     * ACTIVATION_REQUEST_TOO_EARLY return false, and any newly appended code is non-terminal
     * unless it is added here.
     */
    public boolean isTerminalError() {
        return this == INVALID_LICENSE_KEY ||
                this == NO_SESSIONS_AVAILABLE ||
                this == LICENSE_SUSPENDED ||
                this == INVALID_SESSION_ID;
    }
}
