/*
 * Maps credit card network numbers used in protobuf messages to enum constants and back, and
 * converts between this internal enum and the public card-network enum. forNumber is the
 * number-to-constant lookup, and both valueOf(int) and the shared value map delegate to it.
 * Descriptor lookups use the first enum type of CreditCardNetworkProto and index it by ordinal.
 * UNRECOGNIZED (-1) marks numbers this enum does not define: it has no number and no descriptor,
 * and neither it nor CREDIT_CARD_NETWORK_UNSPECIFIED can become a public value. toPublic and
 * fromPublic both require the public enum to have exactly 12 constants before they switch.
 */
package com.teamdev.jxbrowser.card.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion;

/**
 * <pre>
 **
 * Enum representing different credit card networks.
 * </pre>
 */
public enum CreditCardNetwork
        implements com.teamdev.jxbrowser.deps.com.google.protobuf.ProtocolMessageEnum {
    /**
     * <pre>
     **
     * Default value for credit card network.
     * </pre>
     *
     * <code>CREDIT_CARD_NETWORK_UNSPECIFIED = 0;</code>
     */
    CREDIT_CARD_NETWORK_UNSPECIFIED(0),
    /**
     * <pre>
     **
     * Credit card network is unknown.
     * </pre>
     *
     * <code>CREDIT_CARD_NETWORK_UNKNOWN = 1;</code>
     */
    CREDIT_CARD_NETWORK_UNKNOWN(1),
    /**
     * <code>AMERICAN_EXPRESS = 2;</code>
     */
    AMERICAN_EXPRESS(2),
    /**
     * <code>DINERS = 3;</code>
     */
    DINERS(3),
    /**
     * <code>DISCOVER = 4;</code>
     */
    DISCOVER(4),
    /**
     * <code>ELO = 5;</code>
     */
    ELO(5),
    /**
     * <code>GENERIC = 6;</code>
     */
    GENERIC(6),
    /**
     * <code>JCB = 7;</code>
     */
    JCB(7),
    /**
     * <code>MASTER_CARD = 8;</code>
     */
    MASTER_CARD(8),
    /**
     * <code>MIR = 9;</code>
     */
    MIR(9),
    /**
     * <code>TROY = 10;</code>
     */
    TROY(10),
    /**
     * <code>UNION_PAY = 11;</code>
     */
    UNION_PAY(11),
    /**
     * <code>VISA = 12;</code>
     */
    VISA(12),
    /**
     * Holds -1, outside the 0..12 range that forNumber maps, so forNumber never returns it; only
     * valueOf(descriptor) does, for a descriptor index of -1. getNumber and getValueDescriptor
     * throw for it.
     */
    UNRECOGNIZED(-1),
    ;

    static {
        // Runs once when the enum class loads and throws if the protobuf runtime on the classpath
        // is not compatible with the version this type declares, so a mismatch fails at first use
        // rather than later.
        RuntimeVersion.validateProtobufGencodeVersion(
                RuntimeVersion.RuntimeDomain.PUBLIC,
                4, 33, 2, "", "CreditCardNetwork");
    }

    /**
     * <pre>
     **
     * Default value for credit card network.
     * </pre>
     *
     * <code>CREDIT_CARD_NETWORK_UNSPECIFIED = 0;</code>
     */
    public static final int CREDIT_CARD_NETWORK_UNSPECIFIED_VALUE = 0;

    /**
     * <pre>
     **
     * Credit card network is unknown.
     * </pre>
     *
     * <code>CREDIT_CARD_NETWORK_UNKNOWN = 1;</code>
     */
    public static final int CREDIT_CARD_NETWORK_UNKNOWN_VALUE = 1;

    /**
     * <code>AMERICAN_EXPRESS = 2;</code>
     */
    public static final int AMERICAN_EXPRESS_VALUE = 2;

    /**
     * <code>DINERS = 3;</code>
     */
    public static final int DINERS_VALUE = 3;

    /**
     * <code>DISCOVER = 4;</code>
     */
    public static final int DISCOVER_VALUE = 4;

    /**
     * <code>ELO = 5;</code>
     */
    public static final int ELO_VALUE = 5;

    /**
     * <code>GENERIC = 6;</code>
     */
    public static final int GENERIC_VALUE = 6;

    /**
     * <code>JCB = 7;</code>
     */
    public static final int JCB_VALUE = 7;

    /**
     * <code>MASTER_CARD = 8;</code>
     */
    public static final int MASTER_CARD_VALUE = 8;

    /**
     * <code>MIR = 9;</code>
     */
    public static final int MIR_VALUE = 9;

    /**
     * <code>TROY = 10;</code>
     */
    public static final int TROY_VALUE = 10;

    /**
     * <code>UNION_PAY = 11;</code>
     */
    public static final int UNION_PAY_VALUE = 11;

    /**
     * <code>VISA = 12;</code>
     */
    public static final int VISA_VALUE = 12;


    /**
     * Returns the number given to the constructor, for example 12 for VISA. For UNRECOGNIZED it
     * throws instead of returning -1, so callers that may hold that constant must check for it
     * first.
     */
    public final int getNumber() {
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
    public static CreditCardNetwork valueOf(int value) {
        // Kept only as an alias; the result is identical to forNumber, including null for unknown
        // numbers.
        return forNumber(value);
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     */
    public static CreditCardNetwork forNumber(int value) {
        // Each of 0..12 maps to the constant declared with it. Any other number, such as -1 or 13,
        // yields null rather than UNRECOGNIZED, so callers must handle null.
        switch (value) {
            case 0:
                return CREDIT_CARD_NETWORK_UNSPECIFIED;
            case 1:
                return CREDIT_CARD_NETWORK_UNKNOWN;
            case 2:
                return AMERICAN_EXPRESS;
            case 3:
                return DINERS;
            case 4:
                return DISCOVER;
            case 5:
                return ELO;
            case 6:
                return GENERIC;
            case 7:
                return JCB;
            case 8:
                return MASTER_CARD;
            case 9:
                return MIR;
            case 10:
                return TROY;
            case 11:
                return UNION_PAY;
            case 12:
                return VISA;
            default:
                return null;
        }
    }

    /**
     * Returns the single shared map instance; its lookups go through forNumber and so give null
     * for unknown numbers.
     */
    public static com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<CreditCardNetwork>
    internalGetValueMap() {
        return internalValueMap;
    }

    private static final com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<
            CreditCardNetwork> internalValueMap =
            new com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<CreditCardNetwork>() {
                // Anonymous map that adds no caching or logic of its own; changing forNumber
                // changes its results too.
                public CreditCardNetwork findValueByNumber(int number) {
                    return CreditCardNetwork.forNumber(number);
                }
            };

    public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor
    getValueDescriptor() {
        // UNRECOGNIZED has no entry in the descriptor's value list, so this throws before the
        // ordinal lookup could go out of range.
        if (this == UNRECOGNIZED) {
            throw new java.lang.IllegalStateException(
                    "Can't get the descriptor of an unrecognized enum value.");
        }
        // Relies on the constants being declared in the same order as the descriptor's values;
        // reordering the constants above would return the wrong descriptor.
        return getDescriptor().getValues().get(ordinal());
    }

    public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumDescriptor
    getDescriptorForType() {
        return getDescriptor();
    }

    public static com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumDescriptor
    getDescriptor() {
        // Index 0 ties this enum to the first enum type listed by CreditCardNetworkProto's
        // descriptor; if another enum type were listed before it, this would return the wrong
        // type.
        return CreditCardNetworkProto.getDescriptor().getEnumTypes().get(0);
    }

    /**
     * Cached once because values() returns a new array on every call; valueOf(descriptor) indexes
     * into it.
     */
    private static final CreditCardNetwork[] VALUES = values();

    public static CreditCardNetwork valueOf(
            com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
        // Descriptors are compared by identity, so only descriptors from this type's own
        // descriptor pass.
        if (desc.getType() != getDescriptor()) {
            throw new java.lang.IllegalArgumentException(
                    "EnumValueDescriptor is not for this type.");
        }
        // An index of -1 maps to UNRECOGNIZED. Any other index is used as an ordinal, for example
        // index 12 gives VISA, the thirteenth constant.
        if (desc.getIndex() == -1) {
            return UNRECOGNIZED;
        }
        return VALUES[desc.getIndex()];
    }

    /**
     * The protobuf number of the constant; -1 for UNRECOGNIZED.
     */
    private final int value;

    private CreditCardNetwork(int value) {
        this.value = value;
    }

    @SuppressWarnings("all")
    public com.teamdev.jxbrowser.card.CreditCardNetwork toPublic() {
        // The public enum is expected to have 12 constants: UNKNOWN plus the 11 named networks. If
        // a constant is added there or removed, every call throws until this count and the switch
        // below are updated.
        if (com.teamdev.jxbrowser.card.CreditCardNetwork.class.getEnumConstants().length != 12) {
            throw new IllegalStateException("Enum value count mismatch. Expected 12" +
                    " but found " +
                    com.teamdev.jxbrowser.card.CreditCardNetwork.class.getEnumConstants().length);
        }
        switch (this) {
            // These two have no public counterpart and throw. CREDIT_CARD_NETWORK_UNKNOWN, not
            // UNSPECIFIED, is the one that maps to the public UNKNOWN.
            case CREDIT_CARD_NETWORK_UNSPECIFIED:
            case UNRECOGNIZED:
                throw new IllegalStateException("Unknown enum value: " + this);
            case CREDIT_CARD_NETWORK_UNKNOWN:
                return com.teamdev.jxbrowser.card.CreditCardNetwork.UNKNOWN;
            case AMERICAN_EXPRESS:
                return com.teamdev.jxbrowser.card.CreditCardNetwork.AMERICAN_EXPRESS;
            case DINERS:
                return com.teamdev.jxbrowser.card.CreditCardNetwork.DINERS;
            case DISCOVER:
                return com.teamdev.jxbrowser.card.CreditCardNetwork.DISCOVER;
            case ELO:
                return com.teamdev.jxbrowser.card.CreditCardNetwork.ELO;
            case GENERIC:
                return com.teamdev.jxbrowser.card.CreditCardNetwork.GENERIC;
            case JCB:
                return com.teamdev.jxbrowser.card.CreditCardNetwork.JCB;
            case MASTER_CARD:
                return com.teamdev.jxbrowser.card.CreditCardNetwork.MASTER_CARD;
            case MIR:
                return com.teamdev.jxbrowser.card.CreditCardNetwork.MIR;
            case TROY:
                return com.teamdev.jxbrowser.card.CreditCardNetwork.TROY;
            case UNION_PAY:
                return com.teamdev.jxbrowser.card.CreditCardNetwork.UNION_PAY;
            case VISA:
                return com.teamdev.jxbrowser.card.CreditCardNetwork.VISA;
            default:
                throw new IllegalStateException("Unknown enum value: " + this);
        }
    }

    @SuppressWarnings("all")
    public static CreditCardNetwork fromPublic(
            com.teamdev.jxbrowser.card.CreditCardNetwork publicEnum) {
        // A null argument fails here with NullPointerException, before the count check.
        Preconditions.checkNotNull(publicEnum);
        if (publicEnum.getClass().getEnumConstants().length != 12) {
            throw new IllegalStateException("Enum value count mismatch. Expected 12" +
                    " but found " +
                    publicEnum.getClass().getEnumConstants().length);
        }
        // Inverse of toPublic: public UNKNOWN becomes CREDIT_CARD_NETWORK_UNKNOWN, so this never
        // returns UNSPECIFIED or UNRECOGNIZED. The default branch throws for any public constant
        // without a case.
        switch (publicEnum) {
            case UNKNOWN:
                return CreditCardNetwork.CREDIT_CARD_NETWORK_UNKNOWN;
            case AMERICAN_EXPRESS:
                return CreditCardNetwork.AMERICAN_EXPRESS;
            case DINERS:
                return CreditCardNetwork.DINERS;
            case DISCOVER:
                return CreditCardNetwork.DISCOVER;
            case ELO:
                return CreditCardNetwork.ELO;
            case GENERIC:
                return CreditCardNetwork.GENERIC;
            case JCB:
                return CreditCardNetwork.JCB;
            case MASTER_CARD:
                return CreditCardNetwork.MASTER_CARD;
            case MIR:
                return CreditCardNetwork.MIR;
            case TROY:
                return CreditCardNetwork.TROY;
            case UNION_PAY:
                return CreditCardNetwork.UNION_PAY;
            case VISA:
                return CreditCardNetwork.VISA;
            default:
                throw new IllegalStateException("Unable to convert from: " + publicEnum);
        }
    }
}
