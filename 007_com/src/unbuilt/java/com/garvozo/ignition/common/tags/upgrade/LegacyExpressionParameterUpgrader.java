/*
 * Rewrites legacy expression text so that a quoted string holding a {...} reference becomes that
 * reference itself, or a concat(...) of quoted text pieces and references. Input is handled line
 * by line. Each line is split at its first "//", and the part before it is tokenized into quote
 * tokens and text runs. A pass over those tokens tracks whether a string is open and holds back
 * each opening quote until it knows whether the string's content is a reference. Comments and text
 * outside strings are copied unchanged.
 */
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

public class LegacyExpressionParameterUpgrader {

    /**
     * The class has no changing fields and all working state is local to each call, so one shared
     * instance serves every upgrade.
     */
    private static final LegacyExpressionParameterUpgrader INSTANCE = new LegacyExpressionParameterUpgrader();

    /**
     * find() only tests for a '{' followed somewhere later by a '}'; for example "x{a}y" matches
     * and "}{" does not.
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


    /**
     * Blank input, null included, is returned as is. Lines are rejoined with
     * BufferedWriter.newLine, which writes the system line separator, and a trailing line break is
     * dropped because readLine yields no final empty line.
     */
    private String upgradeInternal(String value) {
        if (StringUtils.isBlank(value)) {
            return value;
        } else {
            StringWriter sw = new StringWriter();
            try (BufferedReader reader = new BufferedReader(new StringReader(value));
                 BufferedWriter writer = new BufferedWriter(sw);) {
                String line = reader.readLine();
                if (line != null) {
                    upgradeLine(line, writer);
                    line = reader.readLine();
                    while (line != null) {
                        writer.newLine();
                        upgradeLine(line, writer);
                        line = reader.readLine();
                    }
                } else {
                    return value;
                }
            } catch (IOException e) {
                // The reader and writer work in memory, but the checked IOException must still be
                // handled, so it is rethrown unchecked.
                throw new RuntimeException(e);
            }
            return sw.toString();
        }
    }


    private void upgradeLine(String line, BufferedWriter writer) throws IOException {
        // Everything from the first "//" on is treated as a comment and written unchanged after
        // the upgraded prefix.
        int commentIndex = line.indexOf("//");
        if (commentIndex >= 0) {
            String toUpgrade = line.substring(0, commentIndex);
            String upgraded = upgradeLine(toUpgrade);
            String comment = line.substring(commentIndex);
            writer.write(upgraded);
            writer.write(comment);
        } else {
            String upgraded = upgradeLine(line);
            writer.write(upgraded);
        }
    }


    private String upgradeLine(String line) {

        String[] tokens = tokenize(line);
        StringBuilder ret = new StringBuilder();

        // inStr and qChar track the open string and its quote kind. prevQuoteToken holds an
        // opening quote not yet written. lastWasRef says whether the last text token became a
        // reference, which decides whether the closing quote is written.
        boolean inStr = false;
        String qChar = null;
        String prevQuoteToken = null;
        boolean lastWasRef = false;

        for (int i = 0; i < tokens.length; i++) {
            String token = tokens[i];
            // Trace: the line "x" tokenizes to quote, x, quote and is written back unchanged,
            // while "{a}" tokenizes to quote, {a}, quote and comes out as {a}, because both of its
            // quotes are suppressed.
            if ((QUOTE.equals(token) || S_QUOTE.equals(token)) && (!inStr || qChar.equals(token))) {
                if (inStr) {
                    inStr = false; // done with this string
                    /*
                     * If the string ends with a reference, then we've already written the terminating
                     * quote in the reference.
                     */
                    if (!lastWasRef) {
                        /*
                         * If it ended with a quote, then we already wrote it and have a lingering quote
                         * char to add. 
                         */
                        if (prevQuoteToken != null) {
                            ret.append(prevQuoteToken);
                            prevQuoteToken = null;
                        } else {
                            /*
                             * We haven't written the quote char yet, unless the string began with a reference.
                             * In which case, lastWasRef is true anyway.
                             */
                        }
                        ret.append(token);
                    }
                } else {
                    inStr = true;
                    qChar = token;
                    prevQuoteToken = token;
                }
            } else {
                // The held opening quote is dropped here, since buildReference adds its own quotes
                // around any text pieces.
                if (inStr && REFERENCE_PATTERN.matcher(token).find()) {
                    // replace with a script
                    ret.append(buildReference(token, qChar.charAt(0)));

                    lastWasRef = true;
                } else {

                    if (prevQuoteToken != null) {
                        ret.append(prevQuoteToken);
                    }
                    ret.append(token);

                    lastWasRef = false;
                }
                prevQuoteToken = null;
            }
        }
        return ret.toString();
    }

    /**
     * Trace with q as a double quote: a{b}c gives concat("a", {b}, "c"), while {b} alone gives
     * just {b} with no concat.
     */
    protected String buildReference(String refTok, char q) {
        StringBuilder ret = new StringBuilder();

        int start = 0;
        int end = 0;
        int lastPos = 0;
        boolean doConcat = false;

        while (start >= 0 && end >= 0 && end < refTok.length()) {
            start = refTok.indexOf("{", start);
            end = refTok.indexOf("}", start);
            if (start >= 0 && end > 0) {
                if (start > lastPos) {
                    // Text between the previous reference and this brace becomes a quoted literal
                    // argument.
                    doConcat = true;
                    ret.append(q)
                            .append(refTok, lastPos, start)
                            .append(q)
                            .append(", ");
                }
                ret.append(refTok, start, end + 1);
                // The next search starts just past the closing brace.
                start = end + 1;
                lastPos = end + 1;
                // A separator follows the reference when more text remains or a concat is already
                // under way.
                if (lastPos < refTok.length() || doConcat) {
                    doConcat = true;
                    ret.append(", ");
                }
            }
        }
        if (doConcat) {
            if (lastPos < refTok.length()) {
                ret.append(q)
                        .append(refTok.substring(lastPos))
                        .append(q);
            } else {
                // Removes the trailing ", " when the token ends with a reference; for example
                // {a}{b} becomes concat({a}, {b}).
                ret.setLength(ret.length() - 2);
            }
            ret.append(")");

            return "concat(" + ret.toString();
        } else {
            return ret.toString();
        }
    }


    /**
     * Empty runs are skipped, so adjacent quotes produce no empty text token.
     */
    private void flushToken(List<String> strs, StringBuilder b) {
        if (b.length() > 0) {
            strs.add(b.toString());
        }
        b.setLength(0);
    }


    private String[] tokenize(String line) {
        List<String> ret = new ArrayList<>();
        StringBuilder b = new StringBuilder();

        boolean inQuote = false;
        char quoteChar = '\n';
        boolean prevEscape = false;

        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // A quote right after a backslash, or a quote of the other kind inside an open string,
            // stays in the text run. Any other quote is emitted as its own token, splitting the
            // text around it.
            if (!prevEscape && (c == '"' || c == '\'')) {
                if (inQuote && quoteChar != c) {
                    b.append(c);
                } else {
                    inQuote = !inQuote;
                    quoteChar = c;
                    flushToken(ret, b);
                    ret.add(c == '\"' ? QUOTE : S_QUOTE);
                }
            } else {
                b.append(c);
            }
            prevEscape = c == '\\';
        }
        // The text after the last quote is flushed as the final token.
        flushToken(ret, b);

        return ret.toArray(new String[0]);
    }

}
