package com.garvozo.ignition.common.i18n.translation;

import java.io.Serializable;

/**
 * Mostly just to label methods to make the code more readable
 */
public record TermKey(String original, int computedHash) implements Serializable {

    public TermKey() {
        this(null, 0);
    }


    public TermKey(String originalTerm, String adapted) {
        this(originalTerm, adapted.hashCode());
    }


    public String getSourceTerm() {
        return original;
    }

    /**
     * Hash comes from the normalized key only; equality still compares the source term too.
     */
    @Override
    public int hashCode() {
        return computedHash;
    }

}
