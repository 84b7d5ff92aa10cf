package com.garvozo.ignition.common.expressions.parsing;

import com.garvozo.ignition.common.expressions.ArithmeticExpression;
import com.garvozo.ignition.common.expressions.ConstantExpression;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.expressions.UMinusExpression;

import org.apache.commons.lang3.StringUtils;

/**
 * This expression parser implements {@link Parser}. It uses the following
 * grammar (expressed as EBNF) to recognize constants, operators, strings, and formulas consisting of a valid
 * combination of the aforementioned.
 * <p>
 * expression = term (("+" | "-") term)* .<br/>
 * term = factor (("*"  | "/" | "%") factor)* .<br/>
 * factor = ("-")? power .<br/>
 * power = unit ("^" factor)? .<br/>
 * unit = constant | string | "(" expression ")" .<br/>
 * constant = number with optional leading "-" .<br/>
 * string = quoted text, or unquoted text that does not begin with whitespace and contains no operators,
 * parentheses, quotes or backslashes .<br/>
 * <p>
 * digit = "0" | "1" | ... | "9" .<br/>
 * number = ("0" | digitnz digit*) with an optional decimal part .<br/>
 * digitnz = "1" | "2" | ... | "9" .<br/>
 */
public class SimpleExpressionParser implements Parser {

    /**
     * Mutable parse state; one instance must not run two parse calls at once, since each call
     * resets these fields.
     */
    private String value;
    /**
     * Starts at -1 so the first next() lands on index 0; set() restores this before every parse.
     */
    private int position = -1;
    private char lookAhead;
    private ExpressionParseContext context;
    private ArithmeticExpression.StringTypeAffinity affinity;

    public SimpleExpressionParser(ArithmeticExpression.StringTypeAffinity affinity) {
        this.affinity = affinity;
    }


    /**
     * Only a quick character check; a string such as "a-b" returns true even if it parses as a
     * single unquoted string.
     */
    public static boolean containsMathematicalExpression(String value) {
        return StringUtils.containsAny(value, '+', '-', '*', '/', '%', '^');
    }

    /**
     * Sets the value of lookAhead to the next character in the expression or "\0"
     * if the end of the expression has been reached.
     */
    void next() {
        // Reading past the end yields '\0', the end marker every loop tests, so a literal NUL
        // inside the input also reads as end of input.
        lookAhead = ++position < value.length() ? value.charAt(position) : '\0';
    }

    private void set(String path) {
        position = -1;
        value = path;
    }

    /**
     * Increments {@link #next()} until the character is no longer whitespace
     */
    void scan() {
        while (isWhiteSpace(lookAhead)) {
            next();
        }
    }

    /**
     * If the current {@code lookAhead} matches the argument, then move ahead a character (if not at end of expression).
     * Throws an exception if the {@code lookAhead} character does not match the {@code expect} character.
     * @param expect The character expected. The parser must match.
     * @param msg The exception message to throw if the parser doesn't match the expect character.
     */
    void expect(char expect, String msg) {
        if (lookAhead == expect) {
            // Never advance past the end marker, so expect('\0') can be used as the final
            // end-of-input check.
            if (lookAhead != '\0') {
                next();
            }
            return;
        }
        throw new IllegalArgumentException(msg);
    }

    /**
     * Get the operator's corresponding constant as used by {@link ArithmeticExpression}.
     */
    int getOperator(char ch) {
        // These codes must match the operator constants of ArithmeticExpression; power() passes 5
        // directly for '^'.
        switch (ch) {
            case '+':
                return 0;
            case '-':
                return 1;
            case '*':
                return 2;
            case '/':
                return 3;
            case '%':
                return 4;
            case '^':
                return 5;
            default:
                throw new IllegalArgumentException("Unknown op: " + ch);
        }
    }

    /**
     * Produces an expression from the parse context and expression string provided.
     * 
     * @param expr   the expression String
     * @param binder the expression parse context that provides function factory and other context issues
     *               <p/>
     *               {@inheritDoc}
     */
    @Override
    public Expression parse(String expr, ExpressionParseContext binder) {
        // A null context falls back to DefaultContext, which turns every string operand into a
        // constant.
        context = binder != null ? binder : new DefaultContext();

        set(expr);
        next();
        Expression root = expression();
        // Any text left after a full expression is an error; for example "1 2)" stops at ')' and
        // reports ")" as the remainder.
        expect('\0', "Expecting end of input - remaining: " + value.substring(position));
        return root;
    }

    /**
     * expression = term (("+" | "-") term)* .<br/>
     * 
     * @return Expression
     */
    private Expression expression() {
        Expression t1 = term(); // first argument
        scan();
        // The loop makes + and - left associative: "5-2-1" builds ((5-2)-1) = 2.
        while (lookAhead == '+' || lookAhead == '-') {
            // found additive operator
            int op = getOperator(lookAhead);
            next();
            // A trailing operator such as "3+" fails here rather than in unit() with a less clear
            // message.
            if (lookAhead == '\0') {
                throw new IllegalArgumentException("Missing right operand for addition/subtraction");
            }
            Expression t2 = term();
            t1 = new ArithmeticExpression(t1, t2, op, affinity);
        }
        return t1;
    }

    /**
     * term = factor (("*" | "/" | "%") factor)* .<br/>
     * 
     * @return Expression
     */
    private Expression term() {
        Expression f1 = factor(); // first argument
        scan();
        // The loop makes *, / and % left associative and binds them tighter than + and -, because
        // each operand is a full factor.
        while (lookAhead == '*' || lookAhead == '/' || lookAhead == '%') {
            // found multiplicative operator
            int op = getOperator(lookAhead);
            next();
            if (lookAhead == '\0') {
                throw new IllegalArgumentException("Missing right operand for multiplication/division/modulo");
            }
            Expression f2 = factor();
            f1 = new ArithmeticExpression(f1, f2, op, affinity);
        }
        return f1;
    }

    /**
     * factor = ("-")? power .<br/>
     * 
     * @return Expression
     */
    private Expression factor() {
        Expression f1; // first argument
        // Unary minus recurses into factor, so "--2" becomes UMinus(UMinus(2)). A minus then
        // applies to a whole power, so "-2^2" is -(2^2) = -4.
        scan();
        if (lookAhead == '-') {
            next();
            f1 = new UMinusExpression(factor());
        } else {
            f1 = power();
        }
        return f1;
    }

    /**
     * power = unit ("^" factor)? .</br>
     * 
     * @return Expression
     */
    private Expression power() {
        Expression u1 = unit();
        scan();
        // Only one '^' is consumed here, but the right side is a factor, so "2^3^2" is 2^(3^2)
        // (right associative).
        if (lookAhead == '^') {
            next();
            if (lookAhead == '\0') {
                throw new IllegalArgumentException("Missing right operand for exponent");
            }
            Expression f2 = factor();
            u1 = new ArithmeticExpression(u1, f2, 5, affinity);
        }
        return u1;
    }

    /**
     * unit = constant | string | "(" expression ")" .<br/>
     * constant = number with optional leading "-" .<br/>
     *
     * @return Expression
     */
    private Expression unit() {
        // scan past whitespace
        scan();

        Expression r;
        // start is recorded before any branch consumes characters; each branch cuts its text from
        // start up to position.
        int start = position;
        // check for parentheses group
        if (lookAhead == '(') {
            next();
            r = expression();
            expect(')', "Invalid group - missing enclosing parenthesis");
            // check for numeric constant
        } else if (isDigit(lookAhead) || lookAhead == '.') {
            // At most one decimal point is accepted, so "1.2.3" stops before the second '.', which
            // then begins string text.
            int seenDec = lookAhead == '.' ? 1 : 0;
            boolean hasStartingZero = lookAhead == '0' ? true : false;
            next();
            while (isDigit(lookAhead) || (lookAhead == '.' && seenDec < 1)) {
                if (lookAhead == '.') seenDec++;
                next();
            }
            final String str = value.substring(start, position);

            // check for leading zero error and make sure the next character is not a string literal
            if (str.length() > 1 && hasStartingZero && !str.contains(".") && (!isStringLiteralAllowWhitespace(lookAhead) || lookAhead == '\0')) {
                    throw new IllegalArgumentException("Invalid integer - contains leading zero");
            }

            // check for string literal that started with numbers
            if (lookAhead != '\0' && isStringLiteralAllowWhitespace(lookAhead)) {
                next();
                // The position check stops at the end, because '\0' itself passes the character
                // test.
                while (isStringLiteralAllowWhitespace(lookAhead) && position < value.length()) {
                    next();
                }
                final String trimmed = value.substring(start, position).trim();

                // check to see if numeric (ex 1 23, 1.5 23, 1 .23)
                if (trimmed.matches("[0-9\\.]+")) {
                    // recheck for leading zero error for numeric (ex '01 23')
                    if (str.length() > 1 && hasStartingZero && !str.contains(".")) {
                            throw new IllegalArgumentException("Invalid integer - contains leading zero");
                    }
                    Object val;
                    if (trimmed.contains(".")) {
                        // A run such as "1..2" would match the pattern above and reach parseDouble
                        // here.
                        val = Double.parseDouble(trimmed);
                    } else {
                        val = Long.parseLong(trimmed);
                    }
                    r = new ConstantExpression(val);
                } else {
                    // string literal (ex 23 items)
                    r = context.createBoundExpression(trimmed);
                }
            }
            else {
                Object val;
                if (str.contains(".")) {
                    val = Double.parseDouble(str);
                } else {
                    val = Long.parseLong(str);
                }
                r = new ConstantExpression(val);
            }
            // check for quoted string paths
        } else if (lookAhead == '\'' || lookAhead == '"') {
            char quote = lookAhead;
            next();
            // The position check ends the scan at end of input; expect then throws because
            // lookAhead is '\0', not the quote.
            while (lookAhead != quote && position < value.length()) {
                next();
            }
            expect(quote, "Invalid string literal - missing enclosing quote: " + quote);
            // Skip the opening quote at start and the closing quote before position; there are no
            // escapes, and the text may contain operators.
            String str = value.substring(start + 1, position - 1);
            r = context.createBoundExpression(str);
            // check for string path
        } else if (lookAhead != '\0' && isStringLiteral(lookAhead)) {
            // The first character must not be whitespace; after it, spaces are kept and the outer
            // spaces are trimmed, so "a b + 1" binds "a b".
            next();
            while (isStringLiteralAllowWhitespace(lookAhead) && position < value.length()) {
                next();
            }
            final String trimmed = value.substring(start, position).trim();
            r = context.createBoundExpression(trimmed);
        } else {
            // invalid character
            throw new IllegalArgumentException("Invalid character for start of operand: " + lookAhead);
        }

        return r;
    }

    /**
     * counting digit := 1 | 2 | 3 | ... | 9 .<br/>
     * 
     * @return boolean, true if counting digit. The characters are contiguous in ASCII.
     */
    private static boolean isCountingDigit(char ch) {
        return ch >= '1' && ch <= '9';
    }

    /**
     * digit := 0 | {@link #isCountingDigit(char)} .
     * 
     * @return boolean, true if digit. The characters are contiguous in ASCII.
     */
    private static boolean isDigit(char ch) {
        return ch == '0' || isCountingDigit(ch);
    }

    /**
     * Whether the character may be part of an unquoted string, not counting whitespace.
     *
     * @return boolean, true if the character is allowed and is not whitespace.
     */
    private static boolean isStringLiteral(char ch) {
        // Unquoted text may not start with whitespace, though it may contain it after the first
        // character.
        return !isWhiteSpace(ch) && isStringLiteralAllowWhitespace(ch);
    }

    private static boolean isStringLiteralAllowWhitespace(char ch) {
        // Backslash is excluded, so a bare backslash cannot start or continue unquoted text.
        return !isParen(ch) && !isOp(ch) && !isQuote(ch) && ch != '\\';
    }

    private static boolean isWhiteSpace(char ch) {
        // Only tab, form feed and space count; newline and carriage return are treated as ordinary
        // string characters.
        return ch == '\t' || ch == '\f' || ch == ' ';
    }

    private static boolean isOp(char ch) {
        return ch == '+' || ch == '-' || ch == '*' || ch == '/' || ch == '%' || ch == '^';
    }

    private static boolean isQuote(char ch) {
        return ch == '\'' || ch == '"';
    }

    private static boolean isParen(char ch) {
        return ch == '(' || ch == ')';
    }

    /**
     * Fallback used when no context is given: paths become plain string constants, and function
     * lookup always fails.
     */
    private static class DefaultContext implements ExpressionParseContext {
        @Override
        public Expression createBoundExpression(String path) throws RuntimeException {
            return new ConstantExpression(path);
        }

        @Override
        public FunctionFactory getFunctionFactory() {
            throw new IllegalStateException("Default expression parse context does not support function factories.");
        }
    }
}
