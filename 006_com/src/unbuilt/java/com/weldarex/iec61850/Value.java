/*
 * Wraps a native typed data value: Java keeps only a pointer and an ownership flag, and every
 * query, conversion and accessor forwards to TMW61850NativeJNI. Each public constructor creates an
 * owned native value, built from a type and size, empty, or copied from another Value, which
 * delete() or finalize() frees once. Type predicates and GetType report what is held, typed
 * getters read it, and setters return the native call's boolean. Object getters wrap native
 * objects without owning them, while the overloads that take an argument fill a wrapper the caller
 * supplies.
 */
package com.weldarex.iec61850;

public class Value {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected Value(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Lets a null argument, such as the copy constructor's that, reach native code as pointer 0
   * instead of throwing in Java.
   */
  protected static long getCPtr(Value obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Clearing the flag before delete_Value keeps a repeated or concurrent call from freeing twice.
   * Zeroing the pointer makes every later call a no-op.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_Value(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * A one-element array serves as an out-parameter that the native call fills. The boolean
   * returned by GetValueAsStringEx is not checked, and if the slot is left unset the method
   * returns null.
   */
  public String GetValueAsString() {
  	String value[] = new String [1];
  	this.GetValueAsStringEx(value);
  	return value[0];
  }

  /**
   * Every public constructor passes true, so the new wrapper owns its native value and delete() or
   * finalize() frees it.
   */
  public Value(Value.Type type, int size) {
    this(TMW61850NativeJNI.new_Value__SWIG_0(type.swigValue(), size), true);
  }

  public Value() {
    this(TMW61850NativeJNI.new_Value__SWIG_1(), true);
  }

  public Value(Value that) {
    this(TMW61850NativeJNI.new_Value__SWIG_2(Value.getCPtr(that), that), true);
  }

  /**
   * Writes that's contents into this existing native value, unlike the copy constructor, which
   * allocates a new one.
   */
  public void CopyValue(Value that) {
    TMW61850NativeJNI.Value_CopyValue(swigCPtr, this, Value.getCPtr(that), that);
  }

  public boolean IsNull() {
    return TMW61850NativeJNI.Value_IsNull(swigCPtr, this);
  }

  public boolean HasValue() {
    return TMW61850NativeJNI.Value_HasValue(swigCPtr, this);
  }

  public boolean CanConvertTo(Value.Type type) {
    return TMW61850NativeJNI.Value_CanConvertTo(swigCPtr, this, type.swigValue());
  }

  public boolean IsEnum() {
    return TMW61850NativeJNI.Value_IsEnum(swigCPtr, this);
  }
  
  public boolean IsValueBoolean() {
    return TMW61850NativeJNI.Value_IsValueBoolean(swigCPtr, this);
  }

  public boolean IsValueDateTime() {
    return TMW61850NativeJNI.Value_IsValueDateTime(swigCPtr, this);
  }

  public boolean IsValueQuality() {
    return TMW61850NativeJNI.Value_IsValueQuality(swigCPtr, this);
  }
  
  public boolean IsValueInteger() {
    return TMW61850NativeJNI.Value_IsValueInteger(swigCPtr, this);
  }
  
  public boolean IsValueUnsignedInteger() {
    return TMW61850NativeJNI.Value_IsValueUnsignedInteger(swigCPtr, this);
  }
  
  public boolean IsValueString() {
    return TMW61850NativeJNI.Value_IsValueString(swigCPtr, this);
  }
  
  public boolean IsValueDouble() {
    return TMW61850NativeJNI.Value_IsValueDouble(swigCPtr, this);
  }
  
  public boolean IsValueOctet() {
    return TMW61850NativeJNI.Value_IsValueOctet(swigCPtr, this);
  }
  
  public boolean IsValueBitString() {
    return TMW61850NativeJNI.Value_IsValueBitString(swigCPtr, this);
  }
  
  public boolean IsStruct() {
    return TMW61850NativeJNI.Value_IsStruct(swigCPtr, this);
  }
  
  public boolean IsArray() {
    return TMW61850NativeJNI.Value_IsArray(swigCPtr, this);
  }
  
  public boolean IsValueAnalog() {
    return TMW61850NativeJNI.Value_IsValueAnalog(swigCPtr, this);
  }

  public int GetArrayIndex() {
    return TMW61850NativeJNI.Value_GetArrayIndex(swigCPtr, this);
  }

  public void SetArrayIndex(int index) {
    TMW61850NativeJNI.Value_SetArrayIndex(swigCPtr, this, index);
  }

  /**
   * The native code goes back through Type.swigToEnum, so a code that matches no listed constant
   * throws IllegalArgumentException here.
   */
  public Value.Type GetType() {
    return Value.Type.swigToEnum(TMW61850NativeJNI.Value_GetType(swigCPtr, this));
  }

  public void SetType(Value.Type type, int typeSize) {
    TMW61850NativeJNI.Value_SetType(swigCPtr, this, type.swigValue(), typeSize);
  }

  public String GetTypeAsXMLString() {
    return TMW61850NativeJNI.Value_GetTypeAsXMLString(swigCPtr, this);
  }

  public long GetTypeSize() {
    return TMW61850NativeJNI.Value_GetTypeSize(swigCPtr, this);
  }

  public long GetSize() {
    return TMW61850NativeJNI.Value_GetSize(swigCPtr, this);
  }
  
  public boolean GetBooleanValue() {
    return TMW61850NativeJNI.Value_GetBooleanValue(swigCPtr, this);
  }
  
  /**
   * Takes an int rather than a boolean and forwards it unchanged.
   */
  public boolean SetBooleanValue(int val) {
    return TMW61850NativeJNI.Value_SetBooleanValue(swigCPtr, this, val);
  }
  
  public int GetIntValue() {
    return TMW61850NativeJNI.Value_GetIntValue(swigCPtr, this);
  }

  public boolean SetIntValue(int val) {
    return TMW61850NativeJNI.Value_SetIntValue(swigCPtr, this, val);
  }

  public long GetInt64Value() {
    return TMW61850NativeJNI.Value_GetInt64Value(swigCPtr, this);
  }
  
  public boolean SetInt64Value(long val) {
    return TMW61850NativeJNI.Value_SetInt64Value(swigCPtr, this, val);
  }

  public long GetUIntValue() {
    return TMW61850NativeJNI.Value_GetUIntValue(swigCPtr, this);
  }
  
  public boolean SetUIntValue(long val) {
    return TMW61850NativeJNI.Value_SetUIntValue(swigCPtr, this, val);
  }
  
  public double GetDoubleValue() {
    return TMW61850NativeJNI.Value_GetDoubleValue(swigCPtr, this);
  }
  
  public boolean SetDoubleValue(double val) {
    return TMW61850NativeJNI.Value_SetDoubleValue(swigCPtr, this, val);
  }
  
  public String GetStringValue() {
    return TMW61850NativeJNI.Value_GetStringValue(swigCPtr, this);
  }
  
  public boolean SetStringValue(String value) {
    return TMW61850NativeJNI.Value_SetStringValue__SWIG_0(swigCPtr, this, value);
  }

  public boolean SetStringValue(String value, int numBytes) {
    return TMW61850NativeJNI.Value_SetStringValue__SWIG_1(swigCPtr, this, value, numBytes);
  }
  
  public ByteArray GetOctetStringValue() {
    // A 0 pointer becomes null. Otherwise the wrapper is built with cMemoryOwn false, so its
    // delete() only clears its own pointer and never frees the native byte array.
    long cPtr = TMW61850NativeJNI.Value_GetOctetStringValue(swigCPtr, this);
    return (cPtr == 0) ? null : new ByteArray(cPtr, false);
  }
 
  public boolean SetOctetStringValue(ByteArray value) {
    return TMW61850NativeJNI.Value_SetOctetStringValue__SWIG_0(swigCPtr, this, ByteArray.getCPtr(value), value);
  }

  public boolean SetOctetStringValue(String value, int numBytes) {
    return TMW61850NativeJNI.Value_SetOctetStringValue__SWIG_1(swigCPtr, this, value, numBytes);
  }

  public ByteArray GetOctetStringValueRaw() {
    long cPtr = TMW61850NativeJNI.Value_GetOctetStringValueRaw(swigCPtr, this);
    return (cPtr == 0) ? null : new ByteArray(cPtr, false);
  }

  public BitString GetBitStringValue() {
    long cPtr = TMW61850NativeJNI.Value_GetBitStringValue__SWIG_0(swigCPtr, this);
    return (cPtr == 0) ? null : new BitString(cPtr, false);
  }

  /**
   * This overload fills the caller's BitString and returns a boolean, instead of handing back a
   * non-owning wrapper as the no-argument form does.
   */
  public boolean GetBitStringValue(BitString bitString) {
    return TMW61850NativeJNI.Value_GetBitStringValue__SWIG_1(swigCPtr, this, BitString.getCPtr(bitString), bitString);
  }

  public boolean SetBitStringValue(BitString bitString) {
    return TMW61850NativeJNI.Value_SetBitStringValue(swigCPtr, this, BitString.getCPtr(bitString), bitString);
  }

  public Quality GetQualityValue() {
    long cPtr = TMW61850NativeJNI.Value_GetQualityValue__SWIG_0(swigCPtr, this);
    // Same non-owning rule as the octet getters: delete() on the returned Quality never frees
    // native memory.
    return (cPtr == 0) ? null : new Quality(cPtr, false);
  }

  public boolean GetQualityValue(Quality quality) {
    return TMW61850NativeJNI.Value_GetQualityValue__SWIG_1(swigCPtr, this, Quality.getCPtr(quality), quality);
  }

  public boolean SetQualityValue(Quality quality) {
    return TMW61850NativeJNI.Value_SetQualityValue(swigCPtr, this, Quality.getCPtr(quality), quality);
  }

  public DateTime GetDateTime() {
    long cPtr = TMW61850NativeJNI.Value_GetDateTime__SWIG_0(swigCPtr, this);
    return (cPtr == 0) ? null : new DateTime(cPtr, false);
  }

  public boolean GetDateTime(DateTime dateTime) {
    return TMW61850NativeJNI.Value_GetDateTime__SWIG_1(swigCPtr, this, DateTime.getCPtr(dateTime), dateTime);
  }

  public boolean SetDateTime(DateTime dateTime) {
    return TMW61850NativeJNI.Value_SetDateTime(swigCPtr, this, DateTime.getCPtr(dateTime), dateTime);
  }

  /**
   * Private; it is reached only through GetValueAsString, which supplies the one-element array.
   */
  private boolean GetValueAsStringEx(String[] strValue) {
    return TMW61850NativeJNI.Value_GetValueAsStringEx(swigCPtr, this, strValue);
  }

  public boolean SetValueFromString(String stringValue) {
    return TMW61850NativeJNI.Value_SetValueFromString(swigCPtr, this, stringValue);
  }

  public void SetIsEnum(boolean isEnum) {
    TMW61850NativeJNI.Value_SetIsEnum(swigCPtr, this, isEnum);
  }

  public EnumType GetEnumType() {
    long cPtr = TMW61850NativeJNI.Value_GetEnumType(swigCPtr, this);
    // A 0 pointer becomes null; a non-null result is a non-owning EnumType wrapper.
    return (cPtr == 0) ? null : new EnumType(cPtr, false);
  }

  public void ClearValue() {
    TMW61850NativeJNI.Value_ClearValue(swigCPtr, this);
  }

  /**
   * Each code is a single byte: 0x00 for UNKNOWN, 0x83 to 0x91 for the simple kinds, and 0xa1 and
   * 0xa2 for ARRAY and STRUCT. GetType and every Type argument cross the native boundary as these
   * ints.
   */
  public enum Type {
    UNKNOWN(0x00),
    ARRAY(0xa1),
    STRUCT(0xa2),
    BOOLEAN(0x83),
    BITSTRING(0x84),
    INTEGER(0x85),
    UNSIGNED(0x86),
    FLOAT(0x87),
    OCTETSTRING(0x89),
    STRING(0x8a),
    GENERALTIME(0x8b),
    BINARYTIME(0x8c),
    OBJID(0x8f),
    MMSSTRING(0x90),
    UTCTIME(0x91);

    public final int swigValue() {
      return swigValue;
    }

    /**
     * Only UNKNOWN (0 at index 0) takes the index shortcut. Every other code is larger than the
     * 15-constant count and is found by the linear scan, so 0x85 gives INTEGER and 0x88 throws
     * IllegalArgumentException.
     */
    public static Type swigToEnum(int swigValue) {
      Type[] swigValues = Type.class.getEnumConstants();
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (Type swigEnum : swigValues)
        if (swigEnum.swigValue == swigValue)
          return swigEnum;
      throw new IllegalArgumentException("No enum " + Type.class + " with value " + swigValue);
    }

    @SuppressWarnings("unused")
    private Type() {
      this.swigValue = SwigNext.next++;
    }

    @SuppressWarnings("unused")
    private Type(int swigValue) {
      this.swigValue = swigValue;
      // Each constant passes an explicit value, so SwigNext.next only tracks the last value plus
      // one and never assigns a code.
      SwigNext.next = swigValue+1;
    }

    @SuppressWarnings("unused")
    private Type(Type swigEnum) {
      this.swigValue = swigEnum.swigValue;
      SwigNext.next = this.swigValue+1;
    }
    
    private final int swigValue;

    /**
     * A separate holder lets the constructors update the counter, since an enum constructor cannot
     * reach the enum's own non-constant statics.
     */
    private static class SwigNext {
      private static int next = 0;
    }
  }
}
