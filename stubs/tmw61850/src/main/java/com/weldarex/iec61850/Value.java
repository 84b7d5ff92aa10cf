// Stand-in for the TMW IEC 61850 client library (com.weldarex.iec61850), which no registry serves.
package com.weldarex.iec61850;

/** A typed MMS value; the setters accept only values of the value's own type. */
public class Value {
  private final Type type;
  private final long typeSize;
  private Object value;

  Value(Type type, long typeSize) {
    this.type = type;
    this.typeSize = typeSize;
  }

  public Type GetType() {
    return type;
  }

  /** The size in bits of integer, unsigned and float values. */
  public long GetTypeSize() {
    return typeSize;
  }

  public boolean GetBooleanValue() {
    return Boolean.TRUE.equals(value);
  }

  public int GetIntValue() {
    return value instanceof Long ? ((Long) value).intValue() : 0;
  }

  public long GetInt64Value() {
    return value instanceof Long ? (Long) value : 0L;
  }

  public long GetUIntValue() {
    return value instanceof Long ? (Long) value : 0L;
  }

  public double GetDoubleValue() {
    return value instanceof Double ? (Double) value : 0.0;
  }

  public String GetStringValue() {
    return value instanceof String ? (String) value : "";
  }

  public DateTime GetDateTime() {
    return value instanceof DateTime ? new DateTime((DateTime) value) : new DateTime();
  }

  public ByteArray GetOctetStringValue() {
    return value instanceof ByteArray ? (ByteArray) value : ByteArray.makeNewUcharArray();
  }

  public BitString GetBitStringValue() {
    return value instanceof BitString ? (BitString) value : null;
  }

  public String GetValueAsString() {
    if (value instanceof BitString) return ((BitString) value).AsString();
    if (value instanceof DateTime) return String.valueOf(((DateTime) value).GetTimeInMilliSecondsSince1970());
    return String.valueOf(value);
  }

  boolean set(Type expected, Object v) {
    if (type != expected && !(expected == Type.STRING && type == Type.MMSSTRING)
        && !(expected == Type.STRING && type == Type.GENERALTIME)
        && !(expected == Type.UTCTIME && type == Type.BINARYTIME)) {
      return false;
    }
    value = v;
    return true;
  }

  public enum Type {
    UNKNOWN, ARRAY, STRUCT, BOOLEAN, BITSTRING, INTEGER, UNSIGNED, FLOAT, OCTETSTRING, STRING,
    GENERALTIME, BINARYTIME, MMSSTRING, UTCTIME
  }
}
