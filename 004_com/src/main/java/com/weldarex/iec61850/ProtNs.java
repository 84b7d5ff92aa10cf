/*
 * A Node subclass whose native object exposes a type string and a value string, and which reports
 * its node type through its own override of GetNodeType.
 */
package com.weldarex.iec61850;

public class ProtNs extends Node {
  /**
   * Address as a ProtNs. The base Node receives the address converted by ProtNs_SWIGUpcast
   * instead.
   */
  private transient long swigCPtr;
  
  protected ProtNs(long cPtr, boolean cMemoryOwn) {
    super(TMW61850NativeJNI.ProtNs_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(ProtNs obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }
  
  /**
   * Frees through delete_ProtNs first and clears the shared ownership flag, so the super.delete
   * that follows only zeroes the base address instead of freeing the node a second time.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_ProtNs(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }
  
  public String GetType() {
    return TMW61850NativeJNI.ProtNs_GetType(swigCPtr, this);
  }

  public String GetValue() {
    return TMW61850NativeJNI.ProtNs_GetValue(swigCPtr, this);
  }

  /**
   * Overrides Node.GetNodeType, so calls through a Node reference also use the ProtNs native
   * query.
   */
  public i61850NodeType GetNodeType() {
    return i61850NodeType.swigToEnum(TMW61850NativeJNI.ProtNs_GetNodeType(swigCPtr, this));
  }

}
