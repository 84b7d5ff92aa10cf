/*
 * Shows the exception of the current DisplayableError as a stack trace in a read-only monospaced
 * text area, in compact or full form. The compact and full actions flip compactMode, which
 * getStackTrace reads each time the text is refreshed. The copy action places a full trace,
 * followed by product and Java version lines, on the system clipboard. A separate row of link
 * buttons for these actions is built here but left hidden until showControls is called.
 */
package com.garvozo.ignition.client.util.gui.errors;

import com.garvozo.ignition.client.util.gui.LinkButton;
import com.garvozo.ignition.client.util.gui.StayAtTopTextArea;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.FormatUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

public class StacktracePanel extends JPanel {
	/**
	 * Built here but added to this panel's layout nowhere in this class; the owner must place it
	 * in its own layout.
	 */
	StacktraceControlPanel controlPanel;
	
	private JTextArea detailsTA;

	private transient DisplayableError error;

	private AbstractAction compact;
	private AbstractAction full;
	private AbstractAction copy;
	private transient Action reportError;

	/**
	 * Starts true, which is why the compact action starts disabled and only the full link is
	 * active.
	 */
	private boolean compactMode = true;

	public StacktracePanel() {
		this(null);
	}

	public StacktracePanel(Action reportError) {
		this.reportError = reportError;
		initComponents();
	}

	private void initComponents() {
		Color borderColor = Color.LIGHT_GRAY;

		setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, borderColor));

		// Does nothing when no error is set or the error has no exception, since getStacktraceFull
		// needs a non-null Throwable.
		copy = new AbstractAction(BundleUtil.get().getString("ErrorPanel.CopyButton.Text").toLowerCase()) {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (error == null || error.getException() == null) return;

				StringSelection stringSelection = new StringSelection(getStacktraceFull(error.getException()));
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				clipboard.setContents(stringSelection, null);

			}
		};

		copy.putValue("ShortDescription", BundleUtil.get().getString("ErrorPanel.CopyButton.Tooltip"));

		// The compact and full actions ignore clicks until setError has supplied a non-null error.
		compact = new AbstractAction("compact") {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (error != null)
					setCompactMode(true);
			}
		};

		compact.setEnabled(false);

		full = new AbstractAction("full") {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (error != null)
					setCompactMode(false);
			}
		};

		detailsTA = new JTextArea();
		detailsTA.setMargin(new Insets(16, 16, 16, 16));
		StayAtTopTextArea.makeJTextAreaStayAtTop(detailsTA);
		detailsTA.setEditable(false);
		detailsTA.setTabSize(2);
		detailsTA.setBackground(Color.WHITE);
		detailsTA.setFont(new Font (Font.MONOSPACED, Font.PLAIN, 12));


		JScrollPane detailsScroller = new JScrollPane(detailsTA);
		detailsScroller.getHorizontalScrollBar().setBorder(BorderFactory.createMatteBorder(0, -1, -1, 0, borderColor));
		detailsScroller.getVerticalScrollBar().setBorder(BorderFactory.createMatteBorder(-1, 0, 0, -1, borderColor));
		detailsScroller.setPreferredSize(new Dimension(300, 150));
		detailsScroller.setBorder(null);

		// Created after the actions because the inner panel wraps compact, full, copy and
		// reportError in link buttons when it is constructed.
		controlPanel = new StacktraceControlPanel();
		controlPanel.setVisible(false);
		
		setLayout(new MigLayout("fill, ins 0", "[]"));
		add(detailsScroller, "grow,push");
	}

	/**
	 * Used for the clipboard copy; unlike the display, it appends a blank line, a product version
	 * line and a Java vendor and version line after the trace.
	 */
	public String getStacktraceFull(Throwable ex){
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		ex.printStackTrace(printWriter);
		printWriter.println();
		printWriter.println(BundleUtil.get().getString("ErrorPanel.ProductVersion") + BundleUtil.get().getPlatformVersion());
		printWriter.println("Java: " + System.getProperty("java.vendor") + " " + System.getProperty("java.version"));
		try {
			printWriter.close();
			stringWriter.close();
		} catch (IOException e) {
			// closing in-memory writers does not fail in practice
		}
		return stringWriter.toString();
	}

	/**
	 * A null error or missing exception yields fixed placeholder text instead of a trace.
	 */
	public String getStackTrace() {
		if (error == null || error.getException() == null) {
			return "No further details.";
		}

		if (compactMode) {
			return FormatUtil.getStacktraceCompact(error.getException());
		} else {
			return FormatUtil.getStacktraceFull(error.getException());
		}
	}

	/**
	 * Keeps the current compact or full mode when switching to another error.
	 */
	public void setError(DisplayableError error) {
		this.error = error;
		detailsTA.setText(getStackTrace());
	}

	/**
	 * Switching to full, for example, re-renders the trace with FormatUtil's full form, enables
	 * compact and disables full, so only the opposite mode can be clicked.
	 */
	public void setCompactMode(boolean compactMode) {
		this.compactMode = compactMode;
		detailsTA.setText(getStackTrace());

		compact.setEnabled(!compactMode);
		full.setEnabled(compactMode);
	}
	
	public void showControls() {
		controlPanel.setVisible(true);
	}
	public void hideControls() {
		controlPanel.setVisible(false);
	}

	/**
	 * Non-static so it can reach the outer panel's actions; the send link is added only when a
	 * reportError action was passed to the constructor.
	 */
	private class StacktraceControlPanel extends JPanel {

		public StacktraceControlPanel() {
			initPanel();
		}
		
		public void initPanel() {
			Color lightBlue = new Color(71, 169, 230);
			
			LinkButton compactButton = new LinkButton(compact);
			LinkButton fullButton = new LinkButton(full);
			JComponent copyButton = new LinkButton(copy);
			
			compactButton.setMouseUpColor(lightBlue);
			fullButton.setMouseUpColor(lightBlue);
			((LinkButton)copyButton).setMouseUpColor(lightBlue);
			JComponent sendButton = null;
			
			
			if (reportError != null) {
				sendButton = new LinkButton(reportError);
				((LinkButton)sendButton).setMouseUpColor(lightBlue);
			}
			
			setLayout(new MigLayout("fill, ins 0", "[]push[]"));
			// The compact link, a slash and the full link share the first cell, while copy and the
			// optional send link go right-aligned in the second.
			add(compactButton, "split 3");
			add(new JLabel("/"));
			add(fullButton);
			add(copyButton, "split, alignx 100%");
			if (sendButton != null) {
				add(sendButton);
			}
		}
	}
}
