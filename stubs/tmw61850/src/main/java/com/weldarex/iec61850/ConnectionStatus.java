// Stand-in for the TMW IEC 61850 client library (com.weldarex.iec61850), which no registry serves.
package com.weldarex.iec61850;

/** Connection states a client reports through ClientEvents.ClientConnectionStatus. */
public enum ConnectionStatus {
  Status_ServerUP,
  Status_ServerDown,
  Status_ServerConnecting
}
