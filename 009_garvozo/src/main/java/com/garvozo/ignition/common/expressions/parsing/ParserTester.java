/*
 * Provides a small Swing window for trying the expression grammar by hand, with a text area in the
 * centre and a button below it. Each press parses the current text with an ELParser over an
 * ELLexer and executes the resulting Expression. The result goes to standard output and any
 * exception's message goes to standard error.
 */
package com.garvozo.ignition.common.expressions.parsing;

import com.garvozo.ignition.common.expressions.Expression;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.StringReader;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

public class ParserTester extends JFrame {

	private static final long serialVersionUID = 1L;
	JButton doIt; 
	JTextArea textArea;
    
    public ParserTester() {
        super();
        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        textArea = new JTextArea();
        textArea.setPreferredSize(new Dimension(400, 400));
        doIt = new JButton("Parse Expression");
        doIt.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
		        // A new lexer and parser are built on every click, so each press reads the text as
		        // it is at that moment and carries no parser state from earlier presses.
		        ELParser parser =new ELParser(new ELLexer(
		                new StringReader(textArea.getText())));

		        try {
		            // The parse result's value is cast to Expression; a ClassCastException here is
		            // caught by the handler below like any parse error.
		            Expression expr = (Expression) parser.parse().value;
		            System.out.println("Parse Successful.");
		        	System.out.println("Result = " + expr.execute());
		        }
		        catch(Exception ex) {
		        	System.err.println(ex.getMessage());
		        }
			}        	

        });
        this.getContentPane().setLayout(new BorderLayout());
        this.getContentPane().add(textArea, BorderLayout.CENTER);
        this.getContentPane().add(doIt, BorderLayout.SOUTH);
        
        this.pack();
    }
    
    public static void main(String[] args) {
    	new ParserTester().setVisible(true);
    }
    
    

}
