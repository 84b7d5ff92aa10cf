// Stand-in for the TMW IEC 61850 client library (com.weldarex.iec61850), which no registry serves.
package com.weldarex.iec61850;

import java.util.ArrayList;

/** An octet string, one unsigned char per element. */
public class ByteArray {
  private final ArrayList<Short> values = new ArrayList<>();

  public static ByteArray makeNewUcharArray() {
    return new ByteArray();
  }

  public long getSize() {
    return values.size();
  }

  public void add(short foo) {
    values.add(foo);
  }

  public short getAt(int f) {
    return values.get(f);
  }
}
