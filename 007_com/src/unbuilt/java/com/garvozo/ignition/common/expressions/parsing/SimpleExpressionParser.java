package com.garvozo.ignition.common.expressions.parsing;

import com.garvozo.ignition.common.expressions.ArithmeticExpression;
import com.garvozo.ignition.common.expressions.ConstantExpression;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.expressions.UMinusExpression;

import org.apache.commons.lang3.StringUtils;

/**
 * The simple expression parser provides very simple math parsing that can 
 * include simple grouping via parentheses, exponents and negation
 * and it includes basic order of operations
 *
 */
public class SimpleExpressionParser implements Parser {

	private String value;
	private int position = -1;
	private char lookAhead;
	
	private ExpressionParseContext context;
	private ArithmeticExpression.StringTypeAffinity affinity;

	public SimpleExpressionParser(ArithmeticExpression.StringTypeAffinity affinity) {
		this.affinity = affinity;
	}

	public static boolean containsMathematicalExpression(String value) {
		return StringUtils.containsAny(value, '+', '-', '*', '/', '%', '^');
	}

	/**
	 * Advance to the next valid non-consumed character on the input stream, if any. The next 
	 * character will be assigned to the lookAhead field for further processing. When the input 
	 * stream runs out, the null character is assigned.
	 */
	void next() {
		lookAhead = ++position < value.length() ? value.charAt(position) : '\0';
	}

	/**
	 * Setup this parser for processing of a new input stream.
	 * @param expr the input string.
	 */
	private void set(String expr) {
		position = -1;
		value = expr;
	}

	/**
	 * Skip and trim (advance) over all consecutive characters matching the whitespace 
	 * (more precisely, the <code>isWhiteSpace</code>) criteria.
	 */
	void scan() {
		while (isWhiteSpace(lookAhead)) {
			next();
		}
	}

	/**
	 * Ensure that lookAhead is referring to the expected character, then perform another 
	 * <code>next()</code> to browse onto the next character.
	 * @param c the character we expect to find next.
	 * @param message the error message in case of failure.
	 */
	void expect(char c, String message) {
		if (lookAhead == c) {
			if (c != '\0') {
				next();
			}
		} else {
			throw new IllegalArgumentException(message);
		}
	}

	/**
	 * Convert an operator character to an index.
	 * @param op the operator character
	 * @return index corresponding to op
	 */
	int getOperator(char op) {
		switch (op) {
			default:
				throw new IllegalArgumentException("Unknown op: " + op);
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
		}
	}

	@Override
	public Expression parse(String expr, ExpressionParseContext binder) {
		// Without a binder, quoted strings and bare words become constant text rather than bound
		// lookups.
		context = binder != null ? binder : new DefaultContext();

		set(expr);
		next();
		Expression root = expression();
		// At end of input position has passed the last char, so the substring is empty; '\0' is
		// also never consumed by expect.
		expect('\0', "Expecting end of input - remaining: " + value.substring(position));
		return root;
	}

	/**
	 * Grammar:
	 * <dl>
	 *   <lh>E &#42;</lh><rh>= T { [+|-] T }</rh>
	 * </dl>
	 */
	private Expression expression() {
		Expression term = term();
		scan();
		// Loops left to right, so "5-3-1" builds ((5-3)-1) = 1 rather than 5-(3-1) = 3.
		while (lookAhead == '+' || lookAhead == '-') {
			int opType = getOperator(lookAhead);
			next();
			// Only catches end of input right after the operator; a space or other bad char is
			// left for unit() to reject.
			if (lookAhead == '\0') {
				throw new IllegalArgumentException("Missing right operand for addition/subtraction");
			}
			term = new ArithmeticExpression(term, term(), opType, affinity);
		}
		return term;
	}

	/**
	 * Grammar:
	 * <dl>
	 *   <lh>T &#42;</lh><rh>= F { [&#42;|/|%] F }</rh>
	 * </dl>
	 */
	private Expression term() {
		Expression factor = factor();
		scan();
		while (lookAhead == '*' || lookAhead == '/' || lookAhead == '%') {
			int opType = getOperator(lookAhead);
			next();
			if (lookAhead == '\0') {
				throw new IllegalArgumentException("Missing right operand for multiplication/division/modulo");
			}
			factor = new ArithmeticExpression(factor, factor(), opType, affinity);
		}
		return factor;
	}

	/**
	 * Grammar:
	 * <dl>
	 *   <lh>F &#42;</lh><rh>= - F | P</rh>
	 * </dl>
	 */
	private Expression factor() {
		// Unary minus binds tighter than '^' here, so "-2^2" parses as (-2)^2 = 4.
		if (lookAhead == '-') {
			next();
			Expression factor = factor();
			return new UMinusExpression(factor);
		} else {
			return power();
		}
	}

	/**
	 * Grammar:
	 * <dl>
	 *   <lh>P &#42;</lh><rh>= U [^ F]</rh>
	 * </dl>
	 */
	private Expression power() {
		Expression unit = unit();
		scan();
		if (lookAhead == '^') {
			next();
			if (lookAhead == '\0') {
				throw new IllegalArgumentException("Missing right operand for exponent");
			}
			// 5 is the exponent operator index, see getOperator
			unit = new ArithmeticExpression(unit, factor(), 5, affinity);
		}
		return unit;
	}

	/**
	 * Grammar:
	 * <dl>
	 *   <lh>U &#42;</lh><rh>= ( E ) | <i>integer</i> | <i>decimal</i> | <i>quoted string</i> | <i>literal</i></rh>
	 * </dl>
	 */
	private Expression unit() {
		scan();
		Expression x;
		// Captured before any branch so the literal text can be cut out as value.substring(start,
		// position).
		int start = position;
		if (lookAhead == '(') {
			next();
			x = expression();
			expect(')', "Invalid group - missing enclosing parenthesis");
		} else if (isDigit(lookAhead) || lookAhead == '.') {
			int decimalCounter = lookAhead == '.' ? 1: 0;
			boolean hasStartingZero = lookAhead == '0';

			next();
			// Accepts at most one '.', so "1.2.3" stops at "1.2" and the second '.' is then
			// rejected by parse().
			while (isDigit(lookAhead) || lookAhead == '.' && decimalCounter < 1) {
				if (lookAhead == '.') {
					decimalCounter++;
				}
				next();
			}
			String str = value.substring(start, position);
			
			// "0" alone and decimals such as "0.5" are allowed; "07" is rejected.
			if (str.length() > 1 && hasStartingZero && !str.contains(".")) {
				throw new IllegalArgumentException("Invalid integer - contains leading zero");
			}
			Object val;
			if (str.contains(".")) {
				val = Double.parseDouble(str);
			} else {
				// Values beyond the long range make Long.parseLong throw NumberFormatException.
				val = Long.parseLong(str);
			}
			x = new ConstantExpression(val);
		} else if (lookAhead == '\'' || lookAhead == '"') {
			char sameQuote = lookAhead;
			next();
			
			// Ends at the matching quote or when position reaches the input length, in which case
			// lookAhead is '\0' and expect() fails.
			while (lookAhead != sameQuote && position < value.length()) {
				next();
			}
			expect(sameQuote, "Invalid string literal - missing enclosing quote: " + sameQuote);
			// position is now one past the closing quote, so start+1 .. position-1 is the text
			// between the quotes, e.g. 'ab' gives "ab".
			x = context.createBoundExpression(value.substring(start + 1, position - 1));
		} else if (lookAhead != '\0' && isStringLiteral(lookAhead)) {
			next();
			// Inner spaces are kept so "tag name" stays one literal; trailing spaces are removed
			// by trim() below.
			while (isStringLiteralAllowWhitespace(lookAhead) && position < value.length()) {
				next();
			}

			String trimmed = value.substring(start, position).trim();
			x = context.createBoundExpression(trimmed);
		} else {
			throw new IllegalArgumentException("Invalid character for start of operand: " + lookAhead);
		}
		return x;
	}

	private static boolean isCountingDigit(char c) {
		return c >= '1' && c <= '9';
	}

	private static boolean isDigit(char c) {
		return c == '0' || isCountingDigit(c);
	}
	
	private static boolean isStringLiteral(char c) {
		return !isWhiteSpace(c) && isStringLiteralAllowWhitespace(c);
	}
	
	private static boolean isStringLiteralAllowWhitespace(char c) {
		return !isParen(c) && !isOp(c) && !isQuote(c) && c != '\\';
	}

	/**
	 * Newline and carriage return are not whitespace here, so they become part of bare literals.
	 */
	private static boolean isWhiteSpace(char c) {
		return c == '\t' || c == '\f' || c == ' ';

	}

	private static boolean isOp(char c) {
		return c == '+' || c == '-' || c == '*' || c == '/' || c == '%' || c == '^';
	}
		
	private static boolean isQuote(char c) {
		return c == '\'' || c == '"';
	}

	private static boolean isParen(char c) {
		return c == '(' || c == ')';
	}
	
	/**
	 * An ExpressionParseContext that creates ConstantExpressions that return the bound values.
	 * Used when no context is passed to {@link #parse(String, ExpressionParseContext)}. 
	 *
	 */
	private static class DefaultContext implements ExpressionParseContext 
	{
		@Override
		public Expression createBoundExpression(String boundValue) throws RuntimeException {
			return new ConstantExpression(boundValue);
		}

		@Override
		public FunctionFactory getFunctionFactory() {
			throw new IllegalStateException("Default expression parse context does not support function factories.");
		}
	}
}
