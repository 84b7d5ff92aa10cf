/*
 * Maps the wire form of a node-relative position between its protobuf numbers, its protobuf
 * descriptor entries and the public DocumentPosition enum. Incoming numbers go through forNumber
 * (directly or via the value map) and come back as an entry or null. Descriptors go through
 * valueOf, and toPublic/fromPublic translate to and from the public API. The real entries carry
 * the powers of two 1 to 32, plus 0 for an unset value. Declaration order must match the
 * descriptor's value order, because descriptor lookups index by ordinal.
 */
package com.teamdev.jxbrowser.dom.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion;

/**
 * <pre>
 * Represents a position of one node relative to another.
 * </pre>
 */
public enum DocumentPosition implements com.teamdev.jxbrowser.deps.com.google.protobuf.ProtocolMessageEnum {
    /**
     * <code>DOCUMENT_POSITION_UNSPECIFIED = 0;</code>
     */
    DOCUMENT_POSITION_UNSPECIFIED(0),
    /**
     * <code>DISCONNECTED = 1;</code>
     */
    DISCONNECTED(1),
    /**
     * <code>PRECEDING = 2;</code>
     */
    PRECEDING(2),
    /**
     * <code>FOLLOWING = 4;</code>
     */
    FOLLOWING(4),
    /**
     * <code>CONTAINS = 8;</code>
     */
    CONTAINS(8),
    /**
     * <code>CONTAINED_BY = 16;</code>
     */
    CONTAINED_BY(16),
    /**
     * <code>IMPLEMENTATION_SPECIFIC = 32;</code>
     */
    IMPLEMENTATION_SPECIFIC(32),
    /**
     * Holds -1 only as a marker: forNumber never yields it, and only valueOf with a descriptor of
     * index -1 returns it. Declaring it last keeps ordinals 0 to 6 of the real entries equal to
     * their descriptor indexes.
     */
    UNRECOGNIZED(-1),
    ;

    /**
     * <code>DOCUMENT_POSITION_UNSPECIFIED = 0;</code>
     */
    public static final int DOCUMENT_POSITION_UNSPECIFIED_VALUE = 0;
    /**
     * <code>DISCONNECTED = 1;</code>
     */
    public static final int DISCONNECTED_VALUE = 1;
    /**
     * <code>PRECEDING = 2;</code>
     */
    public static final int PRECEDING_VALUE = 2;
    /**
     * <code>FOLLOWING = 4;</code>
     */
    public static final int FOLLOWING_VALUE = 4;
    /**
     * <code>CONTAINS = 8;</code>
     */
    public static final int CONTAINS_VALUE = 8;
    /**
     * <code>CONTAINED_BY = 16;</code>
     */
    public static final int CONTAINED_BY_VALUE = 16;
    /**
     * <code>IMPLEMENTATION_SPECIFIC = 32;</code>
     */
    public static final int IMPLEMENTATION_SPECIFIC_VALUE = 32;

    static {
      // Runs once at class initialization and asks the protobuf runtime to accept the version
      // numbers passed here for this type; if it throws, the enum class fails to initialize.
      RuntimeVersion.validateProtobufGencodeVersion(RuntimeVersion.RuntimeDomain.PUBLIC, 4, 33, 2, "",
          "DocumentPosition");
    }

    public final int getNumber() {
      // UNRECOGNIZED has no wire number of its own, so it is refused here rather than leaking -1
      // onto the wire.
      if (this == UNRECOGNIZED) {
        throw new java.lang.IllegalArgumentException(
            "Can't get the number of an unknown enum value.");
      }
      return value;
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @java.lang.Deprecated
    public static DocumentPosition valueOf(int value) {
      // Same result as forNumber, including null for unknown numbers.
      return forNumber(value);
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     */
    public static DocumentPosition forNumber(int value) {
      // Matches exact numbers only, so gaps such as 3 or 5, a combined value such as 6 (2 | 4),
      // and -1 all return null rather than UNRECOGNIZED.
      switch (value) {
        case 0: return DOCUMENT_POSITION_UNSPECIFIED;
        case 1: return DISCONNECTED;
        case 2: return PRECEDING;
        case 4: return FOLLOWING;
        case 8: return CONTAINS;
        case 16: return CONTAINED_BY;
        case 32: return IMPLEMENTATION_SPECIFIC;
        default: return null;
      }
    }

    public static com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<DocumentPosition>
        internalGetValueMap() {
      // Gives protobuf a number-to-entry lookup backed by the static map below.
      return internalValueMap;
    }
    private static final com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<
        DocumentPosition> internalValueMap =
          new com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<DocumentPosition>() {
            // Delegates to forNumber, so unknown numbers also map to null here.
            public DocumentPosition findValueByNumber(int number) {
              return DocumentPosition.forNumber(number);
            }
          };

    public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      // UNRECOGNIZED has no descriptor entry; without this check its ordinal 7 would index past
      // the seven descriptor values.
      if (this == UNRECOGNIZED) {
        throw new java.lang.IllegalStateException(
            "Can't get the descriptor of an unrecognized enum value.");
      }
      // Indexes by ordinal, not by number: FOLLOWING has number 4 but ordinal 3, so it fetches
      // descriptor value 3.
      return getDescriptor().getValues().get(ordinal());
    }
    public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    public static com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptor() {
      // Takes the first enum type declared in the DocumentPositionProto file descriptor, so this
      // enum must stay first there.
      return com.teamdev.jxbrowser.dom.internal.rpc.DocumentPositionProto.getDescriptor().getEnumTypes().get(0);
    }

    /**
     * Cached once because values() returns a fresh array copy on every call; valueOf indexes it by
     * descriptor index.
     */
    private static final DocumentPosition[] VALUES = values();

    public static DocumentPosition valueOf(
        com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
      // Compares by identity, so a descriptor of any other enum type is rejected even if its
      // values look alike.
      if (desc.getType() != getDescriptor()) {
        throw new java.lang.IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      if (desc.getIndex() == -1) {
        return UNRECOGNIZED;
      }
      // Relies on descriptor index equal to ordinal, for example index 2 yields PRECEDING.
      return VALUES[desc.getIndex()];
    }

    private final int value;

    DocumentPosition(int value) {
      this.value = value;
    }

  /**
   * Converts this enum to its public analog.
   */
  public com.teamdev.jxbrowser.dom.DocumentPosition toPublic() {
    // Rejects the call whenever the public enum no longer has exactly 6 constants, before this
    // value is even looked at.
    if (com.teamdev.jxbrowser.dom.DocumentPosition.class.getEnumConstants().length != 6) {
      throw new IllegalStateException("Enum value count mismatch. Expected 6 but found " + com.teamdev.jxbrowser.dom.DocumentPosition.class.getEnumConstants().length);
    }

    // Switches on ordinal: CONTAINS has ordinal 4 (number 8) and maps to public CONTAINS. Ordinal
    // 0 (DOCUMENT_POSITION_UNSPECIFIED) and ordinal 7 (UNRECOGNIZED) have no case.
    switch (ordinal()) {
          case 1: return com.teamdev.jxbrowser.dom.DocumentPosition.DISCONNECTED;
          case 2: return com.teamdev.jxbrowser.dom.DocumentPosition.PRECEDING;
          case 3: return com.teamdev.jxbrowser.dom.DocumentPosition.FOLLOWING;
          case 4: return com.teamdev.jxbrowser.dom.DocumentPosition.CONTAINS;
          case 5: return com.teamdev.jxbrowser.dom.DocumentPosition.CONTAINED_BY;
          case 6: return com.teamdev.jxbrowser.dom.DocumentPosition.IMPLEMENTATION_SPECIFIC;
    }

    // Reached for DOCUMENT_POSITION_UNSPECIFIED and UNRECOGNIZED, which have no public
    // counterpart.
    throw new IllegalStateException("Unknown enum value: " + this);
  }

  /**
   * Converts the given public enum to the internal representation.
   */
  public static DocumentPosition fromPublic(com.teamdev.jxbrowser.dom.DocumentPosition publicEnum) {
    // A null argument fails here with NullPointerException instead of inside the switch.
    Preconditions.checkNotNull(publicEnum);

    if (publicEnum.getClass().getEnumConstants().length != 6) {
      throw new IllegalStateException("Enum value count mismatch. Expected 6 but found " + publicEnum.getClass().getEnumConstants().length);
    }

    // Each of the 6 public constants maps to the same-named entry, so fromPublic(x.toPublic())
    // returns x for every mappable entry.
    switch(publicEnum) {
          case DISCONNECTED: return DocumentPosition.DISCONNECTED;
          case PRECEDING: return DocumentPosition.PRECEDING;
          case FOLLOWING: return DocumentPosition.FOLLOWING;
          case CONTAINS: return DocumentPosition.CONTAINS;
          case CONTAINED_BY: return DocumentPosition.CONTAINED_BY;
          case IMPLEMENTATION_SPECIFIC: return DocumentPosition.IMPLEMENTATION_SPECIFIC;
    }

    // Reached only when the public constant matches no case above.
    throw new IllegalStateException("Unable to convert from: " + publicEnum);
  }
  }
