/*
 * Checked exception that carries a frame's end code and its error data buffer; the buffer is
 * stored as given, with no copy or release here.
 */
package com.garvozo.ignition.drivers.mitsubishi.melsec;

import io.netty.buffer.ByteBuf;

public class FrameRequestException extends Exception {

    private final int endCode;
    private final ByteBuf errorData;

    public FrameRequestException(String message, int endCode, ByteBuf errorData) {
        super(message);
        this.endCode = endCode;
        this.errorData = errorData;
    }

    public int getEndCode() {
        return endCode;
    }

    public ByteBuf getErrorData() {
        return errorData;
    }
}
