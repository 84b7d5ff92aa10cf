// Stand-in for the TMW IEC 61850 client library (com.weldarex.iec61850), which no registry serves.
package com.weldarex.iec61850;

/** Which IED and access point of an SCL file a client loads. */
public class XMLReadOptions {
  private String serverIEDName = "";
  private String serverAccessPointName = "";

  public void SetServerIEDName(String iedName) {
    serverIEDName = iedName;
  }

  String getServerIEDName() {
    return serverIEDName;
  }

  public void SetServerAccessPointName(String accessPointName) {
    serverAccessPointName = accessPointName;
  }

  String getServerAccessPointName() {
    return serverAccessPointName;
  }
}
