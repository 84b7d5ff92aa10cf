/*
 * Maps the kinds of content a context menu can be shown for between protobuf wire numbers,
 * protobuf descriptors and the public com.teamdev.jxbrowser.menu.ContextMenuContentType enum. Wire
 * numbers run from 0 to 25 with 23 absent, so from EXISTING_LINK_TO_TEXT onward a constant's
 * number is one higher than its ordinal. Methods that work with numbers (forNumber, getNumber, the
 * value map) use the stored number. Methods that work with descriptors (getValueDescriptor,
 * valueOf(EnumValueDescriptor)) use ordinals and descriptor indexes, so the declaration order must
 * match the descriptor from ContextMenuContentTypeProto. toPublic and fromPublic convert to and
 * from a public enum of 24 constants. Here there are 26, and CONTEXT_MENU_CONTENT_TYPE_UNSPECIFIED
 * and UNRECOGNIZED have no public counterpart.
 */
package com.teamdev.jxbrowser.menu.internal.rpc;

/**
 * <pre>
 * Types of content a context menu can be shown for.
 * </pre>
 */
public enum ContextMenuContentType
        implements com.teamdev.jxbrowser.deps.com.google.protobuf.ProtocolMessageEnum {
    /**
     * <code>CONTEXT_MENU_CONTENT_TYPE_UNSPECIFIED = 0;</code>
     */
    CONTEXT_MENU_CONTENT_TYPE_UNSPECIFIED(0),
    /**
     * <code>CUSTOM = 1;</code>
     */
    CUSTOM(1),
    /**
     * <code>PAGE = 2;</code>
     */
    PAGE(2),
    /**
     * <code>FRAME = 3;</code>
     */
    FRAME(3),
    /**
     * <code>LINK = 4;</code>
     */
    LINK(4),
    /**
     * <code>SMART_SELECTION = 5;</code>
     */
    SMART_SELECTION(5),
    /**
     * <code>MEDIA_IMAGE = 6;</code>
     */
    MEDIA_IMAGE(6),
    /**
     * <code>SEARCH_WEB_FOR_IMAGE = 7;</code>
     */
    SEARCH_WEB_FOR_IMAGE(7),
    /**
     * <code>MEDIA_VIDEO = 8;</code>
     */
    MEDIA_VIDEO(8),
    /**
     * <code>MEDIA_AUDIO = 9;</code>
     */
    MEDIA_AUDIO(9),
    /**
     * <code>MEDIA_CANVAS = 10;</code>
     */
    MEDIA_CANVAS(10),
    /**
     * <code>MEDIA_PLUGIN = 11;</code>
     */
    MEDIA_PLUGIN(11),
    /**
     * <code>MEDIA_FILE = 12;</code>
     */
    MEDIA_FILE(12),
    /**
     * <code>EDITABLE = 13;</code>
     */
    EDITABLE(13),
    /**
     * <code>COPY = 14;</code>
     */
    COPY(14),
    /**
     * <code>PARTIAL_TRANSLATE = 15;</code>
     */
    PARTIAL_TRANSLATE(15),
    /**
     * <code>SEARCH_PROVIDER = 16;</code>
     */
    SEARCH_PROVIDER(16),
    /**
     * <code>PRINT = 17;</code>
     */
    PRINT(17),
    /**
     * <code>ALL_EXTENSION = 18;</code>
     */
    ALL_EXTENSION(18),
    /**
     * <code>CURRENT_EXTENSION = 19;</code>
     */
    CURRENT_EXTENSION(19),
    /**
     * <code>DEVELOPER = 20;</code>
     */
    DEVELOPER(20),
    /**
     * <code>DEVTOOLS_UNPACKED_EXT = 21;</code>
     */
    DEVTOOLS_UNPACKED_EXT(21),
    /**
     * <code>PRINT_PREVIEW = 22;</code>
     */
    PRINT_PREVIEW(22),
    /**
     * <code>EXISTING_LINK_TO_TEXT = 24;</code>
     */
    EXISTING_LINK_TO_TEXT(24),
    /**
     * <code>AUTOFILL = 25;</code>
     */
    AUTOFILL(25),
    /**
     * Declared last, at ordinal 25, and returned only when a descriptor index is -1. It cannot
     * report a number or a descriptor, and forNumber never returns it, even for -1.
     */
    UNRECOGNIZED(-1),
    ;

    /**
     * <code>CONTEXT_MENU_CONTENT_TYPE_UNSPECIFIED = 0;</code>
     */
    public static final int CONTEXT_MENU_CONTENT_TYPE_UNSPECIFIED_VALUE = 0;
    /**
     * <code>CUSTOM = 1;</code>
     */
    public static final int CUSTOM_VALUE = 1;
    /**
     * <code>PAGE = 2;</code>
     */
    public static final int PAGE_VALUE = 2;
    /**
     * <code>FRAME = 3;</code>
     */
    public static final int FRAME_VALUE = 3;
    /**
     * <code>LINK = 4;</code>
     */
    public static final int LINK_VALUE = 4;
    /**
     * <code>SMART_SELECTION = 5;</code>
     */
    public static final int SMART_SELECTION_VALUE = 5;
    /**
     * <code>MEDIA_IMAGE = 6;</code>
     */
    public static final int MEDIA_IMAGE_VALUE = 6;
    /**
     * <code>SEARCH_WEB_FOR_IMAGE = 7;</code>
     */
    public static final int SEARCH_WEB_FOR_IMAGE_VALUE = 7;
    /**
     * <code>MEDIA_VIDEO = 8;</code>
     */
    public static final int MEDIA_VIDEO_VALUE = 8;
    /**
     * <code>MEDIA_AUDIO = 9;</code>
     */
    public static final int MEDIA_AUDIO_VALUE = 9;
    /**
     * <code>MEDIA_CANVAS = 10;</code>
     */
    public static final int MEDIA_CANVAS_VALUE = 10;
    /**
     * <code>MEDIA_PLUGIN = 11;</code>
     */
    public static final int MEDIA_PLUGIN_VALUE = 11;
    /**
     * <code>MEDIA_FILE = 12;</code>
     */
    public static final int MEDIA_FILE_VALUE = 12;
    /**
     * <code>EDITABLE = 13;</code>
     */
    public static final int EDITABLE_VALUE = 13;
    /**
     * <code>COPY = 14;</code>
     */
    public static final int COPY_VALUE = 14;
    /**
     * <code>PARTIAL_TRANSLATE = 15;</code>
     */
    public static final int PARTIAL_TRANSLATE_VALUE = 15;
    /**
     * <code>SEARCH_PROVIDER = 16;</code>
     */
    public static final int SEARCH_PROVIDER_VALUE = 16;
    /**
     * <code>PRINT = 17;</code>
     */
    public static final int PRINT_VALUE = 17;
    /**
     * <code>ALL_EXTENSION = 18;</code>
     */
    public static final int ALL_EXTENSION_VALUE = 18;
    /**
     * <code>CURRENT_EXTENSION = 19;</code>
     */
    public static final int CURRENT_EXTENSION_VALUE = 19;
    /**
     * <code>DEVELOPER = 20;</code>
     */
    public static final int DEVELOPER_VALUE = 20;
    /**
     * <code>DEVTOOLS_UNPACKED_EXT = 21;</code>
     */
    public static final int DEVTOOLS_UNPACKED_EXT_VALUE = 21;
    /**
     * <code>PRINT_PREVIEW = 22;</code>
     */
    public static final int PRINT_PREVIEW_VALUE = 22;
    /**
     * <code>EXISTING_LINK_TO_TEXT = 24;</code>
     */
    public static final int EXISTING_LINK_TO_TEXT_VALUE = 24;
    /**
     * <code>AUTOFILL = 25;</code>
     */
    public static final int AUTOFILL_VALUE = 25;

    static {
        // Performed once when the class is initialized. If the protobuf runtime refuses the
        // numbers given here, initialization aborts and every later use of the enum fails.
        com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion.validateProtobufGencodeVersion(
                com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion.RuntimeDomain.PUBLIC,
                4, 33, 2, "",
                "ContextMenuContentType");
    }

    @java.lang.Override
    public final int getNumber() {
        // UNRECOGNIZED holds -1, and this check keeps that value from being returned as a wire
        // number.
        if (this == UNRECOGNIZED) {
            throw new java.lang.IllegalArgumentException(
                    "Can't get the number of an unknown enum value.");
        }
        // Returns the stored number, not the ordinal. For AUTOFILL this is 25, while its ordinal
        // is 24.
        return value;
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @java.lang.Deprecated
    public static ContextMenuContentType valueOf(int value) {
        // Delegates to forNumber and inherits its null result for unknown numbers.
        return forNumber(value);
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     */
    public static ContextMenuContentType forNumber(int value) {
        // Looks the constant up by wire number. For example, forNumber(17) returns PRINT and
        // forNumber(24) returns EXISTING_LINK_TO_TEXT.
        switch (value) {
            case 0:
                return CONTEXT_MENU_CONTENT_TYPE_UNSPECIFIED;
            case 1:
                return CUSTOM;
            case 2:
                return PAGE;
            case 3:
                return FRAME;
            case 4:
                return LINK;
            case 5:
                return SMART_SELECTION;
            case 6:
                return MEDIA_IMAGE;
            case 7:
                return SEARCH_WEB_FOR_IMAGE;
            case 8:
                return MEDIA_VIDEO;
            case 9:
                return MEDIA_AUDIO;
            case 10:
                return MEDIA_CANVAS;
            case 11:
                return MEDIA_PLUGIN;
            case 12:
                return MEDIA_FILE;
            case 13:
                return EDITABLE;
            case 14:
                return COPY;
            case 15:
                return PARTIAL_TRANSLATE;
            case 16:
                return SEARCH_PROVIDER;
            case 17:
                return PRINT;
            case 18:
                return ALL_EXTENSION;
            case 19:
                return CURRENT_EXTENSION;
            case 20:
                return DEVELOPER;
            case 21:
                return DEVTOOLS_UNPACKED_EXT;
            // Numbering jumps from 22 to 24 here, so forNumber(23) falls through to the default
            // branch and returns null.
            case 22:
                return PRINT_PREVIEW;
            case 24:
                return EXISTING_LINK_TO_TEXT;
            case 25:
                return AUTOFILL;
            default:
                // Numbers outside the listed cases, such as 23, 26 or -1, give null rather than
                // UNRECOGNIZED, and callers must check for it.
                return null;
        }
    }

    /**
     * Lookup object returned by internalGetValueMap. It resolves numbers only through forNumber,
     * so the gap at 23 and the null result for unknown numbers apply here too.
     */
    private static final com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<ContextMenuContentType>
            internalValueMap =
            new com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<ContextMenuContentType>() {
                @java.lang.Override
                public ContextMenuContentType findValueByNumber(int number) {
                    return ContextMenuContentType.forNumber(number);
                }
            };

    public static com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<ContextMenuContentType>
    internalGetValueMap() {
        return internalValueMap;
    }

    @java.lang.Override
    public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor
    getValueDescriptor() {
        // UNRECOGNIZED is rejected before the ordinal lookup, which would otherwise index position
        // 25 of the descriptor's values.
        if (this == UNRECOGNIZED) {
            throw new java.lang.IllegalStateException(
                    "Can't get the descriptor of an unrecognized enum value.");
        }
        // Uses ordinal(), not the wire number, to pick the descriptor value. With the gap at 23,
        // using the number would be off by one for EXISTING_LINK_TO_TEXT (number 24, ordinal 23)
        // and AUTOFILL (number 25, ordinal 24), which would run past the end. The constants must
        // therefore stay declared in the descriptor's order.
        return com.teamdev.jxbrowser.menu.internal.rpc.ContextMenuContentType.getDescriptor()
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
        // Uses the first enum type in the ContextMenuContentTypeProto file descriptor.
        // valueOf(EnumValueDescriptor) checks descriptor values against this same object by
        // reference.
        return com.teamdev.jxbrowser.menu.internal.rpc.ContextMenuContentTypeProto
                .getDescriptor()
                .getEnumTypes()
                .get(0);
    }

    /**
     * Built once, because values() returns a fresh copy on each call. It is indexed by descriptor
     * position, not by wire number.
     */
    private static final ContextMenuContentType[] VALUES = values();

    public static ContextMenuContentType valueOf(
            com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
        // A reference comparison, so a descriptor value of any other enum type is refused even if
        // its index is within range.
        if (desc.getType() != getDescriptor()) {
            throw new java.lang.IllegalArgumentException(
                    "EnumValueDescriptor is not for this type.");
        }
        // Handles index -1 before the array access, which would otherwise throw.
        if (desc.getIndex() == -1) {
            return UNRECOGNIZED;
        }
        // Descriptor index and ordinal match. Index 23 gives EXISTING_LINK_TO_TEXT even though its
        // wire number is 24.
        return VALUES[desc.getIndex()];
    }

    /**
     * Wire number passed to the constructor. getNumber returns it, and forNumber maps it back to
     * this constant.
     */
    private final int value;

    private ContextMenuContentType(int value) {
        this.value = value;
    }

    @java.lang.SuppressWarnings("checkstyle:NeedBraces")
    public com.teamdev.jxbrowser.menu.ContextMenuContentType toPublic() {
        // The public enum must have exactly 24 constants, one per case in the switch below. A
        // change in that count makes every call fail here until the mapping is updated.
        if (com.teamdev.jxbrowser.menu.ContextMenuContentType.class.getEnumConstants().length !=
            24) {
            throw new IllegalStateException(
                    "Enum value count mismatch. Expected 24 but found " +
                    com.teamdev.jxbrowser.menu.ContextMenuContentType.class.getEnumConstants()
                                                                            .length
            );
        }

        // Each case returns the public constant with the same name. Only the 24 constants that
        // carry a public meaning are listed.
        switch (this) {
            case CUSTOM:
                return com.teamdev.jxbrowser.menu.ContextMenuContentType.CUSTOM;
            case PAGE:
                return com.teamdev.jxbrowser.menu.ContextMenuContentType.PAGE;
            case FRAME:
                return com.teamdev.jxbrowser.menu.ContextMenuContentType.FRAME;
            case LINK:
                return com.teamdev.jxbrowser.menu.ContextMenuContentType.LINK;
            case SMART_SELECTION:
                return com.teamdev.jxbrowser.menu.ContextMenuContentType.SMART_SELECTION;
            case MEDIA_IMAGE:
                return com.teamdev.jxbrowser.menu.ContextMenuContentType.MEDIA_IMAGE;
            case SEARCH_WEB_FOR_IMAGE:
                return com.teamdev.jxbrowser.menu.ContextMenuContentType.SEARCH_WEB_FOR_IMAGE;
            case MEDIA_VIDEO:
                return com.teamdev.jxbrowser.menu.ContextMenuContentType.MEDIA_VIDEO;
            case MEDIA_AUDIO:
                return com.teamdev.jxbrowser.menu.ContextMenuContentType.MEDIA_AUDIO;
            case MEDIA_CANVAS:
                return com.teamdev.jxbrowser.menu.ContextMenuContentType.MEDIA_CANVAS;
            case MEDIA_PLUGIN:
                return com.teamdev.jxbrowser.menu.ContextMenuContentType.MEDIA_PLUGIN;
            case MEDIA_FILE:
                return com.teamdev.jxbrowser.menu.ContextMenuContentType.MEDIA_FILE;
            case EDITABLE:
                return com.teamdev.jxbrowser.menu.ContextMenuContentType.EDITABLE;
            case COPY:
                return com.teamdev.jxbrowser.menu.ContextMenuContentType.COPY;
            case PARTIAL_TRANSLATE:
                return com.teamdev.jxbrowser.menu.ContextMenuContentType.PARTIAL_TRANSLATE;
            case SEARCH_PROVIDER:
                return com.teamdev.jxbrowser.menu.ContextMenuContentType.SEARCH_PROVIDER;
            case PRINT:
                return com.teamdev.jxbrowser.menu.ContextMenuContentType.PRINT;
            case ALL_EXTENSION:
                return com.teamdev.jxbrowser.menu.ContextMenuContentType.ALL_EXTENSION;
            case CURRENT_EXTENSION:
                return com.teamdev.jxbrowser.menu.ContextMenuContentType.CURRENT_EXTENSION;
            case DEVELOPER:
                return com.teamdev.jxbrowser.menu.ContextMenuContentType.DEVELOPER;
            case DEVTOOLS_UNPACKED_EXT:
                return com.teamdev.jxbrowser.menu.ContextMenuContentType.DEVTOOLS_UNPACKED_EXT;
            case PRINT_PREVIEW:
                return com.teamdev.jxbrowser.menu.ContextMenuContentType.PRINT_PREVIEW;
            case EXISTING_LINK_TO_TEXT:
                return com.teamdev.jxbrowser.menu.ContextMenuContentType.EXISTING_LINK_TO_TEXT;
            case AUTOFILL:
                return com.teamdev.jxbrowser.menu.ContextMenuContentType.AUTOFILL;
            default:
                // Reached by CONTEXT_MENU_CONTENT_TYPE_UNSPECIFIED and UNRECOGNIZED, the two
                // constants without a public counterpart.
                throw new IllegalStateException("Unknown enum value: " + this);
        }
    }

    public static ContextMenuContentType fromPublic(
            com.teamdev.jxbrowser.menu.ContextMenuContentType publicEnum) {
        // A null argument fails here with NullPointerException, before the count check.
        com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions
                .checkNotNull(publicEnum);
        // Runs the same 24-constant check as toPublic, but counts the constants of the argument's
        // runtime class.
        if (publicEnum.getClass().getEnumConstants().length != 24) {
            throw new IllegalStateException(
                    "Enum value count mismatch. Expected 24 but found " +
                    publicEnum.getClass().getEnumConstants().length
            );
        }
        // Maps each public constant to the same-named constant here. A successful call never
        // returns CONTEXT_MENU_CONTENT_TYPE_UNSPECIFIED or UNRECOGNIZED.
        switch (publicEnum) {
            case CUSTOM:
                return CUSTOM;
            case PAGE:
                return PAGE;
            case FRAME:
                return FRAME;
            case LINK:
                return LINK;
            case SMART_SELECTION:
                return SMART_SELECTION;
            case MEDIA_IMAGE:
                return MEDIA_IMAGE;
            case SEARCH_WEB_FOR_IMAGE:
                return SEARCH_WEB_FOR_IMAGE;
            case MEDIA_VIDEO:
                return MEDIA_VIDEO;
            case MEDIA_AUDIO:
                return MEDIA_AUDIO;
            case MEDIA_CANVAS:
                return MEDIA_CANVAS;
            case MEDIA_PLUGIN:
                return MEDIA_PLUGIN;
            case MEDIA_FILE:
                return MEDIA_FILE;
            case EDITABLE:
                return EDITABLE;
            case COPY:
                return COPY;
            case PARTIAL_TRANSLATE:
                return PARTIAL_TRANSLATE;
            case SEARCH_PROVIDER:
                return SEARCH_PROVIDER;
            case PRINT:
                return PRINT;
            case ALL_EXTENSION:
                return ALL_EXTENSION;
            case CURRENT_EXTENSION:
                return CURRENT_EXTENSION;
            case DEVELOPER:
                return DEVELOPER;
            case DEVTOOLS_UNPACKED_EXT:
                return DEVTOOLS_UNPACKED_EXT;
            case PRINT_PREVIEW:
                return PRINT_PREVIEW;
            case EXISTING_LINK_TO_TEXT:
                return EXISTING_LINK_TO_TEXT;
            case AUTOFILL:
                return AUTOFILL;
            default:
                // Thrown for a public constant with no case above.
                throw new IllegalStateException("Unable to convert from: " + publicEnum);
        }
    }
}
