package com.teamdev.jxbrowser.navigation.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors;
import com.teamdev.jxbrowser.deps.com.google.protobuf.Internal;
import com.teamdev.jxbrowser.deps.com.google.protobuf.ProtocolMessageEnum;
import com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion;

/**
 * <pre>
 * Types of loaded documents.
 * </pre>
 *
 * Protobuf enum {@code rpc.PageType}
 */
public enum PageType
        implements ProtocolMessageEnum {
    /**
     * <pre>
     * Type is unspecified.
     * </pre>
     *
     * <code>PAGE_TYPE_UNSPECIFIED = 0;</code>
     */
    PAGE_TYPE_UNSPECIFIED(0),
    /**
     * <pre>
     * Normal document was loaded.
     * </pre>
     *
     * <code>NORMAL = 1;</code>
     */
    NORMAL(1),
    /**
     * <pre>
     * Error page.
     * </pre>
     *
     * <code>PAGE_TYPE_ERROR = 2;</code>
     */
    PAGE_TYPE_ERROR(2),
    /**
     * Stands in for wire numbers this enum does not define. It has no number or descriptor, so
     * getNumber() and getValueDescriptor() throw for it.
     */
    UNRECOGNIZED(-1),
    ;

    static {
        RuntimeVersion.validateProtobufGencodeVersion(
                RuntimeVersion.RuntimeDomain.PUBLIC,
                /* major= */ 4,
                /* minor= */ 33,
                /* patch= */ 2,
                /* suffix= */ "",
                "PageType");
    }

    /**
     * <pre>
     * Type is unspecified.
     * </pre>
     *
     * <code>PAGE_TYPE_UNSPECIFIED = 0;</code>
     */
    public static final int PAGE_TYPE_UNSPECIFIED_VALUE = 0;
    /**
     * <pre>
     * Normal document was loaded.
     * </pre>
     *
     * <code>NORMAL = 1;</code>
     */
    public static final int NORMAL_VALUE = 1;
    /**
     * <pre>
     * Error page.
     * </pre>
     *
     * <code>PAGE_TYPE_ERROR = 2;</code>
     */
    public static final int PAGE_TYPE_ERROR_VALUE = 2;
    private static final Internal.EnumLiteMap<
            PageType> internalValueMap = new Internal.EnumLiteMap<PageType>() {
        @Override
        public PageType findValueByNumber(int number) {
            return PageType.forNumber(number);
        }
    };
    private static final PageType[] VALUES = values();
    private final int value;

    private PageType(int value) {
        this.value = value;
    }

    /**
     * @return The enum associated with the given numeric wire value.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @Deprecated
    public static PageType valueOf(int value) {
        return forNumber(value);
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     */
    public static PageType forNumber(int value) {
        switch (value) {
            case 0:
                return PAGE_TYPE_UNSPECIFIED;
            case 1:
                return NORMAL;
            case 2:
                return PAGE_TYPE_ERROR;
            default:
                // An unknown number yields null, not UNRECOGNIZED. Callers must handle null, for
                // example for 3.
                return null;
        }
    }

    public static Internal.EnumLiteMap<PageType>
    internalGetValueMap() {
        return internalValueMap;
    }

    /**
     * @return The enum numeric value on the wire for this value.
     */
    @Override
    public final int getNumber() {
        if (this == UNRECOGNIZED) {
            throw new IllegalArgumentException(
                    "Can't get the number of an unknown enum value.");
        }
        return value;
    }

    /**
     * @return The enum value descriptor for this value.
     */
    @Override
    public final Descriptors.EnumValueDescriptor
    getValueDescriptor() {
        if (this == UNRECOGNIZED) {
            throw new IllegalStateException(
                    "Can't get the descriptor of an unrecognized enum value.");
        }
        // Relies on declaration order matching descriptor order. UNRECOGNIZED is excluded above
        // because it has no descriptor entry.
        return getDescriptor().getValues().get(ordinal());
    }

    /**
     * @return The enum type descriptor for this enum.
     */
    @Override
    public final Descriptors.EnumDescriptor
    getDescriptorForType() {
        return getDescriptor();
    }

    public static Descriptors.EnumDescriptor
    getDescriptor() {
        return PageTypeProto.getDescriptor().getEnumTypes().get(0);
    }

    /**
     * @param desc An enum value descriptor for this enum.
     * @return The enum constant with the same numeric value as the descriptor.
     */
    public static PageType valueOf(
            Descriptors.EnumValueDescriptor desc) {
        if (desc.getType() != getDescriptor()) {
            throw new IllegalArgumentException(
                    "EnumValueDescriptor is not for this type.");
        }
        // An index of -1 marks a descriptor for an unknown number, which maps to UNRECOGNIZED and
        // not to an array index.
        if (desc.getIndex() == -1) {
            return UNRECOGNIZED;
        }
        return VALUES[desc.getIndex()];
    }

    public com.teamdev.jxbrowser.navigation.PageType toPublic() {
        // Guards the mapping below: it assumes the public enum has exactly two constants. Adding
        // one fails here at run time rather than falling through silently.
        if (com.teamdev.jxbrowser.navigation.PageType.class.getEnumConstants().length != 2) {
            throw new IllegalStateException(
                    "Enum value count mismatch. Expected 2 but found "
                            + com.teamdev.jxbrowser.navigation.PageType.class.getEnumConstants().length);
        }
        switch (this) {
            case NORMAL:
                return com.teamdev.jxbrowser.navigation.PageType.NORMAL;
            case PAGE_TYPE_ERROR:
                return com.teamdev.jxbrowser.navigation.PageType.PAGE_TYPE_ERROR;
            // PAGE_TYPE_UNSPECIFIED and UNRECOGNIZED have no public counterpart and throw here.
            default:
                throw new IllegalStateException("Unknown enum value: " + this);
        }
    }

    public static PageType fromPublic(com.teamdev.jxbrowser.navigation.PageType publicEnum) {
        Preconditions.checkNotNull(publicEnum);
        // Same two-constant guard as in toPublic, so both directions fail together if the public
        // enum grows.
        if (publicEnum.getClass().getEnumConstants().length != 2) {
            throw new IllegalStateException(
                    "Enum value count mismatch. Expected 2 but found "
                            + publicEnum.getClass().getEnumConstants().length);
        }
        switch (publicEnum) {
            case NORMAL:
                return NORMAL;
            case PAGE_TYPE_ERROR:
                return PAGE_TYPE_ERROR;
            default:
                throw new IllegalStateException("Unable to convert from: " + publicEnum);
        }
    }
}
