/*
 * Parses the text address syntax into a MitsubishiAddress. One regex splits the input into area,
 * an optional type with array dimensions and byte or word order modifiers, the offset, element
 * indices and a bit index. Helpers then turn each group into a device, an offset in a radix chosen
 * by device and series, and a data type, defaulted from the device when none is given. The result
 * is a Scalar, an Array, or, when element indices are given, a Scalar at the element's computed
 * offset. Each result is validated, and most failures are rethrown as ParseException.
 */
package com.garvozo.ignition.drivers.mitsubishi.address;

import com.garvozo.ignition.drivers.mitsubishi.melsec.Device;
import com.garvozo.ignition.drivers.mitsubishi.melsec.MelsecSeries;
import com.garvozo.ignition.drivers.mitsubishi.melsec.PointType;

import java.nio.ByteOrder;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

import static com.garvozo.ignition.common.TypeUtilities.isNullOrEmpty;

/**
 * Parse mitsubishi addressing spec.
 * <ul>
 * <li>`<area><offset>`</li>
 * <li>`<area><offset>.<bit-index>` get a single bit from a point type</li>
 * <li>`<area><<type><dims><modifiers>><offset>` read a typed point or an array of points</li>
 * <li>`<area><<type><dims>><offset>[index][index][index]` read one element of an array</li>
 * </ul>
 */
@SuppressWarnings("RegExpRepeatedSpace")
public class MitsubishiAddressParser {

    //note: order matters within the alternation, i.e. "SB" needs to take precedence over "S"

    //<editor-fold desc="Regex Strings">
    private static final String AREAS =
        "LSTS|LSTC|LSTN|LTS|LTC|LTN|STS|STC|STN|LCS|LCC|LCN|SM|SD|" +
            "TS|TC|TN|CS|CC|CN|SB|SW|DX|DY|LZ|ZR|RD|X|Y|M|L|F|V|B|S|D|W|Z|R";

    /**
     * string and wstring must carry a decimal length, e.g. string20; a bare "string" does not
     * match.
     */
    private static final String DATA_TYPES =
        "bool|int16|uint16|int32|uint32|int64|uint64|float|double|string" + "\\d+|wstring" + "\\d+";

    /**
     * One to three comma-separated sizes inside a single pair of brackets, each comma optionally
     * followed by one separator character, e.g. [2] or [2, 3, 4].
     */
    private static final String ARRAY_DIMENSIONS = "\\[(?:\\d+)(?:,\\p{Z}?\\d+){0,2}]";
    /**
     * A character class over the letters and @ used in the modifiers; parseAndSetAttributes checks
     * the actual tokens.
     */
    private static final String DATA_TYPE_ATTRIBUTES = "[@BE|@LE|@HL|@LH]+";
    /**
     * A single bracketed index; the address regex allows up to three in a row.
     */
    private static final String ARRAY_INDICES = "\\[\\d+]";

    /**
     * Groups: 1 area, 2 type, 3 dimensions, 4 modifiers, 5 offset, 6 element indices, 7 bit index.
     * The offset accepts hex digits for every area, and parseOffset then enforces the real radix.
     */
    private static final Pattern ADDRESS_REGEX = Pattern.compile(
        String.format(
            "(%s)" + // area
                "(?:<(%s)((?:%s))?(?:(%s)?)>)?" + // datatype, arraydims, modifiers
                "([0-9a-fA-F]+)" + // offset
                "((?:%s){0,3})?" + // element indices
                "(?:\\.(\\d+))?", // bit index
            AREAS, DATA_TYPES, ARRAY_DIMENSIONS, DATA_TYPE_ATTRIBUTES, ARRAY_INDICES
        ),
        Pattern.CASE_INSENSITIVE
    );

    /**
     * Captures up to three sizes; missing trailing sizes leave their groups null, which
     * matchingGroupsToIntArray uses to size its result.
     */
    private static final Pattern ARRAY_DIMENSIONS_REGEX = Pattern.compile(
        "\\[(\\d+)(?:,\\p{Z}?(\\d+))?(?:,\\p{Z}?(\\d+))?]"
    );

    private static final Pattern ARRAY_INDICES_REGEX = Pattern.compile(
        "\\[(\\d+)](?:\\[(\\d+)])?(?:\\[(\\d+)])?"
    );
    //</editor-fold>

    static final Set<Device> HEXADECIMAL_OFFSET_AREAS = Set.of(
        Device.DX,
        Device.DY,
        Device.B,
        Device.SB,
        Device.W,
        Device.SW
    );

    /**
     * Parse an address, using an "address model" string.  May contain a data type, an area, an offset, and optionally
     * some array dimensions and element indices.  Data type, when unspecified, should only be assumed by the type
     * of the area.
     *
     * @param address the address string to parse into an address model object
     * @param series  the melsec family series, influences the layout of some addresses if meaning differs from area to
     * area between series families.
     * @return instance of an address.
     * @throws ParseException if the input string cannot be parsed into an {@link MitsubishiAddress}.
     */
    public static @NonNull MitsubishiAddress parse(String address, MelsecSeries series) throws ParseException {
        Matcher matcher = ADDRESS_REGEX.matcher(address);
        // matches() requires the whole string to fit, so trailing text fails the parse.
        if (!matcher.matches()) {
            throw new ParseException(address);
        }

        String areaString = matcher.group(1);
        String dataTypeString = matcher.group(2);
        String arrayDimensionsString = matcher.group(3);
        String dataTypeAttributesString = matcher.group(4);
        String offsetString = matcher.group(5);
        String elementIndicesString = matcher.group(6);
        String bitIndexString = matcher.group(7);

        Device device = parseArea(areaString);
        // Offsets are checked against the series maximum before the area is adjusted.
        int offset = parseOffset(series, device, offsetString);
        if (offset > MitsubishiAddress.getMaxOffset(series)) {
            throw new ParseException(String.format("address offset out of range: (%s): %s", offset, areaString));
        }
        // The adjustment runs before the data type is chosen, so the default type and validate
        // both see the adjusted device.
        device = getAdjustedArea(series, offset, device);

        // The bit index is always read as decimal, whatever the offset radix.
        Integer bitIndex = isNullOrEmpty(bitIndexString) ? null : Integer.parseInt(bitIndexString);
        MitsubishiDataType dataType = parseDataType(device, dataTypeString);

        if (bitIndex != null) {
            try {
                // Wraps the given or default type; any exception from building the Bit becomes a
                // ParseException.
                dataType = new MitsubishiDataType.Bit(bitIndex, dataType);
            } catch (Exception e) {
                throw new ParseException(e.getMessage());
            }
        }

        try {
            // Modifiers are set on the type object in place; for a bit address this is the Bit
            // wrapper.
            parseAndSetAttributes(device, dataType, dataTypeAttributesString);
        } catch (Exception e) {
            throw new ParseException(e.getMessage());
        }

        MitsubishiAddress ret;
        if (isNullOrEmpty(arrayDimensionsString)) {
            // modeled address does not contain array dims, either a bit device, a register, or a string
            if (!isNullOrEmpty(elementIndicesString)) {
                // Element indices are only allowed when the type declares array dimensions.
                throw new ParseException("element specified without array dims: " + address);
            }
            ret = new MitsubishiAddress.Scalar(device, offset, dataType);

            try {
                ret.validate();
            } catch (Exception e) {
                throw new ParseException(e.getMessage());
            }
            return ret;
        } else {
            // modeled address contains array dims
            int[] arrayDimensions;
            // A failure here, e.g. a size too large for int, is wrapped in
            // IllegalArgumentException rather than ParseException.
            try {
                arrayDimensions = parseArrayDimensions(arrayDimensionsString);
            } catch (Exception e) {
                throw new IllegalArgumentException("array dimensions: " + arrayDimensionsString, e);
            }

            if (isNullOrEmpty(elementIndicesString)) {
                // Modeled address with array dims, does not contain access to an individual element.
                if (bitIndex != null) {
                    // Bit and string arrays are refused only when the whole array is addressed; an
                    // element of one still gets through.
                    throw new ParseException("array with bit index not supported");
                }
                if (dataType instanceof MitsubishiDataType.Str || dataType instanceof MitsubishiDataType.WStr) {
                    throw new ParseException("string array not supported");
                }
                ret = new MitsubishiAddress.Array(device, offset, dataType, arrayDimensions);

                try {
                    ret.validate();
                } catch (Exception e) {
                    throw new ParseException(e.getMessage());
                }
                return ret;
            } else {
                // modeled address with array dims, also contains an element index
                int[] elementIndices;
                try {
                    elementIndices = parseArrayIndices(elementIndicesString);
                } catch (Exception e) {
                    throw new IllegalArgumentException("array dimensions: " + arrayDimensionsString, e);
                }

                // Each dimension needs exactly one index, e.g. dims [2, 3] with only [1] is
                // refused.
                if (arrayDimensions.length != elementIndices.length) {
                    throw new ParseException("indices does not match array dims: " + address);
                }

                // Elements are laid out back to back as in an array read, each spanning the
                // type's native item count, e.g. two words for an int32 on a word device.
                int stride = new MitsubishiAddress.Scalar(device, offset, dataType).getItemCount();
                switch (elementIndices.length) {
                    case 1:
                        // One dimension: e.g. index 4 with a stride of 2 moves the offset forward
                        // by 8 points.
                        offset += elementIndices[0] * stride;
                        ret = new MitsubishiAddress.Scalar(device, offset, dataType);
                        break;
                    case 2:
                        // Row-major flattening, e.g. dims [2][3] with indices [1][2] adds 2 + 1 *
                        // 3 = 5 elements, times the stride, to the base offset.
                        offset = offset + (elementIndices[1] + (elementIndices[0] * arrayDimensions[1])) * stride;
                        ret = new MitsubishiAddress.Scalar(device, offset, dataType);
                        break;
                    case 3:
                        // For dims [2][3][4] with indices [1][2][3], this adds 3 + 2 * 4 + 1 * 4 *
                        // 3 = 23 elements, times the stride.
                        offset = offset + (
                            elementIndices[2] +
                            (elementIndices[1] * arrayDimensions[2]) +
                            (elementIndices[0] * arrayDimensions[2] * arrayDimensions[1])) * stride;
                        ret = new MitsubishiAddress.Scalar(device, offset, dataType);
                        break;
                    default:
                        throw new IllegalArgumentException("element: " + elementIndicesString);
                }

                try {
                    // Validation applies to the element's Scalar, at its final offset.
                    ret.validate();
                } catch (Exception e) {
                    throw new ParseException(e.getMessage());
                }

                return ret;
            }
        }
    }

    /**
     * The constructor argument is stored as address and also appended to the message; parse passes
     * it both raw addresses and explanatory text.
     */
    public static class ParseException extends Exception {

        private final String address;

        public ParseException(String address) {
            super("failed to parse address: " + address);
            this.address = address;
        }

        public String getAddress() {
            return address;
        }
    }

    /**
     * Upper-cased because the address regex is case-insensitive; Device.valueOf throws
     * IllegalArgumentException for a name it does not know.
     */
    private static Device parseArea(String areaString) throws IllegalArgumentException {
        return Device.valueOf(areaString.toUpperCase());
    }

    /**
     * CN device type changes datatype from Int16 to Int32 depending on the offset.
     *
     * @param device device to make adjustments for
     * @return the final device type, Int16 or Int32
     */
    private static Device getAdjustedArea(MelsecSeries series, int offset, Device device) {
        // Only the F series adjusts, and only for CN offsets 200 to 255, e.g. CN210 becomes
        // CN_DWORD while CN199 stays CN.
        if (series == MelsecSeries.F && device == Device.CN && offset > 199 && offset <= 255) {
            device = Device.CN_DWORD;
        }
        return device;
    }

    /**
     * Parse a data type.
     */
    public static MitsubishiDataType parseDataType(String dataTypeString) {
        // Matching ignores case. For string and wstring, the digits after the prefix give the
        // length, e.g. "string20" yields Str(20). A bare "string" makes parseInt fail with
        // NumberFormatException.
        String lower = dataTypeString.toLowerCase();
        switch (lower) {
            case "bool":
                return new MitsubishiDataType.Bool();
            case "int16":
                return new MitsubishiDataType.Int16();
            case "uint16":
                return new MitsubishiDataType.UInt16();
            case "int32":
                return new MitsubishiDataType.Int32();
            case "uint32":
                return new MitsubishiDataType.UInt32();
            case "int64":
                return new MitsubishiDataType.Int64();
            case "uint64":
                return new MitsubishiDataType.UInt64();
            case "float":
                return new MitsubishiDataType.Float();
            case "double":
                return new MitsubishiDataType.Double();
            default:
                if (lower.startsWith("string")) {
                    int length = Integer.parseInt(StringUtils.substringAfter(lower, "string"));
                    return new MitsubishiDataType.Str(length);
                }
                if (lower.startsWith("wstring")) {
                    int length = Integer.parseInt(StringUtils.substringAfter(lower, "wstring"));
                    return new MitsubishiDataType.WStr(length);
                }
                throw new IllegalArgumentException("datatype: " + dataTypeString);
        }
    }

    private static MitsubishiDataType parseDataType(Device device, String dataTypeString) {
        // With no explicit type, the device's native point type decides: WORD gives Int16, DWORD
        // gives Int32, and anything else gives Bool.
        if (isNullOrEmpty(dataTypeString)) {
            // meaning when not specified
            switch (device.getNativePointType()) {
                case WORD:
                    return new MitsubishiDataType.Int16();
                case DWORD:
                    return new MitsubishiDataType.Int32();
                default:
                    return new MitsubishiDataType.Bool();
            }
        } else {
            return parseDataType(dataTypeString);
        }
    }

    private static void parseAndSetAttributes(
        Device device,
        MitsubishiDataType dataType,
        String dataTypeModifierString
    ) {
        if (!isNullOrEmpty(dataTypeModifierString)) {
            // Bit devices and the listed timer and counter style devices take no modifiers at all.
            if (
                device.getNativePointType() == PointType.BIT ||
                    device == Device.TN ||
                    device == Device.LTN ||
                    device == Device.STN ||
                    device == Device.LSTN ||
                    device == Device.CN ||
                    device == Device.LCN
            ) {
                throw new IllegalArgumentException(
                    String.format("data type modifiers cannot be used for %s device: %s", device, dataTypeModifierString)
                );
            }

            // Parse word order and byte order
            for (String attribute : StringUtils.split(dataTypeModifierString, "@")) {
                // Tokens apply in order, e.g. "@BE@LH" sets big-endian bytes and low-high words.
                // Any token other than BE, LE, HL or LH throws.
                switch (attribute.toUpperCase()) {
                    case "BE":
                        dataType.setAttributeValue(
                            MitsubishiDataType.DataTypeAttribute.ByteOrderAttribute.INSTANCE,
                            ByteOrder.BIG_ENDIAN
                        );
                        break;
                    case "LE":
                        dataType.setAttributeValue(
                            MitsubishiDataType.DataTypeAttribute.ByteOrderAttribute.INSTANCE,
                            ByteOrder.LITTLE_ENDIAN
                        );
                        break;
                    case "HL":
                        dataType.setAttributeValue(
                            MitsubishiDataType.DataTypeAttribute.WordOrderAttribute.INSTANCE,
                            MitsubishiDataType.DataTypeAttribute.WordOrderAttribute.WordOrder.HIGH_LOW
                        );
                        break;
                    case "LH":
                        dataType.setAttributeValue(
                            MitsubishiDataType.DataTypeAttribute.WordOrderAttribute.INSTANCE,
                            MitsubishiDataType.DataTypeAttribute.WordOrderAttribute.WordOrder.LOW_HIGH
                        );
                        break;
                    default:
                        throw new IllegalArgumentException("data type modifier: " + dataTypeModifierString);
                }
            }
        }
    }

    private static int parseOffset(MelsecSeries series, Device device, String offsetString) throws ParseException {
        // A bad digit for the radix, or a value too large for int, ends up as a ParseException
        // naming the expected base. For example, on the F series X18 fails as octal.
        int radix = getDeviceRadix(series, device);
        try {
            return Integer.parseInt(offsetString, radix);
        } catch (NumberFormatException e) {
            String numericBaseName;
            if (radix == 8) {
                numericBaseName = "octal";
            } else if (radix == 16) {
                numericBaseName = "hexadecimal";
            } else {
                numericBaseName = "decimal";
            }

            throw new ParseException(
                String.format("address offset must be specified as a %s for area %s: %s", numericBaseName, device.name(), offsetString)
            );
        }
    }

    private static int getDeviceRadix(MelsecSeries series, Device device) {
        int radix = 10;

        // DX, DY, B, SB, W and SW are hexadecimal on every series. X and Y are octal on F and iQF
        // and hexadecimal on L, Q and iQR. All other devices are decimal.
        if (HEXADECIMAL_OFFSET_AREAS.contains(device)) {
            radix = 16;
        } else {
            switch (series) {
                case F:
                case iQF:
                    if (device == Device.X || device == Device.Y) {
                        radix = 8;
                    }
                    break;
                case L:
                case Q:
                case iQR:
                    if (device == Device.X || device == Device.Y) {
                        radix = 16;
                    }
                    break;
                default:
                    throw new IllegalArgumentException("series: " + series);
            }
        }
        return radix;
    }

    private static int[] parseArrayDimensions(String arrayDimensionsString) {
        return matchingGroupsToIntArray(arrayDimensionsString, ARRAY_DIMENSIONS_REGEX);
    }

    private static int[] parseArrayIndices(String arrayIndicesString) {
        return matchingGroupsToIntArray(arrayIndicesString, ARRAY_INDICES_REGEX);
    }

    /**
     * Converts the leading non-null capture groups of a full match into ints, stopping at the
     * first null group.
     */
    private static int[] matchingGroupsToIntArray(String region, Pattern pattern) {
        Matcher matcher = pattern.matcher(region);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("region does not match pattern: " + region);
        }

        // Counting starts at 1 because group 0 is the whole match. For "[2, 3]", groups 1 and 2
        // are set and group 3 is null, so the loop ends at 3 and the result is {2, 3}.
        int nonNullGroupCount = 1;
        while (nonNullGroupCount <= matcher.groupCount() && matcher.group(nonNullGroupCount) != null) {
            nonNullGroupCount++;
        }

        int[] array = new int[nonNullGroupCount - 1];
        for (int i = 1; i < nonNullGroupCount; i++) {
            array[i - 1] = Integer.parseInt(matcher.group(i));
        }
        return array;
    }
}
