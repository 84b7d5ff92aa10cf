/*
 * Holds, in a native object, an int mask of option bits and four name strings: the server and
 * client IED names and access-point names. SetReadOptions and GetReadOptions move the whole mask
 * as one int. The Is and Read methods each query a single setting, and the name accessors forward
 * strings to and from native. IEDConfig is a separate native struct holding the same four names as
 * plain fields, and ReadOptions lists the bit values a mask is built from. Only owned native
 * objects are freed, and at most once.
 */
package com.weldarex.iec61850;

public class XMLReadOptions {
  private transient long swigCPtr;
  
  protected transient boolean swigCMemOwn;
  
  /**
   * Adopts a native pointer; cMemoryOwn decides whether delete frees it.
   */
  protected XMLReadOptions(long cPtr, boolean cMemoryOwn) {
    this.swigCMemOwn = cMemoryOwn;
    this.swigCPtr = cPtr;
  }
  
  protected static long getCPtr(XMLReadOptions obj) {
    return (obj == null) ? 0L : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }
  
  /**
   * Frees the native options only when they are owned, and zeroes the pointer either way so repeat
   * calls and the finalizer do nothing more.
   */
  public synchronized void delete() {
    if (this.swigCPtr != 0L) {
      if (this.swigCMemOwn) {
        this.swigCMemOwn = false;
        TMW61850NativeJNI.delete_XMLReadOptions(this.swigCPtr);
      } 
      this.swigCPtr = 0L;
    } 
  }
  
  /**
   * The only public constructor; the new wrapper owns the native object it allocates.
   */
  public XMLReadOptions() {
    this(TMW61850NativeJNI.new_XMLReadOptions(), true);
  }
  
  /**
   * A mask can be built by OR-ing ReadOptions values, e.g. XMLReadOption_Private.swigValue() |
   * XMLReadOption_StrictParser.swigValue() gives 1 | 8 = 9.
   */
  public void SetReadOptions(int readOpts) {
    TMW61850NativeJNI.XMLReadOptions_SetReadOptions(this.swigCPtr, this, readOpts);
  }
  
  /**
   * The result is a plain int. ReadOptions.swigToEnum cannot decode a mask with more than one bit
   * set, so passing 9 to it throws.
   */
  public int GetReadOptions() {
    return TMW61850NativeJNI.XMLReadOptions_GetReadOptions(this.swigCPtr, this);
  }
  
  /**
   * None of the single-setting queries from here on has a matching setter in this class;
   * SetReadOptions is the only flag writer.
   */
  public boolean ReadPrivate() {
    return TMW61850NativeJNI.XMLReadOptions_ReadPrivate(this.swigCPtr, this);
  }
  
  public boolean ReadText() {
    return TMW61850NativeJNI.XMLReadOptions_ReadText(this.swigCPtr, this);
  }
  
  public boolean IsStrictMode() {
    return TMW61850NativeJNI.XMLReadOptions_IsStrictMode(this.swigCPtr, this);
  }
  
  public boolean IsApplyValKind() {
    return TMW61850NativeJNI.XMLReadOptions_IsApplyValKind(this.swigCPtr, this);
  }
  
  public boolean IsGOOSEPubSubMode() {
    return TMW61850NativeJNI.XMLReadOptions_IsGOOSEPubSubMode(this.swigCPtr, this);
  }
  
  public boolean IsGOOSEPublisherMode() {
    return TMW61850NativeJNI.XMLReadOptions_IsGOOSEPublisherMode(this.swigCPtr, this);
  }
  
  public boolean IsKeepFullModel() {
    return TMW61850NativeJNI.XMLReadOptions_IsKeepFullModel(this.swigCPtr, this);
  }
  
  public boolean IsSampledValueSubscriberMode() {
    return TMW61850NativeJNI.XMLReadOptions_IsSampledValueSubscriberMode(this.swigCPtr, this);
  }
  
  public boolean IsForceED1IndexedRCBs() {
    return TMW61850NativeJNI.XMLReadOptions_IsForceED1IndexedRCBs(this.swigCPtr, this);
  }
  
  public boolean IsEnforceSCLIEDControlBlockSettings() {
    return TMW61850NativeJNI.XMLReadOptions_IsEnforceSCLIEDControlBlockSettings(this.swigCPtr, this);
  }
  
  public boolean IsEnforceSCLIEDServicesSettings() {
    return TMW61850NativeJNI.XMLReadOptions_IsEnforceSCLIEDServicesSettings(this.swigCPtr, this);
  }
  
  public boolean IsNoFileServices() {
    return TMW61850NativeJNI.XMLReadOptions_IsNoFileServices(this.swigCPtr, this);
  }
  
  public boolean IsIgnoreRCBOwner() {
    return TMW61850NativeJNI.XMLReadOptions_IsIgnoreRCBOwner(this.swigCPtr, this);
  }
  
  public boolean IsNoMapTimeStampsToSubVal() {
    return TMW61850NativeJNI.XMLReadOptions_IsNoMapTimeStampsToSubVal(this.swigCPtr, this);
  }
  
  /**
   * Each name has its own getter and setter, and the server and client pairs are set
   * independently.
   */
  public String GetServerIEDName() {
    return TMW61850NativeJNI.XMLReadOptions_GetServerIEDName(this.swigCPtr, this);
  }
  
  public void SetServerIEDName(String iedName) {
    TMW61850NativeJNI.XMLReadOptions_SetServerIEDName(this.swigCPtr, this, iedName);
  }
  
  public String GetServerAccessPointName() {
    return TMW61850NativeJNI.XMLReadOptions_GetServerAccessPointName(this.swigCPtr, this);
  }
  
  public void SetServerAccessPointName(String accessPointName) {
    TMW61850NativeJNI.XMLReadOptions_SetServerAccessPointName(this.swigCPtr, this, accessPointName);
  }
  
  public String GetClientIEDName() {
    return TMW61850NativeJNI.XMLReadOptions_GetClientIEDName(this.swigCPtr, this);
  }
  
  public void SetClientIEDName(String iedName) {
    TMW61850NativeJNI.XMLReadOptions_SetClientIEDName(this.swigCPtr, this, iedName);
  }
  
  public String GetClientAccessPointName() {
    return TMW61850NativeJNI.XMLReadOptions_GetClientAccessPointName(this.swigCPtr, this);
  }
  
  public void SetClientAccessPointName(String accessPointName) {
    TMW61850NativeJNI.XMLReadOptions_SetClientAccessPointName(this.swigCPtr, this, accessPointName);
  }
  
  /**
   * A native struct with the same four names as fields; no code here links it to an outer options
   * object.
   */
  public static class IEDConfig {
    private transient long swigCPtr;
    
    protected transient boolean swigCMemOwn;
    
    protected IEDConfig(long cPtr, boolean cMemoryOwn) {
      this.swigCMemOwn = cMemoryOwn;
      this.swigCPtr = cPtr;
    }
    
    protected static long getCPtr(IEDConfig obj) {
      return (obj == null) ? 0L : obj.swigCPtr;
    }
    
    protected void finalize() {
      delete();
    }
    
    /**
     * Same rule as the outer delete: free only when owned, then zero the pointer.
     */
    public synchronized void delete() {
      if (this.swigCPtr != 0L) {
        if (this.swigCMemOwn) {
          this.swigCMemOwn = false;
          TMW61850NativeJNI.delete_XMLReadOptions_IEDConfig(this.swigCPtr);
        } 
        this.swigCPtr = 0L;
      } 
    }
    
    public void setM_serverIEDName(String value) {
      TMW61850NativeJNI.XMLReadOptions_IEDConfig_m_serverIEDName_set(this.swigCPtr, this, value);
    }
    
    public String getM_serverIEDName() {
      return TMW61850NativeJNI.XMLReadOptions_IEDConfig_m_serverIEDName_get(this.swigCPtr, this);
    }
    
    public void setM_serverAccessPointName(String value) {
      TMW61850NativeJNI.XMLReadOptions_IEDConfig_m_serverAccessPointName_set(this.swigCPtr, this, value);
    }
    
    public String getM_serverAccessPointName() {
      return TMW61850NativeJNI.XMLReadOptions_IEDConfig_m_serverAccessPointName_get(this.swigCPtr, this);
    }
    
    public void setM_clientIEDName(String value) {
      TMW61850NativeJNI.XMLReadOptions_IEDConfig_m_clientIEDName_set(this.swigCPtr, this, value);
    }
    
    public String getM_clientIEDName() {
      return TMW61850NativeJNI.XMLReadOptions_IEDConfig_m_clientIEDName_get(this.swigCPtr, this);
    }
    
    public void setM_clientAccessPointName(String value) {
      TMW61850NativeJNI.XMLReadOptions_IEDConfig_m_clientAccessPointName_set(this.swigCPtr, this, value);
    }
    
    public String getM_clientAccessPointName() {
      return TMW61850NativeJNI.XMLReadOptions_IEDConfig_m_clientAccessPointName_get(this.swigCPtr, this);
    }
    
    /**
     * Allocates a fresh native struct that this wrapper owns.
     */
    public IEDConfig() {
      this(TMW61850NativeJNI.new_XMLReadOptions_IEDConfig(), true);
    }
  }
  
  /**
   * Apart from XMLReadOption_Default at 0, each constant is a single distinct bit, so values
   * combine by OR; no constant uses 4 or 16.
   */
  public static enum ReadOptions {
    XMLReadOption_Default(0),
    XMLReadOption_Private(1),
    XMLReadOption_Text(2),
    XMLReadOption_StrictParser(8),
    XMLReadOption_NoMapTimeStampsToSubVal(32),
    XMLReadOption_IgnoreRCBOwner(64),
    XMLReadOption_ApplyValKind(128),
    XMLReadOption_GOOSEPubSub(256),
    XMLReadOption_GOOSEPublisher(512),
    XMLReadOption_KeepFullModel(1024),
    XMLReadOption_SAVSubscriber(2048),
    XMLReadOption_ForceED1IndexedRCBs(4096),
    XMLReadOption_ForceSCLIEDControlBlockSettings(8192),
    XMLReadOption_ForceSCLIEDServicesSettings(16384),
    XMLReadOption_NoFileServices(32768);
    
    private final int swigValue;
    
    public final int swigValue() {
      return this.swigValue;
    }
    
    public static ReadOptions swigToEnum(int swigValue) {
      ReadOptions[] swigValues = ReadOptions.class.getEnumConstants();
      // The fast path hits only when a value equals its position, which is true for 0, 1 and 2.
      // For 8, position 8 holds XMLReadOption_GOOSEPublisher (512), so the check fails and the
      // scan below runs.
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue]; 
      // The scan matches single constants only, so 8 returns XMLReadOption_StrictParser, while a
      // mask such as 3 (Private|Text) reaches the exception.
      for (ReadOptions swigEnum : swigValues) {
        if (swigEnum.swigValue == swigValue)
          return swigEnum; 
      } 
      throw new IllegalArgumentException("No enum " + ReadOptions.class + " with value " + swigValue);
    }
    
    private ReadOptions() {
      this.swigValue = SwigNext.next++;
    }
    
    private ReadOptions(int swigValue) {
      this.swigValue = swigValue;
      // Moves the counter past this value, e.g. to 32769 after XMLReadOption_NoFileServices.
      SwigNext.next = swigValue + 1;
    }
    
    private ReadOptions(ReadOptions swigEnum) {
      this.swigValue = swigEnum.swigValue;
      SwigNext.next = this.swigValue + 1;
    }
    
    /**
     * A holder class, because enum constructors may not touch the enum's own non-constant static
     * fields.
     */
    private static class SwigNext {
      private static int next = 0;
    }
  }
}
