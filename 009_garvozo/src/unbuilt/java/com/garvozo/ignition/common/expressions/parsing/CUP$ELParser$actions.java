/*
 * Turns each reduction of the expression grammar into an Expression tree node or an argument List.
 * The LR parser in java_cup.runtime calls CUP$ELParser$do_action with a production number and its
 * parse stack. The matching case reads the right-hand-side Symbols at fixed offsets below the top,
 * builds a value, and returns a new Symbol carrying that value, a nonterminal id, and a span from
 * the first symbol's left to the last symbol's right. Function names and paths are resolved
 * through the owning ELParser's binder, argument lists grow in one ArrayList per call, and
 * reducing action 1 ends the parse.
 */
package com.garvozo.ignition.common.expressions.parsing;

import com.garvozo.ignition.common.expressions.ArithmeticExpression;
import com.garvozo.ignition.common.expressions.BitwiseExpression;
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

/**
 * <p>
 * This class implements all of the semantic actions corresponding to
 * the productions given in the grammar.
 */


class CUP$ELParser$actions {
    /**
     * Constant empty list, shared by every empty argument list.
     **/
    private final static ArrayList emptyList = new ArrayList(0);
    /**
     * Reference back to the ELParser.
     **/
    private final ELParser parser;

    /**
     * Writes the message to standard output only while the owning parser's debug flag is on;
     * otherwise it does nothing and costs only the flag check.
     */
    protected void debug(String s) {
        if(parser.getDebug()) System.out.println("Debug: " + s);
    }

    /**
     * Reads the current line from the parser's scanner rather than from Symbol positions; the
     * scanner must be an ELLexer, since any other scanner type makes the cast throw
     * ClassCastException.
     */
    protected int getLine() {
        // Query the parser's scanner for the current line number.
        ELLexer lexer = (ELLexer)parser.getScanner();
        return lexer.getLine();
    }

    /**
     * Keeps the parser so the actions can reach its binder, debug flag and scanner; every one of
     * those uses dereferences it, so it must not be null.
     */
    CUP$ELParser$actions(ELParser parser) { this.parser=parser; }



  /**
   * Method with the semantic action routines.
   * @param CUP$ELParser$act_num assigned action number
   * @param CUP$ELParser$parser the parser object
   * @param CUP$ELParser$stack the parse stack
   * @param CUP$ELParser$top the top of the stack
   */
  public final java_cup.runtime.Symbol CUP$ELParser$do_action(
    int CUP$ELParser$act_num,
    java_cup.runtime.lr_parser CUP$ELParser$parser,
    java.util.Stack CUP$ELParser$stack,
    int CUP$ELParser$top)
    throws java.lang.Exception
    {
      /* Symbol object for return from actions */
      java_cup.runtime.Symbol CUP$ELParser$result;

      /* select the action based on the action number */
      switch (CUP$ELParser$act_num)
        {
          // Binary arithmetic reduction over three symbols: left operand, operator token, right
          // operand. The left operand sits at top-2 and the right at top. For example, with top =
          // 9, e1 is stack element 7, the operator is element 8 (its value is never read), and e2
          // is element 9. Cases 2 to 6 repeat this layout exactly and differ only in the operator
          // code.
          case 0:
            {
              Expression RESULT =null;
		// Each stack Symbol carries left, right and value; the left and right copies are taken for
		// every named symbol, but only the value feeds the node being built.
		int e1left = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).left;
		int e1right = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).right;
		// The cast relies on the symbol at top-2 holding an Expression; if the grammar placed some
		// other value there, the cast would throw ClassCastException during parsing.
		Expression e1 = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).value;
		int e2left = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).left;
		int e2right = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right;
		Expression e2 = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).value;
		// The code is stored as given; which operation it selects is decided inside
		// ArithmeticExpression, so this numbering and that class must agree.
		RESULT = new ArithmeticExpression(e1, e2, 0);
              // Nonterminal 1 is the id that every Expression-valued action returns. The span runs
              // from e1's left to e2's right, so the enclosing reduction sees the whole operation
              // as one symbol.
              CUP$ELParser$result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).left, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right, RESULT);
            }
          return CUP$ELParser$result;

          // Accepting reduction, and the only case that yields nonterminal 0. The finished
          // expression is one below the top, and the final symbol at top supplies only the right
          // edge of the span.
          case 1:
            {
              Object RESULT =null;
		int start_valleft = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-1)).left;
		int start_valright = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-1)).right;
		Expression start_val = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-1)).value;
		// The top expression is passed through unchanged as the value the parse returns.
		RESULT = start_val;
              CUP$ELParser$result = new java_cup.runtime.Symbol(0, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-1)).left, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right, RESULT);
            }
          /* ACCEPT */
          CUP$ELParser$parser.done_parsing();
          // done_parsing, called just above, makes the runtime end its parse loop after this
          // reduction, with this Symbol as the result.
          return CUP$ELParser$result;

          // Same three-symbol layout as case 0; ArithmeticExpression receives code 1.
          case 2:
            {
              Expression RESULT =null;
		int e1left = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).left;
		int e1right = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).right;
		Expression e1 = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).value;
		int e2left = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).left;
		int e2right = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right;
		Expression e2 = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).value;
		RESULT = new ArithmeticExpression(e1, e2, 1);
              CUP$ELParser$result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).left, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right, RESULT);
            }
          return CUP$ELParser$result;

          // Same layout as case 0, with operator code 2.
          case 3:
            {
              Expression RESULT =null;
		int e1left = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).left;
		int e1right = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).right;
		Expression e1 = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).value;
		int e2left = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).left;
		int e2right = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right;
		Expression e2 = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).value;
		RESULT = new ArithmeticExpression(e1, e2, 2);
              CUP$ELParser$result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).left, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right, RESULT);
            }
          return CUP$ELParser$result;

          // Same layout as case 0, with operator code 3.
          case 4:
            {
              Expression RESULT =null;
		int e1left = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).left;
		int e1right = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).right;
		Expression e1 = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).value;
		int e2left = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).left;
		int e2right = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right;
		Expression e2 = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).value;
		RESULT = new ArithmeticExpression(e1, e2, 3);
              CUP$ELParser$result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).left, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right, RESULT);
            }
          return CUP$ELParser$result;

          // Same layout as case 0, with operator code 4.
          case 5:
            {
              Expression RESULT =null;
		int e1left = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).left;
		int e1right = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).right;
		Expression e1 = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).value;
		int e2left = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).left;
		int e2right = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right;
		Expression e2 = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).value;
		RESULT = new ArithmeticExpression(e1, e2, 4);
              CUP$ELParser$result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).left, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right, RESULT);
            }
          return CUP$ELParser$result;

          // Same layout as case 0, with operator code 5, the last of the arithmetic codes.
          case 6:
            {
              Expression RESULT =null;
		int e1left = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).left;
		int e1right = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).right;
		Expression e1 = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).value;
		int e2left = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).left;
		int e2right = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right;
		Expression e2 = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).value;
		RESULT = new ArithmeticExpression(e1, e2, 5);
              CUP$ELParser$result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).left, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right, RESULT);
            }
          return CUP$ELParser$result;

          // Binary bitwise reduction with the same stack layout as case 0. The codes here are not
          // in case order: cases 7 to 11 pass 4, 3, 2, 5 and 6 in turn. Check BitwiseExpression
          // before renumbering either side.
          case 7:
            {
              Expression RESULT =null;
		int e1left = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).left;
		int e1right = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).right;
		Expression e1 = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).value;
		int e2left = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).left;
		int e2right = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right;
		Expression e2 = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).value;
		// BitwiseExpression interprets the code; this action only forwards it.
		RESULT = new BitwiseExpression(e1, e2, 4);
              CUP$ELParser$result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).left, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right, RESULT);
            }
          return CUP$ELParser$result;

          // Same layout as case 7; BitwiseExpression receives code 3.
          case 8:
            {
              Expression RESULT =null;
		int e1left = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).left;
		int e1right = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).right;
		Expression e1 = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).value;
		int e2left = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).left;
		int e2right = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right;
		Expression e2 = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).value;
		RESULT = new BitwiseExpression(e1, e2, 3);
              CUP$ELParser$result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).left, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right, RESULT);
            }
          return CUP$ELParser$result;

          // Same layout as case 7, with code 2.
          case 9:
            {
              Expression RESULT =null;
		int e1left = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).left;
		int e1right = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).right;
		Expression e1 = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).value;
		int e2left = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).left;
		int e2right = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right;
		Expression e2 = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).value;
		RESULT = new BitwiseExpression(e1, e2, 2);
              CUP$ELParser$result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).left, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right, RESULT);
            }
          return CUP$ELParser$result;

          // Same layout as case 7, with code 5.
          case 10:
            {
              Expression RESULT =null;
		int e1left = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).left;
		int e1right = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).right;
		Expression e1 = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).value;
		int e2left = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).left;
		int e2right = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right;
		Expression e2 = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).value;
		RESULT = new BitwiseExpression(e1, e2, 5);
              CUP$ELParser$result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).left, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right, RESULT);
            }
          return CUP$ELParser$result;

          // Same layout as case 7, with code 6.
          case 11:
            {
              Expression RESULT =null;
		int e1left = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).left;
		int e1right = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).right;
		Expression e1 = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).value;
		int e2left = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).left;
		int e2right = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right;
		Expression e2 = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).value;
		RESULT = new BitwiseExpression(e1, e2, 6);
              CUP$ELParser$result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).left, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right, RESULT);
            }
          return CUP$ELParser$result;

          // Unary prefix reduction over two symbols: the operator token at top-1 and the operand
          // at top. Only the operand's value is read.
          case 12:
            {
              Expression RESULT =null;
		int e1left = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).left;
		int e1right = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right;
		Expression e1 = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).value;
		RESULT = new UMinusExpression(e1);
              // The span starts at top-1's left rather than at the operand's left, so the node's
              // range includes the operator token.
              CUP$ELParser$result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-1)).left, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right, RESULT);
            }
          return CUP$ELParser$result;

          // Same two-symbol layout as case 12, but the operand is wrapped in a NotExpression
          // instead.
          case 13:
            {
              Expression RESULT =null;
		int e1left = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).left;
		int e1right = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right;
		Expression e1 = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).value;
		RESULT = new NotExpression(e1);
              CUP$ELParser$result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-1)).left, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right, RESULT);
            }
          return CUP$ELParser$result;

          // Grouping reduction over three symbols with the expression in the middle, at top-1. The
          // outer symbols at top-2 and top are not read for values.
          case 14:
            {
              Expression RESULT =null;
		int e1left = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-1)).left;
		int e1right = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-1)).right;
		Expression e1 = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-1)).value;
		 // The inner expression is returned as-is, so grouping adds no node to the tree.
		 RESULT = e1; 
              // Only the span changes: it widens to cover the outer symbols at top-2 and top.
              CUP$ELParser$result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).left, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right, RESULT);
            }
          return CUP$ELParser$result;

          // Equality reduction with the binary layout of case 0. Cases 15 and 16 pass codes 0 and
          // 1 to EqualityExpression, which decides what each means.
          case 15:
            {
              Expression RESULT =null;
		int e1left = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).left;
		int e1right = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).right;
		Expression e1 = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).value;
		int e2left = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).left;
		int e2right = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right;
		Expression e2 = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).value;
		RESULT = new EqualityExpression(e1, e2, 0);
              CUP$ELParser$result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).left, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right, RESULT);
            }
          return CUP$ELParser$result;

          // Same layout as case 15; EqualityExpression receives code 1.
          case 16:
            {
              Expression RESULT =null;
		int e1left = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).left;
		int e1right = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).right;
		Expression e1 = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).value;
		int e2left = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).left;
		int e2right = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right;
		Expression e2 = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).value;
		RESULT = new EqualityExpression(e1, e2, 1);
              CUP$ELParser$result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).left, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right, RESULT);
            }
          return CUP$ELParser$result;

          // LikeExpression takes the two operands in order and no operator code. The left operand
          // is at top-2 and the right at top.
          case 17:
            {
              Expression RESULT =null;
		int e1left = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).left;
		int e1right = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).right;
		Expression e1 = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).value;
		int e2left = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).left;
		int e2right = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right;
		Expression e2 = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).value;
		RESULT = new LikeExpression(e1, e2);
              CUP$ELParser$result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).left, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right, RESULT);
            }
          return CUP$ELParser$result;

          // Comparison reduction with the binary layout of case 0. Cases 18 to 21 pass codes 0 to
          // 3 in order to ComparisonExpression.
          case 18:
            {
              Expression RESULT =null;
		int e1left = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).left;
		int e1right = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).right;
		Expression e1 = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).value;
		int e2left = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).left;
		int e2right = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right;
		Expression e2 = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).value;
		RESULT = new ComparisonExpression(e1, e2, 0);
              CUP$ELParser$result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).left, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right, RESULT);
            }
          return CUP$ELParser$result;

          // Same layout as case 18, with comparison code 1.
          case 19:
            {
              Expression RESULT =null;
		int e1left = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).left;
		int e1right = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).right;
		Expression e1 = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).value;
		int e2left = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).left;
		int e2right = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right;
		Expression e2 = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).value;
		RESULT = new ComparisonExpression(e1, e2, 1);
              CUP$ELParser$result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).left, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right, RESULT);
            }
          return CUP$ELParser$result;

          // Same layout as case 18, with comparison code 2.
          case 20:
            {
              Expression RESULT =null;
		int e1left = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).left;
		int e1right = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).right;
		Expression e1 = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).value;
		int e2left = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).left;
		int e2right = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right;
		Expression e2 = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).value;
		RESULT = new ComparisonExpression(e1, e2, 2);
              CUP$ELParser$result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).left, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right, RESULT);
            }
          return CUP$ELParser$result;

          // Same layout as case 18, with comparison code 3.
          case 21:
            {
              Expression RESULT =null;
		int e1left = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).left;
		int e1right = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).right;
		Expression e1 = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).value;
		int e2left = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).left;
		int e2right = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right;
		Expression e2 = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).value;
		RESULT = new ComparisonExpression(e1, e2, 3);
              CUP$ELParser$result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).left, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right, RESULT);
            }
          return CUP$ELParser$result;

          // Logical reduction with the binary layout of case 0. Cases 22 and 23 pass codes 3 and
          // 2, in descending order, and LogicalExpression decides what each means.
          case 22:
            {
              Expression RESULT =null;
		int e1left = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).left;
		int e1right = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).right;
		Expression e1 = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).value;
		int e2left = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).left;
		int e2right = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right;
		Expression e2 = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).value;
		RESULT = new LogicalExpression(e1, e2, 3);
              CUP$ELParser$result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).left, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right, RESULT);
            }
          return CUP$ELParser$result;

          // Same layout as case 22, with logical code 2.
          case 23:
            {
              Expression RESULT =null;
		int e1left = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).left;
		int e1right = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).right;
		Expression e1 = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).value;
		int e2left = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).left;
		int e2right = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right;
		Expression e2 = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).value;
		RESULT = new LogicalExpression(e1, e2, 2);
              CUP$ELParser$result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).left, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right, RESULT);
            }
          return CUP$ELParser$result;

          // Function call reduction over four symbols: the name String at top-3, a symbol at top-2
          // that is not read, the argument List at top-1, and a closing symbol at top. The list
          // arrives as nonterminal 2, so it is either the shared emptyList from case 34 or a list
          // passed through case 33.
          case 24:
            {
              Expression RESULT =null;
		int idleft = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-3)).left;
		int idright = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-3)).right;
		String id = (String)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-3)).value;
		int listleft = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-1)).left;
		int listright = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-1)).right;
		List list = (List)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-1)).value;
		// getBinder is called while this reduction runs, so the node gets whatever binder the
		// parser holds at that moment, together with the name and the list object itself.
		RESULT = new FunctionExpression(parser.getBinder(), id, list);
              // The span runs from the name's left to the closing symbol's right, covering the
              // whole call.
              CUP$ELParser$result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-3)).left, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right, RESULT);
            }
          return CUP$ELParser$result;

          // Path reduction from a single token holding a String. No node class is chosen here: the
          // binder's createBoundExpression decides, and whatever it returns becomes this symbol's
          // value.
          case 25:
            {
              Expression RESULT =null;
		int pathleft = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).left;
		int pathright = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right;
		String path = (String)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).value;
		RESULT = parser.getBinder().createBoundExpression(path);
              // Both ends of the span come from the single token at top, since the production has
              // only one symbol.
              CUP$ELParser$result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).left, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right, RESULT);
            }
          return CUP$ELParser$result;

          // Literal reductions, cases 26 to 29, each wrap the token's value in a
          // ConstantExpression. The cast must match the object the lexer stored in the token, here
          // Integer; a mismatch throws ClassCastException during the parse.
          case 26:
            {
              Expression RESULT =null;
		int literalleft = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).left;
		int literalright = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right;
		Integer literal = (Integer)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).value;
		RESULT = new ConstantExpression(literal);
              CUP$ELParser$result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).left, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right, RESULT);
            }
          return CUP$ELParser$result;

          // Same as case 26, but the token value must be a Float.
          case 27:
            {
              Expression RESULT =null;
		int literalleft = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).left;
		int literalright = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right;
		Float literal = (Float)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).value;
		RESULT = new ConstantExpression(literal);
              CUP$ELParser$result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).left, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right, RESULT);
            }
          return CUP$ELParser$result;

          // Same as case 26, but the token value must be a String; it becomes the constant
          // unchanged.
          case 28:
            {
              Expression RESULT =null;
		int literalleft = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).left;
		int literalright = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right;
		String literal = (String)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).value;
		RESULT = new ConstantExpression(literal);
              CUP$ELParser$result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).left, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right, RESULT);
            }
          return CUP$ELParser$result;

          // Same as case 26, but the token value must be a Boolean.
          case 29:
            {
              Expression RESULT =null;
		int literalleft = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).left;
		int literalright = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right;
		Boolean literal = (Boolean)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).value;
		RESULT = new ConstantExpression(literal);
              CUP$ELParser$result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).left, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right, RESULT);
            }
          return CUP$ELParser$result;

          // Null literal: no value is read from the stack, and the constant holds null.
          case 30:
            {
              Expression RESULT =null;
		RESULT = new ConstantExpression(null);
              // The token at top supplies only the span.
              CUP$ELParser$result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).left, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right, RESULT);
            }
          return CUP$ELParser$result;

          // Single-index subscript over four symbols: the target at top-3, an opening symbol at
          // top-2, the index at top-1 and a closing symbol at top. For example, with top = 12, e1
          // is element 9 and sub1 is element 11.
          case 31:
            {
              Expression RESULT =null;
		int e1left = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-3)).left;
		int e1right = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-3)).right;
		Expression e1 = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-3)).value;
		int sub1left = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-1)).left;
		int sub1right = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-1)).right;
		Expression sub1 = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-1)).value;
		// Uses the two-argument SubscriptExpression constructor; case 32 uses the three-argument
		// form for two indices.
		RESULT = new SubscriptExpression(e1, sub1);
              CUP$ELParser$result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-3)).left, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right, RESULT);
            }
          return CUP$ELParser$result;

          // Two-index subscript over six symbols: the target at top-5, the first index at top-3
          // and the second at top-1. The symbols at top-4, top-2 and top are not read for values,
          // and top supplies only the right edge. For example, with top = 20, e1 is element 15,
          // sub1 is element 17 and sub2 is element 19.
          case 32:
            {
              Expression RESULT =null;
		int e1left = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-5)).left;
		int e1right = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-5)).right;
		Expression e1 = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-5)).value;
		int sub1left = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-3)).left;
		int sub1right = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-3)).right;
		Expression sub1 = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-3)).value;
		int sub2left = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-1)).left;
		int sub2right = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-1)).right;
		Expression sub2 = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-1)).value;
		// The indices are passed in source order, first index before second.
		RESULT = new SubscriptExpression(e1, sub1, sub2);
              CUP$ELParser$result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-5)).left, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right, RESULT);
            }
          return CUP$ELParser$result;

          // Re-labels a non-empty list, nonterminal 3, as nonterminal 2, which is the form the
          // function-call action reads. The same List object is passed on without copying, so the
          // list built by cases 35 and 36 reaches FunctionExpression directly.
          case 33:
            {
              List RESULT =null;
		int clleft = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).left;
		int clright = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right;
		List cl = (List)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).value;
		RESULT = cl;
              CUP$ELParser$result = new java_cup.runtime.Symbol(2, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).left, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right, RESULT);
            }
          return CUP$ELParser$result;

          // Empty argument list. This production has no symbols of its own, so the stack top
          // belongs to whatever precedes it.
          case 34:
            {
              List RESULT =null;
		 // Every empty call gets the same shared ArrayList instead of a new one. Any code that
		 // later adds to the list it receives would therefore change it for every empty call.
		 RESULT = emptyList; 
              // Both ends of the span take the top symbol's right, giving a zero-width span just
              // after the preceding symbol.
              CUP$ELParser$result = new java_cup.runtime.Symbol(2, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right, RESULT);
            }
          return CUP$ELParser$result;

          // Left-recursive list growth over three symbols: the list so far at top-2, a separator
          // at top-1 and the new element at top. For the arguments a, b, c, case 36 makes [a],
          // then two reductions here give [a, b] and [a, b, c], all in one ArrayList.
          case 35:
            {
              List RESULT =null;
		int listleft = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).left;
		int listright = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).right;
		List list = (List)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).value;
		int eleft = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).left;
		int eright = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right;
		Expression e = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).value;
		 // The element is appended in place and the same list is returned, so no copy is made as
		 // the list grows.
		 list.add(e); RESULT = list; 
              // The id stays 3, so the result can be extended again by this case or handed on
              // through case 33.
              CUP$ELParser$result = new java_cup.runtime.Symbol(3, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-2)).left, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right, RESULT);
            }
          return CUP$ELParser$result;

          // First element of a non-empty list.
          case 36:
            {
              List RESULT =null;
		int eleft = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).left;
		int eright = ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right;
		Expression e = (Expression)((java_cup.runtime.Symbol) CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).value;
		
				  // A fresh ArrayList is made for each list, so separate function calls never
				  // share one; later reductions in case 35 append to it.
				  RESULT = new ArrayList();
				  RESULT.add(e); 
				
              // The span is just the single element's range; case 35 widens it as elements are
              // added.
              CUP$ELParser$result = new java_cup.runtime.Symbol(3, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).left, ((java_cup.runtime.Symbol)CUP$ELParser$stack.elementAt(CUP$ELParser$top-0)).right, RESULT);
            }
          return CUP$ELParser$result;

          // Reached only when the parse tables supply an action number with no case, that is, one
          // outside 0 to 36.
          default:
            // This plain Exception ends the parse and propagates out through the parser to its
            // caller.
            throw new Exception("Invalid action number found in internal parse table");

        }
    }
}
