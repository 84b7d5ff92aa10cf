/*
 * Names the status codes used in connection status reporting, each paired with the integer the
 * native library uses for it. No constant has an explicit value, so each takes the next counter
 * value in declaration order, and swigToEnum turns a native integer back into its constant.
 */
package com.weldarex.iec61850;

/**
 * Connection status reporting
 */
public enum ConnectionStatus {

  /**
   * Declaration order is the numeric value: Status_Model_Empty is 0 and each following constant
   * adds one, up to Status_ServerConnecting at 37, so inserting or reordering a constant shifts
   * every later code.
   */
  Status_Model_Empty,                   //!< Status_Model_Empty
  Status_VMDNames,                      //!< Status_VMDNames
  Status_VMDNamesDone,                  //!< Status_VMDNamesDone
  Status_VMDObjectTypes,                //!< Status_VMDObjectTypes
  Status_VMDObjectTypesDone,            //!< Status_VMDObjectTypesDone
  Status_VMDObjectValues,               //!< Status_VMDObjectValues
  Status_VMDObjectValuesDone,           //!< Status_VMDObjectValuesDone
  Status_VMDListDataSetNames,           //!< Status_VMDListDataSetNames
  Status_VMDListDataSetMembers,         //!< Status_VMDListDataSetMembers
  Status_VMDListDataSetMembersDone,     //!< Status_VMDListDataSetMembersDone
  Status_ObjectNames,                   //!< Status_ObjectNames
  Status_ObjectNamesDone,               //!< Status_ObjectNamesDone
  Status_ObjectTypes,                   //!< Status_ObjectTypes
  Status_ObjectTypesDone,               //!< Status_ObjectTypesDone
  Status_ObjectValues,                  //!< Status_ObjectValues
  Status_ObjectValuesDone,              //!< Status_ObjectValuesDone
  Status_ListNames,                     //!< Status_ListNames
  Status_ListNamesDone,                 //!< Status_ListNamesDone
  Status_ListMembers,                   //!< Status_ListMembers
  Status_ListMembersDone,               //!< Status_ListMembersDone
  Status_LogicalDeviceNames,            //!< Status_LogicalDeviceNames
  Status_LogicalDeviceNamesDone,        //!< Status_LogicalDeviceNamesDone
  Status_LogicalDeviceContents,         //!< Status_LogicalDeviceContents
  Status_LogicalDeviceContentsDone,     //!< Status_LogicalDeviceContentsDone
  Status_LogicalDeviceListMembers,      //!< Status_LogicalDeviceListMembers
  Status_LogicalDeviceListMembersDone,  //!< Status_LogicalDeviceListMembersDone
  Status_LogicalDeviceJournalNames,     //!< Status_LogicalDeviceJournalNames
  Status_LogicalDeviceJournalNamesDone, //!< Status_LogicalDeviceJournalNamesDone
  Status_LogicalDeviceJournalStatus,    //!< Status_LogicalDeviceJournalStatus
  Status_LogicalDeviceJournalStatusDone,//!< Status_LogicalDeviceJournalStatusDone
  Status_VMDJournalNames,               //!< Status_VMDJournalNames
  Status_VMDJournalNamesDone,           //!< Status_VMDJournalNamesDone
  Status_VMDJournalStatus,              //!< Status_VMDJournalStatus
  Status_VMDJournalStatusDone,          //!< Status_VMDJournalStatusDone
  Status_ServerUP,                      //!< Status_ServerUP
  Status_ServerDown,                    //!< Status_ServerDown
  Status_StartConnection,               //!< Status_StartConnection
  Status_ServerConnecting,              //!< Status_ServerConnecting
  ;

  public final int swigValue() {
    return swigValue;
  }

  /**
   * Because values equal positions, the index shortcut succeeds for 0 through 37; for example 5
   * returns swigValues[5], Status_VMDObjectValues. The loop is a fallback for values that do not
   * match their slot, and anything else, such as 38 or -1, throws IllegalArgumentException.
   */
  public static ConnectionStatus swigToEnum(int swigValue) {
    ConnectionStatus[] swigValues = ConnectionStatus.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (ConnectionStatus swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + ConnectionStatus.class + " with value " + swigValue);
  }

  /**
   * Used by every constant here: takes the shared counter as this constant's value, then
   * increments it.
   */
  @SuppressWarnings("unused")
  private ConnectionStatus() {
    this.swigValue = SwigNext.next++;
  }

  /**
   * Would set the counter so constants declared after an explicit value continue from it; no
   * constant here passes one.
   */
  @SuppressWarnings("unused")
  private ConnectionStatus(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private ConnectionStatus(ConnectionStatus swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  /**
   * Holds the counter in a nested class because enum constructors cannot read the enum's own
   * non-constant static fields while the constants are being built.
   */
  private static class SwigNext {
    private static int next = 0;
  }

}
