/*
 * Holds a handle to a bit string kept in native memory and forwards each operation to
 * TMW61850NativeJNI, passing both the handle and this object. swigCMemOwn records whether this
 * object must free that memory. The public constructors create owning instances, and delete()
 * frees the memory once, whether it is called directly or from finalize().
 */
package com.weldarex.iec61850;

public class BitString {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected BitString(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(BitString obj) {
    // A null wrapper becomes handle 0 on the native side, for example when the copy constructor is
    // given null.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings({"deprecation", "removal"})
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    // A zero handle means the memory is already released, so repeated delete() calls do nothing.
    // Clearing the ownership flag before the native free and zeroing the handle afterwards keep
    // the free from running twice. synchronized stops two threads from doing both at once.
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        com.weldarex.iec61850.TMW61850NativeJNI.delete_BitString(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public String AsString() {
    // The native call fills this one-element array as an out parameter; AsStringEx's own return
    // value is discarded, and the array slot is what gets returned.
    String[] swigOutput = new String[1];
    AsStringEx(swigOutput);
    return swigOutput[0];
  }

  public BitString(int numBits) {
    this(com.weldarex.iec61850.TMW61850NativeJNI.new_BitString__SWIG_0(numBits), true);
  }

  public BitString(BitString bs) {
    this(com.weldarex.iec61850.TMW61850NativeJNI.new_BitString__SWIG_1(BitString.getCPtr(bs), bs), true);
  }

  public BitString() {
    this(com.weldarex.iec61850.TMW61850NativeJNI.new_BitString__SWIG_2(), true);
  }

  public void Init(int numBits) {
    com.weldarex.iec61850.TMW61850NativeJNI.BitString_Init(swigCPtr, this, numBits);
  }

  public int NumBits() {
    return com.weldarex.iec61850.TMW61850NativeJNI.BitString_NumBits(swigCPtr, this);
  }

  public boolean SetBit(int bitNum, boolean value) {
    return com.weldarex.iec61850.TMW61850NativeJNI.BitString_SetBit(swigCPtr, this, bitNum, value);
  }

  public boolean IsBitOn(int bitNum) {
    return com.weldarex.iec61850.TMW61850NativeJNI.BitString_IsBitOn(swigCPtr, this, bitNum);
  }

  public void ClearBits() {
    com.weldarex.iec61850.TMW61850NativeJNI.BitString_ClearBits(swigCPtr, this);
  }

  public int GetUnusedBits() {
    return com.weldarex.iec61850.TMW61850NativeJNI.BitString_GetUnusedBits(swigCPtr, this);
  }

  protected String AsStringEx(String[] returnVal) {
    return com.weldarex.iec61850.TMW61850NativeJNI.BitString_AsStringEx(swigCPtr, this, returnVal);
  }

  public boolean FromString(String fromString) {
    return com.weldarex.iec61850.TMW61850NativeJNI.BitString_FromString(swigCPtr, this, fromString);
  }

  public long GetIntValue() {
    return com.weldarex.iec61850.TMW61850NativeJNI.BitString_GetIntValue(swigCPtr, this);
  }

  public void SetFromInt(long val, int numBits) {
    com.weldarex.iec61850.TMW61850NativeJNI.BitString_SetFromInt(swigCPtr, this, val, numBits);
  }

}
