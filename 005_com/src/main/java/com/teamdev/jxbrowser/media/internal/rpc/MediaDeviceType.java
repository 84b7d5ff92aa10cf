/*
 * Maps media device kinds between protobuf wire numbers, protobuf descriptors and the public
 * com.teamdev.jxbrowser.media.MediaDeviceType enum. Numbers come in through forNumber, directly or
 * through internalValueMap, and go out through getNumber. Descriptors come in through
 * valueOf(EnumValueDescriptor) and go out through getValueDescriptor, and both rely on the
 * constants being declared in the same order as the values of the descriptor taken from
 * MediaDeviceTypeProto. toPublic and fromPublic convert to and from the public enum after checking
 * that it still has exactly three constants. MEDIA_DEVICE_TYPE_UNSPECIFIED and UNRECOGNIZED have
 * no public counterpart.
 */
package com.teamdev.jxbrowser.media.internal.rpc;

/**
 * <pre>
 * Possible types of media devices.
 * </pre>
 */
public enum MediaDeviceType
        implements com.teamdev.jxbrowser.deps.com.google.protobuf.ProtocolMessageEnum {
    /**
     * <code>MEDIA_DEVICE_TYPE_UNSPECIFIED = 0;</code>
     */
    MEDIA_DEVICE_TYPE_UNSPECIFIED(0),
    /**
     * <code>MEDIA_DEVICE_TYPE_UNKNOWN = 1;</code>
     */
    MEDIA_DEVICE_TYPE_UNKNOWN(1),
    /**
     * <code>AUDIO_DEVICE = 2;</code>
     */
    AUDIO_DEVICE(2),
    /**
     * <code>VIDEO_DEVICE = 3;</code>
     */
    VIDEO_DEVICE(3),
    /**
     * Returned only by valueOf(EnumValueDescriptor) for a descriptor index of -1. getNumber and
     * getValueDescriptor both throw for it, and forNumber(-1) gives null rather than this
     * constant.
     */
    UNRECOGNIZED(-1),
    ;

    /**
     * <code>MEDIA_DEVICE_TYPE_UNSPECIFIED = 0;</code>
     */
    public static final int MEDIA_DEVICE_TYPE_UNSPECIFIED_VALUE = 0;
    /**
     * <code>MEDIA_DEVICE_TYPE_UNKNOWN = 1;</code>
     */
    public static final int MEDIA_DEVICE_TYPE_UNKNOWN_VALUE = 1;
    /**
     * <code>AUDIO_DEVICE = 2;</code>
     */
    public static final int AUDIO_DEVICE_VALUE = 2;
    /**
     * <code>VIDEO_DEVICE = 3;</code>
     */
    public static final int VIDEO_DEVICE_VALUE = 3;

    static {
        // Runs once when the class initializes. If the protobuf runtime rejects the version
        // numbers passed here, the exception aborts initialization and no constant can be used.
        com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion.validateProtobufGencodeVersion(
                com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion.RuntimeDomain.PUBLIC,
                4, 33, 2, "",
                "MediaDeviceType");
    }

    @java.lang.Override
    public final int getNumber() {
        // Refusing here keeps -1 from ever being returned as a wire number.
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
    public static MediaDeviceType valueOf(int value) {
        // Same result as forNumber, including null for any number outside 0 to 3.
        return forNumber(value);
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     */
    public static MediaDeviceType forNumber(int value) {
        // Numbers 0 to 3 map one to one onto the declared constants. For example, 2 returns
        // AUDIO_DEVICE.
        switch (value) {
            case 0:
                return MEDIA_DEVICE_TYPE_UNSPECIFIED;
            case 1:
                return MEDIA_DEVICE_TYPE_UNKNOWN;
            case 2:
                return AUDIO_DEVICE;
            case 3:
                return VIDEO_DEVICE;
            default:
                // Any other number, such as 4 or -1, gives null, so callers must test for null
                // rather than for UNRECOGNIZED.
                return null;
        }
    }

    /**
     * Shared lookup object returned by internalGetValueMap. Because it delegates to forNumber,
     * unknown numbers also yield null through it.
     */
    private static final com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<MediaDeviceType>
            internalValueMap =
            new com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<MediaDeviceType>() {
                @java.lang.Override
                public MediaDeviceType findValueByNumber(int number) {
                    return MediaDeviceType.forNumber(number);
                }
            };

    public static com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<MediaDeviceType>
    internalGetValueMap() {
        return internalValueMap;
    }

    @java.lang.Override
    public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor
    getValueDescriptor() {
        // UNRECOGNIZED has no wire number, so it is rejected before the ordinal lookup below.
        if (this == UNRECOGNIZED) {
            throw new java.lang.IllegalStateException(
                    "Can't get the descriptor of an unrecognized enum value.");
        }
        // Looks up the descriptor value by declaration position, so the constant order must match
        // the descriptor's value order. AUDIO_DEVICE, at ordinal 2, takes the third value.
        return com.teamdev.jxbrowser.media.internal.rpc.MediaDeviceType.getDescriptor()
                                                                       .getValues()
                                                                       .get(ordinal());
    }

    @java.lang.Override
    public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumDescriptor
    getDescriptorForType() {
        return getDescriptor();
    }

    public static final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumDescriptor
    getDescriptor() {
        // Uses the first enum type of the MediaDeviceTypeProto file descriptor.
        // valueOf(EnumValueDescriptor) compares its argument against this same object.
        return com.teamdev.jxbrowser.media.internal.rpc.MediaDeviceTypeProto
                .getDescriptor()
                .getEnumTypes()
                .get(0);
    }

    /**
     * Cached because values() builds a new array on each call.
     */
    private static final MediaDeviceType[] VALUES = values();

    public static MediaDeviceType valueOf(
            com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
        // This is an identity check, so a descriptor from another enum type is rejected even when
        // its index would fit.
        if (desc.getType() != getDescriptor()) {
            throw new java.lang.IllegalArgumentException(
                    "EnumValueDescriptor is not for this type.");
        }
        // An index of -1 is handled here, because using it as an array index would throw.
        if (desc.getIndex() == -1) {
            return UNRECOGNIZED;
        }
        // Descriptor index equals ordinal, so index 3 returns VIDEO_DEVICE.
        return VALUES[desc.getIndex()];
    }

    private final int value;

    private MediaDeviceType(int value) {
        this.value = value;
    }

    @java.lang.SuppressWarnings("checkstyle:NeedBraces")
    public com.teamdev.jxbrowser.media.MediaDeviceType toPublic() {
        // If the public enum gains or loses a constant, every call fails here until this switch is
        // brought into line.
        if (com.teamdev.jxbrowser.media.MediaDeviceType.class.getEnumConstants().length != 3) {
            throw new IllegalStateException(
                    "Enum value count mismatch. Expected 3 but found " +
                    com.teamdev.jxbrowser.media.MediaDeviceType.class.getEnumConstants().length
            );
        }

        // Public UNKNOWN corresponds to MEDIA_DEVICE_TYPE_UNKNOWN, not to
        // MEDIA_DEVICE_TYPE_UNSPECIFIED.
        switch (this) {
            case MEDIA_DEVICE_TYPE_UNKNOWN:
                return com.teamdev.jxbrowser.media.MediaDeviceType.UNKNOWN;
            case AUDIO_DEVICE:
                return com.teamdev.jxbrowser.media.MediaDeviceType.AUDIO_DEVICE;
            case VIDEO_DEVICE:
                return com.teamdev.jxbrowser.media.MediaDeviceType.VIDEO_DEVICE;
            // Reached by MEDIA_DEVICE_TYPE_UNSPECIFIED and UNRECOGNIZED.
            default:
                throw new IllegalStateException("Unknown enum value: " + this);
        }
    }

    public static MediaDeviceType fromPublic(
            com.teamdev.jxbrowser.media.MediaDeviceType publicEnum) {
        // A null argument fails here with NullPointerException, before the count check runs.
        com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions
                .checkNotNull(publicEnum);
        // Repeats the three-constant check from toPublic, this time on the argument's runtime
        // class.
        if (publicEnum.getClass().getEnumConstants().length != 3) {
            throw new IllegalStateException(
                    "Enum value count mismatch. Expected 3 but found " +
                    publicEnum.getClass().getEnumConstants().length
            );
        }
        // A successful call never yields MEDIA_DEVICE_TYPE_UNSPECIFIED or UNRECOGNIZED.
        switch (publicEnum) {
            case UNKNOWN:
                return MEDIA_DEVICE_TYPE_UNKNOWN;
            case AUDIO_DEVICE:
                return AUDIO_DEVICE;
            case VIDEO_DEVICE:
                return VIDEO_DEVICE;
            default:
                throw new IllegalStateException("Unable to convert from: " + publicEnum);
        }
    }
}
