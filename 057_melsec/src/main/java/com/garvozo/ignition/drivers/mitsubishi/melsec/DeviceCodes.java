/*
 * Maps each Device to the numeric code a given Mitsubishi series uses for it, and back again. Each
 * code set is a Guava ImmutableBiMap built when the class initializes. The Q/L and iQ-F tables are
 * layered on a shared base set with putAll, and iQ-R is layered on Q/L. getCode and getDevice
 * choose the table by MelsecSeries and look it up forward or through its inverse view. A device or
 * code missing from the chosen table gives an empty Optional rather than an error.
 */
package com.garvozo.ignition.drivers.mitsubishi.melsec;

import com.google.common.collect.ImmutableBiMap;

import java.util.Optional;

/**
 * Device codes for each 'supported' Mitsubishi series.
 */
public class DeviceCodes {

    /**
     * These F series codes are 16-bit values, unlike the single-byte codes in the other tables.
     * Each builder's build() throws IllegalArgumentException on a repeated key or value, so any
     * clash makes this class fail to initialize.
     */
    static final ImmutableBiMap<Device, Integer> F_CODES = ImmutableBiMap.<Device, Integer>builder()
        .put(Device.X, 0x5820)
        .put(Device.Y, 0x5920)
        .put(Device.M, 0x4D20)
        .put(Device.S, 0x5320)
        .put(Device.TN, 0x544E)
        .put(Device.TS, 0x5453)
        .put(Device.CN, 0x434E)
        .put(Device.CS, 0x4353)
        .put(Device.D, 0x4420)
        .put(Device.R, 0x5220)
        .build();

    /**
     * Device codes shared by the Q/L, iQ-F and iQ-R series
     */
    static final ImmutableBiMap<Device, Integer> BASE_CODES = ImmutableBiMap.<Device, Integer>builder()
        .put(Device.SM, 0x91)
        .put(Device.SD, 0xA9)

        .put(Device.X, 0x9C)
        .put(Device.Y, 0x9D)

        .put(Device.M, 0x90)
        .put(Device.L, 0x92)
        .put(Device.F, 0x93)

        .put(Device.B, 0xA0)
        .put(Device.S, 0x98)

        .put(Device.D, 0xA8)
        .put(Device.W, 0xB4)

        .put(Device.TS, 0xC1)
        .put(Device.TC, 0xC0)
        .put(Device.TN, 0xC2)

        .put(Device.STS, 0xC7)
        .put(Device.STC, 0xC6)
        .put(Device.STN, 0xC8)

        .put(Device.CS, 0xC4)
        .put(Device.CC, 0xC3)
        .put(Device.CN, 0xC5)

        .put(Device.SB, 0xA1)
        .put(Device.SW, 0xB5)

        .put(Device.Z, 0xCC)
        .put(Device.R, 0xAF)
        .build();

    /**
     * Q and L series device codes
     */
    static final ImmutableBiMap<Device, Integer> QL_CODES = ImmutableBiMap.<Device, Integer>builder()
        .putAll(BASE_CODES)
        .put(Device.V, 0x94)
        .put(Device.DX, 0xA2)
        .put(Device.DY, 0xA3)
        .put(Device.ZR, 0xB0)
        .build();

    /**
     * iQ-F series device codes
     */
    static final ImmutableBiMap<Device, Integer> IQF_CODES = ImmutableBiMap.<Device, Integer>builder()
        .putAll(BASE_CODES)

        .put(Device.LCS, 0x55)
        .put(Device.LCC, 0x54)
        .put(Device.LCN, 0x56)

        .put(Device.LZ, 0x62)
        .build();

    /**
     * iQ-R series device codes
     */
    static final ImmutableBiMap<Device, Integer> IQR_CODES = ImmutableBiMap.<Device, Integer>builder()
        .putAll(QL_CODES)

        .put(Device.LTS, 0x51)
        .put(Device.LTC, 0x50)
        .put(Device.LTN, 0x52)

        .put(Device.LSTS, 0x59)
        .put(Device.LSTC, 0x58)
        .put(Device.LSTN, 0x5A)

        .put(Device.LCS, 0x55)
        .put(Device.LCC, 0x54)
        .put(Device.LCN, 0x56)

        .put(Device.LZ, 0x62)
        .put(Device.RD, 0x2C)
        .build();

    /**
     * Returns the code for the device in that series; for example getCode(Device.RD, Q) is empty
     * because RD is only in the iQ-R table.
     */
    public static Optional<Integer> getCode(Device device, MelsecSeries series) {
        return switch (series) {
            case iQR -> Optional.ofNullable(IQR_CODES.get(device));
            case iQF -> Optional.ofNullable(IQF_CODES.get(device));
            case Q, L -> Optional.ofNullable(QL_CODES.get(device));
            case F -> {
                // the F series uses the CN code for 32-bit counters as well
                if (device == Device.CN_DWORD) {
                    // With this remap, getCode(CN_DWORD, F) returns the same code as CN, so
                    // getDevice on that code in the F table gives back CN, never CN_DWORD.
                    device = Device.CN;
                }

                yield Optional.ofNullable(F_CODES.get(device));
            }
            // Reached for any MelsecSeries constant not named above.
            default ->
                throw new IllegalArgumentException("series: " + series);
        };
    }

    /**
     * The inverse views depend on each code mapping back to exactly one device within a table.
     */
    public static Optional<Device> getDevice(int code, MelsecSeries series) {
        return switch (series) {
            case iQR -> Optional.ofNullable(IQR_CODES.inverse().get(code));
            case iQF -> Optional.ofNullable(IQF_CODES.inverse().get(code));
            case Q, L -> Optional.ofNullable(QL_CODES.inverse().get(code));
            case F -> Optional.ofNullable(F_CODES.inverse().get(code));
            default ->
                throw new IllegalArgumentException("series: " + series);
        };
    }
}
