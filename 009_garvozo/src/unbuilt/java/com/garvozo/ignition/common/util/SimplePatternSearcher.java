package com.garvozo.ignition.common.util;

import com.garvozo.ignition.common.TypeUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The SimplePatternSearcher class provides a very simple search pattern mechanism.  It only
 * supports <b>*</b> (or <b>%</b>) for <i>zero</i> or or more characters and <b>?</b> for any
 * <i>one</i> character.
 * <p/>
 * Any other substring is treated as literally part of the search string. All searches performed in
 * a <code>PatternSearcher</code> are case <i>insensitive</i>.
 */
public class SimplePatternSearcher implements PatternSearcher {

    /**
     * Null means no pattern was set, and every input then matches.
     */
    Pattern pattern;

    /**
     * Constructs the searcher with a simple search pattern.  No search pattern is treated the same
     * as the pattern '*' - it will match everything.  A '%' is treated the same as as a '*'.
     *
     * @param pattern the initial search pattern
     */
    public SimplePatternSearcher(String pattern) {
        setPattern(pattern);
    }

    /**
     * Constructs the searcher with a simple search pattern.  No search pattern is treated the same
     * as the pattern '*' - it will match everything.  A '%' is treated the same as as a '*'.
     *
     * @param pattern the initial search pattern
     * @param newLineTerminated whether the pattern must match the whole input; if false, it may
     * match anywhere within the input
     */
    public SimplePatternSearcher(String pattern, boolean newLineTerminated) {
        setPattern(pattern, newLineTerminated);
    }

    /**
     * Sets the pattern to match inside the input string.  No search pattern is treated the same as
     * the pattern '*' - it will match everything.  A '%' is treated the same as as a '*'.
     *
     * @param pattern the search pattern
     */
    public void setPattern(String pattern) {
        setPattern(pattern, true);
    }

    /**
     * Sets the pattern to match inside the input string.  No search pattern is treated the same as
     * the pattern '*' - it will match everything.  A '%' is treated the same as as a '*'.
     *
     * @param pattern the search pattern
     * @param newLineTerminated whether the pattern must match the whole input; if false, it may
     * match anywhere within the input
     */
    @SuppressWarnings({"SpellCheckingInspection"})
    public void setPattern(String pattern, boolean newLineTerminated) {
        if (!TypeUtilities.isNullOrEmpty(pattern)) {
            pattern = pattern.trim();
            // Returning the delimiters as tokens lets each wildcard be told apart from the literal
            // text between wildcards. For "a*b?" the tokens are "a", "*", "b", "?".
            StringTokenizer tok = new StringTokenizer(pattern, "%*?", true);
            StringBuilder sb = new StringBuilder();

            // Without whole-input matching, a leading and a trailing ".*" let matches() succeed on
            // a substring. For "ab" the regex becomes .*\Qab\E.*.
            if (!newLineTerminated) {
                sb.append(".*");
            }

            while (tok.hasMoreTokens()) {
                String token = tok.nextToken();
                if ("*".equals(token) || "%".equals(token)) {
                    sb.append(".*");
                }
                else if ("?".equals(token)) {
                    sb.append(".");
                }
                else {
                    // Quoting keeps regex metacharacters in the literal text, such as "." or "(",
                    // from acting as regex syntax.
                    sb.append(Pattern.quote(token));
                }
            }

            if (!newLineTerminated) {
                sb.append(".*");
            }

            // Case-insensitive matching applies to every compiled pattern, wildcards and literal
            // text alike.
            this.pattern = Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE);
        }
        else {
            // A null, empty or all-whitespace-free empty pattern leaves no regex, so matches()
            // accepts everything and find() returns null.
            this.pattern = null;
        }
    }

    public Pattern getPattern() {
        return pattern;
    }

    /**
     * Determines whether the pattern matches the entire input string.
     *
     * @param input the input strings to match the search pattern against
     * @return <code>true</code> if the pattern matches the entire input (the search patter is null), <code>false</code> otherwise
     */
    public boolean matches(CharSequence input) {
        // Because of the null pattern check, a null input is only safe here when no pattern is
        // set.
        return pattern == null || pattern.matcher(input).matches();
    }

    /**
     * Finds all of the places where this pattern matches a substring of the input string.
     *
     * @param input the input string to match the pattern against
     * @return <code>null</code> if there were no matches, otherwise an array of
     * PatternSearcher.SubstringLocations showing the location of each match
     */
    public SubstringLocation[] find(CharSequence input) {
        // When either the pattern or the input is null, the list stays empty and the method
        // returns null, not an empty array.
        List<SubstringLocation> result = new ArrayList<SubstringLocation>();
        if (pattern != null && input != null) {
            Matcher m = pattern.matcher(input);
            while (m.find()) {
                result.add(new SubstringLocation(m.start(), m.end()));
            }
        }
        return result.size() > 0 ? result.toArray(new SubstringLocation[result.size()]) : null;
    }

    /**
     * A static method for testing whether a pattern matches an input string without having to
     * create a new instance of this class.  The matching is case insensitive.
     * Equivalent to<code> new SimplePatternSearcher(pattern).matches(input)</code>.
     *
     * @param searchPattern the search pattern to match against the input
     * @param input the string to match
     * @return <code>true</code> if the pattern matches the entire input (the search pattern is null), <code>false</code> otherwise
     */
    public static boolean matches(String searchPattern, CharSequence input) {
        // A null pattern short-circuits to true without building an instance. An empty string
        // reaches the same result through setPattern.
        return searchPattern == null || new SimplePatternSearcher(searchPattern).matches(input);
    }
}
