package com.weldarex.iec61850;

/**
 * Native JNI method declarations for client and server control points, client logical nodes,
 * inputs, IED names, control trigger options and data attributes. Their bodies live in the
 * native library.
 */
public class TMW61850NativeJNI {

  /**
   * Results returned as long are addresses of native objects, and the caller wraps them in a Java
   * proxy. Results returned as int or boolean are plain values.
   */
  public final static native boolean ClientControlPoint_HasCancel(long jarg1, ClientControlPoint jarg1_);
  /**
   * The __SWIG_0 and __SWIG_1 suffixes tell apart native overloads that share one name. Here the
   * int-taking form returns an address, while GetOriginOrCat__SWIG_1 below returns the value
   * itself as an int.
   */
  public final static native long ClientControlPoint_GetCtlVal(long jarg1, ClientControlPoint jarg1_, int jarg2);
  public final static native long ClientControlPoint_GetOriginOrCat__SWIG_0(long jarg1, ClientControlPoint jarg1_, int jarg2);
  public final static native long ClientControlPoint_GetOriginOrIdent(long jarg1, ClientControlPoint jarg1_, int jarg2);
  public final static native long ClientControlPoint_GetCtlNum__SWIG_0(long jarg1, ClientControlPoint jarg1_, int jarg2);
  public final static native long ClientControlPoint_GetTimeStamp__SWIG_0(long jarg1, ClientControlPoint jarg1_, int jarg2);
  public final static native long ClientControlPoint_GetTest__SWIG_0(long jarg1, ClientControlPoint jarg1_, int jarg2);
  public final static native long ClientControlPoint_GetCheck__SWIG_0(long jarg1, ClientControlPoint jarg1_, int jarg2);
  public final static native int ClientControlPoint_GetOriginOrCat__SWIG_1(long jarg1, ClientControlPoint jarg1_);
  public final static native boolean ClientControlPoint_SetOriginOrCat(long jarg1, ClientControlPoint jarg1_, int jarg2);
  /**
   * Java cannot return several values, so the string result comes back in an element of the
   * caller's array. The boolean return reports whether the native side filled it.
   */
  public final static native boolean ClientControlPoint_GetOriginOrIdentAsStringEx(long jarg1, ClientControlPoint jarg1_, String[] jarg2);
  public final static native boolean ClientControlPoint_SetOriginOrIdentFromString(long jarg1, ClientControlPoint jarg1_, String jarg2);
  public final static native int ClientControlPoint_GetCtlNum__SWIG_1(long jarg1, ClientControlPoint jarg1_);
  public final static native boolean ClientControlPoint_SetCtlNum(long jarg1, ClientControlPoint jarg1_, int jarg2);
  public final static native boolean ClientControlPoint_GetTest__SWIG_1(long jarg1, ClientControlPoint jarg1_);
  public final static native boolean ClientControlPoint_SetTest(long jarg1, ClientControlPoint jarg1_, boolean jarg2);
  public final static native int ClientControlPoint_GetCheck__SWIG_1(long jarg1, ClientControlPoint jarg1_);
  public final static native boolean ClientControlPoint_SetCheck(long jarg1, ClientControlPoint jarg1_, int jarg2);
  /**
   * The DateTime is passed as an address plus its wrapper, and the native side writes into that
   * object. The caller must create it beforehand; no new DateTime is returned.
   */
  public final static native boolean ClientControlPoint_GetTimeStamp__SWIG_1(long jarg1, ClientControlPoint jarg1_, long jarg2, DateTime jarg2_);
  public final static native boolean ClientControlPoint_SetTimeStamp(long jarg1, ClientControlPoint jarg1_, long jarg2, DateTime jarg2_);
  public final static native boolean ClientControlPoint_GetOperTm(long jarg1, ClientControlPoint jarg1_, long jarg2, DateTime jarg2_);
  public final static native boolean ClientControlPoint_SetOperTm(long jarg1, ClientControlPoint jarg1_, long jarg2, DateTime jarg2_);
  public final static native boolean ClientControlPoint_IsSelectRequired(long jarg1, ClientControlPoint jarg1_);
  public final static native int ClientControlPoint_Select(long jarg1, ClientControlPoint jarg1_);
  public final static native int ClientControlPoint_Operate(long jarg1, ClientControlPoint jarg1_);
  public final static native int ClientControlPoint_Cancel(long jarg1, ClientControlPoint jarg1_);
  /**
   * Six results come back through the elements of six caller-supplied arrays. The boolean return
   * says whether those elements hold a result.
   */
  public final static native boolean ClientControlPoint_GetLastApplErrorEx(long jarg1, ClientControlPoint jarg1_, String[] outStringPrt1, int[] outIntPtr2, int[] outIntPtr3, int[] outIntPtr4, String[] outStringPrt5, int[] outIntPtr6);
  /**
   * Frees the native object at this address. The address must not be passed to any method in this
   * class afterwards, and it must not be freed a second time.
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
  public final static native void delete_ServerControlPoint(long jarg1);
  public final static native long ServerControlPoint_GetControlledPoint(long jarg1, ServerControlPoint jarg1_);
  public final static native long ServerControlPoint_GetStatusPoint(long jarg1, ServerControlPoint jarg1_);
  /**
   * The name comes back both as the return value and through the array's element, so callers may
   * read either one.
   */
  public final static native String ServerControlPoint_GetFullNameEx(long jarg1, ServerControlPoint jarg1_, String[] objRefName);
  public final static native void ServerControlPoint_UpdateStSeld(long jarg1, ServerControlPoint jarg1_, boolean jarg2);
  public final static native void ServerControlPoint_DeSelectControl(long jarg1, ServerControlPoint jarg1_);
  public final static native boolean ServerControlPoint_IsControlSelected(long jarg1, ServerControlPoint jarg1_);
  public final static native boolean ServerControlPoint_IsControlOperating(long jarg1, ServerControlPoint jarg1_);
  public final static native void ServerControlPoint_OperateFinished(long jarg1, ServerControlPoint jarg1_);
  public final static native int ServerControlPoint_GetCtlModel(long jarg1, ServerControlPoint jarg1_);
  public final static native int ServerControlPoint_GetSboClass(long jarg1, ServerControlPoint jarg1_);
  public final static native int ServerControlPoint_GetSBOTimeOut(long jarg1, ServerControlPoint jarg1_);
  public final static native int ServerControlPoint_GetOperTimeOut(long jarg1, ServerControlPoint jarg1_);
  public final static native boolean ServerControlPoint_SendCommandTermination(long jarg1, ServerControlPoint jarg1_, int jarg2, int jarg3);
  /**
   * The DataAttribute is passed by address with its wrapper kept alive for the call, like the
   * receiver.
   */
  public final static native void ServerControlPoint_SendLastApplError(long jarg1, ServerControlPoint jarg1_, long jarg2, DataAttribute jarg2_, int jarg3, int jarg4);
  public final static native long ServerControlPoint_GetSBO(long jarg1, ServerControlPoint jarg1_);
  public final static native long ServerControlPoint_GetOper(long jarg1, ServerControlPoint jarg1_);
  public final static native long ServerControlPoint_GetCancel(long jarg1, ServerControlPoint jarg1_);
  public final static native long ServerControlPoint_GetControlValueDA(long jarg1, ServerControlPoint jarg1_);
  public final static native long ServerControlPoint_GetStatusPointValueDA(long jarg1, ServerControlPoint jarg1_);
  public final static native boolean ServerControlPoint_UpdateControl(long jarg1, ServerControlPoint jarg1_);
  /**
   * Returns the address of a newly created native object. The Java wrapper that receives it
   * becomes responsible for the matching delete_ClientLN call.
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
   * This is static: no ClientLN address is needed. It splits objRefName into six parts, each
   * written into the element of its own output array.
   */
  public final static native void ClientLN_ParseNameEx(String objRefName, String[] outStringPtr1, String[] outStringPtr2, String[] outStringPtr3, String[] outStringPtr4, String[] outStringPtr5, String[] outStringPtr6);
  public final static native void delete_Inputs(long jarg1);
  public final static native int Inputs_GetNodeType(long jarg1, Inputs jarg1_);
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
   * These two constructors are overloads. __SWIG_1 builds a new object from an existing
   * ControlTriggerOpts, and each one returns a separate address that must be freed on its own.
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
   * The text comes back both through the return value and through the element of optsStr.
   */
  public final static native String ControlTriggerOpts_AsStringEx(long jarg1, ControlTriggerOpts jarg1_, String[] optsStr);
  public final static native long ControlTriggerOpts_GetBitStringRaw(long jarg1, ControlTriggerOpts jarg1_);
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
  public final static native boolean DataAttribute_IsPointChangeNotificationEnabled(long jarg1, DataAttribute jarg1_);
  public final static native void DataAttribute_IncrementPointChangeNotification(long jarg1, DataAttribute jarg1_);
  public final static native void DataAttribute_DecrementPointChangeNotification(long jarg1, DataAttribute jarg1_);
  public final static native void DataAttribute_DisablePointChangeNotification(long jarg1, DataAttribute jarg1_);
  /**
   * The receiver here is a Node rather than a DataAttribute, so the setting can be applied
   * starting from any node in the tree.
   */
  public final static native void DataAttribute_SetIsPointChangeNotificationEnabledRecursive(long jarg1, Node jarg1_, boolean jarg2);
  public final static native long DataAttribute_GetDataSetsReferencedInEx(long jarg1, DataAttribute jarg1_);
  public final static native boolean DataAttribute_IsUsedInReportControl(long jarg1, DataAttribute jarg1_);
  public final static native long DataAttribute_ReportControlReferencedInEx(long jarg1, DataAttribute jarg1_);
  public final static native boolean DataAttribute_IsUsedInGOOSEControl(long jarg1, DataAttribute jarg1_);
  public final static native long DataAttribute_GOOSEControlReferencedInEx(long jarg1, DataAttribute jarg1_);
  public final static native boolean DataAttribute_IsUsedInLogControl(long jarg1, DataAttribute jarg1_);
  public final static native long DataAttribute_LogControlReferencedInEx(long jarg1, DataAttribute jarg1_);
  /**
   * This returns an int, not a boolean, so it may report more than two states. Callers should pass
   * back only values read from this getter.
   */
  public final static native int DataAttribute_IsNotifyClientOfChangesFromServerEnabled(long jarg1, DataAttribute jarg1_);
  public final static native void DataAttribute_SetIsNotifyClientOfChangesFromServerEnabled(long jarg1, DataAttribute jarg1_, int jarg2);
  /**
   * The argument order differs from the other methods: the int setting comes first, then the Node
   * address and its wrapper.
   */
  public final static native void DataAttribute_SetIsNotifyClientOfChangesFromServerEnabledRecursive(int jarg1, long jarg2, Node jarg2_);
  public final static native int DataAttribute_IsWriteAllowed(long jarg1, DataAttribute jarg1_);
  public final static native void DataAttribute_SetIsWriteAllowed(long jarg1, DataAttribute jarg1_, int jarg2);
  public final static native int DataAttribute_IsReadAllowed(long jarg1, DataAttribute jarg1_);
  public final static native void DataAttribute_SetIsReadAllowed(long jarg1, DataAttribute jarg1_, int jarg2);
  public final static native long DataAttribute_GetServerControlPoint(long jarg1, DataAttribute jarg1_);
  /**
   * The boolean and the char change how the MMS name is built. A Java char is a 16-bit UTF-16
   * unit, so only characters the native side accepts should be passed.
   */
  public final static native String DataAttribute_GetFullMMSNameEx(long jarg1, DataAttribute jarg1_, String[] outMmsNameStr, boolean jarg3, char jarg4);
  public final static native void DataAttribute_GetQualityAndTimeStamp(long jarg1, DataAttribute jarg1_, DataAttribute jarg2_, DataAttribute jarg3_);
  public final static native void DataAttribute_GetQualityAndTimeStampValue(long jarg1, DataAttribute jarg1_, DataAttribute jarg2_, DataAttribute jarg3_, DataAttribute jarg4_);
  public final static native boolean DataAttribute_GetSubstitutionEnabledValueorQuality(long jarg1, DataAttribute jarg1_, DataAttribute jarg2_);
  public final static native long DataAttribute_GetMappedQuality(long jarg1, DataAttribute jarg1_);
  public final static native long DataAttribute_GetMappedTimestamp(long jarg1, DataAttribute jarg1_);
  public final static native long DataAttribute_GetValue(long jarg1, DataAttribute jarg1_);
  /**
   * The name to search for comes first, then the address of the node the search starts from. A
   * returned address of 0 means the native side gave back a null pointer, and it should not be
   * wrapped as a live object.
   */
  public final static native long DataAttribute_FindDataAttributeFromMMSName(String jarg2, long jarg1, Node jarg1_, char jarg3);
  /**
   * This takes the same arguments, in the same order, as FindDataAttributeFromMMSName above.
   */
  public final static native long DataAttribute_FindDataAttributeFromMMSNameEx(String jarg2, long jarg1, Node jarg1_, char jarg3);
  public final static native long DataAttribute_FindNodeInParent(String jarg2, long jarg1, Node jarg1_);
  public final static native long DataAttribute_FindDeepChild(String jarg2, long jarg1, Node jarg1_);
  public final static native long DataAttribute_GetSGValuesBank(long jarg1, DataAttribute jarg1_);
  public final static native long DataAttribute_GetSettingControl(long jarg1, DataAttribute jarg1_);
  /**
   * Only the address of the SettingControl is passed into native code. The Java wrapper must stay
   * alive for as long as the native side keeps that address.
   */
  public final static native void DataAttribute_SetSettingsControl(long jarg1, DataAttribute jarg1_, long jarg2, SettingControl jarg2_);
  public final static native boolean DataAttribute_HasSettingControlSGValues(long jarg1, DataAttribute jarg1_);
  public final static native long DataAttribute_GetClientControlPoint(long jarg1, DataAttribute jarg1_);
  /**
   * The Blocking forms return only after the exchange with the server ends, so they should not run
   * on a thread that must stay responsive. The int return is their status code.
   */
  public final static native int DataAttribute_WriteNodeToServerBlocking(long jarg1, DataAttribute jarg1_);
  public final static native int DataAttribute_ReadNodeFromServerBlocking(long jarg1, DataAttribute jarg1_);
  /**
   * This form has no Blocking suffix, unlike the two calls above it, while returning the same int
   * status.
   */
  public final static native int DataAttribute_ReadNodeFromServer(long jarg1, DataAttribute jarg1_);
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
  /**
   * SetType takes two ints, whereas GetType returns a single int.
   */
  public final static native void DataAttribute_SetType(long jarg1, DataAttribute jarg1_, int jarg2, int jarg3);
  public final static native String DataAttribute_GetTypeAsXMLString(long jarg1, DataAttribute jarg1_);
  public final static native long DataAttribute_GetTypeSize(long jarg1, DataAttribute jarg1_);
  public final static native long DataAttribute_GetSize(long jarg1, DataAttribute jarg1_);
  public final static native boolean DataAttribute_GetBooleanValue(long jarg1, DataAttribute jarg1_);
  public final static native boolean DataAttribute_SetBooleanValue(long jarg1, DataAttribute jarg1_, int jarg2);
  public final static native int DataAttribute_GetIntValue(long jarg1, DataAttribute jarg1_);
  public final static native boolean DataAttribute_SetIntValue(long jarg1, DataAttribute jarg1_, int jarg2);
  /**
   * This is a full signed 64-bit value and is returned without conversion.
   */
  public final static native long DataAttribute_GetInt64Value(long jarg1, DataAttribute jarg1_);
  public final static native boolean DataAttribute_SetInt64Value(long jarg1, DataAttribute jarg1_, long jarg2);
  /**
   * Java has no unsigned 32-bit type, so the unsigned value is carried in a long. For example,
   * 4294967295 fits in a long but would come out as -1 in an int.
   */
  public final static native long DataAttribute_GetUIntValue(long jarg1, DataAttribute jarg1_);
  /**
   * Widening to long lets values from 2147483648 up to 4294967295 be passed without wrapping to
   * negative.
   */
  public final static native boolean DataAttribute_SetUIntValue(long jarg1, DataAttribute jarg1_, long jarg2);
  public final static native double DataAttribute_GetDoubleValue(long jarg1, DataAttribute jarg1_);
  public final static native boolean DataAttribute_SetDoubleValue(long jarg1, DataAttribute jarg1_, double jarg2);
  public final static native String DataAttribute_GetStringValue(long jarg1, DataAttribute jarg1_);
  public final static native boolean DataAttribute_SetStringValue__SWIG_0(long jarg1, DataAttribute jarg1_, String jarg2);
  /**
   * This overload adds an int after the string, alongside the plain form above.
   */
  public final static native boolean DataAttribute_SetStringValue__SWIG_1(long jarg1, DataAttribute jarg1_, String jarg2, int jarg3);
  public final static native long DataAttribute_GetOctetStringValue(long jarg1, DataAttribute jarg1_);
  /**
   * The ByteArray is passed by address with its wrapper, so the wrapper must stay reachable until
   * the call returns.
   */
  public final static native boolean DataAttribute_SetOctetStringValue__SWIG_0(long jarg1, DataAttribute jarg1_, long jarg2, ByteArray jarg2_);
  public final static native boolean DataAttribute_SetOctetStringValue__SWIG_1(long jarg1, DataAttribute jarg1_, String jarg2, int jarg3);
  public final static native long DataAttribute_GetOctetStringValueRaw(long jarg1, DataAttribute jarg1_);
  public final static native long DataAttribute_GetBitStringValue__SWIG_0(long jarg1, DataAttribute jarg1_);
  /**
   * Unlike __SWIG_0, which returns the address of a bit string, this overload fills the caller's
   * BitString and returns a boolean for success.
   */
  public final static native boolean DataAttribute_GetBitStringValue__SWIG_1(long jarg1, DataAttribute jarg1_, long jarg2, BitString jarg2_);

}
