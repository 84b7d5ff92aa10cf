// Stand-in for the TMW IEC 61850 client library (com.weldarex.iec61850), which no registry serves.
package com.weldarex.iec61850;

/** One point of a received report, read or GOOSE message. */
public class ClientPointChangeInfo {
  private final ReportControl reportControl;
  private final String entryID;
  private final DataAttribute metaData;
  private final DateTime reportTimeStamp;

  ClientPointChangeInfo(ReportControl reportControl, String entryID, DataAttribute metaData,
      DateTime reportTimeStamp) {
    this.reportControl = reportControl;
    this.entryID = entryID;
    this.metaData = metaData;
    this.reportTimeStamp = reportTimeStamp;
  }

  public boolean IsReport() {
    return reportControl != null;
  }

  public ReportControl GetReportControl() {
    return reportControl;
  }

  public String GetReportID() {
    return reportControl == null ? "" : reportControl.GetRptID();
  }

  public String GetReportEntryIDAsString() {
    return entryID;
  }

  public DataAttribute GetPointMetaData() {
    return metaData;
  }

  public Value GetPointValue() {
    return metaData == null ? null : metaData.GetValue();
  }

  public DateTime GetReportTimeStamp() {
    return reportTimeStamp;
  }

  public enum PointChangeReason {
    PointChangeReason_GeneralInterrogation, PointChangeReason_DataChange,
    PointChangeReason_QualityChange, PointChangeReason_DataUpdate, PointChangeReason_Integrity
  }
}
