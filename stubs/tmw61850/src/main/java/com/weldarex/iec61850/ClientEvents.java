// Stand-in for the TMW IEC 61850 client library (com.weldarex.iec61850), which no registry serves.
package com.weldarex.iec61850;

/** Client callbacks; every method does nothing unless overridden. */
public class ClientEvents {
  public void ClientConnectionStatus(Client client, ConnectionStatus status) {
  }

  public void OnClientPointChange(Client client, ClientPointChangeInfo pci) {
  }

  public void OnStartClientPointChange(Client client, ClientPointChangeInfo pci) {
  }

  public void OnEndClientPointChange(Client client, ClientPointChangeInfo pci) {
  }

  public void ClientRequestMessageFunc(Client client, Node node, String contextMessage,
      ClientRequestMessageType type, ClientMMSErrorCode mmsErrorCode, String msg) {
  }

  public void OnControlBlockEnable(Client client, Control control) {
  }

  public void OnControlBlockDisable(Client client, Control control) {
  }
}
