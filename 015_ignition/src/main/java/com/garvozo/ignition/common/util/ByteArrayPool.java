package com.garvozo.ignition.common.util;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reuses byte arrays, so that code that needs many short-lived buffers of the same sizes does not
 * allocate a new one each time. Arrays are kept by exact length. Safe for use by several threads.
 */
public class ByteArrayPool {

    /**
     * How many returned arrays of one length are kept; further ones are left to the garbage
     * collector.
     */
    public static final int DEFAULT_MAX_PER_SIZE = 32;

    private final int maxPerSize;
    /**
     * One queue per exact length. A request for 100 bytes never gets a 128-byte array.
     */
    private final Map<Integer, Queue<byte[]>> pools = new ConcurrentHashMap<>();
    /**
     * A separate counter per length bounds each queue without calling
     * ConcurrentLinkedQueue.size(), which walks the whole queue.
     */
    private final Map<Integer, AtomicInteger> counts = new ConcurrentHashMap<>();

    public ByteArrayPool() {
        this(DEFAULT_MAX_PER_SIZE);
    }

    /**
     * A value of zero or less keeps nothing, so every take allocates.
     */
    public ByteArrayPool(int maxPerSize) {
        this.maxPerSize = maxPerSize;
    }

    /**
     * @return an array of exactly the given length, reused if one was returned, otherwise new. A
     * reused array still holds its old contents.
     */
    public byte[] takeArray(int length) {
        Queue<byte[]> queue = pools.get(length);
        byte[] array = queue == null ? null : queue.poll();
        if (array == null) {
            return new byte[length];
        }
        // The counter exists here: returnArray creates it before it offers any array of this
        // length.
        counts.get(length).decrementAndGet();
        return array;
    }

    /**
     * Gives an array back for reuse. The caller must not use it afterwards.
     */
    public void returnArray(byte[] array) {
        if (array == null) {
            return;
        }
        int length = array.length;
        AtomicInteger count = counts.computeIfAbsent(length, l -> new AtomicInteger());
        // Incrementing first reserves a slot, so concurrent returns cannot push the count past
        // maxPerSize. A return that finds no free slot undoes its increment and drops the array;
        // with 32, the 33rd kept array is dropped.
        if (count.incrementAndGet() > maxPerSize) {
            count.decrementAndGet();
            return;
        }
        pools.computeIfAbsent(length, l -> new ConcurrentLinkedQueue<>()).offer(array);
    }
}
