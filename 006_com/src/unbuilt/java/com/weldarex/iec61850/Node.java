/*
 * Node is a Java handle on a native IEC 61850 model node. It holds the node's address and forwards
 * each call to a static method of TMW61850NativeJNI, passing that address and the wrapper itself.
 * Native results that are pointers come back wrapped without ownership, or as null when the
 * address is 0. A few public methods turn native arrays into ArrayLists, or read a string out of a
 * one-element array that the native side fills. The nested enums translate native integer codes
 * into constants and back.
 */
package com.weldarex.iec61850;

import java.util.ArrayList;

public class Node {
  /**
   * Address of the native node; every instance call passes it, and delete() sets it to 0.
   */
  private transient long swigCPtr;
  /**
   * True only when this wrapper must free the native node. It is protected so that subclass
   * delete() methods can clear it before calling up the chain.
   */
  protected transient boolean swigCMemOwn;

  protected Node(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(Node obj) {
    // A null wrapper maps to address 0, so the static helpers below can pass a null node through
    // to the native side.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @Override
  protected void finalize() {
    // Finalization goes through delete(); because delete() zeroes the address, an explicit
    // delete() followed by finalization frees the node only once.
    delete();
  }

  /**
   * It is synchronized so that an explicit delete() and the finalizer cannot both pass the address
   * check and free twice. The address is zeroed even when this wrapper does not own the node.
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

  /**
   * It fetches the native ExtRef array through GetExtRefsEx and adds each element to a new list
   * with getAt. If the native side returns no array (address 0), the result is an empty list, not
   * null.
   */
  public ArrayList<ExtRef> GetExtRefs(){
    ArrayList<ExtRef> aList = new ArrayList<>();

    ExtRefArray carray = this.GetExtRefsEx();
    if (carray == null) {
      return aList;
    }

    int i = 0;
    for (i = 0; i < carray.getSize(); i++) {
      aList.add(carray.getAt(i));
    }

    // The array wrapper is released only after every element has been added to the list.
    carray.delete();

    return aList;
  }

  /**
   * The native call writes the name into slot 0 of a one-element array. Its own return value is
   * ignored, so the result is null if the slot is never filled.
   */
  public String GetFullName(boolean includeLogicalDevice, char delim) {
    String fullName[] = new String[1];

    this.GetFullNameEx(fullName, includeLogicalDevice, delim);

    return fullName[0];
  }

  /**
   * It works like GetExtRefs: an empty list when there is no child array, otherwise one entry per
   * element returned by getAt. Unlike GetExtRefs, it does not call delete on the array wrapper.
   */
  public ArrayList<Node> GetChildren() {
    ArrayList<Node> ret = new ArrayList<>();

    NodeArray nodeArray = this.Children();
    if (nodeArray == null) {
      return ret;
    }

    int i = 0;
    for (i = 0; i < nodeArray.getSize(); i++) {
      ret.add(nodeArray.getAt(i));
    }

    return ret;
  }

  public static boolean IsNodeXMLDataType(Node node) {
    // It is static and uses getCPtr, so passing a null node sends address 0.
    return TMW61850NativeJNI.Node_IsNodeXMLDataType(getCPtr(node), node);
  }

  public static boolean IsNodeAControl(Node node) {
    return TMW61850NativeJNI.Node_IsNodeAControl(getCPtr(node), node);
  }

  public static boolean IsNodeADataSetControl(Node node) {
    return TMW61850NativeJNI.Node_IsNodeADataSetControl(getCPtr(node), node);
  }

  public void AssignCopyofChildrenFrom(Node node) {
    TMW61850NativeJNI.Node_AssignCopyofChildrenFrom(swigCPtr, this, Node.getCPtr(node), node);
  }

  public boolean IsChild(Node node) {
    return TMW61850NativeJNI.Node_IsChild(swigCPtr, this, Node.getCPtr(node), node);
  }

  public int AddChild(Node node) {
    return TMW61850NativeJNI.Node_AddChild(swigCPtr, this, Node.getCPtr(node), node);
  }

  /**
   * The index is passed to the native side as a long, unchanged.
   */
  public int AddChildAt(Node node, long index) {
    return TMW61850NativeJNI.Node_AddChildAt(swigCPtr, this, Node.getCPtr(node), node, index);
  }

  public int RemoveChild(Node node) {
    return TMW61850NativeJNI.Node_RemoveChild(swigCPtr, this, Node.getCPtr(node), node);
  }

  private NodeArray Children() {
    long cPtr = TMW61850NativeJNI.Node_Children(swigCPtr, this);
    // The wrapper is built with ownership false, so deleting it never frees the native child list.
    return (cPtr == 0) ? null : new NodeArray(cPtr, false);
  }

  public Node GetParent() {
    // The raw parent address goes to CreateNodeType instead of being wrapped here with new.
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

  public static String NodeStateToString(NodeState state) {
    // It sends the constant's integer code, so a null state throws NullPointerException.
    return TMW61850NativeJNI.Node_NodeStateToString(state.swigValue());
  }

  public NodeState GetNodeState() {
    // swigToEnum throws IllegalArgumentException if the native side returns a code that no
    // NodeState constant has.
    return NodeState.swigToEnum(TMW61850NativeJNI.Node_GetNodeState(swigCPtr, this));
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

  public ExtRefType GetExtRefType() {
    return ExtRefType.swigToEnum(TMW61850NativeJNI.Node_GetExtRefType(swigCPtr, this));
  }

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

  public static boolean ParseName(String fullName, StringArray pieces) {
    return TMW61850NativeJNI.Node_ParseName(fullName, StringArray.getCPtr(pieces), pieces);
  }

  public String GetInCompleteStateReasonText() {
    return TMW61850NativeJNI.Node_GetInCompleteStateReasonText(swigCPtr, this);
  }

  /**
   * None of these constants has an explicit value, so the no-argument constructor numbers them 0
   * to 6 in declaration order: State_Empty is 0 and State_Failed_PDUSize is 6.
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
     * Fast path: when the code is a valid index and the constant at that index carries that code,
     * it is returned directly. Otherwise it scans every constant, and it throws if none matches.
     */
    public static NodeState swigToEnum(int swigValue) {
      NodeState[] swigValues = NodeState.class.getEnumConstants();
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (NodeState swigEnum : swigValues)
        if (swigEnum.swigValue == swigValue)
          return swigEnum;
      throw new IllegalArgumentException("No enum " + NodeState.class + " with value " + swigValue);
    }

    private NodeState() {
      this.swigValue = SwigNext.next++;
    }

    /**
     * Setting next to the given value plus one lets a later constant without a value continue the
     * numbering from there.
     */
    private NodeState(int swigValue) {
      this.swigValue = swigValue;
      SwigNext.next = swigValue+1;
    }

    private NodeState(NodeState swigEnum) {
      this.swigValue = swigEnum.swigValue;
      SwigNext.next = this.swigValue+1;
    }

    private final int swigValue;

    /**
     * The counter sits in a nested class because an enum constructor may not read the enum's own
     * non-constant static fields.
     */
    private static class SwigNext {
      private static int next = 0;
    }
  }

  /**
   * The codes are 1, 2 and 4, not ordinals. So swigToEnum(1) finds ExtRefInfo_Indirect (code 2) at
   * index 1, fails the fast check and falls back to the scan, which returns ExtRefInfo_None.
   * swigToEnum(4) is not below the length of 3, so it goes straight to the scan.
   */
  public enum ExtRefType {
    ExtRefInfo_None(1),
    ExtRefInfo_Indirect(2),
    ExtRefInfo_Direct(4);

    public final int swigValue() {
      return swigValue;
    }

    public static ExtRefType swigToEnum(int swigValue) {
      ExtRefType[] swigValues = ExtRefType.class.getEnumConstants();
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (ExtRefType swigEnum : swigValues)
        if (swigEnum.swigValue == swigValue)
          return swigEnum;
      throw new IllegalArgumentException("No enum " + ExtRefType.class + " with value " + swigValue);
    }

    private ExtRefType() {
      this.swigValue = SwigNext.next++;
    }

    private ExtRefType(int swigValue) {
      this.swigValue = swigValue;
      SwigNext.next = swigValue+1;
    }

    private ExtRefType(ExtRefType swigEnum) {
      this.swigValue = swigEnum.swigValue;
      SwigNext.next = this.swigValue+1;
    }

    private final int swigValue;

    private static class SwigNext {
      private static int next = 0;
    }
  }

}
