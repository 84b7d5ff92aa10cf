/*
 * Maps data type names and numeric codes for NJ-specific and standard CIP types onto OPC UA data
 * types, names, byte sizes and a bit-access flag. Two name-keyed tables, filled once in the static
 * initializer, resolve names to enum constants. Code-based methods ask NjDataType.fromCode before
 * CipDataType.fromCode, so an NJ match decides the answer and the CIP enum is not consulted. An
 * unknown or unmapped name or code gives an empty Optional, or false.
 */
package com.garvozo.ignition.drivers.omron.nj.util;

import com.digitalpetri.enip.cip.CipDataType;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.garvozo.ignition.drivers.omron.nj.cip.NjDataType;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataTypeUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger("drivers.omron.nj.DataTypeUtil");

    /**
     * Several keys differ from enum names: DATE, TIME, DATE_AND_TIME and TIME_OF_DAY resolve to
     * the nanosecond variants, and ENUM and UNION have no key.
     */
    public static final Map<String, NjDataType> njTypes = Maps.newLinkedHashMap();
    /**
     * Keyed by enum name; CIP date and time names are absent, so those names resolve only through
     * the NJ table.
     */
    public static final Map<String, CipDataType> cipTypes = Maps.newLinkedHashMap();

    /**
     * Assigned after both maps are filled. NJ names come first, then CIP names, because both maps
     * are linked and ImmutableSet keeps build order.
     */
    public static final Set<String> dataTypes;

    static {
        njTypes.put(NjDataType.UINT_BCD.name(), NjDataType.UINT_BCD);
        njTypes.put(NjDataType.UDINT_BCD.name(), NjDataType.UDINT_BCD);
        njTypes.put(NjDataType.ULINT_BCD.name(), NjDataType.ULINT_BCD);

        // Plain type names map to the nanosecond variants
        njTypes.put("DATE", NjDataType.DATE_NSEC);
        njTypes.put("TIME", NjDataType.TIME_NSEC);
        njTypes.put("DATE_AND_TIME", NjDataType.DATE_AND_TIME_NSEC);
        njTypes.put("TIME_OF_DAY", NjDataType.TIME_OF_DAY_NSEC);

        njTypes.put(NjDataType.DATE_NSEC.name(), NjDataType.DATE_NSEC);
        njTypes.put(NjDataType.TIME_NSEC.name(), NjDataType.TIME_NSEC);
        njTypes.put(NjDataType.DATE_AND_TIME_NSEC.name(), NjDataType.DATE_AND_TIME_NSEC);
        njTypes.put(NjDataType.TIME_OF_DAY_NSEC.name(), NjDataType.TIME_OF_DAY_NSEC);

        cipTypes.put(CipDataType.BOOL.name(), CipDataType.BOOL);
        cipTypes.put(CipDataType.SINT.name(), CipDataType.SINT);
        cipTypes.put(CipDataType.INT.name(), CipDataType.INT);
        cipTypes.put(CipDataType.DINT.name(), CipDataType.DINT);
        cipTypes.put(CipDataType.LINT.name(), CipDataType.LINT);
        cipTypes.put(CipDataType.USINT.name(), CipDataType.USINT);
        cipTypes.put(CipDataType.UINT.name(), CipDataType.UINT);
        cipTypes.put(CipDataType.UDINT.name(), CipDataType.UDINT);
        cipTypes.put(CipDataType.ULINT.name(), CipDataType.ULINT);
        cipTypes.put(CipDataType.REAL.name(), CipDataType.REAL);
        cipTypes.put(CipDataType.LREAL.name(), CipDataType.LREAL);
        cipTypes.put(CipDataType.STRING.name(), CipDataType.STRING);

        cipTypes.put(CipDataType.BYTE.name(), CipDataType.BYTE);
        cipTypes.put(CipDataType.WORD.name(), CipDataType.WORD);
        cipTypes.put(CipDataType.DWORD.name(), CipDataType.DWORD);
        cipTypes.put(CipDataType.LWORD.name(), CipDataType.LWORD);

        dataTypes = ImmutableSet.<String>builder().addAll(njTypes.keySet()).addAll(cipTypes.keySet()).build();
    }

    /**
     * Resolves the name to a code and maps that code, so "DATE" becomes the DATE_NSEC code and
     * then DateTime. Unknown names return empty without logging.
     */
    public static Optional<OpcUaDataType> getDataType(String type) {
        if (njTypes.containsKey(type)) {
            return getDataType(njTypes.get(type).getCode());
        }

        if (cipTypes.containsKey(type)) {
            return getDataType(cipTypes.get(type).getCode());
        }

        return Optional.empty();
    }

    public static Optional<OpcUaDataType> getDataType(int type) {
        Optional<NjDataType> njType = NjDataType.fromCode(type);

        if (njType.isPresent()) {
            switch (njType.get()) {
                case UINT_BCD:
                    return Optional.of(OpcUaDataType.UInt16);
                case UDINT_BCD:
                    return Optional.of(OpcUaDataType.UInt32);
                case ULINT_BCD:
                    return Optional.of(OpcUaDataType.UInt64);
                // Reachable only by code, since neither name is in njTypes; both are exposed as
                // raw bytes.
                case ENUM:
                case UNION:
                    return Optional.of(OpcUaDataType.ByteString);
                case DATE_AND_TIME_NSEC:
                case DATE_NSEC:
                    return Optional.of(OpcUaDataType.DateTime);
                // Nanosecond durations and times of day are carried as unsigned 64-bit counts, not
                // DateTime.
                case TIME_NSEC:
                case TIME_OF_DAY_NSEC:
                    return Optional.of(OpcUaDataType.UInt64);
            }

            // Reached only for an NJ constant with no case above.
            LOGGER.debug("Data type for NJ code {} not mapped.", type);

            return Optional.empty();
        }

        Optional<CipDataType> cipType = CipDataType.fromCode(type);

        if (cipType.isPresent()) {
            switch (cipType.get()) {
                case BOOL:
                    return Optional.of(OpcUaDataType.Boolean);
                case SINT:
                case BYTE:
                case TIME:
                    return Optional.of(OpcUaDataType.SByte);
                case INT:
                case WORD:
                    return Optional.of(OpcUaDataType.Int16);
                case DINT:
                case DWORD:
                    return Optional.of(OpcUaDataType.Int32);
                case LINT:
                case LWORD:
                    return Optional.of(OpcUaDataType.Int64);
                case USINT:
                    return Optional.of(OpcUaDataType.Byte);
                case UINT:
                    return Optional.of(OpcUaDataType.UInt16);
                case UDINT:
                    return Optional.of(OpcUaDataType.UInt32);
                case ULINT:
                    return Optional.of(OpcUaDataType.UInt64);
                case REAL:
                    return Optional.of(OpcUaDataType.Float);
                case LREAL:
                    return Optional.of(OpcUaDataType.Double);
                case STRING:
                    return Optional.of(OpcUaDataType.String);
                // Reachable only by code; these names are routed to the NJ nanosecond types by
                // njTypes.
                case DATE:
                case TIME_OF_DAY:
                case DATE_AND_TIME:
                    return Optional.of(OpcUaDataType.DateTime);
            }

            LOGGER.debug("Data type for CIP code {} not mapped.", type);

            return Optional.empty();
        }

        LOGGER.debug("Data type for code {} not found.", type);

        return Optional.empty();
    }

    public static Optional<Integer> getDataTypeCode(String type) {
        // Same NJ-then-CIP name lookup as getDataType(String), but returns the raw code and logs a
        // miss.
        if (njTypes.containsKey(type)) {
            return Optional.of(njTypes.get(type).getCode());
        }

        if (cipTypes.containsKey(type)) {
            return Optional.of(cipTypes.get(type).getCode());
        }

        LOGGER.debug("Code for type '{}' not found.", type);

        return Optional.empty();
    }

    /**
     * Returns enum names, so "DATE" goes to the DATE_NSEC code with getDataTypeCode and comes back
     * here as "DATE_NSEC".
     */
    public static Optional<String> getDataTypeString(int tagType) {
        Optional<NjDataType> njType = NjDataType.fromCode(tagType);

        if (njType.isPresent()) {
            return Optional.of(njType.get().name());
        }

        Optional<CipDataType> cipType = CipDataType.fromCode(tagType);

        if (cipType.isPresent()) {
            return Optional.of(cipType.get().name());
        }

        return Optional.empty();
    }

    /**
     * True for the three BCD types and for CIP integer, bit-string and floating-point types. BOOL,
     * STRING, date and time types, and unknown codes give false.
     */
    public static boolean canReadBits(int tagType) {
        Optional<NjDataType> njType = NjDataType.fromCode(tagType);

        if (njType.isPresent()) {
            switch (njType.get()) {
                case UINT_BCD:
                case UDINT_BCD:
                case ULINT_BCD:
                    return true;
            }

            return false;
        }

        Optional<CipDataType> cipType = CipDataType.fromCode(tagType);

        if (cipType.isPresent()) {
            switch (cipType.get()) {
                case SINT:
                case BYTE:
                case INT:
                case WORD:
                case DINT:
                case DWORD:
                case LINT:
                case LWORD:
                case USINT:
                case UINT:
                case UDINT:
                case ULINT:
                case REAL:
                case LREAL:
                    return true;
            }

            return false;
        }

        return false;
    }

    public static Optional<Integer> getDataTypeSize(int typeCode) {
        // BOOL is sized as 2 bytes here, ahead of the general mapping, which would give Boolean
        // and thus 1.
        if (CipDataType.BOOL.getCode() == typeCode) {
            return Optional.of(2);
        }

        // REAL maps to Float and gives 4. String or ByteString make getNumBytes return null, which
        // Optional.map turns into empty.
        return getDataType(typeCode).map(DataTypeUtil::getNumBytes);
    }

    /**
     * Byte width of fixed-size OPC UA types, with DateTime counted as 8; null input or any other
     * type yields null.
     */
    private static Integer getNumBytes(OpcUaDataType dt) {
        if (dt == null) {
            return null;
        }

        switch (dt) {
            case Boolean:
            case Byte:
            case SByte: {
                return 1;
            }

            case Int16:
            case UInt16: {
                return 2;
            }

            case Int32:
            case UInt32:
            case Float: {
                return 4;
            }

            case Int64:
            case UInt64:
            case Double:
            case DateTime: {
                return 8;
            }

            default:
                return null;
        }
    }
}
