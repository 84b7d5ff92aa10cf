/*
 * Maps extension action types between protobuf wire numbers, the protobuf descriptor and the
 * public ExtensionActionType enum. The four declared constants carry wire numbers 0 to 3, and
 * UNRECOGNIZED stands for a number this class does not know, so it has neither a number nor a
 * descriptor. forNumber and the value map decode numbers, valueOf decodes descriptors, and
 * toPublic and fromPublic convert to and from the public enum, which has no counterpart for the
 * unspecified value. Several methods index by ordinal, so the declaration order must match both
 * the wire numbers and the descriptor's value order.
 */
package com.teamdev.jxbrowser.extensions.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors;
import com.teamdev.jxbrowser.deps.com.google.protobuf.Internal;
import com.teamdev.jxbrowser.deps.com.google.protobuf.ProtocolMessageEnum;
import com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion;

/**
 * <pre>
 * The type of the action.
 * </pre>
 *
 * Protobuf enum {@code jxbrowser.ExtensionActionType}
 */
    public enum ExtensionActionType
            implements ProtocolMessageEnum {
        /**
         * <pre>
         * Unspecified action type.
         * </pre>
         *
         * <code>EXTENSION_ACTION_TYPE_UNSPECIFIED = 0;</code>
         */
        EXTENSION_ACTION_TYPE_UNSPECIFIED(0),
        /**
         * <pre>
         * Represents a page action.
         * </pre>
         *
         * <code>PAGE = 1;</code>
         */
        PAGE(1),
        /**
         * <pre>
         * Represents a browser action.
         * </pre>
         *
         * <code>BROWSER = 2;</code>
         */
        BROWSER(2),
        /**
         * <pre>
         * Represents an action.
         * </pre>
         *
         * <code>ACTION = 3;</code>
         */
        ACTION(3),
        /**
         * Holds the place of an unknown wire number; its -1 is never handed out, because getNumber
         * throws for it.
         */
        UNRECOGNIZED(-1),
        ;

        static {
            // Runs once when the class loads and, through the protobuf runtime, fails loading if
            // that runtime is not compatible with this class.
            RuntimeVersion.validateProtobufGencodeVersion(
                    RuntimeVersion.RuntimeDomain.PUBLIC,
                    4,
                    33,
                    2,
                    "",
                    "ExtensionActionType");
        }

        /**
         * <pre>
         * Unspecified action type.
         * </pre>
         *
         * <code>EXTENSION_ACTION_TYPE_UNSPECIFIED = 0;</code>
         */
        public static final int EXTENSION_ACTION_TYPE_UNSPECIFIED_VALUE = 0;
        /**
         * <pre>
         * Represents a page action.
         * </pre>
         *
         * <code>PAGE = 1;</code>
         */
        public static final int PAGE_VALUE = 1;
        /**
         * <pre>
         * Represents a browser action.
         * </pre>
         *
         * <code>BROWSER = 2;</code>
         */
        public static final int BROWSER_VALUE = 2;
        /**
         * <pre>
         * Represents an action.
         * </pre>
         *
         * <code>ACTION = 3;</code>
         */
        public static final int ACTION_VALUE = 3;


        public final int getNumber() {
            // UNRECOGNIZED has no real wire number, so asking for one is an error rather than a
            // return of -1.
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
        public static ExtensionActionType valueOf(int value) {
            return forNumber(value);
        }

        /**
         * @param value The numeric wire value of the corresponding enum entry.
         * @return The enum associated with the given numeric wire value.
         */
        public static ExtensionActionType forNumber(int value) {
            // Unknown numbers give null, not UNRECOGNIZED; for example forNumber(7) returns null,
            // so callers must handle null themselves.
            switch (value) {
                case 0:
                    return EXTENSION_ACTION_TYPE_UNSPECIFIED;
                case 1:
                    return PAGE;
                case 2:
                    return BROWSER;
                case 3:
                    return ACTION;
                default:
                    return null;
            }
        }

        public static Internal.EnumLiteMap<ExtensionActionType>
        internalGetValueMap() {
            return internalValueMap;
        }

        /**
         * The lookup object handed to the protobuf runtime only delegates to forNumber, so it also
         * returns null for unknown numbers.
         */
        private static final Internal.EnumLiteMap<
                ExtensionActionType> internalValueMap =
                new Internal.EnumLiteMap<ExtensionActionType>() {
                    public ExtensionActionType findValueByNumber(int number) {
                        return ExtensionActionType.forNumber(number);
                    }
                };

        public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor
        getValueDescriptor() {
            if (this == UNRECOGNIZED) {
                throw new IllegalStateException(
                        "Can't get the descriptor of an unrecognized enum value.");
            }
            // The ordinal indexes the descriptor's value list, which works because the declared
            // constants appear in the same order there; PAGE has ordinal 1 and gets the second
            // entry.
            return getDescriptor().getValues().get(ordinal());
        }

        public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptorForType() {
            return getDescriptor();
        }

        public static final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptor() {
            // The descriptor is the first enum type of the descriptor held by
            // ExtensionActionTypeProto.
            return ExtensionActionTypeProto.getDescriptor().getEnumTypes().get(0);
        }

        /**
         * Cached because values() builds a new array on every call.
         */
        private static final ExtensionActionType[] VALUES = values();

        public static ExtensionActionType valueOf(
                com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
            // The reference comparison rejects descriptors that belong to any other enum type.
            if (desc.getType() != getDescriptor()) {
                throw new IllegalArgumentException(
                        "EnumValueDescriptor is not for this type.");
            }
            // Index -1 marks a value unknown to this type and maps to UNRECOGNIZED; any other
            // index selects the constant at that ordinal.
            if (desc.getIndex() == -1) {
                return UNRECOGNIZED;
            }
            return VALUES[desc.getIndex()];
        }

        private final int value;

        private ExtensionActionType(int value) {
            this.value = value;
        }

        public com.teamdev.jxbrowser.extensions.ExtensionActionType toPublic() {
            // Fails fast if the public enum has gained or lost constants since this mapping was
            // written; it must have exactly 3.
            if (com.teamdev.jxbrowser.extensions.ExtensionActionType.values().length != 3) {
                throw new IllegalStateException(
                        "Enum value count mismatch. Expected 3 but found " + com.teamdev.jxbrowser.extensions.ExtensionActionType.values().length);
            }
            // Switches on ordinal, which equals the wire number for the declared constants.
            // Ordinal 0 (unspecified) and ordinal 4 (UNRECOGNIZED) have no public counterpart, so
            // they fall to the throwing default.
            switch (ordinal()) {
                case 1:
                    return com.teamdev.jxbrowser.extensions.ExtensionActionType.PAGE;
                case 2:
                    return com.teamdev.jxbrowser.extensions.ExtensionActionType.BROWSER;
                case 3:
                    return com.teamdev.jxbrowser.extensions.ExtensionActionType.ACTION;
                default:
                    throw new IllegalStateException("Unknown enum value: " + this);
            }
        }

        public static ExtensionActionType fromPublic(com.teamdev.jxbrowser.extensions.ExtensionActionType publicEnum) {
            // A null argument is rejected here with NullPointerException, before the count check
            // reads its class.
            Preconditions.checkNotNull(publicEnum);
            // The same count guard as in toPublic, read from the argument's class.
            if (publicEnum.getClass().getEnumConstants().length != 3) {
                throw new IllegalStateException(
                        "Enum value count mismatch. Expected 3 but found " + publicEnum.getClass().getEnumConstants().length);
            }
            switch (publicEnum) {
                case PAGE:
                    return PAGE;
                case BROWSER:
                    return BROWSER;
                case ACTION:
                    return ACTION;
                default:
                    // Reached only by a public constant other than the three matched above.
                    throw new IllegalStateException("Unable to convert from: " + publicEnum);
            }
        }

        // @@protoc_insertion_point(enum_scope:jxbrowser.ExtensionActionType)
    }
