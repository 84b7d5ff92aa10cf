// Stand-in for the TMW IEC 61850 client library (com.weldarex.iec61850), which no registry serves.
package com.weldarex.iec61850;

/** OSI addressing (AP title, AE qualifier, P/S/T selectors) of both ends of an association. */
public class ClientSevenLayerAddress {
  private int clientAEQual;
  private String clientAPTitle = "";
  private String clientPSel = "";
  private String clientSSel = "";
  private String clientTSel = "";
  private int serverAEQual;
  private String serverAPTitle = "";
  private String serverPSel = "";
  private String serverSSel = "";
  private String serverTSel = "";

  public void SetClientAEQual(int aeQual) {
    clientAEQual = aeQual;
  }

  public void SetClientAPTitle(String apTitle) {
    clientAPTitle = apTitle;
  }

  public void SetClientPSel(String pSelClient) {
    clientPSel = pSelClient;
  }

  public void SetClientSSel(String sSelClient) {
    clientSSel = sSelClient;
  }

  public void SetClientTSel(String tSelClient) {
    clientTSel = tSelClient;
  }

  public void SetServerAEQual(int aeQual) {
    serverAEQual = aeQual;
  }

  public void SetServerAPTitle(String apTitle) {
    serverAPTitle = apTitle;
  }

  public void SetServerPSel(String pSelServer) {
    serverPSel = pSelServer;
  }

  public void SetServerSSel(String sSelServer) {
    serverSSel = sSelServer;
  }

  public void SetServerTSel(String tSelServer) {
    serverTSel = tSelServer;
  }
}
