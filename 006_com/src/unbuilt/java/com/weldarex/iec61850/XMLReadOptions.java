/*
 * Wraps a native XML read-options object behind a long pointer and forwards every getter and
 * setter through TMW61850NativeJNI with that pointer. The flags are set together as one int
 * through SetReadOptions and read back one at a time through the boolean Is... and Read...
 * methods. Server and client IED names and access-point names are plain string properties. The
 * nested IEDConfig wraps a separate native record holding the same four names, and ReadOptions
 * lists the flag values with their native integers. Both wrappers follow one lifetime rule: an
 * owning wrapper frees its native object once in delete, and finalize falls back to delete.
 */
package com.weldarex.iec61850;

public class XMLReadOptions {
  /**
   * Address of the native object; 0 means there is none or it has been released, and every native
   * call receives this value as its first argument.
   */
  private transient long swigCPtr;
  /**
   * True only when this wrapper must free the native object; the protected constructor lets a
   * caller wrap a pointer it does not own by passing false.
   */
  protected transient boolean swigCMemOwn;

  protected XMLReadOptions(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Returns 0 for a null wrapper, so native code receives a null pointer instead of a
   * NullPointerException being thrown here.
   */
  protected static long getCPtr(XMLReadOptions obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Covers wrappers that are never deleted explicitly; because delete can run more than once, an
   * explicit delete followed by finalization still frees the native object only once.
   */
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized so that two threads, or a thread and the finalizer, cannot both see a nonzero
   * pointer and free it twice.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        // The ownership flag is cleared before the native delete, so a later call cannot free the
        // same memory again.
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_XMLReadOptions(swigCPtr);
      }
      // Cleared whether or not this wrapper owned the memory; method calls made afterwards hand 0
      // to the native side.
      swigCPtr = 0;
    }
  }

  public XMLReadOptions() {
    // Allocates a new native object and takes ownership of it, so delete or finalization frees it.
    this(TMW61850NativeJNI.new_XMLReadOptions(), true);
  }

  /**
   * Takes a raw int; the ReadOptions values are distinct bits, so OR-ing the swigValue() of
   * Private (1) and StrictParser (8) gives 9 with both bits set.
   */
  public void SetReadOptions(int readOpts) {
    // Passing this along with the pointer keeps the wrapper reachable for the length of the native
    // call, so finalization cannot free the object partway through the call.
    TMW61850NativeJNI.XMLReadOptions_SetReadOptions(swigCPtr, this, readOpts);
  }

  public int GetReadOptions() {
    return TMW61850NativeJNI.XMLReadOptions_GetReadOptions(swigCPtr, this);
  }

  public boolean ReadPrivate() {
    return TMW61850NativeJNI.XMLReadOptions_ReadPrivate(swigCPtr, this);
  }

  public boolean ReadText() {
    return TMW61850NativeJNI.XMLReadOptions_ReadText(swigCPtr, this);
  }

  public boolean IsStrictMode() {
    return TMW61850NativeJNI.XMLReadOptions_IsStrictMode(swigCPtr, this);
  }

  public boolean IsApplyValKind() {
    return TMW61850NativeJNI.XMLReadOptions_IsApplyValKind(swigCPtr, this);
  }

  public boolean IsGOOSESubscriberMode() {
    return TMW61850NativeJNI.XMLReadOptions_IsGOOSESubscriberMode(swigCPtr, this);
  }

  public boolean IsGOOSEPublisherMode() {
    return TMW61850NativeJNI.XMLReadOptions_IsGOOSEPublisherMode(swigCPtr, this);
  }

  public boolean IsSampledValueSubscriberMode() {
    return TMW61850NativeJNI.XMLReadOptions_IsSampledValueSubscriberMode(swigCPtr, this);
  }

  public boolean IsForceED1IndexedRCBs() {
    return TMW61850NativeJNI.XMLReadOptions_IsForceED1IndexedRCBs(swigCPtr, this);
  }

  public boolean IsEnforceSCLIEDControlBlockSettings() {
    return TMW61850NativeJNI.XMLReadOptions_IsEnforceSCLIEDControlBlockSettings(swigCPtr, this);
  }

  public boolean IsEnforceSCLIEDServicesSettings() {
    return TMW61850NativeJNI.XMLReadOptions_IsEnforceSCLIEDServicesSettings(swigCPtr, this);
  }

  public String GetServerIEDName() {
    return TMW61850NativeJNI.XMLReadOptions_GetServerIEDName(swigCPtr, this);
  }

  public void SetServerIEDName(String iedName) {
    TMW61850NativeJNI.XMLReadOptions_SetServerIEDName(swigCPtr, this, iedName);
  }

  public String GetServerAccessPointName() {
    return TMW61850NativeJNI.XMLReadOptions_GetServerAccessPointName(swigCPtr, this);
  }

  public void SetServerAccessPointName(String accessPointName) {
    TMW61850NativeJNI.XMLReadOptions_SetServerAccessPointName(swigCPtr, this, accessPointName);
  }

  public String GetClientIEDName() {
    return TMW61850NativeJNI.XMLReadOptions_GetClientIEDName(swigCPtr, this);
  }

  public void SetClientIEDName(String iedName) {
    TMW61850NativeJNI.XMLReadOptions_SetClientIEDName(swigCPtr, this, iedName);
  }

  public String GetClientAccessPointName() {
    return TMW61850NativeJNI.XMLReadOptions_GetClientAccessPointName(swigCPtr, this);
  }

  public void SetClientAccessPointName(String accessPointName) {
    TMW61850NativeJNI.XMLReadOptions_SetClientAccessPointName(swigCPtr, this, accessPointName);
  }

  /**
   * A separate native record with its own pointer and ownership flag, not tied to the lifetime of
   * any XMLReadOptions instance.
   */
  public static class IEDConfig {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    protected IEDConfig(long cPtr, boolean cMemoryOwn) {
      swigCMemOwn = cMemoryOwn;
      swigCPtr = cPtr;
    }

    protected static long getCPtr(IEDConfig obj) {
      return (obj == null) ? 0 : obj.swigCPtr;
    }

    protected void finalize() {
      delete();
    }

    public synchronized void delete() {
      if (swigCPtr != 0) {
        if (swigCMemOwn) {
          swigCMemOwn = false;
          TMW61850NativeJNI.delete_XMLReadOptions_IEDConfig(swigCPtr);
        }
        swigCPtr = 0;
      }
    }

    /**
     * Each set/get pair writes or reads one string field of the native record.
     */
    public void setM_serverIEDName(String value) {
      TMW61850NativeJNI.XMLReadOptions_IEDConfig_m_serverIEDName_set(swigCPtr, this, value);
    }

    public String getM_serverIEDName() {
      return TMW61850NativeJNI.XMLReadOptions_IEDConfig_m_serverIEDName_get(swigCPtr, this);
    }

    public void setM_serverAccessPointName(String value) {
      TMW61850NativeJNI.XMLReadOptions_IEDConfig_m_serverAccessPointName_set(swigCPtr, this, value);
    }

    public String getM_serverAccessPointName() {
      return TMW61850NativeJNI.XMLReadOptions_IEDConfig_m_serverAccessPointName_get(swigCPtr, this);
    }

    public void setM_clientIEDName(String value) {
      TMW61850NativeJNI.XMLReadOptions_IEDConfig_m_clientIEDName_set(swigCPtr, this, value);
    }

    public String getM_clientIEDName() {
      return TMW61850NativeJNI.XMLReadOptions_IEDConfig_m_clientIEDName_get(swigCPtr, this);
    }

    public void setM_clientAccessPointName(String value) {
      TMW61850NativeJNI.XMLReadOptions_IEDConfig_m_clientAccessPointName_set(swigCPtr, this, value);
    }

    public String getM_clientAccessPointName() {
      return TMW61850NativeJNI.XMLReadOptions_IEDConfig_m_clientAccessPointName_get(swigCPtr, this);
    }

    public IEDConfig() {
      this(TMW61850NativeJNI.new_XMLReadOptions_IEDConfig(), true);
    }

  }

  /**
   * Apart from Default at 0, each value is a distinct power of two, so each flag takes its own bit
   * in the int given to SetReadOptions.
   */
  public enum ReadOptions {
    XMLReadOption_Default (0),
    XMLReadOption_Private (1),
    XMLReadOption_Text (2),
    XMLReadOption_StrictParser (8),
    XMLReadOption_ApplyValKind (128),
    XMLReadOption_GOOSESubscriber (256),
    XMLReadOption_GOOSEPublisher (512),
    XMLReadOption_SAVSubscriber (2048),
    XMLReadOption_ForceED1IndexedRCBs (4096),
    XMLReadOption_ForceSCLIEDControlBlockSettings (8192),
    XMLReadOption_ForceSCLIEDServicesSettings (16384);

    public final int swigValue() {
      return swigValue;
    }

    public static ReadOptions swigToEnum(int swigValue) {
      ReadOptions[] swigValues = ReadOptions.class.getEnumConstants();
      // The fast path works only when a constant sits at the index equal to its value, which holds
      // here for 0, 1 and 2. For swigToEnum(8), index 8 holds ForceED1IndexedRCBs (4096), so the
      // check fails and the scan returns StrictParser.
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (ReadOptions swigEnum : swigValues)
        if (swigEnum.swigValue == swigValue)
          return swigEnum;
      // A combined flag value such as 9 matches no single constant and ends here.
      throw new IllegalArgumentException("No enum " + ReadOptions.class + " with value " + swigValue);
    }

    @SuppressWarnings("unused")
    private ReadOptions() {
      // Enum constructors may not read the enum's own static fields, so the running counter lives
      // in the nested SwigNext class.
      this.swigValue = SwigNext.next++;
    }

    @SuppressWarnings("unused")
    private ReadOptions(int swigValue) {
      this.swigValue = swigValue;
      SwigNext.next = swigValue+1;
    }

    @SuppressWarnings("unused")
    private ReadOptions(ReadOptions swigEnum) {
      this.swigValue = swigEnum.swigValue;
      SwigNext.next = this.swigValue+1;
    }

    private final int swigValue;

    private static class SwigNext {
      private static int next = 0;
    }
  }

}
