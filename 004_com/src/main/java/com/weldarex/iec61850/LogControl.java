package com.weldarex.iec61850;

/**
 * LogControl is an additional class that implements the control part of a log. 
 * There is just one instance of LogControl for a Log.
 * @category DataModel
 */
public class LogControl extends DataSetControl {
  /**
   * Address of the native LogControl; zero once delete() has run, after which no native call
   * should be made through this wrapper.
   */
  private transient long swigCPtr;

  protected LogControl(long cPtr, boolean cMemoryOwn) {
    // The base class gets the upcast pointer to its own native part, while this class keeps the
    // original pointer for the LogControl calls.
    super(TMW61850NativeJNI.LogControl_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(LogControl obj) {
    // A null wrapper maps to pointer 0, so native calls receive a null object rather than a Java
    // exception being thrown here.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @Override
  @SuppressWarnings("deprecation")
  protected void finalize() {
    // Runs at collection as a fallback; delete() is idempotent, so an explicit earlier call makes
    // this a no-op.
    delete();
  }

  /**
   * Synchronized so two callers, or a caller and the finalizer, cannot both free the native
   * object.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        // Ownership is cleared before the native delete so a repeated call never frees the same
        // memory twice.
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_LogControl(swigCPtr);
      }
      swigCPtr = 0;
    }
    // Always chained so the base wrapper also drops its pointer, even when this wrapper never
    // owned the memory.
    super.delete();
  }

  /**
   * Creates a new empty LogControl
   */
  public LogControl() {
    // A wrapper made here owns its native object and frees it in delete().
    this(TMW61850NativeJNI.new_LogControl(), true);
  }

  /**
   * Retrieves the node type
   * @return the node type
   */
  public i61850NodeType GetNodeType() {
    return i61850NodeType.swigToEnum(TMW61850NativeJNI.LogControl_GetNodeType(swigCPtr, this));
  }

  /**
   * Returns if the associated log is enabled (LOGENA)
   * @return TRUE or FALSE.
   */
  public boolean IsEnabled() {
    return TMW61850NativeJNI.LogControl_IsEnabled(swigCPtr, this);
  }

  /**
   * Sets the EnableLog state (LOGENA) - has to be written to the server explicitly (WriteEnableToServer)
   * @param enable enable (TRUE) or disable (FALSE) flag
   * @return Success (TRUE) or failure (FALSE)
   */
  public boolean Enable(boolean enable) {
    // Changes only the local value; the server sees it after WriteEnableToServer().
    return TMW61850NativeJNI.LogControl_Enable(swigCPtr, this, enable);
  }

  /**
   * Write the LogEna (LOGENA) flag to the server
   * @return Service error code
   */
  public ClientMMSErrorCode WriteEnableToServer() {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.LogControl_WriteEnableToServer(swigCPtr, this));
  }

  /**
   * Returns the integrity period (INTGPD) of the associated log
   * @return period in milliseconds
   */
  public int GetIntegrityPeriod() {
    return TMW61850NativeJNI.LogControl_GetIntegrityPeriod(swigCPtr, this);
  }

  /**
   * Set the integrity period (INTPGD) - has to be written to the server explicitly (WriteIntegrityPeriodToServer)
   * @param integrityPeriod integrity period in milliseconds
   * @return Success (TRUE) or failure (FALSE)
   */
  public boolean SetIntegrityPeriod(int integrityPeriod) {
    // Local change only; send it with WriteIntegrityPeriodToServer().
    return TMW61850NativeJNI.LogControl_SetIntegrityPeriod(swigCPtr, this, integrityPeriod);
  }

  /**
   * Write the integrity period (INTGPD) to the server
   * @return Service error code
   */
  public ClientMMSErrorCode WriteIntegrityPeriodToServer() {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.LogControl_WriteIntegrityPeriodToServer(swigCPtr, this));
  }

  /**
   * Returns the trigger options (TRGOPS) of the associated log
   * @param triggerOpts instance of ControlTriggerOpts class to contain the return values
   */
  public void GetTriggerOpts(ControlTriggerOpts triggerOpts) {
    // Fills the caller's instance in place, so triggerOpts must be a live, non-deleted object.
    TMW61850NativeJNI.LogControl_GetTriggerOpts(swigCPtr, this, ControlTriggerOpts.getCPtr(triggerOpts), triggerOpts);
  }

  /**
   * Set the trigger options (TRGOPS) - has to be written to the server explicitly (WriteTriggerOptsToServer)
   * @param triggerOpts trigger options
   * @return Success (TRUE) or failure (FALSE)
   */
  public boolean SetTriggerOpts(ControlTriggerOpts triggerOpts) {
    // Local change only; send it with WriteTriggerOptsToServer().
    return TMW61850NativeJNI.LogControl_SetTriggerOpts(swigCPtr, this, ControlTriggerOpts.getCPtr(triggerOpts), triggerOpts);
  }

  /**
   * Write the trigger options (TRGOPS) to the server
   * @return Service error code
   */
  public ClientMMSErrorCode WriteTriggerOptsToServer() {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.LogControl_WriteTriggerOptsToServer(swigCPtr, this));
  }

  /**
   * Returns the oldest entry time (OldEntrTm) for a log
   * @param dateTime instance of a DateTime class that contains after the call the time of the oldest log entry
   */
  public void GetOldestEntryTime(DateTime dateTime) {
    // Result is written into dateTime; nothing is returned.
    TMW61850NativeJNI.LogControl_GetOldestEntryTime(swigCPtr, this, DateTime.getCPtr(dateTime), dateTime);
  }

  /**
   * Returns the newest entry time (NewEntrTm) for the log
   * @param dateTime instance of a DateTime class that contains after the call the time of the newest log entry
   */
  public void GetNewestEntryTime(DateTime dateTime) {
    TMW61850NativeJNI.LogControl_GetNewestEntryTime(swigCPtr, this, DateTime.getCPtr(dateTime), dateTime);
  }

  /**
   * Returns the oldest entry ID (OldEntr)
   * @return The oldest entry ID
   */
  public ByteArray GetOldestEntryID() {
    long cPtr = TMW61850NativeJNI.LogControl_GetOldestEntryID(swigCPtr, this);
    // The returned ByteArray does not own its memory, so it must not outlive this LogControl; null
    // when no ID is available.
    return (cPtr == 0) ? null : new ByteArray(cPtr, false);
  }

  /**
   * Returns the newest entry ID (NewEntr)
   * @return NewEntr
   */
  public ByteArray GetNewestEntryID() {
    long cPtr = TMW61850NativeJNI.LogControl_GetNewestEntryID(swigCPtr, this);
    // Non-owning like GetOldestEntryID(); null when no ID is available.
    return (cPtr == 0) ? null : new ByteArray(cPtr, false);
  }

  /**
   * Returns the log buffer time (BufTm)
   * @return BufTm
   */
  public long GetBufTime() {
    return TMW61850NativeJNI.LogControl_GetBufTime(swigCPtr, this);
  }

  /**
   * Returns the include reason code flag (ReasonCode) of the log
   * @return ReasonCode
   */
  public boolean GetIncludeReasonCode() {
    return TMW61850NativeJNI.LogControl_GetIncludeReasonCode(swigCPtr, this);
  }

  /**
   * Returns the name of the associated log (LogName)
   * @return LogName
   */
  public String GetLogName() {
    return TMW61850NativeJNI.LogControl_GetLogName(swigCPtr, this);
  }

  /**
   * Returns the associated Functional Constraint (FC) of the log
   * @return FC
   */
  public String GetFC() {
    return TMW61850NativeJNI.LogControl_GetFC(swigCPtr, this);
  }

}
