/*
 * Checked exception that carries a QualityCode for callers to read back, and sets no message of
 * its own.
 */
package com.garvozo.ignition.common.model.values;

public class QualityCodeException extends Exception {
    private static final long serialVersionUID = 1L;
    private final QualityCode value;

    public QualityCodeException(QualityCode value) {
        super();
        this.value = value;
    }

    public QualityCode getQualityCode() {
        return value;
    }
}
