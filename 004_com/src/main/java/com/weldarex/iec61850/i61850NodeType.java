/*
 * Lists node kinds with integer codes and uses the same two-way conversion as the other enums:
 * swigValue() returns a constant's code, and swigToEnum maps a code back. No constant passes an
 * explicit code, so the no-argument constructor numbers them from a shared counter in declaration
 * order.
 */
package com.weldarex.iec61850;

public enum i61850NodeType {
  DataSet,
  DataSetMember,
  FC,
  GOOSEControl,
  LogControl,
  SampledValueControlM,
  SampledValueControlU,
  LogicalDevice,
  LogicalNode0,
  LogicalNode,
  ReportControlBuffered,
  ReportControlUnBuffered,
  SettingControl,
  DataAttribute,
  DataObject,
  Log,
  AccessPoint,
  APServer,
  ServerAt,
  Association,
  ClientLN,
  Communication,
  ConnectedAP,
  GOOSESecurity,
  SMVSecurity,
  GSE,
  Header,
  ExtRef,
  HeaderHistory,
  Address,
  AddressP,
  HistoryItem,
  ProtNs,
  IED,
  IEDName,
  Protocol,
  Inputs,
  Logic,
  LogicRef,
  PhysConn,
  RptEnabled,
  SecurityCert,
  SMV,
  Text,
  Private,
  SubNetwork,
  Services,
  ServiceDynAssociation,
  ServiceSettingGroups,
  ServiceGetDirectory,
  ServiceGetDataObjectDefinition,
  ServiceDataObjectDirectory,
  ServiceGetDataSetValue,
  ServiceSetDataSetValue,
  ServiceDataSetDirectory,
  ServiceConfDataSet,
  ServiceDynDataSet,
  ServiceReadWrite,
  ServiceTimerActivatedControl,
  ServiceConfReportControl,
  ServiceGetCBValues,
  ServiceConfLogControl,
  ServiceReportSettings,
  ServiceLogSettings,
  ServiceGSESettings,
  ServiceSMVSettings,
  ServiceGSEDir,
  ServiceGOOSE,
  ServiceGSSE,
  ServiceSMVsc,
  ServiceFileHandling,
  ServiceClientServices,
  ServiceConfLdName,
  ServiceSupSubscription,
  ServiceConfSigRef,
  ServiceConfLNs,
  ServiceSettingGroupsSGEdit,
  ServiceSettingGroupsConfSG,
  EnumType,
  XMLAnyElement,
  SubStation,
  i61850RootNode,
  DaType,
  DoType,
  LNodeType,
  FakeNode,
  MasterLNodeType,
  MasterDO,
  MasterDOType,
  MasterDA,
  MasterSDO,
  MasterDAType,
  MasterBDA,
  MasterEnumType,
  MasterEnumVal,
  TCDPoint,
  TCDIED,
  TCDSubStation,
  TCDReportOptions,
  SCLBDA,
  SCLDA,
  SCLDAType,
  SCLDO,
  SCLDOType,
  SCLEnumType,
  SCLLNodeType,
  SCLSDO;

  public final int swigValue() {
    return swigValue;
  }

  /**
   * Codes equal positions, so every valid code is found by the index check. The loop runs only for
   * codes that then throw, such as -1.
   */
  public static i61850NodeType swigToEnum(int swigValue) {
    i61850NodeType[] swigValues = i61850NodeType.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (i61850NodeType swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + i61850NodeType.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private i61850NodeType() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private i61850NodeType(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private i61850NodeType(i61850NodeType swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  /**
   * Java does not let enum constructors read the enum's own non-constant static fields, so the
   * counter lives in this nested class and starts at 0 before the first constant is built.
   */
  private static class SwigNext {
    private static int next = 0;
  }
}
