/*
 * Wraps a native setting-control object behind a JNI handle and adds settings-group members to the
 * base Control. Each method forwards swigCPtr and this to a matching static native function. Most
 * values come in Get, Set and Write groups: Set returns a boolean, and Write returns the native
 * status mapped to a ClientMMSErrorCode. delete releases this class's native object first, then
 * lets Control release its own handle.
 */
package com.weldarex.iec61850;

public class SettingControl extends Control {
  /**
   * Points to the native setting-control object itself. The base class receives the upcast pointer
   * instead, which may differ, so every call made here must use this field.
   */
  private transient long swigCPtr;

  protected SettingControl(long cPtr, boolean cMemoryOwn) {
    super(TMW61850NativeJNI.SettingControl_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(SettingControl obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    // Zeroing the pointer before super.delete() makes a repeat call, including the one from
    // finalize, do nothing here. The native destructor runs only while this wrapper owns the
    // object.
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_SettingControl(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  public i61850NodeType GetNodeType() {
    return i61850NodeType.swigToEnum(TMW61850NativeJNI.SettingControl_GetNodeType(swigCPtr, this));
  }

  public String GetName() {
    return TMW61850NativeJNI.SettingControl_GetName(swigCPtr, this);
  }

  public String GetFC() {
    return TMW61850NativeJNI.SettingControl_GetFC(swigCPtr, this);
  }

  public long GetNumOfSGs() {
    return TMW61850NativeJNI.SettingControl_GetNumOfSGs(swigCPtr, this);
  }

  public boolean SetNumOfSGs(long numOfSGs) {
    return TMW61850NativeJNI.SettingControl_SetNumOfSGs(swigCPtr, this, numOfSGs);
  }

  public ClientMMSErrorCode WriteNumOfSGsToServer() {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.SettingControl_WriteNumOfSGsToServer(swigCPtr, this));
  }

  public long GetActSG() {
    return TMW61850NativeJNI.SettingControl_GetActSG(swigCPtr, this);
  }

  public boolean SetActSG(long actSG) {
    return TMW61850NativeJNI.SettingControl_SetActSG(swigCPtr, this, actSG);
  }

  public ClientMMSErrorCode WriteActSGToServer() {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.SettingControl_WriteActSGToServer(swigCPtr, this));
  }

  public long GetEditSG() {
    return TMW61850NativeJNI.SettingControl_GetEditSG(swigCPtr, this);
  }

  public boolean SetEditSG(long editSG) {
    return TMW61850NativeJNI.SettingControl_SetEditSG(swigCPtr, this, editSG);
  }

  public ClientMMSErrorCode WriteEditSGToServer() {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.SettingControl_WriteEditSGToServer(swigCPtr, this));
  }

  public boolean HasResvTms() {
    return TMW61850NativeJNI.SettingControl_HasResvTms(swigCPtr, this);
  }

  public long GetResvTms() {
    return TMW61850NativeJNI.SettingControl_GetResvTms(swigCPtr, this);
  }

  public boolean SetResvTms(long resvTms) {
    return TMW61850NativeJNI.SettingControl_SetResvTms(swigCPtr, this, resvTms);
  }

  public ClientMMSErrorCode WriteResvTmsToServer() {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.SettingControl_WriteResvTmsToServer(swigCPtr, this));
  }

  public boolean GetCnfEdit() {
    return TMW61850NativeJNI.SettingControl_GetCnfEdit(swigCPtr, this);
  }

  public boolean SetCnfEdit(boolean cnfEdit) {
    return TMW61850NativeJNI.SettingControl_SetCnfEdit(swigCPtr, this, cnfEdit);
  }

  public ClientMMSErrorCode WriteCnfEditToServer() {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.SettingControl_WriteCnfEditToServer(swigCPtr, this));
  }

  public void GetLActTimeStamp(DateTime lActTime) {
    // The result comes back through the caller's DateTime, whose native pointer is passed
    // alongside it, not through a return value; a null argument sends a zero pointer.
    TMW61850NativeJNI.SettingControl_GetLActTimeStamp(swigCPtr, this, DateTime.getCPtr(lActTime), lActTime);
  }

}
