/*
 * Java handle for a native ExtRef node, a subtype of Node. Its getters and setters for name, IED
 * name, data and control-block paths, service type, internal address and source control all
 * forward to TMW61850NativeJNI. The constructor upcasts the pointer for the Node base but keeps
 * the derived pointer in its own field. Methods here use the ExtRef pointer, while base-class
 * methods use the upcast one. delete() frees the ExtRef side and then calls Node.delete().
 */
package com.weldarex.iec61850;

public class ExtRef extends Node {
  /**
   * Pointer typed as the derived ExtRef, kept apart from the Node base's pointer, which comes from
   * the upcast.
   */
  private transient long swigCPtr;
  
  protected ExtRef(long cPtr, boolean cMemoryOwn)
  {
    // ExtRef_SWIGUpcast converts the pointer to its Node base, and the ownership flag is stored in
    // the base class.
    super(TMW61850NativeJNI.ExtRef_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }
  
  // Convert to a C pointer that is stored in java
  protected static long getCPtr(ExtRef obj)
  {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0)
    {
      // This is the ownership flag inherited from Node; it is cleared here before super.delete()
      // runs.
      if (swigCMemOwn)
      {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_ExtRef(swigCPtr);		
      }
      swigCPtr = 0;
    }
    // Runs whether or not this wrapper's pointer was already zero.
    super.delete();
  }

  public i61850NodeType GetNodeType() {
      // Maps the native integer code to an i61850NodeType constant through swigToEnum.
      return i61850NodeType.swigToEnum(TMW61850NativeJNI.ExtRef_GetNodeType(swigCPtr, this));
    }
  
  public void SetName(String name)
  {
    TMW61850NativeJNI.ExtRef_SetName(swigCPtr, this, name);
  }
  
  public String GetName()
  {
    return TMW61850NativeJNI.ExtRef_GetName(swigCPtr, this);
  }

  public void SetDataPath(String dataPath)
  {
    TMW61850NativeJNI.ExtRef_SetDataPath(swigCPtr, this, dataPath);
  }
  
  public String GetDataPath()
  {
    return TMW61850NativeJNI.ExtRef_GetDataPath(swigCPtr, this);
  }

  public void SetControlBlockPath(String controlBlockPath)
  {
    TMW61850NativeJNI.ExtRef_SetControlBlockPath(swigCPtr, this, controlBlockPath);
  }
  
  public String GetControlBlockPath()
  {
    return TMW61850NativeJNI.ExtRef_GetControlBlockPath(swigCPtr, this);
  }

  public void SetIEDName(String iedName)
  {
    TMW61850NativeJNI.ExtRef_SetIEDName(swigCPtr, this, iedName);
  }
  
  public String GetIEDName()
  {
    return TMW61850NativeJNI.ExtRef_GetIEDName(swigCPtr, this);
  }

  public Node GetDataNode()
  {
    // CreateNodeType builds the Java Node wrapper from the raw pointer that ExtRef_GetDataNode
    // returns.
    return TMW61850NativeJNI.CreateNodeType(TMW61850NativeJNI.ExtRef_GetDataNode(swigCPtr, this));
  }

  public void SetDataNode(Node dataNode)
  {
    // A null dataNode is passed on as pointer zero.
    TMW61850NativeJNI.ExtRef_SetDataNode(swigCPtr, this, Node.getCPtr(dataNode), dataNode);
  }
  
  public String GetServiceType() {
      return TMW61850NativeJNI.ExtRef_GetServiceType(swigCPtr, this);
    }

  public void SetServiceType(String serviceType) {
      TMW61850NativeJNI.ExtRef_SetServiceType(swigCPtr, this, serviceType);
    }
 
  public DataSetControl GetSrcControl() {
      long cPtr = TMW61850NativeJNI.ExtRef_GetSrcControl(swigCPtr, this);
      // Null when the native call returns zero; otherwise a non-owning DataSetControl view.
      return (cPtr == 0) ? null : new DataSetControl(cPtr, false);
    }

  public void SetSrcControl(DataSetControl controlBlock) {
      TMW61850NativeJNI.ExtRef_SetSrcControl(swigCPtr, this, DataSetControl.getCPtr(controlBlock), controlBlock);
    }

  public String GetIntAddr() {
      return TMW61850NativeJNI.ExtRef_GetIntAddr(swigCPtr, this);
    }

  public void SetIntAddr(String intAddr) {
      TMW61850NativeJNI.ExtRef_SetIntAddr(swigCPtr, this, intAddr);
    }

  public void GetDstAddress(DstAddress da) {
    // Returns nothing; the result is delivered through the caller-supplied da.
    TMW61850NativeJNI.ExtRef_GetDstAddress(swigCPtr, this, DstAddress.getCPtr(da), da);
  }
  
  public void SetDstAddress(DstAddress da) {
    TMW61850NativeJNI.ExtRef_SetDstAddress(swigCPtr, this, DstAddress.getCPtr(da), da);
  }
  
  public String GetGOID() {
      return TMW61850NativeJNI.ExtRef_GetGOID(swigCPtr, this);
    }

  public String GetSVID() {
      return TMW61850NativeJNI.ExtRef_GetSVID(swigCPtr, this);
    }

  public boolean GetIsServerExtRef() {
    return TMW61850NativeJNI.ExtRef_GetIsServerExtRef(swigCPtr, this);
  }
  
  public void SetIsServerExtRef(boolean IsServerExtRef) {
    TMW61850NativeJNI.ExtRef_SetIsServerExtRef(swigCPtr, this, IsServerExtRef);
  }
  
  
}
