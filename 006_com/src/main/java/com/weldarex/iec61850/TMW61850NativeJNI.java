package com.weldarex.iec61850;

/**
 * Static JNI entry points into the native IEC 61850 library. Every method is a thin binding: a
 * Java long carries the address of a native object, and the paired object argument (the jargN_
 * parameter) is passed alongside it so the Java wrapper stays reachable for the length of the
 * native call. Callers should go through the wrapper classes rather than invoke these directly,
 * because the raw pointers are only valid while the owning wrapper has not been deleted.
 */
public class TMW61850NativeJNI {
  static {
    // Runs once when the class is first loaded, before any native method can be called. The native
    // module must be initialised here because directors such as TMWBaseEvents rely on it to call
    // back into Java; moving this out of the static block would leave the first native call
    // unprepared.
    swig_module_init();
  }

  /**
   * Must be called before any other library call that depends on the native runtime, and balanced
   * by TMW61850Library_ShutdownLibrary. The flag is passed straight to native code.
   */
  public final static native void TMW61850Library_StartLibrary(boolean jarg1);
  public final static native void TMW61850Library_ShutdownLibrary();
  public final static native long new_BitString__SWIG_0(int jarg1);
  /**
   * Copy constructor: builds a new native BitString from the one at jarg1 and returns a fresh
   * pointer the caller owns and must later release with delete_BitString.
   */
  public final static native long new_BitString__SWIG_1(long jarg1, BitString jarg1_);
  public final static native long new_BitString__SWIG_2();
  /**
   * Frees the native object at jarg1. After this the pointer must not be passed to any other
   * method here; each pointer may be freed only once.
   */
  public final static native void delete_BitString(long jarg1);
  public final static native void BitString_Init(long jarg1, BitString jarg1_, int jarg2);
  public final static native int BitString_NumBits(long jarg1, BitString jarg1_);
  /**
   * Returns false when the bit cannot be set, so callers should check the result instead of
   * assuming the index was in range.
   */
  public final static native boolean BitString_SetBit(long jarg1, BitString jarg1_, int jarg2, boolean jarg3);
  public final static native boolean BitString_IsBitOn(long jarg1, BitString jarg1_, int jarg2);
  public final static native void BitString_ClearBits(long jarg1, BitString jarg1_);
  public final static native int BitString_GetUnusedBits(long jarg1, BitString jarg1_);
  /**
   * The String[] argument is an out-parameter filled by native code alongside the returned text,
   * so a one-element array should be passed in.
   */
  public final static native String BitString_AsStringEx(long jarg1, BitString jarg1_, String[] jarg2);
  public final static native boolean BitString_FromString(long jarg1, BitString jarg1_, String jarg2);
  /**
   * Returns a Java long because native unsigned values do not fit in a Java int. The value carries
   * bits only, so bit strings longer than a long can hold cannot round-trip through this and
   * BitString_SetFromInt.
   */
  public final static native long BitString_GetIntValue(long jarg1, BitString jarg1_);
  public final static native void BitString_SetFromInt(long jarg1, BitString jarg1_, long jarg2, long jarg3);
  public final static native long ByteArray_getSize(long jarg1, ByteArray jarg1_);
  public final static native void delete_ByteArray(long jarg1);
  public final static native long ByteArray_makeNewUcharArray();
  /**
   * Bytes travel as short because Java has no unsigned byte type; a value such as 255 stays 255
   * rather than wrapping to -1.
   */
  public final static native void ByteArray_add(long jarg1, ByteArray jarg1_, short jarg2);
  /**
   * The index is an int even though getSize returns a long. Sizes above Integer.MAX_VALUE cannot
   * be indexed through this call.
   */
  public final static native short ByteArray_getAt(long jarg1, ByteArray jarg1_, int jarg2);
  public final static native long StringArray_getSize(long jarg1, StringArray jarg1_);
  public final static native void delete_StringArray(long jarg1);
  public final static native long StringArray_makeNewStringArray();
  public final static native void StringArray_add(long jarg1, StringArray jarg1_, String jarg2);
  public final static native String StringArray_getAt(long jarg1, StringArray jarg1_, int jarg2);
  public final static native long new_StringArray();
  public final static native long IntArray_getSize(long jarg1, IntArray jarg1_);
  public final static native void delete_IntArray(long jarg1);
  public final static native long IntArray_makeNewIntArray();
  public final static native void IntArray_add(long jarg1, IntArray jarg1_, int jarg2);
  public final static native int IntArray_getAt(long jarg1, IntArray jarg1_, int jarg2);
  public final static native long DoubleArray_getSize(long jarg1, DoubleArray jarg1_);
  public final static native void delete_DoubleArray(long jarg1);
  public final static native long DoubleArray_makeNewDoubleArray();
  public final static native void DoubleArray_add(long jarg1, DoubleArray jarg1_, double jarg2);
  public final static native double DoubleArray_getAt(long jarg1, DoubleArray jarg1_, int jarg2);
  public final static native void TMWBaseLibrary_StartLibrary();
  public final static native void TMWBaseLibrary_ShutdownLibrary();
  public final static native void TMWBaseLibrary_ClockSynch();
  public final static native void TMWBaseLibrary_TraceMsg(int jarg1, int jarg2, String jarg3);
  public final static native void TMWBaseLibrary_TraceMsgEx(String jarg1, int jarg2, int jarg3, String jarg4);
  public final static native void TMWBaseLibrary_SetMirrorToLog(boolean jarg1);
  public final static native boolean TMWBaseLibrary_GetMirrorToLog();
  public final static native long TMWBaseLibrary_GetTraceLevelFilter();
  public final static native void TMWBaseLibrary_SetTraceLevelFilter(long jarg1);
  public final static native long TMWBaseLibrary_GetTraceCategoryFilter();
  public final static native void TMWBaseLibrary_SetTraceCategoryFilter(long jarg1);
  public final static native boolean TMWBaseLibrary_GetTraceClientRequestMessages();
  public final static native void TMWBaseLibrary_SetTraceClientRequestMessages(boolean jarg1);
  /**
   * Registers a TMWBaseEvents director so native trace output is delivered to Java through
   * OnTrace. The Java object has to stay reachable for as long as it is registered, or the native
   * side may call into a collected object.
   */
  public final static native void TMWBaseLibrary_RegisterTMWBaseEvents(long jarg1, TMWBaseEvents jarg1_);
  public final static native void delete_TMWBaseEvents(long jarg1);
  /**
   * Base implementation of the trace callback. Java subclasses override OnTrace, and the director
   * mechanism routes native calls to the override.
   */
  public final static native void TMWBaseEvents_OnTrace(long jarg1, TMWBaseEvents jarg1_, String jarg2, int jarg3, int jarg4, String jarg5);
  public final static native long new_TMWBaseEvents();
  /**
   * Binds a Java TMWBaseEvents object to its native director. mem_own says whether the Java side
   * owns the native memory, and weak_global selects a weak global reference so the binding itself
   * does not keep the Java object alive.
   */
  public final static native void TMWBaseEvents_director_connect(TMWBaseEvents obj, long cptr, boolean mem_own, boolean weak_global);
  /**
   * Moves ownership of the native director between Java and native code. When native code takes
   * ownership, the Java finalizer must no longer delete it.
   */
  public final static native void TMWBaseEvents_change_ownership(TMWBaseEvents obj, long cptr, boolean take_or_release);
  public final static native long DataObjectArray_getSize(long jarg1, DataObjectArray jarg1_);
  public final static native void delete_DataObjectArray(long jarg1);
  public final static native long DataObjectArray_makeNewDataObjectArray();
  /**
   * The added element is passed by pointer. Whether the array copies it or keeps a reference is
   * decided in native code, so the element's owner should not delete it while it may still be in
   * use.
   */
  public final static native void DataObjectArray_add(long jarg1, DataObjectArray jarg1_, long jarg2, DataObject jarg2_);
  /**
   * Returns a raw pointer to an element held by the array, not a new object. The wrapper built
   * from it must not delete it, and it becomes invalid once the array is freed.
   */
  public final static native long DataObjectArray_getAt(long jarg1, DataObjectArray jarg1_, int jarg2);
  public final static native long DataAttributeArray_getSize(long jarg1, DataAttributeArray jarg1_);
  public final static native void delete_DataAttributeArray(long jarg1);
  public final static native long DataAttributeArray_makeNewDataAttributeArray();
  public final static native void DataAttributeArray_add(long jarg1, DataAttributeArray jarg1_, long jarg2, DataAttribute jarg2_);
  public final static native long DataAttributeArray_getAt(long jarg1, DataAttributeArray jarg1_, int jarg2);
  public final static native long ReportControlArray_getSize(long jarg1, ReportControlArray jarg1_);
  public final static native void delete_ReportControlArray(long jarg1);
  public final static native long ReportControlArray_makeNewReportControlArray();
  public final static native void ReportControlArray_add(long jarg1, ReportControlArray jarg1_, long jarg2, ReportControl jarg2_);
  public final static native long ReportControlArray_getAt(long jarg1, ReportControlArray jarg1_, int jarg2);
  public final static native long GOOSEControlArray_getSize(long jarg1, GOOSEControlArray jarg1_);
  public final static native void delete_GOOSEControlArray(long jarg1);
  public final static native long GOOSEControlArray_makeNewGOOSEControlArray();
  public final static native void GOOSEControlArray_add(long jarg1, GOOSEControlArray jarg1_, long jarg2, GOOSEControl jarg2_);
  public final static native long GOOSEControlArray_getAt(long jarg1, GOOSEControlArray jarg1_, int jarg2);
  public final static native long InputsArray_getSize(long jarg1, InputsArray jarg1_);
  public final static native void delete_InputsArray(long jarg1);
  public final static native long InputsArray_makeNewInputsArray();
  public final static native void InputsArray_add(long jarg1, InputsArray jarg1_, long jarg2, Inputs jarg2_);
  public final static native long InputsArray_getAt(long jarg1, InputsArray jarg1_, int jarg2);
  public final static native long LogArray_getSize(long jarg1, LogArray jarg1_);
  public final static native void delete_LogArray(long jarg1);
  public final static native long LogArray_makeNewLogArray();
  public final static native void LogArray_add(long jarg1, LogArray jarg1_, long jarg2, Log jarg2_);
  public final static native long LogArray_getAt(long jarg1, LogArray jarg1_, int jarg2);
  public final static native long ServerArray_getSize(long jarg1, ServerArray jarg1_);
  public final static native void delete_ServerArray(long jarg1);
  public final static native long ServerArray_makeNewServerArray();
  public final static native void ServerArray_add(long jarg1, ServerArray jarg1_, long jarg2, Server jarg2_);
  public final static native long ServerArray_getAt(long jarg1, ServerArray jarg1_, int jarg2);
  public final static native long ServerControlPointArray_getSize(long jarg1, ServerControlPointArray jarg1_);
  public final static native void delete_ServerControlPointArray(long jarg1);
  public final static native long ServerControlPointArray_makeNewServerControlPointArray();
  public final static native void ServerControlPointArray_add(long jarg1, ServerControlPointArray jarg1_, long jarg2, ServerControlPoint jarg2_);
  public final static native long ServerControlPointArray_getAt(long jarg1, ServerControlPointArray jarg1_, int jarg2);
  public final static native long ClientControlPointArray_getSize(long jarg1, ClientControlPointArray jarg1_);
  public final static native void delete_ClientControlPointArray(long jarg1);
  public final static native long ClientControlPointArray_makeNewClientControlPointArray();
  public final static native void ClientControlPointArray_add(long jarg1, ClientControlPointArray jarg1_, long jarg2, ClientControlPoint jarg2_);
  public final static native long ClientControlPointArray_getAt(long jarg1, ClientControlPointArray jarg1_, int jarg2);
  public final static native long SettingControlArray_getSize(long jarg1, SettingControlArray jarg1_);
  public final static native void delete_SettingControlArray(long jarg1);
  public final static native long SettingControlArray_makeNewSettingControlArray();
  public final static native void SettingControlArray_add(long jarg1, SettingControlArray jarg1_, long jarg2, SettingControl jarg2_);
  public final static native long SettingControlArray_getAt(long jarg1, SettingControlArray jarg1_, int jarg2);
  public final static native long ClientLNArray_getSize(long jarg1, ClientLNArray jarg1_);
  public final static native void delete_ClientLNArray(long jarg1);
  public final static native long ClientLNArray_makeNewClientLNPointArray();
  public final static native void ClientLNArray_add(long jarg1, ClientLNArray jarg1_, long jarg2, ClientLN jarg2_);
  public final static native long ClientLNArray_getAt(long jarg1, ClientLNArray jarg1_, int jarg2);
  public final static native long LogControlArray_getSize(long jarg1, LogControlArray jarg1_);
  public final static native void delete_LogControlArray(long jarg1);
  public final static native long LogControlArray_makeNewLogControlArray();
  /**
   * Unlike most arrays here, LogControlArray and IEDConfigInfoArray expose a separate release
   * step. It is distinct from delete, so the native container can give up its elements without the
   * Java wrapper being destroyed.
   */
  public final static native void LogControlArray_release(long jarg1, LogControlArray jarg1_);
  public final static native void LogControlArray_add(long jarg1, LogControlArray jarg1_, long jarg2, LogControl jarg2_);
  public final static native long LogControlArray_getAt(long jarg1, LogControlArray jarg1_, int jarg2);
  public final static native long ExtRefArray_getSize(long jarg1, ExtRefArray jarg1_);
  public final static native void delete_ExtRefArray(long jarg1);
  public final static native long ExtRefArray_makeNewExtRefArray();
  public final static native void ExtRefArray_add(long jarg1, ExtRefArray jarg1_, long jarg2, ExtRef jarg2_);
  public final static native long ExtRefArray_getAt(long jarg1, ExtRefArray jarg1_, int jarg2);
  public final static native long NodeArray_getSize(long jarg1, NodeArray jarg1_);
  public final static native void delete_NodeArray(long jarg1);
  public final static native long NodeArray_makeNewNodeArray();
  public final static native void NodeArray_add(long jarg1, NodeArray jarg1_, long jarg2, Node jarg2_);
  public final static native long NodeArray_getAt(long jarg1, NodeArray jarg1_, int jarg2);
  public final static native long DataSetArray_getSize(long jarg1, DataSetArray jarg1_);
  public final static native void delete_DataSetArray(long jarg1);
  public final static native long DataSetArray_makeNewDataSetArray();
  public final static native void DataSetArray_add(long jarg1, DataSetArray jarg1_, long jarg2, DataSet jarg2_);
  public final static native long DataSetArray_getAt(long jarg1, DataSetArray jarg1_, int jarg2);
  public final static native long DataSetControlArray_getSize(long jarg1, DataSetControlArray jarg1_);
  public final static native void delete_DataSetControlArray(long jarg1);
  public final static native long DataSetControlArray_makeNewDataSetControlArray();
  public final static native void DataSetControlArray_add(long jarg1, DataSetControlArray jarg1_, long jarg2, DataSetControl jarg2_);
  public final static native long DataSetControlArray_getAt(long jarg1, DataSetControlArray jarg1_, int jarg2);
  public final static native long FileDirectoryInfoArray_getSize(long jarg1, FileDirectoryInfoArray jarg1_);
  public final static native void delete_FileDirectoryInfoArray(long jarg1);
  public final static native long FileDirectoryInfoArray_makeNewFileDirectoryInfoArray();
  public final static native void FileDirectoryInfoArray_add(long jarg1, FileDirectoryInfoArray jarg1_, long jarg2, FileDirectoryInfo jarg2_);
  public final static native long FileDirectoryInfoArray_getAt(long jarg1, FileDirectoryInfoArray jarg1_, int jarg2);
  public final static native long IEDNameArray_getSize(long jarg1, IEDNameArray jarg1_);
  public final static native void delete_IEDNameArray(long jarg1);
  public final static native long IEDNameArray_makeNewIEDNameArray();
  public final static native void IEDNameArray_add(long jarg1, IEDNameArray jarg1_, long jarg2, IEDName jarg2_);
  public final static native long IEDNameArray_getAt(long jarg1, IEDNameArray jarg1_, int jarg2);
  public final static native long IEDConfigInfoArray_getSize(long jarg1, IEDConfigInfoArray jarg1_);
  public final static native void delete_IEDConfigInfoArray(long jarg1);
  public final static native long IEDConfigInfoArray_makeNewIEDConfigInfoArray();
  public final static native void IEDConfigInfoArray_release(long jarg1, IEDConfigInfoArray jarg1_);
  public final static native void IEDConfigInfoArray_add(long jarg1, IEDConfigInfoArray jarg1_, long jarg2, IEDConfigInfo jarg2_);
  public final static native long IEDConfigInfoArray_getAt(long jarg1, IEDConfigInfoArray jarg1_, int jarg2);
  public final static native long EthernetADAPTERINFOArray_getSize(long jarg1, EthernetADAPTERINFOArray jarg1_);
  public final static native void delete_EthernetADAPTERINFOArray(long jarg1);
  public final static native long EthernetADAPTERINFOArray_makeNewADAPTERINFOArray();
  /**
   * The element type is the nested ADAPTERINFO class, and the factory is named
   * makeNewADAPTERINFOArray rather than following the class name.
   */
  public final static native void EthernetADAPTERINFOArray_add(long jarg1, EthernetADAPTERINFOArray jarg1_, long jarg2, EthernetAdapterConfig.ADAPTERINFO jarg2_);
  public final static native long EthernetADAPTERINFOArray_getAt(long jarg1, EthernetADAPTERINFOArray jarg1_, int jarg2);
  public final static native long ValueArray_getSize(long jarg1, ValueArray jarg1_);
  public final static native void delete_ValueArray(long jarg1);
  public final static native long ValueArray_makeNewValueArray();
  public final static native void ValueArray_add(long jarg1, ValueArray jarg1_, long jarg2, Value jarg2_);
  public final static native long ValueArray_getAt(long jarg1, ValueArray jarg1_, int jarg2);
  public final static native boolean Node_IsNodeXMLDataType(long jarg1, Node jarg1_);
  public final static native boolean Node_IsNodeAControl(long jarg1, Node jarg1_);
  public final static native boolean Node_IsNodeADataSetControl(long jarg1, Node jarg1_);
  public final static native void delete_Node(long jarg1);
  /**
   * Copies the children of jarg2 into jarg1. The source keeps its own children.
   */
  public final static native void Node_AssignCopyofChildrenFrom(long jarg1, Node jarg1_, long jarg2, Node jarg2_);
  public final static native boolean Node_IsChild(long jarg1, Node jarg1_, long jarg2, Node jarg2_);
  /**
   * The int result is a native status code, not a child count, so it should not be used as a
   * position.
   */
  public final static native int Node_AddChild(long jarg1, Node jarg1_, long jarg2, Node jarg2_);
  /**
   * The position is passed as a long and goes straight to native code.
   */
  public final static native int Node_AddChildAt(long jarg1, Node jarg1_, long jarg2, Node jarg2_, long jarg3);
  public final static native int Node_RemoveChild(long jarg1, Node jarg1_, long jarg2, Node jarg2_);
  public final static native long Node_Children(long jarg1, Node jarg1_);
  public final static native long Node_GetParent(long jarg1, Node jarg1_);
  public final static native void Node_SetParent(long jarg1, Node jarg1_, long jarg2, Node jarg2_);
  public final static native void Node_SetName(long jarg1, Node jarg1_, String jarg2);
  public final static native String Node_GetName(long jarg1, Node jarg1_);
  /**
   * Out-parameter form like the other AsStringEx calls; the boolean and char options are passed
   * straight to native code to control how the full path is built.
   */
  public final static native String Node_GetFullNameEx(long jarg1, Node jarg1_, String[] jarg2, boolean jarg3, char jarg4);
  public final static native String Node_GetLogicalDeviceName(long jarg1, Node jarg1_);
  public final static native long Node_GetRootNode(long jarg1, Node jarg1_);
  /**
   * Returns a pointer to the connection the node belongs to. It is not owned by the caller and
   * must not be deleted through this node.
   */
  public final static native long Node_GetConnection(long jarg1, Node jarg1_);
  /**
   * Static helper: converts a node state code, as returned by Node_GetNodeState, into text without
   * needing a node instance.
   */
  public final static native String Node_NodeStateToString(int jarg1);
  public final static native int Node_GetNodeState(long jarg1, Node jarg1_);
  public final static native String Node_GetOptionalMandatory(long jarg1, Node jarg1_);
  public final static native boolean Node_IsOptional(long jarg1, Node jarg1_);
  public final static native boolean Node_IsMandatory(long jarg1, Node jarg1_);
  public final static native String Node_GetDescription(long jarg1, Node jarg1_);
  public final static native void Node_SetDescription(long jarg1, Node jarg1_, String jarg2);
  public final static native String Node_GetMasterHelpText(long jarg1, Node jarg1_);
  public final static native int Node_GetNodeType(long jarg1, Node jarg1_);
  public final static native String Node_GetMapID(long jarg1, Node jarg1_);
  public final static native int Node_GetExtRefType(long jarg1, Node jarg1_);
  public final static native long Node_GetExtRefsEx(long jarg1, Node jarg1_);
  public final static native boolean Node_IsMarked(long jarg1, Node jarg1_);
  public final static native void Node_SetMarked(long jarg1, Node jarg1_, boolean jarg2);
  public final static native boolean Node_HasChildrenOfFC(long jarg1, Node jarg1_, String jarg2, boolean jarg3);
  public final static native long Node_GetAllFCs(long jarg1, Node jarg1_, boolean jarg2);
  public final static native long Node_GetLogicalNode(long jarg1, Node jarg1_);
  public final static native long Node_GetLogicalDevice(long jarg1, Node jarg1_);
  public final static native long Node_GetLPHDSimStVal(long jarg1, Node jarg1_);
  public final static native long Node_GetBehStVal(long jarg1, Node jarg1_);
  public final static native String Node_GetFC(long jarg1, Node jarg1_);
  /**
   * Static: splits a name into parts written into the supplied StringArray. Returns false if
   * parsing fails, and the array contents should then not be relied on.
   */
  public final static native boolean Node_ParseName(String jarg1, long jarg2, StringArray jarg2_);
  public final static native String Node_GetInCompleteStateReasonText(long jarg1, Node jarg1_);
  public final static native long new_DstAddress__SWIG_0();
  public final static native void delete_DstAddress(long jarg1);
  public final static native long new_DstAddress__SWIG_1(long jarg1, DstAddress jarg1_);
  public final static native void DstAddress_Clear(long jarg1, DstAddress jarg1_);
  /**
   * Returns a pointer to a ByteArray. Check the ownership rules before freeing it, since it may
   * belong to the DstAddress.
   */
  public final static native long DstAddress_GetMacAddress(long jarg1, DstAddress jarg1_);
  /**
   * Returns false when the given bytes are rejected as an address, and callers should treat the
   * address as unchanged in that case.
   */
  public final static native boolean DstAddress_SetMacAddress(long jarg1, DstAddress jarg1_, long jarg2, ByteArray jarg2_);
  public final static native String DstAddress_GetMacAddressAsStringEx(long jarg1, DstAddress jarg1_, String[] jarg2);
  public final static native boolean DstAddress_SetMacAddressFromString(long jarg1, DstAddress jarg1_, String jarg2);
  public final static native long DstAddress_GetIPAddress(long jarg1, DstAddress jarg1_);
  public final static native boolean DstAddress_SetIPAddress(long jarg1, DstAddress jarg1_, long jarg2, ByteArray jarg2_);
  public final static native String DstAddress_GetIPAddressAsStringEx(long jarg1, DstAddress jarg1_, String[] jarg2);
  /**
   * Unlike SetMacAddressFromString, this returns nothing, so a malformed IP string cannot be
   * detected from the call.
   */
  public final static native void DstAddress_SetIPAddressFromString(long jarg1, DstAddress jarg1_, String jarg2);
  public final static native long DstAddress_GetUDPPort(long jarg1, DstAddress jarg1_);
  public final static native void DstAddress_SetUDPPort(long jarg1, DstAddress jarg1_, long jarg2);
  public final static native long DstAddress_GetPriority(long jarg1, DstAddress jarg1_);
  public final static native void DstAddress_SetPriority(long jarg1, DstAddress jarg1_, long jarg2);
  public final static native long DstAddress_GetVID(long jarg1, DstAddress jarg1_);
  public final static native void DstAddress_SetVID(long jarg1, DstAddress jarg1_, long jarg2);
  public final static native String DstAddress_GetVIDAsStringEx(long jarg1, DstAddress jarg1_, String[] jarg2);
  /**
   * The extra int is a formatting or radix option passed to native parsing. A false return means
   * the string was not accepted.
   */
  public final static native boolean DstAddress_SetVIDFromString(long jarg1, DstAddress jarg1_, String jarg2, int jarg3);
  public final static native long DstAddress_GetAppID(long jarg1, DstAddress jarg1_);
  public final static native void DstAddress_SetAppID(long jarg1, DstAddress jarg1_, long jarg2);
  public final static native String DstAddress_GetAppIDAsStringEx(long jarg1, DstAddress jarg1_, String[] jarg2);
  public final static native boolean DstAddress_SetAppIDFromString(long jarg1, DstAddress jarg1_, String jarg2, int jarg3);
  public final static native void delete_FileDirectoryInfo(long jarg1);
  public final static native String FileDirectoryInfo_GetFileName(long jarg1, FileDirectoryInfo jarg1_);
  public final static native String FileDirectoryInfo_GetFileDate(long jarg1, FileDirectoryInfo jarg1_);
  /**
   * The size comes back as an int, so files larger than Integer.MAX_VALUE bytes cannot be reported
   * accurately.
   */
  public final static native int FileDirectoryInfo_GetFileSize(long jarg1, FileDirectoryInfo jarg1_);
  public final static native void delete_ClientMMSConfig(long jarg1);
  public final static native long ClientMMSConfig_GetMaxPDUSize(long jarg1, ClientMMSConfig jarg1_);
  public final static native void ClientMMSConfig_SetMaxPDUSize(long jarg1, ClientMMSConfig jarg1_, long jarg2);
  /**
   * The Negotiated getters report what was agreed with the peer after connecting, while the plain
   * setters only state what will be requested. Read these, not the requested values, once a
   * connection exists.
   */
  public final static native long ClientMMSConfig_GetNegotiatedMaxPDUSize(long jarg1, ClientMMSConfig jarg1_);
  public final static native long ClientMMSConfig_GetMaxServicesCalled(long jarg1, ClientMMSConfig jarg1_);
  public final static native void ClientMMSConfig_SetMaxServicesCalled(long jarg1, ClientMMSConfig jarg1_, long jarg2);
  public final static native long ClientMMSConfig_GetNegotiatedMaxServicesCalled(long jarg1, ClientMMSConfig jarg1_);
  public final static native long ClientMMSConfig_GetMaxServicesCalling(long jarg1, ClientMMSConfig jarg1_);
  public final static native void ClientMMSConfig_SetMaxServicesCalling(long jarg1, ClientMMSConfig jarg1_, long jarg2);
  public final static native long ClientMMSConfig_GetNegotiatedMaxServicesCalling(long jarg1, ClientMMSConfig jarg1_);
  public final static native long ClientMMSConfig_GetMaxNestingLevel(long jarg1, ClientMMSConfig jarg1_);
  public final static native void ClientMMSConfig_SetMaxNestingLevel(long jarg1, ClientMMSConfig jarg1_, long jarg2);
  public final static native long ClientMMSConfig_GetNegotiatedMaxNestingLevel(long jarg1, ClientMMSConfig jarg1_);
  /**
   * The version number is an int, unlike the other limits here, which are passed as long to carry
   * native unsigned values.
   */
  public final static native int ClientMMSConfig_GetVersionNumber(long jarg1, ClientMMSConfig jarg1_);
  public final static native void ClientMMSConfig_SetVersionNumber(long jarg1, ClientMMSConfig jarg1_, int jarg2);
  public final static native int ClientMMSConfig_GetNegotiatedVersionNumber(long jarg1, ClientMMSConfig jarg1_);
  public final static native void delete_ClientSevenLayerAddress(long jarg1);
  public final static native void ClientSevenLayerAddress_Clear(long jarg1, ClientSevenLayerAddress jarg1_);
}
