/*
 * Wraps a date-time object that lives in native memory and is reached through the address held in
 * swigCPtr. Every getter and setter passes that address and this to a matching static call on
 * TMW61850NativeJNI, so all state is kept on the native side. The ownership flag decides whether
 * delete frees the native object, and finalize calls delete as a fallback. BitsOfAccuracyMask
 * converts between enum constants and the int codes the native calls use. String output comes back
 * through a one-element array that the native call fills.
 */
package com.weldarex.iec61850;

public class DateTime {

  /**
   * Native address of the wrapped object. Zero means no object is attached or it has been
   * released. After delete, later calls pass 0 to the native side.
   */
  private transient long swigCPtr;

  /**
   * True only when this wrapper must free the native object. The public constructors always set
   * it.
   */
  protected transient boolean swigCMemOwn;

  protected DateTime(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Returns 0 for a null wrapper, so native calls receive a zero address instead of the caller
   * hitting a NullPointerException.
   */
  protected static long getCPtr(DateTime obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @Override
  protected void finalize() {
    // Frees owned native memory if the caller never called delete. This relies on delete being
    // safe to repeat.
    delete();
  }

  /**
   * Synchronized and safe to call more than once. The flag is cleared before the native free, so a
   * later call (for example from finalize) cannot free the same object twice. The address is
   * zeroed even when not owned, so the wrapper stops using it.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_DateTime(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Codes are assigned in declaration order by the SwigNext counter: Unspecified is 0 and
   * NumberOfBits is 1.
   */
  public enum BitsOfAccuracyMask {
    Unspecified,
    NumberOfBits;
    public final int swigValue() {
      return swigValue;
    }

    /**
     * Fast path: when a code equals an ordinal, the array is indexed directly, so 1 gives
     * NumberOfBits. Otherwise it scans all constants. An unknown code throws
     * IllegalArgumentException.
     */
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
      // Takes the current counter value, then advances it by one.
      this.swigValue = SwigNext.next++;
    }

    @SuppressWarnings("unused")
    private BitsOfAccuracyMask(int swigValue) {
      this.swigValue = swigValue;
      // Resets the counter so that the next implicitly numbered constant gets swigValue plus one.
      SwigNext.next = swigValue+1;
    }

    @SuppressWarnings("unused")
    private BitsOfAccuracyMask(BitsOfAccuracyMask swigEnum) {
      // Reuses another constant's code and continues the counter after it.
      this.swigValue = swigEnum.swigValue;
      SwigNext.next = this.swigValue+1;
    }

    private final int swigValue;

    /**
     * The counter sits in a nested class because enum constructors may not read the enum's own
     * non-constant static fields.
     */
    private static class SwigNext {
      private static int next = 0;
    }
  }

  public String GetDateTimeAsString(boolean quality) {
    // The one-element array is the out-parameter that the native call fills. The string returned
    // by GetDateTimeAsStringEx is ignored here.
    String[] value = new String[1];
    GetDateTimeAsStringEx(value, quality);
    return value[0];
  }

  public DateTime() {
    // Creates a new native object that this wrapper owns.
    this(TMW61850NativeJNI.new_DateTime__SWIG_0(), true);
  }

  public DateTime(DateTime that) {
    // Passes the source's native address; a null source gives 0. The new native object is owned by
    // this wrapper.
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
   * All fields are forwarded in one native call with no range check on the Java side.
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

  public DateTime.BitsOfAccuracyMask GetBitsOfAccuracyMask() {
    // Converts the native int through swigToEnum, which throws on a code matching no constant.
    return DateTime.BitsOfAccuracyMask.swigToEnum(TMW61850NativeJNI.DateTime_GetBitsOfAccuracyMask(swigCPtr, this));
  }

  public void SetBitsOfAccuracyMask(DateTime.BitsOfAccuracyMask mask) {
    // A null mask throws NullPointerException before any native call.
    TMW61850NativeJNI.DateTime_SetBitsOfAccuracyMask(swigCPtr, this, mask.swigValue());
  }

  public int GetBitsOfAccuracy() {
    return TMW61850NativeJNI.DateTime_GetBitsOfAccuracy(swigCPtr, this);
  }

  /**
   * Note the lowercase "of", which differs from GetBitsOfAccuracy.
   */
  public void SetBitsofAccuracy(int numBits) {
    TMW61850NativeJNI.DateTime_SetBitsofAccuracy(swigCPtr, this, numBits);
  }

  public boolean GetBitsOfAccuracyUnspecified() {
    return TMW61850NativeJNI.DateTime_GetBitsOfAccuracyUnspecified(swigCPtr, this);
  }

  /**
   * Writes the text into returnedValue[0] and also returns the native call's result.
   */
  private String GetDateTimeAsStringEx(String[] returnedValue, boolean includeQuality) {
    return TMW61850NativeJNI.DateTime_GetDateTimeAsStringEx(swigCPtr, this, returnedValue, includeQuality);
  }

  public boolean SetDateTimeFromString(String strDateTime) {
    return TMW61850NativeJNI.DateTime_SetDateTimeFromString(swigCPtr, this, strDateTime);
  }

  public long GetTimeInMilliSecondsSince1970() {
    // Returns a millisecond count as a long, the same unit that SetTimeFromMilliSecondsSince1970
    // takes.
    return TMW61850NativeJNI.DateTime_GetTimeInMilliSecondsSince1970(swigCPtr, this);
  }

  public void SetTimeFromMilliSecondsSince1970(long numMilliSecondsSince1970) {
    TMW61850NativeJNI.DateTime_SetTimeFromMilliSecondsSince1970(swigCPtr, this, numMilliSecondsSince1970);
  }

}
