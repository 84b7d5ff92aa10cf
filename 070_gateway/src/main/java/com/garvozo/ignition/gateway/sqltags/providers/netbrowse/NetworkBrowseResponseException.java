package com.garvozo.ignition.gateway.sqltags.providers.netbrowse;

/**
 * Thrown when a network browse server answers a browse request with an error, or with a message
 * that is not a browse response. Carries the response code the server gave.
 */
public class NetworkBrowseResponseException extends Exception {

    /**
     * Kept apart from the message so callers can act on the server's code without parsing text.
     */
    private final int code;

    public NetworkBrowseResponseException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * The response code, as the int value of a {@link BrowseResCode}.
     */
    public int getCode() {
        return code;
    }
}
