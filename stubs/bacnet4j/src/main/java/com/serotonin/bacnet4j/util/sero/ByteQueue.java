// Stand-in for com.serotonin.bacnet4j.util.sero.ByteQueue of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.util.sero;

/** Bytes of a message as received, such as the data of an unknown vendor service. */
public class ByteQueue {
    private final byte[] data;

    public ByteQueue(byte[] data) {
        this.data = data.clone();
    }

    /**
     * This stub copies the bytes and keeps them, while BACnet4J's popAll empties the queue.
     */
    public byte[] popAll() {
        return data.clone();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < data.length; i++) {
            sb.append(i == 0 ? "" : ",").append(String.format("%02x", data[i] & 0xFF));
        }
        return sb.append(']').toString();
    }
}
