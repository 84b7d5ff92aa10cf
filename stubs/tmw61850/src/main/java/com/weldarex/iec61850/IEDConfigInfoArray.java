// Stand-in for the TMW IEC 61850 client library (com.weldarex.iec61850), which no registry serves.
package com.weldarex.iec61850;

import java.util.ArrayList;

/** A list of IEDConfigInfo filled by Client.GetIEDConfigInfoFromSCL. */
public class IEDConfigInfoArray {
  private final ArrayList<IEDConfigInfo> infos = new ArrayList<>();

  public static IEDConfigInfoArray makeNewIEDConfigInfoArray() {
    return new IEDConfigInfoArray();
  }

  public long getSize() {
    return infos.size();
  }

  void add(IEDConfigInfo info) {
    infos.add(info);
  }

  public IEDConfigInfo getAt(int i) {
    return infos.get(i);
  }
}
