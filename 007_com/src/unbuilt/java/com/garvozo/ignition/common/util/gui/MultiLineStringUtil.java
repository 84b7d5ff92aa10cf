package com.garvozo.ignition.common.util.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides the ability to convert a string into a String[], where each line represented by its own string.
 * Breaking can occur either by character or by word.
 */
public class MultiLineStringUtil {

    private static final int DEFAULT_MAX_CHARACTERS = 50;
    private static final int DEFAULT_MAX_LINES = 15;

    /**
     * Converts a string into an array of strings split by word with a max characters set to
     * {@link #DEFAULT_MAX_CHARACTERS} and max lines set to {@link #DEFAULT_MAX_LINES}
     *
     * @param s the String to split
     * @return a String array with each index representing a new line
     */
    public static String[] toMultiLineStringFormat(String s) {
        return toMultiLineStringFormat(s, DEFAULT_MAX_CHARACTERS, DEFAULT_MAX_LINES, true);
    }

    /**
     * Converts a string into an array of strings split by word or character with a max characters set to
     * {@link #DEFAULT_MAX_CHARACTERS} and max lines set to {@link #DEFAULT_MAX_LINES}
     *
     * @param s the String to split
     * @param formatByWord whether the string should be split from word, or character.
     * @return a String array with each index representing a new line
     */
    public static String[] toMultiLineStringFormat(String s, boolean formatByWord) {
        return toMultiLineStringFormat(s, DEFAULT_MAX_CHARACTERS, DEFAULT_MAX_LINES, formatByWord);
    }

    /**
     * Converts a string into an array of strings split by word or character.
     *
     * @param maxLines the number of max lines to return. set to -1 for unlimited
     * @param max the max number of characters per line
     * @param s the String to split
     * @param formatByWord whether the string should be split from word, or character.
     * @return a String array with each index representing a new line
     */
    public static String[] toMultiLineStringFormat(String s, int max, int maxLines, boolean formatByWord) {
        // Null, empty and whitespace-only input all give an empty array.
        if (StringUtils.isBlank(s)) {
            return new String[0];
        }

        // Existing line breaks are kept; each source line is wrapped separately.
        List<String> lines = s.lines().flatMap(l -> (Arrays.stream(formatByWord ? toMultiLineByWord(l, max) : toMultiLineByChar(l, max)))).collect(Collectors.toList());
        // Once the line count reaches maxLines, the list is cut and an ellipsis line is appended,
        // giving up to maxLines + 1 entries. With 15 lines and maxLines 15, the result is 16
        // lines.
        if (maxLines != -1 && lines.size() >= maxLines) {
            lines = lines.subList(0, maxLines);
            lines.add(". . .");
        }

        return lines.toArray(new String[0]);
    }

    /**
     * Wraps at single spaces. A word longer than max stays whole on its own line, and consecutive
     * spaces produce empty tokens that still count toward the line length.
     */
    public static String[] toMultiLineByWord(String s, int max) {
        List<String> lines = new ArrayList<>();

        String[] toks = s.split(" ");
        StringBuilder sb = new StringBuilder(max).append(toks[0]);
        int ct = toks[0].length();

        for (int i = 1; i < toks.length; i++) {
            String token = toks[i];
            ct = ct + token.length();
            // Uses >=, so the text on a line stays below max. With max 10, "abcd" plus "efghi"
            // gives ct 9, which fits as "abcd efghi", 10 characters including the space.
            if (ct >= max) {
                lines.add(sb.toString());
                sb = new StringBuilder(max);
                ct = token.length();
            } else {
                sb.append(" ");
                ct = ct + 1;
            }
            sb.append(token);
        }

        if (sb.length() > 0) {
            lines.add(sb.toString());
        }

        return lines.toArray(new String[0]);
    }

    public static String[] toMultiLineByChar(String s, int max) {
        List<String> lines = new ArrayList<>();
        StringBuilder sb = new StringBuilder(max);

        int ct = 0;
        for (int i = 0; i < s.length(); i++) {
            sb.append(s.charAt(i));
            // Lines are cut at exactly max characters; with max 3, "abcdefg" becomes "abc", "def",
            // "g".
            if ((++ct) >= max) {
                lines.add(sb.toString());
                sb = new StringBuilder(max);
                ct = 0;
            }
        }

        if (sb.length() > 0) {
            lines.add(sb.toString());
        }

        return lines.toArray(new String[0]);
    }


}
