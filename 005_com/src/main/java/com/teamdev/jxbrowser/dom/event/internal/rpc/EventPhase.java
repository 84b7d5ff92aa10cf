/*
 * Translates DOM event phases between protobuf wire numbers, protobuf descriptors and the public
 * EventPhase enum. forNumber and the internal value map turn wire numbers into constants, while
 * getNumber and getValueDescriptor go the other way and reject UNRECOGNIZED. toPublic and
 * fromPublic convert to and from the public enum, which has no counterpart for
 * EVENT_PHASE_UNSPECIFIED or UNRECOGNIZED. Both conversions first check that the public enum has
 * exactly three constants, so a change to it fails with an exception instead of mapping silently.
 */
package com.teamdev.jxbrowser.dom.event.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;

/**
 * <pre>
 * Represents DOM event phases.
 * </pre>
 *
 * Protobuf enum {@code rpc.dom.EventPhase}
 */
public enum EventPhase
        implements com.teamdev.jxbrowser.deps.com.google.protobuf.ProtocolMessageEnum {
    /**
     * <code>EVENT_PHASE_UNSPECIFIED = 0;</code>
     */
    EVENT_PHASE_UNSPECIFIED(0),
    /**
     * <code>CAPTURING_PHASE = 1;</code>
     */
    CAPTURING_PHASE(1),
    /**
     * <code>AT_TARGET = 2;</code>
     */
    AT_TARGET(2),
    /**
     * <code>BUBBLING_PHASE = 3;</code>
     */
    BUBBLING_PHASE(3),
    /**
     * UNRECOGNIZED carries -1, which is not a wire number, so getNumber and getValueDescriptor
     * both throw for it.
     */
    UNRECOGNIZED(-1),
    ;

    static {
        // Runs when the enum class is initialized, so a protobuf runtime that rejects this
        // generated-code version fails before any constant can be used.
        com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion.validateProtobufGencodeVersion(
                com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion.RuntimeDomain.PUBLIC,
                /* major= */ 4,
                /* minor= */ 33,
                /* patch= */ 2,
                /* suffix= */ "",
                "EventPhase");
    }

    /**
     * <code>EVENT_PHASE_UNSPECIFIED = 0;</code>
     */
    public static final int EVENT_PHASE_UNSPECIFIED_VALUE = 0;
    /**
     * <code>CAPTURING_PHASE = 1;</code>
     */
    public static final int CAPTURING_PHASE_VALUE = 1;
    /**
     * <code>AT_TARGET = 2;</code>
     */
    public static final int AT_TARGET_VALUE = 2;
    /**
     * <code>BUBBLING_PHASE = 3;</code>
     */
    public static final int BUBBLING_PHASE_VALUE = 3;


    /**
     * Returns the wire value stored by the constructor, for example 3 for BUBBLING_PHASE;
     * UNRECOGNIZED throws instead of leaking -1 onto the wire.
     */
    public final int getNumber() {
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
    public static EventPhase valueOf(int value) {
        return forNumber(value);
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     */
    public static EventPhase forNumber(int value) {
        // Unknown numbers give null rather than UNRECOGNIZED: 2 gives AT_TARGET, but 4 or -1 give
        // null, so callers must handle null.
        switch (value) {
            case 0:
                return EVENT_PHASE_UNSPECIFIED;
            case 1:
                return CAPTURING_PHASE;
            case 2:
                return AT_TARGET;
            case 3:
                return BUBBLING_PHASE;
            default:
                return null;
        }
    }

    public static com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<EventPhase>
    internalGetValueMap() {
        return internalValueMap;
    }

    /**
     * Delegates to forNumber, so lookups through this map follow the same null rule for unknown
     * numbers.
     */
    private static final com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<
            EventPhase> internalValueMap =
            new com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<EventPhase>() {
                public EventPhase findValueByNumber(int number) {
                    return EventPhase.forNumber(number);
                }
            };

    public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor
    getValueDescriptor() {
        if (this == UNRECOGNIZED) {
            throw new java.lang.IllegalStateException(
                    "Can't get the descriptor of an unrecognized enum value.");
        }
        // Depends on declaration order matching descriptor order: AT_TARGET has ordinal 2 and
        // resolves to descriptor value index 2.
        return getDescriptor().getValues().get(ordinal());
    }

    public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumDescriptor
    getDescriptorForType() {
        return getDescriptor();
    }

    public static final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumDescriptor
    getDescriptor() {
        return EventPhaseProto.getDescriptor().getEnumTypes().get(0);
    }

    /**
     * Cached once because values() returns a fresh copy of the array on each call.
     */
    private static final EventPhase[] VALUES = values();

    public static EventPhase valueOf(
            com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
        // A value descriptor that belongs to another enum type is rejected, so its index is never
        // used against VALUES.
        if (desc.getType() != getDescriptor()) {
            throw new java.lang.IllegalArgumentException(
                    "EnumValueDescriptor is not for this type.");
        }
        // Index -1 maps to UNRECOGNIZED; any other index is used as an ordinal, so index 3 gives
        // BUBBLING_PHASE.
        if (desc.getIndex() == -1) {
            return UNRECOGNIZED;
        }
        return VALUES[desc.getIndex()];
    }

    private final int value;

    private EventPhase(int value) {
        this.value = value;
    }

    /**
     * Convert this object to {@code com.teamdev.jxbrowser.dom.event.EventPhase}
     */
    public com.teamdev.jxbrowser.dom.event.EventPhase toPublic() {
        // Guards the switch below: if the public enum gains or loses a constant, conversion fails
        // here rather than mapping to the wrong phase.
        if (com.teamdev.jxbrowser.dom.event.EventPhase.class.getEnumConstants()
                .length != 3) {
            throw new java.lang.IllegalStateException(
                    "Enum value count mismatch. Expected 3 but found "
                            + com.teamdev.jxbrowser.dom.event.EventPhase.class.getEnumConstants()
                            .length);
        }

        // Ordinals 1 to 3 equal the wire values of the three real phases; ordinal 0
        // (EVENT_PHASE_UNSPECIFIED) and ordinal 4 (UNRECOGNIZED) have no public counterpart and
        // throw.
        switch (ordinal()) {
            case 1:
                return com.teamdev.jxbrowser.dom.event.EventPhase.CAPTURING_PHASE;
            case 2:
                return com.teamdev.jxbrowser.dom.event.EventPhase.AT_TARGET;
            case 3:
                return com.teamdev.jxbrowser.dom.event.EventPhase.BUBBLING_PHASE;
            default:
                throw new IllegalStateException("Unknown enum value: " + this);
        }

    }

    /**
     * Create {@code EventPhase} from public value
     */
    public static EventPhase fromPublic(
            com.teamdev.jxbrowser.dom.event.EventPhase publicEnum) {
        // A null argument fails here with NullPointerException before the count check reads its
        // class.
        Preconditions.checkNotNull(publicEnum);

        if (publicEnum.getClass().getEnumConstants().length != 3) {
            throw new java.lang.IllegalStateException(
                    "Enum value count mismatch. Expected 3 but found "
                            + publicEnum.getClass().getEnumConstants().length);
        }

        // Each public constant maps to the internal constant of the same name; the default branch
        // only catches constants outside these three.
        switch (publicEnum) {
            case CAPTURING_PHASE:
                return CAPTURING_PHASE;
            case AT_TARGET:
                return AT_TARGET;
            case BUBBLING_PHASE:
                return BUBBLING_PHASE;
            default:
                throw new IllegalStateException("Unable to convert from: " + publicEnum);
        }
    }
}
