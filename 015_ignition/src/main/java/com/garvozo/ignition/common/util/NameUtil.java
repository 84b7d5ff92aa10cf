package com.garvozo.ignition.common.util;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Picks names that are not yet taken, such as the name of a pasted or duplicated item.
 */
public final class NameUtil {

    /**
     * Group 1 is reluctant, so group 2 takes every trailing digit: "Tag12" splits into "Tag" and
     * "12", not "Tag1" and "2".
     */
    private static final Pattern TRAILING_NUMBER = Pattern.compile("^(.*?)(\\d+)$");

    private NameUtil() {
    }

    /**
     * Tells whether a name is already taken.
     */
    @FunctionalInterface
    public interface NameValidator {
        boolean nameExists(String name);
    }

    /**
     * Proposes names in order: index 0 is the first choice, 1 the next, and so on.
     */
    @FunctionalInterface
    public interface NameFactory {
        String createName(int index);
    }

    /**
     * A {@link NameFactory} that proposes a base name and then the base with a numbered suffix.
     */
    public static final class BasicNameFactory implements NameFactory {

        private final String base;
        private final String suffixFormat;
        private final boolean tryBase;

        private BasicNameFactory(String base, String suffixFormat, boolean tryBase) {
            this.base = base;
            this.suffixFormat = suffixFormat;
            this.tryBase = tryBase;
        }

        /**
         * Proposes the base itself first, then {@code base + String.format(suffixFormat, n)} for
         * n = 1, 2, ...; e.g. with "_%d": "key", "key_1", "key_2".
         */
        public static BasicNameFactory create(String base, String suffixFormat) {
            return new BasicNameFactory(base, suffixFormat, true);
        }

        /**
         * Proposes the prefix followed directly by 1, 2, ...; e.g. "a_duplicate_1",
         * "a_duplicate_2". The prefix alone is never proposed.
         */
        public static BasicNameFactory createDirect(String prefix) {
            return new BasicNameFactory(prefix, "%d", false);
        }

        @Override
        public String createName(int index) {
            // Without the base, indexes shift by one so index 0 gives 1 and n is never 0.
            int n = tryBase ? index : index + 1;
            // create("key", "_%d") gives "key" for index 0 and "key_2" for index 2.
            return n == 0 ? base : base + String.format(suffixFormat, n);
        }
    }

    /**
     * Wraps a validator so that every name it reports as free counts as taken from then on, for
     * picking several new names in one go before any of them is stored.
     */
    public static final class TrackingNameValidatorWrapper implements NameValidator {

        private final NameValidator delegate;
        private final Set<String> issued = new HashSet<>();

        public TrackingNameValidatorWrapper(NameValidator delegate) {
            this.delegate = delegate;
        }

        @Override
        public synchronized boolean nameExists(String name) {
            // Synchronized so two threads asking for the same free name cannot both be told it is
            // free.
            if (issued.contains(name) || delegate.nameExists(name)) {
                return true;
            }
            // Recorded as soon as it is reported free, so asking again for the same name says
            // taken even though nothing was stored.
            issued.add(name);
            return false;
        }
    }

    /**
     * @return the first name from the factory that the validator reports as free.
     */
    public static String nextName(NameFactory factory, NameValidator validator) {
        // Loops forever if the validator never reports a name as free.
        for (int i = 0; ; i++) {
            String candidate = factory.createName(i);
            if (!validator.nameExists(candidate)) {
                return candidate;
            }
        }
    }

    /**
     * @return the name itself if it is free; otherwise the name with a number, counting up from
     * the number it already ends with, or from 1: "Tag" gives "Tag1", "Tag1" gives "Tag2".
     */
    public static String nextName(String name, NameValidator validator) {
        if (!validator.nameExists(name)) {
            return name;
        }
        String root = name;
        // A name with no trailing digits counts from 1: "Tag" gives "Tag1".
        long n = 1;
        Matcher m = TRAILING_NUMBER.matcher(name);
        // Fewer than 18 digits keeps parseLong and the +1 within long range. A longer digit run
        // stays in the root and counting starts at 1.
        if (m.matches() && m.group(2).length() < 18) {
            root = m.group(1);
            // Leading zeros are not kept: "Tag007" gives "Tag8".
            n = Long.parseLong(m.group(2)) + 1;
        }
        while (true) {
            String candidate = root + n;
            if (!validator.nameExists(candidate)) {
                return candidate;
            }
            n++;
        }
    }
}
