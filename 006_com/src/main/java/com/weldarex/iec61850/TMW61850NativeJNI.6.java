package com.weldarex.iec61850;

/**
 * Native JNI bindings for report control, settings control, server configuration,
 * client point change info and XML read options.
 */
public class TMW61850NativeJNI {

  /**
   * Every method here is static native and takes the address of a native object as a long,
   * followed by the Java wrapper that holds that address. Passing the wrapper keeps it reachable
   * for the length of the call, so a finalizer or cleaner cannot free the native object while
   * native code is still using it. The address and the wrapper must belong to the same object.
   */
  public final static native boolean ReportControl_SetSequenceNumber(long jarg1, ReportControl jarg1_, long jarg2);
  /**
   * Write...ToServer methods return an int status code rather than throwing, so callers have to
   * check the result themselves.
   */
  public final static native int ReportControl_WriteSequenceNumberToServer(long jarg1, ReportControl jarg1_);
  public final static native boolean ReportControl_GetIndexed(long jarg1, ReportControl jarg1_);
  public final static native long ReportControl_GetRptEnabled(long jarg1, ReportControl jarg1_);
  public final static native long ReportControl_GetClientLN(long jarg1, ReportControl jarg1_);
  public final static native boolean ReportControl_IgnoreOwnerOnServer(long jarg1, ReportControl jarg1_);
  public final static native void ReportControl_SetIgnoreOwnerOnServer(long jarg1, ReportControl jarg1_, boolean jarg2);
  /**
   * Each delete_ function frees the native object at the given address. It must be called at most
   * once per address, and the address must not be used afterwards, because nothing on the Java
   * side is cleared by this call.
   */
  public final static native void delete_ReportControlBuffered(long jarg1);
  public final static native int ReportControlBuffered_GetNodeType(long jarg1, ReportControlBuffered jarg1_);
  /**
   * DateTime results are written into the caller's DateTime, passed as an address and wrapper
   * pair, rather than returned. The target must already exist and be live when this is called.
   */
  public final static native void ReportControlBuffered_GetTimeOfEntry(long jarg1, ReportControlBuffered jarg1_, long jarg2, DateTime jarg2_);
  public final static native boolean ReportControlBuffered_SetTimeOfEntry(long jarg1, ReportControlBuffered jarg1_, long jarg2, DateTime jarg2_);
  public final static native int ReportControlBuffered_WriteTimeOfEntryToServer(long jarg1, ReportControlBuffered jarg1_);
  public final static native boolean ReportControlBuffered_IsEntryIDValid(long jarg1, ReportControlBuffered jarg1_);
  public final static native long ReportControlBuffered_GetEntryID(long jarg1, ReportControlBuffered jarg1_);
  /**
   * The entry ID is passed as a ByteArray address together with its wrapper. The wrapper keeps the
   * buffer reachable until native code has finished reading it.
   */
  public final static native boolean ReportControlBuffered_SetEntryID(long jarg1, ReportControlBuffered jarg1_, long jarg2, ByteArray jarg2_);
  public final static native int ReportControlBuffered_WriteEntryIDToServer(long jarg1, ReportControlBuffered jarg1_);
  /**
   * Methods whose names end in Ex and take a String[] write their text result into that array. The
   * caller must pass an array with at least one element and read element 0 after the call returns.
   */
  public final static native void ReportControlBuffered_GetEntryIDAsStringEx(long jarg1, ReportControlBuffered jarg1_, String[] jarg2);
  /**
   * The boolean result tells whether the string was accepted as an entry ID. A false result leaves
   * the caller to decide what happens next.
   */
  public final static native boolean ReportControlBuffered_SetEntryIDFromString(long jarg1, ReportControlBuffered jarg1_, String jarg2);
  public final static native boolean ReportControlBuffered_HasResvTms(long jarg1, ReportControlBuffered jarg1_);
  /**
   * This returns an int here, while SettingControl_GetResvTms returns a long. Keep each wrapper's
   * types matched to its own native signature when editing.
   */
  public final static native int ReportControlBuffered_GetResvTms(long jarg1, ReportControlBuffered jarg1_);
  public final static native boolean ReportControlBuffered_SetResvTms(long jarg1, ReportControlBuffered jarg1_, int jarg2);
  /**
   * This name has no "To" before "Server", unlike the other write methods. The Java name must
   * match the exported native symbol exactly, or the call fails at link time.
   */
  public final static native int ReportControlBuffered_WriteResvTmsServer(long jarg1, ReportControlBuffered jarg1_);
  public final static native int ReportControlBuffered_WritePurgeBufferToServer(long jarg1, ReportControlBuffered jarg1_);
  public final static native String ReportControlBuffered_GetFC(long jarg1, ReportControlBuffered jarg1_);
  public final static native void delete_ReportControlUnBuffered(long jarg1);
  public final static native int ReportControlUnBuffered_GetNodeType(long jarg1, ReportControlUnBuffered jarg1_);
  public final static native boolean ReportControlUnBuffered_IsReserved(long jarg1, ReportControlUnBuffered jarg1_);
  public final static native boolean ReportControlUnBuffered_Reserve(long jarg1, ReportControlUnBuffered jarg1_, boolean jarg2);
  public final static native int ReportControlUnBuffered_WriteReserveToServer(long jarg1, ReportControlUnBuffered jarg1_);
  public final static native String ReportControlUnBuffered_GetFC(long jarg1, ReportControlUnBuffered jarg1_);
  public final static native void delete_ServerExtRefPointChangeInfo(long jarg1);
  /**
   * The returned long is a native address for the Java side to wrap. Ownership is not transferred
   * by this call, so the wrapper it produces should not delete it.
   */
  public final static native long ServerExtRefPointChangeInfo_GetExtRefsEx(long jarg1, ServerExtRefPointChangeInfo jarg1_);
  public final static native void delete_ServerMMSConfig(long jarg1);
  public final static native long ServerMMSConfig_GetMaxPDUSize(long jarg1, ServerMMSConfig jarg1_);
  public final static native void ServerMMSConfig_SetMaxPDUSize(long jarg1, ServerMMSConfig jarg1_, long jarg2);
  public final static native void delete_ServerSevenLayerAddress(long jarg1);
  public final static native void ServerSevenLayerAddress_Clear(long jarg1, ServerSevenLayerAddress jarg1_);
  /**
   * The inclusion value is passed as a raw long. How it is interpreted is decided entirely on the
   * native side.
   */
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
  public final static native void delete_ServerConfiguration(long jarg1);
  public final static native String ServerConfiguration_GetSCLFileName(long jarg1, ServerConfiguration jarg1_);
  public final static native String ServerConfiguration_GetServerIEDName(long jarg1, ServerConfiguration jarg1_);
  public final static native String ServerConfiguration_GetClientIEDName(long jarg1, ServerConfiguration jarg1_);
  public final static native String ServerConfiguration_GetName(long jarg1, ServerConfiguration jarg1_);
  public final static native void ServerConfiguration_SetName(long jarg1, ServerConfiguration jarg1_, String jarg2);
  public final static native boolean ServerConfiguration_GetIsMultiPlex(long jarg1, ServerConfiguration jarg1_);
  public final static native void ServerConfiguration_SetIsMultiPlex(long jarg1, ServerConfiguration jarg1_, boolean jarg2);
  public final static native boolean ServerConfiguration_GetAutomaticSubstitution(long jarg1, ServerConfiguration jarg1_);
  public final static native void ServerConfiguration_SetAutomaticSubstitution(long jarg1, ServerConfiguration jarg1_, boolean jarg2);
  public final static native boolean ServerConfiguration_GetAutomaticTimeStampUpdate(long jarg1, ServerConfiguration jarg1_);
  public final static native void ServerConfiguration_SetAutomaticTimeStampUpdate(long jarg1, ServerConfiguration jarg1_, boolean jarg2);
  public final static native boolean ServerConfiguration_GetAutomaticQuality(long jarg1, ServerConfiguration jarg1_);
  public final static native void ServerConfiguration_SetAutomaticQuality(long jarg1, ServerConfiguration jarg1_, boolean jarg2);
  public final static native boolean ServerConfiguration_GetIgnoreSCLIEDServicesSettings(long jarg1, ServerConfiguration jarg1_);
  public final static native void ServerConfiguration_SetIgnoreSCLIEDServicesSettings(long jarg1, ServerConfiguration jarg1_, boolean jarg2);
  public final static native boolean ServerConfiguration_GetIgnoreSCLIEDControlBlockSettings(long jarg1, ServerConfiguration jarg1_);
  public final static native void ServerConfiguration_SetIgnoreSCLIEDControlBlockSettings(long jarg1, ServerConfiguration jarg1_, boolean jarg2);
  public final static native boolean ServerConfiguration_GetMapTimeStampsToSubVal(long jarg1, ServerConfiguration jarg1_);
  public final static native void ServerConfiguration_SetMapTimeStampsToSubVal(long jarg1, ServerConfiguration jarg1_, boolean jarg2);
  /**
   * The read-only function constraints are copied into a StringArray that the caller supplies,
   * given as an address and wrapper pair.
   */
  public final static native void ServerConfiguration_GetReadOnlyFCs(long jarg1, ServerConfiguration jarg1_, long jarg2, StringArray jarg2_);
  public final static native boolean ServerConfiguration_IsReadOnlyFC(long jarg1, ServerConfiguration jarg1_, String jarg2);
  public final static native String ServerConfiguration_GetLocalIPAddress(long jarg1, ServerConfiguration jarg1_);
  public final static native void ServerConfiguration_SetLocalIPAddress(long jarg1, ServerConfiguration jarg1_, String jarg2);
  public final static native int ServerConfiguration_GetListenPort(long jarg1, ServerConfiguration jarg1_);
  public final static native void ServerConfiguration_SetListenPort(long jarg1, ServerConfiguration jarg1_, int jarg2);
  /**
   * These getters return addresses of sub-objects that live inside the configuration. A wrapper
   * built from one of them must not outlive the ServerConfiguration it came from.
   */
  public final static native long ServerConfiguration_GetMMSConfig(long jarg1, ServerConfiguration jarg1_);
  public final static native long ServerConfiguration_GetSevenLayerAddress(long jarg1, ServerConfiguration jarg1_);
  public final static native long ServerConfiguration_GetEthernetAdapterConfig(long jarg1, ServerConfiguration jarg1_);
  public final static native int ServerConfiguration_GetAuthMechanism(long jarg1, ServerConfiguration jarg1_);
  public final static native void ServerConfiguration_SetAuthMechanism(long jarg1, ServerConfiguration jarg1_, int jarg2);
  /**
   * The password crosses the JNI boundary as a Java String, so a copy of it stays in the Java heap
   * until that string is collected.
   */
  public final static native String ServerConfiguration_GetAuthPassword(long jarg1, ServerConfiguration jarg1_);
  public final static native void ServerConfiguration_SetAuthPassword(long jarg1, ServerConfiguration jarg1_, String jarg2);
  public final static native void delete_SettingControl(long jarg1);
  public final static native int SettingControl_GetNodeType(long jarg1, SettingControl jarg1_);
  public final static native String SettingControl_GetName(long jarg1, SettingControl jarg1_);
  public final static native String SettingControl_GetFC(long jarg1, SettingControl jarg1_);
  public final static native long SettingControl_GetNumOfSGs(long jarg1, SettingControl jarg1_);
  public final static native boolean SettingControl_SetNumOfSGs(long jarg1, SettingControl jarg1_, long jarg2);
  public final static native int SettingControl_WriteNumOfSGsToServer(long jarg1, SettingControl jarg1_);
  public final static native long SettingControl_GetActSG(long jarg1, SettingControl jarg1_);
  public final static native boolean SettingControl_SetActSG(long jarg1, SettingControl jarg1_, long jarg2);
  public final static native int SettingControl_WriteActSGToServer(long jarg1, SettingControl jarg1_);
  public final static native long SettingControl_GetEditSG(long jarg1, SettingControl jarg1_);
  public final static native boolean SettingControl_SetEditSG(long jarg1, SettingControl jarg1_, long jarg2);
  public final static native int SettingControl_WriteEditSGToServer(long jarg1, SettingControl jarg1_);
  public final static native boolean SettingControl_HasResvTms(long jarg1, SettingControl jarg1_);
  public final static native long SettingControl_GetResvTms(long jarg1, SettingControl jarg1_);
  public final static native boolean SettingControl_SetResvTms(long jarg1, SettingControl jarg1_, long jarg2);
  public final static native int SettingControl_WriteResvTmsToServer(long jarg1, SettingControl jarg1_);
  public final static native boolean SettingControl_GetCnfEdit(long jarg1, SettingControl jarg1_);
  public final static native boolean SettingControl_SetCnfEdit(long jarg1, SettingControl jarg1_, boolean jarg2);
  public final static native int SettingControl_WriteCnfEditToServer(long jarg1, SettingControl jarg1_);
  /**
   * This writes the time stamp into the caller's DateTime instead of returning a new object.
   */
  public final static native void SettingControl_GetLActTimeStamp(long jarg1, SettingControl jarg1_, long jarg2, DateTime jarg2_);
  public final static native void delete_ClientPointChangeInfo(long jarg1);
  /**
   * The Get... methods that return long here return native addresses, some of which are point,
   * data set or control objects. They are valid only as long as this change info object is valid.
   */
  public final static native long ClientPointChangeInfo_GetReadNode(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native long ClientPointChangeInfo_GetPointMetaData(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native long ClientPointChangeInfo_GetPointValue(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native long ClientPointChangeInfo_GetDataSet(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native long ClientPointChangeInfo_GetNumDataSetMembers(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native boolean ClientPointChangeInfo_IsReport(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native boolean ClientPointChangeInfo_IsGoose(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native boolean ClientPointChangeInfo_IsGooseSim(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native boolean ClientPointChangeInfo_IsRead(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native boolean ClientPointChangeInfo_IsReadDataSet(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native boolean ClientPointChangeInfo_IsReadArray(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native long ClientPointChangeInfo_GetReportControl(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native long ClientPointChangeInfo_GetGOOSEControl(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native int ClientPointChangeInfo_GetPointChangeReason(long jarg1, ClientPointChangeInfo jarg1_);
  /**
   * This returns a String and also fills jarg2[0], so callers may use either result. The array
   * still needs at least one element.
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
  public final static native long ClientPointChangeInfo_GetReportTimeStamp(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native String ClientPointChangeInfo_GetReportID(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native long ClientPointChangeInfo_GetReportEntryIDEx(long jarg1, ClientPointChangeInfo jarg1_);
  /**
   * This follows the same contract as GetOptionFieldAsStringEx: it returns a String and also
   * writes to element 0 of the array passed in.
   */
  public final static native String ClientPointChangeInfo_GetReportEntryIDAsStringEx(long jarg1, ClientPointChangeInfo jarg1_, String[] jarg2);
  public final static native long ClientPointChangeInfo_GetReportSequenceNum(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native long ClientPointChangeInfo_GetReportSubSequenceNum(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native long ClientPointChangeInfo_GetReportConfigurationRevision(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native boolean ClientPointChangeInfo_GetReportOverflowed(long jarg1, ClientPointChangeInfo jarg1_);
  /**
   * "Rerence" is the spelling of the exported native symbol. Correcting it here alone would break
   * the binding.
   */
  public final static native String ClientPointChangeInfo_GetReportDataRerence(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native long ClientPointChangeInfo_GetMoreSegmentsFollow(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native boolean ClientPointChangeInfo_GetClearTimeoutByStateChange(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native boolean ClientPointChangeInfo_GetClearTimeoutByReTrans(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native boolean ClientPointChangeInfo_GetInTimeout(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native boolean ClientPointChangeInfo_GetStateNumberMissed(long jarg1, ClientPointChangeInfo jarg1_);
  public final static native String ClientPointChangeInfo_GetGooseControlBlock(long jarg1, ClientPointChangeInfo jarg1_);
  /**
   * Unlike its neighbours, this name has no "Get" prefix. It must still match the native export
   * exactly.
   */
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
   * This is the only constructor in this block. It returns the address of a newly allocated native
   * object, which the Java side owns and must release exactly once through delete_XMLReadOptions.
   */
  public final static native long new_XMLReadOptions();
  public final static native void delete_XMLReadOptions(long jarg1);
  /**
   * All read options are carried as one int, and the Is... and Read... queries below report on
   * individual options within it. Setting the int replaces every option at once.
   */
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
  public final static native String XMLReadOptions_GetServerIEDName(long jarg1, XMLReadOptions jarg1_);
  public final static native void XMLReadOptions_SetServerIEDName(long jarg1, XMLReadOptions jarg1_, String jarg2);
  public final static native String XMLReadOptions_GetServerAccessPointName(long jarg1, XMLReadOptions jarg1_);
  public final static native void XMLReadOptions_SetServerAccessPointName(long jarg1, XMLReadOptions jarg1_, String jarg2);
  public final static native String XMLReadOptions_GetClientIEDName(long jarg1, XMLReadOptions jarg1_);
  public final static native void XMLReadOptions_SetClientIEDName(long jarg1, XMLReadOptions jarg1_, String jarg2);
  public final static native String XMLReadOptions_GetClientAccessPointName(long jarg1, XMLReadOptions jarg1_);
  public final static native void XMLReadOptions_SetClientAccessPointName(long jarg1, XMLReadOptions jarg1_, String jarg2);
  /**
   * This sets a field of the nested IEDConfig object directly. It takes the nested wrapper, not
   * the outer XMLReadOptions.
   */
  public final static native void XMLReadOptions_IEDConfig_m_serverIEDName_set(long jarg1, XMLReadOptions.IEDConfig jarg1_, String jarg2);
}
