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

/**
 * Handles parsing of {path} strings. Encode bound paths in a text string by surrounding them
 * in curly braces, as in "{tag/path}".
 *
 */
public class StringParser implements Parser {
    public static final String ESCAPE = "\\";
    public static final String OPEN_DELIM = "{";
    public static final String CLOSE_DELIM = "}";


    /**
     * Instantiated through reflection on each parse, so the class needs an accessible no-argument
     * constructor.
     */
    Class<? extends AbstractExpression> exprType;

    private boolean preventToStringSingleExpression = false;

    /**
     * Whether the string parser should treat {..} references and characters within them specially.
     */
    public enum EscapeStrategy {
        /**
         * No escaping behavior.
         */
        NONE,
        /**
         * Curly braces can be escaped in the classic way to create a "literal" reference. These escapes can only exist
         * at the top level as nested expressions cannot be detected.
         */
        REFERENCE,
        /**
         * Curly braces are treated specially. References can be nested and any inner reference marked with {} are
         * always resolved before the reference resolution moves outward. Any {} found without an associated inner
         * reference will have their behavior ignored and be treated as a literal.
         */
        INNER_REFERENCES
    }

    /** See {@link EscapeStrategy} */
    private EscapeStrategy escapeStrategy = EscapeStrategy.NONE;

    /**
     * Default constructor. By default, this will parse bound paths using NonLocalizedToStringExpressions, but this can
     * be overridden by a subclass by using the protected constructor below.
     */
    public StringParser() {
        this(NonLocalizedToStringExpression.class);
    }

    /**
     * Constructor that sets the expression to instantiate for each toString. This allows you to use
     * subclasses of AbstractExpression.
     */
    protected StringParser(Class<? extends AbstractExpression> exprType) {
        this.exprType = exprType;
    }

    public static StringParser newStandardParser_Localized() {
        return new StringParser(ToStringExpression.class);
    }

    public static StringParser newStandardParser_NonLocalized() {
        return new StringParser(NonLocalizedToStringExpression.class);
    }

    public static StringParser newQueryParser() {
        return new StringParser(NonLocalizedToStringExpression.class);
    }


    public void setAllowsReferenceEscape(boolean allowsReferenceEscape) {
        this.escapeStrategy = allowsReferenceEscape ? EscapeStrategy.REFERENCE : EscapeStrategy.NONE;
    }

    public void setEscapeStrategy(EscapeStrategy escapeStrategy) {
        this.escapeStrategy = escapeStrategy;
    }

    public EscapeStrategy getAllowsReferenceEscape() {
        return escapeStrategy;
    }


    /**
     * This prevents the string parser from returning a ToStringExpression as the last expression in the
     * case where the string parses to a single path and no strings. The notion is that this will return
     * a reference to the actual child expression, saving the evaluation of the toString expression for efficiency.
     * @param prevent true if this should be prevented
     */
    public void preventToStringSingleExpression(boolean prevent) {
        this.preventToStringSingleExpression = prevent;
    }

    /**
     * Parse a {path} string. Instantiates an AbstractExpression as specified in the constructor,
     * and adds as children all of the Expressions necessary to evaluate the path-bearing string.
     * 
     * {@inheritDoc}
     */
    @Override
    public Expression parse(String expr, ExpressionParseContext binder) throws Exception {
        // A new root is created on every call; the result of parsing is not shared between calls.
        AbstractExpression retExpr = exprType.newInstance();
        StringOrPath[] parts = parseQueryWithBoundPaths(expr);
        List<Expression> children = new ArrayList<>(parts.length);

        for (int i = 0; i < parts.length; i++) {
            if (parts[i].isPath()) {
                String tok = parts[i].getString();
                children.add(binder.createBoundExpression(tok));
            } else {
                children.add(new ConstantExpression(parts[i].getString()));
            }
        }

        // With one child, the bound or constant expression is returned bare and no toString
        // wrapper is built; an empty input gives zero children and still gets the wrapper.
        if (preventToStringSingleExpression && children.size() == 1)
            return children.get(0);

        Expression[] childArray = children.toArray(new Expression[children.size()]);
        retExpr.setChildren(childArray);
        return retExpr;
    }

    /**
     * Add to the list of parts. Don't just add the part in if the last entry in the part
     * list is not another String. Rather, try to collapse the new String part into the last
     * part of the part list. If that fails (because the last part of the part list is a Path),
     * then add the String as a new part.
     */
    protected void addPart(List<StringOrPath> parts, StringOrPath newPart) {
        // Adjacent text parts merge into one; a path never merges, so paths always stay separate
        // entries.
        if (parts.isEmpty() || !parts.get(parts.size() - 1).collapse(newPart)) {
            parts.add(newPart);
        }
    }

    /**
     * Parses a string into bound paths and non-paths. The input string can contain any number of bound paths,
     * each contained within a pair of braces {}. How braces that aren't part of a bound path pair are handled
     * depends on the escape strategy.
     *
     * @param query the input string
     * @return the bound paths and non-path strings that were found within the input string
     */
    protected StringOrPath[] parseQueryWithBoundPaths(String query) throws Exception {
        switch (escapeStrategy) {
            case REFERENCE:
                return parseQueryWithEscapedBoundPaths(query);
            case INNER_REFERENCES:
                return parseQueryWithBoundPathsEscapedCharacters(query);
            default:
                return parseQueryWithBoundPathsNoEscape(query);
        }
    }


    protected StringOrPath[] parseQueryWithBoundPathsEscapedCharacters(String query) {
        // Tokens include the braces themselves, so "{a}" gives "{", "a", "}".
        StringTokenizer st = new StringTokenizer(query, "{}", true);

        Deque<StringOrPath> stack = new ArrayDeque<>();

        while (st.hasMoreTokens()) {
            final String tok = st.nextToken();
            switch (tok) {
                case OPEN_DELIM:
                    // A pushed "{" string marks an open reference. A literal text token "{"
                    // compares equal to it as well.
                    stack.push(StringOrPath.string(OPEN_DELIM));
                    break;
                case CLOSE_DELIM:
                    StringBuilder sb = new StringBuilder();
                    boolean wroteCloseDelimiter = false;
                    // Pop back to the nearest open brace, gathering text in order. If an inner
                    // path comes first, this close is literal text that follows that path.
                    while (!stack.isEmpty() && !stack.peek().s.equals(OPEN_DELIM)) {
                        final StringOrPath top = stack.pop();
                        if (top.isPath()) {
                            stack.push(top);
                            sb.append(CLOSE_DELIM);
                            stack.push(StringOrPath.string(sb.toString()));
                            sb = new StringBuilder();
                            wroteCloseDelimiter = true;
                            break;
                        } else {
                            // we are writing something that was not an inner reference path
                            // but also not the start, so prepend.
                            sb.insert(0, top.s);
                        }
                    }

                    // if we found a path on the inner break and already confirmed that, then move on.
                    if (wroteCloseDelimiter) {
                        break;
                    }

                    // if we get here, we have found the first open or the stack is empty. If the stack isn't
                    // empty, that means we found an open that wasn't matched with an inner reference yet; pop
                    // it off and push the string inside
                    if (!stack.isEmpty()) {
                        // Replace the matched open brace with a path of the gathered text;
                        // "{a{b}}" first makes path "b", and then the outer "}" becomes literal
                        // text after it.
                        stack.pop();
                        stack.push(StringOrPath.path(sb.toString()));
                    } else {
                        // this is a dangling close that cannot have a meaning; write it out as a literal
                        sb.append(CLOSE_DELIM);
                        stack.push(StringOrPath.string(sb.toString()));
                    }

                    break;
                default:
                    stack.push(StringOrPath.string(tok));
                    break;
            }
        }

        List<StringOrPath> paths = new ArrayList<>();
        while (!stack.isEmpty()) {
            final StringOrPath next = stack.pop();
            // The stack pops newest first, so neighbouring text entries are merged back onto the
            // stack and come out again as one entry. Unmatched "{" markers also end up as plain
            // text here.
            if (stack.isEmpty() || stack.peek().isPath() || next.isPath()) {
                // just append it. Paths cannot "collapse" into the top element of the stack
                paths.add(next);
            } else {
                // otherwise, the top of the stack is text and so is this entry, merge
                mergeWithTop(next.s, stack);
            }
        }

        // Entries were collected newest first, so reversing restores the input order.
        Collections.reverse(paths);

        return paths.toArray(new StringOrPath[0]);
    }

    private void mergeWithTop(final String literal, final Deque<StringOrPath> stack) {
        if (!stack.isEmpty() && !stack.peek().isPath()) {
            final String s = stack.pop().s;
            // New text goes after the older text on the stack, because the popped literal came
            // later in the input.
            stack.push(StringOrPath.string(s + literal));
        } else {
            stack.push(StringOrPath.string(literal));
        }
    }

    /**
     * Parses a string into bound paths and non-paths. The input string can contain any number of bound paths,
     * each contained within a pair of braces {}. Any braces that aren't part of a bound path pair should be
     * escaped with a backslash '\'. This is called once it is determined that a parsing query passed to
     * parseQueryWithBoundPaths should allow escaping.
     *
     * @param query
     *            the input string
     * @return the bound paths and non-path strings that were found within the input string
     */
    protected StringOrPath[] parseQueryWithEscapedBoundPaths(String query) throws Exception {
        List<StringOrPath> parts = new ArrayList<>();

        // The backslash is a delimiter too, so the escape always comes through as its own token.
        StringTokenizer st = new StringTokenizer(query, "\\{}", true);

        // Set when the last token was a lone backslash that has not been written yet.
        boolean lastWasEscape = false;
        while (st.hasMoreTokens()) {
            String tok = st.nextToken();

            if (tok.equals("{")) {
                // open delimiter found
                if (st.hasMoreTokens()) {
                    // Peeky-peek to see if the last item was an escape character
                    if (lastWasEscape) {
                        // Last time around we saw an escape character, write out the open
                        // delimiter since we don't want to treat it as a bound path
                        addPart(parts, new StringOrPath("{", false));
                    }

                    // The token after "{" is taken as the whole path; "{}" makes "}" the path and
                    // then fails on the next token.
                    tok = st.nextToken();

                    // create bound Path, flagging it as an escaped path or not
                    addPart(parts, new StringOrPath(tok, !lastWasEscape));

                    if (st.hasMoreTokens()) {
                        tok = st.nextToken();

                        // Handle the escape character in front of the closing delimiter
                        if (tok.equals("\\")) {
                            // A backslash before the closing brace is dropped; "{a\}" still binds
                            // path "a".
                            if (st.hasMoreTokens()) {
                                tok = st.nextToken();
                            }
                        }

                        // If the query ends right after that backslash, tok is still "\\" and the
                        // message reports it.
                        if (!tok.equals("}")) {
                            throw new Exception("Expecting close delimiter '}' but found: '" + tok + "'");
                        }

                        // Handle the escape character in front of the closing delimiter
                        if (lastWasEscape) {
                            // Write out the close delimiter that was escaped since its not
                            // meant to be treated as a bound path terminator
                            addPart(parts, new StringOrPath("}", false));
                        }

                        lastWasEscape = false;
                    } else {
                        throw new Exception("Opening delimiter '{' without closing delimiter '}'");
                    }

                } else {
                    throw new Exception("Opening delimiter '{' without closing delimiter '}'");
                }
            } else {
                // Unless the character we got this time around means we need to write out the
                // string we skipped last time around, add this token as a new string
                if (lastWasEscape) {
                    // This time we got a character and last time we saw an escape.  If
                    // the escape was meant to escape something, we already wrote it out
                    // as part of either the bound path case or the generic token case.
                    // We only get this far if the escape wasn't escaping something, so
                    // we need to write the escape character out as part of this token
                    addPart(parts, new StringOrPath("\\", false));
                }

                // If this escape token matches and we need to keep looping...
                if (tok.equals("\\")) {
                    lastWasEscape = true;
                } else {
                    lastWasEscape = false;

                    // plain text token
                    addPart(parts, new StringOrPath(tok, false));
                }
            }
        }

        // Handle the case where the escape character was the last in the query string
        if (lastWasEscape) {
            // A trailing lone backslash is kept as text, so "a\" gives "a\".
            addPart(parts, new StringOrPath("\\", false));
        }

        return parts.toArray(new StringOrPath[parts.size()]);
    }

    /**
     * Parses a string into bound paths and non-paths. The input string can contain any number of bound paths,
     * each contained within a pair of braces {}. Any braces that aren't part of a bound path pair must be
     * untouched in the returned string.
     *
     * @param query
     *            the input string
     * @return the bound paths and non-path strings that were found within the input string
     */
    protected static StringOrPath[] parseQueryWithBoundPathsNoEscape(String query) throws Exception {
        List<StringOrPath> parts = new ArrayList<>();

        // Unbalanced braces throw: "{" with no close fails, but a lone "}" is kept as text, and
        // "{}" makes "}" the path and then fails.
        StringTokenizer st = new StringTokenizer(query, "{}", true);

        String tok;
        while (st.hasMoreTokens()) {
            tok = st.nextToken();
            if (tok.equals("{")) {
                // open delimiter
                if (st.hasMoreTokens()) {
                    tok = st.nextToken();
                    // Plain adds with no merging, so consecutive text tokens stay as separate
                    // parts.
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
                // string
                parts.add(new StringOrPath(tok, false));
            }
        }

        return parts.toArray(new StringOrPath[parts.size()]);
    }


    protected static class StringOrPath {
        String s;
        boolean path;

        public StringOrPath(String s, boolean path) {
            this.s = s;
            this.path = path;
        }

        public boolean isPath() {
            return path;
        }

        public String getString() {
            return s;
        }

        /**
         * Merges only when both parts are text; this part is changed in place and the return value
         * says whether it took p.
         */
        public boolean collapse(StringOrPath p) {
            if (!path && !p.path) {
                s += p.getString();
                return true;
            }
            return false;
        }

        @Override
        public String toString() {
            return s;
        }

        @Override
        public boolean equals(final Object obj) {
            if (!(obj instanceof StringOrPath)) {
                return false;
            }
            final StringOrPath castObj = (StringOrPath) obj;
            return Objects.equals(s, castObj.s) && path == castObj.path;
        }

        @Override
        public int hashCode() {
            return Objects.hash(s, path);
        }

        public static StringOrPath string(final String string) {
            return new StringOrPath(string, false);
        }

        public static StringOrPath path(final String string) {
            return new StringOrPath(string, true);
        }
    }
}
