package com.teamdev.jxbrowser.print.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.deps.com.google.protobuf.ProtocolMessageEnum;
import com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion;

/**
 * The orientation of a printed document.
 *
 * <pre>
 * Protobuf enum {@code Orientation}
 * </pre>
 */
public enum Orientation
    implements ProtocolMessageEnum {
    /**
     * <pre>
     * To get the document orientation based on paper size automatically.
     * </pre>
     *
     * <code>ORIENTATION_UNSPECIFIED = 0;</code>
     */
    ORIENTATION_UNSPECIFIED(0),
    /**
     * <pre>
     * Horizontal orientation
     * </pre>
     *
     * <code>LANDSCAPE = 1;</code>
     */
    LANDSCAPE(1),
    /**
     * <pre>
     * Vertical orientation
     * </pre>
     *
     * <code>PORTRAIT = 2;</code>
     */
    PORTRAIT(2),
    /**
     * Sentinel for wire numbers this enum does not declare; getNumber and getValueDescriptor throw
     * for it.
     */
    UNRECOGNIZED(-1),
    ;

    /**
     * <pre>
     * To get the document orientation based on paper size automatically.
     * </pre>
     *
     * <code>ORIENTATION_UNSPECIFIED = 0;</code>
     */
    public static final int ORIENTATION_UNSPECIFIED_VALUE = 0;
    /**
     * <pre>
     * Horizontal orientation
     * </pre>
     *
     * <code>LANDSCAPE = 1;</code>
     */
    public static final int LANDSCAPE_VALUE = 1;
    /**
     * <pre>
     * Vertical orientation
     * </pre>
     *
     * <code>PORTRAIT = 2;</code>
     */
    public static final int PORTRAIT_VALUE = 2;

    static {
        // Fails class loading if the protobuf runtime rejects code generated for version 4.33.2.
        RuntimeVersion.validateProtobufGencodeVersion(
                RuntimeVersion.RuntimeDomain.PUBLIC, 4, 33, 2, "", "Orientation");
    }

    public final int getNumber() {
        if (this == UNRECOGNIZED) {
            // UNRECOGNIZED has no real wire number, so asking for one throws.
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
    public static Orientation valueOf(int value) {
        return forNumber(value);
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     */
    public static Orientation forNumber(int value) {
        switch (value) {
            case 0:
                return ORIENTATION_UNSPECIFIED;
            case 1:
                return LANDSCAPE;
            case 2:
                return PORTRAIT;
            default:
                // Returns null, not UNRECOGNIZED, for numbers other than 0, 1 or 2.
                return null;
        }
    }

    public static com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<Orientation>
    internalGetValueMap() {
        return internalValueMap;
    }

    private static final com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<
            Orientation> internalValueMap =
            new com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<Orientation>() {
                public Orientation findValueByNumber(int number) {
                    return Orientation.forNumber(number);
                }
            };

    public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor
    getValueDescriptor() {
        if (this == UNRECOGNIZED) {
            throw new IllegalStateException(
                    "Can't get the descriptor of an unrecognized enum value.");
        }
        // The ordinal indexes the descriptor's values, so declaration order must match the proto
        // descriptor.
        return getDescriptor().getValues().get(ordinal());
    }

    public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumDescriptor
    getDescriptorForType() {
        return getDescriptor();
    }

    public static com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumDescriptor
    getDescriptor() {
        return OrientationProto.getDescriptor().getEnumTypes().get(0);
    }

    private static final Orientation[] VALUES = values();

    public static Orientation valueOf(
            com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
        if (desc.getType() != getDescriptor()) {
            throw new IllegalArgumentException(
                    "EnumValueDescriptor is not for this type.");
        }
        if (desc.getIndex() == -1) {
            return UNRECOGNIZED;
        }
        // The descriptor index is used as an ordinal, for example index 2 gives PORTRAIT.
        return VALUES[desc.getIndex()];
    }

    private final int value;

    private Orientation(int value) {
        this.value = value;
    }

    public com.teamdev.jxbrowser.print.Orientation toPublic() {
        // The public enum must have exactly 2 constants; any change there throws here before
        // mapping.
        if (com.teamdev.jxbrowser.print.Orientation.class.getEnumConstants().length != 2) {
            throw new IllegalStateException(
                    "Enum value count mismatch. " +
                    "Expected 2 but found " + com.teamdev.jxbrowser.print.Orientation.class
                            .getEnumConstants().length
            );
        }
        // ORIENTATION_UNSPECIFIED and UNRECOGNIZED have no public counterpart and throw through
        // the default branch.
        switch (this) {
            case LANDSCAPE:
                return com.teamdev.jxbrowser.print.Orientation.LANDSCAPE;
            case PORTRAIT:
                return com.teamdev.jxbrowser.print.Orientation.PORTRAIT;
            default:
                throw new IllegalStateException("Unknown enum value: " + this);
        }
    }

    public static Orientation fromPublic(com.teamdev.jxbrowser.print.Orientation publicEnum) {
        Preconditions.checkNotNull(publicEnum);
        // The same count guard as toPublic, taken from the argument's own enum class.
        if (publicEnum.getClass().getEnumConstants().length != 2) {
            throw new IllegalStateException(
                    "Enum value count mismatch. " +
                    "Expected 2 but found " + publicEnum.getClass().getEnumConstants().length
            );
        }
        // No public constant maps to ORIENTATION_UNSPECIFIED, so this method returns only
        // LANDSCAPE or PORTRAIT.
        switch (publicEnum) {
            case LANDSCAPE:
                return LANDSCAPE;
            case PORTRAIT:
                return PORTRAIT;
            default:
                throw new IllegalStateException("Unable to convert from: " + publicEnum);
        }
    }
}
