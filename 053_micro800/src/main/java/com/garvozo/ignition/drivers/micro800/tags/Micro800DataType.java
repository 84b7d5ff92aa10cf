/*
 * Lists the Micro800 data type names the driver accepts and pairs each with the CIP type used to
 * read and write it. Aliases such as BYTE, WORD, DWORD, DATE, TIME and LWORD share a CIP type with
 * a numeric type, so the pairing only works in one direction.
 */
package com.garvozo.ignition.drivers.micro800.tags;

import com.garvozo.ignition.drivers.micro800.cip.CipDataType;

public enum Micro800DataType {

    BOOL(CipDataType.BOOL),
    SINT(CipDataType.SINT),
    USINT(CipDataType.USINT),
    BYTE(CipDataType.USINT),
    INT(CipDataType.INT),
    UINT(CipDataType.UINT),
    WORD(CipDataType.UINT),
    DINT(CipDataType.DINT),
    UDINT(CipDataType.UDINT),
    DWORD(CipDataType.UDINT),
    DATE(CipDataType.UDINT),
    TIME(CipDataType.UDINT),
    LINT(CipDataType.LINT),
    ULINT(CipDataType.ULINT),
    LWORD(CipDataType.ULINT),
    REAL(CipDataType.REAL),
    LREAL(CipDataType.LREAL),
    STRING(CipDataType.SHORT_STRING);

    private final CipDataType cipDataType;

    Micro800DataType(CipDataType cipDataType) {
        this.cipDataType = cipDataType;
    }

    public CipDataType getCipDataType() {
        return cipDataType;
    }
}
