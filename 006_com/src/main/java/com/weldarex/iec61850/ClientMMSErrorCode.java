/*
 * Defines the client MMS error and status codes as a Java enum in which each constant carries an
 * int code, and converts between constants and codes. Every constant is declared without
 * arguments, so each one takes the next value of the shared counter in SwigNext. That gives codes
 * 0 to 159 in declaration order. swigValue() reads a constant's code, and swigToEnum maps a code
 * back, first by array index and then by a scan. Inserting, removing or reordering constants
 * shifts every later code.
 */
package com.weldarex.iec61850;

public enum ClientMMSErrorCode {
  /**
   * Code 0, the first value taken from the counter.
   */
  Success,
  ClientRequest_NULL_Server,
  ClientRequest_Not_Connected,
  ClientRequest_No_Connection,
  ClientRequest_Flow_Controlled,
  ClientRequest_Max_Services_Exceeded,
  ClientRequest_Read_Data,
  ClientRequest_Memory,
  ClientRequest_Encoding,
  ClientRequest_Bad_Transaction,
  ClientRequest_No_Transaction,
  ClientRequest_Connection_Closed,
  ClientRequest_Timed_Out,
  ClientRequest_Connection_State_Invalid,
  ClientRequest_Application,
  ClientRequest_Parameters,
  ClientRequest_Confirmed_Error,
  ClientRequest_Reject,
  ClientRequest_No_Authentication,
  ClientRequest_Conclude_Service_OutStanding,
  ClientRequest_Conclude_Other,
  /**
   * Code 21, placed between the ClientRequest group and the IO group.
   */
  Unknown,
  /**
   * IO group starts at code 22.
   */
  IO_Object_Invalidated,
  IO_Hardware_Fault,
  IO_Temporarily_Unavailable,
  IO_Object_Access_Denied,
  IO_Object_Undefined,
  IO_Invalid_Address,
  IO_Type_Unsupported,
  IO_Type_Inconsistent,
  IO_Object_Attribute_Inconsistent,
  IO_Object_Access_Unsupported,
  IO_Object_Non_Existent,
  IO_Object_Value_Invalid,
  /**
   * Reject group starts at code 34 and runs to Reject_ConcludeErrorPDU_Invalid_Code at 87.
   */
  Reject_Cnf_RequestPDU_Other,
  Reject_Cnf_RequestPDU_Unrecognized_Service,
  Reject_Cnf_RequestPDU_Unrecognized_Modifier,
  Reject_Cnf_RequestPDU_Invalid_InvokeID,
  Reject_Cnf_RequestPDU_Invalid_Argument,
  Reject_Cnf_RequestPDU_Invalid_Modifier,
  Reject_Cnf_RequestPDU_Max_Serv_Outstanding_Exceeded,
  Reject_Cnf_RequestPDU_Max_Recursion_Exceeded,
  Reject_Cnf_RequestPDU_Value_Out_Of_Range,
  Reject_Cnf_RequestPDU_Invalid_Code,
  Reject_ResponsePDU_Other,
  Reject_ResponsePDU_Unrecognized_Service,
  Reject_ResponsePDU_Invalid_InvokeID,
  Reject_ResponsePDU_Invalid_Result,
  Reject_ResponsePDU_Max_Recursion_Exceeded,
  Reject_ResponsePDU_Value_Out_Of_Range,
  Reject_ResponsePDU_Invalid_Code,
  Reject_ErrorPDU_Other,
  Reject_ErrorPDU_Unrecognized_Service,
  Reject_ErrorPDU_Invalid_InvokeID,
  Reject_ErrorPDU_Invalid_ServiceError,
  Reject_ErrorPDU_Value_Out_Of_Range,
  Reject_ErrorPDU_Invalid_Code,
  Reject_UnconfirmedPDU_Other,
  Reject_UnconfirmedPDU_Unrecognized_Service,
  Reject_UnconfirmedPDU_Invalid_Argument,
  Reject_UnconfirmedPDU_Max_Recursion_Exceeded,
  Reject_UnconfirmedPDU_Value_Out_Of_Range,
  Reject_UnconfirmedPDU_Invalid_Code,
  Reject_PDUError_Unknown_Pdu_Type,
  Reject_PDUError_Invalid_Pdu,
  Reject_PDUError_Illegal_Acse_Mapping,
  Reject_PDUError_Invalid_Code,
  Reject_CancelRequestPDU_Invalid_Other,
  Reject_CancelRequestPDU_Invalid_InvokeID,
  Reject_CancelRequestPDU_Invalid_Code,
  Reject_CancelResponsePDU_Invalid_Other,
  Reject_CancelResponsePDU_Invalid_InvokeID,
  Reject_CancelResponsePDU_Invalid_Code,
  Reject_CancelErrorPDU_Other,
  Reject_CancelErrorPDU_Invalid_InvokeID,
  Reject_CancelErrorPDU_Invalid_ServiceError,
  Reject_CancelErrorPDU_Value_Out_Of_Range,
  Reject_CancelErrorPDU_Invalid_Code,
  Reject_ConcludeRequestPDU_Other,
  Reject_ConcludeRequestPDU_Invalid_Argument,
  Reject_ConcludeRequestPDU_Invalid_Code,
  Reject_ConcludeResponsePDU_Other,
  Reject_ConcludeResponsePDU_Invalid_Result,
  Reject_ConcludeResponsePDU_Invalid_Code,
  Reject_ConcludeErrorPDU_Other,
  Reject_ConcludeErrorPDU_Invalid_ServiceError,
  Reject_ConcludeErrorPDU_Value_Out_Of_Range,
  Reject_ConcludeErrorPDU_Invalid_Code,
  /**
   * Confirmed group starts at code 88 and ends with Confirmed_File_Insufficient_Space_In_Filestore
   * at 148.
   */
  Confirmed_VMDState_Other,
  Confirmed_VMDState_Conflict,
  Confirmed_VMDState_Operational_Problem,
  Confirmed_VMDState_Domain_Transfer_Problem,
  Confirmed_VMDState_State_Machine_ID_Invalid,
  Confirmed_ApplicationReference_Other,
  Confirmed_ApplicationReference_Unreachable,
  Confirmed_ApplicationReference_Connection_Lost,
  Confirmed_ApplicationReference_Invalid,
  Confirmed_ApplicationReference_Context_Unsupported,
  Confirmed_Definition_Other,
  Confirmed_Definition_Object_Undefined,
  Confirmed_Definition_Invalid_Address,
  Confirmed_Definition_Type_Unsupported,
  Confirmed_Definition_Type_Inconsistent,
  Confirmed_Definition_Object_Exists,
  Confirmed_Definition_Object_Attribute_Inconsistent,
  Confirmed_Resource_Other,
  Confirmed_Resource_Memory_Unavailable,
  Confirmed_Resource_Processor_Resource_Unavailable,
  Confirmed_Resource_Mass_Storage_Unavailable,
  Confirmed_Resource_Capability_Unavailable,
  Confirmed_Resource_Capability_Unknown,
  Confirmed_Service_Other,
  Confirmed_Service_Primitives_Out_Of_Sequence,
  Confirmed_Service_Object_State_Conflict,
  Confirmed_Service_PDU_Size,
  Confirmed_Service_Continuation_Invalid,
  Confirmed_Service_Object_Constraint_Conflict,
  Confirmed_ServicePreempt_Other,
  Confirmed_ServicePreempt_Timeout,
  Confirmed_ServicePreempt_Deadlock,
  Confirmed_ServicePreempt_Cancel,
  Confirmed_TimeResolution_Other,
  Confirmed_TimeResolution_Unsupportable_Time_Resolution,
  Confirmed_Access_Other,
  Confirmed_Access_Object_Access_Unsupported,
  Confirmed_Access_Object_Non_Existent,
  Confirmed_Access_Object_Access_Denied,
  Confirmed_Access_Object_Invalidated,
  Confirmed_Initiate_Other,
  Confirmed_Initiate_Max_Services_Outstanding_Calling_Insufficient,
  Confirmed_Initiate_Max_Services_Outstanding_Called_Insufficient,
  Confirmed_Initiate_Service_CBB_Insufficient,
  Confirmed_Initiate_Parameter_CBB_Insufficient,
  Confirmed_Initiate_Nesting_Level_Insufficient,
  Confirmed_Conclude_Other,
  Confirmed_Conclude_Further_Communication_Required,
  Confirmed_Cancel_Other,
  Confirmed_Cancel_Invoke_ID_Unknown,
  Confirmed_Cancel_Not_Possible,
  Confirmed_File_Other,
  Confirmed_File_Filename_Ambiguous,
  Confirmed_File_Busy,
  Confirmed_File_Filename_Syntax_Error,
  Confirmed_File_Content_Type_Invalid,
  Confirmed_File_Position_Invalid,
  Confirmed_File_Access_Denied,
  Confirmed_File_Non_Existent,
  Confirmed_File_Duplicate_Filename,
  Confirmed_File_Insufficient_Space_In_Filestore,
  /**
   * Abort group spans codes 149 to 155.
   */
  Abort_Unknown,
  Abort_No_Reason,
  Abort_Protocol_Error,
  Abort_Authentication_Mechanism_Name_Not_Recognized,
  Abort_Authentication_Mechanism_Name_Not_Required,
  Abort_Authentication_Failure,
  Abort_Authentication_Required,
  /**
   * Control operation codes run from 156 to 159, the highest code.
   */
  ControlOperation_NoError,
  ControlOperation_Unknown,
  ControlOperation_Timeout_Test_Failed,
  ControlOperation_Operator_Test_Failed;

  /**
   * Returns the code stored when the constant was built; it does not change afterwards.
   */
  public final int swigValue() {
    return swigValue;
  }

  /**
   * Maps a code back to its constant. For example, 0 gives Success and 159 gives
   * ControlOperation_Operator_Test_Failed, while 160 or -1 throws IllegalArgumentException.
   */
  public static ClientMMSErrorCode swigToEnum(int swigValue) {
    ClientMMSErrorCode[] swigValues = ClientMMSErrorCode.class.getEnumConstants();
    // Fast path for codes that equal their position in the constant array. The bounds checks keep
    // negative or too-large codes from indexing out of range, and the equality check rejects a
    // constant whose code differs from its position.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    // The fallback scan finds constants whose code does not match their position, such as one
    // given an explicit code.
    for (ClientMMSErrorCode swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    // Reached only when no constant holds the code.
    throw new IllegalArgumentException("No enum " + ClientMMSErrorCode.class + " with value " + swigValue);
  }

  /**
   * Every constant here uses this constructor: it reads the counter and then advances it by one.
   */
  @SuppressWarnings("unused")
  private ClientMMSErrorCode() {
    this.swigValue = SwigNext.next++;
  }

  /**
   * An explicit code also moves the counter to that code plus one, so a following constant without
   * arguments continues from there. For example, a constant given 10 makes the next one 11.
   */
  @SuppressWarnings("unused")
  private ClientMMSErrorCode(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  /**
   * Copies another constant's code, so two constants can share one code, and swigToEnum then
   * returns only one of them.
   */
  @SuppressWarnings("unused")
  private ClientMMSErrorCode(ClientMMSErrorCode swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  /**
   * Assigned in each constructor and never reassigned, so a constant's code is stable for the life
   * of the enum.
   */
  private final int swigValue;

  /**
   * The counter sits in a nested class because enum constructors may not read the enum's own
   * non-constant static fields. The nested class is initialized, starting at 0, on first use by
   * the first constructor call.
   */
  private static class SwigNext {
    private static int next = 0;
  }
}
