package com.weldarex.iec61850;

/**
 * Trigger optional flags that can be tested
 */
public class ControlTriggerOpts {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected ControlTriggerOpts(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ControlTriggerOpts obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @Override
  protected void finalize() {
    delete();
  }

  /**
   * Clears ownership before the native delete and zeroes the pointer, so repeated calls and
   * finalize do nothing more.
   */
  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_ControlTriggerOpts(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Returns the trigger options as a printable string.
   *
   * @return trigger option string
   */
  public String AsString() {
    // A one-element array serves as an out-parameter that the native call fills. The return value
    // of AsStringEx is not used. If nothing is written, null is returned.
    String[] value = new String[1];
    AsStringEx(value);
    return value[0];
  }

  /**
   * Public constructors create a new native object that this wrapper owns and frees in delete.
   */
  public ControlTriggerOpts() {
    this(TMW61850NativeJNI.new_ControlTriggerOpts__SWIG_0(), true);
  }

  public ControlTriggerOpts(ControlTriggerOpts that) {
    // Copies the native state of that; a null argument is passed as a zero pointer.
    this(TMW61850NativeJNI.new_ControlTriggerOpts__SWIG_1(ControlTriggerOpts.getCPtr(that), that), true);
  }

  /**
   * Clears the object back to default values.
   */
  public void Clear() {
    TMW61850NativeJNI.ControlTriggerOpts_Clear(swigCPtr, this);
  }

  /**
   * Get the value of triggerOnDataChange
   *
   * @return the triggerOnDataChange
   */
  public boolean GetTriggerOnDataChange() {
    return TMW61850NativeJNI.ControlTriggerOpts_GetTriggerOnDataChange(swigCPtr, this);
  }

  /**
   * Set the value of triggerOnDataChange
   *
   * @param triggerOnDataChange new value of triggerOnDataChange
   */
  public void SetTriggerOnDataChange(boolean triggerOnDataChange) {
    TMW61850NativeJNI.ControlTriggerOpts_SetTriggerOnDataChange(swigCPtr, this, triggerOnDataChange);
  }

  /**
   * Get the value of triggerOnQualityChange
   *
   * @return the triggerOnQualityChange
   */
  public boolean GetTriggerOnQualityChange() {
    return TMW61850NativeJNI.ControlTriggerOpts_GetTriggerOnQualityChange(swigCPtr, this);
  }

  /**
   * Set the value of triggerOnQualityChange
   *
   * @param triggerOnQualityChange new value of  triggerOnQualityChange
   */
  public void SetTriggerOnQualityChange(boolean triggerOnQualityChange) {
    TMW61850NativeJNI.ControlTriggerOpts_SetTriggerOnQualityChange(swigCPtr, this, triggerOnQualityChange);
  }

  /**
   * Get the value of triggerOnDataUpdate
   *
   * @return the triggerOnDataUpdate
   */
  public boolean GetTriggerOnDataUpdate() {
    return TMW61850NativeJNI.ControlTriggerOpts_GetTriggerOnDataUpdate(swigCPtr, this);
  }

  /**
   * Set the value of triggerOnDataUpdate
   *
   * @param triggerOnDataUpdate new value of triggerOnDataUpdate
   */
  public void SetTriggerOnDataUpdate(boolean triggerOnDataUpdate) {
    TMW61850NativeJNI.ControlTriggerOpts_SetTriggerOnDataUpdate(swigCPtr, this, triggerOnDataUpdate);
  }

  /**
   * Get the value of supportsIntegrityPeriod
   *
   * @return the supportsIntegrityPeriod
   */
  public boolean GetSupportsIntegrityPeriod() {
    return TMW61850NativeJNI.ControlTriggerOpts_GetSupportsIntegrityPeriod(swigCPtr, this);
  }

  /**
   * Set the value of supportsIntegrityPeriod
   *
   * @param supportsIntegrity new value of supportsIntegrityPeriod
   */
  public void SetSupportsIntegrityPeriod(boolean supportsIntegrity) {
    TMW61850NativeJNI.ControlTriggerOpts_SetSupportsIntegrityPeriod(swigCPtr, this, supportsIntegrity);
  }

  /**
   * Get the value of supportsGI
   *
   * @return the supportsGI
   */
  public boolean GetSupportsGI() {
    return TMW61850NativeJNI.ControlTriggerOpts_GetSupportsGI(swigCPtr, this);
  }

  /**
   * Set the value of supportsGI
   *
   * @param supportsGI new value of supportsGI
   */
  public void SetSupportsGI(boolean supportsGI) {
    TMW61850NativeJNI.ControlTriggerOpts_SetSupportsGI(swigCPtr, this, supportsGI);
  }

  private String AsStringEx(String[] trgOptsString) {
    return TMW61850NativeJNI.ControlTriggerOpts_AsStringEx(swigCPtr, this, trgOptsString);
  }

  /**
   * Returns a reference to the internal BitString representation of the options.
   */
  public BitString GetBitStringRaw() {
    // The BitString wraps storage inside this object without owning it, so deleting the BitString
    // never frees anything. Each call makes a new wrapper.
    return new BitString(TMW61850NativeJNI.ControlTriggerOpts_GetBitStringRaw(swigCPtr, this), false);
  }

}
