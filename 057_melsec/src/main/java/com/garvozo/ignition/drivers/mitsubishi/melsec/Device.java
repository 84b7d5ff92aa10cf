/*
 * Lists the device kinds the driver can address, each tagged with the point type it natively
 * holds. isLongTimer picks out six constants by identity, and isPackedBits builds on it to
 * separate bit-packed devices from the other BIT devices.
 */
package com.garvozo.ignition.drivers.mitsubishi.melsec;

import static com.garvozo.ignition.drivers.mitsubishi.melsec.PointType.BIT;
import static com.garvozo.ignition.drivers.mitsubishi.melsec.PointType.DWORD;
import static com.garvozo.ignition.drivers.mitsubishi.melsec.PointType.WORD;

public enum Device {
    SM(BIT),
    SD(WORD),

    X(BIT),
    Y(BIT),

    M(BIT),
    L(BIT),
    F(BIT),

    V(BIT),
    B(BIT),

    S(BIT),

    D(WORD),
    W(WORD),

    TS(BIT),
    TC(BIT),
    TN(WORD),

    LTS(BIT),
    LTC(BIT),
    LTN(DWORD),

    STS(BIT),
    STC(BIT),
    STN(WORD),

    LSTS(BIT),
    LSTC(BIT),
    LSTN(DWORD),

    CS(BIT),
    CC(BIT),
    CN(WORD),

    CN_DWORD(DWORD), // only here for F series

    LCS(BIT),
    LCC(BIT),
    LCN(DWORD),

    SB(BIT),
    SW(WORD),

    DX(BIT),
    DY(BIT),

    Z(WORD),
    LZ(DWORD),
    R(WORD),
    ZR(WORD),

    RD(WORD); // iQ-R only

    private final PointType pointType;

    Device(PointType pointType) {
        this.pointType = pointType;
    }

    public PointType getNativePointType() {
        return pointType;
    }

    public boolean isLongTimer() {
        return this == LTS || this == LSTS ||
            this == LTC || this == LSTC ||
            this == LTN || this == LSTN;
    }

    /**
     * LTN and LSTN are DWORD, so the isLongTimer check only excludes LTS, LTC, LSTS and LSTC; for
     * example TS returns true and LTS returns false.
     */
    public boolean isPackedBits() {
        return pointType == BIT && !isLongTimer();
    }

}
