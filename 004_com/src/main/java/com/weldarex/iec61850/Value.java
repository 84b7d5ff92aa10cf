/*
 * Wraps a native value object that is reached through a long pointer. Its typed getters, setters
 * and type tests forward that pointer and the wrapper itself through the JNI bridge. A Value
 * either allocates a native value that it owns, or adopts a pointer together with a flag that says
 * whether it owns it. delete, which finalize also runs, frees only owned objects and then zeroes
 * the pointer. Accessors that return a BitString, Quality, DateTime, ByteArray or EnumType wrap
 * the returned pointer without taking ownership, and the nested Type enum translates between Java
 * constants and the integer codes the native side uses.
 */
package com.weldarex.iec61850;

public class Value {
   /**
    * Address of the native object; it becomes 0 once delete has run.
    */
   private transient long swigCPtr;
   /**
    * True only while this wrapper must free the native object; it is cleared before freeing so the
    * free happens at most once.
    */
   protected transient boolean swigCMemOwn;

   /**
    * Adopts an existing native pointer; with cMemoryOwn false, as ValueArray.getAt and the
    * accessors below use, delete forgets the pointer but never frees it.
    */
   protected Value(long cPtr, boolean cMemoryOwn) {
      this.swigCMemOwn = cMemoryOwn;
      this.swigCPtr = cPtr;
   }

   /**
    * Pointer extraction that tolerates null, used when another Value is passed to native calls; a
    * null argument becomes a 0 pointer instead of throwing.
    */
   protected static long getCPtr(Value obj) {
      return obj == null?0L:obj.swigCPtr;
   }

   /**
    * Lets garbage collection release an owned native object when delete was never called; because
    * delete zeroes the pointer, running it again here does nothing.
    */
   protected void finalize() {
      this.delete();
   }

   /**
    * Synchronized so that a finalizer and an explicit call cannot both see an owned, non-zero
    * pointer and free it twice.
    */
   public synchronized void delete() {
      if(this.swigCPtr != 0L) {
         if(this.swigCMemOwn) {
            // Ownership is dropped before the native free, so any later call on this thread or
            // another skips the free.
            this.swigCMemOwn = false;
            TMW61850NativeJNI.delete_Value(this.swigCPtr);
         }

         // Non-owning wrappers also forget the pointer here, so after delete every accessor passes
         // 0 to the native side.
         this.swigCPtr = 0L;
      }

   }

   /**
    * The one-element array is an out-parameter that the native call fills. The boolean result is
    * ignored, so the method returns whatever is in value[0], which stays null if nothing was
    * written.
    */
   public String GetValueAsString() {
      String[] value = new String[1];
      this.GetValueAsStringEx(value);
      return value[0];
   }

   /**
    * Allocates a native value of the given type that this wrapper owns; the enum's integer code
    * crosses to native, e.g. 133 for INTEGER.
    */
   public Value(Value.Type type, int size) {
      this(TMW61850NativeJNI.new_Value__SWIG_0(type.swigValue(), size), true);
   }

   public Value() {
      this(TMW61850NativeJNI.new_Value__SWIG_1(), true);
   }

   /**
    * Creates a new owned native value from that's pointer; passing null sends a 0 pointer.
    */
   public Value(Value that) {
      this(TMW61850NativeJNI.new_Value__SWIG_2(getCPtr(that), that), true);
   }

   public void CopyValue(Value that) {
      // Each native call passes the wrapper itself next to its pointer, which keeps the wrapper
      // reachable, and so not finalized, while the call runs.
      TMW61850NativeJNI.Value_CopyValue(this.swigCPtr, this, getCPtr(that), that);
   }

   public boolean IsNull() {
      return TMW61850NativeJNI.Value_IsNull(this.swigCPtr, this);
   }

   public boolean HasValue() {
      return TMW61850NativeJNI.Value_HasValue(this.swigCPtr, this);
   }

   public boolean CanConvertTo(Value.Type type) {
      // The target type travels as its integer code, e.g. 135 for FLOAT.
      return TMW61850NativeJNI.Value_CanConvertTo(this.swigCPtr, this, type.swigValue());
   }

   public boolean IsEnum() {
      return TMW61850NativeJNI.Value_IsEnum(this.swigCPtr, this);
   }

   public boolean IsValueBoolean() {
      return TMW61850NativeJNI.Value_IsValueBoolean(this.swigCPtr, this);
   }

   public boolean IsValueDateTime() {
      return TMW61850NativeJNI.Value_IsValueDateTime(this.swigCPtr, this);
   }

   public boolean IsValueQuality() {
      return TMW61850NativeJNI.Value_IsValueQuality(this.swigCPtr, this);
   }

   public boolean IsValueInteger() {
      return TMW61850NativeJNI.Value_IsValueInteger(this.swigCPtr, this);
   }

   public boolean IsValueUnsignedInteger() {
      return TMW61850NativeJNI.Value_IsValueUnsignedInteger(this.swigCPtr, this);
   }

   public boolean IsValueString() {
      return TMW61850NativeJNI.Value_IsValueString(this.swigCPtr, this);
   }

   public boolean IsValueDouble() {
      return TMW61850NativeJNI.Value_IsValueDouble(this.swigCPtr, this);
   }

   public boolean IsValueOctet() {
      return TMW61850NativeJNI.Value_IsValueOctet(this.swigCPtr, this);
   }

   public boolean IsValueBitString() {
      return TMW61850NativeJNI.Value_IsValueBitString(this.swigCPtr, this);
   }

   public boolean IsStruct() {
      return TMW61850NativeJNI.Value_IsStruct(this.swigCPtr, this);
   }

   public boolean IsArray() {
      return TMW61850NativeJNI.Value_IsArray(this.swigCPtr, this);
   }

   public boolean IsValueAnalog() {
      return TMW61850NativeJNI.Value_IsValueAnalog(this.swigCPtr, this);
   }

   public int GetArrayIndex() {
      return TMW61850NativeJNI.Value_GetArrayIndex(this.swigCPtr, this);
   }

   public void SetArrayIndex(int index) {
      TMW61850NativeJNI.Value_SetArrayIndex(this.swigCPtr, this, index);
   }

   public Value.Type GetType() {
      // Maps the native integer back through Type.swigToEnum, which throws
      // IllegalArgumentException for a code that no constant carries.
      return Value.Type.swigToEnum(TMW61850NativeJNI.Value_GetType(this.swigCPtr, this));
   }

   public void SetType(Value.Type type, int typeSize) {
      TMW61850NativeJNI.Value_SetType(this.swigCPtr, this, type.swigValue(), typeSize);
   }

   public String GetTypeAsXMLString() {
      return TMW61850NativeJNI.Value_GetTypeAsXMLString(this.swigCPtr, this);
   }

   public long GetTypeSize() {
      return TMW61850NativeJNI.Value_GetTypeSize(this.swigCPtr, this);
   }

   public long GetSize() {
      return TMW61850NativeJNI.Value_GetSize(this.swigCPtr, this);
   }

   public boolean GetBooleanValue() {
      return TMW61850NativeJNI.Value_GetBooleanValue(this.swigCPtr, this);
   }

   public boolean SetBooleanValue(int val) {
      return TMW61850NativeJNI.Value_SetBooleanValue(this.swigCPtr, this, val);
   }

   public int GetIntValue() {
      return TMW61850NativeJNI.Value_GetIntValue(this.swigCPtr, this);
   }

   public boolean SetIntValue(int val) {
      return TMW61850NativeJNI.Value_SetIntValue(this.swigCPtr, this, val);
   }

   public long GetInt64Value() {
      return TMW61850NativeJNI.Value_GetInt64Value(this.swigCPtr, this);
   }

   public boolean SetInt64Value(long val) {
      return TMW61850NativeJNI.Value_SetInt64Value(this.swigCPtr, this, val);
   }

   public long GetUIntValue() {
      return TMW61850NativeJNI.Value_GetUIntValue(this.swigCPtr, this);
   }

   public boolean SetUIntValue(long val) {
      return TMW61850NativeJNI.Value_SetUIntValue(this.swigCPtr, this, val);
   }

   public double GetDoubleValue() {
      return TMW61850NativeJNI.Value_GetDoubleValue(this.swigCPtr, this);
   }

   public boolean SetDoubleValue(double val) {
      return TMW61850NativeJNI.Value_SetDoubleValue(this.swigCPtr, this, val);
   }

   public String GetStringValue() {
      return TMW61850NativeJNI.Value_GetStringValue(this.swigCPtr, this);
   }

   public boolean SetStringValue(String value) {
      return TMW61850NativeJNI.Value_SetStringValue__SWIG_0(this.swigCPtr, this, value);
   }

   public boolean SetStringValue(String value, int numBytes) {
      return TMW61850NativeJNI.Value_SetStringValue__SWIG_1(this.swigCPtr, this, value, numBytes);
   }

   public ByteArray GetOctetStringValue() {
      long cPtr = TMW61850NativeJNI.Value_GetOctetStringValue(this.swigCPtr, this);
      // A 0 pointer maps to null; any other pointer gets a non-owning wrapper, so deleting or
      // collecting that wrapper frees nothing.
      return cPtr == 0L?null:new ByteArray(cPtr, false);
   }

   public boolean SetOctetStringValue(ByteArray value) {
      // ByteArray.getCPtr turns a null argument into a 0 pointer rather than throwing here.
      return TMW61850NativeJNI.Value_SetOctetStringValue__SWIG_0(this.swigCPtr, this, ByteArray.getCPtr(value), value);
   }

   public boolean SetOctetStringValue(String value, int numBytes) {
      return TMW61850NativeJNI.Value_SetOctetStringValue__SWIG_1(this.swigCPtr, this, value, numBytes);
   }

   public ByteArray GetOctetStringValueRaw() {
      long cPtr = TMW61850NativeJNI.Value_GetOctetStringValueRaw(this.swigCPtr, this);
      // Same null and non-owning rule as GetOctetStringValue, applied to the raw getter's pointer.
      return cPtr == 0L?null:new ByteArray(cPtr, false);
   }

   public BitString GetBitStringValue() {
      long cPtr = TMW61850NativeJNI.Value_GetBitStringValue__SWIG_0(this.swigCPtr, this);
      // This overload returns a non-owning wrapper or null. The overload below instead hands the
      // given BitString's pointer to native and reports only a boolean.
      return cPtr == 0L?null:new BitString(cPtr, false);
   }

   public boolean GetBitStringValue(BitString bitString) {
      return TMW61850NativeJNI.Value_GetBitStringValue__SWIG_1(this.swigCPtr, this, BitString.getCPtr(bitString), bitString);
   }

   public boolean SetBitStringValue(BitString bitString) {
      return TMW61850NativeJNI.Value_SetBitStringValue(this.swigCPtr, this, BitString.getCPtr(bitString), bitString);
   }

   public Quality GetQualityValue() {
      long cPtr = TMW61850NativeJNI.Value_GetQualityValue__SWIG_0(this.swigCPtr, this);
      // Returns a non-owning Quality wrapper, or null for a 0 pointer; the overload that takes a
      // Quality returns just the native boolean.
      return cPtr == 0L?null:new Quality(cPtr, false);
   }

   public boolean GetQualityValue(Quality quality) {
      return TMW61850NativeJNI.Value_GetQualityValue__SWIG_1(this.swigCPtr, this, Quality.getCPtr(quality), quality);
   }

   public boolean SetQualityValue(Quality quality) {
      return TMW61850NativeJNI.Value_SetQualityValue(this.swigCPtr, this, Quality.getCPtr(quality), quality);
   }

   public DateTime GetDateTime() {
      long cPtr = TMW61850NativeJNI.Value_GetDateTime__SWIG_0(this.swigCPtr, this);
      // Returns a non-owning DateTime wrapper, or null for a 0 pointer; freeing it stays with
      // whoever owns the native object.
      return cPtr == 0L?null:new DateTime(cPtr, false);
   }

   public boolean GetDateTime(DateTime dateTime) {
      return TMW61850NativeJNI.Value_GetDateTime__SWIG_1(this.swigCPtr, this, DateTime.getCPtr(dateTime), dateTime);
   }

   public boolean SetDateTime(DateTime dateTime) {
      return TMW61850NativeJNI.Value_SetDateTime(this.swigCPtr, this, DateTime.getCPtr(dateTime), dateTime);
   }

   /**
    * Private, and called only by GetValueAsString, which hides the array out-parameter from
    * callers.
    */
   private boolean GetValueAsStringEx(String[] strValue) {
      return TMW61850NativeJNI.Value_GetValueAsStringEx(this.swigCPtr, this, strValue);
   }

   public boolean SetValueFromString(String stringValue) {
      return TMW61850NativeJNI.Value_SetValueFromString(this.swigCPtr, this, stringValue);
   }

   public void SetIsEnum(boolean isEnum) {
      TMW61850NativeJNI.Value_SetIsEnum(this.swigCPtr, this, isEnum);
   }

   public EnumType GetEnumType() {
      long cPtr = TMW61850NativeJNI.Value_GetEnumType(this.swigCPtr, this);
      // Returns a non-owning EnumType wrapper, or null when the native side returns 0.
      return cPtr == 0L?null:new EnumType(cPtr, false);
   }

   public void ClearValue() {
      TMW61850NativeJNI.Value_ClearValue(this.swigCPtr, this);
   }

   /**
    * The constants carry fixed native codes rather than their ordinals; only UNKNOWN has a code,
    * 0, equal to its ordinal.
    */
   public static enum Type {
      UNKNOWN(0),
      ARRAY(161),
      STRUCT(162),
      BOOLEAN(131),
      BITSTRING(132),
      INTEGER(133),
      UNSIGNED(134),
      FLOAT(135),
      OCTETSTRING(137),
      STRING(138),
      GENERALTIME(139),
      BINARYTIME(140),
      OBJID(143),
      MMSSTRING(144),
      UTCTIME(145);

      private final int swigValue;

      public final int swigValue() {
         return this.swigValue;
      }

      public static Value.Type swigToEnum(int swigValue) {
         Value.Type[] swigValues = Value.Type.class.getEnumConstants();
         // Fast path for a code that equals a constant's position. With these codes only 0
         // (UNKNOWN) takes it, since every other code is 131 or more and there are 15 constants.
         if(swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue) {
            return swigValues[swigValue];
         } else {
            Value.Type[] candidates = swigValues;
            int count = swigValues.length;

            // Linear scan. For 133 it passes UNKNOWN through BITSTRING and returns INTEGER at
            // position 5. For 1, position 1 holds ARRAY (161), the scan finds nothing, and the
            // exception below is thrown.
            for(int index = 0; index < count; ++index) {
               Value.Type swigEnum = candidates[index];
               if(swigEnum.swigValue == swigValue) {
                  return swigEnum;
               }
            }

            throw new IllegalArgumentException("No enum " + Value.Type.class + " with value " + swigValue);
         }
      }

      private Type() {
         this.swigValue = Value.Type.SwigNext.next++;
      }

      private Type(int swigValue) {
         this.swigValue = swigValue;
         // Moves the shared counter past this code, so a constant without a code following UTCTIME
         // would get 146.
         Value.Type.SwigNext.next = swigValue + 1;
      }

      private Type(Value.Type swigEnum) {
         this.swigValue = swigEnum.swigValue;
         Value.Type.SwigNext.next = this.swigValue + 1;
      }

      /**
       * The counter sits in a holder class because an enum constructor may not read the enum's own
       * non-constant static fields, which are set only after the constants are built.
       */
      private static class SwigNext {
         private static int next = 0;
      }
   }
}
