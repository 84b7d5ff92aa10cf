/*
 * Wraps a native IEC 61850 model tree node in a Java object that holds the node's native address
 * and an ownership flag, and forwards nearly every call to TMW61850NativeJNI with that address and
 * the wrapper itself. Navigation calls such as GetRootNode, GetLogicalNode or GetConnection return
 * non-owning wrappers, so dropping or deleting them never frees native memory. GetParent, and the
 * child entries read through NodeArray, go through CreateNodeType instead of a constructor.
 * GetChildren and GetExtRefs copy native arrays into Java lists, and GetFullName reads its text
 * through a one-slot output array.
 */
package com.weldarex.iec61850;

import java.util.ArrayList;

public class Node {
  /**
   * Native address of the wrapped node. Zero means it was released or never set, which is how
   * delete stays idempotent.
   */
  private transient long swigCPtr;
  /**
   * True only while this wrapper is responsible for freeing the native node. It is protected so
   * subclasses such as ProtNs can clear it in their own delete before calling up.
   */
  protected transient boolean swigCMemOwn;
  
  /**
   * Stores the handle as given. Every wrapper this class builds with new passes false, so those
   * wrappers never free what they point at.
   */
  protected Node(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  /**
   * Returns 0 for null, so methods taking a Node argument hand the native side a zero handle
   * instead of throwing here.
   */
  protected static long getCPtr(Node obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  /**
   * Garbage collection fallback only: an explicit delete releases owned memory at a known point
   * and turns this call into a no-op.
   */
  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }
  
  /**
   * Synchronized so two delete calls, or delete racing finalize, cannot free the same native node
   * twice. The ownership flag is cleared before the native free and the address zeroed afterwards,
   * so a second call sees zero and returns. A non-owning wrapper only has its address zeroed.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_Node(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  
  /*
   * Gets an array of extref nodes defined for this node
   * 
   * @return the array of extref nodes defined for this node
   */
  public ArrayList<ExtRef> GetExtRefs() {
  	ArrayList<ExtRef> aList = new ArrayList<ExtRef>();
  	// The array wrapper is non-owning. A null result means the native side returned address 0, and
  	// an empty list comes back.
  	ExtRefArray carray = this.GetExtRefsEx();
  	if (carray == null) {
  		return aList;
  	}
  	
  	int i = 0;
  	// getSize is a native call made on every loop pass, and each ExtRef from getAt is added in
  	// index order.
  	for (i = 0; i < carray.getSize(); i++){
  		aList.add(carray.getAt(i));
  	}
  	
  	// Because the wrapper was built with ownership false, delete here only zeroes its handle and
  	// does not free the native array.
  	carray.delete();
  	
  	return aList;
  }

  public String GetFullName(boolean includeLogicalDevice, char delim) {
    // The one-slot array acts as an output parameter for the native call. The String that
    // GetFullNameEx returns is ignored, and if the slot is never written the result is null.
    String[] fullName = new String[1];
    GetFullNameEx(fullName,includeLogicalDevice,delim);
    return fullName[0];
  }
  
  public ArrayList<Node> GetChildren() {
  	ArrayList<Node> ret = new ArrayList<Node>();
  	
  	// Returns an empty list when the native side gives address 0. Otherwise every element from
  	// NodeArray.getAt is copied over in order.
  	NodeArray nodeArray = this.Children();
  	if (nodeArray == null)
  		return ret;
  	
  	int i = 0;
  	for (i = 0; i < nodeArray.getSize(); i++) {
  		ret.add(nodeArray.getAt(i));
  	}
  	
  	return ret;
  }
  
  /**
   * These three tests are static and take the node as an argument, so a null node reaches the
   * native side as handle 0.
   */
  public static boolean IsNodeXMLDataType(Node node) {
    return TMW61850NativeJNI.Node_IsNodeXMLDataType(Node.getCPtr(node), node);
  }

  public static boolean IsNodeAControl(Node node) {
    return TMW61850NativeJNI.Node_IsNodeAControl(Node.getCPtr(node), node);
  }

  public static boolean IsNodeADataSetControl(Node node) {
    return TMW61850NativeJNI.Node_IsNodeADataSetControl(Node.getCPtr(node), node);
  }

  public void AssignCopyofChildrenFrom(Node node) {
    TMW61850NativeJNI.Node_AssignCopyofChildrenFrom(swigCPtr, this, Node.getCPtr(node), node);
  }

  public boolean IsChild(Node node) {
    return TMW61850NativeJNI.Node_IsChild(swigCPtr, this, Node.getCPtr(node), node);
  }

  /**
   * AddChild, AddChildAt and RemoveChild return the native int result unchanged, with no Java-side
   * check.
   */
  public int AddChild(Node node) {
    return TMW61850NativeJNI.Node_AddChild(swigCPtr, this, Node.getCPtr(node), node);
  }

  public int AddChildAt(Node node, long index) {
    return TMW61850NativeJNI.Node_AddChildAt(swigCPtr, this, Node.getCPtr(node), node, index);
  }

  public int RemoveChild(Node node) {
    return TMW61850NativeJNI.Node_RemoveChild(swigCPtr, this, Node.getCPtr(node), node);
  }

  /**
   * Only GetChildren uses this. Address 0 maps to null rather than to a wrapper.
   */
  private NodeArray Children() {
    long cPtr = TMW61850NativeJNI.Node_Children(swigCPtr, this);
    return (cPtr == 0) ? null : new NodeArray(cPtr, false);
  }

  public Node GetParent() {
    // The raw parent address is passed to CreateNodeType rather than to a Node constructor, so the
    // type of the returned wrapper is decided there.
    return TMW61850NativeJNI.CreateNodeType(TMW61850NativeJNI.Node_GetParent(swigCPtr, this));
  }

  public void SetParent(Node parent) {
    TMW61850NativeJNI.Node_SetParent(swigCPtr, this, Node.getCPtr(parent), parent);
  }

  public void SetName(String name) {
    TMW61850NativeJNI.Node_SetName(swigCPtr, this, name);
  }

  public String GetName() {
    return TMW61850NativeJNI.Node_GetName(swigCPtr, this);
  }

  /**
   * Private helper behind GetFullName. The native call writes into fullName[0].
   */
  private String GetFullNameEx(String[] fullName, boolean includeLogicalDevice, char delim) {
    return TMW61850NativeJNI.Node_GetFullNameEx(swigCPtr, this, fullName, includeLogicalDevice, delim);
  }

  public String GetLogicalDeviceName() {
    return TMW61850NativeJNI.Node_GetLogicalDeviceName(swigCPtr, this);
  }

  public i61850RootNode GetRootNode() {
    long cPtr = TMW61850NativeJNI.Node_GetRootNode(swigCPtr, this);
    return (cPtr == 0) ? null : new i61850RootNode(cPtr, false);
  }

  public ConnectionBase GetConnection() {
    long cPtr = TMW61850NativeJNI.Node_GetConnection(swigCPtr, this);
    return (cPtr == 0) ? null : new ConnectionBase(cPtr, false);
  }

  /**
   * Goes through state.swigValue(), so a null state throws NullPointerException before any native
   * call.
   */
  public static String NodeStateToString(Node.NodeState state) {
    return TMW61850NativeJNI.Node_NodeStateToString(state.swigValue());
  }

  /**
   * A native code outside 0 to 6 makes NodeState.swigToEnum throw IllegalArgumentException.
   */
  public Node.NodeState GetNodeState() {
    return Node.NodeState.swigToEnum(TMW61850NativeJNI.Node_GetNodeState(swigCPtr, this));
  }

  public String GetOptionalMandatory() {
    return TMW61850NativeJNI.Node_GetOptionalMandatory(swigCPtr, this);
  }

  public boolean IsOptional() {
    return TMW61850NativeJNI.Node_IsOptional(swigCPtr, this);
  }

  public boolean IsMandatory() {
    return TMW61850NativeJNI.Node_IsMandatory(swigCPtr, this);
  }

  public String GetDescription() {
    return TMW61850NativeJNI.Node_GetDescription(swigCPtr, this);
  }

  public void SetDescription(String desc) {
    TMW61850NativeJNI.Node_SetDescription(swigCPtr, this, desc);
  }

  public String GetMasterHelpText() {
    return TMW61850NativeJNI.Node_GetMasterHelpText(swigCPtr, this);
  }

  public i61850NodeType GetNodeType() {
    return i61850NodeType.swigToEnum(TMW61850NativeJNI.Node_GetNodeType(swigCPtr, this));
  }

  public String GetMapID() {
    return TMW61850NativeJNI.Node_GetMapID(swigCPtr, this);
  }

  /**
   * The native code must be 1, 2 or 4. Anything else throws in ExtRefType.swigToEnum.
   */
  public Node.ExtRefType GetExtRefType() {
    return Node.ExtRefType.swigToEnum(TMW61850NativeJNI.Node_GetExtRefType(swigCPtr, this));
  }

  /**
   * Private helper behind GetExtRefs. It returns null for address 0.
   */
  private ExtRefArray GetExtRefsEx() {
    long cPtr = TMW61850NativeJNI.Node_GetExtRefsEx(swigCPtr, this);
    return (cPtr == 0) ? null : new ExtRefArray(cPtr, false);
  }

  public boolean IsMarked() {
    return TMW61850NativeJNI.Node_IsMarked(swigCPtr, this);
  }

  public void SetMarked(boolean marked) {
    TMW61850NativeJNI.Node_SetMarked(swigCPtr, this, marked);
  }

  public boolean HasChildrenOfFC(String fcFilter, boolean refreshCache) {
    return TMW61850NativeJNI.Node_HasChildrenOfFC(swigCPtr, this, fcFilter, refreshCache);
  }

  /**
   * Null for address 0. Otherwise the StringArray is non-owning, so deleting it does not free the
   * native list.
   */
  public StringArray GetAllFCs(boolean refreshCache) {
    long cPtr = TMW61850NativeJNI.Node_GetAllFCs(swigCPtr, this, refreshCache);
    return (cPtr == 0) ? null : new StringArray(cPtr, false);
  }

  public LogicalNode GetLogicalNode() {
    long cPtr = TMW61850NativeJNI.Node_GetLogicalNode(swigCPtr, this);
    return (cPtr == 0) ? null : new LogicalNode(cPtr, false);
  }

  public LogicalDevice GetLogicalDevice() {
    long cPtr = TMW61850NativeJNI.Node_GetLogicalDevice(swigCPtr, this);
    return (cPtr == 0) ? null : new LogicalDevice(cPtr, false);
  }

  public DataAttribute GetLPHDSimStVal() {
    long cPtr = TMW61850NativeJNI.Node_GetLPHDSimStVal(swigCPtr, this);
    return (cPtr == 0) ? null : new DataAttribute(cPtr, false);
  }

  public DataAttribute GetBehStVal() {
    long cPtr = TMW61850NativeJNI.Node_GetBehStVal(swigCPtr, this);
    return (cPtr == 0) ? null : new DataAttribute(cPtr, false);
  }

  public String GetFC() {
    return TMW61850NativeJNI.Node_GetFC(swigCPtr, this);
  }

  public boolean IsNodeSameAsThis(Node node) {
    return TMW61850NativeJNI.Node_IsNodeSameAsThis(swigCPtr, this, Node.getCPtr(node), node);
  }

  public static boolean ParseName(String fullName, StringArray pieces) {
    return TMW61850NativeJNI.Node_ParseName(fullName, StringArray.getCPtr(pieces), pieces);
  }

  public String GetInCompleteStateReasonText() {
    return TMW61850NativeJNI.Node_GetInCompleteStateReasonText(swigCPtr, this);
  }

  /**
   * These constants take no arguments, so each one gets the next counter value in declaration
   * order. State_Empty is 0 and State_Failed_PDUSize is 6, matching their ordinals.
   */
  public enum NodeState {
    State_Empty,
    State_Building,
    State_Filling,
    State_Complete,
    State_InComplete,
    State_Failed,
    State_Failed_PDUSize;

    public final int swigValue() {
      return swigValue;
    }

    /**
     * The fast path indexes the constants array by the code and accepts the slot only if it holds
     * that same code. Otherwise a linear scan runs, and IllegalArgumentException is thrown if that
     * also fails. For NodeState every code from 0 to 6 hits the fast path.
     */
    public static Node.NodeState swigToEnum(int swigValue) {
      Node.NodeState[] swigValues = Node.NodeState.class.getEnumConstants();
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (Node.NodeState swigEnum : swigValues)
        if (swigEnum.swigValue == swigValue)
          return swigEnum;
      throw new IllegalArgumentException("No enum " + Node.NodeState.class + " with value " + swigValue);
    }

    @SuppressWarnings("unused")
    private NodeState() {
      // Post-increment: the constant takes the current counter value, and the next constant gets
      // one more.
      this.swigValue = NodeState.SwigNext.next++;
    }

    @SuppressWarnings("unused")
    private NodeState(int swigValue) {
      this.swigValue = swigValue;
      // Moves the counter one past the explicit code, so any later argument-less constant
      // continues from there.
      NodeState.SwigNext.next = swigValue+1;
    }

    @SuppressWarnings("unused")
    private NodeState(NodeState swigEnum) {
      this.swigValue = swigEnum.swigValue;
      NodeState.SwigNext.next = this.swigValue+1;
    }

    /**
     * A holder class is needed because an enum constructor may not read a non-constant static
     * field of its own enum. A static field of a nested class is allowed, and it starts at 0.
     */
    private static class SwigNext {
      private static int next = 0;
    }
    private final int swigValue;
  }


  /**
   * The explicit codes 1, 2 and 4 differ from the ordinals 0, 1 and 2, so swigToEnum often takes
   * the scan path.
   */
  public enum ExtRefType {
  ExtRefInfo_None(1),
  ExtRefInfo_Indirect(2),
  ExtRefInfo_Direct(4);


    public final int swigValue() {
      return swigValue;
    }

    /**
     * Example: code 1 is below length 3, but slot 1 holds ExtRefInfo_Indirect with code 2, so the
     * scan finds ExtRefInfo_None. Code 4 fails the length test and the scan finds
     * ExtRefInfo_Direct. Code 3 throws.
     */
    public static Node.ExtRefType swigToEnum(int swigValue) {
      Node.ExtRefType[] swigValues = Node.ExtRefType.class.getEnumConstants();
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (Node.ExtRefType swigEnum : swigValues)
        if (swigEnum.swigValue == swigValue)
          return swigEnum;
      throw new IllegalArgumentException("No enum " + Node.ExtRefType.class + " with value " + swigValue);
    }

    @SuppressWarnings("unused")
    private ExtRefType() {
      this.swigValue = ExtRefType.SwigNext.next++;
    }

    @SuppressWarnings("unused")
    private ExtRefType(int swigValue) {
      this.swigValue = swigValue;
      ExtRefType.SwigNext.next = swigValue+1;
    }

    @SuppressWarnings("unused")
    private ExtRefType(ExtRefType swigEnum) {
      this.swigValue = swigEnum.swigValue;
      ExtRefType.SwigNext.next = this.swigValue+1;
    }

    private static class SwigNext {
      private static int next = 0;
    }
    private final int swigValue;
  }

}
