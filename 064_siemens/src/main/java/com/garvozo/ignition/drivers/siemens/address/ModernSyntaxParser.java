/*
 * Matches dotted addresses such as "DB1.DBX0.1" or "IW4" against one anchored pattern and returns
 * the named groups as RawAddressParts, or empty when the string doesn't match. Unlike the legacy
 * form, it accepts the E, A and Z mnemonics, the L type and a bracketed array part.
 */
package com.garvozo.ignition.drivers.siemens.address;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ModernSyntaxParser {
    static final String OPERAND_AREA_REGEX = "(?<area>I|E|A|Q|M|T|C|Z|DB(?=\\d+))(?<index>(?<=DB)\\d+)?";
    /**
     * The optional atomic "DB" prefix is only allowed right after "DBn.", so in "DB1.DBX0.1" it is
     * consumed and dataType is X.
     */
    static final String DATA_TYPE_REGEX = "(?>(?<=DB\\d{1,5}\\.)DB)?(?<dataType>X|B|C|W|I|D|L|DI|REAL|DT|LI|LREAL|STRING)";
    static final String OFFSET_REGEX = "(?<offset>\\d{1,5})";
    static final String STRING_LENGTH_REGEX = "(\\[(?<length>(?<=STRING\\d{1,5}\\[)\\d+)])";
    /**
     * Only brackets that don't follow STRING<n> count as an array: "DB1.DBW10[3,4]" gives array
     * "3,4", while "DB1.DBSTRING0[20]" gives length 20 instead.
     */
    static final String ARRAY_LENGTH_REGEX = "(\\[(?<array>(?<!STRING\\d{1,5}\\[)(?<=\\d{1,5}\\[)(\\d+(,\\d+)*))])";
    static final String BIT_REGEX = "(?<bit>(?<=X\\d{1,5}\\.)\\d)";
    static final String ADDRESS_REGEX = "\\A" +
            OPERAND_AREA_REGEX +
            "\\.?" +
            DATA_TYPE_REGEX +
            "?" +
            OFFSET_REGEX +
            "\\.?" +
            STRING_LENGTH_REGEX + "?" +
            BIT_REGEX + "?" +
            ARRAY_LENGTH_REGEX + "?" +
            "\\Z";

    static final Pattern AddressPattern = Pattern.compile(ADDRESS_REGEX);

    static Optional<RawAddressParts> parse(String address) {
        Matcher addressMatcher = AddressPattern.matcher(address);
        if (!addressMatcher.find()) {
            return Optional.empty();
        }

        return Optional.of(new RawAddressParts(
                addressMatcher.group("area"),
                addressMatcher.group("index"),
                addressMatcher.group("dataType"),
                addressMatcher.group("offset"),
                addressMatcher.group("length"),
                addressMatcher.group("bit"),
                addressMatcher.group("array")
        ));
    }

    private ModernSyntaxParser() {
    }
}
