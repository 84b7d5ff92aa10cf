package com.weldarex.iec61850;

/**
*  Description of a logical node
*/
public class ClientLN extends Node {
  /**
   * Pointer to the ClientLN part, kept separately from the upcast base pointer held by Node.
   */
  private transient long swigCPtr;

  protected ClientLN(long cPtr, boolean cMemoryOwn) {
    // The base class receives the pointer converted to a Node pointer. That converted pointer may
    // differ from cPtr, so the two are stored separately.
    super(TMW61850NativeJNI.ClientLN_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ClientLN obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees the derived native object through its own destructor first. Because swigCMemOwn is
   * already false when super.delete() runs, the base class only clears its pointer and does not
   * free the object again.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_ClientLN(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

/**
*  The separated components of a logical node name.
*
*/
  public static class ClientLNParsedNamed {
    public String iedName;
    public String apRef;
    public String ldInst;
    public String lnPrefix;
    public String lnClass;
    public String lnInst;

    ClientLNParsedNamed(String ied, String ap, String ldI, String lnP, String lnC, String lnI) {
      iedName = ied;
      apRef = ap;
      ldInst = ldI;
      lnPrefix = lnP;
      lnClass = lnC;
      lnInst = lnI;
    }

  }

  /**
   * The one-element arrays act as out parameters: the native parser writes each part into slot 0.
   * The parts are then copied into one result object.
   */
  public static ClientLNParsedNamed ParseName(String name) {
    String [] iedName = new String[1];
    String [] apRef = new String[1];
    String [] ldInst = new String[1];
    String [] lnPrefix = new String[1];
    String [] lnClass = new String[1];
    String [] lnInst = new String[1];
    ClientLN.ParseNameEx(name, iedName, apRef, ldInst, lnPrefix, lnClass, lnInst);
    return new ClientLNParsedNamed(iedName[0], apRef[0], ldInst[0], lnPrefix[0], lnClass[0], lnInst[0]);
  }

/**
*  Constructor.
*/
  public ClientLN() {
    // The new native object is owned by this wrapper and is freed on delete().
    this(TMW61850NativeJNI.new_ClientLN(), true);
  }

/**
*  Gets the item type.
*
* @return The type of this item
*/
  public i61850NodeType GetNodeType() {
    return i61850NodeType.swigToEnum(TMW61850NativeJNI.ClientLN_GetNodeType(swigCPtr, this));
  }

/**
*  Sets the LDevice instance name
*
* @param ldInst The LDev instance name or ID
*/
  public void SetLDInst(String ldInst) {
    TMW61850NativeJNI.ClientLN_SetLDInst(swigCPtr, this, ldInst);
  }

/**
*  Gets the LDevice instance name
*
* @return The LDev instance name or ID
*/
  public String GetLDInst() {
    return TMW61850NativeJNI.ClientLN_GetLDInst(swigCPtr, this);
  }

/**
*  Sets the LN prefix
*
* @param prefix LN prefix string
*/
  public void SetLNPrefix(String prefix) {
    TMW61850NativeJNI.ClientLN_SetLNPrefix(swigCPtr, this, prefix);
  }

/**
*  Gets the LN prefix
*
* @return LN prefix string
*/
  public String GetLNPrefix() {
    return TMW61850NativeJNI.ClientLN_GetLNPrefix(swigCPtr, this);
  }

/**
*  Sets the LN class  e.g. MMXU, GGIO, PTOC etc..
*/
  public void SetLNClass(String lnClass) {
    TMW61850NativeJNI.ClientLN_SetLNClass(swigCPtr, this, lnClass);
  }

/**
*  Gets the LN class  e.g. MMXU, GGIO, PTOC etc..
*/
  public String GetLNClass() {
    return TMW61850NativeJNI.ClientLN_GetLNClass(swigCPtr, this);
  }

/**
*  Sets the LN instance number
*
* @param lnInst LN instance number
*/
  public void SetLNInst(String lnInst) {
    TMW61850NativeJNI.ClientLN_SetLNInst(swigCPtr, this, lnInst);
  }

/**
*  Gets the LN instance number
*
* @return LN instance number
*/
  public String GetLNInst() {
    return TMW61850NativeJNI.ClientLN_GetLNInst(swigCPtr, this);
  }

/**
*  Gets the model IED name for this item
*
* @return The full model name of the IED
*/
  public String GetIEDName() {
    return TMW61850NativeJNI.ClientLN_GetIEDName(swigCPtr, this);
  }

/**
*  Sets the model IED name for this item. Note .. only the IED part of the name is required here !
*  This does NOT include access point or logical device or logical node prefix - those are other values
*
* @param iedName The full model name of the IED
*/
  public void SetIEDName(String iedName) {
    TMW61850NativeJNI.ClientLN_SetIEDName(swigCPtr, this, iedName);
  }

/**
*  Sets the model's AP name (access point) for this item
*
* @param apRef The model's AP name (access point)
*/
  public void SetAPRef(String apRef) {
    TMW61850NativeJNI.ClientLN_SetAPRef(swigCPtr, this, apRef);
  }

/**
*  Gets the model's AP name (access point) for this item
*
* @return The model's AP name (access point)
*/
  public String GetAPRef() {
    return TMW61850NativeJNI.ClientLN_GetAPRef(swigCPtr, this);
  }

  /**
   * Kept private because callers use ParseName, which wraps the out arrays in a result object.
   */
  private static void ParseNameEx(String name, String[] iedName, String[] apRef, String[] ldInst, String[] lnPrefix, String[] lnClass, String[] lnInst) {
    TMW61850NativeJNI.ClientLN_ParseNameEx(name, iedName, apRef, ldInst, lnPrefix, lnClass, lnInst);
  }

}
