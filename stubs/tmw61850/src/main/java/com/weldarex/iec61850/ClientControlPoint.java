// Stand-in for the TMW IEC 61850 client library (com.weldarex.iec61850), which no registry serves.
package com.weldarex.iec61850;

/** A controllable data object with the parameters of its next select, operate or cancel. */
public class ClientControlPoint {
  private final Node controlNode;
  private final CtlModel ctlModel;
  private int timeout;
  private Check check = Check.nocheck;
  private int ctlNum;
  private OrCat orCat = OrCat.notsupported;
  private String orIdent = "";
  private boolean test;
  private DateTime timeStamp = new DateTime();
  private float ctlVal;

  ClientControlPoint(Node controlNode, CtlModel ctlModel) {
    this.controlNode = controlNode;
    this.ctlModel = ctlModel;
  }

  public Node GetControlNode() {
    return controlNode;
  }

  public CtlModel GetCtlModel() {
    return ctlModel;
  }

  public int GetTimeout() {
    return timeout;
  }

  public boolean SetTimeout(int timeOutMS) {
    timeout = timeOutMS;
    return true;
  }

  public Check GetCheck() {
    return check;
  }

  public boolean SetCheck(Check check) {
    this.check = check;
    return true;
  }

  public int GetCtlNum() {
    return ctlNum;
  }

  public boolean SetCtlNum(int ctlNum) {
    this.ctlNum = ctlNum;
    return true;
  }

  public OrCat GetOriginOrCat() {
    return orCat;
  }

  public boolean SetOriginOrCat(OrCat orCat) {
    this.orCat = orCat;
    return true;
  }

  public String GetOriginOrIdentAsString() {
    return orIdent;
  }

  public boolean SetOriginOrIdentFromString(String orIdent) {
    this.orIdent = orIdent;
    return true;
  }

  public boolean GetTest() {
    return test;
  }

  public boolean SetTest(boolean test) {
    this.test = test;
    return true;
  }

  public boolean SetTimeStamp(DateTime timeStamp) {
    this.timeStamp = new DateTime(timeStamp);
    return true;
  }

  public boolean SetControlValue(float ctlVal, ControlPointType controlPointType) {
    this.ctlVal = ctlVal;
    return true;
  }

  /** No server is reachable in this build. */
  public ClientMMSErrorCode Select() {
    return ClientMMSErrorCode.ClientRequest_Not_Connected;
  }

  /** No server is reachable in this build. */
  public ClientMMSErrorCode Operate() {
    return ClientMMSErrorCode.ClientRequest_Not_Connected;
  }

  /** No server is reachable in this build. */
  public ClientMMSErrorCode Cancel() {
    return ClientMMSErrorCode.ClientRequest_Not_Connected;
  }

  public enum ControlPointType {
    CtlVal_SBOw, CtlVal_Oper, CtlVal_Cancel, CtlVal_All
  }
}
