/*
 * Wraps a native data object of the model tree and exposes its attributes and cross-references
 * through JNI calls. Each private method ending in Ex asks native code for an array of data sets,
 * or of report, GOOSE or log controls, that reference this object. A matching public method copies
 * that array into a Java ArrayList and returns an empty list when the native side gives none.
 * Plain getters and setters pass the stored pointer straight through, and delete frees the native
 * object only when this wrapper owns it, then hands on to Node.
 */
package com.weldarex.iec61850;

import java.util.ArrayList;

public class DataObject extends Node {
  /**
   * Native address of this object as a DataObject; delete sets it to 0, after which getCPtr also
   * reports 0.
   */
  private transient long swigCPtr;

  protected DataObject(long cPtr, boolean cMemoryOwn) {
    // Node is given the address converted to its base type, while this class keeps the original
    // one; the ownership flag goes to Node, whose swigCMemOwn field delete reads.
    super(TMW61850NativeJNI.DataObject_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(DataObject obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      // The flag is cleared before the native free and the pointer is zeroed afterwards, so a
      // second call, such as finalize after an explicit delete, skips the free.
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_DataObject(swigCPtr);
      }
      swigCPtr = 0;
    }
    // Node's delete runs on every call, even when this class's pointer is already 0.
    super.delete();
  }

  
  /**
   * Returns the data sets that reference this object's process data as a new list. A null native
   * array gives an empty list without any delete, and an array of size 0 also gives an empty list
   * but is still deleted.
   */
  public ArrayList<DataSet> GetProcessDataSetsReferencedIn()
  {
	  ArrayList<DataSet> aList = new ArrayList<DataSet>();
	  
	  DataSetArray carray = GetProcessDataSetsReferencedInEx();
	  if(carray == null)
		  return aList;
	  
	  int i = 0;
	  for (i= 0; i < carray.getSize(); i++)
	  {
		  aList.add(carray.getAt(i));
	  }
	  // The array wrapper is released only after every getAt result is in the list, so any new
	  // reading of the array has to come before this line.
	  carray.delete();
	  return aList;
  }
  
  
  /**
   * Same copy-then-delete pattern, over report controls that reference the process data.
   */
  public ArrayList<ReportControl> ReportControlProcessDataReferencedIn()
  {
	  ArrayList<ReportControl> aList = new ArrayList<ReportControl>();
	  
	  ReportControlArray carray = ReportControlProcessDataReferencedInEx();
	  if(carray == null)
		  return aList;
	  
	  int i = 0;
	  for (i= 0; i < carray.getSize(); i++)
	  {
		  aList.add(carray.getAt(i));
	  }
	  carray.delete();
	  return aList;
  }
  
  
  /**
   * Same pattern, over GOOSE controls that reference the process data.
   */
  public ArrayList<GOOSEControl> GOOSEControlProcessDataReferencedIn()
  {
	  ArrayList<GOOSEControl> aList = new ArrayList<GOOSEControl>();
	  
	  GOOSEControlArray carray = GOOSEControlProcessDataReferencedInEx();
	  if(carray == null)
		  return aList;
	  
	  int i = 0;
	  for (i= 0; i < carray.getSize(); i++)
	  {
		  aList.add(carray.getAt(i));
	  }
	  carray.delete();
	  return aList;
  }
  
  
  /**
   * Same pattern, over log controls that reference the process data.
   */
  public ArrayList<LogControl> LogControlProcessDataReferencedIn()
  {
	  ArrayList<LogControl> aList = new ArrayList<LogControl>();
	  
	  LogControlArray carray = LogControlProcessDataReferencedInEx();
	  if(carray == null)
		  return aList;
	  
	  int i = 0;
	  for (i= 0; i < carray.getSize(); i++)
	  {
		  aList.add(carray.getAt(i));
	  }
	  carray.delete();
	  return aList;
  }
  
  
  /**
   * Same pattern as the process-data variant above, but it is fed by the native lookup
   * DataObject_GetDataSetsReferencedInEx.
   */
  public ArrayList<DataSet> GetDataSetsReferencedIn()
  {
	  ArrayList<DataSet> aList = new ArrayList<DataSet>();
	  
	  DataSetArray carray = GetDataSetsReferencedInEx();
	  if(carray == null)
		  return aList;
	  
	  int i = 0;
	  for (i= 0; i < carray.getSize(); i++)
	  {
		  aList.add(carray.getAt(i));
	  }
	  carray.delete();
	  return aList;
  }
  
  
  public ArrayList<ReportControl> ReportControlReferencedIn()
  {
	  ArrayList<ReportControl> aList = new ArrayList<ReportControl>();
	  
	  ReportControlArray carray = ReportControlReferencedInEx();
	  if(carray == null)
		  return aList;
	  
	  int i = 0;
	  for (i= 0; i < carray.getSize(); i++)
	  {
		  aList.add(carray.getAt(i));
	  }
	  carray.delete();
	  return aList;
  }
  
  
  public ArrayList<GOOSEControl> GOOSEControlReferencedIn()
  {
	  ArrayList<GOOSEControl> aList = new ArrayList<GOOSEControl>();
	  
	  GOOSEControlArray carray = GOOSEControlReferencedInEx();
	  if(carray == null)
		  return aList;
	  
	  int i = 0;
	  for (i= 0; i < carray.getSize(); i++)
	  {
		  aList.add(carray.getAt(i));
	  }
	  carray.delete();
	  return aList;
  }
  
  
  public ArrayList<LogControl> LogControlReferencedIn()
  {
	  ArrayList<LogControl> aList = new ArrayList<LogControl>();
	  
	  LogControlArray carray = LogControlReferencedInEx();
	  if(carray == null)
		  return aList;
	  
	  int i = 0;
	  for (i= 0; i < carray.getSize(); i++)
	  {
		  aList.add(carray.getAt(i));
	  }
	  carray.delete();
	  return aList;
  }
  
  
  /**
   * Converts the integer from native code through i61850NodeType.swigToEnum.
   */
  public i61850NodeType GetNodeType() {
    return i61850NodeType.swigToEnum(TMW61850NativeJNI.DataObject_GetNodeType(swigCPtr, this));
  }

  public String GetCDC() {
    return TMW61850NativeJNI.DataObject_GetCDC(swigCPtr, this);
  }

  public void SetCDC(String cdc) {
    TMW61850NativeJNI.DataObject_SetCDC(swigCPtr, this, cdc);
  }

  public String GetIEDType() {
    return TMW61850NativeJNI.DataObject_GetIEDType(swigCPtr, this);
  }

  public void SetIEDType(String iedType) {
    TMW61850NativeJNI.DataObject_SetIEDType(swigCPtr, this, iedType);
  }

  public String GetsAddr() {
    return TMW61850NativeJNI.DataObject_GetsAddr(swigCPtr, this);
  }

  public void SetsAddr(String sAddr) {
    TMW61850NativeJNI.DataObject_SetsAddr(swigCPtr, this, sAddr);
  }

  public boolean GetIsArray() {
    return TMW61850NativeJNI.DataObject_GetIsArray(swigCPtr, this);
  }

  public int GetArrayIndex() {
    return TMW61850NativeJNI.DataObject_GetArrayIndex(swigCPtr, this);
  }

  /**
   * Value.Type is nested in Value; the native integer is mapped through its swigToEnum.
   */
  public Value.Type GetValueType() {
    return Value.Type.swigToEnum(TMW61850NativeJNI.DataObject_GetValueType(swigCPtr, this));
  }

  public ServerControlPoint GetServerControlPoint() {
    // Address 0 means there is no control point, and the caller gets null rather than an
    // exception.
    long cPtr = TMW61850NativeJNI.DataObject_GetServerControlPoint(swigCPtr, this);
    return (cPtr == 0) ? null : new ServerControlPoint(cPtr, false);
  }

  public ClientControlPoint GetClientControlPoint() {
    long cPtr = TMW61850NativeJNI.DataObject_GetClientControlPoint(swigCPtr, this);
    return (cPtr == 0) ? null : new ClientControlPoint(cPtr, false);
  }

  private DataSetArray GetProcessDataSetsReferencedInEx() {
    // Private because only the public list method uses it; the null returned for address 0 is what
    // becomes an empty list there.
    long cPtr = TMW61850NativeJNI.DataObject_GetProcessDataSetsReferencedInEx(swigCPtr, this);
    return (cPtr == 0) ? null : new DataSetArray(cPtr, false);
  }

  public boolean IsUsedInProcessDataReportControl() {
    return TMW61850NativeJNI.DataObject_IsUsedInProcessDataReportControl(swigCPtr, this);
  }

  private ReportControlArray ReportControlProcessDataReferencedInEx() {
    long cPtr = TMW61850NativeJNI.DataObject_ReportControlProcessDataReferencedInEx(swigCPtr, this);
    return (cPtr == 0) ? null : new ReportControlArray(cPtr, false);
  }

  public boolean IsUsedInProcessDataGOOSEControl() {
    return TMW61850NativeJNI.DataObject_IsUsedInProcessDataGOOSEControl(swigCPtr, this);
  }

  private GOOSEControlArray GOOSEControlProcessDataReferencedInEx() {
    long cPtr = TMW61850NativeJNI.DataObject_GOOSEControlProcessDataReferencedInEx(swigCPtr, this);
    return (cPtr == 0) ? null : new GOOSEControlArray(cPtr, false);
  }

  public boolean IsUsedInProcessDataLogControl() {
    return TMW61850NativeJNI.DataObject_IsUsedInProcessDataLogControl(swigCPtr, this);
  }

  private LogControlArray LogControlProcessDataReferencedInEx() {
    long cPtr = TMW61850NativeJNI.DataObject_LogControlProcessDataReferencedInEx(swigCPtr, this);
    return (cPtr == 0) ? null : new LogControlArray(cPtr, false);
  }

  private DataSetArray GetDataSetsReferencedInEx() {
    long cPtr = TMW61850NativeJNI.DataObject_GetDataSetsReferencedInEx(swigCPtr, this);
    return (cPtr == 0) ? null : new DataSetArray(cPtr, false);
  }

  public boolean IsUsedInReportControl() {
    return TMW61850NativeJNI.DataObject_IsUsedInReportControl(swigCPtr, this);
  }

  private ReportControlArray ReportControlReferencedInEx() {
    long cPtr = TMW61850NativeJNI.DataObject_ReportControlReferencedInEx(swigCPtr, this);
    return (cPtr == 0) ? null : new ReportControlArray(cPtr, false);
  }

  public boolean IsUsedInGOOSEControl() {
    return TMW61850NativeJNI.DataObject_IsUsedInGOOSEControl(swigCPtr, this);
  }

  private GOOSEControlArray GOOSEControlReferencedInEx() {
    long cPtr = TMW61850NativeJNI.DataObject_GOOSEControlReferencedInEx(swigCPtr, this);
    return (cPtr == 0) ? null : new GOOSEControlArray(cPtr, false);
  }

  public boolean IsUsedInLogControl() {
    return TMW61850NativeJNI.DataObject_IsUsedInLogControl(swigCPtr, this);
  }

  private LogControlArray LogControlReferencedInEx() {
    long cPtr = TMW61850NativeJNI.DataObject_LogControlReferencedInEx(swigCPtr, this);
    return (cPtr == 0) ? null : new LogControlArray(cPtr, false);
  }

}
