// Stand-in for the TMW IEC 61850 client library (com.weldarex.iec61850), which no registry serves.
package com.weldarex.iec61850;

/** Holds the one trace callback that library messages go to. */
public class TMWBaseLibrary {
  private static volatile TMWBaseEvents events;

  /** A null callback stops trace delivery. */
  public static void RegisterTMWBaseEvents(TMWBaseEvents javaCallBack) {
    events = javaCallBack;
  }

  static void trace(String connectionName, TraceLevel level, String msg) {
    TMWBaseEvents e = events;
    if (e != null) {
      e.OnTrace(connectionName, level, TraceCategory.Trace_Category_C_ClientState, msg);
    }
  }

  public enum TraceLevel {
    Trace_Exception, Trace_Error, Trace_Warn, Trace_Information, Trace_CDebug, Trace_Debug
  }

  public enum TraceCategory {
    Trace_Category_C_ClientState, Trace_Category_FileServices
  }
}
