/*
 * Defines the PropertyValuePB message, which holds at most one of five property-like submessages
 * (property, descProperty, alarmProperty, alarmEvtProperty, udtParameter) plus an optional value,
 * together with its Builder, its wire-format reader and writer, and the static descriptor setup it
 * depends on. The five alternatives share one slot, theProperty_, and one case number,
 * thePropertyCase_, which holds the field number 1 to 5 or 0 when none is set, so choosing one
 * alternative displaces any other. A Builder gathers state, sometimes through lazily created
 * nested field builders, and buildPartial copies that state into an immutable PropertyValuePB.
 * PARSER drives Builder.mergeFrom over a CodedInputStream, and every static parseFrom overload
 * goes through PARSER. The static block at the end builds the file descriptor that getDescriptor
 * and the reflective accessor table depend on.
 */
package com.garvozo.ignition.common.protocolbuffers;

public final class PropertyValueProto {
  /**
   * Only static members and nested types live here, so the outer class is never instantiated.
   */
  private PropertyValueProto() {}
  /**
   * Registers nothing, since this schema declares no extension fields, but callers can still hand
   * over a registry the same way as for other message files.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * Upcasts the full registry and delegates to the lite overload, so both entry points always
   * behave the same way.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  /**
   * Read-only view shared by the built message and its Builder, so code can inspect a finished
   * message or one still under construction through the same calls. Each submessage field has a
   * has method, a getter returning a message, and an OrBuilder getter that, on a builder, may
   * return the live nested builder instead of a snapshot.
   */
  public interface PropertyValuePBOrBuilder extends
      // @@protoc_insertion_point(interface_extends:common.protobuf.PropertyValuePB)
      com.google.protobuf.MessageOrBuilder {

    /**
     * <code>.common.protobuf.BasicPropertyPB property = 1;</code>
     * @return Whether the property field is set.
     */
    boolean hasProperty();
    /**
     * <code>.common.protobuf.BasicPropertyPB property = 1;</code>
     * @return The property.
     */
    BasicPropertyProto.BasicPropertyPB getProperty();
    /**
     * <code>.common.protobuf.BasicPropertyPB property = 1;</code>
     */
    BasicPropertyProto.BasicPropertyPBOrBuilder getPropertyOrBuilder();

    /**
     * <code>.common.protobuf.BasicDescriptivePropertyPB descProperty = 2;</code>
     * @return Whether the descProperty field is set.
     */
    boolean hasDescProperty();
    /**
     * <code>.common.protobuf.BasicDescriptivePropertyPB descProperty = 2;</code>
     * @return The descProperty.
     */
    BasicDescriptivePropertyProto.BasicDescriptivePropertyPB getDescProperty();
    /**
     * <code>.common.protobuf.BasicDescriptivePropertyPB descProperty = 2;</code>
     */
    BasicDescriptivePropertyProto.BasicDescriptivePropertyPBOrBuilder getDescPropertyOrBuilder();

    /**
     * <code>.common.protobuf.AlarmPropPB alarmProperty = 3;</code>
     * @return Whether the alarmProperty field is set.
     */
    boolean hasAlarmProperty();
    /**
     * <code>.common.protobuf.AlarmPropPB alarmProperty = 3;</code>
     * @return The alarmProperty.
     */
    BasicAlarmPropertyProto.AlarmPropPB getAlarmProperty();
    /**
     * <code>.common.protobuf.AlarmPropPB alarmProperty = 3;</code>
     */
    BasicAlarmPropertyProto.AlarmPropPBOrBuilder getAlarmPropertyOrBuilder();

    /**
     * <code>.common.protobuf.AlarmEventPropertyPB alarmEvtProperty = 4;</code>
     * @return Whether the alarmEvtProperty field is set.
     */
    boolean hasAlarmEvtProperty();
    /**
     * <code>.common.protobuf.AlarmEventPropertyPB alarmEvtProperty = 4;</code>
     * @return The alarmEvtProperty.
     */
    AlarmEventPropertyProto.AlarmEventPropertyPB getAlarmEvtProperty();
    /**
     * <code>.common.protobuf.AlarmEventPropertyPB alarmEvtProperty = 4;</code>
     */
    AlarmEventPropertyProto.AlarmEventPropertyPBOrBuilder getAlarmEvtPropertyOrBuilder();

    /**
     * <code>.common.protobuf.BasicPropertyPB udtParameter = 5;</code>
     * @return Whether the udtParameter field is set.
     */
    boolean hasUdtParameter();
    /**
     * <code>.common.protobuf.BasicPropertyPB udtParameter = 5;</code>
     * @return The udtParameter.
     */
    BasicPropertyProto.BasicPropertyPB getUdtParameter();
    /**
     * <code>.common.protobuf.BasicPropertyPB udtParameter = 5;</code>
     */
    BasicPropertyProto.BasicPropertyPBOrBuilder getUdtParameterOrBuilder();

    /**
     * <pre>
     * A property may have an associated value.
     * </pre>
     *
     * <code>.common.protobuf.AnyObjectPB value = 6;</code>
     * @return Whether the value field is set.
     */
    boolean hasValue();
    /**
     * <pre>
     * A property may have an associated value.
     * </pre>
     *
     * <code>.common.protobuf.AnyObjectPB value = 6;</code>
     * @return The value.
     */
    AnyObjectProto.AnyObjectPB getValue();
    /**
     * <pre>
     * A property may have an associated value.
     * </pre>
     *
     * <code>.common.protobuf.AnyObjectPB value = 6;</code>
     */
    AnyObjectProto.AnyObjectPBOrBuilder getValueOrBuilder();

    /**
     * Tells which of the five alternatives occupies the shared slot, or THEPROPERTY_NOT_SET; each
     * has method for fields 1 to 5 is only a comparison against this same case number.
     */
    public PropertyValuePB.ThePropertyCase getThePropertyCase();
  }
  /**
   * <pre>
   **
   * A complete property. Effectively a union of {@link BasicPropertyPB}, {@link BasicDescriptivePropertyPB},
   * {@link AlarmPropPB} and {@link AlarmEventPropertyPB} with an optional value.
   * </pre>
   *
   * Protobuf type {@code common.protobuf.PropertyValuePB}
   */
  public static final class PropertyValuePB extends
      com.google.protobuf.GeneratedMessageV3 implements
      // @@protoc_insertion_point(message_implements:common.protobuf.PropertyValuePB)
      PropertyValuePBOrBuilder {
  private static final long serialVersionUID = 0L;
    /**
     * Presence bits for the message's fields that sit outside the oneof; only bit 0x00000001 is
     * used, marking value as set, and buildPartial0 fills it from the builder's bit 0x00000020.
     */
    private int bitField0_;
    // Use PropertyValuePB.newBuilder() to construct.
    private PropertyValuePB(com.google.protobuf.GeneratedMessageV3.Builder<?> builder) {
      // Called only from Builder.buildPartial; the superclass constructor takes the builder's
      // unknown fields, and buildPartial0 and buildPartialOneofs fill the field values into the
      // new object afterwards.
      super(builder);
    }
    /**
     * Produces an empty message with case 0, no value and a zero bit field; DEFAULT_INSTANCE and
     * newInstance both use it.
     */
    private PropertyValuePB() {
    }

    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
        UnusedPrivateParameter unused) {
      // Hook through which the runtime makes a blank instance; the parameter only tells this
      // overload apart and is ignored.
      return new PropertyValuePB();
    }

    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      // Returns the message descriptor that the outer static block took from the file descriptor,
      // so this only works after that block has run, which class loading ensures.
      return internal_static_common_protobuf_PropertyValuePB_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      // Binds the reflective accessor table to this class and its Builder on first use; the table
      // finds methods by the names listed in the static block, so renaming an accessor breaks
      // reflective access such as setField.
      return internal_static_common_protobuf_PropertyValuePB_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              PropertyValuePB.class, Builder.class);
    }

    /**
     * Field number of the alternative stored in theProperty_, 1 to 5, or 0 when none is set;
     * getters and writeTo check this number before casting theProperty_, which is what keeps those
     * casts valid.
     */
    private int thePropertyCase_ = 0;
    /**
     * Holds the chosen alternative, whose concrete type depends on thePropertyCase_; fields 1 and
     * 5 both store a BasicPropertyPB, so only the case number tells a property apart from a
     * udtParameter.
     */
    @SuppressWarnings("serial")
    private Object theProperty_;
    /**
     * Names the oneof states with the same numbers as the field numbers, so the state can be
     * stored as a plain int and turned back into a constant with forNumber.
     */
    public enum ThePropertyCase
        implements com.google.protobuf.Internal.EnumLite,
        InternalOneOfEnum {
      PROPERTY(1),
      DESCPROPERTY(2),
      ALARMPROPERTY(3),
      ALARMEVTPROPERTY(4),
      UDTPARAMETER(5),
      THEPROPERTY_NOT_SET(0);
      private final int value;
      private ThePropertyCase(int value) {
        this.value = value;
      }
      /**
       * @param value The number of the enum to look for.
       * @return The enum associated with the given number.
       * @deprecated Use {@link #forNumber(int)} instead.
       */
      @Deprecated
      public static ThePropertyCase valueOf(int value) {
        // Same lookup as forNumber, including the null result for unknown numbers.
        return forNumber(value);
      }

      /**
       * Maps a stored case number back to its constant; 0 means nothing is set and any number
       * outside 0 to 5 gives null instead of an exception, so forNumber(7) returns null.
       */
      public static ThePropertyCase forNumber(int value) {
        switch (value) {
          case 1: return PROPERTY;
          case 2: return DESCPROPERTY;
          case 3: return ALARMPROPERTY;
          case 4: return ALARMEVTPROPERTY;
          case 5: return UDTPARAMETER;
          case 0: return THEPROPERTY_NOT_SET;
          default: return null;
        }
      }
      public int getNumber() {
        return this.value;
      }
    };

    public ThePropertyCase
    getThePropertyCase() {
      // Every write to thePropertyCase_ in this class stores a number from 0 to 5, so forNumber
      // never yields null here.
      return ThePropertyCase.forNumber(
          thePropertyCase_);
    }

    /**
     * The field numbers double as the oneof case numbers and as the per-field terms mixed into
     * hashCode.
     */
    public static final int PROPERTY_FIELD_NUMBER = 1;
    /**
     * <code>.common.protobuf.BasicPropertyPB property = 1;</code>
     * @return Whether the property field is set.
     */
    @Override
    public boolean hasProperty() {
      // True only while property is the chosen alternative; setting any other alternative makes
      // this false.
      return thePropertyCase_ == 1;
    }
    /**
     * <code>.common.protobuf.BasicPropertyPB property = 1;</code>
     * @return The property.
     */
    @Override
    public BasicPropertyProto.BasicPropertyPB getProperty() {
      // Returns the stored message only when the case is 1; otherwise it returns the shared
      // default BasicPropertyPB, so callers never get null and never see a udtParameter through
      // this getter even though it has the same type.
      if (thePropertyCase_ == 1) {
         return (BasicPropertyProto.BasicPropertyPB) theProperty_;
      }
      return BasicPropertyProto.BasicPropertyPB.getDefaultInstance();
    }
    /**
     * <code>.common.protobuf.BasicPropertyPB property = 1;</code>
     */
    @Override
    public BasicPropertyProto.BasicPropertyPBOrBuilder getPropertyOrBuilder() {
      // On an immutable message the message itself serves as its OrBuilder, so this returns the
      // same object as getProperty.
      if (thePropertyCase_ == 1) {
         return (BasicPropertyProto.BasicPropertyPB) theProperty_;
      }
      return BasicPropertyProto.BasicPropertyPB.getDefaultInstance();
    }

    public static final int DESCPROPERTY_FIELD_NUMBER = 2;
    /**
     * <code>.common.protobuf.BasicDescriptivePropertyPB descProperty = 2;</code>
     * @return Whether the descProperty field is set.
     */
    @Override
    public boolean hasDescProperty() {
      // Case 2 marks descProperty as the chosen alternative.
      return thePropertyCase_ == 2;
    }
    /**
     * <code>.common.protobuf.BasicDescriptivePropertyPB descProperty = 2;</code>
     * @return The descProperty.
     */
    @Override
    public BasicDescriptivePropertyProto.BasicDescriptivePropertyPB getDescProperty() {
      // Same case-checked lookup as getProperty but for case 2; an unset slot or any other
      // alternative yields the BasicDescriptivePropertyPB default instance.
      if (thePropertyCase_ == 2) {
         return (BasicDescriptivePropertyProto.BasicDescriptivePropertyPB) theProperty_;
      }
      return BasicDescriptivePropertyProto.BasicDescriptivePropertyPB.getDefaultInstance();
    }
    /**
     * <code>.common.protobuf.BasicDescriptivePropertyPB descProperty = 2;</code>
     */
    @Override
    public BasicDescriptivePropertyProto.BasicDescriptivePropertyPBOrBuilder getDescPropertyOrBuilder() {
      if (thePropertyCase_ == 2) {
         return (BasicDescriptivePropertyProto.BasicDescriptivePropertyPB) theProperty_;
      }
      return BasicDescriptivePropertyProto.BasicDescriptivePropertyPB.getDefaultInstance();
    }

    public static final int ALARMPROPERTY_FIELD_NUMBER = 3;
    /**
     * <code>.common.protobuf.AlarmPropPB alarmProperty = 3;</code>
     * @return Whether the alarmProperty field is set.
     */
    @Override
    public boolean hasAlarmProperty() {
      // Case 3 marks alarmProperty; its type AlarmPropPB comes from BasicAlarmPropertyProto.
      return thePropertyCase_ == 3;
    }
    /**
     * <code>.common.protobuf.AlarmPropPB alarmProperty = 3;</code>
     * @return The alarmProperty.
     */
    @Override
    public BasicAlarmPropertyProto.AlarmPropPB getAlarmProperty() {
      // Casts the slot only when the case is 3, so a slot holding a message of a different type is
      // never cast to AlarmPropPB here.
      if (thePropertyCase_ == 3) {
         return (BasicAlarmPropertyProto.AlarmPropPB) theProperty_;
      }
      return BasicAlarmPropertyProto.AlarmPropPB.getDefaultInstance();
    }
    /**
     * <code>.common.protobuf.AlarmPropPB alarmProperty = 3;</code>
     */
    @Override
    public BasicAlarmPropertyProto.AlarmPropPBOrBuilder getAlarmPropertyOrBuilder() {
      if (thePropertyCase_ == 3) {
         return (BasicAlarmPropertyProto.AlarmPropPB) theProperty_;
      }
      return BasicAlarmPropertyProto.AlarmPropPB.getDefaultInstance();
    }

    public static final int ALARMEVTPROPERTY_FIELD_NUMBER = 4;
    /**
     * <code>.common.protobuf.AlarmEventPropertyPB alarmEvtProperty = 4;</code>
     * @return Whether the alarmEvtProperty field is set.
     */
    @Override
    public boolean hasAlarmEvtProperty() {
      // Case 4 marks alarmEvtProperty as the chosen alternative.
      return thePropertyCase_ == 4;
    }
    /**
     * <code>.common.protobuf.AlarmEventPropertyPB alarmEvtProperty = 4;</code>
     * @return The alarmEvtProperty.
     */
    @Override
    public AlarmEventPropertyProto.AlarmEventPropertyPB getAlarmEvtProperty() {
      // Returns the AlarmEventPropertyPB default instance whenever another alternative or none is
      // set.
      if (thePropertyCase_ == 4) {
         return (AlarmEventPropertyProto.AlarmEventPropertyPB) theProperty_;
      }
      return AlarmEventPropertyProto.AlarmEventPropertyPB.getDefaultInstance();
    }
    /**
     * <code>.common.protobuf.AlarmEventPropertyPB alarmEvtProperty = 4;</code>
     */
    @Override
    public AlarmEventPropertyProto.AlarmEventPropertyPBOrBuilder getAlarmEvtPropertyOrBuilder() {
      if (thePropertyCase_ == 4) {
         return (AlarmEventPropertyProto.AlarmEventPropertyPB) theProperty_;
      }
      return AlarmEventPropertyProto.AlarmEventPropertyPB.getDefaultInstance();
    }

    public static final int UDTPARAMETER_FIELD_NUMBER = 5;
    /**
     * <code>.common.protobuf.BasicPropertyPB udtParameter = 5;</code>
     * @return Whether the udtParameter field is set.
     */
    @Override
    public boolean hasUdtParameter() {
      // Case 5 marks udtParameter, which stores the same BasicPropertyPB type as property.
      return thePropertyCase_ == 5;
    }
    /**
     * <code>.common.protobuf.BasicPropertyPB udtParameter = 5;</code>
     * @return The udtParameter.
     */
    @Override
    public BasicPropertyProto.BasicPropertyPB getUdtParameter() {
      // Returns the slot only for case 5, so a message holding property (case 1) yields the
      // default instance here even though the slot's type would fit.
      if (thePropertyCase_ == 5) {
         return (BasicPropertyProto.BasicPropertyPB) theProperty_;
      }
      return BasicPropertyProto.BasicPropertyPB.getDefaultInstance();
    }
    /**
     * <code>.common.protobuf.BasicPropertyPB udtParameter = 5;</code>
     */
    @Override
    public BasicPropertyProto.BasicPropertyPBOrBuilder getUdtParameterOrBuilder() {
      if (thePropertyCase_ == 5) {
         return (BasicPropertyProto.BasicPropertyPB) theProperty_;
      }
      return BasicPropertyProto.BasicPropertyPB.getDefaultInstance();
    }

    public static final int VALUE_FIELD_NUMBER = 6;
    /**
     * Null when value was never set on the built message; presence is read from bitField0_ rather
     * than from this null, and the getters put the default AnyObjectPB in its place.
     */
    private AnyObjectProto.AnyObjectPB value_;
    /**
     * <pre>
     * A property may have an associated value.
     * </pre>
     *
     * <code>.common.protobuf.AnyObjectPB value = 6;</code>
     * @return Whether the value field is set.
     */
    @Override
    public boolean hasValue() {
      // Tests the message-side bit 0x00000001; the builder tracks the same field with bit
      // 0x00000020, so the two masks are not interchangeable.
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <pre>
     * A property may have an associated value.
     * </pre>
     *
     * <code>.common.protobuf.AnyObjectPB value = 6;</code>
     * @return The value.
     */
    @Override
    public AnyObjectProto.AnyObjectPB getValue() {
      // Never returns null: an absent value reads as the AnyObjectPB default instance, so only
      // hasValue tells unset apart from set to the default.
      return value_ == null ? AnyObjectProto.AnyObjectPB.getDefaultInstance() : value_;
    }
    /**
     * <pre>
     * A property may have an associated value.
     * </pre>
     *
     * <code>.common.protobuf.AnyObjectPB value = 6;</code>
     */
    @Override
    public AnyObjectProto.AnyObjectPBOrBuilder getValueOrBuilder() {
      return value_ == null ? AnyObjectProto.AnyObjectPB.getDefaultInstance() : value_;
    }

    /**
     * Caches the initialization check: -1 means not yet computed, 0 false and 1 true.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
      // With nothing to verify, the first call stores 1 and returns true, and later calls return
      // the cached answer.
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      memoizedIsInitialized = 1;
      return true;
    }

    @Override
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      // Writes fields in ascending field-number order; at most one oneof branch fires because the
      // case holds a single number, and each writeMessage emits the tag, a length prefix and the
      // nested bytes.
      if (thePropertyCase_ == 1) {
        output.writeMessage(1, (BasicPropertyProto.BasicPropertyPB) theProperty_);
      }
      if (thePropertyCase_ == 2) {
        output.writeMessage(2, (BasicDescriptivePropertyProto.BasicDescriptivePropertyPB) theProperty_);
      }
      if (thePropertyCase_ == 3) {
        output.writeMessage(3, (BasicAlarmPropertyProto.AlarmPropPB) theProperty_);
      }
      if (thePropertyCase_ == 4) {
        output.writeMessage(4, (AlarmEventPropertyProto.AlarmEventPropertyPB) theProperty_);
      }
      if (thePropertyCase_ == 5) {
        output.writeMessage(5, (BasicPropertyProto.BasicPropertyPB) theProperty_);
      }
      // Writes value only when its presence bit is set, so a value explicitly set to the default
      // instance is still written as an empty field 6, while an unset one is left out.
      if (((bitField0_ & 0x00000001) != 0)) {
        output.writeMessage(6, getValue());
      }
      // Re-emits fields read during parsing whose numbers none of the cases above handle, so
      // parsing and writing again keeps them.
      getUnknownFields().writeTo(output);
    }

    @Override
    public int getSerializedSize() {
      // memoizedSize starts at -1; the first call computes and caches the byte count, and the
      // cache stays valid because the message has no setters.
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      // Each computeMessageSize counts tag, length prefix and nested size; for example field 1
      // holding a 3-byte BasicPropertyPB costs 1 tag byte plus 1 length byte plus 3, giving 5.
      if (thePropertyCase_ == 1) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(1, (BasicPropertyProto.BasicPropertyPB) theProperty_);
      }
      if (thePropertyCase_ == 2) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(2, (BasicDescriptivePropertyProto.BasicDescriptivePropertyPB) theProperty_);
      }
      if (thePropertyCase_ == 3) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(3, (BasicAlarmPropertyProto.AlarmPropPB) theProperty_);
      }
      if (thePropertyCase_ == 4) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(4, (AlarmEventPropertyProto.AlarmEventPropertyPB) theProperty_);
      }
      if (thePropertyCase_ == 5) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(5, (BasicPropertyProto.BasicPropertyPB) theProperty_);
      }
      // Counts value under the same presence test that writeTo uses, so the computed size matches
      // the bytes actually written.
      if (((bitField0_ & 0x00000001) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(6, getValue());
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSize = size;
      return size;
    }

    @Override
    public boolean equals(final Object obj) {
      // Identity check first; an object that is not a PropertyValuePB falls back to the superclass
      // comparison instead of returning false at once.
      if (obj == this) {
       return true;
      }
      if (!(obj instanceof PropertyValuePB)) {
        return super.equals(obj);
      }
      PropertyValuePB other = (PropertyValuePB) obj;

      // Compares value presence before content, so an unset value and a value set to the default
      // instance make two messages unequal.
      if (hasValue() != other.hasValue()) return false;
      if (hasValue()) {
        if (!getValue()
            .equals(other.getValue())) return false;
      }
      // Different alternatives are unequal even with matching contents, for example property and
      // udtParameter holding the same BasicPropertyPB; the held messages are compared only when
      // both cases agree.
      if (!getThePropertyCase().equals(other.getThePropertyCase())) return false;
      switch (thePropertyCase_) {
        case 1:
          if (!getProperty()
              .equals(other.getProperty())) return false;
          break;
        case 2:
          if (!getDescProperty()
              .equals(other.getDescProperty())) return false;
          break;
        case 3:
          if (!getAlarmProperty()
              .equals(other.getAlarmProperty())) return false;
          break;
        case 4:
          if (!getAlarmEvtProperty()
              .equals(other.getAlarmEvtProperty())) return false;
          break;
        case 5:
          if (!getUdtParameter()
              .equals(other.getUdtParameter())) return false;
          break;
        // When neither message has an alternative set, the oneof has nothing left to compare.
        case 0:
        default:
      }
      // Unknown fields take part in equality, so two messages that differ only in fields kept from
      // parsing are unequal.
      if (!getUnknownFields().equals(other.getUnknownFields())) return false;
      return true;
    }

    @Override
    public int hashCode() {
      // Caches in memoizedHashCode with 0 meaning not computed yet, so a hash that happens to come
      // out as 0 is recomputed on every call.
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      // Seeds with 41 and mixes in the descriptor; each present field then contributes 37 times
      // the running hash plus its field number, followed by 53 times that plus the field's own
      // hash, so messages equal under equals hash the same and the field-number term keeps
      // property and udtParameter with identical content apart.
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      if (hasValue()) {
        hash = (37 * hash) + VALUE_FIELD_NUMBER;
        hash = (53 * hash) + getValue().hashCode();
      }
      switch (thePropertyCase_) {
        case 1:
          hash = (37 * hash) + PROPERTY_FIELD_NUMBER;
          hash = (53 * hash) + getProperty().hashCode();
          break;
        case 2:
          hash = (37 * hash) + DESCPROPERTY_FIELD_NUMBER;
          hash = (53 * hash) + getDescProperty().hashCode();
          break;
        case 3:
          hash = (37 * hash) + ALARMPROPERTY_FIELD_NUMBER;
          hash = (53 * hash) + getAlarmProperty().hashCode();
          break;
        case 4:
          hash = (37 * hash) + ALARMEVTPROPERTY_FIELD_NUMBER;
          hash = (53 * hash) + getAlarmEvtProperty().hashCode();
          break;
        case 5:
          hash = (37 * hash) + UDTPARAMETER_FIELD_NUMBER;
          hash = (53 * hash) + getUdtParameter().hashCode();
          break;
        case 0:
        default:
      }
      // Unknown fields are mixed in last with factor 29, in line with equals, which also compares
      // them.
      hash = (29 * hash) + getUnknownFields().hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    public static PropertyValuePB parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      // The ByteBuffer, ByteString and byte array overloads report malformed input as
      // InvalidProtocolBufferException; the registry variants only add an extension registry for
      // nested parsing.
      return PARSER.parseFrom(data);
    }
    public static PropertyValuePB parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static PropertyValuePB parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static PropertyValuePB parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static PropertyValuePB parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static PropertyValuePB parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static PropertyValuePB parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      // Stream overloads go through parseWithIOException so that a failure in the underlying
      // stream surfaces as an IOException rather than a parse exception.
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static PropertyValuePB parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static PropertyValuePB parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      // Reads a varint length prefix and then exactly that many bytes, so several messages can be
      // read one after another from one stream; at end of stream it returns null instead of
      // throwing.
      return com.google.protobuf.GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }

    public static PropertyValuePB parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static PropertyValuePB parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      // Reads from an existing CodedInputStream, for example one already positioned inside a
      // larger message, with the same IOException handling as the stream overloads.
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static PropertyValuePB parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
      // Starts from the default instance, whose toBuilder returns a fresh, empty Builder.
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(PropertyValuePB prototype) {
      // Copies the prototype into a new builder through mergeFrom; its set fields are copied over
      // and its unset fields stay empty.
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
      // Skips the merge for DEFAULT_INSTANCE, which has nothing to copy; any other message is
      // merged into a fresh Builder, so later edits to that builder leave this message unchanged.
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      // Makes a builder tied to a parent builder, so changes made in it are reported upward
      // through onChanged when this message is nested inside another builder.
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * <pre>
     **
     * A complete property. Effectively a union of {@link BasicPropertyPB}, {@link BasicDescriptivePropertyPB},
     * {@link AlarmPropPB} and {@link AlarmEventPropertyPB} with an optional value.
     * </pre>
     *
     * Protobuf type {@code common.protobuf.PropertyValuePB}
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageV3.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:common.protobuf.PropertyValuePB)
        PropertyValuePBOrBuilder {
      /**
       * The Builder keeps the message's state in mutable form: the oneof case and slot, a presence
       * bit field for value, and, created only on demand, one SingleFieldBuilderV3 per submessage
       * field, which takes over ownership of that field's content. This accessor returns the same
       * descriptor as the message class.
       */
      public static final com.google.protobuf.Descriptors.Descriptor
          getDescriptor() {
        return internal_static_common_protobuf_PropertyValuePB_descriptor;
      }

      @Override
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return internal_static_common_protobuf_PropertyValuePB_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                PropertyValuePB.class, Builder.class);
      }

      // Construct using com.garvozo.ignition.common.protocolbuffers.PropertyValueProto.PropertyValuePB.newBuilder()
      private Builder() {
        // Field builders are normally created lazily, on first need;
        // maybeForceBuilderInitialization creates the value builder up front only when
        // alwaysUseFieldBuilders is on.
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      /**
       * Forces only the value field builder; the oneof field builders are left alone, and calling
       * one of their getters would also set the oneof case as a side effect.
       */
      private void maybeForceBuilderInitialization() {
        if (PropertyValuePB.alwaysUseFieldBuilders) {
          getValueFieldBuilder();
        }
      }
      @Override
      public Builder clear() {
        // Resets to empty: the oneof field builders are cleared but kept, while the value field
        // builder is disposed and dropped, so a later getValueFieldBuilder starts fresh. Resetting
        // the case and slot last makes every has method for the alternatives return false
        // afterwards.
        super.clear();
        bitField0_ = 0;
        if (propertyBuilder_ != null) {
          propertyBuilder_.clear();
        }
        if (descPropertyBuilder_ != null) {
          descPropertyBuilder_.clear();
        }
        if (alarmPropertyBuilder_ != null) {
          alarmPropertyBuilder_.clear();
        }
        if (alarmEvtPropertyBuilder_ != null) {
          alarmEvtPropertyBuilder_.clear();
        }
        if (udtParameterBuilder_ != null) {
          udtParameterBuilder_.clear();
        }
        value_ = null;
        if (valueBuilder_ != null) {
          valueBuilder_.dispose();
          valueBuilder_ = null;
        }
        thePropertyCase_ = 0;
        theProperty_ = null;
        return this;
      }

      @Override
      public com.google.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        return internal_static_common_protobuf_PropertyValuePB_descriptor;
      }

      @Override
      public PropertyValuePB getDefaultInstanceForType() {
        return PropertyValuePB.getDefaultInstance();
      }

      @Override
      public PropertyValuePB build() {
        // isInitialized always returns true for this message, so build never throws here and gives
        // the same result as buildPartial.
        PropertyValuePB result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @Override
      public PropertyValuePB buildPartial() {
        // Creates the message, copies bit-tracked fields only when some builder bit is set, then
        // copies the oneof; the builder stays usable afterwards.
        PropertyValuePB result = new PropertyValuePB(this);
        if (bitField0_ != 0) { buildPartial0(result); }
        buildPartialOneofs(result);
        onBuilt();
        return result;
      }

      private void buildPartial0(PropertyValuePB result) {
        // Translates builder bit 0x00000020 into message bit 0x00000001: value sits at bit 5 in
        // the builder's bit field, but it is the only bit-tracked field on the message, so it
        // takes bit 0 there. The value is taken from the field builder when one exists, because
        // getValueFieldBuilder nulls value_ once it creates that builder.
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000020) != 0)) {
          result.value_ = valueBuilder_ == null
              ? value_
              : valueBuilder_.build();
          to_bitField0_ |= 0x00000001;
        }
        result.bitField0_ |= to_bitField0_;
      }

      private void buildPartialOneofs(PropertyValuePB result) {
        // Copies the case and the raw slot first; if a field builder exists for the current case,
        // its build() replaces the slot, since set and merge calls for that alternative go to the
        // field builder once it exists. Field builders for other alternatives are not consulted.
        result.thePropertyCase_ = thePropertyCase_;
        result.theProperty_ = this.theProperty_;
        if (thePropertyCase_ == 1 &&
            propertyBuilder_ != null) {
          result.theProperty_ = propertyBuilder_.build();
        }
        if (thePropertyCase_ == 2 &&
            descPropertyBuilder_ != null) {
          result.theProperty_ = descPropertyBuilder_.build();
        }
        if (thePropertyCase_ == 3 &&
            alarmPropertyBuilder_ != null) {
          result.theProperty_ = alarmPropertyBuilder_.build();
        }
        if (thePropertyCase_ == 4 &&
            alarmEvtPropertyBuilder_ != null) {
          result.theProperty_ = alarmEvtPropertyBuilder_.build();
        }
        if (thePropertyCase_ == 5 &&
            udtParameterBuilder_ != null) {
          result.theProperty_ = udtParameterBuilder_.build();
        }
      }

      @Override
      public Builder clone() {
        // These overrides only narrow the return type to Builder for chaining; the behaviour is
        // the superclass's reflective handling through the field accessor table.
        return super.clone();
      }
      @Override
      public Builder setField(
          com.google.protobuf.Descriptors.FieldDescriptor field,
          Object value) {
        return super.setField(field, value);
      }
      @Override
      public Builder clearField(
          com.google.protobuf.Descriptors.FieldDescriptor field) {
        return super.clearField(field);
      }
      @Override
      public Builder clearOneof(
          com.google.protobuf.Descriptors.OneofDescriptor oneof) {
        return super.clearOneof(oneof);
      }
      @Override
      public Builder setRepeatedField(
          com.google.protobuf.Descriptors.FieldDescriptor field,
          int index, Object value) {
        return super.setRepeatedField(field, index, value);
      }
      @Override
      public Builder addRepeatedField(
          com.google.protobuf.Descriptors.FieldDescriptor field,
          Object value) {
        return super.addRepeatedField(field, value);
      }
      @Override
      public Builder mergeFrom(com.google.protobuf.Message other) {
        // Takes the typed merge for another PropertyValuePB and otherwise the superclass's
        // reflective merge, which matches fields by descriptor.
        if (other instanceof PropertyValuePB) {
          return mergeFrom((PropertyValuePB)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(PropertyValuePB other) {
        // Merging the default instance does nothing, checked by identity. value is merged field by
        // field into any existing value, while for the oneof only the other message's alternative
        // is merged: if this builder holds a different one, it is replaced, so a builder holding
        // property merged with a message holding alarmProperty ends with only alarmProperty.
        if (other == PropertyValuePB.getDefaultInstance()) return this;
        if (other.hasValue()) {
          mergeValue(other.getValue());
        }
        switch (other.getThePropertyCase()) {
          case PROPERTY: {
            mergeProperty(other.getProperty());
            break;
          }
          case DESCPROPERTY: {
            mergeDescProperty(other.getDescProperty());
            break;
          }
          case ALARMPROPERTY: {
            mergeAlarmProperty(other.getAlarmProperty());
            break;
          }
          case ALARMEVTPROPERTY: {
            mergeAlarmEvtProperty(other.getAlarmEvtProperty());
            break;
          }
          case UDTPARAMETER: {
            mergeUdtParameter(other.getUdtParameter());
            break;
          }
          case THEPROPERTY_NOT_SET: {
            break;
          }
        }
        // Unknown fields are combined rather than replaced, and onChanged notifies any parent
        // builder once for the whole merge.
        this.mergeUnknownFields(other.getUnknownFields());
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        // Nothing is checked here, matching the message's isInitialized.
        return true;
      }

      @Override
      public Builder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        // A null registry is rejected before any bytes are consumed.
        if (extensionRegistry == null) {
          throw new NullPointerException();
        }
        try {
          boolean done = false;
          // Reads tag after tag until readTag returns 0 at end of input or an end-group tag stops
          // this message. A tag packs field number and wire type as (number << 3) | type, and
          // every known field is a length-delimited message of type 2, so field 1 gives 10, field
          // 2 gives 18 and so on up to field 6 at 50.
          while (!done) {
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              case 10: {
                // Parses into the field builder for property, which getPropertyFieldBuilder seeds
                // from an existing property or the default instance and which sets the case to 1;
                // if field 1 appears twice, the second occurrence is merged into the first.
                input.readMessage(
                    getPropertyFieldBuilder().getBuilder(),
                    extensionRegistry);
                thePropertyCase_ = 1;
                break;
              } // case 10
              case 18: {
                // Same as case 10 for descProperty; reading it after another alternative discards
                // that alternative, because the field builder is seeded from the default instance
                // when the case differs.
                input.readMessage(
                    getDescPropertyFieldBuilder().getBuilder(),
                    extensionRegistry);
                thePropertyCase_ = 2;
                break;
              } // case 18
              case 26: {
                // Parses alarmProperty through its own field builder and sets case 3.
                input.readMessage(
                    getAlarmPropertyFieldBuilder().getBuilder(),
                    extensionRegistry);
                thePropertyCase_ = 3;
                break;
              } // case 26
              case 34: {
                // Parses alarmEvtProperty through its own field builder and sets case 4.
                input.readMessage(
                    getAlarmEvtPropertyFieldBuilder().getBuilder(),
                    extensionRegistry);
                thePropertyCase_ = 4;
                break;
              } // case 34
              case 42: {
                // Field 5 has its own field builder, separate from field 1's even though both hold
                // BasicPropertyPB, so the case number records which one was read. When several
                // alternatives appear in one input, the last one read wins, because each sets
                // thePropertyCase_ to its own number.
                input.readMessage(
                    getUdtParameterFieldBuilder().getBuilder(),
                    extensionRegistry);
                thePropertyCase_ = 5;
                break;
              } // case 42
              case 50: {
                // value is read into its field builder and marked present with builder bit
                // 0x00000020; unlike the oneof cases it leaves thePropertyCase_ as it is.
                input.readMessage(
                    getValueFieldBuilder().getBuilder(),
                    extensionRegistry);
                bitField0_ |= 0x00000020;
                break;
              } // case 50
              default: {
                // Unrecognized tags are stored in the unknown field set; parseUnknownField returns
                // false only for an end-group tag, which ends this message.
                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                  done = true; // was an endgroup tag
                }
                break;
              } // default:
            } // switch (tag)
          } // while (!done)
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          // unwrapIOException rethrows an I/O failure that was wrapped inside the parse exception
          // as the original IOException; the finally block still calls onChanged so a parent
          // builder sees any data merged before the failure.
          throw e.unwrapIOException();
        } finally {
          onChanged();
        } // finally
        return this;
      }
      /**
       * Builder-side oneof state; while a field builder exists for the current case, that builder
       * holds the content and the slot is not read for it.
       */
      private int thePropertyCase_ = 0;
      private Object theProperty_;
      public ThePropertyCase
          getThePropertyCase() {
        return ThePropertyCase.forNumber(
            thePropertyCase_);
      }

      /**
       * Resets the case to 0 and empties the slot, so every has method for the five alternatives
       * returns false afterwards; existing field builders are not disposed.
       */
      public Builder clearTheProperty() {
        thePropertyCase_ = 0;
        theProperty_ = null;
        onChanged();
        return this;
      }

      /**
       * Only bit 0x00000020 is used, for value; buildPartial0 maps it to the message's bit
       * 0x00000001.
       */
      private int bitField0_;

      /**
       * Created lazily by getPropertyFieldBuilder; once it exists, set, merge and get for field 1
       * go through it instead of the slot.
       */
      private com.google.protobuf.SingleFieldBuilderV3<
          BasicPropertyProto.BasicPropertyPB, BasicPropertyProto.BasicPropertyPB.Builder, BasicPropertyProto.BasicPropertyPBOrBuilder> propertyBuilder_;
      /**
       * <code>.common.protobuf.BasicPropertyPB property = 1;</code>
       * @return Whether the property field is set.
       */
      @Override
      public boolean hasProperty() {
        return thePropertyCase_ == 1;
      }
      /**
       * <code>.common.protobuf.BasicPropertyPB property = 1;</code>
       * @return The property.
       */
      @Override
      public BasicPropertyProto.BasicPropertyPB getProperty() {
        // Checks the case in both branches, so a field builder left over from an earlier choice of
        // property is not reported after another alternative has replaced it.
        if (propertyBuilder_ == null) {
          if (thePropertyCase_ == 1) {
            return (BasicPropertyProto.BasicPropertyPB) theProperty_;
          }
          return BasicPropertyProto.BasicPropertyPB.getDefaultInstance();
        } else {
          if (thePropertyCase_ == 1) {
            return propertyBuilder_.getMessage();
          }
          return BasicPropertyProto.BasicPropertyPB.getDefaultInstance();
        }
      }
      /**
       * <code>.common.protobuf.BasicPropertyPB property = 1;</code>
       */
      public Builder setProperty(BasicPropertyProto.BasicPropertyPB value) {
        // Null is rejected with NullPointerException here only on the slot path; with a field
        // builder the check is left to its setMessage. Either way the case becomes 1, displacing
        // any other alternative.
        if (propertyBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          theProperty_ = value;
          onChanged();
        } else {
          propertyBuilder_.setMessage(value);
        }
        thePropertyCase_ = 1;
        return this;
      }
      /**
       * <code>.common.protobuf.BasicPropertyPB property = 1;</code>
       */
      public Builder setProperty(
          BasicPropertyProto.BasicPropertyPB.Builder builderForValue) {
        if (propertyBuilder_ == null) {
          // Builds the passed builder immediately, so later edits to builderForValue do not reach
          // this message.
          theProperty_ = builderForValue.build();
          onChanged();
        } else {
          propertyBuilder_.setMessage(builderForValue.build());
        }
        thePropertyCase_ = 1;
        return this;
      }
      /**
       * <code>.common.protobuf.BasicPropertyPB property = 1;</code>
       */
      public Builder mergeProperty(BasicPropertyProto.BasicPropertyPB value) {
        // Merges into an existing non-default property by copying it into a new builder and
        // calling buildPartial; if the slot holds another alternative, nothing, or the shared
        // default instance, the argument replaces it. The default check is by identity and only
        // avoids a needless copy.
        if (propertyBuilder_ == null) {
          if (thePropertyCase_ == 1 &&
              theProperty_ != BasicPropertyProto.BasicPropertyPB.getDefaultInstance()) {
            theProperty_ = BasicPropertyProto.BasicPropertyPB.newBuilder((BasicPropertyProto.BasicPropertyPB) theProperty_)
                .mergeFrom(value).buildPartial();
          } else {
            theProperty_ = value;
          }
          onChanged();
        } else {
          if (thePropertyCase_ == 1) {
            propertyBuilder_.mergeFrom(value);
          } else {
            propertyBuilder_.setMessage(value);
          }
        }
        thePropertyCase_ = 1;
        return this;
      }
      /**
       * <code>.common.protobuf.BasicPropertyPB property = 1;</code>
       */
      public Builder clearProperty() {
        // Acts only when property is the current alternative and leaves any other alternative
        // untouched; when a field builder exists, it is cleared whatever the case.
        if (propertyBuilder_ == null) {
          if (thePropertyCase_ == 1) {
            thePropertyCase_ = 0;
            theProperty_ = null;
            onChanged();
          }
        } else {
          if (thePropertyCase_ == 1) {
            thePropertyCase_ = 0;
            theProperty_ = null;
          }
          propertyBuilder_.clear();
        }
        return this;
      }
      /**
       * <code>.common.protobuf.BasicPropertyPB property = 1;</code>
       */
      public BasicPropertyProto.BasicPropertyPB.Builder getPropertyBuilder() {
        // Returns a live builder for field 1 and, as a side effect, makes property the chosen
        // alternative and displaces any other, even if the caller never edits it.
        return getPropertyFieldBuilder().getBuilder();
      }
      /**
       * <code>.common.protobuf.BasicPropertyPB property = 1;</code>
       */
      @Override
      public BasicPropertyProto.BasicPropertyPBOrBuilder getPropertyOrBuilder() {
        // Prefers the live field builder, so callers see edits made through getPropertyBuilder
        // without a build step.
        if ((thePropertyCase_ == 1) && (propertyBuilder_ != null)) {
          return propertyBuilder_.getMessageOrBuilder();
        } else {
          if (thePropertyCase_ == 1) {
            return (BasicPropertyProto.BasicPropertyPB) theProperty_;
          }
          return BasicPropertyProto.BasicPropertyPB.getDefaultInstance();
        }
      }
      /**
       * <code>.common.protobuf.BasicPropertyPB property = 1;</code>
       */
      private com.google.protobuf.SingleFieldBuilderV3<
          BasicPropertyProto.BasicPropertyPB, BasicPropertyProto.BasicPropertyPB.Builder, BasicPropertyProto.BasicPropertyPBOrBuilder> 
          getPropertyFieldBuilder() {
        // On the first call, seeds the new field builder from the slot when it already holds
        // property, or from the default instance otherwise, then hands ownership over by nulling
        // the slot. getParentForChildren links change notices from the nested builder back to this
        // one.
        if (propertyBuilder_ == null) {
          if (!(thePropertyCase_ == 1)) {
            theProperty_ = BasicPropertyProto.BasicPropertyPB.getDefaultInstance();
          }
          propertyBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
              BasicPropertyProto.BasicPropertyPB, BasicPropertyProto.BasicPropertyPB.Builder, BasicPropertyProto.BasicPropertyPBOrBuilder>(
                  (BasicPropertyProto.BasicPropertyPB) theProperty_,
                  getParentForChildren(),
                  isClean());
          theProperty_ = null;
        }
        thePropertyCase_ = 1;
        onChanged();
        return propertyBuilder_;
      }

      /**
       * Field builder for descProperty; once created it owns case 2's content in place of the
       * slot.
       */
      private com.google.protobuf.SingleFieldBuilderV3<
          BasicDescriptivePropertyProto.BasicDescriptivePropertyPB, BasicDescriptivePropertyProto.BasicDescriptivePropertyPB.Builder, BasicDescriptivePropertyProto.BasicDescriptivePropertyPBOrBuilder> descPropertyBuilder_;
      /**
       * <code>.common.protobuf.BasicDescriptivePropertyPB descProperty = 2;</code>
       * @return Whether the descProperty field is set.
       */
      @Override
      public boolean hasDescProperty() {
        return thePropertyCase_ == 2;
      }
      /**
       * <code>.common.protobuf.BasicDescriptivePropertyPB descProperty = 2;</code>
       * @return The descProperty.
       */
      @Override
      public BasicDescriptivePropertyProto.BasicDescriptivePropertyPB getDescProperty() {
        // Same case-checked lookup as the builder's getProperty, with case 2 and the descriptive
        // default instance.
        if (descPropertyBuilder_ == null) {
          if (thePropertyCase_ == 2) {
            return (BasicDescriptivePropertyProto.BasicDescriptivePropertyPB) theProperty_;
          }
          return BasicDescriptivePropertyProto.BasicDescriptivePropertyPB.getDefaultInstance();
        } else {
          if (thePropertyCase_ == 2) {
            return descPropertyBuilder_.getMessage();
          }
          return BasicDescriptivePropertyProto.BasicDescriptivePropertyPB.getDefaultInstance();
        }
      }
      /**
       * <code>.common.protobuf.BasicDescriptivePropertyPB descProperty = 2;</code>
       */
      public Builder setDescProperty(BasicDescriptivePropertyProto.BasicDescriptivePropertyPB value) {
        // Sets descProperty and case 2; a previous alternative in the slot is simply overwritten.
        if (descPropertyBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          theProperty_ = value;
          onChanged();
        } else {
          descPropertyBuilder_.setMessage(value);
        }
        thePropertyCase_ = 2;
        return this;
      }
      /**
       * <code>.common.protobuf.BasicDescriptivePropertyPB descProperty = 2;</code>
       */
      public Builder setDescProperty(
          BasicDescriptivePropertyProto.BasicDescriptivePropertyPB.Builder builderForValue) {
        if (descPropertyBuilder_ == null) {
          theProperty_ = builderForValue.build();
          onChanged();
        } else {
          descPropertyBuilder_.setMessage(builderForValue.build());
        }
        thePropertyCase_ = 2;
        return this;
      }
      /**
       * <code>.common.protobuf.BasicDescriptivePropertyPB descProperty = 2;</code>
       */
      public Builder mergeDescProperty(BasicDescriptivePropertyProto.BasicDescriptivePropertyPB value) {
        // Field-level merge happens only when case 2 already holds a non-default message;
        // otherwise the argument becomes the stored descProperty.
        if (descPropertyBuilder_ == null) {
          if (thePropertyCase_ == 2 &&
              theProperty_ != BasicDescriptivePropertyProto.BasicDescriptivePropertyPB.getDefaultInstance()) {
            theProperty_ = BasicDescriptivePropertyProto.BasicDescriptivePropertyPB.newBuilder((BasicDescriptivePropertyProto.BasicDescriptivePropertyPB) theProperty_)
                .mergeFrom(value).buildPartial();
          } else {
            theProperty_ = value;
          }
          onChanged();
        } else {
          if (thePropertyCase_ == 2) {
            descPropertyBuilder_.mergeFrom(value);
          } else {
            descPropertyBuilder_.setMessage(value);
          }
        }
        thePropertyCase_ = 2;
        return this;
      }
      /**
       * <code>.common.protobuf.BasicDescriptivePropertyPB descProperty = 2;</code>
       */
      public Builder clearDescProperty() {
        // A builder holding a different alternative is left as it is by this call.
        if (descPropertyBuilder_ == null) {
          if (thePropertyCase_ == 2) {
            thePropertyCase_ = 0;
            theProperty_ = null;
            onChanged();
          }
        } else {
          if (thePropertyCase_ == 2) {
            thePropertyCase_ = 0;
            theProperty_ = null;
          }
          descPropertyBuilder_.clear();
        }
        return this;
      }
      /**
       * <code>.common.protobuf.BasicDescriptivePropertyPB descProperty = 2;</code>
       */
      public BasicDescriptivePropertyProto.BasicDescriptivePropertyPB.Builder getDescPropertyBuilder() {
        // Fetching this builder selects descProperty as the alternative, even with no further
        // edits.
        return getDescPropertyFieldBuilder().getBuilder();
      }
      /**
       * <code>.common.protobuf.BasicDescriptivePropertyPB descProperty = 2;</code>
       */
      @Override
      public BasicDescriptivePropertyProto.BasicDescriptivePropertyPBOrBuilder getDescPropertyOrBuilder() {
        if ((thePropertyCase_ == 2) && (descPropertyBuilder_ != null)) {
          return descPropertyBuilder_.getMessageOrBuilder();
        } else {
          if (thePropertyCase_ == 2) {
            return (BasicDescriptivePropertyProto.BasicDescriptivePropertyPB) theProperty_;
          }
          return BasicDescriptivePropertyProto.BasicDescriptivePropertyPB.getDefaultInstance();
        }
      }
      /**
       * <code>.common.protobuf.BasicDescriptivePropertyPB descProperty = 2;</code>
       */
      private com.google.protobuf.SingleFieldBuilderV3<
          BasicDescriptivePropertyProto.BasicDescriptivePropertyPB, BasicDescriptivePropertyProto.BasicDescriptivePropertyPB.Builder, BasicDescriptivePropertyProto.BasicDescriptivePropertyPBOrBuilder> 
          getDescPropertyFieldBuilder() {
        // Seeds from the existing descProperty only when case 2 is current, so content of another
        // alternative is never cast to this type.
        if (descPropertyBuilder_ == null) {
          if (!(thePropertyCase_ == 2)) {
            theProperty_ = BasicDescriptivePropertyProto.BasicDescriptivePropertyPB.getDefaultInstance();
          }
          descPropertyBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
              BasicDescriptivePropertyProto.BasicDescriptivePropertyPB, BasicDescriptivePropertyProto.BasicDescriptivePropertyPB.Builder, BasicDescriptivePropertyProto.BasicDescriptivePropertyPBOrBuilder>(
                  (BasicDescriptivePropertyProto.BasicDescriptivePropertyPB) theProperty_,
                  getParentForChildren(),
                  isClean());
          theProperty_ = null;
        }
        thePropertyCase_ = 2;
        onChanged();
        return descPropertyBuilder_;
      }

      /**
       * Field builder for alarmProperty, created on demand by getAlarmPropertyFieldBuilder.
       */
      private com.google.protobuf.SingleFieldBuilderV3<
          BasicAlarmPropertyProto.AlarmPropPB, BasicAlarmPropertyProto.AlarmPropPB.Builder, BasicAlarmPropertyProto.AlarmPropPBOrBuilder> alarmPropertyBuilder_;
      /**
       * <code>.common.protobuf.AlarmPropPB alarmProperty = 3;</code>
       * @return Whether the alarmProperty field is set.
       */
      @Override
      public boolean hasAlarmProperty() {
        return thePropertyCase_ == 3;
      }
      /**
       * <code>.common.protobuf.AlarmPropPB alarmProperty = 3;</code>
       * @return The alarmProperty.
       */
      @Override
      public BasicAlarmPropertyProto.AlarmPropPB getAlarmProperty() {
        // Returns the field builder's current message when one exists and case 3 is set; otherwise
        // the slot or the AlarmPropPB default.
        if (alarmPropertyBuilder_ == null) {
          if (thePropertyCase_ == 3) {
            return (BasicAlarmPropertyProto.AlarmPropPB) theProperty_;
          }
          return BasicAlarmPropertyProto.AlarmPropPB.getDefaultInstance();
        } else {
          if (thePropertyCase_ == 3) {
            return alarmPropertyBuilder_.getMessage();
          }
          return BasicAlarmPropertyProto.AlarmPropPB.getDefaultInstance();
        }
      }
      /**
       * <code>.common.protobuf.AlarmPropPB alarmProperty = 3;</code>
       */
      public Builder setAlarmProperty(BasicAlarmPropertyProto.AlarmPropPB value) {
        // Setting alarmProperty replaces whichever alternative was chosen before, since the case
        // becomes 3 unconditionally.
        if (alarmPropertyBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          theProperty_ = value;
          onChanged();
        } else {
          alarmPropertyBuilder_.setMessage(value);
        }
        thePropertyCase_ = 3;
        return this;
      }
      /**
       * <code>.common.protobuf.AlarmPropPB alarmProperty = 3;</code>
       */
      public Builder setAlarmProperty(
          BasicAlarmPropertyProto.AlarmPropPB.Builder builderForValue) {
        if (alarmPropertyBuilder_ == null) {
          theProperty_ = builderForValue.build();
          onChanged();
        } else {
          alarmPropertyBuilder_.setMessage(builderForValue.build());
        }
        thePropertyCase_ = 3;
        return this;
      }
      /**
       * <code>.common.protobuf.AlarmPropPB alarmProperty = 3;</code>
       */
      public Builder mergeAlarmProperty(BasicAlarmPropertyProto.AlarmPropPB value) {
        // When a field builder exists but another alternative was active, setMessage replaces the
        // builder's content instead of merging into stale data.
        if (alarmPropertyBuilder_ == null) {
          if (thePropertyCase_ == 3 &&
              theProperty_ != BasicAlarmPropertyProto.AlarmPropPB.getDefaultInstance()) {
            theProperty_ = BasicAlarmPropertyProto.AlarmPropPB.newBuilder((BasicAlarmPropertyProto.AlarmPropPB) theProperty_)
                .mergeFrom(value).buildPartial();
          } else {
            theProperty_ = value;
          }
          onChanged();
        } else {
          if (thePropertyCase_ == 3) {
            alarmPropertyBuilder_.mergeFrom(value);
          } else {
            alarmPropertyBuilder_.setMessage(value);
          }
        }
        thePropertyCase_ = 3;
        return this;
      }
      /**
       * <code>.common.protobuf.AlarmPropPB alarmProperty = 3;</code>
       */
      public Builder clearAlarmProperty() {
        // Clears alarmProperty only if it is current; the field builder, if any, is reset in every
        // case.
        if (alarmPropertyBuilder_ == null) {
          if (thePropertyCase_ == 3) {
            thePropertyCase_ = 0;
            theProperty_ = null;
            onChanged();
          }
        } else {
          if (thePropertyCase_ == 3) {
            thePropertyCase_ = 0;
            theProperty_ = null;
          }
          alarmPropertyBuilder_.clear();
        }
        return this;
      }
      /**
       * <code>.common.protobuf.AlarmPropPB alarmProperty = 3;</code>
       */
      public BasicAlarmPropertyProto.AlarmPropPB.Builder getAlarmPropertyBuilder() {
        // Returns the nested builder for field 3, setting case 3 as a side effect.
        return getAlarmPropertyFieldBuilder().getBuilder();
      }
      /**
       * <code>.common.protobuf.AlarmPropPB alarmProperty = 3;</code>
       */
      @Override
      public BasicAlarmPropertyProto.AlarmPropPBOrBuilder getAlarmPropertyOrBuilder() {
        if ((thePropertyCase_ == 3) && (alarmPropertyBuilder_ != null)) {
          return alarmPropertyBuilder_.getMessageOrBuilder();
        } else {
          if (thePropertyCase_ == 3) {
            return (BasicAlarmPropertyProto.AlarmPropPB) theProperty_;
          }
          return BasicAlarmPropertyProto.AlarmPropPB.getDefaultInstance();
        }
      }
      /**
       * <code>.common.protobuf.AlarmPropPB alarmProperty = 3;</code>
       */
      private com.google.protobuf.SingleFieldBuilderV3<
          BasicAlarmPropertyProto.AlarmPropPB, BasicAlarmPropertyProto.AlarmPropPB.Builder, BasicAlarmPropertyProto.AlarmPropPBOrBuilder> 
          getAlarmPropertyFieldBuilder() {
        // Creates the field builder on first need and moves ownership of the content from the slot
        // into it.
        if (alarmPropertyBuilder_ == null) {
          if (!(thePropertyCase_ == 3)) {
            theProperty_ = BasicAlarmPropertyProto.AlarmPropPB.getDefaultInstance();
          }
          alarmPropertyBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
              BasicAlarmPropertyProto.AlarmPropPB, BasicAlarmPropertyProto.AlarmPropPB.Builder, BasicAlarmPropertyProto.AlarmPropPBOrBuilder>(
                  (BasicAlarmPropertyProto.AlarmPropPB) theProperty_,
                  getParentForChildren(),
                  isClean());
          theProperty_ = null;
        }
        thePropertyCase_ = 3;
        onChanged();
        return alarmPropertyBuilder_;
      }

      /**
       * Field builder for alarmEvtProperty, holding case 4's content once it exists.
       */
      private com.google.protobuf.SingleFieldBuilderV3<
          AlarmEventPropertyProto.AlarmEventPropertyPB, AlarmEventPropertyProto.AlarmEventPropertyPB.Builder, AlarmEventPropertyProto.AlarmEventPropertyPBOrBuilder> alarmEvtPropertyBuilder_;
      /**
       * <code>.common.protobuf.AlarmEventPropertyPB alarmEvtProperty = 4;</code>
       * @return Whether the alarmEvtProperty field is set.
       */
      @Override
      public boolean hasAlarmEvtProperty() {
        return thePropertyCase_ == 4;
      }
      /**
       * <code>.common.protobuf.AlarmEventPropertyPB alarmEvtProperty = 4;</code>
       * @return The alarmEvtProperty.
       */
      @Override
      public AlarmEventPropertyProto.AlarmEventPropertyPB getAlarmEvtProperty() {
        // Reads the alarm event alternative through the field builder when present, or from the
        // slot, returning the default instance when case 4 is not set.
        if (alarmEvtPropertyBuilder_ == null) {
          if (thePropertyCase_ == 4) {
            return (AlarmEventPropertyProto.AlarmEventPropertyPB) theProperty_;
          }
          return AlarmEventPropertyProto.AlarmEventPropertyPB.getDefaultInstance();
        } else {
          if (thePropertyCase_ == 4) {
            return alarmEvtPropertyBuilder_.getMessage();
          }
          return AlarmEventPropertyProto.AlarmEventPropertyPB.getDefaultInstance();
        }
      }
      /**
       * <code>.common.protobuf.AlarmEventPropertyPB alarmEvtProperty = 4;</code>
       */
      public Builder setAlarmEvtProperty(AlarmEventPropertyProto.AlarmEventPropertyPB value) {
        // Rejects null on the slot path and sets case 4, displacing any prior alternative.
        if (alarmEvtPropertyBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          theProperty_ = value;
          onChanged();
        } else {
          alarmEvtPropertyBuilder_.setMessage(value);
        }
        thePropertyCase_ = 4;
        return this;
      }
      /**
       * <code>.common.protobuf.AlarmEventPropertyPB alarmEvtProperty = 4;</code>
       */
      public Builder setAlarmEvtProperty(
          AlarmEventPropertyProto.AlarmEventPropertyPB.Builder builderForValue) {
        if (alarmEvtPropertyBuilder_ == null) {
          theProperty_ = builderForValue.build();
          onChanged();
        } else {
          alarmEvtPropertyBuilder_.setMessage(builderForValue.build());
        }
        thePropertyCase_ = 4;
        return this;
      }
      /**
       * <code>.common.protobuf.AlarmEventPropertyPB alarmEvtProperty = 4;</code>
       */
      public Builder mergeAlarmEvtProperty(AlarmEventPropertyProto.AlarmEventPropertyPB value) {
        // Merges into an existing non-default alarm event message; an empty, default or different
        // alternative is replaced by the argument.
        if (alarmEvtPropertyBuilder_ == null) {
          if (thePropertyCase_ == 4 &&
              theProperty_ != AlarmEventPropertyProto.AlarmEventPropertyPB.getDefaultInstance()) {
            theProperty_ = AlarmEventPropertyProto.AlarmEventPropertyPB.newBuilder((AlarmEventPropertyProto.AlarmEventPropertyPB) theProperty_)
                .mergeFrom(value).buildPartial();
          } else {
            theProperty_ = value;
          }
          onChanged();
        } else {
          if (thePropertyCase_ == 4) {
            alarmEvtPropertyBuilder_.mergeFrom(value);
          } else {
            alarmEvtPropertyBuilder_.setMessage(value);
          }
        }
        thePropertyCase_ = 4;
        return this;
      }
      /**
       * <code>.common.protobuf.AlarmEventPropertyPB alarmEvtProperty = 4;</code>
       */
      public Builder clearAlarmEvtProperty() {
        // Only case 4 is reset by this call; other alternatives stay.
        if (alarmEvtPropertyBuilder_ == null) {
          if (thePropertyCase_ == 4) {
            thePropertyCase_ = 0;
            theProperty_ = null;
            onChanged();
          }
        } else {
          if (thePropertyCase_ == 4) {
            thePropertyCase_ = 0;
            theProperty_ = null;
          }
          alarmEvtPropertyBuilder_.clear();
        }
        return this;
      }
      /**
       * <code>.common.protobuf.AlarmEventPropertyPB alarmEvtProperty = 4;</code>
       */
      public AlarmEventPropertyProto.AlarmEventPropertyPB.Builder getAlarmEvtPropertyBuilder() {
        // Selects alarmEvtProperty and hands out its live builder.
        return getAlarmEvtPropertyFieldBuilder().getBuilder();
      }
      /**
       * <code>.common.protobuf.AlarmEventPropertyPB alarmEvtProperty = 4;</code>
       */
      @Override
      public AlarmEventPropertyProto.AlarmEventPropertyPBOrBuilder getAlarmEvtPropertyOrBuilder() {
        if ((thePropertyCase_ == 4) && (alarmEvtPropertyBuilder_ != null)) {
          return alarmEvtPropertyBuilder_.getMessageOrBuilder();
        } else {
          if (thePropertyCase_ == 4) {
            return (AlarmEventPropertyProto.AlarmEventPropertyPB) theProperty_;
          }
          return AlarmEventPropertyProto.AlarmEventPropertyPB.getDefaultInstance();
        }
      }
      /**
       * <code>.common.protobuf.AlarmEventPropertyPB alarmEvtProperty = 4;</code>
       */
      private com.google.protobuf.SingleFieldBuilderV3<
          AlarmEventPropertyProto.AlarmEventPropertyPB, AlarmEventPropertyProto.AlarmEventPropertyPB.Builder, AlarmEventPropertyProto.AlarmEventPropertyPBOrBuilder> 
          getAlarmEvtPropertyFieldBuilder() {
        // Seeds the new field builder with the slot's content only if case 4 is already current.
        if (alarmEvtPropertyBuilder_ == null) {
          if (!(thePropertyCase_ == 4)) {
            theProperty_ = AlarmEventPropertyProto.AlarmEventPropertyPB.getDefaultInstance();
          }
          alarmEvtPropertyBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
              AlarmEventPropertyProto.AlarmEventPropertyPB, AlarmEventPropertyProto.AlarmEventPropertyPB.Builder, AlarmEventPropertyProto.AlarmEventPropertyPBOrBuilder>(
                  (AlarmEventPropertyProto.AlarmEventPropertyPB) theProperty_,
                  getParentForChildren(),
                  isClean());
          theProperty_ = null;
        }
        thePropertyCase_ = 4;
        onChanged();
        return alarmEvtPropertyBuilder_;
      }

      /**
       * Separate field builder for udtParameter, even though it holds the same type as
       * propertyBuilder_, so content for cases 1 and 5 is never shared.
       */
      private com.google.protobuf.SingleFieldBuilderV3<
          BasicPropertyProto.BasicPropertyPB, BasicPropertyProto.BasicPropertyPB.Builder, BasicPropertyProto.BasicPropertyPBOrBuilder> udtParameterBuilder_;
      /**
       * <code>.common.protobuf.BasicPropertyPB udtParameter = 5;</code>
       * @return Whether the udtParameter field is set.
       */
      @Override
      public boolean hasUdtParameter() {
        return thePropertyCase_ == 5;
      }
      /**
       * <code>.common.protobuf.BasicPropertyPB udtParameter = 5;</code>
       * @return The udtParameter.
       */
      @Override
      public BasicPropertyProto.BasicPropertyPB getUdtParameter() {
        // Returns content only for case 5; a property held under case 1 reads as the default here.
        if (udtParameterBuilder_ == null) {
          if (thePropertyCase_ == 5) {
            return (BasicPropertyProto.BasicPropertyPB) theProperty_;
          }
          return BasicPropertyProto.BasicPropertyPB.getDefaultInstance();
        } else {
          if (thePropertyCase_ == 5) {
            return udtParameterBuilder_.getMessage();
          }
          return BasicPropertyProto.BasicPropertyPB.getDefaultInstance();
        }
      }
      /**
       * <code>.common.protobuf.BasicPropertyPB udtParameter = 5;</code>
       */
      public Builder setUdtParameter(BasicPropertyProto.BasicPropertyPB value) {
        // Sets udtParameter under case 5, so a later hasProperty returns false even though the
        // stored type matches property's.
        if (udtParameterBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          theProperty_ = value;
          onChanged();
        } else {
          udtParameterBuilder_.setMessage(value);
        }
        thePropertyCase_ = 5;
        return this;
      }
      /**
       * <code>.common.protobuf.BasicPropertyPB udtParameter = 5;</code>
       */
      public Builder setUdtParameter(
          BasicPropertyProto.BasicPropertyPB.Builder builderForValue) {
        if (udtParameterBuilder_ == null) {
          theProperty_ = builderForValue.build();
          onChanged();
        } else {
          udtParameterBuilder_.setMessage(builderForValue.build());
        }
        thePropertyCase_ = 5;
        return this;
      }
      /**
       * <code>.common.protobuf.BasicPropertyPB udtParameter = 5;</code>
       */
      public Builder mergeUdtParameter(BasicPropertyProto.BasicPropertyPB value) {
        // Merging into a property stored under case 1 is not attempted; the case check makes the
        // argument replace it.
        if (udtParameterBuilder_ == null) {
          if (thePropertyCase_ == 5 &&
              theProperty_ != BasicPropertyProto.BasicPropertyPB.getDefaultInstance()) {
            theProperty_ = BasicPropertyProto.BasicPropertyPB.newBuilder((BasicPropertyProto.BasicPropertyPB) theProperty_)
                .mergeFrom(value).buildPartial();
          } else {
            theProperty_ = value;
          }
          onChanged();
        } else {
          if (thePropertyCase_ == 5) {
            udtParameterBuilder_.mergeFrom(value);
          } else {
            udtParameterBuilder_.setMessage(value);
          }
        }
        thePropertyCase_ = 5;
        return this;
      }
      /**
       * <code>.common.protobuf.BasicPropertyPB udtParameter = 5;</code>
       */
      public Builder clearUdtParameter() {
        // Clears only case 5; a property under case 1 is kept.
        if (udtParameterBuilder_ == null) {
          if (thePropertyCase_ == 5) {
            thePropertyCase_ = 0;
            theProperty_ = null;
            onChanged();
          }
        } else {
          if (thePropertyCase_ == 5) {
            thePropertyCase_ = 0;
            theProperty_ = null;
          }
          udtParameterBuilder_.clear();
        }
        return this;
      }
      /**
       * <code>.common.protobuf.BasicPropertyPB udtParameter = 5;</code>
       */
      public BasicPropertyProto.BasicPropertyPB.Builder getUdtParameterBuilder() {
        // Selects udtParameter and returns its live builder.
        return getUdtParameterFieldBuilder().getBuilder();
      }
      /**
       * <code>.common.protobuf.BasicPropertyPB udtParameter = 5;</code>
       */
      @Override
      public BasicPropertyProto.BasicPropertyPBOrBuilder getUdtParameterOrBuilder() {
        if ((thePropertyCase_ == 5) && (udtParameterBuilder_ != null)) {
          return udtParameterBuilder_.getMessageOrBuilder();
        } else {
          if (thePropertyCase_ == 5) {
            return (BasicPropertyProto.BasicPropertyPB) theProperty_;
          }
          return BasicPropertyProto.BasicPropertyPB.getDefaultInstance();
        }
      }
      /**
       * <code>.common.protobuf.BasicPropertyPB udtParameter = 5;</code>
       */
      private com.google.protobuf.SingleFieldBuilderV3<
          BasicPropertyProto.BasicPropertyPB, BasicPropertyProto.BasicPropertyPB.Builder, BasicPropertyProto.BasicPropertyPBOrBuilder> 
          getUdtParameterFieldBuilder() {
        // Seeds from the slot only when case 5 is current, never from a property under case 1.
        if (udtParameterBuilder_ == null) {
          if (!(thePropertyCase_ == 5)) {
            theProperty_ = BasicPropertyProto.BasicPropertyPB.getDefaultInstance();
          }
          udtParameterBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
              BasicPropertyProto.BasicPropertyPB, BasicPropertyProto.BasicPropertyPB.Builder, BasicPropertyProto.BasicPropertyPBOrBuilder>(
                  (BasicPropertyProto.BasicPropertyPB) theProperty_,
                  getParentForChildren(),
                  isClean());
          theProperty_ = null;
        }
        thePropertyCase_ = 5;
        onChanged();
        return udtParameterBuilder_;
      }

      /**
       * Holds value while no field builder exists; getValueFieldBuilder moves the content into
       * valueBuilder_ and nulls this, after which valueBuilder_ is the single owner.
       */
      private AnyObjectProto.AnyObjectPB value_;
      private com.google.protobuf.SingleFieldBuilderV3<
          AnyObjectProto.AnyObjectPB, AnyObjectProto.AnyObjectPB.Builder, AnyObjectProto.AnyObjectPBOrBuilder> valueBuilder_;
      /**
       * <pre>
       * A property may have an associated value.
       * </pre>
       *
       * <code>.common.protobuf.AnyObjectPB value = 6;</code>
       * @return Whether the value field is set.
       */
      public boolean hasValue() {
        // Presence comes from the bit rather than from value_, because value_ is null whenever
        // valueBuilder_ owns the content.
        return ((bitField0_ & 0x00000020) != 0);
      }
      /**
       * <pre>
       * A property may have an associated value.
       * </pre>
       *
       * <code>.common.protobuf.AnyObjectPB value = 6;</code>
       * @return The value.
       */
      public AnyObjectProto.AnyObjectPB getValue() {
        // Reads through the field builder once one exists; otherwise an unset value reads as the
        // AnyObjectPB default instance.
        if (valueBuilder_ == null) {
          return value_ == null ? AnyObjectProto.AnyObjectPB.getDefaultInstance() : value_;
        } else {
          return valueBuilder_.getMessage();
        }
      }
      /**
       * <pre>
       * A property may have an associated value.
       * </pre>
       *
       * <code>.common.protobuf.AnyObjectPB value = 6;</code>
       */
      public Builder setValue(AnyObjectProto.AnyObjectPB value) {
        // Unlike the oneof setters, this calls onChanged on both paths and sets the presence bit;
        // an explicit default instance still counts as present.
        if (valueBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          value_ = value;
        } else {
          valueBuilder_.setMessage(value);
        }
        bitField0_ |= 0x00000020;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * A property may have an associated value.
       * </pre>
       *
       * <code>.common.protobuf.AnyObjectPB value = 6;</code>
       */
      public Builder setValue(
          AnyObjectProto.AnyObjectPB.Builder builderForValue) {
        if (valueBuilder_ == null) {
          // Builds the argument right away, so later edits to builderForValue are not seen.
          value_ = builderForValue.build();
        } else {
          valueBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000020;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * A property may have an associated value.
       * </pre>
       *
       * <code>.common.protobuf.AnyObjectPB value = 6;</code>
       */
      public Builder mergeValue(AnyObjectProto.AnyObjectPB value) {
        // Merges field by field only when a non-default value is already present, doing so through
        // getValueBuilder on a nested builder; otherwise the argument replaces value_. When
        // valueBuilder_ already exists, the argument is merged into it directly.
        if (valueBuilder_ == null) {
          if (((bitField0_ & 0x00000020) != 0) &&
            value_ != null &&
            value_ != AnyObjectProto.AnyObjectPB.getDefaultInstance()) {
            getValueBuilder().mergeFrom(value);
          } else {
            value_ = value;
          }
        } else {
          valueBuilder_.mergeFrom(value);
        }
        if (value_ != null) {
          bitField0_ |= 0x00000020;
          onChanged();
        }
        return this;
      }
      /**
       * <pre>
       * A property may have an associated value.
       * </pre>
       *
       * <code>.common.protobuf.AnyObjectPB value = 6;</code>
       */
      public Builder clearValue() {
        // Clears the presence bit and disposes any value field builder, so the next
        // getValueBuilder starts from the default instance instead of the old content.
        bitField0_ = (bitField0_ & ~0x00000020);
        value_ = null;
        if (valueBuilder_ != null) {
          valueBuilder_.dispose();
          valueBuilder_ = null;
        }
        onChanged();
        return this;
      }
      /**
       * <pre>
       * A property may have an associated value.
       * </pre>
       *
       * <code>.common.protobuf.AnyObjectPB value = 6;</code>
       */
      public AnyObjectProto.AnyObjectPB.Builder getValueBuilder() {
        // Marks value present before returning the builder, so merely fetching it makes hasValue
        // true and the built message writes field 6 even if the builder is left empty.
        bitField0_ |= 0x00000020;
        onChanged();
        return getValueFieldBuilder().getBuilder();
      }
      /**
       * <pre>
       * A property may have an associated value.
       * </pre>
       *
       * <code>.common.protobuf.AnyObjectPB value = 6;</code>
       */
      public AnyObjectProto.AnyObjectPBOrBuilder getValueOrBuilder() {
        // Prefers the live field builder, otherwise returns value_ or the default instance.
        if (valueBuilder_ != null) {
          return valueBuilder_.getMessageOrBuilder();
        } else {
          return value_ == null ?
              AnyObjectProto.AnyObjectPB.getDefaultInstance() : value_;
        }
      }
      /**
       * <pre>
       * A property may have an associated value.
       * </pre>
       *
       * <code>.common.protobuf.AnyObjectPB value = 6;</code>
       */
      private com.google.protobuf.SingleFieldBuilderV3<
          AnyObjectProto.AnyObjectPB, AnyObjectProto.AnyObjectPB.Builder, AnyObjectProto.AnyObjectPBOrBuilder> 
          getValueFieldBuilder() {
        // Seeds from getValue, which yields the default instance when nothing is set; unlike the
        // oneof field builders it does not mark the field present, leaving that to its callers.
        if (valueBuilder_ == null) {
          valueBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
              AnyObjectProto.AnyObjectPB, AnyObjectProto.AnyObjectPB.Builder, AnyObjectProto.AnyObjectPBOrBuilder>(
                  getValue(),
                  getParentForChildren(),
                  isClean());
          value_ = null;
        }
        return valueBuilder_;
      }
      @Override
      public final Builder setUnknownFields(
          final com.google.protobuf.UnknownFieldSet unknownFields) {
        // Only narrows the return type; the unknown fields replace whatever the builder held.
        return super.setUnknownFields(unknownFields);
      }

      @Override
      public final Builder mergeUnknownFields(
          final com.google.protobuf.UnknownFieldSet unknownFields) {
        // Only narrows the return type; the given unknown fields are combined with those already
        // held.
        return super.mergeUnknownFields(unknownFields);
      }


      // @@protoc_insertion_point(builder_scope:common.protobuf.PropertyValuePB)
    }

    // @@protoc_insertion_point(class_scope:common.protobuf.PropertyValuePB)
    private static final PropertyValuePB DEFAULT_INSTANCE;
    static {
      // Shared empty message: getters return default instances when fields are absent, and
      // toBuilder and mergeFrom recognize this object by identity to skip copying.
      DEFAULT_INSTANCE = new PropertyValuePB();
    }

    public static PropertyValuePB getDefaultInstance() {
      // The same object every time, so identity comparisons against it are meaningful.
      return DEFAULT_INSTANCE;
    }

    private static final com.google.protobuf.Parser<PropertyValuePB>
        PARSER = new com.google.protobuf.AbstractParser<PropertyValuePB>() {
      @Override
      public PropertyValuePB parsePartialFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        // Parses by merging into a fresh builder and returning buildPartial, so no initialization
        // check is done at this stage.
        Builder builder = newBuilder();
        try {
          builder.mergeFrom(input, extensionRegistry);
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          // Each failure path attaches the partly parsed message through setUnfinishedMessage so
          // callers can inspect what was read; uninitialized-message errors and plain IOExceptions
          // are converted into InvalidProtocolBufferException.
          throw e.setUnfinishedMessage(builder.buildPartial());
        } catch (com.google.protobuf.UninitializedMessageException e) {
          throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
        } catch (java.io.IOException e) {
          throw new com.google.protobuf.InvalidProtocolBufferException(e)
              .setUnfinishedMessage(builder.buildPartial());
        }
        return builder.buildPartial();
      }
    };

    public static com.google.protobuf.Parser<PropertyValuePB> parser() {
      // Exposes the single PARSER, which the parseFrom and parseDelimitedFrom overloads also use.
      return PARSER;
    }

    @Override
    public com.google.protobuf.Parser<PropertyValuePB> getParserForType() {
      return PARSER;
    }

    @Override
    public PropertyValuePB getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * Assigned once by the static block below and read by the message and Builder for their
   * descriptor and reflective accessors.
   */
  private static final com.google.protobuf.Descriptors.Descriptor
    internal_static_common_protobuf_PropertyValuePB_descriptor;
  private static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_common_protobuf_PropertyValuePB_fieldAccessorTable;

  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    // Returns the file descriptor built in the static block, which runs when this class is
    // initialized.
    return descriptor;
  }
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized form of the file's schema, split into string pieces;
    // internalBuildGeneratedFileFrom parses it together with the descriptors of the five files it
    // depends on.
    String[] descriptorData = {
      "\n$common/protobuf/property_value.proto\022\017" +
      "common.protobuf\032$common/protobuf/basic_p" +
      "roperty.proto\0320common/protobuf/basic_des" +
      "criptive_property.proto\032*common/protobuf" +
      "/basic_alarm_property.proto\032*common/prot" +
      "obuf/alarm_event_property.proto\032 common/" +
      "protobuf/any_object.proto\"\374\002\n\017PropertyV" +
      "aluePB\0224\n\010property\030\001 \001(\0132 .common.proto" +
      "buf.BasicPropertyPBH\000\022C\n\014descProperty\030\002" +
      " \001(\0132+.common.protobuf.BasicDescriptiveP" +
      "ropertyPBH\000\0225\n\ralarmProperty\030\003 \001(\0132\034.co" +
      "mmon.protobuf.AlarmPropPBH\000\022A\n\020alarmEvtP" +
      "roperty\030\004 \001(\0132%.common.protobuf.AlarmEve" +
      "ntPropertyPBH\000\0228\n\014udtParameter\030\005 \001(\0132 .c" +
      "ommon.protobuf.BasicPropertyPBH\000\022+\n\005valu" +
      "e\030\006 \001(\0132\034.common.protobuf.AnyObjectPBB\r\n" +
      "\013thePropertyBA\n+com.garvozo." +
      "ignition.common.protocolbuffersB\022Propert" +
      "yValueProtob\006proto3"
    };
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          BasicPropertyProto.getDescriptor(),
          BasicDescriptivePropertyProto.getDescriptor(),
          BasicAlarmPropertyProto.getDescriptor(),
          AlarmEventPropertyProto.getDescriptor(),
          AnyObjectProto.getDescriptor(),
        });
    // The PropertyValuePB descriptor is taken from index 0 of the file's message types.
    internal_static_common_protobuf_PropertyValuePB_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // Names are the accessor stems, with TheProperty naming the oneof; the table finds
    // getProperty, hasProperty, setProperty and the others by these names.
    internal_static_common_protobuf_PropertyValuePB_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_common_protobuf_PropertyValuePB_descriptor,
        new String[] { "Property", "DescProperty", "AlarmProperty", "AlarmEvtProperty", "UdtParameter", "Value", "TheProperty", });
    // Calls each dependency's getDescriptor again and discards the results, which ensures those
    // classes are loaded and initialized.
    BasicPropertyProto.getDescriptor();
    BasicDescriptivePropertyProto.getDescriptor();
    BasicAlarmPropertyProto.getDescriptor();
    AlarmEventPropertyProto.getDescriptor();
    AnyObjectProto.getDescriptor();
  }

  // @@protoc_insertion_point(outer_class_scope)
}
