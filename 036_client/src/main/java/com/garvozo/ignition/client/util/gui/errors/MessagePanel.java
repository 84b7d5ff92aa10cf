/*
 * Renders the message of a DisplayableError as HTML in a read-only editor pane, with the given
 * icon on the left and scroll bars for long lines. setError turns plain text into HTML by
 * prefixing a tag and converting newlines to line breaks, and passes text that already starts with
 * an html tag through unchanged apart from one tag rewrite.
 */
package com.garvozo.ignition.client.util.gui.errors;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.text.html.HTMLEditorKit;

import net.miginfocom.swing.MigLayout;

public class MessagePanel extends JPanel {
	private transient Icon messageType;
	private JEditorPane messagePane;
	private JScrollPane wideMsgScroller;

	MessagePanel(Icon messageType) {
		super(null);
		this.messageType = messageType;

		initComponents();
	}

	public void initComponents() {
		Color borderColor = Color.LIGHT_GRAY;

		setBorder(BorderFactory.createMatteBorder(0, 0, 1, 1, borderColor));

		JLabel errIcon = new JLabel(messageType);
		errIcon.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));

		messagePane = new JEditorPane();
		messagePane.setPreferredSize(new Dimension(180, 100));
		messagePane.setBackground(UIManager.getColor("Panel.background"));
		messagePane.setEditable(false);
		messagePane.setOpaque(true);
		messagePane.setBorder(BorderFactory.createEmptyBorder(16, 0, 0, 0));
		messagePane.setContentType("text/html");
		// Replaces the default style for code elements so inline code in messages renders in a
		// monospaced font.
		HTMLEditorKit editorKit =(HTMLEditorKit)messagePane.getEditorKit();
		editorKit.getStyleSheet().removeStyle("code");
		editorKit.getStyleSheet().addRule("code {font-family: Monospaced, monospaced}");
		// Makes the HTML text use the component's own font and colours rather than the editor
		// kit's defaults.
		messagePane.putClientProperty("JEditorPane.honorDisplayProperties", true);

		// Scroll pane so that messages with excessively long lines can scroll
		wideMsgScroller = new JScrollPane(messagePane);
		wideMsgScroller.setPreferredSize(new Dimension(200, 100));
		wideMsgScroller.setBorder(null);
		wideMsgScroller.getHorizontalScrollBar().setBorder(BorderFactory.createMatteBorder(0, -1, -1, 0, borderColor));
		wideMsgScroller.getVerticalScrollBar().setBorder(BorderFactory.createMatteBorder(-1, 0, 0, -1, borderColor));

		JPanel messagePanel = new JPanel(new GridLayout(1, 1));
		messagePanel.add(wideMsgScroller);

		setLayout(new MigLayout("fill, ins 0", "[][]", "[]"));
		add(errIcon, "aligny top");
		add(messagePanel, "push, grow");
	}

	public void setError(DisplayableError error) {
		// A null error, or an error whose getMessage returns null, is shown as an empty message.
		String message = (error == null ? null : error.getMessage());
		if (message == null) {
			message = "";
		}

		// The prefix check ignores case: "<HTML>x" counts as HTML, while "Disk full\nRetry"
		// becomes "<html>Disk full<br>Retry".
		boolean isHtml = (message.length() >= 6 && message.substring(0, 6).equalsIgnoreCase("<html>"));
		if (!isHtml) {
			message = "<html>" + message;
			message = message.replace("\n", "<br>");
		}
		
		// Only the exact lowercase sequence "<script>" is rewritten, into escaped text that
		// displays literally.
		message = message.replaceAll("<script>", "&lt;script&gt;");

		messagePane.setText(message);
		// Deferred so it runs after pending events have been processed, leaving the new message
		// scrolled to its left edge.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				wideMsgScroller.getHorizontalScrollBar().setValue(0);
			}
		});
	}
}
