package com.weldarex.iec61850;

import java.util.ArrayList;

/**
 * A LogicalNode; it has a unique name in the scope of a LogicalDevice. LogicalNodes includes containers for the 
 * elements of the model.
 * @category DataModel
 */
public class LogicalNode extends Node {
  /**
   * Native LogicalNode address; zero after delete().
   */
  private transient long swigCPtr;

  protected LogicalNode(long cPtr, boolean cMemoryOwn) {
    super(TMW61850NativeJNI.LogicalNode_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(LogicalNode obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @Override
  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_LogicalNode(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  /**
   * Get the Inputs block containers if defined.
   * @return The Inputs blocks, empty if none
   */
  public ArrayList<Inputs> GetInputs() {
    // An empty list rather than null is returned when the native side reports no array, so callers
    // can iterate directly.
    ArrayList<Inputs> aList = new ArrayList<Inputs>();
    InputsArray carray = GetInputsEx();
    if (carray == null) {
      return aList;
    }
    int i = 0;
    // getSize() is re-read each pass; elements are non-owning wrappers tied to the node's native
    // data.
    for (i = 0; i < carray.getSize(); i++) {
      aList.add(carray.getAt(i));
    }
    // Frees only the Java wrapper of the array, which was built non-owning, so the elements
    // already gathered stay backed by the node.
    carray.delete();
    return aList;
  }

  /**
   * Get the external reference (extRef) elements if defined.
   * @return The array of extref elements
   */
  public ArrayList<ExtRef> GetExtRefs() {
    ArrayList<ExtRef> aList = new ArrayList<ExtRef>();
    ExtRefArray carray = GetExtRefsEx();
    if (carray == null) {
      return aList;
    }
    int i = 0;
    for (i = 0; i < carray.getSize(); i++) {
      aList.add(carray.getAt(i));
    }
    // Same pattern as GetInputs(): drops the non-owning array wrapper only.
    carray.delete();
    return aList;
  }

  /**
   * Retrieves the array of defined reportControl elements.
   * @return The array of reportControl blocks
   */
  public ArrayList<ReportControl> GetReportControlBlocks() {
    ArrayList<ReportControl> aList = new ArrayList<ReportControl>();
    ReportControlArray carray = GetReportControlBlocksEx();
    if (carray == null) {
      return aList;
    }
    int i = 0;
    for (i = 0; i < carray.getSize(); i++) {
      aList.add(carray.getAt(i));
    }
    // Drops the array wrapper; report control elements remain owned by the node.
    carray.delete();
    return aList;
  }

  /**
   * Retrieves the array of defined log elements.
   * @return the log elements
   */
  public ArrayList<Log> GetLogs() {
    ArrayList<Log> aList = new ArrayList<Log>();
    LogArray carray = GetLogsEx();
    if (carray == null) {
      return aList;
    }
    int i = 0;
    for (i = 0; i < carray.getSize(); i++) {
      aList.add(carray.getAt(i));
    }
    // Drops the array wrapper; Log elements remain owned by the node.
    carray.delete();
    return aList;
  }

  /**
   * Retrieves the array of defined log control elements.
   * @return the log controls
   */
  public ArrayList<LogControl> GetLogControlBlocks() {
    ArrayList<LogControl> aList = new ArrayList<LogControl>();
    LogControlArray carray = GetLogControlBlocksEx();
    if (carray == null) {
      return aList;
    }
    int i = 0;
    for (i = 0; i < carray.getSize(); i++) {
      aList.add(carray.getAt(i));
    }
    // Drops the array wrapper; LogControl elements remain owned by the node.
    carray.delete();
    return aList;
  }

  /**
   * Retrieves the array of defined dataSet elements.
   * @return The datasets.
   */
  public ArrayList<DataSet> GetDataSets() {
    ArrayList<DataSet> aList = new ArrayList<DataSet>();
    DataSetArray carray = GetDataSetsEx();
    if (carray == null) {
      return aList;
    }
    int i = 0;
    for (i = 0; i < carray.getSize(); i++) {
      aList.add(carray.getAt(i));
    }
    // Drops the array wrapper; DataSet elements remain owned by the node.
    carray.delete();
    return aList;
  }

  /**
   * Retrieves the node type
   * @return the node type
   */
  public i61850NodeType GetNodeType() {
    return i61850NodeType.swigToEnum(TMW61850NativeJNI.LogicalNode_GetNodeType(swigCPtr, this));
  }

  private DataSetArray GetDataSetsEx() {
    long cPtr = TMW61850NativeJNI.LogicalNode_GetDataSetsEx(swigCPtr, this);
    // Private; callers use the list form, which turns null into an empty list.
    return (cPtr == 0) ? null : new DataSetArray(cPtr, false);
  }

  private ReportControlArray GetReportControlBlocksEx() {
    long cPtr = TMW61850NativeJNI.LogicalNode_GetReportControlBlocksEx(swigCPtr, this);
    return (cPtr == 0) ? null : new ReportControlArray(cPtr, false);
  }

  private LogControlArray GetLogControlBlocksEx() {
    long cPtr = TMW61850NativeJNI.LogicalNode_GetLogControlBlocksEx(swigCPtr, this);
    return (cPtr == 0) ? null : new LogControlArray(cPtr, false);
  }

  private LogArray GetLogsEx() {
    long cPtr = TMW61850NativeJNI.LogicalNode_GetLogsEx(swigCPtr, this);
    return (cPtr == 0) ? null : new LogArray(cPtr, false);
  }

  private InputsArray GetInputsEx() {
    long cPtr = TMW61850NativeJNI.LogicalNode_GetInputsEx(swigCPtr, this);
    return (cPtr == 0) ? null : new InputsArray(cPtr, false);
  }

  private ExtRefArray GetExtRefsEx() {
    long cPtr = TMW61850NativeJNI.LogicalNode_GetExtRefsEx(swigCPtr, this);
    return (cPtr == 0) ? null : new ExtRefArray(cPtr, false);
  }

  /**
   * Retrieve the iedType attribute of this LN
   * @return string with iedType
   */
  public String GetIEDType() {
    return TMW61850NativeJNI.LogicalNode_GetIEDType(swigCPtr, this);
  }

  /**
   * Retrieve the extends flag of this LN
   * @return TRUE or FALSE
   */
  public boolean GetExtends() {
    return TMW61850NativeJNI.LogicalNode_GetExtends(swigCPtr, this);
  }

  public LogicalNode GetLogicalNode() {
    long cPtr = TMW61850NativeJNI.LogicalNode_GetLogicalNode(swigCPtr, this);
    // Non-owning result; null when the native call yields no node.
    return (cPtr == 0) ? null : new LogicalNode(cPtr, false);
  }

  public static void ParseName(String lnName, String[] prefix, String[] lnClass, String[] inst) {
    // Outputs come back through element 0 of each array argument, so each must be non-null and at
    // least one long.
    TMW61850NativeJNI.LogicalNode_ParseName(lnName, prefix, lnClass, inst);
  }

  public DataSet CreateNewDataSet() {
    long cPtr = TMW61850NativeJNI.LogicalNode_CreateNewDataSet(swigCPtr, this);
    // The new DataSet is returned non-owning, so this wrapper never frees it; null on failure.
    return (cPtr == 0) ? null : new DataSet(cPtr, false);
  }

}
