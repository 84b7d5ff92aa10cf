package com.garvozo.ignition.client.jedittextarea;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

/**
 * The gutter to the left of the JEditTextArea, which draws line numbers.
 */
public class Gutter extends JComponent implements SwingConstants {

	JEditTextArea textArea;

	/**
	 * A customizable gutter for a text area.
	 * @param textArea The text area that will have the gutter
	 */
	public Gutter(JEditTextArea textArea)
	{
		this.textArea = textArea;
		setFont(new Font("Monospaced",Font.PLAIN,11));
		setOpaque(true);
		setRequestFocusEnabled(false);
		setPreferredSize(new Dimension(20, 20));
		setBackground(new Color(225, 225, 225));
	}

	public void paintComponent(Graphics graphics) {
		Graphics2D gfx = (Graphics2D) graphics;
		Rectangle clip = gfx.getClipBounds();
		gfx.setColor(getBackground());
		gfx.fillRect(clip.x, clip.y, clip.width, clip.height);

		// Now draw the line numbers
		int lineHeight = textArea.getPainter().getFontMetrics().getHeight();
		if (lineHeight == 0)
		{
			return;
		}

		int firstLine = textArea.getFirstLine();
		// Example: firstLine 10, clip from 0 with height 100 and line height 15 gives lastLine 10
		// + 99/15 = 16.
		int lastLine = firstLine + (clip.y + clip.height - 1) / lineHeight;

		// space between the bottom of the line and the line text to accommodate
		// for descenders
		int y = (clip.y / lineHeight) * lineHeight + lineHeight - gfx.getFontMetrics().getDescent();
		// numbers are right-aligned using the width of a digit
		int digitWidth = gfx.getFontMetrics().stringWidth("0");
		int baseX = clip.x + clip.width - 2;

		gfx.setColor(Color.black);
		for (int line = firstLine + clip.y / lineHeight; line <= lastLine; line++, y += lineHeight)
		{
			String linenum = ""+(line+1);
			// Digit count of the one-based line number, for example 3 for line 100; the number is
			// right-aligned by that many digit widths.
			int numDigits = (int)(Math.log10(line+1)+1);
			gfx.drawString(linenum,baseX - digitWidth * numDigits, y);
		}
	}
}
