// Stand-in for ACCON-AGLink 4 (de.deltalogic.accon.aglink4), the Siemens S7 communication library: no PLC is ever reached.
package de.deltalogic.accon.aglink4;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * The data of an absolute access, in the PLC's byte order (big-endian). Byte offsets are relative
 * to the start of the access; counters and timers are 16-bit words addressed by their index.
 */
public class AglBuffer {

    private final ByteBuffer buffer;

    AglBuffer(int length) {
        this.buffer = ByteBuffer.allocate(length).order(ByteOrder.BIG_ENDIAN);
    }

    public ByteBuffer internalBuffer() {
        return buffer;
    }

    /** Writes a counter value 0..9999 as four BCD digits into word {@code index}. */
    public void put16BitIntAsBcd(int index, int value) {
        if (value < 0 || value > 9999) {
            throw new IllegalArgumentException("BCD value out of range: " + value);
        }
        buffer.putShort(index * 2, (short) bcd(value, 4));
    }

    /** Reads word {@code index} as four BCD digits. */
    public int get16BitIntFromBcd(int index) {
        return fromBcd(buffer.getShort(index * 2) & 0xFFFF, 4);
    }

    /**
     * Writes a duration as S5TIME into word {@code index}: three BCD digits and the smallest time
     * base (10 ms, 100 ms, 1 s, 10 s) they fit in, so at most 9,990,000 ms.
     */
    public void putS5TimeMilliseconds(int index, int milliseconds) {
        int base = 0;
        int units = milliseconds / 10;
        while (units > 999 && base < 3) {
            base++;
            units /= 10;
        }
        if (milliseconds < 0 || units > 999) {
            throw new IllegalArgumentException("S5TIME out of range: " + milliseconds + " ms");
        }
        buffer.putShort(index * 2, (short) ((base << 12) | bcd(units, 3)));
    }

    /** Reads word {@code index} as S5TIME, in milliseconds. */
    public int getS5TimeMilliseconds(int index) {
        int word = buffer.getShort(index * 2) & 0xFFFF;
        int factor = new int[]{10, 100, 1000, 10000}[(word >> 12) & 0x3];
        return fromBcd(word & 0x0FFF, 3) * factor;
    }

    /**
     * Writes an S7 STRING's actual length at {@code offset} and its characters (ISO-8859-1) after it;
     * the maximum-length byte before {@code offset} is the PLC's and stays as it is (the driver's
     * string addresses start at the actual-length byte).
     */
    public void putS7String(int offset, String value) {
        int max = Math.min(254, buffer.capacity() - offset - 1);
        byte[] chars = value.getBytes(StandardCharsets.ISO_8859_1);
        if (max < 0 || chars.length > max) {
            throw new IllegalArgumentException("string longer than " + Math.max(max, 0) + " characters");
        }
        buffer.put(offset, (byte) chars.length);
        buffer.put(offset + 1, chars);
    }

    /** Reads the S7 STRING whose actual-length byte stands at {@code offset}. */
    public String getS7String(int offset) {
        int length = Math.min(buffer.get(offset) & 0xFF, buffer.capacity() - offset - 1);
        byte[] chars = new byte[Math.max(length, 0)];
        buffer.get(offset + 1, chars);
        return new String(chars, StandardCharsets.ISO_8859_1);
    }

    /**
     * Writes an S7 DATE_AND_TIME (8 BCD bytes: year of 1990..2089, month, day, hour, minute, second,
     * milliseconds in three digits, weekday) at {@code offset}.
     */
    public void putS7DateAndTime(int offset, AglDateAndTime dt) {
        if (dt.year < 1990 || dt.year > 2089) {
            throw new IllegalArgumentException("DATE_AND_TIME year out of range: " + dt.year);
        }
        int[] parts = {dt.year % 100, dt.month, dt.day, dt.hour, dt.minute, dt.second};
        for (int i = 0; i < parts.length; i++) {
            buffer.put(offset + i, (byte) bcd(parts[i], 2));
        }
        int msAndWeekday = (bcd(dt.millisecond, 3) << 4) | (dt.weekday & 0xF);
        buffer.putShort(offset + 6, (short) msAndWeekday);
    }

    /** Reads the S7 DATE_AND_TIME at {@code offset}. */
    public AglDateAndTime getS7DateAndTime(int offset) {
        int[] p = new int[6];
        for (int i = 0; i < p.length; i++) {
            p[i] = fromBcd(buffer.get(offset + i) & 0xFF, 2);
        }
        int last = buffer.getShort(offset + 6) & 0xFFFF;
        int year = p[0] < 90 ? 2000 + p[0] : 1900 + p[0];
        return new AglDateAndTime(year, p[1], p[2], p[3], p[4], p[5], fromBcd(last >> 4, 3), last & 0xF);
    }

    private static int bcd(int value, int digits) {
        int result = 0;
        for (int i = 0; i < digits; i++) {
            result |= (value % 10) << (4 * i);
            value /= 10;
        }
        return result;
    }

    private static int fromBcd(int bcd, int digits) {
        int result = 0;
        for (int i = digits - 1; i >= 0; i--) {
            int digit = (bcd >> (4 * i)) & 0xF;
            if (digit > 9) {
                throw new IllegalArgumentException("not a BCD value: 0x" + Integer.toHexString(bcd));
            }
            result = result * 10 + digit;
        }
        return result;
    }
}
