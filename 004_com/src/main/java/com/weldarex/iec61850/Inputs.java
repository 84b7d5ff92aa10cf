/*
 * Wraps a native Inputs node, a Node subtype, whose only extra operation reports its node type
 * from native code.
 */
package com.weldarex.iec61850;

public class Inputs extends Node {
  private transient long swigCPtr;
  
  protected Inputs(long cPtr, boolean cMemoryOwn) {
    super(TMW61850NativeJNI.Inputs_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(Inputs obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  @Override
  protected void finalize() {
    delete();
  }
  
  @Override
  public synchronized void delete() {
    // Releases this level's native object when it is owned, clears its address, and always
    // continues to Node.delete.
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_Inputs(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }
  
  @Override
  public i61850NodeType GetNodeType() {
    return i61850NodeType.swigToEnum(TMW61850NativeJNI.Inputs_GetNodeType(swigCPtr, this));
  }
  
}
