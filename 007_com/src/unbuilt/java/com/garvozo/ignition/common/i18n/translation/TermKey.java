/*
 * Pairs a source term with an int hash taken from its normalized key, so hash-based maps keyed by
 * TermKey bucket entries by that normalized hash. Equality still requires the same original text.
 */
package com.garvozo.ignition.common.i18n.translation;

import java.io.Serializable;

/**
 * Internal class to separate the hash code of a source term from the definition.
 */
public class TermKey implements Serializable {
    private String original;
    private int hashCode;

    public TermKey() {
    }

    public TermKey(String originalTerm, String adapted) {
        this.original = originalTerm;
        // The hash comes from the normalized string, not from the original term, and adapted must
        // not be null or this line throws.
        this.hashCode = adapted.hashCode();
    }

    public TermKey(String originalTerm, int hashCode) {
        this.original = originalTerm;
        this.hashCode = hashCode;
    }

    public String getSourceTerm() {
        return original;
    }

    public void setSourceTerm(String value) {
        this.original = value;
    }

    public int getComputedHash() {
        return hashCode;
    }

    public void setComputedHash(int value) {
        this.hashCode = value;
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof TermKey))
            return false;
        TermKey other = (TermKey) obj;
        // Keys whose terms normalize alike but differ in original text are not equal, and a key
        // from the no-argument constructor has a null original, so comparing it throws.
        return this.original.equals(other.original) &&
                this.hashCode == other.hashCode;
    }
}
