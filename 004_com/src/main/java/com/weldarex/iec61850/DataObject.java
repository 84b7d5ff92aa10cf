/*
 * Java handle to a native data object, inheriting node behaviour from Node; each query forwards
 * swigCPtr plus this to a native entry point. The reference lookups come in pairs: a private ...Ex
 * method fetches a native array of data sets, report, GOOSE or log controls as a non-owning
 * wrapper, and a public method copies its elements into an ArrayList and releases the wrapper. The
 * process-data variants differ from the plain ones only in the native entry point they call.
 */
package com.weldarex.iec61850;

import java.util.ArrayList;

public class DataObject extends Node {
  private transient long swigCPtr;

  /**
   * The base class receives the pointer passed through the native upcast, while swigCPtr keeps the
   * original for this class's own native calls; the ownership flag is handed to Node.
   */
  protected DataObject(long cPtr, boolean cMemoryOwn) {
    super(TMW61850NativeJNI.DataObject_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(DataObject obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees native memory only when the inherited swigCMemOwn flag is set, zeroes this class's
   * pointer, then lets Node release its own; repeat calls do nothing here because swigCPtr is
   * already 0.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_DataObject(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }
	
	

/**
 * Returns an empty list, never null, when the native side gives no array. The array comes back
 * non-owning, so carray.delete() only drops the pointer and leaves the native array alive; each
 * entry is a non-owning DataSet wrapper. Example: getSize() of 3 adds getAt(0), getAt(1) and
 * getAt(2).
 */
public ArrayList<DataSet> GetProcessDataSetsReferencedIn()
	{
		int i=0;
		ArrayList<DataSet> aList = new ArrayList<DataSet>();

		DataSetArray carray = GetProcessDataSetsReferencedInEx ();
		if (carray==null)
			return aList;
		
		//add the data sets to the list:
		while (i<carray.getSize())
		{
            aList.add(carray.getAt(i));
			i++;
		}
		// Must follow the loop: after delete the pointer is 0, and any further getSize or getAt
		// would pass 0 to the native side.
		carray.delete();
		
		return aList;
	}
	
	/**
	 * Same pattern as GetProcessDataSetsReferencedIn, but for report controls; a null native array
	 * gives an empty list.
	 */
	public ArrayList<ReportControl> ReportControlProcessDataReferencedIn()
	{
		int i=0;
		ArrayList<ReportControl> aList = new ArrayList<ReportControl>();

		ReportControlArray carray = ReportControlProcessDataReferencedInEx ();
		if (carray==null)
			return aList;
		
		//add the report controls to the list:
		while (i<carray.getSize())
		{
            aList.add(carray.getAt(i));
			i++;
		}
		carray.delete();
		
		return aList;
	}
	
	
	/**
	 * GOOSE-control counterpart of the process-data lookups; entries are non-owning GOOSEControl
	 * wrappers.
	 */
	public ArrayList<GOOSEControl> GOOSEControlProcessDataReferencedIn()
	{
		int i=0;
		ArrayList<GOOSEControl> aList = new ArrayList<GOOSEControl>();

		GOOSEControlArray carray = GOOSEControlProcessDataReferencedInEx();
		if (carray==null)
			return aList;
		
		//add the GOOSE controls to the list:
		while (i<carray.getSize())
		{
            aList.add(carray.getAt(i));
			i++;
		}
		carray.delete();
		
		return aList;
	}
	
	
	/**
	 * The loop compares the int index with the long size, so i is widened on each comparison and
	 * getSize is called again every pass.
	 */
	public ArrayList<LogControl> LogControlProcessDataReferencedIn()
	{
		int i=0;
		ArrayList<LogControl> aList = new ArrayList<LogControl>();

		LogControlArray carray = LogControlProcessDataReferencedInEx ();
		if (carray==null)
			return aList;
		
		//add the log controls to the list:
		while (i<carray.getSize())
		{
            aList.add(carray.getAt(i));
			i++;
		}
		carray.delete();
		
		return aList;
	}
	
	
	/**
	 * Plain lookup through GetDataSetsReferencedInEx; otherwise identical to
	 * GetProcessDataSetsReferencedIn, including the empty list on null.
	 */
	public ArrayList<DataSet> GetDataSetsReferencedIn()
	{
		int i=0;
		ArrayList<DataSet> aList = new ArrayList<DataSet>();

		DataSetArray carray = GetDataSetsReferencedInEx ();
		if (carray==null)
			return aList;
		
		//add the data sets to the list:
		while (i<carray.getSize())
		{
            aList.add(carray.getAt(i));
			i++;
		}
		carray.delete();
		
		return aList;
	}
	
	
	/**
	 * Uses ReportControlReferencedInEx rather than the process-data entry point.
	 */
	public ArrayList<ReportControl> ReportControlReferencedIn()
	{
		int i=0;
		ArrayList<ReportControl> aList = new ArrayList<ReportControl>();

		ReportControlArray carray = ReportControlReferencedInEx ();
		if (carray==null)
			return aList;
		
		//add the report controls to the list:
		while (i<carray.getSize())
		{
            aList.add(carray.getAt(i));
			i++;
		}
		carray.delete();
		
		return aList;
	}
	
	
	public ArrayList<GOOSEControl> GOOSEControlReferencedIn()
	{
		int i=0;
		ArrayList<GOOSEControl> aList = new ArrayList<GOOSEControl>();

		GOOSEControlArray carray = GOOSEControlReferencedInEx ();
		if (carray==null)
			return aList;
		
		//add the GOOSE controls to the list:
		while (i<carray.getSize())
		{
            aList.add(carray.getAt(i));
			i++;
		}
		carray.delete();
		
		return aList;
	}
	
	
	/**
	 * Empty list when LogControlReferencedInEx returns null.
	 */
	public ArrayList<LogControl> LogControlReferencedIn()
	{
		int i=0;
		ArrayList<LogControl> aList = new ArrayList<LogControl>();

		LogControlArray carray = LogControlReferencedInEx ();
		if (carray==null)
			return aList;
		
		//add the lc to the list:
		while (i<carray.getSize())
		{
            aList.add(carray.getAt(i));
			i++;
		}
		carray.delete();
		
		return aList;
	}
	
	

  /**
   * Converts the native integer node type to an i61850NodeType constant through swigToEnum.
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

  public Value.Type GetValueType() {
    return Value.Type.swigToEnum(TMW61850NativeJNI.DataObject_GetValueType(swigCPtr, this));
  }

  /**
   * Null when the native pointer is 0; otherwise a non-owning wrapper, so deleting it does not
   * free the native control point.
   */
  public ClientControlPoint GetClientControlPoint() {
    long cPtr = TMW61850NativeJNI.DataObject_GetClientControlPoint(swigCPtr, this);
    return (cPtr == 0) ? null : new ClientControlPoint(cPtr, false);
  }

  /**
   * Non-owning result, so the caller's delete does not free the native array; called only by
   * GetProcessDataSetsReferencedIn.
   */
  private DataSetArray GetProcessDataSetsReferencedInEx() {
    long cPtr = TMW61850NativeJNI.DataObject_GetProcessDataSetsReferencedInEx(swigCPtr, this);
    return (cPtr == 0) ? null : new DataSetArray(cPtr, false);
  }

  /**
   * Boolean counterpart of ReportControlProcessDataReferencedIn, answered natively without
   * building a list.
   */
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
