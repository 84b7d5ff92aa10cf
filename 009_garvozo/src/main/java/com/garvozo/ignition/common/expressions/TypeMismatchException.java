package com.garvozo.ignition.common.expressions;

/**
 * Thrown to indicate that the type of the Expression operand to a binary or unary operator
 * Expression is not of the proper type and can't be converted.
 */
public class TypeMismatchException extends RuntimeException {
    /**
     * Public fields let handlers report which operand was wrong and what type was wanted.
     */
    public Expression offendingExpr;
    public Class<?> desiredType;

    public TypeMismatchException(Expression offendingExpr, Class<?> desiredType) {
        this.offendingExpr = offendingExpr;
        this.desiredType = desiredType;
    }

}
