package com.weldarex.iec61850;

/**
 * These correspond to messages sent from the client to the server's {@link AbstractIEC61850Callbacks}.
 */
public enum ClientRequestMessageType {

  /**
   * These constants carry no explicit values, so each takes the next counter value in declaration
   * order. The success group is 0 to 16 and the error group is 17 to 33. Inserting or reordering a
   * constant renumbers every later one, and the numbers must match those used by the native layer.
   */
  Client_Request_Success_Initiate,                     //!< fCallback_Success on initiate request
  Client_Request_Success_GetNamedList,                 //!< fCallback_Success on get list of named object
  Client_Request_Success_GetAttribute,                 //!< fCallback_Success on get attribute
  Client_Request_Success_GetNamedValueListAttribute,   //!< fCallback_Success on get attribute data set members
  Client_Request_Success_ReadJournal,                  //!< fCallback_Success on read journal
  Client_Request_Success_CreateDataSet,                //!< fCallback_Success on create data set
  Client_Request_Success_DeleteDataSet,                //!< fCallback_Success on delete data set
  Client_Request_Success_Write,                        //!< fCallback_Success on write
  Client_Request_Success_Read,                         //!< fCallback_Success on read
  Client_Request_Success_Read_Array,                   //!< fCallback_Success on read array
  Client_Request_Success_Read_DataSet,                 //!< fCallback_Success on read of data set
  Client_Request_Success_ControlOperation,             //!< fCallback_Success on control operation
  Client_Request_Success_FileUpload,                   //!< fCallback_Success on file upload
  Client_Request_Success_FileDownload,                 //!< fCallback_Success on file download
  Client_Request_Success_FileDelete,                   //!< fCallback_Success on file delete
  Client_Request_Success_FileDirectory,                //!< fCallback_Success on file directory
  Client_Request_Success_Conclude,                     //!< fCallback_Success on conclude

  /**
   * This group starts at 17, one past Client_Request_Success_Conclude.
   */
  Client_Request_Error_Initiate,                       //!< fCallback_Error on initiate request
  Client_Request_Error_GetNamedList,                   //!< fCallback_Error on get list of named object
  Client_Request_Error_GetAttribute,                   //!< fCallback_Error on get attribute
  Client_Request_Error_GetNamedValueListAttribute,     //!< fCallback_Error on get attribute data set members
  Client_Request_Error_ReadJournal,                    //!< fCallback_Error on read journal
  Client_Request_Error_CreateDataSet,                  //!< fCallback_Error on create data set
  Client_Request_Error_DeleteDataSet,                  //!< fCallback_Error on delete data set
  Client_Request_Error_Write,                          //!< fCallback_Error on write
  Client_Request_Error_Read,                           //!< fCallback_Error on read
  Client_Request_Error_Read_Array,                     //!< fCallback_Error on read array
  Client_Request_Error_Read_DataSet,                   //!< fCallback_Error on read of data set
  Client_Request_Error_ControlOperation,               //!< fCallback_Error on control operation
  Client_Request_Error_FileUpload,                     //!< fCallback_Error on file upload
  Client_Request_Error_FileDownload,                   //!< fCallback_Error on file download
  Client_Request_Error_FileDelete,                     //!< fCallback_Error on file delete
  Client_Request_Error_FileDirectory,                  //!< fCallback_Error on file directory
  Client_Request_Error_Conclude,                       //!< fCallback_Error on conclude

  /**
   * Confirmed, Reject and Abort follow as 34, 35 and 36.
   */
  Client_Request_Error_Confirmed,                      //!< fCallback_Error on confirmed error, one of the above requests

  Client_Request_Error_Reject,                         //!< fCallback_Error on reject error, one of the above requests
  Client_Request_Error_Abort,                          //!< fCallback_Error on abort error, one of the above requests

  ;

  public final int swigValue() {
    return swigValue;
  }

  /**
   * Maps a native value back to a constant. The array index is tried first because here each value
   * equals its ordinal. The linear scan covers enums whose values differ. An unknown value throws
   * IllegalArgumentException rather than returning null.
   */
  public static ClientRequestMessageType swigToEnum(int swigValue) {
    ClientRequestMessageType[] swigValues = ClientRequestMessageType.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (ClientRequestMessageType swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + ClientRequestMessageType.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private ClientRequestMessageType() {
    // Every constant in this enum uses this constructor, which reads and then advances the shared
    // counter.
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private ClientRequestMessageType(int swigValue) {
    this.swigValue = swigValue;
    // Resets the counter so that constants declared after an explicit value continue counting from
    // it.
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private ClientRequestMessageType(ClientRequestMessageType swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  /**
   * The counter lives in a nested class because an enum constructor may not refer to the enum's
   * own non-constant static fields.
   */
  private static class SwigNext {
    private static int next = 0;
  }

}
