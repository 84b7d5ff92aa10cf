package com.garvozo.ignition.launcher.common.utils;

import java.io.File;
import java.net.URI;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

public final class StringUtils {

    /**
     * Letters, digits, dots, commas and hyphens only, so "a,b-1.2" passes but "a b" or "a;b"
     * fails.
     */
    public static final Pattern LENIENT_WORD_CSV_PATTERN = Pattern.compile("^[\\p{L}\\d.,-]+$");

    public static final Pattern WORD_PATTERN = Pattern.compile("^[\\p{L}\\d]+$");

    /**
     * Uses *, so a matching name may be empty, though testLenient returns "" before matching
     * anyway.
     */
    public static final Pattern PROJECT_NAME_PATTERN = Pattern.compile("[\\p{L}\\d_-]*");

    /**
     * Matches runs of anything other than letters, digits, underscore, dot and space, and these
     * runs are what gets replaced.
     */
    public static final Pattern CMD_PATTER = Pattern.compile("[^\\p{L}\\d_. ]+");

    public static final Pattern DOT_SEP_WORDS = Pattern.compile("^[\\p{L}\\d.]+$");

    public static final Pattern DOT_SEP_NUMBERS = Pattern.compile("^[\\d.]+$");

    /**
     * Matches e.g. "openjdk 11.0.2 2019-1-15 LTS", which fails DOT_SEP_WORDS because of its spaces
     * and hyphens.
     */
    public static final Pattern LEGACY_ARM_JAVA = Pattern.compile("^openjdk [\\d.]+ \\d{4}-\\d{1,2}-\\d{1,2} LTS$");

    /**
     * Each disallowed run becomes one space and the result is wrapped in single quotes, so "a;rm
     * -rf" gives "'a rm rf'". Null or blank input gives "" with no quotes.
     */
    public static String sanitizeSimpleCommandValues(String string) {
        return (string == null || string.isBlank()) ? "" :
                '\'' + string.replaceAll(CMD_PATTER.pattern(), " ").strip() + '\'';
    }

    /**
     * Test a string to see if it matches the lenient rules for a word csv.
     *
     * @param string string to check
     * @return the same string if it works or throws a {@link PatternConformanceException} if not
     * @throws PatternConformanceException exception for string not matching the lenient word csv pattern
     */
    public static String testLenientWordCsv(String string) throws PatternConformanceException {
        return testLenient(string, LENIENT_WORD_CSV_PATTERN);
    }

    /**
     * Test a string to see if it matches the rules for a word.
     *
     * @param string string to check
     * @return the same string if it works or throws a {@link PatternConformanceException} if not
     * @throws PatternConformanceException exception for string not matching the word pattern
     */
    public static String testWord(String string) throws PatternConformanceException {
        // Null or empty input returns "" rather than throwing, as with every test method here.
        return testLenient(string, WORD_PATTERN);
    }

    /**
     * Test a string to see if it matches the rules for a project name.
     *
     * @param projectName project name to check
     * @return the same project name if it works or throws a {@link PatternConformanceException} if not
     * @throws PatternConformanceException thrown if the string does not match the project name pattern
     */
    public static String testProjectName(String projectName) throws PatternConformanceException {
        return testLenient(projectName, PROJECT_NAME_PATTERN);
    }

    /**
     * Test a string to see if it matches the rules for dot separated words.
     *
     * @param string string to check
     * @return the same string if it works or throws a {@link PatternConformanceException} if not
     * @throws PatternConformanceException thrown if the string does not match the dot separated words pattern
     */
    public static String testDotSepWords(String string) throws PatternConformanceException {
        return testLenient(string, DOT_SEP_WORDS);
    }

    /**
     * Test a string to see if it matches the rules for dot separated numbers.
     *
     * @param string string to check
     * @return the same string if it works or throws a {@link PatternConformanceException} if not
     * @throws PatternConformanceException thrown if the string does not match the dot separated numbers pattern
     */
    public static String testDotSepNumbers(String string) throws PatternConformanceException {
        return testLenient(string, DOT_SEP_NUMBERS);
    }

    /**
     * Test a java version string as dot separated words, also accepting the legacy ARM openjdk format.
     *
     * @param string the java version
     * @return the java version as long as it fits one of the formats
     * @throws PatternConformanceException exception to be thrown if the argument is still incorrect
     */
    public static String testJavaVersion(String string) throws PatternConformanceException {
        // The plain dot separated form is tried first. The legacy ARM format and the skip property
        // are only consulted when that fails.
        try {
            return testDotSepWords(string);
        } catch (PatternConformanceException e) {
            // the check can be skipped entirely through a system property
            if (Boolean.getBoolean("ignition.skipJavaVersionCheck")) {
                // Only reached for non-empty input that failed, because testLenient maps null to
                // "" without throwing, so the fallback name is never returned for null.
                return Objects.requireNonNullElse(string, "UNKNOWN_JAVA");
            }
            final var matcher = LEGACY_ARM_JAVA.matcher(string);
            if (matcher.matches()) {
                return string;
            }
            throw new PatternConformanceException(string);
        }
    }

    /**
     * Check a string against a lenient pattern
     *
     * @param string  string to check
     * @param pattern pattern the string should follow
     * @return the same string, or an empty string if it is null or empty
     * @throws PatternConformanceException exception to be used when the string does not follow the pattern
     */
    public static String testLenient(String string, Pattern pattern) throws PatternConformanceException {
        // Null and empty strings skip the pattern entirely, so even patterns requiring one or more
        // characters accept them as "".
        if (string != null && !string.isEmpty()) {
            final var matcher = pattern.matcher(string);
            if (matcher.matches()) {
                return string;
            }
            // The exception message embeds the raw rejected input.
            throw new PatternConformanceException(string);
        } else {
            return "";
        }
    }

    /**
     * @param argument the string to link to a uri
     * @return A uri from a file path or a taken uri
     */
    public static Optional<URI> uriOf(String argument) {
        // A plain path like "C:\dir" makes the URI constructor throw, so it falls through to the
        // file path branch. Relative paths are resolved against the working directory there.
        try {
            // parse for either [scheme:]filepath[#fragment] || [scheme:][//[userinfo@]host[:port]]path[?query][#fragment]
            return Optional.of(new URI(argument));
        } catch (Exception ignore) {
            try {
                // fall back to treating the argument as a file path
                return Optional.of(new File(argument).getCanonicalFile().toPath().toUri());
            } catch (Exception ignored) {
                // we tried
            }
        }
        // Reached only when both the URI parse and the canonical file resolution throw.
        return Optional.empty();
    }

    private StringUtils() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

    /**
     * If at any time we get an invalid argument, we want to throw an exception.
     */
    public static class PatternConformanceException extends Exception {
        public PatternConformanceException(String argument) {
            super("Argument '" + argument + "' is incorrectly formatted");
        }
    }
}
