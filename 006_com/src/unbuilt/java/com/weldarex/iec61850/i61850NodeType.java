/*
 * Lists the node types exchanged with native code as plain integers, converting with swigValue()
 * and swigToEnum. No constant states a value, so the no-argument constructor numbers them in
 * declaration order starting at 0. DataSet gets 0 and SCLSDO gets 105, so each swigValue equals
 * the constant's ordinal.
 */
package com.weldarex.iec61850;

/** Node types. */
public enum i61850NodeType {
  /**
   * Inserting, removing or reordering any constant renumbers every constant after it, which
   * changes the integers exchanged through swigValue() and swigToEnum.
   */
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

  public static i61850NodeType swigToEnum(int swigValue) {
    i61850NodeType[] swigValues = i61850NodeType.class.getEnumConstants();
    // Because values equal positions, any value from 0 to 105 returns here from the index check;
    // for example, 2 gives FC. Values outside that range scan without a match and throw
    // IllegalArgumentException.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (i61850NodeType swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + i61850NodeType.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private i61850NodeType() {
    // The post-increment gives this constant the current counter value and then advances it, so
    // consecutive constants get consecutive values.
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

  private static class SwigNext {
    /**
     * Kept in a separate class because enum constructors cannot refer to the enum's own static
     * fields; it starts at 0 and is written only while the constants are created.
     */
    private static int next = 0;
  }
}
