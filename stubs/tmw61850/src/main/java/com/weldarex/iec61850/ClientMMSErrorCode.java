// Stand-in for the TMW IEC 61850 client library (com.weldarex.iec61850), which no registry serves.
package com.weldarex.iec61850;

/** Result of a client request; requests that need the server answer ClientRequest_Not_Connected. */
public enum ClientMMSErrorCode {
  Success,
  ClientRequest_Not_Connected
}
