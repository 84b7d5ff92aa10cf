package com.teamdev.jxbrowser.download.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors;
import com.teamdev.jxbrowser.deps.com.google.protobuf.Internal;
import com.teamdev.jxbrowser.deps.com.google.protobuf.ProtocolMessageEnum;
import com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion;

/**
 * <pre>
 * State of the download.
 * </pre>
 */
public enum DownloadState implements ProtocolMessageEnum {
    /**
     * <pre>
     * Unspecified state of the download.
     * </pre>
     *
     * <code>DOWNLOAD_STATE_UNSPECIFIED = 0;</code>
     */
    DOWNLOAD_STATE_UNSPECIFIED(0),
    /**
     * <pre>
     * The download is being saved.
     * </pre>
     *
     * <code>IN_PROGRESS = 1;</code>
     */
    IN_PROGRESS(1),
    /**
     * <pre>
     * The user has selected a path for the download and downloading has
     * finished.
     * </pre>
     *
     * <code>COMPLETE = 2;</code>
     */
    COMPLETE(2),
    /**
     * <pre>
     * The download has been cancelled by a user action or because the
     * browser is shutting down.
     * </pre>
     *
     * <code>CANCELLED = 3;</code>
     */
    CANCELLED(3),
    /**
     * <pre>
     * The download stopped because of a network issue unrelated to the user
     * cancelling the download or browser shutdown.
     * </pre>
     *
     * <code>INTERRUPTED = 4;</code>
     */
    INTERRUPTED(4),
    /**
     * Stands for any wire number this enum does not list; it has no number of its own, so
     * getNumber and getValueDescriptor throw for it.
     */
    UNRECOGNIZED(-1),
    ;

    /**
     * <pre>
     * Unspecified state of the download.
     * </pre>
     *
     * <code>DOWNLOAD_STATE_UNSPECIFIED = 0;</code>
     */
    public static final int DOWNLOAD_STATE_UNSPECIFIED_VALUE = 0;
    /**
     * <pre>
     * The download is being saved.
     * </pre>
     *
     * <code>IN_PROGRESS = 1;</code>
     */
    public static final int IN_PROGRESS_VALUE = 1;
    /**
     * <pre>
     * The user has selected a path for the download and downloading has
     * finished.
     * </pre>
     *
     * <code>COMPLETE = 2;</code>
     */
    public static final int COMPLETE_VALUE = 2;
    /**
     * <pre>
     * The download has been cancelled by a user action or because the
     * browser is shutting down.
     * </pre>
     *
     * <code>CANCELLED = 3;</code>
     */
    public static final int CANCELLED_VALUE = 3;
    /**
     * <pre>
     * The download stopped because of a network issue unrelated to the user
     * cancelling the download or browser shutdown.
     * </pre>
     *
     * <code>INTERRUPTED = 4;</code>
     */
    public static final int INTERRUPTED_VALUE = 4;

    static {
        // Fails class initialization if the protobuf runtime is older than the 4.33.2 version
        // these definitions were generated against.
        RuntimeVersion.validateProtobufGencodeVersion(
                RuntimeVersion.RuntimeDomain.PUBLIC,
                4,
                33,
                2,
                "",
                "DownloadState");
    }

    public final int getNumber() {
        // UNRECOGNIZED's stored -1 is never a valid wire value, so asking for it is rejected
        // instead of returning -1.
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
    public static DownloadState valueOf(int value) {
        return forNumber(value);
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     */
    public static DownloadState forNumber(int value) {
        // Numbers outside 0..4, including negatives, return null rather than UNRECOGNIZED; callers
        // must handle null.
        switch (value) {
            case 0:
                return DOWNLOAD_STATE_UNSPECIFIED;
            case 1:
                return IN_PROGRESS;
            case 2:
                return COMPLETE;
            case 3:
                return CANCELLED;
            case 4:
                return INTERRUPTED;
            default:
                return null;
        }
    }

    public static Internal.EnumLiteMap<DownloadState>
    internalGetValueMap() {
        return internalValueMap;
    }

    private static final Internal.EnumLiteMap<
            DownloadState> internalValueMap =
            new Internal.EnumLiteMap<DownloadState>() {
                // Unknown numbers yield null here too, following forNumber.
                public DownloadState findValueByNumber(int number) {
                    return DownloadState.forNumber(number);
                }
            };

    public final Descriptors.EnumValueDescriptor
    getValueDescriptor() {
        if (this == UNRECOGNIZED) {
            throw new IllegalStateException(
                    "Can't get the descriptor of an unrecognized enum value.");
        }
        // The descriptor's value list is indexed by ordinal, so the constant order here must match
        // the declaration order in the descriptor; reordering constants would return the wrong
        // descriptor.
        return getDescriptor().getValues().get(ordinal());
    }

    public final Descriptors.EnumDescriptor
    getDescriptorForType() {
        return getDescriptor();
    }

    public static Descriptors.EnumDescriptor
    getDescriptor() {
        // This enum is the first enum type declared in DownloadStateProto.
        return DownloadStateProto.getDescriptor().getEnumTypes().get(0);
    }

    /**
     * Cached once because values() returns a fresh array copy on every call.
     */
    private static final DownloadState[] VALUES = values();

    public static DownloadState valueOf(
            Descriptors.EnumValueDescriptor desc) {
        // Descriptors from any other enum type are rejected, since their indexes would not line up
        // with VALUES.
        if (desc.getType() != getDescriptor()) {
            throw new IllegalArgumentException(
                    "EnumValueDescriptor is not for this type.");
        }
        // An index of -1 marks a descriptor for a number not declared in this type, which maps to
        // UNRECOGNIZED.
        if (desc.getIndex() == -1) {
            return UNRECOGNIZED;
        }
        // Relies on descriptor index equal to ordinal, for example index 2 giving COMPLETE.
        return VALUES[desc.getIndex()];
    }

    private final int value;

    DownloadState(int value) {
        this.value = value;
    }

    /**
     * @return Public API constant for this enum.
     */
    public com.teamdev.jxbrowser.download.DownloadState toPublic() {
        // The public enum is expected to have exactly four constants, one per mapped state; if a
        // constant is added or removed there, conversion fails fast here instead of silently
        // falling to the default branch.
        if (com.teamdev.jxbrowser.download.DownloadState.class.getEnumConstants().length != 4) {
            throw new IllegalStateException("Enum value count mismatch. Expected " +
                    4 + " but found " +
                    com.teamdev.jxbrowser.download.DownloadState.class.getEnumConstants().length);
        }
        // DOWNLOAD_STATE_UNSPECIFIED and UNRECOGNIZED have no public counterpart and reach the
        // default branch, which throws.
        switch (this) {
            case IN_PROGRESS:
                return com.teamdev.jxbrowser.download.DownloadState.IN_PROGRESS;
            case COMPLETE:
                return com.teamdev.jxbrowser.download.DownloadState.COMPLETE;
            case CANCELLED:
                return com.teamdev.jxbrowser.download.DownloadState.CANCELLED;
            case INTERRUPTED:
                return com.teamdev.jxbrowser.download.DownloadState.INTERRUPTED;
            default:
                throw new IllegalStateException("Unknown enum value: " + this);
        }
    }

    /**
     * @param publicEnum Public API enum object to convert from.
     * @return Internal constant converted from the given public API enum object.
     */
    public static DownloadState fromPublic(
            com.teamdev.jxbrowser.download.DownloadState publicEnum) {
        // A null argument fails here with a NullPointerException rather than inside the switch.
        Preconditions.checkNotNull(publicEnum);
        // Same four-constant guard as in toPublic; an added public constant would otherwise reach
        // the default branch only when that constant is actually converted.
        if (publicEnum.getClass().getEnumConstants().length != 4) {
            throw new IllegalStateException("Enum value count mismatch. Expected " +
                    4 + " but found " +
                    publicEnum.getClass().getEnumConstants().length);
        }
        switch (publicEnum) {
            case IN_PROGRESS:
                return DownloadState.IN_PROGRESS;
            case COMPLETE:
                return DownloadState.COMPLETE;
            case CANCELLED:
                return DownloadState.CANCELLED;
            case INTERRUPTED:
                return DownloadState.INTERRUPTED;
            default:
                throw new IllegalStateException("Unable to convert from: " + publicEnum);
        }
    }
}
