/*
 * Wraps a native IED name node, a Node subtype, and exposes its name parts (IED name, access point
 * reference, LD instance, LN prefix, class and instance) through getters that call the native
 * bridge. ParseName splits a name string through native code without needing a node, and returns
 * the parts in a plain Java holder.
 */
package com.weldarex.iec61850;

public class IEDName extends Node {
  private transient long swigCPtr;
  
  protected IEDName(long cPtr, boolean cMemoryOwn) {
    // The base class gets the address converted to the Node view of the same object, while this
    // class keeps the original address for its own native calls.
    super(TMW61850NativeJNI.IEDName_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(IEDName obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  @Override
  protected void finalize() {
    delete();
  }
  
  @Override
  public synchronized void delete() {
    // Frees the IEDName-level object first when it is owned, then always calls Node.delete.
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_IEDName(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }
  
  public static class IEDNameParsedNamed {
	  public String iedName;
	  public String apRef;
	  public String ldInst;
	  public String lnPrefix;
	  public String lnClass;
	  public String lnInst;
	  
	  IEDNameParsedNamed(String ied, String ap, String ldI, String lnP, String lnC, String lnI) {
		  iedName = ied;
		  apRef = ap;
		  ldInst = ldI;
		  lnPrefix = lnP;
		  lnClass = lnC;
		  lnInst = lnI;
	  }
  }
  
  public static IEDNameParsedNamed ParseName(String name) {
	  IEDNameParsedNamed pn;
	  // One-element arrays act as out-parameters: the native call writes each part into slot 0,
	  // and any slot it leaves unset stays null in the result.
	  String[] ied = new String[1];
	  String[] apRef = new String[1];
	  String[] ldInst = new String[1];
	  String[] lnPrefix = new String[1];
	  String[] lnClass = new String[1];
	  String[] lnInst = new String[1];
	  
	  ParseNameEx(name, ied, apRef, ldInst, lnPrefix, lnClass, lnInst);
	  
	  pn = new IEDNameParsedNamed(ied[0], apRef[0], ldInst[0], lnPrefix[0], lnClass[0], lnInst[0]);
	  
	  return pn;
  }
    
  @Override
  public i61850NodeType GetNodeType() {
    return i61850NodeType.swigToEnum(TMW61850NativeJNI.IEDName_GetNodeType(swigCPtr, this));
  }
  
  public String GetLNPrefix() {
    return TMW61850NativeJNI.IEDName_GetLNPrefix(swigCPtr, this);
  }
  
  public String GetAPRef() {
    return TMW61850NativeJNI.IEDName_GetAPRef(swigCPtr, this);
  }
   
  public String GetLNClass() {
    return TMW61850NativeJNI.IEDName_GetLNClass(swigCPtr, this);
  }
  
  public String GetLDInst() {
    return TMW61850NativeJNI.IEDName_GetLDInst(swigCPtr, this);
  }
  
  public String GetLNInst() {
    return TMW61850NativeJNI.IEDName_GetLNInst(swigCPtr, this);
  }
  
  public String GetIEDName() {
    return TMW61850NativeJNI.IEDName_GetIEDName(swigCPtr, this);
  }

  private static void ParseNameEx(String name, String[] iedName, String[] apRef, String[] ldInst, String[] lnPrefix, String[] lnClass, String[] lnInst) {
    TMW61850NativeJNI.IEDName_ParseNameEx(name, iedName, apRef, ldInst, lnPrefix, lnClass, lnInst);
  }
  
}
