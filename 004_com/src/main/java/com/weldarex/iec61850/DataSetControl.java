/*
 * Java handle to a native data-set control built on Control. Name and path queries forward to
 * native code, and GetDSPoints turns the native attribute array from GetDSPointsEx into an
 * ArrayList.
 */
package com.weldarex.iec61850;

import java.util.ArrayList;

public class DataSetControl extends Control {
  private transient long swigCPtr;

  protected DataSetControl(long cPtr, boolean cMemoryOwn) {
    super(TMW61850NativeJNI.DataSetControl_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(DataSetControl obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_DataSetControl(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

	/**
	 * Returns an empty list when GetDSPointsEx yields null. The array wrapper is non-owning, so
	 * the closing delete only clears its pointer, and entries are non-owning DataAttribute
	 * wrappers. With 2 native points, getAt(0) and getAt(1) are added.
	 */
	public ArrayList<DataAttribute> GetDSPoints()
	{
		int i=0;
		ArrayList<DataAttribute> aList = new ArrayList<DataAttribute>();

		DataAttributeArray carray = GetDSPointsEx ();
		if (carray==null)
			return aList;
		
		//add the data attributes to the list:
		while (i<carray.getSize())
		{
            aList.add(carray.getAt(i));
			i++;
		}
		carray.delete();
		
		return aList;
	}
	
	

  public String GetDataSetName() {
    return TMW61850NativeJNI.DataSetControl_GetDataSetName(swigCPtr, this);
  }

  public boolean SetDataSetName(String dataSetName) {
    return TMW61850NativeJNI.DataSetControl_SetDataSetName(swigCPtr, this, dataSetName);
  }

  /**
   * Maps the native status code onto ClientMMSErrorCode via swigToEnum.
   */
  public ClientMMSErrorCode WriteDataSetNameToServer() {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.DataSetControl_WriteDataSetNameToServer(swigCPtr, this));
  }

  public String GetDataSetFullPathName() {
    return TMW61850NativeJNI.DataSetControl_GetDataSetFullPathName(swigCPtr, this);
  }

  /**
   * Null when no native data set comes back; otherwise a non-owning DataSet wrapper.
   */
  public DataSet GetDataSet() {
    long cPtr = TMW61850NativeJNI.DataSetControl_GetDataSet(swigCPtr, this);
    return (cPtr == 0) ? null : new DataSet(cPtr, false);
  }

  private DataAttributeArray GetDSPointsEx() {
    long cPtr = TMW61850NativeJNI.DataSetControl_GetDSPointsEx(swigCPtr, this);
    return (cPtr == 0) ? null : new DataAttributeArray(cPtr, false);
  }

  public String GetFullMMSName() {
    return TMW61850NativeJNI.DataSetControl_GetFullMMSName(swigCPtr, this);
  }

}
