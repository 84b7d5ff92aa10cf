/*
 * Wraps a component in a panel with a small close button fixed in its top-right corner. A private
 * layout manager fills the inner area, less the given insets, with the contents. A click on the
 * button calls the supplied listener with a null event, so listeners must not read the event.
 */
package com.garvozo.ignition.client.util.gui.popup;

import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.common.BundleUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class CloseButtonWrapper extends JPanel {

	JComponent contents;
	JComponent button;
	ActionListener listener;
	Insets insets;

	public CloseButtonWrapper(JComponent contents, Insets insets, ActionListener actionListener) {
		super(null);
		listener = actionListener;
		this.insets = insets;
		this.contents = contents;
		button = new CloseButton();
		// Adding the button first gives it the lower index, which Swing paints on top, so it stays
		// visible where it overlaps the contents.
		add(button);
		add(contents);
		setLayout(new CloseButtonLayout());

		button.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				listener.actionPerformed(null);
			}
		});
	}

	private class CloseButtonLayout implements LayoutManager {
		Rectangle rect = new Rectangle();

		public void layoutContainer(Container parent) {
			// rect is reused for every layout and receives the panel's area inside its border.
			SwingUtilities.calculateInnerArea((JComponent) parent, rect);
			contents.setBounds(rect.x + insets.left,
			                   rect.y + insets.top,
			                   rect.width - (insets.left + insets.right),
			                   rect.height - (insets.top + insets.bottom));

			// A 16 by 16 box 3 pixels in from the top and right: with an inner area at x 0 and
			// width 200, the button starts at x 181.
			button.setBounds(rect.x + rect.width - 19, rect.y + 3, 16, 16);
		}

		public void addLayoutComponent(String name, Component comp) {
		}

		public void removeLayoutComponent(Component comp) {
		}

		/**
		 * Preferred size is the contents' preferred size plus the insets; the minimum size below
		 * adds no insets.
		 */
		public Dimension preferredLayoutSize(Container parent) {
			Dimension d = contents.getPreferredSize();
			return new Dimension(insets.left + insets.right + d.width,
			                     insets.top + insets.bottom + d.height);
		}

		public Dimension minimumLayoutSize(Container parent) {
			return contents.getMinimumSize();
		}
	}

	private static class CloseButton extends JLabel {
		/**
		 * Static borders shared by every close button.
		 */
		private static Border HOVER = new BevelBorder(BevelBorder.RAISED);
		private static Border NORMAL = new EmptyBorder(2, 2, 2, 2);

		CloseButton() {
			super(new CloseIcon(6));
			setBorder(NORMAL);
			setForeground(Color.GRAY);
			setPreferredSize(new Dimension(16, 16));
			setToolTipText(BundleUtil.get().getString("words.close"));
			addMouseListener(new MouseAdapter() {
				public void mouseEntered(MouseEvent e) {
					setForeground(Color.BLACK);
					setBorder(HOVER);
				}

				public void mouseExited(MouseEvent e) {
					setForeground(Color.GRAY);
					setBorder(NORMAL);
				}

				// Resets the look on release even while the pointer is still over the button.
				public void mouseReleased(MouseEvent e) {
					setForeground(Color.GRAY);
					setBorder(NORMAL);
				}
			});
		}

		private static class CloseIcon implements Icon {
			int size;

			CloseIcon(int size) {
				this.size = size;
			}

			public void paintIcon(Component c, Graphics graphics, int x, int y) {
				Graphics2D g = (Graphics2D) graphics;
				// Drawing with the component's foreground makes the hover color change recolor the
				// cross; the 6 pixel cross sits inside the 16 pixel label with its 2 pixel empty
				// border.
				g.setColor(c.getForeground());
				g.setStroke(DrawingUtilities.THIN_LINE);

				g.drawLine(x, y, x + size, y + size);
				g.drawLine(x, y + size, x + size, y);
			}

			public int getIconWidth() {
				return size;
			}

			public int getIconHeight() {
				return size;
			}
		}
	}
}
