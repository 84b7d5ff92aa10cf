package com.garvozo.ignition.common.tags.upgrade;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Upgrades legacy Ignition expression parameters.
 */
public class LegacyExpressionParameterUpgrader {

    private static final LegacyExpressionParameterUpgrader INSTANCE = new LegacyExpressionParameterUpgrader();

    /**
     * Greedy match, so text from the first brace to the last brace on a token counts as one
     * reference.
     */
    private static final Pattern REFERENCE_PATTERN = Pattern.compile("\\{.*\\}");

    private static final String QUOTE = "\"";

    private static final String S_QUOTE = "'";

    private static LegacyExpressionParameterUpgrader instance() {
        return INSTANCE;
    }

    public static String upgrade(String value) {
        return instance().upgradeInternal(value);
    }

    private String upgradeInternal(String value) {
        // Null, empty and whitespace-only input are returned unchanged.
        if (StringUtils.isBlank(value)) {
            return value;
        }

        StringWriter sw = new StringWriter();

        try (BufferedReader reader = new BufferedReader(new StringReader(value))) {

            try (BufferedWriter writer = new BufferedWriter(sw)) {
                // handle first line as special case so we don't dump a newline to start off
                String line = reader.readLine();
                // Readers are only used to split lines; line breaks are rewritten with the
                // platform line separator, so mixed separators come out uniform.
                if (line == null) {
                    return value;
                }
                upgradeLine(line, writer);

                line = reader.readLine();
                while (line != null) {
                    // The separator is written before each later line, so the output has no
                    // leading or trailing newline.
                    writer.newLine();
                    upgradeLine(line, writer);
                    line = reader.readLine();
                }
            }
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }

        return sw.toString();
    }

    private void upgradeLine(String line, BufferedWriter writer) throws IOException {
        // check for comments and just don't process them as we shouldn't be attempting these there anyway; there's a
        // case to handle a comment that starts at time 0, ie, the entire line is a comment, and a comment that starts
        // partway through, ie, some text is mixed on a line and then there's a comment at the end
        int commentIndex = line.indexOf("//");
        // Everything from the first "//" on is copied unchanged, even when "//" sits inside a
        // quoted string.
        if (commentIndex >= 0) {
            // break the line into comment and text that we need to upgrade, upgrade & write out the text and then
            // write out the comment after
            String toUpgrade = line.substring(0, commentIndex);
            String upgraded = upgradeLine(toUpgrade);
            String comment = line.substring(commentIndex);
            writer.write(upgraded);
            writer.write(comment);
        } else {
            // no comment, just upgrade the whole line
            String upgraded = upgradeLine(line);
            writer.write(upgraded);
        }
    }

    /**
     * Rewrites quoted strings that hold brace references into concat calls, leaving other text as
     * it is.
     */
    private String upgradeLine(String line) {
        String[] tokens = tokenize(line);
        StringBuilder ret = new StringBuilder();

        boolean inStr = false;
        String qChar = null; // type of string we're inside ", '
        String prevQuoteToken = null; // the backtracking token
        boolean lastWasRef = false; // was the last token a reference and not literal?
        for (int i = 0; i < tokens.length; i++) {
            String token = tokens[i];

            // A quote only opens a string when outside one, and only closes the string when it
            // matches the opening quote; other quotes fall through as text.
            if ((QUOTE.equals(token) || S_QUOTE.equals(token)) && (!inStr || qChar.equals(token))) {
                // if we're inside a string, this will either be the same type of quote as the start of the string and
                // we're terminating the string or a different type of quote and we'll drop into the default to handle
                // this as a text token. if we're not inside a string, then it's a naked quote, and not inside another
                // type of quote (see above)
                if (inStr) {
                    inStr = false;
                    // After a reference the closing quote is dropped, because buildReference
                    // already closed any literal it wrote.
                    if (!lastWasRef) {
                        // the string was pure text, so just write both the opening and closing quotes out.
                        if (prevQuoteToken != null) {
                            ret.append(prevQuoteToken);
                            prevQuoteToken = null;
                        }
                        ret.append(token);
                    }
                } else {
                    inStr = true;
                    // The opening quote is held back: it is written before plain text but dropped
                    // when a reference follows, since concat supplies its own quotes.
                    qChar = token;
                     // save the opening quote until we get text or not
                    prevQuoteToken = token;
                }
            } else {
                // References are only rewritten inside a string; braces outside quotes are copied
                // as they are.
                if (inStr && REFERENCE_PATTERN.matcher(token).find()) {
                    // need to transform a reference inside of a string to a concat operation
                    ret.append(buildReference(token, qChar.charAt(0)));
                    lastWasRef = true;
                } else {
                    if (prevQuoteToken != null) {
                        ret.append(prevQuoteToken);
                    }
                    ret.append(token);
                    lastWasRef = false;
                }
                // found some text (or a reference) inside our string; clear the opening quote token as we don't need
                // to worry about if we're outside of an already embedded string of a different type
                prevQuoteToken = null;
            }
        }

        return ret.toString();
    }

    /**
     * Turns text with braces into a reference or a concat call. Example with q = '"': "a{x}b"
     * gives concat("a", {x}, "b"), and "{x}" alone gives {x}.
     */
    protected String buildReference(String refTok, char q) {
        StringBuilder ret = new StringBuilder();

        // iterate the text between { and }, any text outside those two characters will be dumped into the string as
        // part of a string concat expression
        int start = 0, end = 0, lastPos = 0;
        boolean doConcat = false;

        // Stops when no further opening or closing brace is found.
        while (start >= 0 && end >= 0 && end < refTok.length()) {
            start = refTok.indexOf("{", start);
            end = refTok.indexOf("}", start); // search end will always start the same where the start starts

            if (start < 0 || end <= 0) {
                break;
            }

            // we found our start and ending things
            if (start > lastPos) {
                // we have something more than just a reference
                doConcat = true;
                // Literal text before a reference is quoted and comes first in the concat list.
                ret.append(q).append(refTok, lastPos, start).append(q).append(", ");
            }

            // Copies the reference together with both braces.
            ret.append(refTok, start, end + 1); // +1 is to grab the closing brace
            start = end + 1; // to skip the _closing_ brace and let indexOf continue at the correct place
            lastPos = end + 1;

            // if there's more text after this reference, or we're already concatenating, append a ", "
            // to our current reference contents
            if (lastPos < refTok.length() || doConcat) {
                doConcat = true;
                ret.append(", ");
            }
        }

        if (doConcat) {
            if (lastPos < refTok.length()) {
                ret.append(q).append(refTok.substring(lastPos)).append(q);
            } else {
                // Only reached when the text ends with a reference, so the last two characters are
                // the extra ", ".
                ret.setLength(ret.length() - 2); // remove the last ", "
            }
            return "concat(" + ret + ")"; // don't need to explicitly close the quotes as our for-loop cleanup handles it.
        }

        return ret.toString();
    }

    private void flushToken(List<String> strs, StringBuilder b) {
        // Empty buffers are skipped, so two adjacent quotes produce no empty token between them.
        if (!b.isEmpty()) {
            strs.add(b.toString());
        }
        b.setLength(0);
    }

    /**
     * Convert input "string" into a list of raw tokens as if it were JavaScript
     *
     * @param line
     *            source string to be split into tokens
     *
     * @return An array of tokens
     */
    private String[] tokenize(String line) {
        List<String> ret = new ArrayList<>();
        StringBuilder b = new StringBuilder();
        boolean inQuote = false;
        // A newline placeholder is used since it can never be one of the two quote characters.
        char quoteChar = '\n';
        boolean prevEscape = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);

            // A quote preceded by a backslash stays in the text token; the flag only looks one
            // character back, so a double backslash still escapes the quote after it.
            if (!prevEscape && (c == '"' || c == '\'')) {
                // A quote of the other kind inside a string is kept as text, not a separate token.
                if (inQuote && quoteChar != c) {
                    // inside a string and the current quote doesn't match the
                    // string start quote
                    b.append(c);
                } else {
                    inQuote = !inQuote;
                    quoteChar = c;

                    flushToken(ret, b);
                    // Quotes become their own tokens so upgradeLine can tell string edges from
                    // content.
                    ret.add(c == '"' ? QUOTE : S_QUOTE);
                }
            } else {
                b.append(c);
            }

            prevEscape = c == '\\';
        }

        flushToken(ret, b);

        return ret.toArray(new String[0]);
    }
}
