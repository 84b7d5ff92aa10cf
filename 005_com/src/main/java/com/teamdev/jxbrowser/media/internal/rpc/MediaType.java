/*
 * Maps kinds of media content between protobuf wire numbers, protobuf descriptors and the public
 * com.teamdev.jxbrowser.media.MediaType enum. forNumber and the value map built on it turn numbers
 * 0 to 7 into constants, and getNumber turns constants back into numbers.
 * valueOf(EnumValueDescriptor) and getValueDescriptor use the descriptor from MediaTypeProto and
 * pair its values with constants by position. toPublic and fromPublic convert to and from the
 * public enum, which must have exactly seven constants. That is two fewer than here, because
 * MEDIA_TYPE_UNSPECIFIED and UNRECOGNIZED have no public counterpart and make toPublic throw.
 */
package com.teamdev.jxbrowser.media.internal.rpc;

/**
 * <pre>
 * Possible types of media-related content.
 * </pre>
 */
public enum MediaType
        implements com.teamdev.jxbrowser.deps.com.google.protobuf.ProtocolMessageEnum {
    /**
     * <code>MEDIA_TYPE_UNSPECIFIED = 0;</code>
     */
    MEDIA_TYPE_UNSPECIFIED(0),
    /**
     * <code>NONE = 1;</code>
     */
    NONE(1),
    /**
     * <code>IMAGE = 2;</code>
     */
    IMAGE(2),
    /**
     * <code>VIDEO = 3;</code>
     */
    VIDEO(3),
    /**
     * <code>AUDIO = 4;</code>
     */
    AUDIO(4),
    /**
     * <code>CANVAS = 5;</code>
     */
    CANVAS(5),
    /**
     * <code>FILE = 6;</code>
     */
    FILE(6),
    /**
     * <code>PLUGIN = 7;</code>
     */
    PLUGIN(7),
    /**
     * Represents a descriptor whose index is -1. It has no usable number: getNumber and
     * getValueDescriptor throw for it, and forNumber never returns it.
     */
    UNRECOGNIZED(-1),
    ;

    /**
     * <code>MEDIA_TYPE_UNSPECIFIED = 0;</code>
     */
    public static final int MEDIA_TYPE_UNSPECIFIED_VALUE = 0;
    /**
     * <code>NONE = 1;</code>
     */
    public static final int NONE_VALUE = 1;
    /**
     * <code>IMAGE = 2;</code>
     */
    public static final int IMAGE_VALUE = 2;
    /**
     * <code>VIDEO = 3;</code>
     */
    public static final int VIDEO_VALUE = 3;
    /**
     * <code>AUDIO = 4;</code>
     */
    public static final int AUDIO_VALUE = 4;
    /**
     * <code>CANVAS = 5;</code>
     */
    public static final int CANVAS_VALUE = 5;
    /**
     * <code>FILE = 6;</code>
     */
    public static final int FILE_VALUE = 6;
    /**
     * <code>PLUGIN = 7;</code>
     */
    public static final int PLUGIN_VALUE = 7;

    static {
        // Executed once at class initialization. A runtime that rejects the numbers passed here
        // makes initialization fail, so no constant of this enum becomes usable.
        com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion.validateProtobufGencodeVersion(
                com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion.RuntimeDomain.PUBLIC,
                4, 33, 2, "",
                "MediaType");
    }

    @java.lang.Override
    public final int getNumber() {
        // Without this check, the -1 held by UNRECOGNIZED would be returned as though it were a
        // real wire number.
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
    public static MediaType valueOf(int value) {
        // Delegates unchanged, so unknown numbers give null here too.
        return forNumber(value);
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     */
    public static MediaType forNumber(int value) {
        // Wire numbers here are contiguous from 0 to 7, each matching its constant's ordinal. For
        // example, forNumber(5) returns CANVAS.
        switch (value) {
            case 0:
                return MEDIA_TYPE_UNSPECIFIED;
            case 1:
                return NONE;
            case 2:
                return IMAGE;
            case 3:
                return VIDEO;
            case 4:
                return AUDIO;
            case 5:
                return CANVAS;
            case 6:
                return FILE;
            case 7:
                return PLUGIN;
            default:
                // Numbers such as 8 or -1 give null, not UNRECOGNIZED, so callers must guard
                // against null.
                return null;
        }
    }

    /**
     * Returned by internalGetValueMap. It resolves numbers only through forNumber, so it shares
     * the null result for unknown numbers.
     */
    private static final com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<MediaType>
            internalValueMap =
            new com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<MediaType>() {
                @java.lang.Override
                public MediaType findValueByNumber(int number) {
                    return MediaType.forNumber(number);
                }
            };

    public static com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<MediaType>
    internalGetValueMap() {
        return internalValueMap;
    }

    @java.lang.Override
    public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor
    getValueDescriptor() {
        // UNRECOGNIZED is rejected first; otherwise its ordinal, 8, would be used to index the
        // descriptor values below.
        if (this == UNRECOGNIZED) {
            throw new java.lang.IllegalStateException(
                    "Can't get the descriptor of an unrecognized enum value.");
        }
        // Pairs constants with descriptor values by ordinal. Reordering the constant declarations
        // would make each constant report another value's descriptor; for example, VIDEO at
        // ordinal 3 takes the fourth value.
        return com.teamdev.jxbrowser.media.internal.rpc.MediaType.getDescriptor()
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
        // Takes the first enum type declared in the MediaTypeProto file descriptor, and this code
        // treats it as the descriptor of this enum.
        return com.teamdev.jxbrowser.media.internal.rpc.MediaTypeProto
                .getDescriptor()
                .getEnumTypes()
                .get(0);
    }

    /**
     * Stored once, since values() copies the array on every call. It is indexed by descriptor
     * position in valueOf(EnumValueDescriptor).
     */
    private static final MediaType[] VALUES = values();

    public static MediaType valueOf(
            com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
        // Compares by reference against getDescriptor, so only descriptor values of this exact
        // enum type are accepted.
        if (desc.getType() != getDescriptor()) {
            throw new java.lang.IllegalArgumentException(
                    "EnumValueDescriptor is not for this type.");
        }
        // Handles -1 before the array access, which would otherwise throw
        // ArrayIndexOutOfBoundsException.
        if (desc.getIndex() == -1) {
            return UNRECOGNIZED;
        }
        // Position 4 yields AUDIO, matching the declaration order above.
        return VALUES[desc.getIndex()];
    }

    /**
     * Wire number given to the constructor and returned by getNumber.
     */
    private final int value;

    private MediaType(int value) {
        this.value = value;
    }

    @java.lang.SuppressWarnings("checkstyle:NeedBraces")
    public com.teamdev.jxbrowser.media.MediaType toPublic() {
        // The switch below lists seven public targets. If the public enum's constant count
        // changes, calls fail here instead of running against a mapping that no longer matches.
        if (com.teamdev.jxbrowser.media.MediaType.class.getEnumConstants().length != 7) {
            throw new IllegalStateException(
                    "Enum value count mismatch. Expected 7 but found " +
                    com.teamdev.jxbrowser.media.MediaType.class.getEnumConstants().length
            );
        }

        // Each case maps to the public constant with the same name.
        switch (this) {
            case NONE:
                return com.teamdev.jxbrowser.media.MediaType.NONE;
            case IMAGE:
                return com.teamdev.jxbrowser.media.MediaType.IMAGE;
            case VIDEO:
                return com.teamdev.jxbrowser.media.MediaType.VIDEO;
            case AUDIO:
                return com.teamdev.jxbrowser.media.MediaType.AUDIO;
            case CANVAS:
                return com.teamdev.jxbrowser.media.MediaType.CANVAS;
            case FILE:
                return com.teamdev.jxbrowser.media.MediaType.FILE;
            case PLUGIN:
                return com.teamdev.jxbrowser.media.MediaType.PLUGIN;
            default:
                // Only MEDIA_TYPE_UNSPECIFIED and UNRECOGNIZED reach this point.
                throw new IllegalStateException("Unknown enum value: " + this);
        }
    }

    public static MediaType fromPublic(
            com.teamdev.jxbrowser.media.MediaType publicEnum) {
        // A null argument throws NullPointerException here.
        com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions
                .checkNotNull(publicEnum);
        // Counts constants on the argument's runtime class and expects the same seven as toPublic.
        if (publicEnum.getClass().getEnumConstants().length != 7) {
            throw new IllegalStateException(
                    "Enum value count mismatch. Expected 7 but found " +
                    publicEnum.getClass().getEnumConstants().length
            );
        }
        // Same-named mapping in the reverse direction. MEDIA_TYPE_UNSPECIFIED and UNRECOGNIZED are
        // never produced.
        switch (publicEnum) {
            case NONE:
                return NONE;
            case IMAGE:
                return IMAGE;
            case VIDEO:
                return VIDEO;
            case AUDIO:
                return AUDIO;
            case CANVAS:
                return CANVAS;
            case FILE:
                return FILE;
            case PLUGIN:
                return PLUGIN;
            default:
                // Thrown for any public constant that has no case above.
                throw new IllegalStateException("Unable to convert from: " + publicEnum);
        }
    }
}
