// Stand-in for the TMW IEC 61850 client library (com.weldarex.iec61850), which no registry serves.
package com.weldarex.iec61850;

/** A buffered report control block with its option fields and entry id. */
public class ReportControlBuffered extends ReportControl {
  private final ReportControlOptFlds optFlds = new ReportControlOptFlds();
  private String entryID = "";

  ReportControlBuffered(String name, String rptID) {
    super(name, rptID);
  }

  /** Copies this block's option fields into optFlds. */
  public void GetOptFlds(ReportControlOptFlds optFlds) {
    optFlds.SetIncludeEntryID(this.optFlds.GetIncludeEntryID());
  }

  public boolean SetOptFlds(ReportControlOptFlds optFlds) {
    this.optFlds.SetIncludeEntryID(optFlds.GetIncludeEntryID());
    return true;
  }

  /** No server is reachable in this build. */
  public ClientMMSErrorCode WriteOptFldsToServer() {
    return ClientMMSErrorCode.ClientRequest_Not_Connected;
  }

  /** Sets the entry id the block resumes after, as the hex string GetReportEntryIDAsString gives. */
  public boolean SetEntryIDFromString(String entryID) {
    this.entryID = entryID;
    return true;
  }

  /** No server is reachable in this build. */
  public ClientMMSErrorCode WriteEntryIDToServer() {
    return ClientMMSErrorCode.ClientRequest_Not_Connected;
  }
}
