/*
 * Wraps a native array of nodes so callers can read its size and elements, or build a new array
 * and append nodes. makeNewNodeArray is the only factory here that yields an owning wrapper, which
 * delete or finalize then frees.
 */
package com.weldarex.iec61850;

public class NodeArray {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  protected NodeArray(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(NodeArray obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }
  
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_NodeArray(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  /**
   * Returns a long while getAt takes an int, so callers loop with an int index against a long
   * size.
   */
  public long getSize() {
    return TMW61850NativeJNI.NodeArray_getSize(swigCPtr, this);
  }

  public static NodeArray makeNewNodeArray() {
    long cPtr = TMW61850NativeJNI.NodeArray_makeNewNodeArray();
    return (cPtr == 0) ? null : new NodeArray(cPtr, true);
  }

  public void add(Node ds) {
    TMW61850NativeJNI.NodeArray_add(swigCPtr, this, Node.getCPtr(ds), ds);
  }

  public Node getAt(int i) {
    // The raw element address goes to CreateNodeType rather than to a Node constructor.
    return TMW61850NativeJNI.CreateNodeType(TMW61850NativeJNI.NodeArray_getAt(swigCPtr, this, i));    	
  }

}
