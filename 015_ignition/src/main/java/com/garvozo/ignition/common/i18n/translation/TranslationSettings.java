/*
 * Holds four term-matching flags as a mutable, serializable bean. The no-argument constructor
 * leaves all four false, the other sets them together, and each flag has its own getter and
 * setter.
 */
package com.garvozo.ignition.common.i18n.translation;

import java.io.Serializable;
import java.util.Objects;

/**
 * How terms are matched when looking up translations: whether case, whitespace, punctuation and markup tags are
 * ignored. All are off by default.
 */
public class TranslationSettings implements Serializable {

    /**
     * A fixed value keeps the stream identity of the class from changing with edits that would
     * alter a computed one, such as adding a method.
     */
    private static final long serialVersionUID = 1L;

    private boolean caseInsensitive;
    private boolean ignoreWhitespace;
    private boolean ignorePunctuation;
    private boolean ignoreTags;

    public TranslationSettings() {
    }

    public TranslationSettings(boolean caseInsensitive, boolean ignoreWhitespace, boolean ignorePunctuation,
                               boolean ignoreTags) {
        this.caseInsensitive = caseInsensitive;
        this.ignoreWhitespace = ignoreWhitespace;
        this.ignorePunctuation = ignorePunctuation;
        this.ignoreTags = ignoreTags;
    }

    public boolean getCaseInsensitive() {
        return caseInsensitive;
    }

    public void setCaseInsensitive(boolean caseInsensitive) {
        this.caseInsensitive = caseInsensitive;
    }

    public boolean getIgnoreWhitespace() {
        return ignoreWhitespace;
    }

    public void setIgnoreWhitespace(boolean ignoreWhitespace) {
        this.ignoreWhitespace = ignoreWhitespace;
    }

    public boolean getIgnorePunctuation() {
        return ignorePunctuation;
    }

    public void setIgnorePunctuation(boolean ignorePunctuation) {
        this.ignorePunctuation = ignorePunctuation;
    }

    public boolean getIgnoreTags() {
        return ignoreTags;
    }

    public void setIgnoreTags(boolean ignoreTags) {
        this.ignoreTags = ignoreTags;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode use all four flags, so two settings are equal exactly when every
        // flag matches. The setters change these fields, so an instance used as a hash key must
        // not be modified afterwards.
        return this == o || (o instanceof TranslationSettings that
            && caseInsensitive == that.caseInsensitive
            && ignoreWhitespace == that.ignoreWhitespace
            && ignorePunctuation == that.ignorePunctuation
            && ignoreTags == that.ignoreTags);
    }

    @Override
    public int hashCode() {
        return Objects.hash(caseInsensitive, ignoreWhitespace, ignorePunctuation, ignoreTags);
    }
}
