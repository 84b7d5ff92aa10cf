/*
 * Lists the request outcome codes carried on the wire as rpc.net.UrlRequestStatus, maps wire
 * numbers to constants and back, and converts to and from the public
 * com.teamdev.jxbrowser.net.UrlRequestStatus enum. Number lookups go through forNumber, which
 * returns null for numbers it does not know, while UNRECOGNIZED stands for such values elsewhere
 * and has neither a number nor a descriptor. Reflection support ties each constant to the
 * descriptor's value list by declaration order.
 */
package com.teamdev.jxbrowser.net.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors;
import com.teamdev.jxbrowser.deps.com.google.protobuf.Internal;
import com.teamdev.jxbrowser.deps.com.google.protobuf.ProtocolMessageEnum;
import com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion;

/**
 * Protobuf enum {@code rpc.net.UrlRequestStatus}
 */
public enum UrlRequestStatus
        implements ProtocolMessageEnum {
    /**
     * <code>URL_REQUEST_STATUS_UNSPECIFIED = 0;</code>
     */
    URL_REQUEST_STATUS_UNSPECIFIED(0),
    /**
     * <code>URL_REQUEST_STATUS_UNKNOWN = 1;</code>
     */
    URL_REQUEST_STATUS_UNKNOWN(1),
    /**
     * <code>URL_REQUEST_STATUS_SUCCESS = 2;</code>
     */
    URL_REQUEST_STATUS_SUCCESS(2),
    /**
     * <code>URL_REQUEST_STATUS_IO_PENDING = 3;</code>
     */
    URL_REQUEST_STATUS_IO_PENDING(3),
    /**
     * <code>URL_REQUEST_STATUS_CANCELED = 4;</code>
     */
    URL_REQUEST_STATUS_CANCELED(4),
    /**
     * Wire number 5, the highest one forNumber accepts.
     */
    URL_REQUEST_STATUS_FAILED(5),
    /**
     * Stands for a wire number outside 0 to 5; its -1 is never handed out, since getNumber throws
     * for it.
     */
    UNRECOGNIZED(-1),
    ;

    static {
        // Runs at class load and fails class initialization if the protobuf runtime in use does
        // not accept the declared version.
        RuntimeVersion.validateProtobufGencodeVersion(RuntimeVersion.RuntimeDomain.PUBLIC, /* major= */ 4, /* minor= */ 33, /* patch= */ 2, /* suffix= */ "", "UrlRequestStatus");
    }

    /**
     * <code>URL_REQUEST_STATUS_UNSPECIFIED = 0;</code>
     */
    public static final int URL_REQUEST_STATUS_UNSPECIFIED_VALUE = 0;
    /**
     * <code>URL_REQUEST_STATUS_UNKNOWN = 1;</code>
     */
    public static final int URL_REQUEST_STATUS_UNKNOWN_VALUE = 1;
    /**
     * <code>URL_REQUEST_STATUS_SUCCESS = 2;</code>
     */
    public static final int URL_REQUEST_STATUS_SUCCESS_VALUE = 2;
    /**
     * <code>URL_REQUEST_STATUS_IO_PENDING = 3;</code>
     */
    public static final int URL_REQUEST_STATUS_IO_PENDING_VALUE = 3;
    /**
     * <code>URL_REQUEST_STATUS_CANCELED = 4;</code>
     */
    public static final int URL_REQUEST_STATUS_CANCELED_VALUE = 4;
    public static final int URL_REQUEST_STATUS_FAILED_VALUE = 5;

    @Override
    public final int getNumber() {
        // UNRECOGNIZED has no wire number, so asking for one fails instead of returning -1.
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
    public static UrlRequestStatus valueOf(int value) {
        // Same result as forNumber, including null for unknown numbers.
        return forNumber(value);
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     */
    public static UrlRequestStatus forNumber(int value) {
        switch (value) {
            case 0: return URL_REQUEST_STATUS_UNSPECIFIED;
            case 1: return URL_REQUEST_STATUS_UNKNOWN;
            case 2: return URL_REQUEST_STATUS_SUCCESS;
            case 3: return URL_REQUEST_STATUS_IO_PENDING;
            case 4: return URL_REQUEST_STATUS_CANCELED;
            case 5: return URL_REQUEST_STATUS_FAILED;
            // Unknown numbers give null rather than UNRECOGNIZED, so callers must check; e.g.
            // forNumber(6) returns null.
            default: return null;
        }
    }

    public static Internal.EnumLiteMap<UrlRequestStatus>
    internalGetValueMap() {
        return internalValueMap;
    }

    /**
     * Lets the protobuf runtime resolve numbers while parsing; it delegates to forNumber and so
     * also yields null for unknown numbers.
     */
    private static final Internal.EnumLiteMap<
            UrlRequestStatus> internalValueMap =
            new Internal.EnumLiteMap<UrlRequestStatus>() {
                @Override
                public UrlRequestStatus findValueByNumber(int number) {
                    return UrlRequestStatus.forNumber(number);
                }
            };

    @Override
    public final Descriptors.EnumValueDescriptor
    getValueDescriptor() {
        if (this == UNRECOGNIZED) {
            throw new IllegalStateException(
                    "Can't get the descriptor of an unrecognized enum value.");
        }
        // ordinal() indexes the descriptor's values, which works only while the constants are
        // declared in the descriptor's order, 0 to 5.
        return getDescriptor().getValues().get(ordinal());
    }

    @Override
    public final Descriptors.EnumDescriptor
    getDescriptorForType() {
        return getDescriptor();
    }

    public static Descriptors.EnumDescriptor
    getDescriptor() {
        // The first enum type declared in UrlRequestStatusProto's file descriptor.
        return UrlRequestStatusProto.getDescriptor().getEnumTypes().get(0);
    }

    /**
     * Cached once because values() returns a new array on every call.
     */
    private static final UrlRequestStatus[] VALUES = values();

    public static UrlRequestStatus valueOf(
            Descriptors.EnumValueDescriptor desc) {
        // A descriptor from any other enum type is rejected.
        if (desc.getType() != getDescriptor()) {
            throw new IllegalArgumentException(
                    "EnumValueDescriptor is not for this type.");
        }
        // An index of -1 marks a value outside this enum and maps to UNRECOGNIZED; any other index
        // picks the constant in declaration order.
        if (desc.getIndex() == -1) {
            return UNRECOGNIZED;
        }
        return VALUES[desc.getIndex()];
    }

    private final int value;

    UrlRequestStatus(int value) {
        this.value = value;
    }

    public com.teamdev.jxbrowser.net.UrlRequestStatus toPublic() {
        // Throws IllegalStateException unless the public enum has exactly five constants, so one
        // added there cannot slip through this switch unmapped.
        Preconditions.checkState(
                com.teamdev.jxbrowser.net.UrlRequestStatus.class.getEnumConstants().length == 5,
                "Enum value count mismatch. Expected 5 but found " +  com.teamdev.jxbrowser.net.UrlRequestStatus.class.getEnumConstants().length);
        switch (this) {
            case URL_REQUEST_STATUS_SUCCESS: return com.teamdev.jxbrowser.net.UrlRequestStatus.URL_REQUEST_STATUS_SUCCESS;
            case URL_REQUEST_STATUS_IO_PENDING: return com.teamdev.jxbrowser.net.UrlRequestStatus.URL_REQUEST_STATUS_IO_PENDING;
            case URL_REQUEST_STATUS_CANCELED: return com.teamdev.jxbrowser.net.UrlRequestStatus.URL_REQUEST_STATUS_CANCELED;
            case URL_REQUEST_STATUS_FAILED: return com.teamdev.jxbrowser.net.UrlRequestStatus.URL_REQUEST_STATUS_FAILED;
            // Public UNKNOWN pairs with the wire value URL_REQUEST_STATUS_UNKNOWN.
            case URL_REQUEST_STATUS_UNKNOWN: return com.teamdev.jxbrowser.net.UrlRequestStatus.UNKNOWN;
            // URL_REQUEST_STATUS_UNSPECIFIED and UNRECOGNIZED have no public counterpart and throw
            // IllegalStateException.
            default:
                throw new IllegalStateException("Unknown enum value: " + this);
        }
    }

    public static UrlRequestStatus fromPublic(
            com.teamdev.jxbrowser.net.UrlRequestStatus publicEnum) {
        // Null throws NullPointerException before the count check.
        Preconditions.checkNotNull(publicEnum);
        // Same five-constant check as toPublic, read from the argument's own class.
        Preconditions.checkState(
                publicEnum.getClass().getEnumConstants().length == 5,
                "Enum value count mismatch. Expected 5 but found " +  publicEnum.getClass().getEnumConstants().length);
        switch (publicEnum) {
            case URL_REQUEST_STATUS_SUCCESS: return URL_REQUEST_STATUS_SUCCESS;
            case URL_REQUEST_STATUS_IO_PENDING: return URL_REQUEST_STATUS_IO_PENDING;
            case URL_REQUEST_STATUS_CANCELED: return URL_REQUEST_STATUS_CANCELED;
            case URL_REQUEST_STATUS_FAILED: return URL_REQUEST_STATUS_FAILED;
            case UNKNOWN: return URL_REQUEST_STATUS_UNKNOWN;
            // Reached only by a public constant not named in the cases above.
            default:
                throw new IllegalStateException("Unable to convert from: " + publicEnum);
        }
    }
}
