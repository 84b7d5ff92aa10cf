/*
 * Holds a native date-time value behind a pointer and forwards each field read and write to JNI:
 * calendar fields down to microseconds, quality flags, bit-accuracy settings, string conversion
 * and millisecond counts. The public constructors create a fresh native object that this wrapper
 * owns and frees in delete, either through the no-argument native constructor or by copying
 * another DateTime. The nested BitsOfAccuracyMask enum carries the integer form of the accuracy
 * mask in both directions.
 */
package com.weldarex.iec61850;

/**
 * Wrapper around a native date and time object.
 */
public class DateTime {
  /**
   * Native address; it is 0 once delete has run.
   */
  private transient long swigCPtr;
  /**
   * True only for a wrapper that must free the native object; both public constructors set it, and
   * delete clears it before freeing.
   */
  protected transient boolean swigCMemOwn;

  protected DateTime(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(DateTime obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      // The flag is cleared first and the pointer is zeroed afterwards, so the finalize call that
      // follows an explicit delete does nothing.
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_DateTime(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Gets the text through an out-parameter: the one-element array goes to native code, which is
   * expected to store the string in slot 0, and the Ex method's own return value is dropped. If
   * nothing is stored, the slot keeps its default and the method returns null. The quality flag is
   * passed on as includeQuality.
   */
  public String GetDateTimeAsString(boolean quality)
  {
	  String value[] = new String[1]; 

	  GetDateTimeAsStringEx(value, quality);

	  return value[0];
  }
  public DateTime() {
    this(TMW61850NativeJNI.new_DateTime__SWIG_0(), true);
  }

  public DateTime(DateTime that) {
    // A null argument becomes address 0 through getCPtr before the native copy call; the copy is
    // owned by the new wrapper.
    this(TMW61850NativeJNI.new_DateTime__SWIG_1(DateTime.getCPtr(that), that), true);
  }

  public boolean IsNULL() {
    return TMW61850NativeJNI.DateTime_IsNULL(swigCPtr, this);
  }

  public void UTCNow() {
    TMW61850NativeJNI.DateTime_UTCNow(swigCPtr, this);
  }

  public void Clear() {
    TMW61850NativeJNI.DateTime_Clear(swigCPtr, this);
  }

  /**
   * All eight parts are passed as long in one native call, from year down to microseconds; the
   * Java side checks no ranges.
   */
  public void SetTime(long year, long month, long day, long hour, long min, long sec, long ms, long usec) {
    TMW61850NativeJNI.DateTime_SetTime(swigCPtr, this, year, month, day, hour, min, sec, ms, usec);
  }

  public long GetYear() {
    return TMW61850NativeJNI.DateTime_GetYear(swigCPtr, this);
  }

  public void SetYear(long year) {
    TMW61850NativeJNI.DateTime_SetYear(swigCPtr, this, year);
  }

  public long GetMonth() {
    return TMW61850NativeJNI.DateTime_GetMonth(swigCPtr, this);
  }

  public void SetMonth(long month) {
    TMW61850NativeJNI.DateTime_SetMonth(swigCPtr, this, month);
  }

  public long GetDay() {
    return TMW61850NativeJNI.DateTime_GetDay(swigCPtr, this);
  }

  public void SetDay(long day) {
    TMW61850NativeJNI.DateTime_SetDay(swigCPtr, this, day);
  }

  public long GetHour() {
    return TMW61850NativeJNI.DateTime_GetHour(swigCPtr, this);
  }

  public void SetHour(long hour) {
    TMW61850NativeJNI.DateTime_SetHour(swigCPtr, this, hour);
  }

  public long GetMinute() {
    return TMW61850NativeJNI.DateTime_GetMinute(swigCPtr, this);
  }

  public void SetMinute(long minute) {
    TMW61850NativeJNI.DateTime_SetMinute(swigCPtr, this, minute);
  }

  public long GetSecond() {
    return TMW61850NativeJNI.DateTime_GetSecond(swigCPtr, this);
  }

  public void SetSecond(long sec) {
    TMW61850NativeJNI.DateTime_SetSecond(swigCPtr, this, sec);
  }

  public long GetMillSec() {
    return TMW61850NativeJNI.DateTime_GetMillSec(swigCPtr, this);
  }

  public void SetMillSec(long msec) {
    TMW61850NativeJNI.DateTime_SetMillSec(swigCPtr, this, msec);
  }

  public long GetMicroSec() {
    return TMW61850NativeJNI.DateTime_GetMicroSec(swigCPtr, this);
  }

  public void SetMicroSec(long microSec) {
    TMW61850NativeJNI.DateTime_SetMicroSec(swigCPtr, this, microSec);
  }

  public boolean GetLeapSecondKnown() {
    return TMW61850NativeJNI.DateTime_GetLeapSecondKnown(swigCPtr, this);
  }

  public void SetLeapSecondKnown(boolean value) {
    TMW61850NativeJNI.DateTime_SetLeapSecondKnown(swigCPtr, this, value);
  }

  public boolean GetClockFailure() {
    return TMW61850NativeJNI.DateTime_GetClockFailure(swigCPtr, this);
  }

  public void SetClockFailure(boolean value) {
    TMW61850NativeJNI.DateTime_SetClockFailure(swigCPtr, this, value);
  }

  public boolean GetClockNotSynchronized() {
    return TMW61850NativeJNI.DateTime_GetClockNotSynchronized(swigCPtr, this);
  }

  public void SetClockNotSynchronized(boolean value) {
    TMW61850NativeJNI.DateTime_SetClockNotSynchronized(swigCPtr, this, value);
  }

  public BitsOfAccuracyMask GetBitsOfAccuracyMask() {
    // The native integer is mapped back through BitsOfAccuracyMask.swigToEnum, which throws
    // IllegalArgumentException for any value other than 0 or 1.
    return BitsOfAccuracyMask.swigToEnum(TMW61850NativeJNI.DateTime_GetBitsOfAccuracyMask(swigCPtr, this));
  }

  public void SetBitsOfAccuracyMask(BitsOfAccuracyMask mask) {
    // The enum is sent as its integer, 0 for Unspecified and 1 for NumberOfBits; a null mask
    // throws NullPointerException before any native call.
    TMW61850NativeJNI.DateTime_SetBitsOfAccuracyMask(swigCPtr, this, mask.swigValue());
  }

  public int GetBitsOfAccuracy() {
    return TMW61850NativeJNI.DateTime_GetBitsOfAccuracy(swigCPtr, this);
  }

  public void SetBitsofAccuracy(int numBits) {
    TMW61850NativeJNI.DateTime_SetBitsofAccuracy(swigCPtr, this, numBits);
  }

  public boolean GetBitsOfAccuracyUnspecified() {
    return TMW61850NativeJNI.DateTime_GetBitsOfAccuracyUnspecified(swigCPtr, this);
  }

  /**
   * Private; only GetDateTimeAsString calls it, supplying the one-element array that receives the
   * text.
   */
  private String GetDateTimeAsStringEx(String[] returnedValue, boolean includeQuality) {
    return TMW61850NativeJNI.DateTime_GetDateTimeAsStringEx(swigCPtr, this, returnedValue, includeQuality);
  }

  public boolean SetDateTimeFromString(String strDateTime) {
    return TMW61850NativeJNI.DateTime_SetDateTimeFromString(swigCPtr, this, strDateTime);
  }

  public long GetTimeInMilliSecondsSince1970() {
    return TMW61850NativeJNI.DateTime_GetTimeInMilliSecondsSince1970(swigCPtr, this);
  }

  public void SetTimeFromMilliSecondsSince1970(long numMilliSecondsSince1970) {
    TMW61850NativeJNI.DateTime_SetTimeFromMilliSecondsSince1970(swigCPtr, this, numMilliSecondsSince1970);
  }

  /**
   * Both constants use the no-argument constructor, so Unspecified is 0 and NumberOfBits is 1,
   * with the same lookup and counter scheme as the top-level enums.
   */
  public enum BitsOfAccuracyMask {
    Unspecified,
    NumberOfBits;

    public final int swigValue() {
      return swigValue;
    }

    public static BitsOfAccuracyMask swigToEnum(int swigValue) {
      BitsOfAccuracyMask[] swigValues = BitsOfAccuracyMask.class.getEnumConstants();
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (BitsOfAccuracyMask swigEnum : swigValues)
        if (swigEnum.swigValue == swigValue)
          return swigEnum;
      throw new IllegalArgumentException("No enum " + BitsOfAccuracyMask.class + " with value " + swigValue);
    }

    @SuppressWarnings("unused")
    private BitsOfAccuracyMask() {
      this.swigValue = SwigNext.next++;
    }

    @SuppressWarnings("unused")
    private BitsOfAccuracyMask(int swigValue) {
      this.swigValue = swigValue;
      SwigNext.next = swigValue+1;
    }

    @SuppressWarnings("unused")
    private BitsOfAccuracyMask(BitsOfAccuracyMask swigEnum) {
      this.swigValue = swigEnum.swigValue;
      SwigNext.next = this.swigValue+1;
    }

    private final int swigValue;

    private static class SwigNext {
      private static int next = 0;
    }
  }


}
