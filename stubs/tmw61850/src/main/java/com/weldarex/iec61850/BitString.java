// Stand-in for the TMW IEC 61850 client library (com.weldarex.iec61850), which no registry serves.
package com.weldarex.iec61850;

/** A string of bits; bit i stands for 2^i when read or set as an integer. */
public class BitString {
  private boolean[] bits;

  public BitString(int numBits) {
    bits = new boolean[numBits];
  }

  public int NumBits() {
    return bits.length;
  }

  /** Resizes to numBits and takes the low numBits bits of val. */
  public void SetFromInt(long val, int numBits) {
    bits = new boolean[numBits];
    for (int i = 0; i < bits.length && i < 64; i++) {
      bits[i] = ((val >>> i) & 1L) != 0;
    }
  }

  /** The bits as an integer; only the low 64 bits count. */
  public long GetIntValue() {
    long v = 0;
    for (int i = 0; i < bits.length && i < 64; i++) {
      if (bits[i]) v |= 1L << i;
    }
    return v;
  }

  boolean bit(int i) {
    return i < bits.length && bits[i];
  }

  /** The bits as '0' and '1' characters, bit 0 first. */
  public String AsString() {
    StringBuilder sb = new StringBuilder(bits.length);
    for (boolean b : bits) sb.append(b ? '1' : '0');
    return sb.toString();
  }
}
