/*
 * Carries one millisecond timestamp under MSGID_TIMESYNC.
 */
package com.garvozo.ignition.gateway.redundancy.channels.messages;

public class TimeMessage extends Message {
    private static final long serialVersionUID = 1L;

    private long time;

    /**
     * Stamps the sender's wall-clock time at construction.
     */
    public TimeMessage() {
        super(Message.MSGID_TIMESYNC);
        this.time = System.currentTimeMillis();
    }

    public TimeMessage(long time) {
        super(Message.MSGID_TIMESYNC);
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long value) {
        this.time = value;
    }
}
