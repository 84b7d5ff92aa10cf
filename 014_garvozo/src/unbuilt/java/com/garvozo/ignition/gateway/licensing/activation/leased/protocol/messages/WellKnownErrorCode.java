package com.garvozo.ignition.gateway.licensing.activation.leased.protocol.messages;

import java.util.Optional;

/**
 * This enum describes the well-known protocol error codes that can occur using the leased
 * activation protocol. Please note that this list is open in the sense that it only
 * describes the error codes that we currently know of; a received error code may not be
 * listed here.
 * <p>
 * These error codes come with a definition of a terminal error. For a terminal error it is
 * pointless to retry with the same license key.
 */
@SuppressWarnings("unused")
public enum WellKnownErrorCode {

    /**
     * The license key does not match any known license key.
     */
    INVALID_LICENSE_KEY,

    /**
     * The client could not provide a matching nonce.
     */
    INVALID_NONCE,

    /**
     * The client could not provide a matching activation token.
     */
    INVALID_ACTIVATION_TOKEN,

    /**
     * The client requested a new activation token too early.
     */
    ACTIVATION_REQUEST_TOO_EARLY,

    /**
     * None of the (concurrent) sessions for the license can be satisfied at this time.
     */
    NO_SESSIONS_AVAILABLE,

    /**
     * The given license key is currently not active.
     */
    LICENSE_SUSPENDED;

    /**
     * Maps a wire code back to a constant. Codes outside 0 to values().length-1 give empty,
     * because the list is open and a peer may send codes unknown here.
     */
    public static Optional<WellKnownErrorCode> fromOrdinal(int ordinal) {

        if (ordinal < 0) {
            return Optional.empty();
        }

        WellKnownErrorCode[] wellKnownErrorCodes = values();

        // With six constants, 6 or higher yields empty; reordering or inserting constants changes
        // every code's meaning.
        if (ordinal >= wellKnownErrorCodes.length) {
            return Optional.empty();

        }

        WellKnownErrorCode wellKnownErrorCode = wellKnownErrorCodes[ordinal];
        return Optional.of(wellKnownErrorCode);
    }

    public ErrorResponse toErrorResponse(String message) {
        // The ordinal is the wire code, so constants must only ever be appended at the end.
        int code = ordinal();
        return new ErrorResponse(code, message);
    }

    /**
     * Terminal errors are the ones a retry with the same license key cannot fix. Nonce, token and
     * timing errors stay retryable.
     */
    public boolean isTerminalError() {
        return this == INVALID_LICENSE_KEY ||
            this == NO_SESSIONS_AVAILABLE ||
            this == LICENSE_SUSPENDED;
    }

}
