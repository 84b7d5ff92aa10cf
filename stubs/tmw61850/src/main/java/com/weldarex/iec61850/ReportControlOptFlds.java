// Stand-in for the TMW IEC 61850 client library (com.weldarex.iec61850), which no registry serves.
package com.weldarex.iec61850;

/** Option fields of a report control block. */
public class ReportControlOptFlds {
  private boolean includeEntryID;

  public boolean GetIncludeEntryID() {
    return includeEntryID;
  }

  public void SetIncludeEntryID(boolean include) {
    includeEntryID = include;
  }
}
