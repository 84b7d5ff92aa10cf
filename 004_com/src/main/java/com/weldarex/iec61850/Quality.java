/*
 * Wraps a native quality descriptor built on BitString. It has getter and setter pairs for
 * validity, detail flags, source, test and operator-blocked state, plus conversion to and from a
 * string. Objects made by the two public constructors own their native copy, so delete or finalize
 * frees it. Delete frees the Quality object first, then runs the BitString delete with ownership
 * already cleared. The validity and source setters take no argument, while the other flag setters
 * take a boolean.
 */
package com.weldarex.iec61850;

public class Quality extends BitString {
  /**
   * Address as a Quality. The BitString base receives the address converted by Quality_SWIGUpcast.
   */
  private transient long swigCPtr;
  
  protected Quality(long cPtr, boolean cMemoryOwn) {
    super(TMW61850NativeJNI.Quality_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(Quality obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }
  
  /**
   * Clears the shared ownership flag before super.delete runs, so the native object is released
   * once, through delete_Quality.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_Quality(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }
  
  
  /*
   * Gets the quality of this Quality object as a string
   *
   * @return the string representation of the quality of the Quality object
   */
  public String GetQualityAsString() {
  	// The one-slot array is an output parameter filled by the native call. The String that
  	// GetQualityAsStringEx returns is ignored, and the result is null if the slot is never
  	// written.
  	String[] value = new String[1];
  	GetQualityAsStringEx(value);
  	return value[0];
  }

  public Quality() {
    // Allocates a fresh native Quality and marks this wrapper as its owner.
    this(TMW61850NativeJNI.new_Quality__SWIG_0(), true);
  }

  public Quality(Quality that) {
    // The source is passed by handle, so a null source reaches the native side as 0. The new
    // object owns its own native copy.
    this(TMW61850NativeJNI.new_Quality__SWIG_1(Quality.getCPtr(that), that), true);
  }

  public boolean IsValidityGood() {
    return TMW61850NativeJNI.Quality_IsValidityGood(swigCPtr, this);
  }

  /**
   * Takes no argument, unlike the boolean flag setters further down. Each validity setter is a
   * separate native call named for one state.
   */
  public void SetValidityGood() {
    TMW61850NativeJNI.Quality_SetValidityGood(swigCPtr, this);
  }

  public boolean IsValidityInvalid() {
    return TMW61850NativeJNI.Quality_IsValidityInvalid(swigCPtr, this);
  }

  public void SetValidityInvalid() {
    TMW61850NativeJNI.Quality_SetValidityInvalid(swigCPtr, this);
  }

  public boolean IsValidityReserved() {
    return TMW61850NativeJNI.Quality_IsValidityReserved(swigCPtr, this);
  }

  public void SetValidityReserved() {
    TMW61850NativeJNI.Quality_SetValidityReserved(swigCPtr, this);
  }

  public boolean IsValidityQuestionable() {
    return TMW61850NativeJNI.Quality_IsValidityQuestionable(swigCPtr, this);
  }

  public void SetValidityQuestionable() {
    TMW61850NativeJNI.Quality_SetValidityQuestionable(swigCPtr, this);
  }

  public boolean IsOverflow() {
    return TMW61850NativeJNI.Quality_IsOverflow(swigCPtr, this);
  }

  /**
   * The boolean is passed straight through, so the same call both sets and clears the flag.
   */
  public void SetOverflow(boolean value) {
    TMW61850NativeJNI.Quality_SetOverflow(swigCPtr, this, value);
  }

  public boolean IsOutOfRange() {
    return TMW61850NativeJNI.Quality_IsOutOfRange(swigCPtr, this);
  }

  public void SetOutOfRange(boolean value) {
    TMW61850NativeJNI.Quality_SetOutOfRange(swigCPtr, this, value);
  }

  public boolean IsBadReference() {
    return TMW61850NativeJNI.Quality_IsBadReference(swigCPtr, this);
  }

  public void SetBadReference(boolean value) {
    TMW61850NativeJNI.Quality_SetBadReference(swigCPtr, this, value);
  }

  public boolean IsOscillatory() {
    return TMW61850NativeJNI.Quality_IsOscillatory(swigCPtr, this);
  }

  public void SetOscillatory(boolean value) {
    TMW61850NativeJNI.Quality_SetOscillatory(swigCPtr, this, value);
  }

  public boolean IsFailure() {
    return TMW61850NativeJNI.Quality_IsFailure(swigCPtr, this);
  }

  public void SetFailure(boolean value) {
    TMW61850NativeJNI.Quality_SetFailure(swigCPtr, this, value);
  }

  public boolean IsOldData() {
    return TMW61850NativeJNI.Quality_IsOldData(swigCPtr, this);
  }

  public void SetOldData(boolean value) {
    TMW61850NativeJNI.Quality_SetOldData(swigCPtr, this, value);
  }

  public boolean IsInconsistent() {
    return TMW61850NativeJNI.Quality_IsInconsistent(swigCPtr, this);
  }

  public void SetInconsistent(boolean value) {
    TMW61850NativeJNI.Quality_SetInconsistent(swigCPtr, this, value);
  }

  public boolean IsInaccurate() {
    return TMW61850NativeJNI.Quality_IsInaccurate(swigCPtr, this);
  }

  public void SetInaccurate(boolean value) {
    TMW61850NativeJNI.Quality_SetInaccurate(swigCPtr, this, value);
  }

  public boolean IsSourceProcess() {
    return TMW61850NativeJNI.Quality_IsSourceProcess(swigCPtr, this);
  }

  /**
   * Like the validity setters, the source setters take no argument. Each names the source state it
   * sets.
   */
  public void SetSourceProcess() {
    TMW61850NativeJNI.Quality_SetSourceProcess(swigCPtr, this);
  }

  public boolean IsSourceSubstituted() {
    return TMW61850NativeJNI.Quality_IsSourceSubstituted(swigCPtr, this);
  }

  public void SetSourceSubstituted() {
    TMW61850NativeJNI.Quality_SetSourceSubstituted(swigCPtr, this);
  }

  public boolean IsTest() {
    return TMW61850NativeJNI.Quality_IsTest(swigCPtr, this);
  }

  public void SetTest(boolean value) {
    TMW61850NativeJNI.Quality_SetTest(swigCPtr, this, value);
  }

  public boolean IsOperatorBlocked() {
    return TMW61850NativeJNI.Quality_IsOperatorBlocked(swigCPtr, this);
  }

  public void SetOperatorBlocked(boolean value) {
    TMW61850NativeJNI.Quality_SetOperatorBlocked(swigCPtr, this, value);
  }

  public void Clear() {
    TMW61850NativeJNI.Quality_Clear(swigCPtr, this);
  }

  private String GetQualityAsStringEx(String[] strQuality) {
    return TMW61850NativeJNI.Quality_GetQualityAsStringEx(swigCPtr, this, strQuality);
  }

  /**
   * Returns the native boolean unchanged. A false return is the only failure signal, since nothing
   * is thrown here.
   */
  public boolean SetQualityFromString(String strQuality) {
    return TMW61850NativeJNI.Quality_SetQualityFromString(swigCPtr, this, strQuality);
  }

}
