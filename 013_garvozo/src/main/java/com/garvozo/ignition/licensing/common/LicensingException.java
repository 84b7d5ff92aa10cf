package com.garvozo.ignition.licensing.common;

import com.garvozo.ignition.gateway.licensing.ResponseCode;

/**
 * The activation service's refusal of a request, with the {@link ResponseCode} that says why (for example
 * {@link ResponseCode#INCORRECT_CDKEY} or {@link ResponseCode#NO_GRANTS}).
 */
public class LicensingException extends Exception {

    private static final long serialVersionUID = 1L;

    private final ResponseCode responseCode;

    public LicensingException(ResponseCode responseCode) {
        // A null code is accepted and leaves the message null; getResponseCode then returns null.
        super(responseCode == null ? null : responseCode.getDesc());
        this.responseCode = responseCode;
    }

    /**
     * @return why the request was refused
     */
    public ResponseCode getResponseCode() {
        return responseCode;
    }
}
