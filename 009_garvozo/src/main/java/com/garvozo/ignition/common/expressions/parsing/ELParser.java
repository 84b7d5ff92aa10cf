package com.garvozo.ignition.common.expressions.parsing;

import com.garvozo.ignition.common.expressions.ExpressionParseContext;

import java.io.Reader;

import java_cup.runtime.Scanner;
import java_cup.runtime.Symbol;
import java_cup.runtime.lr_parser;

public class ELParser extends lr_parser {

	/** Default constructor. */
	public ELParser() {
		super();
	}

	/** Constructor which sets the default scanner. */
	public ELParser(Scanner s) {
		super(s);
	}

	/** Production table. */
	protected static final short[][] _production_table = unpackFromStrings(new String[] { "" });

	/** Access to production table. */
	public short[][] production_table() {
		return _production_table;
	}

	/** Parse-action table. */
	protected static final short[][] _action_table = unpackFromStrings(new String[] { "" });

	/** Access to parse-action table. */
	public short[][] action_table() {
		return _action_table;
	}

	/** <code>reduce_goto</code> table. */
	protected static final short[][] _reduce_table = unpackFromStrings(new String[] { "" });

	/** Access to <code>reduce_goto</code> table. */
	public short[][] reduce_table() {
		return _reduce_table;
	}

	/** Instance of action encapsulation class. */
	protected com.garvozo.ignition.common.expressions.parsing.CUP$ELParser$actions action_obj;

	/** Action encapsulation object initializer. */
	protected void init_actions() {
		action_obj = new com.garvozo.ignition.common.expressions.parsing.CUP$ELParser$actions(this);
	}

	/** Invoke a user supplied parse action. */
	public java_cup.runtime.Symbol do_action(int act_num, lr_parser parser, java.util.Stack stack, int top)
			throws java.lang.Exception {
		/* call code in generated class */
		return action_obj.CUP$ELParser$do_action(act_num, parser, stack, top);
	}

	/** Indicates start state. */
	public int start_state() {
		return 0;
	}

	/** Indicates start production. */
	public int start_production() {
		return 1;
	}

	/** <code>EOF</code> Symbol index. */
	public int EOF_sym() {
		return 0;
	}

	/** <code>error</code> Symbol index. */
	public int error_sym() {
		return 1;
	}

	protected boolean boolDebug = false;
	protected ExpressionParseContext binder = null;

	/** set a flag to activate/deactivate debug **/
	public void setDebug(boolean b) {
		boolDebug = b;
	}

	/** get debug state */
	public boolean getDebug() {
		return boolDebug;
	}

	/** constructor with binder **/
	public ELParser(Reader in, ExpressionParseContext binder) {
		super(new ELLexer(in));
		this.binder = binder;
	}

	public ExpressionParseContext getBinder() {
		return binder;
	}

	// error handling
	public void syntax_error(Symbol current) {
		report_error("" + ELLexer.translateTokenCode(current.sym) + "", current);
	}

	public void report_error(String message, java_cup.runtime.Symbol info) {
		((ELLexer) this.getScanner()).errMsg(message, info);
	}
}
