// Stand-in for the TMW IEC 61850 client library (com.weldarex.iec61850), which no registry serves.
package com.weldarex.iec61850;

/** Settings of one client association, kept as set. */
public class ClientConfiguration {
  private String name = "";
  private String serverIPAddress = "127.0.0.1";
  private int serverPort = 102;
  private int requestTimeout = 10000;
  private AuthMechanism authMechanism = AuthMechanism.None;
  private String authPassword = "";
  private String fileServicesRootDirectory = "";
  private final ClientSevenLayerAddress sevenLayerAddress = new ClientSevenLayerAddress();

  public void SetName(String name) {
    this.name = name;
  }

  String getName() {
    return name;
  }

  public void SetServerIPAddress(String ip) {
    this.serverIPAddress = ip;
  }

  String getServerIPAddress() {
    return serverIPAddress;
  }

  public void SetServerPort(int port) {
    this.serverPort = port;
  }

  int getServerPort() {
    return serverPort;
  }

  public void SetRequestTimeout(int timeoutMS) {
    this.requestTimeout = timeoutMS;
  }

  public void SetAuthMechanism(AuthMechanism authM) {
    this.authMechanism = authM;
  }

  public void SetAuthPassword(String password) {
    this.authPassword = password;
  }

  public void SetFileServicesRootDirectory(String rootDirectory) {
    this.fileServicesRootDirectory = rootDirectory;
  }

  public ClientSevenLayerAddress GetSevenLayerAddress() {
    return sevenLayerAddress;
  }
}
