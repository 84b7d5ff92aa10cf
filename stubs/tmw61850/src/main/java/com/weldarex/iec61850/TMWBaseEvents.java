// Stand-in for the TMW IEC 61850 client library (com.weldarex.iec61850), which no registry serves.
package com.weldarex.iec61850;

/** Trace callback; subclasses override OnTrace. */
public class TMWBaseEvents {
  public void OnTrace(String connectionName, TMWBaseLibrary.TraceLevel traceLevel,
      TMWBaseLibrary.TraceCategory traceCategory, String msg) {
  }
}
