// Stand-in for the TMW IEC 61850 client library (com.weldarex.iec61850), which no registry serves.
package com.weldarex.iec61850;

/** A data attribute of the model with its functional constraint and current value. */
public class DataAttribute extends Node {
  private final String fc;
  private final Value value;

  DataAttribute(String name, String fc, Value.Type type, long typeSize) {
    super(name);
    this.fc = fc;
    this.value = new Value(type, typeSize);
  }

  @Override
  public i61850NodeType GetNodeType() {
    return i61850NodeType.DataAttribute;
  }

  @Override
  public String GetFC() {
    return fc;
  }

  public boolean IsStruct() {
    return value.GetType() == Value.Type.STRUCT;
  }

  public Value GetValue() {
    return value;
  }

  public Value.Type GetType() {
    return value.GetType();
  }

  public long GetTypeSize() {
    return value.GetTypeSize();
  }

  public BitString GetBitStringValue() {
    return value.GetBitStringValue();
  }

  /** The quality attribute (q) beside this one in its data object, or null. */
  public DataAttribute GetMappedQuality() {
    return sibling("q");
  }

  /** The time stamp attribute (t) beside this one in its data object, or null. */
  public DataAttribute GetMappedTimestamp() {
    return sibling("t");
  }

  private DataAttribute sibling(String siblingName) {
    Node p = GetParent();
    Node s = p == null ? null : p.child(siblingName);
    return s instanceof DataAttribute && s != this ? (DataAttribute) s : null;
  }

  /** This attribute's value read as a quality. */
  public Quality GetQualityValue() {
    BitString bs = value.GetBitStringValue();
    Quality q = new Quality();
    if (bs != null) q.SetFromInt(bs.GetIntValue(), bs.NumBits());
    return q;
  }

  public DateTime GetDateTime() {
    return value.GetDateTime();
  }

  public boolean SetBooleanValue(int val) {
    return value.set(Value.Type.BOOLEAN, val != 0);
  }

  public boolean SetIntValue(int val) {
    return value.set(Value.Type.INTEGER, (long) val);
  }

  public boolean SetInt64Value(long val) {
    return value.set(Value.Type.INTEGER, val);
  }

  public boolean SetUIntValue(long val) {
    return value.set(Value.Type.UNSIGNED, val);
  }

  public boolean SetDoubleValue(double val) {
    return value.set(Value.Type.FLOAT, val);
  }

  public boolean SetStringValue(String val) {
    return value.set(Value.Type.STRING, val);
  }

  public boolean SetDateTime(DateTime dateTime) {
    return value.set(Value.Type.UTCTIME, new DateTime(dateTime));
  }

  public boolean SetOctetStringValue(ByteArray val) {
    return value.set(Value.Type.OCTETSTRING, val);
  }

  public boolean SetBitStringValue(BitString bitString) {
    return value.set(Value.Type.BITSTRING, bitString);
  }
}
