package com.weldarex.iec61850;

/**
 * Static native entry points behind the IEC 61850 proxy classes. Every instance method takes the
 * raw native address as a long, followed by the Java proxy that owns it. Passing the proxy keeps
 * it reachable for the whole call, so a finalizer or cleaner cannot free the native object while
 * native code is still using it. Signatures must match the native library exactly: any rename,
 * reorder or type change here gives an UnsatisfiedLinkError at call time, not at compile time.
 */
public class TMW61850NativeJNI {
  /**
   * Setters of this kind return a boolean and change only the locally held value. The matching
   * Write...ToServer call is what sends it to the device, so setting without writing leaves the
   * server unchanged.
   */
  public final static native boolean GOOSEControl_SetMinTime(long jarg1, GOOSEControl jarg1_, long jarg2);
  /**
   * Write calls return an int status code instead of throwing, so callers must check it
   * themselves. Call this after the matching setter, because it sends whatever value is held
   * locally at that moment.
   */
  public final static native int GOOSEControl_WriteMinTimeToServer(long jarg1, GOOSEControl jarg1_);
  /**
   * Test the Has... flag before reading the value. When it is false, the Get... result is not a
   * value reported by the server.
   */
  public final static native boolean GOOSEControl_HasMaxTime(long jarg1, GOOSEControl jarg1_);
  /**
   * Unsigned native counters and times come back in a Java long. This keeps values above
   * Integer.MAX_VALUE from turning negative.
   */
  public final static native long GOOSEControl_GetMaxTime(long jarg1, GOOSEControl jarg1_);
  public final static native boolean GOOSEControl_SetMaxTime(long jarg1, GOOSEControl jarg1_, long jarg2);
  public final static native int GOOSEControl_WriteMaxTimeToServer(long jarg1, GOOSEControl jarg1_);
  public final static native boolean GOOSEControl_HasFixedOffsets(long jarg1, GOOSEControl jarg1_);
  public final static native boolean GOOSEControl_IsFixedOffsets(long jarg1, GOOSEControl jarg1_);
  public final static native boolean GOOSEControl_SetFixedOffsets(long jarg1, GOOSEControl jarg1_, boolean jarg2);
  /**
   * Security enable travels as a plain int code in both directions, with no range check on this
   * side.
   */
  public final static native int GOOSEControl_GetSecurityEnable(long jarg1, GOOSEControl jarg1_);
  /**
   * This setter returns void and has no Write...ToServer counterpart in this class.
   */
  public final static native void GOOSEControl_SetSecurityEnable(long jarg1, GOOSEControl jarg1_, int jarg2);
  public final static native int GOOSEControl_WriteFixedOffsetsToServer(long jarg1, GOOSEControl jarg1_);
  public final static native boolean GOOSEControl_GetServerInTestMode(long jarg1, GOOSEControl jarg1_);
  public final static native void GOOSEControl_SetServerInTestMode(long jarg1, GOOSEControl jarg1_, boolean jarg2);
  public final static native boolean GOOSEControl_GetServerInSimulateMode(long jarg1, GOOSEControl jarg1_);
  public final static native void GOOSEControl_SetServerInSimulateMode(long jarg1, GOOSEControl jarg1_, boolean jarg2);
  public final static native boolean GOOSEControl_IsStreamValid(long jarg1, GOOSEControl jarg1_);
  public final static native boolean GOOSEControl_IsSubscribed(long jarg1, GOOSEControl jarg1_);
  /**
   * Timeout and drop counters grow until the matching Reset call. Reading one does not clear it.
   */
  public final static native long GOOSEControl_GetNumTimeouts(long jarg1, GOOSEControl jarg1_);
  public final static native void GOOSEControl_ResetNumTimeouts(long jarg1, GOOSEControl jarg1_);
  public final static native long GOOSEControl_GetNumStateDrops(long jarg1, GOOSEControl jarg1_);
  public final static native void GOOSEControl_ResetNumStateDrops(long jarg1, GOOSEControl jarg1_);
  public final static native long GOOSEControl_GetNumRetransmissionDrops(long jarg1, GOOSEControl jarg1_);
  public final static native void GOOSEControl_ResetNumRetransmissionDrops(long jarg1, GOOSEControl jarg1_);
  /**
   * The String[] argument is passed through to native code together with the boolean result.
   */
  public final static native boolean GOOSEControl_IsConfigValidForSubscribeEx(long jarg1, GOOSEControl jarg1_, String[] jarg2);
  public final static native boolean GOOSEControl_IsUDP(long jarg1, GOOSEControl jarg1_);
  /**
   * A long return from an accessor is a native address, not a number. The caller wraps it in the
   * matching proxy type, and who owns that memory is decided on the native side.
   */
  public final static native long GOOSEControl_GetIEDNamesEx(long jarg1, GOOSEControl jarg1_);
  public final static native String GOOSEControl_GetFC(long jarg1, GOOSEControl jarg1_);
  public final static native int GOOSEControl_SecondsSinceLastStateChange(long jarg1, GOOSEControl jarg1_);
  public final static native long GOOSEControl_GetTimeToLive(long jarg1, GOOSEControl jarg1_);
  public final static native long GOOSEControl_GetSequenceNumber(long jarg1, GOOSEControl jarg1_);
  public final static native long GOOSEControl_GetStateNumber(long jarg1, GOOSEControl jarg1_);
  public final static native boolean GOOSEControl_GetTest(long jarg1, GOOSEControl jarg1_);
  public final static native void GOOSEControl_SetTest(long jarg1, GOOSEControl jarg1_, boolean jarg2);
  /**
   * Out-parameter pattern: the caller passes an existing DateTime, by address and by proxy, and
   * native code fills it in. Nothing new is returned.
   */
  public final static native void GOOSEControl_GetTimeStamp(long jarg1, GOOSEControl jarg1_, long jarg2, DateTime jarg2_);
  /**
   * Constructors return the address of a newly allocated native object, which the Java proxy then
   * holds. The suffixes _0 and _1 tell the C++ overloads apart: _0 takes no arguments and _1 takes
   * an existing instance to copy from.
   */
  public final static native long new_GOOSEPointChangeInfo__SWIG_0();
  public final static native long new_GOOSEPointChangeInfo__SWIG_1(long jarg1, GOOSEPointChangeInfo jarg1_);
  /**
   * Frees the native object at this address. Call it at most once per address, and never on an
   * address the proxy does not own. The address must not be used afterwards.
   */
  public final static native void delete_GOOSEPointChangeInfo(long jarg1);
  public final static native long GOOSEPointChangeInfo_GetPointMetaData(long jarg1, GOOSEPointChangeInfo jarg1_);
  public final static native long GOOSEPointChangeInfo_GetReadNode(long jarg1, GOOSEPointChangeInfo jarg1_);
  public final static native long GOOSEPointChangeInfo_GetPointValue(long jarg1, GOOSEPointChangeInfo jarg1_);
  public final static native boolean GOOSEPointChangeInfo_GetClearTimeoutByStateChange(long jarg1, GOOSEPointChangeInfo jarg1_);
  public final static native boolean GOOSEPointChangeInfo_GetClearTimeoutByReTrans(long jarg1, GOOSEPointChangeInfo jarg1_);
  public final static native boolean GOOSEPointChangeInfo_GetInTimeout(long jarg1, GOOSEPointChangeInfo jarg1_);
  public final static native boolean GOOSEPointChangeInfo_GetStateNumberMissed(long jarg1, GOOSEPointChangeInfo jarg1_);
  public final static native long GOOSEPointChangeInfo_GetDataSet(long jarg1, GOOSEPointChangeInfo jarg1_);
  public final static native String GOOSEPointChangeInfo_GetDataSetPath(long jarg1, GOOSEPointChangeInfo jarg1_);
  public final static native long GOOSEPointChangeInfo_GetNumDataSetMembers(long jarg1, GOOSEPointChangeInfo jarg1_);
  public final static native long GOOSEPointChangeInfo_GetGOOSEControl(long jarg1, GOOSEPointChangeInfo jarg1_);
  public final static native String GOOSEPointChangeInfo_GetGooseControlBlock(long jarg1, GOOSEPointChangeInfo jarg1_);
  public final static native long GOOSEPointChangeInfo_GooseTimeToLive(long jarg1, GOOSEPointChangeInfo jarg1_);
  public final static native String GOOSEPointChangeInfo_GetGooseID(long jarg1, GOOSEPointChangeInfo jarg1_);
  /**
   * This timestamp is returned as a native address, unlike the DateTime out-parameter that
   * GOOSEControl uses.
   */
  public final static native long GOOSEPointChangeInfo_GetGooseTimeStamp(long jarg1, GOOSEPointChangeInfo jarg1_);
  public final static native long GOOSEPointChangeInfo_GetGooseStateNumber(long jarg1, GOOSEPointChangeInfo jarg1_);
  public final static native long GOOSEPointChangeInfo_GetGooseSequenceNumber(long jarg1, GOOSEPointChangeInfo jarg1_);
  public final static native boolean GOOSEPointChangeInfo_GetGooseTest(long jarg1, GOOSEPointChangeInfo jarg1_);
  public final static native boolean GOOSEPointChangeInfo_GetGooseSimulate(long jarg1, GOOSEPointChangeInfo jarg1_);
  public final static native long GOOSEPointChangeInfo_GetGooseConfigurationRevision(long jarg1, GOOSEPointChangeInfo jarg1_);
  public final static native boolean GOOSEPointChangeInfo_GetGooseNdsCom(long jarg1, GOOSEPointChangeInfo jarg1_);
  public final static native long GOOSEPointChangeInfo_GetGooseAppID(long jarg1, GOOSEPointChangeInfo jarg1_);
  /**
   * The Ex string variants take an extra String[] argument as well as returning a String.
   */
  public final static native String GOOSEPointChangeInfo_GetGooseAppIDStringEx(long jarg1, GOOSEPointChangeInfo jarg1_, String[] jarg2);
  public final static native long GOOSEPointChangeInfo_GetGooseVlanID(long jarg1, GOOSEPointChangeInfo jarg1_);
  public final static native String GOOSEPointChangeInfo_GetGooseVlanIDStringEx(long jarg1, GOOSEPointChangeInfo jarg1_, String[] jarg2);
  public final static native long GOOSEPointChangeInfo_GetGooseVlanPriority(long jarg1, GOOSEPointChangeInfo jarg1_);
  public final static native long new_IEDConfigInfo();
  public final static native void delete_IEDConfigInfo(long jarg1);
  public final static native long IEDConfigInfo_GetClientIEDNamesEx(long jarg1, IEDConfigInfo jarg1_);
  /**
   * Passes the StringArray by address and proxy. Whether native code keeps that memory or copies
   * it is not decided here.
   */
  public final static native void IEDConfigInfo_SetClientIEDNamesEx(long jarg1, IEDConfigInfo jarg1_, long jarg2, StringArray jarg2_);
  public final static native String IEDConfigInfo_GetClientIEDName(long jarg1, IEDConfigInfo jarg1_);
  public final static native void IEDConfigInfo_SetClientIEDName(long jarg1, IEDConfigInfo jarg1_, String jarg2);
  public final static native String IEDConfigInfo_GetIEDName(long jarg1, IEDConfigInfo jarg1_);
  public final static native void IEDConfigInfo_SetIEDName(long jarg1, IEDConfigInfo jarg1_, String jarg2);
  public final static native String IEDConfigInfo_GetAccessPoint(long jarg1, IEDConfigInfo jarg1_);
  public final static native void IEDConfigInfo_SetAccessPoint(long jarg1, IEDConfigInfo jarg1_, String jarg2);
  public final static native String IEDConfigInfo_GetSubNetworkName(long jarg1, IEDConfigInfo jarg1_);
  public final static native void IEDConfigInfo_SetSubNetworkName(long jarg1, IEDConfigInfo jarg1_, String jarg2);
  public final static native String IEDConfigInfo_GetSubNetworkType(long jarg1, IEDConfigInfo jarg1_);
  public final static native void IEDConfigInfo_SetSubNetworkType(long jarg1, IEDConfigInfo jarg1_, String jarg2);
  public final static native String IEDConfigInfo_GetIPAddress(long jarg1, IEDConfigInfo jarg1_);
  public final static native void IEDConfigInfo_SetIPAddress(long jarg1, IEDConfigInfo jarg1_, String jarg2);
  /**
   * The port and invoke IDs cross the boundary as Java int.
   */
  public final static native int IEDConfigInfo_GetMMSPort(long jarg1, IEDConfigInfo jarg1_);
  public final static native void IEDConfigInfo_SetMMSPort(long jarg1, IEDConfigInfo jarg1_, int jarg2);
  public final static native int IEDConfigInfo_GetAPInvokeID(long jarg1, IEDConfigInfo jarg1_);
  public final static native void IEDConfigInfo_SetAPInvokeID(long jarg1, IEDConfigInfo jarg1_, int jarg2);
  public final static native int IEDConfigInfo_GetAEInvokeID(long jarg1, IEDConfigInfo jarg1_);
  public final static native void IEDConfigInfo_SetAEInvokeID(long jarg1, IEDConfigInfo jarg1_, int jarg2);
  public final static native int IEDConfigInfo_GetAEQualifier(long jarg1, IEDConfigInfo jarg1_);
  public final static native void IEDConfigInfo_SetAEQualifier(long jarg1, IEDConfigInfo jarg1_, int jarg2);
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
  /**
   * The password is handed over and returned as a plain Java String. Strings cannot be wiped, so
   * the text may stay in the heap until it is collected.
   */
  public final static native String IEDConfigInfo_GetPassword(long jarg1, IEDConfigInfo jarg1_);
  public final static native void IEDConfigInfo_SetPassword(long jarg1, IEDConfigInfo jarg1_, String jarg2);
  public final static native long new_LogControl();
  public final static native void delete_LogControl(long jarg1);
  public final static native int LogControl_GetNodeType(long jarg1, LogControl jarg1_);
  public final static native boolean LogControl_IsEnabled(long jarg1, LogControl jarg1_);
  public final static native boolean LogControl_Enable(long jarg1, LogControl jarg1_, boolean jarg2);
  public final static native int LogControl_WriteEnableToServer(long jarg1, LogControl jarg1_);
  public final static native int LogControl_GetIntegrityPeriod(long jarg1, LogControl jarg1_);
  public final static native boolean LogControl_SetIntegrityPeriod(long jarg1, LogControl jarg1_, int jarg2);
  public final static native int LogControl_WriteIntegrityPeriodToServer(long jarg1, LogControl jarg1_);
  /**
   * Trigger options use the same out-parameter pattern. The getter fills a caller-supplied
   * ControlTriggerOpts, and the setter reads one.
   */
  public final static native void LogControl_GetTriggerOpts(long jarg1, LogControl jarg1_, long jarg2, ControlTriggerOpts jarg2_);
  public final static native boolean LogControl_SetTriggerOpts(long jarg1, LogControl jarg1_, long jarg2, ControlTriggerOpts jarg2_);
  public final static native int LogControl_WriteTriggerOptsToServer(long jarg1, LogControl jarg1_);
  /**
   * The oldest and newest entry times are written into a DateTime that the caller supplies.
   */
  public final static native void LogControl_GetOldestEntryTime(long jarg1, LogControl jarg1_, long jarg2, DateTime jarg2_);
  public final static native void LogControl_GetNewestEntryTime(long jarg1, LogControl jarg1_, long jarg2, DateTime jarg2_);
  public final static native long LogControl_GetOldestEntryID(long jarg1, LogControl jarg1_);
  public final static native long LogControl_GetNewestEntryID(long jarg1, LogControl jarg1_);
  public final static native long LogControl_GetBufTime(long jarg1, LogControl jarg1_);
  public final static native boolean LogControl_GetIncludeReasonCode(long jarg1, LogControl jarg1_);
  public final static native String LogControl_GetLogName(long jarg1, LogControl jarg1_);
  public final static native String LogControl_GetFC(long jarg1, LogControl jarg1_);
  /**
   * LogicalDevice and several types after it have a delete entry but no constructor here. Their
   * instances come only from native accessors, so freeing them is valid only when the proxy owns
   * the address.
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
  public final static native void delete_LogicalNode0(long jarg1);
  public final static native int LogicalNode0_GetNodeType(long jarg1, LogicalNode0 jarg1_);
  public final static native long LogicalNode0_GetGOOSEControlBlocksEx(long jarg1, LogicalNode0 jarg1_);
  public final static native long LogicalNode0_GetSettingControlBlocksEx(long jarg1, LogicalNode0 jarg1_);
  public final static native void delete_Log(long jarg1);
  public final static native boolean Log_GetDeletable(long jarg1, Log jarg1_);
  public final static native long Log_GetNumCurrentEntries(long jarg1, Log jarg1_);
  public final static native int Log_GetNodeType(long jarg1, Log jarg1_);
  public final static native void delete_PointChangeInfo(long jarg1);
  public final static native long PointChangeInfo_GetPointMetaData(long jarg1, PointChangeInfo jarg1_);
  public final static native long PointChangeInfo_GetPointValue(long jarg1, PointChangeInfo jarg1_);
  public final static native void delete_ProtNs(long jarg1);
  public final static native String ProtNs_GetType(long jarg1, ProtNs jarg1_);
  public final static native String ProtNs_GetValue(long jarg1, ProtNs jarg1_);
  public final static native int ProtNs_GetNodeType(long jarg1, ProtNs jarg1_);
  public final static native long new_RptEnabled();
  public final static native void delete_RptEnabled(long jarg1);
  public final static native int RptEnabled_GetNodeType(long jarg1, RptEnabled jarg1_);
  public final static native long RptEnabled_GetMax(long jarg1, RptEnabled jarg1_);
  /**
   * Option fields have both a default constructor and a copy constructor. Use the copy when
   * changing values taken from a control block, so the original stays untouched.
   */
  public final static native long new_ReportControlOptFlds__SWIG_0();
  public final static native void delete_ReportControlOptFlds(long jarg1);
  public final static native long new_ReportControlOptFlds__SWIG_1(long jarg1, ReportControlOptFlds jarg1_);
  /**
   * Clear resets every include flag at once, which is useful before setting only the wanted
   * fields.
   */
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
  /**
   * Renders the option flags as a string. It uses the same extra String[] argument as the other Ex
   * calls.
   */
  public final static native String ReportControlOptFlds_AsStringEx(long jarg1, ReportControlOptFlds jarg1_, String[] jarg2);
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
  public final static native long ReportControl_GetIntegrityPeriod(long jarg1, ReportControl jarg1_);
  public final static native boolean ReportControl_SetIntegrityPeriod(long jarg1, ReportControl jarg1_, long jarg2);
  public final static native int ReportControl_WriteIntegrityPeriodToServer(long jarg1, ReportControl jarg1_);
  public final static native void ReportControl_GetTriggerOpts(long jarg1, ReportControl jarg1_, long jarg2, ControlTriggerOpts jarg2_);
  public final static native boolean ReportControl_SetTriggerOpts(long jarg1, ReportControl jarg1_, long jarg2, ControlTriggerOpts jarg2_);
  public final static native int ReportControl_WriteTriggerOptsToServer(long jarg1, ReportControl jarg1_);
  /**
   * Fills the caller's ReportControlOptFlds with the current options. Change that copy and pass it
   * back through SetOptFlds, then call WriteOptFldsToServer to apply it.
   */
  public final static native void ReportControl_GetOptFlds(long jarg1, ReportControl jarg1_, long jarg2, ReportControlOptFlds jarg2_);
  public final static native boolean ReportControl_SetOptFlds(long jarg1, ReportControl jarg1_, long jarg2, ReportControlOptFlds jarg2_);
  public final static native int ReportControl_WriteOptFldsToServer(long jarg1, ReportControl jarg1_);
  public final static native long ReportControl_GetBufTime(long jarg1, ReportControl jarg1_);
  public final static native boolean ReportControl_SetBufTime(long jarg1, ReportControl jarg1_, long jarg2);
  public final static native int ReportControl_WriteBufTimeToServer(long jarg1, ReportControl jarg1_);
  /**
   * GI is set and then written to the server, with no getter in this class.
   */
  public final static native boolean ReportControl_SetGI(long jarg1, ReportControl jarg1_, boolean jarg2);
  public final static native int ReportControl_WriteGIToServer(long jarg1, ReportControl jarg1_);
  /**
   * Check HasOwner before GetOwner or GetOwnerAsStringEx, since a control block may have no owner.
   */
  public final static native boolean ReportControl_HasOwner(long jarg1, ReportControl jarg1_);
  public final static native long ReportControl_GetOwner(long jarg1, ReportControl jarg1_);
  /**
   * This Ex variant returns a boolean and uses the String[] argument alongside it.
   */
  public final static native boolean ReportControl_GetOwnerAsStringEx(long jarg1, ReportControl jarg1_, String[] jarg2);
  /**
   * The owner is given as a native ByteArray, by address and by proxy.
   */
  public final static native boolean ReportControl_SetOwner(long jarg1, ReportControl jarg1_, long jarg2, ByteArray jarg2_);
  public final static native int ReportControl_WriteOwnerToServer(long jarg1, ReportControl jarg1_);
  public final static native long ReportControl_GetSequenceNumber(long jarg1, ReportControl jarg1_);
}
