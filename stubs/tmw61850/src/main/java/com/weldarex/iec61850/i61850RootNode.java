// Stand-in for the TMW IEC 61850 client library (com.weldarex.iec61850), which no registry serves.
package com.weldarex.iec61850;

/** Root of a client's model; its children are the logical devices read from the server. */
public class i61850RootNode extends Node {
  private volatile boolean modelBuilt;

  i61850RootNode() {
    super("");
  }

  /** True once the model has been read from the server; without a server it never is. */
  public boolean IsModelCompletlyBuilt() {
    return modelBuilt;
  }

  /** The report control block of the given report id, or null. */
  public ReportControl FindReportControlBlock(String rptID) {
    return find(this, rptID);
  }

  private static ReportControl find(Node node, String rptID) {
    for (Node c : node.GetChildren()) {
      if (c instanceof ReportControl && rptID.equals(((ReportControl) c).GetRptID())) {
        return (ReportControl) c;
      }
      ReportControl r = find(c, rptID);
      if (r != null) return r;
    }
    return null;
  }
}
