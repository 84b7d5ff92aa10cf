package com.garvozo.ignition.designer.gui.validation;

/**
 * The three outcomes a validator can report. Sealing the interface lets callers branch with
 * pattern matching over exactly these records.
 */
public sealed interface ValidationResult permits ValidationResult.Invalid, ValidationResult.Unvalidated, ValidationResult.Valid {

    record Valid() implements ValidationResult {
    }

    record Invalid(String message) implements ValidationResult {
    }

    record Unvalidated(String message) implements ValidationResult {
    }
}
