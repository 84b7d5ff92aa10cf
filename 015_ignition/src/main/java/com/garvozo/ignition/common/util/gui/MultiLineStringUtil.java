/*
 * Splits text into arrays of display lines for GUI use. The input is first broken at its own line
 * breaks. Each line loses trailing whitespace and is then wrapped, either at word boundaries or
 * every max characters. The combined list is capped at a line limit and marked with ". . ." when
 * cut. The shorter overloads use 50 characters, 15 lines and word wrapping.
 */
package com.garvozo.ignition.common.util.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class MultiLineStringUtil {
    private static final int DEFAULT_MAX_CHARACTERS = 50;
    private static final int DEFAULT_MAX_LINES = 15;

    public static String[] toMultiLineStringFormat(String s) {
        return toMultiLineStringFormat(s, DEFAULT_MAX_CHARACTERS, DEFAULT_MAX_LINES, true);
    }

    public static String[] toMultiLineStringFormat(String s, boolean formatByWord) {
        return toMultiLineStringFormat(s, DEFAULT_MAX_CHARACTERS, DEFAULT_MAX_LINES, formatByWord);
    }

    public static String[] toMultiLineStringFormat(String s, int max, int maxLines, boolean formatByWord) {
        // Null, empty or whitespace-only input yields an empty array rather than a single blank
        // line.
        if (StringUtils.isBlank(s)) {
            return new String[0];
        }

        List<String> lines = s.lines()
                .flatMap(line -> {
                    String trimmedLine;
                    // A line that is exactly one space is kept so it survives as a visible blank
                    // line. Any other line loses trailing whitespace, so a line of only tabs or
                    // several spaces becomes one empty string.
                    if (line.equals(" ")) {
                        trimmedLine = line;
                    } else {
                        trimmedLine = line.replaceFirst("\\s+$", "");
                    }
                    String[] formatted = formatByWord
                            ? toMultiLineByWord(trimmedLine, max)
                            : toMultiLineByChar(trimmedLine, max);
                    return Arrays.stream(formatted);
                })
                .collect(Collectors.toList());

        // A maxLines of -1 disables the cap. Once the list reaches maxLines, it is cut to that
        // many lines and ". . ." is added. With the default 15, text that wraps to exactly 15
        // lines returns 16 entries.
        if (maxLines != -1 && lines.size() >= maxLines) {
            lines = lines.subList(0, maxLines);
            lines.add(". . .");
        }
        return lines.toArray(new String[0]);
    }

    public static String[] toMultiLineByWord(String s, int max) {
        List<String> lines = new ArrayList<>();
        if (s.isBlank()) {
            return new String[]{s.equals(" ") ? " " : ""};
        }
        // Tokens come from splitting on single spaces. lineLength counts each token plus the
        // joining space, and a token that would bring it to max or more starts a new line. With
        // max 10, "aaaa bbbb cc" gives "aaaa bbbb" (length 9) and then "cc".
        String[] tokens = s.split(" ");
        StringBuilder currentLine = new StringBuilder(max).append(tokens[0]);
        int lineLength = tokens[0].length();
        for (int tokenIndex = 1; tokenIndex < tokens.length; tokenIndex++) {
            String token = tokens[tokenIndex];
            lineLength += token.length();
            if (lineLength >= max) {
                lines.add(currentLine.toString());
                currentLine = new StringBuilder(max);
                lineLength = token.length();
            } else {
                currentLine.append(" ");
                lineLength++;
            }

            currentLine.append(token);
        }
        if (!currentLine.isEmpty()) {
            lines.add(currentLine.toString());
        }
        return lines.toArray(new String[0]);
    }

    /**
     * Cuts s into consecutive pieces of max characters without regard for words. "abcdefg" with
     * max 3 gives "abc", "def" and "g". An empty string gives an empty array.
     */
    public static String[] toMultiLineByChar(String s, int max) {
        List<String> lines = new ArrayList<>();
        StringBuilder currentLine = new StringBuilder(max);
        int lineLength = 0;
        for (int charIndex = 0; charIndex < s.length(); charIndex++) {
            currentLine.append(s.charAt(charIndex));
            lineLength++;
            if (lineLength >= max) {
                lines.add(currentLine.toString());
                currentLine = new StringBuilder(max);
                lineLength = 0;
            }
        }
        if (!currentLine.isEmpty()) {
            lines.add(currentLine.toString());
        }
        return lines.toArray(new String[0]);
    }
}
