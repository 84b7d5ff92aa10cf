/*
 * Defines five protobuf enum types and one message, AlarmEnumPB, whose single oneof holds exactly
 * one of those enums as a raw wire number. The static initializer parses the serialized descriptor
 * into a FileDescriptor. Each enum's getDescriptor picks its type from that FileDescriptor by
 * position, and the message uses message type 0 together with a field accessor table. A Builder
 * collects the oneof case and value, and buildPartial copies both into an immutable message.
 * Parsing runs through PARSER, which feeds a fresh Builder from the wire; writeTo and
 * getSerializedSize go the other way from the same two fields.
 */
package com.garvozo.ignition.common.protocolbuffers;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.ProtocolMessageEnum;

/**
 * Holds only static state: the parsed file descriptor, plus the message's descriptor and accessor
 * table, all filled when the class is initialized. The nested enums and AlarmEnumPB reach that
 * state through getDescriptor and the two internal fields below.
 */
public final class AlarmEnumsProto {

  /**
   * Descriptor of the message type at position 0 of the file; AlarmEnumPB and its Builder both
   * return it from getDescriptor and getDescriptorForType.
   */
  private static final Descriptors.Descriptor internal_static_common_protobuf_AlarmEnumPB_descriptor;
  /**
   * Reflection accessors for AlarmEnumPB; the message and the Builder each call
   * ensureFieldAccessorsInitialized on it, which binds the accessors to the two classes on first
   * use.
   */
  private static final GeneratedMessageV3.FieldAccessorTable internal_static_common_protobuf_AlarmEnumPB_fieldAccessorTable;

  /**
   * Assigned once in the static block; every enum's getDescriptor and the message descriptor
   * lookup below read it, so it has to be set before any of them runs.
   */
  private static Descriptors.FileDescriptor descriptor;

  static {
    // Serialized form of the whole file descriptor, split into string pieces;
    // internalBuildGeneratedFileFrom joins and parses them, and the enum and message indices used
    // elsewhere in this class depend on the order of types inside it.
    String[] descriptorData = {
        "\n!common/protobuf/alarm_enums.proto\022\017common" +
          ".protobuf\"\307\002\n\013AlarmEnumPB\0229\n\ralarmPrior" +
          "ity\030\001 \001(\0162 .common.protobuf.AlarmPriorit" +
          "yPBH\000\0223\n\nalarmState\030\002 \001(\0162\035.common.proto" +
          "buf.AlarmStatePBH\000\022G\n\024alarmStateTransiti" +
          "on\030\003 \001(\0162\'.common.protobuf.AlarmStateTra" +
          "nsitionPBH\000\0221\n\talarmMode\030\004 \001(\0162\034.common" +
          ".protobuf.AlarmModePBH\000\022A\n\021eventProperty" +
          "Type\030\005 \001(\0162$.common.protobuf.EventProper" +
          "tyTypePBH\000B\t\n\007theEnum*{\n\017AlarmPriorityP" +
          "B\022\027\n\023Priority_Diagnostic\020\000\022\020\n\014Priority_" +
          "Low\020\001\022\023\n\017Priority_Medium\020\002\022\021\n\rPriority_" +
          "High\020\003\022\025\n\021Priority_Critical\020\004*\223\001\n\014Alarm" +
          "StatePB\022\026\n\022State_ClearUnacked\020\000\022\024\n\020State" +
          "_ClearAcked\020\001\022\027\n\023State_ActiveUnacked\020\002\022\025" +
          "\n\021State_ActiveAcked\020\003\022\021\n\rState_Enabled\020\004" +
          "\022\022\n\016State_Disabled\020\005*\273\001\n\026AlarmStateTrans" +
          "itionPB\022\025\n\021Transition_Active\020\000\022\024\n\020Transi" +
          "tion_Clear\020\001\022\022\n\016Transition_Ack\020\002\022\027\n\023Tran" +
          "sition_Finished\020\003\022\026\n\022Transition_Enabled\020" +
          "\004\022\027\n\023Transition_Disabled\020\005\022\026\n\022Transition_" +
          "Shelved\020\006*\334\002\n\013AlarmModePB\022\026\n\022AlarmMode_E" +
          "quality\020\000\022\030\n\024AlarmMode_Inequality\020\001\022\030\n\024A" +
          "larmMode_AboveValue\020\002\022\030\n\024AlarmMode_Below" +
          "Value\020\003\022\033\n\027AlarmMode_BetweenValues\020\004\022\033\n\027" +
          "AlarmMode_OutsideValues\020\005\022\033\n\027AlarmMode_O" +
          "utOfEngRange\020\006\022\030\n\024AlarmMode_BadQuality\020\007" +
          "\022\027\n\023AlarmMode_AnyChange\020\010\022\021\n\rAlarmMode_Bi" +
          "t\020\t\022\031\n\025AlarmMode_OnCondition\020\n\022\026\n\022AlarmM" +
          "ode_WhenTrue\020\013\022\027\n\023AlarmMode_WhenFalse\020\014*" +
          "\332\001\n\023EventPropertyTypePB\022#\n\037EventProperty" +
          "Type_Static_Config\020\000\022$\n EventPropertyTyp" +
          "e_Dynamic_Config\020\001\022+\n\'EventPropertyType_" +
          "Static_AssociatedData\020\002\022,\n(EventProperty" +
          "Type_Dynamic_AssociatedData\020\003\022\035\n\031EventPr" +
          "opertyType_Runtime\020\004BJ\n7com.inductiveaut" +
          "omation.ignition.common.protocolbuffersB" +
          "\017AlarmEnumsProtob\006proto3",
    };

    // The empty dependency array means this descriptor refers to no types from other files, so it
    // can be built on its own.
    descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[]{
        });
    // getDescriptor() reads the field assigned by the previous statement; placing these lines
    // ahead of that assignment would read null.
    internal_static_common_protobuf_AlarmEnumPB_descriptor =
      getDescriptor().getMessageTypes().get(0);

    // The names are matched in order to the message's five fields and then to its oneof. The split
    // "EventProperty" + "Type" is one name, EventPropertyType, so six names in all. A new field
    // needs a name at the matching position.
    internal_static_common_protobuf_AlarmEnumPB_fieldAccessorTable =
        new GeneratedMessageV3.FieldAccessorTable(
                internal_static_common_protobuf_AlarmEnumPB_descriptor,
                new String[]{
                  "AlarmPriority", "AlarmState", "AlarmStateTransition", "AlarmMode", "EventProperty" +
                    "Type", "TheEnum",}
        );
  }

  /**
   * Private, so the holder is never instantiated; every member is static.
   */
  private AlarmEnumsProto() {
  }

  /**
   * The body is empty, so this call leaves the registry unchanged.
   */
  public static void registerAllExtensions(
          com.google.protobuf.ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(
          ExtensionRegistry registry) {
    // The cast to ExtensionRegistryLite selects the other overload instead of recursing into this
    // one.
    registerAllExtensions((com.google.protobuf.ExtensionRegistryLite) registry);
  }

  /**
   * Returns the FileDescriptor built in the static initializer; the nested enums call this and
   * index into its enum types.
   */
  public static Descriptors.FileDescriptor getDescriptor() {
    return descriptor;
  }

  /**
   * Protobuf enum {@code common.protobuf.AlarmPriorityPB}
   */
  public enum AlarmPriorityPB implements ProtocolMessageEnum {
    /**
     * Protobuf enum {@code common.protobuf.AlarmPriorityPB.Priority_Diagnostic = 0;}
     */
    Priority_Diagnostic(0),
    /**
     * Protobuf enum {@code common.protobuf.AlarmPriorityPB.Priority_Low = 1;}
     */
    Priority_Low(1),
    /**
     * Protobuf enum {@code common.protobuf.AlarmPriorityPB.Priority_Medium = 2;}
     */
    Priority_Medium(2),
    /**
     * Protobuf enum {@code common.protobuf.AlarmPriorityPB.Priority_High = 3;}
     */
    Priority_High(3),
    /**
     * Protobuf enum {@code common.protobuf.AlarmPriorityPB.Priority_Critical = 4;}
     */
    Priority_Critical(4),
    /**
     * Stands for any wire number that forNumber does not know. getValueDescriptor relies on the
     * real constants' ordinals matching descriptor indices, so new constants must keep that order
     * and stay ahead of this one.
     */
    UNRECOGNIZED(-1),
    ;

    /**
     * <code>Priority_Diagnostic = 0;</code>
     */
    public static final int Priority_Diagnostic_VALUE = 0;
    /**
     * <code>Priority_Low = 1;</code>
     */
    public static final int Priority_Low_VALUE = 1;
    /**
     * <code>Priority_Medium = 2;</code>
     */
    public static final int Priority_Medium_VALUE = 2;
    /**
     * <code>Priority_High = 3;</code>
     */
    public static final int Priority_High_VALUE = 3;
    /**
     * <code>Priority_Critical = 4;</code>
     */
    public static final int Priority_Critical_VALUE = 4;


    /**
     * UNRECOGNIZED carries no real wire number, so asking for one throws IllegalArgumentException
     * instead of returning -1. Every other constant returns the number given to its constructor;
     * for example, Priority_High gives 3.
     */
    public final int getNumber() {
      if (this == UNRECOGNIZED) {
        throw new IllegalArgumentException(
            "Can't get the number of an unknown enum value.");
      }
      return value;
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @Deprecated
    public static AlarmPriorityPB valueOf(int value) {
      // Kept only as an alias; it behaves exactly like forNumber, including returning null for
      // unknown numbers.
      return forNumber(value);
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     */
    public static AlarmPriorityPB forNumber(int value) {
      // Maps wire numbers 0 to 4 to constants and anything else, for example 7 or -1, to null. It
      // never returns UNRECOGNIZED, so AlarmEnumPB's typed getters substitute that themselves when
      // they get null.
      switch (value) {
        case 0:
          return Priority_Diagnostic;
        case 1:
          return Priority_Low;
        case 2:
          return Priority_Medium;
        case 3:
          return Priority_High;
        case 4:
          return Priority_Critical;
        default:
          return null;
      }
    }

    /**
     * Exposes the number-to-constant lookup that the protobuf runtime uses for this enum type.
     */
    public static Internal.EnumLiteMap<AlarmPriorityPB> internalGetValueMap() {
      return internalValueMap;
    }
    /**
     * Delegates to forNumber, so lookups through the map and through forNumber always agree, null
     * for unknown numbers included.
     */
    private static final Internal.EnumLiteMap<
        AlarmPriorityPB> internalValueMap =
          new Internal.EnumLiteMap<AlarmPriorityPB>() {
            public AlarmPriorityPB findValueByNumber(int number) {
              return AlarmPriorityPB.forNumber(number);
            }
          };

    public final Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      // Uses the constant's ordinal as an index into the descriptor's value list, so
      // Priority_Medium (ordinal 2) gets value 2. UNRECOGNIZED is rejected first because it stands
      // for no declared value.
      if (this == UNRECOGNIZED) {
        throw new IllegalStateException(
            "Can't get the descriptor of an unrecognized enum value.");
      }
      return getDescriptor().getValues().get(ordinal());
    }
    public final Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    public static final Descriptors.EnumDescriptor
        getDescriptor() {
      // Position 0 in the file's enum list. The sibling enums use positions 1 to 4, so the order
      // of enum declarations in the descriptor data and these indices must change together.
      return AlarmEnumsProto.getDescriptor().getEnumTypes().get(0);
    }

    /**
     * Cached result of values(), so valueOf(descriptor) indexes an array instead of cloning a new
     * one on every call; it includes UNRECOGNIZED at the end.
     */
    private static final AlarmPriorityPB[] VALUES = values();

    public static AlarmPriorityPB valueOf(
        Descriptors.EnumValueDescriptor desc) {
      // Compares the descriptor's type by identity, so a value descriptor from another enum throws
      // even if its index would fit. An index of -1 maps to UNRECOGNIZED, and any other index
      // selects by position; for example, index 4 gives Priority_Critical.
      if (desc.getType() != getDescriptor()) {
        throw new IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      if (desc.getIndex() == -1) {
        return UNRECOGNIZED;
      }
      return VALUES[desc.getIndex()];
    }

    /**
     * Wire number passed to the constructor; it is -1 only for UNRECOGNIZED, which getNumber
     * refuses to return.
     */
    private final int value;

    private AlarmPriorityPB(int value) {
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:common.protobuf.AlarmPriorityPB)
  }

  /**
   * Protobuf enum {@code common.protobuf.AlarmStatePB}
   */
  public enum AlarmStatePB implements ProtocolMessageEnum {
    /**
     * Protobuf enum {@code common.protobuf.AlarmStatePB.State_ClearUnacked = 0;}
     */
    State_ClearUnacked(0),
    /**
     * Protobuf enum {@code common.protobuf.AlarmStatePB.State_ClearAcked = 1;}
     */
    State_ClearAcked(1),
    /**
     * Protobuf enum {@code common.protobuf.AlarmStatePB.State_ActiveUnacked = 2;}
     */
    State_ActiveUnacked(2),
    /**
     * Protobuf enum {@code common.protobuf.AlarmStatePB.State_ActiveAcked = 3;}
     */
    State_ActiveAcked(3),
    /**
     * Protobuf enum {@code common.protobuf.AlarmStatePB.State_Enabled = 4;}
     */
    State_Enabled(4),
    /**
     * Protobuf enum {@code common.protobuf.AlarmStatePB.State_Disabled = 5;}
     */
    State_Disabled(5),
    /**
     * Declared after the six real constants, so its ordinal is 6, and getValueDescriptor's ordinal
     * lookup covers ordinals 0 to 5 only.
     */
    UNRECOGNIZED(-1),
    ;

    /**
     * <code>State_ClearUnacked = 0;</code>
     */
    public static final int State_ClearUnacked_VALUE = 0;
    /**
     * <code>State_ClearAcked = 1;</code>
     */
    public static final int State_ClearAcked_VALUE = 1;
    /**
     * <code>State_ActiveUnacked = 2;</code>
     */
    public static final int State_ActiveUnacked_VALUE = 2;
    /**
     * <code>State_ActiveAcked = 3;</code>
     */
    public static final int State_ActiveAcked_VALUE = 3;
    /**
     * <code>State_Enabled = 4;</code>
     */
    public static final int State_Enabled_VALUE = 4;
    /**
     * <code>State_Disabled = 5;</code>
     */
    public static final int State_Disabled_VALUE = 5;


    public final int getNumber() {
      // Same rule as in the other enums: UNRECOGNIZED throws, and the others return their number;
      // for example, State_ActiveAcked gives 3.
      if (this == UNRECOGNIZED) {
        throw new IllegalArgumentException(
            "Can't get the number of an unknown enum value.");
      }
      return value;
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @Deprecated
    public static AlarmStatePB valueOf(int value) {
      return forNumber(value);
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     */
    public static AlarmStatePB forNumber(int value) {
      // Known numbers are 0 to 5; for example, 5 gives State_Disabled and 6 gives null.
      switch (value) {
        case 0:
          return State_ClearUnacked;
        case 1:
          return State_ClearAcked;
        case 2:
          return State_ActiveUnacked;
        case 3:
          return State_ActiveAcked;
        case 4:
          return State_Enabled;
        case 5:
          return State_Disabled;
        default:
          return null;
      }
    }

    public static Internal.EnumLiteMap<AlarmStatePB> internalGetValueMap() {
      return internalValueMap;
    }
    private static final Internal.EnumLiteMap<
        AlarmStatePB> internalValueMap =
          new Internal.EnumLiteMap<AlarmStatePB>() {
            public AlarmStatePB findValueByNumber(int number) {
              return AlarmStatePB.forNumber(number);
            }
          };

    public final Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      if (this == UNRECOGNIZED) {
        throw new IllegalStateException(
            "Can't get the descriptor of an unrecognized enum value.");
      }
      // Ordinal-based lookup, so State_Enabled (ordinal 4) gets descriptor value 4.
      return getDescriptor().getValues().get(ordinal());
    }
    public final Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    public static final Descriptors.EnumDescriptor
        getDescriptor() {
      // Position 1 in the file's enum list, directly after AlarmPriorityPB.
      return AlarmEnumsProto.getDescriptor().getEnumTypes().get(1);
    }

    private static final AlarmStatePB[] VALUES = values();

    public static AlarmStatePB valueOf(
        Descriptors.EnumValueDescriptor desc) {
      // Type is compared by identity before indexing; for example, index 3 returns
      // State_ActiveAcked, and -1 returns UNRECOGNIZED.
      if (desc.getType() != getDescriptor()) {
        throw new IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      if (desc.getIndex() == -1) {
        return UNRECOGNIZED;
      }
      return VALUES[desc.getIndex()];
    }

    private final int value;

    private AlarmStatePB(int value) {
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:common.protobuf.AlarmStatePB)
  }

  /**
   * Protobuf enum {@code common.protobuf.AlarmStateTransitionPB}
   */
  public enum AlarmStateTransitionPB implements ProtocolMessageEnum {
    /**
     * Protobuf enum {@code common.protobuf.AlarmStateTransitionPB.Transition_Active = 0;}
     */
    Transition_Active(0),
    /**
     * Protobuf enum {@code common.protobuf.AlarmStateTransitionPB.Transition_Clear = 1;}
     */
    Transition_Clear(1),
    /**
     * Protobuf enum {@code common.protobuf.AlarmStateTransitionPB.Transition_Ack = 2;}
     */
    Transition_Ack(2),
    /**
     * Protobuf enum {@code common.protobuf.AlarmStateTransitionPB.Transition_Finished = 3;}
     */
    Transition_Finished(3),
    /**
     * Protobuf enum {@code common.protobuf.AlarmStateTransitionPB.Transition_Enabled = 4;}
     */
    Transition_Enabled(4),
    /**
     * Protobuf enum {@code common.protobuf.AlarmStateTransitionPB.Transition_Disabled = 5;}
     */
    Transition_Disabled(5),
    /**
     * Protobuf enum {@code common.protobuf.AlarmStateTransitionPB.Transition_Shelved = 6;}
     */
    Transition_Shelved(6),
    /**
     * Declared after the seven real constants, so its ordinal is 7, past ordinals 0 to 6.
     */
    UNRECOGNIZED(-1),
    ;

    /**
     * <code>Transition_Active = 0;</code>
     */
    public static final int Transition_Active_VALUE = 0;
    /**
     * <code>Transition_Clear = 1;</code>
     */
    public static final int Transition_Clear_VALUE = 1;
    /**
     * <code>Transition_Ack = 2;</code>
     */
    public static final int Transition_Ack_VALUE = 2;
    /**
     * <code>Transition_Finished = 3;</code>
     */
    public static final int Transition_Finished_VALUE = 3;
    /**
     * <code>Transition_Enabled = 4;</code>
     */
    public static final int Transition_Enabled_VALUE = 4;
    /**
     * <code>Transition_Disabled = 5;</code>
     */
    public static final int Transition_Disabled_VALUE = 5;
    /**
     * <code>Transition_Shelved = 6;</code>
     */
    public static final int Transition_Shelved_VALUE = 6;


    public final int getNumber() {
      // Throws for UNRECOGNIZED; for example, Transition_Finished gives 3.
      if (this == UNRECOGNIZED) {
        throw new IllegalArgumentException(
            "Can't get the number of an unknown enum value.");
      }
      return value;
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @Deprecated
    public static AlarmStateTransitionPB valueOf(int value) {
      return forNumber(value);
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     */
    public static AlarmStateTransitionPB forNumber(int value) {
      // Known numbers are 0 to 6; Transition_Shelved is the highest, and 7 already returns null.
      switch (value) {
        case 0:
          return Transition_Active;
        case 1:
          return Transition_Clear;
        case 2:
          return Transition_Ack;
        case 3:
          return Transition_Finished;
        case 4:
          return Transition_Enabled;
        case 5:
          return Transition_Disabled;
        case 6:
          return Transition_Shelved;
        default:
          return null;
      }
    }

    public static Internal.EnumLiteMap<AlarmStateTransitionPB> internalGetValueMap() {
      return internalValueMap;
    }
    private static final Internal.EnumLiteMap<
        AlarmStateTransitionPB> internalValueMap =
          new Internal.EnumLiteMap<AlarmStateTransitionPB>() {
            public AlarmStateTransitionPB findValueByNumber(int number) {
              return AlarmStateTransitionPB.forNumber(number);
            }
          };

    public final Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      if (this == UNRECOGNIZED) {
        throw new IllegalStateException(
            "Can't get the descriptor of an unrecognized enum value.");
      }
      return getDescriptor().getValues().get(ordinal());
    }
    public final Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    public static final Descriptors.EnumDescriptor
        getDescriptor() {
      // Position 2 in the file's enum list.
      return AlarmEnumsProto.getDescriptor().getEnumTypes().get(2);
    }

    private static final AlarmStateTransitionPB[] VALUES = values();

    public static AlarmStateTransitionPB valueOf(
        Descriptors.EnumValueDescriptor desc) {
      // Index 6 from this enum's own descriptor gives Transition_Shelved; a descriptor from any
      // other enum throws.
      if (desc.getType() != getDescriptor()) {
        throw new IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      if (desc.getIndex() == -1) {
        return UNRECOGNIZED;
      }
      return VALUES[desc.getIndex()];
    }

    private final int value;

    private AlarmStateTransitionPB(int value) {
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:common.protobuf.AlarmStateTransitionPB)
  }

  /**
   * Protobuf enum {@code common.protobuf.AlarmModePB}
   */
  public enum AlarmModePB implements ProtocolMessageEnum {
    /**
     * Protobuf enum {@code common.protobuf.AlarmModePB.AlarmMode_Equality = 0;}
     */
    AlarmMode_Equality(0),
    /**
     * Protobuf enum {@code common.protobuf.AlarmModePB.AlarmMode_Inequality = 1;}
     */
    AlarmMode_Inequality(1),
    /**
     * Protobuf enum {@code common.protobuf.AlarmModePB.AlarmMode_AboveValue = 2;}
     */
    AlarmMode_AboveValue(2),
    /**
     * Protobuf enum {@code common.protobuf.AlarmModePB.AlarmMode_BelowValue = 3;}
     */
    AlarmMode_BelowValue(3),
    /**
     * Protobuf enum {@code common.protobuf.AlarmModePB.AlarmMode_BetweenValues = 4;}
     */
    AlarmMode_BetweenValues(4),
    /**
     * Protobuf enum {@code common.protobuf.AlarmModePB.AlarmMode_OutsideValues = 5;}
     */
    AlarmMode_OutsideValues(5),
    /**
     * Protobuf enum {@code common.protobuf.AlarmModePB.AlarmMode_OutOfEngRange = 6;}
     */
    AlarmMode_OutOfEngRange(6),
    /**
     * Protobuf enum {@code common.protobuf.AlarmModePB.AlarmMode_BadQuality = 7;}
     */
    AlarmMode_BadQuality(7),
    /**
     * Protobuf enum {@code common.protobuf.AlarmModePB.AlarmMode_AnyChange = 8;}
     */
    AlarmMode_AnyChange(8),
    /**
     * Protobuf enum {@code common.protobuf.AlarmModePB.AlarmMode_Bit = 9;}
     */
    AlarmMode_Bit(9),
    /**
     * Protobuf enum {@code common.protobuf.AlarmModePB.AlarmMode_OnCondition = 10;}
     */
    AlarmMode_OnCondition(10),
    /**
     * Protobuf enum {@code common.protobuf.AlarmModePB.AlarmMode_WhenTrue = 11;}
     */
    AlarmMode_WhenTrue(11),
    /**
     * Protobuf enum {@code common.protobuf.AlarmModePB.AlarmMode_WhenFalse = 12;}
     */
    AlarmMode_WhenFalse(12),
    /**
     * Declared after the thirteen real constants numbered 0 to 12, so its ordinal is 13.
     */
    UNRECOGNIZED(-1),
    ;

    /**
     * <code>AlarmMode_Equality = 0;</code>
     */
    public static final int AlarmMode_Equality_VALUE = 0;
    /**
     * <code>AlarmMode_Inequality = 1;</code>
     */
    public static final int AlarmMode_Inequality_VALUE = 1;
    /**
     * <code>AlarmMode_AboveValue = 2;</code>
     */
    public static final int AlarmMode_AboveValue_VALUE = 2;
    /**
     * <code>AlarmMode_BelowValue = 3;</code>
     */
    public static final int AlarmMode_BelowValue_VALUE = 3;
    /**
     * <code>AlarmMode_BetweenValues = 4;</code>
     */
    public static final int AlarmMode_BetweenValues_VALUE = 4;
    /**
     * <code>AlarmMode_OutsideValues = 5;</code>
     */
    public static final int AlarmMode_OutsideValues_VALUE = 5;
    /**
     * <code>AlarmMode_OutOfEngRange = 6;</code>
     */
    public static final int AlarmMode_OutOfEngRange_VALUE = 6;
    /**
     * <code>AlarmMode_BadQuality = 7;</code>
     */
    public static final int AlarmMode_BadQuality_VALUE = 7;
    /**
     * <code>AlarmMode_AnyChange = 8;</code>
     */
    public static final int AlarmMode_AnyChange_VALUE = 8;
    /**
     * <code>AlarmMode_Bit = 9;</code>
     */
    public static final int AlarmMode_Bit_VALUE = 9;
    /**
     * <code>AlarmMode_OnCondition = 10;</code>
     */
    public static final int AlarmMode_OnCondition_VALUE = 10;
    /**
     * <code>AlarmMode_WhenTrue = 11;</code>
     */
    public static final int AlarmMode_WhenTrue_VALUE = 11;
    /**
     * <code>AlarmMode_WhenFalse = 12;</code>
     */
    public static final int AlarmMode_WhenFalse_VALUE = 12;


    public final int getNumber() {
      // Throws for UNRECOGNIZED; for example, AlarmMode_Bit gives 9.
      if (this == UNRECOGNIZED) {
        throw new IllegalArgumentException(
            "Can't get the number of an unknown enum value.");
      }
      return value;
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @Deprecated
    public static AlarmModePB valueOf(int value) {
      return forNumber(value);
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     */
    public static AlarmModePB forNumber(int value) {
      // Thirteen known numbers, 0 to 12; for example, 10 gives AlarmMode_OnCondition, while 13 or
      // any negative number gives null.
      switch (value) {
        case 0:
          return AlarmMode_Equality;
        case 1:
          return AlarmMode_Inequality;
        case 2:
          return AlarmMode_AboveValue;
        case 3:
          return AlarmMode_BelowValue;
        case 4:
          return AlarmMode_BetweenValues;
        case 5:
          return AlarmMode_OutsideValues;
        case 6:
          return AlarmMode_OutOfEngRange;
        case 7:
          return AlarmMode_BadQuality;
        case 8:
          return AlarmMode_AnyChange;
        case 9:
          return AlarmMode_Bit;
        case 10:
          return AlarmMode_OnCondition;
        case 11:
          return AlarmMode_WhenTrue;
        case 12:
          return AlarmMode_WhenFalse;
        default:
          return null;
      }
    }

    public static Internal.EnumLiteMap<AlarmModePB> internalGetValueMap() {
      return internalValueMap;
    }
    private static final Internal.EnumLiteMap<
        AlarmModePB> internalValueMap =
          new Internal.EnumLiteMap<AlarmModePB>() {
            public AlarmModePB findValueByNumber(int number) {
              return AlarmModePB.forNumber(number);
            }
          };

    public final Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      if (this == UNRECOGNIZED) {
        throw new IllegalStateException(
            "Can't get the descriptor of an unrecognized enum value.");
      }
      return getDescriptor().getValues().get(ordinal());
    }
    public final Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    public static final Descriptors.EnumDescriptor
        getDescriptor() {
      // Position 3 in the file's enum list.
      return AlarmEnumsProto.getDescriptor().getEnumTypes().get(3);
    }

    private static final AlarmModePB[] VALUES = values();

    public static AlarmModePB valueOf(
        Descriptors.EnumValueDescriptor desc) {
      // Index 12 from this enum's own descriptor gives AlarmMode_WhenFalse; -1 gives UNRECOGNIZED.
      if (desc.getType() != getDescriptor()) {
        throw new IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      if (desc.getIndex() == -1) {
        return UNRECOGNIZED;
      }
      return VALUES[desc.getIndex()];
    }

    private final int value;

    private AlarmModePB(int value) {
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:common.protobuf.AlarmModePB)
  }

  /**
   * Protobuf enum {@code common.protobuf.EventPropertyTypePB}
   */
  public enum EventPropertyTypePB implements ProtocolMessageEnum {
    /**
     * Protobuf enum {@code common.protobuf.EventPropertyTypePB.EventPropertyType_Static_Config = 0;}
     */
    EventPropertyType_Static_Config(0),
    /**
     * Protobuf enum {@code common.protobuf.EventPropertyTypePB.EventPropertyType_Dynamic_Config = 1;}
     */
    EventPropertyType_Dynamic_Config(1),
    /**
     * Protobuf enum {@code common.protobuf.EventPropertyTypePB.EventPropertyType_Static_AssociatedData = 2;}
     */
    EventPropertyType_Static_AssociatedData(2),
    /**
     * Protobuf enum {@code common.protobuf.EventPropertyTypePB.EventPropertyType_Dynamic_AssociatedData = 3;}
     */
    EventPropertyType_Dynamic_AssociatedData(3),
    /**
     * Protobuf enum {@code common.protobuf.EventPropertyTypePB.EventPropertyType_Runtime = 4;}
     */
    EventPropertyType_Runtime(4),
    /**
     * Declared after the five real constants, so its ordinal is 5.
     */
    UNRECOGNIZED(-1),
    ;

    /**
     * <code>EventPropertyType_Static_Config = 0;</code>
     */
    public static final int EventPropertyType_Static_Config_VALUE = 0;
    /**
     * <code>EventPropertyType_Dynamic_Config = 1;</code>
     */
    public static final int EventPropertyType_Dynamic_Config_VALUE = 1;
    /**
     * <code>EventPropertyType_Static_AssociatedData = 2;</code>
     */
    public static final int EventPropertyType_Static_AssociatedData_VALUE = 2;
    /**
     * <code>EventPropertyType_Dynamic_AssociatedData = 3;</code>
     */
    public static final int EventPropertyType_Dynamic_AssociatedData_VALUE = 3;
    /**
     * <code>EventPropertyType_Runtime = 4;</code>
     */
    public static final int EventPropertyType_Runtime_VALUE = 4;


    public final int getNumber() {
      if (this == UNRECOGNIZED) {
        throw new IllegalArgumentException(
            "Can't get the number of an unknown enum value.");
      }
      return value;
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @Deprecated
    public static EventPropertyTypePB valueOf(int value) {
      return forNumber(value);
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     */
    public static EventPropertyTypePB forNumber(int value) {
      // Known numbers are 0 to 4; for example, 2 gives EventPropertyType_Static_AssociatedData and
      // 5 gives null.
      switch (value) {
        case 0:
          return EventPropertyType_Static_Config;
        case 1:
          return EventPropertyType_Dynamic_Config;
        case 2:
          return EventPropertyType_Static_AssociatedData;
        case 3:
          return EventPropertyType_Dynamic_AssociatedData;
        case 4:
          return EventPropertyType_Runtime;
        default:
          return null;
      }
    }

    public static Internal.EnumLiteMap<EventPropertyTypePB> internalGetValueMap() {
      return internalValueMap;
    }
    private static final Internal.EnumLiteMap<
        EventPropertyTypePB> internalValueMap =
          new Internal.EnumLiteMap<EventPropertyTypePB>() {
            public EventPropertyTypePB findValueByNumber(int number) {
              return EventPropertyTypePB.forNumber(number);
            }
          };

    public final Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      if (this == UNRECOGNIZED) {
        throw new IllegalStateException(
            "Can't get the descriptor of an unrecognized enum value.");
      }
      return getDescriptor().getValues().get(ordinal());
    }
    public final Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    public static final Descriptors.EnumDescriptor
        getDescriptor() {
      // Position 4, the last of the five enum types in the file.
      return AlarmEnumsProto.getDescriptor().getEnumTypes().get(4);
    }

    private static final EventPropertyTypePB[] VALUES = values();

    public static EventPropertyTypePB valueOf(
        Descriptors.EnumValueDescriptor desc) {
      // Index 4 from this enum's own descriptor gives EventPropertyType_Runtime; a descriptor from
      // another enum throws.
      if (desc.getType() != getDescriptor()) {
        throw new IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      if (desc.getIndex() == -1) {
        return UNRECOGNIZED;
      }
      return VALUES[desc.getIndex()];
    }

    private final int value;

    private EventPropertyTypePB(int value) {
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:common.protobuf.EventPropertyTypePB)
  }

  /**
   * Read-only view shared by AlarmEnumPB and its Builder, so callers can read either one the same
   * way. For each of the five oneof members it offers a has-check, the raw wire number and the
   * decoded constant.
   */
  public interface AlarmEnumPBOrBuilder extends
          com.google.protobuf.MessageOrBuilder {

    /**
     * <code>.common.protobuf.AlarmPriorityPB alarmPriority = 1;</code>
     * @return Whether the alarmPriority field is set.
     */
    boolean hasAlarmPriority();
    /**
     * <code>.common.protobuf.AlarmPriorityPB alarmPriority = 1;</code>
     * @return The enum numeric value on the wire for alarmPriority.
     */
    int getAlarmPriorityValue();
    /**
     * <code>.common.protobuf.AlarmPriorityPB alarmPriority = 1;</code>
     * @return The alarmPriority.
     */
    com.garvozo.ignition.common.protocolbuffers.AlarmEnumsProto.AlarmPriorityPB getAlarmPriority();

    /**
     * <code>.common.protobuf.AlarmStatePB alarmState = 2;</code>
     * @return Whether the alarmState field is set.
     */
    boolean hasAlarmState();
    /**
     * <code>.common.protobuf.AlarmStatePB alarmState = 2;</code>
     * @return The enum numeric value on the wire for alarmState.
     */
    int getAlarmStateValue();
    /**
     * <code>.common.protobuf.AlarmStatePB alarmState = 2;</code>
     * @return The alarmState.
     */
    com.garvozo.ignition.common.protocolbuffers.AlarmEnumsProto.AlarmStatePB getAlarmState();

    /**
     * <code>.common.protobuf.AlarmStateTransitionPB alarmStateTransition = 3;</code>
     * @return Whether the alarmStateTransition field is set.
     */
    boolean hasAlarmStateTransition();
    /**
     * <code>.common.protobuf.AlarmStateTransitionPB alarmStateTransition = 3;</code>
     * @return The enum numeric value on the wire for alarmStateTransition.
     */
    int getAlarmStateTransitionValue();
    /**
     * <code>.common.protobuf.AlarmStateTransitionPB alarmStateTransition = 3;</code>
     * @return The alarmStateTransition.
     */
    com.garvozo.ignition.common.protocolbuffers.AlarmEnumsProto.AlarmStateTransitionPB getAlarmStateTransition();

    /**
     * <code>.common.protobuf.AlarmModePB alarmMode = 4;</code>
     * @return Whether the alarmMode field is set.
     */
    boolean hasAlarmMode();
    /**
     * <code>.common.protobuf.AlarmModePB alarmMode = 4;</code>
     * @return The enum numeric value on the wire for alarmMode.
     */
    int getAlarmModeValue();
    /**
     * <code>.common.protobuf.AlarmModePB alarmMode = 4;</code>
     * @return The alarmMode.
     */
    com.garvozo.ignition.common.protocolbuffers.AlarmEnumsProto.AlarmModePB getAlarmMode();

    /**
     * <code>.common.protobuf.EventPropertyTypePB eventPropertyType = 5;</code>
     * @return Whether the eventPropertyType field is set.
     */
    boolean hasEventPropertyType();
    /**
     * <code>.common.protobuf.EventPropertyTypePB eventPropertyType = 5;</code>
     * @return The enum numeric value on the wire for eventPropertyType.
     */
    int getEventPropertyTypeValue();
    /**
     * <code>.common.protobuf.EventPropertyTypePB eventPropertyType = 5;</code>
     * @return The eventPropertyType.
     */
    com.garvozo.ignition.common.protocolbuffers.AlarmEnumsProto.EventPropertyTypePB getEventPropertyType();

    /**
     * Reports which oneof member is set, or THEENUM_NOT_SET when none is.
     */
    public AlarmEnumPB.TheEnumCase getTheEnumCase();
  }
  /**
   * Protobuf type {@code common.protobuf.AlarmEnumPB}
   */
  public static final class AlarmEnumPB extends
      GeneratedMessageV3 implements
      // @@protoc_insertion_point(message_implements:common.protobuf.AlarmEnumPB)
      AlarmEnumPBOrBuilder {
  private static final long serialVersionUID = 0L;
    // Use AlarmEnumPB.newBuilder() to construct.
    private AlarmEnumPB(GeneratedMessageV3.Builder<?> builder) {
      // Used by Builder.buildPartial; the oneof fields start unset here, and buildPartialOneofs
      // copies them in right after.
      super(builder);
    }
    /**
     * Creates a message with no member set; DEFAULT_INSTANCE and newInstance use it.
     */
    private AlarmEnumPB() {
    }

    /**
     * Called by the protobuf runtime when it needs a blank instance; the parameter type only
     * serves to select this overload.
     */
    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
            UnusedPrivateParameter unused) {
      return new AlarmEnumPB();
    }

    public static final Descriptors.Descriptor
        getDescriptor() {
      return AlarmEnumsProto.internal_static_common_protobuf_AlarmEnumPB_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      // Binds the shared accessor table to this class and Builder on first call, so reflective
      // field access works for both.
      return AlarmEnumsProto.internal_static_common_protobuf_AlarmEnumPB_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              AlarmEnumPB.class, Builder.class);
    }

    /**
     * theEnumCase_ holds the field number of the set member (1 to 5), or 0 when none is set.
     * theEnum_ holds that member's raw wire number as a boxed Integer. The two change together,
     * and every getter casts theEnum_ only after checking the case.
     */
    private int theEnumCase_ = 0;
    @SuppressWarnings("serial")
    private Object theEnum_;
    /**
     * Each constant's number equals the member's field number, so forNumber(theEnumCase_) turns
     * the stored case straight into a constant; for example, 4 gives ALARMMODE.
     */
    public enum TheEnumCase
        implements com.google.protobuf.Internal.EnumLite,
            InternalOneOfEnum {
      ALARMPRIORITY(1),
      ALARMSTATE(2),
      ALARMSTATETRANSITION(3),
      ALARMMODE(4),
      EVENTPROPERTYTYPE(5),
      THEENUM_NOT_SET(0);
      private final int value;
      private TheEnumCase(int value) {
        this.value = value;
      }
      /**
       * @param value The number of the enum to look for.
       * @return The enum associated with the given number.
       * @deprecated Use {@link #forNumber(int)} instead.
       */
      @Deprecated
      public static TheEnumCase valueOf(int value) {
        return forNumber(value);
      }

      /**
       * Returns null for numbers outside 0 to 5.
       */
      public static TheEnumCase forNumber(int value) {
        switch (value) {
          case 1: return ALARMPRIORITY;
          case 2: return ALARMSTATE;
          case 3: return ALARMSTATETRANSITION;
          case 4: return ALARMMODE;
          case 5: return EVENTPROPERTYTYPE;
          case 0: return THEENUM_NOT_SET;
          default: return null;
        }
      }
      public int getNumber() {
        return this.value;
      }
    };

    public TheEnumCase
    getTheEnumCase() {
      // theEnumCase_ only takes values 0 to 5 in this class, so this lookup does not return null.
      return TheEnumCase.forNumber(
          theEnumCase_);
    }

    /**
     * Field number of alarmPriority; hashCode mixes it in, so equal raw values stored in different
     * members hash differently.
     */
    public static final int ALARMPRIORITY_FIELD_NUMBER = 1;
    /**
     * <code>.common.protobuf.AlarmPriorityPB alarmPriority = 1;</code>
     * @return Whether the alarmPriority field is set.
     */
    public boolean hasAlarmPriority() {
      return theEnumCase_ == 1;
    }
    /**
     * <code>.common.protobuf.AlarmPriorityPB alarmPriority = 1;</code>
     * @return The enum numeric value on the wire for alarmPriority.
     */
    public int getAlarmPriorityValue() {
      // Returns the stored number as is, even one forNumber does not know, and 0 when another
      // member or none is set. Priority_Diagnostic is also numbered 0, so only hasAlarmPriority
      // tells an unset member from an explicit 0.
      if (theEnumCase_ == 1) {
        return (Integer) theEnum_;
      }
      return 0;
    }
    /**
     * <code>.common.protobuf.AlarmPriorityPB alarmPriority = 1;</code>
     * @return The alarmPriority.
     */
    public AlarmPriorityPB getAlarmPriority() {
      // Decodes the stored number: a known one gives its constant, and an unknown one such as 9
      // gives UNRECOGNIZED. When alarmPriority is not the set member, the result is
      // Priority_Diagnostic, the constant numbered 0.
      if (theEnumCase_ == 1) {
        AlarmPriorityPB result = AlarmPriorityPB.forNumber(
            (Integer) theEnum_);
        return result == null ? AlarmPriorityPB.UNRECOGNIZED : result;
      }
      return AlarmPriorityPB.Priority_Diagnostic;
    }

    public static final int ALARMSTATE_FIELD_NUMBER = 2;
    /**
     * <code>.common.protobuf.AlarmStatePB alarmState = 2;</code>
     * @return Whether the alarmState field is set.
     */
    public boolean hasAlarmState() {
      return theEnumCase_ == 2;
    }
    /**
     * <code>.common.protobuf.AlarmStatePB alarmState = 2;</code>
     * @return The enum numeric value on the wire for alarmState.
     */
    public int getAlarmStateValue() {
      if (theEnumCase_ == 2) {
        return (Integer) theEnum_;
      }
      return 0;
    }
    /**
     * <code>.common.protobuf.AlarmStatePB alarmState = 2;</code>
     * @return The alarmState.
     */
    public AlarmStatePB getAlarmState() {
      // Same decoding for alarmState: unknown numbers give UNRECOGNIZED, and when another member
      // is set the result is State_ClearUnacked.
      if (theEnumCase_ == 2) {
        AlarmStatePB result = AlarmStatePB.forNumber(
            (Integer) theEnum_);
        return result == null ? AlarmStatePB.UNRECOGNIZED : result;
      }
      return AlarmStatePB.State_ClearUnacked;
    }

    public static final int ALARMSTATETRANSITION_FIELD_NUMBER = 3;
    /**
     * <code>.common.protobuf.AlarmStateTransitionPB alarmStateTransition = 3;</code>
     * @return Whether the alarmStateTransition field is set.
     */
    public boolean hasAlarmStateTransition() {
      return theEnumCase_ == 3;
    }
    /**
     * <code>.common.protobuf.AlarmStateTransitionPB alarmStateTransition = 3;</code>
     * @return The enum numeric value on the wire for alarmStateTransition.
     */
    public int getAlarmStateTransitionValue() {
      if (theEnumCase_ == 3) {
        return (Integer) theEnum_;
      }
      return 0;
    }
    /**
     * <code>.common.protobuf.AlarmStateTransitionPB alarmStateTransition = 3;</code>
     * @return The alarmStateTransition.
     */
    public AlarmStateTransitionPB getAlarmStateTransition() {
      // Same decoding for alarmStateTransition: a stored 6 gives Transition_Shelved, 7 gives
      // UNRECOGNIZED, and an unset member gives Transition_Active.
      if (theEnumCase_ == 3) {
        AlarmStateTransitionPB result = AlarmStateTransitionPB.forNumber(
            (Integer) theEnum_);
        return result == null ? AlarmStateTransitionPB.UNRECOGNIZED : result;
      }
      return AlarmStateTransitionPB.Transition_Active;
    }

    public static final int ALARMMODE_FIELD_NUMBER = 4;
    /**
     * <code>.common.protobuf.AlarmModePB alarmMode = 4;</code>
     * @return Whether the alarmMode field is set.
     */
    public boolean hasAlarmMode() {
      return theEnumCase_ == 4;
    }
    /**
     * <code>.common.protobuf.AlarmModePB alarmMode = 4;</code>
     * @return The enum numeric value on the wire for alarmMode.
     */
    public int getAlarmModeValue() {
      if (theEnumCase_ == 4) {
        return (Integer) theEnum_;
      }
      return 0;
    }
    /**
     * <code>.common.protobuf.AlarmModePB alarmMode = 4;</code>
     * @return The alarmMode.
     */
    public AlarmModePB getAlarmMode() {
      // For example, a stored 12 gives AlarmMode_WhenFalse and a stored 13 gives UNRECOGNIZED;
      // with alarmState set instead, this returns AlarmMode_Equality.
      if (theEnumCase_ == 4) {
        AlarmModePB result = AlarmModePB.forNumber(
            (Integer) theEnum_);
        return result == null ? AlarmModePB.UNRECOGNIZED : result;
      }
      return AlarmModePB.AlarmMode_Equality;
    }

    public static final int EVENTPROPERTYTYPE_FIELD_NUMBER = 5;
    /**
     * <code>.common.protobuf.EventPropertyTypePB eventPropertyType = 5;</code>
     * @return Whether the eventPropertyType field is set.
     */
    public boolean hasEventPropertyType() {
      return theEnumCase_ == 5;
    }
    /**
     * <code>.common.protobuf.EventPropertyTypePB eventPropertyType = 5;</code>
     * @return The enum numeric value on the wire for eventPropertyType.
     */
    public int getEventPropertyTypeValue() {
      if (theEnumCase_ == 5) {
        return (Integer) theEnum_;
      }
      return 0;
    }
    /**
     * <code>.common.protobuf.EventPropertyTypePB eventPropertyType = 5;</code>
     * @return The eventPropertyType.
     */
    public EventPropertyTypePB getEventPropertyType() {
      // Same decoding for eventPropertyType; an unset member gives
      // EventPropertyType_Static_Config, the constant numbered 0.
      if (theEnumCase_ == 5) {
        EventPropertyTypePB result = EventPropertyTypePB.forNumber(
            (Integer) theEnum_);
        return result == null ? EventPropertyTypePB.UNRECOGNIZED : result;
      }
      return EventPropertyTypePB.EventPropertyType_Static_Config;
    }

    /**
     * -1 means not yet checked, 0 means false and 1 means true.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      // Nothing is checked, so the first call records true and later calls return it from the
      // cache.
      memoizedIsInitialized = 1;
      return true;
    }

    @Override
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      // Only the branch matching theEnumCase_ can fire, so at most one field is written. It writes
      // the raw stored number, so an unknown number read from the wire is written back unchanged.
      // Unknown fields follow it.
      if (theEnumCase_ == 1) {
        output.writeEnum(1, (int) ((java.lang.Integer) theEnum_));
      }
      if (theEnumCase_ == 2) {
        output.writeEnum(2, (int) ((java.lang.Integer) theEnum_));
      }
      if (theEnumCase_ == 3) {
        output.writeEnum(3, (int) ((java.lang.Integer) theEnum_));
      }
      if (theEnumCase_ == 4) {
        output.writeEnum(4, (int) ((java.lang.Integer) theEnum_));
      }
      if (theEnumCase_ == 5) {
        output.writeEnum(5, (int) ((java.lang.Integer) theEnum_));
      }
      getUnknownFields().writeTo(output);
    }

    @Override
    public int getSerializedSize() {
      // memoizedSize starts at -1 and holds the result after the first call. For example,
      // alarmMode set to 12 costs one tag byte plus one varint byte, 2 bytes in all. A negative
      // stored number takes ten varint bytes, and an unset oneof with no unknown fields gives 0.
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      if (theEnumCase_ == 1) {
        size += com.google.protobuf.CodedOutputStream
          .computeEnumSize(1, (int) ((java.lang.Integer) theEnum_));
      }
      if (theEnumCase_ == 2) {
        size += com.google.protobuf.CodedOutputStream
          .computeEnumSize(2, (int) ((java.lang.Integer) theEnum_));
      }
      if (theEnumCase_ == 3) {
        size += com.google.protobuf.CodedOutputStream
          .computeEnumSize(3, (int) ((java.lang.Integer) theEnum_));
      }
      if (theEnumCase_ == 4) {
        size += com.google.protobuf.CodedOutputStream
          .computeEnumSize(4, (int) ((java.lang.Integer) theEnum_));
      }
      if (theEnumCase_ == 5) {
        size += com.google.protobuf.CodedOutputStream
          .computeEnumSize(5, (int) ((java.lang.Integer) theEnum_));
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSize = size;
      return size;
    }

    @Override
    public boolean equals(final Object obj) {
      // Objects that are not AlarmEnumPB go to the superclass comparison. For two AlarmEnumPB
      // instances the set member must match first, and then only that member's raw numbers are
      // compared, so two messages holding the same unknown number are equal.
      if (obj == this) {
       return true;
      }
      if (!(obj instanceof AlarmEnumPB)) {
        return super.equals(obj);
      }
      AlarmEnumPB other = (AlarmEnumPB) obj;

      if (!getTheEnumCase().equals(other.getTheEnumCase())) return false;
      switch (theEnumCase_) {
        case 1:
          if (getAlarmPriorityValue()
              != other.getAlarmPriorityValue()) return false;
          break;
        case 2:
          if (getAlarmStateValue()
              != other.getAlarmStateValue()) return false;
          break;
        case 3:
          if (getAlarmStateTransitionValue()
              != other.getAlarmStateTransitionValue()) return false;
          break;
        case 4:
          if (getAlarmModeValue()
              != other.getAlarmModeValue()) return false;
          break;
        case 5:
          if (getEventPropertyTypeValue()
              != other.getEventPropertyTypeValue()) return false;
          break;
        case 0:
        default:
      }
      // Unknown fields take part too, so messages that differ only in fields this type does not
      // declare are not equal.
      if (!getUnknownFields().equals(other.getUnknownFields())) return false;
      return true;
    }

    @Override
    public int hashCode() {
      // Cached in memoizedHashCode, with 0 meaning not yet computed. The hash starts from 41 and
      // the descriptor's hash, then for a set member mixes in its field number and raw value. For
      // example, alarmState=1 applies 37*h+2 and then 53*h+1; unknown fields come last.
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      switch (theEnumCase_) {
        case 1:
          hash = (37 * hash) + ALARMPRIORITY_FIELD_NUMBER;
          hash = (53 * hash) + getAlarmPriorityValue();
          break;
        case 2:
          hash = (37 * hash) + ALARMSTATE_FIELD_NUMBER;
          hash = (53 * hash) + getAlarmStateValue();
          break;
        case 3:
          hash = (37 * hash) + ALARMSTATETRANSITION_FIELD_NUMBER;
          hash = (53 * hash) + getAlarmStateTransitionValue();
          break;
        case 4:
          hash = (37 * hash) + ALARMMODE_FIELD_NUMBER;
          hash = (53 * hash) + getAlarmModeValue();
          break;
        case 5:
          hash = (37 * hash) + EVENTPROPERTYTYPE_FIELD_NUMBER;
          hash = (53 * hash) + getEventPropertyTypeValue();
          break;
        case 0:
        default:
      }
      hash = (29 * hash) + getUnknownFields().hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    public static AlarmEnumPB parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      // Every parseFrom overload hands its input to PARSER; malformed bytes surface as
      // InvalidProtocolBufferException.
      return PARSER.parseFrom(data);
    }
    public static AlarmEnumPB parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static AlarmEnumPB parseFrom(
        ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static AlarmEnumPB parseFrom(
        ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static AlarmEnumPB parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static AlarmEnumPB parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static AlarmEnumPB parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      // For streams, the runtime helper unwraps an IOException that the parser wrapped, so callers
      // see the original I/O error.
      return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }
    public static AlarmEnumPB parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static AlarmEnumPB parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      // Reads a varint length prefix first and then only that many bytes, so several messages can
      // be read one after another from one stream.
      return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }
    public static AlarmEnumPB parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static AlarmEnumPB parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }
    public static AlarmEnumPB parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
      // Starts from the default instance, whose toBuilder returns a fresh empty Builder.
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(AlarmEnumPB prototype) {
      // Copies the prototype's set member and unknown fields into a new Builder.
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
      // The default instance holds nothing, so the merge is skipped for it; any other message is
      // copied into the new Builder.
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      // A Builder tied to a parent has its onChanged calls forwarded up, so an enclosing builder
      // learns of edits.
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code common.protobuf.AlarmEnumPB}
     */
    public static final class Builder extends
        GeneratedMessageV3.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:common.protobuf.AlarmEnumPB)
        AlarmEnumPBOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        return AlarmEnumsProto.internal_static_common_protobuf_AlarmEnumPB_descriptor;
      }

      @Override
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return AlarmEnumsProto.internal_static_common_protobuf_AlarmEnumPB_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                AlarmEnumPB.class, Builder.class);
      }

      // Construct using AlarmEnumPB.newBuilder()
      private Builder() {

      }

      private Builder(BuilderParent parent) {
        super(parent);

      }
      @Override
      public Builder clear() {
        // Resets the oneof as well as the inherited state, so a reused Builder starts like a new
        // one.
        super.clear();
        bitField0_ = 0;
        theEnumCase_ = 0;
        theEnum_ = null;
        return this;
      }

      @Override
      public Descriptors.Descriptor
          getDescriptorForType() {
        return AlarmEnumsProto.internal_static_common_protobuf_AlarmEnumPB_descriptor;
      }

      @Override
      public AlarmEnumPB getDefaultInstanceForType() {
        return AlarmEnumPB.getDefaultInstance();
      }

      @Override
      public AlarmEnumPB build() {
        // isInitialized on the message always ends true, so build never throws here and gives the
        // same result as buildPartial.
        AlarmEnumPB result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @Override
      public AlarmEnumPB buildPartial() {
        // Creates the message, copies the oneof case and value through buildPartialOneofs, and
        // calls onBuilt. The Builder keeps its own fields, so it can go on being edited and built
        // again.
        AlarmEnumPB result = new AlarmEnumPB(this);
        if (bitField0_ != 0) { buildPartial0(result); }
        buildPartialOneofs(result);
        onBuilt();
        return result;
      }

      private void buildPartial0(AlarmEnumPB result) {
        int from_bitField0_ = bitField0_;
      }

      private void buildPartialOneofs(AlarmEnumPB result) {
        // Copies the case number and the boxed Integer reference; Integer is immutable, so the
        // message and the Builder can share it.
        result.theEnumCase_ = theEnumCase_;
        result.theEnum_ = this.theEnum_;
      }

      /**
       * This and the following overrides only narrow the return type to Builder and defer to the
       * superclass.
       */
      @Override
      public Builder clone() {
        return super.clone();
      }
      @Override
      public Builder setField(
          Descriptors.FieldDescriptor field,
          Object value) {
        return super.setField(field, value);
      }
      @Override
      public Builder clearField(
          Descriptors.FieldDescriptor field) {
        return super.clearField(field);
      }
      @Override
      public Builder clearOneof(
          Descriptors.OneofDescriptor oneof) {
        return super.clearOneof(oneof);
      }
      @Override
      public Builder setRepeatedField(
          Descriptors.FieldDescriptor field,
          int index, Object value) {
        return super.setRepeatedField(field, index, value);
      }
      @Override
      public Builder addRepeatedField(
          Descriptors.FieldDescriptor field,
          Object value) {
        return super.addRepeatedField(field, value);
      }
      @Override
      public Builder mergeFrom(com.google.protobuf.Message other) {
        // Takes a direct path for AlarmEnumPB and otherwise falls back to the superclass's
        // descriptor-based merge.
        if (other instanceof AlarmEnumPB) {
          return mergeFrom((AlarmEnumPB)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(AlarmEnumPB other) {
        // The default instance has no member and no unknown fields, so merging it changes nothing,
        // and onChanged is skipped.
        if (other == AlarmEnumPB.getDefaultInstance()) return this;
        // A set member in other replaces whatever this Builder holds, because the setters
        // overwrite both case and value. For example, a Builder holding alarmState, merged with
        // alarmMode=3, ends with alarmMode=3. If other is unset, this Builder's member stays.
        switch (other.getTheEnumCase()) {
          case ALARMPRIORITY: {
            setAlarmPriorityValue(other.getAlarmPriorityValue());
            break;
          }
          case ALARMSTATE: {
            setAlarmStateValue(other.getAlarmStateValue());
            break;
          }
          case ALARMSTATETRANSITION: {
            setAlarmStateTransitionValue(other.getAlarmStateTransitionValue());
            break;
          }
          case ALARMMODE: {
            setAlarmModeValue(other.getAlarmModeValue());
            break;
          }
          case EVENTPROPERTYTYPE: {
            setEventPropertyTypeValue(other.getEventPropertyTypeValue());
            break;
          }
          case THEENUM_NOT_SET: {
            break;
          }
        }
        // Unknown fields from other are merged in too, and onChanged tells any parent builder that
        // this one changed.
        this.mergeUnknownFields(other.getUnknownFields());
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        return true;
      }

      @Override
      public Builder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        // A null registry is rejected up front, before any bytes are read.
        if (extensionRegistry == null) {
          throw new NullPointerException();
        }
        try {
          boolean done = false;
          while (!done) {
            // Each tag is the field number shifted left three bits plus wire type 0 for varints:
            // field 1 gives 8, field 2 gives 16, up to field 5 giving 40. If several members
            // appear, the last one read wins; for example, field 1 then field 4 leaves alarmMode
            // set.
            int tag = input.readTag();
            switch (tag) {
              // Tag 0 means the input has ended.
              case 0:
                done = true;
                break;
              case 8: {
                // readEnum returns the raw number without checking it against the enum, so unknown
                // numbers are kept and later show up as UNRECOGNIZED through the typed getter; the
                // cases below do the same for their members.
                int rawValue = input.readEnum();
                theEnumCase_ = 1;
                theEnum_ = rawValue;

                break;
              } // case 8
              case 16: {
                int rawValue = input.readEnum();
                theEnumCase_ = 2;
                theEnum_ = rawValue;

                break;
              } // case 16
              case 24: {
                int rawValue = input.readEnum();
                theEnumCase_ = 3;
                theEnum_ = rawValue;

                break;
              } // case 24
              case 32: {
                int rawValue = input.readEnum();
                theEnumCase_ = 4;
                theEnum_ = rawValue;

                break;
              } // case 32
              case 40: {
                int rawValue = input.readEnum();
                theEnumCase_ = 5;
                theEnum_ = rawValue;

                break;
              } // case 40
              default: {
                // Anything else, including a known field number with an unexpected wire type, goes
                // to the unknown-field set. A false result marks an end-group tag and stops the
                // loop.
                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                  done = true; // was an endgroup tag
                }
                break;
              } // default:
            } // switch (tag)
          } // while (!done)
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          // If the exception wraps an IOException, that underlying exception is rethrown instead.
          throw e.unwrapIOException();
        } finally {
          // Runs even when parsing fails, so a parent builder still hears about the fields read
          // before the error.
          onChanged();
        } // finally
        return this;
      }
      /**
       * The Builder's own copy of the oneof state, with the same meaning as the message's fields;
       * buildPartialOneofs copies it across.
       */
      private int theEnumCase_ = 0;
      private Object theEnum_;
      public TheEnumCase
          getTheEnumCase() {
        return TheEnumCase.forNumber(
            theEnumCase_);
      }

      /**
       * Resets the oneof whichever member is set, unlike the per-member clear methods, and always
       * calls onChanged.
       */
      public Builder clearTheEnum() {
        theEnumCase_ = 0;
        theEnum_ = null;
        onChanged();
        return this;
      }

      private int bitField0_;

      /**
       * <code>.common.protobuf.AlarmPriorityPB alarmPriority = 1;</code>
       * @return Whether the alarmPriority field is set.
       */
      public boolean hasAlarmPriority() {
        return theEnumCase_ == 1;
      }
      /**
       * <code>.common.protobuf.AlarmPriorityPB alarmPriority = 1;</code>
       * @return The enum numeric value on the wire for alarmPriority.
       */
      public int getAlarmPriorityValue() {
        if (theEnumCase_ == 1) {
          // Unboxes the stored number; it is 0 when another member or none is set.
          return ((Integer) theEnum_).intValue();
        }
        return 0;
      }
      /**
       * <code>.common.protobuf.AlarmPriorityPB alarmPriority = 1;</code>
       * @param value The enum numeric value on the wire for alarmPriority to set.
       * @return This builder for chaining.
       */
      public Builder setAlarmPriorityValue(int value) {
        // Accepts any int, including numbers the enum does not know, and replaces any other member
        // already set. For example, after setAlarmStateValue(2), a call to
        // setAlarmPriorityValue(7) leaves only alarmPriority=7.
        theEnumCase_ = 1;
        theEnum_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.AlarmPriorityPB alarmPriority = 1;</code>
       * @return The alarmPriority.
       */
      public AlarmPriorityPB getAlarmPriority() {
        // Same decoding as the message's getter, applied to the Builder's current state.
        if (theEnumCase_ == 1) {
          AlarmPriorityPB result = AlarmPriorityPB.forNumber(
              (Integer) theEnum_);
          return result == null ? AlarmPriorityPB.UNRECOGNIZED : result;
        }
        return AlarmPriorityPB.Priority_Diagnostic;
      }
      /**
       * <code>.common.protobuf.AlarmPriorityPB alarmPriority = 1;</code>
       * @param value The alarmPriority to set.
       * @return This builder for chaining.
       */
      public Builder setAlarmPriority(AlarmPriorityPB value) {
        // Null throws NullPointerException, and UNRECOGNIZED throws from getNumber, so only real
        // constants go in through this setter; raw numbers need setAlarmPriorityValue.
        if (value == null) {
          throw new NullPointerException();
        }
        theEnumCase_ = 1;
        theEnum_ = value.getNumber();
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.AlarmPriorityPB alarmPriority = 1;</code>
       * @return This builder for chaining.
       */
      public Builder clearAlarmPriority() {
        // Clears only when alarmPriority is the set member; with another member set, it does
        // nothing and sends no change notice.
        if (theEnumCase_ == 1) {
          theEnumCase_ = 0;
          theEnum_ = null;
          onChanged();
        }
        return this;
      }

      /**
       * <code>.common.protobuf.AlarmStatePB alarmState = 2;</code>
       * @return Whether the alarmState field is set.
       */
      public boolean hasAlarmState() {
        return theEnumCase_ == 2;
      }
      /**
       * <code>.common.protobuf.AlarmStatePB alarmState = 2;</code>
       * @return The enum numeric value on the wire for alarmState.
       */
      public int getAlarmStateValue() {
        if (theEnumCase_ == 2) {
          return ((Integer) theEnum_).intValue();
        }
        return 0;
      }
      /**
       * <code>.common.protobuf.AlarmStatePB alarmState = 2;</code>
       * @param value The enum numeric value on the wire for alarmState to set.
       * @return This builder for chaining.
       */
      public Builder setAlarmStateValue(int value) {
        // Replaces any other member; for example, setAlarmStateValue(4) after setAlarmModeValue(2)
        // leaves only alarmState=4.
        theEnumCase_ = 2;
        theEnum_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.AlarmStatePB alarmState = 2;</code>
       * @return The alarmState.
       */
      public AlarmStatePB getAlarmState() {
        if (theEnumCase_ == 2) {
          AlarmStatePB result = AlarmStatePB.forNumber(
              (Integer) theEnum_);
          return result == null ? AlarmStatePB.UNRECOGNIZED : result;
        }
        return AlarmStatePB.State_ClearUnacked;
      }
      /**
       * <code>.common.protobuf.AlarmStatePB alarmState = 2;</code>
       * @param value The alarmState to set.
       * @return This builder for chaining.
       */
      public Builder setAlarmState(AlarmStatePB value) {
        // Null and UNRECOGNIZED are refused here as in setAlarmPriority; any real constant is
        // stored as its number.
        if (value == null) {
          throw new NullPointerException();
        }
        theEnumCase_ = 2;
        theEnum_ = value.getNumber();
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.AlarmStatePB alarmState = 2;</code>
       * @return This builder for chaining.
       */
      public Builder clearAlarmState() {
        // Does nothing unless alarmState is the set member.
        if (theEnumCase_ == 2) {
          theEnumCase_ = 0;
          theEnum_ = null;
          onChanged();
        }
        return this;
      }

      /**
       * <code>.common.protobuf.AlarmStateTransitionPB alarmStateTransition = 3;</code>
       * @return Whether the alarmStateTransition field is set.
       */
      public boolean hasAlarmStateTransition() {
        return theEnumCase_ == 3;
      }
      /**
       * <code>.common.protobuf.AlarmStateTransitionPB alarmStateTransition = 3;</code>
       * @return The enum numeric value on the wire for alarmStateTransition.
       */
      public int getAlarmStateTransitionValue() {
        if (theEnumCase_ == 3) {
          return ((Integer) theEnum_).intValue();
        }
        return 0;
      }
      /**
       * <code>.common.protobuf.AlarmStateTransitionPB alarmStateTransition = 3;</code>
       * @param value The enum numeric value on the wire for alarmStateTransition to set.
       * @return This builder for chaining.
       */
      public Builder setAlarmStateTransitionValue(int value) {
        // Stores the raw number under case 3, replacing any other member.
        theEnumCase_ = 3;
        theEnum_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.AlarmStateTransitionPB alarmStateTransition = 3;</code>
       * @return The alarmStateTransition.
       */
      public AlarmStateTransitionPB getAlarmStateTransition() {
        if (theEnumCase_ == 3) {
          AlarmStateTransitionPB result = AlarmStateTransitionPB.forNumber(
              (Integer) theEnum_);
          return result == null ? AlarmStateTransitionPB.UNRECOGNIZED : result;
        }
        return AlarmStateTransitionPB.Transition_Active;
      }
      /**
       * <code>.common.protobuf.AlarmStateTransitionPB alarmStateTransition = 3;</code>
       * @param value The alarmStateTransition to set.
       * @return This builder for chaining.
       */
      public Builder setAlarmStateTransition(AlarmStateTransitionPB value) {
        // Only real constants can be stored this way; for example, Transition_Ack stores 2.
        if (value == null) {
          throw new NullPointerException();
        }
        theEnumCase_ = 3;
        theEnum_ = value.getNumber();
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.AlarmStateTransitionPB alarmStateTransition = 3;</code>
       * @return This builder for chaining.
       */
      public Builder clearAlarmStateTransition() {
        // Does nothing unless alarmStateTransition is the set member.
        if (theEnumCase_ == 3) {
          theEnumCase_ = 0;
          theEnum_ = null;
          onChanged();
        }
        return this;
      }

      /**
       * <code>.common.protobuf.AlarmModePB alarmMode = 4;</code>
       * @return Whether the alarmMode field is set.
       */
      public boolean hasAlarmMode() {
        return theEnumCase_ == 4;
      }
      /**
       * <code>.common.protobuf.AlarmModePB alarmMode = 4;</code>
       * @return The enum numeric value on the wire for alarmMode.
       */
      public int getAlarmModeValue() {
        if (theEnumCase_ == 4) {
          return ((Integer) theEnum_).intValue();
        }
        return 0;
      }
      /**
       * <code>.common.protobuf.AlarmModePB alarmMode = 4;</code>
       * @param value The enum numeric value on the wire for alarmMode to set.
       * @return This builder for chaining.
       */
      public Builder setAlarmModeValue(int value) {
        // Stores the raw number under case 4, replacing any other member; numbers above 12 are
        // kept and read back as UNRECOGNIZED.
        theEnumCase_ = 4;
        theEnum_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.AlarmModePB alarmMode = 4;</code>
       * @return The alarmMode.
       */
      public AlarmModePB getAlarmMode() {
        if (theEnumCase_ == 4) {
          AlarmModePB result = AlarmModePB.forNumber(
              (Integer) theEnum_);
          return result == null ? AlarmModePB.UNRECOGNIZED : result;
        }
        return AlarmModePB.AlarmMode_Equality;
      }
      /**
       * <code>.common.protobuf.AlarmModePB alarmMode = 4;</code>
       * @param value The alarmMode to set.
       * @return This builder for chaining.
       */
      public Builder setAlarmMode(AlarmModePB value) {
        // Only real constants can be stored this way; for example, AlarmMode_AnyChange stores 8.
        if (value == null) {
          throw new NullPointerException();
        }
        theEnumCase_ = 4;
        theEnum_ = value.getNumber();
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.AlarmModePB alarmMode = 4;</code>
       * @return This builder for chaining.
       */
      public Builder clearAlarmMode() {
        // Does nothing unless alarmMode is the set member.
        if (theEnumCase_ == 4) {
          theEnumCase_ = 0;
          theEnum_ = null;
          onChanged();
        }
        return this;
      }

      /**
       * <code>.common.protobuf.EventPropertyTypePB eventPropertyType = 5;</code>
       * @return Whether the eventPropertyType field is set.
       */
      public boolean hasEventPropertyType() {
        return theEnumCase_ == 5;
      }
      /**
       * <code>.common.protobuf.EventPropertyTypePB eventPropertyType = 5;</code>
       * @return The enum numeric value on the wire for eventPropertyType.
       */
      public int getEventPropertyTypeValue() {
        if (theEnumCase_ == 5) {
          return ((Integer) theEnum_).intValue();
        }
        return 0;
      }
      /**
       * <code>.common.protobuf.EventPropertyTypePB eventPropertyType = 5;</code>
       * @param value The enum numeric value on the wire for eventPropertyType to set.
       * @return This builder for chaining.
       */
      public Builder setEventPropertyTypeValue(int value) {
        // Stores the raw number under case 5, replacing any other member.
        theEnumCase_ = 5;
        theEnum_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.EventPropertyTypePB eventPropertyType = 5;</code>
       * @return The eventPropertyType.
       */
      public EventPropertyTypePB getEventPropertyType() {
        if (theEnumCase_ == 5) {
          EventPropertyTypePB result = EventPropertyTypePB.forNumber(
              (Integer) theEnum_);
          return result == null ? EventPropertyTypePB.UNRECOGNIZED : result;
        }
        return EventPropertyTypePB.EventPropertyType_Static_Config;
      }
      /**
       * <code>.common.protobuf.EventPropertyTypePB eventPropertyType = 5;</code>
       * @param value The eventPropertyType to set.
       * @return This builder for chaining.
       */
      public Builder setEventPropertyType(EventPropertyTypePB value) {
        // Only real constants can be stored this way; for example, EventPropertyType_Runtime
        // stores 4.
        if (value == null) {
          throw new NullPointerException();
        }
        theEnumCase_ = 5;
        theEnum_ = value.getNumber();
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.EventPropertyTypePB eventPropertyType = 5;</code>
       * @return This builder for chaining.
       */
      public Builder clearEventPropertyType() {
        // Does nothing unless eventPropertyType is the set member.
        if (theEnumCase_ == 5) {
          theEnumCase_ = 0;
          theEnum_ = null;
          onChanged();
        }
        return this;
      }
      /**
       * Final overrides that only narrow the return type to Builder.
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


      // @@protoc_insertion_point(builder_scope:common.protobuf.AlarmEnumPB)
    }

    // @@protoc_insertion_point(class_scope:common.protobuf.AlarmEnumPB)
    private static final AlarmEnumPB DEFAULT_INSTANCE;
    static {
      // The shared empty message. toBuilder and Builder.mergeFrom compare against it by identity,
      // and newBuilder starts from it.
      DEFAULT_INSTANCE = new AlarmEnumPB();
    }

    public static AlarmEnumPB getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static final com.google.protobuf.Parser<AlarmEnumPB>
        PARSER = new com.google.protobuf.AbstractParser<AlarmEnumPB>() {
      @Override
      public AlarmEnumPB parsePartialFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        // Parses into a fresh Builder. On failure the exception carries whatever was read so far
        // as an unfinished message; on success it returns buildPartial, which gives the same
        // result as build for this type.
        Builder builder = newBuilder();
        try {
          builder.mergeFrom(input, extensionRegistry);
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          throw e.setUnfinishedMessage(builder.buildPartial());
        } catch (com.google.protobuf.UninitializedMessageException e) {
          // An uninitialized-message error is turned into an InvalidProtocolBufferException, so
          // callers see one exception type.
          throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
        } catch (java.io.IOException e) {
          // Any other IOException is wrapped the same way, and the partial message is kept.
          throw new com.google.protobuf.InvalidProtocolBufferException(e)
              .setUnfinishedMessage(builder.buildPartial());
        }
        return builder.buildPartial();
      }
    };

    /**
     * Returns the same shared parser that every parseFrom overload uses.
     */
    public static com.google.protobuf.Parser<AlarmEnumPB> parser() {
      return PARSER;
    }

    @Override
    public com.google.protobuf.Parser<AlarmEnumPB> getParserForType() {
      return PARSER;
    }

    @Override
    public AlarmEnumPB getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

}
