/*
 * Turns text with brace-delimited references into a composite expression. A splitter chosen by the
 * current escape strategy cuts the text into literal and path parts, in text order. parse then
 * creates an instance of exprType whose children are bound expressions from the context for paths
 * and constants for literals. The strategy is mutable instance state, so it must be set before
 * parse and applies to every later call.
 */
package com.garvozo.ignition.common.expressions.parsing;

import com.garvozo.ignition.common.expressions.AbstractExpression;
import com.garvozo.ignition.common.expressions.ConstantExpression;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.NonLocalizedToStringExpression;
import com.garvozo.ignition.common.expressions.ToStringExpression;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;

public class StringParser implements Parser {

	public static final String ESCAPE = "\\";
	public static final String OPEN_DELIM = "{";
	public static final String CLOSE_DELIM = "}";
	
	/**
	 * With NONE, '{' token '}' is a path and there are no escapes. With REFERENCE, a backslash
	 * before '{' makes the braced text literal. With INNER_REFERENCES, braces are matched on a
	 * stack and the outer braces stay literal, so "{{x}}" gives "{", path x, "}".
	 */
	public enum EscapeStrategy {
		NONE,
		REFERENCE,
		INNER_REFERENCES
	}

	/**
	 * parse creates this class reflectively, so it needs an accessible no-argument constructor.
	 */
	Class<? extends AbstractExpression> exprType;
	private EscapeStrategy escapeStrategy = EscapeStrategy.NONE;

	public StringParser() {
		this(NonLocalizedToStringExpression.class);
	}

	protected StringParser(Class<? extends AbstractExpression> exprType) {
		this.exprType = exprType;
	}

	public static StringParser newStandardParser_Localized() {
		return new StringParser(ToStringExpression.class);
	}

	public static StringParser newStandardParser_NonLocalized() {
		return new StringParser(NonLocalizedToStringExpression.class);
	}

	/**
	 * This has the same configuration as the no-argument constructor: a non-localized result type
	 * and the NONE strategy.
	 */
	public static StringParser newQueryParser() {
		return new StringParser(NonLocalizedToStringExpression.class);
	}

	/**
	 * Selects {@link EscapeStrategy#REFERENCE} when true, otherwise {@link EscapeStrategy#NONE}.
	 */
	public void setAllowsReferenceEscape(boolean escapeReference) {
		escapeStrategy = escapeReference ? EscapeStrategy.REFERENCE : EscapeStrategy.NONE;
	}

	/**
	 * Sets how escape sequences and braces in the expression text are handled.
	 *
	 * @param escapeStrategy the strategy to use
	 */
	public void setEscapeStrategy(EscapeStrategy escapeStrategy) {
		this.escapeStrategy = escapeStrategy;
	}

	/**
	 * Returns the current strategy itself, which can be any of the three values.
	 */
	public EscapeStrategy getAllowsReferenceEscape() {
		return escapeStrategy;
	}

	public Expression parse(String expr, ExpressionParseContext binder) throws Exception {
		AbstractExpression retExpr = exprType.newInstance();

		StringOrPath[] parts = parseQueryWithBoundPaths(expr);

		List<Expression> children = new ArrayList<Expression>(parts.length);
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].isPath()) {
				String tok = parts[i].getString();
				// The binder is used only for path parts, so it must be non-null whenever the text
				// holds a reference.
				children.add(binder.createBoundExpression(tok));
			} else {
				children.add(new ConstantExpression(parts[i].getString()));
			}
		}

		Expression[] childArray = children.toArray(new Expression[children.size()]);
		retExpr.setChildren(childArray);
		return retExpr;
	}

	/**
	 * A collapse changes the last part in place: literal "a" followed by literal "b" leaves the
	 * one part "ab".
	 */
	protected void addPart(List<StringOrPath> parts, StringOrPath newPart) {
		if (parts.isEmpty() || !parts.get(parts.size() - 1).collapse(newPart)) {
			parts.add(newPart);
		}
	}

	protected StringOrPath[] parseQueryWithBoundPaths(String query) throws Exception {
		switch (escapeStrategy) {
			case REFERENCE:
				return parseQueryWithEscapedBoundPaths(query);
		    case INNER_REFERENCES:
			    return parseQueryWithBoundPathsEscapedCharacters(query);
		    case NONE:
		    default:
				return parseQueryWithBoundPathsNoEscape(query);
		}
	}

	protected StringOrPath[] parseQueryWithBoundPathsEscapedCharacters(String query) {
		StringTokenizer st = new StringTokenizer(query, "{}", true);
		Deque<StringOrPath> stack = new ArrayDeque<>();
		
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			switch (token) {
				case OPEN_DELIM: {
					stack.push(StringOrPath.string(OPEN_DELIM));
					break;
				}
				case CLOSE_DELIM: {
					StringBuilder sb = new StringBuilder();

					boolean wroteCloseDelimiter = false;
					// Literals above the "{" marker are popped and prepended, which rebuilds the
					// text in order. The marker then becomes a path, so "{}" gives a path with
					// empty text.
					while (!stack.isEmpty() && !stack.peek().s.equals("{")) {
						StringOrPath top = stack.pop();
						if (!top.isPath()) {
							sb.insert(0, top.s);
						} else {
							// If a path lies below, this brace closes a group that already holds a
							// reference. The path stays, and the brace plus any text gathered so
							// far goes back as literal text.
							stack.push(top);
							sb.append(CLOSE_DELIM);
							stack.push(StringOrPath.string(sb.toString()));
							sb = new StringBuilder();
							wroteCloseDelimiter = true;
							break;
						}
					}

					if (!wroteCloseDelimiter) {
						if (!stack.isEmpty()) {
							stack.pop();
							stack.push(StringOrPath.path(sb.toString()));
						} else {
							// No marker was found, so the brace is unmatched and stays literal:
							// "a}" gives the single literal "a}".
							sb.append(CLOSE_DELIM);
							stack.push(StringOrPath.string(sb.toString()));
						}
					}

					break;
				}
				default:
					stack.push(StringOrPath.string(token));
			}
		}
		
		List<StringOrPath> paths = new ArrayList<>();

		// Adjacent text parts are merged before being collected
		while (!stack.isEmpty()) {
			StringOrPath next = stack.pop();
			// Parts come off the stack newest first. A literal over another literal is folded into
			// it, earlier text first, so each run of text becomes one part. An unclosed "{" merges
			// this way, so "{a" yields the literal "{a".
			if (!stack.isEmpty() && !stack.peek().isPath() && !next.isPath()) {
				mergeWithTop(next.s, stack);
			} else {
				paths.add(next);
			}
		}
		Collections.reverse(paths);
		
		return paths.toArray(new StringOrPath[0]);
	}

	private void mergeWithTop(String value, Deque<StringOrPath> stack) {
		if (stack.isEmpty()) {
			stack.push(StringOrPath.string(value));
		} else {
			if (stack.peek().isPath()) {
				stack.push(StringOrPath.string(value));
			} else {
				stack.push(StringOrPath.string(stack.pop().s + value));
			}
		}
	}
	
	//Unlike the no-escape strategy, adjacent text parts are collapsed together via addPart.
	protected StringOrPath[] parseQueryWithEscapedBoundPaths(String query) throws Exception {
		List<StringOrPath> parts = new ArrayList<StringOrPath>();
		// A backslash is a delimiter too, so it arrives as its own token and is held in
		// lastWasEscape instead of being copied.
		StringTokenizer st = new StringTokenizer(query, "\\{}", true);

		boolean lastWasEscape = false;

		while (st.hasMoreTokens()) {
			String tok = st.nextToken();
			if (tok.equals("{")) {
				if (st.hasMoreTokens()) {
					//NOTE: Opening delimiter '{' followed by another token we are good.
					//      Then we expect a pathway sequence
					//      possibility of escape character
					//      followed by a close delimiter or
					//      if not found an exception.
					if (lastWasEscape) {
						// An escaped '{' still needs a following token and a '}', or an exception
						// is thrown. "\{a}" yields the literal "{a}" and drops the backslash.
						addPart(parts, new StringOrPath("{", false));
					}

					tok = st.nextToken();
					addPart(parts, new StringOrPath(tok, !lastWasEscape));
					if (st.hasMoreTokens()) {
						tok = st.nextToken();
						//NOTE: possibility for a literal escape sequence token
						if (tok.equals(ESCAPE) && st.hasMoreTokens()) {
							tok = st.nextToken();
						}

						if (!tok.equals("}")) {
							throw new Exception("Expecting close delimiter '}' but found: '" + tok + "'");
						} else {
							if (lastWasEscape) {
								addPart(parts, new StringOrPath("}", false));
							}
							lastWasEscape = false;
						}
					} else {
						throw new Exception("Opening delimiter '{' without closing delimiter '}'");
					}
				} else {
					throw new Exception("Opening delimiter '{' without closing delimiter '}'");
				}
			} else {
				// A pending backslash that is not followed by '{' is written back as text, so
				// "a\b" keeps it. A second backslash is written out and then becomes pending
				// itself, so "\\{a}" yields the literal "\{a}".
				if (lastWasEscape) {
					addPart(parts, new StringOrPath(ESCAPE, false));
				}

				if (tok.equals(ESCAPE)) {
					lastWasEscape = true;
				} else {
					addPart(parts, new StringOrPath(tok, false));
					lastWasEscape = false;
				}
			}
		}

		if (lastWasEscape) {
			addPart(parts, new StringOrPath(ESCAPE, false));
		}

		return parts.toArray(new StringOrPath[parts.size()]);
	}
	
	protected static StringOrPath[] parseQueryWithBoundPathsNoEscape(String query) throws Exception {
		List<StringOrPath> parts = new ArrayList<StringOrPath>();
		// Only braces split the text here. Adjacent literals are not merged, and a stray '}'
		// becomes its own part, so "a}b" gives three literal parts.
		StringTokenizer st = new StringTokenizer(query, "{}", true);
		while (st.hasMoreTokens()) {
			String tok = st.nextToken();
			if (tok.equals("{")) {
				if (st.hasMoreTokens()) {
					tok = st.nextToken();
					parts.add(new StringOrPath(tok, true));
					if (st.hasMoreTokens()) {
						tok = st.nextToken();
						if (!tok.equals("}")) {
							throw new Exception("Expecting close delimiter '}' but found: '" + tok + "'");
						}
					} else {
						throw new Exception("Opening delimiter '{' without closing delimiter '}'");
					}
				} else {
					throw new Exception("Opening delimiter '{' without closing delimiter '}'");
				}
			} else {
				parts.add(new StringOrPath(tok, false));
			}
		}

		return parts.toArray(new StringOrPath[parts.size()]);
	}

	/**
	 * A static string part paired with a flag telling whether it is a
	 * bound path. Useful in cases where there is a need to know when we
	 * have an actual bound path.
	 * 
	 */
	protected static class StringOrPath {
		/**
		 * collapse appends to this text, which also changes the results of equals and hashCode.
		 */
		String s;
		boolean path;

		public StringOrPath(String strPath, boolean path) {
			this.s = strPath;
			this.path = path;
		}

		public boolean isPath() {
			return path;
		}

		public String getString() {
			return s;
		}

		/**
		 * Appends the given part's text to this one when neither is a path.
		 * 
		 * @param p - given part to be collapsed.
		 * @return true if collapsed.
		 */
		public boolean collapse(StringOrPath p) {
			if (!path && !p.path) {
				s += p.getString();
				return true;
			}
			return false;
		}

		public String toString() {
			return s;
		}

		public boolean equals(Object obj) {
			if (!(obj instanceof StringOrPath)) {
				return false;
			} else {
				StringOrPath castObj = (StringOrPath)obj;
				return Objects.equals(this.s, castObj.s) && (this.path == castObj.path);
			}
		}

		public int hashCode() {
			return Objects.hash(s, path);
		}
		
		public static StringOrPath string(String string) {
			return new StringOrPath(string, false);
		}
		
		public static StringOrPath path(String string) {
			return new StringOrPath(string, true);
		}
	}
}
