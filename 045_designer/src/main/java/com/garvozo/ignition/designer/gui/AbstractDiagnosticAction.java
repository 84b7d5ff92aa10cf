/*
 * Provides a Swing action that runs a subclass's diagnostics and shows their output as colored
 * lines in a read-only text pane inside a message dialog. actionPerformed builds the pane and its
 * named styles, starts a RunDiagnostics thread, and opens the dialog. The thread passes itself as
 * the Callback to appendIntro and then runDiagnostics, and each callback line is queued onto the
 * event thread, so output fills in while the dialog is open. A custom editor kit lays out
 * paragraphs without wrapping, so long lines scroll horizontally instead.
 */
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.icons.VectorIcons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.BoxView;
import javax.swing.text.ComponentView;
import javax.swing.text.Element;
import javax.swing.text.IconView;
import javax.swing.text.LabelView;
import javax.swing.text.ParagraphView;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.TabSet;
import javax.swing.text.TabStop;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * An abstract class to easily make diagnostic action classes.
 * When the diagnostic is run, the output is displayed in a styled text pane inside a message dialog.
 */
public abstract class AbstractDiagnosticAction extends AbstractAction {

	Component parent;
	
	/**
	 * @param parent - the parent component of the results dialog. 
	 */
	public AbstractDiagnosticAction(Component parent) {
		super("Run Diagnostics", VectorIcons.get("diagnostics"));
		putValue("ShortDescription", "Run Diagnostics");
		this.parent = parent;
	}
	
	/**
	 * The styles are added by name to the document, and the callback looks them up by those same
	 * names when it appends. Each one derives from "regular", so it inherits the white foreground
	 * unless it overrides it. The tab stop at 20 points indents lines that begin with a tab. The
	 * thread starts before the modal dialog opens, because showMessageDialog blocks this method
	 * until the user closes it.
	 */
	public void actionPerformed(ActionEvent e) {
		JTextPane pane = new JTextPane();
		pane.setEditable(false);
		
		pane.setEditorKit(new WrapEditorKit());
		
		pane.setBackground(Color.DARK_GRAY);
		pane.setPreferredSize(new Dimension(300, 150));
		
		StyledDocument doc = pane.getStyledDocument();
		StyleContext sc = StyleContext.getDefaultStyleContext();
		TabSet tabs = new TabSet(new TabStop[] { new TabStop(20) }); 
		AttributeSet paraSet = sc.addAttribute(SimpleAttributeSet.EMPTY, StyleConstants.TabSet, tabs); 
		pane.setParagraphAttributes(paraSet, false);
		
		Style def = sc.getStyle(StyleContext.DEFAULT_STYLE);
		
		Style regular = doc.addStyle("regular", def);
		StyleConstants.setForeground(regular, Color.WHITE);
		StyleConstants.setBold(regular, false);
		
		Style good = doc.addStyle("good", regular);
		StyleConstants.setForeground(good, Color.GREEN);
		StyleConstants.setFontSize(good, 11);

		Style warn = doc.addStyle("warn", regular);
		StyleConstants.setForeground(warn, Color.YELLOW);
		
		Style error = doc.addStyle("error", regular);
		StyleConstants.setForeground(error, Color.RED);
		StyleConstants.setBold(error, true);
		
		Style summary = doc.addStyle("summary", regular);
		StyleConstants.setBold(summary, true);
		
		JScrollPane scroll = new JScrollPane(pane);
		
		new Thread(new RunDiagnostics(pane)).start();
	
		JOptionPane.showMessageDialog(parent, scroll);
	}
	
	protected abstract void runDiagnostics(Callback cb);
	protected void appendIntro(Callback cb) { cb.info("Running diagnostics..."); }
	
	
	/**
	 * Lays out each paragraph as if it were 32767 wide, so lines never break. Reporting the
	 * preferred span as the minimum stops the scroll pane from squeezing the text, which produces
	 * a horizontal scrollbar instead.
	 */
	private class NoWrapParagraphView extends  ParagraphView {
		public NoWrapParagraphView(Element elem) { super(elem); }
		
		public void layout(int width, int height) { super.layout(32767, height); }
		public float getMinimumSpan(int axis) { return super.getPreferredSpan(axis); }
	}
	
	class WrapEditorKit extends StyledEditorKit {
		ViewFactory defaultFactory = new WrapColumnFactory();
		
		public ViewFactory getViewFactory() {
			return defaultFactory;
		}
	}
	
	/**
	 * Maps the standard styled-document element names to views and replaces only the paragraph
	 * view with the no-wrap one. Any other element, including text runs, is drawn as a LabelView.
	 */
	class WrapColumnFactory implements ViewFactory {
		  public View create(Element elem) {
			  String kind = elem.getName();
			  if (kind != null) {
				  if (kind.equals("paragraph"))
					  return new NoWrapParagraphView(elem);
				  if (kind.equals("section"))
					  return new BoxView(elem, View.Y_AXIS);
				  if (kind.equals("component"))
					  return new ComponentView(elem);
				  if (kind.equals("icon"))
					  return new IconView(elem);
			  }
			  
			  // default to text display
			  return new LabelView(elem);
		  }
	}
	
	public static void main(String[] args) {
		JFrame f = new JFrame();
		
		f.setBounds(100, 100, 300, 300);
		f.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		
		AbstractDiagnosticAction action = new AbstractDiagnosticAction(f) {
			protected void runDiagnostics(Callback cb) {
				cb.good("Something good.");
				cb.info("\ttabs maybe?");
				cb.warning("Be careful");
				cb.good("Happiness is a long line unbroken. Really long, like, you know, no it'll wrap of course!");
				cb.error("Ka-blammo");
				cb.finished();
			}
		};
		
		f.add(new JButton(action));
				
		f.setVisible(true);
				
	}
	
	/**
	 * Counters are updated on the diagnostics thread, and the document is only touched on the
	 * event thread through append. The good count is kept but never reported.
	 */
	private class RunDiagnostics implements Runnable, Callback {

		JTextPane textPane;
		
		int good=0, warn=0, error=0;
		
		public RunDiagnostics(JTextPane area) {
			this.textPane = area;
		}
		
		public void run() {
			appendIntro(this);
			runDiagnostics(this);
		}
		
		public void info(String line) {
			append(line, "regular");
		}
		
		public void good(String line) {
			good++;
			append(line, "good");
		}
		
		public void warning(String line) {
			warn++;
			append(line, "warn");
		}

		public void error(String line) {
			error++;
			append(line, "error");
		}

		/**
		 * Adds the summary only when the subclass calls it. The demo subclass in main, for
		 * example, ends with "Results: 1 Warnings, 1 Errors".
		 */
		public void finished() {
			append(String.format("\nResults: %d Warnings, %d Errors", warn, error), "summary");
		}
		
		/**
		 * Inserts at the document end with a trailing newline, so each callback call produces
		 * exactly one line in the named style.
		 */
		private void append(final String s, final String style) {
			SwingUtilities.invokeLater(new Runnable(){
				public void run() {
					StyledDocument doc = textPane.getStyledDocument();
					
					try {
						doc.insertString(doc.getLength(), s+"\n", doc.getStyle(style));
					} catch (BadLocationException e) {
						e.printStackTrace();
					}
				}	
			});
		}
		
	}


	public static interface Callback {
		public void info(String line);
		public void good(String line);
		public void warning(String line);
		public void error(String line);
		public void finished();
	}
	
	
}
