// Stand-in for the TMW IEC 61850 client library (com.weldarex.iec61850), which no registry serves.
package com.weldarex.iec61850;

/** An IED access point as an SCL file's Communication section connects it to a subnetwork. */
public class IEDConfigInfo {
  private final String iedName;
  private final String accessPoint;
  private final String subNetworkName;

  IEDConfigInfo(String iedName, String accessPoint, String subNetworkName) {
    this.iedName = iedName;
    this.accessPoint = accessPoint;
    this.subNetworkName = subNetworkName;
  }

  public String GetIEDName() {
    return iedName;
  }

  public String GetAccessPoint() {
    return accessPoint;
  }

  public String GetSubNetworkName() {
    return subNetworkName;
  }
}
