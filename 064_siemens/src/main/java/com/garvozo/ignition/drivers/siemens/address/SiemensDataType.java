/*
 * Models the PLC value types an address can name. Each type reports the OPC UA type it maps to and
 * how many bytes it occupies. The public from method first lets the area decide, then turns the
 * captured bit or length text into numbers, and finally picks the type by its code. The nested
 * types named String and Byte shadow java.lang, which is why the signatures spell out
 * java.lang.String.
 */
package com.garvozo.ignition.drivers.siemens.address;

import java.util.Optional;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;

public sealed interface SiemensDataType permits
        SiemensDataType.Bit,
        SiemensDataType.Byte,
        SiemensDataType.Char,
        SiemensDataType.Word,
        SiemensDataType.Int,
        SiemensDataType.DoubleWord,
        SiemensDataType.DoubleInt,
        SiemensDataType.Real,
        SiemensDataType.String,
        SiemensDataType.DateTime,
        SiemensDataType.LongInt,
        SiemensDataType.LongWord,
        SiemensDataType.LongReal {

    /**
     * Counter areas always give a Word and timer areas a DoubleWord, whatever type code, length or
     * bit was captured.
     */
    static Optional<SiemensDataType> from(java.lang.String type, java.lang.String length, java.lang.String bit, Area area) {
        return switch (area.getSiemensArea()) {
            case COUNTERS -> Optional.of(new Word());
            case TIMERS -> Optional.of(new DoubleWord());
            default -> from(type, length, bit);
        };
    }

    /**
     * A bit number wins over a length. With neither, strings get the 254 default, so
     * "DB1.DBSTRING0" is a 254-character string.
     */
    private static Optional<SiemensDataType> from(java.lang.String dataType, java.lang.String length, java.lang.String bit) {
        if (bit != null && !bit.isEmpty()) { return from(dataType, 0, Integer.parseInt(bit)); }
        if (length != null && !length.isEmpty()) { return from(dataType, Integer.parseInt(length), 0); }
        return from(dataType, 254, 0);
    }

    /**
     * Codes are upper-cased before matching. A null code, as in "DB1.10" where the type is
     * omitted, gives empty.
     */
    private static Optional<SiemensDataType> from(java.lang.String dataTypeCode, int length, int bitIndex) {
        if (dataTypeCode == null) { return Optional.empty(); }
        return switch (dataTypeCode.toUpperCase()) {
            case "X" -> Optional.of(new Bit(bitIndex));
            case "B" -> Optional.of(new Byte());
            case "C" -> Optional.of(new Char());
            case "W" -> Optional.of(new Word());
            case "I" -> Optional.of(new Int());
            case "D" -> Optional.of(new DoubleWord());
            case "L" -> Optional.of(new LongWord());
            case "DI" -> Optional.of(new DoubleInt());
            case "REAL" -> Optional.of(new Real());
            case "DT" -> Optional.of(new DateTime());
            case "LI" -> Optional.of(new LongInt());
            case "LREAL" -> Optional.of(new LongReal());
            // Lengths outside 1 to 254 are rejected, so "DB1.DBSTRING0[300]" or "DB1.DBSTRING0[0]"
            // yields empty.
            case "STRING" -> (length > 0 && length <= 254) ? Optional.of(new String(length)) : Optional.empty();
            default -> Optional.empty();
        };
    }

    /**
     * ScalarAddress uses this to detect strings, which it reports one byte further on.
     */
    OpcUaDataType getOpcUaDataType();

    int getByteCount();

    /**
     * Occupies one byte. bitIndex is the single digit after the dot, so "MX5.3" carries 3.
     */
    record Bit(int bitIndex) implements SiemensDataType {
        @Override
        public OpcUaDataType getOpcUaDataType() { return OpcUaDataType.Boolean; }

        @Override
        public int getByteCount() { return 1; }
    }

    final class Byte implements SiemensDataType {
        @Override
        public OpcUaDataType getOpcUaDataType() { return OpcUaDataType.Byte; }

        @Override
        public int getByteCount() { return 1; }
    }

    /**
     * Maps to signed bytes (SByte), unlike Byte, which maps to an unsigned byte.
     */
    final class Char implements SiemensDataType {
        @Override
        public OpcUaDataType getOpcUaDataType() { return OpcUaDataType.SByte; }

        @Override
        public int getByteCount() { return 1; }
    }

    final class Word implements SiemensDataType {
        @Override
        public OpcUaDataType getOpcUaDataType() { return OpcUaDataType.UInt16; }

        @Override
        public int getByteCount() { return 2; }
    }

    final class Int implements SiemensDataType {
        @Override
        public OpcUaDataType getOpcUaDataType() { return OpcUaDataType.Int16; }

        @Override
        public int getByteCount() { return 2; }
    }

    final class DoubleWord implements SiemensDataType {
        @Override
        public OpcUaDataType getOpcUaDataType() { return OpcUaDataType.UInt32; }

        @Override
        public int getByteCount() { return 4; }
    }

    final class DoubleInt implements SiemensDataType {
        @Override
        public OpcUaDataType getOpcUaDataType() { return OpcUaDataType.Int32; }

        @Override
        public int getByteCount() { return 4; }
    }

    final class Real implements SiemensDataType {
        @Override
        public OpcUaDataType getOpcUaDataType() { return OpcUaDataType.Float; }

        @Override
        public int getByteCount() { return 4; }
    }

    /**
     * Eight bytes, and the parser refuses it as an array element type.
     */
    final class DateTime implements SiemensDataType {
        @Override
        public OpcUaDataType getOpcUaDataType() { return OpcUaDataType.DateTime; }

        @Override
        public int getByteCount() { return 8; }
    }

    /**
     * Takes one byte more than its character length, so length 20 counts as 21 bytes.
     */
    record String(int length) implements SiemensDataType {
        public String() {
            // Siemens strings have a default max length of 254
            this(254);
        }

        @Override
        public OpcUaDataType getOpcUaDataType() { return OpcUaDataType.String; }

        @Override
        public int getByteCount() { return length + 1; }
    }

    /**
     * Selected by code "LI"; a signed eight-byte integer.
     */
    final class LongInt implements SiemensDataType {
        @Override
        public OpcUaDataType getOpcUaDataType() { return OpcUaDataType.Int64; }

        @Override
        public int getByteCount() { return 8; }
    }

    /**
     * Selected by the "L" code, which only the modern syntax accepts.
     */
    final class LongWord implements SiemensDataType {
        @Override
        public OpcUaDataType getOpcUaDataType() { return OpcUaDataType.UInt64; }

        @Override
        public int getByteCount() { return 8; }
    }

    final class LongReal implements SiemensDataType {
        @Override
        public OpcUaDataType getOpcUaDataType() { return OpcUaDataType.Double; }

        @Override
        public int getByteCount() { return 8; }
    }
}
