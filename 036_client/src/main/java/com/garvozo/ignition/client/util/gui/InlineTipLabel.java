/*
 * Shows a tip as a row made of a lightbulb icon, wrapped HTML text and a close button, on a fixed
 * background colour; pressing close hides the panel and then runs the callback set through
 * runOnClose.
 */
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.VectorIcons;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class InlineTipLabel extends JPanel {

	private static final Color COLOR = new Color(0xD6E4ED);

	private Runnable onClose;

	public InlineTipLabel(String text) {
		setLayout(new MigLayout("ins 8, gapx 0"));

		JLabel iconLabel = new JLabel(VectorIcons.get("lightbulb"));

		// The text is inserted without escaping, so any HTML markup it contains is rendered.
		String html = String.format("<html><p style='overflow-wrap: break-word;'>%s<p></html>", text);
		JLabel textLabel = new JLabel(html);
		textLabel.setForeground(IgnitionLookAndFeel.Colors.Base900);

		IconButton closeButton = new IconButton(VectorIcons.get("frame-close"), null, e -> {
			setVisible(false);
			if (onClose != null) {
				onClose.run();
			}
		});
		closeButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		add(iconLabel, "gapright 8, top");
		add(textLabel);
		// A left gap of at least 16 that may grow keeps the close button apart from the text and
		// pushes it to the right edge.
		add(closeButton, "top, gapleft 16:pref:max");
	}

	/**
	 * Runs the action after the tip is closed (hidden) by its close button.
	 */
	public void runOnClose(Runnable action) {
		this.onClose = action;
	}

	@Override
	protected void paintComponent(Graphics g) {
		Dimension d = getSize();
		g.setColor(COLOR);
		// Fills the whole panel with COLOR instead of the look-and-feel background.
		g.fillRect(0, 0, d.width, d.height);
	}
}
