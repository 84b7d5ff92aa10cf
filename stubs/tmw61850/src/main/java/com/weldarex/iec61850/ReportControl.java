// Stand-in for the TMW IEC 61850 client library (com.weldarex.iec61850), which no registry serves.
package com.weldarex.iec61850;

import java.util.ArrayList;

/** A report control block; its state is what was last read from the server. */
public class ReportControl extends Control {
  private final String rptID;
  private boolean enabled;
  private String owner = "";
  private final ArrayList<DataAttribute> dsPoints = new ArrayList<>();

  ReportControl(String name, String rptID) {
    super(name);
    this.rptID = rptID;
  }

  @Override
  public i61850NodeType GetNodeType() {
    return i61850NodeType.ReportControl;
  }

  public String GetRptID() {
    return rptID;
  }

  public boolean IsEnabled() {
    return enabled;
  }

  public String GetOwnerAsString() {
    return owner;
  }

  /** The data set members this block reports. */
  public ArrayList<DataAttribute> GetDSPoints() {
    return new ArrayList<>(dsPoints);
  }
}
