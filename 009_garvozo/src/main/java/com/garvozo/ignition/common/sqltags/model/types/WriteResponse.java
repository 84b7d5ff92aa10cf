package com.garvozo.ignition.common.sqltags.model.types;

/**
 * An action can have a successful, failed or pending code for completion
 *
 */
public enum WriteResponse {
    FAIL(0), SUCCESS(1), PENDING(2);

    int value;

    WriteResponse(int value) {
        this.value = value;
    }

    public int getIntValue() {
        return value;
    }
    /**
     * Maps codes 0, 1 and 2 back to their constants; any other code returns null rather than
     * throwing, so callers must check for it.
     */
    public static WriteResponse getWriteResponse(int code) {
        switch (code) {
            case  0 : return FAIL;
            case  1 : return SUCCESS;
            case 2 : return PENDING;
            default : return null;
        }
    }
}
