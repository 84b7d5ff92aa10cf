/*
 * Wraps a native model-root object for Java: swigCPtr holds its native address, and the instance
 * methods forward to static TMW61850NativeJNI calls, passing that address together with this.
 * Collection queries work in two layers: private *Ex methods turn a returned native pointer into a
 * typed array wrapper, or null when the pointer is 0. The public methods then copy that array's
 * elements into a new ArrayList and call delete() on the wrapper. Single-object finders also map a
 * 0 pointer to null, and the static finders search from a caller-supplied Node rather than from
 * this root. Native integer codes are turned into the nested enums through swigToEnum.
 */
package com.weldarex.iec61850;

import java.util.ArrayList;

/**
 * Besides its own swigCPtr, the object keeps the base Node's pointer, which the constructor sets
 * to the upcast address, so Node methods and these methods can see different addresses for the
 * same native object.
 */
public class i61850RootNode extends Node {
  /**
   * Holds the native address of this object as the derived type, or 0 once delete() has run. It is
   * transient, so serialization does not write it.
   */
  private transient long swigCPtr;

  /**
   * cMemoryOwn is passed straight to Node. Every factory method in this class that builds an
   * i61850RootNode, such as GetRootNode, passes false.
   */
  protected i61850RootNode(long cPtr, boolean cMemoryOwn) {
    // The native upcast can return a different address than cPtr when the base part sits at an
    // offset, so the base class gets the converted pointer while swigCPtr keeps the derived one
    // for the i61850RootNode_* calls.
    super(TMW61850NativeJNI.i61850RootNode_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  /**
   * A null wrapper maps to address 0, so callers can pass an absent root to native code without
   * checking for null first.
   */
  protected static long getCPtr(i61850RootNode obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Runs delete() when the garbage collector finalizes the wrapper. delete() can also be called
   * directly, and a second call does no harm because swigCPtr is already 0.
   */
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized so that an explicit delete() and a finalizer call cannot both reach the native
   * free for the same pointer.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      // Native memory is freed only when this wrapper owns it. Wrappers built with cMemoryOwn
      // false just drop their address.
      if (swigCMemOwn) {
        // The ownership flag is cleared before the native free, so a repeated call cannot reach
        // delete_i61850RootNode a second time.
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_i61850RootNode(swigCPtr);
      }
      // The pointer is zeroed whether or not memory was freed, so later instance calls pass 0 to
      // the native side.
      swigCPtr = 0;
    }
    // The base wrapper then releases its own upcast pointer, so both views of the object are
    // reset.
    super.delete();
  }

  /**
   * Returns an ArrayList that is never null: when the native query gives no array it is empty.
   * includeExtRefModel is passed through unchanged to the native search under node.
   */
  public ArrayList<DataObject> GetDataObjects(Node node, boolean includeExtRefModel) {
	    ArrayList<DataObject> aList = new ArrayList<DataObject>();
	    int i = 0;
	    
	    // The private Ex method has already turned a native pointer of 0 into null, so a null
	    // check is enough here.
	    DataObjectArray carray = GetDataObjectsEx(node, includeExtRefModel);
	    if (carray == null) 
	    	return aList;	
	    
	    // getAt is called for each index from 0 up to getSize()-1 while the array wrapper is still
	    // live; an array of size 0 gives an empty list.
	    for (i = 0; i < carray.getSize(); i++) 
	    	aList.add(carray.getAt(i));	    	
	    
	    // delete() comes only after the loop, because no element may be read through the wrapper
	    // once it has been deleted.
	    carray.delete(); // Delete the original Array that was returned by the C++ 	    
	    
	    return aList;
  }
    
  /**
   * Follows the same copy-then-delete pattern as GetDataObjects, but collects DataAttribute
   * elements from GetAllLeafNodesWithValuesEx for the given node.
   */
  public ArrayList<DataAttribute> GetAllLeafNodesWithValues(Node node, boolean includeExtRefModel) {
	    ArrayList<DataAttribute> aList = new ArrayList<DataAttribute>();
	    int i = 0;
	    
	    DataAttributeArray carray = GetAllLeafNodesWithValuesEx(node, includeExtRefModel);
	    if (carray == null) 
	    	return aList;	
	    
	    for (i = 0; i < carray.getSize(); i++) 
	    	aList.add(carray.getAt(i));	    	
	    
	    carray.delete(); // Delete the original Array that was returned by the C++ 	    
	    
	    return aList;
  }
  
  /**
   * Returns the data sets of the whole model as a list that is never null. The overloads below
   * narrow the search to one logical device or one logical node.
   */
  public ArrayList<DataSet> GetDataSets() {
	    ArrayList<DataSet> aList = new ArrayList<DataSet>();
	    int i = 0;
	    
	    DataSetArray dataSets = GetDataSetsEx();
	    if (dataSets == null) 
	    	return aList;	
	    
	    for (i = 0; i < dataSets.getSize(); i++) 
	    	aList.add(dataSets.getAt(i));	    	
	    
	    dataSets.delete(); // Delete the original Array that was returned by the C++ 	    
	    
	    return aList;
  } 
 
  
  /**
   * Scopes the search to ld through the __SWIG_1 native overload. The wrapper's native address is
   * passed together with the Java reference.
   */
  public ArrayList<DataSet> GetDataSets(LogicalDevice ld) {
	    ArrayList<DataSet> aList = new ArrayList<DataSet>();
	    int i = 0;
	    
	    DataSetArray dataSets = GetDataSetsEx(ld);
	    if (dataSets == null) 
	    	return aList;	
	    
	    for (i = 0; i < dataSets.getSize(); i++) 
	    	aList.add(dataSets.getAt(i));	    	
	    
	    dataSets.delete(); // Delete the original Array that was returned by the C++ 	    
	    
	    return aList;
  }
     
  /**
   * Scopes the search to ln through the __SWIG_2 native overload; otherwise it matches the other
   * GetDataSets variants.
   */
  public ArrayList<DataSet> GetDataSets(LogicalNode ln) {
	    ArrayList<DataSet> aList = new ArrayList<DataSet>();
	    int i = 0;
	    
	    DataSetArray dataSets = GetDataSetsEx(ln);
	    if (dataSets == null) 
	    	return aList;	
	    
	    for (i = 0; i < dataSets.getSize(); i++) 
	    	aList.add(dataSets.getAt(i));	    	
	    
	    dataSets.delete(); // Delete the original Array that was returned by the C++ 	    
	    
	    return aList;
  }     

  
  
  /**
   * The InExtRef methods call a separate native entry point from their plain counterparts, and
   * their results are copied the same way.
   */
  public ArrayList<DataSet> GetDataSetsInExtRef() {    
	    ArrayList<DataSet> aList = new ArrayList<DataSet>();
	    int i = 0;
	    
	    DataSetArray dataSets = GetDataSetsInExtRefEx();
	    if (dataSets == null) 
	    	return aList;	
	    
	    for (i = 0; i < dataSets.getSize(); i++) 
	    	aList.add(dataSets.getAt(i));	    	
	    
	    dataSets.delete(); // Delete the original Array that was returned by the C++ 	    
	    
	    return aList;
  } 
  
  
  /**
   * Collects the model's logs into a list that is never null, using GetLogsEx and the usual
   * copy-then-delete steps.
   */
  public ArrayList<Log> GetLogs() {
	    ArrayList<Log> aList = new ArrayList<Log>();
	    int i = 0;
	    
	    LogArray logs = GetLogsEx();
	    if (logs == null) 
	    	return aList;	
	    
	    for (i = 0; i < logs.getSize(); i++) 
	    	aList.add(logs.getAt(i));	    	
	    
	    logs.delete(); // Delete the original Array that was returned by the C++ 	    
	    
	    return aList;
  }  
  
  
  /**
   * Three overloads resolve data-set members from a DataSet, a ReportControl or a GOOSEControl.
   * Each calls a distinct __SWIG_n native function chosen by the parameter's static type.
   */
  public ArrayList<DataAttribute> GetDSPoints(DataSet ds) {
	    ArrayList<DataAttribute> aList = new ArrayList<DataAttribute>();
	    int i = 0;
	    
	    DataAttributeArray das = GetDSPointsEx(ds);
	    if (das == null) 
	    	return aList;	
	    
	    for (i = 0; i < das.getSize(); i++) 
	    	aList.add(das.getAt(i));	    	
	    
	    das.delete(); // Delete the original Array that was returned by the C++ 	    
	    
	    return aList;
  }
  
  /**
   * Uses the __SWIG_0 native overload. A null rpt is turned into an address only through
   * ReportControl.getCPtr.
   */
  public ArrayList<DataAttribute> GetDSPoints(ReportControl rpt) {
	    ArrayList<DataAttribute> aList = new ArrayList<DataAttribute>();
	    int i = 0;
	    
	    DataAttributeArray das = GetDSPointsEx(rpt);
	    if (das == null) 
	    	return aList;	
	    
	    for (i = 0; i < das.getSize(); i++) 
	    	aList.add(das.getAt(i));	    	
	    
	    das.delete(); // Delete the original Array that was returned by the C++ 	    
	    
	    return aList;
  }
  
  /**
   * Uses the __SWIG_1 native overload for GOOSE control blocks. An empty or missing result gives
   * an empty list.
   */
  public ArrayList<DataAttribute> GetDSPoints(GOOSEControl gctrl) {
	    ArrayList<DataAttribute> aList = new ArrayList<DataAttribute>();
	    int i = 0;
	    
	    DataAttributeArray das = GetDSPointsEx(gctrl);
	    if (das == null) 
	    	return aList;	
	    
	    for (i = 0; i < das.getSize(); i++) 
	    	aList.add(das.getAt(i));	    	
	    
	    das.delete(); // Delete the original Array that was returned by the C++ 	    
	    
	    return aList;
  }
  
  /**
   * Lists the report control blocks. Like the other list getters, it hands back Java-side copies
   * of the element references, and the array wrapper is deleted before returning.
   */
  public ArrayList<ReportControl> GetReportControlBlocks() {
	    ArrayList<ReportControl> aList = new ArrayList<ReportControl>();
	    int i = 0;
	    
	    ReportControlArray rpts = GetReportControlBlocksEx();
	    if (rpts == null) 
	    	return aList;	
	    
	    for (i = 0; i < rpts.getSize(); i++) 
	    	aList.add(rpts.getAt(i));	    	
	    
	    rpts.delete(); // Delete the original Array that was returned by the C++ 	    
	    
	    return aList;
  }  
  
  /**
   * Same as GetReportControlBlocks, but fed by the ExtRef native query.
   */
  public ArrayList<ReportControl> GetReportControlBlocksInExtRef() {
	    ArrayList<ReportControl> aList = new ArrayList<ReportControl>();
	    int i = 0;
	    
	    ReportControlArray rpts = GetReportControlBlocksInExtRefEx();
	    if (rpts == null) 
	    	return aList;	
	    
	    for (i = 0; i < rpts.getSize(); i++) 
	    	aList.add(rpts.getAt(i));	    	
	    
	    rpts.delete(); // Delete the original Array that was returned by the C++ 	    
	    
	    return aList;
  } 
  
  /**
   * Lists the GOOSE control blocks. FindGooseControlBlock below looks up a single one by path.
   */
  public ArrayList<GOOSEControl> GetGOOSEControlBlocks() {
	    ArrayList<GOOSEControl> aList = new ArrayList<GOOSEControl>();
	    int i = 0;
	    
	    GOOSEControlArray geese = GetGOOSEControlBlocksEx();
	    if (geese == null) 
	    	return aList;	
	    
	    for (i = 0; i < geese.getSize(); i++) 
	    	aList.add(geese.getAt(i));	    	
	    
	    geese.delete(); // Delete the original Array that was returned by the C++ 
	    
	    return aList;
  }  
  
  /**
   * GOOSE control blocks from the ExtRef native query, copied into a new list.
   */
  public ArrayList<GOOSEControl> GetGOOSEControlBlocksInExtRef() {
	    ArrayList<GOOSEControl> aList = new ArrayList<GOOSEControl>();
	    int i = 0;
	    
	    GOOSEControlArray geese = GetGOOSEControlBlocksInExtRefEx();
	    if (geese == null) 
	    	return aList;	
	    
	    for (i = 0; i < geese.getSize(); i++) 
	    	aList.add(geese.getAt(i));	    	
	    
	    geese.delete(); // Delete the original Array that was returned by the C++ 
	    
	    return aList;
  }  
  
  /**
   * Lists the log control blocks through GetLogControlBlocksEx.
   */
  public ArrayList<LogControl> GetLogControlBlocks() {
	    ArrayList<LogControl> aList = new ArrayList<LogControl>();
	    int i = 0;
	    
	    LogControlArray logs = GetLogControlBlocksEx();
	    if (logs == null) 
	    	return aList;	
	    
	    for (i = 0; i < logs.getSize(); i++) 
	    	aList.add(logs.getAt(i));	    	
	    
	    logs.delete(); // Delete the original Array that was returned by the C++ 
	    
	    return aList;
  }
  
  /**
   * Log control blocks from the ExtRef native query.
   */
  public ArrayList<LogControl> GetLogControlBlocksInExtRef() {
	    ArrayList<LogControl> aList = new ArrayList<LogControl>();
	    int i = 0;
	    
	    LogControlArray logs = GetLogControlBlocksInExtRefEx();
	    if (logs == null) 
	    	return aList;	
	    
	    for (i = 0; i < logs.getSize(); i++) 
	    	aList.add(logs.getAt(i));	    	
	    
	    logs.delete(); // Delete the original Array that was returned by the C++ 
	    
	    return aList;
  }  
  
  /**
   * Lists the setting control blocks through GetSettingControlBlocksEx.
   */
  public ArrayList<SettingControl> GetSettingControlBlocks() {
	    ArrayList<SettingControl> aList = new ArrayList<SettingControl>();
	    int i = 0;
	    
	    SettingControlArray settings = GetSettingControlBlocksEx();
	    if (settings == null) 
	    	return aList;	
	    
	    for (i = 0; i < settings.getSize(); i++) 
	    	aList.add(settings.getAt(i));	    	
	    
	    settings.delete(); // Delete the original Array that was returned by the C++ 
	    
	    return aList;
  }
  
  /**
   * Setting control blocks from the ExtRef native query.
   */
  public ArrayList<SettingControl> GetSettingControlBlocksInExtRef() {
	    ArrayList<SettingControl> aList = new ArrayList<SettingControl>();
	    int i = 0;
	    
	    SettingControlArray settings = GetSettingControlBlocksInExtRefEx();
	    if (settings == null) 
	    	return aList;	
	    
	    for (i = 0; i < settings.getSize(); i++) 
	    	aList.add(settings.getAt(i));	    	
	    
	    settings.delete(); // Delete the original Array that was returned by the C++ 
	    
	    return aList;
  }  
  
  /**
   * Lists the ExtRef entries of the model; GetExtRefsInExtRef uses a separate native query.
   */
  public ArrayList<ExtRef> GetExtRefs(){	    
	    ArrayList<ExtRef> aList = new ArrayList<ExtRef>();
	    int i = 0;
	    
	    ExtRefArray extRefs = GetExtRefsEx();
	    if (extRefs == null) 
	    	return aList;	
	    
	    for (i = 0; i < extRefs.getSize(); i++) 
	    	aList.add(extRefs.getAt(i));	    	
	    
	    extRefs.delete(); // Delete the original Array that was returned by the C++ 	    
	    
	    return aList;
  }  
  
  public ArrayList<ExtRef> GetExtRefsInExtRef(){	    
	    ArrayList<ExtRef> aList = new ArrayList<ExtRef>();
	    int i = 0;
	    
	    ExtRefArray extRefs = GetExtRefsInExtRefEx();
	    if (extRefs == null) 
	    	return aList;	
	    
	    for (i = 0; i < extRefs.getSize(); i++) 
	    	aList.add(extRefs.getAt(i));	    	
	    
	    extRefs.delete(); // Delete the original Array that was returned by the C++ 	    
	    
	    return aList;
  }
  
  /**
   * Lists the client logical nodes, with the usual null-to-empty handling.
   */
  public ArrayList<ClientLN> GetClientLNs(){	    
	    ArrayList<ClientLN> aList = new ArrayList<ClientLN>();
	    int i = 0;
	    
	    ClientLNArray clientLNs = GetClientLNsEx();
	    if (clientLNs == null) 
	    	return aList;	
	    
	    for (i = 0; i < clientLNs.getSize(); i++) 
	    	aList.add(clientLNs.getAt(i));	    	
	    
	    clientLNs.delete(); // Delete the original Array that was returned by the C++ 
	    
	    return aList;
  } 
  
  /**
   * Client logical nodes from the ExtRef native query.
   */
  public ArrayList<ClientLN> GetClientLNsInExtRef(){	    
	    ArrayList<ClientLN> aList = new ArrayList<ClientLN>();
	    int i = 0;
	    
	    ClientLNArray clientLNs = GetClientLNsInExtRefEx();
	    if (clientLNs == null) 
	    	return aList;	
	    
	    for (i = 0; i < clientLNs.getSize(); i++) 
	    	aList.add(clientLNs.getAt(i));	    	
	    
	    clientLNs.delete(); // Delete the original Array that was returned by the C++ 
	    
	    return aList;
  } 
  
  /**
   * The native side returns a plain int, which swigToEnum maps to a constant. A code with no
   * matching constant throws IllegalArgumentException rather than returning null.
   */
  public i61850NodeType GetNodeType() {return i61850NodeType.swigToEnum(TMW61850NativeJNI.i61850RootNode_GetNodeType(swigCPtr, this)); }	
  
  /**
   * Maps the native int through the nested ModelType enum, so codes 0 to 5 give ModelType_Unknown
   * through ModelType_GOOSE_Publisher.
   */
  public ModelType GetModelType() {return ModelType.swigToEnum(TMW61850NativeJNI.i61850RootNode_GetModelType(swigCPtr, this)); }
  
  /**
   * Native codes 0, 1 and 2 map to EMPTYMODEL, FROMSCL and FROMDISCOVER.
   */
  public MODELLOADTYPE GetModelLoadType() {return MODELLOADTYPE.swigToEnum(TMW61850NativeJNI.i61850RootNode_GetModelLoadType(swigCPtr, this)); }
  
  /**
   * Returns the native boolean unchanged; no enum mapping is involved.
   */
  public boolean IsModelCompletlyBuilt() {  return TMW61850NativeJNI.i61850RootNode_IsModelCompletlyBuilt(swigCPtr, this);}
  
  /**
   * Reads the edition stored on this root. FindMyEdition is the static counterpart that starts
   * from any node.
   */
  public Edition GetSCLFileEdition() { return Edition.swigToEnum(TMW61850NativeJNI.i61850RootNode_GetSCLFileEdition(swigCPtr, this));}
  
  /**
   * Static, so it needs no root wrapper; the native side receives the node's address and the node
   * reference.
   */
  public static Edition FindMyEdition(Node node) {  return Edition.swigToEnum(TMW61850NativeJNI.i61850RootNode_FindMyEdition(Node.getCPtr(node), node));}
 
  /**
   * Each native call also passes the Java this, which keeps the wrapper reachable for the length
   * of the call so a finalizer cannot free it part way through.
   */
  private DataObjectArray GetDataObjectsEx(Node node, boolean includeExtRefModel){
	    long cPtr = TMW61850NativeJNI.i61850RootNode_GetDataObjectsEx(swigCPtr, this, Node.getCPtr(node), node, includeExtRefModel);
	    // The array wrapper is built with cMemoryOwn false, and a null result stands for a native
	    // 0 pointer, which callers treat as an empty result.
	    return (cPtr == 0) ? null : new DataObjectArray(cPtr, false);	    
 }	 
  
  private  DataAttributeArray GetAllLeafNodesWithValuesEx(Node node, boolean includeExtRefModel){
	    long cPtr = TMW61850NativeJNI.i61850RootNode_GetAllLeafNodesWithValuesEx(swigCPtr, this, Node.getCPtr(node), node, includeExtRefModel);
	    return (cPtr == 0) ? null : new DataAttributeArray(cPtr, false);	    
  }
  
  private  ReportControlArray GetReportControlBlocksEx(){
	    long cPtr = TMW61850NativeJNI.i61850RootNode_GetReportControlBlocksEx(swigCPtr, this);
	    return (cPtr == 0) ? null : new ReportControlArray(cPtr, false);	    
  }
  
  private  ReportControlArray GetReportControlBlocksInExtRefEx(){
	    long cPtr = TMW61850NativeJNI.i61850RootNode_GetReportControlBlocksInExtRefEx(swigCPtr, this);
	    return (cPtr == 0) ? null : new ReportControlArray(cPtr, false);	    
  }
  
  /**
   * Unlike the other finders, the native result goes through CreateControlType, and the object it
   * builds is cast to ReportControl.
   */
  public ReportControl FindReportControlBlock(String rptID){
	  return (ReportControl)TMW61850NativeJNI.CreateControlType(TMW61850NativeJNI.i61850RootNode_FindReportControlBlock(swigCPtr, this,rptID));
  }
  
  private  GOOSEControlArray GetGOOSEControlBlocksEx(){
	    long cPtr = TMW61850NativeJNI.i61850RootNode_GetGOOSEControlBlocksEx(swigCPtr, this);
	    return (cPtr == 0) ? null : new GOOSEControlArray(cPtr, false);	    
  }
  
  private  GOOSEControlArray GetGOOSEControlBlocksInExtRefEx(){
	    long cPtr = TMW61850NativeJNI.i61850RootNode_GetGOOSEControlBlocksInExtRefEx(swigCPtr, this);
	    return (cPtr == 0) ? null : new GOOSEControlArray(cPtr, false);	    
  }

  /**
   * Looks up one GOOSE control block by fullPath and returns a non-owning wrapper, or null when
   * nothing is found.
   */
  public GOOSEControl FindGooseControlBlock(String fullPath){
	    long cPtr = TMW61850NativeJNI.i61850RootNode_FindGooseControlBlock(swigCPtr, this,fullPath);
	    return (cPtr == 0) ? null : new GOOSEControl(cPtr, false);
  }

  private  LogControlArray GetLogControlBlocksEx(){
	    long cPtr = TMW61850NativeJNI.i61850RootNode_GetLogControlBlocksEx(swigCPtr, this);
	    return (cPtr == 0) ? null : new LogControlArray(cPtr, false);	    
  }
  
  private  LogControlArray GetLogControlBlocksInExtRefEx(){
	    long cPtr = TMW61850NativeJNI.i61850RootNode_GetLogControlBlocksInExtRefEx(swigCPtr, this);
	    return (cPtr == 0) ? null : new LogControlArray(cPtr, false);	    
  
  }
  
  private  SettingControlArray GetSettingControlBlocksEx(){
	    long cPtr = TMW61850NativeJNI.i61850RootNode_GetSettingControlBlocksEx(swigCPtr, this);
	    return (cPtr == 0) ? null : new SettingControlArray(cPtr, false);	    	  		  
  }
  
  private  SettingControlArray GetSettingControlBlocksInExtRefEx(){
	    long cPtr = TMW61850NativeJNI.i61850RootNode_GetSettingControlBlocksInExtRefEx(swigCPtr, this);
	    return (cPtr == 0) ? null : new SettingControlArray(cPtr, false);	  		  
  }
  
  /**
   * Overloads of the same method name map to __SWIG_0, __SWIG_1 and __SWIG_2 native functions,
   * which differ by parameter type.
   */
  private  DataSetArray GetDataSetsEx(){
	    long cPtr = TMW61850NativeJNI.i61850RootNode_GetDataSetsEx__SWIG_0(swigCPtr, this);
	    return (cPtr == 0) ? null : new DataSetArray(cPtr, false);
  }  
  
  private  DataSetArray GetDataSetsInExtRefEx(){
	    long cPtr = TMW61850NativeJNI.i61850RootNode_GetDataSetsInExtRefEx(swigCPtr, this);
	    return (cPtr == 0) ? null : new DataSetArray(cPtr, false);
  }
  
  private  DataSetArray GetDataSetsEx(LogicalDevice ld){
	    long cPtr = TMW61850NativeJNI.i61850RootNode_GetDataSetsEx__SWIG_1(swigCPtr, this,LogicalDevice.getCPtr(ld), ld);
	    return (cPtr == 0) ? null : new DataSetArray(cPtr, false);
	   	
  }
 
  private  DataSetArray GetDataSetsEx(LogicalNode ln){
	    long cPtr = TMW61850NativeJNI.i61850RootNode_GetDataSetsEx__SWIG_2(swigCPtr, this,LogicalNode.getCPtr(ln), ln);
	    return (cPtr == 0) ? null : new DataSetArray(cPtr, false);	    
	  }
  
  private  ExtRefArray GetExtRefsEx(){
	    long cPtr = TMW61850NativeJNI.i61850RootNode_GetExtRefsEx(swigCPtr, this);
	    return (cPtr == 0) ? null : new ExtRefArray(cPtr, false);	    
  }
  
  private  ExtRefArray GetExtRefsInExtRefEx(){
	    long cPtr = TMW61850NativeJNI.i61850RootNode_GetExtRefsInExtRefEx(swigCPtr, this);
	    return (cPtr == 0) ? null : new ExtRefArray(cPtr, false);	    
  
  }
  
  private  ClientLNArray GetClientLNsEx(){
	    long cPtr = TMW61850NativeJNI.i61850RootNode_GetClientLNsEx(swigCPtr, this);
	    return (cPtr == 0) ? null : new ClientLNArray(cPtr, false);	    
  }
  
  private  ClientLNArray GetClientLNsInExtRefEx(){
	    long cPtr = TMW61850NativeJNI.i61850RootNode_GetClientLNsInExtRefEx(swigCPtr, this);
	    return (cPtr == 0) ? null : new ClientLNArray(cPtr, false);	    
  }  
  
  /**
   * All three GetDSPointsEx variants give back a DataAttributeArray. The overload chosen by Java
   * decides which native function runs.
   */
  private  DataAttributeArray GetDSPointsEx(ReportControl rpt){
	    long cPtr = TMW61850NativeJNI.i61850RootNode_GetDSPointsEx__SWIG_0(swigCPtr, this,ReportControl.getCPtr(rpt), rpt);
	    return (cPtr == 0) ? null : new DataAttributeArray(cPtr, false);	    
  }  
  
  private  DataAttributeArray GetDSPointsEx(GOOSEControl gctrl){
	    long cPtr = TMW61850NativeJNI.i61850RootNode_GetDSPointsEx__SWIG_1(swigCPtr, this,GOOSEControl.getCPtr(gctrl), gctrl);
	    return (cPtr == 0) ? null : new DataAttributeArray(cPtr, false);	    
  }
   
  private  DataAttributeArray GetDSPointsEx(DataSet ds){
	    long cPtr = TMW61850NativeJNI.i61850RootNode_GetDSPointsEx__SWIG_2(swigCPtr, this,DataSet.getCPtr(ds), ds);
	    return (cPtr == 0) ? null : new DataAttributeArray(cPtr, false);	    
  }

  /**
   * The instance version searches this root by name; a static overload further down takes a
   * fullName and an explicit model node.
   */
  public LogicalDevice FindLogicalDevice(String name){
	    long cPtr = TMW61850NativeJNI.i61850RootNode_FindLogicalDevice__SWIG_0(swigCPtr, this,name);
	    return (cPtr == 0) ? null : new LogicalDevice(cPtr, false);
  }
  

  private LogArray GetLogsEx(){
	    long cPtr = TMW61850NativeJNI.i61850RootNode_GetLogsEx(swigCPtr, this);
	    return (cPtr == 0) ? null : new LogArray(cPtr, false);	    
  }
  
  /**
   * Returns a non-owning Log wrapper, or null when the native lookup gives 0.
   */
  public Log FindLogByName(String logName){
	    long cPtr = TMW61850NativeJNI.i61850RootNode_FindLogByName(swigCPtr, this,logName);
	    return (cPtr == 0) ? null : new Log(cPtr, false);
  }
  
  /**
   * Unlike the list getters, this returns the raw DataObjectArray without copying it, so the
   * caller receives null when the native result is 0 and must not read it after deleting it.
   * bEvents is forwarded unchanged.
   */
  public DataObjectArray Get61400AlarmNodes(boolean bEvents){
	    long cPtr = TMW61850NativeJNI.i61850RootNode_Get61400AlarmNodes(swigCPtr, this, bEvents);
	    return (cPtr == 0) ? null : new DataObjectArray(cPtr, false);
}
  
  /**
   * Wraps the native connection object without taking ownership, or returns null when the native
   * pointer is 0.
   */
  public ConnectionBase GetConnection(){
	    long cPtr = TMW61850NativeJNI.i61850RootNode_GetConnection(swigCPtr, this);
	    return (cPtr == 0) ? null : new ConnectionBase(cPtr, false);
  }  
  
  /**
   * Like the other enum getters, an unknown native status code throws IllegalArgumentException
   * inside swigToEnum.
   */
  public ConnectionStatus GetConnectionStatus(){ return ConnectionStatus.swigToEnum(TMW61850NativeJNI.i61850RootNode_GetConnectionStatus(swigCPtr, this)); }
  
  /**
   * Returns nothing, so no success or failure of the native removal reaches Java.
   */
  public void RemoveAllNonMarkedNodes(){ TMW61850NativeJNI.i61850RootNode_RemoveAllNonMarkedNodes(swigCPtr, this); }
  
  /**
   * Passes the array's native address together with the array object; the three Mark methods are
   * direct pass-throughs with no return value.
   */
  public void MarkControlBlocksToKeep(DataSetControlArray controlBlocks){  TMW61850NativeJNI.i61850RootNode_MarkControlBlocksToKeep(swigCPtr, this, DataSetControlArray.getCPtr(controlBlocks), controlBlocks);  }

  public void MarkDataSetsToKeep(DataSetArray dataSets){ TMW61850NativeJNI.i61850RootNode_MarkDataSetsToKeep(swigCPtr, this, DataSetArray.getCPtr(dataSets), dataSets); }
   
  public void MarkDataAttribute(DataAttribute da){ TMW61850NativeJNI.i61850RootNode_MarkDataAttribute(swigCPtr, this, DataAttribute.getCPtr(da), da); }
  
  /**
   * Static lookups build their result through CreateNodeType from the native return value, with
   * the parent node as the search start.
   */
  public static Node FindChildOfAnyType(String name, Node parent){ return TMW61850NativeJNI.CreateNodeType(TMW61850NativeJNI.i61850RootNode_FindChildOfAnyType(name, Node.getCPtr(parent), parent)); }
    
  public static Node FindChildOfTypeDataAttributeOrDataObject(String name, Node parent){ return TMW61850NativeJNI.CreateNodeType(TMW61850NativeJNI.i61850RootNode_FindChildOfTypeDataAttributeOrDataObject(name, Node.getCPtr(parent), parent)); }
  
  /**
   * sAddr is searched under model instead of this root, so the lookup works on any loaded model
   * node.
   */
  public static Node FindNodesAddr(String sAddr, Node model){ return TMW61850NativeJNI.CreateNodeType(TMW61850NativeJNI.i61850RootNode_FindNodesAddr(sAddr, Node.getCPtr(model), model)); }
  
  /**
   * The next string getters return whatever text the native side reports for this root,
   * unconverted.
   */
  public String GetSCLReadInVersion(){ return TMW61850NativeJNI.i61850RootNode_GetSCLReadInVersion(swigCPtr, this);  }  
  
  public String GetSCLReadInRevision(){ return TMW61850NativeJNI.i61850RootNode_GetSCLReadInRevision(swigCPtr, this); }  
  
  public String GetSCLReadInRelease(){ return TMW61850NativeJNI.i61850RootNode_GetSCLReadInRelease(swigCPtr, this); }
  
  public String GetSCLNameSpacePrefix(){ return TMW61850NativeJNI.i61850RootNode_GetSCLNameSpacePrefix(swigCPtr, this); }
  
  /**
   * Returns nothing; results come back through the two StringArray arguments, which are passed by
   * native address and must be supplied by the caller.
   */
  public void GetSCLNameSpaceAttributes(StringArray prefix, StringArray uri){ TMW61850NativeJNI.i61850RootNode_GetSCLNameSpaceAttributes(swigCPtr, this, StringArray.getCPtr(prefix), prefix, StringArray.getCPtr(uri), uri); }
  
  public String GetRunningIEDName(){ return TMW61850NativeJNI.i61850RootNode_GetRunningIEDName(swigCPtr, this); }
  
  public String GetRunningClientIEDName(){ return TMW61850NativeJNI.i61850RootNode_GetRunningClientIEDName(swigCPtr, this); }
  
  public String GetRunningAPName(){ return TMW61850NativeJNI.i61850RootNode_GetRunningAPName(swigCPtr, this); }
  
  public String GetRunningIEDManufacturer(){ return TMW61850NativeJNI.i61850RootNode_GetRunningIEDManufacturer(swigCPtr, this); }
  
  public String GetRunningIEDType(){ return TMW61850NativeJNI.i61850RootNode_GetRunningIEDType(swigCPtr, this); }


  
  /**
   * The returned wrapper is built with cMemoryOwn false, so calling delete() on it zeroes its
   * pointers without reaching delete_i61850RootNode.
   */
  public i61850RootNode GetRootNode(){ 
	    long cPtr = TMW61850NativeJNI.i61850RootNode_GetRootNode(swigCPtr, this);
	    return (cPtr == 0) ? null : new i61850RootNode(cPtr, false);
}
  
  /**
   * The static Find* methods share one shape: search fullName under model, and wrap a non-zero
   * result without ownership or return null.
   */
  public static DataAttribute FindDataAttribute(String fullName, Node model){ 
	    long cPtr = TMW61850NativeJNI.i61850RootNode_FindDataAttribute(fullName, Node.getCPtr(model), model);
	    return (cPtr == 0) ? null : new DataAttribute(cPtr, false);
}

  public static DataObject FindDataObject(String fullName, Node model){
	    long cPtr = TMW61850NativeJNI.i61850RootNode_FindDataObject(fullName, Node.getCPtr(model), model);
	    return (cPtr == 0) ? null : new DataObject(cPtr, false);
}
  
  public static LogicalNode FindLogicalNode(String fullName, Node model){
	    long cPtr = TMW61850NativeJNI.i61850RootNode_FindLogicalNode(fullName, Node.getCPtr(model), model);
	    return (cPtr == 0) ? null : new LogicalNode(cPtr, false);
}
  
  public static LogicalNode0 FindLogicalNode0(String fullName, Node model){
	    long cPtr = TMW61850NativeJNI.i61850RootNode_FindLogicalNode0(fullName, Node.getCPtr(model), model);
	    return (cPtr == 0) ? null : new LogicalNode0(cPtr, false);
}
  
  /**
   * Overloads the instance FindLogicalDevice(String) and maps to the __SWIG_1 native function.
   * Being static, it ignores this root and searches model.
   */
  public static LogicalDevice FindLogicalDevice(String fullName, Node model){
	    long cPtr = TMW61850NativeJNI.i61850RootNode_FindLogicalDevice__SWIG_1(fullName, Node.getCPtr(model), model);
	    return (cPtr == 0) ? null : new LogicalDevice(cPtr, false);
}

  /**
   * Like FindReportControlBlock, it builds the result through CreateControlType and casts it,
   * rather than wrapping a raw pointer.
   */
  public static ReportControl FindReportControl(String fullName, Node model){ return (ReportControl)TMW61850NativeJNI.CreateControlType(TMW61850NativeJNI.i61850RootNode_FindReportControl(fullName, Node.getCPtr(model), model)); }
  
  /**
   * Buffered and unbuffered report controls each have their own finder and wrapper type.
   */
  public static ReportControlBuffered FindReportControlBuffered(String fullName, Node model){
	    long cPtr = TMW61850NativeJNI.i61850RootNode_FindReportControlBuffered(fullName, Node.getCPtr(model), model);
	    return (cPtr == 0) ? null : new ReportControlBuffered(cPtr, false);
}
  
  public static ReportControlUnBuffered FindReportControlUnbuffered(String fullName, Node model){
	    long cPtr = TMW61850NativeJNI.i61850RootNode_FindReportControlUnbuffered(fullName, Node.getCPtr(model), model);
	    return (cPtr == 0) ? null : new ReportControlUnBuffered(cPtr, false);
}

  public static GOOSEControl FindGooseControl(String fullName, Node model){
	    long cPtr = TMW61850NativeJNI.i61850RootNode_FindGooseControl(fullName, Node.getCPtr(model), model);
	    return (cPtr == 0) ? null : new GOOSEControl(cPtr, false);
}
  
  public static DataSet FindDataSet(String fullName, Node model){
	    long cPtr = TMW61850NativeJNI.i61850RootNode_FindDataSet(fullName, Node.getCPtr(model), model);
	    return (cPtr == 0) ? null : new DataSet(cPtr, false);
}  
  
  public static LogControl FindLogControl(String fullName, Node model){
	    long cPtr = TMW61850NativeJNI.i61850RootNode_FindLogControl(fullName, Node.getCPtr(model), model);
	    return (cPtr == 0) ? null : new LogControl(cPtr, false);
} 

  public static SettingControl FindSettingControl(String fullName, Node model){
	    long cPtr = TMW61850NativeJNI.i61850RootNode_FindSettingControl(fullName, Node.getCPtr(model), model);
	    return (cPtr == 0) ? null : new SettingControl(cPtr, false);
}
  
  /**
   * The new data set is wrapped with cMemoryOwn false, so this wrapper does not free it.
   */
  public DataSet CreateNewDataSet(){
	    long cPtr = TMW61850NativeJNI.i61850RootNode_CreateNewDataSet(swigCPtr, this);
	    return (cPtr == 0) ? null : new DataSet(cPtr, false);
}
  
  /**
   * Constants take their codes in declaration order, 0 for ModelType_Unknown up to 5 for
   * ModelType_GOOSE_Publisher, because each one uses the no-argument constructor.
   */
  public enum ModelType {
    ModelType_Unknown,
    ModelType_Edit,
    ModelType_Client,
    ModelType_Server,
    ModelType_GOOSE_Subscriber,
    ModelType_GOOSE_Publisher;

    /**
     * Returns the native code, which matches ordinal() only while every constant uses the
     * no-argument constructor.
     */
    public final int swigValue() {
      return swigValue;
    }

    /**
     * Tries direct indexing first and falls back to a linear scan. For example, 3 indexes
     * swigValues[3], ModelType_Server, whose swigValue is 3, so it returns at once.
     */
    public static ModelType swigToEnum(int swigValue) {
      ModelType[] swigValues = ModelType.class.getEnumConstants();
      // The bounds checks come before the array access, so a negative or oversized code skips the
      // fast path instead of throwing ArrayIndexOutOfBoundsException.
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      // The scan handles enums whose codes are not contiguous, where a constant's swigValue
      // differs from its position.
      for (ModelType swigEnum : swigValues)
        if (swigEnum.swigValue == swigValue)
          return swigEnum;
      // A code such as 9 matches no constant and fails here rather than mapping to
      // ModelType_Unknown.
      throw new IllegalArgumentException("No enum " + ModelType.class + " with value " + swigValue);
    }

    /**
     * Takes the next counter value and advances it, giving 0, 1, 2 and so on in declaration order.
     */
    private ModelType() {
      this.swigValue = SwigNext.next++;
    }

    /**
     * An explicit code resets the counter to code+1, so a later no-argument constant continues
     * from there; explicit code 10 would make the next constant 11.
     */
    private ModelType(int swigValue) {
      this.swigValue = swigValue;
      SwigNext.next = swigValue+1;
    }

    /**
     * Copies another constant's code, making an alias, and continues numbering after it.
     */
    private ModelType(ModelType swigEnum) {
      this.swigValue = swigEnum.swigValue;
      SwigNext.next = this.swigValue+1;
    }

    /**
     * The native integer sent to and received from TMW61850NativeJNI, fixed per constant.
     */
    private final int swigValue;

    /**
     * The counter sits in a nested class because Java forbids enum constructors from reading the
     * enum's own static fields, while a nested class's static field is initialized before the
     * first constant needs it.
     */
    private static class SwigNext {
      private static int next = 0;
    }
  }
  
  /**
   * Holds three codes, 0 to 2; its swigToEnum and constructors work like ModelType's.
   */
  public enum MODELLOADTYPE {
    EMPTYMODEL,
    FROMSCL,
    FROMDISCOVER;

    public final int swigValue() {
      return swigValue;
    }

    /**
     * For example, 1 indexes FROMSCL directly, while -1 fails both the bounds check and the scan
     * and throws.
     */
    public static MODELLOADTYPE swigToEnum(int swigValue) {
      MODELLOADTYPE[] swigValues = MODELLOADTYPE.class.getEnumConstants();
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (MODELLOADTYPE swigEnum : swigValues)
        if (swigEnum.swigValue == swigValue)
          return swigEnum;
      throw new IllegalArgumentException("No enum " + MODELLOADTYPE.class + " with value " + swigValue);
    }

    private MODELLOADTYPE() {
      this.swigValue = SwigNext.next++;
    }

    private MODELLOADTYPE(int swigValue) {
      this.swigValue = swigValue;
      SwigNext.next = swigValue+1;
    }

    private MODELLOADTYPE(MODELLOADTYPE swigEnum) {
      this.swigValue = swigEnum.swigValue;
      SwigNext.next = this.swigValue+1;
    }

    private final int swigValue;

    private static class SwigNext {
      private static int next = 0;
    }
  }
  
  /**
   * Numbered 0 to 3 in declaration order, so Edition_21 has code 3, not 21.
   */
  public enum Edition {
    Edition_Unknown,
    Edition_1,
    Edition_2,
    Edition_21;

    public final int swigValue() {
      return swigValue;
    }

    /**
     * For example, 2 returns Edition_2 through the fast path; any code outside 0 to 3 throws
     * IllegalArgumentException.
     */
    public static Edition swigToEnum(int swigValue) {
      Edition[] swigValues = Edition.class.getEnumConstants();
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (Edition swigEnum : swigValues)
        if (swigEnum.swigValue == swigValue)
          return swigEnum;
      throw new IllegalArgumentException("No enum " + Edition.class + " with value " + swigValue);
    }

    private Edition() {
      this.swigValue = SwigNext.next++;
    }

    private Edition(int swigValue) {
      this.swigValue = swigValue;
      SwigNext.next = swigValue+1;
    }

    private Edition(Edition swigEnum) {
      this.swigValue = swigEnum.swigValue;
      SwigNext.next = this.swigValue+1;
    }

    private final int swigValue;

    /**
     * Each nested enum has its own counter class, so numbering in one enum never shifts the codes
     * of another.
     */
    private static class SwigNext {
      private static int next = 0;
    }
  }

}
