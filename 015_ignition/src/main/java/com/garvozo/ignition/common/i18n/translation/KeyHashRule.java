package com.garvozo.ignition.common.i18n.translation;

import com.garvozo.ignition.common.util.LoggerEx;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * KeyRule is a pattern for normalizing an English string in order for translations
 * to secondary languages to match.
 * <p>
 * Rules, each enabled by its own flag:
 *
 * - treat all characters as lower case
 * - ignore all HTML tags
 * - ignore all white spaces
 * - ignore all punctuation characters
 */
public record KeyHashRule(
        boolean caseInsensitive,
        boolean ignoreWS,
        boolean ignorePunct,
        boolean ignoreTags
) {

    private static final LoggerEx LOG = LoggerEx.newBuilder().build(KeyHashRule.class);

    private static final Pattern TAG = Pattern.compile("</?([a-zA-Z][^>]*|[^>]{1,2})>");
    private static final Pattern WHITESPACE = Pattern.compile("\\s");
    private static final Pattern PUNCTUATION = Pattern.compile("\\p{Punct}");

    public KeyHashRule() {
        this(false, false, false, false);
    }


    public static KeyHashRule createDefault() {
        return new KeyHashRule();
    }


    /**
     * Null and empty terms come back unchanged. Steps run in this order; tags go before
     * punctuation, which would otherwise strip the angle brackets. With all flags, "Save
     * <b>File</b>!" becomes "savefile".
     */
    public String getKey(String term) {
        if (term == null || term.isEmpty()) {
            return term;
        }

        String ret = term;
        if (caseInsensitive) {
            // Locale.ROOT keeps the result independent of the default locale.
            ret = ret.toLowerCase(Locale.ROOT);
        }


        if (ignoreTags) {
            ret = TAG.matcher(ret).replaceAll("");
        }

        if (ignoreWS) {
            ret = WHITESPACE.matcher(ret).replaceAll("");
        }

        if (ignorePunct) {
            ret = PUNCTUATION.matcher(ret).replaceAll("");
        }

        LOG.debugf("KeyRule[in='%s', out='%s']", term, ret);
        return ret;
    }


    /**
     * Returns true if the adapted forms of both strings are equal.
     */
    public boolean matches(String keyA, String keyB) {
        // Two null keys match.
        return Objects.equals(getKey(keyA), getKey(keyB));
    }

}
