package com.weldarex.iec61850;

import java.util.ArrayList;

/**
 * A LogicalNode0. LogicalNode0 includes containers for the GOOSE and setting control blocks.
 * @category DataModel
 */
public class LogicalNode0 extends LogicalNode {
  /**
   * Native LogicalNode0 address, separate from the upcast pointer held by LogicalNode.
   */
  private transient long swigCPtr;

  protected LogicalNode0(long cPtr, boolean cMemoryOwn) {
    // Upcast so inherited LogicalNode methods act on the right native part.
    super(TMW61850NativeJNI.LogicalNode0_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(LogicalNode0 obj) {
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
        // Flag cleared first so a second delete() cannot free twice; the base delete then runs
        // down the chain.
        TMW61850NativeJNI.delete_LogicalNode0(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  /**
   * Get an array of GOOSE blocks;
   * @return An empty array, if no GOOSE is defined
   */
  public ArrayList<GOOSEControl> GetGOOSEControlBlocks() {
    ArrayList<GOOSEControl> aList = new ArrayList<GOOSEControl>();
    // An empty list is returned, never null, when there are no GOOSE blocks.
    GOOSEControlArray geese = GetGOOSEControlBlocksEx();
    if (geese == null) {
      return aList;
    }
    int i = 0;
    for (i = 0; i < geese.getSize(); i++) {
      aList.add(geese.getAt(i));
    }
    // Frees only the non-owning array wrapper; GOOSEControl elements stay backed by this LN0.
    geese.delete();
    return aList;
  }

  /**
   * Get an array of setting blocks;
   * @return An empty array, if no Setting block is defined within this LN0
   */
  public ArrayList<SettingControl> GetSettingControlBlocks() {
    ArrayList<SettingControl> aList = new ArrayList<SettingControl>();
    SettingControlArray settings = GetSettingControlBlocksEx();
    if (settings == null) {
      return aList;
    }
    int i = 0;
    for (i = 0; i < settings.getSize(); i++) {
      aList.add(settings.getAt(i));
    }
    // Same as above: drops the array wrapper only.
    settings.delete();
    return aList;
  }

  public i61850NodeType GetNodeType() {
    // Overrides the LogicalNode version so LN0 reports its own node type.
    return i61850NodeType.swigToEnum(TMW61850NativeJNI.LogicalNode0_GetNodeType(swigCPtr, this));
  }

  private GOOSEControlArray GetGOOSEControlBlocksEx() {
    long cPtr = TMW61850NativeJNI.LogicalNode0_GetGOOSEControlBlocksEx(swigCPtr, this);
    return (cPtr == 0) ? null : new GOOSEControlArray(cPtr, false);
  }

  private SettingControlArray GetSettingControlBlocksEx() {
    long cPtr = TMW61850NativeJNI.LogicalNode0_GetSettingControlBlocksEx(swigCPtr, this);
    return (cPtr == 0) ? null : new SettingControlArray(cPtr, false);
  }

}
