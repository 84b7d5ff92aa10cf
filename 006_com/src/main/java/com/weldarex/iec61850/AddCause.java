/*
 * Maps the constants below to and from plain int codes. None of them declares a value, so the
 * no-argument constructor numbers them in declaration order from SwigNext.next, starting at 0:
 * Unknown is 0, PositionReached is 5 and LockedByOtherClient is 27. swigValue() gives a constant's
 * code, and swigToEnum turns a code back into a constant.
 */
package com.weldarex.iec61850;

public enum AddCause {
  Unknown,
  
  NotSupported,
  
  BlockedBySwitchingHierarchy,
  
  SelectFailed,
  
  InvalidPosition,
  
  PositionReached,
  
  ParameterChangeInExecution,
  
  StepLimit,
  
  BlockedByMode,
  
  BlockedByProcess,
  
  BlockedByInterlocking,
  
  BlockedBySynchrocheck,
  
  CommandAlreadyInExecution,
  
  BlockedByHealth,
  
  OneOfNControl,
  
  AbortionByCancel,
  
  TimeLimitOver,
  
  AbortionByTrip,
  
  ObjectNotSelected,
  
  ObjectAlreadySelected,
  
  NoAccessAuthority,
  
  EndedWithOverShoot,
  
  AbortionDueToDevitation,
  
  AbortionByCommunicationLoss,
  
  BlockedByCommand,
  
  None,
  
  InconsistentParameters,
  
  LockedByOtherClient;

  public final int swigValue() {
    return swigValue;
  }

  public static AddCause swigToEnum(int swigValue) {
    AddCause[] swigValues = AddCause.class.getEnumConstants();
    // When the code equals its constant's position, it indexes the array directly, so
    // swigToEnum(5) returns PositionReached with no scan. The loop below finds constants whose
    // code differs from their position.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (AddCause swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + AddCause.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private AddCause() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private AddCause(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private AddCause(AddCause swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
