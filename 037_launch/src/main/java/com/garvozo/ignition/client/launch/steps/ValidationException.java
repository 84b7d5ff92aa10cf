/*
 * Checked exception carrying only a message, thrown when downloaded data fails a check such as a
 * byte-count mismatch.
 */
package com.garvozo.ignition.client.launch.steps;

public class ValidationException extends Exception {
    public ValidationException(String message) {
        super(message);
    }
}
