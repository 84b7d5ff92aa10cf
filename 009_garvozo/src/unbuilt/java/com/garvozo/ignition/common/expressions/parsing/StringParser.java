/*
 * Turns text with inline {path} segments into an expression tree. The text is first split into
 * alternating literal and path parts. Literals become ConstantExpression children, and paths
 * become children built by the caller's ExpressionParseContext. All children are set on a fresh
 * instance of the configured expression class. The factory methods only choose that class:
 * ToStringExpression for the localized parser and QueryExpression otherwise.
 */
package com.garvozo.ignition.common.expressions.parsing;

import com.garvozo.ignition.common.expressions.AbstractExpression;
import com.garvozo.ignition.common.expressions.ConstantExpression;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.QueryExpression;
import com.garvozo.ignition.common.expressions.ToStringExpression;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Parses a string that has paths inline with this syntax {<PATH>}
 *
 */
public class StringParser implements Parser {
	
	public static final String OPEN_DELIM = "{";
	public static final String CLOSE_DELIM = "}";
	
	/**
	 * A new instance of this class is created reflectively on every parse call, so it needs an
	 * accessible no-argument constructor, or parse throws.
	 */
	Class<? extends AbstractExpression> exprType;
	
	public StringParser(){
		this(QueryExpression.class);
	}
	
	protected StringParser(Class<? extends AbstractExpression> exprType) {
		this.exprType = exprType;
	}

	/**
	 * This is the "standard" localized version of the query parser and builds a to-string expression 
	 * from the parsed parts.
	 */
	public static StringParser newStandardParser_Localized() {
		return new StringParser(ToStringExpression.class);
	}
	
	public static StringParser newStandardParser_NonLocalized() {
		return new StringParser(QueryExpression.class);
	}
	
	public static StringParser newQueryParser() {
		return new StringParser(QueryExpression.class);
	}

	public Expression parse(String expr, ExpressionParseContext binder) throws Exception {
		AbstractExpression retExpr = exprType.newInstance();
		
		// Example: "a{b}c" yields parts "a" (literal), "b" (path) and "c" (literal), so the result
		// gets three children in that order. An empty string yields no parts and therefore an
		// expression with zero children.
		StringOrPath[] parts = parseQueryWithBoundPaths(expr);
		List<Expression> children = new ArrayList<Expression>(parts.length);
		for(int i=0;i<parts.length;i++){
			if(parts[i].isPath()){
				String tok = parts[i].getString();
				children.add(binder.createBoundExpression(tok));
			} else {
				children.add(new ConstantExpression(parts[i].getString()));
			}
		}
		Expression[] childArray = children.toArray(new Expression[children.size()]);
		retExpr.setChildren(childArray);
		return retExpr;
	}
	
	private static StringOrPath[] parseQueryWithBoundPaths(String query) throws Exception {
		List<StringOrPath> parts = new ArrayList<StringOrPath>();
		// With returnDelims set to true, each "{" and "}" comes back as its own token, which lets
		// the loop tell path boundaries apart from the surrounding text.
		StringTokenizer st = new StringTokenizer(query,OPEN_DELIM+CLOSE_DELIM,true);
		while(st.hasMoreTokens()){
			String tok = st.nextToken();
			if(tok.equals(OPEN_DELIM)){
				if(st.hasMoreTokens()){
					tok = st.nextToken();
					// The single token after the opening delimiter is taken as the path without
					// trimming, so "{ x }" binds the path " x " with its spaces.
					parts.add(new StringOrPath(tok,true));
				} else {
					throw new Exception("Opening delimiter '"+OPEN_DELIM+"' without closing delimiter '"+CLOSE_DELIM+"'");
				}
				
				if(st.hasMoreTokens()){
					tok = st.nextToken();
					if(!tok.equals(CLOSE_DELIM))
						throw new Exception("Expecting close delimiter '"+CLOSE_DELIM+"' but found: '"+tok+"'");
				} else {
					throw new Exception("Opening delimiter '"+OPEN_DELIM+"' without closing delimiter '"+CLOSE_DELIM+"'");
				}
			} else {
				parts.add(new StringOrPath(tok,false));
			}
		}
		
		return parts.toArray(new StringOrPath[parts.size()]);
	}

	private static class StringOrPath {
		String s;
		boolean path;
		
		public StringOrPath(String s,boolean path) {
			this.s = s;
			this.path = path;
		}
		
		public boolean isPath() {
			return path;
		}
		
		public String getString() {
			return s;
		}
		
		@Override
		public String toString() {
			return s;
		}
	}


}
