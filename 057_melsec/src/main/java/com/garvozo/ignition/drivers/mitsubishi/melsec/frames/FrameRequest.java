/*
 * Base for all request frames: it holds the monitoring timer and the request data buffer that the
 * 1E, 3E and 4E formats share. Equality compares the timer and the buffers, and Netty's
 * ByteBuf.equals compares buffers by their readable bytes. So a request whose data has already
 * been written out no longer equals an unsent copy.
 */
package com.garvozo.ignition.drivers.mitsubishi.melsec.frames;

import io.netty.buffer.ByteBuf;

public abstract class FrameRequest {

    private final int monitoringTimer;
    private final ByteBuf requestData;

    /**
     * Nothing is checked here; equals and hashCode call requestData directly, so it must be
     * non-null.
     */
    public FrameRequest(int monitoringTimer, ByteBuf requestData) {
        this.monitoringTimer = monitoringTimer;
        this.requestData = requestData;
    }

    public int getMonitoringTimer() {
        return monitoringTimer;
    }

    public ByteBuf getRequestData() {
        return requestData;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FrameRequest)) return false;

        FrameRequest that = (FrameRequest) o;

        if (monitoringTimer != that.monitoringTimer) return false;
        return requestData.equals(that.requestData);
    }

    @Override
    public int hashCode() {
        int result = monitoringTimer;
        result = 31 * result + requestData.hashCode();
        return result;
    }

}
