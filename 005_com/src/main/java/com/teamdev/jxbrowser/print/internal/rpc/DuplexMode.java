package com.teamdev.jxbrowser.print.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.deps.com.google.protobuf.ProtocolMessageEnum;
import com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion;

/**
 * Protobuf enum {@code DuplexMode}
 */
public enum DuplexMode
    implements ProtocolMessageEnum {
    /**
     * <pre>
     * How to print the document in a duplex fashion.
     * </pre>
     *
     * <code>DUPLEX_MODE_UNSPECIFIED = 0;</code>
     */
    DUPLEX_MODE_UNSPECIFIED(0),
    /**
     * <pre>
     * Keep the same as system default.
     * </pre>
     *
     * <code>DUPLEX_MODE_UNKNOWN = 1;</code>
     */
    DUPLEX_MODE_UNKNOWN(1),
    /**
     * <pre>
     * Single-sided
     * </pre>
     *
     * <code>SIMPLEX = 2;</code>
     */
    SIMPLEX(2),
    /**
     * <pre>
     * Double-sided (long edge)
     * </pre>
     *
     * <code>LONG_EDGE = 3;</code>
     */
    LONG_EDGE(3),
    /**
     * <pre>
     * Double-sided (short edge)
     * </pre>
     *
     * <code>SHORT_EDGE = 4;</code>
     */
    SHORT_EDGE(4),
    /**
     * Sentinel for wire numbers this enum does not declare; it has no number or descriptor, so
     * getNumber and getValueDescriptor throw for it.
     */
    UNRECOGNIZED(-1),
    ;

    /**
     * <pre>
     * How to print the document in a duplex fashion.
     * </pre>
     *
     * <code>DUPLEX_MODE_UNSPECIFIED = 0;</code>
     */
    public static final int DUPLEX_MODE_UNSPECIFIED_VALUE = 0;
    /**
     * <pre>
     * Keep the same as system default.
     * </pre>
     *
     * <code>DUPLEX_MODE_UNKNOWN = 1;</code>
     */
    public static final int DUPLEX_MODE_UNKNOWN_VALUE = 1;
    /**
     * <pre>
     * Single-sided
     * </pre>
     *
     * <code>SIMPLEX = 2;</code>
     */
    public static final int SIMPLEX_VALUE = 2;
    /**
     * <pre>
     * Double-sided (long edge)
     * </pre>
     *
     * <code>LONG_EDGE = 3;</code>
     */
    public static final int LONG_EDGE_VALUE = 3;
    /**
     * <pre>
     * Double-sided (short edge)
     * </pre>
     *
     * <code>SHORT_EDGE = 4;</code>
     */
    public static final int SHORT_EDGE_VALUE = 4;

    static {
        // Runs at class load and fails it if the protobuf runtime does not accept code generated
        // for version 4.33.2.
        RuntimeVersion.validateProtobufGencodeVersion(
                RuntimeVersion.RuntimeDomain.PUBLIC, 4, 33, 2, "", "DuplexMode");
    }

    public final int getNumber() {
        if (this == UNRECOGNIZED) {
            // UNRECOGNIZED holds -1 only as a marker, so its number is refused instead of
            // returned.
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
    public static DuplexMode valueOf(int value) {
        return forNumber(value);
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     */
    public static DuplexMode forNumber(int value) {
        switch (value) {
            case 0:
                return DUPLEX_MODE_UNSPECIFIED;
            case 1:
                return DUPLEX_MODE_UNKNOWN;
            case 2:
                return SIMPLEX;
            case 3:
                return LONG_EDGE;
            case 4:
                return SHORT_EDGE;
            default:
                // Returns null, not UNRECOGNIZED, for numbers outside 0 to 4, so callers must
                // handle null.
                return null;
        }
    }

    public static com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<DuplexMode>
    internalGetValueMap() {
        return internalValueMap;
    }

    private static final com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<
            DuplexMode> internalValueMap =
            new com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<DuplexMode>() {
                public DuplexMode findValueByNumber(int number) {
                    return DuplexMode.forNumber(number);
                }
            };

    public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor
    getValueDescriptor() {
        if (this == UNRECOGNIZED) {
            throw new IllegalStateException(
                    "Can't get the descriptor of an unrecognized enum value.");
        }
        // The descriptor's value list is indexed by ordinal, so declaration order must match the
        // order in the proto descriptor.
        return getDescriptor().getValues().get(ordinal());
    }

    public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumDescriptor
    getDescriptorForType() {
        return getDescriptor();
    }

    public static com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumDescriptor
    getDescriptor() {
        return DuplexModeProto.getDescriptor().getEnumTypes().get(0);
    }

    private static final DuplexMode[] VALUES = values();

    public static DuplexMode valueOf(
            com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
        if (desc.getType() != getDescriptor()) {
            throw new IllegalArgumentException(
                    "EnumValueDescriptor is not for this type.");
        }
        if (desc.getIndex() == -1) {
            return UNRECOGNIZED;
        }
        // The descriptor index is used as an ordinal into VALUES, for example index 2 gives
        // SIMPLEX.
        return VALUES[desc.getIndex()];
    }

    private final int value;

    private DuplexMode(int value) {
        this.value = value;
    }

    public com.teamdev.jxbrowser.print.DuplexMode toPublic() {
        // The public enum must have exactly 4 constants; if one is added or removed, this throws
        // before the switch rather than silently mapping a new constant to nothing.
        if (com.teamdev.jxbrowser.print.DuplexMode.class.getEnumConstants().length != 4) {
            throw new IllegalStateException(
                    "Enum value count mismatch. " +
                    "Expected 4 but found " + com.teamdev.jxbrowser.print.DuplexMode.class
                            .getEnumConstants().length
            );
        }
        // DUPLEX_MODE_UNSPECIFIED and UNRECOGNIZED have no public counterpart, so they fall to the
        // default branch and throw.
        switch (this) {
            case DUPLEX_MODE_UNKNOWN:
                return com.teamdev.jxbrowser.print.DuplexMode.UNKNOWN;
            case SIMPLEX:
                return com.teamdev.jxbrowser.print.DuplexMode.SIMPLEX;
            case LONG_EDGE:
                return com.teamdev.jxbrowser.print.DuplexMode.LONG_EDGE;
            case SHORT_EDGE:
                return com.teamdev.jxbrowser.print.DuplexMode.SHORT_EDGE;
            default:
                throw new IllegalStateException("Unknown enum value: " + this);
        }
    }

    public static DuplexMode fromPublic(com.teamdev.jxbrowser.print.DuplexMode publicEnum) {
        Preconditions.checkNotNull(publicEnum);
        // The same count guard as toPublic, checked against the argument's own enum class, so a
        // changed public enum fails here too.
        if (publicEnum.getClass().getEnumConstants().length != 4) {
            throw new IllegalStateException(
                    "Enum value count mismatch. " +
                    "Expected 4 but found " + publicEnum.getClass().getEnumConstants().length
            );
        }
        // No public constant maps to DUPLEX_MODE_UNSPECIFIED; UNKNOWN maps to DUPLEX_MODE_UNKNOWN
        // (wire 1), not to 0.
        switch (publicEnum) {
            case UNKNOWN:
                return DUPLEX_MODE_UNKNOWN;
            case SIMPLEX:
                return SIMPLEX;
            case LONG_EDGE:
                return LONG_EDGE;
            case SHORT_EDGE:
                return SHORT_EDGE;
            default:
                throw new IllegalStateException("Unable to convert from: " + publicEnum);
        }
    }
}
