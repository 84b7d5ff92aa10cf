/*
 * Declares the Java side of a JNI bridge to the native TMW61850 library as a long list of static
 * native methods, each taking a native object address as a long, usually followed by the Java
 * wrapper that holds it, and returning primitives, strings or further addresses as long. Parameter
 * types name the package's wrapper classes, and this class treats an address of zero as no object.
 * Besides the declarations it holds a loader for the native library and two factories that turn a
 * raw node address into the most specific wrapper class by asking the node for its type. It also
 * holds static bridge methods that turn the addresses and integer codes they receive into wrappers
 * and enum constants before calling the matching handler on a TMWBaseEvents, ServerEvents or
 * ClientEvents object. Every native method here, including the one in the static initializer,
 * needs the native library bound before its first call.
 */
package com.weldarex.iec61850;

public class TMW61850NativeJNI {
  static {
    swig_module_init();
  }

  /**
   * Neither call takes an object address, so neither is tied to one wrapped instance. The boolean
   * given to the start call is the only input, and its meaning is set natively. TMWBaseLibrary has
   * its own separate start and shutdown pair further down, with its own native entry points.
   */
  public final static native void TMW61850Library_StartLibrary(boolean jarg1);
  public final static native void TMW61850Library_ShutdownLibrary();
  /**
   * Three BitString constructors: one from an int, one copying an existing BitString, and one with
   * no arguments. Each returns the address of a new native object as a long. The numeric suffixes
   * keep the overloads apart as distinct names. The copy form takes both the source address and
   * the source wrapper, as most calls here do.
   */
  public final static native long new_BitString__SWIG_0(int jarg1);
  public final static native long new_BitString__SWIG_1(long jarg1, BitString jarg1_);
  public final static native long new_BitString__SWIG_2();
  /**
   * Takes only the address, with no wrapper beside it, so it can be called while holding nothing
   * but a raw long. Once an address has gone through a delete_ call, it must not be passed to any
   * other call in this class. The same rule holds for every delete_ declaration below.
   */
  public final static native void delete_BitString(long jarg1);
  /**
   * Init takes an int, the same parameter shape as the int constructor above, and acts on an
   * object that already exists instead of making a new one.
   */
  public final static native void BitString_Init(long jarg1, BitString jarg1_, int jarg2);
  /**
   * Bits are addressed by an int index, and NumBits also answers as int. SetBit returns a boolean,
   * so a caller that ignores it cannot tell whether the write was accepted. IsBitOn and SetBit
   * share the same index parameter, so a loop from 0 below NumBits() reads every position.
   */
  public final static native int BitString_NumBits(long jarg1, BitString jarg1_);
  public final static native boolean BitString_SetBit(long jarg1, BitString jarg1_, int jarg2, boolean jarg3);
  public final static native boolean BitString_IsBitOn(long jarg1, BitString jarg1_, int jarg2);
  public final static native void BitString_ClearBits(long jarg1, BitString jarg1_);
  /**
   * GetUnusedBits answers as int. It appears beside NumBits for code that maps the bit string onto
   * whole bytes.
   */
  public final static native int BitString_GetUnusedBits(long jarg1, BitString jarg1_);
  /**
   * Returns a String and also takes a String array. Java strings cannot be changed in place, so an
   * array element is the only way in this signature for native code to hand text back beyond the
   * return value. The same String[] pattern recurs in many later declarations whose names end in
   * Ex.
   */
  public final static native String BitString_AsStringEx(long jarg1, BitString jarg1_, String[] jarg2);
  /**
   * FromString returns a boolean. A false result is the only failure signal in the signature; no
   * exception type is declared.
   */
  public final static native boolean BitString_FromString(long jarg1, BitString jarg1_, String jarg2);
  /**
   * The integer view crosses as a long in both directions. SetFromInt takes two longs in a row,
   * and the compiler cannot catch a swap between arguments of the same type. The order used by
   * callers must match the native definition exactly.
   */
  public final static native long BitString_GetIntValue(long jarg1, BitString jarg1_);
  public final static native void BitString_SetFromInt(long jarg1, BitString jarg1_, long jarg2, long jarg3);
  /**
   * No ByteArray constructor is declared; makeNewUcharArray is the way shown to get a fresh native
   * byte array address. getSize answers as a long while getAt takes an int index. A loop that
   * narrows the size to int is correct only while the count stays within the int range.
   */
  public final static native long ByteArray_getSize(long jarg1, ByteArray jarg1_);
  public final static native void delete_ByteArray(long jarg1);
  public final static native long ByteArray_makeNewUcharArray();
  /**
   * Elements cross as short rather than byte. Java's byte is signed, so an unsigned value such as
   * 200 would read as -56 in a byte but stays 200 in a short. This keeps the range 0 to 255 usable
   * without masking with 0xFF. ByteArray addresses are passed to DstAddress MAC and IP setters,
   * octet string setters, ReportControl_SetOwner, ReportControlBuffered_SetEntryID and
   * Client_QueryLogAfter.
   */
  public final static native void ByteArray_add(long jarg1, ByteArray jarg1_, short jarg2);
  public final static native short ByteArray_getAt(long jarg1, ByteArray jarg1_, int jarg2);
  /**
   * StringArray has two creators, makeNewStringArray and new_StringArray, both returning an
   * address as long. They are separate native entry points, so a change made for one does not
   * carry over to the other. StringArray addresses are passed to Node_ParseName,
   * EthernetAdapterConfig_GetAllIPAddresses, i61850Base_LoadIEDNamesFromSCLEx,
   * GetSCLNameSpaceAttributes, ServerConfiguration_GetReadOnlyFCs and
   * IEDConfigInfo_SetClientIEDNamesEx.
   */
  public final static native long StringArray_getSize(long jarg1, StringArray jarg1_);
  public final static native void delete_StringArray(long jarg1);
  public final static native long StringArray_makeNewStringArray();
  public final static native void StringArray_add(long jarg1, StringArray jarg1_, String jarg2);
  public final static native String StringArray_getAt(long jarg1, StringArray jarg1_, int jarg2);
  public final static native long new_StringArray();
  /**
   * Same getSize, delete, makeNew, add and getAt shape as ByteArray, with elements as Java int.
   * Comparing the long size with an int loop counter is fine, because Java widens the int before
   * the comparison.
   */
  public final static native long IntArray_getSize(long jarg1, IntArray jarg1_);
  public final static native void delete_IntArray(long jarg1);
  public final static native long IntArray_makeNewIntArray();
  public final static native void IntArray_add(long jarg1, IntArray jarg1_, int jarg2);
  public final static native int IntArray_getAt(long jarg1, IntArray jarg1_, int jarg2);
  /**
   * The double version of the same container shape. Elements go in and come out as Java double
   * without narrowing in this signature.
   */
  public final static native long DoubleArray_getSize(long jarg1, DoubleArray jarg1_);
  public final static native void delete_DoubleArray(long jarg1);
  public final static native long DoubleArray_makeNewDoubleArray();
  public final static native void DoubleArray_add(long jarg1, DoubleArray jarg1_, double jarg2);
  public final static native double DoubleArray_getAt(long jarg1, DoubleArray jarg1_, int jarg2);
  /**
   * The TMWBaseLibrary start and shutdown pair takes no arguments at all, unlike
   * TMW61850Library_StartLibrary, which takes a boolean. ClockSynch likewise takes no address, so
   * it is not bound to any object.
   */
  public final static native void TMWBaseLibrary_StartLibrary();
  public final static native void TMWBaseLibrary_ShutdownLibrary();
  public final static native void TMWBaseLibrary_ClockSynch();
  /**
   * TraceMsg takes two ints and a message. TraceMsgEx adds a leading String, which gives it the
   * same argument shape that SwigDirector_TMWBaseEvents_OnTrace receives. There the two ints are
   * turned into TraceLevel and TraceCategory values through swigToEnum.
   */
  public final static native void TMWBaseLibrary_TraceMsg(int jarg1, int jarg2, String jarg3);
  public final static native void TMWBaseLibrary_TraceMsgEx(String jarg1, int jarg2, int jarg3, String jarg4);
  /**
   * A plain boolean setting with a matching getter. Neither side takes an object address, so the
   * value is shared across the whole process rather than held per connection.
   */
  public final static native void TMWBaseLibrary_SetMirrorToLog(boolean jarg1);
  public final static native boolean TMWBaseLibrary_GetMirrorToLog();
  /**
   * Both filters are read and written as long rather than int. This width differs from the int
   * level and category that TraceMsg takes, so a filter value is not directly interchangeable with
   * a single message level code.
   */
  public final static native long TMWBaseLibrary_GetTraceLevelFilter();
  public final static native void TMWBaseLibrary_SetTraceLevelFilter(long jarg1);
  public final static native long TMWBaseLibrary_GetTraceCategoryFilter();
  public final static native void TMWBaseLibrary_SetTraceCategoryFilter(long jarg1);
  /**
   * A process-wide boolean switch. The client side delivers request messages through
   * ClientEvents_ClientRequestMessageFunc further down.
   */
  public final static native boolean TMWBaseLibrary_GetTraceClientRequestMessages();
  public final static native void TMWBaseLibrary_SetTraceClientRequestMessages(boolean jarg1);
  /**
   * Takes both the address and the TMWBaseEvents wrapper of the handler to register. The handler
   * object must stay reachable from Java for as long as it should receive trace calls, since this
   * class holds no reference to it.
   */
  public final static native void TMWBaseLibrary_RegisterTMWBaseEvents(long jarg1, TMWBaseEvents jarg1_);
  /**
   * Both builders take an int code and a String array, and return a String. They are static in the
   * sense that matters: no object address is needed to turn a code into text.
   */
  public final static native String TMWBaseLibrary_BuildTraceLevelStringEx(int jarg1, String[] jarg2);
  public final static native String TMWBaseLibrary_BuildCategoryStringEx(int jarg1, String[] jarg2);
  /**
   * The TMWBaseEvents group: a destructor, the OnTrace call, a no-argument constructor, and two
   * calls that tie a Java object to its native address. director_connect takes the Java object
   * first and two booleans. change_ownership takes a single boolean to move ownership of the
   * native side one way or the other. Calling them on an object whose address has been deleted is
   * not valid.
   */
  public final static native void delete_TMWBaseEvents(long jarg1);
  public final static native void TMWBaseEvents_OnTrace(long jarg1, TMWBaseEvents jarg1_, String jarg2, int jarg3, int jarg4, String jarg5);
  public final static native long new_TMWBaseEvents();
  public final static native void TMWBaseEvents_director_connect(TMWBaseEvents obj, long cptr, boolean mem_own, boolean weak_global);
  public final static native void TMWBaseEvents_change_ownership(TMWBaseEvents obj, long cptr, boolean take_or_release);
  /**
   * First of many typed element arrays with the same five calls. add takes the element as both an
   * address and a wrapper. getAt takes an int index and returns an element address as long, which
   * a caller must wrap before use, with zero standing for no element. getSize answers as long.
   */
  public final static native long DataObjectArray_getSize(long jarg1, DataObjectArray jarg1_);
  public final static native void delete_DataObjectArray(long jarg1);
  public final static native long DataObjectArray_makeNewDataObjectArray();
  public final static native void DataObjectArray_add(long jarg1, DataObjectArray jarg1_, long jarg2, DataObject jarg2_);
  public final static native long DataObjectArray_getAt(long jarg1, DataObjectArray jarg1_, int jarg2);
  /**
   * DataAttributeArray follows the same five-call shape. getAt hands back a raw address, so code
   * that needs the concrete node class can pass it through CreateNodeType, which picks
   * DataAttribute by asking the node for its type.
   */
  public final static native long DataAttributeArray_getSize(long jarg1, DataAttributeArray jarg1_);
  public final static native void delete_DataAttributeArray(long jarg1);
  public final static native long DataAttributeArray_makeNewDataAttributeArray();
  public final static native void DataAttributeArray_add(long jarg1, DataAttributeArray jarg1_, long jarg2, DataAttribute jarg2_);
  public final static native long DataAttributeArray_getAt(long jarg1, DataAttributeArray jarg1_, int jarg2);
  /**
   * ReportControlArray follows the same five-call shape. An element address from getAt can be
   * given to CreateControlType, which returns a ReportControlBuffered or ReportControlUnBuffered
   * wrapper depending on the reported node type.
   */
  public final static native long ReportControlArray_getSize(long jarg1, ReportControlArray jarg1_);
  public final static native void delete_ReportControlArray(long jarg1);
  public final static native long ReportControlArray_makeNewReportControlArray();
  public final static native void ReportControlArray_add(long jarg1, ReportControlArray jarg1_, long jarg2, ReportControl jarg2_);
  public final static native long ReportControlArray_getAt(long jarg1, ReportControlArray jarg1_, int jarg2);
  /**
   * GOOSEControlArray follows the same shape. Its element addresses are of the kind
   * Client_SubscribeToGooseBlock and Client_UnSubscribeGooseBlock take, paired with a GOOSEControl
   * wrapper.
   */
  public final static native long GOOSEControlArray_getSize(long jarg1, GOOSEControlArray jarg1_);
  public final static native void delete_GOOSEControlArray(long jarg1);
  public final static native long GOOSEControlArray_makeNewGOOSEControlArray();
  public final static native void GOOSEControlArray_add(long jarg1, GOOSEControlArray jarg1_, long jarg2, GOOSEControl jarg2_);
  public final static native long GOOSEControlArray_getAt(long jarg1, GOOSEControlArray jarg1_, int jarg2);
  /**
   * InputsArray has the same five calls. Inputs is one of the node types CreateNodeType
   * recognizes, so a raw element address can be turned into an Inputs wrapper that way.
   */
  public final static native long InputsArray_getSize(long jarg1, InputsArray jarg1_);
  public final static native void delete_InputsArray(long jarg1);
  public final static native long InputsArray_makeNewInputsArray();
  public final static native void InputsArray_add(long jarg1, InputsArray jarg1_, long jarg2, Inputs jarg2_);
  public final static native long InputsArray_getAt(long jarg1, InputsArray jarg1_, int jarg2);
  /**
   * LogArray has the same five calls. Log element addresses are what Client_QueryLogByTime and
   * Client_QueryLogAfter take.
   */
  public final static native long LogArray_getSize(long jarg1, LogArray jarg1_);
  public final static native void delete_LogArray(long jarg1);
  public final static native long LogArray_makeNewLogArray();
  public final static native void LogArray_add(long jarg1, LogArray jarg1_, long jarg2, Log jarg2_);
  public final static native long LogArray_getAt(long jarg1, LogArray jarg1_, int jarg2);
  /**
   * ServerArray has the same five calls, with the element passed to add as a Server address and
   * wrapper.
   */
  public final static native long ServerArray_getSize(long jarg1, ServerArray jarg1_);
  public final static native void delete_ServerArray(long jarg1);
  public final static native long ServerArray_makeNewServerArray();
  public final static native void ServerArray_add(long jarg1, ServerArray jarg1_, long jarg2, Server jarg2_);
  public final static native long ServerArray_getAt(long jarg1, ServerArray jarg1_, int jarg2);
  /**
   * ServerControlPointArray has the same five calls. Its elements are the type that the
   * ServerEvents select, operate and cancel bridges wrap from raw addresses.
   */
  public final static native long ServerControlPointArray_getSize(long jarg1, ServerControlPointArray jarg1_);
  public final static native void delete_ServerControlPointArray(long jarg1);
  public final static native long ServerControlPointArray_makeNewServerControlPointArray();
  public final static native void ServerControlPointArray_add(long jarg1, ServerControlPointArray jarg1_, long jarg2, ServerControlPoint jarg2_);
  public final static native long ServerControlPointArray_getAt(long jarg1, ServerControlPointArray jarg1_, int jarg2);
  /**
   * ClientControlPointArray has the same five calls, with ClientControlPoint elements.
   */
  public final static native long ClientControlPointArray_getSize(long jarg1, ClientControlPointArray jarg1_);
  public final static native void delete_ClientControlPointArray(long jarg1);
  public final static native long ClientControlPointArray_makeNewClientControlPointArray();
  public final static native void ClientControlPointArray_add(long jarg1, ClientControlPointArray jarg1_, long jarg2, ClientControlPoint jarg2_);
  public final static native long ClientControlPointArray_getAt(long jarg1, ClientControlPointArray jarg1_, int jarg2);
  /**
   * SettingControlArray has the same five calls. SettingControl is also one of the four node types
   * CreateControlType can return.
   */
  public final static native long SettingControlArray_getSize(long jarg1, SettingControlArray jarg1_);
  public final static native void delete_SettingControlArray(long jarg1);
  public final static native long SettingControlArray_makeNewSettingControlArray();
  public final static native void SettingControlArray_add(long jarg1, SettingControlArray jarg1_, long jarg2, SettingControl jarg2_);
  public final static native long SettingControlArray_getAt(long jarg1, SettingControlArray jarg1_, int jarg2);
  /**
   * ClientLNArray has the same five calls, but its creator is named makeNewClientLNPointArray
   * rather than following the makeNew plus type name pattern the other arrays use.
   */
  public final static native long ClientLNArray_getSize(long jarg1, ClientLNArray jarg1_);
  public final static native void delete_ClientLNArray(long jarg1);
  public final static native long ClientLNArray_makeNewClientLNPointArray();
  public final static native void ClientLNArray_add(long jarg1, ClientLNArray jarg1_, long jarg2, ClientLN jarg2_);
  public final static native long ClientLNArray_getAt(long jarg1, ClientLNArray jarg1_, int jarg2);
  /**
   * LogControlArray has a release call in addition to delete. The two are separate native entry
   * points. A caller has to choose between them deliberately rather than treat release as another
   * name for delete.
   */
  public final static native long LogControlArray_getSize(long jarg1, LogControlArray jarg1_);
  public final static native void delete_LogControlArray(long jarg1);
  public final static native long LogControlArray_makeNewLogControlArray();
  public final static native void LogControlArray_release(long jarg1, LogControlArray jarg1_);
  public final static native void LogControlArray_add(long jarg1, LogControlArray jarg1_, long jarg2, LogControl jarg2_);
  public final static native long LogControlArray_getAt(long jarg1, LogControlArray jarg1_, int jarg2);
  /**
   * ExtRefArray has the same five calls. ExtRef is one of the node types CreateNodeType
   * recognizes.
   */
  public final static native long ExtRefArray_getSize(long jarg1, ExtRefArray jarg1_);
  public final static native void delete_ExtRefArray(long jarg1);
  public final static native long ExtRefArray_makeNewExtRefArray();
  public final static native void ExtRefArray_add(long jarg1, ExtRefArray jarg1_, long jarg2, ExtRef jarg2_);
  public final static native long ExtRefArray_getAt(long jarg1, ExtRefArray jarg1_, int jarg2);
  /**
   * NodeArray has the same five calls. Arrays built this way are what Client_ReadNodeArrayEx and
   * Client_WriteNodeArray take, together with a String argument.
   */
  public final static native long NodeArray_getSize(long jarg1, NodeArray jarg1_);
  public final static native void delete_NodeArray(long jarg1);
  public final static native long NodeArray_makeNewNodeArray();
  public final static native void NodeArray_add(long jarg1, NodeArray jarg1_, long jarg2, Node jarg2_);
  public final static native long NodeArray_getAt(long jarg1, NodeArray jarg1_, int jarg2);
  /**
   * DataSetArray has the same five calls. A filled DataSetArray is the argument
   * i61850RootNode_MarkDataSetsToKeep takes.
   */
  public final static native long DataSetArray_getSize(long jarg1, DataSetArray jarg1_);
  public final static native void delete_DataSetArray(long jarg1);
  public final static native long DataSetArray_makeNewDataSetArray();
  public final static native void DataSetArray_add(long jarg1, DataSetArray jarg1_, long jarg2, DataSet jarg2_);
  public final static native long DataSetArray_getAt(long jarg1, DataSetArray jarg1_, int jarg2);
  /**
   * DataSetControlArray has the same five calls. A filled DataSetControlArray is the argument
   * i61850RootNode_MarkControlBlocksToKeep takes.
   */
  public final static native long DataSetControlArray_getSize(long jarg1, DataSetControlArray jarg1_);
  public final static native void delete_DataSetControlArray(long jarg1);
  public final static native long DataSetControlArray_makeNewDataSetControlArray();
  public final static native void DataSetControlArray_add(long jarg1, DataSetControlArray jarg1_, long jarg2, DataSetControl jarg2_);
  public final static native long DataSetControlArray_getAt(long jarg1, DataSetControlArray jarg1_, int jarg2);
  /**
   * FileDirectoryInfoArray has the same five calls. It is the container Client_FileDirectoryEx
   * takes beside a directory string.
   */
  public final static native long FileDirectoryInfoArray_getSize(long jarg1, FileDirectoryInfoArray jarg1_);
  public final static native void delete_FileDirectoryInfoArray(long jarg1);
  public final static native long FileDirectoryInfoArray_makeNewFileDirectoryInfoArray();
  public final static native void FileDirectoryInfoArray_add(long jarg1, FileDirectoryInfoArray jarg1_, long jarg2, FileDirectoryInfo jarg2_);
  public final static native long FileDirectoryInfoArray_getAt(long jarg1, FileDirectoryInfoArray jarg1_, int jarg2);
  /**
   * IEDNameArray has the same five calls, with IEDName elements.
   */
  public final static native long IEDNameArray_getSize(long jarg1, IEDNameArray jarg1_);
  public final static native void delete_IEDNameArray(long jarg1);
  public final static native long IEDNameArray_makeNewIEDNameArray();
  public final static native void IEDNameArray_add(long jarg1, IEDNameArray jarg1_, long jarg2, IEDName jarg2_);
  public final static native long IEDNameArray_getAt(long jarg1, IEDNameArray jarg1_, int jarg2);
  /**
   * IEDConfigInfoArray, like LogControlArray, has a release call beside delete. A filled
   * IEDConfigInfoArray is what i61850Base_GetIEDConfigInfoFromSCL takes together with a file name.
   */
  public final static native long IEDConfigInfoArray_getSize(long jarg1, IEDConfigInfoArray jarg1_);
  public final static native void delete_IEDConfigInfoArray(long jarg1);
  public final static native long IEDConfigInfoArray_makeNewIEDConfigInfoArray();
  public final static native void IEDConfigInfoArray_release(long jarg1, IEDConfigInfoArray jarg1_);
  public final static native void IEDConfigInfoArray_add(long jarg1, IEDConfigInfoArray jarg1_, long jarg2, IEDConfigInfo jarg2_);
  public final static native long IEDConfigInfoArray_getAt(long jarg1, IEDConfigInfoArray jarg1_, int jarg2);
  /**
   * The element type here is the nested EthernetAdapterConfig.ADAPTERINFO. The creator name ends
   * in ADAPTERINFOArray without the Ethernet prefix the other calls in this group carry.
   */
  public final static native long EthernetADAPTERINFOArray_getSize(long jarg1, EthernetADAPTERINFOArray jarg1_);
  public final static native void delete_EthernetADAPTERINFOArray(long jarg1);
  public final static native long EthernetADAPTERINFOArray_makeNewADAPTERINFOArray();
  public final static native void EthernetADAPTERINFOArray_add(long jarg1, EthernetADAPTERINFOArray jarg1_, long jarg2, EthernetAdapterConfig.ADAPTERINFO jarg2_);
  public final static native long EthernetADAPTERINFOArray_getAt(long jarg1, EthernetADAPTERINFOArray jarg1_, int jarg2);
  /**
   * ValueArray has the same five calls, with Value elements.
   */
  public final static native long ValueArray_getSize(long jarg1, ValueArray jarg1_);
  public final static native void delete_ValueArray(long jarg1);
  public final static native long ValueArray_makeNewValueArray();
  public final static native void ValueArray_add(long jarg1, ValueArray jarg1_, long jarg2, Value jarg2_);
  public final static native long ValueArray_getAt(long jarg1, ValueArray jarg1_, int jarg2);
  /**
   * Three node kind predicates that take only the node address and wrapper and answer with a
   * boolean.
   */
  public final static native boolean Node_IsNodeXMLDataType(long jarg1, Node jarg1_);
  public final static native boolean Node_IsNodeAControl(long jarg1, Node jarg1_);
  public final static native boolean Node_IsNodeADataSetControl(long jarg1, Node jarg1_);
  /**
   * Deletes a native Node by address. A Node wrapper made by CreateNodeType or a bridge method
   * refers to a node owned elsewhere in the tree; passing that address here would free it out from
   * under its owner.
   */
  public final static native void delete_Node(long jarg1);
  /**
   * Child management takes a second node as both address and wrapper. AddChild, AddChildAt and
   * RemoveChild answer with an int status rather than a boolean. AddChildAt takes its position as
   * a long. AssignCopyofChildrenFrom returns nothing.
   */
  public final static native void Node_AssignCopyofChildrenFrom(long jarg1, Node jarg1_, long jarg2, Node jarg2_);
  public final static native boolean Node_IsChild(long jarg1, Node jarg1_, long jarg2, Node jarg2_);
  public final static native int Node_AddChild(long jarg1, Node jarg1_, long jarg2, Node jarg2_);
  public final static native int Node_AddChildAt(long jarg1, Node jarg1_, long jarg2, Node jarg2_, long jarg3);
  public final static native int Node_RemoveChild(long jarg1, Node jarg1_, long jarg2, Node jarg2_);
  /**
   * Children, GetParent and the other navigation getters return raw addresses. A parent address of
   * zero means no parent, as elsewhere in this class. Passing the result through CreateNodeType
   * yields the concrete wrapper class for that node.
   */
  public final static native long Node_Children(long jarg1, Node jarg1_);
  public final static native long Node_GetParent(long jarg1, Node jarg1_);
  public final static native void Node_SetParent(long jarg1, Node jarg1_, long jarg2, Node jarg2_);
  /**
   * The name is read and written as a plain String. GetFullNameEx adds a String array, a boolean
   * and a char to shape the full path, and returns the text as well.
   */
  public final static native void Node_SetName(long jarg1, Node jarg1_, String jarg2);
  public final static native String Node_GetName(long jarg1, Node jarg1_);
  public final static native String Node_GetFullNameEx(long jarg1, Node jarg1_, String[] jarg2, boolean jarg3, char jarg4);
  public final static native String Node_GetLogicalDeviceName(long jarg1, Node jarg1_);
  public final static native long Node_GetRootNode(long jarg1, Node jarg1_);
  public final static native long Node_GetConnection(long jarg1, Node jarg1_);
  /**
   * NodeStateToString takes only an int and no node, so it turns a state code into text without
   * any instance. GetNodeState returns such an int code for one node.
   */
  public final static native String Node_NodeStateToString(int jarg1);
  public final static native int Node_GetNodeState(long jarg1, Node jarg1_);
  /**
   * Four text getters and two predicates about a node's optional or mandatory standing. Each is
   * read-only, and only the description has a setter.
   */
  public final static native String Node_GetOptionalMandatory(long jarg1, Node jarg1_);
  public final static native boolean Node_IsOptional(long jarg1, Node jarg1_);
  public final static native boolean Node_IsMandatory(long jarg1, Node jarg1_);
  public final static native String Node_GetDescription(long jarg1, Node jarg1_);
  public final static native void Node_SetDescription(long jarg1, Node jarg1_, String jarg2);
  public final static native String Node_GetMasterHelpText(long jarg1, Node jarg1_);
  /**
   * The node type crosses the boundary as an int. CreateNodeType and CreateControlType branch on
   * GetNodeType() of a Node wrapper instead, comparing against i61850NodeType constants.
   */
  public final static native int Node_GetNodeType(long jarg1, Node jarg1_);
  public final static native String Node_GetMapID(long jarg1, Node jarg1_);
  /**
   * GetExtRefType answers as int and GetExtRefsEx as an address. The ExtRefArray declared above is
   * the container of that element type.
   */
  public final static native int Node_GetExtRefType(long jarg1, Node jarg1_);
  public final static native long Node_GetExtRefsEx(long jarg1, Node jarg1_);
  /**
   * A per-node marked flag with getter and setter. i61850RootNode_RemoveAllNonMarkedNodes and the
   * Mark methods on the root node further down work with the same notion of marking.
   */
  public final static native boolean Node_IsMarked(long jarg1, Node jarg1_);
  public final static native void Node_SetMarked(long jarg1, Node jarg1_, boolean jarg2);
  /**
   * HasChildrenOfFC takes the FC as a String plus a boolean. GetAllFCs takes only a boolean and
   * returns an address.
   */
  public final static native boolean Node_HasChildrenOfFC(long jarg1, Node jarg1_, String jarg2, boolean jarg3);
  public final static native long Node_GetAllFCs(long jarg1, Node jarg1_, boolean jarg2);
  /**
   * Each of these climbs from a node to a related node and returns its address. Zero means none
   * was found, so callers wrap the result only after checking it.
   */
  public final static native long Node_GetLogicalNode(long jarg1, Node jarg1_);
  public final static native long Node_GetLogicalDevice(long jarg1, Node jarg1_);
  public final static native long Node_GetLPHDSimStVal(long jarg1, Node jarg1_);
  public final static native long Node_GetBehStVal(long jarg1, Node jarg1_);
  public final static native String Node_GetFC(long jarg1, Node jarg1_);
  /**
   * ParseName takes no node: only the text to parse and a StringArray to receive its parts. The
   * boolean result is the way a failed parse shows up.
   */
  public final static native boolean Node_ParseName(String jarg1, long jarg2, StringArray jarg2_);
  public final static native String Node_GetInCompleteStateReasonText(long jarg1, Node jarg1_);
  /**
   * Compares two nodes given as address and wrapper pairs and returns a boolean. This differs from
   * comparing the Java wrappers with ==, because the factories and bridges in this class build a
   * fresh wrapper object on every call.
   */
  public final static native boolean Node_IsNodeSameAsThis(long jarg1, Node jarg1_, long jarg2, Node jarg2_);
  /**
   * DstAddress has a default constructor and a copy constructor, both returning the new address.
   * Clear takes only the object and returns nothing.
   */
  public final static native long new_DstAddress__SWIG_0();
  public final static native void delete_DstAddress(long jarg1);
  public final static native long new_DstAddress__SWIG_1(long jarg1, DstAddress jarg1_);
  public final static native void DstAddress_Clear(long jarg1, DstAddress jarg1_);
  /**
   * The MAC address is read as a ByteArray address and written from a ByteArray plus its wrapper,
   * with a boolean result. The string forms use the String[] pattern on read and a boolean result
   * on write. The IP address calls below mirror this shape.
   */
  public final static native long DstAddress_GetMacAddress(long jarg1, DstAddress jarg1_);
  public final static native boolean DstAddress_SetMacAddress(long jarg1, DstAddress jarg1_, long jarg2, ByteArray jarg2_);
  public final static native String DstAddress_GetMacAddressAsStringEx(long jarg1, DstAddress jarg1_, String[] jarg2);
  public final static native boolean DstAddress_SetMacAddressFromString(long jarg1, DstAddress jarg1_, String jarg2);
  public final static native long DstAddress_GetIPAddress(long jarg1, DstAddress jarg1_);
  public final static native boolean DstAddress_SetIPAddress(long jarg1, DstAddress jarg1_, long jarg2, ByteArray jarg2_);
  public final static native String DstAddress_GetIPAddressAsStringEx(long jarg1, DstAddress jarg1_, String[] jarg2);
  /**
   * Unlike SetMacAddressFromString, SetIPAddressFromString returns nothing, so a malformed IP
   * string gives the caller no result to test.
   */
  public final static native void DstAddress_SetIPAddressFromString(long jarg1, DstAddress jarg1_, String jarg2);
  /**
   * Port, priority, VID and AppID all cross as long. The FromString setters for VID and AppID take
   * an extra int alongside the text.
   */
  public final static native long DstAddress_GetUDPPort(long jarg1, DstAddress jarg1_);
  public final static native void DstAddress_SetUDPPort(long jarg1, DstAddress jarg1_, long jarg2);
  public final static native long DstAddress_GetPriority(long jarg1, DstAddress jarg1_);
  public final static native void DstAddress_SetPriority(long jarg1, DstAddress jarg1_, long jarg2);
  public final static native long DstAddress_GetVID(long jarg1, DstAddress jarg1_);
  public final static native void DstAddress_SetVID(long jarg1, DstAddress jarg1_, long jarg2);
  public final static native String DstAddress_GetVIDAsStringEx(long jarg1, DstAddress jarg1_, String[] jarg2);
  public final static native boolean DstAddress_SetVIDFromString(long jarg1, DstAddress jarg1_, String jarg2, int jarg3);
  public final static native long DstAddress_GetAppID(long jarg1, DstAddress jarg1_);
  public final static native void DstAddress_SetAppID(long jarg1, DstAddress jarg1_, long jarg2);
  public final static native String DstAddress_GetAppIDAsStringEx(long jarg1, DstAddress jarg1_, String[] jarg2);
  public final static native boolean DstAddress_SetAppIDFromString(long jarg1, DstAddress jarg1_, String jarg2, int jarg3);
  /**
   * Both converters are static in effect: they take a ByteArray and a String array but no
   * DstAddress. They can format any byte array without building an address object.
   */
  public final static native String DstAddress_ConvertMacAddressToString(long jarg1, ByteArray jarg1_, String[] jarg2);
  public final static native String DstAddress_ConvertIPAddressToString(long jarg1, ByteArray jarg1_, String[] jarg2);
  /**
   * FileDirectoryInfo is read-only here. The file name and date come back as strings, and the size
   * as an int, so sizes above Integer.MAX_VALUE cannot be represented in this signature.
   */
  public final static native void delete_FileDirectoryInfo(long jarg1);
  public final static native String FileDirectoryInfo_GetFileName(long jarg1, FileDirectoryInfo jarg1_);
  public final static native String FileDirectoryInfo_GetFileDate(long jarg1, FileDirectoryInfo jarg1_);
  public final static native int FileDirectoryInfo_GetFileSize(long jarg1, FileDirectoryInfo jarg1_);
  /**
   * Each MMS setting has a configured value with getter and setter, plus a separate read-only
   * Negotiated getter. The negotiated value is only read, never written from Java. Sizes and
   * counts cross as long, while the version number is an int.
   */
  public final static native void delete_ClientMMSConfig(long jarg1);
  public final static native long ClientMMSConfig_GetMaxPDUSize(long jarg1, ClientMMSConfig jarg1_);
  public final static native void ClientMMSConfig_SetMaxPDUSize(long jarg1, ClientMMSConfig jarg1_, long jarg2);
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
  public final static native int ClientMMSConfig_GetVersionNumber(long jarg1, ClientMMSConfig jarg1_);
  public final static native void ClientMMSConfig_SetVersionNumber(long jarg1, ClientMMSConfig jarg1_, int jarg2);
  public final static native int ClientMMSConfig_GetNegotiatedVersionNumber(long jarg1, ClientMMSConfig jarg1_);
  /**
   * The CBB support value goes both ways through a short array. The getter returns nothing and
   * writes into the array the caller supplies, so the caller owns and sizes that array.
   */
  public final static native void ClientMMSConfig_SetCBBSup(long jarg1, ClientMMSConfig jarg1_, short[] jarg2);
  public final static native void ClientMMSConfig_GetCBBSup(long jarg1, ClientMMSConfig jarg1_, short[] jarg2);
  /**
   * The client seven-layer address can be cleared as a whole, and Clear returns nothing.
   */
  public final static native void delete_ClientSevenLayerAddress(long jarg1);
  public final static native void ClientSevenLayerAddress_Clear(long jarg1, ClientSevenLayerAddress jarg1_);

  /**
   * Native method declarations that bridge the Java wrapper classes to the native library.
   */
  public final static native void ClientSevenLayerAddress_SetInclusionEx(long jarg1, ClientSevenLayerAddress jarg1_, long jarg2);
  /**
   * GetInclusion returns a long, matching the long that SetInclusionEx takes. A value read here
   * can be written back unchanged.
   */
  public final static native long ClientSevenLayerAddress_GetInclusion(long jarg1, ClientSevenLayerAddress jarg1_);
  /**
   * The server application title, invoke IDs, qualifier and selectors each have a getter and
   * setter. Titles and selectors cross as String and the numeric parts as int. The client-side
   * values that follow have the same shape.
   */
  public final static native String ClientSevenLayerAddress_GetServerAPTitle(long jarg1, ClientSevenLayerAddress jarg1_);
  public final static native void ClientSevenLayerAddress_SetServerAPTitle(long jarg1, ClientSevenLayerAddress jarg1_, String jarg2);
  public final static native int ClientSevenLayerAddress_GetServerAPInvokeID(long jarg1, ClientSevenLayerAddress jarg1_);
  public final static native void ClientSevenLayerAddress_SetServerAPInvokeID(long jarg1, ClientSevenLayerAddress jarg1_, int jarg2);
  public final static native int ClientSevenLayerAddress_GetServerAEInvokeID(long jarg1, ClientSevenLayerAddress jarg1_);
  public final static native void ClientSevenLayerAddress_SetServerAEInvokeID(long jarg1, ClientSevenLayerAddress jarg1_, int jarg2);
  public final static native int ClientSevenLayerAddress_GetServerAEQual(long jarg1, ClientSevenLayerAddress jarg1_);
  public final static native void ClientSevenLayerAddress_SetServerAEQual(long jarg1, ClientSevenLayerAddress jarg1_, int jarg2);
  public final static native String ClientSevenLayerAddress_GetServerTSel(long jarg1, ClientSevenLayerAddress jarg1_);
  public final static native void ClientSevenLayerAddress_SetServerTSel(long jarg1, ClientSevenLayerAddress jarg1_, String jarg2);
  public final static native String ClientSevenLayerAddress_GetServerPSel(long jarg1, ClientSevenLayerAddress jarg1_);
  public final static native void ClientSevenLayerAddress_SetServerPSel(long jarg1, ClientSevenLayerAddress jarg1_, String jarg2);
  public final static native String ClientSevenLayerAddress_GetServerSSel(long jarg1, ClientSevenLayerAddress jarg1_);
  public final static native void ClientSevenLayerAddress_SetServerSSel(long jarg1, ClientSevenLayerAddress jarg1_, String jarg2);
  public final static native String ClientSevenLayerAddress_GetClientTSel(long jarg1, ClientSevenLayerAddress jarg1_);
  public final static native void ClientSevenLayerAddress_SetClientTSel(long jarg1, ClientSevenLayerAddress jarg1_, String jarg2);
  public final static native String ClientSevenLayerAddress_GetClientPSel(long jarg1, ClientSevenLayerAddress jarg1_);
  public final static native void ClientSevenLayerAddress_SetClientPSel(long jarg1, ClientSevenLayerAddress jarg1_, String jarg2);
  public final static native String ClientSevenLayerAddress_GetClientSSel(long jarg1, ClientSevenLayerAddress jarg1_);
  public final static native void ClientSevenLayerAddress_SetClientSSel(long jarg1, ClientSevenLayerAddress jarg1_, String jarg2);
  public final static native int ClientSevenLayerAddress_GetClientAPInvokeID(long jarg1, ClientSevenLayerAddress jarg1_);
  public final static native void ClientSevenLayerAddress_SetClientAPInvokeID(long jarg1, ClientSevenLayerAddress jarg1_, int jarg2);
  public final static native int ClientSevenLayerAddress_GetClientAEInvokeID(long jarg1, ClientSevenLayerAddress jarg1_);
  public final static native void ClientSevenLayerAddress_SetClientAEInvokeID(long jarg1, ClientSevenLayerAddress jarg1_, int jarg2);
  public final static native int ClientSevenLayerAddress_GetClientAEQual(long jarg1, ClientSevenLayerAddress jarg1_);
  public final static native void ClientSevenLayerAddress_SetClientAEQual(long jarg1, ClientSevenLayerAddress jarg1_, int jarg2);
  public final static native String ClientSevenLayerAddress_GetClientAPTitle(long jarg1, ClientSevenLayerAddress jarg1_);
  public final static native void ClientSevenLayerAddress_SetClientAPTitle(long jarg1, ClientSevenLayerAddress jarg1_, String jarg2);

  /**
   * EthernetAdapterConfig has default and copy constructors. The nested ADAPTERINFO exposes only
   * its description and name, and has its own destructor.
   */
  public final static native long new_EthernetAdapterConfig__SWIG_0();
  public final static native void delete_EthernetAdapterConfig(long jarg1);
  public final static native long new_EthernetAdapterConfig__SWIG_1(long jarg1, EthernetAdapterConfig jarg1_);
  public final static native String EthernetAdapterConfig_ADAPTERINFO_GetDescription(long jarg1, EthernetAdapterConfig.ADAPTERINFO jarg1_);
  public final static native String EthernetAdapterConfig_ADAPTERINFO_GetName(long jarg1, EthernetAdapterConfig.ADAPTERINFO jarg1_);
  public final static native void delete_EthernetAdapterConfig_ADAPTERINFO(long jarg1);
  /**
   * GetEthernetAdaptersEx takes no arguments at all, so it can list adapters before any
   * configuration object exists. It returns an address, and the EthernetADAPTERINFOArray above
   * holds elements of the ADAPTERINFO type.
   */
  public final static native long EthernetAdapterConfig_GetEthernetAdaptersEx();
  /**
   * The GOOSE adapter can be set in two ways. The first takes an ADAPTERINFO as address and
   * wrapper and returns nothing. The second takes a String and returns a boolean, which is then
   * the only way to learn whether the name was accepted.
   */
  public final static native void EthernetAdapterConfig_SetGOOSEAdapter__SWIG_0(long jarg1, EthernetAdapterConfig jarg1_, long jarg2, EthernetAdapterConfig.ADAPTERINFO jarg2_);
  public final static native boolean EthernetAdapterConfig_SetGOOSEAdapter__SWIG_1(long jarg1, EthernetAdapterConfig jarg1_, String jarg2);
  public final static native String EthernetAdapterConfig_GetGOOSEAdapter(long jarg1, EthernetAdapterConfig jarg1_);
  /**
   * The routable GOOSE IP address and port each have a setter and getter; the address is a String
   * and the port an int.
   */
  public final static native void EthernetAdapterConfig_SetRoutableGOOSEIPAddress(long jarg1, EthernetAdapterConfig jarg1_, String jarg2);
  public final static native String EthernetAdapterConfig_GetRoutableGOOSEIPAddress(long jarg1, EthernetAdapterConfig jarg1_);
  /**
   * Adapter info for GOOSE and for SAV comes back as addresses, so a zero result has to be checked
   * before wrapping.
   */
  public final static native long EthernetAdapterConfig_GetGOOSEAdapterInfo(long jarg1, EthernetAdapterConfig jarg1_);
  public final static native long EthernetAdapterConfig_GetSAVAdapterInfo(long jarg1, EthernetAdapterConfig jarg1_);
  public final static native void EthernetAdapterConfig_SetRoutableGOOSEPort(long jarg1, EthernetAdapterConfig jarg1_, int jarg2);
  public final static native int EthernetAdapterConfig_GetRoutableGOOSEPort(long jarg1, EthernetAdapterConfig jarg1_);
  /**
   * GetAllIPAddresses takes only a StringArray, with no configuration object, and fills nothing
   * else visible.
   */
  public final static native void EthernetAdapterConfig_GetAllIPAddresses(long jarg1, StringArray jarg1_);
  /**
   * Routable GOOSE and SAV entries are added and removed by a String and an int pair. A remove
   * call has to give the same pair that was added.
   */
  public final static native void EthernetAdapterConfig_AddRoutableGOOSEAddress(long jarg1, EthernetAdapterConfig jarg1_, String jarg2, int jarg3);
  public final static native void EthernetAdapterConfig_RemoveRoutableGOOSEAddress(long jarg1, EthernetAdapterConfig jarg1_, String jarg2, int jarg3);
  public final static native void EthernetAdapterConfig_AddRoutableSAVAddress(long jarg1, EthernetAdapterConfig jarg1_, String jarg2, int jarg3);
  public final static native void EthernetAdapterConfig_RemoveRoutableSAVAddress(long jarg1, EthernetAdapterConfig jarg1_, String jarg2, int jarg3);

  /**
   * DateTime has default and copy constructors. IsNULL, UTCNow and Clear act on one existing
   * object.
   */
  public final static native long new_DateTime__SWIG_0();
  public final static native void delete_DateTime(long jarg1);
  public final static native long new_DateTime__SWIG_1(long jarg1, DateTime jarg1_);
  public final static native boolean DateTime_IsNULL(long jarg1, DateTime jarg1_);
  public final static native void DateTime_UTCNow(long jarg1, DateTime jarg1_);
  public final static native void DateTime_Clear(long jarg1, DateTime jarg1_);
  /**
   * SetTime takes eight longs in one call. The getters and setters below read and write year,
   * month, day, hour, minute, second, millisecond and microsecond one field at a time, also as
   * long. Because all eight arguments share a type, a wrong order compiles without any warning.
   */
  public final static native void DateTime_SetTime(long jarg1, DateTime jarg1_, long jarg2, long jarg3, long jarg4, long jarg5, long jarg6, long jarg7, long jarg8, long jarg9);
  public final static native long DateTime_GetYear(long jarg1, DateTime jarg1_);
  public final static native void DateTime_SetYear(long jarg1, DateTime jarg1_, long jarg2);
  public final static native long DateTime_GetMonth(long jarg1, DateTime jarg1_);
  public final static native void DateTime_SetMonth(long jarg1, DateTime jarg1_, long jarg2);
  public final static native long DateTime_GetDay(long jarg1, DateTime jarg1_);
  public final static native void DateTime_SetDay(long jarg1, DateTime jarg1_, long jarg2);
  public final static native long DateTime_GetHour(long jarg1, DateTime jarg1_);
  public final static native void DateTime_SetHour(long jarg1, DateTime jarg1_, long jarg2);
  public final static native long DateTime_GetMinute(long jarg1, DateTime jarg1_);
  public final static native void DateTime_SetMinute(long jarg1, DateTime jarg1_, long jarg2);
  public final static native long DateTime_GetSecond(long jarg1, DateTime jarg1_);
  public final static native void DateTime_SetSecond(long jarg1, DateTime jarg1_, long jarg2);
  public final static native long DateTime_GetMillSec(long jarg1, DateTime jarg1_);
  public final static native void DateTime_SetMillSec(long jarg1, DateTime jarg1_, long jarg2);
  public final static native long DateTime_GetMicroSec(long jarg1, DateTime jarg1_);
  public final static native void DateTime_SetMicroSec(long jarg1, DateTime jarg1_, long jarg2);
  /**
   * Three boolean time quality flags, each with its own getter and setter. The accuracy mask, bit
   * count and unspecified check below are read and written as int or boolean.
   */
  public final static native boolean DateTime_GetLeapSecondKnown(long jarg1, DateTime jarg1_);
  public final static native void DateTime_SetLeapSecondKnown(long jarg1, DateTime jarg1_, boolean jarg2);
  public final static native boolean DateTime_GetClockFailure(long jarg1, DateTime jarg1_);
  public final static native void DateTime_SetClockFailure(long jarg1, DateTime jarg1_, boolean jarg2);
  public final static native boolean DateTime_GetClockNotSynchronized(long jarg1, DateTime jarg1_);
  public final static native void DateTime_SetClockNotSynchronized(long jarg1, DateTime jarg1_, boolean jarg2);
  public final static native int DateTime_GetBitsOfAccuracyMask(long jarg1, DateTime jarg1_);
  public final static native void DateTime_SetBitsOfAccuracyMask(long jarg1, DateTime jarg1_, int jarg2);
  public final static native int DateTime_GetBitsOfAccuracy(long jarg1, DateTime jarg1_);
  public final static native void DateTime_SetBitsofAccuracy(long jarg1, DateTime jarg1_, int jarg2);
  public final static native boolean DateTime_GetBitsOfAccuracyUnspecified(long jarg1, DateTime jarg1_);
  /**
   * GetDateTimeAsStringEx uses the String[] pattern with an extra boolean. SetDateTimeFromString
   * returns a boolean for failed parses.
   */
  public final static native String DateTime_GetDateTimeAsStringEx(long jarg1, DateTime jarg1_, String[] jarg2, boolean jarg3);
  public final static native boolean DateTime_SetDateTimeFromString(long jarg1, DateTime jarg1_, String jarg2);
  /**
   * Time in milliseconds crosses as a Java long both ways. If the count is taken from 1970 as the
   * names say, System.currentTimeMillis() supplies a value in the same form.
   */
  public final static native long DateTime_GetTimeInMilliSecondsSince1970(long jarg1, DateTime jarg1_);
  public final static native void DateTime_SetTimeFromMilliSecondsSince1970(long jarg1, DateTime jarg1_, long jarg2);

  /**
   * Quality has default and copy constructors. Each validity setter takes no argument and selects
   * one state, instead of switching a flag on or off. The four validity predicates each test one
   * state.
   */
  public final static native long new_Quality__SWIG_0();
  public final static native void delete_Quality(long jarg1);
  public final static native long new_Quality__SWIG_1(long jarg1, Quality jarg1_);
  public final static native boolean Quality_IsValidityGood(long jarg1, Quality jarg1_);
  public final static native void Quality_SetValidityGood(long jarg1, Quality jarg1_);
  public final static native boolean Quality_IsValidityInvalid(long jarg1, Quality jarg1_);
  public final static native void Quality_SetValidityInvalid(long jarg1, Quality jarg1_);
  public final static native boolean Quality_IsValidityReserved(long jarg1, Quality jarg1_);
  public final static native void Quality_SetValidityReserved(long jarg1, Quality jarg1_);
  public final static native boolean Quality_IsValidityQuestionable(long jarg1, Quality jarg1_);
  public final static native void Quality_SetValidityQuestionable(long jarg1, Quality jarg1_);
  /**
   * Each detail flag has a getter and a boolean setter, so flags can be switched on and off one at
   * a time. This differs from the validity setters above, which take no argument.
   */
  public final static native boolean Quality_IsOverflow(long jarg1, Quality jarg1_);
  public final static native void Quality_SetOverflow(long jarg1, Quality jarg1_, boolean jarg2);
  public final static native boolean Quality_IsOutOfRange(long jarg1, Quality jarg1_);
  public final static native void Quality_SetOutOfRange(long jarg1, Quality jarg1_, boolean jarg2);
  public final static native boolean Quality_IsBadReference(long jarg1, Quality jarg1_);
  public final static native void Quality_SetBadReference(long jarg1, Quality jarg1_, boolean jarg2);
  public final static native boolean Quality_IsOscillatory(long jarg1, Quality jarg1_);
  public final static native void Quality_SetOscillatory(long jarg1, Quality jarg1_, boolean jarg2);
  public final static native boolean Quality_IsFailure(long jarg1, Quality jarg1_);
  public final static native void Quality_SetFailure(long jarg1, Quality jarg1_, boolean jarg2);
  public final static native boolean Quality_IsOldData(long jarg1, Quality jarg1_);
  public final static native void Quality_SetOldData(long jarg1, Quality jarg1_, boolean jarg2);
  public final static native boolean Quality_IsInconsistent(long jarg1, Quality jarg1_);
  public final static native void Quality_SetInconsistent(long jarg1, Quality jarg1_, boolean jarg2);
  public final static native boolean Quality_IsInaccurate(long jarg1, Quality jarg1_);
  public final static native void Quality_SetInaccurate(long jarg1, Quality jarg1_, boolean jarg2);
  /**
   * Source and test or blocked markers. SetSourceProcess and SetSourceSubstituted take no
   * argument, like the validity setters, while SetTest and SetOperatorBlocked take a boolean.
   */
  public final static native boolean Quality_IsSourceProcess(long jarg1, Quality jarg1_);
  public final static native void Quality_SetSourceProcess(long jarg1, Quality jarg1_);
  public final static native boolean Quality_IsSourceSubstituted(long jarg1, Quality jarg1_);
  public final static native void Quality_SetSourceSubstituted(long jarg1, Quality jarg1_);
  public final static native boolean Quality_IsTest(long jarg1, Quality jarg1_);
  public final static native void Quality_SetTest(long jarg1, Quality jarg1_, boolean jarg2);
  public final static native boolean Quality_IsOperatorBlocked(long jarg1, Quality jarg1_);
  public final static native void Quality_SetOperatorBlocked(long jarg1, Quality jarg1_, boolean jarg2);
  /**
   * Clear resets the whole object in one call. The string pair follows the usual pattern: String[]
   * plus String return for output, and a boolean result for parsing.
   */
  public final static native void Quality_Clear(long jarg1, Quality jarg1_);
  public final static native String Quality_GetQualityAsStringEx(long jarg1, Quality jarg1_, String[] jarg2);
  public final static native boolean Quality_SetQualityFromString(long jarg1, Quality jarg1_, String jarg2);

  /**
   * Value has three constructors: from two ints, with no arguments, and as a copy. The two ints
   * match the shape of Value_SetType's two ints, so code that changes one should keep the other in
   * step.
   */
  public final static native long new_Value__SWIG_0(int jarg1, int jarg2);
  public final static native long new_Value__SWIG_1();
  public final static native void delete_Value(long jarg1);
  public final static native long new_Value__SWIG_2(long jarg1, Value jarg1_);
  /**
   * CopyValue writes into the first Value from the second, both given as address and wrapper. The
   * argument order decides which side gets overwritten.
   */
  public final static native void Value_CopyValue(long jarg1, Value jarg1_, long jarg2, Value jarg2_);
  /**
   * IsNull and HasValue are separate native checks. CanConvertTo takes a type code as int. The Is
   * predicates below each test one value kind and take only the object.
   */
  public final static native boolean Value_IsNull(long jarg1, Value jarg1_);
  public final static native boolean Value_HasValue(long jarg1, Value jarg1_);
  public final static native boolean Value_CanConvertTo(long jarg1, Value jarg1_, int jarg2);
  public final static native boolean Value_IsEnum(long jarg1, Value jarg1_);
  public final static native boolean Value_IsValueBoolean(long jarg1, Value jarg1_);
  public final static native boolean Value_IsValueDateTime(long jarg1, Value jarg1_);
  public final static native boolean Value_IsValueQuality(long jarg1, Value jarg1_);
  public final static native boolean Value_IsValueInteger(long jarg1, Value jarg1_);
  public final static native boolean Value_IsValueUnsignedInteger(long jarg1, Value jarg1_);
  public final static native boolean Value_IsValueString(long jarg1, Value jarg1_);
  public final static native boolean Value_IsValueDouble(long jarg1, Value jarg1_);
  public final static native boolean Value_IsValueOctet(long jarg1, Value jarg1_);
  public final static native boolean Value_IsValueBitString(long jarg1, Value jarg1_);
  public final static native boolean Value_IsStruct(long jarg1, Value jarg1_);
  public final static native boolean Value_IsArray(long jarg1, Value jarg1_);
  public final static native boolean Value_IsValueAnalog(long jarg1, Value jarg1_);
  /**
   * The array index is read and written as int, and the same pair exists on DataAttribute.
   */
  public final static native int Value_GetArrayIndex(long jarg1, Value jarg1_);
  public final static native void Value_SetArrayIndex(long jarg1, Value jarg1_, int jarg2);
  /**
   * GetType returns an int code. SetType takes two ints, the same shape as the two-int
   * constructor. GetTypeAsXMLString returns the type as text, and the two size getters answer in
   * long.
   */
  public final static native int Value_GetType(long jarg1, Value jarg1_);
  public final static native void Value_SetType(long jarg1, Value jarg1_, int jarg2, int jarg3);
  public final static native String Value_GetTypeAsXMLString(long jarg1, Value jarg1_);
  public final static native long Value_GetTypeSize(long jarg1, Value jarg1_);
  public final static native long Value_GetSize(long jarg1, Value jarg1_);
  /**
   * Each typed setter returns a boolean. SetBooleanValue takes an int rather than a Java boolean,
   * so callers have to pass 0 or a non-zero int.
   */
  public final static native boolean Value_GetBooleanValue(long jarg1, Value jarg1_);
  public final static native boolean Value_SetBooleanValue(long jarg1, Value jarg1_, int jarg2);
  public final static native int Value_GetIntValue(long jarg1, Value jarg1_);
  public final static native boolean Value_SetIntValue(long jarg1, Value jarg1_, int jarg2);
  /**
   * 64-bit integers map straight onto Java long. GetUIntValue also returns long, so an unsigned
   * 32-bit value above Integer.MAX_VALUE, such as 3000000000, stays positive instead of wrapping
   * to a negative int.
   */
  public final static native long Value_GetInt64Value(long jarg1, Value jarg1_);
  public final static native boolean Value_SetInt64Value(long jarg1, Value jarg1_, long jarg2);
  public final static native long Value_GetUIntValue(long jarg1, Value jarg1_);
  public final static native boolean Value_SetUIntValue(long jarg1, Value jarg1_, long jarg2);
  public final static native double Value_GetDoubleValue(long jarg1, Value jarg1_);
  public final static native boolean Value_SetDoubleValue(long jarg1, Value jarg1_, double jarg2);
  /**
   * String values have two setters: one with only the text, and one with an extra int.
   */
  public final static native String Value_GetStringValue(long jarg1, Value jarg1_);
  public final static native boolean Value_SetStringValue__SWIG_0(long jarg1, Value jarg1_, String jarg2);
  public final static native boolean Value_SetStringValue__SWIG_1(long jarg1, Value jarg1_, String jarg2, int jarg3);
  /**
   * Octet strings come back as a ByteArray address. They are set either from a ByteArray given as
   * address and wrapper, or from a String with an int. GetOctetStringValueRaw is a separate read
   * that also returns an address.
   */
  public final static native long Value_GetOctetStringValue(long jarg1, Value jarg1_);
  public final static native boolean Value_SetOctetStringValue__SWIG_0(long jarg1, Value jarg1_, long jarg2, ByteArray jarg2_);
  public final static native boolean Value_SetOctetStringValue__SWIG_1(long jarg1, Value jarg1_, String jarg2, int jarg3);
  public final static native long Value_GetOctetStringValueRaw(long jarg1, Value jarg1_);
  /**
   * BitString, Quality and DateTime values each come in two get forms. One returns an address. The
   * other fills a caller-supplied object and returns a boolean. The fill form lets the caller
   * reuse one object across many reads.
   */
  public final static native long Value_GetBitStringValue__SWIG_0(long jarg1, Value jarg1_);
  public final static native boolean Value_GetBitStringValue__SWIG_1(long jarg1, Value jarg1_, long jarg2, BitString jarg2_);
  public final static native boolean Value_SetBitStringValue(long jarg1, Value jarg1_, long jarg2, BitString jarg2_);
  public final static native long Value_GetQualityValue__SWIG_0(long jarg1, Value jarg1_);
  public final static native boolean Value_GetQualityValue__SWIG_1(long jarg1, Value jarg1_, long jarg2, Quality jarg2_);
  public final static native boolean Value_SetQualityValue(long jarg1, Value jarg1_, long jarg2, Quality jarg2_);
  public final static native long Value_GetDateTime__SWIG_0(long jarg1, Value jarg1_);
  public final static native boolean Value_GetDateTime__SWIG_1(long jarg1, Value jarg1_, long jarg2, DateTime jarg2_);
  public final static native boolean Value_SetDateTime(long jarg1, Value jarg1_, long jarg2, DateTime jarg2_);
  /**
   * GetValueAsStringEx returns a boolean and puts the text in the String array. Other AsStringEx
   * calls in this class return the String as well.
   */
  public final static native boolean Value_GetValueAsStringEx(long jarg1, Value jarg1_, String[] jarg2);
  public final static native boolean Value_SetValueFromString(long jarg1, Value jarg1_, String jarg2);
  /**
   * SetIsEnum takes a boolean, and GetEnumType returns an address, so zero has to be checked
   * before wrapping. ClearValue takes only the object.
   */
  public final static native void Value_SetIsEnum(long jarg1, Value jarg1_, boolean jarg2);
  public final static native long Value_GetEnumType(long jarg1, Value jarg1_);
  public final static native void Value_ClearValue(long jarg1, Value jarg1_);

  /**
   * ClientConfiguration exposes only a destructor here, with no constructor. Its objects come from
   * Client_GetConfiguration as an address.
   */
  public final static native void delete_ClientConfiguration(long jarg1);
  /**
   * The browsed edition and request timeout are ints. Read during discovery and mapping time
   * stamps to subVal are booleans, each with its own getter and setter.
   */
  public final static native void ClientConfiguration_SetBrowsedEdition(long jarg1, ClientConfiguration jarg1_, int jarg2);
  public final static native int ClientConfiguration_GetBrowsedEdition(long jarg1, ClientConfiguration jarg1_);
  public final static native boolean ClientConfiguration_GetReadDuringDiscovery(long jarg1, ClientConfiguration jarg1_);
  public final static native void ClientConfiguration_SetReadDuringDiscovery(long jarg1, ClientConfiguration jarg1_, boolean jarg2);
  public final static native boolean ClientConfiguration_GetMapTimeStampsToSubVal(long jarg1, ClientConfiguration jarg1_);
  public final static native void ClientConfiguration_SetMapTimeStampsToSubVal(long jarg1, ClientConfiguration jarg1_, boolean jarg2);
  public final static native int ClientConfiguration_GetRequestTimeout(long jarg1, ClientConfiguration jarg1_);
  public final static native void ClientConfiguration_SetRequestTimeout(long jarg1, ClientConfiguration jarg1_, int jarg2);
  /**
   * Name, server IP address and local IP address are Strings, while the server port is an int.
   */
  public final static native String ClientConfiguration_GetName(long jarg1, ClientConfiguration jarg1_);
  public final static native void ClientConfiguration_SetName(long jarg1, ClientConfiguration jarg1_, String jarg2);
  public final static native String ClientConfiguration_GetServerIPAddress(long jarg1, ClientConfiguration jarg1_);
  public final static native void ClientConfiguration_SetServerIPAddress(long jarg1, ClientConfiguration jarg1_, String jarg2);
  public final static native int ClientConfiguration_GetServerPort(long jarg1, ClientConfiguration jarg1_);
  public final static native void ClientConfiguration_SetServerPort(long jarg1, ClientConfiguration jarg1_, int jarg2);
  public final static native String ClientConfiguration_GetLocalIPAddress(long jarg1, ClientConfiguration jarg1_);
  public final static native void ClientConfiguration_SetLocalIPAddress(long jarg1, ClientConfiguration jarg1_, String jarg2);
  /**
   * The MMS configuration, seven-layer address and Ethernet adapter configuration come back as
   * addresses. A wrapper built on such an address is made from a value inside the configuration.
   */
  public final static native long ClientConfiguration_GetMMSConfig(long jarg1, ClientConfiguration jarg1_);
  public final static native long ClientConfiguration_GetSevenLayerAddress(long jarg1, ClientConfiguration jarg1_);
  public final static native long ClientConfiguration_GetEthernetAdapterConfig(long jarg1, ClientConfiguration jarg1_);
  /**
   * The auth mechanism is an int code and the password a plain String. Both setters return
   * nothing.
   */
  public final static native int ClientConfiguration_GetAuthMechanism(long jarg1, ClientConfiguration jarg1_);
  public final static native void ClientConfiguration_SetAuthMechanism(long jarg1, ClientConfiguration jarg1_, int jarg2);
  public final static native String ClientConfiguration_GetAuthPassword(long jarg1, ClientConfiguration jarg1_);
  public final static native void ClientConfiguration_SetAuthPassword(long jarg1, ClientConfiguration jarg1_, String jarg2);
  /**
   * File services root directory and the TLS requirement each have a getter and setter.
   * GetMMSAuthConfig returns an address, like the other sub-configuration getters.
   */
  public final static native String ClientConfiguration_GetFileServicesRootDirectory(long jarg1, ClientConfiguration jarg1_);
  public final static native void ClientConfiguration_SetFileServicesRootDirectory(long jarg1, ClientConfiguration jarg1_, String jarg2);
  public final static native boolean ClientConfiguration_GetRequireTLS(long jarg1, ClientConfiguration jarg1_);
  public final static native void ClientConfiguration_SetRequireTLS(long jarg1, ClientConfiguration jarg1_, boolean jarg2);
  public final static native long ClientConfiguration_GetMMSAuthConfig(long jarg1, ClientConfiguration jarg1_);
  /**
   * MMSAuthConfig has a destructor and no constructor. Instances come from
   * ClientConfiguration_GetMMSAuthConfig or IEDConfigInfo_GetMMSAuthConfig.
   */
  public final static native void delete_MMSAuthConfig(long jarg1);
  /**
   * Key file, pass phrase, certificate, common name and CA locations are all plain Strings, each
   * with its own getter and setter.
   */
  public final static native String MMSAuthConfig_GetMmsPrivateKeyFile(long jarg1, MMSAuthConfig jarg1_);
  public final static native void MMSAuthConfig_SetMmsPrivateKeyFile(long jarg1, MMSAuthConfig jarg1_, String jarg2);
  public final static native String MMSAuthConfig_GetMmsPrivateKeyPassPhrase(long jarg1, MMSAuthConfig jarg1_);
  public final static native void MMSAuthConfig_SetMmsPrivateKeyPassPhrase(long jarg1, MMSAuthConfig jarg1_, String jarg2);
  public final static native String MMSAuthConfig_GetMmsPublicCertificate(long jarg1, MMSAuthConfig jarg1_);
  public final static native void MMSAuthConfig_SetMmsPublicCertificate(long jarg1, MMSAuthConfig jarg1_, String jarg2);
  public final static native String MMSAuthConfig_GetMmsCommonName(long jarg1, MMSAuthConfig jarg1_);
  public final static native void MMSAuthConfig_SetMmsCommonName(long jarg1, MMSAuthConfig jarg1_, String jarg2);
  public final static native String MMSAuthConfig_GetCAFileName(long jarg1, MMSAuthConfig jarg1_);
  public final static native void MMSAuthConfig_SetCAFileName(long jarg1, MMSAuthConfig jarg1_, String jarg2);
  public final static native String MMSAuthConfig_GetCAPathName(long jarg1, MMSAuthConfig jarg1_);
  public final static native void MMSAuthConfig_SetCAPathName(long jarg1, MMSAuthConfig jarg1_, String jarg2);
  /**
   * The CA verify depth is an int, and the revoke list file name is a String.
   */
  public final static native int MMSAuthConfig_GetCaVerifyDepth(long jarg1, MMSAuthConfig jarg1_);
  public final static native void MMSAuthConfig_SetCaVerifyDepth(long jarg1, MMSAuthConfig jarg1_, int jarg2);
  public final static native String MMSAuthConfig_GetCARevokeListFileName(long jarg1, MMSAuthConfig jarg1_);
  public final static native void MMSAuthConfig_SetCARevokeListFileName(long jarg1, MMSAuthConfig jarg1_, String jarg2);
  /**
   * Three booleans for compatibility, signing and disabling MMS security, each with a getter and
   * setter.
   */
  public final static native boolean MMSAuthConfig_GetUseSiscoCompatibility(long jarg1, MMSAuthConfig jarg1_);
  public final static native void MMSAuthConfig_SetUseSiscoCompatibility(long jarg1, MMSAuthConfig jarg1_, boolean jarg2);
  public final static native boolean MMSAuthConfig_GetSignWithOutOID(long jarg1, MMSAuthConfig jarg1_);
  public final static native void MMSAuthConfig_SetSignWithOutOID(long jarg1, MMSAuthConfig jarg1_, boolean jarg2);
  public final static native boolean MMSAuthConfig_GetDisableMMSSecurity(long jarg1, MMSAuthConfig jarg1_);
  public final static native void MMSAuthConfig_SetDisableMMSSecurity(long jarg1, MMSAuthConfig jarg1_, boolean jarg2);

  /**
   * For each ClientControlPoint setting there is a local getter, a local setter and a
   * WriteToServer call. The setter returns a boolean for a local update, while the Write call
   * returns an int status. A value changed locally reaches the server only when its Write call is
   * made.
   */
  public final static native void delete_ClientControlPoint(long jarg1);
  public final static native int ClientControlPoint_GetTimeout(long jarg1, ClientControlPoint jarg1_);
  public final static native boolean ClientControlPoint_SetTimeout(long jarg1, ClientControlPoint jarg1_, int jarg2);
  public final static native int ClientControlPoint_WriteTimeoutToServer(long jarg1, ClientControlPoint jarg1_);
  public final static native int ClientControlPoint_GetClass(long jarg1, ClientControlPoint jarg1_);
  public final static native boolean ClientControlPoint_SetClass(long jarg1, ClientControlPoint jarg1_, int jarg2);
  public final static native int ClientControlPoint_WriteClassToServer(long jarg1, ClientControlPoint jarg1_);
  public final static native int ClientControlPoint_GetCtlModel(long jarg1, ClientControlPoint jarg1_);
  public final static native void ClientControlPoint_SetCtlModel(long jarg1, ClientControlPoint jarg1_, int jarg2);
  public final static native int ClientControlPoint_WriteCtlModelToServer(long jarg1, ClientControlPoint jarg1_);
  /**
   * GetControlNode returns an address, which CreateNodeType can turn into the concrete node
   * wrapper.
   */
  public final static native long ClientControlPoint_GetControlNode(long jarg1, ClientControlPoint jarg1_);
  /**
   * The status value comes back through a float array and an int array, and the boolean says
   * whether the read succeeded. The control value getter has the same shape, while SetControlValue
   * takes a float and an int directly.
   */
  public final static native boolean ClientControlPoint_GetControlStatusValueEx(long jarg1, ClientControlPoint jarg1_, float[] jarg2, int[] jarg3, boolean jarg4);
  public final static native long ClientControlPoint_GetControlStatusValueDataAttribute(long jarg1, ClientControlPoint jarg1_);
  public final static native boolean ClientControlPoint_GetControlValueEx(long jarg1, ClientControlPoint jarg1_, float[] jarg2, int[] jarg3, int jarg4);
  public final static native boolean ClientControlPoint_SetControlValue(long jarg1, ClientControlPoint jarg1_, float jarg2, int jarg3);

  /**
   * Native JNI method declarations for client and server control points, client logical nodes,
   * inputs, IED names, control trigger options and data attributes. Their bodies live in the
   * native library.
   */
  public final static native boolean ClientControlPoint_HasCancel(long jarg1, ClientControlPoint jarg1_);
  /**
   * These getters take an int and return an address. The __SWIG_1 forms below take no int and
   * return the plain value as int or boolean, so the same name has two quite different uses.
   */
  public final static native long ClientControlPoint_GetCtlVal(long jarg1, ClientControlPoint jarg1_, int jarg2);
  public final static native long ClientControlPoint_GetOriginOrCat__SWIG_0(long jarg1, ClientControlPoint jarg1_, int jarg2);
  public final static native long ClientControlPoint_GetOriginOrIdent(long jarg1, ClientControlPoint jarg1_, int jarg2);
  public final static native long ClientControlPoint_GetCtlNum__SWIG_0(long jarg1, ClientControlPoint jarg1_, int jarg2);
  public final static native long ClientControlPoint_GetTimeStamp__SWIG_0(long jarg1, ClientControlPoint jarg1_, int jarg2);
  public final static native long ClientControlPoint_GetTest__SWIG_0(long jarg1, ClientControlPoint jarg1_, int jarg2);
  public final static native long ClientControlPoint_GetCheck__SWIG_0(long jarg1, ClientControlPoint jarg1_, int jarg2);
  /**
   * Originator category, identity, control number, test and check each have a local getter and
   * setter pair. The setters return booleans. The identity uses the String[] pattern on read and a
   * String on write.
   */
  public final static native int ClientControlPoint_GetOriginOrCat__SWIG_1(long jarg1, ClientControlPoint jarg1_);
  public final static native boolean ClientControlPoint_SetOriginOrCat(long jarg1, ClientControlPoint jarg1_, int jarg2);
  public final static native boolean ClientControlPoint_GetOriginOrIdentAsStringEx(long jarg1, ClientControlPoint jarg1_, String[] jarg2);
  public final static native boolean ClientControlPoint_SetOriginOrIdentFromString(long jarg1, ClientControlPoint jarg1_, String jarg2);
  public final static native int ClientControlPoint_GetCtlNum__SWIG_1(long jarg1, ClientControlPoint jarg1_);
  public final static native boolean ClientControlPoint_SetCtlNum(long jarg1, ClientControlPoint jarg1_, int jarg2);
  public final static native boolean ClientControlPoint_GetTest__SWIG_1(long jarg1, ClientControlPoint jarg1_);
  public final static native boolean ClientControlPoint_SetTest(long jarg1, ClientControlPoint jarg1_, boolean jarg2);
  public final static native int ClientControlPoint_GetCheck__SWIG_1(long jarg1, ClientControlPoint jarg1_);
  public final static native boolean ClientControlPoint_SetCheck(long jarg1, ClientControlPoint jarg1_, int jarg2);
  /**
   * Time stamp and operate time fill or take a DateTime given as address and wrapper. Each returns
   * a boolean.
   */
  public final static native boolean ClientControlPoint_GetTimeStamp__SWIG_1(long jarg1, ClientControlPoint jarg1_, long jarg2, DateTime jarg2_);
  public final static native boolean ClientControlPoint_SetTimeStamp(long jarg1, ClientControlPoint jarg1_, long jarg2, DateTime jarg2_);
  public final static native boolean ClientControlPoint_GetOperTm(long jarg1, ClientControlPoint jarg1_, long jarg2, DateTime jarg2_);
  public final static native boolean ClientControlPoint_SetOperTm(long jarg1, ClientControlPoint jarg1_, long jarg2, DateTime jarg2_);
  /**
   * IsSelectRequired returns a boolean. Select, Operate and Cancel each return an int status. When
   * selection is required, Select has to come before Operate.
   */
  public final static native boolean ClientControlPoint_IsSelectRequired(long jarg1, ClientControlPoint jarg1_);
  public final static native int ClientControlPoint_Select(long jarg1, ClientControlPoint jarg1_);
  public final static native int ClientControlPoint_Operate(long jarg1, ClientControlPoint jarg1_);
  public final static native int ClientControlPoint_Cancel(long jarg1, ClientControlPoint jarg1_);
  /**
   * Six output slots carry the last application error back at once: two String arrays and four int
   * arrays. The boolean result says whether the error was available, so the slots are meaningful
   * only when it is true.
   */
  public final static native boolean ClientControlPoint_GetLastApplErrorEx(long jarg1, ClientControlPoint jarg1_, String[] outStringPrt1, int[] outIntPtr2, int[] outIntPtr3, int[] outIntPtr4, String[] outStringPrt5, int[] outIntPtr6);
  /**
   * ClientConnectInfo mirrors the client half of the seven-layer address, with getters and setters
   * for selectors, invoke IDs, qualifier and title. It adds the client IP address as a String.
   */
  public final static native void delete_ClientConnectInfo(long jarg1);
  public final static native String ClientConnectInfo_GetClientTSel(long jarg1, ClientConnectInfo jarg1_);
  public final static native void ClientConnectInfo_SetClientTSel(long jarg1, ClientConnectInfo jarg1_, String jarg2);
  public final static native String ClientConnectInfo_GetClientPSel(long jarg1, ClientConnectInfo jarg1_);
  public final static native void ClientConnectInfo_SetClientPSel(long jarg1, ClientConnectInfo jarg1_, String jarg2);
  public final static native String ClientConnectInfo_GetClientSSel(long jarg1, ClientConnectInfo jarg1_);
  public final static native void ClientConnectInfo_SetClientSSel(long jarg1, ClientConnectInfo jarg1_, String jarg2);
  public final static native int ClientConnectInfo_GetClientAPInvokeID(long jarg1, ClientConnectInfo jarg1_);
  public final static native void ClientConnectInfo_SetClientAPInvokeID(long jarg1, ClientConnectInfo jarg1_, int jarg2);
  public final static native int ClientConnectInfo_GetClientAEInvokeID(long jarg1, ClientConnectInfo jarg1_);
  public final static native void ClientConnectInfo_SetClientAEInvokeID(long jarg1, ClientConnectInfo jarg1_, int jarg2);
  public final static native int ClientConnectInfo_GetClientAEQual(long jarg1, ClientConnectInfo jarg1_);
  public final static native void ClientConnectInfo_SetClientAEQual(long jarg1, ClientConnectInfo jarg1_, int jarg2);
  public final static native String ClientConnectInfo_GetClientAPTitle(long jarg1, ClientConnectInfo jarg1_);
  public final static native void ClientConnectInfo_SetClientAPTitle(long jarg1, ClientConnectInfo jarg1_, String jarg2);
  public final static native String ClientConnectInfo_GetClientIPAddress(long jarg1, ClientConnectInfo jarg1_);
  public final static native void ClientConnectInfo_SetClientIPAddress(long jarg1, ClientConnectInfo jarg1_, String jarg2);
  /**
   * The controlled point and status point are returned as addresses. GetFullNameEx follows the
   * String[] pattern.
   */
  public final static native void delete_ServerControlPoint(long jarg1);
  public final static native long ServerControlPoint_GetControlledPoint(long jarg1, ServerControlPoint jarg1_);
  public final static native long ServerControlPoint_GetStatusPoint(long jarg1, ServerControlPoint jarg1_);
  public final static native String ServerControlPoint_GetFullNameEx(long jarg1, ServerControlPoint jarg1_, String[] objRefName);
  /**
   * UpdateStSeld takes a boolean. DeSelectControl and OperateFinished take only the object, and
   * the two Is predicates report selection and operation status.
   */
  public final static native void ServerControlPoint_UpdateStSeld(long jarg1, ServerControlPoint jarg1_, boolean jarg2);
  public final static native void ServerControlPoint_DeSelectControl(long jarg1, ServerControlPoint jarg1_);
  public final static native boolean ServerControlPoint_IsControlSelected(long jarg1, ServerControlPoint jarg1_);
  public final static native boolean ServerControlPoint_IsControlOperating(long jarg1, ServerControlPoint jarg1_);
  public final static native void ServerControlPoint_OperateFinished(long jarg1, ServerControlPoint jarg1_);
  /**
   * Control model and SBO class are int codes, and both timeouts are ints too.
   */
  public final static native int ServerControlPoint_GetCtlModel(long jarg1, ServerControlPoint jarg1_);
  public final static native int ServerControlPoint_GetSboClass(long jarg1, ServerControlPoint jarg1_);
  public final static native int ServerControlPoint_GetSBOTimeOut(long jarg1, ServerControlPoint jarg1_);
  public final static native int ServerControlPoint_GetOperTimeOut(long jarg1, ServerControlPoint jarg1_);
  /**
   * SendCommandTermination takes two ints and returns a boolean. SendLastApplError takes a
   * DataAttribute and two ints and returns nothing.
   */
  public final static native boolean ServerControlPoint_SendCommandTermination(long jarg1, ServerControlPoint jarg1_, int jarg2, int jarg3);
  public final static native void ServerControlPoint_SendLastApplError(long jarg1, ServerControlPoint jarg1_, long jarg2, DataAttribute jarg2_, int jarg3, int jarg4);
  /**
   * Each of these returns an address to a node linked with the control. Zero means none, so
   * callers check before wrapping.
   */
  public final static native long ServerControlPoint_GetSBO(long jarg1, ServerControlPoint jarg1_);
  public final static native long ServerControlPoint_GetOper(long jarg1, ServerControlPoint jarg1_);
  public final static native long ServerControlPoint_GetCancel(long jarg1, ServerControlPoint jarg1_);
  public final static native long ServerControlPoint_GetControlValueDA(long jarg1, ServerControlPoint jarg1_);
  public final static native long ServerControlPoint_GetStatusPointValueDA(long jarg1, ServerControlPoint jarg1_);
  /**
   * UpdateControl takes only the object and returns a boolean.
   */
  public final static native boolean ServerControlPoint_UpdateControl(long jarg1, ServerControlPoint jarg1_);
  /**
   * ClientLN has a constructor and a destructor. Its LD instance, LN prefix, class and instance,
   * IED name and AP reference are each a String with getter and setter.
   */
  public final static native long new_ClientLN();
  public final static native void delete_ClientLN(long jarg1);
  public final static native int ClientLN_GetNodeType(long jarg1, ClientLN jarg1_);
  public final static native void ClientLN_SetLDInst(long jarg1, ClientLN jarg1_, String jarg2);
  public final static native String ClientLN_GetLDInst(long jarg1, ClientLN jarg1_);
  public final static native void ClientLN_SetLNPrefix(long jarg1, ClientLN jarg1_, String jarg2);
  public final static native String ClientLN_GetLNPrefix(long jarg1, ClientLN jarg1_);
  public final static native void ClientLN_SetLNClass(long jarg1, ClientLN jarg1_, String jarg2);
  public final static native String ClientLN_GetLNClass(long jarg1, ClientLN jarg1_);
  public final static native void ClientLN_SetLNInst(long jarg1, ClientLN jarg1_, String jarg2);
  public final static native String ClientLN_GetLNInst(long jarg1, ClientLN jarg1_);
  public final static native String ClientLN_GetIEDName(long jarg1, ClientLN jarg1_);
  public final static native void ClientLN_SetIEDName(long jarg1, ClientLN jarg1_, String jarg2);
  public final static native void ClientLN_SetAPRef(long jarg1, ClientLN jarg1_, String jarg2);
  public final static native String ClientLN_GetAPRef(long jarg1, ClientLN jarg1_);
  /**
   * ParseNameEx takes no object: it splits a reference String into six String array slots.
   * IEDName_ParseNameEx has exactly the same shape.
   */
  public final static native void ClientLN_ParseNameEx(String objRefName, String[] outStringPtr1, String[] outStringPtr2, String[] outStringPtr3, String[] outStringPtr4, String[] outStringPtr5, String[] outStringPtr6);
  /**
   * Inputs exposes only a destructor and its node type here.
   */
  public final static native void delete_Inputs(long jarg1);
  public final static native int Inputs_GetNodeType(long jarg1, Inputs jarg1_);
  /**
   * IEDName is read-only in this list, with six String getters that match the six slots of its
   * ParseNameEx.
   */
  public final static native void delete_IEDName(long jarg1);
  public final static native int IEDName_GetNodeType(long jarg1, IEDName jarg1_);
  public final static native String IEDName_GetLNPrefix(long jarg1, IEDName jarg1_);
  public final static native String IEDName_GetAPRef(long jarg1, IEDName jarg1_);
  public final static native String IEDName_GetLNClass(long jarg1, IEDName jarg1_);
  public final static native String IEDName_GetLDInst(long jarg1, IEDName jarg1_);
  public final static native String IEDName_GetLNInst(long jarg1, IEDName jarg1_);
  public final static native String IEDName_GetIEDName(long jarg1, IEDName jarg1_);
  public final static native void IEDName_ParseNameEx(String objRefName, String[] outStringPtr1, String[] outStringPtr2, String[] outStringPtr3, String[] outStringPtr4, String[] outStringPtr5, String[] outStringPtr6);
  /**
   * ControlTriggerOpts has default and copy constructors and Clear. Each trigger or support option
   * is a boolean with its own getter and setter.
   */
  public final static native long new_ControlTriggerOpts__SWIG_0();
  public final static native void delete_ControlTriggerOpts(long jarg1);
  public final static native long new_ControlTriggerOpts__SWIG_1(long jarg1, ControlTriggerOpts jarg1_);
  public final static native void ControlTriggerOpts_Clear(long jarg1, ControlTriggerOpts jarg1_);
  public final static native boolean ControlTriggerOpts_GetTriggerOnDataChange(long jarg1, ControlTriggerOpts jarg1_);
  public final static native void ControlTriggerOpts_SetTriggerOnDataChange(long jarg1, ControlTriggerOpts jarg1_, boolean jarg2);
  public final static native boolean ControlTriggerOpts_GetTriggerOnQualityChange(long jarg1, ControlTriggerOpts jarg1_);
  public final static native void ControlTriggerOpts_SetTriggerOnQualityChange(long jarg1, ControlTriggerOpts jarg1_, boolean jarg2);
  public final static native boolean ControlTriggerOpts_GetTriggerOnDataUpdate(long jarg1, ControlTriggerOpts jarg1_);
  public final static native void ControlTriggerOpts_SetTriggerOnDataUpdate(long jarg1, ControlTriggerOpts jarg1_, boolean jarg2);
  public final static native boolean ControlTriggerOpts_GetSupportsIntegrityPeriod(long jarg1, ControlTriggerOpts jarg1_);
  public final static native void ControlTriggerOpts_SetSupportsIntegrityPeriod(long jarg1, ControlTriggerOpts jarg1_, boolean jarg2);
  public final static native boolean ControlTriggerOpts_GetSupportsGI(long jarg1, ControlTriggerOpts jarg1_);
  public final static native void ControlTriggerOpts_SetSupportsGI(long jarg1, ControlTriggerOpts jarg1_, boolean jarg2);
  /**
   * AsStringEx follows the String[] pattern. GetBitStringRaw returns an address and no BitString
   * wrapper, so the caller wraps it and checks for zero.
   */
  public final static native String ControlTriggerOpts_AsStringEx(long jarg1, ControlTriggerOpts jarg1_, String[] optsStr);
  public final static native long ControlTriggerOpts_GetBitStringRaw(long jarg1, ControlTriggerOpts jarg1_);
  /**
   * DataAttribute's own calls. FC, IED type and sAddr are Strings, and ValKind can be read and set
   * either as an int code or as text.
   */
  public final static native void delete_DataAttribute(long jarg1);
  public final static native int DataAttribute_GetNodeType(long jarg1, DataAttribute jarg1_);
  public final static native String DataAttribute_GetFC(long jarg1, DataAttribute jarg1_);
  public final static native int DataAttribute_GetValKind(long jarg1, DataAttribute jarg1_);
  public final static native void DataAttribute_SetValKind(long jarg1, DataAttribute jarg1_, int jarg2);
  public final static native String DataAttribute_GetValKindAsString(long jarg1, DataAttribute jarg1_);
  public final static native void DataAttribute_SetValKindFromString(long jarg1, DataAttribute jarg1_, String jarg2);
  public final static native String DataAttribute_GetIEDType(long jarg1, DataAttribute jarg1_);
  public final static native void DataAttribute_SetIEDType(long jarg1, DataAttribute jarg1_, String jarg2);
  public final static native String DataAttribute_GetsAddr(long jarg1, DataAttribute jarg1_);
  public final static native void DataAttribute_SetsAddr(long jarg1, DataAttribute jarg1_, String jarg2);
  /**
   * Point change notification has increment, decrement and disable calls as well as a boolean
   * query. An increment and decrement pair suggests a count, so each increment needs a matching
   * decrement; disable is a separate call.
   */
  public final static native boolean DataAttribute_IsPointChangeNotificationEnabled(long jarg1, DataAttribute jarg1_);
  public final static native void DataAttribute_IncrementPointChangeNotification(long jarg1, DataAttribute jarg1_);
  public final static native void DataAttribute_DecrementPointChangeNotification(long jarg1, DataAttribute jarg1_);
  public final static native void DataAttribute_DisablePointChangeNotification(long jarg1, DataAttribute jarg1_);
  /**
   * Takes a Node rather than a DataAttribute, so it can be started from any node. The boolean
   * carries the on or off setting.
   */
  public final static native void DataAttribute_SetIsPointChangeNotificationEnabledRecursive(long jarg1, Node jarg1_, boolean jarg2);
  /**
   * Data sets and control blocks that reference this attribute come back as addresses. The
   * matching IsUsedIn predicates give a boolean answer without building a list.
   */
  public final static native long DataAttribute_GetDataSetsReferencedInEx(long jarg1, DataAttribute jarg1_);
  public final static native boolean DataAttribute_IsUsedInReportControl(long jarg1, DataAttribute jarg1_);
  public final static native long DataAttribute_ReportControlReferencedInEx(long jarg1, DataAttribute jarg1_);
  public final static native boolean DataAttribute_IsUsedInGOOSEControl(long jarg1, DataAttribute jarg1_);
  public final static native long DataAttribute_GOOSEControlReferencedInEx(long jarg1, DataAttribute jarg1_);
  public final static native boolean DataAttribute_IsUsedInLogControl(long jarg1, DataAttribute jarg1_);
  public final static native long DataAttribute_LogControlReferencedInEx(long jarg1, DataAttribute jarg1_);
  /**
   * These permission getters answer with an int rather than a boolean. The setters take an int
   * too, so more than two values can cross.
   */
  public final static native int DataAttribute_IsNotifyClientOfChangesFromServerEnabled(long jarg1, DataAttribute jarg1_);
  public final static native void DataAttribute_SetIsNotifyClientOfChangesFromServerEnabled(long jarg1, DataAttribute jarg1_, int jarg2);
  /**
   * The recursive form takes the int first and the node second, the reverse of most calls in this
   * class. A swapped call still compiles only if the types happen to fit, so the argument order
   * here deserves care.
   */
  public final static native void DataAttribute_SetIsNotifyClientOfChangesFromServerEnabledRecursive(int jarg1, long jarg2, Node jarg2_);
  public final static native int DataAttribute_IsWriteAllowed(long jarg1, DataAttribute jarg1_);
  public final static native void DataAttribute_SetIsWriteAllowed(long jarg1, DataAttribute jarg1_, int jarg2);
  public final static native int DataAttribute_IsReadAllowed(long jarg1, DataAttribute jarg1_);
  public final static native void DataAttribute_SetIsReadAllowed(long jarg1, DataAttribute jarg1_, int jarg2);
  /**
   * Server and client control points come back as addresses, with zero meaning none.
   */
  public final static native long DataAttribute_GetServerControlPoint(long jarg1, DataAttribute jarg1_);
  /**
   * GetFullMMSNameEx takes a String array for the text, a boolean and a char, and returns the
   * String as well. This is the same shape as Node_GetFullNameEx.
   */
  public final static native String DataAttribute_GetFullMMSNameEx(long jarg1, DataAttribute jarg1_, String[] outMmsNameStr, boolean jarg3, char jarg4);
  /**
   * The extra DataAttribute arguments here come as Java objects only, with no address long beside
   * them, unlike most object arguments in this class.
   */
  public final static native void DataAttribute_GetQualityAndTimeStamp(long jarg1, DataAttribute jarg1_, DataAttribute jarg2_, DataAttribute jarg3_);
  public final static native void DataAttribute_GetQualityAndTimeStampValue(long jarg1, DataAttribute jarg1_, DataAttribute jarg2_, DataAttribute jarg3_, DataAttribute jarg4_);
  public final static native boolean DataAttribute_GetSubstitutionEnabledValueorQuality(long jarg1, DataAttribute jarg1_, DataAttribute jarg2_);
  public final static native long DataAttribute_GetMappedQuality(long jarg1, DataAttribute jarg1_);
  public final static native long DataAttribute_GetMappedTimestamp(long jarg1, DataAttribute jarg1_);
  public final static native long DataAttribute_GetValue(long jarg1, DataAttribute jarg1_);
  /**
   * Lookups take the name first, then the node to search from as address and wrapper. They return
   * the found node's address, with zero when nothing matches. The MMS name forms add a char after
   * the node.
   */
  public final static native long DataAttribute_FindDataAttributeFromMMSName(String jarg2, long jarg1, Node jarg1_, char jarg3);
  public final static native long DataAttribute_FindDataAttributeFromMMSNameEx(String jarg2, long jarg1, Node jarg1_, char jarg3);
  public final static native long DataAttribute_FindNodeInParent(String jarg2, long jarg1, Node jarg1_);
  public final static native long DataAttribute_FindDeepChild(String jarg2, long jarg1, Node jarg1_);
  /**
   * Setting group values bank and setting control come back as addresses. SetSettingsControl takes
   * a SettingControl as address and wrapper.
   */
  public final static native long DataAttribute_GetSGValuesBank(long jarg1, DataAttribute jarg1_);
  public final static native long DataAttribute_GetSettingControl(long jarg1, DataAttribute jarg1_);
  public final static native void DataAttribute_SetSettingsControl(long jarg1, DataAttribute jarg1_, long jarg2, SettingControl jarg2_);
  public final static native boolean DataAttribute_HasSettingControlSGValues(long jarg1, DataAttribute jarg1_);
  public final static native long DataAttribute_GetClientControlPoint(long jarg1, DataAttribute jarg1_);
  /**
   * Blocking reads and writes return an int status after the call completes. ReadNodeFromServer is
   * the non-blocking read, and it too returns only an int.
   */
  public final static native int DataAttribute_WriteNodeToServerBlocking(long jarg1, DataAttribute jarg1_);
  public final static native int DataAttribute_ReadNodeFromServerBlocking(long jarg1, DataAttribute jarg1_);
  public final static native int DataAttribute_ReadNodeFromServer(long jarg1, DataAttribute jarg1_);
  /**
   * From CopyValue onward, the DataAttribute value calls repeat the Value calls above one for one,
   * with the same types, overload suffixes and boolean results. A change to one list usually needs
   * the same change in the other.
   */
  public final static native void DataAttribute_CopyValue(long jarg1, DataAttribute jarg1_, long jarg2, Value jarg2_);
  public final static native boolean DataAttribute_IsNull(long jarg1, DataAttribute jarg1_);
  public final static native boolean DataAttribute_HasValue(long jarg1, DataAttribute jarg1_);
  public final static native boolean DataAttribute_CanConvertTo(long jarg1, DataAttribute jarg1_, int jarg2);
  public final static native boolean DataAttribute_IsEnum(long jarg1, DataAttribute jarg1_);
  public final static native boolean DataAttribute_IsValueBoolean(long jarg1, DataAttribute jarg1_);
  public final static native boolean DataAttribute_IsValueDateTime(long jarg1, DataAttribute jarg1_);
  public final static native boolean DataAttribute_IsValueQuality(long jarg1, DataAttribute jarg1_);
  public final static native boolean DataAttribute_IsValueInteger(long jarg1, DataAttribute jarg1_);
  public final static native boolean DataAttribute_IsValueUnsignedInteger(long jarg1, DataAttribute jarg1_);
  public final static native boolean DataAttribute_IsValueString(long jarg1, DataAttribute jarg1_);
  public final static native boolean DataAttribute_IsValueDouble(long jarg1, DataAttribute jarg1_);
  public final static native boolean DataAttribute_IsValueOctet(long jarg1, DataAttribute jarg1_);
  public final static native boolean DataAttribute_IsValueBitString(long jarg1, DataAttribute jarg1_);
  public final static native boolean DataAttribute_IsStruct(long jarg1, DataAttribute jarg1_);
  public final static native boolean DataAttribute_IsArray(long jarg1, DataAttribute jarg1_);
  public final static native boolean DataAttribute_IsValueAnalog(long jarg1, DataAttribute jarg1_);
  public final static native int DataAttribute_GetArrayIndex(long jarg1, DataAttribute jarg1_);
  public final static native void DataAttribute_SetArrayIndex(long jarg1, DataAttribute jarg1_, int jarg2);
  public final static native int DataAttribute_GetType(long jarg1, DataAttribute jarg1_);
  public final static native void DataAttribute_SetType(long jarg1, DataAttribute jarg1_, int jarg2, int jarg3);
  public final static native String DataAttribute_GetTypeAsXMLString(long jarg1, DataAttribute jarg1_);
  public final static native long DataAttribute_GetTypeSize(long jarg1, DataAttribute jarg1_);
  public final static native long DataAttribute_GetSize(long jarg1, DataAttribute jarg1_);
  public final static native boolean DataAttribute_GetBooleanValue(long jarg1, DataAttribute jarg1_);
  public final static native boolean DataAttribute_SetBooleanValue(long jarg1, DataAttribute jarg1_, int jarg2);
  public final static native int DataAttribute_GetIntValue(long jarg1, DataAttribute jarg1_);
  public final static native boolean DataAttribute_SetIntValue(long jarg1, DataAttribute jarg1_, int jarg2);
  public final static native long DataAttribute_GetInt64Value(long jarg1, DataAttribute jarg1_);
  public final static native boolean DataAttribute_SetInt64Value(long jarg1, DataAttribute jarg1_, long jarg2);
  public final static native long DataAttribute_GetUIntValue(long jarg1, DataAttribute jarg1_);
  public final static native boolean DataAttribute_SetUIntValue(long jarg1, DataAttribute jarg1_, long jarg2);
  public final static native double DataAttribute_GetDoubleValue(long jarg1, DataAttribute jarg1_);
  public final static native boolean DataAttribute_SetDoubleValue(long jarg1, DataAttribute jarg1_, double jarg2);
  public final static native String DataAttribute_GetStringValue(long jarg1, DataAttribute jarg1_);
  public final static native boolean DataAttribute_SetStringValue__SWIG_0(long jarg1, DataAttribute jarg1_, String jarg2);
  public final static native boolean DataAttribute_SetStringValue__SWIG_1(long jarg1, DataAttribute jarg1_, String jarg2, int jarg3);
  public final static native long DataAttribute_GetOctetStringValue(long jarg1, DataAttribute jarg1_);
  public final static native boolean DataAttribute_SetOctetStringValue__SWIG_0(long jarg1, DataAttribute jarg1_, long jarg2, ByteArray jarg2_);
  public final static native boolean DataAttribute_SetOctetStringValue__SWIG_1(long jarg1, DataAttribute jarg1_, String jarg2, int jarg3);
  public final static native long DataAttribute_GetOctetStringValueRaw(long jarg1, DataAttribute jarg1_);
  public final static native long DataAttribute_GetBitStringValue__SWIG_0(long jarg1, DataAttribute jarg1_);
  public final static native boolean DataAttribute_GetBitStringValue__SWIG_1(long jarg1, DataAttribute jarg1_, long jarg2, BitString jarg2_);

  /**
   * Native JNI bindings for data attributes, data objects, logical nodes, controls,
   * data sets, enum types, connections, the root node model, external references
   * and GOOSE control blocks.
   */
  public final static native boolean DataAttribute_SetBitStringValue(long jarg1, DataAttribute jarg1_, long jarg2, BitString jarg2_);
  /**
   * Quality and DateTime reads come in the same two forms as on Value: one returning an address,
   * one filling a caller object and returning a boolean.
   */
  public final static native long DataAttribute_GetQualityValue__SWIG_0(long jarg1, DataAttribute jarg1_);
  public final static native boolean DataAttribute_GetQualityValue__SWIG_1(long jarg1, DataAttribute jarg1_, long jarg2, Quality jarg2_);
  public final static native boolean DataAttribute_SetQualityValue(long jarg1, DataAttribute jarg1_, long jarg2, Quality jarg2_);
  public final static native long DataAttribute_GetDateTime__SWIG_0(long jarg1, DataAttribute jarg1_);
  public final static native boolean DataAttribute_GetDateTime__SWIG_1(long jarg1, DataAttribute jarg1_, long jarg2, DateTime jarg2_);
  public final static native boolean DataAttribute_SetDateTime(long jarg1, DataAttribute jarg1_, long jarg2, DateTime jarg2_);
  /**
   * Reading the value as text returns a boolean and puts the String in the array's element.
   */
  public final static native boolean DataAttribute_GetValueAsStringEx(long jarg1, DataAttribute jarg1_, String[] value);
  public final static native boolean DataAttribute_SetValueFromString(long jarg1, DataAttribute jarg1_, String jarg2);
  public final static native void DataAttribute_SetIsEnum(long jarg1, DataAttribute jarg1_, boolean jarg2);
  public final static native long DataAttribute_GetEnumType(long jarg1, DataAttribute jarg1_);
  /**
   * DataObject's node type and CDC are exposed, along with IED type and sAddr as Strings.
   */
  public final static native int DataObject_GetNodeType(long jarg1, DataObject jarg1_);
  public final static native String DataObject_GetCDC(long jarg1, DataObject jarg1_);
  public final static native void DataObject_SetCDC(long jarg1, DataObject jarg1_, String jarg2);
  public final static native String DataObject_GetIEDType(long jarg1, DataObject jarg1_);
  public final static native void DataObject_SetIEDType(long jarg1, DataObject jarg1_, String jarg2);
  public final static native String DataObject_GetsAddr(long jarg1, DataObject jarg1_);
  public final static native void DataObject_SetsAddr(long jarg1, DataObject jarg1_, String jarg2);
  /**
   * GetIsArray and GetArrayIndex are read-only here, unlike DataAttribute, which has a setter for
   * the index. GetValueType returns an int code.
   */
  public final static native boolean DataObject_GetIsArray(long jarg1, DataObject jarg1_);
  public final static native int DataObject_GetArrayIndex(long jarg1, DataObject jarg1_);
  public final static native int DataObject_GetValueType(long jarg1, DataObject jarg1_);
  /**
   * Server and client control points are returned as addresses, the same as on DataAttribute.
   */
  public final static native long DataObject_GetServerControlPoint(long jarg1, DataObject jarg1_);
  public final static native long DataObject_GetClientControlPoint(long jarg1, DataObject jarg1_);
  /**
   * Each question about references comes in a process data form and a plain form, with a boolean
   * test and a list address. The two forms are separate native calls and can give different
   * answers.
   */
  public final static native long DataObject_GetProcessDataSetsReferencedInEx(long jarg1, DataObject jarg1_);
  public final static native boolean DataObject_IsUsedInProcessDataReportControl(long jarg1, DataObject jarg1_);
  public final static native long DataObject_ReportControlProcessDataReferencedInEx(long jarg1, DataObject jarg1_);
  public final static native boolean DataObject_IsUsedInProcessDataGOOSEControl(long jarg1, DataObject jarg1_);
  public final static native long DataObject_GOOSEControlProcessDataReferencedInEx(long jarg1, DataObject jarg1_);
  public final static native boolean DataObject_IsUsedInProcessDataLogControl(long jarg1, DataObject jarg1_);
  public final static native long DataObject_LogControlProcessDataReferencedInEx(long jarg1, DataObject jarg1_);
  public final static native long DataObject_GetDataSetsReferencedInEx(long jarg1, DataObject jarg1_);
  public final static native boolean DataObject_IsUsedInReportControl(long jarg1, DataObject jarg1_);
  public final static native long DataObject_ReportControlReferencedInEx(long jarg1, DataObject jarg1_);
  public final static native boolean DataObject_IsUsedInGOOSEControl(long jarg1, DataObject jarg1_);
  public final static native long DataObject_GOOSEControlReferencedInEx(long jarg1, DataObject jarg1_);
  public final static native boolean DataObject_IsUsedInLogControl(long jarg1, DataObject jarg1_);
  public final static native long DataObject_LogControlReferencedInEx(long jarg1, DataObject jarg1_);
  public final static native void delete_DataObject(long jarg1);
  /**
   * LogicalNode returns lists of data sets, report controls, log controls, logs, inputs and
   * ExtRefs as addresses.
   */
  public final static native int LogicalNode_GetNodeType(long jarg1, LogicalNode jarg1_);
  public final static native long LogicalNode_GetDataSetsEx(long jarg1, LogicalNode jarg1_);
  public final static native long LogicalNode_GetReportControlBlocksEx(long jarg1, LogicalNode jarg1_);
  public final static native long LogicalNode_GetLogControlBlocksEx(long jarg1, LogicalNode jarg1_);
  public final static native long LogicalNode_GetLogsEx(long jarg1, LogicalNode jarg1_);
  public final static native long LogicalNode_GetInputsEx(long jarg1, LogicalNode jarg1_);
  public final static native long LogicalNode_GetExtRefsEx(long jarg1, LogicalNode jarg1_);
  /**
   * GetIEDType returns a String and GetExtends a boolean. GetLogicalNode returns an address.
   */
  public final static native String LogicalNode_GetIEDType(long jarg1, LogicalNode jarg1_);
  public final static native boolean LogicalNode_GetExtends(long jarg1, LogicalNode jarg1_);
  public final static native long LogicalNode_GetLogicalNode(long jarg1, LogicalNode jarg1_);
  /**
   * ParseName takes no node: it splits the String into three String array slots and returns
   * nothing, so a failed parse gives no result to test.
   */
  public final static native void LogicalNode_ParseName(String jarg1, String[] jarg2, String[] jarg3, String[] jarg4);
  /**
   * CreateNewDataSet returns the address of a new data set under this logical node. The root node
   * has its own CreateNewDataSet.
   */
  public final static native long LogicalNode_CreateNewDataSet(long jarg1, LogicalNode jarg1_);
  public final static native void delete_LogicalNode(long jarg1);
  /**
   * Control has only the point change notification counters and a destructor. Its fields come
   * through the concrete subclasses that CreateControlType picks.
   */
  public final static native void Control_IncrementPointChangeNotification(long jarg1, Control jarg1_);
  public final static native void Control_DecrementPointChangeNotification(long jarg1, Control jarg1_);
  public final static native void Control_DisablePointChangeNotification(long jarg1, Control jarg1_);
  public final static native void delete_Control(long jarg1);
  /**
   * The data set name can be set locally, with a boolean result, and written with
   * WriteDataSetNameToServer, which returns an int status. Setting the name locally does not send
   * it to the server.
   */
  public final static native String DataSetControl_GetDataSetName(long jarg1, DataSetControl jarg1_);
  public final static native boolean DataSetControl_SetDataSetName(long jarg1, DataSetControl jarg1_, String jarg2);
  public final static native int DataSetControl_WriteDataSetNameToServer(long jarg1, DataSetControl jarg1_);
  /**
   * The full path name and full MMS name are Strings. GetDataSet and GetDSPointsEx return
   * addresses.
   */
  public final static native String DataSetControl_GetDataSetFullPathName(long jarg1, DataSetControl jarg1_);
  public final static native long DataSetControl_GetDataSet(long jarg1, DataSetControl jarg1_);
  public final static native long DataSetControl_GetDSPointsEx(long jarg1, DataSetControl jarg1_);
  public final static native String DataSetControl_GetFullMMSName(long jarg1, DataSetControl jarg1_);
  public final static native void delete_DataSetControl(long jarg1);
  /**
   * DataSetMember's FC is read and set as a String. GetDSPoints and GetDSMember return addresses.
   */
  public final static native int DataSetMember_GetNodeType(long jarg1, DataSetMember jarg1_);
  public final static native String DataSetMember_GetFC(long jarg1, DataSetMember jarg1_);
  public final static native void DataSetMember_SetFC(long jarg1, DataSetMember jarg1_, String jarg2);
  public final static native long DataSetMember_GetDSPoints(long jarg1, DataSetMember jarg1_);
  public final static native long DataSetMember_GetDSMember(long jarg1, DataSetMember jarg1_);
  /**
   * ParseNameEx takes the member object and seven String array slots. It fills them and returns
   * nothing.
   */
  public final static native void DataSetMember_ParseNameEx(long jarg1, DataSetMember jarg1_, String[] jarg2, String[] jarg3, String[] jarg4, String[] jarg5, String[] jarg6, String[] jarg7, String[] jarg8);
  /**
   * The LD instance and the IED and LD concatenated name are returned as plain Strings.
   */
  public final static native String DataSetMember_GetLDInst(long jarg1, DataSetMember jarg1_);
  public final static native String DataSetMember_GetIEDLDConcatName(long jarg1, DataSetMember jarg1_);
  public final static native void delete_DataSetMember(long jarg1);
  /**
   * DataSet's name setter, node type and two deletion predicates. IsMarkedForDeletion and
   * IsDeletable are separate checks with separate answers.
   */
  public final static native void DataSet_SetName(long jarg1, DataSet jarg1_, String jarg2);
  public final static native int DataSet_GetNodeType(long jarg1, DataSet jarg1_);
  public final static native boolean DataSet_IsMarkedForDeletion(long jarg1, DataSet jarg1_);
  public final static native boolean DataSet_IsDeletable(long jarg1, DataSet jarg1_);
  /**
   * GetDSPoints takes a boolean, and CreateDataSetMember returns a new member's address. Both
   * results are addresses that need a zero check.
   */
  public final static native long DataSet_GetDSPoints(long jarg1, DataSet jarg1_, boolean jarg2);
  public final static native long DataSet_CreateDataSetMember(long jarg1, DataSet jarg1_);
  public final static native void delete_DataSet(long jarg1);
  /**
   * EnumType has a constructor, a destructor and a node type getter.
   */
  public final static native long new_EnumType();
  public final static native void delete_EnumType(long jarg1);
  public final static native int EnumType_GetNodeType(long jarg1, EnumType jarg1_);
  /**
   * GetRangeEx writes two ints through the arrays it is given and returns nothing. The arrays must
   * have at least one element each, or the write cannot land.
   */
  public final static native void EnumType_GetRangeEx(long jarg1, EnumType jarg1_, int[] ordValUpperPtr, int[] upperValUpperPtr);
  /**
   * MapValEx turns a name into an ordinal through an int array and returns a boolean for unknown
   * names. MapOrd goes the other way from an int to a String. A name found by MapValEx should map
   * back to itself through MapOrd.
   */
  public final static native boolean EnumType_MapValEx(long jarg1, EnumType jarg1_, String name, int[] ordValUpperPtr);
  public final static native String EnumType_MapOrd(long jarg1, EnumType jarg1_, int ordVal);
  /**
   * Ordinals and strings come back as addresses. Extends has a boolean getter and setter.
   */
  public final static native long EnumType_GetOrdValuesEx(long jarg1, EnumType jarg1_);
  public final static native long EnumType_GetStringsEx(long jarg1, EnumType jarg1_);
  public final static native void EnumType_SetExtends(long jarg1, EnumType jarg1_, boolean jarg2);
  public final static native boolean EnumType_GetExtends(long jarg1, EnumType jarg1_);
  /**
   * ConnectionBase returns its model as an address, and reports liveness and transport logging as
   * booleans.
   */
  public final static native long ConnectionBase_Model(long jarg1, ConnectionBase jarg1_);
  public final static native boolean ConnectionBase_IsConnectionAliveAndReady(long jarg1, ConnectionBase jarg1_);
  public final static native void ConnectionBase_EnableTPLogging(long jarg1, ConnectionBase jarg1_, boolean jarg2);
  public final static native boolean ConnectionBase_IsTPLoggingEnabled(long jarg1, ConnectionBase jarg1_);
  /**
   * The status text and the running server and client counts take no object. The counts are
   * process-wide ints.
   */
  public final static native String ConnectionBase_ConnectionStatusToString(int jarg1);
  public final static native int ConnectionBase_RunningServerCount();
  public final static native int ConnectionBase_RunningClientCount();
  public final static native String ConnectionBase_GetConnectionName(long jarg1, ConnectionBase jarg1_);
  public final static native void delete_ConnectionBase(long jarg1);
  /**
   * i61850Base has the same model and liveness pair as ConnectionBase. It also has GOOSE loopback
   * enable and disable calls and an IECGooseOpened query.
   */
  public final static native long i61850Base_Model(long jarg1, i61850Base jarg1_);
  public final static native boolean i61850Base_IsConnectionAliveAndReady(long jarg1, i61850Base jarg1_);
  public final static native void i61850Base_EnableGOOSELoopback(long jarg1, i61850Base jarg1_);
  public final static native void i61850Base_DisableGOOSELoopback(long jarg1, i61850Base jarg1_);
  public final static native boolean i61850Base_IECGooseOpened(long jarg1, i61850Base jarg1_);
  /**
   * Both SCL calls take a file name and no i61850Base object. One fills two StringArrays, the
   * other fills an IEDConfigInfoArray. Each returns a boolean, so a false result means the arrays
   * are not filled.
   */
  public final static native boolean i61850Base_LoadIEDNamesFromSCLEx(String jarg1, long jarg2, StringArray jarg2_, long jarg3, StringArray jarg3_);
  public final static native boolean i61850Base_GetIEDConfigInfoFromSCL(String jarg1, long jarg2, IEDConfigInfoArray jarg2_);
  public final static native void delete_i61850Base(long jarg1);
  /**
   * The root node's type, model type, load type and SCL edition are int codes.
   * IsModelCompletlyBuilt is a boolean.
   */
  public final static native int i61850RootNode_GetNodeType(long jarg1, i61850RootNode jarg1_);
  public final static native int i61850RootNode_GetModelType(long jarg1, i61850RootNode jarg1_);
  public final static native int i61850RootNode_GetModelLoadType(long jarg1, i61850RootNode jarg1_);
  public final static native boolean i61850RootNode_IsModelCompletlyBuilt(long jarg1, i61850RootNode jarg1_);
  public final static native int i61850RootNode_GetSCLFileEdition(long jarg1, i61850RootNode jarg1_);
  /**
   * FindMyEdition takes any Node, not only a root node.
   */
  public final static native int i61850RootNode_FindMyEdition(long jarg1, Node jarg1_);
  /**
   * Both tree queries take a starting Node and a boolean, and return a list address.
   */
  public final static native long i61850RootNode_GetDataObjectsEx(long jarg1, i61850RootNode jarg1_, long jarg2, Node jarg2_, boolean jarg3);
  public final static native long i61850RootNode_GetAllLeafNodesWithValuesEx(long jarg1, i61850RootNode jarg1_, long jarg2, Node jarg2_, boolean jarg3);
  /**
   * Each control block kind comes in two list calls: one for the model itself and one whose name
   * ends in InExtRefEx. The Find calls look a block up by String, returning zero when it is
   * absent.
   */
  public final static native long i61850RootNode_GetReportControlBlocksEx(long jarg1, i61850RootNode jarg1_);
  public final static native long i61850RootNode_GetReportControlBlocksInExtRefEx(long jarg1, i61850RootNode jarg1_);
  public final static native long i61850RootNode_FindReportControlBlock(long jarg1, i61850RootNode jarg1_, String jarg2);
  public final static native long i61850RootNode_GetGOOSEControlBlocksEx(long jarg1, i61850RootNode jarg1_);
  public final static native long i61850RootNode_GetGOOSEControlBlocksInExtRefEx(long jarg1, i61850RootNode jarg1_);
  public final static native long i61850RootNode_FindGooseControlBlock(long jarg1, i61850RootNode jarg1_, String jarg2);
  public final static native long i61850RootNode_GetLogControlBlocksEx(long jarg1, i61850RootNode jarg1_);
  public final static native long i61850RootNode_GetLogControlBlocksInExtRefEx(long jarg1, i61850RootNode jarg1_);
  public final static native long i61850RootNode_GetSettingControlBlocksEx(long jarg1, i61850RootNode jarg1_);
  public final static native long i61850RootNode_GetSettingControlBlocksInExtRefEx(long jarg1, i61850RootNode jarg1_);
  /**
   * Data sets can be listed for the whole root with overload 0, for one LogicalDevice with
   * overload 1, or for one LogicalNode with overload 2.
   */
  public final static native long i61850RootNode_GetDataSetsEx__SWIG_0(long jarg1, i61850RootNode jarg1_);
  public final static native long i61850RootNode_GetDataSetsInExtRefEx(long jarg1, i61850RootNode jarg1_);
  public final static native long i61850RootNode_GetDataSetsEx__SWIG_1(long jarg1, i61850RootNode jarg1_, long jarg2, LogicalDevice jarg2_);
  public final static native long i61850RootNode_GetDataSetsEx__SWIG_2(long jarg1, i61850RootNode jarg1_, long jarg2, LogicalNode jarg2_);
  public final static native long i61850RootNode_GetExtRefsEx(long jarg1, i61850RootNode jarg1_);
  public final static native long i61850RootNode_GetExtRefsInExtRefEx(long jarg1, i61850RootNode jarg1_);
  public final static native long i61850RootNode_GetClientLNsEx(long jarg1, i61850RootNode jarg1_);
  public final static native long i61850RootNode_GetClientLNsInExtRefEx(long jarg1, i61850RootNode jarg1_);
  /**
   * Data set points come in three overloads, from a ReportControl, a GOOSEControl or a DataSet.
   * Each takes both the address and the wrapper.
   */
  public final static native long i61850RootNode_GetDSPointsEx__SWIG_0(long jarg1, i61850RootNode jarg1_, long jarg2, ReportControl jarg2_);
  public final static native long i61850RootNode_GetDSPointsEx__SWIG_1(long jarg1, i61850RootNode jarg1_, long jarg2, GOOSEControl jarg2_);
  public final static native long i61850RootNode_GetDSPointsEx__SWIG_2(long jarg1, i61850RootNode jarg1_, long jarg2, DataSet jarg2_);
  /**
   * The LD lookup by String returns an address. Logs can be listed or found by name.
   */
  public final static native long i61850RootNode_FindLogicalDevice__SWIG_0(long jarg1, i61850RootNode jarg1_, String jarg2);
  public final static native long i61850RootNode_GetLogsEx(long jarg1, i61850RootNode jarg1_);
  public final static native long i61850RootNode_FindLogByName(long jarg1, i61850RootNode jarg1_, String jarg2);
  /**
   * Get61400AlarmNodes takes a boolean and returns an address.
   */
  public final static native long i61850RootNode_Get61400AlarmNodes(long jarg1, i61850RootNode jarg1_, boolean jarg2);
  /**
   * The root gives its connection as an address, and the status as an int code, which
   * ConnectionBase_ConnectionStatusToString can turn into text.
   */
  public final static native long i61850RootNode_GetConnection(long jarg1, i61850RootNode jarg1_);
  public final static native int i61850RootNode_GetConnectionStatus(long jarg1, i61850RootNode jarg1_);
  /**
   * RemoveAllNonMarkedNodes takes only the root. The three Mark calls that follow each take one
   * argument: a DataSetControlArray, a DataSetArray or a single DataAttribute.
   */
  public final static native void i61850RootNode_RemoveAllNonMarkedNodes(long jarg1, i61850RootNode jarg1_);
  public final static native void i61850RootNode_MarkControlBlocksToKeep(long jarg1, i61850RootNode jarg1_, long jarg2, DataSetControlArray jarg2_);
  public final static native void i61850RootNode_MarkDataSetsToKeep(long jarg1, i61850RootNode jarg1_, long jarg2, DataSetArray jarg2_);
  public final static native void i61850RootNode_MarkDataAttribute(long jarg1, i61850RootNode jarg1_, long jarg2, DataAttribute jarg2_);
  /**
   * These lookups take the name, then the node to search from. The root node is not passed as an
   * object.
   */
  public final static native long i61850RootNode_FindChildOfAnyType(String jarg1, long jarg2, Node jarg2_);
  public final static native long i61850RootNode_FindChildOfTypeDataAttributeOrDataObject(String jarg1, long jarg2, Node jarg2_);
  public final static native long i61850RootNode_FindNodesAddr(String jarg1, long jarg2, Node jarg2_);
  /**
   * SCL version, revision, release and namespace prefix come back as Strings. Namespace attributes
   * fill two StringArrays.
   */
  public final static native String i61850RootNode_GetSCLReadInVersion(long jarg1, i61850RootNode jarg1_);
  public final static native String i61850RootNode_GetSCLReadInRevision(long jarg1, i61850RootNode jarg1_);
  public final static native String i61850RootNode_GetSCLReadInRelease(long jarg1, i61850RootNode jarg1_);
  public final static native String i61850RootNode_GetSCLNameSpacePrefix(long jarg1, i61850RootNode jarg1_);
  public final static native void i61850RootNode_GetSCLNameSpaceAttributes(long jarg1, i61850RootNode jarg1_, long jarg2, StringArray jarg2_, long jarg3, StringArray jarg3_);
  /**
   * The running IED, client IED, AP, manufacturer and IED type names are plain Strings.
   */
  public final static native String i61850RootNode_GetRunningIEDName(long jarg1, i61850RootNode jarg1_);
  public final static native String i61850RootNode_GetRunningClientIEDName(long jarg1, i61850RootNode jarg1_);
  public final static native String i61850RootNode_GetRunningAPName(long jarg1, i61850RootNode jarg1_);
  public final static native String i61850RootNode_GetRunningIEDManufacturer(long jarg1, i61850RootNode jarg1_);
  public final static native String i61850RootNode_GetRunningIEDType(long jarg1, i61850RootNode jarg1_);
  /**
   * GetRootNode returns an address, so a caller gets a fresh wrapper each time if it wraps the
   * result.
   */
  public final static native long i61850RootNode_GetRootNode(long jarg1, i61850RootNode jarg1_);
  /**
   * Each typed find takes a name and a starting node, and returns the found address or zero.
   * LogicalNode has a separate LN0 lookup, and the LD find is overload 1 of FindLogicalDevice.
   */
  public final static native long i61850RootNode_FindDataAttribute(String jarg1, long jarg2, Node jarg2_);
  public final static native long i61850RootNode_FindDataObject(String jarg1, long jarg2, Node jarg2_);
  public final static native long i61850RootNode_FindLogicalNode(String jarg1, long jarg2, Node jarg2_);
  public final static native long i61850RootNode_FindLogicalNode0(String jarg1, long jarg2, Node jarg2_);
  public final static native long i61850RootNode_FindLogicalDevice__SWIG_1(String jarg1, long jarg2, Node jarg2_);
  public final static native long i61850RootNode_FindReportControl(String jarg1, long jarg2, Node jarg2_);
  public final static native long i61850RootNode_FindReportControlBuffered(String jarg1, long jarg2, Node jarg2_);
  public final static native long i61850RootNode_FindReportControlUnbuffered(String jarg1, long jarg2, Node jarg2_);
  public final static native long i61850RootNode_FindGooseControl(String jarg1, long jarg2, Node jarg2_);
  public final static native long i61850RootNode_FindDataSet(String jarg1, long jarg2, Node jarg2_);
  public final static native long i61850RootNode_FindLogControl(String jarg1, long jarg2, Node jarg2_);
  public final static native long i61850RootNode_FindSettingControl(String jarg1, long jarg2, Node jarg2_);
  /**
   * CreateNewDataSet on the root returns the address of a new data set. LogicalNode has its own
   * CreateNewDataSet.
   */
  public final static native long i61850RootNode_CreateNewDataSet(long jarg1, i61850RootNode jarg1_);
  public final static native void delete_i61850RootNode(long jarg1);
  /**
   * ExtRef's name, data path, control block path and IED name are each a String with getter and
   * setter.
   */
  public final static native int ExtRef_GetNodeType(long jarg1, ExtRef jarg1_);
  public final static native void ExtRef_SetName(long jarg1, ExtRef jarg1_, String jarg2);
  public final static native String ExtRef_GetName(long jarg1, ExtRef jarg1_);
  public final static native void ExtRef_SetDataPath(long jarg1, ExtRef jarg1_, String jarg2);
  public final static native String ExtRef_GetDataPath(long jarg1, ExtRef jarg1_);
  public final static native void ExtRef_SetControlBlockPath(long jarg1, ExtRef jarg1_, String jarg2);
  public final static native String ExtRef_GetControlBlockPath(long jarg1, ExtRef jarg1_);
  public final static native void ExtRef_SetIEDName(long jarg1, ExtRef jarg1_, String jarg2);
  public final static native String ExtRef_GetIEDName(long jarg1, ExtRef jarg1_);
  /**
   * The data node and source control are read as addresses and set as address and wrapper pairs.
   */
  public final static native long ExtRef_GetDataNode(long jarg1, ExtRef jarg1_);
  public final static native void ExtRef_SetDataNode(long jarg1, ExtRef jarg1_, long jarg2, Node jarg2_);
  public final static native String ExtRef_GetServiceType(long jarg1, ExtRef jarg1_);
  public final static native void ExtRef_SetServiceType(long jarg1, ExtRef jarg1_, String jarg2);
  public final static native long ExtRef_GetSrcControl(long jarg1, ExtRef jarg1_);
  public final static native void ExtRef_SetSrcControl(long jarg1, ExtRef jarg1_, long jarg2, DataSetControl jarg2_);
  /**
   * The internal address and service type are Strings. GetDstAddress fills a caller-supplied
   * DstAddress, while SetDstAddress reads from one.
   */
  public final static native String ExtRef_GetIntAddr(long jarg1, ExtRef jarg1_);
  public final static native void ExtRef_SetIntAddr(long jarg1, ExtRef jarg1_, String jarg2);
  public final static native void ExtRef_GetDstAddress(long jarg1, ExtRef jarg1_, long jarg2, DstAddress jarg2_);
  public final static native void ExtRef_SetDstAddress(long jarg1, ExtRef jarg1_, long jarg2, DstAddress jarg2_);
  /**
   * GOID and SVID are read-only here. The server ExtRef flag is a boolean with getter and setter.
   */
  public final static native String ExtRef_GetGOID(long jarg1, ExtRef jarg1_);
  public final static native String ExtRef_GetSVID(long jarg1, ExtRef jarg1_);
  public final static native boolean ExtRef_GetIsServerExtRef(long jarg1, ExtRef jarg1_);
  public final static native void ExtRef_SetIsServerExtRef(long jarg1, ExtRef jarg1_, boolean jarg2);
  public final static native void delete_ExtRef(long jarg1);
  /**
   * GOOSEControl follows the same local setter plus WriteToServer pattern as the client control
   * point. The setters return booleans and the Write calls return int statuses.
   */
  public final static native int GOOSEControl_GetNodeType(long jarg1, GOOSEControl jarg1_);
  public final static native boolean GOOSEControl_IsEnabled(long jarg1, GOOSEControl jarg1_);
  public final static native boolean GOOSEControl_Enable(long jarg1, GOOSEControl jarg1_, boolean jarg2);
  public final static native int GOOSEControl_WriteEnableToServer(long jarg1, GOOSEControl jarg1_);
  public final static native long GOOSEControl_GetConfRev(long jarg1, GOOSEControl jarg1_);
  public final static native boolean GOOSEControl_SetConfRev(long jarg1, GOOSEControl jarg1_, long jarg2);
  public final static native int GOOSEControl_WriteConfRevToServer(long jarg1, GOOSEControl jarg1_);
  public final static native String GOOSEControl_GetGOID(long jarg1, GOOSEControl jarg1_);
  public final static native boolean GOOSEControl_SetGOID(long jarg1, GOOSEControl jarg1_, String jarg2);
  public final static native int GOOSEControl_WriteGOIDToServer(long jarg1, GOOSEControl jarg1_);
  public final static native boolean GOOSEControl_GetNDSCom(long jarg1, GOOSEControl jarg1_);
  public final static native boolean GOOSEControl_SetNDSCom(long jarg1, GOOSEControl jarg1_, boolean jarg2);
  public final static native int GOOSEControl_WriteNDSComToServer(long jarg1, GOOSEControl jarg1_);
  public final static native void GOOSEControl_GetDstAddress(long jarg1, GOOSEControl jarg1_, long jarg2, DstAddress jarg2_);
  public final static native boolean GOOSEControl_SetDstAddress(long jarg1, GOOSEControl jarg1_, long jarg2, DstAddress jarg2_);
  public final static native int GOOSEControl_WriteDstAddressToServer(long jarg1, GOOSEControl jarg1_);
  /**
   * Min time, max time and fixed offsets each have a Has check before their getter. When Has is
   * false, the getter's value has no guaranteed meaning, so check first.
   */
  public final static native boolean GOOSEControl_HasMinTime(long jarg1, GOOSEControl jarg1_);
  public final static native long GOOSEControl_GetMinTime(long jarg1, GOOSEControl jarg1_);
  public final static native void delete_GOOSEControl(long jarg1);

  /**
   * SetMinTime and its Write call follow the same local then write order as the other GOOSE
   * settings.
   */
  public final static native boolean GOOSEControl_SetMinTime(long jarg1, GOOSEControl jarg1_, long jarg2);
  public final static native int GOOSEControl_WriteMinTimeToServer(long jarg1, GOOSEControl jarg1_);
  public final static native boolean GOOSEControl_HasMaxTime(long jarg1, GOOSEControl jarg1_);
  public final static native long GOOSEControl_GetMaxTime(long jarg1, GOOSEControl jarg1_);
  public final static native boolean GOOSEControl_SetMaxTime(long jarg1, GOOSEControl jarg1_, long jarg2);
  public final static native int GOOSEControl_WriteMaxTimeToServer(long jarg1, GOOSEControl jarg1_);
  /**
   * Fixed offsets have three calls: Has, Is and Set, with a matching Write call.
   */
  public final static native boolean GOOSEControl_HasFixedOffsets(long jarg1, GOOSEControl jarg1_);
  public final static native boolean GOOSEControl_IsFixedOffsets(long jarg1, GOOSEControl jarg1_);
  public final static native boolean GOOSEControl_SetFixedOffsets(long jarg1, GOOSEControl jarg1_, boolean jarg2);
  /**
   * The security enable value is an int code with a getter and setter. It has no matching Write
   * call in this list.
   */
  public final static native int GOOSEControl_GetSecurityEnable(long jarg1, GOOSEControl jarg1_);
  public final static native void GOOSEControl_SetSecurityEnable(long jarg1, GOOSEControl jarg1_, int jarg2);
  public final static native int GOOSEControl_WriteFixedOffsetsToServer(long jarg1, GOOSEControl jarg1_);
  /**
   * Test and simulate modes are booleans with getters and setters.
   */
  public final static native boolean GOOSEControl_GetServerInTestMode(long jarg1, GOOSEControl jarg1_);
  public final static native void GOOSEControl_SetServerInTestMode(long jarg1, GOOSEControl jarg1_, boolean jarg2);
  public final static native boolean GOOSEControl_GetServerInSimulateMode(long jarg1, GOOSEControl jarg1_);
  public final static native void GOOSEControl_SetServerInSimulateMode(long jarg1, GOOSEControl jarg1_, boolean jarg2);
  /**
   * IsStreamValid and IsSubscribed are read-only booleans that describe the current subscription.
   */
  public final static native boolean GOOSEControl_IsStreamValid(long jarg1, GOOSEControl jarg1_);
  public final static native boolean GOOSEControl_IsSubscribed(long jarg1, GOOSEControl jarg1_);
  /**
   * Each counter comes with a Reset call, so a caller can measure intervals by reading and then
   * resetting. The counts cross as long.
   */
  public final static native long GOOSEControl_GetNumTimeouts(long jarg1, GOOSEControl jarg1_);
  public final static native void GOOSEControl_ResetNumTimeouts(long jarg1, GOOSEControl jarg1_);
  public final static native long GOOSEControl_GetNumStateDrops(long jarg1, GOOSEControl jarg1_);
  public final static native void GOOSEControl_ResetNumStateDrops(long jarg1, GOOSEControl jarg1_);
  public final static native long GOOSEControl_GetNumRetransmissionDrops(long jarg1, GOOSEControl jarg1_);
  public final static native void GOOSEControl_ResetNumRetransmissionDrops(long jarg1, GOOSEControl jarg1_);
  /**
   * IsConfigValidForSubscribeEx returns a boolean and has a String array for text. A false answer
   * can come with the reason in that array's element.
   */
  public final static native boolean GOOSEControl_IsConfigValidForSubscribeEx(long jarg1, GOOSEControl jarg1_, String[] jarg2);
  /**
   * IsUDP is a boolean and GetIEDNamesEx returns a list address. GetFC returns the FC as a String.
   */
  public final static native boolean GOOSEControl_IsUDP(long jarg1, GOOSEControl jarg1_);
  public final static native long GOOSEControl_GetIEDNamesEx(long jarg1, GOOSEControl jarg1_);
  public final static native String GOOSEControl_GetFC(long jarg1, GOOSEControl jarg1_);
  /**
   * SecondsSinceLastStateChange is an int. Time to live, sequence and state numbers cross as long.
   */
  public final static native int GOOSEControl_SecondsSinceLastStateChange(long jarg1, GOOSEControl jarg1_);
  public final static native long GOOSEControl_GetTimeToLive(long jarg1, GOOSEControl jarg1_);
  public final static native long GOOSEControl_GetSequenceNumber(long jarg1, GOOSEControl jarg1_);
  public final static native long GOOSEControl_GetStateNumber(long jarg1, GOOSEControl jarg1_);
  public final static native boolean GOOSEControl_GetTest(long jarg1, GOOSEControl jarg1_);
  public final static native void GOOSEControl_SetTest(long jarg1, GOOSEControl jarg1_, boolean jarg2);
  /**
   * GetTimeStamp fills a caller-supplied DateTime and returns nothing.
   */
  public final static native void GOOSEControl_GetTimeStamp(long jarg1, GOOSEControl jarg1_, long jarg2, DateTime jarg2_);
  /**
   * GOOSEPointChangeInfo has default and copy constructors. The metadata, read node and value
   * getters return addresses.
   */
  public final static native long new_GOOSEPointChangeInfo__SWIG_0();
  public final static native long new_GOOSEPointChangeInfo__SWIG_1(long jarg1, GOOSEPointChangeInfo jarg1_);
  public final static native void delete_GOOSEPointChangeInfo(long jarg1);
  public final static native long GOOSEPointChangeInfo_GetPointMetaData(long jarg1, GOOSEPointChangeInfo jarg1_);
  public final static native long GOOSEPointChangeInfo_GetReadNode(long jarg1, GOOSEPointChangeInfo jarg1_);
  public final static native long GOOSEPointChangeInfo_GetPointValue(long jarg1, GOOSEPointChangeInfo jarg1_);
  /**
   * Four read-only booleans describe timeout and missed-state conditions for this change.
   */
  public final static native boolean GOOSEPointChangeInfo_GetClearTimeoutByStateChange(long jarg1, GOOSEPointChangeInfo jarg1_);
  public final static native boolean GOOSEPointChangeInfo_GetClearTimeoutByReTrans(long jarg1, GOOSEPointChangeInfo jarg1_);
  public final static native boolean GOOSEPointChangeInfo_GetInTimeout(long jarg1, GOOSEPointChangeInfo jarg1_);
  public final static native boolean GOOSEPointChangeInfo_GetStateNumberMissed(long jarg1, GOOSEPointChangeInfo jarg1_);
  /**
   * The data set is returned as an address and its path as a String. The member count is a long.
   */
  public final static native long GOOSEPointChangeInfo_GetDataSet(long jarg1, GOOSEPointChangeInfo jarg1_);
  public final static native String GOOSEPointChangeInfo_GetDataSetPath(long jarg1, GOOSEPointChangeInfo jarg1_);
  public final static native long GOOSEPointChangeInfo_GetNumDataSetMembers(long jarg1, GOOSEPointChangeInfo jarg1_);
  /**
   * The GOOSE control is returned as an address and the block name as a String.
   */
  public final static native long GOOSEPointChangeInfo_GetGOOSEControl(long jarg1, GOOSEPointChangeInfo jarg1_);
  public final static native String GOOSEPointChangeInfo_GetGooseControlBlock(long jarg1, GOOSEPointChangeInfo jarg1_);
  /**
   * Header fields from the received message: time to live, ID, time stamp, state and sequence
   * numbers, test, simulate, revision and NdsCom.
   */
  public final static native long GOOSEPointChangeInfo_GooseTimeToLive(long jarg1, GOOSEPointChangeInfo jarg1_);
  public final static native String GOOSEPointChangeInfo_GetGooseID(long jarg1, GOOSEPointChangeInfo jarg1_);
  public final static native long GOOSEPointChangeInfo_GetGooseTimeStamp(long jarg1, GOOSEPointChangeInfo jarg1_);
  public final static native long GOOSEPointChangeInfo_GetGooseStateNumber(long jarg1, GOOSEPointChangeInfo jarg1_);
  public final static native long GOOSEPointChangeInfo_GetGooseSequenceNumber(long jarg1, GOOSEPointChangeInfo jarg1_);
  public final static native boolean GOOSEPointChangeInfo_GetGooseTest(long jarg1, GOOSEPointChangeInfo jarg1_);
  public final static native boolean GOOSEPointChangeInfo_GetGooseSimulate(long jarg1, GOOSEPointChangeInfo jarg1_);
  public final static native long GOOSEPointChangeInfo_GetGooseConfigurationRevision(long jarg1, GOOSEPointChangeInfo jarg1_);
  public final static native boolean GOOSEPointChangeInfo_GetGooseNdsCom(long jarg1, GOOSEPointChangeInfo jarg1_);
  /**
   * AppID and VLAN ID each come as a long and as text through the String[] pattern. The VLAN
   * priority is a long.
   */
  public final static native long GOOSEPointChangeInfo_GetGooseAppID(long jarg1, GOOSEPointChangeInfo jarg1_);
  public final static native String GOOSEPointChangeInfo_GetGooseAppIDStringEx(long jarg1, GOOSEPointChangeInfo jarg1_, String[] jarg2);
  public final static native long GOOSEPointChangeInfo_GetGooseVlanID(long jarg1, GOOSEPointChangeInfo jarg1_);
  public final static native String GOOSEPointChangeInfo_GetGooseVlanIDStringEx(long jarg1, GOOSEPointChangeInfo jarg1_, String[] jarg2);
  public final static native long GOOSEPointChangeInfo_GetGooseVlanPriority(long jarg1, GOOSEPointChangeInfo jarg1_);
  /**
   * IEDConfigInfo has two separate no-argument constructors: new_IEDConfigInfo here and
   * new_IEDConfigInfo__SWIG_0 further down. They are distinct native entry points.
   */
  public final static native long new_IEDConfigInfo();
  public final static native void delete_IEDConfigInfo(long jarg1);
  /**
   * Client IED names are read as an address and set from a StringArray. A single client IED name
   * also has a String getter and setter.
   */
  public final static native long IEDConfigInfo_GetClientIEDNamesEx(long jarg1, IEDConfigInfo jarg1_);
  public final static native void IEDConfigInfo_SetClientIEDNamesEx(long jarg1, IEDConfigInfo jarg1_, long jarg2, StringArray jarg2_);
  public final static native String IEDConfigInfo_GetClientIEDName(long jarg1, IEDConfigInfo jarg1_);
  public final static native void IEDConfigInfo_SetClientIEDName(long jarg1, IEDConfigInfo jarg1_, String jarg2);
  /**
   * IED name, access point and subnetwork name and type are Strings with getters and setters.
   */
  public final static native String IEDConfigInfo_GetIEDName(long jarg1, IEDConfigInfo jarg1_);
  public final static native void IEDConfigInfo_SetIEDName(long jarg1, IEDConfigInfo jarg1_, String jarg2);
  public final static native String IEDConfigInfo_GetAccessPoint(long jarg1, IEDConfigInfo jarg1_);
  public final static native void IEDConfigInfo_SetAccessPoint(long jarg1, IEDConfigInfo jarg1_, String jarg2);
  public final static native String IEDConfigInfo_GetSubNetworkName(long jarg1, IEDConfigInfo jarg1_);
  public final static native void IEDConfigInfo_SetSubNetworkName(long jarg1, IEDConfigInfo jarg1_, String jarg2);
  public final static native String IEDConfigInfo_GetSubNetworkType(long jarg1, IEDConfigInfo jarg1_);
  public final static native void IEDConfigInfo_SetSubNetworkType(long jarg1, IEDConfigInfo jarg1_, String jarg2);
  /**
   * IP address is a String. MMS port, the invoke IDs and the qualifier are ints.
   */
  public final static native String IEDConfigInfo_GetIPAddress(long jarg1, IEDConfigInfo jarg1_);
  public final static native void IEDConfigInfo_SetIPAddress(long jarg1, IEDConfigInfo jarg1_, String jarg2);
  public final static native int IEDConfigInfo_GetMMSPort(long jarg1, IEDConfigInfo jarg1_);
  public final static native void IEDConfigInfo_SetMMSPort(long jarg1, IEDConfigInfo jarg1_, int jarg2);
  public final static native int IEDConfigInfo_GetAPInvokeID(long jarg1, IEDConfigInfo jarg1_);
  public final static native void IEDConfigInfo_SetAPInvokeID(long jarg1, IEDConfigInfo jarg1_, int jarg2);
  public final static native int IEDConfigInfo_GetAEInvokeID(long jarg1, IEDConfigInfo jarg1_);
  public final static native void IEDConfigInfo_SetAEInvokeID(long jarg1, IEDConfigInfo jarg1_, int jarg2);
  public final static native int IEDConfigInfo_GetAEQualifier(long jarg1, IEDConfigInfo jarg1_);
  public final static native void IEDConfigInfo_SetAEQualifier(long jarg1, IEDConfigInfo jarg1_, int jarg2);
  /**
   * App title and the three selectors are Strings. The auth mechanism is an int code and the
   * password a String.
   */
  public final static native String IEDConfigInfo_GetAppTitle(long jarg1, IEDConfigInfo jarg1_);
  public final static native void IEDConfigInfo_SetAppTitle(long jarg1, IEDConfigInfo jarg1_, String jarg2);
  public final static native String IEDConfigInfo_GetTSelector(long jarg1, IEDConfigInfo jarg1_);
  public final static native void IEDConfigInfo_SetTSelector(long jarg1, IEDConfigInfo jarg1_, String jarg2);
  public final static native String IEDConfigInfo_GetPSelector(long jarg1, IEDConfigInfo jarg1_);
  public final static native void IEDConfigInfo_SetPSelector(long jarg1, IEDConfigInfo jarg1_, String jarg2);
  public final static native String IEDConfigInfo_GetSSelector(long jarg1, IEDConfigInfo jarg1_);
  public final static native void IEDConfigInfo_SetSSelector(long jarg1, IEDConfigInfo jarg1_, String jarg2);
  public final static native int IEDConfigInfo_GetAuthMechanism(long jarg1, IEDConfigInfo jarg1_);
  public final static native void IEDConfigInfo_SetAuthMechanism(long jarg1, IEDConfigInfo jarg1_, int jarg2);
  public final static native String IEDConfigInfo_GetPassword(long jarg1, IEDConfigInfo jarg1_);
  public final static native void IEDConfigInfo_SetPassword(long jarg1, IEDConfigInfo jarg1_, String jarg2);
  /**
   * The suffixed no-argument and copy constructors. GetMMSAuthConfig returns an address, like the
   * configuration getters.
   */
  public final static native long new_IEDConfigInfo__SWIG_0();
  public final static native long new_IEDConfigInfo__SWIG_1(long jarg1, IEDConfigInfo jarg1_);
  public final static native long IEDConfigInfo_GetMMSAuthConfig(long jarg1, IEDConfigInfo jarg1_);
  /**
   * LogControl follows the same enable, integrity period and trigger option shape as other control
   * blocks. Local setters return booleans and Write calls return int statuses.
   */
  public final static native long new_LogControl();
  public final static native void delete_LogControl(long jarg1);
  public final static native int LogControl_GetNodeType(long jarg1, LogControl jarg1_);
  public final static native boolean LogControl_IsEnabled(long jarg1, LogControl jarg1_);
  public final static native boolean LogControl_Enable(long jarg1, LogControl jarg1_, boolean jarg2);
  public final static native int LogControl_WriteEnableToServer(long jarg1, LogControl jarg1_);
  /**
   * The log integrity period is an int here. ReportControl's integrity period is a long, so values
   * do not move between the two without a conversion.
   */
  public final static native int LogControl_GetIntegrityPeriod(long jarg1, LogControl jarg1_);
  public final static native boolean LogControl_SetIntegrityPeriod(long jarg1, LogControl jarg1_, int jarg2);
  public final static native int LogControl_WriteIntegrityPeriodToServer(long jarg1, LogControl jarg1_);
  /**
   * Trigger options are read into a caller-supplied object and set from one. Each has a Write call
   * that sends them to the server.
   */
  public final static native void LogControl_GetTriggerOpts(long jarg1, LogControl jarg1_, long jarg2, ControlTriggerOpts jarg2_);
  public final static native boolean LogControl_SetTriggerOpts(long jarg1, LogControl jarg1_, long jarg2, ControlTriggerOpts jarg2_);
  public final static native int LogControl_WriteTriggerOptsToServer(long jarg1, LogControl jarg1_);
  /**
   * Oldest and newest entry times fill a caller DateTime. Entry IDs and buffer time cross as long.
   */
  public final static native void LogControl_GetOldestEntryTime(long jarg1, LogControl jarg1_, long jarg2, DateTime jarg2_);
  public final static native void LogControl_GetNewestEntryTime(long jarg1, LogControl jarg1_, long jarg2, DateTime jarg2_);
  public final static native long LogControl_GetOldestEntryID(long jarg1, LogControl jarg1_);
  public final static native long LogControl_GetNewestEntryID(long jarg1, LogControl jarg1_);
  public final static native long LogControl_GetBufTime(long jarg1, LogControl jarg1_);
  /**
   * Include reason code is a boolean. Log name and FC are Strings.
   */
  public final static native boolean LogControl_GetIncludeReasonCode(long jarg1, LogControl jarg1_);
  public final static native String LogControl_GetLogName(long jarg1, LogControl jarg1_);
  public final static native String LogControl_GetFC(long jarg1, LogControl jarg1_);
  /**
   * LogicalDevice's name, configuration revision, LD name and LD instance are Strings. The data
   * set and setting control lists are addresses.
   */
  public final static native void delete_LogicalDevice(long jarg1);
  public final static native String LogicalDevice_GetName(long jarg1, LogicalDevice jarg1_);
  public final static native int LogicalDevice_GetNodeType(long jarg1, LogicalDevice jarg1_);
  public final static native String LogicalDevice_GetConfigurationRevision(long jarg1, LogicalDevice jarg1_);
  public final static native long LogicalDevice_GetDataSets(long jarg1, LogicalDevice jarg1_);
  public final static native long LogicalDevice_GetSettingControlBlocks(long jarg1, LogicalDevice jarg1_);
  public final static native String LogicalDevice_GetLDName(long jarg1, LogicalDevice jarg1_);
  public final static native String LogicalDevice_GetLDInst(long jarg1, LogicalDevice jarg1_);
  public final static native long LogicalDevice_GetLogicalDevice(long jarg1, LogicalDevice jarg1_);
  /**
   * LogicalNode0 adds GOOSE and setting control block lists to the node type.
   */
  public final static native void delete_LogicalNode0(long jarg1);
  public final static native int LogicalNode0_GetNodeType(long jarg1, LogicalNode0 jarg1_);
  public final static native long LogicalNode0_GetGOOSEControlBlocksEx(long jarg1, LogicalNode0 jarg1_);
  public final static native long LogicalNode0_GetSettingControlBlocksEx(long jarg1, LogicalNode0 jarg1_);
  /**
   * Log exposes deletability, the current entry count as long, and its node type.
   */
  public final static native void delete_Log(long jarg1);
  public final static native boolean Log_GetDeletable(long jarg1, Log jarg1_);
  public final static native long Log_GetNumCurrentEntries(long jarg1, Log jarg1_);
  public final static native int Log_GetNodeType(long jarg1, Log jarg1_);
  /**
   * PointChangeInfo gives its metadata and value as addresses, the same shape as the first two
   * getters on the client and GOOSE change info classes.
   */
  public final static native void delete_PointChangeInfo(long jarg1);
  public final static native long PointChangeInfo_GetPointMetaData(long jarg1, PointChangeInfo jarg1_);
  public final static native long PointChangeInfo_GetPointValue(long jarg1, PointChangeInfo jarg1_);
  /**
   * ProtNs is read-only: type and value Strings and a node type.
   */
  public final static native void delete_ProtNs(long jarg1);
  public final static native String ProtNs_GetType(long jarg1, ProtNs jarg1_);
  public final static native String ProtNs_GetValue(long jarg1, ProtNs jarg1_);
  public final static native int ProtNs_GetNodeType(long jarg1, ProtNs jarg1_);
  /**
   * RptEnabled has a constructor, a node type and a Max value returned as long.
   */
  public final static native long new_RptEnabled();
  public final static native void delete_RptEnabled(long jarg1);
  public final static native int RptEnabled_GetNodeType(long jarg1, RptEnabled jarg1_);
  public final static native long RptEnabled_GetMax(long jarg1, RptEnabled jarg1_);
  /**
   * ReportControlOptFlds has default and copy constructors and Clear. Each included field is a
   * boolean with getter and setter, and AsStringEx follows the String[] pattern.
   */
  public final static native long new_ReportControlOptFlds__SWIG_0();
  public final static native void delete_ReportControlOptFlds(long jarg1);
  public final static native long new_ReportControlOptFlds__SWIG_1(long jarg1, ReportControlOptFlds jarg1_);
  public final static native void ReportControlOptFlds_Clear(long jarg1, ReportControlOptFlds jarg1_);
  public final static native boolean ReportControlOptFlds_GetIncludeSequenceNumber(long jarg1, ReportControlOptFlds jarg1_);
  public final static native void ReportControlOptFlds_SetIncludeSequenceNumber(long jarg1, ReportControlOptFlds jarg1_, boolean jarg2);
  public final static native boolean ReportControlOptFlds_GetIncludeTimeStamp(long jarg1, ReportControlOptFlds jarg1_);
  public final static native void ReportControlOptFlds_SetIncludeTimeStamp(long jarg1, ReportControlOptFlds jarg1_, boolean jarg2);
  public final static native boolean ReportControlOptFlds_GetIncludeDataSetName(long jarg1, ReportControlOptFlds jarg1_);
  public final static native void ReportControlOptFlds_SetIncludeDataSetName(long jarg1, ReportControlOptFlds jarg1_, boolean jarg2);
  public final static native boolean ReportControlOptFlds_GetIncludeReasonCode(long jarg1, ReportControlOptFlds jarg1_);
  public final static native void ReportControlOptFlds_SetIncludeReasonCode(long jarg1, ReportControlOptFlds jarg1_, boolean jarg2);
  public final static native boolean ReportControlOptFlds_GetIncludeDataReference(long jarg1, ReportControlOptFlds jarg1_);
  public final static native void ReportControlOptFlds_SetIncludeDataReference(long jarg1, ReportControlOptFlds jarg1_, boolean jarg2);
  public final static native boolean ReportControlOptFlds_GetIncludeEntryID(long jarg1, ReportControlOptFlds jarg1_);
  public final static native void ReportControlOptFlds_SetIncludeEntryID(long jarg1, ReportControlOptFlds jarg1_, boolean jarg2);
  public final static native boolean ReportControlOptFlds_GetIncludeConfigRev(long jarg1, ReportControlOptFlds jarg1_);
  public final static native void ReportControlOptFlds_SetIncludeConfigRev(long jarg1, ReportControlOptFlds jarg1_, boolean jarg2);
  public final static native boolean ReportControlOptFlds_GetIncludeBufferOverflow(long jarg1, ReportControlOptFlds jarg1_);
  public final static native void ReportControlOptFlds_SetIncludeBufferOverflow(long jarg1, ReportControlOptFlds jarg1_, boolean jarg2);
  public final static native boolean ReportControlOptFlds_GetIncludeSegmentation(long jarg1, ReportControlOptFlds jarg1_);
  public final static native void ReportControlOptFlds_SetIncludeSegmentation(long jarg1, ReportControlOptFlds jarg1_, boolean jarg2);
  public final static native String ReportControlOptFlds_AsStringEx(long jarg1, ReportControlOptFlds jarg1_, String[] jarg2);
  /**
   * ReportControl follows the local setter plus WriteToServer pattern for enable, RptID and
   * ConfRev. Setters return booleans and Write calls return int statuses.
   */
  public final static native void delete_ReportControl(long jarg1);
  public final static native boolean ReportControl_IsEnabled(long jarg1, ReportControl jarg1_);
  public final static native boolean ReportControl_Enable(long jarg1, ReportControl jarg1_, boolean jarg2);
  public final static native int ReportControl_WriteEnableToServer(long jarg1, ReportControl jarg1_);
  public final static native String ReportControl_GetRptID(long jarg1, ReportControl jarg1_);
  public final static native boolean ReportControl_SetRptID(long jarg1, ReportControl jarg1_, String jarg2);
  public final static native int ReportControl_WriteRptIDToServer(long jarg1, ReportControl jarg1_);
  public final static native long ReportControl_GetConfRev(long jarg1, ReportControl jarg1_);
  public final static native boolean ReportControl_SetConfRev(long jarg1, ReportControl jarg1_, long jarg2);
  public final static native int ReportControl_WriteConfRevToServer(long jarg1, ReportControl jarg1_);
  /**
   * The integrity period is a long here, unlike LogControl's int.
   */
  public final static native long ReportControl_GetIntegrityPeriod(long jarg1, ReportControl jarg1_);
  public final static native boolean ReportControl_SetIntegrityPeriod(long jarg1, ReportControl jarg1_, long jarg2);
  public final static native int ReportControl_WriteIntegrityPeriodToServer(long jarg1, ReportControl jarg1_);
  /**
   * Trigger options and optional fields are read into caller objects and set from them. Each has a
   * Write call.
   */
  public final static native void ReportControl_GetTriggerOpts(long jarg1, ReportControl jarg1_, long jarg2, ControlTriggerOpts jarg2_);
  public final static native boolean ReportControl_SetTriggerOpts(long jarg1, ReportControl jarg1_, long jarg2, ControlTriggerOpts jarg2_);
  public final static native int ReportControl_WriteTriggerOptsToServer(long jarg1, ReportControl jarg1_);
  public final static native void ReportControl_GetOptFlds(long jarg1, ReportControl jarg1_, long jarg2, ReportControlOptFlds jarg2_);
  public final static native boolean ReportControl_SetOptFlds(long jarg1, ReportControl jarg1_, long jarg2, ReportControlOptFlds jarg2_);
  public final static native int ReportControl_WriteOptFldsToServer(long jarg1, ReportControl jarg1_);
  /**
   * Buffer time is a long with a setter and a Write call. SetGI takes a boolean, and
   * WriteGIToServer sends it.
   */
  public final static native long ReportControl_GetBufTime(long jarg1, ReportControl jarg1_);
  public final static native boolean ReportControl_SetBufTime(long jarg1, ReportControl jarg1_, long jarg2);
  public final static native int ReportControl_WriteBufTimeToServer(long jarg1, ReportControl jarg1_);
  public final static native boolean ReportControl_SetGI(long jarg1, ReportControl jarg1_, boolean jarg2);
  public final static native int ReportControl_WriteGIToServer(long jarg1, ReportControl jarg1_);
  /**
   * HasOwner tells whether an owner is present. GetOwner returns an address, and the string form
   * uses a boolean result with a String array. SetOwner takes a ByteArray, followed by
   * WriteOwnerToServer.
   */
  public final static native boolean ReportControl_HasOwner(long jarg1, ReportControl jarg1_);
  public final static native long ReportControl_GetOwner(long jarg1, ReportControl jarg1_);
  public final static native boolean ReportControl_GetOwnerAsStringEx(long jarg1, ReportControl jarg1_, String[] jarg2);
  public final static native boolean ReportControl_SetOwner(long jarg1, ReportControl jarg1_, long jarg2, ByteArray jarg2_);
  public final static native int ReportControl_WriteOwnerToServer(long jarg1, ReportControl jarg1_);
  /**
   * The sequence number is read as a long.
   */
  public final static native long ReportControl_GetSequenceNumber(long jarg1, ReportControl jarg1_);

  /**
   * Native JNI bindings for report control, settings control, server configuration,
   * client point change info and XML read options.
   */
  public final static native boolean ReportControl_SetSequenceNumber(long jarg1, ReportControl jarg1_, long jarg2);
  /**
   * Writes the locally set sequence number to the server and returns an int status.
   */
  public final static native int ReportControl_WriteSequenceNumberToServer(long jarg1, ReportControl jarg1_);
  /**
   * GetIndexed is a boolean. RptEnabled and ClientLN come back as addresses.
   */
  public final static native boolean ReportControl_GetIndexed(long jarg1, ReportControl jarg1_);
  public final static native long ReportControl_GetRptEnabled(long jarg1, ReportControl jarg1_);
  public final static native long ReportControl_GetClientLN(long jarg1, ReportControl jarg1_);
  /**
   * Whether the owner is ignored on the server is a boolean. SetIndexed also takes a boolean and
   * returns nothing.
   */
  public final static native boolean ReportControl_IgnoreOwnerOnServer(long jarg1, ReportControl jarg1_);
  public final static native void ReportControl_SetIgnoreOwnerOnServer(long jarg1, ReportControl jarg1_, boolean jarg2);
  public final static native void ReportControl_SetIndexed(long jarg1, ReportControl jarg1_, boolean jarg2);
  /**
   * ReportControlBuffered adds its own node type and FC.
   */
  public final static native void delete_ReportControlBuffered(long jarg1);
  public final static native int ReportControlBuffered_GetNodeType(long jarg1, ReportControlBuffered jarg1_);
  /**
   * Time of entry is read into a caller DateTime and set from one. It has a Write call.
   */
  public final static native void ReportControlBuffered_GetTimeOfEntry(long jarg1, ReportControlBuffered jarg1_, long jarg2, DateTime jarg2_);
  public final static native boolean ReportControlBuffered_SetTimeOfEntry(long jarg1, ReportControlBuffered jarg1_, long jarg2, DateTime jarg2_);
  public final static native int ReportControlBuffered_WriteTimeOfEntryToServer(long jarg1, ReportControlBuffered jarg1_);
  /**
   * IsEntryIDValid is separate from GetEntryID, which returns an address. The entry ID can be set
   * from a ByteArray or from a String, and the string read fills a String array and returns
   * nothing.
   */
  public final static native boolean ReportControlBuffered_IsEntryIDValid(long jarg1, ReportControlBuffered jarg1_);
  public final static native long ReportControlBuffered_GetEntryID(long jarg1, ReportControlBuffered jarg1_);
  public final static native boolean ReportControlBuffered_SetEntryID(long jarg1, ReportControlBuffered jarg1_, long jarg2, ByteArray jarg2_);
  public final static native int ReportControlBuffered_WriteEntryIDToServer(long jarg1, ReportControlBuffered jarg1_);
  public final static native void ReportControlBuffered_GetEntryIDAsStringEx(long jarg1, ReportControlBuffered jarg1_, String[] jarg2);
  public final static native boolean ReportControlBuffered_SetEntryIDFromString(long jarg1, ReportControlBuffered jarg1_, String jarg2);
  /**
   * ResvTms has a Has check, an int getter, a setter and a Write call named WriteResvTmsServer,
   * without "To".
   */
  public final static native boolean ReportControlBuffered_HasResvTms(long jarg1, ReportControlBuffered jarg1_);
  public final static native int ReportControlBuffered_GetResvTms(long jarg1, ReportControlBuffered jarg1_);
  public final static native boolean ReportControlBuffered_SetResvTms(long jarg1, ReportControlBuffered jarg1_, int jarg2);
  public final static native int ReportControlBuffered_WriteResvTmsServer(long jarg1, ReportControlBuffered jarg1_);
  /**
   * WritePurgeBufferToServer takes only the object and returns an int status.
   */
  public final static native int ReportControlBuffered_WritePurgeBufferToServer(long jarg1, ReportControlBuffered jarg1_);
  public final static native String ReportControlBuffered_GetFC(long jarg1, ReportControlBuffered jarg1_);
  /**
   * ReportControlUnBuffered adds IsReserved, Reserve with a boolean, WriteReserveToServer and its
   * FC.
   */
  public final static native void delete_ReportControlUnBuffered(long jarg1);
  public final static native int ReportControlUnBuffered_GetNodeType(long jarg1, ReportControlUnBuffered jarg1_);
  public final static native boolean ReportControlUnBuffered_IsReserved(long jarg1, ReportControlUnBuffered jarg1_);
  public final static native boolean ReportControlUnBuffered_Reserve(long jarg1, ReportControlUnBuffered jarg1_, boolean jarg2);
  public final static native int ReportControlUnBuffered_WriteReserveToServer(long jarg1, ReportControlUnBuffered jarg1_);
  public final static native String ReportControlUnBuffered_GetFC(long jarg1, ReportControlUnBuffered jarg1_);
  /**
   * ServerExtRefPointChangeInfo gives its ExtRefs as a list address. It is the type passed to the
   * ExtRef callbacks.
   */
  public final static native void delete_ServerExtRefPointChangeInfo(long jarg1);
  public final static native long ServerExtRefPointChangeInfo_GetExtRefsEx(long jarg1, ServerExtRefPointChangeInfo jarg1_);
  /**
   * ServerMMSConfig has only the max PDU size, as a long getter and setter.
   */
  public final static native void delete_ServerMMSConfig(long jarg1);
  public final static native long ServerMMSConfig_GetMaxPDUSize(long jarg1, ServerMMSConfig jarg1_);
  public final static native void ServerMMSConfig_SetMaxPDUSize(long jarg1, ServerMMSConfig jarg1_, long jarg2);
  /**
   * ServerSevenLayerAddress has the server half of the client address calls: Clear, inclusion as
   * long, selectors and title as Strings, and invoke IDs and qualifier as ints.
   */
  public final static native void delete_ServerSevenLayerAddress(long jarg1);
  public final static native void ServerSevenLayerAddress_Clear(long jarg1, ServerSevenLayerAddress jarg1_);
  public final static native void ServerSevenLayerAddress_SetInclusionEx(long jarg1, ServerSevenLayerAddress jarg1_, long jarg2);
  public final static native long ServerSevenLayerAddress_GetInclusion(long jarg1, ServerSevenLayerAddress jarg1_);
  public final static native String ServerSevenLayerAddress_GetServerTSel(long jarg1, ServerSevenLayerAddress jarg1_);
  public final static native void ServerSevenLayerAddress_SetServerTSel(long jarg1, ServerSevenLayerAddress jarg1_, String jarg2);
  public final static native String ServerSevenLayerAddress_GetServerPSel(long jarg1, ServerSevenLayerAddress jarg1_);
  public final static native void ServerSevenLayerAddress_SetServerPSel(long jarg1, ServerSevenLayerAddress jarg1_, String jarg2);
  public final static native String ServerSevenLayerAddress_GetServerSSel(long jarg1, ServerSevenLayerAddress jarg1_);
  public final static native void ServerSevenLayerAddress_SetServerSSel(long jarg1, ServerSevenLayerAddress jarg1_, String jarg2);
  public final static native int ServerSevenLayerAddress_GetServerAPInvokeID(long jarg1, ServerSevenLayerAddress jarg1_);
  public final static native void ServerSevenLayerAddress_SetServerAPInvokeID(long jarg1, ServerSevenLayerAddress jarg1_, int jarg2);
  public final static native int ServerSevenLayerAddress_GetServerAEInvokeID(long jarg1, ServerSevenLayerAddress jarg1_);
  public final static native void ServerSevenLayerAddress_SetServerAEInvokeID(long jarg1, ServerSevenLayerAddress jarg1_, int jarg2);
  public final static native int ServerSevenLayerAddress_GetServerAEQual(long jarg1, ServerSevenLayerAddress jarg1_);
  public final static native void ServerSevenLayerAddress_SetServerAEQual(long jarg1, ServerSevenLayerAddress jarg1_, int jarg2);
  public final static native String ServerSevenLayerAddress_GetServerAPTitle(long jarg1, ServerSevenLayerAddress jarg1_);
  public final static native void ServerSevenLayerAddress_SetServerAPTitle(long jarg1, ServerSevenLayerAddress jarg1_, String jarg2);
  /**
   * ServerConfiguration's SCL file name, server and client IED names are read-only Strings. The
   * name has a setter.
   */
  public final static native void delete_ServerConfiguration(long jarg1);
  public final static native String ServerConfiguration_GetSCLFileName(long jarg1, ServerConfiguration jarg1_);
  public final static native String ServerConfiguration_GetServerIEDName(long jarg1, ServerConfiguration jarg1_);
  public final static native String ServerConfiguration_GetClientIEDName(long jarg1, ServerConfiguration jarg1_);
  public final static native String ServerConfiguration_GetName(long jarg1, ServerConfiguration jarg1_);
  public final static native void ServerConfiguration_SetName(long jarg1, ServerConfiguration jarg1_, String jarg2);
  /**
   * Multiplexing and the automatic substitution, time stamp and quality options are booleans, each
   * with a getter and setter.
   */
  public final static native boolean ServerConfiguration_GetIsMultiPlex(long jarg1, ServerConfiguration jarg1_);
  public final static native void ServerConfiguration_SetIsMultiPlex(long jarg1, ServerConfiguration jarg1_, boolean jarg2);
  public final static native boolean ServerConfiguration_GetAutomaticSubstitution(long jarg1, ServerConfiguration jarg1_);
  public final static native void ServerConfiguration_SetAutomaticSubstitution(long jarg1, ServerConfiguration jarg1_, boolean jarg2);
  public final static native boolean ServerConfiguration_GetAutomaticTimeStampUpdate(long jarg1, ServerConfiguration jarg1_);
  public final static native void ServerConfiguration_SetAutomaticTimeStampUpdate(long jarg1, ServerConfiguration jarg1_, boolean jarg2);
  public final static native boolean ServerConfiguration_GetAutomaticQuality(long jarg1, ServerConfiguration jarg1_);
  public final static native void ServerConfiguration_SetAutomaticQuality(long jarg1, ServerConfiguration jarg1_, boolean jarg2);
  /**
   * The two Ignore SCL IED settings and the subVal time stamp mapping are booleans, each with a
   * getter and setter.
   */
  public final static native boolean ServerConfiguration_GetIgnoreSCLIEDServicesSettings(long jarg1, ServerConfiguration jarg1_);
  public final static native void ServerConfiguration_SetIgnoreSCLIEDServicesSettings(long jarg1, ServerConfiguration jarg1_, boolean jarg2);
  public final static native boolean ServerConfiguration_GetIgnoreSCLIEDControlBlockSettings(long jarg1, ServerConfiguration jarg1_);
  public final static native void ServerConfiguration_SetIgnoreSCLIEDControlBlockSettings(long jarg1, ServerConfiguration jarg1_, boolean jarg2);
  public final static native boolean ServerConfiguration_GetMapTimeStampsToSubVal(long jarg1, ServerConfiguration jarg1_);
  public final static native void ServerConfiguration_SetMapTimeStampsToSubVal(long jarg1, ServerConfiguration jarg1_, boolean jarg2);
  /**
   * Read-only FCs come back in a StringArray the caller supplies. IsReadOnlyFC tests one FC given
   * as a String.
   */
  public final static native void ServerConfiguration_GetReadOnlyFCs(long jarg1, ServerConfiguration jarg1_, long jarg2, StringArray jarg2_);
  public final static native boolean ServerConfiguration_IsReadOnlyFC(long jarg1, ServerConfiguration jarg1_, String jarg2);
  /**
   * Local IP address is a String and listen port an int. The MMS, seven-layer and Ethernet
   * sub-configurations come back as addresses.
   */
  public final static native String ServerConfiguration_GetLocalIPAddress(long jarg1, ServerConfiguration jarg1_);
  public final static native void ServerConfiguration_SetLocalIPAddress(long jarg1, ServerConfiguration jarg1_, String jarg2);
  public final static native int ServerConfiguration_GetListenPort(long jarg1, ServerConfiguration jarg1_);
  public final static native void ServerConfiguration_SetListenPort(long jarg1, ServerConfiguration jarg1_, int jarg2);
  public final static native long ServerConfiguration_GetMMSConfig(long jarg1, ServerConfiguration jarg1_);
  public final static native long ServerConfiguration_GetSevenLayerAddress(long jarg1, ServerConfiguration jarg1_);
  public final static native long ServerConfiguration_GetEthernetAdapterConfig(long jarg1, ServerConfiguration jarg1_);
  /**
   * Auth mechanism is an int code and the password a String, the same shape as on
   * ClientConfiguration.
   */
  public final static native int ServerConfiguration_GetAuthMechanism(long jarg1, ServerConfiguration jarg1_);
  public final static native void ServerConfiguration_SetAuthMechanism(long jarg1, ServerConfiguration jarg1_, int jarg2);
  public final static native String ServerConfiguration_GetAuthPassword(long jarg1, ServerConfiguration jarg1_);
  public final static native void ServerConfiguration_SetAuthPassword(long jarg1, ServerConfiguration jarg1_, String jarg2);
  /**
   * SettingControl's name and FC are Strings. The number of setting groups is a long with a
   * boolean setter and a Write call.
   */
  public final static native void delete_SettingControl(long jarg1);
  public final static native int SettingControl_GetNodeType(long jarg1, SettingControl jarg1_);
  public final static native String SettingControl_GetName(long jarg1, SettingControl jarg1_);
  public final static native String SettingControl_GetFC(long jarg1, SettingControl jarg1_);
  public final static native long SettingControl_GetNumOfSGs(long jarg1, SettingControl jarg1_);
  public final static native boolean SettingControl_SetNumOfSGs(long jarg1, SettingControl jarg1_, long jarg2);
  public final static native int SettingControl_WriteNumOfSGsToServer(long jarg1, SettingControl jarg1_);
  /**
   * Active and edit setting groups are longs, each with a local setter and a WriteToServer call.
   */
  public final static native long SettingControl_GetActSG(long jarg1, SettingControl jarg1_);
  public final static native boolean SettingControl_SetActSG(long jarg1, SettingControl jarg1_, long jarg2);
  public final static native int SettingControl_WriteActSGToServer(long jarg1, SettingControl jarg1_);
  public final static native long SettingControl_GetEditSG(long jarg1, SettingControl jarg1_);
  public final static native boolean SettingControl_SetEditSG(long jarg1, SettingControl jarg1_, long jarg2);
  public final static native int SettingControl_WriteEditSGToServer(long jarg1, SettingControl jarg1_);
  /**
   * SettingControl's ResvTms is a long, while ReportControlBuffered's is an int, so the two are
   * not the same width.
   */
  public final static native boolean SettingControl_HasResvTms(long jarg1, SettingControl jarg1_);
  public final static native long SettingControl_GetResvTms(long jarg1, SettingControl jarg1_);
  public final static native boolean SettingControl_SetResvTms(long jarg1, SettingControl jarg1_, long jarg2);
  public final static native int SettingControl_WriteResvTmsToServer(long jarg1, SettingControl jarg1_);
  /**
   * CnfEdit is a boolean with a setter and a Write call. The last active time stamp fills a caller
   * DateTime.
   */
  public final static native boolean SettingControl_GetCnfEdit(long jarg1, SettingControl jarg1_);
  public final static native boolean SettingControl_SetCnfEdit(long jarg1, SettingControl jarg1_, boolean jarg2);
  public final static native int SettingControl_WriteCnfEditToServer(long jarg1, SettingControl jarg1_);
  public final static native void SettingControl_GetLActTimeStamp(long jarg1, SettingControl jarg1_, long jarg2, DateTime jarg2_);
  /**
   * ClientPointChangeInfo gives its read node, metadata, value and data set as addresses. The
   * member count is a long.
   */
  public final static native void delete_ClientPointChangeInfo(long jarg1);
  public final static native long ClientPointChangeInfo_GetReadNode(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native long ClientPointChangeInfo_GetPointMetaData(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native long ClientPointChangeInfo_GetPointValue(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native long ClientPointChangeInfo_GetDataSet(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native long ClientPointChangeInfo_GetNumDataSetMembers(long jarg1, ClientPointChangeInfo jarg1_);
  /**
   * Six booleans name the source of the change, such as report, GOOSE, simulated GOOSE and the
   * read kinds.
   */
  public final static native boolean ClientPointChangeInfo_IsReport(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native boolean ClientPointChangeInfo_IsGoose(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native boolean ClientPointChangeInfo_IsGooseSim(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native boolean ClientPointChangeInfo_IsRead(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native boolean ClientPointChangeInfo_IsReadDataSet(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native boolean ClientPointChangeInfo_IsReadArray(long jarg1, ClientPointChangeInfo jarg1_);
  /**
   * The report control and GOOSE control are given as addresses, with zero when the change did not
   * come from that kind. The reason is an int code.
   */
  public final static native long ClientPointChangeInfo_GetReportControl(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native long ClientPointChangeInfo_GetGOOSEControl(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native int ClientPointChangeInfo_GetPointChangeReason(long jarg1, ClientPointChangeInfo jarg1_);
  /**
   * The option field text follows the String[] pattern. Each IsReport...Included predicate tells
   * whether a given optional field was present in the report.
   */
  public final static native String ClientPointChangeInfo_GetOptionFieldAsStringEx(long jarg1, ClientPointChangeInfo jarg1_, String[] jarg2);
  public final static native boolean ClientPointChangeInfo_IsReportConfigurationIncluded(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native boolean ClientPointChangeInfo_IsReportSequenceNumIncluded(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native boolean ClientPointChangeInfo_IsReportTimeStampIncluded(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native boolean ClientPointChangeInfo_IsReportReasonIncluded(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native boolean ClientPointChangeInfo_IsReportDataSetIncluded(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native boolean ClientPointChangeInfo_IsReportEntryIDIncluded(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native boolean ClientPointChangeInfo_IsReportBufferOverflowIncluded(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native boolean ClientPointChangeInfo_IsReportDataReferenceIncluded(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native boolean ClientPointChangeInfo_IsReportSegmentationIncluded(long jarg1, ClientPointChangeInfo jarg1_);
  /**
   * The report time stamp, entry ID, sequence and subsequence numbers, configuration revision,
   * overflow flag and data reference. Only fields whose Included predicate is true carry report
   * values.
   */
  public final static native long ClientPointChangeInfo_GetReportTimeStamp(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native String ClientPointChangeInfo_GetReportID(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native long ClientPointChangeInfo_GetReportEntryIDEx(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native String ClientPointChangeInfo_GetReportEntryIDAsStringEx(long jarg1, ClientPointChangeInfo jarg1_, String[] jarg2);
  public final static native long ClientPointChangeInfo_GetReportSequenceNum(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native long ClientPointChangeInfo_GetReportSubSequenceNum(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native long ClientPointChangeInfo_GetReportConfigurationRevision(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native boolean ClientPointChangeInfo_GetReportOverflowed(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native String ClientPointChangeInfo_GetReportDataRerence(long jarg1, ClientPointChangeInfo jarg1_);
  /**
   * GetMoreSegmentsFollow returns a long rather than a boolean.
   */
  public final static native long ClientPointChangeInfo_GetMoreSegmentsFollow(long jarg1, ClientPointChangeInfo jarg1_);
  /**
   * The GOOSE fields here repeat the GOOSEPointChangeInfo getters one for one, with the same
   * types.
   */
  public final static native boolean ClientPointChangeInfo_GetClearTimeoutByStateChange(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native boolean ClientPointChangeInfo_GetClearTimeoutByReTrans(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native boolean ClientPointChangeInfo_GetInTimeout(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native boolean ClientPointChangeInfo_GetStateNumberMissed(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native String ClientPointChangeInfo_GetGooseControlBlock(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native long ClientPointChangeInfo_GooseTimeToLive(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native String ClientPointChangeInfo_GetGooseID(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native long ClientPointChangeInfo_GetGooseTimeStamp(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native long ClientPointChangeInfo_GetGooseStateNumber(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native long ClientPointChangeInfo_GetGooseSequenceNumber(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native boolean ClientPointChangeInfo_GetGooseTest(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native boolean ClientPointChangeInfo_GetGooseSimulate(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native long ClientPointChangeInfo_GetGooseConfigurationRevision(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native boolean ClientPointChangeInfo_GetGooseNdsCom(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native long ClientPointChangeInfo_GetGooseAppID(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native String ClientPointChangeInfo_GetGooseAppIDStringEx(long jarg1, ClientPointChangeInfo jarg1_, String[] jarg2);
  public final static native long ClientPointChangeInfo_GetGooseVlanID(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native String ClientPointChangeInfo_GetGooseVlanIDStringEx(long jarg1, ClientPointChangeInfo jarg1_, String[] jarg2);
  public final static native long ClientPointChangeInfo_GetGooseVlanPriority(long jarg1, ClientPointChangeInfo jarg1_);
  /**
   * XMLReadOptions holds an int of read options with getter and setter. The predicates below each
   * report one option as a boolean.
   */
  public final static native long new_XMLReadOptions();
  public final static native void delete_XMLReadOptions(long jarg1);
  public final static native void XMLReadOptions_SetReadOptions(long jarg1, XMLReadOptions jarg1_, int jarg2);
  public final static native int XMLReadOptions_GetReadOptions(long jarg1, XMLReadOptions jarg1_);
  public final static native boolean XMLReadOptions_ReadPrivate(long jarg1, XMLReadOptions jarg1_);
  public final static native boolean XMLReadOptions_ReadText(long jarg1, XMLReadOptions jarg1_);
  public final static native boolean XMLReadOptions_IsStrictMode(long jarg1, XMLReadOptions jarg1_);
  public final static native boolean XMLReadOptions_IsApplyValKind(long jarg1, XMLReadOptions jarg1_);
  public final static native boolean XMLReadOptions_IsGOOSESubscriberMode(long jarg1, XMLReadOptions jarg1_);
  public final static native boolean XMLReadOptions_IsGOOSEPublisherMode(long jarg1, XMLReadOptions jarg1_);
  public final static native boolean XMLReadOptions_IsSampledValueSubscriberMode(long jarg1, XMLReadOptions jarg1_);
  public final static native boolean XMLReadOptions_IsForceED1IndexedRCBs(long jarg1, XMLReadOptions jarg1_);
  public final static native boolean XMLReadOptions_IsEnforceSCLIEDControlBlockSettings(long jarg1, XMLReadOptions jarg1_);
  public final static native boolean XMLReadOptions_IsEnforceSCLIEDServicesSettings(long jarg1, XMLReadOptions jarg1_);
  /**
   * Server and client IED names and access point names are Strings, each with a getter and setter.
   */
  public final static native String XMLReadOptions_GetServerIEDName(long jarg1, XMLReadOptions jarg1_);
  public final static native void XMLReadOptions_SetServerIEDName(long jarg1, XMLReadOptions jarg1_, String jarg2);
  public final static native String XMLReadOptions_GetServerAccessPointName(long jarg1, XMLReadOptions jarg1_);
  public final static native void XMLReadOptions_SetServerAccessPointName(long jarg1, XMLReadOptions jarg1_, String jarg2);
  public final static native String XMLReadOptions_GetClientIEDName(long jarg1, XMLReadOptions jarg1_);
  public final static native void XMLReadOptions_SetClientIEDName(long jarg1, XMLReadOptions jarg1_, String jarg2);
  public final static native String XMLReadOptions_GetClientAccessPointName(long jarg1, XMLReadOptions jarg1_);
  public final static native void XMLReadOptions_SetClientAccessPointName(long jarg1, XMLReadOptions jarg1_, String jarg2);
  /**
   * The nested IEDConfig has a set and a get call for each of its four String members.
   */
  public final static native void XMLReadOptions_IEDConfig_m_serverIEDName_set(long jarg1, XMLReadOptions.IEDConfig jarg1_, String jarg2);

  /**
   * Native JNI bindings for IED configuration options, the server and client objects,
   * and their event callbacks.
   */
  public final static native String XMLReadOptions_IEDConfig_m_serverIEDName_get(long jarg1, XMLReadOptions.IEDConfig jarg1_);
  /**
   * Access point and client name members of the nested IEDConfig, each with a set and a get call.
   */
  public final static native void XMLReadOptions_IEDConfig_m_serverAccessPointName_set(long jarg1, XMLReadOptions.IEDConfig jarg1_, String jarg2);
  public final static native String XMLReadOptions_IEDConfig_m_serverAccessPointName_get(long jarg1, XMLReadOptions.IEDConfig jarg1_);
  public final static native void XMLReadOptions_IEDConfig_m_clientIEDName_set(long jarg1, XMLReadOptions.IEDConfig jarg1_, String jarg2);
  public final static native String XMLReadOptions_IEDConfig_m_clientIEDName_get(long jarg1, XMLReadOptions.IEDConfig jarg1_);
  public final static native void XMLReadOptions_IEDConfig_m_clientAccessPointName_set(long jarg1, XMLReadOptions.IEDConfig jarg1_, String jarg2);
  public final static native String XMLReadOptions_IEDConfig_m_clientAccessPointName_get(long jarg1, XMLReadOptions.IEDConfig jarg1_);
  /**
   * More single-option predicates, each returning a boolean.
   */
  public final static native boolean XMLReadOptions_IsGOOSEPubSubMode(long jarg1, XMLReadOptions jarg1_);
  public final static native boolean XMLReadOptions_IsKeepFullModel(long jarg1, XMLReadOptions jarg1_);
  public final static native boolean XMLReadOptions_IsNoFileServices(long jarg1, XMLReadOptions jarg1_);
  public final static native boolean XMLReadOptions_IsIgnoreRCBOwner(long jarg1, XMLReadOptions jarg1_);
  public final static native boolean XMLReadOptions_IsNoMapTimeStampsToSubVal(long jarg1, XMLReadOptions jarg1_);
  /**
   * The nested IEDConfig has its own constructor and destructor.
   */
  public final static native long new_XMLReadOptions_IEDConfig();
  public final static native void delete_XMLReadOptions_IEDConfig(long jarg1);
  /**
   * Server has a constructor and destructor. GetConfiguration returns an address.
   */
  public final static native long new_Server();
  public final static native void delete_Server(long jarg1);
  public final static native long Server_GetConfiguration(long jarg1, Server jarg1_);
  /**
   * StartServer takes the SCL String and read options in one call. LoadFromSCL followed by
   * StartLoadedServer splits the same work into two steps. All three return booleans.
   */
  public final static native boolean Server_StartServer(long jarg1, Server jarg1_, String jarg2, long jarg3, XMLReadOptions jarg3_);
  public final static native boolean Server_LoadFromSCL(long jarg1, Server jarg1_, String jarg2, long jarg3, XMLReadOptions jarg3_);
  public final static native boolean Server_StartLoadedServer(long jarg1, Server jarg1_);
  /**
   * StopLoadedServer, Disconnect and AbortAllClientConnections take only the server and return
   * nothing.
   */
  public final static native void Server_StopLoadedServer(long jarg1, Server jarg1_);
  public final static native void Server_Disconnect(long jarg1, Server jarg1_);
  public final static native void Server_AbortAllClientConnections(long jarg1, Server jarg1_);
  /**
   * StartTransaction and EndTransaction return booleans, and IsInTransaction reports the current
   * state. Each started transaction needs its matching end.
   */
  public final static native boolean Server_StartTransaction(long jarg1, Server jarg1_);
  public final static native boolean Server_EndTransaction(long jarg1, Server jarg1_);
  public final static native boolean Server_IsInTransaction(long jarg1, Server jarg1_);
  /**
   * The file services root directory is a String with getter and setter.
   */
  public final static native String Server_GetFileServicesRootDirectory(long jarg1, Server jarg1_);
  public final static native void Server_SetFileServicesRootDirectory(long jarg1, Server jarg1_, String jarg2);
  /**
   * RemoveAllDeletedDataSets takes only the server. GetControlsEx returns a list address.
   */
  public final static native void Server_RemoveAllDeletedDataSets(long jarg1, Server jarg1_);
  public final static native long Server_GetControlsEx(long jarg1, Server jarg1_);
  /**
   * Takes three booleans and an int in one call, all of the same small types. A swapped order
   * compiles without any complaint.
   */
  public final static native void Server_SetAllTimestampQualities(long jarg1, Server jarg1_, boolean jarg2, boolean jarg3, boolean jarg4, int jarg5);
  /**
   * Registers a ServerEvents handler given as address and wrapper. The Java handler must stay
   * reachable for as long as it should receive callbacks, since this class keeps no reference to
   * it.
   */
  public final static native void Server_RegisterServerEvents(long jarg1, Server jarg1_, long jarg2, ServerEvents jarg2_);
  /**
   * Client has a constructor, a destructor, a liveness check and GetConfiguration returning an
   * address.
   */
  public final static native long new_Client();
  public final static native void delete_Client(long jarg1);
  public final static native boolean Client_IsConnectionAliveAndReady(long jarg1, Client jarg1_);
  public final static native long Client_GetConfiguration(long jarg1, Client jarg1_);
  /**
   * LoadFromSCL takes the SCL String and read options and returns a boolean.
   */
  public final static native boolean Client_LoadFromSCL(long jarg1, Client jarg1_, String jarg2, long jarg3, XMLReadOptions jarg3_);
  /**
   * Connect and ConnectBlocking both return an int status. ClientEvents_ClientConnectionStatus
   * receives status changes as an int, which its bridge turns into ConnectionStatus.
   */
  public final static native int Client_Connect(long jarg1, Client jarg1_);
  public final static native boolean Client_IECGooseOpened(long jarg1, Client jarg1_);
  public final static native int Client_ConnectBlocking(long jarg1, Client jarg1_);
  public final static native void Client_Disconnect(long jarg1, Client jarg1_);
  /**
   * ReadAllControlBlocks returns an int status. UpdateAvailableDataSets returns nothing.
   */
  public final static native int Client_ReadAllControlBlocks(long jarg1, Client jarg1_);
  public final static native void Client_UpdateAvailableDataSets(long jarg1, Client jarg1_);
  /**
   * Report block operations take the control block as address and wrapper and return an int
   * status. Reserve takes an unbuffered block and a boolean; ResvTms, purge and disable take the
   * other block kinds as typed.
   */
  public final static native int Client_DoGI(long jarg1, Client jarg1_, long jarg2, ReportControl jarg2_);
  public final static native int Client_ReserveReportControlBlock(long jarg1, Client jarg1_, long jarg2, ReportControlUnBuffered jarg2_, boolean jarg3);
  public final static native int Client_ResvTmwsReportControlBlock(long jarg1, Client jarg1_, long jarg2, ReportControlBuffered jarg2_, int jarg3);
  public final static native int Client_EnableReportBlock(long jarg1, Client jarg1_, long jarg2, ReportControl jarg2_);
  public final static native int Client_PurgeReportBlock(long jarg1, Client jarg1_, long jarg2, ReportControlBuffered jarg2_);
  public final static native int Client_DisableReportBlock(long jarg1, Client jarg1_, long jarg2, ReportControl jarg2_);
  /**
   * VerifyDataSetDefinition returns a boolean.
   */
  public final static native boolean Client_VerifyDataSetDefinition(long jarg1, Client jarg1_, long jarg2, DataSet jarg2_);
  /**
   * Subscribe and unsubscribe take a GOOSEControl. The OnSubscribe and OnUnSubscribe bridges
   * deliver the control through CreateControlType.
   */
  public final static native int Client_SubscribeToGooseBlock(long jarg1, Client jarg1_, long jarg2, GOOSEControl jarg2_);
  public final static native int Client_UnSubscribeGooseBlock(long jarg1, Client jarg1_, long jarg2, GOOSEControl jarg2_);
  /**
   * Enable and disable take a LogControl and return int statuses.
   */
  public final static native int Client_EnableLogBlock(long jarg1, Client jarg1_, long jarg2, LogControl jarg2_);
  public final static native int Client_DisableLogBlock(long jarg1, Client jarg1_, long jarg2, LogControl jarg2_);
  /**
   * QueryLogByTime takes two DateTimes. QueryLogAfter takes a DateTime and a ByteArray. Both
   * return int statuses, with entries delivered through ClientEvents_LogRead.
   */
  public final static native int Client_QueryLogByTime(long jarg1, Client jarg1_, long jarg2, Log jarg2_, long jarg3, DateTime jarg3_, long jarg4, DateTime jarg4_);
  public final static native int Client_QueryLogAfter(long jarg1, Client jarg1_, long jarg2, Log jarg2_, long jarg3, DateTime jarg3_, long jarg4, ByteArray jarg4_);
  /**
   * Each read and write comes in two overloads: with a String (overload 0) and without (overload
   * 1). The Blocking and NonBlocking names mark whether the call waits.
   */
  public final static native int Client_ReadNode__SWIG_0(long jarg1, Client jarg1_, long jarg2, Node jarg2_, String jarg3);
  public final static native int Client_ReadNode__SWIG_1(long jarg1, Client jarg1_, long jarg2, Node jarg2_);
  public final static native int Client_ReadNodeBlocking__SWIG_0(long jarg1, Client jarg1_, long jarg2, Node jarg2_, String jarg3);
  public final static native int Client_ReadNodeBlocking__SWIG_1(long jarg1, Client jarg1_, long jarg2, Node jarg2_);
  /**
   * Array reads and writes take a NodeArray and a String and return an int status.
   */
  public final static native int Client_ReadNodeArrayEx(long jarg1, Client jarg1_, long jarg2, NodeArray jarg2_, String jarg3);
  public final static native int Client_WriteNodeArray(long jarg1, Client jarg1_, long jarg2, NodeArray jarg2_, String jarg3);
  public final static native int Client_WriteNode__SWIG_0(long jarg1, Client jarg1_, long jarg2, Node jarg2_, String jarg3);
  public final static native int Client_WriteNode__SWIG_1(long jarg1, Client jarg1_, long jarg2, Node jarg2_);
  /**
   * WriteMMSPathBlockingEx takes two Strings, a Value and an int array. Its status comes back both
   * as the return value and through the array's element.
   */
  public final static native int Client_WriteMMSPathBlockingEx(long jarg1, Client jarg1_, String jarg2, String jarg3, long jarg4, Value jarg4_, int[] jarg5);
  public final static native int Client_WriteNodeNonBlocking__SWIG_0(long jarg1, Client jarg1_, long jarg2, Node jarg2_, String jarg3);
  public final static native int Client_WriteNodeNonBlocking__SWIG_1(long jarg1, Client jarg1_, long jarg2, Node jarg2_);
  /**
   * CreateDataSet returns an int status. DeleteDataSetEx also writes two ints into the arrays it
   * is given.
   */
  public final static native int Client_CreateDataSet(long jarg1, Client jarg1_, long jarg2, DataSet jarg2_);
  public final static native int Client_DeleteDataSetEx(long jarg1, Client jarg1_, long jarg2, DataSet jarg2_, int[] jarg3, int[] jarg4);
  /**
   * Download, upload and delete take file path Strings. FileDirectoryEx fills a
   * FileDirectoryInfoArray. All four return int statuses.
   */
  public final static native int Client_DownloadFile(long jarg1, Client jarg1_, String jarg2, String jarg3);
  public final static native int Client_UploadFile(long jarg1, Client jarg1_, String jarg2, String jarg3);
  public final static native int Client_DeleteServerFile(long jarg1, Client jarg1_, String jarg2);
  public final static native int Client_FileDirectoryEx(long jarg1, Client jarg1_, String jarg2, long jarg3, FileDirectoryInfoArray jarg3_);
  /**
   * GetControlsEx returns a list address. GetConfigurationRevision takes a LogicalDevice and
   * returns a String.
   */
  public final static native long Client_GetControlsEx(long jarg1, Client jarg1_);
  public final static native String Client_GetConfigurationRevision(long jarg1, Client jarg1_, long jarg2, LogicalDevice jarg2_);
  /**
   * IdentifyEx fills three String arrays and returns an int status.
   */
  public final static native int Client_IdentifyEx(long jarg1, Client jarg1_, String[] jarg2, String[] jarg3, String[] jarg4);
  /**
   * IsClientLNMe tests a ClientLN given as address and wrapper against this client.
   */
  public final static native boolean Client_IsClientLNMe(long jarg1, Client jarg1_, long jarg2, ClientLN jarg2_);
  /**
   * The request queue max and current size take no index. Response queue sizes take an int to
   * choose which queue. The internal response queue size is separate.
   */
  public final static native int Client_GetRequestQueueMAXSize(long jarg1, Client jarg1_);
  public final static native void Client_SetRequestQueueMAXSize(long jarg1, Client jarg1_, int jarg2);
  public final static native int Client_GetResponseQueueMAXSize(long jarg1, Client jarg1_, int jarg2);
  public final static native void Client_SetResponseQueueMAXSize(long jarg1, Client jarg1_, int jarg2, int jarg3);
  public final static native int Client_GetRequestQueueSize(long jarg1, Client jarg1_);
  public final static native int Client_GetResponseQueueSize(long jarg1, Client jarg1_, int jarg2);
  public final static native int Client_GetInternalResponeQueueSize(long jarg1, Client jarg1_);
  /**
   * Registers a ClientEvents handler given as address and wrapper. The SwigDirector_ClientEvents_
   * bridges below hand the converted arguments to that handler.
   */
  public final static native void Client_RegisterClientEvents(long jarg1, Client jarg1_, long jarg2, ClientEvents jarg2_);
  /**
   * Each ServerEvents callback comes as a plain entry point and a SwigExplicit one with identical
   * parameters. They are separate native symbols.
   */
  public final static native void delete_ServerEvents(long jarg1);
  public final static native void ServerEvents_OnPointChange(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, PointChangeInfo jarg3_);
  public final static native void ServerEvents_OnPointChangeSwigExplicitServerEvents(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, PointChangeInfo jarg3_);
  public final static native void ServerEvents_OnClientChangedServerPoint(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, PointChangeInfo jarg3_);
  public final static native void ServerEvents_OnClientChangedServerPointSwigExplicitServerEvents(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, PointChangeInfo jarg3_);
  public final static native void ServerEvents_OnServerReadPoint(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, DataAttribute jarg3_);
  public final static native void ServerEvents_OnServerReadPointSwigExplicitServerEvents(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, DataAttribute jarg3_);
  /**
   * Evaluate, select, operate and cancel carry an int array beside the Server and object. A value
   * written into its element by Java is visible to the caller through the same array.
   */
  public final static native boolean ServerEvents_OnServerEvaluatePointChanged(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, DataAttribute jarg3_, int[] jarg4);
  public final static native boolean ServerEvents_OnServerEvaluatePointChangedSwigExplicitServerEvents(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, DataAttribute jarg3_, int[] jarg4);
  public final static native boolean ServerEvents_SelectControl(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ServerControlPoint jarg3_, int[] jarg4);
  public final static native boolean ServerEvents_SelectControlSwigExplicitServerEvents(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ServerControlPoint jarg3_, int[] jarg4);
  public final static native void ServerEvents_DeSelectControl(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ServerControlPoint jarg3_);
  public final static native void ServerEvents_DeSelectControlSwigExplicitServerEvents(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ServerControlPoint jarg3_);
  public final static native boolean ServerEvents_OperateControl(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ServerControlPoint jarg3_, int[] jarg4);
  public final static native boolean ServerEvents_OperateControlSwigExplicitServerEvents(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ServerControlPoint jarg3_, int[] jarg4);
  public final static native boolean ServerEvents_CancelControl(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ServerControlPoint jarg3_, int[] jarg4);
  public final static native boolean ServerEvents_CancelControlSwigExplicitServerEvents(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ServerControlPoint jarg3_, int[] jarg4);
  /**
   * The four file permission callbacks take the client connection info and a String, and return a
   * boolean.
   */
  public final static native boolean ServerEvents_AllowFileUpload(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ClientConnectInfo jarg3_, String jarg4);
  public final static native boolean ServerEvents_AllowFileUploadSwigExplicitServerEvents(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ClientConnectInfo jarg3_, String jarg4);
  public final static native boolean ServerEvents_AllowFileDownload(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ClientConnectInfo jarg3_, String jarg4);
  public final static native boolean ServerEvents_AllowFileDownloadSwigExplicitServerEvents(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ClientConnectInfo jarg3_, String jarg4);
  public final static native boolean ServerEvents_AllowFileDelete(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ClientConnectInfo jarg3_, String jarg4);
  public final static native boolean ServerEvents_AllowFileDeleteSwigExplicitServerEvents(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ClientConnectInfo jarg3_, String jarg4);
  public final static native boolean ServerEvents_AllowDirectoryListing(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ClientConnectInfo jarg3_, String jarg4);
  public final static native boolean ServerEvents_AllowDirectoryListingSwigExplicitServerEvents(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ClientConnectInfo jarg3_, String jarg4);
  /**
   * OnClientConnecting returns a boolean, while OnClientDisconnected and OnServerDisconnect return
   * nothing.
   */
  public final static native boolean ServerEvents_OnClientConnecting(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ClientConnectInfo jarg3_);
  public final static native boolean ServerEvents_OnClientConnectingSwigExplicitServerEvents(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ClientConnectInfo jarg3_);
  public final static native void ServerEvents_OnClientDisconnected(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ClientConnectInfo jarg3_);
  public final static native void ServerEvents_OnClientDisconnectedSwigExplicitServerEvents(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ClientConnectInfo jarg3_);
  public final static native void ServerEvents_OnServerDisconnect(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_);
  public final static native void ServerEvents_OnServerDisconnectSwigExplicitServerEvents(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_);
  /**
   * The ExtRef message callbacks, plus start and end forms for ExtRef messages and for GOOSE FCDA
   * changes. All take a ServerExtRefPointChangeInfo.
   */
  public final static native void ServerEvents_OnExtRefPointChange(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ServerExtRefPointChangeInfo jarg3_);
  public final static native void ServerEvents_OnExtRefPointChangeSwigExplicitServerEvents(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ServerExtRefPointChangeInfo jarg3_);
  public final static native void ServerEvents_OnStartExtRefMsg(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ServerExtRefPointChangeInfo jarg3_);
  public final static native void ServerEvents_OnStartExtRefMsgSwigExplicitServerEvents(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ServerExtRefPointChangeInfo jarg3_);
  public final static native void ServerEvents_OnEndExtRefMsg(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ServerExtRefPointChangeInfo jarg3_);
  public final static native void ServerEvents_OnEndExtRefMsgSwigExplicitServerEvents(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ServerExtRefPointChangeInfo jarg3_);
  public final static native void ServerEvents_OnStartExtGOOSEFCDAPointChange(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ServerExtRefPointChangeInfo jarg3_);
  public final static native void ServerEvents_OnStartExtGOOSEFCDAPointChangeSwigExplicitServerEvents(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ServerExtRefPointChangeInfo jarg3_);
  public final static native void ServerEvents_OnEndExtGOOSEFCDAPointChange(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ServerExtRefPointChangeInfo jarg3_);
  public final static native void ServerEvents_OnEndExtGOOSEFCDAPointChangeSwigExplicitServerEvents(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ServerExtRefPointChangeInfo jarg3_);
  /**
   * Report sent takes a boolean and an int, and GOOSE sent takes a boolean. Both return nothing.
   */
  public final static native void ServerEvents_OnReportSentIndication(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ReportControl jarg3_, boolean jarg4, int jarg5);
  public final static native void ServerEvents_OnReportSentIndicationSwigExplicitServerEvents(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ReportControl jarg3_, boolean jarg4, int jarg5);
  public final static native void ServerEvents_OnGOOSEMessageSentIndication(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, GOOSEControl jarg3_, boolean jarg4);
  public final static native void ServerEvents_OnGOOSEMessageSentIndicationSwigExplicitServerEvents(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, GOOSEControl jarg3_, boolean jarg4);
  /**
   * ServerEvents' constructor and the two calls that tie a Java object to its native address, the
   * same shape as for TMWBaseEvents.
   */
  public final static native long new_ServerEvents();
  public final static native void ServerEvents_director_connect(ServerEvents obj, long cptr, boolean mem_own, boolean weak_global);
  public final static native void ServerEvents_change_ownership(ServerEvents obj, long cptr, boolean take_or_release);
  /**
   * Each ClientEvents callback comes in a plain and a SwigExplicit form with identical parameters.
   */
  public final static native void delete_ClientEvents(long jarg1);
  public final static native void ClientEvents_OnPointChange(long jarg1, ClientEvents jarg1_, long jarg2, Client jarg2_, long jarg3, PointChangeInfo jarg3_);
  public final static native void ClientEvents_OnPointChangeSwigExplicitClientEvents(long jarg1, ClientEvents jarg1_, long jarg2, Client jarg2_, long jarg3, PointChangeInfo jarg3_);
  /**
   * The node arrives as a Node. The int and String carry the event type and info, which the bridge
   * turns into a ClientOperationalEventType.
   */
  public final static native void ClientEvents_ClientOperationalEventFunc(long jarg1, ClientEvents jarg1_, long jarg2, Client jarg2_, long jarg3, Node jarg3_, int jarg4, String jarg5);
  public final static native void ClientEvents_ClientOperationalEventFuncSwigExplicitClientEvents(long jarg1, ClientEvents jarg1_, long jarg2, Client jarg2_, long jarg3, Node jarg3_, int jarg4, String jarg5);
  public final static native void ClientEvents_ClientRequestMessageFunc(long jarg1, ClientEvents jarg1_, long jarg2, Client jarg2_, long jarg3, Node jarg3_, String jarg4, int jarg5, int jarg6, String jarg7);
  public final static native void ClientEvents_ClientRequestMessageFuncSwigExplicitClientEvents(long jarg1, ClientEvents jarg1_, long jarg2, Client jarg2_, long jarg3, Node jarg3_, String jarg4, int jarg5, int jarg6, String jarg7);
  public final static native void ClientEvents_ClientLastApplicationErrorFunc(long jarg1, ClientEvents jarg1_, long jarg2, Client jarg2_, long jarg3, Node jarg3_, int jarg4, int jarg5, long jarg6, int jarg7, String jarg8);
  public final static native void ClientEvents_ClientLastApplicationErrorFuncSwigExplicitClientEvents(long jarg1, ClientEvents jarg1_, long jarg2, Client jarg2_, long jarg3, Node jarg3_, int jarg4, int jarg5, long jarg6, int jarg7, String jarg8);
  /**
   * The longest callback in the class. Its parameters run through the last application error
   * fields, the termination fields, and three objects passed as address and wrapper pairs.
   */
  public final static native void ClientEvents_ClientCommandTerminationFunc(long jarg1, ClientEvents jarg1_, long jarg2, Client jarg2_, long jarg3, Node jarg3_, boolean jarg4, int jarg5, int jarg6, long jarg7, int jarg8, String jarg9, long jarg10, int jarg11, String jarg12, long jarg13, Value jarg13_, boolean jarg14, long jarg15, DateTime jarg15_, long jarg16, Value jarg16_);
  public final static native void ClientEvents_ClientCommandTerminationFuncSwigExplicitClientEvents(long jarg1, ClientEvents jarg1_, long jarg2, Client jarg2_, long jarg3, Node jarg3_, boolean jarg4, int jarg5, int jarg6, long jarg7, int jarg8, String jarg9, long jarg10, int jarg11, String jarg12, long jarg13, Value jarg13_, boolean jarg14, long jarg15, DateTime jarg15_, long jarg16, Value jarg16_);
  /**
   * Point change, start and end, and FCDA start and end callbacks all take a
   * ClientPointChangeInfo.
   */
  public final static native void ClientEvents_OnClientPointChange(long jarg1, ClientEvents jarg1_, long jarg2, Client jarg2_, long jarg3, ClientPointChangeInfo jarg3_);
  public final static native void ClientEvents_OnClientPointChangeSwigExplicitClientEvents(long jarg1, ClientEvents jarg1_, long jarg2, Client jarg2_, long jarg3, ClientPointChangeInfo jarg3_);
  public final static native void ClientEvents_OnStartClientPointChange(long jarg1, ClientEvents jarg1_, long jarg2, Client jarg2_, long jarg3, ClientPointChangeInfo jarg3_);
  public final static native void ClientEvents_OnStartClientPointChangeSwigExplicitClientEvents(long jarg1, ClientEvents jarg1_, long jarg2, Client jarg2_, long jarg3, ClientPointChangeInfo jarg3_);
  public final static native void ClientEvents_OnEndClientPointChange(long jarg1, ClientEvents jarg1_, long jarg2, Client jarg2_, long jarg3, ClientPointChangeInfo jarg3_);
  public final static native void ClientEvents_OnEndClientPointChangeSwigExplicitClientEvents(long jarg1, ClientEvents jarg1_, long jarg2, Client jarg2_, long jarg3, ClientPointChangeInfo jarg3_);
  public final static native void ClientEvents_OnStartClientFCDAPointChange(long jarg1, ClientEvents jarg1_, long jarg2, Client jarg2_, long jarg3, ClientPointChangeInfo jarg3_);
  public final static native void ClientEvents_OnStartClientFCDAPointChangeSwigExplicitClientEvents(long jarg1, ClientEvents jarg1_, long jarg2, Client jarg2_, long jarg3, ClientPointChangeInfo jarg3_);
  public final static native void ClientEvents_OnEndClientFCDAPointChange(long jarg1, ClientEvents jarg1_, long jarg2, Client jarg2_, long jarg3, ClientPointChangeInfo jarg3_);
  public final static native void ClientEvents_OnEndClientFCDAPointChangeSwigExplicitClientEvents(long jarg1, ClientEvents jarg1_, long jarg2, Client jarg2_, long jarg3, ClientPointChangeInfo jarg3_);
  /**
   * The connection status arrives as an int code.
   */
  public final static native void ClientEvents_ClientConnectionStatus(long jarg1, ClientEvents jarg1_, long jarg2, Client jarg2_, int jarg3);

  /**
   * Control block enable and disable, subscribe and unsubscribe each take a Control.
   */
  public final static native void ClientEvents_ClientConnectionStatusSwigExplicitClientEvents(long eventsPtr, ClientEvents events, long clientPtr, Client client, int status);
  public final static native void ClientEvents_OnControlBlockEnable(long eventsPtr, ClientEvents events, long clientPtr, Client client, long controlPtr, Control control);
  public final static native void ClientEvents_OnControlBlockEnableSwigExplicitClientEvents(long eventsPtr, ClientEvents events, long clientPtr, Client client, long controlPtr, Control control);
  public final static native void ClientEvents_OnControlBlockDisable(long eventsPtr, ClientEvents events, long clientPtr, Client client, long controlPtr, Control control);
  public final static native void ClientEvents_OnControlBlockDisableSwigExplicitClientEvents(long eventsPtr, ClientEvents events, long clientPtr, Client client, long controlPtr, Control control);
  public final static native void ClientEvents_OnSubscribe(long eventsPtr, ClientEvents events, long clientPtr, Client client, long controlPtr, Control control);
  public final static native void ClientEvents_OnSubscribeSwigExplicitClientEvents(long eventsPtr, ClientEvents events, long clientPtr, Client client, long controlPtr, Control control);
  public final static native void ClientEvents_OnUnSubscribe(long eventsPtr, ClientEvents events, long clientPtr, Client client, long controlPtr, Control control);
  public final static native void ClientEvents_OnUnSubscribeSwigExplicitClientEvents(long eventsPtr, ClientEvents events, long clientPtr, Client client, long controlPtr, Control control);
  /**
   * LogRead carries log name, entry ID, entry time, node, event name, two int codes and an error
   * message in one call.
   */
  public final static native void ClientEvents_LogRead(long eventsPtr, ClientEvents events, long clientPtr, Client client, java.lang.String logName, long entryIdPtr, ByteArray entryId, long entryTimePtr, DateTime entryTime, long nodePtr, Node node, java.lang.String eventName, int eventType, int pcreason, java.lang.String errorMessage);
  public final static native void ClientEvents_LogReadSwigExplicitClientEvents(long eventsPtr, ClientEvents events, long clientPtr, Client client, java.lang.String logName, long entryIdPtr, ByteArray entryId, long entryTimePtr, DateTime entryTime, long nodePtr, Node node, java.lang.String eventName, int eventType, int pcreason, java.lang.String errorMessage);
  /**
   * ClientEvents' constructor and the two calls that tie a Java object to its native address.
   */
  public final static native long new_ClientEvents();
  public final static native void ClientEvents_director_connect(ClientEvents obj, long cptr, boolean mem_own, boolean weak_global);
  public final static native void ClientEvents_change_ownership(ClientEvents obj, long cptr, boolean take_or_release);

  /**
   * Binds the native library by its base name. System.loadLibrary adds the platform prefix and
   * suffix and searches java.library.path.
   */
  public static void LoadTMW61850()
  {
    try {

      // A second load of the same library by the same class loader is a no-op, so repeat calls are
      // harmless.
      System.loadLibrary("TMW61850");
      
    } catch (UnsatisfiedLinkError e) {
      // Only UnsatisfiedLinkError is caught. Other errors and exceptions from loadLibrary pass to
      // the caller unchanged.
      System.err.println("Native code library failed to load. \n" + e);
      // Ends the whole JVM with status 1 instead of rethrowing, so no caller gets a chance to
      // recover or try another path.
      System.exit(1);
    }
  }

  
  
  /**
   * Turns a raw node address into a wrapper of the concrete class its node type names. The address
   * is first wrapped as a plain Node only to ask for the type, then that temporary wrapper is
   * released and a subtype wrapper is built over the same address. A zero address gives null. A
   * type with no case below gives back the plain Node wrapper. For example, an address whose node
   * reports DataAttribute returns a DataAttribute object typed as Node, which the caller may cast.
   * The bridges below use this for every node argument.
   */
  public static Node CreateNodeType( long lnode)
  {
    // Zero is treated as no object, so the method returns null without touching native code.
    Node n = (lnode == 0) ? null : new Node(lnode, false);
    if (n != null)
    {
      // GetNodeType is asked once, and the switch uses unqualified enum constant names as Java
      // requires. Any type absent from the cases falls through to default.
      switch (n.GetNodeType())
      {
      // Each case follows the same two steps: release the temporary Node, then build the subtype
      // wrapper on the same address. The first step has to come before the reassignment, or the
      // temporary wrapper is lost without being released.
      case ClientLN:
        n.delete();
        n = new ClientLN(lnode, false);
        break;
      case DataAttribute:
        n.delete();
        n = new DataAttribute(lnode, false);
        break;
      case DataObject:
        n.delete();
        n = new DataObject(lnode, false);
        break;
      case DataSet:
        n.delete();
        n = new DataSet(lnode, false);
        break;
      case DataSetMember:
        n.delete();
        n = new DataSetMember(lnode, false);
        break;
      case EnumType:
        n.delete();
        n = new EnumType(lnode, false);
        break;
      case ExtRef:
        n.delete();
        n = new ExtRef(lnode, false);
        break;
      case GOOSEControl:
        n.delete();
        n = new GOOSEControl(lnode, false);
        break;
      case IEDName:
        n.delete();
        n = new IEDName(lnode, false);
        break;
      case Inputs:
        n.delete();
        n = new Inputs(lnode, false);
        break;
      case Log:
        n.delete();
        n = new Log(lnode, false);
        break;
      case LogControl:
        n.delete();
        n = new LogControl(lnode, false);
        break;
      case LogicalDevice:
        n.delete();
        n = new LogicalDevice(lnode, false);
        break;
      case LogicalNode:
        n.delete();
        n = new LogicalNode(lnode, false);
        break;
      case LogicalNode0:
        n.delete();
        n = new LogicalNode0(lnode, false);
        break;
      case ProtNs:
        n.delete();
        n = new ProtNs(lnode, false);
        break;
      // Report control nodes arrive as either the buffered or the unbuffered kind, each with its
      // own wrapper class.
      case ReportControlBuffered:
        n.delete();
        n = new ReportControlBuffered(lnode, false);
        break;
      case ReportControlUnBuffered:
        n.delete();
        n = new ReportControlUnBuffered(lnode, false);
        break;
      case RptEnabled:
        n.delete();
        n = new RptEnabled(lnode, false);
        break;
      case SettingControl:
        n.delete();
        n = new SettingControl(lnode, false);
        break;
      case i61850RootNode:
        n.delete();
        n = new i61850RootNode(lnode, false);
        break;
      // No release here: the plain Node wrapper is what the caller gets back.
      default:
        break;
      }
    }

    // The result's static type is Node even when a subtype was built. A caller has to test with
    // instanceof or cast before using subtype methods.
    return n;
  }

  /**
   * Turns a raw control address into a Control for the control bridges. GetNodeType is checked
   * against buffered and unbuffered report controls, GOOSE control and setting control, in that
   * order. A zero address gives null. For example, an address whose node reports GOOSEControl
   * fails the first two checks and returns a GOOSEControl wrapper.
   */
  public static Control CreateControlType(long lnode)
  {
    // Zero is treated as no object, and the if block is skipped.
    Node n = (lnode == 0) ? null : new Node(lnode, false);
    if (n != null)
    {
      // Each branch calls GetNodeType again rather than keeping the first answer, so up to four
      // type queries can reach native code for one address.
      if (n.GetNodeType() == i61850NodeType.ReportControlBuffered)
        n = new ReportControlBuffered(lnode, false);
      else if (n.GetNodeType() == i61850NodeType.ReportControlUnBuffered)
        n = new ReportControlUnBuffered(lnode, false);
      else if (n.GetNodeType() == i61850NodeType.GOOSEControl)
        n = new GOOSEControl(lnode, false);
      else if (n.GetNodeType() == i61850NodeType.SettingControl)
        n = new SettingControl(lnode, false);
    }
    // The cast is checked at runtime. Only the wrappers picked above are meant to reach it, so
    // callers should pass just the four control kinds tested, or zero.
    return (Control)n;
  }


  /**
   * Each upcast takes an address of the named class and returns its address as the parent class.
   * In C++ with multiple inheritance the base part of an object can sit at a different address, so
   * the long can change and must not be reused blindly.
   */
  public final static native long Quality_SWIGUpcast(long objectRef);
  public final static native long ClientLN_SWIGUpcast(long objectRef);
  public final static native long Inputs_SWIGUpcast(long objectRef);
  public final static native long IEDName_SWIGUpcast(long objectRef);
  public final static native long DataAttribute_SWIGUpcast(long objectRef);
  public final static native long DataObject_SWIGUpcast(long objectRef);
  public final static native long LogicalNode_SWIGUpcast(long objectRef);
  public final static native long Control_SWIGUpcast(long objectRef);
  public final static native long DataSetControl_SWIGUpcast(long objectRef);
  public final static native long DataSetMember_SWIGUpcast(long objectRef);
  public final static native long DataSet_SWIGUpcast(long objectRef);
  public final static native long EnumType_SWIGUpcast(long objectRef);
  public final static native long i61850Base_SWIGUpcast(long objectRef);
  public final static native long i61850RootNode_SWIGUpcast(long objectRef);
  public final static native long ExtRef_SWIGUpcast(long objectRef);
  public final static native long GOOSEControl_SWIGUpcast(long objectRef);
  public final static native long LogControl_SWIGUpcast(long objectRef);
  public final static native long LogicalDevice_SWIGUpcast(long objectRef);
  public final static native long LogicalNode0_SWIGUpcast(long objectRef);
  public final static native long Log_SWIGUpcast(long objectRef);
  public final static native long ProtNs_SWIGUpcast(long objectRef);
  public final static native long RptEnabled_SWIGUpcast(long objectRef);
  public final static native long ReportControl_SWIGUpcast(long objectRef);
  public final static native long ReportControlBuffered_SWIGUpcast(long objectRef);
  public final static native long ReportControlUnBuffered_SWIGUpcast(long objectRef);
  public final static native long ServerExtRefPointChangeInfo_SWIGUpcast(long objectRef);
  public final static native long SettingControl_SWIGUpcast(long objectRef);
  public final static native long Server_SWIGUpcast(long objectRef);
  public final static native long Client_SWIGUpcast(long objectRef);

  /**
   * Turns the two int codes into TraceLevel and TraceCategory with swigToEnum and hands them, with
   * the recipient and message, to the handler's OnTrace.
   */
  public static void SwigDirector_TMWBaseEvents_OnTrace(TMWBaseEvents jself, java.lang.String logRecipient, int msgClass, int msgType, java.lang.String msg) {
    jself.OnTrace(logRecipient, TMWBaseLibrary.TraceLevel.swigToEnum(msgClass), TMWBaseLibrary.TraceCategory.swigToEnum(msgType), msg);
  }

  /**
   * Each ServerEvents bridge takes the handler first, then raw addresses. It wraps each non-zero
   * address in a fresh wrapper and turns zero into null before calling the handler. Because
   * wrappers are made anew on every call, the same native server reaches Java as a different
   * object each time, and comparing with == across calls does not match.
   */
  public static void SwigDirector_ServerEvents_OnPointChange(ServerEvents jself, long cptr, long dataAtt) {
    jself.OnPointChange((cptr == 0) ? null : new Server(cptr, false), (dataAtt == 0) ? null : new PointChangeInfo(dataAtt, false));
  }

  public static void SwigDirector_ServerEvents_OnClientChangedServerPoint(ServerEvents jself, long cptr, long dataAtt) {
    jself.OnClientChangedServerPoint((cptr == 0) ? null : new Server(cptr, false), (dataAtt == 0) ? null : new PointChangeInfo(dataAtt, false));
  }

  /**
   * Read point callbacks get the attribute as a DataAttribute directly, without CreateNodeType, so
   * no type query is made.
   */
  public static void SwigDirector_ServerEvents_OnServerReadPoint(ServerEvents jself, long cptr, long dataAtt) {
    jself.OnServerReadPoint((cptr == 0) ? null : new Server(cptr, false), (dataAtt == 0) ? null : new DataAttribute(dataAtt, false));
  }

  /**
   * The reason array is passed through as is. Anything the handler writes into its element is seen
   * through the same array once the method returns.
   */
  public static boolean SwigDirector_ServerEvents_OnServerEvaluatePointChanged(ServerEvents jself, long cptr, long dataAtt, int[] reason) {
    return jself.OnServerEvaluatePointChanged((cptr == 0) ? null : new Server(cptr, false), (dataAtt == 0) ? null : new DataAttribute(dataAtt, false), reason);
  }

  /**
   * The errorCode array is passed on unchanged, so the handler can set its element before
   * returning false to refuse the selection. Operate and cancel below follow the same pattern.
   */
  public static boolean SwigDirector_ServerEvents_SelectControl(ServerEvents jself, long cptr, long point, int[] errorCode) {
    return jself.SelectControl((cptr == 0) ? null : new Server(cptr, false), (point == 0) ? null : new ServerControlPoint(point, false), errorCode);
  }

  public static void SwigDirector_ServerEvents_DeSelectControl(ServerEvents jself, long cptr, long point) {
    jself.DeSelectControl((cptr == 0) ? null : new Server(cptr, false), (point == 0) ? null : new ServerControlPoint(point, false));
  }

  public static boolean SwigDirector_ServerEvents_OperateControl(ServerEvents jself, long cptr, long point, int[] errorCode) {
    return jself.OperateControl((cptr == 0) ? null : new Server(cptr, false), (point == 0) ? null : new ServerControlPoint(point, false), errorCode);
  }

  public static boolean SwigDirector_ServerEvents_CancelControl(ServerEvents jself, long cptr, long point, int[] errorCode) {
    return jself.CancelControl((cptr == 0) ? null : new Server(cptr, false), (point == 0) ? null : new ServerControlPoint(point, false), errorCode);
  }

  /**
   * File permission bridges pass the file name unchanged. The boolean the handler returns is
   * returned as is.
   */
  public static boolean SwigDirector_ServerEvents_AllowFileUpload(ServerEvents jself, long cptr, long connection, java.lang.String fileName) {
    return jself.AllowFileUpload((cptr == 0) ? null : new Server(cptr, false), (connection == 0) ? null : new ClientConnectInfo(connection, false), fileName);
  }

  public static boolean SwigDirector_ServerEvents_AllowFileDownload(ServerEvents jself, long cptr, long connection, java.lang.String fileName) {
    return jself.AllowFileDownload((cptr == 0) ? null : new Server(cptr, false), (connection == 0) ? null : new ClientConnectInfo(connection, false), fileName);
  }

  public static boolean SwigDirector_ServerEvents_AllowFileDelete(ServerEvents jself, long cptr, long connection, java.lang.String fileName) {
    return jself.AllowFileDelete((cptr == 0) ? null : new Server(cptr, false), (connection == 0) ? null : new ClientConnectInfo(connection, false), fileName);
  }

  public static boolean SwigDirector_ServerEvents_AllowDirectoryListing(ServerEvents jself, long cptr, long connection, java.lang.String spefication) {
    return jself.AllowDirectoryListing((cptr == 0) ? null : new Server(cptr, false), (connection == 0) ? null : new ClientConnectInfo(connection, false), spefication);
  }

  /**
   * The connecting handler's boolean answer is the bridge's own return value.
   */
  public static boolean SwigDirector_ServerEvents_OnClientConnecting(ServerEvents jself, long cptr, long clientConnectionInfo) {
    return jself.OnClientConnecting((cptr == 0) ? null : new Server(cptr, false), (clientConnectionInfo == 0) ? null : new ClientConnectInfo(clientConnectionInfo, false));
  }

  public static void SwigDirector_ServerEvents_OnClientDisconnected(ServerEvents jself, long cptr, long clientConnectionInfo) {
    jself.OnClientDisconnected((cptr == 0) ? null : new Server(cptr, false), (clientConnectionInfo == 0) ? null : new ClientConnectInfo(clientConnectionInfo, false));
  }

  /**
   * Server disconnect carries only the server, which may be null when its address is zero.
   */
  public static void SwigDirector_ServerEvents_OnServerDisconnect(ServerEvents jself, long cptr) {
    jself.OnServerDisconnect((cptr == 0) ? null : new Server(cptr, false));
  }

  /**
   * ExtRef and GOOSE FCDA bridges wrap the message info as ServerExtRefPointChangeInfo. A zero
   * address gives null.
   */
  public static void SwigDirector_ServerEvents_OnExtRefPointChange(ServerEvents jself, long cptr, long dataAtt) {
    jself.OnExtRefPointChange((cptr == 0) ? null : new Server(cptr, false), (dataAtt == 0) ? null : new ServerExtRefPointChangeInfo(dataAtt, false));
  }

  public static void SwigDirector_ServerEvents_OnStartExtRefMsg(ServerEvents jself, long cptr, long msgInfo) {
    jself.OnStartExtRefMsg((cptr == 0) ? null : new Server(cptr, false), (msgInfo == 0) ? null : new ServerExtRefPointChangeInfo(msgInfo, false));
  }

  public static void SwigDirector_ServerEvents_OnEndExtRefMsg(ServerEvents jself, long cptr, long msgInfo) {
    jself.OnEndExtRefMsg((cptr == 0) ? null : new Server(cptr, false), (msgInfo == 0) ? null : new ServerExtRefPointChangeInfo(msgInfo, false));
  }

  public static void SwigDirector_ServerEvents_OnStartExtGOOSEFCDAPointChange(ServerEvents jself, long cptr, long msgInfo) {
    jself.OnStartExtGOOSEFCDAPointChange((cptr == 0) ? null : new Server(cptr, false), (msgInfo == 0) ? null : new ServerExtRefPointChangeInfo(msgInfo, false));
  }

  public static void SwigDirector_ServerEvents_OnEndExtGOOSEFCDAPointChange(ServerEvents jself, long cptr, long msgInfo) {
    jself.OnEndExtGOOSEFCDAPointChange((cptr == 0) ? null : new Server(cptr, false), (msgInfo == 0) ? null : new ServerExtRefPointChangeInfo(msgInfo, false));
  }

  /**
   * Report sent wraps the block as ReportControl rather than through CreateControlType, so the
   * handler gets the base class. The boolean and count pass through unchanged.
   */
  public static void SwigDirector_ServerEvents_OnReportSentIndication(ServerEvents jself, long cptr, long rCB, boolean bufferOverflow, int numEntries) {
    jself.OnReportSentIndication((cptr == 0) ? null : new Server(cptr, false), (rCB == 0) ? null : new ReportControl(rCB, false), bufferOverflow, numEntries);
  }

  /**
   * GOOSE sent wraps the block as GOOSEControl directly. The transmit failure flag passes through
   * unchanged.
   */
  public static void SwigDirector_ServerEvents_OnGOOSEMessageSentIndication(ServerEvents jself, long cptr, long gCB, boolean transmitFailure) {
    jself.OnGOOSEMessageSentIndication((cptr == 0) ? null : new Server(cptr, false), (gCB == 0) ? null : new GOOSEControl(gCB, false), transmitFailure);
  }

  /**
   * ClientEvents bridges wrap the client address, with zero giving null, the same way as the
   * server bridges.
   */
  public static void SwigDirector_ClientEvents_OnPointChange(ClientEvents jself, long cptr, long pci) {
    jself.OnPointChange((cptr == 0) ? null : new Client(cptr, false), (pci == 0) ? null : new PointChangeInfo(pci, false));
  }

  /**
   * The node goes through CreateNodeType, so the handler gets the concrete node class, or null for
   * zero. The event type int becomes a ClientOperationalEventType via swigToEnum.
   */
  public static void SwigDirector_ClientEvents_ClientOperationalEventFunc(ClientEvents jself, long cptr, long node, int eventType, java.lang.String info) {
    jself.ClientOperationalEventFunc((cptr == 0) ? null : new Client(cptr, false), CreateNodeType( node), ClientOperationalEventType.swigToEnum(eventType), info);
  }

  /**
   * The message type and error ints become ClientRequestMessageType and ClientMMSErrorCode. The
   * two Strings pass through unchanged.
   */
  public static void SwigDirector_ClientEvents_ClientRequestMessageFunc(ClientEvents jself, long cptr, long nodeRef, java.lang.String msgString, int messageType, int error, java.lang.String scl) {
    jself.ClientRequestMessageFunc((cptr == 0) ? null : new Client(cptr, false), CreateNodeType( nodeRef), msgString, ClientRequestMessageType.swigToEnum(messageType), ClientMMSErrorCode.swigToEnum(error), scl);
  }

  /**
   * The error and add cause become LastApplError and AddCause. ctlNum is passed as a long and the
   * originator category stays an int.
   */
  public static void SwigDirector_ClientEvents_ClientLastApplicationErrorFunc(ClientEvents jself, long cptr, long nodeRef, int error, int addCause, long ctlNum, int originatorCategory, java.lang.String originatorID) {
    jself.ClientLastApplicationErrorFunc((cptr == 0) ? null : new Client(cptr, false), CreateNodeType( nodeRef), LastApplError.swigToEnum(error), AddCause.swigToEnum(addCause), ctlNum, originatorCategory, originatorID);
  }

  /**
   * The bridge turns the flat list of termination parameters into typed arguments for the
   * handler's ClientCommandTerminationFunc.
   */
  public static void SwigDirector_ClientEvents_ClientCommandTerminationFunc(ClientEvents jself, long cptr, long nodeRef, boolean positive, int lastApp_error, int lastApp_addCause, long lastApp_ctlNum, int lastApp_originatorCategory, java.lang.String lastApp_originatorID, long cmdTerm_ctlNum, int cmdTerm_originatorCategory, java.lang.String cmdTerm_originatorID, long cmdTerm_ctlVal, boolean cmdTerm_unsuccessfulCmd, long cmdTerm_timeStamp, long cmdTerm_interlockCheck) {
    // The control value, time stamp and interlock check are wrapped with no zero test, so the
    // handler always receives objects for them, never null. The error codes become LastApplError
    // and AddCause.
    jself.ClientCommandTerminationFunc((cptr == 0) ? null : new Client(cptr, false), CreateNodeType( nodeRef), positive, LastApplError.swigToEnum(lastApp_error), AddCause.swigToEnum(lastApp_addCause), lastApp_ctlNum, lastApp_originatorCategory, lastApp_originatorID, cmdTerm_ctlNum, cmdTerm_originatorCategory, cmdTerm_originatorID, new Value(cmdTerm_ctlVal, false), cmdTerm_unsuccessfulCmd, new DateTime(cmdTerm_timeStamp, false), new Value(cmdTerm_interlockCheck, false));
  }

  /**
   * Each point change bridge wraps the info as ClientPointChangeInfo, with zero giving null.
   */
  public static void SwigDirector_ClientEvents_OnClientPointChange(ClientEvents jself, long cptr, long pci) {
    jself.OnClientPointChange((cptr == 0) ? null : new Client(cptr, false), (pci == 0) ? null : new ClientPointChangeInfo(pci, false));
  }

  public static void SwigDirector_ClientEvents_OnStartClientPointChange(ClientEvents jself, long cptr, long pci) {
    jself.OnStartClientPointChange((cptr == 0) ? null : new Client(cptr, false), (pci == 0) ? null : new ClientPointChangeInfo(pci, false));
  }

  public static void SwigDirector_ClientEvents_OnEndClientPointChange(ClientEvents jself, long cptr, long pci) {
    jself.OnEndClientPointChange((cptr == 0) ? null : new Client(cptr, false), (pci == 0) ? null : new ClientPointChangeInfo(pci, false));
  }

  public static void SwigDirector_ClientEvents_OnStartClientFCDAPointChange(ClientEvents jself, long cptr, long fcda) {
    jself.OnStartClientFCDAPointChange((cptr == 0) ? null : new Client(cptr, false), (fcda == 0) ? null : new ClientPointChangeInfo(fcda, false));
  }

  public static void SwigDirector_ClientEvents_OnEndClientFCDAPointChange(ClientEvents jself, long cptr, long fcda) {
    jself.OnEndClientFCDAPointChange((cptr == 0) ? null : new Client(cptr, false), (fcda == 0) ? null : new ClientPointChangeInfo(fcda, false));
  }

  /**
   * The int status becomes ConnectionStatus via swigToEnum before it reaches the handler.
   */
  public static void SwigDirector_ClientEvents_ClientConnectionStatus(ClientEvents jself, long cptr, int status) {
    jself.ClientConnectionStatus((cptr == 0) ? null : new Client(cptr, false), ConnectionStatus.swigToEnum(status));
  }

  /**
   * Control block bridges use CreateControlType, so the handler gets the concrete control class
   * picked there, or null for zero.
   */
  public static void SwigDirector_ClientEvents_OnControlBlockEnable(ClientEvents jself, long cptr, long control) {
    jself.OnControlBlockEnable((cptr == 0) ? null : new Client(cptr, false), CreateControlType( control));
  }

  public static void SwigDirector_ClientEvents_OnControlBlockDisable(ClientEvents jself, long cptr, long control) {
    jself.OnControlBlockDisable((cptr == 0) ? null : new Client(cptr, false), CreateControlType( control));
  }

  public static void SwigDirector_ClientEvents_OnSubscribe(ClientEvents jself, long cptr, long control) {
    jself.OnSubscribe((cptr == 0) ? null : new Client(cptr, false), CreateControlType( control));
  }

  public static void SwigDirector_ClientEvents_OnUnSubscribe(ClientEvents jself, long cptr, long control) {
    jself.OnUnSubscribe((cptr == 0) ? null : new Client(cptr, false), CreateControlType( control));
  }

  /**
   * The entry ID and entry time are wrapped without a zero test, while the node goes through
   * CreateNodeType. The two int codes become Client.LogEventType and
   * ClientPointChangeInfo.PointChangeReason.
   */
  public static void SwigDirector_ClientEvents_LogRead(ClientEvents jself, long cptr, java.lang.String logName, long entryID, long entryTime, long pNode, java.lang.String eventName, int eventType, int pcreason, java.lang.String errorMessage) {
    jself.LogRead((cptr == 0) ? null : new Client(cptr, false), logName, new ByteArray(entryID, false), new DateTime(entryTime, false), CreateNodeType( pNode), eventName, Client.LogEventType.swigToEnum(eventType), ClientPointChangeInfo.PointChangeReason.swigToEnum(pcreason), errorMessage);
  }

  /**
   * Called once from the static initializer at class load time. No other member calls it, since it
   * is private.
   */
  private final static native void swig_module_init();
}
