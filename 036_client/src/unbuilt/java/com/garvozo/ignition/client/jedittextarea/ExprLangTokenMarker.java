package com.garvozo.ignition.client.jedittextarea;

import com.garvozo.ignition.common.expressions.DefaultFunctionFactory;
import com.garvozo.ignition.common.expressions.FunctionFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.WindowConstants;
import javax.swing.text.Segment;

/**
 * Token marker for the expression language.
 *
 */
public class ExprLangTokenMarker extends TokenMarker {
	
	private int offset;
	private int lastOffset;
	private int lastKeyword;
	private int length;
	private KeywordMap keywords;

	@Deprecated
	public ExprLangTokenMarker() {
		this(DefaultFunctionFactory.getSharedInstance());
	}
	
	public ExprLangTokenMarker(FunctionFactory factory) {
		this.keywords = getKeywords(factory);
	}
	
	public byte markTokensImpl(byte token, Segment line, int lineIndex) {
		// lastOffset marks where the next token starts and lastKeyword where a possible keyword
		// starts; both begin at the start of the line.
		offset = line.offset;        // offset line
		lastOffset = lastKeyword = offset; // the beginning of the last token = offset by default

		// for each character
		length = line.count + offset;
		boolean backslash = false;
		loop:	for (int i = offset; i < length; i++) {
			// quick check for backslash escapes
			if (line.array[i] == '\\') {
				// Toggling means a double backslash cancels itself, so only an odd run of
				// backslashes escapes the next quote.
				backslash = !backslash;
			} else {
				switch (line.array[i]) {
					case '\t':
					case ' ':
						// Whitespace ends a possible keyword but is not emitted on its own; it is
						// joined to the following token.
						if (token == 0) {
							searchBack(line, i, false);
						}
						break;
					case '(':
					case ')':
					case ',':
					case '[':
					case ']':
					case '.':
						if (token == 0) {
							searchBack(line, i);
							addToken(1, (byte) 0);
							lastOffset = i+1;
                        }
						break;
					case '"':
					case '\'':
						// quoted string literals
						if (backslash) {
							backslash = false;
						} else if (token == 0) {
							token = 3;
							// The opening quote character is remembered, so a string ends only at
							// the same kind of quote.
							literalChar = line.array[i];
							addToken((i - lastOffset), (byte) 0); // add token
							lastOffset = i;   // set offset
						} else if (token == 3 && literalChar == line.array[i]) {
							token = 0;
							literalChar = 0;
							addToken((i + 1 - lastOffset), (byte) 3); // add token
							lastOffset = i + 1;               // set offset
						}
						break;
					case '/':
						if (token == 0) {
							// if after slash we have one more, it's a comment
							if ((length - i) >= 2) {
								// The bound check above keeps this look-ahead inside the line; the
								// rest of the line becomes one comment token.
								if (line.array[i + 1] == '/') {
									searchBack(line, i); // add any operator before the comment
									addToken((length - i), (byte) 1); // comment
									lastOffset = length;
									break loop;
								}
							}
                            searchBack(line, i); // add operator before this one
							addToken(1, (byte) 9);

							lastOffset = i + 1;
                        }
						break;
					case '<':
                    case '>':
					case '+':
					case '-':
					case '=':
					case '*':
					case '%':
					case '&':
					case '!':
                    case '|':
                    case '^':
						if (token == 0) {
                            searchBack(line, i); // add any keyword before the operator
							addToken(1, (byte) 9);
							lastOffset = i + 1;
                        }
						break;
					case '{':
						if (token == 0) {
                            // do our last keyword search as we will be changing token type
							searchBack(line, i);

							token = 4;
							// A brace literal keeps token 4 until a closing brace; if the line
							// ends first, 4 is returned and the literal continues on the next
							// line.
							literalChar = '{';
							lastOffset = i;
                        }
						break;
					case '}':
                        if (token == 4 && literalChar == '{') {
							token = 0;
							literalChar = 0;
							addToken((i + 1 - lastOffset), (byte) 4); // add token
							lastOffset = i + 1;               // set offset
                        }
						break;
					default:
						if (backslash) {
							backslash = false;
						}
						break;
				}
			}
		} // end for

		// check for keywords
		if (token == 0) {
			// Catches a keyword that runs to the end of the line, with no separator after it to
			// trigger the search.
			searchBack(line, length, false);
		}

		// add remaining token
		if (lastOffset != length) {
			// Anything still open, such as an unterminated string, is emitted with the current
			// token type.
			addToken(length - lastOffset, token);
		}

		return token;
	}
	
	private char literalChar = 0;

	private void searchBack(Segment line, int pos) {
		searchBack(line, pos, true);
	}
	
	private void searchBack(Segment line, int pos, boolean padNull) {
		// Example: lastKeyword 5 and pos 8 checks the three characters at 5, 6 and 7.
		int len = pos - lastKeyword;   // length of possible token
		byte id = keywords.lookup(line, lastKeyword, len); // see if we have this in our token list

		// if matched add
		if (id != 0) {
			// if last keyword != lastOffset, then lastOffSet is < and we should add
			// a null token for the interceding text
			if (lastKeyword != lastOffset) {
				addToken((lastKeyword - lastOffset), (byte) 0);
			}
			addToken(len, id);
			lastOffset = pos;   // set last offset to our last found token
		}
		// The character at pos is a separator, so the next possible keyword starts after it.
		lastKeyword = pos + 1; // advance keyword to next position

		// if last offset < pos, need to finish adding the null text
		if (padNull && lastOffset < pos) {
			addToken(pos - lastOffset, (byte) 0);
		}

	}
																				  
	// keyword map
	private static KeywordMap exprFunctions;

	public static KeywordMap getKeywords(FunctionFactory factory) {
		// The map is built once from whichever factory is passed first; later factories are
		// ignored.
		if (exprFunctions == null) {
			exprFunctions = new KeywordMap(true);
			Set<String> funcs = factory.getFunctionNames();
			for (String name : funcs) {
				exprFunctions.add(name, (byte) 6);	
			}
			
			// a few special exceptions
			exprFunctions.add("false", (byte) 6);
			exprFunctions.add("true", (byte) 6);
			exprFunctions.add("null", (byte) 6);
			exprFunctions.add("None", (byte) 6);
			
			// xor is given the same type, 9, as the operator characters.
			exprFunctions.add("xor", (byte) 9);
		}
		return exprFunctions;
	}
	
	/**
	 * Manual test that opens a frame with an expression editor.
	 */
	public static void main(String s[]) {
		JFrame test = new JFrame("test");
		JEditTextArea expressionTA = new JEditTextArea();
		expressionTA.setDocument(new SyntaxDocument());
		expressionTA.setPreferredSize(new Dimension(200,500));
		expressionTA.setMinimumSize(new Dimension(300,300));
		expressionTA.setText("");

		expressionTA.setTokenMarker(new ExprLangTokenMarker());
		// make brace literals show up red
		expressionTA.getPainter().getStyles()[4] = new SyntaxStyle(Color.red, false, false);
		// make string literals show up blue 
		expressionTA.getPainter().getStyles()[3] = new SyntaxStyle(Color.blue, false, false);

		expressionTA.getDocument().getDocumentProperties().put("tabSize", new Integer(4));
	
		test.getContentPane().add(expressionTA, BorderLayout.CENTER);
		test.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		test.setSize(500,500);
		test.setVisible(true);
		
	}

}
