package com.weldarex.iec61850;

/**
 * Native method declarations that bridge the Java wrapper classes to the native library.
 */
public class TMW61850NativeJNI {

  /**
   * Each accessor takes the native pointer of the wrapper plus the wrapper itself; the wrapper
   * reference keeps the Java object reachable for the length of the native call, so its native
   * memory cannot be released by finalization while the call is running.
   */
  public final static native void ClientSevenLayerAddress_SetInclusionEx(long jarg1, ClientSevenLayerAddress jarg1_, long jarg2);
  /**
   * The inclusion setting crosses the boundary as a long because the native value is unsigned and
   * may not fit in a Java int.
   */
  public final static native long ClientSevenLayerAddress_GetInclusion(long jarg1, ClientSevenLayerAddress jarg1_);
  public final static native String ClientSevenLayerAddress_GetServerAPTitle(long jarg1, ClientSevenLayerAddress jarg1_);
  public final static native void ClientSevenLayerAddress_SetServerAPTitle(long jarg1, ClientSevenLayerAddress jarg1_, String jarg2);
  /**
   * Invoke IDs and qualifiers are passed as int. Any range check happens in the native code, not
   * in this declaration.
   */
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
   * Constructors return a raw native pointer, and the Java wrapper takes ownership of it. Each
   * new_ call must be paired with exactly one matching delete_ call on the same pointer, or native
   * memory leaks or is freed twice.
   */
  public final static native long new_EthernetAdapterConfig__SWIG_0();
  /**
   * Passing a pointer that has already been deleted, or zero, hands an invalid address to native
   * code. Wrappers must clear their stored pointer once they have called this.
   */
  public final static native void delete_EthernetAdapterConfig(long jarg1);
  /**
   * The __SWIG_n suffixes mark native overloads that share one name, so the suffix picks the
   * signature. Here _1 is the copy form and takes the source object's pointer and wrapper.
   */
  public final static native long new_EthernetAdapterConfig__SWIG_1(long jarg1, EthernetAdapterConfig jarg1_);
  public final static native String EthernetAdapterConfig_ADAPTERINFO_GetDescription(long jarg1, EthernetAdapterConfig.ADAPTERINFO jarg1_);
  public final static native String EthernetAdapterConfig_ADAPTERINFO_GetName(long jarg1, EthernetAdapterConfig.ADAPTERINFO jarg1_);
  /**
   * The nested ADAPTERINFO type has its own delete entry, so adapter info objects are freed apart
   * from the config that produced them.
   */
  public final static native void delete_EthernetAdapterConfig_ADAPTERINFO(long jarg1);
  /**
   * This is static and takes no object, so the adapter list is built fresh on each call. The
   * returned long points to a native collection that the caller has to wrap and release.
   */
  public final static native long EthernetAdapterConfig_GetEthernetAdaptersEx();
  /**
   * The two SetGOOSEAdapter overloads take an ADAPTERINFO or a name. Only the name form reports
   * success as a boolean, so a name that matches no adapter can be detected there.
   */
  public final static native void EthernetAdapterConfig_SetGOOSEAdapter__SWIG_0(long jarg1, EthernetAdapterConfig jarg1_, long jarg2, EthernetAdapterConfig.ADAPTERINFO jarg2_);
  public final static native boolean EthernetAdapterConfig_SetGOOSEAdapter__SWIG_1(long jarg1, EthernetAdapterConfig jarg1_, String jarg2);
  public final static native String EthernetAdapterConfig_GetGOOSEAdapter(long jarg1, EthernetAdapterConfig jarg1_);
  public final static native void EthernetAdapterConfig_SetRoutableGOOSEIPAddress(long jarg1, EthernetAdapterConfig jarg1_, String jarg2);
  public final static native String EthernetAdapterConfig_GetRoutableGOOSEIPAddress(long jarg1, EthernetAdapterConfig jarg1_);
  /**
   * These getters return pointers into the config, not new objects. Whether the wrapper owns them,
   * and so whether it may delete them, is decided by the Java class built on this pointer.
   */
  public final static native long EthernetAdapterConfig_GetGOOSEAdapterInfo(long jarg1, EthernetAdapterConfig jarg1_);
  public final static native long EthernetAdapterConfig_GetSAVAdapterInfo(long jarg1, EthernetAdapterConfig jarg1_);

  public final static native long new_DateTime__SWIG_0();
  public final static native void delete_DateTime(long jarg1);
  public final static native long new_DateTime__SWIG_1(long jarg1, DateTime jarg1_);
  public final static native boolean DateTime_IsNULL(long jarg1, DateTime jarg1_);
  public final static native void DateTime_UTCNow(long jarg1, DateTime jarg1_);
  public final static native void DateTime_Clear(long jarg1, DateTime jarg1_);
  /**
   * SetTime takes eight long components in one call; their order has to match the native parameter
   * list exactly. Time fields use long so unsigned native values keep their full range.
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
  public final static native boolean DateTime_GetLeapSecondKnown(long jarg1, DateTime jarg1_);
  public final static native void DateTime_SetLeapSecondKnown(long jarg1, DateTime jarg1_, boolean jarg2);
  public final static native boolean DateTime_GetClockFailure(long jarg1, DateTime jarg1_);
  public final static native void DateTime_SetClockFailure(long jarg1, DateTime jarg1_, boolean jarg2);
  public final static native boolean DateTime_GetClockNotSynchronized(long jarg1, DateTime jarg1_);
  public final static native void DateTime_SetClockNotSynchronized(long jarg1, DateTime jarg1_, boolean jarg2);
  public final static native int DateTime_GetBitsOfAccuracyMask(long jarg1, DateTime jarg1_);
  public final static native void DateTime_SetBitsOfAccuracyMask(long jarg1, DateTime jarg1_, int jarg2);
  public final static native int DateTime_GetBitsOfAccuracy(long jarg1, DateTime jarg1_);
  /**
   * This native name spells "Bitsof" with a lowercase o, unlike its getter. The name must match
   * the exported native symbol exactly, or the link fails at runtime with UnsatisfiedLinkError.
   */
  public final static native void DateTime_SetBitsofAccuracy(long jarg1, DateTime jarg1_, int jarg2);
  public final static native boolean DateTime_GetBitsOfAccuracyUnspecified(long jarg1, DateTime jarg1_);
  /**
   * The one-element String array is an out-parameter. Native code writes a second result into slot
   * 0 while the return value carries the primary string. The caller must pass an array of length
   * at least 1.
   */
  public final static native String DateTime_GetDateTimeAsStringEx(long jarg1, DateTime jarg1_, String[] jarg2, boolean jarg3);
  public final static native boolean DateTime_SetDateTimeFromString(long jarg1, DateTime jarg1_, String jarg2);
  /**
   * Milliseconds since 1970 fit in a Java long. The microsecond field is not part of this value,
   * so a round trip through the setter below drops sub-millisecond precision.
   */
  public final static native long DateTime_GetTimeInMilliSecondsSince1970(long jarg1, DateTime jarg1_);
  public final static native void DateTime_SetTimeFromMilliSecondsSince1970(long jarg1, DateTime jarg1_, long jarg2);

  public final static native long new_Quality__SWIG_0();
  public final static native void delete_Quality(long jarg1);
  public final static native long new_Quality__SWIG_1(long jarg1, Quality jarg1_);
  public final static native boolean Quality_IsValidityGood(long jarg1, Quality jarg1_);
  /**
   * Validity setters take no argument because the states exclude each other, and setting one
   * replaces the others. The flag setters further down take a boolean because each flag is
   * independent.
   */
  public final static native void Quality_SetValidityGood(long jarg1, Quality jarg1_);
  public final static native boolean Quality_IsValidityInvalid(long jarg1, Quality jarg1_);
  public final static native void Quality_SetValidityInvalid(long jarg1, Quality jarg1_);
  public final static native boolean Quality_IsValidityReserved(long jarg1, Quality jarg1_);
  public final static native void Quality_SetValidityReserved(long jarg1, Quality jarg1_);
  public final static native boolean Quality_IsValidityQuestionable(long jarg1, Quality jarg1_);
  public final static native void Quality_SetValidityQuestionable(long jarg1, Quality jarg1_);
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
   * Source is two-valued, so SetSourceProcess and SetSourceSubstituted each select one state
   * instead of toggling a flag.
   */
  public final static native boolean Quality_IsSourceProcess(long jarg1, Quality jarg1_);
  public final static native void Quality_SetSourceProcess(long jarg1, Quality jarg1_);
  public final static native boolean Quality_IsSourceSubstituted(long jarg1, Quality jarg1_);
  public final static native void Quality_SetSourceSubstituted(long jarg1, Quality jarg1_);
  public final static native boolean Quality_IsTest(long jarg1, Quality jarg1_);
  public final static native void Quality_SetTest(long jarg1, Quality jarg1_, boolean jarg2);
  public final static native boolean Quality_IsOperatorBlocked(long jarg1, Quality jarg1_);
  public final static native void Quality_SetOperatorBlocked(long jarg1, Quality jarg1_, boolean jarg2);
  public final static native void Quality_Clear(long jarg1, Quality jarg1_);
  /**
   * As with the DateTime string getter, the String array argument is an out-parameter filled at
   * index 0.
   */
  public final static native String Quality_GetQualityAsStringEx(long jarg1, Quality jarg1_, String[] jarg2);
  public final static native boolean Quality_SetQualityFromString(long jarg1, Quality jarg1_, String jarg2);

  /**
   * The two ints are type selectors, kept as enum ordinals on the Java side. They must match the
   * native enum numbering.
   */
  public final static native long new_Value__SWIG_0(int jarg1, int jarg2);
  public final static native long new_Value__SWIG_1();
  public final static native void delete_Value(long jarg1);
  public final static native long new_Value__SWIG_2(long jarg1, Value jarg1_);
  /**
   * CopyValue writes into an existing destination object rather than allocating one, so both
   * pointers must be live.
   */
  public final static native void Value_CopyValue(long jarg1, Value jarg1_, long jarg2, Value jarg2_);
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
  public final static native int Value_GetArrayIndex(long jarg1, Value jarg1_);
  public final static native void Value_SetArrayIndex(long jarg1, Value jarg1_, int jarg2);
  public final static native int Value_GetType(long jarg1, Value jarg1_);
  /**
   * SetType takes the same pair of type ints as the two-argument constructor.
   */
  public final static native void Value_SetType(long jarg1, Value jarg1_, int jarg2, int jarg3);
  public final static native String Value_GetTypeAsXMLString(long jarg1, Value jarg1_);
  public final static native long Value_GetTypeSize(long jarg1, Value jarg1_);
  public final static native long Value_GetSize(long jarg1, Value jarg1_);
  public final static native boolean Value_GetBooleanValue(long jarg1, Value jarg1_);
  /**
   * The boolean is passed as int, not boolean. Callers convert it before the call.
   */
  public final static native boolean Value_SetBooleanValue(long jarg1, Value jarg1_, int jarg2);
  public final static native int Value_GetIntValue(long jarg1, Value jarg1_);
  public final static native boolean Value_SetIntValue(long jarg1, Value jarg1_, int jarg2);
  public final static native long Value_GetInt64Value(long jarg1, Value jarg1_);
  public final static native boolean Value_SetInt64Value(long jarg1, Value jarg1_, long jarg2);
  /**
   * Unsigned 32-bit values come back as long so values above Integer.MAX_VALUE stay positive.
   */
  public final static native long Value_GetUIntValue(long jarg1, Value jarg1_);
  public final static native boolean Value_SetUIntValue(long jarg1, Value jarg1_, long jarg2);
  public final static native double Value_GetDoubleValue(long jarg1, Value jarg1_);
  public final static native boolean Value_SetDoubleValue(long jarg1, Value jarg1_, double jarg2);
  public final static native String Value_GetStringValue(long jarg1, Value jarg1_);
  public final static native boolean Value_SetStringValue__SWIG_0(long jarg1, Value jarg1_, String jarg2);
  /**
   * The extra int is probably a length or limit; its meaning is set in the native code. The return
   * value reports whether the value accepted the data, for example when the Value holds another
   * type.
   */
  public final static native boolean Value_SetStringValue__SWIG_1(long jarg1, Value jarg1_, String jarg2, int jarg3);
  /**
   * Octet, bit string, quality and date getters without an out-argument return a native pointer to
   * a fresh or internal object. The _1 forms fill a caller-owned object and return success
   * instead.
   */
  public final static native long Value_GetOctetStringValue(long jarg1, Value jarg1_);
  public final static native boolean Value_SetOctetStringValue__SWIG_0(long jarg1, Value jarg1_, long jarg2, ByteArray jarg2_);
  public final static native boolean Value_SetOctetStringValue__SWIG_1(long jarg1, Value jarg1_, String jarg2, int jarg3);
  public final static native long Value_GetOctetStringValueRaw(long jarg1, Value jarg1_);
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
   * The result string goes into slot 0 of the array; the boolean reports whether conversion
   * succeeded.
   */
  public final static native boolean Value_GetValueAsStringEx(long jarg1, Value jarg1_, String[] jarg2);
  public final static native boolean Value_SetValueFromString(long jarg1, Value jarg1_, String jarg2);
  public final static native void Value_SetIsEnum(long jarg1, Value jarg1_, boolean jarg2);
  public final static native long Value_GetEnumType(long jarg1, Value jarg1_);
  public final static native void Value_ClearValue(long jarg1, Value jarg1_);

  /**
   * There is no constructor here, so ClientConfiguration objects come only from native code. They
   * can still be deleted through this entry.
   */
  public final static native void delete_ClientConfiguration(long jarg1);
  public final static native void ClientConfiguration_SetBrowsedEdition(long jarg1, ClientConfiguration jarg1_, int jarg2);
  public final static native int ClientConfiguration_GetBrowsedEdition(long jarg1, ClientConfiguration jarg1_);
  public final static native boolean ClientConfiguration_GetReadDuringDiscovery(long jarg1, ClientConfiguration jarg1_);
  public final static native void ClientConfiguration_SetReadDuringDiscovery(long jarg1, ClientConfiguration jarg1_, boolean jarg2);
  public final static native boolean ClientConfiguration_GetMapTimeStampsToSubVal(long jarg1, ClientConfiguration jarg1_);
  public final static native void ClientConfiguration_SetMapTimeStampsToSubVal(long jarg1, ClientConfiguration jarg1_, boolean jarg2);
  /**
   * The request timeout is an int. Its unit is set in the native code.
   */
  public final static native int ClientConfiguration_GetRequestTimeout(long jarg1, ClientConfiguration jarg1_);
  public final static native void ClientConfiguration_SetRequestTimeout(long jarg1, ClientConfiguration jarg1_, int jarg2);
  public final static native String ClientConfiguration_GetName(long jarg1, ClientConfiguration jarg1_);
  public final static native void ClientConfiguration_SetName(long jarg1, ClientConfiguration jarg1_, String jarg2);
  public final static native String ClientConfiguration_GetServerIPAddress(long jarg1, ClientConfiguration jarg1_);
  public final static native void ClientConfiguration_SetServerIPAddress(long jarg1, ClientConfiguration jarg1_, String jarg2);
  public final static native int ClientConfiguration_GetServerPort(long jarg1, ClientConfiguration jarg1_);
  public final static native void ClientConfiguration_SetServerPort(long jarg1, ClientConfiguration jarg1_, int jarg2);
  public final static native String ClientConfiguration_GetLocalIPAddress(long jarg1, ClientConfiguration jarg1_);
  public final static native void ClientConfiguration_SetLocalIPAddress(long jarg1, ClientConfiguration jarg1_, String jarg2);
  public final static native long ClientConfiguration_GetMMSConfig(long jarg1, ClientConfiguration jarg1_);
  public final static native long ClientConfiguration_GetSevenLayerAddress(long jarg1, ClientConfiguration jarg1_);
  public final static native long ClientConfiguration_GetEthernetAdapterConfig(long jarg1, ClientConfiguration jarg1_);
  public final static native int ClientConfiguration_GetAuthMechanism(long jarg1, ClientConfiguration jarg1_);
  public final static native void ClientConfiguration_SetAuthMechanism(long jarg1, ClientConfiguration jarg1_, int jarg2);
  /**
   * The password crosses as a Java String, so it stays in the Java heap until it is collected.
   */
  public final static native String ClientConfiguration_GetAuthPassword(long jarg1, ClientConfiguration jarg1_);
  public final static native void ClientConfiguration_SetAuthPassword(long jarg1, ClientConfiguration jarg1_, String jarg2);

  /**
   * Control points likewise have no constructor here and are only obtained from native code.
   */
  public final static native void delete_ClientControlPoint(long jarg1);
  public final static native int ClientControlPoint_GetTimeout(long jarg1, ClientControlPoint jarg1_);
  /**
   * Timeout and class setters return whether the native side accepted the value. The matching
   * Write...ToServer calls then push the local value and return an int status code, so setting
   * alone does not change the server.
   */
  public final static native boolean ClientControlPoint_SetTimeout(long jarg1, ClientControlPoint jarg1_, int jarg2);
  public final static native int ClientControlPoint_WriteTimeoutToServer(long jarg1, ClientControlPoint jarg1_);
  public final static native int ClientControlPoint_GetClass(long jarg1, ClientControlPoint jarg1_);
  public final static native boolean ClientControlPoint_SetClass(long jarg1, ClientControlPoint jarg1_, int jarg2);
  public final static native int ClientControlPoint_WriteClassToServer(long jarg1, ClientControlPoint jarg1_);
  public final static native int ClientControlPoint_GetCtlModel(long jarg1, ClientControlPoint jarg1_);
  /**
   * SetCtlModel returns nothing, unlike SetTimeout and SetClass, so an invalid model is not
   * reported at this call.
   */
  public final static native void ClientControlPoint_SetCtlModel(long jarg1, ClientControlPoint jarg1_, int jarg2);
  public final static native int ClientControlPoint_WriteCtlModelToServer(long jarg1, ClientControlPoint jarg1_);
  public final static native long ClientControlPoint_GetControlNode(long jarg1, ClientControlPoint jarg1_);
  /**
   * The float and int arrays are out-parameters. Native code writes the value and a companion
   * field into index 0 of each, so both arrays need length at least 1. The boolean return reports
   * success.
   */
  public final static native boolean ClientControlPoint_GetControlStatusValueEx(long jarg1, ClientControlPoint jarg1_, float[] jarg2, int[] jarg3, boolean jarg4);
  public final static native long ClientControlPoint_GetControlStatusValueDataAttribute(long jarg1, ClientControlPoint jarg1_);
  /**
   * The trailing int here is an input, unlike the boolean flag in the status getter above. It is
   * passed to native code along with the two out-arrays.
   */
  public final static native boolean ClientControlPoint_GetControlValueEx(long jarg1, ClientControlPoint jarg1_, float[] jarg2, int[] jarg3, int jarg4);
  public final static native boolean ClientControlPoint_SetControlValue(long jarg1, ClientControlPoint jarg1_, float jarg2, int jarg3);

}
