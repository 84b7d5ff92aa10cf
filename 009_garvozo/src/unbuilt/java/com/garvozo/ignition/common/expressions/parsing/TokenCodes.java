/*
 * Assigns fixed integer codes to token kinds such as constants, identifiers, punctuation and
 * operators. The values run without gaps from 0 (EOF) to 35 (RSHIFT), and no two names share a
 * value.
 */
package com.garvozo.ignition.common.expressions.parsing;

public class TokenCodes {
    /**
     * Code that switches on or compares these values depends on each value being distinct, so a
     * new code must use a value that is not already taken.
     */
    public static final int EOF = 0;
    public static final int error = 1;
    public static final int NULL_CONST = 2;
    public static final int BOOL_CONST = 3;
    public static final int INT_CONST = 4;
    public static final int FLOAT_CONST = 5;
    public static final int STRING_CONST = 6;
    public static final int BOUND_CONST = 7;
    public static final int IDENTIFIER = 8;
    public static final int COMMA = 9;
    public static final int LPAREN = 10;
    public static final int RPAREN = 11;
    public static final int OR = 12;
    public static final int AND = 13;
    public static final int PLUS = 14;
    public static final int MINUS = 15;
    public static final int MULT = 16;
    public static final int DIVIDE = 17;
    public static final int MOD = 18;
    public static final int POW = 19;
    public static final int NOT = 20;
    public static final int GREATER = 21;
    public static final int LESS = 22;
    public static final int EQUAL = 23;
    public static final int NOTEQUAL = 24;
    public static final int GT_EQ = 25;
    public static final int LT_EQ = 26;
    public static final int UMINUS = 27;
    public static final int LIKE = 28;
    public static final int LBRACKET = 29;
    public static final int RBRACKET = 30;
    public static final int BITAND = 31;
    public static final int BITOR = 32;
    public static final int BITXOR = 33;
    public static final int LSHIFT = 34;
    public static final int RSHIFT = 35;
}
