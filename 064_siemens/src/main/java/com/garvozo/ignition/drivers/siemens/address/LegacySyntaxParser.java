/*
 * Matches the comma style of address, such as "DB1,X0.3" or "MW10", against one anchored pattern.
 * It returns the named groups as RawAddressParts, or empty when the whole string doesn't match. It
 * has no array group, so the array part is always null.
 */
package com.garvozo.ignition.drivers.siemens.address;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class LegacySyntaxParser {
    /**
     * The index group can only follow "DB", so "DB5" gives area DB and index 5, while "M" takes no
     * index.
     */
    static final String LEGACY_AREA_REGEX = "(?<area>I|Q|M|T|C|DB(?=\\d+))(?<index>(?<=DB)\\d+)?";
    static final String LEGACY_TYPE_REGEX = "(?<dataType>X|B|C|W|I|D|DI|REAL|DT|LI|LREAL|STRING)";
    static final String LEGACY_OFFSET_REGEX = "(?<offset>\\d{1,5})";
    /**
     * Lookbehinds tie length to a STRING offset and bit to an X offset: "DB1,STRING10.20" gives
     * length 20, and "MX5.3" gives bit 3.
     */
    static final String LEGACY_LENGTH_REGEX = "(?<length>(?<=STRING\\d{1,5}\\.)\\d+)";
    static final String LEGACY_BIT_REGEX = "(?<bit>(?<=X\\d{1,5}\\.)\\d)";
    static final String LEGACY_REGEX = "\\A" +
            LEGACY_AREA_REGEX +
            "," +
            "?" +
            LEGACY_TYPE_REGEX +
            "?" +
            LEGACY_OFFSET_REGEX +
            "(\\.)?" +
            LEGACY_LENGTH_REGEX + "?" +
            LEGACY_BIT_REGEX + "?" +
            "\\Z";

    static final Pattern LEGACY_PATTERN = Pattern.compile(LEGACY_REGEX);

    static Optional<RawAddressParts> parse(String address) {
        Matcher addressMatcher = LEGACY_PATTERN.matcher(address);
        if (!addressMatcher.find()) { return Optional.empty(); }

        return Optional.of(new RawAddressParts(
                addressMatcher.group("area"),
                addressMatcher.group("index"),
                addressMatcher.group("dataType"),
                addressMatcher.group("offset"),
                addressMatcher.group("length"),
                addressMatcher.group("bit"),
                null
                ));
    }

    private LegacySyntaxParser() {
    }
}
