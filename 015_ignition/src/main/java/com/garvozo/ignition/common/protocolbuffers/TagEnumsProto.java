/*
 * Defines nine numbered enum types and one message, TagEnumPB, which carries exactly one value
 * taken from any one of them, together with the protocol buffer descriptor objects they rely on.
 * The message stores its payload as a pair of fields. theEnumCase_ names the active field, with 0
 * meaning none, and theEnum_ holds that field's raw wire number as a boxed Integer. Because the
 * raw number is kept, numbers outside an enum's declared set survive a round trip and read back as
 * UNRECOGNIZED. Values enter through the Builder setters or Builder.mergeFrom reading a
 * CodedInputStream, are copied into an immutable message by buildPartial, and leave through
 * writeTo, which writes only the active field. A static initializer builds the file descriptor,
 * and each enum's getDescriptor and the message's accessor table then pick entries out of it by
 * position, so declaration order and those index constants must stay in step.
 */
package com.garvozo.ignition.common.protocolbuffers;

/**
 * Groups the nested enums, the TagEnumPB message and the shared file descriptor; nothing here
 * holds per-instance state, and the descriptor is built once when this class is first initialized.
 */
public final class TagEnumsProto {
  /**
   * Private so the holder is never instantiated; all access goes through its static members and
   * nested types.
   */
  private TagEnumsProto() {}
  /**
   * Has an empty body because no extensions are declared for these types, so a caller passing any
   * registry ends up with nothing added.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * Overload for the full registry type; it adds nothing of its own and exists so callers holding
   * an ExtensionRegistry get the same, empty, registration.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    // The cast is what selects the lite overload; without it Java would resolve the call to this
    // same method and recurse until the stack overflows.
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  /**
   * Protobuf enum {@code common.protobuf.SubscriptionStatePB}
   */
  public enum SubscriptionStatePB
      implements com.google.protobuf.ProtocolMessageEnum {
    /**
     * <code>SubscriptionState_OK = 0;</code>
     */
    SubscriptionState_OK(0),
    /**
     * <code>SubscriptionState_UnknownSubscription = 1;</code>
     */
    SubscriptionState_UnknownSubscription(1),
    /**
     * <code>SubscriptionState_CRCMismatch = 2;</code>
     */
    SubscriptionState_CRCMismatch(2),
    /**
     * Placeholder for any wire number that is not one of the three declared values; its stored
     * number of -1 never appears on the wire, and getNumber refuses it.
     */
    UNRECOGNIZED(-1),
    ;

    /**
     * <code>SubscriptionState_OK = 0;</code>
     */
    public static final int SubscriptionState_OK_VALUE = 0;
    /**
     * <code>SubscriptionState_UnknownSubscription = 1;</code>
     */
    public static final int SubscriptionState_UnknownSubscription_VALUE = 1;
    /**
     * <code>SubscriptionState_CRCMismatch = 2;</code>
     */
    public static final int SubscriptionState_CRCMismatch_VALUE = 2;


    /**
     * Returns the wire number fixed in the constructor, e.g. 2 for SubscriptionState_CRCMismatch;
     * asking UNRECOGNIZED for its number throws instead, because -1 would not decode back to the
     * same constant.
     */
    public final int getNumber() {
      if (this == UNRECOGNIZED) {
        throw new java.lang.IllegalArgumentException(
            "Can't get the number of an unknown enum value.");
      }
      return value;
    }

    /**
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @java.lang.Deprecated
    public static SubscriptionStatePB valueOf(int value) {
      // Kept only as an alias; it has the same null-for-unknown behaviour as forNumber, so
      // forNumber(3) and valueOf(3) both give null.
      return forNumber(value);
    }

    /**
     * Maps a wire number back to its constant by a plain switch; anything outside 0 to 2 gives
     * null rather than UNRECOGNIZED, and the message getters turn that null into UNRECOGNIZED
     * themselves.
     */
    public static SubscriptionStatePB forNumber(int value) {
      switch (value) {
        case 0: return SubscriptionState_OK;
        case 1: return SubscriptionState_UnknownSubscription;
        case 2: return SubscriptionState_CRCMismatch;
        // Negative numbers and numbers from newer senders both land here, e.g. forNumber(-1) is
        // null even though UNRECOGNIZED stores -1.
        default: return null;
      }
    }

    /**
     * Exposes the number-to-constant lookup as a library map type so protocol buffer runtime code
     * can resolve values without knowing this enum.
     */
    public static com.google.protobuf.Internal.EnumLiteMap<SubscriptionStatePB>
        internalGetValueMap() {
      return internalValueMap;
    }
    /**
     * Single shared lookup object; it delegates straight to forNumber, so it also answers null for
     * unknown numbers.
     */
    private static final com.google.protobuf.Internal.EnumLiteMap<
        SubscriptionStatePB> internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<SubscriptionStatePB>() {
            public SubscriptionStatePB findValueByNumber(int number) {
              return SubscriptionStatePB.forNumber(number);
            }
          };

    /**
     * Finds the descriptor entry for this constant by ordinal, which works only while the declared
     * constants sit in the same order as the descriptor's value list.
     */
    public final com.google.protobuf.Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      // UNRECOGNIZED is the last constant and has no matching descriptor entry, so its ordinal
      // would index past the list; the explicit check throws a clearer IllegalStateException
      // first.
      if (this == UNRECOGNIZED) {
        throw new java.lang.IllegalStateException(
            "Can't get the descriptor of an unrecognized enum value.");
      }
      // For example SubscriptionState_UnknownSubscription has ordinal 1 and so reads entry 1 of
      // the descriptor's values.
      return getDescriptor().getValues().get(ordinal());
    }
    public final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    /**
     * Position 0 in the file's enum type list belongs to this enum; moving enums in the descriptor
     * without changing this index would attach the wrong descriptor.
     */
    public static final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptor() {
      return com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.getDescriptor().getEnumTypes().get(0);
    }

    /**
     * Cached once because values() returns a fresh array copy on every call, and valueOf(desc)
     * indexes into it repeatedly.
     */
    private static final SubscriptionStatePB[] VALUES = values();

    /**
     * Converts a reflective value descriptor back to a constant; the descriptor's index doubles as
     * the ordinal, mirroring getValueDescriptor.
     */
    public static SubscriptionStatePB valueOf(
        com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
      // Descriptors are compared by identity, so a value descriptor from a different enum type,
      // even one with the same numbers, is rejected with IllegalArgumentException.
      if (desc.getType() != getDescriptor()) {
        throw new java.lang.IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      // An index of -1 is mapped to UNRECOGNIZED here rather than used as an array index, which
      // would throw ArrayIndexOutOfBoundsException.
      if (desc.getIndex() == -1) {
        return UNRECOGNIZED;
      }
      // Example: a descriptor at index 2 yields VALUES[2], which is SubscriptionState_CRCMismatch.
      return VALUES[desc.getIndex()];
    }

    /**
     * Wire number of this constant, set once by the constructor; -1 only for UNRECOGNIZED.
     */
    private final int value;

    private SubscriptionStatePB(int value) {
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:common.protobuf.SubscriptionStatePB)
  }

  /**
   * Protobuf enum {@code common.protobuf.TagObjectTypePB}
   */
  public enum TagObjectTypePB
      implements com.google.protobuf.ProtocolMessageEnum {
    /**
     * <code>TagObjectType_Unknown = 0;</code>
     */
    TagObjectType_Unknown(0),
    /**
     * <code>TagObjectType_Property = 1;</code>
     */
    TagObjectType_Property(1),
    /**
     * <code>TagObjectType_Node = 2;</code>
     */
    TagObjectType_Node(2),
    /**
     * <code>TagObjectType_Folder = 3;</code>
     */
    TagObjectType_Folder(3),
    /**
     * <code>TagObjectType_AtomicTag = 4;</code>
     */
    TagObjectType_AtomicTag(4),
    /**
     * <code>TagObjectType_UdtInstance = 5;</code>
     */
    TagObjectType_UdtInstance(5),
    /**
     * <code>TagObjectType_UdtType = 6;</code>
     */
    TagObjectType_UdtType(6),
    /**
     * <code>TagObjectType_TagModel = 7;</code>
     */
    TagObjectType_TagModel(7),
    /**
     * <code>TagObjectType_Provider = 8;</code>
     */
    TagObjectType_Provider(8),
    /**
     * Stands in for any received number outside 0 to 8; it is last in declaration order, so the
     * ordinals of the nine real constants match their descriptor positions.
     */
    UNRECOGNIZED(-1),
    ;

    /**
     * <code>TagObjectType_Unknown = 0;</code>
     */
    public static final int TagObjectType_Unknown_VALUE = 0;
    /**
     * <code>TagObjectType_Property = 1;</code>
     */
    public static final int TagObjectType_Property_VALUE = 1;
    /**
     * <code>TagObjectType_Node = 2;</code>
     */
    public static final int TagObjectType_Node_VALUE = 2;
    /**
     * <code>TagObjectType_Folder = 3;</code>
     */
    public static final int TagObjectType_Folder_VALUE = 3;
    /**
     * <code>TagObjectType_AtomicTag = 4;</code>
     */
    public static final int TagObjectType_AtomicTag_VALUE = 4;
    /**
     * <code>TagObjectType_UdtInstance = 5;</code>
     */
    public static final int TagObjectType_UdtInstance_VALUE = 5;
    /**
     * <code>TagObjectType_UdtType = 6;</code>
     */
    public static final int TagObjectType_UdtType_VALUE = 6;
    /**
     * <code>TagObjectType_TagModel = 7;</code>
     */
    public static final int TagObjectType_TagModel_VALUE = 7;
    /**
     * <code>TagObjectType_Provider = 8;</code>
     */
    public static final int TagObjectType_Provider_VALUE = 8;


    /**
     * Gives the declared wire number, e.g. 5 for TagObjectType_UdtInstance, and throws for
     * UNRECOGNIZED whose stored -1 is not a real value.
     */
    public final int getNumber() {
      if (this == UNRECOGNIZED) {
        throw new java.lang.IllegalArgumentException(
            "Can't get the number of an unknown enum value.");
      }
      return value;
    }

    /**
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @java.lang.Deprecated
    public static TagObjectTypePB valueOf(int value) {
      // Same lookup as forNumber, so an undeclared number such as 9 gives null here as well.
      return forNumber(value);
    }

    /**
     * Switch over the nine declared numbers 0 to 8; any other input, e.g. 9 or -3, gives null.
     */
    public static TagObjectTypePB forNumber(int value) {
      switch (value) {
        case 0: return TagObjectType_Unknown;
        case 1: return TagObjectType_Property;
        case 2: return TagObjectType_Node;
        case 3: return TagObjectType_Folder;
        case 4: return TagObjectType_AtomicTag;
        case 5: return TagObjectType_UdtInstance;
        case 6: return TagObjectType_UdtType;
        case 7: return TagObjectType_TagModel;
        case 8: return TagObjectType_Provider;
        // Returning null rather than UNRECOGNIZED lets callers tell an unknown number apart;
        // TagEnumPB's getters then substitute UNRECOGNIZED.
        default: return null;
      }
    }

    /**
     * Runtime-facing lookup for this enum; answers match forNumber exactly.
     */
    public static com.google.protobuf.Internal.EnumLiteMap<TagObjectTypePB>
        internalGetValueMap() {
      return internalValueMap;
    }
    /**
     * Shared stateless map object whose findValueByNumber forwards to forNumber.
     */
    private static final com.google.protobuf.Internal.EnumLiteMap<
        TagObjectTypePB> internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<TagObjectTypePB>() {
            public TagObjectTypePB findValueByNumber(int number) {
              return TagObjectTypePB.forNumber(number);
            }
          };

    /**
     * Uses the constant's ordinal as the position in the descriptor's value list, so reordering
     * constants would change which descriptor comes back.
     */
    public final com.google.protobuf.Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      // UNRECOGNIZED has ordinal 9, one past the last descriptor entry, so it is stopped before
      // the list lookup.
      if (this == UNRECOGNIZED) {
        throw new java.lang.IllegalStateException(
            "Can't get the descriptor of an unrecognized enum value.");
      }
      // Example: TagObjectType_Folder has ordinal 3 and maps to descriptor value 3, whose number
      // is also 3.
      return getDescriptor().getValues().get(ordinal());
    }
    public final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    /**
     * Reads entry 1 of the file's enum types; the index pairs this Java enum with its descriptor
     * and must follow the descriptor order.
     */
    public static final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptor() {
      return com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.getDescriptor().getEnumTypes().get(1);
    }

    /**
     * One-time copy of the constants so valueOf(desc) can index without allocating.
     */
    private static final TagObjectTypePB[] VALUES = values();

    /**
     * Inverse of getValueDescriptor: a value descriptor of this enum type is turned back into the
     * constant at the same position.
     */
    public static TagObjectTypePB valueOf(
        com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
      // Identity check against this enum's own descriptor; a descriptor of another enum type
      // throws IllegalArgumentException.
      if (desc.getType() != getDescriptor()) {
        throw new java.lang.IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      // -1 marks a value descriptor with no position in the list, which maps to UNRECOGNIZED
      // instead of failing on the array.
      if (desc.getIndex() == -1) {
        return UNRECOGNIZED;
      }
      // For instance index 8 returns TagObjectType_Provider.
      return VALUES[desc.getIndex()];
    }

    /**
     * The constant's wire number; -1 for UNRECOGNIZED only.
     */
    private final int value;

    private TagObjectTypePB(int value) {
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:common.protobuf.TagObjectTypePB)
  }

  /**
   * Protobuf enum {@code common.protobuf.InheritanceRelationshipPB}
   */
  public enum InheritanceRelationshipPB
      implements com.google.protobuf.ProtocolMessageEnum {
    /**
     * <code>Relationship_MissingTypeInfo = 0;</code>
     */
    Relationship_MissingTypeInfo(0),
    /**
     * <code>Relationship_None = 1;</code>
     */
    Relationship_None(1),
    /**
     * <code>Relationship_Same = 2;</code>
     */
    Relationship_Same(2),
    /**
     * <code>Relationship_DirectSuperType = 3;</code>
     */
    Relationship_DirectSuperType(3),
    /**
     * <code>Relationship_SuperType = 4;</code>
     */
    Relationship_SuperType(4),
    /**
     * <code>Relationship_DirectSubType = 5;</code>
     */
    Relationship_DirectSubType(5),
    /**
     * <code>Relationship_SubType = 6;</code>
     */
    Relationship_SubType(6),
    /**
     * Catch-all for relationship numbers outside 0 to 6; kept last so the real constants' ordinals
     * line up with descriptor positions.
     */
    UNRECOGNIZED(-1),
    ;

    /**
     * <code>Relationship_MissingTypeInfo = 0;</code>
     */
    public static final int Relationship_MissingTypeInfo_VALUE = 0;
    /**
     * <code>Relationship_None = 1;</code>
     */
    public static final int Relationship_None_VALUE = 1;
    /**
     * <code>Relationship_Same = 2;</code>
     */
    public static final int Relationship_Same_VALUE = 2;
    /**
     * <code>Relationship_DirectSuperType = 3;</code>
     */
    public static final int Relationship_DirectSuperType_VALUE = 3;
    /**
     * <code>Relationship_SuperType = 4;</code>
     */
    public static final int Relationship_SuperType_VALUE = 4;
    /**
     * <code>Relationship_DirectSubType = 5;</code>
     */
    public static final int Relationship_DirectSubType_VALUE = 5;
    /**
     * <code>Relationship_SubType = 6;</code>
     */
    public static final int Relationship_SubType_VALUE = 6;


    /**
     * Returns the number written on the wire, e.g. 3 for Relationship_DirectSuperType; throws for
     * UNRECOGNIZED.
     */
    public final int getNumber() {
      if (this == UNRECOGNIZED) {
        throw new java.lang.IllegalArgumentException(
            "Can't get the number of an unknown enum value.");
      }
      return value;
    }

    /**
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @java.lang.Deprecated
    public static InheritanceRelationshipPB valueOf(int value) {
      // Forwards to forNumber, including its null result for numbers such as 7.
      return forNumber(value);
    }

    /**
     * Decodes 0 to 6 to constants; 0 is Relationship_MissingTypeInfo, which is also what a message
     * reports when this field is not the one set.
     */
    public static InheritanceRelationshipPB forNumber(int value) {
      switch (value) {
        case 0: return Relationship_MissingTypeInfo;
        case 1: return Relationship_None;
        case 2: return Relationship_Same;
        case 3: return Relationship_DirectSuperType;
        case 4: return Relationship_SuperType;
        case 5: return Relationship_DirectSubType;
        case 6: return Relationship_SubType;
        // Any other number gives null, which message getters convert to UNRECOGNIZED.
        default: return null;
      }
    }

    /**
     * Lookup used by runtime code that works on enums generically.
     */
    public static com.google.protobuf.Internal.EnumLiteMap<InheritanceRelationshipPB>
        internalGetValueMap() {
      return internalValueMap;
    }
    /**
     * Stateless bridge object; its answers come from forNumber.
     */
    private static final com.google.protobuf.Internal.EnumLiteMap<
        InheritanceRelationshipPB> internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<InheritanceRelationshipPB>() {
            public InheritanceRelationshipPB findValueByNumber(int number) {
              return InheritanceRelationshipPB.forNumber(number);
            }
          };

    /**
     * Resolves this constant's descriptor by ordinal, relying on declaration order matching
     * descriptor order.
     */
    public final com.google.protobuf.Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      // UNRECOGNIZED's ordinal 7 is beyond the seven descriptor entries, so it is rejected up
      // front.
      if (this == UNRECOGNIZED) {
        throw new java.lang.IllegalStateException(
            "Can't get the descriptor of an unrecognized enum value.");
      }
      // Example: Relationship_SubType has ordinal 6 and gets descriptor value 6.
      return getDescriptor().getValues().get(ordinal());
    }
    public final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    /**
     * Entry 2 of the file's enum types; this fixed index ties the enum to its descriptor.
     */
    public static final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptor() {
      return com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.getDescriptor().getEnumTypes().get(2);
    }

    /**
     * Cached constants array, avoiding a fresh copy from values() on every descriptor lookup.
     */
    private static final InheritanceRelationshipPB[] VALUES = values();

    /**
     * Maps a value descriptor to its constant by position, the reverse of getValueDescriptor.
     */
    public static InheritanceRelationshipPB valueOf(
        com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
      // Only descriptors belonging to this exact enum type are accepted; others throw
      // IllegalArgumentException.
      if (desc.getType() != getDescriptor()) {
        throw new java.lang.IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      // A -1 index yields UNRECOGNIZED instead of an out-of-range array access.
      if (desc.getIndex() == -1) {
        return UNRECOGNIZED;
      }
      // Example: index 4 returns Relationship_SuperType.
      return VALUES[desc.getIndex()];
    }

    /**
     * Wire number passed to the constructor; -1 means UNRECOGNIZED.
     */
    private final int value;

    private InheritanceRelationshipPB(int value) {
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:common.protobuf.InheritanceRelationshipPB)
  }

  /**
   * Protobuf enum {@code common.protobuf.CollisionPolicyPB}
   */
  public enum CollisionPolicyPB
      implements com.google.protobuf.ProtocolMessageEnum {
    /**
     * <code>Collision_Abort = 0;</code>
     */
    Collision_Abort(0),
    /**
     * <code>Collision_Overwrite = 1;</code>
     */
    Collision_Overwrite(1),
    /**
     * <code>Collision_Rename = 2;</code>
     */
    Collision_Rename(2),
    /**
     * <code>Collision_Ignore = 3;</code>
     */
    Collision_Ignore(3),
    /**
     * <code>Collision_MergeOverwrite = 4;</code>
     */
    Collision_MergeOverwrite(4),
    /**
     * Represents any received policy number outside 0 to 4; last in order so it has no descriptor
     * position.
     */
    UNRECOGNIZED(-1),
    ;

    /**
     * <code>Collision_Abort = 0;</code>
     */
    public static final int Collision_Abort_VALUE = 0;
    /**
     * <code>Collision_Overwrite = 1;</code>
     */
    public static final int Collision_Overwrite_VALUE = 1;
    /**
     * <code>Collision_Rename = 2;</code>
     */
    public static final int Collision_Rename_VALUE = 2;
    /**
     * <code>Collision_Ignore = 3;</code>
     */
    public static final int Collision_Ignore_VALUE = 3;
    /**
     * <code>Collision_MergeOverwrite = 4;</code>
     */
    public static final int Collision_MergeOverwrite_VALUE = 4;


    /**
     * Returns the declared number, e.g. 4 for Collision_MergeOverwrite; UNRECOGNIZED throws since
     * it has no number of its own.
     */
    public final int getNumber() {
      if (this == UNRECOGNIZED) {
        throw new java.lang.IllegalArgumentException(
            "Can't get the number of an unknown enum value.");
      }
      return value;
    }

    /**
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @java.lang.Deprecated
    public static CollisionPolicyPB valueOf(int value) {
      // Same as forNumber; unknown numbers give null.
      return forNumber(value);
    }

    /**
     * Decodes 0 to 4; 0 is Collision_Abort, the value reported by getCollisionPolicy when another
     * field is active.
     */
    public static CollisionPolicyPB forNumber(int value) {
      switch (value) {
        case 0: return Collision_Abort;
        case 1: return Collision_Overwrite;
        case 2: return Collision_Rename;
        case 3: return Collision_Ignore;
        case 4: return Collision_MergeOverwrite;
        // Example: a peer sending 5 makes this return null, and getCollisionPolicy would report
        // UNRECOGNIZED.
        default: return null;
      }
    }

    /**
     * Generic lookup handed to runtime code.
     */
    public static com.google.protobuf.Internal.EnumLiteMap<CollisionPolicyPB>
        internalGetValueMap() {
      return internalValueMap;
    }
    /**
     * Shared map object that forwards every lookup to forNumber.
     */
    private static final com.google.protobuf.Internal.EnumLiteMap<
        CollisionPolicyPB> internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<CollisionPolicyPB>() {
            public CollisionPolicyPB findValueByNumber(int number) {
              return CollisionPolicyPB.forNumber(number);
            }
          };

    /**
     * Picks the descriptor value at this constant's ordinal, so constant order must follow
     * descriptor order.
     */
    public final com.google.protobuf.Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      // UNRECOGNIZED sits at ordinal 5, past the five real entries, and is refused with
      // IllegalStateException.
      if (this == UNRECOGNIZED) {
        throw new java.lang.IllegalStateException(
            "Can't get the descriptor of an unrecognized enum value.");
      }
      // Example: Collision_Rename has ordinal 2 and gets descriptor value 2.
      return getDescriptor().getValues().get(ordinal());
    }
    public final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    /**
     * Entry 3 of the file's enum types belongs to this enum.
     */
    public static final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptor() {
      return com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.getDescriptor().getEnumTypes().get(3);
    }

    /**
     * Constants cached once for index lookups in valueOf(desc).
     */
    private static final CollisionPolicyPB[] VALUES = values();

    /**
     * Reverse lookup from a value descriptor to a constant via its index.
     */
    public static CollisionPolicyPB valueOf(
        com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
      // Rejects descriptors of any other enum type, compared by identity.
      if (desc.getType() != getDescriptor()) {
        throw new java.lang.IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      // Index -1 is turned into UNRECOGNIZED rather than used on the array.
      if (desc.getIndex() == -1) {
        return UNRECOGNIZED;
      }
      // Example: index 3 gives Collision_Ignore.
      return VALUES[desc.getIndex()];
    }

    /**
     * Stored wire number; -1 only for UNRECOGNIZED.
     */
    private final int value;

    private CollisionPolicyPB(int value) {
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:common.protobuf.CollisionPolicyPB)
  }

  /**
   * Protobuf enum {@code common.protobuf.TagExecutionModePB}
   */
  public enum TagExecutionModePB
      implements com.google.protobuf.ProtocolMessageEnum {
    /**
     * <code>ExecMode_EventDriven = 0;</code>
     */
    ExecMode_EventDriven(0),
    /**
     * <code>ExecMode_FixedRate = 1;</code>
     */
    ExecMode_FixedRate(1),
    /**
     * <code>ExecMode_TagGroupRate = 2;</code>
     */
    ExecMode_TagGroupRate(2),
    /**
     * Catch-all for execution mode numbers other than 0, 1 and 2; placed last so it has no
     * descriptor entry.
     */
    UNRECOGNIZED(-1),
    ;

    /**
     * <code>ExecMode_EventDriven = 0;</code>
     */
    public static final int ExecMode_EventDriven_VALUE = 0;
    /**
     * <code>ExecMode_FixedRate = 1;</code>
     */
    public static final int ExecMode_FixedRate_VALUE = 1;
    /**
     * <code>ExecMode_TagGroupRate = 2;</code>
     */
    public static final int ExecMode_TagGroupRate_VALUE = 2;


    /**
     * Returns 0, 1 or 2 for the real modes and throws for UNRECOGNIZED.
     */
    public final int getNumber() {
      if (this == UNRECOGNIZED) {
        throw new java.lang.IllegalArgumentException(
            "Can't get the number of an unknown enum value.");
      }
      return value;
    }

    /**
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @java.lang.Deprecated
    public static TagExecutionModePB valueOf(int value) {
      // Delegates to forNumber, so 3 gives null here too.
      return forNumber(value);
    }

    /**
     * Decodes the three declared numbers; ExecMode_EventDriven at 0 is also the default that
     * getTagExecutionMode reports when the field is not set.
     */
    public static TagExecutionModePB forNumber(int value) {
      switch (value) {
        case 0: return ExecMode_EventDriven;
        case 1: return ExecMode_FixedRate;
        case 2: return ExecMode_TagGroupRate;
        // Anything else gives null, which the message layer maps to UNRECOGNIZED.
        default: return null;
      }
    }

    /**
     * Runtime-facing number lookup for this enum.
     */
    public static com.google.protobuf.Internal.EnumLiteMap<TagExecutionModePB>
        internalGetValueMap() {
      return internalValueMap;
    }
    /**
     * Stateless lookup object forwarding to forNumber.
     */
    private static final com.google.protobuf.Internal.EnumLiteMap<
        TagExecutionModePB> internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<TagExecutionModePB>() {
            public TagExecutionModePB findValueByNumber(int number) {
              return TagExecutionModePB.forNumber(number);
            }
          };

    /**
     * Looks up the descriptor value by ordinal; works because the three real constants come first
     * in descriptor order.
     */
    public final com.google.protobuf.Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      // UNRECOGNIZED, ordinal 3, would overrun the three-entry list, so it is rejected here.
      if (this == UNRECOGNIZED) {
        throw new java.lang.IllegalStateException(
            "Can't get the descriptor of an unrecognized enum value.");
      }
      // Example: ExecMode_TagGroupRate has ordinal 2 and takes descriptor value 2.
      return getDescriptor().getValues().get(ordinal());
    }
    public final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    /**
     * Index 4 of the file's enum types; must track the position of this enum in the descriptor.
     */
    public static final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptor() {
      return com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.getDescriptor().getEnumTypes().get(4);
    }

    /**
     * One cached copy of the constants for valueOf(desc).
     */
    private static final TagExecutionModePB[] VALUES = values();

    /**
     * Converts a value descriptor of this enum back to a constant by position.
     */
    public static TagExecutionModePB valueOf(
        com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
      // A descriptor from another enum type fails the identity check and throws.
      if (desc.getType() != getDescriptor()) {
        throw new java.lang.IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      // -1 stands for no position and yields UNRECOGNIZED.
      if (desc.getIndex() == -1) {
        return UNRECOGNIZED;
      }
      // Example: index 1 gives ExecMode_FixedRate.
      return VALUES[desc.getIndex()];
    }

    /**
     * Wire number for this constant; -1 marks UNRECOGNIZED.
     */
    private final int value;

    private TagExecutionModePB(int value) {
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:common.protobuf.TagExecutionModePB)
  }

  /**
   * Protobuf enum {@code common.protobuf.SampleModePB}
   */
  public enum SampleModePB
      implements com.google.protobuf.ProtocolMessageEnum {
    /**
     * <code>SampleMode_OnChange = 0;</code>
     */
    SampleMode_OnChange(0),
    /**
     * <code>SampleMode_Periodic = 1;</code>
     */
    SampleMode_Periodic(1),
    /**
     * <code>SampleMode_TagGroup = 2;</code>
     */
    SampleMode_TagGroup(2),
    /**
     * Represents any sample mode number outside 0 to 2; it has no descriptor entry.
     */
    UNRECOGNIZED(-1),
    ;

    /**
     * <code>SampleMode_OnChange = 0;</code>
     */
    public static final int SampleMode_OnChange_VALUE = 0;
    /**
     * <code>SampleMode_Periodic = 1;</code>
     */
    public static final int SampleMode_Periodic_VALUE = 1;
    /**
     * <code>SampleMode_TagGroup = 2;</code>
     */
    public static final int SampleMode_TagGroup_VALUE = 2;


    /**
     * Returns the wire number, e.g. 1 for SampleMode_Periodic; UNRECOGNIZED throws.
     */
    public final int getNumber() {
      if (this == UNRECOGNIZED) {
        throw new java.lang.IllegalArgumentException(
            "Can't get the number of an unknown enum value.");
      }
      return value;
    }

    /**
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @java.lang.Deprecated
    public static SampleModePB valueOf(int value) {
      // Same mapping as forNumber, null for undeclared numbers.
      return forNumber(value);
    }

    /**
     * Decodes 0 to 2; SampleMode_OnChange at 0 is the fallback getSampleMode reports when this
     * field is not the one set.
     */
    public static SampleModePB forNumber(int value) {
      switch (value) {
        case 0: return SampleMode_OnChange;
        case 1: return SampleMode_Periodic;
        case 2: return SampleMode_TagGroup;
        // Example: forNumber(7) gives null.
        default: return null;
      }
    }

    /**
     * Lookup object exposed for generic runtime use.
     */
    public static com.google.protobuf.Internal.EnumLiteMap<SampleModePB>
        internalGetValueMap() {
      return internalValueMap;
    }
    /**
     * Delegating map; no state beyond the enum itself.
     */
    private static final com.google.protobuf.Internal.EnumLiteMap<
        SampleModePB> internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<SampleModePB>() {
            public SampleModePB findValueByNumber(int number) {
              return SampleModePB.forNumber(number);
            }
          };

    /**
     * Uses ordinal as the descriptor position, tying constant order to descriptor order.
     */
    public final com.google.protobuf.Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      // UNRECOGNIZED's ordinal 3 has no descriptor entry, hence the exception.
      if (this == UNRECOGNIZED) {
        throw new java.lang.IllegalStateException(
            "Can't get the descriptor of an unrecognized enum value.");
      }
      // Example: SampleMode_TagGroup, ordinal 2, gets descriptor value 2.
      return getDescriptor().getValues().get(ordinal());
    }
    public final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    /**
     * Index 5 in the file's enum types selects this enum's descriptor.
     */
    public static final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptor() {
      return com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.getDescriptor().getEnumTypes().get(5);
    }

    /**
     * Cached constants avoiding repeated copies from values().
     */
    private static final SampleModePB[] VALUES = values();

    /**
     * Position-based reverse of getValueDescriptor.
     */
    public static SampleModePB valueOf(
        com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
      // Type check by identity; mismatched descriptors throw IllegalArgumentException.
      if (desc.getType() != getDescriptor()) {
        throw new java.lang.IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      // Missing position maps to UNRECOGNIZED.
      if (desc.getIndex() == -1) {
        return UNRECOGNIZED;
      }
      // Example: index 0 yields SampleMode_OnChange.
      return VALUES[desc.getIndex()];
    }

    /**
     * Wire number; -1 only for UNRECOGNIZED.
     */
    private final int value;

    private SampleModePB(int value) {
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:common.protobuf.SampleModePB)
  }

  /**
   * Protobuf enum {@code common.protobuf.TagGroupModePB}
   */
  public enum TagGroupModePB
      implements com.google.protobuf.ProtocolMessageEnum {
    /**
     * <code>TagGroup_Direct = 0;</code>
     */
    TagGroup_Direct(0),
    /**
     * <code>TagGroup_Driven = 1;</code>
     */
    TagGroup_Driven(1),
    /**
     * <code>TagGroup_Leased = 2;</code>
     */
    TagGroup_Leased(2),
    /**
     * Catch-all for tag group mode numbers other than 0 to 2; last in order and without a
     * descriptor value.
     */
    UNRECOGNIZED(-1),
    ;

    /**
     * <code>TagGroup_Direct = 0;</code>
     */
    public static final int TagGroup_Direct_VALUE = 0;
    /**
     * <code>TagGroup_Driven = 1;</code>
     */
    public static final int TagGroup_Driven_VALUE = 1;
    /**
     * <code>TagGroup_Leased = 2;</code>
     */
    public static final int TagGroup_Leased_VALUE = 2;


    /**
     * Returns the declared number, e.g. 2 for TagGroup_Leased; UNRECOGNIZED throws.
     */
    public final int getNumber() {
      if (this == UNRECOGNIZED) {
        throw new java.lang.IllegalArgumentException(
            "Can't get the number of an unknown enum value.");
      }
      return value;
    }

    /**
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @java.lang.Deprecated
    public static TagGroupModePB valueOf(int value) {
      // Alias of forNumber with the same null result for unknown input.
      return forNumber(value);
    }

    /**
     * Decodes 0 to 2; TagGroup_Direct at 0 doubles as the not-set fallback in getTagGroupMode.
     */
    public static TagGroupModePB forNumber(int value) {
      switch (value) {
        case 0: return TagGroup_Direct;
        case 1: return TagGroup_Driven;
        case 2: return TagGroup_Leased;
        // Other numbers, such as 3, return null.
        default: return null;
      }
    }

    /**
     * Runtime lookup for this enum type.
     */
    public static com.google.protobuf.Internal.EnumLiteMap<TagGroupModePB>
        internalGetValueMap() {
      return internalValueMap;
    }
    /**
     * Forwards lookups to forNumber and holds no state.
     */
    private static final com.google.protobuf.Internal.EnumLiteMap<
        TagGroupModePB> internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<TagGroupModePB>() {
            public TagGroupModePB findValueByNumber(int number) {
              return TagGroupModePB.forNumber(number);
            }
          };

    /**
     * Returns the descriptor value at this constant's ordinal; order of the real constants must
     * match the descriptor.
     */
    public final com.google.protobuf.Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      // UNRECOGNIZED, ordinal 3, would index past the list and is rejected first.
      if (this == UNRECOGNIZED) {
        throw new java.lang.IllegalStateException(
            "Can't get the descriptor of an unrecognized enum value.");
      }
      // Example: TagGroup_Driven has ordinal 1 and reads descriptor value 1.
      return getDescriptor().getValues().get(ordinal());
    }
    public final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    /**
     * Entry 6 of the file's enum types is this enum's descriptor.
     */
    public static final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptor() {
      return com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.getDescriptor().getEnumTypes().get(6);
    }

    /**
     * Cached array of constants for index-based lookups.
     */
    private static final TagGroupModePB[] VALUES = values();

    /**
     * Turns a value descriptor back into a constant by position.
     */
    public static TagGroupModePB valueOf(
        com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
      // Descriptors of a different type are refused by identity comparison.
      if (desc.getType() != getDescriptor()) {
        throw new java.lang.IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      // -1 becomes UNRECOGNIZED rather than an array index.
      if (desc.getIndex() == -1) {
        return UNRECOGNIZED;
      }
      // Example: index 2 gives TagGroup_Leased.
      return VALUES[desc.getIndex()];
    }

    /**
     * Wire number set once; -1 marks UNRECOGNIZED.
     */
    private final int value;

    private TagGroupModePB(int value) {
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:common.protobuf.TagGroupModePB)
  }

  /**
   * Protobuf enum {@code common.protobuf.TagCreatorModifyPB}
   */
  public enum TagCreatorModifyPB
      implements com.google.protobuf.ProtocolMessageEnum {
    /**
     * <code>TagCreatorModify_CreateImportSession = 0;</code>
     */
    TagCreatorModify_CreateImportSession(0),
    /**
     * <code>TagCreatorModify_CreateOpcSession = 1;</code>
     */
    TagCreatorModify_CreateOpcSession(1),
    /**
     * <code>TagCreatorModify_Move = 2;</code>
     */
    TagCreatorModify_Move(2),
    /**
     * <code>TagCreatorModify_Edit = 3;</code>
     */
    TagCreatorModify_Edit(3),
    /**
     * <code>TagCreatorModify_Delete = 4;</code>
     */
    TagCreatorModify_Delete(4),
    /**
     * <code>TagCreatorModify_Commit = 5;</code>
     */
    TagCreatorModify_Commit(5),
    /**
     * <code>TagCreatorModify_CollisionPolicy = 6;</code>
     */
    TagCreatorModify_CollisionPolicy(6),
    /**
     * <code>TagCreatorModify_RetrieveForEdit = 7;</code>
     */
    TagCreatorModify_RetrieveForEdit(7),
    /**
     * <code>TagCreatorModify_SessionEnd = 8;</code>
     */
    TagCreatorModify_SessionEnd(8),
    /**
     * Stands for any modify type number outside 0 to 8; positioned last so the nine real constants
     * keep ordinals 0 to 8.
     */
    UNRECOGNIZED(-1),
    ;

    /**
     * <code>TagCreatorModify_CreateImportSession = 0;</code>
     */
    public static final int TagCreatorModify_CreateImportSession_VALUE = 0;
    /**
     * <code>TagCreatorModify_CreateOpcSession = 1;</code>
     */
    public static final int TagCreatorModify_CreateOpcSession_VALUE = 1;
    /**
     * <code>TagCreatorModify_Move = 2;</code>
     */
    public static final int TagCreatorModify_Move_VALUE = 2;
    /**
     * <code>TagCreatorModify_Edit = 3;</code>
     */
    public static final int TagCreatorModify_Edit_VALUE = 3;
    /**
     * <code>TagCreatorModify_Delete = 4;</code>
     */
    public static final int TagCreatorModify_Delete_VALUE = 4;
    /**
     * <code>TagCreatorModify_Commit = 5;</code>
     */
    public static final int TagCreatorModify_Commit_VALUE = 5;
    /**
     * <code>TagCreatorModify_CollisionPolicy = 6;</code>
     */
    public static final int TagCreatorModify_CollisionPolicy_VALUE = 6;
    /**
     * <code>TagCreatorModify_RetrieveForEdit = 7;</code>
     */
    public static final int TagCreatorModify_RetrieveForEdit_VALUE = 7;
    /**
     * <code>TagCreatorModify_SessionEnd = 8;</code>
     */
    public static final int TagCreatorModify_SessionEnd_VALUE = 8;


    /**
     * Returns the declared number, e.g. 5 for TagCreatorModify_Commit; UNRECOGNIZED throws
     * IllegalArgumentException.
     */
    public final int getNumber() {
      if (this == UNRECOGNIZED) {
        throw new java.lang.IllegalArgumentException(
            "Can't get the number of an unknown enum value.");
      }
      return value;
    }

    /**
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @java.lang.Deprecated
    public static TagCreatorModifyPB valueOf(int value) {
      // Same lookup as forNumber, including null for unknown numbers.
      return forNumber(value);
    }

    /**
     * Nine-way switch over 0 to 8; TagCreatorModify_CreateImportSession at 0 is also the fallback
     * getTagCreatorModifyType reports when this field is not set.
     */
    public static TagCreatorModifyPB forNumber(int value) {
      switch (value) {
        case 0: return TagCreatorModify_CreateImportSession;
        case 1: return TagCreatorModify_CreateOpcSession;
        case 2: return TagCreatorModify_Move;
        case 3: return TagCreatorModify_Edit;
        case 4: return TagCreatorModify_Delete;
        case 5: return TagCreatorModify_Commit;
        case 6: return TagCreatorModify_CollisionPolicy;
        case 7: return TagCreatorModify_RetrieveForEdit;
        case 8: return TagCreatorModify_SessionEnd;
        // Example: forNumber(9) returns null, and a message carrying 9 would report UNRECOGNIZED.
        default: return null;
      }
    }

    /**
     * Generic lookup object exposed to runtime code.
     */
    public static com.google.protobuf.Internal.EnumLiteMap<TagCreatorModifyPB>
        internalGetValueMap() {
      return internalValueMap;
    }
    /**
     * Stateless delegating map over forNumber.
     */
    private static final com.google.protobuf.Internal.EnumLiteMap<
        TagCreatorModifyPB> internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<TagCreatorModifyPB>() {
            public TagCreatorModifyPB findValueByNumber(int number) {
              return TagCreatorModifyPB.forNumber(number);
            }
          };

    /**
     * Finds the descriptor value by ordinal; ordinals 0 to 8 coincide with the wire numbers here.
     */
    public final com.google.protobuf.Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      // UNRECOGNIZED, ordinal 9, has no descriptor value and is rejected.
      if (this == UNRECOGNIZED) {
        throw new java.lang.IllegalStateException(
            "Can't get the descriptor of an unrecognized enum value.");
      }
      // Example: TagCreatorModify_Delete has ordinal 4 and gets descriptor value 4.
      return getDescriptor().getValues().get(ordinal());
    }
    public final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    /**
     * Index 7 of the file's enum types selects this enum.
     */
    public static final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptor() {
      return com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.getDescriptor().getEnumTypes().get(7);
    }

    /**
     * Constants cached once so valueOf(desc) does not copy the array each call.
     */
    private static final TagCreatorModifyPB[] VALUES = values();

    /**
     * Reverse of getValueDescriptor using the descriptor's position.
     */
    public static TagCreatorModifyPB valueOf(
        com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
      // Identity check on the owning type; descriptors of another enum throw.
      if (desc.getType() != getDescriptor()) {
        throw new java.lang.IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      // -1 maps to UNRECOGNIZED.
      if (desc.getIndex() == -1) {
        return UNRECOGNIZED;
      }
      // Example: index 7 gives TagCreatorModify_RetrieveForEdit.
      return VALUES[desc.getIndex()];
    }

    /**
     * Wire number of the constant; -1 only for UNRECOGNIZED.
     */
    private final int value;

    private TagCreatorModifyPB(int value) {
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:common.protobuf.TagCreatorModifyPB)
  }

  /**
   * Protobuf enum {@code common.protobuf.MemoryTagValuePersistencePB}
   */
  public enum MemoryTagValuePersistencePB
      implements com.google.protobuf.ProtocolMessageEnum {
    /**
     * <code>MemoryTagValuePersistence_None = 0;</code>
     */
    MemoryTagValuePersistence_None(0),
    /**
     * <code>MemoryTagValuePersistence_Database = 1;</code>
     */
    MemoryTagValuePersistence_Database(1),
    /**
     * <code>MemoryTagValuePersistence_Memory = 2;</code>
     */
    MemoryTagValuePersistence_Memory(2),
    /**
     * <code>MemoryTagValuePersistence_Inherited = 3;</code>
     */
    MemoryTagValuePersistence_Inherited(3),
    /**
     * Catch-all for persistence numbers outside 0 to 3, with no matching descriptor value.
     */
    UNRECOGNIZED(-1),
    ;

    /**
     * <code>MemoryTagValuePersistence_None = 0;</code>
     */
    public static final int MemoryTagValuePersistence_None_VALUE = 0;
    /**
     * <code>MemoryTagValuePersistence_Database = 1;</code>
     */
    public static final int MemoryTagValuePersistence_Database_VALUE = 1;
    /**
     * <code>MemoryTagValuePersistence_Memory = 2;</code>
     */
    public static final int MemoryTagValuePersistence_Memory_VALUE = 2;
    /**
     * <code>MemoryTagValuePersistence_Inherited = 3;</code>
     */
    public static final int MemoryTagValuePersistence_Inherited_VALUE = 3;


    /**
     * Returns the declared number, e.g. 3 for MemoryTagValuePersistence_Inherited; throws for
     * UNRECOGNIZED.
     */
    public final int getNumber() {
      if (this == UNRECOGNIZED) {
        throw new java.lang.IllegalArgumentException(
            "Can't get the number of an unknown enum value.");
      }
      return value;
    }

    /**
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @java.lang.Deprecated
    public static MemoryTagValuePersistencePB valueOf(int value) {
      // Delegates to forNumber; undeclared numbers give null.
      return forNumber(value);
    }

    /**
     * Decodes 0 to 3; MemoryTagValuePersistence_None at 0 is what getMemoryTagValuePersistence
     * reports when another field is active.
     */
    public static MemoryTagValuePersistencePB forNumber(int value) {
      switch (value) {
        case 0: return MemoryTagValuePersistence_None;
        case 1: return MemoryTagValuePersistence_Database;
        case 2: return MemoryTagValuePersistence_Memory;
        case 3: return MemoryTagValuePersistence_Inherited;
        // Example: forNumber(4) returns null.
        default: return null;
      }
    }

    /**
     * Runtime lookup for this enum.
     */
    public static com.google.protobuf.Internal.EnumLiteMap<MemoryTagValuePersistencePB>
        internalGetValueMap() {
      return internalValueMap;
    }
    /**
     * Shared map forwarding every lookup to forNumber.
     */
    private static final com.google.protobuf.Internal.EnumLiteMap<
        MemoryTagValuePersistencePB> internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<MemoryTagValuePersistencePB>() {
            public MemoryTagValuePersistencePB findValueByNumber(int number) {
              return MemoryTagValuePersistencePB.forNumber(number);
            }
          };

    /**
     * Ordinal-based descriptor lookup; depends on constant order following descriptor order.
     */
    public final com.google.protobuf.Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      // UNRECOGNIZED at ordinal 4 would run past the four entries, so it is refused here.
      if (this == UNRECOGNIZED) {
        throw new java.lang.IllegalStateException(
            "Can't get the descriptor of an unrecognized enum value.");
      }
      // Example: MemoryTagValuePersistence_Memory has ordinal 2 and reads descriptor value 2.
      return getDescriptor().getValues().get(ordinal());
    }
    public final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    /**
     * Index 8, the last enum entry in the file descriptor, belongs to this enum.
     */
    public static final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptor() {
      return com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.getDescriptor().getEnumTypes().get(8);
    }

    /**
     * Cached constants for valueOf(desc).
     */
    private static final MemoryTagValuePersistencePB[] VALUES = values();

    /**
     * Position-based conversion from value descriptor to constant.
     */
    public static MemoryTagValuePersistencePB valueOf(
        com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
      // Rejects descriptors from any other enum type by identity.
      if (desc.getType() != getDescriptor()) {
        throw new java.lang.IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      // Descriptors with no position yield UNRECOGNIZED.
      if (desc.getIndex() == -1) {
        return UNRECOGNIZED;
      }
      // Example: index 1 yields MemoryTagValuePersistence_Database.
      return VALUES[desc.getIndex()];
    }

    /**
     * Wire number; -1 for UNRECOGNIZED only.
     */
    private final int value;

    private MemoryTagValuePersistencePB(int value) {
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:common.protobuf.MemoryTagValuePersistencePB)
  }

  /**
   * Read-only view shared by TagEnumPB and its Builder, so code can inspect either without caring
   * which. For each of the nine fields it offers a presence test, the raw number and the decoded
   * enum; presence depends solely on which field is active, so at most one has-method returns
   * true.
   */
  public interface TagEnumPBOrBuilder extends
      // @@protoc_insertion_point(interface_extends:common.protobuf.TagEnumPB)
      com.google.protobuf.MessageOrBuilder {

    /**
     * <code>.common.protobuf.SubscriptionStatePB subscriptionState = 1;</code>
     */
    boolean hasSubscriptionState();
    /**
     * <code>.common.protobuf.SubscriptionStatePB subscriptionState = 1;</code>
     */
    int getSubscriptionStateValue();
    /**
     * <code>.common.protobuf.SubscriptionStatePB subscriptionState = 1;</code>
     */
    SubscriptionStatePB getSubscriptionState();

    /**
     * <code>.common.protobuf.TagObjectTypePB tagObjectType = 2;</code>
     */
    boolean hasTagObjectType();
    /**
     * <code>.common.protobuf.TagObjectTypePB tagObjectType = 2;</code>
     */
    int getTagObjectTypeValue();
    /**
     * <code>.common.protobuf.TagObjectTypePB tagObjectType = 2;</code>
     */
    TagObjectTypePB getTagObjectType();

    /**
     * <code>.common.protobuf.InheritanceRelationshipPB inheritance = 3;</code>
     */
    boolean hasInheritance();
    /**
     * <code>.common.protobuf.InheritanceRelationshipPB inheritance = 3;</code>
     */
    int getInheritanceValue();
    /**
     * <code>.common.protobuf.InheritanceRelationshipPB inheritance = 3;</code>
     */
    InheritanceRelationshipPB getInheritance();

    /**
     * <code>.common.protobuf.CollisionPolicyPB collisionPolicy = 4;</code>
     */
    boolean hasCollisionPolicy();
    /**
     * <code>.common.protobuf.CollisionPolicyPB collisionPolicy = 4;</code>
     */
    int getCollisionPolicyValue();
    /**
     * <code>.common.protobuf.CollisionPolicyPB collisionPolicy = 4;</code>
     */
    CollisionPolicyPB getCollisionPolicy();

    /**
     * <code>.common.protobuf.TagExecutionModePB tagExecutionMode = 5;</code>
     */
    boolean hasTagExecutionMode();
    /**
     * <code>.common.protobuf.TagExecutionModePB tagExecutionMode = 5;</code>
     */
    int getTagExecutionModeValue();
    /**
     * <code>.common.protobuf.TagExecutionModePB tagExecutionMode = 5;</code>
     */
    TagExecutionModePB getTagExecutionMode();

    /**
     * <code>.common.protobuf.SampleModePB sampleMode = 6;</code>
     */
    boolean hasSampleMode();
    /**
     * <code>.common.protobuf.SampleModePB sampleMode = 6;</code>
     */
    int getSampleModeValue();
    /**
     * <code>.common.protobuf.SampleModePB sampleMode = 6;</code>
     */
    SampleModePB getSampleMode();

    /**
     * <code>.common.protobuf.TagGroupModePB tagGroupMode = 7;</code>
     */
    boolean hasTagGroupMode();
    /**
     * <code>.common.protobuf.TagGroupModePB tagGroupMode = 7;</code>
     */
    int getTagGroupModeValue();
    /**
     * <code>.common.protobuf.TagGroupModePB tagGroupMode = 7;</code>
     */
    TagGroupModePB getTagGroupMode();

    /**
     * <code>.common.protobuf.TagCreatorModifyPB tagCreatorModifyType = 8;</code>
     */
    boolean hasTagCreatorModifyType();
    /**
     * <code>.common.protobuf.TagCreatorModifyPB tagCreatorModifyType = 8;</code>
     */
    int getTagCreatorModifyTypeValue();
    /**
     * <code>.common.protobuf.TagCreatorModifyPB tagCreatorModifyType = 8;</code>
     */
    TagCreatorModifyPB getTagCreatorModifyType();

    /**
     * <code>.common.protobuf.MemoryTagValuePersistencePB memoryTagValuePersistence = 9;</code>
     */
    boolean hasMemoryTagValuePersistence();
    /**
     * <code>.common.protobuf.MemoryTagValuePersistencePB memoryTagValuePersistence = 9;</code>
     */
    int getMemoryTagValuePersistenceValue();
    /**
     * <code>.common.protobuf.MemoryTagValuePersistencePB memoryTagValuePersistence = 9;</code>
     */
    MemoryTagValuePersistencePB getMemoryTagValuePersistence();

    /**
     * Reports which of the nine fields is active, or THEENUM_NOT_SET; this is the single source of
     * truth the has-methods compare against.
     */
    public TagEnumPB.TheEnumCase getTheEnumCase();
  }
  /**
   * Protobuf type {@code common.protobuf.TagEnumPB}
   */
  public  static final class TagEnumPB extends
      com.google.protobuf.GeneratedMessageV3 implements
      // @@protoc_insertion_point(message_implements:common.protobuf.TagEnumPB)
      TagEnumPBOrBuilder {
  /**
   * Fixed serialization version so Java serialization of the message class stays compatible while
   * the class shape is unchanged.
   */
  private static final long serialVersionUID = 0L;
    // Use TagEnumPB.newBuilder() to construct.
    private TagEnumPB(com.google.protobuf.GeneratedMessageV3.Builder<?> builder) {
      // The base class takes the builder's unknown fields; the oneof pair is copied into this
      // instance afterwards by buildPartialOneofs.
      super(builder);
    }
    /**
     * Leaves theEnumCase_ at 0 and theEnum_ null, i.e. no field set; DEFAULT_INSTANCE is built
     * this way.
     */
    private TagEnumPB() {
    }

    /**
     * Runtime hook that creates a blank message of this type; the parameter only selects this
     * overload.
     */
    @java.lang.Override
    @SuppressWarnings({"unused"})
    protected java.lang.Object newInstance(
        UnusedPrivateParameter unused) {
      // Each call creates a fresh empty message distinct from DEFAULT_INSTANCE.
      return new TagEnumPB();
    }

    /**
     * Message descriptor taken from the outer class, which assigns it in its static initializer
     * before any caller can reach this.
     */
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.internal_static_common_protobuf_TagEnumPB_descriptor;
    }

    /**
     * Returns the accessor table bound to this class and its builder;
     * ensureFieldAccessorsInitialized resolves the reflective accessors on first use and is a
     * no-op afterwards.
     */
    @java.lang.Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.internal_static_common_protobuf_TagEnumPB_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              TagEnumPB.class, TagEnumPB.Builder.class);
    }

    /**
     * Field number of the active member, 1 to 9, or 0 when none is set; every reader checks it
     * before casting theEnum_.
     */
    private int theEnumCase_ = 0;
    /**
     * Raw number of the active member as a boxed Integer; null when theEnumCase_ is 0 in the
     * states created by the shown code.
     */
    private java.lang.Object theEnum_;
    /**
     * Names the possible states of the one-of group; each constant's number equals the field
     * number it stands for, with THEENUM_NOT_SET as 0.
     */
    public enum TheEnumCase
        implements com.google.protobuf.Internal.EnumLite,
            com.google.protobuf.AbstractMessageLite.InternalOneOfEnum {
      SUBSCRIPTIONSTATE(1),
      TAGOBJECTTYPE(2),
      INHERITANCE(3),
      COLLISIONPOLICY(4),
      TAGEXECUTIONMODE(5),
      SAMPLEMODE(6),
      TAGGROUPMODE(7),
      TAGCREATORMODIFYTYPE(8),
      MEMORYTAGVALUEPERSISTENCE(9),
      THEENUM_NOT_SET(0);
      private final int value;
      private TheEnumCase(int value) {
        this.value = value;
      }
      /**
       * @deprecated Use {@link #forNumber(int)} instead.
       */
      @java.lang.Deprecated
      public static TheEnumCase valueOf(int value) {
        return forNumber(value);
      }

      /**
       * Decodes a case number; 0 to 9 map to constants and anything else gives null, which the
       * message never produces since theEnumCase_ is only ever assigned 0 to 9.
       */
      public static TheEnumCase forNumber(int value) {
        switch (value) {
          case 1: return SUBSCRIPTIONSTATE;
          case 2: return TAGOBJECTTYPE;
          case 3: return INHERITANCE;
          case 4: return COLLISIONPOLICY;
          case 5: return TAGEXECUTIONMODE;
          case 6: return SAMPLEMODE;
          case 7: return TAGGROUPMODE;
          case 8: return TAGCREATORMODIFYTYPE;
          case 9: return MEMORYTAGVALUEPERSISTENCE;
          case 0: return THEENUM_NOT_SET;
          default: return null;
        }
      }
      /**
       * Returns the field number for the case, e.g. 6 for SAMPLEMODE and 0 for THEENUM_NOT_SET.
       */
      public int getNumber() {
        return this.value;
      }
    };

    /**
     * Converts the stored case number into its enum, e.g. 4 becomes COLLISIONPOLICY.
     */
    public TheEnumCase
    getTheEnumCase() {
      return TheEnumCase.forNumber(
          theEnumCase_);
    }

    /**
     * Field number of subscriptionState; also mixed into hashCode so that equal raw values in
     * different fields hash differently.
     */
    public static final int SUBSCRIPTIONSTATE_FIELD_NUMBER = 1;
    /**
     * <code>.common.protobuf.SubscriptionStatePB subscriptionState = 1;</code>
     */
    public boolean hasSubscriptionState() {
      // Presence is tracked by the case number, so a subscriptionState explicitly set to 0
      // (SubscriptionState_OK) still reports true, unlike a plain scalar field where 0 means
      // absent.
      return theEnumCase_ == 1;
    }
    /**
     * <code>.common.protobuf.SubscriptionStatePB subscriptionState = 1;</code>
     */
    public int getSubscriptionStateValue() {
      // The cast is valid because case 1 is only ever recorded together with an Integer in
      // theEnum_.
      if (theEnumCase_ == 1) {
        return (java.lang.Integer) theEnum_;
      }
      // When another field is active, or none, the raw value reads as 0, the same as
      // SubscriptionState_OK; only hasSubscriptionState distinguishes the two.
      return 0;
    }
    /**
     * <code>.common.protobuf.SubscriptionStatePB subscriptionState = 1;</code>
     */
    public SubscriptionStatePB getSubscriptionState() {
      // Decodes the stored number; e.g. a stored 2 gives SubscriptionState_CRCMismatch and a
      // stored 5 gives null from forNumber and therefore UNRECOGNIZED.
      if (theEnumCase_ == 1) {
        SubscriptionStatePB result = SubscriptionStatePB.forNumber(
            (java.lang.Integer) theEnum_);
        return result == null ? SubscriptionStatePB.UNRECOGNIZED : result;
      }
      // Fallback when this field is not the active one: the constant with number 0.
      return SubscriptionStatePB.SubscriptionState_OK;
    }

    /**
     * Field number of tagObjectType, used in hashCode.
     */
    public static final int TAGOBJECTTYPE_FIELD_NUMBER = 2;
    /**
     * <code>.common.protobuf.TagObjectTypePB tagObjectType = 2;</code>
     */
    public boolean hasTagObjectType() {
      // True only while tagObjectType is the active field, regardless of its value.
      return theEnumCase_ == 2;
    }
    /**
     * <code>.common.protobuf.TagObjectTypePB tagObjectType = 2;</code>
     */
    public int getTagObjectTypeValue() {
      // Reads the boxed number only when case 2 is active, so the cast never sees another field's
      // absence; otherwise 0.
      if (theEnumCase_ == 2) {
        return (java.lang.Integer) theEnum_;
      }
      return 0;
    }
    /**
     * <code>.common.protobuf.TagObjectTypePB tagObjectType = 2;</code>
     */
    public TagObjectTypePB getTagObjectType() {
      // Decodes the raw number, e.g. 6 gives TagObjectType_UdtType, while 12 gives UNRECOGNIZED.
      if (theEnumCase_ == 2) {
        TagObjectTypePB result = TagObjectTypePB.forNumber(
            (java.lang.Integer) theEnum_);
        return result == null ? TagObjectTypePB.UNRECOGNIZED : result;
      }
      // Not-set fallback, the number-0 constant.
      return TagObjectTypePB.TagObjectType_Unknown;
    }

    /**
     * Field number of inheritance, mixed into hashCode.
     */
    public static final int INHERITANCE_FIELD_NUMBER = 3;
    /**
     * <code>.common.protobuf.InheritanceRelationshipPB inheritance = 3;</code>
     */
    public boolean hasInheritance() {
      // Presence test against case 3.
      return theEnumCase_ == 3;
    }
    /**
     * <code>.common.protobuf.InheritanceRelationshipPB inheritance = 3;</code>
     */
    public int getInheritanceValue() {
      // Returns the stored raw number for case 3, or 0 when another field is active.
      if (theEnumCase_ == 3) {
        return (java.lang.Integer) theEnum_;
      }
      return 0;
    }
    /**
     * <code>.common.protobuf.InheritanceRelationshipPB inheritance = 3;</code>
     */
    public InheritanceRelationshipPB getInheritance() {
      // Maps the raw number to a relationship constant; unmatched numbers yield UNRECOGNIZED
      // rather than null.
      if (theEnumCase_ == 3) {
        InheritanceRelationshipPB result = InheritanceRelationshipPB.forNumber(
            (java.lang.Integer) theEnum_);
        return result == null ? InheritanceRelationshipPB.UNRECOGNIZED : result;
      }
      // Fallback when inheritance is not set: Relationship_MissingTypeInfo, number 0.
      return InheritanceRelationshipPB.Relationship_MissingTypeInfo;
    }

    /**
     * Field number of collisionPolicy, used in hashCode.
     */
    public static final int COLLISIONPOLICY_FIELD_NUMBER = 4;
    /**
     * <code>.common.protobuf.CollisionPolicyPB collisionPolicy = 4;</code>
     */
    public boolean hasCollisionPolicy() {
      // Presence test against case 4.
      return theEnumCase_ == 4;
    }
    /**
     * <code>.common.protobuf.CollisionPolicyPB collisionPolicy = 4;</code>
     */
    public int getCollisionPolicyValue() {
      // Raw number for case 4, or 0 otherwise.
      if (theEnumCase_ == 4) {
        return (java.lang.Integer) theEnum_;
      }
      return 0;
    }
    /**
     * <code>.common.protobuf.CollisionPolicyPB collisionPolicy = 4;</code>
     */
    public CollisionPolicyPB getCollisionPolicy() {
      // Decodes the policy; e.g. a stored 1 gives Collision_Overwrite.
      if (theEnumCase_ == 4) {
        CollisionPolicyPB result = CollisionPolicyPB.forNumber(
            (java.lang.Integer) theEnum_);
        return result == null ? CollisionPolicyPB.UNRECOGNIZED : result;
      }
      // Not-set fallback: Collision_Abort, number 0, so callers that skip hasCollisionPolicy
      // cannot tell absence from an explicit abort.
      return CollisionPolicyPB.Collision_Abort;
    }

    /**
     * Field number of tagExecutionMode, used in hashCode.
     */
    public static final int TAGEXECUTIONMODE_FIELD_NUMBER = 5;
    /**
     * <code>.common.protobuf.TagExecutionModePB tagExecutionMode = 5;</code>
     */
    public boolean hasTagExecutionMode() {
      // Presence test against case 5.
      return theEnumCase_ == 5;
    }
    /**
     * <code>.common.protobuf.TagExecutionModePB tagExecutionMode = 5;</code>
     */
    public int getTagExecutionModeValue() {
      // Raw number for case 5, or 0 when another field is active.
      if (theEnumCase_ == 5) {
        return (java.lang.Integer) theEnum_;
      }
      return 0;
    }
    /**
     * <code>.common.protobuf.TagExecutionModePB tagExecutionMode = 5;</code>
     */
    public TagExecutionModePB getTagExecutionMode() {
      // Decodes the mode; unknown numbers map to UNRECOGNIZED.
      if (theEnumCase_ == 5) {
        TagExecutionModePB result = TagExecutionModePB.forNumber(
            (java.lang.Integer) theEnum_);
        return result == null ? TagExecutionModePB.UNRECOGNIZED : result;
      }
      // Fallback when the field is not set: the number-0 mode.
      return TagExecutionModePB.ExecMode_EventDriven;
    }

    /**
     * Field number of sampleMode, used in hashCode.
     */
    public static final int SAMPLEMODE_FIELD_NUMBER = 6;
    /**
     * <code>.common.protobuf.SampleModePB sampleMode = 6;</code>
     */
    public boolean hasSampleMode() {
      // Presence test against case 6.
      return theEnumCase_ == 6;
    }
    /**
     * <code>.common.protobuf.SampleModePB sampleMode = 6;</code>
     */
    public int getSampleModeValue() {
      // Raw number for case 6, otherwise 0.
      if (theEnumCase_ == 6) {
        return (java.lang.Integer) theEnum_;
      }
      return 0;
    }
    /**
     * <code>.common.protobuf.SampleModePB sampleMode = 6;</code>
     */
    public SampleModePB getSampleMode() {
      // Decodes the sample mode; e.g. 1 gives SampleMode_Periodic.
      if (theEnumCase_ == 6) {
        SampleModePB result = SampleModePB.forNumber(
            (java.lang.Integer) theEnum_);
        return result == null ? SampleModePB.UNRECOGNIZED : result;
      }
      // Not-set fallback: SampleMode_OnChange, number 0.
      return SampleModePB.SampleMode_OnChange;
    }

    /**
     * Field number of tagGroupMode, used in hashCode.
     */
    public static final int TAGGROUPMODE_FIELD_NUMBER = 7;
    /**
     * <code>.common.protobuf.TagGroupModePB tagGroupMode = 7;</code>
     */
    public boolean hasTagGroupMode() {
      // Presence test against case 7.
      return theEnumCase_ == 7;
    }
    /**
     * <code>.common.protobuf.TagGroupModePB tagGroupMode = 7;</code>
     */
    public int getTagGroupModeValue() {
      // Raw number for case 7, otherwise 0.
      if (theEnumCase_ == 7) {
        return (java.lang.Integer) theEnum_;
      }
      return 0;
    }
    /**
     * <code>.common.protobuf.TagGroupModePB tagGroupMode = 7;</code>
     */
    public TagGroupModePB getTagGroupMode() {
      // Decodes the group mode; a stored 2 gives TagGroup_Leased.
      if (theEnumCase_ == 7) {
        TagGroupModePB result = TagGroupModePB.forNumber(
            (java.lang.Integer) theEnum_);
        return result == null ? TagGroupModePB.UNRECOGNIZED : result;
      }
      // Not-set fallback: TagGroup_Direct, number 0.
      return TagGroupModePB.TagGroup_Direct;
    }

    /**
     * Field number of tagCreatorModifyType, used in hashCode.
     */
    public static final int TAGCREATORMODIFYTYPE_FIELD_NUMBER = 8;
    /**
     * <code>.common.protobuf.TagCreatorModifyPB tagCreatorModifyType = 8;</code>
     */
    public boolean hasTagCreatorModifyType() {
      // Presence test against case 8.
      return theEnumCase_ == 8;
    }
    /**
     * <code>.common.protobuf.TagCreatorModifyPB tagCreatorModifyType = 8;</code>
     */
    public int getTagCreatorModifyTypeValue() {
      // Raw number for case 8, otherwise 0.
      if (theEnumCase_ == 8) {
        return (java.lang.Integer) theEnum_;
      }
      return 0;
    }
    /**
     * <code>.common.protobuf.TagCreatorModifyPB tagCreatorModifyType = 8;</code>
     */
    public TagCreatorModifyPB getTagCreatorModifyType() {
      // Decodes the modify type; e.g. 8 gives TagCreatorModify_SessionEnd and 9 gives
      // UNRECOGNIZED.
      if (theEnumCase_ == 8) {
        TagCreatorModifyPB result = TagCreatorModifyPB.forNumber(
            (java.lang.Integer) theEnum_);
        return result == null ? TagCreatorModifyPB.UNRECOGNIZED : result;
      }
      // Not-set fallback: the number-0 constant.
      return TagCreatorModifyPB.TagCreatorModify_CreateImportSession;
    }

    /**
     * Field number of memoryTagValuePersistence, used in hashCode.
     */
    public static final int MEMORYTAGVALUEPERSISTENCE_FIELD_NUMBER = 9;
    /**
     * <code>.common.protobuf.MemoryTagValuePersistencePB memoryTagValuePersistence = 9;</code>
     */
    public boolean hasMemoryTagValuePersistence() {
      // Presence test against case 9.
      return theEnumCase_ == 9;
    }
    /**
     * <code>.common.protobuf.MemoryTagValuePersistencePB memoryTagValuePersistence = 9;</code>
     */
    public int getMemoryTagValuePersistenceValue() {
      // Raw number for case 9, otherwise 0.
      if (theEnumCase_ == 9) {
        return (java.lang.Integer) theEnum_;
      }
      return 0;
    }
    /**
     * <code>.common.protobuf.MemoryTagValuePersistencePB memoryTagValuePersistence = 9;</code>
     */
    public MemoryTagValuePersistencePB getMemoryTagValuePersistence() {
      // Decodes the persistence setting; unmatched numbers become UNRECOGNIZED.
      if (theEnumCase_ == 9) {
        MemoryTagValuePersistencePB result = MemoryTagValuePersistencePB.forNumber(
            (java.lang.Integer) theEnum_);
        return result == null ? MemoryTagValuePersistencePB.UNRECOGNIZED : result;
      }
      // Not-set fallback: MemoryTagValuePersistence_None, number 0.
      return MemoryTagValuePersistencePB.MemoryTagValuePersistence_None;
    }

    /**
     * Cache for isInitialized: -1 means not yet computed, 1 true, 0 false.
     */
    private byte memoizedIsInitialized = -1;
    /**
     * The message has no required fields, so the first call stores 1 and every later call returns
     * true from the cache.
     */
    @java.lang.Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Writes at most one field, since theEnumCase_ holds a single number and each test below
     * matches only its own case; a message with nothing set writes only its unknown fields.
     */
    @java.lang.Override
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      if (theEnumCase_ == 1) {
        // writeEnum writes the tag (field number shifted left by three, wire type 0) followed by
        // the value as a varint; subscriptionState = 2 becomes the two bytes 8 and 2.
        output.writeEnum(1, ((java.lang.Integer) theEnum_));
      }
      if (theEnumCase_ == 2) {
        output.writeEnum(2, ((java.lang.Integer) theEnum_));
      }
      if (theEnumCase_ == 3) {
        output.writeEnum(3, ((java.lang.Integer) theEnum_));
      }
      if (theEnumCase_ == 4) {
        output.writeEnum(4, ((java.lang.Integer) theEnum_));
      }
      if (theEnumCase_ == 5) {
        output.writeEnum(5, ((java.lang.Integer) theEnum_));
      }
      if (theEnumCase_ == 6) {
        output.writeEnum(6, ((java.lang.Integer) theEnum_));
      }
      if (theEnumCase_ == 7) {
        output.writeEnum(7, ((java.lang.Integer) theEnum_));
      }
      if (theEnumCase_ == 8) {
        output.writeEnum(8, ((java.lang.Integer) theEnum_));
      }
      if (theEnumCase_ == 9) {
        output.writeEnum(9, ((java.lang.Integer) theEnum_));
      }
      // Unknown fields kept from parsing are written after the known one, so data this code does
      // not understand passes through unchanged.
      getUnknownFields().writeTo(output);
    }

    /**
     * Computes the encoded length once and caches it in memoizedSize; -1 means not yet computed,
     * and the cache holds because the message's fields are not changed after building.
     */
    @java.lang.Override
    public int getSerializedSize() {
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      if (theEnumCase_ == 1) {
        // Size of tag plus varint; e.g. field 1 with value 2 costs 2 bytes, while a negative raw
        // value is sign-extended and costs 1 + 10 bytes.
        size += com.google.protobuf.CodedOutputStream
          .computeEnumSize(1, ((java.lang.Integer) theEnum_));
      }
      if (theEnumCase_ == 2) {
        size += com.google.protobuf.CodedOutputStream
          .computeEnumSize(2, ((java.lang.Integer) theEnum_));
      }
      if (theEnumCase_ == 3) {
        size += com.google.protobuf.CodedOutputStream
          .computeEnumSize(3, ((java.lang.Integer) theEnum_));
      }
      if (theEnumCase_ == 4) {
        size += com.google.protobuf.CodedOutputStream
          .computeEnumSize(4, ((java.lang.Integer) theEnum_));
      }
      if (theEnumCase_ == 5) {
        size += com.google.protobuf.CodedOutputStream
          .computeEnumSize(5, ((java.lang.Integer) theEnum_));
      }
      if (theEnumCase_ == 6) {
        size += com.google.protobuf.CodedOutputStream
          .computeEnumSize(6, ((java.lang.Integer) theEnum_));
      }
      if (theEnumCase_ == 7) {
        size += com.google.protobuf.CodedOutputStream
          .computeEnumSize(7, ((java.lang.Integer) theEnum_));
      }
      if (theEnumCase_ == 8) {
        size += com.google.protobuf.CodedOutputStream
          .computeEnumSize(8, ((java.lang.Integer) theEnum_));
      }
      if (theEnumCase_ == 9) {
        size += com.google.protobuf.CodedOutputStream
          .computeEnumSize(9, ((java.lang.Integer) theEnum_));
      }
      // Unknown fields count towards the size just as writeTo emits them.
      size += getUnknownFields().getSerializedSize();
      memoizedSize = size;
      return size;
    }

    /**
     * Two messages are equal when the same field is active with the same raw number and their
     * unknown fields match; raw numbers are compared, so two messages holding the same
     * unrecognized number are equal.
     */
    @java.lang.Override
    public boolean equals(final java.lang.Object obj) {
      if (obj == this) {
       return true;
      }
      // Objects of other types are left to the base class comparison rather than answered false
      // here.
      if (!(obj instanceof TagEnumPB)) {
        return super.equals(obj);
      }
      TagEnumPB other = (TagEnumPB) obj;

      // Different active fields make the messages unequal even if both raw numbers are 0.
      if (!getTheEnumCase().equals(other.getTheEnumCase())) return false;
      switch (theEnumCase_) {
        case 1:
          if (getSubscriptionStateValue()
              != other.getSubscriptionStateValue()) return false;
          break;
        case 2:
          if (getTagObjectTypeValue()
              != other.getTagObjectTypeValue()) return false;
          break;
        case 3:
          if (getInheritanceValue()
              != other.getInheritanceValue()) return false;
          break;
        case 4:
          if (getCollisionPolicyValue()
              != other.getCollisionPolicyValue()) return false;
          break;
        case 5:
          if (getTagExecutionModeValue()
              != other.getTagExecutionModeValue()) return false;
          break;
        case 6:
          if (getSampleModeValue()
              != other.getSampleModeValue()) return false;
          break;
        case 7:
          if (getTagGroupModeValue()
              != other.getTagGroupModeValue()) return false;
          break;
        case 8:
          if (getTagCreatorModifyTypeValue()
              != other.getTagCreatorModifyTypeValue()) return false;
          break;
        case 9:
          if (getMemoryTagValuePersistenceValue()
              != other.getMemoryTagValuePersistenceValue()) return false;
          break;
        // No field set: nothing further to compare beyond unknown fields.
        case 0:
        default:
      }
      // Unknown fields take part, so messages that differ only in preserved unknown data are
      // unequal.
      if (!getUnknownFields().equals(other.getUnknownFields())) return false;
      return true;
    }

    /**
     * Hash is cached in memoizedHashCode; 0 marks not computed, so a message whose hash works out
     * to exactly 0 recomputes it on each call.
     */
    @java.lang.Override
    public int hashCode() {
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      // Starts from 41, mixes in the descriptor, then the active field's number and raw value with
      // multipliers 37 and 53, then unknown fields with 29, matching the parts equals compares.
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      switch (theEnumCase_) {
        case 1:
          // Mixing in the field number keeps, say, sampleMode = 1 and tagGroupMode = 1 from
          // hashing the same.
          hash = (37 * hash) + SUBSCRIPTIONSTATE_FIELD_NUMBER;
          hash = (53 * hash) + getSubscriptionStateValue();
          break;
        case 2:
          hash = (37 * hash) + TAGOBJECTTYPE_FIELD_NUMBER;
          hash = (53 * hash) + getTagObjectTypeValue();
          break;
        case 3:
          hash = (37 * hash) + INHERITANCE_FIELD_NUMBER;
          hash = (53 * hash) + getInheritanceValue();
          break;
        case 4:
          hash = (37 * hash) + COLLISIONPOLICY_FIELD_NUMBER;
          hash = (53 * hash) + getCollisionPolicyValue();
          break;
        case 5:
          hash = (37 * hash) + TAGEXECUTIONMODE_FIELD_NUMBER;
          hash = (53 * hash) + getTagExecutionModeValue();
          break;
        case 6:
          hash = (37 * hash) + SAMPLEMODE_FIELD_NUMBER;
          hash = (53 * hash) + getSampleModeValue();
          break;
        case 7:
          hash = (37 * hash) + TAGGROUPMODE_FIELD_NUMBER;
          hash = (53 * hash) + getTagGroupModeValue();
          break;
        case 8:
          hash = (37 * hash) + TAGCREATORMODIFYTYPE_FIELD_NUMBER;
          hash = (53 * hash) + getTagCreatorModifyTypeValue();
          break;
        case 9:
          hash = (37 * hash) + MEMORYTAGVALUEPERSISTENCE_FIELD_NUMBER;
          hash = (53 * hash) + getMemoryTagValuePersistenceValue();
          break;
        case 0:
        default:
      }
      // Unknown fields are hashed last so that messages equal under equals produce equal hashes.
      hash = (29 * hash) + getUnknownFields().hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    /**
     * Every parseFrom and parseDelimitedFrom variant below goes through PARSER, which builds via
     * the Builder and fails with InvalidProtocolBufferException on malformed input.
     */
    public static TagEnumPB parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static TagEnumPB parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static TagEnumPB parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static TagEnumPB parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static TagEnumPB parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static TagEnumPB parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * Stream variants go through parseWithIOException so an IOException from the stream reaches
     * the caller as such rather than wrapped.
     */
    public static TagEnumPB parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static TagEnumPB parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Reads a varint length prefix first and then exactly that many bytes as one message, allowing
     * several messages back to back in one stream.
     */
    public static TagEnumPB parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static TagEnumPB parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static TagEnumPB parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static TagEnumPB parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Fresh empty builder, same as newBuilder().
     */
    @java.lang.Override
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * DEFAULT_INSTANCE.toBuilder() takes the shortcut for the default and returns a blank Builder.
     */
    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
    }
    /**
     * Starts a builder holding a copy of the prototype's active field and unknown fields.
     */
    public static Builder newBuilder(TagEnumPB prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    /**
     * The default instance has nothing to copy, so a plain new Builder is enough; any other
     * message is merged in.
     */
    @java.lang.Override
    public Builder toBuilder() {
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    /**
     * Builder tied to a parent builder, which the base class notifies when this one changes.
     */
    @java.lang.Override
    protected Builder newBuilderForType(
        com.google.protobuf.GeneratedMessageV3.BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code common.protobuf.TagEnumPB}
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageV3.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:common.protobuf.TagEnumPB)
        TagEnumPBOrBuilder {
      /**
       * Same message descriptor the message class uses.
       */
      public static final com.google.protobuf.Descriptors.Descriptor
          getDescriptor() {
        return com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.internal_static_common_protobuf_TagEnumPB_descriptor;
      }

      /**
       * Accessor table for reflective field access from the builder side.
       */
      @java.lang.Override
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.internal_static_common_protobuf_TagEnumPB_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                TagEnumPB.class, TagEnumPB.Builder.class);
      }

      // Construct using com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.TagEnumPB.newBuilder()
      private Builder() {
      }

      /**
       * Variant wired to a parent for change notification.
       */
      private Builder(
          com.google.protobuf.GeneratedMessageV3.BuilderParent parent) {
        super(parent);
      }
      /**
       * Resets the builder to the not-set state and discards unknown fields via super.clear().
       */
      @java.lang.Override
      public Builder clear() {
        super.clear();
        // bitField0_ tracks no fields here but is reset so buildPartial skips buildPartial0.
        bitField0_ = 0;
        theEnumCase_ = 0;
        theEnum_ = null;
        return this;
      }

      @java.lang.Override
      public com.google.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        return com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.internal_static_common_protobuf_TagEnumPB_descriptor;
      }

      /**
       * The default instance is the blank message with no field set.
       */
      @java.lang.Override
      public TagEnumPB getDefaultInstanceForType() {
        return TagEnumPB.getDefaultInstance();
      }

      /**
       * Builds and checks initialization; with no required fields the check always passes, so this
       * returns the same result as buildPartial.
       */
      @java.lang.Override
      public TagEnumPB build() {
        TagEnumPB result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Creates the message from this builder and copies the oneof pair into it; the builder stays
       * usable, and later changes do not alter the returned message's fields.
       */
      @java.lang.Override
      public TagEnumPB buildPartial() {
        TagEnumPB result = new TagEnumPB(this);
        // Only runs when some bit is set, which nothing in the shown setters does.
        if (bitField0_ != 0) { buildPartial0(result); }
        buildPartialOneofs(result);
        // Lets the base class record that a message has been built from this builder.
        onBuilt();
        return result;
      }

      private void buildPartial0(TagEnumPB result) {
        int from_bitField0_ = bitField0_;
      }

      /**
       * Copies the case and the boxed value together; sharing the Integer object is harmless
       * because Integer is immutable.
       */
      private void buildPartialOneofs(TagEnumPB result) {
        result.theEnumCase_ = theEnumCase_;
        result.theEnum_ = this.theEnum_;
      }

      /**
       * Copy of the builder through the base class, preserving the current active field.
       */
      @java.lang.Override
      public Builder clone() {
        return super.clone();
      }
      /**
       * Reflective setters and clearers are all left to the base class, which dispatches through
       * the accessor table to the typed methods below.
       */
      @java.lang.Override
      public Builder setField(
          com.google.protobuf.Descriptors.FieldDescriptor field,
          java.lang.Object value) {
        return super.setField(field, value);
      }
      @java.lang.Override
      public Builder clearField(
          com.google.protobuf.Descriptors.FieldDescriptor field) {
        return super.clearField(field);
      }
      @java.lang.Override
      public Builder clearOneof(
          com.google.protobuf.Descriptors.OneofDescriptor oneof) {
        return super.clearOneof(oneof);
      }
      @java.lang.Override
      public Builder setRepeatedField(
          com.google.protobuf.Descriptors.FieldDescriptor field,
          int index, java.lang.Object value) {
        return super.setRepeatedField(field, index, value);
      }
      @java.lang.Override
      public Builder addRepeatedField(
          com.google.protobuf.Descriptors.FieldDescriptor field,
          java.lang.Object value) {
        return super.addRepeatedField(field, value);
      }
      /**
       * Typed messages take the direct path below; any other Message goes through reflective
       * merging in the base class.
       */
      @java.lang.Override
      public Builder mergeFrom(com.google.protobuf.Message other) {
        if (other instanceof TagEnumPB) {
          return mergeFrom((TagEnumPB)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * Merges another message: if it has a field set, that field replaces whatever this builder
       * held, since only one can be active. Example: builder holds sampleMode = 1, other holds
       * tagGroupMode = 2, result holds tagGroupMode = 2 and no sampleMode.
       */
      public Builder mergeFrom(TagEnumPB other) {
        // Identity check against the default instance avoids work when there is nothing to merge.
        if (other == TagEnumPB.getDefaultInstance()) return this;
        switch (other.getTheEnumCase()) {
          case SUBSCRIPTIONSTATE: {
            // Copies via the raw-number setter, so an unrecognized number is carried over as is
            // instead of failing in getNumber on UNRECOGNIZED.
            setSubscriptionStateValue(other.getSubscriptionStateValue());
            break;
          }
          case TAGOBJECTTYPE: {
            setTagObjectTypeValue(other.getTagObjectTypeValue());
            break;
          }
          case INHERITANCE: {
            setInheritanceValue(other.getInheritanceValue());
            break;
          }
          case COLLISIONPOLICY: {
            setCollisionPolicyValue(other.getCollisionPolicyValue());
            break;
          }
          case TAGEXECUTIONMODE: {
            setTagExecutionModeValue(other.getTagExecutionModeValue());
            break;
          }
          case SAMPLEMODE: {
            setSampleModeValue(other.getSampleModeValue());
            break;
          }
          case TAGGROUPMODE: {
            setTagGroupModeValue(other.getTagGroupModeValue());
            break;
          }
          case TAGCREATORMODIFYTYPE: {
            setTagCreatorModifyTypeValue(other.getTagCreatorModifyTypeValue());
            break;
          }
          case MEMORYTAGVALUEPERSISTENCE: {
            setMemoryTagValuePersistenceValue(other.getMemoryTagValuePersistenceValue());
            break;
          }
          // Other message has no field set: this builder keeps its current field.
          case THEENUM_NOT_SET: {
            break;
          }
        }
        // Unknown fields from the other message are merged into this builder's own.
        this.mergeUnknownFields(other.getUnknownFields());
        onChanged();
        return this;
      }

      /**
       * Nothing is required, so a builder is always complete.
       */
      @java.lang.Override
      public final boolean isInitialized() {
        return true;
      }

      /**
       * Reads tags until the end of input; each known tag stores its varint as the raw number and
       * records its field, so when several of the nine fields arrive the last one read wins.
       */
      @java.lang.Override
      public Builder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        // A null registry is rejected up front with NullPointerException.
        if (extensionRegistry == null) {
          throw new NullPointerException();
        }
        try {
          boolean done = false;
          while (!done) {
            // readTag returns 0 at the end of input, ending the loop.
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              // Tag 8 is field 1 with varint wire type, (1 << 3) | 0; tags 16 to 72 below are
              // fields 2 to 9 in steps of 8.
              case 8: {
                // The varint is stored as read without checking it against declared values, so
                // undeclared numbers are kept and later read back as UNRECOGNIZED.
                int tmpRaw = input.readEnum();
                theEnumCase_ = 1;
                theEnum_ = tmpRaw;
                break;
              } // case 8
              case 16: {
                int tmpRaw = input.readEnum();
                theEnumCase_ = 2;
                theEnum_ = tmpRaw;
                break;
              } // case 16
              case 24: {
                int tmpRaw = input.readEnum();
                theEnumCase_ = 3;
                theEnum_ = tmpRaw;
                break;
              } // case 24
              case 32: {
                int tmpRaw = input.readEnum();
                theEnumCase_ = 4;
                theEnum_ = tmpRaw;
                break;
              } // case 32
              case 40: {
                int tmpRaw = input.readEnum();
                theEnumCase_ = 5;
                theEnum_ = tmpRaw;
                break;
              } // case 40
              case 48: {
                int tmpRaw = input.readEnum();
                theEnumCase_ = 6;
                theEnum_ = tmpRaw;
                break;
              } // case 48
              case 56: {
                int tmpRaw = input.readEnum();
                theEnumCase_ = 7;
                theEnum_ = tmpRaw;
                break;
              } // case 56
              case 64: {
                int tmpRaw = input.readEnum();
                theEnumCase_ = 8;
                theEnum_ = tmpRaw;
                break;
              } // case 64
              case 72: {
                int tmpRaw = input.readEnum();
                theEnumCase_ = 9;
                theEnum_ = tmpRaw;
                break;
              } // case 72
              // Any other tag, including a known field number sent with a different wire type
              // (e.g. tag 10 for field 1), is kept as an unknown field.
              default: {
                // parseUnknownField returns false on an end-group tag, which ends this message.
                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                  done = true; // was an endgroup tag
                }
                break;
              } // default:
            } // switch (tag)
          } // while (!done)
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          // If the parse error wraps an IOException, that IOException is thrown instead so stream
          // failures keep their original type.
          throw e.unwrapIOException();
        } finally {
          // Runs even when parsing fails, so a partially read field still counts as a change to
          // the builder.
          onChanged();
        } // finally
        return this;
      }
      /**
       * Builder copy of the oneof state, with the same 0-to-9 meaning as in the message.
       */
      private int theEnumCase_ = 0;
      private java.lang.Object theEnum_;
      public TheEnumCase
          getTheEnumCase() {
        return TheEnumCase.forNumber(
            theEnumCase_);
      }

      /**
       * Drops whichever field is active, leaving the builder in the not-set state.
       */
      public Builder clearTheEnum() {
        theEnumCase_ = 0;
        theEnum_ = null;
        onChanged();
        return this;
      }

      /**
       * No plain fields use this bitmask; it stays 0 apart from being reset in clear.
       */
      private int bitField0_;

      /**
       * <code>.common.protobuf.SubscriptionStatePB subscriptionState = 1;</code>
       */
      public boolean hasSubscriptionState() {
        // Presence test on the builder's own case number.
        return theEnumCase_ == 1;
      }
      /**
       * <code>.common.protobuf.SubscriptionStatePB subscriptionState = 1;</code>
       */
      public int getSubscriptionStateValue() {
        // Unboxes the stored number only when case 1 is active; otherwise 0.
        if (theEnumCase_ == 1) {
          return ((java.lang.Integer) theEnum_).intValue();
        }
        return 0;
      }
      /**
       * <code>.common.protobuf.SubscriptionStatePB subscriptionState = 1;</code>
       */
      public Builder setSubscriptionStateValue(int value) {
        theEnumCase_ = 1;
        theEnum_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.SubscriptionStatePB subscriptionState = 1;</code>
       */
      public SubscriptionStatePB getSubscriptionState() {
        // Decodes as the message does: null from forNumber becomes UNRECOGNIZED, and an inactive
        // field reports the number-0 constant.
        if (theEnumCase_ == 1) {
          SubscriptionStatePB result = SubscriptionStatePB.forNumber(
              (java.lang.Integer) theEnum_);
          return result == null ? SubscriptionStatePB.UNRECOGNIZED : result;
        }
        return SubscriptionStatePB.SubscriptionState_OK;
      }
      /**
       * <code>.common.protobuf.SubscriptionStatePB subscriptionState = 1;</code>
       */
      public Builder setSubscriptionState(SubscriptionStatePB value) {
        if (value == null) {
          throw new NullPointerException();
        }
        theEnumCase_ = 1;
        theEnum_ = value.getNumber();
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.SubscriptionStatePB subscriptionState = 1;</code>
       */
      public Builder clearSubscriptionState() {
        if (theEnumCase_ == 1) {
          theEnumCase_ = 0;
          theEnum_ = null;
          onChanged();
        }
        return this;
      }

      /**
       * <code>.common.protobuf.TagObjectTypePB tagObjectType = 2;</code>
       */
      public boolean hasTagObjectType() {
        // Presence test against case 2.
        return theEnumCase_ == 2;
      }
      /**
       * <code>.common.protobuf.TagObjectTypePB tagObjectType = 2;</code>
       */
      public int getTagObjectTypeValue() {
        // Raw number for case 2, otherwise 0.
        if (theEnumCase_ == 2) {
          return ((java.lang.Integer) theEnum_).intValue();
        }
        return 0;
      }
      /**
       * <code>.common.protobuf.TagObjectTypePB tagObjectType = 2;</code>
       */
      public Builder setTagObjectTypeValue(int value) {
        theEnumCase_ = 2;
        theEnum_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.TagObjectTypePB tagObjectType = 2;</code>
       */
      public TagObjectTypePB getTagObjectType() {
        // Decodes with forNumber, mapping misses to UNRECOGNIZED; inactive gives
        // TagObjectType_Unknown.
        if (theEnumCase_ == 2) {
          TagObjectTypePB result = TagObjectTypePB.forNumber(
              (java.lang.Integer) theEnum_);
          return result == null ? TagObjectTypePB.UNRECOGNIZED : result;
        }
        return TagObjectTypePB.TagObjectType_Unknown;
      }
      /**
       * <code>.common.protobuf.TagObjectTypePB tagObjectType = 2;</code>
       */
      public Builder setTagObjectType(TagObjectTypePB value) {
        if (value == null) {
          throw new NullPointerException();
        }
        theEnumCase_ = 2;
        theEnum_ = value.getNumber();
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.TagObjectTypePB tagObjectType = 2;</code>
       */
      public Builder clearTagObjectType() {
        if (theEnumCase_ == 2) {
          theEnumCase_ = 0;
          theEnum_ = null;
          onChanged();
        }
        return this;
      }

      /**
       * <code>.common.protobuf.InheritanceRelationshipPB inheritance = 3;</code>
       */
      public boolean hasInheritance() {
        // Presence test against case 3.
        return theEnumCase_ == 3;
      }
      /**
       * <code>.common.protobuf.InheritanceRelationshipPB inheritance = 3;</code>
       */
      public int getInheritanceValue() {
        // Raw number for case 3, otherwise 0.
        if (theEnumCase_ == 3) {
          return ((java.lang.Integer) theEnum_).intValue();
        }
        return 0;
      }
      /**
       * <code>.common.protobuf.InheritanceRelationshipPB inheritance = 3;</code>
       */
      public Builder setInheritanceValue(int value) {
        theEnumCase_ = 3;
        theEnum_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.InheritanceRelationshipPB inheritance = 3;</code>
       */
      public InheritanceRelationshipPB getInheritance() {
        // Decodes the raw number; unknown values become UNRECOGNIZED, inactive gives
        // Relationship_MissingTypeInfo.
        if (theEnumCase_ == 3) {
          InheritanceRelationshipPB result = InheritanceRelationshipPB.forNumber(
              (java.lang.Integer) theEnum_);
          return result == null ? InheritanceRelationshipPB.UNRECOGNIZED : result;
        }
        return InheritanceRelationshipPB.Relationship_MissingTypeInfo;
      }
      /**
       * <code>.common.protobuf.InheritanceRelationshipPB inheritance = 3;</code>
       */
      public Builder setInheritance(InheritanceRelationshipPB value) {
        if (value == null) {
          throw new NullPointerException();
        }
        theEnumCase_ = 3;
        theEnum_ = value.getNumber();
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.InheritanceRelationshipPB inheritance = 3;</code>
       */
      public Builder clearInheritance() {
        if (theEnumCase_ == 3) {
          theEnumCase_ = 0;
          theEnum_ = null;
          onChanged();
        }
        return this;
      }

      /**
       * <code>.common.protobuf.CollisionPolicyPB collisionPolicy = 4;</code>
       */
      public boolean hasCollisionPolicy() {
        // Presence test against case 4.
        return theEnumCase_ == 4;
      }
      /**
       * <code>.common.protobuf.CollisionPolicyPB collisionPolicy = 4;</code>
       */
      public int getCollisionPolicyValue() {
        // Raw number for case 4, otherwise 0.
        if (theEnumCase_ == 4) {
          return ((java.lang.Integer) theEnum_).intValue();
        }
        return 0;
      }
      /**
       * <code>.common.protobuf.CollisionPolicyPB collisionPolicy = 4;</code>
       */
      public Builder setCollisionPolicyValue(int value) {
        theEnumCase_ = 4;
        theEnum_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.CollisionPolicyPB collisionPolicy = 4;</code>
       */
      public CollisionPolicyPB getCollisionPolicy() {
        // Decodes the policy, falling back to Collision_Abort when inactive.
        if (theEnumCase_ == 4) {
          CollisionPolicyPB result = CollisionPolicyPB.forNumber(
              (java.lang.Integer) theEnum_);
          return result == null ? CollisionPolicyPB.UNRECOGNIZED : result;
        }
        return CollisionPolicyPB.Collision_Abort;
      }
      /**
       * <code>.common.protobuf.CollisionPolicyPB collisionPolicy = 4;</code>
       */
      public Builder setCollisionPolicy(CollisionPolicyPB value) {
        if (value == null) {
          throw new NullPointerException();
        }
        theEnumCase_ = 4;
        theEnum_ = value.getNumber();
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.CollisionPolicyPB collisionPolicy = 4;</code>
       */
      public Builder clearCollisionPolicy() {
        if (theEnumCase_ == 4) {
          theEnumCase_ = 0;
          theEnum_ = null;
          onChanged();
        }
        return this;
      }

      /**
       * <code>.common.protobuf.TagExecutionModePB tagExecutionMode = 5;</code>
       */
      public boolean hasTagExecutionMode() {
        // Presence test against case 5.
        return theEnumCase_ == 5;
      }
      /**
       * <code>.common.protobuf.TagExecutionModePB tagExecutionMode = 5;</code>
       */
      public int getTagExecutionModeValue() {
        // Raw number for case 5, otherwise 0.
        if (theEnumCase_ == 5) {
          return ((java.lang.Integer) theEnum_).intValue();
        }
        return 0;
      }
      /**
       * <code>.common.protobuf.TagExecutionModePB tagExecutionMode = 5;</code>
       */
      public Builder setTagExecutionModeValue(int value) {
        theEnumCase_ = 5;
        theEnum_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.TagExecutionModePB tagExecutionMode = 5;</code>
       */
      public TagExecutionModePB getTagExecutionMode() {
        // Decodes the mode; inactive gives ExecMode_EventDriven, unknown numbers UNRECOGNIZED.
        if (theEnumCase_ == 5) {
          TagExecutionModePB result = TagExecutionModePB.forNumber(
              (java.lang.Integer) theEnum_);
          return result == null ? TagExecutionModePB.UNRECOGNIZED : result;
        }
        return TagExecutionModePB.ExecMode_EventDriven;
      }
      /**
       * <code>.common.protobuf.TagExecutionModePB tagExecutionMode = 5;</code>
       */
      public Builder setTagExecutionMode(TagExecutionModePB value) {
        if (value == null) {
          throw new NullPointerException();
        }
        theEnumCase_ = 5;
        theEnum_ = value.getNumber();
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.TagExecutionModePB tagExecutionMode = 5;</code>
       */
      public Builder clearTagExecutionMode() {
        if (theEnumCase_ == 5) {
          theEnumCase_ = 0;
          theEnum_ = null;
          onChanged();
        }
        return this;
      }

      /**
       * <code>.common.protobuf.SampleModePB sampleMode = 6;</code>
       */
      public boolean hasSampleMode() {
        // Presence test against case 6.
        return theEnumCase_ == 6;
      }
      /**
       * <code>.common.protobuf.SampleModePB sampleMode = 6;</code>
       */
      public int getSampleModeValue() {
        // Raw number for case 6, otherwise 0.
        if (theEnumCase_ == 6) {
          return ((java.lang.Integer) theEnum_).intValue();
        }
        return 0;
      }
      /**
       * <code>.common.protobuf.SampleModePB sampleMode = 6;</code>
       */
      public Builder setSampleModeValue(int value) {
        theEnumCase_ = 6;
        theEnum_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.SampleModePB sampleMode = 6;</code>
       */
      public SampleModePB getSampleMode() {
        // Decodes the sample mode; inactive gives SampleMode_OnChange.
        if (theEnumCase_ == 6) {
          SampleModePB result = SampleModePB.forNumber(
              (java.lang.Integer) theEnum_);
          return result == null ? SampleModePB.UNRECOGNIZED : result;
        }
        return SampleModePB.SampleMode_OnChange;
      }
      /**
       * <code>.common.protobuf.SampleModePB sampleMode = 6;</code>
       */
      public Builder setSampleMode(SampleModePB value) {
        if (value == null) {
          throw new NullPointerException();
        }
        theEnumCase_ = 6;
        theEnum_ = value.getNumber();
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.SampleModePB sampleMode = 6;</code>
       */
      public Builder clearSampleMode() {
        if (theEnumCase_ == 6) {
          theEnumCase_ = 0;
          theEnum_ = null;
          onChanged();
        }
        return this;
      }

      /**
       * <code>.common.protobuf.TagGroupModePB tagGroupMode = 7;</code>
       */
      public boolean hasTagGroupMode() {
        // Presence test against case 7.
        return theEnumCase_ == 7;
      }
      /**
       * <code>.common.protobuf.TagGroupModePB tagGroupMode = 7;</code>
       */
      public int getTagGroupModeValue() {
        // Raw number for case 7, otherwise 0.
        if (theEnumCase_ == 7) {
          return ((java.lang.Integer) theEnum_).intValue();
        }
        return 0;
      }
      /**
       * <code>.common.protobuf.TagGroupModePB tagGroupMode = 7;</code>
       */
      public Builder setTagGroupModeValue(int value) {
        theEnumCase_ = 7;
        theEnum_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.TagGroupModePB tagGroupMode = 7;</code>
       */
      public TagGroupModePB getTagGroupMode() {
        // Decodes the group mode; inactive gives TagGroup_Direct.
        if (theEnumCase_ == 7) {
          TagGroupModePB result = TagGroupModePB.forNumber(
              (java.lang.Integer) theEnum_);
          return result == null ? TagGroupModePB.UNRECOGNIZED : result;
        }
        return TagGroupModePB.TagGroup_Direct;
      }
      /**
       * <code>.common.protobuf.TagGroupModePB tagGroupMode = 7;</code>
       */
      public Builder setTagGroupMode(TagGroupModePB value) {
        if (value == null) {
          throw new NullPointerException();
        }
        theEnumCase_ = 7;
        theEnum_ = value.getNumber();
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.TagGroupModePB tagGroupMode = 7;</code>
       */
      public Builder clearTagGroupMode() {
        if (theEnumCase_ == 7) {
          theEnumCase_ = 0;
          theEnum_ = null;
          onChanged();
        }
        return this;
      }

      /**
       * <code>.common.protobuf.TagCreatorModifyPB tagCreatorModifyType = 8;</code>
       */
      public boolean hasTagCreatorModifyType() {
        // Presence test against case 8.
        return theEnumCase_ == 8;
      }
      /**
       * <code>.common.protobuf.TagCreatorModifyPB tagCreatorModifyType = 8;</code>
       */
      public int getTagCreatorModifyTypeValue() {
        // Raw number for case 8, otherwise 0.
        if (theEnumCase_ == 8) {
          return ((java.lang.Integer) theEnum_).intValue();
        }
        return 0;
      }
      /**
       * <code>.common.protobuf.TagCreatorModifyPB tagCreatorModifyType = 8;</code>
       */
      public Builder setTagCreatorModifyTypeValue(int value) {
        theEnumCase_ = 8;
        theEnum_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.TagCreatorModifyPB tagCreatorModifyType = 8;</code>
       */
      public TagCreatorModifyPB getTagCreatorModifyType() {
        // Decodes the modify type; inactive gives TagCreatorModify_CreateImportSession.
        if (theEnumCase_ == 8) {
          TagCreatorModifyPB result = TagCreatorModifyPB.forNumber(
              (java.lang.Integer) theEnum_);
          return result == null ? TagCreatorModifyPB.UNRECOGNIZED : result;
        }
        return TagCreatorModifyPB.TagCreatorModify_CreateImportSession;
      }
      /**
       * <code>.common.protobuf.TagCreatorModifyPB tagCreatorModifyType = 8;</code>
       */
      public Builder setTagCreatorModifyType(TagCreatorModifyPB value) {
        if (value == null) {
          throw new NullPointerException();
        }
        theEnumCase_ = 8;
        theEnum_ = value.getNumber();
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.TagCreatorModifyPB tagCreatorModifyType = 8;</code>
       */
      public Builder clearTagCreatorModifyType() {
        if (theEnumCase_ == 8) {
          theEnumCase_ = 0;
          theEnum_ = null;
          onChanged();
        }
        return this;
      }

      /**
       * <code>.common.protobuf.MemoryTagValuePersistencePB memoryTagValuePersistence = 9;</code>
       */
      public boolean hasMemoryTagValuePersistence() {
        // Presence test against case 9.
        return theEnumCase_ == 9;
      }
      /**
       * <code>.common.protobuf.MemoryTagValuePersistencePB memoryTagValuePersistence = 9;</code>
       */
      public int getMemoryTagValuePersistenceValue() {
        // Raw number for case 9, otherwise 0.
        if (theEnumCase_ == 9) {
          return ((java.lang.Integer) theEnum_).intValue();
        }
        return 0;
      }
      /**
       * <code>.common.protobuf.MemoryTagValuePersistencePB memoryTagValuePersistence = 9;</code>
       */
      public Builder setMemoryTagValuePersistenceValue(int value) {
        theEnumCase_ = 9;
        theEnum_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.MemoryTagValuePersistencePB memoryTagValuePersistence = 9;</code>
       */
      public MemoryTagValuePersistencePB getMemoryTagValuePersistence() {
        // Decodes the persistence setting; inactive gives MemoryTagValuePersistence_None.
        if (theEnumCase_ == 9) {
          MemoryTagValuePersistencePB result = MemoryTagValuePersistencePB.forNumber(
              (java.lang.Integer) theEnum_);
          return result == null ? MemoryTagValuePersistencePB.UNRECOGNIZED : result;
        }
        return MemoryTagValuePersistencePB.MemoryTagValuePersistence_None;
      }
      /**
       * <code>.common.protobuf.MemoryTagValuePersistencePB memoryTagValuePersistence = 9;</code>
       */
      public Builder setMemoryTagValuePersistence(MemoryTagValuePersistencePB value) {
        if (value == null) {
          throw new NullPointerException();
        }
        theEnumCase_ = 9;
        theEnum_ = value.getNumber();
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.MemoryTagValuePersistencePB memoryTagValuePersistence = 9;</code>
       */
      public Builder clearMemoryTagValuePersistence() {
        if (theEnumCase_ == 9) {
          theEnumCase_ = 0;
          theEnum_ = null;
          onChanged();
        }
        return this;
      }
      /**
       * Replaces the builder's unknown fields wholesale through the base class.
       */
      @java.lang.Override
      public final Builder setUnknownFields(
          final com.google.protobuf.UnknownFieldSet unknownFields) {
        return super.setUnknownFields(unknownFields);
      }

      /**
       * Merges extra unknown fields into those already held.
       */
      @java.lang.Override
      public final Builder mergeUnknownFields(
          final com.google.protobuf.UnknownFieldSet unknownFields) {
        return super.mergeUnknownFields(unknownFields);
      }


      // @@protoc_insertion_point(builder_scope:common.protobuf.TagEnumPB)
    }

    // @@protoc_insertion_point(class_scope:common.protobuf.TagEnumPB)
    private static final TagEnumPB DEFAULT_INSTANCE;
    static {
      // Shared blank message with no field set; newBuilder and toBuilder compare against it by
      // identity.
      DEFAULT_INSTANCE = new TagEnumPB();
    }

    /**
     * Returns the shared blank instance, whose getters all report the number-0 constants and
     * has-methods false.
     */
    public static TagEnumPB getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Parses by feeding the input into a fresh builder; on any failure the partially built message
     * is attached to the thrown InvalidProtocolBufferException so callers can inspect what was
     * read.
     */
    private static final com.google.protobuf.Parser<TagEnumPB>
        PARSER = new com.google.protobuf.AbstractParser<TagEnumPB>() {
      @java.lang.Override
      public TagEnumPB parsePartialFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        Builder builder = newBuilder();
        try {
          builder.mergeFrom(input, extensionRegistry);
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          // Parse errors keep their type but gain the partial message.
          throw e.setUnfinishedMessage(builder.buildPartial());
        } catch (com.google.protobuf.UninitializedMessageException e) {
          // Initialization failures are converted to a parse exception carrying the partial
          // message.
          throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
        } catch (java.io.IOException e) {
          // Other IO failures are wrapped in InvalidProtocolBufferException with the partial
          // message attached.
          throw new com.google.protobuf.InvalidProtocolBufferException(e)
              .setUnfinishedMessage(builder.buildPartial());
        }
        // buildPartial is used because nothing here is required, so the initialization check would
        // add nothing.
        return builder.buildPartial();
      }
    };

    /**
     * Shared parser instance for this message type.
     */
    public static com.google.protobuf.Parser<TagEnumPB> parser() {
      return PARSER;
    }

    /**
     * Same parser, reached through an instance.
     */
    @java.lang.Override
    public com.google.protobuf.Parser<TagEnumPB> getParserForType() {
      return PARSER;
    }

    /**
     * Same shared blank instance as getDefaultInstance.
     */
    @java.lang.Override
    public TagEnumPB getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * Message descriptor for TagEnumPB, assigned once in the static block below.
   */
  private static final com.google.protobuf.Descriptors.Descriptor
    internal_static_common_protobuf_TagEnumPB_descriptor;
  /**
   * Reflection table mapping field names to accessor methods, also assigned in the static block.
   */
  private static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_common_protobuf_TagEnumPB_fieldAccessorTable;

  /**
   * File descriptor shared by every nested enum and the message; valid once the static block has
   * run.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  /**
   * Assigned exactly once, in the static initializer below.
   */
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized form of the file descriptor split into string chunks; the library rebuilds the
    // descriptor from it, and its enum and message order must agree with the indices used by the
    // getDescriptor methods above.
    String[] descriptorData = {
      "\n\037common/protobuf/tag_enums.proto\022\017commo" +
      "n.protobuf\"\335\004\n\tTagEnumPB\022A\n\021subscription" +
      "State\030\001 \001(\0162$.common.protobuf.Subscripti" +
      "onStatePBH\000\0229\n\rtagObjectType\030\002 \001(\0162 .com" +
      "mon.protobuf.TagObjectTypePBH\000\022A\n\013inheri" +
      "tance\030\003 \001(\0162*.common.protobuf.Inheritanc" +
      "eRelationshipPBH\000\022=\n\017collisionPolicy\030\004 \001" +
      "(\0162\".common.protobuf.CollisionPolicyPBH\000" +
      "\022?\n\020tagExecutionMode\030\005 \001(\0162#.common.prot" +
      "obuf.TagExecutionModePBH\000\0223\n\nsampleMode\030" +
      "\006 \001(\0162\035.common.protobuf.SampleModePBH\000\0227" +
      "\n\014tagGroupMode\030\007 \001(\0162\037.common.protobuf.Ta" +
      "gGroupModePBH\000\022C\n\024tagCreatorModifyType\030\010" +
      " \001(\0162#.common.protobuf.TagCreatorModifyP" +
      "BH\000\022Q\n\031memoryTagValuePersistence\030\t \001(\0162," +
      ".common.protobuf.MemoryTagValuePersisten" +
      "cePBH\000B\t\n\007theEnum*}\n\023SubscriptionStatePB\022" +
      "\030\n\024SubscriptionState_OK\020\000\022)\n%Subscriptio" +
      "nState_UnknownSubscription\020\001\022!\n\035Subscrip" +
      "tionState_CRCMismatch\020\002*\211\002\n\017TagObjectTyp" +
      "ePB\022\031\n\025TagObjectType_Unknown\020\000\022\032\n\026TagObj" +
      "ectType_Property\020\001\022\026\n\022TagObjectType_Node" +
      "\020\002\022\030\n\024TagObjectType_Folder\020\003\022\033\n\027TagObjec" +
      "tType_AtomicTag\020\004\022\035\n\031TagObjectType_UdtIn" +
      "stance\020\005\022\031\n\025TagObjectType_UdtType\020\006\022\032\n\026" +
      "TagObjectType_TagModel\020\007\022\032\n\026TagObjectTyp" +
      "e_Provider\020\010*\343\001\n\031InheritanceRelationsh" +
      "ipPB\022 \n\034Relationship_MissingTypeInfo\020\000\022\025" +
      "\n\021Relationship_None\020\001\022\025\n\021Relationship_Sa" +
      "me\020\002\022 \n\034Relationship_DirectSuperType\020\003\022\032" +
      "\n\026Relationship_SuperType\020\004\022\036\n\032Relationsh" +
      "ip_DirectSubType\020\005\022\030\n\024Relationship_SubTy" +
      "pe\020\006*\213\001\n\021CollisionPolicyPB\022\023\n\017Collision_" +
      "Abort\020\000\022\027\n\023Collision_Overwrite\020\001\022\024\n\020Coll" +
      "ision_Rename\020\002\022\024\n\020Collision_Ignore\020\003\022\034\n" +
      "\030Collision_MergeOverwrite\020\004*a\n\022TagExecut" +
      "ionModePB\022\030\n\024ExecMode_EventDriven\020\000\022\026\n\022E" +
      "xecMode_FixedRate\020\001\022\031\n\025ExecMode_TagGroup" +
      "Rate\020\002*Y\n\014SampleModePB\022\027\n\023SampleMode_OnCh" +
      "ange\020\000\022\027\n\023SampleMode_Periodic\020\001\022\027\n\023Sample" +
      "Mode_TagGroup\020\002*O\n\016TagGroupModePB\022\023\n\017Tag" +
      "Group_Direct\020\000\022\023\n\017TagGroup_Driven\020\001\022\023\n\017T" +
      "agGroup_Leased\020\002*\302\002\n\022TagCreatorModifyPB\022" +
      "(\n$TagCreatorModify_CreateImportSession\020" +
      "\000\022%\n!TagCreatorModify_CreateOpcSession\020\001\022" +
      "\031\n\025TagCreatorModify_Move\020\002\022\031\n\025TagCreator" +
      "Modify_Edit\020\003\022\033\n\027TagCreatorModify_Delete" +
      "\020\004\022\033\n\027TagCreatorModify_Commit\020\005\022$\n TagCre" +
      "atorModify_CollisionPolicy\020\006\022$\n TagCreat" +
      "orModify_RetrieveForEdit\020\007\022\037\n\033TagCreator" +
      "Modify_SessionEnd\020\010*\270\001\n\033MemoryTagValuePe" +
      "rsistencePB\022\"\n\036MemoryTagValuePersistence" +
      "_None\020\000\022&\n\"MemoryTagValuePersistence_Dat" +
      "abase\020\001\022$\n MemoryTagValuePersistence_Mem" +
      "ory\020\002\022\'\n#MemoryTagValuePersistence_Inher" +
      "ited\020\003B<\n+com.garvozo.ignitio" +
      "n.common.protocolbuffersB\rTagEnumsProtob" +
      "\006proto3"
    };
    // Builds the file descriptor with an empty dependency array, so this file relies on no other
    // descriptor files.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
        });
    // The only message type is taken at position 0 of the file's message list.
    internal_static_common_protobuf_TagEnumPB_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // Each name is the stem of accessor methods, e.g. SampleMode for getSampleMode and
    // setSampleMode, with TheEnum for the one-of group; the library finds methods by these names,
    // so renaming one breaks reflective access.
    internal_static_common_protobuf_TagEnumPB_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_common_protobuf_TagEnumPB_descriptor,
        new java.lang.String[] { "SubscriptionState", "TagObjectType", "Inheritance", "CollisionPolicy", "TagExecutionMode", "SampleMode", "TagGroupMode", "TagCreatorModifyType", "MemoryTagValuePersistence", "TheEnum", });
  }

  // @@protoc_insertion_point(outer_class_scope)
}
