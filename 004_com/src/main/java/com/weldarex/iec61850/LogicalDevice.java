package com.weldarex.iec61850;

/**
 * A LogicalDevice; it has a unique name in an IED.
 * @category DataModel
 */
public class LogicalDevice extends Node {
  /**
   * Native LogicalDevice address; zero after delete().
   */
  private transient long swigCPtr;

  protected LogicalDevice(long cPtr, boolean cMemoryOwn) {
    // Base Node receives the upcast pointer; this class keeps the derived pointer for its own
    // calls.
    super(TMW61850NativeJNI.LogicalDevice_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(LogicalDevice obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Fallback cleanup only; explicit delete() makes this a no-op.
   */
  @Override
  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        // Ownership flag cleared before the free so no second delete can run it again.
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_LogicalDevice(swigCPtr);
      }
      swigCPtr = 0;
    }
    // Chained so the Node part also forgets its pointer.
    super.delete();
  }

  /**
   * Get the name of the LD.
   * @return a string containing the name.
   */
  public String GetName() {
    return TMW61850NativeJNI.LogicalDevice_GetName(swigCPtr, this);
  }

  /**
   * Retrieves the node type
   * @return the node type
   */
  public i61850NodeType GetNodeType() {
    return i61850NodeType.swigToEnum(TMW61850NativeJNI.LogicalDevice_GetNodeType(swigCPtr, this));
  }

  /**
   * Retrieves the LD's configuration revision as string.
   * @return a string containing the revision
   */
  public String GetConfigurationRevision() {
    return TMW61850NativeJNI.LogicalDevice_GetConfigurationRevision(swigCPtr, this);
  }

  /**
   * Retrieves the LD's dataSet elements
   * @return a DataSetArray to return the DataSets
   */
  public DataSetArray GetDataSets() {
    long cPtr = TMW61850NativeJNI.LogicalDevice_GetDataSets(swigCPtr, this);
    // Non-owning view into this device's data; null when the device has none.
    return (cPtr == 0) ? null : new DataSetArray(cPtr, false);
  }

  /**
   * Retrieves a collection of the LD's SettingControlBlocks.
   * @return A SettingControlArray containing the cbs, or null
   */
  public SettingControlArray GetSettingControlBlocks() {
    long cPtr = TMW61850NativeJNI.LogicalDevice_GetSettingControlBlocks(swigCPtr, this);
    // Non-owning; null when no setting control blocks exist.
    return (cPtr == 0) ? null : new SettingControlArray(cPtr, false);
  }

  public String GetLDName() {
    return TMW61850NativeJNI.LogicalDevice_GetLDName(swigCPtr, this);
  }

  public String GetLDInst() {
    return TMW61850NativeJNI.LogicalDevice_GetLDInst(swigCPtr, this);
  }

  public LogicalDevice GetLogicalDevice() {
    long cPtr = TMW61850NativeJNI.LogicalDevice_GetLogicalDevice(swigCPtr, this);
    // Result does not own its memory; null when the native call yields no device.
    return (cPtr == 0) ? null : new LogicalDevice(cPtr, false);
  }

}
