/*
 * Java handle to a native data-set member, extending Node. ParseName gathers seven strings filled
 * by the native ParseNameEx into one DSMParsedNamed, while the other members forward FC,
 * point-array and member queries to native code.
 */
package com.weldarex.iec61850;

public class DataSetMember extends Node {
  private transient long swigCPtr;

  protected DataSetMember(long cPtr, boolean cMemoryOwn) {
    super(TMW61850NativeJNI.DataSetMember_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(DataSetMember obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_DataSetMember(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

	
    /**
     * Non-static inner class, so each instance holds a reference to the DataSetMember that created
     * it; its constructor is package-private.
     */
    public class DSMParsedNamed 
    {
        public String  logicalDeviceName;
        public String ldInst;
        public String lnPrefix;
        public String lnClass;
        public String lnInst;
        public String doName;
        public String daName;

        DSMParsedNamed(String ldm, String ldI, String lnP, String lnC, String lnI, String doN, String daN )
        {
            logicalDeviceName = ldm;
            ldInst = ldI;
            lnPrefix = lnP;
            lnClass = lnC;
            lnInst = lnI;
            doName = doN;
            daName = daN;
        }
    }
    
    /**
     * Each one-element array serves as an out-parameter that ParseNameEx fills at index 0; any
     * slot the native call leaves unset stays null in the result.
     */
    public DSMParsedNamed ParseName()
    {
        String[] logicalDeviceName = new String[1];
        String[] ldInst= new String[1];
        String[] lnPrefix= new String[1];
        String[] lnClass= new String[1];
        String[] lnInst= new String[1];
        String[] doName= new String[1];
        String[] daName= new String[1];
    
        ParseNameEx (logicalDeviceName, ldInst, lnPrefix, lnClass, lnInst, doName, daName);
        
        return (new DSMParsedNamed( logicalDeviceName[0],  ldInst[0],  lnPrefix[0],  lnClass[0],  lnInst[0],  doName[0],  daName[0]));
    }
	
	

  public i61850NodeType GetNodeType() {
    return i61850NodeType.swigToEnum(TMW61850NativeJNI.DataSetMember_GetNodeType(swigCPtr, this));
  }

  public String GetFC() {
    return TMW61850NativeJNI.DataSetMember_GetFC(swigCPtr, this);
  }

  public void SetFC(String fc) {
    TMW61850NativeJNI.DataSetMember_SetFC(swigCPtr, this, fc);
  }

  public DataAttributeArray GetDSPoints() {
    long cPtr = TMW61850NativeJNI.DataSetMember_GetDSPoints(swigCPtr, this);
    return (cPtr == 0) ? null : new DataAttributeArray(cPtr, false);
  }

  /**
   * The raw native result is handed to CreateNodeType, which produces the Node returned here.
   */
  public Node GetDSMember() {
    return TMW61850NativeJNI.CreateNodeType(TMW61850NativeJNI.DataSetMember_GetDSMember(swigCPtr, this));
  }

  /**
   * Private and called only by ParseName in this class.
   */
  private void ParseNameEx(String[] logicalDeviceName, String[] ldInst, String[] lnPrefix, String[] lnClass, String[] lnInst, String[] doName, String[] daName) {
    TMW61850NativeJNI.DataSetMember_ParseNameEx(swigCPtr, this, logicalDeviceName, ldInst, lnPrefix, lnClass, lnInst, doName, daName);
  }

  public String GetLDInst() {
    return TMW61850NativeJNI.DataSetMember_GetLDInst(swigCPtr, this);
  }

  public String GetIEDLDConcatName() {
    return TMW61850NativeJNI.DataSetMember_GetIEDLDConcatName(swigCPtr, this);
  }

}
