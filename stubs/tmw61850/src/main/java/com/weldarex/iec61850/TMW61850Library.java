// Stand-in for the TMW IEC 61850 client library (com.weldarex.iec61850), which no registry serves.
package com.weldarex.iec61850;

/** Start and stop of the IEC 61850 library; there is no native runtime behind it. */
public class TMW61850Library {
  public static void StartLibrary(boolean loadMasterTemplates) {
    TMWBaseLibrary.trace(null, TMWBaseLibrary.TraceLevel.Trace_Information,
        "IEC 61850 library started (no MMS protocol stack in this build)");
  }

  public static void ShutdownLibrary() {
    TMWBaseLibrary.trace(null, TMWBaseLibrary.TraceLevel.Trace_Information, "IEC 61850 library stopped");
  }
}
