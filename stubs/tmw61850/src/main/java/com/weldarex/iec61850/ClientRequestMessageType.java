// Stand-in for the TMW IEC 61850 client library (com.weldarex.iec61850), which no registry serves.
package com.weldarex.iec61850;

/** Outcome of an asynchronous client request, reported through ClientEvents.ClientRequestMessageFunc. */
public enum ClientRequestMessageType {
  Client_Request_Success_FileUpload,
  Client_Request_Success_FileDownload,
  Client_Request_Error_FileUpload,
  Client_Request_Error_FileDownload
}
