package com.garvozo.ignition.common.expressions;

/**
 * Thrown when an expression can not be evaluated, e.g. an operand can not be cast or a function fails.
 */
public class ExpressionException extends Exception {

    /**
     * Fixed, so serialized instances stay readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public ExpressionException(String message) {
        super(message);
    }

    public ExpressionException(String message, Throwable cause) {
        super(message, cause);
    }
}
