package com.teamdev.jxbrowser.print.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.deps.com.google.protobuf.ProtocolMessageEnum;
import com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion;

/**
 * An option for a print renderer specifying how to fit a PDF document page on a
 * physical page.
 *
 * <pre>
 * Protobuf enum {@code Fit}
 * </pre>
 */
public enum Fit
    implements ProtocolMessageEnum {
    /**
     * <pre>
     * Fit the PDF page on the physical page only if the page size is greater than the physical page size.
     * </pre>
     *
     * <code>FIT_UNSPECIFIED = 0;</code>
     */
    FIT_UNSPECIFIED(0),
    /**
     * <pre>
     * Force to fit the PDF page on the physical page size.
     * </pre>
     *
     * <code>FIT_TO_PAGE = 1;</code>
     */
    FIT_TO_PAGE(1),
    /**
     * <pre>
     * Force to resize and fit the PDF page on the physical page size.
     * </pre>
     *
     * <code>FIT_TO_PAPER = 2;</code>
     */
    FIT_TO_PAPER(2),
    /**
     * Sentinel for wire numbers this enum does not declare; getNumber and getValueDescriptor throw
     * for it.
     */
    UNRECOGNIZED(-1),
    ;

    /**
     * <pre>
     * Fit the PDF page on the physical page only if the page size is greater than the physical page size.
     * </pre>
     *
     * <code>FIT_UNSPECIFIED = 0;</code>
     */
    public static final int FIT_UNSPECIFIED_VALUE = 0;
    /**
     * <pre>
     * Force to fit the PDF page on the physical page size.
     * </pre>
     *
     * <code>FIT_TO_PAGE = 1;</code>
     */
    public static final int FIT_TO_PAGE_VALUE = 1;
    /**
     * <pre>
     * Force to resize and fit the PDF page on the physical page size.
     * </pre>
     *
     * <code>FIT_TO_PAPER = 2;</code>
     */
    public static final int FIT_TO_PAPER_VALUE = 2;

    static {
        // Fails class loading if the protobuf runtime rejects code generated for version 4.33.2.
        RuntimeVersion.validateProtobufGencodeVersion(
                RuntimeVersion.RuntimeDomain.PUBLIC, 4, 33, 2, "", "Fit");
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
    public static Fit valueOf(int value) {
        return forNumber(value);
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     */
    public static Fit forNumber(int value) {
        switch (value) {
            case 0:
                return FIT_UNSPECIFIED;
            case 1:
                return FIT_TO_PAGE;
            case 2:
                return FIT_TO_PAPER;
            default:
                // Returns null, not UNRECOGNIZED, for numbers other than 0, 1 or 2.
                return null;
        }
    }

    public static com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<Fit>
    internalGetValueMap() {
        return internalValueMap;
    }

    private static final com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<
            Fit> internalValueMap =
            new com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<Fit>() {
                public Fit findValueByNumber(int number) {
                    return Fit.forNumber(number);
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
        return FitProto.getDescriptor().getEnumTypes().get(0);
    }

    private static final Fit[] VALUES = values();

    public static Fit valueOf(
            com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
        if (desc.getType() != getDescriptor()) {
            throw new IllegalArgumentException(
                    "EnumValueDescriptor is not for this type.");
        }
        if (desc.getIndex() == -1) {
            return UNRECOGNIZED;
        }
        // The descriptor index is used as an ordinal, for example index 1 gives FIT_TO_PAGE.
        return VALUES[desc.getIndex()];
    }

    private final int value;

    private Fit(int value) {
        this.value = value;
    }

    public com.teamdev.jxbrowser.print.Fit toPublic() {
        // The public enum must have exactly 2 constants; a change there throws here instead of
        // leaving a constant unmapped.
        if (com.teamdev.jxbrowser.print.Fit.class.getEnumConstants().length != 2) {
            throw new IllegalStateException(
                    "Enum value count mismatch. " +
                    "Expected 2 but found " + com.teamdev.jxbrowser.print.Fit.class
                            .getEnumConstants().length
            );
        }
        // FIT_UNSPECIFIED and UNRECOGNIZED have no public counterpart and throw through the
        // default branch.
        switch (this) {
            case FIT_TO_PAGE:
                return com.teamdev.jxbrowser.print.Fit.FIT_TO_PAGE;
            case FIT_TO_PAPER:
                return com.teamdev.jxbrowser.print.Fit.FIT_TO_PAPER;
            default:
                throw new IllegalStateException("Unknown enum value: " + this);
        }
    }

    public static Fit fromPublic(com.teamdev.jxbrowser.print.Fit publicEnum) {
        Preconditions.checkNotNull(publicEnum);
        // The same count guard as toPublic, taken from the argument's own enum class.
        if (publicEnum.getClass().getEnumConstants().length != 2) {
            throw new IllegalStateException(
                    "Enum value count mismatch. " +
                    "Expected 2 but found " + publicEnum.getClass().getEnumConstants().length
            );
        }
        // Neither public constant maps to FIT_UNSPECIFIED, so this method never returns the wire
        // value 0.
        switch (publicEnum) {
            case FIT_TO_PAGE:
                return FIT_TO_PAGE;
            case FIT_TO_PAPER:
                return FIT_TO_PAPER;
            default:
                throw new IllegalStateException("Unable to convert from: " + publicEnum);
        }
    }
}
