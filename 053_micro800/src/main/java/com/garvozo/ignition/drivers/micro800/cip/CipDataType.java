/*
 * Maps CIP elementary type codes to enum constants and back, so a symbol's raw type code from the
 * controller becomes a typed value. A bidirectional map built once from all constants backs the
 * lookups, and fromSymbol reads the code through SymbolUtil before calling fromCode.
 */
package com.garvozo.ignition.drivers.micro800.cip;

import com.digitalpetri.enip.logix.structs.SymbolInstance;
import com.google.common.collect.ImmutableBiMap;
import com.garvozo.ignition.drivers.micro800.util.SymbolUtil;

import java.util.Arrays;
import java.util.Optional;
import java.util.function.Function;

public enum CipDataType {
    BOOL(0xC1),
    SINT(0xC2),
    INT(0xC3),
    DINT(0xC4),
    LINT(0xC5),
    USINT(0xC6),
    UINT(0xC7),
    UDINT(0xC8),
    ULINT(0xC9),
    REAL(0xCA),
    LREAL(0xCB),
    SHORT_STRING(0xDA);

    /**
     * Built at class initialisation from every constant; Guava's collector rejects duplicate
     * codes, so two constants sharing a code would fail class loading.
     */
    private static final ImmutableBiMap<Integer, CipDataType> codeToType = Arrays.stream(CipDataType.values())
        .collect(ImmutableBiMap.toImmutableBiMap(CipDataType::getCode, Function.identity()));

    private final int code;

    CipDataType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * A listed code such as 0xC4 gives DINT; any other code gives an empty Optional rather than
     * null.
     */
    public static Optional<CipDataType> fromCode(int code) {
        return Optional.ofNullable(codeToType.get(code));
    }

    public static Optional<CipDataType> fromSymbol(SymbolInstance symbol) {
        return CipDataType.fromCode(SymbolUtil.getDataType(symbol));
    }

}
