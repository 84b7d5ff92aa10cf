/*
 * Builds the value for each production a Java CUP LR parser reduces while reading an expression.
 * The owning ELParser calls CUP$ELParser$do_action with the production number, and the matching
 * case reads the right-hand-side symbols from the parse stack. It then builds an Expression node,
 * an argument list or the final result, and wraps it in a java_cup Symbol that spans from the
 * first consumed symbol to the last. Leaf cases build constants, or ask the parser's binder for
 * bound and function expressions, so the binder is state shared with ELParser. Argument lists grow
 * bottom-up in a mutable ArrayList that later reductions append to, and the start reduction ends
 * parsing by calling done_parsing on the parser passed in.
 */
package com.garvozo.ignition.common.expressions.parsing;

import com.garvozo.ignition.common.expressions.ArithmeticExpression;
import com.garvozo.ignition.common.expressions.BitwiseExpression;
import com.garvozo.ignition.common.expressions.BitwiseNot;
import com.garvozo.ignition.common.expressions.ComparisonExpression;
import com.garvozo.ignition.common.expressions.ConstantExpression;
import com.garvozo.ignition.common.expressions.EqualityExpression;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.FunctionExpression;
import com.garvozo.ignition.common.expressions.LikeExpression;
import com.garvozo.ignition.common.expressions.LogicalExpression;
import com.garvozo.ignition.common.expressions.NotExpression;
import com.garvozo.ignition.common.expressions.SubscriptExpression;
import com.garvozo.ignition.common.expressions.UMinusExpression;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import java_cup.runtime.Symbol;
import java_cup.runtime.lr_parser;

/**
 * Keeps a back-reference to one ELParser so actions can reach its binder, debug flag and scanner;
 * apart from that reference and the static empty list, an instance holds no state between
 * reductions.
 */
class CUP$ELParser$actions {

    /**
     * Raw list of initial capacity zero that case 35 returns for every empty argument list.
     * Because it is static, each empty-list reduction in every parser instance hands out this same
     * object, so anything that added to it would change the arguments seen by all of them.
     */
    private static final ArrayList emptyList = new ArrayList(0);
    /**
     * Set once in the constructor and never replaced; cases 25 and 26 read its binder at each
     * reduction, and debug and getLine read its debug flag and scanner.
     */
    private final ELParser parser;

    protected void debug(String m) {
        // Prints nothing unless the parser's debug flag is on; when it is, the message goes to
        // standard output after a "Debug: " prefix.
        if (parser.getDebug()) {
            System.out.println("Debug: " + m);
        }
    }

    protected long getLine() {
        // Returns whatever getLine reports on the parser's scanner; the cast requires the scanner
        // installed in ELParser to be an ELLexer, otherwise a ClassCastException is thrown.
        return ((ELLexer) parser.getScanner()).getLine();
    }

    /* Constructor */
    CUP$ELParser$actions(ELParser parser) {
        // Only stores the reference, so the parser must already exist; nothing from it is captured
        // here, and the binder is looked up afresh in each reduction that needs it.
        this.parser = parser;
    }

    /* Runs the semantic action of the reduced production and returns the resulting symbol */
    public final Symbol CUP$ELParser$do_action(
        int act_num,
        lr_parser cupParser,
        Stack stack,
        int top
    )
        throws Exception {
        // act_num selects the production being reduced. The stack's element at index top is the
        // most recent symbol, so a production with n right-hand symbols reads them at top-(n-1)
        // through top; the parser, not this method, removes those symbols and pushes the returned
        // one. Each case builds its Symbol from a nonterminal id, the left position of the first
        // consumed symbol, the right position of the last, and the built value.
        switch (act_num) {
            // Three-symbol binary production: left operand at top-2, the operator token at top-1
            // (its value is not read), right operand at top. Cases 0 and 2 to 6 differ only in the
            // code 0 to 5 handed to ArithmeticExpression, which selects the operation inside that
            // class.
            case 0: {
                Expression result = null;
                int e1left = ((Symbol) stack.elementAt(top - 2)).left;
                int e1right = ((Symbol) stack.elementAt(top - 2)).right;
                // The cast assumes the symbol at this depth carries an Expression; any other value
                // type would fail here with a ClassCastException.
                Expression e1 = (Expression) ((Symbol) stack.elementAt(top - 2)).value;
                int e2left = ((Symbol) stack.elementAt(top - 0)).left;
                int e2right = ((Symbol) stack.elementAt(top - 0)).right;
                Expression e2 = (Expression) ((Symbol) stack.elementAt(top - 0)).value;
                result = new ArithmeticExpression(e1, e2, 0);
                // Id 1 is used by every case that yields an Expression, so all expression forms
                // can stand as operands of one another. If e1 spans 4 to 9 and e2 spans 12 to 15,
                // the new symbol spans 4 to 15.
                Symbol sym = new Symbol(
                    1,
                    ((Symbol) stack.elementAt(top - 2)).left,
                    ((Symbol) stack.elementAt(top - 0)).right,
                    result
                );
                // The parser replaces the three consumed symbols with this one, so the operands
                // now live only inside the new node.
                return sym;
            }
            // Start production: the accepted expression sits one below the top, and the symbol on
            // top only extends the span. The result is typed Object because it becomes the parse
            // result rather than an operand.
            case 1: {
                Object result = null;
                int start_valleft = ((Symbol) stack.elementAt(top - 1)).left;
                int start_valright = ((Symbol) stack.elementAt(top - 1)).right;
                Expression start_val = (Expression) ((Symbol) stack.elementAt(top - 1)).value;
                result = start_val;
                // Id 0 appears only in this case, unlike the ids 1 to 3 shared by the other cases.
                Symbol sym = new Symbol(
                    0,
                    ((Symbol) stack.elementAt(top - 1)).left,
                    ((Symbol) stack.elementAt(top - 0)).right,
                    result
                );
                // Tells the driving parser to stop after this reduction; it is called on
                // cupParser, the parser passed in, rather than on the stored field, and the
                // returned symbol still carries start_val for the caller to read.
                cupParser.done_parsing();
                return sym;
            }
            case 2: {
                Expression result = null;
                int e1left = ((Symbol) stack.elementAt(top - 2)).left;
                int e1right = ((Symbol) stack.elementAt(top - 2)).right;
                Expression e1 = (Expression) ((Symbol) stack.elementAt(top - 2)).value;
                int e2left = ((Symbol) stack.elementAt(top - 0)).left;
                int e2right = ((Symbol) stack.elementAt(top - 0)).right;
                Expression e2 = (Expression) ((Symbol) stack.elementAt(top - 0)).value;
                result = new ArithmeticExpression(e1, e2, 1);
                Symbol sym = new Symbol(
                    1,
                    ((Symbol) stack.elementAt(top - 2)).left,
                    ((Symbol) stack.elementAt(top - 0)).right,
                    result
                );
                return sym;
            }
            case 3: {
                Expression result = null;
                int e1left = ((Symbol) stack.elementAt(top - 2)).left;
                int e1right = ((Symbol) stack.elementAt(top - 2)).right;
                Expression e1 = (Expression) ((Symbol) stack.elementAt(top - 2)).value;
                int e2left = ((Symbol) stack.elementAt(top - 0)).left;
                int e2right = ((Symbol) stack.elementAt(top - 0)).right;
                Expression e2 = (Expression) ((Symbol) stack.elementAt(top - 0)).value;
                result = new ArithmeticExpression(e1, e2, 2);
                Symbol sym = new Symbol(
                    1,
                    ((Symbol) stack.elementAt(top - 2)).left,
                    ((Symbol) stack.elementAt(top - 0)).right,
                    result
                );
                return sym;
            }
            case 4: {
                Expression result = null;
                int e1left = ((Symbol) stack.elementAt(top - 2)).left;
                int e1right = ((Symbol) stack.elementAt(top - 2)).right;
                Expression e1 = (Expression) ((Symbol) stack.elementAt(top - 2)).value;
                int e2left = ((Symbol) stack.elementAt(top - 0)).left;
                int e2right = ((Symbol) stack.elementAt(top - 0)).right;
                Expression e2 = (Expression) ((Symbol) stack.elementAt(top - 0)).value;
                result = new ArithmeticExpression(e1, e2, 3);
                Symbol sym = new Symbol(
                    1,
                    ((Symbol) stack.elementAt(top - 2)).left,
                    ((Symbol) stack.elementAt(top - 0)).right,
                    result
                );
                return sym;
            }
            case 5: {
                Expression result = null;
                int e1left = ((Symbol) stack.elementAt(top - 2)).left;
                int e1right = ((Symbol) stack.elementAt(top - 2)).right;
                Expression e1 = (Expression) ((Symbol) stack.elementAt(top - 2)).value;
                int e2left = ((Symbol) stack.elementAt(top - 0)).left;
                int e2right = ((Symbol) stack.elementAt(top - 0)).right;
                Expression e2 = (Expression) ((Symbol) stack.elementAt(top - 0)).value;
                result = new ArithmeticExpression(e1, e2, 4);
                Symbol sym = new Symbol(
                    1,
                    ((Symbol) stack.elementAt(top - 2)).left,
                    ((Symbol) stack.elementAt(top - 0)).right,
                    result
                );
                return sym;
            }
            case 6: {
                Expression result = null;
                int e1left = ((Symbol) stack.elementAt(top - 2)).left;
                int e1right = ((Symbol) stack.elementAt(top - 2)).right;
                Expression e1 = (Expression) ((Symbol) stack.elementAt(top - 2)).value;
                int e2left = ((Symbol) stack.elementAt(top - 0)).left;
                int e2right = ((Symbol) stack.elementAt(top - 0)).right;
                Expression e2 = (Expression) ((Symbol) stack.elementAt(top - 0)).value;
                result = new ArithmeticExpression(e1, e2, 5);
                Symbol sym = new Symbol(
                    1,
                    ((Symbol) stack.elementAt(top - 2)).left,
                    ((Symbol) stack.elementAt(top - 0)).right,
                    result
                );
                return sym;
            }
            // Cases 7 to 11 reuse the binary layout for BitwiseExpression, but their codes run 4,
            // 3, 2, 5, 6 in case order rather than ascending. The code cannot be worked out from
            // the case number when productions are added or reordered.
            case 7: {
                Expression result = null;
                int e1left = ((Symbol) stack.elementAt(top - 2)).left;
                int e1right = ((Symbol) stack.elementAt(top - 2)).right;
                Expression e1 = (Expression) ((Symbol) stack.elementAt(top - 2)).value;
                int e2left = ((Symbol) stack.elementAt(top - 0)).left;
                int e2right = ((Symbol) stack.elementAt(top - 0)).right;
                Expression e2 = (Expression) ((Symbol) stack.elementAt(top - 0)).value;
                result = new BitwiseExpression(e1, e2, 4);
                Symbol sym = new Symbol(
                    1,
                    ((Symbol) stack.elementAt(top - 2)).left,
                    ((Symbol) stack.elementAt(top - 0)).right,
                    result
                );
                return sym;
            }
            case 8: {
                Expression result = null;
                int e1left = ((Symbol) stack.elementAt(top - 2)).left;
                int e1right = ((Symbol) stack.elementAt(top - 2)).right;
                Expression e1 = (Expression) ((Symbol) stack.elementAt(top - 2)).value;
                int e2left = ((Symbol) stack.elementAt(top - 0)).left;
                int e2right = ((Symbol) stack.elementAt(top - 0)).right;
                Expression e2 = (Expression) ((Symbol) stack.elementAt(top - 0)).value;
                result = new BitwiseExpression(e1, e2, 3);
                Symbol sym = new Symbol(
                    1,
                    ((Symbol) stack.elementAt(top - 2)).left,
                    ((Symbol) stack.elementAt(top - 0)).right,
                    result
                );
                return sym;
            }
            case 9: {
                Expression result = null;
                int e1left = ((Symbol) stack.elementAt(top - 2)).left;
                int e1right = ((Symbol) stack.elementAt(top - 2)).right;
                Expression e1 = (Expression) ((Symbol) stack.elementAt(top - 2)).value;
                int e2left = ((Symbol) stack.elementAt(top - 0)).left;
                int e2right = ((Symbol) stack.elementAt(top - 0)).right;
                Expression e2 = (Expression) ((Symbol) stack.elementAt(top - 0)).value;
                result = new BitwiseExpression(e1, e2, 2);
                Symbol sym = new Symbol(
                    1,
                    ((Symbol) stack.elementAt(top - 2)).left,
                    ((Symbol) stack.elementAt(top - 0)).right,
                    result
                );
                return sym;
            }
            case 10: {
                Expression result = null;
                int e1left = ((Symbol) stack.elementAt(top - 2)).left;
                int e1right = ((Symbol) stack.elementAt(top - 2)).right;
                Expression e1 = (Expression) ((Symbol) stack.elementAt(top - 2)).value;
                int e2left = ((Symbol) stack.elementAt(top - 0)).left;
                int e2right = ((Symbol) stack.elementAt(top - 0)).right;
                Expression e2 = (Expression) ((Symbol) stack.elementAt(top - 0)).value;
                result = new BitwiseExpression(e1, e2, 5);
                Symbol sym = new Symbol(
                    1,
                    ((Symbol) stack.elementAt(top - 2)).left,
                    ((Symbol) stack.elementAt(top - 0)).right,
                    result
                );
                return sym;
            }
            case 11: {
                Expression result = null;
                int e1left = ((Symbol) stack.elementAt(top - 2)).left;
                int e1right = ((Symbol) stack.elementAt(top - 2)).right;
                Expression e1 = (Expression) ((Symbol) stack.elementAt(top - 2)).value;
                int e2left = ((Symbol) stack.elementAt(top - 0)).left;
                int e2right = ((Symbol) stack.elementAt(top - 0)).right;
                Expression e2 = (Expression) ((Symbol) stack.elementAt(top - 0)).value;
                result = new BitwiseExpression(e1, e2, 6);
                Symbol sym = new Symbol(
                    1,
                    ((Symbol) stack.elementAt(top - 2)).left,
                    ((Symbol) stack.elementAt(top - 0)).right,
                    result
                );
                return sym;
            }
            // Two-symbol prefix production: the operator token at top-1 is not read but supplies
            // the left edge of the span, and the operand at top is wrapped. Cases 13 and 14 follow
            // the same layout with BitwiseNot and NotExpression; for an operator at 3 and an
            // operand ending at 8, the node spans 3 to 8.
            case 12: {
                Expression result = null;
                int e1left = ((Symbol) stack.elementAt(top - 0)).left;
                int e1right = ((Symbol) stack.elementAt(top - 0)).right;
                Expression e1 = (Expression) ((Symbol) stack.elementAt(top - 0)).value;
                result = new UMinusExpression(e1);
                Symbol sym = new Symbol(
                    1,
                    ((Symbol) stack.elementAt(top - 1)).left,
                    ((Symbol) stack.elementAt(top - 0)).right,
                    result
                );
                return sym;
            }
            case 13: {
                Expression result = null;
                int e1left = ((Symbol) stack.elementAt(top - 0)).left;
                int e1right = ((Symbol) stack.elementAt(top - 0)).right;
                Expression e1 = (Expression) ((Symbol) stack.elementAt(top - 0)).value;
                result = new BitwiseNot(e1);
                Symbol sym = new Symbol(
                    1,
                    ((Symbol) stack.elementAt(top - 1)).left,
                    ((Symbol) stack.elementAt(top - 0)).right,
                    result
                );
                return sym;
            }
            case 14: {
                Expression result = null;
                int e1left = ((Symbol) stack.elementAt(top - 0)).left;
                int e1right = ((Symbol) stack.elementAt(top - 0)).right;
                Expression e1 = (Expression) ((Symbol) stack.elementAt(top - 0)).value;
                result = new NotExpression(e1);
                Symbol sym = new Symbol(
                    1,
                    ((Symbol) stack.elementAt(top - 1)).left,
                    ((Symbol) stack.elementAt(top - 0)).right,
                    result
                );
                return sym;
            }
            // Three-symbol production with the inner expression in the middle. No new node is
            // created, so this grouping leaves no trace in the tree; only the span widens to take
            // in the tokens on either side.
            case 15: {
                Expression result = null;
                int e1left = ((Symbol) stack.elementAt(top - 1)).left;
                int e1right = ((Symbol) stack.elementAt(top - 1)).right;
                Expression e1 = (Expression) ((Symbol) stack.elementAt(top - 1)).value;
                result = e1;
                Symbol sym = new Symbol(
                    1,
                    ((Symbol) stack.elementAt(top - 2)).left,
                    ((Symbol) stack.elementAt(top - 0)).right,
                    result
                );
                return sym;
            }
            // Cases 16 and 17 pass EqualityExpression codes 0 and 1; case 18 uses the same
            // three-symbol layout for LikeExpression, whose constructor takes no code.
            case 16: {
                Expression result = null;
                int e1left = ((Symbol) stack.elementAt(top - 2)).left;
                int e1right = ((Symbol) stack.elementAt(top - 2)).right;
                Expression e1 = (Expression) ((Symbol) stack.elementAt(top - 2)).value;
                int e2left = ((Symbol) stack.elementAt(top - 0)).left;
                int e2right = ((Symbol) stack.elementAt(top - 0)).right;
                Expression e2 = (Expression) ((Symbol) stack.elementAt(top - 0)).value;
                result = new EqualityExpression(e1, e2, 0);
                Symbol sym = new Symbol(
                    1,
                    ((Symbol) stack.elementAt(top - 2)).left,
                    ((Symbol) stack.elementAt(top - 0)).right,
                    result
                );
                return sym;
            }
            case 17: {
                Expression result = null;
                int e1left = ((Symbol) stack.elementAt(top - 2)).left;
                int e1right = ((Symbol) stack.elementAt(top - 2)).right;
                Expression e1 = (Expression) ((Symbol) stack.elementAt(top - 2)).value;
                int e2left = ((Symbol) stack.elementAt(top - 0)).left;
                int e2right = ((Symbol) stack.elementAt(top - 0)).right;
                Expression e2 = (Expression) ((Symbol) stack.elementAt(top - 0)).value;
                result = new EqualityExpression(e1, e2, 1);
                Symbol sym = new Symbol(
                    1,
                    ((Symbol) stack.elementAt(top - 2)).left,
                    ((Symbol) stack.elementAt(top - 0)).right,
                    result
                );
                return sym;
            }
            case 18: {
                Expression result = null;
                int e1left = ((Symbol) stack.elementAt(top - 2)).left;
                int e1right = ((Symbol) stack.elementAt(top - 2)).right;
                Expression e1 = (Expression) ((Symbol) stack.elementAt(top - 2)).value;
                int e2left = ((Symbol) stack.elementAt(top - 0)).left;
                int e2right = ((Symbol) stack.elementAt(top - 0)).right;
                Expression e2 = (Expression) ((Symbol) stack.elementAt(top - 0)).value;
                result = new LikeExpression(e1, e2);
                Symbol sym = new Symbol(
                    1,
                    ((Symbol) stack.elementAt(top - 2)).left,
                    ((Symbol) stack.elementAt(top - 0)).right,
                    result
                );
                return sym;
            }
            // Cases 19 to 22 pass ComparisonExpression codes 0 to 3 in case order, with the same
            // operand positions as the arithmetic cases.
            case 19: {
                Expression result = null;
                int e1left = ((Symbol) stack.elementAt(top - 2)).left;
                int e1right = ((Symbol) stack.elementAt(top - 2)).right;
                Expression e1 = (Expression) ((Symbol) stack.elementAt(top - 2)).value;
                int e2left = ((Symbol) stack.elementAt(top - 0)).left;
                int e2right = ((Symbol) stack.elementAt(top - 0)).right;
                Expression e2 = (Expression) ((Symbol) stack.elementAt(top - 0)).value;
                result = new ComparisonExpression(e1, e2, 0);
                Symbol sym = new Symbol(
                    1,
                    ((Symbol) stack.elementAt(top - 2)).left,
                    ((Symbol) stack.elementAt(top - 0)).right,
                    result
                );
                return sym;
            }
            case 20: {
                Expression result = null;
                int e1left = ((Symbol) stack.elementAt(top - 2)).left;
                int e1right = ((Symbol) stack.elementAt(top - 2)).right;
                Expression e1 = (Expression) ((Symbol) stack.elementAt(top - 2)).value;
                int e2left = ((Symbol) stack.elementAt(top - 0)).left;
                int e2right = ((Symbol) stack.elementAt(top - 0)).right;
                Expression e2 = (Expression) ((Symbol) stack.elementAt(top - 0)).value;
                result = new ComparisonExpression(e1, e2, 1);
                Symbol sym = new Symbol(
                    1,
                    ((Symbol) stack.elementAt(top - 2)).left,
                    ((Symbol) stack.elementAt(top - 0)).right,
                    result
                );
                return sym;
            }
            case 21: {
                Expression result = null;
                int e1left = ((Symbol) stack.elementAt(top - 2)).left;
                int e1right = ((Symbol) stack.elementAt(top - 2)).right;
                Expression e1 = (Expression) ((Symbol) stack.elementAt(top - 2)).value;
                int e2left = ((Symbol) stack.elementAt(top - 0)).left;
                int e2right = ((Symbol) stack.elementAt(top - 0)).right;
                Expression e2 = (Expression) ((Symbol) stack.elementAt(top - 0)).value;
                result = new ComparisonExpression(e1, e2, 2);
                Symbol sym = new Symbol(
                    1,
                    ((Symbol) stack.elementAt(top - 2)).left,
                    ((Symbol) stack.elementAt(top - 0)).right,
                    result
                );
                return sym;
            }
            case 22: {
                Expression result = null;
                int e1left = ((Symbol) stack.elementAt(top - 2)).left;
                int e1right = ((Symbol) stack.elementAt(top - 2)).right;
                Expression e1 = (Expression) ((Symbol) stack.elementAt(top - 2)).value;
                int e2left = ((Symbol) stack.elementAt(top - 0)).left;
                int e2right = ((Symbol) stack.elementAt(top - 0)).right;
                Expression e2 = (Expression) ((Symbol) stack.elementAt(top - 0)).value;
                result = new ComparisonExpression(e1, e2, 3);
                Symbol sym = new Symbol(
                    1,
                    ((Symbol) stack.elementAt(top - 2)).left,
                    ((Symbol) stack.elementAt(top - 0)).right,
                    result
                );
                return sym;
            }
            // Cases 23 and 24 pass LogicalExpression codes 3 and 2, in that order; as elsewhere,
            // only the code separates the two productions.
            case 23: {
                Expression result = null;
                int e1left = ((Symbol) stack.elementAt(top - 2)).left;
                int e1right = ((Symbol) stack.elementAt(top - 2)).right;
                Expression e1 = (Expression) ((Symbol) stack.elementAt(top - 2)).value;
                int e2left = ((Symbol) stack.elementAt(top - 0)).left;
                int e2right = ((Symbol) stack.elementAt(top - 0)).right;
                Expression e2 = (Expression) ((Symbol) stack.elementAt(top - 0)).value;
                result = new LogicalExpression(e1, e2, 3);
                Symbol sym = new Symbol(
                    1,
                    ((Symbol) stack.elementAt(top - 2)).left,
                    ((Symbol) stack.elementAt(top - 0)).right,
                    result
                );
                return sym;
            }
            case 24: {
                Expression result = null;
                int e1left = ((Symbol) stack.elementAt(top - 2)).left;
                int e1right = ((Symbol) stack.elementAt(top - 2)).right;
                Expression e1 = (Expression) ((Symbol) stack.elementAt(top - 2)).value;
                int e2left = ((Symbol) stack.elementAt(top - 0)).left;
                int e2right = ((Symbol) stack.elementAt(top - 0)).right;
                Expression e2 = (Expression) ((Symbol) stack.elementAt(top - 0)).value;
                result = new LogicalExpression(e1, e2, 2);
                Symbol sym = new Symbol(
                    1,
                    ((Symbol) stack.elementAt(top - 2)).left,
                    ((Symbol) stack.elementAt(top - 0)).right,
                    result
                );
                return sym;
            }
            // Four-symbol call production: the identifier string is at top-3 and the argument list
            // at top-1, and the tokens between and after them are not read. When no arguments were
            // given, the list may be the shared emptyList from case 35.
            case 25: {
                Expression result = null;
                int idleft = ((Symbol) stack.elementAt(top - 3)).left;
                int idright = ((Symbol) stack.elementAt(top - 3)).right;
                String id = (String) ((Symbol) stack.elementAt(top - 3)).value;
                int listleft = ((Symbol) stack.elementAt(top - 1)).left;
                int listright = ((Symbol) stack.elementAt(top - 1)).right;
                List list = (List) ((Symbol) stack.elementAt(top - 1)).value;
                // The binder is fetched from the parser at reduction time, and FunctionExpression
                // receives the list object itself; this code makes no copy of it.
                result = new FunctionExpression(parser.getBinder(), id, list);
                Symbol sym = new Symbol(
                    1,
                    ((Symbol) stack.elementAt(top - 3)).left,
                    ((Symbol) stack.elementAt(top - 0)).right,
                    result
                );
                return sym;
            }
            // Single-symbol production. The path string from the lexer becomes an Expression
            // entirely through the binder, so the node type and lookup rules come from
            // createBoundExpression, not from this class.
            case 26: {
                Expression result = null;
                int pathleft = ((Symbol) stack.elementAt(top - 0)).left;
                int pathright = ((Symbol) stack.elementAt(top - 0)).right;
                String path = (String) ((Symbol) stack.elementAt(top - 0)).value;
                result = parser.getBinder().createBoundExpression(path);
                Symbol sym = new Symbol(
                    1,
                    ((Symbol) stack.elementAt(top - 0)).left,
                    ((Symbol) stack.elementAt(top - 0)).right,
                    result
                );
                return sym;
            }
            // Cases 27 to 30 wrap a lexer-supplied literal in a ConstantExpression. The cast fixes
            // the value type per production (Long, Double, String, Boolean), so a token carrying
            // another type fails here with a ClassCastException.
            case 27: {
                Expression result = null;
                int literalleft = ((Symbol) stack.elementAt(top - 0)).left;
                int literalright = ((Symbol) stack.elementAt(top - 0)).right;
                Long literal = (Long) ((Symbol) stack.elementAt(top - 0)).value;
                result = new ConstantExpression(literal);
                Symbol sym = new Symbol(
                    1,
                    ((Symbol) stack.elementAt(top - 0)).left,
                    ((Symbol) stack.elementAt(top - 0)).right,
                    result
                );
                return sym;
            }
            case 28: {
                Expression result = null;
                int literalleft = ((Symbol) stack.elementAt(top - 0)).left;
                int literalright = ((Symbol) stack.elementAt(top - 0)).right;
                Double literal = (Double) ((Symbol) stack.elementAt(top - 0)).value;
                result = new ConstantExpression(literal);
                Symbol sym = new Symbol(
                    1,
                    ((Symbol) stack.elementAt(top - 0)).left,
                    ((Symbol) stack.elementAt(top - 0)).right,
                    result
                );
                return sym;
            }
            case 29: {
                Expression result = null;
                int literalleft = ((Symbol) stack.elementAt(top - 0)).left;
                int literalright = ((Symbol) stack.elementAt(top - 0)).right;
                String literal = (String) ((Symbol) stack.elementAt(top - 0)).value;
                result = new ConstantExpression(literal);
                Symbol sym = new Symbol(
                    1,
                    ((Symbol) stack.elementAt(top - 0)).left,
                    ((Symbol) stack.elementAt(top - 0)).right,
                    result
                );
                return sym;
            }
            case 30: {
                Expression result = null;
                int literalleft = ((Symbol) stack.elementAt(top - 0)).left;
                int literalright = ((Symbol) stack.elementAt(top - 0)).right;
                Boolean literal = (Boolean) ((Symbol) stack.elementAt(top - 0)).value;
                result = new ConstantExpression(literal);
                Symbol sym = new Symbol(
                    1,
                    ((Symbol) stack.elementAt(top - 0)).left,
                    ((Symbol) stack.elementAt(top - 0)).right,
                    result
                );
                return sym;
            }
            // Reads no symbol value: the token at top only provides the span, and the constant
            // holds null.
            case 31: {
                Expression result = null;
                result = new ConstantExpression(null);
                Symbol sym = new Symbol(
                    1,
                    ((Symbol) stack.elementAt(top - 0)).left,
                    ((Symbol) stack.elementAt(top - 0)).right,
                    result
                );
                return sym;
            }
            // Four-symbol subscript: base expression at top-3 and index at top-1. The span runs
            // from the base to the token on top.
            case 32: {
                Expression result = null;
                int e1left = ((Symbol) stack.elementAt(top - 3)).left;
                int e1right = ((Symbol) stack.elementAt(top - 3)).right;
                Expression e1 = (Expression) ((Symbol) stack.elementAt(top - 3)).value;
                int sub1left = ((Symbol) stack.elementAt(top - 1)).left;
                int sub1right = ((Symbol) stack.elementAt(top - 1)).right;
                Expression sub1 = (Expression) ((Symbol) stack.elementAt(top - 1)).value;
                result = new SubscriptExpression(e1, sub1);
                Symbol sym = new Symbol(
                    1,
                    ((Symbol) stack.elementAt(top - 3)).left,
                    ((Symbol) stack.elementAt(top - 0)).right,
                    result
                );
                return sym;
            }
            // Six-symbol form with the base at top-5 and two index expressions at top-3 and top-1.
            // The choice between the two- and three-argument SubscriptExpression constructors is
            // what keeps this form apart from case 32.
            case 33: {
                Expression result = null;
                int e1left = ((Symbol) stack.elementAt(top - 5)).left;
                int e1right = ((Symbol) stack.elementAt(top - 5)).right;
                Expression e1 = (Expression) ((Symbol) stack.elementAt(top - 5)).value;
                int sub1left = ((Symbol) stack.elementAt(top - 3)).left;
                int sub1right = ((Symbol) stack.elementAt(top - 3)).right;
                Expression sub1 = (Expression) ((Symbol) stack.elementAt(top - 3)).value;
                int sub2left = ((Symbol) stack.elementAt(top - 1)).left;
                int sub2right = ((Symbol) stack.elementAt(top - 1)).right;
                Expression sub2 = (Expression) ((Symbol) stack.elementAt(top - 1)).value;
                result = new SubscriptExpression(e1, sub1, sub2);
                Symbol sym = new Symbol(
                    1,
                    ((Symbol) stack.elementAt(top - 5)).left,
                    ((Symbol) stack.elementAt(top - 0)).right,
                    result
                );
                return sym;
            }
            // Passes a list already built under id 3 through as id 2. The same list object is
            // returned, not copied, so later appends to it would show through both symbols.
            case 34: {
                List result = null;
                int clleft = ((Symbol) stack.elementAt(top - 0)).left;
                int clright = ((Symbol) stack.elementAt(top - 0)).right;
                List cl = (List) ((Symbol) stack.elementAt(top - 0)).value;
                result = cl;
                Symbol sym = new Symbol(
                    2,
                    ((Symbol) stack.elementAt(top - 0)).left,
                    ((Symbol) stack.elementAt(top - 0)).right,
                    result
                );
                return sym;
            }
            // Empty production: nothing is consumed, so top is the symbol already below it. Both
            // ends of the span are that symbol's right position, giving a zero-width span just
            // after it, for example 7 to 7 when it ends at 7.
            case 35: {
                List result = null;
                result = emptyList;
                Symbol sym = new Symbol(
                    2,
                    ((Symbol) stack.elementAt(top - 0)).right,
                    ((Symbol) stack.elementAt(top - 0)).right,
                    result
                );
                return sym;
            }
            // Left-recursive append: the list so far is at top-2, the new element at top, and the
            // symbol between them is not read. For arguments a, b, c, case 37 runs once to make
            // [a], then this case runs twice, giving [a, b] and then [a, b, c] in source order.
            case 36: {
                List result = null;
                int listleft = ((Symbol) stack.elementAt(top - 2)).left;
                int listright = ((Symbol) stack.elementAt(top - 2)).right;
                List list = (List) ((Symbol) stack.elementAt(top - 2)).value;
                int eleft = ((Symbol) stack.elementAt(top - 0)).left;
                int eright = ((Symbol) stack.elementAt(top - 0)).right;
                Expression e = (Expression) ((Symbol) stack.elementAt(top - 0)).value;
                // The list is changed in place, so the consumed symbol and the returned one share
                // one list object rather than a fresh copy per element.
                list.add(e);
                result = list;
                Symbol sym = new Symbol(
                    3,
                    ((Symbol) stack.elementAt(top - 2)).left,
                    ((Symbol) stack.elementAt(top - 0)).right,
                    result
                );
                return sym;
            }
            // Starts a fresh ArrayList for the first element, so lists grown from here by case 36
            // are separate objects, distinct from the static emptyList.
            case 37: {
                List result = null;
                int eleft = ((Symbol) stack.elementAt(top - 0)).left;
                int eright = ((Symbol) stack.elementAt(top - 0)).right;
                Expression e = (Expression) ((Symbol) stack.elementAt(top - 0)).value;
                result = new ArrayList();
                result.add(e);
                Symbol sym = new Symbol(
                    3,
                    ((Symbol) stack.elementAt(top - 0)).left,
                    ((Symbol) stack.elementAt(top - 0)).right,
                    result
                );
                return sym;
            }

            // Reached for any act_num outside 0 to 37, which means the parse tables and this
            // switch disagree. The checked Exception propagates out of do_action to the parser.
            default:
                throw new Exception("Invalid action number found in internal parse table");

        }
    }
}
