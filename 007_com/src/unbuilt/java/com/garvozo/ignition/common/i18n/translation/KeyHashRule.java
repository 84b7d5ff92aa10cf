/*
 * Normalizes a source term into the key string that BasicTranslationPackage uses to index terms,
 * so terms that differ only in ignored details share one entry. Four flags, all off by default,
 * choose which steps getKey applies, always in the same order: lower-casing, tag removal,
 * whitespace removal, then punctuation removal. Two rules are equal exactly when all four flags
 * match, and matches compares two terms through that same getKey.
 */
package com.garvozo.ignition.common.i18n.translation;

import com.garvozo.ignition.common.util.LoggerEx;

import java.io.Serializable;

/**
 * A simple rule that defines how a source term is normalized into a key.
 */
public class KeyHashRule implements Serializable {
    private static LoggerEx LOG = LoggerEx.newBuilder().build(KeyHashRule.class);

    private boolean caseInsensitive = false;
    private boolean ignoreWS        = false;
    private boolean ignorePunct     = false;
    private boolean ignoreTags      = false;

    public KeyHashRule() {
    }

    public KeyHashRule(boolean caseInsensitive, boolean ignoreWS, boolean ignorePunct, boolean ignoreTags) {
        super();
        this.caseInsensitive = caseInsensitive;
        this.ignoreWS = ignoreWS;
        this.ignorePunct = ignorePunct;
        this.ignoreTags = ignoreTags;
    }

    public static KeyHashRule creatDefault() {
        return new KeyHashRule();
    }

    /**
     * With every flag on, "Hello, World!" becomes "hello, world!", then "hello,world!", then
     * "helloworld". Null and the empty string are returned unchanged, so getKey(null) yields null.
     */
    public String getKey(String term) {
        if (term == null || "".equals(term))
            return term;
        String ret = term;
        // Tags are stripped before punctuation, since punctuation removal would break the tag markup.
        if (caseInsensitive) {
            // toLowerCase() without an argument follows the JVM default locale, so lower-casing
            // depends on that setting.
            ret = ret.toLowerCase();
        }
        if (ignoreTags) {
            ret = ret.replaceAll("<[/]?([a|html][^>]*|[^>]{1,2})>", "");
        }
        if (ignoreWS) {
            // \s matches each single whitespace character, so tabs and line breaks inside a term
            // are dropped as well as spaces.
            ret = ret.replaceAll("\\s", "");
        }

        if (ignorePunct) {
            // \p{Punct} covers ASCII punctuation only, so non-ASCII symbols stay in the key.
            ret = ret.replaceAll("\\p{Punct}", "");
        }

        LOG.debugf("KeyRule[in='%s', out='%s']", term, ret);

        return ret;
    }

    public boolean isCaseInsensitive() {
        return caseInsensitive;
    }

    public boolean isIgnorePunct() {
        return ignorePunct;
    }

    public boolean isIgnoreWS() {
        return ignoreWS;
    }

    public boolean isIgnoreTags() {
        return ignoreTags;
    }

    public void setCaseInsensitive(boolean caseInsensitive) {
        this.caseInsensitive = caseInsensitive;
    }

    public void setIgnorePunct(boolean ignorePunct) {
        this.ignorePunct = ignorePunct;
    }

    public void setIgnoreWS(boolean ignoreWS) {
        this.ignoreWS = ignoreWS;
    }

    public void setIgnoreTags(boolean ignoreTags) {
        this.ignoreTags = ignoreTags;
    }

    /**
     * When keyA is null, getKey returns null and the equals call throws a NullPointerException.
     */
    public boolean matches(String keyA, String keyB) {
        return getKey(keyA).equals(getKey(keyB));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof KeyHashRule))
            return false;
        KeyHashRule other = (KeyHashRule) obj;
        return this.caseInsensitive == other.caseInsensitive &&
                this.ignoreWS == other.ignoreWS &&
                this.ignorePunct == other.ignorePunct &&
                this.ignoreTags == other.ignoreTags;
    }


}
