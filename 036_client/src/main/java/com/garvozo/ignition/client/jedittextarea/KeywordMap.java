package com.garvozo.ignition.client.jedittextarea;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.text.Segment;

/**
 * Maps keywords to token ids for the line token markers. A lookup reads the word straight from a
 * text segment, so the marker need not copy each candidate word into a string of its own first.
 */
public class KeywordMap {
    private final boolean ignoreCase;
    private final Map<String, Byte> keywords = new HashMap<>();

    /**
     * @param ignoreCase if true, keywords match regardless of case: "Now" finds a keyword added as
     *                   "now", and the other way round
     */
    public KeywordMap(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }

    /**
     * Adds a keyword with its token id. Adding the same keyword again replaces its id.
     */
    public void add(String keyword, byte id) {
        keywords.put(key(keyword), id);
    }

    /**
     * Looks up the word of {@code length} characters that starts at {@code offset} in the
     * segment's array.
     *
     * @return the keyword's token id, or 0 (no token) when the word is not a keyword or is empty
     */
    public byte lookup(Segment text, int offset, int length) {
        // A zero or negative length returns 0 at once, without reading the segment's array.
        if (length <= 0) {
            return 0;
        }
        // Both add and lookup build the key through key(), so the same case folding applies to
        // stored keywords and to looked-up words.
        Byte id = keywords.get(key(new String(text.array, offset, length)));
        return id == null ? 0 : id;
    }

    private String key(String word) {
        // Locale.ROOT keeps the folding the same on every machine: under a Turkish default locale,
        // for example, "I" would lower-case to a dotless i and miss the keyword.
        return ignoreCase ? word.toLowerCase(Locale.ROOT) : word;
    }
}
