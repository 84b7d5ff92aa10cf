/*
 * Lists the stages a connection and its model loading can report, each tied to a fixed integer so
 * the value can pass to and from native code. Every constant here uses the no-argument
 * constructor, so the integers run from 0 to 37 in declaration order, and swigToEnum maps an
 * integer back to its constant.
 */
package com.weldarex.iec61850;

public enum ConnectionStatus {
  Status_Model_Empty,
  Status_VMDNames,
  Status_VMDNamesDone,
  Status_VMDObjectTypes,
  Status_VMDObjectTypesDone,
  Status_VMDObjectValues,
  Status_VMDObjectValuesDone,
  Status_VMDListDataSetNames,
  Status_VMDListDataSetMembers,
  Status_VMDListDataSetMembersDone,
  Status_ObjectNames,
  Status_ObjectNamesDone,
  Status_ObjectTypes,
  Status_ObjectTypesDone,
  Status_ObjectValues,
  Status_ObjectValuesDone,
  Status_ListNames,
  Status_ListNamesDone,
  Status_ListMembers,
  Status_ListMembersDone,
  Status_LogicalDeviceNames,
  Status_LogicalDeviceNamesDone,
  Status_LogicalDeviceContents,
  Status_LogicalDeviceContentsDone,
  Status_LogicalDeviceListMembers,
  Status_LogicalDeviceListMembersDone,
  Status_LogicalDeviceJournalNames,
  Status_LogicalDeviceJournalNamesDone,
  Status_LogicalDeviceJournalStatus,
  Status_LogicalDeviceJournalStatusDone,
  Status_VMDJournalNames,
  Status_VMDJournalNamesDone,
  Status_VMDJournalStatus,
  Status_VMDJournalStatusDone,
  Status_ServerUP,
  Status_ServerDown,
  Status_StartConnection,
  Status_ServerConnecting;

  public final int swigValue() {
    return swigValue;
  }

  public static ConnectionStatus swigToEnum(int swigValue) {
    ConnectionStatus[] swigValues = ConnectionStatus.class.getEnumConstants();
    // Fast path: with dense numbering the integer is also the array index, so 3 selects
    // Status_VMDObjectTypes at once; the equality check covers a sequence shifted by an explicit
    // number.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (ConnectionStatus swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    // Reached only when the index check and the linear scan both fail, for example for -1 or 38.
    throw new IllegalArgumentException("No enum " + ConnectionStatus.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private ConnectionStatus() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private ConnectionStatus(int swigValue) {
    this.swigValue = swigValue;
    // An explicit number resets the counter, so any later no-argument constant takes the next
    // integer.
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private ConnectionStatus(ConnectionStatus swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  /**
   * The counter lives in a nested class because an enum constructor may not read the enum's own
   * non-constant static fields; it starts at 0 before the first constant is built.
   */
  private static class SwigNext {
    private static int next = 0;
  }
}
