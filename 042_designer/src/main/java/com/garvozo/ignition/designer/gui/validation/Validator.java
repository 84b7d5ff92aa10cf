/*
 * One check that maps a value to a ValidationResult; lambdas can implement it.
 */
package com.garvozo.ignition.designer.gui.validation;

@FunctionalInterface
public interface Validator<T> {
    ValidationResult validate(T value);
}
