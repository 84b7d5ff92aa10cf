/*
 * Defines the descriptor and Java types for one alarm event record: three optional event-data
 * sub-messages, cleared and acked flags, a uuid string, optional source and display paths,
 * optional notes, a priority enum and an optional property set. The static initializer builds the
 * file descriptor from the embedded serialized form and the descriptors of five dependency
 * classes. The immutable message reads and writes wire bytes and answers equality and hashing. Its
 * Builder collects values, and buildPartial copies them into a new message. PARSER drives
 * Builder.mergeFrom on a CodedInputStream and returns the built result.
 */
package com.garvozo.ignition.common.protocolbuffers;

import com.google.protobuf.Internal;

/**
 * Holder class for the file-level descriptor state and the nested message types. The private
 * constructor means it is never instantiated, and all of its state is static and fixed once class
 * initialization ends.
 */
public final class BasicAlarmEventProto {
  /**
   * Descriptor of the alarm event message type. The static block sets it once, and the
   * getDescriptor and getDescriptorForType methods of both the message and the Builder return it.
   */
  private static final com.google.protobuf.Descriptors.Descriptor
    internal_static_common_protobuf_BasicAlarmEventPB_descriptor;
  /**
   * Binds each descriptor field to its Java accessor methods by name, for reflective get and set
   * calls. It is created in the static block and bound lazily to the concrete classes through
   * ensureFieldAccessorsInitialized.
   */
  private static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_common_protobuf_BasicAlarmEventPB_fieldAccessorTable;

  /**
   * Returns the file descriptor built in the static block. Other classes that depend on this file
   * call it to force this class to initialize before they use its types.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // The serialized descriptor is split into string pieces only to keep each Java literal short;
    // the pieces are joined before parsing. The field numbers, types and names it carries must
    // agree with the tag constants, switch cases and bit masks in the Java code below, or
    // reflection and the wire format would disagree.
    String[] descriptorData = {
      "\n\'common/protobuf/basic_alarm_event.prot" +
      "o\022\017common.protobuf\032(common/protobuf/basi" +
      "c_property_set.proto\032 common/protobuf/ev" +
      "ent_data.proto\032$common/protobuf/qualifie" +
      "d_path.proto\032!common/protobuf/string_pat" +
      "h.proto\032!common/protobuf/alarm_enums.pro" +
      "to\"\251\004\n\021BasicAlarmEventPB\0225\n\nactiveData\030\001 " +
      "\001(\0132\034.common.protobuf.EventDataPBH\000\210\001\001\0222" +
      "\n\007ackData\030\002 \001(\0132\034.common.protobuf.EventDa" +
      "taPBH\001\210\001\001\0224\n\tclearData\030\003 \001(\0132\034.common.pr" +
      "otobuf.EventDataPBH\002\210\001\001\022\017\n\007cleared\030\004 \001(\010\022\r" +
      "\n\005acked\030\005 \001(\010\022\014\n\004uuid\030\006 \001(\t\0229\n\nsourcePath\030\007 " +
      "\001(\0132 .common.protobuf.QualifiedPathPBH\003\210" +
      "\001\001\0227\n\013displayPath\030\010 \001(\0132\035.common.protobu" +
      "f.StringPathPBH\004\210\001\001\022\022\n\005notes\030\t \001(\tH\005\210\001\001" +
      "\0222\n\010priority\030\n \001(\0162 .common.protobuf.Ala" +
      "rmPriorityPB\0227\n\nalarmProps\030\016 \001(\0132#.common" +
      ".protobuf.BasicPropertySetPBB\r\n\013_activeD" +
      "ataB\n\n\010_ackDataB\f\n\n_clearDataB\r\n\013_sourceP" +
      "athB\016\n\f_displayPathB\010\n\006_notesBO\n7com.indu" +
      "ctiveautomation.ignition.common.protocolb" +
      "uffersB\024BasicAlarmEventProtob\006proto3"
    };
    // Parses the serialized descriptor and resolves its type references against the dependency
    // descriptors, which are passed in a fixed order. Calling getDescriptor on each dependency
    // here also initializes those classes first, so their types exist before this file links to
    // them.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          BasicPropertySetProto.getDescriptor(),
          EventDataProto.getDescriptor(),
          QualifiedPathProto.getDescriptor(),
          StringPathProto.getDescriptor(),
          AlarmEnumsProto.getDescriptor(),
        });
    // Index 0 is this message's position among the file's message types. The Descriptor fetched
    // here is the one returned by every getDescriptor of the message and Builder.
    internal_static_common_protobuf_BasicAlarmEventPB_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // The eleven names follow the field declaration order, the same order the Builder uses for its
    // eleven presence bits, 0x1 through 0x400. The library appends get, set, has and similar
    // prefixes to each name to find the accessor methods, so renaming a Java accessor without
    // changing its entry here breaks reflective access.
    internal_static_common_protobuf_BasicAlarmEventPB_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_common_protobuf_BasicAlarmEventPB_descriptor,
        new String[] { "ActiveData", "AckData", "ClearData", "Cleared", "Acked", "Uuid", "SourcePath", "DisplayPath", "Notes", "Priority", "AlarmProps", });
    // These calls repeat the dependency lookups after the descriptor is built. Their results are
    // ignored; they only make sure each dependency class has finished its static initialization.
    BasicPropertySetProto.getDescriptor();
    EventDataProto.getDescriptor();
    QualifiedPathProto.getDescriptor();
    StringPathProto.getDescriptor();
    AlarmEnumsProto.getDescriptor();
  }

  /**
   * The private constructor prevents instances; everything in this class is reached through static
   * members.
   */
  private BasicAlarmEventProto() {}
  /**
   * The body is empty, so no extensions are added to the given registry and any registry can be
   * passed.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * Casts the full registry to its lite supertype and delegates, so both overloads register
   * exactly the same things, which here is nothing.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  /**
   * The read-only view shared by the message and its Builder, so code that only reads fields can
   * accept either one. For message-typed fields the OrBuilder getters may return a live nested
   * builder instead of a built message.
   */
  public interface BasicAlarmEventPBOrBuilder extends
      // @@protoc_insertion_point(interface_extends:common.protobuf.BasicAlarmEventPB)
      com.google.protobuf.MessageOrBuilder {

    /**
     * <code>.common.protobuf.EventDataPB activeData = 1;</code>
     * @return Whether the activeData field is set.
     */
    boolean hasActiveData();
    /**
     * <code>.common.protobuf.EventDataPB activeData = 1;</code>
     * @return The activeData.
     */
    EventDataProto.EventDataPB getActiveData();
    /**
     * <code>.common.protobuf.EventDataPB activeData = 1;</code>
     */
    EventDataProto.EventDataPBOrBuilder getActiveDataOrBuilder();

    /**
     * <code>.common.protobuf.EventDataPB ackData = 2;</code>
     * @return Whether the ackData field is set.
     */
    boolean hasAckData();
    /**
     * <code>.common.protobuf.EventDataPB ackData = 2;</code>
     * @return The ackData.
     */
    EventDataProto.EventDataPB getAckData();
    /**
     * <code>.common.protobuf.EventDataPB ackData = 2;</code>
     */
    EventDataProto.EventDataPBOrBuilder getAckDataOrBuilder();

    /**
     * <code>.common.protobuf.EventDataPB clearData = 3;</code>
     * @return Whether the clearData field is set.
     */
    boolean hasClearData();
    /**
     * <code>.common.protobuf.EventDataPB clearData = 3;</code>
     * @return The clearData.
     */
    EventDataProto.EventDataPB getClearData();
    /**
     * <code>.common.protobuf.EventDataPB clearData = 3;</code>
     */
    EventDataProto.EventDataPBOrBuilder getClearDataOrBuilder();

    /**
     * <code>bool cleared = 4;</code>
     * @return The cleared.
     */
    boolean getCleared();

    /**
     * <code>bool acked = 5;</code>
     * @return The acked.
     */
    boolean getAcked();

    /**
     * <code>string uuid = 6;</code>
     * @return The uuid.
     */
    String getUuid();
    /**
     * <code>string uuid = 6;</code>
     * @return The bytes for uuid.
     */
    com.google.protobuf.ByteString
        getUuidBytes();

    /**
     * <code>.common.protobuf.QualifiedPathPB sourcePath = 7;</code>
     * @return Whether the sourcePath field is set.
     */
    boolean hasSourcePath();
    /**
     * <code>.common.protobuf.QualifiedPathPB sourcePath = 7;</code>
     * @return The sourcePath.
     */
    QualifiedPathProto.QualifiedPathPB getSourcePath();
    /**
     * <code>.common.protobuf.QualifiedPathPB sourcePath = 7;</code>
     */
    QualifiedPathProto.QualifiedPathPBOrBuilder getSourcePathOrBuilder();

    /**
     * <code>.common.protobuf.StringPathPB displayPath = 8;</code>
     * @return Whether the displayPath field is set.
     */
    boolean hasDisplayPath();
    /**
     * <code>.common.protobuf.StringPathPB displayPath = 8;</code>
     * @return The displayPath.
     */
    StringPathProto.StringPathPB getDisplayPath();
    /**
     * <code>.common.protobuf.StringPathPB displayPath = 8;</code>
     */
    StringPathProto.StringPathPBOrBuilder getDisplayPathOrBuilder();

    /**
     * <code>string notes = 9;</code>
     * @return Whether the notes field is set.
     */
    boolean hasNotes();
    /**
     * <code>string notes = 9;</code>
     * @return The notes.
     */
    String getNotes();
    /**
     * <code>string notes = 9;</code>
     * @return The bytes for notes.
     */
    com.google.protobuf.ByteString
        getNotesBytes();

    /**
     * <code>.common.protobuf.AlarmPriorityPB priority = 10;</code>
     * @return The enum numeric value on the wire for priority.
     */
    int getPriorityValue();
    /**
     * <code>.common.protobuf.AlarmPriorityPB priority = 10;</code>
     * @return The priority.
     */
    AlarmEnumsProto.AlarmPriorityPB getPriority();

    /**
     * <code>.common.protobuf.BasicPropertySetPB alarmProps = 14;</code>
     * @return Whether the alarmProps field is set.
     */
    boolean hasAlarmProps();
    /**
     * <code>.common.protobuf.BasicPropertySetPB alarmProps = 14;</code>
     * @return The alarmProps.
     */
    BasicPropertySetProto.BasicPropertySetPB getAlarmProps();
    /**
     * <code>.common.protobuf.BasicPropertySetPB alarmProps = 14;</code>
     */
    BasicPropertySetProto.BasicPropertySetPBOrBuilder getAlarmPropsOrBuilder();
  }
  /**
   * Protobuf type {@code common.protobuf.BasicAlarmEventPB}
   */
  public static final class BasicAlarmEventPB extends
      com.google.protobuf.GeneratedMessageV3 implements
      // @@protoc_insertion_point(message_implements:common.protobuf.BasicAlarmEventPB)
      BasicAlarmEventPBOrBuilder {
  /**
   * A fixed serial version, so changes to the class do not by themselves break Java serialization
   * compatibility checks.
   */
  private static final long serialVersionUID = 0L;
    // Use BasicAlarmEventPB.newBuilder() to construct.
    private BasicAlarmEventPB(com.google.protobuf.GeneratedMessageV3.Builder<?> builder) {
      // Used only by Builder.buildPartial. At this point every field holds its initializer value,
      // and bitField0_ is 0 until buildPartial0 copies the set fields in.
      super(builder);
    }
    /**
     * Builds the all-defaults instance used for DEFAULT_INSTANCE and newInstance. The assignments
     * repeat the field initializers and leave every message-typed field null.
     */
    private BasicAlarmEventPB() {
      uuid_ = "";
      notes_ = "";
      priority_ = 0;
    }

    /**
     * The library calls this to obtain a fresh empty instance. The parameter exists only to select
     * this overload, so it is ignored.
     */
    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
        UnusedPrivateParameter unused) {
      return new BasicAlarmEventPB();
    }

    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return BasicAlarmEventProto.internal_static_common_protobuf_BasicAlarmEventPB_descriptor;
    }

    /**
     * ensureFieldAccessorsInitialized binds the shared table to the message and Builder classes on
     * first use; later calls return the already bound table.
     */
    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return BasicAlarmEventProto.internal_static_common_protobuf_BasicAlarmEventPB_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              BasicAlarmEventPB.class, Builder.class);
    }

    /**
     * The presence bits of the message, covering only the seven fields that track presence:
     * activeData 0x1, ackData 0x2, clearData 0x4, sourcePath 0x8, displayPath 0x10, notes 0x20,
     * alarmProps 0x40. The cleared, acked, uuid and priority fields have no bit here. For example,
     * a message holding only notes and alarmProps has bitField0_ equal to 0x20 | 0x40 = 0x60.
     */
    private int bitField0_;
    public static final int ACTIVEDATA_FIELD_NUMBER = 1;
    /**
     * Stays null when the field was never set. The getters below replace null with the default
     * instance, so callers never receive null.
     */
    private EventDataProto.EventDataPB activeData_;
    /**
     * <code>.common.protobuf.EventDataPB activeData = 1;</code>
     * @return Whether the activeData field is set.
     */
    @Override
    public boolean hasActiveData() {
      // Presence is decided by bit 0x1, not by a null check. A field explicitly set to an empty
      // EventDataPB therefore still counts as present.
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>.common.protobuf.EventDataPB activeData = 1;</code>
     * @return The activeData.
     */
    @Override
    public EventDataProto.EventDataPB getActiveData() {
      // Returns the shared default instance when the field is absent. Because that value can also
      // be stored as a real value, only hasActiveData tells the two cases apart.
      return activeData_ == null ? EventDataProto.EventDataPB.getDefaultInstance() : activeData_;
    }
    /**
     * <code>.common.protobuf.EventDataPB activeData = 1;</code>
     */
    @Override
    public EventDataProto.EventDataPBOrBuilder getActiveDataOrBuilder() {
      return activeData_ == null ? EventDataProto.EventDataPB.getDefaultInstance() : activeData_;
    }

    public static final int ACKDATA_FIELD_NUMBER = 2;
    private EventDataProto.EventDataPB ackData_;
    /**
     * <code>.common.protobuf.EventDataPB ackData = 2;</code>
     * @return Whether the ackData field is set.
     */
    @Override
    public boolean hasAckData() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>.common.protobuf.EventDataPB ackData = 2;</code>
     * @return The ackData.
     */
    @Override
    public EventDataProto.EventDataPB getAckData() {
      return ackData_ == null ? EventDataProto.EventDataPB.getDefaultInstance() : ackData_;
    }
    /**
     * <code>.common.protobuf.EventDataPB ackData = 2;</code>
     */
    @Override
    public EventDataProto.EventDataPBOrBuilder getAckDataOrBuilder() {
      return ackData_ == null ? EventDataProto.EventDataPB.getDefaultInstance() : ackData_;
    }

    public static final int CLEARDATA_FIELD_NUMBER = 3;
    private EventDataProto.EventDataPB clearData_;
    /**
     * <code>.common.protobuf.EventDataPB clearData = 3;</code>
     * @return Whether the clearData field is set.
     */
    @Override
    public boolean hasClearData() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <code>.common.protobuf.EventDataPB clearData = 3;</code>
     * @return The clearData.
     */
    @Override
    public EventDataProto.EventDataPB getClearData() {
      return clearData_ == null ? EventDataProto.EventDataPB.getDefaultInstance() : clearData_;
    }
    /**
     * <code>.common.protobuf.EventDataPB clearData = 3;</code>
     */
    @Override
    public EventDataProto.EventDataPBOrBuilder getClearDataOrBuilder() {
      return clearData_ == null ? EventDataProto.EventDataPB.getDefaultInstance() : clearData_;
    }

    public static final int CLEARED_FIELD_NUMBER = 4;
    /**
     * No presence bit exists for this field, so false means both "never set" and "set to false".
     * Because of that, false is never written to the wire.
     */
    private boolean cleared_ = false;
    /**
     * <code>bool cleared = 4;</code>
     * @return The cleared.
     */
    @Override
    public boolean getCleared() {
      return cleared_;
    }

    public static final int ACKED_FIELD_NUMBER = 5;
    private boolean acked_ = false;
    /**
     * <code>bool acked = 5;</code>
     * @return The acked.
     */
    @Override
    public boolean getAcked() {
      return acked_;
    }

    public static final int UUID_FIELD_NUMBER = 6;
    @SuppressWarnings("serial")
    private volatile Object uuid_ = "";
    /**
     * <code>string uuid = 6;</code>
     * @return The uuid.
     */
    @Override
    public String getUuid() {
      // When the stored form is bytes, decodes them as UTF-8 once and caches the String, so later
      // calls skip the decoding.
      Object ref = uuid_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        uuid_ = s;
        return s;
      }
    }
    /**
     * <code>string uuid = 6;</code>
     * @return The bytes for uuid.
     */
    @Override
    public com.google.protobuf.ByteString
        getUuidBytes() {
      // The reverse conversion: encodes a String as UTF-8 and caches the bytes. Calls that
      // alternate between getUuid and getUuidBytes convert again each time the stored form flips.
      Object ref = uuid_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        uuid_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    public static final int SOURCEPATH_FIELD_NUMBER = 7;
    private QualifiedPathProto.QualifiedPathPB sourcePath_;
    /**
     * <code>.common.protobuf.QualifiedPathPB sourcePath = 7;</code>
     * @return Whether the sourcePath field is set.
     */
    @Override
    public boolean hasSourcePath() {
      return ((bitField0_ & 0x00000008) != 0);
    }
    /**
     * <code>.common.protobuf.QualifiedPathPB sourcePath = 7;</code>
     * @return The sourcePath.
     */
    @Override
    public QualifiedPathProto.QualifiedPathPB getSourcePath() {
      return sourcePath_ == null ? QualifiedPathProto.QualifiedPathPB.getDefaultInstance() : sourcePath_;
    }
    /**
     * <code>.common.protobuf.QualifiedPathPB sourcePath = 7;</code>
     */
    @Override
    public QualifiedPathProto.QualifiedPathPBOrBuilder getSourcePathOrBuilder() {
      return sourcePath_ == null ? QualifiedPathProto.QualifiedPathPB.getDefaultInstance() : sourcePath_;
    }

    public static final int DISPLAYPATH_FIELD_NUMBER = 8;
    private StringPathProto.StringPathPB displayPath_;
    /**
     * <code>.common.protobuf.StringPathPB displayPath = 8;</code>
     * @return Whether the displayPath field is set.
     */
    @Override
    public boolean hasDisplayPath() {
      return ((bitField0_ & 0x00000010) != 0);
    }
    /**
     * <code>.common.protobuf.StringPathPB displayPath = 8;</code>
     * @return The displayPath.
     */
    @Override
    public StringPathProto.StringPathPB getDisplayPath() {
      return displayPath_ == null ? StringPathProto.StringPathPB.getDefaultInstance() : displayPath_;
    }
    /**
     * <code>.common.protobuf.StringPathPB displayPath = 8;</code>
     */
    @Override
    public StringPathProto.StringPathPBOrBuilder getDisplayPathOrBuilder() {
      return displayPath_ == null ? StringPathProto.StringPathPB.getDefaultInstance() : displayPath_;
    }

    public static final int NOTES_FIELD_NUMBER = 9;
    @SuppressWarnings("serial")
    private volatile Object notes_ = "";
    /**
     * <code>string notes = 9;</code>
     * @return Whether the notes field is set.
     */
    @Override
    public boolean hasNotes() {
      // Reports presence from bit 0x20 and ignores the stored text, which is "" both when absent
      // and when explicitly set to empty.
      return ((bitField0_ & 0x00000020) != 0);
    }
    /**
     * <code>string notes = 9;</code>
     * @return The notes.
     */
    @Override
    public String getNotes() {
      Object ref = notes_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        notes_ = s;
        return s;
      }
    }
    /**
     * <code>string notes = 9;</code>
     * @return The bytes for notes.
     */
    @Override
    public com.google.protobuf.ByteString
        getNotesBytes() {
      Object ref = notes_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        notes_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    public static final int PRIORITY_FIELD_NUMBER = 10;
    /**
     * Stored as the raw enum number, so numbers not known to AlarmPriorityPB survive a parse and
     * re-serialize round trip unchanged.
     */
    private int priority_ = 0;
    /**
     * <code>.common.protobuf.AlarmPriorityPB priority = 10;</code>
     * @return The enum numeric value on the wire for priority.
     */
    @Override public int getPriorityValue() {
      return priority_;
    }
    /**
     * <code>.common.protobuf.AlarmPriorityPB priority = 10;</code>
     * @return The priority.
     */
    @Override public AlarmEnumsProto.AlarmPriorityPB getPriority() {
      // forNumber returns null for numbers it does not know, and those are reported as
      // UNRECOGNIZED. getPriorityValue still returns the original number in that case.
      AlarmEnumsProto.AlarmPriorityPB result = AlarmEnumsProto.AlarmPriorityPB.forNumber(priority_);
      return result == null ? AlarmEnumsProto.AlarmPriorityPB.UNRECOGNIZED : result;
    }

    public static final int ALARMPROPS_FIELD_NUMBER = 14;
    /**
     * Field number 14, while the fields before it use 1 to 10. The tag constant, the switch case
     * 114 and the writeTo call all rely on this number.
     */
    private BasicPropertySetProto.BasicPropertySetPB alarmProps_;
    /**
     * <code>.common.protobuf.BasicPropertySetPB alarmProps = 14;</code>
     * @return Whether the alarmProps field is set.
     */
    @Override
    public boolean hasAlarmProps() {
      return ((bitField0_ & 0x00000040) != 0);
    }
    /**
     * <code>.common.protobuf.BasicPropertySetPB alarmProps = 14;</code>
     * @return The alarmProps.
     */
    @Override
    public BasicPropertySetProto.BasicPropertySetPB getAlarmProps() {
      return alarmProps_ == null ? BasicPropertySetProto.BasicPropertySetPB.getDefaultInstance() : alarmProps_;
    }
    /**
     * <code>.common.protobuf.BasicPropertySetPB alarmProps = 14;</code>
     */
    @Override
    public BasicPropertySetProto.BasicPropertySetPBOrBuilder getAlarmPropsOrBuilder() {
      return alarmProps_ == null ? BasicPropertySetProto.BasicPropertySetPB.getDefaultInstance() : alarmProps_;
    }

    /**
     * A memoized result: -1 means not computed yet, 0 means false, 1 means true. Only 1 is ever
     * stored, because the check below has nothing to fail.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      // No field has a required-field rule to check, so the first call records true and every
      // later call returns it straight away.
      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Writes the fields in ascending field-number order. Presence-tracked fields are written when
     * their bit is set. The cleared, acked, uuid and priority fields are written only when their
     * value differs from the default. Unknown fields kept from parsing are appended last, so data
     * this class does not model is passed through.
     */
    @Override
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      if (((bitField0_ & 0x00000001) != 0)) {
        output.writeMessage(1, getActiveData());
      }
      if (((bitField0_ & 0x00000002) != 0)) {
        output.writeMessage(2, getAckData());
      }
      if (((bitField0_ & 0x00000004) != 0)) {
        output.writeMessage(3, getClearData());
      }
      // A false value is skipped, so a message with cleared == false produces no bytes for field
      // 4.
      if (cleared_ != false) {
        output.writeBool(4, cleared_);
      }
      if (acked_ != false) {
        output.writeBool(5, acked_);
      }
      // isStringEmpty checks both the String and the ByteString form, so an empty uuid is omitted
      // whichever form is stored.
      if (!com.google.protobuf.GeneratedMessageV3.isStringEmpty(uuid_)) {
        com.google.protobuf.GeneratedMessageV3.writeString(output, 6, uuid_);
      }
      if (((bitField0_ & 0x00000008) != 0)) {
        output.writeMessage(7, getSourcePath());
      }
      if (((bitField0_ & 0x00000010) != 0)) {
        output.writeMessage(8, getDisplayPath());
      }
      // Written whenever bit 0x20 is set, even if the text is empty. This keeps explicit presence
      // across a round trip.
      if (((bitField0_ & 0x00000020) != 0)) {
        com.google.protobuf.GeneratedMessageV3.writeString(output, 9, notes_);
      }
      // The priority is omitted only when it equals the number of Priority_Diagnostic, so that
      // enum value is the one a reader sees when the field is missing.
      if (priority_ != AlarmEnumsProto.AlarmPriorityPB.Priority_Diagnostic.getNumber()) {
        output.writeEnum(10, priority_);
      }
      if (((bitField0_ & 0x00000040) != 0)) {
        output.writeMessage(14, getAlarmProps());
      }
      getUnknownFields().writeTo(output);
    }

    /**
     * The result is cached in memoizedSize, with -1 meaning not yet computed. Every condition
     * below must match the one in writeTo, or the computed size would disagree with the bytes
     * actually written. For example, a message with only cleared == true has size
     * computeBoolSize(4, true) = 1 tag byte + 1 value byte = 2.
     */
    @Override
    public int getSerializedSize() {
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(1, getActiveData());
      }
      if (((bitField0_ & 0x00000002) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(2, getAckData());
      }
      if (((bitField0_ & 0x00000004) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(3, getClearData());
      }
      if (cleared_ != false) {
        size += com.google.protobuf.CodedOutputStream
          .computeBoolSize(4, cleared_);
      }
      if (acked_ != false) {
        size += com.google.protobuf.CodedOutputStream
          .computeBoolSize(5, acked_);
      }
      if (!com.google.protobuf.GeneratedMessageV3.isStringEmpty(uuid_)) {
        size += com.google.protobuf.GeneratedMessageV3.computeStringSize(6, uuid_);
      }
      if (((bitField0_ & 0x00000008) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(7, getSourcePath());
      }
      if (((bitField0_ & 0x00000010) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(8, getDisplayPath());
      }
      if (((bitField0_ & 0x00000020) != 0)) {
        size += com.google.protobuf.GeneratedMessageV3.computeStringSize(9, notes_);
      }
      if (priority_ != AlarmEnumsProto.AlarmPriorityPB.Priority_Diagnostic.getNumber()) {
        size += com.google.protobuf.CodedOutputStream
          .computeEnumSize(10, priority_);
      }
      if (((bitField0_ & 0x00000040) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(14, getAlarmProps());
      }
      // Bytes for unknown fields are counted as well, matching their final write in writeTo.
      size += getUnknownFields().getSerializedSize();
      memoizedSize = size;
      return size;
    }

    /**
     * Two messages are equal when the same fields are present with equal values and their unknown
     * fields are equal. Absent presence-tracked fields are not compared by value.
     */
    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
       return true;
      }
      // Other objects, including other message types, are passed to the superclass comparison
      // instead of being rejected here.
      if (!(obj instanceof BasicAlarmEventPB)) {
        return super.equals(obj);
      }
      BasicAlarmEventPB other = (BasicAlarmEventPB) obj;

      // Presence is compared first, so a field that is absent differs from the same field
      // explicitly set to its default instance, even though both getters return equal values.
      if (hasActiveData() != other.hasActiveData()) return false;
      if (hasActiveData()) {
        if (!getActiveData()
            .equals(other.getActiveData())) return false;
      }
      if (hasAckData() != other.hasAckData()) return false;
      if (hasAckData()) {
        if (!getAckData()
            .equals(other.getAckData())) return false;
      }
      if (hasClearData() != other.hasClearData()) return false;
      if (hasClearData()) {
        if (!getClearData()
            .equals(other.getClearData())) return false;
      }
      // Fields without presence are compared only by value, because an unset field and a field set
      // to its default cannot be told apart.
      if (getCleared()
          != other.getCleared()) return false;
      if (getAcked()
          != other.getAcked()) return false;
      if (!getUuid()
          .equals(other.getUuid())) return false;
      if (hasSourcePath() != other.hasSourcePath()) return false;
      if (hasSourcePath()) {
        if (!getSourcePath()
            .equals(other.getSourcePath())) return false;
      }
      if (hasDisplayPath() != other.hasDisplayPath()) return false;
      if (hasDisplayPath()) {
        if (!getDisplayPath()
            .equals(other.getDisplayPath())) return false;
      }
      if (hasNotes() != other.hasNotes()) return false;
      if (hasNotes()) {
        if (!getNotes()
            .equals(other.getNotes())) return false;
      }
      // The priorities are compared as raw numbers, so two UNRECOGNIZED values with different
      // numbers count as different.
      if (priority_ != other.priority_) return false;
      if (hasAlarmProps() != other.hasAlarmProps()) return false;
      if (hasAlarmProps()) {
        if (!getAlarmProps()
            .equals(other.getAlarmProps())) return false;
      }
      // Unknown fields take part in equality, so two messages that differ only in unrecognized
      // wire data are not equal.
      if (!getUnknownFields().equals(other.getUnknownFields())) return false;
      return true;
    }

    /**
     * The hash is cached in memoizedHashCode, with 0 meaning not computed. A message whose real
     * hash is 0 recomputes it on every call.
     */
    @Override
    public int hashCode() {
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      // Starts from 41 and mixes in the descriptor's hash. For each present field it multiplies by
      // 37 and adds the field number, then multiplies by 53 and adds the value's hash. Fields
      // without presence are always mixed in, which is consistent with equals comparing them by
      // value.
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      if (hasActiveData()) {
        hash = (37 * hash) + ACTIVEDATA_FIELD_NUMBER;
        hash = (53 * hash) + getActiveData().hashCode();
      }
      if (hasAckData()) {
        hash = (37 * hash) + ACKDATA_FIELD_NUMBER;
        hash = (53 * hash) + getAckData().hashCode();
      }
      if (hasClearData()) {
        hash = (37 * hash) + CLEARDATA_FIELD_NUMBER;
        hash = (53 * hash) + getClearData().hashCode();
      }
      hash = (37 * hash) + CLEARED_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashBoolean(
          getCleared());
      hash = (37 * hash) + ACKED_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashBoolean(
          getAcked());
      hash = (37 * hash) + UUID_FIELD_NUMBER;
      hash = (53 * hash) + getUuid().hashCode();
      if (hasSourcePath()) {
        hash = (37 * hash) + SOURCEPATH_FIELD_NUMBER;
        hash = (53 * hash) + getSourcePath().hashCode();
      }
      if (hasDisplayPath()) {
        hash = (37 * hash) + DISPLAYPATH_FIELD_NUMBER;
        hash = (53 * hash) + getDisplayPath().hashCode();
      }
      if (hasNotes()) {
        hash = (37 * hash) + NOTES_FIELD_NUMBER;
        hash = (53 * hash) + getNotes().hashCode();
      }
      hash = (37 * hash) + PRIORITY_FIELD_NUMBER;
      // The raw priority number is hashed, matching equals, which compares priority_ directly.
      hash = (53 * hash) + priority_;
      if (hasAlarmProps()) {
        hash = (37 * hash) + ALARMPROPS_FIELD_NUMBER;
        hash = (53 * hash) + getAlarmProps().hashCode();
      }
      // The unknown fields' hash is mixed in last with factor 29, because equals also compares
      // them.
      hash = (29 * hash) + getUnknownFields().hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    /**
     * Every parseFrom overload hands the input to PARSER. Malformed input raises
     * InvalidProtocolBufferException; the stream overloads go through parseWithIOException, so
     * plain I/O errors reach the caller as IOException.
     */
    public static BasicAlarmEventPB parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static BasicAlarmEventPB parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static BasicAlarmEventPB parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static BasicAlarmEventPB parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static BasicAlarmEventPB parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static BasicAlarmEventPB parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static BasicAlarmEventPB parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static BasicAlarmEventPB parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Reads a varint length prefix first and then only that many bytes, so several messages can be
     * read one after another from the same stream.
     */
    public static BasicAlarmEventPB parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static BasicAlarmEventPB parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static BasicAlarmEventPB parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static BasicAlarmEventPB parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Starts from the default instance. toBuilder detects it by identity and returns an empty
     * Builder without merging anything.
     */
    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
    }
    /**
     * Gives an empty Builder and merges the prototype into it; the prototype itself is left
     * unchanged.
     */
    public static Builder newBuilder(BasicAlarmEventPB prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    /**
     * The default instance needs no merge. For any other message the new Builder is filled by
     * mergeFrom(this), which copies only present or non-default fields.
     */
    @Override
    public Builder toBuilder() {
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    /**
     * Used when this message is nested inside another builder. The parent receives change
     * notifications through onChanged, so its cached state is invalidated when this Builder
     * changes.
     */
    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code common.protobuf.BasicAlarmEventPB}
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageV3.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:common.protobuf.BasicAlarmEventPB)
        BasicAlarmEventPBOrBuilder {
      /**
       * The same descriptor as the message's, so reflection over a Builder sees the same fields.
       */
      public static final com.google.protobuf.Descriptors.Descriptor
          getDescriptor() {
        return BasicAlarmEventProto.internal_static_common_protobuf_BasicAlarmEventPB_descriptor;
      }

      /**
       * Binds the shared accessor table on first use, just like the message's version, so both
       * classes use one table.
       */
      @Override
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return BasicAlarmEventProto.internal_static_common_protobuf_BasicAlarmEventPB_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                BasicAlarmEventPB.class, Builder.class);
      }

      // Construct using BasicAlarmEventProto.BasicAlarmEventPB.newBuilder()
      private Builder() {
        // The field builders for sub-message fields are normally created lazily. This call creates
        // them early only when the library flag requires it.
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      /**
       * When GeneratedMessageV3.alwaysUseFieldBuilders is true, creates the field builder for each
       * of the six message-typed fields up front. Otherwise nothing happens, and each field
       * builder is created on first access.
       */
      private void maybeForceBuilderInitialization() {
        if (BasicAlarmEventPB.alwaysUseFieldBuilders) {
          getActiveDataFieldBuilder();
          getAckDataFieldBuilder();
          getClearDataFieldBuilder();
          getSourcePathFieldBuilder();
          getDisplayPathFieldBuilder();
          getAlarmPropsFieldBuilder();
        }
      }
      /**
       * Resets the Builder to the all-defaults state. It clears every presence bit and disposes
       * any field builders, so nested builders handed out earlier stop being linked to this
       * Builder.
       */
      @Override
      public Builder clear() {
        super.clear();
        bitField0_ = 0;
        activeData_ = null;
        if (activeDataBuilder_ != null) {
          activeDataBuilder_.dispose();
          activeDataBuilder_ = null;
        }
        ackData_ = null;
        if (ackDataBuilder_ != null) {
          ackDataBuilder_.dispose();
          ackDataBuilder_ = null;
        }
        clearData_ = null;
        if (clearDataBuilder_ != null) {
          clearDataBuilder_.dispose();
          clearDataBuilder_ = null;
        }
        cleared_ = false;
        acked_ = false;
        uuid_ = "";
        sourcePath_ = null;
        if (sourcePathBuilder_ != null) {
          sourcePathBuilder_.dispose();
          sourcePathBuilder_ = null;
        }
        displayPath_ = null;
        if (displayPathBuilder_ != null) {
          displayPathBuilder_.dispose();
          displayPathBuilder_ = null;
        }
        notes_ = "";
        priority_ = 0;
        alarmProps_ = null;
        if (alarmPropsBuilder_ != null) {
          alarmPropsBuilder_.dispose();
          alarmPropsBuilder_ = null;
        }
        return this;
      }

      @Override
      public com.google.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        return BasicAlarmEventProto.internal_static_common_protobuf_BasicAlarmEventPB_descriptor;
      }

      @Override
      public BasicAlarmEventPB getDefaultInstanceForType() {
        return BasicAlarmEventPB.getDefaultInstance();
      }

      @Override
      public BasicAlarmEventPB build() {
        BasicAlarmEventPB result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @Override
      public BasicAlarmEventPB buildPartial() {
        // Creates the message and copies field values only when at least one presence bit is set.
        // With no bits set, the new message keeps its constructor defaults, and onBuilt then
        // records that a build happened.
        BasicAlarmEventPB result = new BasicAlarmEventPB(this);
        if (bitField0_ != 0) { buildPartial0(result); }
        onBuilt();
        return result;
      }

      /**
       * Copies set fields into the message and converts between the two bit layouts. The Builder
       * uses one bit per field, 0x1 to 0x400, and the message uses only seven. For example, a
       * Builder with sourcePath and notes set has bits 0x40 | 0x100 = 0x140, and the result gets
       * 0x8 | 0x20 = 0x28.
       */
      private void buildPartial0(BasicAlarmEventPB result) {
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) != 0)) {
          // When a field builder exists it holds the current value and activeData_ is null, so the
          // value has to come from the field builder's build().
          result.activeData_ = activeDataBuilder_ == null
              ? activeData_
              : activeDataBuilder_.build();
          to_bitField0_ |= 0x00000001;
        }
        if (((from_bitField0_ & 0x00000002) != 0)) {
          result.ackData_ = ackDataBuilder_ == null
              ? ackData_
              : ackDataBuilder_.build();
          to_bitField0_ |= 0x00000002;
        }
        if (((from_bitField0_ & 0x00000004) != 0)) {
          result.clearData_ = clearDataBuilder_ == null
              ? clearData_
              : clearDataBuilder_.build();
          to_bitField0_ |= 0x00000004;
        }
        if (((from_bitField0_ & 0x00000008) != 0)) {
          // The cleared, acked, uuid and priority fields are copied only when their Builder bit is
          // set. No result bit is set for them, since the message tracks no presence for these
          // fields.
          result.cleared_ = cleared_;
        }
        if (((from_bitField0_ & 0x00000010) != 0)) {
          result.acked_ = acked_;
        }
        if (((from_bitField0_ & 0x00000020) != 0)) {
          // The raw String or ByteString is copied by reference, so the message starts with
          // whichever form the Builder last cached.
          result.uuid_ = uuid_;
        }
        if (((from_bitField0_ & 0x00000040) != 0)) {
          result.sourcePath_ = sourcePathBuilder_ == null
              ? sourcePath_
              : sourcePathBuilder_.build();
          to_bitField0_ |= 0x00000008;
        }
        if (((from_bitField0_ & 0x00000080) != 0)) {
          result.displayPath_ = displayPathBuilder_ == null
              ? displayPath_
              : displayPathBuilder_.build();
          to_bitField0_ |= 0x00000010;
        }
        if (((from_bitField0_ & 0x00000100) != 0)) {
          result.notes_ = notes_;
          to_bitField0_ |= 0x00000020;
        }
        if (((from_bitField0_ & 0x00000200) != 0)) {
          result.priority_ = priority_;
        }
        if (((from_bitField0_ & 0x00000400) != 0)) {
          result.alarmProps_ = alarmPropsBuilder_ == null
              ? alarmProps_
              : alarmPropsBuilder_.build();
          to_bitField0_ |= 0x00000040;
        }
        // Uses OR rather than plain assignment, so any bits already present on the result are
        // kept.
        result.bitField0_ |= to_bitField0_;
      }

      /**
       * Overrides from here to addRepeatedField only delegate to the superclass. They narrow the
       * return type to Builder so calls can be chained.
       */
      @Override
      public Builder clone() {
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
      /**
       * Messages of this exact type use the field-by-field merge below. Any other Message goes
       * through the superclass's reflective merge.
       */
      @Override
      public Builder mergeFrom(com.google.protobuf.Message other) {
        if (other instanceof BasicAlarmEventPB) {
          return mergeFrom((BasicAlarmEventPB)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * Presence-tracked fields from other are merged when present, so sub-messages are combined
       * rather than replaced. Other fields are copied only when non-default. The unknown fields of
       * both messages are combined.
       */
      public Builder mergeFrom(BasicAlarmEventPB other) {
        // The identity check returns at once for the shared default instance, which has nothing to
        // contribute.
        if (other == BasicAlarmEventPB.getDefaultInstance()) return this;
        if (other.hasActiveData()) {
          mergeActiveData(other.getActiveData());
        }
        if (other.hasAckData()) {
          mergeAckData(other.getAckData());
        }
        if (other.hasClearData()) {
          mergeClearData(other.getClearData());
        }
        // Only a true value is copied, so merging can never reset a cleared flag that is already
        // true back to false.
        if (other.getCleared() != false) {
          setCleared(other.getCleared());
        }
        if (other.getAcked() != false) {
          setAcked(other.getAcked());
        }
        if (!other.getUuid().isEmpty()) {
          // Copies the raw stored form without converting it. This avoids decoding bytes that may
          // never be read as a String.
          uuid_ = other.uuid_;
          bitField0_ |= 0x00000020;
          onChanged();
        }
        if (other.hasSourcePath()) {
          mergeSourcePath(other.getSourcePath());
        }
        if (other.hasDisplayPath()) {
          mergeDisplayPath(other.getDisplayPath());
        }
        if (other.hasNotes()) {
          // Uses hasNotes rather than an emptiness test, so explicitly empty notes in other still
          // overwrite the notes here.
          notes_ = other.notes_;
          bitField0_ |= 0x00000100;
          onChanged();
        }
        // A priority of 0 in other leaves the current value in place; any other number replaces
        // it.
        if (other.priority_ != 0) {
          setPriorityValue(other.getPriorityValue());
        }
        if (other.hasAlarmProps()) {
          mergeAlarmProps(other.getAlarmProps());
        }
        this.mergeUnknownFields(other.getUnknownFields());
        // A final notification is sent even if no field changed, so a parent builder always
        // invalidates its cached state after a merge.
        onChanged();
        return this;
      }

      /**
       * Always true, because the message has no required fields to wait for.
       */
      @Override
      public final boolean isInitialized() {
        return true;
      }

      /**
       * Reads tagged fields until input ends or an end-group tag arrives. Message fields merge
       * into their existing values, and scalar and string fields take the last value read. Tags
       * that do not match any field are kept as unknown fields.
       */
      @Override
      public Builder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        // A null registry is rejected before any input is consumed.
        if (extensionRegistry == null) {
          throw new NullPointerException();
        }
        try {
          boolean done = false;
          while (!done) {
            // Each tag packs the field number and wire type as (number << 3) | type. Type 0 is a
            // varint and type 2 is length-delimited.
            int tag = input.readTag();
            switch (tag) {
              // readTag returns 0 at the end of input, which ends the loop normally.
              case 0:
                done = true;
                break;
              // 10 = (1 << 3) | 2. readMessage merges into the field builder, so two occurrences
              // of field 1 in one input are combined rather than the second replacing the first.
              case 10: {
                input.readMessage(
                    getActiveDataFieldBuilder().getBuilder(),
                    extensionRegistry);
                bitField0_ |= 0x00000001;
                break;
              } // case 10
              case 18: {
                input.readMessage(
                    getAckDataFieldBuilder().getBuilder(),
                    extensionRegistry);
                bitField0_ |= 0x00000002;
                break;
              } // case 18
              case 26: {
                input.readMessage(
                    getClearDataFieldBuilder().getBuilder(),
                    extensionRegistry);
                bitField0_ |= 0x00000004;
                break;
              } // case 26
              case 32: {
                // 32 = (4 << 3) | 0, a varint. Setting builder bit 0x8 only makes buildPartial0
                // copy the value later.
                cleared_ = input.readBool();
                bitField0_ |= 0x00000008;
                break;
              } // case 32
              case 40: {
                acked_ = input.readBool();
                bitField0_ |= 0x00000010;
                break;
              } // case 40
              case 50: {
                // 50 = (6 << 3) | 2. readStringRequireUtf8 rejects bytes that are not valid UTF-8
                // and raises InvalidProtocolBufferException.
                uuid_ = input.readStringRequireUtf8();
                bitField0_ |= 0x00000020;
                break;
              } // case 50
              case 58: {
                input.readMessage(
                    getSourcePathFieldBuilder().getBuilder(),
                    extensionRegistry);
                bitField0_ |= 0x00000040;
                break;
              } // case 58
              case 66: {
                input.readMessage(
                    getDisplayPathFieldBuilder().getBuilder(),
                    extensionRegistry);
                bitField0_ |= 0x00000080;
                break;
              } // case 66
              case 74: {
                notes_ = input.readStringRequireUtf8();
                bitField0_ |= 0x00000100;
                break;
              } // case 74
              case 80: {
                // 80 = (10 << 3) | 0. The raw number is kept even if AlarmPriorityPB has no
                // constant for it.
                priority_ = input.readEnum();
                bitField0_ |= 0x00000200;
                break;
              } // case 80
              // 114 = (14 << 3) | 2, the length-delimited tag for field 14.
              case 114: {
                input.readMessage(
                    getAlarmPropsFieldBuilder().getBuilder(),
                    extensionRegistry);
                bitField0_ |= 0x00000400;
                break;
              } // case 114
              default: {
                // parseUnknownField stores the field for re-serialization. It returns false only
                // for an end-group tag, which ends this message's input.
                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                  done = true; // was an endgroup tag
                }
                break;
              } // default:
            } // switch (tag)
          } // while (!done)
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          // Errors that wrap an IOException are unwrapped, so callers see the original I/O failure
          // instead of a parse error.
          throw e.unwrapIOException();
        } finally {
          // Runs on success and on failure alike, so a parent builder learns of a partial parse as
          // well.
          onChanged();
        } // finally
        return this;
      }
      /**
       * One presence bit per field in declaration order: activeData 0x1, ackData 0x2, clearData
       * 0x4, cleared 0x8, acked 0x10, uuid 0x20, sourcePath 0x40, displayPath 0x80, notes 0x100,
       * priority 0x200, alarmProps 0x400.
       */
      private int bitField0_;

      /**
       * The value is held in exactly one place. Before a field builder exists it is in
       * activeData_. Once activeDataBuilder_ is created it takes the value over, and activeData_
       * is set to null.
       */
      private EventDataProto.EventDataPB activeData_;
      private com.google.protobuf.SingleFieldBuilderV3<
          EventDataProto.EventDataPB, EventDataProto.EventDataPB.Builder, EventDataProto.EventDataPBOrBuilder> activeDataBuilder_;
      /**
       * <code>.common.protobuf.EventDataPB activeData = 1;</code>
       * @return Whether the activeData field is set.
       */
      public boolean hasActiveData() {
        return ((bitField0_ & 0x00000001) != 0);
      }
      /**
       * <code>.common.protobuf.EventDataPB activeData = 1;</code>
       * @return The activeData.
       */
      public EventDataProto.EventDataPB getActiveData() {
        // Reads from whichever holder currently owns the value, and returns the default instance
        // when neither holds one.
        if (activeDataBuilder_ == null) {
          return activeData_ == null ? EventDataProto.EventDataPB.getDefaultInstance() : activeData_;
        } else {
          return activeDataBuilder_.getMessage();
        }
      }
      /**
       * <code>.common.protobuf.EventDataPB activeData = 1;</code>
       */
      public Builder setActiveData(EventDataProto.EventDataPB value) {
        // A null value is rejected here only on the plain-field path. When a field builder exists,
        // the value goes to setMessage instead.
        if (activeDataBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          activeData_ = value;
        } else {
          activeDataBuilder_.setMessage(value);
        }
        bitField0_ |= 0x00000001;
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.EventDataPB activeData = 1;</code>
       */
      public Builder setActiveData(
          EventDataProto.EventDataPB.Builder builderForValue) {
        // The given builder is built at once, so later changes to builderForValue are not
        // reflected in this field.
        if (activeDataBuilder_ == null) {
          activeData_ = builderForValue.build();
        } else {
          activeDataBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000001;
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.EventDataPB activeData = 1;</code>
       */
      public Builder mergeActiveData(EventDataProto.EventDataPB value) {
        // Merges field by field only when a non-default value is already present; otherwise value
        // simply replaces the field. The merge path calls getActiveDataBuilder, which creates the
        // field builder and moves the current value into it.
        if (activeDataBuilder_ == null) {
          if (((bitField0_ & 0x00000001) != 0) &&
            activeData_ != null &&
            activeData_ != EventDataProto.EventDataPB.getDefaultInstance()) {
            getActiveDataBuilder().mergeFrom(value);
          } else {
            activeData_ = value;
          }
        } else {
          activeDataBuilder_.mergeFrom(value);
        }
        // On the paths that store value in activeData_, this marks the field present. When a field
        // builder was used, activeData_ is null and this step leaves the bits as they are.
        if (activeData_ != null) {
          bitField0_ |= 0x00000001;
          onChanged();
        }
        return this;
      }
      /**
       * <code>.common.protobuf.EventDataPB activeData = 1;</code>
       */
      public Builder clearActiveData() {
        // Clears the presence bit and drops both holders. Disposing the field builder detaches any
        // nested builder handed out earlier.
        bitField0_ = (bitField0_ & ~0x00000001);
        activeData_ = null;
        if (activeDataBuilder_ != null) {
          activeDataBuilder_.dispose();
          activeDataBuilder_ = null;
        }
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.EventDataPB activeData = 1;</code>
       */
      public EventDataProto.EventDataPB.Builder getActiveDataBuilder() {
        // Marks the field present before handing out the nested builder. Fetching it without
        // changing anything still makes buildPartial include an empty EventDataPB.
        bitField0_ |= 0x00000001;
        onChanged();
        return getActiveDataFieldBuilder().getBuilder();
      }
      /**
       * <code>.common.protobuf.EventDataPB activeData = 1;</code>
       */
      public EventDataProto.EventDataPBOrBuilder getActiveDataOrBuilder() {
        // Returns the live nested builder's view when one exists, so the result can change as that
        // builder is edited.
        if (activeDataBuilder_ != null) {
          return activeDataBuilder_.getMessageOrBuilder();
        } else {
          return activeData_ == null ?
              EventDataProto.EventDataPB.getDefaultInstance() : activeData_;
        }
      }
      /**
       * <code>.common.protobuf.EventDataPB activeData = 1;</code>
       */
      private com.google.protobuf.SingleFieldBuilderV3<
          EventDataProto.EventDataPB, EventDataProto.EventDataPB.Builder, EventDataProto.EventDataPBOrBuilder> 
          getActiveDataFieldBuilder() {
        // Created on first use and seeded with the current value. Ownership then passes to the
        // field builder and activeData_ is set to null. getParentForChildren links nested edits
        // back to this Builder's change notifications.
        if (activeDataBuilder_ == null) {
          activeDataBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
              EventDataProto.EventDataPB, EventDataProto.EventDataPB.Builder, EventDataProto.EventDataPBOrBuilder>(
                  getActiveData(),
                  getParentForChildren(),
                  isClean());
          activeData_ = null;
        }
        return activeDataBuilder_;
      }

      /**
       * Same ownership rules as activeData, using builder bit 0x2, which is also bit 0x2 in the
       * message.
       */
      private EventDataProto.EventDataPB ackData_;
      private com.google.protobuf.SingleFieldBuilderV3<
          EventDataProto.EventDataPB, EventDataProto.EventDataPB.Builder, EventDataProto.EventDataPBOrBuilder> ackDataBuilder_;
      /**
       * <code>.common.protobuf.EventDataPB ackData = 2;</code>
       * @return Whether the ackData field is set.
       */
      public boolean hasAckData() {
        return ((bitField0_ & 0x00000002) != 0);
      }
      /**
       * <code>.common.protobuf.EventDataPB ackData = 2;</code>
       * @return The ackData.
       */
      public EventDataProto.EventDataPB getAckData() {
        if (ackDataBuilder_ == null) {
          return ackData_ == null ? EventDataProto.EventDataPB.getDefaultInstance() : ackData_;
        } else {
          return ackDataBuilder_.getMessage();
        }
      }
      /**
       * <code>.common.protobuf.EventDataPB ackData = 2;</code>
       */
      public Builder setAckData(EventDataProto.EventDataPB value) {
        if (ackDataBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ackData_ = value;
        } else {
          ackDataBuilder_.setMessage(value);
        }
        bitField0_ |= 0x00000002;
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.EventDataPB ackData = 2;</code>
       */
      public Builder setAckData(
          EventDataProto.EventDataPB.Builder builderForValue) {
        if (ackDataBuilder_ == null) {
          ackData_ = builderForValue.build();
        } else {
          ackDataBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000002;
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.EventDataPB ackData = 2;</code>
       */
      public Builder mergeAckData(EventDataProto.EventDataPB value) {
        // Same merge rule as mergeActiveData: an existing non-default value is merged field by
        // field, and otherwise it is replaced.
        if (ackDataBuilder_ == null) {
          if (((bitField0_ & 0x00000002) != 0) &&
            ackData_ != null &&
            ackData_ != EventDataProto.EventDataPB.getDefaultInstance()) {
            getAckDataBuilder().mergeFrom(value);
          } else {
            ackData_ = value;
          }
        } else {
          ackDataBuilder_.mergeFrom(value);
        }
        if (ackData_ != null) {
          bitField0_ |= 0x00000002;
          onChanged();
        }
        return this;
      }
      /**
       * <code>.common.protobuf.EventDataPB ackData = 2;</code>
       */
      public Builder clearAckData() {
        bitField0_ = (bitField0_ & ~0x00000002);
        ackData_ = null;
        if (ackDataBuilder_ != null) {
          ackDataBuilder_.dispose();
          ackDataBuilder_ = null;
        }
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.EventDataPB ackData = 2;</code>
       */
      public EventDataProto.EventDataPB.Builder getAckDataBuilder() {
        bitField0_ |= 0x00000002;
        onChanged();
        return getAckDataFieldBuilder().getBuilder();
      }
      /**
       * <code>.common.protobuf.EventDataPB ackData = 2;</code>
       */
      public EventDataProto.EventDataPBOrBuilder getAckDataOrBuilder() {
        if (ackDataBuilder_ != null) {
          return ackDataBuilder_.getMessageOrBuilder();
        } else {
          return ackData_ == null ?
              EventDataProto.EventDataPB.getDefaultInstance() : ackData_;
        }
      }
      /**
       * <code>.common.protobuf.EventDataPB ackData = 2;</code>
       */
      private com.google.protobuf.SingleFieldBuilderV3<
          EventDataProto.EventDataPB, EventDataProto.EventDataPB.Builder, EventDataProto.EventDataPBOrBuilder> 
          getAckDataFieldBuilder() {
        if (ackDataBuilder_ == null) {
          ackDataBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
              EventDataProto.EventDataPB, EventDataProto.EventDataPB.Builder, EventDataProto.EventDataPBOrBuilder>(
                  getAckData(),
                  getParentForChildren(),
                  isClean());
          ackData_ = null;
        }
        return ackDataBuilder_;
      }

      /**
       * Same ownership rules as activeData, using builder bit 0x4, which is also bit 0x4 in the
       * message.
       */
      private EventDataProto.EventDataPB clearData_;
      private com.google.protobuf.SingleFieldBuilderV3<
          EventDataProto.EventDataPB, EventDataProto.EventDataPB.Builder, EventDataProto.EventDataPBOrBuilder> clearDataBuilder_;
      /**
       * <code>.common.protobuf.EventDataPB clearData = 3;</code>
       * @return Whether the clearData field is set.
       */
      public boolean hasClearData() {
        return ((bitField0_ & 0x00000004) != 0);
      }
      /**
       * <code>.common.protobuf.EventDataPB clearData = 3;</code>
       * @return The clearData.
       */
      public EventDataProto.EventDataPB getClearData() {
        if (clearDataBuilder_ == null) {
          return clearData_ == null ? EventDataProto.EventDataPB.getDefaultInstance() : clearData_;
        } else {
          return clearDataBuilder_.getMessage();
        }
      }
      /**
       * <code>.common.protobuf.EventDataPB clearData = 3;</code>
       */
      public Builder setClearData(EventDataProto.EventDataPB value) {
        if (clearDataBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          clearData_ = value;
        } else {
          clearDataBuilder_.setMessage(value);
        }
        bitField0_ |= 0x00000004;
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.EventDataPB clearData = 3;</code>
       */
      public Builder setClearData(
          EventDataProto.EventDataPB.Builder builderForValue) {
        if (clearDataBuilder_ == null) {
          clearData_ = builderForValue.build();
        } else {
          clearDataBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000004;
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.EventDataPB clearData = 3;</code>
       */
      public Builder mergeClearData(EventDataProto.EventDataPB value) {
        // Same merge rule as mergeActiveData, applied to clearData with bit 0x4.
        if (clearDataBuilder_ == null) {
          if (((bitField0_ & 0x00000004) != 0) &&
            clearData_ != null &&
            clearData_ != EventDataProto.EventDataPB.getDefaultInstance()) {
            getClearDataBuilder().mergeFrom(value);
          } else {
            clearData_ = value;
          }
        } else {
          clearDataBuilder_.mergeFrom(value);
        }
        if (clearData_ != null) {
          bitField0_ |= 0x00000004;
          onChanged();
        }
        return this;
      }
      /**
       * <code>.common.protobuf.EventDataPB clearData = 3;</code>
       */
      public Builder clearClearData() {
        bitField0_ = (bitField0_ & ~0x00000004);
        clearData_ = null;
        if (clearDataBuilder_ != null) {
          clearDataBuilder_.dispose();
          clearDataBuilder_ = null;
        }
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.EventDataPB clearData = 3;</code>
       */
      public EventDataProto.EventDataPB.Builder getClearDataBuilder() {
        bitField0_ |= 0x00000004;
        onChanged();
        return getClearDataFieldBuilder().getBuilder();
      }
      /**
       * <code>.common.protobuf.EventDataPB clearData = 3;</code>
       */
      public EventDataProto.EventDataPBOrBuilder getClearDataOrBuilder() {
        if (clearDataBuilder_ != null) {
          return clearDataBuilder_.getMessageOrBuilder();
        } else {
          return clearData_ == null ?
              EventDataProto.EventDataPB.getDefaultInstance() : clearData_;
        }
      }
      /**
       * <code>.common.protobuf.EventDataPB clearData = 3;</code>
       */
      private com.google.protobuf.SingleFieldBuilderV3<
          EventDataProto.EventDataPB, EventDataProto.EventDataPB.Builder, EventDataProto.EventDataPBOrBuilder> 
          getClearDataFieldBuilder() {
        if (clearDataBuilder_ == null) {
          clearDataBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
              EventDataProto.EventDataPB, EventDataProto.EventDataPB.Builder, EventDataProto.EventDataPBOrBuilder>(
                  getClearData(),
                  getParentForChildren(),
                  isClean());
          clearData_ = null;
        }
        return clearDataBuilder_;
      }

      /**
       * Has Builder bit 0x8 even though the message does not track this field's presence; the bit
       * only controls copying in buildPartial0.
       */
      private boolean cleared_ ;
      /**
       * <code>bool cleared = 4;</code>
       * @return The cleared.
       */
      @Override
      public boolean getCleared() {
        return cleared_;
      }
      /**
       * <code>bool cleared = 4;</code>
       * @param value The cleared to set.
       * @return This builder for chaining.
       */
      public Builder setCleared(boolean value) {

        // The bit is set even when value is false. buildPartial0 then copies false, which has the
        // same effect as not copying.
        cleared_ = value;
        bitField0_ |= 0x00000008;
        onChanged();
        return this;
      }
      /**
       * <code>bool cleared = 4;</code>
       * @return This builder for chaining.
       */
      public Builder clearCleared() {
        // Clears the bit and resets the value to false, the same state as a fresh Builder.
        bitField0_ = (bitField0_ & ~0x00000008);
        cleared_ = false;
        onChanged();
        return this;
      }

      private boolean acked_ ;
      /**
       * <code>bool acked = 5;</code>
       * @return The acked.
       */
      @Override
      public boolean getAcked() {
        return acked_;
      }
      /**
       * <code>bool acked = 5;</code>
       * @param value The acked to set.
       * @return This builder for chaining.
       */
      public Builder setAcked(boolean value) {

        // Sets Builder bit 0x10, which only tells buildPartial0 to copy the value.
        acked_ = value;
        bitField0_ |= 0x00000010;
        onChanged();
        return this;
      }
      /**
       * <code>bool acked = 5;</code>
       * @return This builder for chaining.
       */
      public Builder clearAcked() {
        bitField0_ = (bitField0_ & ~0x00000010);
        acked_ = false;
        onChanged();
        return this;
      }

      /**
       * Holds either a String or a ByteString, like the message's field, but it is not declared
       * volatile.
       */
      private Object uuid_ = "";
      /**
       * <code>string uuid = 6;</code>
       * @return The uuid.
       */
      public String getUuid() {
        // Decodes stored bytes as UTF-8 and caches the String, just like the message's getter.
        Object ref = uuid_;
        if (!(ref instanceof String)) {
          com.google.protobuf.ByteString bs =
              (com.google.protobuf.ByteString) ref;
          String s = bs.toStringUtf8();
          uuid_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>string uuid = 6;</code>
       * @return The bytes for uuid.
       */
      public com.google.protobuf.ByteString
          getUuidBytes() {
        Object ref = uuid_;
        if (ref instanceof String) {
          com.google.protobuf.ByteString b = 
              com.google.protobuf.ByteString.copyFromUtf8(
                  (String) ref);
          uuid_ = b;
          return b;
        } else {
          return (com.google.protobuf.ByteString) ref;
        }
      }
      /**
       * <code>string uuid = 6;</code>
       * @param value The uuid to set.
       * @return This builder for chaining.
       */
      public Builder setUuid(
          String value) {
        // Null is rejected. An empty string is accepted, but it is then not written to the wire
        // because uuid has no presence.
        if (value == null) { throw new NullPointerException(); }
        uuid_ = value;
        bitField0_ |= 0x00000020;
        onChanged();
        return this;
      }
      /**
       * <code>string uuid = 6;</code>
       * @return This builder for chaining.
       */
      public Builder clearUuid() {
        // Resets to the default instance's uuid, which the message constructor sets to "".
        uuid_ = getDefaultInstance().getUuid();
        bitField0_ = (bitField0_ & ~0x00000020);
        onChanged();
        return this;
      }
      /**
       * <code>string uuid = 6;</code>
       * @param value The bytes for uuid to set.
       * @return This builder for chaining.
       */
      public Builder setUuidBytes(
          com.google.protobuf.ByteString value) {
        if (value == null) { throw new NullPointerException(); }
        // Bytes that are not valid UTF-8 are rejected here, so they are never stored.
        checkByteStringIsUtf8(value);
        uuid_ = value;
        bitField0_ |= 0x00000020;
        onChanged();
        return this;
      }

      /**
       * Same ownership rules as activeData. The Builder's bit for this field is 0x40, and
       * buildPartial0 maps it to message bit 0x8.
       */
      private QualifiedPathProto.QualifiedPathPB sourcePath_;
      private com.google.protobuf.SingleFieldBuilderV3<
          QualifiedPathProto.QualifiedPathPB, QualifiedPathProto.QualifiedPathPB.Builder, QualifiedPathProto.QualifiedPathPBOrBuilder> sourcePathBuilder_;
      /**
       * <code>.common.protobuf.QualifiedPathPB sourcePath = 7;</code>
       * @return Whether the sourcePath field is set.
       */
      public boolean hasSourcePath() {
        return ((bitField0_ & 0x00000040) != 0);
      }
      /**
       * <code>.common.protobuf.QualifiedPathPB sourcePath = 7;</code>
       * @return The sourcePath.
       */
      public QualifiedPathProto.QualifiedPathPB getSourcePath() {
        if (sourcePathBuilder_ == null) {
          return sourcePath_ == null ? QualifiedPathProto.QualifiedPathPB.getDefaultInstance() : sourcePath_;
        } else {
          return sourcePathBuilder_.getMessage();
        }
      }
      /**
       * <code>.common.protobuf.QualifiedPathPB sourcePath = 7;</code>
       */
      public Builder setSourcePath(QualifiedPathProto.QualifiedPathPB value) {
        if (sourcePathBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          sourcePath_ = value;
        } else {
          sourcePathBuilder_.setMessage(value);
        }
        bitField0_ |= 0x00000040;
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.QualifiedPathPB sourcePath = 7;</code>
       */
      public Builder setSourcePath(
          QualifiedPathProto.QualifiedPathPB.Builder builderForValue) {
        if (sourcePathBuilder_ == null) {
          sourcePath_ = builderForValue.build();
        } else {
          sourcePathBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000040;
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.QualifiedPathPB sourcePath = 7;</code>
       */
      public Builder mergeSourcePath(QualifiedPathProto.QualifiedPathPB value) {
        // Same merge rule as mergeActiveData, checked with the Builder's bit 0x40.
        if (sourcePathBuilder_ == null) {
          if (((bitField0_ & 0x00000040) != 0) &&
            sourcePath_ != null &&
            sourcePath_ != QualifiedPathProto.QualifiedPathPB.getDefaultInstance()) {
            getSourcePathBuilder().mergeFrom(value);
          } else {
            sourcePath_ = value;
          }
        } else {
          sourcePathBuilder_.mergeFrom(value);
        }
        if (sourcePath_ != null) {
          bitField0_ |= 0x00000040;
          onChanged();
        }
        return this;
      }
      /**
       * <code>.common.protobuf.QualifiedPathPB sourcePath = 7;</code>
       */
      public Builder clearSourcePath() {
        bitField0_ = (bitField0_ & ~0x00000040);
        sourcePath_ = null;
        if (sourcePathBuilder_ != null) {
          sourcePathBuilder_.dispose();
          sourcePathBuilder_ = null;
        }
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.QualifiedPathPB sourcePath = 7;</code>
       */
      public QualifiedPathProto.QualifiedPathPB.Builder getSourcePathBuilder() {
        bitField0_ |= 0x00000040;
        onChanged();
        return getSourcePathFieldBuilder().getBuilder();
      }
      /**
       * <code>.common.protobuf.QualifiedPathPB sourcePath = 7;</code>
       */
      public QualifiedPathProto.QualifiedPathPBOrBuilder getSourcePathOrBuilder() {
        if (sourcePathBuilder_ != null) {
          return sourcePathBuilder_.getMessageOrBuilder();
        } else {
          return sourcePath_ == null ?
              QualifiedPathProto.QualifiedPathPB.getDefaultInstance() : sourcePath_;
        }
      }
      /**
       * <code>.common.protobuf.QualifiedPathPB sourcePath = 7;</code>
       */
      private com.google.protobuf.SingleFieldBuilderV3<
          QualifiedPathProto.QualifiedPathPB, QualifiedPathProto.QualifiedPathPB.Builder, QualifiedPathProto.QualifiedPathPBOrBuilder> 
          getSourcePathFieldBuilder() {
        if (sourcePathBuilder_ == null) {
          sourcePathBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
              QualifiedPathProto.QualifiedPathPB, QualifiedPathProto.QualifiedPathPB.Builder, QualifiedPathProto.QualifiedPathPBOrBuilder>(
                  getSourcePath(),
                  getParentForChildren(),
                  isClean());
          sourcePath_ = null;
        }
        return sourcePathBuilder_;
      }

      /**
       * Same ownership rules as activeData. The Builder's bit for this field is 0x80, and
       * buildPartial0 maps it to message bit 0x10.
       */
      private StringPathProto.StringPathPB displayPath_;
      private com.google.protobuf.SingleFieldBuilderV3<
          StringPathProto.StringPathPB, StringPathProto.StringPathPB.Builder, StringPathProto.StringPathPBOrBuilder> displayPathBuilder_;
      /**
       * <code>.common.protobuf.StringPathPB displayPath = 8;</code>
       * @return Whether the displayPath field is set.
       */
      public boolean hasDisplayPath() {
        return ((bitField0_ & 0x00000080) != 0);
      }
      /**
       * <code>.common.protobuf.StringPathPB displayPath = 8;</code>
       * @return The displayPath.
       */
      public StringPathProto.StringPathPB getDisplayPath() {
        if (displayPathBuilder_ == null) {
          return displayPath_ == null ? StringPathProto.StringPathPB.getDefaultInstance() : displayPath_;
        } else {
          return displayPathBuilder_.getMessage();
        }
      }
      /**
       * <code>.common.protobuf.StringPathPB displayPath = 8;</code>
       */
      public Builder setDisplayPath(StringPathProto.StringPathPB value) {
        if (displayPathBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          displayPath_ = value;
        } else {
          displayPathBuilder_.setMessage(value);
        }
        bitField0_ |= 0x00000080;
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.StringPathPB displayPath = 8;</code>
       */
      public Builder setDisplayPath(
          StringPathProto.StringPathPB.Builder builderForValue) {
        if (displayPathBuilder_ == null) {
          displayPath_ = builderForValue.build();
        } else {
          displayPathBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000080;
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.StringPathPB displayPath = 8;</code>
       */
      public Builder mergeDisplayPath(StringPathProto.StringPathPB value) {
        // Same merge rule as mergeActiveData, checked with the Builder's bit 0x80.
        if (displayPathBuilder_ == null) {
          if (((bitField0_ & 0x00000080) != 0) &&
            displayPath_ != null &&
            displayPath_ != StringPathProto.StringPathPB.getDefaultInstance()) {
            getDisplayPathBuilder().mergeFrom(value);
          } else {
            displayPath_ = value;
          }
        } else {
          displayPathBuilder_.mergeFrom(value);
        }
        if (displayPath_ != null) {
          bitField0_ |= 0x00000080;
          onChanged();
        }
        return this;
      }
      /**
       * <code>.common.protobuf.StringPathPB displayPath = 8;</code>
       */
      public Builder clearDisplayPath() {
        bitField0_ = (bitField0_ & ~0x00000080);
        displayPath_ = null;
        if (displayPathBuilder_ != null) {
          displayPathBuilder_.dispose();
          displayPathBuilder_ = null;
        }
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.StringPathPB displayPath = 8;</code>
       */
      public StringPathProto.StringPathPB.Builder getDisplayPathBuilder() {
        bitField0_ |= 0x00000080;
        onChanged();
        return getDisplayPathFieldBuilder().getBuilder();
      }
      /**
       * <code>.common.protobuf.StringPathPB displayPath = 8;</code>
       */
      public StringPathProto.StringPathPBOrBuilder getDisplayPathOrBuilder() {
        if (displayPathBuilder_ != null) {
          return displayPathBuilder_.getMessageOrBuilder();
        } else {
          return displayPath_ == null ?
              StringPathProto.StringPathPB.getDefaultInstance() : displayPath_;
        }
      }
      /**
       * <code>.common.protobuf.StringPathPB displayPath = 8;</code>
       */
      private com.google.protobuf.SingleFieldBuilderV3<
          StringPathProto.StringPathPB, StringPathProto.StringPathPB.Builder, StringPathProto.StringPathPBOrBuilder> 
          getDisplayPathFieldBuilder() {
        if (displayPathBuilder_ == null) {
          displayPathBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
              StringPathProto.StringPathPB, StringPathProto.StringPathPB.Builder, StringPathProto.StringPathPBOrBuilder>(
                  getDisplayPath(),
                  getParentForChildren(),
                  isClean());
          displayPath_ = null;
        }
        return displayPathBuilder_;
      }

      /**
       * Builder bit 0x100 tracks presence and maps to message bit 0x20, so explicitly empty notes
       * are kept.
       */
      private Object notes_ = "";
      /**
       * <code>string notes = 9;</code>
       * @return Whether the notes field is set.
       */
      public boolean hasNotes() {
        return ((bitField0_ & 0x00000100) != 0);
      }
      /**
       * <code>string notes = 9;</code>
       * @return The notes.
       */
      public String getNotes() {
        Object ref = notes_;
        if (!(ref instanceof String)) {
          com.google.protobuf.ByteString bs =
              (com.google.protobuf.ByteString) ref;
          String s = bs.toStringUtf8();
          notes_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>string notes = 9;</code>
       * @return The bytes for notes.
       */
      public com.google.protobuf.ByteString
          getNotesBytes() {
        Object ref = notes_;
        if (ref instanceof String) {
          com.google.protobuf.ByteString b = 
              com.google.protobuf.ByteString.copyFromUtf8(
                  (String) ref);
          notes_ = b;
          return b;
        } else {
          return (com.google.protobuf.ByteString) ref;
        }
      }
      /**
       * <code>string notes = 9;</code>
       * @param value The notes to set.
       * @return This builder for chaining.
       */
      public Builder setNotes(
          String value) {
        // Null is rejected. An empty string is stored and marks the notes as present.
        if (value == null) { throw new NullPointerException(); }
        notes_ = value;
        bitField0_ |= 0x00000100;
        onChanged();
        return this;
      }
      /**
       * <code>string notes = 9;</code>
       * @return This builder for chaining.
       */
      public Builder clearNotes() {
        // Clears presence and resets the text to the default instance's "" value.
        notes_ = getDefaultInstance().getNotes();
        bitField0_ = (bitField0_ & ~0x00000100);
        onChanged();
        return this;
      }
      /**
       * <code>string notes = 9;</code>
       * @param value The bytes for notes to set.
       * @return This builder for chaining.
       */
      public Builder setNotesBytes(
          com.google.protobuf.ByteString value) {
        if (value == null) { throw new NullPointerException(); }
        // Invalid UTF-8 bytes are rejected here, so they are never stored.
        checkByteStringIsUtf8(value);
        notes_ = value;
        bitField0_ |= 0x00000100;
        onChanged();
        return this;
      }

      /**
       * The raw enum number, so setPriorityValue can store numbers that AlarmPriorityPB does not
       * define.
       */
      private int priority_ = 0;
      /**
       * <code>.common.protobuf.AlarmPriorityPB priority = 10;</code>
       * @return The enum numeric value on the wire for priority.
       */
      @Override public int getPriorityValue() {
        return priority_;
      }
      /**
       * <code>.common.protobuf.AlarmPriorityPB priority = 10;</code>
       * @param value The enum numeric value on the wire for priority to set.
       * @return This builder for chaining.
       */
      public Builder setPriorityValue(int value) {
        // No range check is done: any int is stored and later written as it is, unless it equals
        // Priority_Diagnostic's number.
        priority_ = value;
        bitField0_ |= 0x00000200;
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.AlarmPriorityPB priority = 10;</code>
       * @return The priority.
       */
      @Override
      public AlarmEnumsProto.AlarmPriorityPB getPriority() {
        AlarmEnumsProto.AlarmPriorityPB result = AlarmEnumsProto.AlarmPriorityPB.forNumber(priority_);
        return result == null ? AlarmEnumsProto.AlarmPriorityPB.UNRECOGNIZED : result;
      }
      /**
       * <code>.common.protobuf.AlarmPriorityPB priority = 10;</code>
       * @param value The priority to set.
       * @return This builder for chaining.
       */
      public Builder setPriority(AlarmEnumsProto.AlarmPriorityPB value) {
        // Rejects null, then stores the constant's number and marks Builder bit 0x200 so
        // buildPartial0 copies it.
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000200;
        priority_ = value.getNumber();
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.AlarmPriorityPB priority = 10;</code>
       * @return This builder for chaining.
       */
      public Builder clearPriority() {
        // Resets to 0, the value the constructors and mergeFrom treat as unset.
        bitField0_ = (bitField0_ & ~0x00000200);
        priority_ = 0;
        onChanged();
        return this;
      }

      /**
       * Same ownership rules as activeData. The Builder's bit for this field is 0x400, and
       * buildPartial0 maps it to message bit 0x40.
       */
      private BasicPropertySetProto.BasicPropertySetPB alarmProps_;
      private com.google.protobuf.SingleFieldBuilderV3<
          BasicPropertySetProto.BasicPropertySetPB, BasicPropertySetProto.BasicPropertySetPB.Builder, BasicPropertySetProto.BasicPropertySetPBOrBuilder> alarmPropsBuilder_;
      /**
       * <code>.common.protobuf.BasicPropertySetPB alarmProps = 14;</code>
       * @return Whether the alarmProps field is set.
       */
      public boolean hasAlarmProps() {
        return ((bitField0_ & 0x00000400) != 0);
      }
      /**
       * <code>.common.protobuf.BasicPropertySetPB alarmProps = 14;</code>
       * @return The alarmProps.
       */
      public BasicPropertySetProto.BasicPropertySetPB getAlarmProps() {
        if (alarmPropsBuilder_ == null) {
          return alarmProps_ == null ? BasicPropertySetProto.BasicPropertySetPB.getDefaultInstance() : alarmProps_;
        } else {
          return alarmPropsBuilder_.getMessage();
        }
      }
      /**
       * <code>.common.protobuf.BasicPropertySetPB alarmProps = 14;</code>
       */
      public Builder setAlarmProps(BasicPropertySetProto.BasicPropertySetPB value) {
        if (alarmPropsBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          alarmProps_ = value;
        } else {
          alarmPropsBuilder_.setMessage(value);
        }
        bitField0_ |= 0x00000400;
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.BasicPropertySetPB alarmProps = 14;</code>
       */
      public Builder setAlarmProps(
          BasicPropertySetProto.BasicPropertySetPB.Builder builderForValue) {
        if (alarmPropsBuilder_ == null) {
          alarmProps_ = builderForValue.build();
        } else {
          alarmPropsBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000400;
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.BasicPropertySetPB alarmProps = 14;</code>
       */
      public Builder mergeAlarmProps(BasicPropertySetProto.BasicPropertySetPB value) {
        // Same merge rule as mergeActiveData, checked with the Builder's bit 0x400.
        if (alarmPropsBuilder_ == null) {
          if (((bitField0_ & 0x00000400) != 0) &&
            alarmProps_ != null &&
            alarmProps_ != BasicPropertySetProto.BasicPropertySetPB.getDefaultInstance()) {
            getAlarmPropsBuilder().mergeFrom(value);
          } else {
            alarmProps_ = value;
          }
        } else {
          alarmPropsBuilder_.mergeFrom(value);
        }
        if (alarmProps_ != null) {
          bitField0_ |= 0x00000400;
          onChanged();
        }
        return this;
      }
      /**
       * <code>.common.protobuf.BasicPropertySetPB alarmProps = 14;</code>
       */
      public Builder clearAlarmProps() {
        bitField0_ = (bitField0_ & ~0x00000400);
        alarmProps_ = null;
        if (alarmPropsBuilder_ != null) {
          alarmPropsBuilder_.dispose();
          alarmPropsBuilder_ = null;
        }
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.BasicPropertySetPB alarmProps = 14;</code>
       */
      public BasicPropertySetProto.BasicPropertySetPB.Builder getAlarmPropsBuilder() {
        bitField0_ |= 0x00000400;
        onChanged();
        return getAlarmPropsFieldBuilder().getBuilder();
      }
      /**
       * <code>.common.protobuf.BasicPropertySetPB alarmProps = 14;</code>
       */
      public BasicPropertySetProto.BasicPropertySetPBOrBuilder getAlarmPropsOrBuilder() {
        if (alarmPropsBuilder_ != null) {
          return alarmPropsBuilder_.getMessageOrBuilder();
        } else {
          return alarmProps_ == null ?
              BasicPropertySetProto.BasicPropertySetPB.getDefaultInstance() : alarmProps_;
        }
      }
      /**
       * <code>.common.protobuf.BasicPropertySetPB alarmProps = 14;</code>
       */
      private com.google.protobuf.SingleFieldBuilderV3<
          BasicPropertySetProto.BasicPropertySetPB, BasicPropertySetProto.BasicPropertySetPB.Builder, BasicPropertySetProto.BasicPropertySetPBOrBuilder> 
          getAlarmPropsFieldBuilder() {
        if (alarmPropsBuilder_ == null) {
          alarmPropsBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
              BasicPropertySetProto.BasicPropertySetPB, BasicPropertySetProto.BasicPropertySetPB.Builder, BasicPropertySetProto.BasicPropertySetPBOrBuilder>(
                  getAlarmProps(),
                  getParentForChildren(),
                  isClean());
          alarmProps_ = null;
        }
        return alarmPropsBuilder_;
      }
      /**
       * Only delegates; declared final with the Builder return type so calls can be chained.
       */
      @Override
      public final Builder setUnknownFields(
          final com.google.protobuf.UnknownFieldSet unknownFields) {
        return super.setUnknownFields(unknownFields);
      }

      @Override
      public final Builder mergeUnknownFields(
          final com.google.protobuf.UnknownFieldSet unknownFields) {
        return super.mergeUnknownFields(unknownFields);
      }


      // @@protoc_insertion_point(builder_scope:common.protobuf.BasicAlarmEventPB)
    }

    // @@protoc_insertion_point(class_scope:common.protobuf.BasicAlarmEventPB)
    private static final BasicAlarmEventPB DEFAULT_INSTANCE;
    static {
      // The shared all-defaults instance. newBuilder, toBuilder and mergeFrom compare against it
      // by identity, so it has to stay a single object.
      DEFAULT_INSTANCE = new BasicAlarmEventPB();
    }

    public static BasicAlarmEventPB getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Parses through a fresh Builder and returns buildPartial, without the isInitialized check.
     * The parseFrom methods and getParserForType all share this single parser.
     */
    private static final com.google.protobuf.Parser<BasicAlarmEventPB>
        PARSER = new com.google.protobuf.AbstractParser<BasicAlarmEventPB>() {
      @Override
      public BasicAlarmEventPB parsePartialFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        Builder builder = newBuilder();
        try {
          // The registry has to be non-null, because Builder.mergeFrom rejects null with a
          // NullPointerException.
          builder.mergeFrom(input, extensionRegistry);
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          // The fields read before the failure are attached to the exception, so callers can
          // inspect how far parsing got.
          throw e.setUnfinishedMessage(builder.buildPartial());
        } catch (com.google.protobuf.UninitializedMessageException e) {
          // Converted into a parse error so that callers handle only one exception type for bad
          // input.
          throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
        } catch (java.io.IOException e) {
          // Other I/O failures are wrapped the same way and also carry the partially built
          // message.
          throw new com.google.protobuf.InvalidProtocolBufferException(e)
              .setUnfinishedMessage(builder.buildPartial());
        }
        return builder.buildPartial();
      }
    };

    /**
     * Static access to the shared parser; it returns the same object as getParserForType.
     */
    public static com.google.protobuf.Parser<BasicAlarmEventPB> parser() {
      return PARSER;
    }

    @Override
    public com.google.protobuf.Parser<BasicAlarmEventPB> getParserForType() {
      return PARSER;
    }

    @Override
    public BasicAlarmEventPB getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

}
