/*
 * Base for all response frames: it holds the end code and two payload buffers. The subclass
 * decoders fill at most one of them and leave the other as the shared empty buffer. Equality
 * compares the end code and the readable bytes of both buffers, so a comparison depends on where
 * each buffer's reader index stands.
 */
package com.garvozo.ignition.drivers.mitsubishi.melsec.frames;

import io.netty.buffer.ByteBuf;

public abstract class FrameResponse {

    private final int endCode;
    private final ByteBuf responseData;
    private final ByteBuf errorInformation;

    /**
     * Nothing is checked here; equals and hashCode call both buffers directly, so each must be
     * non-null.
     */
    public FrameResponse(int endCode, ByteBuf responseData, ByteBuf errorInformation) {
        this.endCode = endCode;
        this.responseData = responseData;
        this.errorInformation = errorInformation;
    }

    public int getEndCode() {
        return endCode;
    }

    public ByteBuf getResponseData() {
        return responseData;
    }

    public ByteBuf getErrorInformation() {
        return errorInformation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FrameResponse)) return false;

        FrameResponse that = (FrameResponse) o;

        if (endCode != that.endCode) return false;
        if (!responseData.equals(that.responseData)) return false;
        return errorInformation.equals(that.errorInformation);
    }

    @Override
    public int hashCode() {
        // Combines the end code with both buffers' content hashes, which follow their readable
        // bytes just as equals does.
        int result = endCode;
        result = 31 * result + responseData.hashCode();
        result = 31 * result + errorInformation.hashCode();
        return result;
    }

}
