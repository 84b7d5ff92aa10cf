package com.garvozo.ignition.common.licensing;

/**
 * Thrown when an operation needs a license term (feature) that the current license does not grant, for example
 * the runtime lock ("rt-lock").
 */
public class UnlicensedFeatureException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Kept apart from the message so getFeature returns the term exactly as passed. A null term
     * still gives a message, showing "null".
     */
    private final String feature;

    /**
     * @param feature the name of the license term the operation needs
     */
    public UnlicensedFeatureException(String feature) {
        super("The current license does not include the feature \"" + feature + "\".");
        this.feature = feature;
    }

    /**
     * @return the name of the license term the operation needs
     */
    public String getFeature() {
        return feature;
    }
}
