/*
 * Parses tag address text into name and index components, either as a static dot-separated path or
 * as a dynamic address that ends in a numeric bit index. Both entry points first reject blank
 * input and leading or trailing dots, then report any mismatch as a ParseException.
 */
package com.garvozo.ignition.drivers.micro800.tags.address;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class Micro800AddressParser {

    /**
     * A name starts with a letter or underscore and, if longer than one character, must end in a
     * letter or digit, so "Tag_" is rejected while "_" alone is accepted.
     */
    private static final String NAME_REGEX = "[a-zA-Z_](?:\\w*[^\\W_])?";
    /**
     * One to three comma-separated decimal indices in brackets, with no spaces.
     */
    private static final String ARRAY_INDEX_REGEX = "\\[(?:\\d+)(?:,\\d+){0,2}\\]";

    private static final Pattern STATIC_PATTERN = Pattern.compile("(%s)(%s)?".formatted(NAME_REGEX, ARRAY_INDEX_REGEX));
    private static final Pattern DYNAMIC_BIT_PATTERN = Pattern.compile("(.+)\\.(\\d+)");

    private Micro800AddressParser() {
    }

    @NotNull
    public static Micro800Address parseStaticAddress(String address) throws ParseException {
        // Needed before splitting, because String.split drops trailing empty strings and "A."
        // would otherwise pass as "A".
        leadingOrTrailingDotCheck(address);

        List<Micro800AddressComponent> components = new ArrayList<>();

        String[] addressComponents = address.split("\\.");
        for (String s : addressComponents) {
            Matcher matcher = STATIC_PATTERN.matcher(s);
            if (!matcher.matches()) throw new ParseException("'%s' contains invalid component: %s".formatted(address, s));

            // "Arr[1,2].Field" yields a name component Arr, an index component holding "[1,2]"
            // with its brackets, and a name component Field.
            components.add(new Micro800AddressComponent.NameComponent(matcher.group(1)));
            Optional.ofNullable(matcher.group(2))
                .ifPresent(group -> components.add(new Micro800AddressComponent.IndexComponent(group)));
        }

        return new Micro800Address(address, components);
    }

    public static Micro800DynamicAddress parseDynamicAddress(String address) throws ParseException {
        leadingOrTrailingDotCheck(address);

        // The greedy first group takes everything up to the last dot that is followed only by
        // digits, so "Tag.Sub.5" gives the base "Tag.Sub" and bit 5.
        Matcher bitMatcher = DYNAMIC_BIT_PATTERN.matcher(address);
        if (bitMatcher.matches()) {
            String staticAddress = bitMatcher.group(1);
            Integer dynamicBitIndex = Integer.parseInt(bitMatcher.group(2));

            return new Micro800DynamicAddress(
                parseStaticAddress(staticAddress).getAddress(),
                dynamicBitIndex
            );
        }

        throw new ParseException("'%s' is missing a bit index".formatted(address));
    }

    private static void leadingOrTrailingDotCheck(String address) throws ParseException {
        if (StringUtils.isBlank(address)) {
            throw new ParseException("cannot be null or blank");
        }
        if (address.startsWith(".") || address.endsWith(".")) {
            throw new ParseException("cannot start or end with '.': " + address);
        }
    }

    public static class ParseException extends Exception {
        public ParseException(String message) {
            super("failed to parse address: " + message);
        }
    }
}
